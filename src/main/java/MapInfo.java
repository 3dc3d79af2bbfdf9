/**
 * One map sprite from /option/mapman.txt: the path of its animation.
 */
public final class MapInfo {
    String src;
}
