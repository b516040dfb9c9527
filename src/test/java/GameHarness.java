import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

/**
 * Runs the game as a player would: DCPinata in MicroEmulator's headless host (in this JVM, on a
 * 240 x 320 screen, records in memory), driven by key presses on the game's canvas. Each test
 * class runs in a JVM of its own, so each starts the game afresh.
 */
final class GameHarness {
    /**
     * Soft key codes as the game's canvas reads them: -6 for left, -7 for right.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private GameHarness() {
    }

    /** Starts the game; properties are the distributor's, as "DCHOC-n: value" lines of a JAD. */
    static void start(String... properties) throws Exception {
        // The last argument names the MIDlet class, and the properties JAD goes just before it.
        String[] args = {"--usesystemclassloader", "--resizableDevice", "240", "320", "DCPinata"};
        if (properties.length > 0) {
            // Properties reach the game only through a JAD, written to a temporary file that is
            // removed when the JVM exits.
            File jad = File.createTempFile("game", ".jad");
            jad.deleteOnExit();
            FileWriter out = new FileWriter(jad);
            for (String line : properties) {
                out.write(line + "\n");
            }
            out.close();
            args = new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad",
                    jad.getPath(), "DCPinata"};
        }
        org.microemu.app.Headless.main(args);
        // Tests read the scene straight after start, so wait until both the MIDlet and its scene
        // exist.
        waitUntil("the game to start", () -> GameMidlet.getInstance() != null && scene() != null, 10000);
    }

    /** Boots through the logos and the sound choice (sound off) to the main menu. */
    static void toMainMenu(String... properties) throws Exception {
        start(properties);
        // State 5 is the sound choice; one row down, then 5, picks sound off.
        waitForState(5);
        pressDown(1);
        press(Canvas.KEY_NUM5);
        waitForState(0);
    }

    /** Moves down the rows in a list and selects that row. */
    static void select(int rowsDown) throws Exception {
        pressDown(rowsDown);
        press(Canvas.KEY_NUM5);
    }

    /** From the main menu: Play, then the minigame and stage options, then Start. */
    static void startMinigame(int minigame, int stage) throws Exception {
        press(Canvas.KEY_NUM5);
        waitForState(15);
        // Key 6 steps through the options: once per minigame on the first row and once per stage
        // on the second, then down to Start.
        for (int i = 0; i < minigame; i++) {
            press(Canvas.KEY_NUM6);
        }
        pressDown(1);
        for (int i = 0; i < stage; i++) {
            press(Canvas.KEY_NUM6);
        }
        pressDown(1);
        press(Canvas.KEY_NUM5);
        // 34 is the loading state, the same action that load sends the shell at each step.
        waitForState(34);
    }

    /** From a fresh start: the minigame on stage 1, past its intro; returns the minigame. */
    static GameEngine playRound(int minigame) throws Exception {
        toMainMenu();
        startMinigame(minigame, 0);
        startRound();
        return minigame();
    }

    /** Waits for the minigame's intro and starts the round, as its soft key does. */
    static void startRound() throws Exception {
        waitUntil("the intro", () -> minigame().state == 100, 10000);
        Thread.sleep(300);
        press(LEFT_SOFT);
    }

    /** Waits for the result screen, confirms it and waits for the minigame choice. */
    static int confirmResult(long ms) throws Exception {
        waitUntil("the result", () -> minigame().state == 101, ms);
        // The index is read while the result screen still shows, before the confirm leaves it.
        int index = minigame().session.index;
        Thread.sleep(300);
        press(LEFT_SOFT);
        waitForState(15);
        return index;
    }

    /**
     * Creates and starts a minigame for a stage through the shell's own calls, as MenuView makes
     * them, and runs its load steps; the game's own loop should be paused.
     */
    static GameEngine load(int minigame, int stage) throws Exception {
        MenuView shell = shell();
        // The shell's private methods are called by reflection, so the round is made exactly as
        // MenuView makes it.
        Method create = MenuView.class.getDeclaredMethod("createMinigame", int.class);
        Method start = MenuView.class.getDeclaredMethod("startMinigame", Minigame.class);
        create.setAccessible(true);
        start.setAccessible(true);
        set(shell, "selectedMinigame", minigame);
        set(shell, "selectedStage", stage);
        GameEngine game = (GameEngine) create.invoke(shell, minigame);
        start.invoke(shell, game);
        // 100 steps are taken to cover any minigame's loading; DescentRulesTest checks that none
        // remain.
        for (int step = 0; step < 100; step++) {
            shell.onAction(34, step);
        }
        return game;
    }

    /** Loads a minigame as load does and starts its round from the intro, as 5 does. */
    static GameEngine loadRound(int minigame, int stage) throws Exception {
        GameEngine game = load(minigame, stage);
        // Five frames bring the round to its intro, state 100.
        frames((Minigame) game, 5);
        if (game.state != 100) {
            throw new AssertionError("no intro (minigame state " + game.state + ")");
        }
        // Key 53 with action 3 starts the round from the intro.
        game.handleKey(53, 3);
        frames((Minigame) game, 1);
        return game;
    }

    /** Runs 33 ms frames of a loaded minigame until one returns a result; returns it, or -1. */
    static int frames(Minigame game, int count) {
        int result = -1;
        // The loop stops at the first frame that returns a result, so no later frame runs.
        for (int i = 0; i < count && result == -1; i++) {
            result = game.update(33);
        }
        return result;
    }

    /** Stops the game's own loop, so that the test alone drives the game's classes. */
    static void pauseLoop() throws Exception {
        GameMidlet.getInstance().pauseApp();
        // The sleep gives the loop time to stop before the test drives the classes.
        Thread.sleep(200);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // The scene is checked first, as minigame() reaches through it.
                GameEngine game = scene() == null ? null : minigame();
                // The message names both the shell state and the minigame state, to show where the
                // wait stalled.
                throw new AssertionError("timed out waiting for " + what + " (state " + state()
                        + (game == null ? "" : ", minigame state " + game.state) + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the shell has settled on the state: moved there, loaded, nothing pending. */
    static void waitForState(int state) throws Exception {
        // target -1 and mode 0 mean that no move is pending and no load is under way.
        waitUntil("state " + state, () -> state() == state && (Integer) field(scene(), "target") == -1
                && (Integer) field(scene(), "mode") == 0, 30000);
        Thread.sleep(100);
    }

    static SpriteMenu scene() throws Exception {
        return GameMidlet.getInstance() == null ? null : (SpriteMenu) field(GameMidlet.getInstance(), "currentScene");
    }

    static int state() throws Exception {
        SpriteMenu scene = scene();
        return scene == null ? -1 : (Integer) field(scene, "current");
    }

    static MenuView shell() throws Exception {
        return (MenuView) field(scene(), "view");
    }

    static GameEngine minigame() throws Exception {
        return (GameEngine) field(shell(), "currentMinigame");
    }

    static MainCanvas canvas() throws Exception {
        return (MainCanvas) field(MainCanvas.class, "canvas");
    }

    static void press(int key) throws Exception {
        hold(key);
        release(key);
    }

    static void hold(int key) throws Exception {
        // Each event waits 80 ms, giving the game's loop time to see it.
        canvas().keyPressed(key);
        Thread.sleep(80);
    }

    static void release(int key) throws Exception {
        canvas().keyReleased(key);
        Thread.sleep(80);
    }

    /** Moves the selection in a list down by the number of rows. */
    static void pressDown(int rows) throws Exception {
        for (int i = 0; i < rows; i++) {
            press(Canvas.KEY_NUM8);
        }
    }

    /** The record store's content, as the game reads it. */
    static byte[] record(String name) {
        return MainCanvas.readRecord(name);
    }

    /** The text of a row as the menu shows it, its wrapped lines joined by spaces. */
    static String text(MenuWidget menu, int row) throws Exception {
        String[] lines = ((String[][]) field(menu, "itemWrappedLines"))[row];
        StringBuffer text = new StringBuffer();
        // A row with no wrapped lines gives an empty string.
        for (int i = 0; lines != null && i < lines.length; i++) {
            text.append(i == 0 ? "" : " ").append(lines[i]);
        }
        return text.toString();
    }

    /** Waits until the minigame shows its pause soft key, then presses it. */
    static void pause() throws Exception {
        // Item id 9 on the left soft key is the pause item.
        waitUntil("the pause key", () -> (Integer) field(MainCanvas.class, "leftItemId") == 9, 20000);
        press(LEFT_SOFT);
    }

    /** A confirmed time was kept: in the minigame's record for stage 0 and in the high scores. */
    static void assertKept(int minigame, int time) {
        // A time of zero or less never counts as kept.
        if (time <= 0 || TimerRenderer.loadRecord(minigame, 0, 0).index != time || bestTime(minigame, 0) != time) {
            throw new AssertionError("time " + time + " not kept for minigame " + minigame);
        }
    }

    /** The best time that the high-score list keeps for a minigame's stage (tier 0). */
    static int bestTime(int minigame, int stage) {
        byte[] hs = record("hs");
        // The list holds four bytes per key, big-endian; key 5 starts at byte 20.
        int at = 4 * TimerRenderer.encodeKey(minigame, stage, 0);
        // Only the top byte keeps its sign; the lower bytes are masked to 0 to 255.
        return hs[at] << 24 | (hs[at + 1] & 255) << 16 | (hs[at + 2] & 255) << 8 | hs[at + 3] & 255;
    }

    static void set(Object target, String name, Object value) throws Exception {
        // Only the object's own class is searched, unlike field(), which also searches
        // superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static Object field(Object target, String name) throws Exception {
        // A Class target reads a static field.
        Class type = target instanceof Class ? (Class) target : target.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // The search walks up the superclasses for inherited fields and throws once past
                // Object.
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }
}
