/**
 * One row of /option/monsterimg.txt: a sprite id and the .ani file it names, with the sprite and
 * its hit silhouette once they are built.
 */
public final class CacheEntry {
    int id;
    String src;
    Animation anim;
    Animation altAnim;
}
