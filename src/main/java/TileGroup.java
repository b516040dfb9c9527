/**
 * Wraps the array given to the constructor, exposing its full length and elements by index.
 */
public final class TileGroup {
   private final ImageResource[] tiles;

   public TileGroup(ImageResource[] all, int startIndex, int count) {
      this.tiles = all;
   }

   public final int size() {
      return this.tiles.length;
   }

   public final ImageResource get(int index) {
      return this.tiles[index];
   }
}
