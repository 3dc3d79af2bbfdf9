import java.util.Vector;

/**
 * One walkable map: its tiles, its people and the monsters of its fields. The statics hold the
 * tile size and, per map, the name and the value of each tile kind from /option/mapValue.txt
 * (0 free, 1 wall, 2 field with encounters, 3 exit to the world map).
 */
public final class MapData {
    static int tileWidth = 16;
    static int tileHeight = 16;
    static String[] names;
    static int[][] tileValues;
    int id;
    int width;
    int height;
    int[][] tiles;
    int[] monsters;
    String tileset;
    Vector men = new Vector();

    /**
     * Reads /map/map<id>.txt: @tileset, @size=cols,rows, one @row= line per row of tile kinds,
     * @field= the monster kinds met on field tiles, and @man=men index|x|y|facing|script lines.
     */
    MapData(GameCanvas canvas, int id) {
        this.id = id;
        String s = canvas.readText("/map/map" + id + ".txt");
        this.tileset = value(s, "@tileset=", 0);
        String size = value(s, "@size=", 0);
        this.width = Integer.parseInt(size.substring(0, size.indexOf(',')));
        this.height = Integer.parseInt(size.substring(size.indexOf(',') + 1));
        this.tiles = new int[this.height][];
        int at = 0;
        for (int r = 0; r < this.height; r++) {
            at = s.indexOf("@row=", at) + 1;
            this.tiles[r] = numbers(value(s, "@row=", at - 1));
        }
        String field = value(s, "@field=", 0);
        this.monsters = field == null ? null : numbers(field);
        at = s.indexOf("@man=");
        while (at != -1) {
            this.men.addElement(value(s, "@man=", at));
            at = s.indexOf("@man=", at + 1);
        }
    }

    static String value(String s, String key, int from) {
        int start = s.indexOf(key, from);
        if (start == -1) {
            return null;
        }
        start += key.length();
        return s.substring(start, s.indexOf("\r\n", start));
    }

    static int[] numbers(String text) {
        Vector parts = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(',', start);
            if (end == -1) {
                end = text.length();
            }
            parts.addElement(text.substring(start, end).trim());
            start = end + 1;
        }
        int[] values = new int[parts.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt((String) parts.elementAt(i));
        }
        return values;
    }

    /**
     * The value of the tile under a pixel, 1 (a wall) outside the map.
     */
    final int valueAt(int px, int py) {
        int col = px / tileWidth;
        int row = py / tileHeight;
        if (px < 0 || py < 0 || col >= this.width || row >= this.height) {
            return 1;
        }
        return tileValues[this.id][this.tiles[row][col]];
    }
}
