/*
 * Loads and caches graphics for the rest of the program: shared Sprite objects by id, frames keyed
 * by flags, scale and id, and numbered image slots. Pixel entries are rewritten as PNG bytes in
 * memory and decoded with Image.createImage. requestImage either builds a slot's frame at once or
 * queues a five-int record. Callers then drain the queue with getPendingCount and processNextLoad,
 * which fill the images vector at each record's slot. Palette-indexed formats need loadPalettes to
 * have filled paletteTables first. registerAnimation keeps Animator objects in a separate slot
 * table, and all state is static and shared by every caller.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Assets {
   /**
    * One entry per cache slot, parallel to cacheIds, cacheTypes, cacheKeys and cacheFlags; a
    * queued slot holds null until processNextLoad fills it.
    */
   private static Vector images;
   /**
    * Slot descriptors: id, format byte and the (scale - 1) << 8 | flags key that findCacheSlot
    * compares; all start at 607 entries and double together in requestImage.
    */
   private static int[] cacheIds;
   private static byte[] cacheTypes;
   private static short[] cacheKeys;
   private static short[] cacheFlags;
   /**
    * One table per palette, indexed by the format value passed to createFrame; each entry is an
    * ARGB int.
    */
   private static int[][] paletteTables;
   private static Hashtable spriteCache;
   /**
    * Keyed by the string flags.scaleX.scaleY.id, built the same way in findFrame and storeFrame so
    * lookups match stores.
    */
   private static Hashtable frameCache;
   /**
    * Flat array of five-int load records; pendingCount records are stored and pendingHead is the
    * next one processNextLoad will handle.
    */
   private static int[] pendingQueue;
   private static int pendingCount = 0;
   public static int pendingHead = 0;
   /**
    * Animator per registerAnimation slot, with animIds giving each slot's sprite id; a free slot
    * is a null element.
    */
   private static Vector animators;
   private static short[] animFlags;
   private static int[] animIds;
   private static Object lock;
   /**
    * Lazily built 256-entry CRC-32 lookup table, shared by every crc32 call.
    */
   private static int[] crcTable = null;

   static {
      images = new Vector(607, 607);
      cacheFlags = new short[607];
      cacheIds = new int[607];
      cacheTypes = new byte[607];
      cacheKeys = new short[607];
   }

   /**
    * The index holds one four-byte entry id per palette, so count is its size divided by four;
    * each palette is then read as RGB byte triples.
    */
   public static void loadPalettes() {
      DataReader index = MainCanvas.loadSprite(6946823);
      int count = index.size() >> 2;
      paletteTables = new int[count][];

      for(int paletteIndex = 0; paletteIndex < count; ++paletteIndex) {
         try {
            DataReader reader = MainCanvas.loadSprite(index.readInt());
            // Trailing bytes that do not make a full triple are ignored, so 770 bytes give 256
            // colours.
            int colorCount = reader.size() / 3;
            paletteTables[paletteIndex] = new int[colorCount];

            for(int colorIndex = 0; colorIndex < colorCount; ++colorIndex) {
               int red = reader.readUnsignedByte();
               int green = reader.readUnsignedByte();
               int blue = reader.readUnsignedByte();
               // Packs to opaque ARGB: red 0x12, green 0x34, blue 0x56 gives 0xFF123456.
               paletteTables[paletteIndex][colorIndex] = red << 16 | green << 8 | blue | -16777216;
            }

            // colour 0 is the transparent one
            paletteTables[paletteIndex][0] = 0;
         } catch (IOException e) {
         }
      }

   }

   /**
    * Rewinds the queue cursor without dropping records; processNextLoad then walks them again and
    * skips any slot already filled.
    */
   public static void resetCursor() {
      pendingHead = 0;
   }

   /**
    * Returns one shared Sprite per id; a non-immediate request also rewinds the load queue cursor
    * first. The table is created on the first call, so that call always constructs a new sprite.
    */
   public static Sprite getSprite(int id, boolean immediate) {
      if(!immediate) {
         resetCursor();
      }

      Sprite sprite;
      if(spriteCache == null) {
         spriteCache = new Hashtable();
      } else {
         sprite = (Sprite)spriteCache.get(new Integer(id));
         if(sprite != null) {
            return sprite;
         }
      }

      sprite = null;

      try {
         sprite = new Sprite(id, immediate);
      } catch (IOException e) {
      }

      // Stored under the id so later calls for the same id return this instance.
      spriteCache.put(new Integer(id), sprite);
      return sprite;
   }

   public static Sprite getSpriteById(int id) {
      return getSprite(id, false);
   }

   private static Sprite[] getSprites(int[] ids, boolean immediate) {
      Sprite[] sprites = new Sprite[ids.length];

      for(int index = 0; index < ids.length; ++index) {
         sprites[index] = getSprite(ids[index], immediate);
      }

      return sprites;
   }

   public static Sprite[] getSpritesById(int[] ids) {
      return getSprites(ids, false);
   }

   /**
    * Unflipped, unscaled frame, since scale 1024 means 1.0 in these 10-bit fixed-point scales,
    * cached through loadFrame.
    */
   public static Image getImage(int id) {
      return getFrame(id).image;
   }

   private static ClipImage getFrame(int id) {
      return loadFrame(id, 0, 1024);
   }

   /**
    * Returns null until something has been stored, since only storeFrame creates the table.
    */
   private static ClipImage findFrame(int id, int flags, int scaleX, int scaleY) {
      if(frameCache == null) {
         return null;
      } else {
         String key = (new StringBuffer()).append("").append(flags).append(".").append(scaleX).append(".").append(scaleY).append(".").append(id).toString();
         return (ClipImage)frameCache.get(key);
      }
   }

   private static void storeFrame(ClipImage frame, int id, int flags, int scaleX, int scaleY) {
      if(frameCache == null) {
         frameCache = new Hashtable();
      }

      String key = (new StringBuffer()).append("").append(flags).append(".").append(scaleX).append(".").append(scaleY).append(".").append(id).toString();
      frameCache.put(key, frame);
   }

   public static Image getScaledImage(int id, int flags, int scale) {
      return loadFrame(id, flags, scale).image;
   }

   /**
    * An id of -1 yields null without touching the caches. Otherwise the entry header supplies a
    * scale factor, the id of the real image data and its format, and the frame is cached under the
    * requested scale, not the multiplied one.
    */
   private static ClipImage loadFrame(int id, int flags, int scale) {
      ClipImage frame = null;
      if (id != -1) {
         frame = findFrame(id, flags, scale, scale);
         if (frame != null) {
            return frame;
         }

         DataReader reader = MainCanvas.loadSprite(id);
         try {
            // High nibble plus one: a first byte of 0x10 gives 2, so a requested scale of 1024
            // becomes 2048 and the image is built at double size.
            int scaleFactor = (reader.readUnsignedByte() >> 4) + 1;
            int entryId = reader.readInt();
            int type = reader.readUnsignedByte();
            frame = createFrame(entryId, type, flags, scale * scaleFactor);
         } catch (IOException e) {
         }
         storeFrame(frame, id, flags, scale, scale);
      }

      return frame;
   }

   // Queue records are five ints (slot, id, type, flags, scale), kept sorted by id
   private static void queueLoad(int slot, int id, int type, int flags, int scale) {
      if (pendingQueue == null) {
         pendingQueue = new int[607 * 5];
      }

      int pos = pendingCount * 5;

      // Capacity is checked only for being exactly full, which holds because records are added one
      // at a time; doubling keeps existing records in place.
      if (pos == pendingQueue.length) {
         int[] grown = new int[pos << 1];
         System.arraycopy(pendingQueue, 0, grown, 0, pos);
         pendingQueue = grown;
      }

      pendingQueue[pos] = slot;
      pendingQueue[pos + 1] = id;
      pendingQueue[pos + 2] = type;
      pendingQueue[pos + 3] = flags;
      pendingQueue[pos + 4] = scale;
      ++pendingCount;

      // Insertion step on the id field: the new record moves back while the previous id is larger,
      // so with ids 5 and 9 queued, adding 7 swaps once and lands between them.
      while (pos > 0 && pendingQueue[pos + 1 - 5] > pendingQueue[pos + 1]) {
         swapRecords(pendingQueue, pos, pos - 5, 5);
         pos -= 5;
      }
   }

   /**
    * Finds or creates an image slot, returns its index in result[0] and clears result[1]. With
    * isPaused the frame is built at once; otherwise the slot stays null until its queued record is
    * processed. Scale here is a whole multiple, shifted left by 10 into createFrame's fixed-point
    * scale.
    */
   public static void requestImage(int id, int type, int flags, int scale, boolean isPaused, int[] result) {
      int frameFlags = 0;
      result[1] = 0;
      // Format 253 frames are built straight from the id, so flags are dropped and do not split
      // the cache key.
      if (type != 253) {
         frameFlags = flags;
      }
      // Packs scale and flags: scale 2 with flags 3 gives 1 << 8 | 3 = 259, later stored as a
      // short.
      int key = (scale - 1 << 8) | frameFlags;

      int slot = findCacheSlot(id, type, key);

      if (slot == -1) {
         int count = images.size();
         // All four descriptor arrays share one length and double together when the next slot
         // index reaches it.
         if (count == cacheIds.length) {
            int[] ids = new int[count << 1];
            byte[] types = new byte[count << 1];
            short[] flagsArr = new short[count << 1];
            short[] keys = new short[count << 1];
            System.arraycopy(cacheIds, 0, ids, 0, count);
            System.arraycopy(cacheTypes, 0, types, 0, count);
            System.arraycopy(cacheFlags, 0, flagsArr, 0, count);
            System.arraycopy(cacheKeys, 0, keys, 0, count);
            cacheIds = ids;
            cacheTypes = types;
            cacheFlags = flagsArr;
            cacheKeys = keys;
         }

         cacheFlags[count] = 0;

         cacheIds[count] = id;

         cacheTypes[count] = (byte) type;

         cacheKeys[count] = (short) key;

         if (count == images.size()) {
            images.addElement(null);
         }

         // Paused requests decode immediately; others leave the work to processNextLoad.
         if (isPaused) {
            ClipImage frame = createFrame(id, type, frameFlags, scale << 10);
            images.setElementAt(frame, count);
         } else {
            queueLoad(count, id, type, frameFlags, scale);
         }

         result[0] = count;
      } else {
         result[0] = slot;
      }
   }

   public static int getPendingCount() {
      return pendingCount;
   }

   /**
    * Precondition: a record exists at pendingHead, which callers can check through
    * getPendingCount. A slot that already holds a frame is skipped, so rewound or duplicate
    * records do no work.
    */
   public static void processNextLoad() {
      int pos = pendingHead * 5;
      int slot = pendingQueue[pos];
      ++pos;
      if (getCachedFrame(slot) == null)
      {
         int id = pendingQueue[pos];
         ++pos;
         int type = pendingQueue[pos];
         ++pos;
         int flags = pendingQueue[pos];
         ++pos;
         int scale = pendingQueue[pos];
         ClipImage frame = createFrame(id, type, flags, scale << 10);
         images.setElementAt(frame, slot);
      }
      ++pendingHead;
      // After the last record the whole queue is dropped, so the next queueLoad allocates a fresh
      // array and both counters restart at zero.
      if (pendingHead == pendingCount) {
         clearQueue();
      }
   }

   private static void clearQueue() {
      pendingQueue = null;
      pendingHead = 0;
      pendingCount = 0;
   }

   /**
    * Swaps count consecutive ints between the two positions; both ranges must lie inside records.
    */
   private static void swapRecords(int[] records, int readIdx, int writeIdx, int count) {
      while(--count >= 0) {
         int temp = records[readIdx];
         records[readIdx] = records[writeIdx];
         records[writeIdx] = temp;
         ++readIdx;
         ++writeIdx;
      }

   }

   // format 253: plain image by id; 254: RGB data; 255: RGBA data; otherwise a palette index
   private static ClipImage createFrame(int id, int format, int flags, int scale) {
      // Skips entry decoding and hands the id straight to ClipImage.
      if (format == 253) {
         return new ClipImage(id);
      }

      byte[] data = MainCanvas.readEntry(id);
      // The first two bytes are the width, big-endian; the height then follows from the remaining
      // length.
      int width = (data[0] << 8) | (data[1] & 255);

      int[] palette = null;
      int type;
      int headerSize;
      int height;
      // Palette data has a 10-byte header and one index byte per pixel; RGB and RGBA have a 2-byte
      // header and 3 or 4 bytes per pixel. For width 16, format 254 and 386 bytes: rows = 384 / 16
      // = 24, height = 24 / 3 = 8.
      if ((format != 254) && (format != 255)) {
         headerSize = 10;
         height = (data.length - 10) / width;
         // Requires loadPalettes to have run; the format value selects the palette table.
         palette = paletteTables[format];
         type = -1;
      } else {
         type = format;
         headerSize = 2;
         int rows = (data.length - 2) / width;
         height = format == 254 ? rows / 3 : rows >> 2;
      }

      // Scale is 10-bit fixed point here, with 1024 meaning unscaled.
      byte[] png = encodePng(palette, data, width, height, type, headerSize, flags, scale);
      Image image = Image.createImage(png, 0, png.length);
      return new ClipImage(image);
   }

   /**
    * Scans from the newest slot back. An id of -1 matches any slot with id -1 regardless of type
    * or key. Stored types are masked with 255 because formats 253 to 255 do not fit a signed byte.
    */
   private static int findCacheSlot(int id, int type, int key) {
      int index = images.size();

      while (--index >= 0) {
         if (cacheIds[index] == id
               && (id == -1 || type == (cacheTypes[index] & 255) && key == cacheKeys[index])) {
            return index;
         }
      }

      return -1;
   }

   // Builds a PNG in memory, with the pixel data in stored (uncompressed) deflate blocks
   private static byte[] encodePng(int[] palette, byte[] rawData, int width, int srcHeight, int type, int headerSize, int flags, int scale) {
      // Flag bit 0 mirrors columns and bit 1 mirrors rows.
      boolean flipX = (flags & 1) != 0;
      boolean flipY = (flags & 2) != 0;
      boolean hasPalette = (type == -1) && (headerSize != 0);
      // Output pixels are one palette index or four RGBA bytes; RGB source data has three bytes
      // per pixel.
      int bytesPerPixel = 4;
      int srcBytesPerPixel = 4;

      int paletteExtra = 0;
      // The extra 3n + 25 bytes are PLTE (length, type, 3n data bytes, CRC) and tRNS (length,
      // type, one byte, CRC).
      if (type == -1) {
         bytesPerPixel = 1;
         srcBytesPerPixel = 1;
         // PLTE and tRNS chunks
         paletteExtra = 3 * palette.length + 4 + 4 + 4 + 1 + 4 + 4 + 4;
      } else if (type == 254) {
         srcBytesPerPixel = 3;
      }

      int srcW = width;
      // Output size by the 10-bit scale, never below 1: width 20 at scale 1536 gives 30.
      int outW = width * scale >> 10;
      if (outW <= 0) {
         outW = 1;
      }

      int outH = srcHeight * scale >> 10;
      if (outH <= 0) {
         outH = 1;
      }

      // Each stored deflate block carries at most 65531 bytes, trimmed to whole scanlines so no
      // row straddles two blocks; with 101-byte scanlines this gives 65448.
      int maxChunkDataSize = 65536 - 5;
      maxChunkDataSize -= maxChunkDataSize % (1 + outW * bytesPerPixel);

      // Each scanline starts with a filter-type byte, always 0 (none).
      int scanlineSize = 1 + outW * bytesPerPixel;
      int rawSize = scanlineSize * outH;
      int blockCount = (rawSize + maxChunkDataSize - 1) / maxChunkDataSize;
      // The zlib stream is two header bytes, the raw rows, a five-byte header per stored block and
      // the four-byte Adler-32.
      int idatDataSize = 2 + rawSize + blockCount * 5 + 4;
      // Signature 8, IHDR 25 (length, type, 13 data bytes, CRC), IDAT length, type and CRC 12,
      // IEND 12, plus the palette chunks.
      int totalSize = 8 + 25 + 12 + idatDataSize + 12 + paletteExtra;

      byte[] output = new byte[totalSize];

      int writePos = 0;

      // PNG file signature.
      output[writePos++] = -119;
      output[writePos++] = 80;
      output[writePos++] = 78;
      output[writePos++] = 71;
      output[writePos++] = 13;
      output[writePos++] = 10;
      output[writePos++] = 26;
      output[writePos++] = 10;

      // IHDR data length of 13.
      output[writePos++] = 0;
      output[writePos++] = 0;
      output[writePos++] = 0;
      output[writePos++] = 13;

      int ihdrStart = writePos;

      output[writePos++] = 73;
      output[writePos++] = 72;
      output[writePos++] = 68;
      output[writePos++] = 82;

      // Width and height are written as 32-bit big-endian with the top two bytes zero, so only the
      // low 16 bits of each dimension are kept.
      output[writePos++] = 0;
      output[writePos++] = 0;

      output[writePos++] = (byte) (outW >> 8);
      output[writePos++] = (byte) outW;

      output[writePos++] = 0;
      output[writePos++] = 0;

      output[writePos++] = (byte) (outH >> 8);
      output[writePos++] = (byte) outH;

      // Bit depth 8, colour type 3 (indexed) for palette data, otherwise 6 (RGBA), then
      // compression, filter and interlace methods all 0.
      output[writePos++] = 8;

      output[writePos++] = (byte) (type == -1 ? 3 : 6);

      output[writePos++] = 0;
      output[writePos++] = 0;
      output[writePos++] = 0;

      // PNG chunk CRCs cover the type and data but not the length field, which is why ihdrStart
      // sits after the length.
      int crc = crc32(output, ihdrStart, writePos - ihdrStart);

      output[writePos++] = (byte) (crc >> 24);
      output[writePos++] = (byte) (crc >> 16);
      output[writePos++] = (byte) (crc >> 8);
      output[writePos++] = (byte) crc;

      if (type == -1) {
         // Three bytes per palette entry; the alpha byte of each entry is dropped, and
         // transparency comes from tRNS instead.
         int paletteSizeBytes = palette.length * 3;

         output[writePos++] = 0;
         output[writePos++] = 0;
         output[writePos++] = (byte) (paletteSizeBytes >> 8);
         output[writePos++] = (byte) paletteSizeBytes;

         int paletteChunkStart = writePos;

         output[writePos++] = 80;
         output[writePos++] = 76;
         output[writePos++] = 84;
         output[writePos++] = 69;

         for (int i = 0; i < palette.length; ++i) {
            output[writePos++] = (byte) (palette[i] >> 16);
            output[writePos++] = (byte) (palette[i] >> 8);
            output[writePos++] = (byte) palette[i];
         }

         int paletteCrc = crc32(output, paletteChunkStart, writePos - paletteChunkStart);
         output[writePos++] = (byte) (paletteCrc >>> 24);
         output[writePos++] = (byte) (paletteCrc >>> 16);
         output[writePos++] = (byte) (paletteCrc >>> 8);
         output[writePos++] = (byte) paletteCrc;

         // tRNS of length 1: only entry 0 gets an alpha value, and later entries stay opaque under
         // PNG rules.
         output[writePos++] = 0;
         output[writePos++] = 0;
         output[writePos++] = 0;
         output[writePos++] = 1;

         output[writePos++] = 116;
         output[writePos++] = 82;
         output[writePos++] = 78;
         output[writePos++] = 83;
         // palette entry 0 is fully transparent
         output[writePos++] = 0;

         // Steps back over the four type bytes and the single data byte.
         int trnsStart = writePos - 5;
         int trnsCrc = crc32(output, trnsStart, writePos - trnsStart);
         output[writePos++] = (byte) (trnsCrc >>> 24);
         output[writePos++] = (byte) (trnsCrc >>> 16);
         output[writePos++] = (byte) (trnsCrc >>> 8);
         output[writePos++] = (byte) trnsCrc;
      }

      // Same value as idatDataSize, written as the IDAT chunk length.
      int idatDataSize2 = 2 + rawSize + blockCount * 5 + 4;

      output[writePos++] = (byte) (idatDataSize2 >> 24);
      output[writePos++] = (byte) (idatDataSize2 >> 16);
      output[writePos++] = (byte) (idatDataSize2 >> 8);
      output[writePos++] = (byte) idatDataSize2;

      int idatStart = writePos;

      output[writePos++] = 73;
      output[writePos++] = 68;
      output[writePos++] = 65;
      output[writePos++] = 84;

      // zlib header 0x78 0x01: deflate with a 32K window and a valid header check.
      output[writePos++] = 120;
      output[writePos++] = 1;

      // srcRowOffset counts output rows across all blocks; adler starts at 1 as Adler-32 requires.
      int srcRowOffset = 0;
      int adler = 1;
      int remaining = rawSize;

      // unscaled, unflipped palette data carries its own Adler-32 and CRC in the source header
      boolean canUseDirectCopy = scale == 1024 && flags == 0 && hasPalette;

      for (int block = 0; block < blockCount; ++block) {
         int blockSize = remaining < maxChunkDataSize ? remaining : maxChunkDataSize;
         boolean isFinal = block == blockCount - 1;

         // Stored block header: BFINAL flag with block type 00, then LEN little-endian and its
         // ones' complement NLEN.
         output[writePos] = (byte) (isFinal ? 1 : 0);
         ++writePos;

         output[writePos] = (byte) blockSize;
         ++writePos;

         output[writePos] = (byte) (blockSize >> 8);
         ++writePos;

         output[writePos] = (byte) ((blockSize ^ 4294967295L) & 255L);
         ++writePos;

         output[writePos] = (byte) (((blockSize ^ 4294967295L) >> 8) & 255L);
         ++writePos;

         // pixelCount counts output bytes in whole scanlines, so each block gets exactly blockSize
         // bytes, since blockSize is a multiple of scanlineSize or the final remainder.
         for (int pixelCount = 0; srcRowOffset < outH && pixelCount < blockSize; ) {
            output[writePos++] = 0;

            // Flips and scaling pick source rows by nearest neighbour: at scale 2048, output row 5
            // reads source row 5 * 1024 / 2048 = 2.
            int srcR = flipY ? outH - srcRowOffset - 1 : srcRowOffset;

            if (scale != 1024) {
               srcR = srcR * 1024 / scale;
            }

            int srcRowStart = srcR * (srcW * srcBytesPerPixel) + headerSize;

            // Unscaled palette rows are straight byte copies, reversed for a horizontal flip.
            if ((type == -1) && (scale == 1024)) {
               if (flipX) {
                  int srcPos = srcRowStart + outW - 1;
                  for (int i = outW; --i >= 0; ) {
                     output[writePos++] = rawData[srcPos--];
                  }
               } else {
                  int copyLen = outW;
                  int srcPos = srcRowStart;
                  while (--copyLen >= 0) {
                     output[writePos++] = rawData[srcPos++];
                  }
               }
            } else {
               // The general path samples each column the same way; RGB sources get alpha 0xFF,
               // while RGBA sources copy their fourth byte.
               for (int c = 0; c < outW; ++c) {
                  int srcC = flipX ? outW - c - 1 : c;
                  if (scale != 1024) {
                     srcC = srcC * 1024 / scale;
                  }

                  int srcPx = srcRowStart + srcC * srcBytesPerPixel;

                  output[writePos++] = rawData[srcPx];

                  if (type != -1) {
                     ++srcPx;
                     output[writePos++] = rawData[srcPx];
                     ++srcPx;
                     output[writePos++] = rawData[srcPx];

                     output[writePos] = (byte) (type == 255 ? rawData[srcPx + 1] : -1);
                     ++writePos;
                  }
               }
            }

            ++srcRowOffset;
            pixelCount += scanlineSize;
         }

         // Folds this block's uncompressed bytes, which end at writePos, into the running
         // Adler-32.
         if (!canUseDirectCopy) {
            adler = adler32(output, writePos - blockSize, blockSize, adler);
         }
         remaining -= blockSize;
      }

      // Source header bytes 2 to 5 become the Adler-32 and 6 to 9 the IDAT CRC, so neither is
      // computed, and the source must hold the values for this exact block layout.
      if (canUseDirectCopy) {
         output[writePos++] = rawData[2];
         output[writePos++] = rawData[3];
         output[writePos++] = rawData[4];
         output[writePos++] = rawData[5];
         output[writePos++] = rawData[6];
         output[writePos++] = rawData[7];
         output[writePos++] = rawData[8];
         output[writePos++] = rawData[9];
      } else {
         output[writePos++] = (byte) (adler >>> 24);
         output[writePos++] = (byte) (adler >>> 16);
         output[writePos++] = (byte) (adler >>> 8);
         output[writePos++] = (byte) adler;

         // The CRC runs from the IDAT type through the Adler-32.
         int idatChunkLen = writePos - idatStart;

         int idatCrc = crc32(output, idatStart, idatChunkLen);

         output[writePos++] = (byte) (idatCrc >>> 24);
         output[writePos++] = (byte) (idatCrc >>> 16);
         output[writePos++] = (byte) (idatCrc >>> 8);
         output[writePos++] = (byte) idatCrc;
      }

      // IEND chunk: zero length, its type, and a fixed CRC since it carries no data.
      output[writePos++] = 0;
      output[writePos++] = 0;
      output[writePos++] = 0;
      output[writePos++] = 0;

      output[writePos++] = 73;
      output[writePos++] = 69;
      output[writePos++] = 78;
      output[writePos++] = 68;

      output[writePos++] = -82;
      output[writePos++] = 66;
      output[writePos++] = 96;
      output[writePos++] = -126;

      return output;
   }

   /**
    * Standard Adler-32 continued from initialValue, which is 1 for a new stream: s1 sums bytes and
    * s2 sums s1, both modulo 65521. One byte 0x01 from 1 gives s1 = 2, s2 = 2, result 0x00020002.
    */
   private static int adler32(byte[] bs, int offset, int len, int initialValue) {
      int s2 = initialValue >>> 16;
      int s1 = initialValue & '\uffff';
      int end = offset + len;

      while (offset < end) {
         s1 += bs[offset] & 255;
         s1 %= 65521;
         s2 += s1;
         s2 %= 65521;
         ++offset;
      }

      return (s2 << 16) + s1;
   }

   /**
    * Standard CRC-32 as PNG uses it, with the reflected polynomial given by the negative constant;
    * the state starts at all ones and the result is inverted.
    */
   private static int crc32(byte[] bs, int offset, int len) {
      if (crcTable == null) {
         crcTable = new int[256];

         for (int i = 0; i < 256; ++i) {
            int entry = i;

            for (int bit = 0; bit < 8; ++bit) {
               if ((entry & 1) != 0) {
                  entry = -306674912 ^ entry >>> 1;
               } else {
                  entry >>>= 1;
               }

               // Written on every bit pass; the value after the eighth pass is the one that stays.
               crcTable[i] = entry;
            }
         }
      }

      int state = -1;
      int end = offset + len;

      while (offset < end) {
         // Masking after the xor removes the byte's sign extension before indexing.
         state = crcTable[(state ^ bs[offset]) & 255] ^ state >>> 8;
         offset += 1;
      }

      return ~state;
   }

   /**
    * Returns the slot of a live animator already made for id, or else fills the first free slot.
    * The sprite is loaded with isPaused as its immediate flag, so a non-paused call also rewinds
    * the load queue cursor.
    */
   public static int registerAnimation(int id, boolean isPaused) {
      if (animIds == null) {
         animIds = new int[607];
         animFlags = new short[607];
         animators = new Vector(607);
      }

      int count = animators.size();

      for (int index = 0; index < count; ++index) {
         if (id == animIds[index] && animators.elementAt(index) != null) {
            return index;
         }
      }

      // first free slot, or the next one at the end
      int slot;
      for (slot = 0; slot < count && animators.elementAt(slot) != null; ++slot) {
      }

      // Only the id and flag arrays need growing here; the Vector grows itself when a slot past
      // count is appended.
      if (slot >= animIds.length) {
         int length = animIds.length;
         short[] flags = new short[length << 1];
         int[] ids = new int[length << 1];
         System.arraycopy(animFlags, 0, flags, 0, length);
         System.arraycopy(animIds, 0, ids, 0, length);
         animFlags = flags;
         animIds = ids;
      }

      if (slot == count) {
         animators.addElement(null);
      }

      if (lock == null) {
         lock = new Object();
      }

      // placeholder keeps the slot taken while the sprite loads
      animators.setElementAt(lock, slot);
      animIds[slot] = id;
      Sprite sprite = getSprite(id, isPaused);
      Animator animator = new Animator(sprite);
      animator.setSequence(0, -2, false);
      animators.setElementAt(animator, slot);
      return slot;
   }

   /**
    * Null for a slot whose queued load has not run yet.
    */
   public static ClipImage getCachedFrame(int index) {
      return (ClipImage)images.elementAt(index);
   }

   public static Animator getAnimator(int index) {
      return (Animator)animators.elementAt(index);
   }

   /**
    * Blends each channel with lerp. Green stays in place as 0xff00-masked values and is masked
    * again afterwards: 0xFF000000 to 0xFFFFFFFF at step 1 of 2 gives 0xFF7F7F7F.
    */
   public static int blendColor(int from, int to, int step, int steps) {
      // An unsigned shift keeps alpha 0xFF at 255 instead of going negative.
      int alpha = lerp(from >>> 24, to >>> 24, step, steps);
      int red = lerp(from >> 16 & 255, to >> 16 & 255, step, steps);
      int green = lerp(from & 0xff00, to & 0xff00, step, steps);
      int blue = lerp(from & 255, to & 255, step, steps);
      return alpha << 24 | red << 16 | green & 0xff00 | blue;
   }

   /**
    * Integer division truncates, and steps of 0 throws ArithmeticException; step 0 gives from and
    * step equal to steps gives to.
    */
   public static int lerp(int from, int to, int step, int steps) {
      return from + (to - from) * step / steps;
   }
}
