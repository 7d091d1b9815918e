/**
 * Level-loading screen state; placeMapObject fills the per-level tables below, and each counter
 * field is the next free index into its table.
 */
public final class GameScreen extends BaseCanvas implements ProbabilityTable, Updatable, SpriteData, OffsetTable, ThresholdTable, Updatable2 {

    /**
     * Position is fixed point with 8 fractional bits: map x 12 gives playerX 12 << 8 = 3072.
     */
    /**
     * Each mapped entity takes the next slot here; nothing checks it against the length of
     * level.entities.
     */

    // Places one map object of the given type at (x, y); any extra fields are read with readBits.
    public final void placeMapObject(int type, int x, int y) {
        short savedCount = 0;
        switch (type) {
            case 129:
                fixedX = (short) x;
                fixedY = (short) y;
                break;
            case 22:
                dialog.addSprite(bodyParts[2], x, y, 0);
                break;
            case 23:
                dialog.addSprite(bodyParts[2], x + bodyParts[2].width, y, 2);
                break;
            case 36:
                dialog.addSprite(armParts[3], x, y, 0);
                break;
            case 75:
                dialog.addSprite(armParts[0], x, y, 0);
                dialog.addSprite(armParts[1], x, y, 0);
                dialog.addSprite(armParts[2], x, y, 0);
                dialog.addSprite(armParts[3], x, y, 0);
                break;
            case 34: // shifted by 40
                dialog.addSprite(armParts[0], x + 40, y, 2);
                dialog.addSprite(armParts[1], x + 40, y, 2);
                dialog.addSprite(armParts[2], x + 40, y, 2);
                dialog.addSprite(armParts[3], x + 40, y, 2);
                break;
            case 298:
                dialog.addSprite(headParts[1], x, y, 0);
                break;
            case 299:
                dialog.addSprite(headParts[1], x + headParts[1].width, y, 2);
                break;
            case 240:
                dialog.addSprite(headParts[0], x + headParts[0].width, y, 2);
                break;
            case 0:
                collisionBoxes[boxCount][0] = x;
                collisionBoxes[boxCount][1] = y;
                collisionBoxes[boxCount][2] = 0;
                boxCount++;
                break;
            case 24:
                collisionBoxes[boxCount][0] = x;
                collisionBoxes[boxCount][1] = y;
                collisionBoxes[boxCount][2] = 1;
                boxCount++;
                break;
            case 133:
                readBits(16);
                collisionBoxes[boxCount][0] = x;
                collisionBoxes[boxCount][1] = y;
                collisionBoxes[boxCount][2] = 2;
                boxCount++;
                break;
            case 86:
                addEntry(x, y, (byte) 0, (byte) 1, (byte) 2, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 87:
                addEntry(x, y, (byte) 0, (byte) 1, (byte) 10, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 88:
                addEntry(x, y, (byte) 0, (byte) 0, (byte) 0, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 83:
                addEntry(x, y, (byte) 0, (byte) 2, (byte) 1, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 89: {
                int first = readBits(16) - 1;
                int useSlot = readBits(16);
                int slot = readBits(16);
                // With useSlot 1, addEntry writes at the given slot instead of the end: entryCount
                // is pointed at that slot for one call and then put back, so the running count is
                // not moved by this entry.
                if (useSlot == 1) {
                    copyEntry(slot);
                    savedCount = entryCount;
                    entryCount = (short) slot;
                }
                addEntry(x, y, (byte) 16, (byte) 33, (byte) 12, (byte) first, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -101);
                if (useSlot == 1) {
                    entryCount = savedCount;
                }
                break;
            }
            case 108:
                addEntry(x, y, (byte) 16, (byte) 41, (byte) 18, (byte) (readBits(16) - 1), (byte) -1, (byte) -1, (short) readBits(16), 2, -1, -1, (byte) -101);
                break;
            case 231:
                addEntry(x, y, (byte) 16, (byte) 42, (byte) 20, (byte) (readBits(16) - 1), (byte) -1, (byte) -1, (short) readBits(16), 2, -1, -1, (byte) -102);
                break;
            case 96:
            case 97:
            case 98:
            case 99:
            case 156:
            case 157:
            case 158:
            case 159:
            case 160:
            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
            case 168:
            case 169:
            case 170:
            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
            case 176:
            case 177:
            case 178:
            case 179:
            case 185:
            case 186:
            case 187:
            case 188:
            case 193:
            case 194:
            case 195:
            case 196:
            case 249:
            case 250:
            case 251:
            case 252:
            case 265:
            case 266:
            case 267:
            case 268:
            case 302:
            case 303:
            case 304:
            case 305:
                // Every listed type builds a fresh 39-short record; field 0 stays 0 for types
                // 96-99, 185-188 and 302-305 because no branch below sets it.
                level.entities[entryIndex] = new short[39];
                level.entities[entryIndex][4] = -1;
                if (type == 265 || type == 268 || type == 266 || type == 267)
                    level.entities[entryIndex][0] = 0;
                else
                if (type == 193 || type == 196 || type == 194 || type == 195)
                    level.entities[entryIndex][0] = 8;
                else
                if (type == 156 || type == 157 || type == 158 || type == 159 || type == 160 || type == 161 || type == 162 || type == 163 || type == 164 || type == 165 || type == 166 || type == 167 || type == 168 || type == 169 || type == 170 || type == 171 || type == 172 || type == 173 || type == 174 || type == 175 || type == 176 || type == 177 || type == 178 || type == 179)
                    level.entities[entryIndex][0] = 1;
                else
                if (type == 252 || type == 251 || type == 249 || type == 250)
                    level.entities[entryIndex][0] = 7;
                level.entities[entryIndex][2] = (short) x;
                level.entities[entryIndex][3] = (short) y;
                level.entities[entryIndex][1] = 0;
                // Field 16 comes from the type's position in its group of four: last member 0,
                // first 2, second 3, third 1. Types 302-304 match no branch and keep 0.
                if (type == 268 || type == 159 || type == 163 || type == 167 || type == 171 || type == 175 || type == 179 || type == 196 || type == 99 || type == 188 || type == 252 || type == 305)
                    level.entities[entryIndex][16] = 0;
                else
                if (type == 265 || type == 156 || type == 160 || type == 164 || type == 168 || type == 172 || type == 176 || type == 193 || type == 96 || type == 185 || type == 249)
                    level.entities[entryIndex][16] = 2;
                else
                if (type == 266 || type == 157 || type == 161 || type == 165 || type == 169 || type == 173 || type == 177 || type == 194 || type == 97 || type == 186 || type == 250)
                    level.entities[entryIndex][16] = 3;
                else
                if (type == 267 || type == 158 || type == 162 || type == 166 || type == 170 || type == 174 || type == 178 || type == 195 || type == 98 || type == 187 || type == 251)
                    level.entities[entryIndex][16] = 1;
                level.entities[entryIndex][18] = 0;
                level.entities[entryIndex][19] = 0;
                level.entities[entryIndex][20] = 0;
                level.entities[entryIndex][6] = 500;
                level.entities[entryIndex][21] = -1;
                level.entities[entryIndex][22] = -1;
                level.entities[entryIndex][23] = -1;
                level.entities[entryIndex][24] = 0;
                level.entities[entryIndex][25] = 0;
                level.entities[entryIndex][26] = 0;
                level.entities[entryIndex][27] = 0;
                level.entities[entryIndex][28] = -1;
                level.entities[entryIndex][29] = -1;
                level.entities[entryIndex][30] = -1;
                level.entities[entryIndex][31] = -1;
                level.entities[entryIndex][12] = 0;
                level.entities[entryIndex][13] = 0;
                level.entities[entryIndex][14] = 0;
                level.entities[entryIndex][15] = 0;
                level.entities[entryIndex][10] = 0;
                // When pending is set the value is still read, so the stream stays aligned, and
                // then replaced with 0.
                level.entities[entryIndex][5] = (short) readBits(16);
                if (pending) {
                    level.entities[entryIndex][5] = 0;
                }
                level.entities[entryIndex][17] = (short) readBits(16);
                level.entities[entryIndex][32] = (short) readBits(16);
                level.entities[entryIndex][11] = (short) readBits(16);
                // The reads below depend on field 0, so the number of fields consumed differs by
                // kind. Field 0 is never 12 here, so the three reads always happen.
                if (level.entities[entryIndex][0] != 12) {
                    level.entities[entryIndex][7] = (short) readBits(16);
                    level.entities[entryIndex][8] = (short) readBits(16);
                    level.entities[entryIndex][9] = (short) readBits(16);
                }
                if (level.entities[entryIndex][0] <= 12) {
                    level.entities[entryIndex][33] = (short) readBits(16);
                    // Value 2 rewrites the same x and y stored above.
                    if (level.entities[entryIndex][33] == 2) {
                        level.entities[entryIndex][2] = (short) x;
                        level.entities[entryIndex][3] = (short) y;
                    }
                }
                // Kinds 0, 1, 7 and 8 are all below 9, so every record built here gets 1000 in
                // field 35 and reads field 34.
                if (level.entities[entryIndex][0] < 9)
                    level.entities[entryIndex][35] = 1000;
                if (level.entities[entryIndex][0] <= 11)
                    level.entities[entryIndex][34] = (short) readBits(16);
                entryIndex++;
                break;
            case 220: {
                int value = readBits(16);
                int slot = readBits(16);
                // Odd rows of pairedSlots hold only a position; the even row before it, filled by
                // 262 or 263, holds the full record. Field value 3 gives row 7; rows go up to 23.
                frameInfo[slot][0] = (short) x;
                frameInfo[slot][1] = (short) y;
                frameInfo[slot][2] = (short) value;
                // Trailing argument -101 here against -100 on most other entries; it is passed
                // through as given.
                break;
            }
            case 144:
                scrollX = x;
                scrollY = y;
                break;
            case 115:
                // The second readBits is narrowed to a byte before it is widened to the short
                // parameter, so values above 127 wrap negative.
                addEntry(x, y, (byte) 0, (byte) (7 + readBits(16)), (byte) 3, (byte) -1, (byte) -1, (byte) -1, (byte) readBits(16), 2, -1, -1, (byte) -100);
                break;
            case 257: {
                int first = readBits(16) - 1;
                int second = readBits(16) - 1;
                readBits(16);
                addEntry(x, y, (byte) 16, (byte) 36, (byte) 14, (byte) first, (byte) second, (byte) second, (byte) readBits(16), 2, -1, -1, (byte) -100);
                break;
            }
            case 258:
                addEntry(x, y, (byte) 16, (byte) 36, (byte) 15, (byte) (readBits(16) - 1), (byte) (readBits(16) - 1), (byte) (readBits(16) - 1), (byte) readBits(16), 2, -1, -1, (byte) -100);
                break;
            case 271:
                addEntry(x, y, (byte) 16, (byte) 37, (byte) 16, (byte) (readBits(16) - 1), (byte) (readBits(16) - 1), (byte) (readBits(16) - 1), (byte) readBits(16), 2, -1, -1, (byte) -100);
                break;
            case 269:
                addEntry(x, y, (byte) 0, (byte) 51, (byte) 8, (byte) (6 + readBits(16)), (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 270:
                addEntry(x, y, (byte) 0, (byte) 51, (byte) 9, (byte) (6 + readBits(16)), (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 264:
                addEntry(x, y, (byte) 10, (byte) 127, (byte) 0, (byte) -1, (byte) -1, (byte) -1, (short) -1, 2, -1, -1, (byte) -100);
                break;
            case 234:
                effects[efCount][0] = readBits(16);
                effects[efCount][1] = readBits(16);
                effects[efCount][2] = x;
                effects[efCount][3] = y;
                effects[efCount][4] = 2;
                efCount++;
                break;
            case 235:
                effects[efCount][0] = readBits(16);
                effects[efCount][1] = readBits(16);
                effects[efCount][2] = x;
                effects[efCount][3] = y;
                effects[efCount][4] = 3;
                efCount++;
                break;
            case 236:
                effects[efCount][0] = readBits(16);
                effects[efCount][1] = readBits(16);
                effects[efCount][2] = x;
                effects[efCount][3] = y;
                effects[efCount][4] = 1;
                efCount++;
                break;
            case 238:
                effects[efCount][0] = readBits(16);
                effects[efCount][1] = readBits(16);
                effects[efCount][2] = x;
                effects[efCount][3] = y;
                effects[efCount][4] = 0;
                efCount++;
                break;
            case 138: {
                int first = readBits(16);
                int second = readBits(16);
                int third = readBits(16);
                rows[rowCount][0] = x;
                rows[rowCount][1] = y;
                rows[rowCount][2] = first;
                // The second field is stored times 16: a read value of 3 gives 48.
                rows[rowCount][3] = second * 16;
                rows[rowCount][4] = third;
                rows[rowCount][5] = 1;
                rowCount++;
                break;
            }
            case 139: {
                int slot = readBits(16);
                int first = readBits(16);
                int second = readBits(16);
                int third = readBits(16);
                // The four fields are always read, even when there is no actionTable, so the
                // stream stays in step.
                if (actionTable != null) {
                    actionTable[slot][0] = x;
                    actionTable[slot][1] = y;
                    actionTable[slot][2] = first;
                    actionTable[slot][3] = second * 16;
                    actionTable[slot][4] = third;
                }
                break;
            }
            case 152:
                // Each point takes two slots, x then y, so the count advances by 2 per object.
                hitXs[hitXCount++] = (short) x;
                hitXs[hitXCount++] = (short) y;
                break;
            case 151:
                hitYs[hitYCount++] = (short) x;
                hitYs[hitYCount++] = (short) y;
                break;
            case 154:
                pathC[pathCCount++] = (short) x;
                pathC[pathCCount++] = (short) y;
                break;
            case 153:
                pathD[pathDCount++] = (short) x;
                pathD[pathDCount++] = (short) y;
                break;
            case 145: // set player position and facing
                // Types 145-148 set the same position and differ only in facing: 2, 0, 1 and 3.
                playerX = x << 8;
                playerY = y << 8;
                facing = 2;
                break;
            case 146:
                playerX = x << 8;
                playerY = y << 8;
                facing = 0;
                break;
            case 147:
                playerX = x << 8;
                playerY = y << 8;
                facing = 1;
                break;
            case 148:
                playerX = x << 8;
                playerY = y << 8;
                facing = 3;
                break;
            case 93: {
                int first = readBits(16);
                int second = readBits(16);
                int useSlot = readBits(16);
                int slot = readBits(16);
                if (useSlot == 1) {
                    copyEntry(slot);
                    savedCount = entryCount;
                    entryCount = (short) slot;
                }
                addEntry(x, y, (byte) 16, (byte) 31, (byte) 11, (byte) first, (byte) second, (byte) -1, (short) 0, 2, -1, -1, (byte) -101);
                if (useSlot == 1) {
                    entryCount = savedCount;
                }
                break;
            }
            case 95:
                addEntry(x, y, (byte) 0, (byte) 20, (byte) 4, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 85:
                addEntry(x, y, (byte) 0, (byte) 30, (byte) 6, (byte) -1, (byte) -1, (byte) -1, (byte) readBits(16), 2, -1, -1, (byte) -100);
                break;
            case 368: {
                int useSlot = readBits(16);
                int slot = readBits(16);
                if (useSlot == 1) {
                    copyEntry(slot);
                    savedCount = entryCount;
                    entryCount = (short) slot;
                }
                addEntry(x, y, (byte) 16, (byte) 52, (byte) 1, (byte) -1, (byte) -1, (byte) -1, (short) 0, 3, -1, -1, (byte) -102);
                if (useSlot == 1) {
                    entryCount = savedCount;
                }
                break;
            }
            case 91:
                addEntry(x, y, (byte) 0, (byte) 24, (byte) 5, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 308: {
                int first = readBits(16);
                int second = readBits(16);
                int third = readBits(16);
                if (second != 99) {
                    addEntry(x, y, (byte) 11, (byte) 76, (byte) 5, (byte) first, (byte) second, (byte) 1, (short) 0, 3, -1, -1, (byte) -102);
                } else {
                    // Only when the second field is 99 is the third field passed on, with -100 in
                    // place of -102; otherwise it is read and dropped.
                    addEntry(x, y, (byte) 11, (byte) 76, (byte) 5, (byte) first, (byte) second, (byte) 1, (short) 0, 3, third, -1, (byte) -100);
                }
                break;
            }
            case 295:
                addEntry(x, y, (byte) 11, (byte) 98, (byte) 30, (byte) readBits(16), (byte) readBits(16), (byte) 0, (short) 0, 2, readBits(16), -1, (byte) -102);
                break;
            case 182:
                bonusX = x;
                slotCount = y;
                break;
            case 313:
                addEntry(x, y, (byte) 11, (byte) 99, (byte) 2, (byte) readBits(16), (byte) readBits(16), (byte) 0, (short) 0, 3, readBits(16), -1, (byte) -102);
                break;
            case 192: {
                int value = readBits(16);
                spawnTable[spawnCount][0] = x;
                spawnTable[spawnCount][1] = y;
                spawnTable[spawnCount][2] = value;
                spawnCount++;
                break;
            }
            case 293: {
                int first = readBits(16);
                int second = readBits(16);
                int third = readBits(16);
                int fourth = readBits(16);
                int fifth = readBits(16);
                // The pair second 4, third 19 is bumped to 5 before use, which also changes the
                // derived value 121 + second from 125 to 126.
                if (second == 4 && third == 19) {
                    second++;
                }
                addEntry(x, y, (byte) 9, (byte) (121 + second), (byte) 0, (byte) first, (byte) second, (byte) third, (byte) fourth, 2, fifth, -1, (byte) -100);
                break;
            }
            case 190:
                addEntry(x, y, (byte) 11, (byte) 75, (byte) 0, (byte) readBits(16), (byte) readBits(16), (byte) 0, (short) 0, 3, readBits(16), -1, (byte) -102);
                break;
            case 294:
                phase = (byte) readBits(16);
                stepTable[phase][0] = (short) x;
                stepTable[phase][1] = (short) y;
                dialog.addSprite(headParts[2], x, y, 0);
                dialog.addSprite(headParts[2], x, y, 2);
                break;
            case 339: {
                int useSlot = readBits(16);
                int slot = readBits(16);
                int value = readBits(16);
                if (useSlot == 1) {
                    copyEntry(slot);
                    savedCount = entryCount;
                    entryCount = (short) slot;
                }
                addEntry(x, y, (byte) 16, (byte) 55, (byte) 0, (byte) -1, (byte) -1, (byte) value, (short) 0, 3, -1, -1, (byte) -101);
                if (useSlot == 1) {
                    entryCount = savedCount;
                }
                break;
            }
            case 27:
                addEntry(x, y, (byte) 12, (byte) 85, (byte) 25, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 33:
                addEntry(x, y, (byte) 12, (byte) 91, (byte) 27, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 38:
                addEntry(x, y, (byte) 12, (byte) 90, (byte) 26, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 42:
                addEntry(x, y, (byte) 12, (byte) 95, (byte) 28, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -101);
                break;
            case 44:
                addEntry(x, y, (byte) 12, (byte) 96, (byte) 29, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -101);
                break;
            case 78:
                addEntry(x, y, (byte) 0, (byte) 46, (byte) 7, (byte) readBits(16), (byte) readBits(16), (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 81:
                level.anchorX = x;
                level.anchorY = y;
                // The extra field is read only to keep the stream aligned.
                readBits(16);
                break;
            case 84: {
                int first = readBits(16);
                int second = readBits(16);
                addEntry(x, y, (byte) 16, (byte) 29, (byte) 10, (byte) first, (byte) second, (byte) -1, (short) 0, 2, first, second, (byte) -101);
                break;
            }
            case 109: {
                int value = readBits(16);
                // Both stage branches add the same entry.
                if (stage == 2) {
                    addEntry(x, y, (byte) 18, (byte) 67, (byte) 19, (byte) value, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -102);
                    break;
                }
                addEntry(x, y, (byte) 18, (byte) 67, (byte) 19, (byte) value, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -102);
                break;
            }
            case 216: {
                int first = readBits(16) - 1;
                int second = readBits(16) - 1;
                int third = readBits(16) - 1;
                int value = readBits(16);
                int useSlot = readBits(16);
                int slot = readBits(16);
                // In stage 1, an entry with no links and value 1000 records the entry count before
                // it is added and is stored with value 0 instead.
                if (stage == 1 && first == -1 && second == -1 && third == -1 && value == 1000) {
                    savedEntryCount = entryCount;
                    value = 0;
                }
                if (useSlot == 1) {
                    copyEntry(slot);
                    savedCount = entryCount;
                    entryCount = (short) slot;
                }
                addEntry(x, y, (byte) 16, (byte) 38, (byte) 17, (byte) first, (byte) second, (byte) third, (byte) value, 2, -1, -1, (byte) -100);
                if (useSlot == 1) {
                    entryCount = savedCount;
                }
                break;
            }
            case 218: {
                int first = readBits(16);
                int second = readBits(16);
                // The fourth field is stored times 16 as a short: a read value of 2 gives 32.
                addEntry(x, y, (byte) 3, (byte) 48, (byte) 0, (byte) first, (byte) second, (byte) readBits(16), (short) (readBits(16) * 16), 2, -1, -1, (byte) -100);
                // entryCount - 1 is the entry just added, since no slot redirect happens in this
                // case. Its field 2 is set to 1 only when not pending, but the index is remembered
                // either way.
                if (stage == 2 && second == 12) {
                    if (!pending) {
                        objects[entryCount - 1][2] = 1;
                    }
                    markedEntryIndex = entryCount - 1;
                }
                break;
            }
            case 221:
                addEntry(x, y, (byte) 14, (byte) 67, (byte) 19, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -102);
                break;
            case 227:
                addEntry(x, y, (byte) 0, (byte) 26, (byte) 11, (byte) readBits(16), (byte) readBits(16), (byte) -1, (short) 0, 3, -1, -1, (byte) -100);
                break;
            case 237:
                // The first field picks the checkpoint row and is also stored in column 0 of it.
                slotId = (byte) readBits(16);
                level.checkpoints[slotId][0] = slotId;
                level.checkpoints[slotId][1] = (short) x;
                level.checkpoints[slotId][2] = (short) y;
                level.checkpoints[slotId][3] = (short) readBits(16);
                level.checkpoints[slotId][4] = (short) readBits(16);
                level.checkpoints[slotId][5] = (short) readBits(16);
                level.checkpoints[slotId][6] = (short) readBits(16);
                break;
            // Type 239 carries no extra fields and has no effect.
            case 239:
                break;
            case 253:
                addEntry(x, y, (byte) 12, (byte) 80, (byte) 22, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -101);
                break;
            case 254:
                addEntry(x, y, (byte) 12, (byte) 80, (byte) 23, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -101);
                break;
            case 256:
                addEntry(x, y, (byte) 12, (byte) 80, (byte) 24, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -101);
                break;
            case 261: {
                int slot = readBits(16) * 2 + 1;
                pairedSlots[slot][0] = (short) x;
                pairedSlots[slot][1] = (short) y;
                break;
            }
            case 262: {
                // Even rows: field value 3 gives row 6. 262 and 263 differ only in the order of 50
                // and 25 in columns 2 and 3.
                int slot = readBits(16) * 2;
                int first = readBits(16);
                int second = readBits(16);
                int third = readBits(16);
                pairedSlots[slot][0] = (short) x;
                pairedSlots[slot][1] = (short) y;
                pairedSlots[slot][2] = 50;
                pairedSlots[slot][3] = 25;
                pairedSlots[slot][4] = (short) first;
                pairedSlots[slot][5] = (short) second;
                pairedSlots[slot][6] = (short) third;
                break;
            }
            case 263: {
                int slot = readBits(16) * 2;
                int first = readBits(16);
                int second = readBits(16);
                int third = readBits(16);
                pairedSlots[slot][0] = (short) x;
                pairedSlots[slot][1] = (short) y;
                pairedSlots[slot][2] = 25;
                pairedSlots[slot][3] = 50;
                pairedSlots[slot][4] = (short) first;
                pairedSlots[slot][5] = (short) second;
                pairedSlots[slot][6] = (short) third;
                break;
            }
            default:
                break;
        }
    }

}
