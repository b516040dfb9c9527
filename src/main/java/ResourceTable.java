import java.io.DataInputStream;
import java.io.IOException;

// Parsed resource table: a fixed header followed by typed entries.
public final class ResourceTable {
  // One entry per resource.
  public DimensionsEntry[] entries;

  public ResourceTable(int index, ResourceStreams streams) throws IOException {
    DataInputStream input = ResourceStreams.openStream(index);
    // Header fields are read and skipped.
    input.readInt();
    input.readInt();
    input.readByte();
    input.readInt();
    input.readInt();
    // 16-bit entry count.
    entries = new DimensionsEntry[(input.readShort())];
    for (int i = 0; i < entries.length; i++) {
      int typeTag = input.readUnsignedByte();
      entries[i] = readEntry(typeTag, input);
    }
  }

  private static DimensionsEntry readEntry(int typeTag, DataInputStream input) throws IOException {
    switch (typeTag) {
      case 0: return new DimensionsEntry(new Dimensions(input));
    }
    // Unknown type tags give a null entry. The tag's data is not skipped, so the entries read
    // after it will be misaligned.
    return null;
  }
}
