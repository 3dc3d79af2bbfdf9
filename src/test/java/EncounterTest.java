import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The field south of the town (rows 13 to 18) starts random battles, except while the bought
 * no-encounter is switched on with key 3.
 */
public class EncounterTest {

    private static final int KEY_3 = 51;

    @After
    public void unpaid() {
        SmsGateway.answer = false;
    }

    /** Walks up and down inside the field; true when a battle started. */
    private static boolean roam(GameScreen game, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            GameHarness.step(i % 2 == 0 ? GameHarness.DOWN : GameHarness.UP);
            if (GameScreen.state == 16) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theFieldStartsBattlesUnlessNoEncounterIsSwitchedOn() throws Exception {
        GameScreen game = GameHarness.newGame();
        GameScreen.random = new java.util.Random(3);
        // Key 3 before buying offers the purchase, which the stand-in refuses.
        GameHarness.key(KEY_3);
        assertEquals(7, GameScreen.state);
        assertTrue(!GameScreen.soundOn);
        GameHarness.key(GameHarness.FIRE);
        SmsGateway.answer = true;
        GameHarness.key(KEY_3);
        assertTrue(GameScreen.soundOn);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(KEY_3);
        assertTrue(game.noEncounter);
        GameHarness.key(GameHarness.FIRE);

        game.loadMap(0, 14 * 16, 7 * 16, 2);
        assertTrue(!roam(game, 40));
        GameHarness.key(KEY_3);
        GameHarness.key(GameHarness.FIRE);
        assertTrue(roam(game, 80));
        assertTrue(game.monsters[0] != null);
        GameHarness.paint();
    }
}
