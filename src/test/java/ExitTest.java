import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit from the main menu ends the program. */
public class ExitTest {
    @Test
    public void exitQuits() throws Exception {
        GameHarness.toMainMenu();
        // Exit is five rows below the first; after it the shell sits in state 42.
        GameHarness.select(5);
        GameHarness.waitUntil("the quit", () -> GameMidlet.getInstance().quitRequested, 10000);
        assertTrue(GameHarness.state() == 42);
    }
}
