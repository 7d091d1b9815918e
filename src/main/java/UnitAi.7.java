/**
 * Drives enemy units whose state lives in rows of the units table: column 0 is the type, 2 and 3
 * the pixel position, 4 the action kind, 6 an angle to the player, 10 a jump speed, 16 the facing,
 * 21 and 22 a path target, and 24 and 25 turn points. updateBehavior is the per-unit step: for
 * type 0 units, while active is false, it checks line of sight with game.castShot and
 * isBlockedByEntity, then tryJumpAttack sets facing, animation and jump speed from the angle to
 * the player. Units of type 1 and above may melee or shoot instead, and after that any unit whose
 * column 11 is not 1 turns toward the player at its turn point. isTileBlocked, canSidestep and
 * isBlockedByEntity test map tiles, sprites and entity boxes. Player coordinates from game are
 * shifted right by 8 before they are compared with unit positions.
 */
public final class UnitAi implements Drawable2, Updatable, Drawable, Selectable, Resettable2 {

    /**
     * Shared game state: player position, target point, map tiles and active entities; also cast
     * to BaseCanvas to set sprite animations.
     */
    public GameScreen game;
    /**
     * While false, updateBehavior may start a type 0 jump attack and tryJumpAttack recomputes
     * range and angle; while true, both are skipped.
     */
    public boolean active;
    public byte[] animFrames2;
    public byte[] attackReach;
    public byte[] alphaData;
    /**
     * Per-unit offsets from the unit position to one end of the segment that canSidestep moves and
     * tests against tiles and sprites.
     */
    public byte[] attackStartX;
    public byte[] attackStartY;
    /**
     * Per-unit offsets to the other end of that segment.
     */
    public byte[] attackEndX;
    public byte[] attackEndY;
    public byte[] attackFlags;
    public byte[] backY;
    /**
     * Per-unit value that updateBehavior sets to -1 just before it switches a unit into action 10.
     */
    public int[] cooldowns;
    public int[] cooldowns2;
    public short[][] entries;
    /**
     * One short row per unit, indexed by unit number; the column meanings are given in the
     * overview.
     */
    public short[][] units;

    // Delay of the unit's current action, by unit kind (column 4), type (column 0) and facing (column 16).
    private int attackDelayFor(int unit) {
        int delay = 0;
        // Only types 0 to 9 get a delay; any other type, and any facing outside 0 to 3, leaves the
        // result at 0.
        switch (units[unit][0]) {

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // Kind 37 gives 800 for every facing.
                if (units[unit][4] == 37) {
                    switch (units[unit][16]) {
                        case 0:
                            delay = 800;
                            break;
                        case 1:
                            delay = 800;
                            break;
                        case 2:
                            delay = 800;
                            break;
                        case 3:
                            delay = 800;
                            break;
                    }
                } else if (units[unit][4] == 5) {
                    // Kind 5: facings 0 and 2 give 500 only to type 0, while facings 1 and 3 give
                    // 500 to types 0 to 7; all other types get 1300. Example: type 3 facing up
                    // gives 1300, but facing right gives 500.
                    switch (units[unit][16]) {
                        case 0:
                            if (units[unit][0] == 0) {
                                delay = 500;
                            } else {
                                delay = 1300;
                            }
                            break;
                        case 1:
                            if (units[unit][0] >= 0 && units[unit][0] <= 7) {
                                delay = 500;
                            } else {
                                delay = 1300;
                            }
                            break;
                        case 2:
                            if (units[unit][0] == 0) {
                                delay = 500;
                            } else {
                                delay = 1300;
                            }
                            break;
                        case 3:
                            if (units[unit][0] >= 0 && units[unit][0] <= 7) {
                                delay = 500;
                            } else {
                                delay = 1300;
                            }
                            break;
                    }
                } else if (units[unit][4] == 26) {
                    // Kind 26 gives 500, except 600 when facing left (3).
                    switch (units[unit][16]) {
                        case 0:
                            delay = 500;
                            break;
                        case 1:
                            delay = 500;
                            break;
                        case 2:
                            delay = 500;
                            break;
                        case 3:
                            delay = 600;
                            break;
                    }
                } else if (units[unit][4] == 24) {
                    // Kind 24: types 1, 3 and 5 take the else branch, and types 2, 4, 6 and 7 the
                    // inner branch, but both give 300 for facings 0 and 2 and 350 for facings 1
                    // and 3. Types 0, 8 and 9 match neither test and keep 0.
                    if (units[unit][0] != 1 && units[unit][0] != 3 && units[unit][0] != 5) {
                        if (units[unit][0] == 2 || units[unit][0] == 4 || units[unit][0] == 6 || units[unit][0] == 7) {
                            switch (units[unit][16]) {
                                case 0:
                                    if (units[unit][0] == 2) {
                                        delay = 300;
                                    } else if (units[unit][0] == 4) {
                                        delay = 300;
                                    } else if (units[unit][0] == 6) {
                                        delay = 300;
                                    } else if (units[unit][0] == 7) {
                                        delay = 300;
                                    }
                                    break;
                                case 1:
                                    if (units[unit][0] == 2) {
                                        delay = 350;
                                    } else if (units[unit][0] == 4) {
                                        delay = 350;
                                    } else if (units[unit][0] == 6) {
                                        delay = 350;
                                    } else if (units[unit][0] == 7) {
                                        delay = 350;
                                    }
                                    break;
                                case 2:
                                    if (units[unit][0] == 2) {
                                        delay = 300;
                                    } else if (units[unit][0] == 4) {
                                        delay = 300;
                                    } else if (units[unit][0] == 6) {
                                        delay = 300;
                                    } else if (units[unit][0] == 7) {
                                        delay = 300;
                                    }
                                    break;
                                case 3:
                                    if (units[unit][0] == 2) {
                                        delay = 350;
                                    } else if (units[unit][0] == 4) {
                                        delay = 350;
                                    } else if (units[unit][0] == 6) {
                                        delay = 350;
                                    } else if (units[unit][0] == 7) {
                                        delay = 350;
                                    }
                                    break;
                            }
                        }
                    } else {
                        switch (units[unit][16]) {
                            case 0:
                                delay = 300;
                                break;
                            case 1:
                                delay = 350;
                                break;
                            case 2:
                                delay = 300;
                                break;
                            case 3:
                                delay = 350;
                                break;
                        }
                    }
                } else if (units[unit][4] == 30 || units[unit][4] == 27) {
                    // Kinds 30 and 27 share a fixed 90 for every facing.
                    switch (units[unit][16]) {
                        case 0:
                            delay = 90;
                            break;
                        case 1:
                            delay = 90;
                            break;
                        case 2:
                            delay = 90;
                            break;
                        case 3:
                            delay = 90;
                            break;
                    }
                } else if (units[unit][4] == 10) {
                    // Kind 10 gives 400 only to type 0; other types keep 0.
                    switch (units[unit][16]) {
                        case 0:
                            if (units[unit][0] == 0) {
                                delay = 400;
                            }
                            break;
                        case 1:
                            if (units[unit][0] == 0) {
                                delay = 400;
                            }
                            break;
                        case 2:
                            if (units[unit][0] == 0) {
                                delay = 400;
                            }
                            break;
                        case 3:
                            if (units[unit][0] == 0) {
                                delay = 400;
                            }
                            break;
                    }
                } else if (units[unit][4] == 8) {
                    // Kind 8 splits three ways: type 0 gets 280, types 1 to 7 get 181 facing up or
                    // down and 300 facing right or left, and types 8 and 9 get 500. Example: type
                    // 5 facing down gives 181.
                    switch (units[unit][16]) {
                        case 0:
                            if (units[unit][0] == 0) {
                                delay = 280;
                            } else if (units[unit][0] >= 1 && units[unit][0] <= 7) {
                                delay = 181;
                            } else {
                                delay = 500;
                            }
                            break;
                        case 1:
                            if (units[unit][0] == 0) {
                                delay = 280;
                            } else if (units[unit][0] >= 1 && units[unit][0] <= 7) {
                                delay = 300;
                            } else {
                                delay = 500;
                            }
                            break;
                        case 2:
                            if (units[unit][0] == 0) {
                                delay = 280;
                            } else if (units[unit][0] >= 1 && units[unit][0] <= 7) {
                                delay = 181;
                            } else {
                                delay = 500;
                            }
                            break;
                        case 3:
                            if (units[unit][0] == 0) {
                                delay = 280;
                            } else if (units[unit][0] >= 1 && units[unit][0] <= 7) {
                                delay = 300;
                            } else {
                                delay = 500;
                            }
                            break;
                    }
                } else if (units[unit][4] == 29) {
                    // Kind 29 gives 1300, but when column 11 is 7, facings 1, 2 and 3 get 1400
                    // instead.
                    if (units[unit][11] == 7) {
                        switch (units[unit][16]) {
                            case 0:
                                delay = 1300;
                                break;
                            case 1:
                                delay = 1400;
                                break;
                            case 2:
                                delay = 1400;
                                break;
                            case 3:
                                delay = 1400;
                                break;
                        }
                    } else {
                        switch (units[unit][16]) {
                            case 0:
                                delay = 1300;
                                break;
                            case 1:
                                delay = 1300;
                                break;
                            case 2:
                                delay = 1300;
                                break;
                            case 3:
                                delay = 1300;
                                break;
                        }
                    }
                } else if (units[unit][4] == 0) {
                    // Kind 0 depends only on facing: 160 up, 200 right or down, 400 left.
                    switch (units[unit][16]) {
                        case 0:
                            delay = 160;
                            break;
                        case 1:
                            delay = 200;
                            break;
                        case 2:
                            delay = 200;
                            break;
                        case 3:
                            delay = 400;
                            break;
                    }
                }
                break;
            default:
                break;
        }
        // Callers get 0 for any combination not matched above.
        return delay;
    }

    /**
     * Runs one unit's decisions for this step in a fixed order: jump attack, then melee and
     * shooting, then turning at a turn point. A started jump attack or a turn returns at once, so
     * at most one of those happens per call.
     */
    private void updateBehavior(int unit) {
        if (!active) {
            // Only type 0 units that are not active try the jump attack.
            if (units[unit][0] == 0) {//splicer
                // The test is the same for either facing2 value; tryJumpAttack itself reads
                // facing2 to move its aim point 16 pixels left.
                if (game.facing2 == 1) {
                    //no jump attack while the path to the target is blocked
                    if (!game.castShot(units[unit][2], units[unit][3], game.targetX, game.targetY, 4, 1)
                            && !game.castShot(units[unit][2], units[unit][3], game.targetX, (game.playerY >> 8) - 10, 4, 1)
                            && !isBlockedByEntity(unit)
                            && tryJumpAttack(unit)) {
                        new StringBuffer("going into splicer jump attack\t<<")
                                .append(game.castShot(units[unit][2], units[unit][3], game.playerX >> 8, game.playerY >> 8, 4, 1)).toString();
                        // Here cooldowns is reset and action 10 is set only while active is still
                        // false; the return below happens in either case.
                        if (!active) {
                            // Marks the cooldown as -1 before setAction switches the unit into
                            // action 10.
                            cooldowns[unit] = -1;
                            setAction(unit, 10);
                        }
                        return;
                    }
                } else {
                    //no jump attack while the path to the target is blocked
                    if (!game.castShot(units[unit][2], units[unit][3], game.targetX, game.targetY, 4, 1)
                            && !game.castShot(units[unit][2], units[unit][3], game.targetX, (game.playerY >> 8) - 10, 4, 1)
                            && !isBlockedByEntity(unit)
                            && tryJumpAttack(unit)) {
                        new StringBuffer("going into splicer jump attack\t<<")
                                .append(game.castShot(units[unit][2], units[unit][3], game.playerX >> 8, game.playerY >> 8, 4, 1)).toString();
                        if (!active) {
                            cooldowns[unit] = -1;
                            setAction(unit, 10);
                        }
                        return;
                    }
                }
            }
        }
        // Units of type 1 and above skip the jump attack. The melee test (35 pixels, player health
        // above 0) and the shooting test (410 pixels, can shoot, line not blocked) are
        // independent, so both can act in the same call.
        if (units[unit][0] >= 1) {
            if (distance(units[unit][2], units[unit][3], game.playerX >> 8, game.playerY >> 8) <= 35 && game.health > 0) {
                chooseDirectionAndAttack(unit);
            }
            if (distance(units[unit][2], units[unit][3], game.playerX >> 8, game.playerY >> 8) <= 410 && canShootAt(unit) && !isBlockedByEntity(unit)) {
                // resetState runs only when, in addition to the distance, canShootAt and the line
                // of sight, isTargetInRange2 also holds.
                if (isTargetInRange2(unit)) {
                    resetState(unit);
                }
            }
        }

        // Units whose column 11 is 1 never turn at turn points.
        if (units[unit][11] != 1) {
            // once the unit reaches its turn point, it turns towards the player
            if (units[unit][16] == 0) {//if facing up
                // Column 25 holds the y where a unit moving vertically turns, and -1 means none.
                // Moving up, the point is reached once y is at or above it (y is not greater).
                if (units[unit][3] <= units[unit][25] && units[unit][25] != -1) {
                    // Cleared before the turn so that each turn point fires once. If the unit's x
                    // already equals the player's x, the point is still used up but no turn or
                    // return happens.
                    units[unit][25] = -1;
                    if (units[unit][2] > game.playerX >> 8) {
                        // Animation ids are 16 plus the new facing: 16 up, 17 right, 18 down and
                        // 19 left, played on sprite slot 100 plus the unit index.
                        units[unit][16] = 3;//go left
                        ((BaseCanvas) game).setSpriteAnimation(100 + unit, getAnimationId(unit), 19 + jitter());
                        return;
                    } else if (units[unit][2] < game.playerX >> 8) {
                        units[unit][16] = 1;//go right
                        ((BaseCanvas) game).setSpriteAnimation(100 + unit, getAnimationId(unit), 17 + jitter());
                        return;
                    }
                }
            } else if (units[unit][16] == 2) {//if facing down
                // Moving down, the turn point is reached once y is at or below it.
                if (units[unit][3] >= units[unit][25] && units[unit][25] != -1) {
                    units[unit][25] = -1;
                    if (units[unit][2] > game.playerX >> 8) {
                        units[unit][16] = 3;//go left
                        ((BaseCanvas) game).setSpriteAnimation(100 + unit, getAnimationId(unit), 19 + jitter());
                        return;
                    } else if (units[unit][2] < game.playerX >> 8) {
                        units[unit][16] = 1;//go right
                        ((BaseCanvas) game).setSpriteAnimation(100 + unit, getAnimationId(unit), 17 + jitter());
                        return;
                    }
                }
            } else if (units[unit][16] == 3) {//if facing left
                // Column 24 holds the x where a unit moving horizontally turns toward the player's
                // row. Moving left, it is reached once x is at or left of it.
                if (units[unit][2] <= units[unit][24] && units[unit][24] != -1) {
                    units[unit][24] = -1;
                    if (units[unit][3] < game.playerY >> 8) {
                        // A larger y is treated as down, so a player below the unit gives facing
                        // 2.
                        units[unit][16] = 2;//go down
                        ((BaseCanvas) game).setSpriteAnimation(100 + unit, getAnimationId(unit), 18 + jitter());
                        return;
                    } else if (units[unit][3] > game.playerY >> 8) {
                        units[unit][16] = 0;//go up
                        ((BaseCanvas) game).setSpriteAnimation(100 + unit, getAnimationId(unit), 16 + jitter());
                        return;
                    }
                }
            } else if (units[unit][16] == 1) {//if facing right
                // Moving right, the turn point is reached once x is at or right of it.
                if (units[unit][2] >= units[unit][24] && units[unit][24] != -1) {
                    units[unit][24] = -1;
                    if (units[unit][3] < game.playerY >> 8) {
                        units[unit][16] = 2;//go down
                        ((BaseCanvas) game).setSpriteAnimation(100 + unit, getAnimationId(unit), 18 + jitter());
                        return;
                    } else if (units[unit][3] > game.playerY >> 8) {
                        units[unit][16] = 0;//go up
                        ((BaseCanvas) game).setSpriteAnimation(100 + unit, getAnimationId(unit), 16 + jitter());
                        return;
                    }
                }
            }
        }
    }

    // Starts a jump attack when the player is close enough; the facing follows the angle to the player.
    private boolean tryJumpAttack(int unit) {
        // Returns true only when the unit's distance to the aim point falls inside the jump window
        // and the animation has been set.
        boolean found = false;
        int anim = -1;
        int range = 0;
        // While active, range stays 0, so whether the window test passes depends only on
        // getAttackFrame, and column 6 keeps its earlier angle.
        if (!active) {
            if (game.facing2 == 1) {
                // With facing2 1 the aim point is 16 pixels left of the player; the same shifted
                // point is used for the angle below.
                range = (int) distance(units[unit][2], units[unit][3], (game.playerX >> 8) - 16, (game.playerY >> 8));
            } else {
                range = (int) distance(units[unit][2], units[unit][3], (game.playerX >> 8), (game.playerY >> 8));
            }
        }
        // The jump window runs from getAttackFrame(unit) up to 55 pixels. Example: range 40 passes
        // if getAttackFrame returns 40 or less.
        if (range <= 55 && range >= getAttackFrame(unit)) {
            if (!active) {
                if (game.facing2 == 1) {
                    // The angle is stored in column 6 and is read in degrees by the sector tests
                    // that follow: (45,135] up, (135,225] left, (225,315] down, and [0,45] or
                    // (315,360] right.
                    units[unit][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16, (game.playerY >> 8), units[unit][2], units[unit][3], 1);
                } else {
                    units[unit][6] = (short) GameScreen.angleBetween((game.playerX >> 8), (game.playerY >> 8), units[unit][2], units[unit][3], 1);
                }
            }
            // Up sector: facing 0, jump animation 40.
            if (units[unit][6] <= 135 && units[unit][6] > 45) {
                units[unit][16] = 0;
                anim = 40 + jitter();
                // Near either edge of the up sector the jump is shortened by 4 pixels. Between 75
                // and 105 it is shortened by 8.
                if (units[unit][6] <= 75 && units[unit][6] > 45) {
                    range = range - 4;
                } else if (units[unit][6] <= 135 && units[unit][6] > 105) {
                    range = range - 4;
                } else if (units[unit][6] <= 105 && units[unit][6] > 75) {
                    range = range - 8;
                }
            } else if (units[unit][6] <= 225 && units[unit][6] > 135) {
                units[unit][16] = 3;
                anim = 43 + jitter();
                range = range + 5;
            } else if (units[unit][6] <= 315 && units[unit][6] > 225) {
                units[unit][16] = 2;
                anim = 42 + jitter();
                if (!active) {
                    if (units[unit][6] <= 255 && units[unit][6] > 225) {
                        range = range + 5;
                    } else if (units[unit][6] <= 315 && units[unit][6] > 300) {
                        range = range + 5;
                    } else if (units[unit][6] <= 300 && units[unit][6] > 255) {
                        range = range + 5;
                    }
                }
            } else if (units[unit][6] <= 45 && units[unit][6] >= 0 || units[unit][6] > 315 && units[unit][6] <= 360) {
                units[unit][16] = 1;
                anim = 41 + jitter();
                range = range - 8;
            }
            // The jump speed is the adjusted range divided by the animation's time cost, using
            // integer division. Example: range 40 at angle 90 becomes 32, and 32 / 4 gives 8.
            // Column 6 must lie in 0 to 360 here; otherwise anim stays -1, jumpTimeCost returns 0
            // and the division throws ArithmeticException.
            units[unit][10] = (short) (range / jumpTimeCost(anim));
            ((BaseCanvas) game).setSpriteAnimation(100 + unit, getAnimationId(unit), anim);
            found = true;
        }
        return found;
    }

    /**
     * Returns 0, so adding it to an animation id leaves the id unchanged.
     */
    public static int jitter() {
        return 0;
    }

    /**
     * Gives 4 for jump animations 40 to 43 and 0 for any other id; tryJumpAttack divides by the
     * result.
     */
    private static int jumpTimeCost(int anim) {
        int time = 0;
        switch (anim) {
            case 40:
                time = 4;
                break;
            case 41:
                time = 4;
                break;
            case 42:
                time = 4;
                break;
            case 43:
                time = 4;
                break;
        }
        return time;
    }

    // True if the map tile under the pixel position is solid; positions outside the map are free.
    public final boolean isTileBlocked(int x, int y) {
        int blocked = 0;
        // A tolerance of 8 means 8-pixel tiles (shift 3); any other value means 16-pixel tiles
        // (shift 4). Example: x = 37 with shift 4 is tile column 2.
        int shift = game.tolerance == 8 ? 3 : 4;

        // fadeX and fadeY act as the map size in tiles; negative or out-of-range tile coordinates
        // count as free, not blocked.
        if ((x >> shift < game.fadeX && y >> shift < game.fadeY && (x >> shift) > -1) && (y >> shift) > -1) {

            // Masking with 0x1fff and then 0xfff leaves the low 12 bits as the tile id. Ids up to
            // game.attackRange are free unless they equal blockedTile, exitTileB, exitA or exitB;
            // larger ids are solid.
            if ((blocked = game.dialog.getTile((x >> shift), (y >> shift)) & 0x1fff & 0xfff) <= game.attackRange
                    && blocked != game.blockedTile && blocked != game.exitTileB
                    && blocked != game.exitA && blocked != game.exitB) {

                return false;
            } else {
                return true;
            }

        } else {
            return false;
        }
    }


    // Checks, in the direction of the unit's path target (columns 21 and 22), whether both the
    // horizontal and the vertical step are blocked.
    private boolean canSidestep(int unit) {
        boolean found = false;
        // The four branches are the four diagonal quadrants of the path target relative to the
        // unit. If the target shares the unit's x or y, no branch matches and the result is false.
        if (units[unit][2] > units[unit][21] && units[unit][3] < units[unit][22]) {
            // The shift grows from 0 to 16 pixels in steps of game.tolerance, which must be
            // positive for the loop to end. Example: tolerance 8 gives shifts 0, 8 and 16.
            for (int step = 0; step <= 16; step += game.tolerance) {
                // First the segment moved toward the target horizontally is tested at both ends
                // for tiles and then for sprites; only when it is blocked is the vertical shift
                // tested.
                if (isTileBlocked(units[unit][2] + attackStartX[unit] - step, units[unit][3] + attackStartY[unit])
                        || isTileBlocked(units[unit][2] + attackEndX[unit] - step, units[unit][3] + attackEndY[unit])
                        || collidesWithSprites(units[unit][2] + attackStartX[unit] - step, units[unit][3] + attackStartY[unit],
                        units[unit][2] + attackEndX[unit] - step, units[unit][3] + attackEndY[unit])) {
                    if (isTileBlocked(units[unit][2] + attackStartX[unit], units[unit][3] + attackStartY[unit] + step)
                            || isTileBlocked(units[unit][2] + attackEndX[unit], units[unit][3] + attackEndY[unit] + step)
                            || collidesWithSprites(units[unit][2] + attackStartX[unit], units[unit][3] + attackStartY[unit] + step,
                            units[unit][2] + attackEndX[unit], units[unit][3] + attackEndY[unit] + step)) {
                        // Returns on the first shift where both directions are blocked. At shift 0
                        // both tests look at the unmoved segment.
                        return true;
                    }
                }
            }
        } else if (units[unit][2] < units[unit][21] && units[unit][3] < units[unit][22]) {
            for (int step = 0; step <= 16; step += game.tolerance) {
                if (isTileBlocked(units[unit][2] + attackStartX[unit] + step, units[unit][3] + attackStartY[unit])
                        || isTileBlocked(units[unit][2] + attackEndX[unit] + step, units[unit][3] + attackEndY[unit])
                        || collidesWithSprites(units[unit][2] + attackStartX[unit] + step, units[unit][3] + attackStartY[unit],
                        units[unit][2] + attackEndX[unit] + step, units[unit][3] + attackEndY[unit])) {
                    if (isTileBlocked(units[unit][2] + attackStartX[unit], units[unit][3] + attackStartY[unit] + step)
                            || isTileBlocked(units[unit][2] + attackEndX[unit], units[unit][3] + attackEndY[unit] + step)
                            || collidesWithSprites(units[unit][2] + attackStartX[unit], units[unit][3] + attackStartY[unit] + step,
                            units[unit][2] + attackEndX[unit], units[unit][3] + attackEndY[unit] + step)) {
                        return true;
                    }
                }
            }
        } else if (units[unit][2] < units[unit][21] && units[unit][3] > units[unit][22]) {
            for (int step = 0; step <= 16; step += game.tolerance) {
                if (isTileBlocked(units[unit][2] + attackStartX[unit] + step, units[unit][3] + attackStartY[unit])
                        || isTileBlocked(units[unit][2] + attackEndX[unit] + step, units[unit][3] + attackEndY[unit])
                        || collidesWithSprites(units[unit][2] + attackStartX[unit] + step, units[unit][3] + attackStartY[unit],
                        units[unit][2] + attackEndX[unit] + step, units[unit][3] + attackEndY[unit])) {
                    if (isTileBlocked(units[unit][2] + attackStartX[unit], units[unit][3] + attackStartY[unit] - step)
                            || isTileBlocked(units[unit][2] + attackEndX[unit], units[unit][3] + attackEndY[unit] - step)
                            || collidesWithSprites(units[unit][2] + attackStartX[unit], units[unit][3] + attackStartY[unit] - step,
                            units[unit][2] + attackEndX[unit], units[unit][3] + attackEndY[unit] - step)) {
                        return true;
                    }
                }
            }
        } else if (units[unit][2] > units[unit][21] && units[unit][3] > units[unit][22]) {
            for (int step = 0; step <= 16; step += game.tolerance) {
                if (isTileBlocked(units[unit][2] + attackStartX[unit] - step, units[unit][3] + attackStartY[unit])
                        || isTileBlocked(units[unit][2] + attackEndX[unit] - step, units[unit][3] + attackEndY[unit])
                        || collidesWithSprites(units[unit][2] + attackStartX[unit] - step, units[unit][3] + attackStartY[unit],
                        units[unit][2] + attackEndX[unit] - step, units[unit][3] + attackEndY[unit])) {
                    if (isTileBlocked(units[unit][2] + attackStartX[unit], units[unit][3] + attackStartY[unit] - step)
                            || isTileBlocked(units[unit][2] + attackEndX[unit], units[unit][3] + attackEndY[unit] - step)
                            || collidesWithSprites(units[unit][2] + attackStartX[unit], units[unit][3] + attackStartY[unit] - step,
                            units[unit][2] + attackEndX[unit], units[unit][3] + attackEndY[unit] - step)) {
                        return true;
                    }
                }
            }
        }
        // Reached only when no shift blocked both directions.
        return found;
    }

    // True if the line from the unit to the target crosses one edge of an active entity's box.
    public final boolean isBlockedByEntity(int unit) {
        boolean found = false;
        int count = 0;
        // A four-value box is read back from this buffer: x offset, y offset, width and height
        // from the entity's base position. fillBounds refills it for each entity.
        short[] offsets = new short[10];
        // Walks the first activeCount2 entries of game.activeIds; each holds an index into
        // game.entities.
        for (short slot = 0; slot < game.activeCount2; slot++) {
            int ent = game.activeIds[slot];

            // Only entities whose column 3 is 11 or more are tested, except one with column 3 of
            // 11 and column 2 of 6.
            if (game.entities[ent][3] >= 11) {
                if (!(game.entities[ent][3] == 11 && game.entities[ent][2] == 6)) {
                    short shape = game.entities[ent][5];
                    ((BaseCanvas) game).fillBounds(offsets, game.getAbility(game.entities[ent][10]), shape, 0);

                    short baseX = game.entities[ent][0];
                    short baseY = game.entities[ent][1];
                    // Types 1 to 12 test the line from the unit to a point 10 pixels above the
                    // player's y at game.targetX against all four box edges. Type 0 tests that
                    // line and also the line to (targetX, targetY).
                    if (
                    (units[unit][0] > 0 && units[unit][0] <= 12) && (game.linesCross(baseX + offsets[0], baseY + offsets[1], baseX + offsets[0] + offsets[2], baseY + offsets[1], game.targetX, (game.playerY >> 8) - 10, units[unit][2], units[unit][3])
                            || game.linesCross(baseX + offsets[0] + offsets[2], baseY + offsets[1], baseX + offsets[0] + offsets[2], baseY + offsets[1] + offsets[3], game.targetX, (game.playerY >> 8) - 10, units[unit][2], units[unit][3])
                            || game.linesCross(baseX + offsets[0] + offsets[2], baseY + offsets[1] + offsets[3], baseX + offsets[0], baseY + offsets[1] + offsets[3], game.targetX, (game.playerY >> 8) - 10, units[unit][2], units[unit][3])
                            || game.linesCross(baseX + offsets[0], baseY + offsets[1] + offsets[3], baseX + offsets[0], baseY + offsets[1], game.targetX, (game.playerY >> 8) - 10, units[unit][2], units[unit][3])
                    ) || units[unit][0] == 9 && units[unit][0] == 8 &&
                            (game.linesCross(baseX + offsets[0], baseY + offsets[1], baseX + offsets[0] + offsets[2], baseY + offsets[1], game.targetX, (game.playerY >> 8) - 10, units[unit][2], units[unit][3])
                                    || game.linesCross(baseX + offsets[0] + offsets[2], baseY + offsets[1], baseX + offsets[0] + offsets[2], baseY + offsets[1] + offsets[3], game.targetX, (game.playerY >> 8) - 10, units[unit][2], units[unit][3])
                                    || game.linesCross(baseX + offsets[0] + offsets[2], baseY + offsets[1] + offsets[3], baseX + offsets[0], baseY + offsets[1] + offsets[3], game.targetX, (game.playerY >> 8) - 10, units[unit][2], units[unit][3])
                                    || game.linesCross(baseX + offsets[0], baseY + offsets[1] + offsets[3], baseX + offsets[0], baseY + offsets[1], game.targetX, (game.playerY >> 8) - 10, units[unit][2], units[unit][3])
                            ) || units[unit][0] == 0 && (
                            //splicer: both target heights are checked
                            game.linesCross(baseX + offsets[0], baseY + offsets[1], baseX + offsets[0] + offsets[2], baseY + offsets[1], game.targetX, game.targetY, units[unit][2], units[unit][3])
                                    || game.linesCross(baseX + offsets[0] + offsets[2], baseY + offsets[1], baseX + offsets[0] + offsets[2], baseY + offsets[1] + offsets[3], game.targetX, game.targetY, units[unit][2], units[unit][3])
                                    || game.linesCross(baseX + offsets[0] + offsets[2], baseY + offsets[1] + offsets[3], baseX + offsets[0], baseY + offsets[1] + offsets[3], game.targetX, game.targetY, units[unit][2], units[unit][3])
                                    || game.linesCross(baseX + offsets[0], baseY + offsets[1] + offsets[3], baseX + offsets[0], baseY + offsets[1], game.targetX, game.targetY, units[unit][2], units[unit][3])
                                    || game.linesCross(baseX + offsets[0], baseY + offsets[1], baseX + offsets[0] + offsets[2], baseY + offsets[1], game.targetX, (game.playerY >> 8) - 10, units[unit][2], units[unit][3])
                                    || game.linesCross(baseX + offsets[0] + offsets[2], baseY + offsets[1], baseX + offsets[0] + offsets[2], baseY + offsets[1] + offsets[3], game.targetX, (game.playerY >> 8) - 10, units[unit][2], units[unit][3])
                                    || game.linesCross(baseX + offsets[0] + offsets[2], baseY + offsets[1] + offsets[3], baseX + offsets[0], baseY + offsets[1] + offsets[3], game.targetX, (game.playerY >> 8) - 10, units[unit][2], units[unit][3])
                                    || game.linesCross(baseX + offsets[0], baseY + offsets[1] + offsets[3], baseX + offsets[0], baseY + offsets[1], game.targetX, (game.playerY >> 8) - 10, units[unit][2], units[unit][3]))) {
                        // The first crossing with any tested entity ends the search; if no edge is
                        // crossed the result is false.
                        return true;
                    }
                }
            }
        }
        return found;
    }

}
