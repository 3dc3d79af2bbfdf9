import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tasks from the town's people: the woman (column 4, row 8) gives 寻人, the boy by the exit
 * (column 9, row 17) completes it for 120 reputation, which the shop keeper's exchange spends.
 */
public class TaskTest {

    private static GameScreen game;

    /** Stands left of the person on the tile, facing him, talks and closes each box. */
    private static void talk(int col, int row, String last) throws Exception {
        game.loadMap(0, row * 16, (col - 1) * 16, 1);
        GameHarness.key(GameHarness.FIRE);
        for (int i = 0; i < 5 && GameHarness.waitState(7) && !GameScreen.message.equals(last); i++) {
            GameHarness.key(GameHarness.FIRE);
        }
        if (last != null) {
            assertEquals(last, GameScreen.message);
            GameHarness.key(GameHarness.FIRE);
        }
        assertTrue(GameHarness.waitState(GameScreen.MAP));
    }

    @Test
    public void aTaskIsGivenOnceCompletedOnceAndItsReputationSpent() throws Exception {
        game = GameHarness.newGame();
        talk(4, 8, "\u63a5\u53d7\u4efb\u52a1\uff1a\u5bfb\u4eba");
        Task task = (Task) game.activeTasks.elementAt(0);
        assertTrue(task.accepted && !task.completed);
        talk(4, 8, null);
        assertEquals(1, game.activeTasks.size());

        talk(9, 17, "\u5b8c\u6210\u4efb\u52a1\uff1a\u5bfb\u4eba\uff0c\u58f0\u671b+120");
        assertTrue(task.completed);
        assertEquals(120, GameScreen.reputation);
        talk(9, 17, null);
        assertEquals(120, GameScreen.reputation);

        // The exchange: the weapons tab's jade staff (105) for 100 reputation.
        game.openShop();
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(10, game.itemPanel.state);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(7, GameScreen.state);
        assertEquals(100, GameScreen.reputationSpent);
        assertEquals(1, GameScreen.countType(105, GameScreen.itemLists[1]));
    }
}
