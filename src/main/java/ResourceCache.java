/**
 * Keeps one shared cache of Animators keyed by resource id, filled in steps from a pending id
 * list. appendIds queues ids, and repeated preload calls with growing percentages load a larger
 * share each time, sorting first. getResource serves cached Animators and loads missing ones on
 * demand with a warning. releaseId and releaseAll free entries, and releaseAll also discards the
 * singleton.
 */
public final class ResourceCache {
   private int[] ids;
   private int loadCursor;
   private IntObjectMap cache;
   private static ResourceCache instance;

   public static ResourceCache getInstance() {
      if (instance == null) {
         instance = new ResourceCache();
      }

      return instance;
   }

   private ResourceCache() {
      super();
      this.loadCursor = 0;
      this.cache = new IntObjectMap(673);
   }

   /**
    * Appends to any pending ids and resets the cursor, so the next preload sorts and walks the
    * whole list again; loadResource skips ids that are already cached.
    */
   public final void appendIds(int[] newIds) {
      int[] merged;
      if (this.ids != null && this.ids.length != 0) {
         merged = new int[this.ids.length + newIds.length];

         int i;
         for(i = 0; i < this.ids.length; ++i) {
            merged[i] = this.ids[i];
         }

         for(i = 0; i < newIds.length; ++i) {
            merged[this.ids.length + i] = newIds[i];
         }
      } else {
         merged = newIds;
      }

      this.ids = merged;
      this.loadCursor = 0;
   }

   public final void sortIds() {
      for(int pass = this.ids.length >> 2; pass > 0; --pass) {
         for(int i = this.ids.length - 2; i > 0; --i) {
            if (this.ids[i] > this.ids[i + 1]) {
               int swap = this.ids[i + 1];
               this.ids[i + 1] = this.ids[i];
               this.ids[i] = swap;
               i -= 2;
            }
         }
      }

   }

   /**
    * Continues from where the last call stopped, up to the given share of the list: with 10 ids,
    * 35 gives a limit of 3, and values over 100 count as 100. The list is dropped once it is fully
    * loaded.
    */
   public final void preload(int percent) {
      if (this.ids == null) {
         return;
      } else {
         if (this.loadCursor == 0) {
            this.sortIds();
         }

         int limit = Math.min(100, percent) * this.ids.length / 100;

         while(this.loadCursor < limit) {
            if (this.ids[this.loadCursor] != -1) {
               this.loadResource(this.ids[this.loadCursor]);
            }

            ++this.loadCursor;
         }

         if (this.loadCursor >= this.ids.length) {
            this.ids = null;
         }

      }
   }

   private void loadResource(int id) {
      if (id != -1) {
         if (this.cache == null) {
            this.cache = new IntObjectMap(673);
         }

         // Each id is loaded at most once, as an Animator built on the sprite from Assets.
         if (this.cache.get(id) == null) {
            Animator animator = new Animator(Assets.getSprite(id, true));
            this.cache.put(id, animator);
         }

      }
   }

   public final Animator getResource(int id) {
      if (id != -1) {
         Animator animator;
         if ((animator = (Animator)this.cache.get(id)) == null) {
            System.err.println("WARNING: non-preloaded rid request, runtime resource loading initiated!!! non preloaded ResourceID = " + id);
            this.loadResource(id);
            animator = (Animator)this.cache.get(id);
         }

         return animator;
      } else {
         return null;
      }
   }

   /**
    * The returned Animator is the cached instance, so every holder sees the mode change.
    */
   public final Animator getResourceWithMode(int id, boolean looping) {
      Animator animator;
      if ((animator = this.getResource(id)) != null) {
         animator.changeTrack(looping ? -1 : 1);
      }

      return animator;
   }

   public final void releaseId(int id) {
      if (id == -1) {
         return;
      } else {
         this.cache.remove(id, true);
      }
   }

   /**
    * Also clears the singleton, so the next getInstance starts with a new, empty cache.
    */
   public final void releaseAll() {
      this.cache.clear(true);
      this.cache = null;
      this.ids = null;
      instance = null;
   }

   static {
      new IntObjectMap(153);
   }
}
