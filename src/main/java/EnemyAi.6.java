public final class EnemyAi implements ProbabilityTable, Updatable, SpriteData, OffsetTable, Updatable2 {

    public static short[][] directionTable;
    public GameScreen game;
    public byte mode = 0;
    public short[][] entities;
    public int[] pathX;
    public byte[] animFrames2;
    public byte[] animDelays;
    public byte[] boardIndex;
    public byte[] effectData;
    public int[] waypointY;
    public int[] lastSprite;
    public int animId = -1;
    public byte[] bottomOffsetY;
    public byte[] attackLeftX;
    public byte[] attackRightX;
    public byte[] colorData;
    public byte[] frameH;
    public short[][] attrs;
    public byte[] damageData;
    public byte[] aimBuf;
    public byte[] cooldownBuf;

    // Per-frame update of one enemy: attack, chase the player and turn at the stored turn points.
    private void updateState(int used) {
        // The attack check runs first: an enemy of kind 0 that sees the player along both rays (to
        // the centre and to 10 pixels above the feet) with no solid object between starts an
        // attack and skips all turning below.
        if (entities[used][0] == 0 && (game.facing2 == 1 &&
                !game.castRay(entities[used][2], entities[used][3], game.centerX, game.centerY, 4, 1)
                && !game.castRay(entities[used][2], entities[used][3], game.centerX, (game.playerY >> 8) - 10, 4, 1)
                && !collidesWithEntity(used)
                || game.facing2 != 1
                && !game.castRay(entities[used][2], entities[used][3], game.centerX, game.centerY, 4, 1)
                && !game.castRay(entities[used][2], entities[used][3], game.centerX, (game.playerY >> 8) - 10, 4, 1)
                && !collidesWithEntity(used))
                && tryAttack(used)) {
            // Clearing pathX drops any path in progress so the enemy does not resume it after the
            // attack.
            pathX[used] = -1;
            setStep(used, 10);
            return;
        }
        // Kinds 1 and up never take the attack branch above; they only turn toward the player when
        // within the range from getFrameDelay and the player still has health.
        if (entities[used][0] >= 1) {
            if (distance(entities[used][2], entities[used][3],
                    (game.playerX >> 8), (game.playerY >> 8)) <= getFrameDelay(used) && game.health > 0) {
                updateDirection(used);
            }
            // 232 pixels is the outer range for the shooting idle reset; the shot also needs a
            // clear line, no solid object between and the enemy on screen.
            if (distance(entities[used][2],
                    entities[used][3],
                    (game.playerX >> 8),
                    (game.playerY >> 8)) <= 232L
                    && canShoot(used) && !collidesWithEntity(used) && isOnScreen(used)) {
                resetIdleState(used);
            }
        }
        // Direction 0 moves up, 2 down, 1 right and 3 left; column 25 holds a y turn point and
        // column 24 an x turn point, with -1 meaning none is pending.
        if (entities[used][11] != 1) {
            if (entities[used][16] == 0) {
                // Moving up, the turn triggers once y reaches or passes the stored point; the
                // point is cleared first so it fires only once.
                if (entities[used][3] <= entities[used][25] && entities[used][25] != -1) {
                    entities[used][25] = -1;
                    // If the enemy already shares the player's column neither branch runs, and the
                    // method falls through with the direction unchanged.
                    if (entities[used][2] > game.playerX >> 8) {
                        entities[used][16] = 3;
                        ((BaseCanvas) game).setSprite(used + 75, delayFor(used), 19 + zero());
                        return;
                    } else if (entities[used][2] < game.playerX >> 8) {
                        entities[used][16] = 1;
                        ((BaseCanvas) game).setSprite(used + 75, delayFor(used), 17 + zero());
                        return;
                    }
                }
            } else if (entities[used][16] == 2) {
                // Moving down, the same turn fires once y reaches or passes the stored point from
                // above.
                if (entities[used][3] >= entities[used][25] && entities[used][25] != -1) {
                    entities[used][25] = -1;
                    if (entities[used][2] > game.playerX >> 8) {
                        entities[used][16] = 3;
                        ((BaseCanvas) game).setSprite(used + 75, delayFor(used), 19 + zero());
                        return;
                    } else if (entities[used][2] < game.playerX >> 8) {
                        entities[used][16] = 1;
                        ((BaseCanvas) game).setSprite(used + 75, delayFor(used), 17 + zero());
                        return;
                    }
                }
            } else if (entities[used][16] == 3) {
                // Moving left, the turn fires once x reaches or passes the stored x point; the new
                // vertical direction follows the player's row.
                if (entities[used][2] <= entities[used][24] && entities[used][24] != -1) {
                    entities[used][24] = -1;
                    if (entities[used][3] < game.playerY >> 8) {
                        entities[used][16] = 2;
                        ((BaseCanvas) game).setSprite(used + 75, delayFor(used), 18 + zero());
                        return;
                    } else if (entities[used][3] > game.playerY >> 8) {
                        entities[used][16] = 0;
                        ((BaseCanvas) game).setSprite(used + 75, delayFor(used), 16 + zero());
                        return;
                    }
                }
            } else if (entities[used][16] == 1) {
                // Moving right, mirror of the left-moving case; the last branch has no return
                // because nothing follows it.
                if (entities[used][2] >= entities[used][24] && entities[used][24] != -1) {
                    entities[used][24] = -1;
                    if (entities[used][3] < game.playerY >> 8) {
                        entities[used][16] = 2;
                        ((BaseCanvas) game).setSprite(used + 75, delayFor(used), 18 + zero());
                        return;
                    } else if (entities[used][3] > game.playerY >> 8) {
                        entities[used][16] = 0;
                        ((BaseCanvas) game).setSprite(used + 75, delayFor(used), 16 + zero());
                    }
                }
            }
        }
    }

    // Starts an attack toward the player when in range: picks the facing from the angle and the step count from the distance.
    private boolean tryAttack(final int index) {
        // Pixel positions of the player are stored with 8 fractional bits, so every use shifts
        // right by 8.
        boolean attacked = false;
        int sprite = -1;
        int distance;
        int subindex = 0;
        // With facing2 equal to 1 the aim point moves 16 pixels left of the player.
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
        // The attack only starts between the getFrameDelay distance and 75 pixels, so an enemy
        // already too close does not attack.
        if (distance <= 75 && distance >= getFrameDelay(index)) {
            if (game.facing2 == 1) {
                // The angle runs from the player to the enemy, so its range picks the side of the
                // player the enemy stands on and thus which way it must face.
                entities[index][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16,
                        game.playerY >> 8, entities[index][2], entities[index][3], 1);
            } else {
                entities[index][6] = (short) GameScreen.angleBetween(game.playerX >> 8,
                        game.playerY >> 8, entities[index][2],
                        entities[index][3], 1);
            }
            // 45 to 135 degrees gives direction 0 (up); the distance is trimmed by 4 near the ends
            // of that range.
            if ((entities[index][6] <= 135) && (entities[index][6] > 45)) {
                entities[index][16] = 0;
                sprite = 40 + zero();
                if ((entities[index][6] <= 75 && entities[index][6] > 45) ||
                        (entities[index][6] <= 135 && entities[index][6] > 105)) {
                    subindex = -4;
                } else if (entities[index][6] <= 135 && entities[index][6] > 105) {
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
            // Column 10 gets the step count: for example 60 pixels over stepFor's 5 gives 12
            // steps. If no angle range matched, sprite stays -1 and stepFor returns 0, so this
            // division would throw.
            entities[index][10] = (short) (distance / stepFor(sprite));
            ((BaseCanvas) game).setSprite(index + 75, delayFor(index), sprite);
            attacked = true;
        }
        return attacked;
    }

    /**
     * Added to every sprite id; it returns 0, so the ids are used as written.
     */
    public static int zero() {
        return 0;
    }

    /**
     * Pixels moved per step for the four attack sprites 40 to 43; any other id gives 0.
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
        if (i >> 3 < game.mapWidth && j >> 3 < game.mapHeight && i >> 3 > -1 && j >> 3 > -1) {
            // Only the low 12 bits of the tile value take part; the mask with 8191 does not change
            // that result.
            bits = (game.dialog.tileAt(i >> 3, j >> 3) & 8191) & 4095;
            if (bits > game.maxWalkCost || bits == game.blockedValue || bits == game.exitB
                    || bits == game.blockedValueB || bits == game.blockedValueC) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    // Checks both axes toward the navigation target (columns 21/22) for obstacles within 16 pixels.
    private boolean canBypass(final int index) {
        boolean intersects = false;
        if (entities[index][2] > entities[index][21] &&
                entities[index][3] < entities[index][22]) {
            // The step follows game.tileBits; both the sideways probe and the vertical probe at
            // the same offset must be blocked, so one free axis means no obstacle.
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
        // A new box buffer is made on every call and refilled for each solid object.
        boolean collided = false;
        int entry_z = 0;
        short[] box = new short[10];
        for (short k = 0; k < game.activeCount; k = (short) (k + 1)) {
            entry_z = game.activeList[k];
            // Entries of kind 11 or higher count as solid, except kind 11 with subtype 6.
            if (game.entries[entry_z][3] >= 11
                    && !(game.entries[entry_z][3] == 11 && game.entries[entry_z][2] == 6)) {
                int spr = game.entries[entry_z][5];
                ((BaseCanvas) game).fillSpriteBox(box, game.getSpriteBase(game.entries[entry_z][10]), (short) spr, 0);
                int ax = game.entries[entry_z][0];
                int ay = game.entries[entry_z][1];
                // Kinds 1 to 12, including 8, test only the ray to 10 pixels above the player's
                // feet; kind 0 also tests the ray to the player's centre.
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
        for (int k = 0, x = 0, y = 0, c = 0, offx = 0, offy = 0, l = 0, r = 0; k < game.activeCount; k++) {
            r = game.activeList[k];
            if (game.entries[r][3] >= 11
                    && !(game.entries[r][3] == 11 && game.entries[r][2] == 6)) {
                // A zero width or height is widened to 2 so a straight line still has an area to
                // test.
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
                // The (-1, -1) pair means a 5 by 5 box with its corner at the first point; that
                // check runs after the widening so it overrides it.
                if (a == -1 && b == -1) {
                    x = i;
                    y = j;
                    offx = offy = 5;
                }
                short spr = game.entries[r][5];
                ((BaseCanvas) game).fillSpriteBox(box, game.getSpriteBase(game.entries[r][10]), (short) spr, 0);
                c = game.entries[r][0];
                l = game.entries[r][1];
                // Objects whose sprite box has no width or height are skipped.
                if (box[2] > 0 && box[3] > 0 && BaseCanvas.boxesOverlap(c + box[0], l + box[1], box[2], box[3], x, y, offx, offy)) {
                    return true;
                }
            }
        }
        return bl;
    }

    /**
     * Sets the step and walking sprite for the current direction; an unknown direction passes
     * sprite -1 to setSprite.
     */
    private void setAnimation(int index) {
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
        ((BaseCanvas) game).setSprite(index + 75, delayFor(index), sprite);
    }

    /**
     * Up and left count column 10 downward, right and down count it upward, so the limit is
     * reached at -mdx or mdx by direction.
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
        if (entities[index][16] == 3 || entities[index][16] == 1) {
            // An equal y turns downward and an equal x turns right, because the else branches use
            // >=.
            if (j < t) {
                entities[index][16] = 0;
                if (aflags == 0) {
                    ((BaseCanvas) game).setSprite(index + 75, delayFor(index), 4 + zero());
                } else if (aflags == 1) {
                    ((BaseCanvas) game).setSprite(index + 75, delayFor(index), 16 + zero());
                }
            } else if (j >= t) {
                entities[index][16] = 2;
                if (aflags == 0) {
                    ((BaseCanvas) game).setSprite(index + 75, delayFor(index), 6 + zero());
                } else if (aflags == 1) {
                    ((BaseCanvas) game).setSprite(index + 75, delayFor(index), 18 + zero());
                }
            }
        } else if (entities[index][16] == 0 || entities[index][16] == 2) {
            if (i < s) {
                entities[index][16] = 3;
                if (aflags == 0) {
                    ((BaseCanvas) game).setSprite(index + 75, delayFor(index), 7 + zero());
                } else if (aflags == 1) {
                    ((BaseCanvas) game).setSprite(index + 75, delayFor(index), 19 + zero());
                }
            } else if (i >= s) {
                entities[index][16] = 1;
                if (aflags == 0) {
                    ((BaseCanvas) game).setSprite(index + 75, delayFor(index), 5 + zero());
                } else if (aflags == 1) {
                    ((BaseCanvas) game).setSprite(index + 75, delayFor(index), 17 + zero());
                }
            }
        }
    }

    // Tries the directions 0, 1, 2, 3 in turn and walks toward the first free one.
    private void tryReroute(int index) {
        // i names the direction being tried: 1 up, 2 right, 3 down and 4 left; each later try runs
        // only when the one before was blocked.
        int i = 1;
        boolean bl = false;
        entities[index][16] = 0;
        initShadowFrames(index);
        // Probes 0 to 8 pixels ahead in steps of game.tileBits; the first blocked probe rejects
        // the direction.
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
        if (bl) {
            i = 2;
            bl = false;
        } else {
            entities[index][16] = 0;
            setStep(index, 6);
            ((BaseCanvas) game).setSprite(index + 75, delayFor(index), 4 + zero());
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
                ((BaseCanvas) game).setSprite(index + 75, delayFor(index), 5 + zero());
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
                ((BaseCanvas) game).setSprite(index + 75, delayFor(index), 6 + zero());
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
            // With all four directions blocked onFullyBlocked takes over and nothing is set here.
            if (bl) {
                onFullyBlocked(index);
                return;
            }
            entities[index][16] = 3;
            setStep(index, 6);
            ((BaseCanvas) game).setSprite(index + 75, delayFor(index), 7 + zero());
        }
    }

    // Moves to the next (x, y, direction) triple of the enemy's path, wrapping at the end.
    private void advanceWaypoint(int index) {
        // Kinds below 9 jump to the stored point; kinds 9 and up move only in the two cases below,
        // and otherwise only take the new direction.
        if (entities[index][0] < 9) {
            entities[index][2] = directionTable[entities[index][17]][entities[index][18]];
            entities[index][3] = directionTable[entities[index][17]][entities[index][19]];
        } else {
            if (entities[index][11] == 4) {
                // Column 32 is 1-based: for example 3 reads the x of the triple at offset 6.
                entities[index][2] = directionTable[entities[index][17]][0 + ((entities[index][32] - 1) * 3)];
            } else if (entities[index][18] == 32) {
                entities[index][2] = directionTable[entities[index][17]][entities[index][18]];
                entities[index][3] = directionTable[entities[index][17]][entities[index][19]];
            }
        }
        // Columns 18, 19 and 20 index the x, y and direction of the current triple in path row 17,
        // so they always move by 3 together.
        entities[index][16] = directionTable[entities[index][17]][entities[index][20]];
        entities[index][18] += 3;
        entities[index][19] += 3;
        entities[index][20] += 3;
        // When the direction index runs past the end the path restarts at its first triple.
        if (entities[index][20] >= directionTable[entities[index][17]].length) {
            entities[index][18] = 0;
            entities[index][19] = 1;
            entities[index][20] = 2;
        }
        if (entities[index][0] < 9) {
            switch (entities[index][0]) {
                case 0:
                case 1:
                case 7:
                case 8:
                    ((BaseCanvas) game).setSprite(index + 75, delayFor(index), 4 + entities[index][16] + zero());
                    break;
                default:
                    break;
            }
        }
    }

    private void checkWaypoint(int index) {

        // A waypoint counts as reached once the enemy reaches or passes it on the axis it is
        // moving along, so an overshoot still advances.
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
     * Sprite delay by enemy kind; other kinds get -1.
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
        // The old step is saved before it is overwritten so the previous one stays readable.
        game.costTable[index] = entities[index][4];
        entities[index][4] = (short) stepA;
    }
}
