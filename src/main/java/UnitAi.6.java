/**
 * Runs per-unit decisions for units addressed by index i. Each method reads the unit's type,
 * position and facing from its row in units, copies per-facing offsets from the Selectable bounds
 * tables into parallel per-unit arrays, probes tiles and sprites, and sets an action and
 * animation. The main path is tryAttackFromDirection: it calls setOffsetTables first, runs a
 * forward probe and then a reverse probe, and when both are blocked it hands off to
 * attackAtDistance, which at close range calls chooseDirectionAndAttack to turn the unit toward
 * the player. enqueueUnit places an entry in a free group slot and writes that slot number onto
 * the entry's units. Animations always start on slot 100 plus the unit index.
 */
public final class UnitAi implements Drawable2, Updatable, Drawable, Selectable, Resettable2 {
    /**
     * Host screen that supplies player position, health, camera, probe step and events; it is cast
     * to BaseCanvas wherever an animation is started or a frame measured.
     */
    public GameScreen game;
    public boolean active;
    /**
     * animFrames/lengths and animFrames2/ids hold the x and y offsets of the two forward-probe
     * points for each unit, loaded by setOffsetTables from the facing's first row.
     */
    public byte[] animFrames;
    public byte[] animFrames2;
    /**
     * layoutData/attackReach and angles/alphaData hold the two reverse-probe points, taken from
     * the row after the forward probe's row.
     */
    public byte[] layoutData;
    public byte[] angles;
    public byte[] lengths;
    public byte[] ids;
    public byte[] attackReach;
    public byte[] alphaData;
    /**
     * Attack line start and end offsets per unit, filled by setBoundsOffsets from its local
     * per-facing tables.
     */
    public byte[] attackStartX;
    public byte[] attackStartY;
    public byte[] attackEndX;
    public byte[] attackEndY;
    /**
     * flagData, frontY, attackFlags and backY take the four columns of one bounds row, from
     * setFrameRects (rows 8 to 11 by facing) or setBoundsFromTable (row units[i][4] minus 12).
     */
    public byte[] flagData;
    public byte[] frontY;
    public byte[] attackFlags;
    public byte[] backY;
    /**
     * Per-unit cooldown; chooseDirectionAndAttack resets it to -1 for types 0 to 7, not for 8 or
     * 9.
     */
    public int[] cooldowns;
    /**
     * Entry records: column 0 is a kind tested against 0, 1, 3, 4 and 8, column 3 becomes 2 once
     * queued, column 5 counts the entry's units and column 6 is the group id of its first unit.
     */
    public short[][] entries;
    /**
     * Maps a group slot to the leader unit index that findIndexByGroup returned for the slot's
     * first group id.
     */
    public byte[] edgeData;
    /**
     * Maps a group slot to the entry index in it; -1 marks a free slot, searched from slot 0 by
     * enqueueUnit.
     */
    public byte[] cornerData;
    /**
     * Maps a group slot to its entry's first group id, truncated to a byte.
     */
    public byte[] groupCount;
    /**
     * Slot most recently chosen by enqueueUnit.
     */
    public byte currentGroup = 0;
    /**
     * Last animation id started for a type 8 or 9 close attack in tryAttackFromDirection.
     */
    public int cursor = -1;
    /**
     * Per-unit rows: column 0 type, 2 and 3 position in the same scale as player coordinates
     * shifted right 8 bits, 4 a bounds row plus 12, 6 the last angle to the player, 16 facing 0 to
     * 3, 33 cleared for a new group leader, 35 the group slot.
     */
    public short[][] units;
    /**
     * Group slots of kind 3 and kind 4 entries queued while mode2 is 2; -1 until such an entry
     * arrives.
     */
    public int firstSpecialIndex = -1;
    public int secondSpecialIndex = -1;

    /**
     * Picks between a close and a ranged attack. Player coordinates are shifted right 8 bits to
     * match unit coordinates; within distance 35 and with health above 0 it turns and attacks via
     * chooseDirectionAndAttack. In range but with health 0 or less, nothing changes. Out of range
     * it sets action 24 and starts a facing-based animation.
     */
    private void attackAtDistance(int i) {
        if (distance(units[i][2], units[i][3], this.game.playerX >> 8, this.game.playerY >> 8) <= 35) {
            if (this.game.health > 0) {
                chooseDirectionAndAttack(i);
            }
        } else {
            int i2 = -1;
            setAction(i, 24);
            new StringBuffer("going into pistol attack    ").append(this.units[i][2]).append("  ").append(this.units[i][3]).toString();
            // Types 1 to 7 start animation 28 plus facing, so facing 2 gives 30 plus jitter. Types
            // 8 and up keep action 24 and get no new animation.
            if (this.units[i][0] == 1 || this.units[i][0] == 3 || this.units[i][0] == 5 || this.units[i][0] == 2 || this.units[i][0] == 4 || this.units[i][0] == 6 || this.units[i][0] == 7) {
                i2 = 28 + this.units[i][16] + jitter();
                ((BaseCanvas) this.game).startAnimation(100 + i, getAnimationId(i), i2);
            } else if (this.units[i][0] == 0) {
                ((BaseCanvas) this.game).startAnimation(100 + i, getAnimationId(i), 16 + this.units[i][16] + jitter());
                // Type 0 starts animation 16 plus facing and then replaces action 24 with 4.
                setAction(i, 4);
            }
            new StringBuffer("whichattack in checkDistanceAndInitialiseLeadheadAttack\t\t").append(i2).append("   ").append(this.units[i][2]).append("  ").append(this.units[i][3]).toString();
        }
    }

    /**
     * Copies one bounds row for the facing into flagData, frontY, attackFlags and backY: facings
     * 0, 1, 2, 3 select rows 10, 9, 11, 8 of the table for the unit's type. A facing outside 0 to
     * 3 leaves the row at -1, so types 0 to 9 then throw ArrayIndexOutOfBoundsException.
     */
    private void setFrameRects(int i) {
        short s = this.units[i][16];
        int i2 = -1;
        if (s == 0) {
            i2 = 10;
        } else if (s == 1) {
            i2 = 9;
        } else if (s == 2) {
            i2 = 11;
        } else if (s == 3) {
            i2 = 8;
        }
        if (this.units[i][0] == 0) {
            this.flagData[i] = Selectable.TYPE_ZERO_BOUNDS[i2][0];
            this.frontY[i] = Selectable.TYPE_ZERO_BOUNDS[i2][1];
            this.attackFlags[i] = Selectable.TYPE_ZERO_BOUNDS[i2][2];
            this.backY[i] = Selectable.TYPE_ZERO_BOUNDS[i2][3];
        } else if (this.units[i][0] <= 0 || this.units[i][0] >= 8) {
            if (this.units[i][0] == 8 || this.units[i][0] == 9) {
                this.flagData[i] = Selectable.TYPE_EIGHT_NINE_BOUNDS[i2][0];
                this.frontY[i] = Selectable.TYPE_EIGHT_NINE_BOUNDS[i2][1];
                this.attackFlags[i] = Selectable.TYPE_EIGHT_NINE_BOUNDS[i2][2];
                this.backY[i] = Selectable.TYPE_EIGHT_NINE_BOUNDS[i2][3];
            }
        } else {
            this.flagData[i] = Selectable.TYPE_ONE_TO_SEVEN_BOUNDS[i2][0];
            this.frontY[i] = Selectable.TYPE_ONE_TO_SEVEN_BOUNDS[i2][1];
            this.attackFlags[i] = Selectable.TYPE_ONE_TO_SEVEN_BOUNDS[i2][2];
            this.backY[i] = Selectable.TYPE_ONE_TO_SEVEN_BOUNDS[i2][3];
        }
    }

    /**
     * Tells whether the unit's reference point lies inside the camera window. Type 0 always
     * passes; other types have measureFrame fill iArr from their frame set first.
     */
    private boolean isTargetInRange2(int i) {
        boolean z = false;
        if (this.units[i][0] == 0) {
            z = true;
        } else {
            int[] iArr = new int[4];
            ((BaseCanvas) this.game).measureFrame(this.game.frames[Drawable2.FRAME_SET_BY_TYPE[this.units[i][0]]], 100 + i, this.units[i][2], this.units[i][3], 0, iArr);
            // The window is 176 by 205, exclusive at the camera edge and inclusive at the far
            // edge. Example: cameraX 100, x 150 and iArr[2] 20 give 160, inside 101 to 276.
            if (this.units[i][2] + (iArr[2] >> 1) > this.game.cameraX && this.units[i][2] + (iArr[2] >> 1) <= this.game.cameraX + 176 && this.units[i][3] - (iArr[3] >> 1) > this.game.cameraY && this.units[i][3] - (iArr[3] >> 1) <= this.game.cameraY + 205) {
                z = true;
            }
        }
        return z;
    }

    /**
     * Chooses one of three local tables by type (0, 8 and 9, or 1 to 7). Facing f reads indices 4f
     * to 4f+3, so facing 2 reads 8 to 11. Other types keep their old values, and facing must be 0
     * to 3 to stay inside the 16 entries.
     */
    private void setBoundsOffsets(int i) {
        // Four entries per facing: start x, start y, end x, end y.
        byte[] bArr = {0, -8, 20, -8, 9, 0, 9, -8, 0, 0, 21, 0, 0, 0, 0, -8};
        byte[] bArr2 = {0, -9, 17, -9, 9, 0, 9, -10, 0, 0, 16, 0, 0, 0, 0, -10};
        byte[] bArr3 = {0, -7, 17, -7, 12, 0, 12, -6, 0, 0, 18, 0, 0, 0, 0, -7};
        if (this.units[i][0] == 0) {
            this.attackStartX[i] = bArr[(this.units[i][16] * 4) + 0];
            this.attackStartY[i] = bArr[(this.units[i][16] * 4) + 1];
            this.attackEndX[i] = bArr[(this.units[i][16] * 4) + 2];
            this.attackEndY[i] = bArr[(this.units[i][16] * 4) + 3];
        } else if (this.units[i][0] == 8 || this.units[i][0] == 9) {
            this.attackStartX[i] = bArr2[(this.units[i][16] * 4) + 0];
            this.attackStartY[i] = bArr2[(this.units[i][16] * 4) + 1];
            this.attackEndX[i] = bArr2[(this.units[i][16] * 4) + 2];
            this.attackEndY[i] = bArr2[(this.units[i][16] * 4) + 3];
        } else if (this.units[i][0] >= 1 && this.units[i][0] <= 7) {
            this.attackStartX[i] = bArr3[(this.units[i][16] * 4) + 0];
            this.attackStartY[i] = bArr3[(this.units[i][16] * 4) + 1];
            this.attackEndX[i] = bArr3[(this.units[i][16] * 4) + 2];
            this.attackEndY[i] = bArr3[(this.units[i][16] * 4) + 3];
        }
    }

    /**
     * Works like setFrameRects, but the row is units[i][4] minus 12 instead of a facing row. For
     * types 0 to 9 the value must therefore be at least 12, and 14 selects row 2; other types are
     * ignored.
     */
    private void setBoundsFromTable(int i) {
        if (this.units[i][0] == 0) {
            this.flagData[i] = Selectable.TYPE_ZERO_BOUNDS[this.units[i][4] - 12][0];
            this.frontY[i] = Selectable.TYPE_ZERO_BOUNDS[this.units[i][4] - 12][1];
            this.attackFlags[i] = Selectable.TYPE_ZERO_BOUNDS[this.units[i][4] - 12][2];
            this.backY[i] = Selectable.TYPE_ZERO_BOUNDS[this.units[i][4] - 12][3];
        } else if (this.units[i][0] == 8 || this.units[i][0] == 9) {
            this.flagData[i] = Selectable.TYPE_EIGHT_NINE_BOUNDS[this.units[i][4] - 12][0];
            this.frontY[i] = Selectable.TYPE_EIGHT_NINE_BOUNDS[this.units[i][4] - 12][1];
            this.attackFlags[i] = Selectable.TYPE_EIGHT_NINE_BOUNDS[this.units[i][4] - 12][2];
            this.backY[i] = Selectable.TYPE_EIGHT_NINE_BOUNDS[this.units[i][4] - 12][3];
        } else if (this.units[i][0] >= 1 && this.units[i][0] <= 7) {
            this.flagData[i] = Selectable.TYPE_ONE_TO_SEVEN_BOUNDS[this.units[i][4] - 12][0];
            this.frontY[i] = Selectable.TYPE_ONE_TO_SEVEN_BOUNDS[this.units[i][4] - 12][1];
            this.attackFlags[i] = Selectable.TYPE_ONE_TO_SEVEN_BOUNDS[this.units[i][4] - 12][2];
            this.backY[i] = Selectable.TYPE_ONE_TO_SEVEN_BOUNDS[this.units[i][4] - 12][3];
        }
    }

    /**
     * Marks entry i queued (state 2) and, for some mode2 and kind pairs, queues screen events or
     * sets screenState. It then claims a group slot: the slot records the entry, its first group
     * id and its leader unit, and each unit of the entry gets the slot number in column 35.
     */
    public final void enqueueUnit(int i) {
        this.entries[i][3] = 2;
        if (this.game.mode2 == 1) {
            if (this.entries[i][0] == 0) {
                this.game.active3 = true;
                this.game.queueEvent(4, 14);
                this.game.cursorIndex = 5;
                this.game.lastY = 2;
                this.game.endQueuedEvent = 183 + 256;
                this.game.appendBufferB(228);
                this.game.queueEventCode(227);
            }
        } else if (this.game.mode2 == 2 && this.entries[i][0] == 8) {
            this.game.screenState = 102;
        }
        byte b = 0;
        // Find the first free group slot.
        while (true) {
            // If no slot holds -1 the loop ends with currentGroup unchanged, so the writes below
            // go into the previously chosen slot.
            if (b >= this.cornerData.length) {
                break;
            } else if (this.cornerData[b] != -1) {
                b = (byte) (b + 1);
            } else {
                this.currentGroup = b;
                // Only in mode2 2 do kinds 3 and 4 record their slot for later lookup.
                if (this.game.mode2 == 2) {
                    if (this.entries[i][0] == 3) {
                        this.firstSpecialIndex = this.currentGroup;
                    }
                    if (this.entries[i][0] == 4) {
                        this.secondSpecialIndex = this.currentGroup;
                    }
                }
                break;
            }
        }
        this.cornerData[this.currentGroup] = (byte) i;
        this.groupCount[this.currentGroup] = (byte) this.entries[i][6];
        // The leader index is stored as a byte and indexes units directly on the next lines.
        this.edgeData[this.currentGroup] = (byte) findIndexByGroup(this.groupCount[this.currentGroup]);
        // Column 33 of the leader is cleared unless the leader is type 12 or the call has mode2 1
        // with kind 1; the second half reduces to not (mode2 == 1 and kind == 1).
        if (this.units[this.edgeData[this.currentGroup]][0] != 12 && ((this.game.mode2 == 1 && this.entries[i][0] != 1) || this.game.mode2 != 1)) {
            this.units[this.edgeData[this.currentGroup]][33] = 0;
        }
        // Tags entries[i][5] units with consecutive group ids starting at entries[i][6]: start 4
        // and count 3 tags ids 4, 5 and 6. A count of 0 or less tags none.
        byte b2 = (byte) this.entries[i][5];
        for (int i2 = 0; i2 < b2; i2++) {
            this.units[(byte) findIndexByGroup((byte) (this.entries[i][6] + i2))][35] = this.currentGroup;
        }
        // In mode2 2 with a type 12 leader, the leader's index and its column 9 are written to
        // static GameScreen fields, replacing any earlier values.
        if (this.game.mode2 == 2 && this.units[this.edgeData[this.currentGroup]][0] == 12) {
            GameScreen.colCount2 = this.edgeData[this.currentGroup];
            GameScreen.doorB = this.units[this.edgeData[this.currentGroup]][9];
        }
    }

    /**
     * Turns the unit toward the player and starts a close attack. Type 0 gets action 5, types 1 to
     * 7 action 26 and types 8 and 9 action 28; the cooldown resets only for types 0 to 7. The
     * angle from angleBetween (player point, then unit point) is stored in column 6 and picks the
     * facing. The animation is 28 plus facing for type 0 and 40 plus facing for any other type,
     * plus jitter.
     */
    private void chooseDirectionAndAttack(int i) {
        int i2 = -1;
        if (this.units[i][0] == 0) {
            setAction(i, 5);
            this.cooldowns[i] = -1;
        } else if (this.units[i][0] >= 1 && this.units[i][0] <= 7) {
            this.cooldowns[i] = -1;
            setAction(i, 26);
        } else if (this.units[i][0] == 8 || this.units[i][0] == 9) {
            setAction(i, 28);
        }
        // When game.facing2 is 1 the aim point is 16 units left of the player.
        if (this.game.facing2 == 1) {
            this.units[i][6] = (short) GameScreen.angleBetween((this.game.playerX >> 8) - 16, this.game.playerY >> 8, this.units[i][2], this.units[i][3], 1);
        } else {
            this.units[i][6] = (short) GameScreen.angleBetween(this.game.playerX >> 8, this.game.playerY >> 8, this.units[i][2], this.units[i][3], 1);
        }
        // Sectors: above 45 up to 135 is facing 0, up to 225 facing 3, up to 315 facing 2, and 0
        // to 45 or above 315 up to 360 facing 1. Example: angle 200 gives facing 3, so type 0
        // starts 31 plus jitter. An angle outside 0 to 360 keeps the old facing and passes -1 as
        // the animation.
        if (this.units[i][6] <= 135 && this.units[i][6] > 45) {
            this.units[i][16] = 0;
            if (this.units[i][0] == 0) {
                i2 = 28 + jitter();
            } else {
                i2 = 40 + jitter();
            }
        } else if (this.units[i][6] <= 225 && this.units[i][6] > 135) {
            this.units[i][16] = 3;
            if (this.units[i][0] == 0) {
                i2 = 31 + jitter();
            } else {
                i2 = 43 + jitter();
            }
        } else if (this.units[i][6] <= 315 && this.units[i][6] > 225) {
            this.units[i][16] = 2;
            if (this.units[i][0] == 0) {
                i2 = 30 + jitter();
            } else {
                i2 = 42 + jitter();
            }
        } else if ((this.units[i][6] <= 45 && this.units[i][6] >= 0) || (this.units[i][6] > 315 && this.units[i][6] <= 360)) {
            this.units[i][16] = 1;
            if (this.units[i][0] == 0) {
                i2 = 29 + jitter();
            } else {
                i2 = 41 + jitter();
            }
        }
        ((BaseCanvas) this.game).startAnimation(100 + i, getAnimationId(i), i2);
    }

    /**
     * Returns a frame number per facing. Type 0 gives 12 for facings 0 and 2 and 8 for 1 and 3;
     * types 1 to 7 give 7, 8, 7, 10 for facings 0 to 3. Any other type or facing returns 0.
     */
    private int getAttackFrame(int i) {
        int i2 = 0;
        if (this.units[i][0] == 0) {
            switch (this.units[i][16]) {
                case 0:
                    i2 = 12;
                    break;
                case 1:
                    i2 = 8;
                    break;
                case 2:
                    i2 = 12;
                    break;
                case 3:
                    i2 = 8;
                    break;
            }
        } else if (this.units[i][0] >= 1 && this.units[i][0] <= 7) {
            switch (this.units[i][16]) {
                case 0:
                    i2 = 7;
                    break;
                case 1:
                    i2 = 8;
                    break;
                case 2:
                    i2 = 7;
                    break;
                case 3:
                    i2 = 10;
                    break;
            }
        }
        return i2;
    }

    /**
     * Main decision for unit i. After setOffsetTables loads the probe points, the forward probe
     * moves its two points from offset 0 to 16 in steps of game.tolerance, testing tiles and
     * sprites at each step; a clear path starts that facing's move action. When it is blocked, the
     * reverse probe moves the other pair the opposite way; a clear path there starts a second
     * action, and both blocked leads to the shoot-or-hold choice. game.tolerance must be positive,
     * or the probe loops never end.
     */
    private void tryAttackFromDirection(int i) {
        setOffsetTables(i);
        boolean z = false;
        if (this.units[i][16] == 3) {
            boolean z2 = false;
            int i2 = 0;
            while (true) {
                // With tolerance 4 the probe tests offsets 0, 4, 8, 12 and 16, stopping at the
                // first hit.
                if (i2 > 16) {
                    break;
                }
                // Facings 3 and 1 run the forward probe along +y; facings 0 and 2 run it along +x.
                if (isTileBlocked(this.units[i][2] + this.animFrames[i], this.units[i][3] + this.lengths[i] + i2) || isTileBlocked(this.units[i][2] + this.animFrames2[i], this.units[i][3] + this.ids[i] + i2) || collidesWithSprites(this.units[i][2] + this.animFrames[i], this.units[i][3] + this.lengths[i] + i2, this.units[i][2] + this.animFrames2[i], this.units[i][3] + this.ids[i] + i2)) {
                    z2 = true;
                    break;
                } else {
                    i2 += this.game.tolerance;
                }
            }
            if (z2) {
                z = true;
            } else {
                // Clear forward path for facing 3: action 12 with animation 15 plus jitter.
                setAction(i, 12);
                ((BaseCanvas) this.game).startAnimation(100 + i, getAnimationId(i), 15 + jitter());
            }
            if (z) {
                boolean z3 = false;
                boolean z4 = false;
                int i3 = 0;
                while (true) {
                    if (i3 <= 16) {
                        // The reverse probe steps along -y from the second point pair.
                        if (isTileBlocked(this.units[i][2] + this.layoutData[i], this.units[i][3] + this.attackReach[i] - i3) || isTileBlocked(this.units[i][2] + this.angles[i], this.units[i][3] + this.alphaData[i] - i3) || collidesWithSprites(this.units[i][2] + this.layoutData[i], this.units[i][3] + this.attackReach[i] - i3, this.units[i][2] + this.angles[i], this.units[i][3] + this.alphaData[i] - i3)) {
                            z4 = true;
                            break;
                        } else {
                            i3 += this.game.tolerance;
                        }
                    } else {
                        break;
                    }
                }
                if (z4) {
                    z3 = true;
                } else {
                    // Clear reverse path for facing 3: action 13 with animation 14.
                    setAction(i, 13);
                    ((BaseCanvas) this.game).startAnimation(100 + i, getAnimationId(i), 14 + jitter());
                }
                if (z3) {
                    // Both probes blocked: if canShootAt holds and isBlockedByEntity does not,
                    // types 8 and 9 take action 29 with animation 28 plus facing (kept in cursor)
                    // and other types go through attackAtDistance. Otherwise the unit takes action
                    // 4 with animation 16 plus facing.
                    if (canShootAt(i) && !isBlockedByEntity(i)) {
                        if (this.units[i][0] == 8 || this.units[i][0] == 9) {
                            setAction(i, 29);
                            this.cursor = 28 + this.units[i][16] + jitter();
                            ((BaseCanvas) this.game).startAnimation(100 + i, getAnimationId(i), this.cursor);
                        } else {
                            attackAtDistance(i);
                        }
                    } else {
                        setAction(i, 4);
                        ((BaseCanvas) this.game).startAnimation(100 + i, getAnimationId(i), 16 + this.units[i][16] + jitter());
                    }
                }
            }
        } else if (this.units[i][16] == 1) {
            boolean z5 = false;
            int i4 = 0;
            while (true) {
                if (i4 > 16) {
                    break;
                }
                if (isTileBlocked(this.units[i][2] + this.animFrames[i], this.units[i][3] + this.lengths[i] + i4) || isTileBlocked(this.units[i][2] + this.animFrames2[i], this.units[i][3] + this.ids[i] + i4) || collidesWithSprites(this.units[i][2] + this.animFrames[i], this.units[i][3] + this.lengths[i] + i4, this.units[i][2] + this.animFrames2[i], this.units[i][3] + this.ids[i] + i4)) {
                    z5 = true;
                    break;
                } else {
                    i4 += this.game.tolerance;
                }
            }
            if (z5) {
                z = true;
            } else {
                // Clear forward path for facing 1: action 14 with animation 11.
                setAction(i, 14);
                ((BaseCanvas) this.game).startAnimation(100 + i, getAnimationId(i), 11 + jitter());
            }
            if (z) {
                boolean z6 = false;
                int i5 = 0;
                while (true) {
                    if (i5 > 16) {
                        break;
                    }
                    if (isTileBlocked(this.units[i][2] + this.layoutData[i], this.units[i][3] + this.attackReach[i] - i5) || isTileBlocked(this.units[i][2] + this.angles[i], this.units[i][3] + this.alphaData[i] - i5) || collidesWithSprites(this.units[i][2] + this.layoutData[i], this.units[i][3] + this.attackReach[i] - i5, this.units[i][2] + this.angles[i], this.units[i][3] + this.alphaData[i] - i5)) {
                        z6 = true;
                        break;
                    } else {
                        i5 += this.game.tolerance;
                    }
                }
                if (z6) {
                    if (canShootAt(i) && !isBlockedByEntity(i)) {
                        if (this.units[i][0] == 8 || this.units[i][0] == 9) {
                            setAction(i, 29);
                            this.cursor = 28 + this.units[i][16] + jitter();
                            ((BaseCanvas) this.game).startAnimation(100 + i, getAnimationId(i), this.cursor);
                        } else {
                            attackAtDistance(i);
                        }
                    } else {
                        setAction(i, 4);
                        ((BaseCanvas) this.game).startAnimation(100 + i, getAnimationId(i), 16 + this.units[i][16] + jitter());
                    }
                } else {
                    // Clear reverse path for facing 1: action 15 with animation 10.
                    setAction(i, 15);
                    ((BaseCanvas) this.game).startAnimation(100 + i, getAnimationId(i), 10 + jitter());
                }
            }
        } else if (this.units[i][16] == 0) {
            boolean z7 = false;
            int i6 = 0;
            while (true) {
                if (i6 > 16) {
                    break;
                }
                // Facing 0 runs the forward probe along +x from the first point pair.
                if (isTileBlocked(this.units[i][2] + this.animFrames[i] + i6, this.units[i][3] + this.lengths[i]) || isTileBlocked(this.units[i][2] + this.animFrames2[i] + i6, this.units[i][3] + this.ids[i]) || collidesWithSprites(this.units[i][2] + this.animFrames[i] + i6, this.units[i][3] + this.lengths[i], this.units[i][2] + this.animFrames2[i] + i6, this.units[i][3] + this.ids[i])) {
                    z7 = true;
                    break;
                } else {
                    i6 += this.game.tolerance;
                }
            }
            if (z7) {
                z = true;
            } else {
                // Clear forward path for facing 0: action 16 with animation 8.
                setAction(i, 16);
                ((BaseCanvas) this.game).startAnimation(100 + i, getAnimationId(i), 8 + jitter());
            }
            if (z) {
                boolean z8 = false;
                int i7 = 0;
                while (true) {
                    if (i7 > 16) {
                        break;
                    }
                    // Reverse probe along -x from the second point pair.
                    if (isTileBlocked(this.units[i][2] + this.layoutData[i] - i7, this.units[i][3] + this.attackReach[i]) || isTileBlocked(this.units[i][2] + this.angles[i] - i7, this.units[i][3] + this.alphaData[i]) || collidesWithSprites(this.units[i][2] + this.layoutData[i] - i7, this.units[i][3] + this.attackReach[i], this.units[i][2] + this.angles[i] - i7, this.units[i][3] + this.alphaData[i])) {
                        z8 = true;
                        break;
                    } else {
                        i7 += this.game.tolerance;
                    }
                }
                if (z8) {
                    if (canShootAt(i) && !isBlockedByEntity(i)) {
                        if (this.units[i][0] == 8 || this.units[i][0] == 9) {
                            setAction(i, 29);
                            this.cursor = 28 + this.units[i][16] + jitter();
                            ((BaseCanvas) this.game).startAnimation(100 + i, getAnimationId(i), this.cursor);
                        } else {
                            attackAtDistance(i);
                        }
                    } else {
                        setAction(i, 4);
                        ((BaseCanvas) this.game).startAnimation(100 + i, getAnimationId(i), 16 + this.units[i][16] + jitter());
                    }
                } else {
                    // Clear reverse path for facing 0: action 17 with animation 9.
                    setAction(i, 17);
                    ((BaseCanvas) this.game).startAnimation(100 + i, getAnimationId(i), 9 + jitter());
                }
            }
        } else if (this.units[i][16] == 2) {
            boolean z9 = false;
            int i8 = 0;
            while (true) {
                if (i8 > 16) {
                    break;
                }
                if (isTileBlocked(this.units[i][2] + this.animFrames[i] + i8, this.units[i][3] + this.lengths[i]) || isTileBlocked(this.units[i][2] + this.animFrames2[i] + i8, this.units[i][3] + this.ids[i]) || collidesWithSprites(this.units[i][2] + this.animFrames[i] + i8, this.units[i][3] + this.lengths[i], this.units[i][2] + this.animFrames2[i] + i8, this.units[i][3] + this.ids[i])) {
                    z9 = true;
                    break;
                } else {
                    i8 += this.game.tolerance;
                }
            }
            if (z9) {
                z = true;
            } else {
                // Clear forward path for facing 2: action 18 with animation 12.
                setAction(i, 18);
                ((BaseCanvas) this.game).startAnimation(100 + i, getAnimationId(i), 12 + jitter());
            }
            if (z) {
                boolean z10 = false;
                int i9 = 0;
                while (true) {
                    if (i9 > 16) {
                        break;
                    }
                    if (isTileBlocked(this.units[i][2] + this.layoutData[i] - i9, this.units[i][3] + this.attackReach[i]) || isTileBlocked(this.units[i][2] + this.angles[i] - i9, this.units[i][3] + this.alphaData[i]) || collidesWithSprites(this.units[i][2] + this.layoutData[i] - i9, this.units[i][3] + this.attackReach[i], this.units[i][2] + this.angles[i] - i9, this.units[i][3] + this.alphaData[i])) {
                        z10 = true;
                        break;
                    } else {
                        i9 += this.game.tolerance;
                    }
                }
                if (z10) {
                    if (canShootAt(i) && !isBlockedByEntity(i)) {
                        if (this.units[i][0] == 8 || this.units[i][0] == 9) {
                            setAction(i, 29);
                            this.cursor = 28 + this.units[i][16] + jitter();
                            ((BaseCanvas) this.game).startAnimation(100 + i, getAnimationId(i), this.cursor);
                        } else {
                            attackAtDistance(i);
                        }
                    } else {
                        setAction(i, 4);
                        ((BaseCanvas) this.game).startAnimation(100 + i, getAnimationId(i), 16 + this.units[i][16] + jitter());
                    }
                } else {
                    // Clear reverse path for facing 2: action 19 with animation 13.
                    setAction(i, 19);
                    ((BaseCanvas) this.game).startAnimation(100 + i, getAnimationId(i), 13 + jitter());
                }
            }
        }
    }

    /**
     * Loads both probe point pairs for the facing. Facings 0, 1, 2, 3 select rows 4, 2, 6, 0, and
     * the next row (5, 3, 7, 1) gives the reverse pair, so facing 1 on type 0 reads rows 2 and 3
     * of TYPE_ZERO_BOUNDS. A facing outside 0 to 3 leaves the row at -1, and types 0 to 9 then
     * throw; other types keep their previous offsets.
     */
    private void setOffsetTables(int i) {
        short s = this.units[i][16];
        int i2 = -1;
        if (s == 0) {
            i2 = 4;
        } else if (s == 1) {
            i2 = 2;
        } else if (s == 2) {
            i2 = 6;
        } else if (s == 3) {
            i2 = 0;
        }
        if (this.units[i][0] == 0) {
            this.animFrames[i] = Selectable.TYPE_ZERO_BOUNDS[i2][0];
            this.lengths[i] = Selectable.TYPE_ZERO_BOUNDS[i2][1];
            this.animFrames2[i] = Selectable.TYPE_ZERO_BOUNDS[i2][2];
            this.ids[i] = Selectable.TYPE_ZERO_BOUNDS[i2][3];
            // Row i2 plus 1 supplies the reverse-probe points used by the second loop in
            // tryAttackFromDirection.
            this.layoutData[i] = Selectable.TYPE_ZERO_BOUNDS[i2 + 1][0];
            this.attackReach[i] = Selectable.TYPE_ZERO_BOUNDS[i2 + 1][1];
            this.angles[i] = Selectable.TYPE_ZERO_BOUNDS[i2 + 1][2];
            this.alphaData[i] = Selectable.TYPE_ZERO_BOUNDS[i2 + 1][3];
        } else if (this.units[i][0] == 8 || this.units[i][0] == 9) {
            this.animFrames[i] = Selectable.TYPE_EIGHT_NINE_BOUNDS[i2][0];
            this.lengths[i] = Selectable.TYPE_EIGHT_NINE_BOUNDS[i2][1];
            this.animFrames2[i] = Selectable.TYPE_EIGHT_NINE_BOUNDS[i2][2];
            this.ids[i] = Selectable.TYPE_EIGHT_NINE_BOUNDS[i2][3];
            this.layoutData[i] = Selectable.TYPE_EIGHT_NINE_BOUNDS[i2 + 1][0];
            this.attackReach[i] = Selectable.TYPE_EIGHT_NINE_BOUNDS[i2 + 1][1];
            this.angles[i] = Selectable.TYPE_EIGHT_NINE_BOUNDS[i2 + 1][2];
            this.alphaData[i] = Selectable.TYPE_EIGHT_NINE_BOUNDS[i2 + 1][3];
        } else if (this.units[i][0] >= 1 && this.units[i][0] <= 7) {
            this.animFrames[i] = Selectable.TYPE_ONE_TO_SEVEN_BOUNDS[i2][0];
            this.lengths[i] = Selectable.TYPE_ONE_TO_SEVEN_BOUNDS[i2][1];
            this.animFrames2[i] = Selectable.TYPE_ONE_TO_SEVEN_BOUNDS[i2][2];
            this.ids[i] = Selectable.TYPE_ONE_TO_SEVEN_BOUNDS[i2][3];
            this.layoutData[i] = Selectable.TYPE_ONE_TO_SEVEN_BOUNDS[i2 + 1][0];
            this.attackReach[i] = Selectable.TYPE_ONE_TO_SEVEN_BOUNDS[i2 + 1][1];
            this.angles[i] = Selectable.TYPE_ONE_TO_SEVEN_BOUNDS[i2 + 1][2];
            this.alphaData[i] = Selectable.TYPE_ONE_TO_SEVEN_BOUNDS[i2 + 1][3];
        }
    }
}
