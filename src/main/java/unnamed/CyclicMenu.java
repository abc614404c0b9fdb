/*
 * Holds values with labels and per-entry state bytes, plus a selection index that next and
 * previous move only onto entries whose state shares a bit with mask. Changes to the arrays and
 * the index happen under lock. setState moves the selection off an entry that stops being
 * selectable. The changed flag lets a poller learn once, after resume, that the menu needs
 * redrawing.
 */
package unnamed;

public final class CyclicMenu {

	/**
	 * Parallel to labels and states; entries correspond by position.
	 */
	private int[] values;
	public String[] labels;
	public String title;
    public int index;
    private boolean changed;
    /**
     * False only for the empty menu, where next and previous do nothing.
     */
    private boolean ready;
    public boolean paused;
    public byte[] states;
    private byte mask;
    private boolean wrap;
    private Object lock = new Object();
    
    public CyclicMenu() {
    	// Empty menu
    	title = null;
    	values = new int[0];
    	labels = new String[0];
    	states = new byte[0];
        index = 0;
        changed = false;
        ready = false;
        paused = false;
        wrap = true;
        mask = 0x01;
    }

    public CyclicMenu(String title,int[] values,String[] labels,byte state,int index,boolean wrap,
    byte mask) {
        final byte[] s = new byte[values.length];
        for (int i=0;i<s.length;i++) {
            s[i] = state;
        }
        load(title,values,labels,s,index,wrap,mask);
    }

    public CyclicMenu(String title,int[] values,String[] labels,byte[] s,int i,
    boolean wrap,byte mask) {
        load(title,values,labels,s,i,wrap,mask);
    }

    private void load(String title,int[] v,String[] labels,byte[] s,int i,boolean wrap,byte mask) {
        synchronized (lock) {
            this.title = title;
            values = v;
            this.labels = labels;
            states = s;
            // Scanning forward and then back settles on a selectable entry near i; with five
            // entries where 1 and 3 are selectable and i = 1, the forward scan reaches 3 and the
            // backward scan returns to 1.
            index = findNext(i,mask);
            index = findPrevious(index,mask);
            changed = false;
            ready = true;
            paused = false;
            this.wrap = wrap;
            this.mask = mask;
        }
    }

    public final void setState(int value,byte state,byte dir) {
        synchronized (lock) {
            // Decided before the state is written: the newly selectable entry takes the selection
            // only when no entry was active beforehand.
            boolean selectFirst = ((state & mask) != 0) && (countActive() == 0);
            for (int i=0;i<values.length;i++) {
                if (values[i] == value) {
                    states[i] = state;
                    if (selectFirst) {
                        index = i;
                    }
                    break;
                }
            }
            // When the current entry loses its selectable bit, dir 1 tries previous first and any
            // other dir tries next first; the other direction is used only if the first left the
            // index unchanged. next and previous re-enter lock, which Java permits.
            if (((state & mask) == 0) && (values[index] == value)) {
                int prev = index;
                if (dir == 1) {
                    previous();
                    if (index == prev) {
                        next();
                    }
                } else {
                    next();
                    if (index == prev) {
                        previous();
                    }
                }
            }
        }
    }

    public final int countActive() {
        int count = 0;
        synchronized (lock) {
            for (int i=0;i<values.length;i++) {
                // State 0x04 is the only value counted as inactive here, whatever mask is.
                if (states[i] != 0x04) {
                    count++;
                }
            }
        }
        return count;
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
        // Marks the menu as changed so the next consumeChanged returns true once.
        changed = true;
    }

    /**
     * Reads and clears the flag; a second call returns false unless resume ran in between.
     */
    public final boolean consumeChanged() {
        boolean c = changed;
        changed = false;
        return c;
    }

    public final int current() {
        return values[index];
    }

    public final void next() {
        if (!ready) {
            return;
        }
        synchronized (lock) {
            index = findNext(index,mask);
        }
    }

    public final void previous() {
        if (!ready) {
            return;
        }
        synchronized (lock) {
            index = findPrevious(index,mask);
        }
    }

    /**
     * Without wrap, the scan can run past the end; it then falls back to orig. With wrap and
     * nothing else selectable, it stops when it comes back round to orig.
     */
    private int findNext(int i,byte mask) {
        if (!wrap && (i == values.length - 1)) {
            return i;
        }
        int orig = i;
        do {
            i++;
            if (wrap && (i > values.length - 1)) {
                i = 0;
            }
        } while ((i < values.length) && ((states[i] & mask) == 0) && (i != orig));
        if (i < values.length) {
            return i;
        } else {
            return orig;
        }
    }

    /**
     * Mirrors findNext. Without wrap, the scan stops below 0 and returns orig. With wrap and
     * nothing else selectable, it stops back at orig.
     */
    private int findPrevious(int i,byte mask) {
        if (!wrap && (i == 0)) {
            return i;
        }
        int orig = i;
        do {
            i--;
            if (wrap && (i < 0)) {
                i = values.length - 1;
            }
        } while ((i >= 0) && ((states[i] & mask) == 0) && (i != orig));
        if (i >= 0) {
            return i;
        } else {
            return orig;
        }
    }
}
