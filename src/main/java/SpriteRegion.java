/*
 * Draws one rectangle taken from a shared sheet image, placing it with offsets that follow a
 * standard MIDP sprite transform. load fills the ten geometry fields from a short array. draw
 * shifts the caller's point by the transform-adjusted offset before passing the region to
 * Graphics.drawRegion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRegion extends SpriteBase {

    public Image sheet;

    public short offsetX;
    public short offsetY;
    public short width;
    public short height;
    public short baseX;
    public short baseY;
    public short pivotX;
    public short pivotY;
    public short sourceX;
    public short sourceY;

    /**
     * Needs at least ten entries, in the order offset, source, size, base, pivot, which differs
     * from the field declaration order.
     */
    public final void load(short[] data) {
        offsetX = data[0];
        offsetY = data[1];
        sourceX = data[2];
        sourceY = data[3];
        width = data[4];
        height = data[5];
        baseX = data[6];
        baseY = data[7];
        pivotX = data[8];
        pivotY = data[9];
    }

    public final void draw(Graphics g, int i, int j, int k) {
        i += getOffsetX(k);
        j += getOffsetY(k);
        short w = width;
        short h = height;
        short sx = sourceX;
        short sy = sourceY;
        if (w > 0 && h > 0) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the adjusted i, j is the drawn
            // region's top-left corner.
            g.drawRegion(sheet, sx, sy, w, h, k, i, j, 20);
        }
    }

    public static boolean usesTranspose(int i) {
        if ((i & 0x4) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Without bit 4, bit 2 mirrors x; with bit 4 the axes swap, x comes from offsetY and bit 1
     * mirrors it. Mirroring flips the span: offsetX 3 and width 10 with bit 2 set give -13, so the
     * span -13..-3 mirrors 3..13.
     */
    public final int getOffsetX(int i) {
        if ((i & 0x4) != 0) {
            if ((i & 0x1) == 0) {
                return offsetY;
            } else {
                return -(offsetY + height);
            }
        }
        if ((i & 0x2) == 0) {
            return offsetX;
        } else {
            return -(offsetX + width);
        }
    }

    public final int getOffsetY(int i) {
        if ((i & 0x4) != 0) {
            if ((i & 0x2) == 0) {
                return offsetX;
            } else {
                return -(offsetX + width);
            }
        }
        if ((i & 0x1) == 0) {
            return offsetY;
        } else {
            return -(offsetY + height);
        }
    }

    /**
     * Transforms with bit 4 set swap width and height, matching the swapped offsets.
     */
    public final int getWidth(int i) {
        if ((i & 0x4) == 0) {
            return width;
        } else {
            return height;
        }
    }

    public final int getHeight(int i) {
        if ((i & 0x4) == 0) {
            return height;
        } else {
            return width;
        }
    }
}
