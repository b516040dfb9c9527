/*
 * Reads a stream record, skipping its first int and keeping the next two as size.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Action {
  public int[] size;

  public Action(DataInputStream stream) throws IOException {
    stream.readInt();
    this.size = new int[]{stream.readInt(), stream.readInt()};
  }
}
