/*
 * Plays frame sequences from one Sprite or from a set of alternative Sprites, keeping a
 * fixed-point offset inside the current frame. Callers pass elapsed time to advance, which walks
 * frames forward or backward and uses up repeats. seekTo and changeTrack reposition through
 * restartAt. draw turns the current frame and the completed cycles into a time for the Sprite, or
 * draws one cached image with offsets and color taken from the Sprite's module values.
 * obtainBuffer keeps scratch ClipImage buffers in two static Vectors shared by all instances.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Animator {
   private Sprite[] frames;
   public Sprite track;
   public int frameIndex;
   /**
    * Position within the current frame in fixed point, where the low shift bits are a fraction;
    * with shift 10, an offset of 3072 is three time units into the frame.
    */
   private int frameOffset;
   private boolean snapFrames;
   /**
    * -2 takes the repeat rule from the track's cyclic flag, -1 repeats forever, and a positive
    * value is a number of plays; restartAt copies it into repeatCount.
    */
   private int playMode;
   /**
    * Plays left: -1 is endless and 0 is finished. advance decrements positive values each time the
    * end of the track is passed.
    */
   private int repeatCount;
   private boolean reversed;
   private static boolean enabled = true;
   private static Vector pool;
   private static Vector freePool;
   public static int shift = 10;
   public static int unit = 1 << shift;
   /**
    * Multiplier for positive advance deltas, in the same fixed point as frameOffset, so unit moves
    * one frame-time per unit of delta.
    */
   private int scale = unit;
   /**
    * Completed wraps since the last restart, added to the time handed to the Sprite when drawing.
    */
   private int cycles;

   /**
    * A one-element array is held as a single track; -2 lets each restart read the repeat rule from
    * the track.
    */
   public Animator(Sprite[] sprites) {
      super();
      if (sprites.length == 1) {
         this.assign(null, sprites[0], -2);
      } else {
         this.assign(sprites, null, -2);
      }
   }

   public Animator(Sprite sprite) {
      super();
      this.assign(null, sprite, -2);
   }

   /**
    * looping maps to -1 (repeat forever), and false maps to 1 (play once).
    */
   public Animator(Sprite[] sprites, boolean looping) {
      super();
      if (sprites.length == 1) {
         this.assign(null, sprites[0], looping ? -1 : 1);
      } else {
         this.assign(sprites, null, looping ? -1 : 1);
      }
   }

   public Animator(Sprite sprite, boolean looping) {
      super();
      this.assign(null, sprite, looping ? -1 : 1);
   }

   public Animator() {
      super();
   }

   /**
    * Builds a new Animator on the same sprites and play mode; frame, offset and scale are not
    * carried over, so the copy starts at the beginning.
    */
   public final Animator copy() {
      if (this.playMode == -2) {
         if (this.frames == null) {
            return new Animator(this.track);
         } else {
            return new Animator(this.frames);
         }
      } else if (this.frames == null) {
         return new Animator(this.track, this.playMode == -1);
      } else {
         return new Animator(this.frames, this.playMode == -1);
      }
   }

   /**
    * Releases any sprites held before, then installs either the array or the single sprite and
    * starts the first sequence with snapping on.
    */
   private void assign(Sprite[] sprites, Sprite sprite, int mode) {
      if (this.frames != null) {
         this.release();
      } else if (this.track != null) {
         this.track.resetFrames();
      }

      if ((this.frames = sprites) != null) {
         int index = sprites.length;

         while(--index >= 0) {
         }
      } else {
         this.track = sprite;
      }

      this.setSequence(0, mode, true);
   }

   public final int frameCount() {
      return this.track.getFrameCount();
   }

   public final int cycleLength() {
      return this.track.cycleLength;
   }

   /**
    * The current frame's start plus the whole units of frameOffset; a start of 20 with offset 2560
    * gives 22.
    */
   public final int getPosition() {
      return this.track.getFrameStart(this.frameIndex) + (this.frameOffset >> shift);
   }

   public final FrameInfo[] getFrameHandles() {
      return this.track.getFrame(this.frameIndex).frames;
   }

   public final FrameInfo getHandle(int index) {
      return this.track.getFrame(this.frameIndex).getInfo(index);
   }

   /**
    * Replays from frame 0 with snapping off and scale at unit, so position maps directly to frame
    * time; both settings are restored afterwards. When play is endless or more than one play
    * remains, the position wraps: length 40 and position 95 seek to 15 and set cycles to 2.
    * Otherwise the position is clamped to the length.
    */
   public final void seekTo(int position) {
      int target = position;
      int length = this.cycleLength();
      boolean looping;
      if (looping = this.isReversing()) {
         target %= length;
      } else if (target > length) {
         target = length;
      }

      this.restartAt(0);
      boolean savedSnap = this.snapFrames;
      int savedScale = this.scale;
      this.snapFrames = false;
      this.scale = unit;
      this.advance(target);
      this.scale = savedScale;
      this.snapFrames = savedSnap;
      if (looping) {
         this.cycles = position / length;
      }

   }

   /**
    * Forward play subtracts whole frame durations until the remainder fits in the current frame.
    * With shift 10, a duration of 5 and a delta of 7 at unit scale give an offset of 7168, which
    * leaves 2048 (two units) in the next frame.
    */
   public final void advance(int delta) {
      if (delta > 0) {
         delta *= this.scale;
         if (this.scale > 0 && delta == 0) {
            delta = 1;
         }
      }

      if (!this.reversed) {
         int duration = this.track.getFrameDuration(this.frameIndex);
         int scaledDuration = duration << shift;
         this.frameOffset += delta;

         while(this.frameOffset >> shift >= duration) {
            this.frameOffset -= scaledDuration;
            // With snapping, leftover time is discarded, so each frame is entered at its start.
            if (this.snapFrames) {
               this.frameOffset = 0;
            }

            int count = this.track.getFrameCount();
            // Passing the last frame uses up one play. On the final play it stops at the last
            // sub-unit of the last frame instead of wrapping, and the rest of the delta is
            // dropped.
            if (++this.frameIndex >= count) {
               if (this.repeatCount > 0) {
                  --this.repeatCount;
               }

               if (this.repeatCount == 0) {
                  this.frameIndex = count - 1;
                  this.frameOffset = scaledDuration - 1;
                  return;
               }

               this.frameIndex = 0;
               ++this.cycles;
            }

            duration = this.track.getFrameDuration(this.frameIndex);
            scaledDuration = duration << shift;
         }
      } else {
         // Reverse play mirrors this: the offset counts down, each borrow steps to an earlier
         // frame, and play wraps from frame 0 to the last frame while repeats remain.
         this.frameOffset -= delta;

         while(this.frameOffset < 0) {
            --this.frameIndex;
            if (this.frameIndex == -1) {
               if (this.repeatCount > 0) {
                  --this.repeatCount;
               }

               if (this.repeatCount == 0) {
                  this.frameIndex = 0;
                  this.frameOffset = 0;
                  return;
               }

               this.frameIndex = this.track.getFrameCount() - 1;
               ++this.cycles;
            }

            int duration;
            // Integer.MAX_VALUE marks a frame that never ends; it is added unshifted, because
            // shifting it would overflow.
            if ((duration = this.track.getFrameDuration(this.frameIndex)) != Integer.MAX_VALUE) {
               duration <<= shift;
            }

            this.frameOffset += duration;
            // Snapping places the offset at the last sub-unit of the newly entered frame.
            if (this.snapFrames) {
               this.frameOffset = duration - 1;
            }
         }
      }

   }

   private boolean hasOffset() {
      return this.track.hasModules();
   }

   private int getOffsetX() {
      return this.hasOffset() ? this.track.getModuleValue(1, this.getPosition(), this.isReversing()) : 0;
   }

   public final int getOffsetY() {
      return this.hasOffset() ? this.track.getModuleValue(2, this.getPosition(), this.isReversing()) : 0;
   }

   /**
    * Nothing is drawn when the frame has no values or the resulting color's top byte is zero. The
    * Sprite draws frames with several values itself. A frame with a single value of type 1 is
    * drawn as a cached image from Assets, with its origin taken from that value.
    */
   public final void draw(int x, int y) {
      Sprite sprite = this.track;
      FrameData frame = sprite.getFrame(this.frameIndex);
      int[][] values = frame.values;
      int valueCount = values.length;
      if (valueCount == 0) {
         return;
      }

      Painter painter = MainCanvas.getSaveData();
      int color = Painter.getGray();
      int position = this.getPosition();
      // Module 1 and module 2 values at the current position shift x and y.
      if (this.hasOffset()) {
         x += this.getOffsetX();
         y += this.getOffsetY();
         boolean looping = this.isReversing();
         // the default gray is replaced by the sprite's own value
         if (color == -8355712) {
            color = sprite.getModuleValue(0, position, looping);
         }
      }

      if ((color & -16777216) == 0) {
         return;
      }

      int originX = sprite.originX;
      int originY = sprite.originY;
      boolean preloaded = false;
      boolean singleImage = false;
      ClipImage clip = null;
      int[] entry;
      if (valueCount == 1 && (entry = values[0])[0] == 1) {
         singleImage = true;
         preloaded = true;
         originX = -entry[1];
         originY = -entry[2];
         clip = Assets.getCachedFrame(entry[3]);
      }

      // Adding cycles times cycleLength gives a time that keeps growing across loops: position 5
      // after 2 cycles of 40 gives 85.
      int frameTime = position + this.cycles * sprite.cycleLength;
      if (!singleImage) {
         sprite.drawAt(x, y, frameTime);
         return;
      }

      boolean useFrameClip = isEnabled() && sprite.visible;
      if (!preloaded) {
         int width = sprite.width;
         int height = sprite.height;
         boolean skipRender = false;
         if (useFrameClip) {
            clip = frame.getClip();
            if (!frame.hasClip()) {
               skipRender = Painter.isEnabled();
            }
         } else {
            clip = obtainBuffer(width, height);
         }

         if (!skipRender) {
            painter.setOffset(0, 0);
            painter.setGraphics(clip);
            sprite.drawAt(originX, originY, frameTime);
         }
      }

      // The painter offset is saved and restored so the caller's offset survives this draw.
      int savedX = painter.offsetX;
      int savedY = painter.offsetY;
      painter.setOffset(x, y);
      painter.drawSprite(clip, -originX, -originY, 0, 20);
      painter.setOffset(savedX, savedY);
      // A buffer taken from obtainBuffer moves from the in-use pool back to the free pool once
      // drawn.
      if (!useFrameClip && !preloaded) {
         pool.removeElement(clip);
         freePool.addElement(clip);
      }
   }

   /**
    * Searches the free pool from its end, reusing the first buffer that is at least the requested
    * size, or creates a new buffer. The clip is narrowed when the buffer is larger than requested.
    * The buffer stays listed in pool until draw returns it.
    */
   private static ClipImage obtainBuffer(int width, int height) {
      if (pool == null) {
         pool = new Vector();
         freePool = new Vector();
      }

      boolean reused = false;
      ClipImage buffer = null;
      int index = freePool.size();

      while(--index >= 0) {
         (buffer = (ClipImage)freePool.elementAt(index)).resetClip();
         if (width <= buffer.getWidth() && height <= buffer.getHeight()) {
            freePool.removeElementAt(index);
            reused = true;
            break;
         }
      }

      if (!reused) {
         // new buffers get 20% headroom so they can be reused for slightly larger frames
         int bufferWidth = width * 12 / 10;
         int bufferHeight = height * 12 / 10;
         // A 50 by 31 request yields a 60 by 37 buffer, since the division truncates.
         buffer = new ClipImage(bufferWidth, bufferHeight);
      }

      if (width != buffer.getWidth() || height != buffer.getHeight()) {
         buffer.setClip(0, 0, width, height);
      }

      pool.addElement(buffer);
      return buffer;
   }

   public final void paint(Graphics graphics, int x, int y) {
      MainCanvas.getSaveData().graphics = graphics;
      this.draw(x, y);
   }

   /**
    * Picks the track at index when several sprites are held, then restarts at the first frame, or
    * at the last frame when reversed.
    */
   public final void setSequence(int index, int mode, boolean snap) {
      if (this.frames != null) {
         this.track = this.frames[index];
      }

      this.playMode = mode;
      this.snapFrames = snap;
      if (!this.reversed) {
         this.restartAt(0);
      } else {
         this.restartAt(this.frameCount() - 1);
      }

   }

   /**
    * Finds the current track by identity; the track must be in frames, or the search runs past the
    * end of the array.
    */
   public final int getIndex() {
      if (this.frames == null) {
         return 0;
      } else {
         int index = 0;

         while(this.track != this.frames[index]) {
            ++index;
         }

         return index;
      }
   }

   public final int getTrackCount() {
      if (this.frames == null) {
         return this.track != null ? 1 : 0;
      } else {
         return this.frames.length;
      }
   }

   /**
    * Also resets cycles and derives repeatCount from playMode. Reversed play starts at the last
    * sub-unit of the given frame.
    */
   public final void restartAt(int index) {
      this.frameIndex = index;
      this.cycles = 0;
      if (this.playMode == -2) {
         if (this.track.cyclic) {
            this.repeatCount = -1;
         } else {
            this.repeatCount = 1;
         }
      } else {
         this.repeatCount = this.playMode;
      }

      if (!this.reversed) {
         this.frameOffset = 0;
      } else {
         this.frameOffset = (this.track.getFrameDuration(index) << shift) - 1;
      }

   }

   public final boolean isFinished() {
      return this.repeatCount == 0;
   }

   public final int getBoundLeft() {
      return this.track.collisionX;
   }

   public final int getBoundTop() {
      return this.track.collisionY;
   }

   public final int getBoundRight() {
      return this.track.collisionWidth;
   }

   public final int getBoundBottom() {
      return this.track.collisionHeight;
   }

   /**
    * Calls resetFrames on every held sprite and drops all references, leaving no track.
    */
   public final void release() {
      if (this.frames != null) {
         int index = this.frames.length;

         while(--index >= 0) {
            this.frames[index].resetFrames();
         }

         this.frames = null;
      } else if (this.track != null) {
         this.track.resetFrames();
      }

      this.track = null;
   }

   /**
    * True when play is endless or more than one play remains; seekTo wrapping and the module
    * lookups depend on it.
    */
   private boolean isReversing() {
      if (this.repeatCount == -1) {
         return true;
      } else {
         return this.repeatCount > 1;
      }
   }

   private static boolean isEnabled() {
      return enabled;
   }

   /**
    * Reapplies the current track with a new play mode, keeping the snap setting, and seeks back to
    * the earlier position.
    */
   public final void changeTrack(int mode) {
      int position = this.getPosition();
      this.setSequence(this.getIndex(), mode, this.snapFrames);
      this.seekTo(position);
   }
}
