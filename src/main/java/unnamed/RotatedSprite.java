/*
 * Draws an image rotated, shrunk and optionally mirrored about a reference pixel, by mapping every
 * destination pixel back into the image's ARGB array. Each constructor raises the static
 * bufferSize to the largest diagonal seen, and allocateBuffer must then size the static
 * rotatedBuffer that all instances render into, after sprites are built and before any paint.
 * paint takes the rotated bounding box from computeBounds, trims it to the clip rectangle, has
 * renderRotated fill the buffer and blits it with drawRGB. release counts instances down and drops
 * the shared buffer with the last one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RotatedSprite {
    private int[] pixels;
    private static int[] rotatedBuffer;
    private int width;
    private int height;
    private static int bufferSize = 0;
    private static int instanceCount = 0;
    private int boundsX;
    private int boundsY;
    private int rotatedWidth;
    private int rotatedHeight;
    private int clipX0;
    private int clipY0;
    private int clipX1;
    private int clipY1;
    private int refX = 0;
    private int refY = 0;
    private boolean loaded;

    public RotatedSprite(Image image) {
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.pixels = new int[this.width * this.height];
        image.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height);

        // magenta pixels become fully transparent
        for (int i = 0; i < this.pixels.length; i++) {
            int c = this.pixels[i];
            if ((c & 16777215) == 16711935) {
                this.pixels[i] = 0;
            }
        }

        // the diagonal bounds the image at any rotation
        int r = FixedMath.integerSqrt(this.width * this.width + this.height * this.height) + 1;

        this.boundsX = 0;
        this.boundsY = 0;
        this.rotatedWidth = r;
        this.rotatedHeight = r;

        // bufferSize only grows here, so the shared buffer fits the largest sprite constructed.
        if (r > bufferSize) {
            bufferSize = r;
        }

        this.clipX0 = 0;
        this.clipY0 = 0;
        this.clipX1 = 0;
        this.clipY1 = 0;

        this.loaded = true;
        instanceCount++;
    }

    /**
     * Right and bottom edges are stored inclusive. Until this is called all four are 0, so the
     * clip holds only the pixel at 0,0.
     */
    public final void setClip(int x, int y, int w, int h) {
        this.clipX0 = x;
        this.clipY0 = y;
        this.clipX1 = x + w - 1;
        this.clipY1 = y + h - 1;
    }

    public final void release() {
        if (this.loaded) {
            this.pixels = null;
            // Once the last sprite is released, bufferSize is zero and the buffer is gone, so
            // sprites built later need allocateBuffer again before painting.
            if (--instanceCount <= 0) {
                instanceCount = 0;
                bufferSize = 0;
                rotatedBuffer = null;
            }
            this.loaded = false;
            System.gc();
        }
    }

    /**
     * The reference pixel, in source coordinates, is the point paint places at screenX, screenY
     * and rotates around.
     */
    public final void setReferencePixel(int x, int y) {
        this.refX = x;
        this.refY = y;
    }

    public static void allocateBuffer() {
        rotatedBuffer = new int[bufferSize * bufferSize];
    }

    public final void paint(Graphics g, int screenX, int screenY, int angle, int scale, boolean mirror) {
        int negAngle = -angle;
        // Scale is 14-bit fixed point, so 16384 is full size and the cap lets sprites be drawn
        // only at or below their own size.
        if (scale > 16384) scale = 16384;

        int cos = FixedMath.cosOf(negAngle);
        int sin = FixedMath.sinOf(negAngle);
        this.computeBounds(cos, sin, scale, mirror);

        int drawX = screenX + this.boundsX;
        int drawY = screenY + this.boundsY;
        int drawRight = drawX + this.rotatedWidth - 1;
        int drawBottom = drawY + this.rotatedHeight - 1;

        if (drawRight >= this.clipX0 && drawBottom >= this.clipY0 && drawX <= this.clipX1 && drawY <= this.clipY1) {
            int drawW = this.rotatedWidth;
            int drawH = this.rotatedHeight;
            int boxL = 0;
            int boxT = 0;

            if (drawRight > this.clipX1) {
                drawW -= drawRight - this.clipX1;
            }
            if (drawBottom > this.clipY1) {
                drawH -= drawBottom - this.clipY1;
            }
            // Clipping on the left or top moves where rendering starts: with drawX -3 and clipX0
            // 0, boxL is 3, drawW drops by 3 and box column 3 lands on screen column 0.
            // renderRotated writes from buffer index 0, so drawRGB needs no offset.
            if (drawX < this.clipX0) {
                boxL = this.clipX0 - drawX;
                drawW -= boxL;
                drawX = this.clipX0;
            }
            if (drawY < this.clipY0) {
                boxT = this.clipY0 - drawY;
                drawH -= boxT;
                drawY = this.clipY0;
            }

            this.renderRotated(cos, sin, scale, boxL, boxT, mirror);
            g.drawRGB(rotatedBuffer, 0, bufferSize, drawX, drawY, drawW, drawH, true);
        }
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Corners are taken relative to the reference pixel, mirrored horizontally when asked, and
     * each corner dx, dy maps to dx*cos - dy*sin, dx*sin + dy*cos before the 14 fraction bits are
     * shifted out. With cos 16384 and sin 0, a 10 by 6 sprite with reference 5,3 gives boundsX -5,
     * boundsY -3 and a 10 by 6 box.
     */
    private void computeBounds(int cosA, int sinA, int scale, boolean mirror) {
        if (scale != 16384) {
            cosA = cosA * scale >> 14;
            sinA = sinA * scale >> 14;
        }

        int rx = this.refX;
        if (mirror) rx = this.width - 1 - rx;
        int ry = this.refY;

        int dx0 = -rx, dy0 = -ry;
        int dx1 = this.width - rx, dy1 = this.height - ry;

        int p0x = dx0 * cosA;
        int p0y = dx0 * sinA;
        int p1x = dx1 * cosA;
        int p1y = dx1 * sinA;
        int p2x = dy0 * cosA;
        int p2y = dy0 * sinA;
        int p3x = dy1 * cosA;
        int p3y = dy1 * sinA;

        // rotate the four corners and take their bounding box
        int txp = p0x - p2y >> 14;
        int typ = p0y + p2x >> 14;
        int minX = txp, maxX = txp;
        int minY = typ, maxY = typ;

        txp = p1x - p2y >> 14;
        typ = p1y + p2x >> 14;
        if (txp < minX) minX = txp;
        else if (txp > maxX) maxX = txp;
        if (typ < minY) minY = typ;
        else if (typ > maxY) maxY = typ;

        txp = p0x - p3y >> 14;
        typ = p0y + p3x >> 14;
        if (txp < minX) minX = txp;
        else if (txp > maxX) maxX = txp;
        if (typ < minY) minY = typ;
        else if (typ > maxY) maxY = typ;

        txp = p1x - p3y >> 14;
        typ = p1y + p3x >> 14;
        if (txp < minX) minX = txp;
        else if (txp > maxX) maxX = txp;
        if (typ < minY) minY = typ;
        else if (typ > maxY) maxY = typ;

        this.rotatedWidth = maxX - minX;
        this.rotatedHeight = maxY - minY;
        this.boundsX = minX;
        this.boundsY = minY;
    }

    /**
     * Walks the destination box row by row while stepping the source point: each column adds cos
     * to source x and minus sin to source y, and each row adds sin and cos, which inverts the
     * rotation used by computeBounds. Dividing by scale makes a smaller sprite take longer steps
     * through the source.
     */
    private void renderRotated(int cosA, int sinA, int scale, int regionX, int regionY, boolean mirror) {
        int dstStepX;

        // inverse scaling: source steps per destination pixel in 14-bit fixed point
        if (scale != 16384) {
            dstStepX = (-sinA << 14) / scale;
            cosA = (cosA << 14) / scale;
        } else {
            dstStepX = -sinA;
        }

        int srcFracX = this.width << 14;
        int srcFracY = this.height << 14;
        int pivotX = this.refX;
        if (mirror) pivotX = this.width - 1 - pivotX;

        int centeredX = pivotX << 14;
        int centeredY = this.refY << 14;

        int dstStartX = this.boundsX + regionX;
        int dstStartY = this.boundsY + regionY;

        int accumX = dstStartX * cosA + centeredX;
        int accumY = dstStartX * dstStepX + centeredY;
        int rowStartX = accumX - dstStartY * dstStepX;
        int rowStartY = accumY + dstStartY * cosA;

        int colStep = cosA;
        int rowStep = -dstStepX;
        if (mirror) {
            colStep = -cosA;
            rowStep = dstStepX;
            // Reflects the start column about the last source column; the column step reverses
            // sign to match.
            rowStartX = srcFracX - 16384 - rowStartX;
        }

        // Buffer rows are bufferSize wide but only rotatedWidth pixels are rendered, so bufPad
        // skips the rest of each row; drawRGB reads with the same bufferSize scanlength.
        int bufPad = bufferSize - this.rotatedWidth;
        int maxCol = this.width - 1;
        int maxRow = this.height - 1;

        FixedMath.clearArray(rotatedBuffer, 16777215);

        int limitX = srcFracX - 16384;
        int limitY = srcFracY - 16384;
        int bufPos = 0;

        for (int row = 0; row < this.rotatedHeight; row++) {
            int col = rowStartX;
            int srcRow = rowStartY;

            for (int i = 0; i < this.rotatedWidth; i++, bufPos++) {
                // Destinations whose source point lies outside the image are skipped without
                // writing.
                if (col >= 0 && col <= limitX && srcRow >= 0 && srcRow <= limitY) {
                    // snap to the nearest pixel in thirds; the middle third blends with the neighbour
                    int srcX = col >> 14;
                    boolean xFrac = false;
                    // Rounding and blending are tried only below the last column, so the right
                    // neighbour read later always exists; the row check below does the same for
                    // the pixel underneath. A fraction of 8000 lies in the middle third and blends
                    // columns srcX and srcX + 1.
                    if (srcX < maxCol) {
                        int fracX = col & 16383;
                        if (fracX >= 10922) {
                            srcX++;
                        } else if (fracX > 5461) {
                            xFrac = true;
                        }
                    }

                    int srcY = srcRow >> 14;
                    boolean yFrac = false;
                    if (srcY < maxRow) {
                        int fracY = srcRow & 16383;
                        if (fracY >= 10922) {
                            srcY++;
                        } else if (fracY > 5461) {
                            yFrac = true;
                        }
                    }

                    int srcOff = srcX + srcY * this.width;
                    int px = this.pixels[srcOff];

                    // per-channel averages of packed ARGB values
                    if (xFrac && yFrac) {
                        int rightPx = this.pixels[srcOff + 1];
                        int downPx = this.pixels[srcOff + this.width];
                        int downRightPx = this.pixels[srcOff + this.width + 1];
                        // Each channel is halved before adding, so no sum carries into the next
                        // channel, and the last term restores the bit lost when both low bits are
                        // set: channel values 3 and 5 give 1 + 2 + 1 = 4. Four-way blends average
                        // each row pair first, then the two results.
                        int top = (px >>> 1 & 2139062143) + (rightPx >>> 1 & 2139062143) + (px & rightPx & 16843009);
                        int bottom = (downPx >>> 1 & 2139062143) + (downRightPx >>> 1 & 2139062143) + (downPx & downRightPx & 16843009);
                        px = (top >>> 1 & 2139062143) + (bottom >>> 1 & 2139062143) + (top & bottom & 16843009);
                    } else if (xFrac) {
                        int rightPx = this.pixels[srcOff + 1];
                        px = (px >>> 1 & 2139062143) + (rightPx >>> 1 & 2139062143) + (px & rightPx & 16843009);
                    } else if (yFrac) {
                        int downPx = this.pixels[srcOff + this.width];
                        px = (px >>> 1 & 2139062143) + (downPx >>> 1 & 2139062143) + (px & downPx & 16843009);
                    }

                    rotatedBuffer[bufPos] = px;
                }

                col += colStep;
                srcRow += dstStepX;
            }

            bufPos += bufPad;
            rowStartX += rowStep;
            rowStartY += cosA;
        }
    }
}
