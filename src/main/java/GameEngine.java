/*
 * Keeps the shared state of a running game and the helpers around it: a key bit mask fed by
 * handleKey, press and release edges derived from inputState, a state number stamped with the time
 * it was entered, a 33 ms fixed-step accumulator, and static timer-bar and bonus values. Callers
 * feed elapsed time through addFrameTime and then poll shouldTick. setState stamps the new state
 * with currentTime, which getElapsedTime later subtracts.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine {   
    ///////////////////////////////////
    //
    //    GAME COMMONS
    //
    ///////////////////////////////////
    public int cellX;
    public int cellY;
    public int cellWidth;
    public int cellHeight;
    public int mapWidth;
    public int mapHeight;
    public int stage;
    /**
     * Bits set and cleared by setKeyState; only 1, 2, 4, 8, 16 and 256 are ever used.
     */
    public int keyMask;
    /**
     * Read only by updateInputEdges, through bits 0x10 and 0x20.
     */
    public int inputState;
    /**
     * -1 means no key; handleKey stores the raw key here for state 3, and clearInput resets it.
     */
    public int pendingKey = -1;
    public int state;
    public boolean needsRedraw;
    public int currentTime;
    public int pauseTicks;
    public boolean paused;
    public Random random;
    public SaveState session;
    public int selectedStage;
    public int resultLink;
    public MenuWidget currentLayer;
    public boolean levelBuilt;
    /**
     * Milliseconds added by addFrameTime and drained 33 at a time by shouldTick.
     */
    private int frameAccumulator;
    public boolean justPressed;
    public boolean justReleased;
    public boolean wasHeld;
    public boolean justActioned;
    public boolean wasActioned;
    /**
     * setState sets this to true when the state being left is 100 or 99; this class never sets it
     * back to false.
     */
    public static boolean gameOver=false;
    
    public final void setLevel(int levelIndex) {
        stage = levelIndex;
    }

    // Derives press/release edges from bits 0x10 and 0x20 of the input state.
    public final void updateInputEdges() {
        boolean isHeld = (this.inputState & 0x10) != 0;
        boolean isActioned = (this.inputState & 0x20) != 0;
        
        // Example: held on two calls in a row gives justPressed true on the first only, and
        // justReleased true on the first call after release.
        this.justPressed = isHeld && !this.wasHeld;
        this.justReleased = !isHeld && this.wasHeld;
        this.justActioned = isActioned && !this.wasActioned;
        
        // Saved only after the edges are computed; saving first would make every edge false.
        this.wasHeld = isHeld;
        this.wasActioned = isActioned;
    }

    /**
     * Registers the menu items, stores the chosen stage and result link, points TimerRenderer at
     * this engine and resets the bonus.
     */
    public void initGame(int selectedStage, int resultLink) {
        // Items 50 to 53 are defined; 51 gets no label.
        MainCanvas.defineItem(50, -2, null, 0);
        MainCanvas.putItemText(50, MainCanvas.loadString(2));

        MainCanvas.defineItem(51, -2, null, 0);
        
        MainCanvas.defineItem(52, -2, null, 0);
        MainCanvas.putItemText(52, MainCanvas.loadString(3));

        MainCanvas.defineItem(53, -2, null, 0);
        MainCanvas.putItemText(53, MainCanvas.loadString(14));
        
        this.selectedStage = selectedStage;
        this.resultLink = resultLink;

        // The Preloader instance is not kept; only its construction happens here.
        new Preloader();
        TimerRenderer.setScreen(this);
        TimerRenderer.setOffset(0, 0);
        // 500 is also the ceiling at which addBonus stops adding.
        bonus = 500;
    }

    /**
     * State 0 sets and state 1 clears the mapped key's bit; state 3 only records the raw key; any
     * other state is ignored.
     */
    public void handleKey(int key, int state) {
        if (state == 0 || state == 1) {
            this.setKeyState(MainCanvas.mapGameKey(key), state);
        } else if (state == 3) {
            this.pendingKey = key;
        }
    }

    public final void showDialog(TextStyle font, int textId) {
        this.currentLayer = new MenuWidget();
        this.currentLayer.setup(1, 1, 3);
        this.currentLayer.applyFonts(font, font, font);
        // The given font is applied first, then replaced by the menu's default font whenever one
        // exists.
        if (MenuView.getDefaultFont() != null) {
            this.currentLayer.applyFonts(MenuView.getDefaultFont(), MenuView.getDefaultFont(), MenuView.getDefaultFont());
        }

        this.currentLayer.setItem(0, 1, MainCanvas.loadString(textId), null, -1);
        this.currentLayer.setSoftKey(-1, 0);
        this.currentLayer.setStyle(2);
    }

    /**
     * Maps a key code to one mask bit and sets it when col is 0, clears it otherwise. Example: row
     * 53 with col 0 ORs in 16. Codes outside the six cases leave bit at 0, so the mask is
     * unchanged.
     */
    public final void setKeyState(int row, int col) {
        int bit = 0;
        switch (row) {
            case 48:
                bit = 256;
                break;
            case 50:
                bit = 4;
                break;
            case 52:
                bit = 1;
                break;
            case 53:
                bit = 16;
                break;
            case 54:
                bit = 2;
                break;
            case 56:
                bit = 8;
        }

        if (col == 0) {
            this.keyMask |= bit;
        } else {
            this.keyMask = this.keyMask & ~bit;
        }
    }

    /**
     * The position is accepted but not stored; only the cell size is kept.
     */
    public void setCellSize(int x, int y, int cellW, int cellH) {
        this.cellWidth = cellW;
        this.cellHeight = cellH;
    }

    /**
     * Drops held keys and any pending key, forces a redraw and resets the midlet's frame timing.
     */
    public final void restartGame() {
        this.clearInput();
        this.needsRedraw = true;
        GameMidlet.getInstance().resetTiming();
    }

    public final void clearInput() {
        this.pendingKey = -1;
        this.keyMask = 0;
    }

    public int getState() {
        return this.state;
    }

    public void onUpdate() {
    }

    public final void setState(int newState) {
        // The old state is tested before it is overwritten, so gameOver reflects the state being
        // left.
        if (this.state == 100 || this.state == 99) {
            gameOver = true;
        }
        this.state = newState;
        // Restarts the elapsed-time count at zero for the new state.
        this.stateStartTime = this.currentTime;
        this.needsRedraw = true;
    }

    public final void setViewOffset(int offsetX, int offsetY) {
        this.viewOffsetX = offsetX;
        this.viewOffsetY = offsetY;
    }

    /**
     * Example: state entered at currentTime 1000, now 1500, gives 500.
     */
    public final int getElapsedTime() {
        return this.currentTime - this.stateStartTime;
    }

    /**
     * Any failure is printed and swallowed; if it happens before the assignment, world keeps its
     * previous value. The EntityLayer is built and not kept.
     */
    public final void loadWorld(int tilemapId) {
        try {
            ResourceStreams streams = new ResourceStreams();
            FrameTable tiles = new FrameTable(4063233, streams);
            this.world = new ResourceHeader(tilemapId, streams, tiles);
            new EntityLayer(3670019, streams);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static Animator getSprite(int spriteId) {
        return ResourceCache.getInstance().getResource(spriteId);
    }

    public static void drawSprite(Graphics g, int sprId, int x, int y, int frame) {
        Animator spr = ResourceCache.getInstance().getResource(sprId);
        // The Animator comes from a shared cache, so the frame must be set on each draw; the last
        // frame set stays on that cached object.
        spr.seekTo(frame);
        spr.paint(g, x, y);
    }

    public static void drawBackground(Graphics g) {
        g.setColor(0, 130, 216);
        int screenW = MainCanvas.getCanvasWidth();
        int screenH = MainCanvas.getCanvasHeight();
        g.fillRect(0, 0, screenW, screenH);
    }

    public final void drawMessage(Graphics g, String message, TextStyle font) {
        int screenW = MainCanvas.getCanvasWidth();
        int screenH = MainCanvas.getCanvasHeight();
        drawBackground(g);
        // Title sits at ten percent of the height minus two; for a 320-pixel screen that is 30,
        // horizontally centred.
        int titleY = screenH * 10 / 100 - 2;
        font.drawText(g, message, screenW >> 1, titleY, 33);
        // Without a layer only the background and title are drawn.
        if (this.currentLayer != null) {
            this.currentLayer.setOriginAndRelayout(0, 0, screenW, screenH);
            this.currentLayer.paint(g);
        }

    }

    /**
     * Set by setState to currentTime; getElapsedTime measures from it.
     */
    public int stateStartTime;
    public int viewOffsetX;
    public int viewOffsetY;
    public ResourceHeader world;

    public final void addFrameTime(int dt) {
        this.frameAccumulator += dt;
    }

    public final boolean shouldTick() {
        // Strictly greater than 33, and at most one tick per call. Example: 70 ms gives true,
        // leaving 37; the next call gives true, leaving 4; then false. Exactly 33 does not tick.
        if (this.frameAccumulator > 33) {
            this.frameAccumulator -= 33;
            return true;
        }
        return false;
    }

    public final void setSession(SaveState session) {
        this.session = session;
    }

    public final SaveState getSession() {
        return this.session;
    }
    
    //
    // Timer utilities.
    //
    private static int timerRemaining;
    /**
     * timerTotal is the starting amount and timerMax the full bar width, both fixed by setTimer.
     */
    private static int timerTotal;
    private static int timerMax;
    public static int timerBarWidth;
    public static int timerBarFill;

    public static void setTimer(int total, int barWidth) {
        timerRemaining = total;
        timerTotal = total;
        timerMax = barWidth;
    }
    
    /**
     * Scales the bar to the remaining fraction. Example: setTimer(1000, 100) then updateTimer(250)
     * leaves 750 remaining, so frac is 100*750/1000 = 75, and both bar values come from
     * MathUtil.nextRandom(75). At zero or below both are 0.
     */
    public static void updateTimer(int dt) {
        timerRemaining -= dt;
        if (timerRemaining > 0) {
            int frac = timerMax * timerRemaining / timerTotal;
            timerBarWidth = MathUtil.nextRandom(frac);
            timerBarFill = MathUtil.nextRandom(frac);
        } else {
            timerBarWidth = 0;
            timerBarFill = 0;
        }
    }
    /**
     * Starts at 500; initGame sets it back to 500 and resetBonus to 0.
     */
    public static int bonus=500;

    public static void resetBonus() {
        bonus = 0;
    }

    /**
     * The check is before the add, so the total can pass 500: 490 plus 20 gives 510, after which
     * nothing more is added.
     */
    public static void addBonus(int amount) {
        if (bonus < 500) {
            bonus += amount;
        }
    }
}
