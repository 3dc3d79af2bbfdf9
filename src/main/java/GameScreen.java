import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game itself: the walkable map, the party, the message box and the state stack, the battle hold
 * and the drawing helpers that every screen shares. GameCanvas forwards its frames and keys here.
 */
public class GameScreen implements Renderable {

    // ==== core ====
    static final int MAP = 2;
    static final int MENU = 3;
    static GameCanvas canvas;
    static Random random = new Random();
    static int state;
    static int frame;
    // Volume 0..100 (0 = music off), the state options returns to, and the opening animation of
    // the framed screens.
    static int mode;
    static int counter;
    static int drawMode;
    // What the loading screen leads to: 5 the main menu, 6 the map after world-map travel.
    static int lastScene;
    static String message;
    static String title;
    static SoundPlayer soundPlayer;
    static Image arrowImage2;
    static Image cursorImage;
    static Image scrollImage;
    // A yes/no prompt was answered yes; the key that asked is delivered again.
    static boolean confirmPending;
    static boolean menuVisible;
    // The state stack: "<state>@<arg>" strings, pushed before a screen opens another.
    static Vector logLines = new Vector();
    static int loadingProgress;
    private static int lastKey;
    private static String[] messageLines;
    // The script step that asked a yes/no question, resumed on yes.
    private static GameEvent askEvent;
    private static int menuIndex;
    private static final String[] MENU_LABELS = {"\u7269\u54c1", "\u5b58\u6863", "\u5730\u56fe", "\u589e\u503c", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u8fd4\u56de"};
    MapData map;
    Actor2 player;
    // The party: BattleUnit heroes.
    Vector unitList = new Vector();
    Vector entries2 = new Vector();
    Vector actorList = new Vector();
    boolean visible = true;
    Image arrowImage;
    Image tileImage;
    int posX;
    int cursorX;
    int cursorY;
    int mapId;
    boolean noEncounter;
    private Animation[] animations;

    public GameScreen(GameCanvas canvas) {
    }

    /**
     * The images every screen shares, loaded once at start.
     */
    static void loadCommonImages() {
        arrowImage2 = Util.loadImage(arrowImage2, "/ui/arrow2.png");
        cursorImage = Util.loadImage(cursorImage, "/ui/cursor.png");
        scrollImage = Util.loadImage(scrollImage, "/ui/scroll.png");
    }

    /**
     * Fills Constants.points from /option/mappoint.txt: @count=N, then one line a point,
     * @point|@name=|@x=|@y=|@labelX=|@labelY=|@mapId=|@mapX=|@mapY=|@dir=.
     */
    static void loadMapPoints(GameCanvas reader) {
        String s = reader.readText("/option/mappoint.txt");
        int at = s.indexOf("\r\n");
        Constants.points = new MapPoint[Integer.parseInt(MapData.value(s, "@count=", 0))];
        for (int i = 0; i < Constants.points.length; i++) {
            at = s.indexOf("@point|", at);
            String line = s.substring(at, s.indexOf("\r\n", at));
            at += line.length();
            MapPoint point = new MapPoint();
            point.name = field(line, "@name=");
            point.x = Integer.parseInt(field(line, "@x="));
            point.y = Integer.parseInt(field(line, "@y="));
            point.labelX = (short) Integer.parseInt(field(line, "@labelX="));
            point.labelY = (short) Integer.parseInt(field(line, "@labelY="));
            point.mapId = Integer.parseInt(field(line, "@mapId="));
            point.mapX = Integer.parseInt(field(line, "@mapX="));
            point.mapY = Integer.parseInt(field(line, "@mapY="));
            point.entryDir = Integer.parseInt(field(line, "@dir="));
            Constants.points[i] = point;
        }
    }

    private static String field(String line, String key) {
        int start = line.indexOf(key) + key.length();
        int end = line.indexOf('|', start);
        return line.substring(start, end == -1 ? line.length() : end);
    }

    /**
     * A new game: the three heroes, empty bags, the first two world-map points open, and the town.
     */
    final void newGame() {
        unitList = new Vector();
        for (int kind = 0; kind < 3; kind++) {
            BattleUnit unit = new BattleUnit(this, kind);
            unit.kind = kind;
            BattleUnit.initSkillSlots(unit);
            BattleUnit.setLevel(unit, 1, true);
            unitList.addElement(unit);
        }
        itemLists = new Vector[Weapon.chapters.length];
        for (int i = 0; i < itemLists.length; i++) {
            itemLists[i] = new Vector();
        }
        flags2 = new boolean[Constants.points.length];
        flags2[0] = true;
        flags2[1] = true;
        achievementUnlocked = new boolean[GameData.achievements.length];
        gold = 500;
        logLines.removeAllElements();
        this.loadMap(0, 9 * MapData.tileHeight, 7 * MapData.tileWidth, 2);
        for (int i = 1; i < unitList.size(); i++) {
            this.spawnWalker(i, this.cursorX, this.cursorY, this.player.facing, 0);
        }
        state = MAP;
    }

    /**
     * Loads a map and puts the player at the pixel (col, row), facing dir; the followers stand on
     * the player.
     */
    final void loadMap(int mapId, int row, int col, int dir) {
        this.mapId = mapId;
        this.map = new MapData(canvas, mapId);
        this.caption = MapData.names[mapId];
        this.tileImage = Util.loadImage(null, this.map.tileset);
        this.arrowImage = Util.loadImage(this.arrowImage, "/ui/arrow.png");
        this.cursorX = col;
        this.cursorY = row;
        if (this.player == null) {
            this.player = new Actor2(this, col, row, 0, 0);
        }
        this.player.tileX = col;
        this.player.tileY = row;
        this.player.facing = dir;
        this.player.paths.removeAllElements();
        for (int i = 0; i < this.entries2.size(); i++) {
            Actor2 walker = (Actor2) this.entries2.elementAt(i);
            walker.tileX = col;
            walker.tileY = row;
            walker.paths.removeAllElements();
        }
        this.actorList.removeAllElements();
        for (int i = 0; i < this.map.men.size(); i++) {
            String line = (String) this.map.men.elementAt(i);
            int[] at = new int[4];
            int start = 0;
            for (int j = 0; j < 4; j++) {
                int end = line.indexOf('|', start);
                at[j] = Integer.parseInt(line.substring(start, end));
                start = end + 1;
            }
            Actor2 man = new Actor2(this, at[1] * MapData.tileWidth, at[2] * MapData.tileHeight, at[0], i);
            man.facing = at[3];
            man.event = parseScript(line.substring(start));
            this.actorList.addElement(man);
        }
        this.visible = true;
    }

    /**
     * A script is steps separated by ';', each "kind" or "kind=argument".
     */
    static GameEvent parseScript(String text) {
        Vector steps = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(';', start);
            if (end == -1) {
                end = text.length();
            }
            steps.addElement(text.substring(start, end));
            start = end + 1;
        }
        GameEvent[] script = new GameEvent[steps.size()];
        for (int i = 0; i < script.length; i++) {
            String step = (String) steps.elementAt(i);
            int eq = step.indexOf('=');
            String kind = eq == -1 ? step : step.substring(0, eq);
            GameEvent event = new GameEvent();
            event.text = eq == -1 ? "" : step.substring(eq + 1);
            event.type = indexOf(STEP_KINDS, kind);
            if (event.type != 0 && event.text.length() > 0 && event.text.charAt(0) <= '9') {
                event.args = MapData.numbers(event.text);
            }
            event.script = script;
            event.index = i;
            script[i] = event;
        }
        return script[0];
    }

    private static final String[] STEP_KINDS = {"say", "ask", "shop", "itemshop", "enhance", "craft", "fight", "activate", "chest", "world", "end", "open", "stop", "jump"};

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs a script from one step until a step opens a screen; the step after it waits in
     * pendingEvent and runs when the map is back.
     */
    static void enterPhase28(GameEvent event) {
        GameScreen game = canvas.game;
        logLines.removeAllElements();
        state = MAP;
        pendingEvent = null;
        lastTask = null;
        while (event != null && state == MAP) {
            GameEvent next = event.index + 1 < event.script.length ? event.script[event.index + 1] : null;
            pendingEvent = next;
            lastTask = next;
            switch (event.type) {
                case 0:
                    openMessage(event.text, null);
                    break;
                case 1:
                    if (confirmPending) {
                        confirmPending = false;
                    } else {
                        askEvent = event;
                        showConfirm(event.text);
                    }
                    break;
                case 2:
                    game.openShop();
                    break;
                case 3:
                    game.openItemShop();
                    break;
                case 4:
                    game.openEnhance();
                    break;
                case 5:
                    game.openCraft();
                    break;
                case 6:
                    game.startBattle(event.args, true);
                    break;
                case 7:
                    game.cooldownA = event.args[0];
                    game.cooldownB = event.args[1];
                    pendingEvent = event;
                    RewardMenu.activateGame(game, 2);
                    return;
                case 8:
                    game.openChest(event);
                    break;
                case 9:
                    Constants.open(game, game.posX, 0, 1, 0, MAP);
                    break;
                case 10:
                    game.endGame();
                    return;
                case 11:
                    flags2[event.args[0]] = true;
                    break;
                case 12:
                    next = null;
                    break;
                case 13:
                    next = event.script[event.args[0]];
                    break;
            }
            if (state == MAP) {
                event = next;
            } else {
                pendingEvent = next;
                lastTask = next;
                return;
            }
        }
        pendingEvent = null;
        lastTask = null;
    }

    /**
     * A chest: args = the key item id, then the item inside and its count. It opens with the key
     * item (used up) or with the lockpick skill; otherwise the lockpick is offered.
     */
    final void openChest(GameEvent event) {
        int key = event.args[0];
        Weapon held = findItemById(getItemVector(Weapon.getChapterIndex(key, this)), key);
        if (held != null || paused) {
            if (held != null) {
                removeItem(held);
            }
            Weapon found = moveFromStash(event.args[1]);
            found.grade = event.args[2];
            addItem(found);
            event.script[event.index] = new GameEvent();
            event.script[event.index].script = event.script;
            event.script[event.index].index = event.index;
            event.script[event.index].type = 0;
            event.script[event.index].text = "\u7bb1\u5b50\u662f\u7a7a\u7684";
            openMessage("\u83b7\u5f97 " + Weapon.getDisplayName(event.args[1], this) + " x" + event.args[2], null);
        } else if (confirmPending) {
            confirmPending = false;
            RewardMenu.learnLockpick(this);
        } else {
            askEvent = event;
            showConfirm("\u5b9d\u7bb1\u4e0a\u9501\u4e86\uff0c\u662f\u5426\u5b66\u4e60\u5999\u624b\u7a7a\u7a7a\uff1f");
        }
    }

    /**
     * The end of the story: the credits roll over the main menu's screen, then the menu.
     */
    final void endGame() {
        MainMenu menu = MainMenu.getInstance(canvas);
        MainMenu.textLines = Util.wrapText(canvas.readText("/credits.txt"), canvas.getWidth() - 10, GameCanvas.font.stringWidth("\u4e00"));
        MainMenu.scrollIndex = 0;
        logLines.removeAllElements();
        canvas.current = menu;
        menu.startCredits();
    }

    static void releaseGame() {
        logLines.removeAllElements();
        pendingEvent = null;
        Constants.instance = null;
    }

    /**
     * A follower of the party, standing at (x, y); type is the hero it shows.
     */
    final void spawnWalker(int type, int x, int y, int dir, int zero) {
        Actor2 walker = new Actor2(this, x, y, type, this.entries2.size() + 1);
        walker.facing = dir;
        this.entries2.addElement(walker);
    }

    // --- frames ---

    public final void onEnter() {
    }

    public final void onKeyReleased(int keyCode) {
    }

    public final void release() {
    }

    public final void update() {
        frame++;
        switch (state) {
            case MAP:
                this.updateMap();
                break;
            case 72:
                Constants.instance.update();
                break;
            case 5:
            case 6:
                break;
            case 16:
            case 19:
            case 88:
                this.updateBattle();
                break;
        }
    }

    public final void paint(Graphics g) {
        int shown = state;
        if (shown == 7 || shown == 8 || shown == 15) {
            shown = logLines.size() > 0 ? stateOf((String) logLines.lastElement()) : MAP;
        }
        switch (shown) {
            case 72:
                Constants.instance.paint(g);
                break;
            case 16:
            case 19:
            case 88:
                this.paintBattle(g);
                break;
            case 5:
            case 6:
                this.paintPanel(g);
                break;
            case 78:
                this.paintMap(g);
                MainMenu.drawHelpScreen(g);
                break;
            case 79:
                this.paintMap(g);
                MainMenu.drawAboutScreen(g);
                break;
            case 80:
                this.paintMap(g);
                MainMenu.drawMusicScreen(g);
                break;
            case 84:
                this.paintMap(g);
                RewardMenu.drawMenu(g);
                break;
            case 123:
                MainMenu.drawSaveScreen(g);
                break;
            case MENU:
                this.paintMap(g);
                this.paintGameMenu(g);
                break;
            default:
                this.paintMap(g);
                break;
        }
        if (state == 7 || state == 8) {
            drawMessageBox(g);
        } else if (state == 15) {
            this.drawLoading(g);
        }
    }

    private static int stateOf(String entry) {
        return Integer.parseInt(entry.substring(0, entry.indexOf('@')));
    }

    public final void onKeyPressed(int key) {
        lastKey = key;
        switch (state) {
            case MAP:
                this.mapKey(key);
                break;
            case MENU:
                this.menuKey(key);
                break;
            case 72:
                Constants.instance.handleKey(key);
                break;
            case 5:
            case 6:
                this.panelKey(key);
                break;
            case 16:
            case 19:
            case 88:
                this.battleKey(key);
                break;
            case 78:
                MainMenu.handleHelpKey(key);
                break;
            case 79:
                MainMenu.handleAboutKey(key);
                break;
            case 80:
                MainMenu.handleOptionsKey(key);
                break;
            case 84:
                RewardMenu.handleKey(key, this);
                break;
            case 123:
                this.handleSaveKey(key);
                break;
        }
    }

    // --- the walkable map ---

    private void updateMap() {
        if (pendingEvent != null && this.player.paths.size() == 0) {
            enterPhase28(pendingEvent);
            return;
        }
        boolean moving = this.player.paths.size() > 0;
        Actor2.step(this.player);
        for (int i = 0; i < this.entries2.size(); i++) {
            Actor2.step((Actor2) this.entries2.elementAt(i));
        }
        this.cursorX = this.player.tileX;
        this.cursorY = this.player.tileY;
        if (moving && this.player.paths.size() == 0) {
            this.arrive();
        }
    }

    /**
     * The player has reached a tile: an exit opens the world map, a field may start a battle.
     */
    private void arrive() {
        int value = this.map.valueAt(this.cursorX, this.cursorY);
        if (value == 3) {
            Constants.open(this, this.posX, 0, 1, 0, MAP);
        } else if (value == 2 && this.map.monsters != null && !(soundOn && this.noEncounter)
                && Util.randomInt(random, 6) == 0) {
            int count = 1 + Util.randomInt(random, 3);
            int[] kinds = new int[count];
            for (int i = 0; i < count; i++) {
                kinds[i] = this.map.monsters[Util.randomInt(random, this.map.monsters.length)];
            }
            this.startBattle(kinds, false);
        }
    }

    private void mapKey(int key) {
        if (this.player.paths.size() > 0) {
            return;
        }
        int dx = 0;
        int dy = 0;
        switch (key) {
            case -1:
            case 50:
                dy = -1;
                this.player.facing = 0;
                break;
            case -2:
            case 56:
                dy = 1;
                this.player.facing = 2;
                break;
            case -3:
            case 52:
                dx = -1;
                this.player.facing = -1;
                break;
            case -4:
            case 54:
                dx = 1;
                this.player.facing = 1;
                break;
            case -5:
            case 53:
                this.talk();
                return;
            case -6:
            case -7:
                logLines.addElement(state + "@0");
                menuIndex = 0;
                state = MENU;
                return;
            case 51:
                if (soundOn) {
                    this.noEncounter = !this.noEncounter;
                    openMessage(this.noEncounter ? "\u4e0d\u9047\u654c\u5df2\u5f00\u542f" : "\u4e0d\u9047\u654c\u5df2\u5173\u95ed", null);
                } else {
                    RewardMenu.enableNoEncounter(this);
                }
                return;
            default:
                return;
        }
        int x = this.cursorX + dx * MapData.tileWidth;
        int y = this.cursorY + dy * MapData.tileHeight;
        if (this.isBlocked(x, y, MapData.tileWidth, MapData.tileHeight, this.player) != 0) {
            return;
        }
        // Each follower walks to where the one before it stands.
        int leaderX = this.cursorX;
        int leaderY = this.cursorY;
        for (int i = 0; i < this.entries2.size(); i++) {
            Actor2 walker = (Actor2) this.entries2.elementAt(i);
            int[][] path = new PathFinder(this, walker).findPath(walker.tileX / MapData.tileWidth, walker.tileY / MapData.tileHeight, leaderX / MapData.tileWidth, leaderY / MapData.tileHeight);
            walker.paths.removeAllElements();
            for (int j = 0; path != null && j < path.length; j++) {
                walker.paths.addElement(new int[] {path[j][0] * MapData.tileWidth, path[j][1] * MapData.tileHeight});
            }
            leaderX = walker.tileX;
            leaderY = walker.tileY;
        }
        this.player.paths.addElement(new int[] {x, y});
    }

    /**
     * Fire facing a person runs that person's script.
     */
    private void talk() {
        int x = this.cursorX + (this.player.facing == 1 ? MapData.tileWidth : this.player.facing == -1 ? -MapData.tileWidth : 0);
        int y = this.cursorY + (this.player.facing == 2 ? MapData.tileHeight : this.player.facing == 0 ? -MapData.tileHeight : 0);
        for (int i = 0; i < this.actorList.size(); i++) {
            Actor2 man = (Actor2) this.actorList.elementAt(i);
            if (man.tileX == x && man.tileY == y && man.event != null) {
                man.facing = this.player.facing == 2 ? 0 : this.player.facing == 0 ? 2 : -this.player.facing;
                enterPhase28(man.event);
                return;
            }
        }
    }

    /**
     * 0 when the rectangle is free: inside the map, on no wall and on no person.
     */
    final int isBlocked(int px, int py, int w, int h, Unit unit) {
        if (this.map.valueAt(px, py) == 1 || this.map.valueAt(px + w - 1, py + h - 1) == 1) {
            return 1;
        }
        for (int i = 0; i < this.actorList.size(); i++) {
            Unit man = (Unit) this.actorList.elementAt(i);
            if (man != unit && rectsOverlap(px, py, w, h, man.tileX, man.tileY, MapData.tileWidth, MapData.tileHeight)) {
                return 2;
            }
        }
        return 0;
    }

    final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * The walk animation of a unit: the player and followers show their hero, people their sprite.
     */
    final Animation getAnimation(Unit unit) {
        if (this.animations == null) {
            this.animations = new Animation[GameData.mapMen.length];
        }
        int sprite = unit == this.player || this.entries2.contains(unit) ? unit.type : GameData.men[unit.type].mapManId;
        if (this.animations[sprite] == null) {
            this.animations[sprite] = new Animation(GameData.mapMen[sprite].src);
        }
        return this.animations[sprite];
    }

    private void paintMap(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (this.map == null) {
            return;
        }
        int offX = Math.min(0, Math.max(w - this.map.width * MapData.tileWidth, w / 2 - this.cursorX));
        int offY = Math.min(0, Math.max(h - this.map.height * MapData.tileHeight, h / 2 - this.cursorY));
        int columns = this.tileImage.getWidth() / MapData.tileWidth;
        for (int r = 0; r < this.map.height; r++) {
            for (int c = 0; c < this.map.width; c++) {
                int tile = this.map.tiles[r][c];
                Util.drawRegion(g, this.tileImage, tile % columns * MapData.tileWidth, tile / columns * MapData.tileHeight, MapData.tileWidth, MapData.tileHeight, 0, offX + c * MapData.tileWidth, offY + r * MapData.tileHeight, 0);
            }
        }
        for (int i = 0; i < this.actorList.size(); i++) {
            this.drawWalker(g, (Unit) this.actorList.elementAt(i), offX, offY);
        }
        for (int i = this.entries2.size() - 1; i >= 0; i--) {
            this.drawWalker(g, (Unit) this.entries2.elementAt(i), offX, offY);
        }
        this.drawWalker(g, this.player, offX, offY);
        g.setColor(0xffffff);
        g.drawString(this.caption, 2, 2, 0);
    }

    private void drawWalker(Graphics g, Unit unit, int offX, int offY) {
        Animation.playAnimation(this.getAnimation(unit), g, offX + unit.tileX + MapData.tileWidth / 2, offY + unit.tileY + MapData.tileHeight, unit.animIndex, unit.animTick, Util.facingIndex(unit.facing));
    }

    // --- the in-game menu ---

    private void paintGameMenu(Graphics g) {
        int height = GameCanvas.font.getHeight() + 4;
        int w = 100;
        int h = MENU_LABELS.length * height + 20;
        int x = canvas.getWidth() - w >> 1;
        int y = canvas.getHeight() - h >> 1;
        drawScrollFrame(g, x, y, w, h);
        for (int i = 0; i < MENU_LABELS.length; i++) {
            int color = i == menuIndex ? 0xffff00 : 0xffffff;
            drawOutlinedText(g, MENU_LABELS[i], x + (w - GameCanvas.font.stringWidth(MENU_LABELS[i]) >> 1), y + 10 + i * height, color, 0);
        }
        drawCorners(g, true, true);
    }

    private void menuKey(int key) {
        switch (key) {
            case -1:
            case 50:
                menuIndex = (menuIndex + MENU_LABELS.length - 1) % MENU_LABELS.length;
                return;
            case -2:
            case 56:
                menuIndex = (menuIndex + 1) % MENU_LABELS.length;
                return;
            case -7:
                popCommand();
                return;
            case -5:
            case -6:
            case 53:
                break;
            default:
                return;
        }
        popCommand();
        switch (menuIndex) {
            case 0:
                this.openInventory();
                break;
            case 1:
                this.openSaveMenu();
                break;
            case 2:
                Constants.open(this, this.posX, 0, 0, 0, MAP);
                break;
            case 3:
                RewardMenu.resetMenu();
                break;
            case 4:
                MainMenu.openOptions(state);
                break;
            case 5:
                MainMenu.loadHelp(canvas);
                break;
        }
    }

    // --- the state stack, messages and loading ---

    static void popCommand() {
        if (logLines.size() == 0) {
            state = MAP;
            return;
        }
        String entry = (String) logLines.lastElement();
        logLines.removeElementAt(logLines.size() - 1);
        state = stateOf(entry);
    }

    /**
     * A message box over the current screen; any key closes it and returns.
     */
    static void openMessage(String text, String caption) {
        logLines.addElement(state + "@0");
        message = text;
        title = caption;
        messageLines = null;
        state = 7;
    }

    /**
     * A yes/no box: the left soft key or fire answers yes, which sets confirmPending and delivers
     * the key that asked again; the right soft key answers no.
     */
    static void showConfirm(String text) {
        openMessage(text, null);
        state = 8;
    }

    static void messageKey(int key) {
        if (state == 7) {
            popCommand();
            return;
        }
        if (key == -6 || key == -5 || key == 53) {
            popCommand();
            confirmPending = true;
            if (askEvent != null) {
                GameEvent event = askEvent;
                askEvent = null;
                enterPhase28(event);
            } else {
                canvas.current.onKeyPressed(lastKey);
            }
        } else if (key == -7) {
            popCommand();
            confirmPending = false;
            if (askEvent != null) {
                askEvent = null;
                pendingEvent = null;
                lastTask = null;
            }
        }
    }

    static void updateMessage() {
    }

    static void ensureReady() {
    }

    static void drawMessageBox(Graphics g) {
        int w = canvas.getWidth() - 20;
        int lineHeight = GameCanvas.font.getHeight();
        if (messageLines == null) {
            messageLines = Util.wrapText(message, w - 20, GameCanvas.font.stringWidth("\u4e00"));
        }
        int h = messageLines.length * lineHeight + 20;
        int x = 10;
        int y = canvas.getHeight() - h >> 1;
        drawDialogBox(g, x, y, w, h, true);
        g.setColor(0xffffff);
        for (int i = 0; i < messageLines.length; i++) {
            Util.drawText(g, messageLines[i], x + 10, y + 10 + i * lineHeight, 0, GameCanvas.font);
        }
        drawCorners(g, state == 8, true);
    }

    /**
     * The loading screen; when the bar is full it leads to the main menu (lastScene 5) or to the
     * map.
     */
    static void enterLoading(boolean unused) {
        loadingProgress = 0;
        state = 15;
    }

    static void updateLoading() {
        loadingProgress += 25;
        if (loadingProgress >= 100) {
            state = lastScene == 5 ? 21 : MAP;
        }
    }

    final void drawLoading(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);
        g.drawRect(20, h / 2, w - 40, 8);
        g.fillRect(20, h / 2, (w - 40) * Math.min(loadingProgress, 100) / 100, 8);
        g.drawString("Loading...", w / 2, h / 2 - 20, Graphics.TOP | Graphics.HCENTER);
    }

    // --- things the world map asks of the game ---

    final void markDone(int key) {
    }

    static void refreshScreen() {
    }

    final void waitForScreenReady() {
    }

    static void setIdle() {
        GameScreen game = canvas.game;
        Actor2.setDirection(game.player);
        game.player.paths.removeAllElements();
        game.actorList.removeAllElements();
        game.loadMap(game.mapId, game.cursorY, game.cursorX, game.player.facing);
    }

    final void resetRound() {
    }

    final boolean promptEvolve() {
        return false;
    }

    final void showMaxLevelMessage() {
    }

    final void buildView() {
    }

    final void releaseBuffers(boolean all) {
        this.animations = null;
    }

    static void clearAnimationCache() {
    }

    /**
     * A pixel position aligned to the tile grid.
     */
    static int snapToGridX(int x) {
        return x / MapData.tileWidth * MapData.tileWidth;
    }

    static int snapToGridY(int y) {
        return y / MapData.tileHeight * MapData.tileHeight;
    }

    // --- shared drawing ---

    static void drawScrollFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x3a2410);
        g.fillRect(x, y, w, h);
        g.setColor(0xc8a050);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    static void drawDialogBox(Graphics g, int x, int y, int w, int h, boolean border) {
        g.setColor(0x1a2a4a);
        g.fillRect(x, y, w, h);
        if (border) {
            g.setColor(0xe0d090);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    static void drawBox(Graphics g, int x, int y, int w, int h) {
        drawDialogBox(g, x, y, w, h, true);
    }

    static void drawBox(Graphics g, int x, int y, int w, int h, boolean border) {
        drawDialogBox(g, x, y, w, h, border);
    }

    static void drawInfoBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x24344e);
        g.fillRect(x, y, w, h);
        g.setColor(0x8090a0);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * The soft-key marks in the bottom corners: confirm on the left, back on the right.
     */
    static void drawCorners(Graphics g, boolean left, boolean right) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int fh = GameCanvas.font.getHeight();
        if (left) {
            drawOutlinedText(g, "\u786e\u5b9a", 2, h - fh - 2, 0xffffff, 0);
        }
        if (right) {
            drawOutlinedText(g, "\u8fd4\u56de", w - GameCanvas.font.stringWidth("\u8fd4\u56de") - 2, h - fh - 2, 0xffffff, 0);
        }
    }

    static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outline) {
        g.setFont(GameCanvas.font);
        g.setColor(outline);
        g.drawString(text, x - 1, y, 0);
        g.drawString(text, x + 1, y, 0);
        g.drawString(text, x, y - 1, 0);
        g.drawString(text, x, y + 1, 0);
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }
    // ==== end core ====

    // ==== save ====
    // Save slots: chapterIdx is the slot (0..2, 2 also takes the autosave); an empty name is an
    // empty slot. State 123 is the in-game slot list that openSaveMenu opens.
    static int chapterIdx;
    static String[] saveNames = {"", "", ""};
    static boolean[] flags2;
    static int[] slotIndices = new int[5];
    static int frameCounter;
    static int frameCount;
    static int scale;
    static int debugLevel;
    static boolean[] achievementUnlocked;
    // Paid extras owned: soundOn = no encounters, paused = lockpick. loading is raised after a
    // payment or a heal.
    static boolean soundOn;
    static boolean paused;
    static boolean loading;
    // The script step to resume after a panel or a paid prompt.
    static GameEvent pendingEvent;
    static GameEvent lastTask;
    // Texts restored from the saved "<id>*<text>" entries, keyed by id.
    static java.util.Hashtable slotRanges = new java.util.Hashtable();
    boolean active2;
    boolean hasPassed;
    boolean changed;
    boolean finished2;
    int battleType;
    int pageIndex;
    int exp;
    int tileA;
    int selectedIndex2;
    int[] fieldCoords = new int[4];
    int[] flags = new int[64];
    String nameB = "";
    String footerText = "";
    String bannerText = "";
    String logText = "";
    // Where the party is, for the slot name: the current map's name.
    String caption = "";
    Vector itemQueue = new Vector();
    Vector effectList = new Vector();
    Vector entries = new Vector();
    Vector activeTasks = new Vector();
    Vector branchTasks = new Vector();
    Vector bagList = new Vector();
    // Saving is refused while this holds actors.
    Vector allActorsB;
    // The two script steps activateGame continues at: paid, unpaid.
    int cooldownA;
    int cooldownB;

    /**
     * Loads save slot `slot` (GameCanvas.nextState 10) in the order GameSaver.save writes it. Leaves
     * mapId, posX, cursorX/cursorY and player.facing set and the walkers respawned in entries2; the
     * caller then loads the map. Returns false when the slot has no record.
     */
    boolean loadSlot(int slot) {
        GameSaver saver = new GameSaver(this, canvas);
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(GameCanvas.appId + "Game" + slot, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            saver.input = new java.io.ByteArrayInputStream(record);
            saver.reader = new java.io.DataInputStream(saver.input);
        } catch (Exception e) {
            System.out.println(e.toString());
            return false;
        }
        chapterIdx = slot;
        // The loaders append to these.
        itemQueue.removeAllElements();
        effectList.removeAllElements();
        entries.removeAllElements();
        activeTasks.removeAllElements();
        branchTasks.removeAllElements();
        entries2.removeAllElements();
        slotRanges.clear();
        // Restores the paid extras and resets sendIndex, which loadGameInfo then reads back.
        RewardMenu.loadSavedState();
        saver.loadGameInfo();
        saver.loadTasks(true);
        saver.loadTasks(false);
        for (int i = 0; i < saver.mode; ++i) {
            itemLists[i] = saver.loadItems();
        }
        unitList = saver.loadMonsters();
        bagList = saver.loadMonsters();
        return true;
    }

    /**
     * Opens the in-game slot list, state 123: painted by MainMenu.drawSaveScreen like state 122,
     * keys go to handleSaveKey. "state@0" goes on logLines so popCommand comes back.
     */
    void openSaveMenu() {
        logLines.addElement(state + "@0");
        state = 123;
    }

    /** State 123 keys: up/down pick a slot, fire saves into it, -7 goes back. */
    void handleSaveKey(int keyCode) {
        // As in state 122, any key restarts the selected name's scroll.
        MainMenu.tick = 0;
        switch (keyCode) {
            case -1:
            case -3:
            case 50:
            case 52:
                if (--chapterIdx < 0) {
                    chapterIdx = 2;
                }
                break;
            case -2:
            case -4:
            case 54:
            case 56:
                if (++chapterIdx > 2) {
                    chapterIdx = 0;
                }
                break;
            case -6:
            case -5:
            case 53:
                saveNames[chapterIdx] = "\u624b\u52a8\u5b58\u6863:&#" + caption + "/&  " + getDate() + "  " + getTime();
                new GameSaver(this, canvas).save(true);
                popCommand();
                openMessage("\u4fdd\u5b58\u5b8c\u6bd5", null);
                break;
            case -7:
                popCommand();
                break;
        }
    }

    /** Today as yyyy-mm-dd, for slot names. */
    static String getDate() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        int month = now.get(java.util.Calendar.MONTH) + 1;
        int day = now.get(java.util.Calendar.DAY_OF_MONTH);
        return now.get(java.util.Calendar.YEAR) + "-" + (month < 10 ? "0" : "") + month + "-" + (day < 10 ? "0" : "") + day;
    }

    /** The time as hh:mm, for slot names. */
    static String getTime() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        int hour = now.get(java.util.Calendar.HOUR_OF_DAY);
        int minute = now.get(java.util.Calendar.MINUTE);
        return (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
    }

    /** Puts back one saved "<id>*<text>" entry. */
    static void loadSlotRanges(int id, String text) {
        slotRanges.put(new Integer(id), text);
    }

    /** Raises every party member one level (RewardMenu calls it three times for "+3 levels"). */
    void reviveWaitingMembers() {
        for (int i = 0; i < unitList.size(); ++i) {
            BattleUnit.advanceTurn((BattleUnit) unitList.elementAt(i));
        }
    }

    /** Continues event's script at step paidStep when paid, else at step unpaidStep. */
    void branchTo(int paidStep, int unpaidStep, GameEvent event, boolean paid) {
        enterPhase28(event.script[paid ? paidStep : unpaidStep]);
    }
    // ==== end save ====

    // ==== battle ====
    // ==== end battle ====

    // ==== items ====
    // ==== end items ====
}
