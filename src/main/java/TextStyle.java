/*
 * Draws strings in one font and colour, optionally with a one-pixel outline in a second colour
 * drawn as four offset copies. A shadow colour of -1 turns the outline off; otherwise string
 * widths and line height grow by 2 to cover one extra pixel on each side.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextStyle
{
    private Font   font;
    private int    color;
    private int    shadowColor;
    private boolean  hasShadow;
    
    public TextStyle(Font font, int color, int shadowColor) throws IOException
    {
        this.font = font;
        this.color = color;
        this.shadowColor = shadowColor;
        hasShadow = shadowColor != -1;
    }

    public final int stringWidth(String text)
    {
        return font.stringWidth(text) + (hasShadow ? 2 : 0);
    }

    /**
     * Unlike stringWidth, no outline allowance is added.
     */
    public final int charWidth(char c)
    {
        return font.charWidth(c);
    }
    
    public final int getShadowSize()
    {
        if(hasShadow)
        {
            return 2;
        }
        
        return 0;
    }

    public final int getLineHeight()
    {
        return font.getHeight() + (hasShadow ? 2 : 0);
    }

    /**
     * Sets the font on g and leaves it set; only the colour is restored afterwards.
     */
    public final void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        g.setFont(font);

        int oldC = g.getColor();
        
        if(hasShadow)
        {
            // Shift the position inward to make room for the shadow
            if((anchor & 4) != 0) // LEFT
            {
                x++;
            }
            else if((anchor & 8) != 0) // RIGHT
            {
                x--;
            }

            if((anchor & 16) != 0) // TOP
            {
                y++;
            }
            else if((anchor & 32) != 0) // BOTTOM
            {
                y--;
            }
            // With anchor LEFT|TOP at (0,0) the text moves to (1,1), so the copies cover 0 to 2
            // and stay inside the measured width. Centred or baseline anchors are not shifted.
            g.setColor(shadowColor);
            
            g.drawString(text, x, y - 1, anchor);
            
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            
            g.drawString(text, x, y + 1, anchor);
        }
        
        // The main text is drawn last so it sits over the outline.
        g.setColor(color);
        
        g.drawString(text, x, y, anchor);
        
        g.setColor(oldC);
    }
  }
