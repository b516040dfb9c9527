/*
 * Wraps an image with an optional clip rectangle. For mutable images a Graphics is kept whose clip
 * follows setClip, while getWidth and getHeight report the clip size, falling back to the image
 * size for a zero dimension. savePixels keeps a private copy of a caller's pixel array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipImage {
	public Image image;

	/**
	 * Image graphics. Available only when the image is mutable.
	 */
	public Graphics graphics;
	/**
	 * Owned by this object and reused across calls while the incoming length stays the same.
	 */
	private int[] savedPixels;
	public int clipX;
	public int clipY;
	/**
	 * Clip width. If <code>0</code>, image's width is used instead.
	 */
	public int clipWidth;
	/**
	 * Clip height. If <code>0</code>, image's height is used instead.
	 */
	public int clipHeight;

	public ClipImage(Image source) {
		image = source;
		if (source.isMutable()) {

			graphics = source.getGraphics();
		}
	}

	public ClipImage(int width, int height) {
		image = Image.createImage(width, height);
		graphics = image.getGraphics();
	}

	public ClipImage(int id) {
		this(MainCanvas.getCachedImage(id));
	}

	/**
	 * Copies element by element, so later changes to the caller's array do not reach the saved
	 * copy; null drops the copy.
	 */
	public final void savePixels(int pixels[]) {
		if (pixels != null) {
			int length = pixels.length;
			if (savedPixels == null || savedPixels.length != length) {
				savedPixels = new int[length];
			}
			for (int i = length; --i >= 0;) {
				savedPixels[i] = pixels[i];
			}
		} else {
			savedPixels = null;
		}
	}

	public final void setClip(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;

		// Immutable images have no graphics, so only the stored fields change for them.
		if (isMutable()) {
			if (hasClip()) {
				graphics.setClip(x, y, width, height);
			} else {

				// A zero width or height means no clip, so the clip is restored to the full image
				// bounds.
				graphics.setClip(0, 0, image.getWidth(), image.getHeight());
			}
		}
	}

	public final void resetClip() {
		setClip(0, 0, 0, 0);
	}

	/**
	 * Both sizes must be nonzero: setClip(5, 5, 10, 0) counts as no clip, yet getWidth still
	 * returns 10 while getHeight falls back to the image height.
	 */
	public final boolean hasClip() {
		return clipWidth != 0 && clipHeight != 0;
	}

	public final int getHeight() {
		return (clipHeight != 0) ? clipHeight : image.getHeight();
	}

	public final int getWidth() {
		return (clipWidth != 0) ? clipWidth : image.getWidth();
	}

	private boolean isMutable() {
		return image.isMutable();
	}
}
