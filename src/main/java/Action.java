/**
 * Plain holder for one battle action. It starts neither done nor cancelled.
 */
public final class Action {
    BattleUnit actor;
    BattleUnit target;
    BattleUnit[] targets;
    Effect[] effects;
    int skill;
    int tier;
    int power;
    int kind;
    int damage;
    boolean done;
    boolean cancelled;

    public Action() {
        this.done = false;
        this.cancelled = false;
    }
}
