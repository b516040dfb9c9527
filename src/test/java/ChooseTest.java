import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The minigame and stage options choose what Start starts, and which record it plays for. */
public class ChooseTest {
    @Test
    public void startRunsTheChosenMinigameOnTheChosenStage() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.startMinigame(2, 3);
        GameEngine game = GameHarness.minigame();
        assertTrue(game instanceof GameScreen6);
        assertEquals(3, game.width);
        assertEquals(18, game.height);
        assertEquals(2, game.session.score);
        assertEquals(3, game.session.lives);
        assertEquals(TimerRenderer.levelTier(3), game.session.timer);
        GameHarness.waitUntil("the intro", () -> game.state == 100, 10000);
    }
}
