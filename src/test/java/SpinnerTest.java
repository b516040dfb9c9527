import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Minigame 4: a boost while the arrow points up crosses the top line; the time is kept. */
public class SpinnerTest {
    @Test
    public void aBoostUpCrossesTheLineAndTheTimeIsKept() throws Exception {
        assertTrue(GameHarness.playRound(4) instanceof SpinnerScreen);
        // Once the arrow phase (state 3) is reached, one press of 5 must cross the line within 30
        // s.
        GameHarness.waitUntil("the arrow", () -> GameHarness.minigame().state == 3, 10000);
        GameHarness.press(53);
        int time = GameHarness.confirmResult(30000);
        GameHarness.assertKept(4, time);
    }
}
