/*
 * Holds a map unit's tile position, facing, movement and animation frame state. The constructor
 * stores position, type, index and slot; setAnimFrame sets the shown frame and resets animTick
 * whenever the frame changes.
 */
import java.util.Vector;

public class Unit {

    GameScreen game;
    int state;
    int type;
    int index;
    int phase;
    boolean active;
    GameEvent event;
    int slot;
    int facing;
    int moveX;
    int moveY;
    boolean visible;
    int tileX;
    int tileY;
    int animIndex;
    int animTick;
    Vector items;
    Vector paths;
    int counter;
    int[] coords;
    boolean done;
    boolean blocked;

    public Unit(GameScreen game, int tileX, int tileY, int type, int index, Vector items, int slot) {
        this.counter = 0;
        this.blocked = false;
        this.done = false;

        this.game = null;
        this.state = 0;
        this.event = null;
        this.moveY = 0;
        this.visible = true;
        this.tileX = 0;
        this.tileY = 0;
        this.animIndex = 0;
        this.animTick = 0;

        this.game = game;
        this.tileX = tileX;
        this.tileY = tileY;
        this.items = null;
        this.type = type;
        this.index = index;
        this.slot = slot;
    }

    /**
     * Frames wrap against the frame count of sequence 0 whatever the facing: with 4 frames, index
     * 4 resets both index and tick to 0, while repeating the current index keeps the tick running.
     */
    final void setAnimFrame(int index, Animation anim) {
        if (index >= Animation.getFrameCount(anim, 0)) {
            this.animTick = 0;
            this.animIndex = 0;
            return;
        }

        if (index != this.animIndex) {
            this.animTick = 0;
        }

        this.animIndex = index;
    }
}
