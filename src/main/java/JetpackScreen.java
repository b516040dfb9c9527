/*
 * Runs a side-scrolling minigame in which the hero stands on moving slots, takes off with a thrust
 * key that drains energy, and gains kills by touching obstacles, until it drops past world y zero
 * or passes exitX. update() runs a state machine in fixed 33 ms ticks: 99 places the hero, 100
 * waits for a key, 1 plays a ready animation, 2 is flight, 3 is standing on a slot, 5 closes the
 * round and 101 shows the result. Each tick updateWorld() moves the camera, slots, hero and
 * obstacles, and draw() paints layers, slots, hero, obstacles, ground and HUD from those same
 * shared fields. World positions are fixed point with 8 fractional bits, so x >> 8 is pixels.
 * loadStep(1) builds the level and onUpdate() drops it again.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class JetpackScreen extends GameEngine implements Minigame {

    /**
     * Index of the slot the hero starts from or stands on; its record begins at currentSlot * 7 in
     * slotData.
     */
    private int currentSlot;
    /**
     * Records for 100 slots, filled by generateSlots and then moved by updateSlots and
     * updatePhysics.
     */
    public int[] slotData;
    /**
     * hitBox* hold frame 0 of the obstacle sprite and serve as the box for every obstacle; exitX
     * is the fixed-point x of the finish line.
     */
    private int hitBoxX, exitX, hitBoxY, hitBoxW, hitBoxH;
    private Actor hero;
    /**
     * Only row [0][0] is read: entry 0 while standing, entry 1 on landing until it has played
     * once, entry 2 in flight and entry 3 after a crash, which updatePlayerSprite then never
     * replaces.
     */
    public int[][][] spriteIds = new int [][][] {{{655437, 655441, 655457, 655433}}, {{-1, -1, -1, -1}}};
    /**
     * energy runs from 0 to 10000, draining in flight, refilling on a slot and filling the HUD
     * gauge.
     */
    public int energy, slotCount;
    private Actor[] obstacles;
    private Random rng;
    private TextStyle display;
    /**
     * progress counts play milliseconds in states 2 and 3 from -1; thrust is extra x speed up to
     * 10000; distance is thrust time used as flight animation time; prevY is hero.y before the
     * last physics step; cameraOffsetY is a quarter of the hero's pixel y; groundY is the base for
     * obstacle heights.
     */
    private int progress, startTick, endTick, gameOverTick, kills, thrust, distance, prevY, cameraOffsetX, cameraOffsetY, groundY;
    /**
     * While true, the slot under a standing hero sinks every tick and takes the hero with it.
     */
    public boolean needsRefresh = true;
    private boolean showIntro, crashed;

    public JetpackScreen(TextStyle display) {
        this.display = display;
        // Makes getLoadSteps report 100 steps so the loader calls loadStep(1), which builds the
        // level.
        levelBuilt = false;
    }

    /**
     * Places 10 obstacles ahead of the hero, filling from the last index down, so index 0 ends
     * farthest right. Each gap is randomRange(38400, 76800) raw, which is 150 to 299 pixels, and
     * each y is 50 to 200 pixels below groundY in value.
     */
    private void spawnObstacles() {
        int spriteId, cycleLen, baseX = hero.x;
        spriteId = stage == 1 ? 655414 : 458787;
        Animator anim = getSprite(spriteId);
        anim.seekTo(0);
        cycleLen = anim.cycleLength();
        // All obstacles share this one frame-0 box for collision and culling.
        hitBoxX = anim.getHandle(0).x;
        hitBoxY = anim.getHandle(0).y;
        hitBoxW = anim.getHandle(0).width;
        hitBoxH = anim.getHandle(0).height;
        obstacles = new Actor[10];
        for (int i = obstacles.length - 1; i >= 0; i--) {
            obstacles[i] = new Actor();
            baseX += randomRange(150 * 1024 / 4, 150 * 1024 / 2);
            int bodyY = groundY + randomRange(-51200, -12800);
            obstacles[i].x = baseX;
            obstacles[i].y = bodyY;
            obstacles[i].spriteId = spriteId;
            markState(obstacles[i], 0);
            // Moves the start time up to cycleLen ms later; getElapsed clamps the negative
            // difference to 0, so each animation waits its own delay and the obstacles do not move
            // in step.
            obstacles[i].stateTime += randomBelow(cycleLen);
        }
    }

    /**
     * The array stays sorted by x, farthest first. Once the last, leftmost obstacle is more than a
     * cell width behind the hero, the array rotates right and that obstacle is reused 150 to 299
     * pixels past the one now at index 1.
     */
    private void updateObstacles() {
        // Obstacles freeze once the round has ended.
        if (state == 5) {
            return;
        }
        if ((obstacles[obstacles.length - 1].x >> 8) < (hero.x >> 8) - cellWidth) {
            Actor recyclable = obstacles[obstacles.length - 1];
            for (int i = obstacles.length - 1; i > 0; i--) {
                obstacles[i] = obstacles[i - 1];
            }
            obstacles[0] = recyclable;
            int baseX = obstacles[1].x;
            obstacles[0].x = baseX + randomRange(150 * 1024 / 4, 150 * 1024 / 2);
            obstacles[0].y = groundY + randomRange(-51200, -12800);
            markState(obstacles[0], 0);
            int spriteId = stage == 1 ? 655414 : 458787;
            obstacles[0].spriteId = spriteId;
        }
        // Hero box in screen pixels, with the same +2 shift drawPlayer applies.
        int rx = (hero.x >> 8) + 2 - viewOffsetX;
        int ry = (hero.y >> 8) + 2 - viewOffsetY;
        for (int i = 0; i < obstacles.length; i++) {
            int x = (obstacles[i].x >> 8) - viewOffsetX;
            int y = (obstacles[i].y >> 8) - viewOffsetY;
            // Only an untouched obstacle (state 0) can be hit; it switches to sprite 458855,
            // enters state 1 and adds one kill.
            if (obstacles[i].state == 0 && CollisionUtil.rectsOverlap(x + hitBoxX, y + hitBoxY, hitBoxW, hitBoxH, rx + getHitX(0), ry + getHitY(0), getHitWidth(0), getHitHeight(0))) {
                obstacles[i].spriteId = 458855;
                markState(obstacles[i], 1);
                kills++;
                resetBonus();
            } else if (obstacles[i].state == 1) {
                // A state-1 obstacle plays that animation from its own state time; once
                // TimerRenderer.isLast reports its end, state 2 hides the obstacle from drawing.
                Animator anim = ResourceCache.getInstance().getResourceWithMode(458855, false);
                anim.seekTo(getElapsed(obstacles[i]));
                if (TimerRenderer.isLast(anim)) {
                    obstacles[i].state = 2;
                }
            }
        }
    }

    private void drawObstacles(Graphics g) {
        int wx, wy, x, y;
        for (int i = 0; i < obstacles.length; i++) {
            if (obstacles[i].state == 2) {
                continue;
            }
            wx = obstacles[i].x >> 8;
            wy = obstacles[i].y >> 8;
            x = wx - viewOffsetX;
            y = wy - viewOffsetY;
            // Skips obstacles whose box lies outside the cell.
            if (!CollisionUtil.rectsOverlap(x + hitBoxX, y + hitBoxY, hitBoxW, hitBoxH, 0, 0, cellWidth, cellHeight)) {
                continue;
            }
            // Obstacles at or past the finish line's screen x are not drawn.
            int finishX = (exitX >> 8) - viewOffsetX;
            if (finishX <= x) {
                continue;
            }
            drawSprite(g, obstacles[i].spriteId, x, y - cameraOffsetY, getElapsed(obstacles[i]));
        }
    }

    public final int getLoadSteps() {
        return levelBuilt ? 0 : 100;
    }

    /**
     * Id 1 builds the level only once per levelBuilt cycle; id 2 registers the sprite ids with the
     * cache and sorts them; every other id goes to preload.
     */
    public final void loadStep(int id) {
        switch (id) {
            case 1:
                if (!levelBuilt) {
                    initGame();
                    resetState();
                    levelBuilt = true;
                }
                break;
            case 2:
                int[] ids = new int[]{589857, 589856, 524308, 524305, 524310, 524307, 524309, 524304, 524328, 524331,
                        524333, 524330, 524325, 524334, 458803, 458802, 458804, 458805, 655437, 655441, 655457, 655433,
                        -1, -1, -1, -1, 655414, 458787, 458855, 458880, 458796, -1, 458797, 458788, 458794, 589836,
                        458789, 458792, 458791, 458793, 458795, 458790, 524291, 524292, 458883, 524289, -1, 524335, -1,
                        -1, 524329, -1, 524293, 458881, -1};
                ResourceCache.getInstance().appendIds(ids);
                ResourceCache.getInstance().sortIds();
                return;
            default:
                ResourceCache.getInstance().preload(id);
        }
    }

    /**
     * Copies keyMask into inputState; physics reads the thrust key from bit 16 of this copy.
     */
    private void syncPrevState() {
        inputState = keyMask;
    }

    /**
     * updateSlots runs before updatePhysics, so prevY still holds the hero's y from before the
     * previous move, which updateSlots uses to tell a landing from a side hit. Slots and physics
     * keep running while paused; obstacles and bonus do not.
     */
    private void updateWorld() {
        updateCamera();
        updateSlots(1000 / 30);
        updatePhysics(1000 / 30);
        if (!paused) {
            updateObstacles();
            addBonus(1000 / 30);
        }
    }

    /**
     * Advances the game in fixed 33 ms ticks; returns 1 on key 9, the resultLink value when leaving
     * the result screen, otherwise -1.
     */
    public final int update(int dt) {
        int key;
        if (!paused) {
            // Bit 32, set below by key 50 or 53, is removed from keyMask once a syncPrevState copy
            // has carried it into inputState.
            if ((inputState & 32) != 0) {
                keyMask &= ~32;
            }
            // A pending key is consumed here; key 9 leaves at once with 1 and skips the tick loop.
            if (pendingKey != -1) {
                key = pendingKey;
                clearInput();
                if (key == 9) {
                    return 1;
                }
                if (key == 50 || key == 53) {
                    keyMask |= 32;
                }
            }
        }
        addFrameTime(dt);
        // Each tick adds 1000 / 30 = 33 ms in integer math, so 30 ticks add 990 ms rather than a
        // full second.
        while (shouldTick()) {
            currentTime += 1000 / 30;
            switch (state) {
                // Ready phase: once its time exceeds the cycle of animation 458880, triggerCrash
                // moves to flight (state 2).
                case 1:
                    updateWorld();
                    if (getElapsedTime() > ResourceCache.getInstance().getResourceWithMode(458880, false).cycleLength()) {
                        triggerCrash();
                    }
                    break;
                case 2:
                case 3:
                    progress += 1000 / 30;
                    syncPrevState();
                    updateWorld();
                    // The hero's bottom has gone past world y 0. It is set to rest on that line,
                    // the round ends as a crash and the device vibrates for 1500 ms.
                    if (hero.y + (getHitHeight(0) << 8) > 0 && !paused) {
                        hero.y = -(getHitHeight(0) << 8);
                        crashed = true;
                        setState(5);
                        if (!paused) {
                            MainCanvas.vibrate(1500);
                        }
                    }
                    // Passing exitX ends the round without a crash; the state check lets a crash
                    // in the same tick stand.
                    if (hero.x > exitX && state != 5) {
                        setState(5);
                        if (!paused) {
                        }
                    }
                    break;
                case 100:
                    syncPrevState();
                    updateInputEdges();
                    if (justPressed || justActioned) {
                        // startTick times the ready animation and gameOverTick the intro label,
                        // both in drawHud.
                        startTick = currentTime;
                        gameOverTick = currentTime;
                        setState(1);
                        needsRedraw = true;
                    }
                    break;
                case 101:
                    syncPrevState();
                    updateInputEdges();
                    if (!paused) {
                        if (justPressed || justActioned) {
                            return resultLink;
                        }
                    }
                    break;
                // After a crash the world keeps moving until the hero's crash sprite has played
                // one full cycle; the result then records kills and index -1.
                case 5:
                    if (crashed) {
                        updateWorld();
                        if (getElapsedTime() >= getSprite(hero.spriteId).cycleLength()) {
                            setState(101);
                            needsRedraw = true;
                            endTick = currentTime;
                            if (!paused) {
                                session.level = kills;
                                session.index = -1;
                                TimerRenderer.setOffset(0, 100);
                            }
                        }
                    } else {
                        updateWorld();
                        // After 500 ms the index is progress, clamped to 0. For stage 1, kills *
                        // 100 is taken off and drawHud adds it back, e.g. progress 9000 and 3
                        // kills store 8700 and show 9000.
                        if (getElapsedTime() >= 500) {
                            key = progress;
                            if (key < 0) {
                                key = 0;
                            }
                            if (!paused) {
                                session.level = kills;
                                session.index = key;
                                if (stage == 1) {
                                    session.index -= kills * 100;
                                }
                                TimerRenderer.setOffset(kills, 100);
                            }
                            setState(101);
                            needsRedraw = true;
                            endTick = currentTime;
                        }
                    }
                    break;
                case 99:
                    hero.velX = 0;
                    hero.velY = 0;
                    resetAnimation();
                    // Centres the hero on the slot: x plus half the width turned into fixed point,
                    // e.g. x 5120 (20 px) and width 40 give 5120 + 10240 / 2 = 10240, which is 40
                    // px.
                    int r = slotData[currentSlot * 7 + 2] + (slotData[currentSlot * 7 + 4] << 8) / 2;
                    hero.x = r;
                    updateWorld();
                    setState(100);
                    needsRedraw = true;
            }
        }
        // needsRedraw is set on the state changes above; submitScore then sets the soft keys once
        // for the new state.
        if (!paused && needsRedraw) {
            submitScore();
            needsRedraw = false;
        }
        return -1;
    }

    private void triggerCrash() {
        // Moves from the ready phase to flight.
        setState(2);
    }

    private void drawLoading(Graphics g) {
        String hint = MainCanvas.loadString(109);
        MainCanvas.loadString(116);
        drawMessage(g, hint, display);
    }

    /**
     * The first layer scrolls at one eighth of the hero's pixel x. Its start lies one to two tiles
     * left of 0, so the row always covers the left edge, e.g. width 100 and offset 250 start at
     * -(50 + 100) = -150. The other two layers are tiled from 0 and do not scroll.
     */
    private void drawParallax(Graphics g) {
        Animator anim;
        int i;
        anim = getSprite(458796);
        anim.seekTo(currentTime);
        for (i = -((((viewOffsetX - cameraOffsetX) >> 3) % anim.getBoundRight()) + anim.getBoundRight()); i < cellWidth; i += anim.getBoundRight()) {
            anim.paint(g, i, cellHeight - cameraOffsetY);
        }
        anim = getSprite(458797);
        anim.seekTo(currentTime);
        for (i = 0; i < cellWidth; i += anim.getBoundRight()) {
            anim.paint(g, i, cellHeight - cameraOffsetY);
        }
        anim = getSprite(458788);
        anim.seekTo(currentTime);
        for (i = 0; i < cellWidth; i += anim.getBoundRight()) {
            anim.paint(g, i, cellHeight - cameraOffsetY);
        }
    }

    /**
     * Height of the bottom strip: the bottom bound of sprite 458797 plus cameraOffsetY; draw()
     * clips the pillar pass to it.
     */
    private int getGroundHeight() {
        Animator animator = getSprite(458797);
        return animator.getBoundBottom() + cameraOffsetY;
    }

    private void drawGround(Graphics g) {
        int i;
        Animator anim = getSprite(458794);
        for (i = 0; i < cellWidth; i += anim.getBoundRight()) {
            drawSprite(g, 458794, i, cellHeight - cameraOffsetY, currentTime);
        }
    }

    /**
     * Paint order sets overlap: layers, slot tops, hero and obstacles, then pillars clipped to the
     * ground strip, then ground, finish line and HUD on top.
     */
    public final void draw(Graphics g) {
        if (state == 100) {
            drawLoading(g);
            return;
        }
        g.setColor(0xffffff);
        g.fillRect(cellX, cellY, cellWidth, cellHeight);
        if (!levelBuilt) {
            drawBackground(g);
            return;
        }
        drawParallax(g);
        drawSlots(g, false);
        drawPlayer(g);
        drawObstacles(g);
        g.setClip(0, cellHeight - getGroundHeight(), cellWidth, getGroundHeight());
        drawSlots(g, true);
        g.setClip(0, 0, cellWidth, cellHeight);
        drawGround(g);
        Animator fg = getSprite(589836);
        // Stacks the finish-line sprite from two tiles below -viewOffsetY upward, e.g. cell height
        // 320 and tile 40 give draws at 320, 280 … 0, nine in all.
        for (int curY = -viewOffsetY + fg.getBoundBottom() * 2; curY > -fg.getBoundBottom(); curY -= fg.getBoundBottom()) {
            fg.seekTo(currentTime);
            fg.paint(g, (exitX >> 8) - viewOffsetX, curY);
        }
        drawHud(g);
    }

    /**
     * progress starts at -1 so a take-off is refused before the first counted tick; 458880
     * restarts so the ready animation plays from its beginning.
     */
    private void resetState() {
        session.index = 0;
        distance = 0;
        needsRedraw = true;
        showIntro = true;
        progress = -1;
        crashed = false;
        ResourceCache.getInstance().getResourceWithMode(458880, false).restartAt(0);
    }

    /**
     * Builds 100 slots that each type as 1, 2 or 3, never 0, which the other loops treat as empty.
     * x grows quadratically: slot i sits at i * 130 + i * i pixels plus the frame x, so gaps widen
     * by 131 + 2i, e.g. slot 10 is at 1400 plus frame x.
     */
    private void generateSlots() {
        slotCount = 0;
        // Each slot: type, index, x and y (8.8 fixed point), width, height, base x
        slotData = new int[100 * 7];
        int idx = 0;
        // Seeded by the selected stage, so each level gets the same slot layout on every play.
        Random rand = new Random(selectedStage);
        for (int i = 0; i < 100; i++) {
            int l, p;
            switch (selectedStage) {
                case 1:
                    l = 20;
                    p = 40;
                    break;
                case 2:
                    l = 30;
                    p = 30;
                    break;
                case 3:
                    l = 30;
                    p = 20;
                    break;
                case 4:
                    l = 60;
                    p = 10;
                    break;
                default:
                    l = 10;
                    p = 50;
                    break;
            }
            // l and p weight types 1 and 3 against a fixed 30 for type 2; e.g. stage 1 gives
            // 20/90, 30/90, 40/90.
            int r = rand.nextInt(l + 30 + p);
            int type;
            if (r < l) {
                type = 1;
            } else if (r < l + 30) {
                type = 2;
            } else {
                type = 3;
            }
            int spriteId = pickSpriteId(type, false);
            Animator anim = getSprite(spriteId);
            FrameInfo frame = anim.getHandle(0);
            slotData[idx + 0] = type;
            slotData[idx + 2] = (i * 130) + (i * i) + frame.x;
            slotData[idx + 2] <<= 8;
            slotData[idx + 3] = frame.y;
            slotData[idx + 3] <<= 8;
            // Collision width is four fifths of the frame, e.g. 50 gives 40.
            slotData[idx + 4] = frame.width * 4 / 5;
            slotData[idx + 5] = frame.height;
            slotData[idx + 6] = slotData[idx + 2];
            slotData[idx + 1] = slotCount++;
            idx += 7;
        }
    }

    /**
     * pillar false draws the slot tops and true the pillar sprites. The +5 and +10 match
     * drawPlayer, and the base x in field 6 shifts each slot's animation time so the slots are out
     * of step.
     */
    private void drawSlots(Graphics g, boolean pillar) {
        int i, idx = 0;
        int spriteId;
        for (i = 0; i < 100; idx += 7, i++) {
            spriteId = pickSpriteId(slotData[idx + 0], pillar);
            Animator anim = getSprite(spriteId);
            int x = slotData[idx + 2] >> 8;
            if (slotData[idx + 0] == 0) continue;
            if (x + anim.getBoundRight() <= 0 && x - anim.getBoundRight() >= cellWidth) continue;
            int y = (slotData[idx + 3] >> 8) + anim.getBoundTop();
            drawSprite(g, spriteId, x - viewOffsetX + 5, y - (viewOffsetY + cameraOffsetY) + 10, currentTime + slotData[idx + 6]);
        }
    }

    /**
     * Maps a slot type to its top or pillar sprite; type 1 and any other value fall to the
     * default.
     */
    private static int pickSpriteId(int type, boolean pillar) {
        int spriteId;
        if (pillar) {
            switch (type) {
                case 2:
                    spriteId = 458792;
                    break;
                case 3:
                    spriteId = 458791;
                    break;
                default:
                    spriteId = 458789;
                    break;
            }
        } else {
            switch (type) {
                case 2:
                    spriteId = 458795;
                    break;
                case 3:
                    spriteId = 458790;
                    break;
                default:
                    spriteId = 458793;
                    break;
            }
        }
        return spriteId;
    }

    /**
     * Each slot sways about its base x by sine(currentTime * speed) * 20 >> 7, where speed is 6 +
     * ((index * 13) & 7), from 6 to 13, e.g. index 3 gives 39 & 7 = 7, so 13. In state 3 the hero
     * keeps its offset from its own slot and rides along.
     */
    private void updateSlots(int dt) {
        int idx = 0;
        int heroX = hero.x >> 8;
        int heroY = hero.y >> 8;
        for (int i = 0; i < 100; idx += 7, i++) {
            int carryX = 0;
            if (slotData[idx + 0] == 0) {
                continue;
            }
            if ((state == 3 || state == 1) && i == currentSlot) {
                carryX = hero.x - slotData[idx + 2];
            }
            int speed = 6 + ((slotData[idx + 1] * 13) & 7);
            slotData[idx + 2] = (slotData[idx + 6] + (SineTable.sine(currentTime * speed) * 20 >> 7));
            if (state == 3 && i == currentSlot) {
                hero.x = slotData[idx + 2] + carryX;
            }
            int sx = slotData[idx + 2] >> 8;
            int y = slotData[idx + 3] >> 8;
            int w = slotData[idx + 4];
            int h = slotData[idx + 5];
            int spriteId = pickSpriteId(slotData[idx + 0], false);
            FrameInfo frame = getSprite(spriteId).getHandle(0);
            if (state == 2) {
                if (y > frame.y) {
                    // In flight, a slot below its rest height rises by -640 * 33 >> 8 = -83 raw
                    // per tick; while stood on it sank by 82 per tick. A hero above it that
                    // overlaps it side to side is pushed up with it.
                    slotData[idx + 3] += -640 * dt >> 8;
                    if (slotData[idx + 3] < (frame.y << 8)) {
                        slotData[idx + 3] = (frame.y << 8);
                    }
                    y = slotData[idx + 3] >> 8;
                    if (heroX + getHitX(0) < sx + w && sx < heroX + getHitX(0) + getHitWidth(0)
                            && hero.y + (getHitHeight(0) << 8) > slotData[idx + 3]) {
                        hero.y = slotData[idx + 3] - (getHitHeight(0) << 8);
                        heroY = hero.y >> 8;
                    }
                }
                if (Collision.intersects(sx, y, w, h, heroX + getHitX(0), heroY + getHitY(0), getHitWidth(0), getHitHeight(0))) {
                    hero.velX = 0;
                    // If the hero's bottom was already below the slot top last tick and the slot
                    // sits at or above rest, this is a side hit and the hero is snapped to the
                    // slot's left x; otherwise it lands on top and stands on slot i.
                    if ((prevY >> 8) + getHitHeight(0) > y && y <= frame.y) {
                        hero.x = sx << 8;
                    } else {
                        // Subtraction binds before the shift, so this is (y - height) << 8.
                        hero.y = y - getHitHeight(0) << 8;
                        setState(3);
                        currentSlot = i;
                        if (!paused) {
                            getHitHeight(0);
                            getHitWidth(0);
                            getHitWidth(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * The hero starts on top of slot 0 at x 0; state 99 then centres it. Setting 99 before
     * updatePlayerSprite picks the standing sprite.
     */
    private void startGame() {
        generateSlots();
        needsRefresh = true;
        currentSlot = 0;
        setState(99);
        updatePlayerSprite();
        hero.x = 0;
        hero.y = slotData[currentSlot * 7 + 3] - (getHitHeight(0) << 8);
        prevY = hero.y;
        cameraOffsetY = (hero.y >> 8) >> 2;
        hero.velX = 0;
        hero.velY = 0;
        kills = 0;
        energy = 10000;
    }

    private void updatePhysics(int dt) {
        prevY = hero.y;
        switch (state) {
            // Standing refills energy by 2 * 33 = 66 per tick, clamped to 10000, so an empty gauge
            // fills in about 152 ticks. Bit 16 takes off once progress is not negative.
            case 3:
                hero.velX = 0;
                hero.velY = 0;
                thrust = 0;
                if (needsRefresh) {
                    slotData[currentSlot * 7 + 3] += -640 * -dt >> 8;
                    hero.y = slotData[currentSlot * 7 + 3] - (getHitHeight(0) << 8);
                }
                energy += 2 * dt;
                energy = MathUtil.clamp(energy, 0, 10000);
                if ((inputState & 16) != 0 && progress >= 0) {
                    setState(2);
                    hero.y += 256;
                }
                break;
            case 2:
            case 5:
                if (!crashed) {
                    // Holding thrust adds 100 thrust and -6912 * 33 >> 8 = -891 to velY per tick.
                    // It costs 66 energy per tick only in state 2, so full energy lasts about 152
                    // ticks.
                    if (energy > 0 && ((inputState & 16) != 0)) {
                        thrust += 100;
                        int rate = -6912;
                        hero.velY += rate * dt >> 8;
                        if (state != 5) {
                            energy -= 2 * dt;
                        }
                        if (!paused && !Flags.isEnabled()) {
                            getHitX(1);
                            getHitWidth(1);
                            getHitY(1);
                            getHitHeight(1);
                            getHitWidth(1);
                            getHitHeight(1);
                        }
                        distance += dt;
                        thrust = Math.min(thrust, 10000);
                    } else {
                        distance -= dt;
                        thrust -= 200;
                        thrust = Math.max(0, thrust);
                    }
                    // distance stays inside the hero sprite's cycle, since drawPlayer uses it as
                    // the flight frame time.
                    distance = MathUtil.clamp(distance, 0,
                            getSprite(hero.spriteId).cycleLength() - 1);
                    // Gravity adds 3328 * 33 >> 8 = 429 to velY per tick. velX is rebuilt each
                    // tick as 5888 + thrust, e.g. with no thrust x gains 759 raw, about 3 px, per
                    // tick.
                    hero.velY += 3328 * dt >> 8;
                    hero.velX = 5888 + thrust;
                    hero.x += hero.velX * dt >> 8;
                    int cap = -55000;
                    hero.y += hero.velY * dt >> 8;
                    // y may not go below -55000 raw, about -214 px.
                    hero.y = Math.max(hero.y, cap);
                    int speedDecayNum = 97;
                    int speedDecayDen = 100;
                    hero.velX = hero.velX * speedDecayNum / speedDecayDen;
                    hero.velY = hero.velY * speedDecayNum / speedDecayDen;
                } else {
                    energy = 0;
                }
        }
        if (!paused && !crashed) {
            getHitX(1);
            getHitWidth(1);
            getHitY(1);
            getHitHeight(1);
        }
        updatePlayerSprite();
    }

    /**
     * The hero sits a quarter cell width from the left and world y 0 sits three quarters down the
     * cell. Drawing subtracts cameraOffsetY, so vertical motion shows at about three quarters,
     * e.g. y -100 px gives offset -25.
     */
    private void updateCamera() {
        viewOffsetX = (hero.x >> 8) + cameraOffsetX;
        viewOffsetY = (cellHeight / 4) - cellHeight;
        cameraOffsetY = (hero.y >> 8) >> 2;
    }

    private void drawHud(Graphics g) {
        int bottomY = ((hero.y >> 8) + 2 - viewOffsetY)
                - cameraOffsetY;
        Animator armor = getSprite(655457);
        bottomY += armor.getHandle(0).height >> 1;
        drawSprite(g, 524291, 0, bottomY, currentTime);
        Animator indicator = getSprite(524292);
        // The clip covers the lowest h rows of the indicator's band around bottomY, so the gauge
        // fills upward as h, taken from energy, grows.
        int h = MathUtil.interpolate(0, indicator.getBoundBottom(), energy, 0, 10000, false);
        g.setClip(0, bottomY - (indicator.getBoundBottom() >> 1) + indicator.getBoundBottom() - h, cellWidth, h);
        indicator.draw(0, bottomY);
        g.setClip(0, 0, cellWidth, cellHeight);
        Animator top = getSprite(458883);
        for (int i = 0; i < cellWidth; i += top.getBoundRight()) {
            top.draw(i, 0);
        }
        if (state != 101) {
            TimerRenderer.drawScore(g, kills);
        }
        int elapsed;
        elapsed = progress;
        if (elapsed < 0) {
            elapsed = 0;
        }
        TimerRenderer.drawTimer(g, elapsed);
        if (showIntro) {
            Animator labelBg = ResourceCache.getInstance().getResourceWithMode(524289, false);
            labelBg.seekTo(currentTime - gameOverTick);
            String text = MainCanvas.loadString(34);
            display.drawText(g, text, cellWidth >> 1, cellHeight + labelBg.getHandle(0).y + labelBg.getHandle(0).height + labelBg.getOffsetY(), 0x41);
            labelBg.draw(cellWidth >> 1, cellHeight);
        }
        if (getState() == 1) {
            Animator ready = ResourceCache.getInstance().getResourceWithMode(458880, false);
            ready.seekTo(currentTime - startTick);
            ready.draw(cellWidth >> 1, cellHeight >> 1);
        }
        // The result label depends on crash against finish and on stage; score restores the kills
        // * 100 taken off in update for stage 1.
        int score;
        switch (state) {
            case 101:
                if (crashed) {
                    switch (stage) {
                        case 1:
                            TimerRenderer.drawLabelAt(g, display, SaveState.getZero(), session.slot,
                                    SaveState.getInvalid(), currentTime - endTick, true);
                            break;
                        default:
                            TimerRenderer.drawLabelSimple(g, display, SaveState.getZero(), session.slot,
                                    SaveState.getInvalid(), session.count, currentTime - endTick, false);
                    }
                } else {
                    score = session.index + kills * 100;
                    switch (stage) {
                        case 1:
                            TimerRenderer.drawLabelEx(g, display, score, SaveState.getZero(), session.slot,
                                    SaveState.getInvalid(), currentTime - endTick, true, true);
                            break;
                        case 2:
                        default:
                            TimerRenderer.drawLabelFull(g, display, session.index, SaveState.getZero(), session.slot,
                                    SaveState.getInvalid(), session.count, currentTime - endTick, false);
                            break;
                    }
                }
        }
    }

    /**
     * Type 0 gives the hero box saved from the standing sprite's frame 0; other types read that
     * handle of the current hero sprite, as in the three getters below.
     */
    private int getHitX(int type) {
        if (type == 0) {
            return hero.hitX;
        }
        return getSprite(hero.spriteId).getHandle(type).x;
    }

    private int getHitY(int type) {
        if (type == 0) {
            return hero.hitY;
        }
        return getSprite(hero.spriteId).getHandle(type).y;
    }

    private int getHitWidth(int type) {
        if (type == 0) {
            return hero.hitWidth;
        }
        return getSprite(hero.spriteId).getHandle(type).width;
    }

    private int getHitHeight(int type) {
        if (type == 0) {
            return hero.hitHeight;
        }
        return getSprite(hero.spriteId).getHandle(type).height;
    }

    private void drawPlayer(Graphics g) {
        int t;
        int rx = (hero.x >> 8) + 2 - viewOffsetX;
        int ry = (hero.y >> 8) + 2 - viewOffsetY;
        // Flight frames follow distance, the thrust time; on the crash result the time is fixed at
        // 5000 ms; otherwise time since the last state change.
        if (state == 2) {
            t = distance;
        } else if (crashed && state == 101) {
            t = 5000;
        } else {
            t = getElapsedTime();
        }
        drawSprite(g, hero.spriteId, rx + 5, ry - cameraOffsetY + 10, t);
    }

    /**
     * Returns at once with no session slot or once the crash sprite is set. After a crash, any
     * sprite change is forced to the crash sprite.
     */
    private void updatePlayerSprite() {
        int spriteId = hero.spriteId;
        int i = session.slot;
        if (i == -1) {
            return;
        }
        if (spriteId == spriteIds[0][0][3]) {
            return;
        }
        int spriteId2;
        if (state == 3) {
            if (spriteId == spriteIds[0][0][0] || getElapsedTime() >= getSprite(spriteIds[0][0][1]).cycleLength()) {
                spriteId2 = spriteIds[0][0][0];
            } else {
                spriteId2 = spriteIds[0][0][1];
            }
        } else if (state == 2) {
            spriteId2 = spriteIds[0][0][2];
        } else if (state == 5 && crashed) {
            spriteId2 = spriteIds[0][0][3];
        } else if (state == 99) {
            spriteId2 = spriteIds[0][0][0];
        } else {
            spriteId2 = spriteId;
        }
        if (crashed) {
            if (spriteId2 == spriteId) {
                return;
            }
            spriteId2 = spriteIds[0][0][3];
        }
        hero.spriteId = spriteId2;
    }

    /**
     * Only stores the stage and result link through the engine; the level itself is built later by
     * loadStep(1).
     */
    public final void initGame(int selectedStage, int resultLink) {
        super.initGame(selectedStage, resultLink);
    }

    /**
     * Order matters: the hero and groundY must exist before spawnObstacles reads hero.x and
     * groundY, and startGame then places the hero on slot 0. rng has the same seed as the slot
     * layout, so obstacles repeat per stage too.
     */
    private void initGame() {
        rng = new Random(selectedStage);
        // Level length: 2000 pixels plus 500 per stage, e.g. stage 2 gives 512000 + 256000
        // raw = 3000 pixels.
        int distance = 512000 + selectedStage * 128000;
        exitX = distance;
        hero = new Actor();
        updatePlayerSprite();
        Animator idle = getSprite(655457);
        FrameInfo frame = idle.getHandle(0);
        hero.hitX = frame.x;
        hero.hitY = frame.y;
        hero.hitWidth = frame.width;
        hero.hitHeight = frame.height;
        groundY = hero.y;
        showDialog(display, 116);
        spawnObstacles();
        startGame();
    }

    public final int getState() {
        return state;
    }

    /**
     * Releases all round data; loadStep(1) rebuilds it from scratch.
     */
    public final void onUpdate() {
        levelBuilt = false;
        rng = null;
        hero = null;
        currentLayer = null;
        obstacles = null;
        slotData = null;
        ResourceCache.getInstance().releaseAll();
    }

    private static void resetAnimation() {
        // Restarts animation 524329 from zero when state 99 places the hero.
        ResourceCache.getInstance().getResourceWithMode(524329, false).restartAt(0);
    }

    public final void setCellSize(int x, int y, int w, int h) {
        super.setCellSize(x, y, w, h);
        // Keeps the hero a quarter width from the left, e.g. cell width 240 gives -60.
        cameraOffsetX = -cellWidth / 4;
    }

    /**
     * Returns 0 to bound inclusive; a bound below 0 gives 0.
     */
    private int randomBelow(int bound) {
        bound++;
        return bound <= 0 ? 0 : Math.abs(rng.nextInt()) % bound;
    }

    /**
     * lo inclusive, hi exclusive; hi must exceed lo or Random.nextInt throws
     * IllegalArgumentException.
     */
    private int randomRange(int lo, int hi) {
        return lo + rng.nextInt(hi - lo);
    }

    /**
     * Stores the change time that getElapsed measures from.
     */
    private void markState(Actor a, int s) {
        a.state = s;
        a.stateTime = currentTime;
    }

    /**
     * Clamps to 0 so an animation delayed by spawnObstacles reads as not yet started.
     */
    private int getElapsed(Actor a) {
        int dt = currentTime - a.stateTime;
        return dt < 0 ? 0 : dt;
    }

    /**
     * The key codes match update(): 9 returns 1, while 50 and 53 set bit 32 of keyMask.
     */
    private void submitScore() {
        MainCanvas.clearSoftKeys();
        switch (state) {
            case 100:
                MainCanvas.setSoftKeys(53, 1);
                break;
            case 101:
                MainCanvas.setSoftKeys(50, 1);
                break;
            default:
                MainCanvas.setSoftKeys(9, 0);
        }
    }
}
