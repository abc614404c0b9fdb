package unnamed;

/**
 * Fixed-point helpers. Angles are degrees << 14, so a full turn is 5898240; cosOf and sinOf are
 * scaled by 16384.
 */
public final class FixedMath {

    /**
     * Example: 90 degrees is 90 << 14 = 1474560 units.
     */
    private static final double RADIANS_PER_UNIT = Math.PI / (180 << 14);

    public static int cosOf(int angle) {
        // Rounds to the nearest: cosOf(0) is 16384, cosOf(90 << 14) is 0.
        return (int) Math.floor(Math.cos(angle * RADIANS_PER_UNIT) * 16384 + 0.5);
    }

    public static int sinOf(int angle) {
        return (int) Math.floor(Math.sin(angle * RADIANS_PER_UNIT) * 16384 + 0.5);
    }

    /**
     * The integer square root; 0 for 0 and for negative values.
     */
    public static int integerSqrt(int n) {
        return n <= 0 ? 0 : (int) Math.sqrt(n);
    }

    /**
     * out[0] and out[1] become the x and y of a vector of the given length at the angle.
     */
    public static void rotationVector(int angle, int length, int[] out) {
        // length * 16384 must fit an int, so length must stay under 131072; at angle 0, length
        // 1024 gives (1024, 0).
        out[0] = length * cosOf(angle) >> 14;
        out[1] = length * sinOf(angle) >> 14;
    }

    public static void clearArray(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = value;
        }
    }
}
