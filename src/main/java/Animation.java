import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet and its frames, read from a ".ani" text file (UTF-8, lines end with "\r\n").
 * The first line names the sheet: "@img=/path/sheet.png". Every further line is one row (an
 * action or a facing) and lists its frames separated by ";". A frame is "x,y,w,h,ox,oy" or
 * "x,y,w,h,ox,oy,bx,by,bw,bh": the cell cut from the sheet, the offset of the cell's top-left
 * corner from the drawing point, and an optional box (also relative to the drawing point) that
 * marks a striking frame in battle and the footprint of a walker on the map.
 */
public final class Animation {

    /**
     * frames[row][frame] holds {x, y, w, h, ox, oy, bx, by, bw, bh}.
     */
    int[][][] frames;
    Image image;
    private String imagePath;

    public Animation(String path) {
        this.load(path);
        this.image = loadImage(this.imagePath);
    }

    /**
     * The same frames over a recoloured sheet. Variant 0 is the white silhouette shown for the
     * first ticks of a hit; any other variant keeps the sheet as it is.
     */
    public Animation(String path, int variant) {
        this.load(path);
        Image sheet = loadImage(this.imagePath);
        if (variant == 0 && sheet != null) {
            int w = sheet.getWidth();
            int h = sheet.getHeight();
            int[] pixels = new int[w * h];
            sheet.getRGB(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < pixels.length; i++) {
                if ((pixels[i] >>> 24) != 0) {
                    pixels[i] = pixels[i] & 0xff000000 | 0xffffff;
                }
            }
            sheet = Image.createRGBImage(pixels, w, h, true);
        }
        this.image = sheet;
    }

    private void load(String path) {
        String text = GameScreen.canvas.readText(path);
        int lineEnd = text.indexOf("\r\n");
        this.imagePath = text.substring(text.indexOf("=") + 1, lineEnd);
        int rowCount = 0;
        for (int pos = lineEnd + 2; pos < text.length(); pos = text.indexOf("\r\n", pos) + 2) {
            rowCount++;
        }
        this.frames = new int[rowCount][][];
        int pos = lineEnd + 2;
        for (int r = 0; r < rowCount; r++) {
            int end = text.indexOf("\r\n", pos);
            String row = text.substring(pos, end);
            pos = end + 2;
            int cells = 1;
            for (int i = row.indexOf(";"); i != -1; i = row.indexOf(";", i + 1)) {
                cells++;
            }
            this.frames[r] = new int[cells][];
            int start = 0;
            for (int f = 0; f < cells; f++) {
                int stop = row.indexOf(";", start);
                if (stop == -1) {
                    stop = row.length();
                }
                this.frames[r][f] = parseFrame(row.substring(start, stop));
                start = stop + 1;
            }
        }
    }

    /**
     * Six or ten comma-separated numbers; a frame without a box gets an empty one.
     */
    private static int[] parseFrame(String cell) {
        int[] frame = new int[10];
        int start = 0;
        for (int i = 0; i < frame.length && start <= cell.length(); i++) {
            int stop = cell.indexOf(",", start);
            if (stop == -1) {
                stop = cell.length();
            }
            frame[i] = Integer.parseInt(cell.substring(start, stop).trim());
            start = stop + 1;
        }
        return frame;
    }

    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The frame's cell, or null when the row or frame is past the end.
     */
    private static int[] cell(Animation anim, int row, int frame) {
        if (row < 0 || row >= anim.frames.length || frame < 0 || frame >= anim.frames[row].length) {
            return null;
        }
        return anim.frames[row][frame];
    }

    static int getFrameCount(Animation anim, int row) {
        if (row < 0 || row >= anim.frames.length) {
            return 0;
        }
        return anim.frames[row].length;
    }

    /**
     * Returns {w, h} of the frame's cell, or {0, 0} past the end.
     */
    static int[] getFrameSize(Animation anim, int row, int frame) {
        int[] c = cell(anim, row, frame);
        if (c == null) {
            return new int[]{0, 0};
        }
        return new int[]{c[2], c[3]};
    }

    /**
     * The frame's box (empty when the frame has none), or null past the end.
     */
    static AnimFrame getFrame(Animation anim, int row, int frame) {
        int[] c = cell(anim, row, frame);
        if (c == null) {
            return null;
        }
        AnimFrame box = new AnimFrame();
        box.x = c[6];
        box.y = c[7];
        box.width = c[8];
        box.height = c[9];
        return box;
    }

    /**
     * Draws one frame at (x, y). flip mirrors it around x. A frame past the end draws nothing.
     */
    static void draw(Animation anim, Graphics g, int x, int y, int row, int frame, boolean flip) {
        int[] c = cell(anim, row, frame);
        if (c == null || anim.image == null || c[2] <= 0 || c[3] <= 0) {
            return;
        }
        if (flip) {
            g.drawRegion(anim.image, c[0], c[1], c[2], c[3], Sprite.TRANS_MIRROR, x - c[4] - c[2], y + c[5], Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(anim.image, c[0], c[1], c[2], c[3], Sprite.TRANS_NONE, x + c[4], y + c[5], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A map walker: row is the facing row (Util.facingIndex), frame the walk frame. tick, the time
     * spent on the frame, does not change the picture.
     */
    static void playAnimation(Animation anim, Graphics g, int x, int y, int frame, int tick, int row) {
        draw(anim, g, x, y, row, frame, false);
    }

    /**
     * Drops the sheet. The frames stay, so sizes can still be read.
     */
    static void release(Animation anim) {
        if (anim != null) {
            anim.image = null;
        }
    }
}
