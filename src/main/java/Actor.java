/**
 * One object of a minigame screen: position, velocity, the sprite it shows, its state and the
 * time that state began, and a hit box.
 */
public final class Actor {
    public int x;
    public int y;
    public int velX;
    public int velY;
    public int spriteId;
    public int state;
    /**
     * BounceScreen sets this to its currentTime on every state change; elapsed time is measured
     * from it.
     */
    public int stateTime;
    public int type;
    public int hitX;
    public int hitY;
    public int hitWidth;
    public int hitHeight;
}
