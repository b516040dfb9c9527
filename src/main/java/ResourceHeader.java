/*
 * Reads a resource header from a numbered stream and builds one wrapped entry per listed resource.
 * After two leading bytes and two ints, a count byte gives the number of entries, and each entry
 * is an int id plus a type byte. createEntry turns each type byte into a constructed object,
 * passing along the shared ResourceStreams and FrameTable.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceHeader
{
    public byte[] magic;

    public int length;

    public int flags;

    public final TaggedRef[] entries;

    /**
     * Fields must be read in this exact order, since each read advances the same stream. The count
     * byte is unsigned, so entries holds 0 to 255 elements.
     */
    public ResourceHeader(int stream, ResourceStreams streams, FrameTable frames) throws IOException
    {
        super();

        DataInputStream dis;
        
        // Open stream
        dis = ResourceStreams.openStream(stream);

        // Two leading bytes
        this.magic = new byte[] {dis.readByte(), dis.readByte()};

        this.length = dis.readInt();

        this.flags = dis.readInt();

        // Number of resources to load, read from stream
        this.entries = new TaggedRef[dis.readUnsignedByte()];

        // Read resources from stream
        for(int i = 0; i < this.entries.length; i++)
        {
            // ID of resource
            int resourceId = dis.readInt();

            // Type of resource
            int entryType = dis.readUnsignedByte();

            // Read resource
            this.entries[i] = ResourceHeader.createEntry(resourceId, entryType, streams, frames);
        }
    }

    /**
     * Type bytes 0, 1, 2 and any unlisted value, such as 4 or anything above 11, give null, so
     * callers must expect null slots in entries. Each listed type constructs its object from
     * resId, and that constructor reads its own data through streams.
     */
    private static TaggedRef createEntry(int resId, int type, ResourceStreams streams, FrameTable frames) throws IOException
    {
        switch(type)
        {
            case 0:
            case 1:
            case 2:
                return null;

            case 3:
                return new TaggedRef(new ItemList(resId, streams));

            case 5:
                return new TaggedRef(new MapData(resId, streams));

            case 6:
                return new TaggedRef(new TileMap(resId, streams, frames));

            case 7:
                return new TaggedRef(new TileLayer(resId, streams, frames));

            case 8:
                return new TaggedRef(new ResourceTable(resId, streams));

            case 9:
                return new TaggedRef(new TileMap2(resId, streams, frames));

            case 10:
                return new TaggedRef(new ElementList(resId, streams));

            case 11:
                return new TaggedRef(new Frame(resId, streams, frames));
        }

        return null;
    }
}
