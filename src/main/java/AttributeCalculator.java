/**
 * Looks up item definitions in Weapon's static chapter table and builds stat bonuses, flavour text
 * and price from them. An id is divided by Weapon.chapterSize to pick a chapter, whose getItem(id)
 * supplies the entry, and computeStatBonuses also adds in the bonuses of an item's nested
 * children.
 */
public final class AttributeCalculator {
    
    GameScreen game;

    public AttributeCalculator(GameScreen gameScreen) {
        super();
        this.game = gameScreen;
    }

    final int[] computeStatBonuses(Weapon item, int effectType) {
        // 基础加成叠加所有子道具的加成
        int itemType = effectType / Weapon.chapterSize;
        int numBonuses = Weapon.chapters[itemType].getItem(effectType).att.length;
        int[] bonuses = new int[numBonuses];
        
        // Base values are copied into a new array, so the child sums below leave the definition's
        // att array untouched.
        for (int i = 0; i < bonuses.length; i++) {
            bonuses[i] = Weapon.chapters[itemType].getItem(effectType).att[i];
        }
        
        if (item != null) {
            int numChildren = item.children.size();
            for (int i = 0; i < numChildren; i++) {
                Weapon child = (Weapon) item.children.elementAt(i);
                // Recurses through Weapon.getStatBonuses, so grandchildren count too; a child's
                // array must be no longer than this one or the addition throws.
                int[] childBonuses = Weapon.getStatBonuses(child, child.effectType, this.game);
                for (int j = 0; j < childBonuses.length; j++) {
                    bonuses[j] += childBonuses[j];
                }
            }
            return bonuses;
        }
        
        return bonuses;
    }

    /**
     * Indices 0 to 5 map to the six stat labels; any other index gives an empty string.
     */
    static String getAttributeName(int statIndex) {
        switch (statIndex) {
            case 0:
                return "气血";
            case 1:
                return "内力";
            case 2:
                return "攻击";
            case 3:
                return "耐力";
            case 4:
                return "敏捷";
            case 5:
                return "潜力";
            default:
                return "";
        }
    }

    final String getFlavorText(int effectType) {
        int itemType = effectType / Weapon.chapterSize;
        return Weapon.chapters[itemType].getItem(effectType).intro;
    }

    final int getBaseValue(int effectType) {
        int itemType = effectType / Weapon.chapterSize;
        boolean hasStats = Weapon.chapters[itemType].isU;
        return Weapon.chapters[itemType].getItem(effectType).price;
    }
}
