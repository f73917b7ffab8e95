/*
 * A three-lane pattern-matching round. startGame loads assets on a worker thread and repaints the
 * loading screen until it finishes, then calls reset. After that, update runs once per tick with
 * the pressed key and the current time, and render draws the frame. Each active lane shows a
 * random three-value pattern that must be entered into the three input rows before the lane's
 * deadline. A correct entry plays sparks and scores; a wrong entry or an expired lane costs a
 * life. The lanes, inputSlots, pendingInput and the spark animations are shared by update and
 * render, and startGame must run before either since it creates the lanes and sprites. In timed
 * mode the round lasts 300000 ms and extra lanes unlock by hit count; endless mode instead runs on
 * lives and levels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Screen driven by its owning Game, which supplies the screen size, random source, menu,
 * settings, texts and pause state.
 */
public final class PatternGame implements Screen
{

	
	public Game g;
	public Image hudImage, background, crossImage;
	/**
	 * The spark animations played over the rows of a matched input; sparkIndex is the highest
	 * index started so far.
	 */
	public Animation[] sparks = new Animation[4];
	public Animation pulseSprite, ringSprite, handSprite, cursorSprite, selectSprite;
	public BitmapFont textRenderer;
	
	/**
	 * Holds a single image, drawn beneath each waiting lane's pattern; its height also positions
	 * the ring and the bonus text.
	 */
	public Image[] tailImages = new Image[1];
	
	/**
	 * Row i holds recolored image 5+i in palettes 2+3i, 3+3i and 4+3i; render picks entry
	 * pattern[1]*3+pattern[2], so pattern {x,2,1} uses entry 7.
	 */
	public Image[] comboImages = new Image[9];
	/**
	 * Indexed by pattern[0]; entry 1 is image 14 as loaded, and entries 0 and 2 are recolored with
	 * palettes 0 and 1.
	 */
	public Image[] markImages = new Image[3];
	/**
	 * Indexed by the value chosen in input row 0; entry 1 is image 15 as loaded, and entries 0 and
	 * 2 use palettes 11 and 12.
	 */
	public Image[] frameImages = new Image[3];
	
	/**
	 * Lane centres at quarter points of the screen width; a width of 176 gives 44, 88 and 132.
	 */
	public int[] columnX = new int[3];
	/**
	 * Each slot is -1 while empty or a value 0..2. pendingInput keeps a copy of a matched entry
	 * while its sparks play, and wrongInput keeps a rejected entry while crosses are shown.
	 */
	public int[] inputSlots = new int[3], pendingInput, wrongInput;
	
	/**
	 * Horizontal drawing offset per lane, halved on each update until it reaches 0, so unlocked
	 * lanes slide into place.
	 */
	public int[] slideX = new int[3];
	
	public Lane[] lanes = new Lane[3];
	
	/**
	 * targetLane is the lane whose match is still playing out, or -1 if none. tutorialStep is even
	 * when a message is due and odd when waiting for a key.
	 */
	public int hits, sparkIndex, targetLane, score, bonus, lastBonus, bonusY, streak, cursorPos, selectedRow, tutorialStep, maxStreak, lives, level, levelGoal, levelHits, laneDelay, lastLane;
	/**
	 * Every timestamp here is compared against the now value passed to update and render.
	 */
	public long wrongInputUntil, laneTimeout, startMs, elapsedMs, idleMs, hintDeadline, blinkDeadline, lastTickMs, endDeadline, maxIdleMs, warnUntil;
	public boolean hintVisible, tutorial, blinkOn, finished, started, skipScore;
	
	
	
	public PatternGame(Game g) { this.g = g; }
	
	
	/**
	 * Blocks the calling thread, painting the loading screen, until the worker has finished.
	 */
	public final void startGame()
	{
		// Set before the thread starts, so the wait loop below cannot read false before loading
		// has begun.
		g.loaderBusy=true;
		
		new Thread()
		{
			public final void run()
			{
				try
				{
					g.introScreen.releaseMenuImages();
					
					GameCanvas.loadResourceGroup(1);
					
					hudImage = GameCanvas.getImage(2);
					// The background is the game's top bar image rather than a newly loaded one.
					background = g.topBarImage;
					
					crossImage = GameCanvas.getImage(13);
					
					g.introScreen.loadPatternGameAssets();
					
					textRenderer = new BitmapFont(1, 0);
					
					cursorSprite = new Animation(3, 6);
					selectSprite = new Animation(4, 7);
					
					pulseSprite = new Animation(11, 18);
					ringSprite = new Animation(1, 4);
					
					pulseSprite.frameDelay = 250;
					
					Image sparkImage = GameCanvas.getImage(17);
					
					handSprite = new Animation(16, 23);
					handSprite.frameDelay = 250;
					handSprite.drawOutline = true;
					
					
					// Each lane reads two consecutive segments of group 5: 26+2i for allocating
					// its layers and 27+2i for their data. Lane 2, for example, uses segments 30
					// and 31.
					for (int i = 0; i < lanes.length; i++)
					{
						lanes[i] = new Lane();
						lanes[i].image = GameCanvas.getImage(8+i);
						
						Game.loadSegment(5, 26+(i*2));
						
						// allocateLayers has to run before readLayerData, which fills the arrays
						// it returns.
						lanes[i].frames = g.allocateLayers(lanes[i].frames);
						
						Game.closeSegment();
						
						Game.loadSegment(5, 26+(i*2)+1);
						
						lanes[i].frames = g.readLayerData(lanes[i].frames);
						
						Game.closeSegment();
						
						System.gc();
						
						// Worked example: lane 1 on a 176-pixel screen gets (2*176)>>2 = 88.
						columnX[i] = ((i+1)*(g.width))>>2;
						
						
						comboImages[i*3+0] = GameCanvas.getRecoloredImage(5+i, Game.readPalette(2+i*3+0));
						comboImages[i*3+1] = GameCanvas.getRecoloredImage(5+i, Game.readPalette(2+i*3+1));
						comboImages[i*3+2] = GameCanvas.getRecoloredImage(5+i, Game.readPalette(2+i*3+2));

						// Maps lane 0 to palette 0 and lane 2 to palette 1 (i-1, clamped at 0);
						// lane 1 keeps the unrecolored image.
						int prevIndex = Math.max(i-1, 0);
						
						if (i == 1) 
						{
							markImages[i] = GameCanvas.getImage(14);
						}
						else
						{
							markImages[i] = GameCanvas.getRecoloredImage(14, Game.readPalette(prevIndex));
						}
						
						
						
						// Only lane 0 fills tailImages, since it has one slot.
						if (i < 1)
						{
							tailImages[i] = GameCanvas.getImage(i);
						}
						
						sparks[i] = new Animation(sparkImage, 24);
						sparks[i].mode = 4;
						sparks[i].maxLoops = 2;
						sparks[i].frameDelay = 150;
						
						
						if (i == 1) 
						{
							frameImages[i] = GameCanvas.getImage(15);
						}
						else
						{
							frameImages[i] = GameCanvas.getRecoloredImage(15, Game.readPalette(11+prevIndex));
						}
					}
					
					// Called after every image this screen needs has been fetched or recolored
					// into its own fields.
					GameCanvas.releaseAllImages();
					
					// reset reads the lanes and sparks, so it can only run once they have been
					// created above.
					reset();
					
					// If a state change arrived while loading, the pause menu opens instead of the
					// sound starting.
					if (g.stateChangePending)
					{
						g.openPauseMenu();
					}
					else
					{
						g.playSound(2, true);
					}
				}
				catch (Exception e) { e.printStackTrace(); }
				
				System.gc();
				
				g.loaderBusy = false;
			}
		}.start();
		
		// Lets the loader thread start before the first loading-screen paint.
		Thread.yield();
		
		// Keeps painting the loading screen until the loader thread clears loaderBusy. The thread
		// clears it even after an exception, so this loop always ends unless the thread hangs.
		while (g.loaderBusy)
		{
			g.drawLoadingScreen();
			g.sleep(150);
		}
	}
	/**
	 * Restores every per-round value. In timed mode, lanes 0 and 2 start hidden (state -1). In
	 * endless mode, all lanes start in state 3 with deadlines staggered 0, 2000 and 4000 ms apart.
	 */
	public final void reset()
	{
		started = false;
		finished=false;
		cursorPos=0;
		selectedRow=0;
		lives = 6;
		hintVisible=false;
		maxStreak=0;
		score=0;
		bonus=0;
		pendingInput=null;
		wrongInput=null;
		// 4 is beyond the last spark index, so no spark counts as started.
		sparkIndex=4;
		
		if (g.settings.orderUpTutorialPending)
		{
			tutorial=true;
			
			tutorialStep=0;
			// The tutorial's own match is not scored; update clears skipScore once that match
			// completes.
			skipScore=true;
		}
		else
		{
			tutorial=false;
		}
		
		for (int i=0;i<lanes.length;i++)
		{		

			// An all -1 pattern marks the lane as empty, so update fills it with a new pattern
			// once its deadline passes.
			clearLane(i);
			
			
			inputSlots[i] = -1;
			
			if (!g.endlessMode)
			{
				lanes[i].state=-1;
			}
			else
			{
				lanes[i].deadlineMs = System.currentTimeMillis() + (i*2000);
				lanes[i].state=3;
			}
		}
		
		lanes[1].state=3;
		
		// A zero deadline makes the first tutorial update give lane 1 a pattern at once.
		if (tutorial) { lanes[1].deadlineMs = 0; }
		slideX[1] = 0;
		
		if (!g.endlessMode)
		{
			// Starts hidden lanes off screen so they slide in when unlocked. With width 176, lane
			// 2 starts at ((132-40)>>1)+176+80 = 302 and lane 0 at ((44-40)>>1)-80 = -78.
			slideX[2] = ((columnX[2]-40)>>1)+g.width+80;
			slideX[0] = ((columnX[0]-40)>>1)-80;
		}
		
		bonusY=0;
		elapsedMs=0;
		startMs = System.currentTimeMillis();
		idleMs = 20001;
		
		streak=0;
		hits=0;
		levelHits=0;
		for (int i=0;i<sparks.length;i++)
		{
			sparks[i].position=0;
			sparks[i].finished=false;
			
			sparks[i].loopCount=0;
		}
		
		// laneDelay is the wait between clearing a lane and giving it its next pattern.
		if (!g.endlessMode) laneDelay=3000;
		else laneDelay=6000;
		
		level=1;
		laneTimeout = 20000;
		levelGoal=20;
		
		maxIdleMs = 20000;
		
		targetLane = -1;
	}


	
	/**
	 * Draws each entry as |nextInt % 3|, which is always 0..2, and redraws until no other lane
	 * holds an identical pattern. With 27 possible patterns and two other lanes, the loop ends
	 * quickly.
	 */
	public final void randomizeLane(int lane)
	{
		
		lanes[lane].wobble=0;
		
		do
		{
			lanes[lane].pattern[0] = Math.abs(g.random.nextInt()%3);
			lanes[lane].pattern[2] = Math.abs(g.random.nextInt()%3);
			lanes[lane].pattern[1] = Math.abs(g.random.nextInt()%3);
		}
		while (isDuplicateLane(lane));
	}
	
	/**
	 * A cleared lane (all -1) can never equal a freshly drawn pattern, since those values are
	 * 0..2.
	 */
	public final boolean isDuplicateLane(int lane)
		{for (int i=0;i<lanes.length;i++) { if (i!=lane) { if (sameLane(lane, i)) return true; } } return false;}
			
	public final boolean sameLane(int a, int b)
		{for (int i=0;i<3;i++) { if (lanes[a].pattern[i] != lanes[b].pattern[i]) return false; } return true; }

	/**
	 * Returns false when control passes to a menu message (start of endless mode, result,
	 * level-up, pause menu), and true otherwise. The steps run in order: timers, start and end,
	 * match completion, tutorial, level-up, lane deadlines, checking the entry, then keys.
	 */
	public final boolean update(int key, long now)
	{
		if (g.paused) return true;
		
		elapsedMs = now-startMs;
		
		if (tutorial)
		{
			// Moving startMs along with now keeps the round clock at zero throughout the tutorial.
			startMs = now;
		}
		
		// After 270000 ms, lanes get only 10000 ms to be solved. In level mode each level-up sets
		// the timeout instead.
		if (!g.endlessMode)
		{
			if (elapsedMs > 270000L) laneTimeout = 10000;
			else laneTimeout = 20000;
		}
		
		// On the first tick, the round pauses behind an intro message instead of playing. In
		// endless mode the message also carries the level and its hit goal.
		if (!started && !tutorial)
		{
			started=true;
			g.beginPause(); 
			
			if (g.endlessMode)
			{
				g.menu.showMessage(21, 79, true); 
				
				String msg = new StringBuffer().append(" ").append(level).append(g.texts[80]).append(" ").append(levelGoal).append(" ").append(g.texts[81]).toString();
				g.menu.setText(msg);
				
				return false;
			}
			else
			{
				g.menu.showMessage(18, 54, true);
			}
			
			return true;
		}
				// debug shortcut: ends the round with a winning result
				if (GMIDlet.cheatActivated && key == Canvas.KEY_NUM0) 
				{ 
					hits=50;
					score=9999;
					maxStreak=23;
					finished=true; 
					
					now=endDeadline+1;
				}
				
				// Results appear only after endDeadline, 5000 ms after the round was marked
				// finished.
				if (finished && now > endDeadline)
				{
					int message = 41;
					
					g.menu.resultHits=hits;
					g.menu.resultCombo = maxStreak;
					g.menu.finalScore = score;
					g.menu.newRecord=false;
					
					// && binds tighter than ||, so the round passes with at least 26 hits and a
					// best streak of 8, and endless mode always passes.
					if (hits >= 26 && maxStreak >= 8 || g.endlessMode)
					{
						if (!g.endlessMode)
						{
							message=108;
						
							// Math.max means a medal level is only ever raised: level 1 for a
							// pass, and levels 2 and 3 once hits reach the theme thresholds.
							g.settings.medalLevels[0] = Math.max(1, g.settings.medalLevels[0]);
								
							if (hits >= Theme.medalThresholds[0][1])
								g.settings.medalLevels[0] = Math.max(2, g.settings.medalLevels[0]);
							
							if (hits >= Theme.medalThresholds[0][2]) 
								g.settings.medalLevels[0] = Math.max(3, g.settings.medalLevels[0]);
						}
							
						g.menu.levelFailed=false;
						
						g.settings.highestStoryGame=Math.max(g.settings.highestStoryGame, 1);
						g.settings.storyCleared[0] = true;
					}
					else
					{
						g.menu.levelFailed=true;
					}
					
					// Best scores are kept per mode: index 1 for endless, index 0 for timed.
					if (g.endlessMode)
					{
						if (score > g.settings.bestScores[0][1])
						{
							g.settings.bestScores[0][1] = score;
							g.menu.newRecord=true;
						}
					}
					else if (score > g.settings.bestScores[0][0])
					{
						g.settings.bestScores[0][0] = score;
						g.menu.newRecord=true;
					}
					
					g.menu.showMessage(10, message, true);
					
					g.settings.save();
					g.beginPause();
					
					return false;
				}

		
		// Advances each visible lane's frame every 250 ms, wrapping back to frame 0 at the end of
		// the current state's frames.
		for (int i=0;i<lanes.length;i++)
		{
			if (now > lanes[i].nextFrameMs)
			{
				if (lanes[i].state != -1)
				{
					lanes[i].frameIndex++;
					if (lanes[i].frameIndex > lanes[i].frames[lanes[i].state].length)
					{
						lanes[i].frameIndex = 0;
					}
					
					lanes[i].nextFrameMs = now + 250;
				}
			}
		}

		// Sparks are staged: after a match, sparkIndex is 2, and each time the spark at sparkIndex
		// finishes, the next one starts with its clock set to now. lastSpark keeps the loop inside
		// the array.
		if (pendingInput != null)
		{
			int lastSpark = Math.min(sparkIndex, 3);
			for (int i = 0; i <= lastSpark; i++)
			{
				if (i == sparkIndex && sparks[i].finished)
				{
					sparkIndex++;
					if (sparkIndex < sparks.length) sparks[sparkIndex].lastTime = now;
				}
				
				sparks[i].animate(now);
			}
			
			// The match completes when the intro screen's animation is done. The lane then waits
			// laneDelay in state 3 before it gets a new pattern.
			if (g.introScreen.isAnimationDone())
			{
				pendingInput=null;
				
				for (int i=0;i<sparks.length;i++)
				{
					sparks[i].position=0;
					sparks[i].finished=false;
					
					sparks[i].loopCount=0;
				}
				
				lanes[targetLane].state=3;
				lanes[targetLane].deadlineMs = now+laneDelay;
				
				clearLane(targetLane);
				
				// The bonus was added when the entry matched; here the hit, streak and floating
				// bonus text are recorded.
				if (!skipScore)
				{
					hits++;
					levelHits++;
					
					lastBonus = bonus;
					
					// bonusY starts near the bottom of the screen, and render moves it up toward
					// the lane.
					bonusY = g.height-g.introScreen.getFooterY();
					lastLane = targetLane;
					
					idleMs = 0;
					
					streak++;
					maxStreak = Math.max(maxStreak, streak);
					
				}
				else skipScore=false;
				
				targetLane = -1;
			}
		}
		
		
		
			
		
		// In endless mode the round ends at 0 lives. In timed mode it ends once 300000 ms have
		// passed since startMs.
		if (((g.endlessMode && lives <= 0) || (300000L-(now-startMs) < 0) && !g.endlessMode))
		{
			if (!finished)
			{
				finished=true;
				endDeadline = now + 5000L;
				
				// Visible lanes switch to state 1 on a pass or state 2 on a fail, using the same
				// test as the result screen.
				int newState = 2;
				
				if (hits >= 26 && maxStreak >= 8 || g.endlessMode)
				{
					newState = 1;
				}
				
				for (int i=0;i<lanes.length;i++)
				{
					if (lanes[i].state != -1)
					{
						clearLane(i);
						
						lanes[i].state = newState;
					}
				}
				
				if (300000L-(now-startMs) < 0 && !g.endlessMode)
				{
					g.beginPause();
					g.menu.showMessage(17, 101, true);
				}
			}
			
			// Keeps returning true each tick until endDeadline passes and the result branch above
			// runs.
			return true;
		}
		
		
		// idleMs only grows while a streak is running and some lane is waiting (state 0); a match
		// resets it to 0. Once it exceeds maxIdleMs, the streak is lost.
		if (streak > 0 && idleMs > maxIdleMs)
		{
			streak = 0;
		}
		else
		{
			for (int i=0;i<lanes.length;i++)
			{
				if (streak > 0 && lanes[i].state == 0)
				{
					idleMs += now - lastTickMs; break;
				}
			}
		}
		
		lastTickMs = now;
		
		// The blink flag flips every 500 ms; it drives the timer warning and the hint cursor.
		if (now > blinkDeadline)
		{
			blinkOn = !blinkOn;
			blinkDeadline = now+500L;
		}
		
		if (hintVisible && now > hintDeadline) { hintVisible = false; }
		
		// Even steps show message 50+step/2 and make the step odd. Steps 1, 3 and 5 wait for the
		// right value in row step/2, and checkTutorialKey then makes the step even. Step 7 ends
		// the tutorial. For example, step 2 shows message 51 and then waits on row 1.
		if (tutorial)
		{
			if ((tutorialStep & 1) == 0)
			{
				hintVisible = false;
				
				g.beginPause();
				
				g.menu.showMessage(17, 50+(tutorialStep>>1), true);
				
				tutorialStep++;
			}
			else if (tutorialStep == 7)
			{
				tutorial=false;

				
				// Saved at once, so reset does not start the tutorial again.
				g.settings.orderUpTutorialPending=false;
				g.settings.save();
				
				if (g.endlessMode)
				{
					// In endless mode, lanes 0 and 2 restart their timers from the end of the
					// tutorial.
					lanes[2].deadlineMs = now+laneTimeout;
					lanes[0].deadlineMs = now+laneTimeout;
				}
				
				hintVisible = false;
			}
			else
			{
				if (!hintVisible)
				{
					hintVisible = true;
					hintDeadline = now+10000L;
					
					// The hint points at the row and value the tutorial expects next.
					selectedRow = tutorialStep>>1;
					cursorPos = lanes[1].pattern[tutorialStep>>1];
				}
			}
		}
		
		if (wrongInput != null)
		{
			if (now > wrongInputUntil)
			{
				wrongInput=null;
			}
		}
		
		// The new values use the level before it is incremented. From level 1: goal 20+200/100 =
		// 22, timeout 20000-2000 = 18000 and delay 6000-600 = 5400. From level 5 on, the timeout
		// stays at 10000.
		if (g.endlessMode && levelHits >= levelGoal)
		{
			levelGoal = 20+(level*10)*20/100;
			levelHits = 0;
			
			laneTimeout = Math.max(10000, 20000-((level*10)*20000/100));
			laneDelay = Math.max(3000, 6000-((level*10)*6000/100));
			maxIdleMs = laneTimeout;
			
			level++;
			
			g.beginPause();
			
			g.menu.showMessage(21, 79, true); 
				
			String msg = new StringBuffer().append(" ").append(level).append(g.texts[80]).append(" ").append(levelGoal).append(" ").append(g.texts[81]).toString();
			g.menu.setText(msg);
			
			return false;
		}
		
		for (int i=0;i<lanes.length;i++)
		{
			if (!isLaneEmpty(i) && now > lanes[i].nextWobbleMs)
			{
				lanes[i].wobble++;
				lanes[i].wobble = Math.min(lanes[i].wobble, 0);
				lanes[i].nextWobbleMs = now + 500L;
			}
		}
		
		for (int i=0;i<lanes.length;i++)
		{
			if (lanes[i].state==-1)
			{
				// Lane 2 unlocks at 6 hits, in timed mode only; lane 0 unlocks at 18 hits. Hidden
				// lanes exist only in timed mode, since reset shows every lane in endless mode.
				if (!g.endlessMode && i==2 && hits >= 6 || i==0 && hits >= 18)
				{
					if (i==2)
					{
						g.menu.showMessage(14, 46, true);
						laneDelay=4000;
						lanes[i].deadlineMs=now+4000L;
					}
					else
					{
						g.menu.showMessage(15, 47, true);
						laneDelay=6000;
						lanes[i].deadlineMs=now+6000L;
					}
					
					g.beginPause(); Game.currentAction=0;
					lanes[i].state=3;
				}
			}
			else
			{	
				// Halving moves the lane in quickly, for example 302, 151, 75, 37, 18, 9, 4, 2, 1,
				// then 0. The snap at ±1 is needed because -1>>1 stays -1.
				if (slideX[i] != 0)
				{
					slideX[i] = slideX[i]>>1;
					
					if (slideX[i] == -1 || slideX[i] == 1) slideX[i] = 0;
				}
			
				// A waiting lane (state 0) that runs out costs a life and shows state 2 for 3000
				// ms. Any other lane whose deadline passes gets a new pattern, but only when it is
				// empty.
				if (now > lanes[i].deadlineMs)
				{
					if (lanes[i].state==0)
					{
						// In the tutorial an expired lane costs nothing and keeps its pattern.
						if (!tutorial)
						{
							lives--;
							warnUntil = now+1000L;
							lanes[i].state=2;
							
							GameCanvas.vibrate(200);
							
							lanes[i].deadlineMs = now+3000;
							
							clearLane(i);
						}
						
					}
					else
					{
						
						// No new pattern is dealt while a match's sparks are still playing.
						if (isLaneEmpty(i) && pendingInput == null)
						{
						
							randomizeLane(i);
						
							lanes[i].state=0;
							lanes[i].deadlineMs = now+laneTimeout;
							
							lanes[i].nextWobbleMs = now+500L;
						}
					}
				}
			}
		}

		if (key==-7)
		{
			g.openPauseMenu();
			
			return false;
		}
		
		// Checks the entry only once all three rows hold a value. If several lanes match, the one
		// with the earliest deadline wins.
		if (inputSlots[0] != -1 && inputSlots[1] != -1 && inputSlots[2] != -1)
		{
			int matchedLane = -1;
			
			for (int i=0;i<lanes.length;i++)
			{
				int matchCount=0;
				for (int j=0;j<lanes[i].pattern.length;j++)
				{
					if (inputSlots[j] == lanes[i].pattern[j]) matchCount++;
				}
				
				if (matchCount==lanes[i].pattern.length)
				{
					if (matchedLane > -1)
					{
						if (lanes[i].deadlineMs < lanes[matchedLane].deadlineMs)
							matchedLane = i;
					}
					else matchedLane = i;
				}
			}
			
			// The lane whose match is still playing (targetLane) keeps its pattern, so entering it
			// again counts as wrong.
			if (matchedLane != -1 && matchedLane != targetLane)
			{
				// A second match while sparks are still playing completes and counts the earlier
				// match at once.
				if (pendingInput != null)
				{
					pendingInput=null;
					
					for (int i=0;i<4;i++)
					{
						sparks[i].position=0;
						sparks[i].finished=false;
					}
					
					lanes[targetLane].state=3;
					hits++;
					levelHits++;
					idleMs = 0;
					streak++;
					maxStreak = Math.max(maxStreak, streak);
				
					clearLane(targetLane);
				}
				
				targetLane = matchedLane;
				
				if (!skipScore)
				{
					// The bonus is the streak (at least 1) times the percent of the lane's time
					// still left. A streak of 3 with 10000 of 20000 ms left gives 3*50 = 150. Late
					// matches clamp to 0.
					bonus = Math.max(Math.max(streak, 1)*(((int)(lanes[matchedLane].deadlineMs-now)*100)/(int)laneTimeout), 0);
					score += bonus;
				}
				
				pendingInput = new int[3];
				System.arraycopy(inputSlots, 0, pendingInput, 0, inputSlots.length); 
				
				// Sparks 0 to 2 start together, one per input row.
				sparkIndex=2;
				
				lanes[matchedLane].state=1;
			}
			else
			{
				// Any complete entry that matches no lane costs a life and shows crosses for 500
				// ms.
				lives--;
				warnUntil = now+1000;
				
				wrongInput = new int[3];
				System.arraycopy(inputSlots, 0, wrongInput, 0, inputSlots.length); 
				wrongInputUntil = now + 500;
			}
			
			// Every complete entry is cleared, whether it matched or not.
			inputSlots[0] = -1;
			inputSlots[1] = -1;
			inputSlots[2] = -1;
		}
		
		// Row and column moves wrap within 0..2, and any move shows the hint cursor for 10000 ms.
		if(key==Canvas.UP)
		{
			selectedRow--;
			if (selectedRow < 0) selectedRow = 2;
			
			hintVisible = true;
			hintDeadline = now + 10000L;
		}
		else if (key==Canvas.DOWN)
		{
			selectedRow++;
			selectedRow %= 3;
			
			hintVisible = true;
			hintDeadline = now + 10000L;
		}
		else if(key==Canvas.LEFT)
		{
			cursorPos--;
			if (cursorPos < 0) cursorPos = 2;
			
			hintVisible = true;
			hintDeadline = now + 10000L;
		}
		else if (key==Canvas.RIGHT) 
		{
			cursorPos++;
			cursorPos %= 3;
			
			hintVisible = true;
			hintDeadline = now + 10000L;
		}
		else if (key==Canvas.FIRE) 
		{
			// Pressing FIRE on the value already chosen clears that row.
			if (inputSlots[selectedRow] == cursorPos) inputSlots[selectedRow] = -1;
			else inputSlots[selectedRow] = cursorPos;
			
			if (tutorial)
			{
				checkTutorialKey(selectedRow);
			}
			
			hintVisible = true;
			hintDeadline = now + 10000L;
		}
		
		// Keys 1 to 9 form a 3x3 grid: row (k-1)/3, value (k-1)%3. Key 6, for example, sets row 1
		// to value 2. During the tutorial, pressing the current value again does not clear it.
		if (key > Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)
		{
			if (inputSlots[(key-Canvas.KEY_NUM1)/3] == (key-Canvas.KEY_NUM1)%3)
			{
				if (!tutorial) inputSlots[(key-Canvas.KEY_NUM1)/3] = -1;
			}
			else
			{
				inputSlots[(key-Canvas.KEY_NUM1)/3] = (key-Canvas.KEY_NUM1)%3;
				
				if (tutorial)
				{
					checkTutorialKey((key-Canvas.KEY_NUM1)/3);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * On a wrong key, the rows are reset to the correct prefix for the current step. At step 3,
	 * row 0 is set back to lane 1's first value and rows 1 and 2 are cleared.
	 */
	public final void checkTutorialKey(int row)
	{
		if (tutorialStep == 1)
		{
			if (row==0 && inputSlots[row] == lanes[1].pattern[0])
			{
				tutorialStep++;
			}
			else
			{
				inputSlots[0] = -1;
				inputSlots[1] = -1;
				inputSlots[2] = -1;
			}
		}
		else if (tutorialStep == 3)
		{
			if (row==1 && inputSlots[row] == lanes[1].pattern[1])
			{
				tutorialStep++;
			}
			else
			{
				inputSlots[0] = lanes[1].pattern[0];
				inputSlots[1] = -1;
				inputSlots[2] = -1;
			}
		}
		else if (tutorialStep == 5)
		{
			if (row==2 && inputSlots[row] == lanes[1].pattern[2])
			{
				tutorialStep++;
			}
			else
			{
				inputSlots[0] = lanes[1].pattern[0];
				inputSlots[1] = lanes[1].pattern[1];
				inputSlots[2] = -1;
			}
		}
	}
	
	/**
	 * True only when all three pattern entries are -1.
	 */
	public final boolean isLaneEmpty(int i)
	{
		int emptySlots = 0;
		for (int j=0;j<lanes[i].pattern.length;j++)
		{
			if (lanes[i].pattern[j] == -1) emptySlots++;
		}
		
		if (emptySlots == lanes[i].pattern.length) return true;
		else return false;
	}
	
	public final void clearLane(int lane)
	{
		lanes[lane].pattern[0] = -1;
		lanes[lane].pattern[1] = -1;
		lanes[lane].pattern[2] = -1;
	}
	

	/**
	 * Draws the top bar (score, clock, idle bar, streak), then the lane animations, the bonus
	 * text, the HUD, the three input rows, the waiting lanes' patterns with their timer rings, the
	 * endless-mode life warning and the arrow.
	 */
	public final void render(Graphics g, long now)
	{
		
		this.g.introScreen.drawBanner(g, background.getHeight()-1);
		
		// Goes negative once the 300000 ms round is over.
		long remaining = 300000L - (now - startMs);
		
		
		
		int barY = this.g.height - hudImage.getHeight();
		
		
		g.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
		
		textRenderer.drawLines(g, Integer.toString(score), 16, 3, Graphics.HCENTER|Graphics.VCENTER);
		
		// The clock flashes red during the last 30000 ms of a timed round.
		if (!this.g.endlessMode && remaining < 30000L && blinkOn)
		{
			g.setColor(0xff0000);
			
			g.fillRect(95, 2, 31, 8);
		}
		
		if (this.g.endlessMode)
		{
			textRenderer.drawLines(g, this.g.formatTime(now-startMs), this.g.width - 16, 3, Graphics.HCENTER|Graphics.VCENTER);
		}
		else
		{
			textRenderer.drawLines(g, this.g.formatTime(remaining), this.g.width - 16, 3, Graphics.HCENTER|Graphics.VCENTER);
		}
	
		

		
		
		g.setColor(0xffff00);
		// The yellow bar is sized by computeRatio from the idle time left; the black outline stays
		// fixed at 40 pixels.
		g.fillRect(44, 12, Game.computeRatio(maxIdleMs, maxIdleMs-idleMs, 40), 2);
		
		g.setColor(0);
		g.drawRect(44, 12, 40, 2);
		
		if (streak > 0)
		{
			textRenderer.drawLines(g, new StringBuffer().append(this.g.texts[55]).append(streak).toString(), this.g.width>>1, 3, Graphics.HCENTER|Graphics.VCENTER);
		}
		
			for (int i=0;i<lanes.length;i++)
			{
				if (lanes[i].state != -1)
				{
					// Lane animations stand 33 pixels above the HUD's top edge, shifted by the
					// slide offset.
					Game.drawLayers(g, lanes[i].image, lanes[i].frames, columnX[i]-20+slideX[i], barY - 33, lanes[i].frameIndex, lanes[i].state);
				}
			}
		
		
		// Input rows sit 42, 21 and 0 pixels above the bottom edge, since rowY grows by 21 per
		// row.
		int rowY = this.g.height-42;
		this.g.introScreen.drawMatchSpark(g, barY);
		
		// The "+bonus" text rises by a fifth of its remaining distance each frame (at least 1
		// pixel) until it reaches the lane top. A gap of 50 pixels, for example, moves it 10. Hits
		// are shown against 26 in timed mode, or against the level goal in endless mode.
		if (bonusY > (barY - 33 - 20 - (tailImages[0].getHeight()>>1))
			&& !this.g.paused
			)
		{
			this.g.menu.font.drawLines(g, new StringBuffer().append("+").append(lastBonus).toString(), columnX[lastLane], bonusY, Graphics.TOP|Graphics.HCENTER);
			bonusY -= Math.max(((bonusY)-(barY - 33-(tailImages[0].getHeight()>>1)))/5, 1);

			int shownHits = this.g.endlessMode ? levelHits : hits;
			int goalHits = this.g.endlessMode ? levelGoal : 26;
			
			this.g.menu.font.drawLines(g, new StringBuffer().append(shownHits).append("/").append(goalHits).toString(), columnX[lastLane], barY - 33-(tailImages[0].getHeight()>>1)-ClassVerifier.fontHeight(0), Graphics.TOP|Graphics.HCENTER);
		}
		
		g.drawImage(hudImage, this.g.width>>1, this.g.height - hudImage.getHeight(), Graphics.TOP|Graphics.HCENTER);
		
		for (int i=0;i<inputSlots.length;i++)
		{
			int hAnchor = 0; int x = 0;
			
			if (inputSlots[i] != -1)
			{
				int outlineX = 0; 
				// Value 0 is drawn at the left edge, 1 at the centre and 2 at the right edge; row
				// 0 is inset 15 pixels from the edges.
				switch (inputSlots[i])
				{
					case 0:
						hAnchor = Graphics.LEFT;
						x = 0;
						if (i==0) x += 15;
						
						outlineX = (handSprite.frameW>>1);
						if (i==1) outlineX+=15;
						break;
					case 1:
						hAnchor = Graphics.HCENTER;
						outlineX=x = this.g.width>>1;
						break;
					case 2:
						hAnchor = Graphics.RIGHT;
						x = this.g.width;
						if (i==0) x -= 15;
						
						outlineX = x-(handSprite.frameW>>1);
						break;
				}
				
				// Each row has its own marker: a frame image for row 0, the hand for row 1 and the
				// pulse sprite for row 2.
				if (i==0) g.drawImage(frameImages[inputSlots[i]], x, rowY - frameImages[inputSlots[i]].getHeight() + 10, Graphics.TOP|hAnchor);
				else if (i==2)
				{
					pulseSprite.draw 	(g, x, rowY, pulseSprite.position, 0, Graphics.BOTTOM|hAnchor);
					
					pulseSprite.animate(now);
				}
				else if (i==1)
				{
					this.g.introScreen.drawHand(g, x, outlineX, rowY+5, inputSlots[i], hAnchor);
					
					handSprite.animate(now);
				}
			}
			
			// The cursor shows on the selected row during the off phase of the blink, and only
			// while the hint is visible.
			if (hintVisible && i==selectedRow && !blinkOn)
			{
				switch (cursorPos)
				{
					case 0:
						hAnchor = Graphics.LEFT;
						x = 0;
						if (i==0) x += 15;
						break;
					case 1:
						hAnchor = Graphics.HCENTER;
						x = this.g.width>>1;
						break;
					case 2:
						hAnchor = Graphics.RIGHT;
						x = this.g.width;
						if (i==0) x -= 15;
						break;
				}
				
				switch (selectedRow)
				{
					// In row 0, the cursor shows frame 1 when it rests on the value already
					// chosen.
					case 0: cursorSprite.draw 	(g, x, rowY+10, inputSlots[i] == cursorPos ? 1 : 0, 0, Graphics.BOTTOM|hAnchor);	 break;
					case 1: selectSprite.draw 	(g, x, rowY+5, 1, 0, Graphics.BOTTOM|hAnchor); break;
					case 2: selectSprite.draw 	(g, x, rowY, 0, 0, Graphics.BOTTOM|hAnchor); break;
				}
			}
			
			if (pendingInput != null)
			{
				switch (pendingInput[i])
				{
					case 0: 
						x = pulseSprite.frameW>>1;
						if (i==0) x += 15;
						break;
					case 1: 
						x = columnX[pendingInput[i]]; 
						break;
					case 2: 
						x = this.g.width-(pulseSprite.frameW>>1);
						if (i==0) x -= 15;
					
						break;
				}
				
				// Only sparks up to sparkIndex have started, so no others are drawn.
				if (i <= sparkIndex) sparks[i].draw(g, x, rowY, sparks[i].position, 0, Graphics.BOTTOM|Graphics.HCENTER);
			}
			
			if (wrongInput != null)
			{
				switch (wrongInput[i])
				{
					case 0: 
						x = pulseSprite.frameW>>1;
						if (i==0) x += 15;
						break;
					case 1: 
						x = columnX[wrongInput[i]]; 
						break;
					case 2: 
						x = this.g.width-(pulseSprite.frameW>>1);
						if (i==0) x -= 15;
						
						break;
				}
				
				g.drawImage(crossImage, x, rowY-10, Graphics.VCENTER|Graphics.HCENTER);
			}
			
			rowY += 21;
			
		}
		
		for (int i=0;i<lanes.length;i++)
		{
			int blinkOffset=0;
		
			int y = (barY - 33); 
			
			// Only waiting lanes (state 0) draw their pattern and timer ring.
			if (lanes[i].state == 0)
			{
				for (int j=0;j<1;j++)
				{
					if (j==0)
					{
						// blinkOffset alternates between 0 and 1 every 500 ms, raising the pattern
						// by one pixel.
						blinkOffset = lanes[i].blink;
						
						if (now > lanes[i].nextBlinkMs)
						{
							lanes[i].blink = (lanes[i].blink+1)%2;
							
							lanes[i].nextBlinkMs = now + 500L;
						}
					}
					
					if (j<=lanes[i].wobble)
					{
						g.drawImage(tailImages[j], columnX[i], (y)-blinkOffset-1, Graphics.BOTTOM|Graphics.HCENTER);
					}
					
					if (j==0 && lanes[i].wobble==0)
					{
						// the five ring segments are clipped away one after another as the lane's time runs out
						long scale;
						long cut;
						
						// p is the percent of the lane's time already used; 5000 of 20000 ms left
						// gives 75. The tutorial's -1 leaves the ring whole.
						long p = 100-((((lanes[i].deadlineMs-now))*100L)/laneTimeout);
						
						if (tutorial) p = -1;
						

						
						
						
						// Each of the five segments is clipped in turn. scale is
						// 256*(p-start)/span, and cut is that fraction of the segment's size. The
						// spans are 0-12, 12-37, 37-62, 62-87 and 87-100. At p=75, segment 3's
						// scale is 133, so about half of it is cut, and segments 0 to 2 are fully
						// cut.
						scale = ((p<<8)<<8)/3072L;
						cut = ( (((ringSprite.frameW>>1))<<8) * scale)>>8>>8;
						g.setClip(columnX[i]+(int)(cut), y-blinkOffset - tailImages[j].getHeight(), (ringSprite.frameW>>1)-(int)(cut), (ringSprite.frameH));
						
						ringSprite.draw(g, columnX[i], y-blinkOffset - (tailImages[j].getHeight()>>1), 0, 0, Graphics.VCENTER|Graphics.HCENTER); 
						
						
						scale = (((p-12)<<8)<<8)/6400L;
						cut = (((ringSprite.frameH)<<8) * scale)>>8>>8;
						g.setClip(columnX[i]-(ringSprite.frameW>>1), y-blinkOffset - tailImages[j].getHeight()+(int)(cut), (ringSprite.frameW), (ringSprite.frameH-(int)(cut)));
						
						ringSprite.draw(g, columnX[i], y-blinkOffset - (tailImages[j].getHeight()>>1), 1, 0, Graphics.VCENTER|Graphics.HCENTER); 
						
						
						scale = (((p-37)<<8)<<8)/6400L;
						cut = (((ringSprite.frameW)<<8) * scale)>>8>>8;
						g.setClip(columnX[i]-(ringSprite.frameW>>1), y-blinkOffset - tailImages[j].getHeight(), (ringSprite.frameW)-(int)(cut), tailImages[j].getHeight());
						
						ringSprite.draw(g, columnX[i], y-blinkOffset - (tailImages[j].getHeight()>>1), 2, 0, Graphics.VCENTER|Graphics.HCENTER); 
						
						
						scale = (((p-62)<<8)<<8)/6400L;
						cut = (((ringSprite.frameH)<<8) * scale)>>8>>8;
						g.setClip(columnX[i]-(ringSprite.frameW>>1), y-blinkOffset - tailImages[j].getHeight(), (ringSprite.frameW), (ringSprite.frameH)-(int)(cut));
						
						ringSprite.draw(g, columnX[i], y-blinkOffset - (tailImages[j].getHeight()>>1), 3, 0, Graphics.VCENTER|Graphics.HCENTER); 
						
						
						scale = (((p-87)<<8)<<8)/3328L;
						cut = ( (((ringSprite.frameW>>1))<<8) * scale)>>8>>8;
						g.setClip(columnX[i]-(ringSprite.frameW>>1)+(int)(cut), y-blinkOffset - (tailImages[j].getHeight()), (ringSprite.frameW>>1)-(int)(cut), (ringSprite.frameH));
						
						
						
						ringSprite.draw(g, columnX[i], y-blinkOffset - (tailImages[j].getHeight()>>1), 4, 0, Graphics.VCENTER|Graphics.HCENTER); 
						
						// Restores the full-screen clip so that later drawing is not cut off.
						g.setClip(0, 0, this.g.width, this.g.height);
					}
					
					if (j < tailImages.length-1)
					y -= tailImages[j].getHeight();
				}
				
				if (lanes[i].wobble == 0)
				{
					if (lanes[i].pattern[0] != -1) 
					{ 
						g.drawImage (markImages[lanes[i].pattern[0]], columnX[i], y-(tailImages[lanes[i].wobble].getHeight()>>1)-blinkOffset, Graphics.VCENTER|Graphics.HCENTER); 
					}
					
					if (lanes[i].pattern[1] != -1) 
					{
						// pattern {x,1,2} selects combo entry 1*3+2 = 5.
						int index = lanes[i].pattern[1]*3 + lanes[i].pattern[2]; 
						g.drawImage (comboImages[index], columnX[i], y-(tailImages[lanes[i].wobble].getHeight()>>1)-blinkOffset, Graphics.VCENTER|Graphics.HCENTER);
					}
				}
				
			}
		}
		
		// In endless mode, for 1000 ms after a lost life, a box shows text 84 and the lives lost
		// out of 6.
		if (this.g.endlessMode && now < warnUntil)
		{
			g.setColor(0);
			g.fillRect((this.g.width>>1)-36, this.g.height-(hudImage.getHeight()>>1)-12, 72, 25);
			
			g.setColor(0xffffff);
			g.drawRect((this.g.width>>1)-36-1, this.g.height-(hudImage.getHeight()>>1) - 12-1, 72+2, 25+2);
			
			int xs = (this.g.width>>1)-36+18;
			int ys = this.g.height-(hudImage.getHeight()>>1) - 12;
			
			this.g.menu.font.drawLines(g, this.g.texts[84], this.g.width>>1, ys, Graphics.TOP|Graphics.HCENTER);
			
			
			ys += ClassVerifier.fontHeight(0);
			// Centres the icon and the count vertically in the part of the 25-pixel box below the
			// text line.
			ys += (25-ClassVerifier.fontHeight(0))>>1;
			
			g.drawImage(markImages[1], xs, ys, Graphics.LEFT|Graphics.VCENTER);
			
			xs += markImages[1].getWidth()+1;
			
			this.g.menu.font.drawLines(g, new StringBuffer().append(6-lives).append("/").append(6).toString(), xs, ys, Graphics.LEFT|Graphics.VCENTER);
		}
		
		if (!this.g.paused && !finished)
		{
			this.g.menu.arrowSprite.draw(g, this.g.width-1, this.g.height-1, 1, 0, Graphics.BOTTOM|Graphics.RIGHT);
		}
	}
	
	/**
	 * Only the sparks held by the intro screen are released here.
	 */
	public final void unloadAssets()
	{
		g.introScreen.releaseSparks();
	}
}
