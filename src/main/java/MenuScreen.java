/*
 * Drives the game's menus and message boxes. state picks the mode: 2 is the sliding intro picture,
 * 0 is a list menu and 1 is a paged text message; screenType picks which menu or message is meant.
 * setMenu and showMessage build a screen and first save the one being left onto two parallel
 * stacks, stateStack for int[6] records and textStack for the wrapped text. popState pops both
 * stacks and rebuilds through the same two methods, with restoringState set so nothing is pushed
 * again. update turns one key into these transitions, and render draws whatever state and
 * screenType describe.
 */
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Screen {

	public Game owner;
	/**
	 * 0 list menu, 1 message, 2 intro; update and render branch on it first.
	 */
	public int state;
	/**
	 * Id of the current menu or message; for example 0 is the main menu, 8 the pause menu and 23
	 * the language list.
	 */
	public int screenType;
	/**
	 * Frame index into arrowSprite for the left soft-key arrow; update rewrites it after message
	 * paging and render draws it.
	 */
	public int leftArrowState;
	public int rightArrowState;
	public int maxWidth;
	/**
	 * Index into menuItems of the highlighted row; it is wrapped at both ends and saved in each
	 * pushed record.
	 */
	public int cursor;
	public int currentPage;
	public int totalPages;
	/**
	 * Height of one text page in pixels, always a whole number of font lines; setText divides by
	 * it.
	 */
	public int pageHeight;
	/**
	 * X of the intro image; update roughly doubles it each step until it reaches the screen width.
	 */
	public int introX;
	public int textHeight;
	/**
	 * Top edge of the menu frame that render draws in list mode.
	 */
	public int bottomY;
	public int titleId;
	/**
	 * Remembers the first of messages 10 or 20 ever shown; -1 until one appears.
	 */
	public int firstMessageState;
	/**
	 * Position of the appended portal entry in the main menu, or -1 when there is none, so cursor
	 * can never match it.
	 */
	public int portalIndex;
	public int backIndex;
	public BitmapFont font;
	public BitmapFont menuFont;
	/**
	 * Wrapped text of the current message, pushed on textStack with each saved state.
	 */
	public String text = "";
	public Animation levelMarkSprite;
	public Animation arrowSprite;
	public Image background;
	public Image menuHeader;
	public Image checkbox;
	public Image introImage;
	public Image rightSoftKeyImage;
	public Image leftSoftKeyImage;
	public Animation frameSprite;
	/**
	 * stateStack and textStack are pushed and popped together, so entry n of one belongs to entry
	 * n of the other.
	 */
	public Stack stateStack;
	public Stack textStack;
	/**
	 * Text ids of the list rows; in message mode it holds two copies of the text id, and setText
	 * reads index 1.
	 */
	public int[] menuItems;
	/** Time of the next move */
	public long sleepTime;
	/**
	 * Set by showMessage from its autoBack argument and cleared by setMenu; it changes how keys
	 * close a message and which backdrop is drawn.
	 */
	public boolean autoClose;
	/**
	 * True while popState rebuilds a screen, so setMenu and showMessage skip pushing and setText
	 * reuses the popped text.
	 */
	public boolean restoringState;
	public boolean pauseMenuOpen;
	public boolean levelFailed;
	/**
	 * Copy of autoClose taken when the pause menu opens; when true, closing the pause menu does
	 * not resume timers.
	 */
	public boolean pausedOverMessage;
	public int resultHits;
	public int resultCombo;
	public int finalScore;
	/**
	 * Page restored by showMessage when leaving message 22 or 35.
	 */
	public int savedPage;
	public boolean newRecord;
	public boolean inSubmenu;
	/**
	 * First menu row that render draws.
	 */
	public int firstVisible = 0;

	/**
	 * Begins in intro mode (state 2) with empty history and no first message recorded yet.
	 */
	public MenuScreen(Game game) {
		owner = game;
		stateStack = new Stack();
		textStack = new Stack();
		firstMessageState = -1;
		state = 2;
		inSubmenu = false;
	}

	/** Enters the menu screen */
	public final void enterScreen(boolean atStartup) {
		// Resource group 4 is loaded before image 4 is read from it.
		owner.drawLoadingScreen();
		GameCanvas.loadResourceGroup(4);
		owner.topBarImage = GameCanvas.getImage(4);
		owner.introScreen.loadResources();
		// At startup nothing more happens; on later entries a pending state change shows message
		// 22 with text 105 instead of starting sound 1.
		if (!atStartup) {
			if (owner.stateChangePending) {
				showMessage(22, 105, false);
				return;
			}
			owner.playSound(1, true);
		}
	}

	/**
	 * Shows a message
	 * @param id message type
	 * @param strID text id
	 * @param autoBack go back to the previous state by itself
	 */
	public final void showMessage(int id, int strID, boolean autoBack) {
		try {
			new StringBuffer().append("Init messagebox").append(id).append("(msgID:").append(strID).append(")").toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			autoClose = autoBack;
			// Skips the push while a popState rebuild is running (restoringState) or while the
			// pause menu (8) is showing, so going back does not stack duplicate entries.
			if (state != 1 && !pauseMenuOpen && !restoringState && screenType != 8)
				pushState();
			// Message 3 opened from the pause menu pushes it anyway, so backing out of message 3
			// returns to the pause menu.
			if (id == 3 && screenType == 8) {
				pushState();
			}
			cursor = 0;
			currentPage = 0;
			// Restore the saved page
			if (screenType == 22 || screenType == 35) {
				currentPage = savedPage;
			}
			// screenType is replaced only here, so the checks above still see the screen being
			// left.
			screenType = id;
			if (firstMessageState == -1 && (id == 10 || id == 20))
				firstMessageState = id;

			state = 1;
			// Index 0 is what pushState saves and index 1 is the text id setText prepends; a
			// negative id such as -1 adds no text.
			menuItems = new int[2];
			menuItems[0] = strID;
			menuItems[1] = strID;
			int topMargin = 0;
			// Messages 2 and 3 keep two font lines plus one pixel free at the top, matching the
			// textY offset render uses for them.
			if (id == 2 || id == 3)
				topMargin = (ClassVerifier.fontHeight(font.fontIndex) << 1) + 1;
			// Page height is rounded down to whole font lines. For example, height 160, font
			// height 12 and topMargin 0 give (135 / 12) * 12 = 132. If it comes out 0, setText divides by
			// zero, and the catch below swallows the error.
			pageHeight = ((owner.height - 25 - topMargin) / ClassVerifier.fontHeight(font.fontIndex)) * ClassVerifier.fontHeight(font.fontIndex);

			// With an empty argument, the message text is just texts[strID], or the popped text
			// during a rebuild.
			setText("");
			if (id == 36) {
				// Triples the height (x + 2x, so 40 becomes 120) after totalPages was already
				// worked out, so the page count is not affected.
				textHeight += textHeight << 1;
			}
			// Ends any rebuild started by popState; both flags are cleared only after setText has
			// read restoringState.
			restoringState = false;
			pauseMenuOpen = false;
		} catch (Exception ex) {
			System.out.println("init ms err");
		}
	}

	/** Saves the state */
	public final void pushState() {
		// Record layout: [0] screen id, [1] cursor, [2] state, [3] item count, [4] first item id,
		// [5] title id. popState feeds these back into setMenu or showMessage.
		int[] currentState;
		currentState = new int[6];
		currentState[0] = screenType;
		currentState[1] = cursor;
		currentState[2] = state;
		// The main menu saves 5 rather than its length, so that setMenu, when rebuilding, appends
		// the portal entry itself and the portal does not count twice.
		currentState[3] = screenType == 0 ? 5 : menuItems.length;
		currentState[4] = menuItems[0];
		currentState[5] = titleId;
		textStack.push(text);
		stateStack.push(currentState);
	}

	/**
	 * Wraps the text to 95% of the screen width and repaginates it. totalPages rounds up; for
	 * example, height 100 with a page of 40 gives 2 + 1 = 3 pages.
	 */
	public final void setText(String newText) {
		// A non-negative menuItems[1] puts its text in front of newText; showMessage(37, -1, ...)
		// therefore shows only what the caller passes in later.
		if (menuItems[1] >= 0) {
			newText = new StringBuffer().append(owner.texts[menuItems[1]]).append(newText).toString();
		}
		// During a rebuild the popped text wins over everything, so text that callers appended
		// with a later setText call comes back intact.
		if (this.restoringState && text != null) {
			newText = text;
		}
		char textBuffer[] = font.wrapText(newText, 95 * owner.width / 100);
		text = new String(textBuffer);
		textHeight = font.totalHeight(textBuffer);
		// Widest wrapped line in pixels.
		maxWidth = font.measureLines(textBuffer, 0);
		totalPages = (textHeight / pageHeight + (textHeight % pageHeight > 0 ? 1 : 0));
	}

	public final void setMenu(int type, int elements, int firstID, int title) {
		maxWidth = 0;
		pauseMenuOpen = false;
		pausedOverMessage = false;
		// Only list menus are saved here: a message being replaced by a menu is dropped from
		// history, and the very first menu has no menuItems to save.
		if (state != 1 && !pauseMenuOpen && menuItems != null && !restoringState && screenType != 8) {
			pushState();
		}
		titleId = title;
		cursor = 0;
		screenType = type;
		state = 0;
		if (type == 25)
			rightArrowState = 0;
		// The main menu appends the portal entry after the normal rows. For example, 5 elements
		// with a portal give 6 rows, portalIndex 5 and menuItems[5] = 13, and the loop below fills
		// rows 0 to 4.
		if (type == 0) {
			portalIndex = -1;
			int count = elements;
			if (GMIDlet.portalAvailable) {
				portalIndex = count;
				++count;
			}
			menuItems = new int[count];
			if (GMIDlet.portalAvailable) {
				menuItems[portalIndex] = 13;
			}
			rightArrowState = 3;
			leftArrowState = 2;
		} else {
			menuItems = new int[elements];
		}

		restoringState = false;
		// The pause menu uses five fixed text ids, so elements must be at least 5;
		// pausedOverMessage copies autoClose before the line that clears it.
		if (type == 8) {
			pauseMenuOpen = true;
			menuItems[0] = 36;
			menuItems[1] = 37;
			menuItems[2] = 16;
			menuItems[3] = 18;
			menuItems[4] = 19;
			pausedOverMessage = autoClose;
		} else if (type == 24) {
			menuItems[0] = 25;
			menuItems[1] = 27;
		} else {
			// Rows get consecutive text ids starting at firstID, and maxWidth tracks the widest
			// label.
			for (int i = 0; i < elements; i++) {
				menuItems[i] = firstID + i;
				maxWidth = Math.max(font.measureLine(owner.texts[menuItems[i]].toCharArray(), 0), maxWidth);
			}
		}
		autoClose = false;
	}

	public final boolean update(int inputKey, long millis) {
		// Any key clears the paged-text flag; render sets it again while a paged text is drawn.
		if (inputKey != 0)
			owner.pagedTextShown = false;

		// Any exception is printed and the method returns true.
		try {
			// Intro animation
			if (state == 2) {
				if (millis > sleepTime) {
					if (introX < owner.width) {
						// The step is at least 1, so x runs 0, 1, 2, 4, 8 and so on; with width
						// 176 it passes the edge after nine steps.
						introX += Math.max(introX, 1);
						return true;
					}

					introImage = null;
					popState();
					// Language choice at the first start
					if (GMIDlet.languageIndex == -1 && owner.validLanguageCount > 1 && !Game.settings.languageChosen) {
						// The language menu lists at most five languages and uses title 22.
						setMenu(23, owner.validLanguageCount <= 5 ? owner.validLanguageCount : 5, 88, 22);
						return false;
					}
					// Otherwise message 34 opens; its Yes and No handlers below turn sound on or
					// off.
					showMessage(34, 94, false);
					return false;
				}
				return true;
			}

			// Timers advance in both menu and message mode, but not during the intro.
			owner.introScreen.updateTimers(millis);

			if (state == 0) {
				switch (inputKey) {
				case -7:
					// Key -7 on the pause menu behaves like its first item: it closes the menu,
					// resumes timers unless the menu was opened over a message, and restarts
					// sound.
					if (pauseMenuOpen) {
						popState();
						// pausedOverMessage is copied from autoClose when the pause menu opens. When it
						// is set, the game is not resumed.
						if (!pausedOverMessage) {
							owner.resumeTimers();
						}
						owner.playSound(owner.state == 5 ? 2 : 0, true);
						return false;
					}
					// The language list ignores -7, so a language has to be picked.
					if (screenType == 23) {
						return true;
					}
					if (screenType != 0) {
						popState();
						return false;
					}
					// On the main menu, -7 asks with message 26, whose confirm sets owner.running
					// to false.
					showMessage(26, 28, false);
					return false;
				case -6:
				case Canvas.FIRE:
				case Canvas.KEY_NUM5:
					switch (screenType) {
					case 0:
						// Main menu rows: 0 story menu 16 (one entry until a story is started, two
						// after), 1 menu 5, 2 settings menu 1, 3 menu 25, 4 the best-score screen
						// 6.
						if (cursor == 0) {
							if (owner.demo) {
								showMessage(37, -1, false);
								String s = owner.demoMessage;
								owner.menu.setText(s);
								return true;
							}
							if (Game.settings.storyStarted) {
								setMenu(16, 2, 48, 7);
								return true;
							}
							setMenu(16, 1, 48, 7);
							return true;
						}
						if (cursor == 1) {
							setMenu(5, 3, 25, 8);
							return true;
						}
						if (cursor == 2) {
							// Settings get a fifth row, the language cycler, only when no language
							// is fixed and more than one is valid.
							setMenu(1, GMIDlet.languageIndex == -1 && owner.validLanguageCount > 1 ? 5 : 4, 18, 9);
							return true;
						}
						if (cursor == 3) {
							setMenu(25, 2, 16, 10);
							return true;
						}
						if (cursor == 4) {
							showMessage(6, 30, false);
							return true;
						}
						// backIndex and portalIndex are checked only after the fixed rows 0 to 4.
						if (cursor == backIndex) {
							showMessage(26, 28, false);
							return false;
						}
						if (cursor == portalIndex) {
							showMessage(35, 0, false);
						}
						return true;
					case 1:
						if (cursor == 0) {
							// Toggling flag 0 starts or stops sound at once; every settings change
							// is saved straight away.
							Game.settings.soundVibrationOn[0] = !Game.settings.soundVibrationOn[0];
							if (Game.settings.soundVibrationOn[0]) {
								owner.playSound(1, true);
							} else
								owner.stopSound();

							Game.settings.save();
							return true;
						}
						if (cursor == 1) {
							Game.settings.soundVibrationOn[1] = !Game.settings.soundVibrationOn[1];
							if (Game.settings.soundVibrationOn[1])
								GameCanvas.vibrate(200);

							Game.settings.save();
							return true;
						}
						if (cursor == 2) {
							setMenu(24, 2, 25, 20);
							return true;
						}
						if (cursor == 3) {
							showMessage(30, 29, false);
							return true;
						}
						if (cursor == 4) {
							// Change the language
							Game.settings.currentLanguage = (Game.settings.currentLanguage + 1) % owner.validLanguageCount;
							if (Game.settings.currentLanguage >= owner.validLanguageCount) {
								Game.settings.currentLanguage = owner.validLanguageCount - 1;
							}

							Game.settings.languageChosen = true;
							Game.settings.save();
							owner.readLanguageDefinition();
							owner.loadTexts();
							ClassVerifier.reloadFonts(getClass());
							owner.initMenuFonts();
						}
						return true;
					case 4: {
						// In demo mode, entry depends on the storyCleared flags. In the full game,
						// every level up to the saved progress is open.
						if (owner.demo && Game.settings.storyCleared[cursor] || !owner.demo && cursor <= Game.settings.highestStoryGame) {
							owner.endlessMode = false;
							// Opens confirm message 27 + cursor. Its handler later peeks the
							// record pushed here, so cursor 1 gives message 28 and then
							// owner.setState(6).
							showMessage(27 + cursor, 33 + cursor, false);
							return true;
						}
						String str = "";
						if (owner.demo) {
							showMessage(37, -1, false);
							str = owner.demoMessage;
						} else {
							// Traced: cursor 0 and 1 both name text 25, cursor 2 names 26; text 96
							// is appended after a space.
							int levelNameId = cursor == 0 ? 25 : 25 + cursor;
							showMessage(20, 77, false);
							if (levelNameId != 25)
								--levelNameId;
							if (!owner.demo)
								str = new StringBuffer().append(owner.texts[levelNameId]).append(" ").append(owner.texts[96]).toString();
						}
						// setText puts the message's text id in front of str.
						owner.menu.setText(str);
						return true;
					}
					case 5: {
						// Endless play starts straight from the list, with no confirm, once that
						// story game is cleared.
						if (Game.settings.storyCleared[cursor]) {
							owner.endlessMode = true;
							owner.setState(5 + cursor);
							return false;
						}
						String str;
						if (owner.demo) {
							showMessage(37, -1, false);
							str = owner.demoMessage;
						} else {
							int levelNameId = 25 + cursor;
							showMessage(20, 77, false);
							str = new StringBuffer().append(owner.texts[levelNameId]).append(" ").append(owner.texts[96]).toString();
						}
						owner.menu.setText(str);
						return true;
					}
					case 8:
						if (cursor == 0) {
							popState();
							if (!pausedOverMessage) {
								owner.resumeTimers();
							}
							owner.playSound(owner.state == 5 ? 2 : 0, true);
							return false;
						}
						// The score is copied from whichever game matches owner.state 5, 6 or 7;
						// message 32 opens with autoClose set.
						if (cursor == 1) {
							// The pause menu is pushed explicitly, because showMessage itself
							// skips pushing while screenType is 8.
							pushState();
							if (owner.state == 5) {
								finalScore = owner.orderUpGame.score;
							} else if (owner.state == 6) {
								finalScore = owner.photoShootGame.score;
							} else if (owner.state == 7) {
								finalScore = owner.splashDropGame.score;
							}
							showMessage(32, 28, true);
							return true;
						}
						if (cursor == 2) {
							showMessage(3, 24, false);
							return true;
						}
						if (cursor == 3) {
							// Music
							Game.settings.soundVibrationOn[0] = !Game.settings.soundVibrationOn[0];
							Game.settings.save();

							if (Game.settings.soundVibrationOn[0]) {
								owner.playSound(3, false);
								return true;
							}
							owner.stopSound();
							return true;
						}
						if (cursor == 4) {
							Game.settings.soundVibrationOn[1] = !Game.settings.soundVibrationOn[1];
							if (Game.settings.soundVibrationOn[1])
								GameCanvas.vibrate(200);

							Game.settings.save();
						}
						return true;
					case 16:
						if (cursor == 0) {
							// First start: popState rebuilds the main menu, setMenu pushes it
							// again and shows the story menu with two entries, and message 7 is
							// then stacked over that.
							if (!Game.settings.storyStarted) {
								popState();
								setMenu(16, 2, 48, 7);
								showMessage(7, 32, false);
								Game.settings.storyStarted = true;
								Game.settings.save();
								return true;
							}
							// A story already started asks with message 33 first; its confirm
							// wipes progress.
							showMessage(33, 93, false);
							return true;
						}
						if (cursor == 1) {
							setMenu(4, 3, 25, 7);
						}
						return true;
					case 23:
						// The row index is used directly as the language index, then the language
						// is reloaded and flags released before the sound question.
						Game.settings.currentLanguage = cursor;
						Game.settings.languageChosen = true;
						Game.settings.save();
						owner.readLanguageDefinition();
						owner.loadTexts();
						ClassVerifier.reloadFonts(getClass());
						owner.initMenuFonts();
						popState();
						owner.releaseLanguageFlags();
						showMessage(34, 94, false);
						return true;
					case 24:
						if (cursor == 0)
							Game.settings.orderUpTutorialPending = !Game.settings.orderUpTutorialPending;
						else
							Game.settings.splashDropTutorialPending = !Game.settings.splashDropTutorialPending;

						Game.settings.save();
						return true;
					case 25:
						if (cursor == 0) {
							showMessage(3, 24, false);
							return true;
						}
						showMessage(2, 23, false);
						return true;
					default:
						return true;
					}
				case Canvas.UP:
				case Canvas.KEY_NUM2:
					// Both directions wrap: up from row 0 goes to the last row, and down from the
					// last row goes back to 0.
					cursor--;
					if (cursor < 0) {
						cursor = menuItems.length - 1;
					}
					return true;
				case Canvas.DOWN:
				case Canvas.KEY_NUM8:
					cursor++;
					cursor %= menuItems.length;
					return true;
				default:
					return true;
				}
			}
			if (state == 1) {
				switch (inputKey) {
				case -7:
					if (screenType == 20) {
						return true;
					}
					// -7 pages backwards; while a valid earlier page of a text with more than one
					// page exists, control breaks out to the arrow update below.
					--currentPage;
					if (currentPage >= 0 && totalPages > 1) {
						break;
					}
					if (screenType == 10) {
						currentPage = 0;
						return true;
					}
					if (screenType == 34) {
						// No: sound off
						Game.settings.soundVibrationOn[0] = false;
						popState();
						return true;
					}
					if (screenType == 31) {
						owner.resumeTimers();
						popState();
						owner.setState(4);
						return false;
					}
					if (screenType == 35) {
						popState();
						return true;
					}
					if (screenType == 6 && inputKey != -7 || screenType == 2 && totalPages == 1 || screenType == 20) {
						popState();
						return true;
					}
					// Once no earlier page exists, a message that is neither autoClose nor 22, or
					// message 32, is closed; any other message goes back to page 0.
					if (!autoClose && screenType != 22 || screenType == 32) {
						popState();
						return true;
					}
					currentPage = 0;
					break;
				case -6:
				case Canvas.FIRE:
				case Canvas.KEY_NUM5:
					// The accept key pages forward. For example, with 3 pages and page 2, the page
					// becomes 3, which is not below 3, so the screen-specific action runs.
					if (totalPages > 0)
						++currentPage;
					if (currentPage < totalPages && totalPages > 1) {
						break;
					}
					if (screenType == 7) {
						setMenu(4, 3, 25, 7);
						return false;
					}
					if (screenType == 26) {
						owner.running = false;
						break;
					}
					if (screenType == 22) {
						popState();
						// When leaving message 22 reveals message 35, that one is popped too;
						// sound 1 restarts only outside game states 5 to 7 and not over screens
						// 34, 8 or the intro.
						if (screenType == 35)
							popState();
						if (screenType != 34 && state != 2 && (owner.state < 5 || owner.state > 7) && screenType != 8) {
							owner.playSound(1, true);
						}
						if (owner.state == 4) {
							owner.inGameMenu = false;
						}
						owner.paused = false;
						return true;
					}
					if (screenType == 35) {
						popState();
						GMIDlet.openUrl(owner.portalUrl);
						return true;
					}
					if (screenType == 32) {
						owner.resumeTimers();
						if (owner.endlessMode) {
							// endlessMode picks the bestScores column: 1 for games started from screen
							// 5, 0 otherwise. The row is owner.state - 5, so owner.state must be 5
							// to 7.
							if (finalScore > Game.settings.bestScores[owner.state - 5][1])
								Game.settings.bestScores[owner.state - 5][1] = finalScore;
						} else {
							if (finalScore > Game.settings.bestScores[owner.state - 5][0])
								Game.settings.bestScores[owner.state - 5][0] = finalScore;
						}
						Game.settings.save();

						// Unwinds to the main menu. This relies on a screenType 0 entry being on
						// the stack; otherwise pop throws and the outer catch ends the loop.
						while (screenType != 0)
							popState();

						owner.setState(4);
						return false;
					}
					if (screenType == 34) {
						// Yes: sound on
						Game.settings.soundVibrationOn[0] = true;
						owner.playSound(1, true);
						popState();
						return false;
					}
					// Restarting the story wipes progress, pops message 33 and the story menu,
					// then rebuilds the story menu with message 7 on top, the same as the first
					// start.
					if (screenType == 33) {
						Game.settings.highestStoryGame = 0;
						Game.settings.medalLevels[0] = 0;
						Game.settings.medalLevels[1] = 0;

						popState();
						popState();
						setMenu(16, 2, 48, 7);
						showMessage(7, 32, false);
						Game.settings.storyStarted = true;
						Game.settings.save();
						break;
					}
					if (screenType == 30) {
						// Full reset
						popState();
						if (!owner.demo) {
							Game.settings.reset(true);
							Game.settings.save();
						}
						return false;
					}
					if (screenType == 10) {
						// Results screen: a story win in state 7 goes to message 36 first, and
						// other story wins return to state 4; a failed or endless game asks to
						// continue with message 31.
						if (!owner.endlessMode && !this.levelFailed) {
							if (owner.state == 7) {
								showMessage(36, 5, true);
								break;
							}
							owner.resumeTimers();
							popState();
							owner.setState(4);
							break;
						}
						showMessage(31, 67, true);
						return true;
					}
					if (screenType == 35) {
						popState();
						return true;
					}
					if (screenType == 37) {
						if (owner.demoUrl != null) {
							popState();
							GMIDlet.openUrl(owner.demoUrl);
						}
						break;
					}
					if (screenType == 36) {
						owner.resumeTimers();
						popState();
						popState();
						popState();
						owner.setState(4);
						return false;
					}
					if (screenType == 31) {
						// Continue the game
						owner.timeFrozen = true;
						if (owner.state == 5) {
							owner.resumeTimers();
							owner.orderUpGame.reset();
							return false;
						}
						if (owner.state == 6) {
							// loaderBusy is set here and cleared by the worker; until then this
							// thread redraws the loading screen about every 50 ms.
							owner.loaderBusy = true;
							// The Stage is reloaded in its own thread while the splash is drawn
							new Thread() {
								public void run() {
									// A failed level is entered again at its current level;
									// otherwise initStage runs with changingState set around it.
									if (MenuScreen.this.levelFailed) {
										owner.resumeTimers();
										owner.photoShootGame.enterStage(owner.photoShootGame.level, false);
									} else {
										owner.resumeTimers();
										owner.changingState = true;
										owner.photoShootGame.initStage();
										owner.changingState = false;
									}
									owner.loaderBusy = false;
								}
							}.start();
							Thread.yield();

							while (owner.loaderBusy) {
								owner.drawLoadingScreen();
								Thread.yield();
								owner.sleep(50L);
							}
							return false;
						}
						if (owner.state == 7) {
							owner.resumeTimers();
							owner.splashDropGame.resetGame();
						}
						return false;
					}
					if (screenType == 3) {
						popState();
						return true;
					}
					if (screenType >= 27 && screenType <= 29) {
						owner.endlessMode = false;

						// The record is read before popState removes it: it is the level list that
						// opened this message, and its saved cursor picks the game. For example
						// cursor 2 gives state 7.
						int[] oldState = (int[]) stateStack.peek();
						popState();
						owner.setState(5 + oldState[1]);
						return false;
					}
					// AutoClose messages resume timers and stay on the stack.
					if (autoClose && screenType != 3) {
						owner.resumeTimers();
						return false;
					}

					if (screenType != 6) {
						popState();
					}
					return false;
				default:
					break;
				}
				// Arrow frames: the left soft key pages on, so its frame 4 shows that a later page
				// follows and 2 marks the last page. A single page shows frame 3 on the right.
				if (totalPages > 1) {
					if (currentPage >= totalPages - 1) {
						leftArrowState = 2;
						rightArrowState = 0;
					} else if (currentPage == 0) {
						// The first page and middle pages set the same frames.
						leftArrowState = 4;
						rightArrowState = 0;
					} else {
						leftArrowState = 4;
						rightArrowState = 0;
					}
				} else {
					leftArrowState = 2;
					rightArrowState = 3;
				}
			}
			return true;
		} catch (Exception ec) {
			ec.printStackTrace();
			return true;
		}
	}

	/** Reloads the menu images when a game screen is left. */
	public final void reloadImages() {
		GameCanvas.loadResourceGroup(4);
		owner.introScreen.loadResources();
	}

	public final void render(Graphics g) {
		try {
			// The pause menu and single-page autoClose messages draw only a backdrop rather than
			// the full menu background.
			if (pauseMenuOpen) {
				// drawBackdrop's second argument picks the backdrop; autoClose screens with several
				// pages draw none here.
				owner.introScreen.drawBackdrop(g, 2);
			} else if (autoClose) {
				if (totalPages <= 1) {
					owner.introScreen.drawBackdrop(g, 1);
				}
			} else {
				owner.introScreen.fillBackground(g);
				if (state == 2) {
					// The intro picture is anchored by its bottom-left corner at (introX, 72).
					g.drawImage(introImage, introX, 72, Graphics.BOTTOM | Graphics.LEFT);
				}

				if (state == 1) {
					if (background != null)
						g.drawImage(background, owner.width + 10, owner.height, Graphics.BOTTOM | Graphics.RIGHT);
				} else if (!inSubmenu) {
					g.drawImage(background, owner.width + 10, owner.height, Graphics.BOTTOM | Graphics.RIGHT);
					owner.introScreen.drawPrompt(g);
				}
				if (menuHeader != null)
					g.drawImage(menuHeader, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			int leftArrowFrame = leftArrowState;
			int rightArrowFrame = rightArrowState;

			if (state == 2) {
				return;
			}
			if (state == 0) {
				// Draw the frame
				int extraTiles;
				inSubmenu = screenType != 0;
				if (inSubmenu) {
					extraTiles = 2;
				} else {
					extraTiles = 0;
				}
				int x = 0;
				// Submenus widen the frame by two tiles. The tile fill is clipped to the frame's
				// inner area before the border is drawn.
				int y = bottomY - 4 - frameSprite.frameH;
				int width = (7 + extraTiles) * frameSprite.frameW;
				int height = 7 * frameSprite.frameH;
				g.setClip(0, y + (frameSprite.frameH >> 1), width + (frameSprite.frameW >> 1), height);
				for (int i = 0; i < width; i += owner.introScreen.tile.getWidth()) {
					for (int j = bottomY; j < bottomY + height; j += owner.introScreen.tile.getHeight()) {
						g.drawImage(owner.introScreen.tile, x + i, j, Graphics.TOP | Graphics.LEFT);
					}
				}
				g.setClip(0, 0, owner.width, owner.height);
				x = 0;
				y = bottomY - 4;
				// Border frames: 0 top and bottom edges, 1 and 3 right corners, 2 right edge (five
				// tiles). The bottom row is drawn right to left back to x 0.
				for (int i = 0; i < 7 + extraTiles; ++i) {
					frameSprite.draw(g, x, y, 0, 0, Graphics.TOP | Graphics.LEFT);
					x += frameSprite.frameW;
				}

				frameSprite.draw(g, x, y, 1, 0, Graphics.TOP | Graphics.LEFT);
				y += frameSprite.frameH;
				for (int i = 0; i < 5; ++i) {
					frameSprite.draw(g, x, y, 2, 0, Graphics.TOP | Graphics.LEFT);
					y += frameSprite.frameH;
				}

				frameSprite.draw(g, x, y, 3, 0, Graphics.TOP | Graphics.LEFT);

				x -= frameSprite.frameW;
				for (int i = 0; i < 7 + extraTiles; ++i) {
					frameSprite.draw(g, x, y, 0, 0, Graphics.TOP | Graphics.LEFT);
					x -= frameSprite.frameW;
				}

				// The first row is centred half a frame below the frame top; a title line pushes
				// the rows 12 pixels lower.
				int itemY = bottomY + (frameSprite.frameH >> 1);
				if (screenType != 0) {
					font.drawLines(g, owner.texts[titleId], 1, itemY
							- (font.totalHeight(owner.texts[titleId].toCharArray())
							>> 1) + 3, 20);
					itemY += 12;
				}

				for (int i = firstVisible; i < menuItems.length; i++) {
					// Item id 13 is the portal entry and shows texts[1].
					String menuString = menuItems[i] == 13 ? owner.texts[1] : owner.texts[menuItems[i]];

					// itemEndX is where the item ends, so checkboxes and level marks are drawn just
					// after it. Language rows use the width of the flag.
					int itemEndX = screenType == 23 ? owner.languageFlags[i].getWidth() : font.measureWidth(menuString) + 1;

					if (i == cursor) {
						g.setColor(0xff31d4);
						// The highlight bar spans the full frame width and is one font line high.
						g.fillRect(0, itemY, width, ClassVerifier.fontHeight(font.fontIndex));
						g.setClip(0, 0, owner.width, owner.height);
					}
					if (screenType == 23) {
						g.drawImage(owner.languageFlags[i], 1, itemY + 3 + 2, Graphics.VCENTER | Graphics.LEFT);
					} else {
						font.drawLines(g, menuString, 1, itemY
								- (font.totalHeight(menuString.toCharArray())
								>> 1) + 3, 20);
					}

					// Settings row 4 shows texts[2] right after its label.
					if (screenType == 1 && i == 4) {
						font.drawLines(g, owner.texts[2], 1 + itemEndX, itemY
								- (font.totalHeight(owner.texts[2].toCharArray())
								>> 1) + 3, 20);
					} else if (screenType != 24 && (screenType != 1 || i > 1) && (screenType != 8 || i < 3)) {
						if (i == cursor && screenType != 4 && screenType != 5) {
							owner.introScreen.drawIndicator(g, 1, itemY, itemEndX);
						}
					} else {
						int flagIndex;
						if (screenType == 8) {
							// Pause items 3 and 4 map to soundVibrationOn[0] and soundVibrationOn[1].
							flagIndex = i - 3;
						} else {
							flagIndex = i;
						}
						int frame;
						if (screenType == 24) {
							if (i == 0) {
								frame = Game.settings.orderUpTutorialPending ? 0 : 1;
							} else {
								frame = Game.settings.splashDropTutorialPending ? 0 : 1;
							}
						} else {
							frame = Game.settings.soundVibrationOn[flagIndex] ? 0 : 1;
						}
						// Half of the checkbox image: on/off
						g.setClip(1 + itemEndX, itemY + (ClassVerifier.fontHeight(font.fontIndex) >> 1)
								- (checkbox.getHeight() >> 1), checkbox.getWidth() >> 1,
								checkbox.getHeight());
						g.drawImage(checkbox, 1 + itemEndX - frame * (checkbox.getWidth() >> 1),
								itemY + (ClassVerifier.fontHeight(font.fontIndex) >> 1), Graphics.VCENTER | Graphics.LEFT);
						g.setClip(0, 0, owner.width, owner.height);
					}

					// Plain rows step one font height less 2 pixels; level rows step four thirds
					// of a font height (12 gives 16) and show mark frame 1 when the level is open.
					if (screenType != 4 && screenType != 5) {
						itemY += ClassVerifier.fontHeight(font.fontIndex);
						itemY -= 2;
					} else {
						boolean levelOpen;
						if (screenType == 5)
							levelOpen = Game.settings.storyCleared[i];
						else
							levelOpen = owner.demo ? Game.settings.storyCleared[i] : (i <= Game.settings.highestStoryGame);

						levelMarkSprite.draw(g, 1 + itemEndX, itemY + (ClassVerifier.fontHeight(font.fontIndex) >> 1), levelOpen ? 1 : 0, 0, Graphics.VCENTER | Graphics.LEFT);

						itemY += 4 * ClassVerifier.fontHeight(font.fontIndex) / 3;
					}
				}
			} else if (screenType == 18) {
				owner.introScreen.drawBackdrop(g, 3);

				// Medal table. columnUnit is width / 32, so a width of 176 gives 5, the hits
				// column at 85 and the combo column at 140; the combo column always shows 8.
				int windowHeight = 9 * ClassVerifier.fontHeight(menuFont.fontIndex);
				int windowY = (owner.height >> 1) + 1 - (windowHeight >> 1);
				g.setColor(0);

				int centered = Graphics.TOP | Graphics.HCENTER;
				int columnUnit = owner.width >> 5;
				int labelX = columnUnit - 1;
				int hitsX = 17 * columnUnit;
				int comboX = 28 * columnUnit;
				int tableWidth = owner.width - 1;
				int gameIndex;
				int hitsLabel;
				if (owner.state == 5) {
					hitsLabel = 58;
					gameIndex = 0;
				} else {
					hitsLabel = 61;
					gameIndex = 1;
				}
				g.fillRect(0, windowY, tableWidth, windowHeight);
				g.setColor(0xffffff);
				g.drawRect(0, windowY, tableWidth, windowHeight);
				// Table title
				menuFont.drawLines(g, owner.texts[54], owner.width >> 1, windowY, centered);
				int linePosY = windowY + ClassVerifier.fontHeight(menuFont.fontIndex) + 2 + 1;
				g.drawLine(0, linePosY, tableWidth, linePosY);
				linePosY = windowY + (ClassVerifier.fontHeight(menuFont.fontIndex) << 1);

				menuFont.drawLines(g, owner.texts[hitsLabel], hitsX, linePosY, centered);
				menuFont.drawLines(g, owner.texts[60], comboX, linePosY, centered);
				for (int i = 0; i < 3; i++) {
					linePosY += ClassVerifier.fontHeight(menuFont.fontIndex);
					menuFont.drawLines(g, owner.texts[98 + i], labelX, linePosY, Graphics.TOP | Graphics.LEFT);
					menuFont.drawLines(g, Integer.toString(Theme.medalThresholds[gameIndex][i]), hitsX, linePosY, centered);
					menuFont.drawLines(g, Integer.toString(8), comboX, linePosY, centered);
				}
				linePosY += ClassVerifier.fontHeight(menuFont.fontIndex) + (ClassVerifier.fontHeight(menuFont.fontIndex) >> 1);
				menuFont.drawLines(g, owner.texts[104], owner.width >> 1, linePosY, centered);
				linePosY += ClassVerifier.fontHeight(menuFont.fontIndex);
				// medalLevels is used as a 1-based index into texts 98 to 100, so a value of 0 reads
				// text 97.
				menuFont.drawLines(g, owner.texts[98 + Game.settings.medalLevels[gameIndex] - 1], owner.width >> 1, linePosY, centered);
			} else if (screenType == 10) {
				owner.introScreen.drawBackdrop(g, 4);

				// Results screen. The top margin is height >> 8, which is 0 below 256 pixels; the
				// record label sits at 6/11 of the width.
				int lineY = owner.height >> 8;
				int leftX = owner.width >> 6;
				int recordX = 6 * owner.width / 11;
				int hitsLabel;
				int gameIndex;

				if (owner.state == 5) {
					hitsLabel = 58;
					gameIndex = 0;
				} else {
					hitsLabel = 61;
					gameIndex = 1;
				}
				font.drawLines(g, owner.texts[menuItems[1]], owner.width >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
				lineY += ClassVerifier.fontHeight(font.fontIndex) << 1;

				if ((owner.state == 7) || (owner.state == 5)) {
					font.drawLines(g, new StringBuffer().append(owner.texts[hitsLabel]).append(": ").append(Integer.toString(resultHits)).toString(), leftX, lineY, Graphics.TOP | Graphics.LEFT);
					lineY += ClassVerifier.fontHeight(0);

					font.drawLines(g, new StringBuffer().append(owner.texts[60]).append(": ").append(Integer.toString(resultCombo)).toString(), leftX, lineY, Graphics.TOP | Graphics.LEFT);
				}
				lineY += ClassVerifier.fontHeight(font.fontIndex);

				font.drawLines(g, new StringBuffer().append(owner.texts[59]).append(" ").append(Integer.toString(finalScore)).toString(), leftX, lineY, Graphics.TOP | Graphics.LEFT);

				if (newRecord) {
					lineY += 12;
					font.drawLines(g, owner.texts[71], recordX, lineY, Graphics.TOP | Graphics.LEFT);
					lineY += 4;
				}
				lineY += ClassVerifier.fontHeight(font.fontIndex) * 2;

				// The medal box appears only in story mode after games 5 and 7.
				if (!owner.endlessMode && (owner.state == 7 || owner.state == 5)) {
					g.setColor(0);
					g.fillRect(1, lineY, owner.width - 3, ClassVerifier.fontHeight(font.fontIndex) << 1);
					g.setColor(0xffffff);
					g.drawRect(1, lineY, owner.width - 3, ClassVerifier.fontHeight(font.fontIndex) << 1);
					font.drawLines(g, new StringBuffer().append(owner.texts[104]).append(" ").
							append(owner.texts[98 + Game.settings.medalLevels[gameIndex] - 1]).toString(), owner.width >> 1, lineY + (ClassVerifier.fontHeight(font.fontIndex) >> 1), 17);
				}
			} else if (screenType == 6) {
				owner.introScreen.drawBackdrop(g, 2);

				int lineY = 0;
				// Rows step 95% of the font height; 12 gives 11. Each game shows bestScores[i][0]
				// on the left and bestScores[i][1] on the right.
				int lineStep = 19 * ClassVerifier.fontHeight(font.fontIndex) / 20;
				font.drawLines(g, owner.texts[11], owner.width >> 1, (lineY + 1), Graphics.TOP | Graphics.HCENTER);
				lineY = ((lineY + 1) + lineStep);

				for (int i = 0; i < 3; ++i) {
					font.drawLines(g, owner.texts[25 + i], owner.width >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
					lineY += lineStep;
					font.drawLines(g, owner.texts[7], owner.width >> 4, lineY, Graphics.TOP | Graphics.LEFT);
					font.drawLines(g, owner.texts[15], owner.width - (owner.width >> 4), lineY, Graphics.TOP | Graphics.RIGHT);

					lineY += lineStep;
					font.drawLines(g, Integer.toString(Game.settings.bestScores[i][0]), owner.width >> 4, lineY, Graphics.TOP | Graphics.LEFT);
					font.drawLines(g, Integer.toString(Game.settings.bestScores[i][1]), owner.width - (owner.width >> 4), lineY, Graphics.TOP | Graphics.RIGHT);

					lineY += lineStep;
				}
			} else {
				// Texts with more than one page are drawn on a black fill; a single page is
				// centred over the backdrop.
				if (totalPages <= 1) {
					owner.introScreen.drawBackdrop(g, 2);
				} else {
					g.setColor(0);
					g.fillRect(0, 0, owner.width, owner.height);
				}

				int textY = 1;
				int midY = owner.height >> 1;
				if (screenType == 3 || screenType == 2) {
					textY += ClassVerifier.fontHeight(font.fontIndex) << 1;
				}

				// Message 36 adds texts[4] one line above the centre and moves the main text two
				// lines further down.
				if (screenType == 36) {
					int yPos = midY - ClassVerifier.fontHeight(font.fontIndex);
					font.drawLines(g, owner.texts[4], owner.width >> 1, yPos, Graphics.HCENTER | Graphics.VCENTER);
					midY = yPos + (ClassVerifier.fontHeight(font.fontIndex) << 1);
				}

				int x = owner.width >> 1;

				// Draw the menu text
				if (totalPages > 1) {
					// The clip is the page height plus 1 pixel, or plus 3 for "ru". The text is
					// shifted up by whole pages, so page 1 with a page height of 132 draws at
					// textY - 132.
					int clipHeight = pageHeight - 3;
					clipHeight += 4;
					if (Game.languages[Game.settings.currentLanguage].equals("ru")) {
						clipHeight += 2;
					}
					g.setClip(owner.width / 48, textY + 2, (4 * owner.width) / 3, clipHeight);
					font.drawLines(g, text, x, textY - currentPage * pageHeight, Graphics.TOP | Graphics.HCENTER);
					g.setClip(0, 0, owner.width, owner.height);
					owner.pagedTextShown = true;
				} else {
					font.drawLines(g, text, x, midY, Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			// The left soft key is skipped on screen 6, and on screen 37 when there is no demo
			// URL; screens 35 and 37 show texts[36] instead of the plate and arrow.
			if (screenType != 6 && (screenType != 37 || owner.demoUrl != null)) {
				if (screenType == 35 || screenType == 37) {
					font.drawLines(g, owner.texts[36], 1, owner.height - ClassVerifier.fontHeight(0) - 10, Graphics.TOP | Graphics.LEFT);
				} else {
					owner.introScreen.drawSoftKeyPlate(g, true);
					arrowSprite.draw(g, 1, owner.height - 1, leftArrowFrame, 0, Graphics.BOTTOM | Graphics.LEFT);
				}
			}

			// The right soft key is drawn on list menus (except the language list), on texts with
			// more than one page, and on the listed message screens.
			if (screenType != 23 && (state == 0 && screenType != 23 || totalPages != 1
					|| screenType >= 26 && screenType <= 34 || screenType == 7
					|| screenType == 35 || screenType == 6 || screenType == 37)) {
				if (screenType == 35 || screenType == 37) {
					font.drawLines(g, owner.texts[3], owner.width - 1, owner.height - ClassVerifier.fontHeight(0) - 10, Graphics.TOP | Graphics.RIGHT);
				} else {
					owner.introScreen.drawSoftKeyPlate(g, false);
					arrowSprite.draw(g, owner.width - 1, owner.height - 1, rightArrowFrame, 0, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}

			g.setClip(0, 0, owner.width, owner.height);
			if (owner.demo) {
				font.drawLines(g, owner.texts[110], 5, 2, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception ex) {
			System.out.println("ren err");
			ex.printStackTrace();
		}
	}

	/**
	 * Back to the previous state
	 */
	public final void popState() {
		// Set before rebuilding so setMenu and showMessage skip pushing and setText keeps the
		// popped text, which is restored on the next line.
		restoringState = true;
		// The previous state
		int[] savedState = (int[]) stateStack.pop();
		text = (String) textStack.pop();

		// Leaving message 3 during game states 5 to 7 marks the restored screen as autoClose.
		if (owner.state >= 5 && owner.state <= 7 && screenType == 3) {
			autoClose = true;
		}

		// Saved list menus are rebuilt from their count, first id and title; messages from their
		// text id.
		if (savedState[2] == 0)
			setMenu(savedState[0], savedState[3], savedState[4], savedState[5]);
		else {
			boolean autoBack = pausedOverMessage || autoClose || pauseMenuOpen;
			showMessage(savedState[0], savedState[4], autoBack);
		}
		// The cursor is restored last, because both rebuild paths set it to 0.
		cursor = savedState[1];
	}

	public final void releaseImages() {
		owner.introScreen.releaseSprites();
	}

}
