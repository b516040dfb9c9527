/*
 * Runs a vertical drop minigame in which the player falls through a tall map, steers left and
 * right, bounces off drifting obstacles, picks up boost pads and collectibles, and tries to land
 * on a platform at the bottom centre. update() drives fixed 33 ms ticks through stepGame(), which
 * feeds updateFrame() for physics, collisions and camera, while draw() renders the same state in
 * layers. An integer state field sequences the round: 99 resets, 100 waits for a press, 9 scrolls
 * the camera, 0 to 3 cover the start and the fall, 5 to 7 cover landing, 8 stores results and 101
 * shows them. Positions and velocities use 8 fractional bits. loadStep(1) must build the level
 * before any tick or draw touches the actor arrays, and onUpdate() drops them again.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class DropScreen extends GameEngine implements Minigame {
  private Random rng;
  /**
   * Player position in fixed point, shifted left by 8; it is the top-left corner of the 20 by 20
   * pixel box used in every collision test.
   */
  private int playerX;
  private int playerY;
  /**
   * Velocities in fixed point per 256 time units; each tick adds velocity * delta >> 8 to the
   * position, so 2560 moves about 1.29 pixels in a 33 unit tick.
   */
  private int velocityX;
  private int velocityY;
  /**
   * Steering drag subtracted from velocityY each tick while a direction is held; it grows by 42
   * per tick and is capped at 85.
   */
  private int steer;
  private final int[] gradientColors;
  private final int[] digitSpriteIds;
  /**
   * Height of one of the ten background gradient bands, set to nine tenths of a tenth of the map
   * height.
   */
  private int bandHeight;
  private int bgOffsetX;
  private int bgOffsetY;
  /**
   * Static, so its value is shared across every instance; it selects which platform sprite
   * drawCharacter() uses.
   */
  private static boolean onPlatform;
  private int score;
  private Actor[] enemies;
  private int coins;
  /**
   * Collision box of the collectible sprite, taken from frame 0 of its animation in loadEnemies().
   */
  private int catchWidth;
  private int catchHeight;
  private int catchOffsetX;
  private int catchOffsetY;
  private Actor[] bonusItems;
  public int bonusCount;
  private boolean showHint;
  private int stateStartTick;
  private int finishTick;
  private int introTick;
  private TextStyle font;
  private Actor[] obstacles;
  /**
   * Collision box offset and size of the obstacle sprite, read from frame 0 of sprite 458872 in
   * loadLevel().
   */
  private int objOffsetX;
  private int objOffsetY;
  private int objWidth;
  private int objHeight;
  public int[][][] spriteIdTable;

  public DropScreen(TextStyle font) {
    // Eleven colours: band i of drawParallax() blends entry i into entry i + 1, and the last entry
    // also fills the whole screen first.
    gradientColors = new int[]{
        29128, 43469,
        2016938, 6934408,
        13228127, 16768329,
        16630352, 15442824,
        13086912, 10602220,
        10013940
    };
    digitSpriteIds = new int[]{458864, 458869, 458860, 458861, 458868, 458863, 458866, 458867, 458862, 458865};
    // Only row 0 is read here, by drawPlayer(), as one sprite per pose index.
    spriteIdTable = new int[][][]{
        {
            {655460},
            {655440},
            {655452},
            {655432},
            {655431},
            {655455},
            {655429},
            {655450},
            {655434},
            {655435}
        },
        {
            {-1},
            {-1},
            {-1},
            {-1},
            {-1},
            {-1},
            {-1},
            {-1},
            {-1},
            {-1}
        }
    };
    this.font = font;
    levelBuilt = false;
  }

  /**
   * Reports 100 load steps until the level has been built, then 0.
   */
  public final int getLoadSteps() {
    if (!levelBuilt) {
      return 100;
    } else {
      return 0;
    }

  }

  /**
   * State 1 builds the level and player once, guarded by levelBuilt; state 2 queues and sorts the
   * ids this screen needs; any other state preloads that state.
   */
  public final void loadStep(int newState) {
    switch (newState) {
      case 1:
        if (!levelBuilt) {
          startGame();
          resetPosition();
          levelBuilt = true;
        }

        return;

      case 2:
        // The list includes every sprite id this class draws, some with -1 entries among them;
        // sortIds() runs after the append.
        ResourceCache.getInstance().appendIds(new int[]{589857, 589856, 524308, 524305, 524310, 524307, 524309, 524304, 524328, 524331, 524333, 524330, 524325, 524334, 458803, 458802, 458804, 458805, 458864, 458869, 458860, 458861, 458868, 458863, 458866, 458867, 458862, 458865, 655460, 655440, 655452, 655432, 655431, 655455, 655429, 655450, 655434, 655435, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 524293, 458881, 458879, -1, 458872, 458871, 458883, 458882, 458880, -1, 524299, 458787, -1, 458799, 458800, 655401, 458855, -1, 524298, -1, -1, -1,
            -1, -1, 524288, 589832, -1, 655414, 589840, 524329, -1, 524335, -1, -1, 589835});
        ResourceCache.getInstance().sortIds();
        return;

      default:
        ResourceCache.getInstance().preload(newState);
        return;
    }

  }

  /**
   * Only states 0 to 3 and 5 to 7 run physics and collisions; other states only move the camera
   * and update the hint.
   */
  private void updateFrame(int delta) {
    if (!paused) {
      updateCamera();
    }
    switch (state) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 5:
      case 6:
      case 7:
        updatePhysics(delta);
        bounceOffObstacles();
        updateBonusItems();
        if (!paused) {
          updateEnemies();
          updateTimer(delta);
        }
        break;

      default:
        break;
    }
    if (!paused) {
      dismissHint(33);
    }
  }

  /**
   * Obstacles drift sideways except in states 0, 9 and 100; then any untouched obstacle
   * overlapping the player bounces it once.
   */
  private void bounceOffObstacles() {
    if (getState() != 0 && getState() != 9 && getState() != 100) {
      for (int i = 0; i < obstacles.length; i++) {
        obstacles[i].x = obstacles[i].x + obstacles[i].velX;

      }

    }
    int pX = playerX >> 8;
    int pY = playerY >> 8;
    int pW = objWidth;
    int pH = objHeight;
    for (int i = 0; i < obstacles.length; i++) {
      int oX = obstacles[i].x >> 8;
      int oY = obstacles[i].y >> 8;
      int oW = oX + objOffsetX;
      int oH = oY + objOffsetY;
      // Only obstacles in state 0 collide, and a hit moves the obstacle to state 1, so each one
      // can bounce the player at most once and then disappears from drawHazards().
      if (obstacles[i].state != 0 || !Collision.intersects(pX, pY, 20, 20, oW, oH, pW, pH)) {
        continue;
      }
      // The side is chosen by comparing the obstacle box centre with the player centre: falling at
      // velocityY 4000 into an obstacle centred to the right gives velocityX -2000 and velocityY
      // -4000, pushing up and away to the left.
      if (oW + (pW >> 1) > pX + 10) {
        velocityX = -velocityY >> 1;
      } else {
        velocityX = velocityY >> 1;
      }
      velocityY = -velocityY;
      if (!paused) {
        MainCanvas.vibrate(500);
      }
      setState(2);
      setItemState(obstacles[i], 1);
    }

  }

  /**
   * Score counts elapsed ticks in states 1, 2, 3 and 5 only, and is zeroed in state 0, so it
   * measures the fall and the walk back to the platform.
   */
  private void updateScore(int delta) {
    if (state == 0) {
      score = 0;
      return;
    }
    switch (state) {
      case 1:
      case 2:
      case 3:
      case 5:
        score += delta;
        break;

      default:
        return;
    }
  }

  private void copyInputFlags() {
    inputState = keyMask;
  }

  /**
   * One fixed 33 ms tick. Input is copied and edge-detected before the frame update so this tick's
   * presses are seen. Returns resultLink once the result screen (101) is confirmed, else -1.
   */
  private int stepGame() {
    // Copying and edge-detecting the input before updateFrame() means this tick's presses are
    // visible to the state checks below.
    currentTime += 33;
    updateScore(33);
    copyInputFlags();
    updateInputEdges();
    updateFrame(33);
    if (state == 100) {
      if (justPressed || justActioned) {
        introTick = currentTime;
        setState(9);
        needsRedraw = true;
        justPressed = false;
        justActioned = false;
      }

    } else if (state == 8) {
      // In state 8 the score and the collectible count are written to the session once, then the
      // state moves to 101 so this block runs only one tick.
      if (!paused) {
        session.index = score;
        session.level = coins;
      }
      TimerRenderer.setOffset(coins, 100);
      // For stage 1 each collectible takes 100 off the stored value: score 20000 with 3
      // collectibles stores 19700.
      if (stage == 1 && !paused) {
        session.index = session.index - coins * 100;
      }
      setState(101);
      needsRedraw = true;
      finishTick = currentTime;

    } else if (state == 101 && (justPressed || justActioned)) {
      return resultLink;

    }
    return -1;
  }

  public final int update(int delta) {
    int result = -1;
    // Bit 0x20 of keyMask acts as a one-tick action press: once it has been copied into
    // inputState, it is cleared here.
    if ((inputState & 0x20) != 0) {
      keyMask &= -33;

    }
    if (pendingKey != -1) {
      int key = pendingKey;
      clearInput();
      // Key 9 is the soft key set by updateSound() for most states and leaves the game at once,
      // returning 1 without ticking.
      if (key == 9) {
        return 1;
      }
      // Keys 50, 53 and 14 are the soft keys updateSound() sets for states 101, 100 and 9, and
      // they become the action bit.
      if (key == 50 || key == 53 || key == 14) {
        keyMask |= 0x20;
      }
    }
    if (TimerRenderer.overlayStyle != null) {
      TimerRenderer.overlayStyle.update(delta);
    }
    addFrameTime(delta);
    // State 99, set by resetPosition(), restarts the intro sprites, centres the player and waits
    // in state 100 for a press.
    if (state == 99) {
      resetSprites();
      playerX = mapWidth / 2 << 8;
      setState(100);
      needsRedraw = true;
    }
    // Ticks run until shouldTick() stops them or stepGame() returns a link, so several ticks may
    // run in one call after a slow frame.
    while (shouldTick() && (result = stepGame()) == -1) {
      // In state 9 the camera scrolls up until it reaches the player's follow position, or the
      // player presses, and then the round starts.
      if (state == 9 && (viewOffsetY <= (playerY >> 8) - cellHeight / 4 || justPressed || justActioned)) {
        restartRound();
      }
    }
    // Soft keys are rebuilt only when a state change has flagged a redraw.
    if (needsRedraw) {
      updateSound();
      needsRedraw = false;
    }
    return result;
  }

  public final void handleKey(int flags, int key) {
    super.handleKey(flags, key);
    if (TimerRenderer.overlayStyle != null) {
      TimerRenderer.overlayStyle.handleKey(flags, key);
    }
  }

  /**
   * Rewinds the shared intro, hint, platform and player animations so their last-frame checks
   * start over.
   */
  private static void resetSprites() {
    ResourceCache.getInstance().getResourceWithMode(458880, false).restartAt(0);
    ResourceCache.getInstance().getResourceWithMode(458882, false).restartAt(0);
    ResourceCache.getInstance().getResourceWithMode(589832, false).restartAt(0);
    ResourceCache.getInstance().getResourceWithMode(655432, false).restartAt(0);
    ResourceCache.getInstance().getResourceWithMode(524329, false).restartAt(0);
  }


  public final void initGame(int selectedStage, int resultLink) {
    super.initGame(selectedStage, resultLink);
  }

  private void startGame() {
    showDialog(font, 115);
    loadLevel();
  }

  /**
   * Places the camera at the bottom centre of the map, clamped to the map, before the intro scroll
   * of state 9 moves it up.
   */
  private void resetPosition() {
    session.index = 0;
    onPlatform = false;
    viewOffsetX = (mapWidth >> 1) - (cellWidth >> 1);
    viewOffsetY = mapHeight - (cellHeight >> 1);
    viewOffsetX = MathUtil.clamp(viewOffsetX, 0, mapWidth - cellWidth);
    viewOffsetY = MathUtil.clamp(viewOffsetY, 0, mapHeight - cellHeight);
    coins = 0;
    setState(99);
    needsRedraw = true;
    showHint = true;
  }

  private void loadLevel() {
    setState(0);
    // The seed depends only on the stage, so each level gets the same obstacle layout every time.
    rng = new Random((selectedStage + 1111) & 0xffff);
    // mapWidth << 7 is the map centre in fixed point, mapWidth / 2 shifted by 8.
    playerX = mapWidth << 7;
    playerY = (cellHeight / 2) << 8;
    bonusCount = 0;
    int spriteId;
    switch (selectedStage) {
      case 1:
        spriteId = 3866633;
        break;
      case 2:
        spriteId = 3866636;
        break;
      case 3:
        spriteId = 3932162;
        break;
      case 4:
        spriteId = 3932165;
        break;
      default:
        spriteId = 3670042;
        break;
    }
    loadWorld(spriteId);
    // Entries are scanned from the end; a tag 5 entry supplies the map size and boost pads, and a
    // tag 3 entry supplies the collectibles.
    TaggedRef[] entries = world.entries;
    for (int i = entries.length - 1; i >= 0; i--) {
      TaggedRef entry;
      if ((entry = entries[i]) == null) {
        continue;
      }
      switch (entry.tag) {
        case 5: {
          MapData mapData = entry.asMapData();
          mapWidth = mapData.width;
          mapHeight = mapData.height;
          // Example: mapHeight 2000 gives 200, then 1800, then 180 pixels per band.
          bandHeight = mapHeight / 10;
          bandHeight *= 9;
          bandHeight /= 10;
          loadBonusItems(mapData.layers);
          break;
        }
        case 3: {
          loadEnemies(entry.asItemList().items);
          break;
        }
      }
    }
    obstacles = new Actor[20];
    Animator sprite = getSprite(458872);
    sprite.restartAt(0);
    int wb = sprite.cycleLength();
    objOffsetX = sprite.getHandle(0).x;
    objOffsetY = sprite.getHandle(0).y;
    objWidth = sprite.getHandle(0).width;
    objHeight = sprite.getHandle(0).height;
    for (int i = 0; i < obstacles.length; i++) {
      obstacles[i] = new Actor();
      // Random.nextInt needs a positive bound, so the map must be more than 600 pixels tall;
      // obstacles never start in the top 500 pixels.
      int startY = randomRange(500, mapHeight - 100);
      int startX;
      // randomBelow(1) returns 0 or 1, so about half the obstacles start on the left moving right
      // and half on the right moving left.
      if (randomBelow(1) == 0) {
        obstacles[i].spriteId = 458872;
        // Deeper obstacles may start further off the map edge: at depth 1000 a left-side obstacle
        // starts between -500 and the centre.
        startX = randomRange(-startY >> 1, mapWidth >> 1);
        obstacles[i].velX = randomRange(300, 1000);
      } else {
        obstacles[i].spriteId = 458871;
        startX = randomRange(mapWidth >> 1, mapWidth + (startY >> 1));
        obstacles[i].velX = -randomRange(300, 1000);
      }
      setItemState(obstacles[i], 0);
      // Adding a random offset to stateTime puts each obstacle at a different animation phase;
      // getItemAge() clamps the negative age this gives.
      obstacles[i].stateTime = obstacles[i].stateTime + randomBelow(wb);
      obstacles[i].x = startX << 8;
      obstacles[i].y = startY << 8;
    }

  }

  /**
   * Creates one boost pad per layer entry at its coordinates, each with a random animation phase.
   */
  private final void loadBonusItems(LayerEntry[] items) {
    bonusItems = new Actor[items.length];
    for (int i = 0; i < bonusItems.length; i++) {
      int spriteId = 524299;
      Animator a = getSprite(spriteId);
      a.seekTo(0);
      int wrappingBoundary = a.cycleLength();
      LayerReader ch = items[i].getValue();
      bonusItems[i] = new Actor();
      bonusItems[i].x = ch.coords[0] << 8;
      bonusItems[i].y = ch.coords[1] << 8;
      bonusItems[i].spriteId = spriteId;
      setItemState(bonusItems[i], 0);
      bonusItems[i].stateTime = bonusItems[i].stateTime + randomBelow(wrappingBoundary);
    }

  }

  /**
   * Creates one collectible per spawn entry; stage 1 uses another sprite, and the catch box is
   * taken from that sprite's frame 0.
   */
  private final void loadEnemies(EnemySpawn[] hazards) {
    enemies = new Actor[hazards.length];
    int spriteId = stage == 1 ? 655414 : 458787;
    for (int i = 0; i < enemies.length; i++) {
      Animator a = getSprite(spriteId);
      a.seekTo(0);
      int wb = a.cycleLength();
      catchWidth = a.getHandle(0).width;
      catchHeight = a.getHandle(0).height;
      catchOffsetX = a.getHandle(0).x;
      catchOffsetY = a.getHandle(0).y;
      Position sp = hazards[i].get();
      enemies[i] = new Actor();
      enemies[i].spriteId = spriteId;
      setItemState(enemies[i], 0);
      enemies[i].stateTime = enemies[i].stateTime + randomBelow(wb);
      enemies[i].x = sp.coords[0] << 8;
      enemies[i].y = sp.coords[1] << 8;
    }

  }

  private void updatePhysics(int delta) {
    // State 3, the boost state, returns to normal falling after 1000 units of elapsed time.
    if (state == 3 && getElapsedTime() > 1000) {
      setState(2);
    }
    int nfx = velocityX * delta >> 8;
    playerX += nfx;
    int nfg = velocityY * delta >> 8;
    playerY += nfg;
    // State 0 keeps the player centred until the start animation reaches its last frame; bit 0x10
    // of inputState is then cleared before falling begins.
    if (state == 0) {
      playerX = mapWidth / 2 << 8;
      if (TimerRenderer.isLast(ResourceCache.getInstance().getResourceWithMode(458880, false))) {
        inputState &= -17;
        setState(1);

      }
    } else if (state == 1 && getElapsedTime() >= 1900) {
      setState(2);
    }
    if (state == 2 || state == 3 || state == 1) {
      // Left takes priority over right; each held tick adds 1280 of sideways speed, while steer
      // ramps 0, 42, 84, 85 and slows the fall.
      if ((inputState & 1) != 0) {
        velocityX -= 1280;
        steer = Math.min(steer + 42, 85);
      } else if ((inputState & 2) != 0) {
        velocityX += 1280;
        steer = Math.min(steer + 42, 85);
      } else {
        steer = 0;
      }
      velocityY -= steer;
      int gravity = 2560;
      velocityY += (gravity * delta) >> 8;
      // Drag removes about 3.6 percent of each velocity per 33 unit tick: 10000 * 28 * 33 / 100 >>
      // 8 gives 360.
      velocityX -= velocityX * 280 / 10 * delta / 100 >> 8;
      velocityY -= velocityY * 280 / 10 * delta / 100 >> 8;
      // Extra downward acceleration grows linearly from 0 at the top to 850 at the bottom of the
      // map, so falls speed up with depth.
      int depthFactor = MathUtil.interpolate(0, 850, playerY >> 8, 0, mapHeight, false);
      velocityY += depthFactor;
      // At either wall the player stops sideways, and that direction's key bit is cleared so the
      // press must be repeated.
      if (playerX < 0) {
        velocityX = 0;
        playerX = 0;
        keyMask &= -2;
      }
      if ((playerX >> 8) + 20 > mapWidth) {
        velocityX = 0;
        playerX = (mapWidth - 20) << 8;
        keyMask &= -3;
      }
      if ((playerY >> 8) + 20 > mapHeight && state != 7) {
        if (!paused) {
          // Landing counts only when the player's left edge is within 30 pixels of the map centre:
          // with mapWidth 240 it must lie strictly between 90 and 150.
          if (playerX < ((mapWidth / 2) + 30) << 8 && playerX > ((mapWidth / 2) - 30) << 8) {
            onPlatform = true;
            setState(7);
            return;
          }
          // A miss vibrates and moves to state 6; while paused the centre test is skipped and
          // state 6 always follows.
          setState(6);
          MainCanvas.vibrate(1500);
          setTimer(1500, 9);
          if (!paused) {

          }
        } else {
          setState(6);
        }
      }
    }
    if (state == 6) {
      if (getElapsedTime() > 1000) {
        setState(5);
      }
      velocityY = 0;
      velocityX = 0;
      steer = 0;
    }
    // State 5 walks the player back toward the centre at 2560 until within 20 pixels, then
    // switches to the landed state 7.
    if (state == 5) {
      steer = 0;
      velocityY = 0;
      if (playerX > ((mapWidth / 2) + 20) << 8) {
        velocityX = -2560;
      } else if (playerX < ((mapWidth / 2) - 20) << 8) {
        velocityX = 2560;
      } else {
        velocityX = 0;
        setState(7);
      }
      playerX += velocityX * delta >> 8;
    }
    // The landed state pins the 20 pixel box centred on the platform and shows the "Finished" text
    // via state 8 after 2000 units.
    if (state == 7) {
      velocityY = 0;
      steer = 0;
      if (!paused) {
        playerX = (mapWidth >> 1) - 10 << 8;
        playerY = mapHeight - 10 << 8;
        if (getElapsedTime() > 2000) {
          setState(8);
        }
      }
      return;
    }
  }

  /**
   * Starts a round from state 0 with the camera at its follow position, and records the tick that
   * times the start animation in drawHud().
   */
  private void restartRound() {
    needsRedraw = true;
    setState(0);
    viewOffsetY = (playerY >> 8) - cellHeight / 4;
    stateStartTick = currentTime;
  }

  /**
   * The camera keeps the player half a screen from the left and a quarter screen from the top,
   * clamped so it never shows outside the map.
   */
  private void updateCamera() {
    switch (state) {
      case 9:
        viewOffsetY -= 30;
        return;

      case 100:
        return;

      default:
        viewOffsetX = (playerX >> 8) - (cellWidth >> 1);
        viewOffsetY = (playerY >> 8) - (cellHeight / 4);
        viewOffsetX = MathUtil.clamp(viewOffsetX, 0, mapWidth - cellWidth);
        viewOffsetY = MathUtil.clamp(viewOffsetY, 0, mapHeight - cellHeight);
        return;
    }
  }

  private void drawLoading(Graphics g) {
    String menu1Str = MainCanvas.loadString(108);
    MainCanvas.loadString(115);
    drawMessage(g, menu1Str, font);
  }

  /**
   * Draw order sets the layering: background bands, boost pads, obstacles, platform, player,
   * collectibles, then HUD on top.
   */
  public final void draw(Graphics g) {
    if (state == 100) {
      drawLoading(g);
      return;
    }
    g.setColor(gradientColors[gradientColors.length - 1]);
    g.fillRect(0, 0, cellWidth, cellHeight);

    // levelBuilt is true only after loadStep(1) has built the level; until then only the basic
    // background is drawn.
    if (!levelBuilt) {


      drawBackground(g);

    } else {

      drawParallax(g);
      drawBonusItems(g);
      drawHazards(g);


      drawCharacter(g);

      if (state != 101) {
        drawPlayer(g);
      }
      drawEnemies(g);
      g.setColor(0);

      drawHud(g);

      // State 8 lasts a single tick before stepGame() moves on to 101, so this text appears for at
      // most one frame.
      if (state == 8) {
        g.setColor(16777215);
        g.drawString("Finished", cellWidth >> 1, cellHeight >> 1, 65);
      }


      if (state == 3 || state == 2) {
        drawProgressBar(g);
      }

    }
  }

  /**
   * Tiles sprite 458883 across the top edge; its getBoundRight() must be positive or the loop
   * never ends.
   */
  private void drawHud(Graphics g) {
    Animator sprite = getSprite(458883);
    for (int x = 0; x < cellWidth; x += sprite.getBoundRight()) {
      sprite.draw(x, 0);
    }

    TimerRenderer.drawTimer(g, score);
    if (state != 101) {
      TimerRenderer.drawScore(g, coins);
    }
    // The hint stays up until its animation reaches its last frame in dismissHint(); it is placed
    // one ninth of the screen above the bottom.
    if (showHint) {
      int offset = cellHeight * 1 / 9;
      Animator hintSprite;
      (hintSprite = ResourceCache.getInstance().getResourceWithMode(458882, false)).seekTo(currentTime - introTick);
      font.drawText(g, MainCanvas.loadString(34), cellWidth >> 1, (cellHeight + hintSprite.getHandle(0).y + hintSprite.getHandle(0).height + hintSprite.getOffsetY()) - offset, 65);
      hintSprite.draw(cellWidth >> 1, cellHeight - offset);
    }
    if (getState() == 0) {
      Animator startSprite;
      (startSprite = ResourceCache.getInstance().getResourceWithMode(458880, false)).seekTo(currentTime - stateStartTick);
      startSprite.draw(cellWidth >> 1, cellHeight >> 1);
    }
    if (state == 101) {
      switch (stage) {
        case 1:
          // Stage 1 adds the collectible deduction back for display: stored 19700 with 3
          // collectibles shows 20000.
          TimerRenderer.drawLabelEx(g, font, session.index + (coins * 100), SaveState.getZero(), session.slot, SaveState.getInvalid(), currentTime - finishTick, true, true);
          return;

        default:
          TimerRenderer.drawLabelFull(g, font, session.index, SaveState.getZero(), session.slot, SaveState.getInvalid(), session.count, currentTime - finishTick, false);
          break;
      }
    }
  }

  /**
   * Obstacles already hit (state 1) are not drawn.
   */
  private void drawHazards(Graphics g) {
    for (int i = 0; i < obstacles.length; i++) {
      if (obstacles[i].state != 1) {
        int px = obstacles[i].x >> 8;
        int py = obstacles[i].y >> 8;
        int x = px - viewOffsetX;
        int y = py - viewOffsetY;
        drawSprite(g, obstacles[i].spriteId, x, y, getItemAge(obstacles[i]));
      }
    }

  }

  private void drawPlayer(Graphics g) {
    if (state == 9) {
      return;
    }
    // Adding 10 moves from the box corner to its centre, where the player sprite is anchored.
    int x = (playerX >> 8) + timerBarWidth;
    int y = (playerY >> 8) + timerBarFill;
    x += 10;
    y += 10;
    // Pose 0 is falling, pose 1 is moving up; state-based poses below override both.
    int spriteId = spriteIdTable[0][0][0];
    if (velocityY < 0) {
      spriteId = spriteIdTable[0][1][0];
    }
    if (state == 3) {
      spriteId = spriteIdTable[0][2][0];
    } else if (state == 0) {
      spriteId = spriteIdTable[0][3][0];
    } else if (state == 1) {
      spriteId = spriteIdTable[0][7][0];
    } else if (state == 6) {
      if (playerX > (mapWidth / 2) << 8) {
        spriteId = spriteIdTable[0][9][0];
      } else {
        spriteId = spriteIdTable[0][8][0];
      }
    } else if (state == 8) {
      spriteId = spriteIdTable[0][6][0];
    } else if (state == 5) {
      if (velocityX > 0) {
        spriteId = spriteIdTable[0][4][0];
      } else if (velocityX < 0) {
        spriteId = spriteIdTable[0][5][0];
      } else {
        spriteId = spriteIdTable[0][6][0];
      }
    } else if (state == 7) {
      spriteId = spriteIdTable[0][6][0];
    }
    Animator sprite = getSprite(spriteId);
    sprite.seekTo(getElapsedTime());
    sprite.paint(g, x - viewOffsetX, y - viewOffsetY);
  }

  /**
   * Draws an edge marker whose horizontal position mirrors the player's offset from the landing
   * centre, scaled to the screen.
   */
  private void drawProgressBar(Graphics g) {
    // Example: cellWidth 240, mapWidth 480 and player at 360 give an offset of 120 and a marker at
    // 120 - 60 = 60.
    int px = cellWidth / 2 - (((playerX >> 8) - mapWidth / 2) * cellWidth / mapWidth);
    int py = cellHeight;
    int dist = Math.abs((playerX >> 8) - mapWidth / 2);
    int i = 0;
    // The marker frame shows closeness to the landing centre: under 50 pixels, under 150, or
    // farther.
    if (dist < 50) {
      i = 0;
    } else if (dist < 150) {
      i = 1;
    } else {
      i = 2;
    }
    Animator sprite = getSprite(458799);
    sprite.seekTo(currentTime);
    sprite.restartAt(i);
    int width2 = sprite.getBoundRight() / 2;
    // Keeps the whole marker sprite on screen by shifting it inward by any overflow past either
    // edge.
    if (px - width2 < 0) {
      px += width2 - px;
    }
    if (px + width2 > cellWidth) {
      px -= width2 - (cellWidth - px);
    }
    sprite.paint(g, px, py);
    FrameInfo frame = sprite.getHandle(0);
    // The number is the pixel distance left between the player's top and the map bottom.
    TimerRenderer.drawNumber(g, mapHeight - (playerY >> 8), getSprite(589840), px, (py - sprite.getBoundBottom()) + frame.height * 1 / 3, true);
    g.setColor(16711680);
    g.fillRect(px, py, 5, 5);
  }

  /**
   * Draws the landing platform at the bottom centre of the map, with its sprite chosen by
   * onPlatform.
   */
  private void drawCharacter(Graphics g) {
    int pX = mapWidth / 2;
    int pY = mapHeight;
    int screenX = pX - viewOffsetX;
    int screenY = pY - viewOffsetY;
    Animator platformSprite;
    if (onPlatform) {
      platformSprite = getSprite(655401);
    } else {
      platformSprite = getSprite(458800);

    }
    platformSprite.seekTo(currentTime);
    platformSprite.paint(g, screenX + timerBarWidth, screenY + timerBarFill);
  }

  private void drawEnemies(Graphics g) {
    for (int i = 0; i < enemies.length; i++) {
      if (enemies[i].state == 2) {
        continue;
      }
      int px = enemies[i].x >> 8;
      int py = enemies[i].y >> 8;
      int x = px - viewOffsetX;
      int y = py - viewOffsetY;

      // Collectibles are drawn only when their catch box overlaps the screen; collected ones in
      // state 2 are skipped.
      if (CollisionUtil.rectsOverlap(0, 0, cellWidth, cellHeight, x + catchOffsetX, y + catchOffsetY, catchWidth, catchHeight)) {
        drawSprite(g, enemies[i].spriteId, x, y, getItemAge(enemies[i]));

      }
    }

  }

  private void drawParallax(Graphics g) {
    // Maps the camera range onto a smaller background range so the bands scroll slower than the
    // map.
    bgOffsetX = MathUtil.interpolate(0, cellWidth - 280, viewOffsetX, 0, mapWidth - cellWidth, false);
    bgOffsetY = MathUtil.interpolate(0, cellHeight - 10 * bandHeight, viewOffsetY, 0, mapHeight - cellHeight, false);
    for (int i = 0; i < 10; i++) {
      int y = i * bandHeight + bgOffsetY;

      if (CollisionUtil.rectsOverlap(0, y, cellWidth, bandHeight, 0, 0, cellWidth, cellHeight)) {
        // Band i blends colour i into colour i + 1, so ten bands use all eleven colours.
        CollisionUtil.drawGradientBox(g, gradientColors[i], gradientColors[i + 1], timerBarWidth, y + timerBarFill, cellWidth, bandHeight, 0, 10);

      }
    }


    for (int i = 0; i < 10; i++) {
      int y = i * bandHeight + bgOffsetY;
      int x = bgOffsetX - 0;
      drawSprite(g, digitSpriteIds[i], x + timerBarWidth, y + bandHeight + timerBarFill, currentTime);
    }

  }

  private void drawBonusItems(Graphics g) {
    for (int i = 0; i < bonusItems.length; i++) {
      if (bonusItems[i].state != 2) {
        int px = bonusItems[i].x >> 8;
        int py = bonusItems[i].y >> 8;
        int x = px - (viewOffsetX - timerBarWidth);
        int y = py - (viewOffsetY - timerBarFill);
        drawSprite(g, bonusItems[i].spriteId, x, y, getItemAge(bonusItems[i]));
      }
    }

  }

  /**
   * Touching an uncollected item adds a collectible, switches it to its pickup animation (state 1)
   * and removes it (state 2) once that animation ends.
   */
  private void updateEnemies() {
    int pX = playerX >> 8;
    int pY = playerY >> 8;
    int bW = catchWidth;
    int bH = catchHeight;
    for (int i = 0; i < enemies.length; i++) {
      if (enemies[i].state == 0) {
        int px = enemies[i].x >> 8;
        int py = enemies[i].y >> 8;
        px -= (catchWidth >> 1);
        py -= (catchHeight >> 1);
        if (Collision.intersects(pX, pY, 20, 20, px, py, bW, bH)) {
          coins++;
          enemies[i].spriteId = 458855;
          setItemState(enemies[i], 1);
          resetBonus();
          if (!paused) {
            int playAudio2 = 0;

          }
        }
      } else if (enemies[i].state == 1) {
        Animator sprite;
        (sprite = ResourceCache.getInstance().getResourceWithMode(458855, false)).seekTo(getItemAge(enemies[i]));
        if (TimerRenderer.isLast(sprite)) {
          enemies[i].state = 2;
        }
      }
    }

  }

  private void dismissHint(int dH) {
    if (TimerRenderer.isLast(ResourceCache.getInstance().getResourceWithMode(458882, false))) {
      showHint = false;
    }
    addBonus(dH);
  }

  /**
   * A boost pad is hit when the player box overlaps a 60 by 40 box centred on it; the hit adds
   * 10000 of downward speed and enters the boost state 3.
   */
  private void updateBonusItems() {
    int playerWidth = playerX >> 8;
    int playerHeight = playerY >> 8;
    for (int i = 0; i < bonusItems.length; i++) {
      if (bonusItems[i].state == 0) {
        int bonusWidth = bonusItems[i].x >> 8;
        int bonusHeight = bonusItems[i].y >> 8;
        bonusWidth -= 30;
        bonusHeight -= 20;
        if (Collision.intersects(playerWidth, playerHeight, 20, 20, bonusWidth, bonusHeight, 60, 40)) {
          bonusCount++;
          velocityY += 10000;
          setState(3);
          bonusItems[i].spriteId = 524298;
          setItemState(bonusItems[i], 1);
          if (!paused) {
            int playAudio2 = 0;

          }
        }
      } else if (bonusItems[i].state == 1) {
        Animator sprite;
        (sprite = ResourceCache.getInstance().getResourceWithMode(bonusItems[i].spriteId, false)).seekTo(getItemAge(bonusItems[i]));
        if (TimerRenderer.isLast(sprite)) {
          bonusItems[i].state = 2;
        }
      }
    }

  }

  /**
   * Records the current tick so getItemAge() can time the item's animation from this change.
   */
  private void setItemState(Actor item, int state) {
    item.state = state;
    item.stateTime = currentTime;
  }

  private int getItemAge(Actor item) {
    int delta;
    if ((delta = currentTime - item.stateTime) < 0) {
      delta = 0;
    }
    return delta;
  }

  /**
   * Returns a value from 0 to bound inclusive, since bound is incremented first; a negative bound
   * gives 0.
   */
  private int randomBelow(int bound) {
    if (++bound <= 0) {
      return 0;
    } else {
      return java.lang.Math.abs(rng.nextInt()) % bound;
    }
  }

  /**
   * Returns a value from low inclusive to high exclusive; high must exceed low or Random.nextInt
   * throws.
   */
  private int randomRange(int low, int high) {
    return low + rng.nextInt(high - low);
  }

  /**
   * Sets the soft keys that update() maps to actions: 53 in state 100 and 50 in state 101; state 9
   * sets 14 and then also the exit key 9 that every other state gets.
   */
  private void updateSound() {
    MainCanvas.clearSoftKeys();
    switch (state) {
      case 9:
        MainCanvas.setSoftKeys(14, 1);
        break;

      case 100:
        MainCanvas.setSoftKeys(53, 1);
        return;
      case 101:
        MainCanvas.setSoftKeys(50,1);
        return;

    }
    MainCanvas.setSoftKeys(9, 0);
  }

  /**
   * Drops level data and releases cached resources; levelBuilt is reset so the next loadStep(1)
   * rebuilds the level.
   */
  public final void onUpdate() {
    levelBuilt = false;
    currentLayer = null;
    rng = null;
    world = null;
    bonusItems = null;
    enemies = null;
    obstacles = null;
    ResourceCache.getInstance().releaseAll();
  }
}
