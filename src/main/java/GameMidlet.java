/*
 * Runs the game as a MIDlet with one worker thread that loops until quit: it initializes once,
 * applies a pending resume, and, unless paused or quitting, times the frame, flushes input, calls
 * the subclass update and repaints, sleeping 10 ms per pass. The platform's startApp, pauseApp and
 * destroyApp calls mostly set flags and notify the subclass through onStateChange (2 on init, 1 on
 * resume, 0 on pause, 3 on exit), and the loop acts on those flags. Subclasses supply rendering,
 * updating, input, text and resources.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet implements Runnable
{
    /**
     * Static handle to the last-constructed MIDlet, used by the static helpers setScreen and
     * openUrl.
     */
    private static GameMidlet instance;
    private static boolean skipTiming;
    private long lastTime;
    private int sampleIndex;
    /**
     * Ring buffer of the last 8 raw frame durations in ms; sampleIndex is the next slot to
     * overwrite and frameTimeSum the sum of those values clamped to 500.
     */
    private int[] frameTimes;
    private int frameTimeSum;
    private boolean started;
    private boolean initialized;
    private boolean halted = false;
    public boolean quitRequested;
    private boolean unconditional;
    private boolean paused;
    private boolean resumePending;

    private static Thread thread;

    public GameMidlet()
    {
        instance = this;
        MainCanvas.attach(this);
    }

    public static GameMidlet getInstance()
    {
        return instance;
    }

    public void run()
    {
        while (true)
        {
            // Exceptions from any step are printed and the loop keeps going, so one bad frame does
            // not end the thread.
            try
            {
                if (!halted)
                {
                    if (!initialized)
                    {
                        frameTimes = new int[8];
                        resetTiming();
                        MainCanvas.loadStrings();
                        onStateChange(2);
                        initialized = true;
                    }

                    if (resumePending)
                    {
                        onStateChange(1);
                        MainCanvas.flushHeldKeys(1);

                        paused = false;
                        resumePending = false;

                        MainCanvas
                            .repaintNow();
                    }

                    if (!paused && !quitRequested)
                    {
                        // The time-limit tick gets the raw duration of the frame just measured,
                        // while update receives the clamped average.
                        int averageTime = updateAverageFrameTime();

                        if (!skipTiming)
                            MainCanvas.getSettingsStore().tickTimeLimit(
                                getLastFrameTime());

                        skipTiming = false;
                        MainCanvas.flushKeyEvents();
                        update(averageTime);
                        MainCanvas.flushHeldKeys(2);
                        MainCanvas.repaintNow();
                        MainCanvas.turnLightOn();
                    }

                    Thread.sleep(10L);
                }
                else
                {
                    MainCanvas.releaseLastPlayer();

                    MainCanvas.stopPlayer();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // An unconditional destroyApp has already called onStateChange(3) and is joining this
            // thread, so in that case the loop only returns.
            if (!quitRequested)
                continue;

            if (quitRequested && !unconditional)
            {
                MainCanvas.releaseLastPlayer();

                MainCanvas.stopPlayer();

                onStateChange(3);
                notifyDestroyed();
            }
            return;
        }
    }

    /**
     * Stops audio and requests exit; when unconditional it also notifies the subclass and waits
     * for the loop thread to finish.
     */
    public void destroyApp(boolean unconditional)
        throws MIDletStateChangeException
    {
        MainCanvas.releaseLastPlayer();
        MainCanvas.stopPlayer();
        this.unconditional = unconditional;
        quitRequested = true;
        if (unconditional)
        {
            onStateChange(3);
            try
            {
                if (thread != null)
                {
                    thread.join();
                    thread = null;
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    public void pauseApp()
    {
        // The guard keeps repeated pause calls from stopping music and notifying the subclass more
        // than once.
        if (!paused)
        {
            MainCanvas.stopMusic();
            MainCanvas.releaseLastPlayer();
            onStateChange(0);
            MainCanvas.flushHeldKeys(0);
            paused = true;
        }
    }

    public void startApp()
        throws MIDletStateChangeException
    {
        if (started && paused)
        {
            // Resetting lastTime keeps the paused interval out of the next measured frame time.
            lastTime = System.currentTimeMillis();
            resumePending = true;
        }
        else if (!started)
        {
            MainCanvas.setActive(true);

            if (thread == null)
            {
                thread = new Thread(this);
                thread.start();
            }
            started = true;
        }
    }

    public abstract void render(Graphics g);

    public abstract void update(int frameTime);

    public abstract void onPointer(int type, int pointerIndex);

    public abstract void onStateChange(int state);

    public abstract String[][] getResourceTable();

    public abstract String getText(int id);

    public static MenuWidget createScreen()
    {
        return new MenuWidget();
    }

    public final void resetTiming()
    {
        lastTime = System.currentTimeMillis();
        sampleIndex = 0;
        for (int i = 0; i < 8; i++)
        {
            frameTimes[i] = 0;
        }
        frameTimeSum = 0;
    }

    // Running average over the last 8 frame times, each clamped to 500 ms.
    public final int updateAverageFrameTime()
    {
        long currentTime = System.currentTimeMillis();
        int delta = (int) (currentTime - lastTime);

        lastTime = currentTime;
        // The outgoing sample is removed clamped, matching how it was added, while the raw delta
        // is stored; eight 16 ms frames average 16, and one 900 ms frame then adds only 500,
        // giving 612 >> 3 = 76.
        frameTimeSum -= Math.min(frameTimes[sampleIndex], 500);
        frameTimeSum += Math.min(delta, 500);
        frameTimes[sampleIndex] = delta;
        sampleIndex = sampleIndex + 1 & 0x7;
        return frameTimeSum >> 3;
    }

    /**
     * Returns the unclamped duration of the most recent frame, wrapping from slot 0 back to slot
     * 7.
     */
    public final int getLastFrameTime()
    {
        int index = sampleIndex - 1;
        if (index < 0)
        {
            index = 7;
        }
        return frameTimes[index];
    }

    public static void setScreen(Displayable displayable)
    {
        Display.getDisplay(instance).setCurrent(
            displayable);
    }

    /**
     * Returns true whenever platformRequest does not throw; if it reports the MIDlet must exit
     * first, destroyApp(false) lets the loop shut down.
     */
    public static boolean openUrl(String url)
    {
        try
        {
            if (instance.platformRequest(url))
            {
                instance.destroyApp(false);
            }
            return true;
        }
        catch (Exception ex)
        {
        }
        return false;
    }

    /**
     * Makes the next frame skip the time-limit tick; the flag clears after that frame.
     */
    public static void skipFrameTiming()
    {
        skipTiming = true;
    }
}
