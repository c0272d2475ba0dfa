/*
 * Runs a disc xlet that builds a BD+ channel on a worker thread and shows an error card if setup
 * fails. startXlet reads launch arguments and then starts run, which wires a StatusForwarder and a
 * BdPlusChannel to each other and bootstraps them. Each failure becomes a numbered error code and
 * goes to showStage(1). Screens are painted from images in JARs on the disc's virtual file system,
 * with the language read from player register 18. Remote keys either launch a named app or jump to
 * a title, or toggle the error hint. teardown is the shared exit path for all of these.
 */
package com.sellevia.bdplus;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.tv.service.SIManager;
import javax.tv.service.selection.ServiceContextException;
import javax.tv.service.selection.ServiceContextFactory;
import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;

import org.bluray.application.AppAttributes;
import org.bluray.net.BDLocator;
import org.bluray.system.RegisterAccess;
import org.bluray.ti.Title;
import org.bluray.ti.selection.TitleContext;
import org.davic.net.InvalidLocatorException;
import org.dvb.application.AppID;
import org.dvb.application.AppProxy;
import org.dvb.application.AppsDatabase;
import org.dvb.application.CurrentServiceFilter;
import org.dvb.event.EventManager;
import org.dvb.event.UserEvent;
import org.dvb.event.UserEventListener;
import org.dvb.event.UserEventRepository;
import org.dvb.ui.FontFactory;
import org.dvb.ui.FontFormatException;
import org.dvb.ui.FontNotAvailableException;
import org.havi.ui.HDefaultTextLayoutManager;
import org.havi.ui.HScene;
import org.havi.ui.HSceneFactory;
import org.havi.ui.HStaticText;

public class Handshake extends Component implements Runnable, Xlet, UserEventListener {
	private XletContext xletContext;
	/**
	 * Set by destroyXlet and cleared by teardown under lock; while it is set, destroyXlet stays
	 * blocked.
	 */
	private boolean destroyPending;
	private boolean destroyed;
	private boolean paused;
	private Thread mainThread;
	private Object lock;
	public boolean diagnosticMode = false;
	public boolean titleJumpMode = false;
	/**
	 * Set from -BD+TITLE:, and used by launchApp only when no app name was given.
	 */
	private int titleNumber = 0;
	private String appName = null;
	public String errorMessage = null;
	private HScene scene;
	private EventManager eventManager = null;
	private int width = 1920;
	private int height = 1080;
	private int originX = 0;
	private int originY = 0;
	private HStaticText statusText;
	private Toolkit toolkit;
	private Image[] images;
	/**
	 * -1 until showStage runs. Image sets exist for 0 (soft card with buttons), 1 (hard card), 2
	 * (URL hard card) and 4 (URL card with buttons). Enter is also accepted on stage 3.
	 */
	public int stage = -1;
	private Font font = null;
	/**
	 * paint draws nothing until showStage has loaded images and set this.
	 */
	private boolean ready = false;
	/**
	 * Once Enter is pressed, paint draws button image 2 instead of image 1.
	 */
	private boolean responseReceived = false;
	/**
	 * Toggled by key 461. Outside stages 2 and 4, the error text is drawn only while this is true.
	 */
	private boolean hintShowing = false;
	private static final String[] softCardImageNames = { "soft_card.png",
			"btn_s.png", "btn_a.png" };
	private static final String[] hardCardImageNames = { "hard_card.png" };
	private static final String[] urlHardCardImageNames = { "url_hard_card.png" };
	private static final String[] urlHardCardAllImageNames = {
			"url_hard_card.png", "btn_s.png", "btn_a.png" };
	/**
	 * Static, so it is shared by every instance; teardown releases waiters only once a channel
	 * exists.
	 */
	private static BdPlusChannel runtime = null;

	/**
	 * Initialize resources for the Xlet
	 */
	public void initXlet(XletContext context) {
		xletContext = context;
		// a destroy before any start synchronizes on it as well
		lock = new Object();
	}

	/**
	 * Start Xlet
	 */
	public void startXlet() {
		destroyPending = false;
		destroyed = false;
		paused = false;
		// Each start replaces the lock; teardown and destroyXlet synchronize on whichever object
		// is current when they run.
		lock = new Object();
		// Must run before the thread starts, so that appName, titleNumber and the mode flags are
		// in place for run and launchApp.
		readArgs(xletContext);
		mainThread = new Thread(this);
		mainThread.start();
	}

	/**
	 * Pause Xlet
	 */
	public void pauseXlet() {
		// Set before teardown so that teardown neither wakes a destroyer nor calls
		// notifyDestroyed.
		paused = true;
		teardown();
	}

	/**
	 * Destroy Xlet
	 */
	public void destroyXlet(boolean unconditional) {
		if (!destroyed) {
			destroyPending = true;
			teardown();
			// teardown, called just above, clears the flag in its own lock block; the loop waits
			// only while the flag is still set, and interrupts do not end the wait.
			synchronized (lock) {
				while (destroyPending) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/**
	 * Thread Main Method
	 */
	public void run() {
		try {
			StatusForwarder forwarder = null;

			// The forwarder and the channel refer to each other; forwarder.runtime is filled in
			// before bootstrap, so status codes arriving during initialisation can reach
			// processStatus.
			forwarder = new StatusForwarder();
			runtime = new BdPlusChannel(forwarder);
			forwarder.runtime = runtime;
			BdPlusBootstrap.initialize(runtime, this, xletContext);
			BdPlusChannel.releaseWaiters();
		} catch (LibHandshakeException e) {
			this.errorMessage = "BD-J Error Code: 0003";
			showStage(1);
			return;
		} catch (BDClassLoaderException e) {
			// no cause is recorded, so code 0008 is reported
			Throwable cause = null;
			if (cause instanceof SecurityException) {
				this.errorMessage = "BD-J Error Code: 0006";
			} else if (cause instanceof IOException) {
				this.errorMessage = "BD-J Error Code: 0007";
			} else {
				this.errorMessage = "BD-J Error Code: 0008";
			}
			showStage(1);
			return;
		} catch (BDPlusSocketException e) {
			// Code 0001 when both sequence counters are still at or below zero, 0002 once either
			// has advanced.
			if (BdPlusChannel.getSequence() <= 0
					&& BdPlusChannel.getAckSequence() <= 0) {
				this.errorMessage = "BD-J Error Code: 0001";
			} else {
				this.errorMessage = "BD-J Error Code: 0002";
			}
			showStage(1);
			return;
		} catch (RuntimeException e) {
			this.errorMessage = "BD-J Error Code: 0009";
			showStage(1);
			return;
		} catch (Exception e) {
			this.errorMessage = "BD-J Error Code: 0010";
			showStage(1);
			return;
		}
	}

	/**
	 * Shared exit path. It releases channel waiters, disposes the scene, removes the key listener
	 * and marks the xlet destroyed, then decides who is told.
	 */
	private void teardown() {
		if (runtime != null) {
			BdPlusChannel.releaseWaiters();
		}
		if (scene != null) {
			scene.removeAll();
			scene.dispose();
			scene = null;
		}
		if (eventManager != null) {
			eventManager.removeUserEventListener(this);
		}
		destroyed = true;
		synchronized (lock) {
			// A waiting destroyXlet is woken instead of notifying the context; a pause notifies no
			// one; any other exit reports notifyDestroyed itself.
			if (destroyPending) {
				destroyPending = false;
				lock.notifyAll();
			} else if (!paused) {
				xletContext.notifyDestroyed();
			}
		}
	}

	private void registerUserEvents() {
		UserEventRepository repository = null;

		// 10 is Enter; 461 toggles the error code display
		repository = new UserEventRepository("source");
		repository.addKey(10);
		repository.addKey(461);
		eventManager = EventManager.getInstance();
		eventManager.addUserEventListener(this, repository);
	}

	/**
	 * Fills the default HScene with black and loads a 36 pt font from 00000.otf inside 77002.jar,
	 * using the system fallback on any failure. It then adds this component at full size plus a
	 * hidden status text. Any exception tears the xlet down.
	 */
	private synchronized void buildScene(int width, int height) {
		try {
			this.scene = HSceneFactory.getInstance().getDefaultHScene();
			if (this.scene == null) {
				throw new Exception("ERROR: HScene was null.");
			}
			Color color = new Color(0, 0, 0, 255);

			this.scene.setBackground(color);
			this.scene.setBackgroundMode(HScene.BACKGROUND_FILL);
			Handshake hs = this;
			FontFactory factory = null;
			URL fontUrl = null;
			final String vfsRoot = getVfsRoot();
			try {
				fontUrl = new URL("jar:file:" + vfsRoot
						+ "/BDMV/JAR/77002.jar!/00000.otf");
			} catch (MalformedURLException e) {
			}
			if (fontUrl != null) {
				try {
					factory = new FontFactory(fontUrl);
				} catch (FontFormatException e) {
					hs.font = createFallbackFont();
				} catch (IOException e) {
					hs.font = createFallbackFont();
				} catch (AccessControlException e) {
					hs.font = createFallbackFont();
				}
				if (factory != null) {
					try {
						hs.font = factory.createFont(
								"Bitstream Vera Sans Mono", Font.PLAIN, 36);
					} catch (FontNotAvailableException e) {
						hs.font = createFallbackFont();
					} catch (FontFormatException e) {
						hs.font = createFallbackFont();
					} catch (IOException e) {
						hs.font = createFallbackFont();
					}
				}
			}
			// Covers the case where the font URL could not be formed, so no factory was ever
			// tried.
			if (hs.font == null) {
				hs.font = createFallbackFont();
			}
			this.scene.setVisible(true);
			this.scene.add(this);
			this.setLocation(0, 0);
			this.setSize(width, height);
			// Offset 100 and size minus 200 leave a 100 px margin on each side: 1920x1080 gives a
			// 1720x880 box at (100,100).
			this.statusText = new HStaticText(null, 100, 100, width - 200,
					height - 200);
			// 0 centers the text in both directions
			this.statusText.setHorizontalAlignment(0);
			this.statusText.setVerticalAlignment(0);
			this.statusText.setBordersEnabled(false);
			this.statusText.setTextLayoutManager(new HDefaultTextLayoutManager());
			if (font != null) {
				this.statusText.setFont(font);
			}
			this.statusText.setForeground(Color.yellow);
			this.statusText.setVisible(false);
			this.scene.add(this.statusText);
			this.setVisible(true);
			this.requestFocus();
		} catch (Exception e) {
			teardown();
		}
	}

	/**
	 * Matches arguments by prefix, and each valued prefix needs at least one character after it. A
	 * thrown exception, such as a non-numeric title, ends parsing silently, while earlier
	 * arguments stay applied.
	 */
	private void readArgs(XletContext xletContext) {
		if (xletContext == null) {
			return;
		}
		try {
			String[] args = null;

			args = (String[]) xletContext.getXletProperty(XletContext.ARGS);
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					if (args[i] != null) {
						if (args[i].startsWith("-BD+XLET:")
								&& args[i].length() > "-BD+XLET:".length()) {
							// For example, "-BD+XLET:Menu" sets appName to "Menu".
							appName = args[i].substring("-BD+XLET:".length());
						} else if (args[i].startsWith("-BD+TITLE:")
								&& args[i].length() > "-BD+TITLE:".length()) {
							titleNumber = Integer.parseInt(args[i]
									.substring("-BD+TITLE:".length()));
						} else if (args[i].startsWith("-BD+RESPONSETO:")
								&& args[i].length() > "-BD+RESPONSETO:".length()) {
							Integer.parseInt(args[i]
									.substring("-BD+RESPONSETO:".length()));
						} else if (args[i].startsWith("-BD+STRINGTO:")
								&& args[i].length() > "-BD+STRINGTO:".length()) {
							Integer.parseInt(args[i]
									.substring("-BD+STRINGTO:".length()));
						} else if (args[i].startsWith("-BD+DEBUG")) {
						} else if (args[i].startsWith("-BD+DIAGNOSTIC")) {
							diagnosticMode = true;
						} else if (args[i].startsWith("-BD+TITLEJUMP")) {
							titleJumpMode = true;
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws background image 0, then the button image on stages 0 and 4, then the error text.
	 */
	public void paint(Graphics g) {
		if (ready) {
			Graphics2D g2 = (Graphics2D) g;
			FontMetrics fontMetrics = null;
			int textWidth = 0;
			int index = 0;
			Handshake hs = this;

			g2.setComposite(AlphaComposite.SrcOver);
			g2.drawImage(hs.images[0], 0, 0, hs);

			if ((stage == 0 || stage == 4) && hs.images.length > 1) {
				if (hs.responseReceived) {
					index = 2;
				} else {
					index = 1;
				}
				// The button is centred horizontally and placed 87.5% down the free height; a 100
				// px tall image in a 1080 px scene lands at y = 980 × 0.875 = 857.
				g2.drawImage(hs.images[index],
						(hs.scene.getWidth() - hs.images[index]
								.getWidth(null)) / 2,
						(int) ((hs.scene.getHeight() - hs.images[index]
								.getHeight(null)) * 0.875), hs);
			}
			if (hs.errorMessage != null) {
				g2.setFont(hs.font);
				fontMetrics = g2.getFontMetrics(hs.font);
				textWidth = fontMetrics.stringWidth(hs.errorMessage);
				// The x value reduces to (width − textWidth) / 2, which centres the text: 400 px
				// of text at width 1920 starts at x 760. URL stages always show it light grey at y
				// 616; other stages show it yellow at y 990, only with the hint on.
				if (stage == 2 || stage == 4) {
					g2.setColor(Color.lightGray);
					g2.drawString(hs.errorMessage,
							(width - 200 - textWidth + 200) / 2, 616);
				} else {
					if (hs.hintShowing) {
						g2.setColor(Color.yellow);
						g2.drawString(hs.errorMessage,
								(width - 200 - textWidth + 200) / 2, 990);
					}
				}
			}
		}
	}

	/**
	 * Red variant of the error display: the message goes into the centred status text instead of
	 * being painted over images.
	 */
	public final void showErrorScreen() {
		buildScene(width, height);
		// a scene that could not be built has torn the xlet down
		if (scene == null) {
			return;
		}
		registerUserEvents();
		Color color = new Color(106, 0, 0, 255);
		scene.setBackground(color);
		// 7 applies the text to all states
		statusText.setTextContent(errorMessage, 7);
		statusText.setVisible(true);
		scene.repaint();
	}

	/**
	 * Creates a fallback font using system font
	 */
	private static Font createFallbackFont() {
		// Takes the first installed font family at 36 pt, the same size as the disc font.
		Font font = null;
		GraphicsEnvironment env = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
		String fontFamily = null;

		fontFamily = env.getAvailableFontFamilyNames()[0];

		if (fontFamily != null) {
			font = new Font(fontFamily, Font.PLAIN, 36);
		}
		return font;
	}

	/**
	 * Order matters: stage is set before pickLanguage and loadImages because both read it to
	 * choose a JAR. ready is set only after images are assigned, so paint never sees a half-built
	 * state.
	 */
	public final void showStage(final int stage) {
		this.buildScene(this.width, this.height);
		this.registerUserEvents();
		this.stage = stage;
		this.images = null;
		String lang = this.pickLanguage();
		if (this.stage == 0) {
			this.images = this.loadImages(lang, softCardImageNames);
		} else if (this.stage == 1) {
			this.images = this.loadImages(lang, hardCardImageNames);
		} else if (this.stage == 2) {
			this.images = this.loadImages(lang, urlHardCardImageNames);
		} else if (this.stage == 4) {
			this.images = this.loadImages(lang, urlHardCardAllImageNames);
		}
		this.ready = true;
		this.repaint();
	}

	/**
	 * Stages 2 and 4 start from 77003.jar and the rest from 77002.jar. Each image is registered
	 * with the tracker under its index, and waitForAll blocks until all have loaded.
	 */
	private Image[] loadImages(String lang, String[] names) {
		this.toolkit = Toolkit.getDefaultToolkit();
		JarFile jarFile = null;
		Image[] images = new Image[names.length];
		if (stage == 2 || stage == 4) {
			jarFile = openJar("77003.jar");
		} else {
			jarFile = openJar("77002.jar");
		}
		if (jarFile != null) {
			MediaTracker tracker = new MediaTracker(this);
			for (int i = 0; i < images.length; i++) {
				// On stage 4 only the first entry, the URL card, comes from 77003.jar; the buttons
				// are re-read from 77002.jar.
				if (this.stage == 4 && i > 0) {
					closeJar(jarFile);
					jarFile = openJar("77002.jar");
				}
				images[i] = loadImage(jarFile, names[i], lang);
				if (images[i] != null) {
					tracker.addImage(images[i], i);
				} else {
					// A missing image tears down, but the loop goes on and leaves a null slot in
					// the array.
					teardown();
				}
			}
			closeJar(jarFile);
			try {
				tracker.waitForAll();
				tracker.isErrorAny();
				System.gc();
			} catch (InterruptedException e) {
				teardown();
			}
		} else {
			teardown();
		}
		return images;
	}

	private Image loadImage(JarFile jarFile, String name, String lang) {
		Image image = null;
		byte[] bytes = null;
		JarEntry entry = null;

		try {
			// Entries are looked up as "<lang>/<name>", for example "eng/btn_s.png".
			entry = jarFile.getJarEntry(lang + "/" + name);
			if (entry == null) {
				throw new IOException();
			}
		} catch (IOException e) {
			return null;
		}
		// ZIP entries of unknown size report -1, which sends reading to readAllBytes instead of a
		// fixed buffer.
		int size = (int) entry.getSize();

		InputStream is = null;
		try {
			is = jarFile.getInputStream(entry);
		} catch (IOException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		}
		bytes = null;
		if (size > 0) {
			bytes = readFully(is, size);
		} else {
			bytes = readAllBytes(is);
		}
		try {
			is.close();
		} catch (IOException e) {
		}
		if (bytes != null) {
			image = toolkit.createImage(bytes);
		}
		return image;
	}

	/**
	 * After the first read, keeps reading at the advancing offset until size bytes are in or the
	 * stream ends; an IOException yields null.
	 */
	private byte[] readFully(InputStream is, int size) {
		byte[] result = new byte[size];
		try {
			int len = 0;
			len = is.read(result);
			if (len < size && len > 0) {
				int offset = len;
				while ((len = is.read(result, offset, size - offset)) > 0) {
					offset += len;
				}
			}
		} catch (IOException e) {
			result = null;
		}
		return result;
	}

	/**
	 * Copies 8 KB chunks until read returns zero or less; an IOException yields null.
	 */
	private static byte[] readAllBytes(InputStream in) {
		byte[] data = new byte[8192];
		int readCount = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] result = null;
		try {
			while ((readCount = in.read(data)) > 0) {
				out.write(data, 0, readCount);
			}
			result = out.toByteArray();
		} catch (IOException e) {
			result = null;
		}
		return result;
	}

	public void userEventReceived(UserEvent event) {
		// 401 is a key press
		if(event.getType() == 401){
			int code = 0;
			code = event.getCode();
			// Enter only acts on stages 0 and 3. The repaint on stage 0 swaps in the pressed
			// button image before launchApp runs.
			if (code == 10 && (stage == 0 || stage == 3)) {
				responseReceived = true;
				if (stage == 0) {
					repaint();
				}
				launchApp();
			} else if (code == 461) {
				// The hint can always be switched off, but only switched on while an error message
				// exists.
				if (hintShowing) {
					hintShowing = false;
				} else if (errorMessage != null) {
					hintShowing = true;
				}
				repaint();
			}
		}
	}

	/**
	 * Returns "eng" unless the register's language code matches the start of a directory entry in
	 * the stage's JAR. Stage 2 searches 77003.jar; all other stages search 77002.jar.
	 */
	private String pickLanguage() {
		String psr = "eng";
		int psrValue = 0;
		RegisterAccess rg = null;

		rg = RegisterAccess.getInstance();
		psrValue = rg.getPSR(18);
		byte[] lang = new byte[3];
		for (int i = 0; i < 3; i++) {
			// Shifts of 16, 8 and 0 read the low 24 bits of register 18 as three characters, top
			// byte first.
			lang[i] = (byte) (psrValue >>> ((2 - i) << 3));
		}
		String langCode = null;
		try {
			langCode = new String(lang, 0, 3, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
		}
		if (langCode != null && !langCode.equals(psr)) {
			JarFile jarFile = null;
			if (stage == 2) {
				jarFile = openJar("77003.jar");
			} else {
				jarFile = openJar("77002.jar");
			}
			if (jarFile != null) {
				Enumeration entries = jarFile.entries();
				while (entries.hasMoreElements()) {
					JarEntry entry = null;
					entry = (JarEntry) entries.nextElement();
					if (entry.isDirectory()) {
						String entryName = entry.getName();
						if (entryName.startsWith(langCode)) {
							psr = langCode;
							break;
						}
					}
				}
				closeJar(jarFile);
			} else {
				teardown();
			}
		}
		return psr;
	}

	/**
	 * With an app name, searches the current service's apps for that name and starts it only when
	 * its proxy state is 2, then tears down whether or not it started. Without a name, it jumps to
	 * titleNumber.
	 */
	public final void launchApp() {
		if (appName != null) {
			Handshake hs = this;
			AppsDatabase db = null;

			db = AppsDatabase.getAppsDatabase();
			CurrentServiceFilter filter = null;
			if (db != null) {
				filter = new CurrentServiceFilter();
				Enumeration apps = db.getAppAttributes(filter);
				if (apps != null) {
					AppID appID = null;
					AppAttributes appAttr = null;
					String appName = null;
					while (apps.hasMoreElements()) {
						appAttr = (AppAttributes) apps.nextElement();
						appName = appAttr.getName();
						if (appName.equals(hs.appName)) {
							appID = appAttr.getIdentifier();
							break;
						}
					}
					AppProxy app = null;
					// The local appName holds the last name examined, so this re-check keeps a
					// search that ended without a match from starting anything.
					if (appName != null && appName.equals(hs.appName)
							&& (app = db.getAppProxy(appID)) != null
							&& app.getState() == 2) {
						app.start();
					}
				}
			}
			hs.teardown();
		} else {
			jumpToTitle(titleNumber);
		}
	}

	public final void jumpToTitle(final int titleNumber) {
		ServiceContextFactory factory = ServiceContextFactory.getInstance();
		BDLocator locator = null;

		try {
			TitleContext tc = (TitleContext) factory
					.getServiceContext(xletContext);
			locator = new BDLocator("bd://" + Integer.toHexString(titleNumber));
			SIManager manager = SIManager.createInstance();
			Title nextTitle = (Title) manager.getService(locator);
			if (nextTitle != null) {
				tc.start(nextTitle, false);
			}
		} catch (SecurityException e) {
			teardown();
		} catch (ServiceContextException e) {
			teardown();
		} catch (InvalidLocatorException e) {
			teardown();
		} catch (javax.tv.locator.InvalidLocatorException e) {
			teardown();
		}
	}

	/**
	 * Returns the bluray.vfs.root property, or null when it is absent or cannot be read.
	 */
	private static String getVfsRoot() {
		String vfsRoot = null;
		try {
			vfsRoot = System.getProperty("bluray.vfs.root");
			if (vfsRoot == null) {
				throw new Exception();
			}
		} catch (Exception e) {
		}
		return vfsRoot;
	}

	/**
	 * Opens <root>/BDMV/JAR/<name>. On failure it tears down and returns null, and callers check
	 * for null.
	 */
	private JarFile openJar(String jarName) {
		JarFile jarFile = null;
		String s = File.separator;
		String vfsRoot = getVfsRoot();
		String path = vfsRoot + s + "BDMV" + s + "JAR" + s;
		try {
			jarFile = new JarFile(path + jarName);
		} catch (IOException e) {
			teardown();
		} catch (AccessControlException e) {
			teardown();
		}
		return jarFile;
	}

	private static void closeJar(JarFile jarFile) {
		try {
			jarFile.close();
		} catch (IOException ioe) {
		}
	}
}
