/*
 * Runs a paid-item menu in which each purchase is requested through SmsGateway.sendConfirm and,
 * only when that call returns true, changes shared GameScreen state such as gold, exp, multipliers
 * and unlock flags. drawMenu renders the seven entries with the current selection highlighted.
 * handleKey moves that selection and dispatches the chosen entry to the purchase helpers, and
 * resetMenu pushes the current state onto the stack before switching state and clearing the
 * selection. Most successful purchases save through GameSaver, and some also persist a flag with
 * Util.writeSetting under a key made of GameCanvas.appId plus a suffix, which loadSavedState reads
 * back.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class RewardMenu {
    static int reservedInt;
    // Suffix of the "jqid" setting key written after each successful activation
    static int sendIndex;
    static int displayCount;
    static boolean busyFlag;
    static String currentTitle;
    static int tickCounter;
    static boolean pauseFlag;
    static boolean confirmed;
    static String statusText;
    static boolean menuOpened;
    static boolean rewardGranted;
    static boolean active;
    /**
     * Unit handed to unlockPermanent; it is held only while that request runs and is set back to
     * null on both outcomes.
     */
    static BattleUnit pendingUnit;
    static int pendingAction = -1;
    /**
     * Index into menuLabels of the highlighted row, kept within 0..menuLabels.length-1 by the
     * wrap-around in handleKey and set to 0 by resetMenu.
     */
    private static int selectedIndex;
    /**
     * Appended to every request code, so entry 0 sends "##13" followed by "01", giving "##1301".
     */
    private static String cmdSuffix = "01";
    /**
     * Order matters: drawMenu draws rows in this order and handleKey maps selectedIndex 0..6 to
     * its purchase cases in the same order, so reordering or inserting labels changes which
     * purchase a row triggers; the array length also sets the panel height and the wrap bound.
     */
    private static String[] menuLabels = {
        "\u5956\u52b1\u7ffb\u500d", "\u4fee\u70bc\u7ecf\u9a8c", "\u8fde\u5347\u4e09\u7ea7", "\u5151\u6362\u94f6\u4e24", "\u4e0d\u9047\u654c/\u5f00", "\u5999\u624b\u7a7a\u7a7a", "\u8d2d\u4e70\u788e\u7247"
    };
    static String lastMessage;
    static boolean needsRedraw;
    static boolean pendingSave;

    /**
     * Runs a one-time purchase guarded by a per-slot setting and always finishes by calling
     * gameScreen.branchTo with the stored cooldown values and pending event, passing true on
     * success or on an already-bought slot and false otherwise.
     */
    static void activateGame(GameScreen gameScreen, int amount) {
        String readSetting;
        // The key is appId followed by "jqid" and sendIndex, so with sendIndex 0 it ends in
        // "jqid0"; if that slot already reads "true" the branch continues as a success without
        // sending a request.
        if ((readSetting = Util.readSetting(new StringBuffer(String.valueOf(GameCanvas.appId)).append("jqid").append(sendIndex).toString())) != null && readSetting
                .equals("true")) {
            gameScreen.branchTo(gameScreen.cooldownA, gameScreen.cooldownB, GameScreen.pendingEvent, true);
            return;
        }
        boolean sendConfirm;
        if (sendConfirm = SmsGateway.sendConfirm(GameScreen.canvas.midlet, GameScreen.canvas, "\u53d1\u9001\u4fe1\u606f\u6c38\u4e45\u6fc0\u6d3b\u6e38\u620f\uff0c", amount, 0, GameCanvas
                                               .appId, new StringBuffer("##01").append(cmdSuffix).toString())) {
            GameScreen.loading = true;
            // The flag is written under the current sendIndex before the increment, so the next
            // call checks the following slot, jqid0 then jqid1 and so on.
            Util.writeSetting(new StringBuffer(String.valueOf(GameCanvas.appId)).append("jqid").append(sendIndex).toString(), "true");
            sendIndex++;
            gameScreen.branchTo(gameScreen.cooldownA, gameScreen.cooldownB, GameScreen.pendingEvent, true);
            return;
        }
        gameScreen.branchTo(gameScreen.cooldownA, gameScreen.cooldownB, GameScreen.pendingEvent, false);
    }

    private static void buyShards(GameScreen gameScreen) {
        boolean sendConfirm;
        if (sendConfirm = SmsGateway.sendConfirm(GameScreen.canvas.midlet, GameScreen.canvas, "\u788e\u7247\u4e0d\u591f\uff0c\u5151\u6362\u56db\u79cd\u788e\u7247\u540420\u4e2a\u788e\u7247\uff0c", 2, 0, GameCanvas
                                               .appId, new StringBuffer("##06").append(cmdSuffix).toString())) {
            // Twenty passes over ids 402..405 add 80 items in total, twenty per id, each built
            // with the cost Weapon.getUnlockCost returns for its id.
            for (byte b = 0; b < 20; b++) {
                for (int i = 402; i < 406; i++) {
                    gameScreen.addItem(new Weapon(gameScreen, i, Weapon.getUnlockCost(i, gameScreen)));
                }
            }
            GameSaver gameSaver;
            (gameSaver = new GameSaver(gameScreen, GameScreen.canvas)).save(false);
            GameScreen.openMessage("\u5df2\u7ecf\u6210\u529f\u8d2d\u4e70\u788e\u7247\uff0c\u8c22\u8c22\uff01\u81ea\u52a8\u4fdd\u5b58\u5b8c\u6bd5", null);
            GameScreen.loading = true;
            return;
        }
        GameScreen.openMessage("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002", null);
    }

    // Confirm keys buy the selected entry, up/down keys move the selection cyclically
    static void handleKey(int keyCode, GameScreen screen) {
        switch (keyCode) {
            case -7:
                GameScreen.popState();
                break;
            // The codes -6 and -5 fall through to 53, the MIDP code of the digit key 5, so all
            // three run the purchase for the selected row.
            case -6:
            case -5:

            case 53:
                switch (selectedIndex) {
                    case 0:
                        // Entry 0 only proceeds while dropMultiplier is 1 or less; the prompt
                        // shows the values after the increment, so 1 and 1 are shown as 2 and 2.
                        if (GameScreen.dropMultiplier > 1) {
                            GameScreen.openMessage("\u5df2\u5f00\u901a\u8fc7\u5956\u52b1\u7ffb\u500d\uff0c\u65e0\u9700\u5f00\u901a", null);
                        } else {
                            boolean sendConfirm;
                            if (sendConfirm = SmsGateway.sendConfirm(GameScreen.canvas.midlet, GameScreen.canvas, new StringBuffer(
                                            "\u6218\u6597\u80dc\u5229\u540e\u83b7\u5f97\u7684\u7ecf\u9a8c\u7ffb")
                                            .append(GameScreen.dropMultiplier + 1).append("\u500d\uff0c\u94f6\u4e24\u7ffb").append(GameScreen.animSpeed + 1).append(
                                                    "\u500d,").toString(), 2, 0, GameCanvas.appId, new StringBuffer("##13").append(cmdSuffix).toString())) {
                                GameScreen.dropMultiplier++;
                                GameScreen.animSpeed++;
                                GameSaver gameSaver;
                                (gameSaver = new GameSaver(screen, GameScreen.canvas)).save(false);
                                // Only dropMultiplier is stored under the "jyfb" key;
                                // loadSavedState later assigns that one number to both
                                // dropMultiplier and animSpeed.
                                Util.writeSetting(new StringBuffer(String.valueOf(GameCanvas.appId)).append("jyfb").toString(), new StringBuffer().append(
                                                      GameScreen.dropMultiplier).toString());
                                GameScreen.openMessage(new StringBuffer(
                                                           "\u5df2\u7ecf\u5f00\u542f\u6218\u6597\u80dc\u5229\u540e\u83b7\u5f97\u7684\u7ecf\u9a8c\u3001\u94f6\u4e24\u7ffb")
                                                       .append(GameScreen.dropMultiplier).append(
                                                               "\u500d\uff01\u81ea\u52a8\u4fdd\u5b58\u5b8c\u6bd5").toString(), null);
                            } else {
                                GameScreen.openMessage("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002", null);
                            }
                        }
                        break;

                    case 1:
                        grantTrainingExp(screen);
                        break;

                    case 2:
                        boolean sendConfirm;
                        if (sendConfirm = SmsGateway.sendConfirm(GameScreen.canvas.midlet, GameScreen.canvas, "\u5168\u4f53\u6210\u5458\u7b49\u7ea7\u63d0\u53473\u7ea7\uff0c", 2, 0, GameCanvas
                                           .appId, new StringBuffer("##15").append(cmdSuffix).toString())) {
                            // Three calls to levelUpAll give the three-level gain this entry
                            // sells, followed by a single save.
                            for (byte b2 = 0; b2 < 3; b2++) {
                                screen.levelUpAll();
                            }
                            GameSaver gameSaver2;
                            (gameSaver2 = new GameSaver(screen, GameScreen.canvas)).save(false);
                            GameScreen.openMessage("\u7b49\u7ea7\u5df2\u7ecf\u5168\u90e8\u63d0\u5347\uff01\u81ea\u52a8\u4fdd\u5b58\u5b8c\u6bd5", null);
                        } else {
                            GameScreen.openMessage("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002", null);
                        }
                        break;

                    case 3:
                        boolean sendConfirm2;
                        if (sendConfirm2 = SmsGateway.sendConfirm(GameScreen.canvas.midlet, GameScreen.canvas, "\u5151\u636210000\u94f6\u4e24\uff0c", 2, 0, GameCanvas
                                            .appId, new StringBuffer("##06").append(cmdSuffix).toString())) {
                            // gold is a long counter, so 10000 is added as a long literal.
                            GameScreen.gold += 10000L;
                            GameSaver gameSaver3;
                            (gameSaver3 = new GameSaver(screen, GameScreen.canvas)).save(false);
                            GameScreen.openMessage("\u589e\u52a010000\u94f6\u4e24\uff01\u81ea\u52a8\u4fdd\u5b58\u5b8c\u6bd5", null);
                        } else {
                            GameScreen.openMessage("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002", null);
                        }
                        break;

                    case 4:
                        // soundOn is the flag this entry sets on purchase (via enableNoEncounter)
                        // and that loadSavedState restores, so a second purchase is refused with a
                        // message.
                        if (GameScreen.soundOn) {
                            GameScreen.openMessage("\u5df2\u7ecf\u5b66\u4f1a\u4e0d\u9047\u654c\u529f\u80fd\uff01\u65e0\u9700\u91cd\u590d\u5b66\u4e60,\u63093\u952e\u4f7f\u7528\uff01", null);
                        } else {
                            enableNoEncounter(screen);
                        }
                        break;

                    case 5:
                        // paused is the flag learnLockpick sets and loadSavedState restores from
                        // the "key" setting; once true, this entry only shows a message.
                        if (GameScreen.paused) {
                            GameScreen.openMessage("\u60a8\u5df2\u7ecf\u5b66\u4f1a\u4e86\u5f00\u9501\u6280\u80fd\uff0c\u65e0\u9700\u91cd\u590d\u5b66\u4e60", null);
                        } else {
                            learnLockpick(screen);
                        }
                        break;

                    case 6:
                        buyShards(screen);
                        break;
                }
                break;
            case -1:
            case 50:
                // Up wraps to the last row: from 0 the index becomes -1 and is reset to 6 for
                // seven labels.
                if (--selectedIndex < 0) {
                    selectedIndex = menuLabels.length - 1;
                }
                break;
            case -2:
            case 56:
                // Down wraps to the first row: from 6 the index becomes 7, which is not below the
                // length 7, so it resets to 0.
                if (++selectedIndex >= menuLabels.length) {
                    selectedIndex = 0;
                }
                break;
        }
    }

    /**
     * On success sets soundOn, saves, and writes the "jynt" setting; loadSavedState treats any
     * non-empty value there as enabled.
     */
    public static void enableNoEncounter(GameScreen gameScreen) {
        boolean sendConfirm;
        if (sendConfirm = SmsGateway.sendConfirm(GameScreen.canvas.midlet, GameScreen.canvas, "\u5f00\u542f\u4e0d\u9047\u654c\uff0c\u52a9\u60a8\u7eb5\u6a2a\u6b66\u6797\uff01", 2, 0, GameCanvas.appId, new StringBuffer(
                                       "##21").append(cmdSuffix).toString())) {
            GameScreen.soundOn = true;
            GameSaver gameSaver;
            (gameSaver = new GameSaver(gameScreen, GameScreen.canvas)).save(false);
            Util.writeSetting(new StringBuffer(String.valueOf(GameCanvas.appId)).append("jynt").toString(), "\u5f00\u542f");
            GameScreen.openMessage("\u5df2\u7ecf\u6210\u529f\u5f00\u542f\u4e0d\u9047\u654c\u529f\u80fd\uff0c\u63093\u952e\u53ef\u4ee5\u4f7f\u7528\uff01\u81ea\u52a8\u4fdd\u5b58\u5b8c\u6bd5", null);
            GameScreen.loading = true;
        } else {
            GameScreen.openMessage("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002", null);
        }
    }

    /**
     * Lays out a centred panel whose height grows with the number of labels, then draws every
     * label, highlighting only the row at selectedIndex.
     */
    static void drawMenu(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        int width;
        // Worked example: on a 240x320 screen with a font height of 16, panelWidth is 180 and
        // panelHeight is 20*7+90 = 230, so panelX is 30 and panelY is (320-230)>>1 = 45.
        int panelWidth = (width = ((Displayable) GameScreen.canvas).getWidth()) - 60;
        int lineHeight, panelHeight = ((lineHeight = GameCanvas.font.getHeight()) + 4) * menuLabels.length + 70 + 20;
        int panelX = ((Displayable) GameScreen.canvas).getWidth() - panelWidth >> 1;
        int panelY = ((Displayable) GameScreen.canvas).getHeight() - panelHeight >> 1;
        GameScreen.drawScrollFrame(graphics, panelX, panelY, panelWidth, panelHeight);
        // The same 59x25 region is drawn twice, with transform 2 and then 0, at (width-118)/2 and
        // width/2; since 118 is twice 59 the two copies meet exactly at the horizontal centre.
        Util.drawRegion(graphics, GameScreen.panelImage, 0, 104, 59, 25, 2, (width - 118) / 2, panelY + 17, 0);
        Util.drawRegion(graphics, GameScreen.panelImage, 0, 104, 59, 25, 0, width / 2, panelY + 17, 0);
        graphics.drawImage(GameScreen.iconImages[9], (width - 32) / 2, panelY + 20, 0);
        // The inner box starts 63 below the panel top, is inset 15 on each side and leaves 20 at
        // the bottom, matching the 70+20 reserved in panelHeight; rows begin at panelY+68, inside
        // it.
        GameScreen.drawDialogBox(graphics, panelX + 15, panelY + 63, panelWidth - 30, panelHeight - 63 - 20, true);
        // The x position is centred on the width of one fixed label, so every row shares the same
        // left edge instead of being centred individually.
        int textX = panelX + (panelWidth - GameCanvas.font.stringWidth("\u7ecf\u9a8c\u7ffb\u500d")) / 2;
        for (byte b = 0; b < menuLabels.length; ++b) {
            int rowY = panelY + 68 + b * (lineHeight + 4);
            if (b == selectedIndex) {
                graphics.setColor(351736);
                graphics.fillRect(panelX + 25, rowY, panelWidth - 50, lineHeight);
                graphics.setColor(9437103);
                graphics.drawString(menuLabels[b], textX, rowY, 0);
            } else {
                graphics.setColor(16182166);
                graphics.drawString(menuLabels[b], textX, rowY, 0);
            }
        }
        ItemPanel.drawMoney(graphics);
        GameScreen.drawCorners(graphics, true, true);
    }

    /**
     * On success adds 2000 gold and starts the renderer's special skill; there is no save call and
     * nothing is shown when the request fails.
     */
    static void grantCoinBonus(GameScreen gameScreen) {
        boolean sendConfirm;
        if (sendConfirm = SmsGateway.sendConfirm(GameScreen.canvas.midlet, GameScreen.canvas,
                                  "\u654c\u4eba\u592a\u96be\u5bf9\u4ed8\u4e86\uff1f\u8bd5\u8bd5\u770b\u706d\uff0c\u77ac\u95f4\u6d88\u706d\u6240\u6709\u654c\u4eba\uff0c\u5e76\u989d\u5916\u83b7\u5f972000\u91d1\u5e01\uff01", 2, 0,
                                  GameCanvas.appId, new StringBuffer("##20").append(cmdSuffix).toString())) {
            GameScreen.openMessage("\u53d1\u9001\u77ed\u4fe1\u6210\u529f\uff0c\u5e76\u83b7\u5f972000\u91d1\u5e01\uff0c\u8bf7\u53ca\u65f6\u4fdd\u5b58", null);
            GameScreen.gold += 2000L;
            gameScreen.getRenderer().startSpecialSkill();
        }
    }

    /**
     * On success sets paused, saves, and stores "1" under the "key" setting, which is the exact
     * value loadSavedState requires to restore the flag.
     */
    public static void learnLockpick(GameScreen gameScreen) {
        boolean sendConfirm;
        if (sendConfirm = SmsGateway.sendConfirm(GameScreen.canvas.midlet, GameScreen.canvas,
                                  "\u4f60\u6ca1\u6709\u94a5\u5319\uff0c\u65e0\u6cd5\u5f00\u542f\u5b9d\u7bb1\u3002\u4f46\u662f\u4f60\u53ef\u4ee5\u5b66\u4e60\u5f00\u9501\u6280\u80fd\uff0c\u4ee5\u540e\u65e0\u987b\u94a5\u5319\uff0c\u5c31\u80fd\u76f4\u63a5\u6253\u5f00\u5b9d\u7bb1,", 2, 0,
                                  GameCanvas.appId, new StringBuffer("##18").append(cmdSuffix).toString())) {
            GameScreen.paused = true;
            GameSaver gameSaver;
            (gameSaver = new GameSaver(gameScreen, GameScreen.canvas)).save(false);
            Util.writeSetting(new StringBuffer(String.valueOf(GameCanvas.appId)).append("key").toString(), "1");
            GameScreen.openMessage("\u60a8\u6210\u529f\u5b66\u4e60\u5230\u5f00\u9501\u6280\u80fd", null);
            GameScreen.loading = true;
        } else {
            GameScreen.openMessage("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002", null);
        }
    }

    public static void resetMenu() {
        String string = new StringBuffer().append(GameScreen.state).append("@0").toString();
        GameScreen.stateStack.addElement(string);
        GameScreen.state     = 84;
        selectedIndex = 0;
        GameScreen.drawMode  = 1;
    }

    /**
     * On success adds 150 to the screen's exp and saves immediately.
     */
    public static void grantTrainingExp(GameScreen gameScreen) {
        boolean sendConfirm;
        if (sendConfirm = SmsGateway.sendConfirm(GameScreen.canvas.midlet, GameScreen.canvas, "\u83b7\u5f97\u989d\u5916\u4fee\u70bc\u7ecf\u9a8c150\u70b9,", 2, 0, GameCanvas.appId, new StringBuffer(
                                       "##03").append(cmdSuffix).toString())) {
            gameScreen.exp += 150;
            GameSaver gameSaver;
            (gameSaver = new GameSaver(gameScreen, GameScreen.canvas)).save(false);
            GameScreen.openMessage("\u83b7\u5f97\u989d\u5916\u4fee\u70bc\u7ecf\u9a8c150\uff0c\u8c22\u8c22\uff01\u81ea\u52a8\u4fdd\u5b58\u5b8c\u6bd5", null);
            GameScreen.loading = true;
        } else {
            GameScreen.openMessage("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002", null);
        }
    }

    /**
     * Gives the same 10000 gold as menu entry 3 and uses the same "##06" code, but also sets
     * GameScreen.loading after saving.
     */
    public static void exchangeSilver(GameScreen gameScreen) {
        boolean sendConfirm;
        if (sendConfirm = SmsGateway.sendConfirm(GameScreen.canvas.midlet, GameScreen.canvas, "\u94f6\u4e24\u4e0d\u591f\uff0c\u5151\u636210000\u94f6\u4e24\uff0c", 2, 0, GameCanvas.appId, new StringBuffer(
                                       "##06").append(cmdSuffix).toString())) {
            GameScreen.gold += 10000L;
            GameSaver gameSaver;
            (gameSaver = new GameSaver(gameScreen, GameScreen.canvas)).save(false);
            GameScreen.openMessage("\u94f6\u4e24\u5df2\u7ecf\u589e\u52a0\uff0c\u8c22\u8c22\uff01\u81ea\u52a8\u4fdd\u5b58\u5b8c\u6bd5", null);
            GameScreen.loading = true;
        } else {
            GameScreen.openMessage("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002", null);
        }
    }

    /**
     * On success revives every unit in unitList and sets outcome to 1; on failure hands the stored
     * unit to BattleUnit.startWait.
     */
    public static void unlockPermanent(GameScreen gameScreen, BattleUnit pendingUnit) {
        RewardMenu.pendingUnit = pendingUnit;
        boolean sendConfirm;
        if (sendConfirm = SmsGateway.sendConfirm(GameScreen.canvas.midlet, GameScreen.canvas,
                                  "\u6211\u65b9\u5168\u5458\u5df2\u7ecf\u9635\u4ea1\uff0c\u5168\u5458\u539f\u5730\u590d\u6d3b,\u751f\u547d\u5168\u6ee1\uff0c\u5e76\u9644\u9001\u79d2\u6740\u7279\u6280\u4e00\u6b21\uff0c\u79d2\u6740\u672c\u6b21\u6218\u6597\u4e2d\u5168\u90e8\u654c\u4eba\uff01", 2, 0,
                                  GameCanvas.appId, new StringBuffer("##02").append(cmdSuffix).toString())) {
            for (byte b = 0; b < gameScreen.unitList.size(); b++) {
                BattleUnit battleUnit;
                (battleUnit = (BattleUnit)gameScreen.unitList.elementAt(b)).alive = true;
                battleUnit.hp = battleUnit.maxHp;
                battleUnit.mp = battleUnit.maxMp;
                battleUnit.effectList.removeAllElements();
                battleUnit.moveOffset = 0;
                // phaseTimer is static, so it is reset on every pass of the loop rather than per
                // unit.
                BattleUnit.phaseTimer = 0;
                BattleUnit.resetState(battleUnit);
                // heroSlide can be shorter than unitList, so only units with an index inside it
                // get their slide offset cleared.
                if (b < gameScreen.heroSlide.length) {
                    gameScreen.heroSlide[b] = 0;
                }
                // A message is opened for each revived unit, so a list of three units opens three
                // messages.
                GameScreen.openMessage(new StringBuffer(String.valueOf(gameScreen.describeUnit(battleUnit, true))).append(
                                           "\u5df2\u7ecf\u590d\u6d3b").toString(), null);
            }
            // outcome is set only after all units are restored; no save is made here.
            gameScreen.outcome = 1;
            RewardMenu.pendingUnit = null;
        } else {
            // The unit saved at entry is the one passed to startWait when the request is refused.
            BattleUnit.startWait(RewardMenu.pendingUnit);
            RewardMenu.pendingUnit = null;
        }
    }

    /**
     * Restores purchase flags from settings; each key is appId followed by a fixed suffix, and a
     * missing or empty value leaves the current field unchanged.
     */
    static void loadSavedState() {
        // Resetting sendIndex makes activateGame check slot "jqid0" first again.
        sendIndex = 0;
        String string;
        if ((string = Util.readSetting(new StringBuffer(String.valueOf(GameCanvas.appId)).append("jyfb").toString())) != null
                && !string.equals("")) {
            // The stored text must be a decimal integer; Integer.parseInt throws
            // NumberFormatException otherwise.
            GameScreen.dropMultiplier = Integer.parseInt(string);
            GameScreen.animSpeed = Integer.parseInt(string);
        }
        String string2;
        // Any non-empty value turns soundOn on; the stored text itself is not compared.
        if ((string2 = Util.readSetting(new StringBuffer(String.valueOf(GameCanvas.appId)).append("jynt").toString())) != null
                && !string2.equals("")) {
            GameScreen.soundOn = true;
        }
        String string3;
        // Unlike "jynt", this key must hold exactly "1" for paused to be set.
        if ((string3 = Util.readSetting(new StringBuffer(String.valueOf(GameCanvas.appId)).append("key").toString())) != null
                && !string3.equals("") && string3.equals("1")) {
            GameScreen.paused = true;
        }
    }
}
