/**
 * Builds the battle sprite and reads the base stats of a unit kind, from BattleUnit.templates and
 * the sprite table MonsterImageTable.entries. Sprites are built once per table entry and kept
 * until BattleUnit.releaseSprites drops them.
 */
public final class UnitLoader {

    static GameScreen game;

    public UnitLoader(GameScreen game) {
        UnitLoader.game = game;
    }

    static Animation createSprite(int kind) {
        CacheEntry entry = getEntry(BattleUnit.templates[kind].imgId);
        if (entry.anim == null) {
            entry.anim = new Animation(entry.src);
        }
        return entry.anim;
    }

    /**
     * The table entry with this sprite id, or null when there is none.
     */
    static CacheEntry getEntry(int imgId) {
        for (int i = 0; i < MonsterImageTable.entries.length; i++) {
            if (MonsterImageTable.entries[i].id == imgId) {
                return MonsterImageTable.entries[i];
            }
        }
        return null;
    }

    /**
     * The six base stats of a kind: hp, mp, attack, agility, dodge, defense.
     */
    static int[] getStats(int kind) {
        return BattleUnit.templates[kind].baseAtt;
    }
}
