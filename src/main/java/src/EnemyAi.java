public final class EnemyAi implements ProbabilityTable, Updatable, SpriteData, OffsetTable, Updatable2 {
    public GameScreen game;
    public byte[] animIds;
    public byte[] animFrames;
    public byte[] animFrames2;
    public byte[] animDelays;
    public byte[] frameCount;
    public byte[] offsetY2;
    public byte[] animData;
    public byte[] attackTimers;
    public byte[] attackLeftX;
    public byte[] colorData;
    public byte[] attackRightX;
    public byte[] bottomOffsetY;
    public byte[] frameE;
    public byte[] aimBuf;
    public byte[] effectData;
    public byte[] frameH;
    public int[] lastSprite;
    public int[] currentSprite;
    public short[][] attrs;
    public byte[] boardIndex;
    public byte[] damageData;
    public byte[] cooldownBuf;
    public byte mode = 0;
    public static short[][] directionTable;
    public int[] pathX;
    public int[] waypointY;
    public int animId = -1;
    public byte idleTicks = 0;
    public short[][] entities;
    public int selected = -1;
    public int count;
    public boolean active;
    public int cooldown;
    public int timer;
    public int level = 0;
    public int targetIndex = -1;
    public int nextIndex = -1;

    public EnemyAi(GameScreen game) {
        this.game = game;
    }

    /**
     * Decides whether the entity at index may fire this tick: the target must lie in the angle
     * sector of its facing and the line to it must not be blocked. States 11 and 12 always refuse.
     */
    private boolean canShoot(int index) {
        if (game.gameState == 11 || game.gameState == 12) {
            return false;
        }
        boolean canFire = false;
        byte offsetX = 0;
        byte offsetY = 0;
        // The default target is the centre of targetRect; for x=10, width=20 this gives 20.
        int targetX = game.targetRect[0] + (game.targetRect[2] / 2);
        int targetY = game.targetRect[1] + (game.targetRect[3] / 2);
        // Types 1 to 7 and type 8 shift the firing point by a per-facing offset from different
        // tables, indexed by the facing in slot 16. Other types fire from the entity's own
        // position.
        if (entities[index][0] > 0 && entities[index][0] < 8) {
            if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                offsetX = newObjOff[entities[index][16]][0];
                offsetY = newObjOff[entities[index][16]][1];
            }
        } else if (entities[index][0] == 8) {
            offsetX = chestHitbox[entities[index][16]][0];
            offsetY = chestHitbox[entities[index][16]][1];
        }
        // Type 0 aims at the player's pixel position (fixed point shifted right by 8, so 2560
        // becomes 10). Other types aim at aimX, 10 pixels above the player.
        if (entities[index][0] == 0) {
            targetX = game.posXFixed >> 8;
            targetY = game.posYFixed >> 8;
        } else if (entities[index][0] > 0 || entities[index][0] <= 9) {
            targetX = game.aimX;
            targetY = (game.posYFixed >> 8) - 10;
        }
        if (entities[index][0] <= 0) {
            // Slot 6 is set to the angle in degrees from the firing point, reused by the sector
            // test below.
            entities[index][6] = (short) GameScreen.angleBetween(game.posXFixed >> 8, game.posYFixed >> 8, entities[index][2] + offsetX, entities[index][3] + offsetY, 1);
        } else {
            if (entities[index][0] > 0 && entities[index][0] < 8) {
            }
            entities[index][6] = (short) GameScreen.angleBetween(game.aimX, game.aimY, entities[index][2] + offsetX, entities[index][3] + offsetY, 1);
        }
        // The target must lie in the angle sector of the facing direction, with no obstacle in between
        switch (entities[index][16]) {
            case 0:
                if (entities[index][6] <= 135 && entities[index][6] >= 45 && !game.isPathBlocked(entities[index][2] + offsetX, entities[index][3] + offsetY, targetX, targetY, 4, 1)) {
                    canFire = true;
                    break;
                }
                break;
            case 1:
                if ((entities[index][6] < 45 && entities[index][6] >= 0 || entities[index][6] <= 360 && entities[index][6] > 315)
                        && !game.isPathBlocked(entities[index][2] + offsetX, entities[index][3] + offsetY, targetX, targetY, 4, 1)) {
                    canFire = true;
                    break;
                }
                break;
            case 2:
                if (entities[index][6] >= 225 && entities[index][6] <= 315 && !game.isPathBlocked(entities[index][2] + offsetX, entities[index][3] + offsetY, targetX, targetY, 4, 1)) {
                    canFire = true;
                    break;
                }
                break;
            case 3:
                if (entities[index][6] > 135 && entities[index][6] < 225 && !game.isPathBlocked(entities[index][2] + offsetX, entities[index][3] + offsetY, targetX, targetY, 4, 1)) {
                    canFire = true;
                    break;
                }
                break;
        }
        return canFire;
    }
}
