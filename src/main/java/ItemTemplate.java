/**
 * One person from /option/man.txt: the map sprite they use, their portrait and their name.
 */
public final class ItemTemplate {
    int id;
    int mapManId;
    String headPath;
    String name;
}
