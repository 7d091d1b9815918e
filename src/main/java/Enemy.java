/**
 * Tracks a set of enemy units as parallel per-unit arrays, with each unit's state in a row of
 * attributes indexed by unit number. canAdvance(i) decides whether unit i can see the player. It
 * takes an eye point offset from the unit's position, picking the offset by unit type
 * (attributes[i][0]) and facing (attributes[i][16]). It then stores the player's angle in
 * attributes[i][6] and accepts only if that angle falls in the facing's sector and the line to the
 * player is not blocked.
 */
public class Enemy implements UnitTable, Collidable, LevelData, Animated, Resettable {
    public GameEngine game;
    public byte currentAttack = -1;
    public boolean active;
    public byte mode = 0;
    public byte[] attackBoxX12;
    public byte[] attackBoxX22;
    public byte[] aimOffsets;
    public byte[] armTileC;
    public byte[] attackBoxY1;
    public byte[] animBase;
    public byte[] alphaData;
    public byte[] armTileD;
    public byte[] attackBoxX1;
    public byte[] attackBoxY12;
    public byte[] attackBoxX2;
    public byte[] attackBoxY2;
    public byte[] bodyBoxX1;
    public byte[] bodyBoxY1;
    public byte[] bodyBoxX2;
    public byte[] bodyBoxY2;
    public int[] lastFrame;
    public int[] frame;
    public short[][] attackSlots;
    public byte[] keyData;
    public byte[] corpseLeft;
    public byte[] corpseMid;
    public byte currentGroup = 0;
    /**
     * Static, so one table is shared by every Enemy instance.
     */
    public static short[][] frameTable;
    public int[] startX;
    public int[] startY;
    public int frame2 = -1;
    public byte alert = 0;
    public short[][] attributes;
    public int selectedIndex = -1;
    public int count;
    public int gapY;
    public boolean paused;
    public int elapsed;
    public int delay;
    public int repeatCount;
    public int offsetX = 0;
    public int lastIndex = -1;
    public int lastCount = -1;

    public Enemy(GameEngine game) {
        this.game = game;
    }

    // True when the target lies within the angle range of the unit's facing direction
    // and the line to it is not blocked.
    public boolean canAdvance(int i) {
        // Outside game states 11 and 12, an inactive instance still runs the check.
        if (!this.active && (this.game.gameState == 11 || this.game.gameState == 12)) {
            return false;
        }
        // x and b are the eye point's offset from the unit's position in attributes[i][2] and [3].
        boolean z = false;
        byte x = 0;
        byte b = 0;
        // Center of the player rectangle is the default target, kept for types not matched below,
        // such as negative types or types above 9.
        int i2 = this.game.playerRect[0] + (this.game.playerRect[2] / 2);
        int i3 = this.game.playerRect[1] + (this.game.playerRect[3] / 2);
        if (this.attributes[i][0] == 10 || this.attributes[i][0] == 11) {
            // Types 10 and 11 use this fixed offset whatever their facing.
            x = 25;
            b = -32;
        } else if (this.attributes[i][0] > 0 && this.attributes[i][0] < 8) {
            if (this.attributes[i][0] >= 1 && this.attributes[i][0] <= 7) {
                // Facing in attributes[i][16] must be a valid index into directionOffsets, or this
                // throws.
                x = Animated.directionOffsets[this.attributes[i][16]][0];
                b = Animated.directionOffsets[this.attributes[i][16]][1];
            }
        } else if (this.attributes[i][0] == 8 || this.attributes[i][0] == 9) {
            // Types 8 and 9 take their offset from the separate heavy table.
            x = Animated.heavyDirectionOffsets[this.attributes[i][16]][0];
            b = Animated.heavyDirectionOffsets[this.attributes[i][16]][1];
        }
        // Type 0 targets the fixed-point player position; shifting by 8 drops the fraction bits.
        // Types 1 to 9 target playerX and 10 above the whole part of playerFixedY.
        if (this.attributes[i][0] == 0) {
            i2 = this.game.playerFixedX >> 8;
            i3 = this.game.playerFixedY >> 8;
        } else if (this.attributes[i][0] > 0 && this.attributes[i][0] <= 9) {
            i2 = this.game.playerX;
            i3 = (this.game.playerFixedY >> 8) - 10;
        }
        // The angle runs from the player to the unit's eye point; type 0 and below use the
        // fixed-point player position, all other types use playerX and playerY.
        if (this.attributes[i][0] <= 0) {
            this.attributes[i][6] = (short) this.game.angleBetween(this.game.playerFixedX >> 8, this.game.playerFixedY >> 8, this.attributes[i][2] + x, this.attributes[i][3] + b, 1);
        } else if (this.attributes[i][0] > 0 && this.attributes[i][0] < 8) {
            this.attributes[i][6] = (short) this.game.angleBetween(this.game.playerX, this.game.playerY, this.attributes[i][2] + x, this.attributes[i][3] + b, 1);
        } else {
            this.attributes[i][6] = (short) this.game.angleBetween(this.game.playerX, this.game.playerY, this.attributes[i][2] + x, this.attributes[i][3] + b, 1);
        }
        // Each facing accepts a sector of about 90 degrees; for example, facing 0 with a stored
        // angle of 100 passes the range test, so the line check decides. Facings outside 0 to 3
        // match no case and return false.
        switch (this.attributes[i][16]) {
            case 0:
                if (this.attributes[i][6] <= 135 && this.attributes[i][6] >= 45 && !this.game.isLineBlocked(this.attributes[i][2] + x, this.attributes[i][3] + b, i2, i3, 4, 1)) {
                    z = true;
                    break;
                }
                break;
            case 1:
                // Facing 1's sector wraps past zero, so it joins 0 to 44 with 316 to 360.
                if ((this.attributes[i][6] < 45 && this.attributes[i][6] >= 0) || (this.attributes[i][6] <= 360 && this.attributes[i][6] > 315)) {
                    if (!this.game.isLineBlocked(this.attributes[i][2] + x, this.attributes[i][3] + b, i2, i3, 4, 1)) {
                        z = true;
                        break;
                    }
                }
                break;
            case 2:
                if (this.attributes[i][6] >= 225 && this.attributes[i][6] <= 315 && !this.game.isLineBlocked(this.attributes[i][2] + x, this.attributes[i][3] + b, i2, i3, 4, 1)) {
                    z = true;
                    break;
                }
                break;
            case 3:
                // Strict bounds leave 135 to facing 0 and 225 to facing 2.
                if (this.attributes[i][6] > 135 && this.attributes[i][6] < 225 && !this.game.isLineBlocked(this.attributes[i][2] + x, this.attributes[i][3] + b, i2, i3, 4, 1)) {
                    z = true;
                    break;
                }
                break;
        }
        // Stays false when the angle is outside the sector or the line is blocked.
        return z;
    }
}
