/*
 * Shows a full-screen card image on a HAVi scene, optionally with a line of text, and blocks the
 * caller until the viewer presses Enter on a card type that accepts it. showCard rebuilds the
 * scene and registers the remote-key listener. It then picks an image set by card type and loads
 * the images from a jar under the disc root, using the language from readLanguage, before it
 * repaints and waits on lock. userEventReceived runs on the event thread and flips buttonPressed
 * or highlightShown. For an accepted Enter it sets waitState to 2 and notifies, so showCard resets
 * waitState and calls cleanup.
 */
package com.sellevia.bdplus;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.dvb.event.EventManager;
import org.dvb.event.UserEvent;
import org.dvb.event.UserEventRepository;
import org.dvb.ui.FontFactory;
import org.dvb.ui.FontFormatException;
import org.dvb.ui.FontNotAvailableException;
import org.havi.ui.HDefaultTextLayoutManager;
import org.havi.ui.HScene;
import org.havi.ui.HSceneFactory;
import org.havi.ui.HSceneTemplate;
import org.havi.ui.HScreenDimension;
import org.havi.ui.HScreenPoint;
import org.havi.ui.HStaticText;

class CardOverlay extends java.awt.Component
  implements org.dvb.event.UserEventListener {

  /////////////////////////////////////////////////////////////////////
  // Overlay text to be displayed on card
  /////////////////////////////////////////////////////////////////////
  String overlayText = null;

  public int currentTitle;

  private HScene scene;
  /**
   * Kept so cleanup can remove this listener, and null until registerKeyListener runs.
   */
  private EventManager em = null;

  /**
   * Scene and component size in pixels, also used to centre the overlay text horizontally.
   */
  private int screenWidth =  1920;
  private int screenHeight =  1080;
  private int originX = 0;
  private int originY = 0;

  private HStaticText textView;

  private Toolkit toolkit;
  /**
   * Set by showCard. Index 0 is the card, and in the three-entry sets indices 1 and 2 are the
   * normal and pressed button.
   */
  private java.awt.Image[] images;

  /**
   * Selects the image set, the jar, the text colour and position, and which keys react.
   */
  private byte cardType;

  private Font font = null;

  /**
   * paint draws nothing until showCard sets this.
   */
  private boolean cardShown = false;
  private boolean buttonPressed = false;
  private boolean highlightShown = false;

  /**
   * Is 1 while showCard waits, and userEventReceived sets it to 2 to release it. It is only read
   * or written while holding lock.
   */
  private int waitState = 1;
  private Object lock = new Object();

  private static final boolean debugEnabled = false;

  private static final String SOFT_CARD_PNG = "soft_card.png";
  private static final String HARD_CARD_PNG = "hard_card.png";
  private static final String URL_HARD_CARD_PNG = "url_hard_card.png";
  private static final String URL_SOFT_CARD_PNG = "url_soft_card.png";    
  private static final String BTN_S_PNG = "btn_s.png";
  private static final String BTN_A_PNG = "btn_a.png";

  private static final String[] SOFT_CARD_IMAGES = {
    SOFT_CARD_PNG, BTN_S_PNG, BTN_A_PNG };
  private static final String[] HARD_CARD_IMAGES = {
    HARD_CARD_PNG };
  private static final String[] URL_HARD_CARD_IMAGES = {
    URL_HARD_CARD_PNG };
  private static final String[] URL_CARD_IMAGES = {
    URL_HARD_CARD_PNG, BTN_S_PNG, BTN_A_PNG };

  /**
   * Jar names under BDMV/JAR on the disc. The card jar holds the font, the button images and the
   * soft and hard cards, and the language jar holds the card images for types 0x29 and 0x2A.
   */
  private static final String CARD_JAR = "77002.jar";
  private static final String LANGUAGE_JAR = "77003.jar";

  private static final String OVERLAY_FONT_NAME = "Bitstream Vera Sans Mono";
  /**
   * Path of the font file inside the card jar. loadFont prefixes it with jar:file: and the disc
   * root.
   */
  private static final String OVERLAY_FONT_PATH =
    "/BDMV/JAR/" + CARD_JAR + "!/00000.otf";
  private static final int FONT_SIZE = 36;

  private static final int TYPE_HARD = 1;
  private static final int TYPE_SOFT = 2;
  /**
   * System property giving the disc root path that every jar location is built from.
   */
  private static final String DISC_ROOT_PROPERTY = "bluray.vfs.root";

  /**
   * Accessor for the HStaticText of the card overlay.
   *
   * @return HStaticText instance
   */
  public HStaticText getText()
  {
    return textView;
  }
  public HScene getScene ()
  {
    return scene;
  }


  /**
   * Builds the scene and registers for keys without showing a card. showCard repeats both steps
   * itself.
   */
  public void init() {
    setUpScene(originX, originY, screenWidth, screenHeight);
    registerKeyListener();
  }

  /**
   * Registers this object for presses of Enter and of key code 461, the only two keys
   * userEventReceived acts on.
   */
  private void registerKeyListener() {
    UserEventRepository user_event_repository =
      new UserEventRepository("source");
    user_event_repository.addKey(org.havi.ui.event.HRcEvent.VK_ENTER);
    user_event_repository.addKey(461);
    em = EventManager.getInstance();
    em.addUserEventListener(this, user_event_repository);
  }

  /**
   * Requests a full-screen scene at the top-left corner, falling back to the default scene, and
   * fills it black. It loads the font, then adds this component and a hidden text view inset 100
   * pixels on each side. Any failure, including a null scene, is caught and leaves the fields as
   * far as they were set.
   */
  private synchronized void setUpScene(final int originX, final int originY,
    final int screenWidth, final int screenHeight) {

    try {
      HSceneFactory hSceneFactory = HSceneFactory.getInstance();

      HSceneTemplate hSceneTemplate = new HSceneTemplate();
      hSceneTemplate.setPreference(HSceneTemplate.SCENE_SCREEN_DIMENSION,
        new HScreenDimension(1.0f, 1.0f), HSceneTemplate.REQUIRED);
      hSceneTemplate.setPreference(HSceneTemplate.SCENE_SCREEN_LOCATION,
        new HScreenPoint(0, 0),HSceneTemplate.REQUIRED);

      scene = hSceneFactory.getBestScene(hSceneTemplate);
      if (scene == null) scene = hSceneFactory.getDefaultHScene();
      // With no scene the throw jumps straight to the catch, so nothing below runs and scene stays
      // null.
      if (scene == null) throw new Exception("ERROR: HScene was null.");

      int txtOffsetX = 100;
      int txtOffsetY = 100;

      scene.setBackground(new java.awt.Color(0, 0, 0, 255));
      scene.setBackgroundMode(HScene.BACKGROUND_FILL);

      // Loaded before textView is built so that the view can take the font.
      loadFont();

      scene.setVisible(true);
      scene.add(this);
      setLocation(0, 0);
      setSize(screenWidth, screenHeight);

      // Create a text view with its initial text and size
      textView = new HStaticText(null, txtOffsetX, txtOffsetY,
        screenWidth - (2* txtOffsetX), screenHeight - (2 * txtOffsetY));
      // set up its behaviour
      textView.setHorizontalAlignment(HStaticText.HALIGN_LEFT);
      textView.setVerticalAlignment(HStaticText.VALIGN_TOP);
      textView.setBordersEnabled(false); // no border
      textView.setTextLayoutManager(new HDefaultTextLayoutManager());
      if (font != null) {
        textView.setFont(font);
      }
      textView.setForeground(java.awt.Color.yellow); // text in yellow

      // Kept hidden, because the card text reaches the screen through drawOverlay instead.
      textView.setVisible(false);
      scene.add(textView);

      setVisible(true);
      requestFocus();
    }
    catch (Exception e) {
    }
  }

  /**
   * Draws only after showCard has set cardShown.
   */
  public void paint(final java.awt.Graphics g) {
    if (cardShown) {
      Graphics2D drawable = (Graphics2D) g;
      drawOverlay(drawable);
    }
  }

  private void drawOverlay(final Graphics2D g2d) {

    // Draw main card image
    g2d.setComposite(java.awt.AlphaComposite.SrcOver);
    // Draws images[0] at the origin at its own size, and SrcOver keeps its transparency over the
    // black scene.
    g2d.drawImage(images[0], 0, 0, this);

    // Draw button image, pressed state once the button was pressed
    if (cardType == (byte) 0x09 || cardType == (byte) 0x2A)
    {
      // Only types 0x09 and 0x2A draw a button, and the length check guards sets that hold a
      // single image.
      if (images.length > 1)
      {
        int selectedImage = 1;
        if (buttonPressed) selectedImage = 2;

        // Centres the button horizontally and puts its top at 7/8 of the free height. For a
        // 1080-high scene and a 100-high image, y = 980 * 0.875, which is 857.
        int x = (scene.getWidth() - images[selectedImage].getWidth(null)) / 2;
        int y = (int) ((scene.getHeight() - images[selectedImage].getHeight(null)) * 0.875);
        g2d.drawImage (images[selectedImage], x, y, this);
      }
    }

    // Draw overlay text
    if (overlayText != null) {
      g2d.setFont(font);
      FontMetrics metrics = g2d.getFontMetrics(font);
      // Width of the text in pixels in the current font, used to centre it.
      int width = metrics.stringWidth(overlayText);

      if (cardType == 0x29 || cardType == 0x2A)
      {
        g2d.setColor(java.awt.Color.lightGray);

        // The -200 and +200 cancel, so x is (screenWidth - width) / 2. A 600-pixel text on 1920
        // starts at 660, with its baseline at 616.
        g2d.drawString(overlayText,
          (int) (screenWidth - 200 - width + 200) / 2, 616);
      }
      else
      {
        // For the other types the text appears only once key 461 has toggled highlightShown on,
        // drawn in yellow at baseline 990.
        if (highlightShown)
        {
          g2d.setColor(java.awt.Color.yellow);
          g2d.drawString(overlayText,(int)(screenWidth- 200 - width + 200) / 2, 990);
        }
      }
    }
  }

  protected void onHidden() {
  }

  /**
   * Tries the named font from the OpenType file in the card jar through FontFactory. Any failure
   * to open the file or find the font falls back to the first system font family.
   */
  private void loadFont() {
    Font ft = null;
    FontFactory ff = null;
    URL url = null;

    String discRoot = getDiscRoot();

    try {
      // Create URL of the font path
      url = new URL("jar:file:" + discRoot + OVERLAY_FONT_PATH);
    } catch (MalformedURLException e) {}

    if (url != null) {
      try {
        ff = new FontFactory(url);
      } catch (FontFormatException e) {
        font = createFallbackFont();
        return;
      } catch (IOException e) {
        font = createFallbackFont();
        return;
      } catch (java.security.AccessControlException e) {
        font = createFallbackFont();
        return;
      }

      try {
        ft = ff.createFont(OVERLAY_FONT_NAME, org.dvb.ui.DVBFont.PLAIN,
          FONT_SIZE);
        font = ft;
      } catch (FontNotAvailableException e) {
        font = createFallbackFont();
        return;
      } catch (FontFormatException e) {
        font = createFallbackFont();
        return;
      } catch (IOException e) {
        font = createFallbackFont();
        return;
      }
    }

    // Reached when url is null, since the factory branch either sets font or has already returned.
    if (font == null) {
      font = createFallbackFont();
    }
  }

  private Font createFallbackFont() {

    java.awt.GraphicsEnvironment ge =
      java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment();

    Font ft = null;

    // Takes the first family name the platform reports, and a null name leaves the result null.
    String ftName = ge.getAvailableFontFamilyNames()[0];

    if (ftName != null) {
      ft = new Font(ftName, Font.PLAIN, FONT_SIZE);
    }

    return ft;
  }

  /**
   * Blocks the calling thread until an accepted Enter press and then tears the scene down. An
   * InterruptedException from the wait propagates without reaching cleanup.
   */
  public void showCard(final byte cardType, final String text) throws InterruptedException {

    this.overlayText=text;
    // The scene is rebuilt and the listener added again on every call, so each card starts on a
    // fresh scene.
    setUpScene(originX, originY, screenWidth, screenHeight);
    registerKeyListener();
    // Must be set before readLanguage and loadCardImages run, because both choose their jar from
    // it.
    this.cardType = cardType;
    // A type that matches none of the branches below leaves images null.
    images = null;

    String language = readLanguage();

    if (this.cardType == (byte) 0x09)
      images = loadCardImages(language, SOFT_CARD_IMAGES);
    else if (this.cardType == (byte)-0x2A)
      images = loadCardImages(language, HARD_CARD_IMAGES);
    else if (this.cardType == (byte)0x29)
      images = loadCardImages(language, URL_HARD_CARD_IMAGES);
    else if(this.cardType == (byte)0x2A)
      images = loadCardImages(language, URL_CARD_IMAGES);

    // paint may draw only from here on, once images has been assigned.
    cardShown = true;
    repaint();

    // Waits until userEventReceived sets waitState to 2. The loop goes back to waiting on any
    // wakeup that leaves the state unchanged, and the reset to 1 readies the next card.
    synchronized (lock) {
      while (waitState == 1) {
        lock.wait();
      }
      waitState = 1;
    }

    cleanup();
  }

  /**
   * Reads each named image from the chosen jar, registers it with a MediaTracker and waits until
   * all of them are loaded. A missing jar or any missing image throws RuntimeException, and the
   * jar is closed before that throw.
   */
  private java.awt.Image[] loadCardImages(final String language,
    final String[] imageList) {

    java.util.jar.JarFile jar = null;
    toolkit = Toolkit.getDefaultToolkit();
    java.awt.Image[] imageArray = new java.awt.Image[imageList.length];

    if (cardType == (byte)0x29 || cardType == (byte)0x2A)
      jar = openJar(LANGUAGE_JAR);
    else
      jar = openJar(CARD_JAR);

    if (jar != null) {
      MediaTracker mt = new MediaTracker(this);
      for (int i = 0; i < imageArray.length; i++) {

        // For type 0x2A the first image comes from the language jar and the buttons from the card
        // jar. The jar is closed and the card jar reopened on each later index.
        if (cardType == (byte)0x2A && i > 0) {
          //close opened jar from language,
          closeJar(jar);
          //and open 77002.jar to load buttons images (second and third)
          jar = openJar(CARD_JAR);
        }


        imageArray[i] = loadImage(jar, imageList[i], language);
        if (imageArray[i] == null) {
          closeJar(jar);
          throw new RuntimeException("");
        }
        mt.addImage(imageArray[i], i);
      }
      closeJar(jar);

      try {
        // Blocks until every image has finished loading or failed, and an interruption is rethrown
        // as RuntimeException.
        mt.waitForAll();
        if (mt.isErrorAny()) {
        }
        System.gc();
      }
      catch (InterruptedException ex) {
        throw new RuntimeException(ex.toString());
      }
    }
    else {
      throw new RuntimeException("");
    }
    return imageArray;
  }

  /**
   * Returns null when the entry is absent or cannot be opened, or when reading it fails. Otherwise
   * it hands the bytes to the toolkit to build the image.
   */
  private java.awt.Image loadImage(final java.util.jar.JarFile jar,
                            final String filename, final String language) {

    java.io.InputStream is = null;
    byte[] bytes = null;
    java.awt.Image img = null;
    int length = 0;
    java.util.jar.JarEntry entry = null;

    try {
      // Entries are looked up as language/filename, for example eng/soft_card.png.
      entry = jar.getJarEntry(language + "/" + filename);
      if (entry == null) {
        throw new IOException("ERROR: JarEntry was null");
      }
    }
    catch (IOException e) {
      return null;
    }

    // A size of zero or less sends the read through readAll instead.
    length = (int) entry.getSize(); // returns -1 if size is unknown

    try {
      is = jar.getInputStream(entry);
    }
    catch (IOException e) {
      return null;
    }
    catch (SecurityException e) {
      return null;
    }

    bytes = null;
    if (length > 0) {
      bytes = readSized(is, length);
    }
    else {
      bytes = readAll(is);
    }

    try {
      is.close();
    }
    catch (IOException e) {
    }

    if (bytes != null) {
      img = toolkit.createImage(bytes);
    }
    return img;
  }

  /**
   * Fills a buffer of exactly length bytes, reading again until the buffer is full or read returns
   * no data, and an IOException gives null. If the stream ends early, the tail of the buffer stays
   * zero.
   */
  private byte[] readSized(final InputStream is, final int length) {
    System.out.println("readSizedInputStream()");
    byte[] bytes = new byte[length];
    try {
      int readCnt = is.read(bytes);
      if (readCnt < length && readCnt > 0) {
        int total = readCnt;
        do {
          readCnt = is.read(bytes, total, (length - total));
          if (readCnt > 0) {
            total += readCnt;
          }
        } while (readCnt > 0);
      }
    }
    catch (IOException e) {
      bytes = null;
    }
    return bytes;
  }

  /**
   * Copies the stream in 8192-byte chunks into a growing buffer until read returns zero or -1, and
   * an IOException gives null.
   */
  private byte[] readAll(final InputStream is) {

    int readCnt = 0;
    byte[] bytes = new byte[8192];
    byte[] byteOut = null;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    try {
      do {
        readCnt = is.read(bytes);
        if (readCnt > 0) {
          bos.write(bytes, 0, readCnt);
        }
      } while (readCnt > 0);
      byteOut = bos.toByteArray();
    }
    catch (IOException e) {
      byteOut = null;
    }
    return byteOut;
  }

  /**
   * Enter counts only for types 0x09 and (byte)0xA4. It marks the button pressed, repaints for
   * 0x09 to show the pressed image, and releases showCard. Key 461 toggles the text highlight for
   * every type except (byte)0xA4.
   */
  public void userEventReceived(final UserEvent event) {

    if (event.getType() == org.havi.ui.event.HRcEvent.KEY_PRESSED) {
      int keyCode = event.getCode();
      if (keyCode == org.havi.ui.event.HRcEvent.VK_ENTER &&
        (cardType == 0x09 || cardType == (byte)0xA4)) {
        buttonPressed = true;
        if (cardType == 0x09)
        {
          repaint();
        }
        synchronized(lock) {
          waitState = 2;
          lock.notify();
        }
      } else if (keyCode == 461) {
        if (cardType != (byte)0xA4) {
          // For example, with text present a first press sets true and a second sets false, and
          // without text the result is always false.
          highlightShown = !highlightShown && overlayText != null;
          repaint();
        }
      }
    }
  }

  // Uses the language code from PSR 18 when the jar that the card image comes
  // from holds a folder for it, otherwise English.
  private String readLanguage() {
    String selectedLang = "eng";
    String language = null;

    // PSR 18 packs three characters into bits 23-0. The loop fills the array from its last slot,
    // so the top byte lands first, and 0x006A706E gives jpn.
    int psrValue = org.bluray.system.RegisterAccess.getInstance().
      getPSR(18);

    byte[] languageBytes = new byte[3];
    for (int i = languageBytes.length - 1; i >= 0; i--) {
      languageBytes[i] = (byte) psrValue;
      psrValue = psrValue >>> 8;
    }

    try {
      language =
        new String(languageBytes, 0, languageBytes.length, "US-ASCII");
    }
    catch (java.io.UnsupportedEncodingException ex) {
    }

    // Only a code other than eng needs the jar check, since eng is the default.
    if (language != null && !language.equals(selectedLang)) {

      java.util.jar.JarFile jar = null;

      if (cardType == (byte)0x29 || cardType == (byte)0x2A)
        jar = openJar(LANGUAGE_JAR);
      else
        jar = openJar(CARD_JAR);

      if (jar != null) {
        java.util.Enumeration em = jar.entries();
        while (em.hasMoreElements()) {
          java.util.jar.JarEntry je = (java.util.jar.JarEntry) em.nextElement();
          // Accepts the first directory entry whose name starts with the code, for example jpn/.
          if (je.isDirectory() && je.getName().startsWith(language)) {
            selectedLang = language;
            break;
          }
        }
        closeJar(jar);
      }
    }
    return selectedLang;
  }

  public void trace(final String msg) {
    if (debugEnabled) {
      System.out.println("CardOverlay:" + msg);
    }
  }

  /**
   * Returns the disc-root property or null. The exception thrown here is caught at once, so
   * callers get null rather than an error.
   */
  private String getDiscRoot() {
    String discRoot = null;

    try {
      discRoot = System.getProperty(DISC_ROOT_PROPERTY);
      if (discRoot == null) {
        throw new Exception("ERROR: Couldn't get disc root.");
      }
    } catch (Exception e) {}

    return discRoot;
  }

  /**
   * Builds discRoot/BDMV/JAR/jarName with the platform separator, and returns null when the file
   * cannot be opened or access is denied.
   */
  private java.util.jar.JarFile openJar(final String jarName){
    java.util.jar.JarFile jar = null;
    String separator = java.io.File.separator;
    String discRoot = getDiscRoot();
    String path = discRoot + separator + "BDMV" + separator +
      "JAR" + separator;

    String jarLocation = path + jarName;

    try {
      jar = new java.util.jar.JarFile(jarLocation);

    } catch (IOException e) {
    } catch (java.security.AccessControlException e) {
    }

    return jar;
  }

  private void closeJar(final java.util.jar.JarFile jar) {
    try {
      jar.close();
    } catch (IOException e) {
    }
  }

  /**
   * Removes all components and disposes the scene so the next showCard builds a new one. The key
   * listener is removed, but em keeps its reference.
   */
  public void cleanup() {
    if (scene != null) {
      scene.removeAll();
      scene.dispose();
      scene = null;
    }

    if (em != null) {
      em.removeUserEventListener(this);
    }
  }

}
