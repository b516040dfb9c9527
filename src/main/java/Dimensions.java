/*
 * Reads a record from a stream, discarding its first int and keeping the next two.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Dimensions {
    public int[] values;

    public Dimensions(DataInputStream stream) throws IOException {
        stream.readInt();
        this.values = new int[]{stream.readInt(), stream.readInt()};
    }
}
