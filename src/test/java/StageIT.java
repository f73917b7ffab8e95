import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** Photo Shoot (state 6): the wardrobe, the four locations, the results, the retry and the records. */
public class StageIT {
    @Test
    public void storyWithRetryThenEndlessToItsEnd() throws Exception {
        Game game = Emulator.startToMainMenu();
        // Story -> New story -> its intro -> the Story list, with Order Up taken as won
        Emulator.choose(0);
        Emulator.waitUntil("the Story menu", () -> game.menu.screenType == 16);
        Emulator.choose(0);
        Emulator.waitUntil("the story intro", () -> game.menu.screenType == 7);
        // The number of presses depends on how many pages the intro has, so press until the screen
        // changes.
        while (game.menu.screenType == 7) {
            Emulator.press(Canvas.KEY_NUM5);
        }
        Emulator.waitUntil("the Story list", () -> game.menu.screenType == 4 && game.menu.state == 0);
        // Must be set before choosing item 1, or Photo Shoot would still be locked.
        Game.settings.highestStoryGame = 1;
        Emulator.choose(1);
        Emulator.waitUntil("the Photo Shoot intro", () -> game.menu.screenType == 28);
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitUntil("the wardrobe help", () -> game.state == 6 && messageShown(19));
        assertFalse(game.endlessMode);
        Emulator.press(Canvas.KEY_NUM5);

        // wardrobe: row 2 needs an Order Up medal; row 1 is open and recolours the model
        Emulator.press(Canvas.KEY_NUM8);
        Emulator.press(Canvas.KEY_NUM8);
        Emulator.press(Canvas.KEY_NUM5);
        // Message 20 is the notice about the locked row; the next 5 dismisses it.
        assertTrue(messageShown(20));
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.press(Canvas.KEY_NUM2);
        // Kept to check that recolouring replaces the image object rather than changing it in
        // place.
        Image model = game.photoShootGame.modelImage;
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(1, game.introScreen.colorRow);
        assertNotSame(model, game.photoShootGame.modelImage);

        // the left soft key starts the shoot at location 1 (goal 1000)
        Emulator.press(-6);
        Emulator.waitUntil("location 1", () -> messageShown(11));
        assertEquals(0, game.photoShootGame.level);
        Emulator.press(Canvas.KEY_NUM5);
        // Four good photos are enough to clear goal 1000.
        playLocation(4);
        reviewUntil(11);
        assertEquals(1, game.photoShootGame.level);
        Emulator.press(Canvas.KEY_NUM5);

        // location 2 (goal 1500): one good photo and three lost ones fail it
        int before = game.photoShootGame.score;
        playLocation(1);
        reviewUntil(10);
        // Item 41 marks a failed location, as against 108 for a win.
        assertEquals(41, game.menu.menuItems[0]);
        // The results count this attempt's 1000, but a failed location adds nothing to the kept
        // score.
        assertEquals(before + 1000, game.menu.finalScore);
        assertEquals(before, game.photoShootGame.score);
        Emulator.press(Canvas.KEY_NUM5);
        assertTrue(messageShown(31));
        // yes: the same location again
        Emulator.press(Canvas.KEY_NUM5);
        // Loading done and all four shots back means the location has been reset for the retry.
        Emulator.waitUntil("the retry", () -> !game.loaderBusy && !game.paused && game.photoShootGame.shotsLeft == 4);
        assertEquals(1, game.photoShootGame.level);
        assertEquals(before, game.photoShootGame.score);
        playLocation(4);
        reviewUntil(12);
        Emulator.press(Canvas.KEY_NUM5);
        playLocation(4);
        reviewUntil(13);
        Emulator.press(Canvas.KEY_NUM5);
        playLocation(4);
        reviewUntil(10);
        // won: "well done", a new record, the Splash Drop story and the Photo Shoot Endless opened
        assertEquals(108, game.menu.menuItems[0]);
        assertTrue(game.menu.newRecord);
        int storyScore = game.photoShootGame.score;
        SaveData saved = new SaveData();
        assertTrue(saved.load());
        // The won story step opens the next one, so the highest story game becomes 2.
        assertEquals(2, saved.highestStoryGame);
        assertTrue(saved.storyCleared[1]);
        assertEquals(storyScore, saved.bestScores[1][0]);
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitUntil("the Story list", () -> game.state == 4 && game.menu.screenType == 4 && game.menu.state == 0);

        // Endless: back to the main menu, Endless list item 1 starts at once
        Emulator.press(-7);
        Emulator.press(-7);
        Emulator.waitUntil("the main menu", () -> game.menu.screenType == 0);
        Emulator.choose(1);
        Emulator.waitUntil("the Endless list", () -> game.menu.screenType == 5);
        Emulator.choose(1);
        Emulator.waitUntil("the wardrobe help", () -> game.state == 6 && messageShown(19));
        assertTrue(game.endlessMode);
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.press(-6);
        Emulator.waitUntil("location 1", () -> messageShown(11));
        // each location's intro is message 11, 11, 12, 13; the results after the fourth are 10
        for (int location = 0; location < 4; location++) {
            Emulator.press(Canvas.KEY_NUM5);
            playLocation(4);
            // After location l the next intro is message 11 + l: 11, 12, 13, then results 10 after
            // the fourth.
            reviewUntil(location < 3 ? 11 + location : 10);
        }
        assertEquals(41, game.menu.menuItems[0]);
        int endlessScore = game.photoShootGame.score;
        saved = new SaveData();
        assertTrue(saved.load());
        // An Endless run keeps its own record and leaves the story record alone.
        assertEquals(storyScore, saved.bestScores[1][0]);
        assertEquals(endlessScore, saved.bestScores[1][1]);
        Emulator.press(Canvas.KEY_NUM5);
        assertTrue(messageShown(31));
        // no: back to the Endless list
        Emulator.press(-7);
        Emulator.waitUntil("the Endless list", () -> game.state == 4 && game.menu.screenType == 5);
    }

    /** A message of the given type is up over the paused game. */
    private static boolean messageShown(int type) {
        Game game = Emulator.game;
        // The screen type alone is not enough, since menu screens use the same numbers while the
        // game is not paused.
        return game.paused && game.inGameMenu && game.menu.state == 1 && game.menu.screenType == type;
    }

    /** Takes the given number of good photos and lets the 10-second shot timer run out for the rest. */
    private static void playLocation(int goodShots) {
        Game game = Emulator.game;
        for (int shot = 0; shot < 4; shot++) {
            // Each shot, whether taken or lost, uses one of the shots left, so the drop below this
            // count marks its end.
            int lives = game.photoShootGame.shotsLeft;
            Emulator.waitUntil("the camera", () -> !game.paused && game.photoShootGame.phase == 0);
            if (shot < goodShots) {
                // a good frame that the next pose change (every 350 ms) does not spoil; the shot
                // timer is held meanwhile, so that no shot is lost however long the frame takes
                Emulator.waitUntil("a good frame", () -> {
                    game.photoShootGame.shotDeadline = System.currentTimeMillis() + 10000L;
                    return !game.paused && game.photoShootGame.rateShot() > 270
                            && game.photoShootGame.nextPoseFrameTime - System.currentTimeMillis() > 150;
                }, 30000);
                Emulator.press(Canvas.KEY_NUM5);
            } else {
                // A deadline of now makes the timer run out at once, so a lost shot costs no
                // 10-second wait.
                game.photoShootGame.shotDeadline = System.currentTimeMillis();
            }
            Emulator.waitUntil("the shot", () -> game.photoShootGame.shotsLeft < lives);
        }
    }

    /** Steps through the photo review and the summary with 5 until the given message shows. */
    private static void reviewUntil(int type) {
        while (!messageShown(type)) {
            Emulator.press(Canvas.KEY_NUM5);
        }
    }
}
