/**
 * Drives each enemy unit through one update of its behaviour state machine, with every unit's data
 * held as one row of the shared attributes table, indexed by unit number. updateEntity first
 * refreshes collision offsets, then adds the sprite's animation motion to the unit's position,
 * then runs the branch for the unit's current state (column 4 of its row), and finally takes back
 * motion that ended in a wall and draws the unit. States pass control to one another through
 * setState and setAnimation calls on the shared GameEngine, which is cast to GameView for sprite
 * work. Sprite slot 100 plus the unit index holds each unit's own animation. Waiting units are
 * woken group by group from the state 0 branch, using the attackSlots, slotGroup, extraData and
 * keyData tables.
 */
public class Enemy implements UnitTable, Collidable, LevelData, Animated, Resettable {
    /**
     * Shared engine for map, player and sprite data. Every sprite, animation and collision-box
     * call here casts it to GameView, so the instance must actually be a GameView or the first
     * cast throws ClassCastException.
     */
    public GameEngine game;
    /**
     * While true, the decision branches guarded by !active are skipped: units still take animation
     * motion, run animation-end checks that lack the guard, and are drawn, but they start no new
     * chase, attack or lunge there.
     */
    public boolean active;
    public byte mode = 0;
    public byte[] bodyBoxX1;
    public byte[] bodyBoxY1;
    public byte[] bodyBoxX2;
    public byte[] bodyBoxY2;
    public byte[] attackBoxX1;
    public byte[] attackBoxY1;
    /**
     * Per-unit offsets from the unit's position to its two front probe points, (probeX1, probeY1)
     * and (probeX2, probeY2). States 3, 4, 6, 7 and 9 count the unit as blocked when either point
     * is a blocked tile or collidesWithAnySprite reports a hit for the pair.
     */
    public byte[] probeX1;
    public byte[] probeY1;
    public byte[] probeX2;
    public byte[] probeY2;
    /**
     * Per-unit offsets for the side probe. States 5 and 11 scan along them while looking ahead of
     * the unit, and after the switch they decide whether states 12 to 23 take back this update's
     * motion.
     */
    public byte[] sideProbeX1;
    public byte[] sideProbeY1;
    public byte[] sideProbeX2;
    public byte[] sideProbeY2;
    /**
     * Last sprite frame seen for each unit. Comparing frame against it makes frame-driven events
     * (effects, lunge steps) happen once per frame change, and setting it to -1 forces the next
     * frame read to count as new. State 30 reuses it as a counter that cycles from 0 to 15.
     */
    public int[] lastFrame;
    /**
     * Current sprite frame per unit, read from sprite slot 100 plus the unit index by the states
     * that react to individual frames.
     */
    public int[] frame;
    /**
     * One row per slot group. Columns 5 and 6 together set how many units the group may release,
     * and column 4 is set to -100 once the group has nothing left to release; game mode 2 tests
     * rows 3 and 4 for that marker.
     */
    public short[][] attackSlots;
    /**
     * Per group, the index of the unit most recently woken. It is stored as a byte, so only unit
     * indices up to 127 come back unchanged when it is used to index attributes.
     */
    public byte[] keyData;
    /**
     * Maps a group number to its row in attackSlots.
     */
    public byte[] slotGroup;
    /**
     * Per group, the owner value of the last unit released. It rises by one for each unit woken
     * and is compared with the slot row's release limit.
     */
    public byte[] extraData;
    /**
     * Group being processed, copied from column 35 of the unit whose state 0 branch runs the
     * release.
     */
    public byte currentGroup = 0;
    /**
     * Animation id last chosen when a unit enters state 29 from state 28, either 40 or 28 plus
     * facing plus getOffsetBase.
     */
    public int frame2 = -1;
    /**
     * When nonzero, units whose column 17 is 27 or 30 and whose column 12 holds -10 are sent on
     * the two-leg path through state 36. States 0, 8, 27 and 37 check it for zero before their
     * normal aiming or release steps.
     */
    public byte alert = 0;
    /**
     * One row of shorts per unit. Column 0 selects behaviour and draw style by value ranges (0, 1
     * to 7, 8 and 9), 2 and 3 are the pixel position, 4 the state, 6 an angle, 16 a facing from 0
     * to 3, 21 and 22 the saved home point, 23 the saved facing, 24 and 25 the target, 26 and 27
     * the return target. Column 1 is a counter or one-shot flag, column 10 summed travel, and
     * columns 12 to 15 and 28 to 31 hold saved probe points or phase markers.
     */
    public short[][] attributes;
    /**
     * Absolute distance from a unit to anchorPoints[19], recorded when the alert path starts. Only
     * gapY is compared, against the travel summed in column 10, to decide when the path turns from
     * facing 0 to facing 3.
     */
    public int gapX;
    public int gapY;

    // Per-frame update of unit i: applies its animation motion, runs its current state, then draws it
    public void updateEntity(int i) {
        // Only units with a non-negative state, column 11 not equal to -1 and column 33 equal to 0
        // are updated or drawn. Clearing column 33 is how the group release in state 0 wakes a
        // waiting unit.
        if (attributes[i][4] >= 0 && attributes[i][11] != -1 && attributes[i][33] == 0) {
            // Movement states 3, 4, 6, 7 and 9 recalculate their box offsets before any probe is
            // read this update, but only when active is false.
            if ((attributes[i][4] == 4 || attributes[i][4] == 7 || attributes[i][4] == 9
                    || attributes[i][4] == 3 || attributes[i][4] == 6) && !active) {
                setBoxOffsets(i);
            }
            // States 12 to 23, the range handled by the delegate methods in the switch, take their
            // frame data by index instead, again only when active is false.
            if (attributes[i][4] >= 12 && attributes[i][4] <= 23 && !active) {
                setFrameDataFromIndex(i);
            }
            // States 5 and 11 refresh their frame data on every update, whether or not active is
            // set.
            if (attributes[i][4] == 5 || attributes[i][4] == 11) {
                setFrameData(i);
            }
            ((GameView) game).syncSprite(100 + i, game.mapWidth);

            // xx and yy hold this update's animation motion. They stay 0 for states that skip
            // motion, and are later read by state 36 and by the wall log messages of states 24 and
            // 26.
            int xx = 0;
            int yy = 0;

            // States 10, 11, 28 and 32 take no animation motion here; state 10 applies its own
            // polar steps in its branch instead.
            if (attributes[i][4] != 10 && attributes[i][4] != 11 && attributes[i][4] != 28
                    && attributes[i][4] != 32) {
                xx = ((GameView) game).getMoveX(0);
                yy = ((GameView) game).getMoveY(0);
                // The motion is added to the position first, so every probe in the switch tests
                // where the unit would end up. The checks after the switch subtract the same
                // motion again when that spot is blocked.
                attributes[i][2] += xx;
                attributes[i][3] += yy;
                // States 9 and 7 keep their saved probe points moving with the unit along the
                // facing axis: facings 1 and 3 shift the X values and facings 0 and 2 the Y
                // values. That keeps later re-tests of those points in step with the unit.
                if (attributes[i][4] == 9) {
                    if (attributes[i][16] != 0 && attributes[i][16] != 2) {
                        attributes[i][28] += xx;
                        attributes[i][30] += xx;
                    } else {
                        attributes[i][29] += yy;
                        attributes[i][31] += yy;
                    }
                }
                if (attributes[i][4] == 7) {
                    if (attributes[i][16] != 0 && attributes[i][16] != 2) {
                        attributes[i][12] += xx;
                        attributes[i][14] += xx;
                    } else {
                        attributes[i][13] += yy;
                        attributes[i][15] += yy;
                    }
                }
                // State 3 sums its travel in column 10 along its facing axis, X for facings 1 and
                // 3 and Y for facings 0 and 2. For example, facing 1 with xx of -3 for 30 updates
                // gives -90.
                if (attributes[i][4] == 3) {
                    if (attributes[i][16] != 3 && attributes[i][16] != 1) {
                        if (attributes[i][16] == 0 || attributes[i][16] == 2) {
                            attributes[i][10] += yy;
                        }
                    } else {
                        attributes[i][10] += xx;
                    }
                }
            }

            // Alert trigger. A unit with column 17 of 27 or 30 and the -10 marker in column 12
            // switches to marker -11, records its gap to anchorPoints[19], faces 0 and enters
            // state 36 with column 10 cleared. Because the marker changes, this fires once per
            // unit.
            if (alert != 0 && (attributes[i][17] == 27 || attributes[i][17] == 30)
                    && attributes[i][4] != 36 && attributes[i][12] == -10) {
                attributes[i][12] = -11;
                // Example: anchor point (200, 80) and unit at (150, 140) give gapX 50 and gapY 60.
                gapX = Math.abs(game.anchorPoints[19][0] - attributes[i][2]);
                gapY = Math.abs(game.anchorPoints[19][1] - attributes[i][3]);
                attributes[i][16] = 0;
                setState(i, 36);
                attributes[i][10] = 0;
                ((GameView) game).setAnimation(100 + i, getSpriteOffset(i), 16 + attributes[i][16] + getOffsetBase(i));
            }

            // The label lets state 5's inner switch leave the outer switch as well. A plain break
            // there exits only the inner switch, and control would then fall into the state 6
            // code.
            states:
            switch (attributes[i][4]) {
                case 0:
                    // State 0, with active false. Except for unit type 27, the sprite frame is
                    // read and a change to frame 0 spawns effect 37 in sprite slot 420 plus the
                    // index. The position is converted to the engine's 8-bit fixed point, so pixel
                    // 120 becomes 30720.
                    if (!active) {
                        int effectAnim = 0;
                        if (game.unitTypes[i] != 27) {
                            frame[i] = ((GameView) game).getFrame(100 + i);
                            if (attributes[i][0] == 0) {
                                effectAnim = 30;
                            } else if (attributes[i][0] > 0 && attributes[i][0] < 8) {
                                effectAnim = 30;
                            } else {
                                effectAnim = 30;
                            }
                            if (frame[i] != lastFrame[i]) {
                                if (frame[i] == 0) {
                                    ((GameView) game).setAnimation(420 + i, 9217, effectAnim);
                                    game.spawnEffect(37, attributes[i][2] << 8, attributes[i][3] << 8, 420 + i, i,
                                            effectAnim);
                                }
                                // Column 0 values 8 and 9 leave lastFrame unchanged here so that
                                // the check below still sees the frame change. That check spawns
                                // effect 36 in slot 91 plus the index on frame 4, then records the
                                // frame.
                                if (attributes[i][0] != 8 && attributes[i][0] != 9) {
                                    lastFrame[i] = frame[i];
                                }
                            }
                        }
                        if ((attributes[i][0] == 8 || attributes[i][0] == 9) && frame[i] != lastFrame[i]) {
                            if (frame[i] == 4) {
                                ((GameView) game).setAnimation(91 + i, 9217, effectAnim);
                                game.spawnEffect(36, attributes[i][2] << 8, attributes[i][3] << 8, 91 + i, i,
                                        effectAnim);
                            }
                            lastFrame[i] = frame[i];
                        }
                        // Only a column 11 value of 6 or 8 reaches the release code after this
                        // block. Value 7 takes the timed path, and any other value takes the
                        // column 7, 8, 9 path; both end the state with break.
                        if (attributes[i][11] != 6 && attributes[i][11] != 8) {
                            // Column 11 value 7: once the animation time reaches getAnimationId,
                            // column 1 counts updates while alert is 0. The post-increment
                            // compares the old value, so starting from 0 the change happens on the
                            // 21st such update. The unit then enters state 37, and the unit owned
                            // by 27 gets column 5 set to 200 and animation 46 plus its facing.
                            if (attributes[i][11] == 7) {
                                if (((GameView) game).getAnimTime(100 + i) >= getAnimationId(i)) {
                                    // findUnitByOwner must find an owner-27 unit by the time the
                                    // count is reached, because its index is used directly to
                                    // write the owner-27 unit's column 5 and restart its
                                    // animation.
                                    int player = -1;
                                    player = findUnitByOwner(27);
                                    if (alert == 0 && attributes[i][1]++ >= 20) {
                                        setState(i, 37);
                                        attributes[player][5] = 200;
                                        ((GameView) game).setAnimation(100 + player, getSpriteOffset(player),
                                                46 + attributes[player][16] + getOffsetBase(player));
                                    }
                                }
                                break;
                            }
                            // With columns 7, 8 and 9 all equal to -1, column 23 is reset to 0
                            // once it exceeds 50.
                            if (attributes[i][7] == -1 && attributes[i][8] == -1 && attributes[i][9] == -1) {
                                if (attributes[i][23] > 50) {
                                    if (attributes[i][7] == -1 || attributes[i][8] == -1
                                            || attributes[i][9] == -1) {
                                        attributes[i][23] = 0;
                                    }
                                }
                            }
                            break;
                        }

                        // Writing 101 into column 11 makes this release run only once for this
                        // unit, since later updates fail the 6-or-8 test.
                        attributes[i][11] = 101;
                        currentGroup = (byte) attributes[i][35];
                        // Release one more unit while the group's counter is below column 5 plus
                        // column 6 minus 1 of its slot row. With 2 and 3 the limit is 4: counts 0
                        // to 3 each advance by one and wake the unit owned by the new count (1 to
                        // 4), and at 4 the group is finished.
                        if (extraData[currentGroup] < attackSlots[slotGroup[currentGroup]][5]
                                + attackSlots[slotGroup[currentGroup]][6] - 1) {
                            extraData[currentGroup]++;
                            keyData[currentGroup] = (byte) findUnitByOwner(extraData[currentGroup]);
                            // Clearing column 33 lets the woken unit pass the update gate on its
                            // next update, and its column 1 counter starts from 0.
                            attributes[keyData[currentGroup]][33] = 0;
                            attributes[keyData[currentGroup]][1] = 0;
                            // The target becomes the player's pixel position, computed as the
                            // difference plus the position and cast to short; for example, player
                            // 300 and unit 120 give 180 plus 120. The unit's current position and
                            // facing are saved as the home to return to.
                            int tmpX = (game.playerX >> 8) - attributes[keyData[currentGroup]][2];
                            int tmpY = (game.playerY >> 8) - attributes[keyData[currentGroup]][3];
                            attributes[keyData[currentGroup]][24] = (short) (tmpX + attributes[keyData[currentGroup]][2]);
                            attributes[keyData[currentGroup]][25] = (short) (tmpY + attributes[keyData[currentGroup]][3]);
                            attributes[keyData[currentGroup]][21] = attributes[keyData[currentGroup]][2];
                            attributes[keyData[currentGroup]][22] = attributes[keyData[currentGroup]][3];
                            attributes[keyData[currentGroup]][23] = attributes[keyData[currentGroup]][16];

                            // The woken unit's first state depends on its row. Column 0 of 0
                            // starts chasing in state 4 with animation 16 plus facing; otherwise a
                            // column 11 of 6 gives state 2 with animation base 0, and 8 gives
                            // state 1 with base 4. Any other combination leaves its state as it
                            // was.
                            if (attributes[keyData[currentGroup]][0] == 0) {
                                setState(keyData[currentGroup], 4);
                                ((GameView) game).setAnimation(100 + keyData[currentGroup],
                                        getSpriteOffset(keyData[currentGroup]),
                                        16 + attributes[keyData[currentGroup]][16]
                                                + getOffsetBase(keyData[currentGroup]));
                            } else if (attributes[keyData[currentGroup]][11] == 6) {
                                setState(keyData[currentGroup], 2);
                                ((GameView) game).setAnimation(100 + keyData[currentGroup],
                                        getSpriteOffset(keyData[currentGroup]),
                                        0 + attributes[keyData[currentGroup]][16]
                                                + getOffsetBase(keyData[currentGroup]));
                            } else if (attributes[keyData[currentGroup]][11] == 8) {
                                setState(keyData[currentGroup], 1);
                                ((GameView) game).setAnimation(100 + keyData[currentGroup],
                                        getSpriteOffset(keyData[currentGroup]),
                                        4 + attributes[keyData[currentGroup]][16]
                                                + getOffsetBase(keyData[currentGroup]));
                            }
                        } else {
                            // The group has nothing left to release, so its slot row is marked
                            // -100. In game mode 2, enemiesRemaining is cleared once rows 3 and 4
                            // both carry that marker; in game mode 1, exhausting the group mapped
                            // to row 0 fires triggerEvent(4, 15).
                            attackSlots[slotGroup[currentGroup]][4] = -100;
                            if (game.gameMode == 2) {
                                if (attackSlots[3][4] == -100 && attackSlots[4][4] == -100) {
                                    game.enemiesRemaining = false;
                                }
                            } else if (game.gameMode == 1) {
                                if (slotGroup[currentGroup] == 0) {
                                    game.triggerEvent(4, 15);
                                }
                            }
                        }
                    }
                    break;

                case 1:
                    // State 1 runs updateIdle, then engages when the player is within 524 pixels
                    // and one of two things holds. Either the unit can advance, tryEngage is false
                    // and it has line of fire, or it cannot advance, tryEngage is false, both
                    // sight lines (to the player's feet and to 10 pixels above the player origin)
                    // are clear, and the player is within 60.
                    updateIdle(i);
                    if (distance(attributes[i][2], attributes[i][3], game.playerX >> 8, game.playerY >> 8) <= 524L
                            && (canAdvance(i) && !tryEngage(i) && hasLineOfFire(i)
                            || !game.isPathBlocked(attributes[i][2], attributes[i][3], game.playerFootX,
                            game.playerFootY, 4, 1)
                            && !game.isPathBlocked(attributes[i][2], attributes[i][3], game.playerFootX,
                            (game.playerY >> 8) - 10, 4, 1)
                            && !canAdvance(i) && !tryEngage(i)
                            && distance(attributes[i][2], attributes[i][3], game.playerX >> 8,
                            game.playerY >> 8) <= 60L)) {
                        // Column 0 values 1 to 9 open with state 5, and lastFrame is reset so
                        // their first frame counts as new. Any other value walks in state 4 with
                        // animation 16 plus facing and the counter cleared.
                        if (attributes[i][0] >= 1 && attributes[i][0] <= 9) {
                            setState(i, 5);
                            lastFrame[i] = -1;
                            ((GameView) game).setAnimation(100 + i, getSpriteOffset(i),
                                    0 + attributes[i][16] + getOffsetBase(i));
                        } else {
                            ((GameView) game).setAnimation(100 + i, getSpriteOffset(i),
                                    16 + attributes[i][16] + getOffsetBase(i));
                            setState(i, 4);
                            attributes[i][1] = 0;
                        }
                        // Target, home point and home facing are recorded the same way as in the
                        // group release, so a later return to home in state 6 has a point to aim
                        // at.
                        int tmpX = (game.playerX >> 8) - attributes[i][2];
                        int tmpY = (game.playerY >> 8) - attributes[i][3];
                        attributes[i][24] = (short) (tmpX + attributes[i][2]);
                        attributes[i][25] = (short) (tmpY + attributes[i][3]);
                        attributes[i][21] = attributes[i][2];
                        attributes[i][22] = attributes[i][3];
                        attributes[i][23] = attributes[i][16];
                    }
                    break;

                case 2:
                    if (!active) {
                        // Column 11 value 7 stays in place. When it can advance and has line of
                        // fire, it takes the angle from itself to 16 pixels left of the player
                        // origin, maps it to a facing, and goes to state 28 to begin shooting.
                        if (attributes[i][11] == 7) {
                            if (canAdvance(i) && hasLineOfFire(i)) {
                                attributes[i][6] = (short) game.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8,
                                        attributes[i][2], attributes[i][3], 1);
                                // Angle to facing: above 45 up to 135 gives 0, above 135 up to 225
                                // gives 3, above 225 up to 315 gives 2, and above 315 up to 360 or
                                // above 0 up to 45 gives 1. For example, 200 gives 3 and 20 gives
                                // 1. An angle of exactly 0 matches no branch, so the previous
                                // facing is kept.
                                if (attributes[i][6] <= 135 && attributes[i][6] > 45) {
                                    attributes[i][16] = 0;
                                } else if (attributes[i][6] > 135 && attributes[i][6] <= 225) {
                                    attributes[i][16] = 3;
                                } else if (attributes[i][6] > 225 && attributes[i][6] <= 315) {
                                    attributes[i][16] = 2;
                                } else if (attributes[i][6] > 315 && attributes[i][6] <= 360
                                        || attributes[i][6] > 0 && attributes[i][6] <= 45) {
                                    attributes[i][16] = 1;
                                }
                                setState(i, 28);
                                // Both expressions simplify to the player's pixel position, cast
                                // to short; the unit's position is subtracted and added back.
                                attributes[i][24] = (short) ((game.playerX >> 8) - attributes[i][2] + attributes[i][2]);
                                attributes[i][25] = (short) ((game.playerY >> 8) - attributes[i][3] + attributes[i][3]);
                                attributes[i][1] = 0;
                            }
                            break;
                        }
                        // Same engagement test as state 1, except that the close-range clause also
                        // requires line of fire, so an idle unit in state 2 never engages purely
                        // by proximity.
                        if (distance(attributes[i][2], attributes[i][3], game.playerX >> 8, game.playerY >> 8) <= 524L
                                && (canAdvance(i) && !tryEngage(i) && hasLineOfFire(i)
                                || !game.isPathBlocked(attributes[i][2], attributes[i][3], game.playerFootX,
                                game.playerFootY, 4, 1)
                                && !game.isPathBlocked(attributes[i][2], attributes[i][3], game.playerFootX,
                                (game.playerY >> 8) - 10, 4, 1)
                                && !canAdvance(i) && !tryEngage(i)
                                && distance(attributes[i][2], attributes[i][3], game.playerX >> 8,
                                game.playerY >> 8) <= 60L && hasLineOfFire(i))) {
                            int tmpX = (game.playerX >> 8) - attributes[i][2];
                            int tmpY = (game.playerY >> 8) - attributes[i][3];
                            attributes[i][24] = (short) (tmpX + attributes[i][2]);
                            attributes[i][25] = (short) (tmpY + attributes[i][3]);
                            attributes[i][21] = attributes[i][2];
                            attributes[i][22] = attributes[i][3];
                            attributes[i][23] = attributes[i][16];
                            ((GameView) game).setAnimation(100 + i, getSpriteOffset(i),
                                    16 + attributes[i][16] + getOffsetBase(i));
                            setState(i, 4);
                            attributes[i][1] = 0;
                            // In game mode 1, a unit with column 17 equal to 7 also notifies the
                            // engine as it starts chasing.
                            if (game.gameMode == 1 && attributes[i][17] == 7) {
                                game.notifyEncounter();
                            }
                        }
                    }
                    break;

                case 3:
                    if (!active) {
                        // State 3, column 0 value 0: keep tracking the player while it can advance
                        // and tryEngage is false, otherwise fall back through resetBehaviour.
                        if (attributes[i][0] == 0) {
                            if (canAdvance(i) && !tryEngage(i)) {
                                trackPlayer(i);
                            } else {
                                resetBehaviour(i);
                            }
                        }
                        // When hasElapsed(i, 90) reports true, a unit that can advance goes to
                        // state 5 (column 0 value 0 also resets lastFrame), and any other unit
                        // resets. Column 10, where this state sums its travel, is cleared either
                        // way.
                        if (hasElapsed(i, 90)) {
                            if (canAdvance(i) && !tryEngage(i)) {
                                setState(i, 5);
                                if (attributes[i][0] == 0) {
                                    lastFrame[i] = -1;
                                }
                            } else {
                                resetBehaviour(i);
                            }
                            attributes[i][10] = 0;
                        }
                        // blocked and halt are decided first and acted on afterwards, so a unit
                        // may both halt and be pushed back from a wall in the same update.
                        int blocked = 0;
                        int halt = 0;
                        if (isTileBlocked(attributes[i][2] + probeX1[i], attributes[i][3] + probeY1[i])
                                || isTileBlocked(attributes[i][2] + probeX2[i], attributes[i][3] + probeY2[i])
                                || collidesWithAnySprite(attributes[i][2] + probeX1[i], attributes[i][3] + probeY1[i],
                                attributes[i][2] + probeX2[i], attributes[i][3] + probeY2[i])) {
                            blocked = 1;
                        }
                        // In game mode 1, units other than type 3 halt when the leader's column 11
                        // is not 2, the leader is not engaged, and shouldHalt agrees.
                        if (game.gameMode == 1 && attributes[game.leaderIndex][11] != 2 && !game.leaderEngaged
                                && game.unitTypes[i] != 3 && shouldHalt(i)) {
                            halt = 1;
                        }
                        if (halt != 0) {
                            int pending = 0;
                            // Halting subtracts this update's motion again. Then column 0 value 0
                            // pursues, while other values restart movement through moveUnit with
                            // column 10 cleared.
                            attributes[i][2] -= ((GameView) game).getMoveX(0);
                            attributes[i][3] -= ((GameView) game).getMoveY(0);
                            if (attributes[i][0] == 0) {
                                pursue(i);
                            } else {
                                attributes[i][10] = 0;
                                moveUnit(i);
                            }
                        }
                        if (blocked != 0) {
                            // On a wall the unit is pushed back by 1.5 times its motion, computed
                            // as (3 * m) >> 1 because * binds tighter than >>. m = 4 moves it back
                            // 6, a net 2 backwards after the +4 added earlier; m = -3 gives -5,
                            // because the arithmetic shift rounds down.
                            attributes[i][2] -= 3 * ((GameView) game).getMoveX(0) >> 1;
                            attributes[i][3] -= 3 * ((GameView) game).getMoveY(0) >> 1;
                            moveUnit(i);
                            int pending = 0;
                        }
                    }
                    break;

                case 4: {
                    int blocked = 0;
                    long unusedDistance = 0L;
                    long playerDistance;
                    // When the player's direction is 1, distance is measured to 16 pixels left of
                    // the player origin, the same point used for aiming.
                    if (game.playerDirection == 1) {
                        playerDistance = distance(attributes[i][2], attributes[i][3], (game.playerX >> 8) - 16,
                                game.playerY >> 8);
                    } else {
                        playerDistance = distance(attributes[i][2], attributes[i][3], game.playerX >> 8,
                                game.playerY >> 8);
                    }
                    // Attack when all of these hold: active is false; no leader is engaged or the
                    // leader's column 11 is not 2; the sight line to 10 pixels above the player
                    // origin is clear (measured to playerFootX for column 0 other than 0, to the
                    // player's X for 0); tryEngage is false; the player is within attackRange; the
                    // player is alive and not in player states 11 or 12.
                    if (!active && (!game.leaderEngaged || attributes[game.leaderIndex][11] != 2)
                            && (attributes[i][0] != 0 && !game.isPathBlocked(attributes[i][2], attributes[i][3],
                            game.playerFootX, (game.playerY >> 8) - 10, 4, 1)
                            || attributes[i][0] == 0 && !game.isPathBlocked(attributes[i][2], attributes[i][3],
                            game.playerX >> 8, (game.playerY >> 8) - 10, 4, 1)) && !tryEngage(i)
                            && playerDistance <= attackRange(i) && game.playerHealth > 0 && game.playerState != 11
                            && game.playerState != 12) {
                        startAttack(i);
                        break;
                    }
                    if ((isTileBlocked(attributes[i][2] + probeX1[i], attributes[i][3] + probeY1[i])
                            || isTileBlocked(attributes[i][2] + probeX2[i], attributes[i][3] + probeY2[i])
                            || collidesWithAnySprite(attributes[i][2] + probeX1[i], attributes[i][3] + probeY1[i],
                            attributes[i][2] + probeX2[i], attributes[i][3] + probeY2[i])) && !active) {
                        blocked = 1;
                    }
                    // A blocked probe saves the probe points in columns 12 to 15 for state 7 to
                    // re-test, and pushes the unit back by 1.5 times its motion.
                    if (blocked != 0) {
                        attributes[i][12] = (short) (attributes[i][2] + probeX1[i]);
                        attributes[i][13] = (short) (attributes[i][3] + probeY1[i]);
                        attributes[i][14] = (short) (attributes[i][2] + probeX2[i]);
                        attributes[i][15] = (short) (attributes[i][3] + probeY2[i]);
                        attributes[i][2] -= 3 * ((GameView) game).getMoveX(0) >> 1;
                        attributes[i][3] -= 3 * ((GameView) game).getMoveY(0) >> 1;
                        // The engaged leader with column 11 of 2 stays in state 4. Every other
                        // unit switches to state 7 facing the player with flag 0.
                        if (game.leaderEngaged && i == game.leaderIndex && attributes[game.leaderIndex][11] == 2) {
                            break;
                        }
                        setState(i, 7);
                        setDirection(i, game.playerX >> 8, game.playerY >> 8, attributes[i][2], attributes[i][3],
                                (byte) 0);
                        break;
                    }
                    // Otherwise the unit steps towards its target, and the target is refreshed to
                    // the player's current pixel position.
                    stepTowardsTarget(i);
                    if (!active) {
                        attributes[i][24] = (short) ((game.playerX >> 8) - attributes[i][2] + attributes[i][2]);
                        attributes[i][25] = (short) ((game.playerY >> 8) - attributes[i][3] + attributes[i][3]);
                        // While both sight lines are blocked, or tryEngage holds, column 1 counts
                        // updates. At 1000 the unit gives up, aims its return target at the saved
                        // home, lets tryDirections choose a way for state 6, and restarts the
                        // count. Because || binds looser than &&, tryEngage alone is enough to
                        // count.
                        if (game.isPathBlocked(attributes[i][2], attributes[i][3], game.playerFootX, game.playerFootY,
                                4, 1)
                                && game.isPathBlocked(attributes[i][2], attributes[i][3], game.playerFootX,
                                (game.playerY >> 8) - 10, 4, 1) || tryEngage(i)) {
                            attributes[i][1]++;
                            if (attributes[i][1] >= 1000) {
                                setState(i, 6);
                                int backX = attributes[i][21] - attributes[i][2];
                                int backY = attributes[i][22] - attributes[i][3];
                                attributes[i][26] = (short) (backX + attributes[i][2]);
                                attributes[i][27] = (short) (backY + attributes[i][3]);
                                tryDirections(i);
                                attributes[i][1] = 0;
                            }
                        }
                    }
                    break;
                }

                case 5:
                    switch (attributes[i][0]) {
                        case 0:
                            // State 5, column 0 value 0: lastFrame is kept up to date so that the
                            // other frame-driven states see changes correctly after this one.
                            frame[i] = ((GameView) game).getFrame(100 + i);
                            if (frame[i] != lastFrame[i]) {
                                int current = frame[i];
                                lastFrame[i] = frame[i];
                            }
                            if (!active) {
                                // Hit test: the sprite's collision box, moved to the unit's
                                // position, must have positive width and height and overlap a 35
                                // by 30 player box at 16 pixels left of and 50 above the player
                                // origin. Players in states 3 or 4 or marked invulnerable take
                                // nothing. Both player-direction branches test the same box and
                                // deal 15.
                                short[] bounds = new short[5];
                                ((GameView) game).getCollisionBox(bounds, 100 + i, 0);
                                bounds[0] += attributes[i][2];
                                bounds[1] += attributes[i][3];
                                if (game.playerDirection == 1) {
                                    if (bounds[2] > 0 && bounds[3] > 0
                                            && GameView.rectsIntersect(bounds[0], bounds[1], bounds[2], bounds[3],
                                            (game.playerX >> 8) - 16, (game.playerY >> 8) - 50, 35, 30)
                                            && game.playerState != 3 && game.playerState != 4
                                            && !game.playerInvulnerable) {
                                        game.damagePlayer(15, i);
                                    }
                                } else if (bounds[2] > 0 && bounds[3] > 0
                                        && GameView.rectsIntersect(bounds[0], bounds[1], bounds[2], bounds[3],
                                        (game.playerX >> 8) - 16, (game.playerY >> 8) - 50, 35, 30)
                                        && game.playerState != 3 && game.playerState != 4 && !game.playerInvulnerable) {
                                    game.damagePlayer(15, i);
                                }
                            }
                            // When the strike animation ends, the unit scans 0 to 24 pixels ahead
                            // in half-tile steps. A tile size of 16 gives steps 0, 8, 16 and 24,
                            // four checks in all. The step must be positive, so tileSize must be
                            // at least 2 for the loop to end.
                            if (!active && ((GameView) game).getAnimTime(100 + i) >= getAnimationId(i)) {
                                // Scan direction by facing: 0 scans +Y using the side X offsets, 1
                                // scans -X using the side Y offsets, 2 scans -Y, and 3 scans +X.
                                // Any blocked point makes the unit turn through updateAttackState;
                                // a clear scan makes it pursue.
                                if (attributes[i][16] == 0) {
                                    int blocked = 0;
                                    for (int step = 0; step <= 24; step += game.tileSize >> 1) {
                                        if (isTileBlocked(attributes[i][2] + sideProbeX1[i], attributes[i][3] + step)
                                                || isTileBlocked(attributes[i][2] + sideProbeX2[i], attributes[i][3] + step)
                                                || collidesWithAnySprite(attributes[i][2] + sideProbeX1[i],
                                                attributes[i][3] + step, attributes[i][2] + sideProbeX2[i],
                                                attributes[i][3] + step)) {
                                            blocked = 1;
                                            break;
                                        }
                                    }
                                    if (blocked != 0) {
                                        updateAttackState(i);
                                    } else {
                                        pursue(i);
                                    }
                                } else if (attributes[i][16] == 1) {
                                    int blocked = 0;
                                    for (int step = 0; step <= 24; step += game.tileSize >> 1) {
                                        if (isTileBlocked(attributes[i][2] - step, attributes[i][3] + sideProbeY1[i])
                                                || isTileBlocked(attributes[i][2] - step, attributes[i][3] + sideProbeY2[i])
                                                || collidesWithAnySprite(attributes[i][2] - step,
                                                attributes[i][3] + sideProbeY1[i], attributes[i][2] - step,
                                                attributes[i][3] + sideProbeY2[i])) {
                                            blocked = 1;
                                            break;
                                        }
                                    }
                                    if (blocked != 0) {
                                        updateAttackState(i);
                                    } else {
                                        pursue(i);
                                    }
                                } else if (attributes[i][16] == 2) {
                                    int blocked = 0;
                                    for (int step = 0; step <= 24; step += game.tileSize >> 1) {
                                        if (isTileBlocked(attributes[i][2] + sideProbeX1[i], attributes[i][3] - step)
                                                || isTileBlocked(attributes[i][2] + sideProbeX2[i], attributes[i][3] - step)
                                                || collidesWithAnySprite(attributes[i][2] + sideProbeX1[i],
                                                attributes[i][3] - step, attributes[i][2] + sideProbeX2[i],
                                                attributes[i][3] - step)) {
                                            blocked = 1;
                                            break;
                                        }
                                    }
                                    if (blocked != 0) {
                                        updateAttackState(i);
                                    } else {
                                        pursue(i);
                                    }
                                } else if (attributes[i][16] == 3) {
                                    int blocked = 0;
                                    for (int step = 0; step <= 24; step += game.tileSize >> 1) {
                                        if (isTileBlocked(attributes[i][2] + step, attributes[i][3] + sideProbeY1[i])
                                                || isTileBlocked(attributes[i][2] + step, attributes[i][3] + sideProbeY2[i])
                                                || collidesWithAnySprite(attributes[i][2] + step,
                                                attributes[i][3] + sideProbeY1[i], attributes[i][2] + step,
                                                attributes[i][3] + sideProbeY2[i])) {
                                            blocked = 1;
                                            break;
                                        }
                                    }
                                    if (blocked != 0) {
                                        updateAttackState(i);
                                    } else {
                                        pursue(i);
                                    }
                                }
                            }
                            // break states leaves both switches. Without it, control would
                            // continue into the state 6 code after the inner switch.
                            break states;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            // Column 0 values 1 to 7 start a ranged attack and aim their target at
                            // the player's current pixel position.
                            startRangedAttack(i);
                            attributes[i][1] = 0;
                            attributes[i][24] = (short) ((game.playerX >> 8) - attributes[i][2] + attributes[i][2]);
                            attributes[i][25] = (short) ((game.playerY >> 8) - attributes[i][3] + attributes[i][3]);
                            attributes[i][1] = 0;
                            break states;
                        case 8:
                        case 9:
                            // Values 8 and 9 go to state 28, which starts the shooting animation
                            // when the player is near enough.
                            setState(i, 28);
                            attributes[i][24] = (short) ((game.playerX >> 8) - attributes[i][2] + attributes[i][2]);
                            attributes[i][25] = (short) ((game.playerY >> 8) - attributes[i][3] + attributes[i][3]);
                            attributes[i][1] = 0;
                            break states;
                        default:
                            break states;
                    }

                // State 6, returning home. When the front probe hits something, the points are
                // saved in columns 28 to 31 for state 9. The unit is pushed back by 4 * (m >> 1)
                // for column 0 value 0 and 3 * (m >> 1) otherwise; m = 5 gives 8 and 6.
                case 6:
                    if (isTileBlocked(attributes[i][2] + probeX1[i], attributes[i][3] + probeY1[i])
                            || isTileBlocked(attributes[i][2] + probeX2[i], attributes[i][3] + probeY2[i])
                            || collidesWithAnySprite(attributes[i][2] + probeX1[i], attributes[i][3] + probeY1[i],
                            attributes[i][2] + probeX2[i], attributes[i][3] + probeY2[i])) {
                        attributes[i][28] = (short) (attributes[i][2] + probeX1[i]);
                        attributes[i][29] = (short) (attributes[i][3] + probeY1[i]);
                        attributes[i][30] = (short) (attributes[i][2] + probeX2[i]);
                        attributes[i][31] = (short) (attributes[i][3] + probeY2[i]);
                        if (attributes[i][0] == 0) {
                            attributes[i][2] -= 4 * (((GameView) game).getMoveX(0) >> 1);
                            attributes[i][3] -= 4 * (((GameView) game).getMoveY(0) >> 1);
                        } else {
                            attributes[i][2] -= 3 * (((GameView) game).getMoveX(0) >> 1);
                            attributes[i][3] -= 3 * (((GameView) game).getMoveY(0) >> 1);
                        }
                        setState(i, 9);
                        // checkWallHit decides between trying other directions and turning back
                        // toward the saved home point with flag 0.
                        if (checkWallHit(i)) {
                            tryDirections(i);
                        } else {
                            setDirection(i, attributes[i][21], attributes[i][22], attributes[i][2], attributes[i][3],
                                    (byte) 0);
                        }
                    }
                    // The chase resumes whenever the unit can advance with tryEngage false, or the
                    // player is within 60 with both sight lines clear. This test runs after the
                    // wall handling, so when both apply, setState(i, 4) is the later request in
                    // the same update.
                    if (canAdvance(i) && !tryEngage(i) || !canAdvance(i)
                            && distance(attributes[i][2], attributes[i][3], game.playerX >> 8, game.playerY >> 8) <= 60L
                            && !game.isPathBlocked(attributes[i][2], attributes[i][3], game.playerFootX,
                            game.playerFootY, 4, 1)
                            && !game.isPathBlocked(attributes[i][2], attributes[i][3], game.playerFootX,
                            (game.playerY >> 8) - 10, 4, 1) && !tryEngage(i)) {
                        int tmpX = (game.playerX >> 8) - attributes[i][2];
                        int tmpY = (game.playerY >> 8) - attributes[i][3];
                        attributes[i][24] = (short) (tmpX + attributes[i][2]);
                        attributes[i][25] = (short) (tmpY + attributes[i][3]);
                        ((GameView) game).setAnimation(100 + i, getSpriteOffset(i),
                                16 + attributes[i][16] + getOffsetBase(i));
                        setState(i, 4);
                        attributes[i][1] = 0;
                    }
                    break;

                case 7: {
                    // State 7, detour after a blocked chase. The target is kept on the player's
                    // current pixel position throughout.
                    int tmpX = (game.playerX >> 8) - attributes[i][2];
                    int tmpY = (game.playerY >> 8) - attributes[i][3];
                    attributes[i][24] = (short) (tmpX + attributes[i][2]);
                    attributes[i][25] = (short) (tmpY + attributes[i][3]);
                    if (canAdvance(i) && !tryEngage(i)) {
                        if (canAdvance(i) && !tryEngage(i)) {
                            attributes[i][1] = 0;
                            // For column 0 values other than 8 and 9 with active false, a unit
                            // attacks at once when column 0 is 0 and the player is within
                            // attackRange, or column 0 is positive and the player is within 35.
                            // Otherwise it shoots if it has line of fire, and if not it walks
                            // again in state 4.
                            if (attributes[i][0] != 8 && attributes[i][0] != 9) {
                                if (!active) {
                                    if (distance(attributes[i][2], attributes[i][3], game.playerX >> 8,
                                            game.playerY >> 8) <= attackRange(i) && attributes[i][0] == 0
                                            || distance(attributes[i][2], attributes[i][3], game.playerX >> 8,
                                            game.playerY >> 8) <= 35L && attributes[i][0] > 0) {
                                        startAttack(i);
                                        break;
                                    }
                                    if (attributes[i][0] > 0 && hasLineOfFire(i)) {
                                        startRangedAttack(i);
                                    } else {
                                        ((GameView) game).setAnimation(100 + i, getSpriteOffset(i),
                                                16 + attributes[i][16] + getOffsetBase(i));
                                        setState(i, 4);
                                    }
                                }
                            } else {
                                int targetX = (game.playerX >> 8) - attributes[i][2];
                                int targetY = (game.playerY >> 8) - attributes[i][3];
                                attributes[i][24] = (short) (targetX + attributes[i][2]);
                                attributes[i][25] = (short) (targetY + attributes[i][3]);
                                ((GameView) game).setAnimation(100 + i, getSpriteOffset(i),
                                        16 + attributes[i][16] + getOffsetBase(i));
                                setState(i, 4);
                            }
                        }
                    } else if (distance(attributes[i][2], attributes[i][3], game.playerX >> 8, game.playerY >> 8) <= 60L
                            && !game.isPathBlocked(attributes[i][2], attributes[i][3], game.playerFootX,
                            game.playerFootY + 5, 4, 1)
                            && !game.isPathBlocked(attributes[i][2], attributes[i][3], game.playerFootX,
                            (game.playerY >> 8) - 10, 4, 1) && !tryEngage(i)) {
                        // The unit cannot advance, but a player within 60 with clear sight lines
                        // (to 5 below the feet and to 10 above the origin) also ends the detour,
                        // back to walking in state 4.
                        int targetX = (game.playerX >> 8) - attributes[i][2];
                        int targetY = (game.playerY >> 8) - attributes[i][3];
                        attributes[i][24] = (short) (targetX + attributes[i][2]);
                        attributes[i][25] = (short) (targetY + attributes[i][3]);
                        ((GameView) game).setAnimation(100 + i, getSpriteOffset(i),
                                16 + attributes[i][16] + getOffsetBase(i));
                        setState(i, 4);
                        attributes[i][1] = 0;
                    } else if (++attributes[i][1] >= 1000) {
                        setState(i, 6);
                        int backX = attributes[i][21] - attributes[i][2];
                        int backY = attributes[i][22] - attributes[i][3];
                        attributes[i][26] = (short) (backX + attributes[i][2]);
                        attributes[i][27] = (short) (backY + attributes[i][3]);
                        tryDirections(i);
                        attributes[i][1] = 0;
                    }
                    // Path re-test: continue if either the current probe or the points saved when
                    // the unit got blocked (columns 12 to 15) is free. If both are free, the saved
                    // points are cleared, the unit faces the player with flag 1 and resumes state
                    // 4. If only the current probe is free, control goes on to the range checks
                    // below.
                    if (!isTileBlocked(attributes[i][2] + probeX1[i], attributes[i][3] + probeY1[i])
                            && !isTileBlocked(attributes[i][2] + probeX2[i], attributes[i][3] + probeY2[i])
                            && !collidesWithAnySprite(attributes[i][2] + probeX1[i], attributes[i][3] + probeY1[i],
                            attributes[i][2] + probeX2[i], attributes[i][3] + probeY2[i])
                            || !isTileBlocked(attributes[i][12], attributes[i][13])
                            && !isTileBlocked(attributes[i][14], attributes[i][15])
                            && !collidesWithAnySprite(attributes[i][12], attributes[i][13], attributes[i][14],
                            attributes[i][15])) {
                        if (!isTileBlocked(attributes[i][2] + probeX1[i], attributes[i][3] + probeY1[i])
                                && !isTileBlocked(attributes[i][2] + probeX2[i], attributes[i][3] + probeY2[i])
                                && !collidesWithAnySprite(attributes[i][2] + probeX1[i], attributes[i][3] + probeY1[i],
                                attributes[i][2] + probeX2[i], attributes[i][3] + probeY2[i])) {
                            if (!isTileBlocked(attributes[i][12], attributes[i][13])
                                    && !isTileBlocked(attributes[i][14], attributes[i][15])
                                    && !collidesWithAnySprite(attributes[i][12], attributes[i][13], attributes[i][14],
                                    attributes[i][15])) {
                                attributes[i][12] = 0;
                                attributes[i][13] = 0;
                                attributes[i][14] = 0;
                                attributes[i][15] = 0;
                                int targetX = (game.playerX >> 8) - attributes[i][2];
                                int targetY = (game.playerY >> 8) - attributes[i][3];
                                attributes[i][24] = (short) (targetX + attributes[i][2]);
                                attributes[i][25] = (short) (targetY + attributes[i][3]);
                                setDirection(i, game.playerX >> 8, game.playerY >> 8, attributes[i][2],
                                        attributes[i][3], (byte) 1);
                                setState(i, 4);
                                break;
                            }
                        } else {
                            // The current probe is blocked but the saved points are free: save the
                            // new points, push back by 3 * (m >> 1), and stay in state 7 facing
                            // the player with flag 0.
                            attributes[i][12] = (short) (attributes[i][2] + probeX1[i]);
                            attributes[i][13] = (short) (attributes[i][3] + probeY1[i]);
                            attributes[i][14] = (short) (attributes[i][2] + probeX2[i]);
                            attributes[i][15] = (short) (attributes[i][3] + probeY2[i]);
                            attributes[i][2] -= 3 * (((GameView) game).getMoveX(0) >> 1);
                            attributes[i][3] -= 3 * (((GameView) game).getMoveY(0) >> 1);
                            setState(i, 7);
                            setDirection(i, game.playerX >> 8, game.playerY >> 8, attributes[i][2], attributes[i][3],
                                    (byte) 0);
                        }
                        // The angle is measured to the same point used for distance: 16 pixels
                        // left of the player origin when the player's direction is 1.
                        if (game.playerDirection == 1) {
                            attributes[i][6] = (short) game.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8,
                                    attributes[i][2], attributes[i][3], 1);
                        } else {
                            attributes[i][6] = (short) game.angleBetween(game.playerX >> 8, game.playerY >> 8,
                                    attributes[i][2], attributes[i][3], 1);
                        }
                        // In attack range with the player alive, the unit turns toward the player
                        // and enters state 5. The strike animation follows the facing: 0 gives 28,
                        // 1 gives 29, 2 gives 30 and 3 gives 31, each plus getOffsetBase.
                        if (distance(attributes[i][2], attributes[i][3], game.playerX >> 8, game.playerY >> 8)
                                <= attackRange(i) && game.playerHealth > 0) {
                            int anim = -1;
                            setState(i, 5);
                            if (attributes[i][0] == 0) {
                                lastFrame[i] = -1;
                            }
                            // Unlike the other angle mappings in this method, an angle of 0 counts
                            // as facing 1 here. An angle outside 0 to 360 leaves anim at -1.
                            if (attributes[i][6] <= 135 && attributes[i][6] > 45) {
                                attributes[i][16] = 0;
                                anim = 28 + getOffsetBase(i);
                            } else if (attributes[i][6] <= 225 && attributes[i][6] > 135) {
                                attributes[i][16] = 3;
                                anim = 31 + getOffsetBase(i);
                            } else if (attributes[i][6] <= 315 && attributes[i][6] > 225) {
                                attributes[i][16] = 2;
                                anim = 30 + getOffsetBase(i);
                            } else if (attributes[i][6] <= 45 && attributes[i][6] >= 0
                                    || attributes[i][6] > 315 && attributes[i][6] <= 360) {
                                attributes[i][16] = 1;
                                anim = 29 + getOffsetBase(i);
                            }
                            ((GameView) game).setAnimation(100 + i, getSpriteOffset(i), anim);
                            break;
                        }
                        // Column 0 value 0 may lunge (state 10) when both sight lines are clear,
                        // tryEngage is false, the player is alive and canLunge agrees. The test is
                        // the same whichever way the player faces.
                        if (attributes[i][0] == 0 && (game.playerDirection == 1
                                && !game.isPathBlocked(attributes[i][2], attributes[i][3], game.playerFootX,
                                game.playerFootY, 4, 1)
                                && !game.isPathBlocked(attributes[i][2], attributes[i][3], game.playerFootX,
                                (game.playerY >> 8) - 10, 4, 1) && !tryEngage(i) || game.playerDirection != 1
                                && !game.isPathBlocked(attributes[i][2], attributes[i][3], game.playerFootX,
                                game.playerFootY, 4, 1)
                                && !game.isPathBlocked(attributes[i][2], attributes[i][3], game.playerFootX,
                                (game.playerY >> 8) - 10, 4, 1) && !tryEngage(i)) && game.playerHealth > 0
                                && canLunge(i)) {
                            // lastFrame is reset so the first lunge frame counts as new and moves
                            // the unit.
                            lastFrame[i] = -1;
                            setState(i, 10);
                        }
                        break;
                    }
                    // Both the current probe and the saved points are blocked: drop the saved
                    // points, aim the return target at home, clear the counter, push back, and let
                    // tryDirections choose a way for state 6.
                    int backX = attributes[i][21] - attributes[i][2];
                    int backY = attributes[i][22] - attributes[i][3];
                    attributes[i][12] = 0;
                    attributes[i][13] = 0;
                    attributes[i][14] = 0;
                    attributes[i][15] = 0;
                    attributes[i][26] = (short) (backX + attributes[i][2]);
                    attributes[i][27] = (short) (backY + attributes[i][3]);
                    attributes[i][1] = 0;
                    attributes[i][2] -= 3 * (((GameView) game).getMoveX(0) >> 1);
                    attributes[i][3] -= 3 * (((GameView) game).getMoveY(0) >> 1);
                    tryDirections(i);
                    setState(i, 6);
                    break;
                }

                case 8: {
                    // State 8: a change to frame 0 spawns effect 37 as in state 0; the rest waits
                    // for the animation to end.
                    frame[i] = ((GameView) game).getFrame(100 + i);
                    int unusedFlag = 0;
                    int effectAnim;
                    if (attributes[i][0] == 0) {
                        effectAnim = 30;
                    } else if (attributes[i][0] > 0 && attributes[i][0] < 8) {
                        effectAnim = 30;
                    } else {
                        effectAnim = 30;
                    }
                    if (frame[i] != lastFrame[i]) {
                        if (frame[i] == 0) {
                            ((GameView) game).setAnimation(420 + i, 9217, effectAnim);
                            game.spawnEffect(37, attributes[i][2] << 8, attributes[i][3] << 8, 420 + i, i, effectAnim);
                        }
                        lastFrame[i] = frame[i];
                    }
                    // When the animation ends, a column 11 value of 7 with alert at 0 turns toward
                    // the player using the same angle-to-facing mapping as state 2 and goes to
                    // state 28.
                    if (((GameView) game).getAnimTime(100 + i) >= getAnimationId(i)) {
                        if (attributes[i][11] == 7) {
                            if (alert == 0) {
                                attributes[i][6] = (short) game.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8,
                                        attributes[i][2], attributes[i][3], 1);
                                if (attributes[i][6] <= 135 && attributes[i][6] > 45) {
                                    attributes[i][16] = 0;
                                } else if (attributes[i][6] > 135 && attributes[i][6] <= 225) {
                                    attributes[i][16] = 3;
                                } else if (attributes[i][6] > 225 && attributes[i][6] <= 315) {
                                    attributes[i][16] = 2;
                                } else if (attributes[i][6] > 315 && attributes[i][6] <= 360
                                        || attributes[i][6] > 0 && attributes[i][6] <= 45) {
                                    attributes[i][16] = 1;
                                }
                                setState(i, 28);
                                attributes[i][24] = (short) ((game.playerX >> 8) - attributes[i][2] + attributes[i][2]);
                                attributes[i][25] = (short) ((game.playerY >> 8) - attributes[i][3] + attributes[i][3]);
                                attributes[i][1] = 0;
                                break;
                            }
                            // Alert path, phase -11: while the travel summed in column 10 is below
                            // gapY, the unit stays on facing 0 in state 36. Once it reaches gapY,
                            // the marker becomes -12, the facing turns to 3 and the travel count
                            // restarts. Phase -12 keeps state 36 with facing 3. With gapY 60, 64
                            // pixels of travel turns it.
                            if (attributes[i][12] == -11 && Math.abs(attributes[i][10]) < gapY) {
                                attributes[i][4] = 36;
                                attributes[i][16] = 0;
                                ((GameView) game).setAnimation(100 + i, getSpriteOffset(i),
                                        16 + getOffsetBase(i) + attributes[i][16]);
                                break;
                            }
                            if (attributes[i][12] == -11 && Math.abs(attributes[i][10]) >= gapY) {
                                attributes[i][12] = -12;
                                attributes[i][16] = 3;
                                attributes[i][4] = 36;
                                ((GameView) game).setAnimation(100 + i, getSpriteOffset(i),
                                        16 + getOffsetBase(i) + attributes[i][16]);
                                attributes[i][10] = 0;
                                break;
                            }
                            if (attributes[i][12] == -12) {
                                attributes[i][4] = 36;
                                attributes[i][16] = 3;
                                ((GameView) game).setAnimation(100 + i, getSpriteOffset(i),
                                        16 + getOffsetBase(i) + attributes[i][16]);
                            }
                            break;
                        }
                        // Attack check as in state 4, without the leader test and the player-state
                        // 11/12 exclusion.
                        long unusedDistance = 0L;
                        long playerDistance;
                        if (game.playerDirection == 1) {
                            playerDistance = distance(attributes[i][2], attributes[i][3], (game.playerX >> 8) - 16,
                                    game.playerY >> 8);
                        } else {
                            playerDistance = distance(attributes[i][2], attributes[i][3], game.playerX >> 8,
                                    game.playerY >> 8);
                        }
                        if (!active && (attributes[i][0] != 0 && !game.isPathBlocked(attributes[i][2], attributes[i][3],
                                game.playerFootX, (game.playerY >> 8) - 10, 4, 1)
                                || attributes[i][0] == 0 && !game.isPathBlocked(attributes[i][2], attributes[i][3],
                                game.playerX >> 8, (game.playerY >> 8) - 10, 4, 1))
                                && !tryEngage(i) && playerDistance <= attackRange(i) && game.playerHealth > 0) {
                            startAttack(i);
                            break;
                        }
                        // Column 0 values other than 8 and 9 resume the chase facing the player
                        // with flag 1.
                        if (attributes[i][0] != 8 && attributes[i][0] != 9) {
                            setState(i, 4);
                            int targetX = (game.playerX >> 8) - attributes[i][2];
                            int targetY = (game.playerY >> 8) - attributes[i][3];
                            attributes[i][24] = (short) (targetX + attributes[i][2]);
                            attributes[i][25] = (short) (targetY + attributes[i][3]);
                            setDirection(i, game.playerX >> 8, game.playerY >> 8, attributes[i][2], attributes[i][3],
                                    (byte) 1);
                            break;
                        }
                        // Values 8 and 9 stay in state 8 and restart movement through moveUnit,
                        // with column 10 cleared first.
                        attributes[i][10] = 0;
                        moveUnit(i);
                    }
                    break;
                }

                case 9: {
                    // State 9, blocked while returning. The return target is kept on the saved
                    // home point throughout.
                    int backX = attributes[i][21] - attributes[i][2];
                    int backY = attributes[i][22] - attributes[i][3];
                    attributes[i][26] = (short) (backX + attributes[i][2]);
                    attributes[i][27] = (short) (backY + attributes[i][3]);
                    if (canAdvance(i) && !tryEngage(i) || !game.isPathBlocked(attributes[i][2], attributes[i][3],
                            game.playerFootX, game.playerFootY, 4, 1)
                            && !game.isPathBlocked(attributes[i][2], attributes[i][3], game.playerFootX,
                            (game.playerY >> 8) - 10, 4, 1) && !canAdvance(i) && !tryEngage(i)
                            && distance(attributes[i][2], attributes[i][3], game.playerX >> 8, game.playerY >> 8) <= 60L) {
                        int targetX = (game.playerX >> 8) - attributes[i][2];
                        int targetY = (game.playerY >> 8) - attributes[i][3];
                        attributes[i][24] = (short) (targetX + attributes[i][2]);
                        attributes[i][25] = (short) (targetY + attributes[i][3]);
                        ((GameView) game).setAnimation(100 + i, getSpriteOffset(i),
                                16 + attributes[i][16] + getOffsetBase(i));
                        setState(i, 4);
                        attributes[i][1] = 0;
                        break;
                    }
                    // The current probe is clear: leave state 9 only once the points saved in
                    // columns 28 to 31 are also clear, then clear them, face home with flag 0 and
                    // return to state 6.
                    if (!isTileBlocked(attributes[i][2] + probeX1[i], attributes[i][3] + probeY1[i])
                            && !isTileBlocked(attributes[i][2] + probeX2[i], attributes[i][3] + probeY2[i])
                            && !collidesWithAnySprite(attributes[i][2] + probeX1[i], attributes[i][3] + probeY1[i],
                            attributes[i][2] + probeX2[i], attributes[i][3] + probeY2[i])) {
                        if (!isTileBlocked(attributes[i][28], attributes[i][29])
                                && !isTileBlocked(attributes[i][30], attributes[i][31])
                                && !collidesWithAnySprite(attributes[i][28], attributes[i][29], attributes[i][30],
                                attributes[i][31])) {
                            attributes[i][28] = 0;
                            attributes[i][29] = 0;
                            attributes[i][30] = 0;
                            attributes[i][31] = 0;
                            setDirection(i, attributes[i][21], attributes[i][22], attributes[i][2], attributes[i][3],
                                    (byte) 0);
                            setState(i, 6);
                        }
                        break;
                    }
                    // Still blocked: save the new points, push back, then either try other
                    // directions or face home, and stay in state 9.
                    attributes[i][28] = (short) (attributes[i][2] + probeX1[i]);
                    attributes[i][29] = (short) (attributes[i][3] + probeY1[i]);
                    attributes[i][30] = (short) (attributes[i][2] + probeX2[i]);
                    attributes[i][31] = (short) (attributes[i][3] + probeY2[i]);
                    if (attributes[i][0] == 0) {
                        attributes[i][2] -= 4 * (((GameView) game).getMoveX(0) >> 1);
                        attributes[i][3] -= 4 * (((GameView) game).getMoveY(0) >> 1);
                    } else {
                        attributes[i][2] -= 3 * (((GameView) game).getMoveX(0) >> 1);
                        attributes[i][3] -= 3 * (((GameView) game).getMoveY(0) >> 1);
                    }
                    if (checkWallHit(i)) {
                        tryDirections(i);
                    } else {
                        setDirection(i, attributes[i][21], attributes[i][22], attributes[i][2], attributes[i][3],
                                (byte) 0);
                    }
                    setState(i, 9);
                    break;
                }

                case 10: {
                    // State 10, the lunge, deals 15 using the same hit box test as the state 5
                    // strike.
                    short[] bounds = new short[5];
                    ((GameView) game).getCollisionBox(bounds, 100 + i, 0);
                    bounds[0] += attributes[i][2];
                    bounds[1] += attributes[i][3];
                    if (game.playerDirection == 1) {
                        if (bounds[2] > 0 && bounds[3] > 0
                                && GameView.rectsIntersect(bounds[0], bounds[1], bounds[2], bounds[3],
                                (game.playerX >> 8) - 16, (game.playerY >> 8) - 50, 35, 30)
                                && game.playerState != 3 && !game.playerInvulnerable && game.playerState != 4) {
                            game.damagePlayer(15, i);
                        }
                    } else if (bounds[2] > 0 && bounds[3] > 0
                            && GameView.rectsIntersect(bounds[0], bounds[1], bounds[2], bounds[3],
                            (game.playerX >> 8) - 16, (game.playerY >> 8) - 50, 35, 30)
                            && game.playerState != 3 && game.playerState != 4 && !game.playerInvulnerable) {
                        game.damagePlayer(15, i);
                    }
                    frame[i] = ((GameView) game).getFrame(100 + i);
                    // On each new frame before frame 4, the unit moves by one polar step built
                    // from column 10 and the angle in column 6. Frames 0 to 3 each add one step,
                    // so all the lunge movement happens in the first four frames.
                    if (frame[i] != lastFrame[i]) {
                        int current = frame[i];
                        if (!active && frame[i] < 4) {
                            attributes[i][2] += game.polarX(attributes[i][10], attributes[i][6]);
                            attributes[i][3] += game.polarY(attributes[i][10], attributes[i][6]);
                        }
                        lastFrame[i] = frame[i];
                    }
                    // When the lunge animation ends, the unit goes to state 11 with animation 44
                    // plus facing.
                    if (!active && ((GameView) game).getAnimTime(100 + i) >= getAnimationId(i) && !active) {
                        setState(i, 11);
                        ((GameView) game).setAnimation(100 + i, getSpriteOffset(i),
                                44 + attributes[i][16] + getOffsetBase(i));
                    }
                    break;
                }

                case 11:
                    // State 11, with active false: after 60 units of animation time,
                    // randomRange(1, 2) is drawn. A 1 attacks again; otherwise the unit scans
                    // ahead as in state 5 and either turns through updateAttackState or pursues.
                    if (!active) {
                        if (attributes[i][16] == 0) {
                            if (((GameView) game).getAnimTime(100 + i) >= 60) {
                                if (game.randomRange(1, 2) == 1) {
                                    startAttack(i);
                                    break;
                                }
                                int blocked = 0;
                                for (int step = 0; step <= 24; step += game.tileSize >> 1) {
                                    if (isTileBlocked(attributes[i][2] + sideProbeX1[i], attributes[i][3] + step)
                                            || isTileBlocked(attributes[i][2] + sideProbeX2[i], attributes[i][3] + step)
                                            || collidesWithAnySprite(attributes[i][2] + sideProbeX1[i],
                                            attributes[i][3] + step, attributes[i][2] + sideProbeX2[i],
                                            attributes[i][3] + step)) {
                                        blocked = 1;
                                        break;
                                    }
                                }
                                if (blocked != 0) {
                                    updateAttackState(i);
                                } else {
                                    pursue(i);
                                }
                            }
                            break;
                        }
                        if (attributes[i][16] == 2) {
                            if (((GameView) game).getAnimTime(100 + i) >= 60) {
                                if (game.randomRange(1, 2) == 1) {
                                    startAttack(i);
                                    break;
                                }
                                // For facing 2 the scan adds the side Y offsets, and a block is
                                // reported only when column 0 is 0, so other column 0 values
                                // always pursue.
                                int blocked = 0;
                                for (int step = 0; step <= 24; step += game.tileSize >> 1) {
                                    if (attributes[i][0] == 0 && (isTileBlocked(attributes[i][2] + sideProbeX1[i],
                                            attributes[i][3] - step + sideProbeY1[i])
                                            || isTileBlocked(attributes[i][2] + sideProbeX2[i],
                                            attributes[i][3] - step + sideProbeY2[i])
                                            || collidesWithAnySprite(attributes[i][2] + sideProbeX1[i],
                                            attributes[i][3] - step + sideProbeY1[i], attributes[i][2] + sideProbeX2[i],
                                            attributes[i][3] - step + sideProbeY2[i]))) {
                                        blocked = 1;
                                        break;
                                    }
                                }
                                if (blocked != 0) {
                                    updateAttackState(i);
                                } else {
                                    pursue(i);
                                }
                            }
                            break;
                        }
                        if (attributes[i][16] == 3) {
                            if (((GameView) game).getAnimTime(100 + i) >= 60) {
                                if (game.randomRange(1, 2) == 1) {
                                    // Facing 3 moves the unit 17 pixels in +X before attacking or
                                    // pursuing, but not before updateAttackState.
                                    attributes[i][2] += 17;
                                    startAttack(i);
                                    break;
                                }
                                int blocked = 0;
                                for (int step = 0; step <= 24; step += game.tileSize >> 1) {
                                    if (isTileBlocked(attributes[i][2] + step + sideProbeX1[i],
                                            attributes[i][3] + sideProbeY1[i])
                                            || isTileBlocked(attributes[i][2] + step + sideProbeX2[i],
                                            attributes[i][3] + sideProbeY2[i])
                                            || collidesWithAnySprite(attributes[i][2] + step + sideProbeX1[i],
                                            attributes[i][3] + sideProbeY1[i], attributes[i][2] + step + sideProbeX2[i],
                                            attributes[i][3] + sideProbeY2[i])) {
                                        blocked = 1;
                                        break;
                                    }
                                }
                                if (blocked != 0) {
                                    updateAttackState(i);
                                } else {
                                    attributes[i][2] += 17;
                                    pursue(i);
                                }
                            }
                            break;
                        }
                        // Facing 1 combines the facing test and the 60-tick wait in one condition,
                        // and scans -X like the state 5 strike.
                        if (attributes[i][16] == 1 && ((GameView) game).getAnimTime(100 + i) >= 60) {
                            if (game.randomRange(1, 2) == 1) {
                                startAttack(i);
                                break;
                            }
                            int blocked = 0;
                            for (int step = 0; step <= 24; step += game.tileSize >> 1) {
                                if (isTileBlocked(attributes[i][2] - step, attributes[i][3] + sideProbeY1[i])
                                        || isTileBlocked(attributes[i][2] - step, attributes[i][3] + sideProbeY2[i])
                                        || collidesWithAnySprite(attributes[i][2] - step,
                                        attributes[i][3] + sideProbeY1[i], attributes[i][2] - step,
                                        attributes[i][3] + sideProbeY2[i])) {
                                    blocked = 1;
                                    break;
                                }
                            }
                            if (blocked != 0) {
                                updateAttackState(i);
                            } else {
                                pursue(i);
                            }
                        }
                    }
                    break;

                // States 12 to 23 are handled entirely by delegate methods; the checks after the
                // switch then take back motion that ran into a wall.
                case 12:
                case 13:
                    updateHitReaction(i);
                    break;
                case 14:
                case 15:
                    updateStrafeFacingA(i);
                    break;
                case 16:
                case 17:
                    updateStrafeFacingB(i);
                    break;
                case 18:
                case 19:
                    updateKnockdown(i);
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                    updateDefense(i);
                    break;

                case 24: {
                    int blocked = 0;
                    int xOffset = 0;
                    int yOffset = 0;
                    int xOffset2 = 0;
                    int yOffset2 = 0;
                    // State 24: the wall test uses two corners of a 37 by 25 box chosen by facing.
                    // Facing 0 tests (0,0) and (37,0), facing 1 tests (0,0) and (0,-25), facing 2
                    // tests (0,-25) and (37,-25), and facing 3 tests (37,0) and (37,-25).
                    if (attributes[i][16] == 0) {
                        xOffset = 0;
                        yOffset = 0;
                        xOffset2 = 37;
                        yOffset2 = 0;
                    } else if (attributes[i][16] == 1) {
                        xOffset = 0;
                        yOffset = 0;
                        xOffset2 = 0;
                        yOffset2 = -25;
                    } else if (attributes[i][16] == 2) {
                        xOffset = 0;
                        yOffset = -25;
                        xOffset2 = 37;
                        yOffset2 = -25;
                    } else if (attributes[i][16] == 3) {
                        xOffset = 37;
                        yOffset = 0;
                        xOffset2 = 37;
                        yOffset2 = -25;
                    }
                    if (isTileBlocked(attributes[i][2] + xOffset, attributes[i][3] + yOffset)
                            || isTileBlocked(attributes[i][2] + xOffset2, attributes[i][3] + yOffset2)
                            || collidesWithAnySprite(attributes[i][2] + xOffset, attributes[i][3] + yOffset,
                            attributes[i][2] + xOffset2, attributes[i][3] + yOffset2)) {
                        blocked = 1;
                        game.log("leadhead attack collision with the wall\t" + attributes[i][2] + " " + attributes[i][3]
                                + "  " + xx + "  " + yy);
                    }
                    // The attack continues only while the player is within 524 pixels; farther
                    // away the unit resets.
                    if (distance(attributes[i][2], attributes[i][3], game.playerX >> 8, game.playerY >> 8) <= 524L) {
                        // Column 0 values 1 to 7 fire projectile 19 from the facing's
                        // attackOffsets entry on sprite frame 2. Column 1 then becomes 1, so only
                        // one shot leaves per attack.
                        if ((attributes[i][0] == 1 || attributes[i][0] == 3 || attributes[i][0] == 5
                                || attributes[i][0] == 2 || attributes[i][0] == 4 || attributes[i][0] == 6
                                || attributes[i][0] == 7) && ((GameView) game).getFrame(100 + i) == 2
                                && attributes[i][1] == 0) {
                            game.spawnProjectile(19, attributes[i][2] + Animated.attackOffsets[attributes[i][16]][0],
                                    attributes[i][3] + Animated.attackOffsets[attributes[i][16]][1], 2, i);
                            attributes[i][1] = 1;
                        }
                        if (((GameView) game).getAnimTime(100 + i) >= getAnimationId(i)) {
                            // If the box touched a wall, at the end the unit shifts 8 pixels:
                            // facing 0 by -8 in Y, 1 by +8 in X, 2 by +8 in Y, 3 by -8 in X.
                            if (blocked != 0) {
                                switch (attributes[i][16]) {
                                    case 0:
                                        attributes[i][3] -= 8;
                                        break;
                                    case 1:
                                        attributes[i][2] += 8;
                                        break;
                                    case 2:
                                        attributes[i][3] += 8;
                                        break;
                                    case 3:
                                        attributes[i][2] -= 8;
                                        break;
                                    default:
                                        break;
                                }
                                game.log("attack mein collide hua to XY shift kiya");
                            }
                            attributes[i][1] = 1;
                            // randomRange(0, 3) then decides the next step: a roll of 1 or 2 turns
                            // via updateAttackState, and any other roll restarts movement with
                            // column 10 cleared.
                            byte roll = game.randomRange(0, 3);
                            if (roll != 0 && roll != 3) {
                                updateAttackState(i);
                                break;
                            }
                            attributes[i][10] = 0;
                            moveUnit(i);
                        }
                        break;
                    }
                    resetBehaviour(i);
                    break;
                }

                case 26: {
                    int blocked = 0;
                    // State 26, close attack: the sprite frame is read and recorded whenever
                    // column 0 is 1 to 7 and frame 2 first appears.
                    frame[i] = ((GameView) game).getFrame(100 + i);
                    if ((attributes[i][0] == 1 || attributes[i][0] == 3 || attributes[i][0] == 5
                            || attributes[i][0] == 2 || attributes[i][0] == 4 || attributes[i][0] == 6
                            || attributes[i][0] == 7) && frame[i] == 2 && frame[i] != lastFrame[i]) {
                        if (attributes[i][0] != 1 && attributes[i][0] != 3 && attributes[i][0] != 5
                                && attributes[i][0] != 2 && attributes[i][0] != 4 && attributes[i][0] != 6) {
                            short unitKind = attributes[i][0];
                        }
                        lastFrame[i] = frame[i];
                    }
                    int xOffset = 0;
                    int yOffset = 0;
                    int xOffset2 = 0;
                    int yOffset2 = 0;
                    if (attributes[i][16] == 0) {
                        xOffset = 0;
                        yOffset = 0;
                        xOffset2 = 37;
                        yOffset2 = 0;
                    } else if (attributes[i][16] == 1) {
                        xOffset = 0;
                        yOffset = 0;
                        xOffset2 = 0;
                        yOffset2 = -25;
                    } else if (attributes[i][16] == 2) {
                        xOffset = 0;
                        yOffset = -25;
                        xOffset2 = 37;
                        yOffset2 = -25;
                    } else if (attributes[i][16] == 3) {
                        xOffset = 37;
                        yOffset = 0;
                        xOffset2 = 37;
                        yOffset2 = -25;
                    }
                    if (isTileBlocked(attributes[i][2] + xOffset, attributes[i][3] + yOffset)
                            || isTileBlocked(attributes[i][2] + xOffset2, attributes[i][3] + yOffset2)
                            || collidesWithAnySprite(attributes[i][2] + xOffset, attributes[i][3] + yOffset,
                            attributes[i][2] + xOffset2, attributes[i][3] + yOffset2)) {
                        blocked = 1;
                        game.log("leadhead close attack collision with the wall\t" + attributes[i][2] + " "
                                + attributes[i][3] + "  " + xx + "  " + yy);
                        game.log("after collision with the wall close attack\t" + attributes[i][2] + " "
                                + attributes[i][3]);
                    }
                    // The 37 by 25 wall box is as in state 24. The hit test matches the state 5
                    // strike but deals 10.
                    short[] bounds = new short[5];
                    ((GameView) game).getCollisionBox(bounds, 100 + i, 0);
                    bounds[0] += attributes[i][2];
                    bounds[1] += attributes[i][3];
                    if (game.playerDirection == 1) {
                        if (bounds[2] > 0 && bounds[3] > 0
                                && GameView.rectsIntersect(bounds[0], bounds[1], bounds[2], bounds[3],
                                (game.playerX >> 8) - 16, (game.playerY >> 8) - 50, 35, 30)
                                && game.playerState != 3 && game.playerState != 4 && !game.playerInvulnerable) {
                            game.damagePlayer(10, i);
                            game.log(" collided with playerrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrr");
                        }
                    } else if (bounds[2] > 0 && bounds[3] > 0
                            && GameView.rectsIntersect(bounds[0], bounds[1], bounds[2], bounds[3],
                            (game.playerX >> 8) - 16, (game.playerY >> 8) - 50, 35, 30)
                            && game.playerState != 3 && game.playerState != 4 && !game.playerInvulnerable) {
                        game.damagePlayer(10, i);
                        game.log(" collided with playerrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrr");
                    }
                    // When the animation ends, the unit takes the same 8-pixel wall shift as state
                    // 24 and restarts movement through moveUnit.
                    if (((GameView) game).getAnimTime(100 + i) >= getAnimationId(i)) {
                        if (blocked != 0) {
                            switch (attributes[i][16]) {
                                case 0:
                                    attributes[i][3] -= 8;
                                    break;
                                case 1:
                                    attributes[i][2] += 8;
                                    break;
                                case 2:
                                    attributes[i][3] += 8;
                                    break;
                                case 3:
                                    attributes[i][2] -= 8;
                                    break;
                                default:
                                    break;
                            }
                            game.log("attack mein collide hua to XY shift kiya");
                        }
                        moveUnit(i);
                        attributes[i][10] = 0;
                    }
                    break;
                }

                case 27: {
                    // Column 23 of 99 makes the unit re-enter state 27 and restart animation 36
                    // plus facing on every update.
                    if (attributes[i][23] != 99) {
                        if (game.gameMode == 1) {
                            // In game mode 1, a negative column 36 replays animation 36 plus
                            // facing each time it ends; otherwise the unit resets once the
                            // animation ends.
                            if (attributes[i][36] < 0 && attributes[i][4] != 8 && attributes[i][4] != 0
                                    && attributes[i][4] != 32) {
                                if (((GameView) game).getAnimTime(100 + i) >= getAnimationId(i)) {
                                    setState(i, 27);
                                    int anim = 36 + attributes[i][16] + getOffsetBase(i);
                                    ((GameView) game).setAnimation(100 + i, getSpriteOffset(i), anim);
                                }
                                break;
                            }
                            if (((GameView) game).getAnimTime(100 + i) >= getAnimationId(i)) {
                                resetBehaviour(i);
                            }
                            break;
                        }
                        // In other modes, a column 11 value of 7 runs the same aim-or-alert-path
                        // handling as state 8 when the animation ends; other units reset.
                        if (((GameView) game).getAnimTime(100 + i) >= getAnimationId(i)) {
                            if (attributes[i][11] == 7) {
                                if (alert == 0) {
                                    attributes[i][6] = (short) game.angleBetween((game.playerX >> 8) - 16,
                                            game.playerY >> 8, attributes[i][2], attributes[i][3], 1);
                                    if (attributes[i][6] <= 135 && attributes[i][6] > 45) {
                                        attributes[i][16] = 0;
                                    } else if (attributes[i][6] > 135 && attributes[i][6] <= 225) {
                                        attributes[i][16] = 3;
                                    } else if (attributes[i][6] > 225 && attributes[i][6] <= 315) {
                                        attributes[i][16] = 2;
                                    } else if (attributes[i][6] > 315 && attributes[i][6] <= 360
                                            || attributes[i][6] > 0 && attributes[i][6] <= 45) {
                                        attributes[i][16] = 1;
                                    }
                                    setState(i, 28);
                                    attributes[i][24] = (short) ((game.playerX >> 8) - attributes[i][2] + attributes[i][2]);
                                    attributes[i][25] = (short) ((game.playerY >> 8) - attributes[i][3] + attributes[i][3]);
                                    attributes[i][1] = 0;
                                    break;
                                }
                                if (attributes[i][12] == -11 && Math.abs(attributes[i][10]) < gapY) {
                                    attributes[i][4] = 36;
                                    attributes[i][16] = 0;
                                    ((GameView) game).setAnimation(100 + i, getSpriteOffset(i),
                                            16 + getOffsetBase(i) + attributes[i][16]);
                                    break;
                                }
                                if (attributes[i][12] == -11 && Math.abs(attributes[i][10]) >= gapY) {
                                    attributes[i][12] = -12;
                                    attributes[i][16] = 3;
                                    attributes[i][4] = 36;
                                    ((GameView) game).setAnimation(100 + i, getSpriteOffset(i),
                                            16 + getOffsetBase(i) + attributes[i][16]);
                                    attributes[i][10] = 0;
                                    break;
                                }
                                if (attributes[i][12] == -12) {
                                    attributes[i][4] = 36;
                                    attributes[i][16] = 3;
                                    ((GameView) game).setAnimation(100 + i, getSpriteOffset(i),
                                            16 + getOffsetBase(i) + attributes[i][16]);
                                }
                                break;
                            }
                            resetBehaviour(i);
                        }
                        break;
                    }
                    setState(i, 27);
                    int anim = 36 + attributes[i][16] + getOffsetBase(i);
                    ((GameView) game).setAnimation(100 + i, getSpriteOffset(i), anim);
                    break;
                }

                case 28:
                    // State 28: column 11 value 7 starts shooting at once with animation 40 plus
                    // facing. Other units wait until within 524 pixels of the player's feet X and
                    // then use animation 28 plus facing.
                    if (attributes[i][11] == 7) {
                        setState(i, 29);
                        attributes[i][1] = 0;
                        frame2 = 40 + attributes[i][16] + getOffsetBase(i);
                        ((GameView) game).setAnimation(100 + i, getSpriteOffset(i), frame2);
                        break;
                    }
                    if (distance(attributes[i][2], attributes[i][3], game.playerFootX, game.playerY >> 8) <= 524L) {
                        setState(i, 29);
                        attributes[i][1] = 0;
                        frame2 = 28 + attributes[i][16] + getOffsetBase(i);
                        ((GameView) game).setAnimation(100 + i, getSpriteOffset(i), frame2);
                    }
                    break;

                case 29: {
                    int blocked = 0;
                    // State 29: while column 1 is 0, the angle is taken from the muzzle point,
                    // which is the position plus the facing's shotOffsets entry, to the player
                    // origin.
                    if (attributes[i][1] == 0) {
                        attributes[i][6] = (short) game.angleBetween(game.playerX >> 8, game.playerY >> 8,
                                attributes[i][2] + Animated.shotOffsets[attributes[i][16]][0],
                                attributes[i][3] + Animated.shotOffsets[attributes[i][16]][1], 1);
                        // The projectile starts 25 pixels from the muzzle along that angle,
                        // through polarX and polarY.
                        int shotX = attributes[i][2] + Animated.shotOffsets[attributes[i][16]][0]
                                + game.polarX(25, attributes[i][6]);
                        int shotY = attributes[i][3] + Animated.shotOffsets[attributes[i][16]][1]
                                + game.polarY(25, attributes[i][6]);
                        // The shot fires on frame 7, or on frame 3 for column 11 value 7. Column 1
                        // then stays 1 until the next entry from state 28 clears it, so only one
                        // projectile leaves per animation.
                        if (attributes[i][11] != 7 && ((GameView) game).getFrame(100 + i) == 7
                                || attributes[i][11] == 7 && ((GameView) game).getFrame(100 + i) == 3) {
                            game.spawnProjectile(22, shotX, shotY, 2, i);
                            attributes[i][1] = 1;
                        }
                    }
                    int xOffset = 0;
                    int yOffset = 0;
                    int xOffset2 = 0;
                    int yOffset2 = 0;
                    // The wall box here is 35 by 20, with corners chosen by facing as in state 24.
                    if (attributes[i][16] == 0) {
                        xOffset = 0;
                        yOffset = 0;
                        xOffset2 = 35;
                        yOffset2 = 0;
                    } else if (attributes[i][16] == 1) {
                        xOffset = 0;
                        yOffset = 0;
                        xOffset2 = 0;
                        yOffset2 = -20;
                    } else if (attributes[i][16] == 2) {
                        xOffset = 0;
                        yOffset = -20;
                        xOffset2 = 35;
                        yOffset2 = -20;
                    } else if (attributes[i][16] == 3) {
                        xOffset = 35;
                        yOffset = 0;
                        xOffset2 = 35;
                        yOffset2 = -20;
                    }
                    if (isTileBlocked(attributes[i][2] + xOffset, attributes[i][3] + yOffset)
                            || isTileBlocked(attributes[i][2] + xOffset2, attributes[i][3] + yOffset2)
                            || collidesWithAnySprite(attributes[i][2] + xOffset, attributes[i][3] + yOffset,
                            attributes[i][2] + xOffset2, attributes[i][3] + yOffset2)) {
                        blocked = 1;
                    }
                    if (((GameView) game).getAnimTime(100 + i) >= getAnimationId(i)) {
                        // For column 11 value 7 at the end of the animation: if it can advance, it
                        // re-aims and goes back to state 28 for another shot.
                        if (attributes[i][11] == 7) {
                            if (canAdvance(i)) {
                                attributes[i][6] = (short) game.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8,
                                        attributes[i][2], attributes[i][3], 1);
                                if (attributes[i][6] <= 135 && attributes[i][6] > 45) {
                                    attributes[i][16] = 0;
                                } else if (attributes[i][6] > 135 && attributes[i][6] <= 225) {
                                    attributes[i][16] = 3;
                                } else if (attributes[i][6] > 225 && attributes[i][6] <= 315) {
                                    attributes[i][16] = 2;
                                } else if (attributes[i][6] > 315 && attributes[i][6] <= 360
                                        || attributes[i][6] > 0 && attributes[i][6] <= 45) {
                                    attributes[i][16] = 1;
                                }
                                setState(i, 28);
                                attributes[i][24] = (short) ((game.playerX >> 8) - attributes[i][2] + attributes[i][2]);
                                attributes[i][25] = (short) ((game.playerY >> 8) - attributes[i][3] + attributes[i][3]);
                                attributes[i][1] = 0;
                                break;
                            }
                            // Otherwise it returns to state 2 with facing 0 and animation 0 plus
                            // getOffsetBase.
                            setState(i, 2);
                            attributes[i][16] = 0;
                            ((GameView) game).setAnimation(100 + i, getSpriteOffset(i),
                                    0 + attributes[i][16] + getOffsetBase(i));
                            break;
                        }
                        // Other units take the 8-pixel wall shift, clear column 10 and restart
                        // movement through moveUnit.
                        if (blocked != 0) {
                            switch (attributes[i][16]) {
                                case 0:
                                    attributes[i][3] -= 8;
                                    break;
                                case 1:
                                    attributes[i][2] += 8;
                                    break;
                                case 2:
                                    attributes[i][3] += 8;
                                    break;
                                case 3:
                                    attributes[i][2] -= 8;
                                    break;
                                default:
                                    break;
                            }
                        }
                        attributes[i][10] = 0;
                        moveUnit(i);
                    }
                    break;
                }

                case 30:
                    // State 30: the projectile whose index is in column 1 moves with this unit's
                    // animation motion, converted to 8-bit fixed point; a motion of 3 adds 768.
                    game.projectiles[attributes[i][1]][2] += ((GameView) game).getMoveX(0) << 8;
                    game.projectiles[attributes[i][1]][3] += ((GameView) game).getMoveY(0) << 8;
                    // lastFrame cycles from 0 to 15, and column 5 drops only on even values, once
                    // every two updates, so a column 5 of 200 takes 400 updates to reach 0.
                    if (lastFrame[i] % 2 == 0 && attributes[i][5] > 0) {
                        attributes[i][5]--;
                    }
                    lastFrame[i]++;
                    if (lastFrame[i] > 15) {
                        lastFrame[i] = 0;
                    }
                    // When the animation ends with column 5 used up, the unit goes back to state 0
                    // with animation 20 plus facing and clears its counter. While column 5 is
                    // still positive, it resets through resetBehaviour instead.
                    if (((GameView) game).getAnimTime(100 + i) >= getAnimationId(i)) {
                        if (attributes[i][5] <= 0) {
                            // In game mode 3, a unit listed in markedUnits also gets animation 44
                            // in marker slot 380 plus its index.
                            if (game.gameMode == 3) {
                                for (int k = 0; k < game.markedUnits.length; k++) {
                                    if (game.markedUnits[k] == i) {
                                        ((GameView) game).setAnimation(380 + i, 12288, 44);
                                    }
                                }
                            }
                            setState(i, 0);
                            game.engageCounter = 0;
                            int anim = 20 + attributes[i][16] + getOffsetBase(i);
                            ((GameView) game).setAnimation(100 + i, getSpriteOffset(i), anim);
                            attributes[i][1] = 0;
                            break;
                        }
                        resetBehaviour(i);
                    }
                    break;

                case 36:
                    // State 36 sums vertical motion plus 2 per update in column 10. With no
                    // vertical motion, 32 updates reach 64, and the unit owned by 27 is then set
                    // to state 32.
                    attributes[i][10] += yy + 2;
                    if (attributes[i][10] >= 64) {
                        setState(findUnitByOwner(27), 32);
                    }
                    break;

                case 37:
                    // State 37 runs the same aim-or-alert-path handling as state 8 for column 11
                    // value 7 once the animation ends; any other column 11 value stays in state
                    // 37.
                    if (((GameView) game).getAnimTime(100 + i) >= getAnimationId(i) && attributes[i][11] == 7) {
                        if (alert == 0) {
                            attributes[i][6] = (short) game.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8,
                                    attributes[i][2], attributes[i][3], 1);
                            if (attributes[i][6] <= 135 && attributes[i][6] > 45) {
                                attributes[i][16] = 0;
                            } else if (attributes[i][6] > 135 && attributes[i][6] <= 225) {
                                attributes[i][16] = 3;
                            } else if (attributes[i][6] > 225 && attributes[i][6] <= 315) {
                                attributes[i][16] = 2;
                            } else if (attributes[i][6] > 315 && attributes[i][6] <= 360
                                    || attributes[i][6] > 0 && attributes[i][6] <= 45) {
                                attributes[i][16] = 1;
                            }
                            setState(i, 28);
                            attributes[i][24] = (short) ((game.playerX >> 8) - attributes[i][2] + attributes[i][2]);
                            attributes[i][25] = (short) ((game.playerY >> 8) - attributes[i][3] + attributes[i][3]);
                            attributes[i][1] = 0;
                            break;
                        }
                        if (attributes[i][12] == -11 && Math.abs(attributes[i][10]) < gapY) {
                            attributes[i][4] = 36;
                            attributes[i][16] = 0;
                            ((GameView) game).setAnimation(100 + i, getSpriteOffset(i),
                                    16 + getOffsetBase(i) + attributes[i][16]);
                            break;
                        }
                        if (attributes[i][12] == -11 && Math.abs(attributes[i][10]) >= gapY) {
                            attributes[i][12] = -12;
                            attributes[i][16] = 3;
                            attributes[i][4] = 36;
                            ((GameView) game).setAnimation(100 + i, getSpriteOffset(i),
                                    16 + getOffsetBase(i) + attributes[i][16]);
                            attributes[i][10] = 0;
                            break;
                        }
                        if (attributes[i][12] == -12) {
                            attributes[i][4] = 36;
                            attributes[i][16] = 3;
                            ((GameView) game).setAnimation(100 + i, getSpriteOffset(i),
                                    16 + getOffsetBase(i) + attributes[i][16]);
                        }
                    }
                    break;

                default:
                    break;
            }

            // Undo this frame's motion when the unit's probe points run into a wall or another sprite
            if ((attributes[i][4] == 4 || attributes[i][4] == 7 || attributes[i][4] == 6 || attributes[i][4] == 9)
                    && (isTileBlocked(attributes[i][2] + probeX1[i], attributes[i][3] + probeY1[i])
                    || isTileBlocked(attributes[i][2] + probeX2[i], attributes[i][3] + probeY2[i])
                    || collidesWithAnySprite(attributes[i][2] + probeX1[i], attributes[i][3] + probeY1[i],
                    attributes[i][2] + probeX2[i], attributes[i][3] + probeY2[i]))) {
                // States 4, 6, 7 and 9 subtract this update's motion once more when the front
                // probe ends up blocked after the switch.
                attributes[i][2] -= ((GameView) game).getMoveX(0);
                attributes[i][3] -= ((GameView) game).getMoveY(0);
            }
            // States 20 to 23 apply the same take-back using the side probe.
            if ((attributes[i][4] == 20 || attributes[i][4] == 21 || attributes[i][4] == 22 || attributes[i][4] == 23)
                    && (isTileBlocked(attributes[i][2] + sideProbeX1[i], attributes[i][3] + sideProbeY1[i])
                    || isTileBlocked(attributes[i][2] + sideProbeX2[i], attributes[i][3] + sideProbeY2[i])
                    || collidesWithAnySprite(attributes[i][2] + sideProbeX1[i], attributes[i][3] + sideProbeY1[i],
                    attributes[i][2] + sideProbeX2[i], attributes[i][3] + sideProbeY2[i]))) {
                attributes[i][2] -= ((GameView) game).getMoveX(0);
                attributes[i][3] -= ((GameView) game).getMoveY(0);
            }
            // States 12 to 19 also use the side probe for the take-back.
            if (attributes[i][4] >= 12 && attributes[i][4] <= 19
                    && (isTileBlocked(attributes[i][2] + sideProbeX1[i], attributes[i][3] + sideProbeY1[i])
                    || isTileBlocked(attributes[i][2] + sideProbeX2[i], attributes[i][3] + sideProbeY2[i])
                    || collidesWithAnySprite(attributes[i][2] + sideProbeX1[i], attributes[i][3] + sideProbeY1[i],
                    attributes[i][2] + sideProbeX2[i], attributes[i][3] + sideProbeY2[i]))) {
                attributes[i][2] -= ((GameView) game).getMoveX(0);
                attributes[i][3] -= ((GameView) game).getMoveY(0);
            }
            // State 32 ends the update without drawing, so units in it disappear from the screen.
            if (attributes[i][4] == 32) {
                return;
            }
            // State 0 draws in one of two ways, and only while active is false: a fade-out blink
            // when the unit has finished, or the idle draw.
            if (attributes[i][4] == 0) {
                if (!active) {
                    // With columns 7, 8 and 9 all -1 and the player at least 340 pixels away, the
                    // unit blinks. Column 1 counts updates, the unit is drawn only on even counts
                    // up to 20, and on the 21st update it enters state 32, which is not drawn.
                    if (attributes[i][7] == -1 && attributes[i][8] == -1 && attributes[i][9] == -1
                            && distance(attributes[i][2], attributes[i][3], game.playerX >> 8, game.playerY >> 8) >= 340L) {
                        attributes[i][1]++;
                        if (attributes[i][1] <= 20) {
                            if (attributes[i][1] % 2 == 0) {
                                // Draw style follows column 0: 0 uses style 4, 1 to 7 use style 5,
                                // and 8 and 9 use style 6. Values outside 0 to 9 are not drawn.
                                if (attributes[i][0] == 0) {
                                    game.drawUnit(attributes[i][2], attributes[i][3], 4, 100 + i, 0, 0, 1);
                                } else if (attributes[i][0] != 8 && attributes[i][0] != 9) {
                                    if (attributes[i][0] >= 1 && attributes[i][0] <= 7) {
                                        game.drawUnit(attributes[i][2], attributes[i][3], 5, 100 + i, 0, 0, 1);
                                    }
                                } else {
                                    game.drawUnit(attributes[i][2], attributes[i][3], 6, 100 + i, 0, 0, 1);
                                }
                            }
                        } else {
                            setState(i, 32);
                        }
                    } else if (attributes[i][0] == 0) {
                        // Otherwise the unit in state 0 is drawn with the idle draw, in the same
                        // style mapping.
                        game.drawIdleUnit(attributes[i][2], attributes[i][3], 4, 100 + i, 0, 0, 1);
                    } else if (attributes[i][0] != 8 && attributes[i][0] != 9) {
                        if (attributes[i][0] >= 1 && attributes[i][0] <= 7) {
                            game.drawIdleUnit(attributes[i][2], attributes[i][3], 5, 100 + i, 0, 0, 1);
                            // In game mode 3, a unit listed in markedUnits gets a marker in sprite
                            // slot 380 plus its index, placed 24 pixels right of and 50 above its
                            // position, or 7 right for facing 3.
                            if (game.gameMode == 3) {
                                for (int k = 0; k < game.markedUnits.length; k++) {
                                    if (game.markedUnits[k] == i) {
                                        int xpos = 0;
                                        int ypos = 0;
                                        switch (attributes[i][16]) {
                                            case 0:
                                                xpos = attributes[i][2] + 24;
                                                ypos = attributes[i][3] - 50;
                                                break;
                                            case 1:
                                                xpos = attributes[i][2] + 24;
                                                ypos = attributes[i][3] - 50;
                                                break;
                                            case 2:
                                                xpos = attributes[i][2] + 24;
                                                ypos = attributes[i][3] - 50;
                                                break;
                                            case 3:
                                                xpos = attributes[i][2] + 7;
                                                ypos = attributes[i][3] - 50;
                                                break;
                                            default:
                                                break;
                                        }
                                        ((GameView) game).syncSprite(380 + i, game.mapWidth);
                                        game.drawMarker(xpos, ypos, 5, 380 + i, 0, 0, 1);
                                    }
                                }
                                return;
                            }
                        }
                    } else {
                        game.drawIdleUnit(attributes[i][2], attributes[i][3], 6, 100 + i, 0, 0, 1);
                    }
                }
            } else if (attributes[i][0] == 0) {
                // Every state other than 0 and 32 is drawn through drawUnit, with the same style
                // mapping by column 0.
                game.drawUnit(attributes[i][2], attributes[i][3], 4, 100 + i, 0, 0, 1);
            } else if (attributes[i][0] != 8 && attributes[i][0] != 9) {
                if (attributes[i][0] >= 1 && attributes[i][0] <= 7) {
                    game.drawUnit(attributes[i][2], attributes[i][3], 5, 100 + i, 0, 0, 1);
                }
            } else {
                game.drawUnit(attributes[i][2], attributes[i][3], 6, 100 + i, 0, 0, 1);
            }
        }
    }
}
