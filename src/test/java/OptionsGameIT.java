import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Splash Drop (game state 7, OptionsScreen): a Story round and an Endless round to their results. */
public class OptionsGameIT {

    /** From the Story list: Splash Drop, its intro, then loading up to the first in-game message. */
    static OptionsScreen startFromStoryList(Game game) {
        Emulator.choose(2);
        assertEquals(29, game.menu.screenType);
        while (game.menu.screenType == 29) {
            Emulator.press(Canvas.KEY_NUM5);
        }
        return waitForTheRound(game);
    }

    static OptionsScreen waitForTheRound(Game game) {
        // A round counts as loaded once state 7 holds a Splash Drop game, loading has finished,
        // and the game is paused on a message (menu state 1).
        Emulator.waitUntil("the round is loaded", () -> game.state == 7 && game.splashDropGame != null
                && !game.loaderBusy && game.paused && game.menu.state == 1, 30000);
        return game.splashDropGame;
    }

    /** The swinging item's x, as the game draws it. */
    static int swingX(Game game, OptionsScreen o) {
        // The swing is centred at half the width with a quarter width as its amplitude. That
        // amplitude is shifted into 8.8 fixed point and multiplied by fixedCos, then both 8-bit
        // fractions are shifted off. The long keeps the product from overflowing an int. With
        // width 128 and fixedCos at 256: 64 + (8192 * 256 >> 16) = 96.
        return (game.width >> 1) + (int) (((long) ((game.width >> 2) << 8) * Game.fixedCos(o.firePos.posY >> 8)) >> 8 >> 8);
    }

    /** Drops the item where it cannot score: over no raised target, or over one of another colour. */
    static void throwAMiss(Game game, OptionsScreen o) {
        Emulator.waitUntil("a spot to miss", () -> {
            if (game.paused || o.throwPhase != 0 || o.showSplash) {
                return false;
            }
            int x = swingX(game, o);
            for (int i = 0; i < 5; i++) {
                int centre = o.holePositions[i].posX - (o.holes[i].frameW >> 1);
                // The margin here is half a target width plus 10 pixels, wider than throwAHit's
                // less-2, so a miss is never borderline.
                boolean near = Math.abs(x - centre) <= (o.targetAnims[0].frameW >> 1) + 10;
                // A raised target of type below 4 in another colour counts as a miss, so dropping
                // near it is allowed.
                boolean wrongColour = o.holeStates[i] == 2 && o.targetTypes[i] < 4 && o.targetTypes[i] != o.nextType;
                // Any other non-empty hole near the item could score, so this spot is not used.
                if (near && o.holeStates[i] != 0 && !wrongColour) {
                    return false;
                }
            }
            return true;
        });
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitUntil("the throw ends", () -> o.throwPhase == 0 || game.paused);
    }

    @Test
    public void storyWinGivesGoldThenCongratulationAndEndlessKeepsItsRecord() throws Exception {
        Game game = Emulator.startToMainMenu("Cheats: true");
        // the cheat code opens every game; its 5 also opens "Story"
        for (int key : new int[] { 35, 53, 54, 42 }) {
            Emulator.press(key);
        }
        assertTrue(GMIDlet.cheatActivated);
        assertEquals(16, game.menu.screenType);
        Emulator.choose(0);
        while (game.menu.screenType == 7) {
            Emulator.press(Canvas.KEY_NUM5);
        }
        assertEquals(4, game.menu.screenType);

        // first time: the tutorial; a bad drop there costs nothing and the clock stays at 3:00
        OptionsScreen o = startFromStoryList(game);
        assertFalse(game.endlessMode);
        assertEquals(17, game.menu.screenType);
        assertEquals(69, game.menu.menuItems[0]);
        Emulator.press(Canvas.KEY_NUM5);
        assertFalse(game.paused);
        throwAMiss(game, o);
        // The bad drop in the tutorial costs no energy.
        assertEquals(50, o.healthRemaining);
        // More than 179 s are still left of the 180-second clock.
        assertTrue(o.endTime - System.currentTimeMillis() > 179000L);

        // 0 (cheats) ends the round with 50 hits and combo 23: a pass, gold, a new Story record
        Emulator.press(Canvas.KEY_NUM0);
        Emulator.waitUntil("the results", () -> game.menu.screenType == 10);
        assertEquals(50, game.menu.resultHits);
        assertEquals(23, game.menu.resultCombo);
        assertEquals(9999, game.menu.finalScore);
        assertTrue(game.menu.newRecord);
        assertFalse(game.menu.levelFailed);
        SaveData saved = new SaveData();
        assertTrue(saved.load());
        // Gold is medal level 3. bestScores[2][0] holds the Story record and [2][1] the Endless
        // one, still 0.
        assertEquals(3, saved.medalLevels[1]);
        assertTrue(saved.storyCleared[2]);
        assertEquals(9999, saved.bestScores[2][0]);
        assertEquals(0, saved.bestScores[2][1]);

        // the last Story game won: the congratulation, then the main menu
        Emulator.press(Canvas.KEY_NUM5);
        // Menu 36, the congratulation, follows a win of the last Story game.
        assertEquals(36, game.menu.screenType);
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitUntil("the main menu", () -> game.state == 4 && game.menu.screenType == 0 && game.menu.state == 0);

        // Endless, with the Splash Drop tutorial switched off in Options > Tutorials
        Emulator.choose(2);
        Emulator.choose(2);
        assertEquals(24, game.menu.screenType);
        Emulator.choose(1);
        assertFalse(Game.settings.splashDropTutorialPending);
        Emulator.press(-7);
        Emulator.press(-7);
        Emulator.choose(1);
        assertEquals(5, game.menu.screenType);
        Emulator.choose(2);
        Emulator.waitUntil("the Endless round", () -> game.state == 7 && game.splashDropGame != null && !game.loaderBusy);
        o = game.splashDropGame;
        assertTrue(game.endlessMode);
        // no tutorial and no medal table: the round runs at once, and the 3:00 deadline does not end it
        assertFalse(game.paused);
        // In Endless, endTime passing does not pause or end the round; the 300 ms sleep lets
        // frames run past it.
        o.endTime = System.currentTimeMillis();
        Emulator.sleep(300);
        assertFalse(game.paused);
        // five bad drops use up the energy
        for (int i = 1; i <= 5; i++) {
            throwAMiss(game, o);
            assertEquals(50 - 10 * i, o.healthRemaining);
            assertEquals(0, o.combo);
        }
        Emulator.waitUntil("the results", () -> game.menu.screenType == 10);
        // A score of 0 sets no Endless record.
        assertFalse(game.menu.newRecord);
        assertEquals(0, game.menu.finalScore);
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(31, game.menu.screenType);
        // yes: a new round at full start
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitUntil("the new round", () -> !game.paused);
        assertEquals(50, o.healthRemaining);
        assertEquals(0, o.score);
        Emulator.press(Canvas.KEY_NUM0);
        Emulator.waitUntil("the results", () -> game.menu.screenType == 10);
        assertTrue(game.menu.newRecord);
        assertTrue(saved.load());
        // The Endless record is stored apart and leaves the Story record and medal as they were.
        assertEquals(9999, saved.bestScores[2][1]);
        assertEquals(9999, saved.bestScores[2][0]);
        assertEquals(3, saved.medalLevels[1]);
        // no: back to the Endless list
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(31, game.menu.screenType);
        // -7 answers no.
        Emulator.press(-7);
        Emulator.waitUntil("the Endless list", () -> game.state == 4 && game.menu.screenType == 5);
    }

    @Test
    public void storyLossAtTimeUpOrNoEnergyAsksTryAgain() throws Exception {
        Game game = Emulator.startToMainMenu();
        // Options > Tutorials: Splash Drop off, saved
        Emulator.choose(2);
        Emulator.choose(2);
        Emulator.choose(1);
        SaveData saved = new SaveData();
        assertTrue(saved.load());
        assertFalse(saved.splashDropTutorialPending);
        Emulator.press(-7);
        Emulator.press(-7);
        assertEquals(0, game.menu.screenType);
        // story progress reaches Splash Drop
        Game.settings.highestStoryGame = 2;
        Emulator.choose(0);
        Emulator.choose(0);
        while (game.menu.screenType == 7) {
            Emulator.press(Canvas.KEY_NUM5);
        }

        // the medal goal table, then the round
        OptionsScreen o = startFromStoryList(game);
        assertEquals(18, game.menu.screenType);
        // Menu 18 is the medal goal table, with text 54.
        assertEquals(54, game.menu.menuItems[0]);
        Emulator.press(Canvas.KEY_NUM5);
        assertFalse(game.paused);
        throwAMiss(game, o);
        assertEquals(40, o.healthRemaining);
        assertEquals(0, o.hits);
        // holding the item 10 s drains energy too
        o.drainTimeout = System.currentTimeMillis();
        Emulator.waitUntil("the drain", () -> o.healthRemaining == 30);

        // time up: "Time's up!", then the results of a loss
        o.endTime = System.currentTimeMillis();
        Emulator.waitUntil("time up", () -> game.menu.screenType == 17 && game.menu.menuItems[0] == 101);
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(10, game.menu.screenType);
        assertTrue(game.menu.levelFailed);
        assertFalse(game.menu.newRecord);
        assertTrue(saved.load());
        // A loss neither clears the game nor gives a medal.
        assertFalse(saved.storyCleared[2]);
        assertEquals(0, saved.medalLevels[1]);
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(31, game.menu.screenType);

        // yes: the same game again from its start, with the medal table
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitUntil("the medal table", () -> game.menu.screenType == 18);
        assertEquals(50, o.healthRemaining);
        // A retry restarts the clock: more than 170 s remain.
        assertTrue(o.endTime - System.currentTimeMillis() > 170000L);
        Emulator.press(Canvas.KEY_NUM5);
        // no energy left ends it before the time
        for (int i = 0; i < 5; i++) {
            throwAMiss(game, o);
        }
        Emulator.waitUntil("the results", () -> game.menu.screenType == 10);
        assertTrue(game.menu.levelFailed);
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(31, game.menu.screenType);
        // no: back to the Story list, where Splash Drop is still not open in Endless
        Emulator.press(-7);
        Emulator.waitUntil("the Story list", () -> game.state == 4 && game.menu.screenType == 4);
        // Splash Drop stays uncleared, so it is still not open in Endless.
        assertFalse(Game.settings.storyCleared[2]);
    }
}
