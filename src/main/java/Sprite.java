/*
 * Loads an animated sprite from a data reader. Header flags choose byte or short encoding for
 * geometry and durations, followed by frame link indices, durations, an optional collision box
 * with six curves, and frame data. A frame whose index byte is not 255 reuses another frame's
 * data. drawAt wraps the tick to the cycle, picks the frame by start time and draws it. An id of
 * -1 builds a one-frame sprite from statically shared data.
 */
import java.io.IOException;

public final class Sprite {


    public int originX;


    public int originY;


    public int width;


    public int height;


    /**
     * Linked slots hold the same FrameData object as the frame they point to.
     */
    private FrameData[] frames;

    /**
     * How long every frame lasts.
     */
    private int[] frameDurations;

    /**
     * Time when every frame starts.
     */
    private int[] frameStarts;

    /**
     * Index for each frame.
     */
    private int[] frameIndices;

    /**
     * The total duration of the sprite animation.
     */
    public int cycleLength = Integer.MAX_VALUE;

    /**
     * Determines whether the animation is cyclic or not.
     */
    public boolean cyclic;

    /**
     * When true, drawAt passes the caller's raw tick to the frame; otherwise it passes the time
     * since that frame started.
     */
    private boolean relativeTiming;


    private AnimCurve[] modules;



    /**
     * Collision X relative coordinate.
     */
    public int collisionX;

    /**
     * Collision Y relative coordinate.
     */
    public int collisionY;

    /**
     * Collision box width.
     */
    public int collisionWidth;

    /**
     * Collision box height.
     */
    public int collisionHeight;

    /**
     * Defines if the sprite will be drawn.
     */
    public boolean visible = true;

    /**
     * One-element tables shared by every empty sprite: a single frame that starts at 0 and lasts
     * forever.
     */
    private static final int[] SINGLE_ZERO = new int[]{0};
    private static final int[] SINGLE_MAX = new int[]{Integer.MAX_VALUE};

    private static FrameData[] sharedFrames;

    /**
     * The shared frame is created once, owned by the first empty sprite, and reused by all later
     * ones.
     */
    private void initEmpty() {
        if (sharedFrames == null) {
            sharedFrames = new FrameData[1];
            sharedFrames[0] = new FrameData(true, this);
        }
        frames = sharedFrames;
        frameDurations = SINGLE_MAX;
        frameIndices = frameStarts = SINGLE_ZERO;
    }

    public Sprite(int id, boolean keepImage) throws IOException {
        if (id == -1) {
            initEmpty();
            return;
        }
        if (!keepImage) Assets.resetCursor();

        DataReader in = MainCanvas.loadSprite(id);
        int flags = in.readUnsignedByte();

        // Bit 0 clear reads origin as signed bytes and size as unsigned bytes, and bit 0 set reads
        // shorts. Bit 1 clear reads durations as unsigned bytes, and bit 1 set reads them as
        // unsigned 16-bit values.
        boolean simpleMode = (flags & 0x01) == 0;
        boolean defaultDuration = (flags & 0x02) == 0;

        int frameCount = in.readUnsignedByte();
        frameDurations = new int[frameCount];
        frameStarts = new int[frameCount];
        // A single-frame sprite has no index table, and hasFrameIndex checks the frame count
        // before touching it.
        if (frameCount > 1) frameIndices = new int[frameCount];
        frames = new FrameData[frameCount];

        cyclic = in.readBoolean();
        relativeTiming = in.readBoolean();

        if (simpleMode) {
            originX = in.readByte();
            originY = in.readByte();
            width = in.readUnsignedByte();
            height = in.readUnsignedByte();
        } else {
            originX = in.readShort();
            originY = in.readShort();
            width = in.readShort();
            height = in.readShort();
        }

        // Unused byte
        in.readUnsignedByte();

        // An index of 255 marks a frame with its own data, which gets a FrameData now but is
        // filled only after the curves are read.
        for (int i = 0; i < frameCount; i++) {
            int index = in.readUnsignedByte();
            if (frameCount > 1) frameIndices[i] = index;
            if (!hasFrameIndex(i)) {
                frames[i] = new FrameData(false, this);
            }
        }

        boolean emptyDurationFound = false;
        int startTime = 0;
        for (int i = 0; i < frameCount; i++) {
            int duration;
            if (defaultDuration) {
                duration = in.readUnsignedByte();
            } else {
                duration = in.readShort() & 0xFFFF;
            }
            // A zero duration means hold forever and leaves cycleLength at Integer.MAX_VALUE.
            // Durations 5, 10, 5 instead give starts 0, 5, 15 and a cycleLength of 20.
            if (duration == 0) {
                duration = Integer.MAX_VALUE;
                emptyDurationFound = true;
            }
            frameDurations[i] = duration;
            frameStarts[i] = startTime;
            startTime += duration;
        }
        if (!emptyDurationFound)
            cycleLength = frameStarts[frameCount - 1] + frameDurations[frameCount - 1];

        boolean hasModules = in.readBoolean();
        // The collision box defaults to the sprite bounds unless the module block supplies its
        // own.
        collisionX = originX;
        collisionY = originY;
        collisionWidth = width;
        collisionHeight = height;
        if (hasModules) {
            if (simpleMode) {
                collisionX = in.readByte();
                collisionY = in.readByte();
                collisionWidth = in.readUnsignedByte();
                collisionHeight = in.readUnsignedByte();
            } else {
                collisionX = in.readShort();
                collisionY = in.readShort();
                collisionWidth = in.readShort();
                collisionHeight = in.readShort();
            }
            modules = new AnimCurve[6];
            for (int i = 0; i < modules.length; i++) {
                modules[i] = new AnimCurve(i, cycleLength);
                modules[i].read(in, simpleMode);
            }
        }

        for (int i = 0; i < frameCount; i++) {
            if (!hasFrameIndex(i)) {
                frames[i].read(in, simpleMode, keepImage);
            }
        }
        // Links are resolved only after every own frame has been read.
        if (frameCount > 1) {
            for (int i = 0; i < frameCount; i++) {
                int linkIndex = frameIndices[i];
                if (hasFrameIndex(i)) frames[i] = frames[linkIndex];
            }
        }
    }

    public final int getFrameCount() {
        return frames.length;
    }

    public final int getFrameStart(int index) {
        return frameStarts[index];
    }

    public final int getFrameDuration(int index) {
        return frameDurations[index];
    }

    /**
     * Scans backwards and returns the last frame whose start is at most the time; with starts 0,
     * 5, 15 a time of 7 gives 1, and a negative time gives -1.
     */
    private int findFrameIndex(int time) {
        int i = frameDurations.length;
        while (--i >= 0) {
            if (time >= frameStarts[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With cycle 20, tick 23 wraps to 3 and lands in frame 0 with local tick 3, while tick 12
     * lands in frame 1 with local tick 7. With relativeTiming the raw 23 is passed on.
     */
    public final void drawAt(int x, int y, int tick) {
        int wrapped = tick;
        if (wrapped >= this.cycleLength) {
            wrapped %= this.cycleLength;
        }

        int frameIndex = findFrameIndex(wrapped);
        if (!relativeTiming) {
            tick = wrapped - getFrameStart(frameIndex);
        }
        frames[frameIndex].draw(x, y, tick);
    }

    public final FrameData getFrame(int index) {
        return frames[index];
    }


    /**
     * True when the slot points to another frame instead of holding its own data.
     */
    private boolean hasFrameIndex(int frame) {
        return getFrameCount() > 1 && frameIndices[frame] != 255;
    }


	public final int getModuleValue(int module, int time, boolean mirror) {
		return modules[module].valueAt(time, mirror);
	}

	/**
	 * Returns true as soon as any curve has entries, and false when no module block was read.
	 */
	public final boolean hasModules() {
		if (modules != null) {
			for (int i = 6; --i >= 0;) {
				if (modules[i].size() > 0) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * A FrameData shared by linked slots is reset once for each slot.
     */
    public final void resetFrames() {
        int i = frames.length;
        while (--i >= 0) {
            frames[i].reset();
        }
    }

}
