/**
 * All values go through FixedMath.of; the two-argument form appears to take a numerator and a
 * denominator, e.g. of(3, 2) for one and a half.
 */
public final class GameConstants {
    public static final int CONST = FixedMath.of(15);
    public static final int SPEED = FixedMath.of(5);
    public static final int MAX_SPEED = FixedMath.of(10);
    public static final int MAX_SPEED_SLOW = FixedMath.of(2);
    public static final int JUMPSPEED = FixedMath.of(11);
    public static final int GRAVITY = FixedMath.of(18);
    public static final int GRAVITY_R = -FixedMath.of(13);
    public static final int FRICTION = FixedMath.of(5);
    // Cheval , Lapin, Cerf, Biche
    public static final int CHE_MAX_SPEED = FixedMath.of(14, 5);
    public static final int LAP_MAX_SPEED = FixedMath.of(44, 5);
    public static final int CER_MAX_SPEED = FixedMath.of(14, 5);
    public static final int BRC_MAX_SPEED = FixedMath.of(19, 5);
    public static final int CHE_SAUT = FixedMath.of(175);
    public static final int LAP_SAUT = FixedMath.of(20, 10);
    public static final int CER_SAUT = FixedMath.of(35);
    /**
     * This jump value is negative, unlike the other jump values.
     */
    public static final int BRC_SAUT = FixedMath.of(-30);

    public static final int MORT_IMMUNITE = FixedMath.of(6, 2);
    public static final int MORT_LUCIOLE_IMMUNITE = FixedMath.of(1, 7);
    public static final int FRAG_SPEED = FixedMath.of(3, 2);
    public static final int PLAT_FADE = FixedMath.of(3);
    public static final int FALL_SPEED = FixedMath.of(80, 100);
    public static final int MUSH = FixedMath.of(3, 2);
    public static final int MUSH_CHRG = FixedMath.of(3);
    public static final int MUSH_SORT = FixedMath.of(2);
    public static final int FROG = FixedMath.of(15);
    public static final int FROG_CHRG = FixedMath.of(1, 10);
    public static final int LUCI_SPEED = FixedMath.of(5, 8);
    public static final int LUCI_BLINKER = FixedMath.of(1, 8);
    public static final int LUCI_BLINK_SPEED = FixedMath.of(28, 20);
    public static final int IRON_ANG_SPEED = FixedMath.of(5, 2);
    public static final int MAC_ANG_SPEED = FixedMath.of(5, 2);
    public static final int TOMB_LIFE = FixedMath.of(3);
    public static final int MUSH_WALL_JUMPSPEED = FixedMath.of(6);
    public static final int ARROW_JUMPSPEED = FixedMath.of(8);
    public static final int MUSH_BOUNCE = FixedMath.of(4);
    public static final int SQUIRREL_SPEED = FixedMath.of(3, 2);
    public static final int SQUIRREL_CHRG = FixedMath.of(3);
    public static final int SQUIRRELJUMPSPEED = FixedMath.of(1);
    public static final int HEDGEHOG = FixedMath.of(6);
    public static final int HEDG_CHRG = FixedMath.of(2);
    public static final int HEDG_SORT = FixedMath.of(1);
    /**
     * A single group of six pairs; the last two rows are identical.
     */
    public static final int[][][] CONFIG_TABLE = new int[][][] {{{FixedMath.of(1), FixedMath.of(1)}, {FixedMath.of(2), FixedMath.of(1)}, {FixedMath.of(3), FixedMath.of(1)}, {FixedMath.of(5), FixedMath.of(1)}, {FixedMath.of(6), FixedMath.of(1)}, {FixedMath.of(6), FixedMath.of(1)}}};
    public static final int PUSHABLE_GRAVITY = FixedMath.of(1, 2);
    /**
     * DTIME is one unit; WW_DTIME is five times that.
     */
    public static final int DTIME = FixedMath.of(1);
    public static final int WW_DTIME = FixedMath.of(5);
    public static final int POWER_SPEED_BOOST = FixedMath.of(10);
    public static final int POWER_SPEED_BOOST_CHE = FixedMath.of(20);
    public static final int POWER_SPEED_BOOST_BRC = FixedMath.of(20);
}
