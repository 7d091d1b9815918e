import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Through the real MIDlet: pause and its menu, saving to a named slot and loading it
 * back, the autosave that Continue resumes, death and the continue from the checkpoint, and the
 * end of a stage. Each job starts at the main menu and makes the game and the saves it needs.
 */
public class SaveJobsTest {

    static GameScreen g;

    static final int SELECT = GameHarness.SOFT_LEFT;
    static final int BACK = GameHarness.SOFT_RIGHT;

    /** Record stores are files (in a private home), so the saves outlive a restart (h_). */
    static final String[] HOST = {"--rms", "file", "--appclassloader", "system", "BioShockMIDlet"};

    @BeforeClass
    public static void boot() throws Exception {
        File home = File.createTempFile("saves", "home");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        g = GameHarness.startWith(HOST);
    }

    /** From wherever the last job left the game (the first run's questions, too): the main menu. */
    @Before
    public void mainMenu() throws Exception {
        GameHarness.toMenu();
        g = GameHarness.game;
    }

    // ---- helpers ----

    static Object get(String name) throws Exception {
        return field(name).get(g);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(g, value);
    }

    static Field field(String name) throws Exception {
        for (Class<?> c = g.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the parent
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void call(String name, int arg) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(g, arg);
    }

    /** The stage results (mode 117): a header and the two counts, none the fallback text, each line on the screen. */
    static void resultsReadable() throws Exception {
        String fallback = GameHarness.text(699); // an id that no bank lists
        String[] lines = {GameHarness.text(g.headerTextId), GameHarness.text(608) + " : " + g.actionsCount + "/" + g.maxHp,
                GameHarness.text(609) + " : " + g.currentMp + "/" + (g.baseMp + g.bonusMp)};
        for (int i = 0; i < 3; i++) {
            assertTrue("text " + (i == 0 ? g.headerTextId : 607 + i) + " is only the fallback", !(i == 0 ? lines[0] : GameHarness.text(607 + i)).equals(fallback));
            int w = g.stringWidth(lines[i]);
            int left = (i == 0 ? 64 : 66) - w / 2;
            assertTrue("\"" + lines[i] + "\" drawn from x " + left + ", " + w + " px wide", left >= 0 && left + w <= 128);
        }
    }

    static int mode() {
        return g.mode;
    }

    static void waitMode(final int m) throws Exception {
        assertTrue("mode " + m + " expected, is " + g.mode, GameHarness.waitLaidOut(m, 8000));
    }

    /** A resumed game first shows its messages; keys page through them, then the hero obeys. */
    static void waitControl() throws Exception {
        for (int i = 0; i < 40; i++) {
            if (g.mode == 50 && g.playerControl && !g.paused) {
                return;
            }
            GameHarness.press(GameHarness.action(Canvas.FIRE));
            Thread.sleep(300);
        }
        assertTrue("the hero gets control: mode " + g.mode + " paused " + g.paused, false);
    }

    static void press(int key, int expectedMode) throws Exception {
        GameHarness.press(key);
        waitMode(expectedMode);
    }

    static void down(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            GameHarness.press(GameHarness.action(Canvas.DOWN));
        }
    }

    /** From the main menu: New game (the first row without a save, the second with one). */
    static void newGame() throws Exception {
        waitMode(0);
        if (g.flagA) {
            down(1);
            press(SELECT, 93);
        }
        GameHarness.press(SELECT);
        waitMode(50);
    }

    /** Pause menu row: 0 resume, 1 save, 2 load, 3 options, 4 main menu, 5 exit. */
    static void pauseRow(int row, int expectedMode) throws Exception {
        press(BACK, 51);
        down(row);
        assertEquals(69 + row, g.menuItem);
        press(SELECT, expectedMode);
    }

    /** From the save list: the first slot's name entry (Yes first, when it holds a game). */
    static void openFirstSlot() throws Exception {
        GameHarness.press(SELECT);
        GameHarness.waitFor(() -> g.mode == 77 || g.mode == 85, 8000);
        if (g.mode == 85) {
            press(SELECT, 77);
        }
        waitMode(77);
    }

    /** Saves the game in play in the first slot under a one-letter name, then plays on. */
    static void saveInFirstSlot(int digit) throws Exception {
        pauseRow(1, 53);
        openFirstSlot();
        type(digit);
        press(SELECT, 51);
        press(SELECT, 50);
    }

    /** Types letters on the keypad: digit, then a pause so the cursor moves on. */
    static void type(int digit) throws Exception {
        GameHarness.press(Canvas.KEY_NUM0 + digit);
        Thread.sleep(1200);
    }

    // ---- jobs ----

    @Test
    public void a_pauseMenuRightSoftKeyAndHiddenMidlet() throws Exception {
        newGame();
        press(BACK, 51);
        assertEquals(69, g.menuItem);
        press(SELECT, 50);
        // options and back
        pauseRow(3, 55);
        press(BACK, 51);
        press(SELECT, 50);
        // hidden while playing: the game pauses itself
        g.hideNotify();
        assertEquals(51, g.mode);
        g.showNotify();
        waitMode(51);
        press(SELECT, 50);
    }

    @Test
    public void b_saveToNamedSlotAndLoadItBack() throws Exception {
        newGame();
        // the state to keep: weapons, ammo, money, health and an opened door
        ((boolean[]) get("flags"))[3] = true;
        ((boolean[]) get("flags"))[4] = true;
        ((short[]) get("skillLevels"))[3] = 12;
        ((short[]) get("skillLevels"))[4] = 30;
        set("gold", (short) 123);
        set("coins", (short) 45);
        set("health", (short) 77);
        short[][] objects = (short[][]) get("objects");
        int door = -1;
        for (int i = 0; i < num("entryCount"); i++) {
            if (objects[i][3] == 11 && objects[i][6] == 4) {
                door = i;
            }
        }
        assertTrue("a bump door in stage 1", door >= 0);
        objects[door][2] = 5; // the game's own "opening" state; it turns to open (6) itself
        final short[] doorRow = objects[door];
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return doorRow[2] == 6;
            }
        }, 3000));

        pauseRow(1, 53);
        assertEquals(0, g.menuItem);
        openFirstSlot();
        // guarded mistake: an empty name is refused, the entry stays open
        press(SELECT, 77);
        assertEquals("-------", get("nameBuffer").toString());
        type(2); // A
        type(3); // D
        press(SELECT, 51);
        assertEquals("AD     ", ((String[]) get("labels"))[0]);
        assertTrue(g.flagA);
        press(SELECT, 50);

        // change everything, then load the slot from the pause menu
        int cp = num("cursorSlot");
        set("gold", (short) 1);
        set("coins", (short) 2);
        set("health", (short) 3);
        ((boolean[]) get("flags"))[4] = false;
        ((short[]) get("skillLevels"))[4] = 0;
        objects[door][2] = 0;
        set("playerX", 200 << 8);
        pauseRow(2, 54);
        GameHarness.press(SELECT);
        waitMode(50);

        objects = (short[][]) get("objects");
        assertEquals(1, g.stage);
        assertEquals(123, num("gold"));
        assertEquals(45, num("coins"));
        assertEquals(77, num("health"));
        assertArrayEquals(new boolean[] {false, false, false, true, true, false, false, false}, (boolean[]) get("flags"));
        assertEquals(30, ((short[]) get("skillLevels"))[4]);
        assertEquals(12, ((short[]) get("skillLevels"))[3]);
        assertEquals(6, objects[door][2]);
        // the hero stands at the checkpoint the save recorded
        assertEquals(cp, num("cursorSlot"));
        assertEquals(objects[cp][0], num("playerX") >> 8);
        assertEquals(objects[cp][1] + 15, num("playerY") >> 8);
    }

    @Test
    public void c_overwriteAskedAndCancelled() throws Exception {
        newGame();
        saveInFirstSlot(2);
        pauseRow(1, 53);
        // the slot holds a game: overwriting is asked first, and No goes back to the list
        press(SELECT, 85);
        press(BACK, 53);
        press(SELECT, 85);
        press(SELECT, 77);
        type(4); // G
        press(SELECT, 51);
        assertEquals("G      ", ((String[]) get("labels"))[0]);
        press(SELECT, 50);
    }

    @Test
    public void d_mainMenuAsksToSaveNoAutosavesAndContinueResumes() throws Exception {
        newGame();
        set("gold", (short) 321);
        pauseRow(4, 57);
        // No: autosave to slot 3, then the main menu
        press(BACK, 0);
        assertTrue(g.flagA);
        assertEquals(51, g.menuItem); // Continue is offered, and first
        GameHarness.press(SELECT);
        waitMode(50);
        assertEquals(321, num("gold"));
        waitControl();
        // Yes: the slot list to save in first
        pauseRow(4, 57);
        press(SELECT, 53);
        press(BACK, 51);
        press(SELECT, 50);
    }

    @Test
    public void e_deathGameOverAndContinueAtCheckpoint() throws Exception {
        newGame();
        waitControl();
        call("takeDamage", 500);
        waitMode(70);
        press(SELECT, 50);
        int cp = num("checkpoint");
        short[][] objects = (short[][]) get("objects");
        assertTrue(num("health") > 0);
        assertEquals(objects[cp][0], num("playerX") >> 8);
        assertEquals(objects[cp][1] + 15, num("playerY") >> 8);
        // and once more, this time back to the menu (which autosaves)
        call("takeDamage", 500);
        waitMode(70);
        press(BACK, 0);
        assertTrue(g.flagA);
    }

    @Test
    public void f_stageEndStatisticsNextStageThenGameFinished() throws Exception {
        newGame();
        set("gold", (short) 25);
        // walk into the stage-1 exit strip at the top left
        set("playerX", 40 << 8);
        set("playerY", 20 << 8);
        GameHarness.down(GameHarness.action(Canvas.UP));
        waitMode(117);
        GameHarness.up(GameHarness.action(Canvas.UP));
        assertEquals(2, g.stage);
        resultsReadable();
        press(SELECT, 50);
        assertEquals(2, g.stage);
        assertEquals("what the hero carried out of stage 1", 25, num("gold"));
        // stage 2 by keys alone: up left of the checkpoint, through the bump door, up and left to the exit
        walk(Canvas.LEFT, () -> x() < 102);
        walk(Canvas.UP, () -> y() < 86);
        walk(Canvas.LEFT, () -> x() < 40);
        walk(Canvas.UP, () -> y() < 30);
        walk(Canvas.LEFT, () -> g.mode == 117);
        assertEquals(3, g.stage);
        resultsReadable();
        press(SELECT, 100);
        press(SELECT, 0);
        // a new game after the last stage starts with nothing
        newGame();
        assertEquals(0, num("gold"));
        pauseRow(4, 57);
        press(BACK, 0);
    }

    static int x() {
        return g.playerX >> 8;
    }

    static int y() {
        return g.playerY >> 8;
    }

    /** Holds a key until the hero is there; the enemies are kept calm. */
    static void walk(int gameAction, GameHarness.Condition there) throws Exception {
        int key = GameHarness.action(gameAction);
        GameHarness.down(key);
        boolean got = GameHarness.waitFor(() -> {
            GameHarness.calm();
            return there.holds();
        }, 8000);
        GameHarness.up(key);
        Thread.sleep(150);
        assertTrue("hero at " + x() + "," + y() + " in mode " + g.mode, got);
    }

    @Test
    public void g_exitFromPauseMenuAsksToSaveFirst() throws Exception {
        newGame();
        pauseRow(5, 57);
        press(BACK, 7);
        // the exit question: No goes back to the pause menu
        press(BACK, 51);
    }

    @Test
    public void h_savesSurviveARestart() throws Exception {
        // a game saved as G with 123 gold, then exit, No (autosave with 222 gold), Yes: the MIDlet ends
        newGame();
        set("gold", (short) 123);
        saveInFirstSlot(4); // G
        set("gold", (short) 222);
        pauseRow(5, 57);
        press(BACK, 7);
        final javax.microedition.midlet.MIDlet first = GameHarness.midlet;
        GameHarness.down(SELECT); // no key release: the MIDlet is gone by then
        assertTrue("the MIDlet should end", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != first;
            }
        }, 3000));

        // started again: the settings skip to the title; Continue and the named slot are there
        g = GameHarness.startWith(HOST);
        waitMode(-1);
        GameHarness.press(GameHarness.KEY5);
        waitMode(0);
        assertTrue(g.flagA);
        assertEquals(51, g.menuItem);
        GameHarness.press(SELECT);
        waitMode(50);
        assertEquals(222, num("gold"));
        pauseRow(2, 54);
        assertEquals("G      ", ((String[]) get("labels"))[0]);
        GameHarness.press(SELECT);
        waitMode(50);
        assertEquals(123, num("gold"));
    }
}
