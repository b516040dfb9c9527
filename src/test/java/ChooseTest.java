import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * The minigame and stage options choose what Start starts, and which record it plays for. Each
 * row of the chooser draws between the same end caps, its value too.
 */
public class ChooseTest {
    @Test
    public void startRunsTheChosenMinigameOnTheChosenStage() throws Exception {
        GameHarness.toMainMenu();
        // Key 53 selects Play, which leads to the chooser in state 15.
        GameHarness.press(53);
        GameHarness.waitForState(15);
        Set<String> rowClips = new HashSet<String>();
        // This stub records only row clips, meaning clips below the top that are under 100 pixels
        // high.
        GameHarness.scene().draw(new Graphics() {
            public void setClip(int x, int y, int width, int height) {
                if (y > 0 && height < 100) {
                    rowClips.add(x + "," + width);
                }
            }
        });
        // A single x and width pair means every row, value included, clips between the same end
        // caps.
        assertEquals(1, rowClips.size());
        // The right soft key backs out, so startMinigame begins from the main menu.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(0);
        GameHarness.startMinigame(2, 3);
        GameEngine game = GameHarness.minigame();
        assertTrue(game instanceof BounceScreen);
        assertEquals(3, game.selectedStage);
        // 18 is the command that the result confirmation sends to the shell.
        assertEquals(18, game.resultLink);
        // The session carries the minigame in score and the stage in lives; the timer tier follows
        // the stage.
        assertEquals(2, game.session.score);
        assertEquals(3, game.session.lives);
        assertEquals(TimerRenderer.levelTier(3), game.session.timer);
        GameHarness.waitUntil("the intro", () -> game.state == 100, 10000);
    }
}
