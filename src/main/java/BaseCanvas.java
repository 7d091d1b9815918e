/*
 * Runs a loop on its own thread that calls the subclass's update and then paints through
 * renderScreen, and gives the subclass shared services. These are key bitmasks polled once per
 * frame, bitmap-font text, timed animation slots over cached sets, a static byte cursor over one
 * record store per id, and a bit reader that turns a level block into calls to the abstract map
 * callbacks. Key events arrive on the UI thread and reach the loop only through the synchronized
 * keyPressed and pollKeys. The loop starts on the first showNotify and ends once it sees
 * setState(3), after which it destroys the MIDlet.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine under GameScreen: the game loop, key numbers, bitmap text, animation slots, the
 * record store cursor and the level reader. The API and block formats are described in the
 * coordination notes (engine-api.md).
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    /**
     * Used only by openLink and by the notifyDestroyed call after the loop ends, so a null MIDlet
     * works as long as neither happens.
     */
    public MIDlet midlet;
    /** Milliseconds the last frame took, at most the value given to setTimer. */
    public int frameTime;
    /** Target milliseconds per frame. */
    public int frameDelay = 50;
    /**
     * The cap on frameTime given by setTimer. At 0 or below there is no cap, so a 2000 ms stall
     * reaches update as a frameTime of 2000.
     */
    private int maxFrameTime;
    /**
     * Only the value 3 has a meaning here: run checks it before each frame.
     */
    private int state;
    /**
     * While false, the loop keeps measuring time and sleeping but skips update and painting.
     */
    private boolean shown;
    /**
     * Set only after onEvent(0) and onEvent(3) have returned, so paint draws nothing before the
     * subclass has set itself up.
     */
    private boolean started;
    /**
     * Created once and never cleared, so a later showNotify never starts a second loop, even after
     * the first one has ended.
     */
    private Thread thread;

    /** Actions to key numbers; GameScreen fills it. */
    public byte[] keyCodes;
    // Bit (1 << key) per key number: held now, pressed since the last poll, pressed this frame.
    private int keysHeld;
    /**
     * keyPressed on the UI thread fills this, and pollKeys hands it to keysPressed. Both are
     * synchronized, so a press that lands between two polls is not lost.
     */
    private int keysLatched;
    private int keysPressed;

    /**
     * Glyphs indexed by character code minus 32. It stays null until setFont is called, and while
     * it is null all text uses SYSTEM_FONT.
     */
    private SpriteRegion[] font;
    /**
     * Used for any character without a glyph, and for the line height when no bitmap font is set.
     */
    private static final Font SYSTEM_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Animation sets by id: {int[][] animations {loop, first frame, frame count},
    // int[][] frames {duration, moveX, moveY, 2 boxes of 5}, int[][] parts {region, dx, dy, transform}...}.
    private Hashtable sets = new Hashtable();
    /**
     * The state of slots 0 to 449, indexed by the slot number the caller picks: the set, the
     * animation index, the frame within that animation, the total ms played, the ms spent in the
     * current frame, and whether a one-shot animation has finished.
     */
    private Object[][] slotSet = new Object[450][];
    private int[] slotAnim = new int[450];
    private int[] slotFrame = new int[450];
    private int[] slotTime = new int[450];
    private int[] slotFrameTime = new int[450];
    private boolean[] slotEnded = new boolean[450];
    /**
     * The motion summed over the frames that the last advanceAnimation call passed. It is shared
     * by all slots, so getDeltaX and getDeltaY must be read right after advancing the slot they
     * belong to.
     */
    private int moveX;
    private int moveY;

    /**
     * A static cursor shared with callers. A reader puts loadRecord's result here and sets readPos
     * to 0 before reading, and a writer must size writeBuffer for everything it will write before
     * calling the write methods.
     */
    public static byte[] recordData;
    public static int readPos;
    public static byte[] writeBuffer;
    public static int writePos;
    public static byte[] stringBank;

    /**
     * Set only for the length of loadLevel, so placeMapObject can call readBits for extra values.
     * It is null again afterwards.
     */
    private byte[] levelData;
    private int levelBit;

    private static Random random = new Random();

    public BaseCanvas(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Events raised here are 0 and then 3 on the loop thread when the loop starts, and 1 from
     * hideNotify. The default does nothing.
     */
    public void onEvent(int event) {
    }

    public abstract void update();

    public abstract void renderScreen(Graphics g);

    public abstract void setTileSet(int tileSet, int width, int height);

    public abstract void initMap(int width, int height);

    public abstract void setTile(int column, int row, int tile);

    public abstract void applyField(int key, int value);

    public abstract void placeMapObject(int type, int x, int y);

    /** The engine has no options to set. */
    public void setFlags(int flags) {
    }

    /**
     * A value of 0 or below leaves frameTime uncapped.
     */
    public void setTimer(int ms) {
        maxFrameTime = ms;
    }

    /** State 3 ends the loop, which then destroys the MIDlet. */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * The loop starts on the first showing, not in the constructor, so the subclass's field
     * initialisers have run before onEvent(0).
     */
    public void showNotify() {
        shown = true;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void hideNotify() {
        shown = false;
        // This runs on the thread that called hideNotify, not on the loop thread.
        onEvent(1);
    }

    public void run() {
        onEvent(0);
        onEvent(3);
        started = true;
        // last is taken after both start events have run, so the first frame sees a frameTime near
        // 0.
        long last = System.currentTimeMillis();
        while (state != 3) {
            long now = System.currentTimeMillis();
            // Measures the whole previous pass, sleep included. With frameDelay 50 and 12 ms of
            // work, the sleep is 38 ms and the next frameTime is about 50.
            frameTime = (int) (now - last);
            // With maxFrameTime 100, a 400 ms stall reaches update as a frameTime of 100.
            if (maxFrameTime > 0 && frameTime > maxFrameTime) {
                frameTime = maxFrameTime;
            }
            last = now;
            if (shown) {
                update();
                repaint();
                // Blocks until paint has run, so renderScreen never overlaps the next update.
                serviceRepaints();
            }
            // The sleep is frameDelay minus the time this frame's work took. With 70 ms of work
            // against a 50 ms delay, wait is -20 and the thread still sleeps 1 ms, so other
            // threads get to run.
            long wait = frameDelay - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        // Reached only after the loop has seen state 3, and midlet must be non-null here.
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        if (started) {
            // Set before any drawing and cleared in finally, so an exception inside renderScreen
            // cannot leave refreshDisplay disabled.
            painting = true;
            // the game's screen is 128 x 116: nothing it draws lands beside it on a larger display
            g.clipRect(0, 0, 128, 116);
            try {
                renderScreen(g);
            } finally {
                painting = false;
            }
        }
    }

    /** True while paint runs: a refreshDisplay from inside it (updateState, flushFrame) would paint again. */
    private boolean painting;

    /**
     * Outside paint, this blocks until a paint has completed.
     */
    public void refreshDisplay() {
        if (painting) {
            return;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Any failure of the platform request is swallowed, so the caller gets no signal.
     */
    public void openLink(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    /**
     * Lets other threads run during long work on the calling thread.
     */
    public static void keepAlive() {
        Thread.yield();
    }

    // ---- Input ----

    /** Keypad keys are their character code minus 32 ('0' is 16, '#' 3, '*' 10). */
    private int keyNumber(int code) {
        if (code == KEY_POUND || code == KEY_STAR || (code >= KEY_NUM0 && code <= KEY_NUM9)) {
            return code - 32;
        }
        // The codes -6 and -7 map to 27 and 29, clear of the keypad numbers 3 to 25 and of the
        // action numbers.
        if (code == -6) {
            return 27;
        }
        if (code == -7) {
            return 29;
        }
        int action = 0;
        // getGameAction throws for a code the device does not know. action then stays 0, and the
        // key is ignored.
        try {
            action = getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        // Only the four directions and FIRE (1, 2, 5, 6 and 8) are kept. GAME_A to GAME_D, which
        // are 9 to 12, would collide with keypad numbers such as '*' at 10.
        if (action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE) {
            return action;
        }
        // 0 means "no key", so bit 0 is never set in any of the masks.
        return 0;
    }

    protected synchronized void keyPressed(int code) {
        int key = keyNumber(code);
        if (key != 0) {
            keysHeld |= 1 << key;
            keysLatched |= 1 << key;
        }
    }

    /**
     * Clears only the held bit. A key pressed and released within one frame keeps its latched bit,
     * so the next poll still reports it as pressed, and as down for that frame.
     */
    protected void keyReleased(int code) {
        int key = keyNumber(code);
        if (key != 0) {
            keysHeld &= ~(1 << key);
        }
    }

    /**
     * keysPressed keeps the presses made since the previous poll until the next poll, so polling
     * twice in one frame empties it.
     */
    public synchronized void pollKeys() {
        keysPressed = keysLatched;
        keysLatched = 0;
    }

    /**
     * Also forgets keys that are physically still down, which then count as up until they are
     * pressed again.
     */
    public void clearEvents() {
        keysHeld = 0;
        keysLatched = 0;
        keysPressed = 0;
    }

    /**
     * One bit (1 << key) for each key number pressed since the last poll.
     */
    public int getKeyStates() {
        return keysPressed;
    }

    /** A key tapped within one frame counts as held for that frame. */
    public boolean isKeyDown(byte key) {
        return ((keysHeld | keysPressed) & (1 << key)) != 0;
    }

    public boolean isKeyPressed(byte key) {
        return (keysPressed & (1 << key)) != 0;
    }

    /**
     * An int argument is an action index into keyCodes, while a byte argument is a key number.
     * With keyCodes {1, 6, 2, 5}, action 3 checks key 5.
     */
    public boolean isKeyPressed(int action) {
        return isKeyPressed(keyCodes[action]);
    }

    // ---- Text ----

    public void setFont(SpriteRegion[] font) {
        this.font = font;
    }

    /** Character c is region c - 32 of the font; without one it falls back to the system font. */
    private SpriteRegion charRegion(char c) {
        // 'A' (65) is region 33. Characters below 32 or past the end of the table get null and
        // fall back to the system font.
        if (font != null && c >= 32 && c - 32 < font.length) {
            return font[c - 32];
        }
        return null;
    }

    public int getCharWidth(char c) {
        SpriteRegion r = charRegion(c);
        return r != null ? r.width : SYSTEM_FONT.charWidth(c);
    }

    /**
     * The sum of per-character widths, mixing glyph and system-font widths just as drawString
     * advances x.
     */
    public int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += getCharWidth(s.charAt(i));
        }
        return w;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        // The first glyph's height stands for the line height of the whole font.
        int h = font != null && font.length > 0 ? font[0].height : SYSTEM_FONT.getHeight();
        // For x, HCENTER wins over RIGHT. A 40-pixel string centred on x 64 starts at 44. For y,
        // BASELINE is handled like BOTTOM.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= h;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            SpriteRegion r = charRegion(c);
            if (r != null) {
                r.draw(g, x, y, 0);
            } else {
                // System-font characters are always drawn white at TOP|LEFT, because x and y have
                // already been adjusted for the anchor. The font and colour of g stay changed
                // afterwards.
                g.setFont(SYSTEM_FONT);
                g.setColor(0xFFFFFF);
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += getCharWidth(c);
        }
    }

    // ---- Animation slots ----

    public void loadSpriteData(int setId) {
        // Each id is parsed at most once per canvas. Later calls return at once, and setAnimation
        // reads the cached entry.
        Integer key = new Integer(setId);
        if (sets.containsKey(key)) {
            return;
        }
        try {
            DataInputStream in = ResourceLoader.openBlock(setId);
            int[][] anims = new int[in.readUnsignedShort()][];
            Vector frames = new Vector();
            Vector parts = new Vector();
            for (int a = 0; a < anims.length; a++) {
                int loop = in.readUnsignedByte();
                int count = in.readUnsignedShort();
                // Frames of all animations share one list, so anims[a][1] is the index of the
                // animation's first frame in that list.
                anims[a] = new int[]{loop, frames.size(), count};
                for (int f = 0; f < count; f++) {
                    // Holds duration, moveX and moveY, then room for two boxes of five values. A
                    // box the block does not give stays all zero.
                    int[] frame = new int[13];
                    frame[0] = in.readUnsignedShort();
                    frame[1] = in.readShort();
                    frame[2] = in.readShort();
                    int boxes = in.readUnsignedByte();
                    for (int k = 0; k < boxes * 5; k++) {
                        frame[3 + k] = in.readShort();
                    }
                    // Each part takes four ints: region index, dx, dy and the part's own
                    // transform.
                    int[] part = new int[in.readUnsignedByte() * 4];
                    for (int k = 0; k < part.length; k += 4) {
                        part[k] = in.readUnsignedShort();
                        part[k + 1] = in.readShort();
                        part[k + 2] = in.readShort();
                        part[k + 3] = in.readUnsignedByte();
                    }
                    frames.addElement(frame);
                    parts.addElement(part);
                }
            }
            int[][] frameArray = new int[frames.size()][];
            int[][] partArray = new int[frames.size()][];
            frames.copyInto(frameArray);
            parts.copyInto(partArray);
            sets.put(key, new Object[]{anims, frameArray, partArray});
        } catch (Exception e) {
            // On any read error the set is not cached. Slots pointed at it stay empty, and a later
            // load tries again.
            System.out.println("engine: animation set " + setId + " not loaded");
        }
    }

    /** Loaded sets stay cached, so there is nothing more to do. */
    public void cacheSprites(int setId, boolean b) {
    }

    /** Restarts the slot at frame 0; an unknown set or animation leaves the slot empty. */
    public void setAnimation(int slot, int setId, int anim) {
        Object[] set = (Object[]) sets.get(new Integer(setId));
        // An animation index outside the set empties the slot, just as an unknown set does.
        if (set != null && (anim < 0 || anim >= ((int[][]) set[0]).length)) {
            set = null;
        }
        slotSet[slot] = set;
        slotAnim[slot] = anim;
        slotFrame[slot] = 0;
        slotTime[slot] = 0;
        slotFrameTime[slot] = 0;
        // An empty slot, or an animation with no frames, starts as finished, so advanceAnimation
        // returns false for it straight away.
        slotEnded[slot] = set == null || ((int[][]) set[0])[anim][2] == 0;
    }

    /**
     * Moves the slot on by ms. Each frame passed adds its motion to getDeltaX/Y. A frame of
     * duration 0 holds. Returns false once a one-shot animation has run past its last frame.
     */
    public boolean advanceAnimation(int slot, int ms) {
        // Cleared even when the slot is empty, so the deltas never carry over from another slot.
        moveX = 0;
        moveY = 0;
        if (slotSet[slot] == null || slotEnded[slot]) {
            return false;
        }
        int[] anim = ((int[][]) slotSet[slot][0])[slotAnim[slot]];
        int[][] frames = (int[][]) slotSet[slot][1];
        slotTime[slot] += ms;
        // t keeps the time left over from earlier calls. With two 100 ms frames, advancing 60 and
        // then 60 gives t 120: frame 0 is passed (its motion is added), the slot moves to frame 1,
        // and 20 ms remain.
        int t = slotFrameTime[slot] + ms;
        int[] frame = frames[anim[1] + slotFrame[slot]];
        // The while loop lets one long step pass several frames, adding each frame's motion.
        while (frame[0] != 0 && t >= frame[0]) {
            t -= frame[0];
            moveX += frame[1];
            moveY += frame[2];
            if (slotFrame[slot] + 1 < anim[2]) {
                slotFrame[slot]++;
            } else if (anim[0] != 0) {
                // A looping animation wraps to its first frame, and the same call can go on past
                // it.
                slotFrame[slot] = 0;
            } else {
                // A one-shot animation stops on its last frame, and later calls return false at
                // once.
                slotEnded[slot] = true;
                return false;
            }
            frame = frames[anim[1] + slotFrame[slot]];
        }
        slotFrameTime[slot] = t;
        return true;
    }

    /**
     * The frame index within the current animation, not within the whole set.
     */
    public int getEntityState(int slot) {
        return slotFrame[slot];
    }

    public int getEntityTimer(int slot) {
        return slotTime[slot];
    }

    /**
     * Bit 2 of the transform mirrors x and bit 1 mirrors y, matching partX and partY.
     */
    public int getDeltaX(int transform) {
        return (transform & 2) != 0 ? -moveX : moveX;
    }

    public int getDeltaY(int transform) {
        return (transform & 1) != 0 ? -moveY : moveY;
    }

    /** The set frame number of the slot's current frame, or -1 for an empty slot. */
    private int slotFrameNumber(int slot) {
        if (slotSet[slot] == null) {
            return -1;
        }
        return ((int[][]) slotSet[slot][0])[slotAnim[slot]][1] + slotFrame[slot];
    }

    /**
     * table 1 holds the frames and table 2 the parts. Any missing set or out-of-range frame gives
     * null, so callers draw nothing or read zeros.
     */
    private static int[] frameData(Object[] set, int frame, int table) {
        if (set == null || frame < 0 || frame >= ((int[][]) set[table]).length) {
            return null;
        }
        return ((int[][]) set[table])[frame];
    }

    private static void fillBox(short[] out, int off, Object[] set, int frame, int box) {
        int[] f = frameData(set, frame, 1);
        for (int k = 0; k < 5; k++) {
            // Only boxes 0 and 1 exist. Any other box, or a missing frame, is written as five
            // zeros.
            out[off + k] = (short) (f != null && box < 2 ? f[3 + box * 5 + k] : 0);
        }
    }

    public void readEntityBox(short[] out, int slot, int box) {
        fillBox(out, 0, slotSet[slot], slotFrameNumber(slot), box);
    }

    /**
     * A buffer of 10 or more also gets the following box in slots 5 to 9. Asking for box 1
     * therefore fills the second half with zeros.
     */
    public void fillSpriteBox(short[] out, int setId, int frame, int box) {
        Object[] set = (Object[]) sets.get(new Integer(setId));
        fillBox(out, 0, set, frame, box);
        if (out.length >= 10) {
            fillBox(out, 5, set, frame, box + 1);
        }
    }

    // A part offset mapped by the transform the way SpriteRegion maps its own offset.
    private static int partX(int dx, int dy, int t) {
        // With bit 4 set the axes swap. Otherwise, with transform 2 (mirror x), a part at dx 10
        // lands at -10.
        if ((t & 4) != 0) {
            return (t & 1) != 0 ? -dy : dy;
        }
        return (t & 2) != 0 ? -dx : dx;
    }

    private static int partY(int dx, int dy, int t) {
        if ((t & 4) != 0) {
            return (t & 2) != 0 ? -dx : dx;
        }
        return (t & 1) != 0 ? -dy : dy;
    }

    /**
     * Writes the union of the part rectangles as {x, y, width, height} relative to the anchor.
     * Each part is measured under the frame transform combined with the part's own transform. A
     * frame with no parts gives {0, 0, 0, 0}.
     */
    private static void measure(SpriteRegion[] sheet, Object[] set, int frame, int t, int[] out) {
        int[] p = frameData(set, frame, 2);
        int x0 = 0;
        int y0 = 0;
        int x1 = 0;
        int y1 = 0;
        for (int i = 0; p != null && i < p.length; i += 4) {
            SpriteRegion r = sheet[p[i]];
            int tt = t ^ p[i + 3];
            int x = partX(p[i + 1], p[i + 2], t) + r.getOffsetX(tt);
            int y = partY(p[i + 1], p[i + 2], t) + r.getOffsetY(tt);
            // The first part seeds all four edges, so the result does not have to include the
            // anchor point.
            if (i == 0 || x < x0) {
                x0 = x;
            }
            if (i == 0 || y < y0) {
                y0 = y;
            }
            if (i == 0 || x + r.getWidth(tt) > x1) {
                x1 = x + r.getWidth(tt);
            }
            if (i == 0 || y + r.getHeight(tt) > y1) {
                y1 = y + r.getHeight(tt);
            }
        }
        out[0] = x0;
        out[1] = y0;
        out[2] = x1 - x0;
        out[3] = y1 - y0;
    }

    public void getFrameMetrics(SpriteRegion[] sheet, int setId, int frame, int transform, int[] out) {
        measure(sheet, (Object[]) sets.get(new Integer(setId)), frame, transform, out);
    }

    /**
     * The same bounds as getFrameMetrics for the slot's current frame, shifted to the draw
     * position.
     */
    public void getFrameBounds(SpriteRegion[] sheet, int slot, int x, int y, int transform, int[] out) {
        measure(sheet, slotSet[slot], slotFrameNumber(slot), transform, out);
        out[0] += x;
        out[1] += y;
    }

    private static void draw(Graphics g, SpriteRegion[] sheet, Object[] set, int frame, int x, int y, int t) {
        int[] p = frameData(set, frame, 2);
        // Parts are drawn in block order, so later parts cover earlier ones.
        for (int i = 0; p != null && i < p.length; i += 4) {
            sheet[p[i]].draw(g, x + partX(p[i + 1], p[i + 2], t), y + partY(p[i + 1], p[i + 2], t), t ^ p[i + 3]);
        }
    }

    public void drawFrame(Graphics g, SpriteRegion[] sheet, int setId, int frame, int x, int y, int transform) {
        draw(g, sheet, (Object[]) sets.get(new Integer(setId)), frame, x, y, transform);
    }

    public void drawSprite(Graphics g, SpriteRegion[] sheet, int slot, int x, int y, int transform) {
        draw(g, sheet, slotSet[slot], slotFrameNumber(slot), x, y, transform);
    }

    // ---- Record store: one store "r<id>" per id, holding record 1 ----

    public static byte[] loadRecord(int id) {
        RecordStore store = null;
        try {
            // false means "do not create": a missing store throws, and the caller gets null.
            store = RecordStore.openRecordStore("r" + id, false);
            // The first record added to a new store gets id 1, which is the one saveRecord writes.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            closeStore(store);
            return null;
        }
    }

    protected static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /** A null data erases the record. */
    public static void saveRecord(int id, byte[] data) {
        RecordStore store = null;
        try {
            if (data == null) {
                // Deleting a store that does not exist throws and is reported as not saved.
                RecordStore.deleteRecordStore("r" + id);
                return;
            }
            store = RecordStore.openRecordStore("r" + id, true);
            // The first save adds record 1, and later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            closeStore(store);
            System.out.println("engine: record " + id + " not saved");
        }
    }

    public static byte readByte() {
        // Reading past the end of recordData throws.
        return recordData[readPos++];
    }

    public static short readShort() {
        // Big-endian. The & 0xFF stops sign extension, so the bytes 0xFE 0xD4 give -300.
        return (short) (((readByte() & 0xFF) << 8) | (readByte() & 0xFF));
    }

    public static int readInt() {
        // The high half keeps its sign through the shift and the low half is masked. 0x1234
        // followed by 0x5678 gives 0x12345678.
        return (readShort() << 16) | (readShort() & 0xFFFF);
    }

    public static boolean readBoolean() {
        return readByte() != 0;
    }

    public static void writeByte(byte b) {
        writeBuffer[writePos++] = b;
    }

    public static void writeShort(short v) {
        // Writes the high byte first, the same order readShort expects.
        writeByte((byte) (v >> 8));
        writeByte((byte) v);
    }

    public static void writeInt(int v) {
        writeShort((short) (v >> 16));
        writeShort((short) v);
    }

    public static void writeBoolean(boolean b) {
        writeByte((byte) (b ? 1 : 0));
    }

    // ---- Level: a stream of 16-bit values, see engine-api.md ----

    public void loadLevel(int id) {
        try {
            DataInputStream in = ResourceLoader.openBlock(id);
            levelData = new byte[ResourceLoader.blockSize(id)];
            in.readFully(levelData);
        } catch (Exception e) {
            System.out.println("engine: level " + id + " not loaded");
            // When the block cannot be read, none of the callbacks run.
            return;
        }
        levelBit = 0;
        // The order is: tile set and its two values, width, height, then width × height tiles row
        // by row, a field count with its key-value pairs, and objects as (type, x, y) until
        // 0xFFFF.
        setTileSet(readBits(16), readBits(16), readBits(16));
        int width = readBits(16);
        int height = readBits(16);
        initMap(width, height);
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                setTile(column, row, readBits(16));
            }
        }
        for (int n = readBits(16); n > 0; n--) {
            applyField(readBits(16), readBits(16));
        }
        int type;
        // Also stops when fewer than 16 bits remain, so a block without the 0xFFFF marker still
        // ends without an error.
        while (levelBit + 16 <= levelData.length * 8 && (type = readBits(16)) != 0xFFFF) {
            placeMapObject(type, readBits(16), readBits(16));
        }
        // Dropped here, so readBits is usable only from inside the callbacks.
        levelData = null;
    }

    /** The next n bits of the level being loaded, most significant first. */
    public int readBits(int n) {
        int v = 0;
        for (; n > 0; n--, levelBit++) {
            // Bit 0 of the block is the top bit of its first byte. On a byte 0xA0, readBits(3)
            // gives binary 101, which is 5.
            v = (v << 1) | ((levelData[levelBit >> 3] >> (7 - (levelBit & 7))) & 1);
        }
        return v;
    }

    // ---- Geometry and random ----

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are half-open. (0, 0, 10, 10) and (10, 0, 5, 5) only touch, and do not count as
        // overlapping.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Whether the point (px, py) lies inside the rectangle. */
    public static boolean rectsOverlap(int px, int py, int x, int y, int w, int h) {
        // Half-open like the rectangle test: a point on the right or bottom edge is outside.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /** A random number from min to max, both included. */
    public static int randomRange(int min, int max) {
        // nextInt needs a positive bound, so max must be at least min. When they are equal, the
        // result is always min.
        return min + random.nextInt(max - min + 1);
    }
}
