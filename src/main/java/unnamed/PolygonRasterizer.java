/*
 * Scan-converts a polygon, given as flat x,y vertex pairs, into a width-by-height int pixel array.
 * fillPolygon resets the per-row edge tables over the polygon's row range clamped to the array,
 * and has addEdge record where each edge crosses each row. It then paints every row between its
 * two recorded crossings through fillSpan. leftEdges and rightEdges are scratch state shared by
 * all calls, so each fillPolygon overwrites them.
 */
package unnamed;

public final class PolygonRasterizer {
    private int width;
    private int height;
    public int[] pixels;
    private int[] leftEdges;
    private int[] rightEdges;

    public PolygonRasterizer(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
        this.leftEdges = new int[height];
        this.rightEdges = new int[height];
    }

    public final void clear() {
        FixedMath.clearArray(this.pixels, 0);
    }

    public final void fillPolygon(int[] verts, int color) {
        int nVerts = verts.length;

        int yMin = this.height - 1;
        int yMax = 0;

        for (int v = 0; v < nVerts; v += 2) {
            int y = verts[v + 1];
            if (y < yMin) yMin = y;
            if (y > yMax) yMax = y;
        }

        if (yMin < 0) yMin = 0;
        if (yMax >= this.height) yMax = this.height - 1;

        // Integer.MIN_VALUE marks a row with no crossing yet; addEdge writes a row's first
        // crossing to leftEdges and any later one to rightEdges.
        for (int y = yMin; y <= yMax; y++) {
            this.leftEdges[y] = Integer.MIN_VALUE;
            this.rightEdges[y] = Integer.MIN_VALUE;
        }

        int idx1 = 0;
        int idx2 = 2;
        while (idx2 < nVerts) {
            this.addEdge(verts[idx1], verts[idx1 + 1], verts[idx2], verts[idx2 + 1]);
            idx1 += 2;
            idx2 += 2;
        }
        // Closing edge from the last vertex back to the first.
        this.addEdge(verts[nVerts - 2], verts[nVerts - 1], verts[0], verts[1]);

        for (int y = yMin; y <= yMax; y++) {
            this.fillSpan(this.leftEdges[y], this.rightEdges[y], y, color);
        }
    }

    /**
     * Swapping the ends makes the span order-independent: x0 5 and x1 2 fill columns 2 through 5.
     * A row still holding both sentinels returns early, because x1 stays negative.
     */
    private final void fillSpan(int x0, int x1, int y, int color) {
        if (x0 > x1) {
            int tmp = x0;
            x0 = x1;
            x1 = tmp;
        }
        if (x0 < 0) x0 = 0;
        if (x1 >= this.width) x1 = this.width - 1;
        if (x1 < 0 || x0 >= this.width || y < 0 || y >= this.height) return;

        int offset = x0 + this.width * y;
        while (x0 <= x1) {
            this.pixels[offset++] = color;
            x0++;
        }
    }

    private final void addEdge(int x0, int y0, int x1, int y1) {
        int edgeH = this.leftEdges.length;

        if (y0 == y1) {
            if (y0 >= 0 && y0 < edgeH) {
                this.leftEdges[y0] = x0;
                this.rightEdges[y0] = x1;
            }
            return;
        }

        int xl = x0;
        int xr = x1;
        if (y1 < y0) {
            int tmp = y0;
            y0 = y1;
            y1 = tmp;
            int tx = xl;
            xl = xr;
            xr = tx;
        }

        // step x along the edge in 14-bit fixed point
        int xx = xl << 14;
        // Rows run from y0 up to but excluding y1, and rows above 0 are skipped by advancing xx
        // one dx per clipped row: edge (0,-2)-(8,2) gives dx 2<<14, starts at row 0 with x 4, then
        // row 1 with x 6.
        int dx = ((xr - xl) << 14) / (y1 - y0);
        int dy0 = y0 < 0 ? 0 : y0;
        int dyEnd = y1 > edgeH ? edgeH : y1;

        xx += dx * (dy0 - y0);

        for (int y = dy0; y < dyEnd; y++) {
            int xScreen = xx >> 14;
            if (this.leftEdges[y] == Integer.MIN_VALUE) {
                this.leftEdges[y] = xScreen;
            } else {
                this.rightEdges[y] = xScreen;
            }
            xx += dx;
        }
    }
}
