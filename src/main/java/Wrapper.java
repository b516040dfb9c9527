public final class Wrapper
{
    private final Object value;
  
    /**
     * Stores the reader as a plain Object; getValue casts it back.
     */
    private Wrapper(Object value) {
        this.value = value;
    }
  
    public Wrapper(LayerReader reader) {
        this((Object) reader);
    }
  
    public final LayerReader getValue()
    {
        return (LayerReader)value;
    }
}
