/*
 * Checks FrameData and the pieces its drawing relies on, each test on its own: pixel probes of
 * drawn frames, boxes read back through an Animator's handles, shared frame data, a curve's
 * values, cache release and gradient boxes. draw paints one frame on a fresh black 40 x 40 image
 * with the sprite's origin at the centre. at turns an offset from that centre into a pixel index,
 * so each assertion checks a colour at a point relative to the origin.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sprites read from the test's own bytes (src/test/data, file 200) and drawn through Animator
 * as the game draws them, on a 40 x 40 image with the sprite at its centre; the curves, cache and
 * gradient boxes that drawing rests on.
 */
public class FrameDataTest {
    private static final int BLACK = 0x000000;

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
        // Pausing stops the game's own loop from drawing while the tests draw.
        GameHarness.pauseLoop();
    }

    private static Animator animator(int entry) {
        // A sprite id holds the file number in its high 16 bits: entry 2 of file 200 is (200 <<
        // 16) | 2 = 13107202.
        return new Animator(Assets.getSprite(200 << 16 | entry, true));
    }

    /** Draws the animator's frame at the centre of a black image and returns its pixels. */
    private static int[] draw(Animator animator, int frame) {
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(BLACK);
        g.fillRect(0, 0, 40, 40);
        animator.restartAt(frame);
        animator.paint(g, 20, 20);
        int[] pixels = new int[40 * 40];
        image.getRGB(pixels, 0, 40, 0, 0, 40, 40);
        return pixels;
    }

    private static int at(int[] pixels, int dx, int dy) {
        // The alpha byte is masked off, and offsets count from the centre: dx 7, dy 7 reads index
        // 27 * 40 + 27 = 1107.
        return pixels[(20 + dy) * 40 + 20 + dx] & 0xffffff;
    }

    @Test
    public void eachPartKindDrawsWhatItsDataSays() {
        int[] rect = draw(animator(0), 0);
        assertEquals(0xff0000, at(rect, -8, -8));
        assertEquals(0xff0000, at(rect, 7, 7));
        // The red fill covers -8 to 7 on both axes, so 8, 8 lies just outside it.
        assertEquals(BLACK, at(rect, 8, 8));

        int[] shapes = draw(animator(0), 2);
        assertEquals(0x00ff00, at(shapes, -7, -7));
        assertEquals(BLACK, at(shapes, 7, -7));
        assertEquals(0x0000ff, at(shapes, 4, 4));
        assertEquals(BLACK, at(shapes, 0, 0));

        int[] clipped = draw(animator(0), 3);
        // Frame 3's clip part cuts the red at x 0: -1 is red and 0 is black.
        assertEquals(0xff0000, at(clipped, -1, 0));
        assertEquals(BLACK, at(clipped, 0, 0));

        int[] image = draw(animator(1), 0);
        assertEquals(0xffff00, at(image, -2, -2));
        assertEquals(0xffff00, at(image, 1, 1));
        assertEquals(BLACK, at(image, 2, 2));

        int[] inner = draw(animator(2), 0);
        assertEquals(0x00ffff, at(inner, 4, 4));
        assertEquals(0x00ffff, at(inner, 5, 5));
        assertEquals(BLACK, at(inner, 6, 6));
        assertEquals(BLACK, at(inner, 0, 0));
    }

    @Test
    public void boxesComeBackThroughTheHandles() {
        Animator animator = animator(0);
        animator.restartAt(0);
        // Frame 0 has two boxes; getHandle gives null for index 2 and for any box in frame 2, as
        // getInfo does past a frame's boxes.
        assertEquals(2, animator.getFrameHandles().length);
        FrameInfo box = animator.getHandle(1);
        assertEquals(1, box.x);
        assertEquals(2, box.y);
        assertEquals(3, box.width);
        assertEquals(4, box.height);
        assertNull(animator.getHandle(2));
        animator.restartAt(2);
        assertNull(animator.getHandle(0));
    }

    @Test
    public void linkedFramesShareTheirData() {
        Sprite sprite = Assets.getSprite(200 << 16, true);
        assertSame(sprite.getFrame(0), sprite.getFrame(1));
        assertNotSame(sprite.getFrame(0), sprite.getFrame(2));
        assertEquals(40, sprite.cycleLength);
    }

    @Test
    public void aCurveHoldsItsFirstKeyBeforeIt() throws Exception {
        AnimCurve curve = new AnimCurve(1, 100);
        byte[] keys = {2, 0, 0, 0, 50, 0, 7, 0, 0, 0, 90, 0, 9};
        curve.read(DataReader.wrap(keys, 0, keys.length), true);
        // Time 10 lies before the first key, so the curve returns that key's value.
        assertEquals(7, curve.valueAt(10, false));
        assertEquals(8, curve.valueAt(70, false));
    }

    @Test
    public void aReleasedSpriteLeavesTheCacheReleasable() {
        ResourceCache cache = ResourceCache.getInstance();
        cache.getResource(200 << 16);
        cache.releaseId(200 << 16);
        // There is no assertion: the test passes if releasing one id and then all ids throws
        // nothing.
        cache.releaseAll();
    }

    @Test
    public void aGradientBoxFillsItsBoxAlone() {
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(BLACK);
        g.fillRect(0, 0, 40, 40);
        CollisionUtil.drawGradientBox(g, 0xff0000, 0xff0000, 10, 0, 10, 10, 0, 5);
        CollisionUtil.drawGradientBox(g, 0x00ff00, 0x00ff00, 0, 20, 10, 10, 1, 5);
        int[] pixels = new int[40 * 40];
        image.getRGB(pixels, 0, 40, 0, 0, 40, 40);
        // Offsets count from the centre: -1, -11 is pixel 19, 9, the last corner of the red box at
        // 10, 0 that is 10 wide; 0, -15 is pixel 20, 5, just right of it.
        assertEquals(0xff0000, at(pixels, -1, -11));
        assertEquals(BLACK, at(pixels, 0, -15));
        assertEquals(0x00ff00, at(pixels, -13, 9));
        assertEquals(BLACK, at(pixels, -18, 15));
    }
}
