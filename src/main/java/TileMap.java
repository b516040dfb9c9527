/*
 * Builds a grid of tile images from a stream: width, height, a count of groups, each group's id in
 * the FrameTable, then one signed byte per cell, -1 meaning empty.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap {
	public int width;
	public int height;
	public ImageResource[] tiles;

	public TileMap(int id, ResourceStreams streams, FrameTable frames) throws IOException {
		DataInputStream stream = ResourceStreams.openStream(id);

		this.width = stream.readInt();
		this.height = stream.readInt();

		int groupCount;
		TileGroup[] groups = new TileGroup[groupCount = stream.readUnsignedByte()];

		for (int i = 0; i < groupCount; i++) {
			groups[i] = frames.getFrame(stream.readUnsignedByte());
		}

		this.tiles = new ImageResource[this.width * this.height];

		for (int i = 0; i < this.tiles.length; i++) {
			int value;
			if ((value = stream.readByte()) != -1) {
				int offset = -1;

				// Walk the groups until the tile index falls inside one of them.
				int m;
				TileGroup tile;
				do {
					// Example: groups of sizes 4 and 6 with value 7: 7-4 is 3, 3-6 is -3, so group
					// 1 and index -3+6 = 3.
					m = (tile = groups[++offset]).size();
				} while ((value -= m) >= 0);

				ImageResource img;
				(img = tile.get(value + m)).load(streams);
				this.tiles[i] = img;
			}
		}
	}
}
