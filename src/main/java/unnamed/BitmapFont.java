/*
 * Renders text from a glyph sheet image, using per-glyph widths and sheet positions read from a
 * compact binary table. Both constructors feed readFont, which fills in the glyph range, the list
 * of extra characters and the packed offsets. The draw and measure methods map each character to a
 * glyph slot, and mapChar handles characters outside the direct range. Drawing clips to one glyph
 * cell at a time and shifts the whole sheet so that cell lands at the pen position. The pen then
 * advances by the glyph width plus spacing, the same amount charWidth reports.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	
    private Image sheet; 
	private int firstChar; 
    private int lastChar;
    /**
     * Highest slot code: lastChar plus the number of extra characters, so mapped extras fall
     * between lastChar + 1 and this value.
     */
    private int extendedLast;
    private char[] extraChars;
    /**
     * Read as a signed byte, so it may be negative and pull glyphs closer together.
     */
    private int spacing;
    private int spaceWidth;
    private byte[] widths;
    /**
     * Each entry packs a glyph's x position in the sheet into the low 13 bits and its sheet row
     * into the top 3 bits.
     */
    private short[] offsets;
    public int lineHeight;
    
	/**
	 * Any failure while loading is caught and discarded, leaving the fields as they were when it
	 * happened; the stream is closed either way.
	 */
	public BitmapFont (String imageName,String file) {
		InputStream is = null;
		try {
		    Image img = Image.createImage(imageName);
		    is = getClass().getResourceAsStream(file);
		    DataInputStream dis = new DataInputStream(is);
		    readFont(img,dis);
		} catch (Throwable err) {
		} finally {
		    try {
		        if (is != null) is.close();
		    } catch (IOException err) {
		    }
		}
    }
    // Create a bitmap font from a combined image and serialized byte array.
    public BitmapFont(Image image, byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            readFont(image,in);
            in.close();
        } catch (Throwable err) {
        }
    }

    /**
     * Byte layout: lineHeight, spaceWidth, signed spacing, firstChar, lastChar, extra count, then
     * one code byte per extra character, then one attribute byte per glyph in slot order.
     */
    private void readFont(Image image,DataInputStream in) throws IOException {
        lineHeight = in.readByte() & 0xFF;
        spaceWidth = in.readByte() & 0xFF;
        spacing = in.readByte();
        firstChar = in.readByte() & 0xFF;
        lastChar = in.readByte() & 0xFF;
        int extendSize = in.readByte() & 0xFF;
        extendedLast = lastChar + extendSize;
        int numChars = lastChar - firstChar + 1 + extendSize; 
        extraChars = new char[extendSize];
        for (int i=0;i<extraChars.length;i++) {
            extraChars[i] = (char)(in.readByte() & 0xFF);
        }
        // One slot larger than the glyph count, because each pass writes the start offset of the
        // next glyph.
        widths = new byte[numChars + 1];
        offsets = new short[numChars + 1];
        int curImageY=0;
        for (int i=0;i<lastChar-firstChar+1+extendSize;i++) {
            // The top three bits pick the sheet row and the low five give the width; for 0x45 the
            // row is 2 (0x40 << 8 = 0x4000, which is 2 after shifting down 13) and the width is 5.
            int attr = in.readByte() & 0xFF;
            int offsetY = (attr & 0xE0) << 8;
            // A row change restarts x at 0 by overwriting this slot with just the row bits; within
            // a row, each glyph starts where the previous one ended.
            if (offsetY != curImageY) {
                curImageY = offsetY;
                offsets[i] = (short)offsetY;
            }
            int width = attr & 0x1F;
            widths[i] = (byte)width;
            // Addition binds before the OR, so this is the previous start plus the width, with the
            // row bits kept in place.
            offsets[i + 1] = (short)(offsets[i] + width | offsetY);
        }
        sheet = image;
    }
    // Draw the given string in the specified graphics buffer.
    public final void drawString(Graphics g,String str,int x,int y,int align) {
        // RIGHT moves the text left by its full width and HCENTER by half of it, using integer
        // division, so a 41-pixel string centred at 100 starts at 80; BOTTOM and VCENTER do the
        // same with lineHeight.
        if ((align & Graphics.RIGHT) != 0) {
            x -= stringWidth(str);
        } else if ((align & Graphics.HCENTER) != 0) {
            x -= stringWidth(str) / 2;
        }
        if ((align & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        } else if ((align & Graphics.VCENTER) != 0) {
            y -= lineHeight / 2;
        }
        int len = str.length();
        for (int i=0;i<len;i++) {
            char ch = str.charAt(i);
            // Spaces advance by spaceWidth alone, without the spacing that follows each glyph.
            if (ch == ' ') {
                x += spaceWidth;
                continue;
            } else if ((ch < firstChar) || (ch > lastChar)) {
            	// Extended character support
		ch = mapChar(ch);
            }
            if ((ch >= firstChar) && (ch <= extendedLast)) {
        	ch -= firstChar;
        	int srcX = offsets[ch] & 0x1FFF;
                byte w = widths[ch];
                // Clips to this glyph's cell, then draws the sheet offset by the glyph's x and row
                // so only that cell shows; this replaces any clip the caller had set.
                g.setClip(x,y,w,lineHeight);
                g.drawImage(sheet,x - srcX,y - (((offsets[ch] >> 13) & 7) * lineHeight),
				Graphics.TOP | Graphics.LEFT);
        	x += w + spacing;
            }
        }
    }
    // Draw a character array in the specified graphics buffer.
    public final void drawChars(Graphics g,char[] chars,int x,int y,int align) {
        if ((align & Graphics.RIGHT) != 0) {
            x -= charsWidth(chars);
        } else if ((align & Graphics.HCENTER) != 0) {
            x -= charsWidth(chars) / 2;
        }
        if ((align & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        } else if ((align & Graphics.VCENTER) != 0) {
            y -= lineHeight / 2;
        }
        for (char ch : chars) {
            if (ch == ' ') {
                x += spaceWidth;
                continue;
            } else if ((ch < firstChar) || (ch > lastChar)) {
            	// Extended character support
                ch = mapChar(ch);
            }
            if ((ch >= firstChar) && (ch <= extendedLast)) {
                ch -= firstChar;
                int srcX = offsets[ch] & 0x1FFF;
                byte w = widths[ch];
                g.setClip(x,y,w,lineHeight);
                g.drawImage(sheet,x - srcX,y - (((offsets[ch] >> 13) & 7) * lineHeight),
				Graphics.TOP | Graphics.LEFT);
                x += w + spacing;
            }
        }
    }
    // Draw a string clipped to the current clipping area.
    public final void drawStringClipped(Graphics gr,String str,int x,int y,
	int align) {
        // The caller's clip is saved so that each glyph cell can be intersected with it below,
        // keeping glyphs inside the caller's area.
        int oldClipX = gr.getClipX();
        int oldClipY = gr.getClipY();
        int oldClipW = gr.getClipWidth();
        int oldClipH = gr.getClipHeight();
        if ((align & Graphics.RIGHT) != 0) {
            x -= stringWidth(str);
        } else if ((align & Graphics.HCENTER) != 0) {
            x -= stringWidth(str) / 2;
        }
        if ((align & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        } else if ((align & Graphics.VCENTER) != 0) {
            y -= lineHeight / 2;
        }
        int len = str.length();
        for (int i=0;i<len;i++) {
            char ch = str.charAt(i);
            if (ch == ' ') {
                x += spaceWidth;
                continue;
            } else if ((ch < firstChar) || (ch > lastChar)) {
            	// Extended character support
                ch = mapChar(ch);
            }
            if ((ch >= firstChar) && (ch <= extendedLast)) {
                ch -= firstChar;
                int srcX = offsets[ch] & 0x1FFF;
                byte w = widths[ch];
                gr.setClip(x,y,w,lineHeight);
                gr.clipRect(oldClipX,oldClipY,oldClipW,oldClipH);
                gr.drawImage(sheet,x - srcX,y - (((offsets[ch] >> 13) & 7) * lineHeight),
				Graphics.TOP | Graphics.LEFT);
                x += w + spacing;
            }
        }
    }
    // Get the width of a single character.
    public final int charWidth(char ch) {
        if (ch == ' ') {
            return spaceWidth;
        }
        if ((ch < firstChar) || (ch > lastChar)) {
            ch = mapChar(ch);
        }
        if ((ch < firstChar) || (ch > extendedLast)) {
            return 0;
        }
        ch -= firstChar;
        return widths[ch] + spacing;
    }
    // Get the pixel width of the string.
    public final int stringWidth(String str) {
        return rangeWidth(str,0,str.length());
    }
    // Get the pixel width of the character array.
    private int charsWidth(char[] chars) {
        return charsRangeWidth(chars,0,chars.length);
    }
    // Measure the pixel width of a range of the string.
    public final int rangeWidth(String str,int start,int len) {
        int rwidth = 0;
        int i = start;
        for (int j=0;j<len;j++) {
            rwidth += charWidth(str.charAt(i));
            i++;
        }
        return rwidth;
    }
    // Measure the pixel width of a range of the character array.
    private int charsRangeWidth(char[] chars,int start,int len) {
        int rwidth = 0;
        int i = start;
        for (int j=0;j<len;j++) {
            rwidth += charWidth(chars[i]);
            i++;
        }
        return rwidth;
    }
    // Map a character to the extended character set
    private char mapChar(char ch) {
        for (int i=0;i<extraChars.length;i++) {
            if (ch == extraChars[i]) {
                return (char)(lastChar + i + 1);
            }
        }
        return '\uFFFF';
    }
}
