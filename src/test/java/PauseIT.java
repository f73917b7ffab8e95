import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Pause and resume, in a running game and after an interruption outside one: the pause menu in
 * the three games, and a hidden MIDlet in and outside a game.
 */
public class PauseIT {

    /** The MIDlet is hidden (as MicroEmulator does when its window is minimised) and shown again. */
    private static void hideAndShow(long hiddenMs) throws Exception {
        // The emulator's handle on the running MIDlet; pauseApp and startApp are called on it
        // directly, with the hidden time in between.
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(GMIDlet.instance);
        midlet.pauseApp();
        Emulator.sleep(hiddenMs);
        midlet.startApp();
        // Both flags must clear before this returns, so the assertions that follow see the game
        // after it has resumed and redrawn.
        Emulator.waitUntil("the canvas is shown again", () -> !Emulator.game.hidden && !Emulator.game.needsRefresh);
        // A further 100 ms margin before the caller asserts or sends keys.
        Emulator.sleep(100);
    }

    private static void assertPauseMenu(Game game) {
        // Screen 8 with menu state 0; callers choose items as soon as this returns.
        Emulator.waitUntil("the pause menu", () -> game.menu.screenType == 8 && game.menu.state == 0);
        assertTrue(game.paused);
        // The item order the tests choose by: 0 continue, 1 main menu, 2 help, 3 sound, 4
        // vibration.
        assertArrayEquals(new int[] { 36, 37, 16, 18, 19 }, game.menu.menuItems);
    }

    // the media players MicroEmulator holds until each is closed
    private static int openPlayers() throws Exception {
        // Read by reflection with access checks off; a renamed field makes getDeclaredField throw
        // NoSuchFieldException and the test fail.
        Field players = MIDletBridge.class.getDeclaredField("players");
        players.setAccessible(true);
        // get(null) because the field is static. Callers compare two counts, so players opened
        // earlier in the run do not matter.
        return ((List<?>) players.get(null)).size();
    }

    // Order Up's clock: the time played, frozen at pausedTime while paused
    private static long played(Game game) {
        // Example: startMs 10_000 and pausedTime 15_000 give 5_000 for as long as the pause lasts.
        // Once play goes on, played stays near 5_000 only if resuming moved startMs on by the
        // pause length.
        return (game.paused ? game.pausedTime : System.currentTimeMillis()) - game.orderUpGame.startMs;
    }

    @Test
    public void pauseAndResumeKeepTheClockThenMainMenuSavesTheScore() throws Exception {
        Game game = Emulator.startToMainMenu();
        Game.settings.orderUpTutorialPending = false; // no Order Up tutorial
        Emulator.choose(0);
        Emulator.waitUntil("the Story menu", () -> game.menu.screenType == 16);
        Emulator.choose(0);
        while (game.menu.screenType == 7) {
            Emulator.press(Canvas.KEY_NUM5);
        }
        Emulator.waitUntil("the Story list", () -> game.menu.screenType == 4);
        Emulator.choose(0);
        while (game.menu.screenType == 27) {
            Emulator.press(Canvas.KEY_NUM5);
        }
        Emulator.waitUntil("the medal goals", () -> game.state == 5 && game.menu.screenType == 18);
        Emulator.press(Canvas.KEY_NUM5);
        assertFalse(game.paused);
        // Lets the clock run before the pause.
        Emulator.sleep(500);

        // the right soft key pauses; the MIDlet is then hidden too; continue: no time lost
        Emulator.press(-7);
        assertPauseMenu(game);
        // Read after the pause menu is up, so pausedTime is already set.
        long before = played(game);
        // With the second hidden below, the pause lasts about 2 s, twice the 1000 ms tolerance, so
        // a clock that kept running fails.
        Emulator.sleep(1000);
        hideAndShow(1000);
        assertPauseMenu(game);
        // Exact equality: pauseApp while already paused must not move pausedTime.
        assertEquals(before, played(game));
        Emulator.choose(0);
        assertFalse(game.paused);
        // The tolerance covers only the time since continue was chosen.
        assertTrue(played(game) - before < 1000);

        // hidden while playing: shown again on the pause menu, and again no time lost
        before = played(game);
        // 1.5 s hidden against the 1000 ms tolerance below.
        hideAndShow(1500);
        assertPauseMenu(game);
        Emulator.choose(0);
        assertFalse(game.paused);
        assertTrue(played(game) - before < 1000);

        // main menu: asked first, then the higher score is kept as the Story record
        game.orderUpGame.score = 1234;
        Emulator.press(-7);
        Emulator.choose(1);
        Emulator.waitUntil("are you sure", () -> game.menu.screenType == 32);
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitUntil("the main menu", () -> game.state == 4 && game.menu.screenType == 0 && game.menu.state == 0);
        assertEquals(1234, Game.settings.bestScores[0][0]);
        // A fresh SaveData shows the score was written to the record, not only kept in memory.
        SaveData saved = new SaveData();
        assertTrue(saved.load());
        assertEquals(1234, saved.bestScores[0][0]);
    }

    @Test
    public void pauseMenuHelpTogglesAndBackInEndless() throws Exception {
        Game game = Emulator.startToMainMenu();
        // Endless starts only games won in Story.
        Game.settings.storyCleared[0] = true;
        Game.settings.orderUpTutorialPending = false;
        // An Endless record well above the score set at the end, which must leave it as it is.
        Game.settings.bestScores[0][1] = 5000;
        Emulator.choose(1);
        Emulator.choose(0);
        Emulator.waitUntil("the level message", () -> game.state == 5 && game.menu.screenType == 21);

        // hidden over an in-game message: the pause menu, then the message again, then play
        hideAndShow(300);
        assertPauseMenu(game);
        Emulator.choose(0);
        // Continue goes back to the message (21), still paused; only closing the message resumes
        // play.
        assertEquals(21, game.menu.screenType);
        assertTrue(game.paused);
        Emulator.press(Canvas.KEY_NUM5);
        assertFalse(game.paused);

        // help pages through and returns to the pause menu
        Emulator.press(-7);
        assertPauseMenu(game);
        Emulator.choose(2);
        assertEquals(3, game.menu.screenType);
        // More than one page, so the loop below really pages.
        assertTrue(game.menu.totalPages > 1);
        while (game.menu.screenType == 3) {
            Emulator.press(Canvas.KEY_NUM5);
        }
        assertPauseMenu(game);
        // The cursor is back on help.
        assertEquals(2, game.menu.cursor);

        // sound and vibration toggle at once; vibration is saved; sound on plays its sound (id 3)
        int players = openPlayers();
        Emulator.choose(3);
        assertTrue(Game.settings.soundVibrationOn[0]);
        assertEquals(3, SoundManager.currentSoundId);
        Emulator.choose(4);
        // Vibration off is written at once: the reloaded copy below already has it.
        assertFalse(Game.settings.soundVibrationOn[1]);
        SaveData saved = new SaveData();
        assertTrue(saved.load());
        assertFalse(saved.soundVibrationOn[1]);

        // main menu: no returns to the pause menu; the right soft key resumes
        Emulator.choose(1);
        Emulator.waitUntil("are you sure", () -> game.menu.screenType == 32);
        Emulator.press(-7);
        assertPauseMenu(game);
        // The first -7 answered no and left the pause menu; this second one resumes.
        Emulator.press(-7);
        assertFalse(game.paused);
        // the game's music took over: the sound before it was closed
        assertEquals(2, SoundManager.currentSoundId);
        // Exactly one more than before sound was on: one more player left open would make this
        // players + 2.
        assertEquals(players + 1, openPlayers());

        // yes: a lower score leaves the Endless record as it was
        game.orderUpGame.score = 10;
        Emulator.press(-7);
        Emulator.choose(1);
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitUntil("the main menu", () -> game.state == 4 && game.menu.screenType == 0);
        assertEquals(5000, Game.settings.bestScores[0][1]);
    }

    @Test
    public void splashDropAndPhotoShootKeepTheirClocks() throws Exception {
        Game game = Emulator.startToMainMenu();
        // Photo Shoot (1) and Splash Drop (2) must be won in Story to start from the Endless list,
        // chosen below as items 1 and 2.
        Game.settings.storyCleared[1] = true;
        Game.settings.storyCleared[2] = true;
        Game.settings.splashDropTutorialPending = false; // no Splash Drop tutorial

        Emulator.choose(1);
        Emulator.choose(2);
        // The round's clock starts only once loading ends.
        Emulator.waitUntil("Splash Drop", () -> game.state == 7 && !game.changingState);
        Emulator.sleep(300);
        Emulator.press(-7);
        assertPauseMenu(game);
        // Round time at the pause. Example: roundStartTime 20_000, pausedTime 20_300 give 300.
        // Continued at 21_800 with an unchanged start, the running time would be 1_800, off by
        // 1_500, and fail.
        long before = game.pausedTime - game.splashDropGame.roundStartTime;
        Emulator.sleep(1500);
        Emulator.choose(0);
        assertFalse(game.paused);
        assertTrue(System.currentTimeMillis() - game.splashDropGame.roundStartTime - before < 1000);
        Emulator.press(-7);
        Emulator.choose(1);
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitUntil("the main menu", () -> game.state == 4 && game.menu.screenType == 0 && game.menu.state == 0);

        Emulator.choose(1);
        Emulator.choose(1);
        Emulator.waitUntil("the wardrobe help", () -> game.state == 6 && game.menu.screenType == 19);
        Emulator.press(Canvas.KEY_NUM5);
        // trying a colour on rebuilds the picture behind a loading screen; hidden afterwards: the pause menu
        Emulator.press(Canvas.KEY_NUM5);
        hideAndShow(300);
        assertPauseMenu(game);
        Emulator.choose(0);
        assertFalse(game.paused);

        Emulator.press(-6);
        // The first location is shown paused; 5 starts the shoot.
        Emulator.waitUntil("the first location", () -> game.menu.screenType == 11 && game.paused);
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitUntil("the shoot", () -> !game.paused);
        Emulator.sleep(300);
        Emulator.press(-7);
        assertPauseMenu(game);
        // The same check on the Photo Shoot clock.
        before = game.pausedTime - game.photoShootGame.startTime;
        Emulator.sleep(1500);
        Emulator.choose(0);
        assertFalse(game.paused);
        assertTrue(System.currentTimeMillis() - game.photoShootGame.startTime - before < 1000);
    }

    @Test
    public void hiddenOnTheSplashTitleMenusAndWhileLoading() throws Exception {
        // Not startToMainMenu: the splash and title must be seen.
        Game game = Emulator.start();
        Emulator.waitUntil("the splash", () -> game.state == 1);
        // Half a second of the splash gone before it is hidden.
        Emulator.sleep(500);
        // the splash keeps its remaining time
        hideAndShow(3000);
        assertEquals(1, game.state);
        long shown = System.currentTimeMillis();
        Emulator.waitUntil("the title", () -> game.state == 4);
        // Had the 3 s hidden counted, little or nothing of the splash would be left; over 1.5 s
        // left shows its time stood still.
        assertTrue(System.currentTimeMillis() - shown > 1500);

        // hidden during the title slide: it goes on, not paused
        Emulator.waitUntil("the title slide", () -> game.menu.state == 2);
        hideAndShow(300);
        Emulator.waitUntil("the language list", () -> game.menu.screenType == 23 && game.menu.state == 0);
        // No pause at the title: the slide ran on to the language list.
        assertFalse(game.paused);
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitUntil("the sound question", () -> game.menu.screenType == 34);
        Emulator.press(-7);
        Emulator.waitUntil("the main menu", () -> game.menu.screenType == 0 && game.menu.state == 0);

        // in the menus: the paused message; only 5 closes it, back on the same item
        Emulator.press(Canvas.KEY_NUM8);
        hideAndShow(300);
        assertEquals(22, game.menu.screenType);
        assertTrue(game.paused);
        // -7 does not close the paused message.
        Emulator.press(-7);
        assertEquals(22, game.menu.screenType);
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(0, game.menu.screenType);
        assertEquals(1, game.menu.cursor);
        assertFalse(game.paused);

        // hidden while a game loads: the pause menu once loading ends; continue starts the game
        Game.settings.storyCleared[0] = true;
        Game.settings.orderUpTutorialPending = false;
        // The cursor is still on item 1, the Endless list.
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitUntil("the Endless list", () -> game.menu.screenType == 5 && game.menu.state == 0);
        // Sent to the game directly, with nothing waiting between the key and the check for
        // loading.
        game.keyPressed(Canvas.KEY_NUM5);
        Emulator.waitUntil("loading", () -> game.changingState);
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(GMIDlet.instance);
        // Hidden during loading; shown again only after loading ends.
        midlet.pauseApp();
        Emulator.waitUntil("loaded", () -> game.state == 5 && !game.changingState);
        // Loading ends on the pause menu, set while still hidden.
        assertEquals(8, game.menu.screenType);
        midlet.startApp();
        Emulator.waitUntil("the canvas is shown again", () -> !game.hidden && !game.needsRefresh);
        assertPauseMenu(game);
        Emulator.choose(0);
        Emulator.waitUntil("the level message", () -> game.menu.screenType == 21);
    }
}
