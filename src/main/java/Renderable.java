import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas drives: one update and one paint per frame, and the keys.
 */
public interface Renderable {

    void onEnter();

    void onKeyPressed(int keyCode);

    void onKeyReleased(int keyCode);

    void paint(Graphics graphics);

    void update();

    void release();
}
