/**
 * Drives enemy units whose state is kept in parallel per-unit arrays indexed by unit number, with
 * attributes[k] holding the type in column 0, the position in columns 2 and 3 and a direction 0 to
 * 3 in column 16. updateAttackState probes two boxes beside the unit. If either probe is clear, it
 * sets a movement state and frame. When both are blocked, the unit attacks through startAttack and
 * chooseAttackDirection, or through state 29 for types 8 and 9. Frames go to GameView as sprite
 * 100 + k. tryHitPlayer tests unresolved attackSlots against the player box and passes the first
 * hit to claimAttackSlot, which files it into a free group.
 */
public class Enemy
  implements LevelData, Collidable, Resettable, UnitTable, Animated
{

    // enemy struct datamembers
    public short[][] attributes;

    /**
     * Per-unit body box offsets, filled from UnitTable frame box rows by setFrameData and
     * setFrameDataFromIndex; entries of units whose type is outside 0 to 9 keep their old values.
     */
    public byte[] bodyBoxX1, bodyBoxY1, bodyBoxX2, bodyBoxY2;
    /**
     * attackBoxX12, attackBoxY1 and attackBoxX22 form the first probe box in updateAttackState,
     * paired with animBase as its second y offset; attackBoxY2 is written by setBoxOffsets
     * instead.
     */
    public byte[] attackBoxX12, attackBoxY1, attackBoxX22, attackBoxY2;
    /**
     * Written together with attackBoxY2 by setBoxOffsets, from the row of its local table that
     * matches the unit's direction.
     */
    public byte[] attackBoxX1, attackBoxY12, attackBoxX2;

    // second probe box checked by updateAttackState
    public byte[] aimOffsets, alphaData, armTileC, armTileD;

    /**
     * Per unit; chooseAttackDirection resets it to -1 for types 0 to 7 but not for types 8 and 9.
     */
    public int lastFrame[];

    // frame of the boot attack animation
    public int frame2 = -1;

    // group claimed by attack types 3 and 4 in game mode 2
    public int lastIndex = -1, lastCount = -1;

    /**
     * Index of the group claimAttackSlot last filled; when no group is free it keeps its old
     * value, so that group's entries get overwritten.
     */
    public byte currentGroup = 0;
    public byte currentAttack = (byte) -1;
    public boolean active;
    public byte mode = 0;
    /**
     * slotOwners, extraData and keyData are per group, indexed by currentGroup: the claiming slot
     * number (-1 means free), the slot's first owner id from column 6, and the unit index found
     * for that owner. animBase is per unit, the second y offset of the first probe box.
     */
    public byte[] animBase, extraData, keyData, slotOwners;

    /**
     * Sprite calls cast this to GameView, so the engine instance must be a GameView or those calls
     * throw ClassCastException.
     */
    public GameEngine game;

    /**
     * Returns true after the first unresolved slot whose strip overlaps the player box; the loop
     * stops there, so one call claims at most one slot.
     */
    public boolean tryHitPlayer() {
        boolean attacked = false;
        short bodyX, bodyY;

        int height, width;
        int cornerX, cornerY;

        for (int i = 0; i < attackSlots.length; i++) {
            // slots of type 2 are already resolved
            if (attackSlots[i][3] != 2) {
                // Slot columns 1 and 2 give the strip's corner, in the same units as the player
                // position shifted right by 8.
                bodyX = attackSlots[i][1];
                bodyY = attackSlots[i][2];
                width = 0;
                height = 0;
                cornerX = 0;
                cornerY = 0;
                // x direction
                if (attackSlots[i][3] == 1) {
                    // Orientation 1 gives a strip 10 high and column 4 times 16 wide; e.g. column
                    // 4 equal to 3 gives a 48 by 10 strip.
                    height = 10;
                    width = attackSlots[i][4] << 4;

                } else {
                    // Any other orientation gives a strip 10 wide and column 4 times 16 high.
                    height = attackSlots[i][4] << 4;
                    width = 10;
                }

                // A zero or negative column 4 gives an empty strip, and such a slot is skipped
                // without a test.
                if ((width > 0) && (height > 0)) {

                    // The player box starts at the player position shifted right by 8 plus entries
                    // 4 and 5 of PLAYER_BOXES for the current facing, with entries 6 and 7 as its
                    // size; x comes from getPlayerX() while y reads playerY directly.
                    if (GameView.intersects(bodyX, bodyY, width, height,
                                            (game.getPlayerX() >> 8) + Resettable.PLAYER_BOXES[game.playerFacing][4],
                                            (game.playerY >> 8) + Resettable.PLAYER_BOXES[game.playerFacing][5],
                                            Resettable.PLAYER_BOXES[game.playerFacing][6],
                                            Resettable.PLAYER_BOXES[game.playerFacing][7])) {

                        attacked = true;
                        // claimAttackSlot sets column 3 to 2, so later calls skip this slot.
                        claimAttackSlot(i);
                        break;
                    }
                }
            }

        }
        return attacked;
    }

    /**
     * One row per slot: column 0 kind, 1 and 2 position, 3 orientation (1 horizontal, 2 resolved,
     * any other vertical), 4 length in steps of 16, 5 how many units belong to it, and 6 the first
     * owner id, with the other owners numbered after it.
     */
    public short[][] attackSlots;

    // attacks directly when the player is close, otherwise starts a ranged or fist attack
    public void startAttack(int k) {

        // Stays -1 unless the unit's type is 1 to 7, where it holds the frame passed to
        // setSpriteFrame; afterwards it is only logged.
        int NPCOffset = -1;
        // Player coordinates are shifted right by 8 to match the unit's position columns; a
        // distance of exactly 35 still takes the close branch.
        if (distance(attributes[k][2], attributes[k][3], game.playerX >> 8, game.playerY >> 8) <= 35)
        {
            // With player health at or below zero, no direction or close attack is chosen; only
            // the log line runs.
            if (game.playerHealth <= 0) {

            } else {
                chooseAttackDirection(k);
            }
            game.debugLog("i m here in normal attack");
        } else {
            // State 24 remains for every type except 0, which replaces it with state 4 below.
            setState(k, 24);
            game.debugLog("going into pistol attack    " + attributes[k][2] + "  " + attributes[k][3]);

            if (attributes[k][0] == 1 || attributes[k][0] == 3 || attributes[k][0] == 5 || attributes[k][0] ==
                2 || attributes[k][0] == 4 || attributes[k][0] == 6 || attributes[k][0] == 7) {
                // The frame is 28 plus direction plus the offset base; e.g. direction 2 with base
                // 0 gives frame 30.
                NPCOffset = (int) (28 + attributes[k][16] + getOffsetBase(k));

                ((GameView) game).setSpriteFrame(100 + k, getSpriteOffset(k), NPCOffset);
            }
            // Type 0 gets frame 16 + direction + base and state 4; types 8 and up keep state 24
            // with no frame change.
            if (attributes[k][0] == 0) {

                ((GameView) game).setSpriteFrame(100 + k, getSpriteOffset(k), (16 + attributes[k][16] +
                                                                      getOffsetBase(k)));
                setState(k, 4);

            }

            game.debugLog("whichattack in checkDistanceAndInitialiseLeadheadAttack\t\t" + NPCOffset + "   " + attributes[k][2] +
                                                                                    "  " + attributes[k][3]);
        }

    }

    // sets the body box from the unit's direction
    public void setFrameData(int k) {

        // Directions 0, 1, 2 and 3 map to frame box rows 10, 9, 11 and 8. Any other direction
        // leaves -1, and the table reads below then throw ArrayIndexOutOfBoundsException for types
        // 0 to 9.
        int framenum = -1;

        if (attributes[k][16] == 0) {
            framenum = 10;
        } else if (attributes[k][16] == 1) {
            framenum = 9;
        } else if (attributes[k][16] == 2) {
            framenum = 11;
        } else if (attributes[k][16] == 3) {
            framenum = 8;
        }

        // Type 0 uses square boxes, types 1 to 7 long boxes and types 8 or 9 round boxes; other
        // types keep their old body box.
        if (attributes[k][0] == 0) {

            bodyBoxX1[k] = UnitTable.SQUARE_FRAME_BOXES[framenum][0];
            bodyBoxY1[k] = UnitTable.SQUARE_FRAME_BOXES[framenum][1];
            bodyBoxX2[k] = UnitTable.SQUARE_FRAME_BOXES[framenum][2];
            bodyBoxY2[k] = UnitTable.SQUARE_FRAME_BOXES[framenum][3];
        } else if ((attributes[k][0] > 0) && (attributes[k][0] < 8)) {
            bodyBoxX1[k] = UnitTable.LONG_FRAME_BOXES[framenum][0];
            bodyBoxY1[k] = UnitTable.LONG_FRAME_BOXES[framenum][1];
            bodyBoxX2[k] = UnitTable.LONG_FRAME_BOXES[framenum][2];
            bodyBoxY2[k] = UnitTable.LONG_FRAME_BOXES[framenum][3];
        } else if ((attributes[k][0] == 8) || (attributes[k][0] == 9)) {
            bodyBoxX1[k] = UnitTable.ROUND_FRAME_BOXES[framenum][0];
            bodyBoxY1[k] = UnitTable.ROUND_FRAME_BOXES[framenum][1];
            bodyBoxX2[k] = UnitTable.ROUND_FRAME_BOXES[framenum][2];
            bodyBoxY2[k] = UnitTable.ROUND_FRAME_BOXES[framenum][3];

        }

    }

    // checks whether the unit's sprite centre lies inside the visible area
    public boolean isInRange(int k) {
        boolean value = false;
        // Type 0 units count as in range without any bounds lookup.
        if (attributes[k][0] == 0) {
            value = true;
        } else {
            // getFrameBounds fills bounds for the unit's image; entries 2 and 3 are halved below,
            // one added to x and the other subtracted from y.
            int[] bounds = new int[4];
            ((GameView) game).getFrameBounds(game.images[LevelData.UNIT_IMAGES[attributes[k][0]]], 100 + k,
                                             attributes[k][2], attributes[k][3], 0, bounds);
            // The window is 240 wide and 262 high from the camera corner, lower edges exclusive
            // and upper inclusive; e.g. x 100 with bounds[2] 30 gives 115, which is inside for
            // cameraX 0 but outside for cameraX 115.
            if (((attributes[k][2] + (bounds[2] >> 1)) > (game.cameraX)) &&
                ((attributes[k][2] + (bounds[2] >> 1)) <= (game.cameraX + 240)) &&
                ((attributes[k][3] - (bounds[3] >> 1)) > (game.cameraY)) &&
                ((attributes[k][3] - (bounds[3] >> 1)) <= (game.cameraY + 262))
                    ) {
                value = true;
            }
        }
        return value;
    }

    /**
     * Copies one row of four attack box offsets, chosen by the unit's direction, from a table
     * picked by type: type 0, types 8 or 9, or types 1 to 7. The tables are built anew on each
     * call, and direction must be 0 to 3 or the row read throws.
     */
    public void setBoxOffsets(int k) {
        byte[][] enemyData5 = {
            {
                0, -8, 20, -8
            }, {
                9, 0, 9, -8
            }, {
                0, 0, 21, 0
            }, {
                0, 0, 0, -8
            }
        };

        byte[][] enemyData6 = {
            {
                0, -9, 17, -9
            }, {
                9, 0, 9, -10
            }, {
                0, 0, 16, 0
            }, {
                0, 0, 0, -10
            }
        };
        byte[][] enemyData7 = {
            {
                0, -7, 17, -7
            }, {
                12, 0, 12, -6
            }, {
                0, 0, 18, 0
            }, {
                0, 0, 0, -7
            }
        };

        // Column 16 indexes the table directly; other types leave all four attack box arrays
        // unchanged.
        if (attributes[k][0] == 0) {
            attackBoxX1[k] = enemyData5[attributes[k][16]][0];
            attackBoxY12[k] = enemyData5[attributes[k][16]][1];
            attackBoxX2[k] = enemyData5[attributes[k][16]][2];
            attackBoxY2[k] = enemyData5[attributes[k][16]][3];

        } else if ((attributes[k][0] == 8) || (attributes[k][0] == 9)) {
            attackBoxX1[k] = enemyData6[attributes[k][16]][0];
            attackBoxY12[k] = enemyData6[attributes[k][16]][1];
            attackBoxX2[k] = enemyData6[attributes[k][16]][2];
            attackBoxY2[k] = enemyData6[attributes[k][16]][3];

        } else if ((attributes[k][0] >= 1) && (attributes[k][0] <= 7)) {
            attackBoxX1[k] = enemyData7[attributes[k][16]][0];
            attackBoxY12[k] = enemyData7[attributes[k][16]][1];
            attackBoxX2[k] = enemyData7[attributes[k][16]][2];
            attackBoxY2[k] = enemyData7[attributes[k][16]][3];
        }

    }

    /**
     * Uses the same body box tables as setFrameData, but the row is column 4 minus 12 instead of
     * being derived from direction, so column 4 must be at least 12; e.g. 14 selects row 2.
     */
    public void setFrameDataFromIndex(int k) {
        if (attributes[k][0] == 0) {
            bodyBoxX1[k] = UnitTable.SQUARE_FRAME_BOXES[attributes[k][4] - 12][0];
            bodyBoxY1[k] = UnitTable.SQUARE_FRAME_BOXES[attributes[k][4] - 12][1];
            bodyBoxX2[k] = UnitTable.SQUARE_FRAME_BOXES[attributes[k][4] - 12][2];
            bodyBoxY2[k] = UnitTable.SQUARE_FRAME_BOXES[attributes[k][4] - 12][3];
        } else if ((attributes[k][0] == 8) || (attributes[k][0] == 9)) {
            bodyBoxX1[k] = UnitTable.ROUND_FRAME_BOXES[attributes[k][4] - 12][0];
            bodyBoxY1[k] = UnitTable.ROUND_FRAME_BOXES[attributes[k][4] - 12][1];
            bodyBoxX2[k] = UnitTable.ROUND_FRAME_BOXES[attributes[k][4] - 12][2];
            bodyBoxY2[k] = UnitTable.ROUND_FRAME_BOXES[attributes[k][4] - 12][3];
        } else if ((attributes[k][0] >= 1) && (attributes[k][0] <= 7)) {
            bodyBoxX1[k] = UnitTable.LONG_FRAME_BOXES[attributes[k][4] - 12][0];
            bodyBoxY1[k] = UnitTable.LONG_FRAME_BOXES[attributes[k][4] - 12][1];
            bodyBoxX2[k] = UnitTable.LONG_FRAME_BOXES[attributes[k][4] - 12][2];
            bodyBoxY2[k] = UnitTable.LONG_FRAME_BOXES[attributes[k][4] - 12][3];

        }
    }

    /**
     * Marks the slot resolved, applies the hit to the player for kind 0 in game mode 1, files the
     * slot into the first free group, and tags each unit of the slot with that group in column 35.
     */
    public void claimAttackSlot(int slot) {
        // Column 3 set to 2 makes tryHitPlayer skip this slot from now on.
        attackSlots[slot][3] = 2;

        if (game.gameMode == 1) {
            // Only kind 0 in mode 1 changes the player: hit flag, placement, state 5 with substate
            // 2, frame 439, then setFrameEnd 228 before setFrameStart 227.
            if (attackSlots[slot][0] == 0)
            {
                game.playerHit = true;
                game.placePlayer(4, 14);
                game.playerState = 5;
                game.playerSubState = 2;
                game.playerFrame = 439;
                game.setFrameEnd(228);
                game.setFrameStart(227);
            }

        }
        // take the first free group
        for (byte i = 0; i < slotOwners.length; i++) {
            // -1 marks a free group, and the first free one found is taken.
            if (slotOwners[i] == -1) {

                currentGroup = i;
                if (game.gameMode == 2) {
                    if (attackSlots[slot][0] == 3) {
                        lastIndex = i;
                    }
                    if (attackSlots[slot][0] == 4) {
                        lastCount = i;
                    }
                }
                break;
            }

        }

        // The slot number, owner id and unit index are narrowed to byte here, so values above 127
        // would wrap to negatives.
        slotOwners[currentGroup] = (byte) slot;
        extraData[currentGroup] = (byte) attackSlots[slot][6];
        keyData[currentGroup] = (byte) findUnitByOwner(extraData[currentGroup]);
        // Column 33 of the owner's unit is cleared unless that unit is type 12 or the slot is kind
        // 1 in mode 1; the mode test reduces to exactly that.
        if ((attributes[keyData[currentGroup]][0] != 12) &&
            (((game.gameMode == 1) &&
              (attackSlots[slot][0] != 1)) ||
             (game.gameMode != 1))) {
            attributes[keyData[currentGroup]][33] = 0;
        }

        // Owner ids are consecutive: a slot with column 6 equal to 20 and column 5 equal to 3 tags
        // the units owned by 20, 21 and 22.
        byte noofPlayers = (byte) attackSlots[slot][5];

        // every unit of the slot is tied to the group
        for (int i = 0; i < noofPlayers; i++) {
            byte tempkey = (byte) findUnitByOwner((byte) (attackSlots[slot][6] + i));
            attributes[tempkey][35] = currentGroup;
        }
        if (game.gameMode == 2) {
            // In mode 2, a type 12 owner unit is stored in the engine's static capturedUnit, with
            // its column 9 stored as capturedUnitInfo.
            if (attributes[keyData[currentGroup]][0] == 12) {
                GameEngine.capturedUnit = keyData[currentGroup];
                GameEngine.capturedUnitInfo = attributes[keyData[currentGroup]][9];
            }
        }
    }

    // turns the unit towards the player and starts its close attack animation
    public void chooseAttackDirection(int k) {
        // Stays -1 if the angle falls outside 0 to 360, and that -1 is still passed to
        // setSpriteFrame.
        int attacknumber = -1;
        // Type 0 gets state 5, types 1 to 7 state 26 and types 8 or 9 state 28; only the first two
        // also reset lastFrame.
        if (attributes[k][0] == 0) {
            setState(k, 5);
            lastFrame[k] = -1;
        } else if ((attributes[k][0] >= 1) && (attributes[k][0] <= 7)) {
            lastFrame[k] = -1;
            setState(k, 26);
        } else if ((attributes[k][0] == 8) || (attributes[k][0] == 9)) {

            setState(k, 28);

        }

        // With playerFacing 1 the player point is taken 16 to the left; the angle runs between
        // that point and the unit.
        if (game.playerFacing == 1) {
            attributes[k][6] = (short) game.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8, attributes[k][2],
                                                         attributes[k][3], 1);
        } else {
            attributes[k][6] = (short) game.angleBetween(game.playerX >> 8, game.playerY >> 8, attributes[k][2],
                                                         attributes[k][3], 1);
        }

        // the angle is in degrees
        if ((attributes[k][6] <= 135) && (attributes[k][6] > 45)) {
            // Angles in (45,135] give direction 0, (135,225] direction 3, (225,315] direction 2,
            // and [0,45] or (315,360] direction 1. Each bucket picks 28 + direction for type 0 and
            // 40 + direction for other types, plus the offset base; e.g. angle 200 gives direction
            // 3 and frame 31 for type 0 with base 0.
            attributes[k][16] = 0;
            if (attributes[k][0] == 0) {
                attacknumber = 28 + getOffsetBase(k);
            } else {
                attacknumber = 40 + getOffsetBase(k);
            }

        } else if ((attributes[k][6] <= 225) && (attributes[k][6] > 135)) {
            attributes[k][16] = 3;
            if (attributes[k][0] == 0) {
                attacknumber = 31 + getOffsetBase(k);
            } else {
                attacknumber = 43 + getOffsetBase(k);
            }

        } else if ((attributes[k][6] <= 315) && (attributes[k][6] > 225)) {
            attributes[k][16] = 2;
            if (attributes[k][0] == 0) {
                attacknumber = 30 + getOffsetBase(k);
            } else {
                attacknumber = 42 + getOffsetBase(k);
            }

        } else if (((attributes[k][6] <= 45) && (attributes[k][6] >= 0)) ||
                   ((attributes[k][6] > 315) && (attributes[k][6] <= 360))) {
            attributes[k][16] = 1;
            if (attributes[k][0] == 0) {
                attacknumber = 29 + getOffsetBase(k);
            } else {
                attacknumber = 41 + getOffsetBase(k);
            }

        }
        ((GameView) game).setSpriteFrame(100 + k, getSpriteOffset(k), attacknumber);

    }

    /**
     * The argument is used as a unit index. Type 0 maps directions 0 to 3 to 10, 8, 12 and 8;
     * types 1 to 7 map them to 7, 8, 7 and 10; any other type or direction returns 0.
     */
    public int getAnimIndex(int state) {
        int activesprite = 0;
        // offset based on direction
        if (attributes[state][0] == 0) {
            switch (attributes[state][16]) {
            case 0:
                activesprite = 10;
                break;
            case 1:
                activesprite = 8;
                break;
            case 2:
                activesprite = 12;
                break;
            case 3:
                activesprite = 8;
                break;
            default:
                break;

            }
        } else if ((attributes[state][0] >= 1) && (attributes[state][0] <= 7)) {
            switch (attributes[state][16]) {
            case 0:
                activesprite = 7;
                break;
            case 1:
                activesprite = 8;
                break;
            case 2:
                activesprite = 7;
                break;
            case 3:
                activesprite = 10;
                break;
            default:
                break;

            }
        }
        return activesprite;
    }

    // status 1 probes the first box, status 2 the second one; when both are blocked
    // (status 0) the unit attacks or falls back to its fist attack state
    public void updateAttackState(int npcNumber) {

        // Runs before either probe reads the per-unit box offsets.
        loadFrames(npcNumber);

        int attacknumber = -1;

        boolean statusFlag = false;
        // statusno moves from 1 to 2 to 0 as each probe finds a block. A clear probe sets a
        // movement state and ends the chain there, because each later step tests statusno again.
        int statusno = 1;

        // Directions 3 and 1 probe vertically, the first box moving down by a and the second up.
        // Directions 0 and 2 probe horizontally, the first box moving right and the second left.
        // The probes for 3 and 1 are identical, as are those for 0 and 2; only the states and
        // frames chosen differ.
        if (attributes[npcNumber][16] == 3) {

            if (statusno == 1) {
                // a runs from 0 to 8 in steps of game.stepSize, which must be positive or the loop
                // never ends; stepSize 4 probes offsets 0, 4 and 8, and stepSize 3 probes 0, 3 and
                // 6.
                for (int a = 0; a <= 8; a += game.stepSize)
                {
                    // A step counts as blocked when canAdvance returns true at either corner or
                    // collidesWithAnySprite reports a hit for the box; one blocked step ends the
                    // probe.
                    if ((canAdvance(attributes[npcNumber][2] + attackBoxX12[npcNumber],
                                       attributes[npcNumber][3] + attackBoxY1[npcNumber] + a)) ||
                        (canAdvance(attributes[npcNumber][2] + attackBoxX22[npcNumber],
                                       attributes[npcNumber][3] + animBase[npcNumber] + a)) ||
                        (collidesWithAnySprite(attributes[npcNumber][2] + attackBoxX12[npcNumber],
                                                   attributes[npcNumber][3] + attackBoxY1[npcNumber] + a,
                                                   attributes[npcNumber][2] + attackBoxX22[npcNumber],
                                                   attributes[npcNumber][3] + animBase[npcNumber] + a))

                        ) {
                        statusFlag = true;
                        break;
                    }
                }
                if (statusFlag == true) {
                    statusno = 2;
                    statusFlag = false;
                } else {
                    // First box clear at every step: state 12 with frame 15 + base.
                    setState(npcNumber, 12);
                    attacknumber = 15 + getOffsetBase(npcNumber);
                    ((GameView) game).setSpriteFrame(100 + npcNumber, getSpriteOffset(npcNumber), attacknumber);
                }
            }

            // The second box uses aimOffsets and alphaData for one corner and armTileC and
            // armTileD for the other.
            if (statusno == 2) {
                for (int a = 0; a <= 8; a += game.stepSize) {
                    if ((canAdvance(attributes[npcNumber][2] + aimOffsets[npcNumber], attributes[npcNumber][3] +
                                     alphaData[npcNumber] - a)) ||
                        (canAdvance(attributes[npcNumber][2] + armTileC[npcNumber], attributes[npcNumber][3] +
                                     armTileD[npcNumber] - a)) ||
                        (collidesWithAnySprite(attributes[npcNumber][2] + aimOffsets[npcNumber],
                                                   attributes[npcNumber][3] + alphaData[npcNumber] - a,
                                                   attributes[npcNumber][2] + armTileC[npcNumber],
                                                   attributes[npcNumber][3] + armTileD[npcNumber] - a))) {
                        statusFlag = true;
                        break;
                    }
                }

                if (statusFlag == true) {
                    statusno = 0;
                    statusFlag = false;
                }

                else {
                    // Second box clear: state 13 with frame 14 + base.
                    setState(npcNumber, 13);
                    attacknumber = 14 + getOffsetBase(npcNumber);
                    ((GameView) game).setSpriteFrame(100 + npcNumber, getSpriteOffset(npcNumber), attacknumber);

                }
            }

            // Both boxes blocked: the unit attacks only when isPlayerInReach holds and
            // checkAttackHit is false, and otherwise falls back to state 4.
            if (statusno == 0) {
                if ((isPlayerInReach(npcNumber)) && (!(checkAttackHit(npcNumber)))) {
                    // Types 8 and 9 take state 29 and keep frame 28 + direction + base in frame2;
                    // other types go through startAttack, which sets its own state and frame.
                    if ((attributes[npcNumber][0] == 8) || (attributes[npcNumber][0] == 9)) {
                        setState(npcNumber, 29);
                        frame2 = 28 + attributes[npcNumber][16] +
                                    getOffsetBase(npcNumber);
                        ((GameView) game).setSpriteFrame(100 + npcNumber, getSpriteOffset(npcNumber), frame2);
                    } else {
                        startAttack(npcNumber);
                    }

                } else {
                    // The fallback frame is 16 + direction + base, the same frame startAttack
                    // gives type 0 at range.
                    setState(npcNumber, 4);

                    ((GameView) game).setSpriteFrame(100 + npcNumber, getSpriteOffset(npcNumber),
                                        16 + attributes[npcNumber][16] +
                                        getOffsetBase(npcNumber));
                }

            }

        }

        else if (attributes[npcNumber][16] == 1) {

            // Same probes as direction 3; a clear first box here gives state 14 with frame 11 +
            // base.
            if (statusno == 1) {
                for (int a = 0; a <= 8; a += game.stepSize)
                {
                    if ((canAdvance(attributes[npcNumber][2] + attackBoxX12[npcNumber],
                                       attributes[npcNumber][3] + attackBoxY1[npcNumber] + a)) ||
                        (canAdvance(attributes[npcNumber][2] + attackBoxX22[npcNumber],
                                       attributes[npcNumber][3] + animBase[npcNumber] + a)) ||
                        (collidesWithAnySprite(attributes[npcNumber][2] + attackBoxX12[npcNumber],
                                                   attributes[npcNumber][3] + attackBoxY1[npcNumber] + a,
                                                   attributes[npcNumber][2] + attackBoxX22[npcNumber],
                                                   attributes[npcNumber][3] + animBase[npcNumber] + a))

                        ) {
                        statusFlag = true;
                        break;
                    }
                }
                if (statusFlag == true) {
                    statusno = 2;
                    statusFlag = false;
                } else {
                    setState(npcNumber, 14);
                    attacknumber = 11 + getOffsetBase(npcNumber);

                    ((GameView) game).setSpriteFrame(100 + npcNumber, getSpriteOffset(npcNumber), attacknumber);

                }
            }
            if (statusno == 2) {
                for (int a = 0; a <= 8; a += game.stepSize) {
                    if ((canAdvance(attributes[npcNumber][2] + aimOffsets[npcNumber], attributes[npcNumber][3] +
                                     alphaData[npcNumber] - a)) ||
                        (canAdvance(attributes[npcNumber][2] + armTileC[npcNumber], attributes[npcNumber][3] +
                                     armTileD[npcNumber] - a)) ||
                        (collidesWithAnySprite(attributes[npcNumber][2] + aimOffsets[npcNumber],
                                                   attributes[npcNumber][3] + alphaData[npcNumber] - a,
                                                   attributes[npcNumber][2] + armTileC[npcNumber],
                                                   attributes[npcNumber][3] + armTileD[npcNumber] - a))

                        ) {
                        statusFlag = true;
                        break;
                    }
                }

                if (statusFlag == true) {
                    statusno = 0;
                    statusFlag = false;
                }

                else {
                    // Second box clear for direction 1: state 15 with frame 10 + base.
                    setState(npcNumber, 15);
                    attacknumber = 10 + getOffsetBase(npcNumber);

                    ((GameView) game).setSpriteFrame(100 + npcNumber, getSpriteOffset(npcNumber), attacknumber);

                }
            }

            // Both blocked for direction 1: same reach test and attack choice as direction 3.
            if (statusno == 0) {
                if ((isPlayerInReach(npcNumber)) && (!(checkAttackHit(npcNumber)))) {
                    if ((attributes[npcNumber][0] == 8) || (attributes[npcNumber][0] == 9)) {
                        setState(npcNumber, 29);
                        frame2 = 28 + attributes[npcNumber][16] +
                                    getOffsetBase(npcNumber);
                        ((GameView) game).setSpriteFrame(100 + npcNumber, getSpriteOffset(npcNumber), frame2);
                    } else {
                        startAttack(npcNumber);
                    }
                } else {
                    setState(npcNumber, 4);

                    ((GameView) game).setSpriteFrame(100 + npcNumber, getSpriteOffset(npcNumber),
                                        16 + attributes[npcNumber][16] +
                                        getOffsetBase(npcNumber)
                    );
                }

            }

        }

        else if (attributes[npcNumber][16] == 0) {

            // Direction 0 shifts the first box right by a along x, with y fixed.
            if (statusno == 1) {
                for (int a = 0; a <= 8; a += game.stepSize)
                {
                    if ((canAdvance(attributes[npcNumber][2] + attackBoxX12[npcNumber] + a,
                                       attributes[npcNumber][3] + attackBoxY1[npcNumber])) ||
                        (canAdvance(attributes[npcNumber][2] + attackBoxX22[npcNumber] + a,
                                       attributes[npcNumber][3] + animBase[npcNumber])) ||
                        (collidesWithAnySprite(attributes[npcNumber][2] + attackBoxX12[npcNumber] + a,
                                                   attributes[npcNumber][3] + attackBoxY1[npcNumber],
                                                   attributes[npcNumber][2] + attackBoxX22[npcNumber] + a,
                                                   attributes[npcNumber][3] + animBase[npcNumber]))

                        ) {
                        statusFlag = true;
                        break;
                    }
                }
                if (statusFlag == true) {
                    statusno = 2;
                    statusFlag = false;
                } else {
                    // Clear first box: state 16 with frame 8 + base.
                    setState(npcNumber, 16);
                    attacknumber = 8 + getOffsetBase(npcNumber);

                    ((GameView) game).setSpriteFrame(100 + npcNumber, getSpriteOffset(npcNumber), attacknumber);

                }
            }

            if (statusno == 2) {
                for (int a = 0; a <= 8; a += game.stepSize) {
                    // The second box shifts left by a.
                    if ((canAdvance(attributes[npcNumber][2] + aimOffsets[npcNumber] - a,
                                       attributes[npcNumber][3] + alphaData[npcNumber])) ||
                        (canAdvance(attributes[npcNumber][2] + armTileC[npcNumber] - a,
                                       attributes[npcNumber][3] + armTileD[npcNumber])) ||
                        (collidesWithAnySprite(attributes[npcNumber][2] + aimOffsets[npcNumber] - a,
                                                   attributes[npcNumber][3] + alphaData[npcNumber],
                                                   attributes[npcNumber][2] + armTileC[npcNumber] - a,
                                                   attributes[npcNumber][3] + armTileD[npcNumber]))

                        ) {
                        statusFlag = true;
                        break;
                    }
                }

                if (statusFlag == true) {
                    statusno = 0;
                    statusFlag = false;
                }

                else {
                    // Clear second box: state 17 with frame 9 + base.
                    setState(npcNumber, 17);
                    attacknumber = 9 + getOffsetBase(npcNumber);

                    ((GameView) game).setSpriteFrame(100 + npcNumber, getSpriteOffset(npcNumber), attacknumber);

                }
            }

            if (statusno == 0) {
                if ((isPlayerInReach(npcNumber)) && (!(checkAttackHit(npcNumber)))) {
                    if ((attributes[npcNumber][0] == 8) || (attributes[npcNumber][0] == 9)) {
                        setState(npcNumber, 29);
                        frame2 = 28 + attributes[npcNumber][16] +
                                    getOffsetBase(npcNumber);
                        ((GameView) game).setSpriteFrame(100 + npcNumber, getSpriteOffset(npcNumber), frame2);
                    } else {
                        startAttack(npcNumber);
                    }

                } else {
                    setState(npcNumber, 4);

                    ((GameView) game).setSpriteFrame(100 + npcNumber, getSpriteOffset(npcNumber),
                                        16 + attributes[npcNumber][16] +
                                        getOffsetBase(npcNumber)
                    );
                }
            }

        }

        else if (attributes[npcNumber][16] == 2) {

            // Direction 2 uses the same horizontal probes as direction 0.
            if (statusno == 1) {
                for (int a = 0; a <= 8; a += game.stepSize)
                {
                    if ((canAdvance(attributes[npcNumber][2] + attackBoxX12[npcNumber] + a,
                                       attributes[npcNumber][3] + attackBoxY1[npcNumber])) ||
                        (canAdvance(attributes[npcNumber][2] + attackBoxX22[npcNumber] + a,
                                       attributes[npcNumber][3] + animBase[npcNumber])) ||
                        (collidesWithAnySprite(attributes[npcNumber][2] + attackBoxX12[npcNumber] + a,
                                                   attributes[npcNumber][3] + attackBoxY1[npcNumber],
                                                   attributes[npcNumber][2] + attackBoxX22[npcNumber] + a,
                                                   attributes[npcNumber][3] + animBase[npcNumber]))

                        ) {
                        statusFlag = true;
                        break;
                    }
                }
                if (statusFlag == true) {
                    statusno = 2;
                    statusFlag = false;
                } else {
                    // Clear first box: state 18 with frame 12 + base.
                    setState(npcNumber, 18);

                    attacknumber = 12 + getOffsetBase(npcNumber);

                    ((GameView) game).setSpriteFrame(100 + npcNumber, getSpriteOffset(npcNumber), attacknumber);

                }
            }

            if (statusno == 2) {
                for (int a = 0; a <= 8; a += game.stepSize) {
                    if ((canAdvance(attributes[npcNumber][2] + aimOffsets[npcNumber] - a,
                                       attributes[npcNumber][3] + alphaData[npcNumber])) ||
                        (canAdvance(attributes[npcNumber][2] + armTileC[npcNumber] - a,
                                       attributes[npcNumber][3] + armTileD[npcNumber])) ||
                        (collidesWithAnySprite(attributes[npcNumber][2] + aimOffsets[npcNumber] - a,
                                                   attributes[npcNumber][3] + alphaData[npcNumber],
                                                   attributes[npcNumber][2] + armTileC[npcNumber] - a,
                                                   attributes[npcNumber][3] + armTileD[npcNumber]))

                        ) {
                        statusFlag = true;
                        break;
                    }
                }

                if (statusFlag == true) {
                    statusno = 0;
                    statusFlag = false;
                } else {
                    // Clear second box: state 19 with frame 13 + base.
                    setState(npcNumber, 19);

                    attacknumber = 13 + getOffsetBase(npcNumber);

                    ((GameView) game).setSpriteFrame(100 + npcNumber, getSpriteOffset(npcNumber), attacknumber);

                }
            }
            // Same attack or fallback as the other directions; a direction outside 0 to 3 skips
            // every branch and leaves state and frame unchanged after loadFrames.
            if (statusno == 0) {
                if ((isPlayerInReach(npcNumber)) && (!(checkAttackHit(npcNumber)))) {
                    if ((attributes[npcNumber][0] == 8) || (attributes[npcNumber][0] == 9)) {
                        setState(npcNumber, 29);
                        frame2 = 28 + attributes[npcNumber][16] +
                                    getOffsetBase(npcNumber);
                        ((GameView) game).setSpriteFrame(100 + npcNumber, getSpriteOffset(npcNumber), frame2);
                    } else {
                        startAttack(npcNumber);
                    }

                } else {
                    setState(npcNumber, 4);

                    ((GameView) game).setSpriteFrame(100 + npcNumber, getSpriteOffset(npcNumber),
                                        16 + attributes[npcNumber][16] +
                                        getOffsetBase(npcNumber)
                    );
                }
            }

        }

    }

}
