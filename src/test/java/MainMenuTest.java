/*
 * Drives the main menu through GameHarness key presses and checks the static GameScreen fields
 * (state, volume, message, saveNames) after each one. Only the first test boots the game. Each
 * later test assumes it is already on the menu: it picks a row with row(), fires, checks the
 * screen's state number, paints, and backs out to state 21 for the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main menu's screens, driven by keys from the sound prompt on. Each test starts and ends on
 * the main menu (state 21).
 */
public class MainMenuTest {

    /**
     * Moves the highlight to a menu row. The tests below use 0 for continue (122), 2 for options
     * (80), 3 for help (78) and 4 for about (79).
     */
    private static void row(int row) throws Exception {
        GameHarness.menuRow(row);
    }

    @Test
    public void soundPromptLeadsToTheMenuWithMusicOff() throws Exception {
        GameHarness.boot();
        GameHarness.toMainMenu();
        assertEquals(21, GameScreen.state);
        // Volume 0 after toMainMenu shows the prompt was answered with music off; the yes answer
        // in StartupTest gives 40 instead.
        assertEquals(0, GameScreen.volume);
        GameHarness.paint();
    }

    @Test
    public void optionsStepTheVolumeBetweenZeroAndHundred() throws Exception {
        row(2);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(80, GameScreen.state);
        // LEFT first proves the floor: volume ends at 0 whatever it entered with.
        GameHarness.key(GameHarness.LEFT);
        assertEquals(0, GameScreen.volume);
        // The later LEFT from 100 to 80 shows a step of 20, so five of these seven presses reach
        // 100 and the last two are held at the cap.
        GameHarness.keys(GameHarness.RIGHT, 7);
        assertEquals(100, GameScreen.volume);
        GameHarness.key(GameHarness.LEFT);
        assertEquals(80, GameScreen.volume);
        GameHarness.paint();
        // SOFT_RIGHT leaves options straight back to the menu, with no confirm step.
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals(21, GameScreen.state);
    }

    @Test
    public void helpOpensASectionAndGoesBack() throws Exception {
        row(3);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(78, GameScreen.state);
        // DOWN moves to the second help section, so FIRE fills message with helpTexts[1].
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(MainMenu.helpTexts[1], GameScreen.message);
        assertTrue(GameScreen.message.startsWith("\u5728\u94c1\u5320"));
        GameHarness.paint();
        GameHarness.paint();
        // The first SOFT_RIGHT only closes the open section, setting detailIndex back to -1 while
        // help stays open; the second one leaves help.
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals(-1, MainMenu.detailIndex);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals(21, GameScreen.state);
    }

    @Test
    public void aboutShowsTheAboutText() throws Exception {
        row(4);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(79, GameScreen.state);
        assertTrue(GameScreen.message.startsWith("\u672c\u6e38\u620f"));
        GameHarness.paint();
        // On the about screen FIRE also returns to the menu.
        GameHarness.key(GameHarness.FIRE);
        assertEquals(21, GameScreen.state);
    }

    @Test
    public void continueListsTheSlotsAndAnEmptySlotHasNoRecord() throws Exception {
        row(0);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(122, GameScreen.state);
        assertNotNull(GameScreen.saveNames);
        GameHarness.paint();
        // The highlighted slot holds no save, so FIRE shows a message box (state 7) with the
        // empty-slot text instead of loading.
        GameHarness.key(GameHarness.FIRE);
        assertEquals(7, GameScreen.state);
        assertEquals("\u6ca1\u6709\u8bb0\u5f55", GameScreen.message);
        // FIRE on that box goes back to the slot list rather than to the menu.
        GameHarness.key(GameHarness.FIRE);
        assertEquals(122, GameScreen.state);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals(21, GameScreen.state);
    }
}
