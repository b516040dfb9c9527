/**
 * Tests whether two axis-aligned rectangles overlap; rectangles that only touch edges do not
 * count.
 */
public final class Collision {
    static {
        System.currentTimeMillis();
    }
    
    public static final boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return (ay + ah > by && ay < by + bh && ax + aw > bx && ax < bx + bw);
    }
}
