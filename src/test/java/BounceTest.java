import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Minigame 2: a bounce that misses the next lane falls back to the ground, not kept, whatever
 * coins it took on the way.
 */
public class BounceTest {
    @Test
    public void aFallToTheGroundIsNotKept() throws Exception {
        assertTrue(GameHarness.playRound(2) instanceof BounceScreen);
        GameHarness.waitUntil("the launch", () -> GameHarness.minigame().state == 1, 10000);
        // Two coins are set before the bounce, so the null records below show that coins taken on
        // the way do not keep a fall.
        GameHarness.set(GameHarness.minigame(), "coinCount", 2);
        // Key 52 held for a second steers the bounce off the next lane.
        GameHarness.hold(52);
        Thread.sleep(1000);
        GameHarness.release(52);
        // An index of -1 means no time was confirmed.
        assertEquals(-1, GameHarness.confirmResult(60000));
        assertNull(GameHarness.record("QGD_2_0_0"));
        assertNull(GameHarness.record("hs"));
    }
}
