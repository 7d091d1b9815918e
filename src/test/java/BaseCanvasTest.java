/*
 * Tests BaseCanvas through a subclass that logs its callbacks as text, with test blocks placed
 * straight into the pack cache by putBlocks. The emulator is set up once, before all tests, so key
 * codes and record stores work. Each test builds its own canvas, but putBlocks, the record cursor
 * and the record stores are static or device-wide, so tests share them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BaseCanvas on its own: a small subclass records the callbacks. MicroEmulator's headless host
 * provides the device (key codes) and an in-memory record store; no MIDlet is started.
 */
public class BaseCanvasTest {

    /**
     * Block ids are BANK << 10 plus the item number, so item 1 is 61441.
     */
    static final int BANK = 60;

    static class TestCanvas extends BaseCanvas {
        StringBuffer log = new StringBuffer();
        int updates;

        TestCanvas() {
            // A null MIDlet is enough for tests that never end the loop or open a link.
            super(null);
        }

        TestCanvas(MIDlet midlet) {
            super(midlet);
        }

        public void onEvent(int event) {
            log.append("event " + event + ";");
        }

        public void update() {
            updates++;
        }

        public void renderScreen(Graphics g) {
        }

        public void setTileSet(int tileSet, int width, int height) {
            log.append("set " + tileSet + " " + width + " " + height + ";");
        }

        public void initMap(int width, int height) {
            log.append("init " + width + " " + height + ";");
        }

        public void setTile(int column, int row, int tile) {
            log.append("tile " + column + " " + row + " " + tile + ";");
        }

        public void applyField(int key, int value) {
            log.append("field " + key + " " + value + ";");
        }

        /** Type 7 carries one extra value, read here as GameScreen does. */
        public void placeMapObject(int type, int x, int y) {
            // readBits works here because loadLevel still holds the level data while its callbacks
            // run.
            log.append("obj " + type + " " + x + " " + y + (type == 7 ? " " + readBits(16) : "") + ";");
        }
    }

    @BeforeClass
    public static void startDevice() throws Exception {
        org.microemu.app.Headless host = new org.microemu.app.Headless();
        // The host's emulator field is private, so reflection reaches it to call initParams with
        // the default device.
        java.lang.reflect.Field field = org.microemu.app.Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        ((org.microemu.app.Common) field.get(host)).initParams(args, new org.microemu.app.util.DeviceEntry(
                "Default device", null, "org/microemu/device/default/device.xml", true, false),
                org.microemu.device.j2se.J2SEDevice.class);
    }

    /** Puts the blocks into the pack cache as bank BANK (items 0, 1, ...). */
    static void putBlocks(byte[]... blocks) {
        // Blocks are concatenated in order, and blockSizes records each length so that item i is
        // the i-th argument.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        GameScreen.blockSizes = new int[blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            GameScreen.blockSizes[i] = blocks[i].length;
            all.write(blocks[i], 0, blocks[i].length);
        }
        GameScreen.blockBytes = all.toByteArray();
        GameScreen.loadedBank = BANK;
    }

    /**
     * Each value becomes a big-endian 16-bit value, the same form readBits(16) reads, so 0xFFFF
     * becomes two 0xFF bytes.
     */
    static byte[] shorts(int... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : values) {
            out.writeShort(v);
        }
        return bytes.toByteArray();
    }

    @Test
    public void keysBecomeEngineNumbers() {
        TestCanvas c = new TestCanvas();
        // Action indexes 0 to 3 map to key numbers 1, 6, 2 and 5.
        c.keyCodes = new byte[] {1, 6, 2, 5};
        // Each pair is a device key code and the engine number keyNumber should give it: '0' is 48
        // - 32 = 16, and FIRE keeps its action number 8.
        int[][] cases = {{Canvas.KEY_NUM0, 16}, {Canvas.KEY_NUM5, 21}, {Canvas.KEY_NUM9, 25}, {-6, 27}, {-7, 29},
                {Canvas.KEY_STAR, 10}, {Canvas.KEY_POUND, 3}, {c.getKeyCode(Canvas.UP), 1},
                {c.getKeyCode(Canvas.DOWN), 6}, {c.getKeyCode(Canvas.LEFT), 2}, {c.getKeyCode(Canvas.RIGHT), 5},
                {c.getKeyCode(Canvas.FIRE), 8}};
        for (int[] k : cases) {
            // Each key is pressed, polled twice and released before the next one, so only its own
            // bit is ever set.
            c.keyPressed(k[0]);
            assertFalse("not before the frame's poll: " + k[1], c.isKeyPressed((byte) k[1]));
            c.pollKeys();
            assertTrue("pressed " + k[1], c.isKeyPressed((byte) k[1]));
            assertTrue("held " + k[1], c.isKeyDown((byte) k[1]));
            // Exactly one bit, because every earlier key has been released and polled out.
            assertEquals(1 << k[1], c.getKeyStates());
            c.pollKeys();
            assertFalse("pressed only one frame " + k[1], c.isKeyPressed((byte) k[1]));
            assertTrue("still held " + k[1], c.isKeyDown((byte) k[1]));
            c.keyReleased(k[0]);
            assertFalse("released " + k[1], c.isKeyDown((byte) k[1]));
        }
        // An int argument is an action index through keyCodes: action 3 is key 5 (RIGHT).
        c.keyPressed(c.getKeyCode(Canvas.RIGHT));
        c.pollKeys();
        assertTrue(c.isKeyPressed(3));
        assertFalse(c.isKeyPressed(0));
        c.clearEvents();
        assertFalse(c.isKeyDown((byte) 5));
    }

    /** Set: animation 0 loops two frames of 100 ms, animation 1 is one frame of 50 ms, once. */
    static byte[] animationSet() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header gives two animations. The first one loops (1) and has two frames.
        out.writeShort(2);
        out.writeByte(1);
        out.writeShort(2);
        // frame 0: 100 ms, motion (3, 0), one box, one part: region 0 at (0, 0)
        out.writeShort(100);
        out.writeShort(3);
        out.writeShort(0);
        // Only the first box is given, so the second box of frame 0 stays zero.
        out.writeByte(1);
        for (int v : new int[] {-2, -10, 4, 10, 1}) {
            out.writeShort(v);
        }
        out.writeByte(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(0);
        // frame 1: 100 ms, motion (5, 1), no box, two parts: region 0 at (0, 0), region 1 at (10, -4)
        out.writeShort(100);
        out.writeShort(5);
        out.writeShort(1);
        out.writeByte(0);
        out.writeByte(2);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(0);
        out.writeShort(1);
        out.writeShort(10);
        out.writeShort(-4);
        out.writeByte(0);
        // animation 1, once: frame 2, 50 ms, no motion, no box, no part
        out.writeByte(0);
        out.writeShort(1);
        out.writeShort(50);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(0);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    @Test
    public void animationsAdvanceByMilliseconds() throws Exception {
        putBlocks(animationSet());
        TestCanvas c = new TestCanvas();
        // Item 0 of BANK holds the animation set.
        int set = BANK << 10;
        c.loadSpriteData(set);
        c.setAnimation(0, set, 0);
        // 60 ms is less than frame 0's 100 ms, so no frame is passed and there is no motion.
        assertTrue(c.advanceAnimation(0, 60));
        assertEquals(0, c.getEntityState(0));
        assertEquals(0, c.getDeltaX(0));
        // 60 + 60 = 120 passes frame 0, adding its motion of 3 and leaving 20 ms into frame 1. The
        // timer counts the full 120.
        assertTrue(c.advanceAnimation(0, 60));
        assertEquals(1, c.getEntityState(0));
        assertEquals(120, c.getEntityTimer(0));
        assertEquals(3, c.getDeltaX(0));
        assertEquals(-3, c.getDeltaX(2));
        // 20 + 100 passes frame 1, with motion (5, 1), and wraps back to frame 0 because the
        // animation loops.
        assertTrue(c.advanceAnimation(0, 100));
        assertEquals("looped back to frame 0", 0, c.getEntityState(0));
        assertEquals(5, c.getDeltaX(0));
        assertEquals(1, c.getDeltaY(0));

        short[] box = new short[5];
        // Slot 0 is back on frame 0, whose box is {-2, -10, 4, 10, 1}.
        c.readEntityBox(box, 0, 0);
        assertEquals(-2, box[0]);
        assertEquals(1, box[4]);
        short[] two = new short[10];
        // Frame 1 has no box, so box 0 and the box after it both read as zeros.
        c.fillSpriteBox(two, set, 1, 0);
        assertEquals("frame 1 has no box", 0, two[2]);

        c.setAnimation(5, set, 1);
        // 49 ms stays inside the 50 ms frame, and one more millisecond reaches the end of the
        // one-shot animation.
        assertTrue(c.advanceAnimation(5, 49));
        assertFalse("one-shot ends after its 50 ms", c.advanceAnimation(5, 1));
        assertFalse(c.advanceAnimation(5, 10));
        // Slot 6 was never given a set, so it counts as empty.
        assertFalse("a slot never started is not playing", c.advanceAnimation(6, 10));

        SpriteRegion[] sheet = {new SpriteRegion(), new SpriteRegion()};
        sheet[0].load(new short[] {0, -8, 0, 0, 6, 8, 0, 0, 0, 0});
        sheet[1].load(new short[] {0, 0, 0, 0, 2, 2, 0, 0, 0, 0});
        int[] bounds = new int[4];
        c.getFrameMetrics(sheet, set, 1, 0, bounds);
        assertEquals(0, bounds[0]);
        assertEquals(-8, bounds[1]);
        assertEquals(12, bounds[2]);
        assertEquals(8, bounds[3]);
        // Restarts slot 0, and after 100 ms it stands on frame 1 with no time left over.
        c.setAnimation(0, set, 0);
        c.advanceAnimation(0, 100);
        // Transform 2 mirrors x. The bounds are shifted to the position (50, 60), which gives 50 -
        // 12 and 60 - 8.
        c.getFrameBounds(sheet, 0, 50, 60, 2, bounds);
        assertEquals("mirrored x: region 1 spans -12..-10", 38, bounds[0]);
        assertEquals(52, bounds[1]);
    }

    @Test
    public void recordIsWrittenAndReadBack() {
        // Eight bytes exactly: 1 + 2 + 4 + 1.
        BaseCanvas.writeBuffer = new byte[8];
        BaseCanvas.writePos = 0;
        BaseCanvas.writeByte((byte) -5);
        BaseCanvas.writeShort((short) -300);
        BaseCanvas.writeInt(0x12345678);
        BaseCanvas.writeBoolean(true);
        BaseCanvas.saveRecord(77, BaseCanvas.writeBuffer);
        BaseCanvas.writeBuffer[0] = 9;
        // The second save takes the overwrite path, and the 9 read back below shows that it
        // replaced the first.
        BaseCanvas.saveRecord(77, BaseCanvas.writeBuffer);
        BaseCanvas.recordData = BaseCanvas.loadRecord(77);
        BaseCanvas.readPos = 0;
        assertEquals(9, BaseCanvas.readByte());
        assertEquals(-300, BaseCanvas.readShort());
        assertEquals(0x12345678, BaseCanvas.readInt());
        assertTrue(BaseCanvas.readBoolean());
        // Store 78 was never created, and loadRecord does not create it.
        assertNull(BaseCanvas.loadRecord(78));
        BaseCanvas.saveRecord(77, null);
        assertNull("erased", BaseCanvas.loadRecord(77));
    }

    @Test
    public void levelReachesTheFiveCallbacks() throws Exception {
        // Item 0 is an empty block, and the level is item 1. The callbacks run in this order: tile
        // set 5, 8, 8; a 2 × 2 map with tiles 1 to 4; one field (78, 9); object 7 with its extra
        // value 99; object 3; then the end marker.
        putBlocks(new byte[0], shorts(5, 8, 8, 2, 2, 1, 2, 3, 4, 1, 78, 9, 7, 10, 20, 99, 3, 1, 2, 0xFFFF));
        TestCanvas c = new TestCanvas();
        c.loadLevel((BANK << 10) + 1);
        assertEquals("set 5 8 8;init 2 2;tile 0 0 1;tile 1 0 2;tile 0 1 3;tile 1 1 4;field 78 9;"
                + "obj 7 10 20 99;obj 3 1 2;", c.log.toString());
    }

    @Test
    public void loopSendsEventsAndStops() throws Exception {
        // Counts notifyDestroyed on its way to the emulator.
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        final int[] destroyed = {0};
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("notifyDestroyed")) {
                            destroyed[0]++;
                            return null;
                        }
                        return method.invoke(emulator, args);
                    }
                }));
        MIDlet midlet = new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        };
        TestCanvas c = new TestCanvas(midlet);
        // At 20 ms a frame, the 300 ms shown should give well over 3 updates, and a frameTime
        // close to 20.
        c.frameDelay = 20;
        c.showNotify();
        Thread.sleep(300);
        c.hideNotify();
        int updates = c.updates;
        assertTrue("updates ran: " + updates, updates > 3);
        assertTrue(c.frameTime >= 15 && c.frameTime < 200);
        // The loop keeps running while hidden but must not call update.
        Thread.sleep(100);
        assertEquals("no update while hidden", updates, c.updates);
        assertTrue(c.log.toString(), c.log.toString().startsWith("event 0;event 3;"));
        assertTrue(c.log.toString().endsWith("event 1;"));
        // The loop sees state 3 within a frame and ends. Showing the canvas again does not restart
        // it, because its thread already exists.
        c.setState(3);
        Thread.sleep(100);
        c.showNotify();
        Thread.sleep(200);
        assertEquals("the loop has ended", updates, c.updates);
        assertEquals("and destroyed the MIDlet", 1, destroyed[0]);
        // Puts the real emulator back for the tests that run after this one.
        MIDletBridge.setMicroEmulator(emulator);
    }
}
