package unnamed;

/**
 * The foam trail behind a boat: segments dropped across the stern, whose two ends drift apart
 * while their age counts down from maxAge to 0. Points are x, y, z triples in world units.
 */
public final class Route {

    public int[] starts;
    public int[] ends;
    public int[] ages;
    public int maxAge;
    /** Set while no segment is alive, so there is nothing to draw. */
    public boolean hidden = true;
    /** The stern, in world units: new segments are dropped across it. */
    public final int[] screenPos = new int[3];
    /** Backwards from the stern, 16384 long. */
    public final int[] direction = new int[3];
    /** How fast the ends of a new segment drift apart. */
    public int scale;
    /** The boat's speed in percent; no foam at 0. */
    public int percent;
    /** The trail has broken off, and reset starts it again at screenPos. */
    public boolean ready;

    /** Per segment, the x, y speeds of its start and of its end, world units per second. */
    private int[] speeds;
    /** The water's own drift, moving all foam, per second. */
    private final int[] drift = new int[3];
    /**
     * This array is handed in by setInputs and overwritten here, so the caller's array changes
     * too.
     */
    private int[] last;
    private int[] spread;
    private int[] across;
    private int divisor;
    private int height;
    private int angle;
    private int gap;
    private int halfWidth;
    private int fullPercent;
    private int next;

    /**
     * Must run before update or step. Ages start at 0, so no segment is alive, and count must be
     * at least 1 for the ring buffer below.
     */
    public final void setParams(int count, int driftX, int driftY, int driftZ) {
        starts = new int[count * 3];
        ends = new int[count * 3];
        ages = new int[count];
        speeds = new int[count * 4];
        drift[0] = driftX;
        drift[1] = driftY;
        drift[2] = driftZ;
        next = 0;
    }

    /**
     * last keeps where the last segment was dropped; spread and across are worked in. The ends
     * drift at scale / divisor, new segments lie at the given height, and live life ms.
     */
    public final void setInputs(int[] last, int[] spread, int divisor, int height, int life,
            int[] across) {
        this.last = last;
        this.spread = spread;
        this.divisor = divisor;
        this.height = height;
        this.across = across;
        maxAge = life;
    }

    /**
     * A segment is dropped every gap world units, halfWidth either side of the stern; its ends
     * drift off at angle either side of the backward direction. Below fullPercent of the speed
     * the foam lives shorter.
     */
    public final void configure(int angle, int gap, int halfWidth, int fullPercent) {
        this.angle = angle;
        this.gap = gap;
        this.halfWidth = halfWidth;
        this.fullPercent = fullPercent;
    }

    /**
     * Drops a new segment once the stern has moved gap units from the last one.
     */
    public final void update() {
        // At zero speed no foam is dropped, and ready asks the caller to reset the trail before it
        // restarts.
        if (percent <= 0) {
            ready = true;
            return;
        }
        long dx = screenPos[0] - last[0];
        long dy = screenPos[1] - last[1];
        // Squared distances are compared in long so that large moves cannot overflow int; gap 100
        // means 10000.
        if (dx * dx + dy * dy < (long) gap * gap) {
            return;
        }
        System.arraycopy(screenPos, 0, last, 0, 3);
        // Direction turned 90 degrees; since it is 16384 long, shifting by 14 leaves halfWidth.
        // Direction (0, 16384) with halfWidth 40 gives across (-40, 0).
        across[0] = -direction[1] * halfWidth >> 14;
        across[1] = direction[0] * halfWidth >> 14;
        int i = next * 3;
        for (int k = 0; k < 2; k++) {
            starts[i + k] = screenPos[k] + across[k];
            ends[i + k] = screenPos[k] - across[k];
        }
        // The segment lies at the fixed height, not at the stern's z.
        starts[i + 2] = height;
        ends[i + 2] = height;
        // Integer division: a scale below divisor gives ends that do not spread, and a divisor of
        // 0 throws.
        int speed = scale / divisor;
        // turn writes into spread, so its result must be copied out before the second call
        // overwrites it.
        turn(angle, speed);
        speeds[next * 4] = spread[0];
        speeds[next * 4 + 1] = spread[1];
        turn(-angle, speed);
        speeds[next * 4 + 2] = spread[0];
        speeds[next * 4 + 3] = spread[1];
        // Slow foam fades sooner: maxAge 1000, fullPercent 50 and percent 25 give 500 ms.
        ages[next] = percent >= fullPercent ? maxAge : maxAge * percent / fullPercent;
        // This is a ring buffer; once full, each new segment replaces the oldest.
        next = (next + 1) % ages.length;
        hidden = false;
    }

    private void turn(int by, int length) {
        int cos = FixedMath.cosOf(by);
        int sin = FixedMath.sinOf(by);
        // A rotation in 14-bit fixed point; the second shift scales the unit-long result to
        // length.
        spread[0] = (direction[0] * cos - direction[1] * sin >> 14) * length >> 14;
        spread[1] = (direction[0] * sin + direction[1] * cos >> 14) * length >> 14;
    }

    /**
     * Starts the trail again where the stern is now.
     */
    public final void reset() {
        System.arraycopy(screenPos, 0, last, 0, 3);
        ready = false;
    }

    public final void step(int dt) {
        boolean alive = false;
        for (int n = 0; n < ages.length; n++) {
            if (ages[n] > 0) {
                // Clamped so an age never goes below 0, which is what marks a segment dead.
                ages[n] = ages[n] > dt ? ages[n] - dt : 0;
                alive |= ages[n] > 0;
                int i = n * 3;
                for (int k = 0; k < 3; k++) {
                    // z has no speed of its own; only the drift moves it.
                    int own = k < 2 ? speeds[n * 4 + k] : 0;
                    int mirrored = k < 2 ? speeds[n * 4 + 2 + k] : 0;
                    // Speeds are per second and dt is in ms. The division truncates, so speed 30
                    // over 20 ms moves 0 units.
                    starts[i + k] += (own + drift[k]) * dt / 1000;
                    ends[i + k] += (mirrored + drift[k]) * dt / 1000;
                }
            }
        }
        hidden = !alive;
    }

    /**
     * Positions are left as they are, since segments with age 0 are skipped by step.
     */
    public final void clear() {
        FixedMath.clearArray(ages, 0);
        hidden = true;
    }
}
