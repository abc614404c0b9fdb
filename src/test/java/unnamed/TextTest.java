/*
 * Checks BitmapFont's reading of .b2f metrics and MainCanvas.wrapText on the boat font resource,
 * Stopwatch and DigitWriter digit formatting, and DigitWriter's palette helpers on a PNG that
 * ImageIO makes here. Only Fit runs inside the emulator, because it needs a resource block loaded.
 * The other tests call the code directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Fonts, wrapped text, formatted times and the palettes of the tinted fonts. */
public class TextTest {

    private static byte[] resource(String name) throws Exception {
        // Reads the whole resource one byte at a time until read returns -1.
        InputStream in = TextTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void aFontReadFromItsMetricsMeasuresAndWrapsText() throws Exception {
        byte[] metrics = resource("/boatFont.b2f");
        BitmapFont font = new BitmapFont((Image) null, metrics);
        // As MakeResources.font writes them, byte 0 is the line height, byte 1 the space width,
        // and each width from byte 6 on belongs to a character from 33 up. 'A' (65) is therefore
        // at 6 + 65 - 33 = 38.
        assertEquals(metrics[0], font.lineHeight);
        int a = metrics[6 + 'A' - 33];
        assertEquals(a, font.charWidth('A'));
        assertEquals(metrics[1], font.charWidth(' '));
        assertEquals(2 * a + metrics[1], font.stringWidth("A A"));
        // é lies outside the range 33 to 126, so it measures 0.
        assertEquals("unknown characters take no room", 0, font.charWidth('\u00e9'));
        short[] lines = new short[10];
        int wide = font.stringWidth("AAA AAA ");
        // The width fits "AAA AAA " plus one pixel, so the text breaks once. lines[1] is the break
        // at offset 8, lines[2] the end at 11, and the result counts the offsets stored.
        assertEquals(3, MainCanvas.wrapText("AAA AAA AAA", font, lines, wide + 1));
        assertEquals(8, lines[1]);
        assertEquals(11, lines[2]);
        // The newline at index 1 ends the first line, so the next line starts at 2.
        assertEquals("a newline breaks", 3, MainCanvas.wrapText("A\nA A", font, lines, 1000));
        assertEquals(2, lines[1]);
        assertEquals("a break before a newline in the last line's place truncates", 3,
            MainCanvas.wrapText("AAA AAA\nA", font, new short[2], font.stringWidth("AAA ") + 1));
    }

    @Test
    public void theRaceTextsFitTheirBoxes() throws Exception {
        Emulator.run(Fit.class);
    }

    /**
     * The mission timer has 38 px in its box; a country's name has the 35 px that its 61 px badge
     * leaves after the flag.
     */
    public static class Fit extends Emulator {
        public void run() {
            home();
            synchronized (GameController.class) {
                RaceScreenRenderer.loadResourceBlock((byte) 2);
                // getBytes(8) of block 2 supplies the HUD font's metrics. A null image is enough,
                // since only widths are measured.
                BitmapFont hud = new BitmapFont((Image) null, RaceScreenRenderer.getBytes(8));
                assertTrue(hud.stringWidth("+01'55") <= 38);
                BitmapFont boat = new BitmapFont("/boatFont.png", "/boatFont.b2f");
                for (String name : DigitWriter.countryNames) {
                    assertTrue(name, boat.stringWidth(name) <= 35);
                }
            }
        }
    }

    @Test
    public void stopwatchTimesAreWrittenInTwoDigitFields() {
        // -83456 ms is 1 min 23.456 s, and format 14 shows it with tenths. 3723456 ms is 1 h 2 min
        // 3.456 s, and 0x1D adds hours and hundredths.
        Stopwatch watch = new Stopwatch(-83456);
        watch.format(14);
        assertEquals("-01'23''4", new String(watch.format(14), 0, watch.length));
        watch.elapsed = 3723456;
        assertEquals("+01:02'03''45", new String(watch.format(0x1D), 0, watch.length));
        char[] buf = new char[4];
        // The value 7 is written as '0', '7' into cells 1 and 2, cells 0 and 3 are left alone, and
        // the next free index, 3, is returned.
        assertEquals(3, DigitWriter.writeDigits(1, 7, buf));
        assertArrayEquals(new char[] {0, '0', '7', 0}, buf);
    }

    @Test
    public void aTintedPaletteIsWrittenBackWithItsChecksum() throws Exception {
        // A two-entry palette of black and white gives 6 palette bytes. Tinting with 0xDD0000 maps
        // black to DD 00 00 and white to FF 22 22.
        IndexColorModel colours = new IndexColorModel(8, 2, new byte[] {0, -1},
            new byte[] {0, -1}, new byte[] {0, -1});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_INDEXED, colours), "png",
            out);
        byte[] png = out.toByteArray();
        byte[] palette = DigitWriter.extractPalette(png);
        assertEquals(6, palette.length);
        byte[] tint = new byte[palette.length];
        DigitWriter.tintPalette(palette, tint, 0xDD0000);
        assertArrayEquals(new byte[] {(byte) 0xDD, 0, 0, (byte) 0xFF, 0x22, 0x22}, tint);
        // at is where the palette data starts. Its chunk type sits at at - 4, and the CRC over
        // type and data follows the 6 bytes at at + 6. png[at + 4] is white's green, now 0x22.
        int at = DigitWriter.getPaletteOffset();
        DigitWriter.writePalette(png, tint, at);
        assertEquals(0x22, png[at + 4]);
        CRC32 crc = new CRC32();
        crc.update(png, at - 4, 4 + palette.length);
        int stored = (png[at + 6] & 0xFF) << 24 | (png[at + 7] & 0xFF) << 16
            | (png[at + 8] & 0xFF) << 8 | png[at + 9] & 0xFF;
        assertEquals((int) crc.getValue(), stored);
    }
}
