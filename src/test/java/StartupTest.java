/*
 * Boots the game on its 240x320 canvas and checks the sound prompt (state 0) and the loaded data
 * tables. It answers yes with SOFT_LEFT, then pauses and resumes the loop, using MainMenu.tick as
 * a counter that only moves while the loop runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {

    @Test
    public void bootsToTheSoundPromptAndYesTurnsTheMusicOn() throws Exception {
        GameCanvas canvas = GameHarness.boot();
        assertNotNull(canvas);
        assertEquals(0, GameScreen.state);
        assertEquals(240, canvas.getWidth());
        assertEquals(320, canvas.getHeight());
        assertTrue(Weapon.chapters.length > 0 && WorldMap.points.length > 0 && MagicData.magics.length > 0);
        GameHarness.paint();
        GameHarness.key(GameHarness.SOFT_LEFT);
        // Yes sets volume to 40.
        assertEquals(40, GameScreen.volume);
        assertTrue(GameHarness.waitState(21));
        GameHarness.paint();

        // A pause stops the loop; showing the canvas again resumes it.
        canvas.pauseGame();
        // Three frames let the pause take hold before tick is read.
        GameHarness.frames(3);
        int tick = MainMenu.tick;
        GameHarness.frames(5);
        assertEquals(tick, MainMenu.tick);
        canvas.showNotify();
        GameHarness.frames(5);
        assertTrue(MainMenu.tick != tick);
    }
}
