import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Minigame 5: the vehicle bounces on to the finish (at its slowest, about 100 s); kept. */
public class JumperTest {
    @Test
    public void aRunToTheFinishIsKept() throws Exception {
        assertTrue(GameHarness.playRound(5) instanceof RaceScreen);
        GameHarness.waitUntil("the race", () -> GameHarness.minigame().state == 2, 10000);
        GameHarness.press(53);
        int time = GameHarness.confirmResult(180000);
        GameHarness.assertKept(5, time);
    }
}
