import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Minigame 3 as a player starts it: steered down to the flag; the time is kept. */
public class DescentTest {
    @Test
    public void aDropToTheFlagIsKept() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.startMinigame(3, 0);
        assertTrue(GameHarness.minigame() instanceof StageScreen4);
        GameHarness.startRound();
        int time = GameHarness.confirmResult(60000);
        assertTrue(time > 0);
        assertEquals(time, TimerRenderer.loadRecord(3, 0, 0).index);
        assertEquals(time, GameHarness.bestTime(3, 0));
    }
}
