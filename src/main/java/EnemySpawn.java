/**
 * Wraps a Position.
 */
public final class EnemySpawn {
   private final Position value;

   /**
    * Stores the given reference directly; a null position is accepted and returned by get.
    */
   public EnemySpawn(Position position) {
      this.value = position;
   }

   public final Position get() {
      return this.value;
   }
}
