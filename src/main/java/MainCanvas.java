/*
 * A single static full-screen game canvas that the midlet drives through static calls. It queues
 * key events from the system callbacks and later hands them to the midlet. It draws two soft-key
 * labels over the midlet's own rendering, and it loads localized strings, images and binary
 * entries from packed resource files that share one loaded-file buffer. attach must run before
 * anything that touches the canvas, and loadStrings must run before the string, item, image and
 * soft-key methods, because it creates their caches, the font and the item table. Music playback,
 * vibration, backlight and record-store saving are static helpers that share the current player
 * and a few settings fields.
 */
import com.samsung.util.LCDLight;
import com.samsung.util.Vibration;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements PlayerListener {
   private static GameMidlet midlet;
   private static boolean paused;
   private static boolean resumePending;
   private static int leftItemId;
   private static String leftLabel;
   private static Image leftIcon;
   private static int leftPriority;
   private static int rightItemId;
   private static String rightLabel;
   private static Image rightIcon;
   private static int rightPriority;
   private static Hashtable items;
   private static Font font;
   private static boolean rendering = false;
   private static MainCanvas canvas;
   /**
    * Keys currently held down; heldCount is the index of the last one (-1 when empty), and the
    * array grows by one slot whenever a press would overflow it.
    */
   private static int[] heldKeys;
   private static int heldCount;
   /**
    * Each event queue holds at most five codes; its count is the index of the last queued code (-1
    * when empty), and further events are dropped until flushKeyEvents empties it.
    */
   private static int[] pressedEvents;
   private static int pressedCount;
   private static int[] releasedEvents;
   private static int releasedCount;
   private static int[] repeatEvents;
   private static int repeatCount;
   /**
    * Set by the key callbacks to mark which queues have entries, and cleared by flushKeyEvents
    * after dispatch.
    */
   public static boolean hasPressed = false;
   public static boolean hasReleased = false;
   public static boolean hasRepeated = false;
   private static int fontHeight;
   /**
    * Indexed by getDefaultMidiType, which returns 0, so players are always created with the first
    * type.
    */
   private static final String[] mimeTypes = new String[]{"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};
   private static Player lastPlayer;
   private static Player player;
   private static int playMode;
   private static RateControl rateControl;
   private static MIDIControl midiControl;
   private static int[] channelVolumes;
   /**
    * Holds a step (10 after a reset or stopPlayer) before applyTempo runs, and the resulting rate
    * in milli-percent after it.
    */
   private static int tempo;
   private static int volumeLevel;
   private static boolean rateEnabled = false;
   private static boolean volumeEnabled = false;
   private static boolean channelVolumeEnabled = false;
   private static boolean vibrationEnabled;
   private static boolean lightEnabled = true;
   /**
    * Only mode 0, the default, reads from the application's resources; any other value makes
    * loadFile return false.
    */
   private static int resourceMode;
   /**
    * Single-entry cache: the name and bytes of the one resource file currently held in memory.
    */
   private static String loadedName;
   private static byte[] resourceData;
   private static Hashtable imageCache;
   private static int languageIndex;
   private static String[] languages;
   private static String[] strings;
   public static String resourcePrefix = "";
   /**
    * When true, saveRecordChecked writes only if it is given mode 1.
    */
   private static boolean recordsLocked;
   private static TrialManager settings;
   private static Painter saveData;

   /**
    * Passing false to GameCanvas keeps key events flowing to keyPressed, keyReleased and
    * keyRepeated; each queue starts with five slots and a count of -1, meaning empty.
    */
   public MainCanvas() {
      super(false);
      this.setFullScreenMode(true);
      heldKeys = new int[5];
      pressedEvents = new int[5];
      releasedEvents = new int[5];
      repeatEvents = new int[5];
      heldCount = -1;
      pressedCount = -1;
      releasedCount = -1;
      repeatCount = -1;
   }

   public final void playerUpdate(Player player, String event, Object eventData) {
   }

   /**
    * Queried again before each use, because the control belongs to whichever player is current.
    */
   private static void refreshRateControl() {
      if (player != null) {
         rateControl = (RateControl)player.getControl("RateControl");
      } else {
         rateControl = null;
      }

   }

   /**
    * Falls back to 100000, the normal rate, when there is no player or no rate control;
    * getMaxTempo does the same.
    */
   private static int getMinTempo() {
      if (player != null) {
         refreshRateControl();
         return rateControl != null ? rateControl.getMinRate() : 100000;
      } else {
         return 100000;
      }
   }

   private static int getMaxTempo() {
      if (player != null) {
         refreshRateControl();
         return rateControl != null ? rateControl.getMaxRate() : 100000;
      } else {
         return 100000;
      }
   }

   // step 10 is normal speed; lower steps slow down, higher steps speed up
   private static void applyTempo(int step) {
      if (player != null) {
         refreshRateControl();
         if (rateControl != null) {
            int minRate;
            if (step < 10) {
               minRate = Math.max(getMinTempo(), 10000);
               // Steps 1 to 9 scale linearly from the device minimum (raised to at least 10000) up
               // toward normal; with a minimum of 50000, step 5 gives (100000 - 50000) * 4 / 9 +
               // 50000 = 72222.
               tempo = (100000 - minRate) * (step - 1) / 9 + minRate;
            } else if (step > 10) {
               int maxRate = Math.min(getMaxTempo(), 1000000);
               minRate = 0;
               // Steps 11 to 100 scale from normal up to the device maximum, capped at 1000000;
               // with a maximum of 200000, step 55 gives 100000 * 45 / 90 + 100000 = 150000.
               tempo = (maxRate - 100000) * (step - 10) / 90 + 100000;
            } else {
               tempo = 100000;
            }

            rateControl.setRate(tempo);
         }

      }
   }

   /**
    * Resuming sets resumePending so the showNotify caused by showing the canvas again does not
    * restart the midlet; pausing only sets the flag, so hideNotify will not call pauseApp a second
    * time.
    */
   public static void setActive(boolean active) {
      if (active) {
         paused = false;
         resumePending = true;
         GameMidlet.setScreen(canvas);
      } else {
         paused = true;
      }

   }

   /**
    * The canvas is created once; later calls only replace the midlet reference.
    */
   public static void attach(GameMidlet owner) {
      if (canvas == null) {
         canvas = new MainCanvas();
      }

      midlet = owner;
   }

   /**
    * Restarts the midlet through startApp unless setActive(true) just asked for this display, in
    * which case the pending flag is consumed instead; any exception from startApp is ignored.
    */
   public final void showNotify() {
      if (resumePending) {
         resumePending = false;
      } else {
         try {
            midlet.startApp();
         } catch (Throwable e) {
            ;
         }
      }

   }

   /**
    * A hide coming from the system pauses the midlet, except when the game has already paused
    * itself through setActive(false).
    */
   public final void hideNotify() {
      try {
         if (!paused) {
            midlet.pauseApp();
         }
      } catch (Throwable e) {
         ;
      }

   }

   /**
    * Runs on the system event thread and only records the press; flushKeyEvents does the dispatch
    * later. A sixth press before a flush is still added to the held list but is not queued.
    */
   public final void keyPressed(int keyCode) {
      ++heldCount;
      if (heldCount >= heldKeys.length) {
         int[] oldKeys = heldKeys;
         heldKeys = new int[heldKeys.length + 1];
         System.arraycopy(oldKeys, 0, heldKeys, 0, oldKeys.length);
      }

      heldKeys[heldCount] = keyCode;
      if (pressedCount < 4) {
         pressedEvents[++pressedCount] = keyCode;
      }

      hasPressed = true;
   }

   /**
    * Removes every copy of the code from the held list by shifting later entries down by the
    * number removed so far; for example, with held [A,B] and A released, i=0 matches and copies B
    * into slot 0, i=1 copies nothing, and heldCount drops from 1 to 0.
    */
   public final void keyReleased(int keyCode) {
      int removed = 0;

      for(int i = 0; i <= heldCount; ++i) {
         if (heldKeys[i] == keyCode) {
            ++removed;
         }

         if (i + removed <= heldCount) {
            heldKeys[i] = heldKeys[i + removed];
         }
      }

      heldCount -= removed;
      if (releasedCount < 4) {
         releasedEvents[++releasedCount] = keyCode;
      }

      hasReleased = true;
   }

   /**
    * Codes -6 and -7, which flushKeyEvents treats as the left and right soft keys, are never
    * queued as repeats.
    */
   public final void keyRepeated(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
         break;
      default:
         if (repeatCount < 4) {
            repeatEvents[++repeatCount] = keyCode;
         }

         hasRepeated = true;
      }

   }

   public static String getAppProperty(String key) {
      return GameMidlet.getInstance().getAppProperty(key);
   }

   /**
    * Reads a signed big-endian int from the loaded buffer; the bytes 0x00, 0x00, 0x01, 0x04 at
    * offset give 260.
    */
   private static int readBigEndianInt(int offset) {
      return (resourceData[offset] & 255) << 24 | (resourceData[offset + 1] & 255) << 16 | (resourceData[offset + 2] & 255) << 8 | resourceData[offset + 3] & 255;
   }

   // the first four bytes of a resource file hold its total length
   private static boolean loadFile(String name) {
      boolean loaded = false;
      // Asking again for the loaded name returns true without reading; any other name discards the
      // buffer first, so code that alternates between two files reloads one of them on every
      // switch.
      if (name.equals(loadedName)) {
         loaded = true;
      } else {
         GameMidlet.skipFrameTiming();
         // Cleared before reading so that a failed load is never mistaken for the cached file; on
         // failure the method returns false.
         loadedName = null;
         resourceData = null;

         try {
            switch(resourceMode) {
            case 0:
               resourceData = new byte[4];
               InputStream in;
               if ((in = canvas.getClass().getResourceAsStream(resourcePrefix + name)) != null) {
                  in.read(resourceData, 0, 4);
                  int length = readBigEndianInt(0);
                  // The array is sized to the total length and filling starts at index 4, so
                  // offsets stored in the file line up with indices in the buffer, while indices 0
                  // to 3 stay zero.
                  int offset = 4;
                  resourceData = new byte[length];

                  // A single read may return fewer bytes than asked, so reading repeats until the
                  // buffer is full.
                  while(offset < length) {
                     offset += in.read(resourceData, offset, length - offset);
                  }

                  in.close();
                  loadedName = name;
                  loaded = true;
               }
               break;
            default:
            }
         } catch (Exception e) {
            ;
         }
      }

      return loaded;
   }

   // entry count at offset 4, entry offsets from offset 8
   private static byte[] readEntryBytes(int index) {
      // Needs a successful loadFile and an index below the entry count. With three entries, entry
      // 1 runs from the offset stored at byte 12 up to the one stored at byte 16, and the last
      // entry, 2, runs to the end of the buffer.
      int total = resourceData.length;
      int count = readBigEndianInt(4);
      int start = readBigEndianInt(8 + index * 4);
      int length;
      if (index == count - 1) {
         length = total - start;
      } else {
         length = readBigEndianInt(8 + index * 4 + 4) - start;
      }

      byte[] entry = new byte[length];
      System.arraycopy(resourceData, start, entry, 0, length);
      return entry;
   }

   /**
    * Must run after attach, because it reads through the canvas's class.
    */
   public static void loadStrings() {
      GameMidlet.skipFrameTiming();
      strings = new String[25];
      if (!"null".equals("null")) {
         resourcePrefix = "null";
      }

      try {
         InputStream in;
         if ((in = canvas.getClass().getResourceAsStream(resourcePrefix + "p")) != null) {
            DataInputStream stream = new DataInputStream(in);

            try {
               // Reads pairs of a byte id and a UTF string until end of stream; id n goes into
               // slot n-1, so ids must lie between 1 and 25.
               while(true) {
                  byte id = stream.readByte();
                  strings[id - 1] = stream.readUTF();
               }
            } catch (EOFException e) {
               stream.close();
            }
         }
      } catch (Exception e) {
         ;
      }

      for(int i = 1; i <= 25; ++i) {
         String value;
         // Application properties DCHOC-1 to DCHOC-25 replace the file strings with the same id.
         if ((value = GameMidlet.getInstance().getAppProperty("DCHOC-" + i)) != null) {
            strings[i - 1] = value;
         }
      }

      // These tables are created only here, so defineItem, getCachedImage and getLanguageName
      // depend on this method having run.
      imageCache = new Hashtable();
      languages = new String[1];
      // Id 1 means file 0, entry 1 of the string file for language 0, "l0_0".
      languages[0] = loadString(1);
      items = new Hashtable();
      leftItemId = -1;
      rightItemId = -1;
      // Asks for a monospace, bold, small font; the stored height adds six pixels of padding to
      // the font height.
      font = Font.getFont(32, 1, 8);
      fontHeight = font.getHeight() + 2 + 2 + 2;
   }

   // digit, '*' and '#' keys pass through; other keys are mapped from their game action to a digit
   public static int mapGameKey(int keyCode) {
      if (keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
         return keyCode;
      }

      int action = 0;

      try {
         // Code -11111 is never passed to getGameAction, and a failed lookup leaves the action at
         // 0; both cases return 0.
         if (keyCode != -11111) {
            action = canvas.getGameAction(keyCode);
         }
      } catch (Exception e) {
         ;
      }

      if (action != 0) {
         // FIRE maps to '5', UP to '2', DOWN to '8', LEFT to '4' and RIGHT to '6'; a key whose
         // game action is UP returns 50.
         if (action == 8) {
            keyCode = 53;
         } else if (action == 1) {
            keyCode = 50;
         } else if (action == 6) {
            keyCode = 56;
         } else if (action == 2) {
            keyCode = 52;
         } else if (action == 5) {
            keyCode = 54;
         } else {
            keyCode = 0;
         }
      } else {
         keyCode = 0;
      }

      return keyCode;
   }

   public static int getCanvasWidth() {
      return canvas.getWidth();
   }

   public static int getCanvasHeight() {
      return canvas.getHeight();
   }

   /**
    * Keys put the item id in the low bits and a tag in the top byte: 0 for the text id, 0x01000000
    * for the label, 0x02000000 for the icon and 0x03000000 for the priority. Ids must stay below
    * 2^24 for the keys to stay distinct, and the label is resolved once, here.
    */
   public static void defineItem(int itemId, int textId, Image icon, int priority) {
      items.put(new Integer(0 | itemId), new Integer(textId));
      items.put(new Integer(16777216 | itemId), loadString(textId));
      if (icon != null) {
         items.put(new Integer(33554432 | itemId), icon);
      }

      items.put(new Integer(50331648 | itemId), new Integer(priority));
   }

   /**
    * Also updates any soft key that currently shows this item, so the new text appears on the next
    * repaint.
    */
   public static void putItemText(int itemId, String text) {
      items.put(new Integer(16777216 | itemId), text);
      if (leftItemId == itemId) {
         leftLabel = text;
      }

      if (rightItemId == itemId) {
         rightLabel = text;
      }

   }

   /**
    * Throws if the item was never defined, because the missing Integer is unboxed.
    */
   public static int getItemPriority(int itemId) {
      return (Integer)items.get(new Integer(50331648 | itemId));
   }

   /**
    * String 22 gives a column from 0 to 4 and row picks the table row; -1 yields no label, -2 an
    * empty one, and 65541 is file 1, entry 5. A one-character label counts as absent, and the
    * result is "" when there is no label. A non-numeric string 22 throws.
    */
   public static String getOptionalLabel(int row) {
      String label = null;
      int[][] labelIds = new int[][]{{-1, -2, -2, -2, -2}, {-1, -2, -2, -2, -1}, {-1, 65541, -2, 65542, 65543}};
      String setting;
      if ((setting = getString(22)) != null) {
         int column = Integer.parseInt(setting);
         if ((label = loadString(labelIds[row][column])) != null && label.length() == 1) {
            label = null;
         }
      }

      return label != null ? label : "";
   }

   /**
    * Side 1 forces the left slot, any side other than 0 or 1 forces the right, and side 0 chooses
    * by priority: priorities 0 and 1 prefer left, all others prefer right.
    */
   public static void setSoftKeys(int itemId, int side) {
      String label = (String)items.get(new Integer(16777216 | itemId));
      Image icon = (Image)items.get(new Integer(33554432 | itemId));
      int priority = (Integer)items.get(new Integer(50331648 | itemId));
      boolean toLeft;
      int displaced = -1;
      if (side == 0) {
         toLeft = true;
         if (priority != 0 && priority != 1) {
            if (rightItemId == -1) {
               toLeft = false;
            } else if (priority > rightPriority) {
               displaced = rightItemId;
               toLeft = false;
            }
         } else if (leftItemId != -1) {
            // A low-priority item with a smaller value than the current left one takes the left
            // slot, and the displaced item moves right through side 3; otherwise the new item goes
            // right.
            if (priority < leftPriority) {
               displaced = leftItemId;
            } else {
               toLeft = false;
            }
         } else if (rightItemId != -1) {
            ;
         }

         if (displaced != -1) {
            // clearSoftKeys empties both slots before the displaced item is re-placed, so whatever
            // was in the other slot is removed.
            clearSoftKeys();
            if (toLeft) {
               setSoftKeys(displaced, 3);
            } else {
               setSoftKeys(displaced, 1);
            }
         }
      } else if (side == 1) {
         toLeft = true;
      } else {
         toLeft = false;
      }

      if (toLeft) {
         leftItemId = itemId;
         leftIcon = icon;
         leftLabel = label;
         leftPriority = priority;
      } else {
         rightItemId = itemId;
         rightIcon = icon;
         rightLabel = label;
         rightPriority = priority;
      }

   }

   public static void clearSoftKeys() {
      leftItemId = -1;
      leftIcon = null;
      leftLabel = null;
      rightItemId = -1;
      rightIcon = null;
      rightLabel = null;
   }

   // base-36 encoding of the number built from "1141" and string 2
   public static String buildCode() {
      // String 2 must parse as an int. Each pass takes the next base-36 digit, lowest first, and
      // prepends it; values 10 to 35 become 'A' to 'Z'. For value 37, the first pass takes 1 and
      // leaves 36, the next takes 1 and leaves 0, giving "11".
      int value = Integer.parseInt("1141") * 10000 + Integer.parseInt(getString(2));
      String code = "";
      int place = 1;

      do {
         int digit = value / place % 36;
         value -= digit * place;
         place *= 36;
         if (digit > 9) {
            code = "" + (char)(digit - 10 + 65) + code;
         } else {
            code = digit + code;
         }
      } while(value > 0);

      return code;
   }

   /**
    * Draws only while repaintNow has set the flag; repaints requested by the system at other times
    * draw nothing.
    */
   public final void paint(Graphics g) {
      if (rendering) {
         midlet.render(g);
         drawSoftKeys(g);
      }

   }

   /**
    * Replaces only the first occurrence, and returns the text unchanged when the token is absent.
    */
   private static String replaceToken(String text, String token, String replacement) {
      int index;
      return (index = text.indexOf(token)) >= 0 ? text.substring(0, index) + replacement + text.substring(index + token.length()) : text;
   }

   /**
    * Anchor 20 is TOP|LEFT, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT. A text label is drawn in
    * black at four one-pixel offsets and then in white on top, which gives it an outline; an
    * icon's bottom edge sits two pixels above the canvas bottom.
    */
   private static void drawSoftKeys(Graphics g) {
      g.setClip(0, 0, getCanvasWidth(), getCanvasHeight());
      int width = getCanvasWidth();
      int bottom = getCanvasHeight() - 2;
      g.setFont(font);
      int x;
      int y;
      if (leftItemId != -1) {
         if (leftIcon != null) {
            g.drawImage(leftIcon, 2, bottom - leftIcon.getHeight(), 20);
         } else {
            x = 0;
            y = bottom - 1;
            g.setColor(0);
            g.drawString(leftLabel, 2, y, 36);
            g.drawString(leftLabel, 3, y - 1, 36);
            g.drawString(leftLabel, 4, y, 36);
            g.drawString(leftLabel, 3, y + 1, 36);
            g.setColor(16777215);
            g.drawString(leftLabel, 3, y, 36);
         }
      }

      if (rightItemId != -1) {
         if (rightIcon != null) {
            g.drawImage(rightIcon, width - 2 - 0 - rightIcon.getWidth(), bottom - rightIcon.getHeight(), 20);
         } else {
            x = width - 2;
            y = bottom - 1;
            g.setColor(0);
            g.drawString(rightLabel, x - 1, y, 40);
            g.drawString(rightLabel, x, y - 1, 40);
            g.drawString(rightLabel, x + 1, y, 40);
            g.drawString(rightLabel, x, y + 1, 40);
            g.setColor(16777215);
            g.drawString(rightLabel, x, y, 40);
         }
      }

   }

   /**
    * languageIndex starts at 0, and languages holds a single entry.
    */
   public static String getLanguageName() {
      return languages[languageIndex];
   }

   /**
    * Ids run from 1 to 25; only id 5 goes through resolveStringParts.
    */
   public static String getString(int id) {
      String value = strings[id - 1];
      if (id == 5) {
         value = resolveStringParts(value);
      }

      return value;
   }

   // parts separated by "!.!" may be overridden by DCHOC-GMG-n properties; null when all parts are "none"
   private static String resolveStringParts(String text) {
      String part;
      if (text != null) {
         String noneValue = strings[24];
         boolean allNone = true;
         int count = 0;

         int start;
         int end;
         // Counts the parts: "a!.!b" counts 2, while a trailing separator adds no empty part, so
         // "a!.!" counts 1.
         for(start = 0; start < text.length(); start = end + "!.!".length()) {
            ++count;
            if ((end = text.indexOf("!.!", start)) == -1) {
               end = text.length();
            }
         }

         String[] parts = new String[count];
         start = 0;

         for(int i = 0; i < parts.length; ++i) {
            if ((end = text.indexOf("!.!", start)) == -1) {
               end = text.length();
            }

            part = text.substring(start, end);
            String override;
            // Property numbers start at 0, unlike the DCHOC-n properties, which start at 1. An
            // empty override is ignored, and an override equal to string 25 counts as "none".
            if ((override = getAppProperty("DCHOC-GMG-" + i)) != null && !override.equals("")) {
               if (override.equals(noneValue)) {
                  override = "none";
               }

               part = override;
            }

            if (!part.equals("none") && allNone) {
               allNone = false;
            }

            parts[i] = part;
            start = end + "!.!".length();
         }

         if (allNone) {
            part = null;
            return part;
         }

         part = parts[0];

         for(int i = 1; i < parts.length; ++i) {
            part = part + "!.!" + parts[i];
         }

         return part;
      } else {
         part = null;
         return part;
      }
   }

   public static int getFontHeight() {
      return fontHeight;
   }

   /**
    * The flag is true only across serviceRepaints, which waits until paint returns, so paint draws
    * exactly for these calls.
    */
   public static void repaintNow() {
      rendering = true;
      canvas.repaint();
      canvas.serviceRepaints();
      rendering = false;
   }

   /**
    * Meant to be called from the game loop; it sends the presses, then the releases, then the
    * repeats to onPointer. Mode 0 is a press, 1 a release, 2 a repeat and 3 a soft-key action,
    * where a press of -6 sends the left item id and a press of -7 the right one, when that slot is
    * filled.
    */
   public static void flushKeyEvents() {
      int i;
      int key;
      int j;
      if (hasPressed) {
         for(i = 0; i <= pressedCount; ++i) {
            flushHeldKeys(3);
            if ((key = pressedEvents[i]) != -6 && key != -6) {
               if (key == -7 || key == -7) {
                  if (rightItemId != -1) {
                     midlet.onPointer(rightItemId, 3);
                  }
               } else {
                  midlet.onPointer(key, 0);
               }
            } else if (leftItemId != -1) {
               midlet.onPointer(leftItemId, 3);
            }
         }

         hasPressed = false;
         pressedCount = -1;
      }

      if (hasReleased) {
         for(i = 0; i <= releasedCount; ++i) {
            key = releasedEvents[i];
            int removed = 0;

            // Each release is taken out of the held list again with the same shifting loop as
            // keyReleased.
            for(j = 0; j <= heldCount; ++j) {
               if (heldKeys[j] == key) {
                  ++removed;
               }

               if (j + removed <= heldCount) {
                  heldKeys[j] = heldKeys[j + removed];
               }
            }

            heldCount -= removed;
            // Releases of the soft keys are not forwarded.
            if (key != -6 && key != -6 && key != -7 && key != -7) {
               midlet.onPointer(key, 1);
            }
         }

         hasReleased = false;
         releasedCount = -1;
      }

      if (hasRepeated) {
         for(i = 0; i <= repeatCount; ++i) {
            key = repeatEvents[i];
            midlet.onPointer(key, 2);
         }

         hasRepeated = false;
         repeatCount = -1;
      }

   }

   /**
    * The parameter is inverted: passing true allows saving.
    */
   public static void setRecordsLocked(boolean writable) {
      recordsLocked = !writable;
   }

   /**
    * A single argument replaces "%U"; with more, argument i replaces "%iU", so "%0U of %1U" with
    * {"3","5"} gives "3 of 5". A null argument array throws inside, and the text is then returned
    * unchanged.
    */
   public static String formatMessage(String text, String[] args) {
      try {
         if (args.length == 1) {
            text = replaceToken(text, "%U", args[0]);
         } else {
            for(int i = 0; i < args.length; ++i) {
               text = replaceToken(text, "%" + i + "U", args[i]);
            }
         }
      } catch (Exception e) {
         ;
      }

      return text;
   }

   /**
    * The id keeps the file number in the high 16 bits and the entry index in the low 16; with
    * language 0, 65541 reads entry 5 of "l0_1". Any failure returns null.
    */
   public static String loadString(int id) {
      String text = null;
      if (id == -1) {
         text = null;
      } else if (id == -2) {
         text = "";
      } else {
         try {
            int file = id >>> 16;
            int index = id & '\uffff';
            loadFile("l" + languageIndex + "_" + file);
            byte[] entry = readEntryBytes(index);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(entry));
            text = stream.readUTF();
            stream.close();
         } catch (Exception e) {
            ;
         }
      }

      return text;
   }

   public static byte[] readEntry(int id) {
      byte[] entry = null;
      if (id != -1) {
         int file = id >>> 16;
         int index = id & '\uffff';
         loadFile("r" + file);
         entry = readEntryBytes(index);
      }

      return entry;
   }

   public static DataInputStream openStream(int id) {
      return id != -1 ? new DataInputStream(new ByteArrayInputStream(readEntry(id))) : null;
   }

   /**
    * Hands DataReader the shared buffer with the entry's start and length, instead of extracting
    * the bytes into a new array as readEntry does.
    */
   public static DataReader loadSprite(int id) {
      DataReader reader = null;
      if (id != -1) {
         int file = id >>> 16;
         id &= '\uffff';
         loadFile("r" + file);
         int total = resourceData.length;
         int count = readBigEndianInt(4);
         int start = readBigEndianInt(8 + id * 4);
         int length;
         if (id == count - 1) {
            length = total - start;
         } else {
            length = readBigEndianInt(8 + id * 4 + 4) - start;
         }

         reader = DataReader.wrap(resourceData, start, length);
      }

      return reader;
   }

   /**
    * Each image is decoded on first request and then kept in imageCache, keyed by id, for every
    * later call.
    */
   public static Image getCachedImage(int id) {
      Image image = null;
      if (id != -1) {
         image = (Image)imageCache.get(new Integer(id));
         if (image == null) {
            byte[] data = readEntry(id);
            image = Image.createImage(data, 0, data.length);
            imageCache.put(new Integer(id), image);
         }
      }

      return image;
   }

   /**
    * Mode 0 releases the current player and clears its reference; any other mode releases it but
    * keeps the reference.
    */
   public static void setPlayMode(int mode) {
      playMode = mode;
      if (playMode == 0) {
         stopPlayer();
      } else {
         releasePlayer(player);
      }

   }

   public static int getPlayMode() {
      return playMode;
   }

   /**
    * Does nothing when playback is off or the id is -1. The order matters: cached settings are
    * reset first, then the previous and current players are released, then the new player starts
    * and the settings are applied to it.
    */
   public static void playMusic(int id, int loopCount) {
      if (playMode != 0 && id != -1) {
         resetChannelState();
         releaseLastPlayer();
         stopPlayer();
         player = startPlayer(id, loopCount);
         applyPlayerSettings();
      }
   }

   public static void releaseLastPlayer() {
      releasePlayer(lastPlayer);
      lastPlayer = null;
   }

   /**
    * stop leaves the player allocated, so it can be started again.
    */
   public static void stopMusic() {
      if (player != null) {
         try {
            player.stop();
            return;
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Built from the entry bytes with the first MIME type and registers the canvas as its listener;
    * returns null on any failure.
    */
   private static Player createPlayer(int id) {
      try {
         Player created;
         (created = Manager.createPlayer(new ByteArrayInputStream(readEntry(id)), mimeTypes[getDefaultMidiType()])).addPlayerListener(canvas);
         return created;
      } catch (Exception e) {
         return null;
      }
   }

   private static Player startPlayer(int id, int loopCount) {
      Player started = null;

      try {
         // 300 is Player.PREFETCHED; the player is prefetched first unless it is already in that
         // state.
         if ((started = createPlayer(id)).getState() != 300) {
            started.prefetch();
         }

         started.setLoopCount(loopCount);
         VolumeControl volume;
         if ((volume = (VolumeControl)started.getControl("VolumeControl")) != null) {
            volume.setLevel(50);
         }

         started.start();
      } catch (Exception e) {
         ;
      }

      return started;
   }

   /**
    * Stops, deallocates and closes the player in that order; the first failure skips the remaining
    * steps.
    */
   private static void releasePlayer(Player target) {
      if (target != null) {
         try {
            target.stop();
            target.deallocate();
            target.close();
            return;
         } catch (Exception e) {
            ;
         }
      }

   }

   private static void applyPlayerSettings() {
      int channel;
      if (channelVolumeEnabled && midiControl != null) {
         for(channel = 0; channel < channelVolumes.length; ++channel) {
            if (channelVolumes[channel] != -1) {
               setChannelLevel(channel, channelVolumes[channel]);
            }
         }
      }

      // A volume of 100 is skipped because setVolume(100) sets level 50, the same level
      // startPlayer already set.
      if (volumeEnabled && volumeLevel != 100) {
         setVolume(volumeLevel);
      }

      if (rateEnabled) {
         applyTempo(tempo);
      }

   }

   /**
    * Sets tempo back to step 10, the normal speed.
    */
   public static void stopPlayer() {
      releasePlayer(player);
      player = null;
      tempo = 10;
   }

   /**
    * Only mode 0 acts: it sends a release (mode 1) for every held key and empties the list, so the
    * call from flushKeyEvents with 3 does nothing.
    */
   public static void flushHeldKeys(int mode) {
      if (mode == 0) {
         for(int i = 0; i <= heldCount; ++i) {
            midlet.onPointer(heldKeys[i], 1);
         }

         heldCount = -1;
      }

   }

   /**
    * Tracks 16 MIDI channels, where -1 means untouched; the volume goes back to 127 and the tempo
    * to step 10.
    */
   private static void resetChannelState() {
      if (channelVolumeEnabled) {
         int channelCount = 16;
         channelVolumes = new int[16];

         for(int i = 0; i < channelCount; ++i) {
            channelVolumes[i] = -1;
         }
      }

      if (volumeEnabled) {
         volumeLevel = 127;
      }

      if (rateEnabled) {
         tempo = 10;
      }

   }

   /**
    * The level is halved before it reaches the control, so 100 becomes 50 and 127 becomes 63.
    */
   private static void setVolume(int level) {
      VolumeControl volume;
      if (player != null && (volume = (VolumeControl)player.getControl("VolumeControl")) != null) {
         volume.setLevel(50 * level / 100);
         volumeLevel = level;
      }

   }

   private static void setChannelLevel(int channel, int level) {
      if (player != null && midiControl != null) {
         midiControl.setChannelVolume(channel, level);
         channelVolumes[channel] = level;
      }

   }

   public static void turnLightOn() {
      if (lightEnabled) {
         LCDLight.on(5000);
      }

   }

   public static boolean isVibrationEnabled() {
      return vibrationEnabled;
   }

   /**
    * Disabling also stops any vibration that is running.
    */
   public static void setVibrationEnabled(boolean enabled) {
      if (!enabled) {
         Vibration.stop();
      }

      vibrationEnabled = enabled;
   }

   public static void vibrate(int duration) {
      if (vibrationEnabled) {
         Vibration.start(duration, 3);
      }

   }

   public static void stopVibration() {
      if (vibrationEnabled) {
         Vibration.stop();
      }

   }

   public static void saveRecord(String name, byte[] data) {
      saveRecordChecked(name, data, 0);
   }

   /**
    * Mode 1 writes even while records are locked. The store is deleted first, so each save leaves
    * one record, and null data only deletes; failures are silent.
    */
   public static void saveRecordChecked(String name, byte[] data, int mode) {
      GameMidlet.skipFrameTiming();
      if (!recordsLocked || mode == 1) {
         try {
            RecordStore.deleteRecordStore(name);
         } catch (Exception e) {
            ;
         }

         if (data != null) {
            try {
               RecordStore store = RecordStore.openRecordStore(name, true);
               try {
                  store.addRecord(data, 0, data.length);
               } finally {
                  store.closeRecordStore();
               }
            } catch (Exception e) {
               ;
            }

         }
      }
   }

   /**
    * Reads record 1 and returns null when the store or the record is missing.
    */
   public static byte[] readRecord(String name) {
      GameMidlet.skipFrameTiming();
      byte[] data = null;

      try {
         RecordStore store;
         data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
         store.closeRecordStore();
      } catch (Exception e) {
         ;
      }

      return data;
   }

   /**
    * Created on first request and shared after that; getSaveData works the same way.
    */
   public static TrialManager getSettingsStore() {
      if (settings == null) {
         settings = new TrialManager();
      }

      return settings;
   }

   public static Painter getSaveData() {
      if (saveData == null) {
         saveData = new Painter();
      }

      return saveData;
   }

   /**
    * Returns a new instance on every call.
    */
   public static HighScoreMenu createHelp() {
      return new HighScoreMenu();
   }

   /**
    * Index into mimeTypes.
    */
   private static int getDefaultMidiType() {
      return 0;
   }

   static {
      String[] extensions = new String[]{".mid", ".wav", ".amr", ".mp3"};
      char[] signChars = new char[]{'#', '\u2212', '-'};
      resourcePrefix = "";
      int[] rateValues = new int[]{131072, 196608};
   }
}
