public final class EnemyAi implements ProbabilityTable, Updatable, SpriteData, OffsetTable, Updatable2 {
    public GameScreen game;
    public byte[] animIds;
    public byte[] animFrames2;
    public byte[] animDelays;
    public byte[] frameCount;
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
    public byte mode = 0;
    public int animId = -1;
    public short[][] entities;
    public short[][] attrs;

    /**
     * The speed depends on the unit state in column 4 and the unit type in column 0. Type 0, types
     * 1 to 7, and all other types each get their own value. Any state other than 12 to 23 returns
     * 0.
     */
    private int speedFor(int n) {
        int zO = 0;
        if (this.entities[n][4] == 12) {
            if (this.entities[n][0] == 0) {
                zO = 300;
            } else if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
                zO = 375;
            } else {
                zO = 500;
            }
        } else if (this.entities[n][4] == 13) {
            if (this.entities[n][0] == 0) {
                zO = 300;
            } else if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
                zO = 375;
            } else {
                zO = 500;
            }
        } else if (this.entities[n][4] == 14) {
            if (this.entities[n][0] == 0) {
                zO = 300;
            } else if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
                zO = 375;
            } else {
                zO = 500;
            }
        } else if (this.entities[n][4] == 15) {
            if (this.entities[n][0] == 0) {
                zO = 300;
            } else if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
                zO = 375;
            } else {
                zO = 500;
            }
        } else if (this.entities[n][4] == 16) {
            // States 16 and 17 give type 0 the faster value of 600 instead of 300.
            if (this.entities[n][0] == 0) {
                zO = 600;
            } else if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
                zO = 375;
            } else if (this.entities[n][11] == 7) {
                zO = 500;
            } else {
                zO = 500;
            }
        } else if (this.entities[n][4] == 17) {
            if (this.entities[n][0] == 0) {
                zO = 600;
            } else if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
                zO = 375;
            } else if (this.entities[n][11] == 7) {
                zO = 500;
            } else {
                zO = 500;
            }
        } else if (this.entities[n][4] == 19) {
            if (this.entities[n][0] == 0) {
                zO = 360;
            } else if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
                zO = 375;
            } else {
                zO = 500;
            }
        } else if (this.entities[n][4] == 18) {
            if (this.entities[n][0] == 0) {
                zO = 360;
            } else if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
                zO = 375;
            } else {
                zO = 500;
            }
        } else if (this.entities[n][4] == 20) {
            if (this.entities[n][0] == 0) {
                zO = 480;
            } else if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
                zO = 525;
            } else {
                zO = 800;
            }
        } else if (this.entities[n][4] == 21) {
            if (this.entities[n][0] == 0) {
                zO = 480;
            } else if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
                zO = 450;
            } else {
                zO = 420;
            }
        } else if (this.entities[n][4] == 22) {
            if (this.entities[n][0] == 0) {
                zO = 480;
            } else if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
                zO = 450;
            } else {
                zO = 420;
            }
        } else if (this.entities[n][4] == 23) {
            if (this.entities[n][0] == 0) {
                zO = 480;
            } else if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
                zO = 450;
            } else {
                zO = 420;
            }
        }
        return zO;
    }

    /**
     * The differences are widened to long before squaring, so large coordinate gaps do not
     * overflow int. For example, (0,0) to (3,4) gives the integer square root of 25, which is 5.
     */
    public static long distance(int x1, int y1, int x2, int y2) {
        long n = Math.abs(x2 - x1);
        long n2 = Math.abs(y2 - y1);
        return GameScreen.isqrt(n * n + n2 * n2);
    }

    private boolean canAttack(int n) {
        boolean b = false;
        long dist = 0L;
        // When facing2 is 1, the target x is moved 16 pixels left, so the range is measured to the
        // other side of the player sprite. Positions in playerX and playerY carry 8 fractional
        // bits, hence the shift by 8.
        if (this.game.facing2 == 1) {
            dist = distance(this.entities[n][2], this.entities[n][3], (this.game.playerX >> 8) - 16, this.game.playerY >> 8);
        } else {
            dist = distance(this.entities[n][2], this.entities[n][3], this.game.playerX >> 8, this.game.playerY >> 8);
        }
        // Type 0 aims its line-of-sight ray at the player's x, while other types aim at centerX.
        // Both aim 10 pixels above playerY. An attack also needs no overlap with another unit, the
        // target within attackRange, and act above 0.
        if (((this.entities[n][0] != 0 && !this.game.castRay(this.entities[n][2], this.entities[n][3], this.game.centerX, (this.game.playerY >> 8) - 10, 4, 1)) || (this.entities[n][0] == 0 && !this.game.castRay(this.entities[n][2], this.entities[n][3], this.game.playerX >> 8, (this.game.playerY >> 8) - 10, 4, 1))) && !this.collidesWithEntity(n) && dist <= this.attackRange(n) && this.game.act > 0) {
            b = true;
        }
        return b;
    }

    // Picks one of three free directions relative to the player; when the last one is blocked, fires or turns toward the target.
    private void placeUnit(int i) {
        this.resetMovement(i);
        this.entities[i][6] = (short) GameScreen.angleBetween(this.game.playerX >> 8, this.game.playerY >> 8, this.entities[i][2], this.entities[i][3], 1);
        byte choice = this.game.randomRange(1, 3);
        if (this.entities[i][6] >= 135 && this.entities[i][6] < 225) {
            boolean blocked = false;
            if (choice == 1) {
                // The probe walks 0 to 32 pixels in steps of tileBits, so it checks one tile width
                // at a time. With tileBits 8, it tests offsets 0, 8, 16, 24 and 32.
                for (int step = 0; step <= 32; step += this.game.tileBits) {
                    if (this.isBlocked(this.entities[i][2] + this.attackLeftX[i], this.entities[i][3] - step) || this.isBlocked(this.entities[i][2] + this.attackRightX[i], this.entities[i][3] - step)
                            || this.hitsSolid(this.entities[i][2] + this.attackLeftX[i], this.entities[i][3] - step, this.entities[i][2] + this.attackRightX[i], this.entities[i][3] - step)) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    choice = 2;
                    blocked = false;
                } else {
                    // Direction codes in entities[i][16] follow the probe axis: 0 is up (y minus
                    // step), 1 is right (x plus step), 2 is down (y plus step) and 3 is left (x
                    // minus step). The walk animation is 16 plus the code.
                    this.entities[i][16] = 0;
                    this.setStep(i, 3);
                    ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), 16 + zero());
                }
            }
            if (choice == 2) {
                for (int step = 0; step <= 32; step += this.game.tileBits) {
                    if (this.isBlocked(this.entities[i][2] + step, this.entities[i][3] + this.colorData[i]) || this.isBlocked(this.entities[i][2] + step, this.entities[i][3] + this.bottomOffsetY[i])
                            || this.hitsSolid(this.entities[i][2] + step, this.entities[i][3] + this.colorData[i], this.entities[i][2] + step, this.entities[i][3] + this.bottomOffsetY[i])) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    choice = 3;
                    blocked = false;
                } else {
                    this.entities[i][16] = 1;
                    this.setStep(i, 3);
                    ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), 17 + zero());
                }
            }
            if (choice == 3) {
                for (int step = 0; step <= 32; step += this.game.tileBits) {
                    if (this.isBlocked(this.entities[i][2] + this.attackLeftX[i], this.entities[i][3] + step) || this.isBlocked(this.entities[i][2] + this.attackRightX[i], this.entities[i][3] + step)
                            || this.hitsSolid(this.entities[i][2] + this.attackLeftX[i], this.entities[i][3] + step, this.entities[i][2] + this.attackRightX[i], this.entities[i][3] + step)) {
                        blocked = true;
                        break;
                    }
                }
                // Once every tried direction is blocked, the unit shoots or closes in only if it
                // has a line to the player, does not touch another unit and is visible. Otherwise
                // it only turns to face the target. Either way, entities[i][1] is cleared.
                if (blocked) {
                    this.entities[i][16] = 3;
                    if (this.canShoot(i) && !this.collidesWithEntity(i) && this.isOnScreen(i)) {
                        if (this.entities[i][0] == 8) {
                            this.setStep(i, 29);
                            // The attack animation ids are 28 plus the direction code. For
                            // example, facing down (2) gives 30.
                            this.animId = 28 + this.entities[i][16] + zero();
                            ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), this.animId);
                        } else {
                            this.pursue(i);
                        }
                    } else {
                        this.faceTowardTarget(i);
                    }
                    this.entities[i][1] = 0;
                    return;
                }
                this.entities[i][16] = 2;
                this.setStep(i, 3);
                ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), 18 + zero());
                return;
            }
        } else if (this.entities[i][6] >= 225 && this.entities[i][6] < 315) {
            boolean blocked = false;
            if (choice == 1) {
                for (int step = 0; step <= 32; step += this.game.tileBits) {
                    if (this.isBlocked(this.entities[i][2] + step, this.entities[i][3] + this.colorData[i]) || this.isBlocked(this.entities[i][2] + step, this.entities[i][3] + this.bottomOffsetY[i])
                            || this.hitsSolid(this.entities[i][2] + step, this.entities[i][3] + this.colorData[i], this.entities[i][2] + step, this.entities[i][3] + this.bottomOffsetY[i]) || this.hitsBase(this.entities[i][2] + step, this.entities[i][3])) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    choice = 2;
                    blocked = false;
                } else {
                    this.entities[i][16] = 1;
                    this.setStep(i, 3);
                    ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), 17 + zero());
                }
            }
            if (choice == 2) {
                for (int step = 0; step <= 32; step += this.game.tileBits) {
                    if (this.isBlocked(this.entities[i][2] - step, this.entities[i][3] + this.colorData[i]) || this.isBlocked(this.entities[i][2] - step, this.entities[i][3] + this.bottomOffsetY[i])
                            || this.hitsSolid(this.entities[i][2] - step, this.entities[i][3] + this.colorData[i], this.entities[i][2] - step, this.entities[i][3] + this.bottomOffsetY[i]) || this.hitsBase(this.entities[i][2] - step, this.entities[i][3])) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    choice = 3;
                    blocked = false;
                } else {
                    this.entities[i][16] = 3;
                    this.setStep(i, 3);
                    ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), 19 + zero());
                }
            }
            if (choice == 3) {
                for (int step = 0; step <= 32; step += this.game.tileBits) {
                    if (this.isBlocked(this.entities[i][2] + this.attackLeftX[i], this.entities[i][3] - step) || this.isBlocked(this.entities[i][2] + this.attackRightX[i], this.entities[i][3] - step)
                            || this.hitsSolid(this.entities[i][2] + this.attackLeftX[i], this.entities[i][3] - step, this.entities[i][2] + this.attackRightX[i], this.entities[i][3] - step) || this.hitsBase(this.entities[i][2], this.entities[i][3] - step)) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    this.entities[i][16] = 2;
                    if (this.canShoot(i) && !this.collidesWithEntity(i) && this.isOnScreen(i)) {
                        if (this.entities[i][0] == 8) {
                            this.setStep(i, 29);
                            this.animId = 28 + this.entities[i][16] + zero();
                            ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), this.animId);
                        } else {
                            this.pursue(i);
                        }
                    } else {
                        this.faceTowardTarget(i);
                    }
                    this.entities[i][1] = 0;
                    return;
                }
                this.entities[i][16] = 0;
                this.setStep(i, 3);
                ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), 16 + zero());
                return;
            }
        } else if (this.entities[i][6] >= 45 && this.entities[i][6] < 135) {
            boolean blocked = false;
            if (choice == 1) {
                for (int step = 0; step <= 32; step += this.game.tileBits) {
                    if (this.isBlocked(this.entities[i][2] - step, this.entities[i][3] + this.colorData[i]) || this.isBlocked(this.entities[i][2] - step, this.entities[i][3] + this.bottomOffsetY[i])
                            || this.hitsSolid(this.entities[i][2] - step, this.entities[i][3] + this.colorData[i], this.entities[i][2] - step, this.entities[i][3] + this.bottomOffsetY[i]) || this.hitsBase(this.entities[i][2] - step, this.entities[i][3])) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    choice = 2;
                    blocked = false;
                } else {
                    this.entities[i][16] = 3;
                    this.setStep(i, 3);
                    ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), 19 + zero());
                }
            }
            if (choice == 2) {
                for (int step = 0; step <= 32; step += this.game.tileBits) {
                    if (this.isBlocked(this.entities[i][2] + step, this.entities[i][3] + this.colorData[i]) || this.isBlocked(this.entities[i][2] + step, this.entities[i][3] + this.bottomOffsetY[i])
                            || this.hitsSolid(this.entities[i][2] + step, this.entities[i][3] + this.colorData[i], this.entities[i][2] + step, this.entities[i][3] + this.bottomOffsetY[i]) || this.hitsBase(this.entities[i][2] + step, this.entities[i][3])) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    choice = 3;
                    blocked = false;
                } else {
                    this.entities[i][16] = 1;
                    this.setStep(i, 3);
                    ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), 17 + zero());
                }
            }
            if (choice == 3) {
                for (int step = 0; step <= 32; step += this.game.tileBits) {
                    if (this.isBlocked(this.entities[i][2] + this.attackLeftX[i], this.entities[i][3] + step) || this.isBlocked(this.entities[i][2] + this.attackRightX[i], this.entities[i][3] + step)
                            || this.hitsSolid(this.entities[i][2] + this.attackLeftX[i], this.entities[i][3] + step, this.entities[i][2] + this.attackRightX[i], this.entities[i][3] + step) || this.hitsBase(this.entities[i][2], this.entities[i][3] + step)) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    this.entities[i][16] = 0;
                    if (this.canShoot(i) && !this.collidesWithEntity(i) && this.isOnScreen(i)) {
                        if (this.entities[i][0] == 8) {
                            this.setStep(i, 29);
                            this.animId = 28 + this.entities[i][16] + zero();
                            ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), this.animId);
                        } else {
                            this.pursue(i);
                        }
                    } else {
                        this.faceTowardTarget(i);
                    }
                    this.entities[i][1] = 0;
                    return;
                }
                this.entities[i][16] = 2;
                this.setStep(i, 3);
                ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), 18 + zero());
                return;
            }
        } else if (this.entities[i][6] >= 0 && this.entities[i][6] < 45 || this.entities[i][6] >= 315 && this.entities[i][6] <= 360) {
            boolean blocked = false;
            if (choice == 1) {
                for (int step = 0; step <= 32; step += this.game.tileBits) {
                    if (this.isBlocked(this.entities[i][2] - step, this.entities[i][3] + this.colorData[i]) || this.isBlocked(this.entities[i][2] - step, this.entities[i][3] + this.bottomOffsetY[i])
                            || this.hitsSolid(this.entities[i][2] - step, this.entities[i][3] + this.colorData[i], this.entities[i][2] - step, this.entities[i][3] + this.bottomOffsetY[i]) || this.hitsBase(this.entities[i][2] - step, this.entities[i][3])) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    choice = 2;
                    blocked = false;
                } else {
                    this.entities[i][16] = 3;
                    this.setStep(i, 3);
                    ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), 19 + zero());
                }
            }
            if (choice == 2) {
                for (int step = 0; step <= 32; step += this.game.tileBits) {
                    if (this.isBlocked(this.entities[i][2] + this.attackLeftX[i], this.entities[i][3] - step) || this.isBlocked(this.entities[i][2] + this.attackRightX[i], this.entities[i][3] - step)
                            || this.hitsSolid(this.entities[i][2] + this.attackLeftX[i], this.entities[i][3] - step, this.entities[i][2] + this.attackRightX[i], this.entities[i][3] - step) || this.hitsBase(this.entities[i][2], this.entities[i][3] - step)) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    choice = 3;
                    blocked = false;
                } else {
                    this.entities[i][16] = 0;
                    this.setStep(i, 3);
                    ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), 16 + zero());
                }
            }
            if (choice == 3) {
                for (int step = 0; step <= 32; step += this.game.tileBits) {
                    if (this.isBlocked(this.entities[i][2] + this.attackLeftX[i], this.entities[i][3] + step) || this.isBlocked(this.entities[i][2] + this.attackRightX[i], this.entities[i][3] + step)
                            || this.hitsSolid(this.entities[i][2] + this.attackLeftX[i], this.entities[i][3] + step, this.entities[i][2] + this.attackRightX[i], this.entities[i][3] + step) || this.hitsBase(this.entities[i][2], this.entities[i][3] + step)) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    this.entities[i][16] = 1;
                    if (this.canShoot(i) && !this.collidesWithEntity(i) && this.isOnScreen(i)) {
                        if (this.entities[i][0] == 8) {
                            this.setStep(i, 29);
                            this.animId = 28 + this.entities[i][16] + zero();
                            ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), this.animId);
                        } else {
                            this.pursue(i);
                        }
                    } else {
                        this.faceTowardTarget(i);
                    }
                    this.entities[i][1] = 0;
                    return;
                }
                this.entities[i][16] = 2;
                this.setStep(i, 3);
                ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), 18 + zero());
                return;
            }
        }
    }

    /**
     * lastTargetSlot is cleared first and rebuilt from the companions whose type is below 12 and
     * whose state is 0. The first overlapping one becomes the target. A marker of -3 in column 10
     * is never overwritten here. -1 marks a unit as newly in range, and 0 marks it as out of
     * range.
     */
    public final void updateTarget() {
        short lastTargetSlot = this.game.lastTargetSlot;
        this.game.lastTargetSlot = -1;
        for (byte b = 0; b < this.game.entityCount2; ++b) {
            final byte b2 = this.game.companionSlots[b];
            if (this.entities[b2][0] < 12) {
                if (this.entities[b2][4] == 0) {
                    // After a target is chosen, other units are still checked only if they carry
                    // -3. The rest are reset to 0.
                    if (this.game.lastTargetSlot == -1 || this.entities[b2][10] == -3) {
                        final int[] array = new int[4];
                        ((BaseCanvas)this.game).getFrameBounds(this.game.frames[this.segmentBits[this.entities[b2][0]]], b2 + 75, this.entities[b2][2], this.entities[b2][3], 0, array);
                        if (GameScreen.rectsOverlap(array[0], array[1], array[2], array[3], (this.game.getAdjustedX() >> 8) + SpriteData.frameSteps[this.game.facing2][4], (this.game.playerY >> 8) + SpriteData.frameSteps[this.game.facing2][5], SpriteData.frameSteps[this.game.facing2][6], SpriteData.frameSteps[this.game.facing2][7])) {
                            // A unit that was already last frame's target keeps its marker instead
                            // of being set to -1 again.
                            if (lastTargetSlot != b2 && this.entities[b2][10] != -3) {
                                this.entities[b2][10] = -1;
                            }
                            if (this.game.lastTargetSlot == -1) {
                                this.game.lastTargetSlot = b2;
                            }
                        }
                        else if (this.entities[b2][10] != -3) {
                            this.entities[b2][10] = 0;
                        }
                    }
                    else {
                        this.entities[b2][10] = 0;
                    }
                }
            }
        }
        // This guarantees that the chosen target ends up marked, even when it kept its marker or
        // was reset earlier in the loop.
        if (this.game.lastTargetSlot != -1 && this.entities[this.game.lastTargetSlot][10] == 0) {
            this.entities[this.game.lastTargetSlot][10] = -1;
        }
    }

    private boolean hitsBase(final int n, final int n2) {
        boolean b = false;
        final int[] array = new int[4];
        ((BaseCanvas)this.game).getFrameBounds(this.game.frames[0], 0, this.game.playerX >> 8, this.game.playerY >> 8, this.game.animFrame, array);
        // The probe is a 5 by 5 box tested against a 35 by 20 area that sits just above the
        // player's y.
        if (BaseCanvas.boxesOverlap(n, n2, 5, 5, this.game.playerX >> 8, (this.game.playerY >> 8) - 20, 35, 20)) {
            b = true;
        }
        return b;
    }

    private boolean inWallArea(final int n, final int n2) {
        boolean b = false;
        final int[] array = new int[4];
        ((BaseCanvas)this.game).getFrameBounds(this.game.frames[0], 0, this.game.playerX >> 8, this.game.playerY >> 8, this.game.animFrame, array);
        // A frame with zero width or height never counts as an overlap.
        if (array[2] > 0 && array[3] > 0 && BaseCanvas.boxesOverlap(n, n2, 5, 5, array[0], array[1], array[2], array[3])) {
            b = true;
        }
        return b;
    }

    private boolean overlapsPlayer(final int n) {
        boolean b = false;
        final int[] array = new int[4];
        // Types above 9 never collide with the player.
        if (this.entities[n][0] > 9) {
            return false;
        }
        ((BaseCanvas)this.game).getFrameBounds(this.game.frames[this.segmentBits[this.entities[n][0]]], 75 + n, this.entities[n][2], this.entities[n][3], 0, array);
        // The player box is 20 by 10, starting 8 pixels left of and 10 pixels above the player
        // position.
        if (array[2] > 0 && array[3] > 0 && BaseCanvas.boxesOverlap(array[0], array[1], array[2], array[3], (this.game.playerX >> 8) - 8, (this.game.playerY >> 8) - 10, 20, 10)) {
            b = true;
        }
        return b;
    }

    /**
     * Only types below 9 are matched against the id in column 17. When nothing matches, the method
     * returns 0, which cannot be told apart from a match in slot 0.
     */
    public final int findIndexById(final int n) {
        int n2 = 0;
        for (int i = 0; i < this.game.itemTotal; ++i) {
            if (this.entities[i][0] < 9 && this.entities[i][17] == n) {
                n2 = i;
                break;
            }
        }
        return n2;
    }

    public final boolean isInBase() {
        boolean b = false;
        // The probe is a 96 by 96 square tested against the player's box for the current facing.
        if (BaseCanvas.boxesOverlap(this.game.probeX, this.game.probeY, 96, 96, (this.game.getAdjustedX() >> 8) + SpriteData.frameSteps[this.game.facing2][4], (this.game.playerY >> 8) + SpriteData.frameSteps[this.game.facing2][5], SpriteData.frameSteps[this.game.facing2][6], SpriteData.frameSteps[this.game.facing2][7])) {
            b = true;
        }
        return b;
    }

    public final boolean collidesWithObstacle() {
        boolean b = false;
        for (int i = 0; i < this.attrs.length; ++i) {
            // Entries with kind 2 are ignored. Kind 1 is a horizontal bar, attrs[4] tiles long and
            // 10 pixels thick. Any other kind is the vertical equivalent. For example, attrs[4] =
            // 3 gives a length of 48 pixels.
            if (this.attrs[i][3] != 2) {
                final short n = this.attrs[i][1];
                final short n2 = this.attrs[i][2];
                int n3 = 0;
                int n4 = 0;
                if (this.attrs[i][3] == 1) {
                    n3 = this.attrs[i][4] << 4;
                    n4 = 10;
                }
                else {
                    n3 = 10;
                    n4 = this.attrs[i][4] << 4;
                }
                // Only the first overlapping bar is handled, and placePiece runs for it before the
                // loop stops.
                if (n3 > 0 && n4 > 0 && BaseCanvas.boxesOverlap(n, n2, n3, n4, (this.game.getAdjustedX() >> 8) + SpriteData.frameSteps[this.game.facing2][4], (this.game.playerY >> 8) + SpriteData.frameSteps[this.game.facing2][5], SpriteData.frameSteps[this.game.facing2][6], SpriteData.frameSteps[this.game.facing2][7])) {
                    b = true;
                    this.placePiece(i);
                    break;
                }
            }
        }
        return b;
    }

    private void pursue(int i) {
        // When the unit is in range but act is 0 or less, nothing happens this call.
        if (distance(this.entities[i][2], this.entities[i][3], this.game.playerX >> 8, this.game.playerY >> 8) <= this.attackRange(i)) {
            if (this.game.act > 0) {
                this.startAttack(i);
                return;
            }
        } else {
            // Out of range, step 24 is set for every type. Types 1 and 7 play the attack-facing
            // animation. Type 0 switches to walking and replaces step 24 with step 4. Other types
            // only get the step.
            this.setStep(i, 24);
            if (this.entities[i][0] == 1 || this.entities[i][0] == 7) {
                int anim = 28 + this.entities[i][16] + zero();
                ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), anim);
                return;
            }
            if (this.entities[i][0] == 0) {
                ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), 16 + this.entities[i][16] + zero());
                this.setStep(i, 4);
            }
        }
    }

    // Loads the box offsets for the unit's current facing from the table of its type.
    private void loadHitBox(int i) {
        // The direction must be 0 to 3. Any other value leaves row at -1, and indexing the table
        // with it fails. The table rows run in the order left, right, up, down for rows 8 to 11.
        short dir = this.entities[i][16];
        int row = -1;
        if (dir == 0) {
            row = 10;
        } else if (dir == 1) {
            row = 9;
        } else if (dir == 2) {
            row = 11;
        } else if (dir == 3) {
            row = 8;
        }
        if (this.entities[i][0] == 0) {
            this.frameE[i] = OffsetTable.boxesType0[row][0];
            this.aimBuf[i] = OffsetTable.boxesType0[row][1];
            this.effectData[i] = OffsetTable.boxesType0[row][2];
            this.frameH[i] = OffsetTable.boxesType0[row][3];
            return;
        }
        if (this.entities[i][0] > 0 && this.entities[i][0] < 8) {
            this.frameE[i] = OffsetTable.boxesType1To7[row][0];
            this.aimBuf[i] = OffsetTable.boxesType1To7[row][1];
            this.effectData[i] = OffsetTable.boxesType1To7[row][2];
            this.frameH[i] = OffsetTable.boxesType1To7[row][3];
            return;
        }
        // Types above 8 keep their previous box offsets.
        if (this.entities[i][0] == 8) {
            this.frameE[i] = OffsetTable.boxesType8[row][0];
            this.aimBuf[i] = OffsetTable.boxesType8[row][1];
            this.effectData[i] = OffsetTable.boxesType8[row][2];
            this.frameH[i] = OffsetTable.boxesType8[row][3];
        }
    }

    private boolean isOnScreen(final int n) {
        boolean b = false;
        // Type 0 units always count as on screen, so the frame-bounds test runs only for other
        // types.
        if (this.entities[n][0] == 0) {
            b = true;
        }
        else {
            final int[] array = new int[4];
            ((BaseCanvas)this.game).getFrameBounds(this.game.frames[this.segmentBits[this.entities[n][0]]], 75 + n, this.entities[n][2], this.entities[n][3], 0, array);
            // The view is treated as 128 by 116 pixels from the camera origin. The sprite centre
            // is taken as x plus half the frame width and y minus half the frame height, because
            // the unit's position is its bottom edge. The left and top camera edges are excluded
            // and the right and bottom edges are included.
            if (this.entities[n][2] + (array[2] >> 1) > this.game.cameraX && this.entities[n][2] + (array[2] >> 1) <= this.game.cameraX + 128 && this.entities[n][3] - (array[3] >> 1) > this.game.cameraY && this.entities[n][3] - (array[3] >> 1) <= this.game.cameraY + 116) {
                b = true;
            }
        }
        return b;
    }
}
