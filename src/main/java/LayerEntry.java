/**
 * Holds one LayerReader, set at construction, and returns it unchanged.
 */
public final class LayerEntry
{
    private final LayerReader value;
  
    public LayerEntry(LayerReader reader) {
        this.value = reader;
    }
  
    public final LayerReader getValue()
    {
        return value;
    }
}
