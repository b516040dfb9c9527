/**
 * Holds one Action, set at construction, and returns it unchanged.
 */
public final class ActionEntry {
  private final Action value;

  public ActionEntry(Action carrier) {
    this.value = carrier;
  }

  public final Action getValue() {
    return value;
  }
}
