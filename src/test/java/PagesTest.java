/*
 * Opens Help (item 3), then About (item 1) from the main menu. It checks a phrase in each page and
 * returns with the right soft key. pageText reads the scene's active cell, so it is only called
 * once the page's state has been reached.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Help and About pages, each reached from the main menu and left with Back. */
public class PagesTest {
    private static String pageText() throws Exception {
        MenuWidget page = (MenuWidget) GameHarness.field(GameHarness.scene(), "activeCell");
        return GameHarness.text(page, 0);
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.select(3);
        GameHarness.waitForState(7);
        assertTrue(pageText().indexOf("against the clock") >= 0);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(0);
        GameHarness.select(1);
        GameHarness.waitForState(8);
        assertTrue(pageText().indexOf("Six minigames") >= 0);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(0);
    }
}
