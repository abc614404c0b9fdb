/*
 * Counts time while running and formats it into a reusable char buffer: a sign, then hours,
 * minutes, seconds and tenths or hundredths as chosen by a bit mask. The buffer is rebuilt only
 * when the time or the mask has changed. length records how many characters are meaningful, and
 * measureWidth sums their widths in a BitmapFont.
 */
package unnamed;

public final class Stopwatch {

    public int elapsed;
    public boolean running;
    public int length;
    
    private int startValue;
    private int lastFormatted;
    private int lastFormat; 
    private char[] buffer;   
   
    public Stopwatch(int t) {
        startValue = t;
        elapsed = startValue;
        // One below the start value, so the first format call always builds the text.
        lastFormatted = startValue - 1;
        buffer = new char[15];
        length = 0;
    }

    /**
     * Time accumulates only while running; reset returns to the start value and stops.
     */
    public final void addTime(int t) {
        if (running) {
            elapsed += t;
        }
    }

    public final void start() {
        running = true;
    }

    public final void stop() {
        running = false;
    }

    public final void reset() {
        elapsed = startValue;
        stop();
    }

    /**
     * Mask bits: 0x10 hours, 8 minutes, 4 seconds, 1 hundredths, and 2 tenths only when bit 1 is
     * clear; a negative time formats its magnitude after '-'. For 83450 with mask 0x0D the parts
     * are minutes 1, seconds 23 and hundredths 45, written as '+', the minutes, an apostrophe, the
     * seconds, two apostrophes, then the hundredths.
     */
    public final char[] format(int mask) {
        if ((lastFormatted != elapsed) || (lastFormat != mask)) {
            lastFormatted = elapsed;
            lastFormat = mask;
            int time = elapsed;
            if (time < 0) {
                time = -time;
            }
	    int hours = time / (60 * 60 * 1000);
            time = time - hours * (60 * 60 * 1000);
	    int mins = time / (60 * 1000);
            time = time - mins * (60 * 1000);
	    int secs = time / 1000;
            time = time - secs * 1000;
            int centis = time / 10;
            int index = 0;
            if (elapsed < 0) {
                buffer[index++] = '-';
            } else {
                buffer[index++] = '+';
            }
            boolean displayHours = ((mask & 0x10) == 0x10);
            boolean displayMins = ((mask & 8) == 8);
            boolean displaySeconds = ((mask & 4) == 4);
            boolean displayCentis = ((mask & 1) == 1);
            boolean displayDecis = ((!displayCentis) && 
                ((mask & 2) == 2));
            if (displayHours) {
                // Hours always start right after the sign; each writeDigits result is used as the
                // next write index.
                index = DigitWriter.writeDigits(1,hours,buffer);
                if (displayMins) {
                    buffer[index++] = ':';
                }
            }
            if (displayMins) {
                index = DigitWriter.writeDigits(index,mins,buffer);
                if (displaySeconds) {
                    buffer[index++] = '\'';
                }
            }
            if (displaySeconds) {
                index = DigitWriter.writeDigits(index,secs,buffer);
                if (displayDecis || displayCentis) {
                    buffer[index++] = '\'';
                    buffer[index++] = '\'';
                }
            }
            if (displayDecis) {
                buffer[index++] = (char)('0' + (centis / 10));
            }
            if (displayCentis) {
                index = DigitWriter.writeDigits(index,centis,buffer);
            }
            // Space padding clears leftover characters from a longer earlier result; only the
            // first length characters are meant to be used.
            length = index;
            while (index < buffer.length) {
                buffer[index++] = ' ';
            }
        }    
        return buffer;
    }
    // Measure the formatted time's length in pixels.
    public final int measureWidth(BitmapFont font) {
    	int width = 0;
    	for (int i=0;i<length;i++) {
            width += font.charWidth(buffer[i]);
    	}
    	return width;
    }
}
