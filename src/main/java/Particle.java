/**
 * Moves a particle across the canvas: the constructor picks a random x within the width, a y
 * within one and a half heights, and a random phase. Each update lifts y by a random step while it
 * is positive, otherwise resets it to twice the height less a random amount; phase 0 pushes x
 * right until it reaches the width, phase 1 pushes it left until it reaches 0, then they swap.
 */
public final class Particle {

    int x;
    int y;
    /**
     * Battle use: ticks left before the particle starts, its current frame, and whether it has
     * played out.
     */
    int delay;
    int frame;
    boolean done;
    private int phase;
    private int width;
    private int height;

    public Particle() {
        this.width = GameScreen.canvas.getWidth();
        this.height = GameScreen.canvas.getHeight();
        this.x = Util.randomInt(GameScreen.random, this.width);
        this.y = Util.randomInt(GameScreen.random, this.height * 3 / 2);
        this.phase = Util.randomInt(GameScreen.random, 2);
    }

    final void update() {
        if (this.y > 0) {
            this.y -= Util.randomInt(GameScreen.random, 3);
        } else {
            this.y = 2 * this.height - Util.randomInt(GameScreen.random, this.height / 2);
        }

        if (this.phase == 0) {
            if (this.x < this.width) {
                this.x += 2 + Util.randomInt(GameScreen.random, 3);
            } else {
                this.phase = 1;
            }
        } else if (this.phase == 1) {
            if (this.x > 0) {
                this.x -= 1 + Util.randomInt(GameScreen.random, 3);
            } else {
                this.phase = 0;
            }
        }
    }
}
