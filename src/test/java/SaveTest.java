/*
 * Plays a new game into a known state (moved, gold, an item, an advanced hero, a finished task,
 * reputation) and saves it to slot 0 through the menu. It then forces a switch to the main menu,
 * clears gold and reputation and continues slot 0, comparing the loaded game field by field. On
 * the save screen it also paints slot 1 with a one-character name and with a name wider than 130
 * pixels, and checks that the two second lines differ.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Saving from the in-game menu into slot 0, then continuing it from the main menu.
 */
public class SaveTest {

    @Test
    public void aSavedGameContinuesWhereAndAsItWas() throws Exception {
        GameScreen game = GameHarness.newGame();
        // Eight frames after each RIGHT let that move finish before the next key, so the saved
        // position is off the start tile.
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.frames(8);
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.frames(8);
        GameScreen.gold = 1234;
        game.addItem(game.createItem(1));
        BattleUnit hero = (BattleUnit) game.unitList.elementAt(0);
        // The hero's turn after advanceTurn is the value the load must restore.
        BattleUnit.advanceTurn(hero);
        int level = hero.turn;
        Task task = new Task(game, 1);
        task.accepted = true;
        task.completed = true;
        game.activeTasks.addElement(task);
        GameScreen.reputation = 80;
        GameScreen.reputationSpent = 30;
        int x = game.cursorX;
        int y = game.cursorY;

        // SOFT_LEFT, DOWN and FIRE pick the menu's second row, the save screen (123).
        GameHarness.key(GameHarness.SOFT_LEFT);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(123, GameScreen.state);
        GameHarness.paint();
        // A name wider than its slot's box (130 pixels) goes on inside it, on a second line.
        String name = GameScreen.saveNames[1];
        String wide = "";
        // Adds one character at a time until the name is just wider than the 130-pixel box,
        // whatever the font.
        while (GameCanvas.font.stringWidth(wide) <= 130) {
            wide += "\u4e00";
        }
        GameScreen.saveNames[1] = "\u4e00";
        int[] one = secondLine(GameHarness.paint());
        GameScreen.saveNames[1] = wide;
        int[] two = secondLine(GameHarness.paint());
        GameScreen.saveNames[1] = name;
        // If the wide name did not go on to a second line, both second lines would look alike and
        // the pixel arrays would be equal.
        assertFalse(java.util.Arrays.equals(one, two));
        // FIRE saves into the highlighted slot 0; its new name must contain the fixed text checked
        // below.
        GameHarness.key(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(7));
        assertTrue(GameScreen.saveNames[0].indexOf("\u9752\u77f3\u9547") != -1);
        GameHarness.key(GameHarness.FIRE);

        // Back to the main menu and a changed world, then continue slot 0.
        GameScreen.gold = 0;
        GameScreen.reputation = 0;
        // nextState 1 with nextParam 21 makes the canvas switch to the main menu, state 21, which
        // waitState then waits for.
        GameHarness.canvas.nextParam = 21;
        GameHarness.canvas.nextState = 1;
        assertTrue(GameHarness.waitState(21));
        GameHarness.menuRow(0);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(122, GameScreen.state);
        GameHarness.key(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(GameScreen.MAP));
        GameScreen loaded = GameHarness.canvas.game;
        // Continuing builds a new GameScreen, so each checked value must come from the save and
        // not from the old object.
        assertTrue(loaded != game);
        assertEquals(0, loaded.mapId);
        assertEquals(x, loaded.cursorX);
        assertEquals(y, loaded.cursorY);
        assertEquals(1234, GameScreen.gold);
        assertEquals(3, loaded.unitList.size());
        assertEquals(level, ((BattleUnit) loaded.unitList.elementAt(0)).turn);
        assertNotNull(GameScreen.findItemById(loaded.getItemVector(0), 1));
        assertEquals(2, loaded.followers.size());
        task = (Task) loaded.activeTasks.elementAt(0);
        assertTrue(loaded.activeTasks.size() == 1 && task.typeId == 1 && task.accepted && task.completed);
        // Only the net value 80 - 30 = 50 must survive the load.
        assertEquals(50, GameScreen.reputation - GameScreen.reputationSpent);
        GameHarness.paint();
    }

    /** The pixels of slot 1's second line, inside its box (at 240x320 the box starts at 55, 155). */
    private static int[] secondLine(Image image) {
        // The second line starts one font height below y 159 and ends at y 194, the box's bottom.
        int top = 159 + GameCanvas.font.getHeight();
        // One int per pixel, 130 pixels per row, matching the scan length passed to getRGB.
        int[] rgb = new int[130 * (194 - top)];
        image.getRGB(rgb, 0, 130, 55, top, 130, 194 - top);
        return rgb;
    }
}
