/*
 * Holds a game item instance (definition id, grade, durability and nested child items) and,
 * through static methods, answers questions about item definitions kept in the static chapters
 * table, where id / chapterSize selects the chapter and getItem(id) the entry. Description,
 * display name and stat bonuses combine a definition with an instance's children through
 * AttributeCalculator. rollStat picks a random id from a chapter, banded by price, while
 * computeHealAmount and applyItemEffect apply consumable effects to a BattleUnit. chapters must be
 * loaded before any id lookup; releaseImages only clears the per-chapter image caches.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Weapon {

    /**
     * Definition id of this item; the same value is the effect code switched on in
     * computeHealAmount and applyItemEffect, where codes 0 to 11 fall in chapter 0 when read as
     * ids.
     */
    int effectType;
    int grade;
    /**
     * Nested Weapon instances; their stat bonuses add to this item's, and their count appears as
     * the '+n' suffix in getDisplayName.
     */
    Vector children = new Vector();
    int maxDurability;

    /**
     * Chapter table indexed by id / chapterSize; null until loaded, which releaseImages tolerates
     * but the id lookups do not.
     */
    static Chapter[] chapters = null;
    static String selectedName;
    static int counter;
    /**
     * The header of /option/itemType.txt: the item icon sheet, and the price of one unit.
     */
    static String imgPath;
    static int onePrice;
    /**
     * Ids per chapter: id 305 is chapter 3. Changing it remaps every stored id to a different
     * chapter.
     */
    static int chapterSize = 100;

    /**
     * gameScreen is accepted but not stored; only the id and grade are kept.
     */
    public Weapon(GameScreen gameScreen, int effectType, int grade) {
        super();
        this.effectType = effectType;
        this.grade = grade;
        // Durability scales with grade: grade 3 gives 15.
        this.maxDurability = grade * 5;
    }

    /**
     * The returned image is the screen's weaponIcon for any id; the chapter lookup still needs
     * chapters loaded and the id in range.
     */
    static Image loadImage(int id, GameScreen gameScreen) {
        // 读取所属章节的图像名，返回当前的武器图标
        AttributeCalculator calc = new AttributeCalculator(gameScreen);
        String imagePath = chapters[id / chapterSize].imgPath;
        return calc.game.weaponIcon;
    }

    static void releaseImages() {
        // 释放各章节缓存的图像
        if (chapters == null) {
            return;
        }
        // Drops each chapter's cached images, then asks the VM to collect them; the chapter table
        // itself stays loaded.
        for (int i = 0; i < chapters.length; i++) {
            chapters[i].imageCache = null;
        }
        System.gc();
    }

    /**
     * Static entry point that lets AttributeCalculator recurse into child items.
     */
    static int[] getStatBonuses(Weapon item, int id, GameScreen gameScreen) {
        AttributeCalculator calc = new AttributeCalculator(gameScreen);
        return calc.computeStatBonuses(item, id);
    }

    /**
     * Like most lookups below, splits the id with chapterSize and returns one field of the
     * definition, here imgId.
     */
    static int getRequiredLevel(int id, GameScreen gameScreen) {
        AttributeCalculator calc = new AttributeCalculator(gameScreen);
        return chapters[id / chapterSize].getItem(id).imgId;
    }

    /**
     * Searches children depth first, keeping only the last child's result; when that is null, it
     * reads the definition and returns null.
     */
    static Effect findEffect(Weapon item, int id, GameScreen gameScreen) {
        AttributeCalculator calc = new AttributeCalculator(gameScreen);
        Effect result = null;
        if (item != null) {
            int numChildren = item.children.size();
            for (int i = 0; i < numChildren; i++) {
                Weapon child = (Weapon) item.children.elementAt(i);
                result = findEffect(child, child.effectType, calc.game);
            }
            if (result != null) {
                return result;
            }
        }
        chapters[id / chapterSize].getItem(id);
        return null;
    }

    /**
     * Appends the direct child count, so an item with two children reads 'name+2'; grandchildren
     * are not counted.
     */
    static String getDisplayName(Weapon item, int id, GameScreen gameScreen) {
        AttributeCalculator calc = new AttributeCalculator(gameScreen);
        String result = chapters[id / chapterSize].getItem(id).name;
        if (item != null && item.children.size() > 0) {
            result += "+" + item.children.size();
        }
        return result;
    }

    static String getDescription(Weapon item, int id, GameScreen gameScreen) {
        AttributeCalculator calc = new AttributeCalculator(gameScreen);
        String result = "";

        ItemDetail detail = chapters[id / chapterSize].getItem(id);
        Effect effect = findEffect(item, id, calc.game);

        // Items that are neither in a usable chapter nor equipment that takes gems get effect
        // text plus flavour text. All others list their stat bonuses.
        if (!chapters[id / chapterSize].isU && !detail.isStone) {
            if (effect != null) {
                // Effect text, when present, ends with '&' so the flavour text follows as its own
                // segment.
                result += Effect.describe(effect) + "&";
            }
            result += calc.getFlavorText(id);
        } else {
            // This branch reads bonuses[0] to bonuses[5], so definitions reaching it need at least
            // six stat entries.
            int[] bonuses = calc.computeStatBonuses(item, id);
            // A positive upgrade count leads the text, e.g. a count of 3 adds the upgrade label
            // followed by '#3/&'.
            int extraUpgrades = getUpgradeCount(id, calc.game);
            if (extraUpgrades > 0) {
                result += "锻造次数：#" + extraUpgrades + "/&";
            }

            if (effect != null) {
                result += Effect.describe(effect) + "&";
            }

            // Counts stats shown so far; a '&' follows the second, fourth and so on, otherwise a
            // space, so stats pair up. Stats print in the order 0,1,2,4,5,3. Example: bonuses
            // {10,0,5,-3,0,0} emit stat 0 then ' ', stat 2 then '&', and stat 3 as '$-3' then ' '.
            int statIndex = 0;
            
            if (bonuses[0] != 0) {
                statIndex++;
                // The sign is written separately and the magnitude through Math.abs, so a negative
                // bonus appears as '-n' rather than '--n'.
                String sign = bonuses[0] > 0 ? "+" : "-";
                result += "#" + AttributeCalculator.getAttributeName(0) + "/$"
                        + sign + Math.abs(bonuses[0]) + "/";
                result += " ";
            }
            if (bonuses[1] != 0) {
                statIndex++;
                String sign = bonuses[1] > 0 ? "+" : "-";
                result += "#" + AttributeCalculator.getAttributeName(1) + "/$"
                        + sign + Math.abs(bonuses[1]) + "/";
                result += statIndex % 2 == 0 ? "&" : " ";
            }
            if (bonuses[2] != 0) {
                statIndex++;
                String sign = bonuses[2] > 0 ? "+" : "-";
                result += "#" + AttributeCalculator.getAttributeName(2) + "/$"
                        + sign + Math.abs(bonuses[2]) + "/";
                result += statIndex % 2 == 0 ? "&" : " ";
            }
            if (bonuses[4] != 0) {
                statIndex++;
                String sign = bonuses[4] > 0 ? "+" : "-";
                result += "#" + AttributeCalculator.getAttributeName(4) + "/$"
                        + sign + Math.abs(bonuses[4]) + "/";
                result += statIndex % 2 == 0 ? "&" : " ";
            }
            if (bonuses[5] != 0) {
                statIndex++;
                String sign = bonuses[5] > 0 ? "+" : "-";
                result += "#" + AttributeCalculator.getAttributeName(5) + "/$"
                        + sign + Math.abs(bonuses[5]) + "/";
                result += statIndex % 2 == 0 ? "&" : " ";
            }
            if (bonuses[3] != 0) {
                statIndex++;
                String sign = bonuses[3] > 0 ? "+" : "-";
                result += "#" + AttributeCalculator.getAttributeName(3) + "/$"
                        + sign + Math.abs(bonuses[3]) + "/";
                result += statIndex % 2 == 0 ? "&" : " ";
            }
            
            // The flavour text always closes the stat list, after a '&'.
            if (statIndex % 2 == 0) {
                result += "&" + calc.getFlavorText(id);
            } else {
                result += "&" + calc.getFlavorText(id);
            }
        }

        // An empty text, e.g. no effect and empty flavour text in the first branch, falls back to
        // the display name.
        if (result == null || result.equals("")) {
            result = getDisplayName(item, id, calc.game);
        }
        return result;
    }

    /**
     * Returns an item id, not an index. Chapter 1 draws from every id; any other attributeId names
     * the chapter whose ids are banded by price, with grade picking the band.
     */
    static int rollStat(int attributeId, int grade, Random rng, GameScreen gameScreen) {
        AttributeCalculator calc = new AttributeCalculator(gameScreen);
        int[] candidates;

        switch (attributeId) {
            case 1:
                candidates = getAllIds(1);
                break;
            default:
                int minVal = 9999;
                int maxVal = 0;
                candidates = getAllIds(attributeId);
                
                for (int i = 0; i < candidates.length; i++) {
                    int baseVal = calc.getBaseValue(candidates[i]);
                    if (baseVal < minVal) {
                        minVal = baseVal;
                    }
                    if (baseVal >= maxVal) {
                        maxVal = baseVal;
                    }
                }
                
                // 根据基础属性值划分阶梯
                int range = maxVal - minVal;
                // Five bands of equal width: min 100 and max 600 give step 100, so grade 2 keeps
                // prices 300 to 400. Truncation can drop the top: a range of 503 still gives step
                // 100, and grade 4 stops at min+500.
                int step = range / 5;
                int lower = minVal + grade * step;
                int upper = minVal + (grade + 1) * step;
                
                Vector matchingIds = new Vector();
                for (int i = 0; i < candidates.length; i++) {
                    int val = calc.getBaseValue(candidates[i]);
                    // Bounds are inclusive, so a price on a band edge is eligible for two adjacent
                    // grades; a range under 5 gives step 0 and only minimum-price items match.
                    if (val >= lower && val <= upper) {
                        // Vector holds objects only, so ids travel as decimal strings and are
                        // parsed back into an int array.
                        matchingIds.addElement(candidates[i] + "");
                    }
                }
                
                int[] filteredIds = new int[matchingIds.size()];
                for (int i = 0; i < filteredIds.length; i++) {
                    filteredIds[i] = Integer.parseInt((String) matchingIds.elementAt(i));
                }
                matchingIds.removeAllElements();
                candidates = filteredIds;
                break;
        }
        
        // If no candidate falls in the band, the array is empty and this lookup throws.
        int randomIndex = candidates[Util.randomInt(rng, candidates.length)];
        return randomIndex;
    }

    static boolean isEquippable(int id, GameScreen gameScreen) {
        AttributeCalculator calc = new AttributeCalculator(gameScreen);
        // Reports the definition's isStone flag, one of the two flags that send getDescription to
        // the stat layout.
        return chapters[id / chapterSize].getItem(id).isStone;
    }

    static boolean isSpecial(int id, GameScreen gameScreen) {
        AttributeCalculator calc = new AttributeCalculator(gameScreen);
        // Reports the chapter-wide isU flag, the other condition for the stat layout in
        // getDescription.
        return chapters[id / chapterSize].isU;
    }

    static String getChapterName(int chapterId) {
        // -1 selects the fixed all-items label without touching chapters; other values index the
        // table directly.
        if (chapterId == -1) {
            return "所有武器";
        }
        return chapters[chapterId].name;
    }

    static int getChapterIndex(int id, GameScreen gameScreen) {
        // 道具按类型划分章节，每章100个道具
        AttributeCalculator calc = new AttributeCalculator(gameScreen);
        return id / chapterSize;
    }

    /**
     * Returns the HP an item would restore, capped so hp plus the result never passes maxHp;
     * effects 4 to 7 only write unit.mp and return 0. A null or dead unit yields 0; a dead unit
     * given effect 11 is also revived.
     */
    static int computeHealAmount(Weapon item, GameScreen gameScreen, BattleUnit unit) {
        AttributeCalculator calc = new AttributeCalculator(gameScreen);
        int healAmount = 0;
        if (unit != null && unit.alive) {
            switch (item.effectType) {
                case 0:
                    // Example: hp 950 and maxHp 1000 give 1050, capped to 1000, so 50 is returned.
                    healAmount = unit.hp + 100;
                    if (healAmount > unit.maxHp) {
                        healAmount = unit.maxHp;
                    }
                    healAmount -= unit.hp;
                    break;
                case 1:
                    healAmount = unit.hp + 250;
                    if (healAmount > unit.maxHp) {
                        healAmount = unit.maxHp;
                    }
                    healAmount -= unit.hp;
                    break;
                case 2:
                    // The inner assignment only seeds healAmount with hp; the result is hp plus
                    // half of maxHp, e.g. hp 200 and maxHp 1000 give 700, returned as 500.
                    healAmount = (healAmount = unit.hp) + unit.maxHp / 2;
                    if (healAmount > unit.maxHp) {
                        healAmount = unit.maxHp;
                    }
                    healAmount -= unit.hp;
                    break;
                case 3:
                    healAmount = (healAmount = unit.hp) + unit.maxHp * 4 / 5;
                    if (healAmount > unit.maxHp) {
                        healAmount = unit.maxHp;
                    }
                    healAmount -= unit.hp;
                    break;
                case 4:
                    // MP effects clamp mp at maxMp in place; the returned HP amount stays 0.
                    unit.mp += 80;
                    if (unit.mp > unit.maxMp) {
                        unit.mp = unit.maxMp;
                    }
                    break;
                case 5:
                    unit.mp += 200;
                    if (unit.mp > unit.maxMp) {
                        unit.mp = unit.maxMp;
                    }
                    break;
                case 6:
                    unit.mp += unit.maxMp / 2;
                    if (unit.mp > unit.maxMp) {
                        unit.mp = unit.maxMp;
                    }
                    break;
                case 7:
                    unit.mp += unit.maxMp * 4 / 5;
                    if (unit.mp > unit.maxMp) {
                        unit.mp = unit.maxMp;
                    }
                    break;
                case 8:
                    // Returns 60% of maxHp as capped HP and writes 30% of maxMp into unit.mp.
                    healAmount = (healAmount = unit.hp) + unit.maxHp * 3 / 5;
                    if (healAmount > unit.maxHp) {
                        healAmount = unit.maxHp;
                    }
                    healAmount -= unit.hp;
                    unit.mp += unit.maxMp * 3 / 10;
                    if (unit.mp > unit.maxMp) {
                        unit.mp = unit.maxMp;
                    }
                    break;
                case 9:
                    healAmount = (healAmount = unit.hp) + unit.maxHp;
                    if (healAmount > unit.maxHp) {
                        healAmount = unit.maxHp;
                    }
                    healAmount -= unit.hp;
                    unit.mp += unit.maxMp * 7 / 10;
                    if (unit.mp > unit.maxMp) {
                        unit.mp = unit.maxMp;
                    }
                    break;
                case 11:
                    // On a living unit this returns maxHp/2 minus hp: hp 800 of maxHp 1000 gives
                    // -300.
                    healAmount = unit.maxHp >> 1;
                    healAmount -= unit.hp;
                    unit.mp += unit.maxMp >> 1;
                    if (unit.mp > unit.maxMp) {
                        unit.mp = unit.maxMp;
                    }
                    break;
            }
        } else if (unit != null && !unit.alive && item.effectType == 11) {
            // 对尸体使用复活术
            unit.alive = true;
            // Revive sets hp outright to half of maxHp and clears effects, and 0 is returned since
            // healAmount was never set.
            unit.hp = unit.maxHp >> 1;
            unit.mp += unit.maxMp >> 1;
            unit.effectList.removeAllElements();
        }
        return healAmount;
    }

    /**
     * Applies an item to a unit and queues a message. While gameScreen.backgroundImage is set, HP is not
     * written (save by a revive of the dead) and no message is queued. MP and the revive flags are
     * written either way.
     */
    static void applyItemEffect(Weapon item, GameScreen gameScreen, BattleUnit unit) {
        AttributeCalculator calc = new AttributeCalculator(gameScreen);
        String message = "";
        int healAmount = 0;
        
        if (unit != null && unit.alive) {
            switch (item.effectType) {
                case 0:
                    // HP cases compute the capped gain first and add it to hp only when no
                    // backgroundImage is set, so the message still reports the gain.
                    healAmount = unit.hp + 100;
                    if (healAmount > unit.maxHp) {
                        healAmount = unit.maxHp;
                    }
                    healAmount -= unit.hp;
                    if (gameScreen.backgroundImage == null) {
                        unit.hp += healAmount;
                    }
                    message = calc.game.describeUnit(unit, true) + "体力恢复了" + healAmount;
                    break;
                case 1:
                    healAmount = unit.hp + 250;
                    if (healAmount > unit.maxHp) {
                        healAmount = unit.maxHp;
                    }
                    healAmount -= unit.hp;
                    if (gameScreen.backgroundImage == null) {
                        unit.hp += healAmount;
                    }
                    message = calc.game.describeUnit(unit, true) + "体力恢复了" + healAmount;
                    break;
                case 2:
                    healAmount = (healAmount = unit.hp) + unit.maxHp / 2;
                    if (healAmount > unit.maxHp) {
                        healAmount = unit.maxHp;
                    }
                    healAmount -= unit.hp;
                    if (gameScreen.backgroundImage == null) {
                        unit.hp += healAmount;
                    }
                    message = calc.game.describeUnit(unit, true) + "体力恢复了" + healAmount;
                    break;
                case 3:
                    healAmount = (healAmount = unit.hp) + unit.maxHp * 4 / 5;
                    if (healAmount > unit.maxHp) {
                        healAmount = unit.maxHp;
                    }
                    healAmount -= unit.hp;
                    if (gameScreen.backgroundImage == null) {
                        unit.hp += healAmount;
                    }
                    message = calc.game.describeUnit(unit, true) + "体力恢复了" + healAmount;
                    break;
                case 4:
                    // MP cases keep the old mp, apply and clamp, then report the difference: mp
                    // 150, maxMp 200, +80 gives 200, reported as 50.
                    healAmount = unit.mp;
                    unit.mp += 80;
                    if (unit.mp > unit.maxMp) {
                        unit.mp = unit.maxMp;
                    }
                    healAmount = unit.mp - healAmount;
                    message = calc.game.describeUnit(unit, true) + "内力恢复了" + healAmount;
                    break;
                case 5:
                    healAmount = unit.mp;
                    unit.mp += 200;
                    if (unit.mp > unit.maxMp) {
                        unit.mp = unit.maxMp;
                    }
                    healAmount = unit.mp - healAmount;
                    message = calc.game.describeUnit(unit, true) + "内力恢复了" + healAmount;
                    break;
                case 6:
                    healAmount = unit.mp;
                    unit.mp += unit.maxMp / 2;
                    if (unit.mp > unit.maxMp) {
                        unit.mp = unit.maxMp;
                    }
                    healAmount = unit.mp - healAmount;
                    message = calc.game.describeUnit(unit, true) + "内力恢复了" + healAmount;
                    break;
                case 7:
                    healAmount = unit.mp;
                    unit.mp += unit.maxMp * 4 / 5;
                    if (unit.mp > unit.maxMp) {
                        unit.mp = unit.maxMp;
                    }
                    healAmount = unit.mp - healAmount;
                    message = calc.game.describeUnit(unit, true) + "内力恢复了" + healAmount;
                    break;
                case 8:
                    healAmount = (healAmount = unit.hp) + unit.maxHp * 3 / 5;
                    if (healAmount > unit.maxHp) {
                        healAmount = unit.maxHp;
                    }
                    healAmount -= unit.hp;
                    if (gameScreen.backgroundImage == null) {
                        unit.hp += healAmount;
                    }
                    message = calc.game.describeUnit(unit, true) + "体力恢复了" + healAmount;
                    // healAmount is reused for the MP delta after the HP part of the message is
                    // built; both parts join in one message.
                    healAmount = unit.mp;
                    unit.mp += unit.maxMp * 3 / 10;
                    if (unit.mp > unit.maxMp) {
                        unit.mp = unit.maxMp;
                    }
                    healAmount = unit.mp - healAmount;
                    message += "内力恢复了" + healAmount;
                    break;
                case 9:
                    healAmount = (healAmount = unit.hp) + unit.maxHp;
                    if (healAmount > unit.maxHp) {
                        healAmount = unit.maxHp;
                    }
                    healAmount -= unit.hp;
                    if (gameScreen.backgroundImage == null) {
                        unit.hp += healAmount;
                    }
                    message = calc.game.describeUnit(unit, true) + "体力恢复了" + healAmount;
                    healAmount = unit.mp;
                    unit.mp += unit.maxMp * 7 / 10;
                    if (unit.mp > unit.maxMp) {
                        unit.mp = unit.maxMp;
                    }
                    healAmount = unit.mp - healAmount;
                    message += "内力恢复了" + healAmount;
                    break;
                case 10:
                    // Effect 10 changes nothing and only queues its notice.
                    message = "钥匙只能用于开启宝箱";
                    break;
                case 11:
                    // On a living unit, effect 11 sets alive and clears effects but leaves hp and
                    // mp unchanged.
                    unit.alive = true;
                    unit.effectList.removeAllElements();
                    message = calc.game.describeUnit(unit, true) + "已经复活";
                    break;
            }
        } else if (unit != null && !unit.alive && item.effectType == 11) {
            // A dead target is revived at half its maxHp, as computeHealAmount does.
            unit.alive = true;
            // Unlike computeHealAmount, this revive does not add MP.
            unit.hp = unit.maxHp >> 1;
            unit.effectList.removeAllElements();
            message = calc.game.describeUnit(unit, true) + "已经复活";
        }
        
        // An unmatched effect code leaves message empty, so nothing is queued.
        if (!message.equals("") && gameScreen.backgroundImage == null) {
            gameScreen.queueMessage(message);
        }
    }

    static boolean isHidden(int id, GameScreen gameScreen) {
        AttributeCalculator calc = new AttributeCalculator(gameScreen);
        // Hidden is a chapter-wide flag, so every id in one chapter shares it.
        return chapters[id / chapterSize].hidden;
    }

    static int getUnlockCost(int id, GameScreen gameScreen) {
        AttributeCalculator calc = new AttributeCalculator(gameScreen);
        return chapters[id / chapterSize].getItem(id).useCount;
    }

    static int getSlot(int id, GameScreen gameScreen) {
        AttributeCalculator calc = new AttributeCalculator(gameScreen);
        // Same value as getBaseValue, the definition's price, which rollStat also bands by.
        return calc.getBaseValue(id);
    }

    static int getDurability(int id, GameScreen gameScreen) {
        AttributeCalculator calc = new AttributeCalculator(gameScreen);
        int itemType = id / chapterSize;
        // swPrice is the field getUsableIds and getEquippedIds filter on, zero versus positive.
        return chapters[itemType].getItem(id).swPrice;
    }

    /**
     * Keeps items that are marked shown and have no reputation price (bought with gold).
     */
    static int[] getUsableIds(int chapterId) {
        // 返回可显示且无声望价格的道具ID列表
        Vector usableIds = new Vector();
        // Result order follows the chapter's details array, and ids come from each entry's id
        // field rather than its position.
        for (int i = 0; i < chapters[chapterId].details.length; i++) {
            if (chapters[chapterId].details[i].isShow && chapters[chapterId].details[i].swPrice == 0) {
                usableIds.addElement(chapters[chapterId].details[i].id + "");
            }
        }
        int[] result = new int[usableIds.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt((String) usableIds.elementAt(i));
        }
        return result;
    }

    /**
     * Keeps any item with a reputation price above 0, whether or not it is marked shown.
     */
    static int[] getEquippedIds(int chapterId) {
        // 返回声望价格大于 0 的道具ID列表
        Vector equippedIds = new Vector();
        for (int i = 0; i < chapters[chapterId].details.length; i++) {
            // For one chapter, this list and getUsableIds never share an id, as swPrice 0 and
            // swPrice above 0 exclude each other.
            if (chapters[chapterId].details[i].swPrice > 0) {
                equippedIds.addElement(chapters[chapterId].details[i].id + "");
            }
        }
        int[] result = new int[equippedIds.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt((String) equippedIds.elementAt(i));
        }
        return result;
    }

    static int[] getAllIds(int chapterId) {
        // 返回指定章节的所有道具ID列表
        int[] allIds = new int[chapters[chapterId].details.length];
        for (int i = 0; i < allIds.length; i++) {
            allIds[i] = chapters[chapterId].details[i].id;
        }
        return allIds;
    }

    static int[] getRequiredIds(int id, GameScreen gameScreen) {
        AttributeCalculator calc = new AttributeCalculator(gameScreen);
        return chapters[id / chapterSize].getItem(id).need;
    }

    static int getRank(int id, GameScreen gameScreen) {
        AttributeCalculator calc = new AttributeCalculator(gameScreen);
        return chapters[id / chapterSize].getItem(id).type;
    }

    static int getCraftResultId(int id, GameScreen gameScreen) {
        AttributeCalculator calc = new AttributeCalculator(gameScreen);
        return chapters[id / chapterSize].getItem(id).changeToId;
    }

    static int getRarity(int id, GameScreen gameScreen) {
        AttributeCalculator calc = new AttributeCalculator(gameScreen);
        return chapters[id / chapterSize].getItem(id).tuzhi;
    }

    static boolean isChapterLocked(int id, GameScreen gameScreen) {
        // Same chapter split as the other lookups, routed through getChapterIndex.
        return chapters[getChapterIndex(id, gameScreen)].locked;
    }

    static int getUpgradeCount(int id, GameScreen gameScreen) {
        AttributeCalculator calc = new AttributeCalculator(gameScreen);
        // getDescription shows this count as the upgrade prefix when it is above zero.
        return chapters[getChapterIndex(id, calc.game)].getItem(id).duanCount;
    }

    /**
     * Counts direct children only, the same number getDisplayName appends.
     */
    final int countChildren() {
        return this.children.size();
    }
}
