/**
 * One entry of /option/task.txt: its id, sw (its @sw value; by the name, the reputation 声望 it is
 * worth) and name.
 */
public final class TaskInfo {
    int id;
    int sw;
    String name;
}
