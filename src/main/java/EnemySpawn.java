/**
 * Wraps a Position; the public constructor keeps get's cast valid.
 */
public final class EnemySpawn {
   private final Object value;

   private EnemySpawn(Object value) {
     this.value = value;
   }

   public EnemySpawn(Position position) {
      this((Object)position);
   }

   public final Position get() {
      return (Position) this.value;
   }
}
