/**
 * Maps int keys to objects by hashing each key to one of a fixed number of buckets, each held as a
 * pair of parallel arrays of keys and values. get and put hash with hashBucket and then scan the
 * bucket with findKeyIndex; a new key goes through insertInBucket, which copies the bucket into
 * arrays one slot longer. remove only nulls the value, so the key stays and later lookups return
 * null for it. clear empties both tables and drops them, and the next get or put rebuilds them
 * empty at the original capacity.
 */
public final class IntObjectMap {
   private int[][] keys;
   private Object[][] values;
   private int capacity;

   public IntObjectMap(int capacity) {
      this.capacity = capacity;
      this.keys = new int[capacity][];
      this.values = new Object[capacity][];
   }

   public final Object get(int key) {
      // Rebuilds the tables that clear dropped, so the map can be used again afterwards.
      if (this.keys == null || this.values == null) {
         this.keys = new int[this.capacity][];
         this.values = new Object[this.capacity][];
      }
      int bucket = this.hashBucket(key);
      int index = this.findKeyIndex(bucket, key);
      if (index < 0) return null;
      return this.values[bucket][index];
   }

   public final void put(int key, Object value) {
      if (this.keys == null || this.values == null) {
         this.keys = new int[this.capacity][];
         this.values = new Object[this.capacity][];
      }
      int bucket = this.hashBucket(key);
      int index = this.findKeyIndex(bucket, key);
      // An existing key is overwritten in place, so each key appears at most once within a bucket.
      if (index != -1) {
         this.values[bucket][index] = value;
      } else {
         this.insertInBucket(bucket, key, value);
      }
   }

   private int findKeyIndex(int bucket, int key) {
      int index = -1;
      if (this.keys[bucket] != null) {
         for(int i = 0; i < this.keys[bucket].length; ++i) {
            if (this.keys[bucket][i] == key) {
               index = i;
               break;
            }
         }
      }
      return index;
   }

   private void insertInBucket(int bucket, int key, Object value) {
      if (this.keys[bucket] == null) {
         this.keys[bucket] = new int[1];
         this.keys[bucket][0] = key;
         this.values[bucket] = new Object[1];
         this.values[bucket][0] = value;
      } else {
         boolean found = false;
         for(int i = 0; i < this.keys[bucket].length; ++i) {
            if (this.keys[bucket][i] == key) {
               this.values[bucket][i] = value;
               found = true;
               break;
            }
         }
         if (!found) {
            // A bucket grows by exactly one slot per new key and all existing pairs are copied, so
            // adding to a bucket of n keys costs n copies.
            int[] newKeys = new int[this.keys[bucket].length + 1];
            Object[] newValues = new Object[this.values[bucket].length + 1];
            for(int i = 0; i < this.keys[bucket].length; ++i) {
               newKeys[i] = this.keys[bucket][i];
               newValues[i] = this.values[bucket][i];
            }
            newKeys[newKeys.length - 1] = key;
            newValues[newValues.length - 1] = value;
            this.keys[bucket] = newKeys;
            this.values[bucket] = newValues;
         }
      }
   }

   private int hashBucket(int key) {
      int hash = key;
      // Mixes the key with the constant over several multiply-add rounds; int overflow wraps, as
      // Java defines.
      hash = (hash + -1644122275) * -1644122275 - 1644122275;
      hash = hash * -1644122275 - 1644122275 + key;
      hash = hash * -1644122275 - 1644122275;
      hash ^= hash >> 10;
      // Subtraction binds tighter than the unsigned shift, so the result is 0 to 65535 and the
      // modulo below never gives a negative bucket.
      hash = hash * -1644122275 - 1644122275 >>> 16;
      return hash % this.keys.length;
   }

   public final void remove(int key, boolean destroy) {
      // After clear() there is nothing to remove.
      if (this.keys == null) return;
      int bucket = this.hashBucket(key);
      int index = this.findKeyIndex(bucket, key);
      if (index < 0) return;
      // With destroy set, the stored value must be an Animator or the cast throws
      // ClassCastException.
      if (destroy) {
         ((Animator)this.values[bucket][index]).release();
      }
      this.values[bucket][index] = null;
   }

   public final void clear(boolean destroy) {
      for(int i = 0; i < this.keys.length; ++i) {
         if (this.values[i] != null) {
            for(int j = 0; j < this.values[i].length; ++j) {
               // When destroy is set, every value is an Animator; a removed key's null is skipped.
               if (destroy && this.values[i][j] != null) {
                  ((Animator)this.values[i][j]).release();
               }
               this.values[i][j] = null;
            }
         }
      }
      this.keys = null;
      this.values = null;
   }
}
