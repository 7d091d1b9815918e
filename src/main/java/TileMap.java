/*
 * Stores a row-major grid of 16-bit tile values and draws the part visible through a viewport,
 * cutting each tile out of one tileset image with its transform. The added decorations are then
 * drawn on top, at their world positions shifted by the same viewport. create must be followed by
 * load before setTile, tileAt or draw are used. After configure(0), draw does nothing until load
 * is called again.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's tile layer. A tile value holds the tile index in its low 12 bits and a SpriteRegion
 * transform in its top 3 bits. Decorations added with addSprite are drawn over the tiles.
 */
public final class TileMap {

    /**
     * The size of the visible area in pixels, fixed by create.
     */
    private int viewW;
    private int viewH;
    /**
     * The world pixel shown at the screen's top-left corner.
     */
    private int viewX;
    private int viewY;
    private int cols;
    private int rows;
    /**
     * Stored as short and read back with & 0xffff, so values up to 65535 round-trip.
     */
    private short[] tiles;
    private Image tileset;
    private int tileW;
    private int tileH;
    /**
     * Each entry is {region, {x, y, transform}} in world pixels. load keeps these entries, and
     * only configure(0) removes them.
     */
    private Vector decorations = new Vector();

    public static TileMap create(int viewW, int viewH) {
        TileMap map = new TileMap();
        map.viewW = viewW;
        map.viewH = viewH;
        return map;
    }

    public void load(int cols, int rows, Image tileset, int tileW, int tileH) {
        this.cols = cols;
        this.rows = rows;
        this.tiles = new short[cols * rows];
        this.tileset = tileset;
        this.tileW = tileW;
        this.tileH = tileH;
    }

    /** A size of 0 frees the tiles and decorations; other values keep the map as it is. */
    public void configure(int size, boolean unused) {
        if (size == 0) {
            tiles = null;
            tileset = null;
            decorations.removeAllElements();
        }
    }

    public void setTile(int col, int row, int value) {
        // Bits above the lowest 16 are lost in the cast.
        tiles[row * cols + col] = (short) value;
    }

    public int tileAt(int col, int row) {
        return tiles[row * cols + col] & 0xffff;
    }

    public void setViewport(int x, int y) {
        viewX = x;
        viewY = y;
    }

    public void addSprite(SpriteRegion region, int x, int y, int transform) {
        decorations.addElement(new Object[] {region, new int[] {x, y, transform}});
    }

    public void draw(Graphics g) {
        if (tiles == null || tileset == null) {
            return;
        }
        // The number of tiles across the tileset image. With 8 per row, tile 13 is cut from column
        // 5 of the second row.
        int perRow = tileset.getWidth() / tileW;
        // With viewX 20, viewW 128 and 16-pixel tiles, columns 1 to 9 are drawn, and a partly
        // visible last column is included. Both ends are clamped to the map.
        int firstCol = Math.max(0, viewX / tileW);
        int firstRow = Math.max(0, viewY / tileH);
        int lastCol = Math.min(cols - 1, (viewX + viewW) / tileW);
        int lastRow = Math.min(rows - 1, (viewY + viewH) / tileH);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int value = tiles[row * cols + col] & 0xffff;
                int index = value & 0xfff;
                // value >> 13 passes the top three bits as the drawRegion transform, and anchor 20
                // is TOP|LEFT.
                g.drawRegion(tileset, (index % perRow) * tileW, (index / perRow) * tileH, tileW, tileH,
                        value >> 13, col * tileW - viewX, row * tileH - viewY, 20);
            }
        }
        // Drawn after every tile, in the order they were added, and not limited to the visible
        // area.
        for (int i = 0; i < decorations.size(); i++) {
            Object[] entry = (Object[]) decorations.elementAt(i);
            int[] at = (int[]) entry[1];
            ((SpriteRegion) entry[0]).draw(g, at[0] - viewX, at[1] - viewY, at[2]);
        }
    }
}
