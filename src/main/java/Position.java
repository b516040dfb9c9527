import java.io.DataInputStream;
import java.io.IOException;

public final class Position {
    public int[] coords;

    /**
     * Reads three ints, 12 bytes. A shorter stream throws EOFException.
     */
    public Position(DataInputStream stream) throws IOException {
        // The first int is skipped; the next two are x and y.
        stream.readInt();
        this.coords = new int[]{stream.readInt(), stream.readInt()};
    }
}
