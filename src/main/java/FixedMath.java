/**
 * Signed 20.12 fixed point: 1.0 is 4096. Products and quotients go through long so that values
 * such as 100000 survive the shift.
 */
public final class FixedMath {
  public static final int fullScale = 1 << 12;

  public static final int toFixed(int value) {
    return value << 12;
  }

  public static final int toInt(int value) {
    return value >> 12;
  }

  public static final int ratio(int numerator, int denominator) {
    // The numerator is widened before the shift, so ratio(1, 4) is 4096 / 4 = 1024, which is 0.25.
    // A zero denominator throws ArithmeticException.
    return (int) (((long) numerator << 12) / denominator);
  }

  public static final int multiply(int a, int b) {
    return (int) ((long) a * b >> 12);
  }

  public static final int divide(int a, int b) {
    return (int) (((long) a << 12) / b);
  }

  public static final int shift(int value, int bits) {
    // A negative bits count shifts right and keeps the sign.
    return bits >= 0 ? value << bits : value >> -bits;
  }
}
