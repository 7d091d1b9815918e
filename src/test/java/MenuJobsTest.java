/*
 * Drives the real MIDlet through its first-run and main menus with the keys a player uses, and
 * checks each step by the game's mode value, its fields and the text it draws. Text is read by
 * rendering the current screen into a Graphics whose drawChar records each character by position.
 * Sound is checked by swapping the game's Player objects for proxies that log calls. The game
 * field and the sound log are shared by all tests. Each test relies on the mode, options and saves
 * left by the test before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus a player meets before playing, from a first run of the real MIDlet in
 * MicroEmulator. The tests share one game and run in name order, each starting where the one
 * before left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    /**
     * Set by a1 through GameHarness.startWith; every later test reads this same instance, so
     * running a later test alone finds it null.
     */
    static GameScreen game;
    /** start()/stop() calls on the two sound slots (0 title music, 1 menu music). */
    static final List<String> sound = new ArrayList<String>();

    /**
     * The device key code comes from the game canvas's getKeyCode, so this only works once a game
     * has been started.
     */
    static int key(int gameAction) {
        return GameHarness.action(gameAction);
    }

    static void press(int keyCode) throws InterruptedException {
        GameHarness.press(keyCode);
    }

    /**
     * In these menus the left soft key confirms the highlighted row.
     */
    static void select() throws InterruptedException {
        press(GameHarness.SOFT_LEFT);
    }

    /**
     * The right soft key backs out, or answers No on a question screen.
     */
    static void back() throws InterruptedException {
        press(GameHarness.SOFT_RIGHT);
    }

    /**
     * Polls every 20 ms until the mode matches; the assertion message shows the mode actually
     * reached.
     */
    static void waitMode(final int mode, long ms) throws InterruptedException {
        boolean came = GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.mode == mode;
            }
        }, ms);
        assertTrue("mode " + mode + " expected, is " + game.mode, came);
        // Gives the new mode time to paint before the next key, because a new mode's first paint
        // drops keys pressed before it.
        Thread.sleep(100);
    }

    static void waitMode(int mode) throws InterruptedException {
        waitMode(mode, 3000);
    }

    /** Waits up to 2 s for a value the game thread sets after a key; fails with the message. */
    static void await(String message, GameHarness.Condition c) throws InterruptedException {
        assertTrue(message, GameHarness.waitFor(c, 2000));
    }

    /** Presses the key and waits up to 1 s for the page to move (it may not: top or bottom). */
    static void scroll(int gameAction) throws InterruptedException {
        // The position is read before the key so a change can be seen. The wait's result is
        // ignored because at the top or bottom the page does not move.
        final int before = game.scrollPos;
        press(key(gameAction));
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.scrollPos != before;
            }
        }, 1000);
    }

    /** Moves the cursor down to the row (each step waits for the cursor to move), then selects it. */
    static void choose(int row) throws InterruptedException {
        // menuItem holds the id of the highlighted row, e.g. 52 for New game. At most 12 Down
        // steps are tried; if the cursor passes the row or stops short, the assertEquals fails
        // before any select.
        for (int i = 0; i < 12 && game.menuItem != row; i++) {
            final int before = game.menuItem;
            press(key(Canvas.DOWN));
            GameHarness.waitFor(new GameHarness.Condition() {
                public boolean holds() {
                    return game.menuItem != before;
                }
            }, 1000);
        }
        assertEquals(row, game.menuItem);
        select();
    }

    /** A Graphics that draws nothing; screen() overrides drawChar to read the text. */
    static class TextGraphics extends Graphics {
        public void clipRect(int x, int y, int w, int h) { }
        public void drawArc(int x, int y, int w, int h, int a, int b) { }
        public void drawChars(char[] d, int o, int l, int x, int y, int a) { }
        public void drawImage(Image i, int x, int y, int a) { }
        public void drawLine(int a, int b, int c, int d) { }
        public void drawRect(int x, int y, int w, int h) { }
        public void drawRoundRect(int x, int y, int w, int h, int a, int b) { }
        public void drawString(String s, int x, int y, int a) { }
        public void drawSubstring(String s, int o, int l, int x, int y, int a) { }
        public void fillArc(int x, int y, int w, int h, int a, int b) { }
        public void fillRect(int x, int y, int w, int h) { }
        public void fillRoundRect(int x, int y, int w, int h, int a, int b) { }
        /**
         * The clip is always reported as 0,0 with 176 by 176.
         */
        public int getClipHeight() { return 176; }
        public int getClipWidth() { return 176; }
        public int getClipX() { return 0; }
        public int getClipY() { return 0; }
        public int getColor() { return 0; }
        public Font getFont() { return Font.getDefaultFont(); }
        public void setClip(int x, int y, int w, int h) { }
        public void setColor(int c) { }
        public void setColor(int r, int g, int b) { }
        public void setFont(Font f) { }
        public void setGrayScale(int v) { }
        public void setStrokeStyle(int s) { }
        public void translate(int x, int y) { }
        public void drawRegion(Image i, int a, int b, int c, int d, int e, int f, int g, int h) { }
        public void drawRGB(int[] d, int o, int l, int x, int y, int w, int h, boolean a) { }
        public void fillTriangle(int a, int b, int c, int d, int e, int f) { }
        public void copyArea(int a, int b, int c, int d, int e, int f, int g) { }
    }

    /** The text the game draws for its current screen, one line per row, top to bottom. */
    static String screen() {
        // Rows are keyed by y and each row by x, so both TreeMaps iterate in screen order. A
        // second character drawn at the same x and y replaces the first.
        final TreeMap<Integer, TreeMap<Integer, Character>> rows = new TreeMap<Integer, TreeMap<Integer, Character>>();
        // Once done is set, late drawChar calls are ignored, so the map does not change while it
        // is being read.
        final boolean[] done = new boolean[1];
        Graphics g = new TextGraphics() {
            public void drawChar(char c, int x, int y, int anchor) {
                synchronized (rows) {
                    if (done[0]) {
                        return;
                    }
                    TreeMap<Integer, Character> row = rows.get(y);
                    if (row == null) {
                        rows.put(y, row = new TreeMap<Integer, Character>());
                    }
                    row.put(x, c);
                }
            }
        };
        try {
            // The render runs on the test thread while the game thread keeps updating, so it can
            // throw or stop early and give partial text; assertShows simply looks again.
            game.renderScreen(g);
        } catch (RuntimeException e) {
            // the game thread changed the screen under this render: the caller looks again
        }
        StringBuilder s = new StringBuilder();
        synchronized (rows) {
            done[0] = true;
            // Each distinct y becomes one line, so text the game wraps over several rows cannot
            // match as one string.
            for (TreeMap<Integer, Character> row : rows.values()) {
                for (Character c : row.values()) {
                    s.append(c.charValue());
                }
                s.append('\n');
            }
        }
        return s.toString();
    }

    static void assertShows(final String part) throws InterruptedException {
        final String[] seen = new String[1];
        // Renders again every 20 ms for up to 2 s and keeps the last text seen for the failure
        // message.
        boolean shown = GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                seen[0] = screen();
                return seen[0].contains(part);
            }
        }, 2000);
        assertTrue("screen should show \"" + part + "\" but shows:\n" + seen[0], shown);
    }

    /** Replaces the game's two sound players with ones that log their start, stop and volume level. */
    static void recordSound() throws Exception {
        // Reads the private players array by reflection and replaces its entries in place, so the
        // game's later calls reach the proxies and no real playback happens.
        Field f = SoundPlayer.class.getDeclaredField("players");
        f.setAccessible(true);
        Player[] players = (Player[]) f.get(game.soundPlayer);
        for (int i = 0; i < players.length; i++) {
            final int slot = i;
            players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                    new InvocationHandler() {
                        // getControl returns a VolumeControl proxy that uses this same handler, so
                        // its setLevel calls are logged as "level n". start and stop are logged
                        // with the slot number, e.g. "start 1".
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if (method.getName().equals("getControl")) {
                                return Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {VolumeControl.class}, this);
                            }
                            if (method.getName().equals("setLevel")) {
                                synchronized (sound) {
                                    sound.add("level " + args[0]);
                                }
                            }
                            if (method.getName().equals("start") || method.getName().equals("stop")) {
                                synchronized (sound) {
                                    sound.add(method.getName() + " " + slot);
                                }
                            }
                            // A proxy must return a non-null box for a primitive return type, so
                            // long and int give 0 and boolean gives false; all other calls give
                            // null.
                            if (method.getReturnType() == long.class) {
                                return Long.valueOf(0);
                            }
                            if (method.getReturnType() == int.class) {
                                return Integer.valueOf(0);
                            }
                            return method.getReturnType() == boolean.class ? (Object) Boolean.FALSE : null;
                        }
                    });
        }
    }

    static String lastSound() {
        synchronized (sound) {
            // Gives an empty string when nothing has been logged yet.
            return sound.isEmpty() ? "" : sound.get(sound.size() - 1);
        }
    }

    /** From play, through the pause menu's "main menu" and "save first? no" (autosave). */
    static void pauseToMainMenu() throws InterruptedException {
        // Row 73 on the pause menu leads to mode 57, the save question. Back answers No, and the
        // game still autosaves on the way to mode 0.
        pause();
        choose(73);
        waitMode(57);
        back();
        waitMode(0);
    }

    /** From play to the pause menu (a first-pickup note, mode 119, is closed first). */
    static void pause() throws InterruptedException {
        // A first-pickup note would take the soft key meant for the pause.
        if (game.mode == 119) {
            select();
            waitMode(50);
        }
        // The key is held until mode 51 appears, then released, so the press cannot end before the
        // game has seen it.
        GameHarness.down(GameHarness.SOFT_RIGHT);
        waitMode(51);
        GameHarness.up(GameHarness.SOFT_RIGHT);
        Thread.sleep(200);
    }

    static void play() throws InterruptedException {
        // Mode 49 loads the stage; play mode 50 may take up to 8 s to come.
        waitMode(49);
        waitMode(50, 8000);
    }

    @Test
    public void a1_startShowsTheFiveLanguagesFirst() throws Exception {
        // The jad gives the host a known version, 7.8.9, which d2 expects on the About page.
        File jad = File.createTempFile("menus", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        out.write(("MIDlet-1: Corridor,,BioShockMIDlet\nMIDlet-Name: Corridor\nMIDlet-Vendor: Corridor Team\n"
                + "MIDlet-Version: 7.8.9\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n").getBytes("UTF-8"));
        out.close();
        game = GameHarness.startWith(new String[] {"--propertiesjad", jad.getPath(), "--appclassloader", "system", "BioShockMIDlet"});
        // Mode -3 is the language list. The players are swapped here so that a3 can show the title
        // music never started.
        waitMode(-3);
        recordSound();
        String s = screen();
        assertShows("ENGLISH");
        // Read again after assertShows has seen ENGLISH, because the first render may have been
        // partial.
        s = screen();
        for (String name : new String[] {"FRENCH", "ITALIAN", "GERMAN", "SPANISH"}) {
            assertTrue(s, s.contains(name));
        }
    }

    @Test
    public void a2_languageChosenAtFirstRunGivesItsTextBank() throws Exception {
        // Moving the cursor already switches the static text bank offset (1 here), so the list
        // draws the French name in French before anything is selected.
        press(key(Canvas.DOWN));
        await("the cursor is on French", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.globalOffset == 1;
            }
        });
        assertShows("FRANÇAIS");
        select();
        waitMode(-2);
        // Text 36 is read from the bank through the game's own readString, so both the bank and
        // the drawn screen are checked.
        assertEquals("Activer le son ?", GameHarness.text(36));
        assertShows("Activer le son ?");
    }

    @Test
    public void a3_soundAnsweredNoShowsTheTitleQuietly() throws Exception {
        // Back answers No: soundOff becomes 1, mode -1 shows text 50, and slot 0 logs no start.
        back();
        waitMode(-1);
        assertEquals(1, game.soundOff);
        assertShows(GameHarness.text(50));
        assertFalse(sound.contains("start 0"));
    }

    @Test
    public void a4_key5GivesLoadingThenTheMainMenu() throws Exception {
        // Key 5 leaves the title; mode -4 loads and the main menu, mode 0, must come within 5 s.
        press(GameHarness.KEY5);
        waitMode(-4);
        waitMode(0, 5000);
        assertShows(GameHarness.text(52));
        assertShows(GameHarness.text(55));
        assertShows(GameHarness.text(58));
        // no save yet: no Continue row, the cursor starts on New game
        assertEquals(52, game.firstItem);
        assertEquals(52, game.menuItem);
    }

    @Test
    public void b1_loadWithNoSaveRefusesTheEmptySlot() throws Exception {
        // Row 53 opens the slot list, mode 3. With no saves the slot shows text 219, the label g1
        // also expects after erasing.
        choose(53);
        waitMode(3);
        assertShows(GameHarness.text(219));
        // The key is held so errorCode can be seen while the refusal shows; after release the list
        // must still be open.
        GameHarness.down(GameHarness.SOFT_LEFT);
        // the refusal shows for 10 frames
        assertTrue("an empty slot is refused", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.errorCode > 0;
            }
        }, 1000));
        GameHarness.up(GameHarness.SOFT_LEFT);
        Thread.sleep(200);
        assertEquals(3, game.mode);
        back();
        waitMode(0);
    }

    @Test
    public void c1_optionsSoundTurnsTheMusicOnAndOff() throws Exception {
        // Row 55 opens options, mode 4. The sound row joins text 675 with 78 while sound is off
        // and with 77 while it is on. Turning sound on starts slot 1, the menu music.
        choose(55);
        waitMode(4);
        assertShows(GameHarness.text(675) + " " + GameHarness.text(78));
        select();
        await("sound on, menu music started", new GameHarness.Condition() {
            public boolean holds() {
                return game.soundOff == 0 && lastSound().equals("start 1");
            }
        });
        assertShows(GameHarness.text(675) + " " + GameHarness.text(77));
        select();
        await("sound off, menu music stopped", new GameHarness.Condition() {
            public boolean holds() {
                return game.soundOff == 1 && lastSound().equals("stop 1");
            }
        });
    }

    @Test
    public void c2_optionsSecondEntryToggles() throws Exception {
        // choose() itself selects row 676, so one choose turns the entry on and the next select
        // turns it off. Its label joins the two texts with no space.
        assertEquals(0, game.difficulty3);
        choose(676);
        await("second entry on", new GameHarness.Condition() {
            public boolean holds() {
                return game.difficulty3 == 1;
            }
        });
        assertShows(GameHarness.text(676) + GameHarness.text(78));
        select();
        await("second entry off again", new GameHarness.Condition() {
            public boolean holds() {
                return game.difficulty3 == 0;
            }
        });
    }

    @Test
    public void c3_optionsControlsPageResetKeysAndBack() throws Exception {
        // Row 677 opens the controls page, mode 8; select opens mode 116 and Back leaves it
        // unchanged. Key 4 is then set to 16 by hand so that confirming mode 116 can be seen to
        // restore 18.
        choose(677);
        waitMode(8);
        assertShows(GameHarness.text(63));
        assertShows(GameHarness.text(67));
        select();
        waitMode(116);
        // Only the first 8 characters are matched, so a text the page wraps still matches on its
        // first row.
        assertShows(GameHarness.text(86).substring(0, 8));
        back();
        waitMode(8);
        game.keyCodes[4] = 16;
        select();
        waitMode(116);
        select();
        waitMode(8);
        assertEquals("the default keys are back", 18, game.keyCodes[4]);
        back();
        waitMode(4);
    }

    @Test
    public void c4_optionsEraseAskedAndBackedOut() throws Exception {
        // Row 678 asks in mode 9; Back leaves the saves alone, and g1 later confirms the same
        // question.
        choose(678);
        waitMode(9);
        assertShows(GameHarness.text(85).substring(0, 8));
        back();
        waitMode(4);
    }

    @Test
    public void c5_optionsCreditsAndBack() throws Exception {
        choose(679);
        waitMode(10);
        assertShows(GameHarness.text(65));
        back();
        waitMode(4);
    }

    @Test
    public void c6_optionsLanguageSwitchesTheTextBank() throws Exception {
        // Row 680 opens the language list, mode 127, with the cursor on French (offset 1). One
        // Down gives offset 2, Italian, and selecting it returns to options in that bank.
        choose(680);
        waitMode(127);
        press(key(Canvas.DOWN));
        await("the cursor is on Italian", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.globalOffset == 2;
            }
        });
        select();
        waitMode(4);
        assertEquals("Opzioni", GameHarness.text(55));
        assertShows("Opzioni");
        // Back from options goes to the main menu, mode 0.
        back();
        waitMode(0);
    }

    @Test
    public void d1_helpPageScrollsAndGoesBack() throws Exception {
        // Row 57 opens the help page, mode 6. Two Down presses must move scrollPos and change the
        // drawn text; two Up presses must bring scrollPos back to 0.
        choose(57);
        waitMode(6);
        assertShows(GameHarness.text(57));
        String top = screen();
        scroll(Canvas.DOWN);
        scroll(Canvas.DOWN);
        assertTrue(game.scrollPos > 0);
        String scrolled = screen();
        assertFalse("the page should have scrolled", top.equals(scrolled));
        scroll(Canvas.UP);
        scroll(Canvas.UP);
        await("the help page scrolls back to the top", new GameHarness.Condition() {
            public boolean holds() {
                return game.scrollPos == 0;
            }
        });
        back();
        waitMode(0);
    }

    @Test
    public void d2_aboutShowsTheJadVersion() throws Exception {
        // Row 56 opens the About page, mode 5, which shows the version from the jad written in a1.
        choose(56);
        waitMode(5);
        assertShows("7.8.9");
        assertFalse(screen().contains("µ"));
        back();
        waitMode(0);
    }

    @Test
    public void e1_newGameWithNoSaveGoesToStageOne() throws Exception {
        // With no save, New game goes straight to play on stage 1, with no question first.
        choose(52);
        play();
        assertEquals(1, game.stage);
        assertFalse(game.pending);
        // hurt, so the autosave differs from a fresh start
        game.health = 37;
        pauseToMainMenu();
        assertTrue("the autosave is kept", game.flagA);
    }

    @Test
    public void e2_continueResumesTheAutosave() throws Exception {
        // With a save, the main menu shows a Continue row, text 51, and the cursor starts on it.
        // Continuing plays from slot 3 with the health of 37 set in e1.
        assertShows(GameHarness.text(51));
        assertEquals(51, game.menuItem);
        select();
        play();
        assertEquals(3, game.currentSlot);
        assertEquals("resumed with the saved health", 37, game.health);
        assertEquals(1, game.stage);
        pauseToMainMenu();
    }

    @Test
    public void e3_newGameWithASaveAsksFirst() throws Exception {
        // With a save, New game asks first in mode 93. Back keeps the save (flagA still set);
        // selecting starts stage 1 with nothing pending.
        choose(52);
        waitMode(93);
        back();
        waitMode(0);
        assertTrue(game.flagA);
        choose(52);
        waitMode(93);
        select();
        play();
        assertFalse(game.pending);
        assertEquals(1, game.stage);
    }

    @Test
    public void e4_pauseOptionsVolumeStepsWhileSoundIsOn() throws Exception {
        // Row 72 opens sound options, mode 55, with the cursor on the volume row 60. While sound
        // is off, Right must leave the volume unchanged.
        pause();
        choose(72);
        waitMode(55);
        recordSound(); // the stage loaded its own music
        assertEquals(60, game.menuItem);
        final int volume = game.volume;
        press(key(Canvas.RIGHT));
        Thread.sleep(300);
        assertEquals("sound off: the volume stays", volume, game.volume);
        choose(61);
        await("sound on", new GameHarness.Condition() {
            public boolean holds() {
                return game.soundOff == 0;
            }
        });
        // Up goes back to the volume row, and Right raises the volume by one, e.g. 3 to 4, shown
        // as "< 4 >".
        press(key(Canvas.UP));
        press(key(Canvas.RIGHT));
        await("one step up", new GameHarness.Condition() {
            public boolean holds() {
                return game.volume == volume + 1;
            }
        });
        assertShows(GameHarness.text(60) + " < " + (volume + 1) + " >");
        choose(61);
        await("sound off", new GameHarness.Condition() {
            public boolean holds() {
                return game.soundOff == 1;
            }
        });
        // After choose(61) the cursor stays on the sound row, so select turns sound back on. The
        // level must be set just before the restarted music, as the second-last log entry.
        select();
        await("the music starts again at the new volume", new GameHarness.Condition() {
            public boolean holds() {
                synchronized (sound) {
                    return sound.size() > 1 && sound.get(sound.size() - 2).equals("level " + (volume + 1));
                }
            }
        });
        // Sound is turned off again before leaving; Back returns to the pause menu, and select
        // resumes play.
        choose(61);
        back();
        waitMode(51);
        select();
        waitMode(50);
    }

    @Test
    public void f1_loadListsTheNamedSlotAndLoadsIt() throws Exception {
        // save as "A" into slot 0 from the pause menu, then leave to the main menu (autosave)
        game.health = 23;
        // Row 70 opens the slot list, mode 53; the first slot opens name entry, mode 77, where key
        // 2 gives "A". Confirming saves and returns to the pause menu.
        pause();
        choose(70);
        waitMode(53);
        select();
        waitMode(77);
        press(Canvas.KEY_NUM2);
        select();
        waitMode(51);
        assertEquals("A", game.labels[0].trim());
        // Changed after the save, so leaving autosaves 64 while slot A keeps 23.
        game.health = 64;
        choose(73);
        waitMode(57);
        back();
        waitMode(0);

        // Loading the slot labelled A must give slot 0 and health 23, not the autosave's 64.
        choose(53);
        waitMode(3);
        assertShows("A");
        select();
        play();
        assertEquals(0, game.currentSlot);
        assertEquals("slot A's health, not the autosave's", 23, game.health);
        pauseToMainMenu();
    }

    @Test
    public void g1_optionsEraseSavesEmptiesTheSlotList() throws Exception {
        // Confirming erase in mode 9 opens the slot list, mode 3, with slot 0's label reset to one
        // space and text 219 shown.
        choose(55);
        waitMode(4);
        choose(678);
        waitMode(9);
        select();
        waitMode(3);
        assertEquals(" ", game.labels[0]);
        assertShows(GameHarness.text(219));
        back();
        waitMode(0);
    }

    @Test
    public void z1_exitAsksThenEndsTheMidlet() throws Exception {
        // Row 58 asks in mode 7 with text 79; Back cancels the first time.
        choose(58);
        waitMode(7);
        assertShows(GameHarness.text(79));
        back();
        waitMode(0);
        choose(58);
        waitMode(7);
        // the MIDlet is gone before the key comes up again
        GameHarness.down(GameHarness.SOFT_LEFT);
        // The MIDlet has ended once the host's current MIDlet is no longer the one started in a1.
        assertTrue("the MIDlet should end", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != GameHarness.midlet;
            }
        }, 3000));
    }
}
