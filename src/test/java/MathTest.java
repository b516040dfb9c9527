/*
 * Checks the fixed-point helpers directly, without starting the game. The lookup tables are filled
 * once for the class. Each test then scales whole numbers by ONE and compares results in plain
 * units, with a tolerance where table rounding enters. Covers angles, square roots, rotation,
 * normalisation, clamped interpolation and the eased position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The fixed-point rules the minigames and the camera rest on (1.0 = 4096). */
public class MathTest {
  /**
   * Inputs are multiplied by ONE, and results are divided by it to read them in plain units.
   */
  private static final int ONE = FixedMath.toFixed(1);

  /**
   * Runs once before any test here, so every test sees the tables filled.
   */
  @BeforeClass
  public static void tables() {
    MathUtil.initTables();
  }

  /**
   * Measured clockwise from up, in degrees: (1, 0) gives 90 and (0, -1) gives 180.
   */
  private static double degrees(int x, int y) {
    return MathUtil.angleOf(x * ONE, y * ONE, true, true) / (double) ONE;
  }

  @Test
  public void angleIsMeasuredFromUpInEachQuadrant() {
    assertEquals(0, degrees(0, 1), 0.01);
    assertEquals(90, degrees(1, 0), 0.01);
    assertEquals(180, degrees(0, -1), 0.01);
    assertEquals(270, degrees(-1, 0), 0.01);
    assertEquals(45, degrees(1, 1), 1);
    assertEquals(225, degrees(-1, -1), 1);
    // (3, 4) measured from the y axis is atan(3/4), about 36.87 degrees.
    assertEquals(36.87, degrees(3, 4), 1);
    // A zero vector gives 0 instead of failing.
    assertEquals(0, MathUtil.angleOf(0, 0, true, true));
    // With the last flag false the result is a fraction of a turn, so pointing right gives ONE / 4
    // rather than 90 * ONE.
    assertEquals(ONE / 4, MathUtil.angleOf(ONE, 0, true, false));
  }

  @Test
  public void lengthIsTheRootOfAFixedValue() {
    assertEquals(5 * ONE, MathUtil.length(FixedMath.toFixed(25)));
    assertEquals(1.414, MathUtil.length(FixedMath.toFixed(2)) / (double) ONE, 0.02);
    // A negative input gives 0.
    assertEquals(0, MathUtil.length(-ONE));
  }

  @Test
  public void rotationTurnsAUnitVector() {
    int[][] expected = {{0, ONE, 0}, {90, 0, ONE}, {180, -ONE, 0}, {270, 0, -ONE}};
    for (int[] e : expected) {
      int angle = FixedMath.toFixed(e[0]);
      // A tolerance of 8 fixed units (about 0.002) allows for table rounding.
      assertEquals(e[1], MathUtil.rotateX(ONE, 0, angle), 8);
      assertEquals(e[2], MathUtil.rotateY(ONE, 0, angle), 8);
    }
  }

  @Test
  public void normalizeKeepsDirectionAndZeroStaysZero() {
    Vec2 v = new Vec2(3 * ONE, 4 * ONE);
    v.normalize();
    assertEquals(0.6, v.posX / (double) ONE, 0.01);
    assertEquals(0.8, v.posY / (double) ONE, 0.01);
    Vec2 zero = new Vec2();
    // A zero vector stays zero rather than dividing by its zero length.
    zero.normalize();
    assertEquals(0, zero.posX);
    assertEquals(0, zero.posY);
  }

  @Test
  public void interpolateHoldsItsEndsAndScalesBetween() {
    // Positions outside 0..10 clamp to the ends: -1 gives 10 and 11 gives 20.
    assertEquals(10, MathUtil.interpolate(10, 20, -1, 0, 10, false));
    assertEquals(20, MathUtil.interpolate(10, 20, 11, 0, 10, false));
    assertEquals(15, MathUtil.interpolate(10, 20, 5, 0, 10, false));
    assertEquals(5 * ONE, MathUtil.interpolate(0, 10 * ONE, 5 * ONE, 0, 10 * ONE, true));
    // A zero-width range (3..3) at its own point gives the end value, 9.
    assertEquals(9, MathUtil.interpolate(7, 9, 3, 3, 3, false));
  }

  @Test
  public void easedPositionMovesTowardItsTargetWithoutPassingIt() {
    EasedPosition.setPosition(0, 0);
    EasedPosition.setTarget(100, -50);
    int lastX = 0;
    // 1000 steps of 16 are enough to land exactly on the target. Each step also checks that X
    // never falls back and that Y stays within its range.
    for (int i = 0; i < 1000; i++) {
      EasedPosition.update(16);
      assertTrue(EasedPosition.getX() >= lastX && EasedPosition.getX() <= 100);
      assertTrue(EasedPosition.getY() >= -50 && EasedPosition.getY() <= 0);
      lastX = EasedPosition.getX();
    }
    assertEquals(100, EasedPosition.getX());
    assertEquals(-50, EasedPosition.getY());
  }
}
