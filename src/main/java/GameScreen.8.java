import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements ProbabilityTable, Updatable, SpriteData, OffsetTable, ThresholdTable, Updatable2 {

    private void drawHud() {
        graphics.setColor(255, 255, 255);
        graphics.drawRect(14, 4, 33, 7);
        graphics.drawRect(14, 12, 33, 7);
        graphics.drawImage(backImage, 7, 2, 17);
        graphics.drawImage(energyIcon, 7, 12, 17);
        graphics.setColor(255, 0, 0);
        // Integer scaling onto a 32-pixel bar. For example, health 50 with maxHealth 100 gives 16
        // pixels, and health 2 gives 0, which the next check raises to 1 so a living player still
        // shows a sliver. maxHealth must not be 0.
        int barWidth = health * 32 / maxHealth;
        if(health > 0 && barWidth <= 0) {
            barWidth = 1;
        }

        graphics.fillRect(15, 5, barWidth, 6);
        graphics.setColor(0, 0, 255);
        // Same 32-pixel scaling for energy, but with no 1-pixel minimum, so small energy values
        // draw nothing. maxEnergy must not be 0.
        graphics.fillRect(15, 13, energy * 32 / maxEnergy, 5);
        ((BaseCanvas)this).setFont(fonts);
        if(attackCount > 0) {
            ((BaseCanvas)this).drawString(graphics, (new StringBuffer()).append(attackCount).toString(), 53, 5, 20);
        }

        // A single remaining charge is hidden when animTick is 1, cooldown is positive and energy
        // is 0. In every other case a positive charge count is drawn.
        if(charges > 0 && (animTick != 1 || cooldown <= 0 || energy > 0 || charges != 1)) {
            ((BaseCanvas)this).drawString(graphics, (new StringBuffer()).append(charges).toString(), 53, 13, 20);
        }

        if(goldAmount > -1) {
            graphics.setColor(0);
            graphics.fillRect(49, -15 + lineOffset, 32, 10);
            graphics.setColor(16776960);
            graphics.drawRect(49, -15 + lineOffset, 8, 10);
            graphics.drawRect(57, -15 + lineOffset, 8, 10);
            graphics.drawRect(65, -15 + lineOffset, 8, 10);
            graphics.drawRect(73, -15 + lineOffset, 8, 10);
            ((BaseCanvas)this).setFont(fonts);
            // Draws right-aligned digits in the 8-pixel boxes. For example, 345 gives 3 at x=60, 4
            // at x=68 and 5 at x=76. Values of 1000 or more put more than one digit in the first
            // box, and negative values other than -1 skip drawing entirely.
            if(goldAmount < 10) {
                ((BaseCanvas)this).drawString(graphics, (new StringBuffer()).append(goldAmount).toString(), 76, -13 + lineOffset, 20);
            } else if(goldAmount >= 10 && goldAmount < 100) {
                ((BaseCanvas)this).drawString(graphics, (new StringBuffer()).append(goldAmount / 10).toString(), 68, -13 + lineOffset, 20);
                ((BaseCanvas)this).drawString(graphics, (new StringBuffer()).append(goldAmount % 10).toString(), 74, -13 + lineOffset, 20);
            } else if(goldAmount >= 100) {
                ((BaseCanvas)this).drawString(graphics, (new StringBuffer()).append(goldAmount / 100).toString(), 60, -13 + lineOffset, 20);
                ((BaseCanvas)this).drawString(graphics, (new StringBuffer()).append(goldAmount / 10 % 10).toString(), 68, -13 + lineOffset, 20);
                ((BaseCanvas)this).drawString(graphics, (new StringBuffer()).append(goldAmount % 100 % 10).toString(), 76, -13 + lineOffset, 20);
            }

            // Once the counter has reached the target, keep it shown for a while and then hide it
            if(goldAmount >= gold && goldTicker++ == 20) {
                goldTicker = 0;
                goldAmount = -1;
                lineOffset = 0;
            }

            // The panel slides down one pixel per frame until lineOffset is 30. Only then does
            // goldAmount step one unit per frame toward gold, so a change of 25 takes 30 frames of
            // sliding plus 25 frames of counting.
            if(lineOffset < 30) {
                ++lineOffset;
            } else {
                if(goldAmount < gold) {
                    ++goldAmount;
                } else if(goldAmount > gold) {
                    --goldAmount;
                }

                lineOffset = 30;
            }
        }

        if(currentAnim < 0) {
            return;
        }

        // The skill panel is hidden while a progress bar or timed bar is being drawn (see the end
        // of renderScreen).
        if((paused && frameCount == 0 || dirty) == false) {
            if(currentAnim < 4) {
                ((BaseCanvas)this).drawFrame(graphics, frames[15], '\u2800', 0 + currentAnim, 7, 86, 0);
                if(activeSkill < 3) {
                    ((BaseCanvas)this).drawString(graphics, this.readString(425 + activeSkill), 25, 100, 20);
                } else if(activeSkill == 3) {
                    ((BaseCanvas)this).drawString(graphics, this.readString(375), 5, 100, 20);
                }
            } else {
                ((BaseCanvas)this).drawFrame(graphics, frames[15], '\u2800', 0 + currentAnim, 7, 85, 0);
                ((BaseCanvas)this).drawString(graphics, (new StringBuffer(String.valueOf(ammo))).append(" / ").append(skillLevels[activeSkill]).toString(), 25, 90, 20);
                // Indices 4..9 read text 651 onward and indices 10 and up read text 8 onward, both
                // offset by 4. Indices 0..3 are handled by the branch above.
                if(activeSkill > 3) {
                    if(activeSkill < 10) {
                        // Names too long for one line are split over two
                        if(this.readString(651 + (activeSkill - 4)).equals("Proyectiles de ametralladora")) {
                            ((BaseCanvas)this).drawString(graphics, this.readString(651 + (activeSkill - 4)).substring(0, 14), 5, 98, 20);
                            ((BaseCanvas)this).drawString(graphics, this.readString(651 + (activeSkill - 4)).substring(14), 5, 106, 20);
                        } else if(this.readString(651 + (activeSkill - 4)).equals("Munitions pour mitrailleuse")) {
                            ((BaseCanvas)this).drawString(graphics, this.readString(651 + (activeSkill - 4)).substring(0, 14), 5, 98, 20);
                            ((BaseCanvas)this).drawString(graphics, this.readString(651 + (activeSkill - 4)).substring(14), 5, 106, 20);
                        } else if(this.readString(651 + (activeSkill - 4)).equals("Proiettili per la mitragliatrice")) {
                            ((BaseCanvas)this).drawString(graphics, this.readString(651 + (activeSkill - 4)).substring(0, 17), 5, 98, 20);
                            ((BaseCanvas)this).drawString(graphics, this.readString(651 + (activeSkill - 4)).substring(17), 5, 106, 20);
                        } else {
                            ((BaseCanvas)this).drawString(graphics, this.readString(651 + (activeSkill - 4)), 5, 98, 20);
                        }
                    } else {
                        ((BaseCanvas)this).drawString(graphics, this.readString(8 + (activeSkill - 4)), 5, 100, 20);
                    }
                }
            }

        }
    }

    private void drawSprites() {
        int offsetX = 0;
        int offsetY = 0;
        int offsetZ = 0;

        // Each frameBuf record: x, y, bank, base, frame, flags, kind
        for(byte order = 0; order < bonusCount; ++order) {
            short record = bonusList[order];
            // Kind 0 draws an animation frame and any other kind draws a whole sprite. Banks 2 and
            // 3 take their frame base from getSpriteBase, while the original base value is kept as
            // entryIndex so entries can still be looked up.
            if(frameBuf[record + 6] == 0) {
                int baseFrame;
                int entryIndex = baseFrame = frameBuf[record + 3];
                if(frameBuf[record + 2] == 2 || frameBuf[record + 2] == 3) {
                    baseFrame = this.drawFlags(frameBuf[record + 2]);
                }

                ((BaseCanvas)this).drawFrame(graphics, frames[frameBuf[record + 2]], baseFrame, frameBuf[record + 4], frameBuf[record] - cameraX, frameBuf[record + 1] - cameraY, frameBuf[record + 5]);
                if(frameBuf[record + 2] == 2) {
                    switch(objects[entryIndex][4]) {
                    case 33:
                        if(exitIndex > -1) {
                            frames[2][15].draw(graphics, objects[exitIndex][0] - cameraX, objects[exitIndex][1] - cameraY, 0);
                        }
                        break;
                    default:
                        break;
                    }
                }
            } else {
                ((BaseCanvas)this).drawSprite(graphics, frames[frameBuf[record + 2]], frameBuf[record + 3], frameBuf[record] - cameraX, frameBuf[record + 1] - cameraY, frameBuf[record + 5]);
                // The alarm overlay is drawn once, right after the first bank-0 sprite, and the
                // flag is cleared so it does not repeat.
                if(alarmFlag && frameBuf[record + 2] == 0) {
                    ((BaseCanvas)this).drawFrame(graphics, frames[objects[alarmIndex][10]], this.drawFlags((int) objects[alarmIndex][10]), objects[alarmIndex][5], objects[alarmIndex][0] - cameraX, objects[alarmIndex][1] - cameraY, 0);
                    alarmFlag = false;
                }
            }
        }

    }

    private void drawLoading() {
        try {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 128, 116);
            this.graphics.setColor(255, 255, 255);
            this.fonts = ResourceLoader.loadSprites(1029);
            String text = "";
            // Picks the wait text by language index 0..4. Any other index leaves the string empty.
            switch(globalOffset) {
            case 0:
                text = "Please Wait...";
                break;
            case 1:
                text = "Attendez SVP...";
                break;
            case 2:
                text = "Attendere...";
                break;
            case 3:
                text = "Bitte warten...";
                break;
            case 4:
                text = "Un momento, por favor...";
                break;
            default:
                break;
            }

            ((BaseCanvas)this).drawString(this.graphics, text, 39, 58, 20);
            // Forces an immediate paint and yields so the loading text appears before the slow
            // loading work that follows.
            this.repaint();
            this.serviceRepaints();
            Thread.yield();
        } catch (Exception e) {}
    }

    public final void renderScreen(Graphics g) {
        if(mode != lastMode) {
            lastMode = mode;
        }

        graphics = g;
        if(mode == 50) {
            // skipFrame drops exactly one gameplay frame and then clears itself.
            if(skipFrame) {
                skipFrame = false;
                return;
            }

            // Draw order sets the layering: map, ground, sprites, hero, actors, then the sprite
            // layer. The HUD and hint text come last so they sit on top.
            dialog.draw(g);
            this.drawQueuedSprites();
            this.sortBonusList();
            this.drawSprites();
            this.drawQueued();
            if(stage != 2 && this.isOnScreen(level.cooldown, level.timer, 150, 200)) {
                ((BaseCanvas)this).drawFrame(g, entities, '\u4800', 0, level.cooldown - cameraX, level.timer - cameraY, 0);
            }

            this.resetDrawQueues();
            if(carrying) {
                int[] bounds;
                // The marker over an adjacent carried target is drawn only for an in-range item
                // index (below itemTotal) with a positive field 5. When not adjacent, a green
                // 10-pixel crosshair marks targetX/targetY instead.
                if(isAdjacent && lastTarget2 < itemTotal && level.entities[lastTarget2][5] > 0) {
                    bounds = new int[4];
                    ((BaseCanvas)this).getFrameBounds(frames[ProbabilityTable.segmentBits[level.entities[lastTarget2][0]]], 75 + lastTarget2, level.entities[lastTarget2][2], level.entities[lastTarget2][3], 0, bounds);
                    ((BaseCanvas)this).drawFrame(g, frames[14], 1025, 3, level.entities[lastTarget2][2] + (bounds[2] >> 1) - cameraX, level.entities[lastTarget2][3] - cameraY, 0);
                } else if(!isAdjacent) {
                    g.setColor(0, 255, 0);
                    g.drawLine(targetX - cameraX - 5, targetY - cameraY, targetX - cameraX + 5, targetY - cameraY);
                    g.drawLine(targetX - cameraX, targetY - cameraY - 5, targetX - cameraX, targetY - cameraY + 5);
                }
            }

            this.drawSpriteLayer();
            // This is set just before drawSelectedInfo and read in the hint check below, so
            // whatever that call (or renderCurrentState) leaves here decides whether drawMenuHint
            // runs.
            this.useAltInput = true;
            if(active) {
                this.renderCurrentState();
            }

            this.drawHud();
            // climbState counts the frames autoDialog stays on. From its start value of 3,
            // autoDialog turns off once the countdown reaches 0.
            if(autoDialog && climbState-- > 0) {
                if(climbState == 0) {
                    autoDialog = false;
                }
            }

            // This branch picks one status hint by priority: coin hint, then idle hint, then a
            // pending state change, then the last-hit text. It is used in states 13 and 14, when
            // alt input is off, when there is no valid tile under 60, or during an attack popup.
            // Otherwise the menu hint for currentIndex is shown.
            if(state == 14 || state == 13 || !useAltInput || lastTile == -1 || lastTile >= 60 || attackTimer >= 1) {
                if(coinCount != -1) {
                    lastHit = -1;
                    lastHitType = 0;
                    this.drawCurrentText(g, 407, 98, hintColor, 58, -1, true);
                } else if(idleCount2 > 0) {
                    --idleCount2;
                    if(currentTargetId > -1 && objects[currentTargetId][3] == 0) {
                        this.drawCurrentText(g, 596, 98, hintColor, 58, -1, true);
                    } else {
                        this.drawCurrentText(g, 597, 98, hintColor, 58, -1, true);
                    }
                } else if(hintId != -1 && attackTimer <= 0) {
                    lastHit = -1;
                    lastHitType = 0;
                    this.drawCurrentText(g, hintId, 98, hintColor, 58, -1, true);
                } else if(lastHitType > 0 && lastHit > 0) {
                    this.drawCurrentText(g, 663 + lastHit, 98, hintColor, 45, -1, true);
                    --lastHitType;
                }
            } else {
                this.drawMenuHint(currentIndex);
            }

            if(attackTimer > 0) {
                --attackTimer;
                this.drawCurrentText(g, popupId, 98, hintColor, 25, -1, true);
            }

            if(paused && frameCount == 0) {
                this.drawMessage(dialogId, dialogArg);
            } else if(dirty) {
                this.drawHint(dialogId, dialogArg);
            } else {
                if(autoDialog) {
                    ((BaseCanvas)this).drawString(g, this.readString(42), 128 - ((BaseCanvas)this).stringWidth(this.readString(42)), 101, 20);
                }

                // Take the next queued entry and shift the rest of the queue forward
                if(slots[0][0] != -1 && actionCount++ > 10) {
                    this.dialogId = slots[0][0];
                    this.dialogArg = slots[0][1];
                    this.paused = true;
                    frameCount2 = 2;

                    // Shifts entries 1..9 down one place and stops after copying the first -1, so
                    // the -1 end marker moves forward with the queue. The last slot is never
                    // cleared, so a full queue keeps a copy of its final entry in slot 9.
                    for(int i = 1; i < 10; ++i) {
                        slots[i - 1][0] = slots[i][0];
                        slots[i - 1][1] = slots[i][1];
                        slots[i - 1][2] = slots[i][2];
                        if(slots[i][0] == -1) {
                            break;
                        }
                    }

                    this.counter2 = 0;
                    scrollPos = 0;
                    this.actionCount = 0;
                }
            }

            if(messageId != -1 && (!paused || this.frameCount > 0)) {
                this.updateMessage();
            }

            // In stage 1, when attrs[1][3] is 2, the selected board entity is checked. If that
            // entity is within 104 of the player (playerX and playerY are fixed-point and shifted
            // right by 8), it is pushed 184 units along x. Field 33 is then cleared and the frame
            // ends early. Otherwise level.level counts up and stops at 202.
            if(this.stage == 1 && this.level.attrs[1][3] == 2) {
                if(this.level.entities[this.level.boardIndex[this.level.mode]][0] < 9 && this.level.entities[this.level.boardIndex[this.level.mode]][4] != 0 && this.level.entities[this.level.boardIndex[this.level.mode]][4] != 32 && this.level.level >= 200 && this.level.entities[this.level.boardIndex[this.level.mode]][33] != 0) {
                    if(EnemyAi.distance(this.level.entities[this.level.boardIndex[this.level.mode]][2], this.level.entities[this.level.boardIndex[this.level.mode]][3], playerX >> 8, playerY >> 8) <= 104L) {
                        this.level.entities[this.level.boardIndex[this.level.mode]][2] += 184;
                        this.level.entities[this.level.boardIndex[this.level.mode]][16] = 3;
                    }

                    this.level.entities[this.level.boardIndex[this.level.mode]][33] = 0;
                    return;
                }

                ++this.level.level;
                if(this.level.level > 202) {
                    this.level.level = 202;
                }
            }

            return;
        } else {
            // A mode change resets the menu animation timers and layout once, on the first frame
            // of the new mode.
            if(lastRenderMode != mode) {
                lastRenderMode = mode;
                animTimer2 = 0;
                animTimer3 = 0;
                resetLayout();
            }

            g.setColor(0);
            g.fillRect(0, 0, 128, 116);
            ((BaseCanvas)this).setFont(fonts);
            // Negative modes keep the plain black fill. Every listed attackMode draws the same
            // color except mode 2; attackMode 3 and any unlisted value stay black.
            if(mode >= 0) {
                switch(attackMode) {
                case 0:
                    g.setColor(3287826);
                    g.fillRect(0, 0, 128, 116);
                    break;
                case 1:
                    g.setColor(3287826);
                    g.fillRect(0, 0, 128, 116);
                    break;
                case 2:
                    g.setColor(9264189);
                    g.fillRect(0, 0, 128, 116);
                    break;
                case 4:
                    g.setColor(3287826);
                    g.fillRect(0, 0, 128, 116);
                    break;
                case 5:
                    g.setColor(3287826);
                    g.fillRect(0, 0, 128, 116);
                }
            }

            renderCurrentState();
            this.drawSoftKeys(g);
        }
    }

    private void drawMenuHint(int entryIndex) {
        lastHit = -1;
        lastHitType = 0;
        // doorState 0 or 2 queues the gridW and gridH hints, with a narrower width for language
        // indices 2..4. doorState 1 lists three entry lines, where -1 shows the default string 0.
        if(doorState == 0 || doorState == 2) {
            coinCount = -1;
            if(gridW != -1) {
                if(globalOffset == 2) {
                    this.drawCurrentText(graphics, gridW, 128, hintColor, 46, -1, true);
                } else if(globalOffset == 3) {
                    this.drawCurrentText(graphics, gridW, 128, hintColor, 36, -1, true);
                } else if(globalOffset == 4) {
                    this.drawCurrentText(graphics, gridW, 128, hintColor, 36, -1, true);
                } else {
                    this.drawCurrentText(graphics, gridW, 128, hintColor, 58, -1, true);
                }
            }

            if(gridH != -1) {
                this.drawCurrentText(graphics, gridH, 128, hintColor, 58, -1, true);
            }
        } else if(doorState == 1) {
            coinCount = -1;

            for(int line = 0; line < 3; ++line) {
                // Fields 6..8 of the entry hold text ids for the three lines, spaced 11 pixels
                // apart.
                if(objects[entryIndex][6 + line] == -1) {
                    ((BaseCanvas)this).drawString(graphics, this.readString(0), 64, 58 + line * 11, 17);
                } else {
                    ((BaseCanvas)this).drawString(graphics, this.readString(1 + objects[entryIndex][6 + line]), 64, 58 + line * 11, 17);
                }
            }

        }
    }

    private void resetLevel() {
        this.level.level = 0;
        action = -1;
        this.baseMp = 0;
        this.bonusMp = 0;
        this.maxHp = 0;
        this.currentMp = 0;
        this.actionsCount = 0;
        pendingTarget = 0;
        this.level.idleTicks = 0;
        doorIndex = -1;
        lastTarget = -1;
        hitXs = null;
        hitYs = null;
        pathC = null;
        pathD = null;
        flagB = 0;
        flagC = 0;
        flagD = 0;
        frames2 = null;
        // The per-level tables are rebuilt here so nothing from the previous level survives. The
        // tile map is configured with 0 before it is dropped, and all 100 effect slots are marked
        // free with -1 in field 1.
        frames2 = new short[24][7];
        collisionBoxes[0][2] = 0;
        maxPortals = -1;
        zoneCount = 0;
        frameIndex = 0;
        if(dialog != null) {
            this.dialog.configure(0, false);
        }

        this.dialog = null;
        this.resetObjects();
        this.phase = 0;
        this.levelFlag = 0;
        this.boxCount = 1;
        this.effects = null;
        this.effects = new int[100][5];

        for(int i = 0; i < 100; ++i) {
            this.effects[i][1] = -1;
        }

        this.itemTotal = 0;
        this.level.entities = null;
        this.level.entities = new short[25][];
        this.slotCounts = new int[6];
        this.slotTypes = new byte[6];
        this.slotFlags = new byte[12];
        int[] levelIds = new int[]{8197, 8198};
        zoneIndex = 0;
        portalCount = 0;
        this.frameCount = 0;
        messageId = -1;
        this.command = 0;
        ((BaseCanvas)this).loadLevel(levelIds[this.stage - 1]);
        ResourceLoader.release(null);
        this.maxWalkCost = 8;
        this.blockedValue = 5;
        this.exitB = 6;
        this.maxTileId = 17;
        switch(this.stage) {
        case 1:
            this.maxWalkCost = 8;
            this.blockedValue = 5;
            this.exitB = 6;
            this.maxTileId = 14;
            this.itemA = 35;
            this.itemB = 36;
            break;
        case 2:
            this.maxWalkCost = 8;
            this.blockedValue = 6;
            this.exitB = 7;
            this.maxTileId = 17;
            this.itemA = -1;
            this.itemB = -1;
        }

    }

    public final void setTileSet(int tileSet, int width, int height) {
        this.tileSetId = tileSet;
        this.tileW = (byte)width;
        this.tileH = (byte)height;
        this.tileBits = tileW;
    }

    public final void initMap(int width, int height) {
        this.mapWidth = width;
        this.mapHeight = height;
        this.dialog = TileMap.create(128, 116);
        this.dialog.load(width, height, ResourceLoader.loadImage(this.tileSetId), this.tileW, this.tileH);
        // Pixel limits of the map, used for clipping. For example, 20 columns of 8-pixel tiles
        // gives 160.
        this.clipRight = width * this.tileW;
        this.clipBottom = height * this.tileH;
        this.dialog.configure(120, false);
    }

    public final void setTile(int column, int row, int tile) {
        this.dialog.setTile(column, row, tile);
    }

    /**
     * Receives level-data fields by key. Count keys resize their tables, and every key in the
     * large case group adds to itemTotal, so those keys must arrive once per level after
     * resetLevel.
     */
    public final void applyField(int key, int value) {
        switch(key) {
        case 78:
            this.numTiles = (byte)value;
            this.maxHp = (short)value;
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
            this.itemTotal += value;
            break;
        case 138:
            this.menuDepth = value;
            if(this.menuDepth != 0) {
                this.rows = null;
                this.rows = new int[this.menuDepth][6];
                this.portalCount = 0;
            }
            break;
        case 139:
            this.actionCount2 = value;
            if(this.actionCount2 != 0) {
                actionTable = null;
                actionTable = new int[this.actionCount2][5];
            }
            break;
        case 151:
            this.hitYs = null;
            // The coordinate arrays are sized twice the given count.
            this.hitYs = new short[value * 2];
            break;
        case 152:
            this.hitXs = null;
            this.hitXs = new short[value * 2];
            break;
        case 153:
            this.pathD = null;
            this.pathD = new short[value * 2];
            break;
        case 154:
            this.pathC = null;
            this.pathC = new short[value * 2];
            break;
        case 184:
            return;
        case 192:
            if(value != 0) {
                this.portals = null;
                // A nonzero count reallocates the portal table and resets zoneIndex; a zero count
                // keeps the old table. Case 192 has no break, so it falls through into case 218
                // and then leaves the switch.
                this.portals = new int[value][3];
                this.zoneIndex = 0;
            }
        case 218:
            break;
        case 220:
            this.maxPortals = (byte)value;
            break;
        case 237:
            this.level.selected = (byte)value;
            this.level.attrs = null;
            this.level.boardIndex = null;
            this.level.damageData = null;
            this.level.cooldownBuf = null;
            // All four per-selection arrays are reallocated together at length selected, so they
            // stay index-aligned.
            this.level.attrs = new short[this.level.selected][7];
            this.level.boardIndex = new byte[this.level.selected];
            this.level.damageData = new byte[this.level.selected];
            this.level.cooldownBuf = new byte[this.level.selected];
            break;
        case 261:
            this.zoneCount = (byte)value;
            break;
        case 269:
            this.baseMp = (short)value;
            break;
        case 270:
            this.bonusMp = (short)value;
            break;
        case 294:
            this.dataCount = 5;
            this.secondaryEntries = null;
            this.secondaryEntries = new short[this.dataCount][2];
        }

    }
}
