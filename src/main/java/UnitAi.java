/**
 * Decides whether a unit, stored as a row of shorts in units, can fire at its target. canShootAt
 * reads the row's slot 0 (which picks the case), slots 2 and 3 (position) and slot 16 (facing),
 * and writes an angle into slot 6. It calls game.castShot only when that angle falls in the arc
 * for the unit's facing. The constructor only keeps the GameScreen, so units must be filled before
 * canShootAt is called.
 */
public final class UnitAi implements Drawable2, Updatable, Drawable, Selectable, Resettable2 {
    public GameScreen game;
    public boolean active;
    public byte[] animFrames;
    public byte[] animFrames2;
    public byte[] layoutData;
    public byte[] angles;
    public byte[] lengths;
    public byte[] ids;
    public byte[] attackReach;
    public byte[] alphaData;
    public byte[] attackStartX;
    public byte[] attackStartY;
    public byte[] attackEndX;
    public byte[] attackEndY;
    public byte[] flagData;
    public byte[] frontY;
    public byte[] attackFlags;
    public byte[] backY;
    public int[] cooldowns;
    public int[] cooldowns2;
    public short[][] entries;
    public byte[] edgeData;
    public byte[] cornerData;
    public byte[] groupCount;
    public byte currentGroup = 0;
    public static short[][] sharedFrames;
    public int[] centerX;
    public int[] centerY;
    public int currentIndex = -1;
    public byte mode = 0;
    public short[][] units;
    public int nextIndex = -1;
    public int count;
    public boolean pending;
    public int lastX;
    public int lastY;
    public int speed = 0;
    public int firstSpecialIndex = -1;
    public int secondSpecialIndex = -1;

    public UnitAi(GameScreen game) {
        this.game = game;
    }

    // Checks whether unit i faces its target and has a clear line of fire to it
    public final boolean canShootAt(int i) {
        // When the unit is inactive, game.phase2 values 11 and 12 block any shot.
        if (!active && (game.phase2 == 11 || game.phase2 == 12)) return false;
        boolean shot = false;
        byte xOffset = 0, yOffset = 0;
        // The default target is the centre of game.attackRect, kept for slot-0 values outside
        // 0..9: x=100 with width 40 gives 120.
        int targetX = game.attackRect[0] + game.attackRect[2] / 2;
        int targetY = game.attackRect[1] + game.attackRect[3] / 2;
        // Offsets from (x, y) to the muzzle: 10 and 11 use a fixed (25, -32), 8 and 9 use the jetX
        // row for the facing, and 1..7 use hX; any other value keeps (0, 0).
        if (units[i][0] == 10 || units[i][0] == 11) {
            xOffset = 25;
            yOffset = -32;
        } else if (units[i][0] <= 0 || units[i][0] >= 8) {
            if (units[i][0] == 8 || units[i][0] == 9) {
                xOffset = Selectable.jetX[units[i][16]][0];
                yOffset = Selectable.jetX[units[i][16]][1];
            }
        } else if (units[i][0] >= 1 && units[i][0] <= 7) {
            xOffset = Selectable.hX[units[i][16]][0];
            yOffset = Selectable.hX[units[i][16]][1];
        }
        // The shift by 8 drops the low bits of the player position, so 25600 becomes 100.
        if (units[i][0] == 0) {
            targetX = game.playerX >> 8;
            targetY = game.playerY >> 8;
        } else if (units[i][0] > 0 && units[i][0] <= 9) {
            // Types 1 to 9 aim at game.targetX, 10 above the player's shifted y.
            targetX = game.targetX;
            targetY = (game.playerY >> 8) - 10;
        }
        // The angle between the chosen point and the muzzle is stored in slot 6. For positive
        // values it uses game.targetY, not the aim point 10 above the player.
        if (units[i][0] <= 0) {
            units[i][6] = (short) GameScreen.angleBetween(game.playerX >> 8, game.playerY >> 8,
                    units[i][2] + xOffset, units[i][3] + yOffset, 1);
        } else {
            if (units[i][0] > 0 && units[i][0] < 8) {

            }
            units[i][6] = (short) GameScreen.angleBetween(game.targetX, game.targetY,
                    units[i][2] + xOffset, units[i][3] + yOffset, 1);
        }
        // Facing 0 accepts 45..135, 1 accepts below 45 or above 315, 2 accepts 225..315, and 3
        // accepts strictly between 135 and 225. Any other facing never fires.
        switch (units[i][16]) {
            case 0: {
                if (units[i][6] <= 135 && units[i][6] >= 45) {
                    // A false return from castShot counts as a clear shot.
                    if (!game.castShot(units[i][2] + xOffset, units[i][3] + yOffset, targetX, targetY,
                            4, 1)) shot = true;
                }
            }
            break;
            case 1: {
                if ((units[i][6] < 45 && units[i][6] >= 0) || (units[i][6] <= 360 && units[i][6] > 315)) {
                    if (!game.castShot(units[i][2] + xOffset, units[i][3] + yOffset, targetX, targetY,
                            4, 1)) shot = true;
                }
            }
            break;
            case 2: {
                if (units[i][6] >= 225 && units[i][6] <= 315) {
                    if (!game.castShot(units[i][2] + xOffset, units[i][3] + yOffset, targetX, targetY,
                            4, 1)) shot = true;
                }
            }
            break;
            case 3: {
                if (units[i][6] > 135 && units[i][6] < 225) {

                    if (!game.castShot(units[i][2] + xOffset, units[i][3] + yOffset, targetX, targetY,
                            4, 1)) shot = true;
                }
            }
        }
        // The result is false when the angle is outside the facing's arc or castShot returns true.
        return shot;
    }

}
