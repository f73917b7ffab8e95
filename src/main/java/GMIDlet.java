import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the device starts: it shows the Game canvas and runs its thread.
 */
public final class GMIDlet extends MIDlet {
    public static Display display;
    public static GMIDlet instance;
    // the cheat code works only when the suite's "Cheats" property is "true"
    public static boolean cheatsEnabled;
    public static boolean cheatActivated;
    public static boolean portalAvailable;
    // -1: no language forced, the player chooses
    public static int languageIndex = -1;

    private Game game;

    protected void startApp() {
        // startApp runs again on every resume after pauseApp. game is null only on the first call,
        // so the instance, Display and game thread are set up once.
        if (game == null) {
            instance = this;
            // Any other value, or a missing property, leaves cheats off.
            cheatsEnabled = "true".equals(getAppProperty("Cheats"));
            display = Display.getDisplay(this);
            game = new Game(this);
            display.setCurrent(game);
            new Thread(game).start();
        } else {
            // the Game is still current: setCurrent would queue a hideNotify that can land after the
            // resume and hide the game again, so only end the hide that pauseApp began
            game.showNotify();
        }
    }

    protected void pauseApp() {
        game.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        // Sound is stopped before the game loop is told to end.
        SoundManager.stopSound();
        game.running = false;
    }

    // the language list at the head of /lang: a count, then that many strings
    public static String[] readStringArray(DataInputStream in) throws IOException {
        // The count is a signed short, so a negative count throws NegativeArraySizeException
        // before any string is read.
        String[] strings = new String[in.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    public String resolveUrl(String url) {
        return url;
    }

    public static void openUrl(String url) {
        // Any exception is swallowed, so a URL the platform refuses has no visible effect. This
        // includes a call made before startApp has set instance.
        try {
            instance.platformRequest(url);
        } catch (Exception e) {
        }
    }
}
