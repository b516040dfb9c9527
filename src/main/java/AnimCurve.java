/*
 * Stores a keyframe curve of integer key times, per-key interpolation modes and per-key values,
 * filled by read and sampled by valueAt. The type given at construction sets how wide each stored
 * value is, and for type 0 values are handled as four 8-bit channels packed into one int. valueAt
 * finds the segment holding a time, then either holds that segment's value or eases toward the
 * next key, wrapping to the first key when looping. read must run before valueAt or size, since
 * the arrays are null until then.
 */
import java.io.IOException;

public final class AnimCurve
{
    private int type;
    private int[] values;
    private int[] keys;
    private int[] modes;
    /**
     * With looping on, the last key eases back to the first over length minus the last key's time.
     */
    private int length;
    /**
     * Shared by every curve read with no keys, so empty curves allocate nothing.
     */
    private static final int[] EMPTY = new int[0];

    public AnimCurve(int type, int length)
    {
        this.type = type;
        this.length = length;
    }

    /**
     * Reads an unsigned-byte count, then per key an int time, an unsigned-byte mode and a value
     * whose width depends on type; compact reads types 1 and 2 as a byte instead of a short.
     */
    public final void read(DataReader reader, boolean compact)
        throws IOException
    {
        int count = reader.readUnsignedByte();

        if (count == 0)
        {
            values = EMPTY;
            keys = EMPTY;
            modes = EMPTY;
        }
        else
        {
            values = new int[count];
            keys = new int[count];
            modes = new int[count];
        }

        for (int i = 0; i < count; i++)
        {
            int key = reader.readInt();

            keys[i] = key;
            modes[i] = reader.readUnsignedByte();

            // Types outside 0 to 5 read no value and store -1.
            int value = -1;

            if ((type == 0) || (type == 3) || (type == 4))
                value = reader.readInt();
            else if ((type == 1) || (type == 2))
            {
                if (compact)
                    value = reader.readByte();
                else
                    value = reader.readShort();
            }
            else if (type == 5)
                value = reader.readInt() << 0;

            values[i] = value;
        }
    }

    /**
     * Returns the highest index whose key is at most value, or -1 if value precedes every key;
     * keys {0, 10, 20} with value 15 give 1.
     */
    private int findSegment(int value)
    {
        int i = keys.length;

        while (--i >= 0)
        {
            if (value >= keys[i])
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Value of an empty curve: a fixed packed value for type 0, 1024 for types 3 and 4, else 0.
     */
    private int defaultValue()
    {
        if (type == 0)
            return -8355712;
        if ((type == 3) || (type == 4))
        {
            return 1024;
        }
        return 0;
    }

    public final int valueAt(int time, boolean looping)
    {
        if (keys.length == 0)
        {
            return defaultValue();
        }

        // A time earlier than the first key holds the first key's value.
        int seg = findSegment(time);
        if (seg == -1)
        {
            return values[0];
        }
        // Mode 1 holds the value until the next key.
        if (modes[seg] == 1)
        {
            return values[seg];
        }

        int localTime = time - keys[seg];
        int segDuration;
        int next = seg + 1;
        if (next == keys.length)
        {
            if (!looping)
            {
                return values[seg];
            }

            // Last key wraps around to the first one.
            segDuration = length - keys[seg];
            next = 0;
        }
        else
        {
            segDuration = keys[next] - keys[seg];
        }

        int fromVal = values[seg];
        int toVal = values[next];

        if (modes[seg] == 0)
        {
            if (type == 0)
            {
                return Assets.blendColor(fromVal, toVal,
                        localTime, segDuration);
            }

            return Assets.lerp(fromVal, toVal,
                    localTime, segDuration);
        }
        if (modes[seg] == 2)
        {
            if (type == 0)
            {
                // Channels are eased separately and repacked so none spills into another; alpha
                // uses an unsigned shift so its top bit does not spread.
                int a = linear(fromVal >>> 24,
                        toVal >>> 24,
                        localTime, segDuration);

                int r = linear(fromVal >> 16 &
                        0xFF,
                        toVal >> 16 &
                        0xFF, localTime,
                        segDuration);

                int g = linear(fromVal >> 8 &
                        0xFF,
                        toVal >> 8 &
                        0xFF, localTime,
                        segDuration);

                int b = linear(fromVal &
                        0xFF, toVal &
                        0xFF, localTime,
                        segDuration);

                return a << 24 | r << 16 |
                        g << 8 | b;
            }

            return linear(fromVal, toVal,
                    localTime, segDuration);
        }

        if (modes[seg] == 3)
        {
            if (type == 0)
            {
                int a = easeOut(fromVal >>> 24,
                        toVal >>> 24,
                        localTime, segDuration);

                int r = easeOut(fromVal >> 16 &
                        0xFF,
                        toVal >> 16 &
                        0xFF, localTime,
                        segDuration);

                int g = easeOut(fromVal >> 8 &
                        0xFF,
                        toVal >> 8 &
                        0xFF, localTime,
                        segDuration);

                int b = easeOut(fromVal &
                        0xFF, toVal &
                        0xFF, localTime,
                        segDuration);

                return a << 24 | r << 16 |
                        g << 8 | b;
            }

            return easeOut(fromVal, toVal,
                    localTime, segDuration);
        }

        if (modes[seg] == 4)
        {
            if (type == 0)
            {
                int a = smooth(fromVal >>> 24,
                        toVal >>> 24,
                        localTime, segDuration);

                int r = smooth(fromVal >> 16 &
                        0xFF,
                        toVal >> 16 &
                        0xFF, localTime,
                        segDuration);

                int g = smooth(fromVal >> 8 &
                        0xFF,
                        toVal >> 8 &
                        0xFF, localTime,
                        segDuration);

                int b = smooth(fromVal &
                        0xFF, toVal &
                        0xFF, localTime,
                        segDuration);

                return a << 24 | r << 16 |
                        g << 8 | b;
            }

            return smooth(fromVal, toVal,
                    localTime, segDuration);
        }

        // Modes outside 0 to 4 yield -1.
        return -1;
    }

    public final int size()
    {
        return keys.length;
    }

    /**
     * Quadratic ease-in despite the name, truncating at each division: 0 to 100 at 5 of 10 gives
     * 5*5/10 = 2, then 100*2/10 = 20.
     */
    private static int linear(int from, int to, int current, int duration)
    {
        return (to - from) * (current * current / duration) / duration + from;
    }

    /**
     * Quadratic ease-out: 0 to 100 at 5 of 10 gives -100*5/10 = -50, times (5 - 20) = 750, over 10
     * = 75.
     */
    private static int easeOut(int from, int to, int current, int duration)
    {
        return -(to - from) * current / duration * (current - (duration << 1)) / duration + from;
    }

    /**
     * Eases in over the first half of the time toward half the change, then eases out; 0 to 100 at
     * 5 of 10 takes the second branch with progress 0, giving -50*(0 - 10)/10 = 50.
     */
    private static int smooth(int from, int to, int current, int duration)
    {
        int progress = current << 1;

        if (progress < duration)
        {
            return (to - from >> 1) * (progress * progress / duration) / duration + from;
        }

        progress -= duration;

        return -(to - from >> 1) * (progress * (progress - (duration << 1)) / duration - duration) / duration + from;
    }
}
