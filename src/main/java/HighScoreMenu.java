/*
 * Stores one value per entry of the resource table, persists them as a flat run of ints in the
 * record "hs", and shows them through two menu screens: a list of every fifteenth entry and a
 * five-line detail screen. The static state array is shared: index 0 holds the entry count, 1 the
 * values per slot, 2 the selected entry, 3 the current screen index, 4 the last store result.
 * Construction loads saved values; update builds the screens lazily and switches between them when
 * state[3] changes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighScoreMenu {
   /**
    * Filled in buildScreens; column 0 of row i is the name shown for entry i.
    */
   private static String[][] menuNames;
   /**
    * Indexed by entry, then slot (two slots), then value (state[1] of them, so one).
    */
   private static int[][][] values;
   private static int[] state;
   private boolean isAltMode;
   private MenuWidget currentScreen;
   private MenuWidget[] screens;
   /**
    * Screen index to move to when soft key 5 is pressed on each screen; -7 means leave the menu.
    */
   private int[] screenSteps;

   public HighScoreMenu() {
      state = new int[5];
      String[][] table = GameMidlet.getInstance().getResourceTable();
      state[0] = table.length;
      // One value per slot; saveValues and loadValues loop on this count.
      state[1] = 1;
      values = new int[state[0]][2][state[1]];

      for(int i = 0; i < state[0]; ++i) {
         // Only slot 0 gets Integer.MAX_VALUE, which formatValue shows as "-"; slot 1 stays at 0.
         for(int j = 0; j < 1; ++j) {
            values[i][j][0] = Integer.MAX_VALUE;
         }
      }

      // Loaded after the defaults, so with no record every entry keeps Integer.MAX_VALUE.
      loadValues();
   }

   /**
    * Selects the entry, stores the array itself as its slot 0 and saves every entry; the result is
    * the 1 from storeValues.
    */
   public final int recordValue(int index, int[] newValues) {
      state[2] = index;
      state[4] = storeValues(index, newValues);
      return state[4];
   }

   /**
    * Mode 1 turns on alternate mode. With one entry, or in alternate mode, the detail screen 1 is
    * chosen; otherwise the list screen 0. Returns false for modes 1 and 2 and true for any other.
    */
   public final boolean setMode(int mode) {
      this.isAltMode = mode == 1;
      if (state[0] != 1 && !this.isAltMode) {
         state[3] = 0;
      } else {
         state[3] = 1;
      }

      if (mode != 2 && mode != 1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * The call that switches screens only fills and resets the new screen; key input is handled
    * from the next call on.
    */
   public final int update(int key) {
      GameMidlet.skipFrameTiming();
      int result = 0;
      int[] selection;
      if (this.screens == null) {
         this.buildScreens();
      }

      if (this.currentScreen != this.screens[state[3]]) {
         this.currentScreen = this.screens[state[3]];
         if (state[3] == 1) {
            // Back from the detail screen returns to the list only when the list exists and
            // alternate mode is off; otherwise -7 ends the menu.
            if (!this.isAltMode && state[0] > 1) {
               this.screenSteps[1] = 0;
            } else {
               this.screenSteps[1] = -7;
            }

            this.currentScreen.setTitle(menuNames[state[2]][0], (Image)null, 1);

            int group = -1;
            int label0 = -1;
            int label1 = -1;
            int label2 = -1;
            int label3 = -1;
            int label4 = -1;
            System.out.println(new StringBuffer().append("Caes :: ").append(this.state[2]).toString());
            // Entries 0, 15, 30, 45, 60 and 75 map to groups 0 to 5, each with five consecutive
            // string ids; any other entry leaves group and labels at -1.
            switch(this.state[2]) {
            case 0:
               group = 0;
               label0 = 121;
               label1 = 122;
               label2 = 123;
               label3 = 124;
               label4 = 125;
               break;
            case 15:
               group = 1;
               label0 = 126;
               label1 = 127;
               label2 = 128;
               label3 = 129;
               label4 = 130;
               break;
            case 30:
               group = 2;
               label0 = 131;
               label1 = 132;
               label2 = 133;
               label3 = 134;
               label4 = 135;
               break;
            case 45:
               group = 3;
               label0 = 136;
               label1 = 137;
               label2 = 138;
               label3 = 139;
               label4 = 140;
               break;
            case 60:
               group = 4;
               label0 = 141;
               label1 = 142;
               label2 = 143;
               label3 = 144;
               label4 = 145;
               break;
            case 75:
               group = 5;
               label0 = 146;
               label1 = 147;
               label2 = 148;
               label3 = 149;
               label4 = 150;
            }

            // Builds five lines, one per n from 0 to 4: label, the value stored at entry
            // TimerRenderer.encodeKey(group, n, levelTier(n)), and string 90 in brackets when that
            // entry's slot-1 value equals Defaults.getInvalidValue().
            this.currentScreen.setItem(1, 1, "" + " " + MainCanvas.loadString(label0) + ": " + formatValue(TimerRenderer.encodeKey(group, 0, TimerRenderer.levelTier(0)), 1) + (getValues(TimerRenderer.encodeKey(group, 0, TimerRenderer.levelTier(0)), 1)[0] == Defaults.getInvalidValue() ? " (" + MainCanvas.loadString(90) + ")" : "") + "\\n" + " " + MainCanvas.loadString(label1) + ": " + formatValue(TimerRenderer.encodeKey(group, 1, TimerRenderer.levelTier(1)), 1) + (getValues(TimerRenderer.encodeKey(group, 1, TimerRenderer.levelTier(1)), 1)[0] == Defaults.getInvalidValue() ? " (" + MainCanvas.loadString(90) + ")" : "") + "\\n" + " " + MainCanvas.loadString(label2) + ": " + formatValue(TimerRenderer.encodeKey(group, 2, TimerRenderer.levelTier(2)), 1) + (getValues(TimerRenderer.encodeKey(group, 2, TimerRenderer.levelTier(2)), 1)[0] == Defaults.getInvalidValue() ? " (" + MainCanvas.loadString(90) + ")" : "") + "\\n" + " " + MainCanvas.loadString(label3) + ": " + formatValue(TimerRenderer.encodeKey(group, 3, TimerRenderer.levelTier(3)), 1) + (getValues(TimerRenderer.encodeKey(group, 3, TimerRenderer.levelTier(3)), 1)[0] == Defaults.getInvalidValue() ? " (" + MainCanvas.loadString(90) + ")" : "") + "\\n" + " " + MainCanvas.loadString(label4) + ": " + formatValue(TimerRenderer.encodeKey(group, 4, TimerRenderer.levelTier(4)), 1) + (getValues(TimerRenderer.encodeKey(group, 4, TimerRenderer.levelTier(4)), 1)[0] == Defaults.getInvalidValue() ? " (" + MainCanvas.loadString(90) + ")" : ""), (Image[])null, -1);
            this.currentScreen.relayout(MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
         }

         // Reset runs on every switch, including the first, so a reused screen starts fresh.
         this.currentScreen.reset();
      } else if ((selection = this.currentScreen.update(key)) != null) {
         result = this.handleInput(selection);
      }

      return result;
   }

   public final void paint(Graphics g) {
      if (this.currentScreen != null) {
         this.currentScreen.paintAt(g, 0, 0);
      }

   }

   public final void pointerPressed(int code, int action) {
      if (this.currentScreen != null) {
         this.currentScreen.handleKey(code, action);
      }

   }

   /**
    * slot is one-based: slot 1 reads values[index][0].
    */
   private static int[] getValues(int index, int slot) {
      return values[index][slot - 1];
   }

   /**
    * The caller's array is stored itself, then every entry is saved; the result is always 1.
    */
   private static int storeValues(int index, int[] newValues) {
      values[index][0] = newValues;
      saveValues();
      return 1;
   }

   /**
    * The loop runs once. Example: slot 1 holding 1234 gives getText(1234) followed by a space;
    * Integer.MAX_VALUE gives "- ".
    */
   private static String formatValue(int index, int slot) {
      String text = "";

      for(int i = 0; i < 1; ++i) {
         if (values[index][slot - 1][0] == Integer.MAX_VALUE) {
            text = text + "-";
         } else {
            text = text + GameMidlet.getInstance().getText(values[index][slot - 1][0]);
         }

         if (slot != 0) {
            text = text + " ";
         }
      }

      return text;
   }

   /**
    * Writes state[0] times state[1] ints in entry order, the order loadValues reads back; so 90
    * entries make a 360-byte record. Any exception is swallowed.
    */
   private static void saveValues() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         for(int i = 0; i < state[0]; ++i) {
            for(int j = 0; j < 1; ++j) {
               for(int k = 0; k < state[1]; ++k) {
                  out.writeInt(values[i][j][k]);
               }
            }
         }

         MainCanvas.saveRecord("hs", bytes.toByteArray());
         out.close();
         bytes.close();
      } catch (Exception e) {
      }

   }

   private static void loadValues() {
      try {
         byte[] record;
         if ((record = MainCanvas.readRecord("hs")) != null) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);

            // A short record makes readInt throw; the exception is swallowed, so entries read
            // before it keep their loaded values and the rest keep their defaults.
            for(int i = 0; i < state[0]; ++i) {
               for(int j = 0; j < 1; ++j) {
                  for(int k = 0; k < state[1]; ++k) {
                     values[i][j][k] = in.readInt();
                  }
               }
            }

            in.close();
            bytes.close();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Soft key 5 steps back through screenSteps; picking an item on the list screen selects it and
    * opens the detail screen. Returns 1 only when stepping back reaches -7.
    */
   private int handleInput(int[] selection) {
      int result = 0;
      if (selection[0] == 0) {
         if (selection[1] == 5) {
            state[3] = this.screenSteps[state[3]];
            if (state[3] == -7) {
               result = 1;
               this.currentScreen = null;
               // Both are dropped so the next update rebuilds the screens.
               this.screens = null;
            }
         }
      } else if (selection[0] == 1 && state[3] == 0) {
         // Item ids are the entry indices set in buildScreens, so this selects that entry.
         state[2] = selection[1];
         state[3] = 1;
      }

      return result;
   }

   /**
    * Builds the list screen only when there is more than one entry; back on it gives -7. The
    * detail screen gets its text and back step in update.
    */
   public final void buildScreens() {
      menuNames = GameMidlet.getInstance().getResourceTable();
      this.screens = new MenuWidget[2];
      this.screenSteps = new int[2];
      if (state[0] != 1) {
         this.screens[0] = GameMidlet.createScreen();
         this.screenSteps[0] = -7;
         this.screens[0].setup(0, state[0], 0);
         this.screens[0].setTitle(MainCanvas.loadString(41), (Image)null, 1);

         // Every fifteenth entry is listed. Example: 90 entries give items 0, 15, 30, 45, 60 and
         // 75, the cases update handles.
         for(int i = 0; i < state[0]; i += 15) {
            this.screens[0].setItem(i, 0, menuNames[i][0], (Image[])null, i);
         }

         this.screens[0].setSoftKey(0, 0);
         this.screens[0].setSoftKey(5, 1);
         this.screens[0].relayout(MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
      }

      this.screens[1] = GameMidlet.createScreen();
      this.screens[1].setup(1, 6, 0);
      this.screens[1].setSoftKey(5, 1);
   }

   public static String getTitle() {
      return MainCanvas.loadString(41);
   }
}
