/*
 * Runs the item screens of the game: a six-row main menu, shop and reputation-exchange lists, a
 * sell list, the inventory with a per-item action menu, gem enhancement and crafting from
 * blueprints. The integer state picks which key branch and paint method apply, and the show
 * methods fill categories with chapter ids taken from Weapon.chapters flags, reset cursor,
 * categoryIndex, mode and scroll, then set state. Inside a list, mode 0 moves between category
 * tabs and mode 1 moves over a five-column item grid, with scroll as the selected item index.
 * Buying, selling, healing, crafting and enhancing change shared static GameScreen data (gold,
 * reputationSpent, the item lists). They use a two-press confirm: a press with confirmPending
 * false only shows the prompt, and a press with it true clears the flag and does the work.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 物品相关面板：主菜单、购买/兑换、出售、物品列表、操作菜单、强化与合成
public final class ItemPanel {
    /**
     * Game screen that creates, adds and removes items and holds the backgroundImage,
     * battleRunning and currentEvent values that some actions check.
     */
    GameScreen game;
    /**
     * Canvas that supplies the screen size to paint and paintForge, and whose unlocked flag sends
     * a player short of gold straight to RewardMenu.exchangeSilver.
     */
    GameCanvas host;

    // 顶层UI状态
    int state;  // 0=主菜单 1=购买 2=道具商店 4=出售 5=物品列表 6=操作菜单 8=强化 9=合成 10=声望兑换
    /**
     * Selected row in the six-row main menu (0 to 5) or in menuItems while state is 6; the list
     * screens reset it but move with categoryIndex and scroll instead.
     */
    int cursor = 0;  // 当前选中行

    // 列表状态
    private int[] categories = null;
    /**
     * Wraps at both ends when the tab changes, so it stays within 0 to categories.length - 1 while
     * categories is not empty.
     */
    private int categoryIndex;  // 当前分类下标
    int mode;  // 0=分类标签 1=物品格子
    int scroll;  // 物品选中下标
    /**
     * Number of pixels the description text has been scrolled up; paintShop and paintForge advance
     * it by one on each frame they draw a description.
     */
    private int descOffset = 0;

    // 子状态
    String[] menuItems = null;
    /**
     * Item the action menu, enhancement or crafting acts on; the crafting screen keeps it in step
     * with scroll while moving, and the enhancement screen sets it only on a confirm press.
     */
    Weapon selectedItem = null;
    /**
     * Wrapped description of the highlighted item, cached between frames; every change of
     * selection sets it to null so the next paint wraps the new text.
     */
    String[] descLines = null;
    /**
     * Material for the forge action of the state 6 menu; that action attaches it to selectedItem
     * as a child, consumes it and then clears it to null.
     */
    private Weapon pendingItem;

    /**
     * Starts on the main menu (state 0) with the first row selected.
     */
    public ItemPanel(GameScreen game, GameCanvas host, int mode) {
        this.game = game;
        this.host = host;
        this.state = 0;
        this.cursor = 0;
    }

    // 关闭操作菜单，回到物品列表
    final void reset() {
        // Only the menu and the chosen item are cleared; categoryIndex, mode and scroll are kept,
        // so the inventory reopens on the same tab with the same item highlighted.
        menuItems = null;
        selectedItem = null;
        state = 5;
    }

    // 物品列表：显示所有分类
    final void showAllCategories() {
        cursor = 0;
        categoryIndex = 0;
        mode = 0;
        scroll = 0;
        // Every chapter becomes a tab in chapter order, so here a tab index and a chapter position
        // are the same.
        categories = new int[Weapon.chapters.length];
        for (int i1 = 0; i1 < categories.length; i1++) categories[i1] = Weapon.chapters[i1].id;
        descLines = null;
        state = 5;
    }

    // 进入出售列表
    private void showUsable() {
        cursor = 0;
        categoryIndex = 0;
        mode = 0;
        scroll = 0;
        // Tabs are the chapters flagged isE; each id goes into the Vector as a decimal string and
        // comes back through parseInt, which gives the same int.
        Vector vector = new Vector();
        for (int i1 = 0; i1 < Weapon.chapters.length; i1++) {
            if (Weapon.chapters[i1].isE) {
                vector.addElement(new StringBuffer().append(Weapon.chapters[i1].id).toString());
            }
        }
        // With no isE chapter the array is empty, and the sell branch of handleKey reads
        // categories[categoryIndex] without a length check, so at least one such chapter is
        // expected.
        int j1 = vector.size();
        categories = new int[j1];
        for (int l1 = 0; l1 < j1; l1++) categories[l1] = Integer.parseInt((String)vector.elementAt(l1));
        descLines = null;
        // State 4 is the sell list, whose keys are handled inline in handleKey rather than by
        // handleListKey.
        state = 4;
    }

    // 进入强化面板
    final void showSellable() {
        Vector vector = new Vector();
        for (int i1 = 0; i1 < Weapon.chapters.length; i1++) {
            // Tabs are the chapters flagged isW or isE, in chapter order.
            if (Weapon.chapters[i1].isW || Weapon.chapters[i1].isE) {
                vector.addElement(new StringBuffer().append(Weapon.chapters[i1].id).toString());
            }
        }
        int k1 = vector.size();
        categories = new int[k1];
        for (int j1 = 0; j1 < k1; j1++) categories[j1] = Integer.parseInt((String)vector.elementAt(j1));
        cursor = 0;
        categoryIndex = 0;
        mode = 0;
        scroll = 0;
        descLines = null;
        // State 8 sends keys to the enhancement branch of handleKey.
        state = 8;
    }

    // 进入合成面板
    final void showCraftable() {
        // 收集可合成的分类
        Vector vector = new Vector();
        for (int i1 = 0; i1 < Weapon.chapters.length; i1++) {
            // Chapter id 10 is let in by value, in addition to any chapter flagged isW, isE or
            // isU.
            if (Weapon.chapters[i1].isW || Weapon.chapters[i1].isE || Weapon.chapters[i1].isU || Weapon.chapters[i1].id == 10) {
                vector.addElement(new StringBuffer().append(Weapon.chapters[i1].id).toString());
            }
        }

        int j1 = vector.size();
        categories = new int[j1];
        for (int k1 = 0; k1 < j1; k1++) {
            categories[k1] = Integer.parseInt((String)vector.elementAt(k1));
        }

        cursor = 0;
        categoryIndex = 0;
        mode = 0;
        scroll = 0;
        descLines = null;
        // State 9 sends every key to handleCraftKey.
        state = 9;
    }

    // 商店-声望兑换
    private void showDisplayable() {
        cursor = 0;
        categoryIndex = 0;
        mode = 0;
        scroll = 0;
        Vector vector = new Vector();
        for (int i1 = 0; i1 < Weapon.chapters.length; i1++) {
            // Same filter as the buy list opened from main-menu row 0; state 10 makes
            // handleListKey and paintShop list ids from getEquippedIds and show spendable
            // reputation instead of gold.
            if (Weapon.chapters[i1].isE && Weapon.chapters[i1].isShopShow) {
                vector.addElement(new StringBuffer().append(Weapon.chapters[i1].id).toString());
            }
        }
        int j1 = vector.size();
        categories = new int[j1];
        for (int l1 = 0; l1 < j1; l1++) categories[l1] = Integer.parseInt((String)vector.elementAt(l1));
        descLines = null;
        state = 10;
    }

    // 进入道具商店
    final void showSpecial() {
        cursor = 0;
        categoryIndex = 0;
        mode = 0;
        scroll = 0;
        Vector vector = new Vector();
        for (int i1 = 0; i1 < Weapon.chapters.length; i1++) {
            // Tabs are every chapter flagged isShopShow; state 2 titles paintShop as the item shop
            // and adds a price line to the description.
            if (Weapon.chapters[i1].isShopShow) {
                vector.addElement(new StringBuffer().append(Weapon.chapters[i1].id).toString());
            }
        }
        int j1 = vector.size();
        categories = new int[j1];
        for (int k1 = 0; k1 < j1; k1++) categories[k1] = Integer.parseInt((String)vector.elementAt(k1));
        descLines = null;
        state = 2;
    }

    // 进入道具商店（另一组分类）
    final void showCrafting() {
        cursor = 0;
        categoryIndex = 0;
        mode = 0;
        scroll = 0;
        Vector vector = new Vector();
        for (int i1 = 0; i1 < Weapon.chapters.length; i1++) {
            // Opened by main-menu row 2; tabs are chapters flagged both isU and isShopShow, and
            // state 2 gives the same shop behaviour as showSpecial.
            if (Weapon.chapters[i1].isU && Weapon.chapters[i1].isShopShow) {
                vector.addElement(new StringBuffer().append(Weapon.chapters[i1].id).toString());
            }
        }

        int j1 = vector.size();
        categories = new int[j1];
        for (int k1 = 0; k1 < j1; k1++) {
            categories[k1] = Integer.parseInt((String)vector.elementAt(k1));
        }
        descLines = null;
        state = 2;
    }

    // 主菜单绘制
    final void paint(Graphics g) {
        GameScreen.drawBackground(g);
        int i1 = host.getWidth();
        int j1 = host.getHeight();
        // Centres a 180 by 222 frame; for example a 240 by 320 screen gives x = 30 and y = 49.
        int k1 = i1 - 180 >> 1;
        int i2 = j1 - 222 >> 1;
        GameScreen.drawScrollFrame(g, k1, i2, 180, 222);
        // The title plate is two halves from the same image region meeting at the screen centre,
        // the left one drawn with transform argument 2 and the right one with 0.
        Util.drawRegion(g, GameScreen.panelImage, 0, 104, 59, 25, 2, (i1 - 118) / 2, i2 + 17, 0);
        Util.drawRegion(g, GameScreen.panelImage, 0, 104, 59, 25, 0, i1 / 2, i2 + 17, 0);
        GameScreen.drawLabel(g, "物品装备", (i1 - 71) / 2, i2 + 20);
        // Six row buttons 32 pixels apart (byte0 << 5) from 55 pixels below the frame top, so row
        // 3 sits at y + 151; the row equal to cursor uses the image region at y 54 instead of 79.
        for (byte byte0 = 0; byte0 < 6; byte0++) {
            int k2 = i2 + 55 + (byte0 << 5);
            if (byte0 == this.cursor) {
                Util.drawRegion(g, GameScreen.panelImage, 0, 54, 61, 25, 2, k1 + 29, k2, 0);
                Util.drawRegion(g, GameScreen.panelImage, 0, 54, 61, 23, 0, k1 + 90, k2, 0);
            } else {
                Util.drawRegion(g, GameScreen.panelImage, 0, 79, 61, 25, 2, k1 + 29, k2, 0);
                Util.drawRegion(g, GameScreen.panelImage, 0, 79, 61, 25, 0, k1 + 90, k2, 0);
            }
        }
        GameScreen.drawCorners(g, true, true);
    }

    // 主菜单按键
    private void handleMainKey(int key) {
        // -7 closes the panel, -6, -5 and 53 activate the cursor row, -2 or 56 advance the cursor
        // and -1 or 50 step it back, both wrapping over rows 0 to 5.
        switch (key) {
        case -7:
            close();
            return;

        case -6:
        case -5:
        case 53:
            switch (cursor) {
            case 0: {
                // 与声望兑换相同的分类，但进入购买状态
                cursor = 0;
                categoryIndex = 0;
                mode = 0;
                scroll = 0;
                Vector vector = new Vector();
                for (int i1 = 0; i1 < Weapon.chapters.length; i1++) {
                    if (Weapon.chapters[i1].isE && Weapon.chapters[i1].isShopShow) {
                        vector.addElement(new StringBuffer().append(Weapon.chapters[i1].id).toString());
                    }
                }
                int j1 = vector.size();
                categories = new int[j1];
                for (int l1 = 0; l1 < j1; l1++) categories[l1] = Integer.parseInt((String)vector.elementAt(l1));
                descLines = null;
                // State 1 is the buy list; handleListKey treats it like state 2, reading ids from
                // getUsableIds rather than getEquippedIds.
                state = 1;
                return;
            }

            case 1:
                showDisplayable();
                return;

            case 2:
                showCrafting();
                return;

            case 3:
                showUsable();
                return;

            case 4: {
                // Party heal for 200 gold; the first activation only asks, and the activation
                // after the prompt, with confirmPending true, clears the flag and charges.
                if (!GameScreen.confirmPending) {
                    GameScreen.showConfirm("队伍生命全部恢复，收费200银两，是否确定");
                    return;
                }
                GameScreen.confirmPending = false;
                // The balance is computed as a long before anything is charged; for example gold
                // 150 gives -50, so the heal is refused and gold is untouched.
                long l1 = GameScreen.gold - 200L;
                if (l1 < 0L) {
                    // When short, an unlocked host goes straight to the silver exchange; otherwise
                    // the exchange is offered only if RewardMenu.sendIndex is positive or the
                    // stored setting named appId + "jqid" + index reads "true", else a
                    // not-enough-money message.
                    if (host.unlocked) {
                        RewardMenu.exchangeSilver(game);
                        // Every exit after the confirm sets GameScreen.loading to true, whether
                        // the heal succeeds, is refused or goes to the exchange.
                        GameScreen.loading = true;
                        return;
                    }
                    // The new RewardMenu instance is not kept; only the static sendIndex is read
                    // after it is built.
                    new RewardMenu();
                    int k1 = RewardMenu.sendIndex;
                    String s = Util.readSetting((new StringBuffer(String.valueOf(GameCanvas.appId))).append("jqid").append(k1).toString());
                    if (k1 <= 0 && (s == null || !s.equals("true"))) {
                        GameScreen.openMessage("金钱不足", null);
                        GameScreen.loading = true;
                        return;
                    }
                    RewardMenu.exchangeSilver(game);
                    GameScreen.loading = true;
                    return;
                }
                GameScreen.gold = l1;
                game.restoreMembers();
                GameScreen.openMessage("队伍已经恢复到最佳状态", null);
                GameScreen.loading = true;
                return;
            }

            case 5:
                close();
                return;

            default:
                return;
            }

        case -2:
        case 56:
            // The wrap bound 6 matches the six rows drawn by paint, so adding a row needs both
            // changed.
            cursor++;
            if (cursor >= 6) {
                cursor = 0;
            }
            break;

        case -1:
        case 50:
            cursor--;
            if (cursor < 0) {
                cursor = 5;
            }
            break;

        default:
            break;
        }
    }

    // 购买/商店/声望兑换列表按键 (state=1/2/10)
    private void handleListKey(int key) {
        // Runs for every key before the key is examined, including keys that change nothing.
        GameScreen.resetCounters();
        // Tab mode: confirm keys and -4/54 enter the grid, -2/56 and -1/50 change tab with wrap.
        // Grid mode: -4/54 steps forward one with wrap, -3/52 steps back one stopping at 0, -2/56
        // and -1/50 jump five, one grid row, clamped to the ends.
        switch (key) {
        case -7:
            // Back from the tabs pops the GameScreen state stack; back from the grid returns to
            // the tabs and clears the cached description.
            if (mode == 0) {
                GameScreen.popState();
                cursor = 0;
                return;
            }
            if (mode == 1) {
                mode = 0;
                scroll = 0;
                descLines = null;
                return;
            }
            break;

        case -6:
        case -5:
        case 53:
            if (mode == 0) {
                int[] i2;
                // The exchange (state 10) takes ids from getEquippedIds and states 1 and 2 from
                // getUsableIds; every branch here and paintShop repeat this choice, so they must
                // stay in agreement.
                if (state == 10) {
                    i2 = Weapon.getEquippedIds(categories[categoryIndex]);
                } else {
                    i2 = Weapon.getUsableIds(categories[categoryIndex]);
                }
                // An empty tab keeps the focus on the tabs, because the grid would have no item at
                // scroll 0.
                if (i2.length == 0) {
                    return;
                }
                mode = 1;
                scroll = 0;
                return;
            }
            if (mode == 1) {
                int[] i2;
                if (state == 10) {
                    i2 = Weapon.getEquippedIds(categories[categoryIndex]);
                } else {
                    i2 = Weapon.getUsableIds(categories[categoryIndex]);
                }
                if (i2 == null) {
                    return;
                }
                // scroll indexes the id array directly, so it must stay within 0 to length - 1,
                // which the movement cases keep.
                int i3 = i2[scroll];
                // An item with positive durability is priced in reputation, any other in gold from
                // getSlot; the prompt text and the payment below follow the same rule.
                if (!GameScreen.confirmPending) {
                    if (Weapon.getDurability(i3, game) > 0) {
                        GameScreen.showConfirm((new StringBuffer("是否确定兑换 ")).append(Weapon.getDisplayName(null, i3, game)).append(" ? 需要 ").append(Weapon.getDurability(i3, game)).append(" 声望!").toString());
                        return;
                    }
                    GameScreen.showConfirm((new StringBuffer("是否确定购买 ")).append(Weapon.getDisplayName(null, i3, game)).append(" ? 价格 ").append(Weapon.getSlot(i3, game)).append(" 金币!").toString());
                    return;
                }
                GameScreen.confirmPending = false;
                if (Weapon.getDurability(i3, game) > 0) {
                    int j2 = Weapon.getDurability(i3, game);
                    // Spendable reputation is `reputation` minus `reputationSpent`, and buying adds
                    // the cost to `reputationSpent`. For example, 500 - 120 - 400 < 0 refuses the
                    // purchase.
                    if ((GameScreen.reputation - GameScreen.reputationSpent) - j2 < 0) {
                        GameScreen.openMessage("声望不足", null);
                        return;
                    }
                    // Buying only adds to reputationSpent; reputation itself is never lowered
                    // here.
                    GameScreen.reputationSpent += j2;
                } else {
                    int k2 = Weapon.getSlot(i3, game);
                    // For example gold 100 and price 150 gives -50, so the purchase is refused and
                    // goes to the same exchange path as the party heal, without the loading flag.
                    if (GameScreen.gold - k2 < 0L) {
                        if (host.unlocked) {
                            RewardMenu.exchangeSilver(game);
                            return;
                        }
                        new RewardMenu();
                        int l2 = RewardMenu.sendIndex;
                        String s = Util.readSetting((new StringBuffer(String.valueOf(GameCanvas.appId))).append("jqid").append(l2).toString());
                        if (l2 <= 0 && (s == null || !s.equals("true"))) {
                            GameScreen.openMessage("金钱不足", null);
                            return;
                        }
                        RewardMenu.exchangeSilver(game);
                        return;
                    }
                    // Gold is a long, so the int price is widened before it is subtracted.
                    GameScreen.gold -= (long) k2;
                }
                // A new item is created from the catalogue id and added to the pack only after
                // payment; each refusal above returns before this point.
                Weapon weapon1 = game.createItem(i3);
                game.addItem(weapon1);
                GameScreen.openMessage("购买成功！已经放入行囊", null);
            }
            break;

        case -4:
        case 54:
            if (mode == 0) {
                int[] i2;
                if (state == 10) {
                    i2 = Weapon.getEquippedIds(categories[categoryIndex]);
                } else {
                    i2 = Weapon.getUsableIds(categories[categoryIndex]);
                }
                if (i2.length == 0) {
                    return;
                }
                mode = 1;
                scroll = 0;
                return;
            }
            if (mode == 1) {
                descLines = null;
                int[] i2;
                if (state == 10) {
                    i2 = Weapon.getEquippedIds(categories[categoryIndex]);
                } else {
                    i2 = Weapon.getUsableIds(categories[categoryIndex]);
                }
                if (i2 == null) {
                    return;
                }
                // Wraps after the last item; for example 7 items with scroll 6 goes back to 0.
                scroll++;
                if (scroll >= i2.length) {
                    scroll = 0;
                    return;
                }
            }
            break;

        case -3:
        case 52:
            if (mode == 1) {
                descLines = null;
                int[] i2;
                if (state == 10) {
                    i2 = Weapon.getEquippedIds(categories[categoryIndex]);
                } else {
                    i2 = Weapon.getUsableIds(categories[categoryIndex]);
                }
                if (i2 == null) {
                    return;
                }
                // Stops at 0 instead of wrapping, unlike the forward step.
                scroll--;
                if (scroll < 0) {
                    scroll = 0;
                    return;
                }
            }
            break;

        case -2:
        case 56:
            if (mode == 0) {
                // Tabs wrap past the last entry back to the first, and the grid state is left
                // unchanged.
                categoryIndex++;
                if (categoryIndex >= categories.length) {
                    categoryIndex = 0;
                    return;
                }
                break;
            }
            if (mode == 1) {
                descLines = null;
                int[] i2;
                if (state == 10) {
                    i2 = Weapon.getEquippedIds(categories[categoryIndex]);
                } else {
                    i2 = Weapon.getUsableIds(categories[categoryIndex]);
                }
                if (i2 == null) {
                    return;
                }
                // Jumps one grid row of five; for example 12 items with scroll 9 goes to 14 and is
                // clamped to 11.
                scroll += 5;
                if (scroll >= i2.length) {
                    scroll = i2.length - 1;
                    return;
                }
            }
            break;

        case -1:
        case 50:
            if (mode == 0) {
                categoryIndex--;
                if (categoryIndex < 0) {
                    categoryIndex = categories.length - 1;
                    return;
                }
                break;
            }
            if (mode == 1) {
                descLines = null;
                int[] i2;
                if (state == 10) {
                    i2 = Weapon.getEquippedIds(categories[categoryIndex]);
                } else {
                    i2 = Weapon.getUsableIds(categories[categoryIndex]);
                }
                if (i2 == null) {
                    return;
                }
                // For example scroll 3 becomes -2 and is clamped to 0.
                scroll -= 5;
                if (scroll < 0) {
                    scroll = 0;
                    return;
                }
            }
            break;

        default:
            break;
        }
    }

    // 计算卖出价格 (售价=原价/4, 最少10)
    private int getSellPrice(Weapon weapon1) {
        // getSlot is also the shop price, so the sale price is the buy price over four with
        // integer division; for example price 150 sells for 37 and price 30 for the minimum 10.
        int i1 = Weapon.getSlot(weapon1.effectType, game);
        int j1 = i1 / 4;
        if (j1 < 10) j1 = 10;
        return j1;
    }

    // 可叠加物品数量减一，否则直接移除
    private int consumeItem(Weapon weapon1) {
        // The item's pack list is found through the chapter index of its effect type.
        int i1 = Weapon.getChapterIndex(weapon1.effectType, game);
        Vector vector = GameScreen.getItemVector(i1);
        // Special items and chapters whose names contain "任务物品" or "灵石" stack, with grade holding
        // the stack size; any other item is removed outright.
        if ((Weapon.isSpecial(weapon1.effectType, game) || Weapon.getChapterName(i1).indexOf("任务物品") != -1 ||
             Weapon.getChapterName(i1).indexOf("灵石") != -1)) {
            weapon1.grade--;
            // For example grade 3 becomes 2 and the item stays; grade 1 becomes 0 and falls
            // through to removal.
            if (weapon1.grade > 0) return vector.size();
        }
        vector.removeElement(weapon1);
        // Returns the remaining list size; the callers in this class ignore it.
        return vector.size();
    }

    // 物品合成列表按键 (state=9)
    private void handleCraftKey(int key) {
        // Every arrow key moves by one item in the grid here, never by a whole row, and each grid
        // move also updates selectedItem.
        switch (key) {
        case -7:
            // Leaving from the tabs pops the state, drops the tab array, runs
            // GameScreen.resumeEvent and refreshes the game list; the enhancement screen leaves
            // the same way.
            if (mode == 0) {
                GameScreen.popState();
                categories = null;
                categoryIndex = 0;
                GameScreen.runScript(GameScreen.resumeEvent);
                game.updateList();
                return;
            }
            if (mode == 1) {
                mode = 0;
                scroll = 0;
                descLines = null;
                return;
            }
            break;

        case -6:
        case -5:
        case 53: {
            // The list for the current tab is read once here and used again after crafting to
            // clamp scroll.
            int i2 = categories[categoryIndex];
            Vector vector2 = GameScreen.getItemVector(i2);
            if (mode == 0) {
                if (vector2.size() > 0) {
                    mode = 1;
                    scroll = 0;
                    // selectedItem follows scroll in this screen so paintForge can show the
                    // materials of the highlighted item.
                    selectedItem = (Weapon)vector2.elementAt(scroll);
                    return;
                }
                break;
            }
            if (mode == 1) {
                // Up to three materials; a required id of -1 leaves its slot null and is not
                // needed.
                Weapon aitem[] = new Weapon[3];
                int k2 = Weapon.getRarity(selectedItem.effectType, game);
                Vector vector3 = GameScreen.itemLists[Weapon.getChapterIndex(k2, game)];
                // Crafting is refused when `findItemById` finds no item for the blueprint id from
                // `getRarity`.
                if (GameScreen.findItemById(vector3, k2) == null) {
                    GameScreen.openMessage("没有图纸,无法合成", null);
                    return;
                }
                // Any missing material sets flag; all three slots are checked before refusing, so
                // aitem is complete when the items are removed.
                boolean flag = false;
                for (byte byte0 = 0; byte0 < aitem.length; byte0++) {
                    int l2;
                    // getRequiredIds is called again on each pass and indexed 0 to 2, so it must
                    // return at least three entries.
                    if ((l2 = Weapon.getRequiredIds(selectedItem.effectType, game)[byte0]) != -1) {
                        Vector vector = GameScreen.itemLists[Weapon.getChapterIndex(l2, game)];
                        aitem[byte0] = GameScreen.findItemById(vector, l2);
                        if (aitem[byte0] == null) {
                            flag = true;
                        }
                    }
                }

                if (flag) {
                    GameScreen.openMessage("素材不足,无法合成", null);
                    return;
                }
                // The prompt appears only after the blueprint and material checks pass, so a
                // refused craft never asks for confirmation.
                if (!GameScreen.confirmPending) {
                    GameScreen.showConfirm("是否要合成素材?");
                    return;
                }
                GameScreen.confirmPending = false;
                // The product id comes from getCraftResultId and getUnlockCost gives the second
                // constructor argument, the same pattern paintEnhance uses for its preview gem.
                int j1 = Weapon.getCraftResultId(selectedItem.effectType, game);
                Weapon weapon1 = new Weapon(game, j1, Weapon.getUnlockCost(j1, game));
                // The source item and each found material are removed; the blueprint found above
                // is only checked and stays in the pack.
                game.removeItem(selectedItem);
                for (byte byte1 = 0; byte1 < aitem.length; byte1++) {
                    if (aitem[byte1] != null) game.removeItem(aitem[byte1]);
                }

                // The result goes into the pack and becomes the selected item.
                game.addItem(weapon1);
                selectedItem = weapon1;
                // Removal can shorten the list, so scroll is pulled back to its last index; if the
                // list is now empty scroll becomes -1, then 0, and the focus returns to the tabs.
                if (scroll >= vector2.size()) scroll = vector2.size() - 1;
                if (scroll < 0) { scroll = 0; mode = 0; }
                descLines = null;
                GameScreen.openMessage("已经成功完成合成！", null);
            }
            break;
        }

        case -4:
        case 54: {
            if (mode == 0) {
                // This branch checks the list through itemLists indexed by the category id, where
                // the confirm branch uses getItemVector.
                if (GameScreen.itemLists[categories[categoryIndex]].size() > 0) {
                    mode = 1;
                    scroll = 0;
                    selectedItem = (Weapon)GameScreen.itemLists[categories[categoryIndex]].elementAt(scroll);
                    return;
                }
                break;
            }
            if (mode == 1) {
                descLines = null;
                Vector vector = GameScreen.getItemVector(categories[categoryIndex]);
                if (vector == null) {
                    return;
                }
                int k1 = vector.size();
                if (k1 <= 0) {
                    return;
                }
                // Steps forward one with wrap, then selectedItem is set to the newly highlighted
                // item.
                scroll++;
                if (scroll >= k1) {
                    scroll = 0;
                }
                selectedItem = (Weapon)vector.elementAt(scroll);
                return;
            }
            break;
        }

        case -3:
        case 52: {
            if (mode == 0) {
                // In tab mode -3/52 goes to the previous tab, wrapping to the last.
                categoryIndex--;
                if (categoryIndex < 0) {
                    categoryIndex = categories.length - 1;
                    return;
                }
                break;
            }
            if (mode == 1) {
                descLines = null;
                Vector vector1 = GameScreen.getItemVector(categories[categoryIndex]);
                if (vector1 == null) {
                    return;
                }
                int l1 = vector1.size();
                if (l1 <= 0) {
                    return;
                }
                // Stops at the first item instead of wrapping.
                scroll--;
                if (scroll < 0) {
                    scroll = 0;
                }
                selectedItem = (Weapon)vector1.elementAt(scroll);
                return;
            }
            break;
        }

        case -2:
        case 56: {
            if (mode == 0) {
                // Tabs wrap past the last entry back to the first.
                categoryIndex++;
                if (categoryIndex >= categories.length) {
                    categoryIndex = 0;
                    return;
                }
                break;
            }
            if (mode == 1) {
                descLines = null;
                Vector vector = GameScreen.getItemVector(categories[categoryIndex]);
                if (vector == null) {
                    return;
                }
                int i2 = vector.size();
                if (i2 <= 0) {
                    return;
                }
                // Down moves one item forward with wrap, the same as -4/54 in this screen.
                scroll++;
                if (scroll >= i2) {
                    scroll = 0;
                }
                selectedItem = (Weapon)vector.elementAt(scroll);
                return;
            }
            break;
        }

        case -1:
        case 50: {
            if (mode == 0) {
                categoryIndex--;
                if (categoryIndex < 0) {
                    categoryIndex = categories.length - 1;
                    return;
                }
                break;
            }
            if (mode == 1) {
                descLines = null;
                Vector vector2 = GameScreen.getItemVector(categories[categoryIndex]);
                if (vector2 == null) {
                    return;
                }
                int j2 = vector2.size();
                if (j2 <= 0) {
                    return;
                }
                // Up moves one item back and stops at 0, the same as -3/52 in this screen.
                scroll--;
                if (scroll < 0) {
                    scroll = 0;
                }
                selectedItem = (Weapon)vector2.elementAt(scroll);
                return;
            }
            break;
        }

        default:
            break;
        }
    }

    // 按当前状态分发按键
    final void handleKey(int key) {
        // Any key restarts the description scroll, so the text of a new selection starts at the
        // top.
        descOffset = 0;
        switch (state) {
        case 0:
            handleMainKey(key);
            return;

        // The buy list, the exchange and the item shop share one handler, which tells them apart
        // by state.
        case 1:
        case 10:
            handleListKey(key);
            return;

        case 2:
            handleListKey(key);
            return;

        case 4: // 出售
            GameScreen.resetCounters();
            switch (key) {
            case -7:
                // Back from the sell tabs goes straight to the main menu (state 0) with row 0
                // selected, without popping the state stack.
                if (mode == 0) {
                    state = 0;
                    cursor = 0;
                    return;
                }
                if (mode == 1) {
                    mode = 0;
                    scroll = 0;
                    descLines = null;
                    return;
                }
                if (mode == 2) {
                    mode = 1;
                    return;
                }
                return;

            case -6:
            case -5:
            case 53: {
                if (mode == 0) {
                    Vector vector = GameScreen.getItemVector(categories[categoryIndex]);
                    if (vector != null && vector.size() > 0) {
                        mode = 1;
                        scroll = 0;
                    }
                    return;
                }
                if (mode == 1) {
                    int k3 = categories[categoryIndex];
                    // Categories 10, 9 and 8 cannot be sold and get a refusal message instead of a
                    // prompt.
                    if (k3 != 10 && k3 != 9 && k3 != 8) {
                        Vector vector2 = GameScreen.getItemVector(k3);
                        Weapon weapon = (Weapon)vector2.elementAt(scroll);
                        // The price is worked out on both presses, so the prompt and the payment
                        // use the same value.
                        int k2 = getSellPrice(weapon);
                        if (!GameScreen.confirmPending) {
                            GameScreen.showConfirm((new StringBuffer("是否确定出售 ")).append(Weapon.getDisplayName(weapon, weapon.effectType, game)).append(" ").append(k2).append("?").toString());
                            return;
                        }
                        GameScreen.confirmPending = false;
                        GameScreen.gold += (long) k2;
                        vector2.removeElement(weapon);
                        // scroll steps back one after removal, keeping the highlight on the
                        // previous item; for example selling index 2 of 5 leaves scroll 1. The
                        // gold message is shown only when scroll drops below 0, which also returns
                        // the focus to the tabs.
                        if (--scroll < 0) {
                            mode = 0;
                            scroll = 0;
                            GameScreen.openMessage((new StringBuffer("金币增加 ")).append(k2).append(" !").toString(), null);
                        }
                        descLines = null;
                        return;
                    }
                    GameScreen.openMessage("此道具不能出售", null);
                    return;
                }
                return;
            }

            case -4:
            case 54: {
                if (mode == 0) {
                    Vector vector1 = GameScreen.getItemVector(categories[categoryIndex]);
                    if (vector1 != null && vector1.size() > 0) {
                        mode = 1;
                        scroll = 0;
                    }
                    return;
                }
                if (mode == 1) {
                    descLines = null;
                    Vector vector3 = GameScreen.getItemVector(categories[categoryIndex]);
                    if (vector3 != null) {
                        int i1 = vector3.size();
                        if (i1 > 0) {
                            // In the sell list -4/54 jumps five forward like -2/56, clamped to the
                            // last item.
                            scroll += 5;
                            if (scroll >= i1) {
                                scroll = i1 - 1;
                            }
                            return;
                        }
                    }
                }
                return;
            }

            // Left and up share one case here: the previous tab in tab mode, five items back in
            // the grid.
            case -3:
            case -1:
            case 50:
            case 52: {
                if (mode == 0) {
                    categoryIndex--;
                    if (categoryIndex < 0) {
                        categoryIndex = categories.length - 1;
                    }
                    return;
                }
                if (mode == 1) {
                    descLines = null;
                    Vector vector4 = GameScreen.getItemVector(categories[categoryIndex]);
                    if (vector4 != null) {
                        int k1 = vector4.size();
                        if (k1 > 0) {
                            scroll -= 5;
                            if (scroll < 0) {
                                scroll = 0;
                            }
                            return;
                        }
                    }
                }
                return;
            }

            case -2:
            case 56: {
                if (mode == 0) {
                    categoryIndex++;
                    if (categoryIndex >= categories.length) {
                        categoryIndex = 0;
                    }
                    return;
                }
                if (mode == 1) {
                    descLines = null;
                    Vector vector5 = GameScreen.getItemVector(categories[categoryIndex]);
                    if (vector5 != null) {
                        int l2 = vector5.size();
                        if (l2 > 0) {
                            scroll += 5;
                            if (scroll >= l2) {
                                scroll = l2 - 1;
                            }
                            return;
                        }
                    }
                }
                return;
            }

            default:
                return;
            }

        case 5: // 物品列表
            switch (key) {
            case -7:
                // Back is ignored while game.currentEvent is set; otherwise back from the tabs
                // closes the whole panel through close().
                if (game.currentEvent == null) {
                    if (mode == 0) {
                        close();
                        cursor = 0;
                        return;
                    }
                    if (mode == 1) {
                        mode = 0;
                        scroll = 0;
                        descLines = null;
                        return;
                    }
                    if (mode == 2) {
                        mode = 1;
                        return;
                    }
                }
                break;

            case -6:
            case -5:
            case 53: {
                if (mode == 0) {
                    Vector vector = GameScreen.getItemVector(categories[categoryIndex]);
                    if (vector != null && vector.size() > 0) {
                        mode = 1;
                        scroll = 0;
                    }
                    return;
                }
                if (mode == 1) {
                    // Builds the action menu for the item: equip for equippable items, use for
                    // special ones, selling if the chapter allows it, and cancel. Only cancel is
                    // always present.
                    Vector vector2 = GameScreen.getItemVector(categories[categoryIndex]);
                    Weapon weapon = (Weapon)vector2.elementAt(scroll);
                    this.menuItems = null;
                    this.selectedItem = weapon;
                    Vector vector1 = new Vector();
                    if (Weapon.isEquippable(weapon.effectType, game)) {
                        vector1.addElement("给予装备");
                    } else if (Weapon.isSpecial(weapon.effectType, game)) {
                        vector1.addElement("给予使用");
                    }
                    if (Weapon.chapters[Weapon.getChapterIndex(weapon.effectType, game)].isDrop) {
                        vector1.addElement("卖出");
                    }
                    vector1.addElement("取消");
                    // copyInto keeps insertion order, so the cancel label is always the last row
                    // and the menu holds one to three rows.
                    this.menuItems = new String[vector1.size()];
                    vector1.copyInto(menuItems);
                    vector1.removeAllElements();
                    // The cursor restarts at the top row and state 6 routes the next keys to the
                    // action menu.
                    this.cursor = 0;
                    this.state = 6;
                    this.descLines = null;
                }
                break;
            }

            case -4:
            case 54: {
                if (mode == 0) {
                    Vector vector1 = GameScreen.getItemVector(categories[categoryIndex]);
                    if (vector1 != null && vector1.size() > 0) {
                        mode = 1;
                        scroll = 0;
                    }
                    return;
                }
                if (mode == 1) {
                    descLines = null;
                    Vector vector3 = GameScreen.getItemVector(categories[categoryIndex]);
                    if (vector3 != null) {
                        int i1 = vector3.size();
                        if (i1 > 0) {
                            // In the inventory -4/54 steps one item with wrap, -2/56 and -1/50
                            // jump five with clamping, and -3/52 steps back one.
                            scroll++;
                            if (scroll >= i1) {
                                scroll = 0;
                            }
                            return;
                        }
                    }
                }
                break;
            }

            case -3:
            case 52: {
                if (mode == 0) {
                    // Tabs can only be changed when `game.backgroundImage` is null. Each change releases
                    // the weapon images so the icons of the new category load fresh.
                    if (game.backgroundImage == null) {
                        categoryIndex--;
                        if (categoryIndex < 0) {
                            categoryIndex = categories.length - 1;
                        }
                        Weapon.releaseImages();
                        return;
                    }
                    break;
                }
                if (mode == 1) {
                    descLines = null;
                    Vector vector4 = GameScreen.getItemVector(categories[categoryIndex]);
                    if (vector4 != null) {
                        int k1 = vector4.size();
                        if (k1 > 0) {
                            scroll--;
                            if (scroll < 0) {
                                scroll = 0;
                            }
                            return;
                        }
                    }
                }
                break;
            }

            case -2:
            case 56: {
                if (mode == 0) {
                    // Same rule as the previous-tab case: a tab change is only allowed while
                    // backgroundImage is null and releases the weapon images.
                    if (game.backgroundImage == null) {
                        categoryIndex++;
                        if (categoryIndex >= categories.length) {
                            categoryIndex = 0;
                        }
                        Weapon.releaseImages();
                        return;
                    }
                    break;
                }
                if (mode == 1) {
                    descLines = null;
                    Vector vector2 = GameScreen.getItemVector(categories[categoryIndex]);
                    if (vector2 != null) {
                        int j3 = vector2.size();
                        if (j3 > 0) {
                            scroll += 5;
                            if (scroll >= j3) {
                                scroll = j3 - 1;
                            }
                            return;
                        }
                    }
                }
                break;
            }

            case -1:
            case 50: {
                if (mode == 0) {
                    if (game.backgroundImage == null) {
                        categoryIndex--;
                        if (categoryIndex < 0) {
                            categoryIndex = categories.length - 1;
                        }
                        Weapon.releaseImages();
                        return;
                    }
                    break;
                }
                if (mode == 1) {
                    descLines = null;
                    Vector vector5 = GameScreen.getItemVector(categories[categoryIndex]);
                    if (vector5 != null) {
                        int l2 = vector5.size();
                        if (l2 > 0) {
                            scroll -= 5;
                            if (scroll < 0) {
                                scroll = 0;
                            }
                            return;
                        }
                    }
                }
                break;
            }

            default:
                break;
            }
            return;

        case 6: // 物品操作菜单
            switch (key) {
            case -7:
                reset();
                break;

            case -6:
            case -5:
            case 53: {
                String s;
                // Actions are chosen by the text of the selected label, so each string compared
                // here must match one added when the menu was built.
                if ((s = menuItems[cursor]).equals("开始锻造")) {
                    if (!GameScreen.confirmPending) {
                        GameScreen.showConfirm((new StringBuffer("是否确定用 ")).append(Weapon.getDisplayName(null, pendingItem.effectType, game)).append(" 对 ").append(Weapon.getDisplayName(selectedItem, selectedItem.effectType, game)).append(" 进行锻造?").toString());
                    } else {
                        GameScreen.confirmPending = false;
                        // countChildren is compared with getUpgradeCount; for example a limit of 3
                        // with 3 attached children refuses the forge.
                        if (selectedItem.countChildren() >= Weapon.getUpgradeCount(selectedItem.effectType, game)) {
                            GameScreen.openMessage("此装备已经达到锻造次数上限，无法继续锻造！", null);
                        } else {
                            // The material is attached before consumeItem runs, so the attached
                            // object is the same one whose stack count consumeItem lowers or which
                            // it removes from the pack.
                            selectedItem.children.addElement(pendingItem);
                            consumeItem(pendingItem);
                            // After forging the list is rebuilt from every chapter and set back to
                            // the first tab with tabs focused.
                            showAllCategories();
                            categoryIndex = 0;
                            mode = 0;
                            pendingItem = null;
                            GameScreen.openMessage("已经锻造完成！", null);
                        }
                    }
                } else if (s.equals("卖出")) {
                    // Selling is blocked while `backgroundImage` is set and `battleRunning` is true.
                    if (game.backgroundImage != null && game.battleRunning) {
                        GameScreen.openMessage("战斗教学不可卖出", null);
                        return;
                    }
                    int k1;
                    if (!GameScreen.confirmPending) {
                        // The price is worked out on both presses from the same item, so prompt
                        // and payment agree.
                        k1 = getSellPrice(selectedItem);
                        GameScreen.showConfirm((new StringBuffer("是否确定出售 ")).append(Weapon.getDisplayName(selectedItem, selectedItem.effectType, game)).append("，可获得").append(k1).append("银两?").toString());
                    } else {
                        k1 = getSellPrice(selectedItem);
                        GameScreen.confirmPending = false;
                        GameScreen.gold += (long) k1;
                        // The item is removed from the list of the current tab, which is where it
                        // was picked.
                        int j1 = categories[categoryIndex];
                        Vector vector = GameScreen.getItemVector(j1);
                        vector.removeElement(selectedItem);
                        // scroll steps back so it stays within the shorter list; from 0 it stays
                        // at 0 and the focus returns to the tabs.
                        if (--scroll < 0) {
                            scroll = 0;
                            mode = 0;
                        }
                        // reset closes the menu and returns to state 5 before the message opens.
                        reset();
                        GameScreen.openMessage((new StringBuffer("银两增加 ")).append(k1).append(" !").toString(), null);
                        descLines = null;
                    }
                } else if (s.equals("取消")) {
                    reset();
                } else if (s.equals("给予装备")) {
                    // Equipping continues in the game screen's target selection.
                    game.enterEquipTarget();
                } else if (s.equals("给予使用")) {
                    // Effect types 8 and 11 can only be used while `game.backgroundImage` is set.
                    if ((selectedItem.effectType == 8 || selectedItem.effectType == 11) && game.backgroundImage == null) {
                        GameScreen.openMessage("只能在战斗中使用", null);
                        return;
                    }
                    String s1;
                    // When the last `stateStack` entry is that marker, the command is popped and the
                    // status panel opens instead of the target picker. `stateStack` must not be
                    // empty here.
                    if (!(s1 = (String)GameScreen.stateStack.elementAt(GameScreen.stateStack.size() - 1)).equals("16@0")) {
                        game.enterUseTarget();
                        return;
                    }
                    GameScreen.popState();
                    game.battleScreen.selectTarget(3, false);
                }
                break;
            }

            case -2:
            case 56:
                // The cursor wraps over menuItems, which always holds at least the cancel row.
                cursor++;
                if (cursor >= menuItems.length) {
                    cursor = 0;
                }
                break;

            case -1:
            case 50:
                cursor--;
                if (cursor < 0) {
                    cursor = menuItems.length - 1;
                }
                break;

            default:
                break;
            }
            return;

        case 8: // 强化
            switch (key) {
            case -7:
                if (mode == 0) {
                    // Leaving the enhancement tabs pops the state, drops the tabs, runs
                    // resumeEvent and refreshes the game list, as the crafting screen does.
                    GameScreen.popState();
                    categories = null;
                    categoryIndex = 0;
                    GameScreen.runScript(GameScreen.resumeEvent);
                    game.updateList();
                    return;
                }
                if (mode == 1) {
                    mode = 0;
                    scroll = 0;
                    descLines = null;
                    return;
                }
                break;

            case -6:
            case -5:
            case 53: {
                if (mode == 0) {
                    if (GameScreen.itemLists[categories[categoryIndex]].size() > 0) {
                        mode = 1;
                        scroll = 0;
                        return;
                    }
                    break;
                }
                if (mode == 1) {
                    int i3 = categories[categoryIndex];
                    // This screen sets selectedItem only here on a confirm press; moving through
                    // the grid leaves it unchanged.
                    selectedItem = (Weapon)GameScreen.getItemVector(i3).elementAt(scroll);
                    // 按装备类别选择所需宝石
                    int gemId = 0;
                    int skillCat;
                    // The gem depends on the skill rank: ranks 0, 1 and 2 use 300, rank 4 uses
                    // 301, rank 3 uses 302 and rank 5 uses 303. Any other rank keeps `gemId` at
                    // 0.
                    if ((skillCat = BattleUnit.getSkillRankFor(selectedItem, game)) != 0 && skillCat != 1 && skillCat != 2) {
                        if (skillCat == 4) {
                            gemId = 301;
                        } else if (skillCat == 3) {
                            gemId = 302;
                        } else if (skillCat == 5) {
                            gemId = 303;
                        }
                    } else {
                        gemId = 300;
                    }
                    // The gem object is fetched before its count is checked; countType must be
                    // positive, otherwise a not-enough-gems message ends the attempt.
                    Weapon gem = GameScreen.findItemById(GameScreen.itemLists[Weapon.getChapterIndex(gemId, game)], gemId);
                    if (GameScreen.countType(gemId, GameScreen.itemLists[Weapon.getChapterIndex(gemId, game)]) <= 0) {
                        GameScreen.openMessage("宝石不足,无法强化", null);
                        return;
                    }
                    // Checks run in order: gem count, then an upgrade count of 0 (cannot forge),
                    // then children.size() reaching the limit.
                    if (Weapon.getUpgradeCount(selectedItem.effectType, game) == 0) {
                        GameScreen.openMessage("此装备无法锻造！", null);
                        return;
                    }
                    if (selectedItem.children.size() >= Weapon.getUpgradeCount(selectedItem.effectType, game)) {
                        GameScreen.openMessage("此装备已经达到锻造次数上限，无法继续锻造！", null);
                        return;
                    }
                    if (!GameScreen.confirmPending) {
                        GameScreen.showConfirm((new StringBuffer("是否要强化")).append(Weapon.getDisplayName(selectedItem, selectedItem.effectType, game)).append("?").toString());
                        return;
                    }
                    GameScreen.confirmPending = false;
                    // The same gem object is attached as a child and then consumeItem lowers its
                    // stack or removes it; tabs and scroll stay as they were.
                    selectedItem.children.addElement(gem);
                    consumeItem(gem);
                    GameScreen.openMessage("已经锻造完成！", null);
                }
                break;
            }

            case -4:
            case 54: {
                if (mode == 0) {
                    if (GameScreen.itemLists[categories[categoryIndex]].size() > 0) {
                        mode = 1;
                        scroll = 0;
                        return;
                    }
                    break;
                }
                if (mode == 1) {
                    descLines = null;
                    Vector vector4 = GameScreen.getItemVector(categories[categoryIndex]);
                    if (vector4 != null) {
                        int l1 = vector4.size();
                        if (l1 > 0) {
                            // Steps forward one with wrap; -2/56 and -1/50 jump five with
                            // clamping, and -3/52 steps back one stopping at 0.
                            scroll++;
                            if (scroll >= l1) {
                                scroll = 0;
                            }
                            return;
                        }
                    }
                }
                break;
            }

            case -3:
            case 52: {
                if (mode == 0) {
                    categoryIndex--;
                    if (categoryIndex < 0) {
                        categoryIndex = categories.length - 1;
                        return;
                    }
                    break;
                }
                if (mode == 1) {
                    descLines = null;
                    Vector vector5 = GameScreen.getItemVector(categories[categoryIndex]);
                    if (vector5 != null) {
                        int i2 = vector5.size();
                        if (i2 > 0) {
                            scroll--;
                            if (scroll < 0) {
                                scroll = 0;
                            }
                            return;
                        }
                    }
                }
                break;
            }

            case -2:
            case 56: {
                if (mode == 0) {
                    // Tabs wrap past the last entry back to the first.
                    categoryIndex++;
                    if (categoryIndex >= categories.length) {
                        categoryIndex = 0;
                        return;
                    }
                    break;
                }
                if (mode == 1) {
                    descLines = null;
                    Vector vector6 = GameScreen.getItemVector(categories[categoryIndex]);
                    if (vector6 != null) {
                        int j2 = vector6.size();
                        if (j2 > 0) {
                            scroll += 5;
                            if (scroll >= j2) {
                                scroll = j2 - 1;
                            }
                            return;
                        }
                    }
                }
                break;
            }

            case -1:
            case 50: {
                if (mode == 0) {
                    categoryIndex--;
                    if (categoryIndex < 0) {
                        categoryIndex = categories.length - 1;
                        return;
                    }
                    break;
                }
                if (mode == 1) {
                    descLines = null;
                    Vector vector7 = GameScreen.getItemVector(categories[categoryIndex]);
                    if (vector7 != null) {
                        int k2 = vector7.size();
                        if (k2 > 0) {
                            scroll -= 5;
                            if (scroll < 0) {
                                scroll = 0;
                            }
                            return;
                        }
                    }
                }
                break;
            }

            default:
                break;
            }
            return;

        case 9: // 合成
            handleCraftKey(key);
            return;

        default:
            break;
        }
    }

    // 关闭物品面板
    private void close() {
        // With no pendingEvent the state stack is popped; otherwise the pending script runs and
        // the game list refreshes, and the stack is not popped.
        if (GameScreen.pendingEvent == null) {
            GameScreen.popState();
        } else {
            GameScreen.runScript(GameScreen.pendingEvent);
            game.updateList();
        }
        // Weapon images are released and game.itemPanel is cleared, so this panel should receive
        // no further keys or paints.
        Weapon.releaseImages();
        game.itemPanel = null;
    }

    // 绘制银两面板
    static void drawMoney(Graphics g) {
        // Width is the label width plus 6 pixels per digit of gold plus 16 of padding; for example
        // gold 12345 gives the label width plus 46.
        int panelW = GameCanvas.font.stringWidth("\u94F6\u4E24") + (new StringBuffer().append(GameScreen.gold).toString().length() * 6) + 16;
        GameScreen.drawPanel(g, 0, 0, panelW, GameCanvas.font.getHeight() + 16);
        g.setColor(0xC98451);
        g.drawString("\u94F6\u4E24", 8, 8, 0);
        // The number's y is 8 plus half of the font height minus 8; a 16-pixel font gives 12.
        GameScreen.drawNumber(g, GameScreen.gold, GameCanvas.font.stringWidth("\u94F6\u4E24") + 8, 8 + (GameCanvas.font.getHeight() - 8 >> 1));
    }

    // 商店/出售/物品列表面板绘制
    final void paintShop(Graphics shopGraphics) {
        // The current colour is saved here and restored at the end, so drawing after this method
        // keeps its colour.
        int anchor = shopGraphics.getColor();
        int fontHeight = GameCanvas.font.getHeight();
        int screenWidth = GameScreen.canvas.getWidth();
        int screenHeight = GameScreen.canvas.getHeight();
        int panelX = screenWidth - 180 >> 1;
        int panelY = screenHeight - 222 >> 1;
        GameScreen.drawScrollFrame(shopGraphics, panelX, panelY, 180, 222);
        Util.drawRegion(shopGraphics, GameScreen.panelImage, 0, 104, 59, 25, 2, (screenWidth - 118) / 2, panelY + 17, 0);
        Util.drawRegion(shopGraphics, GameScreen.panelImage, 0, 104, 59, 25, 0, screenWidth / 2, panelY + 17, 0);
        // Only the item shop (state 2) gets its own title; every other state uses the item and
        // equipment title.
        if (state == 2) {
            GameScreen.drawLabel(shopGraphics, "道具商店", (screenWidth - 71) / 2, panelY + 20);
        } else {
            GameScreen.drawLabel(shopGraphics, "物品装备", (screenWidth - 71) / 2, panelY + 20);
        }
        // The upper box holds the item grid and the lower box the description; both are fixed
        // offsets inside the 180 by 222 frame.
        GameScreen.drawBox(shopGraphics, panelX + 46, panelY + 46, 120, 94, true);
        GameScreen.drawBox(shopGraphics, panelX + 14, panelY + 149, 152, 54, true);
        // The reputation exchange shows spendable reputation (`reputation` minus `reputationSpent`)
        // in place of gold.
        if (state == 10) {
            int spendable = GameScreen.reputation - GameScreen.reputationSpent;
            GameScreen.drawPanel(shopGraphics, 0, 0, GameCanvas.font.stringWidth("\u58F0\u671B") + (new StringBuffer().append(spendable).toString().length() * 6) + 16, GameCanvas.font.getHeight() + 16);
            shopGraphics.setColor(0xC98451);
            shopGraphics.drawString("\u58F0\u671B", 8, 8, 0);
            GameScreen.drawNumber(shopGraphics, spendable, GameCanvas.font.stringWidth("\u94F6\u4E24") + 8, 8 + (GameCanvas.font.getHeight() - 8 >> 1));
        } else {
            drawMoney(shopGraphics);
        }
        // The tab highlight moves 18 pixels down per tab from the grid box top, matching the label
        // spacing below.
        Util.drawRegion(shopGraphics, GameScreen.panelImage, 100, 155, 33, 19, 0, panelX + 14, panelY + 46 + (categoryIndex * 18), 0);
        String[] catNames = {"\u9053\u5177", "\u6B66\u5668", "\u9632\u5177", "\u7D20\u6750", "\u4EFB\u52A1"};
        for (int i1 = 0; i1 < categories.length; i1++) {
            if (categories[i1] < catNames.length) {
                // Tab labels are looked up by category value, not by position. Chapters past the
                // five names get no label.
                GameScreen.drawLabel(shopGraphics, catNames[categories[i1]], panelX + 18, panelY + 50 + (i1 * 18));
            }
        }
        int px = panelX + 53;
        int py = panelY + 53;
        // itemIds is set for the shop states 1, 2 and 10, which list catalogue ids; for other
        // states the grid shows the pack list of the tab.
        int[] itemIds = null;
        if (state == 10) {
            itemIds = Weapon.getEquippedIds(categories[categoryIndex]);
        } else if (state == 1 || state == 2) {
            itemIds = Weapon.getUsableIds(categories[categoryIndex]);
        }
        int totalItems = (itemIds != null) ? itemIds.length : GameScreen.itemLists[categories[categoryIndex]].size();
        // Four rows of five are shown starting three rows above the selected row; for example
        // scroll 27 is row 5, so rows 2 to 5 are drawn and the highlight lands on the fourth shown
        // row.
        int startRow = scroll / 5 - 3;
        if (startRow < 0) startRow = 0;
        for (int i2 = 0; i2 < 5; i2++) {
            for (int j2 = 0; j2 < 4; j2++) {
                GameScreen.drawSlot(shopGraphics, px + i2 * 21, py + j2 * 21);
                // Cells are read row by row: (startRow + row) * 5 + column.
                int itemIndex = (startRow + j2) * 5 + i2;
                if (itemIndex < totalItems) {
                    if (itemIds == null) {
                        Weapon wItem = (Weapon) GameScreen.itemLists[categories[categoryIndex]].elementAt(itemIndex);
                        Util.drawAnimFrame(host, shopGraphics, Weapon.loadImage(wItem.effectType, game), i2 * 21 + px + 1, j2 * 21 + py + 1, 16, 16, Weapon.getRequiredLevel(wItem.effectType, game));
                        // Stack counts appear only on tabs with category ids 0, 3 and 4; counts of
                        // 10 or more start 5 pixels further left to fit two digits.
                        if (categories[categoryIndex] == 0 || categories[categoryIndex] == 3 || categories[categoryIndex] == 4) {
                            if (wItem.grade < 10) {
                                GameScreen.drawCount(shopGraphics, wItem.grade, i2 * 21 + px + 13, j2 * 21 + py + 10);
                            } else {
                                GameScreen.drawCount(shopGraphics, wItem.grade, i2 * 21 + px + 8, j2 * 21 + py + 10);
                            }
                        }
                    } else {
                        Util.drawAnimFrame(host, shopGraphics, Weapon.loadImage(itemIds[itemIndex], game), i2 * 21 + px + 1, j2 * 21 + py + 1, 16, 16, Weapon.getRequiredLevel(itemIds[itemIndex], game));
                    }
                }
            }
        }
        if (mode == 1) {
            Util.drawRegion(shopGraphics, GameScreen.panelImage, 117, 121, 20, 20, 0, px + (scroll % 5 * 21) - 1, py + (scroll / 5 - startRow) * 21 - 1, 0);
        }
        // The scroll bar gets the selected row and the row count totalItems / 5.
        game.drawScrollBar(shopGraphics, panelX + 160, panelY + 47, scroll / 5, totalItems / 5, 92);
        String typeLabel;
        if (mode != 0) {
            // The description is built once per selection and kept in descLines until a key
            // changes the selection.
            if (descLines == null) {
                String descText = "";
                if (itemIds == null) {
                    Weapon wItem = (Weapon) GameScreen.getItemVector(categories[categoryIndex]).elementAt(scroll);
                    descText = "*" + Weapon.getDisplayName(wItem, wItem.effectType, game) + "/&" + Weapon.getDescription(wItem, wItem.effectType, game);
                    // Only the item shop (state 2) adds a price line, using the getSlot price.
                    if (state == 2) {
                        descText = descText + "&价格：*" + Weapon.getSlot(wItem.effectType, game) + "/";
                    }
                } else {
                    descText = "*" + Weapon.getDisplayName(null, itemIds[scroll], game) + "/&" + Weapon.getDescription(null, itemIds[scroll], game);
                    if (state == 2) {
                        descText = descText + "&价格：*" + Weapon.getSlot(itemIds[scroll], game) + "/";
                    }
                }
                // Text is wrapped to 142 pixels, passing the width of a single character as the
                // unit.
                descLines = Util.wrapText(descText, 142, GameCanvas.font.stringWidth("\u4E00"));
            }
            int lineCount = descLines.length;
            // Text starts at the box top and moves up by descOffset, clipped to a 150 by 50 area
            // inside the description box.
            int cy = panelY + 151 - descOffset;
            shopGraphics.setClip(panelX + 14, panelY + 151, 150, 50);
            for (int i5 = 0; i5 < lineCount; i5++) {
                shopGraphics.setColor(0xFFDA7F);
                Util.drawText(shopGraphics, descLines[i5], panelX + 19, cy + 5 + i5 * fontHeight, 0, GameCanvas.font);
            }
            // 描述文字循环上滚
            descOffset++;
            // Once the text has scrolled out the offset becomes -52, so it comes back in from
            // below the 50-pixel clip; for example 3 lines of a 16-pixel font reset once the
            // offset passes 48.
            if (descOffset > lineCount * fontHeight) descOffset = -52;
            // The clip is restored to the full screen so the corners and later drawing are not cut
            // off.
            shopGraphics.setClip(0, 0, screenWidth, screenHeight);
        } else {
            // With the tabs focused, a verb prefix and the chapter name are shown instead of a
            // description; the inventory (state 5) uses no prefix.
            if (state == 8) {
                typeLabel = "锻造 ";
            } else if (state == 10) {
                typeLabel = "兑换";
            } else if (state == 4) {
                typeLabel = "卖 ";
            } else if (state == 5) {
                typeLabel = "";
            } else {
                typeLabel = "买 ";
            }
            String titleText = typeLabel + Weapon.getChapterName(categories[categoryIndex]);
            shopGraphics.setColor(0xF6EB96);
            // y is screenHeight - panelY - 45, which is 45 pixels above the frame bottom, or one
            // pixel lower when the spare height is odd.
            shopGraphics.drawString(titleText, (180 - GameCanvas.font.stringWidth(titleText) >> 1) + panelX, screenHeight - panelY - 45, 0);
        }
        GameScreen.drawCorners(shopGraphics, true, true);
        shopGraphics.setColor(anchor);
    }

    // 强化面板绘制
    final void paintEnhance(Graphics g) {
        int i1 = g.getColor();
        int i2 = GameScreen.canvas.getWidth();
        int j2 = GameScreen.canvas.getHeight();
        int k2 = i2 - 180 >> 1;
        int l2 = j2 - 222 >> 1;
        GameScreen.drawScrollFrame(g, k2, l2, 180, 222);
        Util.drawRegion(g, GameScreen.panelImage, 0, 104, 59, 25, 2, (i2 - 118) / 2, l2 + 17, 0);
        Util.drawRegion(g, GameScreen.panelImage, 0, 104, 59, 25, 0, i2 / 2, l2 + 17, 0);
        // The title is an image strip from iconImages[10] rather than text; paintForge uses the
        // next 18-pixel strip of the same image.
        Util.drawRegion(g, GameScreen.iconImages[10], 0, 0, 70, 18, 0, (i2 - 70) / 2, l2 + 20, 0);
        GameScreen.drawBox(g, k2 + 46, l2 + 46, 120, 52, true);
        GameScreen.drawBox(g, k2 + 14, l2 + 108, 152, 54, true);
        GameScreen.drawBox(g, k2 + 14, l2 + 170, 152, 30, true);
        drawMoney(g);
        Util.drawRegion(g, GameScreen.panelImage, 100, 155, 33, 19, 0, k2 + 14, l2 + 46 + categoryIndex * 18, 0);
        // Two tab labels are indexed by tab position, so categories from showSellable must hold at
        // most two entries.
        String as[] = { "\u6B66\u5668", "\u9632\u5177" };
        for(int k3 = 0; k3 < categories.length; k3++)
            GameScreen.drawLabel(g, as[k3], k2 + 18, l2 + 50 + k3 * 18);

        int i4 = k2 + 53;
        int k4 = l2 + 53;
        // Two rows of five are shown starting one row above the selected row; for example scroll
        // 12 is row 2, so rows 1 and 2 are drawn.
        int w = GameScreen.itemLists[categories[categoryIndex]].size();
        int h = scroll / 5 - 1;
        if(h < 0) h = 0;
        for(int k3 = 0; k3 < 5; k3++)
        {
            for(int i5 = 0; i5 < 2; i5++)
            {
                GameScreen.drawSlot(g, i4 + k3 * 21, k4 + i5 * 21);
                int s = (h + i5) * 5 + k3;
                if(s < w)
                {
                    Weapon weapon = (Weapon)GameScreen.itemLists[categories[categoryIndex]].elementAt((h + i5) * 5 + k3);
                    Util.drawAnimFrame(host, g, Weapon.loadImage(weapon.effectType, game), i4 + k3 * 21 + 1, k4 + i5 * 21 + 1, 16, 16, Weapon.getRequiredLevel(weapon.effectType, game));
                    if(categories[categoryIndex] == 0 || categories[categoryIndex] == 3 || categories[categoryIndex] == 4)
                    {
                        if(weapon.grade < 10)
                            GameScreen.drawCount(g, weapon.grade, i4 + k3 * 21 + 13, k4 + i5 * 21 + 10);
                        else
                            GameScreen.drawCount(g, weapon.grade, i4 + k3 * 21 + 8, k4 + i5 * 21 + 10);
                    }
                }
            }

        }

        if(mode == 1)
            Util.drawRegion(g, GameScreen.panelImage, 117, 121, 20, 20, 0, i4 + scroll % 5 * 21 - 1, k4 + (scroll / 5 - h) * 21 - 1, 0);
        // Same scroll bar as paintShop with a shorter track for the two-row grid.
        game.drawScrollBar(g, k2 + 160, l2 + 47, scroll / 5, w / 5, 52);
        int u = k2 + 17;
        int v = l2 + 110;
        if(mode != 0)
        {
            // Six stat labels; the loop below indexes both bonus arrays 0 to 5 by them.
            String as1[] = { "\u6C14\u8840", "\u5185\u529B", "\u653B\u51FB", "\u9632\u5FA1", "\u8EB2\u95EA", "\u66B4\u51FB" };
            // Reads the highlighted item through scroll rather than selectedItem, which this
            // screen sets only on a confirm press.
            Weapon srcWeapon = (Weapon)GameScreen.itemLists[categories[categoryIndex]].elementAt(scroll);
            int enhancedId;
            int skillCat;
            // The same mapping as the key handler. Other ranks fall back to id 0.
            if((skillCat = BattleUnit.getSkillRankFor(srcWeapon, game)) == 0 || skillCat == 1 || skillCat == 2)
                enhancedId = 300;
            else
            if(skillCat == 4)
                enhancedId = 301;
            else
            if(skillCat == 3)
                enhancedId = 302;
            else
            if(skillCat == 5)
                enhancedId = 303;
            else
                enhancedId = 0;
            // A temporary gem object is built only to read its stat bonuses and is not added to
            // any list.
            Weapon enhancedItem = new Weapon(game, enhancedId, Weapon.getUnlockCost(enhancedId, game));
            int ai[][] = new int[2][6];
            ai[0] = Weapon.getStatBonuses(srcWeapon, srcWeapon.effectType, game);
            ai[1] = Weapon.getStatBonuses(enhancedItem, enhancedId, game);
            // 只列出强化后会变化的属性：当前值 -> 强化后
            for(int k5 = 0; k5 < as1.length; k5++)
            {
                if(ai[1][k5] != 0)
                {
                    GameScreen.drawLabel(g, as1[k5], u, v);
                    GameScreen.drawStatNumber(g, ai[0][k5], u + 30, v + 3);
                    // The arrow moves one pixel every four frames (frame / 4 % 2), alternating
                    // between two positions.
                    g.drawImage(game.arrowImage3, u + 70 + GameScreen.frame / 4 % 2, v + 1, 0);
                    // The right value is the current stat plus the gem bonus; for example attack
                    // 20 with a +5 gem shows 20 then 25.
                    GameScreen.drawStatNumber(g, ai[1][k5] + ai[0][k5], u + 110, v + 3);
                    // Only stats with a non-zero gem bonus take a row, each 18 pixels below the
                    // last.
                    v += 18;
                }
            }

            int l1 = k2 + 21;
            int j4 = l2 + 173;
            Util.drawRegion(g, GameScreen.iconImages[0], 378, 0, 14, 13, 0, l1, j4, 0);
            Util.drawRegion(g, GameScreen.iconImages[0], 392, 0, 14, 13, 0, l1, j4 + 14, 0);
            GameScreen.drawSlot(g, l1 + 29, j4 + 5);
            Util.drawAnimFrame(host, g, Weapon.loadImage(enhancedId, game), l1 + 30, j4 + 6, 16, 16, Weapon.getRequiredLevel(enhancedId, game));
            int l5;
            // Shows how many of the required gem the pack holds; counts of 10 or more start 6
            // pixels further left.
            if((l5 = GameScreen.countType(enhancedId, GameScreen.itemLists[Weapon.getChapterIndex(enhancedId, game)])) < 10)
                GameScreen.drawCount(g, l5, l1 + 30 + 10, j4 + 6 + 10);
            else
                GameScreen.drawCount(g, l5, l1 + 30 + 4, j4 + 6 + 10);
        } else
        {
            String s1 = "\u5F3A\u5316" + Weapon.getChapterName(categories[categoryIndex]);
            g.setColor(0xF6EB96);
            g.drawString(s1, k2 + (180 - GameCanvas.font.stringWidth(s1) >> 1), j2 - l2 - 45, 0);
        }
        GameScreen.drawCorners(g, true, true);
        g.setColor(i1);
    }

    // 合成面板绘制
    final void paintForge(Graphics g) {
        int i1 = g.getColor();
        int i2 = GameCanvas.font.getHeight();
        int j2 = host.getWidth();
        int k2 = host.getHeight();
        int l2 = j2 - 180 >> 1;
        int i3 = k2 - 222 >> 1;
        GameScreen.drawScrollFrame(g, l2, i3, 180, 222);
        Util.drawRegion(g, GameScreen.panelImage, 0, 104, 59, 25, 2, (j2 - 118) / 2, i3 + 17, 0);
        Util.drawRegion(g, GameScreen.panelImage, 0, 104, 59, 25, 0, j2 / 2, i3 + 17, 0);
        Util.drawRegion(g, GameScreen.iconImages[10], 0, 18, 70, 18, 0, (j2 - 70) / 2, i3 + 20, 0);
        GameScreen.drawBox(g, l2 + 46, i3 + 46, 120, 72, true);
        GameScreen.drawBox(g, l2 + 14, i3 + 124, 152, 40, true);
        GameScreen.drawBox(g, l2 + 14, i3 + 174, 152, 30, true);
        drawMoney(g);
        Util.drawRegion(g, GameScreen.panelImage, 100, 155, 33, 19, 0, l2 + 14, i3 + 46 + categoryIndex * 18, 0);
        // Four tab labels indexed by tab position; tabs past the fourth are drawn without a label.
        String as[] = { "\u9053\u5177", "\u6B66\u5668", "\u9632\u5177", "\u5B9D\u77F3" };
        for(int j3 = 0; j3 < categories.length; j3++)
            if(j3 < as.length)
                GameScreen.drawLabel(g, as[j3], l2 + 18, i3 + 50 + j3 * 18);

        int k3 = l2 + 53;
        int i4 = i3 + 53;
        // Same cell indexing as paintShop, with three rows of five.
        int w = GameScreen.itemLists[categories[categoryIndex]].size();
        // Three rows are shown, scrolled so the selected row stays on the lowest one.
        int h = scroll / 5 - 2;
        if(h < 0) h = 0;
        for(int j3 = 0; j3 < 5; j3++)
        {
            for(int l3 = 0; l3 < 3; l3++)
            {
                GameScreen.drawSlot(g, k3 + j3 * 21, i4 + l3 * 21);
                int s = (h + l3) * 5 + j3;
                if(s < w)
                {
                    Weapon weapon = (Weapon)GameScreen.itemLists[categories[categoryIndex]].elementAt((h + l3) * 5 + j3);
                    // selectedItem is null until a grid item has been picked, and then the
                    // blueprint check is skipped.
                    if(selectedItem != null)
                    {
                        // This lookup depends only on selectedItem, so its result is the same for
                        // every cell drawn in this frame.
                        int u = Weapon.getRarity(selectedItem.effectType, game);
                        Vector vector = GameScreen.itemLists[Weapon.getChapterIndex(u, game)];
                        // A second empty slot is drawn over the cell before the icon only when
                        // `findItemById` does not find the `getRarity` id.
                        if(GameScreen.findItemById(vector, u) == null)
                        {
                            GameScreen.drawSlot(g, k3 + j3 * 21, i4 + l3 * 21);
                        }
                    }
                    Util.drawAnimFrame(host, g, Weapon.loadImage(weapon.effectType, game), k3 + j3 * 21 + 1, i4 + l3 * 21 + 1, 16, 16, Weapon.getRequiredLevel(weapon.effectType, game));
                    // Stack counts follow the same category and two-digit rules as paintShop.
                    if(categories[categoryIndex] == 0 || categories[categoryIndex] == 3 || categories[categoryIndex] == 4)
                    {
                        if(weapon.grade < 10)
                            GameScreen.drawCount(g, weapon.grade, k3 + j3 * 21 + 13, i4 + l3 * 21 + 10);
                        else
                            GameScreen.drawCount(g, weapon.grade, k3 + j3 * 21 + 8, i4 + l3 * 21 + 10);
                    }
                }
            }

        }

        if(mode == 1)
            Util.drawRegion(g, GameScreen.panelImage, 117, 121, 20, 20, 0, k3 + scroll % 5 * 21 - 1, i4 + (scroll / 5 - h) * 21 - 1, 0);
        // The scroll bar track is sized for the three-row grid.
        game.drawScrollBar(g, l2 + 160, i3 + 47, scroll / 5, w / 5, 72);
        int j4 = l2 + 15;
        int k4 = i3 + 127;
        if(mode != 0)
        {
            if(descLines == null)
            {
                // The description here is the item text alone, with no name or price added.
                Weapon weapon = (Weapon)GameScreen.getItemVector(categories[categoryIndex]).elementAt(scroll);
                String s = Weapon.getDescription(weapon, weapon.effectType, game);
                descLines = Util.wrapText(s, 142, GameCanvas.font.stringWidth("\u4E00"));
            }
            int l5 = descLines.length;
            int i6 = k4 + 1 - descOffset;
            // Clipped to a 150 by 38 area inside the 40-pixel description box.
            g.setClip(j4, k4, 150, 38);
            for(int k6 = 0; k6 < l5; k6++)
            {
                g.setColor(0xFFDA7F);
                Util.drawText(g, descLines[k6], j4 + 5, i6 + k6 * i2, 0, GameCanvas.font);
            }

            descOffset++;
            // Resets to -40 so the text comes back in from just below the 38-pixel clip.
            if(descOffset > l5 * i2)
                descOffset = -40;
            g.setClip(0, 0, j2, k2);
            // The materials box is drawn again before the material row so the label and slots sit
            // on a fresh box.
            GameScreen.drawBox(g, l2 + 14, i3 + 174, 152, 30, true);
            int j5 = l2 + 21;
            int m5 = i3 + 174 + 8;
            GameScreen.drawLabel(g, "\u7D20\u6750", j5, m5);
            // Materials are looked up again on each frame from selectedItem's required ids; a
            // material that is missing or not needed leaves its slot empty.
            Weapon aweapon[] = new Weapon[3];
            for(int i7 = 0; i7 < aweapon.length; i7++)
            {
                int j7;
                if((j7 = Weapon.getRequiredIds(selectedItem.effectType, game)[i7]) != -1)
                {
                    Vector vector2 = GameScreen.itemLists[Weapon.getChapterIndex(j7, game)];
                    aweapon[i7] = GameScreen.findItemById(vector2, j7);
                }
            }

            for(int j7 = 0; j7 < 3; j7++)
            {
                // Three slots 21 pixels apart, starting 30 pixels right of the materials label.
                GameScreen.drawSlot(g, j5 + 30 + j7 * 21, m5 - 2);
                if(aweapon[j7] != null)
                    Util.drawAnimFrame(host, g, Weapon.loadImage(aweapon[j7].effectType, game), j5 + 32 + j7 * 21, m5, 16, 16, Weapon.getRequiredLevel(aweapon[j7].effectType, game));
            }

        } else
        {
            // A prefix label joined to the chapter name is centred 45 pixels above the frame
            // bottom, as in the other panels.
            String s1 = "\u5408\u6210" + Weapon.getChapterName(categories[categoryIndex]);
            g.setColor(0xF6EB96);
            g.drawString(s1, l2 + (180 - GameCanvas.font.stringWidth(s1) >> 1), k2 - i3 - 45, 0);
        }
        GameScreen.drawCorners(g, true, true);
        g.setColor(i1);
    }
}
