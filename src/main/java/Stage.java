/*
 * Runs a four-level timed photo minigame. It loads the layered model and each level's art, moves
 * up to eight actor slots across the screen, and rates each shot. The rating starts at 300 and is
 * reduced by actor positions and by a pose penalty. A shot copies the actors' positions and the
 * model pose into the saved rows and adds 100, 500 or 1000 to roundScores. Phase 5 then feeds
 * those rows back into actors one at a time, and advanceRound decides pass, fail or game end
 * against pointsThresholds. load and each level change run asset loading on a worker thread and
 * draw the loading screen until Game.loaderBusy clears. Phase 6 hands input and drawing to
 * introScreen's wardrobe.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage implements Screen
{
    public Game game;
    /**
     * Slots match resource ids: images[n] holds GameCanvas.getImage(n), so a level's render code
     * must read the same indices its enterStage branch filled.
     */
    public Image[] images = new Image[42];
    /**
     * Three recoloured copies of image 22. faceIndex picks one: 1 for ratings of 250 and up, 0 for
     * 175 to 249, 2 below 175.
     */
    public Animation[] faces = new Animation[3];
    public Image[] spareImages = new Image[3];
    /**
     * Slot index decides both the motion rule in update and the draw anchor in render. Positions
     * are 8.8 fixed point, so posX >> 8 is the screen x.
     */
    public PointTween[] actors = new PointTween[8];
    /**
     * One row per shot (row = 4 - shotsLeft at the moment of the shot) and one column per actor
     * slot. A row stays all null when that shot timed out.
     */
    public PointTween[][] savedActors = new PointTween[4][8];

    public BitmapFont smallFont;
    public BitmapFont font;
    public Animation bottomBar;
    public Image hudBar;
    /**
     * When false, updateCurtain grows the black bars; when true it shrinks them toward zero.
     */
    public boolean curtainOpening;
    public boolean loading;
    /**
     * Set by advanceRound when the last saved row is empty, so the next update in phase 5 opens
     * the summary without a key press.
     */
    public boolean autoAdvance;
    /**
     * True once the summary for the last shot has opened; while paused, update returns false
     * instead of true when this is set.
     */
    public boolean roundEnded;
    /**
     * Marks a pause begun by a shot or by initStage; update lifts it and resumes timers only once
     * curtainHeight reaches 0.
     */
    public boolean pausedForCurtain;
    public int level;
    /**
     * Per-shot points: 1000, 500 or 100, and 0 for a timed-out shot. advanceRound clears them when
     * a level ends, pass or fail.
     */
    public int roundScores[] = new int[4];
    /**
     * Row of savedActors currently shown in phase 5. It runs 0 to 3, and reaching 4 makes
     * advanceRound settle the level.
     */
    public int stepIndex;
    public int poseChanges;
    /**
     * Drawn as 2 + abs(nextInt() % 5) in enterStage; animateModel forces pose 14 when poseChanges
     * first equals it.
     */
    public int maxPoseChanges;
    public long startTime;
    public long lastTime;
    public long popupEndTime;
    /**
     * Height of each of the two black bars drawn by drawCurtain, one from the top edge and one
     * from the bottom edge.
     */
    public int curtainHeight;
    /**
     * 0 is live play, 5 is the shot replay and score screen, and 6 is the wardrobe. render also
     * treats 2 like 5 for the curtain and HUD.
     */
    public int phase;
    public Animation pointer;
    public int faceIndex;
    /**
     * Frame within modelFrames[poseIndex]; the value 4 costs 100 rating points in rateShot.
     */
    public int poseFrame;
    public int poseIndex;
    /**
     * Ten seconds per shot. If now passes it, update counts a missed shot with pose 13 and no
     * saved row.
     */
    public long shotDeadline;
    /**
     * Counts 4 down to 0. The shot being taken fills row 4 - shotsLeft, so the first shot goes to
     * row 0 and the last to row 3.
     */
    public int shotsLeft;
    /**
     * Level points summed during replay: advanceRound adds each row's score as it is shown, and
     * the summary bonuses add 1000 at a time.
     */
    public int total;
    /**
     * Minimum sum of the four roundScores needed to pass level n; level 0 needs 1000, so one
     * 1000-point shot plus three timeouts passes.
     */
    public static final int pointsThresholds[] = new int[]{1000, 1500, 2000, 3000};
    /**
     * Reset only in initStage, never in enterStage, so the goal popup in update appears for the
     * first level only; later levels get their goal text from advanceRound.
     */
    public boolean goalShown;
    public boolean perfectBonus;
    /**
     * 1 or 2; the second page exists only when a bonus applies, and each extra page press adds its
     * bonuses.
     */
    public int summaryPages;
    public int summaryPage;
    public int modelLift;
    public Image modelImage;
    /**
     * Indexed [poseIndex][frame][layer]; allocated from segment 32 and filled from segment 33 in
     * load.
     */
    public Frame[][][] modelFrames;
    /**
     * Height of the gradient band at the top and the y where level 1's tiles start.
     */
    public int bandY;
    /**
     * Straight left-to-right tween for level 1. actors[1] copies its position each tick and adds a
     * sine lift to y.
     */
    public PointTween arcPath;
    public long nextPoseFrameTime;
    /**
     * Index into Game.fixedSin; 128 is set at level start, and update recomputes it from arcPath's
     * x.
     */
    public int arcPhase;
    /**
     * Set when a shot is taken; render paints one full white frame and clears it.
     */
    public boolean flash;
    /**
     * Pose state captured with each shot, so the replay shows the model as it was when the shot
     * was taken.
     */
    public int savedPoseFrames[] = new int[4];
    public int savedPoses[] = new int[4];

    public Image actorImages[] = new Image[8];
    public Animation actorSprites[] = new Animation[8];
    /**
     * Per slot, a time after which a waiting actor restarts. Slot 2 uses -1 for "already
     * launched", and slot 4 uses 0 for "no hold pending".
     */
    public long actorTimers[] = new long[8];
    /**
     * True while an actor that has left the screen waits out its 3000 ms in actorTimers before it
     * re-enters.
     */
    public boolean actorWaiting[] = new boolean[8];

    /**
     * Only stores the game; no assets are loaded until load, initStage or enterStage runs.
     */
    public Stage(Game game)
    {
        this.game = game;
    }

    public final void load()
    {
        // loaderBusy is set before the loader thread starts and cleared only when the thread
        // finishes. The splash loop below depends on this. If the thread throws, the flag stays
        // true and the loop never ends.
        this.game.loaderBusy = true;
        (new Thread()
        {
            private final Stage stage;

            {
                this.stage = Stage.this;
            }

            public final void run()
            {
                try
                {
                    // Group 0 is loaded first because modelImage comes from it; releaseAllImages
                    // at the end runs only after the image is held in a field.
                    GameCanvas.loadResourceGroup(0);
                    // While loading is true, initStage and enterStage skip loading resource group
                    // 0 again.
                    this.stage.loading = true;
                    this.stage.modelImage = GameCanvas.getImage(10);
                    // Segment 32 gives the layer layout, so allocateLayers must run before
                    // readLayerData fills it from segment 33. Each segment is closed before the
                    // next opens.
                    Game.loadSegment(5, 32);
                    this.stage.modelFrames = this.stage.game.allocateLayers(this.stage.modelFrames);
                    Game.closeSegment();
                    Game.loadSegment(5, 33);
                    this.stage.modelFrames = this.stage.game.readLayerData(this.stage.modelFrames);
                    Game.closeSegment();
                    // Loading ends in the wardrobe (phase 6), so update and render route to
                    // introScreen until it leaves that phase.
                    this.stage.phase = 6;
                    this.stage.game.introScreen.prepareWardrobe();
                    GameCanvas.releaseAllImages();
                    this.stage.loading = false;

                    // If a state change came in while loading, the pause menu opens instead of
                    // starting music 0.
                    if (this.stage.game.stateChangePending)
                    {
                        this.stage.game.openPauseMenu();
                    }
                    else
                    {
                        this.stage.game.musicId = 0;
                        this.stage.game.playSound(0, true);
                    }

                    this.stage.game.loaderBusy = false;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
        // Gives the worker a chance to start before the first loaderBusy check.
        Thread.yield();

        do
        {
            // Polls every 150 ms and redraws the loading screen until the worker clears
            // loaderBusy.
            if (!this.game.loaderBusy)
            {
                return;
            }

            this.game.drawLoadingScreen();
            this.game.sleep(150L);
        }
        while (true);
    }

    /**
     * Starts a fresh game: clears score, builds faces, pointer, bottom bar and fonts, enters level
     * 0 with a full reload, then closes the curtain and pauses until it opens.
     */
    public final void initStage()
    {
        this.game.stopSound();
        this.game.menu.newRecord = false;

        // Skips reloading group 0 when load's worker has already loaded it and has not yet cleared
        // loading.
        if (!this.loading)
        {
            GameCanvas.loadResourceGroup(0);
        }

        // Wardrobe assets are dropped before the stage art is built, to free memory; the System.gc
        // calls between steps serve the same purpose.
        this.game.introScreen.releaseWardrobeAssets();
        System.gc();

        try
        {
            this.score = 0;
            this.level = 0;
            this.phase = 0;
            this.pointer = new Animation(40, 40);
            this.faces[0] = new Animation(GameCanvas.getRecoloredImage(22, Game.readPalette(18)), 25);
            this.faces[1] = new Animation(GameCanvas.getRecoloredImage(22, Game.readPalette(16)), 25);
            this.faces[2] = new Animation(GameCanvas.getRecoloredImage(22, Game.readPalette(17)), 25);
            this.hudBar = this.game.topBarImage;
            System.gc();
            this.bottomBar = new Animation(8, 8);
            this.font = new BitmapFont(1, 0);
            this.smallFont = new BitmapFont(8, 0);
            System.gc();
            this.nextPoseFrameTime = System.currentTimeMillis() + 350L;
            this.level = 0;
            this.enterStage(this.level, true);
            // Starts with the curtain fully closed, since two bars of height/2 cover the screen.
            // With height 208, each render removes 26, so the curtain opens in four renders.
            this.curtainOpening = true;
            this.curtainHeight = this.game.height >> 1;
            this.startTime = System.currentTimeMillis();
            this.goalShown = false;
            // The game stays paused while the curtain opens; update sees pausedForCurtain with
            // curtainHeight <= 0, then resumes timers.
            this.game.beginPause();
            this.pausedForCurtain = true;
            this.game.inGameMenu = false;
            Game.currentAction = 0;

            if (this.game.stateChangePending)
            {
                this.game.openPauseMenu();
            }
            else
            {
                this.game.playSound(0, true);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resets the per-level state (four shots, pose counters, total, bonus) and places the level's
     * actors. With reset true it first drops all stage images and loads the art for levelIndex.
     * Levels above 2 take the last branch.
     */
    public final void enterStage(int levelIndex, boolean reset)
    {
        this.phase = 0;
        this.shotsLeft = 4;
        this.game.menu.levelFailed = false;
        this.roundEnded = false;
        this.poseChanges = 0;
        // maxPoseChanges falls between 2 and 6, since abs(n % 5) is 0 to 4.
        this.maxPoseChanges = 2 + Math.abs(this.game.random.nextInt() % 5);
        this.faceIndex = 0;
        this.total = 0;
        this.perfectBonus = false;
        this.game.introScreen.releaseMenuImages();
        this.stepIndex = 0;

        int rowIndex = 0;

        try
        {
            for (; rowIndex < this.savedActors.length; rowIndex++) // This loop nullifies all savedActors
            {
                for (int col = 0; col < this.savedActors[rowIndex].length; col++)
                {
                    this.savedActors[rowIndex][col] = null;
                }
            }

            if (reset)
            {
                this.level = levelIndex;
                // releaseImages also nulls every actor slot, so only the actors placed below exist
                // in the new level.
                this.releaseImages();
                this.game.introScreen.releaseWardrobeAssets();
                System.gc();

                if (!this.loading)
                {
                    GameCanvas.loadResourceGroup(0);
                }

                System.gc();

                if (levelIndex == 0)
                {
                    this.game.introScreen.loadScoreScreenImages();
                    this.images[12] = GameCanvas.getImage(12);
                    System.gc();
                    this.actorSprites[0] = new Animation(14, 17);
                    this.actorSprites[7] = new Animation(3, 2);
                    System.gc();
                    this.actorSprites[0].frameDelay = 250;
                    this.actorSprites[7].frameDelay = 250;
                    this.images[4] = GameCanvas.getImage(4);
                }
                else if (levelIndex == 1)
                {
                    this.images[11] = GameCanvas.getImage(11);
                    this.images[15] = GameCanvas.getImage(15);
                    this.images[20] = GameCanvas.getImage(20);
                    this.actorImages[1] = GameCanvas.getImage(1);
                    this.actorSprites[5] = new Animation(9, 9);
                    this.actorSprites[5].frameDelay = 250;
                }
                else if (levelIndex == 2)
                {
                    this.actorSprites[2] = new Animation(3, 2);
                    this.actorSprites[6] = new Animation(0, 1);
                    this.actorSprites[2].frameDelay = 250;
                    this.actorSprites[6].frameDelay = 250;
                    this.images[5] = GameCanvas.getImage(5);
                    this.images[2] = GameCanvas.getImage(2);
                    this.images[19] = GameCanvas.getImage(19);
                    this.images[6] = GameCanvas.getImage(6);
                    this.images[7] = GameCanvas.getImage(7);
                    this.images[21] = GameCanvas.getImage(21);
                    this.images[16] = GameCanvas.getImage(16);
                }
                else
                {
                    this.actorImages[3] = GameCanvas.getImage(23);
                    this.images[17] = GameCanvas.getImage(17);
                    this.images[21] = GameCanvas.getImage(21);
                    this.game.introScreen.loadScoreScreenImages();
                    this.images[18] = GameCanvas.getImage(18);
                    this.actorImages[4] = GameCanvas.getImage(13);
                }

                // Clearing loading makes later calls reload group 0 themselves. releaseAllImages
                // is called after every image for this level has been fetched into a field.
                this.loading = false;
                GameCanvas.releaseAllImages();
            }

            // New PointTween takes 8.8 coordinates, while start takes whole-pixel targets and a
            // duration in ms.
            if (levelIndex == 0)
            {
                this.actors[0] = new PointTween(-this.actorSprites[0].frameW << 8, this.game.height >> 1 << 8);
                this.actorTimers[0] = System.currentTimeMillis();
                this.actorWaiting[0] = false;
                // Actor 7 starts at the right edge with its target also at the right edge, so
                // update flags it as waiting on the first tick. It enters from the left about 3000
                // ms after actor 0.
                this.actors[7] = new PointTween(this.game.width << 8, this.game.height >> 1 << 8);
                this.actors[7].start(this.game.width, this.game.height >> 1, 3000L);
                this.actorTimers[7] = System.currentTimeMillis();
                this.actorWaiting[7] = false;
                this.actors[0].start(this.game.width, this.game.height >> 1, 3000L);
            }
            else if (levelIndex == 1)
            {
                // Actor 5 crosses right to left, while arcPath and actor 1 start just off the left
                // edge and cross left to right.
                this.actors[5] = new PointTween(this.game.width << 8, this.game.height >> 1 << 8);
                this.actors[5].start(-this.actorSprites[5].frameW, this.game.height >> 1, 3000L);
                this.arcPath = new PointTween(-this.actorImages[1].getWidth() << 8, this.game.height >> 1 << 8);
                this.actors[1] = new PointTween(-this.actorImages[1].getWidth() << 8, this.game.height >> 1 << 8);
                this.arcPath.start(this.game.width, this.game.height >> 1, 3000L);
                this.actorTimers[1] = System.currentTimeMillis();
                this.actorWaiting[1] = false;
                this.arcPhase = 128;
            }
            else if (levelIndex == 2)
            {
                this.actorSprites[2].position = 0;
                // Actor 2 sits at width/6, 50 px below the middle, and is not started here; update
                // launches it once actorTimers[2] passes.
                this.actors[2] = new PointTween(this.game.width / 6 << 8, (this.game.height >> 1) + 50 << 8);
                this.actorSprites[2].minPos = 1;
                this.actorWaiting[2] = true;
                this.actors[6] = new PointTween(this.game.width << 8, this.game.height >> 1 << 8);
                this.actors[6].start(this.game.width, this.game.height >> 1, 3000L);
                this.actorTimers[6] = System.currentTimeMillis();
                this.actorWaiting[6] = false;
                // Actor 2 stays still for 3000 ms before moving. See the case 2 branch in
                // update.
                this.actorTimers[2] = System.currentTimeMillis() + 3000L;
            }
            else
            {
                // Level 3: actor 3 runs along the bottom edge from right to left, and actor 4
                // drops from fully above the screen to the HUD bar's lower edge.
                this.actors[3] = new PointTween(this.game.width << 8, this.game.height << 8);
                this.actors[4] = new PointTween(0, 0 - this.actorImages[4].getHeight() << 8);
                this.actors[4].start(0, this.hudBar.getHeight(), 3000L);
                this.actors[3].start(-this.actorImages[3].getWidth(), this.game.height, 3000L);
            }

            this.bandY = 32;
            this.poseFrame = 0;
            // Picks a random pose index modulo 15, matching the 15 pose penalties used by
            // rateShot.
            this.poseIndex = Math.abs(this.game.random.nextInt()) % 15;
            this.nextPoseFrameTime = System.currentTimeMillis() + 350L;
            this.startTime = System.currentTimeMillis();
            this.flash = false;
            // Each level's first shot gets the full 10 s window from this moment.
            this.shotDeadline = System.currentTimeMillis() + 10000L;
            System.gc();
            this.game.playSound(this.game.musicId, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Shows the next stored shot, or ends the level once all shots have been shown.
    public final boolean advanceRound()
    {
        // The loop adds each visited row's score to total, skips empty rows and copies the
        // non-null actors of the first filled row. Rows after a timed-out shot are skipped over.
        this.game.introScreen.textScroll = 0;

        boolean empty;
        for (empty = false; this.stepIndex < 4; ++this.stepIndex)
        {
            this.total += this.roundScores[this.stepIndex];
            empty = true;

            for (int col = 0; col < this.savedActors[this.stepIndex].length; ++col)
            {
                if (this.savedActors[this.stepIndex][col] != null)
                {
                    this.actors[col] = this.savedActors[this.stepIndex][col];
                    empty = false;
                }
            }

            if (!empty)
            {
                break;
            }

            // An empty last row cannot be shown, so autoAdvance makes update move to the summary
            // on its next phase 5 tick.
            if (this.stepIndex >= 3)
            {
                this.autoAdvance = true;
                break;
            }
        }

        // Reached only after update raises stepIndex from 3 to 4, which ends the level.
        if (this.stepIndex >= 4)
        {
            // Sums and clears the four scores. For example, level 1 with 1000, 500, 100 and 0
            // gives 1600, which passes the 1500 threshold.
            int totalRoundMarks = 0;
            for (int round = 0; round < this.roundScores.length; ++round)
            {
                totalRoundMarks += this.roundScores[round];
                this.roundScores[round] = 0;
            }

            if (totalRoundMarks < pointsThresholds[this.level])
            {
                this.game.menu.levelFailed = true;
                this.popupEndTime = 0L;
                this.game.beginPause();
                Game.currentAction = 0;
                // finalScore records the score with this level's points, then the level total
                // (bonuses included) is taken back off score.
                this.game.menu.finalScore = this.score;
                this.score -= this.total;
                this.game.menu.showMessage(10, 41, true);
                return false;
            }

            ++this.level;

            // Levels 1 to 3 remain: the popup shows the next level's goal, since level has already
            // been incremented. The last level uses texts[40] in place of texts[76].
            if (this.level <= 3)
            {
                this.game.menuDirty = false;
                this.game.menu.showMessage(11 + this.level - 1, 43 + this.level - 1, true);
                int textId = 76;

                if (this.level == 3)
                {
                    textId = 40;
                }

                this.game.menu.setText(" " + this.game.texts[75] + " " + Integer.toString(pointsThresholds[this.level]) + " " + this.game.texts[textId]);
                this.popupEndTime = 0L;
                this.game.beginPause();
                Game.currentAction = 0;
                this.game.stopSound();
                this.game.changingState = true;
                // loaderBusy stays true while the worker thread runs enterStage. The loop below
                // keeps drawing the splash until the worker clears it.
                this.game.loaderBusy = true;
                (new Thread()
                {
                    private final Stage stage;

                    {
                        this.stage = Stage.this;
                    }

                    public final void run()
                    {
                        // enterStage runs on the worker, so level assets load while this thread
                        // keeps drawing the loading screen every 250 ms.
                        this.stage.enterStage(this.stage.level, true);
                        this.stage.game.loaderBusy = false;
                    }
                }).start();
                Thread.yield();

                while (this.game.loaderBusy)
                {
                    this.game.drawLoadingScreen();
                    this.game.sleep(250L);
                }

                this.game.changingState = false;
                return false;
            }

            // Passing level 3 ends the game. endlessMode picks the end message and which of the
            // two bestScores[1] entries can be beaten, and storyCleared[1] is set in both modes.
            if (this.level > 3)
            {
                int messageId = 41;

                if (!this.game.endlessMode)
                {
                    messageId = 108;
                }

                this.game.menu.finalScore = this.score;

                if (!this.game.endlessMode)
                {
                    Game.settings.highestStoryGame = Math.max(Game.settings.highestStoryGame, 2);
                }

                Game.settings.storyCleared[1] = true;
                this.popupEndTime = 0L;
                Game.currentAction = 0;
                this.game.beginPause();
                this.game.menu.showMessage(10, messageId, true);

                if (this.game.endlessMode)
                {
                    if (this.score > Game.settings.bestScores[1][1])
                    {
                        Game.settings.bestScores[1][1] = this.score;
                        this.game.menu.newRecord = true;
                    }
                }
                else if (this.score > Game.settings.bestScores[1][0])
                {
                    Game.settings.bestScores[1][0] = this.score;
                    this.game.menu.newRecord = true;
                }

                Game.settings.save();
                return false;
            }
        }
        else
        {
            // Copies the whole row, nulls included, so actors absent from that shot are hidden
            // during its replay.
            for (int slot = 0; slot < this.actors.length; ++slot)
            {
                this.actors[slot] = this.savedActors[this.stepIndex][slot];
            }

            this.poseIndex = this.savedPoses[this.stepIndex];
            this.poseFrame = this.savedPoseFrames[this.stepIndex];
        }

        return true;
    }

    /**
     * Returns false when control leaves the stage: key -7 opens the pause menu, or advanceRound
     * ended the level. It also returns false while paused after the summary opened. Otherwise it
     * returns true.
     */
    public final boolean update(int key, long now)
    {
        if (this.game.paused)
        {
            // The curtain pause ends here, and the same call falls through to the normal update,
            // unless the menu shows screen type 8.
            if (this.pausedForCurtain && this.curtainHeight <= 0)
            {
                this.pausedForCurtain = false;

                if (this.game.menu.screenType == 8)
                {
                    return true;
                }

                this.game.resumeTimers();
            }
            else
            {
                if (this.roundEnded)
                {
                    return false;
                }

                return true;
            }
        }

        // Key -7 always leaves to the menu.
        if (key != -7)
        {
            // Phase 5 handles three cases on fire, 5 or autoAdvance: open the summary at the last
            // row, page through bonus pages, or step to the next row.
            if (this.phase == 5)
            {
                if (key == Canvas.FIRE || key == Canvas.KEY_NUM5 || this.autoAdvance)
                {
                    // First trigger at the last row: opens the summary with one page, or two when
                    // a bonus applies.
                    if (this.stepIndex >= 3 && !this.roundEnded)
                    {
                        this.autoAdvance = false;
                        this.roundEnded = true;
                        this.summaryPage = 0;
                        this.summaryPages = 1;

                        // Two summary pages allow one extra press, handled in the next branch,
                        // before the step advances.
                        if (this.total == 4000 || this.game.introScreen.matchesLocationStyle())
                        {
                            this.summaryPages = 2;
                        }
                    }
                    else if (this.stepIndex >= 3 && this.summaryPage != this.summaryPages - 1)
                    {
                        // After the last page, the next press takes the else branch; stepIndex
                        // becomes 4 and advanceRound settles the level.
                        ++this.summaryPage;

                        // The total can only be 4000 when all four shots scored 1000. The bonus
                        // adds 1000 to both total and score, once for each extra press up to
                        // summaryPages - 1.
                        if (this.total == 4000)
                        {
                            this.perfectBonus = true;
                            this.total += 1000;
                            this.score += 1000;
                        }

                        if (this.game.introScreen.matchesLocationStyle())
                        {
                            this.total += 1000;
                            this.score += 1000;
                        }
                    }
                    else
                    {
                        ++this.stepIndex;
                        // Moving to the next row goes through advanceRound, which skips empty rows
                        // and may end the level and return false.
                        this.popupEndTime = now + 3000L;

                        if (!this.advanceRound())
                        {
                            return false;
                        }
                    }
                }
            }
            else if (this.phase == 6)
            {
                // In the wardrobe, all keys go to introScreen; no shot timing runs.
                this.game.introScreen.handleWardrobeInput(key, now);
            }
            else if (this.curtainHeight <= 0)
            {
                if (!this.goalShown)
                {
                    this.game.beginPause();
                    this.game.menu.showMessage(11, 82, true);
                    this.game.menu.setText(" " + this.game.texts[75] + " " + Integer.toString(pointsThresholds[this.level]) + " " + this.game.texts[76]);
                    Game.currentAction = 0;
                    this.goalShown = true;
                    return true;
                }

                // All four shots are used: switch to replay, starting from row 0, which enterStage
                // set.
                if (this.shotsLeft <= 0 && this.curtainHeight <= 0)
                {
                    this.phase = 5;
                    this.popupEndTime = now + 3000L;

                    if (!this.advanceRound())
                    {
                        return false;
                    }

                    // Overwrites the actors with row stepIndex in full, nulls included, so empty
                    // slots of that shot are hidden.
                    for (int slot = 0; slot < this.actors.length; ++slot)
                    {
                        this.actors[slot] = this.savedActors[this.stepIndex][slot];
                    }

                    this.poseIndex = this.savedPoses[this.stepIndex];
                    this.poseFrame = this.savedPoseFrames[this.stepIndex];
                    return true;
                }

                // The rating is taken from positions before this tick's actor motion, so a shot
                // scores what the player saw.
                int rating = this.rateShot();

                if ((key == Canvas.FIRE || key == Canvas.KEY_NUM5) && this.curtainHeight <= 0)
                {
                    // Taking a shot pauses play and closes the curtain; render grows it to half
                    // height, reopens it, and update resumes once it reaches 0.
                    this.game.beginPause();
                    this.game.inGameMenu = false;
                    this.pausedForCurtain = true;

                    for (int slot = 0; slot < this.actors.length; ++slot)
                    {
                        if (this.actors[slot] != null)
                        {
                            // 4 - shotsLeft gives the shot: shotsLeft runs 4, 3, 2, 1, so shots
                            // go to rows 0 to 3. Only positions are copied here; a fresh
                            // PointTween is built from posX and posY, so the saved shot does not
                            // keep moving.
                            this.savedActors[4 - this.shotsLeft][slot] = new PointTween(this.actors[slot].posX, this.actors[slot].posY);
                        }
                    }

                    this.savedPoses[4 - this.shotsLeft] = this.poseIndex;
                    this.savedPoseFrames[4 - this.shotsLeft] = this.poseFrame;

                    // Scoring bands: above 250 gives 1000 points, 175 to 250 gives 500, anything
                    // lower gives 100 plus a vibration. An exact 250 falls in the 500 band here,
                    // but the face check below shows the happy face at 250.
                    if (rating > 250)
                    {
                        this.roundScores[4 - this.shotsLeft] = 1000;
                        this.score += 1000;
                    }
                    else if (rating >= 175)
                    {
                        this.roundScores[4 - this.shotsLeft] = 500;
                        this.score += 500;
                    }
                    else
                    {
                        this.roundScores[4 - this.shotsLeft] = 100;
                        this.score += 100;
                        GameCanvas.vibrate(200);
                    }

                    --this.shotsLeft;
                    // Each shot gets a fresh 10 s window.
                    this.shotDeadline = now + 10000L;
                    this.curtainOpening = false;
                    // render paints one full white frame as the shot is taken.
                    this.flash = true;
                }

                // render's clock shows lastTime - startTime, so the displayed time only moves
                // while this branch runs.
                this.lastTime = now;

                // A timeout spends a shot without saving a row. Its roundScores entry keeps the 0
                // left by the previous clear, and the model shows pose 13 from frame 0.
                if (now > this.shotDeadline)
                {
                    this.shotDeadline = now + 10000L;
                    this.poseFrame = 0;
                    this.poseIndex = 13;
                    GameCanvas.vibrate(200);
                    --this.shotsLeft;

                    if (this.shotsLeft <= 0)
                    {
                        this.phase = 5;
                        this.popupEndTime = now + 3000L;

                        if (!this.advanceRound())
                        {
                            return false;
                        }
                    }
                }

                for (int slot = 0; slot < this.actors.length; ++slot)
                {
                    if (this.actors[slot] != null)
                    {
                        switch (slot)
                        {
                            case 0:
                            case 6:
                            case 7:
                                this.actors[slot].update(now);
                                this.actorSprites[slot].animate(now);

                                // Actor 7 never shows animation frame 0; it is moved to 1 each
                                // tick.
                                if (slot == 7 && this.actorSprites[slot].position == 0)
                                {
                                    this.actorSprites[slot].position = 1;
                                }

                                // Actors 0, 6 and 7 leave at the right edge. Each waits 3000 ms,
                                // flagged by actorWaiting, then restarts from off-screen left.
                                if (this.actors[slot].posX >> 8 >= this.game.width && !this.actorWaiting[slot])
                                {
                                    this.actorTimers[slot] = System.currentTimeMillis() + 3000L;
                                    this.actorWaiting[slot] = true;
                                }

                                // On restart only x is reset, to just off the left edge; y stays
                                // where the tween left it.
                                if (this.actorWaiting[slot] && now > this.actorTimers[slot])
                                {
                                    this.actorWaiting[slot] = false;
                                    this.actors[slot].posX = -(this.actorSprites[slot].frameW << 8);
                                    this.actors[slot].start(this.game.width, this.game.height >> 1, 3000L);
                                }

                                break;
                            case 1:
                                this.arcPath.update(now);

                                if (this.arcPath.posX >> 8 >= this.game.width && !this.actorWaiting[1])
                                {
                                    this.actorTimers[1] = System.currentTimeMillis() + 3000L;
                                    this.actorWaiting[1] = true;
                                }

                                if (this.actorWaiting[1] && now > this.actorTimers[1])
                                {
                                    this.actorWaiting[1] = false;
                                    // Only arcPath restarts; actors[1] follows from it a few lines
                                    // below in the same tick.
                                    this.arcPath.posX = -(this.actorImages[slot].getWidth() << 8);
                                    this.arcPath.start(this.game.width, this.game.height >> 1, 3000L);
                                }

                                // arcPhase is arcPath's progress across the width plus the image
                                // width, 0..256 in 8.8 fixed point, halved to 0..128. At the
                                // halfway point, 128 becomes 64. This value indexes Game.fixedSin
                                // (half a sine period) to lift actor 1 above that path.
                                this.arcPhase = (this.arcPath.posX << 8) / (this.game.width + this.actorImages[slot].getWidth() << 8);
                                this.arcPhase = 32768 * this.arcPhase >> 8 >> 8;
                                // x is taken unchanged from the path; only y is raised, by width/4
                                // (in 8.8) scaled by Game.fixedSin(arcPhase) >> 8.
                                this.actors[1].posX = this.arcPath.posX;
                                this.actors[1].posY = this.arcPath.posY - ((this.game.width >> 2 << 8) * Game.fixedSin(this.arcPhase) >> 8);
                                break;
                            case 2:
                                // Actor 2 launches once, after the 3000 ms hold from enterStage;
                                // setting the timer to -1 means it never restarts after it reaches
                                // the right edge.
                                if (now >= this.actors[2].endTime)
                                {
                                    if (now > this.actorTimers[2] && this.actorTimers[2] > 0L)
                                    {
                                        this.actors[2].start(this.game.width, this.game.height >> 1, 3000L);
                                        this.actorTimers[2] = -1L;
                                    }
                                }
                                else
                                {
                                    this.actors[2].update(now);
                                    this.actorSprites[slot].animate(now);
                                }

                                break;
                            case 3:
                            case 5:
                                if (slot == 5)
                                {
                                    this.actorSprites[slot].animate(now);
                                }

                                // Slot 5 is animated and measured by frame width; slot 3 is a
                                // still image measured by its own width.
                                int actorWidth = slot == 5 ? this.actorSprites[slot].frameW : this.actorImages[slot].getWidth();
                                this.actors[slot].update(now);

                                // Once fully past the left edge, the actor waits 3000 ms and
                                // restarts from the right edge: slot 5 at mid-height, slot 3 along
                                // the bottom.
                                if (this.actors[slot].posX >> 8 <= -actorWidth && !this.actorWaiting[slot])
                                {
                                    this.actorTimers[slot] = System.currentTimeMillis() + 3000L;
                                    this.actorWaiting[slot] = true;
                                }

                                if (this.actorWaiting[slot] && now > this.actorTimers[slot])
                                {
                                    this.actorWaiting[slot] = false;
                                    this.actors[slot].posX = this.game.width << 8;
                                    int targetY = slot == 5 ? this.game.height >> 1 : this.game.height;
                                    this.actors[slot].start(-actorWidth, targetY, 3000L);
                                }

                                break;
                            case 4:
                                this.actors[4].update(now);

                                // Actor 4 holds 3000 ms at the HUD bar's lower edge, then rises
                                // off the top. Once fully above the screen it starts down at once,
                                // because actorTimers[4] is 0 and now is past it.
                                if (this.actors[4].posY >> 8 >= this.hudBar.getHeight() && this.actorTimers[4] == 0L)
                                {
                                    this.actorTimers[4] = now + 3000L;
                                }
                                else if (now > this.actorTimers[4])
                                {
                                    this.actorTimers[4] = 0L;

                                    if (this.actors[4].posY >> 8 >= this.hudBar.getHeight())
                                    {
                                        this.actors[4].start(0, -this.actorImages[slot].getHeight(), 3000L);
                                    }

                                    if (this.actors[4].posY >> 8 <= -this.actorImages[slot].getHeight())
                                    {
                                        this.actors[4].start(0, this.hudBar.getHeight(), 3000L);
                                    }
                                }
                        }
                    }
                }

                // The face uses >= 250 for the top band, while scoring above needs > 250 for 1000
                // points.
                if ((rating = this.rateShot()) >= 250)
                {
                    this.faceIndex = 1;
                }
                else if (rating >= 175)
                {
                    this.faceIndex = 0;
                }
                else
                {
                    this.faceIndex = 2;
                }

                // The model animates after the shot logic, so a shot saves the pose from before
                // this tick's frame step.
                this.animateModel(now);
            }

            return true;
        }
        else
        {
            this.game.openPauseMenu();
            return false;
        }
    }

    // Rates the current shot: starts at 300 and loses points for actors away from the centre.
    public final int rateShot()
    {
        // Each actor's penalty uses its distance to the nearer screen edge, capped at 100 and
        // scaled by half the width. With width 176, a centre at x 88 costs 100 and one at x 20
        // costs 22. Off-screen centres clamp to 0 and cost nothing.
        int rating = 300;

        for (int slot = 0; slot < this.actors.length; ++slot)
        {
            if (this.actors[slot] != null)
            {
                if (slot != 4)
                {
                    int width = 0;

                    if (this.actorSprites[slot] != null)
                    {
                        width = this.actorSprites[slot].frameW;
                    }
                    else
                    {
                        width = this.actorImages[slot].getWidth();
                    }

                    int center = (this.actors[slot].posX >> 8) + (width >> 1);
                    int distance = 0;

                    if (center < this.game.width >> 1)
                    {
                        distance = center;
                    }
                    else
                    {
                        distance = this.game.width - center;
                    }

                    int cappedDist = Math.min(distance, 100);
                    rating -= Math.max(cappedDist, 0) * 100 / (this.game.width >> 1);
                }
                else
                {
                    // Actor 4 is rated by its bottom edge, capped at hud height plus its own
                    // height. With a hud of 16 and an image 40 tall, a bottom at 56 costs
                    // 56*100/56 = 100, and one fully above the screen costs 0.
                    int actorBottom = (this.actors[4].posY >> 8) + this.actorImages[slot].getHeight();
                    int clampedY = 0;

                    if (actorBottom < this.hudBar.getHeight() + this.actorImages[slot].getHeight())
                    {
                        clampedY = actorBottom;
                    }
                    else
                    {
                        clampedY = this.hudBar.getHeight() + this.actorImages[slot].getHeight();
                    }

                    int limitedY = Math.min(clampedY, 100);
                    rating -= Math.max(limitedY, 0) * 100 / (this.hudBar.getHeight() + this.actorImages[slot].getHeight());
                }
            }
        }

        if (this.poseFrame == 4)
        {
            rating -= 100;
        }

        // The result is never below 0. Theme.posePenalties is indexed by the pose, which is 0 to
        // 14.
        int result = Math.max(0, rating - Theme.posePenalties[this.poseIndex]);
        return result;
    }

    /**
     * Steps the model one frame every 350 ms. After the last frame it picks a new random pose,
     * except in the wardrobe, where the pose is kept.
     */
    public final void animateModel(long now)
    {
        if (now > this.nextPoseFrameTime)
        {
            this.poseFrame++;

            // poseFrame may equal the frame count for one tick before it wraps. After
            // maxPoseChanges random picks, pose 14 is forced.
            if (this.poseFrame > this.modelFrames[this.poseIndex].length)
            {
                this.poseFrame = 0;

                if (this.phase != 6)
                {
                    this.poseIndex = Math.abs(this.game.random.nextInt()) % 15;
                    ++this.poseChanges;

                    // Equality only triggers once. Later wraps go back to random picks while
                    // poseChanges keeps counting past the maximum.
                    if (this.poseChanges == this.maxPoseChanges)
                    {
                        this.poseIndex = 14;
                    }
                }
            }

            this.nextPoseFrameTime = System.currentTimeMillis() + 350L;
        }
    }

    /**
     * Moves each bar by height/8 per call. Closing stops at half height or above and flips to
     * opening. Opening can end below zero: with height 210, 105 steps by 26 to -25, which update's
     * <= 0 checks treat as open.
     */
    public final void updateCurtain()
    {
        if (!this.curtainOpening)
        {
            if (this.curtainHeight < this.game.height >> 1)
            {
                this.curtainHeight += this.game.height >> 3;
            }
            else
            {
                this.curtainOpening = true;
            }
        }
        else
        {
            if (this.curtainHeight > 0)
            {
                this.curtainHeight -= this.game.height >> 3;
            }
        }
    }

    public final void drawCurtain(Graphics graphics)
    {
        // Two black bars of curtainHeight, one from the top and one from the bottom.
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.game.width, this.curtainHeight);
        graphics.fillRect(0, this.game.height - this.curtainHeight, this.game.width, this.curtainHeight);
    }

    public final void render(Graphics graphics, long now)
    {
        // Replay phases 2 and 5 freeze the curtain. The HUD is also skipped in these phases, at
        // the bottom of this method.
        if (this.phase != 2 && this.phase != 5)
        {
            this.updateCurtain();
        }

        // Drawing is skipped entirely while the paused in-game menu shows screen type 8.
        if (!this.game.paused || !this.game.inGameMenu || this.game.menu.screenType != 8)
        {
            if (this.phase == 6)
            {
                this.game.introScreen.drawWardrobe(graphics);
            }
            else
            {
                // Layer order: black fill, gradient band, state background, level art, model,
                // level 3 foreground, actors, then the HUD and curtain on top.
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.game.width, this.game.height);
                graphics.setClip(0, 0, this.game.width, this.game.height);
                Game.fillGradient(graphics, this.level, 0, 0, this.game.width, this.bandY);
                this.game.introScreen.drawStateBackground(graphics);
                int pos;

                if (this.level == 0)
                {
                    for (pos = 0; pos < this.game.width; pos += this.images[4].getWidth())
                    {
                        graphics.drawImage(this.images[4], pos, 0, Graphics.TOP | Graphics.LEFT);
                    }

                    this.game.introScreen.drawHud(graphics, this.level);
                    graphics.drawImage(this.images[12], this.game.width, 0, Graphics.TOP | Graphics.RIGHT);
                }
                else if (this.level == 1)
                {
                    for (pos = 0; pos < this.game.width; pos += this.images[15].getWidth())
                    {
                        graphics.drawImage(this.images[15], pos, this.bandY, Graphics.TOP | Graphics.LEFT);
                    }

                    graphics.drawImage(this.images[20], this.game.width, this.game.height - (this.hudBar.getHeight() << 1), Graphics.BOTTOM | Graphics.RIGHT);
                    graphics.drawImage(this.images[11], 0, this.hudBar.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                else if (this.level == 2)
                {
                    graphics.drawImage(this.images[5], this.game.width >> 1, this.game.height, Graphics.BOTTOM | Graphics.HCENTER);
                    pos = this.game.width / 5;

                    int rowY;
                    // Level 2 places images[21] every width/5, counted from the right edge, along
                    // a row below the quarter-height strip.
                    for (rowY = (this.game.height >> 2) + (this.images[19].getHeight() >> 1); pos <= this.game.width - (this.images[21].getWidth() >> 2); pos += this.game.width / 5)
                    {
                        graphics.drawImage(this.images[21], this.game.width - pos, rowY, Graphics.BOTTOM | Graphics.HCENTER);
                    }

                    pos = this.game.height >> 2;

                    for (int tileX = 0; tileX <= this.game.width; tileX += this.images[6].getWidth())
                    {
                        graphics.drawImage(this.images[6], tileX, pos, Graphics.BOTTOM | Graphics.LEFT);
                    }

                    rowY = pos - (this.images[19].getHeight() >> 1);

                    for (int stripX = 0; stripX <= this.game.width; stripX += this.images[19].getWidth())
                    {
                        graphics.drawImage(this.images[19], stripX, rowY, Graphics.TOP | Graphics.LEFT);
                    }

                    graphics.drawImage(this.images[7], this.images[7].getWidth() >> 3, this.game.height >> 1, Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.drawImage(this.images[7], this.game.width, this.game.height >> 1, Graphics.BOTTOM | Graphics.RIGHT);
                    graphics.drawImage(this.images[2], this.game.width >> 1, this.game.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(this.images[16], 0, this.game.height - (this.game.height >> 2), Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(this.images[16], this.game.width - this.images[16].getWidth(), this.game.height - (this.game.height >> 2) - (this.images[16].getHeight() >> 3), Graphics.TOP | Graphics.RIGHT);
                    graphics.drawImage(this.images[16], this.game.width, this.game.height - (this.game.height >> 2), Graphics.TOP | Graphics.RIGHT);
                }
                else if (this.level == 3)
                {
                    graphics.drawImage(this.images[21], this.game.width / 3, this.bandY, Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.drawImage(this.images[21], 2 * this.game.width / 3, this.bandY, Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.drawImage(this.images[17], this.game.width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
                    this.game.introScreen.drawHud(graphics, this.level);
                    graphics.drawImage(this.images[18], 0, this.hudBar.getHeight() * 3, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(this.images[18], this.images[18].getWidth(), this.hudBar.getHeight() * 3, Graphics.TOP | Graphics.LEFT);
                }

                // In replay, the model is hidden while total is still 0.
                if ((this.phase != 5 || this.total != 0) && this.modelImage != null)
                {
                    Game.drawLayers(graphics, this.modelImage, this.modelFrames, (this.game.width >> 1) - 27, 42, this.poseFrame, this.poseIndex);
                }

                // Level 3's lower images[18] are drawn after the model, so they cover its lower
                // part.
                if (this.level == 3)
                {
                    graphics.drawImage(this.images[18], this.game.width, this.game.height - (this.hudBar.getHeight() << 1), Graphics.TOP | Graphics.RIGHT);
                    graphics.drawImage(this.images[18], this.game.width - this.images[18].getWidth(), this.game.height - (this.hudBar.getHeight() << 1), Graphics.TOP | Graphics.RIGHT);
                }

                // Anchors match each slot's motion rule: sprites centre vertically on y, actor 2
                // and actor 3 sit on their y, and actor 4 hangs from it.
                for (pos = 0; pos < this.actors.length; ++pos)
                {
                    if (this.actors[pos] != null)
                    {
                        switch (pos)
                        {
                            case 0:
                            case 5:
                            case 6:
                            case 7:
                                this.actorSprites[pos].draw(graphics, this.actors[pos].posX >> 8, this.actors[pos].posY >> 8, this.actorSprites[pos].position, 0, Graphics.VCENTER | Graphics.LEFT);
                                break;
                            case 1:
                                graphics.drawImage(this.actorImages[pos], this.actors[1].posX >> 8, this.actors[1].posY >> 8, Graphics.VCENTER | Graphics.LEFT);
                                break;
                            case 2:
                                this.actorSprites[pos].draw(graphics, this.actors[2].posX >> 8, this.actors[2].posY >> 8, this.actorSprites[pos].position, 0, Graphics.BOTTOM | Graphics.LEFT);
                                break;
                            case 3:
                                graphics.drawImage(this.actorImages[pos], this.actors[3].posX >> 8, this.actors[3].posY >> 8, Graphics.BOTTOM | Graphics.LEFT);
                                break;
                            case 4:
                                graphics.drawImage(this.actorImages[pos], this.actors[4].posX >> 8, this.actors[4].posY >> 8, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                if (this.phase != 2 && this.phase != 5)
                {
                    pos = 0;

                    // Draws shotsLeft + 1 icons. The last one uses frame 2 to mark the end of the row.
                    for (int slot = 0; slot < this.shotsLeft + 1; ++slot)
                    {
                        int iconFrame = slot == this.shotsLeft ? 2 : 1;
                        this.bottomBar.draw(graphics, this.bottomBar.frameW + pos, this.game.height, iconFrame, 0, Graphics.BOTTOM | Graphics.LEFT);
                        pos += this.bottomBar.frameW;
                    }

                    // Frame 0 at x 0 starts the bar; the shot icons above begin one frame width to
                    // its right.
                    this.bottomBar.draw(graphics, 0, this.game.height, 0, 0, Graphics.BOTTOM | Graphics.LEFT);
                    this.drawCurtain(graphics);
                    // Frames 0 to 3 of the current face go at the four corners of a 62 by 74 box
                    // centred on the screen.
                    this.faces[this.faceIndex].draw(graphics, (this.game.width >> 1) - 31, (this.game.height >> 1) - 37, 0, 0, Graphics.TOP | Graphics.LEFT);
                    this.faces[this.faceIndex].draw(graphics, (this.game.width >> 1) + 31, (this.game.height >> 1) - 37, 1, 0, Graphics.TOP | Graphics.RIGHT);
                    this.faces[this.faceIndex].draw(graphics, (this.game.width >> 1) + 31, (this.game.height >> 1) + 37, 2, 0, Graphics.BOTTOM | Graphics.RIGHT);
                    this.faces[this.faceIndex].draw(graphics, (this.game.width >> 1) - 31, (this.game.height >> 1) + 37, 3, 0, Graphics.BOTTOM | Graphics.LEFT);
                    // The pointer is drawn only for faces 1 and 2, using frame 1 for face 1 and
                    // frame 0 for face 2.
                    int pointerFrame = this.faceIndex == 1 ? 1 : 0;

                    if (this.faceIndex != 0)
                    {
                        this.pointer.draw(graphics, (this.game.width >> 1) - 31, (this.game.height >> 1) + 37, pointerFrame, 0, Graphics.BOTTOM | Graphics.LEFT);
                    }

                    graphics.setClip(0, 0, this.game.width, this.game.height);

                    if (this.flash)
                    {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, this.game.width, this.game.height);
                        this.flash = false;
                    }

                    long elapsed = this.lastTime - this.startTime;
                    graphics.drawImage(this.hudBar, 0, 0, Graphics.TOP | Graphics.LEFT);
                    this.font.drawLines(graphics, Integer.toString(this.score), 16, 3, Graphics.HCENTER | Graphics.VCENTER);
                    this.font.drawLines(graphics, this.game.formatTime(elapsed), this.game.width - 16, 3, Graphics.HCENTER | Graphics.VCENTER);
                    this.font.drawLines(graphics, this.game.texts[57], this.game.width >> 1, 3, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.setColor(16776960);
                    // The width comes from Game.computeRatio over the 10000 ms shot window and the
                    // time left, capped at 40 px to fit the outline drawn next.
                    graphics.fillRect(44, 12, Math.min(Game.computeRatio(10000L, this.shotDeadline - now, 40), 40), 2);
                    graphics.setColor(0);
                    graphics.drawRect(44, 12, 40, 2);
                }

                graphics.setClip(0, 0, this.game.width, this.game.height);

                if (this.phase == 5)
                {
                    this.game.introScreen.drawScoreScreen(graphics, this.stepIndex);
                    this.game.introScreen.drawSoftKeyPlate(graphics, false);
                }

                // The arrow is drawn only while play is not paused.
                if (!this.game.paused)
                {
                    this.game.menu.arrowSprite.draw(graphics, this.game.width - 1, this.game.height - 1, 1, 0, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }
    }

    /**
     * Clears every stage image and all eight actor slots with their art. Faces, fonts, the HUD bar
     * and the model data are kept.
     */
    public final void releaseImages()
    {
        int index;
        for (index = 0; index < this.images.length; ++index)
        {
            this.images[index] = null;
        }

        for (index = 0; index < this.actors.length; ++index)
        {
            this.actors[index] = null;
            this.actorImages[index] = null;
            this.actorSprites[index] = null;
        }

        this.spareImages[0] = null;
        this.spareImages[1] = null;
        this.spareImages[2] = null;
    }

    /**
     * In the wardrobe phase only the wardrobe assets are dropped; otherwise the stage art and
     * actors are.
     */
    public final void unloadAssets()
    {
        if (this.phase == 6)
        {
            this.game.introScreen.releaseWardrobeAssets();
        }
        else
        {
            this.releaseImages();
        }
    }

    /**
     * Running game score across levels. initStage resets it, and a failed level has its total
     * taken back off in advanceRound.
     */
    public int score;
}
