/**
 * Runs one tick of behaviour for enemy units in four strafe states: 14 and 15 in
 * updateStrafeFacingA, 16 and 17 in updateStrafeFacingB, with any other state left untouched. Each
 * unit is one row of the shared attributes table, indexed by id, and the byte arrays hold that
 * unit's box offsets. A state first tests the body box and backs the unit off on contact; if
 * getDistance to the player is 524 or less, it then attacks, moves, picks a direction or goes
 * idle, and the tick ends. Otherwise, once the unit's animation slot 100 + id has counted
 * getSpeed(id) frames, a random roll picks another strafe, a probed retreat, or a retreat-or-face
 * fallback. In updateStrafeFacingB, units whose column 11 is 7 skip the roll and instead shuttle
 * along x against a frameTable bound.
 */
public class Enemy implements UnitTable, Collidable, LevelData, Animated, Resettable {
    /**
     * Every use here casts this to GameView, so at runtime it must be one. playerX and playerY are
     * shifted right by 8 to match unit coordinates; for example, 20480 becomes 80.
     */
    public GameEngine game;
    public boolean active;
    /**
     * These are indexed by unit id. The bodyBox values are corner offsets added to the unit's x
     * and y for the collision test. The attackBox values give the ends of the segment probed
     * before a retreat.
     */
    public byte[] animBase, attackBoxX1, attackBoxY12, attackBoxX2, attackBoxY2, bodyBoxX1, bodyBoxY1, bodyBoxX2, bodyBoxY2;
    /**
     * The row is chosen by attributes[id][17]. updateStrafeFacingB reads column 0 as an upper x
     * bound, and patrolling units travel between that bound minus 160 and the bound itself.
     */
    public static short[][] frameTable;
    /**
     * One row per unit id. Column 0 selects the branch taken after a collision, 2 and 3 are x and
     * y, 4 is the state switched on, and 6 holds an angle. Column 11 equal to 7 marks patrol
     * units, 16 is a facing from 0 to 3 that offsets frame numbers, 17 picks a frameTable row, and
     * 24 and 25 hold a target point.
     */
    public short[][] attributes;

    /**
     * Both cases share one layout. They differ in the idle facing and frame used on fallback (case
     * 14 uses facing 0 and frame 16, case 15 uses facing 2 and frame 18), in the local that stores
     * the chosen frame, and in log text. Both retreat into state 21.
     */
    public void updateStrafeFacingA(int id) {

        switch (attributes[id][4]) {
            case 14:
                boolean collidedWithObject = false;
                boolean cannotRetreat = false;
                // newFrame stays -1 unless a strafe or a clear retreat is chosen, so the log
                // further down prints -1 when the retreat probe was blocked.
                int newFrame = -1;
                int tempNewFrame = -1;

                // The body box is tested five ways: each corner against the map with isBlocked,
                // the segment between the corners with isLineBlocked, and each corner with
                // hitsOtherUnit, passing id along. Evaluation short-circuits, so the first true
                // result skips the remaining probes.
                if (isBlocked(attributes[id][2] + bodyBoxX1[id], attributes[id][3] + bodyBoxY1[id]) || isBlocked(attributes[id][2] + bodyBoxX2[id], attributes[id][3] + bodyBoxY2[id]) || isLineBlocked(attributes[id][2] + bodyBoxX1[id], attributes[id][3] + bodyBoxY1[id], attributes[id][2] + bodyBoxX2[id], attributes[id][3] + bodyBoxY2[id]) || hitsOtherUnit(attributes[id][2] + bodyBoxX1[id], attributes[id][3] + bodyBoxY1[id], id) || hitsOtherUnit(attributes[id][2] + bodyBoxX2[id], attributes[id][3] + bodyBoxY2[id], id)) {
                    collidedWithObject = true;
                }


                if (collidedWithObject == true) {
                    // Subtracts the move delta that GameView reports for index 0 from x and y,
                    // backing the unit off before any decision is made.
                    attributes[id][2] -= ((GameView) game).getMoveDeltaX(0);
                    attributes[id][3] -= ((GameView) game).getMoveDeltaY(0);
                    // A collision ends the tick only when the player is close (getDistance 524 or
                    // less). Farther away, the unit, already backed off, carries on to the checks
                    // below.
                    if (getDistance(attributes[id][2], attributes[id][3], game.playerX >> 8, game.playerY >> 8) <= 524) {
                        if (canAttack(id) == true && checkAttackHit(id) == false) {
                            game.log("fhgfhgfhfhfhgfhgfhfghf");
                            // offsetX plus x equals the player's x, so columns 24 and 25 end up
                            // holding the player's position. With the player at 80 and the unit at
                            // 30, offsetX is 50 and column 24 gets 80.
                            int offsetX = (game.playerX >> 8) - attributes[id][2];
                            int offsetY = (game.playerY >> 8) - attributes[id][3];
                            attributes[id][24] = (short) (offsetX + attributes[id][2]);
                            attributes[id][25] = (short) (offsetY + attributes[id][3]);
                            // The attack frame is 4 + facing + getOffsetBase(id), one frame per
                            // facing; facing 2 gives frame 6 plus the base.
                            setState(id, 4);
                            ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), 4 + attributes[id][16] + getOffsetBase(id));
                        } else {
                            // Column-0 values from 1 to 7 clear column 10 and call moveUnit. Value
                            // 0 with the player in range picks an attack direction. Anything else
                            // drops to idle state 3.
                            if (attributes[id][0] >= 1 && attributes[id][0] <= 7) {
                                attributes[id][10] = 0;
                                moveUnit(id);
                            } else if (isPlayerInRange(id) == true && attributes[id][0] == 0) {
                                game.log("sddddddddddddddddddd");
                                chooseAttackDirection(id);
                            } else {
                                // The idle frame is 16 + facing throughout: here facing 0 goes
                                // with frame 16, and the other cases pair facing 2 with 18, 3 with
                                // 19 and 1 with 17.
                                attributes[id][16] = 0;
                                attributes[id][10] = 0;
                                setState(id, 3);
                                ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), 16 + getOffsetBase(id));

                            }

                        }
                        // This break leaves the whole switch, so nothing else runs for this unit
                        // this tick.
                        break;

                    }

                }

                // A unit with column 0 from 1 to 7 that is attacking the player only turns toward
                // it, before any new action is rolled.
                if (attributes[id][0] >= 1 && attributes[id][0] <= 7 && isAttackingPlayer(id)) {
                    faceTarget(id);
                    game.log("here i hve a collision with jack 33333");
                    break;
                }

                // New decisions wait until slot 100 + id, the same slot setAnimation writes, has
                // counted getSpeed(id) frames. Before that the unit keeps its current strafe.
                if (((GameView) game).getFrameCount(100 + id) >= getSpeed(id)) {
                    // actionA of 1 rolls again among strafe 14, strafe 15 and a retreat. actionA
                    // of 2 goes straight to the retreat-or-face fallback.
                    byte actionA = game.getRandom(1, 2);

                    if (actionA == 1) {

                        byte actionB = game.getRandom(1, 3);
                        if (actionB == 1) {
                            // Re-entering state 14 or 15 restarts the walk animation, with frame
                            // 11 for state 14 and frame 10 for state 15.
                            setState(id, 14);
                            newFrame = 11 + getOffsetBase(id);
                            ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), newFrame);
                        } else if (actionB == 2) {
                            setState(id, 15);
                            newFrame = 10 + getOffsetBase(id);
                            ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), newFrame);
                        } else if (actionB == 3) {
                            // Probes to the unit's left at x minus 0 up to 24 in steps of tileSize
                            // >> 1; with tileSize 16 that is i = 0, 8, 16 and 24. tileSize must be
                            // at least 2 for i to advance.
                            for (int i = 0; i <= 24; i += game.tileSize >> 1) {
                                // Each probe tests the vertical segment at that x, from y +
                                // attackBoxY12 to y + attackBoxY2, at both ends and along the
                                // line. The first hit backs the unit off and stops the loop.
                                if (isBlocked(attributes[id][2] - i, attributes[id][3] + attackBoxY12[id]) || isBlocked(attributes[id][2] - i, attributes[id][3] + attackBoxY2[id]) || isLineBlocked(attributes[id][2] - i, attributes[id][3] + attackBoxY12[id], attributes[id][2] - i, attributes[id][3] + attackBoxY2[id])) {
                                    attributes[id][2] -= ((GameView) game).getMoveDeltaX(0);
                                    attributes[id][3] -= ((GameView) game).getMoveDeltaY(0);
                                    cannotRetreat = true;
                                    break;
                                }
                            }
                            if (cannotRetreat == true) {
                                // Reassigning actionA instead of using an else lets the following
                                // if (actionA == 2) run in the same tick. A blocked retreat
                                // therefore falls back to retreat(id) or faceTarget(id).
                                actionA = 2;
                            } else {
                                // With the strip clear, the unit enters retreat state 21 with
                                // frame 25 plus the base.
                                setState(id, 21);
                                newFrame = 25 + getOffsetBase(id);
                                ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), newFrame);
                            }
                        }
                        game.log(new StringBuffer().append("whichStrafeaction3 ").append(newFrame).toString());
                    }

                    if (actionA == 2) {
                        // retreat(id) runs only when canAttack is true and checkAttackHit is
                        // false; otherwise the unit turns toward the player.
                        if (canAttack(id) == true && checkAttackHit(id) == false) {
                            retreat(id);
                        } else {

                            faceTarget(id);
                        }
                    }
                }
                break;
            // Same flow as case 14 with its own flags. newFrame and tempNewFrame come from case
            // 14's scope and are reset to -1 here, and the walk frames below go into tempNewFrame.
            case 15:
                boolean collidedWithObject1 = false;
                boolean cannotRetreat1 = false;

                newFrame = -1;
                tempNewFrame = -1;
                // Same five-probe body test as in case 14.
                if (isBlocked(attributes[id][2] + bodyBoxX1[id], attributes[id][3] + bodyBoxY1[id]) || isBlocked(attributes[id][2] + bodyBoxX2[id], attributes[id][3] + bodyBoxY2[id]) || isLineBlocked(attributes[id][2] + bodyBoxX1[id], attributes[id][3] + bodyBoxY1[id], attributes[id][2] + bodyBoxX2[id], attributes[id][3] + bodyBoxY2[id]) || hitsOtherUnit(attributes[id][2] + bodyBoxX1[id], attributes[id][3] + bodyBoxY1[id], id) || hitsOtherUnit(attributes[id][2] + bodyBoxX2[id], attributes[id][3] + bodyBoxY2[id], id)) {
                    collidedWithObject1 = true;
                }


                // Backs off and decides exactly as in case 14.
                if (collidedWithObject1 == true) {
                    attributes[id][2] -= ((GameView) game).getMoveDeltaX(0);
                    attributes[id][3] -= ((GameView) game).getMoveDeltaY(0);
                    if (getDistance(attributes[id][2], attributes[id][3], game.playerX >> 8, game.playerY >> 8) <= 524) {
                        if (canAttack(id) == true && checkAttackHit(id) == false) {
                            game.log("55555555555555555555555555555555555555555");
                            int offsetX = (game.playerX >> 8) - attributes[id][2];
                            int offsetY = (game.playerY >> 8) - attributes[id][3];
                            attributes[id][24] = (short) (offsetX + attributes[id][2]);
                            attributes[id][25] = (short) (offsetY + attributes[id][3]);
                            setState(id, 4);
                            ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), 4 + attributes[id][16] + getOffsetBase(id));
                        } else {
                            if (attributes[id][0] >= 1 && attributes[id][0] <= 7) {
                                attributes[id][10] = 0;
                                moveUnit(id);
                            } else if (isPlayerInRange(id) == true && attributes[id][0] == 0) {
                                game.log("sddddddddddddddddddd");
                                chooseAttackDirection(id);
                            } else {
                                // The idle fallback for this state is facing 2 with frame 18.
                                attributes[id][16] = 2;
                                attributes[id][10] = 0;
                                setState(id, 3);
                                ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), 18 + getOffsetBase(id));

                            }

                        }
                        // Leaves the switch, ending the tick for this unit.
                        break;

                    }

                }

                if (attributes[id][0] >= 1 && attributes[id][0] <= 7 && isAttackingPlayer(id)) {
                    faceTarget(id);
                    game.log("here i hve a collision with jack 33333");
                    break;
                }

                // The decision gate and roll work as in case 14.
                if (((GameView) game).getFrameCount(100 + id) >= getSpeed(id)) {
                    byte actionA1 = game.getRandom(1, 2);

                    if (actionA1 == 1) {

                        byte actionB1 = game.getRandom(1, 3);
                        if (actionB1 == 1) {
                            setState(id, 14);
                            tempNewFrame = 11 + getOffsetBase(id);
                            ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), tempNewFrame);
                        } else if (actionB1 == 2) {
                            setState(id, 15);
                            tempNewFrame = 10 + getOffsetBase(id);
                            ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), tempNewFrame);
                        } else if (actionB1 == 3) {
                            // Same leftward strip probe as in case 14.
                            for (int i = 0; i <= 24; i += game.tileSize >> 1) {
                                if (isBlocked(attributes[id][2] - i, attributes[id][3] + attackBoxY12[id]) || isBlocked(attributes[id][2] - i, attributes[id][3] + attackBoxY2[id]) || isLineBlocked(attributes[id][2] - i, attributes[id][3] + attackBoxY12[id], attributes[id][2] - i, attributes[id][3] + attackBoxY2[id])) {
                                    attributes[id][2] -= ((GameView) game).getMoveDeltaX(0);
                                    attributes[id][3] -= ((GameView) game).getMoveDeltaY(0);
                                    cannotRetreat1 = true;
                                    break;
                                }
                            }
                            if (cannotRetreat1 == true) {
                                // Falls through to the fallback below in the same tick.
                                actionA1 = 2;
                            } else {
                                setState(id, 21);
                                tempNewFrame = 25 + getOffsetBase(id);
                                ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), tempNewFrame);
                            }
                        }
                        game.log(new StringBuffer().append("whichStrafeaction4 ").append(tempNewFrame).toString());
                    }

                    // Retreats only when the attack checks allow it; otherwise faces the player.
                    if (actionA1 == 2) {
                        if (canAttack(id) == true && checkAttackHit(id) == false) {
                            retreat(id);
                        } else {

                            faceTarget(id);
                        }
                    }
                }
                break;
        }
    }

    /**
     * For units whose column 11 is not 7, this follows updateStrafeFacingA's flow with idle
     * facings 3 and 1, walk frames 8 and 9, and retreat state 22 probed downward. For patrol units
     * (column 11 equal to 7), case 16 moves toward the frameTable bound and then enters state 28
     * aimed at the player, and case 17 moves back until it reaches the bound minus 160.
     */
    public void updateStrafeFacingB(int id) {

        switch (attributes[id][4]) {
            case 16:
                boolean collidedWithObject = false;
                boolean cannotRetreat = false;
                int newFrame = -1;
                int tempNewFrame = -1;

                // Patrol units skip collision handling and the attacking check entirely.
                if (attributes[id][11] != 7) {


                    if (isBlocked(attributes[id][2] + bodyBoxX1[id], attributes[id][3] + bodyBoxY1[id]) || isBlocked(attributes[id][2] + bodyBoxX2[id], attributes[id][3] + bodyBoxY2[id]) || isLineBlocked(attributes[id][2] + bodyBoxX1[id], attributes[id][3] + bodyBoxY1[id], attributes[id][2] + bodyBoxX2[id], attributes[id][3] + bodyBoxY2[id]) || hitsOtherUnit(attributes[id][2] + bodyBoxX1[id], attributes[id][3] + bodyBoxY1[id], id) || hitsOtherUnit(attributes[id][2] + bodyBoxX2[id], attributes[id][3] + bodyBoxY2[id], id)) {
                        collidedWithObject = true;
                    }


                    // Backs off and then decides as in updateStrafeFacingA.
                    if (collidedWithObject == true) {
                        game.log("i hve colided in facing up movein left to right");
                        attributes[id][2] -= ((GameView) game).getMoveDeltaX(0);
                        attributes[id][3] -= ((GameView) game).getMoveDeltaY(0);
                        if (getDistance(attributes[id][2], attributes[id][3], game.playerX >> 8, game.playerY >> 8) <= 524) {
                            if (canAttack(id) == true && checkAttackHit(id) == false) {
                                game.log("lllllllllllllllllllllllllllllllllllllllll");
                                int offsetX = (game.playerX >> 8) - attributes[id][2];
                                int offsetY = (game.playerY >> 8) - attributes[id][3];
                                attributes[id][24] = (short) (offsetX + attributes[id][2]);
                                attributes[id][25] = (short) (offsetY + attributes[id][3]);
                                setState(id, 4);
                                ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), 4 + attributes[id][16] + getOffsetBase(id));
                            } else {
                                if (attributes[id][0] >= 1 && attributes[id][0] <= 7) {
                                    attributes[id][10] = 0;
                                    moveUnit(id);
                                } else if (isPlayerInRange(id) == true && attributes[id][0] == 0) {
                                    game.log("sddddddddddddddddddd");
                                    chooseAttackDirection(id);
                                } else {
                                    // Facing 3 goes with idle frame 19.
                                    attributes[id][16] = 3;
                                    attributes[id][10] = 0;
                                    setState(id, 3);
                                    ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), 19 + getOffsetBase(id));

                                }
                            }
                            // Leaves the switch, ending this unit's tick.
                            break;

                        }

                    }

                    // Non-patrol units attacking the player only turn toward it.
                    if (attributes[id][0] >= 1 && attributes[id][0] <= 7 && isAttackingPlayer(id)) {
                        faceTarget(id);
                        game.log("here i hve a collision with jack 33333");
                        break;
                    }
                }

                // A patrol unit that reaches the bound before its slot has counted getSpeed(id)
                // frames switches to state 28 at once.
                if (attributes[id][11] == 7) {
                    // Column 0 of frameTable row attributes[id][17] is the upper x bound; an x at
                    // or past it counts as arrived.
                    if (attributes[id][2] >= frameTable[attributes[id][17]][0] && ((GameView) game).getFrameCount(100 + id) < getSpeed(id)) {
                    // With the attack checks passing and facing already 0, facing is kept.
                    // Otherwise facing is recomputed from the angle first. Both branches set the
                    // same target and clear column 1.
                    if (canAttack(id) == true && checkAttackHit(id) == false && attributes[id][16] == 0) {
                        setState(id, 28);
                        // (playerX >> 8) - x + x reduces to the player's x, so the target is the
                        // player's position cast to short.
                        attributes[id][24] = (short) ((game.playerX >> 8) - attributes[id][2] + attributes[id][2]);
                        attributes[id][25] = (short) ((game.playerY >> 8) - attributes[id][3] + attributes[id][3]);
                        attributes[id][1] = 0;
                    } else {
                        // The angle is measured from a point 16 to the left of the player to the
                        // unit, and is stored in column 6.
                        attributes[id][6] = (short) game.getAngle((game.playerX >> 8) - 16, game.playerY >> 8, attributes[id][2], attributes[id][3], 1);
                        // 45 - 135 = 0, 135 - 225 = 3 , 225 - 315 = 2, 315 0  - 45 =  1
                        if (attributes[id][6] <= 135 && attributes[id][6] > 45) {
                            // Worked case: an angle of 200 fails the first test, passes the second
                            // and gives facing 3. An angle of exactly 0, or above 360, matches no
                            // branch and leaves facing as it was.
                            attributes[id][16] = 0;
                        } else if (attributes[id][6] > 135 && attributes[id][6] <= 225) {
                            attributes[id][16] = 3;
                        } else if (attributes[id][6] > 225 && attributes[id][6] <= 315) {
                            attributes[id][16] = 2;
                        } else if ((attributes[id][6] > 315 && attributes[id][6] <= 360) || (attributes[id][6] > 0 && attributes[id][6] <= 45)) {
                            attributes[id][16] = 1;
                        }
                        // State 28 is entered with the player's position as the target.
                        setState(id, 28);
                        attributes[id][24] = (short) ((game.playerX >> 8) - attributes[id][2] + attributes[id][2]);
                        attributes[id][25] = (short) ((game.playerY >> 8) - attributes[id][3] + attributes[id][3]);
                        attributes[id][1] = 0;
                    }

                    }
                }


                // Once the slot reaches getSpeed(id), patrol units go to state 28 wherever they
                // are, and other units roll a new action.
                if (((GameView) game).getFrameCount(100 + id) >= getSpeed(id)) {
                    if (attributes[id][11] == 7) {
                        // Uses the same angle and facing mapping as above.
                        attributes[id][6] = (short) game.getAngle((game.playerX >> 8) - 16, game.playerY >> 8, attributes[id][2], attributes[id][3], 1);
                        // 45 - 135 = 0, 135 - 225 = 3 , 225 - 315 = 2, 315 0  - 45 =  1
                        if (attributes[id][6] <= 135 && attributes[id][6] > 45) {
                            attributes[id][16] = 0;
                        } else if (attributes[id][6] > 135 && attributes[id][6] <= 225) {
                            attributes[id][16] = 3;
                        } else if (attributes[id][6] > 225 && attributes[id][6] <= 315) {
                            attributes[id][16] = 2;
                        } else if ((attributes[id][6] > 315 && attributes[id][6] <= 360) || (attributes[id][6] > 0 && attributes[id][6] <= 45)) {
                            attributes[id][16] = 1;
                        }
                        setState(id, 28);
                        attributes[id][24] = (short) ((game.playerX >> 8) - attributes[id][2] + attributes[id][2]);
                        attributes[id][25] = (short) ((game.playerY >> 8) - attributes[id][3] + attributes[id][3]);
                        attributes[id][1] = 0;
                    } else {
                        // Same roll as in updateStrafeFacingA, with walk frame 8 for state 16 and
                        // frame 9 for state 17.
                        byte actionA = game.getRandom(1, 2);

                        if (actionA == 1) {

                            byte actionB = game.getRandom(1, 3);
                            if (actionB == 1) {
                                setState(id, 16);
                                newFrame = 8 + getOffsetBase(id);
                                ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), newFrame);
                            } else if (actionB == 2) {
                                setState(id, 17);
                                newFrame = 9 + getOffsetBase(id);
                                ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), newFrame);
                            } else if (actionB == 3) {
                                // The retreat probe here is horizontal: the segment from x +
                                // attackBoxX1 to x + attackBoxX2, at y plus 0 up to 24, stepping
                                // by half a tile.
                                for (int i = 0; i <= 24; i += game.tileSize >> 1) {
                                    // The first blocked row backs the unit off and marks the
                                    // retreat as impossible.
                                    if (isBlocked(attributes[id][2] + attackBoxX1[id], attributes[id][3] + i) || isBlocked(attributes[id][2] + attackBoxX2[id], attributes[id][3] + i) || isLineBlocked(attributes[id][2] + attackBoxX1[id], attributes[id][3] + i, attributes[id][2] + attackBoxX2[id], attributes[id][3] + i)) {
                                        attributes[id][2] -= ((GameView) game).getMoveDeltaX(0);
                                        attributes[id][3] -= ((GameView) game).getMoveDeltaY(0);
                                        cannotRetreat = true;
                                        break;
                                    }
                                }
                                if (cannotRetreat == true) {
                                    // Falls through to the fallback below in the same tick.
                                    actionA = 2;
                                } else {
                                    // With the strip clear, the unit enters retreat state 22 with
                                    // frame 24 plus the base.
                                    setState(id, 22);
                                    newFrame = 24 + getOffsetBase(id);
                                    ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), newFrame);
                                }
                            }
                            game.log(new StringBuffer().append("whichStrafeaction5 ").append(newFrame).toString());
                        }

                        // Retreats only when the attack checks allow it; otherwise faces the
                        // player.
                        if (actionA == 2) {
                            if (canAttack(id) == true && checkAttackHit(id) == false) {
                                retreat(id);
                            } else {

                                faceTarget(id);
                            }
                        }
                    }
                }

                break;
            // Same as case 16 for non-patrol units. A patrol unit here never enters state 28; it
            // turns back to state 16 with frame 44 plus the base.
            case 17:
                boolean collidedWithObject1 = false;
                boolean cannotRetreat1 = false;
                int newFrame1 = -1;
                int tempNewFrame1 = -1;
                // Non-patrol units run the same collision and attacking checks as in case 16.
                if (attributes[id][11] != 7) {
                    if (isBlocked(attributes[id][2] + bodyBoxX1[id], attributes[id][3] + bodyBoxY1[id]) || isBlocked(attributes[id][2] + bodyBoxX2[id], attributes[id][3] + bodyBoxY2[id]) || isLineBlocked(attributes[id][2] + bodyBoxX1[id], attributes[id][3] + bodyBoxY1[id], attributes[id][2] + bodyBoxX2[id], attributes[id][3] + bodyBoxY2[id]) || hitsOtherUnit(attributes[id][2] + bodyBoxX1[id], attributes[id][3] + bodyBoxY1[id], id) || hitsOtherUnit(attributes[id][2] + bodyBoxX2[id], attributes[id][3] + bodyBoxY2[id], id)) {
                        collidedWithObject1 = true;
                    }


                    if (collidedWithObject1 == true) {
                        attributes[id][2] -= ((GameView) game).getMoveDeltaX(0);
                        attributes[id][3] -= ((GameView) game).getMoveDeltaY(0);
                        if (getDistance(attributes[id][2], attributes[id][3], game.playerX >> 8, game.playerY >> 8) <= 524) {
                            if (canAttack(id) == true && checkAttackHit(id) == false) {
                                game.log("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
                                int offsetX = (game.playerX >> 8) - attributes[id][2];
                                int offsetY = (game.playerY >> 8) - attributes[id][3];
                                attributes[id][24] = (short) (offsetX + attributes[id][2]);
                                attributes[id][25] = (short) (offsetY + attributes[id][3]);
                                setState(id, 4);
                                ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), 4 + attributes[id][16] + getOffsetBase(id));
                            } else {
                                if (attributes[id][0] >= 1 && attributes[id][0] <= 7) {
                                    attributes[id][10] = 0;
                                    moveUnit(id);
                                } else if (isPlayerInRange(id) == true && attributes[id][0] == 0) {
                                    game.log("sddddddddddddddddddd");
                                    chooseAttackDirection(id);
                                } else {
                                    // Facing 1 goes with idle frame 17.
                                    attributes[id][16] = 1;
                                    attributes[id][10] = 0;
                                    setState(id, 3);
                                    ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), 17 + getOffsetBase(id));

                                }
                            }
                            // Leaves the switch, ending this unit's tick.
                            break;

                        }

                    }

                    if (attributes[id][0] >= 1 && attributes[id][0] <= 7 && isAttackingPlayer(id)) {
                        faceTarget(id);
                        game.log("here i hve a collision with jack 33333");
                        break;
                    }
                }

                // A patrol unit returns to state 16 when attacking the player, or when x has
                // dropped to the bound minus 160 before getSpeed(id) frames have passed. With a
                // bound of 400, that means x of 240 or less. Both tests can fire in one tick and
                // set the same state twice.
                if (attributes[id][11] == 7) {
                    if (isAttackingPlayer(id)) {
                        setState(id, 16);
                        ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), 44 + getOffsetBase(id));
                    }
                    if (attributes[id][2] <= frameTable[attributes[id][17]][0] - 160 && ((GameView) game).getFrameCount(100 + id) < getSpeed(id)) {
                        setState(id, 16);
                        ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), 44 + getOffsetBase(id));
                    }

                }

                // After getSpeed(id) frames, a patrol unit turns back to state 16 whatever its
                // position, and other units roll a new action.
                if (((GameView) game).getFrameCount(100 + id) >= getSpeed(id)) {

                    if (attributes[id][11] == 7) {
                        setState(id, 16);
                        ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), 44 + getOffsetBase(id));
                    } else {

                        // Same roll as in case 16, with results stored in tempNewFrame1.
                        byte actionA1 = game.getRandom(1, 2);

                        if (actionA1 == 1) {

                            byte actionB1 = game.getRandom(1, 3);
                            if (actionB1 == 1) {
                                setState(id, 16);
                                tempNewFrame1 = 8 + getOffsetBase(id);
                                ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), tempNewFrame1);
                            } else if (actionB1 == 2) {
                                setState(id, 17);
                                tempNewFrame1 = 9 + getOffsetBase(id);
                                ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), tempNewFrame1);
                            } else if (actionB1 == 3) {
                                // Same downward strip probe as in case 16.
                                for (int i = 0; i <= 24; i += game.tileSize >> 1) {
                                    if (isBlocked(attributes[id][2] + attackBoxX1[id], attributes[id][3] + i) || isBlocked(attributes[id][2] + attackBoxX2[id], attributes[id][3] + i) || isLineBlocked(attributes[id][2] + attackBoxX1[id], attributes[id][3] + i, attributes[id][2] + attackBoxX2[id], attributes[id][3] + i)) {
                                        attributes[id][2] -= ((GameView) game).getMoveDeltaX(0);
                                        attributes[id][3] -= ((GameView) game).getMoveDeltaY(0);
                                        cannotRetreat1 = true;
                                        break;
                                    }
                                }
                                if (cannotRetreat1 == true) {
                                    // Falls through to the fallback below in the same tick.
                                    actionA1 = 2;
                                } else {
                                    // With the strip clear, the unit enters retreat state 22 with
                                    // frame 24 plus the base.
                                    setState(id, 22);
                                    tempNewFrame1 = 24 + getOffsetBase(id);
                                    ((GameView) game).setAnimation(100 + id, getSpriteOffset(id), tempNewFrame1);
                                }
                            }
                            game.log(new StringBuffer().append("whichStrafeaction6 ").append(tempNewFrame1).toString());
                        }

                        // Retreats only when canAttack is true and checkAttackHit is false;
                        // otherwise faces the player.
                        if (actionA1 == 2) {
                            if (canAttack(id) == true && checkAttackHit(id) == false) {
                                retreat(id);
                            } else {

                                faceTarget(id);
                            }
                        }
                    }
                }
                break;
        }
    }
}
