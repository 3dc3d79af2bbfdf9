import javax.microedition.lcdui.Graphics;

/**
 * The animation of one skill cast: the particles of the current effect layer, each drawn on its
 * target. mode 2 is charging, 1 playing and 0 done; BattleUnit steps it in state 6.
 */
public final class AttackSequence {
    GameScreen game;
    BattleUnit[] targets;
    EffectLayer layers;
    int skillKey;
    /**
     * 1 when the caster is on the party side, -1 on the monster side. Layers are mirrored at -1.
     */
    int direction = 1;
    int mode = 2;
    /**
     * Particles per target and per layer count.
     */
    int perTarget = 1;
    int frameCounter;
    int layerIndex;
    Particle[] particles = new Particle[0];

    public AttackSequence(GameScreen game, int skillId, int level) {
        this.game = game;
        this.skillKey = skillId;
    }

    /**
     * Draws every started, unfinished particle with the current layer's animation.
     */
    void draw(Graphics g) {
        if (this.mode != 1 || this.layers == null || this.layers.children == null || this.layerIndex >= this.layers.children.length
                || this.layers.children[this.layerIndex] == null) {
            return;
        }
        Animation anim = this.layers.children[this.layerIndex].anim;
        for (int i = 0; i < this.particles.length; i++) {
            Particle particle = this.particles[i];
            if (particle != null && !particle.done && particle.delay <= 0) {
                Animation.draw(anim, g, particle.x, particle.y, 0, particle.frame, this.direction == -1);
            }
        }
    }

    /**
     * Drops the layer sheets and the particles.
     */
    void release() {
        if (this.layers != null && this.layers.children != null) {
            for (int i = 0; i < this.layers.children.length; i++) {
                if (this.layers.children[i] != null) {
                    Animation.release(this.layers.children[i].anim);
                }
            }
        }
        this.particles = new Particle[0];
    }
}
