import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** With property 16 set, the key code 7364846 in the main menu opens all levels for the run. */
public class CheatTest {
    @Test
    public void theCodeOpensAllLevels() throws Exception {
        // The property line goes into a JAD, so the code works only when the distributor sets
        // property 16.
        GameHarness.toMainMenu("DCHOC-16: 1");
        // Before the code, only the first level is open.
        assertEquals(1, GameHarness.field(MenuView.class, "maxLevel"));
        for (char key : "7364846".toCharArray()) {
            GameHarness.press(key);
        }
        assertEquals(10, GameHarness.field(MenuView.class, "maxLevel"));
        // The code also opens the hint panel.
        assertNotNull(GameHarness.field(GameHarness.shell(), "hintPanel"));
    }
}
