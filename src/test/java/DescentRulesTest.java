/*
 * Checks four of DescentScreen's rules: the stored time and coins after a plain drop, the pause
 * item's return value, a hazard that fails the run and leaves the record untouched, and longer
 * courses on later stages. Each test starts its own round through start, which insists that
 * loading left no steps. playToResult then runs single frames and holds at most one steering key
 * at a time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Minigame 3 (DescentScreen) driven through the shell's own calls, as MenuView makes them: created
 * and started for a stage, loaded step by step, then one 33 ms frame per update. The game's own
 * loop is paused meanwhile, so the rounds run exactly.
 */
public class DescentRulesTest {
    /**
     * Same id as DescentScreen's hazard sprite, so an item's spriteId shows whether it is a
     * hazard.
     */
    private static final int HAZARD = 655453;

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.pauseLoop();
    }

    private static DescentScreen start(int stage) throws Exception {
        DescentScreen game = (DescentScreen) GameHarness.loadRound(3, stage);
        // No remaining load steps shows that loadStep 1 built the course.
        assertEquals(0, game.getLoadSteps());
        return game;
    }

    /** Plays to the result screen, steering toward x each frame when x is given. */
    private static void playToResult(DescentScreen game, Integer x) throws Exception {
        Actor player = (Actor) GameHarness.field(game, "player");
        int held = 0;
        // 3000 frames cap the run at 99000 ms of game time.
        for (int i = 0; i < 3000 && game.state != 101; i++) {
            // Within 512 of x, an eighth of a unit, no key is held; otherwise 54 steers right and
            // 52 left.
            int key = x == null || Math.abs(player.x - x) < 512 ? 0 : player.x < x ? 54 : 52;
            // Keys are sent only on a change: the old key is let go before the new one is pressed.
            if (key != held) {
                if (held != 0) {
                    game.handleKey(held, 1);
                }
                if (key != 0) {
                    game.handleKey(key, 0);
                }
                held = key;
            }
            // Each frame before the result must return -1.
            assertEquals(-1, GameHarness.frames(game, 1));
        }
        assertEquals(101, game.state);
    }

    @Test
    public void aRoundReachesItsResultAndItsConfirmationReturns18() throws Exception {
        DescentScreen game = start(0);
        playToResult(game, null);
        int coins = (Integer) GameHarness.field(game, "coinCount");
        // Expected stored time: runTime less 100 ms per coin, as stepFrame stores it for this
        // stage.
        int time = (Integer) GameHarness.field(game, "runTime") - 100 * coins;
        assertEquals(time, game.session.index);
        assertEquals(coins, game.session.level);
        assertTrue(time > 0);
        // Confirming returns resultLink 18; onCommand(18) then stores the time, which must appear
        // both in the record and in the high-score list.
        game.handleKey(50, 3);
        assertEquals(18, GameHarness.frames(game, 5));
        GameHarness.shell().onCommand(18);
        assertEquals(time, TimerRenderer.loadRecord(3, 0, 0).index);
        assertEquals(time, GameHarness.bestTime(3, 0));
    }

    @Test
    public void thePauseItemReturns1() throws Exception {
        DescentScreen game = start(1);
        // After 90 frames, or 2970 ms, the round must be in its dropping state.
        GameHarness.frames(game, 90);
        assertEquals(2, game.state);
        game.handleKey(9, 3);
        assertEquals(1, GameHarness.frames(game, 1));
    }

    @Test
    public void aHazardFailsTheRunAndNothingIsKept() throws Exception {
        DescentScreen game = start(2);
        Actor[] items = (Actor[]) GameHarness.field(game, "items");
        Actor hazard = null;
        for (int i = 0; hazard == null; i++) {
            hazard = items[i].spriteId == HAZARD ? items[i] : null;
        }
        // The record is read before the run and compared byte for byte afterwards.
        byte[] before = GameHarness.record("QGD_3_2_1");
        // Steering to the hazard's x puts the player in its path.
        playToResult(game, hazard.x);
        assertEquals(Boolean.TRUE, GameHarness.field(game, "crashed"));
        assertEquals(-1, game.session.index);
        game.handleKey(50, 3);
        assertEquals(18, GameHarness.frames(game, 5));
        GameHarness.shell().onCommand(18);
        assertArrayEquals(before, GameHarness.record("QGD_3_2_1"));
    }

    @Test
    public void laterStagesRunLonger() throws Exception {
        DescentScreen first = start(0);
        int firstLength = (Integer) GameHarness.field(first, "finishY");
        // Stage 0 is 20 units long with 8 items; stage 4 is 60 units long with 24 items.
        DescentScreen last = start(4);
        assertTrue((Integer) GameHarness.field(last, "finishY") > firstLength);
        assertTrue(((Actor[]) GameHarness.field(last, "items")).length
                > ((Actor[]) GameHarness.field(first, "items")).length);
    }
}
