/*
 * Seeds a best time both as record "QGD_0_0_0" and in the progress store, then opens the reset
 * confirmation from Options. Backing out leaves the record. Confirming deletes it, makes the best
 * time read as Integer.MAX_VALUE and keeps "gamedata". Last, a one-byte "gamedata" is written, and
 * a new MenuView rebuilds it to six bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Reset data, behind its confirmation: best times and progress are cleared, and High scores
 * marks each stage empty. A start that finds its progress record corrupt resets the same way.
 */
public class ResetDataTest {
    /**
     * The timeout makes the test fail, not hang, if a state never comes.
     */
    @Test(timeout = 60000)
    public void confirmingClearsTheRecords() throws Exception {
        GameHarness.toMainMenu();
        // Changing index to 5000 and saving the loaded record writes "QGD_0_0_0".
        SaveState best = TimerRenderer.loadRecord(0, 0, 0);
        best.index = 5000;
        TimerRenderer.saveRecord(best);
        HighScoreMenu scores = (HighScoreMenu) GameHarness.field(GameHarness.shell(), "progressStore");
        scores.recordValue(TimerRenderer.encodeKey(0, 0, 0), new int[] {5000});
        assertNotNull(GameHarness.record("QGD_0_0_0"));

        GameHarness.select(2);
        GameHarness.waitForState(4);
        GameHarness.select(2);
        GameHarness.waitForState(9);
        // The right soft key leaves the confirmation without clearing anything.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(4);
        assertNotNull(GameHarness.record("QGD_0_0_0"));

        // 53 (KEY_NUM5) opens the confirmation again, and item 0 confirms it.
        GameHarness.press(53);
        GameHarness.waitForState(9);
        GameHarness.select(0);
        GameHarness.waitForState(4);
        assertNull(GameHarness.record("QGD_0_0_0"));
        assertEquals(Integer.MAX_VALUE, GameHarness.bestTime(0, 0));
        assertNotNull(GameHarness.record("gamedata"));

        GameHarness.pauseLoop();
        // One byte is written in place of the six a start expects, which the new MenuView then
        // treats as corrupt.
        MainCanvas.saveRecordChecked("gamedata", new byte[] {1}, 1);
        new MenuView(MenuView.getDefaultFont(), MenuView.getDefaultFont());
        assertEquals(6, GameHarness.record("gamedata").length);
    }
}
