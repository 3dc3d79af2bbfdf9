import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {

    @Test
    public void theOldManEndsTheGameWithTheCreditsThenTheMenu() throws Exception {
        GameScreen game = GameHarness.newGame();
        // Down to row 10, right to column 12, then face the old man on row 9.
        GameHarness.key(GameHarness.DOWN);
        GameHarness.frames(8);
        for (int i = 0; i < 5; i++) {
            GameHarness.key(GameHarness.RIGHT);
            GameHarness.frames(8);
        }
        GameHarness.key(GameHarness.UP);
        assertEquals(12 * 16, game.cursorX);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(8, GameScreen.state);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(82, GameScreen.state);
        assertTrue(MainMenu.textLines.length > 0);
        // The credits scroll as the emulator paints them, then the menu loads.
        for (int i = 0; i < 200 && GameScreen.state != 21; i++) {
            GameHarness.frames(1);
        }
        assertEquals(21, GameScreen.state);
    }
}
