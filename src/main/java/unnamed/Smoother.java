package unnamed;

/**
 * Eases dims values from a start to an end over duration ms. power is the curve: 1 is linear, and
 * higher powers ease out more strongly. A new Smoother has duration 0, so it counts as finished.
 */
public final class Smoother {

    private final int power;
    private final int[] start;
    private final int[] end;
    private final int[] value;
    private int duration;
    private int elapsed;

    public Smoother(int power, int dims) {
        this.power = power;
        start = new int[dims];
        end = new int[dims];
        value = new int[dims];
    }

    /**
     * Restarts the easing from the start values.
     */
    public final void reset() {
        elapsed = 0;
    }

    public final void setDuration(int ms) {
        duration = ms;
    }

    public final void setElapsed(int ms) {
        elapsed = ms;
    }

    public final void setStart(int[] values) {
        System.arraycopy(values, 0, start, 0, start.length);
    }

    public final void setEnd(int[] values) {
        System.arraycopy(values, 0, end, 0, end.length);
    }

    public final int[] getEnd() {
        return end;
    }

    public final boolean isFinished() {
        return elapsed >= duration;
    }

    public final void update(int dt) {
        elapsed += dt;
        // Clamped so elapsed stays at duration, keeping isFinished true and getValue exactly at
        // end.
        if (elapsed > duration) {
            elapsed = duration;
        }
    }

    /**
     * The result is shared and rewritten by the next call. The part of the way still to go is
     * (1 - t) to the power, in 16-bit fixed point.
     */
    public final int[] getValue() {
        long rest = 0;
        if (elapsed < duration) {
            // The fraction of the time still left, in 16.16. The check above keeps a duration of 0
            // from dividing.
            long left = ((long) (duration - elapsed) << 16) / duration;
            rest = 1 << 16;
            for (int i = 0; i < power; i++) {
                rest = rest * left >> 16;
            }
        }
        for (int i = 0; i < value.length; i++) {
            // With duration 1000, elapsed 250 and power 2, left is 0.75 and rest is 0.5625. From 0
            // to 100 that gives 100 - 56 = 44.
            value[i] = end[i] - (int) ((end[i] - start[i]) * rest >> 16);
        }
        return value;
    }
}
