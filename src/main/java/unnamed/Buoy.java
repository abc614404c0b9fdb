package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A course mark. type 0 and 1 are the ends of the start and finish line, 2 and 3 the ends of a
 * gate, 4 and 5 single marks, 6 a rounding mark; 7 and 8 are never marked. partner is the other
 * end of a line or gate, and heading, in degrees << 14, points to the side a mark is passed on.
 */
public final class Buoy extends ScreenPoint {

    private static final int CENTER = Graphics.HCENTER | Graphics.VCENTER;
    public int type;
    public Buoy partner;
    public int heading;
    /** buoy, miniBuoy, miniBuoyFocus, sideArrow, sideArrow2, buoyShadow */
    private final Image[] images = new Image[6];
    /**
     * Reused on each draw to hold the partner's screen position, so drawing makes no new array.
     */
    private final int[] partnerPos = new int[2];

    public final void setSprites(Object[] slots) {
        for (int i = 0; i < images.length; i++) {
            // slots must hold at least six images, in the order listed above.
            images[i] = (Image) slots[i];
        }
    }

    public final void drawBase(Graphics g) {
        // The shadow sits 2 right and 3 down from the mark.
        g.drawImage(images[5], resultX + 2, resultY + 3, CENTER);
    }

    public final void drawLabel(Graphics g) {
        g.drawImage(images[0], resultX, resultY, CENTER);
    }

    /**
     * The line to its partner, and with showMarker the arrow on the side to pass. On the mini
     * map, positions are offset by (9, 231) and the arrow is a short tick.
     */
    public final void drawMarker(Graphics g, PointTracker tracker, boolean onMiniMap,
            boolean showMarker, boolean isFocus) {
        int ox = onMiniMap ? 9 : 0;
        int oy = onMiniMap ? 231 : 0;
        int sx = ox + resultX;
        int sy = oy + resultY;
        if (partner != null) {
            tracker.toScreen(partner.getBuffer(), partnerPos);
            g.setColor(isFocus ? 0xFFF030 : 0xFFFFFF);
            g.drawLine(sx, sy, ox + partnerPos[0], oy + partnerPos[1]);
        }
        if (showMarker) {
            int r = onMiniMap ? 4 : 16;
            // Screen y grows downward, so the sine is subtracted below. At heading 90 << 14 on the
            // main view, the arrow sits 16 pixels straight above the mark.
            int ax = sx + (r * FixedMath.cosOf(heading) >> 14);
            int ay = sy - (r * FixedMath.sinOf(heading) >> 14);
            if (onMiniMap) {
                g.drawLine(sx, sy, ax, ay);
            } else {
                g.drawImage(images[isFocus ? 4 : 3], ax, ay, CENTER);
            }
        }
    }

    /**
     * A ring around the mark that pulses with the clock.
     */
    public final void drawFocus(Graphics g) {
        // The shift binds before the mask: the radius steps through 12 to 19, one step per 64 ms,
        // and repeats every 512 ms.
        int r = 12 + (int) (System.currentTimeMillis() >> 6 & 7);
        g.setColor(0xFFF030);
        g.drawArc(resultX - r, resultY - r, r << 1, r << 1, 0, 360);
    }

    public final void drawIcon(Graphics g, boolean highlight) {
        // The same (9, 231) mini map offset as drawMarker, so the icons meet their lines.
        g.drawImage(images[highlight ? 2 : 1], 9 + resultX, 231 + resultY, CENTER);
    }
}
