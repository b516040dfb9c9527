/*
 * Supplies a minigame with no drawing, no loading steps and an update that always returns -1, and
 * passes keys on to GameEngine and to two optional key handlers.
 */
import javax.microedition.lcdui.Graphics;

public final class PlaceholderScreen extends GameEngine implements Minigame
{
    /**
     * Interactive in every state except 2, 9, 14, 15 and 99.
     */
    public final boolean isInteractive()
    {
        if(state != 99 && state != 2 && state != 9 && state != 14 
                && state != 15)
        {
            return true;
        }
        
        return false;
    }

    public final void draw(Graphics g)
    {
    }
    
    public final int getLoadSteps()
    {
        return 0;
    }
    
    public final void loadStep(int value)
    {
    }
    
    public final int update(int dt)
    {
        return -1;
    }

    private static MenuWidget overlay;
    
    /**
     * The parameter state hides the inherited state field that isInteractive reads, so the screen
     * state is read through getState here.
     */
    public final void handleKey(int code, int state)
    {
        super.handleKey(code, state);
        // The overlay receives keys only while the screen is in state 15.
        if(overlay != null && getState() == 15)
        {
            overlay.handleKey(code, state);
        }
        if(TimerRenderer.infoStyle != null)
        {
            TimerRenderer.infoStyle.handleKey(code, state);
        }
    }
}
