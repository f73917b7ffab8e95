/*
 * Plays a Splash Drop Story round in the emulator through its tutorial, three hits, one miss and
 * time up, checking each score step and what was saved. throwAHit polls the live OptionsScreen
 * fields until the swinging item lies over a raised target of the next item's colour, then presses
 * 5 and waits for the throw to end. The test reads both the in-memory round and a SaveData loaded
 * fresh from storage.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Splash Drop hits: the combo's scoring, and the tutorial ending at the first hit. */
public class OptionsGameHitsIT {

    /** Drops the item when it swings over a raised target of its own colour. */
    static void throwAHit(Game game, OptionsScreen o) {
        Emulator.waitUntil("a target to hit", () -> {
            // Skip polls while paused, during a throw or while a splash shows.
            if (game.paused || o.throwPhase != 0 || o.showSplash) {
                return false;
            }
            int x = OptionsGameIT.swingX(game, o);
            for (int i = 0; i < 5; i++) {
                // Centre of hole i, the point swingX is measured against.
                int centre = o.holePositions[i].posX - (o.holes[i].frameW >> 1);
                // Example: with a target frame 20 wide the item must be within 8 px of that
                // centre, tighter than throwAMiss's margin of 10 plus half the width.
                if (o.holeStates[i] == 2 && o.targetTypes[i] == o.nextType
                        && Math.abs(x - centre) <= (o.targetAnims[0].frameW >> 1) - 2) {
                    return true;
                }
            }
            return false;
        });
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitUntil("the throw ends", () -> o.throwPhase == 0 || game.paused);
    }

    @Test
    public void hitsScoreTheComboAndTheTutorialEndsAtTheFirst() throws Exception {
        Game game = Emulator.startToMainMenu();
        // Story progress 2 opens Splash Drop without the cheat code, while its tutorial is still
        // pending from the first run.
        Game.settings.highestStoryGame = 2;
        Emulator.choose(0);
        Emulator.choose(0);
        // Confirm each page of the story intro.
        while (game.menu.screenType == 7) {
            Emulator.press(Canvas.KEY_NUM5);
        }
        OptionsScreen o = OptionsGameIT.startFromStoryList(game);
        assertEquals(69, game.menu.menuItems[0]);
        Emulator.press(Canvas.KEY_NUM5);
        // the tutorial's first hit scores nothing and ends it, cleared and saved
        throwAHit(game, o);
        Emulator.waitUntil("the tutorial end", () -> game.menu.screenType == 17 && game.menu.menuItems[0] == 70);
        assertEquals(0, o.hits);
        assertEquals(0, o.score);
        SaveData saved = new SaveData();
        assertTrue(saved.load());
        assertFalse(saved.splashDropTutorialPending);
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(18, game.menu.screenType);
        Emulator.press(Canvas.KEY_NUM5);

        // each hit: combo + 1, energy + combo, score + 100 x combo
        int score = 0;
        int energy = 50;
        // Trace: combos 1, 2, 3 give scores 100, 300, 600 and energy 51, 53, 56.
        for (int combo = 1; combo <= 3; combo++) {
            throwAHit(game, o);
            score += 100 * combo;
            energy += combo;
            assertEquals(combo, o.hits);
            assertEquals(combo, o.combo);
            assertEquals(score, o.score);
            assertEquals(energy, o.healthRemaining);
        }
        assertEquals(3, o.bestCombo);
        OptionsGameIT.throwAMiss(game, o);
        assertEquals(0, o.combo);
        // The miss resets the combo and costs 10 energy, 56 to 46.
        assertEquals(energy - 10, o.healthRemaining);
        assertEquals(score, o.score);

        // time up: a loss that still sets the Story record
        o.endTime = System.currentTimeMillis();
        Emulator.waitUntil("time up", () -> game.menu.screenType == 17 && game.menu.menuItems[0] == 101);
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(10, game.menu.screenType);
        assertEquals(3, game.menu.resultHits);
        assertEquals(3, game.menu.resultCombo);
        assertEquals(score, game.menu.finalScore);
        assertTrue(game.menu.newRecord);
        assertTrue(game.menu.levelFailed);
        // Reload from storage to see what the results wrote: the best Story score with no medal.
        assertTrue(saved.load());
        assertEquals(score, saved.bestScores[2][0]);
        assertEquals(0, saved.medalLevels[1]);
    }
}
