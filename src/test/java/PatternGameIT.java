import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Order Up (state 5): tutorial, a Story round won and one lost, an Endless round to its end, results and retry. */
public class PatternGameIT {
    /**
     * Static so the helper methods below can reach the running game.
     */
    static Game game;

    @Test
    public void storyWinThenLossThenEndlessToTheEnd() throws Exception {
        game = Emulator.startToMainMenu();
        // Story -> New story -> intro text -> the Story list, where only Order Up is open
        Emulator.choose(0);
        Emulator.waitUntil("menu 16", () -> game.menu.screenType == 16);
        Emulator.choose(0);
        Emulator.waitUntil("the story intro", () -> game.menu.screenType == 7);
        confirmWhile(7);
        Emulator.waitUntil("the Story list", () -> game.menu.screenType == 4 && game.menu.state == 0);
        assertEquals(0, Game.settings.highestStoryGame);
        // Story item 0 is Order Up; its intro is menu 27 + 0.
        startFromList(0, true);

        // first time: the tutorial, one row at a time; its order does not count
        assertTrue(Game.settings.orderUpTutorialPending);
        for (int row = 0; row < 3; row++) {
            waitMessage(17);
            // Each tutorial row has its own message text: 50, 51, 52, then 53 at the end.
            assertEquals(50 + row, game.menu.menuItems[1]);
            Emulator.press(Canvas.KEY_NUM5);
            int row0 = row;
            // The tutorial hint for row r is step 2r + 1. The cursor already sits on lane 1's
            // wanted value, so FIRE alone sets the row.
            Emulator.waitUntil("the tutorial hint", () -> !game.paused && level().tutorialStep == row0 * 2 + 1 && level().hintVisible);
            // the hint points at the wanted value of this row; FIRE sets it
            assertEquals(row, level().selectedRow);
            assertEquals(level().lanes[1].pattern[row], level().cursorPos);
            Emulator.action(Canvas.FIRE);
        }
        waitMessage(17);
        assertEquals(53, game.menu.menuItems[1]);
        Emulator.press(Canvas.KEY_NUM5);
        // then the medal goal table, once the tutorial flag is cleared and saved
        waitMessage(18);
        // The saved flag is already off by the time the medal table shows.
        assertFalse(saved().orderUpTutorialPending);
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(0, level().hits);
        assertEquals(0, level().score);

        // an order set with the joystick: UP/DOWN pick the row, LEFT/RIGHT the value, FIRE sets it
        int lane = waitOrder();
        int[] order = level().lanes[lane].pattern.clone();
        for (int row = 0; row < 3; row++) {
            while (level().selectedRow != row) Emulator.action(Canvas.DOWN);
            while (level().cursorPos != order[row]) Emulator.action(Canvas.RIGHT);
            if (row == 2) {
                // Only the FIRE that completes the third row serves the order, so the scoring is
                // checked on that one.
                checkScoring(lane, () -> Emulator.action(Canvas.FIRE));
            } else {
                Emulator.action(Canvas.FIRE);
            }
        }
        assertEquals(1, level().hits);

        // a wrong order: the cross and one life lost, nothing scored
        int score = level().score;
        waitOrder();
        setRows(noOrder());
        // inputSlots[2] back to -1 means the rows were cleared after the order was judged.
        Emulator.waitUntil("the order is judged", () -> level().inputSlots[2] == -1);
        // Rounds start with 6 lives, and a wrong order costs one.
        assertEquals(5, level().lives);
        assertNotNull(level().wrongInput);
        assertEquals(score, level().score);
        assertEquals(1, level().hits);

        // serve the rest with the digit keys: the right customer joins at 6, the left one at 18
        boolean saw14 = false, saw15 = false;
        while (level().hits < 26) {
            // Any message is confirmed with 5 before serving goes on.
            if (game.paused) {
                saw14 |= game.menu.screenType == 14 && level().hits == 6 && level().lanes[2].state != -1;
                saw15 |= game.menu.screenType == 15 && level().hits == 18 && level().lanes[0].state != -1;
                Emulator.press(Canvas.KEY_NUM5);
                continue;
            }
            lane = waitOrder();
            int l = lane;
            checkScoring(lane, () -> setRows(level().lanes[l].pattern.clone()));
        }
        assertTrue(saw14);
        assertTrue(saw15);
        assertTrue(level().maxStreak >= 8);

        // time up (the clock moved on by five minutes), then the results: a win with the bronze medal
        level().startMs -= 300000L;
        waitMessage(17);
        assertEquals(101, game.menu.menuItems[1]);
        Emulator.press(Canvas.KEY_NUM5);
        waitResults();
        int hits = level().hits;
        // Fewer than 40 hits is still a win with bronze: text 108 and medal level 1.
        assertTrue(hits < 40);
        assertEquals(108, game.menu.menuItems[1]);
        assertEquals(hits, game.menu.resultHits);
        assertEquals(level().maxStreak, game.menu.resultCombo);
        assertEquals(level().score, game.menu.finalScore);
        assertTrue(game.menu.newRecord);
        int record = level().score;
        SaveData saved = saved();
        // Winning Order Up raises progress to 1, which opens the next Story game.
        assertEquals(1, saved.highestStoryGame);
        assertTrue(saved.storyCleared[0]);
        assertEquals(1, saved.medalLevels[0]);
        assertEquals(record, saved.bestScores[0][0]);
        assertEquals(0, saved.bestScores[0][1]);
        // back to the Story list with Photo Shoot open
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitUntil("the Story list", () -> game.state == 4 && game.menu.screenType == 4 && game.menu.state == 0);
        assertEquals(1, Game.settings.highestStoryGame);

        // again, lost at time up: no record, the medal is kept, "try again?" and no returns to the list
        startFromList(0, true);
        waitMessage(18);
        Emulator.press(Canvas.KEY_NUM5);
        level().startMs -= 300000L;
        waitMessage(17);
        Emulator.press(Canvas.KEY_NUM5);
        waitResults();
        // Text 41 is the loss result.
        assertEquals(41, game.menu.menuItems[1]);
        assertFalse(game.menu.newRecord);
        Emulator.press(Canvas.KEY_NUM5);
        waitMessage(31);
        Emulator.press(-7);
        Emulator.waitUntil("the Story list", () -> game.state == 4 && game.menu.screenType == 4 && game.menu.state == 0);
        saved = saved();
        // A later loss keeps the earlier medal and Story record.
        assertEquals(1, saved.medalLevels[0]);
        assertEquals(record, saved.bestScores[0][0]);
        assertEquals(1, saved.highestStoryGame);

        // Endless: Order Up is open there now
        Emulator.press(-7);
        Emulator.waitUntil("menu 16", () -> game.menu.screenType == 16 && game.menu.state == 0);
        Emulator.press(-7);
        Emulator.waitUntil("the main menu", () -> game.menu.screenType == 0 && game.menu.state == 0);
        Emulator.choose(1);
        Emulator.waitUntil("the Endless list", () -> game.menu.screenType == 5 && game.menu.state == 0);
        startFromList(0, false);
        assertTrue(game.endlessMode);
        waitMessage(21);
        assertEquals(1, level().level);
        // Endless level 1 wants 20 orders and level 2 wants 22.
        assertEquals(20, level().levelGoal);
        Emulator.press(Canvas.KEY_NUM5);
        // level 1 done after 20 orders: level 2 wants 22
        while (game.menu.screenType != 21 || !game.paused) {
            lane = waitOrder();
            int l = lane;
            checkScoring(lane, () -> setRows(level().lanes[l].pattern.clone()));
        }
        assertEquals(2, level().level);
        assertEquals(22, level().levelGoal);
        assertEquals(0, level().levelHits);
        // hits keeps counting across levels while levelHits restarts at 0.
        assertEquals(20, level().hits);
        Emulator.press(Canvas.KEY_NUM5);
        // six wrong orders end it
        loseAllLives();
        waitResults();
        assertEquals(41, game.menu.menuItems[1]);
        assertEquals(20, game.menu.resultHits);
        // The first Endless score is a new record, kept apart from the Story one.
        assertTrue(game.menu.newRecord);
        int endlessRecord = level().score;
        saved = saved();
        assertEquals(endlessRecord, saved.bestScores[0][1]);
        assertEquals(record, saved.bestScores[0][0]);
        // yes: the round starts over
        Emulator.press(Canvas.KEY_NUM5);
        waitMessage(31);
        Emulator.press(Canvas.KEY_NUM5);
        waitMessage(21);
        // A retry restores 6 lives, score 0, hits 0 and level 1.
        assertEquals(6, level().lives);
        assertEquals(0, level().score);
        assertEquals(0, level().hits);
        assertEquals(1, level().level);
        Emulator.press(Canvas.KEY_NUM5);
        // lost at once: no new record; no goes back to the Endless list
        loseAllLives();
        waitResults();
        assertFalse(game.menu.newRecord);
        Emulator.press(Canvas.KEY_NUM5);
        waitMessage(31);
        Emulator.press(-7);
        Emulator.waitUntil("the Endless list", () -> game.state == 4 && game.menu.screenType == 5 && game.menu.state == 0);
        assertEquals(endlessRecord, saved().bestScores[0][1]);
    }

    static PatternGame level() {
        return game.orderUpGame;
    }

    static SaveData saved() {
        SaveData saved = new SaveData();
        assertTrue(saved.load());
        return saved;
    }

    static void confirmWhile(int message) {
        while (game.menu.screenType == message) Emulator.press(Canvas.KEY_NUM5);
    }

    /** Chooses item n on the Story or Endless list and waits for the loaded round. */
    static void startFromList(int n, boolean story) {
        Emulator.choose(n);
        if (story) {
            Emulator.waitUntil("the game intro", () -> game.menu.screenType == 27 + n);
            confirmWhile(27 + n);
        }
        Emulator.waitUntil("the round", () -> game.state == 5 && game.orderUpGame != null && !game.loaderBusy && game.paused);
    }

    static void waitMessage(int message) {
        Emulator.waitUntil("message " + message, () -> game.paused && game.menu.state == 1 && game.menu.screenType == message);
    }

    /** The results come 5 s after the end; the test moves that deadline instead of waiting. */
    static void waitResults() {
        Emulator.waitUntil("the round ends", () -> level().finished);
        // The results are due about 5 s after the end; moving the deadline back 5000 ms shows them
        // at once.
        assertTrue(level().endDeadline > System.currentTimeMillis() + 3000);
        level().endDeadline -= 5000L;
        waitMessage(10);
    }

    /** Waits for an order to serve, moving the resting lanes' refill deadline rather than waiting. */
    static int waitOrder() {
        int[] found = { -1 };
        Emulator.waitUntil("an order", () -> {
            PatternGame p = level();
            for (int i = 0; i < 3; i++) {
                // An order is ready on a lane in state 0 that is not the lane being served while
                // no input is pending.
                if (!game.paused && p.lanes[i].state == 0 && i != p.targetLane && p.pendingInput == null) {
                    found[0] = i;
                    return true;
                }
                // Empty resting lanes (state 3) get deadline 0 so a customer arrives on the next
                // frame.
                if (p.lanes[i].state == 3 && p.isLaneEmpty(i)) p.lanes[i].deadlineMs = 0;
            }
            return false;
        });
        return found[0];
    }

    /** Rows that match no customer's order. */
    static int[] noOrder() {
        // Tries all 27 row combinations in order. For example i = 5 gives {0, 1, 2}. With three
        // lanes, a non-matching one is found within the first four.
        for (int i = 0;; i++) {
            int[] rows = { i / 9, i / 3 % 3, i % 3 };
            boolean matches = false;
            for (int l = 0; l < 3; l++) {
                matches |= java.util.Arrays.equals(rows, level().lanes[l].pattern);
            }
            if (!matches) return rows;
        }
    }

    /** Sets the three rows with the digit keys 1-9: row r, value v is key 1 + 3r + v. */
    static void setRows(int[] values) {
        for (int row = 0; row < 3; row++) {
            // Worked key: row 1, value 2 is KEY_NUM1 + 5, the 6 key.
            key(Canvas.KEY_NUM1 + row * 3 + values[row]);
        }
    }

    /** A matching order scores max(combo, 1) times the percentage of its lane's time left, then counts one hit. */
    static void checkScoring(int lane, Runnable lastKey) {
        PatternGame p = level();
        // Score, hits and streak are read before the last key, so the multiplier uses the streak
        // the order is judged with.
        int score = p.score, hits = p.hits, mult = Math.max(p.streak, 1);
        long deadline = p.lanes[lane].deadlineMs;
        long before = System.currentTimeMillis();
        lastKey.run();
        // Judged once the rows are cleared on this lane or a hit has been counted.
        Emulator.waitUntil("the order is judged", () -> p.inputSlots[2] == -1 && p.targetLane == lane || p.hits > hits);
        long after = System.currentTimeMillis();
        int bonus = p.score - score;
        // Time left is measured before and after the key, which gives the bonus its bounds. For
        // example, 6000 of 10000 ms left with streak 2 gives 2 × 60 = 120.
        assertTrue("bonus " + bonus, bonus >= mult * (int) ((deadline - after) * 100 / p.laneTimeout)
                && bonus <= mult * (int) ((deadline - before) * 100 / p.laneTimeout));
        // The 100 ms sleep lets the served order settle before the next one is looked for.
        Emulator.waitUntil("the order is served", () -> p.pendingInput == null && p.hits == hits + 1);
        Emulator.sleep(100);
    }

    /** Keys wrong orders; no customer comes while they are keyed and judged, lest one match. */
    static void loseAllLives() {
        while (level().lives > 0) {
            PatternGame p = level();
            int lives = p.lives;
            waitOrder();
            // Customers still waiting get Long.MAX_VALUE deadlines so none arrives while wrong
            // rows are keyed and judged.
            for (int i = 0; i < 3; i++) if (p.lanes[i].state > 0) p.lanes[i].deadlineMs = Long.MAX_VALUE;
            long frame = game.frameTime;
            // One frame passes so the pushed deadlines are in effect before the first key.
            Emulator.waitUntil("a frame", () -> game.frameTime != frame);
            setRows(noOrder());
            Emulator.waitUntil("a life lost", () -> p.lives < lives && p.inputSlots[2] == -1);
            // Only the deadlines pushed here are reset to 0, so those customers come at once.
            for (int i = 0; i < 3; i++) if (p.lanes[i].deadlineMs == Long.MAX_VALUE) p.lanes[i].deadlineMs = 0;
        }
    }

    /** Presses a key and waits until a frame takes it. */
    static void key(int keyCode) {
        // Unlike Emulator.press there is no 150 ms pause, so the three rows go in one frame after
        // another.
        Emulator.waitUntil("the previous key is taken", () -> Game.pendingKey == 0);
        game.keyPressed(keyCode);
        Emulator.waitUntil("the key is taken", () -> Game.pendingKey == 0);
    }
}
