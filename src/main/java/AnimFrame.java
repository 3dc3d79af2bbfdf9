/**
 * The box of one animation frame, relative to the point the frame is drawn at: a striking frame
 * in battle, a walker's footprint on the map. An empty box has width and height 0.
 */
public final class AnimFrame {
    int x;
    int y;
    int width;
    int height;
}
