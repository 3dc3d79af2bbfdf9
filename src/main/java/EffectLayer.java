/**
 * One layer of a skill animation, read from an effect-layer text: the animation its particles
 * play, where they are placed on a target, how many start per target and the ticks between their
 * starts. The root layer of a cast only holds the list of layers in children.
 */
public final class EffectLayer {
    GameScreen game;
    EffectLayer[] children;
    Animation anim;
    /**
     * "" places a particle on the target's anchor, like "middle"; the random placements spread
     * the particles over the target.
     */
    String placement = "";
    /**
     * The layer plays on the caster's own side, so it is mirrored.
     */
    boolean ownSide;
    int count;
    int frameDelay;

    public EffectLayer(GameScreen game) {
        this.game = game;
    }
}
