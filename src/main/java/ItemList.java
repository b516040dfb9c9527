/*
 * Reads a resource stream by skipping a header of two ints, one byte and two ints. It then reads a
 * short count and one entry per slot, each prefixed by an unsigned type byte. Type 0 builds an
 * EnemySpawn from a Position, and any other type leaves the slot null.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ItemList {
    public EnemySpawn[] items;


    public ItemList(int resId, ResourceStreams streams) throws IOException {
        DataInputStream in = ResourceStreams.openStream(resId);
        in.readInt();
        in.readInt();
        in.readByte();
        in.readInt();
        in.readInt();
        this.items = new EnemySpawn[in.readShort()];

        for (int i = 0; i < this.items.length; ++i) {
            int type = in.readUnsignedByte();
            this.items[i] = readItem(type, in);
        }
    }

    private static EnemySpawn readItem(int type, DataInputStream in) throws IOException {
        switch (type) {
            case 0:
                return new EnemySpawn(new Position(in));
            default:
                return null;
        }
    }

}
