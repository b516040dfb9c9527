import javax.microedition.lcdui.Graphics;

public final class CollisionUtil {
    // Rectangle overlap:
    public static final boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        // Edges are exclusive: boxes that only touch, such as x1 + width1 == x2, do not overlap.
        return y1 + height1 > y2 && y1 < y2 + height2 && x1 + width1 > x2 && x1 < x2 + width2;
    }

    
	/**
	 * True as soon as the first frame box of s2 overlaps the rectangle; an empty box array gives
	 * false.
	 */
	public static boolean collidesWithBoxes(int x1, int y1, int width1, int height1, Animator s2, int x2, int y2) {
		FrameInfo[] fh = s2.getFrameHandles();
        int length = fh.length;
		for (int i = 0; i < length; i++) {
			FrameInfo h = fh[i];
			// Box offsets are relative to the position x2, y2 of s2, so they are added before the
			// test.
			int dx = x2 + h.x;
			int dy = y2 + h.y;
            if (rectsOverlap(x1, y1, width1, height1, dx, dy, h.width, h.height)) {
				return true;
			}
		}
		return false;
	}

    /**
     * Sign tells which side of the line from (a1, b1) to (a2, b2) the point (a3, b3) lies on; zero
     * means collinear.
     */
    private static int crossProduct(int a1, int b1, int a2, int b2, int a3, int b3) {
        return (a2 - a1) * (b3 - b1) - (b2 - b1) * (a3 - a1);
    }

    /**
     * @param pointX x position of the point to test.
     * @param pointY y position of the point to test.
     * @param x1 x position of the rectangle.
     * @param y1 y position of the rectangle.
     * @param rectWidth width of the rectangle.
     * @param rectHeight height of the rectangle.
    */
    public static int pointInRect(int pointX, int pointY, int x1, int y1, int rectWidth, int rectHeight) {
        // Both edges are inclusive, unlike rectsOverlap, so a point on the far edge x1 + rectWidth
        // still counts.
        return pointX >= x1 && pointX <= x1 + rectWidth && pointY >= y1 && pointY <= y1 + rectHeight ? 1 : 0;
    }

    /**
     * Tests which neighbouring cell of a tile the point lies in.
     *
     * @param x2 x position of the tile.
     * @param y2 y position of the tile.
     * @param rectWidth width of the tile.
     * @param rectHeight height of the tile.
     * @param dx x coordinate of the reference point for the diagonal cells.
     * @param dy y coordinate of the reference point for the diagonal cells.
     * @param pointX x position of the point to test.
     * @param pointY y position of the point to test.
     * @param matrix the map matrix.
     * @param x column of the tile in the matrix.
     * @param y row of the tile in the matrix.
     * @param xmax width of the matrix.
     * @param ymax height of the matrix.
     * @param error array of length 3 that receives the result.
     *
     * @return the given array: { hit flag, followed by two state codes }.
     */
    public static int[] computeMoveState(int x2, int y2, int rectWidth, int rectHeight, int dx, int dy, int pointX, int pointY, ImageResource[] matrix, int x, int y, int xmax, int ymax, int[] error) {
        // An array of the wrong length is handed back untouched, with no result written.
        if (error.length != 3)
            return error;
        // Assume a hit; only the final branch clears it when the point is in none of the eight
        // neighbours.
        error[0] = 1;
        // Order matters: the four side cells are tested before the diagonals, so a point on a
        // shared border goes to the side cell.
        if (pointInRect(pointX, pointY, x2, y2 - rectHeight, rectWidth, rectHeight) == 1) {
            error[1] = 0;
            error[2] = 0;
        } else if (pointInRect(pointX, pointY, x2 + rectWidth, y2, rectWidth, rectHeight) == 1) {
            error[1] = 0;
            error[2] = 2;
        } else if (pointInRect(pointX, pointY, x2, y2 + rectHeight, rectWidth, rectHeight) == 1) {
            error[1] = 0;
            error[2] = 3;
        } else if (pointInRect(pointX, pointY, x2 - rectWidth, y2, rectWidth, rectHeight) == 1) {
            error[1] = 0;
            error[2] = 1;
        } else if (pointInRect(pointX, pointY, x2 + rectWidth, y2 - rectHeight, rectWidth, rectHeight) == 1) {
            // In a diagonal cell the cross product against the reference point (dx, dy) picks
            // which of the two adjacent sides applies; a tile on that side then decides the codes.
            if (crossProduct(x2 + rectWidth, y2, dx, dy, pointX, pointY) > 0) {
                // Off-map cells count as empty, so edge tiles fall back to the plain side codes.
                if (hasTileAt(x, y - 1, xmax, ymax, matrix)) {
                    error[1] = 1;
                    error[2] = 2;
                } else {
                    error[1] = 0;
                    error[2] = 0;
                }
            } else if (hasTileAt(x + 1, y, xmax, ymax, matrix)) {
                error[1] = 3;
                error[2] = 0;
            } else {
                error[1] = 0;
                error[2] = 2;
            }
        } else if (pointInRect(pointX, pointY, x2 + rectWidth, y2 + rectHeight, rectWidth, rectHeight) == 1) {
            if (crossProduct(x2 + rectWidth, y2 + rectHeight, dx, dy, pointX, pointY) > 0) {
                if (hasTileAt(x + 1, y, xmax, ymax, matrix)) {
                    error[1] = 3;
                    error[2] = 3;
                } else {
                    error[1] = 0;
                    error[2] = 2;
                }
            } else if (hasTileAt(x, y + 1, xmax, ymax, matrix)) {
                error[1] = 4;
                error[2] = 2;
            } else {
                error[1] = 0;
                error[2] = 3;
            }
        } else if (pointInRect(pointX, pointY, x2 - rectWidth, y2 - rectHeight, rectWidth, rectHeight) == 1) {
            if (crossProduct(x2, y2, dx, dy, pointX, pointY) > 0) {
                if (hasTileAt(x - 1, y, xmax, ymax, matrix)) {
                    error[1] = 2;
                    error[2] = 0;
                } else {
                    error[1] = 0;
                    error[2] = 1;
                }
            } else if (hasTileAt(x, y - 1, xmax, ymax, matrix)) {
                error[1] = 1;
                error[2] = 1;
            } else {
                error[1] = 0;
                error[2] = 0;
            }
        } else if (pointInRect(pointX, pointY, x2 - rectWidth, y2 + rectHeight, rectWidth, rectHeight) == 1) {
            if (crossProduct(x2, y2 + rectHeight, dx, dy, pointX, pointY) > 0) {
                if (hasTileAt(x, y + 1, xmax, ymax, matrix)) {
                    error[1] = 4;
                    error[2] = 1;
                } else {
                    error[1] = 0;
                    error[2] = 3;
                }
            } else if (hasTileAt(x - 1, y, xmax, ymax, matrix)) {
                error[1] = 2;
                error[2] = 3;
            } else {
                error[1] = 0;
                error[2] = 1;
            }
        } else {
            // Point lies outside all eight neighbouring cells; codes 1 and 2 keep whatever they
            // held before.
            error[0] = 0;
        }
        return error;
    }

    /**
     * Checks if there is a piece of map in the coordinates (x;y).
     *
     * @param x the x coordinate of the position to test.
     * @param y the y coordinate of the position to test.
     * @param xSize the width of the map.
     * @param ySize the height of the map.
     * @param matrix the map matrix.
     *
     * @return <code>true</code> if there is a piece of map in this position,
     * <code>false</code> otherwise.
     */
    private static boolean hasTileAt(int x, int y, int xSize, int ySize, ImageResource[] matrix) {
        // Coordinates outside the map report no tile instead of indexing out of the array.
        if (x < 0 || y < 0 || x >= xSize || y >= ySize) {
            return false;
        }
        // Matrix is row-major: a 4-wide map keeps cell (1, 2) at index 2 * 4 + 1 = 9.
        if (matrix[y * xSize + x] != null) {
            return true;
        } else {
            return false;
        }
    }


    public static void drawGradientBox(Graphics g, int color1, int color2, int x, int y, int width, int height, int direction, int sectionMaxSize) {
        // Direction 0 splits the box into horizontal bands down its height; any other value splits
        // it along the width.
        int maxVal = direction == 0 ? height : width;
        new StringBuffer().append("ERROR: gradientBox(): section max size is bigger than ").append(direction == 0 ? "height." : "width.").toString();
        // Each pass fills one band of sectionMaxSize pixels; the last band is cut to what remains.
        for (int i = 0; i < maxVal; i += sectionMaxSize) {
            // Weight of color1 falls from maxVal at i = 0 to 0 at i = maxVal - 1; maxVal of 1
            // divides by zero.
            int color = blendColor(color1, color2, maxVal * (maxVal - 1 - i) / (maxVal - 1), maxVal);
            g.setColor(color);

            if (direction == 0) {
                g.fillRect(x, y + i, width, i + sectionMaxSize > maxVal ? maxVal - i : sectionMaxSize);
            } else {
                int xsize = i + sectionMaxSize > maxVal ? maxVal - i : sectionMaxSize;
                int halfY = 0;
                int halfSize = xsize;
                int heightY = height;
                g.fillRect(x + i, y + halfY, halfSize, heightY);
            }
        }
    }

    /**
     * percentColor1 out of percentTotal is the share of color1 per channel; e.g. 1 of 4 gives a
     * quarter color1, three quarters color2. Alpha is dropped.
     */
    private static int blendColor(int color1, int color2, int percentColor1, int percentTotal) {
        int r = ((color1 >> 16 & 0xff) * percentColor1 + (color2 >> 16 & 0xff) * (percentTotal - percentColor1)) / percentTotal;
        int g = ((color1 >> 8 & 0xff) * percentColor1 + (color2 >> 8 & 0xff) * (percentTotal - percentColor1)) / percentTotal;
        int b = ((color1 >> 0 & 0xff) * percentColor1 + (color2 >> 0 & 0xff) * (percentTotal - percentColor1)) / percentTotal;

        return r << 16 | g << 8 | b << 0;
    }
	
}
