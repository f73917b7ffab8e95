import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Options (sound and vibration, tutorials, language, reset) and what the RMS record "prefs" keeps
 * of settings and progress for the next start.
 */
public class SettingsIT {

    private static Game toOptions() throws Exception {
        Game game = Emulator.startToMainMenu();
        // Item 2 of the main menu.
        Emulator.choose(2);
        Emulator.waitUntil("Options", () -> game.menu.screenType == 1 && game.menu.state == 0);
        return game;
    }

    /** What the next start reads, as Game's constructor does. */
    private static SaveData nextStart() {
        // A fresh SaveData read from the record; load must report success.
        SaveData saved = new SaveData();
        assertTrue(saved.load());
        return saved;
    }

    @Test
    public void optionsAreSavedAndKeptForTheNextStart() throws Exception {
        Game game = toOptions();
        // sound, vibration, tutorials, reset, language
        assertEquals(5, game.menu.menuItems.length);

        Emulator.choose(0);
        assertTrue(Game.settings.soundVibrationOn[0]);
        Emulator.choose(1);
        assertFalse(Game.settings.soundVibrationOn[1]);

        Emulator.choose(2);
        Emulator.waitUntil("the tutorials", () -> game.menu.screenType == 24);
        Emulator.choose(0);
        // Both tutorials switched off.
        Emulator.choose(1);
        assertFalse(Game.settings.orderUpTutorialPending);
        assertFalse(Game.settings.splashDropTutorialPending);
        Emulator.press(-7);
        assertEquals(1, game.menu.screenType);

        Emulator.choose(4);
        assertEquals(1, Game.settings.currentLanguage);
        // At least one character in the Cyrillic block once language 1's texts are loaded.
        assertTrue(game.texts[9].matches(".*[\u0400-\u04FF].*"));

        // what a restart reads: Game's constructor loads the record and the saved language's texts
        Game restarted = new Game(GMIDlet.instance);
        assertTrue(restarted.texts[9].matches(".*[\u0400-\u04FF].*"));
        // After the constructor Game.settings holds the loaded values: sound, on in this run,
        // reads off.
        SaveData saved = Game.settings;
        // sound is asked again at every start
        assertFalse(saved.soundVibrationOn[0]);
        assertFalse(saved.soundVibrationOn[1]);
        assertFalse(saved.orderUpTutorialPending);
        assertFalse(saved.splashDropTutorialPending);
        assertEquals(1, saved.currentLanguage);
        // Set by choosing a language in Options.
        assertTrue(saved.languageChosen);
    }

    @Test
    public void languageCyclesAndResetClearsOnlyProgress() throws Exception {
        Game game = toOptions();
        String english = game.texts[9];
        // each press moves on; with two languages the second press is back to the first
        Emulator.choose(4);
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(0, Game.settings.currentLanguage);
        assertEquals(english, game.texts[9]);
        // The language is written at once.
        assertEquals(0, nextStart().currentLanguage);

        // Every field set and saved, so the reset shows which it clears and which it keeps.
        SaveData s = Game.settings;
        s.soundVibrationOn[0] = true;
        s.soundVibrationOn[1] = false;
        s.currentLanguage = 1;
        s.orderUpTutorialPending = false;
        s.splashDropTutorialPending = false;
        s.storyStarted = true;
        s.highestStoryGame = 2;
        for (int i = 0; i < 3; i++) {
            s.storyCleared[i] = true;
            s.bestScores[i][0] = 100 + i;
            s.bestScores[i][1] = 200 + i;
        }
        s.medalLevels[0] = 3;
        s.medalLevels[1] = 2;
        s.save();

        // the right soft key cancels
        Emulator.choose(3);
        Emulator.waitUntil("the reset question", () -> game.menu.screenType == 30);
        Emulator.press(-7);
        assertEquals(1, game.menu.screenType);
        // Cancelling wrote nothing.
        assertEquals(2, nextStart().highestStoryGame);

        Emulator.choose(3);
        Emulator.waitUntil("the reset question", () -> game.menu.screenType == 30);
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(1, game.menu.screenType);
        SaveData saved = nextStart();
        assertEquals(0, saved.highestStoryGame);
        assertFalse(saved.storyStarted);
        for (int i = 0; i < 3; i++) {
            assertFalse(saved.storyCleared[i]);
            assertEquals(0, saved.bestScores[i][0]);
            assertEquals(0, saved.bestScores[i][1]);
        }
        assertEquals(0, saved.medalLevels[0]);
        assertEquals(0, saved.medalLevels[1]);
        // Reset makes both tutorials pending again.
        assertTrue(saved.orderUpTutorialPending);
        assertTrue(saved.splashDropTutorialPending);
        // kept: vibration, language (and sound, for this run)
        assertFalse(saved.soundVibrationOn[1]);
        assertEquals(1, saved.currentLanguage);
        assertTrue(saved.languageChosen);
        // Sound stays on in memory only.
        assertTrue(Game.settings.soundVibrationOn[0]);
    }
}
