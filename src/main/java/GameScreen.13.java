import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements GameConstants, KeyConstants, TextConstants, SoundConstants, SpriteConstants, LevelConstants {
    // pending messages: [dialog id, dialog argument, delay]

    // operation 0 loads the given slot, operation 1 saves into it
    private void transferGame(byte operation, int slotId) {
        int entityCount = 0;
        int triggerCount = 0;
        int spare = 0;
        int spareCount = 0;
        if (operation == 0) {
            BaseCanvas.recordData = BaseCanvas.loadRecord(slotId);
            BaseCanvas.readPos = 0;
            if (BaseCanvas.recordData != null) {
                if (stage == 1) {
                    chapterOneFlag = BaseCanvas.readBoolean();
                } else if (stage == 2) {
                    chapterTwoFlag = BaseCanvas.readBoolean();
                    chapterTwoExtraFlag = BaseCanvas.readBoolean();
                }
                health = BaseCanvas.readShort();
                lives = BaseCanvas.readByte();
                maxHealth = BaseCanvas.readShort();
                maxEnergy = BaseCanvas.readShort();
                baseMp = BaseCanvas.readShort();
                bonusMp = BaseCanvas.readShort();
                currentMp = BaseCanvas.readShort();
                for (byte idx = 0; idx < flags.length; idx++) {
                    flags[idx] = BaseCanvas.readBoolean();
                }
                for (byte idx = 0; idx < eventFlags.length; idx++) {
                    eventFlags[idx] = BaseCanvas.readBoolean();
                }
                for (byte idx = 0; idx < keyItems.length; idx++) {
                    keyItems[idx] = BaseCanvas.readBoolean();
                }
                for (byte idx = 0; idx < skillLevels.length; idx++) {
                    skillLevels[idx] = BaseCanvas.readShort();
                }
                attackCount = BaseCanvas.readByte();
                charges = BaseCanvas.readByte();
                inBossFight = BaseCanvas.readBoolean();
                energy = BaseCanvas.readShort();
                coins = BaseCanvas.readShort();
                gold = BaseCanvas.readShort();
                ammo = BaseCanvas.readByte();
                badges = BaseCanvas.readByte();
                spawnIndex = (byte) BaseCanvas.readShort();
                checkpoint = BaseCanvas.readByte();
                forcedRetreat = BaseCanvas.readBoolean();
                if (stage == 1 || stage == 2) {
                    questComplete = BaseCanvas.readBoolean();
                }
                for (byte idx = 0; idx < 4; idx++) {
                    switchFlags[idx] = BaseCanvas.readBoolean();
                }
                targetIndex = BaseCanvas.readInt();
                savedArea = BaseCanvas.readInt();
                hasMap = BaseCanvas.readBoolean();
                cameraMode = BaseCanvas.readByte();
                statPrimary = BaseCanvas.readInt();
                statSecondary = BaseCanvas.readInt();
                statTertiary = BaseCanvas.readInt();
                storyStage = BaseCanvas.readByte();
                showHud = BaseCanvas.readBoolean();
                if (stage == 2) {
                    extraPrimary = BaseCanvas.readInt();
                    extraSecondary = BaseCanvas.readInt();
                    extraTertiary = BaseCanvas.readInt();
                }
                paused = BaseCanvas.readBoolean();
                if (paused) {
                    dialogId = BaseCanvas.readInt();
                    dialogArg = BaseCanvas.readInt();
                    // Episode 1 saves never keep dialogs with arguments 11 to 13, so a loaded one
                    // is dropped here as well and the message box starts closed.
                    if (stage == 1 && dialogArg >= 11 && dialogArg <= 13 && paused) {
                        dialogId = -1;
                        dialogArg = -1;
                        paused = false;
                    }
                }
                readMessageCount = BaseCanvas.readByte();
                // The read-message list is inclusive of readMessageCount, so count + 1 ids follow;
                // this must match the writer loop exactly or every later field shifts.
                for (int idx = 0; idx <= readMessageCount; idx++) {
                    storyFlags[idx] = BaseCanvas.readByte();
                }
                // Only dialog id and argument are stored per queued entry; the delay column is not
                // part of the record and keeps whatever value it already held.
                byte queueCount = BaseCanvas.readByte();
                for (byte idx = 0; idx < queueCount; idx++) {
                    slots[idx][0] = BaseCanvas.readInt();
                    slots[idx][1] = BaseCanvas.readInt();
                }
                short removedCount;
                // The removed-object count is read first and sizes the array, then restoreObjects
                // takes the whole list before the weapon and world fields are read.
                short[] removed = new short[removedCount = BaseCanvas.readShort()];
                for (short idx = 0; idx < removedCount; idx++) {
                    removed[idx] = BaseCanvas.readShort();
                }
                applyObjectStates(removed);
                currentAnim = BaseCanvas.readByte();
                level.mode = BaseCanvas.readByte();
                level.enabled = BaseCanvas.readBoolean();
                level.stage = BaseCanvas.readByte();
                int activeTriggers = BaseCanvas.readInt();
                // Each stored trigger index marks that trigger as state 2; an index past
                // world.triggers.length matches nothing and is skipped.
                for (int idx = 0; idx < activeTriggers; idx++) {
                    int triggerId = BaseCanvas.readInt();
                    for (int trigger = 0; trigger < level.attrs.length; trigger++) {
                        if (trigger == triggerId) {
                            level.attrs[trigger][3] = 2;
                        }
                    }
                }
                for (byte idx = 0; idx < level.slotTypes.length; idx++) {
                    level.slotTypes[idx] = BaseCanvas.readByte();
                }
                for (byte idx = 0; idx < level.slotValues.length; idx++) {
                    level.slotValues[idx] = BaseCanvas.readByte();
                }
                // After the episode 2 quest both remembered slots are cleared on load, and
                // firstSlot and secondSlot are reset to -1 so this runs only once.
                if (stage == 2 && questComplete && level.firstSlot != -1 && level.secondSlot != -1) {
                    level.slotTypes[level.firstSlot] = -1;
                    level.slotTypes[level.secondSlot] = -1;
                    level.slotValues[level.firstSlot] = -1;
                    level.slotValues[level.secondSlot] = -1;
                    level.firstSlot = -1;
                    level.secondSlot = -1;
                }
                int savedCount = BaseCanvas.readInt();
                savedEntities = null;
                // Entity ids are stored with their data and used directly as indexes into
                // world.entities, so the record must come from the same world layout.
                savedEntities = new int[savedCount];
                for (int idx = 0; idx < savedCount; idx++) {
                    savedEntities[idx] = BaseCanvas.readInt();
                    int entityId = savedEntities[idx];
                    level.entities[entityId][11] = BaseCanvas.readShort();
                    level.entities[entityId][35] = BaseCanvas.readShort();
                    // Field 33 is present only for entity types up to 12, and fields 5 and 4 are
                    // skipped for those types when field 11 is 2; reading must mirror the writer's
                    // conditions byte for byte.
                    if (level.entities[entityId][0] <= 12) {
                        level.entities[entityId][33] = BaseCanvas.readShort();
                    }
                    if (level.entities[entityId][0] > 12 || level.entities[entityId][0] <= 12 && level.entities[entityId][11] != 2) {
                        level.entities[entityId][5] = BaseCanvas.readShort();
                        level.entities[entityId][4] = BaseCanvas.readShort();
                    }
                }
                byte historyCount = BaseCanvas.readByte();
                for (int idx = 0; idx < historyCount; idx++) {
                    itemList[idx] = BaseCanvas.readInt();
                }
                lastEventId = BaseCanvas.readInt();
            }
            BaseCanvas.recordData = null;
        } else if (operation == 1) {
            keepAlive();
            // Outside world mode 0, entities 14 and 15 are set to state 32 before saving, which
            // also keeps them out of the saved entity list below, since state 32 entities are
            // filtered out.
            if (level.mode != 0) {
                level.setEntityState(level.findEntity(14), 32);
                level.setEntityState(level.findEntity(15), 32);
            }
            // The whole record is built in a 3072-byte buffer; the field order below must match
            // the load branch above exactly.
            BaseCanvas.writeBuffer = new byte[3072];
            BaseCanvas.writePos = 0;
            if (stage == 1) {
                BaseCanvas.writeBoolean(chapterOneFlag);
            } else if (stage == 2) {
                BaseCanvas.writeBoolean(chapterTwoFlag);
                BaseCanvas.writeBoolean(chapterTwoExtraFlag);
            }
            keepAlive();
            BaseCanvas.writeShort(health);
            BaseCanvas.writeByte(lives);
            BaseCanvas.writeShort(maxHealth);
            BaseCanvas.writeShort(maxEnergy);
            BaseCanvas.writeShort(baseMp);
            BaseCanvas.writeShort(bonusMp);
            BaseCanvas.writeShort(currentMp);
            keepAlive();
            for (byte idx = 0; idx < flags.length; idx++) {
                // After the episode 2 quest, ability 6 is always saved as false while the live
                // flag is left unchanged.
                if (stage == 2 && questComplete && idx == 6) {
                    BaseCanvas.writeBoolean(false);
                } else {
                    BaseCanvas.writeBoolean(flags[idx]);
                }
            }
            for (byte idx = 0; idx < eventFlags.length; idx++) {
                BaseCanvas.writeBoolean(eventFlags[idx]);
            }
            for (byte idx = 0; idx < keyItems.length; idx++) {
                BaseCanvas.writeBoolean(keyItems[idx]);
            }
            keepAlive();
            for (byte idx = 0; idx < skillLevels.length; idx++) {
                // The active skill is stored with the current ammo added, e.g. level 4 with ammo 3
                // is saved as 7.
                if (idx == activeSkill) {
                    BaseCanvas.writeShort((short) (skillLevels[idx] + ammo));
                } else {
                    BaseCanvas.writeShort(skillLevels[idx]);
                }
            }
            keepAlive();
            BaseCanvas.writeByte(attackCount);
            BaseCanvas.writeByte(charges);
            BaseCanvas.writeBoolean(inBossFight);
            BaseCanvas.writeShort(energy);
            BaseCanvas.writeShort(coins);
            BaseCanvas.writeShort(gold);
            BaseCanvas.writeByte(ammo);
            BaseCanvas.writeByte(badges);
            // A spawn index still at -1 is replaced before writing, with 5 in episode 2 and 0
            // otherwise, so a loaded game always has a start point.
            if (spawnIndex == -1) {
                if (stage == 2) {
                    spawnIndex = 5;
                } else {
                    spawnIndex = 0;
                }
            }
            BaseCanvas.writeShort(spawnIndex);
            BaseCanvas.writeByte(checkpoint);
            BaseCanvas.writeBoolean(forcedRetreat);
            if (stage == 1 || stage == 2) {
                BaseCanvas.writeBoolean(questComplete);
            }
            keepAlive();
            for (byte idx = 0; idx < 4; idx++) {
                BaseCanvas.writeBoolean(switchFlags[idx]);
            }
            BaseCanvas.writeInt(targetIndex);
            BaseCanvas.writeInt(savedArea);
            BaseCanvas.writeBoolean(hasMap);
            BaseCanvas.writeByte(cameraMode);
            BaseCanvas.writeInt(statPrimary);
            BaseCanvas.writeInt(statSecondary);
            BaseCanvas.writeInt(statTertiary);
            BaseCanvas.writeByte(storyStage);
            BaseCanvas.writeBoolean(showHud);
            keepAlive();
            if (stage == 2) {
                BaseCanvas.writeInt(extraPrimary);
                BaseCanvas.writeInt(extraSecondary);
                BaseCanvas.writeInt(extraTertiary);
            }
            BaseCanvas.writeBoolean(paused);
            if (paused) {
                BaseCanvas.writeInt(dialogId);
                BaseCanvas.writeInt(dialogArg);
            }
            keepAlive();
            BaseCanvas.writeByte(readMessageCount);
            for (int idx = 0; idx <= readMessageCount; idx++) {
                BaseCanvas.writeByte(storyFlags[idx]);
            }
            byte queueCount = 0;
            byte queueEnd;
            // The first pass counts entries that will be written and stops at the first free entry
            // (id -1); queueEnd remembers where it stopped so the second pass walks the same
            // range.
            for (queueEnd = 0; queueEnd < 10; queueEnd++) {
                // In episode 1, entries with arguments 11 to 13 are neither counted nor written,
                // which keeps queueCount equal to the number of pairs written.
                if (stage != 1 || slots[queueEnd][1] < 11 || slots[queueEnd][1] > 13) {
                    if (slots[queueEnd][0] == -1) {
                        break;
                    }
                    queueCount++;
                }
            }
            keepAlive();
            BaseCanvas.writeByte(queueCount);
            for (byte idx = 0; idx < queueEnd; idx++) {
                if (stage != 1 || slots[idx][1] < 11 || slots[idx][1] > 13) {
                    BaseCanvas.writeInt(slots[idx][0]);
                    BaseCanvas.writeInt(slots[idx][1]);
                }
            }
            keepAlive();
            short removedCount = 0;
            // The list can hold more indexes than objects, because one removed object can add up
            // to four linked indexes through fields 6 to 9.
            short[] removed = new short[entryCount + 200];
            int spareIndex = 0;
            int restoreLinked = 0;
            int restoreQuest = 0;
            for (short obj = 0; obj < entryCount; obj++) {
                keepAlive();
                short kind = objects[obj][3];
                // In episode 1, while the linked object has state 0, a state 1 type 3 object for
                // dialogs 11 to 13 is briefly treated as state 0 so the filter below records it as
                // removed.
                if (stage == 1 && linkedIndex > 0 && kind == 3 && objects[obj][7] >= 11 && objects[obj][7] <= 13 && objects[obj][2] == 1
                        && objects[linkedIndex][2] == 0) {
                    objects[obj][2] = 0;
                    restoreLinked = 1;
                }
                // After the episode 2 quest, objects with subtype 26 are likewise treated as state
                // 0 for the filter.
                if (stage == 2 && questComplete && objects[obj][4] == 26) {
                    objects[obj][2] = 0;
                    restoreQuest = 1;
                }
                // This filter decides which object indexes are recorded as removed. Types 1, 2,
                // 12, 14 and 15 are never recorded. Types 0, 3, 10 and 18 are recorded unless in
                // state 1, and type 11 only in state 6. Type 16 depends on its subtype and fields
                // 2 and 6.
                if (kind != 2 && kind != 1 && kind != 12 && kind != 14 && kind != 15
                        && (kind != 0 && kind != 3 && kind != 18 && kind != 10 || objects[obj][2] != 1)
                        && (kind != 11 || objects[obj][2] == 6)
                        && (kind != 16 || objects[obj][4] != 34 && objects[obj][4] != 36 && objects[obj][4] != 37 || objects[obj][2] != 1) && (kind
                        != 16 || (objects[obj][4] != 29 || objects[obj][6] == -100) && (objects[obj][4] != 33 || objects[obj][6] == -50)
                        && (objects[obj][4] != 38 || objects[obj][6] != -50))) {
                    removed[removedCount] = obj;
                    removedCount++;
                    // Type 16 subtypes 34, 36, 37, 38, 52 and 55 also record the objects they
                    // reference in fields 6 to 9, so those are removed together on load.
                    if (kind == 16) {
                        switch (objects[obj][4]) {
                            case 34:
                                removed[removedCount] = objects[obj][9];
                                removedCount++;
                                break;
                            case 36:
                            case 37:
                                for (int k = 0; k < 3; k++) {
                                    removed[removedCount] = objects[obj][6 + k];
                                    removedCount++;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (kind == 16) {
                        switch (objects[obj][4]) {
                            case 38:
                                for (int k = 0; k < 3; k++) {
                                    removed[removedCount] = objects[obj][6 + k];
                                    removedCount++;
                                }
                                removed[removedCount] = objects[obj][9];
                                removedCount++;
                                break;
                            case 52:
                            case 55:
                                removed[removedCount] = objects[obj][9];
                                removedCount++;
                                break;
                            default:
                                break;
                        }
                    }
                    // The temporary state 0 set above is put back to 1 only when the object was
                    // recorded; if it was not recorded, the flag carries on to the next recorded
                    // object.
                    if (restoreLinked != 0) {
                        objects[obj][2] = 1;
                        restoreLinked = 0;
                    }
                    if (restoreQuest != 0) {
                        objects[obj][2] = 1;
                        restoreQuest = 0;
                    }
                    keepAlive();
                }
            }
            BaseCanvas.writeShort(removedCount);
            for (short idx = 0; idx < removedCount; idx++) {
                BaseCanvas.writeShort(removed[idx]);
            }
            BaseCanvas.writeByte(currentAnim);
            BaseCanvas.writeByte(level.mode);
            BaseCanvas.writeBoolean(level.enabled);
            BaseCanvas.writeByte(level.stage);
            for (int k = 0; k < level.attrs.length; k++) {
                if (level.attrs[k][3] == 2) {
                    triggerCount++;
                }
            }
            BaseCanvas.writeInt(triggerCount);
            for (int k = 0; k < level.attrs.length; k++) {
                if (level.attrs[k][3] == 2) {
                    BaseCanvas.writeInt(k);
                }
            }
            keepAlive();
            for (byte idx = 0; idx < level.slotTypes.length; idx++) {
                BaseCanvas.writeByte(level.slotTypes[idx]);
            }
            for (byte idx = 0; idx < level.slotValues.length; idx++) {
                BaseCanvas.writeByte(level.slotValues[idx]);
            }
            keepAlive();
            // The scan stops at the first null entity or after 25, and only counts entities below
            // type 9 that have a value in field 7, 8 or 9 and are not in state 32.
            for (int k = 0; k < 25 && level.entities[k] != null; k++) {
                if (level.entities[k][0] < 9 && (level.entities[k][7] != -1 || level.entities[k][8] != -1 || level.entities[k][9] != -1) && level.entities[k][4] != 32) {
                    entityCount++;
                }
            }
            keepAlive();
            BaseCanvas.writeInt(entityCount);
            // This uses the same conditions as the counting loop so the written count matches the
            // records that follow.
            for (int k = 0; k < 25 && level.entities[k] != null; k++) {
                if (level.entities[k][0] < 9 && (level.entities[k][7] != -1 || level.entities[k][8] != -1 || level.entities[k][9] != -1) && level.entities[k][4] != 32) {
                    BaseCanvas.writeInt(k);
                    BaseCanvas.writeShort(level.entities[k][11]);
                    BaseCanvas.writeShort(level.entities[k][35]);
                    if (level.entities[k][0] <= 12) {
                        BaseCanvas.writeShort(level.entities[k][33]);
                    }
                    if (level.entities[k][0] > 12 || level.entities[k][0] <= 12 && level.entities[k][11] != 2) {
                        BaseCanvas.writeShort(level.entities[k][5]);
                        BaseCanvas.writeShort(level.entities[k][4]);
                    }
                }
            }
            keepAlive();
            byte historyCount;
            // The history is counted up to the first -1 or 10 entries, whichever comes first.
            for (historyCount = 0; historyCount < 10 && itemList[historyCount] != -1; historyCount++) {}
            BaseCanvas.writeByte(historyCount);
            for (int k = 0; k < historyCount; k++) {
                BaseCanvas.writeInt(itemList[k]);
            }
            BaseCanvas.writeInt(lastEventId);
            BaseCanvas.saveRecord(slotId, BaseCanvas.writeBuffer);
            BaseCanvas.writeBuffer = null;
            keepAlive();
        }
        if (operation == 1) {
            // After saving, the slot list is refreshed so the menu labels show the new save.
            transferRecord((byte) 1, slotId);
        }
    }

    /**
     * The record must already be built in writeBuffer; the buffer is dropped once it is stored.
     */
    private void commitSave(int slotId) {
        BaseCanvas.saveRecord(slotId, BaseCanvas.writeBuffer);
        BaseCanvas.writeBuffer = null;
        transferRecord((byte) 1, slotId);
    }

    /**
     * A titleId of -1 draws only the body box in the default layout, and textId is then used
     * without the episode offset.
     */
    private void drawMessage(int titleId, int textId) {
        if (titleId != -1) {
            setFont(fonts);
            int width = stringWidth(readString(640 + titleId));
            graphics.setColor(0);
            if (globalOffset == 3) {
                // Screen type 3 raises the title box by 7 pixels and gives the body box more
                // height.
                graphics.fillRect(64 - (width / 2 + 2), 78, width + 2, 10);
            } else {
                graphics.fillRect(64 - (width / 2 + 2), 85, width + 2, 10);
            }
            graphics.setColor(255, 255, 255);
            if (globalOffset == 3) {
                graphics.drawRect(64 - (width / 2 + 2), 78, width + 2, 10);
            } else {
                graphics.drawRect(64 - (width / 2 + 2), 85, width + 2, 10);
            }
            if (globalOffset == 3) {
                drawString(graphics, readString(640 + titleId), 64, 79, 17);
            } else {
                drawString(graphics, readString(640 + titleId), 64, 86, 17);
            }
            // text ids are numbered per episode
            switch (stage) {
                case 1:
                    textId += 267;
                    break;
                case 2:
                    textId += 301;
                    break;
                case 3:
                    textId += 478;
                    break;
                case 4:
                    textId += 452;
                    break;
                case 5:
                    // Episode 5 ignores the given textId and always shows text 571.
                    textId = 571;
                    break;
                default:
                    break;
            }
            graphics.setColor(0);
            if (globalOffset == 3) {
                graphics.fillRect(1, 89, 126, 26);
            } else {
                graphics.fillRect(1, 96, 126, 19);
            }
            graphics.setColor(255, 255, 255);
            if (globalOffset == 3) {
                graphics.drawRect(1, 89, 126, 26);
            } else {
                graphics.drawRect(1, 96, 126, 19);
            }
            if (globalOffset == 3) {
                drawWrappedText(graphics, textId, 116, visibleLines, 92, 5);
            } else {
                drawWrappedText(graphics, textId, 116, visibleLines, 97, 5);
            }
        } else {
            graphics.setColor(255, 255, 255);
            graphics.drawRect(1, 96, 126, 19);
            drawWrappedText(graphics, textId, 116, visibleLines, 97, 5);
        }
        // scroll the text two lines at a time
        if (!textPaused && textTimer++ > 10) {
            // When the last page is reached, visibleLines drops to 1 and textLine jumps to the
            // end, so the next tick closes the message.
            if (textLine < textLineCount - 2 + 1 && visibleLines == 2) {
                textLine += 2;
                if (textTopLine >= textLineCount - visibleLines) {
                    visibleLines = 1;
                    textLine = textLineCount;
                }
                textTopLine = textLine;
            } else {
                visibleLines = 2;
                // Closing episode 1 dialog argument 1 turns autoDialog back on, updates state and
                // shows notice 98.
                if (stage == 1 && dialogArg == 1) {
                    autoDialog = true;
                    updateState();
                    noticeId = 98;
                }
                textTopLine = 0;
                textLine = 0;
                paused = false;
            }
            textTimer = 0;
        }
    }

    private void drawHint(int titleId, int textId) {
        setFont(fonts);
        int width = stringWidth(readString(640 + titleId));
        graphics.setColor(0);
        if (globalOffset == 3) {
            graphics.fillRect(64 - (width / 2 + 2), 78, width + 2, 13);
        } else {
            graphics.fillRect(64 - (width / 2 + 2), 85, width + 2, 10);
        }
        graphics.setColor(255, 255, 255);
        if (globalOffset == 3) {
            graphics.drawRect(64 - (width / 2 + 2), 78, width + 2, 13);
        } else {
            graphics.drawRect(64 - (width / 2 + 2), 85, width + 2, 10);
        }
        if (globalOffset == 3) {
            drawString(graphics, readString(640 + titleId), 64, 79, 17);
        } else {
            drawString(graphics, readString(640 + titleId), 64, 86, 17);
        }
        // Hint text uses different per-episode offsets from messages, and episode 5 has none.
        switch (stage) {
            case 1:
                textId += 285;
                break;
            case 2:
                textId += 330;
                break;
            case 3:
                textId += 500;
                break;
            case 4:
                textId += 340;
                break;
            default:
                break;
        }
        graphics.setColor(0);
        if (globalOffset == 3) {
            graphics.fillRect(1, 89, 126, 26);
        } else {
            graphics.fillRect(1, 96, 126, 19);
        }
        graphics.setColor(255, 255, 255);
        if (globalOffset == 3) {
            graphics.drawRect(1, 89, 126, 26);
        } else {
            graphics.drawRect(1, 96, 126, 19);
        }
        if (globalOffset == 3) {
            drawWrappedText(graphics, textId, 116, visibleLines, 92, 5);
        } else {
            drawWrappedText(graphics, textId, 116, visibleLines, 97, 5);
        }
        if (!textPaused && textTimer++ > 10) {
            if (textLine < textLineCount - 2 + 1) {
                textLine += 2;
                if (textTopLine >= textLineCount - visibleLines) {
                    visibleLines = 1;
                    textLine = textLineCount;
                }
                textTopLine = textLine;
            } else {
                visibleLines = 2;
                dirty = false;
                textTopLine = 0;
                textLine = 0;
            }
            textTimer = 0;
        }
    }

    /**
     * A hint replaces nothing while a message is open, but the active object is cleared either
     * way, so the hint is not requested again.
     */
    private void showObjectHint() {
        if (!paused) {
            dialogId = objects[activeObject][6];
            dialogArg = objects[activeObject][7];
            dirty = true;
            visibleLines = 2;
            textTimer = 0;
            textLine = 0;
            textTopLine = 0;
        }
        activeObject = -1;
    }

    private void drawInfoScreen() {
        drawString(graphics, readString(headerTextId), 64, 2, 17);
        drawWrappedText(graphics, firstKey, 98, hintColor, hintX + 20, -1);
    }

    private void updateLoadMenu() {
        moveCursor2();
        if (isKeyPressed((byte) 27) || isBackPressed()) {
            // an empty slot cannot be loaded
            if (labels[menuItem].equals(new String(" "))) {
                errorCode = 10;
                return;
            }
            transferRecord((byte) 0, menuItem);
            menuLocked = false;
            currentSlot = menuItem;
            // Mode 49 with pending set takes over from here to load the chosen slot.
            mode = 49;
            pending = true;
        }
    }

    public final void stopSound() {
        soundPlayer.stop();
    }

    private void playSound(int soundId) {
        stopSound();
        soundPlayer.setLooping(true);
        soundPlayer.play(soundId);
    }

    private void initSound() {
        soundPlayer = new SoundPlayer(this, 2);
        // Two sounds are loaded at buffer sizes 20480 and 33792, under ids 0 and 1.
        soundPlayer.loadSound(0, 20480, 1, 0);
        soundPlayer.loadSound(1, 33792, 1, 0);
    }

    private void markMessageRead(short messageId) {
        int count = 0;
        int idx;
        // An id is added only if it is not already among entries 0..readMessageCount; entries are
        // stored from index 1 upward, so the first id goes to index 1.
        for (idx = 0; idx <= readMessageCount && storyFlags[idx] != messageId; idx++) {}
        if (idx > readMessageCount) {
            readMessageCount++;
            // Ids are narrowed to a byte, so values above 127 are stored as negative numbers.
            storyFlags[readMessageCount] = (byte) messageId;
        }
    }

    private void markId(short id) {
        int count = 0;
        int idx;
        for (idx = 0; idx <= markedCount && tileStates[idx] != id; idx++) {}
        if (idx > markedCount) {
            markedCount++;
            tileStates[markedCount] = (byte) id;
        }
    }

    public final void showMessage(int dialogId, int dialogArg) {
        markMessageRead((short) dialogArg);
        // When a message is already shown, the new one waits in the first free queue entry with a
        // delay of 48. With all 10 entries in use the index reaches 10 and the store fails.
        if (paused) {
            // a message is already shown: queue this one
            int count = 0;
            int idx;
            for (idx = 0; idx < 10 && slots[idx][0] != -1; idx++) {}
            slots[idx][0] = dialogId;
            slots[idx][1] = dialogArg;
            slots[idx][2] = 48;
            return;
        }
        dirty = false;
        this.dialogId = dialogId;
        this.dialogArg = dialogArg;
        paused = true;
        textTimer = 0;
        textLine = 0;
        textTopLine = 0;
        visibleLines = 2;
    }

    // index of the highest set bit, -1 for zero
    private static int highestBit(int value) {
        int bit = 0;
        if (value >= 65536) {
            value >>= 16;
            bit += 16;
        }
        if (value >= 256) {
            value >>= 8;
            bit += 8;
        }
        if (value >= 16) {
            value >>= 4;
            bit += 4;
        }
        if (value >= 4) {
            value >>= 2;
            bit += 2;
        }
        if (value >= 2) {
            bit++;
        }
        if (value == 0) {
            return -1;
        }
        return bit;
    }

    private void drawNotice() {
        drawCurrentText(graphics, noticeId, 108, 5, 25, -1, true);
        if (noticeTimer++ > 10) {
            // Notice 89 leads on to 90 and notice 96 to 101; any other notice closes after about
            // 11 frames.
            if (noticeId == 89) {
                noticeId = 90;
            } else if (noticeId == 96) {
                noticeId = 101;
            } else {
                noticeId = -1;
            }
            noticeTimer = 0;
        }
    }

    private void drawTargetArrow() {
        int direction = 0;
        if (targetAreas[targetIndex][4] == 0) {
            // For an area with flag 0 the target is the midpoint of its width along x; otherwise
            // it is the midpoint along y.
            targetX = targetAreas[targetIndex][0] + (targetAreas[targetIndex][3] >> 1);
            targetY = targetAreas[targetIndex][1];
        } else {
            targetX = targetAreas[targetIndex][0];
            targetY = targetAreas[targetIndex][1] + (targetAreas[targetIndex][3] >> 1);
        }
        // The target is offscreen when the player is more than 64 pixels away horizontally or 58
        // vertically, which picks a diagonal arrow instead of a straight one.
        int right = targetX + 64;
        int left = targetX - 64;
        int top = targetY - 58;
        int bottom = targetY + 58;
        // Player positions are in 1/256 pixel units, so shifting by 8 gives pixels.
        int px = playerX >> 8;
        int py = playerY >> 8;
        if (isOnScreen(targetX, targetY, 5, 5)) {
            if (targetAreas[targetIndex][4] == 0) {
                if (py < targetY) {
                    direction = 1;
                } else {
                    direction = 0;
                }
            } else if (px < targetX) {
                direction = 3;
            } else {
                direction = 2;
            }
        } else if (px < right && px > left) {
            if (py < targetY) {
                direction = 1;
            } else {
                direction = 0;
            }
        } else if (py < bottom && py > top) {
            if (px < targetX) {
                direction = 3;
            } else {
                direction = 2;
            }
        } else if (px >= right) {
            if (py < targetY) {
                direction = 5;
            } else {
                direction = 4;
            }
        } else if (px <= left) {
            if (py < targetY) {
                direction = 6;
            } else {
                direction = 7;
            }
        }
        drawFrame(graphics, arrowSprites, 25600, direction, 64, 5, 0);
    }
}
