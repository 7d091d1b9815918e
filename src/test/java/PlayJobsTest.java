import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 8: the jobs a player has inside a stage, played through the real MIDlet on stage 1 of
 * the packs (tools/packs/levels/stage1.txt). One game for the whole class, so the tests run in
 * name order and each starts by putting the hero where its job is.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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

    @BeforeClass
    public static void newGame() throws Exception {
        g = GameHarness.start();
        for (int i = 0; i < 400 && g.mode != 50; i++) {
            int m = g.mode;
            if (m == -3 || m == -2) {
                GameHarness.press(GameHarness.SOFT_LEFT);
            } else if (m == -1) {
                GameHarness.press(GameHarness.KEY5);
            } else if (m == 0) {
                // the cursor starts on New game when there is no saved game
                GameHarness.press(g.menuItem == 52 ? GameHarness.SOFT_LEFT : key(Canvas.DOWN));
            } else {
                Thread.sleep(50);
            }
        }
        assertEquals("a new game reaches the stage", 50, g.mode);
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

    /** Closes the info popups the stage opens (first pickup 119, tutorial 112, alarm 118). */
    static void dismiss() throws Exception {
        for (int i = 0; i < 10 && g.mode != 50; i++) {
            GameHarness.press(GameHarness.SOFT_LEFT);
        }
    }

    /** Holds a key for ms, closing popups on the way; the hero keeps walking after them. */
    static void hold(int code, long ms) throws Exception {
        GameHarness.down(code);
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            if (g.mode != 50 && g.mode != 62 && g.mode != 63) {
                GameHarness.up(code);
                dismiss();
                GameHarness.down(code);
            }
        }
        GameHarness.up(code);
        Thread.sleep(100);
        if (g.mode != 62 && g.mode != 63) {
            dismiss();
        }
    }

    /** A tap: a few frames (a hold of more than five frames opens the weapon overlays). */
    static void tap(int code) throws Exception {
        GameHarness.down(code);
        Thread.sleep(50);
        GameHarness.up(code);
        Thread.sleep(200);
    }

    /** Puts the hero at a point (pixels) facing dir, the way a checkpoint start does. */
    static void place(int px, int py, int dir) throws Exception {
        Thread.sleep(60);
        // a hero the enemies killed during an earlier job is brought back by game over's Continue
        if (g.state == 4) {
            GameHarness.waitFor(new GameHarness.Condition() {
                public boolean holds() {
                    return g.mode == 70;
                }
            }, 5000);
        }
        if (g.mode == 70) {
            GameHarness.press(GameHarness.SOFT_LEFT);
            GameHarness.waitFor(new GameHarness.Condition() {
                public boolean holds() {
                    return g.mode == 50;
                }
            }, 5000);
        }
        g.playerX = px << 8;
        g.playerY = py << 8;
        g.facing = (byte) dir;
        // the enemies roam and hit the hero between the jobs: each job starts him healed
        g.health = g.maxHealth;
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
        GameHarness.down(code);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return g.lastTile == kind;
            }
        }, 3000);
        GameHarness.up(code);
        Thread.sleep(200);
        assertEquals("touching kind " + kind + ": " + where(), kind, g.lastTile);
    }

    /** A short tap: one or two frames, as a thumb gives it. */
    static void quick(int code) throws Exception {
        GameHarness.down(code);
        Thread.sleep(40);
        GameHarness.up(code);
        Thread.sleep(250);
    }

    /** Taps the interact key (again, if a busy frame swallowed it) until the condition holds. */
    static void interact(GameHarness.Condition done) throws Exception {
        for (int i = 0; i < 3 && !done.holds(); i++) {
            tap(INTERACT);
            GameHarness.waitFor(done, 600);
        }
    }

    static int objectOfKind(int kind) {
        for (int i = 0; i < g.entryCount; i++) {
            if (g.objects[i][4] == kind) {
                return i;
            }
        }
        return -1;
    }

    /** What the emulator shows, as an AWT image. */
    static java.awt.image.BufferedImage screen() {
        org.microemu.device.j2se.J2SEMutableImage shown = (org.microemu.device.j2se.J2SEMutableImage)
                ((org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        java.awt.image.BufferedImage copy = new java.awt.image.BufferedImage(shown.getWidth(), shown.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(shown.getImage(), 0, 0, null);
        return copy;
    }

    /** Width of the run of one colour on a HUD row, from x 15 (the bars' left end). */
    static int bar(int colour) throws Exception {
        Thread.sleep(150);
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

    /** The bar's width once the HUD shows it (a popup or a hit flash may hide it a moment). */
    static int barOf(int colour, int width) throws Exception {
        int w = bar(colour);
        for (int i = 0; i < 12 && w != width; i++) {
            w = bar(colour);
        }
        return w;
    }

    static String where() {
        return "hero " + x() + "," + y() + " facing " + g.facing + " state " + g.state + " mode " + g.mode + " stage " + g.stage;
    }

    /** The colour the screen shows at a world point (the canvas lies below the emulator's 22-pixel status bar). */
    static int colourAt(int wx, int wy) {
        return screen().getRGB(wx - g.cameraX, wy - g.cameraY + 22) & 0xffffff;
    }

    @Test
    public void a0StageStartShowsTheHeroAndThePickupsOnTheFloor() throws Exception {
        Thread.sleep(300);
        // before any key: the hero (blue, drawn above his feet) and the ammo pickup at 24,140 (green)
        assertEquals("the hero stands drawn", 0x3070d0, colourAt(x(), y() - 9));
        assertEquals("the pickup lies drawn", 0x40a050, colourAt(24, 140 - 8));
        assertEquals("no reward line before any reward", -1, g.coinCount);
    }

    @Test
    public void a1MoveFourWaysAndKeypadWallsBlockCameraFollows() throws Exception {
        int x0 = x();
        int y0 = y();
        hold(key(Canvas.RIGHT), 300);
        assertTrue("right moves right: " + where(), x() > x0);
        assertEquals("and faces right", 1, g.facing);
        int xl = x();
        hold(key(Canvas.LEFT), 300);
        assertEquals("left turns left", 0, g.facing);
        assertTrue("left moves left: " + where(), x() < xl);
        int yu = y();
        hold(key(Canvas.UP), 400);
        assertTrue("up moves up: " + where(), y() < yu);
        int yd = y();
        hold(key(Canvas.DOWN), 500);
        assertTrue("down moves down: " + where(), y() > yd);
        // keypad 6 walks right in a pose of its own (diagonal / strafe poses are 4..15)
        int x6 = x();
        hold('6', 400);
        assertTrue("keypad 6 poses: " + where(), g.facing > 3);
        assertTrue("keypad 6 moves right: " + where(), x() > x6);
        // the outer wall (column 0) stops the hero
        hold(key(Canvas.LEFT), 4000);
        int xs = x();
        hold(key(Canvas.LEFT), 600);
        assertEquals("the wall blocks: " + where(), xs, x());
        assertTrue(xs >= 8);
        // the camera keeps the hero in the 128x116 view
        int cx = g.cameraX;
        hold(key(Canvas.RIGHT), 6000);
        assertTrue("camera follows right: " + g.cameraX + " " + where(), g.cameraX > cx);
        assertTrue("hero in view", x() >= g.cameraX && x() < g.cameraX + 128 && y() >= g.cameraY && y() < g.cameraY + 130);
    }

    @Test
    public void a2FireAndMeleeAmmoSpentReloadedHitsKillWallsStop() throws Exception {
        // the pistol lies on the way right from the start (120,164): walk to it, pick it up
        place(48, 162, 1);
        walkToKind(key(Canvas.RIGHT), 24);
        tap(INTERACT);
        assertEquals("first pickup shows its info", 119, g.mode);
        dismiss();
        assertEquals("pistol in hand", 4, g.currentAnim);
        assertEquals("a full clip", 6, g.ammo);
        tap(FIRE);
        Thread.sleep(300);
        assertEquals("a shot spends a round", 5, g.ammo);

        // shots at an enemy in front hurt it and kill it (the hero keeps it 35 px ahead)
        int r = enemyRow(1);
        short[] e = g.level.entities[r];
        e[2] = 200;
        e[3] = 178;
        int shots = 0;
        while (e[5] > 0 && shots++ < 16) {
            if (g.ammo == 0) {
                g.ammo = 6;
            }
            place(e[2] - 35, e[3], 1);
            tap(FIRE);
            Thread.sleep(200);
        }
        assertTrue("shots hurt and kill the enemy: hp " + e[5] + " after " + shots, e[5] <= 0);
        assertEquals("dead", 0, e[4]);

        // reload: rounds in stock and a clip not full, the interact key with nothing in front
        g.skillLevels[4] = 12;
        g.ammo = 1;
        place(60, 180, 0);
        tap(INTERACT);
        assertTrue("reloaded: " + g.ammo, GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return g.ammo == 6;
            }
        }, 2000));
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
        // two melee weapons from the containers (24,60: item 22; the switch at 230,100: item 21)
        place(24, 84, 3);
        walkToKind(key(Canvas.UP), 33);
        tap(INTERACT);
        dismiss();
        assertEquals("second melee weapon in hand", 1, g.currentAnim);
        if (!g.flags[0]) {
            place(230, 124, 3);
            walkToKind(key(Canvas.UP), 33);
            tap(INTERACT);
            dismiss();
        }
        assertTrue("first melee weapon owned (the switch holds it)", g.flags[0]);
        // the special weapon (24,176) next to the pistol
        place(48, 180, 0);
        walkToKind(key(Canvas.LEFT), 20);
        tap(INTERACT);
        dismiss();
        assertTrue(g.flags[3] && g.flags[4]);
        tap(MELEE);
        int m = g.currentAnim;
        assertTrue("melee key picks a melee weapon: " + m, m >= 0 && m <= 2);
        tap(MELEE);
        assertTrue("and cycles: " + m + " -> " + g.currentAnim + " " + where() + " cd " + g.cooldown + " flags " + g.flags[0] + g.flags[1] + g.flags[2], g.currentAnim != m && g.currentAnim <= 2);
        tap(SPECIAL);
        int sp = g.currentAnim;
        assertTrue("special key picks a special weapon: " + sp, sp >= 3);
        tap(SPECIAL);
        assertTrue("and cycles", g.currentAnim != sp && g.currentAnim >= 3);
        // holding the melee key opens the quick-select overlay; down picks, left soft key closes
        GameHarness.down(MELEE);
        assertTrue("melee overlay", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return g.mode == 62;
            }
        }, 2000));
        GameHarness.up(MELEE);
        Thread.sleep(600);
        assertEquals("the overlay stays while the player chooses", 62, g.mode);
        int before = g.currentAnim;
        quick(key(Canvas.DOWN));
        assertTrue("down moves the choice", g.currentAnim != before);
        int chosen = g.currentAnim;
        quick(GameHarness.SOFT_LEFT);
        Thread.sleep(200);
        assertEquals(50, g.mode);
        assertEquals("the chosen weapon is in hand", chosen, g.currentAnim);
        GameHarness.down(SPECIAL);
        assertTrue("special overlay", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return g.mode == 63;
            }
        }, 2000));
        GameHarness.up(SPECIAL);
        Thread.sleep(300);
        for (int i = 0; i < 8 && g.currentAnim != 4; i++) {
            quick(key(Canvas.DOWN));
        }
        quick(GameHarness.SOFT_LEFT);
        Thread.sleep(200);
        assertEquals(50, g.mode);
        assertEquals("pistol chosen", 4, g.currentAnim);
        // the ammo-type key swaps the clip to the next type with stock
        g.skillLevels[5] = 10;
        int type = g.activeSkill;
        tap(AMMO_TYPE);
        assertEquals("next ammo type", type + 1, g.activeSkill);
        tap(AMMO_TYPE);
        assertEquals("back to the first type (the third has none)", type, g.activeSkill);
    }

    @Test
    public void a2WallsStopShots() throws Exception {
        // hero west of the wall of column 12 (x 96..103, rows 7..15), an enemy east of it
        int r = enemyRow(1);
        short[] e = g.level.entities[r];
        e[2] = 130;
        e[3] = 100;
        place(80, 100, 1);
        g.ammo = 6;
        int hp = e[5];
        for (int i = 0; i < 3; i++) {
            tap(FIRE);
            Thread.sleep(200);
        }
        assertTrue("shots left the gun: " + g.ammo, g.ammo < 6);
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
        tap(INTERACT);
        assertEquals("medkit taken", kits + 1, g.attackCount);
        g.health = 40;
        assertEquals("HUD health bar: 40 of 100 on 32 px", 12, barOf(RED, 12));
        tap(MEDKIT);
        assertEquals("a medkit heals 70 (up to the maximum)", g.maxHealth, g.health);
        assertEquals(kits, g.attackCount);
        assertEquals("HUD health bar full", 32, barOf(RED, 32));
        // mistake: the medkit key with full health (or none left) does nothing
        tap(MEDKIT);
        assertEquals(kits, g.attackCount);
        // refill: a charge turns into energy for a melee weapon (the interact key, nothing in front)
        g.charges = 1;
        int charges = 0;
        tap(MELEE);
        assertTrue(g.currentAnim >= 0 && g.currentAnim <= 2);
        g.energy = 10;
        place(60, 180, 1);
        assertEquals("HUD energy bar 10 of 100: " + g.energy + " " + where(), 3, barOf(BLUE, 3));
        tap(INTERACT);
        assertTrue("refilled", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return g.energy == 80;
            }
        }, 2000));
        assertEquals("one charge spent", charges, g.charges);
        assertEquals("HUD energy bar", 80 * 32 / 100, barOf(BLUE, 80 * 32 / 100));
    }

    @Test
    public void a3InteractPickUpMoneyDoorsSwitch() throws Exception {
        // money: the collectible (150,40) is worth 30 coins, the gold (200,120) 25 gold
        place(130, 44, 1);
        walkToKind(key(Canvas.RIGHT), 46);
        int coins = g.coins;
        tap(INTERACT);
        assertEquals("coins", coins + 30, g.coins);
        place(180, 124, 1);
        walkToKind(key(Canvas.RIGHT), 30);
        int gold = g.gold;
        tap(INTERACT);
        assertEquals("gold", gold + 25, g.gold);
        // the door in row 16 (168,136) is closed and stays shut until its switch is used
        int door = objectOfKindAt(76, 168, 136);
        place(164, 164, 3);
        hold(key(Canvas.UP), 700);
        assertTrue("the closed door blocks: " + where(), y() > 136);
        assertEquals(0, g.objects[door][2]);
        // the switch (230,100) gives a weapon and marks itself used
        int sw = 9;
        if (g.objects[sw][6] != -50) {
            place(230, 124, 3);
            walkToKind(key(Canvas.UP), 33);
            interact(new GameHarness.Condition() {
                public boolean holds() {
                    return g.objects[9][6] == -50;
                }
            });
            dismiss();
        }
        assertEquals("switch used", -111, g.objects[sw][9]);
        // from above, the side of the switch: facing left over the door, then down
        place(164, 120, 0);
        GameHarness.down(key(Canvas.DOWN));
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                GameHarness.calm();
                return y() > 150;
            }
        }, 3000);
        GameHarness.up(key(Canvas.DOWN));
        Thread.sleep(150);
        assertTrue("and lets the hero through: " + where(), y() > 144);
        // the door in row 11 (52,96) opens when bumped
        int bump = objectOfKindAt(76, 52, 96);
        place(52, 124, 3);
        GameHarness.down(key(Canvas.UP));
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return y() < 86;
            }
        }, 3000);
        GameHarness.up(key(Canvas.UP));
        Thread.sleep(150);
        assertTrue("bump door opened: " + g.objects[bump][2] + " " + where(), g.objects[bump][2] == 6 || g.objects[bump][2] == 5);
        assertTrue("the hero walked through: " + where(), y() < 88);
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
        tap(INTERACT);
        assertEquals("upgrade station", 73, g.mode);
        quick(key(Canvas.FIRE));
        assertEquals(88, g.mode);
        quick(key(Canvas.FIRE));
        assertEquals("too few coins: refused", 216, g.dialogId2);
        assertEquals(30, g.coins);
        quick(GameHarness.SOFT_RIGHT);
        assertEquals(73, g.mode);
        quick(key(Canvas.DOWN));
        quick(key(Canvas.DOWN));
        quick(key(Canvas.FIRE));
        assertEquals(20, g.cash);
        quick(key(Canvas.FIRE));
        assertEquals("paid", 10, g.coins);
        assertTrue("the upgrade is owned", g.eventFlags[6]);
        dismiss();
        // vending machine (140,110), paid in gold; its first use shows the tutorial popup
        g.gold = 25;
        place(140, 135, 3);
        walkToKind(key(Canvas.UP), 29);
        tap(INTERACT);
        assertEquals("first-use tutorial popup", 112, g.mode);
        quick(GameHarness.SOFT_LEFT);
        assertEquals("vending machine", 74, g.mode);
        int kits = g.attackCount;
        quick(key(Canvas.FIRE));
        assertEquals(89, g.mode);
        quick(key(Canvas.FIRE));
        assertEquals("a medkit for 10 gold", 15, g.gold);
        assertEquals(kits + 1, g.attackCount);
        quick(GameHarness.SOFT_RIGHT);
        for (int i = 0; i < 8; i++) {
            quick(key(Canvas.DOWN));
        }
        quick(key(Canvas.FIRE));
        assertTrue("a dearer item", g.cash > 15);
        quick(key(Canvas.FIRE));
        assertEquals("too little gold: refused", 217, g.dialogId2);
        assertEquals(15, g.gold);
        quick(GameHarness.SOFT_RIGHT);
        // leaving the machine with a thumb's press of the back key returns to play, not on to pause
        GameHarness.down(GameHarness.SOFT_RIGHT);
        Thread.sleep(150);
        GameHarness.up(GameHarness.SOFT_RIGHT);
        Thread.sleep(200);
        assertEquals("back in play", 50, g.mode);
    }

    @Test
    public void a8LootABodyWithTheInteractKey() throws Exception {
        // enemy id 1 (killed in a2) carries 10 gold: stand on the body, facing along it
        final short[] e = g.level.entities[enemyRow(1)];
        assertEquals("the body lies there", 0, e[4]);
        for (int dx = 10; dx <= 40 && e[10] != -1; dx += 5) {
            place(e[2] + 20 - dx, e[3], 1);
            GameHarness.waitFor(new GameHarness.Condition() {
                public boolean holds() {
                    return e[10] == -1;
                }
            }, 400);
        }
        assertEquals("the body in front is the loot target: " + where(), -1, e[10]);
        int gold = g.gold;
        interact(new GameHarness.Condition() {
            public boolean holds() {
                return e[10] == -2;
            }
        });
        assertEquals("the first press opens the body", -2, e[10]);
        interact(new GameHarness.Condition() {
            public boolean holds() {
                return e[10] == -3;
            }
        });
        assertEquals("the second press takes its gold", gold + 10, g.gold);
        assertEquals("and leaves it empty", -3, e[10]);
        dismiss();
    }

    @Test
    public void a9MessagesAndHintsComeAndGo() throws Exception {
        // the zone at 120,56 (64 px wide) shows message title 2 / text 7 and hint 102
        g.hintId = -1;
        place(140, 90, 3);
        assertTrue("message comes up", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return g.paused;
            }
        }, 3000));
        assertEquals(2, g.dialogId);
        assertEquals(7, g.dialogArg);
        assertEquals("the zone's hint", 102, g.hintId);
        assertTrue("message goes", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return !g.paused;
            }
        }, 8000));
        // a zone fires once
        place(140, 90, 3);
        Thread.sleep(500);
        assertFalse(g.paused);
        // the energy hint: low energy with a charge left
        g.hintId = -1;
        g.energyHintShown = false;
        g.charges = 1;
        g.energy = 5;
        assertTrue("energy hint", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return g.hintId == 94;
            }
        }, 2000));
        tap(MEDKIT);
    }

    @Test
    public void a6GroupComesInWhenTheHeroWalksOverItsTrigger() throws Exception {
        // group 0's bar (96,96, 64 px) reaches into the gap of row 13 at x 152..160: walk up it
        final int first = g.level.findIndexById(g.level.attrs[0][6]);
        assertTrue("the group waits", g.level.attrs[0][3] != 2 && g.level.entities[first][33] != 0);
        place(156, 125, 3);
        GameHarness.down(key(Canvas.UP));
        boolean in = GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return g.level.attrs[0][3] == 2 && g.level.entities[first][33] == 0;
            }
        }, 3000);
        GameHarness.up(key(Canvas.UP));
        assertTrue("crossing the bar brings the group in: " + where(), in);
        dismiss();
    }

    @Test
    public void b1EnemiesComeAndHurtTheHero() throws Exception {
        // enemy id 0 (kind 0) hurts the hero who keeps standing beside it; if other enemies' shots
        // killed it on the way, another enemy that is in play does
        short[] e = g.level.entities[enemyRow(0)];
        for (int i = 0; i < g.itemTotal && e[5] <= 0; i++) {
            if (g.level.entities[i][33] == 0) {
                e = g.level.entities[i];
            }
        }
        assertTrue("an enemy is alive", e[5] > 0);
        shielded = false;
        Thread.sleep(400);
        g.climbState = 0;
        g.facingRight = false;
        g.health = g.maxHealth;
        long end = System.currentTimeMillis() + 12000;
        // beside it on each side in turn, a second each, whichever way it faces
        int[][] sides = {{16, 16}, {-16, 16}, {0, 24}, {0, -8}};
        for (int k = 0; g.health == g.maxHealth && System.currentTimeMillis() < end; k++) {
            g.playerX = (e[2] + sides[k / 10 % 4][0]) << 8;
            g.playerY = (e[3] + sides[k / 10 % 4][1]) << 8;
            Thread.sleep(100);
        }
        shielded = true;
        assertTrue("an enemy hurt the hero: " + where(), g.health < g.maxHealth);
        g.health = g.maxHealth;
    }

    @Test
    public void c1CarryAnItemWithTheThirdMeleeWeaponAndPutItDown() throws Exception {
        // the container at 72,60 holds the third melee weapon (item 23)
        place(72, 84, 3);
        walkToKind(key(Canvas.UP), 33);
        tap(INTERACT);
        dismiss();
        assertEquals("third melee weapon in hand", 2, g.currentAnim);
        // facing the charge that lies at 52,72, the weapon locks onto it
        final int item = objectOfKindAt(1, 52, 72);
        g.energy = 100;
        place(80, 78, 0);
        assertTrue("the item is locked on: " + g.currentTargetId, GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return g.carrying && g.currentTargetId == item;
            }
        }, 2000));
        // fire lifts it: the hero holds it and walks with it
        tap(FIRE);
        assertTrue("lifted: " + where(), GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return g.state == 13;
            }
        }, 3000));
        assertEquals("held", 4, g.objects[item][2]);
        hold(key(Canvas.RIGHT), 300);
        // the put-down key lays it where the hero stands
        tap(PUT_DOWN);
        assertTrue("put down: " + where(), GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return g.state == 0;
            }
        }, 2000));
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
        for (int i = 0; i < 3 && (g.currentAnim < 0 || g.currentAnim > 1); i++) {
            tap(MELEE);
        }
        assertTrue("a melee weapon in hand: " + g.currentAnim, g.currentAnim == 0 || g.currentAnim == 1);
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
        assertTrue("the lock takes one of them: " + where(), GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                stand(rows);
                return g.carrying && g.isAdjacent && (g.lastTarget2 == rows[0] || g.lastTarget2 == rows[1]);
            }
        }, 2000));
        final int other = g.lastTarget2 == rows[0] ? rows[1] : rows[0];
        GameHarness.down(CYCLE_LOCK);
        boolean moved = GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                stand(rows);
                return g.carrying && g.lastTarget2 == other;
            }
        }, 2000);
        GameHarness.up(CYCLE_LOCK);
        assertTrue("the cycle key moves the lock to the other enemy: " + where(), moved);
    }

    static boolean modeComes(final int mode, long ms) throws Exception {
        return GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return g.mode == mode;
            }
        }, ms);
    }

    @Test
    public void c3TeleportPadsSendTheHeroToTheirPairs() throws Exception {
        // pad 1 (210,10) in the top room sends the hero to 160,20, right of pad 0
        place(220, 20, 0);
        GameHarness.down(key(Canvas.LEFT));
        boolean sent = modeComes(92, 3000);
        GameHarness.up(key(Canvas.LEFT));
        assertTrue("pad 1 sends the hero: " + where(), sent);
        assertTrue("the transition ends", modeComes(50, 10000));
        assertEquals(160, x());
        assertEquals(20, y());
        // pad 0 (120,10) sends him on to 60,150 beside the start
        Thread.sleep(200);
        GameHarness.down(key(Canvas.LEFT));
        sent = modeComes(92, 3000);
        GameHarness.up(key(Canvas.LEFT));
        assertTrue("pad 0 sends the hero: " + where(), sent);
        assertTrue("the transition ends again", modeComes(50, 10000));
        assertEquals(60, x());
        assertEquals(150, y());
    }
}
