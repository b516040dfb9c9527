/*
 * Constructing one opens the stream for slot and reads one int from it.
 */
import java.io.IOException;

public final class EntityLayer
{
    public EntityLayer(int slot, ResourceStreams store)
        throws IOException
    {
        ResourceStreams.openStream(slot).readInt();
    }
}
