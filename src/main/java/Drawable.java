import javax.microedition.lcdui.Graphics;

/**
 * Contract for a screen: session, level and state access, per-frame update, drawing and key input.
 */
public interface Drawable {
    void setSession(SaveState session);

    SaveState getSession();

    void setLevel(int level);

    void onUpdate();

    int getState();

    int getSize();

    void setState(int state);


    void initGame(int width, int height);

    void setCellSize(int x, int y, int width, int height);


    void draw(Graphics g);

    int lookup(int key);

    void handleKey(int key, int state);


    void restartGame();
}
