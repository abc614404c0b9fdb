/*
 * Tests PointTracker's world-to-screen mapping, PolygonRasterizer at the buffer's bottom edge, and
 * RotatedSprite's mirrored painting, the last inside the running emulator because it needs lcdui
 * images.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The race view's conversions, its shadow polygons and its mirrored sprites. */
public class DrawingTest {

    @Test
    public void aScreenPointMapsBackToItsWorldPoint() {
        PointTracker view = new PointTracker();
        view.setView(54, 54);
        view.setTarget(new int[] {3456, 3456});
        view.initialize(new int[] {1000, 2000});
        int[] point = {1320, 2640};
        // Converts in place, with one array as source and target, and expects the exact world
        // point back, so the two conversions must undo each other.
        view.toScreen(point, point);
        view.toWorld(point, point);
        assertArrayEquals(new int[] {1320, 2640}, point);
    }

    @Test
    public void aShapeReachingPastTheBufferFillsItsLastRow() {
        PolygonRasterizer shadow = new PolygonRasterizer(4, 4);
        // The triangle (1,0), (3,9), (0,9) runs down to row 9 of a 4-row buffer, yet its row 3
        // pixel at x 1, index 13, must still get colour 7.
        shadow.fillPolygon(new int[] {1, 0, 3, 9, 0, 9}, 7);
        assertEquals(7, shadow.pixels[3 * 4 + 1]);
    }

    @Test
    public void aMirroredSpriteShowsEveryColumnReversed() throws Exception {
        Emulator.run(Mirror.class);
    }

    public static class Mirror extends Emulator {
        public void run() {
            home();
            // Holds the lock that the scenarios take when they change game state.
            synchronized (GameController.class) {
                int[] columns = {0xFF110000, 0xFF002200, 0xFF000033, 0xFF444444};
                RotatedSprite sprite = new RotatedSprite(
                    Image.createRGBImage(columns, 4, 1, true));
                RotatedSprite.allocateBuffer();
                Image screen = Image.createImage(4, 1);
                sprite.setClip(0, 0, 4, 1);
                sprite.paint(screen.getGraphics(), 3, 0, 0, 16384, true);
                sprite.release();
                int[] shown = new int[4];
                screen.getRGB(shown, 0, 4, 0, 0, 4, 1);
                assertArrayEquals(new int[] {columns[3], columns[2], columns[1], columns[0]},
                    shown);
            }
        }
    }
}
