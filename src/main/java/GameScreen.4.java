import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements ProbabilityTable, Updatable, SpriteData, OffsetTable, ThresholdTable, Updatable2 {


    /**
     * Applies the effect of picking up or buying item skillId. It returns false when the item
     * cannot be taken because a counter or stock is already at its cap. An eventId of -2 marks a
     * direct purchase: it is treated as -1 (no map entry), and the first-time announcement below
     * is suppressed.
     */
    private boolean applySkill(short skillId, short eventId) {
        boolean alreadyMax = true;
        int court = 0;
        if (eventId == (short) -2) {
            eventId = (short) -1;
            court = -2;
        }

        switch (skillId) {
            case 0:
                if (attackCount < 9) {
                    attackCount++;
                } else {
                    alreadyMax = false;
                }
                if (stage == 1 && bossActive) {
                    bossActive = false;
                    nextState = 92;
                }
                break;
            case 1:
                if (charges < 9) {
                    charges++;
                } else {
                    alreadyMax = false;
                }
                break;
            case 2:
            case 4:
            case 5:
            case 6: {
                // health and energy gain per item, indexed by skillId - 2
                byte[][] t = new byte[][]{{5, 0}, {0, 0}, {0, 5}, {5, 5}, {5, 0}};
                addHealth(t[skillId - 2][0]);
                addEnergy(t[skillId - 2][1]);
                // The extra 5 health from unlock 7 applies to every consumable here except skillId
                // 4.
                if (skillId != 4 && isUnlocked(7)) {
                    addHealth(5);
                }
                break;
            }
            case 3:
                if (badges < 5) {
                    badges++;
                } else {
                    alreadyMax = false;
                }
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17: {
                // Rows of ammoLimits are indexed by skillId - 7. Column 0 is the clip size, 1 the
                // total cap, and 2 the default gain. The reserve lives in skillLevels[index + 4],
                // and -1 there means the weapon is not yet owned.
                int index = skillId - 7;
                byte rumFactor = 0;
                // Rounds already loaded count toward the cap only when this weapon is the active
                // one.
                if (activeSkill == index + 4) {
                    rumFactor = ammo;
                }
                // Already at or over the cap: the pickup is refused and nothing changes.
                if (!(skillLevels[index + 4] + rumFactor < Updatable2.ammoLimits[index][1])) {
                    alreadyMax = false;
                    break;
                }
                if (skillLevels[index + 4] == -1) {
                    skillLevels[index + 4] = 0;
                    // First acquisition normally opens the announcement. A purchase (court == -2)
                    // only sets ownership.
                    if (court != -2) {
                        levelOffset = 26 + (skillId - 7);
                        baseX = (short) (8 + (skillId - 7));
                        mode = 119;
                    }
                }
                // A map pickup uses the amount stored in the event entry (column 9). Otherwise the
                // table default is used.
                if (eventId != (short) -1) {
                    skillLevels[index + 4] = (short) (skillLevels[index + 4] + entries[eventId][9]);
                } else {
                    skillLevels[index + 4] = (short) (skillLevels[index + 4] + Updatable2.ammoLimits[index][2]);
                }
                // Clamp so that reserve plus loaded rounds equals the cap. For example, with cap
                // 50, 10 loaded and a reserve of 35, a gain of 10 gives 45, which is clamped to
                // 40.
                if (skillLevels[index + 4] + rumFactor > Updatable2.ammoLimits[index][1]) {
                    skillLevels[index + 4] = (short) (Updatable2.ammoLimits[index][1] - rumFactor);
                }
                // If the active weapon is empty, load at most one clip from the reserve straight
                // away.
                if (ammo == 0 && activeSkill == index + 4) {
                    if (skillLevels[index + 4] > Updatable2.ammoLimits[index][0]) {
                        ammo = (byte) Updatable2.ammoLimits[index][0];
                        skillLevels[index + 4] = (short) (skillLevels[index + 4] - Updatable2.ammoLimits[index][0]);
                    } else {
                        ammo = (byte) skillLevels[index + 4];
                        skillLevels[index + 4] = (short) 0;
                    }
                }
                break;
            }
            case 20:
                flags[3] = true;
                skillLevels[3] = 1;
                currentAnim = 3;
                nextAnim = 3;
                activeSkill = 3;
                updateSprite();
                nextState = 89;
                levelOffset = 616;
                baseX = 375;
                mode = 119;
                break;
            case 21:
                // The first pickup equips the item. Repeat pickups add one charge, up to 9.
                if (!flags[0]) {
                    currentAnim = 0;
                    lastSlot = 0;
                    activeSkill = 0;
                    updateSprite();
                    firstVisit = false;
                    lastEvent = (short) -1;
                } else {
                    if (charges < 9) {
                        charges++;
                    }
                }
                flags[0] = true;
                skillLevels[0]++;
                break;
            case 22:
                if (!flags[1]) {
                    // The first pickup while action is 12 moves the sequence on to action 13.
                    if (action == 12) {
                        command = 12;
                        active = true;
                        action = 13;
                    }
                    lastEvent = (short) -1;
                    currentAnim = 1;
                    lastSlot = 1;
                    prevSelected = activeSkill;
                    activeSkill = 1;
                    // Switching away from a weapon above slot 3 goes through gainSkillPoints
                    // first.
                    if (prevSelected > 3) {
                        gainSkillPoints();
                    }
                    updateSprite();
                } else if (charges < 9) {
                    charges++;
                }
                if (firstVisit) {
                    firstVisit = false;
                    energy = (short) 100;
                }
                flags[1] = true;
                skillLevels[1]++;
                break;
            case 23:
                if (!flags[2]) {
                    active = true;
                    action = 7;
                    int i = level.findIndexById(14);
                    // Only entity 14 in step 7, and with field 4 not equal to 32, is re-aimed. Its
                    // direction row (field 17) sets fields 2, 3 and 16 before its animation
                    // restarts in slot 75 + i.
                    if (level.entities[i][11] == 7 && level.entities[i][4] != 32) {
                        level.entities[i][2] = EnemyAi.directionTable[level.entities[i][17]][0];
                        level.entities[i][3] = EnemyAi.directionTable[level.entities[i][17]][1];
                        level.entities[i][16] = EnemyAi.directionTable[level.entities[i][17]][2];
                        level.setStep(i, 2);
                        ((BaseCanvas) this).setAnimation(75 + i, level.delayFor(i), (0) + level.entities[i][16] + EnemyAi.zero());
                    }
                    lastEvent = (short) -1;
                    if (command == 16 || command == 17) {
                        callTarget = 232;
                        removeHistory(230);
                        removeHistory(231);
                    }
                    currentAnim = 2;
                    activeSkill = 2;
                    updateSprite();
                } else if (charges < 9) {
                    charges++;
                }
                if (firstVisit) {
                    firstVisit = false;
                    energy = (short) 100;
                }
                flags[2] = true;
                skillLevels[2]++;
                break;
            case 24:
                if (!flags[4]) {
                    currentAnim = 4;
                    nextAnim = 4;
                    activeSkill = 4;
                    skillLevels[4] = 0;
                    ammo = 6;
                    chargeStep = 0;
                    updateSprite();
                    nextState = 100;
                    levelOffset = 614;
                    baseX = 379;
                    mode = 119;
                } else {
                    skillLevels[4] = (short) (skillLevels[4] + 6);
                }
                // Grants are capped by row 0 of ammoLimits. An empty active clip is refilled with
                // 6 and the reserve cleared.
                if (skillLevels[4] > Updatable2.ammoLimits[0][1]) {
                    skillLevels[4] = Updatable2.ammoLimits[0][1];
                }
                if (activeSkill == 4 && ammo == 0) {
                    skillLevels[4] = 0;
                    ammo = 6;
                }
                flags[4] = true;
                break;
            case 25:
                if (!flags[5]) {
                    currentAnim = 5;
                    nextAnim = 5;
                    prevSelected = activeSkill;
                    activeSkill = 7;
                    if (prevSelected > 3) {
                        gainSkillPoints();
                    }
                    // A reserve that is not owned (-1) or empty starts at 0. A positive reserve
                    // gains 40.
                    if (skillLevels[7] <= 0) {
                        skillLevels[7] = 0;
                    } else {
                        skillLevels[7] = (short) (skillLevels[7] + 40);
                    }
                    ammo = 40;
                    chargeStep = 0;
                    updateSprite();
                    levelOffset = 613;
                    baseX = 380;
                    mode = 119;
                } else {
                    skillLevels[7] = (short) (skillLevels[7] + 40);
                }
                // Grants are capped by row 3. An empty active clip reloads 40.
                if (skillLevels[7] > Updatable2.ammoLimits[3][1]) {
                    skillLevels[7] = Updatable2.ammoLimits[3][1];
                }
                if (activeSkill == 7 && ammo == 0) {
                    skillLevels[7] = 0;
                    ammo = 40;
                }
                flags[5] = true;
                break;
            case 26: {
                int rum = 6;
                if (!flags[rum]) {
                    fireHeld = true;
                    mask = 0;
                    currentAnim = (byte) rum;
                    nextAnim = (byte) rum;
                    prevSelected = activeSkill;
                    activeSkill = 10;
                    if (prevSelected > 3) {
                        gainSkillPoints();
                    }
                    if (skillLevels[10] <= 0) {
                        skillLevels[10] = 0;
                    } else {
                        skillLevels[10] = (short) (skillLevels[10] + 4);
                    }
                    ammo = 4;
                    chargeStep = 0;
                    updateSprite();
                    // On stage 2, the first pickup also places the two pieces listed in the event
                    // entry (columns 6 and 7). This needs a real eventId, not -1.
                    if (stage == 2) {
                        level.placePiece(entries[eventId][6]);
                        level.placePiece(entries[eventId][7]);
                    }
                    // The announcement is shown only once; canSave is cleared so it does not
                    // repeat.
                    if (canSave) {
                        canSave = false;
                        levelOffset = 615;
                        baseX = 381;
                        mode = 119;
                    }
                } else {
                    skillLevels[10] = (short) (skillLevels[10] + 4);
                }
                int indexOfWormism = 6;
                byte rumFactor = 0;
                if (activeSkill == indexOfWormism + 4) {
                    rumFactor = ammo;
                }
                // Same cap rule as the generic weapon case, using row 6 and reserve slot 10.
                if (skillLevels[indexOfWormism + 4] + rumFactor > Updatable2.ammoLimits[indexOfWormism][1]) {
                    skillLevels[indexOfWormism + 4] = (short) (Updatable2.ammoLimits[indexOfWormism][1] - rumFactor);
                }
                if (activeSkill == 10 && ammo == 0) {
                    skillLevels[10] = 0;
                    ammo = 4;
                }
                flags[rum] = true;
                break;
            }
            case 28:
                alreadyMax = addHealth(10);
                if (isUnlocked(7)) {
                    addHealth(5);
                }
                break;
            case 30:
                // Gold below 500 and a real event entry are both required. goldAmount keeps the
                // value from before the gain.
                if (gold < 500 && eventId != (short) -1) {
                    goldAmount = gold;
                    addExperience(entries[eventId][9]);
                } else {
                    alreadyMax = false;
                }
                break;
            case 35:
                addEnergy(5);
                break;
            default:
                break;
        }

        if (alreadyMax && skillId > -1 && !alreadyMax && skillId > -1 && mode == 50) {
            startPopup(skillId);
        }
        return alreadyMax;
    }

    /**
     * delayTimer holds the item id the popup refers to.
     */
    private void startPopup(int n) {
        attackTimer = 10;
        delayTimer = n;
        popupId = 601;
    }

    /**
     * Raises only the cap, to 150; the current value is unchanged.
     */
    private void boostCap(byte b) {
        switch (b) {
            case 0:
                maxHealth = 150;
                return;
            case 1:
                maxEnergy = 150;
                break;
            default:
                break;
        }
    }

    private boolean isUnlocked(int n) {
        return eventFlags[n];
    }

    /**
     * Picks the player animation frame from state, facing and the equipped item, then pushes it
     * straight away. The first two states use 9 frames per direction and state 2 uses 8. Unlisted
     * states leave the animation unchanged.
     */
    private void updateSprite() {
        int angle = SpriteData.frameBounds[((GameScreen) this).facing2][2];
        switch (((GameScreen) this).state) {
            case 0:
            case 13:
                ((BaseCanvas) this).setAnimation(0, 3072, angle * 9 + (((GameScreen) this).currentAnim + 1));
                break;
            case 1:
            case 14:
                ((BaseCanvas) this).setAnimation(0, 3072, SpriteData.frameBounds[((GameScreen) this).facing2][6] + (((GameScreen) this).currentAnim + 1));
                break;
            case 2:
                ((BaseCanvas) this).setAnimation(0, 3072, 180 + angle * 8 + (((GameScreen) this).currentAnim));
                break;
            case 4:
                ((BaseCanvas) this).setAnimation(0, 3072, 212 + angle);
                break;
            case 5:
            case 6:
                ((BaseCanvas) this).setAnimation(0, 3072, 216 + angle * 2);
                break;
            case 8:
                ((BaseCanvas) this).setAnimation(0, 3072, 217 + angle * 2);
                break;
            case 11:
                ((BaseCanvas) this).setAnimation(0, 3072, 224);
                break;
            default:
                break;
        }
        flushSprites();
    }

    private boolean flushSprites() {
        return ((BaseCanvas) this).updateAnimation(0, animationMode);
    }

    /**
     * Positions are fixed point with 8 fractional bits, so >> 8 gives pixels. The player box is
     * tested at x + 5 against 40x48 rectangles. A hit inside the 4-pixel strip 22 pixels down
     * starts a dodge. A hit anywhere else undoes this step's frameBounds movement and pushes the
     * player 3 pixels (768) away from the obstacle's vertical middle. Each hit array stores x,y
     * pairs, so its length must be even. The byte loop counter keeps each array below 128 entries.
     */
    private void moveHero() {
        boolean hit = false;
        if (!this.dodging) {
            if (this.facing2 == 0) {
                int len2 = this.hitXs == null ? 0 : this.hitXs.length;
                // Only the first overlapping pair is handled; the break stops further checks this
                // frame.
                for (byte b1Loc = 0; b1Loc < len2; b1Loc += 2) {
                    if (isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.hitXs[b1Loc], this.hitXs[b1Loc + 1], 40, 48)) {
                        hit = true;
                        if (isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.hitXs[b1Loc], this.hitXs[b1Loc + 1] + 22, 40, 4)) {
                            this.cursor2 = 0;
                            this.moveSpeed = 153;
                            this.dodgeSide = 0;
                            this.dodging = true;
                        } else {
                            this.playerX -= SpriteData.frameBounds[this.facing2][0] << 8;
                            this.playerY -= SpriteData.frameBounds[this.facing2][1] << 8;
                            if ((this.playerY >> 8) > (this.hitXs[b1Loc + 1] + 24)) {
                                this.playerY -= 768;
                            } else {
                                this.playerY += 768;
                            }
                        }
                        break;
                    }
                }
                // The second list is scanned only when the first had no hit. Its own hits do not
                // set the flag, but the break still ends the scan.
                if (hit == false) {
                    len2 = this.hitYs == null ? 0 : this.hitYs.length;
                    for (byte b2Loc = 0; b2Loc < len2; b2Loc = (byte) (b2Loc + 2)) {
                        if (isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.hitYs[b2Loc], this.hitYs[b2Loc + 1], 40, 48)) {
                            if (isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.hitYs[b2Loc], this.hitYs[b2Loc + 1] + 22, 40, 4)) {
                                this.cursor2 = 1;
                                this.moveSpeed = 200;
                                this.dodgeSide = 1;
                                this.dodging = true;
                            } else {
                                this.playerX -= SpriteData.frameBounds[this.facing2][0] << 8;
                                this.playerY -= SpriteData.frameBounds[this.facing2][1] << 8;
                                if ((this.playerY >> 8) > (this.hitYs[b2Loc + 1] + 24)) {
                                    this.playerY -= 768;
                                } else {
                                    this.playerY += 768;
                                }
                            }
                            break;
                        }
                    }
                }
            } else if (this.facing2 == 1) {
                int len1 = this.pathC == null ? 0 : this.pathC.length;
                for (byte b3Prob3 = 0; b3Prob3 < len1; b3Prob3 += 2) {
                    if (isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.pathC[b3Prob3], this.pathC[b3Prob3 + 1], 40, 48)) {
                        hit = true;
                        if (isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.pathC[b3Prob3], this.pathC[b3Prob3 + 1] + 22, 40, 4)) {
                            this.cursor2 = 1;
                            this.moveSpeed = 20;
                            this.dodgeSide = 0;
                            this.dodging = true;
                        } else {
                            this.playerX -= SpriteData.frameBounds[this.facing2][0] << 8;
                            this.playerY -= SpriteData.frameBounds[this.facing2][1] << 8;
                            if ((this.playerY >> 8) > (this.pathC[b3Prob3 + 1] + 24)) {
                                this.playerY -= 768;
                            } else {
                                this.playerY += 768;
                            }
                        }
                        break;
                    }
                }
                if (hit == false) {
                    len1 = this.pathD == null ? 0 : this.pathD.length;
                    for (byte bArea = 0; bArea < len1; bArea += 2) {
                        if (isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.pathD[bArea], this.pathD[bArea + 1], 40, 48)) {
                            if (isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.pathD[bArea], this.pathD[bArea + 1] + 22, 40, 4)) {
                                this.cursor2 = 0;
                                this.moveSpeed = 333;
                                this.dodgeSide = 1;
                                this.dodging = true;
                            } else {
                                this.playerX -= SpriteData.frameBounds[this.facing2][0] << 8;
                                this.playerY -= SpriteData.frameBounds[this.facing2][1] << 8;
                                if ((this.playerY >> 8) > (this.pathD[bArea + 1] + 24)) {
                                    this.playerY -= 768;
                                } else {
                                    this.playerY += 768;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        // While dodging, the player moves 1024 units (4 pixels) per call. The direction is set by
        // moveSpeed, which is used as an angle in degrees here.
        if (this.dodging) {
            int dx = sinScaled(1024, this.moveSpeed);
            int dy = cosScaled(1024, this.moveSpeed);
            this.playerX += dx;
            this.playerY += dy;
        }
        return;
    }

    /**
     * 2304 is 9 pixels in the 8-bit fixed-point position. Both facing values apply the same rule.
     */
    private void clampHeight(int playerXInTiles, int playerYInTiles) {
        if (this.facing2 == 0) {
            if (playerYInTiles > this.maxWalkCost) {
                this.playerY += 2304;
            } else if (playerXInTiles > this.maxWalkCost) {
                this.playerY -= 2304;
            }
        } else if (this.facing2 == 1) {
            if (playerYInTiles > this.maxWalkCost) {
                this.playerY += 2304;
            } else if (playerXInTiles > this.maxWalkCost) {
                this.playerY -= 2304;
            }
        }
        return;
    }

    /**
     * Pixel coordinates are divided by 8 to get tile cells. Anything outside the map counts as not
     * walkable. The two masks together leave the low 12 bits of the tile value. A tile qualifies
     * only strictly between maxWalkCost and maxTileId.
     */
    private boolean isWalkable(int xx, int yy) {
        int tt = 0;
        if (((xx >> 3) < this.mapWidth) && ((yy >> 3) < this.mapHeight) && ((xx >> 3) > -1) && ((yy >> 3) > -1)) {
            tt = this.dialog.tileAt(xx >> 3, yy >> 3) & 0x1fff;
            tt = tt & 0xfff;
            if ((tt > this.maxWalkCost) && (tt < this.maxTileId)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same bounds and masking as isWalkable, but with no upper limit on the tile value. Off-map
     * cells return false here too.
     */
    private boolean isBlocked(int playerXInTiles, int playerYInTiles) {
        int tt = 0;
        if (((playerXInTiles >> 3) < this.mapWidth) && ((playerYInTiles >> 3) < this.mapHeight) && ((playerXInTiles >> 3) > -1) && ((playerYInTiles >> 3) > -1)) {
            tt = this.dialog.tileAt(playerXInTiles >> 3, playerYInTiles >> 3) & 0x1fff;
            tt = tt & 0xfff;
            if (tt > this.maxWalkCost) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Cells are 8 pixels when tileBits is 8, otherwise 16. Returns -1 off the map, so callers must
     * check for it before using the value as a tile id.
     */
    private int getTileId(int xx, int yy) {
        int tt = 0;
        int shift = 3;
        if (this.tileBits == 8) {
            shift = 3;
        } else {
            shift = 4;
        }
        if (((xx >> shift) < this.mapWidth) && ((yy >> shift) < this.mapHeight) && ((xx >> shift) > -1) && ((yy >> shift) > -1)) {
            tt = this.dialog.tileAt(xx >> shift, yy >> shift) & 0x1fff;
            tt = tt & 0xfff;
        } else {
            return -1;
        }
        return tt;
    }

    private void enableInput() {
        this.initialized = true;
        return;
    }

    private void disableInput() {
        this.initialized = false;
    }

    /**
     * Scaled sine from a quarter-wave table with indices 0..90, read as fractions of 10000. The
     * offset is in degrees and is first folded into 0..359, so -30 becomes 330 and 370 becomes 10.
     * The other quadrants mirror the table and flip the sign. The result is prob times the table
     * entry, divided by 10000 with integer truncation.
     */
    public static int sinScaled(int prob, int offset) {
        // Only an offset of 360 or more is reduced here. Negative offsets are handled on the next
        // test.
        if (offset >= 360) {
            offset %= 360;
        }
        // In Java, % keeps the sign of the dividend, so -30 % 360 is -30. Adding 360 maps it to
        // 330.
        if (offset < 0) {
            offset = (offset % 360) + 360;
        }

        if (offset <= 90) {
            return prob * ProbabilityTable.cumulativeWeights[90 - offset] / 10000;
        } else if ((offset > 90) && (offset <= 180)) {
            return (-prob) * ProbabilityTable.cumulativeWeights[offset - 90] / 10000;
        } else if ((offset > 180) && (offset <= 270)) {
            return (-prob) * ProbabilityTable.cumulativeWeights[270 - offset] / 10000;
        } else if ((offset > 270) && (offset <= 360)) {
            return prob * ProbabilityTable.cumulativeWeights[offset - 270] / 10000;
        } else {
            return 0;
        }
    }

    /**
     * Scaled cosine from the same quarter-wave table, folded into 0..359 the same way. The first
     * two quadrants return negative values, which matches screen y growing downward.
     */
    public static int cosScaled(int prob, int offset) {
        if (offset >= 360) {
            offset %= 360;
        }
        if (offset < 0) {
            offset = (offset % 360) + 360;
        }
        if (offset <= 90) {
            return (-prob) * ProbabilityTable.cumulativeWeights[offset] / 10000;
        } else if ((offset > 90) && (offset <= 180)) {
            return (-prob) * ProbabilityTable.cumulativeWeights[180 - offset] / 10000;
        } else if ((offset > 180) && (offset <= 270)) {
            return prob * ProbabilityTable.cumulativeWeights[offset - 180] / 10000;
        } else if ((offset > 270) && (offset <= 360)) {
            return prob * ProbabilityTable.cumulativeWeights[360 - offset] / 10000;
        } else {
            return 0;
        }
    }

    /**
     * Estimates the direction from point 1 to point 2 in whole degrees. It finds the first table
     * index whose scaled value, times the distance, lies within the offset of |dy|. If no index
     * matches, the base angle stays 0 before the quadrant mapping. A larger offset accepts a
     * looser match and settles on a smaller index.
     */
    public static int angleBetween(int xx1, int yy1, int xx2, int yy2, int offset) {
        int angle = 0;
        int dx = xx2 - xx1;
        int dy = yy2 - yy1;

        // The squares are summed in int arithmetic before the cast to long.
        long distance = isqrt((long) (dx * dx + dy * dy));
        int x2 = xx2;
        int y2 = yy2;
        int x1 = xx1;
        int y1 = yy1;

        int accuracy = offset;
        int dy2 = y2 - y1;
        if (dy2 < 0) {
            dy2 *= -1;
        }
        // find the table angle whose scaled value matches the vertical distance
        for (int pz = 0; pz < 91; pz++) {
            if ((Math.abs(dy2) >= distance * ProbabilityTable.cumulativeWeights[pz] / 10000L - accuracy)
                    && (Math.abs(dy2) <= distance * ProbabilityTable.cumulativeWeights[pz] / 10000L + accuracy)) {
                angle = pz;
                break;
            }
        }
        // Maps the 0..90 base angle onto the full circle, using which side point 2 lies on along x
        // and y.
        if (x2 <= x1) {
            if (y2 < y1) {
                angle = (360 - angle);
            }
        } else if (y2 < y1) {
            angle += 180;
        } else {
            angle = (180 - angle);
        }

        // Near-vertical correction only applies when |dx| is below 21. For example, angle 88 with
        // dx = 6 becomes 90 + 2 = 92.
        if (Math.abs(dx) < 21) {
            // nearly vertical: bend the angle by the small horizontal offset
            if (angle > 83 && angle < 97) {
                angle = 90 + dx / 3;
            } else if (angle > 264 && angle < 277) {
                angle = 270 + dx / 4;
            }
        }

        return angle;
    }

    /**
     * Integer square root built one bit at a time, from bit 17 down. Each bit is kept only if the
     * square still fits under n, so the result is floor(sqrt(n)), at most 2^18 - 1. For example, n
     * = 50 keeps 4, 2 and 1 but not 8, giving 7.
     */
    public static final long isqrt(long n) {
        long x = 0;
        for (int b = 0x20000; b != 0; b >>= 1) {
            long y;
            if ((y = x | b) * y <= n) {
                x = y;
            }
        }
        return x;
    }

    /**
     * Menu input handling. Modes 62 and 63 cycle the equipped item through owned slots (0..2 or
     * 3..7). Modes 73, 74, 88 and 89 drive the shop list and purchases.
     */
    private void updateState() {
        boolean fire = (isFirePressed() | isBackPressed());
        boolean back = isMenuPressed();
        boolean up = ((BaseCanvas) this).isKeyPressed((byte) 1);
        boolean down = ((BaseCanvas) this).isKeyPressed((byte) 6);
        int min = 3;
        int max = 7;
        switch (this.mode) {
            case 62:
            case 63:
                if (this.mode == 62) {
                    min = 0;
                    max = 2;
                }
                if (up) {
                    ((GameScreen) this).blinkFlags = 300;
                    ((GameScreen) this).currentAnim -= 1;
                    if (((GameScreen) this).currentAnim < min) {
                        ((GameScreen) this).currentAnim = (byte) max;
                    }
                    // Skips slots that are not owned. At least one flag in min..max must be true,
                    // or this loop never ends.
                    while (flags[((GameScreen) this).currentAnim] == false) {
                        ((GameScreen) this).currentAnim -= 1;
                        if (((GameScreen) this).currentAnim < min) {
                            ((GameScreen) this).currentAnim = (byte) max;
                        }
                    }
                } else if (down) {
                    ((GameScreen) this).blinkFlags = 300;
                    ((GameScreen) this).currentAnim += 1;
                    if (((GameScreen) this).currentAnim > max) {
                        ((GameScreen) this).currentAnim = (byte) min;
                    }
                    while (flags[((GameScreen) this).currentAnim] == false) {
                        ((GameScreen) this).currentAnim += 1;
                        if (((GameScreen) this).currentAnim > max) {
                            ((GameScreen) this).currentAnim = (byte) min;
                        }
                    }
                }
                break;
            case 73:
                moveCursor();
                if (fire && lastItem != -1) {
                    this.mode = 88;
                } else if (back) {
                    this.mode = 50;
                }
                break;
            case 74:
                moveCursor();
                if (fire) {
                    this.mode = 89;
                } else if (back) {
                    this.mode = 50;
                }
                break;
            case 88:
                if (fire) {
                    // Not enough coins shows message 216 for 30 ticks instead of moving to the
                    // confirmation mode.
                    if (coins < cash) {
                        dialogId2 = 216;
                        ((GameScreen) this).dialogTimer = 30;
                    } else {
                        this.mode = 97;
                    }
                } else if (back) {
                    this.mode = 73;
                }
                break;
            case 89:
                stepNavigation();
                if (fire) {
                    if (slotAvailable()) {
                        // The price check uses priceTable, but the deducted amount is cash.
                        // goldAmount keeps the amount from before the purchase.
                        if (gold < Updatable.priceTable[slot][jumpTimer]) {
                            dialogId2 = 217;
                            dialogTimer = 30;
                        } else {
                            // Passing -2 marks a purchase, so applySkill skips its first-pickup
                            // announcement. Gold is spent only if the item was accepted.
                            if (applySkill(slot, (short) -2)) {
                                goldAmount = gold;
                                gold -= cash;
                            }
                        }
                    } else {
                        dialogId2 = 639;
                        ((GameScreen) this).dialogTimer = 30;
                    }
                } else if (back) {
                    this.mode = 74;
                }
                break;
            default:
                break;
        }
        flushFrame();
    }

    /**
     * Scrolls a window of visibleCount rows starting at firstItem. Going below the end pins the
     * cursor to lastItem; going above the top pins it to firstItem at 0.
     */
    private void moveCursor() {
        boolean up = ((BaseCanvas) this).isKeyPressed((byte) 1);
        boolean down = ((BaseCanvas) this).isKeyPressed((byte) 6);
        if (down) {
            cursor++;
            if (cursor > firstItem + visibleCount) {
                firstItem++;
                if (firstItem + visibleCount > lastItem) {
                    firstItem--;
                    cursor = lastItem;
                }
            }
        } else if (up) {
            cursor--;
            if (cursor < firstItem) {
                firstItem--;
                if (firstItem < 0) {
                    firstItem++;
                    if (cursor < firstItem) {
                        cursor = firstItem;
                    }
                }
            }
        }
    }

    /**
     * Each entry takes 7 ints: x, y, sprite, depth, angle, alpha, flag. The 105-slot array holds
     * 15 entries and nothing checks bounds, so drawQueueSize must be reset every frame.
     */
    public final void queueDraw(int x, int y, int sprite, int depth, int angle, int alpha, int flag) {
        drawQueue[drawQueueSize++] = x;
        drawQueue[drawQueueSize++] = y;
        drawQueue[drawQueueSize++] = sprite;
        drawQueue[drawQueueSize++] = depth;
        drawQueue[drawQueueSize++] = angle;
        drawQueue[drawQueueSize++] = alpha;
        drawQueue[drawQueueSize++] = flag;
    }

    /**
     * Same 7-int layout in a 350-slot array, which holds 50 entries. overlayQueueSize must be
     * reset before it overflows.
     */
    private void queueOverlay(int x, int y, int sprite, int depth, int angle, int alpha, int flag) {
        overlayQueue[overlayQueueSize++] = x;
        overlayQueue[overlayQueueSize++] = y;
        overlayQueue[overlayQueueSize++] = sprite;
        overlayQueue[overlayQueueSize++] = depth;
        overlayQueue[overlayQueueSize++] = angle;
        overlayQueue[overlayQueueSize++] = alpha;
        overlayQueue[overlayQueueSize++] = flag;
    }

    /**
     * Entries are stored in world coordinates and shifted by the camera here. Flag 0 draws a full
     * frame, flag 4 draws the shared entity frame, and any other flag draws a single sprite.
     */
    private void drawQueued() {
        for (byte i2 = 0; i2 < overlayQueueSize; i2 += 7) {
            byte entry = i2;
            if (overlayQueue[entry + 6] == 0) {
                ((BaseCanvas) this).drawFrame(this.graphics, this.frames[this.overlayQueue[entry + 2]], this.overlayQueue[entry + 3], this.overlayQueue[entry + 4],
                        this.overlayQueue[entry] - this.cameraX, this.overlayQueue[entry + 1] - this.cameraY, this.overlayQueue[entry + 5]);
            } else if (this.overlayQueue[entry + 6] == 4) {
                ((BaseCanvas) this).drawFrame(this.graphics, this.entities, 18432, 0, this.overlayQueue[entry] - this.cameraX, this.overlayQueue[entry + 1] - this.cameraY, 0);
            } else {
                ((BaseCanvas) this).drawSprite(this.graphics, this.frames[this.overlayQueue[entry + 2]], this.overlayQueue[entry + 3],
                        this.overlayQueue[entry] - this.cameraX, this.overlayQueue[entry + 1] - this.cameraY, this.overlayQueue[entry + 5]);
            }
        }
    }

}
