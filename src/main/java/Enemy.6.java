/**
 * Runs enemy movement and target selection over the shared attributes table, one row per unit,
 * against hero and level state held in game. moveUnit sets the unit's box offsets and stores its
 * angle to the hero in column 6. It then probes up to three run directions with isBlocked,
 * collidesWithAnySprite and isNearPlayer, writes the chosen direction 0..3 to column 16, and
 * starts a run state or an attack and its animation. chooseTarget scans the active units against
 * the hero's facing-dependent box, leaves its pick in game.targetUnit and keeps a marker in column
 * 10. The remaining methods are overlap tests between a probe point, unit frames, the hero or the
 * focus point. Hero coordinates are shifted right by 8 to bring them to the pixel scale of unit
 * positions.
 */
public class Enemy implements UnitTable, Collidable, LevelData, Animated, Resettable {

    public GameEngine game;
    /**
     * Rows are indexed [unit][column]. In this code column 0 selects the sprite set through
     * UnitTable.spriteSetIndex and decides which units count, columns 2 and 3 hold the position
     * compared with hero pixels, 6 the angle to the hero, 10 the target marker (-3, -1 or 0), 16
     * the direction 0..3 and 17 an owner id.
     */
    public short[][] attributes;
    public byte[] animBase;
    /**
     * Signed per-unit offsets added to a unit's x (X1, X2) or y (Y1, Y2) to place the two probe
     * points on either edge of a path. As bytes they stay within -128..127.
     */
    public byte[] attackBoxX1;
    public byte[] attackBoxY1;
    public byte[] attackBoxX2;
    public byte[] attackBoxY2;
    public byte[] bodyBoxY1;
    /**
     * Holds the frame picked for a fully blocked unit whose column 0 is 8 or 9, computed as 28 +
     * direction + getOffsetBase. It is one field shared by all units and stays -1 until that case
     * first happens.
     */
    public int frame2 = -1;

    // Tries up to three run directions; when all of them are blocked the unit attacks or faces its target instead.
    public void moveUnit(int unit) {
        byte whichRunState;
        int runDistance;
        boolean foundObstacle;
        // Called before any probe below reads attackBoxX1..attackBoxY2 for this unit, so the
        // offsets must describe this unit when the probes run.
        setBoxOffsets(unit);
        // Hero coordinates are in 1/256 pixel steps, so >> 8 puts them on the same scale as
        // columns 2 and 3; for example heroX 25600 becomes 100. If the angle falls outside 0..360,
        // none of the four sectors below match, and the unit neither moves nor attacks this call.
        attributes[unit][6] = (short)game.angleBetween(game.heroX >> 8, game.heroY >> 8, attributes[unit][2], attributes[unit][3], 1);
        // The random start decides how many directions get tried. Starting at 2 skips the first
        // direction of the sector, and starting at 3 tests only the last, so a unit does not
        // always take its first-choice path.
        whichRunState = game.randomBetween(1, 3);
        game.debugLog(new StringBuffer().append("whichRunState\t").append(whichRunState).append("  ").append((int)attributes[unit][2]).append(" ").append((int)attributes[unit][3]).append("  ").append((int)attackBoxX1[unit]).append("  ").append((int)attackBoxY1[unit]).append("  ").append((int)attackBoxX2[unit]).append("  ").append((int)attackBoxY2[unit]).toString());
        // Sector 135..225 tries -y (direction 0), then +x (1), then +y (2). If all are blocked it
        // faces direction 3. Like the other three sectors, it tests walls, sprites and
        // isNearPlayer.
        if (attributes[unit][6] >= 135 && attributes[unit][6] < 225) {
            {
                foundObstacle = false;
                if (whichRunState == 1) {
                    // Probes at runDistance 0, runStep, 2*runStep and so on up to 24. With runStep
                    // 8 that is 0, 8, 16 and 24, and distance 0 also checks the current spot.
                    // runStep must be positive for the loop to end when nothing is hit.
                    for (runDistance = 0; runDistance <= 24; runDistance += game.runStep) {
                        // For a move along y, the two wall probes sit at the box's X1 and X2
                        // offsets and the sprite test spans the segment between them. The hero
                        // test uses the unit's own x.
                        if (isBlocked((int)attributes[unit][2] + (int)attackBoxX1[unit], (int)attributes[unit][3] - runDistance) || isBlocked((int)attributes[unit][2] + (int)attackBoxX2[unit], (int)attributes[unit][3] - runDistance) || collidesWithAnySprite((int)attributes[unit][2] + (int)attackBoxX1[unit], (int)attributes[unit][3] - runDistance, (int)attributes[unit][2] + (int)attackBoxX2[unit], (int)attributes[unit][3] - runDistance) || isNearPlayer((int)attributes[unit][2], (int)attributes[unit][3] - runDistance, unit)) {
                            game.debugLog(new StringBuffer().append("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa ").append(runDistance).toString());
                            foundObstacle = true;
                            break;
                        }
                    }
                    // A hit moves on to the next direction by falling into the following if. On
                    // success whichRunState stays 1, so the later blocks are skipped.
                    if (foundObstacle) {
                        game.debugLog("bbbbbbbbbbbbbbbbbbbbbbb");
                        whichRunState = 2;
                        foundObstacle = false;
                    } else {
                        game.debugLog("ccccccccccccccccccccccccc");
                        // Direction d always pairs with run frame 16 + d + getOffsetBase in all
                        // four sectors; here 0 gives 16.
                        attributes[unit][16] = 0;
                        setState(unit, 3);
                        ((GameView) game).setAnimation(100 + unit, getSpriteOffset(unit), 16 + getOffsetBase(unit));
                    }
                }
                if (whichRunState == 2) {
                    for (runDistance = 0; runDistance <= 24; runDistance += game.runStep) {
                        // For a move along x, the probes use the box's Y1 and Y2 offsets instead,
                        // and the hero test uses the unit's own y.
                        if (isBlocked((int)attributes[unit][2] + runDistance, (int)attributes[unit][3] + (int)attackBoxY1[unit]) || isBlocked((int)attributes[unit][2] + runDistance, (int)attributes[unit][3] + (int)attackBoxY2[unit]) || collidesWithAnySprite((int)attributes[unit][2] + runDistance, (int)attributes[unit][3] + (int)attackBoxY1[unit], (int)attributes[unit][2] + runDistance, (int)attributes[unit][3] + (int)attackBoxY2[unit]) || isNearPlayer((int)attributes[unit][2] + runDistance, (int)attributes[unit][3], unit)) {
                            game.debugLog(new StringBuffer().append("dddddddddddddddddddddddddd ").append(runDistance).toString());
                            foundObstacle = true;
                            break;
                        }
                    }
                    if (foundObstacle) {
                        game.debugLog("vvvvvvvvvvvvvvv");
                        whichRunState = 3;
                        foundObstacle = false;
                    } else {
                        game.debugLog("wwwwwwwwwwwwwwwwwwww");
                        attributes[unit][16] = 1;
                        setState(unit, 3);
                        ((GameView) game).setAnimation(100 + unit, getSpriteOffset(unit), 17 + getOffsetBase(unit));
                    }
                }
                if (whichRunState == 3) {
                    for (runDistance = 0; runDistance <= 24; runDistance += game.runStep) {
                        if (isBlocked((int)attributes[unit][2] + (int)attackBoxX1[unit], (int)attributes[unit][3] + runDistance) || isBlocked((int)attributes[unit][2] + (int)attackBoxX2[unit], (int)attributes[unit][3] + runDistance) || collidesWithAnySprite((int)attributes[unit][2] + (int)attackBoxX1[unit], (int)attributes[unit][3] + runDistance, (int)attributes[unit][2] + (int)attackBoxX2[unit], (int)attributes[unit][3] + runDistance) || isNearPlayer((int)attributes[unit][2], (int)attributes[unit][3] + runDistance, unit)) {
                            game.debugLog(new StringBuffer().append("xxxxxxxxxxxxxxxxxxxxxxxxxxx ").append(runDistance).toString());
                            foundObstacle = true;
                            break;
                        }
                    }
                    if (foundObstacle) {
                        // The direction is stored before the attack branch because frame2 reads
                        // it. In this sector that gives 28 + 3 + getOffsetBase.
                        attributes[unit][16] = 3;
                        {
                            // Facing the target is the fallback when the unit is out of view,
                            // checkAttackHit returns true, or isInRange fails. The unit attacks
                            // only when all three allow it.
                            if (!isInView(unit) || checkAttackHit(unit) || !isInRange(unit)) {
                                faceTarget(unit);
                            } else {
                                // Units whose column 0 is 8 or 9 get state 29 and a frame chosen
                                // right here; all others go through startAttack.
                                if (attributes[unit][0] == 8 || attributes[unit][0] == 9) {
                                    setState(unit, 29);
                                    frame2 = 28 + (int)attributes[unit][16] + getOffsetBase(unit);
                                    ((GameView)game).setAnimation(100 + unit, getSpriteOffset(unit), frame2);
                                } else {
                                    startAttack(unit);
                                }
                            }
                            // Column 1 is cleared only on this fully blocked path. Each run branch
                            // leaves it as it was.
                            attributes[unit][1] = 0;
                            return;
                        }
                    } else {
                        game.debugLog("ffffffffffffffffffffffffffffffffffffffffffffffff");
                        attributes[unit][16] = 2;
                        setState(unit, 3);
                        ((GameView) game).setAnimation(100 + unit, getSpriteOffset(unit), 18 + getOffsetBase(unit));
                    }
                }
            }
        } else if (attributes[unit][6] >= 225 && attributes[unit][6] < 315) {
            {
                // Sector 225..315 tries +x (direction 1), then -x (3), then -y (0). When all three
                // are blocked it keeps direction 2.
                foundObstacle = false;
                if (whichRunState == 1) {
                    for (runDistance = 0; runDistance <= 24; runDistance += game.runStep) {
                        // Probes to the right of the unit along its Y1 and Y2 edges; the first hit
                        // at any distance up to 24 rejects the whole direction.
                        if (isBlocked((int)attributes[unit][2] + runDistance, (int)attributes[unit][3] + (int)attackBoxY1[unit]) || isBlocked((int)attributes[unit][2] + runDistance, (int)attributes[unit][3] + (int)attackBoxY2[unit]) || collidesWithAnySprite((int)attributes[unit][2] + runDistance, (int)attributes[unit][3] + (int)attackBoxY1[unit], (int)attributes[unit][2] + runDistance, (int)attributes[unit][3] + (int)attackBoxY2[unit]) || isNearPlayer((int)attributes[unit][2] + runDistance, (int)attributes[unit][3], unit)) {
                            game.debugLog(new StringBuffer().append("1111111111111111111  ").append((int)attributes[unit][2]).append(" ").append((int)attributes[unit][3]).append(" ").append(runDistance).toString());
                            foundObstacle = true;
                            break;
                        }
                    }
                    if (foundObstacle) {
                        game.debugLog(new StringBuffer().append("2222222222222222  ").append((int)attributes[unit][2]).append(" ").append((int)attributes[unit][3]).toString());
                        whichRunState = 2;
                        foundObstacle = false;
                    } else {
                        game.debugLog(new StringBuffer().append("333333333333333  ").append((int)attributes[unit][2]).append(" ").append((int)attributes[unit][3]).toString());
                        attributes[unit][16] = 1;
                        setState(unit, 3);
                        ((GameView) game).setAnimation(100 + unit, getSpriteOffset(unit), 17 + getOffsetBase(unit));
                    }
                }
                if (whichRunState == 2) {
                    for (runDistance = 0; runDistance <= 24; runDistance += game.runStep) {
                        // Same probe pattern as +x, but runDistance is subtracted, so this one
                        // scans to the left of the unit.
                        if (isBlocked((int)attributes[unit][2] - runDistance, (int)attributes[unit][3] + (int)attackBoxY1[unit]) || isBlocked((int)attributes[unit][2] - runDistance, (int)attributes[unit][3] + (int)attackBoxY2[unit]) || collidesWithAnySprite((int)attributes[unit][2] - runDistance, (int)attributes[unit][3] + (int)attackBoxY1[unit], (int)attributes[unit][2] - runDistance, (int)attributes[unit][3] + (int)attackBoxY2[unit]) || isNearPlayer((int)attributes[unit][2] - runDistance, (int)attributes[unit][3], unit)) {
                            game.debugLog(new StringBuffer().append("444444444444444  ").append((int)attributes[unit][2]).append(" ").append((int)attributes[unit][3]).append("  ").append(runDistance).toString());
                            foundObstacle = true;
                            break;
                        }
                    }
                    if (foundObstacle) {
                        game.debugLog(new StringBuffer().append("5555555555555  ").append((int)attributes[unit][2]).append(" ").append((int)attributes[unit][3]).toString());
                        whichRunState = 3;
                        foundObstacle = false;
                    } else {
                        game.debugLog(new StringBuffer().append("6666666666666666666  ").append((int)attributes[unit][2]).append(" ").append((int)attributes[unit][3]).toString());
                        attributes[unit][16] = 3;
                        setState(unit, 3);
                        ((GameView) game).setAnimation(100 + unit, getSpriteOffset(unit), 19 + getOffsetBase(unit));
                    }
                }
                if (whichRunState == 3) {
                    for (runDistance = 0; runDistance <= 24; runDistance += game.runStep) {
                        // Scans upward, with y decreasing by runDistance, between the unit's X1
                        // and X2 edges.
                        if (isBlocked((int)attributes[unit][2] + (int)attackBoxX1[unit], (int)attributes[unit][3] - runDistance) || isBlocked((int)attributes[unit][2] + (int)attackBoxX2[unit], (int)attributes[unit][3] - runDistance) || collidesWithAnySprite((int)attributes[unit][2] + (int)attackBoxX1[unit], (int)attributes[unit][3] - runDistance, (int)attributes[unit][2] + (int)attackBoxX2[unit], (int)attributes[unit][3] - runDistance) || isNearPlayer((int)attributes[unit][2], (int)attributes[unit][3] - runDistance, unit)) {
                            game.debugLog(new StringBuffer().append("777777777777777777  ").append((int)attributes[unit][2]).append(" ").append((int)attributes[unit][3]).append("  ").append(runDistance).toString());
                            foundObstacle = true;
                            break;
                        }
                    }
                    if (foundObstacle) {
                        game.debugLog(new StringBuffer().append("88888888888888  ").append((int)attributes[unit][2]).append(" ").append((int)attributes[unit][3]).toString());
                        // A fully blocked unit here ends with direction 2, so a unit whose column
                        // 0 is 8 or 9 gets frame 30 + getOffsetBase.
                        attributes[unit][16] = 2;
                        {
                            if (!isInView(unit) || checkAttackHit(unit) || !isInRange(unit)) {
                                faceTarget(unit);
                            } else {
                                if (attributes[unit][0] == 8 || attributes[unit][0] == 9) {
                                    setState(unit, 29);
                                    frame2 = 28 + (int)attributes[unit][16] + getOffsetBase(unit);
                                    ((GameView)game).setAnimation(100 + unit, getSpriteOffset(unit), frame2);
                                } else {
                                    startAttack(unit);
                                }
                            }
                            attributes[unit][1] = 0;
                            return;
                        }
                    } else {
                        game.debugLog(new StringBuffer().append("999999999999999999  ").append((int)attributes[unit][2]).append(" ").append((int)attributes[unit][3]).toString());
                        attributes[unit][16] = 0;
                        setState(unit, 3);
                        ((GameView) game).setAnimation(100 + unit, getSpriteOffset(unit), 16 + getOffsetBase(unit));
                    }
                }
            }
        } else if (attributes[unit][6] >= 45 && attributes[unit][6] < 135) {
            {
                // Sector 45..135 tries -x (direction 3), then +x (1), then +y (2). When all three
                // are blocked it keeps direction 0.
                foundObstacle = false;
                if (whichRunState == 1) {
                    for (runDistance = 0; runDistance <= 24; runDistance += game.runStep) {
                        if (isBlocked((int)attributes[unit][2] - runDistance, (int)attributes[unit][3] + (int)attackBoxY1[unit]) || isBlocked((int)attributes[unit][2] - runDistance, (int)attributes[unit][3] + (int)attackBoxY2[unit]) || collidesWithAnySprite((int)attributes[unit][2] - runDistance, (int)attributes[unit][3] + (int)attackBoxY1[unit], (int)attributes[unit][2] - runDistance, (int)attributes[unit][3] + (int)attackBoxY2[unit]) || isNearPlayer((int)attributes[unit][2] - runDistance, (int)attributes[unit][3], unit)) {
                            game.debugLog(new StringBuffer().append("yyyyyyyyyyyyyyyyyyyyyyyyyyyyy ").append(runDistance).toString());
                            foundObstacle = true;
                            break;
                        }
                    }
                    if (foundObstacle) {
                        game.debugLog("zzzzzzzzzzzzzzzzzzzzzzzzzzzz");
                        whichRunState = 2;
                        foundObstacle = false;
                    } else {
                        game.debugLog("uuuuuuuuuuuuuuuuuuuuuuuuuuuuu");
                        attributes[unit][16] = 3;
                        setState(unit, 3);
                        ((GameView) game).setAnimation(100 + unit, getSpriteOffset(unit), 19 + getOffsetBase(unit));
                    }
                }
                if (whichRunState == 2) {
                    for (runDistance = 0; runDistance <= 24; runDistance += game.runStep) {
                        if (isBlocked((int)attributes[unit][2] + runDistance, (int)attributes[unit][3] + (int)attackBoxY1[unit]) || isBlocked((int)attributes[unit][2] + runDistance, (int)attributes[unit][3] + (int)attackBoxY2[unit]) || collidesWithAnySprite((int)attributes[unit][2] + runDistance, (int)attributes[unit][3] + (int)attackBoxY1[unit], (int)attributes[unit][2] + runDistance, (int)attributes[unit][3] + (int)attackBoxY2[unit]) || isNearPlayer((int)attributes[unit][2] + runDistance, (int)attributes[unit][3], unit)) {
                            game.debugLog(new StringBuffer().append("mmmmmmmmmmmmmmmmmmmmmmmmmm ").append(runDistance).toString());
                            foundObstacle = true;
                            break;
                        }
                    }
                    if (foundObstacle) {
                        game.debugLog("NNNNNNNNNNNNNNNNNNNNNNNNNN");
                        whichRunState = 3;
                        foundObstacle = false;
                    } else {
                        game.debugLog("HHHHHHHHHHHHHHHHHHHHHHHHHH");
                        attributes[unit][16] = 1;
                        setState(unit, 3);
                        ((GameView) game).setAnimation(100 + unit, getSpriteOffset(unit), 17 + getOffsetBase(unit));
                    }
                }
                if (whichRunState == 3) {
                    for (runDistance = 0; runDistance <= 24; runDistance += game.runStep) {
                        // Scans downward, with y increasing by runDistance, between the X1 and X2
                        // edges.
                        if (isBlocked((int)attributes[unit][2] + (int)attackBoxX1[unit], (int)attributes[unit][3] + runDistance) || isBlocked((int)attributes[unit][2] + (int)attackBoxX2[unit], (int)attributes[unit][3] + runDistance) || collidesWithAnySprite((int)attributes[unit][2] + (int)attackBoxX1[unit], (int)attributes[unit][3] + runDistance, (int)attributes[unit][2] + (int)attackBoxX2[unit], (int)attributes[unit][3] + runDistance) || isNearPlayer((int)attributes[unit][2], (int)attributes[unit][3] + runDistance, unit)) {
                            game.debugLog(new StringBuffer().append("FFFFFFFFFFFFFFFFFFFFFFFFFFFF ").append(runDistance).toString());
                            foundObstacle = true;
                            break;
                        }
                    }
                    if (foundObstacle) {
                        game.debugLog("kkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkk");
                        // Direction 0 is kept, so the frame2 case gives 28 + getOffsetBase.
                        attributes[unit][16] = 0;
                        {
                            if (!isInView(unit) || checkAttackHit(unit) || !isInRange(unit)) {
                                faceTarget(unit);
                            } else {
                                if (attributes[unit][0] == 8 || attributes[unit][0] == 9) {
                                    setState(unit, 29);
                                    frame2 = 28 + (int)attributes[unit][16] + getOffsetBase(unit);
                                    ((GameView)game).setAnimation(100 + unit, getSpriteOffset(unit), frame2);
                                } else {
                                    startAttack(unit);
                                }
                            }
                            attributes[unit][1] = 0;
                            return;
                        }
                    } else {
                        game.debugLog("gggggggggggggggggggggggggggggggggggggggg");
                        attributes[unit][16] = 2;
                        setState(unit, 3);
                        ((GameView) game).setAnimation(100 + unit, getSpriteOffset(unit), 18 + getOffsetBase(unit));
                    }
                }
            }
        } else if ((attributes[unit][6] >= 0 && attributes[unit][6] < 45) || (attributes[unit][6] >= 315 && attributes[unit][6] <= 360)) {
            {
                // This last sector covers 0..45 and 315..360, with 360 included. It tries -x
                // (direction 3), then -y (0), then +y (2), and keeps direction 1 when all three
                // are blocked.
                foundObstacle = false;
                if (whichRunState == 1) {
                    for (runDistance = 0; runDistance <= 24; runDistance += game.runStep) {
                        if (isBlocked((int)attributes[unit][2] - runDistance, (int)attributes[unit][3] + (int)attackBoxY1[unit]) || isBlocked((int)attributes[unit][2] - runDistance, (int)attributes[unit][3] + (int)attackBoxY2[unit]) || collidesWithAnySprite((int)attributes[unit][2] - runDistance, (int)attributes[unit][3] + (int)attackBoxY1[unit], (int)attributes[unit][2] - runDistance, (int)attributes[unit][3] + (int)attackBoxY2[unit]) || isNearPlayer((int)attributes[unit][2] - runDistance, (int)attributes[unit][3], unit)) {
                            game.debugLog(new StringBuffer().append("ppppppppppppppppppppppppppppp ").append(runDistance).toString());
                            foundObstacle = true;
                            break;
                        }
                    }
                    if (foundObstacle) {
                        game.debugLog("JJJJJJJJJJJJJJJJJJJJJJJJJJ");
                        whichRunState = 2;
                        foundObstacle = false;
                    } else {
                        game.debugLog("TTTTTTTTTTTTTTTTTTTTTTTTTTTTT");
                        attributes[unit][16] = 3;
                        setState(unit, 3);
                        ((GameView) game).setAnimation(100 + unit, getSpriteOffset(unit), 19 + getOffsetBase(unit));
                    }
                }
                if (whichRunState == 2) {
                    for (runDistance = 0; runDistance <= 24; runDistance += game.runStep) {
                        // The second choice in this sector is upward, so it uses the same X1/X2
                        // probe pair as the -y tests above.
                        if (isBlocked((int)attributes[unit][2] + (int)attackBoxX1[unit], (int)attributes[unit][3] - runDistance) || isBlocked((int)attributes[unit][2] + (int)attackBoxX2[unit], (int)attributes[unit][3] - runDistance) || collidesWithAnySprite((int)attributes[unit][2] + (int)attackBoxX1[unit], (int)attributes[unit][3] - runDistance, (int)attributes[unit][2] + (int)attackBoxX2[unit], (int)attributes[unit][3] - runDistance) || isNearPlayer((int)attributes[unit][2], (int)attributes[unit][3] - runDistance, unit)) {
                            game.debugLog(new StringBuffer().append("RRRRRRRRRRRRRRRRRRRRRRRRRRRRRR ").append(runDistance).toString());
                            foundObstacle = true;
                            break;
                        }
                    }
                    if (foundObstacle) {
                        game.debugLog("EEEEEEEEEEEEEEEEEEEEEEEEE");
                        whichRunState = 3;
                        foundObstacle = false;
                    } else {
                        game.debugLog("QQQQQQQQQQQQQQQQQQQQQQQQQ");
                        attributes[unit][16] = 0;
                        setState(unit, 3);
                        ((GameView) game).setAnimation(100 + unit, getSpriteOffset(unit), 16 + getOffsetBase(unit));
                    }
                }
                if (whichRunState == 3) {
                    for (runDistance = 0; runDistance <= 24; runDistance += game.runStep) {
                        if (isBlocked((int)attributes[unit][2] + (int)attackBoxX1[unit], (int)attributes[unit][3] + runDistance) || isBlocked((int)attributes[unit][2] + (int)attackBoxX2[unit], (int)attributes[unit][3] + runDistance) || collidesWithAnySprite((int)attributes[unit][2] + (int)attackBoxX1[unit], (int)attributes[unit][3] + runDistance, (int)attributes[unit][2] + (int)attackBoxX2[unit], (int)attributes[unit][3] + runDistance) || isNearPlayer((int)attributes[unit][2], (int)attributes[unit][3] + runDistance, unit)) {
                            game.debugLog(new StringBuffer().append("YYYYYYYYYYYYYYYYYYYYYYYYYYYYYY ").append(runDistance).toString());
                            foundObstacle = true;
                            break;
                        }
                    }
                    if (foundObstacle) {
                        game.debugLog("ttttttttttttttttttttttttttttttttttttttttttt");
                        // Direction 1 is kept, so the frame2 case gives 29 + getOffsetBase.
                        attributes[unit][16] = 1;
                        {
                            if (!isInView(unit) || checkAttackHit(unit) || !isInRange(unit)) {
                                faceTarget(unit);
                            } else {
                                if (attributes[unit][0] == 8 || attributes[unit][0] == 9) {
                                    setState(unit, 29);
                                    frame2 = 28 + (int)attributes[unit][16] + getOffsetBase(unit);
                                    ((GameView)game).setAnimation(100 + unit, getSpriteOffset(unit), frame2);
                                } else {
                                    startAttack(unit);
                                }
                            }
                            attributes[unit][1] = 0;
                            return;
                        }
                    } else {
                        game.debugLog("hhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhh");
                        attributes[unit][16] = 2;
                        setState(unit, 3);
                        ((GameView) game).setAnimation(100 + unit, getSpriteOffset(unit), 18 + getOffsetBase(unit));
                    }
                }
            }
        }
    }
    /**
     * Rebuilds game.targetUnit on every call. The previous pick is kept only to decide whether a
     * unit that is still overlapped gets marked -1 again.
     */
    public void chooseTarget() {
        short oldTarget;
        {
            oldTarget = game.targetUnit;
            // Starting at -1 means there is no target when no qualifying unit overlaps the hero.
            game.targetUnit = -1;
            for (byte p = 0; p < game.activeUnitCount; p++) {
                byte i = game.activeUnits[ p];
                // Only units with column 0 at most 20 and column 4 equal to 0, or column 0 equal
                // to 10 or 11 and column 4 equal to 16, take part. Other units keep their column
                // 10 marker untouched.
                if (
                        (attributes[i][0] <= 20 && attributes[i][4] == 0) ||
                        ((attributes[i][0] == 10 || attributes[i][0] == 11) && attributes[i][4] == 16)
                        ) {
                    // Before a target is found, or for a unit marked -3, the overlap test always
                    // runs. Otherwise the marker is cleared to 0 and, outside mode 3's locked
                    // units, the unit is skipped.
                    if (game.targetUnit == -1 || attributes[i][10] == -3) {
                    } else {
                        attributes[i][10] = 0;
                        // once a target is chosen, only the locked targets of mode 3 are still checked
                        if (game.gameMode != 3 || (i != game.lockedTargets[0] && i != game.lockedTargets[1] && i != game.lockedTargets[2])) {
                            continue;
                        }
                    }
                    // getFrameBounds fills this array with the unit's frame bounds at its
                    // position, and the intersection test below reads it.
                    int[] box = new int[4];
                    ((GameView)game).getFrameBounds(game.spriteSets[UnitTable.spriteSetIndex[attributes[i][0]]], 100 + i, attributes[i][2], attributes[i][3], 0, box);
                    // The hero box comes from heroBoxes[heroDirection]. Entries 4 and 5 offset the
                    // hero's pixel position and 6 and 7 give its size, so the box changes with the
                    // way the hero faces.
                    if (game.rectsIntersect(box[0], box[1], box[2], box[3], (game.heroDrawX() >> 8) + LevelData.heroBoxes[(int)game.heroDirection][4], (game.heroY >> 8) + LevelData.heroBoxes[(int)game.heroDirection][5], LevelData.heroBoxes[(int)game.heroDirection][6], LevelData.heroBoxes[(int)game.heroDirection][7])) {
                        // A newly overlapped unit is marked -1. The previous target keeps whatever
                        // marker it had, and -3 is never overwritten anywhere in this method.
                        if (oldTarget != i && attributes[i][10] != -3) {
                            attributes[i][10] = -1;
                        }
                        // In mode 3, a pick that is one of the three lockedTargets is never
                        // replaced by a later unit. In other modes any later overlapping unit that
                        // reaches here replaces the pick; after the first pick, only units marked
                        // -3 can get this far.
                        if (game.targetUnit == -1 || game.gameMode != 3 || (game.targetUnit != game.lockedTargets[0] && game.targetUnit != game.lockedTargets[1] && game.targetUnit != game.lockedTargets[2])) {
                            game.targetUnit = i;
                        }
                    } else if (attributes[i][10] == -3) {
                    } else {
                        // A unit that no longer overlaps loses its marker unless it is -3.
                        attributes[i][10] = 0;
                    }
                }
            }
            // Ensures the chosen unit never ends with a 0 marker. The previous target, skipped by
            // the oldTarget check above, still gets -1 here if it held 0.
            if (game.targetUnit != -1 && attributes[game.targetUnit][10] == 0) {
                attributes[game.targetUnit][10] = -1;
            }
        }
    }
    /**
     * Tests a 5 by 5 probe at (x, y) against a fixed 35 by 20 area whose left edge is the hero's
     * pixel x and whose bottom edge is its pixel y. For example, a hero at pixel (100, 200) gives
     * the area x 100..135, y 180..200, which a probe at (120, 190) overlaps. The result does not
     * depend on unit.
     */
    public boolean isNearPlayer(int x, int y, int unit) {
        boolean r = false;
        int[] box = new int[4];
        ((GameView)game).getFrameBounds(game.spriteSets[0], 0, game.heroX >> 8, game.heroY >> 8, game.heroFrame, box);
        if (GameView.rectsOverlap(x, y, 5, 5, game.heroX >> 8, (game.heroY >> 8) - 20, 35, 20)) {
            r = true;
        }
        return r;
    }
    /**
     * Uses the same 5 by 5 probe, tested against the bounds of the hero's current animation frame.
     * A frame with zero or negative width or height never collides.
     */
    public boolean collidesWithHero(int x, int y, int unit) {
        boolean r = false;
        int[] box = new int[4];
        ((GameView)game).getFrameBounds(game.spriteSets[0], 0, game.heroX >> 8, game.heroY >> 8, game.heroFrame, box);
        if (box[2] > 0 && box[3] > 0 && GameView.rectsOverlap(x, y, 5, 5, box[0], box[1], box[2], box[3])) {
            r = true;
        }
        return r;
    }
    /**
     * Returns true on the first visible unit, with column 0 at most 9 and a frame of positive
     * size, that overlaps a 35 by 20 area above the hero. It returns false if none does, and the
     * unit argument is not read.
     */
    public boolean isNearHeroSprite(int unit) {
        boolean r = false;
        {
            for (byte p = 0; p < game.visibleUnitCount; p++) {
                byte i = game.visibleUnits[ p];
                int[] box = new int[4];
                if (attributes[i][0] <= 9) {
                    ((GameView)game).getFrameBounds(game.spriteSets[UnitTable.spriteSetIndex[attributes[i][0]]], 100 + i, attributes[i][2], attributes[i][3], 0, box);
                    if (box[2] > 0 && box[3] > 0) {
                        // Facing direction 1 shifts the area 16 pixels left, so it runs from hero
                        // x - 16 to hero x + 19. Any other direction starts it at hero x.
                        if (game.heroDirection == 1) {
                            if (GameView.rectsOverlap(box[0], box[1], box[2], box[3], (game.heroX >> 8) - 16, (game.heroY >> 8) - 20, 35, 20)) {
                                r = true;
                                return r;
                            }
                        } else if (GameView.rectsOverlap(box[0], box[1], box[2], box[3], game.heroX >> 8, (game.heroY >> 8) - 20, 35, 20)) {
                            r = true;
                            return r;
                        }
                    }
                }
            }
        }
        return r;
    }
    /**
     * Scans all unitCount rows, not only the active ones, for the first unit whose column 0 is at
     * most 9 or equal to 12 and whose column 17 equals owner. It returns 0 both when unit 0
     * matches and when no unit matches.
     */
    public int findUnitByOwner(int owner) {
        int value = 0;
        {
            for (int i = 0; i < game.unitCount; i++) {
                if (attributes[i][0] <= 9 || attributes[i][0] == 12) {
                    if (attributes[i][17] == owner) {
                        value = i;
                        break;
                    }
                }
            }
        }
        return value;
    }
    /**
     * Tests a 96 by 96 square anchored at game.focusX, focusY against the same facing-dependent
     * hero box that chooseTarget uses. Because w and h are constants, the size check always
     * passes.
     */
    public boolean isFocusNearHero() {
        boolean r = false;
        int x = game.focusX;
        int y = game.focusY;
        int w = 96;
        int h = 96;
        if (w > 0 && h > 0 && GameView.rectsOverlap(x, y, w, h, (game.heroDrawX() >> 8) + LevelData.heroBoxes[(int)game.heroDirection][4], (game.heroY >> 8) + LevelData.heroBoxes[(int)game.heroDirection][5], LevelData.heroBoxes[(int)game.heroDirection][6], LevelData.heroBoxes[(int)game.heroDirection][7])) {
            r = true;
        }
        return r;
    }

}
