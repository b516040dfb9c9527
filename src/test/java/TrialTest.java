/*
 * Starts as a trial with a buy link, a play time of 20 and five plays. The notice shows five plays
 * left while "pc" holds 1. One round of minigame 0 then finishes with a positive time, and no
 * record is kept. Playing again after the result hits the used-up play time, so the lock opens
 * with left soft key id 24, and its right soft key makes the MIDlet ask to quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The trial (properties 10, 11, 12): the notice with the plays left, no records kept, and once
 * the play time is used up, a notice that offers only Buy or Exit.
 */
public class TrialTest {
    @Test
    public void theTrialLocksOnceItsTimeIsUsedUp() throws Exception {
        GameHarness.start("DCHOC-10: http://buy.invalid/full", "DCHOC-11: 20", "DCHOC-12: 5");
        GameHarness.waitForState(5);
        GameHarness.press(Canvas.KEY_NUM5);
        GameHarness.waitForState(31);
        TrialManager trial = MainCanvas.getSettingsStore();
        GameHarness.waitUntil("the notice", () -> GameHarness.field(trial, "activeScreen") != null, 5000);
        MenuWidget notice = (MenuWidget) GameHarness.field(trial, "activeScreen");
        assertTrue(GameHarness.text(notice, 1).indexOf("Plays left: 5") >= 0);
        // Starting the trial counts as one play, stored as byte 0 of "pc".
        assertEquals(1, GameHarness.record("pc")[0]);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForState(0);

        GameHarness.pressDown(1);
        GameHarness.startMinigame(0, 0);
        GameHarness.startRound();
        assertTrue(GameHarness.confirmResult(60000) > 0);
        // Neither a best-time record nor "hs" is written while in trial.
        assertNull(GameHarness.record("QGD_0_0_0"));
        assertNull(GameHarness.record("hs"));

        GameHarness.press(Canvas.KEY_NUM5);
        GameHarness.waitForState(34);
        GameHarness.startRound();
        // The second round does not begin; state 31 follows instead, and the trial's lock appears.
        GameHarness.waitForState(31);
        GameHarness.waitUntil("the lock", () -> GameHarness.field(trial, "activeScreen") != null, 5000);
        Object[] screens = (Object[]) GameHarness.field(trial, "screens");
        // screens[1] is the lock, the same screen TrialPlaysTest reaches by the play count.
        assertSame(screens[1], GameHarness.field(trial, "activeScreen"));
        assertEquals(24, GameHarness.field(MainCanvas.class, "leftItemId"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // The quit is seen through the MIDlet's quitRequested flag, polled until it is set.
        GameHarness.waitUntil("the quit", () -> GameMidlet.getInstance().quitRequested, 10000);
    }
}
