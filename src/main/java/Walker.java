/**
 * A walker on the map: the player, a follower or a person. It walks the pixel targets queued in
 * paths, last element first, 4 pixels a frame, and steps its animation while it walks.
 */
public class Walker extends Unit {

    public Walker(GameScreen game, int x, int y, int type, int index) {
        super(game, x, y, type, index, null, 0);
        this.paths = new java.util.Vector();
    }

    /**
     * Applies the facing to the animation: the walk row of the facing, from its first frame.
     */
    static void setDirection(Unit unit) {
        unit.animIndex = 0;
        unit.animTick = 0;
    }

    /**
     * One tick: moves toward the next queued target and advances the walk frame; idle when no
     * target is left.
     */
    static void step(Unit unit) {
        if (unit.paths == null || unit.paths.size() == 0) {
            unit.state = 0;
            return;
        }
        int[] target = (int[]) unit.paths.elementAt(unit.paths.size() - 1);
        int dx = target[0] - unit.tileX;
        int dy = target[1] - unit.tileY;
        if (dx != 0) {
            unit.facing = dx > 0 ? 1 : -1;
            unit.tileX += dx > 0 ? Math.min(4, dx) : Math.max(-4, dx);
        } else if (dy != 0) {
            unit.facing = dy > 0 ? 2 : 0;
            unit.tileY += dy > 0 ? Math.min(4, dy) : Math.max(-4, dy);
        }
        unit.state = 1;
        if (++unit.animTick >= 2) {
            unit.animTick = 0;
            unit.setAnimFrame(unit.animIndex + 1, unit.game.getAnimation(unit));
        }
        if (unit.tileX == target[0] && unit.tileY == target[1]) {
            unit.paths.removeElementAt(unit.paths.size() - 1);
        }
    }
}
