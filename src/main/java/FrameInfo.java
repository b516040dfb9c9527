/**
 * One box of a sprite frame (its hit box or a handle): offset from the frame's origin, and size.
 */
public final class FrameInfo {
    /**
     * FrameData.read fills these in declaration order: x, y, width, height.
     */
    public int x;
    public int y;
    public int width;
    public int height;
}
