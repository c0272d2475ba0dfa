/*
 * Full-screen HAVi component that shows a "card": a background image from a disc jar, optional
 * button images, and a text line, and that passes remote-key presses back through
 * HandshakeCallbacks. showCard rebuilds the scene, sets the card type, picks a language from PSR
 * 18, loads the images for that type and repaints. paint draws nothing until showCard has set
 * showing. Key 10 on types 91 or 78 marks the handshake done; key 461 toggles the text line. Most
 * failures call handler.onThreadDestroy(false), so registerFunctions must be called before init,
 * showCard or refresh. The class can also jump to another title or xlet, and it creates
 * AuthSession objects.
 */
package com.sellevia.bdplus;

import org.bluray.system.RegisterAccess;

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
import javax.tv.xlet.XletContext;

import org.bluray.application.AppAttributes;
import org.bluray.net.BDLocator;
import org.bluray.ti.Title;
import org.bluray.ti.selection.TitleContext;
import org.davic.net.InvalidLocatorException;
import org.dvb.ui.FontFactory;
import org.dvb.ui.FontFormatException;
import org.havi.ui.HDefaultTextLayoutManager;
import org.havi.ui.HScene;
import org.havi.ui.HSceneFactory;

class CardOverlay
 extends Component
 implements HostCallbacks, org.dvb.event.UserEventListener
{
	/**
	 * Set only by registerFunctions. Every error path dereferences it.
	 */
	HandshakeCallbacks handler = null;
	String text = null;
	public int currentTitle;
	private HScene scene;
	private org.dvb.event.EventManager eventManager = null;
	/**
	 * The fixed 1920x1080 layout that setupScene and the text positions in paintOverlay assume.
	 */
	private int sceneWidth = 1920;
	private int sceneHeight = 1080;
	private int originX = 0;
	private int originY = 0;
	private org.havi.ui.HStaticText textView;
	private java.awt.Toolkit toolkit;
	/**
	 * Index 0 is the card background. For the button sets, 1 and 2 are the two button images that
	 * paintOverlay alternates between.
	 */
	private Image[] cardImages;
	/**
	 * Stays -1 until showCard, so key 10 does nothing before a card is shown.
	 */
	private int cardType = -1;
	private Font font = null;
	private boolean showing = false;
	private boolean handshakeDone = false;
	private boolean subtitleOn = false;
	
	private static final boolean DEBUG			= false;
	private static final String softCardFile	= "soft_card.png";
	private static final String hardCardFile	= "hard_card.png";
	private static final String urlHardCardFile	= "url_hard_card.png";
	private static final String urlSoftCardFile	= "url_soft_card.png";
	private static final String btnSelectFile	= "btn_s.png";
	private static final String btnActionFile	= "btn_a.png";
	private static final String softCardFiles[]	= {softCardFile, btnSelectFile, btnActionFile};
	private static final String hardCardFiles[]	= {hardCardFile};
	private static final String urlHardCardFiles[]	= {urlHardCardFile};
	private static final String urlCardSetFiles[]	= {urlHardCardFile, btnSelectFile, btnActionFile};
	private static final String mainJarName		= "77002.jar";
	private static final String altJarName		= "77003.jar";
	private static final String fontName		= "Bitstream Vera Sans Mono";
	/**
	 * Path inside the main jar. loadFont prefixes it with "jar:file:" and the VFS root.
	 */
	private static final String fontPath		= "/BDMV/JAR/" + mainJarName + "!/00000.otf";
	private static final int fontSize			= 36;
	private static final String vfsRootProperty = "bluray.vfs.root";

	public org.havi.ui.HStaticText getText()
	{
		return this.textView;
	}
	
	public org.havi.ui.HScene getScene()
	{
		return this.scene;
	}

	/**
	 * Returns PSR 4, or -1 when the register access rejects the number.
	 */
	protected int readPsr()
	{
		int rv= -1;
		RegisterAccess os = RegisterAccess.getInstance();
		try
		{
			rv	= os.getPSR(4);
		}
		catch (IllegalArgumentException e)
		{
			rv= -1;
		}
		return rv;
	}

	public void init()
	{
		this.setupScene(this.originX, this.originY, this.sceneWidth,
				this.sceneHeight);
		this.registerEvents();
	}

	/**
	 * Builds a new repository for keys 10 and 461 each time, and adds this object as a listener
	 * again on every call from init, refresh and showCard.
	 */
	private void registerEvents()
	{
		org.dvb.event.UserEventRepository repository =
				new org.dvb.event.UserEventRepository("source");
		repository.addKey(10);
		repository.addKey(461);
		this.eventManager = org.dvb.event.EventManager.getInstance();
		this.eventManager.addUserEventListener(this, repository);
	}

	/**
	 * Fetches the default HScene, fills it with opaque black, loads the font, and adds this
	 * component plus a text view inset 100 px on every side, which is 1720x880 at the default
	 * size. Any exception, including a null scene, is passed to onThreadDestroy(false).
	 */
	private synchronized void setupScene(int x, int y, int width, int height)
	{
		try
		{
			this.scene =
					HSceneFactory.getInstance().getDefaultHScene();
			if (this.scene == null)
			{
				throw new Exception("ERROR: HScene was null.");
			}
			int marginX= 100;
			int marginY =100;
			Color transparent =new Color(0, 0, 0, 255);
			this.scene.setBackground(transparent);
			this.scene.setBackgroundMode(1);
			this.loadFont();
			this.scene.setVisible(true);
			this.scene.add(this);
			this.setLocation(0, 0);
			this.setSize(width, height);
			this.textView =
					new org.havi.ui.HStaticText(null, marginX,
							marginY, width - (marginX << 1),
							height - (marginY << 1));
			this.textView.setHorizontalAlignment(0);
			this.textView.setVerticalAlignment(0);
			this.textView.setBordersEnabled(false);
			this.textView.setTextLayoutManager(new HDefaultTextLayoutManager());
			if (this.font != null)
			{
				this.textView.setFont(this.font);
			}
			this.textView.setForeground(Color.yellow);
			this.textView.setVisible(false);
			this.scene.add(this.textView);
			this.setVisible(true);
			this.requestFocus();
		}
		catch (Exception e)
		{
			this.handler.onThreadDestroy(false);
		}
	}

	public void paint(Graphics graphics)
	{
		if (this.showing)
		{
			paintOverlay((Graphics2D) graphics);
		}
	}

	private void paintOverlay(Graphics2D g2d)
	{
		g2d.setComposite(AlphaComposite.SrcOver);
		g2d.drawImage(this.cardImages[0], 0, 0, this);
		// Only card types 91 and 186 have button images. The action image (2) replaces the select
		// image (1) once handshakeDone is set.
		if (((((this.cardType == 91))) || ((this.cardType == 186 ))) &&(this.cardImages.length > 1))
		{
			int index =		(this.handshakeDone	? 2	: 1);
			int imageX =		(this.scene.getWidth() -
							this.cardImages[index]
							.getWidth(null)) / 2;
			// Centres the button horizontally and places it at 7/8 of the free height: a scene
			// 1080 high with a button 80 high gives y = 1000 * 0.875 = 875.
			int imageY =		(int) ((this.scene.getHeight() -
							this.cardImages[index]
							.getHeight(null)) * 0.875);
			g2d.drawImage(this.cardImages[index], imageX, imageY,
					this);
		}
		if (this.text != null)
		{
			g2d.setFont(this.font);
			FontMetrics fontMetrics =				g2d.getFontMetrics(this.font);
			int labelWidth =	fontMetrics.stringWidth(this.text);
			// Types other than 63 and 186 show text only while subtitleOn, in yellow at y 990.
			// Types 63 and 186 always show it, in light grey at y 616. The -200 and +200 cancel,
			// so the text is centred: width 1920 and label 400 give x 760.
			if (((this.cardType != 63)) && ((this.cardType != 186 )))
			{
				if (this.subtitleOn)
				{
					g2d.setColor(Color.yellow);
					g2d.drawString(this.text,
							(this.sceneWidth - 200 -labelWidth + 200) / 2,
							990);
				}
			}
			else
			{
				g2d.setColor(java.awt.Color.lightGray);
				g2d.drawString(this.text,
						(this.sceneWidth - 200 - labelWidth + 200) / 2,
						616);
			}
		}
	}

	/**
	 * Rebuilds the scene like showCard, but sets a dark red background and shows text in the
	 * HStaticText instead of drawing card images.
	 */
	protected void refresh()
	{
		this.setupScene(this.originX, this.originY, this.sceneWidth,
				this.sceneHeight);
		this.registerEvents();
		Color transparent =new Color(106, 0, 0, 255);
		this.scene.setBackground(transparent);
		this.textView.setTextContent(this.text, 7);
		this.textView.setVisible(true);
		this.scene.repaint();
	}

	/**
	 * Reads the font from the main jar through FontFactory. Every failure path, and a null result,
	 * falls back to createFallbackFont.
	 */
	private void loadFont()
	{
		URL fontURL= null;
		String vfsRoot= getVfsRoot();
		try
		{
			fontURL = new URL("jar:file:" + vfsRoot + fontPath);
		}
		catch (MalformedURLException e)
		{
		}
		if (fontURL != null)
		{
			FontFactory factory= null;
			try
			{
				factory = new FontFactory(fontURL);
			}
			catch (FontFormatException exp)
			{
				this.font = this.createFallbackFont();
				return;
			}
			catch (IOException exp)
			{
				this.font = this.createFallbackFont();
				return;
			}
			catch (AccessControlException exp)
			{
				this.font = this.createFallbackFont();
				return;
			}
			try
			{
				this.font =					factory.createFont(fontName, java.awt.Font.PLAIN,
								fontSize);
			}
			catch (org.dvb.ui.FontNotAvailableException exp)
			{
				this.font = this.createFallbackFont();
				return;
			}
			catch (FontFormatException exp)
			{
				this.font = this.createFallbackFont();
				return;
			}
			catch (IOException exp)
			{
				this.font = this.createFallbackFont();
				return;
			}
		}
		if (this.font == null)
		{
			this.font = this.createFallbackFont();
		}
	}

	/**
	 * Picks the first font family the platform lists, at the same size of 36.
	 */
	private Font createFallbackFont()
	{
		Font fallbackFont= null;
		GraphicsEnvironment graphEnv =				GraphicsEnvironment. getLocalGraphicsEnvironment();
		String[] fontNames =				graphEnv.getAvailableFontFamilyNames();
		String name = fontNames[0];
		if (name != null)
		{
			fallbackFont = new Font(name, Font.PLAIN, fontSize);
		}
		return fallbackFont;
	}

	public void showCard(int type, String msg)
	{
		this.text = msg;
		this.setupScene(this.originX, this.originY, this.sceneWidth,
				this.sceneHeight);
		this.registerEvents();
		// The type must be set before detectLanguage, because that method picks its jar from
		// cardType. Types other than the four below leave cardImages null.
		this.cardType = type;
		this.cardImages = null;
		String language= this.detectLanguage();
		if (this.cardType == 91)
		{
			this.cardImages= this.loadCardImages(language, softCardFiles);
		}
		else if(this.cardType == 96)
		{
			this.cardImages =					this.loadCardImages(language, hardCardFiles);
		}
		else if(this.cardType == 63)
		{
			this.cardImages =					this.loadCardImages(language, urlHardCardFiles);
		}
		else if (this.cardType == 186)
		{
			this.cardImages =					this.loadCardImages(language, urlCardSetFiles);
		}
		this.showing = true;
		this.repaint();
	}

	/**
	 * Loads each listed file from language/filename in the jar for this card type, then waits on a
	 * MediaTracker until all images are decoded. A missing image calls onThreadDestroy(false) but
	 * the loop continues and its slot stays null. Errors reported by the tracker do not change the
	 * result.
	 */
	private Image[] loadCardImages(String language, String[] files)
	{
		this.toolkit =java.awt.Toolkit.getDefaultToolkit();
		JarFile jarFile= null;
		Image[] result =new Image[files. length];
		if ((this.cardType != 63) && (this.cardType != 186))
		{
			jarFile = this.openJar(mainJarName);
		}
		else
		{
			jarFile = this.openJar(altJarName);
		}
		if (jarFile != null)
		{
			MediaTracker mediatracker =					new MediaTracker(this);
			for (int index = 0;
					index < result.length; index++)
			{
				// the button images of the URL card set live in the main jar
				if (((this.cardType == 186)
 && index > 0))
				{
					this.closeJar(jarFile);
					jarFile = this.openJar(mainJarName);
				}
				result[index] = this.loadImage(jarFile,
						files[index], language);
				if (result[index] != null)
				{
					mediatracker.addImage(result[index], index);
				}
				else
				{
					this.handler.onThreadDestroy(false);
				}
			}
			this.closeJar(jarFile);
			try
			{
				mediatracker.waitForAll();
				if (mediatracker.isErrorAny())
				{
				}
				System.gc();
			}
			catch (InterruptedException e)
			{
				this.handler.onThreadDestroy(false);
			}
		}
		else
		{
			this.handler.onThreadDestroy(false);
		}
		return result;
	}

	private Image loadImage(JarFile jarFile, String filename, String language)
	{
		Image image = null;
		JarEntry jarEntry= null;
		try
		{
			// Entries are looked up per language folder, for example "eng/btn_s.png".
			jarEntry = jarFile.getJarEntry(language + "/" + filename);
			if (jarEntry == null)
			{
				throw new IOException();
			}
		}
		catch (IOException exp)
		{
			return null;
		}
		int size = (int) jarEntry.getSize();
		InputStream inputStream= null;
		try
		{
			inputStream = jarFile.getInputStream(jarEntry);
		}
		catch (IOException exp)
		{
			return null;
		}
		catch (java.lang.SecurityException exp)
		{
			return null;
		}
		byte[] imageData= null;
		// A size of zero or less means the entry size is not known, so the stream is read to its
		// end instead.
		if (size > 0)
		{
			imageData = this.readSized(inputStream, size);
		}
		else
		{
			imageData = this.readAll(inputStream);
		}
		try
		{
			inputStream.close();
		}
		catch (IOException e)
		{
		}
		if (imageData != null)
		{
			image = this.toolkit.createImage(imageData);
		}
		return image;
	}

	/**
	 * Fills a buffer of the stated size, continuing after a short first read. The full-size array
	 * is returned even if the stream ended early.
	 */
	private byte[] readSized(InputStream inputStream, int size)
	{
		System.out.println("readSizedInputStream()");
		byte[] bArray = new byte[size];
		try
		{
			int totalBytesAcquired =					inputStream.read(bArray);
			if ((totalBytesAcquired < size) && (totalBytesAcquired > 0))
			{
				int tempBA = 0;
				while (((tempBA =inputStream.read(bArray, totalBytesAcquired,
										size - totalBytesAcquired)) > 0))
				{
					totalBytesAcquired += tempBA;
				}
			}
		}
		catch (IOException exp)
		{
			bArray = null;
		}
		return bArray;
	}

	/**
	 * Reads in 8 KB chunks until read returns zero or less.
	 */
	private byte[] readAll(InputStream inputStream)
	{
		byte[] buffer= new byte[8192];
		byte[] returnBuffer= null;
		int bytes= 0;

		ByteArrayOutputStream byteArrayOutputStream= new ByteArrayOutputStream();
		try
		{
			while ((bytes = inputStream.read(buffer)) > 0)
			{
				byteArrayOutputStream.write(buffer, 0, bytes);
			}
			returnBuffer = byteArrayOutputStream.toByteArray();
		}
		catch (IOException exp)
		{
			returnBuffer = null;
		}
		return returnBuffer;
	}

	public void userEventReceived(org.dvb.event.UserEvent event)
	{
		// Only event type 401, AWT's key-pressed value, is handled.
		if (event.getType() == 401)
		{
			int code = event.getCode();
			// Only type 91 repaints, to swap the select button for the action button.
			// handshakeFinished is called for both 91 and 78.
			if ((code == 10) &&((this.cardType == 91)|| (this.cardType == 78)))
			{
				this.handshakeDone =					true;
				if (this.cardType == 91)
				{
					this.repaint();
				}
				this.handler.handshakeFinished();
			}
			else if (code == 461)
			{
				if (this.subtitleOn)
				{
					this.subtitleOn =					false;
				}
				else if (this.text != null)
				{
					this.subtitleOn =					true;
				}
				this.repaint();
			}
		}
	}

	private String detectLanguage()
	{
		RegisterAccess os =
				RegisterAccess.getInstance();
		String language= "eng";
		String check= null;
		int psrValue =				os.getPSR(18);
		// PSR 18 holds a three-letter language code, one ASCII character per byte
		byte[] langBytes =			new byte[3];
		for (int index = 0;
				index < langBytes.length; index++)
		{
			// The low three bytes are taken high to low and the top byte is ignored: 0x00667261
			// gives bytes 0x66 0x72 0x61, "fra".
			langBytes[index] =					(byte) (psrValue >>> (2 - index) * 8);
		}
		try
		{
			check =				new String(langBytes, 0, 3, "US-ASCII");
		}
		catch (UnsupportedEncodingException e)
		{
		}
		// The code is accepted only if some directory entry in the jar of the card image starts
		// with it. Otherwise "eng" is kept.
		if ((check != null) &&(!check.equals(language)))
		{
			JarFile jarFile= null;
			if ((this.cardType == 63) || (this.cardType == 186))
			{
				jarFile = this.openJar(altJarName);
			}
			else
			{
				jarFile = this.openJar(mainJarName);
			}
			if (jarFile != null)
			{
				Enumeration enumeration= jarFile.entries();
				while (enumeration.hasMoreElements())
				{
					JarEntry jarEntry= (JarEntry) enumeration.nextElement();
					String directoryName =
							jarEntry.isDirectory() ? jarEntry.getName() : null;
					// A match such as directory entry "fra/" accepts the code. If the jar cannot
					// be opened, onThreadDestroy(false) runs and "eng" is kept.
					if ((directoryName != null) &&(directoryName.startsWith(check)))
					{
						language = check;
						break;
					}
				}
				this.closeJar(jarFile);
			}
			else
			{
				this.handler.onThreadDestroy(false);
			}
		}
		return language;
	}

	public void exitToTitle(int titleNumber, XletContext Xlet_Context)
	{
		ServiceContextFactory serviceContextFactory = ServiceContextFactory.getInstance();
		try
		{
			TitleContext titleContext =(TitleContext) serviceContextFactory.getServiceContext(Xlet_Context);
			BDLocator b =
					new BDLocator("bd://" +
							Integer.toHexString(titleNumber));
			Title playTitle = (Title) SIManager.createInstance().getService(b);
			if (playTitle != null)
			{
				titleContext.start(playTitle, false);
			}
		}
		catch (java.lang.SecurityException e)
		{
			this.handler.onThreadDestroy(false);
		}
		catch (ServiceContextException e)
		{
			this.handler.onThreadDestroy(false);
		}
		catch (InvalidLocatorException e)
		{
			this.handler.onThreadDestroy(false);
		}
		catch (javax.tv.locator.InvalidLocatorException e)
		{
			this.handler.onThreadDestroy(false);
		}
	}

	/**
	 * Finds the application in the current service whose name equals appName and starts it only if
	 * its proxy reports state 2. onThreadDestroy(false) is called at the end whether or not
	 * anything was started.
	 */
	public void exitToXlet(String appName)
	{
		org.dvb.application.AppsDatabase appsDb = org.dvb.application.AppsDatabase.getAppsDatabase();
		String name= null;
		Enumeration enumeration= null;
		org.dvb.application.AppID appID = null;
		if (appsDb != null)
		{
			enumeration =					appsDb.getAppAttributes(new org.dvb.application.CurrentServiceFilter());
			if (enumeration != null)
			{
				while (enumeration.hasMoreElements())
				{
					AppAttributes app =						(AppAttributes) enumeration. nextElement();
					name = app.getName();
					if (name.equals(appName))
					{
						appID = app.getIdentifier();
						break;
					}
				}
				if (name.equals(appName))
				{
					org.dvb.application.AppProxy appProxy = appsDb.getAppProxy(appID);
					if ((appProxy != null) && (appProxy.getState() == 2))
					{
						appProxy.start();
					}
				}
			}
		}
		this.handler.onThreadDestroy(false);
	}

	public void trace(String outputString)
	{
	}

	/**
	 * Returns null when the property is not set.
	 */
	private String getVfsRoot()
	{
		String result= null;
		try
		{
			result = System.getProperty(vfsRootProperty);
			if (result == null)
			{
				throw new Exception();
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Opens VFS root/BDMV/JAR/jarname. On failure it calls onThreadDestroy(false) and returns
	 * null.
	 */
	private JarFile openJar(String jarname)
	{
		JarFile file= null;
		String sep =
				File.separator;
		String filePath= sep + "BDMV" + sep + "JAR" + sep;
		String vfsRoot= this.getVfsRoot();
		filePath = vfsRoot + filePath;
		try
		{
			file = new JarFile(filePath + jarname);
		}
		catch (IOException | AccessControlException e)
		{
			this.handler.onThreadDestroy(false);
		}
		return file;
	}

	/**
	 * Same path as openJar, but a failure only returns null.
	 */
	private JarFile tryOpenJar(String jarname)
	{
		JarFile file= null;
		String sep =
				File.separator;
		String filePath= sep + "BDMV" + sep + "JAR" + sep;
		String vfsRoot= this.getVfsRoot();
		filePath = vfsRoot + filePath;
		try
		{
			file = new JarFile(filePath + jarname);
		}
		catch (IOException | AccessControlException e)
		{
		}
		return file;
	}

	private void closeJar(JarFile file)
	{
		try
		{
			file.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Releases the scene and the key listener. A second call skips the scene because it is already
	 * null.
	 */
	public void cleanup()
	{
		if (this.scene != null)
		{
            this.scene.removeAll();
			this.scene.dispose();
			this.scene = null;
		}
		if (this.eventManager != null)
		{
			this.eventManager.removeUserEventListener(this);
		}
	}

	public void registerFunctions(HandshakeCallbacks handler)
	{
		this.handler = handler;
		return;
	}
	/**
	 * delta is the timeout in seconds, and AuthSession rejects zero.
	 */
	public AuthInstance getAuthInstance(XletContext pContext, BdPlusSession session, int index, int delta)
	{
		AuthSession result = new AuthSession(pContext, session, index, delta);
		return result;
	}
}
