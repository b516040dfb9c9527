import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Minigame 1: a flight on one tank of thrust ends on the ground, a failed run, not kept. */
public class JetpackTest {
    @Test
    public void aFlightThatEndsOnTheGroundIsNotKept() throws Exception {
        assertTrue(GameHarness.playRound(1) instanceof JetpackScreen);
        GameHarness.waitUntil("the flight", () -> GameHarness.minigame().state == 3, 10000);
        // 53 is Canvas.KEY_NUM5; held down, it gives thrust until released.
        GameHarness.hold(53);
        GameHarness.waitUntil("the take-off", () -> GameHarness.minigame().state == 2, 5000);
        // The 4 s hold spends the flight's thrust in one go, and the run must still end on the
        // ground.
        Thread.sleep(4000);
        GameHarness.release(53);
        // A failed run gives -1, and neither its best-time record nor "hs" is written.
        assertEquals(-1, GameHarness.confirmResult(60000));
        assertNull(GameHarness.record("QGD_1_0_0"));
        assertNull(GameHarness.record("hs"));
    }
}
