/*
 * Generates every file the game loads from src/main/resources, in the binary layouts the game's
 * readers take. Fonts are built first because their sheets and metrics go both into the packs and
 * into loose files. pack stores the 16 leading bytes that all images of a block share once in its
 * header, and only the rest of each image after them. missions and course write the course records
 * that become a blob of pack 0.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Makes the game's resources in src/main/resources: blank one-colour placeholder art, bitmap
 * fonts drawn from a system font with their .b2f metrics, missions.bin, the P0..P3 packs and
 * silent sounds. Run from the repository root: java tools/MakeResources.java
 */
public class MakeResources {

    /**
     * A relative path resolves against the working directory, which is why the tool must run from
     * the repository root.
     */
    static final File OUT = new File("src/main/resources");
    static final String SANS = "DejaVu Sans";

    public static void main(String[] args) throws IOException {
        // The property must be set before the first AWT use, which is the font calls just below.
        System.setProperty("java.awt.headless", "true");
        OUT.mkdirs();
        // Each font result is {sheet PNG, .b2f metrics}.
        byte[][] white = font(SANS, Font.PLAIN, 12, 0x102040, false);
        byte[][] orange = font(SANS, Font.BOLD, 12, 0xFFFFFF, false);
        byte[][] small = font(SANS, Font.BOLD, 11, 0xFFFFFF, false);
        byte[][] title = font(SANS, Font.BOLD, 12, 0x102040, false);
        // The HUD's and the badges' fonts are condensed, so that the mission timer's "+01'55"
        // fits its 38 px and a country's name the 35 px left of a 61 px badge after its flag.
        byte[][] inGame = font(SANS + " Condensed", Font.BOLD, 10, 0xFFE080, true);
        byte[][] boat = font(SANS + " Condensed", Font.PLAIN, 8, 0x102040, false);

        // Pack 0's missions blob sits second, between two empty blobs. Blobs keep their places
        // even when empty.
        pack(0, new byte[][] {plain(64, 8, 0xFFFFFF), white[0]},
            new byte[][] {{}, missions(), {}, white[1]});
        pack(1, new byte[][] {plain(240, 219, 0x2F7FC0), plain(200, 70, 0xBFD8F0),
            plain(32, 16, 0xF08F1D), plain(24, 160, 0xFFFFFF), plain(16, 16, 0xF08F1D), orange[0],
            small[0], title[0]}, new byte[][] {orange[1], small[1], title[1]});
        pack(2, new byte[][] {plain(12, 12, 0xFF8000), plain(128, 16, 0xFFFFFF),
            plain(36, 12, 0xFFFFFF), plain(16, 16, 0xFF3030), plain(60, 30, 0xE0E0E0),
            plain(8, 8, 0xFF3030), plain(5, 26, 0xF8F8F8), plain(5, 36, 0xF8F8F8),
            plain(3, 3, 0xFF8000), plain(5, 5, 0xFFF030), plain(10, 10, 0xFFF030),
            plain(40, 19, 0x102040), plain(10, 10, 0xFFFFFF), plain(10, 10, 0xFFF030),
            plain(240, 30, 0x102040), plain(32, 16, 0xFF3030)},
            new byte[][] {{}, inGame[1], inGame[0], {}, {}, {}});
        // Empty images still take their places, so the two 64 by 64 images stay at positions 7 and
        // 8. Colour 0 makes the first one fully transparent.
        pack(3, new byte[][] {plain(12, 6, 0x1A4A80), {}, {}, {}, {}, {}, {}, plain(64, 64, 0),
            plain(64, 64, 0x1E6BB8)}, new byte[0][]);

        write("splash1.png", plain(160, 60, 0xFFFFFF));
        write("splash2.png", plain(120, 40, 0x2F7FC0));
        write("boatFont.png", boat[0]);
        write("boatFont.b2f", boat[1]);
        int[] hulls = {0xFFFFFF, 0xE03030, 0xF0F0F0, 0x3050E0, 0xF0D020, 0x30A040, 0x202020,
            0xF08F1D};
        for (int i = 0; i < hulls.length; i++) {
            write("hull" + i + ".png", plain(15, 64, hulls[i]));
        }
        // The twelve spinnaker images reuse the hull colours through i % 8, so spi8 to spi11
        // repeat the colours of hulls 0 to 3.
        for (int i = 0; i < 12; i++) {
            write("spi" + i + ".png", plain(35, 40, hulls[i % 8]));
        }
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        write("menu.mid", midi);
        // copyOf pads the 6-byte "#!AMR\n" with zeros to 31 bytes, and the fill then overwrites
        // everything from index 6.
        byte[] amr = Arrays.copyOf("#!AMR\n".getBytes("US-ASCII"), 6 + 25);
        Arrays.fill(amr, 6, amr.length, (byte) 0x7C);
        for (String name : new String[] {"start", "penalty", "finish"}) {
            write(name + ".amr", amr);
        }
    }

    /** A blank image of one colour; 0 is transparent. */
    static byte[] plain(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Colour 0 becomes fully transparent and any other colour gets alpha 0xFF, so this
                // method cannot produce opaque black.
                img.setRGB(x, y, rgb == 0 ? 0 : 0xFF000000 | rgb);
            }
        }
        return png(img);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * Characters 33 to 126 in one row of a sheet, and the metrics in the layout that
     * BitmapFont.readFont reads. An indexed sheet has a palette of a transparent entry and the
     * glyph colour.
     */
    static byte[][] font(String family, int style, int size, int rgb, boolean indexed)
            throws IOException {
        Font font = new Font(family, style, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int first = 33;
        int last = 126;
        int[] widths = new int[last - first + 1];
        int sheetW = 0;
        for (int c = first; c <= last; c++) {
            // Widths are capped at 31 and later stored one byte each. Glyphs sit side by side in
            // code order, so a glyph's x is the sum of the widths before it, and the sheet is the
            // sum of all widths wide.
            widths[c - first] = Math.min(31, fm.charWidth(c));
            sheetW += widths[c - first];
        }
        int lineH = fm.getAscent() + fm.getDescent();
        BufferedImage sheet;
        if (indexed) {
            // Entry 0 is black and is made transparent by the final argument, while entry 1 is the
            // glyph colour. The byte casts keep the red, green and blue bytes of rgb.
            IndexColorModel palette = new IndexColorModel(8, 2,
                new byte[] {0, (byte) (rgb >> 16)}, new byte[] {0, (byte) (rgb >> 8)},
                new byte[] {0, (byte) rgb}, 0);
            sheet = new BufferedImage(sheetW, lineH, BufferedImage.TYPE_BYTE_INDEXED, palette);
        } else {
            sheet = new BufferedImage(sheetW, lineH, BufferedImage.TYPE_INT_ARGB);
        }
        Graphics2D g = sheet.createGraphics();
        // A two-entry palette cannot hold blended edge colours, so indexed sheets are drawn
        // without antialiasing.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, indexed
            ? RenderingHints.VALUE_TEXT_ANTIALIAS_OFF : RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        g.setColor(new Color(rgb));
        ByteArrayOutputStream metrics = new ByteArrayOutputStream();
        // The header is line height, space width, a 0, the first and last codes, and a 0. One
        // width per character follows it, so 'A' lands at byte 6 + 65 - 33.
        metrics.write(new byte[] {(byte) lineH, (byte) fm.charWidth(' '), 0, (byte) first,
            (byte) last, 0});
        int x = 0;
        for (int c = first; c <= last; c++) {
            // drawString's y is the baseline, so passing the ascent puts the tops of the glyphs at
            // row 0.
            g.drawString(String.valueOf((char) c), x, fm.getAscent());
            x += widths[c - first];
            metrics.write(widths[c - first]);
        }
        return new byte[][] {png(sheet), metrics.toByteArray()};
    }

    /**
     * The layout that RaceScreenRenderer.loadResourceBlock reads: 4 bytes, the scratch size, the
     * image and blob counts, the 16 header bytes shared by every PNG, then per entry a type
     * (2 an image without those 16 bytes, 0 a blob), a size and the data.
     */
    static void pack(int block, byte[][] images, byte[][] blobs) throws IOException {
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(entries);
        byte[] shared = null;
        // scratch starts at 16 and grows to the longest full image, header included. It stays 16
        // when every image is empty.
        int scratch = 16;
        for (byte[] image : images) {
            out.writeByte(2);
            // An empty image is written as type 2 with size 0 and no data. It neither sets nor
            // checks the shared bytes.
            if (image.length == 0) {
                out.writeShort(0);
                continue;
            }
            // The first non-empty image fixes the shared 16 bytes, which are the PNG signature and
            // the first chunk's length and type. Any later image that differs in them stops the
            // build.
            if (shared == null) {
                shared = Arrays.copyOf(image, 16);
            } else if (!Arrays.equals(shared, Arrays.copyOf(image, 16))) {
                throw new IOException("PNG header differs");
            }
            // Sizes are two bytes, so each entry must stay under 65536 bytes.
            out.writeShort(image.length - 16);
            out.write(image, 16, image.length - 16);
            scratch = Math.max(scratch, image.length);
        }
        for (byte[] blob : blobs) {
            out.writeByte(0);
            out.writeShort(blob.length);
            out.write(blob);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(file);
        // Four identifying bytes, 'P', 'K', 0 and the block number, open each pack.
        head.write(new byte[] {'P', 'K', 0, (byte) block});
        head.writeShort(scratch);
        head.writeByte(images.length);
        head.writeByte(blobs.length);
        head.write(shared);
        entries.writeTo(file);
        write("P" + block + ".bin", file.toByteArray());
    }

    /** The race course, then the four training missions, in the layout DigitWriter reads. */
    static byte[] missions() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // buoys: type, partner, x, y, heading; nodes; starts; start heading (head to wind, so
        // that the boats wait for the start); time limit
        course(out, new int[][] {{0, 1, -1500, 0, 90}, {1, 0, 1500, 0, 90}, {6, -1, 0, 6000, 0}},
            new int[] {0, 2, 0, 2, 0}, new int[] {-700, -1500, 700, -1500}, 90, 0);
        // The four training missions follow with limits of 30000, 90000, 100000 and 150000. In
        // RaceRulesTest they are courses 1 to 4.
        course(out, new int[][] {{0, 1, -1500, -2500, 270}, {1, 0, 1500, -2500, 270}},
            new int[] {0}, new int[] {0, 0, 0, 0}, 90, 30000);
        course(out, new int[][] {{0, 1, -1500, 0, 270}, {1, 0, 1500, 0, 270},
            {2, 3, -600, -5000, 270}, {3, 2, 600, -5000, 270}},
            new int[] {0, 2, 0}, new int[] {0, 1500, 0, 0}, 90, 90000);
        course(out, new int[][] {{0, 1, -1500, 0, 90}, {1, 0, 1500, 0, 90}, {6, -1, 0, 5000, 0}},
            new int[] {0, 2, 0}, new int[] {0, -1500, 0, 0}, 90, 100000);
        course(out, new int[][] {{0, 1, -1500, 0, 270}, {1, 0, 1500, 0, 270},
            {2, 3, -600, -4000, 270}, {3, 2, 600, -4000, 270}, {4, -1, -3000, 2000, 180},
            {7, -1, 3000, 4000, 0}}, new int[] {0, 2, 4, 5, 0}, new int[] {0, 1500, 0, 0}, 90,
            150000);
        return bytes.toByteArray();
    }

    static void course(DataOutputStream out, int[][] buoys, int[] nodes, int[] starts,
            int heading, int limit) throws IOException {
        // Counts and buoy types are single bytes, coordinates are ints, and headings are shorts.
        out.writeByte(buoys.length);
        for (int[] b : buoys) {
            out.writeByte(b[0]);
            out.writeByte(b[1]);
            out.writeInt(b[2]);
            out.writeInt(b[3]);
            out.writeShort(b[4]);
        }
        out.writeByte(nodes.length);
        for (int n : nodes) {
            out.writeByte(n);
        }
        // No count precedes the starts, and every course here passes exactly four ints, two x, y
        // pairs.
        for (int s : starts) {
            out.writeInt(s);
        }
        out.writeShort(heading);
        // These two shorts are written the same way for every course.
        out.writeShort(270);
        out.writeShort(6000);
        out.writeInt(limit);
    }

    static void write(String name, byte[] data) throws IOException {
        // Files.write replaces an existing file, so each run rebuilds every resource from scratch.
        Files.write(new File(OUT, name).toPath(), data);
    }
}
