/*
 * Reads a table of frames from a numbered resource stream and hands them out by index. Each frame
 * record is a tile count and an x and y offset, all unsigned bytes, followed by one int image
 * stream id per tile.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class FrameTable {

  private final TileGroup[] frames;

  public FrameTable(int resourceId, ResourceStreams streamProvider)
      throws IOException {
    DataInputStream in = ResourceStreams.openStream(resourceId);
    int numFrames = in.readUnsignedByte();
    frames = new TileGroup[numFrames];
    for (int i = 0; i < numFrames; i++) {
      int numTiles = in.readUnsignedByte();
      int offsetX = in.readUnsignedByte();
      int offsetY = in.readUnsignedByte();
      ImageResource[] tiles = new ImageResource[numTiles];
      for (int j = 0; j < numTiles; j++) {
        int imageStreamId = in.readInt();
        // An id of -1 skips the tile, so its array slot stays null inside the TileGroup.
        if (imageStreamId == -1) {
          continue;
        }
        ImageResource tile = new ImageResource(imageStreamId);
        tiles[j] = tile;
      }
      frames[i] = new TileGroup(tiles, offsetX, offsetY);
    }
  }

  public final TileGroup getFrame(int index) {
    return frames[index];
  }
}
