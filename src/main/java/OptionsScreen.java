import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The timed throwing level: items thrown from a swinging spot must match the type popping up in
 * one of five holes. Without game.endlessMode it is a three-minute countdown; with it, time
 * counts up and only health ends the game.
 */
public final class OptionsScreen implements Screen {

    // constants regarding the hole status
    private static final int NEW_MOLE = 0;
    private static final int FADING_IN = 1;
    private static final int VISIBLE = 2;
    private static final int FADING_OUT = 3;

    public Game game;
    public BitmapFont scoreText;
    public BitmapFont bonusText;
    
    public Animation[] headerAnims = new Animation[5];
        
    public Animation[] flags = new Animation[5];
    
    public Image[] weatherImages = new Image[3];
    
    public Image[] balloonImages = new Image[4];
    
    /**
     * Hole animation frames are 0-1 while hidden and 2 to 6 while rising. A hole is VISIBLE from
     * frame 4 and sinks back to frame 2. The item drawn in it uses the hole frame minus 2.
     */
    public Animation[] holes = new Animation[5];
    public Animation[] targetAnims = new Animation[5];
    public Animation splash;
    
    public Image banner;
    public Image dashboard;
    public Image frameImage;
    public Image iconImage;
    public Image bonusImage;
    public Image gaugeImage;
    public Image timerImage;
    public Image frame;
    public Image warningFrame;
    
    public int weatherIndex;
    public int headerIndex;
    public int headerFrame;
    public int score;
    public int throwPhase;
    public int nextType;
    public int swingDuration;
    public int activeCount;
    public int combo;
    public int bestCombo;
    public int hits;
    public int maxActive;
    public int blinkType;
    public int comboThreshold;
    public int healthRemaining;

    /**
     * Each hole's state constant. activeCount counts the holes that have left NEW_MOLE.
     */
    public int[] holeStates = new int[5];
    
    public long[] holeTimeouts = new long[5];
    
    /**
     * Item type per hole: 0-3 are normal, 4 clears every visible hole, and 5 counts as a hit
     * whatever nextType is. Types 4 and 5 go back to 0-3 once specialTimeout passes.
     */
    public int[] targetTypes = new int[5];
    public PointTween movePoint;
    public PointTween firePos;
    public PointTween splashPos;
    public PointTween[] holePositions = new PointTween[5];
    public long endTime;
    public long weatherTime;
    public long headerTimeout;
    public long comboTimeout;
    public long blinkTimeout;
    public long feedbackTimeout;
    public long typeBlinkTimeout;
    public long drainTimeout;
    public long roundStartTime;
    public long specialTimeout;
    public boolean showSplash;
    public boolean blinkOn;
    public boolean showFeedback;
    public boolean goalsShown;
    public boolean inTutorial;
    public boolean tutorialDone;
    public boolean welcomeShown;
    public boolean spawnSpecial;
    public boolean timeUpPending;
    public boolean showBonusText;
    public boolean drawEnabled = true;
  
    public OptionsScreen(Game game) {
        this.game = game;
    }

   
    // performed when launching the game
    public final void startGame() {
	// Serves as the loading flag. The splash loop below runs until the loader thread clears it, so
	// it must be set before that thread starts.
	game.loaderBusy = true;
     
        // launch the loading thread
        Thread loaderThread = new Thread() {

            // holes must be built before the positions below read holes[0], and before resetGame
            // touches the hole animations.
            public final void run() {
		
		game.introScreen.releaseMenuImages();

		// load the level (this is a resource group) resources
		GameCanvas.loadResourceGroup(2);
		    
		// load the level sprites
                banner = GameCanvas.getImage(1);
                dashboard = game.topBarImage;
		
		for(int i = 0; i < headerAnims.length; i++) {
		    headerAnims[i] = new Animation(3 + i, 10 + i);
		}
		
		game.introScreen.loadSprites();

		scoreText = new BitmapFont(1, 0);
		bonusText = new BitmapFont(8, 0);
                
                Image holesSheet = GameCanvas.getImage(11);
                
                for (int i = 0; i < holeStates.length; i++) {
                    holes[i] = new Animation(holesSheet, 38);
                    holes[i].frameDelay = 250;
                    
                    targetAnims[i] = new Animation(GameCanvas.getRecoloredImage(12, Game.readPalette(25 + i)), 39);
                    targetAnims[i].frameDelay = 250;
                    
                    // balloonImages has four images, one per normal item type, while this loop runs over
                    // five holes.
                    if(i < balloonImages.length) {
                        balloonImages[i] = GameCanvas.getRecoloredImage(8, Game.readPalette(30 + i));
                    }
                }
		
		// load the static images
		frame = GameCanvas.getImage(15);
		warningFrame = GameCanvas.getRecoloredImage(15, Game.readPalette(34));
		
                GameCanvas.releaseAllImages();
		
		// the hole positions
                holePositions[0] = new PointTween(game.width / 3, game.height - flags[0].frameH - (flags[0].frameH >> 1) + 10);
		// Holes 0-2 form the back row at a third, half and two thirds of the width. Holes 3 and 4
		// sit half a hole lower. On a 240 px wide screen x is 80, 120, 160, 180 and 120 plus half
		// a hole width.
		holePositions[1] = new PointTween(game.width >> 1, game.height - flags[0].frameH - (flags[0].frameH >> 1) + 10);
		holePositions[2] = new PointTween(2 * game.width / 3, game.height - flags[0].frameH - (flags[0].frameH >> 1) + 10);
		
		holePositions[3] = new PointTween((3 * game.width) >> 2, game.height - flags[0].frameH - (flags[0].frameH >> 1) + (holes[0].frameH >> 1) + 10);
		holePositions[4] = new PointTween((game.width >> 1) + (holes[0].frameW >> 1), game.height - flags[0].frameH - (flags[0].frameH >> 1) + (holes[0].frameH >> 1) + 10);
		
		// The tutorial runs while settings.splashDropTutorialPending is set. Ending it clears that setting, so it
		// does not start again.
		inTutorial = Game.settings.splashDropTutorialPending;
		welcomeShown = false;
                
                // initialize the game
                resetGame();
                
		// if loading was interrupted
		if(game.stateChangePending)
		    game.openPauseMenu();
		else
		    game.playSound(0, true);
                
                // stop the yield loop
		System.gc();
                // Cleared last, so the splash loop in startGame ends only after every resource is
                // loaded and the reset is done.
                game.loaderBusy = false;
            }
	};
	loaderThread.start();
        
        // Gives the loader thread a chance to run before the splash loop starts.
        Thread.yield();
	
	// run the animator while the level is loading
	while(game.loaderBusy) {
	    game.drawLoadingScreen();
	    game.sleep(150L);
	}
    }
    
    // an utility method to reset the parameters and control variables to their initial values 
    public final void resetGame()
    {
	blinkOn = false;
	showSplash = false;
	timeUpPending = true;
	
	int delay = 50;
	
	// reset the sprite states
	for(int i = 0; i < flags.length; i++) {
	    flags[i].frameDelay = 250;
	    // Staggers the flag animations 50 ms apart: 50, 100, 150, 200 and 250 ms.
	    flags[i].lastTime = System.currentTimeMillis() + delay;
	    delay += 50;
	}
	
        // Pulls the last flag back to 225 ms.
        flags[flags.length - 1].lastTime -= 25L;
	
        // reset the timing variables
        endTime = System.currentTimeMillis() + 180000L;
        weatherTime = System.currentTimeMillis() + 500L;
        headerTimeout = System.currentTimeMillis() + 250L;
        swingDuration = 4000;
        // firePos.posY runs from 0 to 255 over swingDuration ms. update restarts it when it
        // reaches 255.
        firePos = new PointTween(0, 0);
        firePos.start(0, 255, swingDuration);
	
        // reset the holes
        for(int i = 0; i < holeStates.length; i++) {	     
            holeStates[i] = NEW_MOLE;
            
            holes[i].position = 0;
	    holes[i].minPos = 0;
	    holes[i].maxPos = 1;
	     
	    // First appearances are 5 s apart: hole 0 at once, hole 4 after 20 s.
	    holeTimeouts[i] = System.currentTimeMillis() + i * 5000;
	    
	    // The remainder lies in -3..3, so the absolute value is a normal type 0-3.
	    targetTypes[i] = Math.abs(game.random.nextInt() % 4);
        }
	
	headerIndex = 0;
	score = 0;
	activeCount = 0;
	throwPhase = 0;
	splash.frameDelay = 250;
	combo = 0;
	comboTimeout = 0L;
	maxActive = 3;
	comboThreshold = 10;
	hits = 0;
        goalsShown = false;
	// Health starts at 50 of a 100 cap. render changes the top color at 25, 50 and 75.
	healthRemaining = 50;
	bestCombo = 0;
	// Before any hole is visible, the first item takes hole 0's type.
	nextType = targetTypes[0];
	drainTimeout = System.currentTimeMillis() + 10000L;
        roundStartTime = System.currentTimeMillis();
	tutorialDone = false;
    }
 
    // runs in the game's loop thread; returns false when level is paused
    public final boolean update(int key, long now) {
        // if the game is paused...
	if(game.paused)
	    return true;
	
        // Set on every unpaused tick. The game-over branch clears it so render draws nothing until
        // the next tick.
        drawEnabled = true;
	
	// if playing the tutorial, keep the timers from running
	if(inTutorial) {
	    // In the tutorial the clocks are pinned to now on each tick. Time never runs out, health
	    // never drains, and the countdown stays at 3:00.
	    roundStartTime = now;
            drainTimeout = now + 10000L;	    
	    endTime = now + 180000L;
	}
	
	// if the time ran out or the health is gone
	if( 	(game.endlessMode && healthRemaining <= 0) ||
		(!game.endlessMode && now > endTime ) ||
		 healthRemaining <= 0 ||
		 (GMIDlet.cheatActivated && key == Canvas.KEY_NUM0) )
	{
	    // pause the timer
	    game.beginPause();
            
            // Countdown mode ends at time-out. Both modes end when health reaches 0.
            showSplash = false;
	    
            // show the time up message first
	    if(now > endTime && !game.endlessMode && timeUpPending) {
		// Shown once, on the first game-over tick. Clearing timeUpPending lets the next tick go on to
		// the score popup.
		game.menu.showMessage(17, 101, true);
		timeUpPending = false;
		return false;
	    }
	    
            // Suppresses render from here until a later tick sets it back.
            drawEnabled = false;
                
            if(GMIDlet.cheatActivated && key == Canvas.KEY_NUM0) {
                hits = 50;
                score = 9999;
                bestCombo = 23;
            }
                
            // The menu result fields are reused: resultCombo carries the best combo.
            game.menu.resultHits = hits;
	    game.menu.resultCombo = bestCombo;
            game.menu.finalScore = score;
	    game.menu.newRecord = false;

	    // display the score
	    game.menu.showMessage(10, 41, true);

            // In countdown mode the level passes only with a best combo of at least 8 and 40 hits.
            // In the counting-up mode it always passes.
            if((bestCombo >= 8 && hits >= 40) || game.endlessMode) 
            {
                // award the medal for the reached hits
                if(!game.endlessMode) {
                    // Math.max never lowers a medal already earned: one for passing, two and three
                    // at the table thresholds.
                    Game.settings.medalLevels[1] = Math.max(1, Game.settings.medalLevels[1]);
                    if(hits >= Theme.medalThresholds[1][1])
                        Game.settings.medalLevels[1] = Math.max(2, Game.settings.medalLevels[1]);
                    if(hits >= Theme.medalThresholds[1][2])
                        Game.settings.medalLevels[1] = Math.max(3, Game.settings.medalLevels[1]);
                }
                game.menu.levelFailed = false;
                Game.settings.storyCleared[2] = true;
            }
            else
                game.menu.levelFailed = true;
		
	    // update the best scores
	    if(game.endlessMode) {
		// The two modes keep separate best scores, counting-up in column 1 and countdown in column
		// 0.
		if(score > Game.settings.bestScores[2][1]) {
		    Game.settings.bestScores[2][1] = score;
		    game.menu.newRecord = true;
		}
	    }
	    else if(score > Game.settings.bestScores[2][0]) {
		Game.settings.bestScores[2][0] = score;
		game.menu.newRecord = true;
	    }
		
	    // save the results
            Game.settings.save();
            
            game.beginPause();
	    
            return false;
        }
        
	// display the welcome message after the level starts
	if(inTutorial && !welcomeShown) {
	    // Shown once, on the first tutorial tick.
	    game.beginPause();
            
	    game.menu.showMessage(17, 69, true);
            Game.currentAction = 0;
            
            welcomeShown = true;
        }
	
	// display the tutorial end message
        if( inTutorial && tutorialDone ) {
	    game.beginPause();
	    
	    game.menu.showMessage(17, 70, true);
            Game.currentAction = 0;
            
            // Saving the cleared tutorial flag keeps the tutorial from starting on the next play.
            Game.settings.splashDropTutorialPending = false;
	    Game.settings.save();
	    inTutorial = false;
	    return true;
	}
        
	if( !inTutorial && !goalsShown && !game.endlessMode) {	    
	    // Shown once per game outside the tutorial, including right after the tutorial ends.
	    // goalsShown keeps it from repeating.
	    game.beginPause();
	    
	    game.menu.showMessage(18, 54, true);
            Game.currentAction = 0;
	    
	    goalsShown = true;
	    return true;
	}
        
	// allow more active holes as the time runs out
	if(endTime - now < 60000L) {
            // Over three minutes this allows up to 3 holes in the first minute, 4 in the second
            // and 5 in the last.
            maxActive = 5;
	}
        else if(endTime - now < 120000L) {
            maxActive = 4;
	}
	
	// hide the hit feedback
	if(now > feedbackTimeout) {
            showFeedback = false;
	    showBonusText = false;
	}
        
	// blink the warning
        if(now > blinkTimeout) {
	    // Toggles every 500 ms, giving one on-off blink per second for the low-health or last-10-s
	    // warning.
	    blinkTimeout = now + 500L;
	    blinkOn = !blinkOn;
	}
        
	if(now > typeBlinkTimeout) {
	    typeBlinkTimeout = now + 250L;
	    // Cycles 0-3 every 250 ms. Type-5 items show this type.
	    blinkType = (blinkType + 1) % 4;
	}
		
	// reset the combo when its time ran out
	if( combo != 0 && now > comboTimeout ) {
	    combo = 0;
            // Losing the combo also resets the special-item threshold to 10.
            comboThreshold = 10;
	}
        
	game.introScreen.updateSprites(now);   
	
	// update the header sprites
	for(int i = 0; i < flags.length; i++)
	    flags[i].animate(now);
        
        if(showSplash) {
            // When the splash ends, the next type is picked from the holes visible at that moment.
            if(splash.position == splash.maxPos) {
                showSplash = false;
                splash.position = 0;
                pickNextType();
            }
            splash.animate(now);
        }

	// while aiming
	if(throwPhase == 0) {
            
	   // drain the health over time
	   if(now > drainTimeout) {
	       // Costs 10 health for every 10 s spent aiming. Each way a throw ends restarts this
	       // interval.
	       drainTimeout = now + 10000L;
	       healthRemaining -= 10;
	       GameCanvas.vibrate(200);
	   }
	    
	   for(int i = 0; i < holes.length; i++) {
	       // Special items revert to a normal type 10 s after the last special spawned.
	       if(targetTypes[i] >= 4 && now > specialTimeout)
		   targetTypes[i] = Math.abs(game.random.nextInt()) % 4;

		holes[i].animate(now);
		
		// A sinking hole that is back at frame 2 becomes hidden and frees its active slot.
		if(holes[i].position == 2 && holeStates[i] == FADING_OUT) {
		    setHoleState(NEW_MOLE, now, i);
		}
                
                // make the holes come up
		if(now > holeTimeouts[i] && holeStates[i] == NEW_MOLE && activeCount < maxActive) {
                
                    // A pending special replaces this hole's type with 4 or 5 and starts its 10 s
                    // lifetime.
                    if(spawnSpecial) {
                        targetTypes[i] = 4 + Math.abs(game.random.nextInt() % 2);
                        spawnSpecial = false;
                        specialTimeout = now + 10000L;
                    }
                    
		    // start the upward movement
		    activeCount++;
		    // Rises through frames 2 to 6. The check below marks it VISIBLE at frame 4.
		    holes[i].position = 2;
		    holes[i].minPos = 2;
		    holes[i].maxPos = 6;
                    
                    holeStates[i] = FADING_IN;
		}
		
		// stop the holes at the top
		if( holeStates[i] == FADING_IN && holes[i].position >= 4 ) {
		    holeStates[i] = VISIBLE;
		    holes[i].mode = 3;
		    holes[i].minPos = 4;
		}
	    }
		
	    // process the key presses
	    if( (key != Canvas.FIRE && key != Canvas.KEY_NUM5) || showSplash ) {
		// With no throw key, or while a splash shows, only the swing advances.
		if( (firePos.posY >> 8) >= 255 ) {
                    
                    // the swing gets faster as the time runs out
                    swingDuration = 3000 + (int)((endTime - now << 8 << 8) / 46080000L * 256000L >> 8 >> 8);
                    swingDuration = Math.max(swingDuration, 3000);
                    
		    // firePos.posY is 8.8 fixed point, so its integer part is compared with 255.
		    firePos.posY = 0;
		    firePos.start(0, 255, swingDuration);
		}
		
		firePos.update(now);
	    }
	    else {
	        // The drain is not checked while the item flies. Every way a throw ends sets it to now +
	        // 10 s.
	        drainTimeout = 0L;
                
		// Same formula as render, so the item leaves exactly where it was drawn. A lookup value of
		// 256 gives a quarter of the width here and an eighth of the height below.
		long relWidth = ((game.width >> 2) << 8) * Game.fixedCos(firePos.posY >> 8) >> 8 >> 8;
		long relHeight = ((game.height >> 3) << 8) * Game.fixedSin(firePos.posY >> 8) >> 8 >> 8;
		
                throwPhase = 1;
		    
		// launch the item from its current swing position
		movePoint = new PointTween( (game.width >> 1) + (int)relWidth << 8, (dashboard.getHeight() << 1) + (dashboard.getHeight() >> 1) + (int)relHeight << 8 );
		// movePoint holds 8.8 fixed-point coordinates. Plus binds tighter than <<, so each whole
		// sum is shifted, and readers shift x and y right by 8.
		movePoint.start((game.width >> 1) + (int)relWidth, game.height, 1500L);
	    }
	}
        // while the item is flying
	else {
	    
	    movePoint.update(now);
	    
	    // Captured before the loop. While a splash from an earlier hit still shows, touching a
	    // wrong-type hole costs nothing.
	    boolean wasSplashing = showSplash;
	    
	    for(int i = 0; i < holes.length; i++) {
		if(targetTypes[i] >= 4 && now > specialTimeout)
		    targetTypes[i] = Math.abs(game.random.nextInt()) % 4;
	    
                // check if the item reached a visible hole
		if( holeStates[i] == VISIBLE 
		    && (movePoint.posX >> 8) >= (holePositions[i].posX - (holes[i].frameW >> 1) - (targetAnims[0].frameW >> 1))
		    && (movePoint.posX >> 8) <= (holePositions[i].posX - (holes[i].frameW >> 1) + (targetAnims[0].frameW >> 1))
		    && (movePoint.posY >> 8) > (holePositions[i].posY - (targetAnims[0].frameH >> 1)) )
                {
		    
		    // wrong type
		    if(targetTypes[i] != nextType && targetTypes[i] < 4) {
                        // Types 4 and 5 skip this branch. A type-5 item therefore falls through to
                        // a normal hit.
                        if(!wasSplashing)
                        {
                            // reset the combo and subtract some health
                            if(!inTutorial) {
			        combo = 0;
			        comboThreshold = 10;
			        comboTimeout = 0L;
                                healthRemaining -= 10;
                            }
			    
                            GameCanvas.vibrate(200);
			    
			    // Ends the throw at once and splashes where the item struck.
			    throwPhase = 0;
			    drainTimeout = now + 10000L;
			    splashPos = new PointTween(movePoint.posX >> 8, movePoint.posY >> 8);
			    showSplash = true;
                            splash.lastTime = now;
			    pickNextType();
                        }
		    }
                    // the special item hits every visible hole
                    else if(targetTypes[i] == 4) {
                        // Scores 10000, plus a normal combo hit for every visible hole.
                        score += 10000;
                        
                        for(int j = 0; j < holes.length; j++) {
                            
                            if(holeStates[j] == VISIBLE) {
                                setHoleState(FADING_OUT, now, j);
                            
                                comboTimeout = now + 10000L;
                                combo++;
                                hits++;
                                
                                // save only the highest achieved combo
                                bestCombo = Math.max(combo, bestCombo);
                                
                                // Health gains the new combo value, capped at 100, so a third hit
                                // in a row adds 3.
                                healthRemaining = Math.min(100, healthRemaining + combo);
                                
                                // combo is at least 1 here. The fifth hit in a row scores 500.
                                score += Math.max(combo, 1) * 100;
                                
                                 // show the UI feedback
                                showFeedback = true;
                                // Makes render show the 10000 bonus text.
                                showBonusText = true;
                                feedbackTimeout = now + 1000L;
                             }
                        }
                    }
                    else {
                        // The throw continues until this hole sinks back to frame 2. The check
                        // after animate ends it there.
                        setHoleState(FADING_OUT, now, i);
                        
                        // In the tutorial a hit scores nothing and only ends the tutorial.
                        if(!inTutorial) {
			    comboTimeout = now + 10000L;
                            combo++;
                            healthRemaining = Math.min(100, healthRemaining + combo);
                            hits++;
                            bestCombo = Math.max(combo, bestCombo);
                            score += Math.max(combo, 1) * 100;
                            feedbackTimeout = now + 1000L;
                        }
                        else
                            tutorialDone = true;
                        
                        // show the hit feedback
                        showFeedback = true;
                        showBonusText = false;
                    }
		}
                
                holes[i].animate(now);
		    
		if(holes[i].position == 2 && holeStates[i] == FADING_OUT) {
		    throwPhase = 0;
		    drainTimeout = now + 10000L;
		    setHoleState(NEW_MOLE, now, i);
		}
	    }
	    
	    // if the item fell off the screen
            if((movePoint.posY >> 8) > (7 * game.height >> 3) && !showSplash) {
                
		// Falling below 7/8 of the height is a miss unless a splash already shows. Outside the
		// tutorial it resets the combo and costs 10 health.
		if(!inTutorial) {
                    combo = 0;
                    comboTimeout = 0L;
                    comboThreshold = 10;
                    
                    healthRemaining -= 10;
                }
		
                throwPhase = 0;
		GameCanvas.vibrate(200);
		drainTimeout = now + 10000L;
		
                splashPos = new PointTween(movePoint.posX >> 8, movePoint.posY >> 8);
		showSplash = true;
		splash.lastTime = now;
		
		pickNextType();
	    }
	}
        
        // animate the header sprite, switching to a random one at the end
        if (now > headerTimeout) {
	    // Advances one frame every 250 ms. After the last frame a random header starts again at
	    // frame 0.
	    if(headerFrame == headerAnims[headerIndex].maxPos) {
		headerIndex = Math.abs(game.random.nextInt()) % headerAnims.length;
		headerFrame = 0;
	    }
            else
		headerFrame++;
	    headerTimeout = now + 250L;
        }

	// The weather image cycles through 0-2 every 500 ms.
	if(now > weatherTime) {
	    weatherIndex++;
	    weatherIndex %= 3;
	    weatherTime = now + 500L;
	}

	if(key != -7)
	    return true;
	
	game.openPauseMenu();
	return false;	
    }
    
    /**
     * Callers pass only FADING_OUT or NEW_MOLE. Entering NEW_MOLE frees an activeCount slot, so it
     * must only follow a hole counted in at FADING_IN.
     */
    public final void setHoleState(int newState, long now, int i) {
	// if nothing to do, return
	if( holeStates[i] == newState )
	    return;
        
	if(newState == FADING_OUT) {
	    // Sinks by stepping backwards from frame 3 to frame 2.
	    holes[i].position = 3;
	    holes[i].minPos = 2;
            holes[i].maxPos = 3;
            holes[i].speed = -1;
	
	    // During a throw the splash is centered on the item in the hit hole.
	    if(throwPhase != 0) {
                splashPos = new PointTween(holePositions[i].posX - (targetAnims[i].frameW >> 1), holePositions[i].posY - (targetAnims[i].frameH >> 1));
                showSplash = true;
                splash.lastTime = now;
	    }
	}
	else {
            // schedule the hole coming next time 
            activeCount--;
	    // The hole rises again no sooner than 1 s later.
	    holeTimeouts[i] = now + 1000L;
            
	    holeStates[i] = NEW_MOLE;
	    holes[i].minPos = 0;
	    holes[i].maxPos = 1;
	    holes[i].position = 0;
            
            targetTypes[i] = Math.abs(game.random.nextInt()) % 4;
	    
            // spawn a special item after enough combo hits
	    if(combo >= comboThreshold) {
		// Every 10 combo hits (10, 20, 30 and so on) queue one special item for the next hole to
		// rise.
		comboThreshold += 10;
		spawnSpecial = true;
	    }
	}
        
	holes[i].lastTime = now;
	// update the hole's status
	holeStates[i] = newState;
    }

    // picks the type of the next item from the visible holes
    public final void pickNextType() {
        // Takes the type of the first, second or third visible hole at random. With fewer visible
        // holes the last one found wins. Types are capped at 3 because balloonImages has four images. With
        // no visible hole the first hidden hole is used; if there is none, nextType is kept.
        int limit = Math.abs(game.random.nextInt()) % 3;
        int found = 0;
        for(int i = 0; i < holes.length; i++) {
            if(holeStates[i] == VISIBLE) {
                nextType = Math.min(targetTypes[i], 3);
                if(++found > limit)
                    break;
            }
        }
        if(found == 0) {
            for(int i = 0; i < holes.length; i++) {
                if(holeStates[i] == NEW_MOLE) {
                    nextType = Math.min(targetTypes[i], 3);
                    return;
                }
            }
        }
    }
    
    /**
     * Draws back to front: field, back-row holes, front-row holes, item, then the dashboard over
     * the top.
     */
    public final void render(Graphics g, long now) {
        if(!drawEnabled)
            return;
        
	// draw the background
	g.setColor(0);
	g.fillRect(0, 0, game.width, game.height);
	
	// the top color follows the health
	if( ((game.endlessMode && healthRemaining <= 25) || (!game.endlessMode && endTime - now < 10000L)) && blinkOn)
	    g.setColor(0xff2c09);
	else if(healthRemaining >= 75)
	    g.setColor(0x09d909);
	else if(healthRemaining >= 50)
	    g.setColor(0xf6f90b);
	else if(healthRemaining >= 25)
	    g.setColor(0xffa509);
	else
	    g.setColor(0x676767);
        
	// The top quarter takes the health color: green from 75, yellow from 50, orange from 25, grey
	// below, and blinking red as the warning.
	g.fillRect(0, 0, game.width, game.height >> 2);
	
	// draw the top static banner image
	g.drawImage(banner, game.width >> 1, 12, Graphics.TOP | Graphics.HCENTER);
        
	// draw the top weather image
	if(weatherImages[weatherIndex] != null)
	    g.drawImage(weatherImages[weatherIndex], game.width >> 1, -138, Graphics.TOP | Graphics.HCENTER);
	
        // draw the dynamic header sprite
        headerAnims[headerIndex].draw(g, game.width >> 1, -4 + (dashboard.getHeight() << 1) + (dashboard.getHeight() >> 1) + headerAnims[0].frameH - 5, headerFrame, 0, Graphics.BOTTOM | Graphics.HCENTER);

	game.introScreen.drawFlags(g);
	
	// This y is half a flag above the back-row hole line. Flags 1 and 2 sit on that line, and
	// flags 3 and 4 another half flag lower.
	int flagsTop = game.height - flags[0].frameH - (flags[0].frameH >> 1) * 2 + 10;
	// Centers flags 1 and 2, each flags[2].frameW wide, across the screen.
	int flagsLeft = (game.width - (flags[2].frameW << 1)) >> 1;
	
	flags[0].draw(g, game.width >> 1, flagsTop, flags[0].position, 0, Graphics.TOP | Graphics.HCENTER);
	int y = flagsTop + (flags[0].frameH >> 1);

	// draw the back row of holes
	for(int i = 0; i < 3; i++) {
	    holes[i].draw(g, holePositions[i].posX, holePositions[i].posY, holes[i].position, 0, Graphics.TOP | Graphics.RIGHT);
	    
	    // The item frame is the hole frame minus 2, so it rises and sinks with its hole.
	    if(holeStates[i] > NEW_MOLE) {
                // Type-5 items cycle through the four normal type images.
                int index = targetTypes[i] == 5 ? blinkType : targetTypes[i];
                
                targetAnims[index].draw(g, holePositions[i].posX - (holes[i].frameW >> 1), holePositions[i].posY, holes[i].position - 2, 0, Graphics.BOTTOM | Graphics.HCENTER);
            }
	}
	
	flags[1].draw(g, flagsLeft, y, flags[1].position, 0, Graphics.TOP | Graphics.LEFT);
	flags[2].draw(g, flagsLeft + flags[2].frameW, y, flags[2].position, 0, Graphics.TOP | Graphics.LEFT);
	
	// draw the front row of holes
	for(int i = 3; i < 5; i++) {
	    holes[i].draw(g, holePositions[i].posX, holePositions[i].posY, holes[i].position, 0, Graphics.TOP | Graphics.RIGHT);
	    
	    if(holeStates[i] > NEW_MOLE) {
                int index = targetTypes[i] == 5 ? blinkType : targetTypes[i];
                
                targetAnims[index].draw(g, holePositions[i].posX - (holes[i].frameW >> 1), holePositions[i].posY, holes[i].position - 2, 0, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
	
	y += flags[0].frameH >> 1;
	flags[3].draw(g, flagsLeft, y, flags[3].position, 0, Graphics.TOP | Graphics.LEFT);
	flags[4].draw(g, flagsLeft + flags[2].frameW, y, flags[4].position, 0, Graphics.TOP | Graphics.LEFT);
	
	// draw the splash, the swinging item or the flying item
	if(showSplash)
	    splash.draw(g, splashPos.posX, splashPos.posY, splash.position, 0, Graphics.HCENTER | Graphics.VCENTER);
	else if(throwPhase == 0) {
	    // Must match update, so the thrown item starts from the drawn spot.
	    long relWidth = ((game.width >> 2) << 8) * Game.fixedCos(firePos.posY >> 8) >> 8 >> 8;
	    long relHeight = ((game.height >> 3) << 8) * Game.fixedSin(firePos.posY >> 8) >> 8 >> 8;
		
	    // nextType stays within 0-3 because balloonImages holds only four images.
	    g.drawImage(balloonImages[nextType], (game.width >> 1) + (int)relWidth, (dashboard.getHeight() << 1) + (dashboard.getHeight() >> 1) + (int)relHeight, Graphics.HCENTER | Graphics.VCENTER);
	}
	else {
	    g.drawImage(balloonImages[nextType], movePoint.posX >> 8, movePoint.posY >> 8, Graphics.HCENTER | Graphics.VCENTER);
	}
        
	// draw the bonus messages
	if(showFeedback) {
            if(showBonusText) {
                bonusText.drawClipped(g, Integer.toString(10000), game.width >> 1, game.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
	    
	    // Progress toward the 40 hits needed to pass, drawn at the last splash position.
	    if(!game.endlessMode)
		game.menu.font.drawLines(g, Integer.toString(hits) + "/" + Integer.toString(40), splashPos.posX, splashPos.posY, Graphics.HCENTER | Graphics.VCENTER);
	}

	// draw the dashboard, keeping it on top
	g.drawImage(dashboard, 0, 0, Graphics.TOP | Graphics.LEFT);
        
	// draw the combo timer bar
	g.setColor(0xffff00);
	// Capped at the 40 px outline drawn next.
	g.fillRect(44, 12, Math.min(Game.computeRatio(10000L, comboTimeout - now, 40), 40), 2);
	g.setColor(0);
	g.drawRect(44, 12, 40, 2);
	
	// draw the current combo
	if(combo > 0)
	    scoreText.drawLines(g, game.texts[55] + Integer.toString(combo), game.width >> 1, 3, Graphics.HCENTER | Graphics.VCENTER);
	
	// Counts down from 3:00 since roundStartTime. The counting-up mode shows now - roundStartTime
	// instead.
	long remaining = 180000L - (now - roundStartTime);
	
	scoreText.drawLines(g, Integer.toString(score), 16, 3, Graphics.HCENTER | Graphics.VCENTER);
	if(game.endlessMode)	
	    scoreText.drawLines(g, game.formatTime(now - roundStartTime), game.width - 16, 3, Graphics.HCENTER | Graphics.VCENTER);
	else
	    scoreText.drawLines(g, game.formatTime(remaining), game.width - 16, 3, Graphics.HCENTER | Graphics.VCENTER);
	
	// blink the warning frame
	if( ((game.endlessMode && healthRemaining <= 25) || (!game.endlessMode && endTime - now < 10000L)) && blinkOn)
	    g.drawImage(warningFrame, 0, game.height, Graphics.BOTTOM | Graphics.LEFT);
	else
	    g.drawImage(frame, 0, game.height, Graphics.BOTTOM | Graphics.LEFT);

	game.introScreen.drawTimerHand(g, now);
	
	g.setClip(0, 0, game.width, game.height);
	
	// draw the overlay
	if(!game.paused)
	    game.menu.arrowSprite.draw(g, game.width - 1, game.height - 1, 1, 0, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
