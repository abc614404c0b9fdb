package unnamed;

/**
 * Keeps a world anchor point and a view size, eased over time by two Smoother instances, and
 * converts points between world, grid and screen coordinates.
 */
public final class PointTracker extends ScreenPoint {
	
    private Smoother anchorTracker = new Smoother(1, 2);
    private Smoother targetTracker;
    public int viewWidth;    
    public int viewHeight;    
    public int centerX;
    public int centerY;
    public int scaleX; 
    public int scaleY; 

    public PointTracker() {
        anchorTracker.reset();
        anchorTracker.setDuration(2000);
        targetTracker = new Smoother(1, 2);
        targetTracker.reset();
        targetTracker.setDuration(1000);
    }

    /**
     * Points are packed as x,y pairs; src and dst may be the same array because each pair is read
     * before it is written. Scales are fixed point with 12 fractional bits, but the two rounded
     * shifts (6 then 5) remove 11, so a target size spans twice the view, as the race view's
     * 384000 / zoom and the mini map's target expect.
     */
    public final void toScreen(int[] src, int[] dst) {
        for (int i = 0, j = 1; j < src.length; i += 2, j += 2) {
            int relX = ((((src[i] - x) * scaleX) + 0x20) >> 6); 
            int relY = ((((src[j] - y) * scaleY) + 0x20) >> 6); 
            dst[i] = centerX + (((relX + 16) >> 5));
            // Screen Y grows downward, so world Y is subtracted from the centre.
            dst[j] = centerY - (((relY + 16) >> 5));
        }
    }

    /**
     * Scales a length or offset only; no anchor or centre is applied, so the result is relative.
     */
    public final void toGrid(int[] src, int[] dst) {
        for (int i = 0, j = 1; j < src.length; i += 2, j += 2) {
            dst[i] = (((((src[i] * scaleX) + 0x20 >> 6) + 0x10) >> 5));
            dst[j] = (((((src[j] * scaleY) + 0x20 >> 6) + 0x10) >> 5));
        }
    }

    /**
     * Inverse of toScreen, with the same shifts of 6 and 5 bits; screen Y grows downward, so it is
     * subtracted from the anchor.
     */
    public final void toWorld(int[] src, int[] dst) {
        for (int i = 0, j = 1; j < src.length; i += 2, j += 2) {
            int relX = (src[i] - centerX) << 5;
            int relY = (src[j] - centerY) << 5;
            dst[i] = x + ((relX << 6) / scaleX);
            dst[j] = y - ((relY << 6) / scaleY);
        }
    }

    /**
     * Each smoother moves only while unfinished, so settled trackers cost nothing per step.
     */
    public final void advance(int step) {
        if (!anchorTracker.isFinished()) {
            anchorTracker.update(step);
            // Smoothed anchor coordinates
            int[] result = anchorTracker.getValue();
            x = result[0];
            y = result[1];
        }
        if (!targetTracker.isFinished()) {
            targetTracker.update(step);
            updateScale();
        }
    }

    /**
     * The scale is the view size over the eased target size, shifted left 12 bits. For example, a
     * 240 px view over a size of 960 gives 240*4096/960 = 1024, a quarter scale. A zero size keeps
     * the previous scale and avoids division by zero.
     */
    private void updateScale() {
        int width;
        int height;
        {
            int[] result = targetTracker.getValue();
            width  = result[0];
            height = result[1];
        }
        if (width != 0) {
            scaleX = (int)(((long)viewWidth << 12) / width);
        }
        if (height != 0) {
            scaleY = (int)(((long)viewHeight << 12) / height);
        }
    }

    public final void setView(int w, int h) {
        viewWidth = w;
        viewHeight = h;
        centerX = viewWidth >> 1;
        centerY = (viewHeight >> 1) - 1;
    }

    /**
     * Eases from the current in-between value, so a retarget mid-animation does not jump.
     */
    public final void applyState(int[] state) {
        targetTracker.setStart(targetTracker.getValue());
        targetTracker.setEnd(state);
        targetTracker.reset();
    }

    /**
     * Setting elapsed to the full 1000 duration makes the new size apply at once, with no easing.
     */
    public final void setTarget(int[] target) {
        targetTracker.setStart(target);
        targetTracker.setEnd(target);
        targetTracker.setElapsed(1000);
        updateScale();
    }

    public final int[] getResult() {
        return targetTracker.getEnd();
    }

    public final void setAnchor(int[] anchor) {
        anchorTracker.setStart(anchorTracker.getValue());
        anchorTracker.setEnd(anchor);
        anchorTracker.reset();
    }

    /**
     * Snaps the anchor at once; x and y are set directly because advance skips a finished tracker.
     */
    public final void initialize(int[] anchor) {
        x = anchor[0];
        y = anchor[1];
        anchorTracker.setStart(anchor);
        anchorTracker.setEnd(anchor);    
        anchorTracker.setElapsed(2000);
    }

    public final int[] getAnchor() {
        return anchorTracker.getEnd();
    }

    /**
     * After this call, advance, setAnchor, initialize and getAnchor all dereference null.
     */
    public final void release() {
        anchorTracker = null;
    }
}
