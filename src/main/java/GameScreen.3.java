import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements ProbabilityTable, Updatable, SpriteData, OffsetTable, ThresholdTable, Updatable2 {

    // Runs the scripted events of the current waypoint, then moves the player to the next one.
    private void updateState5() {
        // Input is re-enabled at both the start and the end because the sprite and frame calls in
        // between may disable it.
        enableInput();
        lastTargetSlot = -1;
        boolean needUpdate = false;
        hasTarget3 = false;
        dodging = false;
        if (stage == 1) {
            if (animIndex == 8) {
                action = 6;
            } else if (animIndex == 6) {
                action = 1;
                active = false;
                facing2 = 1;
                needUpdate = true;
            } else if (animIndex == 2) {
                needUpdate = true;
                facing2 = 0;
            }
        } else if (stage == 2) {
            if (animIndex == 0) {
                if (action == 1 || action == 8) {
                    action = 0;
                }
            } else if (animIndex == 2) {
                if ((action == 6 && command == 8) || action == 9) {
                    action = 5;
                    active = true;
                }
            } else if (animIndex == 4) {
                facing2 = 1;
                needUpdate = true;
                if ((action == 5 || action == 8) && (command == 8 || command == 9)) {
                    action = 4;
                    active = true;
                }
            } else if (animIndex == 14) {
                if ((action == 2 || action == 3) && active) {
                    action = 1;
                }
                needUpdate = true;
                facing2 = 2;
            } else {
                refreshAnimation();
            }
            updateSprite();
        }
        // A waypoint that changed facing2 must reapply the pose before the speeds are copied,
        // because applyPose is what reloads homeX/homeY from the pose table.
        if (needUpdate) {
            applyPose();
            curSpeedX = homeX;
            curSpeedY = homeY;
            refreshAnimation();
        }
        frameIndex = (byte) frames2[animIndex][4];
        // Only slots below maxPortals have a frameInfo row; any other value marks the waypoint as
        // having no exit, signalled by direction -1.
        if (frameIndex < maxPortals) {
            limitX = frameInfo[frameIndex][0];
            limitY = frameInfo[frameIndex][1];
            direction = (byte) frameInfo[frameIndex][2];
        } else {
            direction = -1;
        }
        animIndex++;
        // frames2 stores a waypoint as two rows: row animIndex holds the events and exit slot
        // (column 4), row animIndex+1 the coordinates. animIndex therefore advances by 2 per
        // waypoint, and the coordinates are shifted into 8.8 fixed point, e.g. tile 40 becomes
        // 10240.
        playerX = frames2[animIndex][0] << 8;
        playerY = frames2[animIndex][1] << 8;
        animIndex++;
        // Clamp to the last row so the next frames2[animIndex] read stays inside the 24-row table;
        // once reached, the final waypoint repeats.
        if (animIndex >= 24) {
            animIndex = 23;
        }
        // State 4 is the dead state set by takeDamage and is never overwritten here; otherwise the
        // player returns to the carrying state 13 or the idle state 0.
        if (charged && state != 4) {
            state = 13;
        } else if (state != 4) {
            state = 0;
        }
        refreshAnimation();
        updateSprite();
        flushFrame();
        refreshAnimation();
        enableInput();
        wasHit = false;
    }

    // Keeps the carried entry attached to the player for the current pose.
    private void positionWeapon() {
        // A negative id means nothing is carried; entries is indexed by this id, so the early
        // return is required.
        if (currentTargetId < 0) {
            return;
        }
        int anchor = SpriteData.frameBounds[facing2][2];
        // Positions are 8.8 fixed point, so >>8 gives whole pixels before the per-pose corner
        // offset is added; each pose has an x,y pair at currentAnim*2 and currentAnim*2+1.
        entries[currentTargetId][0] = (short) ((playerX >> 8) + SpriteData.frameCorners[SpriteData.frameBounds[anchor][2]][currentAnim * 2]);
        entries[currentTargetId][1] = (short) ((playerY >> 8) + SpriteData.frameCorners[SpriteData.frameBounds[anchor][2]][(currentAnim * 2) + 1]);
        int[] box = new int[4];
        getFrameBox(frames[entries[currentTargetId][10]], getSpriteBase(entries[currentTargetId][10]), entries[currentTargetId][5], 0, box);
        // Anchor sides 2 and 3 centre the entry by subtracting half its box width; side 0
        // right-aligns it by subtracting the full width, e.g. a 16-wide box moves 8 or 16 pixels.
        switch (anchor) {
            case 2:
                entries[currentTargetId][0] = (short) (entries[currentTargetId][0] - (box[2] >> 1));
                return;
            case 3:
                entries[currentTargetId][0] = (short) (entries[currentTargetId][0] - (box[2] >> 1));
                return;
            case 0:
                entries[currentTargetId][0] = (short) (entries[currentTargetId][0] - box[2]);
                return;
            default:
                return;
        }
    }

    private void applyPose() {
        // The pose is reapplied only when facing2 changes, so repeated calls with the same pose
        // leave cursorMode and home speeds untouched.
        if (lastPose != facing2) {
            lastPose = facing2;
            if (cursorMode == 4) {
                // Switches to cursor mode 7 when a side-3 pose arrives with homeY different from
                // pose row 2's speed, or a side-0/1 pose arrives with homeY equal to pose row 3's
                // speed.
                if (!((SpriteData.frameBounds[facing2][2] != 3 || homeY == SpriteData.frameBounds[2][5]) && ((SpriteData.frameBounds[facing2][2] != 0 && SpriteData.frameBounds[facing2][2] != 1) || homeY != SpriteData.frameBounds[3][5]))) {
                    cursorMode = 7;
                }
            } else if (cursorMode == 7 && SpriteData.frameBounds[facing2][2] == 2) {
                cursorMode = 4;
            }
            // While frozen, the previous home speeds are kept even though the pose changed.
            if (!frozen) {
                homeX = (short) SpriteData.frameBounds[facing2][4];
                homeY = (short) SpriteData.frameBounds[facing2][5];
            }
        }
    }

    /**
     * Steps are in 8.8 fixed point: 2304 is 9 px, 1536 is 6 px, 768 is 3 px. The amount depends on
     * the facing group and on which side is touched; unlisted combinations do not move.
     */
    private void moveByStep(int side) {
        switch (facing2) {
            case 0:
            case 8:
            case 9:
            case 12:
                if (side == 1) {
                    playerX += 2304;
                    return;
                } else if (side == 2 || side == 3) {
                    playerX += 1536;
                    return;
                } else {
                    return;
                }
            case 1:
            case 10:
            case 11:
            case 13:
                if (side == 0) {
                    playerX -= 2304;
                    return;
                } else if (side == 2 || side == 3) {
                    playerX -= 768;
                    return;
                } else {
                    return;
                }
            case 2:
            case 6:
            case 7:
            case 15:
                if (side == 0) {
                    playerX -= 1536;
                    return;
                } else if (side == 1) {
                    playerX += 768;
                    return;
                } else {
                    return;
                }
            case 3:
            case 4:
            case 5:
            case 14:
                if (side == 0) {
                    playerX -= 1536;
                    return;
                } else if (side == 1) {
                    playerX += 768;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Poses 1, 10, 11 and 13 are shifted left by 16 fixed-point units (1/16 px) so that hit tests
     * use a consistent origin.
     */
    public final int getAdjustedX() {
        int playerX = this.playerX;
        switch (facing2) {
            case 1:
            case 10:
            case 11:
            case 13:
                return playerX - 16;
            default:
                return playerX;
        }
    }

    /**
     * Returns false as soon as any active entity of kind 12 or above overlaps the rectangle or has
     * its origin inside it; true means the area is free. An empty companion list is always free.
     */
    private boolean collidesWithItems(int x, int y, int w, int h) {
        for (byte i = 0; i < entityCount2; i++) {
            byte entity = companionSlots[i];
            if (level.entities[entity][0] >= 12 && level.entities[entity][4] != 0) {
                int[] box = new int[4];
                // Sprite slots for level entities start at 75, matching the target + 75 offsets
                // used when setting their animations.
                getFrameBoxAt(frames[ProbabilityTable.segmentBits[level.entities[entity][0]]], entity + 75, level.entities[entity][2], level.entities[entity][3], 0, box);
                if (rectsOverlap(box[0], box[1], box[2], box[3], x, y, w, h)) {
                    return false;
                }
                if (isInsideRect(level.entities[entity][2], level.entities[entity][3], x, y, w, h)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tests a fixed 15x10 box above each active companion against the player's per-pose hitbox
     * from frameSteps columns 4 to 7. Only the first hit is reported, and only kinds below 12
     * become forcedTarget.
     */
    private boolean checkHitboxes() {
        boolean hit = false;
        for (byte i = 0; i < entityCount2; i++) {
            byte entity = companionSlots[i];
            if (level.entities[entity][4] != 0) {
                if (rectsOverlap(level.entities[entity][2] + 0, level.entities[entity][3] - 10, 15, 10, (getAdjustedX() >> 8) + SpriteData.frameSteps[facing2][4], (playerY >> 8) + SpriteData.frameSteps[facing2][5], SpriteData.frameSteps[facing2][6], SpriteData.frameSteps[facing2][7])) {
                    hit = true;
                    if (level.entities[entity][0] < 12) {
                        forcedTarget = entity;
                    }
                }
                if (hit) {
                    break;
                }
            }
        }
        return hit;
    }

    // Picks the next pose from the held keys; -1 when no key applies.
    private byte computeDirection() {
        boolean held0 = isKeyHeld(0);
        boolean held2 = isKeyHeld(2);
        boolean held3 = isKeyHeld(3);
        boolean held1 = isKeyHeld(1);
        boolean extra = false;
        if (!held0 && isKeyHeld(4)) {
            extra = true;
            held0 = true;
        }
        if (!held1 && isKeyHeld(5)) {
            extra = true;
            held1 = true;
        }
        if (!held2 && isKeyHeld(6)) {
            extra = true;
            held2 = true;
        }
        if (!held3 && isKeyHeld(7)) {
            extra = true;
            held3 = true;
        }
        // The lock on a target is dropped once the player leaves the 40x40 area around it. The hit
        // list is read as x,y pairs at targetIndex2 and targetIndex2+1, from hitXs or hitYs
        // depending on targetMode.
        if (hasTarget3 && (held0 || held1)) {
            if (targetMode == 0) {
                if (!isInsideRect((playerX >> 8) + 5, playerY >> 8, hitXs[targetIndex2], hitXs[targetIndex2 + 1] - 10, 40, 40)) {
                    hasTarget3 = false;
                }
            } else if (!isInsideRect((playerX >> 8) + 5, playerY >> 8, hitYs[targetIndex2], hitYs[targetIndex2 + 1] - 10, 40, 40)) {
                hasTarget3 = false;
            }
        }
        if (dodging || hasTarget3) {
            held1 = false;
            held0 = false;
        }
        if (blockedUp) {
            held2 = false;
            held3 = false;
        }
        int result = -1;
        // Key priority is 0, then 1, then 2, then 3; only one pose is returned. noFire suppresses
        // key 0 and lets key 1 be considered instead.
        if (held0 && !noFire) {
            if (extra) {
                switch (SpriteData.frameBounds[facing2][2]) {
                    case 0:
                        result = 8;
                        break;
                    case 1:
                        result = 10;
                        break;
                    case 2:
                        result = 15;
                        break;
                    case 3:
                        result = 3;
                        break;
                    default:
                        break;
                }
            } else {
                result = 3;
            }
        } else if (held1) {
            if (extra) {
                switch (SpriteData.frameBounds[facing2][2]) {
                    case 0:
                        result = 9;
                        break;
                    case 1:
                        result = 11;
                        break;
                    case 2:
                        result = 2;
                        break;
                    case 3:
                        result = 14;
                        break;
                    default:
                        break;
                }
            } else {
                result = 2;
            }
        } else if (held2) {
            if (extra) {
                switch (SpriteData.frameBounds[facing2][2]) {
                    case 0:
                        result = 0;
                        break;
                    case 1:
                        result = 13;
                        break;
                    case 2:
                        result = 6;
                        break;
                    case 3:
                        result = 4;
                        break;
                    default:
                        break;
                }
            } else {
                result = 0;
            }
        } else if (held3) {
            if (extra) {
                switch (SpriteData.frameBounds[facing2][2]) {
                    case 0:
                        result = 12;
                        break;
                    case 1:
                        result = 1;
                        break;
                    case 2:
                        result = 7;
                        break;
                    case 3:
                        result = 5;
                        break;
                    default:
                        break;
                }
            } else {
                result = 1;
            }
        }
        return (byte) result;
    }

    private boolean addHealth(int amountToAdd) {
        // Returns false only when health is already full, so the caller can avoid consuming a
        // pickup; overshoot is clipped to maxHealth.
        if (health == maxHealth) {
            return false;
        }
        health += amountToAdd;
        if (health > maxHealth) {
            health = maxHealth;
        }
        return true;
    }

    private void addEnergy(int amountToAdd) {
        energy += amountToAdd;
        if (energy > maxEnergy) {
            energy = maxEnergy;
        }
    }

    private void addExperience(int amountToAdd) {
        // The popup appears when gold was already at the 500 cap before this addition, not when
        // the cap is first reached.
        if (gold >= 500) {
            startPopup(17);
        }
        gold = (short) (gold + amountToAdd);
        if (gold > 500) {
            gold = (short) 500;
        }
    }

    private void consumeEnergy(int amountToConsume) {
        energy -= amountToConsume;
        if (energy < 0) {
            energy = 0;
        }
    }

    /**
     * States 11 and 12 ignore incoming attacks entirely. When skill 13 is unlocked the attacker
     * takes kind-17 damage, plus roughly a 1-in-23 extra kind-1 hit while it is still alive.
     */
    public final void attack(int damage, int target) {
        if (state != 11 && state != 12) {
            if (!isUnlocked(13)) {
                takeDamage(damage);
                return;
            }
            damageTarget(target, 17);
            if (level.entities[target][5] > 0 && randomRange(0, 2000) % 23 == 0) {
                damageTarget(target, 1);
            }
            takeDamage(damage);
        }
    }

    private void takeDamage(int damage) {
        if (isUnlocked(12)) {
            // Skill 12 cuts damage by 20 percent using integer math: 7 damage becomes 7 - 1 = 6.
            damage -= (damage * 20) / 100;
        }
        // Health is lost only while facingRight is false; facingRight is then set, so a following
        // hit in the same window does no damage until it is cleared again.
        if (!facingRight) {
            health = (short) (health - damage);
        }
        if (state != 4 && state != 3 && !facingRight) {
            facingRight = true;
            climbState = 3;
        }
        if (health <= 0 && state != 4) {
            wasHit = false;
            blinkTimer = 0;
            // If the player dies while carrying (states 13, 14, 10, 6), the carried entry is
            // released; entry kind 21 gets flag value 1, every other kind gets 0.
            if (state == 13 || state == 14 || state == 10 || state == 6) {
                charged = false;
                if (entries[currentTargetId][5] != 21) {
                    entries[currentTargetId][2] = 0;
                } else {
                    entries[currentTargetId][2] = 1;
                }
            }
            health = 0;
            state = 4;
            disableInput();
            updateSprite();
            clearTarget();
        }
    }

    private void damageTarget(int target, int kind) {
        // A door with column 34 at zero, and stage-2 entities of type 14, cannot be damaged.
        if (target == doorIndex && level.entities[target][34] == 0 || stage == 2 && level.entities[target][17] == 14) {
            return;
        }
        // Kinds 1 and 12 use the stun branch at the end and kinds 2 and 13 use the knockback
        // branch; every other kind applies damage directly, and kinds 19 to 22 use fixed amounts.
        if (kind != 1 && kind != 12) {
            if (kind != 2 && kind != 13) {
                if (kind >= 19 && kind <= 22) {
                    level.entities[target][5] -= Updatable2.fixedDamage[kind - 19];
                } else if (kind != 2) {
                    computeDamage(target, kind);
                }
                if (level.entities[target][5] <= 0) {
                    killTarget(target);
                    return;
                }
                // The hit reaction is skipped if the target is already in its hit step (8 for
                // kinds below 9, 2 for kinds above 9), so repeated hits do not restart the
                // animation.
                if ((level.entities[target][0] < 9 && level.entities[target][4] != 8 || level.entities[target][0] > 9 && level.entities[target][4] != 2) && kind != 1) {
                    level.setStep(target, 8);
                    level.lastSprite[target] = -1;
                    level.currentSprite[target] = 0;
                    if ((level.entities[target][11] == 5 || level.entities[target][11] == 0) && ((level.entities[target][11] == 5 || level.entities[target][11] == 6 || level.entities[target][11] == 8 || level.entities[target][11] == 7) && costTable[target] == 2 || level.entities[target][11] == 0 && costTable[target] == 1)) {
                        int deltaX = (playerX >> 8) - level.entities[target][2];
                        int deltaY = (playerY >> 8) - level.entities[target][3];
                        level.entities[target][24] = (short) (deltaX + level.entities[target][2]);
                        level.entities[target][25] = (short) (deltaY + level.entities[target][3]);
                        level.entities[target][21] = level.entities[target][2];
                        level.entities[target][22] = level.entities[target][3];
                        level.entities[target][23] = level.entities[target][16];
                    }
                    // Hit frames start at 32 and are offset by the facing in column 16. Stun
                    // frames use 36, knockback 16 and death 20.
                    int frameNo = 32 + level.entities[target][16] + EnemyAi.zero();
                    setAnimation(target + 75, level.delayFor(target), frameNo);
                }
                return;
            }
            if (level.entities[target][0] < 9 && level.entities[target][4] != 30 && level.entities[target][37] != -1 && level.entities[target][37] != -2 && level.entities[target][37] != -3) {
                if (kind == 13) {
                    computeDamage(target, kind);
                }
                if (level.entities[target][5] <= 0) {
                    killTarget(target);
                    return;
                }
                if (level.entities[target][4] == 27) {
                    level.entities[target][37] = -1;
                } else {
                    level.entities[target][37] = -3;
                }
                // This check is always true after the assignment just above it. Kind-7 behaviour
                // then turns the target to face the player by angle quadrant: 45 to 135 gives 0,
                // up to 225 gives 3, up to 315 gives 2, and otherwise 1.
                if (level.entities[target][37] == -1 || level.entities[target][37] == -3) {
                    if (level.entities[target][11] == 7) {
                        if (level.idleTicks == 0) {
                            level.entities[target][6] = (short) angleBetween((playerX >> 8) - 16, playerY >> 8, level.entities[target][2], level.entities[target][3], 1);
                            if (level.entities[target][6] <= 135 && level.entities[target][6] > 45) {
                                level.entities[target][16] = 0;
                            } else if (level.entities[target][6] > 135 && level.entities[target][6] <= 225) {
                                level.entities[target][16] = 3;
                            } else if (level.entities[target][6] > 225 && level.entities[target][6] <= 315) {
                                level.entities[target][16] = 2;
                            } else if ((level.entities[target][6] > 315 && level.entities[target][6] <= 360) || (level.entities[target][6] > 0 && level.entities[target][6] <= 45)) {
                                level.entities[target][16] = 1;
                            }
                            level.setStep(target, 28);
                            level.entities[target][24] = (short) ((((playerX >> 8) - level.entities[target][2]) + level.entities[target][2]));
                            level.entities[target][25] = (short) ((((playerY >> 8) - level.entities[target][3]) + level.entities[target][3]));
                            level.entities[target][1] = 0;
                        } else if (level.entities[target][12] == -11 && Math.abs(level.entities[target][10]) < level.count) {
                            level.entities[target][4] = 36;
                            level.entities[target][16] = 0;
                            setAnimation(target + 75, level.delayFor(target), 16 + EnemyAi.zero() + level.entities[target][16]);
                        } else if (level.entities[target][12] == -11 && Math.abs(level.entities[target][10]) >= level.count) {
                            level.entities[target][12] = -12;
                            level.entities[target][16] = 3;
                            level.entities[target][4] = 36;
                            setAnimation(target + 75, level.delayFor(target), 16 + EnemyAi.zero() + level.entities[target][16]);
                            level.entities[target][10] = 0;
                        } else if (level.entities[target][12] == -12) {
                            level.entities[target][4] = 36;
                            level.entities[target][16] = 3;
                            setAnimation(target + 75, level.delayFor(target), 16 + EnemyAi.zero() + level.entities[target][16]);
                        }
                    } else {
                        level.setStep(target, 4);
                        int frameNo = 16 + level.entities[target][16] + EnemyAi.zero();
                        setAnimation(target + 75, level.delayFor(target), frameNo);
                    }
                }
                int frameNo = 0;
                if (level.entities[target][0] == 0) {
                    frameNo = level.entities[target][16] + 1;
                } else if (level.entities[target][0] > 0 && level.entities[target][0] < 8) {
                    frameNo = level.entities[target][16] + 5;
                } else if (level.entities[target][0] == 8) {
                    frameNo = level.entities[target][16] + 5;
                }
                // Effect sprites use slot offsets 106 and 110 per target, separate from the body
                // at 75; 9217 is passed as the delay for those effects.
                setAnimation(target + 106, 9217, frameNo);
                setSlotFields(28, level.entities[target][2] << 8, level.entities[target][3] << 8, target + 106, target, frameNo);
            }
            return;
        }
        if (stage == 1 && level.entities[target][17] == 7) {
            hideMenu();
        }
        if (kind == 12) {
            computeDamage(target, kind);
        }
        if (level.entities[target][5] <= 0) {
            killTarget(target);
            return;
        }
        if (level.entities[target][0] < 9 && level.entities[target][4] != 27) {
            level.setStep(target, 27);
            int frameNo = 36 + level.entities[target][16] + EnemyAi.zero();
            setAnimation(target + 75, level.delayFor(target), frameNo);
            // Only the first two stuns mark the target with column 36 set to -1. On stage 1, the
            // first stun also queues state 104.
            if (level.entities[target][0] < 9 && bonusLevel <= 2) {
                bonusLevel = (byte) (bonusLevel + 1);
                if (bonusLevel == 1 && stage == 1) {
                    nextState = 104;
                }
                if (bonusLevel <= 2) {
                    level.entities[target][36] = -1;
                }
            }
            int altFrame = 0;
            if (stage == 1 && level.entities[target][36] == -1) {
                if (level.entities[target][0] == 0) {
                    altFrame = level.entities[target][16] + 40;
                } else if (level.entities[target][0] > 0 && level.entities[target][0] < 8) {
                    altFrame = level.entities[target][16] + 56;
                } else if (level.entities[target][0] == 8) {
                    altFrame = level.entities[target][16] + 48;
                }
                setAnimation(target + 110, 9217, altFrame);
            } else {
                level.entities[target][1] = 0;
                if (level.entities[target][0] == 0) {
                    altFrame = level.entities[target][16] + 36;
                } else if (level.entities[target][0] > 0 && level.entities[target][0] < 8) {
                    altFrame = level.entities[target][16] + 52;
                } else if (level.entities[target][0] == 8) {
                    altFrame = level.entities[target][16] + 44;
                }
                setAnimation(target + 110, 9217, altFrame);
            }
            level.entities[target][37] = -4;
            setSlotFields(29, (level.entities[target][2] - 0) << 8, level.entities[target][3] << 8, target + 110, target, altFrame);
        }
    }

    private void computeDamage(int target, int kind) {
        short baseDamage = Updatable2.damageTable[0][level.entities[target][0]];
        short bonusPercent = Updatable2.damageTable[kind][13];
        int damageRow = kind;
        // A negative bonus in column 13 redirects to damage row 17 + |bonus|, e.g. -2 uses row 19,
        // and the bonus becomes 0.
        if (bonusPercent < 0) {
            damageRow = 17 + Math.abs(bonusPercent);
            bonusPercent = 0;
        }
        int extra = 0;
        if (currentAnim == 3) {
            extra = 0;
            if (level.entities[target][0] < 9 && level.entities[target][4] == 27) {
                extra = 20;
            }
            if (isUnlocked(14)) {
                bonusPercent = 250;
            } else if (isUnlocked(15) && level.entities[target][0] < 9 && level.entities[target][4] == 27) {
                bonusPercent = 50;
            }
        }
        // Damage is the base plus extra, scaled by a percentage: with base 10, extra 20 and
        // percent 150, the damage is 30 * 150 / 100 = 45.
        int dmg = ((baseDamage + extra) * (Updatable2.damageTable[damageRow][level.entities[target][0]] + bonusPercent)) / 100;
        level.entities[target][5] = (short) (level.entities[target][5] - dmg);
    }

    private void killTarget(int target) {
        int frameNo;
        // Only kinds below 9 can be killed here; for other kinds health may stay at or below zero
        // with no death step.
        if (level.entities[target][0] < 9) {
            level.entities[target][5] = 0;
            if (lastTarget2 == target) {
                clearTarget();
            }
            int pad = 0;
            frameNo = level.entities[target][16] + 20 + EnemyAi.zero();
            level.setStep(target, 0);
            setAnimation(target + 75, level.delayFor(target), frameNo);
            level.entities[target][1] = 0;
        }
    }

    private void setVelocity(short lastTile, short currentIndex) {
        this.lastTile = lastTile;
        this.currentIndex = currentIndex;
    }

    private void resetVelocity() {
        currentIndex = -1;
        lastTile = -1;
        exitIndex = -1;
        combo = 0;
    }

    private void endSpecialMove(boolean flag) {
        // Has no effect unless a special move is running. With flag set, the pose offset is undone
        // in fixed point and the frame is rebuilt from the pose's side.
        if (!jumping) {
            return;
        }
        if (flag) {
            playerX -= SpriteData.frameBounds[facing2][0] << 8;
            playerY -= SpriteData.frameBounds[facing2][1] << 8;
            animFrame2 = (byte) (SpriteData.frameBounds[facing2][2] + ((currentAnim + 1) * 4));
            animFrame = SpriteData.frameBounds[facing2][3];
            refreshAnimation();
        }
        if (charged) {
            state = 13;
            positionWeapon();
        } else {
            state = 0;
        }
        updateSprite();
        jumping = false;
    }

    private void gainSkillPoints() {
        skillLevels[prevSelected] = (short) (skillLevels[prevSelected] + ammo);
        // skillMaxLevels rows start at skill 4, so prevSelected must be 4 or more; the sum is
        // clipped to that skill's maximum.
        if (skillLevels[prevSelected] > Updatable2.skillMaxLevels[prevSelected - 4][1]) {
            skillLevels[prevSelected] = Updatable2.skillMaxLevels[prevSelected - 4][1];
        }
        chargeStep = 0;
        ammo = 0;
    }
}
