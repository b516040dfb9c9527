import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the minigames rest on, each driven through the shell's own calls with the game's loop
 * paused: a message screen, Jetpack's platforms, Spinner's reset key and a race run again.
 */
public class MinigameRulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.toMainMenu();
        // With the loop paused, only frames(...) advances a game, so no thread changes the fields
        // set by hand.
        GameHarness.pauseLoop();
    }

    @Test
    public void aMessageWithoutADialogDrawsItsBackground() {
        TextStyle font = MenuView.getDefaultFont();
        // An empty text with no dialog passes as long as drawing does not throw.
        new DropScreen(font).drawMessage(Image.createImage(240, 320).getGraphics(), "", font);
    }

    @Test
    public void jetpackPlatformsLiftOnlyTheHeroOverThemAndStopOneAtTheirSide() throws Exception {
        JetpackScreen game = (JetpackScreen) GameHarness.loadRound(1, 0);
        Actor hero = (Actor) GameHarness.field(game, "hero");
        game.setState(2);
        // Platform 0, sunk 20 px from standing on it, rises back while the hero flies low
        // beside it.
        game.slotData[3] = -44 << 8;
        // Positions are fixed-point with 8 fraction bits: 80 << 8 is 80 px. The shift binds looser
        // than the minus, so the whole sum is shifted.
        hero.x = 80 << 8;
        hero.y = -20 - hero.hitHeight << 8;
        GameHarness.frames(game, 1);
        // The hero is beside the platform, not over it, so it is not lifted to the platform's top
        // at -44.
        assertTrue(hero.y > -44 - hero.hitHeight << 8);

        // Platform 1, at rest, is met from the side.
        int centre = (game.slotData[7 + 6] >> 8) + game.slotData[7 + 4] / 2;
        // The hitbox is centred on the platform, with its feet at -10, under the platform's top at
        // -64.
        hero.x = centre - hero.hitX - hero.hitWidth / 2 << 8;
        hero.y = -10 - hero.hitHeight << 8;
        // prevY equals y, so the frame sees no vertical movement onto the platform.
        GameHarness.set(game, "prevY", hero.y);
        GameHarness.frames(game, 1);
        // Meeting the platform's side does not end the flight.
        assertEquals(2, game.state);
        assertTrue(hero.y > -64 - hero.hitHeight << 8);
    }

    @Test
    public void spinnersResetKeyStartsThePlayerAgain() throws Exception {
        SpinnerScreen game = (SpinnerScreen) GameHarness.loadRound(4, 0);
        Vec2 before = game.position;
        game.handleKey(23, 3);
        GameHarness.frames(game, 1);
        // The reset replaces the position vector with a new object rather than moving the old one.
        assertNotSame(before, game.position);
    }

    @Test
    public void aRaceRunAgainStartsItsTimeAtZero() throws Exception {
        RaceScreen race = (RaceScreen) GameHarness.loadRound(5, 0);
        // The ready sign plays as it is drawn, and the race starts once it has played.
        Graphics g = Image.createImage(240, 320).getGraphics();
        // Stops after 300 frames at most; the ready sign only advances while drawn, so every frame
        // is drawn.
        for (int i = 0; i < 300 && race.state != 2; i++) {
            race.draw(g);
            GameHarness.frames(race, 1);
        }
        GameHarness.frames(race, 30);
        assertTrue((Integer) GameHarness.field(race, "distance") > 0);
        // onUpdate then loadStep(1) start the race again, and its distance must restart at 0.
        race.onUpdate();
        race.loadStep(1);
        assertEquals(0, GameHarness.field(race, "distance"));
    }
}
