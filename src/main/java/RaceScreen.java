/*
 * Runs a side-scrolling race minigame as a state machine driven from update. State 99 rewinds
 * sprites and enters 100, a prompt screen; a press starts 1, a ready animation; its end starts 2,
 * the race; passing finishX starts 3, a 3000 ms run-out; then 101 shows the result until a press
 * returns resultLink. Each update steps 33 ms frames through stepFrame, which moves the player
 * with updatePlayer, collects obstacles in collideObstacles and eases the camera with moveCamera.
 * draw reads the same fields to render scenery, vehicle, obstacles and HUD, while loadStep builds
 * the level and onUpdate tears it down.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class RaceScreen extends GameEngine implements Minigame {
	private int groundY;
	private int finishX;
	private Actor player;
	private Animator vehicleSprite;
	private boolean landed;
	/**
	 * Charge from 0 to MAX_CHARGE, raised or lowered by 5 per frame in player states 1 and 3 and
	 * reset to 0 on each landing.
	 */
	private int jumpCharge;
	private static final int MAX_CHARGE = 100;
	/**
	 * currentTime of the last landing, or -1 when no landing animation is playing;
	 * updateVehicleSprite plays the landing sprite while it is set.
	 */
	private int bounceTime;
	private boolean perfectJump;
	/**
	 * Vehicle collision box, taken from frame 0 of the start sprite in initLevel and kept fixed
	 * whatever sprite is shown later.
	 */
	private int vehicleBoxX;
	private int vehicleBoxY;
	private int vehicleBoxW;
	private int vehicleBoxH;
	private boolean showHint;
	private int readyTime;
	private int resultTime;
	private int hintTime;
	private static final int MAX_CHARGE_MINUS_ONE = 98;
	public int[][][] SPRITE_TABLE = { { {655447}, {655448}, {655446}, {655436} },
			   { {655442}, {655430}, {655451}, {655443} } };
	private static final int TILE_SPEEDLINES = 524334, SPRITE_LIFT_POST = 458803, SPRITE_LIFT_CHAIR = 458802,
			SPRITE_JUMP_CONE = 458804, SPRITE_RAMP = 458805, SPRITE_BANNER_YELLOW = 524331,
			SPRITE_BANNER_RED = 524333, SPRITE_BANNER_BLUE = 524330, SPRITE_BANNER_PURPLE = 524325,
			SPRITE_PANEL = 524289, SPRITE_REFILL_BUBBLE = 524335, SPRITE_GROUND = 458838, SPRITE_HUD_BAR = 458883,
			SPRITE_ICE_BOX = 458787, SPRITE_OBSTACLE_1 = 655414, SPRITE_OBSTACLE_2 = 458812,
			TILE_ICE = 458837, SPRITE_READY = 458880, SPRITE_COIN = 458855;
	
	/**
	 * Fixed pool of MAX_OBSTACLES actors: state 0 is collectible, 1 is playing the coin animation,
	 * 2 has finished it and 3 is an unused slot.
	 */
	private Actor[] obstacles;
	private int coinCount;
	private int obstacleBoxX;
	private int obstacleBoxY;
	private int obstacleBoxW;
	private int obstacleBoxH;
 
	private static final int MAX_OBSTACLES = 100;
	/**
	 * World origin of the current obstacle pattern, set by spawnObstacles; each pattern offset is
	 * added to it.
	 */
	private int spawnX;
	private int spawnY;
	private int markerX;
	private int markerTime;
	private Animator marker;
	
	/**
	 * Elapsed race time in milliseconds, raised by 33 per frame in state 2; drawn by the timer and
	 * stored as the result.
	 */
	private int distance;
	private TextStyle gameCanvas;

	public RaceScreen(TextStyle textStyle) {
		gameCanvas = textStyle;
		levelBuilt = false;
	}

	private void drawMessage(Graphics graphics) {
		String l1 = MainCanvas.loadString(113);
		String title = MainCanvas.loadString(120);
		drawMessage(graphics, l1, gameCanvas);
	}

	public final void draw(Graphics graphics) {
		// The prompt screen draws only its message and returns before the background fill.
		if (state == 100) {
			drawMessage(graphics);
			return;
		}

		graphics.setColor(3569339);
		graphics.fillRect(0, 0, cellWidth, cellHeight);

		// levelBuilt is set by loadStep(1) once the level is built; until then the scene objects
		// are null, so only the background is drawn.
		if (!levelBuilt) {
			drawBackground(graphics);
			return;
		}

		// Draw order sets layering: scenery, the finish column, vehicle, obstacles, marker, then
		// the HUD on top.
		drawParallax(graphics);
		
		Animator anim = getSprite(589836);
		// Stacks sprite 589836 down the finish column from world y 15 until half a sprite height
		// below the screen, each copy advanced to currentTime.
		for (int i = TimerRenderer.computeY(FixedMath.toFixed(15)); i <= cellHeight + (anim.getBoundBottom() >> 1); i += anim
				.getBoundBottom())
		{
			anim.seekTo(currentTime);
			anim.paint(graphics, TimerRenderer.computeX(finishX), i);
		}
		drawVehicle(graphics);
		drawObstacles(graphics);
		drawMarker(graphics);
		drawHud(graphics);

	}

	private void drawMarker(Graphics g) {
		if (marker == null)
			return;

		marker.paint(g, TimerRenderer.computeX(markerX), TimerRenderer.computeY(groundY));
	}

	private void drawObstacles(Graphics g) {
		for (int i = 0; i < obstacles.length; i++) {
			// Finished coins (2) and unused slots (3) are not drawn; active and animating ones are
			// skipped too when their box lies off screen or they sit at or past the finish.
			if (obstacles[i].state == 2 || obstacles[i].state == 3)
				continue;

			int drawX = TimerRenderer.computeX(obstacles[i].x);
			int drawY = TimerRenderer.computeY(obstacles[i].y);
			if (!CollisionUtil
					.rectsOverlap(drawX + obstacleBoxX, drawY + obstacleBoxY, obstacleBoxW, obstacleBoxH, 0, 0, cellWidth, cellHeight)
					|| obstacles[i].x >= finishX)
				continue;

			drawSprite(g, obstacles[i].spriteId, drawX, drawY, getActorStateTime(obstacles[i]));
		}
	}

	private void drawParallax(Graphics g) {
		Animator anim2 = ResourceCache.getInstance().getResourceWithMode(TILE_ICE, true);

		// The far layer starts a screen width left of the world origin and is shifted by 5/6 of
		// the camera X and 4/10 of the camera Y, so it scrolls at a different rate from the
		// ground; tiles repeat until past the right edge.
		int endX = TimerRenderer.computeX(0) - cellWidth
				+ FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(EasedPosition.getX()), FixedMath.ratio(5, 6)));

		int curX = endX;
		int y2 = TimerRenderer.computeY(0)
				+ FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(EasedPosition.getY()), FixedMath.ratio(4, 10)));
		int onLoop = 60;
		while (curX < cellWidth) {
			anim2.seekTo(currentTime);
			anim2.paint(g, curX, onLoop + y2);
			curX += anim2.getBoundRight();
		}

		// The ground layer uses no camera factor but the same one-screen lead to the left.
		endX = TimerRenderer.computeX(0) - cellWidth;

		Animator anim = ResourceCache.getInstance().getResourceWithMode(SPRITE_GROUND, false);
		
		y2 = TimerRenderer.computeY(0);
		
		curX = endX;
		while (curX < cellWidth) {
			anim.paint(g, curX, y2);
			curX += anim.getBoundRight();
		}
	}

	private void drawVehicle(Graphics g) {
		if (vehicleSprite.getTrackCount() > 0) {
			vehicleSprite.paint(g, TimerRenderer.computeX(player.x), TimerRenderer.computeY(player.y));
		}
	}

	private void drawHud(Graphics g) {
		Animator sprite;
		sprite = getSprite(SPRITE_HUD_BAR);
		
		// Tiles the HUD bar across the top edge, spaced by the sprite's right bound.
		for (int i = 0; i < cellWidth; i += sprite.getBoundRight()) {
			sprite.draw(i, 0);
		}

		TimerRenderer.drawTimer(g, distance);

		if (state != 101) {
			TimerRenderer.drawScore(g, coinCount);
		}

		if (showHint) {
			sprite = ResourceCache.getInstance().getResourceWithMode(SPRITE_PANEL, false);
			
			sprite.seekTo(currentTime - hintTime);
			// The hint text sits above the panel, which is drawn centred on the bottom edge; its Y
			// comes from frame 0's box plus the sprite's Y offset, and the panel plays from
			// hintTime.
			int textY = cellHeight + sprite.getHandle(0).y + sprite.getHandle(0).height + sprite.getOffsetY();
			gameCanvas.drawText(g, MainCanvas.loadString(34), cellWidth >> 1, textY, 65);

			sprite.draw(cellWidth >> 1, cellHeight);
		}

		if (getState() == 1) {
			sprite = ResourceCache.getInstance().getResourceWithMode(SPRITE_READY, false);
			
			sprite.seekTo(currentTime - readyTime);
			
			sprite.draw(cellWidth >> 1, cellHeight >> 1);
		}

		if (state == 101) {
			int score;
			switch (stage) {
			case 1:
				// Stage 1 stored session.index with 100 taken off per coin, so adding coinCount *
				// 100 back shows the raw time; for example 9900 ms with 3 coins is stored as 9600
				// and drawn as 9900.
				score = session.index + coinCount * 100;
				TimerRenderer.drawLabelEx(g, gameCanvas, score, SaveState.getZero(), session.slot, SaveState.getInvalid(), currentTime - resultTime, true, true);
				break;
			default:
				TimerRenderer.drawLabelFull(g, gameCanvas, session.index, SaveState.getZero(), session.slot, SaveState.getInvalid(), session.count, currentTime - resultTime, false);
				break;
			}
		}
	}

	public final void initGame(int selectedStage, int resultLink) {
		super.initGame(selectedStage, resultLink);
		TimerRenderer.setCurrent(48, true);
	}

	private void initLevel() {
		new Bootstrap();
		// Seeded by the selected stage, so each level gives the same obstacle sequence on every run.
		random = new Random(selectedStage);
		FrameInfo handle = ResourceCache.getInstance().getResourceWithMode(SPRITE_GROUND, false).getHandle(0);
		// Ground height comes from frame 0 of the ground sprite, converted by toColumn; the player
		// starts at this y, and a falling player lands once below it.
		groundY = TimerRenderer.toColumn(handle.height);
		// Finish position in fixed point: 300 + 100 * stage units, so stage 2 gives 500.
		finishX = FixedMath.toFixed(400 - 100 + selectedStage * 100);
		showDialog(gameCanvas, 120);
		// All MAX_OBSTACLES actors are allocated once here and reused by every spawn.
		obstacles = new Actor[MAX_OBSTACLES];
		
		for (int i = 0; i < obstacles.length; i++) {
			obstacles[i] = new Actor();
		}

		// The obstacle sprite depends on the stage; the box from its frame 0 serves both the
		// drawing cull and collisions.
		Animator sprite = getSprite(stage == 1 ? SPRITE_OBSTACLE_1 : SPRITE_ICE_BOX);
		obstacleBoxX = sprite.getHandle(0).x;
		obstacleBoxY = sprite.getHandle(0).y;
		obstacleBoxW = sprite.getHandle(0).width;
		obstacleBoxH = sprite.getHandle(0).height;
		
		player = new Actor();
		// Row 1 of SPRITE_TABLE is used when paused is set, row 0 otherwise.
		vehicleSprite = getSprite(SPRITE_TABLE[paused ? 1 : 0][1][0]);
		vehicleSprite.restartAt(0);
		vehicleBoxX = vehicleSprite.getHandle(0).x;
		vehicleBoxY = vehicleSprite.getHandle(0).y;
		vehicleBoxW = vehicleSprite.getHandle(0).width;
		vehicleBoxH = vehicleSprite.getHandle(0).height;
	}

	private void resetRun() {
		session.index = 0;
		distance = 0;
		player.x = 0;
		player.y = groundY;
		setActorState(player, 0);
		landed = false;
		jumpCharge = 0;
		bounceTime = -1;
		perfectJump = false;

		for (int i = 0; i < obstacles.length; i++) {
			// State 3 marks every slot unused, so collideObstacles and drawObstacles ignore them
			// until the first spawn.
			obstacles[i].state = 3;
		}

		coinCount = 0;
		// State 99 makes the next stepFrame rewind the sprites and show the prompt.
		setState(99);
		EasedPosition.setSpeed(FixedMath.ratio(1, 3), EasedPosition.SLOW_EASE);
		// Places the camera directly at the target moveCamera would ease to, so the run starts
		// without a pan; Y is the smaller of the vehicle-based value and -2/5 of the canvas
		// height, e.g. -128 on a 320-pixel canvas.
		int i = Math.min(-TimerRenderer.scaledValue(player.y) - (vehicleSprite.getBoundBottom() >> 2), -MainCanvas.getCanvasHeight() * 2 / 5);
		EasedPosition.setPosition(TimerRenderer.scaledValue(player.x) + (cellWidth >> 2), i);
		needsRedraw = true;
		showHint = true;
	}

	private static void resetSprites() {
		// Rewinds animations whose end is detected with isLast, so the ready sprite and hint panel
		// play from their first frame on each run.
		ResourceCache.getInstance().getResourceWithMode(SPRITE_READY, false).restartAt(0);
		ResourceCache.getInstance().getResourceWithMode(SPRITE_PANEL, false).restartAt(0);
		ResourceCache.getInstance().getResourceWithMode(524329, false).restartAt(0);
	}

	private void saveFlags() {
		inputState = keyMask;
	}

	@Override
	public final int update(int ms) {
		// -1 means keep running; the first other result from stepFrame ends the frame loop and is
		// returned.
		int i = -1;
		// Key bit 32 lasts one update only: set on key 50 or 53 and cleared on the next call.
		if ((inputState & 32) != 0)
			keyMask &= -33;

		if (pendingKey != -1) {
			int j = pendingKey;
			clearInput();
			// Key 9 returns 1 at once, before addFrameTime runs or any frame is stepped.
			if (j == 9)
				return 1;

			if (j == 50 || j == 53)
				keyMask |= 32;
		}

		// stepFrame runs as long as shouldTick allows, each call advancing 33 ms, and the loop
		// stops early on a result.
		addFrameTime(ms);
		while (shouldTick()) {
			i = stepFrame();
			if (i != -1)
				break;
		}

		// needsRedraw is set on state changes; saveScore then sets the soft keys for the new
		// state.
		if (needsRedraw) {
			saveScore();
			needsRedraw = false;
		}
		return i;
	}

	private void resetPlayer() {
		setState(2);
		player.x = 0;
		player.y = groundY;
	}

	private int stepFrame() {
		// Every frame adds a fixed 33 ms, whatever ms was passed to update.
		currentTime += 33;
		updateHint(33);
		updateMarker();
		switch (getState()) {
		case 1:// '\001'
			if (!paused)
				moveCamera(33);
			// The race begins when the ready animation reaches its last frame.
			if (TimerRenderer.isLast(ResourceCache.getInstance().getResourceWithMode(SPRITE_READY, false)))
				resetPlayer();
			break;

		// No break: after rewinding, the same frame falls through and already polls input as state
		// 100.
		case 99:
			resetSprites();
			setState(100);
			needsRedraw = true;

		case 100:
			saveFlags();
			updateInputEdges();
			if (justPressed || justActioned) {
				// Both the ready and the hint animations are timed from this press.
				readyTime = currentTime;
				hintTime = currentTime;
				setState(1);
				needsRedraw = true;
			}
			break;

		case 2:// '\002'
			distance += 33;
			saveFlags();
			updateInputEdges();
			updatePlayer(33);
			if (!paused) {
				collideObstacles();
				moveCamera(33);
			}

			// Once past finishX, collisions and distance counting stop; the player keeps moving in
			// state 3 while the camera eases to the finish.
			if (player.x > finishX)
				setState(3);
			break;

		case 3:// '\003'
			if (!paused)
				moveCamera(33);
			updatePlayer(33);
			if (getElapsedTime() >= 3000) {
				// Results are stored 3000 ms into state 3; a negative distance is stored as 0.
				int k = distance;
				if (k < 0)
					k = 0;
				
				if (!paused) {
					session.index = k;
					session.level = coinCount;
					TimerRenderer.setOffset(coinCount, 100);
					if (stage == 1 && !paused) {
						session.index -= coinCount * 100;
					}
				}
				setState(101);
				needsRedraw = true;
				resultTime = currentTime;
			}
			break;

		case 101:
			saveFlags();
			updateInputEdges();
			if (!paused && (justPressed || justActioned))
				return resultLink;
			break;
		}
		return -1;
	}

	private void updateHint(int ms) {
		Animator sprite = ResourceCache.getInstance().getResourceWithMode(SPRITE_PANEL, false);
		
		if (TimerRenderer.isLast(sprite))
			showHint = false;
		
		addBonus(ms);
	}

	private void updateMarker() {
		if (marker == null)
			return;

		marker.seekTo(currentTime - markerTime);
		if (TimerRenderer.isLast(marker))
			marker = null;
	}

	private void updatePlayer(int dt) {
		// k is the step length in seconds as fixed point, 33/1000 for one frame, and scales
		// velocities into displacement.
		int k = FixedMath.ratio(dt, 1000);
		int vx = 0;
		int vy = 0;

		switch (player.state) {
		case 0:// '\0'
			// State 0 sets the starting velocity and switches to the idle state 4 in the same
			// frame, ready to charge.
			player.velX = GameConstants.MAC_ANG_SPEED;
			player.velY = GameConstants.TOMB_LIFE;
			setActorState(player, 4);
			landed = true;
			jumpCharge = 0;
			break;

		case 1:// '\001'
			vx = player.velX;
			// Rising and falling use different gravity constants, MUSH_WALL_JUMPSPEED and ARROW_JUMPSPEED.
			if (player.velY > 0) {
				vy = player.velY - FixedMath.multiply(GameConstants.MUSH_WALL_JUMPSPEED, k);
			} else {
				vy = player.velY - FixedMath.multiply(GameConstants.ARROW_JUMPSPEED, k);
			}

			// Charging adds 5 per frame, so an empty charge is full after 20 frames, 660 ms, and
			// moves to state 2.
			jumpCharge += 5;
			
			if (jumpCharge >= MAX_CHARGE) {
				jumpCharge = MAX_CHARGE;
				setActorState(player, 2);
			}
			
			// Below ground while falling counts as landing. The bounce strength is interpolated
			// from charge, running from SQUIRREL_SPEED/37 at 0 to SQUIRRELJUMPSPEED/39 at 100.
			if (player.y < groundY && player.velY < 0) {
				vx += MathUtil.interpolate(GameConstants.SQUIRREL_SPEED, GameConstants.SQUIRRELJUMPSPEED, FixedMath.toFixed(jumpCharge), 0,
						FixedMath.toFixed(MAX_CHARGE), true);
				vy = MathUtil.interpolate(GameConstants.SQUIRREL_CHRG, GameConstants.HEDGEHOG, FixedMath.toFixed(jumpCharge), 0,
						FixedMath.toFixed(MAX_CHARGE), true);
				bounceTime = currentTime;
				int spriteNeutral = 0;
				// A charge of at least 98 at landing selects column 3 of SPRITE_TABLE and flags a
				// perfect jump for updateVehicleSprite.
				if (jumpCharge >= MAX_CHARGE_MINUS_ONE) {
					spriteNeutral = 3;
					perfectJump = true;
				}

				ResourceCache.getInstance().getResourceWithMode(SPRITE_TABLE[paused ? 1 : 0][spriteNeutral][0], false)
						.restartAt(0);
				setActorState(player, 4);
				jumpCharge = 0;
			}
			break;

		case 2:// '\002'
			vx = player.velX;
			if (player.velY > 0) {
				vy = player.velY - FixedMath.multiply(GameConstants.MUSH_WALL_JUMPSPEED, k);
			} else {
				vy = player.velY - FixedMath.multiply(GameConstants.ARROW_JUMPSPEED, k);
			}
			// A full charge is held for 250 ms, then starts draining in state 3.
			if (getActorStateTime(player) >= 250) {
				setActorState(player, 3);
			}
			if (player.y < groundY && player.velY < 0) {
				// Landing at full charge gives the fixed strongest bounce, and jumpCharge is 100
				// here, so it always counts as perfect.
				vx += FixedMath.multiply(GameConstants.SQUIRRELJUMPSPEED, GameConstants.MUSH_BOUNCE);
				vy = GameConstants.HEDGEHOG;
				bounceTime = currentTime;
				int spriteNeutral = 0;
				if (jumpCharge >= MAX_CHARGE_MINUS_ONE) {
					spriteNeutral = 3;
					perfectJump = true;
				}

				ResourceCache.getInstance().getResourceWithMode(SPRITE_TABLE[paused ? 1 : 0][spriteNeutral][0], false)
						.restartAt(0);
				setActorState(player, 4);
				jumpCharge = 0;
			}

			break;

		case 3:// '\003'
			vx = player.velX;
			if (player.velY > 0) {
				vy = player.velY - FixedMath.multiply(GameConstants.MUSH_WALL_JUMPSPEED, k);
			} else {
				vy = player.velY - FixedMath.multiply(GameConstants.ARROW_JUMPSPEED, k);
			}
			// Draining takes 5 per frame until 0, then the player returns to idle without a bounce
			// boost.
			jumpCharge -= 5;
			if (jumpCharge <= 0) {
				jumpCharge = 0;
				setActorState(player, 4);
			}
			if (player.y < groundY && player.velY < 0) {
				vx += MathUtil.interpolate(GameConstants.SQUIRREL_SPEED, GameConstants.SQUIRRELJUMPSPEED, FixedMath.toFixed(jumpCharge), 0,
						FixedMath.toFixed(MAX_CHARGE), true);
				vy = MathUtil.interpolate(GameConstants.SQUIRREL_CHRG, GameConstants.HEDGEHOG, FixedMath.toFixed(jumpCharge), 0,
						FixedMath.toFixed(MAX_CHARGE), true);
				bounceTime = currentTime;
				int spriteNeutral = 0;
				if (jumpCharge >= MAX_CHARGE_MINUS_ONE) {
					spriteNeutral = 3;
					perfectJump = true;
				}

				ResourceCache.getInstance().getResourceWithMode(SPRITE_TABLE[paused ? 1 : 0][spriteNeutral][0], false)
						.restartAt(0);
				setActorState(player, 4);
				jumpCharge = 0;
			}

			break;

		case 4: // '\004'
			vx = player.velX;
			if (player.velY > 0) {
				vy = player.velY - FixedMath.multiply(GameConstants.MUSH_WALL_JUMPSPEED, k);
			} else {
				vy = player.velY - FixedMath.multiply(GameConstants.ARROW_JUMPSPEED, k);
			}
			if (player.y < groundY && player.velY < 0) {
				// An idle landing takes player.velX/HEDG_CHRG off the speed but never goes below
				// SQUIRREL_SPEED. Only an idle landing allows a new charge, through landed.
				vx -= FixedMath.divide(player.velX, GameConstants.HEDG_CHRG);
				vy = GameConstants.SQUIRREL_CHRG;
				if (vx < GameConstants.SQUIRREL_SPEED) {
					vx = GameConstants.SQUIRREL_SPEED;
				}
				bounceTime = currentTime;
				int spriteNeutral = 0;
				if (jumpCharge >= MAX_CHARGE_MINUS_ONE) {
					spriteNeutral = 3;
					perfectJump = true;
				}

				ResourceCache.getInstance().getResourceWithMode(SPRITE_TABLE[paused ? 1 : 0][spriteNeutral][0], false)
						.restartAt(0);
			}
			// After a landing, landed turns true only when updateVehicleSprite sees the landing
			// animation end, so a press during that animation starts no charge.
			if (landed && justPressed) {
				setActorState(player, 1);
				landed = false;
			}
			break;
		}

		// States that leave vx and vy at 0, such as state 0, keep the velocities they just set
		// instead of storing zeros.
		if (vx != 0 && vy != 0) {
			player.velX = vx;
			player.velY = vy;
		}

		// Drag takes HEDG_SORT times a tenth of vx each tick, with a floor of 3 units per second,
		// so the vehicle always moves forward.
		vx -= FixedMath.multiply(FixedMath.divide(vx, FixedMath.toFixed(10)), GameConstants.HEDG_SORT);
		if (vx < FixedMath.toFixed(3)) {
			vx = FixedMath.toFixed(3);
		}

		// Drag lowers only this frame's displacement, because velX was stored before it was
		// applied.
		int fixedDX = FixedMath.multiply(vx, k);
		int fixedDY = FixedMath.multiply(vy, k);
		player.x += fixedDX;
		player.y += fixedDY;
		updateVehicleSprite();
	}

	private void moveCamera(int dt) {
		int targetX;
		int targetY;

		switch (getState()) {
		case 3:// '\003'
			// After finishing, only the X target is set, at the finish line, so the camera stops
			// following the player.
			targetX = TimerRenderer.scaledValue(finishX);
			EasedPosition.setTargetX(targetX);
			break;

		default: {
			targetY = Math.min(-TimerRenderer.scaledValue(player.y) - (vehicleSprite.getBoundBottom() >> 2), -MainCanvas.getCanvasHeight() * 2 / 5);
			// Follows the player with a quarter-screen lead to the right; the Y bound matches
			// resetRun.
			targetX = TimerRenderer.scaledValue(player.x) + (cellWidth >> 2);
			EasedPosition.setTarget(targetX, targetY);
		}
			break;
		}
		EasedPosition.update(dt);
	}

	private void collideObstacles() {
		// A new obstacle pattern spawns once the player is POWER_SPEED_BOOST_BRC past the last spawn point.
		// That spawn wipes every slot, including coins still animating.
		if (((player.x - spawnX) >= GameConstants.POWER_SPEED_BOOST_BRC)) {
			spawnObstacles();
		}

		if (obstacles == null) {
			return;
		}

		int width = obstacleBoxW;
		int height = obstacleBoxH;
		for (int i = 0; i < obstacles.length; i++) {
			Actor obstacle = obstacles[i];
			int obstacleX = TimerRenderer.computeX(obstacle.x) + obstacleBoxX;
			int obstacleY = TimerRenderer.computeY(obstacle.y) + obstacleBoxY;
			// spawnObstacles fills slots from 0 in order, so the first unused slot ends the scan.
			if (obstacle.state == 3)
				return;

			// Only state 0 obstacles collide; the vehicle and obstacle boxes are compared in
			// screen coordinates.
			if (obstacle.state != 0
					|| !CollisionUtil.rectsOverlap(TimerRenderer.computeX(player.x) + vehicleBoxX,
							TimerRenderer.computeY(player.y) + vehicleBoxY, vehicleBoxW, vehicleBoxH, obstacleX, obstacleY, width, height)) {
				if (obstacle.state == 1) {
					Animator sprite = ResourceCache.getInstance().getResourceWithMode(SPRITE_COIN, false);
					// The shared coin animator is seeked to each coin's own state time to test
					// whether that coin's animation has ended.
					sprite.seekTo(getActorStateTime(obstacle));
					if (TimerRenderer.isLast(sprite)) {
						obstacle.state = 2;
					}
				}
			} else {
				// A hit turns the obstacle into a coin; leaving state 0 means it is counted once,
				// and resetBonus is called.
				obstacle.spriteId = SPRITE_COIN;
				setActorState(obstacle, 1);
				coinCount++;
				resetBonus();
				if (!paused) {
					int collectSound = 0;
				}
			}
		}
	}

	private void spawnObstacles() {
		int[][][] table = GameConstants.CONFIG_TABLE;
		// randomInt(length - 1) returns 0 to length - 1, so any layout can be picked.
		int[][] layout = table[randomInt(table.length - 1)];

		// The pattern's X lies a random POWER_SPEED_BOOST to POWER_SPEED_BOOST_CHE ahead of the
		// player; its Y is an absolute random value from DTIME up to WW_DTIME.
		spawnX = randomRange(GameConstants.POWER_SPEED_BOOST, GameConstants.POWER_SPEED_BOOST_CHE) + player.x;
		spawnY = randomRange(GameConstants.DTIME, GameConstants.WW_DTIME);

		for (int i = 0; i < obstacles.length; i++) {
			obstacles[i].state = 3;
		}

		int spriteId = stage == 1 ? SPRITE_OBSTACLE_1 : SPRITE_ICE_BOX;
		Animator sprite = getSprite(spriteId);
		sprite.seekTo(0);
		int cycle = sprite.cycleLength();

		for (int i = 0; i < layout.length; i++) {
			obstacles[i].spriteId = spriteId;
			setActorState(obstacles[i], 0);
			// Pushing stateTime into the future makes getActorStateTime return 0 until it passes,
			// so each obstacle holds its first frame for a random delay of up to one cycle and
			// they animate out of step.
			obstacles[i].stateTime += randomInt(cycle);
			// Layout offsets are scaled by PUSHABLE_GRAVITY and added to the spawn origin.
			obstacles[i].x = spawnX + FixedMath.multiply(layout[i][0], GameConstants.PUSHABLE_GRAVITY);
			obstacles[i].y = spawnY + FixedMath.multiply(layout[i][1], GameConstants.PUSHABLE_GRAVITY);
		}
	}

	private void updateVehicleSprite() {
		// A playing landing animation overrides the state sprites; when it ends, landed is
		// restored, the animation rewound and the state sprite chosen below.
		if (bounceTime != -1) {
			int spriteNeutral = 0;
			if (perfectJump) {
				spriteNeutral = 3;
			}

			vehicleSprite = ResourceCache.getInstance().getResourceWithMode(SPRITE_TABLE[0][spriteNeutral][0], false);
			if (!TimerRenderer.isLast(vehicleSprite)) {
				vehicleSprite.seekTo(currentTime - bounceTime);
				return;
			} else {
				landed = true;
				bounceTime = -1;
				perfectJump = false;
				ResourceCache.getInstance().getResourceWithMode(SPRITE_TABLE[0][spriteNeutral][0], false).restartAt(0);
			}
		}

		switch (player.state) {
		case 0:// '\0'
			vehicleSprite = ResourceCache.getInstance().getResourceWithMode(SPRITE_TABLE[0][1][0], false);
			vehicleSprite.restartAt(0);
			return;

		case 1: // '\001'
			vehicleSprite = ResourceCache.getInstance().getResourceWithMode(SPRITE_TABLE[0][1][0], false);
			
			// Maps charge to a frame of the charge sprite: with 5 frames the step is 25, a charge
			// of 60 stops counting at 75 and gives frame 2, while 100 gives frame 3, leaving the
			// last frame to state 2.
			int step = MAX_CHARGE / (vehicleSprite.frameCount() - 1);
			int frame = 0;
			for (int i = step; i <= MAX_CHARGE; i += step) {
				if (jumpCharge <= i) {
					vehicleSprite.restartAt(frame);
				} else {
					frame++;
				}
			}
			break;

		case 2: // '\002'
			vehicleSprite = ResourceCache.getInstance().getResourceWithMode(SPRITE_TABLE[0][1][0], false);
			vehicleSprite.restartAt(vehicleSprite.frameCount() - 1);
			return;

		case 3: // '\003'
			vehicleSprite = ResourceCache.getInstance().getResourceWithMode(SPRITE_TABLE[0][2][0], false);
			// Draining walks the frames downward from the top: with 4 frames the step is 25, a
			// charge of 60 gives frame 1 and 10 gives frame 3.
			step = MAX_CHARGE / vehicleSprite.frameCount();
			frame = 0;
			for (int i = MAX_CHARGE - step; i >= 0; i -= step) {
				if (jumpCharge >= i) {
					vehicleSprite.restartAt(frame);
				} else {
					frame++;
				}
			}
			break;

		case 4: // '\004'
			vehicleSprite = ResourceCache.getInstance().getResourceWithMode(SPRITE_TABLE[0][1][0], false);
			vehicleSprite.restartAt(0);
			return;

		default:
			break;
		}
	}

	@Override
	public final int getLoadSteps() {
		// 100 load steps until the level is built, none afterwards.
		return levelBuilt ? 0 : 100;
	}

	@Override
	public final void loadStep(int i) {
		switch (i) {
		case 1: // '\001'
			// Builds the level and resets the run only once, until onUpdate clears levelBuilt.
			if (!levelBuilt) {
				initLevel();
				resetRun();
				levelBuilt = true;
			}
			break;

		case 2: // '\002'
			int k = 0;
			// All 44 slots are filled in order, -1 entries included, before appendIds and sortIds.
			int id[] = new int[44];
			id[k++] = 589857;
			id[k++] = 589856;
			id[k++] = 524308;
			id[k++] = 524305;
			id[k++] = 524310;
			id[k++] = 524307;
			id[k++] = 524309;
			id[k++] = 524304;
			id[k++] = 524328;
			id[k++] = SPRITE_BANNER_YELLOW;
			id[k++] = SPRITE_BANNER_RED;
			id[k++] = SPRITE_BANNER_BLUE;
			id[k++] = SPRITE_BANNER_PURPLE;
			id[k++] = TILE_SPEEDLINES;
			id[k++] = SPRITE_LIFT_POST;
			id[k++] = SPRITE_LIFT_CHAIR;
			id[k++] = SPRITE_JUMP_CONE;
			id[k++] = SPRITE_RAMP;
			id[k++] = 655447;
			id[k++] = 655448;
			id[k++] = 655446;
			id[k++] = 655436;
			id[k++] = 655442;
			id[k++] = 655430;
			id[k++] = 655451;
			id[k++] = 655443;
			id[k++] = -1;
			id[k++] = SPRITE_REFILL_BUBBLE;
			id[k++] = -1;
			id[k++] = -1;
			id[k++] = SPRITE_PANEL;
			id[k++] = SPRITE_READY;
			id[k++] = SPRITE_ICE_BOX;
			id[k++] = SPRITE_GROUND;
			id[k++] = 524329;
			id[k++] = SPRITE_COIN;
			id[k++] = -1;
			id[k++] = SPRITE_OBSTACLE_1;
			id[k++] = SPRITE_OBSTACLE_2;
			id[k++] = 589836;
			id[k++] = -1;
			id[k++] = -1;
			id[k++] = TILE_ICE;
			id[k++] = SPRITE_HUD_BAR;
			
			ResourceCache.getInstance().appendIds(id);
			ResourceCache.getInstance().sortIds();
			break;

		default:
			// Any other step number preloads by that step index.
			ResourceCache.getInstance().preload(i);
			break;
		}
	}

	private int randomInt(int bound) {
		// Returns 0 to bound inclusive; e.g. randomInt(3) takes a value modulo 4. A bound below 0
		// gives 0.
		bound++;
		if (bound > 0) {
			return Math.abs(random.nextInt()) % bound;
		}
		return 0;
	}

	private int randomRange(int min, int max) {
		// min inclusive, max exclusive; max must exceed min, since Random.nextInt rejects a bound
		// that is not positive.
		return min + random.nextInt(max - min);
	}

	private void setActorState(Actor a, int state) {
		a.state = state;
		// Stamping the time lets getActorStateTime report how long the actor has been in this
		// state.
		a.stateTime = currentTime;
	}

	private int getActorStateTime(Actor a) {
		int timeElapsed = currentTime - a.stateTime;
		if (timeElapsed < 0)
			timeElapsed = 0;
		return timeElapsed;
	}

	private void saveScore() {
		MainCanvas.clearSoftKeys();
		// Sets 53 in state 100, 50 in state 101 and 9 otherwise, the same codes update handles
		// from pendingKey.
		switch (state) {
		case 100:
			MainCanvas.setSoftKeys(53, 1);
			return;

		case 101:
			MainCanvas.setSoftKeys(50, 1);
			return;

		default:
			MainCanvas.setSoftKeys(9, 0);
			return;
		}
	}

	@Override
	public final void onUpdate() {
		// Clearing levelBuilt makes getLoadSteps ask for 100 steps again and lets loadStep(1)
		// rebuild; until then draw shows only the background.
		levelBuilt = false;
		random = null;
		player = null;
		obstacles = null;
		currentLayer = null;
		vehicleSprite = null;
		ResourceCache.getInstance().releaseAll();
	}

}
