/*
 * Runs the world-map screen: in mode 0 it shows the player at the focused point and a pulsing
 * marker at the cursor, and in mode 1 the player walks with the cursor and can travel to an open
 * point. open creates the static instance when none exists, saves the player's facing and switches
 * GameScreen.state; handleKey, update and paint then work on the shared cursor and scroll fields.
 * Cursor moves go through clampScroll, which turns the cursor position into a non-positive scroll
 * offset, and hitTest, which sets selected to the point under the cursor. exitMap and a confirmed
 * travel release the images, clear instance and restore the saved facing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldMap {

    private Image pointImage;
    private Image pointImageGray;
    /**
     * Where the player is drawn in mode 0; only focus sets it, so it stays on the focused point
     * while the cursor moves.
     */
    private int markX = 0;
    private int markY = 0;
    private int pulse = 0;
    private boolean settled = false;
    private int[][] grid = null;
    static MapPoint[] points;
    static WorldMap instance;
    private int scrollX = 0;
    private int scrollY = 0;
    /**
     * Index into points of the point under the cursor, or -1 when none is.
     */
    private static int selected = 0;
    /**
     * 0 closes the map on most keys; 1 draws the player at the cursor, turns it with each move and
     * allows travel.
     */
    private static int mode = 0;
    /**
     * -1 means off; any other value blocks input and counts down in update, closing the map when
     * it reaches 0.
     */
    private int hideTimer = -1;
    private static int returnState = -1;
    /**
     * Half the view size, so clampScroll keeps the cursor centred until a map edge is reached.
     */
    private int centerX;
    private int centerY;
    private int cursorX;
    private int cursorY;
    /**
     * -1 means no automatic move on that axis; otherwise update steps the cursor toward it by
     * speed.
     */
    private int targetX = -1;
    private int targetY = -1;
    /**
     * Pixels per key press or update step: focus sets 6, or 1 in mode 1.
     */
    private int speed = 4;
    private static int savedDir;
    private static int mapWidth = 240;
    private static int mapHeight = 320;
    /**
     * Canvas size capped at 240 by 320, computed in focus.
     */
    private static int viewWidth;
    private static int viewHeight;
    private static GameScreen game;
    private Image[] images;

    /**
     * Takes the first point whose 10 by 10 box overlaps a 16 by 16 box starting 8 pixels left of
     * the cursor, so where points overlap the lower index wins.
     */
    private static void hitTest(int x, int y) {
        selected = -1;

        for (int i = 0; i < points.length; i++) {
            if (game.rectsOverlap(x - 8, y, 16, 16, points[i].x, points[i].y, 10, 10)) {
                selected = i;
                return;
            }
        }
    }

    /**
     * Moves the cursor and player mark to points[index] and recentres the view; index must be
     * valid, and the view size must be computed before clampScroll uses it.
     */
    public final void focus(int index) {
        this.pulse = 0;
        this.speed = 6;
        if (mode == 1) {
            this.speed = 1;
        }

        if (GameScreen.canvas.getWidth() > 240) {
            viewWidth = 240;
        } else {
            viewWidth = GameScreen.canvas.getWidth();
        }

        if (GameScreen.canvas.getHeight() > 320) {
            viewHeight = 320;
        } else {
            viewHeight = GameScreen.canvas.getHeight();
        }

        selected = index;
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
        int pointIndex = selected;
        cursorX = points[pointIndex].x;
        cursorY = points[pointIndex].y;
        this.clampScroll(cursorX, cursorY);
        this.markX = cursorX;
        this.markY = cursorY;
        this.settled = false;
        hitTest(cursorX, cursorY);
    }

    /**
     * Matches when the given name contains a point's name, not only when the two are equal, and
     * returns the first such index or -1.
     */
    static int findPointIndex(String name) {
        for (int i = 0; i < points.length; i++) {
            if (name.indexOf(points[i].name) != -1) {
                return i;
            }
        }

        return -1;
    }

    private WorldMap(GameScreen game, int index, int unused1, int mode1, int unused2, int retState) {
        returnState = retState;
        WorldMap.game = game;

        this.pointImage = Util.loadImage(this.pointImage, "/bigmap/mappoint.png");
        this.pointImageGray = Util.loadImage(this.pointImageGray, "/bigmap/mappointhui.png");
        // images[0] is the map background, images[1] the label plates, and images[2] and images[3]
        // the name icons for open and closed points, as paint and drawPoint use them.
        this.images = new Image[4];

        for (byte i = 0; i < this.images.length; i++) {
            this.images[i] = Util.loadImage(this.images[i], new StringBuffer("/bigmap/bigmap").append(i).append(".png").toString());
        }

        mode = mode1;
        speed = 6;
        hideTimer = -1;
        // These values are recomputed by clampScroll in the focus call below, which also fills in
        // viewWidth and viewHeight.
        scrollX = viewWidth - mapWidth >> 1;
        scrollY = viewHeight - mapHeight >> 1;
        selected = index;
        this.focus(index);
    }

    /**
     * Stores the scroll as a non-positive offset: with view width 176 and centre 88, cursor x 50
     * gives 0, x 120 gives -32, and x 200 is capped at -(240-176) = -64.
     */
    private void clampScroll(int x, int y) {
        int vw = viewWidth;
        int vh = viewHeight;
        scrollX = x - centerX;

        if (scrollX <= 0) {
            scrollX = 0;
        } else if (scrollX >= mapWidth - vw) {
            scrollX = -1 * (mapWidth - vw);
        } else {
            scrollX = -scrollX;
        }

        scrollY = y - centerY;

        if (scrollY <= 0) {
            scrollY = 0;
        } else if (scrollY >= mapHeight - vh) {
            scrollY = -(mapHeight - vh);
        } else {
            scrollY = -scrollY;
        }
    }

    private static void drawPlayer(Graphics g, int x, int y) {
        Animation anim = game.getAnimation(game.player);
        Animation.playAnimation(anim, g, x, y, game.player.animIndex, game.player.animTick, Util.facingIndex(game.player.facing));
    }

    final void paint(Graphics g) {
        int oldScrollX = 0;
        int oldScrollY = 0;

        // clear screen BLACK
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());

        // These offsets centre the capped view on a larger canvas; a canvas 360 pixels wide gets a
        // 60 pixel margin.
        if (GameScreen.canvas.getWidth() > 240) {
            oldScrollX = (GameScreen.canvas.getWidth() - viewWidth) / 2;
        }

        if (GameScreen.canvas.getHeight() > 320) {
            oldScrollY = (GameScreen.canvas.getHeight() - viewHeight) / 2;
        }

        int savedColor = g.getColor();
        g.drawImage(this.images[0], this.scrollX + oldScrollX, this.scrollY + oldScrollY, 0x00);

        for (int i = 0; i < points.length; i++) {
            int pointX = points[i].x;
            int pointY = points[i].y;
            // The scroll is never positive, so subtracting its absolute value turns map
            // coordinates into view coordinates; points are drawn only inside the view plus a 10
            // pixel margin.
            int scrolledX = pointX - Math.abs(this.scrollX);
            int scrolledY = pointY - Math.abs(this.scrollY);
            int labelX = points[i].labelX - Math.abs(this.scrollX);
            int labelY = points[i].labelY - Math.abs(this.scrollY);
            if (scrolledX >= 0 && scrolledX < viewWidth + 10 && scrolledY >= 0 && scrolledY < viewHeight + 10) {
                // openPoints is indexed like points and marks which points are enabled.
                if (GameScreen.openPoints[i]) {
                    // The selected open point blinks: it is shown while frame / 3 is even, three
                    // frames on and three off.
                    if (selected != i || GameScreen.frame / 3 % 2 == 0) {
                        g.drawImage(this.pointImage, scrolledX + oldScrollX, scrolledY + oldScrollY, 0x00);
                    }

                    this.drawPoint(g, labelX + oldScrollX, labelY + oldScrollY, points[i].name, true);
                } else {
                    g.drawImage(this.pointImageGray, scrolledX + oldScrollX, scrolledY + oldScrollY, 0x00);
                    this.drawPoint(g, labelX + oldScrollX, labelY + oldScrollY, points[i].name, false);
                }
            }
        }

        // The marker is three rounded squares that shrink from 20 toward 1 and restart; offsets 0,
        // 15 and 25 stagger them, so at frame 0 their sizes are 20, 5 and 15.
        if (mode == 0) {
            int px = this.markX - Math.abs(this.scrollX) + 5 + oldScrollX;
            int py = this.markY - Math.abs(this.scrollY) + 10 + oldScrollY;
            drawPlayer(g, px, py);

            int mx = this.cursorX - Math.abs(this.scrollX) + 6 + oldScrollX;
            int my = this.cursorY - Math.abs(this.scrollY) + 6 + oldScrollY;
            int oldColor = g.getColor();
            g.setColor(0, 0, 255);
            int blueSize = 20 - GameScreen.frame % 20;
            g.drawRoundRect(mx - blueSize / 2, my - blueSize / 2, blueSize, blueSize, 20, 20);
            g.setColor(255, 0, 0);
            int redSize = 20 - (GameScreen.frame + 15) % 20;
            g.drawRoundRect(mx - redSize / 2, my - redSize / 2, redSize, redSize, 20, 20);
            g.setColor(0, 255, 0);
            int greenSize = 20 - (GameScreen.frame + 25) % 20;
            g.drawRoundRect(mx - greenSize / 2, my - greenSize / 2, greenSize, greenSize, 20, 20);
            g.setColor(oldColor);
        } else {
            int px = this.cursorX - Math.abs(this.scrollX) + oldScrollX;
            int py = this.cursorY - Math.abs(this.scrollY) + 10 + oldScrollY;
            drawPlayer(g, px, py);
        }

        // While a point is selected in mode 1, a blinking arrow sits at the bottom centre,
        // switching between frames 0 and 1 every three frames.
        if (mode == 1 && selected != -1) {
            int arrowX = (GameScreen.canvas.getWidth() - 14 >> 1);
            int arrowY = GameScreen.canvas.getHeight() - 21;
            Util.drawAnimFrame(GameScreen.canvas, g, game.arrowImage, arrowX, arrowY, 14, 21, GameScreen.frame / 3 % 2);
        }

        g.setColor(savedColor);
        GameScreen.drawCorners(g, true, true);
    }

    /**
     * Draws a 25 by 60 label plate, the left half of images[1] for open points and the right half
     * for closed ones; seven known names then add a 16 by 43 icon column at x 0, 16 and so on up
     * to 96, taken from images[2] or images[3], while other names get only the plate.
     */
    private void drawPoint(Graphics g, int x, int y, String name, boolean enabled) {
        Util.drawRegion(g, this.images[1], enabled ? 0 : 25, 0, 25, 60, 0, x, y, 0);

        if (name.equals("\u5730\u5bab")) {
            Util.drawRegion(g, enabled ? this.images[2] : this.images[3], 0, 0, 16, 43, 0, x + 4, y + 8, 0);
        } else if (name.equals("\u8725\u8734\u6d1e")) {
            Util.drawRegion(g, enabled ? this.images[2] : this.images[3], 16, 0, 16, 43, 0, x + 4, y + 8, 0);
        } else if (name.equals("\u9b54\u754c\u6751")) {
            Util.drawRegion(g, enabled ? this.images[2] : this.images[3], 32, 0, 16, 43, 0, x + 4, y + 8, 0);
        } else if (name.equals("\u9ed1\u9b54\u575b")) {
            Util.drawRegion(g, enabled ? this.images[2] : this.images[3], 48, 0, 16, 43, 0, x + 4, y + 8, 0);
        } else if (name.equals("\u8ff7\u4ed9\u6797")) {
            Util.drawRegion(g, enabled ? this.images[2] : this.images[3], 64, 0, 16, 43, 0, x + 4, y + 8, 0);
        } else if (name.equals("\u8840\u72fc\u5c71")) {
            Util.drawRegion(g, enabled ? this.images[2] : this.images[3], 80, 0, 16, 43, 0, x + 4, y + 8, 0);
        } else if (name.equals("\u957f\u5bff\u5cf0")) {
            Util.drawRegion(g, enabled ? this.images[2] : this.images[3], 96, 0, 16, 43, 0, x + 4, y + 8, 0);
        }
    }

    final void handleKey(int key) {
        // While an automatic move runs, only key -6 gets through, and while hideTimer runs no key
        // does.
        if (key != -6 && (this.targetX != -1 || this.targetY != -1)) {
            return;
        }

        if (this.hideTimer != -1) {
            return;
        }

        // Each direction case moves the cursor by speed and clamps it (top and left at 0, right at
        // mapWidth, bottom at the background height minus 15), then rescrolls and reruns hitTest.
        switch (key) {
            case Canvas.KEY_NUM2:
            case -1:
                if (mode == 1) {
                    game.player.facing = 0;
                    Walker.setDirection(game.player);
                }

                this.cursorY -= this.speed;
                if (this.cursorY < 0) {
                    this.cursorY = 0;
                }

                this.clampScroll(this.cursorX, this.cursorY);
                hitTest(this.cursorX, this.cursorY);
                break;
            case Canvas.KEY_NUM4:
            case -3:
                if (mode == 1) {
                    game.player.facing = -1;
                    Walker.setDirection(game.player);
                }

                this.cursorX -= this.speed;
                if (this.cursorX < 0) {
                    this.cursorX = 0;
                }

                this.clampScroll(this.cursorX, this.cursorY);
                hitTest(this.cursorX, this.cursorY);
                break;
            case Canvas.KEY_NUM6:
            case -4:
                if (mode == 1) {
                    game.player.facing = 1;
                    Walker.setDirection(game.player);
                }

                this.cursorX += this.speed;
                if (this.cursorX > mapWidth) {
                    this.cursorX = mapWidth;
                }

                this.clampScroll(this.cursorX, this.cursorY);
                hitTest(this.cursorX, this.cursorY);
                break;
            case Canvas.KEY_NUM8:
            case -2:
                if (mode == 1) {
                    game.player.facing = 2;
                    Walker.setDirection(game.player);
                }

                this.cursorY += this.speed;
                if (this.cursorY > this.images[0].getHeight() - 15) {
                    this.cursorY = this.images[0].getHeight() - 15;
                }

                this.clampScroll(this.cursorX, this.cursorY);
                hitTest(this.cursorX, this.cursorY);
                break;
            case Canvas.KEY_NUM5:
            case -5:
            case -6:
                // A closed point only shows a message; an open one asks for confirmation on the
                // first press and travels on a later press while confirmPending is still set.
                if (mode == 1) {
                    if (selected != -1) {
                        if (!GameScreen.openPoints[selected]) {
                            GameScreen.openMessage(new StringBuffer(String.valueOf(points[selected].name)).append("\u6682\u65f6\u4e0d\u80fd\u8fdb\u5165\uff01").toString(), null);
                            game.markDone(key);
                            return;
                        }

                        if (!GameScreen.confirmPending) {
                            GameScreen.showConfirm(new StringBuffer("\u662f\u5426\u524d\u5f80 ").append(points[selected].name).append(" ?").toString());
                        } else {
                            // Travel order: release this map, restore the saved facing, set
                            // game.visible false, snap the point's entry coordinates and load its
                            // map with y passed before x, then place the player on game.cursorX
                            // and cursorY and clear the actor list.
                            GameScreen.confirmPending = false;
                            game.pointIndex = selected;
                            GameScreen.enterLoading(false);
                            GameScreen.lastScene = 6;
                            instance.release();
                            game.refreshScreen();
                            instance = null;
                            game.refreshScreen();
                            game.player.facing = savedDir;
                            game.refreshScreen();
                            Walker.setDirection(game.player);
                            game.refreshScreen();
                            game.visible = false;
                            game.refreshScreen();
                            game.pointIndex = selected;
                            game.refreshScreen();
                            int mapY = GameScreen.snapToGridY(points[selected].mapY);
                            int mapX = GameScreen.snapToGridX(points[selected].mapX);
                            game.refreshScreen();
                            game.loadMap(points[selected].mapId, mapY, mapX, points[selected].entryDir);
                            game.refreshScreen();
                            game.player.tileX = game.cursorX;
                            game.player.tileY = game.cursorY;
                            game.waitForScreenReady();
                            GameScreen.setIdle();
                            game.actorList.removeAllElements();
                            game.markDone(-2);
                        }
                    }
                } else {
                    exitMap();
                }

                // This is reached after travel too, so markDone gets -2 and then the key.
                game.markDone(key);
                break;
            case Canvas.KEY_NUM0:
                game.resetRound();
                game.markDone(key);
                break;
            case -7:
                if (mode == 0) {
                    exitMap();
                }

                game.markDone(key);
                break;
            // In mode 0 any key outside the cases above closes the map, so only the direction keys
            // and key 0 keep it open.
            default:
                if (mode == 0) {
                    exitMap();
                }
        }
    }

    final void update() {
        Walker.step(game.player);

        if (this.hideTimer != -1) {
            --this.hideTimer;

            if (this.hideTimer == 0) {
                exitMap();
            }
        }

        if (this.targetX != -1 || this.targetY != -1) {
            Walker.setDirection(game.player);
            // Each axis moves by speed toward its target and snaps onto it when it would pass,
            // then clears it: cursor 100, target 110 and speed 6 give 106, then 112 snapped to
            // 110. A cursor already on its target takes the second branch and is cleared in one
            // step.
            if (this.targetX != -1) {
                if (this.cursorX < this.targetX) {
                    this.cursorX += this.speed;
                    game.player.facing = 1;
                    if (this.cursorX >= this.targetX) {
                        this.cursorX = this.targetX;
                        this.targetX = -1;
                    }
                } else if (this.cursorX >= this.targetX) {
                    this.cursorX -= this.speed;
                    game.player.facing = -1;
                    if (this.cursorX <= this.targetX) {
                        this.cursorX = this.targetX;
                        this.targetX = -1;
                    }
                }
            }

            if (this.targetY != -1) {
                if (this.cursorY < this.targetY) {
                    this.cursorY += this.speed;
                    game.player.facing = 2;
                    if (this.cursorY >= this.targetY) {
                        this.cursorY = this.targetY;
                        this.targetY = -1;
                    }
                } else if (this.cursorY >= this.targetY) {
                    this.cursorY -= this.speed;
                    game.player.facing = 0;
                    if (this.cursorY <= this.targetY) {
                        this.cursorY = this.targetY;
                        this.targetY = -1;
                    }
                }
            }

            this.clampScroll(this.cursorX, this.cursorY);
            if (this.targetY == -1 && this.targetX == -1) {
            }
        }

        if (!game.promptEvolve()) {
            game.showMaxLevelMessage();
        }
    }

    /**
     * Needs instance to be set; the images are released before the game view is rebuilt and the
     * previous state is restored.
     */
    private static void exitMap() {
        instance.release();
        instance = null;
        game.buildView();
        game.player.facing = savedDir;
        Walker.setDirection(game.player);
        GameScreen.state = returnState;
    }

    /**
     * After this the images are null, so the map must not be painted again.
     */
    final void release() {
        this.pointImage = null;
        this.images = null;
        this.pointImageGray = null;
        instance = null;
    }

    /**
     * Builds the instance only when none exists, so a map that is still held keeps its original
     * point, mode and return state and ignores these arguments.
     */
    static void open(GameScreen game, int index, int unused1, int type, int unused2, int ret) {
        game.releaseBuffers(true);
        GameScreen.clearAnimationCache();

        if (instance == null) {
            instance = new WorldMap(game, index, unused1, type, -1, ret);
        }

        // Uses the game stored by the constructor, which is the argument unless an earlier
        // instance was kept.
        savedDir = WorldMap.game.player.facing;
        GameScreen.state = 72;
        WorldMap.game.actorList.removeAllElements();
        WorldMap.game.markDone(-2);
    }
}
