/*
 * Reads its settings from strings 10, 11 and 12, counts launches in the record "pc", and shows one
 * of three screens chosen by state: 0 for the counter, 1 when play has ended, 2 for the next step.
 * update returns 4 when the player continues, which restarts timing; tickTimeLimit moves to screen
 * 1 once the timed play passes the limit. When string 10 is absent every method returns early or
 * reports the disabled values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles trial mode restrictions: play count limiting and timed sessions.
 */
public final class TrialManager implements Runnable {
   private MenuWidget activeScreen;
   private MenuWidget[] screens;
   /**
    * String 10; null disables everything, and "nolink" keeps it enabled but hides the link key.
    */
   private String linkUrl;
   /**
    * Index into screens: 0, 1 or 2.
    */
   private int state = 0;
   private int elapsedMs;
   /**
    * Milliseconds; 0 turns off timing.
    */
   private int timeLimit;
   private boolean timing;
   private int playCount;
   private int maxPlays;
   private boolean hasLink;
   private boolean enabled;
   private boolean quit;

   public TrialManager() {
      this.linkUrl = MainCanvas.getString(10);
      this.enabled = this.linkUrl != null;
      this.hasLink = !"nolink".equals(this.linkUrl);
      String value;
      if ((value = MainCanvas.getString(11)) != null) {
         // Seconds to milliseconds: "30" gives 30000.
         this.timeLimit = Integer.parseInt(value) * 1000;
      }

      if ((value = MainCanvas.getString(12)) != null) {
         this.maxPlays = Integer.parseInt(value);
         // A limit of 0 means launches are not counted.
         if (this.maxPlays != 0) {
            byte[] record;
            if ((record = MainCanvas.readRecord("pc")) != null) {
               // The count is kept in one signed byte, so past 127 the stored value wraps to -128.
               this.playCount = record[0];
            } else {
               record = new byte[1];
            }

            // Every construction counts. Example: maxPlays 3, the fourth launch makes playCount 4,
            // which is above 3, so screen 1 is shown.
            ++this.playCount;
            record[0] = (byte)this.playCount;
            MainCanvas.saveRecordChecked("pc", record, 1);
            if (this.playCount > this.maxPlays) {
               this.state = 1;
            }
         }
      }
   }

   /**
    * Command 2 unlocks records and picks screen 0 or 1 by the count; command 4 stops timing and
    * shows screen 2. True means handled; when disabled it is always false.
    */
   public final boolean handleCommand(int command) {
      if (!this.enabled) {
         return false;
      } else {
         if (command == 2) {
            MainCanvas.setRecordsLocked(false);
            if (this.playCount > this.maxPlays) {
               this.state = 1;
            } else {
               this.state = 0;
            }

            return true;
         } else if (command == 4) {
            this.timing = false;
            this.state = 2;
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Returns 2 when disabled, 4 when item 1 or 5 is picked, 0 otherwise. Items 24 and 6 set quit,
    * after which destroyApp is called in the same call and later calls return 0.
    */
   public final int update(int key) {
      if (!this.enabled) {
         return 2;
      } else {
         int result = 0;
         if (quit) {
            return 0;
         }
         if (this.screens == null) {
            this.buildScreens();
         }

         int[] selection;
         // The call that shows a new screen only resets it; its selection is read on the next
         // call.
         if (this.activeScreen != null && this.activeScreen == this.screens[this.state]) {
            if ((selection = this.activeScreen.update(key)) != null) {
               if (selection[1] == 1) {
                  this.timing = true;
                  result = 4;
               }
               else if (selection[1] == 24) {
                  // go to link
                  GameMidlet.openUrl(this.linkUrl);
                  quit = true;
               }
               else if (selection[1] == 5) {
                  this.timing = true;
                  result = 4;
               }
               else if (selection[1] == 6) {
                  quit = true;
               }
            }
         } else {
            this.activeScreen = this.screens[this.state];
            this.activeScreen.reset();
         }

         // Back to state 0 with screens dropped, so the next build uses the current count.
         if (result != 0) {
            this.state = 0;
            MainCanvas.clearSoftKeys();
            this.activeScreen = null;
            this.screens = null;
         }

         if (quit) {
            try {
               GameMidlet.getInstance().destroyApp(false);
            } catch (Exception e) {
            }
         }

         return result;
      }
   }

   public final void paint(Graphics g) {
      if (!this.enabled) {
         return;
      }
      if (this.activeScreen != null) {
         this.activeScreen.paintAt(g, 0, 0);
      }
   }

   public final void forwardPointer(int code, int action) {
      if (this.enabled && !quit) {
         if (this.activeScreen != null) {
            this.activeScreen.handleKey(code, action);
         }
      }
   }

   public final void run() {
   }

   public final void buildScreens() {
      // Remaining plays count the current launch: maxPlays 5 with playCount 2 shows 4.
      String counterText = MainCanvas.loadString(65550);
      String statusText;
      if (this.maxPlays > 0) {
         counterText = counterText + "\\n" + MainCanvas.formatMessage(MainCanvas.loadString(65551), new String[]{"" + (this.maxPlays - this.playCount + 1)});
         if (this.playCount > this.maxPlays) {
            statusText = MainCanvas.loadString(65552);
         } else {
            statusText = MainCanvas.loadString(65553);
         }
      } else {
         statusText = MainCanvas.loadString(65553);
      }

      String endedText;
      String nextText;
      if (this.hasLink) {
         // Item 24 is defined here with label string 65554 so the link soft key has text.
         MainCanvas.defineItem(24, 65554, (Image)null, 0);
         endedText = statusText + "\\n" + MainCanvas.loadString(65555);
         nextText = MainCanvas.loadString(65556);
      } else {
         nextText = MainCanvas.loadString(65557);
         endedText = statusText + "\\n" + nextText;
      }

      this.screens = new MenuWidget[3];
      String title = MainCanvas.loadString(65558);

      this.screens[0] = GameMidlet.createScreen();
      this.screens[0].setup(1, 2, 0);
      this.screens[0].setTitle(title, (Image)null, 1);
      this.screens[0].setItem(1, 1, counterText, (Image[])null, 0);
      this.screens[0].setSoftKey(1, 0);
      this.screens[0].relayout(MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());

      this.screens[1] = GameMidlet.createScreen();
      this.screens[1].setup(1, 2, 0);
      this.screens[1].setTitle(title, (Image)null, 1);
      this.screens[1].setItem(1, 1, endedText, (Image[])null, 0);
      if (this.hasLink) {
         this.screens[1].setSoftKey(24, 0);
      }
      this.screens[1].setSoftKey(6, 1);
      this.screens[1].relayout(MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());

      this.screens[2] = GameMidlet.createScreen();
      this.screens[2].setup(1, 2, 0);
      this.screens[2].setTitle(title, (Image)null, 1);
      this.screens[2].setItem(1, 1, nextText, (Image[])null, 0);
      if (this.hasLink) {
         this.screens[2].setSoftKey(24, 0);
      }
      // Continue, item 5, is offered only while plays remain; otherwise only quit, item 6.
      if (this.playCount > this.maxPlays) {
         this.screens[2].setSoftKey(6, 1);
      } else {
         this.screens[2].setSoftKey(5, 1);
      }
      this.screens[2].relayout(MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
   }

   /**
    * Adds time only while timing. Example: limit 30000 and 29990 elapsed, plus 20 gives 30010, so
    * screen 1 is shown and state change 5 is sent. elapsedMs is never reset in this class.
    */
   public final void tickTimeLimit(int deltaMs) {
      if (this.timing && this.timeLimit != 0) {
         this.elapsedMs += deltaMs;
         if (this.elapsedMs > this.timeLimit) {
            this.state = 1;
            this.timing = false;
            GameMidlet.getInstance().onStateChange(5);
         }
      }
   }

   /**
    * Returns string 52 when enabled, not linkUrl.
    */
   public final String getLink() {
      if (!this.enabled) {
         return null;
      } else {
         return MainCanvas.loadString(52);
      }
   }

   /**
    * Same codes update returns: 4 when enabled, 2 when disabled.
    */
   public final int getMode() {
      if (this.enabled) {
         return 4;
      } else {
         return 2;
      }
   }
}
