/**
 * One card of a battle action, and a status that stays on a unit's effect list. type is the
 * effect category, duration the turns left, amount the hp change when it lands, value its power
 * (percent or heal), hit whether the chance roll landed, level and skillId the skill behind it.
 */
public final class Effect {
    /**
     * The defend-up icon drawn beside a unit holding effect 7, loaded on first use.
     */
    static Animation defendUpAnim;

    int type;
    int duration;
    int amount;
    int value;
    boolean hit;
    int level;
    int skillId;

    public Effect() {
        this.hit = false;
    }

    /**
     * Item text in Weapon's markup: "#label/" and "$value/".
     */
    static String describe(Effect effect) {
        String text = "#效果/$" + effect.value + "/";
        if (effect.duration > 0) {
            text += "#回合/$" + effect.duration + "/";
        }
        return text;
    }
}
