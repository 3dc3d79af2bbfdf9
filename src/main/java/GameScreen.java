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

    static final int MAP = 2;
    static final int MENU = 3;
    static GameCanvas canvas;
    static Random random = new Random();
    static int state;
    static int frame;
    // Volume 0..100 (0 = music off), the state options returns to, and the opening animation of
    // the framed screens.
    static int volume;
    static int optionsReturnState;
    static int drawMode;
    // What the loading screen leads to: 5 the main menu, 6 the map after world-map travel.
    static int lastScene;
    static String message;
    static SoundPlayer soundPlayer;
    static Image arrowImage2;
    static Image cursorImage;
    static Image scrollImage;
    // A yes/no prompt was answered yes; the key that asked is delivered again.
    static boolean confirmPending;
    static boolean menuVisible;
    // The state stack: "<state>@<arg>" strings, pushed before a screen opens another.
    static Vector stateStack = new Vector();
    static int loadingProgress;
    // Messages waiting for the map or the battle to be back, or for the shown one to close.
    static Vector messageQueue = new Vector();
    private static int lastKey;
    private static String[] messageLines;
    // The script step that asked a yes/no question, resumed on yes.
    private static GameEvent askEvent;
    private static int menuIndex;
    private static final String[] MENU_LABELS = {"\u7269\u54c1", "\u5b58\u6863", "\u5730\u56fe", "\u589e\u503c", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u8fd4\u56de"};
    MapData map;
    Walker player;
    // The party: BattleUnit heroes.
    Vector unitList = new Vector();
    Vector followers = new Vector();
    Vector actorList = new Vector();
    boolean visible = true;
    Image arrowImage;
    Image tileImage;
    int pointIndex;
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
     * Fills WorldMap.points from /option/mappoint.txt: @count=N, then one line a point,
     * @point|@name=|@x=|@y=|@labelX=|@labelY=|@mapId=|@mapX=|@mapY=|@dir=.
     */
    static void loadMapPoints(GameCanvas reader) {
        String s = reader.readText("/option/mappoint.txt");
        int at = s.indexOf("\r\n");
        WorldMap.points = new MapPoint[Integer.parseInt(MapData.value(s, "@count=", 0))];
        for (int i = 0; i < WorldMap.points.length; i++) {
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
            WorldMap.points[i] = point;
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
        openPoints = new boolean[WorldMap.points.length];
        openPoints[0] = true;
        openPoints[1] = true;
        achievementUnlocked = new boolean[GameData.achievements.length];
        gold = 500;
        reputation = 0;
        reputationSpent = 0;
        stateStack.removeAllElements();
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
            this.player = new Walker(this, col, row, 0, 0);
        }
        this.player.tileX = col;
        this.player.tileY = row;
        this.player.facing = dir;
        this.player.paths.removeAllElements();
        for (int i = 0; i < this.followers.size(); i++) {
            Walker walker = (Walker) this.followers.elementAt(i);
            walker.tileX = col;
            walker.tileY = row;
            walker.paths.removeAllElements();
        }
        this.buildView();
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

    private static final String[] STEP_KINDS = {"say", "ask", "shop", "itemshop", "enhance", "craft", "fight", "activate", "chest", "task", "end", "open", "stop", "done", "teach"};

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
    static void runScript(GameEvent event) {
        GameScreen game = canvas.game;
        stateStack.removeAllElements();
        state = MAP;
        pendingEvent = null;
        resumeEvent = null;
        while (event != null && state == MAP) {
            GameEvent next = event.index + 1 < event.script.length ? event.script[event.index + 1] : null;
            pendingEvent = next;
            resumeEvent = next;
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
                    game.giveTask(event.args[0]);
                    break;
                case 10:
                    game.endGame();
                    return;
                case 11:
                    openPoints[event.args[0]] = true;
                    break;
                case 12:
                    next = null;
                    break;
                case 13:
                    game.completeTask(event.args[0]);
                    break;
                case 14:
                    // The tutorial battle: fixed, with one free special.
                    game.startBattle(event.args, true);
                    game.battleRunning = true;
                    break;
            }
            if (state == MAP) {
                event = next;
            } else {
                pendingEvent = next;
                resumeEvent = next;
                return;
            }
        }
        pendingEvent = null;
        resumeEvent = null;
    }

    /**
     * Step "task=N": the party takes task N, Task.infos[N], unless it already holds it.
     */
    final void giveTask(int type) {
        if (this.findTask(type) == null) {
            Task task = new Task(this, type);
            task.accepted = true;
            this.activeTasks.addElement(task);
            openMessage("\u63a5\u53d7\u4efb\u52a1\uff1a" + Task.infos[type].name, null);
        }
    }

    /**
     * Step "done=N": a held task N that is not completed yet is completed and earns its reputation.
     */
    final void completeTask(int type) {
        Task task = this.findTask(type);
        if (task != null && !task.completed) {
            task.completed = true;
            reputation += Task.infos[type].sw;
            openMessage("\u5b8c\u6210\u4efb\u52a1\uff1a" + Task.infos[type].name + "\uff0c\u58f0\u671b+" + Task.infos[type].sw, null);
        }
    }

    private Task findTask(int type) {
        for (int i = 0; i < this.activeTasks.size(); i++) {
            if (((Task) this.activeTasks.elementAt(i)).typeId == type) {
                return (Task) this.activeTasks.elementAt(i);
            }
        }
        return null;
    }

    /**
     * A chest: args = the key item id, the item inside, its count and the flag that marks it
     * opened. It opens with the key item (used up) or with the lockpick skill; otherwise the
     * lockpick is offered.
     */
    final void openChest(GameEvent event) {
        int key = event.args[0];
        Weapon held = findItemById(getItemVector(Weapon.getChapterIndex(key, this)), key);
        if (this.flags[event.args[3]] != 0) {
            openMessage("\u7bb1\u5b50\u662f\u7a7a\u7684", null);
        } else if (held != null || paused) {
            if (held != null) {
                removeItem(held);
            }
            Weapon found = createItem(event.args[1]);
            found.grade = event.args[2];
            addItem(found);
            this.flags[event.args[3]] = 1;
            openMessage("\u83b7\u5f97 " + Weapon.getDisplayName(null, event.args[1], this) + " x" + event.args[2], null);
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
        stateStack.removeAllElements();
        canvas.current = menu;
        menu.startCredits();
        // startCredits clears the lines; they are filled before its fade ends.
        MainMenu.textLines = Util.wrapText(canvas.readText("/credits.txt"), canvas.getWidth() - 10, GameCanvas.font.stringWidth("\u4e00"));
        MainMenu.scrollIndex = 0;
    }

    static void releaseGame() {
        stateStack.removeAllElements();
        pendingEvent = null;
        WorldMap.instance = null;
    }

    /**
     * A follower of the party, standing at (x, y); type is the hero it shows.
     */
    final void spawnWalker(int type, int x, int y, int dir, int zero) {
        Walker walker = new Walker(this, x, y, type, this.followers.size() + 1);
        walker.facing = dir;
        this.followers.addElement(walker);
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
        if (state == MAP || state == 16) {
            nextMessage();
        }
        switch (state) {
            case MAP:
                this.updateMap();
                break;
            case 72:
                WorldMap.instance.update();
                break;
            case 16:
            case 19:
            case 88:
                this.updateBattle();
                break;
        }
    }

    public final void paint(Graphics g) {
        this.paintState(g, state, stateStack.size());
        if (state == 7 || state == 8) {
            drawMessageBox(g);
        } else if (state == 15) {
            this.drawLoading(g);
        }
    }

    /**
     * Paints one screen. A box or a menu over another screen paints that screen first: the one the
     * state stack names below depth.
     */
    private void paintState(Graphics g, int shown, int depth) {
        if (shown == 7 || shown == 8 || shown == 15 || shown == 84) {
            this.paintState(g, depth > 0 ? stateOf((String) stateStack.elementAt(depth - 1)) : MAP, depth - 1);
            if (shown == 84) {
                RewardMenu.drawMenu(g);
            }
            return;
        }
        switch (shown) {
            case 72:
                WorldMap.instance.paint(g);
                break;
            case 16:
            case 19:
            case 88:
                this.paintBattle(g);
                break;
            case ITEM_PANEL:
            case ITEM_TARGET:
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
                WorldMap.instance.handleKey(key);
                break;
            case ITEM_PANEL:
            case ITEM_TARGET:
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
            runScript(pendingEvent);
            return;
        }
        boolean moving = this.player.paths.size() > 0;
        Walker.step(this.player);
        for (int i = 0; i < this.followers.size(); i++) {
            Walker.step((Walker) this.followers.elementAt(i));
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
            WorldMap.open(this, this.pointIndex, 0, 1, 0, MAP);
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
                stateStack.addElement(state + "@0");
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
        for (int i = 0; i < this.followers.size(); i++) {
            Walker walker = (Walker) this.followers.elementAt(i);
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
            Walker man = (Walker) this.actorList.elementAt(i);
            if (man.tileX == x && man.tileY == y && man.event != null) {
                man.facing = this.player.facing == 2 ? 0 : this.player.facing == 0 ? 2 : -this.player.facing;
                runScript(man.event);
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
        int sprite = unit == this.player || this.followers.contains(unit) ? unit.type : GameData.men[unit.type].mapManId;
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
        for (int i = this.followers.size() - 1; i >= 0; i--) {
            this.drawWalker(g, (Unit) this.followers.elementAt(i), offX, offY);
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
            drawOutlinedText(g, MENU_LABELS[i], x + (w - GameCanvas.font.stringWidth(MENU_LABELS[i]) >> 1), y + 10 + i * height, i == menuIndex ? 0xffff00 : 0xffffff, 0);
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
                popState();
                return;
            case -5:
            case -6:
            case 53:
                break;
            default:
                return;
        }
        popState();
        switch (menuIndex) {
            case 0:
                this.openInventory();
                break;
            case 1:
                this.openSaveMenu();
                break;
            case 2:
                WorldMap.open(this, this.pointIndex, 0, 0, 0, MAP);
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

    static void popState() {
        if (stateStack.size() == 0) {
            state = MAP;
            return;
        }
        String entry = (String) stateStack.lastElement();
        stateStack.removeElementAt(stateStack.size() - 1);
        state = stateOf(entry);
    }

    /**
     * A message box over the current screen; any key closes it and returns.
     */
    static void openMessage(String text, String caption) {
        if (state == 7) {
            messageQueue.addElement(text);
            return;
        }
        stateStack.addElement(state + "@0");
        message = text;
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
            popState();
            nextMessage();
            return;
        }
        if (key == -6 || key == -5 || key == 53) {
            popState();
            confirmPending = true;
            if (askEvent != null) {
                GameEvent event = askEvent;
                askEvent = null;
                runScript(event);
            } else {
                canvas.current.onKeyPressed(lastKey);
            }
        } else if (key == -7) {
            popState();
            confirmPending = false;
            if (askEvent != null) {
                askEvent = null;
                pendingEvent = null;
                resumeEvent = null;
            }
        }
    }

    private static void nextMessage() {
        if (messageQueue.size() > 0) {
            String text = (String) messageQueue.elementAt(0);
            messageQueue.removeElementAt(0);
            openMessage(text, null);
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
            if (lastScene == 6) {
                canvas.game.buildView();
            }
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
        Walker.setDirection(game.player);
        game.player.paths.removeAllElements();
    }

    final void resetRound() {
    }

    final boolean promptEvolve() {
        return false;
    }

    final void showMaxLevelMessage() {
    }

    /**
     * Puts the map's people back: after loading and after the world map, which clears them.
     */
    final void buildView() {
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
            Walker man = new Walker(this, at[1] * MapData.tileWidth, at[2] * MapData.tileHeight, at[0], i);
            man.facing = at[3];
            man.event = parseScript(line.substring(start));
            this.actorList.addElement(man);
        }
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

    // Save slots: saveSlot is the current one (0..2, 2 also takes the autosave); an empty name is an
    // empty slot. State 123 is the in-game slot list that openSaveMenu opens.
    static int saveSlot;
    static String[] saveNames = {"", "", ""};
    static boolean[] openPoints;
    static int[] slotIndices = new int[5];
    static int frameCounter;
    static int frameCount;
    static int scale;
    static int hintKey;
    static boolean[] achievementUnlocked;
    // Paid extras owned: soundOn = no encounters, paused = lockpick. loading is raised after a
    // payment or a heal.
    static boolean soundOn;
    static boolean paused;
    static boolean loading;
    // The script step to resume after a panel or a paid prompt.
    static GameEvent pendingEvent;
    static GameEvent resumeEvent;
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
     * mapId, pointIndex, cursorX/cursorY and player.facing set and the walkers respawned in followers; the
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
        saveSlot = slot;
        // The loaders append to these.
        itemQueue.removeAllElements();
        effectList.removeAllElements();
        entries.removeAllElements();
        activeTasks.removeAllElements();
        branchTasks.removeAllElements();
        followers.removeAllElements();
        slotRanges.clear();
        // loadGameInfo sets the player's facing and reads as many achievement flags as the array holds.
        if (player == null) {
            player = new Walker(this, 0, 0, 0, 0);
        }
        achievementUnlocked = new boolean[GameData.achievements.length];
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
     * keys go to handleSaveKey. "state@0" goes on stateStack so popState comes back.
     */
    void openSaveMenu() {
        stateStack.addElement(state + "@0");
        state = 123;
    }

    /** State 123 keys: up/down or left/right pick a slot, fire saves into it, -7 goes back. */
    void handleSaveKey(int keyCode) {
        // As in state 122, any key restarts the selected name's scroll.
        MainMenu.tick = 0;
        switch (keyCode) {
            case -1:
            case -3:
            case 50:
            case 52:
                if (--saveSlot < 0) {
                    saveSlot = 2;
                }
                break;
            case -2:
            case -4:
            case 54:
            case 56:
                if (++saveSlot > 2) {
                    saveSlot = 0;
                }
                break;
            case -6:
            case -5:
            case 53:
                saveNames[saveSlot] = "\u624b\u52a8\u5b58\u6863:&#" + caption + "/&  " + getDate() + "  " + getTime();
                new GameSaver(this, canvas).save(true);
                popState();
                openMessage("\u4fdd\u5b58\u5b8c\u6bd5", null);
                break;
            case -7:
                popState();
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
    void levelUpAll() {
        for (int i = 0; i < unitList.size(); ++i) {
            BattleUnit.advanceTurn((BattleUnit) unitList.elementAt(i));
        }
    }

    /** Continues event's script at step paidStep when paid, else at step unpaidStep. */
    void branchTo(int paidStep, int unpaidStep, GameEvent event, boolean paid) {
        runScript(event.script[paid ? paidStep : unpaidStep]);
    }

    // Units per side, one row each.
    static int maxAttackers = 3;
    // A caption drawn over the battle while set.
    static String overlay;
    // Battle caches; an escape drops them.
    static Vector units;
    static Vector effects;
    static Vector labels;
    // The two sides: the party (drawn on the left, side -1) and the monsters (on the right, side 1).
    BattleUnit[] heroes;
    BattleUnit[] monsters;
    // The unit of the party side and the unit of the monster side taking part in the current
    // action; while a target is picked, enemyUnit is the unit under the cursor. effectUnits are
    // the targets of the current cast.
    BattleUnit playerUnit;
    BattleUnit enemyUnit;
    BattleUnit[] effectUnits;
    // The battle screen; RewardMenu reaches it as getRenderer().
    BattleScreen battleScreen;
    // Queued Actions, the frames between two of them, and the round's outcome: 0 fight on, 1 the
    // monsters are beaten, -1 the party is beaten.
    Vector actions = new Vector();
    int actionDelay;
    int outcome;
    boolean dragFlag;
    // 0 units slide in, 8 panel slides in, 1 commands, 9 panel slides out, 2 actions run,
    // 10 victory pose. phaseAfterSlide is the phase after 9.
    int attackPhase;
    int phaseAfterSlide;
    int panelOffset;
    int panelHeight;
    int turnCounter;
    // x of the party's column; the monsters' column is mirrored at width - columnX.
    int columnX;
    // Slide-in offsets per slot (monsters, party) and sprite shifts per slot (monsters, party).
    int[] monsterSlide;
    int[] heroSlide;
    int[] layoutOffsets;
    int[] heroOffsets;
    // Where playerUnit (the enemy's target) and enemyUnit (the player's target) were drawn last.
    int enemyTargetX;
    int enemyTargetY;
    int playerTargetX;
    int playerTargetY;
    // Screen shake countdown, and the crit flag of the last hit.
    int shakeTimer;
    boolean hitFlag;
    // The battle background (null outside a battle) and the shadow under a unit.
    Image backgroundImage;
    Image shadowImage;
    // [0] the ring menu pieces, [1] the 4-frame selection marker.
    Image[] menuImages;
    // [0] damage digits, [1] heal digits, [2] crit digits.
    Image[] digitImages;
    Animation deathAnim;
    Animation hitAnim;
    Animation waitAnim;
    Animation trailAnim;
    Animation dashAnim;
    Animation healAnim;
    // The ring menu: open, its selected piece and its labels.
    boolean ringOpen;
    int ringIndex;
    String[] ringLabels;
    // Target picking: the slot under the cursor, the side (true the monsters), and 0 attack,
    // 1 skill, 3 item. selectedIndex is the skill row.
    int count;
    boolean targetsMonsters;
    int selectMode;
    int selectedIndex;
    int scrollPos;
    // Scripted battle steps (tutorial): the running one, the queued ones, the texts they show.
    boolean isLocked;
    GameEvent currentEvent;
    Vector eventQueue = new Vector();
    String hintText;
    String expectedLabel;
    boolean fullRefresh;
    // The tutorial battle (one free special move), its log, and a battle that cannot be fled.
    boolean battleRunning;
    Vector battleLog = new Vector();
    boolean fixedBattle;
    // The party members in this battle, and their scores: int[]{index in activeMembers, total}.
    Vector activeMembers = new Vector();
    Vector scores = new Vector();
    Object player2;
    String[] subMenuLabels;
    // 1 shows the effect icons of the selected member.
    int infoMode;
    // A beaten party is offered the paid revive.
    boolean offerRevive;
    // Attribute points earned by the first hero's level-ups; the bonus level that raises the heroes'
    // attack and agility (saved by GameSaver).
    int bonusPoints;
    int bonusLevel;

    BattleScreen getRenderer() {
        return this.battleScreen;
    }

    /**
     * Experience needed to pass a level.
     */
    static int computeCost(int level) {
        return 30 * level + 10 * level * level;
    }

    /**
     * A battle against monster kinds (rows of monster.txt); the party is the first maxAttackers
     * members of unitList. fixed battles cannot be fled. Sets state 16.
     */
    final void startBattle(int[] monsterKinds, boolean fixed) {
        this.fixedBattle = fixed;
        this.battleRunning = false;
        this.offerRevive = true;
        this.heroes = new BattleUnit[maxAttackers];
        this.monsters = new BattleUnit[maxAttackers];
        this.heroSlide = new int[maxAttackers];
        this.monsterSlide = new int[maxAttackers];
        this.layoutOffsets = new int[maxAttackers];
        this.heroOffsets = new int[maxAttackers];
        this.activeMembers.removeAllElements();
        this.scores.removeAllElements();
        int levels = 0;
        for (int i = 0; i < this.unitList.size() && i < maxAttackers; i++) {
            BattleUnit unit = (BattleUnit) this.unitList.elementAt(i);
            // Statuses end with the battle that gave them.
            unit.effectList = new Vector();
            unit.effects.removeAllElements();
            unit.finished = false;
            BattleUnit.resetState(unit);
            this.heroes[i] = unit;
            this.heroSlide[i] = 60;
            this.activeMembers.addElement(unit);
            levels += unit.turn;
        }
        // The monsters come at the party's average level.
        int level = this.activeMembers.size() > 0 ? levels / this.activeMembers.size() : 1;
        for (int i = 0; i < monsterKinds.length && i < maxAttackers; i++) {
            BattleUnit monster = new BattleUnit(this, monsterKinds[i]);
            BattleUnit.setLevel(monster, level, false);
            this.monsters[i] = monster;
            this.monsterSlide[i] = 60;
        }
        this.actions.removeAllElements();
        this.actionDelay = 15;
        this.outcome = 0;
        this.dragFlag = false;
        this.attackPhase = 0;
        this.phaseAfterSlide = 2;
        this.panelOffset = 0;
        this.panelHeight = 60;
        this.turnCounter = 0;
        this.columnX = canvas.getWidth() / 4;
        this.playerUnit = null;
        this.enemyUnit = null;
        this.effectUnits = null;
        this.shakeTimer = 0;
        this.hitFlag = false;
        this.ringOpen = false;
        this.ringLabels = null;
        this.selectedIndex = 0;
        this.currentEvent = null;
        this.isLocked = false;
        this.eventQueue.removeAllElements();
        this.battleLog.removeAllElements();
        this.backgroundImage = Util.loadImage(null, "/battle/bg.png");
        this.shadowImage = Util.loadImage(this.shadowImage, "/battle/shadow.png");
        this.menuImages = new Image[]{Util.loadImage(null, "/battle/menu0.png"), Util.loadImage(null, "/battle/menu1.png")};
        this.digitImages = new Image[]{Util.loadImage(null, "/battle/num0.png"), Util.loadImage(null, "/battle/num1.png"),
                Util.loadImage(null, "/battle/num2.png")};
        this.deathAnim = new Animation("/battle/down.ani");
        this.hitAnim = new Animation("/battle/hit.ani");
        this.waitAnim = new Animation("/battle/wait.ani");
        this.trailAnim = new Animation("/battle/trail.ani");
        this.dashAnim = new Animation("/battle/dash.ani");
        this.healAnim = new Animation("/battle/heal.ani");
        this.battleScreen = new BattleScreen(this, canvas);
        this.battleScreen.slideOffsets = new int[8];
        state = 16;
    }

    /**
     * State 16, 19 and 88 frames. When nobody in the party can act, the turn goes on at once.
     */
    final void updateBattle() {
        this.battleScreen.update();
        if (this.backgroundImage != null && this.attackPhase == 1 && this.turnCounter == -1) {
            this.loadEvents();
        }
    }

    final void paintBattle(Graphics g) {
        if (state == 88) {
            this.battleScreen.paintTargetSelect(g);
            return;
        }
        this.battleScreen.paint(g);
        if (state == 19) {
            this.paintSkillList(g);
        }
    }

    /**
     * 16 the ring menu and the turn cursor, 19 the skill list, 88 target picking.
     */
    final void battleKey(int key) {
        if (state == 19) {
            this.battleScreen.handleSkillInput(key);
        } else if (state == 88) {
            this.battleScreen.handleAction(key);
        } else {
            this.battleScreen.handleKey(key);
        }
    }

    /**
     * State 19: the acting member's skills with level and mp cost, and the selected one's text,
     * scrolled with left/right.
     */
    private void paintSkillList(Graphics g) {
        BattleUnit unit = this.playerUnit;
        int w = canvas.getWidth();
        int lineHeight = GameCanvas.font.getHeight() + 2;
        int top = 24;
        int listHeight = unit.effectCount * lineHeight + 16;
        drawScrollFrame(g, 10, top, w - 20, listHeight);
        for (int i = 0; i < unit.effectCount; i++) {
            int id = unit.targets[i][0];
            String text = AttackState.getName(id, this) + " LV" + unit.targets[i][1] + " \u5185\u529b" + AttackState.getCost(id, this);
            int y = top + 8 + i * lineHeight;
            if (i == this.selectedIndex) {
                g.drawImage(cursorImage, 16 + frame / 6 % 2 * 2, y + (lineHeight - cursorImage.getHeight()) / 2, 0);
            }
            drawOutlinedText(g, text, 30, y, i == this.selectedIndex ? 0xffff00 : 0xffffff, 0);
        }
        if (MainMenu.textLines == null) {
            MainMenu.textLines = Util.wrapText(AttackState.getIntro(unit.targets[this.selectedIndex][0], this), w - 40, GameCanvas.font.stringWidth("\u4e00"));
            MainMenu.scrollIndex = 0;
        }
        int descTop = top + listHeight + 4;
        drawDialogBox(g, 10, descTop, w - 20, 2 * lineHeight + 12, true);
        g.setColor(0xffffff);
        for (int j = 0; j < 2 && MainMenu.scrollIndex + j < MainMenu.textLines.length; j++) {
            Util.drawText(g, MainMenu.textLines[MainMenu.scrollIndex + j], 20, descTop + 6 + j * lineHeight, 0, GameCanvas.font);
        }
        drawCorners(g, true, true);
    }

    /**
     * The score of one action, summed per member in scores for the rewards: more for a
     * higher-level target and for a bigger change of hp.
     */
    static int scoreFor(BattleUnit actor, int amount, BattleUnit target) {
        return target.turn * 2 + Math.abs(amount) / 20;
    }

    /**
     * Whether a side (true the party) still has a living unit.
     */
    final boolean hasActiveUnit(boolean partySide) {
        BattleUnit[] side = partySide ? this.heroes : this.monsters;
        for (int i = 0; i < side.length; i++) {
            if (side[i] != null && side[i].alive) {
                return true;
            }
        }
        return false;
    }

    /**
     * The unit's slot on its side (true the party), or -1.
     */
    final int indexOfUnit(BattleUnit unit, boolean inHeroes) {
        BattleUnit[] side = inHeroes ? this.heroes : this.monsters;
        for (int i = 0; i < side.length; i++) {
            if (side[i] == unit) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The monsters are beaten: experience for each member from its score times dropMultiplier,
     * silver from all scores times animSpeed, the monsters' drops, level-ups; then back to the map.
     * Later calls in the same battle do nothing.
     */
    final void settleVictory() {
        if (this.backgroundImage == null) {
            return;
        }
        long silver = 0;
        int gained = 0;
        for (int i = 0; i < this.scores.size(); i++) {
            int[] entry = (int[]) this.scores.elementAt(i);
            if (entry[0] >= 0) {
                ((BattleUnit) this.activeMembers.elementAt(entry[0])).expGain += entry[1] * dropMultiplier;
                gained += entry[1] * dropMultiplier;
            }
            silver += entry[1] * animSpeed;
        }
        gold += silver;
        StringBuffer text = new StringBuffer("\u6218\u6597\u80dc\u5229\uff0c\u83b7\u5f97\u7ecf\u9a8c" + gained + "\uff0c\u94f6\u4e24" + silver);
        for (int i = 0; i < this.monsters.length; i++) {
            int[][] drops;
            if (this.monsters[i] != null && (drops = BattleUnit.getDrops(this.monsters[i].kind)) != null) {
                // Each {item id, count} of the kind's list drops with a chance of one in three.
                for (int j = 0; j < drops.length; j++) {
                    if (Util.randomInt(random, 3) == 0) {
                        Weapon item = this.createItem(drops[j][0]);
                        item.grade = drops[j][1];
                        this.addItem(item);
                        text.append("\uff0c" + Weapon.getDisplayName(item, item.effectType, this) + " x" + drops[j][1]);
                    }
                }
            }
        }
        this.leaveBattle();
        for (int i = 0; i < this.activeMembers.size(); i++) {
            BattleUnit unit = (BattleUnit) this.activeMembers.elementAt(i);
            int before = unit.turn;
            while (unit.expGain >= unit.expNeeded && (unit.kind >= 3 || unit.turn < BattleUnit.maxTurn)) {
                BattleUnit.advanceTurn(unit);
            }
            if (unit.turn > before) {
                text.append("\uff0c" + this.describeUnit(unit, true) + "\u5347\u5230" + unit.turn + "\u7ea7");
            }
        }
        openMessage(text.toString(), null);
    }

    /**
     * The party is beaten (the paid revive, offered by BattleUnit, was not taken): the game ends
     * and the main menu comes back.
     */
    final void settleDefeat() {
        canvas.nextState = 1;
        canvas.nextParam = 21;
    }

    /**
     * Leaves the battle after a successful escape.
     */
    final void reset() {
        this.leaveBattle();
    }

    /**
     * Clears the members' battle statuses (a revive may have dropped the list), drops the battle
     * art and goes back to the map. Fallen members stay fallen. A message box open over the battle
     * stays, with the map below it.
     */
    private void leaveBattle() {
        for (int i = 0; i < this.activeMembers.size(); i++) {
            BattleUnit unit = (BattleUnit) this.activeMembers.elementAt(i);
            unit.effectList = new Vector();
            unit.effects.removeAllElements();
            unit.finished = false;
            BattleUnit.resetState(unit);
            if (unit.alive) {
                BattleUnit.recalcStats(unit);
            }
        }
        this.backgroundImage = null;
        this.playerUnit = null;
        this.enemyUnit = null;
        this.effectUnits = null;
        for (int i = 0; i < stateStack.size(); i++) {
            int below = stateOf((String) stateStack.elementAt(i));
            if (below == 16 || below == 19 || below == 88) {
                stateStack.setElementAt(MAP + "@0", i);
            }
        }
        if (state != 7) {
            state = MAP;
        }
    }

    /**
     * A small hp bar of a unit at (x, y).
     */
    final void drawUnitHpBar(Graphics g, BattleUnit unit, int x, int y) {
        g.setColor(0x202020);
        g.fillRect(x, y, 30, 4);
        g.setColor(0xe03020);
        g.fillRect(x, y, unit.maxHp > 0 ? 30 * unit.hp / unit.maxHp : 0, 4);
        g.setColor(0xffffff);
        g.drawRect(x - 1, y - 1, 31, 5);
    }

    /**
     * The hp bar over a unit that is being hit.
     */
    final void drawDamage(Graphics g, BattleUnit unit, int x, int y) {
        this.drawUnitHpBar(g, unit, x, y);
    }

    /**
     * Name, level, hp and mp of a unit in the bottom corner of its side (-1 the party on the
     * left, 1 the monsters on the right).
     */
    final void drawUnitInfo(Graphics g, BattleUnit unit, int side) {
        int lineHeight = GameCanvas.font.getHeight();
        int w = canvas.getWidth() / 2;
        int h = 3 * lineHeight + 8;
        int x = side == -1 ? 0 : w;
        int y = canvas.getHeight() - h;
        drawDialogBox(g, x, y, w, h, true);
        drawOutlinedText(g, this.describeUnit(unit, true) + " LV" + unit.turn, x + 4, y + 4, 0xffffff, 0);
        drawOutlinedText(g, "HP " + unit.hp + "/" + unit.maxHp, x + 4, y + 4 + lineHeight, 0xff8070, 0);
        drawOutlinedText(g, "MP " + unit.mp + "/" + unit.maxMp, x + 4, y + 4 + 2 * lineHeight, 0x80b0ff, 0);
    }

    final void paintOverlay(Graphics g) {
        int w = GameCanvas.font.stringWidth(overlay) + 20;
        drawDialogBox(g, canvas.getWidth() - w >> 1, 30, w, GameCanvas.font.getHeight() + 8, true);
        drawOutlinedText(g, overlay, (canvas.getWidth() - w >> 1) + 10, 34, 0xffffff, 0);
    }

    /**
     * Phase 1 housekeeping: starts the next queued battle step, and when nobody in the party can
     * act (turnCounter -1) slides the panel out so the monsters go on.
     */
    final void loadEvents() {
        if (this.currentEvent == null && this.eventQueue.size() > 0) {
            this.battleScreen.advanceMessage();
        }
        if (this.turnCounter == -1) {
            this.attackPhase = 9;
            this.panelOffset = this.panelHeight;
            this.phaseAfterSlide = 2;
        }
    }

    /**
     * Starts a battle step. Type 1 shows text as a hint, type 2 asks for the ring label text,
     * type 4 moves the red frame from args[0..3] to args[4..7] (x, y, w, h) in args[8] frames,
     * type 5 waits until the menu has been opened args[0] times; types 0, 1, 2 and 4 hold input.
     */
    final void startEvent(GameEvent event) {
        this.isLocked = event.type == 0 || event.type == 1 || event.type == 2 || event.type == 4;
        switch (event.type) {
            case 1:
                this.hintText = event.text;
                break;
            case 2:
                this.expectedLabel = event.text;
                break;
            case 4:
                for (int i = 0; i < 8; i++) {
                    this.battleScreen.slideOffsets[i] = event.args[i];
                }
                this.battleScreen.slideFrames = event.args[8];
                break;
            case 5:
                this.battleScreen.waitTimer = event.args[0];
                break;
        }
    }

    /**
     * A type-0 step holds input until a key comes.
     */
    final void processEvent() {
        this.isLocked = true;
    }

    /**
     * The key that ends a type-0 step.
     */
    final void checkHint() {
        this.battleScreen.advanceMessage();
    }

    // GameScreen.state while an ItemPanel is open (itemPanel): paintPanel paints it and panelKey
    // takes the keys. ITEM_TARGET is the member chooser over it (use or equip selectedItem).
    static final int ITEM_PANEL = 5;
    static final int ITEM_TARGET = 6;
    // The bag: one Vector of Weapon per item chapter, indexed by chapter id.
    static Vector[] itemLists;
    // Silver; reputation earned and spent; the exp and the silver multipliers of the paid double
    // rewards.
    static long gold;
    static int reputation;
    static int reputationSpent;
    static int dropMultiplier = 1;
    static int animSpeed = 1;
    static Image panelImage;
    static Image[] iconImages;
    static Image arrowImage3;
    // The item icon sheet (/option/itemType.txt's @imgPath), 16x16 cells.
    static Image weaponIcon;
    private static final String[] PANEL_LABELS = {"\u8d2d\u4e70\u88c5\u5907", "\u58f0\u671b\u5151\u6362", "\u9053\u5177\u5546\u5e97", "\u51fa\u552e\u88c5\u5907", "\u6062\u590d\u961f\u4f0d", "\u79bb\u5f00"};
    ItemPanel itemPanel;
    // The member chooser: 1 use, 2 equip, 0 closed; and the member under the cursor.
    private int targetMode;
    private int targetIndex;

    /**
     * The panel art and the item icons; after OptionLoader.loadItemTypes (it names the icon sheet).
     */
    static void loadItemImages() {
        panelImage = Util.loadImage(panelImage, "/ui/panel.png");
        iconImages = new Image[11];
        for (int i = 0; i < iconImages.length; i++) {
            iconImages[i] = Util.loadImage(null, "/ui/icon" + i + ".png");
        }
        arrowImage3 = Util.loadImage(arrowImage3, "/ui/arrow3.png");
        weaponIcon = Util.loadImage(weaponIcon, Weapon.imgPath);
    }

    /**
     * Opens a new ItemPanel over the current state; close() and popState come back to it.
     */
    private ItemPanel openPanel() {
        this.itemPanel = new ItemPanel(this, canvas, 0);
        stateStack.addElement(state + "@0");
        state = ITEM_PANEL;
        return this.itemPanel;
    }

    /** The shop's main menu: buy, exchange, item shop, sell, heal. */
    void openShop() {
        this.openPanel();
    }

    /** The bag, every chapter. */
    void openInventory() {
        this.openPanel().showAllCategories();
    }

    void openItemShop() {
        this.openPanel().showSpecial();
    }

    void openEnhance() {
        this.openPanel().showSellable();
    }

    void openCraft() {
        this.openPanel().showCraftable();
    }

    /**
     * Paints the open panel by its state, the action menu of panel state 6, and the member chooser.
     */
    void paintPanel(Graphics g) {
        ItemPanel panel = this.itemPanel;
        switch (panel.state) {
            case 0:
                panel.paint(g);
                int fh = GameCanvas.font.getHeight();
                int top = canvas.getHeight() - 222 >> 1;
                for (int i = 0; i < PANEL_LABELS.length; i++) {
                    drawOutlinedText(g, PANEL_LABELS[i], canvas.getWidth() - GameCanvas.font.stringWidth(PANEL_LABELS[i]) >> 1, top + 55 + (i << 5) + (25 - fh >> 1), 16187256, 543680);
                }
                break;
            case 8:
                drawBackground(g);
                panel.paintEnhance(g);
                break;
            case 9:
                drawBackground(g);
                panel.paintForge(g);
                break;
            default:
                drawBackground(g);
                panel.paintShop(g);
                break;
        }
        if (panel.state == 6 && panel.menuItems != null) {
            this.drawChoices(g, panel.menuItems, panel.cursor, 80);
        }
        if (this.targetMode != 0) {
            String[] names = new String[this.unitList.size()];
            for (int i = 0; i < names.length; i++) {
                BattleUnit unit = (BattleUnit) this.unitList.elementAt(i);
                names[i] = this.describeUnit(unit, true) + " LV:" + unit.turn + " " + unit.hp + "/" + unit.maxHp + " " + unit.mp + "/" + unit.maxMp;
            }
            this.drawChoices(g, names, this.targetIndex, 200);
        }
    }

    /**
     * A centred box of rows with the selected one lit.
     */
    private void drawChoices(Graphics g, String[] rows, int selected, int w) {
        int rowH = GameCanvas.font.getHeight() + 4;
        int h = rows.length * rowH + 8;
        int x = canvas.getWidth() - w >> 1;
        int y = canvas.getHeight() - h >> 1;
        drawDialogBox(g, x, y, w, h, true);
        for (int i = 0; i < rows.length; i++) {
            if (i == selected) {
                g.setColor(0x806020);
                g.fillRect(x + 3, y + 4 + i * rowH, w - 6, rowH);
            }
            drawOutlinedText(g, rows[i], x + (w - GameCanvas.font.stringWidth(rows[i]) >> 1), y + 6 + i * rowH, 0xf6eb96, 0);
        }
    }

    /**
     * Keys while the panel is open: the member chooser when it is up, else the panel.
     */
    void panelKey(int key) {
        if (this.targetMode == 0) {
            this.itemPanel.handleKey(key);
            return;
        }
        int count = this.unitList.size();
        switch (key) {
            case -1:
            case 50:
                this.targetIndex = (this.targetIndex + count - 1) % count;
                break;
            case -2:
            case 56:
                this.targetIndex = (this.targetIndex + 1) % count;
                break;
            case -7:
                this.targetMode = 0;
                popState();
                break;
            case -6:
            case -5:
            case 53: {
                BattleUnit unit = (BattleUnit) this.unitList.elementAt(this.targetIndex);
                Weapon item = this.itemPanel.selectedItem;
                int mode = this.targetMode;
                this.targetMode = 0;
                popState();
                if (mode == 1) {
                    this.useOn(item, unit);
                } else {
                    this.equipOn(item, unit);
                }
                break;
            }
        }
    }

    /** "给予使用" outside battle: pick the member to use selectedItem on. */
    void enterUseTarget() {
        this.openTargets(1);
    }

    /** "给予装备": pick the member to equip selectedItem on. */
    void enterEquipTarget() {
        this.openTargets(2);
    }

    private void openTargets(int mode) {
        this.targetMode = mode;
        this.targetIndex = 0;
        stateStack.addElement(state + "@0");
        state = ITEM_TARGET;
    }

    /**
     * Uses one of the item on a member (a key is kept); only the revive works on the dead.
     */
    private void useOn(Weapon item, BattleUnit unit) {
        if (!unit.alive && item.effectType != 11) {
            openMessage("\u4e0d\u80fd\u5bf9\u6b7b\u4ea1\u89d2\u8272\u4f7f\u7528", null);
            return;
        }
        Weapon.applyItemEffect(item, this, unit);
        if (item.effectType != 10) {
            this.removeItem(item);
        }
        this.backToList(item);
    }

    /**
     * Puts the item in the member's slot that takes its type (BattleUnit.skillLevels); what was
     * there goes back to the bag.
     */
    private void equipOn(Weapon item, BattleUnit unit) {
        int type = Weapon.getRank(item.effectType, this);
        for (int i = 0; i < unit.skills.length; i++) {
            if (unit.skillLevels[i] == type) {
                Weapon old = unit.skills[i];
                unit.skills[i] = item;
                getItemVector(Weapon.getChapterIndex(item.effectType, this)).removeElement(item);
                if (old != null) {
                    this.addItem(old);
                }
                BattleUnit.recalcStats(unit);
                this.backToList(item);
                openMessage(this.describeUnit(unit, true) + "\u88c5\u5907\u4e86" + Weapon.getDisplayName(item, item.effectType, this), null);
                return;
            }
        }
        openMessage(this.describeUnit(unit, true) + "\u4e0d\u80fd\u88c5\u5907" + Weapon.getDisplayName(item, item.effectType, this), null);
    }

    /** Back to the item grid, the cursor kept inside the item's chapter. */
    private void backToList(Weapon item) {
        Vector items = getItemVector(Weapon.getChapterIndex(item.effectType, this));
        this.itemPanel.reset();
        if (this.itemPanel.scroll >= items.size()) {
            this.itemPanel.scroll = items.size() - 1;
        }
        if (this.itemPanel.scroll < 0) {
            this.itemPanel.scroll = 0;
            this.itemPanel.mode = 0;
        }
        this.itemPanel.descLines = null;
    }

    /**
     * Consumables, task items and gems stack: one Weapon whose grade is the count (as
     * ItemPanel.consumeItem counts them).
     */
    private boolean stacks(int id) {
        int chapter = Weapon.getChapterIndex(id, this);
        return Weapon.isSpecial(id, this) || Weapon.getChapterName(chapter).indexOf("\u4efb\u52a1\u7269\u54c1") != -1
                || Weapon.getChapterName(chapter).indexOf("\u7075\u77f3") != -1;
    }

    /** Puts an item in the bag, onto its stack where it stacks. */
    void addItem(Weapon item) {
        Vector items = getItemVector(Weapon.getChapterIndex(item.effectType, this));
        Weapon held = findItemById(items, item.effectType);
        if (held != null && this.stacks(item.effectType)) {
            held.grade += item.grade;
            return;
        }
        items.addElement(item);
    }

    /** Takes one of an item from the bag: one off a stack, or the item itself. */
    void removeItem(Weapon item) {
        if (this.stacks(item.effectType) && --item.grade > 0) {
            return;
        }
        getItemVector(Weapon.getChapterIndex(item.effectType, this)).removeElement(item);
    }

    /** A new item of an id, its grade (count) from the data. */
    Weapon createItem(int id) {
        return new Weapon(this, id, Weapon.getUnlockCost(id, this));
    }

    static Vector getItemVector(int chapterId) {
        return itemLists[chapterId];
    }

    static Weapon findItemById(Vector items, int id) {
        for (int i = 0; i < items.size(); i++) {
            Weapon item = (Weapon) items.elementAt(i);
            if (item.effectType == id) {
                return item;
            }
        }
        return null;
    }

    /** How many of an id are held: the stack counts added up. */
    static int countType(int id, Vector items) {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            Weapon item = (Weapon) items.elementAt(i);
            if (item.effectType == id) {
                count += item.grade;
            }
        }
        return count;
    }

    /** The inn: every member alive with full HP and MP. */
    void restoreMembers() {
        for (int i = 0; i < this.unitList.size(); i++) {
            BattleUnit unit = (BattleUnit) this.unitList.elementAt(i);
            unit.alive = true;
            unit.hp = unit.maxHp;
            unit.mp = unit.maxMp;
        }
    }

    /** After the panel: the living members' stats again from their equipment. */
    void updateList() {
        for (int i = 0; i < this.unitList.size(); i++) {
            BattleUnit unit = (BattleUnit) this.unitList.elementAt(i);
            if (unit.alive) {
                BattleUnit.recalcStats(unit);
            }
        }
    }

    /** A member's name; plain false marks it as a highlight ("*name/"). */
    String describeUnit(BattleUnit unit, boolean plain) {
        String name = BattleUnit.getTemplateName(unit.kind);
        return plain ? name : "*" + name + "/";
    }

    void queueMessage(String text) {
        messageQueue.addElement(text);
    }

    /** Restarts the frame-driven blinking (arrows) on a new selection. */
    static void resetCounters() {
        frame = 0;
    }

    static void drawBackground(Graphics g) {
        g.setColor(0x100a05);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /** An empty 20x20 item cell. */
    static void drawSlot(Graphics g, int x, int y) {
        g.setColor(0x2a1a0a);
        g.fillRect(x, y, 20, 20);
        g.setColor(0x8a6a3a);
        g.drawRect(x, y, 19, 19);
    }

    /** A stack count in a cell corner. */
    static void drawCount(Graphics g, int n, int x, int y) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        g.drawString(String.valueOf(n), x, y, 0);
        g.setFont(GameCanvas.font);
    }

    static void drawStatNumber(Graphics g, int n, int x, int y) {
        g.setColor(0xffffff);
        g.drawString(String.valueOf(n), x, y, 0);
    }

    /** A number in the current colour. */
    static void drawNumber(Graphics g, long n, int x, int y) {
        g.setFont(GameCanvas.font);
        g.drawString(String.valueOf(n), x, y, 0);
    }

    /** The small money box. */
    static void drawPanel(Graphics g, int x, int y, int w, int h) {
        drawBox(g, x, y, w, h, true);
    }

    static void drawLabel(Graphics g, String text, int x, int y) {
        drawOutlinedText(g, text, x, y, 0xf6eb96, 0);
    }

    /** A scroll bar of height pixels: the thumb at row pos of total rows. */
    void drawScrollBar(Graphics g, int x, int y, int pos, int total, int height) {
        g.setColor(0x5a3a1a);
        g.fillRect(x, y, 4, height);
        int thumb = total > 0 ? pos * (height - 8) / total : 0;
        g.setColor(0xc8a050);
        g.fillRect(x, y + Math.min(thumb, height - 8), 4, 8);
    }
}
