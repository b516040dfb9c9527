import java.io.IOException;

/**
 * One frame of a Sprite: its boxes (hit box and handles) and the parts it is drawn from, in
 * order. Each part is kept as one row of values whose first entry is its kind.
 */
public final class FrameData {
   /**
    * These are shared empty arrays, so a frame that is never read draws nothing and reports no
    * boxes.
    */
   private static final int[][] NO_PARTS = new int[0][];
   private static final FrameInfo[] NO_BOXES = new FrameInfo[0];
   private final Sprite sprite;
   public int[][] values = NO_PARTS;
   public FrameInfo[] frames = NO_BOXES;
   private ClipImage clip;

   /**
    * shared marks the one empty frame that every empty sprite uses; it keeps no parts.
    */
   public FrameData(boolean shared, Sprite sprite) {
      this.sprite = sprite;
   }

   /**
    * Layout, with "g" a signed byte for a position and an unsigned byte for a size in simpleMode,
    * else a short, as in Sprite:
    *   u8 box count, per box: g x, g y, g width, g height
    *   u8 part count, per part: u8 kind, then
    *     1 image:   g x, g y, s32 image id, u8 format, u8 flags, u8 scale -> {1, x, y, slot}
    *     2 rect:    s32 color, g x, g y, g width, g height             -> {2, color, x, y, w, h}
    *     3 polygon: s32 color, u8 n, n x (g x, g y)                    -> {3, color, n, x0, y0, ..}
    *     4 path:    s32 color, u8 n, n x 6 g (Painter.strokePath)      -> {4, color, n, ..}
    *     5 clip:    g x, g y, g width, g height, narrows later parts   -> {5, x, y, w, h}
    *     6 sprite:  g x, g y, s32 sprite id                            -> {6, x, y, slot}
    * Image and sprite slots are Assets' caches; keepImage loads them now, else they are queued.
    */
   public final void read(DataReader in, boolean simpleMode, boolean keepImage) throws IOException {
      // A count byte of 0 gives an empty array, and counts run from 0 to 255.
      this.frames = new FrameInfo[in.readUnsignedByte()];
      for (int i = 0; i < this.frames.length; ++i) {
         FrameInfo box = this.frames[i] = new FrameInfo();
         box.x = readPos(in, simpleMode);
         box.y = readPos(in, simpleMode);
         box.width = readSize(in, simpleMode);
         box.height = readSize(in, simpleMode);
      }

      this.values = new int[in.readUnsignedByte()][];
      for (int i = 0; i < this.values.length; ++i) {
         int kind = in.readUnsignedByte();
         int[] part;
         switch (kind) {
         case 1: {
            int x = readPos(in, simpleMode);
            int y = readPos(in, simpleMode);
            int id = in.readInt();
            // requestImage fills result, and only result[0], the cache slot, is kept.
            int[] result = new int[2];
            // Java evaluates arguments left to right, so format, flags and scale are read in
            // stream order.
            Assets.requestImage(id, in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), keepImage, result);
            part = new int[]{kind, x, y, result[0]};
            break;
         }
         case 2:
         case 5: {
            // A clip stores 0 in the color place, so both kinds keep x, y, width and height at
            // indices 2 to 5, which draw reads.
            int color = kind == 2 ? in.readInt() : 0;
            // Array initializers also evaluate left to right, which keeps these reads in stream
            // order.
            part = new int[]{kind, color, readPos(in, simpleMode), readPos(in, simpleMode), readSize(in, simpleMode), readSize(in, simpleMode)};
            break;
         }
         case 3:
         case 4: {
            int color = in.readInt();
            int count = in.readUnsignedByte();
            // A polygon takes 2 values per point and a path takes 6, so a 4-point polygon needs 3
            // + 8 = 11 entries. A count of 0 leaves only the header.
            part = new int[3 + count * (kind == 3 ? 2 : 6)];
            part[0] = kind;
            part[1] = color;
            part[2] = count;
            for (int j = 3; j < part.length; ++j) {
               part[j] = readPos(in, simpleMode);
            }
            break;
         }
         case 6: {
            int x = readPos(in, simpleMode);
            int y = readPos(in, simpleMode);
            part = new int[]{kind, x, y, Assets.registerAnimation(in.readInt(), keepImage)};
            break;
         }
         default:
            // An unknown kind has no known length, so the rest of the stream cannot be parsed and
            // reading stops.
            throw new IOException("part kind " + kind);
         }
         this.values[i] = part;
      }
   }

   private static int readPos(DataReader in, boolean simpleMode) throws IOException {
      // Positions are signed, from -128 to 127 in simpleMode. Sizes below run from 0 to 255 there,
      // and both are shorts otherwise.
      return simpleMode ? in.readByte() : in.readShort();
   }

   private static int readSize(DataReader in, boolean simpleMode) throws IOException {
      return simpleMode ? in.readUnsignedByte() : in.readShort();
   }

   /**
    * Draws the parts at x, y on the shared Painter; time is the time within the frame, which a
    * sprite part plays at.
    */
   public final void draw(int x, int y, int time) {
      Painter painter = MainCanvas.getSaveData();
      int savedX = painter.offsetX;
      int savedY = painter.offsetY;
      // The clip is saved only by a frame that narrows it, and restored at the end.
      int[] savedClip = null;
      painter.setOffset(x, y);
      for (int i = 0; i < this.values.length; ++i) {
         int[] part = this.values[i];
         switch (part[0]) {
         case 1: {
            ClipImage image = Assets.getCachedFrame(part[3]);
            // A queued image is drawn once processNextLoad has decoded it.
            if (image != null) {
               painter.drawSprite(image, part[1], part[2], 0, 20);
            }
            break;
         }
         case 2:
            painter.setColor(part[1]);
            painter.fillRectAt(part[2], part[3], part[4], part[5]);
            break;
         case 3:
            painter.setColor(part[1]);
            painter.fillPolygon(part, 3, part[2]);
            break;
         case 4:
            painter.setColor(part[1]);
            painter.strokePath(part, 3, part[2]);
            break;
         case 5:
            if (savedClip == null) {
               // Only the first clip part saves the clip, so the restore below returns the clip
               // from before this frame even after several narrowings.
               savedClip = new int[]{painter.getClipX(), painter.getClipY(), painter.getClipWidth(), painter.getClipHeight()};
            }
            // Clip coordinates get x and y added here, while the fill calls draw relative to the
            // offset set above.
            painter.intersectClip(x + part[2], y + part[3], part[4], part[5]);
            break;
         case 6: {
            Animator animator = Assets.getAnimator(part[3]);
            animator.seekTo(time);
            animator.draw(x + part[1], y + part[2]);
            // This puts back the frame's own offset after the nested draw, since later parts are
            // placed by it.
            painter.setOffset(x, y);
            break;
         }
         }
      }
      if (savedClip != null) {
         painter.setClipRect(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
      }
      // The Painter offset is left as the caller had it.
      painter.setOffset(savedX, savedY);
   }

   /**
    * The box at index, or null when the frame has fewer boxes.
    */
   public final FrameInfo getInfo(int index) {
      // index must not be negative.
      return index < this.frames.length ? this.frames[index] : null;
   }

   /**
    * A buffer of the sprite's size for this frame, made on first use.
    */
   public final ClipImage getClip() {
      if (this.clip == null) {
         // The size is taken from the sprite on first use. reset drops the buffer, so the next
         // call makes a new one.
         this.clip = new ClipImage(this.sprite.width, this.sprite.height);
      }
      return this.clip;
   }

   public final boolean hasClip() {
      return this.clip != null;
   }

   public final void reset() {
      this.clip = null;
   }
}
