/*
 * Parses a map from a resource stream: width, height, then a byte and two ints that are read and
 * discarded, then a short layer count followed by one type byte and that layer's data for each
 * layer.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class MapData {
   public int width;
   public int height;
   public LayerEntry[] layers;

   public MapData(int resourceId, ResourceStreams loader) throws IOException {
      DataInputStream in = ResourceStreams.openStream(resourceId);
      this.width = in.readInt();
      this.height = in.readInt();
      in.readByte();
      in.readInt();
      in.readInt();
      short layerCount = in.readShort();
      this.layers = new LayerEntry[layerCount];

      for(int i = 0; i < this.layers.length; ++i) {
         int layerType = in.readUnsignedByte();
         this.layers[i] = readLayer(layerType, in);
      }

   }

   private static LayerEntry readLayer(int type, DataInputStream in) throws IOException {
      switch(type) {
      case 0:
         return new LayerEntry(new LayerReader(in));
      // Layer types other than 0 leave a null entry in layers.
      default:
         return null;
      }
   }
}
