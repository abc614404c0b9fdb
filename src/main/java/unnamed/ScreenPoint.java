package unnamed;

/**
 * A world point whose screen projection is cached in resultX/resultY.
 */
public abstract class ScreenPoint {
    
    public int x;
    public int y;
    public int resultX;
    public int resultY;
    public boolean enabled = true;
    public boolean onScreen;
    public final int[] buffer = new int[2];

    /**
     * Reuses the shared buffer in place. This is not reentrant, and getBuffer returns this same
     * array.
     */
    public final void transform(PointTracker tracker) {
        // Transform world position to screen space
        buffer[0] = x;
        buffer[1] = y;
        tracker.toScreen(buffer, buffer);
        resultX = buffer[0];
        resultY = buffer[1];
        // A sprite's margin around the 240x320 screen still counts as on screen.
        onScreen = resultX > -32 && resultX < 272 && resultY > -32 && resultY < 352;
    }

    public final int[] getBuffer() {
        buffer[0] = x;
        buffer[1] = y;
        return buffer;
    }

    public final void setPosition(int[] pos) {
        x = pos[0];
        y = pos[1];
    }   
}
