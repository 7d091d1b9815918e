/**
 * Per-frame player, entity and projectile updates for the game screen,
 * plus level object setup.
 */
class GameUpdater implements GameConstants {
    /** Reference to the owning GameScreen for field access */
    GameScreen game;
    /**
     * Numbers the impact sprites queued by updateProjectiles, which draws each one with id 6 plus
     * this value and then increments it. keepCounter is never set to true, so the counter is reset
     * to 0 at the end of every updateProjectiles call and only counts within one frame.
     */
    public int effectCounter = 0;
    /** Entry index reported by the last checkSpriteHit call. */
    public int hitEntity = 0;

    /**
     * Keeps the owning screen. Every method here reads and writes player, entry, object and effect
     * state only through this reference, so one updater serves one screen.
     */
    public GameUpdater(GameScreen g) {
        this.game = g;
    }

    /**
     * Main game-logic tick for the player: stance and slot switching, item use,
     * attacks, movement and the attack state machine
     * (0 = normal, 1 = moving, 2 = attacking, 4 = falling, 9 = attack recovery).
     */
    public void processInput() {
        // While the screen is inactive, a repaint is requested both before input handling (id 7)
        // and after it (id 16).
        if (!game.active) {
            game.requestRepaint(7);
        }
        // canAct is false during an attack (state 2) or while invulnTimer runs. It blocks the two
        // stance-switch branches and item use in state 0. It does not block the key-for-energy
        // branch (action 12) or slot cycling (action 13).
        boolean canAct = true;
        if (game.attackState == 2 || game.invulnTimer > 0) {
            canAct = false;
        }
        // Action 9 returns to stance 0 and slot 0, but only while button 0 is down; otherwise the
        // stance stays as it is. The previous stance and slot are saved first, so that leaving a
        // stance above 3 calls collectLoot.
        if (canAct && game.isActionHeld(9)) {
            game.clearPendingAction();
            game.prevStance = game.stance;
            game.prevSlot = game.slot;
            game.holdFrames = 0;
            if (game.buttonDown[0]) {
                game.stance = 0;
                game.slot = 0;
                game.slotAnim = 0;
                game.updatePlayerSprite();
            }
            // prevStance was saved before the change. The test is therefore true only when the
            // player actually left a stance above 3 this frame.
            if (game.prevStance > 3 && game.prevStance != game.stance) {
                game.collectLoot();
            }
            game.clearPendingAction();
        } else if (canAct && game.isActionHeld(10)) {
            if (game.queuedKey == 105) {
                game.queuedKey = -1;
            }
            game.prevStance = game.stance;
            game.prevSlot = game.slot;
            game.tapFrames = 0;
            if (game.stance == 3) {
                if (game.buttonDown[4]) {
                    game.stance = 4;
                    game.slot = 4;
                    game.slotSave = (byte) 4;
                    game.slot = 4;
                }
            } else if (game.buttonDown[3]) {
                game.stance = 3;
                game.slot = 3;
                game.slotSave = (byte) 3;
                game.slot = 3;
            }
            game.updatePlayerSprite();
            // Leaving a stance above 3 calls collectLoot. If the stance did not change, both the
            // stance and the slot are put back to the values saved before this branch.
            if (game.prevStance > 3 && game.prevStance != game.stance) {
                game.collectLoot();
            } else if (game.prevStance == game.stance) {
                game.stance = game.prevStance;
                game.slot = game.prevSlot;
            }
            // Slots above 3 load a clip from reserve ammo. SLOT_LIMITS[slot-4][0] is the clip
            // capacity and SLOT_LIMITS[slot-4][1] caps reserve plus clip. Example: capacity 6,
            // clip 2, reserve 10 gives a request of 4; the reserve exceeds 6, so the clip becomes
            // 6 and the reserve 6. With reserve 3, the request is cut to 3, the clip becomes 5 and
            // the reserve 0.
            if (game.slot > 3) {
                int ammoRequestBonus = 0;
                int ammoRequest = SLOT_LIMITS[game.slot - 4][0] + ammoRequestBonus - game.slotCount;
                if (game.slotAmmo[game.slot] > SLOT_LIMITS[game.slot - 4][0] + ammoRequestBonus) {
                    game.slotCount = (byte) (SLOT_LIMITS[game.slot - 4][0] + ammoRequestBonus);
                } else {
                    if (ammoRequest > game.slotAmmo[game.slot]) {
                        ammoRequest = game.slotAmmo[game.slot];
                    }
                    game.slotCount += (byte) ammoRequest;
                }
                game.slotAmmo[game.slot] -= (short) ammoRequest;
                // After loading, the reserve is clamped so that reserve plus clip never exceeds
                // the second limit. Example: cap 10, clip 6, reserve 6 gives 12, which is above
                // 10, so the reserve is reduced to 4.
                if (game.slotAmmo[game.slot] + game.slotCount > SLOT_LIMITS[game.slot - 4][1]) {
                    game.slotAmmo[game.slot] = (short) (SLOT_LIMITS[game.slot - 4][1] - game.slotCount);
                }
            }
            game.clearPendingAction();
        } else if (game.isActionHeld(12) && game.keys > 0 && game.energy < game.maxEnergy) {
            if (game.queuedKey == 94) {
                game.queuedKey = -1;
            }
            game.keys--;
            game.addEnergy(70);
            game.fireLatch = false;
            game.tapFrames = 0;
            game.holdFrames = 0;
            game.requestRepaint(14);
        } else if (game.isActionHeld(13) && game.stance > 3) {
            boolean ammoAvailable = false;
            int maxIdx = 4 + (game.stance - 4) * 3 + 3;
            for (int si = 4 + (game.stance - 4) * 3; si < maxIdx; si++) {
                if (game.slotAmmo[si] > 0) {
                    ammoAvailable = true;
                }
            }
            if (ammoAvailable) {
                // The candidate slot is the current slot shifted by how far the cursor moved. This
                // works only while slot and slotCursor point at the same member of the group. The
                // cursor wraps from 2 back to 0.
                byte previousSlotCursor = game.slotCursor;
                game.slotCursor++;
                if (game.slotCursor > 2) {
                    game.slotCursor = 0;
                }
                byte bonusCount = 0;
                // The candidate equals the current slot only when the cursor is back at its start.
                // In that case the rounds already in the clip count as ammo, so the current slot
                // can be chosen again.
                if (game.slot == game.slot + (game.slotCursor - previousSlotCursor)) {
                    bonusCount = game.slotCount;
                }
                // Candidates with no ammo are skipped, and the cursor advances with the same wrap.
                // The loop ends at the first candidate whose reserve plus bonusCount is above
                // zero.
                while (game.slotAmmo[game.slot + (game.slotCursor - previousSlotCursor)] + bonusCount <= 0) {
                    game.slotCursor++;
                    if (game.slotCursor > 2) {
                        game.slotCursor = 0;
                    }
                    if (game.slot == game.slot + (game.slotCursor - previousSlotCursor)) {
                        bonusCount = game.slotCount;
                    }
                }
                // When the cursor really moved, the loaded clip goes back into the old slot's
                // reserve, clamped to that slot's cap. The new slot then loads up to its clip
                // capacity. Example: capacity 6 and new reserve 10 give a clip of 6 and a reserve
                // of 4; reserve 3 gives a clip of 3 and a reserve of 0.
                if (previousSlotCursor != game.slotCursor) {
                    int nextRequest;
                    game.slotAmmo[game.slot] += game.slotCount;
                    if (game.slotAmmo[game.slot] > SLOT_LIMITS[game.slot - 4][1]) {
                        game.slotAmmo[game.slot] = (short) SLOT_LIMITS[game.slot - 4][1];
                    }
                    int cycleBonus = 0;
                    game.slot += game.slotCursor - previousSlotCursor;
                    if (game.slotAmmo[game.slot] > SLOT_LIMITS[game.slot - 4][0] + cycleBonus) {
                        nextRequest = SLOT_LIMITS[game.slot - 4][0] + cycleBonus;
                    } else {
                        nextRequest = game.slotAmmo[game.slot];
                    }
                    game.slotCount = (byte) nextRequest;
                    game.slotAmmo[game.slot] -= game.slotCount;
                }
            }
            game.requestRepaint(15);
            game.tapFrames = 0;
            game.holdFrames = 0;
        } else {
            game.tapFrames = 0;
            game.holdFrames = 0;
        }
        if (!game.active) {
            game.requestRepaint(16);
        }
        game.isActionHeld(6);
        game.isActionHeld(7);
        // The quick-use action is read through its key mapping. When it is mapped to code 8, code
        // 21 also counts, and the reverse, so either of the two codes triggers it.
        boolean quickUse = ((BaseScreen) game).isMappedHeld(game.actionKeyMap[8]);
        if (!quickUse && game.actionKeyMap[8] == 8) {
            quickUse = ((BaseScreen) game).isMappedHeld((byte) 21);
        }
        if (!quickUse && game.actionKeyMap[8] == 21) {
            quickUse = ((BaseScreen) game).isMappedHeld((byte) 8);
        }
        game.isActionHeld(11);
        game.isActionHeld(15);
        boolean useInventoryItem = game.isActionHeld(14);
        int directionInput = -1;
        // attackState values 3 and 5 to 8 fall through to the default branch and do nothing here.
        // Only the sprite bounds and scroll update after the switch run for them.
        switch (game.attackState) {
            case 0: {
                // forcedTarget is cleared at the start of states 0 and 1. A forced target
                // therefore lasts in updateTarget only while another state is active or until this
                // point runs again.
                game.forcedTarget = -1;
                game.checkTriggerHit();
                game.isSpriteVisible();
                // readDirectionInput returns -1 when no direction is pressed. The movement block
                // below is skipped for -1, and a started attack sets it to -1 for the same reason.
                byte direction = game.readDirectionInput();
                if (useInventoryItem) {
                    if (canAct) {
                        // nestCell stays -1 unless target selection is enabled. With -1, the
                        // switch goes to the default branch, which skips the entry branch and goes
                        // on to the chest, reload and stance checks.
                        short nestCell = -1;
                        if (game.targetSelectEnabled) {
                            nestCell = game.targetIndex;
                        }
                        switch (nestCell) {
                            // Cell 33: an entry whose field 6 holds a value of 0 or more gets item
                            // 21 plus that value tried on it. Field 6 is then set to -50 so the
                            // entry cannot be used again. Field 9 is set to -111 only for entries
                            // within solvedLimit.
                            case 33:
                                if (game.levelEntries[game.targetIndexAlt][6] > -1) {
                                    game.tryUseItem((byte) (21 + game.levelEntries[game.targetIndexAlt][6]), (short) 0);
                                    game.levelEntries[game.targetIndexAlt][6] = -50;
                                    if (game.targetIndexAlt <= game.solvedLimit) {
                                        game.levelEntries[game.targetIndexAlt][9] = -111;
                                    }
                                }
                                break;
                            // Cells 37 and 38 need two presses. The first press only arms. Each
                            // later press tries the items stored in fields 6, 7 and 8, and clears
                            // each field that succeeds to -1. The entry is closed with -50, and
                            // arming reset, only when all three succeed in the same press.
                            case 37:
                            case 38:
                                if (game.multiUseArmed == 0) {
                                    game.multiUseArmed = 1;
                                } else if (game.levelEntries[game.targetIndexAlt][6] != -50) {
                                    boolean usedPowerCard = false;
                                    boolean usedJigsaw = false;
                                    boolean usedPicture = false;
                                    if (game.tryUseItem(game.levelEntries[game.targetIndexAlt][6], game.targetIndexAlt)) {
                                        usedPowerCard = true;
                                        game.levelEntries[game.targetIndexAlt][6] = -1;
                                    }
                                    if (game.tryUseItem(game.levelEntries[game.targetIndexAlt][7], game.targetIndexAlt)) {
                                        usedJigsaw = true;
                                        game.levelEntries[game.targetIndexAlt][7] = -1;
                                    }
                                    if (game.tryUseItem(game.levelEntries[game.targetIndexAlt][8], game.targetIndexAlt)) {
                                        usedPicture = true;
                                        game.levelEntries[game.targetIndexAlt][8] = -1;
                                    }
                                    if (usedPowerCard && usedJigsaw && usedPicture) {
                                        game.levelEntries[game.targetIndexAlt][6] = -50;
                                        game.multiUseArmed = 0;
                                        game.hintIndex = -1;
                                    }
                                }
                                break;
                            default:
                                // A selected target entry with field 3 equal to 0 either accepts
                                // the item in field 4 (its state becomes 1 and the pending action
                                // is dropped) or hands that item to the player. The break keeps
                                // the chest and attack checks from also running on this press.
                                if (nestCell != -1 && game.targetIndexAlt != -1) {
                                    if (game.levelEntries[game.targetIndexAlt][3] == 0) {
                                        if (game.tryUseItem(game.levelEntries[game.targetIndexAlt][4], game.targetIndexAlt)) {
                                            game.levelEntries[game.targetIndexAlt][2] = 1;
                                            game.clearPendingAction();
                                            break;
                                        }
                                        game.giveItem(game.levelEntries[game.targetIndexAlt][4]);
                                    }
                                    break;
                                }
                                // The pending object's field 10 acts as a lid. A first press
                                // changes -1 to -2 and restarts chestTimer, unless field 7 is
                                // -1111. A press at -2 changes it back to -1 and gives out the
                                // contents. Fields 7 to 9 hold item id plus 1, so 0 means empty
                                // and -1 means already taken.
                                if (game.pendingObjectIndex != -1) {
                                    if (game.levelObjects.objects[game.pendingObjectIndex][10] == -1
                                            && game.levelObjects.objects[game.pendingObjectIndex][7] != -1111) {
                                        game.chestTimer = 0;
                                        game.levelObjects.objects[game.pendingObjectIndex][10] = -2;
                                        break;
                                    }
                                    if (game.levelObjects.objects[game.pendingObjectIndex][10] == -2) {
                                        game.levelObjects.objects[game.pendingObjectIndex][10] = -1;
                                        // Stored value 18 is item 17. It is paid out through
                                        // rewardItem with the amount in field 34, and only while
                                        // coinCount is below 500; otherwise giveItem(17) runs and
                                        // the field keeps its value. Other items are used directly
                                        // when tryUseItem accepts them, or handed to the player if
                                        // the field is positive.
                                        if (game.levelObjects.objects[game.pendingObjectIndex][7] - 1 == 17) {
                                            if (game.coinCount < 500) {
                                                game.popupValue = game.coinCount;
                                                game.rewardItem(game.levelObjects.objects[game.pendingObjectIndex][34]);
                                                game.levelObjects.objects[game.pendingObjectIndex][7] = -1;
                                            } else {
                                                game.giveItem(17);
                                            }
                                        } else if (game.tryUseItem((byte) (game.levelObjects.objects[game.pendingObjectIndex][7] - 1), (short) -1)) {
                                            game.levelObjects.objects[game.pendingObjectIndex][7] = -1;
                                        } else if (game.levelObjects.objects[game.pendingObjectIndex][7] > 0) {
                                            game.giveItem(game.levelObjects.objects[game.pendingObjectIndex][7] - 1);
                                        }
                                        if (game.levelObjects.objects[game.pendingObjectIndex][8] - 1 == 17) {
                                            if (game.coinCount < 500) {
                                                game.popupValue = game.coinCount;
                                                game.rewardItem(game.levelObjects.objects[game.pendingObjectIndex][34]);
                                                game.levelObjects.objects[game.pendingObjectIndex][8] = -1;
                                            } else {
                                                game.giveItem(17);
                                            }
                                        } else if (game.tryUseItem((byte) (game.levelObjects.objects[game.pendingObjectIndex][8] - 1), (short) -1)) {
                                            game.levelObjects.objects[game.pendingObjectIndex][8] = -1;
                                        } else if (game.levelObjects.objects[game.pendingObjectIndex][8] > 0) {
                                            game.giveItem(game.levelObjects.objects[game.pendingObjectIndex][8] - 1);
                                        }
                                        if (game.levelObjects.objects[game.pendingObjectIndex][9] - 1 == 17) {
                                            if (game.coinCount < 500) {
                                                game.popupValue = game.coinCount;
                                                game.rewardItem(game.levelObjects.objects[game.pendingObjectIndex][34]);
                                                game.levelObjects.objects[game.pendingObjectIndex][9] = -1;
                                            } else {
                                                game.giveItem(17);
                                            }
                                        } else if (game.tryUseItem((byte) (game.levelObjects.objects[game.pendingObjectIndex][9] - 1), (short) -1)) {
                                            game.levelObjects.objects[game.pendingObjectIndex][9] = -1;
                                        } else if (game.levelObjects.objects[game.pendingObjectIndex][9] > 0) {
                                            game.giveItem(game.levelObjects.objects[game.pendingObjectIndex][9] - 1);
                                        }
                                        // When all three content fields are -1, the lid becomes
                                        // -3. That value matches neither the -1 test nor the -2
                                        // test, so later presses on this object do nothing.
                                        if (game.levelObjects.objects[game.pendingObjectIndex][7] == -1 && game.levelObjects.objects[game.pendingObjectIndex][9] == -1
                                                && game.levelObjects.objects[game.pendingObjectIndex][8] == -1) {
                                            game.levelObjects.objects[game.pendingObjectIndex][10] = -3;
                                        }
                                    }
                                    break;
                                }
                                // With a ranged stance, reserve ammo and a clip below capacity,
                                // the press starts a reload. This clears the input timers and,
                                // when no action phase is running, starts phase 1 in mode 0 with a
                                // 20-frame invulnTimer. That timer also makes canAct false for
                                // those frames. attackRange is 0, so the limit is the plain clip
                                // capacity.
                                int attackRange = 0;
                                if (game.stance > 3 && game.slotAmmo[game.slot] > 0 && game.slotCount < SLOT_LIMITS[game.slot - 4][0] + attackRange) {
                                    game.tapFrames = 0;
                                    game.holdFrames = 0;
                                    game.actionTimer = 0;
                                    if (game.actionPhase == 0 && game.stance > 3 && game.slotAmmo[game.slot] > 0 && game.slotCount < SLOT_LIMITS[game.slot - 4][0] + attackRange) {
                                        game.invulnTimer = 20;
                                        game.actionPhase = 1;
                                        game.actionMode = 0;
                                    }
                                    break;
                                }
                                // Stances 0 to 2 start the same action phase in mode 1 instead.
                                // This happens only while armor is below its maximum and at least
                                // one life remains.
                                if (game.stance >= 0 && game.stance < 3 && game.armor < game.maxArmor && game.lives > 0) {
                                    if (game.queuedKey == 105) {
                                        game.queuedKey = -1;
                                    }
                                    game.invulnTimer = 20;
                                    game.actionPhase = 1;
                                    game.actionMode = 1;
                                }
                                break;
                        }
                    }
                    // This repaint happens on every item-use press, including presses rejected
                    // because canAct was false.
                    game.requestRepaint(17);
                }
                // Quick use attacks in stance 3 at any time. Stances 0 and 1 need armor above 0,
                // and stances above 3 need a selected slot with rounds in the clip. Stance 2 never
                // passes this test.
                if (quickUse && (game.stance == 3 || game.stance > -1 && game.stance < 2 && game.armor > 0 || game.stance > 3 && game.slot != -1 && game.slotCount > 0)) {
                    // The attack probe starts from the player position shifted by the facing's
                    // cardinal direction. Cardinals 0 and 1 move the point by the stance's
                    // ANIM_STEPS entry and sideways by -10 or +15, using ray mode 2. Cardinal 2
                    // moves it 10 down and cardinal 3 moves it 20 up, using mode 0. Example:
                    // cardinal 1, player (100,80), step 5 gives a probe at (115,85) and a ray back
                    // to (100,85).
                    int attackDirection = DIR_INFO[game.facingDir][2];
                    int attackX = game.playerXFixed >> 8;
                    int attackY = game.playerYFixed >> 8;
                    int attackZ = attackY;
                    int attackMode = 0;
                    switch (attackDirection) {
                        case 0:
                            // The assignment chain adds the step to attackY first and then copies
                            // the result into attackZ, which is the Y of the ray's end point. For
                            // cardinals 2 and 3, attackZ keeps the unshifted player Y.
                            attackZ = attackY += ANIM_STEPS[attackDirection][game.stance * 2 + 1];
                            attackX -= 10;
                            attackMode = 2;
                            break;
                        case 1:
                            attackZ = attackY += ANIM_STEPS[attackDirection][game.stance * 2 + 1];
                            attackX += 15;
                            attackMode = 2;
                            break;
                        case 2:
                            attackY += 10;
                            break;
                        case 3:
                            attackY -= 20;
                            break;
                        default:
                            break;
                    }
                    game.targetEntityIndex = -1;
                    // The attack starts only when the probe ray reports no block. Setting
                    // direction to -1 skips the movement block for this frame, so the player does
                    // not step while starting an attack.
                    if (!game.castRay(attackX, attackY, game.playerXFixed >> 8, attackZ, 4, attackMode)) {
                        game.hasTarget = false;
                        game.stateTicks = 0;
                        game.attackState = 2;
                        game.shotPending = true;
                        direction = -1;
                        game.updatePlayerSprite();
                    }
                }
                if (direction != -1) {
                    // The position is saved and restored around setFacing and the two front
                    // probes. However setFacing moves the player, the position is unchanged when
                    // the probing ends.
                    int savedX = game.playerXFixed;
                    int savedY = game.playerYFixed;
                    if (direction != game.facingDir) {
                        game.setFacing(direction);
                    }
                    // The two probe points come from DIR_OFFSETS as x,y pairs at columns 0-1 and
                    // 2-3 for the chosen direction. A cell id of hazardMin or less counts as
                    // passable; anything above it blocks.
                    int frontLeftCell = game.getTileId((game.playerXFixed >> 8) + DIR_OFFSETS[direction][0], (game.playerYFixed >> 8) + DIR_OFFSETS[direction][1]);
                    int frontRightCell = game.getTileId((game.playerXFixed >> 8) + DIR_OFFSETS[direction][2], (game.playerYFixed >> 8) + DIR_OFFSETS[direction][3]);
                    game.playerXFixed = savedX;
                    game.playerYFixed = savedY;
                    // When turning without sticking to a wall, the new facing is accepted only if
                    // both front cells are passable. Otherwise the player stays idle and keeps the
                    // old facing.
                    if (!game.sticky && direction != game.facingDir) {
                        if (frontLeftCell <= game.hazardMin && frontRightCell <= game.hazardMin) {
                            game.setFacing(direction);
                        } else {
                            game.attackState = 0;
                            direction = game.facingDir;
                        }
                    } else if (!game.sticky && direction == game.facingDir) {
                        int nextX = game.playerXFixed + (DIR_INFO[game.facingDir][0] << 8);
                        int nextY = game.playerYFixed + (DIR_INFO[game.facingDir][1] << 8);
                        game.attackState = 1;
                        int frontLeftCell2 = game.getTileId((nextX >> 8) + DIR_OFFSETS[game.facingDir][0], (nextY >> 8) + DIR_OFFSETS[game.facingDir][1]);
                        int frontRightCell2 = game.getTileId((nextX >> 8) + DIR_OFFSETS[game.facingDir][2], (nextY >> 8) + DIR_OFFSETS[game.facingDir][3]);
                        if (frontLeftCell2 <= game.hazardMin && frontRightCell2 <= game.hazardMin && -1 <= game.hazardMin && !game.checkTriggerHit()) {
                            // A hazardMid cell ahead hands the step to applyMovement, which
                            // decides whether to attach to a wall. Otherwise the nearest entry is
                            // tested as an obstacle, unless its state is 1.
                            if (frontLeftCell2 == game.hazardMid || frontRightCell2 == game.hazardMid) {
                                applyMovement(frontLeftCell2, frontRightCell2, false);
                            } else if (game.nearestEntity != -1 && game.levelEntries[game.nearestEntity][2] != 1) {
                                short[] hitRect = new short[5];
                                ((BaseScreen) game).loadSpriteFrame(hitRect, game.getSpriteSheet(game.levelEntries[game.nearestEntity][10]), game.levelEntries[game.nearestEntity][5], 0);
                                boolean isCollidable2 = true;
                                // A type 11 entry in state 6 is never an obstacle. Other entries
                                // block when their sprite hit box overlaps the player's probe box.
                                // That box is 8 high and 10 wide, or 15 wide for facings 8 to 11,
                                // placed at the next position with the ARROW_OFFSETS shift, 8
                                // units up.
                                if (game.levelEntries[game.nearestEntity][3] == 11 && game.levelEntries[game.nearestEntity][2] == 6) {
                                    isCollidable2 = false;
                                }
                                int width = 10;
                                if (game.facingDir > 7 && game.facingDir < 12) {
                                    width = 15;
                                }
                                if (isCollidable2 && game.rectsOverlap(hitRect[0] + game.levelEntries[game.nearestEntity][0], hitRect[1] + game.levelEntries[game.nearestEntity][1], hitRect[2], hitRect[3], (nextX >> 8) + ARROW_OFFSETS[game.facingDir][0], ((nextY >> 8) - 8) + ARROW_OFFSETS[game.facingDir][1], width, 8)) {
                                    // Walking into a type 11 entry in state 0 also calls
                                    // updateEnemyAction on it before the move is cancelled.
                                    if (game.levelEntries[game.nearestEntity][3] == 11 && game.levelEntries[game.nearestEntity][2] == 0) {
                                        game.updateEnemyAction(game.nearestEntity);
                                    }
                                    game.attackState = 0;
                                }
                            }
                        } else {
                            game.attackState = 0;
                        }
                    }
                    // While stuck to a wall, a new direction reverses stickDir and picks the
                    // matching speed for the stick mode: 153 or 333 in mode 0, 20 or 200 in mode
                    // 1. facingDir is assigned before clampBounds, so clampBounds tests the new
                    // facing.
                    if (game.sticky && game.facingDir != direction) {
                        game.stickDir = game.stickDir == 1 ? (byte) 0 : (byte) 1;
                        if (game.stickMode == 0) {
                            game.stickSpeed = game.stickDir == 0 ? (short) 153 : (short) 333;
                        } else if (game.stickMode == 1) {
                            game.stickSpeed = game.stickDir == 0 ? (short) 20 : (short) 200;
                        }
                        int surfaceCheckLeft = game.getTileId((game.playerXFixed >> 8) + DIR_OFFSETS[direction][0], (game.playerYFixed >> 8) + DIR_OFFSETS[direction][1]);
                        int surfaceCheckRight = game.getTileId((game.playerXFixed >> 8) + DIR_OFFSETS[direction][2], (game.playerYFixed >> 8) + DIR_OFFSETS[direction][3]);
                        game.attackState = 1;
                        game.facingDir = direction;
                        clampBounds(surfaceCheckLeft, surfaceCheckRight);
                    } else if (game.sticky && game.facingDir == direction) {
                        game.attackState = 1;
                    }
                    // The animation sequence is the cardinal of the facing plus (stance+1)*4.
                    // Example: stance 2 facing cardinal 3 gives 3+12=15.
                    game.facingDir = direction;
                    game.animSeq = (byte) (DIR_INFO[game.facingDir][2] + (game.stance + 1) * 4);
                    game.animFrame = DIR_INFO[game.facingDir][3];
                    game.refreshFacing();
                    if (!game.targetTracked) {
                        game.clearPendingAction();
                    }
                    // stateTicks restarts at 0. The first tick of state 1 therefore only turns and
                    // probes, and actual steps begin on the following tick.
                    game.stateTicks = 0;
                    game.updatePlayerSprite();
                }
                // This branch runs only when all of its conditions hold. The armed entry's field 6
                // becomes 1, and field 9 counts these activations through its post-increment. The
                // first activation, when field 9 was 0, plays sound (4,5) and leaves the state;
                // later ones play (4,6) only while no dialog is open.
                if (game.triggerPending && game.armedEntry != -1 && game.mode == 1 && game.currentZone == 2 && game.buttonDown[0]
                        && game.armor <= 0 && game.lives == 0 && (game.levelEntries[game.armedEntry][6] == -1 || game.levelEntries[game.armedEntry][6] == -50)) {
                    game.hintIndex = -1;
                    game.levelEntries[game.armedEntry][6] = 1;
                    if (game.levelEntries[game.armedEntry][9]++ == 0) {
                        game.playSound(4, 5);
                        break;
                    }
                    if (!game.dialogOpen) {
                        game.playSound(4, 6);
                    }
                }
                break;
            }
            case 1: {
                game.getTileId((game.playerXFixed >> 8) + DIR_OFFSETS[game.facingDir][0], (game.playerYFixed >> 8) + DIR_OFFSETS[game.facingDir][1]);
                game.getTileId((game.playerXFixed >> 8) + DIR_OFFSETS[game.facingDir][2], (game.playerYFixed >> 8) + DIR_OFFSETS[game.facingDir][3]);
                game.forcedTarget = -1;
                byte direction2 = game.readDirectionInput();
                // Releasing the direction stops the move. A wall stick is dropped unless hazardMid
                // is found at one of three cells: 13 units to the side (to the left for facing 1,
                // to the right otherwise, 4 units up) or either front cell.
                if (direction2 == -1) {
                    game.clearPendingAction();
                    game.attackState = 0;
                    int frontLeftCellN3;
                    if (game.facingDir == 1) {
                        frontLeftCellN3 = game.getTileId((game.playerXFixed >> 8) - 13, (game.playerYFixed >> 8) - 4);
                    } else {
                        frontLeftCellN3 = game.getTileId((game.playerXFixed >> 8) + 13, (game.playerYFixed >> 8) - 4);
                    }
                    int sideLeftCell = game.getTileId((game.playerXFixed >> 8) + DIR_OFFSETS[game.facingDir][0], (game.playerYFixed >> 8) + DIR_OFFSETS[game.facingDir][1]);
                    int sideRightCell = game.getTileId((game.playerXFixed >> 8) + DIR_OFFSETS[game.facingDir][2], (game.playerYFixed >> 8) + DIR_OFFSETS[game.facingDir][3]);
                    if (game.sticky && frontLeftCellN3 != game.hazardMid && sideLeftCell != game.hazardMid && sideRightCell != game.hazardMid) {
                        game.sticky = false;
                    }
                    game.updatePlayerSprite();
                }
                if (game.attackState != 0 && direction2 == game.facingDir) {
                    game.isSpriteVisible();
                    // The post-increment means the frame that entered the moving state does not
                    // move; each later frame advances one DIR_INFO step. While sticky, the plain
                    // step is skipped and applyMovement supplies the motion.
                    if (game.stateTicks++ > 0 && !game.sticky) {
                        game.movedThisFrame = true;
                        game.playerXFixed += DIR_INFO[game.facingDir][0] << 8;
                        game.playerYFixed += DIR_INFO[game.facingDir][1] << 8;
                    }
                    int frontLeftCellN = game.getTileId((game.playerXFixed >> 8) + DIR_OFFSETS[game.facingDir][0], (game.playerYFixed >> 8) + DIR_OFFSETS[game.facingDir][1]);
                    int frontRightCellN = game.getTileId((game.playerXFixed >> 8) + DIR_OFFSETS[game.facingDir][2], (game.playerYFixed >> 8) + DIR_OFFSETS[game.facingDir][3]);
                    int centerCellN = -1;
                    // Facings 4 to 11 also probe a center cell midway between the two offsets,
                    // across the axis of the cardinal. Example: x offsets 2 and 12 give a center
                    // at x+7. centerCellN stays -1 for the other facings.
                    if (game.facingDir > 3 && game.facingDir < 12) {
                        if (DIR_INFO[game.facingDir][2] == 0 || DIR_INFO[game.facingDir][2] == 1) {
                            centerCellN = game.getTileId((game.playerXFixed >> 8) + (DIR_OFFSETS[game.facingDir][0] + DIR_OFFSETS[game.facingDir][2]) / 2, (game.playerYFixed >> 8) + DIR_OFFSETS[game.facingDir][1]);
                        } else if (DIR_INFO[game.facingDir][2] == 2 || DIR_INFO[game.facingDir][2] == 3) {
                            centerCellN = game.getTileId((game.playerXFixed >> 8) + DIR_OFFSETS[game.facingDir][0], (game.playerYFixed >> 8) + (DIR_OFFSETS[game.facingDir][1] + DIR_OFFSETS[game.facingDir][3]) / 2);
                        }
                    }
                    // For facings above 3, meeting hazardMid after the first step undoes that step
                    // and stops the move. Facings below 4 instead go to applyMovement when
                    // hazardMid is ahead or the player is already sticky.
                    if (game.stateTicks > 1 && game.facingDir > 3 && (frontLeftCellN == game.hazardMid || frontRightCellN == game.hazardMid)) {
                        game.playerXFixed -= DIR_INFO[game.facingDir][0] << 8;
                        game.playerYFixed -= DIR_INFO[game.facingDir][1] << 8;
                        game.movedThisFrame = false;
                        game.attackState = 0;
                        game.updatePlayerSprite();
                    }
                    if (game.stateTicks > 1 && game.facingDir < 4 && (frontRightCellN == game.hazardMid || frontLeftCellN == game.hazardMid || game.sticky)) {
                        applyMovement(frontLeftCellN, frontRightCellN, true);
                    }
                    if (game.sticky) {
                        int sideLeftCell2;
                        if (game.facingDir == 1) {
                            sideLeftCell2 = game.getTileId((game.playerXFixed >> 8) - 13, (game.playerYFixed >> 8) - 4);
                        } else {
                            sideLeftCell2 = game.getTileId((game.playerXFixed >> 8) + 13, (game.playerYFixed >> 8) - 4);
                        }
                        if (sideLeftCell2 != game.hazardMid && frontLeftCellN != game.hazardMid && frontRightCellN != game.hazardMid) {
                            game.sticky = false;
                        }
                    }
                    // pinned is cleared once the cell 4 units above the player's foot point is no
                    // longer hazardMid.
                    if (game.pinned && game.getTileId(game.playerXFixed >> 8, (game.playerYFixed >> 8) - 4) != game.hazardMid) {
                        game.pinned = false;
                    }
                    // Because && binds tighter than ||, this reads as (!sticky && left blocked) or
                    // right blocked or center blocked. The right and center cells therefore set
                    // collision even while sticky. A center of -1 never exceeds hazardMin when
                    // hazardMin is -1 or more.
                    if (!game.sticky && frontLeftCellN > game.hazardMin || frontRightCellN > game.hazardMin || centerCellN > game.hazardMin) {
                        game.setCollide(true);
                    } else if (game.checkTriggerHit()) {
                        game.setCollide(false);
                    }
                } else if (direction2 != -1) {
                    game.clearPendingAction();
                    if (!game.sticky) {
                        game.setFacing(direction2);
                    }
                    if (game.sticky && game.facingDir != direction2) {
                        if (direction2 > 3) {
                            game.attackState = 0;
                            direction2 = game.facingDir;
                        } else {
                            game.stickDir = game.stickDir == 1 ? (byte) 0 : (byte) 1;
                            if (game.stickMode == 0) {
                                game.stickSpeed = game.stickDir == 0 ? (short) 153 : (short) 333;
                            } else if (game.stickMode == 1) {
                                game.stickSpeed = game.stickDir == 0 ? (short) 20 : (short) 200;
                            }
                            clampBounds(game.getTileId((game.playerXFixed >> 8) + DIR_OFFSETS[direction2][0], (game.playerYFixed >> 8) + DIR_OFFSETS[direction2][1]),
                                    game.getTileId((game.playerXFixed >> 8) + DIR_OFFSETS[direction2][2], (game.playerYFixed >> 8) + DIR_OFFSETS[direction2][3]));
                        }
                    }
                    game.facingDir = direction2;
                    game.animSeq = (byte) (DIR_INFO[game.facingDir][2] + (game.stance + 1) * 4);
                    game.animFrame = DIR_INFO[game.facingDir][3];
                    game.refreshFacing();
                    game.updatePlayerSprite();
                }
                int px = game.playerXFixed >> 8;
                int py = game.playerYFixed >> 8;
                // Zones use even indices from 0 up to hitSlots*2 inclusive, so hitBoxes needs at
                // least hitSlots*2+1 rows. Example: hitSlots 2 tests rows 0, 2 and 4. The first
                // box containing the player's foot point becomes currentZone and triggers
                // selectTarget.
                for (byte zone = 0; zone <= game.hitSlots * 2; zone += 2) {
                    if (game.isPointInRect(px, py, game.hitBoxes[zone][0], game.hitBoxes[zone][1], game.hitBoxes[zone][2], game.hitBoxes[zone][3])) {
                        game.pendingZone = -1;
                        game.currentZone = zone;
                        game.selectTarget();
                        break;
                    }
                }
                if (game.levelObjects.queuedCount > 0) {
                    game.levelObjects.processQueue();
                }
                switch (game.mode) {
                    case 1:
                        // In mode 1, each minimap target is a strip: field 3 wide and 10 high when
                        // field 4 is 0, otherwise 10 wide and field 3 high. It is tested against a
                        // 20 by 32 box above the player's feet, and only targets whose field 5 is
                        // 1 count.
                        for (int i9 = 0; i9 < game.minimapTargetCount; i9++) {
                            int w;
                            int h;
                            if (game.minimapTargets[i9][4] == 0) {
                                w = game.minimapTargets[i9][3];
                                h = 10;
                            } else {
                                w = 10;
                                h = game.minimapTargets[i9][3];
                            }
                            if (game.rectsOverlap(game.minimapTargets[i9][0], game.minimapTargets[i9][1], w, h, px, py - 32, 20, 32) && game.minimapTargets[i9][5] == 1) {
                                // An active target with action 0, reached while no special action
                                // is running, is used up: field 5 becomes 0, icon 225 is shown and
                                // recorded. Any overlapping active target then sets specialAction
                                // to its action id, so a later overlap in the list wins.
                                if (game.minimapTargets[i9][2] == 0 && game.specialAction == -1) {
                                    game.specialAction = game.minimapTargets[i9][2];
                                    game.minimapTargets[i9][5] = 0;
                                    game.iconTimer = 225;
                                    game.addRecentItem(225);
                                    game.iconShown = true;
                                }
                                game.specialAction = game.minimapTargets[i9][2];
                            }
                        }
                        break;
                    default:
                        break;
                }
                // specialAction indexes minimapIcons, and action 4 is ignored. Field 4 of the icon
                // gives its orientation: for 0 the rectangle is field 3 wide and 25 high,
                // otherwise 25 wide and field 3 high.
                if (game.iconEnabled != 0 && game.specialAction != -1) {
                    switch (game.mode) {
                        case 1:
                            if (game.specialAction != 4) {
                                if (game.minimapIcons[game.specialAction][4] == 0) {
                                    if (game.isPointInRect(px, py, game.minimapIcons[game.specialAction][0], game.minimapIcons[game.specialAction][1], game.minimapIcons[game.specialAction][3], 25)) {
                                        if (game.specialAction == 5) {
                                            game.iconShown = false;
                                        }
                                        if (game.specialAction == 1 && game.iconState != 4) {
                                            game.iconShown = true;
                                            game.iconTimer = 226;
                                            game.addRecentItem(226);
                                        }
                                        // A nonzero icon state in field 2 is adopted when
                                        // iconState is 0 or 1. From 0 it also sets timer 438,
                                        // removes item 225, hides the icon and sets specialAction
                                        // to -1. The advance test below then sees -1 and, with a
                                        // positive iconEnabled, raises it to 0.
                                        if (game.minimapIcons[game.specialAction][2] != 0) {
                                            if (game.iconState == 0) {
                                                game.iconState = game.minimapIcons[game.specialAction][2];
                                                game.iconTimer = 438;
                                                game.removeRecentItem(225);
                                                game.iconShown = false;
                                                game.specialAction = -1;
                                            } else if (game.iconState == 1) {
                                                game.iconState = game.minimapIcons[game.specialAction][2];
                                            }
                                        }
                                        // Action 0 jumps to 7 and shows the icon. Otherwise the
                                        // action advances by one while iconEnabled is larger,
                                        // except that action 5 stays where it is.
                                        if (game.specialAction == 0) {
                                            game.specialAction = 7;
                                            game.iconShown = true;
                                        } else if (game.iconEnabled > game.specialAction && game.specialAction != 5) {
                                            game.specialAction++;
                                        }
                                    }
                                } else if (game.isPointInRect(px, py, game.minimapIcons[game.specialAction][0], game.minimapIcons[game.specialAction][1], 25, game.minimapIcons[game.specialAction][3])) {
                                    // Vertical icons adopt field 2 from any iconState. Only
                                    // iconState 0 ends the sequence, and every state except 1
                                    // restarts timer 438.
                                    if (game.minimapIcons[game.specialAction][2] != 0) {
                                        if (game.iconState == 0) {
                                            game.iconState = game.minimapIcons[game.specialAction][2];
                                            game.iconTimer = 438;
                                            game.removeRecentItem(225);
                                            game.iconShown = false;
                                            game.specialAction = -1;
                                        } else if (game.iconState == 1) {
                                            game.iconState = game.minimapIcons[game.specialAction][2];
                                        } else {
                                            game.iconState = game.minimapIcons[game.specialAction][2];
                                            game.iconTimer = 438;
                                        }
                                    }
                                    // The vertical sequence goes from 0 to 7. Action 3 jumps to 5
                                    // once iconState is 2. Otherwise it advances while below
                                    // iconEnabled, and action 6 wraps back to 2.
                                    if (game.specialAction == 0) {
                                        game.specialAction = 7;
                                        game.iconShown = true;
                                    } else if (game.specialAction == 3 && game.iconState == 2) {
                                        game.specialAction = 5;
                                    } else if (game.iconEnabled > game.specialAction) {
                                        if (game.specialAction == 6) {
                                            game.specialAction = 2;
                                        } else {
                                            game.specialAction++;
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Level objects update only while the player is in the moving state.
                game.levelObjects.update();
                break;
            }
            case 2: {
                // Stance 0 acts on the third frame of the attack: stateTicks is 2 before the
                // increment. With no target it spawns effect 1, with argument 1 when a target is
                // locked and 0 otherwise. A kind 75 target entry whose field 6 is 1 and state is 0
                // starts its animation and enters state 5. The player then goes into recovery
                // (state 9) with a delay of 25.
                if (game.stateTicks++ == 2 && game.stance == 0) {
                    game.shotCharge = 0;
                    if (!game.hasTarget) {
                        if (game.targetLocked) {
                            game.spawnEffect(1, game.playerXFixed >> 8, game.playerYFixed >> 8, 1, -1);
                        } else {
                            game.spawnEffect(1, game.playerXFixed >> 8, game.playerYFixed >> 8, 0, -1);
                        }
                    } else if (game.levelEntries[game.targetEntityIndex][4] == 75
                            && game.levelEntries[game.targetEntityIndex][6] == 1
                            && game.levelEntries[game.targetEntityIndex][2] == 0) {
                        game.armedEntry = -1;
                        ((BaseScreen) game).queueSpriteDraw(game.getSpriteFrameCount(game.levelEntries[game.targetEntityIndex][10]), game.getSpriteSheet(game.levelEntries[game.targetEntityIndex][10]), game.levelEntries[game.targetEntityIndex][8]);
                        game.startTime = 0L;
                        game.levelEntries[game.targetEntityIndex][2] = 5;
                    }
                    game.attackState = 9;
                    game.triggerPending = false;
                    game.setDelay(25);
                }
                // The shot leaves on sprite frame 3, or on frame 1 in stance 4.
                int frameTarget = 3;
                if (game.stance == 4) {
                    frameTarget = 1;
                }
                if (game.isSpriteVisible() && 0 == 0) {
                    // A shot is released once per attack, at the target frame, for stances other
                    // than 0 and 3. The effect type is slot plus 1. Ranged slots spend one clip
                    // round, and an empty clip requests repaint 22. An effect is spawned only when
                    // no target was found.
                    if (game.shotPending && ((BaseScreen) game).getSpriteFrame(0) == frameTarget && game.stance != 3 && game.stance != 0) {
                        game.shotPending = false;
                        int effectType = game.slot + 1;
                        if (game.stance == 0) {
                            game.setDelay(25);
                        }
                        if (game.slot > 3) {
                            game.slotCount--;
                            if (game.slotCount == 0) {
                                game.shotPending = false;
                                game.requestRepaint(22);
                            }
                        }
                        if (!game.hasTarget) {
                            if (game.targetLocked) {
                                game.spawnEffect(effectType, game.playerXFixed >> 8, game.playerYFixed >> 8, 1, -1);
                            } else {
                                game.spawnEffect(effectType, game.playerXFixed >> 8, game.playerYFixed >> 8, 0, -1);
                            }
                        }
                    }
                } else {
                    // When the sprite finishes, the attack ends. Ranged stances with an empty clip
                    // and reserve left start an automatic reload, using the same phase and
                    // invulnerability setup as a manual reload. Stance 3 only returns to idle.
                    if (game.stance != 3) {
                        game.shotPending = false;
                        game.attackState = 0;
                        if (game.actionPhase == 0 && game.stance > 3 && game.slotAmmo[game.slot] > 0 && game.slotCount <= 0) {
                            game.invulnTimer = 20;
                            game.actionPhase = 1;
                            game.actionMode = 0;
                        }
                        game.requestRepaint(20);
                    } else if (game.stance == 3) {
                        game.attackState = 0;
                        game.requestRepaint(21);
                    }
                    game.updatePlayerSprite();
                }
                // A stance 3 swing hits on the player frame whose flag at index 4 is 1, after
                // moving the hit box into world space. It checks pending objects of kind 10 or
                // more, or with a nonzero field 4, against a 17 by 23 box above each object's foot
                // point. Only the first overlap gets hitObject with effect 4.
                short[] hitRect2 = new short[5];
                ((BaseScreen) game).loadPlayerFrame(hitRect2, 0, 0);
                if (game.shotPending && game.stance == 3 && hitRect2[4] == 1) {
                    hitRect2[0] = (short) (hitRect2[0] + (game.playerXFixed >> 8));
                    hitRect2[1] = (short) (hitRect2[1] + (game.playerYFixed >> 8));
                    int hitOffsetX = 0;
                    if (game.targetIndexAlt == -1 || game.levelEntries[game.targetIndexAlt][3] != 18) {
                        for (byte i10 = 0; i10 < game.pendingCount; i10++) {
                            byte objectIndex = game.pendingList[i10];
                            if ((game.levelObjects.objects[objectIndex][0] >= 10 || game.levelObjects.objects[objectIndex][4] != 0) && game.rectsOverlap(hitRect2[0], hitRect2[1], hitRect2[2], hitRect2[3], game.levelObjects.objects[objectIndex][2] + hitOffsetX, game.levelObjects.objects[objectIndex][3] - 23, 17, 23)) {
                                game.hitObject(objectIndex, 4);
                                break;
                            }
                        }
                    } else {
                        if (game.queuedKey == 90 || game.queuedKey == 89) {
                            game.queuedKey = -1;
                        }
                        game.levelEntries[game.targetIndexAlt][2] = 1;
                        game.startTime = 0L;
                    }
                    game.shotPending = false;
                }
                break;
            }
            case 4:
                // Once the sprite finishes, state 4 sets pageState to 70. The recovery state (9)
                // instead returns to idle.
                if (!game.isSpriteVisible()) {
                    game.pageState = 70;
                }
                break;
            case 9:
                if (!game.isSpriteVisible()) {
                    game.attackState = 0;
                    game.updatePlayerSprite();
                }
                break;
            default:
                break;
        }
        ((BaseScreen) game).getSpriteBounds(game.spriteIds[0], 0, game.playerXFixed >> 8, game.playerYFixed >> 8, game.animFrame, game.spriteBounds);
        // The center comes from the sprite bounds (x, y, width, height). Example: bounds
        // (40,60,24,32) give a center of (52,76). Scrolling updates after more than two ticks in a
        // state, or when the 20 by 20 box around the center leaves the viewport.
        game.centerX = game.spriteBounds[0] + game.spriteBounds[2] / 2;
        game.centerY = game.spriteBounds[1] + game.spriteBounds[3] / 2;
        if (game.stateTicks > 2 || !game.isInViewport(game.centerX - 10, game.centerY - 10, 20, 20)) {
            game.updateScrollOffset();
        }
    }

    /**
     * Activates level objects near the player, then updates every pending monster.
     */
    public void updateObjects() {
        for (byte byteCounter = 0; byteCounter < game.entityCount; byteCounter++) {
            // Only objects not in state 32, with field 11 not -1 and field 33 equal to 0, are
            // checked. Those within distance 452 of the player are activated. activateObject may
            // change these fields, so the test is repeated, and an object that now fails it, or
            // whose field 11 is 2, is not released.
            if (game.levelObjects.objects[byteCounter][4] != 32
                    && game.levelObjects.objects[byteCounter][11] != -1
                    && game.levelObjects.objects[byteCounter][33] == 0) {
                int entityDistance = game.distance(game.levelObjects.objects[byteCounter][2], game.levelObjects.objects[byteCounter][3], game.playerXFixed >> 8, game.playerYFixed >> 8);
                int initialState = 0;
                if (entityDistance <= 452) {
                    game.activateObject(byteCounter);
                    if (game.levelObjects.objects[byteCounter][4] == 32
                            || game.levelObjects.objects[byteCounter][11] == -1
                            || game.levelObjects.objects[byteCounter][33] != 0
                            || game.levelObjects.objects[byteCounter][11] == 2) {
                        continue;
                    }
                    game.releaseObject(byteCounter);
                }
            }
        }
        // Monster updates run after activation, over pendingList in order, for every pending
        // entry.
        for (byte byteCounter2 = 0; byteCounter2 < game.pendingCount; byteCounter2++) {
            game.monsterUpdater.updateMonster(game.pendingList[byteCounter2]);
        }
    }

    /**
     * Only facings 0 and 1 are adjusted. A blocked cellB raises Y by 2304, which is 9 whole units
     * in the 8-bit fixed-point position. Otherwise a blocked cellA lowers Y by 9 units. When both
     * are blocked, cellB wins. Other facings leave the position alone.
     */
    public void clampBounds(int cellA, int cellB) {
        if (game.facingDir == 0) {
            if (cellB > game.hazardMin) {
                game.playerYFixed += 2304;
            } else if (cellA > game.hazardMin) {
                game.playerYFixed -= 2304;
            }
        } else if (game.facingDir == 1) {
            if (cellB > game.hazardMin) {
                game.playerYFixed += 2304;
            } else if (cellA > game.hazardMin) {
                game.playerYFixed -= 2304;
            }
        }
    }

    /**
     * When not already sticky, facing 0 scans wallsA and facing 1 scans wallsB; a null array
     * counts as empty. Each array holds x,y pairs, so the scan steps by 2. Only the first wall
     * whose 40 by 48 box contains the point 5 units right of the player's foot is handled.
     */
    public void applyMovement(int leftCell, int rightCell, boolean moving) {
        int wallBSkip = 0;
        if (!game.sticky) {
            if (game.facingDir == 0) {
                int wallCount;
                if (game.wallsA == null) {
                    wallCount = 0;
                } else {
                    wallCount = game.wallsA.length;
                }
                for (byte b = 0; b < wallCount; b += 2) {
                    if (game.isPointInRect((game.playerXFixed >> 8) + 5, game.playerYFixed >> 8, game.wallsA[b], game.wallsA[b + 1], 40, 48)) {
                        // Outside the 4-unit strip 22 units into the wall box, the step is undone
                        // and Y moves 768 (3 units) toward the row at wall y + 24. Example: wall y
                        // 100 and player y 130 give 127. Inside the strip, the player attaches:
                        // the speed is 153 with stickDir 0 for wallsA, or 333 with stickDir 1 for
                        // wallsB.
                        if (!game.isPointInRect((game.playerXFixed >> 8) + 5, game.playerYFixed >> 8, game.wallsA[b], game.wallsA[b + 1] + 22, 40, 4)) {
                            game.playerXFixed -= DIR_INFO[game.facingDir][0] << 8;
                            game.playerYFixed -= DIR_INFO[game.facingDir][1] << 8;
                            if ((game.playerYFixed >> 8) > game.wallsA[b + 1] + 24) {
                                game.playerYFixed -= 768;
                                break;
                            }
                            game.playerYFixed += 768;
                            break;
                        }
                        game.stickMode = 0;
                        game.stickSpeed = 153;
                        game.stickDir = 0;
                        game.sticky = true;
                        break;
                    }
                }
            } else if (game.facingDir == 1 && wallBSkip == 0) {
                int wallCount;
                if (game.wallsB == null) {
                    wallCount = 0;
                } else {
                    wallCount = game.wallsB.length;
                }
                for (byte b = 0; b < wallCount; b += 2) {
                    if (game.isPointInRect((game.playerXFixed >> 8) + 5, game.playerYFixed >> 8, game.wallsB[b], game.wallsB[b + 1], 40, 48)) {
                        if (!game.isPointInRect((game.playerXFixed >> 8) + 5, game.playerYFixed >> 8, game.wallsB[b], game.wallsB[b + 1] + 22, 40, 4)) {
                            game.playerXFixed -= DIR_INFO[game.facingDir][0] << 8;
                            game.playerYFixed -= DIR_INFO[game.facingDir][1] << 8;
                            if ((game.playerYFixed >> 8) > game.wallsB[b + 1] + 24) {
                                game.playerYFixed -= 768;
                                break;
                            }
                            game.playerYFixed += 768;
                            break;
                        }
                        game.stickMode = 0;
                        game.stickSpeed = 333;
                        game.stickDir = 1;
                        game.sticky = true;
                        break;
                    }
                }
            }
        }
        // While sticky, each call moves the player by the offsets getOffsetX and getOffsetY return
        // for length 1024 and the current stickSpeed. A stick set just above moves on this same
        // call.
        if (game.sticky) {
            int offsetX = game.getOffsetX(1024, game.stickSpeed);
            int offsetY = game.getOffsetY(1024, game.stickSpeed);
            game.playerXFixed += offsetX;
            game.playerYFixed += offsetY;
        }
    }

    /**
     * Selects and tracks the current target and positions its marker.
     */
    public void updateTarget() {
        // Targeting is skipped entirely while energy is 0 or less.
        if (game.energy <= 0) {
            return;
        }
        // Selection runs when unlocked and idle, or when locked and either action 11 is held or
        // the target is tracked. It also needs a stance other than -1 and at least one listed
        // target. Stance 3 runs only computeCollisionBounds.
        boolean z = false;
        if (!game.targetLocked && game.attackState == 0
                || game.targetLocked && game.isActionHeld(11)
                || game.targetLocked && game.targetTracked) {
            z = true;
        }
        if (z && game.stance != -1 && game.targetCount >= 1) {
            game.computeCollisionBounds();
            if (game.stance != 3) {
                // A lock whose cursor entry no longer matches currentTarget is released, so the
                // scan below picks a new target.
                if (game.forcedTarget == -1 && game.targetLocked && game.targetCursor < game.targetCount && game.targetList[game.targetCursor] != game.currentTarget) {
                    game.targetLocked = false;
                    game.targetTracked = false;
                }
                // A tracked target that reached state 0 or 32, or that isTargetValid rejects,
                // drops the pending action but keeps the lock for this frame.
                if (game.forcedTarget == -1 && game.targetLocked && game.targetTracked
                        && (game.levelObjects.objects[game.currentTarget][4] == 0
                        || game.levelObjects.objects[game.currentTarget][4] == 0
                        || game.levelObjects.objects[game.currentTarget][4] == 32
                        || !game.isTargetValid(game.currentTarget))) {
                    game.clearPendingAction();
                }
                // An unlocked selection takes the first valid list entry. Invalid entries it
                // passes are overwritten with -1, so they fail later checks quickly. If none are
                // valid, the cursor keeps its old value.
                if (game.forcedTarget == -1 && !game.targetLocked) {
                    byte dgCandidate = 0;
                    while (dgCandidate < game.targetCount) {
                        if (game.isTargetValid(game.targetList[dgCandidate])) {
                            game.targetCursor = dgCandidate;
                            break;
                        } else {
                            game.targetList[dgCandidate] = -1;
                            dgCandidate++;
                        }
                    }
                }
                if (game.targetCursor >= game.targetCount) {
                    game.targetCursor = 0;
                }
                // Holding action 11 while locked steps to the next valid entry, wrapping at
                // targetCount and marking rejected entries as -1. The loop ends only at an entry
                // that isTargetValid accepts.
                if (game.forcedTarget == -1 && game.targetLocked && game.targetTracked && game.isActionHeld(11)) {
                    game.requestRepaint(29);
                    game.targetCursor++;
                    if (game.targetCursor >= game.targetCount) {
                        game.targetCursor = 0;
                    }
                    while (!game.isTargetValid(game.targetList[game.targetCursor])) {
                        game.targetList[game.targetCursor] = -1;
                        game.targetCursor++;
                        if (game.targetCursor >= game.targetCount) {
                            game.targetCursor = 0;
                        }
                    }
                }
                game.currentTarget = game.targetList[game.targetCursor];
                if (game.forcedTarget != -1) {
                    game.currentTarget = (short) game.forcedTarget;
                }
                // The popup sits half the sprite width to the right and half its height plus 5
                // above the object. Example: an object at (100,200) with bounds 20 by 30 gives
                // (110,180). Sprite ids 50 plus the object index match the ones initializeLevel
                // queues.
                if (game.targetCount > 0 && game.currentTarget > -1) {
                    int[] bounds = new int[4];
                    ((BaseScreen) game).getSpriteBounds(game.spriteIds[SPRITE_KIND[game.levelObjects.objects[game.currentTarget][0]]], 50 + game.currentTarget, game.levelObjects.objects[game.currentTarget][2], game.levelObjects.objects[game.currentTarget][3], 0, bounds);
                    game.popupX = game.levelObjects.objects[game.currentTarget][2] + (bounds[2] >> 1);
                    game.popupY = game.levelObjects.objects[game.currentTarget][3] - ((bounds[3] >> 1) + 5);
                    game.targetLocked = true;
                    game.targetTracked = true;
                }
            }
        }
    }

    /**
     * Per-frame level entry update: checks player contact with each visible
     * entry and drives doors, keys, switches and other entry types.
     */
    public void updateEntities() {
        // Per-frame flags are reset before the scan, so touches and sensors reflect only this
        // frame. resolveCollisions at the end sees all setCollide calls made during the loop.
        game.frameCounter++;
        game.entryTouched = false;
        game.activeSensors = 0;
        game.sensorHit = false;
        game.sensorTimer = 0;
        game.resetTargetState();
        game.clearFrameBuffers();
        int hitWidth = 10;
        if (game.facingDir > 7 && game.facingDir < 12) {
            hitWidth = 15;
        }
        // Entries 0 to lastEntryIndex inclusive are scanned. Types 11 and above within distance
        // 452 of the player register as sensors even when off screen.
        for (short entry = 0; entry < game.lastEntryIndex + 1; entry++) {
            short[] sArr = new short[10];
            short state = game.levelEntries[entry][2];
            short entryX = game.levelEntries[entry][0];
            short entryY = game.levelEntries[entry][1];
            short sheet = game.levelEntries[entry][10];
            short type = game.levelEntries[entry][3];
            short frame = game.levelEntries[entry][5];
            if (type >= 11 && game.distance(entryX, entryY, game.playerXFixed >> 8, game.playerYFixed >> 8) < 452) {
                game.addSensorIndex(entry);
            }
            short kind = game.levelEntries[entry][4];
            // Entries are processed when not in state 1 and inside a 160 by 140 box starting 120
            // units above them, or, for type 8, inside a 120 by 200 box. sArr then holds two
            // rectangles (indices 0-3 and 5-8) with flags at indices 4 and 9.
            if (state != 1 && game.isInViewport(entryX, entryY - 120, 160, 140) || type == 8 && game.isInViewport(entryX, entryY, 120, 200)) {
                ((BaseScreen) game).loadSpriteFrame(sArr, game.getSpriteSheet(sheet), frame, 0);
                // Alternate hit box layout: swap the two rectangles.
                if (sArr[4] == 4) {
                    short swap0 = sArr[0];
                    sArr[0] = sArr[5];
                    sArr[5] = swap0;
                    short swap1 = sArr[1];
                    sArr[1] = sArr[6];
                    sArr[6] = swap1;
                    short swap2 = sArr[2];
                    sArr[2] = sArr[7];
                    sArr[7] = swap2;
                    short swap3 = sArr[3];
                    sArr[3] = sArr[8];
                    sArr[8] = swap3;
                }
                // A kind 31 entry in view records the current zone as the save zone. Progress is
                // written and a message shown only when this differs from the last saved entry, so
                // standing at the same point saves once.
                if (kind == 31 && game.isInViewport(entryX, entryY - 100, 80, 120)) {
                    game.savePointZone = game.currentZone;
                    if (game.savePointEntry != entry) {
                        System.out.println("in write of vita");
                        game.savePointEntry = entry;
                        game.progress.updateFlag(game.saveData);
                        game.showMessage((byte) 1, 18);
                    }
                }
                // touching compares the entry's primary rectangle with the same 8-high player
                // probe used for movement, at the player's current position.
                boolean touching = game.rectsOverlap(sArr[0] + entryX, sArr[1] + entryY, sArr[2], sArr[3], (game.playerXFixed >> 8) + ARROW_OFFSETS[game.facingDir][0], ((game.playerYFixed >> 8) - 8) + ARROW_OFFSETS[game.facingDir][1], hitWidth, 8);
                switch (type) {
                    case 0:
                        // Type 0 fires its event on touch, is always listed as visible and updates
                        // its tile. The kind is narrowed to a byte before the event call.
                        if (touching) {
                            game.triggerEvent((short) (byte) kind, entry);
                        }
                        game.visibleEntries[game.visibleCount++] = entry;
                        game.setTileAt(entry);
                        break;
                    case 3: {
                        // Field 8 sets the orientation: 0 is a strip field 9 wide and 20 high, 1
                        // is 20 wide and field 9 high, and any other value skips the entry. The
                        // player box is 20 by 15 above the feet.
                        boolean inRange;
                        if (game.levelEntries[entry][8] == 0) {
                            inRange = game.rectsOverlap(entryX, entryY, game.levelEntries[entry][9], 20, game.playerXFixed >> 8, (game.playerYFixed >> 8) - 15, 20, 15);
                        } else {
                            if (game.levelEntries[entry][8] != 1) {
                                break;
                            }
                            inRange = game.rectsOverlap(entryX, entryY, 20, game.levelEntries[entry][9], game.playerXFixed >> 8, (game.playerYFixed >> 8) - 15, 20, 15);
                        }
                        if (inRange) {
                            if (game.levelEntries[entry][7] == 7) {
                                game.queuedKey = 102;
                            }
                            // While a dialog is open, the key is queued in the first free row
                            // (column 0 is -1) or in a row already holding this key id. Otherwise
                            // the dialog opens at once. State 1 keeps the entry out of later
                            // frames' visibility test.
                            game.addUnlockedKey(game.levelEntries[entry][7]);
                            if (game.dialogOpen) {
                                int i16;
                                for (i16 = 0; i16 < 10 && (game.keyQueue[i16][0] != -1 && game.keyQueue[i16][1] != game.levelEntries[entry][7]); i16++) {
                                }
                                game.keyQueue[i16][0] = game.levelEntries[entry][6];
                                game.keyQueue[i16][1] = game.levelEntries[entry][7];
                                game.keyQueue[i16][2] = 48;
                            } else {
                                game.dialogTargetX = game.levelEntries[entry][6];
                                game.dialogTargetY = game.levelEntries[entry][7];
                                game.dialogScroll = 0;
                                game.dialogLine = 0;
                                game.dialogTick = 0;
                                game.dialogOpen = true;
                                game.dialogScene = 2;
                            }
                            game.levelEntries[entry][2] = 1;
                        }
                        break;
                    }
                    case 11:
                        // Type 11 runs a cycle through states 5, 6, 7 and back to 0. State 5
                        // animates until isEffectPlaying reports the effect done, then advances
                        // the frame index and enters state 6. The player collides with it in
                        // states 5 and 7 and in the idle state.
                        if (game.levelEntries[entry][2] == 5) {
                            if (touching) {
                                game.setCollide(true);
                                game.touchEntry(entry);
                            }
                            if (!((BaseScreen) game).isEffectPlaying(game.getSpriteFrameCount(sheet), game.frameTime)) {
                                game.levelEntries[entry][5]++;
                                game.levelEntries[entry][2] = 6;
                            }
                            game.queueEffect(entryX, entryY, sheet, game.getSpriteFrameCount(sheet), game.levelEntries[entry][5], 0, 1);
                            break;
                        }
                        if (game.levelEntries[entry][2] == 6) {
                            // In state 6, sub-mode 6 starts state 7 once the player is right of
                            // the entry and outside its second rectangle. Sub-mode 7 needs the
                            // player outside that rectangle and isPathClear to accept it. Kind 98
                            // is queued as a sheet effect instead of an entry effect.
                            if (game.levelEntries[entry][6] == 6) {
                                sArr[5] += entryX;
                                sArr[6] += entryY;
                                if ((game.playerXFixed >> 8) > entryX && !game.isPointInRect(game.playerXFixed >> 8, (game.playerYFixed >> 8) - 8, sArr[5], sArr[6], sArr[7], sArr[8])) {
                                    ((BaseScreen) game).queueSpriteDraw(game.getSpriteFrameCount(sheet), game.getSpriteSheet(sheet), game.levelEntries[entry][8] + 1);
                                    game.levelEntries[entry][2] = 7;
                                }
                            } else if (game.levelEntries[entry][6] == 7) {
                                sArr[5] += entryX;
                                sArr[6] += entryY;
                                if (!game.isPointInRect(game.playerXFixed >> 8, (game.playerYFixed >> 8) - 8, sArr[5], sArr[6], sArr[7], sArr[8]) && game.isPathClear(sArr[5], sArr[6], sArr[7], sArr[8])) {
                                    ((BaseScreen) game).queueSpriteDraw(game.getSpriteFrameCount(sheet), game.getSpriteSheet(sheet), game.levelEntries[entry][8] + 1);
                                    game.levelEntries[entry][2] = 7;
                                }
                            }
                            if (kind == 98) {
                                game.queueSheetEffect(entryX, entryY, sheet, game.getSpriteSheet(sheet), game.levelEntries[entry][5], 0, 0);
                                break;
                            }
                            game.queueEffect(entryX, entryY, sheet, entry, game.levelEntries[entry][5], 0, 0);
                            break;
                        }
                        // State 7 animates back, then lowers the frame index and returns to 0.
                        // Sub-mode 6 becomes 2 there, so that entry does not leave state 6 by
                        // itself on a later cycle.
                        if (game.levelEntries[entry][2] == 7) {
                            game.releaseObject(entry);
                            if (touching) {
                                game.setCollide(true);
                                game.touchEntry(entry);
                            }
                            if (!((BaseScreen) game).isEffectPlaying(game.getSpriteFrameCount(sheet), game.frameTime)) {
                                game.levelEntries[entry][5]--;
                                game.levelEntries[entry][2] = 0;
                                if (game.levelEntries[entry][6] == 6) {
                                    game.levelEntries[entry][6] = 2;
                                }
                            }
                            game.queueEffect(entryX, entryY, sheet, game.getSpriteFrameCount(sheet), game.levelEntries[entry][5], 0, 1);
                            break;
                        }
                        if (game.levelEntries[entry][2] != 6) {
                            // In the idle state, sub-mode 8 starts state 5 once the object whose
                            // id is in field 7 reaches state 0 or 32. Touching an idle entry also
                            // calls updateEnemyAction.
                            if (game.levelEntries[entry][6] == 8
                                    && (game.levelObjects.objects[game.levelObjects.getObjectIndex(game.levelEntries[entry][7])][4] == 0 || game.levelObjects.objects[game.levelObjects.getObjectIndex(game.levelEntries[entry][7])][4] == 32)) {
                                ((BaseScreen) game).queueSpriteDraw(game.getSpriteFrameCount(sheet), game.getSpriteSheet(sheet), game.levelEntries[entry][8]);
                                game.levelEntries[entry][2] = 5;
                            }
                            game.releaseObject(entry);
                            if (touching) {
                                game.setCollide(true);
                                game.touchEntry(entry);
                                game.updateEnemyAction(entry);
                            }
                            game.queueEffect(entryX, entryY, sheet, entry, game.levelEntries[entry][5], 0, 0);
                        }
                        break;
                    case 12:
                    case 14:
                        if (touching) {
                            game.setCollide(true);
                            game.touchEntry(entry);
                        }
                        game.queueEffect(entryX, entryY, sheet, entry, game.levelEntries[entry][5], 0, 0);
                        break;
                    case 15:
                        game.visibleEntries[game.visibleCount++] = entry;
                        break;
                    // Type 16 uses its second rectangle, offset to world space, as a trigger zone.
                    // Unless flag 9 is 4, the zone size is replaced by the frame width and a
                    // height of 20. Kind 73 never fires from the zone. Kind 33 with field 6 at 0
                    // or more is recorded as slotEntry.
                    case 16: {
                        if (touching) {
                            game.touchEntry(entry);
                            game.setCollide(true);
                        }
                        int[] bounds = new int[4];
                        ((BaseScreen) game).getFrameBounds(game.spriteIds[sheet], game.getSpriteSheet(sheet), game.levelEntries[entry][5], 0, bounds);
                        int zoneWidth = bounds[2];
                        int zoneHeight = 20;
                        sArr[5] += entryX;
                        sArr[6] += entryY;
                        if (sArr[9] != 4) {
                            sArr[7] = (short) zoneWidth;
                            sArr[8] = (short) zoneHeight;
                        }
                        if (game.isPointInRect(game.playerXFixed >> 8, (game.playerYFixed >> 8) - 8, sArr[5], sArr[6], sArr[7], sArr[8]) && kind != 73) {
                            game.triggerEvent((short) (byte) kind, entry);
                        }
                        if (kind == 33 && game.levelEntries[entry][6] > -1) {
                            game.slotEntry = entry;
                        }
                        game.queueEffect(entryX, entryY, sheet, entry, game.levelEntries[entry][5], 0, 0);
                        break;
                    }
                    case 18:
                        if (touching) {
                            game.setCollide(true);
                            game.touchEntry(entry);
                        }
                        // Type 18 fires only when the player's cardinal facing equals field 6 and
                        // the foot point, 8 units up, lies in the second rectangle.
                        if (DIR_INFO[game.facingDir][2] == game.levelEntries[entry][6] && game.isPointInRect(game.playerXFixed >> 8, (game.playerYFixed >> 8) - 8, sArr[5] + entryX, sArr[6] + entryY, sArr[7], sArr[8])) {
                            game.triggerEvent((short) (byte) kind, entry);
                        }
                        game.queueEffect(entryX, entryY, sheet, entry, game.levelEntries[entry][5], 0, 0);
                        break;
                    default:
                        break;
                }
            }
        }
        game.resolveCollisions();
    }

    /**
     * Moves active projectiles and effects, resolving their hits.
     */
    public void updateProjectiles() {
        boolean keepCounter = false;
        boolean beamDrawn = false;
        int[] bounds = new int[10];
        // Each of the 16 effect slots is empty when field 0 is 0, and otherwise holds its type.
        // Fields 2 and 3 hold the fixed-point position and fields 4 and 5 the per-frame velocity.
        for (int slotIndex = 0; slotIndex < 16; slotIndex++) {
            int[] slotData = game.effectSlots[slotIndex];
            if (slotData[0] != 0) {
                int effectType = slotData[0];
                switch (effectType) {
                    case 1:
                    case 5:
                    case 6:
                    case 7:
                    case 19: {
                        boolean finished = false;
                        int startX = slotData[2];
                        int startY = slotData[3];
                        // Types 1, 5, 6, 7 and 19 move as rays from the current position to
                        // position plus velocity. A wall cuts the end to the ray's hit point and
                        // finishes the effect.
                        int endX = startX + slotData[4];
                        int endY = startY + slotData[5];
                        game.rayHitX = endX;
                        game.rayHitY = endY;
                        boolean isCollided = false;
                        // Stop at walls; the ray reports its hit point in rayHitX/rayHitY.
                        if (game.castRay(startX >> 8, startY >> 8, endX >> 8, endY >> 8, 4, 2)) {
                            finished = true;
                            isCollided = true;
                            endX = game.rayHitX << 8;
                            endY = game.rayHitY << 8;
                        }
                        boolean hitEntry = false;
                        this.hitEntity = 0;
                        if (game.checkSpriteHit(startX, startY, endX, endY, effectType, slotData[9], slotData[10], slotData[11], slotData[12], slotData[13], slotData[14])) {
                            hitEntry = true;
                            int hit = this.hitEntity;
                            // A type 1 effect hitting a kind 75 entry whose field 6 is 1 and state
                            // is 0 clears grappleTarget, grappleTimer and armedEntry, and starts
                            // the same state 5 animation as the stance 0 attack.
                            if (effectType == 1 && game.levelEntries[hit][4] == 75 && game.levelEntries[hit][6] == 1 && game.levelEntries[hit][2] == 0) {
                                game.grappleTarget = -1;
                                game.grappleTimer = 0;
                                game.armedEntry = -1;
                                ((BaseScreen) game).queueSpriteDraw(game.getSpriteFrameCount(game.levelEntries[hit][10]), game.getSpriteSheet(game.levelEntries[hit][10]), game.levelEntries[hit][8]);
                                game.startTime = 0L;
                                game.levelEntries[hit][2] = 5;
                            }
                            finished = true;
                        }
                        // The swept box runs from the smaller coordinates over the absolute spans.
                        // Zero spans become 5 so that purely horizontal or vertical moves still
                        // have area. Example: start and end x both 100<<8 give minX 100 and spanX
                        // 5.
                        int minX = endX >> 8;
                        if (startX < endX) {
                            minX = startX >> 8;
                        }
                        int minY = endY >> 8;
                        if (startY < endY) {
                            minY = startY >> 8;
                        }
                        int spanX = Math.abs(startX - endX) >> 8;
                        int spanY = Math.abs(startY - endY) >> 8;
                        if (spanX == 0) {
                            spanX = 5;
                        }
                        if (spanY == 0) {
                            spanY = 5;
                        }
                        for (byte t = 0; t < game.targetCount; t++) {
                            byte target = game.targetList[t];
                            // The target whose index equals slot field 6 is never hit. When an
                            // entry stopped the shot, field 12 gives the direction (0 to 3), and
                            // targets on the far side of that entry's x or y are skipped.
                            if (target != slotData[6] && game.levelObjects.objects[target][4] != 0) {
                                boolean skipCheck = false;
                                // Targets behind the entry that stopped the shot are not hit.
                                switch (slotData[12]) {
                                    case 0:
                                        if (hitEntry && game.levelObjects.objects[target][2] < game.levelEntries[this.hitEntity][0]) {
                                            skipCheck = true;
                                        }
                                        break;
                                    case 1:
                                        if (hitEntry && game.levelObjects.objects[target][2] > game.levelEntries[this.hitEntity][0]) {
                                            skipCheck = true;
                                        }
                                        break;
                                    case 2:
                                        if (hitEntry && game.levelObjects.objects[target][3] > game.levelEntries[this.hitEntity][1]) {
                                            skipCheck = true;
                                        }
                                        break;
                                    case 3:
                                        if (hitEntry && game.levelObjects.objects[target][3] < game.levelEntries[this.hitEntity][1]) {
                                            skipCheck = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (!skipCheck) {
                                    ((BaseScreen) game).getSpriteBounds(game.spriteIds[SPRITE_KIND[game.levelObjects.objects[target][0]]], 50 + target, game.levelObjects.objects[target][2], game.levelObjects.objects[target][3], 0, bounds);
                                    // A target is hit when its bounds overlap the swept box and
                                    // the move segment crosses one of its four edges. The break
                                    // limits each effect to one target per frame.
                                    if (game.rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], minX, minY, spanX, spanY)
                                            && (game.segmentIntersects(bounds[0], bounds[1], bounds[0], bounds[1] + bounds[3], startX >> 8, startY >> 8, endX >> 8, endY >> 8)
                                            || game.segmentIntersects(bounds[0] + bounds[2], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3], startX >> 8, startY >> 8, endX >> 8, endY >> 8)
                                            || game.segmentIntersects(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1], startX >> 8, startY >> 8, endX >> 8, endY >> 8)
                                            || game.segmentIntersects(bounds[0], bounds[1] + bounds[3], bounds[0] + bounds[2], bounds[1] + bounds[3], startX >> 8, startY >> 8, endX >> 8, endY >> 8))) {
                                        game.hitObject(target, effectType);
                                        finished = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // A type 1 effect that hit no entry draws a beam of one piece per 12 units
                        // of span, capped at 30 pieces. When there are more than 5, the first
                        // segments-5 are skipped, which ends recovery. Example: span 96 gives 8
                        // pieces, drawn from 3 to 7. Direction 2 starts at 2 and draws 2 extra.
                        if (!hitEntry && effectType == 1) {
                            int segment = 0;
                            ((BaseScreen) game).isEffectPlaying(25 + slotData[7], game.frameTime);
                            int beamSpan = 0;
                            int beamY = slotData[6] >> 8;
                            int beamX = slotData[1] >> 8;
                            int beamDir = slotData[9];
                            if (beamDir == 0 || beamDir == 1) {
                                beamSpan = Math.abs(slotData[1] - endX) >> 8;
                                beamY -= slotData[11];
                                beamX -= slotData[10];
                            }
                            if (beamDir == 2 || beamDir == 3) {
                                if (beamDir == 2) {
                                    segment = 2;
                                    beamSpan = Math.abs(slotData[6] - (endY - (slotData[11] << 8))) >> 8;
                                } else {
                                    beamSpan = Math.abs(slotData[6] - endY) >> 8;
                                }
                            }
                            int segments = beamSpan / 12;
                            if (segments > 5) {
                                segment += segments - 5;
                                if (game.attackState == 9) {
                                    game.attackState = 0;
                                    game.updatePlayerSprite();
                                }
                            }
                            int extraSegments = 0;
                            if (beamDir == 2) {
                                extraSegments = 2;
                            }
                            if (segments > 30) {
                                segments = 30;
                            }
                            for (; segment < segments + extraSegments; segment++) {
                                game.queueEffect(beamX + segment * (slotData[4] >> 8 >> 1), beamY + segment * (slotData[5] >> 8 >> 1), 4, 25 + slotData[7], 5 + beamDir, 0, 1);
                            }
                            beamDrawn = true;
                        }
                        // Effects other than type 1 that hit a wall queue an impact sprite. Every
                        // other effect moves to the new end, which for type 1 may be the wall's
                        // hit point.
                        if (isCollided && effectType != 1) {
                            finished = true;
                            ((BaseScreen) game).queueSpriteDraw(6 + effectCounter++, 9216, 0);
                        } else {
                            slotData[2] = endX;
                            slotData[3] = endY;
                        }
                        // A finished type 1 effect sets triggerPending, which processInput checks,
                        // and ends player recovery.
                        if (finished) {
                            game.destroyProjectile(slotIndex);
                            if (effectType == 1) {
                                game.triggerPending = true;
                                if (game.attackState == 9) {
                                    game.attackState = 0;
                                    game.updatePlayerSprite();
                                }
                            }
                        }
                        // Types 1 to 13 still flying outside the viewport are removed with a 10 by
                        // 10 test, and triggerPending is set for any of them.
                        if (!finished && effectType >= 1 && effectType <= 13 && !game.isInViewport(endX >> 8, endY >> 8, 10, 10)) {
                            game.triggerPending = true;
                            game.destroyProjectile(slotIndex);
                            if (effectType == 1 && game.attackState == 9) {
                                game.attackState = 0;
                                game.updatePlayerSprite();
                            }
                        }
                        break;
                    }
                    case 29: {
                        int ownerIndex = slotData[9];
                        boolean removed = false;
                        // Type 29 follows its animation while isEffectPlaying reports it running.
                        // It is also removed when its owner object, from field 9, has field 37
                        // equal to -1 or -2 or field 4 equal to 0, 8 or 32.
                        if (((BaseScreen) game).isEffectPlaying(slotData[1], game.frameTime)) {
                            game.queueEffect(slotData[2] >> 8, (slotData[3] >> 8) + 1, 4, slotData[1], slotData[5], 0, 1);
                        } else {
                            removed = true;
                            game.destroyProjectile(slotIndex);
                        }
                        if (!removed && (game.levelObjects.objects[ownerIndex][37] == -1 || game.levelObjects.objects[ownerIndex][37] == -2 || game.levelObjects.objects[ownerIndex][4] == 0
                                || game.levelObjects.objects[ownerIndex][4] == 0 || game.levelObjects.objects[ownerIndex][4] == 8 || game.levelObjects.objects[ownerIndex][4] == 32)) {
                            game.destroyProjectile(slotIndex);
                        }
                        break;
                    }
                    case 33:
                        // Types 33 and 34 last exactly as long as effects 89 and 91 play. Type 37
                        // draws as an overlay while its animation plays.
                        if (!((BaseScreen) game).isEffectPlaying(89, game.frameTime)) {
                            game.destroyProjectile(slotIndex);
                        }
                        break;
                    case 34:
                        if (!((BaseScreen) game).isEffectPlaying(91, game.frameTime)) {
                            game.destroyProjectile(slotIndex);
                        }
                        break;
                    case 37:
                        if (((BaseScreen) game).isEffectPlaying(slotData[1], game.frameTime)) {
                            game.queueOverlayDraw(slotData[2] >> 8, slotData[3] >> 8, 4, slotData[1], slotData[5], 0, 1);
                            break;
                        }
                        game.destroyProjectile(slotIndex);
                        break;
                    default:
                        break;
                }
            }
        }
        // keepCounter stays false, so this reset happens on every call.
        if (!keepCounter || effectCounter > 50) {
            effectCounter = 0;
        }
        // beamTimer is cleared in any frame in which no type 1 beam was drawn.
        if (!beamDrawn) {
            game.beamTimer = 0;
        }
    }

    /**
     * Builds the per-object tables and path waypoints for a freshly loaded level,
     * restoring saved object positions when a save is being loaded.
     */
    public void initializeLevel() {
        // Spawn marks are cleared for a fresh start but kept when a save is loaded.
        if (game.levelObjects.spawnMarks != null && !game.loadingSave) {
            for (int markIndex = 0; markIndex < game.levelObjects.spawnMarks.length; markIndex++) {
                game.levelObjects.spawnMarks[markIndex] = -1;
            }
        }
        game.releaseResources();
        // frameTable gets one row per path, sized as 3 shorts for each point on that path. Points
        // are counted against pathPoints.length in this pass but filled from pathPointCount below.
        LevelObjects.frameTable = new short[game.pathCount][];
        game.objectVisible = new short[game.entityCount];
        game.levelObjects.chaseTarget = new int[game.entityCount];
        game.levelObjects.chaseTimer = new int[game.entityCount];
        game.levelObjects.kindArr = new byte[game.entityCount];
        game.levelObjects.moveTimers = new byte[game.entityCount];
        game.levelObjects.moveDirs = new byte[game.entityCount];
        game.levelObjects.animTimers = new byte[game.entityCount];
        game.levelObjects.attackTimers = new byte[game.entityCount];
        game.levelObjects.hitTimers = new byte[game.entityCount];
        game.levelObjects.stunTimers = new byte[game.entityCount];
        game.levelObjects.waitTimers = new byte[game.entityCount];
        game.levelObjects.turnTimers = new byte[game.entityCount];
        game.levelObjects.alertTimers = new byte[game.entityCount];
        game.levelObjects.shotTimers = new byte[game.entityCount];
        game.levelObjects.pathSteps = new byte[game.entityCount];
        game.levelObjects.pathDirs = new byte[game.entityCount];
        game.levelObjects.jumpTimers = new byte[game.entityCount];
        game.levelObjects.fleeTimers = new byte[game.entityCount];
        game.levelObjects.spawnTimers = new byte[game.entityCount];
        int pointCount = 0;
        for (int path = 0; path < game.pathCount; path++) {
            for (int point = 0; point < game.pathPoints.length; point++) {
                if (game.pathPoints[point][1] == path) {
                    pointCount++;
                }
            }
            LevelObjects.frameTable[path] = new short[pointCount * 3];
            pointCount = 0;
        }
        for (int objIndex = 0; objIndex < game.entityCount; objIndex++) {
            game.levelObjects.chaseTarget[objIndex] = -1;
            game.objectVisible[objIndex] = 1;
        }
        // Each path stores (x, y, direction) triples.
        for (int point = 0; point < game.pathPointCount; point++) {
            if (game.pathPoints[point][0] != 0) {
                int order = game.pathPoints[point][0] - 1;
                LevelObjects.frameTable[game.pathPoints[point][1]][order * 3] = (short) game.pathPoints[point][2];
                LevelObjects.frameTable[game.pathPoints[point][1]][(order * 3) + 1] = (short) game.pathPoints[point][3];
                LevelObjects.frameTable[game.pathPoints[point][1]][(order * 3) + 2] = (short) game.pathPoints[point][4];
            }
        }
        for (int objIndex = 0; objIndex < game.entityCount; objIndex++) {
            boolean z = false;
            boolean z2 = false;
            if (game.levelObjects.objects[objIndex][4] != 32) {
                if (game.loadingSave) {
                    // z ends true when the scan finds no kept id matching this object, or when the
                    // match has kind 9 or more. z2 marks a kept object whose state is 0. An empty
                    // keepIds leaves z false.
                    for (int keepIndex = 0; keepIndex < game.progress.keepIds.length; keepIndex++) {
                        int keptId = game.progress.keepIds[keepIndex];
                        if (objIndex == keptId && game.levelObjects.objects[keptId][0] < 9) {
                            z = false;
                            if (game.levelObjects.objects[keptId][4] == 0) {
                                game.levelObjects.objects[objIndex][2] = game.levelObjects.objects[keptId][2];
                                game.levelObjects.objects[objIndex][3] = game.levelObjects.objects[keptId][3];
                                game.levelObjects.objects[objIndex][16] = game.levelObjects.objects[keptId][16];
                                game.levelObjects.objects[objIndex][11] = game.levelObjects.objects[keptId][11];
                                z2 = true;
                            }
                            break;
                        }
                        z = true;
                    }
                }
                // On a save load, objects not kept are set to state 32 and get no sprite.
                if (z) {
                    game.levelObjects.objects[objIndex][4] = 32;
                } else {
                    // Path modes 0, 6 and 8 start at waypoint field 32 (1-based) of path field 17.
                    // Fields 18 to 20 index the next triple. Example: waypoint 2 starts at indices
                    // 3 to 5 and points to 6 to 8; if the row has only 6 entries, index 8 is out
                    // of range and they wrap to 0, 1 and 2.
                    if ((game.levelObjects.objects[objIndex][11] == 0 || game.levelObjects.objects[objIndex][11] == 6 || game.levelObjects.objects[objIndex][11] == 8) && game.levelObjects.objects[objIndex][4] != 0 && game.levelObjects.objects[objIndex][33] != 2) {
                        game.levelObjects.objects[objIndex][2] = LevelObjects.frameTable[game.levelObjects.objects[objIndex][17]][0 + (3 * (game.levelObjects.objects[objIndex][32] - 1))];
                        game.levelObjects.objects[objIndex][3] = LevelObjects.frameTable[game.levelObjects.objects[objIndex][17]][1 + (3 * (game.levelObjects.objects[objIndex][32] - 1))];
                        game.levelObjects.objects[objIndex][16] = LevelObjects.frameTable[game.levelObjects.objects[objIndex][17]][2 + (3 * (game.levelObjects.objects[objIndex][32] - 1))];
                        game.levelObjects.objects[objIndex][18] = (short) (0 + (3 * (game.levelObjects.objects[objIndex][32] - 1)) + 3);
                        game.levelObjects.objects[objIndex][19] = (short) (1 + (3 * (game.levelObjects.objects[objIndex][32] - 1)) + 3);
                        game.levelObjects.objects[objIndex][20] = (short) (2 + (3 * (game.levelObjects.objects[objIndex][32] - 1)) + 3);
                        if (game.levelObjects.objects[objIndex][20] >= LevelObjects.frameTable[game.levelObjects.objects[objIndex][17]].length) {
                            game.levelObjects.objects[objIndex][18] = 0;
                            game.levelObjects.objects[objIndex][19] = 1;
                            game.levelObjects.objects[objIndex][20] = 2;
                        }
                    }
                    // Kinds up to 12 queue their first sprite frame with id 50 plus the object
                    // index. Modes 5 and 6 handle only kind 0, starting frame 0 in state 2. Other
                    // modes use frame 4 in state 1. A restored kept object (z2) uses frame 20 with
                    // its sprite target, in state 0.
                    if (game.levelObjects.objects[objIndex][0] <= 12) {
                        if (game.levelObjects.objects[objIndex][11] == 5 || game.levelObjects.objects[objIndex][11] == 6) {
                            switch (game.levelObjects.objects[objIndex][0]) {
                                case 0:
                                    if (game.loadingSave && z2) {
                                        ((BaseScreen) game).queueSpriteDraw(50 + objIndex, game.levelObjects.getObjectSprite(objIndex), 20 + game.levelObjects.objects[objIndex][16] + game.levelObjects.getObjectOffset(objIndex));
                                        ((BaseScreen) game).setSpriteTarget(50 + objIndex, game.getSpriteTarget(objIndex));
                                        game.levelObjects.objects[objIndex][4] = 0;
                                        game.levelObjects.objects[objIndex][33] = 0;
                                        break;
                                    }
                                    ((BaseScreen) game).queueSpriteDraw(50 + objIndex, game.levelObjects.getObjectSprite(objIndex), 0 + game.levelObjects.objects[objIndex][16] + game.levelObjects.getObjectOffset(objIndex));
                                    game.levelObjects.objects[objIndex][4] = 2;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            ((BaseScreen) game).queueSpriteDraw(50 + objIndex, game.levelObjects.getObjectSprite(objIndex), 4 + game.levelObjects.objects[objIndex][16] + game.levelObjects.getObjectOffset(objIndex));
                            game.levelObjects.objects[objIndex][4] = 1;
                            if (game.loadingSave && z2) {
                                ((BaseScreen) game).queueSpriteDraw(50 + objIndex, game.levelObjects.getObjectSprite(objIndex), 20 + game.levelObjects.objects[objIndex][16] + game.levelObjects.getObjectOffset(objIndex));
                                ((BaseScreen) game).setSpriteTarget(50 + objIndex, game.getSpriteTarget(objIndex));
                                game.levelObjects.objects[objIndex][4] = 0;
                                game.levelObjects.objects[objIndex][33] = 0;
                            }
                        }
                    }
                }
            }
        }
        if (game.loadingSave) {
            // On a save load, each group whose field 3 is 2 is rebuilt from its members: field 6
            // is the first member and field 5 the count. The first member with kind below 9 that
            // still holds any item (fields 7 to 9 not -1) and is not in state 32 decides the
            // group.
            for (int group = 0; group < game.levelObjects.groups.length; group++) {
                if (game.levelObjects.groups[group][3] == 2) {
                    boolean z3 = false;
                    for (int member = game.levelObjects.groups[group][6]; member < game.levelObjects.groups[group][6] + game.levelObjects.groups[group][5]; member++) {
                        game.levelObjects.groupCurrent[group] = (byte) game.levelObjects.getObjectIndex(member);
                        if (game.levelObjects.objects[game.levelObjects.groupCurrent[group]][0] < 9 && (game.levelObjects.objects[game.levelObjects.groupCurrent[group]][7] != -1 || game.levelObjects.objects[game.levelObjects.groupCurrent[group]][8] != -1
                                || game.levelObjects.objects[game.levelObjects.groupCurrent[group]][9] != -1) && game.levelObjects.objects[game.levelObjects.groupCurrent[group]][4] != 32) {
                            if (game.levelObjects.objects[game.levelObjects.groupCurrent[group]][0] != 12) {
                                game.levelObjects.objects[game.levelObjects.groupCurrent[group]][33] = 0;
                            }
                            byte memberCount = (byte) game.levelObjects.groups[group][5];
                            int goneCount = 0;
                            for (int i16 = 0; i16 < memberCount; i16++) {
                                byte memberId = (byte) (game.levelObjects.groups[group][6] + i16);
                                byte objectIndex2 = (byte) game.levelObjects.getObjectIndex(memberId);
                                if (game.levelObjects.objects[objectIndex2][4] == 0 || game.levelObjects.objects[objectIndex2][4] == 32) {
                                    goneCount++;
                                }
                            }
                            // When every member is in state 0 or 32, the group's field 4 becomes
                            // -100. The same happens when no member qualified at all.
                            if (goneCount == memberCount) {
                                game.levelObjects.groups[group][4] = -100;
                            }
                            // If any member of kind below 9 is still alive, field 33 is cleared
                            // for the object named at spawnQueue[spawnQueueIndex], provided its
                            // kind is below 9.
                            int i17 = 0;
                            while (i17 < memberCount) {
                                byte memberId = (byte) (game.levelObjects.groups[group][6] + i17);
                                byte objectIndex3 = (byte) game.levelObjects.getObjectIndex(memberId);
                                if (game.levelObjects.objects[objectIndex3][0] >= 9 || game.levelObjects.objects[objectIndex3][4] == 0 || game.levelObjects.objects[objectIndex3][4] == 32) {
                                    i17++;
                                    continue;
                                }
                                int objectIndex4 = game.levelObjects.getObjectIndex(game.levelObjects.spawnQueue[game.levelObjects.spawnQueueIndex]);
                                if (game.levelObjects.objects[objectIndex4][0] < 9) {
                                    game.levelObjects.objects[objectIndex4][33] = 0;
                                }
                                break;
                            }
                            z3 = true;
                            break;
                        }
                    }
                    if (!z3) {
                        game.levelObjects.groups[group][4] = -100;
                    }
                }
            }
        }
        if (game.loadingSave) {
            if (game.levelObjects.groups[1][3] == 2) {
                game.levelObjects.groupState = 202;
            } else {
                game.levelObjects.groupState = 0;
            }
        }
        // Path points are released once frameTable is built, so they must be loaded again before
        // another call.
        game.pathPoints = null;
        game.pathPointCount = 0;
    }
}
