/**
 * Wraps one Dimensions value read from a resource stream for later retrieval.
 */
public final class DimensionsEntry {
  private final Dimensions value;

  public DimensionsEntry(Dimensions dimensions) {
    this.value = dimensions;
  }

  public final Dimensions get() {
    return value;
  }
}
