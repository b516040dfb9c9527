/*
 * Runs a carousel of link slides plus two message panels. start loads a four-row id table, builds
 * one URL per region from a delimited string and optional app properties, then createPanels keeps
 * only the regions with a URL and builds one MenuWidget slide for each. Once start has run,
 * update, paint and handleKey share the static index and selectedIndex state: 0 or more selects a
 * slide, and -1 or -2 selects one of the two panels. update returns 0 while running, 1 once a link
 * opened and 2 when the user leaves. A nonzero result drops the widgets and images.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AdBanner implements Runnable
{
    /**
     * Widget last shown and reset by update. It is compared with the widget that index asks for,
     * so a change of index takes effect on the next update call.
     */
    private static  MenuWidget current;
    
    /**
     * One slide per region with a URL, in region order; slide k matches urls[k].
     */
    private static MenuWidget[] slides;

    /**
     * URL of the slide chosen last; run also reads it.
     */
    private static String currentUrl;
    
    /**
     * The index that current was shown for. paint and update branch on this rather than on index,
     * which handleKey may already have moved.
     */
    private static int selectedIndex;
    /**
     * Requested view: 0 or more is a slide, -1 is confirmPanel and -2 is cancelPanel.
     */
    private static int index;
    /**
     * Slide to go back to when the -2 panel closes.
     */
    private static int savedIndex;
    
    /**
     * Sum of every dt passed to update; drives the arrow animation in paint.
     */
    public static int frameTicks;

    /**
     * Compacted URLs parallel to slides; an entry may be "nolink".
     */
    private static String[] urls;
    // LCDUI panels representing the different dialog/menu states
    private static MenuWidget confirmPanel;
    private static MenuWidget cancelPanel;
    /**
     * Loaded only when there is more than one slide, and paint uses them only then.
     */
    private static Image leftArrow;
    private static Image rightArrow;
    
    // Event id that means the user wants to follow the current link.
    private static int mode;
    /**
     * Four rows of ids with one column per region, filled by loadTable. Per start's use: row 0
     * item texts, 1 headings, 2 item images, 3 heading images.
     */
    private static int[][] tableData;

    /**
     * Count of regions with a non-null URL. More than one turns on the side arrows and the
     * reserved margin.
     */
    private static int activeCount;
    
    /**
     * Advances the view by one frame. Returns 0 to keep going, 1 after GameMidlet.openUrl returned
     * true for the chosen link, or 2 when the user leaves or there are no URLs.
     */
    public static int update(int dt)
    {
        GameMidlet.skipFrameTiming();

        int result = 0;
        frameTicks += dt;

        // With no slides at all the banner ends at once, and nothing is cleared in this case.
        if(urls.length == 0)
        {
            return 2;
        }
        
        MenuWidget widget = null;
        if(index >= 0)
        {
            widget = slides[index];
        }
        else
        {
            // A negative index picks a panel; any other negative value leaves widget null.
            if(index == -1)
            {
                widget = confirmPanel;    
            }
            else if(index == -2)
            {
                widget = cancelPanel;
            }
        }
        
        // A new widget is only reset here and gets no update call this frame, so its first event
        // can come a frame later at the earliest.
        if(current == null || current != widget)
        {
            selectedIndex = index;
            
            current = widget;
            current.reset();
        }
        else
        {
            int[] event;
            // A non-null event means the widget finished; element 1 holds the soft key id it ended
            // with.
            if((event = current.update(dt)) != null)
            {
                // User is finished
                if(selectedIndex >= 0)
                {
                    // mode is the modeID given to createPanels, 34 when called from start, which
                    // sits on soft key 0 of each slide.
                    if(event[1] == mode)
                    {
                        currentUrl = urls[selectedIndex];
                        // A "nolink" slide shows the -2 panel and remembers the slide, so closing
                        // that panel returns to it.
                        if(currentUrl.equals("nolink"))
                        {
                            savedIndex = selectedIndex;
                            index = -2;
                        }
                        else
                        {
                            // If the call fails, the -1 panel is shown; from there any event ends
                            // with 2.
                            if(GameMidlet.openUrl(currentUrl))
                            {
                                result = 1;
                            }
                            else
                            {
                                index = -1;
                            }
                        }
                    }
                    else
                    {
                        // User cancelled
                        result = 2;
                    }
                }
                else
                {
                    // Closing the -2 panel goes back to the saved slide; closing the -1 panel ends
                    // the banner.
                    if(selectedIndex == -2)
                    {
                        index = savedIndex;
                    }
                    else
                    {
                        result = 2;
                    }
                }
            }
        }

        // Any final result resets both indices to slide 0 and drops widgets and arrows while urls
        // and tableData stay. start must run again before update is next called.
        if(result != 0)
        {
            selectedIndex = 0;
            index = 0;

            MainCanvas.clearSoftKeys();

            current = null;
            slides = null;

            confirmPanel = null;
            cancelPanel = null;

            leftArrow = null;
            rightArrow = null;
        }
        
        return result;
    }

    /**
     * Draws a showing panel at the origin. Otherwise it draws the current slide, shifted right by
     * the arrow margin, plus two bobbing arrows when there is more than one slide.
     */
    public static void paint(Graphics graphics)
    
    {
        if(selectedIndex < 0)
        {
            if(selectedIndex == -1)
            {
                confirmPanel.paintAt(graphics, 0, 0);
            }
            
            if(selectedIndex == -2)
            {
                cancelPanel.paintAt(graphics, 0, 0);
            }
        }
        else if(current != null)
        {
            int widgetOffsetX = 0;
            
            if(activeCount > 1)
            {
                // With both arrows 8 pixels wide the slide starts at x 13, inside a slide made 26
                // pixels narrower than the canvas by createPanels.
                widgetOffsetX = rightArrow.getWidth() + 5;
            }

            current.paintAt(graphics, widgetOffsetX, 0);
            
            if(selectedIndex > -1)
            {
                if(activeCount > 1)
                {
                    // Steps every 120 units of dt and cycles 0 to 4. For example, frameTicks 480
                    // gives 4, putting the left arrow at x 1 and the right arrow 4 pixels further
                    // right, so both move outward together.
                    int yOffset = (frameTicks / 120) % 5;
                    
                    // Anchor 6 is VCENTER|LEFT and 10 below is VCENTER|RIGHT, so each arrow is
                    // centred vertically at its edge.
                    graphics.drawImage(leftArrow,
                        5 - yOffset,
                        MainCanvas.getCanvasHeight() / 2,
                        6);
                    
                    graphics.drawImage(rightArrow,
                        MainCanvas.getCanvasWidth() - 5 + yOffset,
                        MainCanvas.getCanvasHeight() / 2,
                        10);
                }
            }
        }
    }
    
    /**
     * Moves between slides on keys 52 and 54 (the Canvas KEY_NUM4 and KEY_NUM6 values), wrapping
     * at both ends, then passes every key to the current widget. The parameter mode hides the
     * static field here; only mode 0 is translated by mapGameKey, so other modes never change the
     * slide.
     */
    public static void handleKey(int code, int mode)
    {
        if(current != null)
        {
            if(slides != null)
            {
                int key = 0;
                if(mode == 0)
                {
                    key = MainCanvas.mapGameKey(code);
                }
                
                // Only while a slide is showing. The new index is picked up by the next update,
                // which resets the new slide.
                if(selectedIndex >= 0)
                {
                    if(key == 52)
                    {
                        index--;
                        // Wraps: with 3 slides, going back from 0 gives 2.
                        if(index < 0)
                        {
                            index = slides.length - 1;
                        }
                    }
                    else if(key == 54)
                    {
                        index++;
                        if(index > slides.length - 1)
                        {
                            index = 0;
                        }   
                    }
                }
            }
            
            current.handleKey(code, mode);
        }
    }
    
    /**
     * Opens currentUrl. When that fails, it asks for the -1 panel, which the next update shows.
     */
    public final void run()
    {
        // Attempt to open the URL; on failure show the panel at index -1.
        if( ! GameMidlet.openUrl(currentUrl))
        {
            index = -1;
        }
    }
    
    /**
     * Splits string resource 5 on "!.!" into one URL per region, fills in missing query
     * parameters, and lets an app property per region override it. A missing resource yields the
     * single entry "none", which is returned as a URL string.
     */
    private static String[] buildUrls()
    {
        String data;
        if((data = MainCanvas.getString(5)) == null)
        {
            return new String[] { "none" };
        }
        int count = 0;
        
        // Counts separators plus one. For "a!.!b" the search finds 1, jumps to 4, finds nothing
        // and stops at 2; an empty string gives 1.
        for(int i = 0; i <= data.length(); i += 3)
        {
            count++;
            if((i = data.indexOf("!.!", i)) == -1)
            {
                break;
            }
        }
        
        String[] urls = new String[count];

        int offset = 0;
        String langCode = MainCanvas.loadString(65547);

        for(int region = 0; region < count; region++)
        {
            int sep;
            // The last region runs to the end of the string.
            if((sep = data.indexOf("!.!", offset)) == -1)
            {
                sep = data.length();
            }
            
            // An empty region, such as between two adjacent separators, becomes "nolink".
            if(offset < sep)
            {
                String url = data.substring(offset, sep);
                
                // A null entry means the region gets no slide.
                if("none".equals(url))
                {
                    urls[region] = null;
                }
                else
                {
                    if("nolink".equals(url))
                    {
                        urls[region] = "nolink";
                    }
                    else
                    {
                        // Each parameter is appended, with a leading &, only when absent. car
                        // takes string 2 and lng the language string loaded above.
                        if(url.indexOf("aid=") == -1)
                        {
                            url += "&aid=YOUR_APP_ID";
                        }
                        
                        if(url.indexOf("clk=") == -1)
                        {
                            url += "&clk=0";
                        }
                        
                        if(url.indexOf("car=") == -1)
                        {
                            url += "&car=" + MainCanvas.getString(2);
                        }
                        
                        if(url.indexOf("lng=") == -1)
                        {
                            url += "&lng=" + langCode;
                        }
                        
                        urls[region] = url;
                    }
                }
            }
            else
            {
                urls[region] = "nolink";
            }

            String property;
            // A non-empty app property whose key ends with the region number replaces what the
            // string gave. After trimming, "none" or string 25 removes the region.
            if((property = MainCanvas.getAppProperty("DCHOC-GMG-" + region))
                    != null)
            {
                if(!property.equals(""))
                {
                    property = property.trim();
                    if(property.equals("none")
                            || property.equals(MainCanvas.getString(25)))
                    {
                        property = null;
                    }
                    urls[region] = property;
                }
            }

            // Skips past the three-character separator.
            offset = sep + 3;
        }

        return urls;
    }

    /**
     * Reads entry 196611 as a signed count byte followed by that many records of four ints,
     * storing field j of record i at tableData[j][i]. If reading fails after the count, the
     * remaining cells stay 0.
     */
    private static void loadTable()
    {
        byte[] bytes = MainCanvas.readEntry(196611);
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream in = new DataInputStream(bais);
        try
        {
            byte dataLength = in.readByte();

            tableData = new int[4][dataLength];

            for(int i = 0; i < dataLength; ++i)
            {
                for(int j = 0; j < 4; ++j)
                {
                    tableData[j][i] = in.readInt();
                }
            }

            in.close();
            bais.close();
        }
        catch(IOException e)
        {
            return;
        }
    }

    /**
     * Must run before update, paint or handleKey: it builds tableData, then the URLs, then every
     * slide and panel. Id 34 is defined here with text 65546 and is also the slide soft key that
     * update compares events against.
     */
    public static void start()
    {
        loadTable();
        MainCanvas.defineItem(34, 65546, null, 0);

        String[] urls2 = buildUrls();

        loadItems(
            tableData[1],
            tableData[3],
            tableData[0],
            tableData[2],
            urls2,
            34,
            5);
    }
    
    /**
     * Resolves each region's string and image ids through MainCanvas. headingIDs' length sets the
     * region count, so every other id array must be at least that long.
     */
    private static void loadItems(int[] headingIDs, int[] headingImageIDs,
            int[] itemIDs, int[] itemImageIDs, String[] itemUrls, int modeID,
            int actionID)
    {
        String[] headings;
        Image[] headingImages;
        String[] labels;
        Image[] labelImages;

        int count = headingIDs.length;

        headings = new String[count];
        headingImages = new Image[count];
        labels = new String[count];
        labelImages = new Image[count];

        for(int i = 0; i < count; i++)
        {
            headings[i] = MainCanvas.loadString(headingIDs[i]);
            headingImages[i] = MainCanvas.getCachedImage(headingImageIDs[i]);
            labels[i] = MainCanvas.loadString(itemIDs[i]);
            labelImages[i] = MainCanvas.getCachedImage(itemImageIDs[i]);
        }

        createPanels(headings, headingImages, labels, labelImages, itemUrls,
                modeID, actionID);
    }
    
    /**
     * Keeps only regions whose URL is not null, building one slide per kept region and compacting
     * urls to match, so slide k opens urls[k]. Then it builds the two fixed panels at full canvas
     * size.
     */
    private static void createPanels(String[] headingTexts,
            Image[] headingImages, String[] itemTexts, Image[] itemImages,
            String[] itemUrls, int modeID, int actionID)
    {
        // Held only until the compacted array replaces it below.
        urls = itemUrls;

        activeCount = 0;
        
        for(int i = 0; i < itemUrls.length; ++i)
        {
            if(itemUrls[i] != null)
            {
                activeCount++;
            }
        }
        
        mode = modeID;
        
        // Reserve horizontal space for the navigation arrows.
        int maxWidgetWidth = 0;
        if(activeCount > 1)
        {
            leftArrow = MainCanvas.getCachedImage(196609);
            rightArrow = MainCanvas.getCachedImage(196610);
            // Both arrow widths plus 5 pixels of gap beside each are taken off every slide's
            // width.
            maxWidgetWidth = leftArrow.getWidth() + rightArrow.getWidth() + 10;
        }

        slides = new MenuWidget[activeCount];
        
        urls = new String[activeCount];
        
        int index = 0;
        
        for(int i = 0; i < itemUrls.length; ++i)
        {
            if(itemUrls[i] != null)
            {
                urls[index] = itemUrls[i];
                
                int layoutFlags = 0;

                Image headingImage = null;

                if(headingImages != null && headingImages[i] != null)
                {
                    headingImage = headingImages[i];
                }

                String headingText = null;

                if(headingTexts != null && headingTexts[i] != null)
                {
                    headingText = headingTexts[i];
                }

                Image itemImage = null;

                // An item image turns on layout flag 1 and moves the text to item 1.
                if(itemImages != null && itemImages[i] != null)
                {
                    layoutFlags = 1;
                    itemImage = itemImages[i];
                }

                String itemText = null;

                if(itemTexts != null && itemTexts[i] != null)
                {
                    String text = itemTexts[i];

                    // The item text gets MainCanvas.getOptionalLabel(2) appended.
                    itemText = text + MainCanvas.getOptionalLabel(2);
                }

                MenuWidget menu = GameMidlet.createScreen();

                // Set the layout flags as configured.
                menu.setup(1, 2, layoutFlags);

                // Set the title label for the layout.
                menu.setTitle(headingText, headingImage, 1);

                if(itemImage != null)
                {
                    menu.setItem(0, 1, null, new Image[] { itemImage }, 0);
                    menu.setItem(1, 1, itemText, (Image[])null, 0);
                }
                else
                {
                    menu.setItem(0, 1, itemText, (Image[])null, 0);
                }

                // Soft key slot 0 carries modeID, which update treats as follow the link; slot 1
                // carries actionID.
                menu.setSoftKey(modeID, 0);
                menu.setSoftKey(actionID, 1);

                menu.relayout(MainCanvas.getCanvasWidth() - maxWidgetWidth,
                        MainCanvas.getCanvasHeight());
                
                slides[index] = menu;
                
                index++;
            }
        }

        // Both panels share title string 53 and a soft key with id 1. The -2 panel shows text
        // 65548 and the -1 panel shows text 65549.
        String panelTitle = MainCanvas.loadString(53);

        cancelPanel = GameMidlet.createScreen();

        cancelPanel.setup(1, 1, 0);
        cancelPanel.setTitle(panelTitle, (Image)null, 1);
        cancelPanel.setItem(0, 1,
                MainCanvas.loadString(65548),
                (Image[])null,
                0);
        cancelPanel.setSoftKey(1, 0);
        cancelPanel.relayout(MainCanvas.getCanvasWidth(),
                MainCanvas.getCanvasHeight());

        confirmPanel = GameMidlet.createScreen();

        confirmPanel.setup(1, 1, 0);
        confirmPanel.setTitle(panelTitle, (Image)null, 1);
        confirmPanel.setItem(0, 1,
                MainCanvas.loadString(65549),
                (Image[])null,
                0);
        confirmPanel.setSoftKey(1, 0);
        confirmPanel.relayout(MainCanvas.getCanvasWidth(),
                MainCanvas.getCanvasHeight());
    }
}
