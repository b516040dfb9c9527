/**
 * Keeps one static 2D position in fixed point and moves it toward a target on each update call.
 * setPosition, setX and setY snap both the current and the target values, while setTarget only
 * moves the target. update first eases speedX and speedY toward their target speeds over
 * easeDuration, then steps each axis through computeStep. Both axes use speedX as the proportional
 * factor and speedY as the minimum step size. setEasing sets the targets for speedX and speedY and
 * restarts the elapsed time that drives that easing.
 */
public final class EasedPosition {
    public static final int FAST_EASE = FixedMath.ratio(1, 4);
    public static final int SLOW_EASE = FixedMath.ratio(1, 10);

    private static int currentX;
    private static int currentY;
    private static int targetX;
    private static int targetY;
    private static int speedX = FAST_EASE;
    private static int speedY = SLOW_EASE;
    private static int targetSpeedX = FAST_EASE;
    private static int targetSpeedY = SLOW_EASE;
    private static int easeDuration;
    private static int elapsed;

    public static void setSpeed(int sx, int sy) {
        speedX = sx;
        speedY = sy;
        targetSpeedX = sx;
        targetSpeedY = sy;
    }

    public static void setEasing(int fromSpeed, int toSpeed, int duration) {
        targetSpeedX = fromSpeed;
        targetSpeedY = toSpeed;
        easeDuration = duration;
        elapsed = 0;
    }

    /**
     * The speeds are eased before the position moves, so this call's step already uses the new
     * speeds; elapsed keeps growing until setEasing resets it.
     */
    public static void update(int delta) {
        elapsed += delta;

        if (speedX != targetSpeedX) {
            speedX = MathUtil.interpolate(speedX, targetSpeedX, elapsed, 0, easeDuration, true);
        }

        if (speedY != targetSpeedY) {
            speedY = MathUtil.interpolate(speedY, targetSpeedY, elapsed, 0, easeDuration, true);
        }

        if (currentX != targetX) {
            currentX += computeStep(targetX - currentX, delta);
        }

        if (currentY != targetY) {
            currentY += computeStep(targetY - currentY, delta);
        }
    }

    /**
     * Multiplies the distance by speedX, then by its own absolute value, so the step grows with
     * the square of the distance and keeps its sign. It is then scaled by delta/1000. A step
     * smaller than speedY is raised to speedY in the direction of travel, and it is then clamped
     * to the remaining distance so the position cannot pass the target.
     */
    private static int computeStep(int distance, int delta) {
        int deltaNorm = FixedMath.ratio(delta, 1000);
        int absDistance = Math.abs(distance);
        int step = FixedMath.multiply(distance, speedX);
        step = FixedMath.multiply(Math.abs(step), step);
        step = FixedMath.multiply(step, deltaNorm);

        if (Math.abs(step) < speedY) {
            step = distance < 0 ? -speedY : speedY;
        }
        if (Math.abs(step) > absDistance) {
            step = MathUtil.clamp(step, -absDistance, absDistance);
        }

        return step;
    }

    /**
     * Current and target become equal, so update leaves the position still until a new target is
     * set.
     */
    public static void setPosition(int x, int y) {
        currentX = FixedMath.toFixed(x);
        currentY = FixedMath.toFixed(y);
        setTarget(x, y);
    }

    public static void setTarget(int x, int y) {
        targetX = FixedMath.toFixed(x);
        targetY = FixedMath.toFixed(y);
    }

    public static int getX() {
        return FixedMath.toInt(currentX);
    }

    public static int getY() {
        return FixedMath.toInt(currentY);
    }

    public static void setTargetX(int x) {
        targetX = FixedMath.toFixed(x);
    }

    private static void setTargetY(int y) {
        targetY = FixedMath.toFixed(y);
    }

    public static void setX(int x) {
        currentX = FixedMath.toFixed(x);
        setTargetX(x);
    }

    public static void setY(int y) {
        currentY = FixedMath.toFixed(y);
        setTargetY(y);
    }
}
