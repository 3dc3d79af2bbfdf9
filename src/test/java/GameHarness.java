import javax.microedition.lcdui.Image;

/**
 * Boots the real MIDlet headless in MicroEmulator (240x320, full-screen canvas, in-memory record
 * stores, loaded by the system class loader so the game's statics are the ones read here), then
 * drives it with key codes as a player would.
 */
final class GameHarness {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameCanvas canvas;

    static synchronized GameCanvas boot() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "GameMidlet"});
            long end = System.currentTimeMillis() + 20000;
            while ((GameScreen.canvas == null || GameScreen.canvas.current == null) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            canvas = GameScreen.canvas;
            frames(5);
        }
        return canvas;
    }

    /** Lets the game loop run n frames (60 ms each, a little over one 50 ms loop). */
    static void frames(int n) throws InterruptedException {
        Thread.sleep(n * 60L);
    }

    /** One key press, then a few frames for the loop to take it. */
    static void key(int code) throws InterruptedException {
        canvas.keyPressed(code);
        frames(3);
    }

    /** A key on the map, then the frames until the player has finished the step it walks. */
    static void step(int code) throws InterruptedException {
        key(code);
        idle();
    }

    static void idle() throws InterruptedException {
        for (int i = 0; i < 50 && canvas.game.player.paths.size() > 0; i++) {
            frames(1);
        }
    }

    static void keys(int code, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Paints the current screen into an image, so that a fault in painting fails the test. */
    static Image paint() {
        Image image = Image.createImage(240, 320);
        canvas.current.paint(image.getGraphics());
        return image;
    }

    /** Waits until the game is in the state, at most two seconds. */
    static boolean waitState(int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        while (GameScreen.state != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return GameScreen.state == state;
    }

    /** From the sound prompt to the main menu, music off. */
    static void toMainMenu() throws Exception {
        boot();
        if (GameScreen.state == 0) {
            key(SOFT_RIGHT);
        }
        waitState(21);
    }

    /** Moves the main menu's selection to a row (six rows, wrapping) with the down key. */
    static void menuRow(int row) throws Exception {
        toMainMenu();
        java.lang.reflect.Field field = MainMenu.class.getDeclaredField("selection");
        field.setAccessible(true);
        int current = field.getInt(MainMenu.getInstance(canvas));
        keys(DOWN, (row - current + 6) % 6);
    }

    /** A new game from the main menu: row 1. */
    static GameScreen newGame() throws Exception {
        menuRow(1);
        key(FIRE);
        long end = System.currentTimeMillis() + 5000;
        while ((canvas.game == null || GameScreen.state != GameScreen.MAP) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return canvas.game;
    }
}
