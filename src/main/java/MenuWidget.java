/*
 * Lays out, animates and draws a menu on a MIDP canvas, and turns key presses into menu events.
 * Item data lives in parallel arrays indexed by slot. After setup and the setItem calls,
 * computeLayout (reached through relayout or the getPreferred methods) runs layoutTitle,
 * layoutItems and measureItems to fill itemBounds, contentHeight and viewHeight, which paintAt,
 * handleKey and selectItem then read. Mode 0 is a list of selectable rows, mode 1 is wrapped text
 * scrolled by held keys, and mode 3 shows one child MenuWidget at a time with side arrows to
 * switch between them. Fonts, arrow sprites and some flags are static and shared by every
 * instance, so setFonts and setScrollSprites must run before setup.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuWidget {
   /**
    * Template arrow sprites from setScrollSprites; setup copies them into upArrow and downArrow,
    * which are static too, so the latest setup replaces the copies used by every instance.
    */
   private static Animator upArrowSet;
   private static Animator downArrowSet;
   private static Animator upArrow;
   private static Animator downArrow;
   /**
    * True while a mode-3 parent runs its selected child's update, so the child does not advance
    * the shared static sprites a second time in the same frame.
    */
   private static boolean suppressTicks;
   /**
    * Vertical space kept for the arrows: the largest getBoundBottom over all tracks plus 2, from
    * setScrollSprites.
    */
   private static int arrowMarginTop;
   private static int arrowMarginBottom;
   /**
    * 0 means no scrolling, 1 moves scrollOffset up (content moves down the list), 2 moves it back
    * toward 0; only layout mode 1 sets it from keys.
    */
   private int scrollDirection;
   /**
    * Pixel offset of the content inside the view, clamped by update to
    * 0..contentHeight-viewHeight.
    */
   private int scrollOffset;
   /**
    * Elapsed ticks not yet turned into whole scroll pixels, carried between update calls so slow
    * frames still scroll smoothly.
    */
   private int scrollAccumulator;
   /**
    * Height of all items stacked, from the last layoutItems pass: the last item's y plus its
    * height.
    */
   private int contentHeight;
   /**
    * Horizontal center for both arrows and vertical centers of each, relative to the paint origin,
    * set only in the arrow pass of layoutItems.
    */
   private int centerX;
   private int upArrowY;
   private int downArrowY;
   /**
    * Handshake between press and release: 0 after a press, 1 once update has scrolled, 2 if
    * release came first; a quick tap therefore still scrolls for one update.
    */
   private int scrollState;
   private static Animator optionLeftSprite;
   private static Animator optionRightSprite;
   private static int leftPanelWidth;
   private static int rightPanelWidth;
   /**
    * Working registers for advanceMarquee; updateTitle and updateItemScroll copy their own offset,
    * direction and timer in before the call and back out after.
    */
   private int marqueeOffset;
   private int marqueeDirection;
   private int marqueeTimer;
   private static TextStyle defaultFont;
   private static TextStyle focusFont;
   private static TextStyle headerFont;
   /**
    * Per-instance fonts set by applyFonts: title text, wrapped text in mode 1, and the fallback
    * used by getItemFont for rows without their own font.
    */
   private TextStyle titleFont;
   private int titleFontHeight;
   private TextStyle itemFont;
   private int itemFontHeight;
   private TextStyle fallbackFont;
   private int fallbackFontHeight;
   /**
    * Font that wrapText measures with; callers set it just before the call and wrapText sets it
    * back to null.
    */
   private static TextStyle wrapFont;
   private TextStyle[] itemFonts;
   /**
    * Animation clocks that advance only while style is 9 or 8; masked to 28 bits in update so they
    * stay non-negative.
    */
   private int sprite9Tick;
   private int sprite8Tick;
   /**
    * Scroll offset, last step time and state (-1, 0, 1) of the over-wide choice text in style 8;
    * one set per widget, shared by all its option rows.
    */
   private int optionScrollOffset;
   private int optionScrollTick;
   private int optionScrollState;
   /**
    * Visual style chosen by setStyle; styles 8 and 9 also change how rows and option values are
    * drawn.
    */
   public int style;
   private boolean drawBackground;
   private boolean inset;
   private boolean titleInside;
   private boolean drawTitleBarFlag;
   /**
    * RGB colours packed as 0xRRGGBB, split into channels by fillGradient.
    */
   private int gradientStart;
   private int gradientEnd;
   private int titleGradientStart;
   private int titleGradientEnd;
   /**
    * Lets layoutItems reserve arrow space even when content fits, as long as at least three rows
    * or lines fit in that space.
    */
   private boolean resizable;
   /**
    * Inner margin, 1 when inset and 4 otherwise, set by setStyle.
    */
   private int padX;
   private int padY;
   /**
    * Screen area the widget sits in: the title bar spans it when titleInside is set, and
    * layoutItems keeps content above its bottom bar.
    */
   private int areaX;
   private int areaY;
   private int screenWidth;
   private int screenHeight;
   private int bottomBarHeight;
   /**
    * 0 row list, 1 wrapped scrolling text, 3 container of child menus.
    */
   private int layoutMode;
   private int originX;
   private int originY;
   /**
    * Width and height given to computeLayout, minus 8 when inset for the 4-pixel frame on each
    * side.
    */
   private int widthAvail;
   private int heightAvail;
   private int itemCount;
   /**
    * Single-slot event queue: handleKey fills pendingEvent as {type, value} and sets the flag,
    * update returns it once and clears the flag, and no new event is queued until then.
    */
   private boolean hasPendingEvent;
   private final int[] pendingEvent = new int[2];
   /**
    * Key codes for the two soft keys, -1 when unused; slot 0 activates the selection, slot 1
    * yields a plain key event.
    */
   private final int[] softKeys = new int[2];
   private boolean hasTitle;
   private int titleAlign;
   private int titleScrollOffset;
   private int titleScrollDirection;
   private int titleScrollTimer;
   private String title;
   /**
    * Title text after layoutTitle wraps it into a one-element array; drawn and measured from here
    * from then on.
    */
   private String[] titleLines;
   private Image titleIcon;
   private Animator titleSprite;
   private int titleIconX;
   /**
    * Title bar height, and widths of its text box and icon box with their padding; titleIconX is
    * the offset of the icon box inside the bar.
    */
   private int titleBarHeight;
   private int titleTextWidth;
   private int titleIconWidth;
   /**
    * Content rectangle relative to the widget; contentY and viewHeight move when room is kept for
    * arrows.
    */
   private int contentX;
   private int contentY;
   private int contentWidth;
   private int viewHeight;
   /**
    * Bit flags: 1 centers horizontally, 4 aligns right, 2 centers vertically and 8 aligns to the
    * bottom when content is shorter than the view.
    */
   private int alignment;
   /**
    * Per-slot type; -1 marks an empty slot, 0, 5 and 7 are selectable, and 5 is an option item
    * with choices.
    */
   private int[] itemTypes;
   /**
    * Four ints per item: x inside the content area, y before scrolling, width, height.
    */
   private int[] itemBounds;
   /**
    * In mode 1, how many wrapped lines sit beside the item's icon and are indented by its width.
    */
   private int[] itemVisibleLines;
   private int[] itemTextWidths;
   private int[] itemIconWidths;
   private Image[][] itemImages;
   private Animator[] itemSprites;
   /**
    * Raw labels; cleared by a full layout once wrapped into itemWrappedLines, which is what later
    * layouts and drawing use.
    */
   private String[] itemLabels;
   private String[][] itemWrappedLines;
   public int selectedIndex;
   /**
    * Per-item state: 0 is normal; 1 blocks activation, option cycling and the activation soft key;
    * any non-zero value draws icon frame 2.
    */
   private int[] itemStates;
   /**
    * Value reported with a type-1 event when the item is activated.
    */
   private int[] itemValues;
   /**
    * Number of whole rows the view holds in mode 0, and the row height every non-empty row uses.
    */
   private int visibleRows;
   private int rowHeight;
   /**
    * Marquee offset, direction and timer of the selected item's label; reset whenever the
    * selection changes.
    */
   private int labelScrollX;
   private int labelScrollDir;
   private int labelScrollTimer;
   private int[] optionLabelWidths;
   private int[] optionIconWidths;
   /**
    * Current choice and number of choices for each option item; both arrays are created by the
    * first setOptionItem call.
    */
   private int[] optionIndexes;
   private int[] optionCounts;
   private String[][] optionLabels;
   private Image[][] optionImages;
   private Animator[] optionSprites;
   /**
    * Child menus for layout mode 3; hasSubMenus is true only when more than one child exists,
    * which turns on the side arrows and left/right switching.
    */
   private MenuWidget[] subMenus;
   private boolean hasSubMenus;
   /**
    * Per-item blink pattern of alternating shown and hidden durations, read by isBlinkOff.
    */
   private int[][] itemPatterns;
   /**
    * Widget clock for blinking, masked to 28 bits like the sprite clocks.
    */
   private int tickCounter;

   /**
    * Stores the defaults that setup passes to applyFonts; instances already set up keep their own
    * fonts.
    */
   public static void setFonts(TextStyle normal, TextStyle bold, TextStyle small) {
      defaultFont = normal;
      focusFont = bold;
      headerFont = small;
   }

   /**
    * Must run before any setup, which copies these sprites; every track is played once to find the
    * tallest arrow for the margins.
    */
   public static void setScrollSprites(Animator upSprite, Animator downSprite) {
      upArrowSet = upSprite;
      downArrowSet = downSprite;
      arrowMarginTop = 0;

      int i;
      // Each setSequence switches to track i so getBoundBottom reports that track's height; the
      // sprite is left on its last track.
      for(i = 0; i < upSprite.getTrackCount(); ++i) {
         upSprite.setSequence(i, -1, true);
         arrowMarginTop = Math.max(arrowMarginTop, upSprite.getBoundBottom() + 2);
      }

      arrowMarginBottom = 0;

      for(i = 0; i < downSprite.getTrackCount(); ++i) {
         downSprite.setSequence(i, -1, true);
         arrowMarginBottom = Math.max(arrowMarginBottom, downSprite.getBoundBottom() + 2);
      }

   }

   /**
    * Prepares the widget for count slots and must come before any setItem; it also restores style
    * 2 and the default fonts, so setStyle and applyFonts belong after it.
    */
   public final void setup(int layout, int count, int align) {
      this.layoutMode = layout;
      this.selectedIndex = -1;
      this.scrollOffset = 0;
      this.scrollDirection = 0;
      this.alignment = align;
      this.scrollAccumulator = 0;
      this.titleAlign = align;
      this.itemTypes = new int[count];

      int i;
      for(i = 0; i < count; ++i) {
         // -1 marks a free slot; setItem uses it to decide whether an old occupant must be
         // cleared.
         this.itemTypes[i] = -1;
      }

      this.itemLabels = new String[count];
      this.itemWrappedLines = new String[count][];
      this.itemValues = new int[count];
      this.itemStates = new int[count];
      this.itemImages = new Image[count][];
      this.itemSprites = new Animator[count];
      // Fresh copies of the templates, assigned to static fields and so shared with every other
      // instance.
      upArrow = upArrowSet.copy();
      downArrow = downArrowSet.copy();
      this.itemCount = count;
      this.titleScrollDirection = 1;
      this.hasTitle = false;
      this.labelScrollDir = 1;
      // Only mode 3 gets the child array, and computeLayout in mode 3 reads its length, so a
      // mode-3 widget needs setup with layout 3.
      if (layout == 3) {
         this.subMenus = new MenuWidget[count];
      }

      // The empty body is intended: the loop update sets both soft keys to -1.
      for(i = 0; i < 2; this.softKeys[i++] = -1) {
      }

      this.applyFonts(defaultFont, focusFont, headerFont);
      this.setStyle(2);
      // Defaults to the whole canvas with the font height as bottom bar; a mode-3 parent replaces
      // these through setBounds.
      this.screenWidth = MainCanvas.getCanvasWidth();
      this.screenHeight = MainCanvas.getCanvasHeight();
      this.bottomBarHeight = MainCanvas.getFontHeight();
   }

   /**
    * index is 0 for the activation key and 1 for the other soft key; value is a key code or -1.
    */
   public final void setSoftKey(int value, int index) {
      this.softKeys[index] = value;
   }

   /**
    * Sets background, title bar and frame flags for a style number; styles 2, 8 and 9 keep the
    * current gradient colours, and unknown styles keep every flag but still reset padding and
    * style.
    */
   public final void setStyle(int style) {
      switch(style) {
      case 1:
         this.drawBackground = true;
         this.gradientStart = 16777215;
         this.gradientEnd = 16777215;
         this.titleInside = false;
         this.drawTitleBarFlag = false;
         this.inset = false;
         this.resizable = true;
         break;
      case 2:
      case 8:
      case 9:
         this.drawBackground = false;
         this.titleInside = true;
         this.inset = false;
         this.resizable = true;
         break;
      case 3:
         this.drawBackground = true;
         this.gradientStart = 13434828;
         this.gradientEnd = 10092441;
         this.titleInside = false;
         this.drawTitleBarFlag = true;
         this.titleGradientStart = 13421823;
         this.titleGradientEnd = 10066431;
         this.inset = false;
         this.resizable = true;
         break;
      case 4:
         this.drawBackground = true;
         this.gradientStart = 13434828;
         this.gradientEnd = 10092441;
         this.titleInside = true;
         this.drawTitleBarFlag = true;
         this.titleGradientStart = 13421823;
         this.titleGradientEnd = 10066431;
         this.inset = true;
         this.resizable = false;
         break;
      case 5:
         this.drawBackground = true;
         this.gradientStart = 13434828;
         this.gradientEnd = 10092441;
         this.titleInside = false;
         this.drawTitleBarFlag = true;
         this.inset = true;
         this.resizable = false;
         break;
      case 6:
         this.drawBackground = false;
         this.titleInside = false;
         this.drawTitleBarFlag = true;
         this.titleGradientStart = 13421823;
         this.titleGradientEnd = 10066431;
         this.inset = false;
         this.resizable = false;
         break;
      case 7:
         this.drawBackground = false;
         this.titleInside = false;
         this.drawTitleBarFlag = true;
         this.titleGradientStart = 13421823;
         this.titleGradientEnd = 10066431;
         this.inset = true;
         this.resizable = false;
         break;
      default:
         break;
      }

      // An inset widget already has a 4-pixel frame, so its inner margin shrinks to 1.
      if (this.inset) {
         this.padX = 1;
         this.padY = 1;
      } else {
         this.padX = 4;
         this.padY = 4;
      }

      this.style = style;
   }

   /**
    * The widget has a title if either text or icon is given; the text is moved into titleLines by
    * the next layout.
    */
   public final void setTitle(String title, Image icon, int align) {
      this.hasTitle = title != null || icon != null;
      this.title = title;
      this.titleIcon = icon;
      this.titleAlign = align;
   }

   /**
    * Clears any image icon first, then marks a title if the sprite alone is present.
    */
   public final void setTitleSprite(String title, Animator icon, int align) {
      this.setTitle(title, (Image)null, align);
      this.hasTitle = this.hasTitle || icon != null;
      this.titleSprite = icon;
   }

   /**
    * Reusing a slot clears it first, which releases its sprites and child menu and may move the
    * selection away from it.
    */
   public final void setItem(int index, int type, String label, Image[] icon, int button) {
      if (this.itemTypes[index] != -1) {
         this.clearItem(index);
      }

      this.itemTypes[index] = type;
      this.itemValues[index] = button;
      this.itemImages[index] = icon;
      this.itemLabels[index] = label;
   }

   /**
    * The sprite is set after setItem, because setItem clears the slot and would release it.
    */
   public final void setItemSprite(int index, int type, String label, Animator icon, int button) {
      this.setItem(index, type, label, null, button);
      this.itemSprites[index] = icon;
   }

   /**
    * Makes slot index an option item starting at choice 0; the choice count is the larger of the
    * text and image array lengths, so 3 labels and 2 images give 3 choices.
    */
   public final void setOptionItem(int index, String label, Image[] icon, String[] value, Image[] values, int button) {
      this.setItem(index, 5, label, icon, button);
      if (this.optionIndexes == null) {
         this.optionIndexes = new int[this.itemCount];
         this.optionCounts = new int[this.itemCount];
      }

      this.optionIndexes[index] = 0;
      this.optionCounts[index] = value != null ? value.length : 0;
      if (this.optionLabels == null) {
         this.optionLabels = new String[this.itemCount][];
      }

      this.optionLabels[index] = value;
      this.optionCounts[index] = Math.max(this.optionCounts[index], values != null ? values.length : 0);
      if (this.optionImages == null) {
         this.optionImages = new Image[this.itemCount][];
      }

      this.optionImages[index] = values;
      // Created even when no sprite is given, because layout and drawing read optionSprites[i] for
      // every option item.
      if (this.optionSprites == null) {
         this.optionSprites = new Animator[this.itemCount];
      }

   }

   /**
    * Sprite tracks also count as choices: 2 labels and a 4-track sprite give 4 choices.
    */
   public final void setOptionSprite(int index, String label, Animator icon, String[] value, Animator values, int button) {
      this.setOptionItem(index, label, (Image[])null, value, (Image[])null, button);
      this.optionCounts[index] = Math.max(this.optionCounts[index], values != null ? values.getTrackCount() : 0);
      this.itemSprites[index] = icon;
      this.optionSprites[index] = values;
   }

   /**
    * Frees everything a slot holds and marks it empty; sprites and child menus are released,
    * images only dropped.
    */
   private void clearItem(int index) {
      // If the selected item goes, selection moves to the next selectable slot, or to the previous
      // one when the search wrapped to a lower index; the slot still has its type here, so if it
      // is the only selectable slot it stays selected.
      if (this.itemTypes[index] != -1 && this.selectedIndex == index) {
         this.selectedIndex = this.nextSelectable(index);
         if (this.selectedIndex < index) {
            this.selectedIndex = this.previousSelectable(index);
         }
      }

      if (this.itemImages != null) {
         this.itemImages[index] = null;
      }

      if (this.optionImages != null) {
         this.optionImages[index] = null;
      }

      if (this.itemSprites != null && this.itemSprites[index] != null) {
         this.itemSprites[index].release();
         this.itemSprites[index] = null;
      }

      if (this.optionSprites != null && this.optionSprites[index] != null) {
         this.optionSprites[index].release();
         this.optionSprites[index] = null;
      }

      this.itemLabels[index] = null;
      this.itemWrappedLines[index] = null;
      this.itemTypes[index] = -1;
      if (this.optionLabels != null) {
         this.optionLabels[index] = null;
      }

      // Child menus are released recursively through their own release.
      if (this.subMenus != null && this.subMenus[index] != null) {
         this.subMenus[index].release();
         this.subMenus[index] = null;
      }

   }

   /**
    * Used by a mode-3 parent to give a child the parent's screen area, so the child's title bar
    * and bottom-bar limit follow the parent.
    */
   private void setBounds(int x, int y, int width, int height, int bHeight) {
      this.areaX = x;
      this.areaY = y;
      this.screenWidth = width;
      this.screenHeight = height;
      this.bottomBarHeight = bHeight;
   }

   /**
    * A null argument keeps the current font; each font's line height is cached next to it.
    */
   public final void applyFonts(TextStyle textNorFont, TextStyle itemFont, TextStyle textSmallFont) {
      if (textNorFont != null) {
         this.titleFont = textNorFont;
         this.titleFontHeight = textNorFont.getLineHeight();
      }

      if (itemFont != null) {
         this.itemFont = itemFont;
         this.itemFontHeight = itemFont.getLineHeight();
      }

      if (textSmallFont != null) {
         this.fallbackFont = textSmallFont;
         this.fallbackFontHeight = textSmallFont.getLineHeight();
      }

   }

   /**
    * Runs a measuring layout with unlimited height; only a title drawn outside the content
    * (titleInside false) counts toward the width.
    */
   public final int getPreferredWidth(int utilWidth) {
      this.computeLayout(utilWidth, Integer.MAX_VALUE, true);
      int titleW = 0;
      if (!this.titleInside) {
         titleW = Math.max(0, this.titleTextWidth + this.titleIconWidth);
      }

      int bestW;
      if (this.layoutMode == 3) {
         if (this.inset) {
            utilWidth -= 8;
         }

         // Width used beside the child: the two arrow panels when switching is possible, plus
         // padding on both sides.
         int sideWidth = (this.hasSubMenus ? leftPanelWidth + rightPanelWidth : 0) + (this.padX << 1);
         int max = 0;

         for(int i = 0; i < this.itemCount; ++i) {
            MenuWidget sub;
            if ((sub = this.subMenus[i]) != null) {
               max = Math.max(max, sub.getPreferredWidth(utilWidth - sideWidth));
            }
         }

         bestW = Math.max(titleW, max + sideWidth);
      } else {
         int max = 0;

         for(int i = 0; i < this.itemCount; ++i) {
            // Widest item row, read from the width slot of itemBounds.
            max = Math.max(max, this.itemBounds[i * 4 + 2]);
         }

         // Adds back the space outside the content area; with widthAvail 176 and padX 4,
         // contentWidth is 168, so a widest row of 100 gives 176 - 68 = 108.
         bestW = Math.max(titleW, this.widthAvail - (this.contentWidth - max));
      }

      // computeLayout removed 8 for the frame, so it is added back here.
      if (this.inset) {
         bestW += 8;
      }

      return bestW;
   }

   /**
    * Runs a measuring layout, then returns the height needed to show the content without wasted
    * space, taking the title and margins from the layout.
    */
   public final int getPreferredHeight(int width, int totaltHeight) {
      this.computeLayout(width, totaltHeight, true);
      int baseHeight;
      if (this.layoutMode == 3) {
         if (this.inset) {
            width -= 8;
            totaltHeight -= 8;
         }

         int arrows = this.hasSubMenus ? leftPanelWidth + rightPanelWidth : 0;
         int sideWidth = arrows + (this.padX << 1);
         int minh = this.titleBarHeight;
         int max = 0;

         for(int i = 0; i < this.itemCount; ++i) {
            MenuWidget sub;
            if ((sub = this.subMenus[i]) != null) {
               // Each child gets the height left under this widget's title bar; the tallest child
               // wins.
               max = Math.max(max, sub.getPreferredHeight(width - sideWidth, totaltHeight - minh));
            }
         }

         baseHeight = max + minh;
      } else {
         // Height the content would need, but never more than the view can show.
         int min = Math.min(this.viewHeight, this.contentHeight);
         if (this.layoutMode == 1) {
            boolean wrapped = false;

            // The empty loop only sets wrapped when any item has wrapped lines.
            for(int i = this.itemCount; --i >= 0; wrapped = wrapped || this.itemWrappedLines[i] != null) {
            }

            if (wrapped) {
               int lineHeight = this.itemFontHeight + 1;
               int rounded;
               // Rounds up to whole text lines: with 50 pixels and 13-pixel lines, 39 is below 50,
               // so 52 is used.
               if ((rounded = min / lineHeight * lineHeight) < min) {
                  rounded += lineHeight;
               }

               min = rounded;
            }
         } else if (this.layoutMode == 0) {
            int row = this.rowHeight;
            // Rounds down to whole rows: 50 pixels with 20-pixel rows gives 40.
            min = min / row * row;
         }

         // Keeps everything outside the view (title, padding, arrow margins) and swaps the view
         // height for the trimmed content height.
         baseHeight = this.heightAvail - (this.viewHeight - min);
      }

      if (this.inset) {
         baseHeight += 8;
      }

      return baseHeight;
   }

   public final void relayout(int width, int height) {
      // The full layout, as opposed to the measuring runs of the getPreferred methods; it drops
      // raw labels and title text once wrapped and fixes selection and scroll.
      this.computeLayout(width, height, false);
   }

   /**
    * Measuring runs stop after sizes are known; a full run also lays out children, trims the
    * mode-0 view and fixes the selection.
    */
   private void computeLayout(int width, int height, boolean measureOnly) {
      // Takes off the 4-pixel frame on each side; paintAt moves the drawing origin in by 4 to
      // match.
      if (this.inset) {
         width -= 8;
         height -= 8;
      }

      this.widthAvail = width;
      this.heightAvail = height;
      if (this.layoutMode == 3) {
         int count = 0;

         for(int i = 0; i < this.subMenus.length; ++i) {
            count += this.subMenus[i] != null ? 1 : 0;
         }

         this.hasSubMenus = count > 1;
      }

      this.contentX = this.padX;
      this.contentWidth = width - (this.padX << 1);
      // Side panels for the switching arrows narrow the content and move it right.
      if (this.layoutMode == 3 && this.hasSubMenus) {
         this.contentWidth -= leftPanelWidth + rightPanelWidth;
         this.contentX += leftPanelWidth;
      }

      this.layoutTitle(measureOnly);
      this.layoutItems(measureOnly);
      if (!measureOnly) {
         if (this.layoutMode == 0) {
            // Centers whole rows when the list scrolls: a 100-pixel view with 24-pixel rows holds
            // 4 rows and moves the content down by (100 - 96) / 2 = 2.
            this.visibleRows = this.viewHeight / this.rowHeight;
            if (this.viewHeight < this.contentHeight) {
               this.contentY += this.viewHeight - this.visibleRows * this.rowHeight >> 1;
            }
         }

         // Next then previous lands on the selectable slot at or before the current one, wrapping
         // around; with slot 2 not selectable and slots 1 and 3 selectable, 2 gives 3, then 1; -1
         // if none.
         if (this.selectedIndex == -1) {
            this.selectedIndex = 0;
         }

         this.selectedIndex = this.nextSelectable(this.selectedIndex);
         if (this.selectedIndex != -1) {
            this.selectedIndex = this.previousSelectable(this.selectedIndex);
         }

         // The scroll is rebuilt from the top for the new geometry by selectItem.
         this.scrollOffset = 0;
         if (this.selectedIndex != -1) {
            this.selectItem(this.selectedIndex);
         }

      }
   }

   /**
    * The origin is stored after the layout and used by paint; child menus ignore it because their
    * parent paints them with paintAt.
    */
   public final void setOriginAndRelayout(int x, int y, int width, int height) {
      this.originX = 0;
      this.originY = 0;
      this.relayout(width, height);
      this.originX = x;
      this.originY = y;
   }

   /**
    * Clears the title marquee, scrolling and blink clock, rewinds the shared arrows and refreshes
    * the soft keys through resetState.
    */
   public final void reset() {
      this.resetState();
      this.scrollDirection = 0;
      this.titleScrollTimer = 0;
      this.titleScrollOffset = 0;
      this.tickCounter = 0;
      upArrow.setSequence(0, -1, true);
      downArrow.setSequence(0, -1, true);
   }

   /**
    * Advances everything by tick and returns the queued event or null; in mode 3 the selected
    * child's update result is returned instead.
    */
   public final int[] update(int tick) {
      int i;
      if (this.style == 9) {
         this.sprite9Tick += tick;
         this.sprite9Tick &= 268435455;
      }

      if (this.style == 8) {
         this.sprite8Tick += tick;
         this.sprite8Tick &= 268435455;
      }

      this.tickCounter += tick;
      this.tickCounter = this.tickCounter & 268435455;
      // Scrolling runs only when content overflows, one text line per 300 ticks: with 13-pixel
      // lines and tick 50, 50*13/300 gives 2 pixels and the accumulator keeps 50 - 2*300/13 = 4.
      if (this.scrollDirection != 0 && this.contentHeight > this.viewHeight) {
         this.scrollAccumulator += tick;
         int min = this.scrollAccumulator * (this.itemFontHeight + 1) / 300;
         this.scrollAccumulator -= min * 300 / (this.itemFontHeight + 1);
         if (this.scrollDirection == 2) {
            this.scrollOffset -= min;
         } else if (this.scrollDirection == 1) {
            this.scrollOffset += min;
         }

         // Releasing before any update left state 2, so this one step ends the scroll; otherwise
         // mark that scrolling happened, so a later release stops it.
         if (this.scrollState == 2) {
            this.scrollDirection = 0;
         } else {
            this.scrollState = 1;
         }

         // Clamp into 0..contentHeight-viewHeight; the upper bound is positive because of the
         // overflow test above.
         this.scrollOffset = Math.max(this.scrollOffset, 0);
         this.scrollOffset = Math.min(this.scrollOffset, this.contentHeight - this.viewHeight);
      }

      if (this.hasTitle) {
         this.updateTitle(tick);
      }

      for(i = 0; i < this.itemCount; ++i) {
         this.updateItemScroll(i, tick);
      }

      // A child updated from its parent skips this, as the parent already advanced these shared
      // sprites in this frame.
      if (!suppressTicks) {
         upArrow.advance(tick);
         downArrow.advance(tick);
      }

      // In mode 1 an arrow shows track 2 while scrolling its way and track 0 otherwise; in other
      // modes the one-shot press track 1 set by handleKey returns to track 0 when finished.
      if (this.layoutMode == 1) {
         i = this.scrollDirection == 2 ? 2 : 0;
         if (i != upArrow.getIndex()) {
            upArrow.setSequence(i, -1, true);
         }

         i = this.scrollDirection == 1 ? 2 : 0;
         if (i != downArrow.getIndex()) {
            downArrow.setSequence(i, -1, true);
         }
      } else {
         if (upArrow.isFinished()) {
            upArrow.setSequence(0, -1, true);
         }

         if (downArrow.isFinished()) {
            downArrow.setSequence(0, -1, true);
         }
      }

      if (this.layoutMode == 3 && this.hasSubMenus && optionLeftSprite != null) {
         if (!suppressTicks) {
            optionLeftSprite.advance(tick);
            optionRightSprite.advance(tick);
         }

         if (optionLeftSprite.isFinished()) {
            optionLeftSprite.setSequence(0, -1, true);
         }

         if (optionRightSprite.isFinished()) {
            optionRightSprite.setSequence(0, -1, true);
         }
      }

      // Key handling in mode 3 also goes to the selected child, so its events are returned here;
      // the flag stops the nested update from advancing the shared sprites again.
      if (this.layoutMode == 3 && this.selectedIndex != -1) {
         MenuWidget sub = this.subMenus[this.selectedIndex];
         suppressTicks = true;
         int[] event = sub.update(tick);
         suppressTicks = false;
         return event;
      } else if (this.hasPendingEvent) {
         this.hasPendingEvent = false;
         return this.pendingEvent;
      } else {
         return null;
      }
   }

   /**
    * True when content overflows and either there is content above, or the arrow is still on its
    * press track 1, so a press animation at the top is seen to the end.
    */
   private boolean canScrollUp() {
      if (this.contentHeight > this.viewHeight) {
         boolean canScroll = false;
         if (this.scrollOffset > 0) {
            canScroll = true;
         }

         if (!canScroll && upArrow.getIndex() != 1) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Same as canScrollUp for the lower end: hidden content below, or the down arrow still on its
    * press track.
    */
   private boolean canScrollDown() {
      if (this.contentHeight > this.viewHeight) {
         boolean canScroll = false;
         if (this.scrollOffset + this.viewHeight < this.contentHeight) {
            canScroll = true;
         }

         if (!canScroll && downArrow.getIndex() != 1) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Draws, in order, title bar background, body background, inset frame, title, items clipped to
    * the body and the arrows, then restores the caller's clip.
    */
   public final void paintAt(Graphics graphics, int x, int y) {
      if (this.inset) {
         x += 4;
         y += 4;
      }

      int oldClipX = graphics.getClipX();
      int oldClipY = graphics.getClipY();
      int oldClipW = graphics.getClipWidth();
      int oldClipH = graphics.getClipHeight();
      int bgX = 0;
      int bgY = 0;
      int bgWidth = 0;
      int bgHeight = 0;
      // From here y1 holds the body width and bgY1 the body height, despite their names.
      int x0 = x;
      int y0 = y;
      int y1 = this.widthAvail;
      int bgY1 = this.heightAvail;
      if (this.hasTitle) {
         // A title inside the content spans the whole screen area from setBounds or setup;
         // otherwise it spans the widget.
         if (this.titleInside) {
            bgX = this.areaX;
            bgY = this.areaY;
            bgWidth = this.screenWidth;
         } else {
            bgX = x;
            bgY = y;
            bgWidth = this.widthAvail;
         }

         bgHeight = this.titleBarHeight;
      }

      // A drawn title bar pushes the body background down and shortens it by the bar height.
      if (this.hasTitle && this.drawTitleBarFlag) {
         graphics.setClip(bgX, bgY, bgWidth, bgHeight);
         this.drawTitleBar(graphics, bgX, bgY, bgWidth, bgHeight);
         y0 += bgHeight;
         bgY1 -= bgHeight;
      }

      if (this.drawBackground) {
         graphics.setClip(x0, y0, y1, bgY1);
         this.drawBackground(graphics, x0, y0, y1, bgY1);
      }

      if (this.inset) {
         // With the title outside, the frame is grown back to wrap the title bar as well.
         if (!this.titleInside && this.drawTitleBarFlag) {
            y0 -= bgHeight;
            bgY1 += bgHeight;
         }

         this.drawFrame(graphics, x0 - 4, y0 - 4, y1 + 8, bgY1 + 8);
      }

      // ox and oy are reused below as scratch values; here ox is the top of the item area.
      int ox = y;
      int oy;
      if (this.hasTitle) {
         oy = bgX + this.titleIconX;
         graphics.setClip(oy, bgY, bgWidth, this.titleBarHeight);
         this.drawTitle(graphics, oy, bgY, bgHeight);
         ox = y + this.titleBarHeight;
      }

      graphics.setClip(x, ox, this.widthAvail, this.heightAvail - this.titleBarHeight);
      // Vertical alignment applies only when the content is shorter than the view and never in
      // mode 3.
      if (this.contentHeight < this.viewHeight && this.layoutMode != 3) {
         if ((this.alignment & 2) != 0) {
            y += this.viewHeight - this.contentHeight >> 1;
         } else if ((this.alignment & 8) != 0) {
            y += this.viewHeight - this.contentHeight;
         }
      }

      // Mode 0 draws only rows that fit completely inside the view, so a half-visible row is
      // skipped.
      if (this.layoutMode == 0) {
         for(oy = 0; oy < this.itemCount; ++oy) {
            ox = x + this.contentX + this.itemBounds[(oy << 2) + 0];
            bgY = this.itemBounds[(oy << 2) + 1] - this.scrollOffset;
            bgWidth = this.itemBounds[(oy << 2) + 2];
            bgHeight = this.itemBounds[(oy << 2) + 3];
            if (bgY >= 0 && bgY + bgHeight <= this.viewHeight) {
               bgX = bgY + (y + this.contentY);
               // Style 9 clips from the top of the canvas down to the view bottom, so row art may
               // reach above the view.
               if (this.style == 9) {
                  graphics.setClip(x + this.contentX, 0, this.contentWidth, this.viewHeight + y + this.contentY);
               } else {
                  graphics.setClip(x + this.contentX, y + this.contentY, this.contentWidth, this.viewHeight);
               }

               this.drawItem(graphics, oy, ox, bgX, bgWidth, bgHeight - 1, x);
            }
         }
      } else if (this.layoutMode == 1) {
         // Mode 1 draws every item that overlaps the view, clipped, so partly visible lines are
         // shown.
         for(oy = 0; oy < this.itemCount; ++oy) {
            ox = this.contentX + this.itemBounds[(oy << 2) + 0];
            bgY = this.contentY + this.itemBounds[(oy << 2) + 1] - this.scrollOffset;
            bgWidth = this.itemBounds[(oy << 2) + 2];
            bgHeight = this.itemBounds[(oy << 2) + 3];
            if (bgY + bgHeight >= this.contentY && bgY < this.contentY + this.viewHeight) {
               graphics.setClip(x + this.contentX, y + this.contentY, this.contentWidth, this.viewHeight);
               this.drawItem(graphics, oy, x + ox, y + bgY, bgWidth, bgHeight, x);
            }
         }
      } else if (this.layoutMode == 3) {
         this.drawSubMenus(graphics, x, y);
      }

      // The arrow's box is centered on its point and the caller's clip restored, so arrows may sit
      // outside the body clip.
      if (this.canScrollUp()) {
         oy = x + this.centerX;
         bgY = y + this.upArrowY;
         bgWidth = oy - (upArrow.getBoundRight() >> 1);
         bgHeight = bgY - (upArrow.getBoundBottom() >> 1);
         graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
         upArrow.paint(graphics, bgWidth + upArrow.getBoundLeft(), bgHeight + upArrow.getBoundTop());
      }

      if (this.canScrollDown()) {
         oy = x + this.centerX;
         bgY = y + this.downArrowY;
         bgWidth = oy - (downArrow.getBoundRight() >> 1);
         bgHeight = bgY - (downArrow.getBoundBottom() >> 1);
         graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
         downArrow.paint(graphics, bgWidth + downArrow.getBoundLeft(), bgHeight + downArrow.getBoundTop());
      }

      graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
   }

   public final void paint(Graphics graphics) {
      this.paintAt(graphics, this.originX, this.originY);
   }

   /**
    * action 0 is a press, 1 a release and 3 compares the raw key with softKeys; 52 and 54 move
    * left and right through choices or children, 50 and 56 move up and down, and 53 activates.
    */
   public final void handleKey(int key, int action) {
      if (this.layoutMode == 3) {
         // In mode 3 left and right switch children with a press animation on the side arrow, then
         // every key goes on to the selected child, and the parent queues no event of its own.
         if (this.hasSubMenus && action == 0) {
            int gameKey = MainCanvas.mapGameKey(key);
            if (gameKey == 52) {
               int index;
               if ((index = this.previousSelectable(this.selectedIndex)) != -1) {
                  this.selectItem(index);
                  this.resetState();
               }

               optionLeftSprite.setSequence(1, 1, true);
            } else if (gameKey == 54) {
               int index;
               if ((index = this.nextSelectable(this.selectedIndex)) != -1) {
                  this.selectItem(index);
                  this.resetState();
               }

               optionRightSprite.setSequence(1, 1, true);
            }
         }

         if (this.selectedIndex != -1) {
            MenuWidget sub = this.subMenus[this.selectedIndex];
            sub.handleKey(key, action);
            return;
         }
      }

      int evt = -1;
      // While an event waits for update, further input is ignored.
      if (!this.hasPendingEvent) {
         switch(action) {
         case 0:
            int key2 = MainCanvas.mapGameKey(key);
            // Left and right cycle the choices of an enabled option item; the sum with count keeps
            // the result in range, so going left from 0 with 3 choices gives (-1 + 3) % 3 = 2.
            if (this.layoutMode == 0 && this.selectedIndex != -1 && this.itemTypes[this.selectedIndex] == 5 && this.itemStates[this.selectedIndex] != 1) {
               int previous = this.optionIndexes[this.selectedIndex];
               if (key2 == 52) {
                  this.optionIndexes[this.selectedIndex]--;
               } else if (key2 == 54) {
                  this.optionIndexes[this.selectedIndex]++;
               }

               this.optionIndexes[this.selectedIndex] = (this.optionIndexes[this.selectedIndex] + this.optionCounts[this.selectedIndex]) % this.optionCounts[this.selectedIndex];
               if (this.optionIndexes[this.selectedIndex] != previous) {
                  evt = 1;
               }
            }

            // In mode 0 activating an enabled type-0 item reports it, an option item moves to its
            // next choice and reports it, and type 7 gives nothing; other modes report the first
            // soft key as a key event.
            if (key2 == 53) {
               if (this.layoutMode == 0) {
                  if (this.selectedIndex != -1 && this.itemStates[this.selectedIndex] != 1) {
                     if (this.itemTypes[this.selectedIndex] == 0) {
                        evt = 1;
                     } else if (this.itemTypes[this.selectedIndex] == 5) {
                        this.optionIndexes[this.selectedIndex] = (this.optionIndexes[this.selectedIndex] + 1) % this.optionCounts[this.selectedIndex];
                        evt = 1;
                     }
                  }
               } else if (this.softKeys[0] != -1) {
                  evt = 0;
                  key = this.softKeys[0];
               }
            } else if (key2 == 50) {
               // Mode 0 moves the selection with a press animation on the arrow while more content
               // lies that way; mode 1 starts smooth scrolling, which update performs.
               if (this.layoutMode == 0) {
                  int index;
                  if ((index = this.previousSelectable(this.selectedIndex)) != -1) {
                     this.selectItem(index);
                     if (this.canScrollUp()) {
                        upArrow.setSequence(1, 1, true);
                     }

                     this.resetState();
                  }
               } else if (this.layoutMode == 1) {
                  this.scrollDirection = 2;
                  this.scrollState = 0;
               }
            } else if (key2 == 56) {
               if (this.layoutMode == 0) {
                  int index;
                  if ((index = this.nextSelectable(this.selectedIndex)) != -1) {
                     this.selectItem(index);
                     if (this.canScrollDown()) {
                        downArrow.setSequence(1, 1, true);
                     }

                     this.resetState();
                  }
               } else if (this.layoutMode == 1) {
                  this.scrollDirection = 1;
                  this.scrollState = 0;
               }
            }
            break;
         case 1:
            // Release ends scrolling at once if update already scrolled; otherwise state 2 lets
            // the next update scroll one step first. The case then falls into the break below.
            if (this.scrollState == 1) {
               this.scrollDirection = 0;
            } else {
               this.scrollState = 2;
            }
         case 2:
         default:
            break;
         case 3:
            // In mode 0 the second soft key gives a key event and the first activates an enabled
            // selection, cycling an option item; if both match, activation wins. In other modes
            // any action 3 key is reported as a key event.
            if (this.layoutMode == 0) {
               if (key == this.softKeys[1]) {
                  evt = 0;
               }

               if (this.selectedIndex != -1 && this.itemStates[this.selectedIndex] != 1 && key == this.softKeys[0]) {
                  if (this.itemTypes[this.selectedIndex] == 5) {
                     this.optionIndexes[this.selectedIndex] = (this.optionIndexes[this.selectedIndex] + 1) % this.optionCounts[this.selectedIndex];
                  }

                  evt = 1;
               }
            } else {
               evt = 0;
            }
         }
      }

      // Type 1 carries the selected item's value; type 0 carries the key code.
      if (evt != -1) {
         this.hasPendingEvent = true;
         this.pendingEvent[0] = evt;
         if (evt == 1) {
            this.pendingEvent[1] = this.itemValues[this.selectedIndex];
         } else {
            this.pendingEvent[1] = key;
         }
      }

   }

   /**
    * Selects index if selectable, else the next selectable slot, then resets the label marquee and
    * scrolls by whole rows so the row at index is visible.
    */
   public final void selectItem(int index) {
      this.selectedIndex = this.nextSelectable(index - 1);
      if (this.selectedIndex != -1) {
         this.labelScrollTimer = 0;
         this.labelScrollX = 0;
         this.labelScrollDir = 0;
         if (this.contentHeight > this.viewHeight) {
            int firstRow = this.scrollOffset / this.rowHeight;
            int rowCount = this.contentHeight / this.rowHeight;
            // With 4 visible rows, item row 6, top row 0 and 10 rows in all: max(0, 6-2) = 4,
            // min(4, 6-1) = 4, clamped to 0..6 gives 4, so rows 4 to 7 show and the item is third.
            int itemRow = this.itemBounds[(index << 2) + 1] / this.rowHeight;
            // keep the selected row roughly centered, clamped to the scrollable range
            int row = Math.min(Math.max(Math.min(Math.max(firstRow, itemRow - (this.visibleRows >> 1)), itemRow - (this.visibleRows - 1 >> 1)), 0), rowCount - this.visibleRows);
            // Style 9 keeps the list one row down when slot 4 is selected and the list would
            // otherwise sit at the top.
            if (this.style == 9 && index == 4 && row == 0) {
               row = 1;
            }

            this.scrollOffset = row * this.rowHeight;
         } else {
            this.scrollOffset = 0;
         }

         this.labelScrollDir = 0;
         this.labelScrollX = 0;
      }
   }

   /**
    * choice should be below that item's choice count, as drawing indexes the option image array
    * with it.
    */
   public final void setOptionIndex(int index, int choice) {
      this.optionIndexes[index] = choice;
   }

   public final int getOptionIndex(int index) {
      return this.optionIndexes[index];
   }

   /**
    * Fills the rectangle in horizontal bands of step pixels, each channel blended linearly from
    * colorTop at the first row to colorBot at the last; equal colours give one solid fill.
    */
   private static void fillGradient(Graphics g, int x, int y, int width, int height, int colorTop, int colorBot, int step) {
      if (colorTop != colorBot) {
         int red = (colorTop & 16711680) >> 16;
         int green = (colorTop & 65280) >> 8;
         int blue = colorTop & 255;
         int redDelta = ((colorBot & 16711680) >> 16) - red;
         int greenDelta = ((colorBot & 65280) >> 8) - green;
         int blueDelta = (colorBot & 255) - blue;

         // With height 10 and step 2 bands start at 0, 2, 4, 6 and 8; the band at 8 uses start +
         // 8*delta/9, and a last band past the bottom is shortened.
         for(int j = 0; j < height; j += step) {
            if (j + step > height) {
               step = height - j;
            }

            g.setColor(red + j * redDelta / (height - 1), green + j * greenDelta / (height - 1), blue + j * blueDelta / (height - 1));
            g.fillRect(x, y + j, width, step);
         }
      } else {
         g.setColor(colorTop);
         g.fillRect(x, y, width, height);
      }

   }

   /**
    * Sizes the title bar: height is the taller of font and icon plus 6, the icon box gets 8 pixels
    * of padding, and the text box is capped to the room left in the bar.
    */
   private void layoutTitle(boolean measureOnly) {
      if (this.hasTitle) {
         int iconWidth = 0;
         int iconHeight = 0;
         if (this.titleIcon != null) {
            iconWidth = this.titleIcon.getWidth() + 8;
            iconHeight = this.titleIcon.getHeight();
         }

         // A sprite icon takes priority over an image icon for the measurements.
         if (this.titleSprite != null) {
            iconWidth = this.titleSprite.getBoundRight() + 8;
            iconHeight = this.titleSprite.getBoundBottom();
         }

         this.titleIconWidth = iconWidth;
         this.titleBarHeight = Math.max(this.titleFontHeight, iconHeight) + 6;
         int usedWidth = iconWidth;
         int barWidth = this.titleInside ? this.screenWidth : this.widthAvail;
         if (this.title != null) {
            // The title string moves into titleLines; a full layout then clears title, so later
            // layouts keep the same lines.
            this.titleLines = new String[]{this.title};
         }

         int textWidth = 0;
         boolean hasText = false;
         if (this.titleLines != null) {
            for(int i = 0; i < this.titleLines.length; ++i) {
               textWidth = Math.max(textWidth, this.titleFont.stringWidth(this.titleLines[i]));
            }

            hasText = true;
            if (!measureOnly) {
               this.title = null;
            }
         }

         if (hasText) {
            this.titleTextWidth = Math.min(textWidth, barWidth - usedWidth - 8) + 8;
            usedWidth += this.titleTextWidth;
         } else {
            this.titleTextWidth = 0;
         }

         this.titleIconX = 0;
         // Bit 1 centers and bit 4 right-aligns the title: a 176-pixel bar with 100 pixels used
         // centers at (176 - 100) / 2 = 38.
         if ((this.titleAlign & 1) != 0) {
            this.titleIconX = barWidth - usedWidth >> 1;
         } else if ((this.titleAlign & 4) != 0) {
            this.titleIconX = barWidth - usedWidth;
         }
      } else {
         this.titleBarHeight = 0;
      }

   }

   /**
    * Computes contentY, viewHeight, contentHeight and the y of every item, using measureItems for
    * sizes, and reserves arrow space when the content overflows.
    */
   private void layoutItems(boolean measureOnly) {
      int top;
      if (this.hasTitle) {
         top = this.titleBarHeight;
         if (this.titleInside) {
            top += this.padY;
         }
      } else {
         top = this.padY;
      }

      this.contentY = top;
      // Content may not reach into the screen's bottom bar, so both heights are also limited by
      // the screen bottom.
      int screenBottom = this.areaY + this.screenHeight - this.bottomBarHeight;
      int height = this.heightAvail;
      int plainHeight = Math.min(height - this.contentY - this.padY, screenBottom - this.contentY);
      // View height if arrows are shown: the bottom margin and the top margin are both taken off.
      int arrowHeight = Math.min(height - this.padY - arrowMarginBottom, screenBottom) - this.contentY - arrowMarginTop;
      int maxIconWidth = 0;
      int maxIconHeight = 0;
      boolean hasOptions = false;
      // Mode 0 finds the widest and tallest icon of all rows, including every sprite track and
      // option value icon, so all rows share one icon column and height.
      if (this.layoutMode == 0) {
         for(int i = 0; i < this.itemCount; ++i) {
            int pad = itemPadding();
            Image[] images;
            if ((images = this.itemImages[i]) != null) {
               for(int j = 0; j < images.length; ++j) {
                  if (images[j] != null) {
                     maxIconWidth = Math.max(maxIconWidth, images[j].getWidth() + (pad << 1));
                     maxIconHeight = Math.max(maxIconHeight, images[j].getHeight() + 6);
                  }
               }
            }

            Animator sprite;
            if ((sprite = this.itemSprites[i]) != null) {
               for(int j = 0; j < sprite.getTrackCount(); ++j) {
                  // Switching to each track makes the bounds report that track's size.
                  sprite.setSequence(j, -2, true);
                  maxIconWidth = Math.max(maxIconWidth, sprite.getBoundRight() + (pad << 1));
                  maxIconHeight = Math.max(maxIconHeight, sprite.getBoundBottom() + 6);
               }
            }

            hasOptions = hasOptions || this.itemTypes[i] == 5;
            if (this.itemTypes[i] == 5) {
               Image[] values;
               if ((values = this.optionImages[i]) != null) {
                  for(int j = 0; j < values.length; ++j) {
                     if (values[j] != null) {
                        maxIconHeight = Math.max(maxIconHeight, values[j].getHeight() + 6);
                     }
                  }
               }

               Animator valueSprite;
               if ((valueSprite = this.optionSprites[i]) != null) {
                  for(int j = 0; j < valueSprite.getTrackCount(); ++j) {
                     valueSprite.setSequence(j, -2, true);
                     maxIconHeight = Math.max(maxIconHeight, valueSprite.getBoundBottom() + 6);
                  }
               }
            }
         }
      }

      // Reallocated on every layout, so earlier bounds are discarded.
      this.itemBounds = new int[this.itemCount * 4];
      this.itemIconWidths = new int[this.itemCount];
      this.itemTextWidths = new int[this.itemCount];
      if (this.layoutMode == 1) {
         this.itemVisibleLines = new int[this.itemCount];
      }

      if (hasOptions) {
         this.optionIconWidths = new int[this.itemCount];
         this.optionLabelWidths = new int[this.itemCount];
      }

      if (this.layoutMode != 0) {
         // Mode 3 has no items of its own: the full layout gives each child the area under the
         // title bar and lays it out, then returns before the item passes.
         if (this.layoutMode == 3) {
            if (!measureOnly) {
               this.contentY = this.titleBarHeight;
               this.viewHeight = this.heightAvail - this.titleBarHeight;
               int subX = 0;
               int subY = this.contentY;
               int subWidth = this.widthAvail;
               int subHeight = this.viewHeight;
               if (this.inset) {
                  subX += 4;
                  subY += 4;
               }

               for(int i = 0; i < this.itemCount; ++i) {
                  MenuWidget sub;
                  if ((sub = this.subMenus[i]) != null) {
                     sub.setBounds(subX, subY, subWidth, subHeight, this.bottomBarHeight);
                     sub.relayout(this.contentWidth, subHeight);
                  }
               }
            }

            return;
         }
      } else {
         // Rows are at least the fallback font height plus 6, or taller for a larger icon or item
         // font.
         this.rowHeight = Math.max(maxIconHeight, this.fallbackFontHeight + 6);
         if (this.itemFonts != null) {
            for(int i = 0; i < this.itemCount; ++i) {
               if (this.itemFonts[i] != null) {
                  this.rowHeight = Math.max(this.rowHeight, this.itemFonts[i].getLineHeight() + 6);
               }
            }
         }
      }

      this.measureItems(maxIconWidth, maxIconHeight, measureOnly);

      for(int i = 0; i < this.itemCount; ++i) {
         // Horizontal alignment moves each row within the content width; left alignment keeps the
         // x of 0 from measureItems.
         if ((this.alignment & 1) != 0) {
            this.itemBounds[i * 4 + 0] = this.contentWidth - this.itemBounds[i * 4 + 2] >> 1;
         } else if ((this.alignment & 4) != 0) {
            this.itemBounds[i * 4 + 0] = this.contentWidth - this.itemBounds[i * 4 + 2];
         }
      }

      // a second pass reserves room for the scroll arrows
      boolean withArrows = false;

      // The first pass lays out without arrows; if the content overflows, or the widget is
      // resizable and arrow space still holds three rows or lines, it runs once more with room for
      // arrows and then stops.
      do {
         if (withArrows) {
            this.contentY = top + arrowMarginTop;
            this.viewHeight = arrowHeight;
            this.centerX = this.widthAvail >> 1;
            this.upArrowY = this.contentY - arrowMarginTop + (arrowMarginTop >> 1);
            this.downArrowY = this.contentY + this.viewHeight + (arrowMarginBottom >> 1);
         } else {
            this.viewHeight = plainHeight;
         }

         // Mode 1 keeps 3 pixels above and below the text.
         if (this.layoutMode == 1) {
            this.contentY += 3;
            this.viewHeight -= 6;
            if (!measureOnly) {
               boolean wrapped = false;

               for(int i = this.itemCount; --i >= 0; wrapped = wrapped || this.itemWrappedLines[i] != null) {
               }

               // With wrapped text the view is cut to whole lines and the rest split above: a
               // 100-pixel view with 13-pixel lines moves down 9 / 2 = 4 and becomes 91 high.
               if (wrapped) {
                  int lineHeight = this.itemFontHeight + 1;
                  this.contentY += this.viewHeight % lineHeight >> 1;
                  this.viewHeight = this.viewHeight / lineHeight * lineHeight;
               }
            }
         }

         int offset = 0;

         for(int i = 0; i < this.itemCount; ++i) {
            this.itemBounds[i * 4 + 1] = offset;
            offset += this.itemBounds[i * 4 + 3];
            // In mode 1 every item starts on a whole-line boundary: with 13-pixel lines, an item
            // ending at 20 pushes the next one to 26.
            if (this.layoutMode == 1 && offset != 0) {
               offset = ((offset - 1) / (this.itemFontHeight + 1) + 1) * (this.itemFontHeight + 1);
            }
         }

         if (this.itemCount > 0) {
            this.contentHeight = this.itemBounds[(this.itemCount - 1) * 4 + 1] + this.itemBounds[(this.itemCount - 1) * 4 + 3];
         }

         if (withArrows) {
            withArrows = false;
         } else if (this.contentHeight > this.viewHeight) {
            withArrows = true;
         } else if (this.resizable) {
            if (this.layoutMode == 0 && arrowHeight / this.rowHeight >= 3) {
               withArrows = true;
            } else if (this.layoutMode == 1 && arrowHeight / (this.itemFontHeight + 1) >= 3) {
               withArrows = true;
            }
         }
      } while(withArrows);

   }

   /**
    * A font set for the item through setItemFont, else the fallback font.
    */
   private TextStyle getItemFont(int index) {
      if (this.itemFonts != null && this.itemFonts[index] != null) {
         return this.itemFonts[index];
      } else {
         return this.fallbackFont;
      }
   }

   /**
    * The per-item font array is created on first use; a font here also makes mode-0 rows tall
    * enough for it.
    */
   public final void setItemFont(int index, TextStyle font) {
      if (this.itemFonts == null) {
         this.itemFonts = new TextStyle[this.itemCount];
      }

      this.itemFonts[index] = font;
   }

   /**
    * Finds each item's icon width, option value widths, wrapped text and final width and height,
    * writing them into the per-item arrays and itemBounds.
    */
   private void measureItems(int iconWidth, int iconHeight, boolean measureOnly) {
      for(int index = 0; index < this.itemCount; ++index) {
         TextStyle font = this.getItemFont(index);
         int lineHeight = font.getLineHeight();
         int pad = itemPadding();
         int prefixWidth = 0;
         int prefixHeight = 0;
         // Modes 1 and 3 size the icon from the item's first image or its current sprite track;
         // mode 0 uses the shared icon column passed in.
         if (this.layoutMode != 0) {
            if (this.itemImages[index] != null) {
               prefixWidth = this.itemImages[index][0].getWidth() + (pad << 1);
               prefixHeight = this.itemImages[index][0].getHeight();
            } else if (this.itemSprites[index] != null) {
               prefixWidth = this.itemSprites[index].getBoundRight() + (pad << 1);
               prefixHeight = this.itemSprites[index].getBoundBottom();
            }
         } else {
            prefixWidth = iconWidth;
            prefixHeight = iconHeight;
         }

         this.itemIconWidths[index] = prefixWidth;
         int rowWidth = 0;
         int itemHeight = prefixHeight;
         // Option items reserve the widest value icon plus the widest choice text, both padded,
         // before the label.
         if (this.itemTypes[index] == 5) {
            int valueIconWidth = 0;
            Image[] images;
            if ((images = this.optionImages[index]) != null) {
               for(int j = 0; j < images.length; ++j) {
                  if (images[j] != null) {
                     valueIconWidth = Math.max(valueIconWidth, images[j].getWidth() + (pad << 1));
                  }
               }
            }

            Animator sprite;
            if ((sprite = this.optionSprites[index]) != null) {
               for(int j = 0; j < sprite.getTrackCount(); ++j) {
                  sprite.setSequence(j, -2, true);
                  valueIconWidth = Math.max(valueIconWidth, sprite.getBoundRight() + (pad << 1));
               }
            }

            this.optionIconWidths[index] = valueIconWidth;
            int valueLabelWidth = 0;
            if (this.optionLabels[index] != null) {
               for(int j = 0; j < this.optionLabels[index].length; ++j) {
                  String value;
                  if ((value = this.optionLabels[index][j]) != null) {
                     valueLabelWidth = Math.max(valueLabelWidth, font.stringWidth(value));
                  }
               }

               valueLabelWidth += pad << 1;
            }

            this.optionLabelWidths[index] = valueLabelWidth;
            rowWidth = 0 + (valueIconWidth + valueLabelWidth);
         }

         int wrapIconWidth = 0;
         int iconLines = 0;
         // In mode 1 the icon is placed beside the first lines of text; a 30-pixel image with
         // 13-pixel lines takes (30 - 1) / 13 + 1 = 3 lines.
         if (this.layoutMode == 1) {
            if (this.itemImages[index] != null) {
               wrapIconWidth = this.itemImages[index][0].getWidth() + (pad << 1);
               int imageHeight = this.itemImages[index][0].getHeight();
               iconLines = (imageHeight - 1) / (this.itemFontHeight + 1) + 1;
            } else if (this.itemSprites[index] != null) {
               wrapIconWidth = this.itemSprites[index].getBoundRight() + (pad << 1);
               iconLines = (this.itemSprites[index].getBoundBottom() - 1) / (this.itemFontHeight + 1) + 1;
            }

            this.itemVisibleLines[index] = iconLines;
         } else if (this.layoutMode == 0) {
            rowWidth += prefixWidth;
         }

         String[] lines = this.itemWrappedLines[index];
         String label = this.itemLabels[index];
         // In styles 8 and 9 an option item is measured by its widest choice text instead of its
         // label.
         if ((this.style == 8 || this.style == 9) && this.itemTypes[index] == 5) {
            int widest = 0;
            int widestIndex = 0;
            String[] values = this.optionLabels[index];

            for(int j = 0; j < values.length; ++j) {
               if (font.stringWidth(values[j]) > widest) {
                  widest = font.stringWidth(values[j]);
                  widestIndex = j;
               }
            }

            label = values[widestIndex];
         }

         if (label != null) {
            // Inside this branch layoutMode is never 0, so wrapping always measures with itemFont;
            // the width left is content minus padding and the option value part.
            if (this.layoutMode != 0) {
               wrapFont = this.layoutMode == 0 ? font : this.itemFont;
               lines = wrapText(label, this.contentWidth - (pad << 1) - rowWidth, wrapIconWidth, iconLines);
            } else {
               // Mode 0 rows keep their label on one line; drawItemText scrolls it as a marquee
               // when too wide.
               lines = new String[]{label};
            }
         }

         if (lines != null) {
            TextStyle textFont = this.itemFont;
            if (this.layoutMode == 0) {
               textFont = font;
            }

            int widest = 0;

            for(int j = 0; j < lines.length; ++j) {
               int lineWidth = textFont.stringWidth(lines[j]);
               if (j < iconLines) {
                  lineWidth += wrapIconWidth;
               }

               widest = Math.max(widest, lineWidth);
            }

            // The text box is capped to the content width left, so over-wide text is clipped or
            // scrolled when drawn.
            int textWidth = Math.min(widest, this.contentWidth - rowWidth - (pad << 1));
            this.itemTextWidths[index] = textWidth + (pad << 1);
            rowWidth += this.itemTextWidths[index];
            int textHeight;
            if (this.layoutMode != 0) {
               // Each wrapped line takes the font height plus one pixel of spacing.
               textHeight = this.itemFontHeight * lines.length + 1 * lines.length;
            } else {
               textHeight = lineHeight + 6;
            }

            itemHeight = Math.max(itemHeight, textHeight);
            // A full layout drops the raw label; the wrapped lines stored below are reused by
            // later layouts, so only measuring runs before it can wrap again.
            if (!measureOnly) {
               this.itemLabels[index] = null;
            }

            this.itemWrappedLines[index] = lines;
         } else if (this.itemImages[index] == null && this.itemSprites[index] == null) {
            itemHeight = 0;
         }

         if (this.layoutMode == 1 && lines == null) {
            rowWidth += prefixWidth;
         }

         // After a full layout option rows span the whole content width, so their value lines up
         // at the right edge.
         if (!measureOnly && this.itemTypes[index] == 5) {
            rowWidth = this.contentWidth;
         }

         if (this.layoutMode == 0 && itemHeight > 0) {
            itemHeight = this.rowHeight;
         }

         this.itemBounds[index * 4 + 2] = rowWidth;
         this.itemBounds[index * 4 + 3] = itemHeight;
         // In style 9 an option row takes its height from the marker sprite's handle; types 0, 4,
         // 5 and 7 elsewhere take the height of the highlight bar sprite, and type 0 also resets
         // the row height to it.
         if (this.style == 9 && this.itemTypes[index] == 5 && itemHeight != 0) {
            Animator marker;
            if ((marker = ResourceCache.getInstance().getResource(458803)) != null) {
               this.itemBounds[index * 4 + 3] = marker.getHandle(5).height;
            }
         } else if (itemHeight != 0 && (this.itemTypes[index] == 0 || this.itemTypes[index] == 7 || this.itemTypes[index] == 4 || this.itemTypes[index] == 5)) {
            this.itemBounds[index * 4 + 3] = ResourceCache.getInstance().getResource(655398).getBoundBottom();
            if (this.itemTypes[index] == 0) {
               this.rowHeight = ResourceCache.getInstance().getResource(655398).getBoundBottom();
            }
         }
      }

   }

   /**
    * Runs the title marquee through the shared registers; the text area is the text box minus its
    * 4-pixel padding on each side.
    */
   private void updateTitle(int tick) {
      if (this.titleSprite != null) {
         this.titleSprite.advance(tick);
      }

      String[] lines = null;
      if (this.titleLines != null) {
         lines = this.titleLines;
      }

      if (lines != null) {
         this.marqueeTimer = this.titleScrollTimer;
         this.marqueeOffset = this.titleScrollOffset;
         this.marqueeDirection = this.titleScrollDirection;
         this.advanceMarquee(tick, this.titleFont.stringWidth(lines[0]), this.titleTextWidth - 8);
         this.titleScrollOffset = this.marqueeOffset;
         this.titleScrollDirection = this.marqueeDirection;
         this.titleScrollTimer = this.marqueeTimer;
      }

   }

   /**
    * Advances the item's sprites, and runs the marquee only for the selected item's first line,
    * measured with its own font.
    */
   private void updateItemScroll(int index, int tick) {
      if (this.itemSprites[index] != null && this.itemSprites[index] != null) {
         this.itemSprites[index].advance(tick);
      }

      if (this.optionSprites != null && this.optionSprites[index] != null) {
         this.optionSprites[index].advance(tick);
      }

      if (index == this.selectedIndex && this.itemWrappedLines[index] != null) {
         this.marqueeTimer = this.labelScrollTimer;
         String[] lines;
         if ((lines = this.itemWrappedLines[index]) != null) {
            this.marqueeOffset = this.labelScrollX;
            this.marqueeDirection = this.labelScrollDir;
            int textWidth = this.getItemFont(index).stringWidth(lines[0]);
            int pad = itemPadding();
            this.advanceMarquee(tick, textWidth, this.itemTextWidths[index] - (pad << 1));
            this.labelScrollX = this.marqueeOffset;
            this.labelScrollDir = this.marqueeDirection;
         }

         this.labelScrollTimer = this.marqueeTimer;
      }

   }

   // Moves the shared marquee state back and forth over text wider than its area.
   private void advanceMarquee(int tick, int textWidth, int areaWidth) {
      // Steps one pixel every 40 ticks between -25 and overflow + 25; since drawing clamps to
      // 0..overflow, the ends act as pauses: with overflow 30, each pause lasts 25 * 40 = 1000
      // ticks.
      int overflow;
      if ((overflow = textWidth - areaWidth) <= 0) {
         this.marqueeOffset = 0;
      } else {
         int limit = overflow + 25;
         this.marqueeTimer -= tick;

         // A long tick can make several steps in one call.
         while(this.marqueeTimer < 0) {
            if (this.marqueeDirection == 1) {
               ++this.marqueeOffset;
            } else {
               --this.marqueeOffset;
            }

            if (this.marqueeOffset > limit) {
               this.marqueeOffset = limit;
               this.marqueeDirection = 0;
            } else if (this.marqueeOffset < -25) {
               this.marqueeOffset = -25;
               this.marqueeDirection = 1;
            }

            this.marqueeTimer += 40;
         }

      }
   }

   private void drawTitleBar(Graphics g, int x, int y, int width, int height) {
      fillGradient(g, x, y, width, height, this.titleGradientStart, this.titleGradientEnd, 2);
   }

   private void drawBackground(Graphics g, int x, int y, int width, int height) {
      fillGradient(g, x, y, width, height, this.gradientStart, this.gradientEnd, 2);
   }

   /**
    * Draws a 4-pixel border inside the given rectangle: white lines at 0, 1 and 3 pixels in and
    * the background start colour at 2, with the caller's clip restored.
    */
   private void drawFrame(Graphics g, int x, int y, int width, int height) {
      int oldX = g.getClipX();
      int oldY = g.getClipY();
      int oldWidth = g.getClipWidth();
      int oldHeight = g.getClipHeight();
      g.setClip(x, y, width, height);
      g.setColor(255, 255, 255);
      g.drawRect(x, y, width - 1, height - 1);
      g.drawRect(x + 1, y + 1, width - 3, height - 3);
      g.drawRect(x + 3, y + 3, width - 7, height - 7);
      g.setColor(this.gradientStart);
      g.drawRect(x + 2, y + 2, width - 5, height - 5);
      g.setClip(oldX, oldY, oldWidth, oldHeight);
   }

   /**
    * -2 stands for the title in drawItemContent and drawItemText.
    */
   private void drawTitle(Graphics g, int x, int y, int height) {
      int width = this.titleTextWidth;
      int iconWidth = this.titleIconWidth;
      this.drawItemContent(g, -2, x, y, iconWidth, height);
      this.drawItemText(g, -2, x + iconWidth, y, width, height);
   }

   /**
    * Draws one row: highlight bars first, then, unless blinking hides it, icon, text and option
    * value; ox is the widget's left edge, used to place the bars over the full content width.
    */
   private void drawItem(Graphics g, int index, int x, int y, int width, int height, int ox) {
      int textWidth = this.itemTextWidths[index];
      int prefixWidth = this.itemIconWidths[index];
      // In mode 1 drawItemText indents the first lines by the icon, so text starts at the row's x.
      if (this.layoutMode == 1 && textWidth > 0) {
         prefixWidth = 0;
      } else if (this.layoutMode == 0 && index == this.selectedIndex) {
         Animator left = ResourceCache.getInstance().getResource(655393);
         Animator middle = ResourceCache.getInstance().getResource(655398);
         Animator right = ResourceCache.getInstance().getResource(655396);
         left.paint(g, ox + this.contentX + left.getBoundRight(), y + (height >> 1));
         right.paint(g, ox + this.contentX + this.contentWidth - left.getBoundRight(), y + (height >> 1));
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         g.setClip(ox + this.contentX + left.getBoundRight(), y, this.contentWidth - left.getBoundRight() - right.getBoundRight(), height);

         for(int tileX = ox + this.contentX + left.getBoundRight(); tileX <= ox + this.contentX + this.contentWidth - left.getBoundRight(); tileX += middle.getBoundRight()) {
            middle.paint(g, tileX, y + (height >> 1));
         }

         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }

      // Styles 8 and 9 draw a similar bar behind unselected rows that are not option items.
      if ((this.style == 8 || this.style == 9) && this.itemTypes[index] != 5 && index != this.selectedIndex && height != 0) {
         Animator left = ResourceCache.getInstance().getResource(655388);
         Animator mid = ResourceCache.getInstance().getResource(655389);
         Animator right = ResourceCache.getInstance().getResource(655399);
         left.paint(g, ox + this.contentX + left.getBoundRight(), y + (height >> 1));
         right.paint(g, ox + this.contentX + this.contentWidth - left.getBoundRight(), y + (height >> 1));
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         g.setClip(ox + this.contentX + left.getBoundRight(), y, this.contentWidth - left.getBoundRight() - right.getBoundRight(), height);

         for(int tileX = ox + this.contentX + left.getBoundRight(); tileX <= ox + this.contentX + this.contentWidth - left.getBoundRight(); tileX += mid.getBoundRight()) {
            mid.paint(g, tileX, y + (height >> 1));
         }

         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }

      // During the hidden part of a blink pattern the bars stay but the content is skipped.
      if (this.isBlinkOff(index)) {
         return;
      }

      int iconX = x;
      int textX = x + prefixWidth;
      // Right alignment in mode 0 puts the icon after the text at the row's right end; in other
      // modes the icon goes to the right edge and the text starts at x.
      if ((this.alignment & 4) != 0) {
         if (this.layoutMode == 0) {
            textX = x + width - textWidth - prefixWidth;
            iconX = textX + textWidth;
         } else {
            textX = x;
            iconX = x + width - this.itemIconWidths[index];
         }
      }

      this.drawItemContent(g, index, iconX, y, this.itemIconWidths[index], height);
      // Styles 8 and 9 draw only the value of an option item, not its label.
      if (this.style != 8 && this.style != 9 || this.itemTypes[index] != 5) {
         this.drawItemText(g, index, textX, y + 1, textWidth, height);
      }

      if (this.itemTypes[index] == 5) {
         this.drawOptionValue(g, index, x, y, width, height);
      }

   }

   private void drawItemContent(Graphics g, int index, int x, int y, int width, int height) {
      boolean isTitle = index == -2;
      int clipX = 0;
      int clipY = 0;
      int clipWidth = 0;
      int clipHeight = 0;
      // The title icon may reach outside the title bar, so the clip is widened to the whole canvas
      // and restored at the end.
      if (isTitle) {
         clipX = g.getClipX();
         clipY = g.getClipY();
         clipWidth = g.getClipWidth();
         clipHeight = g.getClipHeight();
         g.setClip(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
      }

      int frame;
      // Icon frame: 0 normal, 1 selected, 2 for a non-zero state, and 3 for an option item on
      // choice 0; mode 1 and the title always use frame 0, and itemImages[index] must have that
      // many images.
      if (!isTitle && this.layoutMode != 1) {
         if (this.itemStates[index] == 0) {
            frame = this.selectedIndex == index ? 1 : 0;
         } else {
            frame = 2;
         }

         if (this.itemTypes[index] == 5 && this.optionIndexes[index] == 0) {
            frame = 3;
         }
      } else {
         frame = 0;
      }

      Image img = null;
      if (isTitle) {
         img = this.titleIcon;
      } else if (this.itemImages[index] != null) {
         img = this.itemImages[index][frame];
      }

      if (img != null) {
         int imgX = x + (width - img.getWidth() >> 1);
         int imgY = y;
         // In mode 1 an icon beside more lines than it spans is centered on those lines: 3 lines
         // of 13 pixels give 38, so a 30-pixel image moves down 4; other icons stay at the top.
         if (!isTitle && this.layoutMode != 0) {
            if (this.itemWrappedLines[index] != null && this.itemWrappedLines[index].length > this.itemVisibleLines[index]) {
               int linesHeight = this.itemVisibleLines[index] * (this.itemFontHeight + 1) - 1;
               if (img.getHeight() > linesHeight) {
                  ++linesHeight;
               }

               imgY += linesHeight - img.getHeight() >> 1;
            }
         } else {
            imgY += height - img.getHeight() >> 1;
         }

         // Anchor 20 is TOP|LEFT in MIDP Graphics.
         g.drawImage(img, imgX, imgY, 20);
      }

      Animator sprite;
      if (isTitle) {
         sprite = this.titleSprite;
      } else {
         sprite = this.itemSprites[index];
      }

      if (sprite != null) {
         // The track is switched only on change, so the current animation is not restarted every
         // frame.
         if (frame != sprite.getIndex()) {
            sprite.setSequence(frame, -2, true);
         }

         int spriteX = x + (width - sprite.getBoundRight() >> 1);
         int spriteY = y;
         if (!isTitle && this.layoutMode != 0) {
            if (this.itemWrappedLines[index] != null && this.itemWrappedLines[index].length > this.itemVisibleLines[index]) {
               int linesHeight = this.itemVisibleLines[index] * (this.itemFontHeight + 1) - 1;
               if (sprite.getBoundBottom() > linesHeight) {
                  ++linesHeight;
               }

               spriteY += linesHeight - sprite.getBoundBottom() >> 1;
            }
         } else {
            spriteY += height - sprite.getBoundBottom() >> 1;
         }

         sprite.paint(g, spriteX + sprite.getBoundLeft(), spriteY + sprite.getBoundTop());
      }

      if (isTitle) {
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }

   }

   /**
    * Draws wrapped lines for mode-1 items and a single, possibly scrolled line for rows and the
    * title; the title uses fixed 4-pixel padding.
    */
   private void drawItemText(Graphics g, int index, int x, int y, int width, int height) {
      int pad = 4;
      String[] lines;
      if (index == -2) {
         lines = this.titleLines;
      } else {
         pad = itemPadding();
         lines = this.itemWrappedLines[index];
      }

      if (lines != null) {
         int textX = x + pad;
         int lineHeight = this.itemFontHeight;
         TextStyle font = this.itemFont;
         if (index == -2) {
            lineHeight = this.titleFontHeight;
            font = this.titleFont;
         } else if (this.layoutMode == 0) {
            lineHeight = (font = this.getItemFont(index)).getLineHeight();
         }

         if (index != -2 && this.layoutMode == 1) {
            int step = lineHeight + 1;
            int top = y;
            int clipY = g.getClipY();
            int clipHeight = g.getClipHeight();
            int startLine = 0;
            if (top < clipY) {
               startLine = (clipY - top) / step;
            }

            int remaining = clipY + clipHeight - (top + startLine * step);
            // Lines up to the clip bottom, rounded up so a partly visible line is drawn, and never
            // past the last line.
            int endLine = Math.min(startLine + (remaining == 0 ? 0 : (remaining - 1) / step + 1), this.itemWrappedLines[index].length);
            int iconWidth = 0;
            int iconLines = 0;
            if (this.layoutMode == 1) {
               iconWidth = this.itemIconWidths[index];
               iconLines = this.itemVisibleLines[index];
            }

            int align = this.alignment;

            for(int i = startLine; i < endLine; ++i) {
               String line = this.itemWrappedLines[index][i];
               int lineX = textX;
               int lineY = top + step * i;
               // Lines beside the icon are indented by its width, or, when right-aligned, end
               // before it.
               if (i < iconLines) {
                  if ((align & 4) != 0) {
                     lineX += width - font.stringWidth(line) - pad - iconWidth;
                  } else {
                     lineX += iconWidth;
                  }
               } else if ((align & 1) != 0) {
                  lineX += (width - font.stringWidth(line) >> 1) - pad;
               } else if ((align & 4) != 0) {
                  lineX += width - font.stringWidth(line) - pad;
               }

               font.drawText(g, line, lineX, lineY, 20);
            }
         } else {
            // Single line, vertically centered; if wider than its box, the clip is narrowed to the
            // box and the text shifted left by the marquee offset.
            int textY = y + (height - lineHeight >> 1);
            int textWidth = font.stringWidth(lines[0]);
            boolean fits = textWidth <= width - pad * 2;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            if (!fits) {
               int clipRight = clipX + clipWidth;
               int clipBottom = clipY + clipHeight;
               int left = Math.max(clipX, textX);
               int top = Math.max(clipY, y);
               // Intersects the caller's clip with the text box; the max calls keep width and
               // height from going negative.
               g.setClip(left, top, Math.max(left, Math.min(clipRight, textX + (width - pad * 2))) - left, Math.max(top, Math.min(clipBottom, y + height)) - top);
               if (index == -2) {
                  if (this.titleScrollOffset >= 0) {
                     // A negative offset leaves the text unshifted and a large one stops at the
                     // overflow, which gives the marquee its pauses.
                     textX -= Math.min(textWidth - (this.titleTextWidth - (pad << 1)), this.titleScrollOffset);
                  }
               } else if (index == this.selectedIndex && this.labelScrollX >= 0) {
                  textX -= Math.min(textWidth - (this.itemTextWidths[index] - (pad << 1)), this.labelScrollX);
               }
            }

            font.drawText(g, lines[0], textX, textY, 20);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
         }
      }

   }

   private static int itemPadding() {
      return 4;
   }

   /**
    * Draws the current choice: its icon centered in the value icon box at the row's right end
    * (left edge when right-aligned), then its text, or the style 8 and 9 forms.
    */
   private void drawOptionValue(Graphics g, int index, int x, int y, int width, int height) {
      int pad = itemPadding();
      int labelWidth = this.optionLabelWidths[index];
      int iconWidth = this.optionIconWidths[index];
      int valueX = x + width - labelWidth - iconWidth;
      if ((this.alignment & 4) != 0) {
         valueX = x;
      }

      int choice = this.optionIndexes[index];
      if (this.optionImages[index] != null) {
         Image image;
         // Anchor 3 is HCENTER|VCENTER, so the image is centered on that point.
         if ((image = this.optionImages[index][choice]) != null) {
            g.drawImage(image, valueX + (iconWidth >> 1), y + (height >> 1), 3);
         }
      } else if (this.optionSprites[index] != null) {
         Animator sprite = this.optionSprites[index];
         if (choice != sprite.getIndex()) {
            sprite.setSequence(choice, -2, true);
         }

         sprite.paint(g, valueX + sprite.getBoundLeft() + (iconWidth - sprite.getBoundRight() >> 1), y + sprite.getBoundTop() + (height - sprite.getBoundBottom() >> 1));
      }

      if (this.optionLabels[index] != null) {
         TextStyle font = this.getItemFont(index);
         int lineHeight = font.getLineHeight();
         String value;
         if (choice < this.optionLabels[index].length && (value = this.optionLabels[index][choice]) != null) {
            // Style 8 draws the choice between caps; text wider than the space between them
            // scrolls left one pixel per 40 ticks, waits 2000 ticks at each end and scrolls back,
            // so overflow 20 takes 800 ticks each way.
            if (this.style == 8) {
               int clipX = g.getClipX();
               int clipY = g.getClipY();
               int clipWidth = g.getClipWidth();
               int clipHeight = g.getClipHeight();
               Animator leftCap = ResourceCache.getInstance().getResource(655392);
               Animator rightCap = ResourceCache.getInstance().getResource(655400);
               int leftX = x + leftCap.getBoundRight();
               int rightX = x + width - leftCap.getBoundRight();
               int innerWidth = rightX - leftX;
               int innerX = leftX;
               g.setClip(innerX, y, innerWidth, height);
               int textY = y + (height - lineHeight >> 1);
               if (font.stringWidth(value) > innerWidth) {
                  int overflow = font.stringWidth(value) - innerWidth;
                  switch(this.optionScrollState) {
                  case -1:
                     if (this.optionScrollOffset == 0) {
                        this.optionScrollState = 0;
                     } else if (this.sprite8Tick > this.optionScrollTick + 40) {
                        ++this.optionScrollOffset;
                        this.optionScrollTick = this.sprite8Tick;
                     }
                     break;
                  case 0:
                     if (this.sprite8Tick > this.optionScrollTick + 2000) {
                        if (this.optionScrollOffset == 0) {
                           this.optionScrollState = 1;
                        } else if (this.optionScrollOffset == -overflow) {
                           this.optionScrollState = -1;
                        }

                        this.optionScrollTick = this.sprite8Tick;
                     }
                     break;
                  case 1:
                     if (this.optionScrollOffset == -overflow) {
                        this.optionScrollState = 0;
                     } else if (this.sprite8Tick > this.optionScrollTick + 40) {
                        --this.optionScrollOffset;
                        this.optionScrollTick = this.sprite8Tick;
                     }
                     break;
                  default:
                     break;
                  }

                  font.drawText(g, value, innerX + this.optionScrollOffset, textY, 20);
               } else {
                  // Anchor 17 is TOP|HCENTER, centering the text on the row.
                  font.drawText(g, value, x + (width >> 1), textY, 17);
               }

               g.setClip(clipX, clipY, clipWidth, clipHeight);
               leftCap.paint(g, leftX, y + (height >> 1));
               rightCap.paint(g, rightX, y + (height >> 1));
               return;
            }

            if (this.style == 9) {
               // In style 9, choices 1 to 8 each show a marker sprite beside the text; choice 0
               // and any higher choice, which have no marker, show text only.
               if (this.optionIndexes[index] == 0 || this.optionIndexes[index] > 8) {
                  font.drawText(g, value, x + (width >> 1), y + (height - lineHeight >> 1), 17);
                  return;
               }

               Animator marker = null;
               switch(this.optionIndexes[index]) {
               case 1:
                  marker = ResourceCache.getInstance().getResource(458803);
                  break;
               case 2:
                  marker = ResourceCache.getInstance().getResource(458802);
                  break;
               case 3:
                  marker = ResourceCache.getInstance().getResource(458804);
                  break;
               case 4:
                  marker = ResourceCache.getInstance().getResource(458805);
                  break;
               case 5:
                  marker = ResourceCache.getInstance().getResource(524318);
                  break;
               case 6:
                  marker = ResourceCache.getInstance().getResource(524316);
                  break;
               case 7:
                  marker = ResourceCache.getInstance().getResource(524314);
                  break;
               case 8:
                  marker = ResourceCache.getInstance().getResource(524313);
                  break;
               default:
                  break;
               }

               // The marker is set to the widget's style-9 clock and drawn right of center, with
               // the text moved left by the same handle width.
               marker.seekTo(this.sprite9Tick);
               marker.paint(g, x + (width >> 1) + marker.getHandle(5).width, y + (height >> 1));
               font.drawText(g, value, x + (width >> 1) - marker.getHandle(5).width, y + (height - lineHeight >> 1), 17);
               Animator leftCap = ResourceCache.getInstance().getResource(655392);
               Animator rightCap = ResourceCache.getInstance().getResource(655400);
               leftCap.paint(g, x + leftCap.getBoundRight(), y + (height >> 1));
               rightCap.paint(g, x + width - leftCap.getBoundRight(), y + (height >> 1));
               return;
            }

            // Default form: the choice text follows its icon after the padding.
            font.drawText(g, value, valueX + iconWidth + pad, y + (height - lineHeight >> 1), 20);
         }
      }

   }

   /**
    * Paints the selected child in the content rectangle, then, when switching is possible, the
    * side arrows centered vertically beside it.
    */
   private void drawSubMenus(Graphics g, int x, int y) {
      if (this.selectedIndex != -1) {
         MenuWidget sub = this.subMenus[this.selectedIndex];
         g.setClip(x + this.contentX, y + this.contentY, this.contentWidth, this.viewHeight);
         sub.paintAt(g, x + this.contentX, y + this.contentY);
      }

      if (this.hasSubMenus) {
         g.setClip(x + this.contentX - leftPanelWidth, y + this.contentY, this.contentWidth + leftPanelWidth + rightPanelWidth, this.viewHeight);
         int leftCenterX = x + this.contentX - leftPanelWidth + (leftPanelWidth >> 1);
         int rightCenterX = x + this.contentX + this.contentWidth + rightPanelWidth - leftPanelWidth + (leftPanelWidth >> 1);
         int centerY = y + this.contentY + (this.viewHeight >> 1);
         int leftX = leftCenterX - (optionLeftSprite.getBoundRight() >> 1);
         int leftY = centerY - (optionLeftSprite.getBoundBottom() >> 1);
         optionLeftSprite.paint(g, leftX + optionLeftSprite.getBoundLeft(), leftY + optionLeftSprite.getBoundTop());
         int rightX = rightCenterX - (optionRightSprite.getBoundRight() >> 1);
         int rightY = centerY - (optionRightSprite.getBoundBottom() >> 1);
         optionRightSprite.paint(g, rightX + optionRightSprite.getBoundLeft(), rightY + optionRightSprite.getBoundTop());
      }

   }

   /**
    * Clears the canvas soft keys and shows this widget's again, hiding the activation key when the
    * selected item's state is 1; mode 1 also scrolls back to the top, and mode 3 resets the
    * selected child instead.
    */
   private void resetState() {
      MainCanvas.clearSoftKeys();
      int state;
      if (this.layoutMode == 3) {
         if (this.selectedIndex != -1) {
            this.subMenus[this.selectedIndex].reset();
         }
      } else {
         state = 0;
         if (this.itemStates != null && this.selectedIndex < this.itemStates.length && this.selectedIndex != -1) {
            state = this.itemStates[this.selectedIndex];
         }

         if (this.softKeys[0] != -1 && state != 1) {
            MainCanvas.setSoftKeys(this.softKeys[0], 0);
         }

         if (this.softKeys[1] != -1) {
            MainCanvas.setSoftKeys(this.softKeys[1], 0);
         }

         if (this.layoutMode == 1) {
            this.scrollOffset = 0;
         }

         this.labelScrollTimer = 0;
      }

      if (this.layoutMode == 3 && this.hasSubMenus) {
         optionLeftSprite.setSequence(0, -1, true);
         optionRightSprite.setSequence(0, -1, true);
      }

   }

   /**
    * Cyclic search after index, checking at most itemCount slots, index itself last; with 5 slots,
    * index 4 tries 0 first, -1 starts at 0, and -1 comes back if none is selectable.
    */
   private int nextSelectable(int index) {
      if (this.itemCount == 0) {
         return -1;
      } else {
         int count = this.itemCount;

         do {
            index = (index + 1) % this.itemCount;
            if (count <= 0) {
               return -1;
            }

            --count;
         } while(!this.isSelectable(index));

         return index;
      }
   }

   /**
    * Cyclic search before index; -1 is treated as 0, so the search starts at the last slot.
    */
   private int previousSelectable(int index) {
      if (this.itemCount == 0) {
         return -1;
      } else {
         if (index == -1) {
            index = 0;
         }

         int count = this.itemCount;

         do {
            index = (index + this.itemCount - 1) % this.itemCount;
            if (count <= 0) {
               return -1;
            }

            --count;
         } while(!this.isSelectable(index));

         return index;
      }
   }

   private boolean isSelectable(int index) {
      return this.itemTypes[index] == 0 || this.itemTypes[index] == 5 || this.itemTypes[index] == 7;
   }

   // Splits text into lines no wider than maxWidth; the first maxLines lines leave room for an icon.
   private static String[] wrapText(String text, int maxWidth, int reserve, int maxLines) {
      char[] breakChars = new char[]{'.', '/'};
      int lineWidth = maxWidth - wrapFont.getShadowSize();
      int start = 0;
      int end = 0;
      int length = text.length();
      Vector vector = new Vector();
      int lineCount = 0;
      // Empty text yields one empty line and skips the loop.
      if (text.length() == 0) {
         vector.addElement(text);
      }

      while(end < length) {
         if ((end = text.indexOf("\\n", start)) == -1) {
            end = length;
         }

         boolean lastLine = false;

         while(!lastLine) {
            int pos = start;
            int width = 0;
            int lastSpace = -1;
            int limit = lineWidth;
            // Only the first maxLines lines lose width to the icon.
            if (lineCount < maxLines) {
               limit -= reserve;
            }

            while(width <= limit && pos < end) {
               char ch = text.charAt(pos);
               width += wrapFont.charWidth(ch);
               ++pos;
               if (ch == ' ') {
                  lastSpace = pos;
               }
            }

            // A line that fits ends the segment; otherwise it breaks at the last space, dropping
            // the space, or after the last '.' or '/', or one character before the overflow.
            if (pos == end && width <= limit) {
               lastLine = true;
            } else if (lastSpace != -1) {
               pos = lastSpace - 1;
            } else {
               --pos;
               boolean found = false;

               for(int i = pos; i > start && !found; --i) {
                  char ch = text.charAt(i);
                  int k = breakChars.length;

                  while(--k >= 0 && !found) {
                     if (ch == breakChars[k]) {
                        pos = i + 1;
                        found = true;
                     }
                  }
               }
            }

            vector.addElement(text.substring(start, pos));
            ++lineCount;
            // Skips the two-character line marker after the last line of a segment, or the space
            // the line broke at.
            if (lastLine && pos < length) {
               pos += 2;
            } else if (lastSpace != -1) {
               ++pos;
            }

            start = pos;
         }
      }

      String[] result = new String[vector.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (String)vector.elementAt(i);
      }

      // Reset so that each caller must set wrapFont again before the next call.
      wrapFont = null;
      return result;
   }

   /**
    * Clears every slot, releasing item and option sprites and child menus recursively, then the
    * title sprite; the shared arrow sprites are left alone.
    */
   public final void release() {
      int i;
      if (this.itemTypes != null) {
         for(i = 0; i < this.itemCount; ++i) {
            this.clearItem(i);
         }
      }

      if (this.titleSprite != null) {
         this.titleSprite.release();
      }

   }

   /**
    * pattern holds durations in ticks, alternating shown and hidden, starting with shown.
    */
   public final void setItemPattern(int index, int[] pattern) {
      if (this.itemPatterns == null) {
         this.itemPatterns = new int[this.itemCount][];
      }

      this.itemPatterns[index] = pattern;
   }

   /**
    * Finds where the widget clock falls in the pattern cycle; with {500, 250} a clock value modulo
    * 750 below 500 shows the item and the rest hides it.
    */
   private boolean isBlinkOff(int index) {
      if (this.itemPatterns == null) {
         return false;
      } else {
         int[] p = this.itemPatterns[index];
         if (p == null) {
            return false;
         } else {
            int tot = 0;

            for(int i = 0; i < p.length; ++i) {
               tot += p[i];
            }

            tot = this.tickCounter % tot;
            int sum = 0;

            for(int i = 0; i < p.length; ++i) {
               sum += p[i];
               if (tot < sum) {
                  if ((i & 1) == 1) {
                     return true;
                  }

                  return false;
               }
            }

            return false;
         }
      }
   }

   /**
    * Ends mode-1 smooth scrolling without waiting for a key release.
    */
   public final void stopScroll() {
      this.scrollDirection = 0;
   }
}
