/**
 * Holds one Action without changing it; getValue returns it.
 */
public final class ValueHolder {
  private final Object value;

  private ValueHolder(Object value) {
    this.value = value;
  }

  public ValueHolder(Action carrier) {
    this((Object) carrier);
  }

  public final Action getValue() {
    return (Action) value;
  }
}
