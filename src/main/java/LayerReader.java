import java.io.DataInputStream;
import java.io.IOException;

public final class LayerReader {
    /**
     * After construction this holds exactly two values, x at index 0 and y at index 1, in stream
     * order.
     */
    public int[] coords;

    public LayerReader(DataInputStream stream) throws IOException {
        // The first int is skipped; the next two are x and y.
        stream.readInt();
        this.coords = new int[]{stream.readInt(), stream.readInt()};
    }
}
