/*
 * Boots from cold through states 26, 27 and 5. KEY_NUM5 accepts the sound choice and reaches the
 * main menu with play mode 3 and "gamedata" written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void bootsThroughTheLogosAndSoundChoiceToTheMainMenu() throws Exception {
        GameHarness.start();
        GameHarness.waitForState(26);
        GameHarness.waitForState(27);
        GameHarness.waitForState(5);
        GameHarness.press(53);
        GameHarness.waitForState(0);
        assertEquals(3, MainCanvas.getPlayMode());
        assertNotNull(GameHarness.record("gamedata"));
    }
}
