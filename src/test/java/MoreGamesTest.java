/*
 * Starts the game with property 5 holding two links, opens More games, moves to the second slide
 * and accepts it. Emulator messages are collected by a listener, and the test finds the second
 * link there with "&aid=" and "&lng=en" added. The visit is stored as byte 3 of "settings", and
 * the rebuilt main menu is checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * More games (property 5): two slides, the chosen one's link goes to platformRequest, and the
 * main menu comes back rebuilt with More games, visited, below Options.
 */
public class MoreGamesTest {
    @Test
    public void theSecondSlideOpensItsLink() throws Exception {
        final Vector messages = new Vector();
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> messages.addElement(text));
        GameHarness.toMainMenu("DCHOC-5: http://one.invalid/a?id=1!.!http://two.invalid/b?id=2");
        GameHarness.press(Canvas.KEY_NUM5);
        GameHarness.waitForState(30);
        // The slides are static fields of AdBanner, so they are read from the class.
        GameHarness.waitUntil("the slides", () -> GameHarness.field(AdBanner.class, "current") != null, 5000);
        assertEquals(2, ((Object[]) GameHarness.field(AdBanner.class, "slides")).length);
        // KEY_NUM6 moves from the first slide to the second before the left soft key follows its
        // link.
        GameHarness.press(Canvas.KEY_NUM6);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForState(0);
        assertTrue(messages.toString(), messages.toString().indexOf("http://two.invalid/b?id=2&aid=") >= 0);
        assertTrue(messages.toString(), messages.toString().indexOf("&lng=en") >= 0);
        // 1 in byte 3 of "settings" records that More games was visited.
        assertEquals(1, GameHarness.record("settings")[3]);
        MenuWidget menu = (MenuWidget) GameHarness.field(GameHarness.scene(), "activeCell");
        assertEquals(7, menu.selectedIndex);
        assertEquals("", GameHarness.text(menu, 1));
    }
}
