/**
 * One row of /option/magic.txt. useType is the target mode, mApp the effect category, attack the
 * power in percent at level 1, value the effect power, duration the turns it lasts, chance the
 * chance in percent it lands, magicCost the mp it takes, and script the comma-separated list of
 * effect-layer texts that animate it.
 */
public final class MagicInfo {
    int id;
    int useType;
    int mApp;
    int attack;
    int value;
    int duration;
    int chance;
    int magicCost;
    String name;
    String script;
    String intro;
}
