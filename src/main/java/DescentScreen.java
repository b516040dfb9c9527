/*
 * Runs a seeded drop course as a state machine stepped in fixed 33 ms frames. update turns a
 * pending key into bits of keyMask, then calls stepFrame until a step returns a result or no tick
 * is left. Before play, loadStep 1 builds the course and resets the run, step 2 lists the sprites
 * to fetch and other steps preload. While dropping, movePlayer and collideItems change the player,
 * items and coin count, and the finished state writes the time and coins into session. onUpdate
 * drops the course, so the next load builds it again.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Minigame 3: a drop down a course. Keys 4 and 6 steer, 5 held drops faster, soft key 9 pauses.
 * Each coin takes 100 ms off the time; a hazard ends the run as failed. States as its siblings:
 * 99 set-up, 100 intro, 1 ready, 2 dropping, 3 finished, 101 results.
 */
public final class DescentScreen extends GameEngine implements Minigame {
	/**
	 * Resource ids used by getSprite, drawSprite and the preload list; an item's spriteId, hazard
	 * or coin, also sets its kind in collideItems.
	 */
	private static final int SPRITE_PLAYER = 655445, SPRITE_COIN = 655449, SPRITE_HAZARD = 655453,
			SPRITE_FINISH = 655459, SPRITE_WALL = 458813, SPRITE_READY = 458880, SPRITE_HUD_BAR = 458883;
	private TextStyle font;
	private Actor player;
	private Actor[] items;
	/**
	 * Fixed-point y that ends the drop; stage 0 gives toFixed(20) = 81920.
	 */
	private int finishY;
	/**
	 * Milliseconds spent dropping, 33 per step in state 2; the stored time is built from it.
	 */
	private int runTime;
	private int coinCount;
	/**
	 * Set by the first hazard touched; it turns the result into a failed run.
	 */
	private boolean crashed;
	/**
	 * currentTime when state 1 began; the ready animation is played from this point.
	 */
	private int readyTime;
	private int resultTime;

	public DescentScreen(TextStyle textStyle) {
		font = textStyle;
		// False until loadStep 1 builds the course; getLoadSteps and draw both read it.
		levelBuilt = false;
	}

	public final void initGame(int selectedStage, int resultLink) {
		super.initGame(selectedStage, resultLink);
		TimerRenderer.setCurrent(48, false);
	}

	/**
	 * The course is 20 units long plus 10 for each stage, with 8 items plus 4 for each stage spread
	 * along it; one item in three is a hazard. Seeded with the stage, so each stage is the same
	 * course every run.
	 */
	private void initLevel() {
		Random random = new Random(selectedStage);
		finishY = FixedMath.toFixed(20 + 10 * selectedStage);
		showDialog(font, 118);
		player = new Actor();
		items = new Actor[8 + 4 * selectedStage];
		// Items start 4 units down, one gap apart, and the last stays more than 2 units before the
		// finish; for stage 0, (81920 - 24576) / 8 = 7168, so items sit at 16384, 23552 … 66560.
		int gap = (finishY - FixedMath.toFixed(6)) / items.length;
		for (int i = 0; i < items.length; i++) {
			Actor item = items[i] = new Actor();
			item.spriteId = random.nextInt(3) == 0 ? SPRITE_HAZARD : SPRITE_COIN;
			// nextInt(2 * MUSH) - MUSH spans -MUSH to MUSH - 1, inside the band that movePlayer
			// keeps the player in.
			item.x = random.nextInt(2 * GameConstants.MUSH) - GameConstants.MUSH;
			item.y = FixedMath.toFixed(4) + i * gap;
		}
	}

	private void resetRun() {
		player.x = 0;
		player.y = 0;
		player.spriteId = SPRITE_PLAYER;
		for (int i = 0; i < items.length; i++) {
			// State 0 means an item is still on the course; collideItems sets it to 1, which also
			// hides the item in draw.
			items[i].state = 0;
		}
		runTime = 0;
		coinCount = 0;
		crashed = false;
		// Clears the result field that state 3 fills.
		session.index = 0;
		EasedPosition.setSpeed(EasedPosition.FAST_EASE, EasedPosition.SLOW_EASE);
		EasedPosition.setPosition(0, TimerRenderer.scaledValue(player.y));
		// State 99 moves on to the intro on the first step.
		setState(99);
	}

	public final int update(int ms) {
		// Bit 32 stands for the soft key that starts or confirms (items 53, 50) until a step has
		// seen it.
		if ((inputState & 32) != 0) {
			keyMask &= ~32;
		}
		if (pendingKey != -1) {
			int key = pendingKey;
			clearInput();
			// Key 9, the pause item, returns 1 at once, before any step runs.
			if (key == 9) {
				return 1;
			}
			if (key == 50 || key == 53) {
				keyMask |= 32;
			}
		}
		int result = -1;
		addFrameTime(ms);
		// A long update runs several 33 ms steps to catch up, and stops at the first step that
		// returns a result.
		while (result == -1 && shouldTick()) {
			result = stepFrame();
		}
		// Soft keys are set again only when needsRedraw is set: start on the intro, confirm on the
		// results, pause otherwise.
		if (needsRedraw) {
			MainCanvas.clearSoftKeys();
			if (state == 100) {
				MainCanvas.setSoftKeys(53, 1);
			} else if (state == 101) {
				MainCanvas.setSoftKeys(50, 1);
			} else {
				MainCanvas.setSoftKeys(9, 0);
			}
			needsRedraw = false;
		}
		return result;
	}

	private int stepFrame() {
		// Each step advances game time by 33 ms, whatever the real frame length.
		currentTime += 33;
		// The step uses the keyMask value as it stands now; the check at the top of update reads
		// this copy on the next call.
		inputState = keyMask;
		updateInputEdges();
		switch (state) {
		case 99:
			setState(100);
			break;
		case 100:
			if (justPressed || justActioned) {
				readyTime = currentTime;
				setState(1);
			}
			break;
		case 1: {
			Animator ready = ResourceCache.getInstance().getResourceWithMode(SPRITE_READY, false);
			ready.seekTo(currentTime - readyTime);
			// The drop begins only once the ready animation reaches its last frame.
			if (TimerRenderer.isLast(ready)) {
				setState(2);
			}
			break;
		}
		case 2:
			runTime += 33;
			movePlayer(33);
			collideItems();
			// A hazard or the finish line ends the drop, so runTime stops growing after this step.
			if (crashed || player.y >= finishY) {
				setState(3);
			}
			break;
		case 3:
			// As its siblings, the result is stored 3000 ms after the end.
			if (getElapsedTime() >= 3000) {
				session.level = coinCount;
				if (crashed) {
					// -1 marks a failed run; coins are still stored in session.level.
					session.index = -1;
					TimerRenderer.setOffset(0, 100);
				} else {
					session.index = runTime;
					TimerRenderer.setOffset(coinCount, 100);
					// When stage is 1, each coin takes 100 ms off the stored time: 9900 ms with 3
					// coins stores 9600.
					if (stage == 1) {
						session.index -= coinCount * 100;
					}
				}
				// drawResult times its labels from this point.
				resultTime = currentTime;
				setState(101);
			}
			break;
		case 101:
			if (justPressed || justActioned) {
				return resultLink;
			}
			break;
		}
		// Each state moves the eased view toward the player, a quarter screen lower, so the camera
		// follows the drop.
		EasedPosition.setTarget(TimerRenderer.scaledValue(player.x), TimerRenderer.scaledValue(player.y) + (cellHeight >> 2));
		EasedPosition.update(33);
		return -1;
	}

	/**
	 * Drops at MORT_IMMUNITE units a second, FRAG_SPEED more while 5 is held, and steers at
	 * PLAT_FADE units a second within MUSH of the middle.
	 */
	private void movePlayer(int dt) {
		// k is dt as a fixed-point fraction of a second: 33 ms gives (33 << 12) / 1000 = 135.
		int k = FixedMath.ratio(dt, 1000);
		// Bit 16 is the held 5 key; of the steering bits, 1 is checked first, so left wins when
		// both are set.
		player.velY = GameConstants.MORT_IMMUNITE + ((keyMask & 16) != 0 ? GameConstants.FRAG_SPEED : 0);
		player.velX = 0;
		if ((keyMask & 1) != 0) {
			player.velX = -GameConstants.PLAT_FADE;
		} else if ((keyMask & 2) != 0) {
			player.velX = GameConstants.PLAT_FADE;
		}
		player.x = MathUtil.clamp(player.x + FixedMath.multiply(player.velX, k), -GameConstants.MUSH, GameConstants.MUSH);
		// y is not clamped; the finishY check in stepFrame ends the drop.
		player.y += FixedMath.multiply(player.velY, k);
	}

	private void collideItems() {
		// Handle 0 of each sprite serves as its hit box, offset from the screen position the
		// sprite is drawn at.
		FrameInfo box = getSprite(SPRITE_PLAYER).getHandle(0);
		int px = TimerRenderer.computeX(player.x) + box.x;
		int py = TimerRenderer.computeY(player.y) + box.y;
		for (int i = 0; i < items.length; i++) {
			Actor item = items[i];
			FrameInfo itemBox = getSprite(item.spriteId).getHandle(0);
			// Items already taken (state 1) are skipped, so each one counts once.
			if (item.state == 0 && CollisionUtil.rectsOverlap(px, py, box.width, box.height,
					TimerRenderer.computeX(item.x) + itemBox.x, TimerRenderer.computeY(item.y) + itemBox.y, itemBox.width, itemBox.height)) {
				item.state = 1;
				if (item.spriteId == SPRITE_HAZARD) {
					crashed = true;
					MainCanvas.vibrate(1500);
				} else {
					coinCount++;
					resetBonus();
				}
			}
		}
		addBonus(33);
	}

	public final void draw(Graphics g) {
		// The intro shows only its message; the course is not drawn beneath it.
		if (state == 100) {
			drawMessage(g, MainCanvas.loadString(111), font);
			return;
		}
		drawBackground(g);
		// Until loadStep 1 has built the course, player and items can be null, so only the
		// background is drawn.
		if (!levelBuilt) {
			return;
		}
		Animator wall = getSprite(SPRITE_WALL);
		// Wall tiles cover from one tile above the screen to one below, shifted by the view's y
		// modulo the tile height; with 32-high tiles and view y 70, each tile moves up by 6.
		for (int y = -wall.getBoundBottom(); y < cellHeight + wall.getBoundBottom(); y += wall.getBoundBottom()) {
			int tileY = y - EasedPosition.getY() % wall.getBoundBottom();
			wall.paint(g, TimerRenderer.computeX(-GameConstants.MUSH) - wall.getBoundRight(), tileY);
			wall.paint(g, TimerRenderer.computeX(GameConstants.MUSH) + wall.getBoundRight(), tileY);
		}
		getSprite(SPRITE_FINISH).paint(g, cellWidth >> 1, TimerRenderer.computeY(finishY));
		for (int i = 0; i < items.length; i++) {
			if (items[i].state == 0) {
				drawSprite(g, items[i].spriteId, TimerRenderer.computeX(items[i].x), TimerRenderer.computeY(items[i].y), currentTime);
			}
		}
		drawSprite(g, SPRITE_PLAYER, TimerRenderer.computeX(player.x), TimerRenderer.computeY(player.y), currentTime);
		Animator bar = getSprite(SPRITE_HUD_BAR);
		for (int x = 0; x < cellWidth; x += bar.getBoundRight()) {
			bar.draw(x, 0);
		}
		TimerRenderer.drawTimer(g, runTime);
		// The bottom layer shows the ready animation in state 1, the result in 101 and the coin
		// score otherwise.
		if (state == 1) {
			getSprite(SPRITE_READY).draw(cellWidth >> 1, cellHeight >> 1);
		} else if (state == 101) {
			drawResult(g);
		} else {
			TimerRenderer.drawScore(g, coinCount);
		}
	}

	private void drawResult(Graphics g) {
		int time = currentTime - resultTime;
		if (crashed) {
			if (stage == 1) {
				TimerRenderer.drawLabelAt(g, font, SaveState.getZero(), session.slot, SaveState.getInvalid(), time, true);
			} else {
				TimerRenderer.drawLabelSimple(g, font, SaveState.getZero(), session.slot, SaveState.getInvalid(), session.count, time, false);
			}
		} else if (stage == 1) {
			// Adding the coin bonus back shows the raw runTime next to the stored, reduced time.
			TimerRenderer.drawLabelEx(g, font, session.index + coinCount * 100, SaveState.getZero(), session.slot, SaveState.getInvalid(), time, true, true);
		} else {
			TimerRenderer.drawLabelFull(g, font, session.index, SaveState.getZero(), session.slot, SaveState.getInvalid(), session.count, time, false);
		}
	}

	public final int getLoadSteps() {
		// 100 steps while the course is unbuilt, none once loadStep 1 has run.
		return levelBuilt ? 0 : 100;
	}

	public final void loadStep(int step) {
		switch (step) {
		case 1:
			if (!levelBuilt) {
				initLevel();
				resetRun();
				levelBuilt = true;
			}
			break;
		case 2:
			ResourceCache.getInstance().appendIds(new int[] { 589857, 589856, 524308, 524305, 524310, 524307, 524309,
					524304, 524328, 524331, 524333, 524330, 524325, 524334, 458803, 458802, 458804, 458805, 524335,
					524329, 458879, 458881, 524293, SPRITE_READY, SPRITE_HUD_BAR, SPRITE_PLAYER, SPRITE_COIN,
					SPRITE_HAZARD, SPRITE_FINISH, SPRITE_WALL });
			ResourceCache.getInstance().sortIds();
			break;
		default:
			// Every step number other than 1 and 2 goes to preload.
			ResourceCache.getInstance().preload(step);
			break;
		}
	}

	public final void onUpdate() {
		// With levelBuilt cleared, the next getLoadSteps asks for a full load again.
		levelBuilt = false;
		player = null;
		items = null;
		currentLayer = null;
		ResourceCache.getInstance().releaseAll();
	}
}
