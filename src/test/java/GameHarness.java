import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, inside the test's JVM, and sends it
 * keys the way the device does. One game per JVM: the pom forks a JVM for each test class.
 */
public final class GameHarness {

    public static MIDlet midlet;
    public static GameScreen game;

    private GameHarness() {
    }

    /** Starts the MIDlet (once per JVM) and waits until its screen is current. */
    public static GameScreen start() throws Exception {
        if (game != null) {
            return game;
        }
        return startWith(new String[] {"--rms", "memory", "--appclassloader", "system", "BioShockMIDlet"});
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and holds a MIDP key code. */
    public static void down(int keyCode) {
        display().keyPressed(keyCode);
    }

    public static void up(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** A short press: held for a few frames, then released, then a few frames to react. */
    public static void press(int keyCode) throws InterruptedException {
        down(keyCode);
        Thread.sleep(120);
        up(keyCode);
        Thread.sleep(120);
    }

    /** The key code of a game action (Canvas.UP, Canvas.FIRE ...) on this device. */
    public static int action(int gameAction) {
        return game.getKeyCode(gameAction);
    }

    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int KEY5 = Canvas.KEY_NUM5;

    /**
     * Keeps every enemy at its post and the game's after-hit window open, so that the enemies
     * neither stand in the hero's way nor stop him during a walk that is not about them.
     */
    public static void calm() {
        for (int i = 0; i < game.itemTotal; i++) {
            short[] e = game.level.entities[i];
            e[2] = EnemyAi.directionTable[e[17]][0];
            e[3] = EnemyAi.directionTable[e[17]][1];
        }
        game.climbState = 100;
        game.facingRight = true;
    }

    /**
     * Brings the game to its main menu by the keys a player uses, from wherever it is: the
     * first-run questions and title, a stage (pause menu, Main menu, No to saving, which
     * autosaves), game over, a popup, a shop or a menu page.
     */
    public static void toMenu() throws Exception {
        for (int i = 0; i < 300 && game.mode != 0; i++) {
            int m = game.mode;
            if (m == -3 || m == -2 || m == 62 || m == 63 || m == 100 || m == 112 || m == 117 || m == 118 || m == 119) {
                press(SOFT_LEFT);
            } else if (m == -1) {
                press(KEY5);
            } else if (m == 51) {
                press(game.menuItem == 73 ? SOFT_LEFT : action(game.menuItem < 73 ? Canvas.DOWN : Canvas.UP));
            } else if (m == 7 || m == 50 || m == 53 || m == 54 || m == 55 || m == 57 || m == 70 || m == 73 || m == 74 || m == 85 || m == 88 || m == 89 || m == 93) {
                press(SOFT_RIGHT);
            } else {
                Thread.sleep(50);
            }
        }
        if (game.mode != 0) {
            throw new IllegalStateException("not back at the main menu: mode " + game.mode);
        }
    }

    /** The text with this id in the game's current bank, read the way the game reads it. */
    public static String text(int id) throws Exception {
        java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod("readString", int.class);
        m.setAccessible(true);
        return (String) m.invoke(game, id);
    }

    public interface Condition {
        boolean holds();
    }

    /** Waits up to ms for the condition; true if it came. */
    public static boolean waitFor(Condition c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return c.holds();
    }

    /**
     * Waits until the game shows mode m, laid out: a new mode's first paint sets lastRenderMode
     * and lays the screen out (its clearEvents drops a key pressed before it); the next update
     * comes after that paint. True if it came.
     */
    public static boolean waitLaidOut(final int m, long ms) throws InterruptedException {
        if (!waitFor(() -> game.mode == m && game.lastRenderMode == m, ms)) {
            return false;
        }
        final int tick = game.tickCount;
        return waitFor(() -> game.tickCount != tick, ms);
    }

    /**
     * Starts the MIDlet like start(), but with the host's own arguments (e.g. "--rms", "file",
     * "--propertiesjad", jad); a game that has ended is forgotten first, so this also restarts it.
     */
    public static GameScreen startWith(final String[] hostArgs) throws Exception {
        final GameScreen old = game;
        game = null;
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(hostArgs);
            }
        };
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200 && game == null; i++) {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
            // Display.getDisplay from this thread could make a second Display before startApp's:
            // the current screen is read through the emulator's own display access instead.
            MIDletAccess access = midlet == null ? null : MIDletBridge.getMIDletAccess(midlet);
            DisplayAccess display = access == null ? null : access.getDisplayAccess();
            if (display != null && display.getCurrent() instanceof GameScreen && display.getCurrent() != old) {
                game = (GameScreen) display.getCurrent();
            }
        }
        if (game == null) {
            throw new IllegalStateException("the MIDlet did not show its screen");
        }
        return game;
    }
}
