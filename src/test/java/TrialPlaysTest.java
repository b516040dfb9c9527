/*
 * Starts with a play limit of 2 and a stored count of 2, then builds a TrialManager directly.
 * Building it raises the count to 3. After one command and one update, the second screen is active
 * with soft key ids 24 and 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** A trial whose plays are used up opens on its notice with only Buy and Exit. */
public class TrialPlaysTest {
    @Test
    public void aStartPastThePlayCountIsLocked() throws Exception {
        GameHarness.start("DCHOC-10: http://buy.invalid/full", "DCHOC-12: 2");
        // The loop is paused so the game's own trial handling leaves the "pc" record to this test.
        GameHarness.pauseLoop();
        MainCanvas.saveRecordChecked("pc", new byte[] {2}, 1);
        TrialManager trial = new TrialManager();
        assertEquals(3, GameHarness.record("pc")[0]);
        // An update is needed after the command before the active screen changes.
        trial.handleCommand(2);
        trial.update(0);
        Object[] screens = (Object[]) GameHarness.field(trial, "screens");
        assertSame(screens[1], GameHarness.field(trial, "activeScreen"));
        int[] softKeys = (int[]) GameHarness.field(screens[1], "softKeys");
        assertEquals(24, softKeys[0]);
        assertEquals(6, softKeys[1]);
    }
}
