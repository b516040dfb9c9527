/*
 * Drives High scores through its menus. A best time goes straight into the shell's progress store
 * before the menu opens, so one stage has a value to show beside an empty one. The test opens the
 * list, picks the first minigame, checks its stage times and backs out twice. Each screen change
 * is confirmed by polling the store's current screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** High scores: the list of minigames, then one minigame's stage times, then back. */
public class HighScoresTest {
    @Test
    public void theListLeadsToAMinigamesStageTimes() throws Exception {
        GameHarness.toMainMenu();
        HighScoreMenu scores = (HighScoreMenu) GameHarness.field(GameHarness.shell(), "progressStore");
        // The key is for minigame 0, stage index 1 at its tier, so the value appears as "Stage 2",
        // and 7450 shows as 7.45.
        scores.recordValue(TimerRenderer.encodeKey(0, 1, TimerRenderer.levelTier(1)), new int[] {7450});
        GameHarness.select(1);
        GameHarness.waitForState(28);
        // The list may appear after the state change, so its field is polled until it is set.
        GameHarness.waitUntil("the list", () -> GameHarness.field(scores, "currentScreen") != null, 5000);
        MenuWidget list = (MenuWidget) GameHarness.field(scores, "currentScreen");
        assertEquals("Drop", GameHarness.text(list, 0));
        assertEquals("Jumper", GameHarness.text(list, 75));

        // 53 is Canvas.KEY_NUM5, which opens the highlighted entry, "Drop".
        GameHarness.press(53);
        GameHarness.waitUntil("the times", () -> GameHarness.field(scores, "currentScreen") != list, 5000);
        MenuWidget times = (MenuWidget) GameHarness.field(scores, "currentScreen");
        assertEquals("Drop", ((String[]) GameHarness.field(times, "titleLines"))[0]);
        String text = GameHarness.text(times, 1);
        // Stage 1 has no kept time, so it shows a dash.
        assertTrue(text, text.indexOf("Stage 1: -") >= 0);
        assertTrue(text, text.indexOf("Stage 2: 7.45") >= 0);

        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitUntil("the list again", () -> GameHarness.field(scores, "currentScreen") == list, 5000);
        // Back restores the very list object from before, and the times screen is no longer
        // current.
        assertNotSame(times, GameHarness.field(scores, "currentScreen"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(0);
    }
}
