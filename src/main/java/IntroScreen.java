/*
 * Holds the images, sprites and state for several screens and draws them: a loading screen, a
 * title backdrop whose two sides slide in, a selection screen that recolors a model and starts a
 * stage, a score screen, and drawing helpers for the other games reached through `game`.
 * loadResources must run before drawBackdrop and drawPrompt, because they use its images, the
 * slide offsets from computeLayout and the timers it starts. prepareWardrobe must run before
 * handleWardrobeInput and drawWardrobe, which share colorRow, accessoryRow, columnState and
 * outfitPalette. Each slow load runs on a worker thread that clears game.loaderBusy when it
 * finishes. Meanwhile the calling thread keeps redrawing the loading screen until that flag
 * clears.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen implements Screen {
	public Game game;
	/**
	 * While true, drawPrompt also draws frame 0 of hintSprite; updateTimers flips it.
	 */
	public boolean blinkOn;
	/**
	 * Set to -1 when no hint is shown; otherwise 1 or 2, the hintSprite frame that drawPrompt
	 * draws.
	 */
	public int hintFrame;
	/**
	 * Cleared at the end of the first loadResources call, so resource groups 1 and 4 are loaded
	 * and bannerSprite is built only once.
	 */
	public boolean initPending = true;
	/**
	 * Incremented on each drawLoading call; its value mod 3 picks how many dots follow the text.
	 */
	public int dotPhase;
	/**
	 * Measured with three dots, the longest form, so the loading text's left edge stays put as the
	 * dots change.
	 */
	public int textWidth;
	public Image titleLogo;
	public Image sideTile;
	public Image centerStar;
	public Image cornerLeft;
	public Image cornerRight;
	public Image frameImage;
	/**
	 * These static images outlive any one instance; loadResources fetches each only while it is
	 * null.
	 */
	public static Image pillarTile;
	public static Image cloudImage;
	public static Image edgeLeft;
	public static Image pillarCap;
	public static Image groundTile;
	public static Image pillarBody;
	public static Image signImage;
	public Image skyImage;
	public Image groundStrip;
	public Image wallLeft;
	public Image wallLeftTile;
	public Image wallRightTop;
	public Image wallRightTile;
	public Image bottomEdge;
	public Image headerImage;
	public static Image logoImage;
	public Image banner;
	public Image tile;
	public Animation hintSprite;
	public Animation cursorSprite;
	public Animation leftFlag;
	public Animation rightFlag;
	/**
	 * Both times are in System.currentTimeMillis units and are compared against the `now` passed
	 * to updateTimers.
	 */
	public long nextBlinkTime;
	public long nextHintTime;
	/**
	 * Slide-in offsets. computeLayout sets them, and each drawBackdrop call moves them toward 0.
	 */
	public int leftSlideX;
	public int rightSlideX;
	public Animation bannerSprite;
	/**
	 * Starts as 0..3 and is shuffled in prepareWardrobe; matchesLocationStyle indexes it by stage
	 * level.
	 */
	public int[] shuffledIndex = new int[4];
	public Animation leftArrow;
	public Animation rightArrow;
	public Animation slideArrow;
	public Animation lockIcon;
	/**
	 * Palette handed to getRecoloredImage; entries 1, 2 and 29 are overwritten with the three
	 * accessory colors of a row.
	 */
	public int[] outfitPalette;
	public int columnState;
	public int colorRow;
	/**
	 * The row whose accessory colors were last written into outfitPalette, which can differ from
	 * colorRow.
	 */
	public int accessoryRow;
	/**
	 * Grows toward the text box bottom in drawScoreScreen, shrinking the white area each frame.
	 */
	public int textScroll;
	/**
	 * Distance above the bottom edge of the score popup text; it is reset to 0 once the popup time
	 * has passed.
	 */
	public int popupOffset;
	public boolean movingRight;
	public boolean helpShown;

	public IntroScreen(Game game_instance) {
		game = game_instance;
		cursorSprite = new Animation(1, 41);
		cursorSprite.frameDelay = 100;
		// Needs game.menu.font and game.texts to be ready before this screen is constructed.
		textWidth = game.menu.font.measureWidth(new StringBuffer().append(game.texts[42]).append("...").toString());
		// Tile used only by drawBackdrop's autoClose branch.
		tile = GameCanvas.getImage(2);
	}

	public void loadPatternGameAssets() {
		banner = GameCanvas.getImage(18);
		// Writes slot 3 of the existing spark array, so orderUpGame.sparks must already be
		// allocated.
		game.orderUpGame.sparks[3] = new Animation(12, 19);
		game.orderUpGame.sparks[3].frameDelay = 200;
	}
	public boolean isAnimationDone() {
		// Both conditions must hold: the active spark is exactly index 3, and that animation has
		// reached its last position.
		if(game.orderUpGame.sparkIndex == 3)
			if(game.orderUpGame.sparks[3].position == game.orderUpGame.sparks[3].maxPos) {
				return true;
			}
		return false;
	}
	public void drawMatchSpark(Graphics g, int y) {
		// Draws nothing unless input is pending and sparkIndex has reached 3, placing the spark
		// bottom-centred at the target lane's column.
		if(game.orderUpGame.pendingInput != null) {
			int x = game.orderUpGame.columnX[game.orderUpGame.targetLane];
			if(3 <= game.orderUpGame.sparkIndex) {
				game.orderUpGame.sparks[3].draw(g, x, y, game.orderUpGame.sparks[3].position, 0, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}
	public void drawHand(Graphics g, int x, int unused, int y, int frame, int hAnchor) {
		// The fourth int parameter is the y used; the vertical anchor is always BOTTOM and the
		// caller supplies only the horizontal one.
		game.orderUpGame.handSprite.draw(g, x, y, frame, 0, Graphics.BOTTOM | hAnchor);
	}
	public void drawBanner(Graphics g, int y) {
		// Drawn one pixel above the requested y.
		g.drawImage(banner, 0, y-1, Graphics.TOP | Graphics.LEFT);
	}
	public int getFooterY() {
		// For example, height 320 with a 40 px HUD and a 60 px background gives 220.
		return game.height-game.orderUpGame.hudImage.getHeight()-game.orderUpGame.background.getHeight();
	}
	public void releaseSparks() {
		game.orderUpGame.sparks = null;
	}
	// loading screen: the text gets one to three trailing dots
	public void drawLoading(Graphics g) {
		// Game.fillGradient receives the graphics with this colour already set.
		g.setColor(12284514);
		Game.fillGradient(g, 4, 0, 0, game.width, game.height);
		dotPhase++;
		String s = game.texts[42];
		// dotPhase%3 is 0..2 and the loop is inclusive, so 1..3 dots are added; dotPhase 5 gives
		// 5%3 = 2 and three dots.
		for(int i = 0; i <= dotPhase%3; i++) {
			s = new StringBuffer().append(s).append(".").toString();
		}
		// Draws to Game.currentGraphics, not to the g argument; x centres the three-dot width, so
		// shorter forms stay left-aligned at the same point.
		game.menu.font.drawLines(Game.currentGraphics, s, (game.width>>1)-(textWidth>>1), game.height>>1, Graphics.VCENTER | Graphics.LEFT);
	}
	public void loadResources() {
		// Each asset is fetched only while null, with drawLoadingScreen between steps so progress
		// stays visible during a long load.
		game.drawLoadingScreen();
		if(frameImage == null) {
			frameImage = GameCanvas.getImage(11);
		}
		game.drawLoadingScreen();
		if(pillarTile == null) {
			pillarTile = GameCanvas.getImage(12);
		}
		game.drawLoadingScreen();
		if(cloudImage == null) {
			cloudImage = GameCanvas.getImage(13);
		}
		game.drawLoadingScreen();
		if(edgeLeft == null) {
			edgeLeft = GameCanvas.getImage(14);
		}
		game.drawLoadingScreen();
		if(pillarCap == null) {
			pillarCap = GameCanvas.getImage(15);
		}
		game.drawLoadingScreen();
		if(groundTile == null) {
			groundTile = GameCanvas.getImage(16);
		}
		game.drawLoadingScreen();
		if(pillarBody == null) {
			pillarBody = GameCanvas.getImage(17);
		}
		game.drawLoadingScreen();
		if(signImage == null) {
			signImage = GameCanvas.getImage(18);
		}
		game.drawLoadingScreen();
		if(hintSprite == null) {
			hintSprite = new Animation(2, 37);
		}

		// Must follow the loads above, since it reads pillarBody and pillarCap widths.
		computeLayout();
		game.menu.rightSoftKeyImage = GameCanvas.getImage(8);
		game.drawLoadingScreen();
		game.menu.leftSoftKeyImage = GameCanvas.getImage(9);
		game.drawLoadingScreen();
		// The first hint appears no sooner than 5 s after loading, and the first blink no sooner
		// than 2 s after.
		nextHintTime = System.currentTimeMillis()+5000L;
		nextBlinkTime = System.currentTimeMillis()+2000L;
		hintFrame = -1;
		blinkOn = false;
		if(logoImage == null) {
			logoImage = GameCanvas.getImage(19);
		}
		game.drawLoadingScreen();
		if(game.menu.levelMarkSprite == null) {
			game.menu.levelMarkSprite = new Animation(3, 15);
		}
		game.drawLoadingScreen();
		if(game.menu.background == null) {
			game.menu.background = GameCanvas.getImage(1);
		}
		game.drawLoadingScreen();
		if(game.menu.menuHeader == null) {
			game.menu.menuHeader = GameCanvas.getImage(6);
		}
		game.drawLoadingScreen();
		if(game.menu.checkbox == null) {
			game.menu.checkbox = GameCanvas.getImage(0);
		}
		if(game.menu.frameSprite == null) {
			game.menu.frameSprite = new Animation(7, 16);
		}
		game.drawLoadingScreen();
		if(game.menu.introImage == null) {
			game.menu.introImage = GameCanvas.getImage(5);
		}
		game.drawLoadingScreen();
		game.menu.arrowSprite = new Animation(10, 20);
		// The header height is read after the release, so it relies on game.menu.menuHeader still
		// being referenced here.
		GameCanvas.releaseAllImages();
		game.menu.bottomY = game.menu.menuHeader.getHeight();
		// Runs once: it releases cached images, loads group 1, builds bannerSprite from image 17
		// recolored with palette 35, then releases and loads group 4.
		if(initPending) {
			game.drawLoadingScreen();
			GameCanvas.releaseAllImages();
			game.drawLoadingScreen();
			GameCanvas.loadResourceGroup(1);
			game.drawLoadingScreen();
			Image sourceImg = GameCanvas.getRecoloredImage(17, Game.readPalette(35));
			game.drawLoadingScreen();
			bannerSprite = new Animation(sourceImg, 24);
			bannerSprite.frameDelay = 250;
			GameCanvas.releaseAllImages();
			game.drawLoadingScreen();
			GameCanvas.loadResourceGroup(4);
			game.drawLoadingScreen();
			initPending = false;
		}
	}
	/**
	 * Runs two independent timers; each acts only once `now` has passed its deadline.
	 */
	public void updateTimers(long now) {
		if(now > nextHintTime) {
			if(hintFrame == -1) {
				// Math.abs of nextInt()%10 gives 0..9. Values 0..2 (three of ten) choose frame 2,
				// shown for 750 ms; the rest choose frame 1, shown for 5000 ms.
				hintFrame = Math.abs(game.random.nextInt()%10);
				hintFrame = hintFrame < 3?2:1;
				if(hintFrame == 1) {
					nextHintTime = now+5000L;
				}
				else if(hintFrame == 2) {
					nextHintTime = now+750L;
				}
			}
			else {
				// Hiding the hint waits 3000..9999 ms before the next roll.
				nextHintTime = now+3000L+Math.abs(game.random.nextInt()%7000);
				hintFrame = -1;
			}
		}
		if(now > nextBlinkTime) {
			// An off state waits 250 ms and then turns on; an on state turns off and waits
			// 3000..4999 ms. So blinkOn is true only for about 250 ms at a time.
			if(blinkOn) {
				nextBlinkTime = now+(3000+Math.abs(game.random.nextInt()%2000));
			}
			else {
				nextBlinkTime = now+250L;
			}
			blinkOn = !blinkOn;
		}
	}
	public void drawPrompt(Graphics g) {
		if(hintFrame > -1) {
			// Anchored top-right at width+10, so the sprite sits 10 px past the right edge with
			// its top on the menu background strip.
			hintSprite.draw(g, game.width+10, game.height-game.menu.background.getHeight(), hintFrame, 0, Graphics.TOP | Graphics.RIGHT);
		}
		if(blinkOn) {
			hintSprite.draw(g, game.width+10, game.height-game.menu.background.getHeight(), 0, 0, Graphics.TOP | Graphics.RIGHT);
		}
	}
	public void drawSoftKeyPlate(Graphics g, boolean left) {
		// Each plate is anchored to its own bottom corner.
		if(left) {
			g.drawImage(game.menu.leftSoftKeyImage, 0, game.height, Graphics.BOTTOM | Graphics.LEFT);
		}
		else {
			g.drawImage(game.menu.rightSoftKeyImage, game.width, game.height, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
	public void computeLayout() {
		// These are starting offsets for the slide-in. For example, a pillar body 20 px wide and a
		// cap 10 px wide give leftSlideX = -50 and rightSlideX = width-40. Both assume pillarBody and
		// pillarCap are already loaded.
		leftSlideX = -((pillarBody.getWidth()<<1)+pillarCap.getWidth());
		rightSlideX = game.width-(pillarBody.getWidth()<<1);
	}
	public void fillBackground(Graphics g) {
		g.setColor(2253486);
		g.fillRect(0, 0, game.width, game.height);
	}
	public void drawBackdrop(Graphics g, int mode) {
		// Resets the clip to the full screen, because other draws such as drawScoreScreen and
		// drawTimerHand leave a narrower clip set.
		g.setClip(0, 0, game.width, game.height);
		// Mode 4 skips this branch even when autoClose is set. It tiles the screen and frames a
		// box with a 6 px margin around the menu text; for example, 240x320 with maxWidth 100 and
		// textHeight 40 gives a box at 64,134 of 112x52.
		if(game.menu.autoClose && mode != 4) {
			for(int i = 0; i < game.height; i += tile.getHeight()) {
				for(int j = 0; j < game.width; j += tile.getWidth()) {
					g.drawImage(tile, j, i, Graphics.TOP | Graphics.LEFT);
				}
			}
			g.setColor(0);
			g.fillRect((game.width>>1)-(game.menu.maxWidth>>1)-6, (game.height>>1)-(game.menu.textHeight>>1)-6, game.menu.maxWidth+12, game.menu.textHeight+12);
			g.setColor(0xFFFFFF);
			g.drawRect((game.width>>1)-(game.menu.maxWidth>>1)-6, (game.height>>1)-(game.menu.textHeight>>1)-6, game.menu.maxWidth+12, game.menu.textHeight+12);
		}
		else if(mode == 2 || mode == 4) {
			g.setColor(4868430);
			// The grey fill starts right of the two pillar-body columns and cap, and below the
			// ground tile row.
			g.fillRect((pillarBody.getWidth()<<1)+pillarCap.getWidth()+rightSlideX, groundTile.getHeight(), game.width, game.height);
			g.drawImage(signImage, (pillarBody.getWidth()<<1)+pillarCap.getWidth()+rightSlideX, 65, Graphics.TOP | Graphics.LEFT);
			g.drawImage(cloudImage, 100+rightSlideX, 44, Graphics.TOP | Graphics.LEFT);
			for(int i = 0; i < game.height; i += pillarBody.getHeight()) {
				g.drawImage(pillarBody, leftSlideX, i, Graphics.TOP | Graphics.LEFT);
				g.drawImage(pillarBody, pillarBody.getWidth()+leftSlideX, i, Graphics.TOP | Graphics.LEFT);
			}
			// x starts at the right edge of the two pillar-body columns; the cap column and ground
			// row are placed from there.
			int x = pillarBody.getWidth()<<1;
			for(int i = 0; i < game.height; i += pillarCap.getHeight()) {
				g.drawImage(pillarCap, x+rightSlideX, i, Graphics.TOP | Graphics.LEFT);
			}
			x += pillarCap.getWidth();
			g.drawImage(edgeLeft, x+rightSlideX, 0, Graphics.TOP | Graphics.RIGHT);
			for(; x < game.width; x += groundTile.getWidth()) {
				g.drawImage(groundTile, x+rightSlideX, 0, Graphics.TOP | Graphics.LEFT);
			}
			for(int i = 0; i < game.height; i += pillarTile.getHeight()) {
				g.drawImage(pillarTile, (pillarBody.getWidth()>>1)+leftSlideX, i, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Screen type 31 overwrites everything above with black.
		if(game.menu.screenType == 31) {
			g.setColor(0);
			g.fillRect(0, 0, game.width, game.height);
		}
		// slide both sides of the backdrop into place
		if(leftSlideX < 1) {
			// leftSlideX is negative, so it gains half its size rounded toward minus infinity: -50
			// goes to -25, -12, -6, -3, -1, then 0.
			leftSlideX += Math.abs(leftSlideX>>1);
		} else {
			leftSlideX = 0;
		}
		if(rightSlideX > 1) {
			// For example, 200 goes to 100, 50, 25, 13, 7, 4, 2, 1, then snaps to 0.
			rightSlideX -= Math.abs(rightSlideX>>1);
			if(rightSlideX <= 1) {
				rightSlideX = 0;
			}
		} else {
			rightSlideX = 0;
		}
	}
	public void releaseSprites() {
		// loadResources rebuilds both when it next finds them null.
		frameImage = null;
		hintSprite = null;
	}
	public void prepareWardrobe() {
		// This scans backwards for the last extended frame; its offset becomes the origin. The
		// next scan adds the last plain frame's half-height to that origin, giving the vertical
		// lift that drawWardrobe subtracts.
		Frame[] ff = game.photoShootGame.modelFrames[0][0];
		int mx = 0;
		int my = 0;
		int ox = 0;
		int oy = 0;
		int i = ff.length-1;
		while(i >= 0) {
			Frame f;
			if((f = ff[i]).hasExtended) {
				ox = f.dx;
				oy = f.dy;
				mx = ox+(f.width>>1);
				my = oy+(f.height>>1);
				break;
			}
			--i;
		}
		i = ff.length-1;
		while(i >= 0) {
			Frame f;
			if(!(f = ff[i]).hasExtended) {
				my = Math.max(f.dy+oy+(f.height>>1), my);
				break;
			}
			--i;
		}
		// drawWardrobe subtracts this lift from the model's y.
		game.photoShootGame.modelLift = my;
		// Reads the palette for the colorRow left from earlier use; the row is reset to 0 only
		// further down.
		outfitPalette = Game.readPalette(20+colorRow);
		if(outfitPalette == null) {
			outfitPalette = Game.readPalette(20+colorRow);
		}
		accessoryRow = colorRow;
		outfitPalette[1] = Theme.accessoryColors[colorRow][0];
		outfitPalette[2] = Theme.accessoryColors[colorRow][1];
		outfitPalette[29] = Theme.accessoryColors[colorRow][2];
		// Dropping the old image and collecting before recoloring lets its memory be reclaimed
		// before the new image is allocated.
		game.photoShootGame.modelImage = null;
		System.gc();
		game.photoShootGame.modelImage = GameCanvas.getRecoloredImage(10, outfitPalette);
		System.gc();
		titleLogo = GameCanvas.getImage(27);
		sideTile = GameCanvas.getImage(28);
		centerStar = GameCanvas.getImage(29);
		cornerLeft = GameCanvas.getImage(30);
		cornerRight = GameCanvas.getImage(31);
		leftArrow = new Animation(24, 34);
		rightArrow = new Animation(25, 35);
		// This shares the menu cursor sprite. lockIcon keeps its reference even after
		// releaseMenuImages clears the menu's copy.
		lockIcon = game.menu.levelMarkSprite;
		slideArrow = new Animation(26, 36);
		leftArrow.frameDelay = 100;
		slideArrow.frameDelay = 100;
		// Resetting happens after the model was recolored, so the first view shows the previous
		// row's colors while the arrow starts at row 0.
		colorRow = 0;
		accessoryRow = 0;
		columnState = 0;
		game.photoShootGame.poseFrame = 0;
		game.photoShootGame.poseIndex = 0;
		helpShown = false;
		for(int k = 0; k < shuffledIndex.length; ++k) {
			shuffledIndex[k] = k;
		}
		// Each slot swaps with a random slot 0..3. For example, a roll of 2 at k = 0 turns 0,1,2,3
		// into 2,1,0,3.
		for(int k = 0; k < shuffledIndex.length; ++k) {
			int x = Math.abs(game.random.nextInt()%shuffledIndex.length);
			int j = shuffledIndex[k];
			shuffledIndex[k] = shuffledIndex[x];
			shuffledIndex[x] = j;
		}
	}
	public void handleWardrobeInput(int key, long frameTime) {
		// The first call after prepareWardrobe shows the intro message and consumes that key. Level
		// selection starts on the next call.
		if (!helpShown) {
			game.beginPause();
			game.menu.showMessage(19, 74, true);
			Game.currentAction = 0;
			helpShown = true;
			return;
		}
		// The model and arrows animate only after the intro message has been shown.
		game.photoShootGame.animateModel(frameTime);
		leftArrow.animate(frameTime);
		rightArrow.animate(frameTime);
		// columnState 0 means the arrow is at the left column, 1 means it is sliding, and 2 means it
		// is at the right column. Keys are ignored while sliding. The slide ends when slideArrow
		// reaches its last frame (state 2) or frame 0 (state 0).
		if (columnState == 1) {
			if (movingRight) {
				if (slideArrow.position < slideArrow.maxPos) {
					slideArrow.animate(frameTime);
				} else {
					columnState = 2;
				}
			} else if (slideArrow.position > 0) {
				slideArrow.animate(frameTime);
			} else {
				columnState = 0;
			}
		} else {
			switch (key) {
				// These are the MIDP game actions UP/DOWN/RIGHT/LEFT/FIRE together with the keypad
				// codes for 2/8/6/4/5. colorRow wraps within 0..4.
				case Canvas.UP:
				case Canvas.KEY_NUM2:
					// Up from row 0 wraps to 4, and down from row 4 wraps to 0.
					colorRow--;
					if (colorRow < 0) {
						colorRow = 4;
					}
					break;
				case Canvas.DOWN:
				case Canvas.KEY_NUM8:
					colorRow++;
					colorRow %= 5;
					break;
				case Canvas.RIGHT:
				case Canvas.KEY_NUM6:
					// Right starts a slide only from the left column, and left only from the right
					// column; speed sets which way slideArrow runs.
					if (columnState == 0) {
						columnState = 1;
						slideArrow.speed = 1;
						movingRight = true;
					}
					break;
				case Canvas.LEFT:
				case Canvas.KEY_NUM4:
					if (columnState == 2) {
						columnState = 1;
						slideArrow.speed = -1;
						movingRight = false;
					}
					break;
				case Canvas.FIRE:
				case Canvas.KEY_NUM5:
					// A row in the left column is open up to medalLevels[0]+1. Anything above that
					// shows the locked message and returns before any loading starts.
					if(columnState == 0 && !(colorRow <= Game.settings.medalLevels[0]+1)) {
						game.beginPause();
						game.menu.showMessage(20, 77, true);
						// The message text index is 98+colorRow-2, so colorRow 3 picks texts[99].
						String s = game.texts[25]+" "+game.texts[106]+" "+game.texts[98+colorRow-2]+" "+game.texts[107];
						game.menu.setText(s);
						Game.currentAction = 0;
						return;
					}
					else if(columnState == 0 && (colorRow <= Game.settings.medalLevels[0]+1)) {
						// game.loaderBusy is set before the worker thread
						// starts and cleared only at the end of run(). The caller keeps redrawing
						// the splash every 150 ms until it clears, so no further input is handled
						// mid-load.
						game.loaderBusy = true;
						// The left column changes the base palette row to colorRow but keeps
						// accessoryRow's accessory colors.
						new Thread() {
							public final void run() {
								((GameCanvas)game).stopSound();
								outfitPalette = Game.readPalette(20+colorRow);
								outfitPalette[1] = Theme.accessoryColors[accessoryRow][0];
								outfitPalette[2] = Theme.accessoryColors[accessoryRow][1];
								outfitPalette[29] = Theme.accessoryColors[accessoryRow][2];
								((GameCanvas)game).playSound(((GameCanvas)game).musicId, true);
								game.loaderBusy = false;
							}
						}.start();
						Thread.yield();
						// Blocks this call until the worker clears loaderBusy, redrawing every 150
						// ms.
						while(game.loaderBusy) {
							game.drawLoadingScreen();
							game.sleep(150L);
						}
					}
					else {
						// columnState 1 never reaches the switch, so this branch handles state 2.
						// The right column is gated by medalLevels[1]+1.
						if(columnState != 2 || !(colorRow <= Game.settings.medalLevels[1]+1)) {
							game.beginPause();
							game.menu.showMessage(20, 77, true);
							String s = game.texts[27]+" "+game.texts[106]+" "+game.texts[98+colorRow-2]+" "+game.texts[107];
							game.menu.setText(s);
							Game.currentAction = 0;
							return;
						}
						else if(colorRow <= Game.settings.medalLevels[1]+1) {
							game.loaderBusy = true;
							// The right column keeps the current palette (reading row 20 only if
							// none exists) and sets the accessories to colorRow's.
							new Thread() {
								public final void run() {
									((GameCanvas)game).stopSound();
									if(outfitPalette == null) {
										outfitPalette = Game.readPalette(20);
									}
									accessoryRow = colorRow;
									outfitPalette[1] = Theme.accessoryColors[accessoryRow][0];
									outfitPalette[2] = Theme.accessoryColors[accessoryRow][1];
									outfitPalette[29] = Theme.accessoryColors[accessoryRow][2];
									((GameCanvas)game).playSound(((GameCanvas)game).musicId, true);
									game.loaderBusy = false;
								}
							}.start();
							Thread.yield();
							while(game.loaderBusy) {
								game.drawLoadingScreen();
								game.sleep(150L);
							}
						}
					}
					// rebuild the recolored map image in the background
					game.loaderBusy = true;
					new Thread() {
						public final void run() {
							GameCanvas.loadResourceGroup(0);
							game.photoShootGame.modelImage = null;
							System.gc();
							// Resource group 0 is loaded first and released after recoloring image
							// 10.
							game.photoShootGame.modelImage = GameCanvas.getRecoloredImage(10, outfitPalette);
							System.gc();
							GameCanvas.releaseAllImages();
							game.loaderBusy = false;
						}
					}.start();
					Thread.yield();
					// This wait polls every 50 ms, yielding before each sleep.
					while(game.loaderBusy) {
						game.drawLoadingScreen();
						Thread.yield();
						game.sleep(50L);
					}
					((GameCanvas)game).playSound(((GameCanvas)game).musicId, true);
					break;
			}
		}
		// Checked outside the switch, so key -6 starts the stage in any column state, even
		// mid-slide.
		if (key == -6) {
			game.changingState = true;
			try {
				game.loaderBusy = true;
				new Thread() {
					@Override
					public final void run() {
						// While changingState is true the stage is built on a worker thread; a
						// stateChangePending flag raised during the build opens the pause menu
						// afterwards.
						game.photoShootGame.initStage();
						game.loaderBusy = false;
					}
				}.start();
				Thread.yield();
				while (game.loaderBusy) {
					game.drawLoadingScreen();
					game.sleep(150L);
				}
			} catch (Exception ex) {
				ex.getMessage();
			}
			game.changingState = false;
			if (game.stateChangePending) {
				game.openPauseMenu();
			}
			game.stateChangePending = false;
		}
	}
	public void drawWardrobe(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, game.width, game.height);
		g.drawImage(titleLogo, game.width >> 1, game.height, Graphics.BOTTOM | Graphics.HCENTER);
		g.drawImage(centerStar, game.width >> 1, game.height, Graphics.BOTTOM | Graphics.HCENTER);
		// The model is drawn 27 px left of centre and lifted by half the logo height plus
		// modelLift.
		Game.drawLayers(g, game.photoShootGame.modelImage, game.photoShootGame.modelFrames, (game.width >> 1) - 27, game.height - (titleLogo.getHeight() >> 1) - game.photoShootGame.modelLift + 0, game.photoShootGame.poseFrame, game.photoShootGame.poseIndex);
		g.drawImage(cornerLeft, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(cornerRight, game.width, 0, Graphics.TOP | Graphics.RIGHT);
		g.drawImage(sideTile, 0, cornerLeft.getHeight(), Graphics.TOP | Graphics.LEFT);
		g.drawImage(sideTile, game.width, cornerLeft.getHeight(), Graphics.TOP | Graphics.RIGHT);
		// Rows are spaced sideTile height/5 - 1 apart around row 2. For example, cornerLeft 20 and
		// sideTile 100 give a step of 19, so row 0 is at 32 and row 4 at 108.
		int y = cornerLeft.getHeight() + (sideTile.getHeight() >> 1) -  (2 - colorRow) * ((sideTile.getHeight() / 5) - 1);
		switch (columnState) {
			case 0:
				leftArrow.draw(g, sideTile.getWidth(), y - (leftArrow.frameH >> 1), leftArrow.position, 0, Graphics.TOP | Graphics.HCENTER);
				break;
			case 1:
				// Frame 3 is centred on the screen; with frameW 10, frame 0 sits 30 px left of
				// centre.
				int v = (slideArrow.position - 3) * slideArrow.frameW;
				slideArrow.draw(g, (game.width >> 1) + v, y - (leftArrow.frameH >> 1), slideArrow.position, 0, Graphics.TOP | Graphics.HCENTER);
				break;
			case 2:
				rightArrow.draw(g, game.width - sideTile.getWidth(), y - (leftArrow.frameH >> 1), rightArrow.position, 0, Graphics.TOP | Graphics.HCENTER);
				break;
		}
		// Only rows 2..4 are checked, using the same thresholds handleWardrobeInput applies to
		// each column.
		for(int i = 2; i < 5; ++i) {
			y = cornerLeft.getHeight() + (sideTile.getHeight() >> 1) -  (2 - i) * ((sideTile.getHeight() / 5) - 1);
			if(i > Game.settings.medalLevels[0]+1) {
				lockIcon.draw(g, sideTile.getWidth()>>1, y, 0, 0, Graphics.HCENTER|Graphics.VCENTER);
			}
			if(i > Game.settings.medalLevels[1]+1) {
				lockIcon.draw(g, game.width-(sideTile.getWidth()>>1), y, 0, 0, Graphics.HCENTER|Graphics.VCENTER);
			}
		}
		if(!game.paused) {
			// Both corner arrows are hidden while the game is paused.
			game.menu.arrowSprite.draw(g, 1, game.height-1, 2, 0, Graphics.LEFT|Graphics.BOTTOM);
			game.menu.arrowSprite.draw(g, game.width-1, game.height, 1, 0, Graphics.RIGHT|Graphics.BOTTOM);
		}
	}
	public void releaseWardrobeAssets() {
		outfitPalette = null;
		titleLogo = null;
		sideTile = null;
		centerStar = null;
		cornerLeft = null;
		cornerRight = null;
		leftArrow = null;
		slideArrow = null;
	}
	public void releaseMenuImages() {
		// loadResources reloads each of these when it finds them null.
		game.menu.menuHeader = null;
		game.menu.introImage = null;
		game.menu.background = null;
		game.menu.levelMarkSprite = null;
	}
	public void loadScoreScreenImages() {
		// All three slots share one 1x1 placeholder image until they are replaced.
		game.photoShootGame.spareImages[2] = game.photoShootGame.spareImages[1] = game.photoShootGame.spareImages[0] = Image.createImage(1, 1);
		skyImage = GameCanvas.getImage(37);
		groundStrip = GameCanvas.getImage(36);
		wallLeft = GameCanvas.getImage(33);
		wallLeftTile = GameCanvas.getImage(34);
		wallRightTop = GameCanvas.getImage(38);
		wallRightTile = GameCanvas.getImage(35);
		bottomEdge = GameCanvas.getImage(39);
		headerImage = GameCanvas.getImage(32);
	}
	public void drawHud(Graphics g, int level) {
		if (level == 0) {
			// x is a quarter of the slot 0 width with low bits dropped; width 40 gives 10, so
			// slots 2, 1 and 0 end at width+10, width+5 and width.
			int x = (game.photoShootGame.spareImages[0].getWidth() >> 3) << 1;
			int y = game.photoShootGame.images[12].getHeight() - (game.photoShootGame.images[12].getHeight() >> 3) - ((game.photoShootGame.spareImages[0].getHeight() >> 2) << 1);
			if (game.photoShootGame.spareImages[2] != null) {
				g.drawImage(game.photoShootGame.spareImages[2], game.width + x, y, Graphics.BOTTOM | Graphics.RIGHT);
			}
			if (game.photoShootGame.spareImages[1] != null) {
				// Each later slot moves down by a quarter of its own height, so the three images
				// step downward as they go.
				y += game.photoShootGame.spareImages[1].getHeight() >> 2;
				g.drawImage(game.photoShootGame.spareImages[1], game.width + (x >> 1), y, Graphics.BOTTOM | Graphics.RIGHT);
			}
			if (game.photoShootGame.spareImages[0] != null) {
				y += game.photoShootGame.spareImages[0].getHeight() >> 2;
				g.drawImage(game.photoShootGame.spareImages[0], game.width, y, Graphics.BOTTOM | Graphics.RIGHT);
			}
		} else {
			g.drawImage(game.photoShootGame.spareImages[0], game.width >> 1, game.topBarImage.getHeight() + (game.topBarImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		}
	}
	public void drawStatusText(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, game.width, game.height);
		g.setClip(0, 0, game.width, game.height);
		Game.fillGradient(g, 0, 0, 0, game.width, game.height);
		game.menu.font.drawLines(g, game.texts[66], game.width >> 1, 20, Graphics.HCENTER | Graphics.TOP);
		String title = new String();
		// Page 0 lists rounds 0..stepIndex numbered from 1, so stepIndex 1 gives two lines. Other
		// pages list the earned bonus lines instead.
		if (game.photoShootGame.summaryPage == 0) {
			for (int i = 0; i <= game.photoShootGame.stepIndex; i++) {
				title += game.texts[62];
				title += game.texts[65];
				title += " ";
				title += Integer.toString(i+1);
				title += ": ";
				title += Integer.toString(game.photoShootGame.roundScores[i]);
			}

		} else {
			if (game.photoShootGame.perfectBonus) {
				title += game.texts[86];
			}
			if (matchesLocationStyle()) {
				title += game.texts[87];
			}
		}
		title += game.texts[62];
		title += game.texts[62];
		title += game.texts[64];
		title += " ";
		title += Integer.toString(game.photoShootGame.total);
		// The next threshold is shown only for levels below 3, which keeps the
		// Stage.pointsThresholds index within 0..2.
		if (game.photoShootGame.level < 3) {
			title += game.texts[62];
			title += game.texts[68];
			title += " ";
			title += Integer.toString(Stage.pointsThresholds[game.photoShootGame.level]);
		}
		game.menu.font.drawLines(g, title, game.width >> 1, game.height >> 1, Graphics.HCENTER | Graphics.VCENTER);

	}
	public void drawScoreScreen(Graphics g, int round) {
		// The white area runs from below the ground strip plus textScroll down to textBoxY.
		int textBoxY = game.height-groundStrip.getHeight();

		g.setColor(0xFFFFFF);
		g.fillRect(0, groundStrip.getHeight()+textScroll, game.width, textBoxY-textScroll);
		g.setClip(0, groundStrip.getHeight()+textScroll, game.width, textBoxY-textScroll);
		if(textScroll < textBoxY) {
			// Each frame adds an eighth of the remaining gap; with textBoxY 300 it goes 0, 37, 69.
			// It stops once the gap is under 8, because the shift then yields 0.
			textScroll += (textBoxY-textScroll)>>3;
		}
		g.drawImage(headerImage, wallLeft.getWidth(), groundStrip.getHeight(), Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, game.width, game.height);
		g.drawImage(skyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		int x = skyImage.getWidth(); int y = skyImage.getHeight();
		// The ground strip is tiled from the sky image's right edge to the screen width.
		for(x = skyImage.getWidth(); x <= game.width; x+=groundStrip.getWidth()) {
			g.drawImage(groundStrip, x, 0, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(wallRightTop, game.width, 0, Graphics.TOP | Graphics.RIGHT);
		g.drawImage(wallLeft, 0, y, Graphics.TOP | Graphics.LEFT);
		for(y+=wallLeft.getHeight(); y <= game.height; y += wallLeftTile.getHeight()) {
			g.drawImage(wallLeftTile, 0, y, Graphics.TOP | Graphics.LEFT);
		}
		for(y = wallRightTop.getHeight(); y <= game.height; y += wallRightTile.getHeight()) {
			g.drawImage(wallRightTile, game.width, y, Graphics.TOP | Graphics.RIGHT);
		}
		g.drawImage(bottomEdge, wallLeftTile.getWidth(), game.height, Graphics.BOTTOM | Graphics.LEFT);
		if(System.currentTimeMillis() < game.photoShootGame.popupEndTime){
			if(popupOffset <= (game.height>>1)) {
				// The offset grows by four times itself, at least 1, capped at half the height: on
				// a 320 px screen it goes 0, 1, 5, 25, 125, 160. The text therefore rises to the
				// centre.
				popupOffset = Math.min(popupOffset+Math.max(popupOffset<<2, 1), (game.height>>1));
			}
			game.photoShootGame.smallFont.drawClipped(g, new StringBuffer().append("$").append(Integer.toString(game.photoShootGame.roundScores[round])).toString(), game.width>>1, game.height-popupOffset, Graphics.HCENTER|Graphics.VCENTER);
		}
		else {
			popupOffset = 0;
		}
		// Drawn before the texts[83] caption, so that caption stays on top of the status overlay.
		if (game.photoShootGame.roundEnded) {
			drawStatusText(g);
		}
		game.photoShootGame.smallFont.drawLines(g, game.texts[83], game.width>>1, 3, Graphics.HCENTER|Graphics.TOP);
	}
	public void drawStateBackground(Graphics g) {
		// Levels outside 0..3 leave whatever colour was already set.
		switch (game.photoShootGame.level) {
			case 0:
				g.setColor(3092271);
				break;
			case 1:
				g.setColor(8283464);
				break;
			case 2:
				g.setColor(3114516);
				break;
			case 3:
				g.setColor(9836054);
				break;
		}
		// Fills from bandY down to the bottom of the screen.
		g.fillRect(0, game.photoShootGame.bandY, game.width, game.height);
	}
	public void loadSprites() {
		game.splashDropGame.frameImage = GameCanvas.getImage(2);
		// All three image fields refer to the one image fetched as image 2, so the five flag
		// animations share it.
		game.splashDropGame.iconImage = game.splashDropGame.bonusImage = game.splashDropGame.frameImage;
		game.splashDropGame.flags[0] = new Animation(game.splashDropGame.bonusImage, 5);
		game.drawLoadingScreen();
		game.splashDropGame.flags[1] = new Animation(game.splashDropGame.frameImage, 5);
		game.drawLoadingScreen();
		game.splashDropGame.flags[2] = new Animation(game.splashDropGame.iconImage, 5);
		game.drawLoadingScreen();
		game.splashDropGame.flags[3] = new Animation(game.splashDropGame.bonusImage, 5);
		game.drawLoadingScreen();
		game.splashDropGame.flags[4] = new Animation(game.splashDropGame.frameImage, 5);
		game.drawLoadingScreen();
		game.splashDropGame.splash = new Animation(0, 3);
		leftFlag = new Animation(9, 21);
		rightFlag = new Animation(10, 22);
		leftFlag.frameDelay = 250;
		rightFlag.frameDelay = 250;
		// Both flags use mode 3 and change frame every 250 ms.
		rightFlag.mode = 3;
		leftFlag.mode = 3;
		game.splashDropGame.gaugeImage = GameCanvas.getImage(13);
		game.splashDropGame.timerImage = GameCanvas.getImage(14);
	}
	public void updateSprites(long frameTime) {
		leftFlag.animate(frameTime);
		rightFlag.animate(frameTime);
	}
	public void drawFlags(Graphics g) {
		// Each flag is drawn twice, at 28% of the width and mirrored from the right edge; width
		// 240 gives x = 67 and 173.
		leftFlag.draw(g, 28*game.width/100, game.splashDropGame.banner.getHeight()/3, leftFlag.position, 0, Graphics.TOP|Graphics.LEFT);
		rightFlag.draw(g, 28*game.width/100, game.splashDropGame.banner.getHeight()/3, rightFlag.position, 0, Graphics.TOP|Graphics.LEFT);
		leftFlag.draw(g, game.width-28*game.width/100, game.splashDropGame.banner.getHeight()/3, leftFlag.position, 0, Graphics.TOP|Graphics.RIGHT);
		rightFlag.draw(g, game.width-28*game.width/100, game.splashDropGame.banner.getHeight()/3, rightFlag.position, 0, Graphics.TOP|Graphics.RIGHT);
	}
	public void drawTimerHand(Graphics g, long frameTime) {
		g.setColor(0);
		// hand length in 8.8 fixed point, scaled by the lookup tables
		int xv = ((game.splashDropGame.frame.getHeight()>>2)<<8)*Game.fixedCos(64+(game.splashDropGame.healthRemaining-50))>>8>>8;
		int yv = ((game.splashDropGame.frame.getHeight()>>2)<<8)*Game.fixedSin(64+(game.splashDropGame.healthRemaining-50))>>8>>8;
		int x = game.splashDropGame.gaugeImage.getWidth()-2;
		int y = game.height-game.splashDropGame.gaugeImage.getHeight()+2;
		g.drawLine(x, y, x-xv, y-yv);
		g.drawLine(x-1, y, x-xv-1, y-yv);
		g.drawImage(game.splashDropGame.gaugeImage, 0, game.height, Graphics.BOTTOM | Graphics.LEFT);
		// The clip starts 21 px left of the timer image's right edge, and its width comes from
		// Game.computeRatio on the time left before drainTimeout. This clip stays set after
		// return.
		g.setClip(game.splashDropGame.timerImage.getWidth()-21, game.height-game.splashDropGame.timerImage.getHeight(), Game.computeRatio(10000L, (game.splashDropGame.drainTimeout-frameTime), 21), game.splashDropGame.timerImage.getHeight());
		g.drawImage(game.splashDropGame.timerImage, 0, game.height, Graphics.BOTTOM | Graphics.LEFT);
	}
	public boolean matchesLocationStyle() {
		// game.photoShootGame.level indexes the four-entry shuffledIndex, so it must be 0..3 here.
		if(Theme.locationStyles[shuffledIndex[game.photoShootGame.level]][0] == colorRow && Theme.locationStyles[shuffledIndex[game.photoShootGame.level]][1] == accessoryRow) {
			return true;
		}
		return false;
	}
	public void drawIndicator(Graphics g, int x, int lineTop, int textEnd) {
		// Animated from the wall clock on every call, then drawn right of textEnd and vertically
		// centred on a line of font 0's height.
		game.introScreen.cursorSprite.animate(System.currentTimeMillis());
		game.introScreen.cursorSprite.draw(g, x + textEnd, lineTop + (ClassVerifier.fontHeight(0) >> 1), game.introScreen.cursorSprite.position, 0, Graphics.VCENTER | Graphics.LEFT);
	}
}
