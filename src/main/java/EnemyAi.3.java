// Enemy AI: update logic for the movement states 16 to 19, and the helpers that turn an enemy
// toward the player or send it back from its idle state.
public final class EnemyAi implements ProbabilityTable, Updatable, SpriteData, OffsetTable, Updatable2 {

    public GameScreen game;
    public byte[] animIds;
    public byte[] animFrames;
    public byte[] animFrames2;
    public byte[] animDelays;
    public byte[] frameCount;
    public byte[] animData;
    public byte[] attackTimers;
    public byte[] attackLeftX;
    public byte[] attackRightX;
    public byte[] frameE;
    public byte[] aimBuf;
    public byte[] effectData;
    public byte[] frameH;
    public byte mode = 0;
    public static short[][] directionTable;
    public short[][] entities;

    private void updateStates16And17(int index) {
        switch (entities[index][4]) {
            case 16:
                {
                    int stepBlocked = 0;
                    int blocked = 0;
                    // The collision and undo block is skipped when slot 11 is 7, so those entities
                    // never roll back a step here. States 18 and 19 run the same test with no such
                    // exception.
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
                            entities[index][2] -= ((Canvas) game).deltaX(0);
                            entities[index][3] -= ((Canvas) game).deltaY(0);
                            // playerX and playerY are shifted right by 8 to turn them into the
                            // same pixel units as entities[index][2] and [3]. The check only goes
                            // ahead when the enemy is within 232 of the player after its step has
                            // been undone.
                            if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                                // Order matters here. Shooting comes before placeUnit for types 1
                                // to 7, and placeUnit comes before updateDirection for type 0. A
                                // type 1 to 7 entity never reaches the canAttack branch.
                                if (canShoot(index) && !collidesWithEntity(index)) {
                                    int dx = (game.playerX >> 8) - entities[index][2];
                                    int dy = (game.playerY >> 8) - entities[index][3];
                                    // dx + entities[index][2] equals playerX >> 8, so slots 24 and
                                    // 25 hold the player's pixel position as the target. The cast
                                    // to short keeps only the low 16 bits.
                                    entities[index][24] = (short) (dx + entities[index][2]);
                                    entities[index][25] = (short) (dy + entities[index][3]);
                                    setStep(index, 4);
                                    ((Canvas) game).playAnimation(75 + index, delayFor(index), 4 + entities[index][16] + zero());
                                    return;
                                }
                                // Slot 0 works as a type code in this method. 0, 1 to 7 and 8 each
                                // get their own handling.
                                if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                                    entities[index][10] = 0;
                                    placeUnit(index);
                                    return;
                                }
                                if (canAttack(index) && entities[index][0] == 0) {
                                    updateDirection(index);
                                    return;
                                }
                                // Facing 3 goes with animation 19 and facing 1 with animation 17.
                                // facePlayer uses the same pairs.
                                entities[index][16] = 3;
                                entities[index][10] = 0;
                                setStep(index, 3);
                                ((Canvas) game).playAnimation(75 + index, delayFor(index), 19 + zero());
                                return;
                            }
                        }
                        // A break here drops to facePlayer after the switch, so a type 1 to 7
                        // entity that overlaps the player turns toward it instead of rolling a new
                        // move.
                        if (entities[index][0] >= 1 && entities[index][0] <= 7 && overlapsPlayer(index)) {
                            break;
                        }
                    }
                    // This runs only while the animation timer is still below speedFor. Once the
                    // timer reaches that value, the block at the timer check below handles slot 11
                    // == 7 instead.
                    if (entities[index][11] == 7 && entities[index][2] >= directionTable[entities[index][17]][0]
                            && ((Canvas) game).getTimer(75 + index) < speedFor(index)) {
                        // The facing is only recomputed when the enemy cannot take a clear shot or
                        // is not already facing 0. Otherwise the current facing is kept.
                        if (!canShoot(index) || collidesWithEntity(index) || entities[index][16] != 0) {
                            // The angle is measured from a point 16 to the left of the player.
                            // Each 90-degree band gives a facing: (45,135] gives 0, (135,225]
                            // gives 3, (225,315] gives 2, and (315,360] or (0,45] gives 1. An
                            // angle of exactly 0 matches no band, so slot 16 keeps its old value.
                            entities[index][6] = (short) GameScreen.getAngle((game.playerX >> 8) - 16, game.playerY >> 8, entities[index][2], entities[index][3], 1);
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
                        // Subtracting and re-adding the enemy's x cancels out, so slot 24 ends up
                        // holding the player's x in pixels (playerX >> 8). The same holds for slot
                        // 25 on the next line, with y.
                        entities[index][24] = (short) ((game.playerX >> 8) - entities[index][2] + entities[index][2]);
                        entities[index][25] = (short) ((game.playerY >> 8) - entities[index][3] + entities[index][3]);
                        entities[index][1] = 0;
                    }
                    // The timer has reached speedFor(index), so the current move is finished and a
                    // new one is picked.
                    if (((Canvas) game).getTimer(75 + index) >= speedFor(index)) {
                        if (entities[index][11] == 7) {
                            entities[index][6] = (short) GameScreen.getAngle((game.playerX >> 8) - 16, game.playerY >> 8, entities[index][2], entities[index][3], 1);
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
                        byte action;
                        // randomRange(1, 2) gives 1 or 2. A result of 1 picks a new move, and 2
                        // goes straight to the fallback below. Which move comes out depends on
                        // randomRange, so a change to its range changes the odds.
                        if ((action = game.randomRange(1, 2)) == 1) {
                            byte variant;
                            if ((variant = game.randomRange(1, 3)) == 1) {
                                setStep(index, 16);
                                int anim = 8 + zero();
                                ((Canvas) game).playAnimation(75 + index, delayFor(index), anim);
                            } else if (variant == 2) {
                                setStep(index, 17);
                                int anim = 9 + zero();
                                ((Canvas) game).playAnimation(75 + index, delayFor(index), anim);
                            } else if (variant == 3) {
                                // Probe the path below for obstacles before moving
                                for (int cX = 0; cX <= 24; cX += game.tileBits >> 1) {
                                    if (isBlocked(entities[index][2] + attackLeftX[index], entities[index][3] + cX)
                                            || isBlocked(entities[index][2] + attackRightX[index], entities[index][3] + cX)
                                            || hitsSolid(entities[index][2] + attackLeftX[index], entities[index][3] + cX,
                                                    entities[index][2] + attackRightX[index], entities[index][3] + cX)) {
                                        // The enemy's position is rolled back by one frame's delta
                                        // as well as the move being dropped.
                                        entities[index][2] -= ((Canvas) game).deltaX(0);
                                        entities[index][3] -= ((Canvas) game).deltaY(0);
                                        stepBlocked = 1;
                                        break;
                                    }
                                }
                                if (stepBlocked != 0) {
                                    // A blocked probe turns action into 2, so the fallback below
                                    // runs in the same call.
                                    action = 2;
                                } else {
                                    setStep(index, 22);
                                    int anim = 24 + zero();
                                    ((Canvas) game).playAnimation(75 + index, delayFor(index), anim);
                                }
                            }
                        }
                        // In the fallback, an enemy with a clear shot resets to idle, and any
                        // other enemy turns to face the player. When variant 3 is not blocked,
                        // action stays 1 and the method just returns.
                        if (action == 2) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                resetIdleState(index);
                                return;
                            }
                            facePlayer(index);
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
                            entities[index][2] -= ((Canvas) game).deltaX(0);
                            entities[index][3] -= ((Canvas) game).deltaY(0);
                            if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                                if (canShoot(index) && !collidesWithEntity(index)) {
                                    int dx = (game.playerX >> 8) - entities[index][2];
                                    int dy = (game.playerY >> 8) - entities[index][3];
                                    entities[index][24] = (short) (dx + entities[index][2]);
                                    entities[index][25] = (short) (dy + entities[index][3]);
                                    setStep(index, 4);
                                    ((Canvas) game).playAnimation(75 + index, delayFor(index), 4 + entities[index][16] + zero());
                                    return;
                                }
                                if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                                    entities[index][10] = 0;
                                    placeUnit(index);
                                    return;
                                }
                                if (canAttack(index) && entities[index][0] == 0) {
                                    updateDirection(index);
                                    return;
                                }
                                entities[index][16] = 1;
                                entities[index][10] = 0;
                                setStep(index, 3);
                                ((Canvas) game).playAnimation(75 + index, delayFor(index), 17 + zero());
                                return;
                            }
                        }
                        if (entities[index][0] >= 1 && entities[index][0] <= 7 && overlapsPlayer(index)) {
                            break;
                        }
                    }
                    if (entities[index][11] == 7) {
                        // For slot 11 == 7 in state 17, overlapping the player or reaching 160
                        // left of the table x switches back to state 16 with animation 44. Both
                        // checks can fire in the same call.
                        if (overlapsPlayer(index)) {
                            setStep(index, 16);
                            ((Canvas) game).playAnimation(75 + index, delayFor(index), 44 + zero());
                        }
                        // directionTable is indexed by slot 17, so slot 17 must be a valid row of
                        // that table. The left limit is column 0 minus 160, and state 16 turns
                        // back at column 0 itself.
                        if (entities[index][2] <= directionTable[entities[index][17]][0] - 160
                                && ((Canvas) game).getTimer(75 + index) < speedFor(index)) {
                            setStep(index, 16);
                            ((Canvas) game).playAnimation(75 + index, delayFor(index), 44 + zero());
                        }
                    }
                    if (((Canvas) game).getTimer(75 + index) >= speedFor(index)) {
                        if (entities[index][11] == 7) {
                            setStep(index, 16);
                            ((Canvas) game).playAnimation(75 + index, delayFor(index), 44 + zero());
                            return;
                        }
                        byte action;
                        if ((action = game.randomRange(1, 2)) == 1) {
                            byte variant;
                            if ((variant = game.randomRange(1, 3)) == 1) {
                                setStep(index, 16);
                                int anim = 8 + zero();
                                ((Canvas) game).playAnimation(75 + index, delayFor(index), anim);
                            } else if (variant == 2) {
                                setStep(index, 17);
                                int anim = 9 + zero();
                                ((Canvas) game).playAnimation(75 + index, delayFor(index), anim);
                            } else if (variant == 3) {
                                // Probe the path below for obstacles before moving
                                for (int cX = 0; cX <= 24; cX += game.tileBits >> 1) {
                                    if (isBlocked(entities[index][2] + attackLeftX[index], entities[index][3] + cX)
                                            || isBlocked(entities[index][2] + attackRightX[index], entities[index][3] + cX)
                                            || hitsSolid(entities[index][2] + attackLeftX[index], entities[index][3] + cX,
                                                    entities[index][2] + attackRightX[index], entities[index][3] + cX)) {
                                        entities[index][2] -= ((Canvas) game).deltaX(0);
                                        entities[index][3] -= ((Canvas) game).deltaY(0);
                                        stepBlocked = 1;
                                        break;
                                    }
                                }
                                if (stepBlocked != 0) {
                                    action = 2;
                                } else {
                                    setStep(index, 22);
                                    int anim = 24 + zero();
                                    ((Canvas) game).playAnimation(75 + index, delayFor(index), anim);
                                }
                            }
                        }
                        if (action == 2) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                resetIdleState(index);
                                return;
                            }
                            // State 17 uses break where state 16 calls facePlayer directly. Both
                            // end in facePlayer.
                            break;
                        }
                    }
                    return;
                }
            default:
                return;
        }
        facePlayer(index);
    }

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
                        entities[index][2] -= ((Canvas) game).deltaX(0);
                        entities[index][3] -= ((Canvas) game).deltaY(0);
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                // State 18 differs from the other states here. When a type 0 enemy
                                // can both shoot and attack, it updates its direction before
                                // aiming the shot.
                                if (canAttack(index) && entities[index][0] == 0) {
                                    updateDirection(index);
                                    return;
                                }
                                int dx = (game.playerX >> 8) - entities[index][2];
                                int dy = (game.playerY >> 8) - entities[index][3];
                                entities[index][24] = (short) (dx + entities[index][2]);
                                entities[index][25] = (short) (dy + entities[index][3]);
                                setStep(index, 4);
                                ((Canvas) game).playAnimation(75 + index, delayFor(index), 4 + entities[index][16] + zero());
                                return;
                            }
                            if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                                entities[index][10] = 0;
                                placeUnit(index);
                                return;
                            }
                            if (canAttack(index) && entities[index][0] == 0) {
                                updateDirection(index);
                                return;
                            }
                            entities[index][16] = 3;
                            entities[index][10] = 0;
                            setStep(index, 3);
                            ((Canvas) game).playAnimation(75 + index, delayFor(index), 19 + zero());
                            return;
                        }
                    }
                    if (entities[index][0] >= 1 && entities[index][0] <= 7 && overlapsPlayer(index)) {
                        break;
                    }
                    if (((Canvas) game).getTimer(75 + index) >= speedFor(index)) {
                        byte action;
                        if ((action = game.randomRange(1, 2)) == 1) {
                            byte variant;
                            if ((variant = game.randomRange(1, 3)) == 1) {
                                setStep(index, 18);
                                int anim = 12 + zero();
                                ((Canvas) game).playAnimation(75 + index, delayFor(index), anim);
                            } else if (variant == 2) {
                                setStep(index, 19);
                                int anim = 13 + zero();
                                ((Canvas) game).playAnimation(75 + index, delayFor(index), anim);
                            } else if (variant == 3) {
                                // Probe the path above for obstacles before moving
                                for (int cX = 0; cX <= 24; cX += game.tileBits >> 1) {
                                    // Which row of the offset table is used depends on the type:
                                    // leftOffsets for type 0, rightOffsets for type 8 and
                                    // topOffsets for types 1 to 7. Any other type skips the probe
                                    // entirely and always counts as unblocked.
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
                                        entities[index][2] -= ((Canvas) game).deltaX(0);
                                        entities[index][3] -= ((Canvas) game).deltaY(0);
                                        stepBlocked = 1;
                                        break;
                                    }
                                }
                                if (stepBlocked != 0) {
                                    action = 2;
                                } else {
                                    // States 18 and 19 both go to step 23 with animation 26, the
                                    // same way 16 and 17 both go to step 22 with animation 24.
                                    setStep(index, 23);
                                    int anim = 26 + zero();
                                    ((Canvas) game).playAnimation(75 + index, delayFor(index), anim);
                                }
                            }
                        }
                        if (action == 2) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                resetIdleState(index);
                                return;
                            }
                            facePlayer(index);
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
                        entities[index][2] -= ((Canvas) game).deltaX(0);
                        entities[index][3] -= ((Canvas) game).deltaY(0);
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                int dx = (game.playerX >> 8) - entities[index][2];
                                int dy = (game.playerY >> 8) - entities[index][3];
                                entities[index][24] = (short) (dx + entities[index][2]);
                                entities[index][25] = (short) (dy + entities[index][3]);
                                setStep(index, 4);
                                ((Canvas) game).playAnimation(75 + index, delayFor(index), 4 + entities[index][16] + zero());
                                return;
                            }
                            if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                                entities[index][10] = 0;
                                placeUnit(index);
                                return;
                            }
                            if (canAttack(index) && entities[index][0] == 0) {
                                updateDirection(index);
                                return;
                            }
                            entities[index][16] = 1;
                            entities[index][10] = 0;
                            setStep(index, 3);
                            ((Canvas) game).playAnimation(75 + index, delayFor(index), 17 + zero());
                            return;
                        }
                    }
                    if (entities[index][0] >= 1 && entities[index][0] <= 7 && overlapsPlayer(index)) {
                        break;
                    }
                    if (((Canvas) game).getTimer(75 + index) >= speedFor(index)) {
                        byte action;
                        if ((action = game.randomRange(1, 2)) == 1) {
                            byte variant;
                            if ((variant = game.randomRange(1, 3)) == 1) {
                                setStep(index, 18);
                                int anim = 12 + zero();
                                ((Canvas) game).playAnimation(75 + index, delayFor(index), anim);
                            } else if (variant == 2) {
                                setStep(index, 19);
                                int anim = 13 + zero();
                                ((Canvas) game).playAnimation(75 + index, delayFor(index), anim);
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
                                        entities[index][2] -= ((Canvas) game).deltaX(0);
                                        entities[index][3] -= ((Canvas) game).deltaY(0);
                                        stepBlocked = 1;
                                        break;
                                    }
                                }
                                if (stepBlocked != 0) {
                                    action = 2;
                                } else {
                                    setStep(index, 23);
                                    int anim = 26 + zero();
                                    ((Canvas) game).playAnimation(75 + index, delayFor(index), anim);
                                }
                            }
                        }
                        if (action == 2) {
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                resetIdleState(index);
                                return;
                            }
                            break;
                        }
                    }
                    return;
                }
            default:
                return;
        }
        facePlayer(index);
    }

    // Targets the player's position and turns to the axis the enemy is not facing along
    private void facePlayer(int index) {
        int dx = (game.playerX >> 8) - entities[index][2];
        int dy = (game.playerY >> 8) - entities[index][3];
        entities[index][24] = (short) (dx + entities[index][2]);
        entities[index][25] = (short) (dy + entities[index][3]);
        setStep(index, 4);
        if (entities[index][16] != 3 && entities[index][16] != 1) {
            if (entities[index][16] == 0 || entities[index][16] == 2) {
                if (game.playerX >> 8 < entities[index][2]) {
                    entities[index][16] = 3;
                    ((Canvas) game).playAnimation(75 + index, delayFor(index), 19 + zero());
                    return;
                }
                if (game.playerX >> 8 >= entities[index][2]) {
                    entities[index][16] = 1;
                    ((Canvas) game).playAnimation(75 + index, delayFor(index), 17 + zero());
                }
            }
        } else {
            if (game.playerY >> 8 < entities[index][3]) {
                entities[index][16] = 0;
                ((Canvas) game).playAnimation(75 + index, delayFor(index), 16 + zero());
                return;
            }
            if (game.playerY >> 8 >= entities[index][3]) {
                entities[index][16] = 2;
                ((Canvas) game).playAnimation(75 + index, delayFor(index), 18 + zero());
                return;
            }
        }
    }

    /**
     * Slot 1 is cleared first. Types 1 to 8 that are on screen aim at the player; types 1 to 7 go
     * through handleArrival and type 8 goes to step 28. Off-screen types and type 0 replay the
     * idle animation for their facing and go to step 4. A negative type only has slot 1 cleared.
     */
    private void resetIdleState(int index) {
        entities[index][1] = 0;
        if (entities[index][0] > 0) {
            if (isOnScreen(index)) {
                if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                    handleArrival(index);
                } else if (entities[index][0] == 8) {
                    setStep(index, 28);
                }
                // The target is set to the player's pixel position for every on-screen type above
                // 0, including types 9 and up, which take neither branch above.
                entities[index][24] = (short) ((game.playerX >> 8) - entities[index][2] + entities[index][2]);
                entities[index][25] = (short) ((game.playerY >> 8) - entities[index][3] + entities[index][3]);
                entities[index][1] = 0;
            } else {
                ((Canvas) game).playAnimation(75 + index, delayFor(index), 16 + entities[index][16] + zero());
                setStep(index, 4);
            }
        }
        if (entities[index][0] == 0) {
            ((Canvas) game).playAnimation(75 + index, delayFor(index), 16 + entities[index][16] + zero());
            setStep(index, 4);
        }
    }
}
