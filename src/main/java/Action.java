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
    /**
     * -1 when a party unit acts, 1 when a monster acts.
     */
    int side;
    /**
     * Set from the damage roll's flag: true when the blow was a critical hit.
     */
    boolean missed;
    boolean done;
    boolean cancelled;

    public Action() {
        this.done = false;
        this.cancelled = false;
    }
}
