public final class GameScreen extends BaseCanvas implements ProbabilityTable, Updatable, SpriteData, OffsetTable, ThresholdTable, Updatable2 {

    // Applies saved object states: the data lists object indices, each followed by the values of its kind.
    private void applyObjectStates(short[] data) {
        // The cursor walks the data array; data[0] is the first listed index, and each listed
        // index is followed by as many values as its kind consumes.
        short cursor = 0;
        short nextIndex = data[0];
        // The bound is recomputed from nextIndex each pass, so the loop reaches every listed
        // index; indices between listed ones get the unlisted defaults below.
        for (short index = 0; index < nextIndex + 1; index++) {
            short type = objects[index][3];
            if (index == nextIndex) {
                if (type == 11) {
                    // A listed type 11 object is put into state 6 and its frame moves one step on.
                    objects[index][2] = 6;
                    objects[index][5]++;
                    if (displayMode == 1 && objects[index][4] == 75 && objects[index][6] == 1) {
                        // In display mode 1, a type 11 object of kind 75 with column 6 equal to 1
                        // also sets specialDoorFlag.
                        specialDoorFlag = -1;
                    }
                } else if (type == 16) {
                    switch (objects[index][4]) {
                        case 34:
                            // Kind 34 reads one value; zero or below marks the object with -50 in
                            // column 6.
                            objects[index][9] = data[++cursor];
                            if (objects[index][9] <= 0) {
                                objects[index][6] = -50;
                            }
                            break;
                        case 36:
                        case 37:
                            // Kinds 36 and 37 read three values into columns 6 to 8; when all
                            // three are negative, column 6 becomes -50.
                            for (int column = 0; column < 3; column++) {
                                objects[index][6 + column] = data[++cursor];
                            }
                            if (objects[index][6] < 0 && objects[index][7] < 0 && objects[index][8] < 0) {
                                objects[index][6] = -50;
                            }
                            break;
                        default:
                            break;
                    }
                    // These kind checks run after the switch, so kinds 34, 36 and 37 never reach
                    // them, and each branch takes only the values of its own kind. Kind 38 takes
                    // four, kinds 52 and 55 take one, and kinds 29 and 33 take none.
                    if (objects[index][4] == 29) {
                        objects[index][6] = -100;
                    } else if (objects[index][4] == 33) {
                        objects[index][6] = -50;
                        objects[index][9] = -111;
                    } else if (objects[index][4] == 38) {
                        objects[index][6] = data[++cursor];
                        objects[index][7] = data[++cursor];
                        objects[index][8] = data[++cursor];
                        objects[index][9] = data[++cursor];
                    } else if (objects[index][4] == 55 || objects[index][4] == 52) {
                        objects[index][9] = data[++cursor];
                    }
                }
                // Stops as soon as the last object has been handled from the data, without reading
                // past it.
                if (nextIndex + 1 == objectCount) {
                    return;
                }
                // Remembers the index after the one just handled, because nextIndex is overwritten
                // next.
                short following = (short) (nextIndex + 1);
                // Once the data runs out, nextIndex becomes objectCount, so every remaining object
                // takes the unlisted branch until the loop ends at objectCount.
                if (++cursor >= data.length) {
                    nextIndex = objectCount;
                } else {
                    nextIndex = data[cursor];
                }
                // The loop's increment then lands on following, so no index is skipped or
                // repeated.
                index = (short) (following - 1);
            } else if (type != 0 && type != 3 && type != 18 && type != 10) {
                if (type == 16) {
                    if (objects[index][4] == 38) {
                        objects[index][6] = -50;
                        objects[index][7] = -1;
                        objects[index][8] = -1;
                    } else if (objects[index][4] == 34 || objects[index][4] == 36 || objects[index][4] == 37) {
                        objects[index][2] = 1;
                    }
                }
            } else {
                objects[index][2] = 1;
            }
        }
    }

    private void clearNearbyObjects() {
        nearbyCount = 0;
    }

    private void addNearbyObject(int index) {
        // No bounds check: more than 75 nearby objects in one frame throws.
        nearbyObjects[nearbyCount++] = index;
    }

    private void clearLogs() {
        pickupLogCount = 0;
        dropLogCount = 0;
    }

    private void logPickup(byte id) {
        // No bounds check: pickupLog must be long enough for every pickup logged since the last
        // clearLogs.
        pickupLog[pickupLogCount++] = id;
    }

    private void logDrop(byte id) {
        dropLog[dropLogCount++] = id;
    }

    private void rememberId(byte id) {
        // Wraps to the start after 16 ids, overwriting the oldest entry instead of growing.
        if (recentCount > 15) {
            recentCount = 0;
        }
        recentIds[recentCount++] = id;
    }

    private void forgetId(short id) {
        if (trackingActive && id == trackedId) {
            trackingActive = false;
            stopTracking();
        }
        // Only the first 15 slots are searched, and the shift moves entries 1 to 14 down by one.
        for (byte found = 0; found < 15; found++) {
            if (recentIds[found] == id) {
                for (byte shift = found; shift < 14; shift++) {
                    recentIds[shift] = recentIds[shift + 1];
                }
                recentIds[4] = -1;
                recentCount--;
                return;
            }
        }
    }

    /**
     * Drops all object tables and allocates fresh ones: 76 objects of 14 columns and 37 static
     * slots.
     */
    private void resetObjects() {
        focusedObject = -1;
        focusedAction = -1;
        signIndex = -1;
        objectCount = 0;
        staticCount = 0;
        doorCount = 0;
        objects = null;
        staticObjects = null;
        objectCursor = 0;
        staticObjects = null;
        staticObjects = new short[37];
        objects = new short[76][14];
        // Column 0 set to -1 marks every slot as unused until it is loaded.
        for (short index = 0; index < 76; index++) {
            objects[index][0] = -1;
        }
    }

    /**
     * Runs once per frame. It rebuilds the per-frame lists (nearby objects, doors, static
     * objects), tests the player against each live object and draws it. States 3 and 4 count as
     * removed.
     */
    private void updateObjects() {
        tickCount++;
        inSafeZone = false;
        doorCount = 0;
        hasRemovedObject = false;
        removedObjectIndex = 0;
        prepareFrame();
        clearNearbyObjects();
        // The player's hit box is wider for poses 8 to 11.
        int hitWidth = 10;
        if (playerPose > 7 && playerPose < 12) {
            hitWidth = 15;
        }
        // The loop runs to objectCount inclusive, so the slot right after the last object is
        // visited too.
        for (short index = 0; index < objectCount + 1; index++) {
            short[] bounds = new short[10];
            short state = objects[index][2];
            short x = objects[index][0];
            short y = objects[index][1];
            short sprite = objects[index][10];
            if (state != 4 && state != 3) {
                short type = objects[index][3];
                short frame = objects[index][5];
                // Positions are fixed point with 8 fraction bits; shifting right by 8 gives
                // pixels. For example, 25600 >> 8 is 100.
                if (type >= 11 && distance(x, y, playerX >> 8, playerY >> 8) < 356) {
                    addNearbyObject(index);
                }
                short kind = objects[index][4];
                // An object is processed when it is on screen and not in state 1. Three cases run
                // regardless: the restricted-zone kind 124 while the zone is active, type 8 within
                // a taller view, and type 10 whenever it is not in state 1.
                if (state != 1 && isOnScreen(x, y - 120, 160, 140) || type == 9 && kind == 124 && inRestrictedZone
                        || type == 8 && isOnScreen(x, y, 120, 200) || type == 10 && state != 1) {
                    ((BaseCanvas) this).getFrameBounds(bounds, drawFlags((int) sprite), frame, 0);
                    // Frame type 4 keeps its two boxes the other way round.
                    if (bounds[4] == 4) {
                        short swap0 = bounds[0];
                        bounds[0] = bounds[5];
                        bounds[5] = swap0;
                        short swap1 = bounds[1];
                        bounds[1] = bounds[6];
                        bounds[6] = swap1;
                        short swap2 = bounds[2];
                        bounds[2] = bounds[7];
                        bounds[7] = swap2;
                        short swap3 = bounds[3];
                        bounds[3] = bounds[8];
                        bounds[8] = swap3;
                    }
                    if (kind == 31 && isOnScreen(x, y - 100, 80, 120)) {
                        checkpointSpawn = spawnIndex;
                        // Records the checkpoint object and the spawn index while a kind 31 object
                        // is near the screen.
                        if (checkpointIndex != index) {
                            checkpointIndex = index;
                        }
                    }
                    boolean touching = rectsOverlap(bounds[0] + x, bounds[1] + y, bounds[2], bounds[3],
                            (playerX >> 8) + SpriteData.poseOffsets[playerPose][0],
                            (playerY >> 8) - 8 + SpriteData.poseOffsets[playerPose][1], hitWidth, 8);
                    switch (type) {
                        case 0:
                            if (touching) {
                                touchObject((short) (byte) kind, index);
                            }
                            // staticObjects holds only 37 entries and itemList 18; more type 0 or
                            // 15 objects on screen in one frame throws.
                            staticObjects[staticCount++] = index;
                            addItem(index);
                            break;
                        case 3:
                            {
                                boolean entered;
                                if (objects[index][8] == 0) {
                                    entered = rectsOverlap(x, y, objects[index][9], 20, playerX >> 8, (playerY >> 8) - 15, 20, 15);
                                } else {
                                    if (objects[index][8] != 1) {
                                        // A type 3 zone whose orientation in column 8 is neither 0
                                        // nor 1 is skipped.
                                        break;
                                    }
                                    entered = rectsOverlap(x, y, 20, objects[index][9], playerX >> 8, (playerY >> 8) - 15, 20, 15);
                                }
                                if (entered) {
                                    if (displayMode == 1) {
                                        if (objects[index][7] == 11) {
                                            finaleTriggered = true;
                                            selectedSlot = -1;
                                            selectedOption = -1;
                                            stopPlayer();
                                        }
                                        if (objects[index][7] == 7) {
                                            hintId = 102;
                                        }
                                    }
                                    collectItem(objects[index][7]);
                                    if (messageActive) {
                                        // Queue the message behind the one already showing.
                                        int queued;
                                        // Finds the first free queue slot or the slot already
                                        // holding this parameter; if all 10 are full and none
                                        // match, queued becomes 10 and the write throws.
                                        for (queued = 0; queued < 10 && (slots[queued][0] != -1 && slots[queued][1] != objects[index][7]); queued++) {}
                                        slots[queued][0] = objects[index][6];
                                        slots[queued][1] = objects[index][7];
                                        slots[queued][2] = 48;
                                    } else {
                                        messageDone = false;
                                        messageId = objects[index][6];
                                        messageParam = objects[index][7];
                                        messageScroll = 0;
                                        messageOffset = 0;
                                        messageTicks = 0;
                                        messageActive = true;
                                        messageMode = 2;
                                    }
                                    // State 1 keeps the trigger from firing again.
                                    objects[index][2] = 1;
                                }
                                break;
                            }
                        case 9:
                            {
                                // A zone is column 9 tiles of 16 pixels long and 40 pixels deep;
                                // column 6 equal to 0 turns it vertical. For example, a length of
                                // 3 gives 48 by 40.
                                int zoneWidth = objects[index][9] * 16;
                                int zoneHeight = 40;
                                if (objects[index][6] == 0) {
                                    zoneHeight = objects[index][9] * 16;
                                    zoneWidth = 40;
                                }
                                switch (kind) {
                                    case 122:
                                        if (rectsOverlap(x, y, zoneWidth, zoneHeight, playerX >> 8, (playerY >> 8) - 15, 20, 15)) {
                                            areaIndex = (byte) objects[index][8];
                                            // The area index is applied only when it is below
                                            // areaCount, so out-of-range zones leave the current
                                            // bounds alone.
                                            if (areaIndex < areaCount) {
                                                areaMin = areas[areaIndex][0];
                                                areaMax = areas[areaIndex][1];
                                                areaType = (byte) areas[areaIndex][2];
                                            }
                                        }
                                        // Zone kinds use continue, so they skip the rest of the
                                        // switch and go to the next object.
                                        continue;
                                    case 123:
                                        if (containsPoint(playerX >> 8, playerY >> 8, x, y, zoneWidth, objects[index][11] * 16)) {
                                            inSafeZone = true;
                                        }
                                        continue;
                                    case 124:
                                        {
                                            int zoneSpan = objects[index][9] * 16;
                                            if (inRestrictedZone && !containsPoint(playerX >> 8, playerY >> 8, x, y, zoneSpan, objects[index][11] * 16)) {
                                                // While the restricted zone is active, leaving the
                                                // kind 124 rectangle stops the player.
                                                blockPlayer(true);
                                            }
                                            continue;
                                        }
                                    case 125:
                                        if (!gateOpened && rectsOverlap(x, y, zoneWidth, zoneHeight, playerX >> 8, (playerY >> 8) - 15, 20, 15)) {
                                            // Hint ids for zones are offset by 88 from column 8.
                                            hintId = objects[index][8] + 88;
                                        }
                                        continue;
                                    case 126:
                                        if (!hiddenHintSeen && progressFlags[1] && rectsOverlap(x, y, zoneWidth, zoneHeight, playerX >> 8, (playerY >> 8) - 15, 20, 15)) {
                                            hintId = objects[index][8] + 88;
                                        }
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                        case 10:
                            {
                                if (objects[index][9] != 1 && BaseCanvas.rectsIntersect(x, y, 20, 640, playerX >> 8, playerY >> 8, 20, 15)) {
                                    objects[index][9] = 1;
                                    objects[index][2] = 1;
                                    mode = 104;
                                }
                                break;
                            }
                        case 11:
                            // Type 11 is a door cycle. State 5 is opening, 6 is open, 7 is
                            // closing, and any other state is closed.
                            if (objects[index][2] == 5) {
                                if (touching) {
                                    blockPlayer(true);
                                    blockingIndex = index;
                                }
                                // When the opening animation ends, the frame moves one step on and
                                // the door counts as open.
                                if (!((BaseCanvas) this).isAnimationPlaying(animationTrack(sprite), animTick)) {
                                    objects[index][5]++;
                                    objects[index][2] = 6;
                                }
                                drawObject(x, y, sprite, animationTrack(sprite), objects[index][5], 0, 1);
                                break;
                            }
                            if (objects[index][2] == 6) {
                                // In mode 6 the door closes once the player has passed to its
                                // right and left its second box. In mode 7 it closes when the
                                // player is outside that box and the box is visible.
                                if (objects[index][6] == 6) {
                                    bounds[5] += x;
                                    bounds[6] += y;
                                    if (playerX >> 8 > x && !containsPoint(playerX >> 8, (playerY >> 8) - 8, bounds[5], bounds[6], bounds[7], bounds[8])) {
                                        ((BaseCanvas) this).startAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8] + 1);
                                        objects[index][2] = 7;
                                    }
                                } else if (objects[index][6] == 7) {
                                    bounds[5] += x;
                                    bounds[6] += y;
                                    if (!containsPoint(playerX >> 8, (playerY >> 8) - 8, bounds[5], bounds[6], bounds[7], bounds[8])
                                            && isRectVisible(bounds[5], bounds[6], bounds[7], bounds[8])) {
                                        ((BaseCanvas) this).startAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8] + 1);
                                        objects[index][2] = 7;
                                    }
                                }
                                if (kind == 98) {
                                    drawObjectWithFlags(x, y, sprite, drawFlags((int) sprite), objects[index][5], 0, 0);
                                    break;
                                }
                                drawObject(x, y, sprite, index, objects[index][5], 0, 0);
                                break;
                            }
                            if (objects[index][2] == 7) {
                                addDoor(index);
                                if (touching) {
                                    blockPlayer(true);
                                    blockingIndex = index;
                                }
                                if (!((BaseCanvas) this).isAnimationPlaying(animationTrack(sprite), animTick)) {
                                    objects[index][5]--;
                                    objects[index][2] = 0;
                                    if (objects[index][6] == 6) {
                                        // After closing, mode 6 turns into mode 2, so the door
                                        // then waits on its linked entity.
                                        objects[index][6] = 2;
                                    }
                                }
                                drawObject(x, y, sprite, animationTrack(sprite), objects[index][5], 0, 1);
                                break;
                            }
                            if (objects[index][2] != 6) {
                                // Mode 8 opens by itself when the linked entity's column 4 is 0 or
                                // 32.
                                if (objects[index][6] == 8 && (world.entities[world.indexOf(objects[index][7])][4] == 0 || world.entities[world.indexOf(objects[index][7])][4] == 32)) {
                                    ((BaseCanvas) this).startAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                                    objects[index][2] = 5;
                                }
                                addDoor(index);
                                if (touching) {
                                    blockPlayer(true);
                                    blockingIndex = index;
                                    handleBlockedDoor(index);
                                } else if (objects[index][6] == 12 && selectedEntity != -1 && world.entities[selectedEntity][34] == 1) {
                                    gateOpened = true;
                                    if (hintId == 97) {
                                        hintId = -1;
                                    }
                                    ((BaseCanvas) this).startAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                                    objects[index][2] = 5;
                                }
                                drawObject(x, y, sprite, index, objects[index][5], 0, 0);
                            }
                            break;
                        case 12:
                        case 14:
                            if (touching) {
                                blockPlayer(true);
                                blockingIndex = index;
                            }
                            drawObject(x, y, sprite, index, objects[index][5], 0, 0);
                            break;
                        case 15:
                            staticObjects[staticCount++] = index;
                            break;
                        case 16:
                            {
                                if (touching) {
                                    blockingIndex = index;
                                    blockPlayer(true);
                                }
                                int[] metrics = new int[4];
                                ((BaseCanvas) this).getFrameMetrics(spriteSets[sprite], drawFlags((int) sprite), objects[index][5], 0, metrics);
                                int frameWidth = metrics[2];
                                bounds[5] += x;
                                bounds[6] += y;
                                // Unless the frame type is 4, the second box becomes the frame
                                // width by 20 pixels.
                                if (bounds[9] != 4) {
                                    bounds[7] = (short) frameWidth;
                                    bounds[8] = 20;
                                }
                                if (containsPoint(playerX >> 8, (playerY >> 8) - 8, bounds[5], bounds[6], bounds[7], bounds[8])) {
                                    if (kind != 73) {
                                        touchObject((short) (byte) kind, index);
                                    }
                                    // Kind 73 warps the player to the paired spawn point.
                                    if (kind == 73 && objects[index][6] != 111) {
                                        mode = 92;
                                        // Spawn points come in pairs: the even entry gives the
                                        // area, and the odd entry gives the arrival position.
                                        spawnIndex = (byte) (objects[index][6] * 2);
                                        areaIndex = (byte) spawnPoints[spawnIndex][4];
                                        areaMin = areas[areaIndex][0];
                                        areaMax = areas[areaIndex][1];
                                        areaType = (byte) areas[areaIndex][2];
                                        spawnIndex++;
                                        playerX = spawnPoints[spawnIndex][0] << 8;
                                        playerY = spawnPoints[spawnIndex][1] << 8;
                                        spawnIndex++;
                                        // Clamped to 23, the last of the 24 spawn rows.
                                        if (spawnIndex >= 24) {
                                            spawnIndex = 23;
                                        }
                                        if (arrivesHidden) {
                                            playerAction = 13;
                                        } else {
                                            playerAction = 0;
                                        }
                                        stopPlayer();
                                        updateCamera();
                                    }
                                }
                                if (kind == 33 && objects[index][6] > -1) {
                                    signIndex = index;
                                }
                                drawObject(x, y, sprite, index, objects[index][5], 0, 0);
                                break;
                            }
                        case 18:
                            if (touching) {
                                blockPlayer(true);
                                blockingIndex = index;
                            }
                            // Type 18 reacts only when the pose's direction matches column 6.
                            if (SpriteData.poseStates[playerPose][2] == objects[index][6]
                                    && containsPoint(playerX >> 8, (playerY >> 8) - 8, bounds[5] + x, bounds[6] + y, bounds[7], bounds[8])) {
                                touchObject((short) (byte) kind, index);
                            }
                            drawObject(x, y, sprite, index, objects[index][5], 0, 0);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                hasRemovedObject = true;
                removedObjectIndex = index;
            }
        }
        // The prompt is worked out after the loop, once nearbyKind and nearbyIndex are settled for
        // this frame.
        updatePrompt();
    }

    // Opens the door the player bumped into when its condition is met, else shows its blocked message.
    private void handleBlockedDoor(int index) {
        short sprite = objects[index][10];
        switch (objects[index][6]) {
            case 0:
            case 1:
            case 8:
                // The blocked message shows for 10 timer steps. For mode 1 once progressFlags[0]
                // is set, message 4 replaces it.
                if (objects[index][11] > 0) {
                    blockedMessage = objects[index][11];
                    blockedMessageTimer = 10;
                    if (objects[index][6] == 1 && progressFlags[0]) {
                        blockedMessage = 4;
                        return;
                    }
                }
                break;
            case 2:
                // Linked entities are found through world.indexOf on column 7; column 4 equal to 0
                // or 32 opens the door.
                if (world.entities[world.indexOf(objects[index][7])][4] != 0 && world.entities[world.indexOf(objects[index][7])][4] != 32) {
                    if (objects[index][11] > 0) {
                        blockedMessage = objects[index][11];
                        blockedMessageTimer = 10;
                        return;
                    }
                    break;
                }
                blockedMessage = -1;
                blockedMessageTimer = 0;
                ((BaseCanvas) this).startAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                objects[index][2] = 5;
                return;
            case 3:
                if (world.items[objects[index][7]][4] == -100) {
                    blockedMessage = -1;
                    blockedMessageTimer = 0;
                    ((BaseCanvas) this).startAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                    objects[index][2] = 5;
                    return;
                }
                if (objects[index][11] > 0) {
                    blockedMessage = objects[index][11];
                    blockedMessageTimer = 10;
                    return;
                }
                break;
            case 4:
                ((BaseCanvas) this).startAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                objects[index][2] = 5;
                return;
            case 5:
                // Modes 5, 9 and 10 look at another object whose index is in column 7, not at a
                // world entity.
                if (objects[objects[index][7]][9] == -111) {
                    blockedMessage = -1;
                    blockedMessageTimer = 0;
                    ((BaseCanvas) this).startAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                    objects[index][2] = 5;
                    if (hintId == 109) {
                        hintId = -1;
                        return;
                    }
                    break;
                }
                if (objects[index][11] > 0) {
                    blockedMessage = objects[index][11];
                    blockedMessageTimer = 10;
                    return;
                }
                break;
            case 6:
                ((BaseCanvas) this).startAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                objects[index][2] = 5;
                return;
            case 7:
                // Mode 7 is the reverse of mode 2: it opens when the entity's column 4 is neither
                // 0 nor 32.
                if (world.entities[world.indexOf(objects[index][7])][4] != 0 && world.entities[world.indexOf(objects[index][7])][4] != 32) {
                    blockedMessage = -1;
                    blockedMessageTimer = 0;
                    ((BaseCanvas) this).startAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                    objects[index][2] = 5;
                    return;
                }
                if (objects[index][11] > 0) {
                    blockedMessage = objects[index][11];
                    blockedMessageTimer = 10;
                    return;
                }
                break;
            case 9:
                if (objects[objects[index][7]][9] == -112) {
                    blockedMessage = -1;
                    blockedMessageTimer = 0;
                    ((BaseCanvas) this).startAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                    objects[index][2] = 5;
                    return;
                }
                if (objects[index][11] > 0) {
                    blockedMessage = objects[index][11];
                    blockedMessageTimer = 10;
                    return;
                }
                break;
            case 10:
                if (objects[objects[index][7]][7] == 1) {
                    blockedMessage = -1;
                    blockedMessageTimer = 0;
                    ((BaseCanvas) this).startAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                    objects[index][2] = 5;
                    return;
                }
                if (objects[index][11] > 0) {
                    blockedMessage = objects[index][11];
                    blockedMessageTimer = 10;
                    return;
                }
                break;
            case 13:
                if (world.entities[world.indexOf(objects[index][7])][30] == 1) {
                    blockedMessage = -1;
                    blockedMessageTimer = 0;
                    ((BaseCanvas) this).startAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                    objects[index][2] = 5;
                    return;
                }
                // Modes 13 and 15 show a hint instead of a blocked message.
                hintId = 108;
                return;
            case 14:
                if (switchActive && (world.entities[world.indexOf(objects[index][7])][4] == 0 || world.entities[world.indexOf(objects[index][7])][4] == 32)) {
                    blockedMessage = -1;
                    blockedMessageTimer = 0;
                    ((BaseCanvas) this).startAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                    objects[index][2] = 5;
                    return;
                }
                if (objects[index][11] > 0) {
                    blockedMessage = objects[index][11];
                    blockedMessageTimer = 10;
                }
                break;
            case 15:
                if (progressFlags[4]) {
                    blockedMessage = -1;
                    blockedMessageTimer = 0;
                    ((BaseCanvas) this).startAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                    objects[index][2] = 5;
                    if (hintId == 103) {
                        hintId = -1;
                        return;
                    }
                    break;
                }
                hintId = 103;
                return;
            case 16:
                if (progressFlags[1]) {
                    blockedMessage = -1;
                    blockedMessageTimer = 0;
                    ((BaseCanvas) this).startAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                    objects[index][2] = 5;
                    return;
                }
                if (objects[index][11] > 0) {
                    blockedMessage = objects[index][11];
                    blockedMessageTimer = 10;
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Picks the prompt text and action for the object the player stands next to.
    private void updatePrompt() {
        // Only kinds 0 to 55 have prompts; anything else clears the prompt state.
        if (nearbyKind >= 0 && nearbyKind <= 55) {
            // Leaves the prompt as it is while the same kind stays nearby, so the text is not
            // rebuilt every frame.
            if (nearbyKind == promptSource) {
                return;
            }
            promptSource = nearbyKind;
            promptStyle = 0;
            if (promptTimer > 0 && promptKind != -1 && promptKind != nearbyKind) {
                promptTimer = 0;
            }
            // Text ids are offset by 355 from the kind. For example, kind 10 gives text 355 + 10 =
            // 365.
            promptText = 355 + nearbyKind;
            promptAction = -1;
            if (objects[nearbyIndex][3] == 0) {
                promptAction = 410;
            }
            switch (nearbyKind) {
                case 29:
                    promptAction = 411;
                    break;
                case 33:
                    if (objects[nearbyIndex][6] > -1) {
                        promptText = 507 + objects[nearbyIndex][6];
                        break;
                    }
                    if (objects[nearbyIndex][6] == -1) {
                        promptAction = 411;
                    }
                    break;
                case 34:
                case 36:
                case 37:
                case 38:
                    promptAction = 409;
                    if (objects[nearbyIndex][6] == -50) {
                        promptStyle = 2;
                        promptAction = -1;
                    }
                    break;
                case 51:
                    // Kind 51 text starts at 171 for a column 6 value of 6.
                    promptText = 171 + (objects[nearbyIndex][6] - 6);
                    break;
                case 52:
                    promptText = 518;
                    if (objects[nearbyIndex][9] != -111) {
                        promptAction = 519;
                    }
                    break;
                case 55:
                    promptText = 517;
                    // Kind 55 offers action 519 when column 9 is 0, or when it is -111 while the
                    // switch is active.
                    if (objects[nearbyIndex][9] != 0 && (objects[nearbyIndex][9] != -111 || !switchActive)) {
                        break;
                    }
                    promptAction = 519;
                    break;
                default:
                    break;
            }
            // Player actions 13 and 14 hide the prompt action.
            if (playerAction == 13 || playerAction == 14) {
                promptAction = -1;
            }
            return;
        }
        promptText = -1;
        promptAction = -1;
        promptSource = -1;
        promptStyle = 0;
    }

    public final int drawFlags(int sprite) {
        if (sprite == 2) {
            return 4096;
        }
        if (sprite == 13) {
            return 9217;
        }
        // displayMode must be 1 or 2, otherwise the lookup throws.
        return new int[]{4097, 31744}[displayMode - 1];
    }

    private static int animationTrack(int sprite) {
        if (sprite == 2) {
            return 5;
        }
        return 3;
    }

    private void addDoor(short index) {
        // No bounds check: more than 10 doors in one frame throws.
        doorList[doorCount++] = index;
    }

    private void clearItems() {
        itemCount = 0;
    }

    private void addItem(short index) {
        itemList[itemCount++] = index;
    }
}
