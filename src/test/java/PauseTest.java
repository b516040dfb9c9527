/*
 * Pauses a round of minigame 0 and toggles sound and vibration in the pause menu, including the
 * byte kept for vibration. Resuming must return the very same engine, its level still built and
 * its round unfinished. Quitting from a second pause reaches the main menu and leaves levelBuilt
 * false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Pause in a game: its menu's sound and vibration options, resume, quit to the menu. */
public class PauseTest {
    @Test
    public void thePauseMenuResumesTheSameRoundOrQuitsIt() throws Exception {
        GameEngine game = GameHarness.playRound(0);
        GameHarness.pause();
        GameHarness.waitForState(10);

        assertEquals(0, MainCanvas.getPlayMode());
        GameHarness.pressDown(1);
        GameHarness.press(Canvas.KEY_NUM6);
        assertEquals(3, MainCanvas.getPlayMode());
        GameHarness.pressDown(1);
        GameHarness.press(Canvas.KEY_NUM6);
        assertTrue(MainCanvas.isVibrationEnabled());
        assertEquals(1, GameHarness.record("settings")[2]);

        // Two presses of 2 move the highlight back up past the two entries just used, so 5 selects
        // the entry that resumes.
        GameHarness.press(Canvas.KEY_NUM2);
        GameHarness.press(Canvas.KEY_NUM2);
        GameHarness.press(Canvas.KEY_NUM5);
        GameHarness.waitForState(34);
        assertSame(game, GameHarness.minigame());
        assertTrue(game.levelBuilt);
        assertTrue(game.state < 99);

        GameHarness.pause();
        GameHarness.waitForState(10);
        GameHarness.select(3);
        GameHarness.waitForState(0);
        assertFalse(game.levelBuilt);
    }
}
