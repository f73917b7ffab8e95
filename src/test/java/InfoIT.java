import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Info (help and about), the games portal and the cheat code. */
public class InfoIT {
    /** The URLs the MIDlet handed to the platform (MicroEmulator reports each platformRequest). */
    static final List<String> requests = new CopyOnWriteArrayList<>();

    static {
        // The listener is registered once per class load, and requests collects across every test
        // in this class. The portal test's isEmpty check therefore holds only if no earlier
        // request was recorded.
        Message.addListener((level, title, text, e) -> {
            // MicroEmulator reports each platformRequest as a message with this prefix; the text
            // after it is the URL.
            String prefix = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(prefix)) {
                requests.add(text.substring(prefix.length()));
            }
        });
    }

    @Test
    public void helpIsPagedAndAboutShowsTheVersion() throws Exception {
        Game game = Emulator.startToMainMenu();
        // Main menu item 3 opens menu 25, where item 0 is help (menu 3) and item 1 is about (menu
        // 2).
        Emulator.choose(3);
        assertEquals(25, game.menu.screenType);
        Emulator.choose(0);
        assertEquals(3, game.menu.screenType);
        int pages = game.menu.totalPages;
        // More than two pages, so there is a middle page between the first and the last.
        assertTrue(pages > 2);
        // first page: the left arrow says "next page"
        assertEquals(4, game.menu.leftArrowState);
        // On the help pages 5 moves forward and -7 moves back.
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(1, game.menu.currentPage);
        // back one page, then back from the first page closes
        Emulator.press(-7);
        assertEquals(0, game.menu.currentPage);
        assertEquals(3, game.menu.screenType);
        Emulator.press(-7);
        assertEquals(25, game.menu.screenType);
        // Closing help returns to menu 25 with the cursor still on help.
        assertEquals(0, game.menu.cursor);

        // forward to the last page (the left arrow says "done"), then 5 closes
        Emulator.choose(0);
        for (int i = 1; i < pages; i++) {
            Emulator.press(Canvas.KEY_NUM5);
        }
        assertEquals(pages - 1, game.menu.currentPage);
        assertEquals(2, game.menu.leftArrowState);
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(25, game.menu.screenType);

        // about: text 23 with the suite's MIDlet-Version after it
        Emulator.choose(1);
        assertEquals(2, game.menu.screenType);
        // Every '|' is mapped to a space before the check. The expected version must match the
        // suite manifest's MIDlet-Version.
        assertTrue(game.menu.text, game.menu.text.replace('|', ' ').endsWith("Version 1.0.0"));
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(25, game.menu.screenType);
        assertEquals(1, game.menu.cursor);
        Emulator.press(-7);
        assertEquals(0, game.menu.screenType);
    }

    @Test
    public void portalContinueOpensTheUrlAndBackReturns() throws Exception {
        Game game = Emulator.startToMainMenu();
        assertTrue(GMIDlet.portalAvailable);
        // With the portal available it is main menu item 5.
        assertEquals(5, game.menu.portalIndex);
        Emulator.choose(5);
        assertEquals(35, game.menu.screenType);
        // -7 on menu 35 leaves without a platform request and keeps the cursor on the portal item.
        Emulator.press(-7);
        assertEquals(0, game.menu.screenType);
        assertEquals(5, game.menu.cursor);
        assertTrue(requests.isEmpty());

        Emulator.choose(5);
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitUntil("the platform request", () -> !requests.isEmpty());
        // 5 on menu 35 sends the URL and returns to the idle main menu.
        assertEquals("http://127.0.0.1/", requests.get(0));
        assertEquals(0, game.menu.screenType);
        assertEquals(0, game.menu.state);
    }

    @Test
    public void cheatCodeOpensEveryGameAndZeroWinsARound() throws Exception {
        Game game = Emulator.startToMainMenu("Cheats: true");
        assertTrue(GMIDlet.cheatsEnabled);
        // # 5 6 *: the 5 also opens the highlighted Story item
        Emulator.press(35);
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.press(Canvas.KEY_NUM6);
        // The code is not active until its last key, '*'.
        assertFalse(GMIDlet.cheatActivated);
        Emulator.press(42);
        assertTrue(GMIDlet.cheatActivated);
        // The cheat sets story progress to 2 and marks all three Story games cleared.
        assertEquals(2, Game.settings.highestStoryGame);
        for (int i = 0; i < 3; i++) {
            assertTrue(Game.settings.storyCleared[i]);
        }
        assertEquals(16, game.menu.screenType);

        // every game now starts from Endless; 0 ends Order Up's round at once with a winning result
        // (Splash Drop's: OptionsGameIT)
        Game.settings.orderUpTutorialPending = false; // no Order Up tutorial
        Emulator.press(-7);
        Emulator.choose(1);
        Emulator.choose(0);
        Emulator.waitUntil("Order Up's level notice", () -> game.state == 5 && game.menu.screenType == 21, 30000);
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.press(Canvas.KEY_NUM0);
        Emulator.waitUntil("the results", () -> game.menu.screenType == 10);
        // With cheats on, 0 ends the round with score 9999 and 50 hits.
        assertEquals(9999, game.menu.finalScore);
        assertEquals(50, game.menu.resultHits);
        // "try again?" no: back to the Endless list
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.press(-7);
        Emulator.waitUntil("the Endless list", () -> game.state == 4 && game.menu.screenType == 5);
    }

    @Test
    public void cheatCodeDoesNothingWithoutTheProperty() throws Exception {
        Game game = Emulator.startToMainMenu();
        assertFalse(GMIDlet.cheatsEnabled);
        Emulator.press(35);
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.press(Canvas.KEY_NUM6);
        Emulator.press(42);
        assertFalse(GMIDlet.cheatActivated);
        // Story progress and cleared flags stay at their first-run values.
        assertEquals(0, Game.settings.highestStoryGame);
        assertFalse(Game.settings.storyCleared[0]);
        assertEquals(16, game.menu.screenType);
    }
}
