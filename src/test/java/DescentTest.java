import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Minigame 3 as a player starts it: a straight drop on stage 1 reaches the flag; kept. */
public class DescentTest {
    @Test
    public void aDropToTheFlagIsKept() throws Exception {
        assertTrue(GameHarness.playRound(3) instanceof DescentScreen);
        // The time is the index the result screen held before it was confirmed.
        int time = GameHarness.confirmResult(60000);
        GameHarness.assertKept(3, time);
    }
}
