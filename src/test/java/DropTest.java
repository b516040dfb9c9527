import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Minigame 0: the player falls to the pad without a key and lands; the time is kept. */
public class DropTest {
    @Test
    public void aLandingIsTimedAndTheTimeKept() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.startMinigame(0, 0);
        assertTrue(GameHarness.minigame() instanceof GameScreen4);
        GameHarness.startRound();
        int time = GameHarness.confirmResult(60000);
        GameHarness.assertKept(0, time);
    }
}
