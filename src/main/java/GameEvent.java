/**
 * One step of a script. A person's script is an array of steps run in order; index is this step's
 * place in it, so a script can resume or branch from any step. type is the kind of step, text its
 * message and args its numbers.
 */
public final class GameEvent {
    int type;
    String text;
    int[] args;
    GameEvent[] script;
    int index;

    public GameEvent() {
    }
}
