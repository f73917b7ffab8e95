/*
 * Runs a frame loop on its own thread and drives the game as one canvas. run() takes the key that
 * keyPressed stored and steps a state machine: splash states 0 to 3, the menu in state 4 and three
 * game screens in states 5 to 7. It draws into a 128×128 offscreen image, which paint then copies
 * to the screen. setState tears down the old state's screen and builds the new one. hideNotify,
 * showNotify and resumeAfterHide pause the game while it is hidden, and resumeTimers shifts the
 * game timers by the paused time. Static helpers read palettes and sprite layer tables through one
 * shared segment cursor, patch PNG palettes, and draw gradients and layered sprites.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * run() holds the whole loop, so the game advances on whichever thread is started with this
 * object, while key and visibility callbacks arrive separately.
 */
public final class Game
  extends GameCanvas
  implements Runnable, Screen
{
  // cheat key sequence
  public static final int[] cheatCode = { 35, 53, 54, 42 };
  
  /**
   * Kept static because the static loaders use it to find resources, and run() calls
   * notifyDestroyed on it when the loop ends.
   */
  public static MIDlet midlet;
  
  /**
   * Created at the top of run(). Until then paint has no image to copy, so it draws menus straight
   * into the screen Graphics instead.
   */
  public Image offscreenImage;
  
  /**
   * Shared drawing target. run() points it at the offscreen image, while paint points it at the
   * screen Graphics when no offscreen image exists yet.
   */
  public static Graphics currentGraphics;
  
  public boolean running;
  
  public Random random;
  
  public boolean demo = false;
  
  public boolean paused;
  
  public boolean endlessMode;
  
  public boolean hidden;
  
  /**
   * Set when a frame takes pendingKey. keyPressed clears it, so a key that arrives during the
   * frame is not wiped when the frame ends.
   */
  public boolean keyTaken;
  
  public boolean inGameMenu;
  
  public boolean timeFrozen;
  
  public boolean changingState;
  
  /**
   * Set by hideNotify when the canvas is hidden in the middle of setState, and cleared when a
   * state change starts.
   */
  public boolean stateChangePending;
  
  public boolean firstLoad;
  
  public volatile boolean loaderBusy;
  
  /**
   * Action passed to every update call in the current frame; 0 means no key.
   */
  public static int currentAction;
  
  /**
   * Written by keyPressed on the event thread and read by run(). It holds either a raw digit or
   * soft-key code, or a game action.
   */
  public static int pendingKey;
  
  /**
   * Filled in file order by loadTexts from the current language's text resource.
   */
  public String[] texts = new String[112];
  
  public MenuScreen menu;
  
  public boolean pagedTextShown;
  
  public static SaveData settings;
  
  public PatternGame orderUpGame;
  
  public Stage photoShootGame;
  
  public OptionsScreen splashDropGame;
  
  public IntroScreen introScreen;
  
  public static String[] languages;
  
  /**
   * Number of usable entries at the front of languages after readLanguageDefinition packs them;
   * slots past it hold stale values.
   */
  public int validLanguageCount;
  
  /**
   * Loaded only when more than one language exists and none has been chosen yet. A slot stays null
   * when its flag image fails to load.
   */
  public Image[] languageFlags = null;
  
  public boolean needsRefresh;
  
  public String communityUrl;
  
  public String portalUrl;
  
  public String demoUrl;
  
  public String demoMessage;
  
  /**
   * Set by hideNotify. paint only draws menus directly while it is set, and clears it afterwards.
   */
  public boolean repaintRequested = false;
  
  /**
   * Copies the offscreen frame when it exists. Without one, and only while a repaint was requested
   * and the canvas is not hidden, it updates and draws the menu in state 4 and the pause menu over
   * a paused game.
   */
  public final void paint(Graphics g)
  {
    if (offscreenImage != null) {
      g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    } else {
      currentGraphics = g;
      if (repaintRequested) {
        if (!hidden) {
          switch (state)
          {
          case 4: 
            if (menu.update(currentAction, frameTime)) {
              menu.render(currentGraphics);
            }
            break;
          }
          if ((paused) && (inGameMenu)) {
            if (menu.update(currentAction, frameTime)) {
              menu.render(currentGraphics);
            }
            repaintRequested = false;
          }
        }
        repaintRequested = false;
      }
    }
  }
  
  /**
   * 0 to 3 are splash states, 4 is the menu, and 5, 6 and 7 are the three game screens built in
   * setState.
   */
  public int state;
  
  public int width;
  
  public int height;
  
  public Game(MIDlet midlet)
  {
    Game.midlet = midlet;
    Display.getDisplay(Game.midlet);
    running = true;
    
    midlet.getAppProperty("MIDl`et-Version");
    
    settings = new SaveData();
    needsRefresh = false;
    // When no saved settings can be loaded, the current values are saved once.
    if (!settings.load()) {
      settings.save();
    }
    // Must run before the demo block below, because a demo key in /lang sets demo, and before
    // loadTexts, which indexes languages.
    readLanguageDefinition();
    
    pagedTextShown = false;
    // Demo builds overwrite story progress so that only the second story entry counts as cleared.
    if (demo)
    {
      settings.highestStoryGame = 2;
      settings.storyCleared[0] = false;
      settings.storyCleared[1] = true;
      settings.storyCleared[2] = false;
    }
    loadTexts();
    
    ClassVerifier.loadFonts(getClass());
    try
    {
      // Any failure while reading sounds is swallowed, so startup continues without them.
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/l"));
      SoundManager.readSounds(in);
      in.close();
    }
    catch (Exception ex) {}
    random = new Random();
    state = 0;
    // Target frame length in milliseconds; 40 gives about 25 frames per second.
    frameDelay = 40;
    
    paused = false;
    timeFrozen = false;
  }
  
  public static final int fixedSin(int i)
  {
    // The table has one entry per 1/256 of a turn. Masking also wraps negative angles, so -1 reads
    // entry 255.
    return Screen.sineTable[(i & 0xFF)];
  }
  
  public static final int fixedCos(int i)
  {
    // cos(i) = sin(64 - i), 64 being a quarter period. The index is wrapped to 0..255 and read
    // from the same sine table.
    return fixedSin(0x40 - i & 0xFF);
  }
  
  // overwrites the PLTE chunk of PNG data and recomputes the chunk CRC
  public static final void writePalette(byte[] data, int[] newPalette)
  {
    // The chunk length field sits 4 bytes before the "PLTE" type bytes.
    int i = new String(data).indexOf("PLTE") - 4;
    System.gc();
    // Big-endian 32-bit chunk length.
    int length = (data[(i + 0)] << 24) + ((data[(i + 1)] & 0xFF) << 16) + ((data[(i + 2)] & 0xFF) << 8) + (data[(i + 3)] & 0xFF);
    // Skips the length and type fields, so i now points at the first palette byte.
    i += 8;
    // j is the offset of the 4-byte CRC that follows the chunk data.
    int j = i + length;
    // Each entry is written as three RGB bytes. The chunk length is not changed, so newPalette
    // must hold at most length / 3 entries.
    for (int k = 0; k < newPalette.length; k++)
    {
      int index = i + 3 * k;
      int color = newPalette[k];
      data[(index++)] = ((byte)(color >> 16 & 0xFF));
      data[(index++)] = ((byte)(color >> 8 & 0xFF));
      data[index] = ((byte)(color >> 0 & 0xFF));
    }
    // The PNG CRC covers the chunk type and its data, which start at i - 4 and span length + 4
    // bytes.
    int crc = computeCrc(data, i - 4, length + 4);
    // computeCrc returns the raw register, so the final inversion is applied here before the CRC
    // is stored big-endian.
    crc = ~crc;
    data[(j + 0)] = ((byte)(crc >> 24 & 0xFF));
    data[(j + 1)] = ((byte)(crc >> 16 & 0xFF));
    data[(j + 2)] = ((byte)(crc >> 8 & 0xFF));
    data[(j + 3)] = ((byte)(crc >> 0 & 0xFF));
  }
  
  /**
   * Returns null when the bytes cannot be decoded as an image.
   */
  public static final Image loadImage(byte[] data)
  {
    try
    {
      return Image.createImage(data, 0, data.length);
    }
    catch (Exception e)
    {
      e.getMessage();
    }
    return null;
  }
  
  public static int[] crcTable = null;
  
  /**
   * Builds the standard reflected CRC-32 lookup table, one entry for each byte value.
   */
  public static final void initCrcTable()
  {
    crcTable = new int[256];
    for (int i = 0; i < 256; i++)
    {
      int k = i;
      for (int j = 8; j > 0; j--) {
        if ((k & 0x1) == 1) {
          k = k >>> 1 ^ 0xEDB88320;
        } else {
          k >>>= 1;
        }
      }
      crcTable[i] = k;
    }
  }
  
  public static final int computeCrc(byte[] b, int off, int len)
  {
    int pos = off;
    // The register starts all ones; the caller applies the final inversion. The table is built
    // lazily on first use.
    int crc = -1;
    if (crcTable == null) {
      initCrcTable();
    }
    while (len-- != 0) {
      // The sign extension of b[pos] does not matter because only the low byte of the XOR is used
      // as the index.
      crc = crcTable[((crc ^ b[(pos++)]) & 0xFF)] ^ crc >>> 8;
    }
    return crc;
  }
  
  public static final int computeRatio(long whole, long part, int scale)
  {
    // Fixed-point ratio scaled up before dividing so the quotient keeps precision: the result is
    // part * scale / whole. With part 3000, whole 100 and scale 1, the result is
    // 30. whole must be non-zero or this throws ArithmeticException.
    long result = (part << 12 << 12) / (whole << 12);
    // The quotient carries 12 fractional bits; multiplying by scale << 12 and shifting right 24
    // bits gives the integer result. part << 24 must fit in a long, so part must stay below 2^39.
    result = result * (scale << 12) >> 12 >> 12;
    return (int)result;
  }
  
  public final void initMenuFonts()
  {
    // Both menu fonts share one BitmapFont instance.
    menu.font = new BitmapFont(0, 0);
    menu.menuFont = menu.font;
  }
  
  /**
   * Called on each splash frame, so width and height follow the canvas size.
   */
  public final void updateSize()
  {
    width = getWidth();
    height = getHeight();
    setFullScreenMode(true);
  }
  
  public long frameTime;
  
  public int frameDelay;
  
  public long splashEndTime;
  
  public final void run()
  {
    // The frame is always 128×128 whatever the canvas size. Everything drawn through
    // currentGraphics lands here and is copied in paint.
    offscreenImage = Image.createImage(128, 128);
    currentGraphics = offscreenImage.getGraphics();
    while (running)
    {
      try
      {
        // showNotify only sets the flag, so the resume logic runs here on the loop thread between
        // frames.
        if (needsRefresh)
        {
          resumeAfterHide();
          needsRefresh = false;
        }
        if (!hidden)
        {
          frameTime = System.currentTimeMillis();
          
          currentAction = 0;
          keyTaken = false;
          // A stored key becomes this frame's action. keyTaken marks it for clearing at the end of
          // the frame.
          if (pendingKey != 0)
          {
            currentAction = pendingKey;
            keyTaken = true;
          }
          switch (state)
          {
          // Case 0 does its one-time setup and then falls through into the splash handling.
          case 0: 
            updateSize();
            menu = new MenuScreen(this);
            GameCanvas.loadResourceGroup(3);
            splashImage = GameCanvas.getImage(0);
            firstLoad = true;
          case 1: 
          case 2: 
          case 3: 
            updateSize();
            // A nonzero splashTimeLeft is the remaining splash time saved by resumeAfterHide when the
            // canvas was hidden. Restoring it here makes the splash resume instead of restart.
            if (splashTimeLeft != 0L)
            {
              splashEndTime = frameTime + splashTimeLeft;
              splashTimeLeft = 0L;
            }
            // splashEndTime starts at 0, so the first frame moves state 0 to 1 and shows image 0
            // for 3000 ms. When that time runs out, state 1 becomes 2, which exceeds 1, so the
            // menu is set up and state jumps to 4.
            if (frameTime > splashEndTime)
            {
              state += 1;
              if (state > 1)
              {
                if (introScreen == null)
                {
                  initMenuFonts();
                  introScreen = new IntroScreen(this);
                  firstLoad = false;
                }
                initMenuFonts();
                // The loading screen is drawn before the splash images are released and the menu
                // screen is entered.
                drawLoadingScreen();
                GameCanvas.releaseAllImages();
                state = 4;
                changingState = true;
                menu.enterScreen(true);
                changingState = false;
                stateChangePending = false;
                menu.setMenu(0, 5, 7, 0);
                menu.pushState();
                menu.state = 2;
                // The menu opens in its state 2, which resumeAfterHide leaves alone, with
                // sleepTime set 3000 ms ahead.
                menu.sleepTime = (System.currentTimeMillis() + 3000L);
                splashImage = null;
                break;
              }
              else
              {
                splashImage = GameCanvas.getImage(state - 1);
                splashEndTime = frameTime + 3000L;
                if (state == 3) {
                  splashEndTime = (frameTime + 3000L - 1000L);
                }
              }
            }
            else if ((firstLoad) && (menu.font == null))
            {
              firstLoad = false;
            }
            else if ((firstLoad) && (introScreen == null))
            {
              introScreen = new IntroScreen(this);
              firstLoad = false;
            }
            // The background colour depends on the state. State 2 anchors its image bottom-left;
            // the other states centre it.
            if (state == 3) {
              currentGraphics.setColor(3290260);
            } else if (state == 2) {
              currentGraphics.setColor(0);
            } else {
              currentGraphics.setColor(3355545);
            }
            currentGraphics.fillRect(0, 0, width, height);
            if (state == 2) {
              currentGraphics.drawImage(splashImage, 0, height, Graphics.BOTTOM | Graphics.LEFT);
            } else {
              currentGraphics.drawImage(splashImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
          case 4: 
            // The menu draws only when it is not paused, when update returns true, and when paged
            // text is not showing on screen type 25.
            if ((paused) || (!menu.update(currentAction, frameTime)) || ((pagedTextShown) && (menu.screenType == 25))) {
              break;
            }
            menu.render(currentGraphics);
            
            break;
          case 5: 
            // A game draws only when update returns true. While paused it renders at pausedTime,
            // so its animation freezes at the moment of pausing, and nothing is drawn while screen
            // 22 is up.
            if (orderUpGame.update(currentAction, frameTime)) {
              if (paused)
              {
                if (menu.screenType != 22) {
                  orderUpGame.render(currentGraphics, pausedTime);
                }
              }
              else {
                orderUpGame.render(currentGraphics, frameTime);
              }
            }
            break;
          case 6: 
            if (photoShootGame.update(currentAction, frameTime))
            {
              if (paused)
              {
                if (menu.screenType != 22) {
                  photoShootGame.render(currentGraphics, pausedTime);
                }
              }
              else {
                photoShootGame.render(currentGraphics, frameTime);
              }
              // Only this game screen sets menuDirty, which allows the pause menu overlay below to
              // draw.
              menuDirty = true;
            }
            break;
          case 7: 
            if (splashDropGame.update(currentAction, frameTime))
            {
              if (paused)
              {
                if (menu.screenType != 22) {
                  splashDropGame.render(currentGraphics, pausedTime);
                }
              }
              else {
                splashDropGame.render(currentGraphics, frameTime);
              }
            }
            break;
          }
          // The pause menu is drawn over the game frame that was just rendered.
          if ((paused) && (inGameMenu) && (menuDirty))
          {
            if ((menu.update(currentAction, frameTime)) && (!pagedTextShown || menu.screenType != 25))
            {
              menu.render(currentGraphics);

            }
          }
          // Locks the same monitor as the synchronized keyPressed, so clearing pendingKey cannot
          // interleave with a new key being stored.
          synchronized (this) {
            if (keyTaken) {
              pendingKey = 0;
            }
          }
          repaint();
          serviceRepaints();
          // Sleeps for the rest of the 40 ms frame. sleep ignores waits under 10 ms.
          if (System.currentTimeMillis() - frameTime < frameDelay)
          {
            sleep(frameDelay - (System.currentTimeMillis() - frameTime));

          }
        }
      }
      catch (Exception e) {}
      // Any exception in a frame is swallowed and the loop goes on to the next frame.
      Thread.yield();
    }
    // Reached once running turns false; it ends the MIDlet.
    midlet.notifyDestroyed();
  }
  
  /**
   * Stops sound, frees the old state's screen and restores the menu images, then builds and starts
   * the screen for the new state.
   */
  public final void setState(int newState)
  {
    // changingState blocks pause handling in resumeAfterHide and resumeTimers while screens are torn
    // down and built.
    changingState = true;
    stateChangePending = false;
    int oldState = state;
    state = newState;
    stopSound();
    switch (oldState)
    {
    case 4: 
      menu.releaseImages();
      break;
    case 5: 
      orderUpGame.unloadAssets();
      // Nulling the field makes the null checks in resumeTimers skip this game after it is gone.
      orderUpGame = null;
      menu.reloadImages();
      break;
    case 6: 
      photoShootGame.unloadAssets();
      photoShootGame = null;
      menu.reloadImages();
      break;
    case 7: 
      // This screen has no unload step here; its reference is just dropped.
      splashDropGame = null;
      menu.reloadImages();
      break;
    }
    switch (newState)
    {
    case 4: 
      menu.enterScreen(false);
      
      break;
    case 5: 
      orderUpGame = new PatternGame(this);
      orderUpGame.startGame();
      break;
    case 6: 
      photoShootGame = new Stage(this);
      photoShootGame.load();
      break;
    case 7: 
      splashDropGame = new OptionsScreen(this);
      splashDropGame.startGame();
      break;
    }
    changingState = false;
  }
  
  /**
   * Formats milliseconds as MM:SS with zero padding. For example, 125000 gives minutes 2 and
   * seconds 5, so the result is "02:05". Negative times give an empty string, and 100 minutes or
   * more print three digits.
   */
  public final String formatTime(long time)
  {
    if (time < 0L) {
      return "";
    }
    int minutes = (int)(time / 60000L);
    int seconds = (int)((time - minutes * 60000) / 1000L);
    String strMin = Integer.toString(minutes);
    String strSec = Integer.toString(seconds);
    if (seconds < 10) {
      strSec = new StringBuffer().append("0").append(strSec).toString();
    }
    if (minutes < 10) {
      strMin = new StringBuffer().append("0").append(strMin).toString();
    }
    return new StringBuffer().append(strMin).append(":").append(strSec).toString();
  }
  
  public final void loadTexts()
  {
    // settings.currentLanguage is used as the language index. It is reset to 0 when it is out of range.
    if (settings.currentLanguage > languages.length - 1) {
      settings.currentLanguage = 0;
    }
    DataInputStream in = null;
    try
    {
      in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/text__").append(languages[settings.currentLanguage]).append(".txt").toString()));
      
      // One 16-bit value is read and ignored before the first 7 strings, and another before the
      // remaining ones.
      in.readShort();
      
      int i = 0;
      for (; i < 7; i++) {
        texts[i] = in.readUTF();
      }
      in.readShort();
      
      for (; i < 112; i++) {
        texts[i] = in.readUTF();
      }
      in.close();
      
      // Entry 13 is replaced by a copy of entry 1.
      texts[13] = texts[1];
      if (demo) {
        texts[23] = new StringBuffer().append("DEMO|").append(texts[23]).toString();
      }
      // The MIDlet version is appended to entry 23, after the demo prefix when there is one.
      texts[23] = new StringBuffer().append(texts[23]).append(" ").append(midlet.getAppProperty("MIDlet-Version")).toString();
    }
    catch (IOException ex)
    {
      // On a read error the strings read so far stay, and the rest keep their previous values.
      ex.getMessage();
    }
  }
  
  public final void releaseLanguageFlags()
  {
    for (int i = 0; i < languageFlags.length; i++) {
      languageFlags[i] = null;
    }
    System.gc();
  }
  
  /**
   * Reads /lang: a string array of language codes, then key/value pairs until the stream ends.
   * Along the way it loads flags, drops languages without a text file and sets the URLs, the demo
   * message and demo. It returns false on every path.
   */
  public final boolean readLanguageDefinition()
  {
    System.out.println("Game.readLanguageDefinition");
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/lang"));
    try
    {
      languages = GMIDlet.readStringArray(in);
      validLanguageCount = 0;
      // Flag images are loaded only while the player still has to choose a language.
      if ((languages.length > 1) && (!settings.languageChosen))
      {
        languageFlags = new Image[languages.length];
        for (int i = 0; i < languages.length; i++) {
          try
          {
            DataInputStream flagIn = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/lp__").append(languages[i]).append("").toString()));
            
            // The whole resource is sized by available() and read in one call.
            byte[] b = new byte[flagIn.available()];
            flagIn.read(b, 0, b.length);
            languageFlags[i] = Image.createImage(b, 0, b.length);
            try
            {
              Thread.sleep(50L);
            }
            catch (InterruptedException ie) {}
            flagIn.close();
          }
          catch (Exception ex)
          {
            // A language whose flag fails to load is dropped.
            languages[i] = null;
          }
        }
      }
      // keep only languages whose text file exists, packed to the front
      for (int i = 0; i < languages.length; i++) {
        try
        {
          // getResourceAsStream returns null for a missing resource, so close throws and the
          // language is treated as missing.
          DataInputStream textIn = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/text__").append(languages[i]).append(".txt").toString()));
          
          textIn.close();
          System.gc();
        }
        catch (Exception ex)
        {
          languages[i] = null;
          continue;
        }
        // Valid codes are compacted to the front. For example, [a, b, c] with b missing becomes
        // [a, c, c] with validLanguageCount 2.
        languages[validLanguageCount++] = languages[i];
      }
      try
      {
        demoUrl = null;
        demoMessage = null;
        // Reads until an exception ends the loop, usually the end of the stream. The key "demo"
        // carries no value.
        for (;;)
        {
          String key = in.readUTF();
          String value = "";
          if (!key.equals("demo")) {
            value = in.readUTF();
          }
          if ("portalURL".equals(key)) {
            portalUrl = ((GMIDlet)midlet).resolveUrl(value);
          }
          if ("visitURL".equals(key)) {
            ((GMIDlet)midlet).resolveUrl(value);
          }
          // Per-language keys end with the current language's code in lower case.
          if (new StringBuffer().append("demoURL__").append(languages[settings.currentLanguage].toLowerCase()).toString().equals(key)) {
            demoUrl = ((GMIDlet)midlet).resolveUrl(value);
          }
          if ("communityURL".equals(key)) {
            communityUrl = ((GMIDlet)midlet).resolveUrl(value);
          }
          if (new StringBuffer().append("demoMsg__").append(languages[settings.currentLanguage].toLowerCase()).toString().equals(key)) {
            demoMessage = value;
          }
          if ("demo".equals(key)) {
            demo = true;
          }
        }
      }
      catch (Exception e) {}
      // The portal counts as available only when a portalURL key was read.
      GMIDlet.portalAvailable = portalUrl != null;
    }
    catch (Exception ex) {}
    return false;
  }
  
  public long splashTimeLeft = 0L;
  
  public boolean menuDirty = true;
  
  /**
   * Runs on the loop thread after the canvas comes back. It restores splash timing, or re-pauses
   * the game and puts the pause menu or the paused message on screen.
   */
  public final void resumeAfterHide()
  {
    // Outside the game states, and when no state change is in progress, timers resume at once and
    // the in-game menu is dropped.
    if (((state < 5) || (state > 7)) && (!changingState))
    {
      resumeTimers();
      inGameMenu = false;
    }
    // The remaining splash time is saved here; run() adds it back to frameTime on the next splash
    // frame.
    if (state <= 3) {
      splashTimeLeft = (splashEndTime - frameTime);
    }
    if ((state > 3) && (!changingState))
    {
      // beginPause stamps pausedTime only if the game was not already paused. The flag is put back
      // afterwards and recomputed at the end.
      boolean lastPaused = paused;
      if (!paused) {
        beginPause();
      }
      paused = lastPaused;
      if ((state >= 5) && (state <= 7))
      {
        // In a game, unless screen type 32 or 3 is showing, the pause menu is opened. The current
        // menu is pushed first when it is an auto-closing in-game menu.
        if ((menu.screenType != 32) && (menu.screenType != 3))
        {
          if ((menu.screenType != 8) && (inGameMenu) && (menu.autoClose)) {
            menu.pushState();
          }
          if (menu.screenType != 8) {
            menu.setMenu(8, 5, 36, 78);
          }
          inGameMenu = true;
        }
      }
      else if ((state == 4) && (menu.screenType != 22) && (menu.state != 2) && (menu.screenType != 23))
      {
        if (menu.state == 1) {
          menu.pushState();
        }
        // The current page is saved before the paused message replaces it.
        menu.savedPage = menu.currentPage;
        menu.showMessage(22, 105, false);
      }
      menu.render(currentGraphics);
      // in the menus only the paused message (22) pauses: the title slide and the first-run
      // language list go on
      paused = (state != 4) || (menu.screenType == 22);
    }
    hidden = false;
  }
  
  public final void hideNotify()
  {
    // Guarded so that repeated hide callbacks do not restamp the pause time.
    if (!hidden)
    {
      stopSound();
      if (changingState) {
        stateChangePending = true;
      }
      hidden = true;
      repaintRequested = true;
      
      // an earlier pause keeps its own start time, so resumeTimers shifts by the whole pause
      if (!paused) {
        beginPause();
      }
      // Clearing it makes the resume logic wait for the next showNotify.
      needsRefresh = false;
    }
  }
  
  public final void showNotify()
  {
    // Only a canvas hidden earlier schedules a resume.
    if ((hidden) && (!needsRefresh)) {
      needsRefresh = true;
    }
  }
  
  public int cheatIndex;
  
  /**
   * Synchronized with the end-of-frame block in run() that clears pendingKey.
   */
  public final synchronized void keyPressed(int keyCode)
  {
    sizeChanged(206, 176);
    // Code -8 is handled exactly like -7.
    if (keyCode == -8) {
      keyCode = -7;
    }
    // A wrong key does not reset cheat progress; only a disabled cheat mode or a state above 4
    // resets it. The full sequence marks every story entry cleared.
    if ((GMIDlet.cheatsEnabled) && (state <= 4))
    {
      if (cheatIndex < cheatCode.length)
      {
        if (keyCode == cheatCode[cheatIndex])
        {
          cheatIndex += 1;
          if (cheatIndex == cheatCode.length) {
            for (int i = 0; i < settings.storyCleared.length; i++) {
              settings.storyCleared[i] = true;
            }
            settings.highestStoryGame = 2;
            GMIDlet.cheatActivated = true;
          }
        }
      }
    }
    else {
      cheatIndex = 0;
    }
    // Digit keys and the two soft-key codes are kept raw. Other keys become their game action, or
    // stay raw when they map to none.
    if (((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) || (keyCode == -6) || (keyCode == -7))
    {
      pendingKey = keyCode;
    }
    else
    {
      pendingKey = getGameAction(keyCode);
      if (pendingKey == 0) {
        pendingKey = keyCode;
      }
    }
    // this key is new, so the frame that took an earlier one leaves it in place
    keyTaken = false;
  }
  
  /**
   * Waits under 10 ms are skipped.
   */
  public final void sleep(long milliseconds)
  {
    if (milliseconds < 10L) {
      return;
    }
    try
    {
      Thread.sleep(milliseconds);
    }
    catch (Exception ex) {}
  }
  
  /**
   * Records the wall-clock time at which the pause began, for resumeTimers.
   */
  public final void beginPause()
  {
    inGameMenu = true;
    paused = true;
    pausedTime = System.currentTimeMillis();
  }
  
  /**
   * Clears this frame's action so the key that opened the menu is not passed on to it.
   */
  public final void openPauseMenu()
  {
    currentAction = 0;
    beginPause();
    stopSound();
    menu.setMenu(8, 5, 36, 78);
  }
  
  /**
   * Holds the time the pause began until resumeTimers turns it into the pause length.
   */
  public long pausedTime = 0L;
  
  // shifts the running screen's timers by the time spent paused
  public final void resumeTimers()
  {
    paused = false;
    // Pause start becomes pause length. For example, a pause at 10000 resumed at 12500 gives 2500,
    // which is added to each deadline.
    pausedTime = System.currentTimeMillis() - pausedTime;
    // While time is frozen or a state change is in progress, no timers are shifted; only the flags
    // are reset.
    if ((timeFrozen) || (changingState))
    {
      menu.autoClose = false;
      timeFrozen = false;
      return;
    }
    switch (state)
    {
    case 5: 
      if (orderUpGame != null)
      {
        orderUpGame.startMs += pausedTime;
        orderUpGame.lastTickMs = System.currentTimeMillis();
        orderUpGame.endDeadline += pausedTime;
        for (int i = 0; i < orderUpGame.lanes.length; i++) {
          orderUpGame.lanes[i].deadlineMs += pausedTime;
        }
      }
      break;
    case 6: 
      // Phase 6 of the photo game gets no shift.
      if ((photoShootGame != null) && (photoShootGame.phase != 6))
      {
        photoShootGame.shotDeadline += pausedTime;
        photoShootGame.startTime += pausedTime;
        for (int i = 0; i < photoShootGame.actors.length; i++) {
          if (photoShootGame.actors[i] != null) {
            photoShootGame.actors[i].endTime += pausedTime;
          }
        }
        // The arc path's end time is shifted only on level 1.
        if (photoShootGame.level == 1) {
          photoShootGame.arcPath.endTime += pausedTime;
        }
      }
      break;
    case 7: 
      if (splashDropGame != null)
      {
        splashDropGame.endTime += pausedTime;
        splashDropGame.roundStartTime += pausedTime;
        splashDropGame.comboTimeout += pausedTime;
        splashDropGame.drainTimeout += pausedTime;
        splashDropGame.splash.lastTime += pausedTime;
        if (splashDropGame.showFeedback) {
          splashDropGame.feedbackTimeout += pausedTime;
        }
        // The move point's end time is only shifted while throwPhase is 1.
        if (splashDropGame.throwPhase == 1) {
          splashDropGame.movePoint.endTime += pausedTime;
        }
        for (int i = 0; i < splashDropGame.holeTimeouts.length; i++) {
          splashDropGame.holeTimeouts[i] += pausedTime;
        }
      }
      break;
    }
    menu.autoClose = false;
    timeFrozen = false;
  }
  
  public Image splashImage;
  
  public Image topBarImage;
  
  // palettes are stored one after another in segment 0 of /5.bin
  public static final int[] readPalette(int paletteIndex)
  {
    try
    {
      loadSegment(5, 0);
      // Skips earlier palettes. Each one is a count byte followed by three bytes per entry, so
      // bytesLeft is debited for the bytes jumped over.
      for (int i = 0; i < paletteIndex; i++)
      {
        int entries = readSegmentByte();
        
        bytesLeft -= entries * 3;
        Game.readPos += entries * 3;
      }
      int entries = readSegmentByte();
      
      int[] palette = new int[entries];
      for (int i = 0; i < palette.length; i++) {
        // Three bytes form one 0xRRGGBB colour, most significant byte first.
        palette[i] = (readSegmentByte() << 16 | readSegmentByte() << 8 | readSegmentByte());
      }
      return palette;
    }
    catch (Exception ex) {}
    // Returns null when reading fails.
    return null;
  }
  
  public final void drawLoadingScreen()
  {
    introScreen.drawLoading(currentGraphics);
    repaint();
    serviceRepaints();
  }
  
  /**
   * Unsigned bytes 0 to 255 of the current segment, stored as shorts.
   */
  public static short[] dataBytes;
  
  public static int readPos;
  
  /**
   * Bytes still unread in the segment. closeSegment and releaseReader set it to -1, after which
   * reads return -1.
   */
  public static int bytesLeft;
  
  /**
   * When true, closeSegment keeps the buffer. loadSegment resets it to false.
   */
  public static boolean dataLoaded;
  
  /**
   * True when the low nibble of currentNibble is still unread.
   */
  public static boolean nibbleHalf;
  
  public static int currentNibble;
  
  /**
   * The file starts with a 2-byte segment count and then 3-byte big-endian offsets. Segment i's
   * start and end are entries i and i + 1, so 8 + 3i header bytes have been read before skipping
   * to the start. For example, segment 0 at offset 20 skips 12 bytes.
   */
  public static final int loadSegment(int fileId, int segmentIndex)
  {
    try
    {
      InputStream in = midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(fileId).append(".bin").toString());
      DataInputStream data = new DataInputStream(in);
      
      int segmentCount = data.readUnsignedShort();
      
      data.skipBytes(segmentIndex * 3);
      
      int segmentStart = data.readUnsignedShort() << 8 | data.readUnsignedByte();
      int segmentEnd = data.readUnsignedShort() << 8 | data.readUnsignedByte();
      bytesLeft = (segmentEnd - segmentStart);
      
      int headerBytes = 8 + segmentIndex * 3;
      data.skipBytes(segmentStart - headerBytes);
      
      dataBytes = new short[bytesLeft];
      for (int bytesRead = 0; bytesRead < bytesLeft; bytesRead++) {
        dataBytes[bytesRead] = ((short)data.readUnsignedByte());
      }
      readPos = 0;
      dataLoaded = false;
      data.close();
      // Returns the file's segment count, or 0 on an I/O error.
      return segmentCount;
    }
    catch (IOException ex) {}
    return 0;
  }
  
  public static final int readRawByte()
  {
    return dataBytes[(readPos++)];
  }
  
  public static final int readSegmentByte()
  {
    if (bytesLeft <= 0) {
      return -1;
    }
    int result = readRawByte();
    bytesLeft -= 1;
    return result;
  }
  
  public static final int readSegmentShort()
  {
    // Big-endian 16-bit read.
    return readSegmentByte() << 8 | readSegmentByte();
  }
  
  // returns the high nibble of the next byte first, then its low nibble
  public static final int readNibble()
  {
    if (!nibbleHalf)
    {
      currentNibble = readSegmentByte();
      if (currentNibble == -1) {
        return -1;
      }
      nibbleHalf = true;
      return currentNibble >>> 4;
    }
    nibbleHalf = false;
    return currentNibble & 0xF;
  }
  
  /**
   * Resets the cursor. The buffer is freed unless dataLoaded is set.
   */
  public static final void closeSegment()
  {
    readPos = 0;
    bytesLeft = -1;
    if (!dataLoaded) {
      releaseReader();
    }
  }
  
  public static final void releaseReader()
  {
    readPos = 0;
    bytesLeft = -1;
    dataBytes = null;
    dataLoaded = false;
  }
  
  /**
   * Reads a layer count, then one byte per layer: the high nibble is the number of frames and the
   * low nibble the number of parts per frame. For example, 0x23 gives 2 frames of 3 parts each,
   * all new Frame objects.
   */
  public final Frame[][][] allocateLayers(Frame[][][] oldLayers)
  {
    int layerCount = readSegmentByte();
    Frame[][][] newLayers = new Frame[layerCount][][];
    for (int i = 0; i < layerCount; i++)
    {
      int rawCount = readSegmentByte();
      int cols = rawCount >>> 4;
      int rows = rawCount & 0xF;
      if (rows < 0) {
        rows = -rows;
      }
      newLayers[i] = new Frame[cols][];
      for (int j = 0; j < cols; j++)
      {
        newLayers[i][j] = new Frame[rows];
        for (int k = 0; k < newLayers[i][j].length; k++) {
          newLayers[i][j][k] = new Frame(this);
        }
      }
    }
    return newLayers;
  }
  
  /**
   * Each record is a layer byte followed by 14 nibbles: frame, part index, 12-bit srcX, 12-bit
   * srcY, 8-bit width and 8-bit height. That is 8 bytes, so records stay byte-aligned. It stops
   * when the segment runs out.
   */
  public final Frame[][][] readLayerData(Frame[][][] layers)
  {
    while (true)
    {
      int layer = readSegmentByte();
      int frame = readNibble();
      if (frame == -1) {
        return layers;
      }
      int index = readNibble();
      
      Frame part = layers[layer][frame][index];
      
      part.srcX = (readNibble() << 8 | readNibble() << 4 | readNibble());
      part.srcY = (readNibble() << 8 | readNibble() << 4 | readNibble());
      part.width = (readNibble() << 4 | readNibble());
      part.height = (readNibble() << 4 | readNibble());
    }
  }
  
  public static final void fillGradient(Graphics g, int paletteIndex, int x, int topY, int width, int totalHeight)
  {
    int startY = topY;
    int endY = topY + totalHeight;
    int span = endY - startY;
    for (int curY = startY; curY < endY; curY++)
    {
      int r = Theme.gradientColors[paletteIndex][0] + (curY - startY) * (Theme.gradientColors[paletteIndex][3] - Theme.gradientColors[paletteIndex][0]) / span;
      int gr = Theme.gradientColors[paletteIndex][1] + (curY - startY) * (Theme.gradientColors[paletteIndex][4] - Theme.gradientColors[paletteIndex][1]) / span;
      int b = Theme.gradientColors[paletteIndex][2] + (curY - startY) * (Theme.gradientColors[paletteIndex][5] - Theme.gradientColors[paletteIndex][2]) / span;
      g.setColor(r << 16 | gr << 8 | b);
      g.drawLine(x, curY, x + width, curY);
    }
  }
  
  /**
   * Draws one frame of a layer by clipping each part to a box centred on (cx, cy) and positioning
   * the atlas so that its (srcX, srcY) pixel lands at the box's corner. Layer and frame indexes
   * above the last one are clamped down to it.
   */
  public static final void drawLayers(Graphics g, Image atlas, Frame[][][] layers, int cx, int cy, int frame, int layer)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    int layerX = cx;
    int layerY = cy;
    layer = Math.min(layers.length - 1, layer);
    frame = Math.min(layers[layer].length - 1, frame);
    Frame[] parts = layers[layer][frame];
    
    int baseX = 0; 
    int baseY = 0;
    // The highest-index part with hasExtended supplies the base offset for every part in the
    // frame.
    for (int i = parts.length - 1; i >= 0; i--)
    {
      Frame part = parts[i];
      if (part.hasExtended)
      {
        baseX = part.dx;
        baseY = part.dy;
        break;
      }
    }
    for (int i = parts.length - 1; i >= 0; i--)
    {
      Frame part = parts[i];
      // Each part starts from the caller's clip, because clipRect only narrows it.
      g.setClip(clipX, clipY, clipW, clipH);
      
      int halfW = part.width >> 1;
      int halfH = part.height >> 1;
      if (part.hasExtended)
      {
        g.clipRect(layerX - halfW + baseX, layerY - halfH + baseY, part.width, part.height);
        
        // For example, width 16, srcX 32 and cx 50 clip x from 42 to 58, with the atlas drawn at
        // 10 so its pixel 32 lands at 42.
        g.drawImage(atlas, layerX - part.srcX - halfW + baseX, layerY - part.srcY - halfH + baseY, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        g.clipRect(layerX + part.dx - halfW + baseX, layerY + part.dy - halfH + baseY, part.width, part.height);
        
        g.drawImage(atlas, layerX - part.srcX + part.dx - halfW + baseX, layerY - part.srcY + part.dy - halfH + baseY, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setClip(clipX, clipY, clipW, clipH);
  }
}
