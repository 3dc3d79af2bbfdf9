/**
 * World-map point: screen and label positions plus the map entry it leads to.
 */
public final class MapPoint {
    String name;
    int x;
    int y;
    short labelX;
    short labelY;
    int mapId;
    int mapX;
    int mapY;
    int entryDir;

    public MapPoint() {
    }
}
