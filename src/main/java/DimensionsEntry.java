public final class DimensionsEntry {
  private final Object value;

  /**
   * Holds the value as an Object. The only public constructor accepts Dimensions, so the cast in
   * get() always succeeds.
   */
  private DimensionsEntry(Object value) {
    this.value = value;
  }

  public DimensionsEntry(Dimensions dimensions) {
    this((Object) dimensions);
  }

  public final Dimensions get() {
    return (Dimensions) value;
  }
}
