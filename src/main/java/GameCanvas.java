/*
 * Loads every data table and shared image once, then drives the game from a single thread. Keys
 * arrive on the platform's event thread and are only queued there. About every 50 ms the loop
 * drains that queue, applies any requested screen switch, updates the current Renderable and
 * paints it. A screen asks for a switch by setting nextState (and nextParam). The switch is
 * consumed at the start of the next step, so it never happens in the middle of a screen's own
 * update.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas the MIDlet shows. It loads the data once, runs the update/paint loop on its own thread
 * and hands frames and keys to the current screen: the main menu before a game, the game after.
 * A screen asks for a switch through nextState (0 new game, 10 load the slot saveSlot, 1 with
 * nextParam 21 back to the main menu).
 */
public class GameCanvas extends Canvas implements Runnable {

    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static String appId = "xyrpg";
    static boolean largeScreen;
    static String url = "http://127.0.0.1/";
    MIDlet midlet;
    int nextState = -1;
    int nextParam;
    boolean unlocked = false;
    boolean cacheEnabled = true;
    int rank0Count;
    int rank1Count;
    int rank2Count;
    int rank3Count;
    Renderable current;
    GameScreen game;
    private Vector keys = new Vector();
    private Thread thread;
    private volatile boolean running;
    private volatile boolean paused;

    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // Set before any loading, because Animation reads its .ani files through
        // GameScreen.canvas.readText.
        GameScreen.canvas = this;
        largeScreen = getHeight() > 320;

        OptionLoader loader = new OptionLoader(this);
        loader.loadMapMan();
        loader.loadMan();
        OptionLoader.loadTasks(this);
        OptionLoader.loadItemTypes(this);
        OptionLoader.loadMonsters(this);
        OptionLoader.loadAchievements(this);
        OptionLoader.loadMonsterImages(this);
        OptionLoader.loadMapValues(this);
        OptionLoader.loadHints(this);
        OptionLoader.loadExitUrls(this);
        OptionLoader.loadMagics(this);
        GameScreen.loadMapPoints(this);
        GameScreen.loadCommonImages();
        // Must stay after loadItemTypes, which fills Weapon.imgPath, the icon sheet loaded here.
        GameScreen.loadItemImages();
        RewardMenu.loadSavedState();
        GameScreen.soundPlayer = new SoundPlayer("/music/bg.mid");

        // AdTask first runs after 1 s, then every 5 s, on the Timer's own thread.
        new Timer().schedule(new AdTask(), 1000, 5000);

        MainMenu menu = MainMenu.getInstance(this);
        menu.showLanguage();
        this.current = menu;

        // The thread starts last, after current is set, so run never meets a null screen.
        this.running = true;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void run() {
        while (this.running) {
            long started = System.currentTimeMillis();
            if (!this.paused) {
                step();
                repaint();
                serviceRepaints();
            }
            long spent = System.currentTimeMillis() - started;
            try {
                // Pads each frame to 50 ms: a 20 ms frame sleeps 30 ms. A frame of 50 ms or more
                // still sleeps 1 ms, so other threads get the CPU.
                Thread.sleep(spent < 50 ? 50 - spent : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame: the queued keys, a pending screen switch, then the current screen's update.
     */
    private void step() {
        // Keys go before switchState, so a key that sets nextState switches in this same step.
        // While a message or yes/no box is up (state 7 or 8), keys go to the box whatever screen
        // is current.
        while (this.keys.size() > 0) {
            int key = ((Integer) this.keys.elementAt(0)).intValue();
            this.keys.removeElementAt(0);
            if (GameScreen.state == 7 || GameScreen.state == 8) {
                GameScreen.messageKey(key);
            } else {
                this.current.onKeyPressed(key);
            }
        }
        switchState();
        // updateLoading adds 25 per step, so the loading bar fills in four frames.
        if (GameScreen.state == 15) {
            GameScreen.updateLoading();
        }
        this.current.update();
    }

    private void switchState() {
        int next = this.nextState;
        if (next == -1) {
            return;
        }
        // Cleared before acting, so each request is carried out once.
        this.nextState = -1;
        if (next == 0 || next == 10) {
            MainMenu.getInstance(this).release();
            GameScreen screen = new GameScreen(this);
            if (next == 0) {
                screen.newGame();
            } else if (screen.loadSlot(GameScreen.saveSlot)) {
                GameScreen.stateStack.removeAllElements();
                // loadSlot set mapId, cursorX/cursorY and facing; loadMap takes the row (cursorY)
                // before the column (cursorX).
                screen.loadMap(screen.mapId, screen.cursorY, screen.cursorX, screen.player.facing);
                GameScreen.state = GameScreen.MAP;
            } else {
                // The main menu stays current and only the message box opens over it.
                GameScreen.openMessage("\u6ca1\u6709\u8bb0\u5f55", null);
                return;
            }
            this.game = screen;
            this.current = screen;
        } else if (next == 1 && this.nextParam == 21) {
            // nextParam 21 pairs with nextState 1 as the back-to-menu request that settleDefeat
            // makes.
            GameScreen.releaseGame();
            this.game = null;
            MainMenu menu = MainMenu.getInstance(this);
            this.current = menu;
            menu.start();
        }
    }

    protected void paint(Graphics g) {
        this.current.paint(g);
    }

    protected void keyPressed(int keyCode) {
        // Runs on the event thread; Vector's methods are synchronized, so queuing here while step
        // drains is allowed.
        this.keys.addElement(new Integer(keyCode));
    }

    protected void showNotify() {
        // Music restarts only when coming back from a pause with volume above 0.
        if (this.paused && GameScreen.volume > 0) {
            GameScreen.soundPlayer.play();
        }
        this.paused = false;
    }

    final void pauseGame() {
        this.paused = true;
        GameScreen.soundPlayer.stop();
    }

    final void stopGame() {
        this.running = false;
        GameScreen.soundPlayer.stop();
    }

    final void dismiss() {
        stopGame();
        this.midlet.notifyDestroyed();
    }

    /**
     * A text resource as a String, read as UTF-8; null when there is no such resource.
     */
    final String readText(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end of the stream; a 0-byte read also stops the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            // Decoded once from the whole byte array, so a multi-byte UTF-8 character split across
            // two buffer reads stays intact.
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            // A read or decoding failure returns null, the same as a missing resource.
            return null;
        }
    }
}
