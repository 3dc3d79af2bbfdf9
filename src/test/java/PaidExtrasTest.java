/*
 * Opens the in-game menu's extras screen (84) and fires on its rows with SmsGateway.answer false,
 * then true. It also checks that the ad request ends after boot. The @After method resets answer
 * so that a paid test cannot leave the next test paid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The extras menu over the SMS billing stand-in: unpaid every row is refused; set to paid from
 * this test, an extra takes effect and autosaves to slot 2. The ad request runs once and stops.
 */
public class PaidExtrasTest {

    /**
     * The message every refused payment shows. MapTest's chest test expects the same text.
     */
    private static final String UNPAID = "\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002";

    @After
    public void unpaid() {
        SmsGateway.answer = false;
    }

    private static GameScreen openExtras() throws Exception {
        // Reuses the harness's running game when there is one. SOFT_LEFT, three DOWN presses and
        // FIRE then select the menu's fourth row, the extras.
        GameScreen game = GameHarness.canvas != null && GameHarness.canvas.game != null ? GameHarness.canvas.game : GameHarness.newGame();
        GameHarness.waitState(GameScreen.MAP);
        GameHarness.key(GameHarness.SOFT_LEFT);
        GameHarness.keys(GameHarness.DOWN, 3);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(84, GameScreen.state);
        GameHarness.paint();
        return game;
    }

    @Test
    public void unpaidEveryExtraIsRefusedAndTheMenuReturns() throws Exception {
        openExtras();
        long gold = GameScreen.gold;
        // Each refused row shows a message box whose FIRE returns to the extras list on the same
        // row, so DOWN moves on to the next row.
        for (int row = 0; row < 7; row++) {
            GameHarness.key(GameHarness.FIRE);
            assertEquals("row " + row, 7, GameScreen.state);
            assertEquals("row " + row, UNPAID, GameScreen.message);
            GameHarness.key(GameHarness.FIRE);
            assertEquals(84, GameScreen.state);
            GameHarness.key(GameHarness.DOWN);
        }
        // No refused extra may change gold, sound, pause or the drop multiplier.
        assertEquals(gold, GameScreen.gold);
        assertTrue(!GameScreen.soundOn && !GameScreen.paused && GameScreen.dropMultiplier == 1);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals(GameScreen.MAP, GameScreen.state);
    }

    @Test
    public void paidSilverIsAddedAndAutosavedInSlotTwo() throws Exception {
        openExtras();
        SmsGateway.answer = true;
        long gold = GameScreen.gold;
        // Row 3 of the extras adds 10000 gold once paid.
        GameHarness.keys(GameHarness.DOWN, 3);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(gold + 10000, GameScreen.gold);
        assertTrue(GameScreen.saveNames[2].startsWith("\u81ea\u52a8\u5b58\u6863"));
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.SOFT_RIGHT);
    }

    @Test
    public void theAdRequestRunsOnceAndStops() throws Exception {
        GameHarness.boot();
        // Thirty frames leave time for the ad request to run; disabled set afterwards shows it
        // stopped.
        GameHarness.frames(30);
        assertTrue(SmsGateway.disabled);
    }
}
