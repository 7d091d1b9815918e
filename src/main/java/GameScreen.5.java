import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements ProbabilityTable, Updatable, SpriteData, OffsetTable, ThresholdTable, Updatable2 {
    // Records of 7 ints: x, y, frame set, frame, extra, anchor, mode
    // Fixed-point positions (8 fractional bits)

    private void drawQueuedSprites() {
        // Each queued record is 7 ints, so the loop steps by 7; drawQueue holds 105 ints, i.e. 15
        // records. The byte counter works because 105 fits in a byte, but a queue past 127 ints
        // would wrap the index negative.
        for (byte i = 0; i < drawQueueSize; i += 7) {
            byte idx = i;
            // Mode 0 uses drawSpriteFrame, which also takes the extra value; any other mode uses
            // drawSprite and ignores it. Positions are world coordinates shifted by the camera.
            if (drawQueue[idx + 6] == 0)
                drawFrame(graphics, frames[drawQueue[idx + 2]], drawQueue[idx + 3], drawQueue[idx + 4], drawQueue[idx] - cameraX, drawQueue[idx + 1] - cameraY, drawQueue[idx + 5]);
            else
                drawSprite(graphics, frames[drawQueue[idx + 2]], drawQueue[idx + 3], drawQueue[idx] - cameraX, drawQueue[idx + 1] - cameraY, drawQueue[idx + 5]);
        }
    }

    // Appends a 7-int entry to drawData and records its start in bonusList
    public final void addDrawEntry(int layer, int flags, int texIndex, int frameIndex, int x, int y, int z) {
        // There are no bounds checks. bonusList holds 75 starts and drawData holds 525 ints, which
        // is 75 entries of 7, so the 76th call in a frame throws ArrayIndexOutOfBoundsException.
        bonusList[bonusCount++] = drawDataPos;
        frameBuf[drawDataPos++] = layer;
        frameBuf[drawDataPos++] = flags;
        frameBuf[drawDataPos++] = texIndex;
        frameBuf[drawDataPos++] = frameIndex;
        frameBuf[drawDataPos++] = x;
        frameBuf[drawDataPos++] = y;
        frameBuf[drawDataPos++] = z;
    }

    private void resetDrawQueues() {
        // Only the counters are cleared, and stale array contents stay behind. Every reader is
        // bounded by these counts, so all four must reset together.
        drawDataPos = 0;
        drawQueueSize = 0;
        bonusCount = 0;
        overlayQueueSize = 0;
    }

    // Orders entries by their second value (flags)
    private void sortBonusList() {
        // This is a selection-style exchange sort over start offsets only, so the entries in
        // drawData never move. Equal keys may change relative order, which makes the sort
        // unstable. The cost is O(n^2) with n at most 75.
        for (byte i = 0; i < bonusCount; i++) {
            for (int j = i + 1; j < bonusCount; j++) {
                // The comparison uses offset +1, the second stored value (flags), not the layer at
                // +0. For example, starts 0 and 7 with flags 3 and 1 are swapped so that 7 comes
                // first.
                if (frameBuf[bonusList[i] + 1] > frameBuf[bonusList[j] + 1]) {
                    short temp = bonusList[i];
                    bonusList[i] = bonusList[j];
                    bonusList[j] = temp;
                }
            }
        }
    }

    private void initState() {
        message = new String(" ");
        action = 2;
        itemFlags = null;
        // A fresh array per init, so every flag starts out false.
        itemFlags = new boolean[4];
        endTime = 0L;
        startTime = 0L;
        totalDistance = 0;
        // 525 = 75 * 7, which sizes this to the 75-entry bonusList below.
        frameBuf = new int[525];
        this.bonusList = new short[75];
        labels = new String[]{" ", " ", " "};
        keyCodes = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 8, 23, 25, 17, 10, 3, 16, 19};
        // This table differs from keyCodes only at index 8 (21 instead of 8) and is never stored
        // anywhere.
        byte[] altKeyCodes = {1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};
        // This runs after the arrays above are allocated, so it can read them.
        saveGameData((byte) 0);
    }

    // Draws a small triangle marker; kind selects direction and colour
    private static void drawArrow(Graphics g, int kind, int x, int y) {
        // Kinds 0 and 2 draw a 10-pixel-wide triangle over 5 rows. Kinds 1 and 3 draw a
        // 10-pixel-tall one over 5 columns, mirrored about x. The colour is yellow in each of
        // these.
        if (kind == 0) {
            g.setColor(255, 255, 0);
            g.drawLine(x, y + 4, x + 9, y + 4);
            g.drawLine(x + 1, y + 3, x + 8, y + 3);
            g.drawLine(x + 2, y + 2, x + 7, y + 2);
            g.drawLine(x + 3, y + 1, x + 6, y + 1);
            g.drawLine(x + 4, y, x + 5, y);
            return;
        }
        if (kind == 2) {
            g.setColor(255, 255, 0);
            g.drawLine(x, y, x + 9, y);
            g.drawLine(x + 1, y + 1, x + 8, y + 1);
            g.drawLine(x + 2, y + 2, x + 7, y + 2);
            g.drawLine(x + 3, y + 3, x + 6, y + 3);
            g.drawLine(x + 4, y + 4, x + 5, y + 4);
            return;
        }
        if (kind == 3) {
            g.setColor(255, 255, 0);
            g.drawLine(x, y, x, y + 9);
            g.drawLine(x - 1, y + 1, x - 1, y + 8);
            g.drawLine(x - 2, y + 2, x - 2, y + 7);
            g.drawLine(x - 3, y + 3, x - 3, y + 6);
            g.drawLine(x - 4, y + 4, x - 4, y + 5);
            return;
        }
        if (kind == 1) {
            g.setColor(255, 255, 0);
            g.drawLine(x, y, x, y + 9);
            g.drawLine(x + 1, y + 1, x + 1, y + 8);
            g.drawLine(x + 2, y + 2, x + 2, y + 7);
            g.drawLine(x + 3, y + 3, x + 3, y + 6);
            g.drawLine(x + 4, y + 4, x + 4, y + 5);
            return;
        }
        if (kind == 4) {
            // Kind 4 draws four black triangles around a 10x10 box at (x, y), which reads as a
            // cursor frame.
            g.setColor(0);
            g.drawLine(x + 10, y, x + 10, y + 9);
            g.drawLine(x + 11, y + 1, x + 11, y + 8);
            g.drawLine(x + 12, y + 2, x + 12, y + 7);
            g.drawLine(x + 13, y + 3, x + 13, y + 6);
            g.drawLine(x + 14, y + 4, x + 14, y + 5);
            g.drawLine(x - 3, y, x - 3, y + 9);
            g.drawLine(x - 4, y + 1, x - 4, y + 8);
            g.drawLine(x - 5, y + 2, x - 5, y + 7);
            g.drawLine(x - 6, y + 3, x - 6, y + 6);
            g.drawLine(x - 7, y + 4, x - 7, y + 5);
            g.drawLine(x - 1, y - 1, x + 8, y - 1);
            g.drawLine(x, y - 2, x + 7, y - 2);
            g.drawLine(x + 1, y - 3, x + 1 + 5, y - 3);
            g.drawLine(x + 2, y - 4, x + 2 + 3, y - 4);
            g.drawLine(x + 3, y - 5, x + 3 + 1, y - 5);
            g.drawLine(x - 1, y + 10, x + 8, y + 10);
            g.drawLine(x, y + 11, x + 7, y + 11);
            g.drawLine(x + 1, y + 12, x + 1 + 5, y + 12);
            g.drawLine(x + 2, y + 13, x + 2 + 3, y + 13);
            g.drawLine(x + 3, y + 14, x + 3 + 1, y + 14);
            return;
        }
        // Kinds 5 and 6 draw three triangles in one colour, using translate to place each one.
        // Every translate is undone before returning, and the Graphics origin must come back
        // unchanged or later drawing would be shifted.
        if (kind == 5) {
            g.setColor(65280);
            g.translate(0, 5);
            g.drawLine(x, y + 4, x + 9, y + 4);
            g.drawLine(x + 1, y + 3, x + 8, y + 3);
            g.drawLine(x + 2, y + 2, x + 7, y + 2);
            g.drawLine(x + 3, y + 1, x + 6, y + 1);
            g.drawLine(x + 4, y, x + 5, y);
            g.translate(0, -5);
            g.translate(16, -4);
            g.drawLine(x, y, x, y + 9);
            g.drawLine(x - 1, y + 1, x - 1, y + 8);
            g.drawLine(x - 2, y + 2, x - 2, y + 7);
            g.drawLine(x - 3, y + 3, x - 3, y + 6);
            g.drawLine(x - 4, y + 4, x - 4, y + 5);
            g.translate(-16, 4);
            g.translate(-12, -4);
            g.drawLine(x, y, x, y + 9);
            g.drawLine(x + 1, y + 1, x + 1, y + 8);
            g.drawLine(x + 2, y + 2, x + 2, y + 7);
            g.drawLine(x + 3, y + 3, x + 3, y + 6);
            g.drawLine(x + 4, y + 4, x + 4, y + 5);
            g.translate(12, 4);
            return;
        }
        // This is the same shape as kind 5 but red, with the side triangles placed 7 pixels out
        // instead of 16 and 12. Any kind above 6, or below 0, draws nothing.
        if (kind == 6) {
            g.setColor(16711680);
            g.translate(0, 5);
            g.drawLine(x, y + 4, x + 9, y + 4);
            g.drawLine(x + 1, y + 3, x + 8, y + 3);
            g.drawLine(x + 2, y + 2, x + 7, y + 2);
            g.drawLine(x + 3, y + 1, x + 6, y + 1);
            g.drawLine(x + 4, y, x + 5, y);
            g.translate(0, -5);
            g.translate(7, -4);
            g.drawLine(x, y, x, y + 9);
            g.drawLine(x - 1, y + 1, x - 1, y + 8);
            g.drawLine(x - 2, y + 2, x - 2, y + 7);
            g.drawLine(x - 3, y + 3, x - 3, y + 6);
            g.drawLine(x - 4, y + 4, x - 4, y + 5);
            g.translate(-7, 4);
            g.translate(-7, -4);
            g.drawLine(x, y, x, y + 9);
            g.drawLine(x + 1, y + 1, x + 1, y + 8);
            g.drawLine(x + 2, y + 2, x + 2, y + 7);
            g.drawLine(x + 3, y + 3, x + 3, y + 6);
            g.drawLine(x + 4, y + 4, x + 4, y + 5);
            g.translate(7, 4);
        }
    }

    private void refreshView() {
        computeViewBounds();
    }

    // Loads the resources belonging to the current loading step
    private void loadStepResources() {
        // The frames table is created lazily so that repeated loading passes keep the sprite sets
        // already loaded.
        if (frames == null) {
            frames = new SpriteRegion[18][];
        }
        if (loadStep == 5) {
            // The splash image survives reloads, while the HUD and panel images are replaced on
            // every pass through step 5.
            if (splashImage == null) {
                splashImage = ResourceLoader.loadImage(1035);
            }
            hudImage = ResourceLoader.loadImage(32768);
            panelImage = ResourceLoader.loadImage(32769);
            // The level object is created before any code that uses level.entities, such as
            // resetEnemies.
            level = new EnemyAi(this);
            frames[0] = ResourceLoader.loadSprites(3073);
            loadSpriteData(3072);
            cacheSprites(3072, true);
        } else if (loadStep == 10) {
            // A new Random instance is created, with its default seed, every time step 10 runs.
            random = new Random();
            frames[4] = ResourceLoader.loadSprites(5121);
            loadSpriteData(5120);
            cacheSprites(5120, true);
        } else if (loadStep == 15) {
            initSlots();
            iconSprites = ResourceLoader.loadSprites(1029);
        } else if (loadStep == 20) {
            // initState allocates drawData and bonusList, so no draw entries may be added before
            // step 20.
            initState();
            frames[2] = ResourceLoader.loadSprites(4099);
            loadSpriteData(4096);
            cacheSprites(4096, true);
        } else if (loadStep == 25) {
            frames[13] = ResourceLoader.loadSprites(9219);
            loadSpriteData(9217);
            cacheSprites(9217, true);
        } else if (loadStep == 30) {
            frames[14] = ResourceLoader.loadSprites(10241);
            loadSpriteData(1025);
            setAnimation(1, 1025, 0);
            frames[15] = ResourceLoader.loadSprites(10242);
            loadSpriteData(10240);
        } else if (loadStep == 35) {
            frames[5] = ResourceLoader.loadSprites(12289);
            loadSpriteData(12288);
            cacheSprites(12288, true);
        } else if (loadStep != 38 && loadStep == 39) {
            // In mode 4 the player sprites are not loaded, so playerSprites keeps whatever it held
            // before.
            if (stage != 4) {
                playerSprites = ResourceLoader.loadSprites(4102);
                loadSpriteData(4098);
            }
            panelSprites = ResourceLoader.loadSprites(25601);
            loadSpriteData(25600);
            overlayImage = ResourceLoader.loadImage(1036);
        }
        // This release runs after every step, including steps that loaded nothing.
        ResourceLoader.release(null);
    }

    public final void loadSpriteData(int id) {
        super.loadSpriteData(id);
    }

    // Loads mode-dependent resources for the current loading step
    private void loadModeResources() {
        switch (loadStep) {
            case 5:
                // Mode 1 uses playTrack, and every other mode uses loadAlternateTrack. Both paths
                // reset trackPosition to 0.
                if (stage == 1) {
                    soundPlayer.loadSound(1, 21504, 1, 0);
                    trackPosition = 0;
                } else {
                    soundPlayer.loadSound(1, 22528, 1, 0);
                    trackPosition = 0;
                }
                // The null checks make these loads happen only once across repeated passes for
                // modes above 1.
                if (stage > 1 && effectSprites == null) {
                    effectSprites = ResourceLoader.loadSprites(1031);
                    loadSpriteData(1027);
                    cacheSprites(1027, true);
                }
                if (stage > 1 && frames[6] == null) {
                    frames[6] = ResourceLoader.loadSprites(6145);
                    loadSpriteData(6144);
                    cacheSprites(6144, true);
                    // The early return only skips the final break, so it has no further effect.
                    return;
                }
                break;
            case 8:
                return;
            case 15:
                introSprites = null;
                introEffectSprites = null;
                // The intro sets are cleared first, so in every mode other than 1 they stay null
                // after this step.
                if (stageSprites == null && stage != 2) {
                    stageSprites = ResourceLoader.loadSprites(30720);
                }
                // `gameMode != 2` is redundant because only mode 1 passes this test.
                if (stage != 2 && stage == 1) {
                    introSprites = ResourceLoader.loadSprites(4101);
                    introEffectSprites = ResourceLoader.loadSprites(8193);
                    loadSpriteData(8192);
                    return;
                }
                break;
            case 16:
                // frames[3] is cleared before the switch, so modes other than 1 and 2 leave it
                // null.
                frames[3] = null;
                switch (stage) {
                    case 1:
                        frames[3] = ResourceLoader.loadSprites(4100);
                        loadSpriteData(4097);
                        extraSprites = ResourceLoader.loadSprites(18434);
                        loadSpriteData(18432);
                        cacheSprites(18432, true);
                        return;
                    case 2:
                        frames[3] = ResourceLoader.loadSprites(31745);
                        loadSpriteData(31744);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private void resetPlayer() {
        targetEnemy = -1;
        cutsceneActive = false;
        carrying = false;
        resetTargetState();
        hasTarget = false;
        targetLocked = false;
        targetSlot = -1;
        targetKind = -1;
        state = 0;
        bossActive = false;
        bossDefeated = false;
        // On a fresh start, which is when continueGame is false, inventory and progression are
        // reset. On a continue they are kept. The continue flag is consumed right after.
        if (!continueGame) {
            health = 100;
            currentAnim = -1;
            activeSkill = -1;
            experience = 0;
            previousWeapon = -1;
            displayedWeapon = -1;
            savedHealth = 100;
            maxHealth = 100;
            reloadTimer = 0;
            grenades = 0;
            attackCount = 0;
            deathCount = 0;
            canFire = true;
            armor = 100;
            gold = 0;
            for (byte i = 0; i < 8; i++) {
                flags[i] = false;
            }
            // All 16 ammo slots are set to -1, which differs from 0.
            for (byte i = 0; i <= 15; i++) {
                skillLevels[i] = -1;
            }
            for (byte i = 0; i < 17; i++) {
                eventFlags[i] = false;
            }
            for (byte i = 0; i < 10; i++) {
                keysCollected[i] = false;
            }
            // Only slots 0 to 14 are reset here; inventorySlots[15] keeps its old value.
            for (byte i = 0; i < 15; i++) {
                inventorySlots[i] = -1;
            }
            // Row 0 is skipped, and only rows longer than 13 have column 13 cleared.
            for (byte i = 1; i < Updatable2.damageTable.length; i++) {
                if (Updatable2.damageTable[i].length > 13) {
                    Updatable2.damageTable[i][13] = 0;
                }
            }
        }
        continueGame = false;
        selectedItem = -1;
        hoverItem = -1;
        moveSpeed = 155;
        gaugeState = 0;
        gaugeActive = false;
        pendingAction = -1;
        lastHitEnemy = -1;
        lastHitType = -1;
        hitFlash = 0;
        fallTimer = 0;
        jumpTimer = 0;
        // keepCheckpoint lets a restart keep the last checkpoint instead of clearing it.
        if (!keepCheckpoint) {
            checkpoint = -1;
        }
        checkpointDirection = 0;
        pendingItem = -1;
        onLadder = false;
        damaged = false;
        dying = false;
        jumping = false;
        weaponFiring = false;
        crouching = false;
        effectX = 0;
        effectY = 0;
        effectDX = 0;
        effectDY = 0;
        blinkTimer = 0;
        invulnTimer = 0;
        stepCount = 0;
        resetState();
        // Cheat: start fully equipped
        if (cheatEnabled) {
            cheatEnabled = false;
            flags[2] = true;
            flags[1] = true;
            flags[0] = true;
            flags[3] = true;
            skillLevels[3] = 1;
            flags[4] = true;
            flags[6] = true;
            flags[5] = true;
            grenades = 9;
            attackCount = 9;
            health = 90;
            gold = 400;
            experience = 100;
        }
        selectEntry();
    }

    // Puts enemies back into their spawn state and animation
    private void resetEnemies() {
        for (int i = 0; i < enemyCount; i++) {
            // This applies only to entities of type at most 12 that match a mode-specific test. In
            // mode 1, `[17] != 0 || [17] != 1` is always true, so that clause filters nothing.
            if (level.entities[i] != null && level.entities[i][0] <= 12
                    && (stage == 1 && level.entities[i][11] == 2 || level.entities[i][0] < 9 && level.entities[i][4] != 0 && level.entities[i][4] != 32)
                    && (stage != 1 || level.entities[i][17] != 0 || level.entities[i][17] != 1)
                    && (stage != 2 || level.alertCount <= 0 || level.entities[i][0] >= 9 || level.entities[i][17] != 14)) {
                // Types 0, 1, 7 and 8 in states 5, 6 or 7 are put back at their spawn position and
                // frame, taken from spawnFrames indexed by entity field 17.
                if (level.entities[i][0] < 9 && (level.entities[i][11] == 5 || level.entities[i][11] == 7 || level.entities[i][11] == 6)) {
                    switch (level.entities[i][0]) {
                        case 0:
                        case 1:
                        case 7:
                        case 8:
                            level.entities[i][2] = EnemyAi.directionTable[level.entities[i][17]][0];
                            level.entities[i][3] = EnemyAi.directionTable[level.entities[i][17]][1];
                            level.entities[i][16] = EnemyAi.directionTable[level.entities[i][17]][2];
                            level.entities[i][36] = 0;
                            // Enemy animation slots start at 75, so entity i uses slot 75 + i.
                            setAnimation(75 + i, level.delayFor(i), 0 + level.entities[i][16] + EnemyAi.zero());
                            level.entities[i][4] = 2;
                            break;
                        default:
                            break;
                    }
                } else if ((level.entities[i][11] == 0 || level.entities[i][11] == 8) && level.entities[i][0] < 9) {
                    // States 0 and 8 only switch to the animation offset by 4 and set field 4 to
                    // 1, without moving the entity.
                    setAnimation(75 + i, level.delayFor(i), 4 + level.entities[i][16] + EnemyAi.zero());
                    level.entities[i][4] = 1;
                }
            }
        }
        // In mode 2, once the event has fired, groups 4 and 5 are forced back into an active
        // state. This uses member start 11 and 12 and the member count from field 5.
        if (stage == 2 && eventTriggered) {
            level.attrs[4][4] = 2;
            level.attrs[5][4] = 2;
            level.attrs[4][3] = 0;
            level.attrs[5][3] = 0;
            level.attrs[4][6] = 11;
            level.attrs[5][6] = 12;
            for (int group = 4; group <= 5; group++) {
                for (int j = level.attrs[group][6]; j < level.attrs[group][6] + level.attrs[group][5]; j++) {
                    level.entities[level.findIndexById(j)][33] = 1;
                    level.entities[level.findIndexById(j)][4] = 2;
                    level.entities[level.findIndexById(j)][5] = 100;
                    level.entities[level.findIndexById(j)][2] = EnemyAi.directionTable[level.entities[level.findIndexById(j)][17]][0];
                    level.entities[level.findIndexById(j)][3] = EnemyAi.directionTable[level.entities[level.findIndexById(j)][17]][1];
                    level.entities[level.findIndexById(j)][16] = EnemyAi.directionTable[level.entities[level.findIndexById(j)][17]][2];
                    level.entities[level.findIndexById(j)][11] = 6;
                    setAnimation(75 + level.findIndexById(j), level.delayFor(level.findIndexById(j)), 0 + level.entities[level.findIndexById(j)][16] + EnemyAi.zero());
                }
            }
        }
        if (stage == 1) {
            // The alarm stays raised only when group 1 is in state 2.
            if (level.attrs[1][3] == 2) {
                level.level = 202;
                return;
            }
            level.level = 0;
        }
    }

    // Restores the player at the current checkpoint
    private void respawnAtCheckpoint() {
        lastSound = -1;
        soundRepeat = 0;
        clearEvents();
        action = 2;
        redraw = true;
        // In mode 1, targets of kind 11 to 13 are dropped on respawn.
        if (stage == 1 && targetKind >= 11 && targetKind <= 13 && hasTarget) {
            targetSlot = -1;
            targetKind = -1;
            hasTarget = false;
        }
        // Leaving state 13 or 14 drops the carried object at the player's tile. The position is
        // shifted right by 8 to turn fixed point into whole units.
        if (state == 13 || state == 14) {
            carrying = false;
            // The carried object is only repositioned when its field 3 is 0.
            if (carriedObject > -1 && objects[carriedObject][3] == 0) {
                objects[carriedObject][2] = 0;
                objects[carriedObject][0] = (short) (playerX >> 8);
                objects[carriedObject][1] = (short) (playerY >> 8);
            }
        }
        if (stage == 2 && eventTriggered) {
            flags[6] = false;
        }
        messageState = 0;
        actionTarget = -1;
        actionPhase = 0;
        cutsceneActive = false;
        redraw = true;
        paused = false;
        resetDrawQueues();
        targetEnemy = -1;
        resetTargetState();
        showHud = false;
        hudFade = 0;
        resetSlots();
        // checkpoint must be a valid mapObjects index here. It is -1 after a reset without
        // keepCheckpoint, and this method would then throw.
        playerX = objects[checkpoint][0] << 8;
        // The 15 is added before the shift, so for example a checkpoint y of 100 gives (100 + 15)
        // << 8 = 29440.
        playerY = objects[checkpoint][1] + 15 << 8;
        health = savedHealth;
        state = 0;
        facing = checkpointDirection;
        dying = false;
        // If the player has no weapon but owns weapon 3, weapon 3 is equipped.
        if (currentAnim < 0 && flags[3]) {
            currentAnim = 3;
            displayedWeapon = 3;
            activeSkill = 3;
        }
        short index = 0;
        // In mode 2 with the event fired, the first map object of kind 26 has field 2 cleared and
        // weapon 3 is forced. When the condition fails, nothing in the loop changes.
        while (index < entryCount) {
            if (objects[index][4] != 26 || stage != 2 || !eventTriggered) {
                index++;
                continue;
            }
            objects[index][2] = 0;
            currentAnim = 3;
            displayedWeapon = 3;
            activeSkill = 3;
            break;
        }
        zoneIndex = (byte) objects[checkpoint][6];
        // An index outside zoneCount marks the zone as unknown with type -1 rather than reading
        // zoneInfo.
        if (zoneIndex < zoneCount) {
            zoneX = zoneInfo[zoneIndex][0];
            zoneY = zoneInfo[zoneIndex][1];
            zoneType = (byte) zoneInfo[zoneIndex][2];
        } else {
            zoneType = -1;
        }
        selectEntry();
        // Enemies are reset before their sprites are refreshed, so the refresh sees the spawn
        // animations.
        resetEnemies();
        // weaponAmmoIndex must be 0 or more whenever currentWeapon is above 3, because it indexes
        // ammo.
        if (currentAnim > 3 && reloadTimer <= 0 && skillLevels[activeSkill] > 0) {
            messageTimer = 20;
            messageState = 1;
            messageIndex = 0;
        }
        // Both link ends are cleared only when both are set, and the pair is then reset to -1.
        if (stage == 2 && level.firstSlot != -1 && level.secondSlot != -1) {
            level.slotTypes[level.firstSlot] = -1;
            level.slotTypes[level.secondSlot] = -1;
            level.slotValues[level.firstSlot] = -1;
            level.slotValues[level.secondSlot] = -1;
            level.firstSlot = -1;
            level.secondSlot = -1;
        }
        // eventTriggered is cleared only after resetEnemies and the weapon checks above have used
        // it.
        eventTriggered = false;
        stepCount = 0;
    }
}
