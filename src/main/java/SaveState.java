/*
 * Holds one save record of seven int fields, each starting at -1, plus an optional extra int
 * array, and serializes them as consecutive ints. writeTo and readFrom must keep the same order,
 * and I/O errors are swallowed, so a failed read leaves whatever fields were already set.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SaveState
{
    public int index = getInvalid();

    public int slot = getInvalid();

    public int count = getInvalid();

    public int level = getInvalid();
    private int[] extraValues;
    public int score;
    public int lives;
    public int timer;

    public SaveState()
    {
        extraValues = null;
        score = getInvalid();
        lives = getInvalid();
        timer = getInvalid();
    }

    public static boolean isFlagged()
    {
        return false;
    }

    public final void writeTo(DataOutputStream stream)
    {
        try
        {
            stream.writeInt(index);
            stream.writeInt(slot);
            stream.writeInt(count);
            stream.writeInt(level);
            stream.writeInt(score);
            stream.writeInt(lives);
            stream.writeInt(timer);

            // The first extra value holds the array length and is written as the count.
            if (extraValues != null)
            {
                for (int i = 0; i < extraValues[0]; i++)
                {
                    stream.writeInt(extraValues[i]);
                }
            }
            else
                stream.writeInt(0);
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }
    }

    public final void readFrom(DataInputStream stream)
    {
        try
        {
            index = stream.readInt();
            slot = stream.readInt();
            count = stream.readInt();
            level = stream.readInt();
            score = stream.readInt();
            lives = stream.readInt();
            timer = stream.readInt();

            int extraCount = stream.readInt();

            // A zero count leaves extraValues as it was before the read.
            if (extraCount != 0)
            {
                extraValues = new int[extraCount];
                extraValues[0] = extraCount;
                for (int i = 1; i < extraCount; i++)
                    extraValues[i] = stream.readInt();
            }
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }
    }

    /**
     * Copies index, slot, count and level into slots 1 to 4 of the extra array and returns that
     * array itself, so it needs at least five entries; with no extras it returns null.
     */
    public final int[] packFields()
    {
        if (extraValues != null)
        {
            extraValues[1] = index;
            extraValues[2] = slot;
            extraValues[3] = count;
            extraValues[4] = level;
        }

        return extraValues;
    }

    public static int getInvalid() {
        return -1;
    }

    public static int getZero() {
        return 0;
    }
}
