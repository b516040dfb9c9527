/**
 * All values are fixed point: toFixed for whole numbers, ratio for a numerator over a
 * denominator, e.g. ratio(3, 2) for one and a half.
 */
public final class GameConstants {
    public static final int CONST = FixedMath.toFixed(15);
    public static final int SPEED = FixedMath.toFixed(5);
    public static final int MAX_SPEED = FixedMath.toFixed(10);
    public static final int MAX_SPEED_SLOW = FixedMath.toFixed(2);
    public static final int JUMPSPEED = FixedMath.toFixed(11);
    public static final int GRAVITY = FixedMath.toFixed(18);
    /**
     * Negative, unlike GRAVITY: the negation of thirteen in fixed point.
     */
    public static final int GRAVITY_R = -FixedMath.toFixed(13);
    public static final int FRICTION = FixedMath.toFixed(5);
    // Cheval , Lapin, Cerf, Biche
    public static final int CHE_MAX_SPEED = FixedMath.ratio(14, 5);
    /**
     * Works out to 8.8, more than three times the 2.8 that the CHE and CER speeds share.
     */
    public static final int LAP_MAX_SPEED = FixedMath.ratio(44, 5);
    public static final int CER_MAX_SPEED = FixedMath.ratio(14, 5);
    public static final int BRC_MAX_SPEED = FixedMath.ratio(19, 5);
    public static final int CHE_SAUT = FixedMath.toFixed(175);
    /**
     * Twenty over ten works out to two, so this equals what toFixed(2) gives.
     */
    public static final int LAP_SAUT = FixedMath.ratio(20, 10);
    public static final int CER_SAUT = FixedMath.toFixed(35);
    /**
     * The only negative SAUT value, minus thirty in fixed point, while the other three are
     * positive.
     */
    public static final int BRC_SAUT = FixedMath.toFixed(-30);

    /**
     * Six over two works out to three.
     */
    public static final int MORT_IMMUNITE = FixedMath.ratio(6, 2);
    public static final int MORT_LUCIOLE_IMMUNITE = FixedMath.ratio(1, 7);
    public static final int FRAG_SPEED = FixedMath.ratio(3, 2);
    public static final int PLAT_FADE = FixedMath.toFixed(3);
    /**
     * Eighty over a hundred works out to 0.8.
     */
    public static final int FALL_SPEED = FixedMath.ratio(80, 100);
    public static final int MUSH = FixedMath.ratio(3, 2);
    public static final int MUSH_CHRG = FixedMath.toFixed(3);
    public static final int MUSH_SORT = FixedMath.toFixed(2);
    public static final int FROG = FixedMath.toFixed(15);
    public static final int FROG_CHRG = FixedMath.ratio(1, 10);
    public static final int LUCI_SPEED = FixedMath.ratio(5, 8);
    public static final int LUCI_BLINKER = FixedMath.ratio(1, 8);
    /**
     * Twenty-eight over twenty works out to 1.4; LUCI_SPEED above is 0.625 and LUCI_BLINKER 0.125.
     */
    public static final int LUCI_BLINK_SPEED = FixedMath.ratio(28, 20);
    public static final int IRON_ANG_SPEED = FixedMath.ratio(5, 2);
    /**
     * Same 2.5 as IRON_ANG_SPEED.
     */
    public static final int MAC_ANG_SPEED = FixedMath.ratio(5, 2);
    public static final int TOMB_LIFE = FixedMath.toFixed(3);
    public static final int MUSH_WALL_JUMPSPEED = FixedMath.toFixed(6);
    public static final int ARROW_JUMPSPEED = FixedMath.toFixed(8);
    public static final int MUSH_BOUNCE = FixedMath.toFixed(4);
    public static final int SQUIRREL_SPEED = FixedMath.ratio(3, 2);
    public static final int SQUIRREL_CHRG = FixedMath.toFixed(3);
    public static final int SQUIRRELJUMPSPEED = FixedMath.toFixed(1);
    public static final int HEDGEHOG = FixedMath.toFixed(6);
    public static final int HEDG_CHRG = FixedMath.toFixed(2);
    public static final int HEDG_SORT = FixedMath.toFixed(1);
    /**
     * One outer entry holding six pairs; every pair's second value is toFixed(1), and the first
     * values run 1, 2, 3, 5, 6, 6.
     */
    public static final int[][][] CONFIG_TABLE = new int[][][] {{{FixedMath.toFixed(1), FixedMath.toFixed(1)}, {FixedMath.toFixed(2), FixedMath.toFixed(1)}, {FixedMath.toFixed(3), FixedMath.toFixed(1)}, {FixedMath.toFixed(5), FixedMath.toFixed(1)}, {FixedMath.toFixed(6), FixedMath.toFixed(1)}, {FixedMath.toFixed(6), FixedMath.toFixed(1)}}};
    /**
     * One half, far below the GRAVITY value of eighteen.
     */
    public static final int PUSHABLE_GRAVITY = FixedMath.ratio(1, 2);
    public static final int DTIME = FixedMath.toFixed(1);
    public static final int WW_DTIME = FixedMath.toFixed(5);
    public static final int POWER_SPEED_BOOST = FixedMath.toFixed(10);
    /**
     * The CHE and BRC boosts are both twenty, twice POWER_SPEED_BOOST.
     */
    public static final int POWER_SPEED_BOOST_CHE = FixedMath.toFixed(20);
    public static final int POWER_SPEED_BOOST_BRC = FixedMath.toFixed(20);
}
