import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Screen {

	public Game owner;
	public int state;
	public int lastState;
	public int leftArrowState;
	public int arrowState;
	public int maxWidth;
	public int cursor;
	public int currentPage;
	public int totalPages;
	public int linesPerPage;
	public int frameOffset;
	public int textHeight;
	public int bottomY;
	public int titleId;
	public int firstMessageState;
	public int portalIndex;
	public int backIndex;
	public BitmapFont font;
	public BitmapFont menuFont;
	public String text = "";
	public Animation levelMarkSprite;
	public Animation arrowSprite;
	public Image background;
	public Image english;
	public Image checkbox;
	public Image frameImage;
	public Image languageFlags;
	public Image languagePreview;
	public Animation frameSprite;
	public Stack stateStack;
	public Stack textStack;
	public int[] menuItems;
	/** Время следующего перемещения */
	public long sleepTime;
	public boolean autoClose;
	public boolean gameChangePending;
	public boolean menuActive;
	public boolean keepMapState;
	public boolean refreshMenu;
	public int passedScore;
	public int passedTime;
	public int finalScore;
	public int savedPage;
	public boolean showBonus;
	public boolean noFullWidthText;
	public int firstVisible = 0;

	public MenuScreen(Game game) {
		owner = game;
		stateStack = new Stack();
		textStack = new Stack();
		firstMessageState = -1;
		state = 2;
		noFullWidthText = false;
	}

	/** Вход в экран меню */
	public final void enterScreen(boolean fromBack) {
		owner.drawSplash();
		GameCanvas.loadResourceGroup(4);
		owner.titleImage = GameCanvas.getImage(4);
		owner.introScreen.loadResources();
		if (!fromBack) {
			// A pending resume prompt takes over the screen, and the menu music is not started
			// here in that case.
			if (owner.stateChangePending) {
				showMessage(22, 105, false);
				return;
			}
			((GameCanvas) owner).playSound(1, true);
		}
	}

	/**
	 * Показ сообщения
	 * @param id тип сообщения
	 * @param strID ID строки
	 * @param autoBack автоматический возврат к предыдущему состоянию
	 */
	public final void showMessage(int id, int strID, boolean autoBack) {
		try {
			new StringBuffer().append("Init messagebox").append(id).append("(msgID:").append(strID).append(")").toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			autoClose = autoBack;
			// Skips the push while a popState rebuild is running (gameChangePending) or while the
			// pause menu (8) is showing, so going back does not stack duplicate entries.
			if (state != 1 && !menuActive && !gameChangePending && lastState != 8)
				pushState();
			// Message 3 opened from the pause menu is pushed anyway, so leaving it returns to the
			// pause menu.
			if (id == 3 && lastState == 8) {
				pushState();
			}
			cursor = 0;
			currentPage = 0;
			// Восстановление сохранённой страницы
			if (lastState == 22 || lastState == 35) {
				currentPage = savedPage;
			}
			lastState = id;
			if (firstMessageState == -1 && (id == 10 || id == 20))
				firstMessageState = id;

			state = 1;
			menuItems = new int[2];
			menuItems[0] = strID;
			menuItems[1] = strID;
			int r = 0;
			if (id == 2 || id == 3)
				r = (ClassVerifier.fontHeight(font.fontIndex) << 1) + 1;
			// Page height is rounded down to whole font lines. For example, height 160, font
			// height 12 and r 0 give (135 / 12) * 12 = 132. If it comes out 0, setText divides by
			// zero, and the catch below swallows the error.
			linesPerPage = ((owner.height - 25 - r) / ClassVerifier.fontHeight(font.fontIndex)) * ClassVerifier.fontHeight(font.fontIndex);

			setText("");
			if (id == 36) {
				// Type 36 triples the measured height, which leaves room for the extra heading
				// drawn above the text.
				textHeight += textHeight << 1;
			}
			gameChangePending = false;
			menuActive = false;
		} catch (Exception ex) {
			System.out.println("init ms err");
		}
	}

	/** Сохранение состояния */
	public final void pushState() {
		int[] currentState;
		currentState = new int[6];
		currentState[0] = lastState;
		currentState[1] = cursor;
		currentState[2] = state;
		// The main menu stores 5 rather than its array length, because setMenu(0, ...) adds the
		// portal slot itself. Storing the length would add that slot twice on restore.
		currentState[3] = lastState == 0 ? 5 : menuItems.length;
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
		if (menuItems[1] >= 0) {
			newText = new StringBuffer().append(owner.texts[menuItems[1]]).append(newText).toString();
		}
		// During a popState rebuild, the text restored from textStack is kept and the new text is
		// ignored.
		if (this.gameChangePending && text != null) {
			newText = text;
		}
		char textBuffer[] = font.wrapText(newText, 95 * owner.width / 100);
		text = new String(textBuffer);
		textHeight = font.totalHeight(textBuffer);
		maxWidth = font.measureLines(textBuffer, 0);
		totalPages = (textHeight / linesPerPage + (textHeight % linesPerPage > 0 ? 1 : 0));
	}

	/**
	 * Builds a list menu (state 0). Item ids normally run from firstID to firstID + elements - 1.
	 */
	public final void setMenu(int type, int elements, int firstID, int title) {
		maxWidth = 0;
		menuActive = false;
		refreshMenu = false;
		if (state != 1 && !menuActive && menuItems != null && !gameChangePending && lastState != 8) {
			pushState();
		}
		titleId = title;
		cursor = 0;
		lastState = type;
		state = 0;
		if (type == 25)
			arrowState = 0;
		// The main menu adds a portal item (text 13) after the regular items when the platform has
		// a portal. portalIndex stays -1 when there is no portal slot, so the cursor can never
		// match it.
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
			arrowState = 3;
			leftArrowState = 2;
		} else {
			menuItems = new int[elements];
		}

		gameChangePending = false;
		// The pause menu fills five fixed ids, so elements must be at least 5.
		if (type == 8) {
			menuActive = true;
			menuItems[0] = 36;
			menuItems[1] = 37;
			menuItems[2] = 16;
			menuItems[3] = 18;
			menuItems[4] = 19;
			refreshMenu = autoClose;
		} else if (type == 24) {
			menuItems[0] = 25;
			menuItems[1] = 27;
		} else {
			for (int i = 0; i < elements; i++) {
				menuItems[i] = firstID + i;
				maxWidth = Math.max(font.measureLine(owner.texts[menuItems[i]].toCharArray(), 0), maxWidth);
			}
		}
		// autoClose only applies to the next screen built, so it is cleared here.
		autoClose = false;
	}

	public final boolean update(int inputKey, long millis) {
		// Any key press ends text skipping; render sets the flag again while it shows a multi-page
		// text.
		if (inputKey != 0)
			owner.skipIntro = false;

		try {
			// Вступительная анимация
			if (state == 2) {
				if (millis > sleepTime) {
					if (frameOffset < owner.width) {
						// The splash frame slides right with a step that doubles each tick (0, 1,
						// 2, 4, 8 ...) until its offset reaches the screen width.
						frameOffset += Math.max(frameOffset, 1);
						return true;
					}

					frameImage = null;
					// The stack must already hold an entry here. popState on an empty stack
					// throws, and the outer catch absorbs it.
					popState();
					// Выбор языка при первом запуске
					if (GMIDlet.languageIndex == -1 && owner.validLanguageCount > 1 && !Game.settings.tutorialDone) {
						setMenu(23, owner.validLanguageCount <= 5 ? owner.validLanguageCount : 5, 88, 22);
						return false;
					}
					showMessage(34, 94, false);
					return false;
				}
				return true;
			}

			owner.introScreen.updateTimers(millis);

			if (state == 0) {
				switch (inputKey) {
				case -7:
					if (menuActive) {
						popState();
						// refreshMenu is copied from autoClose when the pause menu opens. When it
						// is set, the game is not resumed.
						if (!refreshMenu) {
							owner.resumeTimers();
						}
						((GameCanvas) owner).playSound(owner.state == 5 ? 2 : 0, true);
						return false;
					}
					// The first-run language list cannot be left with the back key.
					if (lastState == 23) {
						return true;
					}
					if (lastState != 0) {
						popState();
						return false;
					}
					showMessage(26, 28, false);
					return false;
				case -6:
				case 8:
				case 53:
					switch (lastState) {
					case 0:
						if (cursor == 0) {
							if (owner.demo) {
								showMessage(37, -1, false);
								String s = owner.demoMessage;
								owner.menu.setText(s);
								return true;
							}
							if (Game.settings.vibrateOn) {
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
						// backIndex is compared before portalIndex, so if both hold the same
						// value, the exit prompt wins.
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
							Game.settings.unlocked[0] = !Game.settings.unlocked[0];
							if (Game.settings.unlocked[0]) {
								((GameCanvas) owner).playSound(1, true);
							} else
								((GameCanvas) owner).stopSound();

							Game.settings.save();
							return true;
						}
						if (cursor == 1) {
							Game.settings.unlocked[1] = !Game.settings.unlocked[1];
							if (Game.settings.unlocked[1])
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
							// Смена языка
							Game.settings.coins = (Game.settings.coins + 1) % owner.validLanguageCount;
							if (Game.settings.coins >= owner.validLanguageCount) {
								Game.settings.coins = owner.validLanguageCount - 1;
							}

							Game.settings.tutorialDone = true;
							Game.settings.save();
							owner.readLanguageDefinition();
							owner.loadTexts();
							// After the language changes, the texts are reloaded and the menu
							// positions are recomputed, because item widths depend on the new
							// strings.
							ClassVerifier.verify(getClass());
							owner.initMenuPosition();
						}
						return true;
					case 4: {
						// In demo mode, entry depends on the achieved flags. In the full game,
						// every level up to the saved progress is open.
						if (owner.demo && Game.settings.achieved[cursor] || !owner.demo && cursor <= Game.settings.score) {
							owner.unusedFlag = false;
							showMessage(27 + cursor, 33 + cursor, false);
							return true;
						}
						String str = "";
						if (owner.demo) {
							showMessage(37, -1, false);
							str = owner.demoMessage;
						} else {
							// Maps the cursor to a level-name text id: cursor 0 gives 25, and
							// cursor n gives 25 + n - 1.
							int j = cursor == 0 ? 25 : 25 + cursor;
							showMessage(20, 77, false);
							if (j != 25)
								--j;
							if (!owner.demo)
								str = new StringBuffer().append(owner.texts[j]).append(" ").append(owner.texts[96]).toString();
						}
						owner.menu.setText(str);
						return true;
					}
					case 5: {
						// Locked entries show a message instead of starting the game state 5 +
						// cursor.
						if (Game.settings.achieved[cursor]) {
							owner.unusedFlag = true;
							owner.setState(5 + cursor);
							return false;
						}
						String str;
						if (owner.demo) {
							showMessage(37, -1, false);
							str = owner.demoMessage;
						} else {
							int j = 25 + cursor;
							showMessage(20, 77, false);
							str = new StringBuffer().append(owner.texts[j]).append(" ").append(owner.texts[96]).toString();
						}
						owner.menu.setText(str);
						return true;
					}
					case 8:
						if (cursor == 0) {
							popState();
							if (!refreshMenu) {
								owner.resumeTimers();
							}
							((GameCanvas) owner).playSound(owner.state == 5 ? 2 : 0, true);
							return false;
						}
						if (cursor == 1) {
							// The pause menu is pushed explicitly, because showMessage itself
							// skips pushing while lastState is 8.
							pushState();
							if (owner.state == 5) {
								finalScore = owner.levelScreen.score;
							} else if (owner.state == 6) {
								finalScore = owner.mapScreen.score;
							} else if (owner.state == 7) {
								finalScore = owner.optionsScreen.score;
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
							Game.settings.unlocked[0] = !Game.settings.unlocked[0];
							Game.settings.save();

							if (Game.settings.unlocked[0]) {
								((GameCanvas) owner).playSound(3, false);
								return true;
							}
							((GameCanvas) owner).stopSound();
							return true;
						}
						if (cursor == 4) {
							Game.settings.unlocked[1] = !Game.settings.unlocked[1];
							if (Game.settings.unlocked[1])
								GameCanvas.vibrate(200);

							Game.settings.save();
						}
						return true;
					case 16:
						if (cursor == 0) {
							if (!Game.settings.vibrateOn) {
								// The menu is rebuilt with two items so the second entry appears
								// once the flag is set.
								popState();
								setMenu(16, 2, 48, 7);
								showMessage(7, 32, false);
								Game.settings.vibrateOn = true;
								Game.settings.save();
								return true;
							}
							showMessage(33, 93, false);
							return true;
						}
						if (cursor == 1) {
							setMenu(4, 3, 25, 7);
						}
						return true;
					case 23:
						Game.settings.coins = cursor;
						Game.settings.tutorialDone = true;
						Game.settings.save();
						owner.readLanguageDefinition();
						owner.loadTexts();
						ClassVerifier.verify(getClass());
						owner.initMenuPosition();
						popState();
						owner.clearImages();
						showMessage(34, 94, false);
						return true;
					case 24:
						if (cursor == 0)
							Game.settings.musicOn = !Game.settings.musicOn;
						else
							Game.settings.soundOn = !Game.settings.soundOn;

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
				case 1:
				case 50:
					cursor--;
					if (cursor < 0) {
						// The cursor wraps in both directions. The modulo below also assumes
						// menuItems is not empty.
						cursor = menuItems.length - 1;
					}
					return true;
				case 6:
				case 56:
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
					if (lastState == 20) {
						return true;
					}
					// Back first steps one page back. The screen stays open while a valid earlier
					// page exists.
					--currentPage;
					if (currentPage >= 0 && totalPages > 1) {
						break;
					}
					if (lastState == 10) {
						currentPage = 0;
						return true;
					}
					if (lastState == 34) {
						// Если отказ - отключение музыки
						Game.settings.unlocked[0] = false;
						popState();
						return true;
					}
					if (lastState == 31) {
						owner.resumeTimers();
						popState();
						owner.setState(4);
						return false;
					}
					if (lastState == 35) {
						popState();
						return true;
					}
					// The check inputKey != -7 is always false inside this case, so type 6 only
					// closes through the later checks.
					if (lastState == 6 && inputKey != -7 || lastState == 2 && totalPages == 1 || lastState == 20) {
						popState();
						return true;
					}
					if (!autoClose && lastState != 22 || lastState == 32) {
						popState();
						return true;
					}
					currentPage = 0;
					break;
				case -6:
				case 8:
				case 53:
					if (totalPages > 0)
						++currentPage;
					// Confirm advances a page; the action for the screen runs only after the last
					// page.
					if (currentPage < totalPages && totalPages > 1) {
						break;
					}
					if (lastState == 7) {
						setMenu(4, 3, 25, 7);
						return false;
					}
					if (lastState == 26) {
						owner.running = false;
						break;
					}
					if (lastState == 22) {
						popState();
						// When a page was opened on top of the portal prompt, both entries are
						// unwound.
						if (lastState == 35)
							popState();
						if (lastState != 34 && state != 2 && (owner.state < 5 || owner.state > 7) && lastState != 8) {
							((GameCanvas) owner).playSound(1, true);
						}
						if (owner.state == 4) {
							owner.inGameMenu = false;
						}
						owner.paused = false;
						return true;
					}
					if (lastState == 35) {
						popState();
						GMIDlet.openUrl(owner.portalUrl);
						return true;
					}
					if (lastState == 32) {
						owner.resumeTimers();
						if (owner.unusedFlag) {
							// unusedFlag picks the stats column: 1 for games started from screen
							// 5, 0 otherwise. The row is owner.state - 5, so owner.state must be 5
							// to 7.
							if (finalScore > Game.settings.stats[owner.state - 5][1])
								Game.settings.stats[owner.state - 5][1] = finalScore;
						} else {
							if (finalScore > Game.settings.stats[owner.state - 5][0])
								Game.settings.stats[owner.state - 5][0] = finalScore;
						}
						Game.settings.save();

						// Unwinds to the main menu. This relies on a lastState 0 entry being on
						// the stack; otherwise pop throws and the outer catch ends the loop.
						while (lastState != 0)
							popState();

						owner.setState(4);
						return false;
					}
					if (lastState == 34) {
						// Согласие - включение музыки
						Game.settings.unlocked[0] = true;
						((GameCanvas) owner).playSound(1, true);
						popState();
						return false;
					}
					if (lastState == 33) {
						Game.settings.score = 0;
						Game.settings.bestTimes[0] = 0;
						Game.settings.bestTimes[1] = 0;

						// Two pops drop the confirmation and the old menu 16 before it is rebuilt
						// with two items.
						popState();
						popState();
						setMenu(16, 2, 48, 7);
						showMessage(7, 32, false);
						Game.settings.vibrateOn = true;
						Game.settings.save();
						break;
					}
					if (lastState == 30) {
						// Полный сброс
						popState();
						if (!owner.demo) {
							Game.settings.reset(true);
							Game.settings.save();
						}
						return false;
					}
					if (lastState == 10) {
						if (!owner.unusedFlag && !this.keepMapState) {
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
					if (lastState == 35) {
						popState();
						return true;
					}
					if (lastState == 37) {
						if (owner.demoUrl != null) {
							popState();
							GMIDlet.openUrl(owner.demoUrl);
						}
						break;
					}
					if (lastState == 36) {
						owner.resumeTimers();
						popState();
						popState();
						popState();
						owner.setState(4);
						return false;
					}
					if (lastState == 31) {
						// Обработка продолжения игры
						owner.timeFrozen = true;
						if (owner.state == 5) {
							owner.resumeTimers();
							owner.levelScreen.reset();
							return false;
						}
						if (owner.state == 6) {
							owner.destroyed = true;
							// Карта перезагружается в отдельном потоке, пока рисуется заставка
							new Thread() {
								public void run() {
									if (MenuScreen.this.keepMapState) {
										owner.resumeTimers();
										owner.mapScreen.enterStage(owner.mapScreen.level, false);
									} else {
										owner.resumeTimers();
										owner.changingState = true;
										owner.mapScreen.initStage();
										owner.changingState = false;
									}
									owner.destroyed = false;
								}
							}.start();
							Thread.yield();

							while (owner.destroyed) {
								owner.drawSplash();
								Thread.yield();
								owner.sleep(50L);
							}
							return false;
						}
						if (owner.state == 7) {
							owner.resumeTimers();
							owner.optionsScreen.resetGame();
						}
						return false;
					}
					if (lastState == 3) {
						popState();
						return true;
					}
					if (lastState >= 27 && lastState <= 29) {
						owner.unusedFlag = false;

						// Reads the saved entry before popping it. Its cursor (index 1) chooses
						// the game state 5 + cursor.
						int[] oldState = (int[]) stateStack.peek();
						popState();
						owner.setState(5 + oldState[1]);
						return false;
					}
					if (autoClose && lastState != 3) {
						owner.resumeTimers();
						return false;
					}

					if (lastState != 6) {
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
						arrowState = 0;
					} else if (currentPage == 0) {
						leftArrowState = 4;
						arrowState = 0;
					} else {
						leftArrowState = 4;
						arrowState = 0;
					}
				} else {
					leftArrowState = 2;
					arrowState = 3;
				}
			}
			return true;
		} catch (Exception ec) {
			ec.printStackTrace();
			return true;
		}
	}

	/** Обработка выхода из экрана меню */
	public final void leave() {
		GameCanvas.loadResourceGroup(4);
		owner.introScreen.loadResources();
	}

	public final void render(Graphics g) {
		try {
			if (menuActive) {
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
					g.drawImage(frameImage, frameOffset, 72, 36);
				}

				if (state == 1) {
					if (background != null)
						g.drawImage(background, owner.width + 10, owner.height, 40);
				} else if (!noFullWidthText) {
					g.drawImage(background, owner.width + 10, owner.height, 40);
					owner.introScreen.drawPrompt(g);
				}
				if (english != null)
					g.drawImage(english, 0, 0, 20);
			}
			int arrowState1 = leftArrowState;
			int arrowState2 = arrowState;

			if (state == 2) {
				return;
			}
			if (state == 0) {
				// Отображение обводки
				ClassVerifier.fontHeight(0);
				ClassVerifier.fontHeight(0);
				int d1;
				// Submenus are drawn two frame tiles wider to leave room for the title.
				noFullWidthText = lastState != 0;
				if (noFullWidthText) {
					d1 = 2;
				} else {
					d1 = 0;
				}
				int x = 0;
				int y = bottomY - 4 - frameSprite.frameH;
				int width = (7 + d1) * frameSprite.frameW;
				int height = 7 * frameSprite.frameH;
				// Clips the tiled fill to the frame's interior. The tiles start at bottomY, so the
				// clip sets the visible part.
				g.setClip(0, y + (frameSprite.frameH >> 1), width + (frameSprite.frameW >> 1), height);
				for (int i = 0; i < width; i += owner.introScreen.tile.getWidth()) {
					for (int j = bottomY; j < bottomY + height; j += owner.introScreen.tile.getHeight()) {
						g.drawImage(owner.introScreen.tile, x + i, j, 20);
					}
				}
				g.setClip(0, 0, owner.width, owner.height);
				x = 0;
				y = bottomY - 4;
				for (int i = 0; i < 7 + d1; ++i) {
					frameSprite.draw(g, x, y, 0, 0, 20);
					x += frameSprite.frameW;
				}

				frameSprite.draw(g, x, y, 1, 0, 20);
				y += frameSprite.frameH;
				for (int i = 0; i < 5; ++i) {
					frameSprite.draw(g, x, y, 2, 0, 20);
					y += frameSprite.frameH;
				}

				frameSprite.draw(g, x, y, 3, 0, 20);

				x -= frameSprite.frameW;
				for (int i = 0; i < 7 + d1; ++i) {
					frameSprite.draw(g, x, y, 0, 0, 20);
					x -= frameSprite.frameW;
				}

				int fontHeight = bottomY + (frameSprite.frameH >> 1);
				if (lastState != 0) {
					font.drawLines(g, owner.texts[titleId], 1, fontHeight
							- (font.totalHeight(owner.texts[titleId].toCharArray())
							>> 1) + 3, 20);
					fontHeight += 12;
				}

				for (int i = firstVisible; i < menuItems.length; i++) {
					// Id 13 is the portal slot, and it shows text 1.
					String menuString = menuItems[i] == 13 ? owner.texts[1] : owner.texts[menuItems[i]];

					// x1 is where the item ends, so checkboxes and level marks are drawn just
					// after it. Language rows use the width of the flag.
					int x1 = lastState == 23 ? owner.languageFlags[i].getWidth() : font.measureWidth(menuString) + 1;

					if (i == cursor) {
						g.setColor(0xff31d4);
						g.fillRect(0, fontHeight, width, ClassVerifier.fontHeight(font.fontIndex));
						g.setClip(0, 0, owner.width, owner.height);
					}
					if (lastState == 23) {
						g.drawImage(owner.languageFlags[i], 1, fontHeight + 3 + 2, 6);
					} else {
						font.drawLines(g, menuString, 1, fontHeight
								- (font.totalHeight(menuString.toCharArray())
								>> 1) + 3, 20);
					}

					if (lastState == 1 && i == 4) {
						font.drawLines(g, owner.texts[2], 1 + x1, fontHeight
								- (font.totalHeight(owner.texts[2].toCharArray())
								>> 1) + 3, 20);
					} else if (lastState != 24 && (lastState != 1 || i > 1) && (lastState != 8 || i < 3)) {
						if (i == cursor && lastState != 4 && lastState != 5) {
							owner.introScreen.drawIndicator(g, 1, fontHeight, x1);
						}
					} else {
						int offset;
						if (lastState == 8) {
							// Pause items 3 and 4 map to unlocked[0] and unlocked[1].
							offset = i - 3;
						} else {
							offset = i;
						}
						int frame;
						if (lastState == 24) {
							if (i == 0) {
								frame = Game.settings.musicOn ? 0 : 1;
							} else {
								frame = Game.settings.soundOn ? 0 : 1;
							}
						} else {
							frame = Game.settings.unlocked[offset] ? 0 : 1;
						}
						// Половина изображения флажка: вкл/выкл
						g.setClip(1 + x1, fontHeight + (ClassVerifier.fontHeight(font.fontIndex) >> 1)
								- (checkbox.getHeight() >> 1), checkbox.getWidth() >> 1,
								checkbox.getHeight());
						// The checkbox image holds two states side by side. A half-width clip with
						// the image shifted by frame * half width shows "on" (0) or "off" (1).
						g.drawImage(checkbox, 1 + x1 - frame * (checkbox.getWidth() >> 1),
								fontHeight + (ClassVerifier.fontHeight(font.fontIndex) >> 1), Graphics.VCENTER | Graphics.LEFT);
						g.setClip(0, 0, owner.width, owner.height);
					}

					if (lastState != 4 && lastState != 5) {
						fontHeight += ClassVerifier.fontHeight(font.fontIndex);
						fontHeight -= lastState != 0 ? 2 : 2;
					} else {
						boolean flag;
						if (lastState == 5)
							flag = Game.settings.achieved[i];
						else
							flag = owner.demo ? Game.settings.achieved[i] : (i <= Game.settings.score);

						levelMarkSprite.draw(g, 1 + x1, fontHeight + (ClassVerifier.fontHeight(font.fontIndex) >> 1), flag ? 1 : 0, 0, Graphics.VCENTER | Graphics.LEFT);

						// Level lists use 4/3 line spacing to fit the mark sprite.
						fontHeight += 4 * ClassVerifier.fontHeight(font.fontIndex) / 3;
					}
				}
			} else if (lastState == 18) {
				owner.introScreen.drawBackdrop(g, 3);

				int windowHeight = 9 * ClassVerifier.fontHeight(menuFont.fontIndex);
				int windowY = (owner.height >> 1) + 1 - (windowHeight >> 1);
				g.setColor(0);

				int draw_defaultFont = 17;
				int maxItems = owner.width >> 5;
				int colX = maxItems - 1;
				int valueX = 17 * maxItems;
				int positionX = 28 * maxItems;
				int maxWidth = owner.width - 0 - 1;
				int maxID;
				int title;
				if (owner.state == 5) {
					title = 58;
					maxID = 0;
				} else {
					title = 61;
					maxID = 1;
				}
				g.fillRect(0, windowY, maxWidth, windowHeight);
				g.setColor(0xffffff);
				g.drawRect(0, windowY, maxWidth, windowHeight);
				// Table title
				menuFont.drawLines(g, owner.texts[54], owner.width >> 1, windowY, draw_defaultFont);
				int linePosY = windowY + ClassVerifier.fontHeight(menuFont.fontIndex) + 2 + 1;
				g.drawLine(0, linePosY, 0 + maxWidth, linePosY);
				linePosY = windowY + (ClassVerifier.fontHeight(menuFont.fontIndex) << 1);

				menuFont.drawLines(g, owner.texts[title], valueX, linePosY, draw_defaultFont);
				menuFont.drawLines(g, owner.texts[60], positionX, linePosY, draw_defaultFont);
				for (int i = 0; i < 3; i++) {
					linePosY += ClassVerifier.fontHeight(menuFont.fontIndex);
					menuFont.drawLines(g, owner.texts[98 + i], colX, linePosY, 20);
					menuFont.drawLines(g, Integer.toString(Theme.baseColors[maxID][i]), valueX, linePosY, draw_defaultFont);
					menuFont.drawLines(g, Integer.toString(8), positionX, linePosY, draw_defaultFont);
				}
				linePosY += ClassVerifier.fontHeight(menuFont.fontIndex) + (ClassVerifier.fontHeight(menuFont.fontIndex) >> 1);
				menuFont.drawLines(g, owner.texts[104], owner.width >> 1, linePosY, draw_defaultFont);
				linePosY += ClassVerifier.fontHeight(menuFont.fontIndex);
				// bestTimes is used as a 1-based index into texts 98 to 100, so a value of 0 reads
				// text 97.
				menuFont.drawLines(g, owner.texts[98 + Game.settings.bestTimes[maxID] - 1], owner.width >> 1, linePosY, draw_defaultFont);
			} else if (lastState == 10) {
				owner.introScreen.drawBackdrop(g, 4);

				int offsetX = owner.height >> 8;
				int _x = owner.width >> 6;
				int y3 = 6 * owner.width / 11;
				int levels;
				int maxID;

				if (owner.state == 5) {
					levels = 58;
					maxID = 0;
				} else {
					levels = 61;
					maxID = 1;
				}
				font.drawLines(g, owner.texts[menuItems[1]], owner.width >> 1, offsetX, 17);
				offsetX += ClassVerifier.fontHeight(font.fontIndex) << 1;

				if ((owner.state == 7) || (owner.state == 5)) {
					font.drawLines(g, new StringBuffer().append(owner.texts[levels]).append(": ").append(Integer.toString(passedScore)).toString(), _x, offsetX, 20);
					offsetX += ClassVerifier.fontHeight(0);

					font.drawLines(g, new StringBuffer().append(owner.texts[60]).append(": ").append(Integer.toString(passedTime)).toString(), _x, offsetX, 20);
				}
				offsetX += ClassVerifier.fontHeight(font.fontIndex);

				font.drawLines(g, new StringBuffer().append(owner.texts[59]).append(" ").append(Integer.toString(finalScore)).toString(), _x, offsetX, 20);

				if (showBonus) {
					ClassVerifier.fontHeight(font.fontIndex);
					offsetX += 12;
					font.drawLines(g, owner.texts[71], y3, offsetX, 20);
					offsetX += 4;
				}
				offsetX += ClassVerifier.fontHeight(font.fontIndex) * 2;

				if (!owner.unusedFlag && (owner.state == 7 || owner.state == 5)) {
					g.setColor(0);
					g.fillRect(1, offsetX, owner.width - 3, ClassVerifier.fontHeight(font.fontIndex) << 1);
					g.setColor(0xffffff);
					g.drawRect(1, offsetX, owner.width - 3, ClassVerifier.fontHeight(font.fontIndex) << 1);
					font.drawLines(g, new StringBuffer().append(owner.texts[104]).append(" ").
							append(owner.texts[98 + Game.settings.bestTimes[maxID] - 1]).toString(), owner.width >> 1, offsetX + (ClassVerifier.fontHeight(font.fontIndex) >> 1), 17);
				}
			} else if (lastState == 6) {
				owner.introScreen.drawBackdrop(g, 2);

				int shX = 0;
				int y_ = 19 * ClassVerifier.fontHeight(font.fontIndex) / 20;
				font.drawLines(g, owner.texts[11], owner.width >> 1, (shX + 1), 17);
				shX = ((shX + 1) + y_);

				for (int i = 0; i < 3; ++i) {
					font.drawLines(g, owner.texts[25 + i], owner.width >> 1, shX, 17);
					shX += y_;
					font.drawLines(g, owner.texts[7], owner.width >> 4, shX, 20);
					font.drawLines(g, owner.texts[15], owner.width - (owner.width >> 4), shX, 24);

					shX += y_;
					font.drawLines(g, Integer.toString(Game.settings.stats[i][0]), owner.width >> 4, shX, 20);
					font.drawLines(g, Integer.toString(Game.settings.stats[i][1]), owner.width - (owner.width >> 4), shX, 24);

					shX += y_;
				}
			} else {
				if (totalPages <= 1) {
					owner.introScreen.drawBackdrop(g, 2);
				} else {
					g.setColor(0);
					g.fillRect(0, 0, owner.width, owner.height);
				}

				int fontHeight = 1;
				int midY = owner.height >> 1;
				if (lastState == 3 || lastState == 2) {
					fontHeight += ClassVerifier.fontHeight(font.fontIndex) << 1;
				}

				if (lastState == 36) {
					int yPos = midY - ClassVerifier.fontHeight(font.fontIndex);
					font.drawLines(g, owner.texts[4], owner.width >> 1, yPos, 3);
					midY = yPos + (ClassVerifier.fontHeight(font.fontIndex) << 1);
				}

				int x = owner.width >> 1;

				// Рисование текста меню
				if (totalPages > 1) {
					// Clip height is the page height plus 1, with 2 more for "ru" texts.
					int r = linesPerPage - 3;
					r += 4;
					if (Game.languages[Game.settings.coins].equals("ru")) {
						r += 2;
					}
					g.setClip(owner.width / 48, fontHeight - -1 + 1, (4 * owner.width) / 3, r);
					// Scrolls the text up by one page height for each page, inside the clip.
					font.drawLines(g, text, x, fontHeight - currentPage * linesPerPage, 17);
					g.setClip(0, 0, owner.width, owner.height);
					owner.skipIntro = true;
				} else {
					font.drawLines(g, text, x, midY, 3);
				}
			}

			if (lastState != 6 && (lastState != 37 || owner.demoUrl != null)) {
				if (lastState == 35 || lastState == 37) {
					font.drawLines(g, owner.texts[36], 1, owner.height - ClassVerifier.fontHeight(0) - 10, 20);
				} else {
					owner.introScreen.drawFooter(g, true);
					arrowSprite.draw(g, 1, owner.height - 1, arrowState1, 0, 36);
				}
			}

			if (lastState != 23 && (state == 0 && lastState != 23 || totalPages != 1
					|| lastState >= 26 && lastState <= 34 || lastState == 7
					|| lastState == 35 || lastState == 6 || lastState == 37)) {
				if (lastState == 35 || lastState == 37) {
					font.drawLines(g, owner.texts[3], owner.width - 1, owner.height - ClassVerifier.fontHeight(0) - 10, 24);
				} else {
					owner.introScreen.drawFooter(g, false);
					arrowSprite.draw(g, owner.width - 1, owner.height - 1, arrowState2, 0, 40);
				}
			}

			g.setClip(0, 0, owner.width, owner.height);
			if (owner.demo) {
				font.drawLines(g, owner.texts[110], 5, 2, 20);
			}
		} catch (Exception ex) {
			System.out.println("ren err");
			ex.printStackTrace();
		}
	}

	/**
	 * Возврат к предыдущему состоянию
	 */
	public final void popState() {
		gameChangePending = true;
		// Прошлое состояние
		int[] savedState = (int[]) stateStack.pop();
		text = (String) textStack.pop();

		if (owner.state >= 5 && owner.state <= 7 && lastState == 3) {
			autoClose = true;
		}

		if (savedState[2] == 0)
			setMenu(savedState[0], savedState[3], savedState[4], savedState[5]);
		else {
			boolean autoBack = refreshMenu || autoClose || menuActive;
			showMessage(savedState[0], savedState[4], autoBack);
		}
		// The cursor is restored last, because both rebuild paths reset it to 0.
		cursor = savedState[1];
	}

	public final void releaseImages() {
		owner.introScreen.releaseSprites();
	}

}
