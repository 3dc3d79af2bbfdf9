/**
 * The skill table read from /option/magic.txt.
 */
public final class MagicData {
    static MagicInfo[] magics;
}
