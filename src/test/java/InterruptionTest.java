import org.junit.Test;

/** An interruption in a game (pauseApp, then startApp) comes back to the pause menu. */
public class InterruptionTest {
    @Test
    public void aResumedGameShowsThePauseMenu() throws Exception {
        GameHarness.playRound(0);
        // Waits until the round is running so the interruption lands mid-game.
        GameHarness.waitUntil("play", () -> GameHarness.minigame().state < 99, 10000);
        GameMidlet.getInstance().pauseApp();
        Thread.sleep(300);
        GameMidlet.getInstance().startApp();
        GameHarness.waitForState(10);
    }
}
