/*
 * Acts as the game's screen controller: each public method takes a numeric state id and dispatches
 * on it to the splash logos, the progress store, the arcade menu, the ad banner or the running
 * minigame for timing, painting and key handling. Menus are built through setupMenu and the
 * setCell* callbacks, which filter items with isEnabled and fill text through getLabel. onCommand
 * turns menu selections into minigame launches, option changes and stored results. The static
 * maxLevel and bonusUnlocked are kept in the "gamedata" record, and the vibration and music flags
 * in the "settings" record. onMenuEvent must supply menuState before onCommand or isFeatureEnabled
 * read it, and onCommand must create currentMinigame before the state 34 callbacks run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuView {
	/**
	 * Shared small font. Stays null when the constructor fails to build it.
	 */
	private static TextStyle defaultFont;
	private PlaceholderScreen placeholderScreen;
	private MenuWidget hintPanel;
	private boolean soundAvailable;
	private TextStyle baseFont;
	private boolean licensed;
	/**
	 * Number of unlocked levels, from 1 to 10. isFeatureEnabled case 55 compares the menu index
	 * against it, and it is persisted by saveGame.
	 */
	private static int maxLevel;
	private boolean premium;
	private int itemCount;
	private boolean exitRequested;
	private boolean cheatActivated;
	private boolean skipNextTick;
	/**
	 * Key codes that must be pressed in this order on state 0 to set maxLevel to 10. They are
	 * matched against cheatHistory.
	 */
	private static final int[] cheatSequence = { 55, 51, 54, 52, 56, 52, 54 };
	private TrialManager arcadeMenu;
	/**
	 * Frame clock for update. The delta between currentTime and lastTime becomes the tick length.
	 */
	public static long currentTime;
	private MenuWidget menuState;
	private int lastKey;
	private int elapsedTicks;
	private int currentLevel;
	private static boolean bonusUnlocked = false;
	private boolean inMenu;
	private TextStyle mainFont;
	private Animator localizedLogo;
	private boolean progressSaved;
	public Animator helpBanner;
	private TextStyle smallFont;
	private boolean extraUnlocked;
	private boolean backPending;
	private int selectedMinigame;
	private int timeRemaining;
	private HighScoreMenu progressStore;
	private Minigame currentMinigame;
	private int difficulty;
	private int selectedStage;
	/**
	 * Ring buffer of the last cheatSequence.length mapped keys. cheatIndex modulo the length is
	 * the next slot to write.
	 */
	private int[] cheatHistory;
	private int cheatIndex;
	private boolean musicOn;
	private boolean vibrationAvailable;
	/**
	 * Time of the previous timed tick. A tick skipped by requestSkip leaves it unchanged, so the
	 * next delta spans both ticks, capped at 200.
	 */
	public static long lastTime;
	private boolean resetPending;
	private boolean keyLockActive;
	private Animator splashLogo;
	private TextStyle highlightFont;
	private int lastCommand;
	/**
	 * Music id last started by applyKeyMode. -1 means none, which forces the next non-silent state
	 * to start its track again.
	 */
	private int lastSoundState;

	/**
	 * The order matters: progressStore and arcadeMenu are created before loadGame, because
	 * loadGame can call unlockAllLevels and clearAllLevels, which write into progressStore.
	 * loadSettings then restores vibration and music.
	 */
	public MenuView(TextStyle normalFont, TextStyle menuFont) {
		MainCanvas.getCanvasHeight();
		this.lastSoundState = -1;
		this.premium = false;
		maxLevel = 1;
		this.baseFont = menuFont;
		this.mainFont = normalFont;
		// licensed and extraUnlocked depend only on whether these strings exist. They later decide
		// which main-menu items isEnabled lets through.
		this.licensed = (MainCanvas.getString(5) != null);
		this.extraUnlocked = (MainCanvas.getString(23) != null);
		this.progressStore = MainCanvas.createHelp();
		this.vibrationAvailable = this.progressStore.setMode(2);
		this.arcadeMenu = MainCanvas.getSettingsStore();
		// Settings-store mode 4 marks premium. saveGame checks the same mode and writes nothing in
		// that case.
		this.premium = (this.arcadeMenu.getMode() == 4);
		this.soundAvailable = this.arcadeMenu.handleCommand(2);
		// On IOException smallFont stays null. setupMenu then passes null as the fonts for cells 7
		// and 8.
		try {
			this.smallFont = new TextStyle(Font.getFont(32, 0, 8), 0, -1);
		} catch (final IOException ex) {
		}
		MenuWidget.setFonts(this.mainFont, this.baseFont, this.baseFont);
		this.loadGame();
		this.lastSoundState = -1;
		this.loadSettings();
		MathUtil.initTables();
		Font fontBuilder = null;
		fontBuilder = Font.getFont(32, 0, 8);
		try {
			MenuView.defaultFont = new TextStyle(fontBuilder, 0, -1);
		} catch (final Exception e3) {
			MenuView.defaultFont = null;
		}
	}

	/**
	 * Frees the widget and drops the reference, so paintScreen stops drawing it. Calling it again
	 * is harmless.
	 */
	private void clearHintPanel() {
		if (this.hintPanel != null) {
			this.hintPanel.release();
			this.hintPanel = null;
		}
	}

	/**
	 * Builds a one-item notice that takes three quarters of the width and three quarters of the
	 * height minus one font line, centred on the canvas. Example: on 240x320 with a 16-pixel font
	 * it is 180x224 at (30, 48). update removes it after 2000 ms.
	 */
	private void showHintPanel() {
		final int canvasWidth = MainCanvas.getCanvasWidth() - (MainCanvas.getCanvasWidth() >> 2);
		final int canvasHeight = MainCanvas.getCanvasHeight() - (MainCanvas.getCanvasHeight() >> 2) - MainCanvas.getFontHeight();
		final int n2 = MainCanvas.getCanvasWidth() - canvasWidth >> 1;
		final int n3 = MainCanvas.getCanvasHeight() - canvasHeight >> 1;
		this.timeRemaining = 2000;
		this.hintPanel = new MenuWidget();
		this.hintPanel.setup(1, 1, 3);
		this.hintPanel.setItem(0, 1, MainCanvas.loadString(19), null, -1);
		this.hintPanel.setSoftKey(1, 0);
		this.hintPanel.setStyle(4);
		this.hintPanel.setOriginAndRelayout(n2, n3, canvasWidth, canvasHeight);
	}

	/**
	 * Takes effect on the next update: in state 34 it stops vibration and returns 8. In any other
	 * state the flag is just cleared. Resetting lastSoundState makes the following applyKeyMode
	 * start music again.
	 */
	public final void requestReset() {
		this.resetPending = true;
		this.exitRequested = true;
		this.lastSoundState = -1;
	}

	/**
	 * Advances the given state by one tick and returns -1 to stay in it. Other values come from
	 * the state handlers: -2 and -3 at the end of a sub-screen, 8 when a minigame exits, 2 for
	 * state 43, or the minigame's own result. elapsedTicks adds up the caller's x without any
	 * clamping.
	 */
	public final int update(final int current, final int x) {
		this.elapsedTicks += x;
		if (!this.inMenu) {
			GameMidlet.skipFrameTiming();
		}
		// A requested skip returns 0 before the clock is read, so this tick costs no time.
		if (this.skipNextTick) {
			this.skipNextTick = false;
			return 0;
		}
		MenuView.currentTime = System.currentTimeMillis();
		int dt;
		// The tick length is clamped to 1..200 ms. Example: a 750 ms stall advances animations by
		// only 200, and two calls in the same millisecond still advance by 1.
		if ((dt = (int) (MenuView.currentTime - MenuView.lastTime)) < 200) {
		} else {
			dt = 200;
		}
		if (dt < 1) {
			dt = 1;
		}
		MenuView.lastTime = MenuView.currentTime;
		// The reset flag is cleared on every state. Only state 34 acts on it.
		if (this.resetPending) {
			this.resetPending = false;
			if (current == 34) {
				MainCanvas.stopVibration();
				return 8;
			}
		}
		switch (current) {
			case 0: {
				GameMidlet.skipFrameTiming();
				break;
			}
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 9:
			case 10:
			case 11:
			case 12:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25: {
				GameMidlet.skipFrameTiming();
				break;
			}
			// Splash state: a pending back key or a finished logo ends it with -2. Otherwise the
			// logo advances by dt.
			case 26: {
				if (this.backPending) {
					this.backPending = false;
					return -2;
				}
				if (this.splashLogo.isFinished()) {
					this.backPending = false;
					return -2;
				}
				this.splashLogo.advance(dt);
				break;
			}
			// Unlike state 26, backPending is not cleared here, so it still ends this state on
			// later ticks until something else resets it.
			case 27: {
				if (this.backPending) {
					return -2;
				}
				if (this.localizedLogo.isFinished()) {
					return -2;
				}
				this.localizedLogo.advance(dt);
				GameMidlet.skipFrameTiming();
				break;
			}
			case 28: {
				if (this.progressStore.update(dt) != 0) {
					return -3;
				}
				break;
			}
			// An AdBanner result of 1 sets keyLockActive. While it is set, onMenuEvent and
			// applyKeyMode leave music alone around state 30.
			case 29:
			case 30: {
				final int update = AdBanner.update(dt);
				if (update != 0) {
					this.keyLockActive = (update == 1);
					return -3;
				}
				break;
			}
			// A non-zero result from the arcade menu ends the state, and a result of 4 turns
			// premium on. State 33 returns -3, the others return -2.
			case 31:
			case 32:
			case 33:
			case 36:
			case 37: {
				final int update2 = this.arcadeMenu.update(dt);
				if (update2 != 0) {
					this.premium = (update2 == 4);
					if (current == 33) {
						return -3;
					}
					return -2;
				}
				break;
			}
			// Needs currentMinigame to be a GameEngine, because of the casts. A pending gameOver
			// restarts the state-34 music through applyKeyMode with force.
			case 34: {
				if (GameEngine.gameOver) {
					this.applyKeyMode(34, true);
					GameEngine.gameOver = false;
				}
				final int update3 = this.currentMinigame.update(dt);
				final int stage = ((GameEngine) this.currentMinigame).stage;
				int n3 = 0;
				// Frame timing is skipped while the engine is in state 99, 100 or 101, or while
				// the placeholder screen is not interactive.
				if (stage == 1 || this.currentMinigame != this.placeholderScreen) {
					final int state = ((GameEngine) this.currentMinigame).getState();
					if (state == 99 || state == 100 || state == 101) {
						GameMidlet.skipFrameTiming();
					}
				} else {
					if (this.placeholderScreen != null && !this.placeholderScreen.isInteractive()) {
						GameMidlet.skipFrameTiming();
					}
				}
				// Result 1 means the player left the minigame: exitRequested stops onSuspend from
				// ticking it, and 8 is returned in its place. Any other result passes through
				// unchanged.
				if (update3 == 1) {
					this.exitRequested = true;
					MainCanvas.stopVibration();
					return 8;
				}
				return update3;
			}
			case 35:
			case 38: {
				if (this.progressStore.update(dt) != 0) {
					return -2;
				}
				break;
			}
			case 43: {
				return 2;
			}
			default:
				break;
		}
		// Countdown for the hint panel from showHintPanel. The panel is removed once 2000 ms of
		// clamped ticks have passed.
		if (this.timeRemaining > 0) {
			this.timeRemaining -= dt;
			if (this.timeRemaining <= 0) {
				this.clearHintPanel();
			}
		}
		return -1;
	}

	private void drawSplash(final Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
		this.localizedLogo.paint(g, MainCanvas.getCanvasWidth() >> 1, MainCanvas.getCanvasHeight() >> 1);
	}

	/**
	 * Draws one frame for the given state. Menu states are drawn by paintScreen instead. States 39
	 * to 42 are plain black, and state 43 shows the loading screen fully filled.
	 */
	public final void paint(final int current, final Graphics graphics) {
		switch (current) {
			case 26: {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
				this.splashLogo.paint(graphics, MainCanvas.getCanvasWidth() >> 1,
						MainCanvas.getCanvasHeight() >> 1);
				break;
			}
			case 27: {
				this.drawSplash(graphics);
				break;
			}
			case 28:
			case 35:
			case 38: {
				drawBackground(graphics);
				this.progressStore.paint(graphics);
				break;
			}
			case 29:
			case 30: {
				drawBackground(graphics);
				AdBanner.paint(graphics);
				break;
			}
			case 31:
			case 32:
			case 33:
			case 36:
			case 37: {
				drawBackground(graphics);
				this.arcadeMenu.paint(graphics);
				break;
			}
			case 34: {
				if (this.currentMinigame != null) {
					this.currentMinigame.draw(graphics);
					break;
				}
				break;
			}
			case 39:
			case 40:
			case 41:
			case 42: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
				break;
			}
			case 43: {
				this.drawTitle(graphics, 100);
				break;
			}
		}
	}

	/**
	 * Called on each move from previous to current. inMenu decides whether update skips frame
	 * timing for the states not listed in its switch.
	 */
	public final void onMenuEvent(final int previous, final int current, final MenuWidget menuState) {
		switch (current) {
			case 0: {
				this.inMenu = false;
				if (previous == 30) {
					menuState.selectItem(7);
				}
				break;
			}
			case 4:
			case 10: {
				this.inMenu = false;
				break;
			}
			case 34: {
				this.inMenu = true;
				break;
			}
			case 42: {
				GameMidlet.getInstance().quitRequested = true;
				break;
			}
		}
		// Leaving the options screen, state 4, writes the settings record.
		if (previous == 4) {
			this.saveSettings();
		}
		// lastKey has to be set before applyKeyMode, because applyKeyMode reads it to keep music
		// unchanged around state 30 while keyLockActive is set.
		this.lastKey = previous;
		if (!this.keyLockActive || previous != 30) {
			// Leaving a minigame, except for state 10, forces the menu track to start again even
			// if its id equals lastSoundState.
			if (previous == 34 && current != 10) {
				this.applyKeyMode(current, true);
			} else {
				this.applyKeyMode(current, false);
			}
		}
		this.menuState = menuState;
		this.lastCommand = current;
	}

	/**
	 * Step 0 builds the highlight font and queues and sorts the resource ids. Each later step
	 * hands its number to ResourceCache.preload.
	 */
	private void prepareResources(final int step) {
		if (step == 0) {
			this.highlightFont = this.baseFont;
			final Font font = Font.getFont(32, 1, 8);
			try {
				// If this throws, highlightFont keeps baseFont, which was assigned just above.
				this.highlightFont = new TextStyle(font, 0, 16711680);
			} catch (final IOException ex) {
			}
			// Each -1 entry is an empty slot in the queue. The list is sorted here and loaded by
			// preload in the steps that follow.
			ResourceCache.getInstance().appendIds(new int[] { -1, -1, -1, -1, -1, -1, 655398, 655393, 655396,
					655392, 655400, 655388, 655389, 655399, -1, -1, -1, -1, -1, -1, -1, -1, 458803, 458802, 458804,
					458805, 524318, 524316, 524314, 524313 });
			ResourceCache.getInstance().sortIds();
			return;
		}
		// Runs for every step after 0.
		ResourceCache.getInstance().preload(step);
	}

	/**
	 * Drops highlightFont as well, so setCellItem has no highlight font until prepareResources
	 * runs step 0 again.
	 */
	private void releaseResources() {
		this.highlightFont = null;
		ResourceCache.getInstance().releaseAll();
	}

	/**
	 * Routes a key to the component that owns the current state. key is the raw code, used for
	 * priority lookup and forwarding, and keyCode is its mapped form, used for the back key and
	 * the cheat.
	 */
	public final void handleKey(final int current, final int key, final int keyEvent) {
		final int keyCode = MainCanvas.mapGameKey(key);
		boolean b = false;
		// A back request is a press of mapped key 53, or a keyEvent of 3 on a key whose priority is 0.
		if (keyEvent == 0 && keyCode == 53 || keyEvent == 3 && MainCanvas.getItemPriority(key) == 0) {
			b = true;
		}
		switch (current) {
			// Cheat entry on the main screen, only while string 16 exists.
			case 0: {
				if (keyEvent == 0 && MainCanvas.getString(16) != null) {
					if (this.cheatHistory == null) {
						this.cheatHistory = new int[MenuView.cheatSequence.length];
					}
					// The newest key goes into slot cheatIndex % 7. The check then reads slots
					// cheatIndex+1 through cheatIndex+7, oldest first. Example: after seven keys,
					// with cheatIndex 6, it compares slots 0..6 with cheatSequence[0..6].
					this.cheatHistory[this.cheatIndex % MenuView.cheatSequence.length] = keyCode;
					boolean b2 = false;
					for (int i = 0; i < MenuView.cheatSequence.length && !b2; ++i) {
						if (this.cheatHistory[(this.cheatIndex + i + 1) % MenuView.cheatSequence.length] != MenuView.cheatSequence[i]) {
							b2 = true;
						}
					}
					// On a match maxLevel becomes 10 and cheatActivated is set, which makes
					// saveGame write nothing from then on.
					if (!b2) {
						this.cheatActivated = true;
						MenuView.maxLevel = 10;
						this.showHintPanel();
					}
					++this.cheatIndex;
					break;
				}
				break;
			}
			case 8:
			case 31:
			case 32:
			case 33:
			case 36:
			case 37: {
				this.arcadeMenu.forwardPointer(key, keyEvent);
				break;
			}
			// Splash states only record the back key. update ends them on the next tick.
			case 26:
			case 27: {
				if (b) {
					this.backPending = true;
					break;
				}
				break;
			}
			case 28:
			case 35:
			case 38: {
				this.progressStore.pointerPressed(key, keyEvent);
				break;
			}
			case 29:
			case 30: {
				AdBanner.handleKey(key, keyEvent);
				break;
			}
			case 34:
			case 39:
			case 40:
			case 41: {
				if (this.currentMinigame != null) {
					this.currentMinigame.handleKey(key, keyEvent);
					break;
				}
				break;
			}
		}
	}

	/**
	 * Answers feature queries by id. Only 45, 47, 48, 49, 53, 54 and 55 depend on state, and the
	 * other ids have fixed answers.
	 */
	public final boolean isFeatureEnabled(final int pair) {
		switch (pair) {
			case 44: {
				return false;
			}
			case 45: {
				return this.soundAvailable;
			}
			case 46: {
				return true;
			}
			case 47: {
				return this.vibrationAvailable;
			}
			case 48: {
				return this.arcadeMenu.handleCommand(3);
			}
			case 49: {
				return this.arcadeMenu.handleCommand(5);
			}
			case 50: {
				return false;
			}
			case 51: {
				return false;
			}
			case 52: {
				return true;
			}
			case 53: {
				return this.isPaused();
			}
			case 54: {
				return MainCanvas.readRecord("BGD") != null;
			}
			case 55: {
				// A level index below maxLevel is unlocked. Example: with maxLevel 3, indices 0 to
				// 2 return true. menuState must already be set by onMenuEvent.
				if (this.menuState.selectedIndex < MenuView.maxLevel) {
					return true;
				}
				return false;
			}
			case 56: {
				return false;
			}
			default: {
				return false;
			}
		}
	}

	/**
	 * Styles 4 and 5 get a white full-screen fill, and every other style gets drawBackground. The
	 * hint panel is drawn on top only in state 0.
	 */
	public final void paintScreen(final int current, final Graphics graphics, final MenuWidget menuWidget) {
		if (isFullscreen(menuWidget)) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
		} else {
			drawBackground(graphics);
		}
		menuWidget.paint(graphics);
		if (current == 0 && this.hintPanel != null) {
			this.hintPanel.paint(graphics);
		}
	}

	private static void drawBackground(final Graphics g) {
		final int canvasWidth = MainCanvas.getCanvasWidth();
		final int canvasHeight = MainCanvas.getCanvasHeight();
		g.setColor(478840);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		g.setColor(0, 130, 216);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
	}

	/**
	 * Handles a menu command. Launches read menuState.selectedIndex or option values, so
	 * onMenuEvent must have supplied menuState first.
	 */
	public final void onCommand(final int link) {
		switch (link) {
			// Starts a game from list menus: selectedMinigame must have been set by -257 or 28
			// first. The tier comes from the stage through TimerRenderer.levelTier.
			case -258: {
				this.selectedStage = this.menuState.selectedIndex;
				this.difficulty = TimerRenderer.levelTier(this.selectedStage);
				this.currentMinigame = this.createMinigame(this.selectedMinigame);
				this.startMinigame(this.currentMinigame);
				break;
			}
			case -257: {
				this.selectedMinigame = this.menuState.selectedIndex;
				break;
			}
			case -256: {
				break;
			}
			// Opens the next level only when the level just played is the newest one. Example:
			// currentLevel 2 with maxLevel 3 gives maxLevel 4 and currentLevel 3. From 9 with
			// maxLevel 10, maxLevel goes to 11, is capped back to 10 and sets bonusUnlocked, while
			// currentLevel stays at 9.
			case 19: {
				if (this.currentLevel == MenuView.maxLevel - 1) {
					MenuView.maxLevel = this.currentLevel + 2;

					++this.currentLevel;
					if (this.currentLevel > 9) {
						this.currentLevel = 9;
					}
					if (MenuView.maxLevel > 10) {
						MenuView.bonusUnlocked = true;
						MenuView.maxLevel = 10;
					}
					this.saveGame();
				}
				TimerRenderer.clearBest();
				break;
			}
			// Same launch as -258, but the stage comes from option 1 of the setup screen and the
			// minigame from option 0, which case 5 stores.
			case 7: {
				this.selectedStage = this.menuState.getOptionIndex(1);
				this.difficulty = TimerRenderer.levelTier(this.selectedStage);
				this.currentMinigame = this.createMinigame(this.selectedMinigame);
				this.startMinigame(this.currentMinigame);
				break;
			}
			// Clears exitRequested so onSuspend ticks the restarted game again.
			case 21: {
				this.exitRequested = false;
				this.currentMinigame.restartGame();
				break;
			}
			case 28: {
				this.selectedMinigame = this.menuState.selectedIndex;
				break;
			}
			case 27: {
				this.selectedStage = this.menuState.selectedIndex;
				break;
			}
			case 39: {
				break;
			}
			case 31: {
				this.currentLevel = this.menuState.selectedIndex;
				if (TimerRenderer.infoStyle != null) {
					TimerRenderer.infoStyle = null;
					break;
				}
				break;
			}
			case 32: {
				this.menuState.setOptionIndex(0, defaultValue());
				break;
			}
			case 33: {
				this.menuState.setOptionIndex(1, defaultValue());
				break;
			}
			case 34: {
				this.menuState.setOptionIndex(2, defaultValue());
				break;
			}
			case 35: {
				this.menuState.setOptionIndex(3, defaultValue());
				break;
			}
			case 30: {
				System.out.println(Defaults.getEmptyText());
				break;
			}
			case 29: {
				break;
			}
			case 24: {
				break;
			}
			case 40: {
				break;
			}
			case 3: {
				this.musicOn = true;
				break;
			}
			case 11: {
				new JetpackScreen(this.baseFont);
				break;
			}
			case 16: {
				break;
			}
			case 10: {
				new DropScreen(this.baseFont);
				break;
			}
			case 45: {
				break;
			}
			case 20: {
				break;
			}
			// Changing the minigame option rebuilds option 1 with that minigame's five stage
			// names.
			case 5: {
				this.selectedMinigame = this.menuState.getOptionIndex(0);
				this.menuState.setOptionItem(1, "", null,
						this.getMenuLabels(), null, 6);
				break;
			}
			case 13: {
				new DescentScreen(this.baseFont);
				break;
			}
			case 12: {
				new BounceScreen(this.baseFont);
				break;
			}
			case 14: {
				new SpinnerScreen(this.baseFont);
				break;
			}
			case 15: {
				new RaceScreen(this.baseFont);
				break;
			}
			case 36: {
				break;
			}
			case 41: {
				TimerRenderer.clearBest();
				break;
			}
			case 17: {
				this.currentMinigame.getSession().packFields();
				break;
			}
			// The session's score, lives and timer fields serve as the same three-part key that
			// startMinigame builds from minigame, stage and tier.
			case 18: {
				final SaveState session = this.currentMinigame.getSession();
				final SaveState loadBestEntry = TimerRenderer.loadRecord(session.score, session.lives,
						session.timer);
				// Stores the session only for a positive index that beats the stored one, where
				// lower is better, or when nothing is stored. Example: stored 40 and new 35 are
				// saved. clearAllLevels stores Integer.MAX_VALUE, so any positive index replaces
				// it.
				if ((session.index > 0 && loadBestEntry.index == -1)
						|| (session.index > 0 && loadBestEntry.index > session.index)) {
					TimerRenderer.saveRecord(session);
					final int encodeKey = TimerRenderer.encodeKey(session.score, session.lives,
							session.timer);
					this.progressStore.recordValue(encodeKey, new int[] { session.index });
				}
				break;
			}
			case 26: {
				break;
			}
			// The sound toggle is option 0 on screen 4 and option 1 on screen 10, matching
			// setupMenu. A short track is played after the mode changes, and the choice is saved.
			case 42:
			case 22: {
				final int n2 = (link == 42) ? 0 : 1;
				final int optionIndex = this.menuState.getOptionIndex(n2);
				int n3 = 0;
				setSound(optionIndex != 0);
				MainCanvas.playMusic(196608, 1);
				this.saveSettings();
				break;
			}
			case 46: {
				setSound(true);
				break;
			}
			case 48: {
				setSound(false);
				break;
			}
			case 49: {
				setSound(true);
				break;
			}
			// The vibration toggle is option 2 for command 44 and option 4 for the others,
			// matching screens 4 and 10 in setupMenu. After saving, a 200 ms vibration gives
			// feedback.
			case 23:
			case 25:
			case 43:
			case 44: {
				final int n2 = (link == 44) ? 2 : 4;
				final int optionIndex = this.menuState.getOptionIndex(n2);
				MainCanvas.setVibrationEnabled(optionIndex != 0);
				this.saveSettings();
				MainCanvas.vibrate(200);
				break;
			}
			case 47: {
				setSound(true);
				break;
			}
		}
	}

	/**
	 * Stage names for the selected minigame: string ids 121 + 5*m through 125 + 5*m. Example:
	 * minigame 2 uses 131 to 135. Any other value gives null.
	 */
	private String[] getMenuLabels() {
		switch (this.selectedMinigame) {
			default: {
				return null;
			}
			case 0: {
				return new String[] {
						MainCanvas.loadString(121),
						MainCanvas.loadString(122),
						MainCanvas.loadString(123),
						MainCanvas.loadString(124),
						MainCanvas.loadString(125),
				};
			}
			case 1: {
				return new String[] {
						MainCanvas.loadString(126),
						MainCanvas.loadString(127),
						MainCanvas.loadString(128),
						MainCanvas.loadString(129),
						MainCanvas.loadString(130),
				};
			}
			case 2: {
				return new String[] {
						MainCanvas.loadString(131),
						MainCanvas.loadString(132),
						MainCanvas.loadString(133),
						MainCanvas.loadString(134),
						MainCanvas.loadString(135),
				};
			}
			case 3: {
				return new String[] {
						MainCanvas.loadString(136),
						MainCanvas.loadString(137),
						MainCanvas.loadString(138),
						MainCanvas.loadString(139),
						MainCanvas.loadString(140),
				};
			}
			case 4: {
				return new String[] {
						MainCanvas.loadString(141),
						MainCanvas.loadString(142),
						MainCanvas.loadString(143),
						MainCanvas.loadString(144),
						MainCanvas.loadString(145),
				};
			}
			case 5: {
				return new String[] {
						MainCanvas.loadString(146),
						MainCanvas.loadString(147),
						MainCanvas.loadString(148),
						MainCanvas.loadString(149),
						MainCanvas.loadString(150),
				};
			}
		}
	}

	private static int defaultValue() {
		return 0;
	}

	private boolean isPaused() {
		if (this.menuState == null) {
			return false;
		}
		return false;
	}

	/**
	 * Maps minigame ids 0 to 5 to their screens. Any other id gives null.
	 */
	private Minigame createMinigame(int id) {
		Minigame minigame = null;
		switch (id) {
			case 0:
				minigame = new DropScreen(this.baseFont);
				break;
			case 1:
				minigame = new JetpackScreen(this.baseFont);
				break;
			case 2:
				minigame = new BounceScreen(this.baseFont);
				break;
			case 3:
				minigame = new DescentScreen(this.baseFont);
				break;
			case 4:
				minigame = new SpinnerScreen(this.baseFont);
				break;
			case 5:
				minigame = new RaceScreen(this.baseFont);
				break;
		}
		return minigame;
	}

	/**
	 * Clears placeholderScreen, gives the minigame the whole canvas and level 1, then attaches the
	 * stored record for minigame, stage and tier. The record's slot is a random value from 0 to 3,
	 * set before initGame.
	 */
	private void startMinigame(Minigame minigame) {
		placeholderScreen = null;
		new StringBuffer().append("Creating new minigame class").append(minigame.getClass().getName()).toString();
		if (minigame != null) {
			currentMinigame = minigame;
			currentMinigame.setCellSize(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
			currentMinigame.setLevel(1);
			SaveState savestate = TimerRenderer.loadRecord(selectedMinigame, selectedStage, difficulty);
			savestate.slot = (new Random()).nextInt(4);
			currentMinigame.setSession(savestate);
			currentMinigame.initGame(selectedStage, 18);
		}
		return;
	}

	/**
	 * Returns the text for a menu item, replacing labelId in some cells. Cell 0 items 0 and 4
	 * return dynamic titles directly. A loaded string of length 0 becomes null.
	 */
	public final String getLabel(final int cell, final int labelId, final int item) {
		int n4 = labelId;
		if (cell == 3) {
			if (item == 0 && this.premium) {
				n4 = 18;
			}
		} else if (cell == 0) {
			if (item == 0) {
				return this.arcadeMenu.getLink();
			}
			if (item != 12) {
				if (item == 4) {
					return HighScoreMenu.getTitle();
				}
				if (item == 5) {
				} else {
					if (item == 2) {
						n4 = 23;
					}
				}
			}
		} else if (cell != 15) {
			if (cell == 2) {
				if (item == 1) {
					n4 = 34;
				}
			} else {
				if (n4 == -2
						&& ((cell == 4 && item == 3) || (cell == 10 && item == 3))) {
				} else {
					// Label 56 takes the build code as a message argument, but only when
					// extraUnlocked is set.
					if (n4 == 56 && this.extraUnlocked) {
						return MainCanvas.formatMessage(MainCanvas.loadString(n4),
								new String[] { MainCanvas.buildCode() });
					}
				}
			}
		}
		final String loadString = MainCanvas.loadString(n4);
		if (loadString != null && loadString.length() == 0) {
			return null;
		}
		return loadString;
	}

	/**
	 * Phase 0 does nothing. Phase 1 sets fonts for cells 7 and 8. Phase 2 copies current settings
	 * and selections into the option items.
	 */
	public final void setupMenu(final int cell, final MenuWidget menuWidget, final int phase) {
		if (phase == 0) {
			return;
		}
		if (phase == 1) {
			switch (cell) {
				default:
					return;
				case 8:
				case 7:
					menuWidget.applyFonts(null, this.smallFont, this.smallFont);
					return;
			}
		}
		// Any play mode other than 0 shows as on. setSound only ever sets 0 or 3.
		if (phase == 2) {
			final int playMode = MainCanvas.getPlayMode();
			final int soundState = (playMode == 0) ? 0 : 1;
			switch (cell) {
				case 0: {
					// Reloads the banner if its animation has no tracks left, then rewinds it.
					// This case does nothing when setCellTitleSprite has not created the banner
					// yet.
					if (this.helpBanner != null) {
						if (this.helpBanner.getTrackCount() == 0) {
							this.helpBanner = loadHelpImage();
							menuWidget.setTitleSprite((String) null, this.helpBanner, 1);
						}
						this.helpBanner.restartAt(0);
						return;
					}
					break;
				}
				case 4: {
					menuWidget.setOptionIndex(0, soundState);
					menuWidget.setOptionIndex(2, MainCanvas.isVibrationEnabled() ? 1 : 0);
					return;
				}
				case 10: {
					menuWidget.setOptionIndex(1, soundState);
					menuWidget.setOptionIndex(4, MainCanvas.isVibrationEnabled() ? 1 : 0);
					return;
				}
				// Rebuilds the stage labels for the stored minigame before restoring both
				// selections, so index selectedStage exists in the new list.
				case 15: {
					menuWidget.setOptionItem(1, "", null,
							this.getMenuLabels(), null, 6);
					menuWidget.setOptionIndex(0, this.selectedMinigame);
					menuWidget.setOptionIndex(1, this.selectedStage);
					return;
				}
				case 20: {
					return;
				}
				case 1: {
					menuWidget.setItemSprite(2, 1, MainCanvas.formatMessage(MainCanvas
							.loadString(-2), new String[] { Integer.toString(20) }), (Animator) null,
							-1);
					menuWidget.setOriginAndRelayout(0, 0, MainCanvas.getCanvasWidth(),
							MainCanvas.getCanvasHeight());
					break;
				}
				case 16: {
					return;
				}
			}
		}
	}

	public static boolean keepsHistory(final int state) {
		return state != 9;
	}

	public static boolean isVisibleState(final int kind, final int otherKind) {
		return otherKind == 1 || kind == 1;
	}

	/**
	 * Step counts per layer kind: 100 for kind 0, 1 for kind 2, 3 for kind 3, 20 for kind 4, and 0
	 * for the rest. Kinds 0, 3 and 4 are the ones onLayerEvent acts on.
	 */
	public static int getKindSteps(final int kind) {
		switch (kind) {
			case 0: {
				return 100;
			}
			case 2: {
				return 1;
			}
			case 3: {
				return 3;
			}
			case 4: {
				return 20;
			}
			default: {
				return 0;
			}
		}
	}

	/**
	 * Kind 0 loads shared resources. Kind 3 builds the arcade screens at step 0 and the store
	 * screens at step 1, each only if that component reported support. Kind 4 creates the splash
	 * logo, then the localized logo.
	 */
	public final void onLayerEvent(final int kind, final int step) {
		switch (kind) {
			case 0: {
				prepareResources(step);
				break;
			}
			case 3: {
				if (step == 0 && this.soundAvailable) {
					this.arcadeMenu.buildScreens();
				}
				if (step == 1 && this.vibrationAvailable) {
					this.progressStore.buildScreens();
				}
				break;
			}
			case 4: {
				if (step == 0) {
					this.splashLogo = new Animator(Assets.getSpriteById(458753), false);
				} else if (step == 1) {
					this.loadLocalizedLogo(false);
				}
				break;
			}
		}
	}

	public final void onLifecycle(final int kind) {
		switch (kind) {
			case 2: {
				if (this.currentMinigame != null) {
					this.currentMinigame.onUpdate();
					break;
				}
				break;
			}
			// Requires splashLogo to exist, since it is released without a null check. The
			// localized logo may be missing.
			case 4: {
				this.splashLogo.release();
				this.splashLogo = null;
				if (this.localizedLogo != null) {
					this.localizedLogo.release();
					this.localizedLogo = null;
					break;
				}
				break;
			}
			case 0: {
				this.releaseResources();
				break;
			}
		}
	}

	/**
	 * Listed states load in 100 steps, and state 34 in the minigame's own steps.
	 */
	public final int getStateSteps(final int state) {
		switch (state) {
			case 28:
			case 29:
			case 30:
			case 33:
			case 41:
			case 43: {
				return 100;
			}
			case 34: {
				return this.currentMinigame.getLoadSteps();
			}
			default: {
				return 0;
			}
		}
	}

	public static int getProgressWeight() {
		return 75;
	}

	/**
	 * Pausing stops playback and clears lastSoundState, so the next applyKeyMode starts music
	 * again. Resuming resets the frame timing.
	 */
	public final void setPaused(final boolean b) {
		if (b) {
			MainCanvas.stopPlayer();
			this.lastSoundState = -1;
		} else {
			GameMidlet.getInstance().resetTiming();
		}
	}

	/**
	 * Per-state loading steps. Only step 1 acts for states 28 and 33. State 30 starts the banner
	 * at step 1 and saves settings at step 2.
	 */
	public final void onAction(final int state, final int step) {
		switch (state) {
			case 28: {
				if (step == 1) {
					this.progressStore.setMode(0);
					this.progressStore.buildScreens();
					break;
				}
				break;
			}
			case 33: {
				if (step == 1) {
					this.arcadeMenu.handleCommand(4);
					this.arcadeMenu.buildScreens();
					break;
				}
				break;
			}
			case 30: {
				if (step == 1) {
					AdBanner.start();
					break;
				}
				if (step == 2) {
					this.saveSettings();
					break;
				}
				break;
			}
			case 29: {
				break;
			}
			// A failing load step is printed and ignored, so loading carries on with the next
			// step.
			case 34: {
				try {
					this.currentMinigame.loadStep(step);
				} catch (final Exception ex) {
					ex.printStackTrace();
				}
				break;
			}
			case 41: {
				break;
			}
			case 43: {
				this.runDebugAction(step);
				break;
			}
		}
	}

	/**
	 * Picks the logo sprite from the language code, with a default sprite for other languages. b
	 * is passed straight to Assets.getSprite.
	 */
	private void loadLocalizedLogo(final boolean b) {
		final String languageName = MainCanvas.getLanguageName();
		if (languageName.equals("de")) {
			this.localizedLogo = new Animator(Assets.getSprite(655418, b), false);
		} else if (languageName.equals("el")) {
			this.localizedLogo = new Animator(Assets.getSprite(655428, b), false);
		} else if (languageName.equals("es")) {
			this.localizedLogo = new Animator(Assets.getSprite(655420, b), false);
		} else if (languageName.equals("fr")) {
			this.localizedLogo = new Animator(Assets.getSprite(655421, b), false);
		} else if (languageName.equals("it")) {
			this.localizedLogo = new Animator(Assets.getSprite(655427, b), false);
		} else if (languageName.equals("pt")) {
			this.localizedLogo = new Animator(Assets.getSprite(655426, b), false);
		} else {
			this.localizedLogo = new Animator(Assets.getSprite(458754, b), false);
		}
	}

	/**
	 * Ticks the minigame once more on suspend, unless the player has already left it.
	 */
	public final void onSuspend(final int current) {
		switch (current) {
			case 34: {
				if (!this.exitRequested && this.currentMinigame != null) {
					this.currentMinigame.onUpdate();
					break;
				}
				break;
			}
		}
	}

	/**
	 * Maps on to play mode 3 and off to play mode 0.
	 */
	private static void setSound(final boolean b) {
		int n;
		if (b) {
			n = 3;
		} else {
			n = 0;
		}
		MainCanvas.setPlayMode(n);
	}

	/**
	 * Chooses the music for newState: 131072 for the listed menu states and for a minigame outside
	 * states 99 and 100, and -1, meaning silence, for the rest. Example: moving from state 0 to
	 * state 5 keeps the same id, so the track is not restarted unless b forces it.
	 */
	private void applyKeyMode(final int newState, boolean b) {
		// While keyLockActive is set, nothing changes when entering or coming from state 30.
		if (!this.keyLockActive || (newState != 30 && this.lastKey != 30)) {
			int n2 = -1;
			switch (newState) {
				default: {
					n2 = -1;
					break;
				}
				case 5:
				case 15:
				case 20:
				case 21:
				case 23:
				case 24:
				case 28:
				case 16:
				case 0:
				case 1:
				case 2:
				case 3: {
					n2 = 131072;
					break;
				}
				case 34: {
					final int state = this.currentMinigame.getState();
					if (state == 100 || state == 99) {
						n2 = -1;
						break;
					}
					n2 = 131072;
					break;
				}
			}
			if (n2 == -1) {
				MainCanvas.stopPlayer();
			} else if (n2 != this.lastSoundState || b) {
				if (b) {
					MainCanvas.stopPlayer();
				}
				MainCanvas.playMusic(n2, -1);
			}
			// Records the id even when it is silence, so a later return to a music state always
			// restarts playback.
			this.lastSoundState = n2;
		}
	}

	/**
	 * Four-byte record: byte 2 is vibration and byte 3 is musicOn. Bytes 0 and 1 stay zero.
	 * loadSettings reads the same indices.
	 */
	private void saveSettings() {
		int n = 0;
		final byte[] a = new byte[4];
		byte b;
		if (MainCanvas.isVibrationEnabled()) {
			b = (byte) 1;
		} else {
			b = (byte) 0;
		}
		a[2] = b;
		if (this.musicOn) {
			n = 1;
		}
		a[3] = (byte) n;
		MainCanvas.saveRecordChecked("settings", a, 1);
	}

	private void loadSettings() {
		final byte[] loadRecord = MainCanvas.readRecord("settings");
		if (loadRecord != null) {
			MainCanvas.setVibrationEnabled(loadRecord[2] == 1);
			this.musicOn = (loadRecord[3] == 1);
		}
	}

	/**
	 * Maintenance actions by code. 10 wipes gamedata, 20 clears best records, 30 resets records,
	 * 40 fills every level with Integer.MAX_VALUE, 50 resets progress to level 1, and 70 saves.
	 */
	private void runDebugAction(final int n) {
		switch (n) {
			case 40: {
				this.clearAllLevels();
				break;
			}
			case 50: {
				MenuView.maxLevel = 1;
				this.selectedMinigame = 0;
				this.difficulty = 0;
				this.selectedStage = 0;
				this.currentLevel = 0;
				MenuView.bonusUnlocked = false;
				break;
			}
			case 30: {
				TimerRenderer.resetRecords();
				break;
			}
			case 10: {
				MainCanvas.saveRecordChecked("gamedata", null, 1);
				break;
			}
			case 20: {
				TimerRenderer.clearBest();
				break;
			}
			case 60: {
				break;
			}
			case 70: {
				this.saveGame();
				break;
			}
		}
	}

	/**
	 * Writes nothing in store mode 4 or after the cheat, so neither can persist maxLevel. The
	 * layout is boolean, int, boolean, 6 bytes in all, in the order loadGame reads.
	 */
	private void saveGame() {
		if (MainCanvas.getSettingsStore().getMode() == 4) {
			return;
		}
		if (this.cheatActivated) {
			return;
		}
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			dataOutputStream.writeBoolean(this.progressSaved);
			dataOutputStream.writeInt(MenuView.maxLevel);
			dataOutputStream.writeBoolean(MenuView.bonusUnlocked);
			dataOutputStream.close();
			MainCanvas.saveRecordChecked("gamedata", byteArrayOutputStream.toByteArray(), 0);
		} catch (final IOException ex) {
		}
	}

	/**
	 * A missing record sets up defaults through unlockAllLevels and saves them at once.
	 */
	private void loadGame() {
		int i = 0;
		final byte[] loadRecord = MainCanvas.readRecord("gamedata");
		if (loadRecord == null) {
			this.unlockAllLevels();
			this.saveGame();
		} else {
			try {
				final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(
						loadRecord));
				this.progressSaved = dataInputStream.readBoolean();
				MenuView.maxLevel = dataInputStream.readInt();
				MenuView.bonusUnlocked = dataInputStream.readBoolean();
				dataInputStream.close();
			} catch (final Exception ex) {
				// An unreadable record runs runDebugAction for 0..99. Only 10, 20, 30, 40, 50, 60
				// and 70 match, in that order: wipe, clear, reset, fill, reset progress, then save
				// a fresh record.
				while (i < this.getStateSteps(43)) {
					this.runDebugAction(i);
					++i;
				}
			}
		}
	}

	/**
	 * Marks progressSaved afterwards, and saveGame persists that flag.
	 */
	private void unlockAllLevels() {
		// This covers 6 minigames by 5 stages by 3 tiers, 90 keys, the same grid that
		// clearAllLevels marks empty.
		for (int i = 0; i < 6; ++i) {
			for (int j = 0; j < 5; ++j) {
				for (int k = 0; k < 3; ++k) {
					new SaveState();
					if (SaveState.isFlagged()) {
						final int n = SaveState.getZero();
						final int encodeKey = TimerRenderer.encodeKey(i, j, k);
						this.progressStore.recordValue(encodeKey, new int[] { n });
					}
				}
			}
		}
		this.progressSaved = true;
	}

	/**
	 * Integer.MAX_VALUE counts as no result, because onCommand case 18 replaces any stored index
	 * greater than the new one.
	 */
	private void clearAllLevels() {
		for (int i = 0; i < 6; ++i) {
			for (int j = 0; j < 5; ++j) {
				for (int k = 0; k < 3; ++k) {
					final int encodeKey = TimerRenderer.encodeKey(i, j, k);
					this.progressStore.recordValue(encodeKey, new int[] { Integer.MAX_VALUE });
				}
			}
		}
	}

	/**
	 * Makes the next update return 0 without reading the clock.
	 */
	public final void requestSkip() {
		this.skipNextTick = true;
	}

	/**
	 * Styles 4 and 5 are drawn as centred panels on white instead of full-screen menus.
	 */
	private static boolean isFullscreen(final MenuWidget menuWidget) {
		return menuWidget.style == 4 || menuWidget.style == 5;
	}

	/**
	 * Decides which items setCellItem and setCellOptions add. Any cell or item not listed here is
	 * shown.
	 */
	private boolean isEnabled(int cell, final int item) {
		switch (cell) {
			case 2: {
				if (item == 2) {
					return false;
				}
				break;
			}
			case 4: {
				if (item == 0) {
					return true;
				}
				if (item == 1) {
					return false;
				}
				if (item == 2) {
					return true;
				}
				if (item == 4) {
					return false;
				}
				if (item == 3) {
					return false;
				}
				if (item == 5) {
					return true;
				}
				return true;
			}
			case 10: {
				if (item == 1) {
					return true;
				}
				if (item == 2) {
					return false;
				}
				if (item == 4) {
					return true;
				}
				if (item == 3) {
					return false;
				}
				return true;
			}
			case 21: {
				if (item == 0) {
					return false;
				}
				return true;
			}
			case 16: {
				return false;
			}
			case 65536: {
				if (item == 0) {
					return true;
				}
				if (item == 1) {
					return true;
				}
				if (item == 2) {
					return true;
				}
				if (item == 3) {
					return true;
				}
				if (item == 4) {
					return true;
				}
				if (item == 5) {
					return true;
				}
				return true;
			}
			case 0: {
				if (item == 8) {
					return false;
				}
				if (item == 1) {
					// Items 1 and 7 rule each other out: both need licensed, and musicOn picks
					// which one is shown.
					if (this.licensed && !this.musicOn) {
						return true;
					}
					return false;
				} else {
					if (item == 7) {
						if (this.licensed && this.musicOn) {
							return true;
						}
						return false;
					}
					if (item == 4) {
						if (HighScoreMenu.getTitle() != null) {
							return true;
						}
						return false;
					} else {
						if (item == 0) {
							if (this.arcadeMenu.getLink() != null) {
								return true;
							}
							return false;
						} else {
							if (item == 12) {
								return false;
							}
							if (item == 5) {
								return false;
							}
							if (item == 10) {
								return this.extraUnlocked;
							}
							if (item == 3) {
								return false;
							}
							if (item == 13) {
								return false;
							}
						}
					}
					return true;
				}
			}
		}
		return true;
	}

	public static void setupCell(final MenuWidget menuWidget, final int layout, final int count,
								  final int align) {
		menuWidget.setup(layout, count, align);
	}

	/**
	 * Picks the help banner by language. A language not listed leaves the id at -1. A cached
	 * animation with no tracks is released and fetched again so it starts fresh.
	 */
	private static Animator loadHelpImage() {
		ResourceCache instance = ResourceCache.getInstance();

		int resourceId = -1;
		String key;
		if ((key = MainCanvas.getLanguageName()).equals("de")) {
			resourceId = 655424;
		} else if (key.equals("el")) {
			resourceId = 655422;
		} else if (key.equals("es")) {
			resourceId = 655419;
		} else if (key.equals("fr")) {
			resourceId = 655417;
		} else if (key.equals("it")) {
			resourceId = 655423;
		} else if (key.equals("pt")) {
			resourceId = 655425;
		} else if (key.equals("en")) {
			resourceId = 458755;
		}
		Animator animator;
		if ((animator = instance.getResource(resourceId)).getTrackCount() == 0) {
			instance.releaseId(resourceId);
			animator = instance.getResource(resourceId);
		}
		return animator;
	}

	/**
	 * Cell 0 always uses the help banner and shows text only if the banner is null. Other cells
	 * show the given text only when no animator is passed.
	 */
	public final void setCellTitleSprite(final int cell, final MenuWidget menuWidget, final String s, final Animator animator,
								final int align) {
		if (cell == 0) {
			this.helpBanner = loadHelpImage();
			this.helpBanner.setSequence(0, -2, false);
			menuWidget.setTitleSprite((this.helpBanner == null) ? s : null, this.helpBanner, align);
		} else {
			menuWidget.setTitleSprite((animator == null) ? s : null, animator, align);
		}
	}

	/**
	 * Cells 15 and 21 replace the title text with strings 72 and 34. In every cell the text is
	 * used only when no image is given.
	 */
	public static void setCellTitle(final int cell, final MenuWidget menuWidget, final String s,
									  final Image image, final int align) {
		if (cell == 15) {
			menuWidget.setTitle((image == null) ? MainCanvas.loadString(72) : null, image, align);
		} else if (cell == 21) {
			menuWidget.setTitle((image == null) ? MainCanvas.loadString(34) : null, image, align);
		} else {
			menuWidget.setTitle((image == null) ? s : null, image, align);
		}
	}

	public static void setCellSoftKey(final MenuWidget menuWidget, final int value, final int index) {
		menuWidget.setSoftKey(value, index);
	}

	/**
	 * Adds an item only if isEnabled allows it. In cell 0, item 0 blinks in highlightFont when
	 * premium is set, and item 1 when it is not.
	 */
	public final void setCellItem(final int cell, final MenuWidget menuWidget, final int item, final int type, final String s,
							   final Animator animator, final Image[] array, final int value) {
		if (this.isEnabled(cell, item)) {
			if (animator != null) {
				menuWidget.setItemSprite(item, type, s, animator, value);
			} else {
				menuWidget.setItem(item, type, s, array, value);
			}
			if (cell == 0) {
				int n4 = 0;
				if (item == 1) {
					if (!this.isEnabled(0, 1) || !this.premium) {
						n4 = 1;
					}
				} else if (item == 0) {
					if (this.premium) {
						n4 = 1;
					}
				}
				if (n4 != 0) {
					menuWidget.setItemPattern(item, new int[] { 300, 300, 300, 300, 1000, 300 });
					menuWidget.setItemFont(item, this.highlightFont);
				}
			}
		}
	}

	/**
	 * Cell 15 item 0 keeps only the first six choices. array2 must therefore have at least six
	 * entries, or copying throws.
	 */
	public final void setCellOptions(final int cell, final MenuWidget menuWidget, final int item, final String s,
							   final Animator animator, final Image[] array, final String[] array2,
							   final Animator animator2, final Image[] array3, final int value) {
		if (this.isEnabled(cell, item)) {
			if (cell == 15 && 0 == item) {
				this.itemCount = 6;
				final String[] a = new String[this.itemCount];
				for (int i = 0; i < a.length; ++i) {
					a[i] = array2[i];
				}
				if (animator == null && animator2 == null) {
					menuWidget.setOptionItem(item, s, array, a, array3, value);
				} else {
					menuWidget.setOptionSprite(item, s, animator, a, animator2, value);
				}
				return;
			}
			if (animator != null || animator2 != null) {
				menuWidget.setOptionSprite(item, s, animator, array2, animator2, value);
			} else {
				menuWidget.setOptionItem(item, s, array, array2, array3, value);
			}
		}
	}

	/**
	 * Cell 15 always gets style 8 and cell 16 style 9, whatever renderMode asks for.
	 */
	public static void setCellStyle(final int cell, final MenuWidget menuWidget, final int renderMode) {
		int n3 = renderMode;
		if (cell == 15) {
			n3 = 8;
		}
		int style = n3;
		if (cell == 16) {
			style = 9;
		}
		menuWidget.setStyle(style);
	}

	/**
	 * Full-screen styles fill the canvas. Example: on 240x320 with a 16-pixel font, the area is
	 * 240x304, and a 200x150 preferred size is placed at (20, 77).
	 */
	public static void layoutCell(final MenuWidget menuWidget) {
		int width = MainCanvas.getCanvasWidth();
		int height = MainCanvas.getCanvasHeight();
		int x = 0;
		int y = 0;
		if (isFullscreen(menuWidget)) {
			// Fit the menu to its preferred size and center it above the soft key bar
			final int canvasWidth = MainCanvas.getCanvasWidth();
			final int canvasHeight = MainCanvas.getCanvasHeight() - MainCanvas.getFontHeight();
			final int preferredWidth = menuWidget.getPreferredWidth(canvasWidth);
			final int preferredHeight = menuWidget.getPreferredHeight(preferredWidth, canvasHeight);
			width = preferredWidth;
			height = preferredHeight;
			x = canvasWidth - width >> 1;
			y = canvasHeight - height >> 1;
		}
		menuWidget.setOriginAndRelayout(x, y, width, height);
	}

	/**
	 * Splash and logo cells, 7, 8, 26 and 27, cannot be selected.
	 */
	public static boolean isSelectable(final int cell) {
		switch (cell) {
			default: {
				return true;
			}
			case 7:
			case 8:
			case 26:
			case 27: {
				return false;
			}
		}
	}

	/**
	 * Draws the loading screen: a title, a frame image and a bar revealed from the left by
	 * progress, from 0 to 100.
	 */
	public final void drawTitle(final Graphics graphics, final int progress) {
		final int canvasWidth = MainCanvas.getCanvasWidth();
		final int canvasHeight = MainCanvas.getCanvasHeight();
		String loadString = "";
		graphics.setColor(0, 130, 216);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		// The title is the minigame name, string 108 + id. The id comes from selectedMinigame on
		// the setup screen, or from the session's score field in a running game. Any other id
		// leaves the title empty.
		if (this.lastCommand == 15 || this.lastCommand == 34) {
			int score = -1;
			if (this.lastCommand == 15) {
				score = this.selectedMinigame;
			} else if (this.currentMinigame != this.placeholderScreen) {
				score = this.currentMinigame.getSession().score;
			}
			switch (score) {
				case 0:
					loadString = MainCanvas.loadString(108);
					break;
				case 1:
					loadString = MainCanvas.loadString(109);
					break;
				case 2:
					loadString = MainCanvas.loadString(110);
					break;
				case 3:
					loadString = MainCanvas.loadString(111);
					break;
				case 4:
					loadString = MainCanvas.loadString(112);
					break;
				case 5:
					loadString = MainCanvas.loadString(113);
					break;
				default:
					break;
			}
		}
		this.baseFont.drawText(graphics, loadString, canvasWidth >> 1, canvasHeight * 10 / 100 - 2, 33);
		final Animator animator = ResourceCache.getInstance().getResource(524335);
		final Animator animator2 = ResourceCache.getInstance().getResource(524326);
		// Places the frame so the bottom of its handle 0 lies on the vertical centre of the
		// canvas. The bar is drawn at the same point.
		final int n2 = (canvasHeight >> 1) - animator.getHandle(0).y - animator.getHandle(0).height;
		animator.paint(graphics, canvasWidth >> 1, n2);
		// Clip the bar to the current progress
		graphics.setClip(0, 0, MathUtil.interpolate((canvasWidth >> 1)
						- (animator2.getBoundRight() >> 1), (canvasWidth >> 1)
						+ (animator2.getBoundRight() >> 1), progress, 0, 100, false),
				canvasHeight);
		animator2.paint(graphics, canvasWidth >> 1, n2);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		this.baseFont.drawText(graphics, MainCanvas.loadString(50), canvasWidth >> 1, (canvasHeight >> 1) - 10, 65);
	}

	/**
	 * May be null if the constructor could not build the font.
	 */
	public static TextStyle getDefaultFont() {
		return MenuView.defaultFont;
	}
}
