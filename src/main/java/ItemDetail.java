/**
 * One item of /option/itemType.txt ("@itemDetail" record), as OptionLoader.loadItemTypes fills it.
 * The field names mirror the data file's keys.
 */
public final class ItemDetail {

    int id;
    /**
     * false keeps the item out of the gold shops.
     */
    boolean isShow;
    /**
     * Equipment that takes gems: it can be given to a member and it lists its stats.
     */
    boolean isStone;
    /**
     * The equipment slot type (0..2 hero weapons, 3..7 the other slots), -1 when not given.
     */
    byte type;
    /**
     * How many gems the item can take.
     */
    int duanCount;
    /**
     * The six stat bonuses: hp, mp, attack, defence, dodge, crit.
     */
    int[] att;
    /**
     * Craft: up to three material ids (-1 = none), the result id and the blueprint id (-1 = none).
     */
    int[] need;
    int changeToId;
    int tuzhi;
    /**
     * The grade (stack count) a new item starts with.
     */
    int useCount;
    /**
     * The icon cell in the 16x16 icon sheet.
     */
    int imgId;
    /**
     * Gold price, and reputation price (0 = bought with gold).
     */
    int price;
    int swPrice;
    String name;
    String intro;
}
