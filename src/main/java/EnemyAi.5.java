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
    public int animId = -1;
    public short[][] entities;
    public int slotForType4 = -1;
    public int nextIndex = -1;

    /**
     * Copies the attack box offsets for entity n's facing from a 4x4 table chosen by type. Index 0
     * goes to attackLeftX, 1 to colorData, 2 to attackRightX and 3 to bottomOffsetY.
     */
    private void aimAndTurn(int n) {
        byte[] facingLeft = {0, -11, 24, -11};
        byte[] facingRight = {24, 0, 24, -11};
        byte[] facingTop = {0, 0, 24, 0};
        byte[] facingBottom = {0, 0, 0, -11};
        byte[][] facing = {facingLeft, facingRight, facingTop, facingBottom};
        byte[] facingLeft2 = {0, -10, 17, -10};
        byte[] facingRight2 = {17, 0, 17, -10};
        byte[] facingTop2 = {0, 0, 17, 0};
        byte[] facingBottom2 = {0, 0, 0, -10};
        byte[][] facing2 = {facingLeft2, facingRight2, facingTop2, facingBottom2};
        byte[] facingLeft3 = {0, -10, 17, -10};
        byte[] facingRight3 = {17, 0, 17, -10};
        byte[] facingTop3 = {0, 0, 17, 0};
        byte[] facingBottom3 = {0, 0, 0, -10};
        byte[][] facing3 = {facingLeft3, facingRight3, facingTop3, facingBottom3};
        // The facing in column 16 must be 0..3, or the table lookup throws. Types outside 0..8
        // leave the four arrays unchanged.
        if (this.entities[n][0] == 0) {
            this.attackLeftX[n] = (byte) facing[this.entities[n][16]][0];
            this.colorData[n] = (byte) facing[this.entities[n][16]][1];
            this.attackRightX[n] = (byte) facing[this.entities[n][16]][2];
            this.bottomOffsetY[n] = (byte) facing[this.entities[n][16]][3];
            return;
        }
        if (this.entities[n][0] == 8) {
            this.attackLeftX[n] = (byte) facing2[this.entities[n][16]][0];
            this.colorData[n] = (byte) facing2[this.entities[n][16]][1];
            this.attackRightX[n] = (byte) facing2[this.entities[n][16]][2];
            this.bottomOffsetY[n] = (byte) facing2[this.entities[n][16]][3];
            return;
        }
        if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
            this.attackLeftX[n] = (byte) facing3[this.entities[n][16]][0];
            this.colorData[n] = (byte) facing3[this.entities[n][16]][1];
            this.attackRightX[n] = (byte) facing3[this.entities[n][16]][2];
            this.bottomOffsetY[n] = (byte) facing3[this.entities[n][16]][3];
        }
    }

    /**
     * Copies four offsets for entity n from the table row given by column 4 minus 12. Column 4
     * must be at least 12 and inside the table, or the lookup throws. For example, a value of 14
     * reads row 2.
     */
    private void dir2(final int n) {
        if (this.entities[n][0] == 0) {
            this.frameE[n] = (byte) OffsetTable.leftOffsets[this.entities[n][4] - 12][0];
            this.aimBuf[n] = (byte) OffsetTable.leftOffsets[this.entities[n][4] - 12][1];
            this.effectData[n] = (byte) OffsetTable.leftOffsets[this.entities[n][4] - 12][2];
            this.frameH[n] = (byte) OffsetTable.leftOffsets[this.entities[n][4] - 12][3];
        } else if (this.entities[n][0] == 8) {
            this.frameE[n] = (byte) OffsetTable.rightOffsets[this.entities[n][4] - 12][0];
            this.aimBuf[n] = (byte) OffsetTable.rightOffsets[this.entities[n][4] - 12][1];
            this.effectData[n] = (byte) OffsetTable.rightOffsets[this.entities[n][4] - 12][2];
            this.frameH[n] = (byte) OffsetTable.rightOffsets[this.entities[n][4] - 12][3];
        } else if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
            this.frameE[n] = (byte) OffsetTable.topOffsets[this.entities[n][4] - 12][0];
            this.aimBuf[n] = (byte) OffsetTable.topOffsets[this.entities[n][4] - 12][1];
            this.effectData[n] = (byte) OffsetTable.topOffsets[this.entities[n][4] - 12][2];
            this.frameH[n] = (byte) OffsetTable.topOffsets[this.entities[n][4] - 12][3];
        }
    }

    /**
     * Puts piece n into a free slot, records its id and board index, and links its run of entities
     * to that slot.
     */
    public final void placePiece(final int n) {
        // attrs[n][3] is set to 2 before anything else, so the piece is marked even when no free
        // slot turns out to be available.
        this.attrs[n][3] = 2;
        // Stage-specific side effects run before slot selection. In stage 1, a piece of type 0
        // sets up the game's target, action and command state and swaps history entry 226 for 227.
        // In stage 2, a piece of type 8 only switches the game mode.
        if (this.game.stage == 1 && this.attrs[n][0] == 0) {
            this.game.fireHeld = true;
            this.game.setTarget(4, 14);
            this.game.action = 5;
            this.game.command = 2;
            this.game.callTarget = 438;
            this.game.pushHistory(227);
            this.game.removeHistory(226);
        } else if (this.game.stage == 2 && this.attrs[n][0] == 8) {
            this.game.mode = 102;
        }
        // take the first free slot
        byte mode2 = 0;
        // Takes the lowest index whose damageData entry is -1. If no entry is -1, the loop ends
        // without assigning, so this.mode keeps its previous value and that slot is overwritten
        // below.
        while (mode2 < this.damageData.length) {
            if (this.damageData[mode2] == -1) {
                this.mode = mode2;
                if (this.game.stage == 2) {
                    if (this.attrs[n][0] == 4) {
                        // In stage 2 only, the slot index is also recorded per piece type: type 4
                        // goes to slotForType4 and type 5 to nextIndex. Both fields stay -1 until
                        // such a piece is placed.
                        this.slotForType4 = this.mode;
                    }
                    if (this.attrs[n][0] == 5) {
                        this.nextIndex = this.mode;
                    }
                    break;
                }
                break;
            } else {
                ++mode2;
            }
        }
        // This write and the two below always run, even when no free slot was found. The slot
        // index is this.mode, which may be left over from an earlier call.
        this.damageData[this.mode] = (byte) n;
        this.cooldownBuf[this.mode] = (byte) this.attrs[n][6];
        this.boardIndex[this.mode] = (byte) this.findIndexById(this.cooldownBuf[this.mode]);
        // Column 33 is cleared only when the slot's first entity is not type 12. In stage 1,
        // attrs[n][0] must also not be 1; in every other stage that second test always passes.
        if (this.entities[this.boardIndex[this.mode]][0] != 12 && ((this.game.stage == 1 && this.attrs[n][0] != 1) || this.game.stage != 1)) {
            this.entities[this.boardIndex[this.mode]][33] = 0;
        }
        // Marks attrs[n][5] consecutive entities, starting at id attrs[n][6], as belonging to this
        // slot by writing the slot index into column 35. Each id is cast to byte before lookup, so
        // an id past 127 wraps to a negative value. A count of zero or less marks none.
        for (byte count = (byte) this.attrs[n][5], i = 0; i < count; ++i) {
            final byte index = (byte) this.findIndexById((byte) (this.attrs[n][6] + i));
            this.entities[index][35] = this.mode;
        }
    }

    /**
     * Sets the housing step for entity n's type, turns the entity toward the player, and starts
     * the matching turn animation in slot 75+n.
     */
    private void housingSprite(final int n) {
        int animation = -1;
        // Types 0 and 1-7 also clear lastSprite. Type 8 keeps its value, and any other type
        // changes neither step nor lastSprite.
        if (this.entities[n][0] == 0) {
            this.setStep(n, 5);
            this.lastSprite[n] = -1;
        } else if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
            this.lastSprite[n] = -1;
            this.setStep(n, 26);
        } else if (this.entities[n][0] == 8) {
            this.setStep(n, 28);
        }
        if (this.game.facing2 == 1) {
            // When game.facing2 is 1, the angle is taken from a point 16 pixels left of the
            // player. The player position is in 24.8 fixed point, so >>8 gives whole pixels.
            this.entities[n][6] = (short) GameScreen.angleBetween((this.game.playerX >> 8) - 16, this.game.playerY >> 8, this.entities[n][2], this.entities[n][3], 1);
        } else {
            this.entities[n][6] = (short) GameScreen.angleBetween(this.game.playerX >> 8, this.game.playerY >> 8, this.entities[n][2], this.entities[n][3], 1);
        }
        // pick the facing from the quadrant of the angle
        if (this.entities[n][6] <= 135 && this.entities[n][6] > 45) {
            this.entities[n][16] = 0;
            if (this.entities[n][0] == 0) {
                // Type 0 uses animations 28..31 and every other type uses 40..43. The base is the
                // same for types 1-8, even though type 8 gets a different step above.
                animation = 28 + this.zero();
            } else {
                animation = 40 + this.zero();
            }
        } else if (this.entities[n][6] <= 225 && this.entities[n][6] > 135) {
            this.entities[n][16] = 3;
            if (this.entities[n][0] == 0) {
                animation = 31 + this.zero();
            } else {
                animation = 43 + this.zero();
            }
        } else if (this.entities[n][6] <= 315 && this.entities[n][6] > 225) {
            this.entities[n][16] = 2;
            if (this.entities[n][0] == 0) {
                animation = 30 + this.zero();
            } else {
                animation = 42 + this.zero();
            }
        } else if ((this.entities[n][6] <= 45 && this.entities[n][6] >= 0) || (this.entities[n][6] > 315 && this.entities[n][6] <= 360)) {
            this.entities[n][16] = 1;
            if (this.entities[n][0] == 0) {
                animation = 29 + this.zero();
            } else {
                animation = 41 + this.zero();
            }
        }
        ((BaseCanvas) this.game).setAnimation(75 + n, this.delayFor(n), animation);
    }

    /**
     * Per-facing frame delay. Type 0 gives 10, 8, 12 or 8 for facings 0-3, and types 1-7 give 7,
     * 8, 7 or 10. Type 8, other types and any facing outside 0..3 return 0.
     */
    private int getFrameDelay(final int n) {
        int delay = 0;
        if (this.entities[n][0] == 0) {
            switch (this.entities[n][16]) {
                case 0: {
                    delay = 10;
                    break;
                }
                case 1: {
                    delay = 8;
                    break;
                }
                case 2: {
                    delay = 12;
                    break;
                }
                case 3: {
                    delay = 8;
                    break;
                }
            }
        } else if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
            switch (this.entities[n][16]) {
                case 0: {
                    delay = 7;
                    break;
                }
                case 1: {
                    delay = 8;
                    break;
                }
                case 2: {
                    delay = 7;
                    break;
                }
                case 3: {
                    delay = 10;
                    break;
                }
            }
        }
        return delay;
    }

    // probes the front edge first; if it is blocked, probes the back edge
    private void flyAndShoot(final int n) {
        this.initSpriteFrames(n);
        boolean clear = false;
        boolean blocked = false;
        if (this.entities[n][16] == 3) {
            clear = true;
            // Samples 0..16 pixels along the edge in steps of game.tileBits. With a step of 8, for
            // example, the positions checked are 0, 8 and 16. A step of zero or less never ends
            // the loop.
            for (int i = 0; i <= 16; i += this.game.tileBits) {
                if (this.isBlocked(this.entities[n][2] + this.animIds[n], this.entities[n][3] + this.frameCount[n] + i) || this.isBlocked(this.entities[n][2] + this.animFrames[n], this.entities[n][3] + this.offsetY2[n] + i) || this.hitsSolid(this.entities[n][2] + this.animIds[n], this.entities[n][3] + this.frameCount[n] + i, this.entities[n][2] + this.animFrames[n], this.entities[n][3] + this.offsetY2[n] + i)) {
                    blocked = true;
                    clear = false;
                    break;
                }
            }
            // Exactly one of clear or blocked is true after the first probe, so only one of these
            // two branches runs.
            if (clear) {
                blocked = false;
                this.setStep(n, 12);
                ((BaseCanvas) this.game).setAnimation(75 + n, this.delayFor(n), 15 + this.zero());
            }
            if (blocked) {
                blocked = false;
                for (int i = 0; i <= 16; i += this.game.tileBits) {
                    if (this.isBlocked(this.entities[n][2] + this.animFrames2[n], this.entities[n][3] + this.animData[n] - i) || this.isBlocked(this.entities[n][2] + this.animDelays[n], this.entities[n][3] + this.attackTimers[n] - i) || this.hitsSolid(this.entities[n][2] + this.animFrames2[n], this.entities[n][3] + this.animData[n] - i, this.entities[n][2] + this.animDelays[n], this.entities[n][3] + this.attackTimers[n] - i)) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    blocked = false;
                    // When both edges are blocked, an entity that cannot shoot or that overlaps
                    // another entity goes to idle step 4, with animation 16 plus its facing. Type
                    // 8 instead goes to step 29, and every other type is handed to handleArrival.
                    if (!this.canShoot(n) || this.collidesWithEntity(n)) {
                        this.setStep(n, 4);
                        ((BaseCanvas) this.game).setAnimation(75 + n, this.delayFor(n), 16 + this.entities[n][16] + this.zero());
                    } else if (this.entities[n][0] == 8) {
                        this.setStep(n, 29);
                        // animId is stored on the object as well as passed on, so the last chosen
                        // attack animation stays readable after this call.
                        this.animId = 28 + this.entities[n][16] + this.zero();
                        ((BaseCanvas) this.game).setAnimation(75 + n, this.delayFor(n), this.animId);
                    } else {
                        this.handleArrival(n);
                    }
                } else {
                    this.setStep(n, 13);
                    final int i = 14 + this.zero();
                    ((BaseCanvas) this.game).setAnimation(75 + n, this.delayFor(n), i);
                }
            }
        } else if (this.entities[n][16] == 1) {
            clear = true;
            for (int i = 0; i <= 16; i += this.game.tileBits) {
                if (this.isBlocked(this.entities[n][2] + this.animIds[n], this.entities[n][3] + this.frameCount[n] + i) || this.isBlocked(this.entities[n][2] + this.animFrames[n], this.entities[n][3] + this.offsetY2[n] + i) || this.hitsSolid(this.entities[n][2] + this.animIds[n], this.entities[n][3] + this.frameCount[n] + i, this.entities[n][2] + this.animFrames[n], this.entities[n][3] + this.offsetY2[n] + i)) {
                    blocked = true;
                    clear = false;
                    break;
                }
            }
            if (clear) {
                blocked = false;
                this.setStep(n, 14);
                ((BaseCanvas) this.game).setAnimation(75 + n, this.delayFor(n), 11 + this.zero());
            }
            if (blocked) {
                blocked = false;
                for (int i = 0; i <= 16; i += this.game.tileBits) {
                    // Unlike facing 3, the solid-tile test in this back-edge probe uses the raw y
                    // in column 3 without adding animData or attackTimers. The two tile checks
                    // before it do add those offsets.
                    if (this.isBlocked(this.entities[n][2] + this.animFrames2[n], this.entities[n][3] + this.animData[n] - i) || this.isBlocked(this.entities[n][2] + this.animDelays[n], this.entities[n][3] + this.attackTimers[n] - i) || this.hitsSolid(this.entities[n][2] + this.animFrames2[n], this.entities[n][3] - i, this.entities[n][2] + this.animDelays[n], this.entities[n][3] - i)) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    blocked = false;
                    if (!this.canShoot(n) || this.collidesWithEntity(n)) {
                        this.setStep(n, 4);
                        ((BaseCanvas) this.game).setAnimation(75 + n, this.delayFor(n), 16 + this.entities[n][16] + this.zero());
                    } else if (this.entities[n][0] == 8) {
                        this.setStep(n, 29);
                        this.animId = 28 + this.entities[n][16] + this.zero();
                        ((BaseCanvas) this.game).setAnimation(75 + n, this.delayFor(n), this.animId);
                    } else {
                        this.handleArrival(n);
                    }
                } else {
                    this.setStep(n, 15);
                    final int i = 10 + this.zero();
                    ((BaseCanvas) this.game).setAnimation(75 + n, this.delayFor(n), i);
                }
            }
        } else if (this.entities[n][16] == 0) {
            clear = true;
            for (int i = 0; i <= 16; i += this.game.tileBits) {
                if (this.isBlocked(this.entities[n][2] + this.animIds[n] + i, this.entities[n][3] + this.frameCount[n]) || this.isBlocked(this.entities[n][2] + this.animFrames[n] + i, this.entities[n][3] + this.offsetY2[n]) || this.hitsSolid(this.entities[n][2] + this.animIds[n] + i, this.entities[n][3] + this.frameCount[n], this.entities[n][2] + this.animFrames[n] + i, this.entities[n][3] + this.offsetY2[n])) {
                    blocked = true;
                    clear = false;
                    break;
                }
            }
            if (clear) {
                blocked = false;
                this.setStep(n, 16);
                ((BaseCanvas) this.game).setAnimation(75 + n, this.delayFor(n), 8 + this.zero());
            }
            if (blocked) {
                blocked = false;
                for (int i = 0; i <= 16; i += this.game.tileBits) {
                    if (this.isBlocked(this.entities[n][2] + this.animFrames2[n] - i, this.entities[n][3] + this.animData[n]) || this.isBlocked(this.entities[n][2] + this.animDelays[n] - i, this.entities[n][3] + this.attackTimers[n]) || this.hitsSolid(this.entities[n][2] + this.animFrames2[n] - i, this.entities[n][3] + this.animData[n], this.entities[n][2] + this.animDelays[n] - i, this.entities[n][3] + this.attackTimers[n])) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    blocked = false;
                    if (!this.canShoot(n) || this.collidesWithEntity(n)) {
                        this.setStep(n, 4);
                        ((BaseCanvas) this.game).setAnimation(75 + n, this.delayFor(n), 16 + this.entities[n][16] + this.zero());
                    } else if (this.entities[n][0] == 8) {
                        this.setStep(n, 29);
                        this.animId = 28 + this.entities[n][16] + this.zero();
                        ((BaseCanvas) this.game).setAnimation(75 + n, this.delayFor(n), this.animId);
                    } else {
                        this.handleArrival(n);
                    }
                } else {
                    this.setStep(n, 17);
                    final int i = 9 + this.zero();
                    ((BaseCanvas) this.game).setAnimation(75 + n, this.delayFor(n), i);
                }
            }
        } else if (this.entities[n][16] == 2) {
            clear = true;
            for (int i = 0; i <= 16; i += this.game.tileBits) {
                if (this.isBlocked(this.entities[n][2] + this.animIds[n] + i, this.entities[n][3] + this.frameCount[n]) || this.isBlocked(this.entities[n][2] + this.animFrames[n] + i, this.entities[n][3] + this.offsetY2[n]) || this.hitsSolid(this.entities[n][2] + this.animIds[n] + i, this.entities[n][3] + this.frameCount[n], this.entities[n][2] + this.animFrames[n] + i, this.entities[n][3] + this.offsetY2[n])) {
                    blocked = true;
                    clear = false;
                    break;
                }
            }
            if (clear) {
                blocked = false;
                this.setStep(n, 18);
                ((BaseCanvas) this.game).setAnimation(75 + n, this.delayFor(n), 12 + this.zero());
            }
            if (blocked) {
                blocked = false;
                for (int i = 0; i <= 16; i += this.game.tileBits) {
                    if (this.isBlocked(this.entities[n][2] + this.animFrames2[n] - i, this.entities[n][3] + this.animData[n]) || this.isBlocked(this.entities[n][2] + this.animDelays[n] - i, this.entities[n][3] + this.attackTimers[n]) || this.hitsSolid(this.entities[n][2] + this.animFrames2[n] - i, this.entities[n][3] + this.animData[n], this.entities[n][2] + this.animDelays[n] - i, this.entities[n][3] + this.attackTimers[n])) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    blocked = false;
                    if (!this.canShoot(n) || this.collidesWithEntity(n)) {
                        this.setStep(n, 4);
                        ((BaseCanvas) this.game).setAnimation(75 + n, this.delayFor(n), 16 + this.entities[n][16] + this.zero());
                    } else if (this.entities[n][0] == 8) {
                        this.setStep(n, 29);
                        this.animId = 28 + this.entities[n][16] + this.zero();
                        ((BaseCanvas) this.game).setAnimation(75 + n, this.delayFor(n), this.animId);
                    } else {
                        this.handleArrival(n);
                    }
                } else {
                    this.setStep(n, 19);
                    final int i = 13 + this.zero();
                    ((BaseCanvas) this.game).setAnimation(75 + n, this.delayFor(n), i);
                }
            }
        }
    }

    /**
     * Loads two rows of four edge offsets for entity n. The first row is the front edge and the
     * row after it is the back edge. Facing 3 uses rows 0-1, facing 1 rows 2-3, facing 0 rows 4-5
     * and facing 2 rows 6-7.
     */
    private void initSpriteFrames(final int n) {
        final short direction = this.entities[n][16];
        // first of the two offset rows for this facing
        int row = -1;
        if (direction == 0) {
            row = 4;
        } else if (direction == 1) {
            row = 2;
        } else if (direction == 2) {
            row = 6;
        } else if (direction == 3) {
            row = 0;
        }
        // Type 0 reads leftOffsets, type 8 reads rightOffsets, and types 1-7 read topOffsets. Any
        // other type leaves the eight offset arrays unchanged from their previous values.
        if (this.entities[n][0] == 0) {
            this.animIds[n] = (byte) OffsetTable.leftOffsets[row][0];
            this.frameCount[n] = (byte) OffsetTable.leftOffsets[row][1];
            this.animFrames[n] = (byte) OffsetTable.leftOffsets[row][2];
            this.offsetY2[n] = (byte) OffsetTable.leftOffsets[row][3];
            this.animFrames2[n] = (byte) OffsetTable.leftOffsets[row + 1][0];
            this.animData[n] = (byte) OffsetTable.leftOffsets[row + 1][1];
            this.animDelays[n] = (byte) OffsetTable.leftOffsets[row + 1][2];
            this.attackTimers[n] = (byte) OffsetTable.leftOffsets[row + 1][3];
        } else if (this.entities[n][0] == 8) {
            this.animIds[n] = (byte) OffsetTable.rightOffsets[row][0];
            this.frameCount[n] = (byte) OffsetTable.rightOffsets[row][1];
            this.animFrames[n] = (byte) OffsetTable.rightOffsets[row][2];
            this.offsetY2[n] = (byte) OffsetTable.rightOffsets[row][3];
            this.animFrames2[n] = (byte) OffsetTable.rightOffsets[row + 1][0];
            this.animData[n] = (byte) OffsetTable.rightOffsets[row + 1][1];
            this.animDelays[n] = (byte) OffsetTable.rightOffsets[row + 1][2];
            this.attackTimers[n] = (byte) OffsetTable.rightOffsets[row + 1][3];
        } else if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
            this.animIds[n] = (byte) OffsetTable.topOffsets[row][0];
            this.frameCount[n] = (byte) OffsetTable.topOffsets[row][1];
            this.animFrames[n] = (byte) OffsetTable.topOffsets[row][2];
            this.offsetY2[n] = (byte) OffsetTable.topOffsets[row][3];
            this.animFrames2[n] = (byte) OffsetTable.topOffsets[row + 1][0];
            this.animData[n] = (byte) OffsetTable.topOffsets[row + 1][1];
            this.animDelays[n] = (byte) OffsetTable.topOffsets[row + 1][2];
            this.attackTimers[n] = (byte) OffsetTable.topOffsets[row + 1][3];
        }
    }

    /**
     * Returns a duration for entity n from its step in column 4, its facing in column 16 and its
     * type. Only types 0, 1, 7 and 8 get a value; every other type and any unmatched step returns
     * 0.
     */
    private int getAnimationTime(final int n) {
        int time = 0;
        switch (this.entities[n][0]) {
            case 0:
            case 1:
            case 7:
            case 8: {
                if (this.entities[n][4] == 37) {
                    switch (this.entities[n][16]) {
                        case 0: {
                            time = 800;
                            break;
                        }
                        case 1: {
                            time = 800;
                            break;
                        }
                        case 2: {
                            time = 800;
                            break;
                        }
                        case 3: {
                            time = 800;
                            break;
                        }
                    }
                    break;
                }
                // In step 5 the checks differ by facing. Facings 0 and 2 give 700 only for type 0,
                // while facings 1 and 3 give 700 for all types 0..7. Type 8 therefore always gets
                // 1300.
                if (this.entities[n][4] == 5) {
                    switch (this.entities[n][16]) {
                        case 0: {
                            if (this.entities[n][0] == 0) {
                                time = 700;
                                break;
                            }
                            time = 1300;
                            break;
                        }
                        case 1: {
                            if (this.entities[n][0] >= 0 && this.entities[n][0] <= 7) {
                                time = 700;
                                break;
                            }
                            time = 1300;
                            break;
                        }
                        case 2: {
                            if (this.entities[n][0] == 0) {
                                time = 700;
                                break;
                            }
                            time = 1300;
                            break;
                        }
                        case 3: {
                            if (this.entities[n][0] >= 0 && this.entities[n][0] <= 7) {
                                time = 700;
                                break;
                            }
                            time = 1300;
                            break;
                        }
                    }
                    break;
                }
                if (this.entities[n][4] == 26) {
                    switch (this.entities[n][16]) {
                        case 0: {
                            time = 700;
                            break;
                        }
                        case 1: {
                            time = 700;
                            break;
                        }
                        case 2: {
                            time = 700;
                            break;
                        }
                        case 3: {
                            time = 800;
                            break;
                        }
                    }
                    break;
                }
                // Step 24 gives a value only to types 1 and 7, namely 450, or 400 for facing 2.
                // Types 0 and 8 return 0.
                if (this.entities[n][4] == 24) {
                    if (this.entities[n][0] == 1 || this.entities[n][0] == 7) {
                        switch (this.entities[n][16]) {
                            case 0: {
                                time = 450;
                                break;
                            }
                            case 1: {
                                time = 450;
                                break;
                            }
                            case 2: {
                                time = 400;
                                break;
                            }
                            case 3: {
                                time = 450;
                                break;
                            }
                        }
                        break;
                    }
                    break;
                } else {
                    if (this.entities[n][4] == 30 || this.entities[n][4] == 27) {
                        switch (this.entities[n][16]) {
                            case 0: {
                                time = 90;
                                break;
                            }
                            case 1: {
                                time = 90;
                                break;
                            }
                            case 2: {
                                time = 90;
                                break;
                            }
                            case 3: {
                                time = 90;
                                break;
                            }
                        }
                        break;
                    }
                    // Step 10 gives 500 only for type 0. Every other type in this group returns 0.
                    if (this.entities[n][4] == 10) {
                        switch (this.entities[n][16]) {
                            case 0: {
                                if (this.entities[n][0] == 0) {
                                    time = 500;
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                if (this.entities[n][0] == 0) {
                                    time = 500;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                if (this.entities[n][0] == 0) {
                                    time = 500;
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                if (this.entities[n][0] == 0) {
                                    time = 500;
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    // Step 8 gives 280 for type 0. Types 1 and 7 get 381 on facings 0 and 2 and
                    // 300 on facings 1 and 3, and type 8 gets 500.
                    if (this.entities[n][4] == 8) {
                        switch (this.entities[n][16]) {
                            case 0: {
                                if (this.entities[n][0] == 0) {
                                    time = 280;
                                    break;
                                }
                                if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
                                    time = 381;
                                    break;
                                }
                                time = 500;
                                break;
                            }
                            case 1: {
                                if (this.entities[n][0] == 0) {
                                    time = 280;
                                    break;
                                }
                                if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
                                    time = 300;
                                    break;
                                }
                                time = 500;
                                break;
                            }
                            case 2: {
                                if (this.entities[n][0] == 0) {
                                    time = 280;
                                    break;
                                }
                                if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
                                    time = 381;
                                    break;
                                }
                                time = 500;
                                break;
                            }
                            case 3: {
                                if (this.entities[n][0] == 0) {
                                    time = 280;
                                    break;
                                }
                                if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
                                    time = 300;
                                    break;
                                }
                                time = 500;
                                break;
                            }
                        }
                        break;
                    }
                    if (this.entities[n][4] == 29) {
                        // In step 29, when column 11 is 7 the facings other than 0 take 1400
                        // instead of 1300.
                        if (this.entities[n][11] == 7) {
                            switch (this.entities[n][16]) {
                                case 0: {
                                    time = 1300;
                                    break;
                                }
                                case 1: {
                                    time = 1400;
                                    break;
                                }
                                case 2: {
                                    time = 1400;
                                    break;
                                }
                                case 3: {
                                    time = 1400;
                                    break;
                                }
                            }
                            break;
                        }
                        switch (this.entities[n][16]) {
                            case 0: {
                                time = 1300;
                                break;
                            }
                            case 1: {
                                time = 1300;
                                break;
                            }
                            case 2: {
                                time = 1300;
                                break;
                            }
                            case 3: {
                                time = 1300;
                                break;
                            }
                        }
                        break;
                    } else {
                        // The last case is step 0. Its durations are 160, 200, 200 and 400 for
                        // facings 0-3.
                        if (this.entities[n][4] != 0) {
                            break;
                        }
                        switch (this.entities[n][16]) {
                            case 0: {
                                time = 160;
                                break;
                            }
                            case 1: {
                                time = 200;
                                break;
                            }
                            case 2: {
                                time = 200;
                                break;
                            }
                            case 3: {
                                time = 400;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
        return time;
    }
}
