/*
 * Plays the town map through GameHarness: start() makes or reuses one new game, and walkTo() moves
 * the player step by step. Each test then talks to a person, opens a chest or walks the in-game
 * menu, asserting the static GameScreen state and the game's own fields. The player's position is
 * kept in pixels in cursorX and cursorY, so tiles come from dividing by 16. Each test ends back on
 * the map, so the next start() can carry on with the same game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * New game, walking, the followers, the people's scripts and the in-game menu, on the town map.
 * Tiles are 16 pixels; the player starts on column 7, row 9.
 */
public class MapTest {

    private static GameScreen game;

    private static GameScreen start() throws Exception {
        // A new game is made only when none exists or the canvas now runs another one, for
        // instance after another test class started its own. Otherwise position and earlier talks
        // carry over between tests.
        if (game == null || GameHarness.canvas.game != game) {
            game = GameHarness.newGame();
        }
        GameHarness.waitState(GameScreen.MAP);
        GameHarness.idle();
        return game;
    }

    private static void step(int key) throws Exception {
        GameHarness.step(key);
    }

    /** Walks the player to a tile, rows first, through the gate in the wall on row 6. */
    private static void walkTo(int col, int row) throws Exception {
        // The wall on row 6 is crossed through column 7. When the player and the target are on
        // opposite sides, the player first walks to column 7 on the current row, and the recursive
        // call then finds both on one side. Row 6 counts as the lower side. Example: from (2,10)
        // to (3,4), the player goes to (7,10), up to row 4, then left to column 3.
        if (game.cursorY / 16 < 6 != row < 6) {
            walkTo(7, game.cursorY / 16);
        }
        // Each loop stops after 30 steps, so a blocked path ends the walk rather than looping; the
        // caller's asserts then catch the wrong tile.
        for (int i = 0; i < 30 && game.cursorY / 16 != row; i++) {
            step(game.cursorY / 16 < row ? GameHarness.DOWN : GameHarness.UP);
        }
        for (int i = 0; i < 30 && game.cursorX / 16 != col; i++) {
            step(game.cursorX / 16 < col ? GameHarness.RIGHT : GameHarness.LEFT);
        }
    }

    /**
     * One step in the key's direction, used just before FIRE so the player faces the tile FIRE
     * acts on.
     */
    private static void face(int key) throws Exception {
        step(key);
    }

    @Test
    public void newGameBuildsThePartyAndTheTown() throws Exception {
        start();
        // A new game starts with three units, one item list per weapon chapter, one open flag per
        // world map point, map 0 and two followers.
        assertEquals(3, game.unitList.size());
        assertEquals(Weapon.chapters.length, GameScreen.itemLists.length);
        assertEquals(WorldMap.points.length, GameScreen.openPoints.length);
        assertEquals(0, game.mapId);
        assertEquals(2, game.followers.size());
        GameHarness.paint();
    }

    @Test
    public void arrowsWalkTheMapAndWallsStopThePlayer() throws Exception {
        start();
        walkTo(2, 10);
        assertEquals(2 * 16, game.cursorX);
        // From column 2 the three LEFT presses end on column 1 (16 px), so the extra presses are
        // stopped by the wall west of it.
        step(GameHarness.LEFT);
        step(GameHarness.LEFT);
        step(GameHarness.LEFT);
        assertEquals(16, game.cursorX);
        // The followers walk behind: the first one stands where the player was.
        GameHarness.frames(10);
        Walker follower = (Walker) game.followers.elementAt(0);
        // These fields hold pixels: 32 and 160 are column 2, row 10, the tile the player left.
        assertEquals(32, follower.tileX);
        assertEquals(160, follower.tileY);
    }

    @Test
    public void talkingToTheShopKeeperOpensTheShopAndReturns() throws Exception {
        start();
        // The shop keeper stands above (3,4). FIRE opens his dialogue box (7), the next FIRE opens
        // the item panel, and UP then FIRE leaves the panel for the map.
        walkTo(3, 4);
        face(GameHarness.UP);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(7, GameScreen.state);
        GameHarness.key(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(GameScreen.ITEM_PANEL));
        assertNotNull(game.itemPanel);
        GameHarness.paint();
        GameHarness.keys(GameHarness.UP, 1);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(GameScreen.MAP, GameScreen.state);
    }

    @Test
    public void theActivationAskContinuesOnTheUnpaidBranch() throws Exception {
        start();
        walkTo(2, 10);
        face(GameHarness.UP);
        // The person above (2,10) asks about activation. With SmsGateway.answer false the second
        // FIRE takes the unpaid branch and shows the failure text.
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(7));
        assertEquals("\u6fc0\u6d3b\u5931\u8d25\uff0c\u4e0b\u6b21\u518d\u6765\u5427\u3002", GameScreen.message);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(GameScreen.MAP, GameScreen.state);
    }

    @Test
    public void theLockedChestOffersTheLockpickWhichStaysUnpaid() throws Exception {
        start();
        // Walking to row 4 first keeps the sideways walk on row 4; only the last step goes up to
        // row 3.
        walkTo(12, 4);
        walkTo(12, 3);
        face(GameHarness.UP);
        GameHarness.key(GameHarness.FIRE);
        // State 8 is the chest's offer. Accepting it with answer false fails with the same text
        // PaidExtrasTest calls UNPAID, and the game must not stay paused.
        assertEquals(8, GameScreen.state);
        GameHarness.key(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(7));
        assertEquals("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002", GameScreen.message);
        assertTrue(!GameScreen.paused);
        GameHarness.key(GameHarness.FIRE);
        // With the key item the chest opens and gives its gems.
        game.addItem(game.createItem(10));
        // The player still faces the chest, so this FIRE finds item 10, opens the chest and puts
        // item 301 into list 3.
        GameHarness.key(GameHarness.FIRE);
        assertEquals(7, GameScreen.state);
        assertNotNull(GameScreen.findItemById(game.getItemVector(3), 301));
        GameHarness.key(GameHarness.FIRE);
    }

    @Test
    public void theGameMenuOpensEachScreenAndReturns() throws Exception {
        start();
        GameHarness.key(GameHarness.SOFT_LEFT);
        assertEquals(GameScreen.MENU, GameScreen.state);
        GameHarness.paint();
        // The expected state for each menu row, top to bottom. Elsewhere 123 is the save screen,
        // 72 the world map, 84 the extras, 80 options and 78 help.
        int[] states = {5, 123, 72, 84, 80, 78};
        for (int row = 0; row < states.length; row++) {
            GameHarness.key(GameHarness.FIRE);
            assertEquals("row " + row, states[row], GameScreen.state);
            GameHarness.paint();
            GameHarness.key(GameHarness.SOFT_RIGHT);
            // Where the first SOFT_RIGHT only drops back to the item panel, a second one is needed
            // to reach the map.
            if (GameScreen.state == GameScreen.ITEM_PANEL) {
                GameHarness.key(GameHarness.SOFT_RIGHT);
            }
            assertEquals("row " + row, GameScreen.MAP, GameScreen.state);
            GameHarness.key(GameHarness.SOFT_LEFT);
            // The reopened menu starts on row 0, so row + 1 DOWN presses reach the next row to
            // test.
            GameHarness.keys(GameHarness.DOWN, row + 1);
        }
        // After the loop the menu is open again, and SOFT_RIGHT closes it to the map.
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals(GameScreen.MAP, GameScreen.state);
    }
}
