/**
 * The sprite table read from /option/monsterimg.txt.
 */
public final class MonsterImageTable {
    static CacheEntry[] entries;
}
