import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Minigame 5: 5 starts a charge once the last landing has played, and the next touchdown bounces
 * by the charge. Charging after each landing beats the race without input (300 units at the
 * 3 units/s floor, 100 s), and the time is kept.
 */
public class JumperTest {
    @Test
    public void aChargeStartsAgainAfterAShortOneAndChargesWin() throws Exception {
        RaceScreen race = (RaceScreen) GameHarness.playRound(5);
        GameHarness.waitUntil("the race", () -> race.state == 2, 10000);
        Actor player = (Actor) GameHarness.field(race, "player");
        int ground = (Integer) GameHarness.field(race, "groundY");
        // A short charge: 5 late in the first hop's fall, so the touchdown bounces low.
        GameHarness.waitUntil("the fall", () -> player.velY < 0 && player.y - ground < FixedMath.ratio(2, 3), 5000);
        GameHarness.hold(53);
        // The hold must start a charge at once (state 1), even though the player is still falling.
        assertTrue(player.state == 1);
        GameHarness.release(53);
        GameHarness.waitUntil("its touchdown", () -> player.state == 4, 5000);
        // The second charge may start only after the short one's touchdown.
        GameHarness.waitUntil("a second charge", () -> charge(race, player), 5000);
        // Charges again after every landing until the race leaves state 2.
        while (race.state == 2) {
            charge(race, player);
        }
        int time = GameHarness.confirmResult(10000);
        // Times are in ms, so 100000 is the 100 s race run with no input.
        assertTrue(time < 100000);
        GameHarness.assertKept(5, time);
    }

    /** Presses 5 when a charge may start; tells whether one runs. */
    private static boolean charge(RaceScreen race, Actor player) throws Exception {
        // Presses only after a landing has played and the player is in state 4; otherwise it just
        // waits.
        if ((Boolean) GameHarness.field(race, "landed") && player.state == 4) {
            GameHarness.press(53);
        }
        // The 20 ms pause lets the game loop take the press before the state is read.
        Thread.sleep(20);
        return player.state != 4;
    }
}
