/*
 * MIDlet lifecycle glue: the constructor creates the GameCanvas, startApp shows it, pauseApp
 * pauses the game, and destroyApp stops it, ignoring any exception thrown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    private static GameCanvas canvas;
    private Display display;

    public GameMidlet() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
    }

    protected void startApp() {
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
        canvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        try {
            canvas.stopGame();
        } catch (Exception e) {
        }
    }
}
