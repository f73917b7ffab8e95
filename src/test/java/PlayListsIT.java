import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Story and Endless lists, their locks, a new story over an old one, and the records screen. */
public class PlayListsIT {
    /** Saves progress as a finished round would, for the lists to read. */
    static void saveProgress(int highestStoryGame, boolean... storyCleared) {
        // storyStarted too, so the Story menu shows two items.
        Game.settings.storyStarted = true;
        Game.settings.highestStoryGame = highestStoryGame;
        // Only as many flags as given are copied; later ones keep their value; more than
        // storyCleared holds throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < storyCleared.length; i++) {
            Game.settings.storyCleared[i] = storyCleared[i];
        }
        // Written to RMS, as a finished round would.
        Game.settings.save();
    }

    /** Waits until the game has loaded and shows its first message. */
    static void waitForTheRound(Game game) {
        // 30 s allowed for the load; the first message is up while the game is paused.
        Emulator.waitUntil("the round is loaded", () -> game.orderUpGame != null && game.paused && game.menu.state == 1, 30000);
    }

    /** Pages through the story intro (message 7) to the Story list. */
    static void closeStoryIntro(Game game) {
        while (game.menu.screenType == 7) {
            Emulator.press(Canvas.KEY_NUM5);
        }
    }

    /** The text of the message on screen, with its line breaks as spaces. */
    static String message(Game game) {
        return lines(game.menu.text);
    }

    /** A text with its line breaks ('|', where wrapping also puts them) as spaces. */
    static String lines(String text) {
        // Every '|' becomes a space, so wrapped and unwrapped text compare equal.
        return text.replace('|', ' ');
    }

    @Test
    public void storyOpensOnlyTheFirstGameUntilItIsWon() throws Exception {
        Game game = Emulator.startToMainMenu();
        Emulator.choose(0);
        // no story yet: only "New story"
        assertEquals(16, game.menu.screenType);
        // Only "New story" while no story exists.
        assertEquals(1, game.menu.menuItems.length);
        Emulator.choose(0);
        assertEquals(7, game.menu.screenType);
        SaveData saved = new SaveData();
        assertTrue(saved.load());
        // New story saves storyStarted at once, before the intro is closed.
        assertTrue(saved.storyStarted);
        closeStoryIntro(game);
        assertEquals(4, game.menu.screenType);
        // The Story list's title; the Endless list's is 8.
        assertEquals(7, game.menu.titleId);

        // Photo Shoot is locked until Order Up is won; back is ignored on the notice
        Emulator.choose(1);
        assertEquals(20, game.menu.screenType);
        // The notice is texts[77], the name of the game to win first (texts[25 + game]), a space
        // and texts[96].
        assertEquals(lines(game.texts[77] + game.texts[25] + " " + game.texts[96]), message(game));
        Emulator.press(-7);
        assertEquals(20, game.menu.screenType);
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(4, game.menu.screenType);
        // The cursor is back on the locked game.
        assertEquals(1, game.menu.cursor);

        // Order Up: its intro, back to the list, then the intro again and 5 starts it in Story
        Emulator.choose(0);
        assertEquals(27, game.menu.screenType);
        assertEquals(lines(game.texts[33]), message(game));
        Emulator.press(-7);
        assertEquals(4, game.menu.screenType);
        Emulator.choose(0);
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitUntil("Order Up", () -> game.state == 5);
        // Started from Story: not the Endless rules.
        assertFalse(game.endlessMode);
        waitForTheRound(game);
    }

    @Test
    public void storyProgressOpensLaterGamesAndNewStoryClearsIt() throws Exception {
        Game game = Emulator.startToMainMenu();
        // Order Up and Photo Shoot won, progress 2; medals and a record are set on top and saved
        // again.
        saveProgress(2, true, true, false);
        Game.settings.medalLevels[0] = 3;
        Game.settings.medalLevels[1] = 1;
        Game.settings.bestScores[0][0] = 700;
        Game.settings.save();

        // "Continue" leads to the list; with progress 2 Splash Drop opens with its intro
        Emulator.choose(0);
        // Item 0 "New story", item 1 "Continue".
        assertEquals(2, game.menu.menuItems.length);
        Emulator.choose(1);
        assertEquals(4, game.menu.screenType);
        // Splash Drop opens because highestStoryGame is 2.
        Emulator.choose(2);
        assertEquals(29, game.menu.screenType);
        Emulator.press(-7);
        // The first back leaves the intro, the second the list.
        Emulator.press(-7);
        assertEquals(16, game.menu.screenType);

        // "New story" over a story asks first; back keeps everything
        Emulator.choose(0);
        assertEquals(33, game.menu.screenType);
        Emulator.press(-7);
        assertEquals(16, game.menu.screenType);
        // Unchanged in memory: back cleared nothing.
        assertEquals(2, Game.settings.highestStoryGame);

        // yes clears story progress and medals (not the Endless unlocks or records), saved
        Emulator.choose(0);
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(7, game.menu.screenType);
        SaveData saved = new SaveData();
        assertTrue(saved.load());
        assertEquals(0, saved.highestStoryGame);
        assertEquals(0, saved.medalLevels[0]);
        assertEquals(0, saved.medalLevels[1]);
        // The won flags are the Endless unlocks, so they stay.
        assertTrue(saved.storyCleared[1]);
        assertEquals(700, saved.bestScores[0][0]);
        closeStoryIntro(game);
        assertEquals(4, game.menu.screenType);
        Emulator.choose(2);
        assertEquals(20, game.menu.screenType);
        // the notice names the game to win first: Photo Shoot
        assertEquals(lines(game.texts[77] + game.texts[26] + " " + game.texts[96]), message(game));
        Emulator.press(Canvas.KEY_NUM5);
        // back: the list, then "Story" (rebuilt with "Continue"), then the main menu
        Emulator.press(-7);
        assertEquals(16, game.menu.screenType);
        // New story saved storyStarted again, so "Continue" is back.
        assertEquals(2, game.menu.menuItems.length);
        Emulator.press(-7);
        assertEquals(0, game.menu.screenType);
    }

    @Test
    public void endlessStartsOnlyGamesWonInStory() throws Exception {
        Game game = Emulator.startToMainMenu();
        // Progress 1: Photo Shoot open in Story, only Order Up won.
        saveProgress(1, true, false, false);
        Emulator.choose(1);
        assertEquals(5, game.menu.screenType);
        assertEquals(8, game.menu.titleId);
        // Photo Shoot is open in Story but not won: locked here, the notice names it
        Emulator.choose(1);
        assertEquals(20, game.menu.screenType);
        assertEquals(lines(game.texts[77] + game.texts[26] + " " + game.texts[96]), message(game));
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(5, game.menu.screenType);
        // Order Up was won: it starts at once with the Endless rules
        Emulator.choose(0);
        Emulator.waitUntil("Order Up", () -> game.state == 5);
        assertTrue(game.endlessMode);
        waitForTheRound(game);
    }

    @Test
    public void recordsShowEachGamesBestStoryAndEndlessScore() throws Exception {
        Game game = Emulator.startToMainMenu();
        for (int i = 0; i < 3; i++) {
            // Distinct values per cell: game i has Story 100 + i and Endless 200 + i, so each
            // drawn number shows its game and column.
            Game.settings.bestScores[i][0] = 100 + i;
            Game.settings.bestScores[i][1] = 200 + i;
        }
        Game.settings.save();
        Emulator.choose(4);
        assertEquals(6, game.menu.screenType);
        // Game 2's two records are the strings waited for before the drawn list is taken.
        List<String> drawn = drawnTexts(game, "Story 102", "Endless 202");
        for (int i = 0; i < 3; i++) {
            // The game names, texts[25] to texts[27], are drawn centred.
            assertTrue(drawn.toString(), drawn.contains("centre " + game.texts[25 + i]));
            assertTrue(drawn.toString(), drawn.contains("Story " + (100 + i)));
            assertTrue(drawn.toString(), drawn.contains("Endless " + (200 + i)));
        }
        // 5 does nothing; back returns to the main menu
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(6, game.menu.screenType);
        Emulator.press(-7);
        assertEquals(0, game.menu.screenType);
        // The cursor is back on the records item.
        assertEquals(4, game.menu.cursor);
    }

    /**
     * Renders the menu screen and returns the strings it draws, each with the column it is drawn
     * in: "Story" (left), "Endless" (right) or "centre". The game thread shares the font's drawing
     * target, so this renders again until the expected strings are seen.
     */
    static List<String> drawnTexts(Game game, String... expected) {
        List<String> drawn = new ArrayList<>();
        // Up to 10 renders 20 ms apart, about 200 ms; the last list is returned even if the
        // strings never appear, so the caller's assertion prints it.
        for (int attempt = 0; attempt < 10; attempt++) {
            drawn.clear();
            game.menu.render(new Graphics() {
                public void drawString(String s, int x, int y, int anchor) {
                    // RIGHT is tested first; an anchor with neither RIGHT nor LEFT counts as
                    // centre.
                    String column = (anchor & RIGHT) != 0 ? "Endless " : (anchor & LEFT) != 0 ? "Story " : "centre ";
                    drawn.add(column + s);
                }

                public void setClip(int x, int y, int w, int h) {
                }

                public void clipRect(int x, int y, int w, int h) {
                }

                // A 128 by 128 clip at the origin for code that reads it; nothing is clipped.
                public int getClipX() {
                    return 0;
                }

                public int getClipY() {
                    return 0;
                }

                public int getClipWidth() {
                    return 128;
                }

                public int getClipHeight() {
                    return 128;
                }

                public void drawImage(Image img, int x, int y, int anchor) {
                }

                public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {
                }

                public void fillRect(int x, int y, int w, int h) {
                }

                public void drawRect(int x, int y, int w, int h) {
                }

                public void drawLine(int x1, int y1, int x2, int y2) {
                }

                public void setColor(int rgb) {
                }

                public int getColor() {
                    return 0;
                }

                public void setFont(Font font) {
                }
            });
            boolean all = true;
            for (String s : expected) {
                // Stays false once any expected string is missing.
                all &= drawn.contains(s);
            }
            if (all) {
                break;
            }
            Emulator.sleep(20);
        }
        return drawn;
    }
}
