/**
 * One person from /option/man.txt: the map sprite they use, their portrait and their name.
 */
public final class PersonInfo {
    int id;
    int mapManId;
    String headPath;
    String name;
}
