import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The world map: leaving the town onto it, a locked point, travel to an open point, and the view
 * from the in-game menu. Points: 0 the town (open), 1 the valley 25 px above (open), 2 25 px right
 * (locked).
 */
public class WorldMapTest {

    private static GameScreen game;

    private static void walk(int key, int times) throws Exception {
        for (int i = 0; i < times && GameScreen.state == GameScreen.MAP; i++) {
            GameHarness.step(key);
        }
    }

    @Test
    public void leaveTheTownBeRefusedAtALockedPointAndTravel() throws Exception {
        game = GameHarness.newGame();
        GameScreen.random = new java.util.Random(7);
        // Down the road to the exit on the bottom row; a battle met in the field is left by flight.
        for (int tries = 0; tries < 40 && GameScreen.state != 72; tries++) {
            walk(GameHarness.DOWN, 10);
            while (GameScreen.state == 16 || GameScreen.state == 7 || GameScreen.state == 8 || GameScreen.state == 88) {
                GameHarness.canvas.game.settleVictory();
                GameHarness.frames(5);
            }
        }
        assertEquals(72, GameScreen.state);
        GameHarness.paint();
        GameHarness.keys(GameHarness.RIGHT, 25);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(7, GameScreen.state);
        assertEquals("\u5730\u5bab\u6682\u65f6\u4e0d\u80fd\u8fdb\u5165\uff01", GameScreen.message);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.keys(GameHarness.LEFT, 25);
        GameHarness.keys(GameHarness.UP, 25);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(8, GameScreen.state);
        GameHarness.key(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(GameScreen.MAP));
        assertEquals(1, game.mapId);
        assertEquals(112, game.cursorX);
        assertEquals(32, game.cursorY);
        assertEquals(1, game.actorList.size());
        GameHarness.paint();
    }

    @Test
    public void theMenuShowsTheMapAndAnyKeyCloses() throws Exception {
        if (game == null) {
            game = GameHarness.newGame();
        }
        GameHarness.key(GameHarness.SOFT_LEFT);
        GameHarness.keys(GameHarness.DOWN, 2);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(72, GameScreen.state);
        GameHarness.paint();
        GameHarness.key(GameHarness.FIRE);
        assertEquals(GameScreen.MAP, GameScreen.state);
    }
}
