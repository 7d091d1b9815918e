/**
 * Runs one update step for a single monster row of game.levelObjects.data, where column 4 is a
 * state number that selects the behaviour. updateMonster first skips rows that must not be
 * processed and runs a preparation call for the state. It then shifts the position, and any stored
 * wall segment, by getDeltaX(0) and getDeltaY(0), and dispatches on the state: activating the next
 * spawn-group member, retargeting the player, calling startAttack or startReturn, backing off
 * walls, or handing off to the levelObjects updaters. After the switch it pushes moving states
 * back out of walls and queues a draw for sprite slot 50 plus the index. All state lives in the
 * shared GameScreen; the casts to BaseScreen throw ClassCastException unless that screen is also a
 * BaseScreen.
 */
public class MonsterUpdater implements GameConstants {
    /**
     * The screen whose levelObjects rows, player position, energy and sprite slots this updater
     * reads and writes; assigned by the constructor.
     */
    GameScreen game;

    /**
     * Stores the screen without checks; a null g is kept and fails only when updateMonster first
     * dereferences it.
     */
    public MonsterUpdater(GameScreen g) {
        game = g;
    }

    /**
     * mi indexes the rows of levelObjects.data and the parallel arrays frameState, lastFrame, the
     * hit and body offsets and monsterKind. It also selects sprite slot 50 + mi and secondary slot
     * 97 + mi, so it must lie inside all of them or an ArrayIndexOutOfBoundsException is thrown.
     * Columns used throughout: 2 and 3 position, 4 state, 16 facing, 21 and 22 a saved point, 24
     * to 27 target points, 1 a counter whose meaning depends on the state.
     */
    public void updateMonster(int mi) {
        // Rows with a negative state are skipped entirely: no timer update, no movement and no
        // drawing.
        if (game.levelObjects.data[mi][4] < 0) {
            return;
        }
        // Column 11 equal to -1 also skips the row; the 101 that state 0 later writes here is not
        // -1, so such a row keeps updating.
        if (game.levelObjects.data[mi][11] == -1) {
            return;
        }
        // Any non-zero column 33 holds the row back; the state 0 group step clears column 33 on
        // the next group member, lifting this guard for it.
        if (game.levelObjects.data[mi][33] != 0) {
            return;
        }
        // The preparation calls run before the position shift below. States 3, 4, 6, 7 and 9 get
        // prepareMove, 12 to 23 get prepareAttack, and 5 and 11 get prepareShot; no state matches
        // two of these, and states such as 0, 1, 2, 8 and 10 get none.
        if (game.levelObjects.data[mi][4] == 4 || game.levelObjects.data[mi][4] == 7
                || game.levelObjects.data[mi][4] == 9 || game.levelObjects.data[mi][4] == 3
                || game.levelObjects.data[mi][4] == 6) {
            game.levelObjects.prepareMove(mi);
        }
        if (game.levelObjects.data[mi][4] >= 12 && game.levelObjects.data[mi][4] <= 23) {
            game.levelObjects.prepareAttack(mi);
        }
        if (game.levelObjects.data[mi][4] == 5 || game.levelObjects.data[mi][4] == 11) {
            game.levelObjects.prepareShot(mi);
        }
        ((BaseScreen) game).setMonsterTimer((50 + mi), game.levelTick);
        int wallHit = 0;
        int ex = 0;
        // States 10, 11 and 32 take no shift: state 10 moves only through getOffsetX and
        // getOffsetY on animation frames, and state 32 rows return before drawing. Collision code
        // further down subtracts getDeltaX(0) and getDeltaY(0), or multiples of them, to back the
        // monster off after this shift.
        if (game.levelObjects.data[mi][4] != 10 && game.levelObjects.data[mi][4] != 11 && game.levelObjects.data[mi][4] != 32) {
            // Both values are read once here and reused for the position and the stored segments
            // below.
            int diffX = ((BaseScreen) game).getDeltaX(0);
            int diffY = ((BaseScreen) game).getDeltaY(0);
            game.levelObjects.data[mi][2] += diffX;
            game.levelObjects.data[mi][3] += diffY;
            // In state 9 the segment stored in columns 28 to 31 moves with the monster along one
            // axis only: any facing other than 0 and 2 shifts the x ends 28 and 30 by diffX, while
            // facing 0 or 2 shifts the y ends 29 and 31 by diffY. Example: facing 3, diffX 2,
            // diffY 1 adds 2 to columns 28 and 30 and leaves 29 and 31 unchanged.
            if (game.levelObjects.data[mi][4] == 9) {
                if (game.levelObjects.data[mi][16] != 0 && game.levelObjects.data[mi][16] != 2) {
                    game.levelObjects.data[mi][28] += diffX;
                    game.levelObjects.data[mi][30] += diffX;
                } else {
                    game.levelObjects.data[mi][29] += diffY;
                    game.levelObjects.data[mi][31] += diffY;
                }
            }
            // State 7 keeps its stored segment in columns 12 to 15 and shifts it by the same rule:
            // x ends 12 and 14 for facing other than 0 and 2, y ends 13 and 15 for facing 0 or 2.
            if (game.levelObjects.data[mi][4] == 7) {
                if (game.levelObjects.data[mi][16] != 0 && game.levelObjects.data[mi][16] != 2) {
                    game.levelObjects.data[mi][12] += diffX;
                    game.levelObjects.data[mi][14] += diffX;
                } else {
                    game.levelObjects.data[mi][13] += diffY;
                    game.levelObjects.data[mi][15] += diffY;
                }
            }
            // State 3 sums the signed step along its facing axis into column 10: diffX for facing
            // 1 or 3, diffY for 0 or 2, nothing for any other value. Steps in opposite directions
            // cancel. The sum restarts from 0 when isTimerDue fires in case 3.
            if (game.levelObjects.data[mi][4] == 3) {
                if (game.levelObjects.data[mi][16] == 3 || game.levelObjects.data[mi][16] == 1) {
                    game.levelObjects.data[mi][10] += diffX;
                } else if (game.levelObjects.data[mi][16] == 0 || game.levelObjects.data[mi][16] == 2) {
                    game.levelObjects.data[mi][10] += diffY;
                }
            }
        }
// The label lets case 5 leave with break stateSwitch; the plain breaks in other cases leave the
// same switch, so every path continues at the wall push-back below.
stateSwitch:
        switch (game.levelObjects.data[mi][4]) {
        // State 0 emits a secondary sprite as its animation reaches frame 0. When column 11 reads
        // 6 or 8 it runs a group step once, either activating the next member of its spawn group
        // or marking the group's spawnTable row.
        case 0: {
            int spawned = 0;
            // Kind 27 skips the secondary sprite. Other kinds compare the current frame of slot 50
            // + mi with lastFrame, so the block acts once per frame change rather than on every
            // call. On frame 0, slot 97 + mi is set and aimed with setSpriteTarget at the monster
            // position shifted left 8, the scale on which playerXFixed and playerYFixed are held,
            // since those are shifted right 8 whenever they are compared with columns 2 and 3.
            if (game.monsterKind[mi] != 27) {
                game.levelObjects.frameState[mi] = ((BaseScreen) game).getSpriteFrame((50 + mi));
                if (game.levelObjects.frameState[mi] != game.levelObjects.lastFrame[mi]) {
                    if (game.levelObjects.frameState[mi] == 0) {
                        ((BaseScreen) game).setSprite((97 + mi), 9216, 1);
                        game.setSpriteTarget(37, game.levelObjects.data[mi][2] << 8, game.levelObjects.data[mi][3] << 8, (97 + mi), mi, 1);
                    }
                    // Recording the frame after the test makes the frame-0 action fire once on
                    // each entry into frame 0; without it slot 97 + mi would be reset on every
                    // call while frame 0 shows.
                    game.levelObjects.lastFrame[mi] = game.levelObjects.frameState[mi];
                }
            }
            // Any column 11 value other than 6 or 8 ends state 0 here. Column 23 is zeroed only
            // when columns 7, 8 and 9 all read -1 and column 23 is above 50: 51 becomes 0, while
            // 50 stays.
            if (game.levelObjects.data[mi][11] != 6 && game.levelObjects.data[mi][11] != 8) {
                if (game.levelObjects.data[mi][7] == -1 && game.levelObjects.data[mi][8] == -1
                        && game.levelObjects.data[mi][9] == -1 && game.levelObjects.data[mi][23] > 50
                        && (game.levelObjects.data[mi][7] == -1 || game.levelObjects.data[mi][8] == -1
                                || game.levelObjects.data[mi][9] == -1)) {
                    game.levelObjects.data[mi][23] = 0;
                }
                break;
            }
            // After 101 is written, column 11 is neither 6 nor 8, so the group step below runs
            // once for this row instead of on every call.
            game.levelObjects.data[mi][11] = 101;
            // advance to the next member of this monster's spawn group
            game.levelObjects.currentGroup = (byte) game.levelObjects.data[mi][35];
            // The group index comes from column 35 through a byte cast, so it must fit in 0 to 127
            // to index the group arrays. Members may be activated while the count is below
            // spawnTable columns 5 plus 6 minus 1. For example, 3 and 2 give a limit of 4: counts
            // 0 to 3 each advance, the count ends at 4, and the next request takes the marking
            // branch.
            if (game.levelObjects.groupSpawnCount[game.levelObjects.currentGroup]
                    < game.levelObjects.spawnTable[game.levelObjects.typeIds[game.levelObjects.currentGroup]][5]
                    + game.levelObjects.spawnTable[game.levelObjects.typeIds[game.levelObjects.currentGroup]][6] - 1) {
                game.levelObjects.groupSpawnCount[game.levelObjects.currentGroup]++;
                // getGroupMember turns the incremented count into a row index, again cast to byte.
                // Every write that follows, through the break, targets that member row, not mi.
                game.levelObjects.groupMember[game.levelObjects.currentGroup] = (byte) game.levelObjects.getGroupMember(game.levelObjects.groupSpawnCount[game.levelObjects.currentGroup]);
                // Clearing column 33 lifts the early-return guard for the member, and column 1
                // restarts its counter from zero.
                game.levelObjects.data[game.levelObjects.groupMember[game.levelObjects.currentGroup]][33] = 0;
                game.levelObjects.data[game.levelObjects.groupMember[game.levelObjects.currentGroup]][1] = 0;
                // dx plus the member's x equals the player's x, the fixed value shifted right 8,
                // so columns 24 and 25 receive the player position. The short cast wraps any value
                // outside -32768 to 32767.
                int dx = (game.playerXFixed >> 8) - game.levelObjects.data[game.levelObjects.groupMember[game.levelObjects.currentGroup]][2];
                int dy = (game.playerYFixed >> 8) - game.levelObjects.data[game.levelObjects.groupMember[game.levelObjects.currentGroup]][3];
                game.levelObjects.data[game.levelObjects.groupMember[game.levelObjects.currentGroup]][24] = (short)(dx + game.levelObjects.data[game.levelObjects.groupMember[game.levelObjects.currentGroup]][2]);
                game.levelObjects.data[game.levelObjects.groupMember[game.levelObjects.currentGroup]][25] = (short)(dy + game.levelObjects.data[game.levelObjects.groupMember[game.levelObjects.currentGroup]][3]);
                // The member's present position is saved in 21 and 22 and its facing in 23. States
                // 4, 6, 7 and 9 later read 21 and 22 as the point to head back to.
                game.levelObjects.data[game.levelObjects.groupMember[game.levelObjects.currentGroup]][21] = game.levelObjects.data[game.levelObjects.groupMember[game.levelObjects.currentGroup]][2];
                game.levelObjects.data[game.levelObjects.groupMember[game.levelObjects.currentGroup]][22] = game.levelObjects.data[game.levelObjects.groupMember[game.levelObjects.currentGroup]][3];
                game.levelObjects.data[game.levelObjects.groupMember[game.levelObjects.currentGroup]][23] = game.levelObjects.data[game.levelObjects.groupMember[game.levelObjects.currentGroup]][16];
                // The member goes straight to state 4, and its sprite is set to frame 16 plus its
                // facing plus getFrameBias. The break skips the marking branch.
                game.levelObjects.setState(game.levelObjects.groupMember[game.levelObjects.currentGroup], 4);
                ((BaseScreen) game).setSprite(50 + game.levelObjects.groupMember[game.levelObjects.currentGroup],
                        game.levelObjects.getSpriteId(game.levelObjects.groupMember[game.levelObjects.currentGroup]),
                        16 + game.levelObjects.data[game.levelObjects.groupMember[game.levelObjects.currentGroup]][16]
                                + game.levelObjects.getFrameBias(game.levelObjects.groupMember[game.levelObjects.currentGroup]));
                break;
            }
            // When no member is left to activate, column 4 of the group's spawnTable row is set to
            // -100, and a type id of 0 also calls setGameState(4, 15).
            game.levelObjects.spawnTable[game.levelObjects.typeIds[game.levelObjects.currentGroup]][4] = -100;
            if (game.levelObjects.typeIds[game.levelObjects.currentGroup] == 0) {
                game.setGameState(4, 15);
            }
            break;
        }
        // State 1 calls updateAim before its test.
        case 1:
            game.levelObjects.updateAim(mi);
            // The switch to state 4 needs a distanceSq to the player of at most 416, plus one of
            // two alternatives. Either canSeePlayer is true, isBlockedByWall is false and
            // canReachPlayer is true; or canSeePlayer is false, both castRay probes return false,
            // isBlockedByWall is false and the distance is at most 60. The parentheses make the
            // 416 limit bind both alternatives.
            if (game.levelObjects.distanceSq(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], (game.playerXFixed >> 8), (game.playerYFixed >> 8)) <= 416L
                    && (game.levelObjects.canSeePlayer(mi) && !game.levelObjects.isBlockedByWall(mi) && game.levelObjects.canReachPlayer(mi)
                            || !game.castRay(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], game.targetX, game.targetY, 4, 1)
                            && !game.castRay(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], game.targetX, (game.playerYFixed >> 8) - 10, 4, 1)
                            && !game.levelObjects.canSeePlayer(mi) && !game.levelObjects.isBlockedByWall(mi)
                            && game.levelObjects.distanceSq(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], (game.playerXFixed >> 8), (game.playerYFixed >> 8)) <= 60L)) {
                ((BaseScreen) game).setSprite((50 + mi), game.levelObjects.getSpriteId(mi), (16 + game.levelObjects.data[mi][16] + game.levelObjects.getFrameBias(mi)));
                // Entering state 4 resets counter column 1, which state 4 increments while its
                // line checks fail. Columns 24 and 25 get the player position, 21 and 22 the
                // present position, and 23 the facing: the same setup the group step gives a new
                // member.
                game.levelObjects.setState(mi, 4);
                game.levelObjects.data[mi][1] = 0;
                int dx = (game.playerXFixed >> 8) - game.levelObjects.data[mi][2];
                int dy = (game.playerYFixed >> 8) - game.levelObjects.data[mi][3];
                game.levelObjects.data[mi][24] = (short)(dx + game.levelObjects.data[mi][2]);
                game.levelObjects.data[mi][25] = (short)(dy + game.levelObjects.data[mi][3]);
                game.levelObjects.data[mi][21] = game.levelObjects.data[mi][2];
                game.levelObjects.data[mi][22] = game.levelObjects.data[mi][3];
                game.levelObjects.data[mi][23] = game.levelObjects.data[mi][16];
            }
            break;
        // State 2 uses state 1's test without updateAim, and its close-range alternative also
        // requires canReachPlayer. It stores the same targets, saved point and facing before
        // entering state 4.
        case 2:
            if (game.levelObjects.distanceSq(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], (game.playerXFixed >> 8), (game.playerYFixed >> 8)) <= 416L
                    && (game.levelObjects.canSeePlayer(mi) && !game.levelObjects.isBlockedByWall(mi) && game.levelObjects.canReachPlayer(mi)
                            || !game.castRay(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], game.targetX, game.targetY, 4, 1)
                            && !game.castRay(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], game.targetX, (game.playerYFixed >> 8) - 10, 4, 1)
                            && !game.levelObjects.canSeePlayer(mi) && !game.levelObjects.isBlockedByWall(mi)
                            && game.levelObjects.distanceSq(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], (game.playerXFixed >> 8), (game.playerYFixed >> 8)) <= 60L
                            && game.levelObjects.canReachPlayer(mi))) {
                int dx = (game.playerXFixed >> 8) - game.levelObjects.data[mi][2];
                int dy = (game.playerYFixed >> 8) - game.levelObjects.data[mi][3];
                game.levelObjects.data[mi][24] = (short)(dx + game.levelObjects.data[mi][2]);
                game.levelObjects.data[mi][25] = (short)(dy + game.levelObjects.data[mi][3]);
                game.levelObjects.data[mi][21] = game.levelObjects.data[mi][2];
                game.levelObjects.data[mi][22] = game.levelObjects.data[mi][3];
                game.levelObjects.data[mi][23] = game.levelObjects.data[mi][16];
                ((BaseScreen) game).setSprite((50 + mi), game.levelObjects.getSpriteId(mi), (16 + game.levelObjects.data[mi][16] + game.levelObjects.getFrameBias(mi)));
                game.levelObjects.setState(mi, 4);
                game.levelObjects.data[mi][1] = 0;
            }
            break;
        // State 3 chooses chase or idleWander each call from canSeePlayer and isBlockedByWall,
        // then handles the timer, the dash and the wall hit, in that order.
        case 3: {
            if (game.levelObjects.canSeePlayer(mi) && !game.levelObjects.isBlockedByWall(mi)) {
                game.levelObjects.chase(mi);
            } else {
                game.levelObjects.idleWander(mi);
            }

            // When isTimerDue(mi, 50) fires and the sight test still passes, the monster moves to
            // state 5. lastFrame is set to -1, so state 5's next frame read counts as a change
            // unless that frame is -1. Otherwise idleWander runs a second time this call. Either
            // way column 10 restarts from 0.
            if (game.levelObjects.isTimerDue(mi, 50)) {
                if (game.levelObjects.canSeePlayer(mi) && !game.levelObjects.isBlockedByWall(mi)) {
                    game.levelObjects.setState(mi, 5);
                    game.levelObjects.lastFrame[mi] = -1;
                } else {
                    game.levelObjects.idleWander(mi);
                }
                game.levelObjects.data[mi][10] = 0;
            }

            int hit = 0;
            int mode = 0;

            // The hit test checks both hit-offset points and the segment between them at the
            // position after this call's shift; any one of the three being blocked counts as a
            // hit.
            if (game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.hitX1[mi]), (game.levelObjects.data[mi][3] + game.levelObjects.hitY1[mi])) ||
                    game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.hitX2[mi]), (game.levelObjects.data[mi][3] + game.levelObjects.hitY2[mi])) ||
                    game.levelObjects.isSegmentBlocked((game.levelObjects.data[mi][2] + game.levelObjects.hitX1[mi]),
                            (game.levelObjects.data[mi][3] + game.levelObjects.hitY1[mi]), (game.levelObjects.data[mi][2] + game.levelObjects.hitX2[mi]),
                            (game.levelObjects.data[mi][3] + game.levelObjects.hitY2[mi]))) {
                hit = 1;
            }

            // Kind 3 never dashes. When canDash returns true, the shift from this call is
            // subtracted again and turnAround is called.
            if (game.monsterKind[mi] != 3 && game.levelObjects.canDash(mi)) {
                mode = 1;
            }

            if (mode != 0) {
                int dashReset = 0;

                game.levelObjects.data[mi][2] -= ((BaseScreen) game).getDeltaX(0);
                game.levelObjects.data[mi][3] -= ((BaseScreen) game).getDeltaY(0);
                game.levelObjects.turnAround(mi);
            }

            // A hit backs the monster off by 3 * delta >> 1, which Java evaluates as (3 * delta)
            // >> 1: delta 3 gives 4, and delta -3 gives -5 because the arithmetic shift rounds
            // down. When both the dash and the hit apply, both subtractions happen.
            if (hit != 0) {
                game.levelObjects.data[mi][2] -= (3 * ((BaseScreen) game).getDeltaX(0) >> 1);
                game.levelObjects.data[mi][3] -= (3 * ((BaseScreen) game).getDeltaY(0) >> 1);
                game.levelObjects.retreat(mi);
                int retreatReset = 0;
            }
            break;
        }
        // State 4 calls startAttack when the range and line checks pass. Otherwise it backs off a
        // wall into state 7, or counts calls without a clear line until 1000 sends it to state 6.
        case 4: {
            int blocked = 0;
            long unusedDistance = 0L;
            long distance;
            // With facingDir 1, distance is measured to a point 16 left of the player, the same
            // offset the player's hit box uses in states 5 and 10.
            if (game.facingDir == 1) {
                distance = game.levelObjects.distanceSq(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], ((game.playerXFixed >> 8) - 16), (game.playerYFixed >> 8));
            } else {
                distance = game.levelObjects.distanceSq(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], (game.playerXFixed >> 8), (game.playerYFixed >> 8));
            }

            // startAttack needs castRay toward the player's y minus 10 to return false,
            // isBlockedByWall to be false, distanceSq to be no more than getAttackRange, and
            // energy above 0. Zero or negative energy always falls to the else branch.
            if (!game.castRay(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], (game.playerXFixed >> 8), ((game.playerYFixed >> 8) - 10), 4, 1)
                    && !game.levelObjects.isBlockedByWall(mi)
                    && distance <= game.levelObjects.getAttackRange(mi)
                    && game.energy > 0) {
                game.levelObjects.startAttack(mi);
            } else {
                if (game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.hitX1[mi]), (game.levelObjects.data[mi][3] + game.levelObjects.hitY1[mi]))
                        || game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.hitX2[mi]), (game.levelObjects.data[mi][3] + game.levelObjects.hitY2[mi]))
                        || game.levelObjects.isSegmentBlocked((game.levelObjects.data[mi][2] + game.levelObjects.hitX1[mi]),
                                (game.levelObjects.data[mi][3] + game.levelObjects.hitY1[mi]), (game.levelObjects.data[mi][2] + game.levelObjects.hitX2[mi]),
                                (game.levelObjects.data[mi][3] + game.levelObjects.hitY2[mi]))) {
                    blocked = 1;
                }

                // On a hit, the segment between the hit points is stored in columns 12 to 15
                // before the back-off, so it records where the wall was met. While in state 7 the
                // monster tests that stored segment on each call, and the top of this method
                // shifts it along the facing axis.
                if (blocked != 0) {
                    game.levelObjects.data[mi][12] = (short)(game.levelObjects.data[mi][2] + game.levelObjects.hitX1[mi]);
                    game.levelObjects.data[mi][13] = (short)(game.levelObjects.data[mi][3] + game.levelObjects.hitY1[mi]);
                    game.levelObjects.data[mi][14] = (short)(game.levelObjects.data[mi][2] + game.levelObjects.hitX2[mi]);
                    game.levelObjects.data[mi][15] = (short)(game.levelObjects.data[mi][3] + game.levelObjects.hitY2[mi]);
                    game.levelObjects.data[mi][2] -= (3 * ((BaseScreen) game).getDeltaX(0) >> 1);
                    game.levelObjects.data[mi][3] -= (3 * ((BaseScreen) game).getDeltaY(0) >> 1);
                    // setVelocity aims at the player with flag 0 here; the paths that resume state
                    // 4 from states 7 and 8 pass flag 1.
                    game.levelObjects.setState(mi, 7);
                    game.levelObjects.setVelocity(mi, (game.playerXFixed >> 8), (game.playerYFixed >> 8), game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], (byte) 0);
                } else {
                    // Without a hit, resetDirection runs and the target in 24 and 25 is refreshed;
                    // player x minus x plus x reduces to the player's x, and likewise for y.
                    game.levelObjects.resetDirection(mi);
                    game.levelObjects.data[mi][24] = (short)((game.playerXFixed >> 8) - game.levelObjects.data[mi][2] + game.levelObjects.data[mi][2]);
                    game.levelObjects.data[mi][25] = (short)((game.playerYFixed >> 8) - game.levelObjects.data[mi][3] + game.levelObjects.data[mi][3]);
                    // Column 1 grows only while both castRay probes return true or isBlockedByWall
                    // holds. A clear line does not reset it here, so such calls accumulate until a
                    // state change zeroes the counter. At 1000 the state becomes 6, the saved
                    // point in 21 and 22 becomes the target in 26 and 27, startReturn is called
                    // and the count restarts.
                    if ((game.castRay(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], game.targetX,
                            game.targetY, 4, 1)
                            && game.castRay(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], game.targetX,
                                    (game.playerYFixed >> 8) - 10, 4, 1))
                            || (game.levelObjects.isBlockedByWall(mi))) {
                        game.levelObjects.data[mi][1]++;
                        if (game.levelObjects.data[mi][1] >= 1000) {
                            game.levelObjects.setState(mi, 6);
                            int homeX = game.levelObjects.data[mi][21] - game.levelObjects.data[mi][2];
                            int homeY = game.levelObjects.data[mi][22] - game.levelObjects.data[mi][3];
                            game.levelObjects.data[mi][26] = (short)(homeX + game.levelObjects.data[mi][2]);
                            game.levelObjects.data[mi][27] = (short)(homeY + game.levelObjects.data[mi][3]);
                            game.levelObjects.startReturn(mi);
                            game.levelObjects.data[mi][1] = 0;
                        }
                    }
                }
            }
            break;
        }
        // State 5 acts only while column 0 is 0. It tests the sprite box against the player, then,
        // after the cooldown, probes ahead in its facing direction.
        case 5:
            if (game.levelObjects.data[mi][0] == 0) {
                // The frame read updates lastFrame here but triggers nothing else on a change.
                game.levelObjects.frameState[mi] = ((BaseScreen) game).getSpriteFrame((50 + mi));
                if (game.levelObjects.frameState[mi] != game.levelObjects.lastFrame[mi]) {
                    game.levelObjects.lastFrame[mi] = game.levelObjects.frameState[mi];
                }
                // readSpriteBounds fills a five-short buffer for slot 50 + mi. Elements 0 and 1
                // become absolute by adding the monster position. Elements 2 and 3 go to
                // boxesOverlap where the player box passes 35 and 30, and a zero or negative value
                // there means no hit.
                short[] bounds = new short[5];
                ((BaseScreen) game).readSpriteBounds(bounds, 50 + mi, 0);
                bounds[0] += game.levelObjects.data[mi][2];
                bounds[1] += game.levelObjects.data[mi][3];
                // Both facingDir branches run the same test against a 35 by 30 box whose corner
                // sits at the player x minus 16 and the player y minus 50. On overlap,
                // triggerEvent(15, mi) fires unless attackState is 3 or 4 or shielded is set, and
                // it fires again on every call the overlap lasts.
                if (game.facingDir == 1) {
                    if (bounds[2] > 0 && bounds[3] > 0
                            && BaseScreen.boxesOverlap(bounds[0], bounds[1], bounds[2], bounds[3], ((game.playerXFixed >> 8) - 16),
                                    ((game.playerYFixed >> 8) - 50), 35, 30)) {
                        if (game.attackState != 3 && game.attackState != 4) {
                            if (!game.shielded) {
                                game.triggerEvent(15, mi);
                            }
                        }
                    }
                } else if (bounds[2] > 0 && bounds[3] > 0
                        && BaseScreen.boxesOverlap(bounds[0], bounds[1], bounds[2], bounds[3], ((game.playerXFixed >> 8) - 16),
                                ((game.playerYFixed >> 8) - 50), 35, 30)) {
                    if (game.attackState != 3 && game.attackState != 4) {
                        if (!game.shielded) {
                            game.triggerEvent(15, mi);
                        }
                    }
                }
                // Once getAnimTimer for the slot reaches getCooldown, the monster probes up to 24
                // units ahead: facing 1 toward smaller x, 2 toward smaller y, 3 toward larger x,
                // and 0 toward larger y. A facing outside 0 to 3 takes no action.
                if (((BaseScreen) game).getAnimTimer((50 + mi)) >= (game.levelObjects.getCooldown(mi))) {
                    if (game.levelObjects.data[mi][16] != 0) {
                        if (game.levelObjects.data[mi][16] == 1) {
                            int blocked = 0;
                            // step takes the values 0, s, 2s and so on up to 24, with s =
                            // stepScale >> 1; stepScale 8 gives s = 4 and seven probes. s must be
                            // positive or step never grows and the loop never ends. Each probe
                            // checks both body points and the segment between them, offset by
                            // step.
                            for (int step = 0; step <= 24; step += (game.stepScale >> 1)) {
                                if (game.levelObjects.isWallAt((game.levelObjects.data[mi][2] - step), (game.levelObjects.data[mi][3] + game.levelObjects.bodyY1[mi]))
                                        || game.levelObjects.isWallAt((game.levelObjects.data[mi][2] - step), (game.levelObjects.data[mi][3] + game.levelObjects.bodyY2[mi]))
                                        || game.levelObjects.isSegmentBlocked((game.levelObjects.data[mi][2] - step),
                                                (game.levelObjects.data[mi][3] + game.levelObjects.bodyY1[mi]), (game.levelObjects.data[mi][2] - step),
                                                (game.levelObjects.data[mi][3] + game.levelObjects.bodyY2[mi]))) {
                                    blocked = 1;
                                    break;
                                }
                            }
                            // A blocked probe leads to attackWhenReady, and a clear run of probes
                            // leads to turnAround; the other facings below follow the same rule.
                            if (blocked != 0) {
                                game.levelObjects.attackWhenReady(mi);
                            } else {
                                game.levelObjects.turnAround(mi);
                            }
                        } else if (game.levelObjects.data[mi][16] == 2) {
                            int blocked = 0;
                            for (int step = 0; step <= 24; step += (game.stepScale >> 1)) {
                                if (game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.bodyX1[mi]), (game.levelObjects.data[mi][3] - step))
                                        || game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.bodyX2[mi]), (game.levelObjects.data[mi][3] - step))
                                        || game.levelObjects.isSegmentBlocked((game.levelObjects.data[mi][2] + game.levelObjects.bodyX1[mi]),
                                                (game.levelObjects.data[mi][3] - step), (game.levelObjects.data[mi][2] + game.levelObjects.bodyX2[mi]),
                                                (game.levelObjects.data[mi][3] - step))) {
                                    blocked = 1;
                                    break;
                                }
                            }
                            if (blocked != 0) {
                                game.levelObjects.attackWhenReady(mi);
                            } else {
                                game.levelObjects.turnAround(mi);
                            }
                        } else if (game.levelObjects.data[mi][16] == 3) {
                            int blocked = 0;
                            for (int step = 0; step <= 24; step += (game.stepScale >> 1)) {
                                if (game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + step), (game.levelObjects.data[mi][3] + game.levelObjects.bodyY1[mi]))
                                        || game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + step), (game.levelObjects.data[mi][3] + game.levelObjects.bodyY2[mi]))
                                        || game.levelObjects.isSegmentBlocked((game.levelObjects.data[mi][2] + step), (game.levelObjects.data[mi][3] + game.levelObjects.bodyY1[mi]),
                                                (game.levelObjects.data[mi][2] + step), (game.levelObjects.data[mi][3] + game.levelObjects.bodyY2[mi]))) {
                                    blocked = 1;
                                    break;
                                }
                            }
                            if (blocked != 0) {
                                game.levelObjects.attackWhenReady(mi);
                            } else {
                                game.levelObjects.turnAround(mi);
                            }
                        }
                    } else {
                        int blocked = 0;
                        for (int step = 0; step <= 24; step += (game.stepScale >> 1)) {
                            if (game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.bodyX1[mi]), (game.levelObjects.data[mi][3] + step))
                                    || game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.bodyX2[mi]), (game.levelObjects.data[mi][3] + step))
                                    || game.levelObjects.isSegmentBlocked((game.levelObjects.data[mi][2] + game.levelObjects.bodyX1[mi]),
                                            (game.levelObjects.data[mi][3] + step), (game.levelObjects.data[mi][2] + game.levelObjects.bodyX2[mi]),
                                            (game.levelObjects.data[mi][3] + step))) {
                                blocked = 1;
                                break;
                            }
                        }
                        if (blocked != 0) {
                            game.levelObjects.attackWhenReady(mi);
                        } else {
                            game.levelObjects.turnAround(mi);
                        }
                    }
                }
            }
            break stateSwitch;
        // State 6 first handles a wall hit by storing the hit segment in columns 28 to 31 and
        // switching to state 9. It then checks whether the chase can resume. That check runs even
        // after the switch, so a single call can go from 6 to 9 to 4.
        case 6:
            if (game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.hitX1[mi]), (game.levelObjects.data[mi][3] + game.levelObjects.hitY1[mi]))
                    || game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.hitX2[mi]), (game.levelObjects.data[mi][3] + game.levelObjects.hitY2[mi]))
                    || game.levelObjects.isSegmentBlocked((game.levelObjects.data[mi][2] + game.levelObjects.hitX1[mi]),
                            (game.levelObjects.data[mi][3] + game.levelObjects.hitY1[mi]), (game.levelObjects.data[mi][2] + game.levelObjects.hitX2[mi]),
                            (game.levelObjects.data[mi][3] + game.levelObjects.hitY2[mi]))) {
                game.levelObjects.data[mi][28] = (short)(game.levelObjects.data[mi][2] + game.levelObjects.hitX1[mi]);
                game.levelObjects.data[mi][29] = (short)(game.levelObjects.data[mi][3] + game.levelObjects.hitY1[mi]);
                game.levelObjects.data[mi][30] = (short)(game.levelObjects.data[mi][2] + game.levelObjects.hitX2[mi]);
                game.levelObjects.data[mi][31] = (short)(game.levelObjects.data[mi][3] + game.levelObjects.hitY2[mi]);
                // This back-off shifts before it multiplies, 4 * (delta >> 1): delta 3 gives 4 and
                // delta -3 gives -8, unlike the (3 * delta) >> 1 form in state 3.
                game.levelObjects.data[mi][2] -= (4 * (((BaseScreen) game).getDeltaX(0) >> 1));
                game.levelObjects.data[mi][3] -= (4 * (((BaseScreen) game).getDeltaY(0) >> 1));
                game.levelObjects.setState(mi, 9);
                // isOutOfBounds chooses between startReturn and a setVelocity aimed at the saved
                // point in 21 and 22.
                if (game.levelObjects.isOutOfBounds(mi)) {
                    game.levelObjects.startReturn(mi);
                } else {
                    game.levelObjects.setVelocity(mi, game.levelObjects.data[mi][21],
                            game.levelObjects.data[mi][22], game.levelObjects.data[mi][2],
                            game.levelObjects.data[mi][3], (byte) 0);
                }
            }

            // With no outer parentheses, the || splits the test. canSeePlayer true with
            // isBlockedByWall false is enough at any distance. The other side needs canSeePlayer
            // false, distanceSq at most 60, both castRay probes false and no wall block.
            if ((game.levelObjects.canSeePlayer(mi)) && !game.levelObjects.isBlockedByWall(mi)
                    || !(game.levelObjects.canSeePlayer(mi))
                    && (game.levelObjects.distanceSq(game.levelObjects.data[mi][2],
                            game.levelObjects.data[mi][3],
                            (game.playerXFixed >> 8),
                            (game.playerYFixed >> 8)) <= 60L)
                    && (!game.castRay(game.levelObjects.data[mi][2],
                            game.levelObjects.data[mi][3], game.targetX,
                            game.targetY, 4, 1))
                    && (!game.castRay(game.levelObjects.data[mi][2],
                            game.levelObjects.data[mi][3], game.targetX,
                            (game.playerYFixed >> 8) - 10, 4, 1))
                    && !game.levelObjects.isBlockedByWall(mi)) {
                // Resuming the chase sets the target to the player, sets the sprite to frame 16
                // plus facing plus bias, and clears column 1. Columns 21 to 23 are left as they
                // were, so the saved point is kept.
                int dx = (game.playerXFixed >> 8) - game.levelObjects.data[mi][2];
                int dy = (game.playerYFixed >> 8) - game.levelObjects.data[mi][3];
                game.levelObjects.data[mi][24] = (short)(dx + game.levelObjects.data[mi][2]);
                game.levelObjects.data[mi][25] = (short)(dy + game.levelObjects.data[mi][3]);
                ((BaseScreen) game).setSprite((50 + mi), game.levelObjects.getSpriteId(mi), (16 + game.levelObjects.data[mi][16] + game.levelObjects.getFrameBias(mi)));
                game.levelObjects.setState(mi, 4);
                game.levelObjects.data[mi][1] = 0;
            }
            break;
        // State 7 retargets the player on every call and tries an attack or a chase, counting
        // toward giving up. It then uses the hit points and the segment stored in columns 12 to 15
        // to choose between resuming state 4, staying in 7, attacking, firing or returning.
        case 7: {
            int dx = (game.playerXFixed >> 8) - game.levelObjects.data[mi][2];
            int dy = (game.playerYFixed >> 8) - game.levelObjects.data[mi][3];
            game.levelObjects.data[mi][24] = (short)(dx + game.levelObjects.data[mi][2]);
            game.levelObjects.data[mi][25] = (short)(dy + game.levelObjects.data[mi][3]);
            // When canSeePlayer holds and isBlockedByWall is false, the counter restarts. Within
            // getAttackRange, startAttack runs and the break leaves the switch, skipping all of
            // the segment handling below.
            if (game.levelObjects.canSeePlayer(mi) && !game.levelObjects.isBlockedByWall(mi)) {
                if (game.levelObjects.canSeePlayer(mi) && !game.levelObjects.isBlockedByWall(mi)) {
                    game.levelObjects.data[mi][1] = 0;
                    if (game.levelObjects.distanceSq(game.levelObjects.data[mi][2],
                            game.levelObjects.data[mi][3], (game.playerXFixed >> 8),
                            (game.playerYFixed >> 8)) <= game.levelObjects.getAttackRange(mi)) {
                        game.levelObjects.startAttack(mi);
                        break;
                    }
                }
            } else if ((game.levelObjects.distanceSq(game.levelObjects.data[mi][2],
                    game.levelObjects.data[mi][3],
                    (game.playerXFixed >> 8),
                    (game.playerYFixed >> 8)) <= 60L)
                    && (!game.castRay(game.levelObjects.data[mi][2],
                            game.levelObjects.data[mi][3], game.targetX,
                            (game.targetY + 5), 4, 1))
                    && (!game.castRay(game.levelObjects.data[mi][2],
                            game.levelObjects.data[mi][3], game.targetX,
                            ((game.playerYFixed >> 8) - 10), 4, 1))
                    && !game.levelObjects.isBlockedByWall(mi)) {
                // This close-range alternative aims its first castRay at targetY + 5 instead of
                // targetY. On success the state becomes 4, but the code after this chain still
                // runs in the same call and may change the state again.
                int chaseX = (game.playerXFixed >> 8) - game.levelObjects.data[mi][2];
                int chaseY = (game.playerYFixed >> 8) - game.levelObjects.data[mi][3];
                game.levelObjects.data[mi][24] = (short)(chaseX + game.levelObjects.data[mi][2]);
                game.levelObjects.data[mi][25] = (short)(chaseY + game.levelObjects.data[mi][3]);
                ((BaseScreen) game).setSprite((50 + mi), game.levelObjects.getSpriteId(mi), (16 + game.levelObjects.data[mi][16] + game.levelObjects.getFrameBias(mi)));
                game.levelObjects.setState(mi, 4);
                game.levelObjects.data[mi][1] = 0;
            } else if (++game.levelObjects.data[mi][1] >= 1000) {
                game.levelObjects.setState(mi, 6);
                int homeX = game.levelObjects.data[mi][21] - game.levelObjects.data[mi][2];
                int homeY = game.levelObjects.data[mi][22] - game.levelObjects.data[mi][3];
                game.levelObjects.data[mi][26] = (short)(homeX + game.levelObjects.data[mi][2]);
                game.levelObjects.data[mi][27] = (short)(homeY + game.levelObjects.data[mi][3]);
                game.levelObjects.startReturn(mi);
                game.levelObjects.data[mi][1] = 0;
            }

            // The outer test passes when either the hit points or the stored segment in 12 to 15
            // are clear. When both are blocked, control goes to the return block after it.
            if ((!game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.hitX1[mi]), (game.levelObjects.data[mi][3] + game.levelObjects.hitY1[mi]))
                    && !game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.hitX2[mi]), (game.levelObjects.data[mi][3] + game.levelObjects.hitY2[mi]))
                    && !game.levelObjects.isSegmentBlocked((game.levelObjects.data[mi][2] + game.levelObjects.hitX1[mi]),
                            (game.levelObjects.data[mi][3] + game.levelObjects.hitY1[mi]), (game.levelObjects.data[mi][2] + game.levelObjects.hitX2[mi]),
                            (game.levelObjects.data[mi][3] + game.levelObjects.hitY2[mi])))
                    || (!game.levelObjects.isWallAt(game.levelObjects.data[mi][12],
                            game.levelObjects.data[mi][13])
                            && !game.levelObjects.isWallAt(game.levelObjects.data[mi][14],
                                    game.levelObjects.data[mi][15])
                            && !game.levelObjects.isSegmentBlocked(game.levelObjects.data[mi][12],
                                    game.levelObjects.data[mi][13], game.levelObjects.data[mi][14],
                                    game.levelObjects.data[mi][15]))) {
                // When both are clear, the stored segment is reset to zeros, velocity is aimed at
                // the player with flag 1, state 4 is entered and the break ends the call's switch.
                // When the hit points are clear but the stored segment is still blocked, nothing
                // changes here and control goes on to the aim and range checks.
                if (!game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.hitX1[mi]), (game.levelObjects.data[mi][3] + game.levelObjects.hitY1[mi]))
                        && !game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.hitX2[mi]), (game.levelObjects.data[mi][3] + game.levelObjects.hitY2[mi]))
                        && !game.levelObjects.isSegmentBlocked((game.levelObjects.data[mi][2] + game.levelObjects.hitX1[mi]),
                                (game.levelObjects.data[mi][3] + game.levelObjects.hitY1[mi]), (game.levelObjects.data[mi][2] + game.levelObjects.hitX2[mi]),
                                (game.levelObjects.data[mi][3] + game.levelObjects.hitY2[mi]))) {
                    if (!game.levelObjects.isWallAt(game.levelObjects.data[mi][12], game.levelObjects.data[mi][13])
                            && !game.levelObjects.isWallAt(game.levelObjects.data[mi][14], game.levelObjects.data[mi][15])
                            && !game.levelObjects.isSegmentBlocked(game.levelObjects.data[mi][12], game.levelObjects.data[mi][13],
                                    game.levelObjects.data[mi][14], game.levelObjects.data[mi][15])) {
                        game.levelObjects.data[mi][12] = 0;
                        game.levelObjects.data[mi][13] = 0;
                        game.levelObjects.data[mi][14] = 0;
                        game.levelObjects.data[mi][15] = 0;
                        int chaseX = (game.playerXFixed >> 8) - game.levelObjects.data[mi][2];
                        int chaseY = (game.playerYFixed >> 8) - game.levelObjects.data[mi][3];
                        game.levelObjects.data[mi][24] = (short)(chaseX + game.levelObjects.data[mi][2]);
                        game.levelObjects.data[mi][25] = (short)(chaseY + game.levelObjects.data[mi][3]);
                        game.levelObjects.setVelocity(mi, (game.playerXFixed >> 8), (game.playerYFixed >> 8), game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], (byte) 1);
                        game.levelObjects.setState(mi, 4);
                        break;
                    }
                } else {
                    // When the hit points are blocked and the stored segment is clear, the current
                    // hit segment replaces the stored one. The monster backs off by 3 * (delta >>
                    // 1), so delta 3 gives 3 and delta -3 gives -6, and it stays in state 7 with a
                    // new setVelocity.
                    game.levelObjects.data[mi][12] = (short)(game.levelObjects.data[mi][2] + game.levelObjects.hitX1[mi]);
                    game.levelObjects.data[mi][13] = (short)(game.levelObjects.data[mi][3] + game.levelObjects.hitY1[mi]);
                    game.levelObjects.data[mi][14] = (short)(game.levelObjects.data[mi][2] + game.levelObjects.hitX2[mi]);
                    game.levelObjects.data[mi][15] = (short)(game.levelObjects.data[mi][3] + game.levelObjects.hitY2[mi]);
                    game.levelObjects.data[mi][2] -= (3 * (((BaseScreen) game).getDeltaX(0) >> 1));
                    game.levelObjects.data[mi][3] -= (3 * (((BaseScreen) game).getDeltaY(0) >> 1));
                    game.levelObjects.setState(mi, 7);
                    game.levelObjects.setVelocity(mi, (game.playerXFixed >> 8), (game.playerYFixed >> 8), game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], (byte) 0);
                }

                // Column 6 gets angleTo from the player point, 16 further left when facingDir is
                // 1, to the monster. That angle sets the facing chosen below and feeds getOffsetX
                // and getOffsetY in state 10.
                if (game.facingDir == 1) {
                    game.levelObjects.data[mi][6] = (short)game.angleTo(((game.playerXFixed >> 8) - 16),
                            (game.playerYFixed >> 8), game.levelObjects.data[mi][2],
                            game.levelObjects.data[mi][3], 1);
                } else {
                    game.levelObjects.data[mi][6] = (short)game.angleTo((game.playerXFixed >> 8),
                            (game.playerYFixed >> 8), game.levelObjects.data[mi][2],
                            game.levelObjects.data[mi][3], 1);
                }

                // In attack range with energy above 0, the monster enters state 5 and faces the
                // player by the sector of column 6. Above 45 up to 135 gives facing 0, above 135
                // up to 225 gives 3, above 225 up to 315 gives 2, and 0 to 45 or above 315 up to
                // 360 gives 1. The frame is 28 plus that facing plus getFrameBias: angle 90 gives
                // 28, 180 gives 31, 270 gives 30 and 0 gives 29.
                if (game.levelObjects.distanceSq(game.levelObjects.data[mi][2],
                        game.levelObjects.data[mi][3], (game.playerXFixed >> 8),
                        (game.playerYFixed >> 8)) <= game.levelObjects.getAttackRange(mi) && game.energy > 0) {
                    int frame = -1;
                    game.levelObjects.setState(mi, 5);
                    // lastFrame is reset only when column 0 is 0, the same condition under which
                    // state 5 acts at all.
                    if (game.levelObjects.data[mi][0] == 0) {
                        game.levelObjects.lastFrame[mi] = -1;
                    }
                    // An angle outside 0 to 360 matches no sector, so column 16 keeps its old
                    // value and setSprite receives frame -1.
                    if (game.levelObjects.data[mi][6] <= 135
                            && game.levelObjects.data[mi][6] > 45) {
                        game.levelObjects.data[mi][16] = 0;
                        frame = 28 + game.levelObjects.getFrameBias(mi);
                    } else if (game.levelObjects.data[mi][6] <= 225
                            && game.levelObjects.data[mi][6] > 135) {
                        game.levelObjects.data[mi][16] = 3;
                        frame = 31 + game.levelObjects.getFrameBias(mi);
                    } else if (game.levelObjects.data[mi][6] <= 315
                            && game.levelObjects.data[mi][6] > 225) {
                        game.levelObjects.data[mi][16] = 2;
                        frame = 30 + game.levelObjects.getFrameBias(mi);
                    } else if ((game.levelObjects.data[mi][6] <= 45
                            && game.levelObjects.data[mi][6] >= 0) || (game.levelObjects.data[mi][6] > 315
                                    && game.levelObjects.data[mi][6] <= 360)) {
                        game.levelObjects.data[mi][16] = 1;
                        frame = 29 + game.levelObjects.getFrameBias(mi);
                    }

                    ((BaseScreen) game).setSprite((50 + mi), game.levelObjects.getSpriteId(mi), frame);
                    break;
                }

                // The two facingDir alternatives test the same calls, so the condition comes down
                // to both castRay probes false, isBlockedByWall false, energy above 0 and canFire
                // true. When it holds, lastFrame is cleared to -1 and the state becomes 10.
                if (((game.facingDir == 1
                        && !game.castRay(game.levelObjects.data[mi][2],
                                game.levelObjects.data[mi][3], game.targetX, game.targetY, 4, 1)
                        && !game.castRay(game.levelObjects.data[mi][2],
                                game.levelObjects.data[mi][3], game.targetX,
                                (game.playerYFixed >> 8) - 10, 4, 1)
                        && !game.levelObjects.isBlockedByWall(mi))
                        || (game.facingDir != 1
                                && !game.castRay(game.levelObjects.data[mi][2],
                                        game.levelObjects.data[mi][3], game.targetX,
                                        game.targetY, 4, 1)
                                && !game.castRay(game.levelObjects.data[mi][2],
                                        game.levelObjects.data[mi][3], game.targetX,
                                        (game.playerYFixed >> 8) - 10, 4, 1)
                                && !game.levelObjects.isBlockedByWall(mi)))
                        && game.energy > 0 && game.levelObjects.canFire(mi)) {
                    game.levelObjects.lastFrame[mi] = -1;
                    game.levelObjects.setState(mi, 10);
                }
                // Any case not handled above leaves the monster in state 7 for this call.
                break;
            }
            // This block is reached only when both the hit points and the stored segment are
            // blocked. The segment is cleared, 21 and 22 become the target in 26 and 27, the
            // counter resets and the monster backs off by 3 * (delta >> 1). startReturn is then
            // called before setState(6), the opposite order to the other give-up paths.
            int homeX = game.levelObjects.data[mi][21] - game.levelObjects.data[mi][2];
            int homeY = game.levelObjects.data[mi][22] - game.levelObjects.data[mi][3];
            game.levelObjects.data[mi][12] = 0;
            game.levelObjects.data[mi][13] = 0;
            game.levelObjects.data[mi][14] = 0;
            game.levelObjects.data[mi][15] = 0;
            game.levelObjects.data[mi][26] = (short)(homeX + game.levelObjects.data[mi][2]);
            game.levelObjects.data[mi][27] = (short)(homeY + game.levelObjects.data[mi][3]);
            game.levelObjects.data[mi][1] = 0;
            game.levelObjects.data[mi][2] -= (3 * (((BaseScreen) game).getDeltaX(0) >> 1));
            game.levelObjects.data[mi][3] -= (3 * (((BaseScreen) game).getDeltaY(0) >> 1));
            game.levelObjects.startReturn(mi);
            game.levelObjects.setState(mi, 6);
            break;
        }
        // State 8 emits the secondary sprite in slot 97 + mi on each change to frame 0, as state 0
        // does but without the kind check. After the cooldown it repeats state 4's attack test,
        // and otherwise resumes state 4 aimed at the player with velocity flag 1.
        case 8: {
            game.levelObjects.frameState[mi] = ((BaseScreen) game).getSpriteFrame((50 + mi));
            int spawned = 0;
            if (game.levelObjects.frameState[mi] != game.levelObjects.lastFrame[mi]) {
                if (game.levelObjects.frameState[mi] == 0) {
                    ((BaseScreen) game).setSprite(97 + mi, 9216, 1);
                    game.setSpriteTarget(37, game.levelObjects.data[mi][2] << 8, game.levelObjects.data[mi][3] << 8, 97 + mi, mi, 1);
                }
                game.levelObjects.lastFrame[mi] = game.levelObjects.frameState[mi];
            }
            if (((BaseScreen) game).getAnimTimer((50 + mi)) >= (game.levelObjects.getCooldown(mi))) {
                long unusedDistance = 0L;
                long distance;
                if (game.facingDir == 1) {
                    distance = game.levelObjects.distanceSq(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], (game.playerXFixed >> 8) - 16, (game.playerYFixed >> 8));
                } else {
                    distance = game.levelObjects.distanceSq(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], (game.playerXFixed >> 8), (game.playerYFixed >> 8));
                }

                if (!game.castRay(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], (game.playerXFixed >> 8), (game.playerYFixed >> 8) - 10, 4, 1)
                        && !game.levelObjects.isBlockedByWall(mi)
                        && distance <= game.levelObjects.getAttackRange(mi)
                        && game.energy > 0) {
                    game.levelObjects.startAttack(mi);
                } else {
                    game.levelObjects.setState(mi, 4);
                    int dx = (game.playerXFixed >> 8) - game.levelObjects.data[mi][2];
                    int dy = (game.playerYFixed >> 8) - game.levelObjects.data[mi][3];
                    game.levelObjects.data[mi][24] = (short)(dx + game.levelObjects.data[mi][2]);
                    game.levelObjects.data[mi][25] = (short)(dy + game.levelObjects.data[mi][3]);
                    game.levelObjects.setVelocity(mi, (game.playerXFixed >> 8), (game.playerYFixed >> 8), game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], (byte) 1);
                }
            }
            break;
        }
        // State 9 recomputes the target in 26 and 27 from the saved point on every call. It
        // resumes the chase on the same sight test as state 6. Otherwise it waits until both the
        // hit points and the segment in 28 to 31 are clear before heading to the saved point in
        // state 6.
        case 9: {
            int homeX = game.levelObjects.data[mi][21] - game.levelObjects.data[mi][2];
            int homeY = game.levelObjects.data[mi][22] - game.levelObjects.data[mi][3];
            game.levelObjects.data[mi][26] = (short)(homeX + game.levelObjects.data[mi][2]);
            game.levelObjects.data[mi][27] = (short)(homeY + game.levelObjects.data[mi][3]);
            if ((game.levelObjects.canSeePlayer(mi) && !game.levelObjects.isBlockedByWall(mi))
                    || !game.castRay(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], game.targetX, game.targetY, 4, 1)
                    && !game.castRay(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], game.targetX, (game.playerYFixed >> 8) - 10, 4, 1)
                    && !game.levelObjects.canSeePlayer(mi)
                    && !game.levelObjects.isBlockedByWall(mi)
                    && game.levelObjects.distanceSq(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], (game.playerXFixed >> 8), (game.playerYFixed >> 8)) <= 60L) {
                int dx = (game.playerXFixed >> 8) - game.levelObjects.data[mi][2];
                int dy = (game.playerYFixed >> 8) - game.levelObjects.data[mi][3];
                game.levelObjects.data[mi][24] = (short)(dx + game.levelObjects.data[mi][2]);
                game.levelObjects.data[mi][25] = (short)(dy + game.levelObjects.data[mi][3]);
                ((BaseScreen) game).setSprite((50 + mi), game.levelObjects.getSpriteId(mi), (16 + game.levelObjects.data[mi][16] + game.levelObjects.getFrameBias(mi)));
                game.levelObjects.setState(mi, 4);
                game.levelObjects.data[mi][1] = 0;
                break;
            }
            if (!game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.hitX1[mi]), (game.levelObjects.data[mi][3] + game.levelObjects.hitY1[mi]))
                    && !game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.hitX2[mi]), (game.levelObjects.data[mi][3] + game.levelObjects.hitY2[mi]))
                    && !game.levelObjects.isSegmentBlocked((game.levelObjects.data[mi][2] + game.levelObjects.hitX1[mi]),
                            (game.levelObjects.data[mi][3] + game.levelObjects.hitY1[mi]), (game.levelObjects.data[mi][2] + game.levelObjects.hitX2[mi]),
                            (game.levelObjects.data[mi][3] + game.levelObjects.hitY2[mi]))) {
                // While the stored segment is still blocked the monster stays in state 9. Once it
                // clears, the segment is zeroed, velocity is aimed at 21 and 22, and the state
                // becomes 6.
                if (!game.levelObjects.isWallAt(game.levelObjects.data[mi][28], game.levelObjects.data[mi][29])
                        && !game.levelObjects.isWallAt(game.levelObjects.data[mi][30], game.levelObjects.data[mi][31])
                        && !game.levelObjects.isSegmentBlocked(game.levelObjects.data[mi][28], game.levelObjects.data[mi][29],
                                game.levelObjects.data[mi][30], game.levelObjects.data[mi][31])) {
                    game.levelObjects.data[mi][28] = 0;
                    game.levelObjects.data[mi][29] = 0;
                    game.levelObjects.data[mi][30] = 0;
                    game.levelObjects.data[mi][31] = 0;
                    game.levelObjects.setVelocity(mi, game.levelObjects.data[mi][21], game.levelObjects.data[mi][22], game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], (byte) 0);
                    game.levelObjects.setState(mi, 6);
                }
                break;
            }
            // When the hit points are blocked again, the segment is re-recorded at the current hit
            // points and the monster backs off by 4 * (delta >> 1). It then calls startReturn if
            // out of bounds or sets a new velocity toward 21 and 22, and stays in state 9.
            game.levelObjects.data[mi][28] = (short)(game.levelObjects.data[mi][2] + game.levelObjects.hitX1[mi]);
            game.levelObjects.data[mi][29] = (short)(game.levelObjects.data[mi][3] + game.levelObjects.hitY1[mi]);
            game.levelObjects.data[mi][30] = (short)(game.levelObjects.data[mi][2] + game.levelObjects.hitX2[mi]);
            game.levelObjects.data[mi][31] = (short)(game.levelObjects.data[mi][3] + game.levelObjects.hitY2[mi]);
            game.levelObjects.data[mi][2] -= (4 * (((BaseScreen) game).getDeltaX(0) >> 1));
            game.levelObjects.data[mi][3] -= (4 * (((BaseScreen) game).getDeltaY(0) >> 1));
            if (game.levelObjects.isOutOfBounds(mi)) {
                game.levelObjects.startReturn(mi);
            } else {
                game.levelObjects.setVelocity(mi, game.levelObjects.data[mi][21], game.levelObjects.data[mi][22], game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], (byte) 0);
            }
            game.levelObjects.setState(mi, 9);
            break;
        }
        // State 10 applies the same player-hit test as state 5, whatever column 0 holds. It then
        // moves along column 10 and angle column 6 on the early animation frames, and after the
        // cooldown switches to state 11.
        case 10: {
            short[] bounds = new short[5];
            ((BaseScreen) game).readSpriteBounds(bounds, 50 + mi, 0);
            bounds[0] += game.levelObjects.data[mi][2];
            bounds[1] += game.levelObjects.data[mi][3];
            // The attackState and shielded checks are folded into one condition here; the outcome
            // matches the nested tests of state 5.
            if (game.facingDir == 1) {
                if (bounds[2] > 0 && bounds[3] > 0
                        && BaseScreen.boxesOverlap(bounds[0], bounds[1], bounds[2], bounds[3], (game.playerXFixed >> 8) - 16,
                                (game.playerYFixed >> 8) - 50, 35, 30)
                        && game.attackState != 3 && !game.shielded && game.attackState != 4) {
                    game.triggerEvent(15, mi);
                }
            } else if (bounds[2] > 0 && bounds[3] > 0
                    && BaseScreen.boxesOverlap(bounds[0], bounds[1], bounds[2], bounds[3], (game.playerXFixed >> 8) - 16,
                            (game.playerYFixed >> 8) - 50, 35, 30)
                    && game.attackState != 3 && game.attackState != 4 && !game.shielded) {
                game.triggerEvent(15, mi);
            }
            game.levelObjects.frameState[mi] = ((BaseScreen) game).getSpriteFrame((50 + mi));
            if (game.levelObjects.frameState[mi] != game.levelObjects.lastFrame[mi]) {
                int currentFrame = game.levelObjects.frameState[mi];
                // The offset is added once per frame change, and only while the new frame is below
                // 4, so frames 0 to 3 each move the monster once and later frames add nothing.
                if (game.levelObjects.frameState[mi] < 4) {
                    game.levelObjects.data[mi][2] += game.getOffsetX(game.levelObjects.data[mi][10], game.levelObjects.data[mi][6]);
                    game.levelObjects.data[mi][3] += game.getOffsetY(game.levelObjects.data[mi][10], game.levelObjects.data[mi][6]);
                }
                game.levelObjects.lastFrame[mi] = game.levelObjects.frameState[mi];
            }
            if (((BaseScreen) game).getAnimTimer((50 + mi)) >= (game.levelObjects.getCooldown(mi))) {
                // State 11 starts with frame 44 plus facing plus getFrameBias.
                game.levelObjects.setState(mi, 11);
                ((BaseScreen) game).setSprite((50 + mi), game.levelObjects.getSpriteId(mi), 44 + game.levelObjects.data[mi][16] + game.levelObjects.getFrameBias(mi));
            }
            break;
        }
        // Once getAnimTimer reaches the fixed value 60 rather than getCooldown, each facing either
        // calls startAttack when randomRange(1, 2) returns 1, or probes ahead as state 5 does. A
        // facing outside 0 to 3 does nothing.
        case 11:
            if (game.levelObjects.data[mi][16] == 0) {
                if (((BaseScreen) game).getAnimTimer((50 + mi)) >= 60) {
                    if (game.randomRange(1, 2) == 1) {
                        game.levelObjects.startAttack(mi);
                    } else {
                        // Facing 0 probes toward larger y between the two body x points, as in
                        // state 5.
                        int blocked = 0;
                        for (int step = 0; step <= 24; step += (game.stepScale >> 1)) {
                            if (game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.bodyX1[mi]), (game.levelObjects.data[mi][3] + step))
                                    || game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.bodyX2[mi]), (game.levelObjects.data[mi][3] + step))
                                    || game.levelObjects.isSegmentBlocked((game.levelObjects.data[mi][2] + game.levelObjects.bodyX1[mi]),
                                            (game.levelObjects.data[mi][3] + step), (game.levelObjects.data[mi][2] + game.levelObjects.bodyX2[mi]),
                                            (game.levelObjects.data[mi][3] + step))) {
                                blocked = 1;
                                break;
                            }
                        }
                        if (blocked != 0) {
                            game.levelObjects.attackWhenReady(mi);
                        } else {
                            game.levelObjects.turnAround(mi);
                        }
                    }
                }
            } else if (game.levelObjects.data[mi][16] == 2) {
                if (((BaseScreen) game).getAnimTimer((50 + mi)) >= 60) {
                    if (game.randomRange(1, 2) == 1) {
                        game.levelObjects.startAttack(mi);
                    } else {
                        // For facing 2 the probe also adds the body y offsets, and it tests
                        // anything only while column 0 is 0. With any other column 0 value,
                        // blocked stays 0 and turnAround is chosen.
                        int blocked = 0;
                        for (int step = 0; step <= 24; step += (game.stepScale >> 1)) {
                            if (game.levelObjects.data[mi][0] == 0) {
                                if (game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.bodyX1[mi]),
                                        (game.levelObjects.data[mi][3] - step + game.levelObjects.bodyY1[mi]))
                                        || game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.bodyX2[mi]),
                                                (game.levelObjects.data[mi][3] - step + game.levelObjects.bodyY2[mi]))
                                        || game.levelObjects.isSegmentBlocked((game.levelObjects.data[mi][2] + game.levelObjects.bodyX1[mi]),
                                                (game.levelObjects.data[mi][3] - step + game.levelObjects.bodyY1[mi]),
                                                (game.levelObjects.data[mi][2] + game.levelObjects.bodyX2[mi]),
                                                (game.levelObjects.data[mi][3] - step + game.levelObjects.bodyY2[mi]))) {
                                    blocked = 1;
                                    break;
                                }
                            }
                        }
                        if (blocked != 0) {
                            game.levelObjects.attackWhenReady(mi);
                        } else {
                            game.levelObjects.turnAround(mi);
                        }
                    }
                }
            } else if (game.levelObjects.data[mi][16] == 3) {
                // Facing 3 moves the monster 17 units toward larger x before startAttack or before
                // turnAround, but not before attackWhenReady.
                if (((BaseScreen) game).getAnimTimer((50 + mi)) >= 60) {
                    if (game.randomRange(1, 2) == 1) {
                        game.levelObjects.data[mi][2] += 17;
                        game.levelObjects.startAttack(mi);
                    } else {
                        int blocked = 0;
                        // This probe adds the body x offsets to step, whereas state 5's facing-3
                        // probe uses the bare x.
                        for (int step = 0; step <= 24; step += (game.stepScale >> 1)) {
                            if (game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + step + game.levelObjects.bodyX1[mi]), (game.levelObjects.data[mi][3] + game.levelObjects.bodyY1[mi]))
                                    || game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + step + game.levelObjects.bodyX2[mi]),
                                            (game.levelObjects.data[mi][3] + game.levelObjects.bodyY2[mi]))
                                    || game.levelObjects.isSegmentBlocked((game.levelObjects.data[mi][2] + step + game.levelObjects.bodyX1[mi]),
                                            (game.levelObjects.data[mi][3] + game.levelObjects.bodyY1[mi]),
                                            (game.levelObjects.data[mi][2] + step + game.levelObjects.bodyX2[mi]),
                                            (game.levelObjects.data[mi][3] + game.levelObjects.bodyY2[mi]))) {
                                blocked = 1;
                                break;
                            }
                        }
                        if (blocked != 0) {
                            game.levelObjects.attackWhenReady(mi);
                        } else {
                            game.levelObjects.data[mi][2] += 17;
                            game.levelObjects.turnAround(mi);
                        }
                    }
                }
            } else if (game.levelObjects.data[mi][16] == 1) {
                // Facing 1 probes toward smaller x from the bare monster x, matching state 5.
                if (((BaseScreen) game).getAnimTimer((50 + mi)) >= 60) {
                    if (game.randomRange(1, 2) == 1) {
                        game.levelObjects.startAttack(mi);
                    } else {
                        int blocked = 0;
                        for (int step = 0; step <= 24; step += (game.stepScale >> 1)) {
                            if (game.levelObjects.isWallAt((game.levelObjects.data[mi][2] - step), (game.levelObjects.data[mi][3] + game.levelObjects.bodyY1[mi]))
                                    || game.levelObjects.isWallAt((game.levelObjects.data[mi][2] - step),
                                            (game.levelObjects.data[mi][3] + game.levelObjects.bodyY2[mi]))
                                    || game.levelObjects.isSegmentBlocked((game.levelObjects.data[mi][2] - step),
                                            (game.levelObjects.data[mi][3] + game.levelObjects.bodyY1[mi]),
                                            (game.levelObjects.data[mi][2] - step),
                                            (game.levelObjects.data[mi][3] + game.levelObjects.bodyY2[mi]))) {
                                blocked = 1;
                                break;
                            }
                        }
                        if (blocked != 0) {
                            game.levelObjects.attackWhenReady(mi);
                        } else {
                            game.levelObjects.turnAround(mi);
                        }
                    }
                }
            }
            break;
        // States 12 to 23 hand the whole step to the levelObjects updaters in pairs, with 20 to 23
        // all going to updateFinal. The wall push-back after the switch still applies to them.
        case 12:
        case 13:
            game.levelObjects.updateTypeA(mi);
            break;
        case 14:
        case 15:
            game.levelObjects.updateTypeB(mi);
            break;
        case 16:
        case 17:
            game.levelObjects.updateTypeC(mi);
            break;
        case 18:
        case 19:
            game.levelObjects.updateTypeD(mi);
            break;
        case 20:
        case 21:
        case 22:
        case 23:
            game.levelObjects.updateFinal(mi);
            break;
        // When column 23 is not 99 and modeFlag is 1, column 4 holds 27 on entry, so the state
        // checks pass and column 36 alone decides. A negative value restarts state 27 with frame
        // 36 plus facing plus bias after the cooldown; otherwise idleWander runs after the
        // cooldown. Any other modeFlag also leads to idleWander after the cooldown.
        case 27:
            if (game.levelObjects.data[mi][23] != 99) {
                if (game.modeFlag == 1) {
                    if (game.levelObjects.data[mi][36] < 0 && game.levelObjects.data[mi][4] != 8 && game.levelObjects.data[mi][4] != 0 && game.levelObjects.data[mi][4] != 32) {
                        if (((BaseScreen) game).getAnimTimer((50 + mi)) >= (game.levelObjects.getCooldown(mi))) {
                            game.levelObjects.setState(mi, 27);
                            int frame = 36 + game.levelObjects.data[mi][16] + game.levelObjects.getFrameBias(mi);
                            ((BaseScreen) game).setSprite((50 + mi), game.levelObjects.getSpriteId(mi), frame);
                        }
                    } else if (((BaseScreen) game).getAnimTimer((50 + mi)) >= (game.levelObjects.getCooldown(mi))) {
                        game.levelObjects.idleWander(mi);
                    }
                } else if (((BaseScreen) game).getAnimTimer((50 + mi)) >= (game.levelObjects.getCooldown(mi))) {
                    game.levelObjects.idleWander(mi);
                }
            } else {
                // Column 23 equal to 99 restarts state 27 and its sprite on every call, without
                // waiting for the cooldown.
                game.levelObjects.setState(mi, 27);
                int frame = 36 + game.levelObjects.data[mi][16] + game.levelObjects.getFrameBias(mi);
                ((BaseScreen) game).setSprite((50 + mi), game.levelObjects.getSpriteId(mi), frame);
            }
            break;
        // In state 30, column 1 is a row index into spriteTable. That entry is moved by the shift
        // values shifted left 8, the same scale as the positions given to setSpriteTarget.
        case 30:
            game.spriteTable[game.levelObjects.data[mi][1]][2] += (((BaseScreen) game).getDeltaX(0) << 8);
            game.spriteTable[game.levelObjects.data[mi][1]][3] += (((BaseScreen) game).getDeltaY(0) << 8);
            // lastFrame works as a 0 to 15 counter here. Column 5 drops by 1 whenever the counter
            // is even before its increment, so it falls once every second call. Example: column 5
            // at 3 with the counter at 0 drops on counters 0, 2 and 4, reaching 0 on the fifth
            // call.
            if (game.levelObjects.lastFrame[mi] % 2 == 0 && game.levelObjects.data[mi][5] > 0) {
                game.levelObjects.data[mi][5]--;
            }
            game.levelObjects.lastFrame[mi]++;
            // After 15 the counter wraps to 0. Eight of its sixteen values are even, so the
            // every-second-call pattern carries across the wrap.
            if (game.levelObjects.lastFrame[mi] > 15) {
                game.levelObjects.lastFrame[mi] = 0;
            }

            // After the cooldown, a column 5 at or below 0 returns the monster to state 0, clears
            // idleTimer and column 1, and sets frame 20 plus facing plus bias. A positive column 5
            // calls idleWander instead.
            if (((BaseScreen) game).getAnimTimer((50 + mi)) >= (game.levelObjects.getCooldown(mi))) {
                if (game.levelObjects.data[mi][5] <= 0) {
                    game.levelObjects.setState(mi, 0);
                    game.idleTimer = 0;
                    int frame = 20 + game.levelObjects.data[mi][16] + game.levelObjects.getFrameBias(mi);
                    ((BaseScreen) game).setSprite((50 + mi), game.levelObjects.getSpriteId(mi), frame);
                    game.levelObjects.data[mi][1] = 0;
                } else {
                    game.levelObjects.idleWander(mi);
                }
            }
            break;
        default:
            break;
        }

        // Wall push-back uses the state as it stands after the switch, so a monster that just
        // changed state is checked under its new state. States 4, 6, 7 and 9 test the hit points,
        // and a blocked test subtracts one more getDeltaX(0) and getDeltaY(0) on top of any
        // back-off already done in the switch.
        if ((game.levelObjects.data[mi][4] == 4 || game.levelObjects.data[mi][4] == 7
                || game.levelObjects.data[mi][4] == 6 || game.levelObjects.data[mi][4] == 9)
                && (game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.hitX1[mi]), (game.levelObjects.data[mi][3] + game.levelObjects.hitY1[mi]))
                        || game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.hitX2[mi]), (game.levelObjects.data[mi][3] + game.levelObjects.hitY2[mi]))
                        || game.levelObjects.isSegmentBlocked((game.levelObjects.data[mi][2] + game.levelObjects.hitX1[mi]),
                                (game.levelObjects.data[mi][3] + game.levelObjects.hitY1[mi]), (game.levelObjects.data[mi][2] + game.levelObjects.hitX2[mi]),
                                (game.levelObjects.data[mi][3] + game.levelObjects.hitY2[mi])))) {
            game.levelObjects.data[mi][2] -= ((BaseScreen) game).getDeltaX(0);
            game.levelObjects.data[mi][3] -= ((BaseScreen) game).getDeltaY(0);
        }

        // States 20 to 23, and in the next block 12 to 19, test the body points instead of the hit
        // points, with the same single subtraction.
        if ((game.levelObjects.data[mi][4] == 20 || game.levelObjects.data[mi][4] == 21
                || game.levelObjects.data[mi][4] == 22 || game.levelObjects.data[mi][4] == 23)
                && (game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.bodyX1[mi]), (game.levelObjects.data[mi][3] + game.levelObjects.bodyY1[mi]))
                        || game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.bodyX2[mi]), (game.levelObjects.data[mi][3] + game.levelObjects.bodyY2[mi]))
                        || game.levelObjects.isSegmentBlocked((game.levelObjects.data[mi][2] + game.levelObjects.bodyX1[mi]),
                                (game.levelObjects.data[mi][3] + game.levelObjects.bodyY1[mi]), (game.levelObjects.data[mi][2] + game.levelObjects.bodyX2[mi]),
                                (game.levelObjects.data[mi][3] + game.levelObjects.bodyY2[mi])))) {
            game.levelObjects.data[mi][2] -= ((BaseScreen) game).getDeltaX(0);
            game.levelObjects.data[mi][3] -= ((BaseScreen) game).getDeltaY(0);
        }

        if (game.levelObjects.data[mi][4] >= 12 && game.levelObjects.data[mi][4] <= 19
                && (game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.bodyX1[mi]), (game.levelObjects.data[mi][3] + game.levelObjects.bodyY1[mi]))
                        || game.levelObjects.isWallAt((game.levelObjects.data[mi][2] + game.levelObjects.bodyX2[mi]), (game.levelObjects.data[mi][3] + game.levelObjects.bodyY2[mi]))
                        || game.levelObjects.isSegmentBlocked((game.levelObjects.data[mi][2] + game.levelObjects.bodyX1[mi]),
                                (game.levelObjects.data[mi][3] + game.levelObjects.bodyY1[mi]), (game.levelObjects.data[mi][2] + game.levelObjects.bodyX2[mi]),
                                (game.levelObjects.data[mi][3] + game.levelObjects.bodyY2[mi])))) {
            game.levelObjects.data[mi][2] -= ((BaseScreen) game).getDeltaX(0);
            game.levelObjects.data[mi][3] -= ((BaseScreen) game).getDeltaY(0);
        }

        // A state 32 row returns here, before any drawing. It also skipped the shift, the
        // preparation calls and every switch case, so each call only sets its timer.
        if (game.levelObjects.data[mi][4] == 32) {
            return;
        }
        // State 0 is drawn in one of two ways. When columns 7, 8 and 9 all read -1 and distanceSq
        // is 276 or more, column 1 counts calls: queueEffect is issued only on the even counts 2
        // to 20, ten draws in all, and count 21 moves the row to state 32. Otherwise
        // queueSpriteDraw is issued on every call and the count keeps its value.
        if (game.levelObjects.data[mi][4] == 0) {
            if (game.levelObjects.data[mi][7] == -1 && game.levelObjects.data[mi][8] == -1
                    && game.levelObjects.data[mi][9] == -1
                    && game.levelObjects.distanceSq(game.levelObjects.data[mi][2],
                            game.levelObjects.data[mi][3], (game.playerXFixed >> 8),
                            (game.playerYFixed >> 8)) >= 276L) {
                game.levelObjects.data[mi][1]++;
                if (game.levelObjects.data[mi][1] <= 20) {
                    if (game.levelObjects.data[mi][1] % 2 == 0) {
                        game.queueEffect(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3],
                                3, 50 + mi, 0, 0, 1);
                    }
                } else {
                    game.levelObjects.setState(mi, 32);
                }

            } else {
                game.queueSpriteDraw(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3],
                        3, 50 + mi, 0, 0, 1);
            }

        } else {
            // Every other state that reaches this point issues queueEffect for slot 50 + mi at the
            // monster position on every call.
            game.queueEffect(game.levelObjects.data[mi][2], game.levelObjects.data[mi][3], 3,
                    50 + mi, 0, 0, 1);
        }
    }
}
