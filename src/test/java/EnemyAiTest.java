import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The enemies in the running game: the real MIDlet is started headless, a stage is
 * loaded the way New game does (mode 49 → 50), the player is moved next to an enemy and the
 * enemy rows (level.entities: [0] kind, [2]/[3] position, [4] state, [5] hp, [17] id, [33] waiting
 * group member) are watched while the game loop runs. Needs the stage data of tools/packs/levels:
 * enemies with start marker 0, unique ids, id 7 (marker 5) on stage 1 and a group.
 */
public class EnemyAiTest {

    static GameScreen game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameHarness.start();
        // first run: language list, sound question, title, loading, main menu, New game: key 5
        // on each screen until the stage plays
        long end = System.currentTimeMillis() + 60000;
        while (game.mode != 50 && System.currentTimeMillis() < end) {
            if (game.mode == -2) {
                GameHarness.press(GameHarness.SOFT_RIGHT); // sound off
            } else if (game.mode == -1) {
                GameHarness.press(GameHarness.KEY5);
            } else if (game.mode != 49 && game.mode != -4) {
                GameHarness.press(GameHarness.SOFT_LEFT);
            }
            Thread.sleep(200);
        }
        assertTrue("New game did not reach play (mode " + game.mode + ")", game.mode == 50);
    }

    static void enterStage(int stage) throws InterruptedException {
        game.stage = stage;
        game.stateTimer = 0;
        game.mode = 49;
        assertTrue("stage " + stage + " did not start", GameHarness.waitLaidOut(50, 15000));
    }

    /** Row of the first enemy of this kind, or fails. */
    static int enemyOfKind(int kind) {
        for (int i = 0; i < game.itemTotal; i++) {
            short[] e = game.level.entities[i];
            if (e != null && e[0] == kind && e[33] == 0) {
                return i;
            }
        }
        fail("the stage places no free enemy of kind " + kind);
        return -1;
    }

    /** Puts the player dx pixels beside enemy row i, feet 16 px lower (the stage 1 enemies stand under a wall). */
    static void playerBeside(int i, int dx) {
        playerBeside(i, dx, 16);
    }

    static void playerBeside(int i, int dx, int dy) {
        game.playerX = (game.level.entities[i][2] + dx) << 8;
        game.playerY = (game.level.entities[i][3] + dy) << 8;
    }

    static boolean waitState(final int i, final boolean leave, final int state, long ms) throws InterruptedException {
        return GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return (game.level.entities[i][4] == state) != leave;
            }
        }, ms);
    }

    @Test
    public void placedEnemiesOfEachKindStandOrPatrol() throws Exception {
        enterStage(1);
        int[] kinds = {0, 1, 7};
        for (int k = 0; k < kinds.length; k++) {
            int i = enemyOfKind(kinds[k]);
            // state -1 = never started: updateEntity skips the row for good
            assertTrue("kind " + kinds[k] + " did not start (state " + game.level.entities[i][4] + ")", game.level.entities[i][4] >= 1);
            assertTrue("kind " + kinds[k] + " starts dead", game.level.entities[i][5] > 0);
        }
        enterStage(2);
        int i = enemyOfKind(8);
        assertTrue("kind 8 did not start", game.level.entities[i][4] >= 1);
    }

    @Test
    public void enemyNoticesThePlayerAndChases() throws Exception {
        enterStage(1);
        int i = enemyOfKind(0);
        assertTrue("enemy not standing/patrolling", game.level.entities[i][4] == 1 || game.level.entities[i][4] == 2);
        int state = game.level.entities[i][4];
        playerBeside(i, 40);
        assertTrue("enemy did not notice the player 40 px away", waitState(i, true, state, 4000));
    }

    @Test
    public void enemyAttacksAndHurtsThePlayer() throws Exception {
        enterStage(1);
        int i = enemyOfKind(0);
        int health = game.health;
        long end = System.currentTimeMillis() + 8000;
        while (game.health >= health && System.currentTimeMillis() < end) {
            playerBeside(i, 16);
            Thread.sleep(100);
        }
        assertTrue("player not hurt by an enemy beside him (health " + health + " → " + game.health + ")", game.health < health);
    }

    @Test
    public void enemyTakesHitsAndDies() throws Exception {
        enterStage(1);
        final int i = enemyOfKind(0);
        game.level.entities[i][5] = 1;
        long end = System.currentTimeMillis() + 8000;
        while (game.level.entities[i][5] > 0 && System.currentTimeMillis() < end) {
            // a shot through the game's shot pool (performAction: the path the fire key uses),
            // from 30 px left of the enemy, aimed at its body
            game.originX = game.level.entities[i][2];
            game.originY = game.level.entities[i][3] - 10;
            game.performAction(5, game.level.entities[i][2] - 30, game.level.entities[i][3] - 10, 2, -1);
            Thread.sleep(300);
        }
        assertTrue("enemy not hit by the player's shot", game.level.entities[i][5] <= 0);
        // state 0 = dead body (drawn on the floor until the player walks away)
        assertTrue("enemy with no hp left is not dead", waitState(i, false, 0, 3000));
    }

    @Test
    public void bodyOfAnEnemyKilledByShotsLiesWhereItFell() throws Exception {
        enterStage(1);
        final int i = enemyOfKind(0);
        short[] e = game.level.entities[i];
        playerBeside(i, -60, 0);
        e[5] = 1;
        long end = System.currentTimeMillis() + 8000;
        while (e[5] > 0 && System.currentTimeMillis() < end) {
            game.originX = e[2];
            game.originY = e[3] - 10;
            game.performAction(5, e[2] - 30, e[3] - 10, 2, -1);
            Thread.sleep(300);
        }
        assertTrue("enemy not killed by the shots", waitState(i, false, 0, 3000));
        int x = e[2];
        int y = e[3];
        Thread.sleep(2000);
        assertTrue("the body moved from " + x + "," + y + " to " + e[2] + "," + e[3], Math.abs(e[2] - x) + Math.abs(e[3] - y) < 4);
    }

    @Test
    public void oneAttackTakesAtMostOneHit() throws Exception {
        enterStage(1);
        int i = enemyOfKind(0);
        short[] e = game.level.entities[i];
        int swings = 0;
        long end = System.currentTimeMillis() + 10000;
        while (swings < 2 && System.currentTimeMillis() < end) {
            game.health = game.maxHealth;
            playerBeside(i, 16);
            if (e[4] == 5 || e[4] == 10) {
                // one swing (state 5) or lunge (state 10): at most the 15 of one hit
                int state = e[4];
                int health = game.health;
                waitState(i, true, state, 2000);
                assertTrue("one attack took " + (health - game.health), health - game.health <= 15);
                swings++;
            }
            Thread.sleep(20);
        }
        assertTrue("the enemy beside the player did not attack", swings > 0);
    }

    @Test
    public void groupComesInWhenThePlayerCrossesItsTrigger() throws Exception {
        enterStage(1);
        int g = -1;
        for (int k = 0; k < game.level.attrs.length && g < 0; k++) {
            if (game.level.attrs[k][3] != 2 && game.level.attrs[k][4] > 0 && game.level.attrs[k][5] > 0) {
                g = k;
            }
        }
        assertTrue("the stage places no enemy group with a trigger", g >= 0);
        final int first = game.level.findIndexById(game.level.attrs[g][6]);
        assertTrue("group member waits", game.level.entities[first][33] != 0);
        // player's feet on the trigger bar
        game.playerX = (game.level.attrs[g][1] + 4) << 8;
        game.playerY = (game.level.attrs[g][2] + 8) << 8;
        // the bar is tested while the player walks
        GameHarness.down(GameHarness.action(Canvas.RIGHT));
        Thread.sleep(300);
        GameHarness.up(GameHarness.action(Canvas.RIGHT));
        final int group = g;
        assertTrue("crossing the trigger did not release the group", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.level.attrs[group][3] == 2 && game.level.entities[first][33] == 0;
            }
        }, 3000));
    }

    @Test
    public void enemyWithId7RaisesTheAlarmOnStage1() throws Exception {
        enterStage(1);
        int i = -1;
        for (int k = 0; k < game.itemTotal; k++) {
            if (game.level.entities[k] != null && game.level.entities[k][17] == 7) {
                i = k;
            }
        }
        assertTrue("stage 1 places no enemy with id 7", i >= 0);
        assertTrue("alarm raised before", game.level.attrs[1][3] != 2);
        long end = System.currentTimeMillis() + 6000;
        while (game.level.attrs[1][3] != 2 && System.currentTimeMillis() < end) {
            playerBeside(i, -20, 0);
            Thread.sleep(100);
        }
        assertTrue("enemy 7 saw the player and raised no alarm", game.level.attrs[1][3] == 2);
        // GameScreen's alarm counter runs while group 1 is out; the group shoots, so the player is
        // kept alive for the 200 frames it takes
        assertTrue("alarm counter did not run", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                game.health = game.maxHealth;
                return game.level.level >= 200;
            }
        }, 15000));
    }
}
