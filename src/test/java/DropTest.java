import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Minigame 0: the player falls to the pad without a key and lands; the time is kept. */
public class DropTest {
    @Test
    public void aLandingIsTimedAndTheTimeKept() throws Exception {
        assertTrue(GameHarness.playRound(0) instanceof DropScreen);
        // No key is pressed; the player lands on its own within the minute.
        int time = GameHarness.confirmResult(60000);
        GameHarness.assertKept(0, time);
    }
}
