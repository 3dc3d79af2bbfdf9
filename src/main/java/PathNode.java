/**
 * A search node of PathFinder: a tile, its costs and the node it was reached from.
 */
final class PathNode {
    int x;
    int y;
    int g;
    int h;
    int f;
    PathNode parent;

    PathNode(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
