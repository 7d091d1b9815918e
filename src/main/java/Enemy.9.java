/**
 * Runs the per-unit movement, collision and path-following logic for enemies, each unit being one
 * row of the attributes table: [0] a type code, [2] and [3] its position, [4] a state, [16] a
 * direction 0 to 3, [17] to [20] a cursor into frameTable. checkFrameTrigger advances a unit to
 * the next waypoint triple once it reaches the current one, and advanceFrame then updates
 * position, direction and visuals. tryDirections and checkWallHit probe up to 8 pixels ahead
 * through isTileBlocked and collidesWithAnySprite, reading the attackBox offsets for the unit.
 * Direction changes go through setDirection or tryDirections, and state changes mostly through
 * setState. Every display call casts game to GameView, so the engine instance must be one.
 */
public class Enemy implements UnitTable, Collidable, LevelData, Animated, Resettable {
    public GameEngine game;
    public byte[] bodyBoxX1;
    public byte[] bodyBoxY1;
    public byte[] bodyBoxX2;
    /**
     * Per-unit corner offsets, indexed like the attributes rows; the pair (attackBoxX1,
     * attackBoxY12) and the pair (attackBoxX2, attackBoxY2) give the two ends of the probe segment
     * added to the unit position before every blocking test below.
     */
    public byte[] attackBoxX1;
    public byte[] attackBoxY12;
    public byte[] attackBoxX2;
    public byte[] attackBoxY2;
    public byte[] extraBoxX;
    public byte[] extraBoxY;
    /**
     * Static, so all Enemy instances share it; each row is a path of (x, y, direction) triples,
     * picked by attributes[index][17] and read at the indices held in [18], [19] and [20].
     */
    public static short[][] frameTable;
    /**
     * One row per unit, indexed by the same index every method takes.
     */
    public short[][] attributes;

    /**
     * Returns true when the unit is boxed in toward its target ([21], [22]): for some probe
     * distance, both the horizontal move and the vertical move toward the target are blocked by a
     * tile or a sprite. The quadrant picks the probe signs. If the unit shares either coordinate
     * with the target, no branch matches and the result is false.
     */
    public boolean checkWallHit(int index) {
        boolean result = false;
        int offset;
        // Unit right of and above the target (x greater, y smaller), so the probes go toward
        // smaller x and larger y.
        if (this.attributes[index][2] > this.attributes[index][21] && this.attributes[index][3] < this.attributes[index][22]) {
            // Offsets run 0, moveStep, 2*moveStep... up to 8; with moveStep 4 that is 0, 4, 8.
            // moveStep must be positive or the loop never ends.
            for (offset = 0; offset <= 8; offset += this.game.moveStep) {
                // The first half tests the segment shifted horizontally, the second the segment
                // shifted vertically; either half being clear (both endpoint tiles free and no
                // sprite overlapping the box) skips to the next offset, so only both being blocked
                // ends the method.
                if (!this.isTileBlocked(this.attributes[index][2] + this.attackBoxX1[index] - offset, this.attributes[index][3] + this.attackBoxY12[index]) && !this.isTileBlocked(this.attributes[index][2] + this.attackBoxX2[index] - offset, this.attributes[index][3] + this.attackBoxY2[index]) && !this.collidesWithAnySprite(this.attributes[index][2] + this.attackBoxX1[index] - offset, this.attributes[index][3] + this.attackBoxY12[index], this.attributes[index][2] + this.attackBoxX2[index] - offset, this.attributes[index][3] + this.attackBoxY2[index]) || !this.isTileBlocked(this.attributes[index][2] + this.attackBoxX1[index], this.attributes[index][3] + this.attackBoxY12[index] + offset) && !this.isTileBlocked(this.attributes[index][2] + this.attackBoxX2[index], this.attributes[index][3] + this.attackBoxY2[index] + offset) && !this.collidesWithAnySprite(this.attributes[index][2] + this.attackBoxX1[index], this.attributes[index][3] + this.attackBoxY12[index] + offset, this.attributes[index][2] + this.attackBoxX2[index], this.attributes[index][3] + this.attackBoxY2[index] + offset)) {
                    continue;
                }

                // Reached only when both axis probes at this offset are blocked.
                this.game.debugLog("mein idhar hi hu atak gaya hu 1111111111");
                return true;
            }
        } else if (this.attributes[index][2] < this.attributes[index][21] && this.attributes[index][3] < this.attributes[index][22]) {
            for (offset = 0; offset <= 8; offset += this.game.moveStep) {
                if (!this.isTileBlocked(this.attributes[index][2] + this.attackBoxX1[index] + offset, this.attributes[index][3] + this.attackBoxY12[index]) && !this.isTileBlocked(this.attributes[index][2] + this.attackBoxX2[index] + offset, this.attributes[index][3] + this.attackBoxY2[index]) && !this.collidesWithAnySprite(this.attributes[index][2] + this.attackBoxX1[index] + offset, this.attributes[index][3] + this.attackBoxY12[index], this.attributes[index][2] + this.attackBoxX2[index] + offset, this.attributes[index][3] + this.attackBoxY2[index]) || !this.isTileBlocked(this.attributes[index][2] + this.attackBoxX1[index], this.attributes[index][3] + this.attackBoxY12[index] + offset) && !this.isTileBlocked(this.attributes[index][2] + this.attackBoxX2[index], this.attributes[index][3] + this.attackBoxY2[index] + offset) && !this.collidesWithAnySprite(this.attributes[index][2] + this.attackBoxX1[index], this.attributes[index][3] + this.attackBoxY12[index] + offset, this.attributes[index][2] + this.attackBoxX2[index], this.attributes[index][3] + this.attackBoxY2[index] + offset)) {
                    continue;
                }

                this.game.debugLog("mein idhar hi hu atak gaya hu 222222222222222222 ");
                return true;
            }
        } else if (this.attributes[index][2] < this.attributes[index][21] && this.attributes[index][3] > this.attributes[index][22]) {
            for (offset = 0; offset <= 8; offset += this.game.moveStep) {
                if (!this.isTileBlocked(this.attributes[index][2] + this.attackBoxX1[index] + offset, this.attributes[index][3] + this.attackBoxY12[index]) && !this.isTileBlocked(this.attributes[index][2] + this.attackBoxX2[index] + offset, this.attributes[index][3] + this.attackBoxY2[index]) && !this.collidesWithAnySprite(this.attributes[index][2] + this.attackBoxX1[index] + offset, this.attributes[index][3] + this.attackBoxY12[index], this.attributes[index][2] + this.attackBoxX2[index] + offset, this.attributes[index][3] + this.attackBoxY2[index]) || !this.isTileBlocked(this.attributes[index][2] + this.attackBoxX1[index], this.attributes[index][3] + this.attackBoxY12[index] - offset) && !this.isTileBlocked(this.attributes[index][2] + this.attackBoxX2[index], this.attributes[index][3] + this.attackBoxY2[index] - offset) && !this.collidesWithAnySprite(this.attributes[index][2] + this.attackBoxX1[index], this.attributes[index][3] + this.attackBoxY12[index] - offset, this.attributes[index][2] + this.attackBoxX2[index], this.attributes[index][3] + this.attackBoxY2[index] - offset)) {
                    continue;
                }

                this.game.debugLog("mein idhar hi hu atak gaya hu 3333333333333333333 ");
                return true;
            }
        } else if (this.attributes[index][2] > this.attributes[index][21] && this.attributes[index][3] > this.attributes[index][22]) {
            for (offset = 0; offset <= 8; offset += this.game.moveStep) {
                if (!this.isTileBlocked(this.attributes[index][2] + this.attackBoxX1[index] - offset, this.attributes[index][3] + this.attackBoxY12[index]) && !this.isTileBlocked(this.attributes[index][2] + this.attackBoxX2[index] - offset, this.attributes[index][3] + this.attackBoxY2[index]) && !this.collidesWithAnySprite(this.attributes[index][2] + this.attackBoxX1[index] - offset, this.attributes[index][3] + this.attackBoxY12[index], this.attributes[index][2] + this.attackBoxX2[index] - offset, this.attributes[index][3] + this.attackBoxY2[index]) || !this.isTileBlocked(this.attributes[index][2] + this.attackBoxX1[index], this.attributes[index][3] + this.attackBoxY12[index] - offset) && !this.isTileBlocked(this.attributes[index][2] + this.attackBoxX2[index], this.attributes[index][3] + this.attackBoxY2[index] - offset) && !this.collidesWithAnySprite(this.attributes[index][2] + this.attackBoxX1[index], this.attributes[index][3] + this.attackBoxY12[index] - offset, this.attributes[index][2] + this.attackBoxX2[index], this.attributes[index][3] + this.attackBoxY2[index] - offset)) {
                    continue;
                }

                this.game.debugLog("mein idhar hi hu atak gaya hu 44444444444444444444 ");
                return true;
            }
        }

        // Stays false here: either no quadrant matched or every offset had a clear axis.
        return result;
    }

    /**
     * Returns true as soon as one qualifying sprite's box has an edge that boxHits reports against
     * the unit's position. Unit type 0 passes two distances, viewOffsetAlt and (viewScale >> 8) -
     * 10, so it can be hit at either. Types 1 to 12 use only the second distance. With viewScale
     * 4096 that distance is 16 - 10 = 6.
     */
    public boolean checkAttackHit(int index) {
        boolean result = false;
        int count = 0;
        short[] boxes = new short[10];

        // Walks sprites in spriteOrder, so only the first spriteCount entries of that order are
        // tested.
        for (short order = 0; order < this.game.spriteCount; ++order) {
            int sprite = this.game.spriteOrder[order];
            // Qualifying sprites have spriteData[3] of at least 11, excluding the exact pairing
            // [3] == 11 with [2] == 6. collidesWithAnySprite uses the same filter.
            if (this.game.spriteData[sprite][3] >= 11 && (this.game.spriteData[sprite][3] != 11 || this.game.spriteData[sprite][2] != 6)) {
                short frame = this.game.spriteData[sprite][5];
                ((GameView) this.game).loadBoxes(boxes, this.game.getFrameIndex(this.game.spriteData[sprite][10]), frame, 0);
                // Box coordinates loaded into boxes are relative to the sprite: boxes[0], boxes[1]
                // give the corner and boxes[2], boxes[3] the width and height.
                short spriteX = this.game.spriteData[sprite][0];
                short spriteY = this.game.spriteData[sprite][1];
                // test the four edges of the sprite's box against the unit's position
                if (this.attributes[index][0] > 0 && this.attributes[index][0] <= 12 && (this.game.boxHits(spriteX + boxes[0], spriteY + boxes[1], spriteX + boxes[0] + boxes[2], spriteY + boxes[1], this.game.tileMask, (this.game.viewScale >> 8) - 10, this.attributes[index][2], this.attributes[index][3]) || this.game.boxHits(spriteX + boxes[0] + boxes[2], spriteY + boxes[1], spriteX + boxes[0] + boxes[2], spriteY + boxes[1] + boxes[3], this.game.tileMask, (this.game.viewScale >> 8) - 10, this.attributes[index][2], this.attributes[index][3]) || this.game.boxHits(spriteX + boxes[0] + boxes[2], spriteY + boxes[1] + boxes[3], spriteX + boxes[0], spriteY + boxes[1] + boxes[3], this.game.tileMask, (this.game.viewScale >> 8) - 10, this.attributes[index][2], this.attributes[index][3]) || this.game.boxHits(spriteX + boxes[0], spriteY + boxes[1] + boxes[3], spriteX + boxes[0], spriteY + boxes[1], this.game.tileMask, (this.game.viewScale >> 8) - 10, this.attributes[index][2], this.attributes[index][3]))
                        || this.attributes[index][0] == 9 && this.attributes[index][0] == 8 && (this.game.boxHits(spriteX + boxes[0], spriteY + boxes[1], spriteX + boxes[0] + boxes[2], spriteY + boxes[1], this.game.tileMask, (this.game.viewScale >> 8) - 10, this.attributes[index][2], this.attributes[index][3]) || this.game.boxHits(spriteX + boxes[0] + boxes[2], spriteY + boxes[1], spriteX + boxes[0] + boxes[2], spriteY + boxes[1] + boxes[3], this.game.tileMask, (this.game.viewScale >> 8) - 10, this.attributes[index][2], this.attributes[index][3]) || this.game.boxHits(spriteX + boxes[0] + boxes[2], spriteY + boxes[1] + boxes[3], spriteX + boxes[0], spriteY + boxes[1] + boxes[3], this.game.tileMask, (this.game.viewScale >> 8) - 10, this.attributes[index][2], this.attributes[index][3]) || this.game.boxHits(spriteX + boxes[0], spriteY + boxes[1] + boxes[3], spriteX + boxes[0], spriteY + boxes[1], this.game.tileMask, (this.game.viewScale >> 8) - 10, this.attributes[index][2], this.attributes[index][3]))
                        || this.attributes[index][0] == 0 && (this.game.boxHits(spriteX + boxes[0], spriteY + boxes[1], spriteX + boxes[0] + boxes[2], spriteY + boxes[1], this.game.tileMask, this.game.viewOffsetAlt, this.attributes[index][2], this.attributes[index][3]) || this.game.boxHits(spriteX + boxes[0] + boxes[2], spriteY + boxes[1], spriteX + boxes[0] + boxes[2], spriteY + boxes[1] + boxes[3], this.game.tileMask, this.game.viewOffsetAlt, this.attributes[index][2], this.attributes[index][3]) || this.game.boxHits(spriteX + boxes[0] + boxes[2], spriteY + boxes[1] + boxes[3], spriteX + boxes[0], spriteY + boxes[1] + boxes[3], this.game.tileMask, this.game.viewOffsetAlt, this.attributes[index][2], this.attributes[index][3]) || this.game.boxHits(spriteX + boxes[0], spriteY + boxes[1] + boxes[3], spriteX + boxes[0], spriteY + boxes[1], this.game.tileMask, this.game.viewOffsetAlt, this.attributes[index][2], this.attributes[index][3])
                        || this.game.boxHits(spriteX + boxes[0], spriteY + boxes[1], spriteX + boxes[0] + boxes[2], spriteY + boxes[1], this.game.tileMask, (this.game.viewScale >> 8) - 10, this.attributes[index][2], this.attributes[index][3]) || this.game.boxHits(spriteX + boxes[0] + boxes[2], spriteY + boxes[1], spriteX + boxes[0] + boxes[2], spriteY + boxes[1] + boxes[3], this.game.tileMask, (this.game.viewScale >> 8) - 10, this.attributes[index][2], this.attributes[index][3]) || this.game.boxHits(spriteX + boxes[0] + boxes[2], spriteY + boxes[1] + boxes[3], spriteX + boxes[0], spriteY + boxes[1] + boxes[3], this.game.tileMask, (this.game.viewScale >> 8) - 10, this.attributes[index][2], this.attributes[index][3]) || this.game.boxHits(spriteX + boxes[0], spriteY + boxes[1] + boxes[3], spriteX + boxes[0], spriteY + boxes[1], this.game.tileMask, (this.game.viewScale >> 8) - 10, this.attributes[index][2], this.attributes[index][3]))) {
                    // Returns on the first hit; later sprites are not examined.
                    return true;
                }
            }
        }

        return result;
    }

    /**
     * Builds a rectangle from two corner points and reports whether it overlaps the loaded box of
     * any qualifying sprite. Corners may come in either order, because width and height are
     * absolute differences and left and top are the smaller coordinates. For example, (10, 30, 10,
     * 20) gives left 10, top 20, width 2 (zero widened) and height 10.
     */
    public boolean collidesWithAnySprite(int x1, int y1, int x2, int y2) {
        boolean result = false;
        int count = 0;
        short[] boxes = new short[10];

        for (short order = 0; order < this.game.spriteCount; ++order) {
            int sprite = this.game.spriteOrder[order];
            // Same sprite filter as checkAttackHit, so both methods agree on which sprites can
            // block or hit.
            if (this.game.spriteData[sprite][3] >= 11 && (this.game.spriteData[sprite][3] != 11 || this.game.spriteData[sprite][2] != 6)) {
                // The query rectangle is rebuilt on every pass; it depends only on the arguments.
                int width = x1 - x2;
                width = Math.abs(width);
                int height = y1 - y2;
                height = Math.abs(height);
                int left = x1 < x2 ? x1 : x2;
                int top = y1 < y2 ? y1 : y2;
                // A zero extent becomes 2, so a probe given as a vertical or horizontal line still
                // has area for rectsOverlap.
                if (width == 0) {
                    width = 2;
                }

                if (height == 0) {
                    height = 2;
                }

                // -1, -1 as the second point means a small box around the first point
                if (x2 == -1 && y2 == -1) {
                    left = x1;
                    top = y1;
                    width = 5;
                    height = 5;
                }

                // The sprite's frame in [5] and the frame index derived from [10] decide which box
                // is loaded into boxes.
                short frame = this.game.spriteData[sprite][5];
                ((GameView) this.game).loadBoxes(boxes, this.game.getFrameIndex(this.game.spriteData[sprite][10]), frame, 0);
                short spriteX = this.game.spriteData[sprite][0];
                short spriteY = this.game.spriteData[sprite][1];
                // Sprites whose loaded box has zero or negative width or height never block.
                if (boxes[2] > 0 && boxes[3] > 0 && GameView.rectsOverlap(spriteX + boxes[0], spriteY + boxes[1], boxes[2], boxes[3], left, top, width, height)) {
                    return true;
                }
            }
        }

        // False only after every qualifying sprite missed.
        return result;
    }

    /**
     * Sets the state and sprite frame that match the direction in [16]: direction 0 gives state 22
     * and frame 24, 1 gives 21 and 25, 2 gives 23 and 26, 3 gives 20 and 27, each frame offset by
     * getOffsetBase. Any other direction leaves the state alone and still calls showSprite with
     * frame -1. The sprite slot is 100 + index, as everywhere in this class.
     */
    public void updateAnimation(int index) {
        int frame = -1;
        if (this.attributes[index][16] == 3) {
            this.setState(index, 20);
            frame = 27 + this.getOffsetBase(index);
        } else if (this.attributes[index][16] == 1) {
            this.setState(index, 21);
            frame = 25 + this.getOffsetBase(index);
        } else if (this.attributes[index][16] == 0) {
            this.setState(index, 22);
            frame = 24 + this.getOffsetBase(index);
        } else if (this.attributes[index][16] == 2) {
            this.setState(index, 23);
            frame = 26 + this.getOffsetBase(index);
        }

        ((GameView) this.game).showSprite(100 + index, this.getSpriteOffset(index), frame);
    }

    /**
     * Checks the counter in [10] against a bound whose sign follows the direction. Directions 3
     * and 0 need [10] <= -limit, and directions 1 and 2 need [10] >= limit. With limit 5,
     * direction 0 is past at -5 and direction 1 at 5. An unknown direction gives false.
     */
    public boolean isPastLimit(int index, int limit) {
        boolean result = false;
        if (this.attributes[index][16] == 3) {
            if (this.attributes[index][10] <= -limit) {
                result = true;
            }
        } else if (this.attributes[index][16] == 1) {
            if (this.attributes[index][10] >= limit) {
                result = true;
            }
        } else if (this.attributes[index][16] == 0) {
            if (this.attributes[index][10] <= -limit) {
                result = true;
            }
        } else if (this.attributes[index][16] == 2 && this.attributes[index][10] >= limit) {
            result = true;
        }

        return result;
    }

    /**
     * Turns the unit onto the other axis. A horizontal direction (1 or 3) becomes 0 or 2 by
     * comparing fromY with toY, and a vertical one (0 or 2) becomes 3 or 1 by comparing fromX with
     * toX. Ties go to 2 and 1. animSet 0 shows frame 4 + direction, animSet 1 frame 16 +
     * direction, and any other animSet changes the direction with no frame update.
     */
    public void setDirection(int index, int fromX, int fromY, int toX, int toY, byte animSet) {
        // If [16] holds none of 0 to 3, the method does nothing.
        if (this.attributes[index][16] != 3 && this.attributes[index][16] != 1) {
            if (this.attributes[index][16] == 0 || this.attributes[index][16] == 2) {
                if (fromX < toX) {
                    this.attributes[index][16] = 3;
                    if (animSet == 0) {
                        ((GameView) this.game).showSprite(100 + index, this.getSpriteOffset(index), 7 + this.getOffsetBase(index));
                    } else if (animSet == 1) {
                        ((GameView) this.game).showSprite(100 + index, this.getSpriteOffset(index), 19 + this.getOffsetBase(index));
                    }
                } else if (fromX >= toX) {
                    this.attributes[index][16] = 1;
                    if (animSet == 0) {
                        ((GameView) this.game).showSprite(100 + index, this.getSpriteOffset(index), 5 + this.getOffsetBase(index));
                    } else if (animSet == 1) {
                        ((GameView) this.game).showSprite(100 + index, this.getSpriteOffset(index), 17 + this.getOffsetBase(index));
                    }
                }
            }
        } else if (fromY < toY) {
            // fromY < toY sets direction 0; the else branch below covers fromY >= toY.
            this.attributes[index][16] = 0;
            if (animSet == 0) {
                ((GameView) this.game).showSprite(100 + index, this.getSpriteOffset(index), 4 + this.getOffsetBase(index));
            } else if (animSet == 1) {
                ((GameView) this.game).showSprite(100 + index, this.getSpriteOffset(index), 16 + this.getOffsetBase(index));
            }
        } else if (fromY >= toY) {
            this.attributes[index][16] = 2;
            if (animSet == 0) {
                ((GameView) this.game).showSprite(100 + index, this.getSpriteOffset(index), 6 + this.getOffsetBase(index));
            } else if (animSet == 1) {
                ((GameView) this.game).showSprite(100 + index, this.getSpriteOffset(index), 18 + this.getOffsetBase(index));
            }
        }

    }

    // tries the four directions in turn and walks the first one that is free
    public void tryDirections(int index) {
        // step selects which direction to probe next: 1 is direction 0, 2 is direction 1, 3 is
        // direction 2, 4 is direction 3. A free direction leaves step unchanged, so the later
        // blocks are skipped.
        int step = 1;
        int blocked = 0;
        if (step == 1) {
            this.attributes[index][16] = 0;
            // Called after each direction change and before the probe, which reads this unit's
            // attackBox entries.
            this.setBoxOffsets(index);

            // Probe toward smaller y, the way checkFrameTrigger treats direction 0 as moving.
            for (int offset = 0; offset <= 8; offset += this.game.moveStep) {
                if (this.isTileBlocked(this.attributes[index][2] + this.attackBoxX1[index], this.attributes[index][3] + this.attackBoxY12[index] - offset) || this.isTileBlocked(this.attributes[index][2] + this.attackBoxX2[index], this.attributes[index][3] + this.attackBoxY2[index] - offset) || this.collidesWithAnySprite(this.attributes[index][2] + this.attackBoxX1[index], this.attributes[index][3] + this.attackBoxY12[index] - offset, this.attributes[index][2] + this.attackBoxX2[index], this.attributes[index][3] + this.attackBoxY2[index] - offset)) {
                    blocked = 1;
                    break;
                }
            }

            // Any blocked offset in 0..8 rules the direction out; otherwise the unit keeps
            // direction 0, enters state 6 and shows frame 4 + direction.
            if (blocked != 0) {
                step = 2;
                blocked = 0;
            } else {
                this.attributes[index][16] = 0;
                this.setState(index, 6);
                ((GameView) this.game).showSprite(100 + index, this.getSpriteOffset(index), 4 + this.getOffsetBase(index));
            }
        }

        if (step == 2) {
            this.attributes[index][16] = 1;
            this.setBoxOffsets(index);

            // Probe toward larger x for direction 1.
            for (int offset = 0; offset <= 8; offset += this.game.moveStep) {
                if (this.isTileBlocked(this.attributes[index][2] + this.attackBoxX1[index] + offset, this.attributes[index][3] + this.attackBoxY12[index]) || this.isTileBlocked(this.attributes[index][2] + this.attackBoxX2[index] + offset, this.attributes[index][3] + this.attackBoxY2[index]) || this.collidesWithAnySprite(this.attributes[index][2] + this.attackBoxX1[index] + offset, this.attributes[index][3] + this.attackBoxY12[index], this.attributes[index][2] + this.attackBoxX2[index] + offset, this.attributes[index][3] + this.attackBoxY2[index])) {
                    blocked = 1;
                    break;
                }
            }

            // Blocked moves on to direction 2; free commits direction 1 with state 6.
            if (blocked != 0) {
                step = 3;
                blocked = 0;
            } else {
                this.attributes[index][16] = 1;
                this.setState(index, 6);
                ((GameView) this.game).showSprite(100 + index, this.getSpriteOffset(index), 5 + this.getOffsetBase(index));
            }
        }

        if (step == 3) {
            this.attributes[index][16] = 2;
            this.setBoxOffsets(index);

            // Probe toward larger y for direction 2.
            for (int offset = 0; offset <= 8; offset += this.game.moveStep) {
                if (this.isTileBlocked(this.attributes[index][2] + this.attackBoxX1[index], this.attributes[index][3] + this.attackBoxY12[index] + offset) || this.isTileBlocked(this.attributes[index][2] + this.attackBoxX2[index], this.attributes[index][3] + this.attackBoxY2[index] + offset) || this.collidesWithAnySprite(this.attributes[index][2] + this.attackBoxX1[index], this.attributes[index][3] + this.attackBoxY12[index] + offset, this.attributes[index][2] + this.attackBoxX2[index], this.attributes[index][3] + this.attackBoxY2[index] + offset)) {
                    blocked = 1;
                    break;
                }
            }

            if (blocked != 0) {
                step = 4;
                blocked = 0;
            } else {
                this.attributes[index][16] = 2;
                this.setState(index, 6);
                ((GameView) this.game).showSprite(100 + index, this.getSpriteOffset(index), 6 + this.getOffsetBase(index));
            }
        }

        // Last option, direction 3, probed toward smaller x.
        if (step == 4) {
            this.attributes[index][16] = 3;
            this.setBoxOffsets(index);

            for (int offset = 0; offset <= 8; offset += this.game.moveStep) {
                if (this.isTileBlocked(this.attributes[index][2] + this.attackBoxX1[index] - offset, this.attributes[index][3] + this.attackBoxY12[index]) || this.isTileBlocked(this.attributes[index][2] + this.attackBoxX2[index] - offset, this.attributes[index][3] + this.attackBoxY2[index]) || this.collidesWithAnySprite(this.attributes[index][2] + this.attackBoxX1[index] - offset, this.attributes[index][3] + this.attackBoxY12[index], this.attributes[index][2] + this.attackBoxX2[index] - offset, this.attributes[index][3] + this.attackBoxY2[index])) {
                    blocked = 1;
                    break;
                }
            }

            // All four directions blocked: the unit is left with direction 3 and its offsets set
            // for it, and updateAttackState takes over.
            if (blocked != 0) {
                this.updateAttackState(index);
                int offset = 0;
                return;
            }

            // Direction 3 is free, so the unit commits to it with state 6 and frame 7 + base.
            this.attributes[index][16] = 3;
            this.setState(index, 6);
            ((GameView) this.game).showSprite(100 + index, this.getSpriteOffset(index), 7 + this.getOffsetBase(index));
            return;
        }

    }

    /**
     * Moves a unit on to the next waypoint triple of its frameTable row. It snaps position to the
     * reached waypoint, reads the new direction, and advances the three indices by 3. At the end
     * of the row it either wraps to the first triple or, for gameMode 1 with [11] == 2, runs the
     * type's end action and returns. It then refreshes the visuals for the new direction.
     */
    public void advanceFrame(int index) {
        // Types 0 to 9 always snap both coordinates to the waypoint just reached, which removes
        // any overshoot past it.
        if (this.attributes[index][0] <= 9) {
            this.attributes[index][2] = frameTable[this.attributes[index][17]][this.attributes[index][18]];
            this.attributes[index][3] = frameTable[this.attributes[index][17]][this.attributes[index][19]];
        } else if (this.attributes[index][11] == 4) {
            this.attributes[index][2] = frameTable[this.attributes[index][17]][0 + 3 * (this.attributes[index][32] - 1)];
        } else if (this.attributes[index][18] == 32) {
            this.attributes[index][2] = frameTable[this.attributes[index][17]][this.attributes[index][18]];
            this.attributes[index][3] = frameTable[this.attributes[index][17]][this.attributes[index][19]];
        }

        // Types 10 and 11 clear [38] on every waypoint.
        if (this.attributes[index][0] == 10 || this.attributes[index][0] == 11) {
            this.attributes[index][38] = 0;
        }

        // The direction is read before the indices move, so it comes from the same triple as the
        // snapped position.
        this.attributes[index][16] = frameTable[this.attributes[index][17]][this.attributes[index][20]];
        // All three indices step by one triple; with a row of 12 entries, [20] goes 2, 5, 8, 11
        // and then 14, which ends the row.
        this.attributes[index][18] += 3;
        this.attributes[index][19] += 3;
        this.attributes[index][20] += 3;
        // The end is detected through the direction index, the last entry of a triple.
        if (this.attributes[index][20] >= frameTable[this.attributes[index][17]].length) {
            // In gameMode 1 with [11] == 2 the indices are not reset and the method returns before
            // the visual update below.
            if (this.game.gameMode == 1 && this.attributes[index][11] == 2) {
                switch (this.attributes[index][0]) {
                    // Type 10 switches to animation 12 + direction and sets state 4 directly, so
                    // previousState is not updated as setState would do.
                    case 10:
                        this.game.setAnim(index, 12 + this.attributes[index][16]);
                        this.attributes[index][4] = 4;
                        this.attributes[index][33] = 1;
                        break;
                    // Type 12 marks the pending sprite (when one is set) and ends the level
                    // through onLevelEnd. It then resets both scroll values to startScroll and
                    // refreshes.
                    case 12:
                        if (this.game.pendingSprite != -1) {
                            this.game.spriteData[this.game.pendingSprite][2] = 1;
                        }

                        this.game.setAnim(index, 16 + this.attributes[index][16]);
                        this.attributes[index][4] = 0;
                        this.attributes[index][33] = 1;
                        this.game.onLevelEnd();
                        this.game.doneFlag = false;
                        this.game.scrollX = this.game.startScroll;
                        this.game.scrollY = this.game.startScroll;
                        this.game.refresh();
                    case 11:
                }

                return;
            }

            // Wraps the cursor to the first triple, so the path loops.
            this.attributes[index][18] = 0;
            this.attributes[index][19] = 1;
            this.attributes[index][20] = 2;
        }

        // Only types 0 to 12 get a visual update; higher types keep their current frame.
        if (this.attributes[index][0] <= 9 || this.attributes[index][0] == 10 || this.attributes[index][0] == 11 || this.attributes[index][0] == 12) {
            switch (this.attributes[index][0]) {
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
                    ((GameView) this.game).showSprite(100 + index, this.getSpriteOffset(index), 4 + this.attributes[index][16] + this.getOffsetBase(index));
                    break;
                // Types 10 to 12 use setAnim with the unit index instead of showSprite; the
                // animation number is a base plus the direction.
                case 10:
                    this.game.setAnim(index, 0 + this.attributes[index][16]);
                    break;
                case 11:
                    this.game.setAnim(index, 4 + this.attributes[index][16]);
                    break;
                // Type 12 picks base 0 in state 3 and base 4 in any other state.
                case 12:
                    if (this.attributes[index][4] == 3) {
                        this.game.setAnim(index, 0 + this.attributes[index][16]);
                    } else {
                        this.game.setAnim(index, 4 + this.attributes[index][16]);
                    }
            }
        }

    }

    /**
     * Calls advanceFrame once the unit has reached or passed the current waypoint along its
     * direction. Direction 0 fires when y has dropped to the waypoint y, 1 when x has risen to the
     * waypoint x, 2 when y has risen to it, 3 when x has dropped to it. For example, direction 1
     * with waypoint x 120 fires at x 121. Other direction values never advance.
     */
    public void checkFrameTrigger(int index) {
        switch (this.attributes[index][16]) {
            case 0:
                if (this.attributes[index][3] <= frameTable[this.attributes[index][17]][this.attributes[index][19]]) {
                    this.advanceFrame(index);
                }
                break;
            case 1:
                if (this.attributes[index][2] >= frameTable[this.attributes[index][17]][this.attributes[index][18]]) {
                    this.advanceFrame(index);
                }
                break;
            case 2:
                if (this.attributes[index][3] >= frameTable[this.attributes[index][17]][this.attributes[index][19]]) {
                    this.advanceFrame(index);
                }
                break;
            case 3:
                if (this.attributes[index][2] <= frameTable[this.attributes[index][17]][this.attributes[index][18]]) {
                    this.advanceFrame(index);
                }
        }

    }

    /**
     * Maps the unit type in [0] to the sprite offset passed to showSprite. Several types share one
     * value, such as 1 to 7 or 13 to 20, and types outside 0 to 27 give -1.
     */
    public int getSpriteOffset(int index) {
        int offset = -1;
        switch (this.attributes[index][0]) {
            case 0:
                offset = 5120;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                offset = 12288;
                break;
            case 8:
            case 9:
                offset = 6144;
                break;
            case 10:
                offset = 13312;
                break;
            case 11:
                offset = 19456;
                break;
            case 12:
                offset = 15360;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                offset = 16384;
                break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                offset = 14336;
                break;
            case 27:
                offset = 11264;
        }

        return offset;
    }

    // keeps the current state as the previous one before switching
    public void setState(int index, int state) {
        // previousState has one slot per unit index, so only the most recent prior state is kept.
        this.game.previousState[index] = this.attributes[index][4];
        this.attributes[index][4] = (short) state;
    }
}
