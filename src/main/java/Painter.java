/*
 * Draws through the Graphics in the public field, adding offsetX and offsetY to drawing
 * coordinates but not to clip rectangles. drawSprite blits an image, or a sub-rectangle of it,
 * through a temporary clip. fillPolygon scan-converts a polygon with its own edge table.
 * strokePath flattens a closed chain of cubic Bezier segments into points and hands them to
 * fillPolygon to fill. The edge and path scratch arrays are static, so every Painter shares them,
 * and they only grow.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter
{
    /**
     * Per-instance vertex buffers for fillPolygon, reallocated when a polygon has more vertices
     * than they hold.
     */
    private int[] xs;
    private int[] ys;

    public Graphics  graphics;

    public int       offsetX;
    public int       offsetY;

    /**
     * Edge table shared by all instances. Per edge it holds the top y, bottom y, x in 16.16 fixed
     * point and x step per row, alongside the sorted distinct vertex ys.
     */
    private static int[]  activeEdges;
    private static int[]  edgeY;
    private static int[]  edgeEndY;
    private static int[]  edgeX;
    private static int[]  edgeStep;
    private static int[]  scanlineYs;

    /**
     * Flattened path points with x and y interleaved, reused across strokePath calls.
     */
    private static int[]  strokeBuffer;

    /**
     * Anchors are applied using the sprite's getWidth and getHeight. The transform argument only
     * decides whether the clip size is swapped.
     */
    public final void drawSprite(ClipImage clip, int x, int y, int transform,
                                 int anchor)
    {
        Image frame = clip.image;
        // Horizontal anchor adjustment
        if ((anchor & 1) != 0) // HCENTER
        {
            x -= clip.getWidth() >> 1;
        }
        else if ((anchor & 8) != 0) // RIGHT
        {
            x -= clip.getWidth();
        }
        // Vertical anchor adjustment
        if ((anchor & 2) != 0) // VCENTER
        {
            y -= clip.getHeight() >> 1;
        }
        else if ((anchor & 32) != 0) // BOTTOM
        {
            y -= clip.getHeight();
        }
        int drawX = x + offsetX;
        int drawY = y + offsetY;

        boolean clipped = clip.hasClip();
        int savedClipX = 0, savedClipY = 0, savedClipW = 0, savedClipH = 0;
        // For a sub-rectangle, the current clip is saved, intersected with the target box, and
        // restored after drawing.
        if (clipped)
        {
            savedClipX = graphics.getClipX();
            savedClipY = graphics.getClipY();
            savedClipW = graphics.getClipWidth();
            savedClipH = graphics.getClipHeight();
            int drawW, drawH;
            if ((transform & 4) != 0 || (transform & 16) != 0)
            { // width and height swap for these transforms
                drawW = clip.clipHeight;
                drawH = clip.clipWidth;
            }
            else
            {
                drawW = clip.clipWidth;
                drawH = clip.clipHeight;
            }
            // Skip if entirely outside current clip
            if (drawX + drawW <= savedClipX || drawY + drawH <= savedClipY
                    || drawX >= savedClipX + savedClipW
                    || drawY >= savedClipY + savedClipH)
            {
                // Nothing is drawn, and the clip is still untouched, when the box misses the clip.
                return;
            }
            graphics.clipRect(drawX, drawY, drawW, drawH);
        }
        if (clipped)
        {
            // Shifting by the sub-rectangle's origin lines it up with the clip. For example, a
            // 16×16 clip at (16,0) drawn at (100,50) places the image at (84,50), so only image
            // columns 16 to 31 show.
            drawX -= clip.clipX;
            drawY -= clip.clipY;
        }
        graphics.drawImage(frame, drawX, drawY, 20); // TOP | LEFT
        if (clipped)
        {
            graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        }
    }

    private static int getZero()
    {
        return 0;
    }

    public static int getGray()
    {
        return 0xFF808080;
    }

    private static int getScaleX()
    {
        return 1024;
    }

    private static int getScaleY()
    {
        return 1024;
    }

    public final void setColor(int color)
    {
        graphics.setColor(color);
    }

    public final void setGraphics(ClipImage img)
    {
        graphics = img.graphics;
    }

    public final void setOffset(int ox, int oy)
    {
        offsetX = ox;
        offsetY = oy;
    }

    /**
     * Unlike the clip methods, this applies the painter offset.
     */
    public final void fillRectAt(int x, int y, int w, int h)
    {
        x += offsetX;
        y += offsetY;
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Reads count x,y pairs from coords starting at start, scales them by 1024/1024 and rotates
     * them by angle 0 through SineTable. It then fills band by band: between two consecutive
     * distinct vertex ys the crossing edges do not change, so they are gathered and sorted once
     * per band. count must be at least 1.
     */
    public final void fillPolygon(int[] coords, int start, int count)
    {
        int scaleX = getScaleX();
        int scaleY = getScaleY();
        int ox = offsetX;
        int oy = offsetY;

        if (xs == null || xs.length < count)
        {
            xs = new int[count];
            ys = new int[count];
        }
        int angle = getZero();
        int sinA = SineTable.sine(angle);
        int cosA = SineTable.cosine(angle);
        int p = start;
        for (int v = 0; v < count; v++)
        {
            int x = coords[p++];
            int y = coords[p++];
            // A scale of 1024 in 10-bit fixed point leaves the value unchanged.
            x = (x * scaleX) >> 10;
            y = (y * scaleY) >> 10;
            // Rotation by the SineTable values, shifted down 15 bits, then the painter offset.
            xs[v] = ((x * cosA - y * sinA) >> 15) + ox;
            ys[v] = ((y * cosA + x * sinA) >> 15) + oy;
        }

        if (activeEdges == null || count > activeEdges.length)
        {
            activeEdges = new int[count];
            edgeY = new int[count];
            edgeEndY = new int[count];
            edgeX = new int[count];
            edgeStep = new int[count];
            scanlineYs = new int[count];
        }
        for (int v = 0; v < count; v++)
        {
            // x moves to 16.16 fixed point so the per-row steps keep a fraction.
            edgeX[v] = xs[v] << 16;
            edgeY[v] = ys[v];
        }

        for (int v = 0; v < count; v++)
        {
            int nv;
            if ((nv = v + 1) == count)
            {
                nv = 0;
            }
            // Until the next loop, edgeStep holds the x of the edge's end vertex; the last edge
            // wraps to vertex 0.
            edgeEndY[v] = edgeY[nv];
            edgeStep[v] = edgeX[nv];
        }
        int yCount = 0;
        for (int v = 0; v < count; v++)
        {
            int height;
            // Horizontal edges keep that raw value but are never active, since no row has top <= y
            // < bottom for them.
            if ((height = edgeEndY[v] - edgeY[v]) != 0)
            {
                // Edges are turned to run downward, then edgeStep becomes the x change per row.
                // Going from x 10 to 30 over 4 rows gives 5 in 16.16.
                if (height < 0)
                {
                    int tmp = edgeY[v];
                    edgeY[v] = edgeEndY[v];
                    edgeEndY[v] = tmp;
                    tmp = edgeX[v];
                    edgeX[v] = edgeStep[v];
                    edgeStep[v] = tmp;
                    height = -height;
                }
                edgeStep[v] -= edgeX[v];
                edgeStep[v] /= height;
            }
            int y0 = edgeY[v];
            int y1 = edgeEndY[v];
            boolean found0 = false;
            boolean found1 = false;
            // Adds each edge end's y once, building the distinct vertex ys; there are at most
            // count of them.
            int k = yCount;
            while (--k >= 0)
            {
                if (scanlineYs[k] == y0)
                {
                    found0 = true;
                }
                if (scanlineYs[k] == y1)
                {
                    found1 = true;
                }
            }
            if (!found0)
            {
                scanlineYs[yCount++] = y0;
            }
            if (!found1)
            {
                scanlineYs[yCount++] = y1;
            }
        }
        // Exchange sort, ascending.
        for (int a = 0; a < yCount; a++)
        {
            for (int b = a + 1; b < yCount; b++)
            {
                if (scanlineYs[a] > scanlineYs[b])
                {
                    int tmp = scanlineYs[a];
                    scanlineYs[a] = scanlineYs[b];
                    scanlineYs[b] = tmp;
                }
            }
        }

        int scanY = scanlineYs[0];
        int si = 1;
        do
        {
            // Active edges for this band start at or above scanY and end below it.
            int ac = 0;
            int k = count;
            while (--k >= 0)
            {
                if (edgeY[k] <= scanY && edgeEndY[k] > scanY)
                {
                    activeEdges[ac++] = k;
                }
            }
            // Sorting by x, then by step for equal x, lets consecutive pairs bound the inside
            // spans.
            for (int a = 0; a < ac; a++)
            {
                for (int b = a + 1; b < ac; b++)
                {
                    int ea = activeEdges[a];
                    int eax = edgeX[ea];
                    int eb = activeEdges[b];
                    int ebx = edgeX[eb];
                    if (eax > ebx
                            || (eax == ebx && edgeStep[ea] > edgeStep[eb]))
                    {
                        activeEdges[b] = ea;
                        activeEdges[a] = eb;
                    }
                }
            }
            // The band runs up to the next vertex y. In the last band one more row is included, so
            // the bottom row is filled.
            int yEnd = scanlineYs[si++];
            if (si == yCount)
            {
                yEnd++;
            }
            for (; scanY < yEnd; scanY++)
            {
                int scanX = Integer.MIN_VALUE;
                int j = 0;
                while (j < ac)
                {
                    int e1 = activeEdges[j++];
                    int x1 = edgeX[e1];
                    int e2 = activeEdges[j++];
                    int x2 = edgeX[e2];
                    // Rounds 16.16 to the nearest pixel via bit 15, so 5.5 becomes 6. The right
                    // end gets +1 so the span includes its last pixel.
                    x1 = (x1 >> 16) + ((x1 & 0xFFFF) >> 15);
                    x2 = (x2 >> 16) + ((x2 & 0xFFFF) >> 15) + 1;
                    // A span starts no earlier than where the previous one ended, so touching
                    // spans are not drawn twice.
                    if (x1 < scanX)
                    {
                        x1 = scanX;
                    }
                    scanX = x2;
                    graphics.fillRect(x1, scanY, x2 - x1, 1);
                    // Both edges step down one row.
                    edgeX[e1] += edgeStep[e1];
                    edgeX[e2] += edgeStep[e2];
                }
            }
        }
        while (si < yCount);
    }

    /**
     * Treats pathData as segCount records of six ints: an anchor, an incoming control and an
     * outgoing control. Segment s runs from its anchor, via its outgoing control and the next
     * record's incoming control, to the next anchor; the last segment wraps to the first. Pass 0
     * only counts points so pass 1 can size strokeBuffer before filling it.
     */
    public final void strokePath(int[] pathData, int start, int segCount)
    {

        int bufCount = 0;
        int bufIdx = 0;

        for (int pass = 0; pass < 2; pass++)
        {
            if (pass == 1
                    && (strokeBuffer == null || strokeBuffer.length < bufCount * 2))
            {
                strokeBuffer = new int[bufCount * 2];
            }

            int idx = start;
            for (int s = 0; s < segCount; s++)
            {
                int x0 = pathData[idx];
                int y0 = pathData[idx + 1];
                int x1 = pathData[idx + 4];
                int y1 = pathData[idx + 5];
                idx += 6;
                int nextStart = (s == segCount - 1) ? start : idx;
                int x2 = pathData[nextStart + 2];
                int y2 = pathData[nextStart + 3];
                int x3 = pathData[nextStart];
                int y3 = pathData[nextStart + 1];

                // A segment whose controls sit on its end points is straight and adds only its
                // start point.
                if (x0 == x1 && y0 == y1 && x2 == x3 && y2 == y3)
                {
                    if (pass == 0)
                    {
                        bufCount++;
                    }
                    else
                    {
                        // The short cast keeps the low 16 bits of each coordinate.
                        strokeBuffer[bufIdx++] = (short) x0;
                        strokeBuffer[bufIdx++] = (short) y0;
                    }
                }
                else
                {
                    // Length of the control polygon by approxDistance, one sample per 8 units, at
                    // least one; a length of 40 gives 5 samples.
                    int control = approxDistance(x0 - x1, y0 - y1)
                            + approxDistance(x1 - x2, y1 - y2)
                            + approxDistance(x2 - x3, y2 - y3);

                    int steps = control > 8 ? control / 8 : 1;

                    if (pass == 0)
                    {
                        bufCount += steps;
                    }
                    else
                    {
                        // t runs in 1/32768 units from 0 and stops short of 1, because the next
                        // segment adds that point. With 5 steps, t is 0, 6553, ..., 26212.
                        int tStep = 32768 / steps;
                        int tParam = 0;
                        for (int step = 0; step < steps; step++)
                        {
                            strokeBuffer[bufIdx++] = (short) bezierInterpolate(
                                    x0, x1, x2, x3, tParam);
                            strokeBuffer[bufIdx++] = (short) bezierInterpolate(
                                    y0, y1, y2, y3, tParam);
                            tParam += tStep;
                        }
                    }
                }
            }
        }
        fillPolygon(strokeBuffer, 0, bufCount);
    }

    public static boolean isEnabled()
    {
        return true;
    }

    public final int getClipHeight()
    {
        return graphics.getClipHeight();
    }

    public final int getClipWidth()
    {
        return graphics.getClipWidth();
    }

    public final int getClipX()
    {
        return graphics.getClipX();
    }

    public final int getClipY()
    {
        return graphics.getClipY();
    }

    public final void setClipRect(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    /**
     * Sets the clip to its overlap with the given rectangle; with no overlap it becomes an empty
     * clip at the old clip's corner. Clip (0,0,100,100) and rect (80,90,50,50) give (80,90,20,10).
     */
    public final void intersectClip(int x, int y, int w, int h)
    {
        int clipX = getClipX();
        int clipY = getClipY();
        int clipW = getClipWidth();
        int clipH = getClipHeight();
        if (x + w <= clipX || y + h <= clipY || x >= clipX + clipW
                || y >= clipY + clipH)
        {
            graphics.setClip(clipX, clipY, 0, 0);
        }
        else
        {
            int right = x + w > clipX + clipW ? clipX + clipW : x + w;
            int newX = x < clipX ? clipX : x;
            int bottom = y + h > clipY + clipH ? clipY + clipH : y + h;
            int newY = y < clipY ? clipY : y;
            graphics.setClip(newX, newY, right - newX, bottom - newY);
        }
    }

    /**
     * Estimates the length of (dx, dy) as the larger magnitude plus 106/256 of the smaller. For
     * (30, 40) this gives 40 + 12 = 52, against an exact 50.
     */
    private static int approxDistance(int dx, int dy)
    {
        int ady = Math.abs(dy);
        int adx = Math.abs(dx);
        if (adx > ady)
        {
            adx += ady * 106 >> 8;
        }
        else
        {
            adx = ady + (adx * 106 >> 8);
        }
        return adx;
    }

    /**
     * Evaluates one coordinate of a cubic Bezier with t from 0 to 32768 (a 15-bit fraction), using
     * the weights (1-t)^3, 3t(1-t)^2, 3t^2(1-t) and t^3, each scaled by 32768. At t 0 it returns
     * p0 exactly.
     */
    private static int bezierInterpolate(int p0, int p1, int p2, int p3, int t)
    {
        int tt1 = 32768 - t;
        int tt2 = (tt1 * tt1) >> 15;
        int tt3 = (tt2 * tt1) >> 15;
        int tt4 = (t * t) >> 15;
        int tt5 = (tt4 * t) >> 15;
        return (tt3 * p0 + (3 * t * tt2 >> 15) * p1
                + (3 * tt4 * tt1 >> 15) * p2 + tt5 * p3)
                >> 15;
    }
}
