/*
 * Builds a grid of image cells from a resource stream: width and height, a count of tile groups
 * fetched from the FrameTable, then one signed byte per cell. Each byte indexes the groups laid
 * end to end, and -1 leaves the cell empty.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Frame
{
    private int width;
    private int height;
    private ImageResource[] cells;
    
    public Frame(int id, ResourceStreams store, FrameTable tiles)
            throws IOException
    {
        DataInputStream in = ResourceStreams.openStream(id);
        this.width = in.readInt();
        this.height = in.readInt();
        TileGroup[] groups = new TileGroup[in.readUnsignedByte()];
        for (int i = 0; i < groups.length; i++)
        {
            groups[i] = tiles.getFrame(in.readUnsignedByte());
        }
        cells = new ImageResource[this.width * this.height];
        for (int i = 0; i < cells.length; i++)
        {
            int val = in.readByte();
            if (val != -1)
            {
                int idx = -1;
                TileGroup grp;
                // Subtracts group sizes until the value goes negative: with groups of 4 and 6,
                // byte 7 leaves 3 after the first and -3 after the second, picking item 3 of the
                // second group.
                do
                {
                    grp = groups[++idx];
                    int sz = grp.size();
                    if ((val -= sz) < 0)
                    {
                        ImageResource cell = grp.get(val + sz);
                        cell.load(store);
                        cells[i] = cell;
                        break;
                    }
                } while (true);
            }
        }
    }
}
