/**
 * One row of /option/monster.txt: a unit kind's name, sprite id, the item type its first
 * equipment slot takes, its six base stats (hp, mp, attack, agility, dodge, defense) and its drops
 * as {item id, count} pairs (null when it drops nothing).
 */
public final class MonsterInfo {
    String name;
    int imgId;
    int useWid;
    int[] baseAtt;
    int[][] items;
}
