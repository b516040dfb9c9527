/**
 * A mutable integer 2D vector whose operations change the receiver in place. set, add, subtract
 * and subtractXY work component by component, while multiplyBy, divideBy and normalize pass each
 * component through FixedMath's multiply or divide. normalize divides by a length computed by
 * MathUtil.length from the sum of the FixedMath squares, using 1 when that length is 0 so it never
 * divides by zero.
 */
public final class Vec2 {
    public int posX;
    public int posY;

    public Vec2() {
        this.posX = 0;
        this.posY = 0;
    }

    public Vec2(Vec2 arg) {
        this.posX = arg.posX;
        this.posY = arg.posY;
    }

    public Vec2(int i, int j) {
        this.posX = i;
        this.posY = j;
    }

    public final void set(Vec2 arg) {
        this.posX = arg.posX;
        this.posY = arg.posY;
    }

    public final void add(Vec2 arg) {
        this.posX += arg.posX;
        this.posY += arg.posY;
    }

    public final void subtract(Vec2 arg) {
        this.posX -= arg.posX;
        this.posY -= arg.posY;
    }

    public final void subtractXY(int i, int j) {
        this.posX -= i;
        this.posY -= j;
    }

    public final void normalize() {
        int l;
        int i = length();
        if (i == 0) {
            l = 1;
        } else {
            l = i;
        }
        this.posX = FixedMath.divide(this.posX, l);
        this.posY = FixedMath.divide(this.posY, l);
    }

    public final void multiplyBy(int i) {
        this.posX = FixedMath.multiply(this.posX, i);
        this.posY = FixedMath.multiply(this.posY, i);
    }

    public final void divideBy(int i) {
        this.posX = FixedMath.divide(this.posX, i);
        this.posY = FixedMath.divide(this.posY, i);
    }

    private int length() {
        int i = FixedMath.multiply(this.posX, this.posX) + FixedMath.multiply(this.posY, this.posY);
        return MathUtil.length(i);
    }
}
