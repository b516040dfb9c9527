/*
 * Runs a vertical bounce minigame in which the player is launched upward, steers sideways and
 * rebounds off a column of sixteen lane platforms while collecting coins, until it lands back on
 * the ground or climbs to levelLength. update feeds a fixed 33 ms step loop where stepFrame drives
 * a screen state machine: 99 rewinds intro animations, 100 waits for a press, 0 counts down, 1 is
 * flight, a landing passes through 2 into 3, reaching the top goes straight to 3, and 101 shows
 * results. updateGame does physics, lane recycling and coin pickup, and draw renders the same
 * fields. obstacles and effects are parallel arrays, so effects[i] is the coin of lane i and both
 * are always shifted together. loadStep(1) must have built the level before update runs, and
 * onUpdate tears it down again.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BounceScreen extends GameEngine implements Minigame
{
    /**
     * Fixed simulation step in milliseconds; each stepFrame advances currentTime by this much, so
     * about 30 steps make one second.
     */
    private static final int FRAME_DELAY = 33;

    /**
     * Player sprite ids by pose: updateSpriteId reads only row 0, taking entry 0 while waiting, 1
     * rising, 2 falling, 3 in the fast fall state and 4 after landing.
     */
    public int[][][] spriteTable = {
        { { 655458 }, { 655444 }, { 655456 }, { 655439 }, { 524315 } },
        { { -1 }, { -1 }, { -1 }, { -1 }, { -1 } }
    };

    /**
     * Text style for the intro message, the hint text and the result labels.
     */
    private TextStyle screen;
    private Actor player;
    /**
     * Lane platforms, with slot 0 the top lane and slot 15 the bottom one, as the recycling in
     * scrollLanes relies on; each lane is placed relative to the slot below it.
     */
    private Actor[] obstacles;
    /**
     * Coins, one per lane slot: state 0 is collectable and drawn, 1 plays the pickup animation, 2
     * is finished and 3 is never shown.
     */
    private Actor[] effects;

    /**
     * Set when the run ends by landing on the ground rather than by reaching levelLength; it
     * selects the result labels and makes session.index -1.
     */
    private boolean escaped;
    /**
     * Boost charge from 0 to 10000; a boost can only fire when it is exactly 10000.
     */
    private int chargeMeter;
    private int coinCount;
    private int bounceCount;
    /**
     * Milliseconds spent in flight state 1; shown by drawTimer and recorded as the run's result.
     */
    private int scrollOffset;
    private int maxHeight;
    /**
     * Fixed-point height at which the run ends and the finish bar is drawn.
     */
    private int levelLength;

    /**
     * Coin hitbox offset and size, read once in initLevel from frame 0 of the coin sprite and
     * shared by every coin.
     */
    private int hitOffsetX;
    private int hitOffsetY;
    private int hitWidth;
    private int hitHeight;

    /**
     * Set at reset and cleared once the hint animation reaches its last frame.
     */
    private boolean showHint;
    /**
     * currentTime at which the countdown and hint animations started; paintHud seeks them relative
     * to these.
     */
    private int idleStartTime;
    private int hintStartTime;
    /**
     * currentTime on entering results state 101, used to animate the result labels.
     */
    private int endStartTime;

    /**
     * While true the boost effect plays at shotX and shotY, the world position where it fired, so
     * it stays put while the player moves on.
     */
    private boolean shotActive;
    private int shotX;
    private int shotY;
    private Animator shot;

    /**
     * Separate generator, drawn from only by randomBelow for the lane layout.
     */
    private Random random2;

    /**
     * levelBuilt starts false so the first loadStep(1) builds the level.
     */
    public BounceScreen(TextStyle screen)
    {
        this.screen = screen;
        this.levelBuilt = false;
    }

    private void paintOverlay(Graphics g)
    {
        String text = MainCanvas.loadString(110);
        MainCanvas.loadString(117);

        drawMessage(g, text, screen);
    }

    /**
     * levelBuilt turns true only once loadStep(1) has built the level; until then only the
     * background is drawn.
     */
    public final void draw(Graphics g)
    {
        // The intro state shows only the message, without the world.
        if (state == 100)
        {
            paintOverlay(g);
        }
        else
        {
            // Clears the cell to white before any layer is drawn.
            g.setColor(0x00FFFFFF);
            g.fillRect(cellX, cellY, cellWidth, cellHeight);
            
            if (!levelBuilt)
            {
                drawBackground(g);
            }
            else
            {
                paintBackground(g);
                paintGround(g);
                Animator barAnim = getSprite(589835);
                int targetX;

                targetX = TimerRenderer.computeX(0);
                // Finish bar at levelLength: this loop tiles rightwards from world x 0 until a
                // tile starts more than half a width past the right edge, the next one tiles
                // leftwards from one width left of x 0, so the bar spans the whole row wherever
                // the camera is.
                while (targetX <= cellWidth + (barAnim.getBoundRight() >> 1))
                {
                    barAnim.seekTo(currentTime);
                    barAnim.paint(g, targetX, TimerRenderer.computeY(levelLength));
                    targetX += barAnim.getBoundRight();
                }

                targetX = TimerRenderer.computeX(0 - barAnim.getBoundRight());
                while (targetX >= 0 - (barAnim.getBoundRight() >> 1))
                {
                    barAnim.seekTo(currentTime);
                    barAnim.paint(g, targetX, TimerRenderer.computeY(levelLength));
                    targetX -= barAnim.getBoundRight();
                }

                // Call order sets the layering: background, ground with lanes, finish bar, player
                // and shot, coins, then the HUD on top.
                paintPlayer(g);
                paintEffects(g);
                paintHud(g);
            }
        }
    }

    private void paintEffects(Graphics g)
    {
        Animator spr;

        for (int i = 0; i < effects.length; i++)
        {
            spr = null;

            // Collectable coins use the resource in mode true and collecting ones in mode false;
            // states 2 and 3 get no sprite and are skipped.
            switch (effects[i].state)
            {
                case 0:
                    spr = ResourceCache.getInstance().getResourceWithMode(effects[i].spriteId, true);
                    break;
                case 1:
                    spr = ResourceCache.getInstance().getResourceWithMode(effects[i].spriteId, false);
                    break;
            }

            // Coins at or above levelLength are never drawn.
            if (spr != null && effects[i].y < levelLength)
            {
                spr.seekTo(getElapsed(effects[i]));
                spr.paint(g, TimerRenderer.computeX(effects[i].x), TimerRenderer.computeY(effects[i].y));
            }
        }
    }

    private void paintBackground(Graphics g)
    {
        drawSprite(g, 524290, 0, cellHeight, currentTime);
    }

    private void paintHud(Graphics g)
    {
        Animator spr = getSprite(458883);

        for (int x = 0; x < cellWidth; x += spr.getBoundRight())
        {
            spr.draw(x, 0);
        }

        // The running score is hidden on the results screen, which draws its own labels.
        if (state != 101)
        {
            TimerRenderer.drawScore(g, coinCount);
        }

        TimerRenderer.drawTimer(g, scrollOffset);

        if (showHint)
        {
            spr = ResourceCache.getInstance().getResourceWithMode(524288, false);
            spr.seekTo(currentTime - hintStartTime);
            // The text baseline sits at the bottom edge of the hint sprite's first handle
            // rectangle, horizontally centred (65 is HCENTER | BASELINE).
            screen.drawText(g, MainCanvas.loadString(34), cellWidth >> 1, cellHeight + spr.getHandle(0).y + spr.getHandle(0).height + spr.getOffsetY(), 65);
            spr.draw(cellWidth >> 1, cellHeight);
        }

        // The countdown animation plays only in state 0; stepFrame launches the player when it
        // reaches its last frame.
        if (getState() == 0)
        {
            spr = ResourceCache.getInstance().getResourceWithMode(458880, false);
            spr.seekTo(currentTime - idleStartTime);
            spr.draw(cellWidth >> 1, cellHeight >> 1);
        }

        spr = ResourceCache.getInstance().getResourceWithMode(524311, false);
        int frames = spr.frameCount();

        // Below full charge the frame follows chargeMeter over frames 0 to frames-2, so 5000 on a
        // 10-frame meter lands near frame 4; the last frame is kept for a full meter, which then
        // animates by pauseTicks each update.
        if (chargeMeter < 10000)
        {
            spr.restartAt(MathUtil.interpolate(0, frames - 2, chargeMeter, 0, 10000, false));
        }
        else
        {
            // Jumps to the last frame only once, so later updates keep advancing it instead of
            // restarting it.
            if (spr.frameIndex != frames - 1)
            {
                spr.restartAt(frames - 1);
            }
            spr.advance(pauseTicks);
        }

        spr.paint(g, 0, cellHeight);

        if (state == 101)
        {
            // A landed run shows labels without session.index; a run that reached the top shows
            // it, and for stage 1 adds coinCount * 100 back, undoing the deduction made in
            // stepFrame so the label shows the raw flight time.
            if (escaped)
            {
                switch (stage)
                {
                    case 1:
                        TimerRenderer.drawLabelAt(g, screen, SaveState.getZero(), session.slot, SaveState.getInvalid(), currentTime - endStartTime, true);
                        break;
                    default:
                        TimerRenderer.drawLabelSimple(g, screen, SaveState.getZero(), session.slot, SaveState.getInvalid(), session.count, currentTime - endStartTime, false);
                        break;
                }
            }
            else
            {
                switch (stage)
                {
                    case 1:
                        TimerRenderer.drawLabelEx(g, screen, session.index + coinCount * 100, SaveState.getZero(), session.slot, SaveState.getInvalid(), currentTime - endStartTime, true, true);
                        break;
                    default:
                        TimerRenderer.drawLabelFull(g, screen, session.index, SaveState.getZero(), session.slot, SaveState.getInvalid(), session.count, currentTime - endStartTime, false);
                        break;
                }
            }
        }
    }

    private void paintGround(Graphics g)
    {
        Animator spr = getSprite(458878);

        // Steps the start left until it is at or before the left edge, so the ground tiles cover
        // the screen for any camera position.
        int offX = TimerRenderer.computeX(0);

        while (offX > 0) offX -= spr.getBoundRight();

        for (int x = offX; x < cellWidth; x += spr.getBoundRight())
        {
            spr.draw(x + timerBarWidth, TimerRenderer.computeY(0) + timerBarFill);
        }

        int oy;
        Actor lane;

        for (int i = 0; i < 16; i++)
        {
            lane = obstacles[i];
            oy = TimerRenderer.computeY(lane.y);

            // Used lanes (state 2) are skipped, as is any lane whose sprite bottom is still above
            // the top edge of the screen.
            if (lane.state != 2 && oy + getSprite(lane.spriteId).getBoundBottom() > 0)
                drawSprite(g, lane.spriteId, TimerRenderer.computeX(lane.x) + timerBarWidth, oy + timerBarFill, getElapsed(lane));
        }
    }

    private void paintPlayer(Graphics g)
    {
        int x = TimerRenderer.computeX(player.x) + timerBarWidth;
        int y = TimerRenderer.computeY(player.y) + timerBarFill;

        drawSprite(g, player.spriteId, x, y, getElapsed(player));

        if (shotActive)
        {
            shot.paint(g, TimerRenderer.computeX(shotX), TimerRenderer.computeY(shotY));
        }
    }
    
    /**
     * Only forwards to the base class; the level itself is built later by loadStep(1).
     */
    public final void initGame(int selectedStage, int resultLink)
    {
        super.initGame(selectedStage, resultLink);
    }
    
    private void initLevel()
    {
        // Both generators get the same seed, so a stage always yields the same layout.
        // Draws from random never shift the lane sequence, which uses random2.
        random = new Random(selectedStage);
        random2 = new Random(selectedStage);

        // Grows 20 units per stage: selectedStage 3 gives toFixed(150).
        levelLength = FixedMath.toFixed(90 + 20 * selectedStage);
        TimerRenderer.setCurrent(24, true);

        player = new Actor();
        player.x = 0;
        player.y = 0;
        setState(player, 0);
        player.velX = 0;
        player.velY = 0;
        maxHeight = 0;

        shotActive = false;
        showDialog(screen, 117);

        EasedPosition.setPosition(0, 0);
        EasedPosition.setSpeed(FixedMath.ratio(1, 7), EasedPosition.SLOW_EASE);

        // The arrays are allocated once, but the Actor objects in them are recreated on every
        // build.
        if (obstacles == null)
        {
            obstacles = new Actor[16];
        }

        if (effects == null)
        {
            effects = new Actor[16];
        }

        // Built from slot 15 down to 0 because generateLane(i) places lane i relative to lane i+1,
        // and slot 15 is anchored at the origin.
        for (int i = 15; i >= 0; i--)
        {
            obstacles[i] = new Actor();
            effects[i] = new Actor();
            generateLane(i);
        }

        player.x = obstacles[15].x;

        // Coin sprite for the current stage; its frame 0 gives the hitbox used for every coin in
        // checkCollisions.
        int spr = (stage == 1) ? 655414 : 458787;
        Animator a;
        FrameInfo frame;

        a = ResourceCache.getInstance().getResourceWithMode(spr, false);
        a.restartAt(0);
        frame = a.getHandle(0);

        hitOffsetX = frame.x;
        hitOffsetY = frame.y;
        hitWidth = frame.width;
        hitHeight = frame.height;
        coinCount = 0;
    }

    /**
     * Fills a lane and its coin from random2, placing the lane relative to the lane in slot+1, or
     * to the origin for slot 15. The number and order of random2 draws here fix the layout for a
     * seed; adding, removing or reordering a draw changes every later lane.
     */
    private void generateLane(int slot)
    {
        Actor lane = obstacles[slot];
        Actor effect = effects[slot];
        int refY, refX;

        if (slot < 15)
        {
            refY = obstacles[slot + 1].y;
            refX = obstacles[slot + 1].x;
        }
        else
        {
            refY = 0;
            refX = 0;
        }

        int scale;

        // Spread grows with height: scale runs from 0 at refY 0 to 100 at CHE_SAUT, so a lane at
        // half CHE_SAUT uses scale 50.
        if (refY < GameConstants.CHE_SAUT)
        {
            scale = FixedMath.ratio(100 * refY / GameConstants.CHE_SAUT, 100);
        }
        else
        {
            scale = FixedMath.fullScale;
        }

        // range widens the sideways spread and vOffset the vertical one as scale grows; at scale 0
        // both are 0 and randomBelow(0) returns 0, so such lanes sit exactly CHE_MAX_SPEED across
        // and CER_MAX_SPEED up from the lane below.
        int range = FixedMath.multiply(GameConstants.LAP_MAX_SPEED - GameConstants.CHE_MAX_SPEED, scale);
        int vOffset = FixedMath.multiply(GameConstants.BRC_MAX_SPEED, scale);
        int type;

        // randomBelow(n) returns 0 to n inclusive, so type 2 comes about one time in 6, type 0 in
        // 5 of 18 and type 1 in 10 of 18.
        if (randomBelow(5) == 0)
        {
            type = 2;
        }
        else if (randomBelow(2) == 0)
        {
            type = 0;
        }
        else
        {
            type = 1;
        }

        lane.type = type;
        setState(lane, 0);

        int offset = GameConstants.CHE_MAX_SPEED + randomBelow(range);
        // The offset is negated about one time in three.
        if (randomBelow(2) == 0) offset = -offset;

        lane.x = refX + offset;
        lane.y = refY + GameConstants.CER_MAX_SPEED + randomBelow(vOffset);

        assignSpriteId(lane);

        int spr = (stage == 1) ? 655414 : 458787;
        Animator anim = getSprite(spr);
        anim.seekTo(0);
        int cycle = anim.cycleLength();

        // About one coin in five is collectable; the rest get state 3 and are neither drawn nor
        // hit. stateTime is pushed up to one cycle ahead so coins animate out of step, and
        // getElapsed reports 0 until that time comes.
        setState(effect, randomBelow(4) == 0 ? 0 : 3);
        effect.stateTime += randomBelow(cycle);
        effect.spriteId = spr;
        effect.x = lane.x;
        effect.y = lane.y + GameConstants.LAP_SAUT;
    }
    
    public final int getLoadSteps()
    {
        // 100 load steps are requested only while the level is unbuilt.
        return levelBuilt ? 0 : 100;
    }
    
    public final void loadStep(int state)
    {
        switch (state)
        {
        // Builds the level only once; onUpdate clears levelBuilt so the next call rebuilds.
        case 1:
            if (!levelBuilt)
            {
                initLevel();
                resetGame();
                levelBuilt = true;
            }
            return;
        // Registers every resource id the screen uses with the cache and sorts them; later steps
        // preload by step number.
        case 2:
            int resources[] = {
                589857, 589856, 524308, 524305, 524310, 524307,
                524309, 524304, 524328, 524331, 524333, 524330,
                524325, 524334, 458803, 458802, 458804, 458805,
                655458, 655444, 655456, 655439, 524315, -1, -1,
                -1, -1, -1, -1, 524335, -1, -1, 589835, 524290,
                -1, 458883, 524288, 458880, 524311, 458878, 458787,
                655414, -1, -1, 524306, 458855, 458810, 458809, 458808,
                458811, 458806, 458807, 524329, -1, 655414, 458787, 458879,
                458881, 524293, -1, -1, -1, -1, -1
            };
            ResourceCache.getInstance().appendIds(resources);
            ResourceCache.getInstance().sortIds();
            return;
        default:
            ResourceCache.getInstance().preload(state);
            break;
        }
    }


    /**
     * Snapshot of keyMask that this step's input checks read; update clears the action bit 0x20
     * from keyMask once a snapshot has seen it.
     */
    private void saveInputState()
    {
        inputState = keyMask;
    }

    private void updateCamera()
    {
        EasedPosition.update(FRAME_DELAY);
        
        // After reaching the top the camera locks vertically on levelLength; otherwise it aims at
        // the player shifted by its velocity, clamped sideways to plus or minus FRICTION and
        // vertically from -5 (-4 while the hint shows) up to FRICTION.
        if (state == 3 && !escaped)
        {
            EasedPosition.setY(-TimerRenderer.scaledValue(levelLength));
        }
        else
        {
            EasedPosition.setTarget(
                    TimerRenderer.scaledValue(player.x
                            + MathUtil.clamp(player.velX, -GameConstants.FRICTION, GameConstants.FRICTION)),
                    -TimerRenderer.scaledValue(player.y
                            + MathUtil.clamp(player.velY, -5 + (showHint ? 1 : 0), GameConstants.FRICTION)));
        }
    }

    private void updateHintFade(int elapsed)
    {
        Animator hintAnim = ResourceCache.getInstance().getResourceWithMode(524288, false);

        // Hides the hint once its animation has reached the last frame; addBonus still runs on
        // every unpaused step.
        if (TimerRenderer.isLast(hintAnim))
        {
            showHint = false;
        }

        addBonus(elapsed);
    }

    private void updateGame()
    {
        // Order matters: physics moves the player, scrollLanes recycles lanes against the new
        // position, then coin pickup, the shot, the end checks, and finally the camera follows.
        updatePlayerPhysics(FRAME_DELAY);
        scrollLanes();

        if (!paused)
        {
            checkCollisions();
        }

        if (shotActive)
        {
            shot.advance(FRAME_DELAY);

            if (TimerRenderer.isLast(shot))
            {
                shotActive = false;
            }
        }

        if (player.y > maxHeight)
        {
            maxHeight = player.y;
        }

        // A landing during flight vibrates and moves to state 2, which stepFrame turns into a
        // landed end on the next step.
        if (player.state == 3 && state == 1)
        {
            setState(2);
            if (!paused) MainCanvas.vibrate(1500);
            setTimer(1500, 9);
        }

        // Reaching levelLength ends the run in state 3 with escaped still false.
        if (player.y >= levelLength && state != 3)
        {
            setState(3);
        }

        if (!paused)
        {
            updateCamera();
            playAmbient();
        }
    }
    
    public final int update(int delta)
    {
        int result = -1;

        // The action bit is held in keyMask until a saved inputState has seen it, then cleared, so
        // one soft-key press acts for one saved step.
        if ((inputState & 0x20) != 0)
        {
            keyMask = keyMask & ~0x20;
        }

        // Soft key 9 leaves at once with result 1; keys 50, 51 and 53, the ones playStateMusic
        // assigns, set the action bit.
        if (pendingKey != -1)
        {
            int key = pendingKey;
            clearInput();

            if (key == 9)
            {
                return 1;
            }

            if (key == 50 || key == 51 || key == 53)
            {
                keyMask |= 0x20;
            }
        }

        // pauseTicks keeps the real delta for the charge meter animation in paintHud.
        pauseTicks = delta;
        addFrameTime(delta);

        // Runs fixed steps for as long as shouldTick allows, stopping early once a step returns a
        // result.
        while (shouldTick())
        {
            result = stepFrame();
            if (result != -1) break;
        }

        updateTimer(delta);

        // Soft keys are reassigned only when a step flagged a state change.
        if (needsRedraw)
        {
            playStateMusic();
            needsRedraw = false;
        }

        return result;
    }

    private int stepFrame()
    {
        int result = -1;
        currentTime += FRAME_DELAY;

        if (!paused)
        {
            updateHintFade(FRAME_DELAY);
        }

        switch (getState())
        {
            // Countdown: physics runs with the player in state 0, where neither gravity nor
            // steering applies, until the countdown animation ends and launches it.
            case 0:
                updateGame();
                Animator autoFire = ResourceCache.getInstance().getResourceWithMode(458880, false);
                if (TimerRenderer.isLast(autoFire))
                {
                    launchPlayer();
                }
                break;

            case 1:
                // Flight time counts up by one step per frame; this is the recorded result.
                scrollOffset += FRAME_DELAY;
                saveInputState();
                updateInputEdges();
                updateGame();
                break;

            case 2:
                // Reached only from updateGame after a landing; marks the run as landed.
                escaped = true;
                setState(3);
                break;

            case 3:
                updateGame();
                // Results are written once the end state has lasted 3000 ms and the game is
                // unpaused; while paused the screen stays in state 3.
                if (getElapsedTime() >= 3000)
                {
                    int display = scrollOffset;
                    if (display < 0) display = 0;

                    if (!paused)
                    {
                        session.level = coinCount;

                        // A landed run stores index -1, otherwise the flight time clamped at 0;
                        // for stage 1 coinCount * 100 is then subtracted, so 9900 ms with 3 coins
                        // stores 9600.
                        if (escaped)
                        {
                            session.index = -1;
                            TimerRenderer.setOffset(0, 100);
                        }
                        else
                        {
                            session.index = display;
                            TimerRenderer.setOffset(coinCount, 100);
                        }

                        if (stage == 1 && !paused && !escaped)
                        {
                            session.index = session.index - coinCount * 100;
                        }

                        setState(101);
                        needsRedraw = true;
                        endStartTime = currentTime;
                    }
                }
                break;

            case 99:
                // Rewinds the intro animations and the player sprite, then shows the intro.
                resetEffects();
                updateSpriteId();
                setState(100);
                needsRedraw = true;
                break;

            case 100:
                saveInputState();
                updateInputEdges();
                if (justPressed || justActioned)
                {
                    // A press starts the countdown and hint animations from now.
                    idleStartTime = currentTime;
                    hintStartTime = currentTime;
                    setState(0);
                    needsRedraw = true;
                }
                break;

            case 101:
                saveInputState();
                updateInputEdges();
                if (!paused && (justPressed || justActioned))
                {
                    // Handing back resultLink ends the screen.
                    result = resultLink;
                }
                break;
        }

        return result;
    }

    private void launchPlayer()
    {
        setState(1);
        player.velY = GameConstants.JUMPSPEED;
        // setState also resets player.stateTime, restarting its animation for the rise.
        setState(player, 1);
    }

    private void playAmbient()
    {
        if (!Flags.isEnabled())
        {
            randomIndex(10);
        }

        if (!Flags.isEnabled())
        {
            randomIndex(10);
        }
    }

    private void updatePlayerPhysics(int delta)
    {
        // The step in milliseconds becomes a fixed-point fraction of a second.
        delta = FixedMath.ratio(delta, 1000);
        int steerAmount = FixedMath.multiply(GameConstants.CONST, delta);
        int prevVelY = player.velY;

        // Position moves with the velocity from before this step's changes; a landed player no
        // longer moves.
        if (player.state != 3)
        {
            player.x = player.x + FixedMath.multiply(player.velX, delta);
            player.y = player.y + FixedMath.multiply(player.velY, delta);
        }

        if (player.state == 0 || player.state == 1)
        {
            // Steering works only in flight; left (0x01) wins over right (0x02), and with neither
            // held friction slows the drift.
            if ((inputState & 0x01) != 0 && player.state == 1)
            {
                player.velX -= steerAmount;
            }
            else if ((inputState & 0x02) != 0 && player.state == 1)
            {
                player.velX += steerAmount;
            }
            else
            {
                applyFriction(delta);
            }

            player.velX = MathUtil.clamp(player.velX, -GameConstants.SPEED, GameConstants.SPEED);

            // Of the states that run updateGame, only flight charges the meter: 40 per step
            // reaches 10000 after 250 steps, about 8.3 seconds.
            if (state != 0 && state != 3)
            {
                chargeMeter += 40;
                if (chargeMeter > 10000)
                {
                    chargeMeter = 10000;
                }
            }
        }

        // Gravity acts in flight and in the fast fall, not while waiting or landed.
        if (player.state == 1 || player.state == 2)
        {
            int gravity = FixedMath.multiply(GameConstants.GRAVITY_R, delta);
            player.velY += gravity;
        }

        if (player.state == 1)
        {
            // A boost needs a press with a full meter: when falling the vertical speed is replaced
            // by CER_SAUT / 2, when rising CER_SAUT / 3 is added to it.
            if ((justPressed || justActioned) && chargeMeter == 10000)
            {
                chargeMeter = 0;
                bounceCount++;
                shotActive = true;
                shot = ResourceCache.getInstance().getResourceWithMode(524306, false);
                shot.restartAt(0);
                shotX = player.x;
                shotY = player.y;

                if (player.velY < 0)
                {
                    player.velY = FixedMath.divide(GameConstants.CER_SAUT, FixedMath.toFixed(2));
                }
                else
                {
                    player.velY += FixedMath.divide(GameConstants.CER_SAUT, FixedMath.toFixed(3));
                }
            }

            // Bounces happen only while descending. Falling at or past BRC_SAUT moves the player
            // to state 2, where it can no longer bounce.
            if (player.velY <= 0)
            {
                if (player.velY > GameConstants.BRC_SAUT)
                {
                    // Player and lane boxes are compared in screen coordinates from frame 0
                    // handles; only untouched lanes count, and the break limits a bounce to one
                    // lane per step.
                    Animator playerAnim = getSprite(player.spriteId);
                    FrameInfo playerBounds = playerAnim.getHandle(0);

                    int px = TimerRenderer.computeX(player.x) + playerBounds.x;
                    int py = TimerRenderer.computeY(player.y) + playerBounds.y;

                    for (int i = 0; i < 16; i++)
                    {
                        Animator laneAnim = getSprite(obstacles[i].spriteId);
                        FrameInfo laneBounds = laneAnim.getHandle(0);

                        if (obstacles[i].state == 0 && CollisionUtil.rectsOverlap(px, py, playerBounds.width, playerBounds.height,
                                TimerRenderer.computeX(obstacles[i].x) + laneBounds.x,
                                TimerRenderer.computeY(obstacles[i].y) + laneBounds.y,
                                laneBounds.width, laneBounds.height))
                        {
                            setState(obstacles[i], 1);

                            // Type 2 lanes give GRAVITY as the rebound speed instead of JUMPSPEED.
                            if (obstacles[i].type == 2)
                            {
                                player.velY = GameConstants.GRAVITY;
                            }
                            else
                            {
                                player.velY = GameConstants.JUMPSPEED;
                            }
                            // Restarts the player animation for the new rise.
                            player.stateTime = currentTime;
                            break;
                        }
                    }
                }
                else
                {
                    setState(player, 2);
                    // The meter empties and the camera switches to a half-ratio ease for the fall.
                    chargeMeter = 0;
                    if (!paused)
                    {
                        EasedPosition.setEasing(FixedMath.ratio(1, 2), EasedPosition.SLOW_EASE, 10000);
                    }
                }
            }

            // At the apex, where velY goes from positive to zero or below, the animation clock
            // restarts for the falling pose.
            if (prevVelY > 0 && player.velY <= 0)
            {
                player.stateTime = currentTime;
            }

            // Hitting the ground ends flight: position clamped to 0, speed zeroed and state 3,
            // which updateGame turns into the landed end.
            if (player.y <= 0)
            {
                player.y = 0;
                player.velX = 0;
                player.velY = 0;
                setState(player, 3);
            }
        }
        else if (player.state == 2)
        {
            // A fast fall only slows sideways; steering and bouncing no longer apply.
            applyFriction(delta);

            if (player.y <= 0)
            {
                player.y = 0;
                player.velX = 0;
                player.velY = 0;
                setState(player, 3);
            }
        }

        // Done last so the sprite matches the state chosen above.
        updateSpriteId();
    }

    /**
     * Drag is proportional to velX and the step, using MAX_SPEED while waiting and MAX_SPEED_SLOW
     * otherwise; the clamp to the size of velX stops it from reversing direction, so velX 10 with
     * a computed drag of -12 ends at 0.
     */
    private void applyFriction(int delta)
    {
        int friction = (player.state == 0) ? GameConstants.MAX_SPEED : GameConstants.MAX_SPEED_SLOW;
        int drag = FixedMath.multiply(-FixedMath.multiply(player.velX, friction), delta);
        drag = MathUtil.clamp(drag, -Math.abs(player.velX), Math.abs(player.velX));
        player.velX += drag;
    }


    private int getElapsed(Actor entity)
    {
        int elapsed = currentTime - entity.stateTime;
        // Clamped at 0 because stateTime can lie ahead of currentTime, as generateLane sets for
        // coins.
        if (elapsed < 0) elapsed = 0;
        return elapsed;
    }

    /**
     * Changes an actor's state and restarts its animation clock.
     */
    private void setState(Actor entity, int newState)
    {
        entity.state = newState;
        entity.stateTime = currentTime;
    }

    private void checkCollisions()
    {
        // Nothing to test until the level has been built.
        if (effects == null) return;

        Animator playerAnim = getSprite(player.spriteId);
        FrameInfo playerBounds = playerAnim.getHandle(0);

        if (playerBounds == null) return;

        for (int i = 0; i < effects.length; i++)
        {
            Actor effect = effects[i];
            // Coin boxes use the shared hitbox from initLevel; the player box comes from frame 0
            // of its current sprite.
            int ex = TimerRenderer.computeX(effect.x) + hitOffsetX;
            int ey = TimerRenderer.computeY(effect.y) + hitOffsetY;

            if (effect.state == 0 && CollisionUtil.rectsOverlap(
                        TimerRenderer.computeX(player.x) + playerBounds.x,
                        TimerRenderer.computeY(player.y) + playerBounds.y,
                        playerBounds.width, playerBounds.height,
                        ex, ey, hitWidth, hitHeight))
            {
                // A hit swaps in the pickup animation, counts the coin and calls resetBonus.
                effect.spriteId = 458855;
                setState(effect, 1);
                coinCount++;
                resetBonus();
                if (!paused)
                {
                    int collected = 0;
                }
            }
            else if (effect.state == 1)
            {
                // A collecting coin becomes finished once the pickup animation reaches its last
                // frame, after which it is no longer drawn.
                Animator fx = ResourceCache.getInstance().getResourceWithMode(458855, false);
                fx.seekTo(getElapsed(effect));
                if (TimerRenderer.isLast(fx))
                {
                    effect.state = 2;
                }
            }
        }
    }

    private void scrollLanes()
    {
        // The bottom lane is recycled once its screen y is more than a screen height beyond the
        // player's.
        int bottomY = TimerRenderer.computeY(obstacles[15].y);
        int playerScreenY = TimerRenderer.computeY(player.y);

        // recycle the lane that left the screen as the new top lane
        if (bottomY > playerScreenY + cellHeight)
        {
            Actor lastLane = obstacles[15];
            Actor lastEffect = effects[15];

            // Rotating keeps the lane and coin objects and their pairing; the reused pair is then
            // rebuilt in slot 0 from the lane now in slot 1.
            for (int i = 15; i > 0; i--)
            {
                obstacles[i] = obstacles[i - 1];
                effects[i] = effects[i - 1];
            }

            obstacles[0] = lastLane;
            effects[0] = lastEffect;
            generateLane(0);
        }

        for (int i = 0; i < 16; i++)
        {
            Actor lane = obstacles[i];

            // A bounced lane becomes used after one full animation cycle, after which it is
            // neither drawn nor bounceable.
            if (lane.state == 1 && getElapsed(lane) >= getSprite(lane.spriteId).cycleLength())
            {
                setState(lane, 2);
            }

            // Lane sprites follow type and state on every step.
            assignSpriteId(obstacles[i]);
        }
    }

    private void updateSpriteId()
    {
        int id = -1;

        // With no session slot the player keeps its current sprite.
        if (session.slot == -1) return;

        if (player.state == 0)
        {
            id = spriteTable[0][0][0];
        }
        else if (player.state == 1)
        {
            if (player.velY > 0)
            {
                id = spriteTable[0][1][0];
            }
            else
            {
                id = spriteTable[0][2][0];
            }
        }
        else if (player.state == 2)
        {
            id = spriteTable[0][3][0];
        }
        else if (player.state == 3)
        {
            id = spriteTable[0][4][0];
        }

        player.spriteId = id;
    }

    /**
     * Each lane type has one sprite while untouched and another for any other state; types other
     * than 0 and 1 use the last pair.
     */
    private static void assignSpriteId(Actor lane)
    {
        int id = 0;

        if (lane.type == 0)
        {
            id = (lane.state == 0) ? 458810 : 458809;
        }
        else if (lane.type == 1)
        {
            id = (lane.state == 0) ? 458808 : 458811;
        }
        else
        {
            id = (lane.state == 0) ? 458806 : 458807;
        }

        lane.spriteId = id;
    }

    /**
     * Drops the level objects and releases cached resources; with levelBuilt false, getLoadSteps
     * asks for 100 steps again and loadStep(1) rebuilds.
     */
    public final void onUpdate()
    {
        this.levelBuilt = false;
        random = null;
        random2 = null;
        player = null;
        obstacles = null;
        effects = null;
        ResourceCache.getInstance().releaseAll();
    }

    /**
     * Returns to intro state 100 with counters, flight time and clock reset and the hint showing;
     * initLevel must have run first because updateSpriteId reads player.
     */
    private void resetGame()
    {
        session.index = 0;
        needsRedraw = true;
        setState(100);
        escaped = false;
        currentTime = 0;
        scrollOffset = 0;
        chargeMeter = 0;
        bounceCount = 0;
        showHint = true;
        updateSpriteId();
    }

    private void playStateMusic()
    {
        MainCanvas.clearSoftKeys();

        switch (state)
        {
            case 100:
                // Soft key ids match those update turns into the action bit; 9 is the exit key.
                MainCanvas.setSoftKeys(53, 1);
                return;
            case 101:
                MainCanvas.setSoftKeys(50, 1);
                return;
            default:
                MainCanvas.setSoftKeys(51, 1);
                MainCanvas.setSoftKeys(9, 0);
                return;
        }
    }


    /**
     * Returns 0 to max inclusive from the engine's random.
     */
    private int randomIndex(int max)
    {
        max++;
        if (max <= 0) return 0;
        return Math.abs(random.nextInt()) % max;
    }

    /**
     * Rewinds three shared animations, among them the countdown and the hint, to frame 0 before
     * the intro.
     */
    private static void resetEffects()
    {
        Animator a;

        a = ResourceCache.getInstance().getResourceWithMode(524329, false);
        a.restartAt(0);

        a = ResourceCache.getInstance().getResourceWithMode(458880, false);
        a.restartAt(0);

        a = ResourceCache.getInstance().getResourceWithMode(524288, false);
        a.restartAt(0);
    }

    /**
     * Same as randomIndex but from random2, whose draws come only from generateLane.
     */
    private int randomBelow(int max)
    {
        max++;
        if (max <= 0) return 0;
        return Math.abs(random2.nextInt()) % max;
    }
}
