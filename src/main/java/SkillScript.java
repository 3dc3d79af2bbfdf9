/**
 * Resolves a skill id to the layer texts that animate it: the script field of magic.txt, a
 * comma-separated list of resource paths.
 */
public final class SkillScript {

    static GameScreen game;

    public SkillScript(GameScreen game) {
        SkillScript.game = game;
    }

    static String getLayerList(int skillId) {
        return AttackState.getScript(skillId);
    }
}
