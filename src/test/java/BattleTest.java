import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Battles as the map starts them: the ring menu's attack, skill, item, flee and special pieces,
 * the victory's rewards and a defeat. Ring pieces: 0 attack, 1 skill, 2 shop, 3 items, 4 flee,
 * 5 special. The party is game.heroes, the monsters game.monsters.
 */
public class BattleTest {

    private static final int ATTACK = 0, SKILL = 1, ITEMS = 3, FLEE = 4, SPECIAL = 5;

    private static GameScreen game;

    private static GameScreen start() throws Exception {
        if (game == null || GameHarness.canvas.game != game || GameScreen.state != GameScreen.MAP) {
            game = GameHarness.newGame();
        }
        GameHarness.waitState(GameScreen.MAP);
        // Earlier tests' wounds, deaths, effects and skills do not carry over.
        for (int i = 0; i < game.unitList.size(); i++) {
            BattleUnit unit = (BattleUnit) game.unitList.elementAt(i);
            unit.alive = true;
            unit.hp = unit.maxHp;
            unit.mp = unit.maxMp;
            unit.effectList.removeAllElements();
            for (int k = 0; k < unit.targets.length; k++) {
                unit.targets[k][0] = -1;
            }
            unit.effectCount = 0;
        }
        return game;
    }

    /** Leaves a battle a test did not finish, so the next one starts on the map. */
    @After
    public void leave() throws Exception {
        for (int i = 0; i < 10 && (GameScreen.state == 7 || GameScreen.state == 8); i++) {
            GameHarness.key(GameHarness.SOFT_RIGHT);
        }
        if (game != null && game.backgroundImage != null && GameScreen.state != 21) {
            GameScreen.stateStack.removeAllElements();
            game.reset();
        }
    }

    /** A one-wolf battle as a map encounter starts it, up to the first command. */
    private static void battle(boolean fixed) throws Exception {
        start().startBattle(new int[] {3}, fixed);
        assertTrue(ready());
    }

    /** Waits until the party's turn: the panel is in and the ring menu closed. */
    private static boolean ready() throws Exception {
        for (int i = 0; i < 300 && !(GameScreen.state == 16 && game.attackPhase == 1 && !game.ringOpen); i++) {
            if (game.backgroundImage == null || GameHarness.canvas.current != game) {
                return false;
            }
            GameHarness.frames(1);
        }
        return GameScreen.state == 16 && game.attackPhase == 1;
    }

    /** Fire opens the ring menu for the acting member; right moves to the piece; fire runs it. */
    private static void ring(int piece) throws Exception {
        GameHarness.key(GameHarness.FIRE);
        assertTrue(game.ringOpen);
        GameHarness.keys(GameHarness.RIGHT, piece);
        GameHarness.key(GameHarness.FIRE);
    }

    /**
     * Attacks the first monster with whoever acts until the battle ends. seeded sets a seed before
     * each blow that makes the drop rolls after the last one succeed (a party attack takes two
     * rolls).
     */
    private static void attackUntilOver(boolean seeded) throws Exception {
        for (int i = 0; i < 30 && ready(); i++) {
            ring(ATTACK);
            assertEquals(88, GameScreen.state);
            if (seeded) {
                GameScreen.random = new Random(1);
            }
            GameHarness.key(GameHarness.FIRE);
        }
    }

    /** Waits up to ten seconds for a message box. */
    private static boolean message() throws Exception {
        for (int i = 0; i < 5 && !GameHarness.waitState(7); i++) {
        }
        return GameScreen.state == 7;
    }

    private static void strong() {
        for (int i = 0; i < game.heroes.length; i++) {
            game.heroes[i].attack = 999;
        }
    }

    /** A refused or failed escape costs the whole party its turn, and the wolf's attack is queued. */
    private static void assertTurnLost() {
        for (int i = 0; i < game.heroes.length; i++) {
            assertTrue(game.heroes[i].finished);
        }
        assertEquals(1, game.actions.size());
    }

    private static int count(int chapter) {
        int n = 0;
        Vector items = GameScreen.getItemVector(chapter);
        for (int i = 0; i < items.size(); i++) {
            n += ((Weapon) items.elementAt(i)).grade;
        }
        return n;
    }

    @Test
    public void aFieldEncounterIsWonWithAttacksAndShowsExperienceSilverDropsAndTheLevel() throws Exception {
        start();
        for (int i = 0; i < 30 && game.cursorY / 16 < 12; i++) {
            GameHarness.key(GameHarness.DOWN);
            GameHarness.frames(5);
        }
        GameScreen.random = new Random(3);
        for (int i = 0; i < 40 && GameScreen.state == GameScreen.MAP; i++) {
            GameHarness.key(game.cursorY / 16 < 13 ? GameHarness.DOWN : GameHarness.UP);
            GameHarness.frames(5);
        }
        assertEquals(16, GameScreen.state);
        assertFalse(game.fixedBattle);
        assertTrue(ready());
        GameHarness.paint();
        strong();
        BattleUnit hero = game.heroes[0];
        hero.expGain = hero.expNeeded - 1;
        int level = hero.turn;
        long gold = GameScreen.gold;
        int items = count(0);
        attackUntilOver(true);
        assertTrue(message());
        String text = GameScreen.message;
        assertTrue(text, text.startsWith("\u6218\u6597\u80dc\u5229\uff0c\u83b7\u5f97\u7ecf\u9a8c"));
        assertTrue(text, text.indexOf("\u94f6\u4e24" + (GameScreen.gold - gold)) > 0 && GameScreen.gold > gold);
        assertTrue(hero.turn > level);
        assertTrue(text, text.indexOf(game.describeUnit(hero, true) + "\u5347\u5230" + hero.turn + "\u7ea7") > 0);
        assertTrue(text, count(0) > items && text.indexOf(" x1") > 0);
        GameHarness.paint();
        for (int i = 0; i < 5 && GameScreen.state == 7; i++) {
            GameHarness.key(GameHarness.FIRE);
        }
        assertEquals(GameScreen.MAP, GameScreen.state);
        assertNull(game.backgroundImage);
    }

    @Test
    public void aSkillCostsMpAndWinsAndIsRefusedWithoutEnoughMp() throws Exception {
        battle(false);
        ring(SKILL);
        assertEquals("\u76ee\u524d\u6682\u65e0\u7279\u6280", GameScreen.message);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        BattleUnit hero = game.heroes[game.turnCounter];
        BattleUnit.addSkill(hero, 2, 1);
        hero.mp = 7;
        ring(SKILL);
        assertEquals(19, GameScreen.state);
        GameHarness.paint();
        GameHarness.key(GameHarness.FIRE);
        assertEquals(88, GameScreen.state);
        GameHarness.key(GameHarness.FIRE);
        assertEquals("\u5185\u529b\u4e0d\u591f!", GameScreen.message);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(19, GameScreen.state);
        assertEquals(7, hero.mp);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals(16, GameScreen.state);
        assertFalse(hero.finished);
        hero.mp = 20;
        strong();
        ring(SKILL);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(16, GameScreen.state);
        assertEquals(12, hero.mp);
        assertTrue(message());
        assertTrue(GameScreen.message, GameScreen.message.startsWith("\u6218\u6597\u80dc\u5229"));
        assertFalse(game.monsters[0].alive);
    }

    @Test
    public void anItemHealsALivingMemberAndIsUsedUp() throws Exception {
        start().addItem(game.createItem(0));
        battle(false);
        BattleUnit hero = game.heroes[0];
        hero.hp = 20;
        game.heroes[1].alive = false;
        game.heroes[1].hp = 0;
        ring(ITEMS);
        assertEquals(GameScreen.ITEM_PANEL, GameScreen.state);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.paint();
        GameHarness.key(GameHarness.FIRE);
        assertEquals(88, GameScreen.state);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(88, GameScreen.state);
        assertEquals(1, count(0));
        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(0, count(0));
        assertTrue(hero.finished);
        assertTrue(message());
        assertEquals("\u4e0d\u80fd\u5bf9\u6b7b\u4ea1\u89d2\u8272\u4f7f\u7528", GameScreen.message);
        GameHarness.key(GameHarness.FIRE);
        // The hp comes with the heal's animation, before the wolf's turn.
        for (int i = 0; i < 100 && hero.hp == 20; i++) {
            GameHarness.frames(1);
        }
        assertEquals(120, hero.hp);
        // 金创药 (8) on a member whose mp is nearly full fills it and takes none away.
        game.addItem(game.createItem(8));
        hero.mp = hero.maxMp - 1;
        assertTrue(ready());
        ring(ITEMS);
        GameHarness.keys(GameHarness.FIRE, 4);
        assertEquals(0, count(0));
        assertEquals(hero.maxMp, hero.mp);
    }

    /**
     * At a round's end each effect loses a turn and is dropped at 0, the monsters' after their
     * moves, the party's after its next; one running out does not skip the next.
     */
    @Test
    public void effectsLoseATurnEachRoundAndOneRunningOutDoesNotSkipTheNext() throws Exception {
        battle(true);
        BattleUnit hero = game.heroes[0];
        BattleUnit wolf = game.monsters[0];
        Effect heroLasting = effects(hero);
        Effect wolfLasting = effects(wolf);
        for (int round = 0; round < 2; round++) {
            ring(FLEE);
            GameHarness.key(GameHarness.FIRE);
            assertEquals(7, GameScreen.state);
            GameHarness.key(GameHarness.FIRE);
            assertTrue(ready());
        }
        assertEquals(1, hero.effectList.size());
        assertEquals(2, heroLasting.duration);
        assertEquals(1, wolf.effectList.size());
        assertEquals(1, wolfLasting.duration);
    }

    /** An effect that runs out at the next round's end, then one that lasts three; returns the latter. */
    private static Effect effects(BattleUnit unit) {
        Effect effect = null;
        for (int turns = 1; turns <= 3; turns += 2) {
            effect = new Effect();
            effect.type = 34;
            effect.duration = turns;
            unit.effectList.addElement(effect);
        }
        return effect;
    }

    /** 战意 (4) raises the party's attack, also on a member who holds another effect. */
    @Test
    public void aBuffLandsOnAMemberWhoHoldsAnotherEffect() throws Exception {
        battle(false);
        BattleUnit hero = game.heroes[game.turnCounter];
        effects(hero);
        BattleUnit.addSkill(hero, 4, 1);
        hero.mp = 20;
        ring(SKILL);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        assertTrue(ready());
        assertTrue(BattleUnit.hasEffect(hero, 1));
    }

    /** A skill of category 11 rolls its chance: at 100 it lands and strikes for half the attack. */
    @Test
    public void aCategory11SkillRollsItsChanceAndStrikes() throws Exception {
        battle(false);
        MagicInfo slash = null;
        for (int i = 0; i < MagicData.magics.length; i++) {
            if (MagicData.magics[i].id == 2) {
                slash = MagicData.magics[i];
            }
        }
        int category = slash.mApp;
        slash.mApp = 11;
        try {
            BattleUnit hero = game.heroes[game.turnCounter];
            BattleUnit.addSkill(hero, 2, 1);
            hero.mp = 20;
            strong();
            ring(SKILL);
            GameHarness.key(GameHarness.FIRE);
            GameHarness.key(GameHarness.FIRE);
            assertTrue(message());
            assertTrue(GameScreen.message, GameScreen.message.startsWith("\u6218\u6597\u80dc\u5229"));
            assertFalse(game.monsters[0].alive);
        } finally {
            slash.mApp = category;
        }
    }

    @Test
    public void fleeingFailsOrSucceedsByChanceAndIsRefusedInAFixedBattle() throws Exception {
        battle(false);
        ring(FLEE);
        assertEquals(8, GameScreen.state);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals(16, GameScreen.state);
        assertNotNull(game.backgroundImage);
        GameHarness.key(GameHarness.FIRE);
        GameScreen.random = new Random(0);
        GameHarness.key(GameHarness.FIRE);
        assertEquals("\u9003\u8dd1\u5931\u8d25!", GameScreen.message);
        assertTurnLost();
        GameHarness.key(GameHarness.FIRE);
        assertEquals(16, GameScreen.state);
        assertTrue(ready());
        ring(FLEE);
        GameScreen.random = new Random(1);
        GameHarness.key(GameHarness.FIRE);
        assertEquals("\u9003\u8dd1\u6210\u529f", GameScreen.message);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(GameScreen.MAP, GameScreen.state);
        assertNull(game.backgroundImage);

        battle(true);
        ring(FLEE);
        GameScreen.random = new Random(1);
        GameHarness.key(GameHarness.FIRE);
        assertEquals("\u56fa\u5b9a\u6218\u6597\u4e2d\u4e0d\u80fd\u9003\u8131\uff01", GameScreen.message);
        assertTurnLost();
        GameHarness.key(GameHarness.FIRE);
        assertEquals(16, GameScreen.state);
        assertNotNull(game.backgroundImage);
    }

    @Test
    public void theSpecialIsRefusedUnpaidOutsideTheTutorial() throws Exception {
        battle(false);
        long gold = GameScreen.gold;
        ring(SPECIAL);
        assertEquals("\u60f3\u8981\u5b8c\u7206\u654c\u4eba\uff1f\u8fd8\u662f\u5148\u7ec3\u597d\u57fa\u672c\u529f\u518d\u8bf4\u5427~", GameScreen.message);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.frames(20);
        assertEquals(16, GameScreen.state);
        assertTrue(game.monsters[0].alive && !game.monsters[0].dying);
        assertFalse(game.heroes[0].finished);
        assertEquals(gold, GameScreen.gold);
    }

    @Test
    public void aLostBattleEndsAtTheMainMenu() throws Exception {
        battle(false);
        // Two members fell earlier; the last one standing has 1 hp and cannot hurt the wolf much.
        for (int i = 1; i < game.heroes.length; i++) {
            game.heroes[i].alive = false;
            game.heroes[i].hp = 0;
        }
        game.heroes[0].hp = 1;
        game.heroes[0].attack = 1;
        game.monsters[0].hp = game.monsters[0].maxHp = 9999;
        attackUntilOver(false);
        assertTrue(GameHarness.waitState(21));
        assertFalse(game.hasActiveUnit(true));
        GameHarness.paint();
    }

    @Test
    public void theMastersTutorialBattleGivesOneFreeSpecial() throws Exception {
        start();
        // The master stands on column 10, row 11: stand left of him, facing him, and talk.
        game.loadMap(0, 11 * 16, 9 * 16, 1);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(7, GameScreen.state);
        GameHarness.key(GameHarness.FIRE);
        assertTrue(ready());
        assertTrue(game.fixedBattle && game.battleRunning);
        ring(SPECIAL);
        assertEquals("\u5fc5\u6740\u7279\u6280\uff0c\u76f4\u63a5\u79d2\u6740\u5168\u90e8\u654c\u4eba", GameScreen.message);
        assertFalse(game.battleRunning);
        // The kill runs under the box; the box stays until a key, then the victory follows.
        for (int i = 0; i < 200 && game.backgroundImage != null; i++) {
            GameHarness.frames(1);
        }
        assertNull(game.backgroundImage);
        assertEquals(7, GameScreen.state);
        assertEquals("必杀特技，直接秒杀全部敌人", GameScreen.message);
        GameHarness.paint();
        GameHarness.key(GameHarness.FIRE);
        assertEquals(7, GameScreen.state);
        assertTrue(GameScreen.message.startsWith("战斗胜利"));
        GameHarness.key(GameHarness.FIRE);
        assertEquals(GameScreen.MAP, GameScreen.state);
        assertEquals(0, GameScreen.stateStack.size());
    }
}
