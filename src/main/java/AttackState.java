/**
 * Lookups in the skill table MagicData.magics by skill id.
 */
public final class AttackState {

    private static MagicInfo find(int skillId) {
        for (int i = 0; i < MagicData.magics.length; i++) {
            if (MagicData.magics[i].id == skillId) {
                return MagicData.magics[i];
            }
        }
        return null;
    }

    static String getName(int skillId, GameScreen game) {
        return find(skillId).name;
    }

    static String getIntro(int skillId, GameScreen game) {
        return find(skillId).intro;
    }

    /**
     * From the caster's view: 0 one foe, 1 all foes, 2 one friend, 3 all friends.
     */
    static int getTargetMode(int skillId, GameScreen game) {
        return find(skillId).useType;
    }

    static int getCategory(int skillId, GameScreen game) {
        return find(skillId).mApp;
    }

    /**
     * Power in percent of attack at the given level: the table's level-1 value, 10 percent of it
     * more per level above 1. 0 means the skill deals no damage.
     */
    static int getAttackPercent(int skillId, GameScreen game, int level) {
        return find(skillId).attack * (9 + level) / 10;
    }

    static int getPower(int skillId, GameScreen game) {
        return find(skillId).value;
    }

    /**
     * Turns the effect lasts.
     */
    static int getDuration(int skillId, GameScreen game) {
        return find(skillId).duration;
    }

    /**
     * Chance in percent that the effect lands.
     */
    static int getChance(int skillId, GameScreen game) {
        return find(skillId).chance;
    }

    static int getCost(int skillId, GameScreen game) {
        return find(skillId).magicCost;
    }

    static String getScript(int skillId) {
        return find(skillId).script;
    }
}
