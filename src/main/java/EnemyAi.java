/**
 * Per-entity AI driver. Each entity is a row of entities; column 4 selects the state handled
 * below, and columns 2 and 3 hold the position compared against the player. Player coordinates are
 * shifted right by 8 before every comparison so both sides are in the same units.
 */
// Enemy AI: update logic for the movement states 16 to 19, and the helpers that turn an enemy
// toward the player or send it back from its idle state.
public final class EnemyAi implements ProbabilityTable, Updatable, SpriteData, OffsetTable,
        Updatable2 {
    /**
     * The game screen that holds the player position (fixed point with 8 fraction bits), the map,
     * the random source, the camera and the object lists. Every animation, frame-box and
     * movement-delta call casts it to BaseCanvas. Each enemy's animation lives in slot 75 plus its
     * row index, so row 3 uses slot 78. The effect animations started in states 0 and 8 use slots
     * 126 and 128 plus the index.
     */
    public GameScreen game;
    public byte[] flags;
    public byte[] modes;
    public byte[] timers;
    public byte[] counters;
    public byte[] levels;
    public byte[] markers;
    public byte[] entityParams;
    public byte[] entityCounters;
    public byte[] entityTimers;
    public byte[] entityFlags;
    public byte[] entityPhases;
    /**
     * With frameCount, animFrames and offsetY2, this is the first row of sidestep probe offsets
     * (x1, y1, x2, y2) that initSpriteFrames copies for the current facing. animFrames2, animData,
     * animDelays and attackTimers hold the next table row. avoidObstacle reads only these eight
     * arrays, so they match the facing only right after initSpriteFrames has run for it.
     */
    public byte[] animIds;
    public byte[] animFrames;
    public byte[] animFrames2;
    public byte[] animDelays;
    /**
     * Y offset of the first sidestep probe point of the first row; its x is in animIds.
     */
    public byte[] frameCount;
    public byte[] offsetY2;
    /**
     * Y offset of the first probe point of the second sidestep row; animFrames2 holds its x,
     * animDelays and attackTimers the second point.
     */
    public byte[] animData;
    public byte[] attackTimers;
    // Offsets of the two probe points ahead of each enemy
    public byte[] attackLeftX;
    /**
     * Y offset of the first leading-edge probe point; attackLeftX gives its x, and attackRightX
     * and bottomOffsetY give the second point. initShadowFrames rewrites all four from the facing
     * in column 16. States 3, 4, 6, 7 and 9 refresh them at the start of every tick, and
     * returnToPatrol and setupReturnPath refresh them for each facing they try.
     */
    public byte[] colorData;
    public byte[] attackRightX;
    public byte[] bottomOffsetY;
    // Offsets of the two probe points around each enemy's body
    public byte[] frameE;
    /**
     * Y offset of the first body probe point, paired with frameE for its x; effectData and frameH
     * give the second point. dir2 fills these four for states 12 to 23 from the table row numbered
     * state minus 12. loadHitBox fills them for states 5 and 11 from rows 8 to 11, chosen by
     * facing.
     */
    public byte[] aimBuf;
    public byte[] effectData;
    public byte[] frameH;
    /**
     * The last animation frame handled for each enemy, so that frame-triggered effects fire once
     * per frame change. Setting it to -1 makes the next frame count as new, even frame 0. State 30
     * reuses it as a tick counter that wraps from 15 back to 0. initLevel starts every entry at
     * -1.
     */
    public int[] lastFrame;
    /**
     * The animation frame read in this tick from slot 75 plus the index; it is compared with
     * lastFrame to find frame changes.
     */
    public int[] currentFrame;
    /**
     * One row per placed piece: [0] kind, [1] and [2] position, [3] orientation (1 lays the piece
     * horizontally, 2 marks it as already placed), [4] length in 16-pixel units, [5] number of
     * members and [6] id of the first member. [4] is later overwritten with -100 when the piece's
     * group has run out of members.
     */
    public short[][] attrs;
    /**
     * For each group slot, the row index of the member woken most recently, found from its id with
     * findIndexById.
     */
    public byte[] groupSpawnedEntity;
    /**
     * For each group slot, the attrs row the slot serves, or -1 while the slot is free; initLevel
     * resets every entry and placePiece claims one.
     */
    public byte[] damageData;
    /**
     * For each group slot, the id of the member now in play. placePiece starts it at
     * attrs[row][6], and state 0 raises it by one each time a member finishes, up to attrs[row][6]
     * + attrs[row][5] - 1.
     */
    public byte[] cooldownBuf;
    /**
     * Group slot shared by placePiece, which chooses it, and state 0, which reloads it from column
     * 35 of the finishing member before it reads the group arrays.
     */
    public byte currentGroup = 0;
    /**
     * Path rows indexed by the id in column 17. Each row is a flat run of (x, y, facing) triples,
     * and columns 18, 19 and 20 of an enemy hold the indices of the x, y and facing of its current
     * waypoint.
     */
    public static short[][] directionTable;
    public int[] entityValues;
    public int[] waypointY;
    /**
     * Animation id chosen last when an enemy enters the shooting state 29; several methods write
     * it before calling setAnimation.
     */
    public int animId = -1;
    /**
     * When nonzero, role 7 enemies leave shooting for the scripted walk in states 8, 27 and 37,
     * and ids 14 and 15 may start that walk in updateEntity.
     */
    public byte scriptedMode = 0;
    // One row per enemy: [2]/[3] position, [4] state, [16] facing
    public short[][] entities;
    public int selected = -1;
    /**
     * Vertical distance in pixels from the enemy to raisePlatforms[19], measured when the scripted
     * walk starts; the walk turns once the travel summed in column 10 reaches it.
     */
    public int walkDistance;
    public boolean active;
    public int anchorX;
    public int anchorY;
    /**
     * Ticks left before tickTimer recounts pendingCount; initLevel sets it to 1 so the first call
     * counts at once.
     */
    public int timer;
    public int level = 0;
    /**
     * Group slot given to a kind 4 piece in stage 2; secondSlot holds the slot for kind 5. Both
     * stay -1 until placePiece sets them.
     */
    public byte firstSlot = -1;
    public byte secondSlot = -1;

    /**
     * Stores only the screen. The entities and attrs tables, the group arrays and directionTable
     * must be assigned from outside, and initLevel run, before updateEntity is called, since every
     * method indexes them without checks.
     */
    public EnemyAi(GameScreen game) {
        this.game = game;
    }

    /**
     * Returns true when the aim target lies inside the 90-degree sector of the enemy's facing
     * (column 16) and isLineBlocked finds nothing between the muzzle and the target. Example: an
     * angle of 100 degrees passes the sector test for facing 0 but not for facing 1. The angle is
     * stored in column 6 as a side effect, and several callers read it afterwards.
     */
    private boolean canShoot(int index) {
        // In player states 11 and 12 no enemy can shoot, and column 6 is left as it was.
        if (game.state == 11 || game.state == 12) {
            return false;
        }
        boolean canFire = false;
        byte offsetX = 0;
        byte offsetY = 0;
        // The default aim point, the centre of game.bounds, remains only for kinds outside 0 to 9.
        int targetX = game.bounds[0] + (game.bounds[2] / 2);
        int targetY = game.bounds[1] + (game.bounds[3] / 2);
        // Muzzle offset by kind: kinds 1 to 7 use cornerOffsetC and kind 8 uses cornerOffsetA,
        // both indexed by facing. Kind 0 and every other kind shoot from the enemy position
        // itself.
        if (entities[index][0] > 0 && entities[index][0] < 8) {
            if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                offsetX = cornerOffsetC[entities[index][16]][0];
                offsetY = cornerOffsetC[entities[index][16]][1];
            }
        } else if (entities[index][0] == 8) {
            offsetX = cornerOffsetA[entities[index][16]][0];
            offsetY = cornerOffsetA[entities[index][16]][1];
        }
        // Type 0 aims at the player's pixel position (fixed point shifted right by 8, so 2560
        // becomes 10). Types 1 to 9 aim at centerX, 10 pixels above the player.
        if (entities[index][0] == 0) {
            targetX = game.playerX >> 8;
            targetY = game.playerY >> 8;
        } else if (entities[index][0] > 0 && entities[index][0] <= 9) {
            targetX = game.centerX;
            targetY = (game.playerY >> 8) - 10;
        }
        // The sector angle runs from the muzzle to the player position for kinds of 0 or less, and
        // to (centerX, centerY) for the others. The line test below uses targetX and targetY, so
        // for kinds 1 to 9 the angle and the line test aim at points with different y.
        if (entities[index][0] <= 0) {
            entities[index][6] = (short) GameScreen.angleBetween(game.playerX >> 8, game.playerY >> 8, entities[index][2] + offsetX, entities[index][3] + offsetY, 1);
        } else {
            if (entities[index][0] > 0 && entities[index][0] < 8) {
            }
            entities[index][6] = (short) GameScreen.angleBetween(game.centerX, game.centerY, entities[index][2] + offsetX, entities[index][3] + offsetY, 1);
        }
        // The target must lie in the angle sector of the facing direction, with no obstacle in between
        switch (entities[index][16]) {
            case 0:
                // The line test runs only once the angle falls in the sector, because && stops at
                // the first false operand.
                if (entities[index][6] <= 135 && entities[index][6] >= 45 && !game.isLineBlocked(entities[index][2] + offsetX, entities[index][3] + offsetY, targetX, targetY, 4, 1)) {
                    canFire = true;
                    break;
                }
                break;
            case 1:
                if ((entities[index][6] < 45 && entities[index][6] >= 0 || entities[index][6] <= 360 && entities[index][6] > 315)
                        && !game.isLineBlocked(entities[index][2] + offsetX, entities[index][3] + offsetY, targetX, targetY, 4, 1)) {
                    canFire = true;
                    break;
                }
                break;
            case 2:
                if (entities[index][6] >= 225 && entities[index][6] <= 315 && !game.isLineBlocked(entities[index][2] + offsetX, entities[index][3] + offsetY, targetX, targetY, 4, 1)) {
                    canFire = true;
                    break;
                }
                break;
            case 3:
                if (entities[index][6] > 135 && entities[index][6] < 225 && !game.isLineBlocked(entities[index][2] + offsetX, entities[index][3] + offsetY, targetX, targetY, 4, 1)) {
                    canFire = true;
                    break;
                }
                break;
        }
        return canFire;
    }

    /**
     * Runs one tick for one enemy. It checks the enemy is active, refreshes the probe offsets its
     * state needs, advances its animation and applies the canvas movement delta. It then lets the
     * scripted walk take over, runs the handler for the state in column 4, undoes the move if the
     * enemy ended inside a wall, and draws it. The wall check and the drawing use the state the
     * handler left, not the state at entry.
     */
    public final void updateEntity(int index) {
        // An enemy with a negative state, role -1 in column 11, or a nonzero column 33 is skipped
        // entirely and not drawn. State 0 wakes group members by clearing column 33.
        if (entities[index][4] >= 0 && entities[index][11] != -1 && entities[index][33] == 0) {
            // States 3, 4, 6, 7 and 9 probe with the leading-edge points, so these are rebuilt
            // from the current facing before the handler reads them.
            if (entities[index][4] == 4 || entities[index][4] == 7 || entities[index][4] == 9 || entities[index][4] == 3 || entities[index][4] == 6) {
                initShadowFrames(index);
            }
            // States 12 to 23 read their body probe points from the table row numbered state minus
            // 12; state 20, for example, reads row 8.
            if (entities[index][4] >= 12 && entities[index][4] <= 23) {
                dir2(index);
            }
            // States 5 and 11 read the body probe points from the facing rows 8 to 11 instead.
            if (entities[index][4] == 5 || entities[index][4] == 11) {
                loadHitBox(index);
            }
            ((BaseCanvas) game).advanceAnimation(75 + index, game.frameTime);
            int dx = 0;
            int dy = 0;
            // Shift the enemy and its stored points by the current delta
            if (entities[index][4] != 10 && entities[index][4] != 11 && entities[index][4] != 28 && entities[index][4] != 32) {
                dx = ((BaseCanvas) game).getDeltaX(0);
                dy = ((BaseCanvas) game).getDeltaY(0);
                entities[index][2] += dx;
                entities[index][3] += dy;
                // In states 9 and 7 the stored blocked points (columns 28 to 31 and 12 to 15) move
                // only along the axis of travel: x for facings 1 and 3, y for facings 0 and 2. The
                // later clear-test then probes the spot beside the enemy where the wall was, not
                // the place where it first hit.
                if (entities[index][4] == 9) {
                    if (entities[index][16] != 0 && entities[index][16] != 2) {
                        entities[index][28] += dx;
                        entities[index][30] += dx;
                    } else {
                        entities[index][29] += dy;
                        entities[index][31] += dy;
                    }
                }
                if (entities[index][4] == 7) {
                    if (entities[index][16] != 0 && entities[index][16] != 2) {
                        entities[index][12] += dx;
                        entities[index][14] += dx;
                    } else {
                        entities[index][13] += dy;
                        entities[index][15] += dy;
                    }
                }
                // State 3 adds its travel along its axis to column 10, which hasReached compares
                // with 50. Example: facing 3 with dx -2 per tick reaches -50 after 25 ticks.
                if (entities[index][4] == 3) {
                    if (entities[index][16] != 3 && entities[index][16] != 1) {
                        if (entities[index][16] == 0 || entities[index][16] == 2) {
                            entities[index][10] += dy;
                        }
                    } else {
                        entities[index][10] += dx;
                    }
                }
            }
            // The scripted walk starts only once. Column 12 holds -10 until then and is set to -11
            // here, so the test fails on later ticks.
            if (scriptedMode != 0 && (entities[index][17] == 14 || entities[index][17] == 15) && entities[index][4] != 36 && entities[index][12] == -10) {
                entities[index][12] = -11;
                Math.abs(game.raisePlatforms[19][0] - entities[index][2]);
                // Only the vertical distance to raisePlatforms[19] is kept. walkDistance is a
                // single field, so the enemy that starts the walk last sets it for all of them.
                walkDistance = Math.abs(game.raisePlatforms[19][1] - entities[index][3]);
                // Facing 0 and state 36 make the enemy walk toward smaller y, while state 36 sums
                // the distance in column 10 from zero.
                entities[index][16] = 0;
                setStep(index, 36);
                entities[index][10] = 0;
                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + entities[index][16] + zero());
            }
            // Every case leaves through break stateSwitch. A plain break inside a case ends only
            // the switch, so control then reaches the startChase call at the end of this block.
            // States 27 and 30 use this to chase once their animation is over.
            stateSwitch: {
                switch (entities[index][4]) {
                    // State 0 covers idle enemies and dormant group members. Roles 6 and 8 here
                    // also drive the order in which a group's members spawn.
                    case 0:
                        {
                            int frame = 0;
                            // costTable holds the previous state. Coming from state 27 skips the
                            // frame-0 effect and leaves frame at 0 for the kind 8 effect below.
                            if (game.costTable[index] != 27) {
                                currentFrame[index] = ((BaseCanvas) game).getEntityState(75 + index);
                                if (entities[index][0] == 0 || entities[index][0] <= 0 || entities[index][0] < 8) {}
                                frame = 22;
                                // On the frame change into frame 0, an effect animation starts in
                                // slot 128 plus the index. Its position is the enemy's, shifted
                                // left by 8 back into fixed point, so x 100 becomes 25600.
                                if (currentFrame[index] != lastFrame[index]) {
                                    if (currentFrame[index] == 0) {
                                        ((BaseCanvas) game).setAnimation(128 + index, 9217, 22);
                                        game.setSlotFields(37, entities[index][2] << 8, entities[index][3] << 8, 128 + index, index, 22);
                                    }
                                    // Kind 8 does not update lastFrame here, so its own block
                                    // below still sees the frame change and can test for frame 4.
                                    if (entities[index][0] != 8) {
                                        lastFrame[index] = currentFrame[index];
                                    }
                                }
                            }
                            // Kind 8 starts a second effect in slot 126 plus the index when its
                            // animation enters frame 4.
                            if (entities[index][0] == 8 && currentFrame[index] != lastFrame[index]) {
                                if (currentFrame[index] == 4) {
                                    ((BaseCanvas) game).setAnimation(126 + index, 9217, frame);
                                    game.setSlotFields(36, entities[index][2] << 8, entities[index][3] << 8, 126 + index, index, frame);
                                }
                                lastFrame[index] = currentFrame[index];
                            }
                            // Roles 6 and 8 go on to the group spawn below. Role 7 counts toward
                            // the escort hand-off, and every other role only resets column 23 when
                            // due.
                            if (entities[index][11] != 6 && entities[index][11] != 8) {
                                if (entities[index][11] == 7) {
                                    // Once the role 7 animation has run its full time, column 1
                                    // counts ticks. The post-increment passes the test when the
                                    // column already holds 20, so the switch to state 37 comes on
                                    // the 21st finished tick, and only while scriptedMode is 0.
                                    if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                                        // findIndexById returns 0 when no enemy has id 14, so in
                                        // that case row 0 receives the escort writes below.
                                        int escortIndex = findIndexById(14);
                                        if (scriptedMode == 0 && entities[index][1]++ >= 20) {
                                            setStep(index, 37);
                                            // The escort gets 200 in column 5 and starts animation
                                            // 46 plus its facing.
                                            entities[escortIndex][5] = 200;
                                            ((BaseCanvas) game).setAnimation(75 + escortIndex, delayFor(escortIndex), 46 + entities[escortIndex][16] + zero());
                                        }
                                    }
                                    break stateSwitch;
                                }
                                // Column 23 returns to 0 once it exceeds 50 while columns 7, 8 and
                                // 9 all hold -1.
                                if (entities[index][7] == -1 && entities[index][8] == -1 && entities[index][9] == -1 && entities[index][23] > 50
                                        && (entities[index][7] == -1 || entities[index][8] == -1 || entities[index][9] == -1)) {
                                    entities[index][23] = 0;
                                }
                                break stateSwitch;
                            }
                            // Spawn the next enemy of this group, or close the wave when it is used up
                            entities[index][11] = 101;
                            currentGroup = (byte) entities[index][35];
                            // The group still has members while the current id is below the first
                            // id plus the count minus 1. Example: first id 10 and count 3 give ids
                            // 10, 11 and 12. After 10 and 11 have finished, the test 12 < 12 fails
                            // and the wave closes instead.
                            if (cooldownBuf[currentGroup] < attrs[damageData[currentGroup]][5] + attrs[damageData[currentGroup]][6] - 1) {
                                cooldownBuf[currentGroup]++;
                                // The next member is found by its id, woken by clearing column 33,
                                // and has its counter in column 1 cleared.
                                groupSpawnedEntity[currentGroup] = (byte) findIndexById(cooldownBuf[currentGroup]);
                                entities[groupSpawnedEntity[currentGroup]][33] = 0;
                                entities[groupSpawnedEntity[currentGroup]][1] = 0;
                                // Columns 24 and 25 end up equal to the player's pixel position,
                                // because adding the offset back cancels it: player x 100 and
                                // enemy x 40 give 60 + 40 = 100. Columns 21 and 22 keep the start
                                // point as home, and column 23 keeps the start facing.
                                int toPlayerX = (game.playerX >> 8) - entities[groupSpawnedEntity[currentGroup]][2];
                                int toPlayerY = (game.playerY >> 8) - entities[groupSpawnedEntity[currentGroup]][3];
                                entities[groupSpawnedEntity[currentGroup]][24] = (short) (toPlayerX + entities[groupSpawnedEntity[currentGroup]][2]);
                                entities[groupSpawnedEntity[currentGroup]][25] = (short) (toPlayerY + entities[groupSpawnedEntity[currentGroup]][3]);
                                entities[groupSpawnedEntity[currentGroup]][21] = entities[groupSpawnedEntity[currentGroup]][2];
                                entities[groupSpawnedEntity[currentGroup]][22] = entities[groupSpawnedEntity[currentGroup]][3];
                                entities[groupSpawnedEntity[currentGroup]][23] = entities[groupSpawnedEntity[currentGroup]][16];
                                // A kind 0 member chases at once in state 4. Other kinds start as
                                // a sentry in state 2 (role 6) with animation 0 plus facing, or on
                                // patrol in state 1 (role 8) with animation 4 plus facing.
                                if (entities[groupSpawnedEntity[currentGroup]][0] == 0) {
                                    setStep(groupSpawnedEntity[currentGroup], 4);
                                    ((BaseCanvas) game).setAnimation(75 + groupSpawnedEntity[currentGroup], delayFor(groupSpawnedEntity[currentGroup]), 16 + entities[groupSpawnedEntity[currentGroup]][16] + zero());
                                    break stateSwitch;
                                }
                                if (entities[groupSpawnedEntity[currentGroup]][11] == 6) {
                                    setStep(groupSpawnedEntity[currentGroup], 2);
                                    ((BaseCanvas) game).setAnimation(75 + groupSpawnedEntity[currentGroup], delayFor(groupSpawnedEntity[currentGroup]), 0 + entities[groupSpawnedEntity[currentGroup]][16] + zero());
                                    break stateSwitch;
                                }
                                if (entities[groupSpawnedEntity[currentGroup]][11] == 8) {
                                    setStep(groupSpawnedEntity[currentGroup], 1);
                                    ((BaseCanvas) game).setAnimation(75 + groupSpawnedEntity[currentGroup], delayFor(groupSpawnedEntity[currentGroup]), 4 + entities[groupSpawnedEntity[currentGroup]][16] + zero());
                                }
                                break stateSwitch;
                            }
                            // -100 in column 4 of the group's attrs row marks the wave as
                            // finished.
                            attrs[damageData[currentGroup]][4] = -100;
                            // In stage 2, fireHeld is released only once the groups of attrs rows
                            // 4 and 5 have both finished.
                            if (game.stage == 2) {
                                if (attrs[4][4] == -100 && attrs[5][4] == -100) {
                                    game.fireHeld = false;
                                }
                                break stateSwitch;
                            }
                            // In stage 1, finishing the group of attrs row 0 sets the screen's
                            // target with setTarget(4, 15).
                            if (game.stage == 1 && damageData[currentGroup] == 0) {
                                game.setTarget(4, 15);
                            }
                            break stateSwitch;
                        }
                    // State 1 patrols the path. checkWaypoint advances to the next waypoint
                    // whenever the current one is reached, and then the enemy watches for the
                    // player.
                    case 1:
                        checkWaypoint(index);
                        // The player counts as spotted within 232 pixels if the enemy can shoot,
                        // no object crosses the line and the enemy is on screen. It also counts,
                        // outside the facing sector, within 60 pixels when both lines to the
                        // player are unblocked and no object is in the way.
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L && (canShoot(index) && !collidesWithEntity(index) && isOnScreen(index) || !game.isLineBlocked(entities[index][2],
                                entities[index][3], game.centerX, game.centerY, 4, 1) && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, (game.playerY >> 8) - 10, 4, 1)
                                && !canShoot(index) && !collidesWithEntity(index) && distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 60L)) {
                            // Kinds 1 to 8 go straight to the attack state 5. Kind 0 and the
                            // remaining kinds chase in state 4 with the give-up counter in column
                            // 1 cleared.
                            if (entities[index][0] >= 1 && entities[index][0] < 9) {
                                setStep(index, 5);
                                lastFrame[index] = -1;
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 0 + entities[index][16] + zero());
                            } else {
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + entities[index][16] + zero());
                                setStep(index, 4);
                                entities[index][1] = 0;
                            }
                            // The target becomes the player's pixel position, home becomes the
                            // current position, and column 23 keeps the current facing for the
                            // chase and a later return.
                            int toPlayerX = (game.playerX >> 8) - entities[index][2];
                            int toPlayerY = (game.playerY >> 8) - entities[index][3];
                            entities[index][24] = (short) (toPlayerX + entities[index][2]);
                            entities[index][25] = (short) (toPlayerY + entities[index][3]);
                            entities[index][21] = entities[index][2];
                            entities[index][22] = entities[index][3];
                            entities[index][23] = entities[index][16];
                        }
                        break stateSwitch;
                    // State 2 is a standing sentry.
                    case 2:
                        // Role 7 turns to the player and starts shooting through state 28 whenever
                        // it can shoot and is on screen. Otherwise it waits in state 2.
                        if (entities[index][11] == 7) {
                            if (canShoot(index) && isOnScreen(index)) {
                                // The angle is taken from 16 pixels left of the player. The facing
                                // branches cover angles from just above 0 up to 360, so an angle
                                // of exactly 0 leaves the facing unchanged.
                                entities[index][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8, entities[index][2], entities[index][3], 1);
                                if (entities[index][6] <= 135 && entities[index][6] > 45) {
                                    entities[index][16] = 0;
                                } else if (entities[index][6] > 135 && entities[index][6] <= 225) {
                                    entities[index][16] = 3;
                                } else if (entities[index][6] > 225 && entities[index][6] <= 315) {
                                    entities[index][16] = 2;
                                } else if (entities[index][6] > 315 && entities[index][6] <= 360 || entities[index][6] > 0 && entities[index][6] <= 45) {
                                    entities[index][16] = 1;
                                }
                                setStep(index, 28);
                                entities[index][24] = (short) ((game.playerX >> 8) - entities[index][2] + entities[index][2]);
                                entities[index][25] = (short) ((game.playerY >> 8) - entities[index][3] + entities[index][3]);
                                entities[index][1] = 0;
                            }
                            break stateSwitch;
                        }
                        // The same spotting test as in state 1, except that both branches also
                        // require the enemy to be on screen.
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L && (canShoot(index) && !collidesWithEntity(index) && isOnScreen(index) || !game.isLineBlocked(entities[index][2],
                                entities[index][3], game.centerX, game.centerY, 4, 1) && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, (game.playerY >> 8) - 10, 4, 1)
                                && !canShoot(index) && !collidesWithEntity(index) && distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 60L && isOnScreen(index))) {
                            int toPlayerX = (game.playerX >> 8) - entities[index][2];
                            int toPlayerY = (game.playerY >> 8) - entities[index][3];
                            entities[index][24] = (short) (toPlayerX + entities[index][2]);
                            entities[index][25] = (short) (toPlayerY + entities[index][3]);
                            entities[index][21] = entities[index][2];
                            entities[index][22] = entities[index][3];
                            entities[index][23] = entities[index][16];
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + entities[index][16] + zero());
                            setStep(index, 4);
                            entities[index][1] = 0;
                            // In stage 1 the sentry with id 7 also raises the alarm when it starts
                            // chasing.
                            if (game.stage == 1 && entities[index][17] == 7) {
                                game.triggerAlarm();
                            }
                        }
                        break stateSwitch;
                    // State 3 is a short sidestep. The enemy walks along its facing until the
                    // travel in column 10 reaches 50 pixels, then decides again.
                    case 3:
                        {
                            // Kind 0 decides again on every tick and ends up in state 4 through
                            // either call, so it spends at most one tick here. The checks below
                            // still run in that tick and may override the choice.
                            if (entities[index][0] == 0) {
                                if (canShoot(index) && !collidesWithEntity(index)) {
                                    resetIdleState(index);
                                } else {
                                    startChase(index);
                                }
                            }
                            // hasReached compares the travel with 50 in the sign of the facing. On
                            // arrival the enemy attacks in state 5 if it can see the player, and
                            // otherwise chases.
                            if (hasReached(index, 50)) {
                                if (canShoot(index) && !collidesWithEntity(index)) {
                                    setStep(index, 5);
                                    if (entities[index][0] == 0) {
                                        lastFrame[index] = -1;
                                    }
                                } else {
                                    startChase(index);
                                }
                                // Clearing the travel lets the next sidestep measure from zero.
                                entities[index][10] = 0;
                            }
                            boolean blockedAhead = false;
                            boolean touchingPlayer = false;
                            // Tests both leading-edge points for a blocked tile or a solid object.
                            if (isBlocked(entities[index][2] + attackLeftX[index], entities[index][3] + colorData[index]) || isBlocked(entities[index][2] + attackRightX[index], entities[index][3] + bottomOffsetY[index])
                                    || hitsSolid(entities[index][2] + attackLeftX[index], entities[index][3] + colorData[index], entities[index][2] + attackRightX[index], entities[index][3] + bottomOffsetY[index])) {
                                blockedAhead = true;
                            }
                            // Touching the player counts only in stage 1, while the screen's
                            // target is not in role 2, dirty2 is false and the previous state was
                            // not 3.
                            if (game.stage == 1 && entities[game.targetIndex][11] != 2 && !game.dirty2 && game.costTable[index] != 3 && overlapsPlayer(index)) {
                                touchingPlayer = true;
                            }
                            if (touchingPlayer) {
                                // Undoes this tick's move. Kind 0 then starts a straight walk;
                                // other kinds clear the travel and pick a new direction.
                                entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                                entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
                                if (entities[index][0] == 0) {
                                    startWalking(index);
                                } else {
                                    entities[index][10] = 0;
                                    returnToPatrol(index);
                                }
                            }
                            if (blockedAhead) {
                                // The back-off is one and a half deltas, (3 * dx) >> 1, since
                                // multiplication binds tighter than the shift. Example: dx 3 gives
                                // 9 >> 1 = 4 and dx -3 gives -9 >> 1 = -5, because the shift
                                // rounds down. Touching the player and a blocked edge can both
                                // apply in one tick.
                                entities[index][2] -= 3 * ((BaseCanvas) game).getDeltaX(0) >> 1;
                                entities[index][3] -= 3 * ((BaseCanvas) game).getDeltaY(0) >> 1;
                                returnToPatrol(index);
                            }
                            break stateSwitch;
                        }
                    // State 4 chases the player until it can attack, hits a wall, or gives up and
                    // heads home.
                    case 4:
                        {
                            boolean isOnTop = false;
                            long dist = 0;
                            // When facing2 is 1, the distance is measured to a point 16 pixels
                            // left of the player.
                            if (game.facing2 == 1) {
                                dist = distance(entities[index][2], entities[index][3], (game.playerX >> 8) - 16, game.playerY >> 8);
                            } else {
                                dist = distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8);
                            }
                            // The chase goes on instead of an attack if any of these holds. The
                            // screen's target is in role 2 with dirty2 set. The line from the
                            // enemy is blocked (to the player's x for kind 0, to centerX for other
                            // kinds, both 10 pixels above the player). An object crosses the line.
                            // The player is beyond attackRange. The player is dead or in state 11
                            // or 12.
                            if (game.dirty2 && entities[game.targetIndex][11] == 2 || (entities[index][0] == 0
                                    || game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, (game.playerY >> 8) - 10, 4, 1))
                                    && (entities[index][0] != 0 || game.isLineBlocked(entities[index][2], entities[index][3], game.playerX >> 8, (game.playerY >> 8) - 10, 4, 1))
                                    || collidesWithEntity(index) || dist > attackRange(index) || game.health <= 0 || game.state == 11 || game.state == 12) {
                                // isOnTop is set when the leading edge runs into a wall.
                                if (isBlocked(entities[index][2] + attackLeftX[index], entities[index][3] + colorData[index]) || isBlocked(entities[index][2] + attackRightX[index], entities[index][3] + bottomOffsetY[index])
                                        || hitsSolid(entities[index][2] + attackLeftX[index], entities[index][3] + colorData[index], entities[index][2] + attackRightX[index], entities[index][3] + bottomOffsetY[index])) {
                                    isOnTop = true;
                                }
                                if (isOnTop) {
                                    // Records the blocked points in columns 12 to 15, so state 7
                                    // can tell when the enemy has passed the obstacle, then backs
                                    // off by one and a half deltas.
                                    entities[index][12] = (short) (entities[index][2] + attackLeftX[index]);
                                    entities[index][13] = (short) (entities[index][3] + colorData[index]);
                                    entities[index][14] = (short) (entities[index][2] + attackRightX[index]);
                                    entities[index][15] = (short) (entities[index][3] + bottomOffsetY[index]);
                                    entities[index][2] -= 3 * ((BaseCanvas) game).getDeltaX(0) >> 1;
                                    entities[index][3] -= 3 * ((BaseCanvas) game).getDeltaY(0) >> 1;
                                    // The screen's target, when held in role 2 with dirty2 set,
                                    // stays in state 4 after backing off.
                                    if (game.dirty2 && index == game.targetIndex && entities[game.targetIndex][11] == 2) {
                                        break stateSwitch;
                                    }
                                    setStep(index, 7);
                                    // Flag 0 makes turnToward pick one of the walk animations 4 to
                                    // 7 for the new facing.
                                    turnToward(index, game.playerX >> 8, game.playerY >> 8, entities[index][2], entities[index][3], (byte) 0);
                                    break stateSwitch;
                                }
                                // updateState may already start an attack or turn the enemy. The
                                // target is set to the player position afterwards in either case.
                                updateState(index);
                                entities[index][24] = (short) ((game.playerX >> 8) - entities[index][2] + entities[index][2]);
                                entities[index][25] = (short) ((game.playerY >> 8) - entities[index][3] + entities[index][3]);
                                // While both lines to the player are blocked, or an object is in
                                // the way, column 1 counts ticks. At 1000 the enemy gives up and
                                // heads home through state 6, with columns 26 and 27 set to the
                                // home point, and the counter restarts.
                                if (game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, game.centerY, 4, 1)
                                        && game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, (game.playerY >> 8) - 10, 4, 1) || collidesWithEntity(index)) {
                                    entities[index][1]++;
                                    if (entities[index][1] >= 1000) {
                                        setStep(index, 6);
                                        int toHomeX = entities[index][21] - entities[index][2];
                                        int toHomeY = entities[index][22] - entities[index][3];
                                        entities[index][26] = (short) (toHomeX + entities[index][2]);
                                        entities[index][27] = (short) (toHomeY + entities[index][3]);
                                        setupReturnPath(index);
                                        entities[index][1] = 0;
                                    }
                                }
                                break stateSwitch;
                            }
                            // None of the chase conditions holds, so the player is in range with a
                            // clear line and the enemy attacks.
                            startAttack(index);
                            break stateSwitch;
                        }
                    // State 5 is the attack, handled separately for each kind.
                    case 5:
                        switch (entities[index][0]) {
                            case 0:
                                {
                                    currentFrame[index] = ((BaseCanvas) game).getEntityState(75 + index);
                                    if (currentFrame[index] != lastFrame[index]) {
                                        lastFrame[index] = currentFrame[index];
                                    }
                                    // The attack box of the current animation frame (x, y, width,
                                    // height) is made absolute by adding the enemy position. A
                                    // frame with zero width or height deals no damage.
                                    short[] pose = new short[5];
                                    ((BaseCanvas) game).readEntityBox(pose, 75 + index, 0);
                                    pose[0] += entities[index][2];
                                    pose[1] += entities[index][3];
                                    if (game.facing2 == 1) {
                                        // The player's hit area is 35 by 30 pixels, starting 16
                                        // pixels left of and 50 above the player position. Damage
                                        // 15 is dealt unless the player is in state 3 or 4 or
                                        // facingRight is set. Both facing2 branches make the same
                                        // test.
                                        if (pose[2] > 0 && pose[3] > 0 && BaseCanvas.rectsOverlap(pose[0], pose[1], pose[2], pose[3], (game.playerX >> 8) - 16,
                                                (game.playerY >> 8) - 50, 35, 30) && game.state != 3 && game.state != 4 && !game.facingRight) {
                                            game.damagePlayer(15, index);
                                        }
                                    } else if (pose[2] > 0 && pose[3] > 0 && BaseCanvas.rectsOverlap(pose[0], pose[1], pose[2], pose[3],
                                            (game.playerX >> 8) - 16, (game.playerY >> 8) - 50, 35, 30) && game.state != 3 && game.state != 4
                                            && !game.facingRight) {
                                        game.damagePlayer(15, index);
                                    }
                                    // Once the attack animation has run its full time, the enemy
                                    // probes up to 24 pixels along its body points. It avoids an
                                    // obstacle if one is found, and otherwise walks on.
                                    if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                                        if (entities[index][16] == 0) {
                                            boolean shouldTurn = false;
                                            // The step is tileBits >> 1. With tileBits 8 the loop
                                            // probes offsets 0, 4, 8 and so on up to 24, seven
                                            // positions, and stops at the first hit. For facing 0
                                            // the offset is added to y.
                                            for (int step = 0; step <= 24; step += game.tileBits >> 1) {
                                                if (isBlocked(entities[index][2] + frameE[index], entities[index][3] + step) || isBlocked(entities[index][2] + effectData[index], entities[index][3] + step)
                                                        || hitsSolid(entities[index][2] + frameE[index], entities[index][3] + step, entities[index][2] + effectData[index], entities[index][3] + step)) {
                                                    shouldTurn = true;
                                                    break;
                                                }
                                            }
                                            if (shouldTurn) {
                                                avoidObstacle(index);
                                            } else {
                                                startWalking(index);
                                            }
                                        } else if (entities[index][16] == 1) {
                                            // Facing 1 probes to the left of the enemy,
                                            // subtracting the offset from x.
                                            boolean shouldTurn = false;
                                            for (int step = 0; step <= 24; step += game.tileBits >> 1) {
                                                if (isBlocked(entities[index][2] - step, entities[index][3] + aimBuf[index]) || isBlocked(entities[index][2] - step, entities[index][3] + frameH[index])
                                                        || hitsSolid(entities[index][2] - step, entities[index][3] + aimBuf[index], entities[index][2] - step, entities[index][3] + frameH[index])) {
                                                    shouldTurn = true;
                                                    break;
                                                }
                                            }
                                            if (shouldTurn) {
                                                avoidObstacle(index);
                                            } else {
                                                startWalking(index);
                                            }
                                        } else if (entities[index][16] == 2) {
                                            // Facing 2 subtracts the offset from y.
                                            boolean shouldTurn = false;
                                            for (int step = 0; step <= 24; step += game.tileBits >> 1) {
                                                if (isBlocked(entities[index][2] + frameE[index], entities[index][3] - step) || isBlocked(entities[index][2] + effectData[index], entities[index][3] - step)
                                                        || hitsSolid(entities[index][2] + frameE[index], entities[index][3] - step, entities[index][2] + effectData[index], entities[index][3] - step)) {
                                                    shouldTurn = true;
                                                    break;
                                                }
                                            }
                                            if (shouldTurn) {
                                                avoidObstacle(index);
                                            } else {
                                                startWalking(index);
                                            }
                                        } else if (entities[index][16] == 3) {
                                            // Facing 3 adds the offset to x.
                                            boolean shouldTurn = false;
                                            for (int step = 0; step <= 24; step += game.tileBits >> 1) {
                                                if (isBlocked(entities[index][2] + step, entities[index][3] + aimBuf[index]) || isBlocked(entities[index][2] + step, entities[index][3] + frameH[index])
                                                        || hitsSolid(entities[index][2] + step, entities[index][3] + aimBuf[index], entities[index][2] + step, entities[index][3] + frameH[index])) {
                                                    shouldTurn = true;
                                                    break;
                                                }
                                            }
                                            if (shouldTurn) {
                                                avoidObstacle(index);
                                            } else {
                                                startWalking(index);
                                            }
                                        }
                                    }
                                    break stateSwitch;
                                }
                            // Kinds 1 and 7 move on to pursue, which attacks again when in range
                            // or winds up a shot in state 24. Their target becomes the player
                            // position.
                            case 1:
                            case 7:
                                pursue(index);
                                entities[index][1] = 0;
                                entities[index][24] = (short) ((game.playerX >> 8) - entities[index][2] + entities[index][2]);
                                entities[index][25] = (short) ((game.playerY >> 8) - entities[index][3] + entities[index][3]);
                                entities[index][1] = 0;
                                break stateSwitch;
                            // Kind 8 switches to the shooting state 28. Any other kind stays in
                            // state 5 without a change.
                            case 8:
                                setStep(index, 28);
                                entities[index][24] = (short) ((game.playerX >> 8) - entities[index][2] + entities[index][2]);
                                entities[index][25] = (short) ((game.playerY >> 8) - entities[index][3] + entities[index][3]);
                                entities[index][1] = 0;
                                break stateSwitch;
                            default:
                                break stateSwitch;
                        }
                    // State 6 walks back toward home, the point in columns 21 and 22.
                    case 6:
                        // On hitting a wall, the blocked points go to columns 28 to 31, the enemy
                        // backs off, and state 9 takes over until the way is clear.
                        if (isBlocked(entities[index][2] + attackLeftX[index], entities[index][3] + colorData[index]) || isBlocked(entities[index][2] + attackRightX[index], entities[index][3] + bottomOffsetY[index])
                                || hitsSolid(entities[index][2] + attackLeftX[index], entities[index][3] + colorData[index], entities[index][2] + attackRightX[index], entities[index][3] + bottomOffsetY[index])) {
                            entities[index][28] = (short) (entities[index][2] + attackLeftX[index]);
                            entities[index][29] = (short) (entities[index][3] + colorData[index]);
                            entities[index][30] = (short) (entities[index][2] + attackRightX[index]);
                            entities[index][31] = (short) (entities[index][3] + bottomOffsetY[index]);
                            if (entities[index][0] == 0) {
                                // Kind 0 backs off by 4 * (dx >> 1) and other kinds by 3 * (dx >>
                                // 1). Here the shift comes first, so dx 5 gives 8 and 6
                                // respectively.
                                entities[index][2] -= 4 * (((BaseCanvas) game).getDeltaX(0) >> 1);
                                entities[index][3] -= 4 * (((BaseCanvas) game).getDeltaY(0) >> 1);
                            } else {
                                entities[index][2] -= 3 * (((BaseCanvas) game).getDeltaX(0) >> 1);
                                entities[index][3] -= 3 * (((BaseCanvas) game).getDeltaY(0) >> 1);
                            }
                            setStep(index, 9);
                            // canPathHome is true when, at some probe offset, both the horizontal
                            // and the vertical probes toward home are blocked. In that case
                            // setupReturnPath tries all four directions; otherwise the enemy turns
                            // onto the other axis toward home.
                            if (canPathHome(index)) {
                                setupReturnPath(index);
                            } else {
                                turnToward(index, entities[index][21], entities[index][22], entities[index][2], entities[index][3], (byte) 0);
                            }
                        }
                        // Spotting the player on the way home ends the return and resumes the
                        // chase.
                        if (canShoot(index) && !collidesWithEntity(index) || !canShoot(index) && distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 60L
                                && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, game.centerY, 4, 1)
                                && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, (game.playerY >> 8) - 10, 4, 1) && !collidesWithEntity(index)) {
                            int toPlayerX = (game.playerX >> 8) - entities[index][2];
                            int toPlayerY = (game.playerY >> 8) - entities[index][3];
                            entities[index][24] = (short) (toPlayerX + entities[index][2]);
                            entities[index][25] = (short) (toPlayerY + entities[index][3]);
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + entities[index][16] + zero());
                            setStep(index, 4);
                            entities[index][1] = 0;
                        }
                        break stateSwitch;
                    // State 7 follows a chase that hit a wall. The enemy keeps trying to reach or
                    // attack the player, while columns 12 to 15 mark the obstacle it hit.
                    case 7:
                        {
                            int toPlayerX = (game.playerX >> 8) - entities[index][2];
                            int toPlayerY = (game.playerY >> 8) - entities[index][3];
                            entities[index][24] = (short) (toPlayerX + entities[index][2]);
                            entities[index][25] = (short) (toPlayerY + entities[index][3]);
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                if (canShoot(index) && !collidesWithEntity(index)) {
                                    entities[index][1] = 0;
                                    if (entities[index][0] != 8) {
                                        // Kind 0 attacks within attackRange, and any positive kind
                                        // within 35 pixels.
                                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= attackRange(index) && entities[index][0] == 0
                                                || distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 35L && entities[index][0] > 0) {
                                            startAttack(index);
                                            break stateSwitch;
                                        }
                                        // Positive kinds that are on screen pursue. Kind 0, and
                                        // enemies off screen, chase in state 4 with the run
                                        // animation.
                                        if (entities[index][0] > 0 && isOnScreen(index)) {
                                            pursue(index);
                                        } else {
                                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + entities[index][16] + zero());
                                            setStep(index, 4);
                                        }
                                    } else {
                                        int offsetX = (game.playerX >> 8) - entities[index][2];
                                        int offsetY = (game.playerY >> 8) - entities[index][3];
                                        entities[index][24] = (short) (offsetX + entities[index][2]);
                                        entities[index][25] = (short) (offsetY + entities[index][3]);
                                        ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + entities[index][16] + zero());
                                        setStep(index, 4);
                                    }
                                }
                            } else if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 60L
                                    && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, game.centerY + 5, 4, 1)
                                    && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, (game.playerY >> 8) - 10, 4, 1) && !collidesWithEntity(index)) {
                                int offsetX = (game.playerX >> 8) - entities[index][2];
                                int offsetY = (game.playerY >> 8) - entities[index][3];
                                entities[index][24] = (short) (offsetX + entities[index][2]);
                                entities[index][25] = (short) (offsetY + entities[index][3]);
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + entities[index][16] + zero());
                                setStep(index, 4);
                                entities[index][1] = 0;
                            } else if (++entities[index][1] >= 1000) {
                                setStep(index, 6);
                                int offsetX = entities[index][21] - entities[index][2];
                                int offsetY = entities[index][22] - entities[index][3];
                                entities[index][26] = (short) (offsetX + entities[index][2]);
                                entities[index][27] = (short) (offsetY + entities[index][3]);
                                setupReturnPath(index);
                                entities[index][1] = 0;
                            }
                            // Goes on when either the leading edge or the stored blocked points
                            // are clear. When both are blocked, the enemy gives up and goes home
                            // below.
                            if (!isBlocked(entities[index][2] + attackLeftX[index], entities[index][3] + colorData[index]) && !isBlocked(entities[index][2] + attackRightX[index], entities[index][3] + bottomOffsetY[index])
                                    && !hitsSolid(entities[index][2] + attackLeftX[index], entities[index][3] + colorData[index], entities[index][2] + attackRightX[index], entities[index][3] + bottomOffsetY[index])
                                    || !isBlocked(entities[index][12], entities[index][13]) && !isBlocked(entities[index][14], entities[index][15])
                                    && !hitsSolid(entities[index][12], entities[index][13], entities[index][14], entities[index][15])) {
                                // Both clear means the obstacle is behind. The stored points are
                                // forgotten, and the enemy faces the player with the run
                                // animations (flag 1) and chases.
                                if (!isBlocked(entities[index][2] + attackLeftX[index], entities[index][3] + colorData[index]) && !isBlocked(entities[index][2] + attackRightX[index], entities[index][3] + bottomOffsetY[index])
                                        && !hitsSolid(entities[index][2] + attackLeftX[index], entities[index][3] + colorData[index], entities[index][2] + attackRightX[index], entities[index][3] + bottomOffsetY[index])) {
                                    if (!isBlocked(entities[index][12], entities[index][13]) && !isBlocked(entities[index][14], entities[index][15])
                                            && !hitsSolid(entities[index][12], entities[index][13], entities[index][14], entities[index][15])) {
                                        entities[index][12] = 0;
                                        entities[index][13] = 0;
                                        entities[index][14] = 0;
                                        entities[index][15] = 0;
                                        int offsetX = (game.playerX >> 8) - entities[index][2];
                                        int offsetY = (game.playerY >> 8) - entities[index][3];
                                        entities[index][24] = (short) (offsetX + entities[index][2]);
                                        entities[index][25] = (short) (offsetY + entities[index][3]);
                                        turnToward(index, game.playerX >> 8, game.playerY >> 8, entities[index][2], entities[index][3], (byte) 1);
                                        setStep(index, 4);
                                        break stateSwitch;
                                    }
                                } else {
                                    entities[index][12] = (short) (entities[index][2] + attackLeftX[index]);
                                    entities[index][13] = (short) (entities[index][3] + colorData[index]);
                                    entities[index][14] = (short) (entities[index][2] + attackRightX[index]);
                                    entities[index][15] = (short) (entities[index][3] + bottomOffsetY[index]);
                                    entities[index][2] -= 3 * (((BaseCanvas) game).getDeltaX(0) >> 1);
                                    entities[index][3] -= 3 * (((BaseCanvas) game).getDeltaY(0) >> 1);
                                    setStep(index, 7);
                                    turnToward(index, game.playerX >> 8, game.playerY >> 8, entities[index][2], entities[index][3], (byte) 0);
                                }
                                // The angle to the player, or to 16 pixels left of the player when
                                // facing2 is 1, picks the attack facing.
                                if (game.facing2 == 1) {
                                    entities[index][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8, entities[index][2], entities[index][3], 1);
                                } else {
                                    entities[index][6] = (short) GameScreen.angleBetween(game.playerX >> 8, game.playerY >> 8, entities[index][2], entities[index][3], 1);
                                }
                                // Within attackRange, with the player alive, the enemy attacks in
                                // state 5. The attack frame comes from the angle sector: facing 0
                                // and frame 28 for 45 to 135, facing 3 and 31 for 135 to 225,
                                // facing 2 and 30 for 225 to 315, and facing 1 and 29 for the
                                // rest.
                                if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= attackRange(index) && game.health > 0) {
                                    int attackFrame = -1;
                                    setStep(index, 5);
                                    if (entities[index][0] == 0) {
                                        lastFrame[index] = -1;
                                    }
                                    if (entities[index][6] <= 135 && entities[index][6] > 45) {
                                        entities[index][16] = 0;
                                        attackFrame = 28 + zero();
                                    } else if (entities[index][6] <= 225 && entities[index][6] > 135) {
                                        entities[index][16] = 3;
                                        attackFrame = 31 + zero();
                                    } else if (entities[index][6] <= 315 && entities[index][6] > 225) {
                                        entities[index][16] = 2;
                                        attackFrame = 30 + zero();
                                    } else if (entities[index][6] <= 45 && entities[index][6] >= 0 || entities[index][6] > 315 && entities[index][6] <= 360) {
                                        entities[index][16] = 1;
                                        attackFrame = 29 + zero();
                                    }
                                    ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), attackFrame);
                                    break stateSwitch;
                                }
                                // Otherwise kind 0 with clear lines may lunge. tryAttack succeeds
                                // between attackRange and 75 pixels, and state 10 then carries out
                                // the lunge.
                                if (entities[index][0] == 0 && (game.facing2 == 1 && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, game.centerY, 4, 1)
                                        && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, (game.playerY >> 8) - 10, 4, 1) && !collidesWithEntity(index) || game.facing2 != 1
                                        && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, game.centerY, 4, 1)
                                        && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, (game.playerY >> 8) - 10, 4, 1) && !collidesWithEntity(index)) && game.health > 0
                                        && tryAttack(index)) {
                                    lastFrame[index] = -1;
                                    setStep(index, 10);
                                }
                                break stateSwitch;
                            }
                            // Both the leading edge and the stored spot are blocked. The enemy
                            // forgets the stored points, aims at home, backs off and takes the
                            // return path in state 6.
                            int toHomeX = entities[index][21] - entities[index][2];
                            int toHomeY = entities[index][22] - entities[index][3];
                            entities[index][12] = 0;
                            entities[index][13] = 0;
                            entities[index][14] = 0;
                            entities[index][15] = 0;
                            entities[index][26] = (short) (toHomeX + entities[index][2]);
                            entities[index][27] = (short) (toHomeY + entities[index][3]);
                            entities[index][1] = 0;
                            entities[index][2] -= 3 * (((BaseCanvas) game).getDeltaX(0) >> 1);
                            entities[index][3] -= 3 * (((BaseCanvas) game).getDeltaY(0) >> 1);
                            setupReturnPath(index);
                            setStep(index, 6);
                            break stateSwitch;
                        }
                    // State 8 plays a reaction animation and decides what comes next when it ends.
                    case 8:
                        currentFrame[index] = ((BaseCanvas) game).getEntityState(75 + index);
                        if (currentFrame[index] != lastFrame[index]) {
                            // Frame 0 starts the same effect as in state 0, in slot 128 plus the
                            // index.
                            if (currentFrame[index] == 0) {
                                ((BaseCanvas) game).setAnimation(128 + index, 9217, 22);
                                game.setSlotFields(37, entities[index][2] << 8, entities[index][3] << 8, 128 + index, index, 22);
                            }
                            lastFrame[index] = currentFrame[index];
                        }
                        if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                            // Role 7 either starts shooting (scriptedMode 0) or goes on with the
                            // scripted walk.
                            if (entities[index][11] == 7) {
                                if (scriptedMode == 0) {
                                    entities[index][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8, entities[index][2], entities[index][3], 1);
                                    if (entities[index][6] <= 135 && entities[index][6] > 45) {
                                        entities[index][16] = 0;
                                    } else if (entities[index][6] > 135 && entities[index][6] <= 225) {
                                        entities[index][16] = 3;
                                    } else if (entities[index][6] > 225 && entities[index][6] <= 315) {
                                        entities[index][16] = 2;
                                    } else if (entities[index][6] > 315 && entities[index][6] <= 360 || entities[index][6] > 0 && entities[index][6] <= 45) {
                                        entities[index][16] = 1;
                                    }
                                    setStep(index, 28);
                                    entities[index][24] = (short) ((game.playerX >> 8) - entities[index][2] + entities[index][2]);
                                    entities[index][25] = (short) ((game.playerY >> 8) - entities[index][3] + entities[index][3]);
                                    entities[index][1] = 0;
                                } else if (entities[index][12] == -11 && Math.abs(entities[index][10]) < walkDistance) {
                                    entities[index][4] = 36;
                                    entities[index][16] = 0;
                                    ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + zero() + entities[index][16]);
                                } else if (entities[index][12] == -11 && Math.abs(entities[index][10]) >= walkDistance) {
                                    entities[index][12] = -12;
                                    entities[index][16] = 3;
                                    entities[index][4] = 36;
                                    ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + zero() + entities[index][16]);
                                    entities[index][10] = 0;
                                } else if (entities[index][12] == -12) {
                                    entities[index][4] = 36;
                                    entities[index][16] = 3;
                                    ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + zero() + entities[index][16]);
                                }
                            } else {
                                // Other roles attack if canAttack's test passes; kind 8 picks a
                                // new direction; the rest chase facing the player.
                                long dist = 0;
                                if (game.facing2 == 1) {
                                    dist = distance(entities[index][2], entities[index][3], (game.playerX >> 8) - 16, game.playerY >> 8);
                                } else {
                                    dist = distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8);
                                }
                                // The same test as canAttack: a clear line (to the player for kind
                                // 0, to centerX for others), no object in the way, distance within
                                // range, and the player alive.
                                if ((entities[index][0] != 0 && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, (game.playerY >> 8) - 10, 4, 1)
                                        || entities[index][0] == 0 && !game.isLineBlocked(entities[index][2], entities[index][3], game.playerX >> 8, (game.playerY >> 8) - 10, 4, 1))
                                        && !collidesWithEntity(index) && dist <= attackRange(index) && game.health > 0) {
                                    startAttack(index);
                                } else if (entities[index][0] == 8) {
                                    entities[index][10] = 0;
                                    returnToPatrol(index);
                                } else {
                                    setStep(index, 4);
                                    int toPlayerX = (game.playerX >> 8) - entities[index][2];
                                    int toPlayerY = (game.playerY >> 8) - entities[index][3];
                                    entities[index][24] = (short) (toPlayerX + entities[index][2]);
                                    entities[index][25] = (short) (toPlayerY + entities[index][3]);
                                    turnToward(index, game.playerX >> 8, game.playerY >> 8, entities[index][2], entities[index][3], (byte) 1);
                                }
                            }
                        }
                        break stateSwitch;
                    // State 9 slides along an obstacle met on the way home, with the blocked
                    // points held in columns 28 to 31.
                    case 9:
                        {
                            int toHomeX = entities[index][21] - entities[index][2];
                            int toHomeY = entities[index][22] - entities[index][3];
                            entities[index][26] = (short) (toHomeX + entities[index][2]);
                            entities[index][27] = (short) (toHomeY + entities[index][3]);
                            // Spotting the player ends the return and resumes the chase.
                            if (canShoot(index) && !collidesWithEntity(index) || !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, game.centerY, 4, 1)
                                    && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, (game.playerY >> 8) - 10, 4, 1) && !canShoot(index) && !collidesWithEntity(index)
                                    && distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 60L) {
                                int toPlayerX = (game.playerX >> 8) - entities[index][2];
                                int toPlayerY = (game.playerY >> 8) - entities[index][3];
                                entities[index][24] = (short) (toPlayerX + entities[index][2]);
                                entities[index][25] = (short) (toPlayerY + entities[index][3]);
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + entities[index][16] + zero());
                                setStep(index, 4);
                                entities[index][1] = 0;
                                break stateSwitch;
                            }
                            // With the leading edge clear, the enemy waits for the stored spot to
                            // clear too. It then forgets the points, turns toward home and resumes
                            // state 6.
                            if (!isBlocked(entities[index][2] + attackLeftX[index], entities[index][3] + colorData[index]) && !isBlocked(entities[index][2] + attackRightX[index], entities[index][3] + bottomOffsetY[index])
                                    && !hitsSolid(entities[index][2] + attackLeftX[index], entities[index][3] + colorData[index], entities[index][2] + attackRightX[index], entities[index][3] + bottomOffsetY[index])) {
                                if (!isBlocked(entities[index][28], entities[index][29]) && !isBlocked(entities[index][30], entities[index][31])
                                        && !hitsSolid(entities[index][28], entities[index][29], entities[index][30], entities[index][31])) {
                                    entities[index][28] = 0;
                                    entities[index][29] = 0;
                                    entities[index][30] = 0;
                                    entities[index][31] = 0;
                                    turnToward(index, entities[index][21], entities[index][22], entities[index][2], entities[index][3], (byte) 0);
                                    setStep(index, 6);
                                }
                                break stateSwitch;
                            }
                            // Blocked again: the enemy records the new points, backs off (four
                            // half-deltas for kind 0, three for others) and chooses a path again.
                            entities[index][28] = (short) (entities[index][2] + attackLeftX[index]);
                            entities[index][29] = (short) (entities[index][3] + colorData[index]);
                            entities[index][30] = (short) (entities[index][2] + attackRightX[index]);
                            entities[index][31] = (short) (entities[index][3] + bottomOffsetY[index]);
                            if (entities[index][0] == 0) {
                                entities[index][2] -= 4 * (((BaseCanvas) game).getDeltaX(0) >> 1);
                                entities[index][3] -= 4 * (((BaseCanvas) game).getDeltaY(0) >> 1);
                            } else {
                                entities[index][2] -= 3 * (((BaseCanvas) game).getDeltaX(0) >> 1);
                                entities[index][3] -= 3 * (((BaseCanvas) game).getDeltaY(0) >> 1);
                            }
                            if (canPathHome(index)) {
                                setupReturnPath(index);
                            } else {
                                turnToward(index, entities[index][21], entities[index][22], entities[index][2], entities[index][3], (byte) 0);
                            }
                            setStep(index, 9);
                            break stateSwitch;
                        }
                    // State 10 is kind 0's lunge, started by tryAttack.
                    case 10:
                        {
                            short[] pose = new short[5];
                            ((BaseCanvas) game).readEntityBox(pose, 75 + index, 0);
                            pose[0] += entities[index][2];
                            pose[1] += entities[index][3];
                            if (game.facing2 == 1) {
                                if (pose[2] > 0 && pose[3] > 0
                                        && BaseCanvas.rectsOverlap(pose[0], pose[1], pose[2], pose[3], (game.playerX >> 8) - 16, (game.playerY >> 8) - 50, 35, 30)
                                        && game.state != 3 && !game.facingRight && game.state != 4) {
                                    game.damagePlayer(15, index);
                                }
                            } else if (pose[2] > 0 && pose[3] > 0
                                    && BaseCanvas.rectsOverlap(pose[0], pose[1], pose[2], pose[3], (game.playerX >> 8) - 16, (game.playerY >> 8) - 50, 35, 30)
                                    && game.state != 3 && game.state != 4 && !game.facingRight) {
                                game.damagePlayer(15, index);
                            }
                            // On each change into frames 0 to 3, the enemy moves by sinScaled and
                            // cosScaled of column 10 along the angle in column 6. Column 10 comes
                            // from tryAttack: 60 pixels at 0 degrees gives (60 - 8) / 5 = 10.
                            currentFrame[index] = ((BaseCanvas) game).getEntityState(75 + index);
                            if (currentFrame[index] != lastFrame[index]) {
                                if (currentFrame[index] < 4) {
                                    entities[index][2] += GameScreen.sinScaled(entities[index][10], entities[index][6]);
                                    entities[index][3] += GameScreen.cosScaled(entities[index][10], entities[index][6]);
                                }
                                lastFrame[index] = currentFrame[index];
                            }
                            // When the lunge animation ends, the enemy recovers in state 11 with
                            // animation 44 plus its facing.
                            if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                                setStep(index, 11);
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 44 + entities[index][16] + zero());
                            }
                            break stateSwitch;
                        }
                    // State 11 is the pause after a lunge. Once the timer reaches 60, a roll of 1
                    // attacks again; otherwise the enemy probes ahead and either avoids an
                    // obstacle or walks on.
                    case 11:
                        if (entities[index][16] == 0) {
                            if (((BaseCanvas) game).getEntityTimer(75 + index) >= 60) {
                                int roll;
                                if ((roll = game.randomRange(1, 2)) == 1) {
                                    startAttack(index);
                                } else {
                                    boolean shouldTurn = false;
                                    for (int step = 0; step <= 24; step += game.tileBits >> 1) {
                                        if (isBlocked(entities[index][2] + frameE[index], entities[index][3] + step) || isBlocked(entities[index][2] + effectData[index], entities[index][3] + step)
                                                || hitsSolid(entities[index][2] + frameE[index], entities[index][3] + step, entities[index][2] + effectData[index], entities[index][3] + step)) {
                                            shouldTurn = true;
                                            break;
                                        }
                                    }
                                    if (shouldTurn) {
                                        avoidObstacle(index);
                                    } else {
                                        startWalking(index);
                                    }
                                }
                            }
                            break stateSwitch;
                        }
                        // For facing 2 the probe applies only to kind 0, so other kinds always
                        // walk on.
                        if (entities[index][16] == 2) {
                            if (((BaseCanvas) game).getEntityTimer(75 + index) >= 60) {
                                int roll;
                                if ((roll = game.randomRange(1, 2)) == 1) {
                                    startAttack(index);
                                } else {
                                    boolean shouldTurn = false;
                                    for (int step = 0; step <= 24; step += game.tileBits >> 1) {
                                        if (entities[index][0] == 0 && (isBlocked(entities[index][2] + frameE[index], entities[index][3] - step + aimBuf[index])
                                                || isBlocked(entities[index][2] + effectData[index], entities[index][3] - step + frameH[index]) || hitsSolid(entities[index][2] + frameE[index],
                                                entities[index][3] - step + aimBuf[index], entities[index][2] + effectData[index], entities[index][3] - step + frameH[index]))) {
                                            shouldTurn = true;
                                            break;
                                        }
                                    }
                                    if (shouldTurn) {
                                        avoidObstacle(index);
                                    } else {
                                        startWalking(index);
                                    }
                                }
                            }
                            break stateSwitch;
                        }
                        // Facing 3 shifts the enemy 17 pixels toward larger x before attacking or
                        // walking, but not before avoiding an obstacle.
                        if (entities[index][16] == 3) {
                            if (((BaseCanvas) game).getEntityTimer(75 + index) >= 60) {
                                int roll;
                                if ((roll = game.randomRange(1, 2)) == 1) {
                                    entities[index][2] += 17;
                                    startAttack(index);
                                } else {
                                    boolean shouldTurn = false;
                                    for (int step = 0; step <= 24; step += game.tileBits >> 1) {
                                        if (isBlocked(entities[index][2] + step + frameE[index], entities[index][3] + aimBuf[index])
                                                || isBlocked(entities[index][2] + step + effectData[index], entities[index][3] + frameH[index]) || hitsSolid(entities[index][2] + step + frameE[index],
                                                entities[index][3] + aimBuf[index], entities[index][2] + step + effectData[index], entities[index][3] + frameH[index])) {
                                            shouldTurn = true;
                                            break;
                                        }
                                    }
                                    if (shouldTurn) {
                                        avoidObstacle(index);
                                    } else {
                                        entities[index][2] += 17;
                                        startWalking(index);
                                    }
                                }
                            }
                            break stateSwitch;
                        }
                        // Facing 1 probes to the left, subtracting the offset from x.
                        if (entities[index][16] == 1 && ((BaseCanvas) game).getEntityTimer(75 + index) >= 60) {
                            int roll;
                            if ((roll = game.randomRange(1, 2)) == 1) {
                                startAttack(index);
                            } else {
                                boolean shouldTurn = false;
                                for (int step = 0; step <= 24; step += game.tileBits >> 1) {
                                    if (isBlocked(entities[index][2] - step, entities[index][3] + aimBuf[index]) || isBlocked(entities[index][2] - step, entities[index][3] + frameH[index])
                                            || hitsSolid(entities[index][2] - step, entities[index][3] + aimBuf[index], entities[index][2] - step, entities[index][3] + frameH[index])) {
                                        shouldTurn = true;
                                        break;
                                    }
                                }
                                if (shouldTurn) {
                                    avoidObstacle(index);
                                } else {
                                    startWalking(index);
                                }
                            }
                        }
                        break stateSwitch;
                    // States 12 to 23 are the sidestep and straight-walk states, with each group
                    // tied to one facing; their handlers follow the main method.
                    case 12:
                    case 13:
                        updateWalkState(index);
                        break stateSwitch;
                    case 14:
                    case 15:
                        updateChaseState(index);
                        break stateSwitch;
                    case 16:
                    case 17:
                        updateStates16And17(index);
                        break stateSwitch;
                    case 18:
                    case 19:
                        updateStates18And19(index);
                        break stateSwitch;
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        updateAttackState(index);
                        break stateSwitch;
                    // State 24 is the shot wind-up of kinds 1 and 7, started by pursue.
                    case 24:
                        {
                            boolean shouldTurn = false;
                            int probeX1 = 0;
                            int probeY1 = 0;
                            int probeX2 = 0;
                            int probeY2 = 0;
                            // The probe points are two corners of a box from x to x + 37 and from
                            // y - 25 to y, chosen by facing.
                            if (entities[index][16] == 0) {
                                probeX1 = 0;
                                probeY1 = 0;
                                probeX2 = 37;
                                probeY2 = 0;
                            } else if (entities[index][16] == 1) {
                                probeX1 = 0;
                                probeY1 = 0;
                                probeX2 = 0;
                                probeY2 = -25;
                            } else if (entities[index][16] == 2) {
                                probeX1 = 0;
                                probeY1 = -25;
                                probeX2 = 37;
                                probeY2 = -25;
                            } else if (entities[index][16] == 3) {
                                probeX1 = 37;
                                probeY1 = 0;
                                probeX2 = 37;
                                probeY2 = -25;
                            }
                            if (isBlocked(entities[index][2] + probeX1, entities[index][3] + probeY1) || isBlocked(entities[index][2] + probeX2, entities[index][3] + probeY2)
                                    || hitsSolid(entities[index][2] + probeX1, entities[index][3] + probeY1, entities[index][2] + probeX2, entities[index][3] + probeY2)) {
                                shouldTurn = true;
                            }
                            if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                                // On animation frame 2 a shot is fired once. Column 1 then holds 1
                                // and stays at 1 when the wind-up ends.
                                if ((entities[index][0] == 1 || entities[index][0] == 7) && ((BaseCanvas) game).getEntityState(75 + index) == 2 && entities[index][1] == 0) {
                                    game.originX = game.playerX >> 8;
                                    game.originY = game.playerY >> 8;
                                    // The shot starts at the enemy position plus cornerOffsetD for
                                    // the facing. originX and originY are set to the player
                                    // position just before performAction.
                                    game.performAction(19, entities[index][2] + OffsetTable.cornerOffsetD[entities[index][16]][0], entities[index][3] + OffsetTable.cornerOffsetD[entities[index][16]][1], 2, index);
                                    entities[index][1] = 1;
                                }
                                if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                                    // If the box was blocked, the enemy moves 8 pixels in its
                                    // facing direction: facing 0 toward smaller y, 1 toward larger
                                    // x, 2 toward larger y, 3 toward smaller x.
                                    if (shouldTurn) {
                                        switch (entities[index][16]) {
                                            case 0:
                                                entities[index][3] -= 8;
                                                break;
                                            case 1:
                                                entities[index][2] += 8;
                                                break;
                                            case 2:
                                                entities[index][3] += 8;
                                                break;
                                            case 3:
                                                entities[index][2] -= 8;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    entities[index][1] = 1;
                                    int roll;
                                    // Rolls of 1 and 2 sidestep through avoidObstacle. Any other
                                    // roll clears the travel and picks a new direction with
                                    // returnToPatrol.
                                    if ((roll = game.randomRange(0, 3)) != 0 && roll != 3) {
                                        avoidObstacle(index);
                                    } else {
                                        entities[index][10] = 0;
                                        returnToPatrol(index);
                                    }
                                }
                                break stateSwitch;
                            }
                            // A player farther than 232 pixels ends the wind-up, and the enemy
                            // chases.
                            startChase(index);
                            break stateSwitch;
                        }
                    // State 26 is the melee attack of kinds 1 to 7, started by startAttack.
                    case 26:
                        {
                            boolean shouldTurn = false;
                            currentFrame[index] = ((BaseCanvas) game).getEntityState(75 + index);
                            if ((entities[index][0] == 1 || entities[index][0] == 7) && currentFrame[index] == 2 && currentFrame[index] != lastFrame[index]) {
                                lastFrame[index] = currentFrame[index];
                            }
                            int probeX1 = 0;
                            int probeY1 = 0;
                            int probeX2 = 0;
                            int probeY2 = 0;
                            if (entities[index][16] == 0) {
                                probeX1 = 0;
                                probeY1 = 0;
                                probeX2 = 37;
                                probeY2 = 0;
                            } else if (entities[index][16] == 1) {
                                probeX1 = 0;
                                probeY1 = 0;
                                probeX2 = 0;
                                probeY2 = -25;
                            } else if (entities[index][16] == 2) {
                                probeX1 = 0;
                                probeY1 = -25;
                                probeX2 = 37;
                                probeY2 = -25;
                            } else if (entities[index][16] == 3) {
                                probeX1 = 37;
                                probeY1 = 0;
                                probeX2 = 37;
                                probeY2 = -25;
                            }
                            // A blocked box moves the enemy 8 pixels in its facing direction and
                            // makes it pick a new direction at once. shouldTurn repeats the nudge
                            // if the animation also ends in the same tick.
                            if (isBlocked(entities[index][2] + probeX1, entities[index][3] + probeY1) || isBlocked(entities[index][2] + probeX2, entities[index][3] + probeY2)
                                    || hitsSolid(entities[index][2] + probeX1, entities[index][3] + probeY1, entities[index][2] + probeX2, entities[index][3] + probeY2)) {
                                switch (entities[index][16]) {
                                    case 0:
                                        entities[index][3] -= 8;
                                        break;
                                    case 1:
                                        entities[index][2] += 8;
                                        break;
                                    case 2:
                                        entities[index][3] += 8;
                                        break;
                                    case 3:
                                        entities[index][2] -= 8;
                                        break;
                                    default:
                                        break;
                                }
                                returnToPatrol(index);
                                entities[index][10] = 0;
                                shouldTurn = true;
                            }
                            // The same hit test as state 5, but for 10 damage.
                            short[] pose = new short[5];
                            ((BaseCanvas) game).readEntityBox(pose, 75 + index, 0);
                            pose[0] += entities[index][2];
                            pose[1] += entities[index][3];
                            if (game.facing2 == 1) {
                                if (pose[2] > 0 && pose[3] > 0
                                        && BaseCanvas.rectsOverlap(pose[0], pose[1], pose[2], pose[3], (game.playerX >> 8) - 16, (game.playerY >> 8) - 50, 35, 30)
                                        && game.state != 3 && game.state != 4 && !game.facingRight) {
                                    game.damagePlayer(10, index);
                                }
                            } else if (pose[2] > 0 && pose[3] > 0
                                    && BaseCanvas.rectsOverlap(pose[0], pose[1], pose[2], pose[3], (game.playerX >> 8) - 16, (game.playerY >> 8) - 50, 35, 30)
                                    && game.state != 3 && game.state != 4 && !game.facingRight) {
                                game.damagePlayer(10, index);
                            }
                            // When the animation ends, the enemy always picks a new direction,
                            // after a second nudge if it was blocked.
                            if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                                if (shouldTurn) {
                                    switch (entities[index][16]) {
                                        case 0:
                                            entities[index][3] -= 8;
                                            break;
                                        case 1:
                                            entities[index][2] += 8;
                                            break;
                                        case 2:
                                            entities[index][3] += 8;
                                            break;
                                        case 3:
                                            entities[index][2] -= 8;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                returnToPatrol(index);
                                entities[index][10] = 0;
                            }
                            break stateSwitch;
                        }
                    // In state 27, column 23 equal to 99 holds the enemy in a looping animation;
                    // otherwise the end of the animation decides by stage.
                    case 27:
                        {
                            if (entities[index][23] != 99) {
                                if (game.stage == 1) {
                                    // In stage 1, a negative column 36 restarts animation 36 plus
                                    // facing each time it ends, so the enemy stays here. Otherwise
                                    // the end of the animation leaves the switch with a plain
                                    // break, and the enemy chases.
                                    if (entities[index][36] < 0 && entities[index][4] != 8 && entities[index][4] != 0 && entities[index][4] != 32) {
                                        if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                                            setStep(index, 27);
                                            int frame = 36 + entities[index][16] + zero();
                                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), frame);
                                        }
                                        break stateSwitch;
                                    }
                                    if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                                        break;
                                    }
                                    break stateSwitch;
                                }
                                // In other stages, role 7 resumes shooting or the scripted walk as
                                // in state 8, and every other role chases.
                                if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                                    if (entities[index][11] == 7) {
                                        if (scriptedMode == 0) {
                                            entities[index][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8, entities[index][2], entities[index][3], 1);
                                            if (entities[index][6] <= 135 && entities[index][6] > 45) {
                                                entities[index][16] = 0;
                                            } else if (entities[index][6] > 135 && entities[index][6] <= 225) {
                                                entities[index][16] = 3;
                                            } else if (entities[index][6] > 225 && entities[index][6] <= 315) {
                                                entities[index][16] = 2;
                                            } else if (entities[index][6] > 315 && entities[index][6] <= 360 || entities[index][6] > 0 && entities[index][6] <= 45) {
                                                entities[index][16] = 1;
                                            }
                                            setStep(index, 28);
                                            entities[index][24] = (short) ((game.playerX >> 8) - entities[index][2] + entities[index][2]);
                                            entities[index][25] = (short) ((game.playerY >> 8) - entities[index][3] + entities[index][3]);
                                            entities[index][1] = 0;
                                        } else if (entities[index][12] == -11 && Math.abs(entities[index][10]) < walkDistance) {
                                            entities[index][4] = 36;
                                            entities[index][16] = 0;
                                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + zero() + entities[index][16]);
                                        } else if (entities[index][12] == -11 && Math.abs(entities[index][10]) >= walkDistance) {
                                            entities[index][12] = -12;
                                            entities[index][16] = 3;
                                            entities[index][4] = 36;
                                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + zero() + entities[index][16]);
                                            entities[index][10] = 0;
                                        } else if (entities[index][12] == -12) {
                                            entities[index][4] = 36;
                                            entities[index][16] = 3;
                                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + zero() + entities[index][16]);
                                        }
                                    } else {
                                        startChase(index);
                                    }
                                }
                                break stateSwitch;
                            }
                            // setStep runs on every tick here, so costTable also reads 27, which
                            // state 0 checks.
                            setStep(index, 27);
                            int frame = 36 + entities[index][16] + zero();
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), frame);
                            break stateSwitch;
                        }
                    // State 28 prepares a shot and moves on to state 29.
                    case 28:
                        // Role 7 uses animations 40 to 43 and always proceeds. Other roles use 28
                        // to 31 and proceed only within 232 pixels of (centerX, player y).
                        if (entities[index][11] == 7) {
                            setStep(index, 29);
                            entities[index][1] = 0;
                            animId = 40 + entities[index][16] + zero();
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animId);
                            break stateSwitch;
                        }
                        if (distance(entities[index][2], entities[index][3], game.centerX, game.playerY >> 8) <= 232L) {
                            setStep(index, 29);
                            entities[index][1] = 0;
                            animId = 28 + entities[index][16] + zero();
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animId);
                        }
                        break stateSwitch;
                    case 29:
                        {
                            boolean shouldTurn = false;
                            // Fire once on the shooting frame of the animation
                            if (entities[index][1] == 0) {
                                // The angle runs from the muzzle, the enemy position plus
                                // cornerOffsetB for the facing, to the player.
                                entities[index][6] = (short) GameScreen.angleBetween(game.playerX >> 8, game.playerY >> 8, entities[index][2] + OffsetTable.cornerOffsetB[entities[index][16]][0],
                                        entities[index][3] + OffsetTable.cornerOffsetB[entities[index][16]][1], 1);
                                // The shot starts 25 units out from the muzzle along that angle,
                                // computed with sinScaled and cosScaled.
                                int shotX = entities[index][2] + OffsetTable.cornerOffsetB[entities[index][16]][0] + GameScreen.sinScaled(25, entities[index][6]);
                                int shotY = entities[index][3] + OffsetTable.cornerOffsetB[entities[index][16]][1] + GameScreen.cosScaled(25, entities[index][6]);
                                // The shooting frame is 3 for role 7 and 7 for every other role;
                                // originX and originY take the player position just before
                                // performAction.
                                if (entities[index][11] != 7 && ((BaseCanvas) game).getEntityState(75 + index) == 7 || entities[index][11] == 7 && ((BaseCanvas) game).getEntityState(75 + index) == 3) {
                                    game.originX = game.playerX >> 8;
                                    game.originY = game.playerY >> 8;
                                    game.performAction(22, shotX, shotY, 2, index);
                                    entities[index][1] = 1;
                                }
                            }
                            // Probe corners of a 35 by 20 box, placed as in state 24.
                            int probeX1 = 0;
                            int probeY1 = 0;
                            int probeX2 = 0;
                            int probeY2 = 0;
                            if (entities[index][16] == 0) {
                                probeX1 = 0;
                                probeY1 = 0;
                                probeX2 = 35;
                                probeY2 = 0;
                            } else if (entities[index][16] == 1) {
                                probeX1 = 0;
                                probeY1 = 0;
                                probeX2 = 0;
                                probeY2 = -20;
                            } else if (entities[index][16] == 2) {
                                probeX1 = 0;
                                probeY1 = -20;
                                probeX2 = 35;
                                probeY2 = -20;
                            } else if (entities[index][16] == 3) {
                                probeX1 = 35;
                                probeY1 = 0;
                                probeX2 = 35;
                                probeY2 = -20;
                            }
                            if (isBlocked(entities[index][2] + probeX1, entities[index][3] + probeY1) || isBlocked(entities[index][2] + probeX2, entities[index][3] + probeY2)
                                    || hitsSolid(entities[index][2] + probeX1, entities[index][3] + probeY1, entities[index][2] + probeX2, entities[index][3] + probeY2)) {
                                shouldTurn = true;
                            }
                            if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                                if (entities[index][11] == 7) {
                                    // Role 7, with the player still in its sector, aims again and
                                    // loops through state 28. Losing the player sends it back to
                                    // the sentry state 2, facing 0.
                                    if (canShoot(index)) {
                                        entities[index][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8, entities[index][2], entities[index][3], 1);
                                        if (entities[index][6] <= 135 && entities[index][6] > 45) {
                                            entities[index][16] = 0;
                                        } else if (entities[index][6] > 135 && entities[index][6] <= 225) {
                                            entities[index][16] = 3;
                                        } else if (entities[index][6] > 225 && entities[index][6] <= 315) {
                                            entities[index][16] = 2;
                                        } else if (entities[index][6] > 315 && entities[index][6] <= 360 || entities[index][6] > 0 && entities[index][6] <= 45) {
                                            entities[index][16] = 1;
                                        }
                                        setStep(index, 28);
                                        entities[index][24] = (short) ((game.playerX >> 8) - entities[index][2] + entities[index][2]);
                                        entities[index][25] = (short) ((game.playerY >> 8) - entities[index][3] + entities[index][3]);
                                        entities[index][1] = 0;
                                    } else {
                                        setStep(index, 2);
                                        entities[index][16] = 0;
                                        ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 0 + entities[index][16] + zero());
                                    }
                                } else {
                                    // Other roles move 8 pixels along their facing if blocked,
                                    // clear the travel and pick a new direction.
                                    if (shouldTurn) {
                                        switch (entities[index][16]) {
                                            case 0:
                                                entities[index][3] -= 8;
                                                break;
                                            case 1:
                                                entities[index][2] += 8;
                                                break;
                                            case 2:
                                                entities[index][3] += 8;
                                                break;
                                            case 3:
                                                entities[index][2] -= 8;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    entities[index][10] = 0;
                                    returnToPatrol(index);
                                }
                            }
                            break stateSwitch;
                        }
                    // State 30 carries the item whose itemTable row index is in column 1. The item
                    // moves by the same delta, shifted left by 8 into fixed point, so a delta of 2
                    // moves it by 512.
                    case 30:
                        game.itemTable[entities[index][1]][2] += ((BaseCanvas) game).getDeltaX(0) << 8;
                        game.itemTable[entities[index][1]][3] += ((BaseCanvas) game).getDeltaY(0) << 8;
                        // lastFrame counts ticks from 0 to 15 and wraps. Column 5 drops on even
                        // counts, once every two ticks, until it reaches 0.
                        if (lastFrame[index] % 2 == 0 && entities[index][5] > 0) {
                            entities[index][5]--;
                        }
                        lastFrame[index]++;
                        if (lastFrame[index] > 15) {
                            lastFrame[index] = 0;
                        }
                        // At the end of the animation, a positive column 5 leaves the switch
                        // through a plain break and the enemy chases. Once column 5 is 0, the
                        // enemy returns to state 0 with animation 20 plus its facing.
                        if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                            if (entities[index][5] > 0) {
                                break;
                            }
                            setStep(index, 0);
                            int frame = 20 + entities[index][16] + zero();
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), frame);
                            entities[index][1] = 0;
                        }
                        break stateSwitch;
                    // State 36 adds this tick's dy plus 2 to column 10. With dy 0 it reaches 96
                    // after 48 ticks, which moves the enemy with id 14 into state 32.
                    case 36:
                        entities[index][10] += dy + 2;
                        if (entities[index][10] >= 96) {
                            setStep(findIndexById(14), 32);
                        }
                        break stateSwitch;
                    // State 37 follows the escort count in state 0. When its animation ends, role
                    // 7 starts shooting or goes on with the scripted walk as in state 8.
                    case 37:
                        if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index) && entities[index][11] == 7) {
                            if (scriptedMode == 0) {
                                entities[index][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8, entities[index][2], entities[index][3], 1);
                                if (entities[index][6] <= 135 && entities[index][6] > 45) {
                                    entities[index][16] = 0;
                                } else if (entities[index][6] > 135 && entities[index][6] <= 225) {
                                    entities[index][16] = 3;
                                } else if (entities[index][6] > 225 && entities[index][6] <= 315) {
                                    entities[index][16] = 2;
                                } else if (entities[index][6] > 315 && entities[index][6] <= 360 || entities[index][6] > 0 && entities[index][6] <= 45) {
                                    entities[index][16] = 1;
                                }
                                setStep(index, 28);
                                entities[index][24] = (short) ((game.playerX >> 8) - entities[index][2] + entities[index][2]);
                                entities[index][25] = (short) ((game.playerY >> 8) - entities[index][3] + entities[index][3]);
                                entities[index][1] = 0;
                            } else if (entities[index][12] == -11 && Math.abs(entities[index][10]) < walkDistance) {
                                entities[index][4] = 36;
                                entities[index][16] = 0;
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + zero() + entities[index][16]);
                            } else if (entities[index][12] == -11 && Math.abs(entities[index][10]) >= walkDistance) {
                                entities[index][12] = -12;
                                entities[index][16] = 3;
                                entities[index][4] = 36;
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + zero() + entities[index][16]);
                                entities[index][10] = 0;
                            } else if (entities[index][12] == -12) {
                                entities[index][4] = 36;
                                entities[index][16] = 3;
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + zero() + entities[index][16]);
                            }
                        }
                        break stateSwitch;
                    default:
                        break stateSwitch;
                }
                // Reached only through the plain breaks in states 27 and 30.
                startChase(index);
            }
            // Undo this step's shift when the enemy ends up inside a wall
            if ((entities[index][4] == 4 || entities[index][4] == 7 || entities[index][4] == 6 || entities[index][4] == 9) && (isBlocked(entities[index][2] + attackLeftX[index], entities[index][3] + colorData[index])
                    || isBlocked(entities[index][2] + attackRightX[index], entities[index][3] + bottomOffsetY[index])
                    || hitsSolid(entities[index][2] + attackLeftX[index], entities[index][3] + colorData[index], entities[index][2] + attackRightX[index], entities[index][3] + bottomOffsetY[index]))) {
                // Applies to states 4, 6, 7 and 9 through the leading-edge points loaded at the
                // start of the tick. The state tested is the one the handler left.
                entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
            }
            // States 20 to 23 test the body points instead.
            if ((entities[index][4] == 20 || entities[index][4] == 21 || entities[index][4] == 22 || entities[index][4] == 23) && (isBlocked(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                    || isBlocked(entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                    || hitsSolid(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index], entities[index][2] + effectData[index], entities[index][3] + frameH[index]))) {
                entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
            }
            // States 12 to 19 make the same body-point test.
            if (entities[index][4] >= 12 && entities[index][4] <= 19 && (isBlocked(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                    || isBlocked(entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                    || hitsSolid(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index], entities[index][2] + effectData[index], entities[index][3] + frameH[index]))) {
                entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
            }
            // State 32 is never drawn, so the enemy disappears from view.
            if (entities[index][4] == 32) {
                return;
            }
            if (entities[index][4] == 0) {
                // Far from the player: count up, draw on even ticks only, then switch to state 32
                if (entities[index][7] == -1 && entities[index][8] == -1 && entities[index][9] == -1 && distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) >= 228L) {
                    entities[index][1]++;
                    // The 21st far tick hides the enemy. The 228-pixel limit lies just inside the
                    // 232-pixel spotting range. Column 1 is also the counter role 7 uses for the
                    // escort hand-off in state 0.
                    if (entities[index][1] > 20) {
                        setStep(index, 32);
                        return;
                    }
                    if (entities[index][1] % 2 == 0) {
                        // Draw calls pass 4 for kind 0, 6 for kind 8 and 5 for kinds 1 to 7; other
                        // kinds are not drawn.
                        if (entities[index][0] == 0) {
                            game.drawObject(entities[index][2], entities[index][3], 4, 75 + index, 0, 0, 1);
                            return;
                        }
                        if (entities[index][0] == 8) {
                            game.drawObject(entities[index][2], entities[index][3], 6, 75 + index, 0, 0, 1);
                            return;
                        }
                        if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                            game.drawObject(entities[index][2], entities[index][3], 5, 75 + index, 0, 0, 1);
                            return;
                        }
                    }
                } else {
                    // Near the player, or with any of columns 7 to 9 set, an idle enemy goes
                    // through queueDraw rather than drawObject.
                    if (entities[index][0] == 0) {
                        game.queueDraw(entities[index][2], entities[index][3], 4, 75 + index, 0, 0, 1);
                        return;
                    }
                    if (entities[index][0] == 8) {
                        game.queueDraw(entities[index][2], entities[index][3], 6, 75 + index, 0, 0, 1);
                        return;
                    }
                    if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                        game.queueDraw(entities[index][2], entities[index][3], 5, 75 + index, 0, 0, 1);
                        return;
                    }
                }
            } else {
                // Every state other than 0 and 32 draws directly.
                if (entities[index][0] == 0) {
                    game.drawObject(entities[index][2], entities[index][3], 4, 75 + index, 0, 0, 1);
                    return;
                }
                if (entities[index][0] == 8) {
                    game.drawObject(entities[index][2], entities[index][3], 6, 75 + index, 0, 0, 1);
                    return;
                }
                if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                    game.drawObject(entities[index][2], entities[index][3], 5, 75 + index, 0, 0, 1);
                }
            }
            return;
        }
    }

    /**
     * Handles the straight walks 20 to 23 started by startWalking. A wall makes the enemy back off
     * and decide again. When the walk has lasted the time from speedFor, it either chains into the
     * sidestep pair for its facing or attacks or chases.
     */
    private void updateAttackState(int index) {
        switch (entities[index][4]) {
            case 20:
                {
                    int animation = -1;
                    int pendingStep = 0;
                    // State 20 acts on the timer only while its body points are clear. A blocked
                    // enemy backs off by two deltas and, if the player is farther than 232 pixels,
                    // stays in state 20.
                    if (!isBlocked(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                            && !isBlocked(entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                            && !hitsSolid(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index],
                            entities[index][2] + effectData[index], entities[index][3] + frameH[index])) {
                        // Действие закончилось — случайный выбор следующего
                        if (((BaseCanvas) game).getEntityTimer(75 + index) >= speedFor(index)) {
                            int roll;
                            // A roll of 1 continues into sidestep 12 (animation 15) or 13
                            // (animation 14); a roll of 2 attacks or chases.
                            if ((roll = game.randomRange(1, 2)) == 1) {
                                int subRoll;
                                if ((subRoll = game.randomRange(1, 2)) == 1) {
                                    setStep(index, 12);
                                    animation = 15 + zero();
                                } else if (subRoll == 2) {
                                    setStep(index, 13);
                                    animation = 14 + zero();
                                }
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                                return;
                            }
                            if (roll == 2) {
                                // Within 232 pixels, with the player in sight and no object in the
                                // way, resetIdleState picks the attack; otherwise the enemy
                                // chases.
                                if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L
                                        && canShoot(index) && !collidesWithEntity(index)) {
                                    resetIdleState(index);
                                    return;
                                }
                                startChase(index);
                                return;
                            }
                        }
                        break;
                    }
                    // Столкновение: отступаем назад
                    entities[index][2] -= 2 * ((BaseCanvas) game).getDeltaX(0);
                    entities[index][3] -= 2 * ((BaseCanvas) game).getDeltaY(0);
                    // Backing off uses twice the delta, so dx 3 moves the enemy back by 6 pixels.
                    if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                        if (canShoot(index) && !collidesWithEntity(index)) {
                            resetIdleState(index);
                            return;
                        }
                        startChase(index);
                        return;
                    }
                    break;
                }
            // States 21 to 23 back off and decide again when blocked near the player. When blocked
            // farther away, they fall through to the timer test like a clear walk.
            case 21:
                {
                    int animation = -1;
                    int pendingStep = 0;
                    if (isBlocked(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                            || isBlocked(entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                            || hitsSolid(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index],
                            entities[index][2] + effectData[index], entities[index][3] + frameH[index])) {
                        // Столкновение: отступаем назад
                        entities[index][2] -= 2 * ((BaseCanvas) game).getDeltaX(0);
                        entities[index][3] -= 2 * ((BaseCanvas) game).getDeltaY(0);
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                resetIdleState(index);
                                return;
                            }
                            startChase(index);
                            return;
                        }
                    }
                    if (((BaseCanvas) game).getEntityTimer(75 + index) >= speedFor(index)) {
                        int roll;
                        // State 21 chains into 14 (animation 11) or 15 (animation 10).
                        if ((roll = game.randomRange(1, 2)) == 1) {
                            int subRoll;
                            if ((subRoll = game.randomRange(1, 2)) == 1) {
                                setStep(index, 14);
                                animation = 11 + zero();
                            } else if (subRoll == 2) {
                                setStep(index, 15);
                                animation = 10 + zero();
                            }
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            return;
                        }
                        if (roll == 2) {
                            if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L
                                    && canShoot(index) && !collidesWithEntity(index)) {
                                resetIdleState(index);
                                return;
                            }
                            startChase(index);
                            return;
                        }
                    }
                    break;
                }
            case 22:
                {
                    int animation = -1;
                    int pendingStep = 0;
                    if (isBlocked(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                            || isBlocked(entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                            || hitsSolid(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index],
                            entities[index][2] + effectData[index], entities[index][3] + frameH[index])) {
                        // Столкновение: отступаем назад
                        entities[index][2] -= 2 * ((BaseCanvas) game).getDeltaX(0);
                        entities[index][3] -= 2 * ((BaseCanvas) game).getDeltaY(0);
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                resetIdleState(index);
                                return;
                            }
                            startChase(index);
                            return;
                        }
                    }
                    if (((BaseCanvas) game).getEntityTimer(75 + index) >= speedFor(index)) {
                        int roll;
                        // State 22 chains into 16 (animation 8) or 17 (animation 9).
                        if ((roll = game.randomRange(1, 2)) == 1) {
                            int subRoll;
                            if ((subRoll = game.randomRange(1, 2)) == 1) {
                                setStep(index, 16);
                                animation = 8 + zero();
                            } else if (subRoll == 2) {
                                setStep(index, 17);
                                animation = 9 + zero();
                            }
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            return;
                        }
                        if (roll == 2) {
                            if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L
                                    && canShoot(index) && !collidesWithEntity(index)) {
                                resetIdleState(index);
                                return;
                            }
                            startChase(index);
                            return;
                        }
                    }
                    break;
                }
            case 23:
                {
                    int animation = -1;
                    int pendingStep = 0;
                    if (isBlocked(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                            || isBlocked(entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                            || hitsSolid(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index],
                            entities[index][2] + effectData[index], entities[index][3] + frameH[index])) {
                        // Столкновение: отступаем назад
                        entities[index][2] -= 2 * ((BaseCanvas) game).getDeltaX(0);
                        entities[index][3] -= 2 * ((BaseCanvas) game).getDeltaY(0);
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                resetIdleState(index);
                                return;
                            }
                            startChase(index);
                            return;
                        }
                    }
                    if (((BaseCanvas) game).getEntityTimer(75 + index) >= speedFor(index)) {
                        int roll;
                        // State 23 chains into 18 (animation 12) or 19 (animation 13).
                        if ((roll = game.randomRange(1, 2)) == 1) {
                            int subRoll;
                            if ((subRoll = game.randomRange(1, 2)) == 1) {
                                setStep(index, 18);
                                animation = 12 + zero();
                            } else if (subRoll == 2) {
                                setStep(index, 19);
                                animation = 13 + zero();
                            }
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            return;
                        }
                        if (roll == 2) {
                            if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L
                                    && canShoot(index) && !collidesWithEntity(index)) {
                                resetIdleState(index);
                                return;
                            }
                            startChase(index);
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Handles the sidesteps 12 and 13 that follow a facing 3 walk (state 20). A wall or the
     * player's body ends them. When they expire, a roll chooses another sidestep, a new facing 3
     * walk, or an attack or chase.
     */
    private void updateWalkState(int index) {
        switch (entities[index][4]) {
            case 12:
                {
                    int pendingRoll = 0;
                    int pendingStep = 0;
                    int blocked = 0;
                    int colliding = 0;
                    // Besides tiles and solid objects, inWallArea treats the player's current
                    // frame box as an obstacle.
                    if (isBlocked(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                            || isBlocked(entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                            || hitsSolid(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index],
                            entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                            || inWallArea(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                            || inWallArea(entities[index][2] + effectData[index], entities[index][3] + frameH[index])) {
                        colliding = 1;
                    }
                    if (colliding != 0) {
                        // Столкновение: отступаем назад
                        entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                        entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
                        // After the move is undone, a player within 232 pixels decides the next
                        // state. Farther away, the enemy carries on below as if it were not
                        // blocked.
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                // Kind 0 in attack reach goes through resetIdleState, which for
                                // kind 0 means the chase state 4 with the run animation.
                                if (canAttack(index) && entities[index][0] == 0) {
                                    resetIdleState(index);
                                    return;
                                }
                                // A visible player otherwise starts the chase with walk animation
                                // 4 plus facing.
                                int dx = (game.playerX >> 8) - entities[index][2];
                                int dy = (game.playerY >> 8) - entities[index][3];
                                entities[index][24] = (short) (dx + entities[index][2]);
                                entities[index][25] = (short) (dy + entities[index][3]);
                                setStep(index, 4);
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 4 + entities[index][16] + zero());
                                return;
                            }
                            // Kinds 1 to 8 pick a new direction. The remaining kinds sidestep
                            // toward smaller y (facing 0) in state 3.
                            if (entities[index][0] >= 1 && entities[index][0] < 9) {
                                entities[index][10] = 0;
                                returnToPatrol(index);
                                return;
                            }
                            if (canAttack(index) && entities[index][0] == 0) {
                                resetIdleState(index);
                                return;
                            }
                            entities[index][16] = 0;
                            entities[index][10] = 0;
                            setStep(index, 3);
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + zero());
                            return;
                        }
                    }
                    // A kind 1 to 7 enemy overlapping the player leaves the switch and chases.
                    if (entities[index][0] >= 1 && entities[index][0] <= 7 && overlapsPlayer(index)) {
                        break;
                    }
                    // Действие закончилось — случайный выбор следующего
                    if (((BaseCanvas) game).getEntityTimer(75 + index) >= speedFor(index)) {
                        int roll;
                        if ((roll = game.randomRange(1, 2)) == 1) {
                            int subRoll;
                            // subRoll values 1 and 2 repeat a sidestep; 3 starts a new facing 3
                            // walk in state 20 if nothing blocks it.
                            if ((subRoll = game.randomRange(1, 3)) == 1) {
                                setStep(index, 12);
                                int animation = 15 + zero();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            } else if (subRoll == 2) {
                                setStep(index, 13);
                                int animation = 14 + zero();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            } else if (subRoll == 3) {
                                // Проверка препятствия перед прыжком
                                for (int offset = 0; offset <= 24; offset += game.tileBits >> 1) {
                                    // The walk probe uses the x offset of row 8 of the kind's
                                    // offset table (leftOffsets for kind 0, rightOffsets for kind
                                    // 8, topOffsets for kinds 1 to 7) plus 0 to 24, at the
                                    // leading-edge y offsets.
                                    if (entities[index][0] == 0 && (isBlocked(entities[index][2] + offset + OffsetTable.leftOffsets[8][0], entities[index][3] + colorData[index])
                                            || isBlocked(entities[index][2] + offset + OffsetTable.leftOffsets[8][0], entities[index][3] + bottomOffsetY[index]) || hitsSolid(entities[index][2] + offset
                                            + OffsetTable.leftOffsets[8][0], entities[index][3] + colorData[index], entities[index][2] + offset + OffsetTable.leftOffsets[8][0], entities[index][3] + bottomOffsetY[index]))
                                            || entities[index][0] == 8 && (isBlocked(entities[index][2] + offset + OffsetTable.rightOffsets[8][0], entities[index][3] + colorData[index])
                                            || isBlocked(entities[index][2] + offset + OffsetTable.rightOffsets[8][0], entities[index][3] + bottomOffsetY[index]) || hitsSolid(entities[index][2] + offset
                                            + OffsetTable.rightOffsets[8][0], entities[index][3] + colorData[index], entities[index][2] + offset + OffsetTable.rightOffsets[8][0], entities[index][3] + bottomOffsetY[index]))
                                            || entities[index][0] >= 1 && entities[index][0] <= 7 && (isBlocked(entities[index][2] + offset + OffsetTable.topOffsets[8][0],
                                            entities[index][3] + colorData[index]) || isBlocked(entities[index][2] + offset + OffsetTable.topOffsets[8][0], entities[index][3] + bottomOffsetY[index])
                                            || hitsSolid(entities[index][2] + offset + OffsetTable.topOffsets[8][0], entities[index][3] + colorData[index], entities[index][2] + offset + OffsetTable.topOffsets[8][0],
                                            entities[index][3] + bottomOffsetY[index]))) {
                                        entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                                        entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
                                        blocked = 1;
                                        break;
                                    }
                                }
                                // A blocked walk turns the roll into 2, so the enemy attacks or
                                // chases instead.
                                if (blocked != 0) {
                                    roll = 2;
                                } else {
                                    setStep(index, 20);
                                    int animation = 27 + zero();
                                    ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                                }
                            }
                        }
                        if (roll == 2) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                resetIdleState(index);
                                return;
                            }
                            startChase(index);
                            return;
                        }
                    }
                    return;
                }
            // State 13 mirrors state 12, with two differences: kinds 1 to 7 (not 8) pick a new
            // direction, and the fallback sidestep faces 2 with animation 18.
            case 13:
                {
                    int pendingRoll = 0;
                    int pendingStep = 0;
                    int blocked = 0;
                    int colliding = 0;
                    if (isBlocked(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                            || isBlocked(entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                            || hitsSolid(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index],
                            entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                            || inWallArea(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                            || inWallArea(entities[index][2] + effectData[index], entities[index][3] + frameH[index])) {
                        colliding = 1;
                    }
                    if (colliding != 0) {
                        // Столкновение: отступаем назад
                        entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                        entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                            // A player in sight starts the chase with walk animation 4 plus
                            // facing; this state has no canAttack check first.
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                int dx = (game.playerX >> 8) - entities[index][2];
                                int dy = (game.playerY >> 8) - entities[index][3];
                                entities[index][24] = (short) (dx + entities[index][2]);
                                entities[index][25] = (short) (dy + entities[index][3]);
                                setStep(index, 4);
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 4 + entities[index][16] + zero());
                                return;
                            }
                            if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                                entities[index][10] = 0;
                                returnToPatrol(index);
                                return;
                            }
                            if (canAttack(index) && entities[index][0] == 0) {
                                resetIdleState(index);
                                return;
                            }
                            entities[index][16] = 2;
                            entities[index][10] = 0;
                            setStep(index, 3);
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 18 + zero());
                            return;
                        }
                    }
                    if (entities[index][0] >= 1 && entities[index][0] <= 7 && overlapsPlayer(index)) {
                        break;
                    }
                    // Действие закончилось — случайный выбор следующего
                    if (((BaseCanvas) game).getEntityTimer(75 + index) >= speedFor(index)) {
                        int roll;
                        if ((roll = game.randomRange(1, 2)) == 1) {
                            int subRoll;
                            if ((subRoll = game.randomRange(1, 3)) == 1) {
                                setStep(index, 12);
                                int animation = 15 + zero();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            } else if (subRoll == 2) {
                                setStep(index, 13);
                                int animation = 14 + zero();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            } else if (subRoll == 3) {
                                // Проверка препятствия перед прыжком
                                for (int offset = 0; offset <= 24; offset += game.tileBits >> 1) {
                                    if (entities[index][0] == 0 && (isBlocked(entities[index][2] + offset + OffsetTable.leftOffsets[8][0], entities[index][3] + colorData[index])
                                            || isBlocked(entities[index][2] + offset + OffsetTable.leftOffsets[8][0], entities[index][3] + bottomOffsetY[index]) || hitsSolid(entities[index][2] + offset
                                            + OffsetTable.leftOffsets[8][0], entities[index][3] + colorData[index], entities[index][2] + offset + OffsetTable.leftOffsets[8][0], entities[index][3] + bottomOffsetY[index]))
                                            || entities[index][0] == 8 && (isBlocked(entities[index][2] + offset + OffsetTable.rightOffsets[8][0], entities[index][3] + colorData[index])
                                            || isBlocked(entities[index][2] + offset + OffsetTable.rightOffsets[8][0], entities[index][3] + bottomOffsetY[index]) || hitsSolid(entities[index][2] + offset
                                            + OffsetTable.rightOffsets[8][0], entities[index][3] + colorData[index], entities[index][2] + offset + OffsetTable.rightOffsets[8][0], entities[index][3] + bottomOffsetY[index]))
                                            || entities[index][0] >= 1 && entities[index][0] <= 7 && (isBlocked(entities[index][2] + offset + OffsetTable.topOffsets[8][0],
                                            entities[index][3] + colorData[index]) || isBlocked(entities[index][2] + offset + OffsetTable.topOffsets[8][0], entities[index][3] + bottomOffsetY[index])
                                            || hitsSolid(entities[index][2] + offset + OffsetTable.topOffsets[8][0], entities[index][3] + colorData[index], entities[index][2] + offset + OffsetTable.topOffsets[8][0],
                                            entities[index][3] + bottomOffsetY[index]))) {
                                        entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                                        entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
                                        blocked = 1;
                                        break;
                                    }
                                }
                                if (blocked != 0) {
                                    roll = 2;
                                } else {
                                    setStep(index, 20);
                                    int animation = 27 + zero();
                                    ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                                }
                            }
                        }
                        if (roll == 2) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                resetIdleState(index);
                                return;
                            }
                            // Not seeing the player leaves the switch, and the enemy chases.
                            break;
                        }
                    }
                    return;
                }
            default:
                return;
        }
        startChase(index);
    }

    /**
     * Handles the sidesteps 14 and 15 that follow a facing 1 walk (state 21), in the same way as
     * states 12 and 13.
     */
    private void updateChaseState(int index) {
        switch (entities[index][4]) {
            case 14:
                {
                    int blocked = 0;
                    int colliding = 0;
                    int pendingRoll = 0;
                    int pendingStep = 0;
                    if (isBlocked(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                            || isBlocked(entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                            || hitsSolid(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index],
                            entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                            || inWallArea(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                            || inWallArea(entities[index][2] + effectData[index], entities[index][3] + frameH[index])) {
                        colliding = 1;
                    }
                    if (colliding != 0) {
                        // Столкновение: отступаем назад
                        entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                        entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                int dx = (game.playerX >> 8) - entities[index][2];
                                int dy = (game.playerY >> 8) - entities[index][3];
                                entities[index][24] = (short) (dx + entities[index][2]);
                                entities[index][25] = (short) (dy + entities[index][3]);
                                setStep(index, 4);
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 4 + entities[index][16] + zero());
                                return;
                            }
                            // Kinds 1 to 7 pick a new direction. Kind 0 in attack reach goes
                            // through resetIdleState, and anything else sidesteps toward smaller y
                            // (facing 0) in state 3.
                            if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                                entities[index][10] = 0;
                                returnToPatrol(index);
                                return;
                            }
                            if (canAttack(index) && entities[index][0] == 0) {
                                resetIdleState(index);
                                return;
                            }
                            entities[index][16] = 0;
                            entities[index][10] = 0;
                            setStep(index, 3);
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + zero());
                            return;
                        }
                    }
                    if (entities[index][0] >= 1 && entities[index][0] <= 7 && overlapsPlayer(index)) {
                        break;
                    }
                    // Действие закончилось — случайный выбор следующего
                    if (((BaseCanvas) game).getEntityTimer(75 + index) >= speedFor(index)) {
                        int roll;
                        if ((roll = game.randomRange(1, 2)) == 1) {
                            int subRoll;
                            if ((subRoll = game.randomRange(1, 3)) == 1) {
                                setStep(index, 14);
                                int animation = 11 + zero();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            } else if (subRoll == 2) {
                                setStep(index, 15);
                                int animation = 10 + zero();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            } else if (subRoll == 3) {
                                // Проверка препятствия перед прыжком влево
                                for (int offset = 0; offset <= 24; offset += game.tileBits >> 1) {
                                    // Probes to the left of the enemy, subtracting 0 to 24 from x
                                    // at the leading-edge y offsets.
                                    if (isBlocked(entities[index][2] - offset, entities[index][3] + colorData[index]) || isBlocked(entities[index][2] - offset, entities[index][3] + bottomOffsetY[index])
                                            || hitsSolid(entities[index][2] - offset, entities[index][3] + colorData[index], entities[index][2] - offset, entities[index][3] + bottomOffsetY[index])) {
                                        entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                                        entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
                                        blocked = 1;
                                        break;
                                    }
                                }
                                if (blocked != 0) {
                                    roll = 2;
                                } else {
                                    // Clear: a new facing 1 walk in state 21 with animation 25.
                                    setStep(index, 21);
                                    int animation = 25 + zero();
                                    ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                                }
                            }
                        }
                        if (roll == 2) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                resetIdleState(index);
                                return;
                            }
                            startChase(index);
                            return;
                        }
                    }
                    return;
                }
            case 15:
                {
                    int blocked = 0;
                    int colliding = 0;
                    int pendingRoll = 0;
                    int pendingStep = 0;
                    if (isBlocked(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                            || isBlocked(entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                            || hitsSolid(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index],
                            entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                            || inWallArea(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                            || inWallArea(entities[index][2] + effectData[index], entities[index][3] + frameH[index])) {
                        colliding = 1;
                    }
                    if (colliding != 0) {
                        // Столкновение: отступаем назад
                        entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                        entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                int dx = (game.playerX >> 8) - entities[index][2];
                                int dy = (game.playerY >> 8) - entities[index][3];
                                entities[index][24] = (short) (dx + entities[index][2]);
                                entities[index][25] = (short) (dy + entities[index][3]);
                                setStep(index, 4);
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 4 + entities[index][16] + zero());
                                return;
                            }
                            if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                                entities[index][10] = 0;
                                returnToPatrol(index);
                                return;
                            }
                            if (canAttack(index) && entities[index][0] == 0) {
                                resetIdleState(index);
                                return;
                            }
                            // State 15 falls back to facing 2 with animation 18.
                            entities[index][16] = 2;
                            entities[index][10] = 0;
                            setStep(index, 3);
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 18 + zero());
                            return;
                        }
                    }
                    if (entities[index][0] >= 1 && entities[index][0] <= 7 && overlapsPlayer(index)) {
                        break;
                    }
                    // Действие закончилось — случайный выбор следующего
                    if (((BaseCanvas) game).getEntityTimer(75 + index) >= speedFor(index)) {
                        int roll;
                        if ((roll = game.randomRange(1, 2)) == 1) {
                            int subRoll;
                            if ((subRoll = game.randomRange(1, 3)) == 1) {
                                setStep(index, 14);
                                int animation = 11 + zero();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            } else if (subRoll == 2) {
                                setStep(index, 15);
                                int animation = 10 + zero();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            } else if (subRoll == 3) {
                                // Проверка препятствия перед прыжком влево
                                for (int offset = 0; offset <= 24; offset += game.tileBits >> 1) {
                                    if (isBlocked(entities[index][2] - offset, entities[index][3] + colorData[index]) || isBlocked(entities[index][2] - offset, entities[index][3] + bottomOffsetY[index])
                                            || hitsSolid(entities[index][2] - offset, entities[index][3] + colorData[index], entities[index][2] - offset, entities[index][3] + bottomOffsetY[index])) {
                                        entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                                        entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
                                        blocked = 1;
                                        break;
                                    }
                                }
                                if (blocked != 0) {
                                    roll = 2;
                                } else {
                                    setStep(index, 21);
                                    int animation = 25 + zero();
                                    ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                                }
                            }
                        }
                        if (roll == 2) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                resetIdleState(index);
                                return;
                            }
                            // Not seeing the player leaves the switch, and the enemy chases.
                            break;
                        }
                    }
                    return;
                }
            default:
                return;
        }
        startChase(index);
    }

    /**
     * Handles the sidesteps 16 and 17 that follow a facing 0 walk (state 22). Role 7 enemies use
     * these two states for a scripted back-and-forth instead, shooting from state 16.
     */
    private void updateStates16And17(int index) {
        switch (entities[index][4]) {
            case 16:
                {
                    int stepBlocked = 0;
                    int blocked = 0;
                    // Role 7 skips the wall and player-body checks.
                    if (entities[index][11] != 7) {
                        if (isBlocked(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                                || isBlocked(entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                                || hitsSolid(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index],
                                        entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                                || inWallArea(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                                || inWallArea(entities[index][2] + effectData[index], entities[index][3] + frameH[index])) {
                            blocked = 1;
                        }
                        if (blocked != 0) {
                            // Undo the last movement step
                            entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                            entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
                            // After the move is undone, a player within 232 pixels decides the
                            // next state; farther away, the timer logic below runs as usual.
                            if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                                if (canShoot(index) && !collidesWithEntity(index)) {
                                    int dx = (game.playerX >> 8) - entities[index][2];
                                    int dy = (game.playerY >> 8) - entities[index][3];
                                    entities[index][24] = (short) (dx + entities[index][2]);
                                    entities[index][25] = (short) (dy + entities[index][3]);
                                    setStep(index, 4);
                                    ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 4 + entities[index][16] + zero());
                                    return;
                                }
                                if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                                    entities[index][10] = 0;
                                    returnToPatrol(index);
                                    return;
                                }
                                // Kind 0 in attack reach attacks at once here rather than through
                                // resetIdleState.
                                if (canAttack(index) && entities[index][0] == 0) {
                                    startAttack(index);
                                    return;
                                }
                                // The fallback sidestep faces 3 with animation 19.
                                entities[index][16] = 3;
                                entities[index][10] = 0;
                                setStep(index, 3);
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 19 + zero());
                                return;
                            }
                        }
                        if (entities[index][0] >= 1 && entities[index][0] <= 7 && overlapsPlayer(index)) {
                            break;
                        }
                    }
                    // Role 7 shoots once its x reaches the x of its first waypoint before the
                    // sidestep time ends. It re-aims first unless it can already shoot facing 0
                    // with no object in the way.
                    if (entities[index][11] == 7 && entities[index][2] >= directionTable[entities[index][17]][0]
                            && ((BaseCanvas) game).getEntityTimer(75 + index) < speedFor(index)) {
                        if (!canShoot(index) || collidesWithEntity(index) || entities[index][16] != 0) {
                            entities[index][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8, entities[index][2], entities[index][3], 1);
                            if (entities[index][6] <= 135 && entities[index][6] > 45) {
                                entities[index][16] = 0;
                            } else if (entities[index][6] > 135 && entities[index][6] <= 225) {
                                entities[index][16] = 3;
                            } else if (entities[index][6] > 225 && entities[index][6] <= 315) {
                                entities[index][16] = 2;
                            } else if (entities[index][6] > 315 && entities[index][6] <= 360 || entities[index][6] > 0 && entities[index][6] <= 45) {
                                entities[index][16] = 1;
                            }
                        }
                        setStep(index, 28);
                        entities[index][24] = (short) ((game.playerX >> 8) - entities[index][2] + entities[index][2]);
                        entities[index][25] = (short) ((game.playerY >> 8) - entities[index][3] + entities[index][3]);
                        entities[index][1] = 0;
                    }
                    // At the end of the sidestep time, role 7 always aims at the player and
                    // shoots. Other roles roll as in the walk handlers.
                    if (((BaseCanvas) game).getEntityTimer(75 + index) >= speedFor(index)) {
                        if (entities[index][11] == 7) {
                            entities[index][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8, entities[index][2], entities[index][3], 1);
                            if (entities[index][6] <= 135 && entities[index][6] > 45) {
                                entities[index][16] = 0;
                            } else if (entities[index][6] > 135 && entities[index][6] <= 225) {
                                entities[index][16] = 3;
                            } else if (entities[index][6] > 225 && entities[index][6] <= 315) {
                                entities[index][16] = 2;
                            } else if (entities[index][6] > 315 && entities[index][6] <= 360 || entities[index][6] > 0 && entities[index][6] <= 45) {
                                entities[index][16] = 1;
                            }
                            setStep(index, 28);
                            entities[index][24] = (short) ((game.playerX >> 8) - entities[index][2] + entities[index][2]);
                            entities[index][25] = (short) ((game.playerY >> 8) - entities[index][3] + entities[index][3]);
                            entities[index][1] = 0;
                            return;
                        }
                        int action;
                        if ((action = game.randomRange(1, 2)) == 1) {
                            int variant;
                            if ((variant = game.randomRange(1, 3)) == 1) {
                                // Variants 1 and 2 repeat a sidestep with animations 8 and 9;
                                // variant 3 tries a new facing 0 walk.
                                setStep(index, 16);
                                int anim = 8 + zero();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), anim);
                            } else if (variant == 2) {
                                setStep(index, 17);
                                int anim = 9 + zero();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), anim);
                            } else if (variant == 3) {
                                // Probe the path below for obstacles before moving
                                for (int cX = 0; cX <= 24; cX += game.tileBits >> 1) {
                                    // Adds 0 to 24 to y at the leading-edge x offsets attackLeftX
                                    // and attackRightX.
                                    if (isBlocked(entities[index][2] + attackLeftX[index], entities[index][3] + cX)
                                            || isBlocked(entities[index][2] + attackRightX[index], entities[index][3] + cX)
                                            || hitsSolid(entities[index][2] + attackLeftX[index], entities[index][3] + cX,
                                                    entities[index][2] + attackRightX[index], entities[index][3] + cX)) {
                                        entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                                        entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
                                        stepBlocked = 1;
                                        break;
                                    }
                                }
                                if (stepBlocked != 0) {
                                    action = 2;
                                } else {
                                    // Clear: state 22 with animation 24.
                                    setStep(index, 22);
                                    int anim = 24 + zero();
                                    ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), anim);
                                }
                            }
                        }
                        if (action == 2) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                resetIdleState(index);
                                return;
                            }
                            startChase(index);
                            return;
                        }
                    }
                    return;
                }
            case 17:
                {
                    int stepBlocked = 0;
                    int blocked = 0;
                    if (entities[index][11] != 7) {
                        if (isBlocked(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                                || isBlocked(entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                                || hitsSolid(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index],
                                        entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                                || inWallArea(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                                || inWallArea(entities[index][2] + effectData[index], entities[index][3] + frameH[index])) {
                            blocked = 1;
                        }
                        if (blocked != 0) {
                            // Undo the last movement step
                            entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                            entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
                            if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                                if (canShoot(index) && !collidesWithEntity(index)) {
                                    int dx = (game.playerX >> 8) - entities[index][2];
                                    int dy = (game.playerY >> 8) - entities[index][3];
                                    entities[index][24] = (short) (dx + entities[index][2]);
                                    entities[index][25] = (short) (dy + entities[index][3]);
                                    setStep(index, 4);
                                    ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 4 + entities[index][16] + zero());
                                    return;
                                }
                                if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                                    entities[index][10] = 0;
                                    returnToPatrol(index);
                                    return;
                                }
                                if (canAttack(index) && entities[index][0] == 0) {
                                    startAttack(index);
                                    return;
                                }
                                // State 17 falls back to facing 1 with animation 17.
                                entities[index][16] = 1;
                                entities[index][10] = 0;
                                setStep(index, 3);
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 17 + zero());
                                return;
                            }
                        }
                        if (entities[index][0] >= 1 && entities[index][0] <= 7 && overlapsPlayer(index)) {
                            break;
                        }
                    }
                    // Role 7 turns back into state 16 with animation 44 when it overlaps the
                    // player or has moved 160 pixels toward smaller x from its first waypoint.
                    // With a waypoint x of 300, that happens at x 140.
                    if (entities[index][11] == 7) {
                        if (overlapsPlayer(index)) {
                            setStep(index, 16);
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 44 + zero());
                        }
                        if (entities[index][2] <= directionTable[entities[index][17]][0] - 160
                                && ((BaseCanvas) game).getEntityTimer(75 + index) < speedFor(index)) {
                            setStep(index, 16);
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 44 + zero());
                        }
                    }
                    // When the time runs out, role 7 always returns to state 16.
                    if (((BaseCanvas) game).getEntityTimer(75 + index) >= speedFor(index)) {
                        if (entities[index][11] == 7) {
                            setStep(index, 16);
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 44 + zero());
                            return;
                        }
                        int action;
                        if ((action = game.randomRange(1, 2)) == 1) {
                            int variant;
                            if ((variant = game.randomRange(1, 3)) == 1) {
                                setStep(index, 16);
                                int anim = 8 + zero();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), anim);
                            } else if (variant == 2) {
                                setStep(index, 17);
                                int anim = 9 + zero();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), anim);
                            } else if (variant == 3) {
                                // Probe the path below for obstacles before moving
                                for (int cX = 0; cX <= 24; cX += game.tileBits >> 1) {
                                    if (isBlocked(entities[index][2] + attackLeftX[index], entities[index][3] + cX)
                                            || isBlocked(entities[index][2] + attackRightX[index], entities[index][3] + cX)
                                            || hitsSolid(entities[index][2] + attackLeftX[index], entities[index][3] + cX,
                                                    entities[index][2] + attackRightX[index], entities[index][3] + cX)) {
                                        entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                                        entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
                                        stepBlocked = 1;
                                        break;
                                    }
                                }
                                if (stepBlocked != 0) {
                                    action = 2;
                                } else {
                                    setStep(index, 22);
                                    int anim = 24 + zero();
                                    ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), anim);
                                }
                            }
                        }
                        if (action == 2) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                resetIdleState(index);
                                return;
                            }
                            // Not seeing the player leaves the switch, and the enemy chases.
                            break;
                        }
                    }
                    return;
                }
            default:
                return;
        }
        startChase(index);
    }

    /**
     * Handles the sidesteps 18 and 19 that follow a facing 2 walk (state 23), in the same way as
     * the other sidestep handlers.
     */
    private void updateStates18And19(int index) {
        switch (entities[index][4]) {
            case 18:
                {
                    int stepBlocked = 0;
                    int blocked = 0;
                    if (isBlocked(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                            || isBlocked(entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                            || hitsSolid(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index],
                                    entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                            || inWallArea(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                            || inWallArea(entities[index][2] + effectData[index], entities[index][3] + frameH[index])) {
                        blocked = 1;
                    }
                    if (blocked != 0) {
                        // Undo the last movement step
                        entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                        entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                // In state 18, kind 0 in attack reach attacks at once even when it
                                // can also see the player.
                                if (canAttack(index) && entities[index][0] == 0) {
                                    startAttack(index);
                                    return;
                                }
                                int dx = (game.playerX >> 8) - entities[index][2];
                                int dy = (game.playerY >> 8) - entities[index][3];
                                entities[index][24] = (short) (dx + entities[index][2]);
                                entities[index][25] = (short) (dy + entities[index][3]);
                                setStep(index, 4);
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 4 + entities[index][16] + zero());
                                return;
                            }
                            if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                                entities[index][10] = 0;
                                returnToPatrol(index);
                                return;
                            }
                            if (canAttack(index) && entities[index][0] == 0) {
                                startAttack(index);
                                return;
                            }
                            // The fallback sidestep faces 3 with animation 19.
                            entities[index][16] = 3;
                            entities[index][10] = 0;
                            setStep(index, 3);
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 19 + zero());
                            return;
                        }
                    }
                    if (entities[index][0] >= 1 && entities[index][0] <= 7 && overlapsPlayer(index)) {
                        break;
                    }
                    if (((BaseCanvas) game).getEntityTimer(75 + index) >= speedFor(index)) {
                        int action;
                        if ((action = game.randomRange(1, 2)) == 1) {
                            int variant;
                            if ((variant = game.randomRange(1, 3)) == 1) {
                                setStep(index, 18);
                                int anim = 12 + zero();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), anim);
                            } else if (variant == 2) {
                                setStep(index, 19);
                                int anim = 13 + zero();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), anim);
                            } else if (variant == 3) {
                                // Probe the path above for obstacles before moving
                                for (int cX = 0; cX <= 24; cX += game.tileBits >> 1) {
                                    // Subtracts 0 to 24 from y and adds the y offset of row 11 of
                                    // the kind's table, at the leading-edge x offsets.
                                    if (entities[index][0] == 0 && (isBlocked(entities[index][2] + attackLeftX[index], entities[index][3] - cX + OffsetTable.leftOffsets[11][1])
                                            || isBlocked(entities[index][2] + attackRightX[index], entities[index][3] - cX + OffsetTable.leftOffsets[11][1])
                                            || hitsSolid(entities[index][2] + attackLeftX[index], entities[index][3] - cX + OffsetTable.leftOffsets[11][1],
                                                    entities[index][2] + attackRightX[index], entities[index][3] - cX + OffsetTable.leftOffsets[11][1]))
                                            || entities[index][0] == 8 && (isBlocked(entities[index][2] + attackLeftX[index], entities[index][3] - cX + OffsetTable.rightOffsets[11][1])
                                            || isBlocked(entities[index][2] + attackRightX[index], entities[index][3] - cX + OffsetTable.rightOffsets[11][1])
                                            || hitsSolid(entities[index][2] + attackLeftX[index], entities[index][3] - cX + OffsetTable.rightOffsets[11][1],
                                                    entities[index][2] + attackRightX[index], entities[index][3] - cX + OffsetTable.rightOffsets[11][1]))
                                            || entities[index][0] >= 1 && entities[index][0] <= 7 && (isBlocked(entities[index][2] + attackLeftX[index], entities[index][3] - cX + OffsetTable.topOffsets[11][1])
                                            || isBlocked(entities[index][2] + attackRightX[index], entities[index][3] - cX + OffsetTable.topOffsets[11][1])
                                            || hitsSolid(entities[index][2] + attackLeftX[index], entities[index][3] - cX + OffsetTable.topOffsets[11][1],
                                                    entities[index][2] + attackRightX[index], entities[index][3] - cX + OffsetTable.topOffsets[11][1]))) {
                                        // The move is undone only when the collision test at the
                                        // top found nothing. When it did find something, the enemy
                                        // was far from the player and has already undone the move
                                        // once this tick.
                                        if (blocked == 0) {
                                            entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                                            entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
                                        }
                                        stepBlocked = 1;
                                        break;
                                    }
                                }
                                if (stepBlocked != 0) {
                                    action = 2;
                                } else {
                                    // Clear: state 23 with animation 26.
                                    setStep(index, 23);
                                    int anim = 26 + zero();
                                    ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), anim);
                                }
                            }
                        }
                        if (action == 2) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                resetIdleState(index);
                                return;
                            }
                            startChase(index);
                            return;
                        }
                    }
                    return;
                }
            case 19:
                {
                    int stepBlocked = 0;
                    int blocked = 0;
                    if (isBlocked(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                            || isBlocked(entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                            || hitsSolid(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index],
                                    entities[index][2] + effectData[index], entities[index][3] + frameH[index])
                            || inWallArea(entities[index][2] + frameE[index], entities[index][3] + aimBuf[index])
                            || inWallArea(entities[index][2] + effectData[index], entities[index][3] + frameH[index])) {
                        blocked = 1;
                    }
                    if (blocked != 0) {
                        // Undo the last movement step
                        entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                        entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                int dx = (game.playerX >> 8) - entities[index][2];
                                int dy = (game.playerY >> 8) - entities[index][3];
                                entities[index][24] = (short) (dx + entities[index][2]);
                                entities[index][25] = (short) (dy + entities[index][3]);
                                setStep(index, 4);
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 4 + entities[index][16] + zero());
                                return;
                            }
                            if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                                entities[index][10] = 0;
                                returnToPatrol(index);
                                return;
                            }
                            if (canAttack(index) && entities[index][0] == 0) {
                                startAttack(index);
                                return;
                            }
                            // State 19 falls back to facing 1 with animation 17.
                            entities[index][16] = 1;
                            entities[index][10] = 0;
                            setStep(index, 3);
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 17 + zero());
                            return;
                        }
                    }
                    if (entities[index][0] >= 1 && entities[index][0] <= 7 && overlapsPlayer(index)) {
                        break;
                    }
                    if (((BaseCanvas) game).getEntityTimer(75 + index) >= speedFor(index)) {
                        int action;
                        if ((action = game.randomRange(1, 2)) == 1) {
                            int variant;
                            if ((variant = game.randomRange(1, 3)) == 1) {
                                setStep(index, 18);
                                int anim = 12 + zero();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), anim);
                            } else if (variant == 2) {
                                setStep(index, 19);
                                int anim = 13 + zero();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), anim);
                            } else if (variant == 3) {
                                // Probe the path above for obstacles before moving
                                for (int cX = 0; cX <= 24; cX += game.tileBits >> 1) {
                                    if (entities[index][0] == 0 && (isBlocked(entities[index][2] + attackLeftX[index], entities[index][3] - cX + OffsetTable.leftOffsets[11][1])
                                            || isBlocked(entities[index][2] + attackRightX[index], entities[index][3] - cX + OffsetTable.leftOffsets[11][1])
                                            || hitsSolid(entities[index][2] + attackLeftX[index], entities[index][3] - cX + OffsetTable.leftOffsets[11][1],
                                                    entities[index][2] + attackRightX[index], entities[index][3] - cX + OffsetTable.leftOffsets[11][1]))
                                            || entities[index][0] == 8 && (isBlocked(entities[index][2] + attackLeftX[index], entities[index][3] - cX + OffsetTable.rightOffsets[11][1])
                                            || isBlocked(entities[index][2] + attackRightX[index], entities[index][3] - cX + OffsetTable.rightOffsets[11][1])
                                            || hitsSolid(entities[index][2] + attackLeftX[index], entities[index][3] - cX + OffsetTable.rightOffsets[11][1],
                                                    entities[index][2] + attackRightX[index], entities[index][3] - cX + OffsetTable.rightOffsets[11][1]))
                                            || entities[index][0] >= 1 && entities[index][0] <= 7 && (isBlocked(entities[index][2] + attackLeftX[index], entities[index][3] - cX + OffsetTable.topOffsets[11][1])
                                            || isBlocked(entities[index][2] + attackRightX[index], entities[index][3] - cX + OffsetTable.topOffsets[11][1])
                                            || hitsSolid(entities[index][2] + attackLeftX[index], entities[index][3] - cX + OffsetTable.topOffsets[11][1],
                                                    entities[index][2] + attackRightX[index], entities[index][3] - cX + OffsetTable.topOffsets[11][1]))) {
                                        if (blocked == 0) {
                                            entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                                            entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
                                        }
                                        stepBlocked = 1;
                                        break;
                                    }
                                }
                                if (stepBlocked != 0) {
                                    action = 2;
                                } else {
                                    setStep(index, 23);
                                    int anim = 26 + zero();
                                    ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), anim);
                                }
                            }
                        }
                        if (action == 2) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                resetIdleState(index);
                                return;
                            }
                            // Not seeing the player leaves the switch, and the enemy chases.
                            break;
                        }
                    }
                    return;
                }
            default:
                return;
        }
        startChase(index);
    }

    // Targets the player's position and turns to the axis the enemy is not facing along
    private void startChase(int index) {
        // The target becomes the player's pixel position, and the enemy enters state 4.
        int dx = (game.playerX >> 8) - entities[index][2];
        int dy = (game.playerY >> 8) - entities[index][3];
        entities[index][24] = (short) (dx + entities[index][2]);
        entities[index][25] = (short) (dy + entities[index][3]);
        setStep(index, 4);
        // Facing 0 or 2 turns horizontally toward the player. When the player's x equals the
        // enemy's, the enemy faces 1.
        if (entities[index][16] != 3 && entities[index][16] != 1) {
            if (entities[index][16] == 0 || entities[index][16] == 2) {
                if (game.playerX >> 8 < entities[index][2]) {
                    entities[index][16] = 3;
                    ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 19 + zero());
                    return;
                }
                if (game.playerX >> 8 >= entities[index][2]) {
                    entities[index][16] = 1;
                    ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 17 + zero());
                }
            }
        } else {
            // Facing 1 or 3 turns vertically, and an equal y gives facing 2. Any other facing
            // value changes only the state and the target.
            if (game.playerY >> 8 < entities[index][3]) {
                entities[index][16] = 0;
                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + zero());
                return;
            }
            if (game.playerY >> 8 >= entities[index][3]) {
                entities[index][16] = 2;
                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 18 + zero());
                return;
            }
        }
    }

    /**
     * Decides what an enemy that has seen the player does next, and clears column 1.
     */
    private void resetIdleState(int index) {
        entities[index][1] = 0;
        // Positive kinds on screen: 1 to 7 pursue, 8 shoots from state 28, and others keep their
        // state; each gets the player as target. Off screen they chase in state 4.
        if (entities[index][0] > 0) {
            if (isOnScreen(index)) {
                if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                    pursue(index);
                } else if (entities[index][0] == 8) {
                    setStep(index, 28);
                }
                entities[index][24] = (short) ((game.playerX >> 8) - entities[index][2] + entities[index][2]);
                entities[index][25] = (short) ((game.playerY >> 8) - entities[index][3] + entities[index][3]);
                entities[index][1] = 0;
            } else {
                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + entities[index][16] + zero());
                setStep(index, 4);
            }
        }
        // Kind 0 always chases in state 4. A negative kind only has its counter cleared.
        if (entities[index][0] == 0) {
            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + entities[index][16] + zero());
            setStep(index, 4);
        }
    }

    /**
     * Returns how long a walk or sidestep state lasts, compared against the animation timer, by
     * state and by kind group: kind 0, kinds 1 to 7, and all others. For example, state 20 lasts
     * 480 for kind 0, 525 for kinds 1 to 7 and 800 otherwise. States outside 12 to 23 give 0, so a
     * timer test against them passes at once.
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
     * Euclidean distance, taken through GameScreen.isqrt. The squares are computed in long, so
     * large differences do not overflow int. Example: from (0, 0) to (30, 40) gives isqrt(2500) =
     * 50.
     */
    public static long distance(int x1, int y1, int x2, int y2) {
        long n = Math.abs(x2 - x1);
        long n2 = Math.abs(y2 - y1);
        return GameScreen.isqrt(n * n + n2 * n2);
    }

    /**
     * True when the enemy can attack now. It needs a clear line (to the player's x for kind 0, to
     * centerX for others, both 10 pixels above the player), no object in the way, a distance
     * within attackRange, and a living player. The distance uses a point 16 pixels left of the
     * player when facing2 is 1.
     */
    private boolean canAttack(int n) {
        boolean b = false;
        long dist = 0L;
        if (this.game.facing2 == 1) {
            dist = distance(this.entities[n][2], this.entities[n][3], (this.game.playerX >> 8) - 16, this.game.playerY >> 8);
        } else {
            dist = distance(this.entities[n][2], this.entities[n][3], this.game.playerX >> 8, this.game.playerY >> 8);
        }
        if (((this.entities[n][0] != 0 && !this.game.isLineBlocked(this.entities[n][2], this.entities[n][3], this.game.centerX, (this.game.playerY >> 8) - 10, 4, 1)) || (this.entities[n][0] == 0 && !this.game.isLineBlocked(this.entities[n][2], this.entities[n][3], this.game.playerX >> 8, (this.game.playerY >> 8) - 10, 4, 1))) && !this.collidesWithEntity(n) && dist <= this.attackRange(n) && this.game.health > 0) {
            b = true;
        }
        return b;
    }

    // Picks one of three free directions relative to the player; when the last one is blocked, fires or turns toward the target.
    private void returnToPatrol(int i) {
        // The leading-edge offsets are refreshed for the current facing before any probe runs.
        this.initShadowFrames(i);
        // The angle from the enemy to the player selects one of four sectors. Each sector offers
        // three directions other than toward the player, and a random choice of 1 to 3 picks where
        // the search starts.
        this.entities[i][6] = (short) GameScreen.angleBetween(this.game.playerX >> 8, this.game.playerY >> 8, this.entities[i][2], this.entities[i][3], 1);
        int choice = this.game.randomRange(1, 3);
        // Player sector 135 to 225 (facing 3): choice 1 tries facing 0, choice 2 facing 1, choice
        // 3 facing 2. A blocked choice falls to the next one but never wraps back, so a start at 3
        // tries only facing 2.
        if (this.entities[i][6] >= 135 && this.entities[i][6] < 225) {
            boolean blocked = false;
            if (choice == 1) {
                // A direction is blocked if any probe up to 32 pixels away, in steps of tileBits,
                // hits a tile, a solid object or the player area tested by hitsBase.
                for (int step = 0; step <= 32; step += this.game.tileBits) {
                    if (this.isBlocked(this.entities[i][2] + this.attackLeftX[i], this.entities[i][3] - step) || this.isBlocked(this.entities[i][2] + this.attackRightX[i], this.entities[i][3] - step)
                            || this.hitsSolid(this.entities[i][2] + this.attackLeftX[i], this.entities[i][3] - step, this.entities[i][2] + this.attackRightX[i], this.entities[i][3] - step) || this.hitsBase(this.entities[i][2], this.entities[i][3] - step)) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    choice = 2;
                    blocked = false;
                } else {
                    // Success walks that way in state 3 with the matching run animation, 16 plus
                    // the new facing.
                    this.entities[i][16] = 0;
                    this.setStep(i, 3);
                    ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), 16 + zero());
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
                // When every remaining choice is blocked, the enemy faces the player. It shoots
                // (kind 8, state 29) or pursues if it can see the player on screen, and otherwise
                // chases; column 1 is cleared either way.
                if (blocked) {
                    this.entities[i][16] = 3;
                    if (this.canShoot(i) && !this.collidesWithEntity(i) && this.isOnScreen(i)) {
                        if (this.entities[i][0] == 8) {
                            this.setStep(i, 29);
                            this.animId = 28 + this.entities[i][16] + zero();
                            ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), this.animId);
                        } else {
                            this.pursue(i);
                        }
                    } else {
                        this.startChase(i);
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
                        this.startChase(i);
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
                        this.startChase(i);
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
                        this.startChase(i);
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
     * Sets game.enemyIndex to the first idle enemy (state 0, kind below 12) in companionSlots
     * whose frame box overlaps the player's reach box, or -1 if there is none. Column 10 of these
     * enemies serves as a marker. An overlapping enemy other than the previous target is set to
     * -1, a non-overlapping one to 0, and -3 is never overwritten in the loop.
     */
    public final void updateTarget() {
        // The previous index is kept so that an enemy which was already the target keeps its
        // marker.
        short lastTargetSlot = this.game.enemyIndex;
        this.game.enemyIndex = -1;
        for (byte b = 0; b < this.game.entityCount2; ++b) {
            final byte b2 = this.game.companionSlots[b];
            if (this.entities[b2][0] < 12) {
                if (this.entities[b2][4] == 0) {
                    // Enemies are tested until one is found. After that only those marked -3 are
                    // still tested, and the others are cleared to 0.
                    if (this.game.enemyIndex == -1 || this.entities[b2][10] == -3) {
                        final int[] array = new int[4];
                        ((BaseCanvas)this.game).getFrameBounds(this.game.frames[this.segmentBits[this.entities[b2][0]]], b2 + 75, this.entities[b2][2], this.entities[b2][3], 0, array);
                        // The reach box is frameSteps[facing2][4..7], placed relative to the
                        // adjusted player x and the player y.
                        if (GameScreen.rectsOverlap(array[0], array[1], array[2], array[3], (this.game.getAdjustedX() >> 8) + SpriteData.frameSteps[this.game.facing2][4], (this.game.playerY >> 8) + SpriteData.frameSteps[this.game.facing2][5], SpriteData.frameSteps[this.game.facing2][6], SpriteData.frameSteps[this.game.facing2][7])) {
                            if (lastTargetSlot != b2 && this.entities[b2][10] != -3) {
                                this.entities[b2][10] = -1;
                            }
                            if (this.game.enemyIndex == -1) {
                                this.game.enemyIndex = b2;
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
        // A chosen enemy whose marker is still 0 is marked -1.
        if (this.game.enemyIndex != -1 && this.entities[this.game.enemyIndex][10] == 0) {
            this.entities[this.game.enemyIndex][10] = -1;
        }
    }

    /**
     * True when a 5 by 5 box at the point overlaps the 35 by 20 area that starts at the player's x
     * and spans the 20 pixels above the player's y. returnToPatrol uses it to keep new directions
     * off the player.
     */
    private boolean hitsBase(final int n, final int n2) {
        boolean b = false;
        final int[] array = new int[4];
        ((BaseCanvas)this.game).getFrameBounds(this.game.frames[0], 0, this.game.playerX >> 8, this.game.playerY >> 8, this.game.animFrame, array);
        if (BaseCanvas.rectsOverlap(n, n2, 5, 5, this.game.playerX >> 8, (this.game.playerY >> 8) - 20, 35, 20)) {
            b = true;
        }
        return b;
    }

    /**
     * True when a 5 by 5 box at the point overlaps the player's current frame box. A frame with
     * zero width or height never overlaps.
     */
    private boolean inWallArea(final int n, final int n2) {
        boolean b = false;
        final int[] array = new int[4];
        ((BaseCanvas)this.game).getFrameBounds(this.game.frames[0], 0, this.game.playerX >> 8, this.game.playerY >> 8, this.game.animFrame, array);
        if (array[2] > 0 && array[3] > 0 && BaseCanvas.rectsOverlap(n, n2, 5, 5, array[0], array[1], array[2], array[3])) {
            b = true;
        }
        return b;
    }

    /**
     * True when the enemy's frame box overlaps a 20 by 10 box starting 8 pixels left of and 10
     * above the player position. Kinds above 9 never count.
     */
    private boolean overlapsPlayer(final int n) {
        boolean b = false;
        final int[] array = new int[4];
        if (this.entities[n][0] > 9) {
            return false;
        }
        ((BaseCanvas)this.game).getFrameBounds(this.game.frames[this.segmentBits[this.entities[n][0]]], 75 + n, this.entities[n][2], this.entities[n][3], 0, array);
        if (array[2] > 0 && array[3] > 0 && BaseCanvas.rectsOverlap(array[0], array[1], array[2], array[3], (this.game.playerX >> 8) - 8, (this.game.playerY >> 8) - 10, 20, 10)) {
            b = true;
        }
        return b;
    }

    /**
     * Returns the row of the first enemy of kind below 9 whose id in column 17 is n, searching the
     * first itemTotal rows. When none matches it returns 0, the same value as a match in row 0.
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

    /**
     * True when the player's reach box overlaps the 96 by 96 square at (bonusX, slotCount).
     */
    public final boolean isInBase() {
        boolean b = false;
        if (BaseCanvas.rectsOverlap(this.game.bonusX, this.game.slotCount, 96, 96, (this.game.getAdjustedX() >> 8) + SpriteData.frameSteps[this.game.facing2][4], (this.game.playerY >> 8) + SpriteData.frameSteps[this.game.facing2][5], SpriteData.frameSteps[this.game.facing2][6], SpriteData.frameSteps[this.game.facing2][7])) {
            b = true;
        }
        return b;
    }

    /**
     * Looks for a piece not yet placed (attrs[][3] not 2) that the player's reach box touches. The
     * first one found is placed through placePiece, and true is returned.
     */
    public final boolean collidesWithObstacle() {
        boolean b = false;
        for (int i = 0; i < this.attrs.length; ++i) {
            if (this.attrs[i][3] != 2) {
                final short n = this.attrs[i][1];
                final short n2 = this.attrs[i][2];
                int n3 = 0;
                int n4 = 0;
                // Orientation 1 lays the piece out horizontally, length times 16 wide and 10 high;
                // otherwise it is 10 wide and length times 16 high. Example: a length of 3 gives
                // 48 pixels.
                if (this.attrs[i][3] == 1) {
                    n3 = this.attrs[i][4] << 4;
                    n4 = 10;
                }
                else {
                    n3 = 10;
                    n4 = this.attrs[i][4] << 4;
                }
                if (n3 > 0 && n4 > 0 && BaseCanvas.rectsOverlap(n, n2, n3, n4, (this.game.getAdjustedX() >> 8) + SpriteData.frameSteps[this.game.facing2][4], (this.game.playerY >> 8) + SpriteData.frameSteps[this.game.facing2][5], SpriteData.frameSteps[this.game.facing2][6], SpriteData.frameSteps[this.game.facing2][7])) {
                    b = true;
                    this.placePiece(i);
                    break;
                }
            }
        }
        return b;
    }

    /**
     * Attacks when within attackRange and the player is alive. Within range with a dead player, it
     * does nothing.
     */
    private void pursue(int i) {
        if (distance(this.entities[i][2], this.entities[i][3], this.game.playerX >> 8, this.game.playerY >> 8) <= this.attackRange(i)) {
            if (this.game.health > 0) {
                this.startAttack(i);
                return;
            }
        } else {
            // Farther away it winds up a shot in state 24; kinds 1 and 7 use animation 28 plus
            // facing.
            this.setStep(i, 24);
            if (this.entities[i][0] == 1 || this.entities[i][0] == 7) {
                int anim = 28 + this.entities[i][16] + zero();
                ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), anim);
                return;
            }
            // Kind 0 moves straight on to the chase, so costTable records 24 rather than the state
            // before.
            if (this.entities[i][0] == 0) {
                ((BaseCanvas) this.game).setAnimation(75 + i, this.delayFor(i), 16 + this.entities[i][16] + zero());
                this.setStep(i, 4);
            }
        }
    }

    // Loads the box offsets for the unit's current facing from the table of its type.
    private void loadHitBox(int i) {
        // Facings 0, 1, 2 and 3 map to rows 10, 9, 11 and 8.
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
        // The table depends on kind: leftOffsets for kind 0, topOffsets for kinds 1 to 7,
        // rightOffsets for kind 8. Other kinds keep their old values.
        if (this.entities[i][0] == 0) {
            this.frameE[i] = OffsetTable.leftOffsets[row][0];
            this.aimBuf[i] = OffsetTable.leftOffsets[row][1];
            this.effectData[i] = OffsetTable.leftOffsets[row][2];
            this.frameH[i] = OffsetTable.leftOffsets[row][3];
            return;
        }
        if (this.entities[i][0] > 0 && this.entities[i][0] < 8) {
            this.frameE[i] = OffsetTable.topOffsets[row][0];
            this.aimBuf[i] = OffsetTable.topOffsets[row][1];
            this.effectData[i] = OffsetTable.topOffsets[row][2];
            this.frameH[i] = OffsetTable.topOffsets[row][3];
            return;
        }
        if (this.entities[i][0] == 8) {
            this.frameE[i] = OffsetTable.rightOffsets[row][0];
            this.aimBuf[i] = OffsetTable.rightOffsets[row][1];
            this.effectData[i] = OffsetTable.rightOffsets[row][2];
            this.frameH[i] = OffsetTable.rightOffsets[row][3];
        }
    }

    /**
     * Kind 0 always counts as on screen. Other kinds test the centre of their frame box, x plus
     * half the width and y minus half the height, against a 128 by 116 window from cameraX and
     * cameraY that excludes the left and top edges.
     */
    private boolean isOnScreen(final int n) {
        boolean b = false;
        if (this.entities[n][0] == 0) {
            b = true;
        }
        else {
            final int[] array = new int[4];
            ((BaseCanvas)this.game).getFrameBounds(this.game.frames[this.segmentBits[this.entities[n][0]]], 75 + n, this.entities[n][2], this.entities[n][3], 0, array);
            // Example: cameraX 200, enemy x 250 and width 20 give 260, which lies inside 201 to
            // 328.
            if (this.entities[n][2] + (array[2] >> 1) > this.game.cameraX && this.entities[n][2] + (array[2] >> 1) <= this.game.cameraX + 128 && this.entities[n][3] - (array[3] >> 1) > this.game.cameraY && this.entities[n][3] - (array[3] >> 1) <= this.game.cameraY + 116) {
                b = true;
            }
        }
        return b;
    }

    /**
     * Sets the leading-edge probe points for the enemy's facing. Each row is (x1, y1, x2, y2)
     * relative to the enemy position, in facing order 0 to 3.
     */
    private void initShadowFrames(int n) {
        // Kind 0's body spans 24 by 11. Facing 0 probes the edge at y - 11, facing 1 the edge at x
        // + 24, facing 2 the edge at y, and facing 3 the edge at x.
        byte[] facingLeft = {0, -11, 24, -11};
        byte[] facingRight = {24, 0, 24, -11};
        byte[] facingTop = {0, 0, 24, 0};
        byte[] facingBottom = {0, 0, 0, -11};
        byte[][] facing = {facingLeft, facingRight, facingTop, facingBottom};
        // Kind 8 and kinds 1 to 7 share the same 17 by 10 box.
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
     * For states 12 to 23, copies row state minus 12 of the kind's offset table into the body
     * probe arrays, so state 12 reads row 0 and state 23 reads row 11.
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
     * Places piece n. It marks the piece as placed, applies its stage effect, claims a group slot,
     * wakes the group's first member and tags every member with the slot in column 35.
     */
    public final void placePiece(final int n) {
        this.attrs[n][3] = 2;
        // Stage 1 with kind 0, and stage 2 with kind 8, change screen state here.
        if (this.game.stage == 1 && this.attrs[n][0] == 0) {
            this.game.fireHeld = true;
            this.game.setTarget(4, 14);
            this.game.action = 5;
            this.game.command = 2;
            this.game.messageId = 438;
            this.game.pushHistory(227);
            this.game.removeHistory(226);
        } else if (this.game.stage == 2 && this.attrs[n][0] == 8) {
            this.game.mode = 102;
        }
        // take the first free slot
        byte mode2 = 0;
        // The search stops at the first slot holding -1. If no slot is free, currentGroup keeps
        // the slot used last, and that slot is reassigned.
        while (mode2 < this.damageData.length) {
            if (this.damageData[mode2] == -1) {
                this.currentGroup = mode2;
                if (this.game.stage == 2) {
                    if (this.attrs[n][0] == 4) {
                        this.firstSlot = this.currentGroup;
                    }
                    if (this.attrs[n][0] == 5) {
                        this.secondSlot = this.currentGroup;
                    }
                    break;
                }
                break;
            } else {
                ++mode2;
            }
        }
        this.damageData[this.currentGroup] = (byte) n;
        // The slot starts at the piece's first member id, which state 0 later steps through.
        this.cooldownBuf[this.currentGroup] = (byte) this.attrs[n][6];
        this.groupSpawnedEntity[this.currentGroup] = (byte) this.findIndexById(this.cooldownBuf[this.currentGroup]);
        // The first member is woken unless its kind is 12, or the piece's kind is 1 in stage 1.
        if (this.entities[this.groupSpawnedEntity[this.currentGroup]][0] != 12 && ((this.game.stage == 1 && this.attrs[n][0] != 1) || this.game.stage != 1)) {
            this.entities[this.groupSpawnedEntity[this.currentGroup]][33] = 0;
        }
        // Members have consecutive ids from attrs[n][6]. With a first id of 10 and a count of 3,
        // ids 10, 11 and 12 receive the slot.
        for (byte count = (byte) this.attrs[n][5], i = 0; i < count; ++i) {
            final byte index = (byte) this.findIndexById((byte) (this.attrs[n][6] + i));
            this.entities[index][35] = this.currentGroup;
        }
    }

    /**
     * Starts an attack by kind: kind 0 enters state 5, kinds 1 to 7 state 26, and kind 8 the
     * shooting state 28; other kinds keep their state. The facing and animation come from the
     * angle to the player.
     */
    private void startAttack(final int n) {
        int animation = -1;
        if (this.entities[n][0] == 0) {
            this.setStep(n, 5);
            this.lastFrame[n] = -1;
        } else if (this.entities[n][0] >= 1 && this.entities[n][0] <= 7) {
            this.lastFrame[n] = -1;
            this.setStep(n, 26);
        } else if (this.entities[n][0] == 8) {
            this.setStep(n, 28);
        }
        if (this.game.facing2 == 1) {
            this.entities[n][6] = (short) GameScreen.angleBetween((this.game.playerX >> 8) - 16, this.game.playerY >> 8, this.entities[n][2], this.entities[n][3], 1);
        } else {
            this.entities[n][6] = (short) GameScreen.angleBetween(this.game.playerX >> 8, this.game.playerY >> 8, this.entities[n][2], this.entities[n][3], 1);
        }
        // pick the facing from the quadrant of the angle
        if (this.entities[n][6] <= 135 && this.entities[n][6] > 45) {
            this.entities[n][16] = 0;
            if (this.entities[n][0] == 0) {
                // Kind 0 uses frames 28 to 31 and every other kind frames 40 to 43, in the order
                // facing 0, 1, 2, 3.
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
     * Distance in pixels within which an enemy attacks, by kind and facing. Kind 0 gets 10, 8, 12
     * and 8, and kinds 1 to 7 get 7, 8, 7 and 10, for facings 0 to 3. Kind 8 and other kinds get
     * 0, so their range tests pass only at distance 0.
     */
    private int attackRange(final int n) {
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
    private void avoidObstacle(final int n) {
        // Loads the two sidestep probe rows for the current facing.
        this.initSpriteFrames(n);
        boolean clear = false;
        boolean blocked = false;
        // Facing 3 first tries moving toward larger y, probing the first row at 0 to 16 pixels in
        // steps of tileBits; clear gives state 12. Otherwise it probes the second row toward
        // smaller y and, if that is clear, takes state 13.
        if (this.entities[n][16] == 3) {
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
                // Both sides blocked: an enemy that cannot see the player chases in state 4, kind
                // 8 shoots in state 29, and others pursue.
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
                        this.pursue(n);
                    }
                } else {
                    this.setStep(n, 13);
                    final int i = 14 + this.zero();
                    ((BaseCanvas) this.game).setAnimation(75 + n, this.delayFor(n), i);
                }
            }
        } else if (this.entities[n][16] == 1) {
            // Facing 1 does the same with states 14 and 15.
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
                    // As for facing 3, the solid-tile test in this back-edge probe adds animData
                    // and attackTimers to the y, like the two tile checks before it.
                    if (this.isBlocked(this.entities[n][2] + this.animFrames2[n], this.entities[n][3] + this.animData[n] - i) || this.isBlocked(this.entities[n][2] + this.animDelays[n], this.entities[n][3] + this.attackTimers[n] - i) || this.hitsSolid(this.entities[n][2] + this.animFrames2[n], this.entities[n][3] + this.animData[n] - i, this.entities[n][2] + this.animDelays[n], this.entities[n][3] + this.attackTimers[n] - i)) {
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
                        this.pursue(n);
                    }
                } else {
                    this.setStep(n, 15);
                    final int i = 10 + this.zero();
                    ((BaseCanvas) this.game).setAnimation(75 + n, this.delayFor(n), i);
                }
            }
        } else if (this.entities[n][16] == 0) {
            // Facing 0 probes sideways instead: the first row toward larger x (state 16), then the
            // second toward smaller x (state 17).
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
                        this.pursue(n);
                    }
                } else {
                    this.setStep(n, 17);
                    final int i = 9 + this.zero();
                    ((BaseCanvas) this.game).setAnimation(75 + n, this.delayFor(n), i);
                }
            }
        } else if (this.entities[n][16] == 2) {
            // Facing 2 uses states 18 and 19, probing toward larger x first.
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
                        this.pursue(n);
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
     * Copies two consecutive rows of the kind's offset table for the enemy's facing: rows 4 and 5
     * for facing 0, 2 and 3 for facing 1, 6 and 7 for facing 2, 0 and 1 for facing 3.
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
     * Returns the animation length that ends the current state, by kind, state and facing. Only
     * kinds 0, 1, 7 and 8 have entries. Every other combination gives 0, which makes the end test
     * pass at once.
     */
    private int getAnimationTime(final int n) {
        int time = 0;
        switch (this.entities[n][0]) {
            case 0:
            case 1:
            case 7:
            case 8: {
                // State 37 lasts 800 for every facing.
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
                // Attack state 5: kind 0 gets 700; facings 1 and 3 also give 700 for kinds 1 and
                // 7; everything else gets 1300.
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
                // Melee state 26 lasts 700, or 800 for facing 3.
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
                // Wind-up state 24 lasts 450 for kinds 1 and 7, or 400 for facing 2; kinds 0 and 8
                // get 0.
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
                    // States 27 and 30 last 90.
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
                    // Lunge state 10 lasts 500 for kind 0 only.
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
                    // Reaction state 8: kind 0 gets 280; kinds 1 and 7 get 381 for facings 0 and 2
                    // and 300 for facings 1 and 3; kind 8 gets 500.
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
                    // Shooting state 29: role 7 gets 1300 for facing 0 and 1400 otherwise; other
                    // roles get 1300.
                    if (this.entities[n][4] == 29) {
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
                        // Idle state 0 gets 160 for facing 0, 200 for facings 1 and 2, and 400 for
                        // facing 3.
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

    // Per-frame update of one enemy: attack, chase the player and turn at the stored turn points.
    private void updateState(int used) {
        // Kind 0, with both lines to the player clear and no object in the way, tries a lunge. On
        // success lastFrame is reset so that frame 0 counts, and the enemy enters state 10. Both
        // facing2 branches make the same test.
        if (entities[used][0] == 0 && (game.facing2 == 1 &&
                !game.isLineBlocked(entities[used][2], entities[used][3], game.centerX, game.centerY, 4, 1)
                && !game.isLineBlocked(entities[used][2], entities[used][3], game.centerX, (game.playerY >> 8) - 10, 4, 1)
                && !collidesWithEntity(used)
                || game.facing2 != 1
                && !game.isLineBlocked(entities[used][2], entities[used][3], game.centerX, game.centerY, 4, 1)
                && !game.isLineBlocked(entities[used][2], entities[used][3], game.centerX, (game.playerY >> 8) - 10, 4, 1)
                && !collidesWithEntity(used))
                && tryAttack(used)) {
            lastFrame[used] = -1;
            setStep(used, 10);
            return;
        }
        // Positive kinds attack when in range with the player alive. They also run resetIdleState
        // if they can see the player on screen within 232 pixels. Both can happen in one call, and
        // the second choice wins.
        if (entities[used][0] >= 1) {
            if (distance(entities[used][2], entities[used][3],
                    (game.playerX >> 8), (game.playerY >> 8)) <= attackRange(used) && game.health > 0) {
                startAttack(used);
            }
            if (distance(entities[used][2],
                    entities[used][3],
                    (game.playerX >> 8),
                    (game.playerY >> 8)) <= 232L
                    && canShoot(used) && !collidesWithEntity(used) && isOnScreen(used)) {
                resetIdleState(used);
            }
        }
        // For roles other than 1, the enemy turns at its target. Moving along y, it turns
        // horizontally toward the player once it crosses the target y in column 25. Moving along
        // x, it turns vertically once it crosses the target x in column 24. The crossed column is
        // set to -1, so the turn happens only once.
        if (entities[used][11] != 1) {
            if (entities[used][16] == 0) {
                // Example: facing 0 at y 120 with a target y of 100 turns once y reaches 100. With
                // the player at x 200 and the enemy at 150, the enemy faces 1 with animation 17.
                // An equal x leaves the facing unchanged.
                if (entities[used][3] <= entities[used][25] && entities[used][25] != -1) {
                    entities[used][25] = -1;
                    if (entities[used][2] > game.playerX >> 8) {
                        entities[used][16] = 3;
                        ((BaseCanvas) game).setAnimation(used + 75, delayFor(used), 19 + zero());
                        return;
                    } else if (entities[used][2] < game.playerX >> 8) {
                        entities[used][16] = 1;
                        ((BaseCanvas) game).setAnimation(used + 75, delayFor(used), 17 + zero());
                        return;
                    }
                }
            } else if (entities[used][16] == 2) {
                if (entities[used][3] >= entities[used][25] && entities[used][25] != -1) {
                    entities[used][25] = -1;
                    if (entities[used][2] > game.playerX >> 8) {
                        entities[used][16] = 3;
                        ((BaseCanvas) game).setAnimation(used + 75, delayFor(used), 19 + zero());
                        return;
                    } else if (entities[used][2] < game.playerX >> 8) {
                        entities[used][16] = 1;
                        ((BaseCanvas) game).setAnimation(used + 75, delayFor(used), 17 + zero());
                        return;
                    }
                }
            } else if (entities[used][16] == 3) {
                if (entities[used][2] <= entities[used][24] && entities[used][24] != -1) {
                    entities[used][24] = -1;
                    if (entities[used][3] < game.playerY >> 8) {
                        entities[used][16] = 2;
                        ((BaseCanvas) game).setAnimation(used + 75, delayFor(used), 18 + zero());
                        return;
                    } else if (entities[used][3] > game.playerY >> 8) {
                        entities[used][16] = 0;
                        ((BaseCanvas) game).setAnimation(used + 75, delayFor(used), 16 + zero());
                        return;
                    }
                }
            } else if (entities[used][16] == 1) {
                if (entities[used][2] >= entities[used][24] && entities[used][24] != -1) {
                    entities[used][24] = -1;
                    if (entities[used][3] < game.playerY >> 8) {
                        entities[used][16] = 2;
                        ((BaseCanvas) game).setAnimation(used + 75, delayFor(used), 18 + zero());
                        return;
                    } else if (entities[used][3] > game.playerY >> 8) {
                        entities[used][16] = 0;
                        ((BaseCanvas) game).setAnimation(used + 75, delayFor(used), 16 + zero());
                    }
                }
            }
        }
    }

    // Starts an attack toward the player when in range: picks the facing from the angle and the step count from the distance.
    private boolean tryAttack(final int index) {
        boolean attacked = false;
        int sprite = -1;
        int distance;
        int subindex = 0;
        // Measures the distance as the other attack checks do, to 16 pixels left of the player
        // when facing2 is 1.
        if (game.facing2 == 1) {
            distance = (int) distance(entities[index][2],
                    entities[index][3],
                    (game.playerX >> 8) - 16,
                    game.playerY >> 8);
        } else {
            distance = (int) distance(entities[index][2],
                    entities[index][3],
                    game.playerX >> 8,
                    game.playerY >> 8);
        }
        // A lunge needs a distance from attackRange up to 75 pixels.
        if (distance <= 75 && distance >= attackRange(index)) {
            if (game.facing2 == 1) {
                entities[index][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16,
                        game.playerY >> 8, entities[index][2], entities[index][3], 1);
            } else {
                entities[index][6] = (short) GameScreen.angleBetween(game.playerX >> 8,
                        game.playerY >> 8, entities[index][2],
                        entities[index][3], 1);
            }
            // Facing 0 shortens the distance by 4 near the diagonals (45 to 75 and 105 to 135) and
            // by 8 in the middle (75 to 105). Facings 3 and 2 lengthen it by 5, and facing 1
            // shortens it by 8.
            if ((entities[index][6] <= 135) && (entities[index][6] > 45)) {
                entities[index][16] = 0;
                sprite = 40 + zero();
                if ((entities[index][6] <= 75 && entities[index][6] > 45) ||
                        (entities[index][6] <= 135 && entities[index][6] > 105)) {
                    subindex = -4;
                } else if (entities[index][6] <= 105 && entities[index][6] > 75) {
                    subindex = -8;
                }
                distance = distance + subindex;
            } else if (entities[index][6] <= 225 && entities[index][6] > 135) {
                entities[index][16] = 3;
                sprite = 43 + zero();
                subindex = 5;
                distance = distance + subindex;
            } else if (entities[index][6] <= 315 && entities[index][6] > 225) {
                entities[index][16] = 2;
                sprite = 42 + zero();
                if ((entities[index][6] <= 255 && entities[index][6] > 225) ||
                        (entities[index][6] <= 315 && entities[index][6] > 300)) {
                    subindex = 5;
                } else if (entities[index][6] <= 300 && entities[index][6] > 255) {
                    subindex = 5;
                }
                distance = distance + subindex;
            } else if ((entities[index][6] <= 45 && entities[index][6] >= 0) || (entities[index][6] > 315 && entities[index][6] <= 360)) {
                entities[index][16] = 1;
                sprite = 41 + zero();
                distance = distance - 8;
            }
            // Column 10 gets the adjusted distance divided by the step for the animation, 5 for
            // frames 40 to 43. Example: 60 pixels at 0 degrees gives (60 - 8) / 5 = 10. The caller
            // then sets state 10.
            entities[index][10] = (short) (distance / stepFor(sprite));
            ((BaseCanvas) game).setAnimation(index + 75, delayFor(index), sprite);
            attacked = true;
        }
        return attacked;
    }

    /**
     * Always returns 0; added to every animation id, it leaves the id unchanged.
     */
    public static int zero() {
        return 0;
    }

    /**
     * Divisor for the lunge step: 5 for animations 40 to 43, and 0 for any other id.
     */
    private static int stepFor(final int i) {
        int ret = 0;
        switch (i) {
            case 40:
                ret = 5;
                break;
            case 41:
                ret = 5;
                break;
            case 42:
                ret = 5;
                break;
            case 43:
                ret = 5;
                break;
            default:
                break;
        }
        return ret;
    }

    // True when the tile under the given pixel position cannot be walked on; positions outside the map are not blocked.
    public final boolean isBlocked(final int i, final int j) {
        int bits = 0;
        // Pixels map to 8-pixel tiles by a right shift of 3, so (35, 20) reads tile (4, 2). The
        // arithmetic shift maps -1 to -8 to tile -1.
        if (i >> 3 < game.mapWidth && j >> 3 < game.mapHeight && i >> 3 > -1 && j >> 3 > -1) {
            // Only the low 12 bits of the tile value count. The tile is blocked when that value
            // exceeds maxWalkCost or equals blockedValue, exitB, itemA or itemB.
            bits = (game.dialog.tileAt(i >> 3, j >> 3) & 8191) & 4095;
            if (bits > game.maxWalkCost || bits == game.blockedValue || bits == game.exitB
                    || bits == game.itemA || bits == game.itemB) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    // Checks both axes toward the navigation target (columns 21/22) for obstacles within 16 pixels.
    private boolean canPathHome(final int index) {
        boolean intersects = false;
        // Where home lies relative to the enemy picks the probe directions. If home shares the
        // enemy's x or y, no branch matches and the result is false.
        if (entities[index][2] > entities[index][21] &&
                entities[index][3] < entities[index][22]) {
            // For offsets from 0 to 16 in steps of tileBits, the leading edge is shifted toward
            // home on x and, separately, on y. The result is true as soon as both shifted probes
            // are blocked at the same offset.
            for (int j = 0; j <= 16; j += game.tileBits) {
                if ((isBlocked(entities[index][2] + attackLeftX[index] - j,
                        entities[index][3] + colorData[index])
                        || isBlocked(entities[index][2] + attackRightX[index] - j,
                        entities[index][3] + bottomOffsetY[index])
                        || hitsSolid(entities[index][2] + attackLeftX[index] - j,
                        entities[index][3] + colorData[index],
                        entities[index][2] + attackRightX[index] - j,
                        entities[index][3] + bottomOffsetY[index]))
                        && (isBlocked(entities[index][2] + attackLeftX[index],
                        entities[index][3] + colorData[index] + j)
                        || isBlocked(entities[index][2] + attackRightX[index],
                        entities[index][3] + bottomOffsetY[index] + j)
                        || hitsSolid(entities[index][2] + attackLeftX[index],
                        entities[index][3] + colorData[index] + j,
                        entities[index][2] + attackRightX[index],
                        entities[index][3] + bottomOffsetY[index] + j))) {
                    return true;
                }
            }
        } else if (entities[index][2] < entities[index][21] &&
                entities[index][3] < entities[index][22]) {
            for (int j = 0; j <= 16; j += game.tileBits) {
                if ((isBlocked(entities[index][2] + attackLeftX[index] + j,
                        entities[index][3] + colorData[index])
                        || isBlocked(entities[index][2] + attackRightX[index] + j,
                        entities[index][3] + bottomOffsetY[index])
                        || hitsSolid(entities[index][2] + attackLeftX[index] + j,
                        entities[index][3] + colorData[index],
                        entities[index][2] + attackRightX[index] + j,
                        entities[index][3] + bottomOffsetY[index]))
                        && (isBlocked(entities[index][2] + attackLeftX[index],
                        entities[index][3] + colorData[index] + j)
                        || isBlocked(entities[index][2] + attackRightX[index],
                        entities[index][3] + bottomOffsetY[index] + j)
                        || hitsSolid(entities[index][2] + attackLeftX[index],
                        entities[index][3] + colorData[index] + j,
                        entities[index][2] + attackRightX[index],
                        entities[index][3] + bottomOffsetY[index] + j))) {
                    return true;
                }
            }
        } else if (entities[index][2] < entities[index][21] &&
                entities[index][3] > entities[index][22]) {
            for (int j = 0; j <= 16; j += game.tileBits) {
                if ((isBlocked(entities[index][2] + attackLeftX[index] + j,
                        entities[index][3] + colorData[index])
                        || isBlocked(entities[index][2] + attackRightX[index] + j,
                        entities[index][3] + bottomOffsetY[index])
                        || hitsSolid(entities[index][2] + attackLeftX[index] + j,
                        entities[index][3] + colorData[index],
                        entities[index][2] + attackRightX[index] + j,
                        entities[index][3] + bottomOffsetY[index]))
                        && (isBlocked(entities[index][2] + attackLeftX[index],
                        entities[index][3] + colorData[index] - j)
                        || isBlocked(entities[index][2] + attackRightX[index],
                        entities[index][3] + bottomOffsetY[index] - j)
                        || hitsSolid(entities[index][2] + attackLeftX[index],
                        entities[index][3] + colorData[index] - j,
                        entities[index][2] + attackRightX[index],
                        entities[index][3] + bottomOffsetY[index] - j))) {
                    return true;
                }
            }
        } else if (entities[index][2] > entities[index][21] &&
                entities[index][3] > entities[index][22]) {
            for (int j = 0; j <= 16; j += game.tileBits) {
                if ((isBlocked(entities[index][2] + attackLeftX[index] - j,
                        entities[index][3] + colorData[index])
                        || isBlocked(entities[index][2] + attackRightX[index] - j,
                        entities[index][3] + bottomOffsetY[index])
                        || hitsSolid(entities[index][2] + attackLeftX[index] - j,
                        entities[index][3] + colorData[index],
                        entities[index][2] + attackRightX[index] - j,
                        entities[index][3] + bottomOffsetY[index]))
                        && (isBlocked(entities[index][2] + attackLeftX[index],
                        entities[index][3] + colorData[index] - j)
                        || isBlocked(entities[index][2] + attackRightX[index],
                        entities[index][3] + bottomOffsetY[index] - j)
                        || hitsSolid(entities[index][2] + attackLeftX[index],
                        entities[index][3] + colorData[index] - j,
                        entities[index][2] + attackRightX[index],
                        entities[index][3] + bottomOffsetY[index] - j))) {
                    return true;
                }
            }
        }
        return intersects;
    }

    // True when the line between the enemy and the player crosses the box of a solid object.
    private boolean collidesWithEntity(final int index) {
        boolean collided = false;
        int entry_z = 0;
        short[] box = new short[10];
        for (short k = 0; k < game.entityCount2; k = (short) (k + 1)) {
            entry_z = game.companionSlots[k];
            // Only objects whose type, objects[][3], is 11 or more count, except type 11 with
            // objects[][2] equal to 6. Their box comes from the sprite in objects[][5].
            if (game.objects[entry_z][3] >= 11
                    && !(game.objects[entry_z][3] == 11 && game.objects[entry_z][2] == 6)) {
                int spr = game.objects[entry_z][5];
                ((BaseCanvas) game).fillSpriteBox(box, game.drawFlags(game.objects[entry_z][10]), (short) spr, 0);
                int ax = game.objects[entry_z][0];
                int ay = game.objects[entry_z][1];
                // Each of the four box edges is tested against the segment from the enemy to
                // (centerX, player y - 10) for kinds 1 to 12. Kind 0 also tests the segment to
                // (centerX, centerY). Negative kinds and kinds above 12 never collide. The first
                // crossing returns true.
                if (entities[index][0] > 0 && entities[index][0] <= 12
                        && (game.segmentsIntersect(ax + box[0],
                        ay + box[1],
                        ax + box[0] + box[2], ay + box[1],
                        game.centerX, (game.playerY >> 8) - 10,
                        entities[index][2], entities[index][3])
                        || game.segmentsIntersect(ax + box[0] + box[2],
                        ay + box[1], ax + box[0] + box[2],
                        ay + box[1] + box[3], game.centerX,
                        (game.playerY >> 8) - 10,
                        entities[index][2], entities[index][3])
                        || game.segmentsIntersect(ax + box[0] + box[2],
                        ay + box[1] + box[3], ax + box[0],
                        ay + box[1] + box[3], game.centerX,
                        (game.playerY >> 8) - 10,
                        entities[index][2], entities[index][3])
                        || game.segmentsIntersect(ax + box[0],
                        ay + box[1] + box[3], ax + box[0],
                        ay + box[1], game.centerX,
                        (game.playerY >> 8) - 10,
                        entities[index][2], entities[index][3]))
                        || entities[index][0] == 8
                        && (game.segmentsIntersect(ax + box[0],
                        ay + box[1], ax + box[0] + box[2],
                        ay + box[1], game.centerX,
                        (game.playerY >> 8) - 10,
                        entities[index][2], entities[index][3])
                        || game.segmentsIntersect(ax + box[0] + box[2],
                        ay + box[1], ax + box[0] + box[2],
                        ay + box[1] + box[3], game.centerX,
                        (game.playerY >> 8) - 10,
                        entities[index][2], entities[index][3])
                        || game.segmentsIntersect(ax + box[0] + box[2],
                        ay + box[1] + box[3], ax + box[0],
                        ay + box[1] + box[3], game.centerX,
                        (game.playerY >> 8) - 10,
                        entities[index][2], entities[index][3])
                        || game.segmentsIntersect(ax + box[0],
                        ay + box[1] + box[3], ax + box[0],
                        ay + box[1], game.centerX,
                        (game.playerY >> 8) - 10,
                        entities[index][2], entities[index][3]))
                        || entities[index][0] == 0
                        && (game.segmentsIntersect(ax + box[0],
                        ay + box[1], ax + box[0] + box[2],
                        ay + box[1], game.centerX,
                        game.centerY,
                        entities[index][2], entities[index][3])
                        || game.segmentsIntersect(ax + box[0] + box[2],
                        ay + box[1], ax + box[0] + box[2],
                        ay + box[1] + box[3], game.centerX,
                        game.centerY,
                        entities[index][2], entities[index][3])
                        || game.segmentsIntersect(ax + box[0] + box[2],
                        ay + box[1] + box[3], ax + box[0],
                        ay + box[1] + box[3], game.centerX,
                        game.centerY,
                        entities[index][2], entities[index][3])
                        || game.segmentsIntersect(ax + box[0],
                        ay + box[1] + box[3], ax + box[0],
                        ay + box[1], game.centerX,
                        game.centerY,
                        entities[index][2], entities[index][3])
                        || game.segmentsIntersect(ax + box[0],
                        ay + box[1], ax + box[0] + box[2],
                        ay + box[1], game.centerX,
                        (game.playerY >> 8) - 10,
                        entities[index][2], entities[index][3])
                        || game.segmentsIntersect(ax + box[0] + box[2],
                        ay + box[1], ax + box[0] + box[2],
                        ay + box[1] + box[3], game.centerX,
                        (game.playerY >> 8) - 10,
                        entities[index][2], entities[index][3])
                        || game.segmentsIntersect(ax + box[0] + box[2],
                        ay + box[1] + box[3], ax + box[0],
                        ay + box[1] + box[3], game.centerX,
                        (game.playerY >> 8) - 10,
                        entities[index][2], entities[index][3])
                        || game.segmentsIntersect(ax + box[0],
                        ay + box[1] + box[3], ax + box[0],
                        ay + box[1], game.centerX,
                        (game.playerY >> 8) - 10,
                        entities[index][2], entities[index][3]))) {
                    return true;
                }
            }
        }
        return collided;
    }

    // True when the box spanned by the two points overlaps a solid object; (-1, -1) as second point checks a small box at the first.
    private boolean hitsSolid(int i, int j,
                              int a, int b) {
        boolean bl = false;
        short[] box = new short[10];
        for (int k = 0, x = 0, y = 0, c = 0, offx = 0, offy = 0, l = 0, r = 0; k < game.entityCount2; k++) {
            r = game.companionSlots[k];
            // The same object filter as collidesWithEntity: types 11 and up, except type 11 with
            // objects[][2] equal to 6.
            if (game.objects[r][3] >= 11
                    && !(game.objects[r][3] == 11 && game.objects[r][2] == 6)) {
                // The box between the two points has the smaller coordinates as its corner and the
                // differences as its size, at least 2 on each side. Example: (10, 20) and (10, 31)
                // give a box at (10, 20) that is 2 wide and 11 high.
                offx = Math.abs(i - a);
                offy = Math.abs(j - b);
                x = i < a ? i : a;
                y = j < b ? j : b;
                if (offx == 0) {
                    offx = 2;
                }
                if (offy == 0) {
                    offy = 2;
                }
                if (a == -1 && b == -1) {
                    x = i;
                    y = j;
                    offx = offy = 5;
                }
                short spr = game.objects[r][5];
                ((BaseCanvas) game).fillSpriteBox(box, game.drawFlags(game.objects[r][10]), (short) spr, 0);
                c = game.objects[r][0];
                l = game.objects[r][1];
                // Objects with an empty sprite box are skipped, and the first overlap returns
                // true.
                if (box[2] > 0 && box[3] > 0 && BaseCanvas.rectsOverlap(c + box[0], l + box[1], box[2], box[3], x, y, offx, offy)) {
                    return true;
                }
            }
        }
        return bl;
    }

    /**
     * Starts a straight walk along the facing: facing 3 takes state 20 with animation 27, facing 1
     * state 21 with 25, facing 0 state 22 with 24, and facing 2 state 23 with 26. Any other facing
     * leaves the state unchanged and sets animation -1.
     */
    private void startWalking(int index) {
        int sprite = -1;
        if (entities[index][16] == 3) {
            setStep(index, 20);
            sprite = 27 + zero();
        } else if (entities[index][16] == 1) {
            setStep(index, 21);
            sprite = 25 + zero();
        } else if (entities[index][16] == 0) {
            setStep(index, 22);
            sprite = 24 + zero();
        } else if (entities[index][16] == 2) {
            setStep(index, 23);
            sprite = 26 + zero();
        }
        ((BaseCanvas) game).setAnimation(index + 75, delayFor(index), sprite);
    }

    /**
     * True when the travel in column 10 has reached mdx in the direction of the facing: at most
     * -mdx for facings 3 and 0, at least mdx for facings 1 and 2. Example: mdx 50 with facing 3
     * needs -50 or less.
     */
    private boolean hasReached(int index, int mdx) {
        boolean bl = false;
        if (entities[index][16] == 3) {
            if (entities[index][10] <= -mdx) {
                bl = true;
            }
        } else if (entities[index][16] == 1) {
            if (entities[index][10] >= mdx) {
                bl = true;
            }
        } else if (entities[index][16] == 0) {
            if (entities[index][10] <= -mdx) {
                bl = true;
            }
        } else if (entities[index][16] == 2) {
            if (entities[index][10] >= mdx) {
                bl = true;
            }
        }
        return bl;
    }

    // Turns a horizontally moving enemy vertically (and the reverse) toward the target point.
    private void turnToward(int index, int i, int j, int s, int t, byte aflags) {
        // Horizontal facings turn vertical: facing 0 if the target y is below the reference y,
        // otherwise facing 2. Vertical facings turn horizontal: facing 3 if the target x is
        // smaller, otherwise facing 1.
        if (entities[index][16] == 3 || entities[index][16] == 1) {
            if (j < t) {
                entities[index][16] = 0;
                // Flag 0 picks the walk animations, 4 plus the new facing; flag 1 picks the run
                // animations, 16 plus the new facing. Any other flag only turns the enemy.
                if (aflags == 0) {
                    ((BaseCanvas) game).setAnimation(index + 75, delayFor(index), 4 + zero());
                } else if (aflags == 1) {
                    ((BaseCanvas) game).setAnimation(index + 75, delayFor(index), 16 + zero());
                }
            } else if (j >= t) {
                entities[index][16] = 2;
                if (aflags == 0) {
                    ((BaseCanvas) game).setAnimation(index + 75, delayFor(index), 6 + zero());
                } else if (aflags == 1) {
                    ((BaseCanvas) game).setAnimation(index + 75, delayFor(index), 18 + zero());
                }
            }
        } else if (entities[index][16] == 0 || entities[index][16] == 2) {
            if (i < s) {
                entities[index][16] = 3;
                if (aflags == 0) {
                    ((BaseCanvas) game).setAnimation(index + 75, delayFor(index), 7 + zero());
                } else if (aflags == 1) {
                    ((BaseCanvas) game).setAnimation(index + 75, delayFor(index), 19 + zero());
                }
            } else if (i >= s) {
                entities[index][16] = 1;
                if (aflags == 0) {
                    ((BaseCanvas) game).setAnimation(index + 75, delayFor(index), 5 + zero());
                } else if (aflags == 1) {
                    ((BaseCanvas) game).setAnimation(index + 75, delayFor(index), 17 + zero());
                }
            }
        }
    }

    // Tries the directions 0, 1, 2, 3 in turn and walks toward the first free one.
    private void setupReturnPath(int index) {
        int i = 1;
        boolean bl = false;
        entities[index][16] = 0;
        // Each facing tried first loads its own leading-edge points, then probes from 0 to 8
        // pixels in steps of tileBits.
        initShadowFrames(index);
        for (int k = 0; k <= 8; k += game.tileBits) {
            if (isBlocked(entities[index][2] + attackLeftX[index],
                    entities[index][3] + colorData[index] - k)
                    || isBlocked(entities[index][2] + attackRightX[index],
                    entities[index][3] + bottomOffsetY[index] - k)
                    || hitsSolid(entities[index][2] + attackLeftX[index],
                    entities[index][3] + colorData[index] - k,
                    entities[index][2] + attackRightX[index],
                    entities[index][3] + bottomOffsetY[index] - k)) {
                bl = true;
                break;
            }
        }
        // A success enters state 6 with walk animation 4 plus the facing; a failure moves on to
        // the next facing.
        if (bl) {
            i = 2;
            bl = false;
        } else {
            entities[index][16] = 0;
            setStep(index, 6);
            ((BaseCanvas) game).setAnimation(index + 75, delayFor(index), 4 + zero());
        }
        if (i == 2) {
            entities[index][16] = 1;
            initShadowFrames(index);
            for (int k = 0; k <= 8; k += game.tileBits) {
                if (isBlocked(entities[index][2] + attackLeftX[index] + k,
                        entities[index][3] + colorData[index])
                        || isBlocked(entities[index][2] + attackRightX[index] + k,
                        entities[index][3] + bottomOffsetY[index])
                        || hitsSolid(entities[index][2] + attackLeftX[index] + k,
                        entities[index][3] + colorData[index],
                        entities[index][2] + attackRightX[index] + k,
                        entities[index][3] + bottomOffsetY[index])) {
                    bl = true;
                    break;
                }
            }
            if (bl) {
                i = 3;
                bl = false;
            } else {
                entities[index][16] = 1;
                setStep(index, 6);
                ((BaseCanvas) game).setAnimation(index + 75, delayFor(index), 5 + zero());
            }
        }
        if (i == 3) {
            entities[index][16] = 2;
            initShadowFrames(index);
            for (int k = 0; k <= 8; k += game.tileBits) {
                if (isBlocked(entities[index][2] + attackLeftX[index],
                        entities[index][3] + colorData[index] + k)
                        || isBlocked(entities[index][2] + attackRightX[index],
                        entities[index][3] + bottomOffsetY[index] + k)
                        || hitsSolid(entities[index][2] + attackLeftX[index],
                        entities[index][3] + colorData[index] + k,
                        entities[index][2] + attackRightX[index],
                        entities[index][3] + bottomOffsetY[index] + k)) {
                    bl = true;
                    break;
                }
            }
            if (bl) {
                i = 4;
                bl = false;
            } else {
                entities[index][16] = 2;
                setStep(index, 6);
                ((BaseCanvas) game).setAnimation(index + 75, delayFor(index), 6 + zero());
            }
        }
        if (i == 4) {
            entities[index][16] = 3;
            initShadowFrames(index);
            for (int k = 0; k <= 8; k += game.tileBits) {
                if (isBlocked(entities[index][2] + attackLeftX[index] - k,
                        entities[index][3] + colorData[index])
                        || isBlocked(entities[index][2] + attackRightX[index] - k,
                        entities[index][3] + bottomOffsetY[index])
                        || hitsSolid(entities[index][2] + attackLeftX[index] - k,
                        entities[index][3] + colorData[index],
                        entities[index][2] + attackRightX[index] - k,
                        entities[index][3] + bottomOffsetY[index])) {
                    bl = true;
                    break;
                }
            }
            // With all four facings blocked, the enemy, now facing 3, sidesteps through
            // avoidObstacle.
            if (bl) {
                avoidObstacle(index);
                return;
            }
            entities[index][16] = 3;
            setStep(index, 6);
            ((BaseCanvas) game).setAnimation(index + 75, delayFor(index), 7 + zero());
        }
    }

    // Moves to the next (x, y, direction) triple of the enemy's path, wrapping at the end.
    private void advanceWaypoint(int index) {
        // Kinds below 9 jump to the waypoint's exact position, so any overshoot within the tick is
        // dropped.
        if (entities[index][0] < 9) {
            entities[index][2] = directionTable[entities[index][17]][entities[index][18]];
            entities[index][3] = directionTable[entities[index][17]][entities[index][19]];
        } else {
            // Kinds 9 and above move only in special cases. Role 4 sets x from the triple numbered
            // column 32 minus 1, and an x index of 32 sets both coordinates.
            if (entities[index][11] == 4) {
                entities[index][2] = directionTable[entities[index][17]][0 + ((entities[index][32] - 1) * 3)];
            } else if (entities[index][18] == 32) {
                entities[index][2] = directionTable[entities[index][17]][entities[index][18]];
                entities[index][3] = directionTable[entities[index][17]][entities[index][19]];
            }
        }
        // The waypoint's facing becomes the current facing, and the three indices then step to the
        // next triple.
        entities[index][16] = directionTable[entities[index][17]][entities[index][20]];
        entities[index][18] += 3;
        entities[index][19] += 3;
        entities[index][20] += 3;
        // Past the end, the indices wrap to the first triple. A row holding a single triple, as
        // initLevel builds, wraps on every call: the indices 3, 4 and 5 reach the length 3 and
        // return to 0, 1 and 2.
        if (entities[index][20] >= directionTable[entities[index][17]].length) {
            entities[index][18] = 0;
            entities[index][19] = 1;
            entities[index][20] = 2;
        }
        // Kinds 0, 1, 7 and 8 restart the walk animation, 4 plus the new facing.
        if (entities[index][0] < 9) {
            switch (entities[index][0]) {
                case 0:
                case 1:
                case 7:
                case 8:
                    ((BaseCanvas) game).setAnimation(index + 75, delayFor(index), 4 + entities[index][16] + zero());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Advances the waypoint once the enemy has reached or passed it along its facing: at or below
     * its y for facing 0, at or above its y for facing 2, at or above its x for facing 1, at or
     * below its x for facing 3.
     */
    private void checkWaypoint(int index) {

        switch (entities[index][16]) {
            case 0:
                if (entities[index][3] <= directionTable[entities[index][17]][entities[index][19]]) {
                    advanceWaypoint(index);
                }
                break;
            case 2:
                if (entities[index][3] >= directionTable[entities[index][17]][entities[index][19]]) {
                    advanceWaypoint(index);
                }
                break;
            case 1:
                if (entities[index][2] >= directionTable[entities[index][17]][entities[index][18]]) {
                    advanceWaypoint(index);
                }
                break;
            case 3:
                if (entities[index][2] <= directionTable[entities[index][17]][entities[index][18]]) {
                    advanceWaypoint(index);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Delay value passed with every animation of the enemy: 5120 for kind 0, 12288 for kinds 1 and
     * 7, 6144 for kind 8, and -1 otherwise.
     */
    public final int delayFor(final int x) {
        int delay = -1;
        switch (entities[x][0]) {
            case 0:
                delay = 5120;
                break;
            case 1:
                delay = 12288;
                break;
            case 7:
                delay = 12288;
                break;
            case 8:
                delay = 6144;
                break;
            default:
                break;
        }
        return delay;
    }

    // Remembers the previous step in costTable and sets the new one.
    public final void setStep(final int index, final int stepA) {
        // State 0 reads this to skip its frame effect when the previous state was 27, and state 3
        // reads it to ignore touching the player right after another state 3.
        game.costTable[index] = entities[index][4];
        entities[index][4] = (short) stepA;
    }

    // Enemies of kinds below 9 still standing (state not 0 or 32), counted again by tickTimer.
    public int pendingCount;

    /**
     * Allocates the per-enemy arrays for n enemy rows and gives each enemy a path row, indexed by
     * its id in column 17, holding one (x, y, facing) triple: where it stands after the level is
     * loaded. Frees every group slot. Call after the level's objects are placed.
     */
    public final void initLevel(int n) {
        // Each call replaces the arrays, so values from a previous level are discarded.
        animIds = new byte[n];
        animFrames = new byte[n];
        animFrames2 = new byte[n];
        animDelays = new byte[n];
        frameCount = new byte[n];
        offsetY2 = new byte[n];
        animData = new byte[n];
        attackTimers = new byte[n];
        attackLeftX = new byte[n];
        colorData = new byte[n];
        attackRightX = new byte[n];
        bottomOffsetY = new byte[n];
        frameE = new byte[n];
        aimBuf = new byte[n];
        effectData = new byte[n];
        frameH = new byte[n];
        lastFrame = new int[n];
        currentFrame = new int[n];
        game.costTable = new short[n];
        // ids ends one above the highest id in column 17 among the rows that are not null. With
        // ids 0, 4 and 2, directionTable gets 5 rows.
        int ids = 0;
        for (int i = 0; i < n; i++) {
            lastFrame[i] = -1;
            if (entities[i] != null && entities[i][17] >= ids) {
                ids = entities[i][17] + 1;
            }
        }
        directionTable = new short[ids][];
        for (int i = 0; i < n; i++) {
            if (entities[i] != null) {
                // Two rows with the same id leave the later row's triple. Ids with no enemy keep a
                // null row.
                directionTable[entities[i][17]] = new short[] {entities[i][2], entities[i][3], entities[i][16]};
                entities[i][18] = 0;
                entities[i][19] = 1;
                entities[i][20] = 2;
            }
        }
        // The slot reset is skipped when damageData has not been allocated yet.
        for (int i = 0; damageData != null && i < damageData.length; i++) {
            damageData[i] = -1;
        }
        active = false;
        pendingCount = 0;
        timer = 1;
    }

    // Counts pendingCount again once timer runs out, then restarts it at 25 ticks.
    public final void tickTimer() {
        // The pre-decrement means a timer of 1 recounts on the very next call, and 25 gives 24
        // calls without a count before the next one.
        if (--timer > 0) {
            return;
        }
        timer = 25;
        pendingCount = 0;
        // Counts enemies of kind below 9 in the first itemTotal rows whose state is neither 0 nor
        // 32.
        for (int i = 0; i < game.itemTotal; i++) {
            if (entities[i] != null && entities[i][0] < 9 && entities[i][4] != 0 && entities[i][4] != 32) {
                pendingCount++;
            }
        }
    }
}
