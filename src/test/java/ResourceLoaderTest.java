/*
 * Starts an emulator once, then reads numbered blocks through ResourceLoader and checks what each
 * decodes to. It checks an image's size, a sprite region's fields, the leading fields of
 * animation, level and text blocks, and the MIDI header of sound blocks. The stream tests walk a
 * block field by field, so each read must match the block's layout in order. Each test opens its
 * own streams, and only the emulator from startEmulator is shared. The last test checks that
 * release leaves the screen's loaded bank empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loads one block of every kind from the packs through ResourceLoader. The emulator is started
 * first (GameHarness) because Image needs its device.
 */
public class ResourceLoaderTest {

    @BeforeClass
    public static void startEmulator() throws Exception {
        GameHarness.start();
    }

    @Test
    public void image() {
        Image logo = ResourceLoader.loadImage(1035);
        assertNotNull(logo);
        assertEquals(64, logo.getWidth());
        assertEquals(32, logo.getHeight());
    }

    @Test
    public void regionSheet() {
        SpriteRegion[] player = ResourceLoader.loadSprites(3073);
        assertEquals(1, player.length);
        assertNotNull(player[0].sheet);
        assertEquals(12, player[0].width);
        assertEquals(18, player[0].height);
        assertEquals(-6, player[0].offsetX);
    }

    @Test
    public void animationSet() throws Exception {
        DataInputStream in = ResourceLoader.openBlock(3072);
        assertEquals(225, in.readUnsignedShort());
        assertEquals(1, in.readUnsignedByte());
        assertEquals(1, in.readUnsignedShort());
        assertEquals(200, in.readUnsignedShort());
        // The block must hold more than 225 * 20 = 4500 bytes, which ties its size to the count
        // read first.
        assertTrue(ResourceLoader.blockSize(3072) > 225 * 20);
    }

    @Test
    public void level() throws Exception {
        for (int id = 8197; id <= 8198; id++) {
            DataInputStream in = ResourceLoader.openBlock(id);
            assertEquals(40966, in.readUnsignedShort());
            assertEquals(8, in.readUnsignedShort());
            assertEquals(8, in.readUnsignedShort());
            // Two further shorts multiply to the cell count, and each cell takes two bytes, so a
            // 10 by 12 grid skips 240 bytes.
            int cells = in.readUnsignedShort() * in.readUnsignedShort();
            in.skipBytes(cells * 2);
            assertTrue(in.readUnsignedShort() > 0);
        }
        // The image id that opens each level block must itself load as an image.
        assertNotNull(ResourceLoader.loadImage(40966));
    }

    @Test
    public void textBanks() throws Exception {
        for (int language = 0; language < 5; language++) {
            DataInputStream in = ResourceLoader.openBlock(2048 + language);
            assertEquals(700, in.readShort());
            for (int id = 0; id < 51; id++) {
                // Entries 0 to 50 are each skipped by their own signed-short length prefix, which
                // leaves entry 51 to be read with readUTF.
                in.skipBytes(in.readShort());
            }
            String continueText = in.readUTF();
            assertTrue(continueText.length() > 0);
        }
    }

    @Test
    public void sound() throws Exception {
        for (int id : new int[] {20480, 33792, 21504, 22528}) {
            byte[] data = ResourceLoader.readBlock(id);
            // "MThd" is the chunk tag that opens a standard MIDI file.
            assertEquals("MThd", new String(data, 0, 4, "US-ASCII"));
        }
        SoundPlayer player = new SoundPlayer(GameHarness.game, 2);
        player.loadSound(0, 20480, 1, 0);
        player.setLooping(false);
        player.play(0);
        player.stop();
    }

    @Test
    public void release() {
        ResourceLoader.loadImage(1036);
        // Even with a null argument, release leaves GameScreen.loadedBank at -1.
        ResourceLoader.release(null);
        assertEquals(-1, GameScreen.loadedBank);
    }
}
