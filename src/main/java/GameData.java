/**
 * The data read once at start by OptionLoader: map sprites, people, achievements and hints.
 */
public final class GameData {
    static MapInfo[] mapMen;
    static PersonInfo[] men;
    static String[][] achievements;
    static String[] hints;
}
