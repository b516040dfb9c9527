/*
 * Loads a columns-by-rows grid of tiles from a resource stream: a header, a list of tile groups
 * looked up by id, then one byte per cell. Each cell byte indexes the groups laid end to end, or
 * is -1 for an empty cell left null.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TileLayer {
   public int columns;
   public int rows;
   public ImageResource[] tiles;

   public TileLayer(int id, ResourceStreams rs, FrameTable tfs) throws IOException {
      DataInputStream s = ResourceStreams.openStream(id);
      this.columns = s.readInt();
      this.rows = s.readInt();
      int len = s.readUnsignedByte();
      TileGroup[] frames = new TileGroup[len];

      for(int i = 0; i < len; ++i) {
         int frameId = s.readUnsignedByte();
         frames[i] = tfs.getFrame(frameId);
      }

      this.tiles = new ImageResource[this.columns * this.rows];

      for(int index = 0; index < this.tiles.length; ++index) {
         int val = s.readByte();
         if (val != -1) {
            TileGroup g = null;
            int i = -1;

            // walk the groups until the value falls inside one of them
            do {
               ++i;
               g = frames[i];
               len = g.size();
               val -= len;
            } while(val >= 0);

            // The loop ends with val negative, so val + len indexes the last group reached; group
            // sizes 4 and 3 with val 5 go 5, 1, -2, giving tile 1 of the second group.
            ImageResource t = g.get(val + len);
            t.load(rs);
            this.tiles[index] = t;
         }
      }

   }
}
