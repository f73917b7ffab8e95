import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Start, first-run setup, the main menu and exit. */
public class StartIT {
    @Test
    public void firstRunChoosesLanguageThenMenuThenExit() throws Exception {
        Game game = Emulator.startToLanguageList();
        // Two valid languages means two flags on the list.
        assertEquals(2, game.validLanguageCount);
        // the back key does nothing on the first-run list
        Emulator.press(-7);
        // Still the language list after back.
        assertEquals(23, game.menu.screenType);
        // Russian: the second flag
        Emulator.choose(1);
        Emulator.waitUntil("the sound question", () -> game.menu.screenType == 34);
        assertEquals(1, Game.settings.currentLanguage);
        assertTrue(Game.settings.languageChosen);
        SaveData saved = new SaveData();
        assertTrue(saved.load());
        assertEquals(1, saved.currentLanguage);
        assertTrue(saved.languageChosen);
        // the texts were reloaded in Russian
        assertTrue(game.texts[7].matches(".*[\u0400-\u04FF].*"));

        // yes: sound on
        Emulator.press(-6);
        Emulator.waitUntil("the main menu", () -> game.menu.screenType == 0 && game.menu.state == 0);
        assertTrue(Game.settings.soundVibrationOn[0]);
        // five items and the portal item; the cursor wraps both ways
        assertEquals(6, game.menu.menuItems.length);
        // From the top item, up wraps to the last of the six, index 5.
        Emulator.press(Canvas.KEY_NUM2);
        assertEquals(5, game.menu.cursor);
        Emulator.press(Canvas.KEY_NUM8);
        assertEquals(0, game.menu.cursor);

        // the right soft key asks to exit; yes ends the MIDlet
        Emulator.press(-7);
        // Screen 26 is the exit question.
        assertEquals(26, game.menu.screenType);
        Emulator.press(-6);
        Emulator.waitUntil("the game loop ends", () -> !game.running);
        assertFalse(game.running);
    }
}
