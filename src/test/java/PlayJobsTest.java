import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.IntSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs a player has inside a stage, played through the real MIDlet on stage 1 of
 * the packs (tools/packs/levels/stage1.txt). Each job starts in a new game of its own, reached
 * by the game's menus, and takes what it needs there itself; it waits on the game's state.
 */
public class PlayJobsTest {

    static GameScreen g;

    /** Keypad keys of the default key map: action index -> key. */
    static final int FIRE = '5';
    static final int MELEE = '7';
    static final int SPECIAL = '9';
    static final int CYCLE_LOCK = '1';
    static final int MEDKIT = '*';
    static final int AMMO_TYPE = '#';
    static final int INTERACT = '0';
    static final int PUT_DOWN = '3';

    /** How long a wait on the game's state may take on a slow, busy machine. */
    static final long LIMIT = 10000;

    @BeforeClass
    public static void start() throws Exception {
        g = GameHarness.start();
        // the roaming enemies would hurt (and so stop) the hero during jobs not about them: the
        // game's own after-hit window is kept open, except while b1 lets them hit
        Thread shield = new Thread() {
            public void run() {
                while (true) {
                    if (shielded) {
                        g.climbState = 100;
                        g.facingRight = true;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        shield.setDaemon(true);
        shield.start();
    }

    /** From wherever the last job left the game: main menu, then New game (asked first over a save). */
    @Before
    public void newGame() throws Exception {
        shielded = true;
        GameHarness.toMenu();
        for (int i = 0; i < 200 && g.mode != 50; i++) {
            if (g.mode == 0) {
                // the cursor starts on Continue when a game is saved, on New game (52) when not
                GameHarness.press(g.menuItem == 52 ? GameHarness.SOFT_LEFT : key(g.menuItem < 52 ? Canvas.DOWN : Canvas.UP));
            } else if (g.mode == 93) {
                GameHarness.press(GameHarness.SOFT_LEFT);
            } else {
                Thread.sleep(50);
            }
        }
        is("a new game reaches stage 1", 50, () -> g.mode);
        assertEquals(1, g.stage);
    }

    static volatile boolean shielded = true;

    static int key(int gameAction) {
        return GameHarness.action(gameAction);
    }

    static int x() {
        return g.playerX >> 8;
    }

    static int y() {
        return g.playerY >> 8;
    }

    /** Waits until the game shows the value, then checks the last one seen (a screen read may catch a frame half drawn). */
    static void is(String message, int want, IntSupplier got) throws Exception {
        int[] seen = new int[1];
        GameHarness.waitFor(() -> (seen[0] = got.getAsInt()) == want, LIMIT);
        assertEquals(message + ": " + where(), want, seen[0]);
    }

    /** Waits until the condition holds, then checks it. */
    static void until(String message, GameHarness.Condition c) throws Exception {
        assertTrue(message + ": " + where(), GameHarness.waitFor(c, LIMIT));
    }

    /** Closes the info popups the stage opens (first pickup 119, tutorial 112, alarm 118). */
    static void dismiss() throws Exception {
        for (int i = 0; i < 10 && g.mode != 50; i++) {
            GameHarness.press(GameHarness.SOFT_LEFT);
        }
    }

    /** Holds a key for ms, closing popups on the way; the hero keeps walking after them. */
    static void hold(int code, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        holdUntil(code, () -> System.currentTimeMillis() >= end);
        dismiss();
    }

    /** Holds a key until the condition holds (closing popups on the way); true if it came. */
    static boolean holdUntil(int code, GameHarness.Condition c) throws Exception {
        long end = System.currentTimeMillis() + LIMIT;
        GameHarness.down(code);
        while (!c.holds() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            if (!c.holds() && g.mode != 50 && g.mode != 62 && g.mode != 63) {
                GameHarness.up(code);
                dismiss();
                GameHarness.down(code);
            }
        }
        boolean got = c.holds();
        GameHarness.up(code);
        Thread.sleep(100);
        return got;
    }

    /** A tap: a few frames (a hold of more than five frames opens the weapon overlays). */
    static void tap(int code) throws Exception {
        GameHarness.down(code);
        Thread.sleep(50);
        GameHarness.up(code);
        Thread.sleep(200);
    }

    /** Taps a key (again, if a busy frame swallowed it) until the condition holds, then checks it. */
    static void tapUntil(String message, int code, GameHarness.Condition done) throws Exception {
        for (int i = 0; i < 3 && !done.holds(); i++) {
            tap(code);
            GameHarness.waitFor(done, LIMIT / 3);
        }
        until(message, done);
    }

    /** Puts the hero at a point (pixels) facing dir, the way a checkpoint start does. */
    static void place(int px, int py, int dir) throws Exception {
        Thread.sleep(60);
        g.playerX = px << 8;
        g.playerY = py << 8;
        g.facing = (byte) dir;
        Thread.sleep(100);
    }

    static int enemyRow(int id) {
        for (int i = 0; i < g.itemTotal; i++) {
            if (g.level.entities[i][17] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Walks with a key held until the hero touches an object of that kind (the prompt shows). */
    static void walkToKind(int code, int kind) throws Exception {
        holdUntil(code, () -> g.lastTile == kind);
        assertEquals("touching kind " + kind + ": " + where(), kind, g.lastTile);
    }

    /** Walks from a point to an object of a kind and takes what it holds (weapon slot flag). */
    static void take(int px, int py, int dir, int walkAction, int kind, int flag) throws Exception {
        place(px, py, dir);
        walkToKind(key(walkAction), kind);
        tapUntil("taken", INTERACT, () -> g.flags[flag]);
        dismiss();
    }

    /** The pistol lies on the way right from the start (120,164); its first pickup shows its info. */
    static void takePistol() throws Exception {
        place(48, 162, 1);
        walkToKind(key(Canvas.RIGHT), 24);
        tapUntil("first pickup shows its info", INTERACT, () -> g.mode == 119);
        dismiss();
        is("pistol in hand", 4, () -> g.currentAnim);
    }

    /**
     * Shoots enemy id 1, kept 35 px in front of the hero (he keeps it that far ahead); a step
     * right first turns the camera's look-ahead to the right, so that it shows the enemy.
     */
    static short[] killEnemy1() throws Exception {
        short[] e = g.level.entities[enemyRow(1)];
        place(150, 178, 1);
        assertTrue("a step right: " + where(), holdUntil(key(Canvas.RIGHT), () -> x() > 154));
        until("the camera shows what lies ahead", () -> g.cameraX + 128 > x() + 50);
        long end = System.currentTimeMillis() + 3 * LIMIT;
        while (e[5] > 0 && System.currentTimeMillis() < end) {
            if (g.ammo == 0) {
                g.ammo = 6;
            }
            e[2] = (short) (x() + 35);
            e[3] = (short) y();
            tap(FIRE);
            Thread.sleep(200);
        }
        assertTrue("shots hurt and kill the enemy: hp " + e[5], e[5] <= 0);
        is("dead", 0, () -> e[4]);
        return e;
    }

    /** A short tap: one or two frames, as a thumb gives it. */
    static void quick(int code) throws Exception {
        GameHarness.down(code);
        Thread.sleep(40);
        GameHarness.up(code);
        Thread.sleep(250);
    }

    /** What the emulator shows, as an AWT image. */
    static java.awt.image.BufferedImage screen() {
        org.microemu.device.j2se.J2SEMutableImage shown = (org.microemu.device.j2se.J2SEMutableImage)
                ((org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        java.awt.image.BufferedImage copy = new java.awt.image.BufferedImage(shown.getWidth(), shown.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(shown.getImage(), 0, 0, null);
        return copy;
    }

    /** The first and last columns from x to the screen's right edge with light text in a 10-pixel text row from top ({128, -1}: none). */
    static int[] litSpan(int x, int top) {
        java.awt.image.BufferedImage shown = screen();
        int[] span = {128, -1};
        for (int px = x; px < 128; px++) {
            for (int py = top; py < top + 10; py++) {
                if ((shown.getRGB(px, py + 22) & 0xc0c0c0) == 0xc0c0c0) {
                    span[0] = Math.min(span[0], px);
                    span[1] = px;
                }
            }
        }
        return span;
    }

    /** Width of the run of one colour on a HUD row, from x 15 (the bars' left end). */
    static int bar(int colour) {
        java.awt.image.BufferedImage shown = screen();
        int best = 0;
        for (int row = 0; row < 60; row++) {
            int w = 0;
            while (w < 40 && (shown.getRGB(15 + w, row) & 0xffffff) == colour) {
                w++;
            }
            best = Math.max(best, w);
        }
        return best;
    }

    static String where() {
        return "hero " + x() + "," + y() + " facing " + g.facing + " state " + g.state + " mode " + g.mode + " stage " + g.stage + " camera " + g.cameraX + "," + g.cameraY + " hint " + g.hintId + " dlg " + g.dialogId + " paused " + g.paused + " weapon " + g.currentAnim + " energy " + g.energy + " charges " + g.charges;
    }

    /** The colour the screen shows at a world point (the canvas lies below the emulator's 22-pixel status bar). */
    static int colourAt(int wx, int wy) {
        return screen().getRGB(wx - g.cameraX, wy - g.cameraY + 22) & 0xffffff;
    }

    @Test
    public void a0StageStartShowsTheHeroAndThePickupsOnTheFloor() throws Exception {
        // before any key: the hero (blue, drawn above his feet) and the ammo pickup at 24,140 (green)
        is("the hero stands drawn", 0x3070d0, () -> colourAt(x(), y() - 3));
        is("the pickup lies drawn", 0x40a050, () -> colourAt(24, 140 - 14));
        assertEquals("no reward line before any reward", -1, g.coinCount);
    }

    @Test
    public void a1MoveFourWaysAndKeypadWallsBlockCameraFollows() throws Exception {
        int x0 = x();
        assertTrue("right moves right: " + where(), holdUntil(key(Canvas.RIGHT), () -> x() > x0 + 4));
        assertEquals("and faces right", 1, g.facing);
        int xl = x();
        assertTrue("left moves left: " + where(), holdUntil(key(Canvas.LEFT), () -> x() < xl - 4));
        assertEquals("left turns left", 0, g.facing);
        int yu = y();
        assertTrue("up moves up: " + where(), holdUntil(key(Canvas.UP), () -> y() < yu - 4));
        int yd = y();
        assertTrue("down moves down: " + where(), holdUntil(key(Canvas.DOWN), () -> y() > yd + 4));
        // keypad 6 walks right in a pose of its own (diagonal / strafe poses are 4..15)
        int x6 = x();
        assertTrue("keypad 6 moves right: " + where(), holdUntil('6', () -> x() > x6 + 4));
        assertTrue("keypad 6 poses: " + where(), g.facing > 3);
        // the outer wall (column 0, x 0..7) stops the hero
        assertTrue("to the wall: " + where(), holdUntil(key(Canvas.LEFT), () -> x() < 16));
        int xs = x();
        hold(key(Canvas.LEFT), 600);
        assertEquals("the wall blocks: " + where(), xs, x());
        assertTrue(xs >= 8);
        // the camera keeps the hero in the 128x116 view
        int cx = g.cameraX;
        assertTrue("camera follows right: " + g.cameraX + " " + where(), holdUntil(key(Canvas.RIGHT), () -> g.cameraX > cx + 8));
        assertTrue("hero in view", x() >= g.cameraX && x() < g.cameraX + 128 && y() >= g.cameraY && y() < g.cameraY + 130);
    }

    @Test
    public void a2FireAndMeleeAmmoSpentReloadedHitsKillWallsStop() throws Exception {
        takePistol();
        assertEquals("a full clip", 6, g.ammo);
        tap(FIRE);
        is("a shot spends a round", 5, () -> g.ammo);

        // shots at an enemy in front hurt it and kill it
        killEnemy1();

        // reload: rounds in stock and a clip not full, the interact key with nothing in front
        g.skillLevels[4] = 12;
        g.ammo = 1;
        place(60, 180, 0);
        tapUntil("reloaded", INTERACT, () -> g.ammo == 6);
        assertEquals("from the stock", 7, g.skillLevels[4]);

        // mistake: firing with an empty clip and no stock does nothing
        g.skillLevels[4] = 0;
        g.ammo = 0;
        Thread.sleep(100);
        tap(FIRE);
        Thread.sleep(300);
        assertEquals("no shot state", 0, g.state);
        assertEquals(0, g.ammo);
    }

    @Test
    public void a4ChooseWeaponsCycleHoldForOverlayAmmoType() throws Exception {
        takePistol();
        // two melee weapons from the containers (24,60: item 22; the switch at 230,100: item 21)
        take(24, 84, 3, Canvas.UP, 33, 1);
        is("second melee weapon in hand", 1, () -> g.currentAnim);
        take(230, 124, 3, Canvas.UP, 33, 0);
        // the special weapon (24,176) next to the pistol
        take(48, 180, 0, Canvas.LEFT, 20, 3);
        tap(MELEE);
        until("melee key picks a melee weapon", () -> g.currentAnim >= 0 && g.currentAnim <= 2);
        int m = g.currentAnim;
        tapUntil("and cycles", MELEE, () -> g.currentAnim != m && g.currentAnim >= 0 && g.currentAnim <= 2);
        tap(SPECIAL);
        until("special key picks a special weapon", () -> g.currentAnim >= 3);
        int sp = g.currentAnim;
        tapUntil("and cycles", SPECIAL, () -> g.currentAnim != sp && g.currentAnim >= 3);
        // holding the melee key opens the quick-select overlay; down picks, left soft key closes
        GameHarness.down(MELEE);
        is("melee overlay", 62, () -> g.mode);
        GameHarness.up(MELEE);
        Thread.sleep(600);
        assertEquals("the overlay stays while the player chooses", 62, g.mode);
        int before = g.currentAnim;
        quick(key(Canvas.DOWN));
        until("down moves the choice", () -> g.currentAnim != before);
        int chosen = g.currentAnim;
        quick(GameHarness.SOFT_LEFT);
        is("closed", 50, () -> g.mode);
        assertEquals("the chosen weapon is in hand", chosen, g.currentAnim);
        GameHarness.down(SPECIAL);
        is("special overlay", 63, () -> g.mode);
        GameHarness.up(SPECIAL);
        Thread.sleep(300);
        for (int i = 0; i < 8 && g.currentAnim != 4; i++) {
            quick(key(Canvas.DOWN));
        }
        quick(GameHarness.SOFT_LEFT);
        is("closed", 50, () -> g.mode);
        assertEquals("pistol chosen", 4, g.currentAnim);
        // the ammo-type key swaps the clip to the next type with stock
        g.skillLevels[5] = 10;
        int type = g.activeSkill;
        tap(AMMO_TYPE);
        is("next ammo type", type + 1, () -> g.activeSkill);
        tap(AMMO_TYPE);
        is("back to the first type (the third has none)", type, () -> g.activeSkill);
    }

    @Test
    public void a2WallsStopShots() throws Exception {
        takePistol();
        // hero west of the wall of column 12 (x 96..103, rows 7..15), an enemy east of it
        short[] e = g.level.entities[enemyRow(1)];
        e[2] = 130;
        e[3] = 100;
        place(80, 100, 1);
        int hp = e[5];
        for (int i = 0; i < 3; i++) {
            tap(FIRE);
            Thread.sleep(200);
        }
        until("shots left the gun", () -> g.ammo < 6);
        Thread.sleep(500);
        assertEquals("the wall stopped them", hp, e[5]);
    }

    static final int RED = 0xff0000;
    static final int BLUE = 0x0000ff;

    @Test
    public void a5MedkitAndRefillHealthAndEnergyOnTheHud() throws Exception {
        // a medkit lies at 70,120: walk to it, pick it up
        place(50, 124, 1);
        walkToKind(key(Canvas.RIGHT), 0);
        int kits = g.attackCount;
        tapUntil("medkit taken", INTERACT, () -> g.attackCount == kits + 1);
        g.health = 40;
        is("HUD health bar: 40 of 100 on 32 px", 12, () -> bar(RED));
        tap(MEDKIT);
        is("a medkit heals 70 (up to the maximum)", g.maxHealth, () -> g.health);
        assertEquals(kits, g.attackCount);
        is("HUD health bar full", 32, () -> bar(RED));
        // mistake: the medkit key with full health (or none left) does nothing
        tap(MEDKIT);
        assertEquals(kits, g.attackCount);
        // refill: a charge turns into energy for a melee weapon (the interact key, nothing in front)
        take(24, 84, 3, Canvas.UP, 33, 1);
        is("a melee weapon in hand", 1, () -> g.currentAnim);
        g.charges = 1;
        g.energy = 10;
        place(60, 180, 1);
        is("HUD energy bar 10 of 100", 3, () -> bar(BLUE));
        tapUntil("refilled", INTERACT, () -> g.energy == 80);
        assertEquals("one charge spent", 0, g.charges);
        is("HUD energy bar", 80 * 32 / 100, () -> bar(BLUE));
    }

    @Test
    public void a3InteractPickUpMoneyDoorsSwitch() throws Exception {
        // money: the collectible (150,40) is worth 30 coins, the gold (200,120) 25 gold
        place(130, 44, 1);
        walkToKind(key(Canvas.RIGHT), 46);
        int coins = g.coins;
        int[] popup = new int[1];
        assertTrue("coins", holdUntil(INTERACT, () -> {
            boolean taken = g.coins == coins + 30;
            popup[0] = g.attackTimer;
            return taken;
        }));
        assertEquals("a coin find shows its hint line, no popup text", 0, popup[0]);
        place(180, 124, 1);
        walkToKind(key(Canvas.RIGHT), 30);
        int gold = g.gold;
        tapUntil("gold", INTERACT, () -> g.gold == gold + 25);
        // the door in row 16 (168,136) is closed and stays shut until its switch is used
        int door = objectOfKindAt(76, 168, 136);
        place(164, 164, 3);
        hold(key(Canvas.UP), 700);
        assertTrue("the closed door blocks: " + where(), y() > 136);
        assertEquals(0, g.objects[door][2]);
        // the switch (230,100) gives a weapon and marks itself used
        place(230, 124, 3);
        walkToKind(key(Canvas.UP), 33);
        tapUntil("switch used", INTERACT, () -> g.objects[9][6] == -50);
        dismiss();
        assertEquals("switch used", -111, g.objects[9][9]);
        // from above, the side of the switch: facing left over the door, then down
        place(164, 120, 0);
        assertTrue("and lets the hero through: " + where(), holdUntil(key(Canvas.DOWN), () -> {
            GameHarness.calm();
            return y() > 150;
        }));
        // the door in row 11 (52,96) opens when bumped
        int bump = objectOfKindAt(76, 52, 96);
        place(52, 124, 3);
        assertTrue("the hero walked through: " + where(), holdUntil(key(Canvas.UP), () -> y() < 86));
        assertTrue("bump door opened: " + g.objects[bump][2], g.objects[bump][2] == 6 || g.objects[bump][2] == 5);
    }

    static int objectOfKindAt(int kind, int ox, int oy) {
        for (int i = 0; i < g.entryCount; i++) {
            if (g.objects[i][4] == kind && g.objects[i][0] == ox && g.objects[i][1] == oy) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void a7BuyAtStationAndVendingPaidAndRefused() throws Exception {
        // upgrade station (140,70), paid in coins: row 0 costs 80, row 2 costs 20
        g.coins = 30;
        place(140, 95, 3);
        walkToKind(key(Canvas.UP), 33);
        tapUntil("upgrade station", INTERACT, () -> g.mode == 73);
        quick(key(Canvas.FIRE));
        is("an upgrade row", 88, () -> g.mode);
        // the price figure shows on the screen in light text, right of its label (drawn from x 75, row hintX)
        int priceX = 75 + g.stringWidth(GameHarness.text(354));
        until("the price figure right of " + priceX, () -> litSpan(priceX, g.hintX)[1] >= 0);
        quick(key(Canvas.FIRE));
        is("too few coins: refused", 216, () -> g.dialogId2);
        assertEquals(30, g.coins);
        quick(GameHarness.SOFT_RIGHT);
        is("back to the rows", 73, () -> g.mode);
        quick(key(Canvas.DOWN));
        quick(key(Canvas.DOWN));
        quick(key(Canvas.FIRE));
        is("row 2's price", 20, () -> g.cash);
        quick(key(Canvas.FIRE));
        is("paid", 10, () -> g.coins);
        assertTrue("the upgrade is owned", g.eventFlags[6]);
        dismiss();
        // vending machine (140,110), paid in gold; its first use shows the tutorial popup
        g.gold = 25;
        place(140, 135, 3);
        walkToKind(key(Canvas.UP), 29);
        tapUntil("first-use tutorial popup", INTERACT, () -> g.mode == 112);
        quick(GameHarness.SOFT_LEFT);
        is("vending machine", 74, () -> g.mode);
        // the gold line (drawn right of the middle, rows 20..29) stands whole on the screen; its
        // first and last glyphs leave a blank column outside
        int goldWidth = g.stringWidth(GameHarness.text(352) + g.gold);
        until("the gold line whole, " + goldWidth + " wide", () -> {
            int[] span = litSpan(64, 20);
            return span[1] - span[0] + 1 >= goldWidth - 2;
        });
        int kits = g.attackCount;
        quick(key(Canvas.FIRE));
        is("an item", 89, () -> g.mode);
        quick(key(Canvas.FIRE));
        is("a medkit for 10 gold", 15, () -> g.gold);
        assertEquals(kits + 1, g.attackCount);
        quick(GameHarness.SOFT_RIGHT);
        is("back to the items", 74, () -> g.mode);
        for (int i = 0; i < 8; i++) {
            quick(key(Canvas.DOWN));
        }
        quick(key(Canvas.FIRE));
        until("a dearer item", () -> g.cash > 15);
        quick(key(Canvas.FIRE));
        is("too little gold: refused", 217, () -> g.dialogId2);
        assertEquals(15, g.gold);
        quick(GameHarness.SOFT_RIGHT);
        is("back to the items", 74, () -> g.mode);
        // leaving the machine with a thumb's press of the back key returns to play, not on to pause
        GameHarness.down(GameHarness.SOFT_RIGHT);
        Thread.sleep(150);
        GameHarness.up(GameHarness.SOFT_RIGHT);
        is("back in play", 50, () -> g.mode);
        Thread.sleep(400);
        assertEquals("and stays there", 50, g.mode);
    }

    @Test
    public void a8LootABodyWithTheInteractKey() throws Exception {
        // enemy id 1 carries 10 gold: kill it, stand on the body, facing along it
        takePistol();
        short[] e = killEnemy1();
        for (int dx = 10; dx <= 40 && e[10] != -1; dx += 5) {
            place(e[2] + 20 - dx, e[3], 1);
            GameHarness.waitFor(() -> e[10] == -1, 1500);
        }
        assertEquals("the body in front is the loot target: " + where(), -1, e[10]);
        int gold = g.gold;
        tapUntil("the first press opens the body", INTERACT, () -> e[10] == -2);
        tapUntil("the second press takes its gold", INTERACT, () -> e[10] == -3);
        assertEquals("its gold", gold + 10, g.gold);
    }

    @Test
    public void a9MessagesAndHintsComeAndGo() throws Exception {
        // the zone at 120,56 (64 px wide) shows message title 2 / text 7 and hint 102
        g.hintId = -1;
        place(140, 90, 3);
        until("message comes up", () -> g.paused);
        assertEquals(2, g.dialogId);
        assertEquals(7, g.dialogArg);
        assertEquals("the zone's hint", 102, g.hintId);
        until("message goes", () -> !g.paused);
        // a zone fires once
        place(140, 90, 3);
        Thread.sleep(500);
        assertFalse(g.paused);
        // the energy hint: low energy with a charge left
        g.hintId = -1;
        g.energyHintShown = false;
        g.charges = 1;
        g.energy = 5;
        is("energy hint", 94, () -> g.hintId);
    }

    @Test
    public void a6GroupComesInWhenTheHeroWalksOverItsTrigger() throws Exception {
        // group 0's bar (96,96, 64 px) reaches into the gap of row 13 at x 152..160: walk up it
        final int first = g.level.findIndexById(g.level.attrs[0][6]);
        assertTrue("the group waits", g.level.attrs[0][3] != 2 && g.level.entities[first][33] != 0);
        place(156, 125, 3);
        assertTrue("crossing the bar brings the group in: " + where(), holdUntil(key(Canvas.UP),
                () -> g.level.attrs[0][3] == 2 && g.level.entities[first][33] == 0));
    }

    @Test
    public void b1EnemiesComeAndHurtTheHero() throws Exception {
        // enemy id 0 (kind 0) hurts the hero who keeps standing beside it
        short[] e = g.level.entities[enemyRow(0)];
        shielded = false;
        Thread.sleep(400);
        g.climbState = 0;
        g.facingRight = false;
        g.health = g.maxHealth;
        long end = System.currentTimeMillis() + 2 * LIMIT;
        // beside it on each side in turn, a second each, whichever way it faces
        int[][] sides = {{16, 16}, {-16, 16}, {0, 24}, {0, -8}};
        for (int k = 0; g.health == g.maxHealth && System.currentTimeMillis() < end; k++) {
            g.playerX = (e[2] + sides[k / 10 % 4][0]) << 8;
            g.playerY = (e[3] + sides[k / 10 % 4][1]) << 8;
            Thread.sleep(100);
        }
        shielded = true;
        assertTrue("an enemy hurt the hero: " + where(), g.health < g.maxHealth);
    }

    @Test
    public void c1CarryAnItemWithTheThirdMeleeWeaponAndPutItDown() throws Exception {
        // the container at 72,60 holds the third melee weapon (item 23)
        take(72, 84, 3, Canvas.UP, 33, 2);
        is("third melee weapon in hand", 2, () -> g.currentAnim);
        // facing the charge that lies at 52,72, the weapon locks onto it
        final int item = objectOfKindAt(1, 52, 72);
        g.energy = 100;
        place(80, 78, 0);
        until("the item is locked on: " + g.currentTargetId, () -> g.carrying && g.currentTargetId == item);
        // fire lifts it: the hero holds it and walks with it
        tapUntil("lifted", FIRE, () -> g.state == 13);
        assertEquals("held", 4, g.objects[item][2]);
        hold(key(Canvas.RIGHT), 300);
        // the put-down key lays it where the hero stands
        tapUntil("put down", PUT_DOWN, () -> g.state == 0);
        assertEquals("lying again", 0, g.objects[item][2]);
        assertEquals("at the hero's place", x(), g.objects[item][0]);
        assertEquals(y(), g.objects[item][1]);
        assertTrue("away from where it lay", x() > 60);
    }

    /** Keeps the two enemies 50 px in front of the hero (an idle enemy goes back to its one waypoint: that moves with it). */
    static void stand(int[] rows) {
        for (int k = 0; k < 2; k++) {
            short[] e = g.level.entities[rows[k]];
            short[] home = EnemyAi.directionTable[e[17]];
            e[2] = home[0] = 110;
            e[3] = home[1] = (short) (156 + 22 * k);
        }
    }

    @Test
    public void c2LockOntoEnemiesAndCycleTheLock() throws Exception {
        // a weapon that locks onto enemies (the third melee weapon locks onto items instead)
        take(24, 84, 3, Canvas.UP, 33, 1);
        is("a melee weapon in hand", 1, () -> g.currentAnim);
        // two live enemies (not id 7, which raises the alarm) stand 50 px in front of the hero
        final int[] rows = new int[2];
        int found = 0;
        for (int i = 0; i < g.itemTotal && found < 2; i++) {
            short[] e = g.level.entities[i];
            if (e[5] > 0 && e[33] == 0 && e[17] != 7) {
                rows[found++] = i;
            }
        }
        assertEquals("two enemies", 2, found);
        place(60, 168, 1);
        until("the lock takes one of them", () -> {
            stand(rows);
            return g.carrying && g.isAdjacent && (g.lastTarget2 == rows[0] || g.lastTarget2 == rows[1]);
        });
        final int other = g.lastTarget2 == rows[0] ? rows[1] : rows[0];
        GameHarness.down(CYCLE_LOCK);
        boolean moved = GameHarness.waitFor(() -> {
            stand(rows);
            return g.carrying && g.lastTarget2 == other;
        }, LIMIT);
        GameHarness.up(CYCLE_LOCK);
        assertTrue("the cycle key moves the lock to the other enemy: " + where(), moved);
    }

    @Test
    public void c3TeleportPadsSendTheHeroToTheirPairs() throws Exception {
        // pad 1 (210,10) in the top room sends the hero to 160,20, right of pad 0
        place(220, 20, 0);
        assertTrue("pad 1 sends the hero: " + where(), holdUntil(key(Canvas.LEFT), () -> g.mode != 50 || x() <= 170));
        is("the transition ends", 50, () -> g.mode);
        assertEquals(160, x());
        assertEquals(20, y());
        // pad 0 (120,10) sends him on to 60,150 beside the start
        Thread.sleep(200);
        assertTrue("pad 0 sends the hero: " + where(), holdUntil(key(Canvas.LEFT), () -> g.mode != 50 || y() > 100));
        is("the transition ends again", 50, () -> g.mode);
        assertEquals(60, x());
        assertEquals(150, y());
    }
}
