/*
 * Builds a grid of tile images from a resource stream. The stream holds two ints for width and
 * height, an unsigned byte count of tile groups with one group id byte each, then one signed byte
 * per cell. A cell of -1 stays null. Any other value numbers tiles across the groups in listed
 * order, and each tile found is loaded through resources before being stored.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap2
{
    public int width;
    public int height;
    
    public ImageResource[] tiles;
    
    public TileMap2(int resId, ResourceStreams resources, FrameTable groupTable) throws IOException
    {
        DataInputStream in = ResourceStreams.openStream(resId);
        
        width = in.readInt();
        height = in.readInt();
        
        TileGroup[] groups = new TileGroup[in.readUnsignedByte()];
        for(int i = 0; i < groups.length; ++i)
        {
            groups[i] = groupTable.getFrame(in.readUnsignedByte());
        }
        
        tiles = new ImageResource[width * height];
        for(int i = 0; i < tiles.length; ++i)
        {
            // A signed read, so ids above 127 cannot be stored; -1 marks an empty cell.
            int id = in.readByte();
            
            if(id == -1)
            {
                continue;
            }
            
            int groupIndex = -1;
            
            TileGroup group;
            int groupSize;
            
            // Step through groups until we get to the tile
            do
            {
                // Subtracts group sizes until id goes negative. With groups sized 4 and 6 and id
                // 5, it stops at the second group with id -5, giving local tile -5 + 6 = 1.
                groupIndex++;
                
                group = groups[groupIndex];
                groupSize = group.size();
            }
            while((id -= groupSize) >= 0);

            // Save the image in the tiles[] array
            ImageResource tile = group.get(id + groupSize);
            // Ensure tile gets loaded
            tile.load(resources);
            
            tiles[i] = tile;
        }
    }
}
