/*
 * Integer and FixedMath helpers for bounded random numbers, a vector's angle, integer square
 * roots, rotation, interpolation, clamping and angle wrapping. initTables must run before angleOf,
 * length or anything calling them, since it fills the arcsine and square-root tables those methods
 * index. angleOf folds a vector into one octant before a table lookup. Magnitudes come from isqrt,
 * and rotation goes through SineTable. The constants are set in the static initializer.
 */
import java.util.Random;

public final class MathUtil {
  private static final Random random;
  /**
   * About 1/√2 (0.7071) as a FixedMath quotient; it is also the split point between the two table
   * lookups in angleOf.
   */
  private static final int inverseSqrt2;
  /**
   * About 2π (6.2831) as a FixedMath quotient.
   */
  private static final int twoPi;
  /**
   * 360 as a FixedMath value; degree angles treat it as one full turn.
   */
  public static final int degreesPerTurn;
  private static int[] sineTable;
  private static short[] sqrtTable;

  static {
    random = new Random();
    inverseSqrt2 = FixedMath.divide(FixedMath.toFixed(70710), FixedMath.toFixed(100000));
    twoPi = FixedMath.divide(FixedMath.toFixed(62831), FixedMath.toFixed(10000));
    degreesPerTurn = FixedMath.toFixed(360);
  }

  public static final void initTables() {
    buildSineTable();
    buildSqrtTable();
  }

  /**
   * Returns 0 to n - 1, or 0 for n <= 0. A negative draw is folded through the magnitude of its
   * remainder: n 10 and a draw of -23 give 3.
   */
  public static final int nextRandom(int n) {
    if (n <= 0) {
      return 0;
    } else {
      int nextInt = random.nextInt();
      if (nextInt < 0) {
        nextInt = -(nextInt % n);
      }
      return nextInt % n;
    }
  }

  /**
   * Entry i is arcsin(i · 0.7071 / 128) divided by 2π, that is, an angle as a fraction of a turn
   * from 0 up to about 1/8.
   */
  private static final void buildSineTable() {
    sineTable = new int[128];

    int index = 0;
    while (index < 128) {
      int fraction = FixedMath.toFixed(index);
      fraction = FixedMath.divide(FixedMath.multiply(inverseSqrt2, fraction), FixedMath.toFixed(128));
      fraction = sineCorrection(fraction);
      int sine = FixedMath.divide(fraction, twoPi);
      sineTable[index] = sine;

      ++index;
    }
  }

  // Series x + x^3/6 + 3x^5/40 + 15x^7/336
  private static final int sineCorrection(int x) {
    // These are the first four terms of the arcsine series, so the result is the angle in radians
    // whose sine is x.
    final int square = FixedMath.multiply(x, x);
    final int cube = FixedMath.multiply(square, x);
    final int fifth = FixedMath.multiply(cube, square);
    final int seventh = FixedMath.multiply(fifth, square);
    int r1 = FixedMath.ratio(1, 6);
    final int r2 = FixedMath.ratio(3, 40);
    int r3 = FixedMath.ratio(15, 336);

    return x + FixedMath.multiply(r1, cube) + FixedMath.multiply(r2, fifth) +
        FixedMath.multiply(r3, seventh);
  }

  /**
   * Returns the angle of (x, y) measured from the +y axis toward +x, as a fraction of a turn, or
   * multiplied by degreesPerTurn when inDegrees is set. With normalize, a zero vector returns 0.
   * (0, 1) gives 0 and (1, 0) gives a quarter turn.
   */
  public static final int angleOf(final int x, final int y, final boolean normalize, final boolean inDegrees) {
    int px = x;
    int py = y;
    if (normalize) {
      final int zeroAngle = 0;
      final int magnitude = magnitudeSq(px, py);
      if (magnitude == 0) {
        return zeroAngle;
      }
      px = FixedMath.divide(px, magnitude);
      py = FixedMath.divide(py, magnitude);
    }
    int quadrant;
    // Each other quadrant is rotated into px, py >= 0 and gets a base of a quarter, half or three
    // quarters; (0, -1) becomes (1, 0) with base 0.25, giving 0.5.
    if (px >= 0) {
      if (py >= 0) {
        quadrant = 0;
      } else {
        quadrant = FixedMath.ratio(25, 100);
        final int temp = py;
        py = px;
        px = -temp;
      }
    } else {
      if (py >= 0) {
        quadrant = FixedMath.ratio(75, 100);
        final int temp = px;
        px = py;
        py = -temp;
      } else {
        quadrant = FixedMath.ratio(5, 10);
        px = -px;
        py = -py;
      }
    }
    int offset;
    // The table only reaches 45 degrees, so beyond px = 1/√2 the angle is a quarter turn minus the
    // arcsine of py.
    if (px > inverseSqrt2) {
      int index = FixedMath.multiply(py, FixedMath.divide(128, inverseSqrt2));
      // Clamped to 0..127 so rounding cannot index outside the table.
      if (index < 0) {
        index = 0;
      }
      if (index >= 128) {
        index = 128 - 1;
      }
      offset = FixedMath.ratio(25, 100) - sineTable[index];
    } else {
      int index = FixedMath.multiply(px, FixedMath.divide(128, inverseSqrt2));
      if (index < 0) {
        index = 0;
      }
      if (index >= 128) {
        index = 128 - 1;
      }
      offset = sineTable[index];
    }
    if (inDegrees) {
      return FixedMath.multiply(quadrant + offset, degreesPerTurn);
    } else {
      return quadrant + offset;
    }
  }

  /**
   * Maps the angle from degreesPerTurn units onto 256 steps per turn before the SineTable lookup,
   * then rescales the result with FixedMath.shift.
   */
  private static int sinFixed(int angle) {
    return FixedMath.shift(SineTable.sine(FixedMath.shift(FixedMath.divide(FixedMath.multiply(angle, FixedMath.toFixed(256)), degreesPerTurn), -4)), -3);
  }

  private static int cosFixed(int angle) {
    return FixedMath.shift(SineTable.cosine(FixedMath.shift(FixedMath.divide(FixedMath.multiply(angle, FixedMath.toFixed(256)), degreesPerTurn), -4)), -3);
  }

  /**
   * Entry i is floor(sqrt(i · 256)), found bit by bit from 256 down, which equals 16 · sqrt(i)
   * rounded down; i = 4 gives 32.
   */
  private static void buildSqrtTable() {
    sqrtTable = new short[256];

    int index = 0;
    while (index < 256) {
      // Parsed as index << 8, because subtraction binds tighter than shift.
      int number = index << 16 - 8;
      int guess = 0;
      int bit = 256;
      do {
        guess ^= bit;
        if (guess * guess > number) {
          guess ^= bit;
        }
        bit >>= 1;
      } while (bit != 0);
      sqrtTable[index] = (short) guess;

      ++index;
    }
  }

  // Integer square root: table estimate, refined by Newton steps for large values
  private static int isqrt(final int value) {
    // Negative input returns 0.
    if (value < 0) {
      return 0;
    } else if (value < 256) {
      // Below 256, the table's 16 · sqrt shifted right by 4 is exact: 10 gives 50 >> 4 = 3.
      return sqrtTable[value] >> 4;
    } else if (value < 1024) {
      // Middle ranges rescale a table entry for a shifted input, then try one higher and step back
      // if that overshoots; 1000 gives 252 >> 3 = 31, tries 32, and returns 31.
      int index = sqrtTable[value >> 2] >> 3;
      ++index;
      if (index * index > value) {
        --index;
      }
      return index;
    } else if (value < 4096) {
      int index = sqrtTable[value >> 4] >> 2;
      ++index;
      if (index * index > value) {
        --index;
      }
      return index;
    } else if (value < 16384) {
      int index = sqrtTable[value >> 6] >> 1;
      ++index;
      if (index * index > value) {
        --index;
      }
      return index;
    } else if (value < 65536) {
      int index = sqrtTable[value >> 8];
      ++index;
      if (index * index > value) {
        --index;
      }
      return index;
    } else if (value < 262144) {
      // From 65536 one Newton step follows the table estimate, and from 2^24 two steps; 100000
      // gives 157 << 1 = 314, then (314 + 1 + 318) >> 1 = 316.
      int temp = sqrtTable[value >> 10] << 1;
      temp = temp + 1 + value / temp >> 1;
      if (temp * temp > value) {
        --temp;
      }
      return temp;
    } else if (value < 1048576) {
      int temp = sqrtTable[value >> 12] << 2;
      temp = temp + 1 + value / temp >> 1;
      if (temp * temp > value) {
        --temp;
      }
      return temp;
    } else if (value < 4194304) {
      int temp = sqrtTable[value >> 14] << 3;
      temp = temp + 1 + value / temp >> 1;
      if (temp * temp > value) {
        --temp;
      }
      return temp;
    } else if (value < 16777216) {
      int temp = sqrtTable[value >> 16] << 4;
      temp = temp + 1 + value / temp >> 1;
      if (temp * temp > value) {
        --temp;
      }
      return temp;
    } else if (value < 67108864) {
      int temp = sqrtTable[value >> 18] << 5;
      temp = temp + 1 + value / temp >> 1;
      temp = temp + 1 + value / temp >> 1;
      int guess = temp;
      if (guess * guess > value) {
        --guess;
      }
      return guess;
    } else if (value < 268435456) {
      int temp = sqrtTable[value >> 20] << 6;
      temp = temp + 1 + value / temp >> 1;
      temp = temp + 1 + value / temp >> 1;
      int guess = temp;
      if (guess * guess > value) {
        --guess;
      }
      return guess;
    } else if (value < 1073741824) {
      int temp = sqrtTable[value >> 22] << 7;
      temp = temp + 1 + value / temp >> 1;
      temp = temp + 1 + value / temp >> 1;
      int guess = temp;
      if (guess * guess > value) {
        --guess;
      }
      return guess;
    } else {
      int temp = sqrtTable[value >> 24] << 8;
      temp = temp + 1 + value / temp >> 1;
      temp = temp + 1 + value / temp >> 1;
      int guess = temp;
      if (guess * guess > value) {
        --guess;
      }
      return guess;
    }
  }

  /**
   * Returns length of the FixedMath sum of squares, so the result is a scaled root rather than a
   * square.
   */
  private static int magnitudeSq(int x, int y) {
    return length(FixedMath.multiply(x, x) + FixedMath.multiply(y, y));
  }

  public static final int length(final int value) {
    return isqrt(value) << 6;
  }

  /**
   * Outside [minBound, maxBound] the matching endpoint is returned, so the division only runs when
   * maxBound > minBound. With plain ints, 0 to 100 and value 5 in 0..10 gives 50.
   */
  public static final int interpolate(final int minValue, final int maxValue, final int value, final int minBound, final int maxBound, final boolean fixedPoint) {
    if (value >= maxBound) {
      return maxValue;
    } else if (value <= minBound) {
      return minValue;
    } else if (fixedPoint) {
      return minValue + FixedMath.divide(FixedMath.multiply(maxValue - minValue, value - minBound), maxBound - minBound);
    } else {
      return minValue + (maxValue - minValue) * (value - minBound) / (maxBound - minBound);
    }
  }

  /**
   * Rotates by angle in degreesPerTurn units: x·cos − y·sin here, and rotateY gives x·sin + y·cos.
   */
  public static final int rotateX(int x, int y, int angle) {
    final int cos = cosFixed(angle);
    final int sin = sinFixed(angle);
    return FixedMath.multiply(cos, x) - FixedMath.multiply(sin, y);
  }

  public static final int rotateY(int x, int y, int angle) {
    final int cos = cosFixed(angle);
    final int sin = sinFixed(angle);
    return FixedMath.multiply(sin, x) + FixedMath.multiply(cos, y);
  }

  public static final int clamp(int value, final int minValue, final int maxValue) {
    if (value < minValue) {
      value = minValue;
    } else if (value > maxValue) {
      value = maxValue;
    }
    return value;
  }

  /**
   * Wraps into [0, degreesPerTurn). For negative angles the magnitude is reduced and subtracted
   * from one turn; the last modulo turns an exact multiple such as -360 into 0 instead of 360.
   */
  public static int normalizeAngle(int angle) {
    if (angle >= degreesPerTurn) {
      angle %= degreesPerTurn;
    } else if (angle < 0) {
      angle = Math.abs(angle) % degreesPerTurn;
      angle = (degreesPerTurn - angle) % degreesPerTurn;
    }
    return angle;
  }
}
