import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

/**
 * Loads blocks by id (bank << 10 | item) from the packs /RP<bank>.rp through GameScreen's pack
 * reader. The block formats are described in the project's formats notes.
 */
public final class ResourceLoader {

    /** A stream over block id, positioned at its first byte. */
    public static DataInputStream openBlock(int id) {
        return GameScreen.openStringStream(id);
    }

    public static int blockSize(int id) {
        GameScreen.selectBank(id);
        return GameScreen.blockSizes[id & 1023];
    }

    public static byte[] readBlock(int id) throws java.io.IOException {
        byte[] data = new byte[blockSize(id)];
        openBlock(id).readFully(data);
        return data;
    }

    /** An image block is a PNG file. */
    public static Image loadImage(int id) {
        try {
            byte[] data = readBlock(id);
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            System.out.println("resource error: image " + id);
            return null;
        }
    }

    /**
     * A region sheet block: s16 image id, s16 count, then count times ten s16 in
     * SpriteRegion.load order. Every region draws from that image.
     */
    public static SpriteRegion[] loadSprites(int id) {
        try {
            DataInputStream in = openBlock(id);
            int imageId = in.readUnsignedShort();
            SpriteRegion[] regions = new SpriteRegion[in.readShort()];
            short[] values = new short[10];
            for (int i = 0; i < regions.length; i++) {
                for (int j = 0; j < 10; j++) {
                    values[j] = in.readShort();
                }
                regions[i] = new SpriteRegion();
                regions[i].load(values);
            }
            Image sheet = loadImage(imageId);
            for (int i = 0; i < regions.length; i++) {
                regions[i].sheet = sheet;
            }
            return regions;
        } catch (Exception e) {
            System.out.println("resource error: sprites " + id);
            return null;
        }
    }

    /** Drops the cached pack; the argument is unused (callers pass null). */
    public static void release(Object unused) {
        GameScreen.readBankHeader(null);
    }
}
