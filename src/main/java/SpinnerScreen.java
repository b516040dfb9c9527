/*
 * Runs a fixed-step minigame in which the player sprite's heading turns on its own and a press
 * launches the player along that heading through a tile map whose wall and diagonal tiles reflect
 * its velocity. loadStep builds the level once, update feeds frame time into 33 ms calls to tick,
 * and tick runs camera, physics, pickups and boost in that order. State 100 waits for a key, state
 * 2 plays an intro overlay, state 3 counts the score timer, state 4 begins when the player moves
 * above the topmost marker row, and state 101 shows results and returns resultLink on a press.
 * draw renders from the same shared vectors and counters.
 */
import javax.microedition.lcdui.Graphics;

public final class SpinnerScreen extends GameEngine implements Minigame {
  private int startTime;
  private int endTime;
  private TextStyle textStyle;
  private boolean showLabel;

  /**
   * Painted while boostTimer is positive; idleSprite is painted otherwise. Both are fetched in
   * load step 2 from spriteIds.
   */
  private Animator activeSprite;
  private Animator idleSprite;

  /**
   * Player position in fixed point world pixels; each step adds velocity times dt/1000 to it.
   */
  public Vec2 position;
  public Vec2 velocity;
  /**
   * Eases toward a point ahead of the player; its integer part becomes the view offset.
   */
  public Vec2 camera;
  /**
   * Work vectors reused by updateCamera each step; scratchB keeps its value from one call into the
   * next.
   */
  public Vec2 scratchA;
  public Vec2 scratchB;
  /**
   * Look-ahead point 25 pixels along the velocity, used by updatePhysics to choose the tile to
   * test.
   */
  public Vec2 probe;
  /**
   * Lowest row holding marker tile 458852; the player spawns on it.
   */
  public int lastRow;
  public int spawnColumn;
  /**
   * Topmost marker row; moving above it ends the run.
   */
  public int firstRow;
  /**
   * Fixed point drag per second, reset to 0.9 each physics step and raised to 2.5 while the probe
   * is on tile 589848.
   */
  public int friction;

  /**
   * Set by setDifficulty and passed to loadWorld as the world id.
   */
  private int themeColor;
  private int tileWidth;
  private int tileHeight;

  /**
   * Milliseconds left in the current boost; while positive the heading stops turning.
   */
  private int boostTimer;
  /**
   * Direction the heading turns between boosts; each boost flips it, as does each bounce during a
   * boost.
   */
  private boolean facingLeft;
  /**
   * Heading, kept in 0 to 65536 by tick; angle >> 12 gives one of 16 sectors.
   */
  private int angle;

  private int scoreTimer;
  private int collected;
  private Actor[] actors;

  /**
   * Box of handle 0 of the actor sprite, shared by every actor for drawing and collision.
   */
  private int spriteLeft;
  private int spriteTop;
  private int spriteWidth;
  private int spriteHeight;

  /**
   * Element [0][0][0] is the idle sprite id and [0][1][0] the active one.
   */
  public int[][][] spriteIds = {
       {{655454}, {655438}},
       {{-1}, {-1}}
  };

  public SpinnerScreen(TextStyle textStyle) {
    this.textStyle = textStyle;
    // Cleared so the first loading pass builds the level.
    levelBuilt = false;
  }

  private void drawPlayerSprite(Graphics graphics) {
    // angle >> 12 maps the heading to 16 sectors, adding 8 turns it half a turn, and the wraps
    // keep 0 to 15. Example: angle 40000 gives 9, then 17, wrapped to 1; angle 65536 gives 16,
    // then 24, wrapped to 8.
    int heading = angle >> 8 >> 4;
    heading += 8;
    if (heading > 15) heading -= 16;
    if (heading < 0) heading += 16;
    int orthoHeading = heading;

    // World minus view offset, plus half the cell, so the view offset sits at the cell centre.
    int drawX = (cellWidth >> 1) + (FixedMath.toInt(position.posX) - viewOffsetX);
    int drawY = (cellHeight >> 1) + (FixedMath.toInt(position.posY) - viewOffsetY);

    // The sector is passed to restartAt before each paint; a sprite with no tracks is not drawn.
    if (boostTimer > 0) {
      if (activeSprite.getTrackCount() > 0) {
        activeSprite.restartAt(orthoHeading);

        activeSprite.paint(graphics, drawX, drawY);
      }
    } else if (idleSprite.getTrackCount() > 0) {
      idleSprite.restartAt(orthoHeading);

      idleSprite.paint(graphics, drawX, drawY);
    }
  }

  /**
   * tiles is row-major, index row * columns + col; each tile's duration field holds the sprite id
   * drawn, and null cells or id -1 are skipped.
   */
  private void drawTileLayer(Graphics graphics, ImageResource[] tiles, int columns, int rows) {
    for (int row = 0; row < rows; row++) {
      for (int col = 0; col < columns; col++) {
        ImageResource tile = tiles[row * columns + col];

        if (tile == null) continue;

        int drawId = tile.duration;
        int drawX = col * tileWidth - viewOffsetX + (cellWidth >> 1);
        int drawY = row * tileHeight - viewOffsetY + (cellHeight >> 1);

        if (drawId != -1) {
          drawSprite(graphics, drawId, drawX, drawY, currentTime);
        }
      }
    }
  }

  /**
   * Clamped at 0 because tick resets currentTime to 0 on leaving state 100, which can leave
   * stateTime ahead of it.
   */
  private int ticksSince(Actor actor) {
    int ticks = currentTime - actor.stateTime;
    if (ticks < 0) ticks = 0;
    return ticks;
  }

  /**
   * Actors in state 2 have finished their pickup animation and are hidden; others are drawn from
   * their centre minus half the shared sprite size.
   */
  private void drawActors(Graphics graphics) {
    if (actors == null) return;
    for (int index = 0; index < actors.length; index++) {
      if (actors[index].state == 2) continue;

      int x = actors[index].x - viewOffsetX + (cellWidth >> 1);
      int y = actors[index].y - viewOffsetY + (cellHeight >> 1);

      int left = x - (spriteWidth >> 1);
      int top = y - (spriteHeight >> 1);

      drawSprite(graphics, actors[index].spriteId, left, top, ticksSince(actors[index]));
    }
  }

  private void drawTitle(Graphics graphics) {
    String label = MainCanvas.loadString(112);
    MainCanvas.loadString(119);
    drawMessage(graphics, label, textStyle);
  }

  public final void draw(Graphics graphics) {
    if (state == 100) { drawTitle(graphics); return; }

    graphics.setColor(14412793);
    graphics.fillRect(cellX, cellY, cellWidth, cellHeight);
    if (!levelBuilt) {
      drawBackground(graphics);
      return;
    }
    if (world == null) return;

    TaggedRef[] entries = world.entries;
    int tileX = 0;
    int tileY = 0;
    // Entries run last to first; tag 9 is a tile layer and tag 10 draws nothing here.
    for (int index = entries.length-1; index >= 0; index--) {
    TaggedRef entry = entries[index];
    switch (entry.tag) {
      case 9: {
        TileMap2 tileMap = entry.asTileMap2();
        drawTileLayer(graphics, tileMap.tiles, tileMap.width, tileMap.height);
      } break;
      case 10: break;
    }
    }

    drawActors(graphics);

    drawPlayerSprite(graphics);
    Animator water = getSprite(589835);
    // Tiles the water sprite across the cell on the firstRow line, stepping by its right bound and
    // running half a step past the edge.
    for (int bx = 0; bx <= cellWidth + (water.getBoundRight() >> 1); bx += water.getBoundRight()) {
      water.seekTo(currentTime);
      water.paint(graphics, bx, firstRow * tileHeight - viewOffsetY + (cellHeight >> 1));
    }

    Animator barrier = getSprite(458883);
    for (int bx = 0; bx < cellWidth; bx += barrier.getBoundRight()) {
      barrier.draw(bx, 0);
    }

    // showLabel is set by startRound and cleared in update once this animation reaches its last
    // frame.
    if (showLabel) {
      Animator label = ResourceCache.getInstance().getResourceWithMode(524289, false);
      label.seekTo(currentTime - startTime);
      int labelY = cellHeight + label.getHandle(0).y + label.getHandle(0).height + label.getOffsetY();
      textStyle.drawText(graphics, MainCanvas.loadString(34), cellWidth >> 1, labelY, 65);
      label.draw(cellWidth >> 1, cellHeight);
    }

    // tick stays in state 2 until this overlay reaches its last frame.
    if (state == 2) {
      Animator overlay = ResourceCache.getInstance().getResourceWithMode(458880, false);
      overlay.seekTo(currentTime);
      overlay.draw(cellWidth >> 1, cellHeight >> 1);
    }

    TimerRenderer.drawTimer(graphics, scoreTimer);

    if (state == 101) {
      switch (stage) {
        // On entering state 101 in stage 1, tick took collected * 100 off session.index; this sum
        // passes the value before that deduction.
        case 1: TimerRenderer.drawLabelEx(graphics, textStyle, session.index + collected * 100, SaveState.getZero(), session.slot, SaveState.getInvalid(), currentTime - endTime, true, true); break;
        default: TimerRenderer.drawLabelFull(graphics, textStyle, session.index, SaveState.getZero(), session.slot, SaveState.getInvalid(), session.count, currentTime - endTime, false); break;
      }
    }

    // The pickup count is shown in every state except results.
    if (state != 101) TimerRenderer.drawScore(graphics, collected);
  }

  public final void initGame(int selectedStage, int resultLink) {
    super.initGame(selectedStage, resultLink);
  }

  /**
   * Shows dialog 119, clears pickups, rewinds the label animation, loads the world, places the
   * player, zeroes the timer, then waits in state 100.
   */
  private void resetLevel() {
    showDialog(textStyle, 119);
    collected = 0;
    actors = null;
    ResourceCache.getInstance().getResourceWithMode(524289, false).restartAt(0);
    // The selected stage chooses the difficulty colour, and that colour is also the world id passed
    // to loadWorld. This call must come before initPhysics, which reads spawnColumn, lastRow and
    // the tile size set here.
    loadLevel(this.selectedStage);
    initPhysics();
    scoreTimer = 0;
    setState(100);
  }

  /**
   * Maps difficulty 0 to 4 to a fixed world id; any other value is returned unchanged as the id.
   */
  private int setDifficulty(int difficulty) {
    themeColor = difficulty;
    if (themeColor == 0) themeColor = 3866626;
    else if (themeColor == 1) themeColor = 3997713;
    else if (themeColor == 2) themeColor = 3997704;
    else if (themeColor == 3) themeColor = 3997707;
    else if (themeColor == 4) themeColor = 3997710;
    return themeColor;
  }

  /**
   * The parameter named width receives the selected stage. Tile size comes from the bounds of
   * sprite 458844.
   */
  private void loadLevel(int width) {
    tileWidth = ResourceCache.getInstance().getResource(458844).getBoundRight();
    tileHeight = ResourceCache.getInstance().getResource(458844).getBoundBottom();
    ResourceCache.getInstance().getResource(458844);
    loadWorld(setDifficulty(width));

    TaggedRef[] entries = world.entries;
    for (int index = 0; index < entries.length; index++) {
    TaggedRef entry = entries[index];
    switch (entry.tag) {
      case 9: {
        TileMap2 tileMap = entry.asTileMap2();
        ImageResource[] tiles = tileMap.tiles;
        mapWidth = FixedMath.toFixed(tileMap.width);
        mapHeight = FixedMath.toFixed(tileMap.height);
        // The start values let the first marker found set both rows; a map with no marker tile
        // leaves firstRow at 999 and lastRow at 0.
        lastRow = 0;
        firstRow = 999;
        int minCol = 1000;
        int maxCol = 0;
        int columns = tileMap.width;

        // Index t lies in row t / columns.
        for (int t = 0; t < tiles.length; t++) {
          if (tiles[t] != null && tiles[t].duration == 458852) {
            if (firstRow > t / columns) firstRow = t / columns;
            if (lastRow < t / columns) lastRow = t / columns;
          }
        }
        // Only lastRow is scanned for the leftmost and rightmost marker columns.
        for (int t = lastRow * columns; t < lastRow * columns + columns; t++) {
          if (tiles[t] != null && tiles[t].duration == 458852) {
            if (t - lastRow * columns < minCol) minCol = t - lastRow * columns;
            if (t - lastRow * columns > maxCol) maxCol = t - lastRow * columns;
          }
        }
        // Spawn sits one column past the middle. Example: markers in columns 3 to 7 give 3 + 2 + 1
        // = 6. With no markers on the row the start values give 501.
        spawnColumn = minCol + (maxCol - minCol) / 2 + 1;
      } break;
      case 10: {
        ElementList list = entry.asElementList();
        int length = list.elements.length;
        actors = new Actor[length];
        // Stage 1 uses sprite 655414, every other stage 458787.
        int spriteKind = (stage == 1) ? 655414 : 458787;
        for (int actorIndex = 0; actorIndex < length; actorIndex++) {
          // Each pass reads handle 0 of the same sprite, so the shared box fields hold one box for
          // all actors.
          Animator sprite = getSprite(spriteKind);
          sprite.seekTo(0);
          spriteLeft = sprite.getHandle(0).x;
          spriteTop = sprite.getHandle(0).y;
          spriteWidth = sprite.getHandle(0).width;
          spriteHeight = sprite.getHandle(0).height;
          Action action = list.elements[actorIndex].getValue();
          actors[actorIndex] = new Actor();
          actors[actorIndex].spriteId = spriteKind;
          setActorState(actors[actorIndex], 0);
          actors[actorIndex].stateTime = actors[actorIndex].stateTime;
          // Element sizes are in fiftieths of a tile, with y shifted up by 40. Example: size {100,
          // 90} and 24 pixel tiles give x 48 and y 24.
          actors[actorIndex].x = (action.size[0] * tileWidth) / 50;
          actors[actorIndex].y = ((action.size[1] - 40) * tileHeight) / 50;
        }
      } break;
    }
  }
  }

  /**
   * Places the player on the spawn tile at rest, starts the camera there and applies the view
   * offset at once; update also calls this on key 23 to respawn.
   */
  private void initPhysics() {
    position = new Vec2(FixedMath.toFixed(tileWidth * spawnColumn), FixedMath.toFixed(tileHeight * lastRow));
    velocity = new Vec2(FixedMath.toFixed(0), FixedMath.toFixed(0));
    camera = new Vec2(position);
    scratchA = new Vec2(position);
    scratchB = new Vec2(FixedMath.toFixed(0), FixedMath.toFixed(0));
    probe = new Vec2(FixedMath.toFixed(0), FixedMath.toFixed(0));
    setViewOffset(FixedMath.toInt(camera.posX), FixedMath.toInt(camera.posY));
    friction = FixedMath.ratio(900, 1000);
    angle = 0;
  }

  /**
   * Recording currentTime lets ticksSince time the animation from the state change.
   */
  private void setActorState(Actor actor, int state) {
    actor.state = state;
    actor.stateTime = currentTime;
  }

  /**
   * Untouched actors (state 0) hit by the active sprite's boxes at the player position switch to
   * sprite 458855, state 1, add a pickup and reset the bonus; state 1 actors move to state 2 when
   * that animation reaches its last frame.
   */
  private void updateActors() {
    if (actors == null) return;
    for (int index = 0; index < actors.length; index++) {
      Actor actor = actors[index];
      int actorX = actor.x + spriteLeft;
      int actorY = actor.y + spriteTop;

      if (actor.state == 0 && CollisionUtil.collidesWithBoxes(actorX, actorY, spriteWidth, spriteHeight, activeSprite, FixedMath.toInt(position.posX), FixedMath.toInt(position.posY))) {
        actor.spriteId = 458855;

        setActorState(actor, 1);
        collected++;

        resetBonus();
        if (!paused) {
          int ignored = 0;
        }
      }
      else if (actor.state == 1) {
        Animator sprite = getSprite(458855);
        sprite.seekTo(ticksSince(actor));

        if (sprite.frameIndex == sprite.frameCount() - 1) {
          actor.state = 2;
        }
      }
    }
  }

  /**
   * Asks for 100 load steps until the level is built, then none.
   */
  public final int getLoadSteps() {
    if (!levelBuilt) return 100;
    return 0;
  }

  public final void loadStep(int step) {
    switch (step) {
      // Step 1 builds the level only once. The levelBuilt flag is set then.
      case 1: if (!levelBuilt) {
        resetLevel();
        startRound();
        levelBuilt = true;
      }
      return;

      // Step 2 fetches both player sprites and registers the id list with the cache, then sorts
      // it.
      case 2: activeSprite = getSprite(spriteIds[0][1][0]);
        idleSprite = getSprite(spriteIds[0][0][0]);
        ResourceCache.getInstance().appendIds(new int[]{589857, 589856, 524308, 524305, 524310, 524307, 524309, 524304, 524328, 524331, 524333, 524330, 524325, 524334, 458803, 458802, 458804, 458805, 655454, 589853, -1, 589846, 655438, 589845, 589855, 589849, -1, -1, -1, -1, -1, -1, -1, -1, -1, 524335, -1, -1, 589835, 458883, 524289, 458880, 458844, 655414, 458787, 458855, 458851, 458839, 458840, 458845, 458846, 458841, 458842, 458850, -1, -1, -1, -1, 458852, 458847, 458848, 458849, 458843, 589848, -1, -1, -1, -1, 655385, 655384, 524293, 458881, 458879, -1, -1, 524329});
        ResourceCache.getInstance().sortIds();
      return;
    }

    // Every other step number goes to the cache preload.
    ResourceCache.getInstance().preload(step);
    return;
  }

  /**
   * Treats angleOf as a fraction of a turn, with y negated so up is positive, and scales it to 0
   * to 65536. Example: half a turn gives 128, shifted to 32768.
   */
  private int computeFacingAngle() {
    return FixedMath.toInt(FixedMath.multiply(MathUtil.angleOf(velocity.posX, -velocity.posY, true, false), FixedMath.toFixed(256))) << 8;
  }

  /**
   * Reflects velocity about unit normal n by v - 2(v·n)n; 0.7071 gives diagonal normals. Example:
   * v (1, 0), n (0.7071, 0.7071) gives dot 0.7071 and v (0, -1).
   */
  private void bounceOff(int nx, int ny) {
    int dot = FixedMath.multiply(velocity.posX, nx) + FixedMath.multiply(velocity.posY, ny);
    int reflectX = FixedMath.multiply(nx, dot) << 1;
    int reflectY = FixedMath.multiply(ny, dot) << 1;
    velocity.posX -= reflectX;
    velocity.posY -= reflectY;
  }

  /**
   * dx and dy are the probe offset from the tile's top-left corner. Full-side tiles always count
   * as contact; each diagonal tile tests one side of its diagonal, for example 458848 needs dx +
   * dy below tileWidth, so (5, 10) on a 24 pixel tile hits.
   */
  private boolean canPass(int dx, int dy, int tile) {
    // A probe exactly on the corner counts as no contact.
    if (dx == 0 && dy == 0) return false;
    if (tile == 458839 || tile == 458845 || tile == 458840 || tile == 458846 || tile == 458842 || tile == 458841 || tile == 458850 || tile == 655385) return true;
    if (tile == 458848) {
      if (dx + dy < tileWidth) return true;
      return false;
    } else if (tile == 458847) {
      if (tileWidth - dx + dy > tileWidth) return true;
      return false;
    } else if (tile == 458843) {
      if (tileWidth - dx + dy < tileWidth) return true;
      return false;
    } else if (tile == 458849) {
      if (dx + dy > tileWidth) return true;
      return false;
    }
    return false;
  }

  /**
   * Tests only the one tile under the probe in each tile layer, reflects velocity when the probe
   * is inside its solid part while moving toward it, then integrates motion, applies drag and
   * checks for the finish.
   */
  private void updatePhysics(int dt) {
    if (world == null) return;
    friction = FixedMath.ratio(900, 1000);
    TaggedRef[] entries = world.entries;
    int tileX = 0;
    int tileY = 0;

    for (int index = entries.length-1; index >= 0; index--) {
    TaggedRef entry = entries[index];
    switch (entry.tag) {
      case 9: {
        TileMap2 tileMap = entry.asTileMap2();
        col: {
        ImageResource[] tiles = tileMap.tiles;
        int columns = tileMap.width;
        int rows = tileMap.height;
        probe.set(velocity);
        probe.normalize();
        probe.multiplyBy(FixedMath.toFixed(25));
        int col = FixedMath.toInt(position.posX + probe.posX) / tileWidth;
        int row = FixedMath.toInt(position.posY + probe.posY) / tileHeight;

        // A probe off the map ends the whole step without moving the player.
        if (row < 0 || col < 0 || col >= columns || row >= rows) {
          return;
        }

        ImageResource tile = tiles[row * columns + col];
        probe.add(position);
        // Makes the probe relative to the tested tile's top-left corner.
        probe.subtractXY(FixedMath.toFixed((col) * tileWidth), FixedMath.toFixed((row) * tileHeight));

        if (tile == null) break col;

        int kind = tile.duration;
        // 458839 reflects only leftward motion and 458846 only rightward; the diagonal kinds
        // bounce only when the direction, in eighths of a turn, points into their face.
        if (kind == 458839) {
          if (velocity.posX < 0 && canPass(FixedMath.toInt(probe.posX), FixedMath.toInt(probe.posY), kind)) {
            velocity.posX = -velocity.posX;
            if (boostTimer > 0) {
              angle = computeFacingAngle();
              facingLeft = !facingLeft;
            }
          }
          break col;
        }
        if (kind == 458848 || kind == 458845) {
          int slope = MathUtil.angleOf(velocity.posX, -velocity.posY, true, false);
          if ((slope <= FixedMath.ratio(1, 8) || slope >= FixedMath.ratio(5, 8)) && canPass(FixedMath.toInt(probe.posX), FixedMath.toInt(probe.posY), kind)) {
            bounceOff(FixedMath.ratio(7071, 10000), FixedMath.ratio(7071, 10000));
            if (boostTimer > 0) {
              angle = computeFacingAngle();
              facingLeft = !facingLeft;
            }
          }
          break col;
        }
        if (kind == 458847 || kind == 458840) {
          int slope = MathUtil.angleOf(velocity.posX, -velocity.posY, true, false);
          if (slope > FixedMath.ratio(3, 8) && slope < FixedMath.ratio(7, 8) && canPass(FixedMath.toInt(probe.posX), FixedMath.toInt(probe.posY), kind)) {
            bounceOff(FixedMath.ratio(7071, 10000), FixedMath.ratio(-7071, 10000));
            if (boostTimer > 0) {
              angle = computeFacingAngle();
              facingLeft = !facingLeft;
            }
          }
          break col;
        }
        if (kind == 458846) {
          if (velocity.posX > 0 && canPass(FixedMath.toInt(probe.posX), FixedMath.toInt(probe.posY), kind)) {
            velocity.posX = -velocity.posX;
            if (boostTimer > 0) {
              angle = computeFacingAngle();
              facingLeft = !facingLeft;
            }
          }
          break col;
        }
        if (kind == 458843 || kind == 458842) {
          int slope = MathUtil.angleOf(velocity.posX, -velocity.posY, true, false);
          if ((slope <= FixedMath.ratio(3, 8) || slope >= FixedMath.ratio(7, 8)) && canPass(FixedMath.toInt(probe.posX), FixedMath.toInt(probe.posY), kind)) {
            bounceOff(FixedMath.ratio(-7071, 10000), FixedMath.ratio(7071, 10000));
            if (boostTimer > 0) {
              angle = computeFacingAngle();
              facingLeft = !facingLeft;
            }
          }
          break col;
        }
        if (kind == 458849 || kind == 458841) {
          int slope = MathUtil.angleOf(velocity.posX, -velocity.posY, true, false);
          if (slope > FixedMath.ratio(1, 8) && slope < FixedMath.ratio(5, 8) && canPass(FixedMath.toInt(probe.posX), FixedMath.toInt(probe.posY), kind)) {
            bounceOff(FixedMath.ratio(-7071, 10000), FixedMath.ratio(-7071, 10000));
            if (boostTimer > 0) {
              angle = computeFacingAngle();
              facingLeft = !facingLeft;
            }
          }
          break col;
        }
        // 458850 reflects upward motion and 655385 downward; both re-aim the heading even outside
        // a boost.
        if (kind == 458850) {
          if (velocity.posY < 0 && canPass(FixedMath.toInt(probe.posX), FixedMath.toInt(probe.posY), kind)) {
            velocity.posY = -velocity.posY;
            angle = computeFacingAngle();
          }
          break col;
        }
        if (kind == 655385) {
          if (velocity.posY > 0 && canPass(FixedMath.toInt(probe.posX), FixedMath.toInt(probe.posY), kind)) {
            velocity.posY = -velocity.posY;
            angle = computeFacingAngle();
          }
          break col;
        }
        if (kind == 589848) {
          friction = FixedMath.ratio(2500, 1000);

        }
        }
      } break;
      case 10: break;
    }
    }

    // Example: friction 0.9 and dt 33 give drag about 0.03, so velocity loses about 3% per step,
    // or about 8% on tile 589848. Speeds under 1 pixel per second on both axes snap to zero.
    if (velocity.posX != 0 || velocity.posY != 0) {
      position.posX += FixedMath.divide(FixedMath.multiply(velocity.posX, dt), 1000);
      position.posY += FixedMath.divide(FixedMath.multiply(velocity.posY, dt), 1000);
      int drag = FixedMath.divide(FixedMath.multiply(friction, dt), 1000);
      velocity.posX = velocity.posX - FixedMath.multiply(velocity.posX, drag);
      velocity.posY = velocity.posY - FixedMath.multiply(velocity.posY, drag);

      if (velocity.posX < FixedMath.toFixed(1) && velocity.posX > FixedMath.toFixed(-1) && velocity.posY < FixedMath.toFixed(1) && velocity.posY > FixedMath.toFixed(-1)) {
        velocity.posX = 0;
        velocity.posY = 0;
      }
    }

    // Moving above firstRow ends the run: in state 3 the score timer is saved, the pickup count is
    // saved and state 4 begins; excluding state 101 stops it from firing again.
    if (position.posY < FixedMath.toFixed(firstRow * tileHeight) && state != 101) {
      endTime = currentTime;
      if (!paused && state == 3) session.index = scoreTimer;
      session.level = collected;

      if (state != 4 && !paused) setState(4);
    }
    if (!paused) {
      setViewOffset(FixedMath.toInt(camera.posX), FixedMath.toInt(camera.posY));
      addBonus(dt);
    }
  }

  private void syncInput() {
    inputState = keyMask;
  }

  /**
   * Acts only on a fresh press with no boost running, outside title and results; the first boost
   * starts scoring in state 3. Power is 6% of the tile height, so 24 pixel tiles give 1. Each
   * velocity axis is then clamped to plus or minus 2000000 raw fixed point.
   */
  private void tryBoost() {
    if (justPressed && boostTimer <= 0 && state != 100 && state != 101) {
      if (state != 3) setState(3);

      int power = (tileHeight * 60) / 1000;
      boostTimer = 700;
      facingLeft = !facingLeft;
      velocity.posX += FixedMath.toFixed((SineTable.sine(angle) * power) >> 8);
      velocity.posY += FixedMath.toFixed((-SineTable.cosine(angle) * power) >> 8);

      velocity.posX = Math.max(velocity.posX, -2000000);
      velocity.posX = Math.min(velocity.posX, 2000000);
      velocity.posY = Math.max(velocity.posY, -2000000);
      velocity.posY = Math.min(velocity.posY, 2000000);
    }
  }

  /**
   * The target is position plus 1.25 times velocity plus last step's camera move; the camera
   * closes dt/1000 of the gap, 3.3% per 33 ms step.
   */
  private void updateCamera(int dt) {
    scratchA.set(position);
    scratchB.add(velocity);
    scratchB.posX += scratchB.posX >> 2;
    scratchB.posY += scratchB.posY >> 2;
    scratchA.add(scratchB);
    scratchB.set(scratchA);
    scratchB.subtract(camera);
    scratchB.multiplyBy(FixedMath.toFixed(dt));
    scratchB.divideBy(FixedMath.toFixed(1000));
    camera.add(scratchB);
  }

  private void goToMenu() {
    setState(3);
  }

  private int tick() {
    // Fixed steps of 33 ms. update runs as many steps as the frame time covers.
    currentTime += 33;
    syncInput();

    // Bit 16 or 32 starts play, restarting the clock at 0 and timing the label from there.
    if (state == 100) {
      if ((inputState & 16) != 0 || (inputState & 32) != 0) {
        currentTime = 0;
        startTime = currentTime;

        setState(2);
        needsRedraw = true;
      }
      return -1;
    }
    else if (state == 2) {
      if (TimerRenderer.isLast(ResourceCache.getInstance().getResourceWithMode(458880, false))) {
        inputState &= ~16;
        goToMenu();
      }
      return -1;
    }

    if (state == 3) scoreTimer += 33;

    updateCamera(33);
    updatePhysics(33);
    updateInputEdges();

    if (!paused) updateActors();

    tryBoost();
    // Turns 1730 per step between boosts, about 38 steps or 1.25 s per turn, wrapping at 0 and
    // 65536.
    if (boostTimer <= 0) {
      if (facingLeft) {
        angle += 1730;

        if (angle > 65536) angle = 0;
      }
      else {
        angle -= 1730;

        if (angle < 0) angle = 65536;
      }
    }
    else {
      boostTimer -= 33;
    }

    // State 4 is held 1000 ms before results; stage 1 then deducts 100 per pickup from
    // session.index.
    if (state == 4 && !paused && getElapsedTime() > 1000) {
      setState(101);
      needsRedraw = true;
      TimerRenderer.setOffset(collected, 100);

      if (stage == 1 && !paused) {
        session.index = session.index - collected * 100;
      }
    }

    if (state == 101 && !paused && (justPressed || justActioned)) {
      return resultLink;
    }

    return -1;
  }

  /**
   * Bit 32 of keyMask lasts one update. Key 23 respawns, key 9 returns 1 before any tick, and keys
   * 50 and 53 match the soft keys set by playMusicForState. Ticking stops at the first non -1
   * result.
   */
  public final int update(int frameTime) {
    int result = -1;

    if ((inputState & 32) != 0) keyMask &= ~32;

    if (pendingKey != -1) {
      int key = pendingKey;
      clearInput();

      // The key saved before the clear is what the checks use.
      if (key == 23) {
        initPhysics();
        needsRedraw = true;
      }
      if (key == 9) return 1;
      else if (key == 50 || key == 53) keyMask |= 32;
    }

    addFrameTime(frameTime);
    while (shouldTick()) {
      result = tick();
      if (result != -1) break;
    }
    if (TimerRenderer.isLast(ResourceCache.getInstance().getResourceWithMode(524289, false))) {
      showLabel = false;
    }

    // Soft keys are refreshed only after a state change sets needsRedraw.
    if (needsRedraw) {
      playMusicForState();
      needsRedraw = false;
    }

    return result;
  }

  private void startRound() {
    session.index = 0;
    showLabel = true;
    needsRedraw = true;
  }

  /**
   * The title shows soft key 53, results 50, and every other state 9.
   */
  private void playMusicForState() {
    MainCanvas.clearSoftKeys();

    switch (state) {
      case 100: MainCanvas.setSoftKeys(53, 1); return;
      case 101: MainCanvas.setSoftKeys(50, 1); return;
      default: MainCanvas.setSoftKeys(9, 0); return;
    }
  }

  /**
   * Drops the level and player vectors, clears levelBuilt so the next load rebuilds, and releases
   * every cached resource.
   */
  public final void onUpdate() {
    levelBuilt = false;

    random = null;
    actors = null;
    currentLayer = null;
    world = null;
    position = null;
    velocity = null;
    camera = null;
    scratchA = null;
    scratchB = null;
    probe = null;

    ResourceCache.getInstance().releaseAll();
  }
}
