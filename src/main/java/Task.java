/**
 * A quest the party holds: typeId indexes Task.infos (from /option/task.txt); accepted and
 * completed are its progress. GameScreen keeps them in activeTasks and branchTasks.
 */
public final class Task {
    static TaskInfo[] infos;
    int typeId;
    boolean accepted;
    boolean completed;

    Task(GameScreen game, int type) {
        this.typeId = type;
    }
}
