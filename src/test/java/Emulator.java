import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the built suite's GMIDlet in MicroEmulator's headless host (RMS in memory), with the
 * suite manifest as its descriptor, and plays it through the Game canvas as a player would.
 */
final class Emulator {
    static Game game;

    /** Starts the MIDlet; extra descriptor lines (e.g. "Cheats: true") are added to the manifest's. */
    static Game start(String... extraProperties) throws Exception {
        // game is static and outlives one test, so a second start in the same JVM must first
        // retire the earlier MIDlet.
        if (game != null) {
            // a MIDlet started earlier in this JVM stops taking keys and leaves no cheat behind
            game.running = false;
            // Gives the old game thread time to see running = false and leave its loop.
            sleep(300);
            GMIDlet.cheatActivated = false;
        }
        // The suite's manifest attributes become "Key: value" lines of a temporary descriptor.
        // getAppProperty then sees values such as MIDlet-Version, plus any extra lines a test
        // adds.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (JarFile jar = new JarFile(System.getProperty("suite.jar", "target/game.jar"));
                Writer out = new FileWriter(jad)) {
            for (Map.Entry<Object, Object> e : jar.getManifest().getMainAttributes().entrySet()) {
                out.write(e.getKey() + ": " + e.getValue() + "\n");
            }
            for (String line : extraProperties) {
                out.write(line + "\n");
            }
        }
        // A resizable 128 x 128 device, loading the MIDlet through the system class loader so
        // tests can read its static fields.
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "128", "128",
                "--propertiesjad", jad.getPath(), "GMIDlet" });
        waitUntil("the Game canvas is shown", () -> GMIDlet.display != null && GMIDlet.display.getCurrent() instanceof Game);
        game = (Game) GMIDlet.display.getCurrent();
        return game;
    }

    /** Starts the MIDlet and waits for the first-run language list (menu 23). */
    static Game startToLanguageList(String... extraProperties) throws Exception {
        start(extraProperties);
        waitUntil("the language list", () -> game.state == 4 && game.menu.screenType == 23 && game.menu.state == 0);
        return game;
    }

    /** First run through to the main menu: English, then the sound question answered with no. */
    static Game startToMainMenu(String... extraProperties) throws Exception {
        startToLanguageList(extraProperties);
        press(Canvas.KEY_NUM5);
        waitUntil("the sound question", () -> game.menu.screenType == 34);
        press(-7);
        waitUntil("the main menu", () -> game.menu.screenType == 0 && game.menu.state == 0);
        return game;
    }

    /** Presses one key: a key code, or a negative game action given as -100 - action. */
    static void press(int keyCode) {
        // Waiting for pendingKey to return to 0 before and after means each key is taken by its
        // own frame. The 150 ms sleep after it lets that frame act on the key.
        waitUntil("the previous key is taken", () -> Game.pendingKey == 0);
        game.keyPressed(keyCode);
        waitUntil("the key is taken", () -> Game.pendingKey == 0);
        sleep(150);
    }

    /** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    static void action(int gameAction) {
        press(game.getKeyCode(gameAction));
    }

    /** Presses 5 (select) with the cursor moved to item n of the current menu. */
    static void choose(int n) {
        waitUntil("the menu is idle", () -> game.menu.state == 0);
        // Only 8 is pressed, so the cursor always moves the same way until it reaches n.
        while (game.menu.cursor != n) {
            press(Canvas.KEY_NUM8);
        }
        press(Canvas.KEY_NUM5);
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, condition, 20000);
    }

    static void waitUntil(String what, BooleanSupplier condition, long ms) {
        // Polls every 20 ms; after ms milliseconds the test fails and names what it was waiting
        // for.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interruption becomes unchecked so callers and lambdas need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
