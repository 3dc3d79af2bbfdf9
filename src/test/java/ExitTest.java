/*
 * Selects the last of the main menu's six rows, checks that state 93 lists save names and paints,
 * then presses soft right and checks that the menu's tick stays still over ten frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitScrollsThePromoThenLeaves() throws Exception {
        GameHarness.menuRow(5);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(93, GameScreen.state);
        assertTrue(MainMenu.saveNames.length > 0);
        GameHarness.paint();
        GameHarness.key(GameHarness.SOFT_RIGHT);
        // The loop has stopped: the menu's tick no longer moves.
        int tick = MainMenu.tick;
        GameHarness.frames(10);
        assertEquals(tick, MainMenu.tick);
    }
}
