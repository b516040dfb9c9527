/*
 * Runs a staged loader one step per frame, then hands input and drawing to a menu scene. While
 * loading is unfinished, update sends every call to the loader, and render shows a progress bar
 * filled from the step counter. Once loading is done, update routes input to the active scene and
 * copies the scene's progress. render keeps showing the bar, now driven by that progress, until
 * the progress becomes -1, and then draws the scene itself. Pointer and state events are dropped
 * while loading. The loader's steps must run in order, because the menu scene built in step 3 uses
 * the text styles created in step 1.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCPinata extends GameMidlet {
    /**
     * Holds the scene built by loading step 3; it becomes pendingScene only after every step has
     * run.
     */
    private SpriteMenu loadedScene;
    private SpriteMenu currentScene;
    /**
     * The scene requested for display. update copies it into currentScene at the start of its next
     * call, so a switch takes effect one frame later.
     */
    private SpriteMenu pendingScene;
    private boolean loaded;
    private boolean loading;
    /**
     * stepCount and stepIndex are set by the first loading call; render divides stepIndex by
     * stepCount to fill the first half of the bar.
     */
    private int stepCount;
    private int stepIndex;
    /**
     * The scene progress shown in the second half of the bar. It starts at 0; once it becomes -1,
     * update stops refreshing it and render draws the scene from then on.
     */
    private int progress;
    private TextStyle plainStyle;
    private TextStyle whiteStyle;
    private TextStyle yellowStyle;

    public final void update(int dt) {
        // Until loaded, every frame goes to the loader and no scene gets input.
        if (!this.loaded) {
            advanceLoading();
            return;
        }
        if (this.pendingScene != this.currentScene) {
            this.currentScene = this.pendingScene;
        }
        if (this.currentScene != null) {
            this.currentScene.handleInput(dt);
            // Example: a progress of 60 is drawn by render as 50 + 30 = 80 percent. The first -1
            // read here is kept permanently.
            if (this.progress != -1) {
                this.progress = this.currentScene.getProgress();
            }
        }
    }

    // Runs one loading step per call until all steps are done.
    private void advanceLoading() {
        // The first call only sets up the counters. Steps 0 to 5 run on the next six calls, and a
        // final call marks loading done, so loading takes eight update calls.
        if (!this.loading) {
            this.stepCount = 6;
            this.stepIndex = 0;
            this.loading = true;
        } else if (this.stepIndex < this.stepCount) {
            switch (this.stepIndex) {
                case 0:
                    initAudio();
                    break;
                case 1:
                    createFonts();
                    break;
                case 2:
                    createSprites();
                    break;
                case 3:
                    // Needs yellowStyle and whiteStyle from step 1; if it ran earlier, those
                    // fields would still be null.
                    this.loadedScene = new SpriteMenu(65536, new MenuView(this.yellowStyle, this.whiteStyle));
                    break;
                case 4:
                    loadSpriteData();
                    break;
                case 5:
                    // The pending count is re-read on every iteration, so the number of loads run
                    // depends on how processNextLoad changes it.
                    for (int i = 0; i < Assets.getPendingCount(); i++) {
                        Assets.processNextLoad();
                    }
                    break;
            }
            this.stepIndex++;
        } else {
            this.loaded = true;
            this.loading = false;
            // currentScene stays null until the next update copies pendingScene over, so render
            // draws nothing in the frame between.
            this.pendingScene = this.loadedScene;
            resetTiming();
        }
    }

    private static void initAudio() {
        Assets.loadPalettes();
    }

    private void createFonts() {
        try {
            Object boldStyle = null;
            Object detailStyle = null;
            Object defaultStyle = null;
            Font defaultFont = Font.getFont(32, 0, 8);
            Font boldFont = Font.getFont(32, 1, 8);
            Font detailFont = Font.getFont(32, 1, 0);
            this.plainStyle = new TextStyle(defaultFont, 0, -1);
            this.whiteStyle = new TextStyle(boldFont, 16777215, 0);
            this.yellowStyle = new TextStyle(detailFont, 16776960, 0);
            // The same styles are handed to MenuWidget and kept here for the menu view built in
            // step 3.
            MenuWidget.setFonts(this.yellowStyle, this.plainStyle, this.whiteStyle);
        } catch (IOException ex) {
        }
    }

    private static void createSprites() {
        // Each Animator wraps three sprites looked up by id, and the pair becomes MenuWidget's
        // scroll sprites.
        Sprite[] upSprites = Assets.getSpritesById(new int[]{458758, 458760, 458759});
        Sprite[] downSprites = Assets.getSpritesById(new int[]{458761, 458763, 458762});
        MenuWidget.setScrollSprites(new Animator(upSprites, true), new Animator(downSprites, true));
    }

    // Each record is 11 bytes: type, id, flag, image id, item.
    private static void loadSpriteData() {
        byte[] data = MainCanvas.readEntry(7077897);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int total = 0;
        int len = data.length;
        try {
            // Each record adds 1 + 4 + 1 + 4 + 1 = 11 bytes to total, and reading stops once total
            // reaches the entry's length; an empty entry defines no items.
            while (total < len) {
                int eventType = in.read();
                int imageID = in.readInt();
                int isAnim = in.read();
                boolean isAnim2 = isAnim == 1;
                int zipID = in.readInt();
                int itemID = in.read();
                total += 11;
                Image image = null;
                // An image id of -1 defines the item with a null image. Otherwise a flag of 1 uses
                // Assets.getImage, and any other flag value uses MainCanvas.getCachedImage.
                if (zipID != -1) {
                    if (isAnim2) {
                        image = Assets.getImage(zipID);
                    } else {
                        image = MainCanvas.getCachedImage(zipID);
                    }
                }
                MainCanvas.defineItem(eventType, imageID, image, itemID);
            }
        } catch (IOException ex) {
        }
    }

    public final void render(Graphics g) {
        if (this.loading) {
            // The loader fills 0 to 50 percent of the bar: after 3 of 6 steps it shows 3 * 50 / 6
            // = 25.
            drawProgressBar(g, (this.stepIndex * 50) / this.stepCount);
        } else if (this.currentScene != null) {
            if (this.progress != -1) {
                // Halving puts the scene's progress in the second half of the bar, so a progress
                // of 100 fills it completely.
                drawProgressBar(g, 50 + (this.progress >> 1));
            } else {
                this.currentScene.draw(g);
            }
        }
    }

    public final void onPointer(int x, int y) {
        // Pointer and state events are ignored while loading.
        if (this.loading) {
            return;
        }
        if (this.currentScene != null) {
            this.currentScene.handlePointer(x, y);
        }
    }

    public final void onStateChange(int state) {
        if (this.loading) {
            return;
        }
        if (this.currentScene != null) {
            // State 1 calls finish and state 5 calls flush; any other state is ignored.
            if (state == 1) {
                this.currentScene.finish();
            } else if (state == 5) {
                this.currentScene.flush();
            }
        }
    }

    public final String[][] getResourceTable() {
        // Builds 90 one-string rows on each call. String ids 108 to 113 each fill 15 consecutive
        // rows, so row r holds string 108 + r / 15; for example, row 20 holds 109.
        return new String[][]{{MainCanvas.loadString(108)}, {MainCanvas.loadString(108)}, {MainCanvas.loadString(108)},
                {MainCanvas.loadString(108)}, {MainCanvas.loadString(108)}, {MainCanvas.loadString(108)},
                {MainCanvas.loadString(108)}, {MainCanvas.loadString(108)}, {MainCanvas.loadString(108)},
                {MainCanvas.loadString(108)}, {MainCanvas.loadString(108)}, {MainCanvas.loadString(108)},
                {MainCanvas.loadString(108)}, {MainCanvas.loadString(108)}, {MainCanvas.loadString(108)},
                {MainCanvas.loadString(109)}, {MainCanvas.loadString(109)}, {MainCanvas.loadString(109)},
                {MainCanvas.loadString(109)}, {MainCanvas.loadString(109)}, {MainCanvas.loadString(109)},
                {MainCanvas.loadString(109)}, {MainCanvas.loadString(109)}, {MainCanvas.loadString(109)},
                {MainCanvas.loadString(109)}, {MainCanvas.loadString(109)}, {MainCanvas.loadString(109)},
                {MainCanvas.loadString(109)}, {MainCanvas.loadString(109)}, {MainCanvas.loadString(109)},
                {MainCanvas.loadString(110)}, {MainCanvas.loadString(110)}, {MainCanvas.loadString(110)},
                {MainCanvas.loadString(110)}, {MainCanvas.loadString(110)}, {MainCanvas.loadString(110)},
                {MainCanvas.loadString(110)}, {MainCanvas.loadString(110)}, {MainCanvas.loadString(110)},
                {MainCanvas.loadString(110)}, {MainCanvas.loadString(110)}, {MainCanvas.loadString(110)},
                {MainCanvas.loadString(110)}, {MainCanvas.loadString(110)}, {MainCanvas.loadString(110)},
                {MainCanvas.loadString(111)}, {MainCanvas.loadString(111)}, {MainCanvas.loadString(111)},
                {MainCanvas.loadString(111)}, {MainCanvas.loadString(111)}, {MainCanvas.loadString(111)},
                {MainCanvas.loadString(111)}, {MainCanvas.loadString(111)}, {MainCanvas.loadString(111)},
                {MainCanvas.loadString(111)}, {MainCanvas.loadString(111)}, {MainCanvas.loadString(111)},
                {MainCanvas.loadString(111)}, {MainCanvas.loadString(111)}, {MainCanvas.loadString(111)},
                {MainCanvas.loadString(112)}, {MainCanvas.loadString(112)}, {MainCanvas.loadString(112)},
                {MainCanvas.loadString(112)}, {MainCanvas.loadString(112)}, {MainCanvas.loadString(112)},
                {MainCanvas.loadString(112)}, {MainCanvas.loadString(112)}, {MainCanvas.loadString(112)},
                {MainCanvas.loadString(112)}, {MainCanvas.loadString(112)}, {MainCanvas.loadString(112)},
                {MainCanvas.loadString(112)}, {MainCanvas.loadString(112)}, {MainCanvas.loadString(112)},
                {MainCanvas.loadString(113)}, {MainCanvas.loadString(113)}, {MainCanvas.loadString(113)},
                {MainCanvas.loadString(113)}, {MainCanvas.loadString(113)}, {MainCanvas.loadString(113)},
                {MainCanvas.loadString(113)}, {MainCanvas.loadString(113)}, {MainCanvas.loadString(113)},
                {MainCanvas.loadString(113)}, {MainCanvas.loadString(113)}, {MainCanvas.loadString(113)},
                {MainCanvas.loadString(113)}, {MainCanvas.loadString(113)}, {MainCanvas.loadString(113)}};
    }

    // Formats milliseconds as total seconds with two-digit hundredths.
    public final String getText(int time) {
        // Example: 65432 ms gives min 1, sec2 5 and msec 432, so the text is "65.43". 61050 ms
        // gives 5 hundredths, padded to "61.05".
        int min = time / 60000;
        int sec2 = (time - (min * 60000)) / 1000;
        int msec = (time - (min * 60000)) - (sec2 * 1000);
        return new StringBuffer().append(Integer.toString(sec2 + (60 * min))).append(".").append((msec / 10) < 10 ? "0" : "").append(msec / 10).toString();
    }

    public static void drawProgressBar(Graphics g, int percent) {
        // Clears the whole canvas first, so the bar replaces anything drawn earlier in the frame.
        g.setColor(16777215);
        g.fillRect(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
        // The bar is half the canvas width and 8/208 of its height, with a minimum height of 5
        // pixels. On a 240 x 320 canvas it is 120 x 12 at (60, 154).
        int barWidth = (MainCanvas.getCanvasWidth() * 88) / 176;
        int barHeight = (MainCanvas.getCanvasHeight() * 8) / 208;
        if (barHeight < 5) {
            barHeight = 5;
        }
        int barX = (MainCanvas.getCanvasWidth() - barWidth) >> 1;
        int barY = (MainCanvas.getCanvasHeight() - barHeight) >> 1;
        // The fill is inset 2 pixels inside the outline, so 100 percent fills barWidth - 4; at 50
        // percent on the 120-pixel bar the fill is 58 pixels.
        int progressWidth = ((barWidth - 4) * percent) / 100;
        g.setColor(0);
        g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        g.fillRect(barX + 2, barY + 2, progressWidth, barHeight - 4);
    }
}
