import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * A later start: the settings a first run chose are kept in the record store "game",
 * so the restarted MIDlet skips the language list and the sound question. Record stores are
 * files in a private home, and the MIDlet is started twice in this JVM.
 */
public class MenuRestartTest {

    static GameScreen game;

    static void waitMode(final int mode, long ms) throws InterruptedException {
        assertTrue("mode " + mode + " expected, is " + game.mode, GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.mode == mode;
            }
        }, ms));
        Thread.sleep(100);
    }

    static void choose(int row) throws InterruptedException {
        for (int i = 0; i < 12 && game.menuItem != row; i++) {
            final int before = game.menuItem;
            GameHarness.press(GameHarness.action(Canvas.DOWN));
            // the next step only after the cursor moved (one press, one step)
            GameHarness.waitFor(new GameHarness.Condition() {
                public boolean holds() {
                    return game.menuItem != before;
                }
            }, 1000);
        }
        assertEquals(row, game.menuItem);
        GameHarness.press(GameHarness.SOFT_LEFT);
    }

    static final String[] HOST = {"--rms", "file", "--appclassloader", "system", "BioShockMIDlet"};

    @Test
    public void laterStartSkipsLanguageAndSoundAndKeepsTheOptions() throws Exception {
        File home = File.createTempFile("menus", "home");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());

        // first run: German, sound on, then Options: second entry off; exit
        game = GameHarness.startWith(HOST);
        waitMode(-3, 3000);
        for (int i = 0; i < 3; i++) {
            final int before = GameScreen.globalOffset;
            GameHarness.press(GameHarness.action(Canvas.DOWN));
            GameHarness.waitFor(new GameHarness.Condition() {
                public boolean holds() {
                    return GameScreen.globalOffset != before;
                }
            }, 1000);
        }
        GameHarness.press(GameHarness.SOFT_LEFT);
        waitMode(-2, 3000);
        GameHarness.press(GameHarness.SOFT_LEFT);
        waitMode(-1, 3000);
        assertEquals(0, game.soundOff);
        GameHarness.press(GameHarness.KEY5);
        waitMode(0, 5000);
        choose(55);
        waitMode(4, 3000);
        choose(676);
        assertTrue("second entry on", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.difficulty3 == 1;
            }
        }, 2000));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        waitMode(0, 3000);
        choose(58);
        waitMode(7, 3000);
        final javax.microedition.midlet.MIDlet first = GameHarness.midlet;
        GameHarness.down(GameHarness.SOFT_LEFT);
        assertTrue("the MIDlet should end", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != first;
            }
        }, 3000));

        // later start: straight to the title, in German, with sound on and the option kept
        GameScreen.globalOffset = 0;
        game = GameHarness.startWith(HOST);
        waitMode(-1, 3000);
        assertEquals(3, GameScreen.globalOffset);
        assertEquals("Optionen", GameHarness.text(55));
        assertEquals(0, game.soundOff);
        assertEquals(1, game.difficulty3);
    }
}
