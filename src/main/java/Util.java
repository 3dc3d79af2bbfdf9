import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers shared by every screen: image loading and region drawing, text wrapping, random
 * numbers and the settings store.
 */
public final class Util {

    static int randomInt(Random random, int n) {
        return (random.nextInt() & 0x7fffffff) % n;
    }

    /**
     * An image resource; the old image is kept when the resource cannot be read.
     */
    static Image loadImage(Image old, String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return old;
        }
    }

    /**
     * A region of an image; transform 0 draws it as it is, 1 flipped upside down, 2 mirrored.
     */
    static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR};
        g.drawRegion(image, sx, sy, w, h, transform < transforms.length ? transforms[transform] : transform, x, y, anchor);
    }

    /**
     * Cell index of a sheet of w x h cells, counted left to right, then down.
     */
    static void drawAnimFrame(GameCanvas canvas, Graphics g, Image image, int x, int y, int w, int h, int index) {
        int columns = Math.max(1, image.getWidth() / w);
        g.drawRegion(image, index % columns * w, index / columns * h, w, h, Sprite.TRANS_NONE, x, y, 0);
    }

    /**
     * One line of text. Markup is left out of what is drawn: "*" and "/" around a highlight, "#"
     * and "$" before a label or a value, and the "&" line breaks.
     */
    static void drawText(Graphics g, String text, int x, int y, int anchor, Font font) {
        StringBuffer plain = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '*' && c != '/' && c != '#' && c != '$' && c != '&') {
                plain.append(c);
            }
        }
        g.setFont(font);
        g.drawString(plain.toString(), x, y, anchor);
    }

    /**
     * Lines of at most maxWidth pixels, counting a character below 128 as half of charWidth and any
     * other as charWidth; "&" starts a new line.
     */
    static String[] wrapText(String text, int maxWidth, int charWidth) {
        Vector lines = new Vector();
        int perLine = Math.max(1, maxWidth / charWidth);
        StringBuffer line = new StringBuffer();
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r') {
                continue;
            }
            if (c == '\n' || c == '&') {
                lines.addElement(line.toString());
                line = new StringBuffer();
                width = 0;
                continue;
            }
            if (width >= perLine * 2) {
                lines.addElement(line.toString());
                line = new StringBuffer();
                width = 0;
            }
            line.append(c);
            width += c < 128 ? 1 : 2;
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Facing 0 up, -1 left, 1 right, 2 down to the walk row: down, up, left, right.
     */
    static int facingIndex(int facing) {
        switch (facing) {
            case 0:
                return 1;
            case -1:
                return 2;
            case 1:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * A setting from the record store of that name, or null.
     */
    static String readSetting(String key) {
        try {
            RecordStore store = RecordStore.openRecordStore(key, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data == null ? "" : new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    static void writeSetting(String key, String value) {
        try {
            RecordStore store = RecordStore.openRecordStore(key, true);
            byte[] data = value.getBytes("UTF-8");
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Battle art faces the monster side's way; units of the party side (dir -1) draw it mirrored.
     */
    static boolean isFlipped(int dir) {
        return dir == -1;
    }
}
