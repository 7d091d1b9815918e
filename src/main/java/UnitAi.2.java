/**
 * Drives the per-unit behaviour: movement, attack choice, animation state and the per-unit tables.
 */
public final class UnitAi implements Drawable2, Updatable, Drawable, Selectable, Resettable2 {
    /**
     * GameScreen that every decision reads and writes. It is also cast to BaseCanvas for
     * animation, movement-delta and collision-box calls, so the object stored here must be both
     * types or those casts throw ClassCastException.
     */
    public GameScreen game;
    /**
     * While true, nearly every branch that picks a new action, attack, spawn release or retreat is
     * skipped. Movement deltas and most drawing still run, except for action 0, which is drawn
     * only while this is false.
     */
    public boolean active;
    public byte[] aniFrames;
    public byte[] aniFrames2;
    public byte[] aniLen0;
    public byte[] aniLen;
    public byte[] unitAction;
    public byte[] canAttack;
    /** Offsets of the two corners of the body box used while moving. */
    public byte[] moveBoxX1;
    /**
     * Per-unit corner offsets of the body box. They are added to unitData[unit][2]/[3] to get the
     * two probe points passed to isTileBlocked and collidesWithSprites. When a move is blocked,
     * the same absolute corners are copied into columns 12..15 or 28..31.
     */
    public byte[] moveBoxY1;
    public byte[] moveBoxX2;
    public byte[] moveBoxY2;
    /** Offsets of the two corners of the box used while attacking. */
    public byte[] attackBoxX1;
    /**
     * Per-unit corner offsets of the attack box. The facing-based wall probes in actions 5, 11,
     * 12..19 and 20..23 use these instead of the move box.
     */
    public byte[] attackBoxY1;
    public byte[] attackBoxX2;
    public byte[] attackBoxY2;
    /**
     * Last animation frame index already handled for each unit. A handler acts only when
     * getFrameIndex returns a value different from this, which makes a frame-triggered effect fire
     * once per frame change. Setting it to -1 forces the next frame to count as new, because -1
     * differs from any non-negative index. Action 30 reuses it as a counter that cycles from 0 to
     * 15.
     */
    public int[] cooldownCounter;
    /**
     * Frame index read from the unit's animation slot (100 + unit) in the current step. It is
     * compared against cooldownCounter to detect a frame change.
     */
    public int[] attackTimer;
    /**
     * Rows describing spawn groups, selected through spawnGroup. Column 5 plus column 6 minus 1 is
     * the highest spawnCount a group can reach. Column 4 is set to -100 once the group has no unit
     * left to release.
     */
    public short[][] groupData;
    /**
     * For each spawn slot, the unit index most recently released, as found by
     * findIndexByGroup(spawnCount).
     */
    public byte[] spawnedUnit;
    /**
     * For each spawn slot, the row of groupData that slot draws from.
     */
    public byte[] spawnGroup;
    /**
     * For each spawn slot, how many units have been released so far. It is stored as a byte, so it
     * stays valid only while the group limit fits in a byte.
     */
    public byte[] spawnCount;
    /**
     * Spawn slot being processed, copied from the releasing unit's column 35. It is a single
     * shared field, so its value belongs to whichever unit ran the release branch last.
     */
    public byte groupIndex = 0;
    /**
     * Animation id chosen the last time any unit entered action 28. Like groupIndex, it is shared
     * by all units.
     */
    public int unitDir = -1;
    /**
     * When nonzero, units with column 11 equal to 7 stop aiming and switch to the -11/-12 marker
     * sequence kept in column 12 and driven through action 36. When zero, they keep aiming and
     * move to action 28.
     */
    public byte flag3 = 0;
    /**
     * Per-unit rows of shorts, indexed by unit. As used here: [0] picks the fighting style and
     * draw layer (0, 1..7 or 8..9), [1] is a step counter or one-shot flag, and [2]/[3] are the
     * position in whole units. [4] is the action that selects the switch case, [6] an angle and
     * [10] a distance or speed accumulator. [12..15] and [28..31] hold stored blocked boxes, and
     * [12] also holds the -10/-11/-12 markers. [16] is the facing 0..3, [21]/[22] the anchor,
     * [24]/[25] the target, [26]/[27] the return point and [33] a dormancy flag.
     */
    public short[][] unitData;
    /**
     * Vertical distance in whole units from a unit to game.cellGrid[19], captured when the unit
     * enters the -11 sequence. Action 36 compares the absolute value of column 10 against it. It
     * is one shared field, so a second unit entering the sequence overwrites it.
     */
    public int count;

    /** Runs one update step for the given unit: moves it, picks its next action and queues it for drawing. */
    public final void updateUnit(int unit) {
        // A unit is processed only with a non-negative action, column 11 not -1 and column 33
        // zero. The spawn release below clears column 33, so a unit with column 33 nonzero stays
        // frozen and undrawn until its group releases it.
        if (unitData[unit][4] >= 0 && unitData[unit][11] != -1 && unitData[unit][33] == 0) {
            // Before deciding anything, the box offsets are refreshed for the current action:
            // movement-style actions 3, 4, 6, 7 and 9 through setBoundsOffsets, actions 12..23
            // from a table, and actions 5 and 11 through setFrameRects.
            if ((unitData[unit][4] == 4 || unitData[unit][4] == 7 || unitData[unit][4] == 9 || unitData[unit][4] == 3
                    || unitData[unit][4] == 6) && !active) {
                setBoundsOffsets(unit);
            }
            if (unitData[unit][4] >= 12 && unitData[unit][4] <= 23 && !active) {
                setBoundsFromTable(unit);
            }
            if (unitData[unit][4] == 5 || unitData[unit][4] == 11) {
                setFrameRects(unit);
            }
            ((BaseCanvas) game).tickAnimation(100 + unit, game.keyState);
            int deltaX = 0;
            int deltaY = 0;
            // Actions 10, 11, 28 and 32 skip this movement step. For all other actions the delta
            // from getDeltaX(0)/getDeltaY(0) is added to the position first, and the wall checks
            // later may subtract it again.
            if (unitData[unit][4] != 10 && unitData[unit][4] != 11 && unitData[unit][4] != 28 && unitData[unit][4] != 32) {
                deltaX = ((BaseCanvas) game).getDeltaX(0);
                deltaY = ((BaseCanvas) game).getDeltaY(0);
                unitData[unit][2] += deltaX;
                unitData[unit][3] += deltaY;
                // For action 9, the blocked box stored in columns 28..31 moves along with the unit
                // on the axis it faces. Facings 1 and 3 shift x, and facings 0 and 2 shift y. The
                // later test against that box then compares with where the wall is relative to the
                // unit.
                if (unitData[unit][4] == 9) {
                    if (unitData[unit][16] != 0 && unitData[unit][16] != 2) {
                        unitData[unit][28] += deltaX;
                        unitData[unit][30] += deltaX;
                    } else {
                        unitData[unit][29] += deltaY;
                        unitData[unit][31] += deltaY;
                    }
                }
                // Action 7 keeps its stored box in columns 12..15 aligned the same way as action 9
                // does above.
                if (unitData[unit][4] == 7) {
                    if (unitData[unit][16] != 0 && unitData[unit][16] != 2) {
                        unitData[unit][12] += deltaX;
                        unitData[unit][14] += deltaX;
                    } else {
                        unitData[unit][13] += deltaY;
                        unitData[unit][15] += deltaY;
                    }
                }
                // For action 3, column 10 accumulates the distance travelled along the facing
                // axis. Facings 1 and 3 add the x delta, and facings 0 and 2 add the y delta.
                // reachedLimit(unit, 90) in case 3 tests this running total, and it is cleared to
                // 0 when the limit is hit.
                if (unitData[unit][4] == 3) {
                    if (unitData[unit][16] != 3 && unitData[unit][16] != 1) {
                        if (unitData[unit][16] == 0 || unitData[unit][16] == 2) {
                            unitData[unit][10] += deltaY;
                        }
                    } else {
                        unitData[unit][10] += deltaX;
                    }
                }
            }
            // One-time entry into the descent sequence. The marker -10 in column 12 becomes -11,
            // so this block cannot run twice for the same unit. The unit faces 0 and switches to
            // action 36 with column 10 cleared, and count records its vertical gap to
            // cellGrid[19].
            if (flag3 != 0 && (unitData[unit][17] == 27 || unitData[unit][17] == 30) && unitData[unit][4] != 36
                    && unitData[unit][12] == -10) {
                unitData[unit][12] = -11;
                Math.abs(game.cellGrid[19][0] - unitData[unit][2]);
                count = Math.abs(game.cellGrid[19][1] - unitData[unit][3]);
                unitData[unit][16] = 0;
                setAction(unit, 36);
                unitData[unit][10] = 0;
                ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), 16 + unitData[unit][16] + jitter());
            }
            // The labelled block lets a case leave with "break dispatch", which skips
            // turnToTarget. A plain "break" leaves only the switch, so turnToTarget(unit) runs
            // after it.
            dispatch: {
                switch (unitData[unit][4]) {
                    case 0:
                        // Action 0 tracks animation frames to fire frame-timed effects, handles
                        // the column 11 modes 6, 7 and 8, and otherwise idles.
                        if (!active) {
                            int frameOffset = 0;
                            // Units whose game.unitTypes entry is 27 skip this block, keep
                            // frameOffset 0 and never queue item 37 here.
                            if (game.unitTypes[unit] != 27) {
                                attackTimer[unit] = ((BaseCanvas) game).getFrameIndex(100 + unit);
                                if (unitData[unit][0] == 0 || unitData[unit][0] <= 0 || unitData[unit][0] < 8) {}
                                frameOffset = 58;
                                // When frame 0 is newly reached, queue item 37 at the unit
                                // position. The position is shifted left by 8 because queueItem
                                // takes the fixed-point form that playerX and playerY use, from
                                // which >> 8 recovers whole units.
                                if (attackTimer[unit] != cooldownCounter[unit]) {
                                    if (attackTimer[unit] == 0) {
                                        ((BaseCanvas) game).setAnimation(350 + unit, 9217, 58);
                                        game.queueItem(37, unitData[unit][2] << 8, unitData[unit][3] << 8, 350 + unit, unit, 58);
                                    }
                                    // Styles 8 and 9 do not record the frame here. The check just
                                    // below can then still see the change and fire its own effect
                                    // on frame 4.
                                    if (unitData[unit][0] != 8 && unitData[unit][0] != 9) {
                                        cooldownCounter[unit] = attackTimer[unit];
                                    }
                                }
                            }
                            // Styles 8 and 9 queue item 36 in slot 91 + unit when frame 4 is newly
                            // reached, then record the frame so it fires once.
                            if ((unitData[unit][0] == 8 || unitData[unit][0] == 9) && attackTimer[unit] != cooldownCounter[unit]) {
                                if (attackTimer[unit] == 4) {
                                    ((BaseCanvas) game).setAnimation(91 + unit, 9217, frameOffset);
                                    game.queueItem(36, unitData[unit][2] << 8, unitData[unit][3] << 8, 91 + unit, unit, frameOffset);
                                }
                                cooldownCounter[unit] = attackTimer[unit];
                            }
                            if (unitData[unit][11] != 6 && unitData[unit][11] != 8) {
                                // Mode 7 waits for the animation delay, then counts steps in
                                // column 1 while flag3 is 0. Because the test uses a
                                // post-increment, it compares the old value: starting from 0, the
                                // switch happens on the 21st eligible step. The unit then goes to
                                // action 37, and the unit returned by findIndexByGroup(27) gets
                                // column 5 set to 200 and animation 46 plus facing.
                                if (unitData[unit][11] == 7) {
                                    if (((BaseCanvas) game).getAnimationTime(100 + unit) >= attackDelayFor(unit)) {
                                        int unusedOffset = 0;
                                        int leader = findIndexByGroup(27);
                                        if (flag3 == 0 && unitData[unit][1]++ >= 20) {
                                            setAction(unit, 37);
                                            unitData[leader][5] = 200;
                                            ((BaseCanvas) game).setAnimation(100 + leader, getAnimationId(leader),
                                                    46 + unitData[leader][16] + jitter());
                                        }
                                    }
                                } else if (unitData[unit][7] == -1 && unitData[unit][8] == -1 && unitData[unit][9] == -1
                                        && unitData[unit][23] > 50
                                        && (unitData[unit][7] == -1 || unitData[unit][8] == -1 || unitData[unit][9] == -1)) {
                                    // A unit with all three link columns 7, 8 and 9 equal to -1
                                    // has its column 23 reset to 0 once it exceeds 50.
                                    unitData[unit][23] = 0;
                                }
                            } else {
                                // Release the next unit of this spawn group, or mark the group as exhausted.
                                unitData[unit][11] = 101;
                                groupIndex = (byte) unitData[unit][35];
                                // Example: with groupData columns 5 = 2 and 6 = 3 the limit is 4,
                                // so spawnCount can grow from its start value up to 4, releasing
                                // one unit per call. Once it reaches 4, the else branch marks the
                                // group exhausted.
                                if (spawnCount[groupIndex] < groupData[spawnGroup[groupIndex]][5]
                                        + groupData[spawnGroup[groupIndex]][6] - 1) {
                                    spawnCount[groupIndex]++;
                                    spawnedUnit[groupIndex] = (byte) findIndexByGroup(spawnCount[groupIndex]);
                                    // Clearing column 33 lets the guard at the top of updateUnit
                                    // process the released unit from the next update on. Its
                                    // target becomes the player position, and its anchor and saved
                                    // facing become its current position and facing.
                                    unitData[spawnedUnit[groupIndex]][33] = 0;
                                    unitData[spawnedUnit[groupIndex]][1] = 0;
                                    int offsetX = (game.playerX >> 8) - unitData[spawnedUnit[groupIndex]][2];
                                    int offsetY = (game.playerY >> 8) - unitData[spawnedUnit[groupIndex]][3];
                                    // offsetX plus the unit x is simply playerX >> 8, truncated to
                                    // short. The same pattern recurs below wherever column 24 or
                                    // 25 is set.
                                    unitData[spawnedUnit[groupIndex]][24] = (short) (offsetX + unitData[spawnedUnit[groupIndex]][2]);
                                    unitData[spawnedUnit[groupIndex]][25] = (short) (offsetY + unitData[spawnedUnit[groupIndex]][3]);
                                    unitData[spawnedUnit[groupIndex]][21] = unitData[spawnedUnit[groupIndex]][2];
                                    unitData[spawnedUnit[groupIndex]][22] = unitData[spawnedUnit[groupIndex]][3];
                                    unitData[spawnedUnit[groupIndex]][23] = unitData[spawnedUnit[groupIndex]][16];
                                    // The released unit's first action depends on its style. Style
                                    // 0 goes to action 4 with animation 16 plus facing. Otherwise,
                                    // mode 6 goes to action 2 with animation 0 plus facing, and
                                    // mode 8 goes to action 1 with animation 4 plus facing. Any
                                    // other mode keeps its current action and animation.
                                    if (unitData[spawnedUnit[groupIndex]][0] == 0) {
                                        setAction(spawnedUnit[groupIndex], 4);
                                        ((BaseCanvas) game).setAnimation(100 + spawnedUnit[groupIndex],
                                                getAnimationId(spawnedUnit[groupIndex]),
                                                16 + unitData[spawnedUnit[groupIndex]][16] + jitter());
                                    } else if (unitData[spawnedUnit[groupIndex]][11] == 6) {
                                        setAction(spawnedUnit[groupIndex], 2);
                                        ((BaseCanvas) game).setAnimation(100 + spawnedUnit[groupIndex],
                                                getAnimationId(spawnedUnit[groupIndex]),
                                                0 + unitData[spawnedUnit[groupIndex]][16] + jitter());
                                    } else if (unitData[spawnedUnit[groupIndex]][11] == 8) {
                                        setAction(spawnedUnit[groupIndex], 1);
                                        ((BaseCanvas) game).setAnimation(100 + spawnedUnit[groupIndex],
                                                getAnimationId(spawnedUnit[groupIndex]),
                                                4 + unitData[spawnedUnit[groupIndex]][16] + jitter());
                                    }
                                } else {
                                    // Column 4 = -100 marks the group as exhausted. With
                                    // anglePeriod 2, game.isBoss is cleared only once both group
                                    // rows 3 and 4 carry that mark. With anglePeriod 1, exhausting
                                    // group 0 or 1 triggers its own game event or start index.
                                    groupData[spawnGroup[groupIndex]][4] = -100;
                                    if (game.anglePeriod == 2) {
                                        if (groupData[3][4] == -100 && groupData[4][4] == -100) {
                                            game.isBoss = false;
                                        }
                                    } else if (game.anglePeriod == 1 && spawnGroup[groupIndex] == 0) {
                                        game.triggerEvent(4, 15);
                                    } else if (game.anglePeriod == 1 && spawnGroup[groupIndex] == 1) {
                                        game.groupStartIndex = 107;
                                    }
                                }
                            }
                        }
                        break dispatch;
                    case 1:
                        // Action 1 moves through updateMovement, then checks whether to engage.
                        // Engagement happens within 410 units when canShootAt, isTargetInRange2
                        // and not isBlockedByEntity all hold. It also happens within 60 units when
                        // the unit is outside both zone rectangles, canShootAt fails and it is not
                        // blocked.
                        updateMovement(unit);
                        if (distance(unitData[unit][2], unitData[unit][3], game.playerX >> 8, game.playerY >> 8) <= 410L
                                && (canShootAt(unit) && !isBlockedByEntity(unit) && isTargetInRange2(unit)
                                || !game.isInsideRect(unitData[unit][2], unitData[unit][3], game.zoneX, game.zoneY, 4, 1)
                                && !game.isInsideRect(unitData[unit][2], unitData[unit][3], game.zoneX, (game.playerY >> 8) - 10, 4, 1)
                                && !canShootAt(unit) && !isBlockedByEntity(unit)
                                && distance(unitData[unit][2], unitData[unit][3], game.playerX >> 8, game.playerY >> 8) <= 60L)) {
                            // Styles 1..9 start action 5 with cooldownCounter -1, so the first
                            // attack frame counts as new. Style 0 and anything outside 1..9 switch
                            // to action 4 with animation 16 plus facing and a cleared step
                            // counter.
                            if (unitData[unit][0] >= 1 && unitData[unit][0] <= 9) {
                                setAction(unit, 5);
                                cooldownCounter[unit] = -1;
                                ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), 0 + unitData[unit][16] + jitter());
                            } else {
                                ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), 16 + unitData[unit][16] + jitter());
                                setAction(unit, 4);
                                unitData[unit][1] = 0;
                            }
                            int offsetX = (game.playerX >> 8) - unitData[unit][2];
                            int offsetY = (game.playerY >> 8) - unitData[unit][3];
                            unitData[unit][24] = (short) (offsetX + unitData[unit][2]);
                            unitData[unit][25] = (short) (offsetY + unitData[unit][3]);
                            // Columns 21/22 save where the unit engaged from, and column 23 saves
                            // its facing. Cases 4 and 7 later copy the anchor into the return
                            // point 26/27 when a retreat starts.
                            unitData[unit][21] = unitData[unit][2];
                            unitData[unit][22] = unitData[unit][3];
                            unitData[unit][23] = unitData[unit][16];
                        }
                        break dispatch;
                    case 2:
                        if (!active) {
                            // In mode 7 the unit aims instead of walking. The angle to a point 16
                            // units left of the player is split into four facings: (45,135] gives
                            // 0, (135,225] gives 3, (225,315] gives 2, and above 315 up to 360 or
                            // (0,45] gives 1. An angle of exactly 0 matches no branch, so the
                            // facing keeps its old value. Action 28 then starts.
                            if (unitData[unit][11] == 7) {
                                if (canShootAt(unit) && isTargetInRange2(unit)) {
                                    unitData[unit][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8,
                                            unitData[unit][2], unitData[unit][3], 1);
                                    if (unitData[unit][6] <= 135 && unitData[unit][6] > 45) {
                                        unitData[unit][16] = 0;
                                    } else if (unitData[unit][6] > 135 && unitData[unit][6] <= 225) {
                                        unitData[unit][16] = 3;
                                    } else if (unitData[unit][6] > 225 && unitData[unit][6] <= 315) {
                                        unitData[unit][16] = 2;
                                    } else if (unitData[unit][6] > 315 && unitData[unit][6] <= 360
                                            || unitData[unit][6] > 0 && unitData[unit][6] <= 45) {
                                        unitData[unit][16] = 1;
                                    }
                                    setAction(unit, 28);
                                    unitData[unit][24] = (short) ((game.playerX >> 8) - unitData[unit][2] + unitData[unit][2]);
                                    unitData[unit][25] = (short) ((game.playerY >> 8) - unitData[unit][3] + unitData[unit][3]);
                                    unitData[unit][1] = 0;
                                }
                            } else if (distance(unitData[unit][2], unitData[unit][3], game.playerX >> 8, game.playerY >> 8) <= 410L
                                    && (canShootAt(unit) && !isBlockedByEntity(unit) && isTargetInRange2(unit)
                                    || !game.isInsideRect(unitData[unit][2], unitData[unit][3], game.zoneX, game.zoneY, 4, 1)
                                    && !game.isInsideRect(unitData[unit][2], unitData[unit][3], game.zoneX, (game.playerY >> 8) - 10, 4, 1)
                                    && !canShootAt(unit) && !isBlockedByEntity(unit)
                                    && distance(unitData[unit][2], unitData[unit][3], game.playerX >> 8, game.playerY >> 8) <= 60L
                                    && isTargetInRange2(unit))) {
                                // This uses the same engagement test as action 1, except that
                                // isTargetInRange2 is also required in the close-range
                                // alternative. A match switches to action 4, and with anglePeriod
                                // 1 a unit whose column 17 is 7 also stops the audio.
                                int offsetX = (game.playerX >> 8) - unitData[unit][2];
                                int offsetY = (game.playerY >> 8) - unitData[unit][3];
                                unitData[unit][24] = (short) (offsetX + unitData[unit][2]);
                                unitData[unit][25] = (short) (offsetY + unitData[unit][3]);
                                unitData[unit][21] = unitData[unit][2];
                                unitData[unit][22] = unitData[unit][3];
                                unitData[unit][23] = unitData[unit][16];
                                ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), 16 + unitData[unit][16] + jitter());
                                setAction(unit, 4);
                                unitData[unit][1] = 0;
                                if (game.anglePeriod == 1 && unitData[unit][17] == 7) {
                                    game.stopAudio();
                                }
                            }
                        }
                        break dispatch;
                    case 3:
                        if (!active) {
                            // Style 0 units walk in action 3. They advance while they can shoot
                            // and are not blocked, and otherwise they turn toward the target.
                            // Other styles only reach the distance check below.
                            if (unitData[unit][0] == 0) {
                                if (canShootAt(unit) && !isBlockedByEntity(unit)) {
                                    advanceOnTarget(unit);
                                } else {
                                    turnToTarget(unit);
                                }
                            }
                            // After 90 units of travel counted in column 10, the unit attacks if
                            // it can. Style 0 also gets cooldownCounter -1 for a fresh first
                            // frame. Otherwise it turns again, and the travelled distance restarts
                            // from 0 either way.
                            if (reachedLimit(unit, 90)) {
                                if (canShootAt(unit) && !isBlockedByEntity(unit)) {
                                    setAction(unit, 5);
                                    if (unitData[unit][0] == 0) {
                                        cooldownCounter[unit] = -1;
                                    }
                                } else {
                                    turnToTarget(unit);
                                }
                                unitData[unit][10] = 0;
                            }
                            int hitWall = 0;
                            int nearPlayer = 0;
                            if (isTileBlocked(unitData[unit][2] + moveBoxX1[unit], unitData[unit][3] + moveBoxY1[unit])
                                    || isTileBlocked(unitData[unit][2] + moveBoxX2[unit], unitData[unit][3] + moveBoxY2[unit])
                                    || collidesWithSprites(unitData[unit][2] + moveBoxX1[unit], unitData[unit][3] + moveBoxY1[unit],
                                    unitData[unit][2] + moveBoxX2[unit], unitData[unit][3] + moveBoxY2[unit])) {
                                hitWall = 1;
                            }
                            // The near-player check applies only with anglePeriod 1, no pending
                            // event, the game.lightX unit not in mode 2, and a unit type other
                            // than 3. It then defers to touchesNearby.
                            if (game.anglePeriod == 1 && unitData[game.lightX][11] != 2 && !game.eventPending
                                    && game.unitTypes[unit] != 3 && touchesNearby()) {
                                nearPlayer = 1;
                            }
                            if (nearPlayer != 0) {
                                // Subtracting exactly the delta added at the top cancels this
                                // step's move, provided getDeltaX(0) still reports the same value.
                                // Style 0 then picks a new frame, and other styles reset the
                                // distance and chase.
                                unitData[unit][2] -= ((BaseCanvas) game).getDeltaX(0);
                                unitData[unit][3] -= ((BaseCanvas) game).getDeltaY(0);
                                if (unitData[unit][0] == 0) {
                                    chooseFrame(unit);
                                } else {
                                    unitData[unit][10] = 0;
                                    triggerChase(unit);
                                }
                            }
                            if (hitWall != 0) {
                                // Multiplication binds before the shift, so this subtracts
                                // (3*dx)>>1. With dx = 4, 4 is added at the top and 6 removed
                                // here, leaving the unit 2 units back from where it began this
                                // step.
                                unitData[unit][2] -= 3 * ((BaseCanvas) game).getDeltaX(0) >> 1;
                                unitData[unit][3] -= 3 * ((BaseCanvas) game).getDeltaY(0) >> 1;
                                triggerChase(unit);
                            }
                        }
                        break dispatch;
                    case 4:
                        {
                            int wallAhead = 0;
                            long initialDistance = 0L;
                            long targetDistance;
                            // With game.aiNode 1 the distance is measured to a point 16 units left
                            // of the player, matching the aim point used by the mode 7 angle code.
                            if (game.aiNode == 1) {
                                targetDistance = distance(unitData[unit][2], unitData[unit][3], (game.playerX >> 8) - 16, game.playerY >> 8);
                            } else {
                                targetDistance = distance(unitData[unit][2], unitData[unit][3], game.playerX >> 8, game.playerY >> 8);
                            }
                            // Attack when not active and either no event is pending or the
                            // game.lightX unit is not in mode 2. Style 0 must be outside the
                            // rectangle around the player, and other styles outside the one at
                            // game.zoneX. The unit must also not be blocked, be within
                            // getAttackFrame(unit), the player health must be above 0 and
                            // game.symFrame must not be 11 or 12.
                            if (!active && (!game.eventPending || unitData[game.lightX][11] != 2) && (unitData[unit][0] != 0
                                    && !game.isInsideRect(unitData[unit][2], unitData[unit][3], game.zoneX, (game.playerY >> 8) - 10, 4, 1)
                                    || unitData[unit][0] == 0
                                    && !game.isInsideRect(unitData[unit][2], unitData[unit][3], game.playerX >> 8, (game.playerY >> 8) - 10, 4, 1))
                                    && !isBlockedByEntity(unit) && targetDistance <= getAttackFrame(unit) && game.health > 0
                                    && game.symFrame != 11 && game.symFrame != 12) {
                                chooseDirectionAndAttack(unit);
                                break dispatch;
                            }
                            if ((isTileBlocked(unitData[unit][2] + moveBoxX1[unit], unitData[unit][3] + moveBoxY1[unit])
                                    || isTileBlocked(unitData[unit][2] + moveBoxX2[unit], unitData[unit][3] + moveBoxY2[unit])
                                    || collidesWithSprites(unitData[unit][2] + moveBoxX1[unit], unitData[unit][3] + moveBoxY1[unit],
                                    unitData[unit][2] + moveBoxX2[unit], unitData[unit][3] + moveBoxY2[unit])) && !active) {
                                wallAhead = 1;
                            }
                            if (wallAhead != 0) {
                                // The blocked body box is saved in columns 12..15 so action 7 can
                                // later test whether the wall is still there. The unit is pushed
                                // back by (3*dx)>>1.
                                unitData[unit][12] = (short) (unitData[unit][2] + moveBoxX1[unit]);
                                unitData[unit][13] = (short) (unitData[unit][3] + moveBoxY1[unit]);
                                unitData[unit][14] = (short) (unitData[unit][2] + moveBoxX2[unit]);
                                unitData[unit][15] = (short) (unitData[unit][3] + moveBoxY2[unit]);
                                unitData[unit][2] -= 3 * ((BaseCanvas) game).getDeltaX(0) >> 1;
                                unitData[unit][3] -= 3 * ((BaseCanvas) game).getDeltaY(0) >> 1;
                                // The game.lightX unit in mode 2 keeps action 4 while an event is
                                // pending, so it does not switch to wall-avoidance action 7.
                                if (game.eventPending && unit == game.lightX && unitData[game.lightX][11] == 2) {
                                    break dispatch;
                                }
                                setAction(unit, 7);
                                turnTowards(unit, game.playerX >> 8, game.playerY >> 8, unitData[unit][2], unitData[unit][3], (byte) 0);
                                break dispatch;
                            }
                            // No attack and no wall, so updateBehavior moves the unit and the
                            // target is refreshed to the player position.
                            updateBehavior(unit);
                            if (!active) {
                                unitData[unit][24] = (short) ((game.playerX >> 8) - unitData[unit][2] + unitData[unit][2]);
                                unitData[unit][25] = (short) ((game.playerY >> 8) - unitData[unit][3] + unitData[unit][3]);
                                // While the unit sits inside both zone rectangles or is blocked by
                                // another entity, column 1 counts up. At 1000 steps it retreats:
                                // action 6, return point equal to the anchor from columns 21/22,
                                // one attemptMoveAtLimitState call, and the counter reset.
                                if (game.isInsideRect(unitData[unit][2], unitData[unit][3], game.zoneX, game.zoneY, 4, 1)
                                        && game.isInsideRect(unitData[unit][2], unitData[unit][3], game.zoneX, (game.playerY >> 8) - 10, 4, 1)
                                        || isBlockedByEntity(unit)) {
                                    unitData[unit][1]++;
                                    if (unitData[unit][1] >= 1000) {
                                        setAction(unit, 6);
                                        int backX = unitData[unit][21] - unitData[unit][2];
                                        int backY = unitData[unit][22] - unitData[unit][3];
                                        unitData[unit][26] = (short) (backX + unitData[unit][2]);
                                        unitData[unit][27] = (short) (backY + unitData[unit][3]);
                                        attemptMoveAtLimitState(unit);
                                        unitData[unit][1] = 0;
                                    }
                                }
                            }
                            break dispatch;
                        }
                    case 5:
                        // Action 5 branches on fighting style. Style 0 attacks in melee, styles
                        // 1..7 attack at range and return to a walking action, and styles 8 and 9
                        // go to the aiming action 28.
                        switch (unitData[unit][0]) {
                            case 0:
                                attackTimer[unit] = ((BaseCanvas) game).getFrameIndex(100 + unit);
                                if (attackTimer[unit] != cooldownCounter[unit]) {
                                    cooldownCounter[unit] = attackTimer[unit];
                                }
                                if (!active) {
                                    // getCollisionBox fills box[0..3] with an offset and size for
                                    // the current frame. The offset is made absolute by adding the
                                    // unit position. The player hurt area is the 35 by 30
                                    // rectangle starting 16 units left of and 50 units above the
                                    // player position.
                                    short[] box = new short[5];
                                    ((BaseCanvas) game).getCollisionBox(box, 100 + unit, 0);
                                    box[0] += unitData[unit][2];
                                    box[1] += unitData[unit][3];
                                    if (game.aiNode == 1) {
                                        // A hit needs a non-empty box, overlap with that
                                        // rectangle, game.symFrame other than 3 or 4 and
                                        // nameAnimFlag false. Both aiNode branches apply the same
                                        // test and call onEntityTouched with 15.
                                        if (box[2] > 0 && box[3] > 0 && BaseCanvas.rectsOverlap(box[0], box[1], box[2], box[3],
                                                (game.playerX >> 8) - 16, (game.playerY >> 8) - 50, 35, 30)
                                                && game.symFrame != 3 && game.symFrame != 4 && !game.nameAnimFlag) {
                                            game.onEntityTouched(15, unit);
                                        }
                                    } else if (box[2] > 0 && box[3] > 0 && BaseCanvas.rectsOverlap(box[0], box[1], box[2], box[3],
                                            (game.playerX >> 8) - 16, (game.playerY >> 8) - 50, 35, 30)
                                            && game.symFrame != 3 && game.symFrame != 4 && !game.nameAnimFlag) {
                                        game.onEntityTouched(15, unit);
                                    }
                                }
                                // Once the attack animation has run for attackDelayFor(unit), the
                                // unit probes up to 24 units ahead in its facing: +y for facing 0,
                                // -x for 1, -y for 2 and +x for 3. A wall there leads to
                                // tryAttackFromDirection, and open space leads to chooseFrame.
                                if (!active && ((BaseCanvas) game).getAnimationTime(100 + unit) >= attackDelayFor(unit)) {
                                    if (unitData[unit][16] == 0) {
                                        int nearAttackWall = 0;
                                        // The probe advances by game.tolerance >> 1. With
                                        // tolerance 8 it tests offsets 0, 4, 8, …, 24, which is
                                        // seven positions, and stops at the first blocked one.
                                        for (int step = 0; step <= 24; step += game.tolerance >> 1) {
                                            if (isTileBlocked(unitData[unit][2] + attackBoxX1[unit], unitData[unit][3] + step)
                                                    || isTileBlocked(unitData[unit][2] + attackBoxX2[unit], unitData[unit][3] + step)
                                                    || collidesWithSprites(unitData[unit][2] + attackBoxX1[unit], unitData[unit][3] + step,
                                                    unitData[unit][2] + attackBoxX2[unit], unitData[unit][3] + step)) {
                                                nearAttackWall = 1;
                                                break;
                                            }
                                        }
                                        if (nearAttackWall != 0) {
                                            tryAttackFromDirection(unit);
                                        } else {
                                            chooseFrame(unit);
                                        }
                                    } else if (unitData[unit][16] == 1) {
                                        int nearAttackWall = 0;
                                        for (int step = 0; step <= 24; step += game.tolerance >> 1) {
                                            if (isTileBlocked(unitData[unit][2] - step, unitData[unit][3] + attackBoxY1[unit])
                                                    || isTileBlocked(unitData[unit][2] - step, unitData[unit][3] + attackBoxY2[unit])
                                                    || collidesWithSprites(unitData[unit][2] - step, unitData[unit][3] + attackBoxY1[unit],
                                                    unitData[unit][2] - step, unitData[unit][3] + attackBoxY2[unit])) {
                                                nearAttackWall = 1;
                                                break;
                                            }
                                        }
                                        if (nearAttackWall != 0) {
                                            tryAttackFromDirection(unit);
                                        } else {
                                            chooseFrame(unit);
                                        }
                                    } else if (unitData[unit][16] == 2) {
                                        int nearAttackWall = 0;
                                        for (int step = 0; step <= 24; step += game.tolerance >> 1) {
                                            if (isTileBlocked(unitData[unit][2] + attackBoxX1[unit], unitData[unit][3] - step)
                                                    || isTileBlocked(unitData[unit][2] + attackBoxX2[unit], unitData[unit][3] - step)
                                                    || collidesWithSprites(unitData[unit][2] + attackBoxX1[unit], unitData[unit][3] - step,
                                                    unitData[unit][2] + attackBoxX2[unit], unitData[unit][3] - step)) {
                                                nearAttackWall = 1;
                                                break;
                                            }
                                        }
                                        if (nearAttackWall != 0) {
                                            tryAttackFromDirection(unit);
                                        } else {
                                            chooseFrame(unit);
                                        }
                                    } else if (unitData[unit][16] == 3) {
                                        int nearAttackWall = 0;
                                        for (int step = 0; step <= 24; step += game.tolerance >> 1) {
                                            if (isTileBlocked(unitData[unit][2] + step, unitData[unit][3] + attackBoxY1[unit])
                                                    || isTileBlocked(unitData[unit][2] + step, unitData[unit][3] + attackBoxY2[unit])
                                                    || collidesWithSprites(unitData[unit][2] + step, unitData[unit][3] + attackBoxY1[unit],
                                                    unitData[unit][2] + step, unitData[unit][3] + attackBoxY2[unit])) {
                                                nearAttackWall = 1;
                                                break;
                                            }
                                        }
                                        if (nearAttackWall != 0) {
                                            tryAttackFromDirection(unit);
                                        } else {
                                            chooseFrame(unit);
                                        }
                                    }
                                }
                                break dispatch;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                // Ranged styles fire through attackAtDistance. Column 1 is cleared
                                // and the target is reset to the player position. attackAtDistance
                                // may have set a new action, and nothing here overrides it.
                                attackAtDistance(unit);
                                unitData[unit][1] = 0;
                                unitData[unit][24] = (short) ((game.playerX >> 8) - unitData[unit][2] + unitData[unit][2]);
                                unitData[unit][25] = (short) ((game.playerY >> 8) - unitData[unit][3] + unitData[unit][3]);
                                unitData[unit][1] = 0;
                                break dispatch;
                            case 8:
                            case 9:
                                // Styles 8 and 9 leave melee for the aiming action 28 with the
                                // target on the player. Any other style value leaves the unit in
                                // action 5 unchanged.
                                setAction(unit, 28);
                                unitData[unit][24] = (short) ((game.playerX >> 8) - unitData[unit][2] + unitData[unit][2]);
                                unitData[unit][25] = (short) ((game.playerY >> 8) - unitData[unit][3] + unitData[unit][3]);
                                unitData[unit][1] = 0;
                                break dispatch;
                            default:
                                break dispatch;
                        }
                    case 6:
                        // Action 6 walks back toward the return point. On a wall it stores the
                        // blocked box in columns 28..31 and pushes back. Style 0 goes back
                        // 4*(dx>>1), others 3*(dx>>1). With dx = 5 that is 8 or 6 units, and with
                        // dx = 3 it is 4 or 3. It then enters action 9 and sidesteps if
                        // canSidestep allows, or turns toward the anchor.
                        if (isTileBlocked(unitData[unit][2] + moveBoxX1[unit], unitData[unit][3] + moveBoxY1[unit])
                                || isTileBlocked(unitData[unit][2] + moveBoxX2[unit], unitData[unit][3] + moveBoxY2[unit])
                                || collidesWithSprites(unitData[unit][2] + moveBoxX1[unit], unitData[unit][3] + moveBoxY1[unit],
                                unitData[unit][2] + moveBoxX2[unit], unitData[unit][3] + moveBoxY2[unit])) {
                            unitData[unit][28] = (short) (unitData[unit][2] + moveBoxX1[unit]);
                            unitData[unit][29] = (short) (unitData[unit][3] + moveBoxY1[unit]);
                            unitData[unit][30] = (short) (unitData[unit][2] + moveBoxX2[unit]);
                            unitData[unit][31] = (short) (unitData[unit][3] + moveBoxY2[unit]);
                            if (unitData[unit][0] == 0) {
                                unitData[unit][2] -= 4 * (((BaseCanvas) game).getDeltaX(0) >> 1);
                                unitData[unit][3] -= 4 * (((BaseCanvas) game).getDeltaY(0) >> 1);
                            } else {
                                unitData[unit][2] -= 3 * (((BaseCanvas) game).getDeltaX(0) >> 1);
                                unitData[unit][3] -= 3 * (((BaseCanvas) game).getDeltaY(0) >> 1);
                            }
                            setAction(unit, 9);
                            if (canSidestep(unit)) {
                                attemptMoveAtLimitState(unit);
                            } else {
                                turnTowards(unit, unitData[unit][21], unitData[unit][22], unitData[unit][2], unitData[unit][3], (byte) 0);
                            }
                        }
                        // The retreat is abandoned for action 4 when the unit can shoot and is not
                        // blocked. It is also abandoned when it cannot shoot but is within 60
                        // units, outside both zone rectangles and not blocked. This runs even when
                        // the wall branch above just set action 9.
                        if (canShootAt(unit) && !isBlockedByEntity(unit) || !canShootAt(unit)
                                && distance(unitData[unit][2], unitData[unit][3], game.playerX >> 8, game.playerY >> 8) <= 60L
                                && !game.isInsideRect(unitData[unit][2], unitData[unit][3], game.zoneX, game.zoneY, 4, 1)
                                && !game.isInsideRect(unitData[unit][2], unitData[unit][3], game.zoneX, (game.playerY >> 8) - 10, 4, 1)
                                && !isBlockedByEntity(unit)) {
                            int offsetX = (game.playerX >> 8) - unitData[unit][2];
                            int offsetY = (game.playerY >> 8) - unitData[unit][3];
                            unitData[unit][24] = (short) (offsetX + unitData[unit][2]);
                            unitData[unit][25] = (short) (offsetY + unitData[unit][3]);
                            ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), 16 + unitData[unit][16] + jitter());
                            setAction(unit, 4);
                            unitData[unit][1] = 0;
                        }
                        break dispatch;
                    case 7:
                        {
                            int offsetX = (game.playerX >> 8) - unitData[unit][2];
                            int offsetY = (game.playerY >> 8) - unitData[unit][3];
                            unitData[unit][24] = (short) (offsetX + unitData[unit][2]);
                            unitData[unit][25] = (short) (offsetY + unitData[unit][3]);
                            // Action 7 first decides on attacking. The action chosen in this part
                            // is not final, because the wall checks below run in the same step and
                            // may replace it with 4, 5, 7, 10 or 6. Only the direct
                            // chooseDirectionAndAttack leaves the case immediately.
                            if (canShootAt(unit) && !isBlockedByEntity(unit)) {
                                if (canShootAt(unit) && !isBlockedByEntity(unit)) {
                                    unitData[unit][1] = 0;
                                    if (unitData[unit][0] != 8 && unitData[unit][0] != 9) {
                                        if (!active) {
                                            // Melee style 0 attacks within getAttackFrame(unit),
                                            // and any style above 0 within 35 units. A ranged
                                            // style out of that reach but accepted by
                                            // isTargetInRange2 shoots through attackAtDistance
                                            // instead.
                                            if (distance(unitData[unit][2], unitData[unit][3], game.playerX >> 8, game.playerY >> 8) <= getAttackFrame(unit)
                                                    && unitData[unit][0] == 0
                                                    || distance(unitData[unit][2], unitData[unit][3], game.playerX >> 8, game.playerY >> 8) <= 35L
                                                    && unitData[unit][0] > 0) {
                                                chooseDirectionAndAttack(unit);
                                                break dispatch;
                                            }
                                            if (unitData[unit][0] > 0 && isTargetInRange2(unit)) {
                                                attackAtDistance(unit);
                                            } else {
                                                ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), 16 + unitData[unit][16] + jitter());
                                                setAction(unit, 4);
                                            }
                                        }
                                    } else {
                                        int targetOffsetX = (game.playerX >> 8) - unitData[unit][2];
                                        int targetOffsetY = (game.playerY >> 8) - unitData[unit][3];
                                        unitData[unit][24] = (short) (targetOffsetX + unitData[unit][2]);
                                        unitData[unit][25] = (short) (targetOffsetY + unitData[unit][3]);
                                        ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), 16 + unitData[unit][16] + jitter());
                                        setAction(unit, 4);
                                    }
                                }
                            } else if (distance(unitData[unit][2], unitData[unit][3], game.playerX >> 8, game.playerY >> 8) <= 60L
                                    && !game.isInsideRect(unitData[unit][2], unitData[unit][3], game.zoneX, game.zoneY + 5, 4, 1)
                                    && !game.isInsideRect(unitData[unit][2], unitData[unit][3], game.zoneX, (game.playerY >> 8) - 10, 4, 1)
                                    && !isBlockedByEntity(unit)) {
                                int targetOffsetX = (game.playerX >> 8) - unitData[unit][2];
                                int targetOffsetY = (game.playerY >> 8) - unitData[unit][3];
                                unitData[unit][24] = (short) (targetOffsetX + unitData[unit][2]);
                                unitData[unit][25] = (short) (targetOffsetY + unitData[unit][3]);
                                ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), 16 + unitData[unit][16] + jitter());
                                setAction(unit, 4);
                                unitData[unit][1] = 0;
                            } else if (++unitData[unit][1] >= 1000) {
                                setAction(unit, 6);
                                int backX = unitData[unit][21] - unitData[unit][2];
                                int backY = unitData[unit][22] - unitData[unit][3];
                                unitData[unit][26] = (short) (backX + unitData[unit][2]);
                                unitData[unit][27] = (short) (backY + unitData[unit][3]);
                                attemptMoveAtLimitState(unit);
                                unitData[unit][1] = 0;
                            }
                            // The wall logic runs only if the current body box or the box stored
                            // in columns 12..15 is clear. When both are blocked, the code after
                            // this block retreats instead.
                            if (!isTileBlocked(unitData[unit][2] + moveBoxX1[unit], unitData[unit][3] + moveBoxY1[unit])
                                    && !isTileBlocked(unitData[unit][2] + moveBoxX2[unit], unitData[unit][3] + moveBoxY2[unit])
                                    && !collidesWithSprites(unitData[unit][2] + moveBoxX1[unit], unitData[unit][3] + moveBoxY1[unit],
                                    unitData[unit][2] + moveBoxX2[unit], unitData[unit][3] + moveBoxY2[unit])
                                    || !isTileBlocked(unitData[unit][12], unitData[unit][13])
                                    && !isTileBlocked(unitData[unit][14], unitData[unit][15])
                                    && !collidesWithSprites(unitData[unit][12], unitData[unit][13], unitData[unit][14], unitData[unit][15])) {
                                if (!isTileBlocked(unitData[unit][2] + moveBoxX1[unit], unitData[unit][3] + moveBoxY1[unit])
                                        && !isTileBlocked(unitData[unit][2] + moveBoxX2[unit], unitData[unit][3] + moveBoxY2[unit])
                                        && !collidesWithSprites(unitData[unit][2] + moveBoxX1[unit], unitData[unit][3] + moveBoxY1[unit],
                                        unitData[unit][2] + moveBoxX2[unit], unitData[unit][3] + moveBoxY2[unit])) {
                                    // Both boxes are clear, so the stored box is wiped and the
                                    // unit walks on. It faces the player through turnTowards with
                                    // flag 1 and goes back to action 4.
                                    if (!isTileBlocked(unitData[unit][12], unitData[unit][13])
                                            && !isTileBlocked(unitData[unit][14], unitData[unit][15])
                                            && !collidesWithSprites(unitData[unit][12], unitData[unit][13], unitData[unit][14], unitData[unit][15])) {
                                        unitData[unit][12] = 0;
                                        unitData[unit][13] = 0;
                                        unitData[unit][14] = 0;
                                        unitData[unit][15] = 0;
                                        int targetOffsetX = (game.playerX >> 8) - unitData[unit][2];
                                        int targetOffsetY = (game.playerY >> 8) - unitData[unit][3];
                                        unitData[unit][24] = (short) (targetOffsetX + unitData[unit][2]);
                                        unitData[unit][25] = (short) (targetOffsetY + unitData[unit][3]);
                                        turnTowards(unit, game.playerX >> 8, game.playerY >> 8, unitData[unit][2], unitData[unit][3], (byte) 1);
                                        setAction(unit, 4);
                                        break dispatch;
                                    }
                                } else {
                                    // The current box is blocked but the stored one is clear. The
                                    // new box is stored, the unit pushed back by 3*(dx>>1), and it
                                    // stays in action 7 facing the player with flag 0.
                                    unitData[unit][12] = (short) (unitData[unit][2] + moveBoxX1[unit]);
                                    unitData[unit][13] = (short) (unitData[unit][3] + moveBoxY1[unit]);
                                    unitData[unit][14] = (short) (unitData[unit][2] + moveBoxX2[unit]);
                                    unitData[unit][15] = (short) (unitData[unit][3] + moveBoxY2[unit]);
                                    unitData[unit][2] -= 3 * (((BaseCanvas) game).getDeltaX(0) >> 1);
                                    unitData[unit][3] -= 3 * (((BaseCanvas) game).getDeltaY(0) >> 1);
                                    setAction(unit, 7);
                                    turnTowards(unit, game.playerX >> 8, game.playerY >> 8, unitData[unit][2], unitData[unit][3], (byte) 0);
                                }
                                // The angle is measured from the unit to the player, shifted 16
                                // units left when game.aiNode is 1. The attack branch below uses
                                // it to pick a facing.
                                if (game.aiNode == 1) {
                                    unitData[unit][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8,
                                            unitData[unit][2], unitData[unit][3], 1);
                                } else {
                                    unitData[unit][6] = (short) GameScreen.angleBetween(game.playerX >> 8, game.playerY >> 8,
                                            unitData[unit][2], unitData[unit][3], 1);
                                }
                                // Within getAttackFrame(unit) and with the player health above 0,
                                // the unit switches to action 5. The animation is 28 plus the new
                                // facing plus jitter(). The angle bands are the same as the mode 7
                                // aim, except that 0 itself also counts as facing 1.
                                if (distance(unitData[unit][2], unitData[unit][3], game.playerX >> 8, game.playerY >> 8) <= getAttackFrame(unit)
                                        && game.health > 0) {
                                    int animation = -1;
                                    setAction(unit, 5);
                                    if (unitData[unit][0] == 0) {
                                        cooldownCounter[unit] = -1;
                                    }
                                    if (unitData[unit][6] <= 135 && unitData[unit][6] > 45) {
                                        unitData[unit][16] = 0;
                                        animation = 28 + jitter();
                                    } else if (unitData[unit][6] <= 225 && unitData[unit][6] > 135) {
                                        unitData[unit][16] = 3;
                                        animation = 31 + jitter();
                                    } else if (unitData[unit][6] <= 315 && unitData[unit][6] > 225) {
                                        unitData[unit][16] = 2;
                                        animation = 30 + jitter();
                                    } else if (unitData[unit][6] <= 45 && unitData[unit][6] >= 0
                                            || unitData[unit][6] > 315 && unitData[unit][6] <= 360) {
                                        unitData[unit][16] = 1;
                                        animation = 29 + jitter();
                                    }
                                    ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), animation);
                                    break dispatch;
                                }
                                // A style 0 unit outside both zone rectangles, not blocked and
                                // with the player health above 0 may leap. If tryJumpAttack
                                // accepts, cooldownCounter is reset and action 10 starts. Both
                                // aiNode alternatives apply the same conditions.
                                if (unitData[unit][0] == 0 && (game.aiNode == 1
                                        && !game.isInsideRect(unitData[unit][2], unitData[unit][3], game.zoneX, game.zoneY, 4, 1)
                                        && !game.isInsideRect(unitData[unit][2], unitData[unit][3], game.zoneX, (game.playerY >> 8) - 10, 4, 1)
                                        && !isBlockedByEntity(unit) || game.aiNode != 1
                                        && !game.isInsideRect(unitData[unit][2], unitData[unit][3], game.zoneX, game.zoneY, 4, 1)
                                        && !game.isInsideRect(unitData[unit][2], unitData[unit][3], game.zoneX, (game.playerY >> 8) - 10, 4, 1)
                                        && !isBlockedByEntity(unit)) && game.health > 0 && tryJumpAttack(unit)) {
                                    cooldownCounter[unit] = -1;
                                    setAction(unit, 10);
                                }
                                break dispatch;
                            }
                            // Both the current and the stored box are blocked. The stored box is
                            // cleared, the return point set to the anchor and the counter reset.
                            // The unit is pushed back, attemptMoveAtLimitState runs, and action 6
                            // starts.
                            int backX = unitData[unit][21] - unitData[unit][2];
                            int backY = unitData[unit][22] - unitData[unit][3];
                            unitData[unit][12] = 0;
                            unitData[unit][13] = 0;
                            unitData[unit][14] = 0;
                            unitData[unit][15] = 0;
                            unitData[unit][26] = (short) (backX + unitData[unit][2]);
                            unitData[unit][27] = (short) (backY + unitData[unit][3]);
                            unitData[unit][1] = 0;
                            unitData[unit][2] -= 3 * (((BaseCanvas) game).getDeltaX(0) >> 1);
                            unitData[unit][3] -= 3 * (((BaseCanvas) game).getDeltaY(0) >> 1);
                            attemptMoveAtLimitState(unit);
                            setAction(unit, 6);
                            break dispatch;
                        }
                    case 8:
                        {
                            // Action 8 fires the same frame-0 effect as action 0, in slot 350 +
                            // unit, once per frame change. The decision below waits until the
                            // animation has run attackDelayFor(unit).
                            attackTimer[unit] = ((BaseCanvas) game).getFrameIndex(100 + unit);
                            int unusedFlag = 0;
                            if (attackTimer[unit] != cooldownCounter[unit]) {
                                if (attackTimer[unit] == 0) {
                                    ((BaseCanvas) game).setAnimation(350 + unit, 9217, 58);
                                    game.queueItem(37, unitData[unit][2] << 8, unitData[unit][3] << 8, 350 + unit, unit, 58);
                                }
                                cooldownCounter[unit] = attackTimer[unit];
                            }
                            if (((BaseCanvas) game).getAnimationTime(100 + unit) >= attackDelayFor(unit)) {
                                // Mode 7 aims when flag3 is 0. Otherwise it follows the column 12
                                // markers. With -11, the unit keeps action 36 facing 0 until the
                                // absolute value of column 10 reaches count. Then the marker
                                // becomes -12, the facing 3 and column 10 restarts at 0. -12 keeps
                                // action 36 facing 3. Column 4 is written directly here instead of
                                // through setAction.
                                if (unitData[unit][11] == 7) {
                                    if (flag3 == 0) {
                                        unitData[unit][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8,
                                                unitData[unit][2], unitData[unit][3], 1);
                                        if (unitData[unit][6] <= 135 && unitData[unit][6] > 45) {
                                            unitData[unit][16] = 0;
                                        } else if (unitData[unit][6] > 135 && unitData[unit][6] <= 225) {
                                            unitData[unit][16] = 3;
                                        } else if (unitData[unit][6] > 225 && unitData[unit][6] <= 315) {
                                            unitData[unit][16] = 2;
                                        } else if (unitData[unit][6] > 315 && unitData[unit][6] <= 360
                                                || unitData[unit][6] > 0 && unitData[unit][6] <= 45) {
                                            unitData[unit][16] = 1;
                                        }
                                        setAction(unit, 28);
                                        unitData[unit][24] = (short) ((game.playerX >> 8) - unitData[unit][2] + unitData[unit][2]);
                                        unitData[unit][25] = (short) ((game.playerY >> 8) - unitData[unit][3] + unitData[unit][3]);
                                        unitData[unit][1] = 0;
                                    } else if (unitData[unit][12] == -11 && Math.abs(unitData[unit][10]) < count) {
                                        unitData[unit][4] = 36;
                                        unitData[unit][16] = 0;
                                        ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), 16 + jitter() + unitData[unit][16]);
                                    } else if (unitData[unit][12] == -11 && Math.abs(unitData[unit][10]) >= count) {
                                        unitData[unit][12] = -12;
                                        unitData[unit][16] = 3;
                                        unitData[unit][4] = 36;
                                        ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), 16 + jitter() + unitData[unit][16]);
                                        unitData[unit][10] = 0;
                                    } else if (unitData[unit][12] == -12) {
                                        unitData[unit][4] = 36;
                                        unitData[unit][16] = 3;
                                        ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), 16 + jitter() + unitData[unit][16]);
                                    }
                                } else {
                                    long initialDistance = 0L;
                                    long targetDistance;
                                    if (game.aiNode == 1) {
                                        targetDistance = distance(unitData[unit][2], unitData[unit][3], (game.playerX >> 8) - 16, game.playerY >> 8);
                                    } else {
                                        targetDistance = distance(unitData[unit][2], unitData[unit][3], game.playerX >> 8, game.playerY >> 8);
                                    }
                                    // For other modes this uses the same attack test as action 4,
                                    // without the event and game.symFrame conditions. If it fails,
                                    // styles other than 8 and 9 resume action 4 facing the player.
                                    // Styles 8 and 9 clear column 10 and chase.
                                    if (!active && (unitData[unit][0] != 0
                                            && !game.isInsideRect(unitData[unit][2], unitData[unit][3], game.zoneX, (game.playerY >> 8) - 10, 4, 1)
                                            || unitData[unit][0] == 0
                                            && !game.isInsideRect(unitData[unit][2], unitData[unit][3], game.playerX >> 8, (game.playerY >> 8) - 10, 4, 1))
                                            && !isBlockedByEntity(unit) && targetDistance <= getAttackFrame(unit) && game.health > 0) {
                                        chooseDirectionAndAttack(unit);
                                    } else if (unitData[unit][0] != 8 && unitData[unit][0] != 9) {
                                        setAction(unit, 4);
                                        int targetOffsetX = (game.playerX >> 8) - unitData[unit][2];
                                        int targetOffsetY = (game.playerY >> 8) - unitData[unit][3];
                                        unitData[unit][24] = (short) (targetOffsetX + unitData[unit][2]);
                                        unitData[unit][25] = (short) (targetOffsetY + unitData[unit][3]);
                                        turnTowards(unit, game.playerX >> 8, game.playerY >> 8, unitData[unit][2], unitData[unit][3], (byte) 1);
                                    } else {
                                        unitData[unit][10] = 0;
                                        triggerChase(unit);
                                    }
                                }
                            }
                            break dispatch;
                        }
                    case 9:
                        {
                            // Action 9 sets the return point to the anchor from columns 21/22
                            // before deciding anything.
                            int backX = unitData[unit][21] - unitData[unit][2];
                            int backY = unitData[unit][22] - unitData[unit][3];
                            unitData[unit][26] = (short) (backX + unitData[unit][2]);
                            unitData[unit][27] = (short) (backY + unitData[unit][3]);
                            // This uses the same engagement test as action 1 without the 410
                            // limit. A match resumes action 4 with a cleared counter.
                            if (canShootAt(unit) && !isBlockedByEntity(unit)
                                    || !game.isInsideRect(unitData[unit][2], unitData[unit][3], game.zoneX, game.zoneY, 4, 1)
                                    && !game.isInsideRect(unitData[unit][2], unitData[unit][3], game.zoneX, (game.playerY >> 8) - 10, 4, 1)
                                    && !canShootAt(unit) && !isBlockedByEntity(unit)
                                    && distance(unitData[unit][2], unitData[unit][3], game.playerX >> 8, game.playerY >> 8) <= 60L) {
                                int targetOffsetX = (game.playerX >> 8) - unitData[unit][2];
                                int targetOffsetY = (game.playerY >> 8) - unitData[unit][3];
                                unitData[unit][24] = (short) (targetOffsetX + unitData[unit][2]);
                                unitData[unit][25] = (short) (targetOffsetY + unitData[unit][3]);
                                ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), 16 + unitData[unit][16] + jitter());
                                setAction(unit, 4);
                                unitData[unit][1] = 0;
                                break dispatch;
                            }
                            // With its body clear, the unit checks the wall box saved in columns
                            // 28..31. Once that box is clear too, the box is wiped and the unit
                            // turns toward the anchor and resumes action 6. While it is still
                            // blocked, the unit stays in action 9 and waits.
                            if (!isTileBlocked(unitData[unit][2] + moveBoxX1[unit], unitData[unit][3] + moveBoxY1[unit])
                                    && !isTileBlocked(unitData[unit][2] + moveBoxX2[unit], unitData[unit][3] + moveBoxY2[unit])
                                    && !collidesWithSprites(unitData[unit][2] + moveBoxX1[unit], unitData[unit][3] + moveBoxY1[unit],
                                    unitData[unit][2] + moveBoxX2[unit], unitData[unit][3] + moveBoxY2[unit])) {
                                if (!isTileBlocked(unitData[unit][28], unitData[unit][29])
                                        && !isTileBlocked(unitData[unit][30], unitData[unit][31])
                                        && !collidesWithSprites(unitData[unit][28], unitData[unit][29], unitData[unit][30], unitData[unit][31])) {
                                    unitData[unit][28] = 0;
                                    unitData[unit][29] = 0;
                                    unitData[unit][30] = 0;
                                    unitData[unit][31] = 0;
                                    turnTowards(unit, unitData[unit][21], unitData[unit][22], unitData[unit][2], unitData[unit][3], (byte) 0);
                                    setAction(unit, 6);
                                }
                                break dispatch;
                            }
                            // The body is blocked again. The box is saved and the unit pushed back
                            // by the style-dependent amount, then it sidesteps or turns toward the
                            // anchor and stays in action 9.
                            unitData[unit][28] = (short) (unitData[unit][2] + moveBoxX1[unit]);
                            unitData[unit][29] = (short) (unitData[unit][3] + moveBoxY1[unit]);
                            unitData[unit][30] = (short) (unitData[unit][2] + moveBoxX2[unit]);
                            unitData[unit][31] = (short) (unitData[unit][3] + moveBoxY2[unit]);
                            if (unitData[unit][0] == 0) {
                                unitData[unit][2] -= 4 * (((BaseCanvas) game).getDeltaX(0) >> 1);
                                unitData[unit][3] -= 4 * (((BaseCanvas) game).getDeltaY(0) >> 1);
                            } else {
                                unitData[unit][2] -= 3 * (((BaseCanvas) game).getDeltaX(0) >> 1);
                                unitData[unit][3] -= 3 * (((BaseCanvas) game).getDeltaY(0) >> 1);
                            }
                            if (canSidestep(unit)) {
                                attemptMoveAtLimitState(unit);
                            } else {
                                turnTowards(unit, unitData[unit][21], unitData[unit][22], unitData[unit][2], unitData[unit][3], (byte) 0);
                            }
                            setAction(unit, 9);
                            break dispatch;
                        }
                    case 10:
                        {
                            // Action 10 applies the melee hit test with value 15 on every step,
                            // independent of frame changes.
                            short[] box = new short[5];
                            ((BaseCanvas) game).getCollisionBox(box, 100 + unit, 0);
                            box[0] += unitData[unit][2];
                            box[1] += unitData[unit][3];
                            if (game.aiNode == 1) {
                                if (box[2] > 0 && box[3] > 0
                                        && BaseCanvas.rectsOverlap(box[0], box[1], box[2], box[3], (game.playerX >> 8) - 16,
                                        (game.playerY >> 8) - 50, 35, 30)
                                        && game.symFrame != 3 && !game.nameAnimFlag && game.symFrame != 4) {
                                    game.onEntityTouched(15, unit);
                                }
                            } else if (box[2] > 0 && box[3] > 0
                                    && BaseCanvas.rectsOverlap(box[0], box[1], box[2], box[3], (game.playerX >> 8) - 16,
                                    (game.playerY >> 8) - 50, 35, 30)
                                    && game.symFrame != 3 && game.symFrame != 4 && !game.nameAnimFlag) {
                                game.onEntityTouched(15, unit);
                            }
                            // The lunge moves the unit only on the first three frames, indices
                            // 0..2, and once per frame change. Each move is cosScaled and
                            // sinScaled of column 10 along the angle in column 6. Column 10
                            // therefore acts as the lunge length here.
                            attackTimer[unit] = ((BaseCanvas) game).getFrameIndex(100 + unit);
                            if (attackTimer[unit] != cooldownCounter[unit]) {
                                if (!active && attackTimer[unit] < 3) {
                                    unitData[unit][2] += GameScreen.cosScaled(unitData[unit][10], unitData[unit][6]);
                                    unitData[unit][3] += GameScreen.sinScaled(unitData[unit][10], unitData[unit][6]);
                                }
                                cooldownCounter[unit] = attackTimer[unit];
                            }
                            // When the lunge animation has run attackDelayFor(unit), action 11
                            // starts with animation 44 plus facing plus jitter().
                            if (!active && ((BaseCanvas) game).getAnimationTime(100 + unit) >= attackDelayFor(unit) && !active) {
                                setAction(unit, 11);
                                ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), 44 + unitData[unit][16] + jitter());
                            }
                            break dispatch;
                        }
                    case 11:
                        // Action 11 waits 60 animation time units, then randomBetween(1, 2)
                        // decides. A 1 attacks again through chooseDirectionAndAttack. A 2 probes
                        // ahead as in action 5: tryAttackFromDirection on a wall, chooseFrame in
                        // open space.
                        if (!active) {
                            if (unitData[unit][16] == 0) {
                                if (((BaseCanvas) game).getAnimationTime(100 + unit) >= 60) {
                                    byte roll;
                                    if ((roll = game.randomBetween(1, 2)) == 1) {
                                        chooseDirectionAndAttack(unit);
                                    } else {
                                        int nearAttackWall = 0;
                                        for (int step = 0; step <= 24; step += game.tolerance >> 1) {
                                            if (isTileBlocked(unitData[unit][2] + attackBoxX1[unit], unitData[unit][3] + step)
                                                    || isTileBlocked(unitData[unit][2] + attackBoxX2[unit], unitData[unit][3] + step)
                                                    || collidesWithSprites(unitData[unit][2] + attackBoxX1[unit], unitData[unit][3] + step,
                                                    unitData[unit][2] + attackBoxX2[unit], unitData[unit][3] + step)) {
                                                nearAttackWall = 1;
                                                break;
                                            }
                                        }
                                        if (nearAttackWall != 0) {
                                            tryAttackFromDirection(unit);
                                        } else {
                                            chooseFrame(unit);
                                        }
                                    }
                                }
                            } else if (unitData[unit][16] == 2) {
                                if (((BaseCanvas) game).getAnimationTime(100 + unit) >= 60) {
                                    byte roll;
                                    if ((roll = game.randomBetween(1, 2)) == 1) {
                                        chooseDirectionAndAttack(unit);
                                    } else {
                                        int nearAttackWall = 0;
                                        for (int step = 0; step <= 24; step += game.tolerance >> 1) {
                                            // For facing 2 the probe goes toward -y with the
                                            // attack box y offsets added. Only style 0 can find a
                                            // wall here, so other styles always go to chooseFrame.
                                            if (unitData[unit][0] == 0
                                                    && (isTileBlocked(unitData[unit][2] + attackBoxX1[unit], unitData[unit][3] - step + attackBoxY1[unit])
                                                    || isTileBlocked(unitData[unit][2] + attackBoxX2[unit], unitData[unit][3] - step + attackBoxY2[unit])
                                                    || collidesWithSprites(unitData[unit][2] + attackBoxX1[unit], unitData[unit][3] - step + attackBoxY1[unit],
                                                    unitData[unit][2] + attackBoxX2[unit], unitData[unit][3] - step + attackBoxY2[unit]))) {
                                                nearAttackWall = 1;
                                                break;
                                            }
                                        }
                                        if (nearAttackWall != 0) {
                                            tryAttackFromDirection(unit);
                                        } else {
                                            chooseFrame(unit);
                                        }
                                    }
                                }
                            } else if (unitData[unit][16] == 3) {
                                if (((BaseCanvas) game).getAnimationTime(100 + unit) >= 60) {
                                    byte roll;
                                    if ((roll = game.randomBetween(1, 2)) == 1) {
                                        // Facing 3 shifts the unit 17 units right before attacking
                                        // again, and also before chooseFrame when the +x probe
                                        // finds nothing. After a wall hit it is not shifted.
                                        unitData[unit][2] += 17;
                                        chooseDirectionAndAttack(unit);
                                    } else {
                                        int nearAttackWall = 0;
                                        for (int step = 0; step <= 24; step += game.tolerance >> 1) {
                                            if (isTileBlocked(unitData[unit][2] + step + attackBoxX1[unit], unitData[unit][3] + attackBoxY1[unit])
                                                    || isTileBlocked(unitData[unit][2] + step + attackBoxX2[unit], unitData[unit][3] + attackBoxY2[unit])
                                                    || collidesWithSprites(unitData[unit][2] + step + attackBoxX1[unit], unitData[unit][3] + attackBoxY1[unit],
                                                    unitData[unit][2] + step + attackBoxX2[unit], unitData[unit][3] + attackBoxY2[unit])) {
                                                nearAttackWall = 1;
                                                break;
                                            }
                                        }
                                        if (nearAttackWall != 0) {
                                            tryAttackFromDirection(unit);
                                        } else {
                                            unitData[unit][2] += 17;
                                            chooseFrame(unit);
                                        }
                                    }
                                }
                            } else if (unitData[unit][16] == 1 && ((BaseCanvas) game).getAnimationTime(100 + unit) >= 60) {
                                byte roll;
                                if ((roll = game.randomBetween(1, 2)) == 1) {
                                    chooseDirectionAndAttack(unit);
                                } else {
                                    int nearAttackWall = 0;
                                    for (int step = 0; step <= 24; step += game.tolerance >> 1) {
                                        if (isTileBlocked(unitData[unit][2] - step, unitData[unit][3] + attackBoxY1[unit])
                                                || isTileBlocked(unitData[unit][2] - step, unitData[unit][3] + attackBoxY2[unit])
                                                || collidesWithSprites(unitData[unit][2] - step, unitData[unit][3] + attackBoxY1[unit],
                                                unitData[unit][2] - step, unitData[unit][3] + attackBoxY2[unit])) {
                                            nearAttackWall = 1;
                                            break;
                                        }
                                    }
                                    if (nearAttackWall != 0) {
                                        tryAttackFromDirection(unit);
                                    } else {
                                        chooseFrame(unit);
                                    }
                                }
                            }
                        }
                        break dispatch;
                    case 12:
                    case 13:
                        // Actions 12..23 delegate to helper methods in pairs or groups, and they
                        // skip turnToTarget because each leaves through break dispatch.
                        decideChaseAction(unit);
                        break dispatch;
                    case 14:
                    case 15:
                        decideStrafeAction(unit);
                        break dispatch;
                    case 16:
                    case 17:
                        updateAttackStateA(unit);
                        break dispatch;
                    case 18:
                    case 19:
                        updateAttackStateB(unit);
                        break dispatch;
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        decideFacingAction(unit);
                        break dispatch;
                    case 24:
                        {
                            // Action 24 probes a line at the edge of a 37 by 25 area chosen by
                            // facing. Facing 0 uses (0,0)-(37,0), facing 1 (0,0)-(0,-25), facing 2
                            // (0,-25)-(37,-25) and facing 3 (37,0)-(37,-25), all relative to the
                            // unit.
                            int nearAim = 0;
                            int offsetX1 = 0;
                            int offsetY1 = 0;
                            int offsetX2 = 0;
                            int offsetY2 = 0;
                            if (unitData[unit][16] == 0) {
                                offsetX1 = 0;
                                offsetY1 = 0;
                                offsetX2 = 37;
                                offsetY2 = 0;
                            } else if (unitData[unit][16] == 1) {
                                offsetX1 = 0;
                                offsetY1 = 0;
                                offsetX2 = 0;
                                offsetY2 = -25;
                            } else if (unitData[unit][16] == 2) {
                                offsetX1 = 0;
                                offsetY1 = -25;
                                offsetX2 = 37;
                                offsetY2 = -25;
                            } else if (unitData[unit][16] == 3) {
                                offsetX1 = 37;
                                offsetY1 = 0;
                                offsetX2 = 37;
                                offsetY2 = -25;
                            }
                            if (isTileBlocked(unitData[unit][2] + offsetX1, unitData[unit][3] + offsetY1)
                                    || isTileBlocked(unitData[unit][2] + offsetX2, unitData[unit][3] + offsetY2)
                                    || collidesWithSprites(unitData[unit][2] + offsetX1, unitData[unit][3] + offsetY1,
                                    unitData[unit][2] + offsetX2, unitData[unit][3] + offsetY2)) {
                                nearAim = 1;
                                new StringBuffer("leadhead attack collision with the wall\t").append(unitData[unit][2])
                                        .append(" ").append(unitData[unit][3]).append("  ").append(deltaX).append("  ").append(deltaY)
                                        .toString();
                            }
                            // Beyond 410 units from the player, action 24 only turns toward the
                            // target.
                            if (distance(unitData[unit][2], unitData[unit][3], game.playerX >> 8, game.playerY >> 8) <= 410L) {
                                // Styles 1..7 fire projectile 19 once, when the animation shows
                                // frame 2 and column 1 is still 0. The spawn point is the unit
                                // position plus Selectable.strikeOffsets for the facing, and
                                // column 1 = 1 blocks a second shot.
                                if ((unitData[unit][0] == 1 || unitData[unit][0] == 3 || unitData[unit][0] == 5 || unitData[unit][0] == 2
                                        || unitData[unit][0] == 4 || unitData[unit][0] == 6 || unitData[unit][0] == 7)
                                        && ((BaseCanvas) game).getFrameIndex(100 + unit) == 2 && unitData[unit][1] == 0) {
                                    game.spawnProjectile(19, unitData[unit][2] + Selectable.strikeOffsets[unitData[unit][16]][0],
                                            unitData[unit][3] + Selectable.strikeOffsets[unitData[unit][16]][1], 2, unit);
                                    unitData[unit][1] = 1;
                                }
                                if (((BaseCanvas) game).getAnimationTime(100 + unit) >= attackDelayFor(unit)) {
                                    // After the delay, a unit next to a wall is moved 8 units: y -
                                    // 8 for facing 0, x + 8 for 1, y + 8 for 2 and x - 8 for 3.
                                    if (nearAim != 0) {
                                        switch (unitData[unit][16]) {
                                            case 0:
                                                unitData[unit][3] -= 8;
                                                break;
                                            case 1:
                                                unitData[unit][2] += 8;
                                                break;
                                            case 2:
                                                unitData[unit][3] += 8;
                                                break;
                                            case 3:
                                                unitData[unit][2] -= 8;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    unitData[unit][1] = 1;
                                    byte roll;
                                    // randomBetween(0, 3) picks the follow-up. Rolls of 1 or 2 try
                                    // another attack from the current direction, and 0 or 3 reset
                                    // column 10 and chase.
                                    if ((roll = game.randomBetween(0, 3)) != 0 && roll != 3) {
                                        tryAttackFromDirection(unit);
                                    } else {
                                        unitData[unit][10] = 0;
                                        triggerChase(unit);
                                    }
                                }
                                break dispatch;
                            }
                            turnToTarget(unit);
                            break dispatch;
                        }
                    case 26:
                        {
                            int nearAttackWall = 0;
                            attackTimer[unit] = ((BaseCanvas) game).getFrameIndex(100 + unit);
                            // Action 26 only records frame 2 for styles 1..7. No projectile is
                            // spawned here, unlike action 24.
                            if ((unitData[unit][0] == 1 || unitData[unit][0] == 3 || unitData[unit][0] == 5 || unitData[unit][0] == 2
                                    || unitData[unit][0] == 4 || unitData[unit][0] == 6 || unitData[unit][0] == 7)
                                    && attackTimer[unit] == 2 && attackTimer[unit] != cooldownCounter[unit]) {
                                cooldownCounter[unit] = attackTimer[unit];
                            }
                            int offsetX1 = 0;
                            int offsetY1 = 0;
                            int offsetX2 = 0;
                            int offsetY2 = 0;
                            if (unitData[unit][16] == 0) {
                                offsetX1 = 0;
                                offsetY1 = 0;
                                offsetX2 = 37;
                                offsetY2 = 0;
                            } else if (unitData[unit][16] == 1) {
                                offsetX1 = 0;
                                offsetY1 = 0;
                                offsetX2 = 0;
                                offsetY2 = -25;
                            } else if (unitData[unit][16] == 2) {
                                offsetX1 = 0;
                                offsetY1 = -25;
                                offsetX2 = 37;
                                offsetY2 = -25;
                            } else if (unitData[unit][16] == 3) {
                                offsetX1 = 37;
                                offsetY1 = 0;
                                offsetX2 = 37;
                                offsetY2 = -25;
                            }
                            if (isTileBlocked(unitData[unit][2] + offsetX1, unitData[unit][3] + offsetY1)
                                    || isTileBlocked(unitData[unit][2] + offsetX2, unitData[unit][3] + offsetY2)
                                    || collidesWithSprites(unitData[unit][2] + offsetX1, unitData[unit][3] + offsetY1,
                                    unitData[unit][2] + offsetX2, unitData[unit][3] + offsetY2)) {
                                nearAttackWall = 1;
                                new StringBuffer("leadhead close attack collision with the wall\t").append(unitData[unit][2])
                                        .append(" ").append(unitData[unit][3]).append("  ").append(deltaX).append("  ").append(deltaY)
                                        .toString();
                                new StringBuffer("after collision with the wall close attack\t").append(unitData[unit][2])
                                        .append(" ").append(unitData[unit][3]).toString();
                            }
                            short[] box = new short[5];
                            ((BaseCanvas) game).getCollisionBox(box, 100 + unit, 0);
                            box[0] += unitData[unit][2];
                            box[1] += unitData[unit][3];
                            // The close attack uses the same hit rectangle as action 5 but passes
                            // 10 instead of 15 to onEntityTouched.
                            if (game.aiNode == 1) {
                                if (box[2] > 0 && box[3] > 0
                                        && BaseCanvas.rectsOverlap(box[0], box[1], box[2], box[3], (game.playerX >> 8) - 16,
                                        (game.playerY >> 8) - 50, 35, 30)
                                        && game.symFrame != 3 && game.symFrame != 4 && !game.nameAnimFlag) {
                                    game.onEntityTouched(10, unit);
                                }
                            } else if (box[2] > 0 && box[3] > 0
                                    && BaseCanvas.rectsOverlap(box[0], box[1], box[2], box[3], (game.playerX >> 8) - 16,
                                    (game.playerY >> 8) - 50, 35, 30)
                                    && game.symFrame != 3 && game.symFrame != 4 && !game.nameAnimFlag) {
                                game.onEntityTouched(10, unit);
                            }
                            // When the animation ends, the unit gets the same 8-unit wall nudge as
                            // action 24, then always chases with column 10 cleared.
                            if (((BaseCanvas) game).getAnimationTime(100 + unit) >= attackDelayFor(unit)) {
                                if (nearAttackWall != 0) {
                                    switch (unitData[unit][16]) {
                                        case 0:
                                            unitData[unit][3] -= 8;
                                            break;
                                        case 1:
                                            unitData[unit][2] += 8;
                                            break;
                                        case 2:
                                            unitData[unit][3] += 8;
                                            break;
                                        case 3:
                                            unitData[unit][2] -= 8;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                triggerChase(unit);
                                unitData[unit][10] = 0;
                            }
                            break dispatch;
                        }
                    case 27:
                        {
                            // Column 23 equal to 99 restarts action 27 with animation 36 plus
                            // facing on every step.
                            if (unitData[unit][23] != 99) {
                                if (game.anglePeriod == 1) {
                                    // Inside case 27 the action is 27, so only the column 36 test
                                    // decides this branch. With column 36 negative the animation
                                    // restarts after each delay. Otherwise the unit waits for the
                                    // delay and then turns toward the target.
                                    if (unitData[unit][36] < 0 && unitData[unit][4] != 8 && unitData[unit][4] != 0
                                            && unitData[unit][4] != 32) {
                                        if (((BaseCanvas) game).getAnimationTime(100 + unit) >= attackDelayFor(unit)) {
                                            setAction(unit, 27);
                                            int animation = 36 + unitData[unit][16] + jitter();
                                            ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), animation);
                                        }
                                        break dispatch;
                                    }
                                    if (((BaseCanvas) game).getAnimationTime(100 + unit) >= attackDelayFor(unit)) {
                                        // Leaves the switch only, so the unit turns to the target below.
                                        break;
                                    }
                                    break dispatch;
                                }
                                // Outside anglePeriod 1, mode 7 units run the same aim or marker
                                // logic as action 8 once the delay passes. Other modes turn toward
                                // the target.
                                if (((BaseCanvas) game).getAnimationTime(100 + unit) >= attackDelayFor(unit)) {
                                    if (unitData[unit][11] == 7) {
                                        if (flag3 == 0) {
                                            unitData[unit][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8,
                                                    unitData[unit][2], unitData[unit][3], 1);
                                            if (unitData[unit][6] <= 135 && unitData[unit][6] > 45) {
                                                unitData[unit][16] = 0;
                                            } else if (unitData[unit][6] > 135 && unitData[unit][6] <= 225) {
                                                unitData[unit][16] = 3;
                                            } else if (unitData[unit][6] > 225 && unitData[unit][6] <= 315) {
                                                unitData[unit][16] = 2;
                                            } else if (unitData[unit][6] > 315 && unitData[unit][6] <= 360
                                                    || unitData[unit][6] > 0 && unitData[unit][6] <= 45) {
                                                unitData[unit][16] = 1;
                                            }
                                            setAction(unit, 28);
                                            unitData[unit][24] = (short) ((game.playerX >> 8) - unitData[unit][2] + unitData[unit][2]);
                                            unitData[unit][25] = (short) ((game.playerY >> 8) - unitData[unit][3] + unitData[unit][3]);
                                            unitData[unit][1] = 0;
                                        } else if (unitData[unit][12] == -11 && Math.abs(unitData[unit][10]) < count) {
                                            unitData[unit][4] = 36;
                                            unitData[unit][16] = 0;
                                            ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), 16 + jitter() + unitData[unit][16]);
                                        } else if (unitData[unit][12] == -11 && Math.abs(unitData[unit][10]) >= count) {
                                            unitData[unit][12] = -12;
                                            unitData[unit][16] = 3;
                                            unitData[unit][4] = 36;
                                            ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), 16 + jitter() + unitData[unit][16]);
                                            unitData[unit][10] = 0;
                                        } else if (unitData[unit][12] == -12) {
                                            unitData[unit][4] = 36;
                                            unitData[unit][16] = 3;
                                            ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), 16 + jitter() + unitData[unit][16]);
                                        }
                                    } else {
                                        turnToTarget(unit);
                                    }
                                }
                                break dispatch;
                            }
                            setAction(unit, 27);
                            int animation = 36 + unitData[unit][16] + jitter();
                            ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), animation);
                            break dispatch;
                        }
                    case 28:
                        // Action 28 starts the firing animation 29. Mode 7 always does, using
                        // animation 40 plus facing. Other modes fire only within 410 units of the
                        // point at game.zoneX and the player y, using animation 28 plus facing.
                        if (unitData[unit][11] == 7) {
                            setAction(unit, 29);
                            unitData[unit][1] = 0;
                            unitDir = 40 + unitData[unit][16] + jitter();
                            ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), unitDir);
                            break dispatch;
                        }
                        if (distance(unitData[unit][2], unitData[unit][3], game.zoneX, game.playerY >> 8) <= 410L) {
                            setAction(unit, 29);
                            unitData[unit][1] = 0;
                            unitDir = 28 + unitData[unit][16] + jitter();
                            ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), unitDir);
                        }
                        break dispatch;
                    case 29:
                        {
                            int foundWall = 0;
                            // The shot fires once per firing animation, gated by column 1. The
                            // angle is measured from the muzzle point, the position plus
                            // Selectable.shotOffsets for the facing. The projectile appears 25
                            // units along that angle, on frame 3 for mode 7 and frame 7 for other
                            // modes.
                            if (unitData[unit][1] == 0) {
                                unitData[unit][6] = (short) GameScreen.angleBetween(game.playerX >> 8, game.playerY >> 8,
                                        unitData[unit][2] + Selectable.shotOffsets[unitData[unit][16]][0],
                                        unitData[unit][3] + Selectable.shotOffsets[unitData[unit][16]][1], 1);
                                int shotX = unitData[unit][2] + Selectable.shotOffsets[unitData[unit][16]][0]
                                        + GameScreen.cosScaled(25, unitData[unit][6]);
                                int shotY = unitData[unit][3] + Selectable.shotOffsets[unitData[unit][16]][1]
                                        + GameScreen.sinScaled(25, unitData[unit][6]);
                                if (unitData[unit][11] != 7 && ((BaseCanvas) game).getFrameIndex(100 + unit) == 7
                                        || unitData[unit][11] == 7 && ((BaseCanvas) game).getFrameIndex(100 + unit) == 3) {
                                    game.spawnProjectile(22, shotX, shotY, 2, unit);
                                    unitData[unit][1] = 1;
                                }
                            }
                            int offsetX1 = 0;
                            int offsetY1 = 0;
                            int offsetX2 = 0;
                            int offsetY2 = 0;
                            // The wall probe here is a 16 by 10 line per facing, smaller than the
                            // 37 by 25 area used by actions 24 and 26.
                            if (unitData[unit][16] == 0) {
                                offsetX1 = 0;
                                offsetY1 = 0;
                                offsetX2 = 16;
                                offsetY2 = 0;
                            } else if (unitData[unit][16] == 1) {
                                offsetX1 = 0;
                                offsetY1 = 0;
                                offsetX2 = 0;
                                offsetY2 = -10;
                            } else if (unitData[unit][16] == 2) {
                                offsetX1 = 0;
                                offsetY1 = -10;
                                offsetX2 = 16;
                                offsetY2 = -10;
                            } else if (unitData[unit][16] == 3) {
                                offsetX1 = 16;
                                offsetY1 = 0;
                                offsetX2 = 16;
                                offsetY2 = -10;
                            }
                            if (isTileBlocked(unitData[unit][2] + offsetX1, unitData[unit][3] + offsetY1)
                                    || isTileBlocked(unitData[unit][2] + offsetX2, unitData[unit][3] + offsetY2)
                                    || collidesWithSprites(unitData[unit][2] + offsetX1, unitData[unit][3] + offsetY1,
                                    unitData[unit][2] + offsetX2, unitData[unit][3] + offsetY2)) {
                                foundWall = 1;
                            }
                            if (((BaseCanvas) game).getAnimationTime(100 + unit) >= attackDelayFor(unit)) {
                                // After firing, mode 7 re-aims and loops back to action 28 while
                                // canShootAt holds. Otherwise it falls back to action 2 facing 0.
                                // Other modes take the 8-unit wall nudge, clear column 10 and
                                // chase.
                                if (unitData[unit][11] == 7) {
                                    if (canShootAt(unit)) {
                                        unitData[unit][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8,
                                                unitData[unit][2], unitData[unit][3], 1);
                                        if (unitData[unit][6] <= 135 && unitData[unit][6] > 45) {
                                            unitData[unit][16] = 0;
                                        } else if (unitData[unit][6] > 135 && unitData[unit][6] <= 225) {
                                            unitData[unit][16] = 3;
                                        } else if (unitData[unit][6] > 225 && unitData[unit][6] <= 315) {
                                            unitData[unit][16] = 2;
                                        } else if (unitData[unit][6] > 315 && unitData[unit][6] <= 360
                                                || unitData[unit][6] > 0 && unitData[unit][6] <= 45) {
                                            unitData[unit][16] = 1;
                                        }
                                        setAction(unit, 28);
                                        unitData[unit][24] = (short) ((game.playerX >> 8) - unitData[unit][2] + unitData[unit][2]);
                                        unitData[unit][25] = (short) ((game.playerY >> 8) - unitData[unit][3] + unitData[unit][3]);
                                        unitData[unit][1] = 0;
                                    } else {
                                        setAction(unit, 2);
                                        unitData[unit][16] = 0;
                                        ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), 0 + unitData[unit][16] + jitter());
                                    }
                                } else {
                                    if (foundWall != 0) {
                                        switch (unitData[unit][16]) {
                                            case 0:
                                                unitData[unit][3] -= 8;
                                                break;
                                            case 1:
                                                unitData[unit][2] += 8;
                                                break;
                                            case 2:
                                                unitData[unit][3] += 8;
                                                break;
                                            case 3:
                                                unitData[unit][2] -= 8;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    unitData[unit][10] = 0;
                                    triggerChase(unit);
                                }
                            }
                            break dispatch;
                        }
                    case 30:
                        // Action 30 moves the effect whose index is in column 1 by this step's
                        // delta. The delta is shifted left 8 because effect positions use the same
                        // fixed-point form as the player.
                        game.effects[unitData[unit][1]][2] += ((BaseCanvas) game).getDeltaX(0) << 8;
                        game.effects[unitData[unit][1]][3] += ((BaseCanvas) game).getDeltaY(0) << 8;
                        // cooldownCounter steps 0..15 and wraps, and column 5 drops by one on each
                        // even value. That is every second step, so a column 5 of 200 lasts about
                        // 400 steps.
                        if (cooldownCounter[unit] % 2 == 0 && unitData[unit][5] > 0) {
                            unitData[unit][5]--;
                        }
                        cooldownCounter[unit]++;
                        if (cooldownCounter[unit] > 15) {
                            cooldownCounter[unit] = 0;
                        }
                        if (((BaseCanvas) game).getAnimationTime(100 + unit) >= attackDelayFor(unit)) {
                            if (unitData[unit][5] > 0) {
                                // Leaves the switch only, so the unit turns to the target below.
                                break;
                            }
                            // With anglePeriod 3, every door whose doorStates entry equals this
                            // unit index gets animation 44 in slot 8000 + unit. The same slot is
                            // drawn as an overlay when the unit is drawn.
                            if (game.anglePeriod == 3) {
                                for (int door = 0; door < game.doorStates.length; door++) {
                                    if (game.doorStates[door] == unit) {
                                        ((BaseCanvas) game).setAnimation(8000 + unit, 12288, 44);
                                    }
                                }
                            }
                            // When column 5 reaches 0 and the animation is done, the unit returns
                            // to action 0 with animation 20 plus facing and a cleared counter.
                            setAction(unit, 0);
                            int animation = 20 + unitData[unit][16] + jitter();
                            ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), animation);
                            unitData[unit][1] = 0;
                        }
                        break dispatch;
                    case 36:
                        // deltaY is this step's y delta from the top of the method, so the total
                        // grows by at least 2 per step when the delta is non-negative. With deltaY
                        // 0 it reaches 96 after 48 steps. The unit found by findIndexByGroup(27)
                        // is then put into action 32.
                        unitData[unit][10] += deltaY + 2;
                        if (unitData[unit][10] >= 96) {
                            setAction(findIndexByGroup(27), 32);
                        }
                        break dispatch;
                    case 37:
                        // Action 37 runs the mode 7 aim and marker logic only after the animation
                        // delay. A unit not in mode 7 stays in action 37.
                        if (((BaseCanvas) game).getAnimationTime(100 + unit) >= attackDelayFor(unit) && unitData[unit][11] == 7) {
                            if (flag3 == 0) {
                                unitData[unit][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8,
                                        unitData[unit][2], unitData[unit][3], 1);
                                if (unitData[unit][6] <= 135 && unitData[unit][6] > 45) {
                                    unitData[unit][16] = 0;
                                } else if (unitData[unit][6] > 135 && unitData[unit][6] <= 225) {
                                    unitData[unit][16] = 3;
                                } else if (unitData[unit][6] > 225 && unitData[unit][6] <= 315) {
                                    unitData[unit][16] = 2;
                                } else if (unitData[unit][6] > 315 && unitData[unit][6] <= 360
                                        || unitData[unit][6] > 0 && unitData[unit][6] <= 45) {
                                    unitData[unit][16] = 1;
                                }
                                setAction(unit, 28);
                                unitData[unit][24] = (short) ((game.playerX >> 8) - unitData[unit][2] + unitData[unit][2]);
                                unitData[unit][25] = (short) ((game.playerY >> 8) - unitData[unit][3] + unitData[unit][3]);
                                unitData[unit][1] = 0;
                            } else if (unitData[unit][12] == -11 && Math.abs(unitData[unit][10]) < count) {
                                unitData[unit][4] = 36;
                                unitData[unit][16] = 0;
                                ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), 16 + jitter() + unitData[unit][16]);
                            } else if (unitData[unit][12] == -11 && Math.abs(unitData[unit][10]) >= count) {
                                unitData[unit][12] = -12;
                                unitData[unit][16] = 3;
                                unitData[unit][4] = 36;
                                ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), 16 + jitter() + unitData[unit][16]);
                                unitData[unit][10] = 0;
                            } else if (unitData[unit][12] == -12) {
                                unitData[unit][4] = 36;
                                unitData[unit][16] = 3;
                                ((BaseCanvas) game).setAnimation(100 + unit, getAnimationId(unit), 16 + jitter() + unitData[unit][16]);
                            }
                        }
                        break dispatch;
                    default:
                        break dispatch;
                }
                // Reached only when a case leaves with a plain break, as in actions 27 and 30.
                turnToTarget(unit);
            }
            // Undo this step's movement when the unit ran into a wall.
            if ((unitData[unit][4] == 4 || unitData[unit][4] == 7 || unitData[unit][4] == 6 || unitData[unit][4] == 9)
                    && (isTileBlocked(unitData[unit][2] + moveBoxX1[unit], unitData[unit][3] + moveBoxY1[unit])
                    || isTileBlocked(unitData[unit][2] + moveBoxX2[unit], unitData[unit][3] + moveBoxY2[unit])
                    || collidesWithSprites(unitData[unit][2] + moveBoxX1[unit], unitData[unit][3] + moveBoxY1[unit],
                    unitData[unit][2] + moveBoxX2[unit], unitData[unit][3] + moveBoxY2[unit]))) {
                unitData[unit][2] -= ((BaseCanvas) game).getDeltaX(0);
                unitData[unit][3] -= ((BaseCanvas) game).getDeltaY(0);
            }
            // Actions 12..23 use the attack box instead of the body box for the same cancel.
            // Actions 20..23 and 12..19 are tested separately, but they apply the same correction.
            if ((unitData[unit][4] == 20 || unitData[unit][4] == 21 || unitData[unit][4] == 22 || unitData[unit][4] == 23)
                    && (isTileBlocked(unitData[unit][2] + attackBoxX1[unit], unitData[unit][3] + attackBoxY1[unit])
                    || isTileBlocked(unitData[unit][2] + attackBoxX2[unit], unitData[unit][3] + attackBoxY2[unit])
                    || collidesWithSprites(unitData[unit][2] + attackBoxX1[unit], unitData[unit][3] + attackBoxY1[unit],
                    unitData[unit][2] + attackBoxX2[unit], unitData[unit][3] + attackBoxY2[unit]))) {
                unitData[unit][2] -= ((BaseCanvas) game).getDeltaX(0);
                unitData[unit][3] -= ((BaseCanvas) game).getDeltaY(0);
            }
            if (unitData[unit][4] >= 12 && unitData[unit][4] <= 19
                    && (isTileBlocked(unitData[unit][2] + attackBoxX1[unit], unitData[unit][3] + attackBoxY1[unit])
                    || isTileBlocked(unitData[unit][2] + attackBoxX2[unit], unitData[unit][3] + attackBoxY2[unit])
                    || collidesWithSprites(unitData[unit][2] + attackBoxX1[unit], unitData[unit][3] + attackBoxY1[unit],
                    unitData[unit][2] + attackBoxX2[unit], unitData[unit][3] + attackBoxY2[unit]))) {
                unitData[unit][2] -= ((BaseCanvas) game).getDeltaX(0);
                unitData[unit][3] -= ((BaseCanvas) game).getDeltaY(0);
            }
            // Action 32 units are not drawn, so setting action 32 removes a unit from the screen.
            if (unitData[unit][4] == 32) {
                return;
            }
            // Queue the unit for drawing; an idle unit far from the player blinks out and is removed.
            if (unitData[unit][4] == 0) {
                if (!active) {
                    // An idle, unlinked unit with all three columns 7..9 at -1 that is at least
                    // 276 units from the player counts steps in column 1. It is drawn only on even
                    // counts, so it blinks. After 20 counts it switches to action 32 and
                    // disappears.
                    if (unitData[unit][7] == -1 && unitData[unit][8] == -1 && unitData[unit][9] == -1
                            && distance(unitData[unit][2], unitData[unit][3], game.playerX >> 8, game.playerY >> 8) >= 276L) {
                        unitData[unit][1]++;
                        if (unitData[unit][1] > 20) {
                            setAction(unit, 32);
                            return;
                        }
                        if (unitData[unit][1] % 2 == 0) {
                            // The draw layer follows the fighting style: 4 for style 0, 6 for
                            // styles 8 and 9, 5 for styles 1..7. A style outside 0..9 is not drawn
                            // at all.
                            if (unitData[unit][0] == 0) {
                                game.drawUnitLayered(unitData[unit][2], unitData[unit][3], 4, 100 + unit, 0, 0, 1);
                                return;
                            }
                            if (unitData[unit][0] == 8 || unitData[unit][0] == 9) {
                                game.drawUnitLayered(unitData[unit][2], unitData[unit][3], 6, 100 + unit, 0, 0, 1);
                                return;
                            }
                            if (unitData[unit][0] >= 1 && unitData[unit][0] <= 7) {
                                game.drawUnitLayered(unitData[unit][2], unitData[unit][3], 5, 100 + unit, 0, 0, 1);
                                return;
                            }
                        }
                    } else {
                        // Idle units close to the player use drawUnit instead of drawUnitLayered.
                        if (unitData[unit][0] == 0) {
                            game.drawUnit(unitData[unit][2], unitData[unit][3], 4, 100 + unit, 0, 0, 1);
                            return;
                        }
                        if (unitData[unit][0] == 8 || unitData[unit][0] == 9) {
                            game.drawUnit(unitData[unit][2], unitData[unit][3], 6, 100 + unit, 0, 0, 1);
                            return;
                        }
                        if (unitData[unit][0] >= 1 && unitData[unit][0] <= 7) {
                            game.drawUnit(unitData[unit][2], unitData[unit][3], 5, 100 + unit, 0, 0, 1);
                            // With anglePeriod 3, a door linked to this unit gets its overlay
                            // ticked and drawn at x + 12, y - 25. For facing 3 the x offset is 7.
                            if (game.anglePeriod == 3) {
                                for (int door = 0; door < game.doorStates.length; door++) {
                                    if (game.doorStates[door] == unit) {
                                        int overlayX = 0;
                                        int overlayY = 0;
                                        switch (unitData[unit][16]) {
                                            case 0:
                                                overlayX = unitData[unit][2] + 12;
                                                overlayY = unitData[unit][3] - 25;
                                                break;
                                            case 1:
                                                overlayX = unitData[unit][2] + 12;
                                                overlayY = unitData[unit][3] - 25;
                                                break;
                                            case 2:
                                                overlayX = unitData[unit][2] + 12;
                                                overlayY = unitData[unit][3] - 25;
                                                break;
                                            case 3:
                                                overlayX = unitData[unit][2] + 7;
                                                overlayY = unitData[unit][3] - 25;
                                                break;
                                            default:
                                                break;
                                        }
                                        ((BaseCanvas) game).tickAnimation(8000 + unit, game.keyState);
                                        game.drawOverlay(overlayX, overlayY, 5, 8000 + unit, 0, 0, 1);
                                    }
                                }
                                return;
                            }
                        }
                    }
                }
            } else {
                // Every action other than 0 and 32 draws with drawUnitLayered. Unlike action 0,
                // this happens even while active is true.
                if (unitData[unit][0] == 0) {
                    game.drawUnitLayered(unitData[unit][2], unitData[unit][3], 4, 100 + unit, 0, 0, 1);
                    return;
                }
                if (unitData[unit][0] == 8 || unitData[unit][0] == 9) {
                    game.drawUnitLayered(unitData[unit][2], unitData[unit][3], 6, 100 + unit, 0, 0, 1);
                    return;
                }
                if (unitData[unit][0] >= 1 && unitData[unit][0] <= 7) {
                    game.drawUnitLayered(unitData[unit][2], unitData[unit][3], 5, 100 + unit, 0, 0, 1);
                }
            }
        }
    }
}
