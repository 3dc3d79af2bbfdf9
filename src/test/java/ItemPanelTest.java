import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The item panel on the town map: the shop keeper's menu (buy for silver, exchange for reputation,
 * sell, heal), the merchant's item shop, the bag from the game menu (use and equip on a member),
 * and the smith's enhance and craft. Every test starts with an empty bag and leaves to the map.
 */
public class ItemPanelTest {

    private static final String BOUGHT = "\u8d2d\u4e70\u6210\u529f\uff01\u5df2\u7ecf\u653e\u5165\u884c\u56ca";
    private static final String SHORT = "\u91d1\u94b1\u4e0d\u8db3";
    private static final String UNPAID = "\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002";

    private static GameScreen game;

    @Before
    public void emptyBagOnTheMap() throws Exception {
        game = GameHarness.canvas != null && GameHarness.canvas.game != null ? GameHarness.canvas.game : GameHarness.newGame();
        assertTrue(GameHarness.waitState(GameScreen.MAP));
        for (int i = 0; i < GameScreen.itemLists.length; i++) {
            GameScreen.itemLists[i].removeAllElements();
        }
    }

    /** Backs out of whatever is open, and the messages waiting for the map, to the map. */
    @After
    public void leave() throws Exception {
        for (int i = 0; i < 8 && (GameScreen.state != GameScreen.MAP || GameScreen.messageQueue.size() > 0); i++) {
            if (GameScreen.state != GameScreen.MAP) {
                GameHarness.key(GameHarness.SOFT_RIGHT);
            }
            GameHarness.frames(2);
        }
        assertEquals(GameScreen.MAP, GameScreen.state);
    }

    private static void give(int id, int times) {
        for (int i = 0; i < times; i++) {
            game.addItem(game.createItem(id));
        }
    }

    private static int held(int id) {
        return GameScreen.countType(id, GameScreen.itemLists[id / 100]);
    }

    private static ItemPanel panel(int state) {
        assertEquals(GameScreen.ITEM_PANEL, GameScreen.state);
        assertNotNull(game.itemPanel);
        assertEquals(state, game.itemPanel.state);
        GameHarness.paint();
        return game.itemPanel;
    }

    /** Fire asks, fire again answers yes. */
    private static void yes() throws Exception {
        GameHarness.key(GameHarness.FIRE);
        assertEquals(8, GameScreen.state);
        GameHarness.key(GameHarness.FIRE);
    }

    /** The message box shows the text; a key closes it. */
    private static void message(String text) throws Exception {
        assertEquals(7, GameScreen.state);
        assertEquals(text, GameScreen.message);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(GameScreen.ITEM_PANEL, GameScreen.state);
    }

    /** The shop keeper's menu, on a row. */
    private static void openShop(int row) throws Exception {
        game.openShop();
        panel(0);
        GameHarness.keys(GameHarness.DOWN, row);
    }

    /** The game menu's first row, as the player opens the bag. */
    private static ItemPanel openBag() throws Exception {
        GameHarness.key(GameHarness.SOFT_LEFT);
        assertEquals(GameScreen.MENU, GameScreen.state);
        GameHarness.key(GameHarness.FIRE);
        return panel(5);
    }

    @Test
    public void buyingForSilverPaysThePriceAndIsRefusedWhenShort() throws Exception {
        GameScreen.gold = 1000;
        openShop(0);
        GameHarness.key(GameHarness.FIRE);
        panel(1);
        // The weapons tab, on the iron sword (100) for 200 silver.
        GameHarness.key(GameHarness.FIRE);
        GameHarness.paint();
        yes();
        message(BOUGHT);
        assertEquals(800, GameScreen.gold);
        assertEquals(1, held(100));
        GameScreen.gold = 100;
        yes();
        message(SHORT);
        assertEquals(100, GameScreen.gold);
        assertEquals(1, held(100));
    }

    @Test
    public void reputationBuysTheJadeStaffOnceAndThenFallsShort() throws Exception {
        GameScreen.reputation = 150;
        GameScreen.reputationSpent = 0;
        openShop(1);
        GameHarness.key(GameHarness.FIRE);
        panel(10);
        // The weapons tab lists only the reputation items: the jade staff (105) for 100.
        GameHarness.key(GameHarness.FIRE);
        GameHarness.paint();
        yes();
        message(BOUGHT);
        assertEquals(100, GameScreen.reputationSpent);
        assertEquals(1, held(105));
        yes();
        message("\u58f0\u671b\u4e0d\u8db3");
        assertEquals(100, GameScreen.reputationSpent);
        assertEquals(1, held(105));
    }

    @Test
    public void theItemShopSellsAPotionOntoItsStack() throws Exception {
        GameScreen.gold = 1000;
        give(1, 1);
        game.openItemShop();
        panel(2);
        // The potions tab, one right: 大还丹 (1) for 50.
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.paint();
        yes();
        message(BOUGHT);
        assertEquals(950, GameScreen.gold);
        assertEquals(2, held(1));
        assertEquals(1, GameScreen.itemLists[0].size());
    }

    @Test
    public void sellingPaysAQuarterOfThePriceAndAtLeastTen() throws Exception {
        GameScreen.gold = 0;
        give(100, 1);
        give(105, 1);
        openShop(3);
        GameHarness.key(GameHarness.FIRE);
        panel(4);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.paint();
        // The iron sword costs 200: it sells for 50.
        yes();
        message("\u91d1\u5e01\u589e\u52a0 50 !");
        assertEquals(50, GameScreen.gold);
        assertEquals(0, held(100));
        // The jade staff has no silver price: it sells for 10.
        GameHarness.key(GameHarness.FIRE);
        yes();
        message("\u91d1\u5e01\u589e\u52a0 10 !");
        assertEquals(60, GameScreen.gold);
        assertEquals(0, GameScreen.itemLists[1].size());
    }

    @Test
    public void healingThePartyCosts200AndIsRefusedWhenShortPaidOrNot() throws Exception {
        BattleUnit hero = (BattleUnit) game.unitList.elementAt(0);
        hero.hp = 1;
        GameScreen.gold = 100;
        openShop(4);
        yes();
        message(SHORT);
        // With the paid shortcut on, the silver exchange is asked for and stays unpaid.
        GameHarness.canvas.unlocked = true;
        try {
            yes();
            message(UNPAID);
        } finally {
            GameHarness.canvas.unlocked = false;
        }
        assertEquals(100, GameScreen.gold);
        assertEquals(1, hero.hp);
        GameScreen.gold = 500;
        yes();
        message("\u961f\u4f0d\u5df2\u7ecf\u6062\u590d\u5230\u6700\u4f73\u72b6\u6001");
        assertEquals(300, GameScreen.gold);
        assertEquals(hero.maxHp, hero.hp);
    }

    @Test
    public void aPotionFromTheBagIsUsedOnAMember() throws Exception {
        BattleUnit hero = (BattleUnit) game.unitList.elementAt(0);
        hero.hp = 1;
        give(8, 1);
        give(0, 2);
        give(7, 1);
        give(9, 1);
        ItemPanel panel = openBag();
        // 金创药 (8), first in the grid, is for battle only.
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        panel(6);
        assertEquals("\u7ed9\u4e88\u4f7f\u7528", panel.menuItems[0]);
        GameHarness.key(GameHarness.FIRE);
        message("\u53ea\u80fd\u5728\u6218\u6597\u4e2d\u4f7f\u7528");
        assertEquals(1, held(8));
        // 小还丹 (0), next, on the first member: 100 HP; one of the two is used; the bag is back.
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(GameScreen.ITEM_TARGET, GameScreen.state);
        GameHarness.paint();
        GameHarness.key(GameHarness.FIRE);
        panel(5);
        assertEquals(Math.min(hero.maxHp, 101), hero.hp);
        assertEquals(1, held(0));
        // 天香露 (7), after it, then 护心丹 (9) in its place fill a nearly full mp and take none away.
        GameHarness.key(GameHarness.RIGHT);
        for (int id = 7; id <= 9; id += 2) {
            hero.mp = hero.maxMp - 1;
            GameHarness.keys(GameHarness.FIRE, 3);
            panel(5);
            assertEquals(0, held(id));
            assertEquals(hero.maxMp, hero.mp);
        }
        // Its message waits for the map.
        GameHarness.keys(GameHarness.SOFT_RIGHT, 2);
        assertTrue(GameHarness.waitState(7));
        assertTrue(GameScreen.message.endsWith("\u4f53\u529b\u6062\u590d\u4e86100"));
    }

    @Test
    public void aSwordFromTheBagIsEquippedOnlyByTheMemberItFits() throws Exception {
        BattleUnit hero = (BattleUnit) game.unitList.elementAt(0);
        hero.skills[0] = game.createItem(101);
        BattleUnit.recalcStats(hero);
        int attack = hero.attack;
        give(100, 1);
        Weapon sword = GameScreen.findItemById(GameScreen.itemLists[1], 100);
        ItemPanel panel = openBag();
        // The weapons tab, the sword, its menu.
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        panel(6);
        assertEquals("\u7ed9\u4e88\u88c5\u5907", panel.menuItems[0]);
        // The second member's first slot takes blades, not swords.
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(7, GameScreen.state);
        assertTrue(GameScreen.message.indexOf("\u4e0d\u80fd\u88c5\u5907") != -1);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(1, held(100));
        // The hero's does: the iron sword (+10 attack) takes the place of his 青锋剑 (101, +25),
        // which goes back to the bag.
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(7, GameScreen.state);
        assertTrue(GameScreen.message.endsWith("\u88c5\u5907\u4e86\u94c1\u5251"));
        assertSame(sword, hero.skills[0]);
        assertEquals(attack - 15, hero.attack);
        assertEquals(0, held(100));
        assertEquals(1, held(101));
    }

    @Test
    public void enhancingNeedsTheGemOfTheRankAndAddsItsBonus() throws Exception {
        give(100, 1);
        Weapon sword = GameScreen.findItemById(GameScreen.itemLists[1], 100);
        game.openEnhance();
        panel(8);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.paint();
        GameHarness.key(GameHarness.FIRE);
        message("\u5b9d\u77f3\u4e0d\u8db3,\u65e0\u6cd5\u5f3a\u5316");
        assertEquals(0, sword.children.size());
        // A sword takes the attack gem (300, +5 attack); one of two is used.
        give(300, 2);
        yes();
        message("\u5df2\u7ecf\u953b\u9020\u5b8c\u6210\uff01");
        assertEquals(1, sword.children.size());
        assertEquals(15, Weapon.getStatBonuses(sword, 100, game)[2]);
        assertEquals(1, held(300));
        GameHarness.paint();
        // The iron sword takes three gems at most.
        sword.children.addElement(game.createItem(300));
        sword.children.addElement(game.createItem(300));
        GameHarness.key(GameHarness.FIRE);
        message("\u6b64\u88c5\u5907\u5df2\u7ecf\u8fbe\u5230\u953b\u9020\u6b21\u6570\u4e0a\u9650\uff0c\u65e0\u6cd5\u7ee7\u7eed\u953b\u9020\uff01");
        assertEquals(1, held(300));
        // Cloth shoes (202) are of rank 5 and take the gem 303.
        give(202, 1);
        give(303, 1);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        panel(8);
        yes();
        message("\u5df2\u7ecf\u953b\u9020\u5b8c\u6210\uff01");
        assertEquals(1, GameScreen.findItemById(GameScreen.itemLists[2], 202).children.size());
        assertEquals(0, held(303));
    }

    @Test
    public void craftingNeedsTheBlueprintAndTheMaterialsAndKeepsTheBlueprint() throws Exception {
        give(100, 1);
        game.openCraft();
        panel(9);
        // The weapons tab, on the iron sword.
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.paint();
        GameHarness.key(GameHarness.FIRE);
        message("\u6ca1\u6709\u56fe\u7eb8,\u65e0\u6cd5\u5408\u6210");
        give(307, 1);
        GameHarness.key(GameHarness.FIRE);
        message("\u7d20\u6750\u4e0d\u8db3,\u65e0\u6cd5\u5408\u6210");
        assertEquals(1, held(100));
        give(304, 1);
        give(305, 1);
        give(306, 1);
        yes();
        message("\u5df2\u7ecf\u6210\u529f\u5b8c\u6210\u5408\u6210\uff01");
        assertEquals(1, held(101));
        assertEquals(0, held(100));
        assertEquals(0, held(304) + held(305) + held(306));
        assertEquals(1, held(307));
        GameHarness.paint();
    }

    /** The right key enters the craft grid as fire does, on the first item (none crashed the loop). */
    @Test
    public void theRightKeyEntersTheCraftGridOnTheItemAsFireDoes() throws Exception {
        give(100, 1);
        game.openCraft();
        panel(9);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.RIGHT);
        assertSame(GameScreen.findItemById(GameScreen.itemLists[1], 100), game.itemPanel.selectedItem);
        GameHarness.paint();
        GameHarness.key(GameHarness.FIRE);
        message("\u6ca1\u6709\u56fe\u7eb8,\u65e0\u6cd5\u5408\u6210");
    }
}
