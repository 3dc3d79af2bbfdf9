/*
 * Finds a tile path for a walking unit with A*. The constructor builds one PathNode per map tile
 * and findPath reuses them, clearing only the open and closed lists; a node's parent and costs are
 * rewritten whenever it is opened in a call, so values left from earlier calls are not read. Each
 * pass expands the open node with the lowest f to its four orthogonal neighbours, checked for
 * collisions against the unit's current animation frame, until the goal is closed or no open node
 * remains.
 */
import java.util.Vector;

public class PathFinder {

    private GameScreen game;
    private Unit unit;
    private PathNode[][] nodes;
    private Vector open;
    private Vector closed;

    public PathFinder(GameScreen game, Unit unit) {
        this.open = new Vector();
        this.closed = new Vector();

        this.game = game;
        this.unit = unit;
        this.nodes = new PathNode[game.map.width][game.map.height];

        for (byte i = 0; i < game.map.width; i++)
            for (byte j = 0; j < game.map.height; j++)
                this.nodes[i][j] = new PathNode(i, j);
    }

    public final int[][] findPath(int startX, int startY, int goalX, int goalY) {
        this.open.removeAllElements();
        this.closed.removeAllElements();

        PathNode start = nodes[startX][startY];
        start.g = 0;
        // h counts tiles while each step adds 16 to g, so g outweighs h in f: from start (2,2) to
        // goal (5,2) the start has h 3, and its east neighbour gets g 16, h 2, f 18.
        start.h = (Math.abs(start.x - goalX) + Math.abs(start.y - goalY));
        start.f = (start.g + start.h);
        start.parent = start;
        open.addElement(start);

        int[][] path = null;
        int[][] moves = {
            {0, -1},
            {-1, 0},
            {1, 0},
            {0, 1}
        };

        try {
            do {
                Vector list = this.open;
                int min = Integer.MAX_VALUE;
                PathNode best = null;
                // Lowest f wins; the strict comparison keeps the earliest of several equal nodes.
                for (int i = 0; i < list.size(); i++) {
                    int fVal = ((PathNode) list.elementAt(i)).f;
                    if (min > fVal) {
                        best = (PathNode) list.elementAt(i);
                        min = fVal;
                    }
                }
                PathNode node = best;

                this.open.removeElement(node);
                this.closed.addElement(node);

                for (int i = 0; i < moves.length; i++) {
                    // Only tiles with x in 1..width-2 and y in 1..height-2 are entered, so paths
                    // never touch the map's outer ring; a width of 20 allows x from 1 to 18.
                    if (node.y + moves[i][1] > 0 &&
                            node.y + moves[i][1] <= game.map.height - 2 &&
                            node.x + moves[i][0] > 0 &&
                            node.x + moves[i][0] <= game.map.width - 2) {

                        PathNode next = nodes[node.x + moves[i][0]][node.y + moves[i][1]];
                        if (!this.closed.contains(next)) {

                            // The unit's current frame box is placed at the neighbour tile's pixel
                            // origin plus the frame offset; isBlocked returning 0 means the unit
                            // fits there.
                            Animation anim = game.getAnimation(unit);
                            AnimFrame b = Animation.getFrame(anim, Util.facingIndex(unit.facing), unit.animIndex);
                            int nextX = (next.x * MapData.tileWidth) + b.x;
                            int nextY = (next.y * MapData.tileHeight) + b.y;
                            int width = b.width;
                            int height = b.height;
                            // The unit must be a Walker. Otherwise the cast throws, the catch
                            // below runs, and the result is null.
                            Walker actor = (Walker) unit;

                            if (game.isBlocked(nextX, nextY, width, height, actor) == 0) {

                                int gVal = node.g;
                                if (moves[i][0] != 0 && moves[i][1] != 0)
                                    gVal += 32;
                                else
                                    gVal += 16;

                                // A newly opened node takes this parent and cost; a node already
                                // open is re-parented only when this route is cheaper.
                                if (!this.open.contains(next)) {
                                    this.open.addElement(next);
                                    next.parent = node;
                                    next.g = gVal;
                                    next.h = (Math.abs(next.x - goalX) + Math.abs(next.y - goalY));
                                    next.f = (next.g + next.h);
                                } else if (gVal < next.g) {
                                    next.parent = node;
                                    next.g = gVal;
                                    next.h = (Math.abs(next.x - goalX) + Math.abs(next.y - goalY));
                                    next.f = (next.g + next.h);
                                }
                            }
                        }
                    }
                }

                // The goal test follows expansion; if start equals goal, the first pass stops here
                // and an empty array is returned.
                if (node.x == goalX && node.y == goalY) {
                    Vector xs = new Vector();
                    Vector ys = new Vector();

                    // walk back from the goal; the start tile itself is not included
                    while (true) {
                        if ((node.x == startX && node.y == startY) ||
                                node.parent == node) {
                            // Entries run from the goal back toward the start, so path[0] is the
                            // goal.
                            path = new int[xs.size()][2];
                            for (int i = 0; i < xs.size(); i++) {
                                path[i][0] = (Integer) xs.elementAt(i);
                                path[i][1] = (Integer) ys.elementAt(i);
                            }
                            return path;
                        }

                        xs.addElement(new Integer(node.x));
                        ys.addElement(new Integer(node.y));
                        node = node.parent;
                    }
                }
            } while (!this.open.isEmpty());

            return path;
        } catch (Exception e) {
            Exception ex = e;
            ex.printStackTrace();
        }

        return path;
    }

    /**
     * Leaves open, closed and the node grid unset, so findPath needs an instance built by the
     * other constructor.
     */
    public PathFinder() {
    }
}
