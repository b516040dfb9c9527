/*
 * Toggles sound and vibration in Options and checks the byte kept in "settings". It then clears
 * the in-memory flag by hand and builds a new MenuView, which sets the flag again from the stored
 * byte.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Options: sound and vibration; vibration is kept in "settings", which a start reads back. */
public class OptionsTest {
    @Test
    public void vibrationIsKeptAndReadBackAtStart() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.select(2);
        GameHarness.waitForState(4);
        GameHarness.press(Canvas.KEY_NUM6);
        assertEquals(3, MainCanvas.getPlayMode());
        GameHarness.pressDown(1);
        GameHarness.press(Canvas.KEY_NUM6);
        assertTrue(MainCanvas.isVibrationEnabled());
        assertEquals(1, GameHarness.record("settings")[2]);
        GameHarness.press(Canvas.KEY_NUM6);
        assertFalse(MainCanvas.isVibrationEnabled());
        // A third press turns vibration back on, so the record still holds 1 for the read-back
        // below.
        GameHarness.press(Canvas.KEY_NUM6);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(0);

        // With the loop paused, the running game cannot change the flag while it is set and read
        // here.
        GameHarness.pauseLoop();
        MainCanvas.setVibrationEnabled(false);
        new MenuView(MenuView.getDefaultFont(), MenuView.getDefaultFont());
        assertTrue(MainCanvas.isVibrationEnabled());
    }
}
