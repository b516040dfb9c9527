import javax.microedition.lcdui.Graphics;

/**
 * Contract for a minigame: session, level and state access, per-frame update, drawing and key input.
 */
public interface Minigame {
    void setSession(SaveState session);

    SaveState getSession();

    void setLevel(int level);

    void onUpdate();

    int getState();

    int getLoadSteps();

    void loadStep(int step);


    void initGame(int selectedStage, int resultLink);

    void setCellSize(int x, int y, int width, int height);


    void draw(Graphics g);

    /**
     * Returns -1 while the game goes on. Any other value is a result for the caller.
     */
    int update(int dt);

    void handleKey(int key, int state);


    void restartGame();
}
