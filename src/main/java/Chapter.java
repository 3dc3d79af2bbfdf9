import javax.microedition.lcdui.Image;

/**
 * One item type of /option/itemType.txt ("@itemType" record), as OptionLoader.loadItemTypes fills
 * it: its flags and its item details. Items are grouped 100 per type, so item id 234 is detail 34
 * of type 2; Weapon.chapters holds the types in file order, and a type's id equals its position.
 */
public final class Chapter {

    int id;
    String name;
    /**
     * The type's icon sheet, from its "@imgPath" field.
     */
    String imgPath;
    /**
     * The flags of the record: usable (consumables, "给予使用", and they stack), equipment, weapon,
     * sellable from the item list, and shown in the shops.
     */
    boolean isU;
    boolean isE;
    boolean isW;
    boolean isDrop;
    boolean isShopShow;
    ItemDetail[] details;
    /**
     * The loaded icon sheet of this type; Weapon.releaseImages drops it.
     */
    Image imageCache;
    /**
     * Not in the data file: they stay false.
     */
    boolean hidden;
    boolean locked;

    /**
     * The detail of an item id; the details are stored in id order.
     */
    final ItemDetail getItem(int id) {
        return details[id % Weapon.chapterSize];
    }
}
