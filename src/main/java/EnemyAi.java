public final class EnemyAi implements Tickable, Updatable, SpriteData, OffsetTable, Updatable2 {
    public GameScreen game;
    public byte[] flags;
    public byte[] modes;
    public byte[] timers;
    public byte[] counters;
    public byte[] levels;
    public byte[] markers;
    // Offsets of the two probe points ahead of each enemy
    public byte[] frontProbeX1;
    public byte[] frontProbeY1;
    public byte[] frontProbeX2;
    public byte[] frontProbeY2;
    // Offsets of the two probe points around each enemy's body
    public byte[] bodyProbeX1;
    public byte[] bodyProbeY1;
    public byte[] bodyProbeX2;
    public byte[] bodyProbeY2;
    public int[] lastFrame;
    public int[] currentFrame;
    public short[][] waves;
    public byte[] groupSpawnedEntity;
    public byte[] groupWave;
    public byte[] groupSpawnCount;
    public byte currentGroup = 0;
    public static short[][] key;
    public int[] entityValues;
    public int anim = -1;
    public byte scriptedMode = 0;
    // One row per enemy: [2]/[3] position, [4] state, [16] facing
    public short[][] entities;
    public int walkDistance;

    /**
     * Runs one tick for enemy `index`: state-specific AI first, then the wall correction, then
     * drawing. Only rows with [4] >= 0, [11] != -1 and [33] == 0 are processed. Enemies in group
     * queues keep [33] nonzero until the group releases them.
     */
    public final void updateEntity(int index) {
        // Every sprite call uses slot 75 + index. Effects use slots 126 + index and 128 + index,
        // so these ranges must not overlap with other users of the canvas slots.
        if (entities[index][4] >= 0 && entities[index][11] != -1 && entities[index][33] == 0) {
            // Only the walking and chasing states (3, 4, 6, 7, 9) advance the movement animation.
            if (entities[index][4] == 4 || entities[index][4] == 7 || entities[index][4] == 9 || entities[index][4] == 3 || entities[index][4] == 6) {
                tickMovement(index);
            }
            // States 12 to 23 are the hurt and knockback range. tickHurt handles all of them.
            if (entities[index][4] >= 12 && entities[index][4] <= 23) {
                tickHurt(index);
            }
            if (entities[index][4] == 5 || entities[index][4] == 11) {
                tickAttack(index);
            }
            ((BaseCanvas) game).setEntityParam(75 + index, game.coinCount2);
            // dx and dy stay 0 for the states skipped below. State 36 later adds dy + 2, so in
            // those states it adds exactly 2.
            int dx = 0;
            int dy = 0;
            // Shift the enemy and its stored points by the current delta
            if (entities[index][4] != 10 && entities[index][4] != 11 && entities[index][4] != 28 && entities[index][4] != 32) {
                dx = ((BaseCanvas) game).getDeltaX(0);
                dy = ((BaseCanvas) game).getDeltaY(0);
                entities[index][2] += dx;
                entities[index][3] += dy;
                // Stored probe points must move with the body, or the blocked test in state 9
                // would check a stale spot. Only the axis the enemy walks along is shifted: facing
                // 1 or 3 moves in x, 0 or 2 in y.
                if (entities[index][4] == 9) {
                    if (entities[index][16] != 0 && entities[index][16] != 2) {
                        entities[index][28] += dx;
                        entities[index][30] += dx;
                    } else {
                        entities[index][29] += dy;
                        entities[index][31] += dy;
                    }
                }
                // State 7 keeps its blocked points in [12]..[15], while state 9 keeps them in
                // [28]..[31]. Each state shifts only its own set.
                if (entities[index][4] == 7) {
                    if (entities[index][16] != 0 && entities[index][16] != 2) {
                        entities[index][12] += dx;
                        entities[index][14] += dx;
                    } else {
                        entities[index][13] += dy;
                        entities[index][15] += dy;
                    }
                }
                // In state 3, [10] accumulates the distance walked along the facing axis.
                // hasReached(index, 50) reads it.
                if (entities[index][4] == 3) {
                    if (entities[index][16] != 3 && entities[index][16] != 1) {
                        if (entities[index][16] == 0 || entities[index][16] == 2) {
                            entities[index][10] += dy;
                        }
                    } else {
                        entities[index][10] += dx;
                    }
                }
            }
            // Scripted hand-off: enemies of kind 14 or 15 marked [12] == -10 are switched once to
            // marker -11 and state 36. The -11 marker stops this block from firing again on later
            // ticks.
            if (scriptedMode != 0 && (entities[index][17] == 14 || entities[index][17] == 15) && entities[index][4] != 36 && entities[index][12] == -10) {
                entities[index][12] = -11;
                Math.abs(game.raisePlatforms[19][0] - entities[index][2]);
                // walkDistance is the vertical gap to platform 19. States 8, 27 and 37 compare
                // |[10]| with it to decide when the scripted walk turns.
                walkDistance = Math.abs(game.raisePlatforms[19][1] - entities[index][3]);
                entities[index][16] = 0;
                setState(index, 36);
                entities[index][10] = 0;
                ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), 16 + entities[index][16] + frameOffset());
            }
            // Cases that end with "break stateSwitch" skip the resetToIdle call after the switch.
            // A plain "break" (states 27 and 30) leaves only the switch, so resetToIdle runs.
            stateSwitch: {
                switch (entities[index][4]) {
                    case 0:
                        {
                            int frame = 0;
                            // State 0 is the dead or idle-in-queue state. The effect spawns only
                            // when the animation frame changes to 0, so it fires once per loop,
                            // not once per tick.
                            if (game.costTable[index] != 27) {
                                currentFrame[index] = ((BaseCanvas) game).getEntityState(75 + index);
                                if (entities[index][0] == 0 || entities[index][0] <= 0 || entities[index][0] < 8) {}
                                frame = 22;
                                if (currentFrame[index] != lastFrame[index]) {
                                    if (currentFrame[index] == 0) {
                                        ((BaseCanvas) game).setEntitySprite(128 + index, 9217, 22);
                                        game.spawnEffect(37, entities[index][2] << 8, entities[index][3] << 8, 128 + index, index, 22);
                                    }
                                    lastFrame[index] = currentFrame[index];
                                }
                            }
                            // For kind 8 a second effect spawns on frame 4, using slot 126 +
                            // index. This keeps it apart from the slot-128 effect above.
                            if (entities[index][0] == 8 && currentFrame[index] != lastFrame[index]) {
                                if (currentFrame[index] == 4) {
                                    ((BaseCanvas) game).setEntitySprite(126 + index, 9217, frame);
                                    game.spawnEffect(36, entities[index][2] << 8, entities[index][3] << 8, 126 + index, index, frame);
                                }
                                lastFrame[index] = currentFrame[index];
                            }
                            // Only markers 6 and 8 fall through to the group spawn. Marker 7 waits
                            // out its animation, then counts [1] to 20 ticks before switching
                            // itself to state 37 and the escort (kind 14) to a timed pose.
                            if (entities[index][11] != 6 && entities[index][11] != 8) {
                                if (entities[index][11] == 7) {
                                    if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                                        int escortIndex = indexOfEntity(14);
                                        // indexOfEntity(14) is looked up before the count. The
                                        // escort row is only written when the count passes 20 and
                                        // scriptedMode is 0.
                                        if (scriptedMode == 0 && entities[index][1]++ >= 20) {
                                            setState(index, 37);
                                            entities[escortIndex][5] = 200;
                                            ((BaseCanvas) game).setEntitySprite(75 + escortIndex, spriteId(escortIndex), 46 + entities[escortIndex][16] + frameOffset());
                                        }
                                    }
                                    break stateSwitch;
                                }
                                // Resets the [23] timer once it passes 50 while all three slots
                                // [7], [8] and [9] are empty (-1).
                                if (entities[index][7] == -1 && entities[index][8] == -1 && entities[index][9] == -1 && entities[index][23] > 50
                                        && (entities[index][7] == -1 || entities[index][8] == -1 || entities[index][9] == -1)) {
                                    entities[index][23] = 0;
                                }
                                break stateSwitch;
                            }
                            // Spawn the next enemy of this group, or close the wave when it is used up
                            entities[index][11] = 101;
                            currentGroup = (byte) entities[index][35];
                            // A group spawns [5] + [6] - 1 extra members after its first. For
                            // example, with [5] = 3 and [6] = 2 the count runs up to 4.
                            if (groupSpawnCount[currentGroup] < waves[groupWave[currentGroup]][5] + waves[groupWave[currentGroup]][6] - 1) {
                                groupSpawnCount[currentGroup]++;
                                groupSpawnedEntity[currentGroup] = (byte) indexOfEntity(groupSpawnCount[currentGroup]);
                                // Clearing [33] lets the next updateEntity call process the newly
                                // released enemy. Its home point ([21], [22], [23]) is taken from
                                // where it stands now.
                                entities[groupSpawnedEntity[currentGroup]][33] = 0;
                                entities[groupSpawnedEntity[currentGroup]][1] = 0;
                                int toPlayerX = (game.playerX >> 8) - entities[groupSpawnedEntity[currentGroup]][2];
                                int toPlayerY = (game.playerY >> 8) - entities[groupSpawnedEntity[currentGroup]][3];
                                // toPlayer + own position equals the player's pixel position. For
                                // example, playerX = 25600 (8.8 fixed point) gives 100. The same
                                // pattern recurs wherever [24] and [25] are set.
                                entities[groupSpawnedEntity[currentGroup]][24] = (short) (toPlayerX + entities[groupSpawnedEntity[currentGroup]][2]);
                                entities[groupSpawnedEntity[currentGroup]][25] = (short) (toPlayerY + entities[groupSpawnedEntity[currentGroup]][3]);
                                entities[groupSpawnedEntity[currentGroup]][21] = entities[groupSpawnedEntity[currentGroup]][2];
                                entities[groupSpawnedEntity[currentGroup]][22] = entities[groupSpawnedEntity[currentGroup]][3];
                                entities[groupSpawnedEntity[currentGroup]][23] = entities[groupSpawnedEntity[currentGroup]][16];
                                // The start state depends on the spawned row. Kind 0 chases at
                                // once (state 4, walk frames 16+). Marker 6 starts in state 2
                                // (frames 0+). Marker 8 starts in state 1 (frames 4+).
                                if (entities[groupSpawnedEntity[currentGroup]][0] == 0) {
                                    setState(groupSpawnedEntity[currentGroup], 4);
                                    ((BaseCanvas) game).setEntitySprite(75 + groupSpawnedEntity[currentGroup], spriteId(groupSpawnedEntity[currentGroup]), 16 + entities[groupSpawnedEntity[currentGroup]][16] + frameOffset());
                                    break stateSwitch;
                                }
                                if (entities[groupSpawnedEntity[currentGroup]][11] == 6) {
                                    setState(groupSpawnedEntity[currentGroup], 2);
                                    ((BaseCanvas) game).setEntitySprite(75 + groupSpawnedEntity[currentGroup], spriteId(groupSpawnedEntity[currentGroup]), 0 + entities[groupSpawnedEntity[currentGroup]][16] + frameOffset());
                                    break stateSwitch;
                                }
                                if (entities[groupSpawnedEntity[currentGroup]][11] == 8) {
                                    setState(groupSpawnedEntity[currentGroup], 1);
                                    ((BaseCanvas) game).setEntitySprite(75 + groupSpawnedEntity[currentGroup], spriteId(groupSpawnedEntity[currentGroup]), 4 + entities[groupSpawnedEntity[currentGroup]][16] + frameOffset());
                                }
                                break stateSwitch;
                            }
                            // -100 marks the wave as used up. Stage 2 clears fireHeld only once
                            // both waves 4 and 5 are used up.
                            waves[groupWave[currentGroup]][4] = -100;
                            if (game.stage == 2) {
                                if (waves[4][4] == -100 && waves[5][4] == -100) {
                                    game.fireHeld = false;
                                }
                                break stateSwitch;
                            }
                            // On stage 1, finishing wave 0 sets target 4 to 15.
                            if (game.stage == 1 && groupWave[currentGroup] == 0) {
                                game.setTarget(4, 15);
                            }
                            break stateSwitch;
                        }
                    case 1:
                        updateIdle(index);
                        // Engage when within 232 px and either shooting is possible with a clear
                        // shot, or, for an enemy that cannot shoot, the lines to the player's
                        // centre and head are open and the player is within 60 px.
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L && (canShoot(index) && !collidesWithEntity(index) && hasClearShot(index) || !game.isLineBlocked(entities[index][2],
                                entities[index][3], game.centerX, game.centerY, 4, 1) && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, (game.playerY >> 8) - 10, 4, 1)
                                && !canShoot(index) && !collidesWithEntity(index) && distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 60L)) {
                            // Kinds 1 to 7 start attacking at once. Other kinds switch to the
                            // chase state with the counter [1] cleared.
                            if (entities[index][0] >= 1 && entities[index][0] < 9) {
                                setState(index, 5);
                                lastFrame[index] = -1;
                                ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), 0 + entities[index][16] + frameOffset());
                            } else {
                                ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), 16 + entities[index][16] + frameOffset());
                                setState(index, 4);
                                entities[index][1] = 0;
                            }
                            int toPlayerX = (game.playerX >> 8) - entities[index][2];
                            int toPlayerY = (game.playerY >> 8) - entities[index][3];
                            entities[index][24] = (short) (toPlayerX + entities[index][2]);
                            entities[index][25] = (short) (toPlayerY + entities[index][3]);
                            // [21], [22] and [23] save the spot and facing where the chase began.
                            // States 4, 6, 7 and 9 steer back to it.
                            entities[index][21] = entities[index][2];
                            entities[index][22] = entities[index][3];
                            entities[index][23] = entities[index][16];
                        }
                        break stateSwitch;
                    case 2:
                        // Marker-7 enemies never chase. They aim in place (state 28) whenever a
                        // clear shot exists.
                        if (entities[index][11] == 7) {
                            if (canShoot(index) && hasClearShot(index)) {
                                entities[index][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8, entities[index][2], entities[index][3], 1);
                                // Angle bands to facing: (45,135] gives 0, (135,225] gives 3,
                                // (225,315] gives 2, and (315,360] or (0,45] gives 1. An angle of
                                // exactly 0 matches no band and keeps the old facing.
                                if (entities[index][6] <= 135 && entities[index][6] > 45) {
                                    entities[index][16] = 0;
                                } else if (entities[index][6] > 135 && entities[index][6] <= 225) {
                                    entities[index][16] = 3;
                                } else if (entities[index][6] > 225 && entities[index][6] <= 315) {
                                    entities[index][16] = 2;
                                } else if (entities[index][6] > 315 && entities[index][6] <= 360 || entities[index][6] > 0 && entities[index][6] <= 45) {
                                    entities[index][16] = 1;
                                }
                                setState(index, 28);
                                entities[index][24] = (short) ((game.playerX >> 8) - entities[index][2] + entities[index][2]);
                                entities[index][25] = (short) ((game.playerY >> 8) - entities[index][3] + entities[index][3]);
                                entities[index][1] = 0;
                            }
                            break stateSwitch;
                        }
                        // Same engage test as state 1, but the close-range branch also requires
                        // hasClearShot.
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L && (canShoot(index) && !collidesWithEntity(index) && hasClearShot(index) || !game.isLineBlocked(entities[index][2],
                                entities[index][3], game.centerX, game.centerY, 4, 1) && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, (game.playerY >> 8) - 10, 4, 1)
                                && !canShoot(index) && !collidesWithEntity(index) && distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 60L && hasClearShot(index))) {
                            int toPlayerX = (game.playerX >> 8) - entities[index][2];
                            int toPlayerY = (game.playerY >> 8) - entities[index][3];
                            entities[index][24] = (short) (toPlayerX + entities[index][2]);
                            entities[index][25] = (short) (toPlayerY + entities[index][3]);
                            entities[index][21] = entities[index][2];
                            entities[index][22] = entities[index][3];
                            entities[index][23] = entities[index][16];
                            ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), 16 + entities[index][16] + frameOffset());
                            setState(index, 4);
                            entities[index][1] = 0;
                            // On stage 1, kind 7 raises the alarm when it spots the player.
                            if (game.stage == 1 && entities[index][17] == 7) {
                                game.triggerAlarm();
                            }
                        }
                        break stateSwitch;
                    case 3:
                        {
                            // Kind 0 re-checks the engage condition every tick of state 3, before
                            // the distance test below.
                            if (entities[index][0] == 0) {
                                if (canShoot(index) && !collidesWithEntity(index)) {
                                    engageTarget(index);
                                } else {
                                    resetToIdle(index);
                                }
                            }
                            // After 50 px of walking, the enemy attacks if it can still shoot;
                            // otherwise it goes idle. [10] restarts from 0 in either case.
                            if (hasReached(index, 50)) {
                                if (canShoot(index) && !collidesWithEntity(index)) {
                                    setState(index, 5);
                                    if (entities[index][0] == 0) {
                                        lastFrame[index] = -1;
                                    }
                                } else {
                                    resetToIdle(index);
                                }
                                entities[index][10] = 0;
                            }
                            boolean blockedAhead = false;
                            boolean touchingPlayer = false;
                            if (isBlocked(entities[index][2] + frontProbeX1[index], entities[index][3] + frontProbeY1[index]) || isBlocked(entities[index][2] + frontProbeX2[index], entities[index][3] + frontProbeY2[index])
                                    || hitsSolid(entities[index][2] + frontProbeX1[index], entities[index][3] + frontProbeY1[index], entities[index][2] + frontProbeX2[index], entities[index][3] + frontProbeY2[index])) {
                                blockedAhead = true;
                            }
                            // Touching the player on stage 1 undoes this tick's move. The test is
                            // skipped while the target row is marked 2 with dirty2 set, and for
                            // rows whose cost entry is 3.
                            if (game.stage == 1 && entities[game.targetIndex][11] != 2 && !game.dirty2 && game.costTable[index] != 3 && overlapsPlayer(index)) {
                                touchingPlayer = true;
                            }
                            if (touchingPlayer) {
                                entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                                entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
                                if (entities[index][0] == 0) {
                                    startWalking(index);
                                } else {
                                    entities[index][10] = 0;
                                    returnToPatrol(index);
                                }
                            }
                            if (blockedAhead) {
                                // Precedence makes this (3 * dx) >> 1. A delta of 4 pushes back 6,
                                // which is one and a half steps, so the probe leaves the wall.
                                entities[index][2] -= 3 * ((BaseCanvas) game).getDeltaX(0) >> 1;
                                entities[index][3] -= 3 * ((BaseCanvas) game).getDeltaY(0) >> 1;
                                returnToPatrol(index);
                            }
                            break stateSwitch;
                        }
                    case 4:
                        {
                            boolean isOnTop = false;
                            long dist = 0;
                            if (game.facing2 == 1) {
                                dist = distance(entities[index][2], entities[index][3], (game.playerX >> 8) - 16, game.playerY >> 8);
                            } else {
                                dist = distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8);
                            }
                            // Give up the direct approach when any of these holds: the target is
                            // pinned, the line to the player is blocked (centre line for kind 0,
                            // player line otherwise), another enemy is in the way, the player is
                            // out of attack range, the player is dead, or the game state is 11 or
                            // 12.
                            if (game.dirty2 && entities[game.targetIndex][11] == 2 || (entities[index][0] == 0
                                    || game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, (game.playerY >> 8) - 10, 4, 1))
                                    && (entities[index][0] != 0 || game.isLineBlocked(entities[index][2], entities[index][3], game.playerX >> 8, (game.playerY >> 8) - 10, 4, 1))
                                    || collidesWithEntity(index) || dist > attackRange(index) || game.health <= 0 || game.state == 11 || game.state == 12) {
                                if (isBlocked(entities[index][2] + frontProbeX1[index], entities[index][3] + frontProbeY1[index]) || isBlocked(entities[index][2] + frontProbeX2[index], entities[index][3] + frontProbeY2[index])
                                        || hitsSolid(entities[index][2] + frontProbeX1[index], entities[index][3] + frontProbeY1[index], entities[index][2] + frontProbeX2[index], entities[index][3] + frontProbeY2[index])) {
                                    isOnTop = true;
                                }
                                // Blocked ahead: save the wall points in [12]..[15] for state 7,
                                // step back one and a half moves, and turn toward the player.
                                if (isOnTop) {
                                    entities[index][12] = (short) (entities[index][2] + frontProbeX1[index]);
                                    entities[index][13] = (short) (entities[index][3] + frontProbeY1[index]);
                                    entities[index][14] = (short) (entities[index][2] + frontProbeX2[index]);
                                    entities[index][15] = (short) (entities[index][3] + frontProbeY2[index]);
                                    entities[index][2] -= 3 * ((BaseCanvas) game).getDeltaX(0) >> 1;
                                    entities[index][3] -= 3 * ((BaseCanvas) game).getDeltaY(0) >> 1;
                                    // The pinned target enemy stays in state 4 rather than
                                    // switching to state 7.
                                    if (game.dirty2 && index == game.targetIndex && entities[game.targetIndex][11] == 2) {
                                        break stateSwitch;
                                    }
                                    setState(index, 7);
                                    turnToward(index, game.playerX >> 8, game.playerY >> 8, entities[index][2], entities[index][3], (byte) 0);
                                    break stateSwitch;
                                }
                                moveTowardPlayer(index);
                                entities[index][24] = (short) ((game.playerX >> 8) - entities[index][2] + entities[index][2]);
                                entities[index][25] = (short) ((game.playerY >> 8) - entities[index][3] + entities[index][3]);
                                if (game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, game.centerY, 4, 1)
                                        && game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, (game.playerY >> 8) - 10, 4, 1) || collidesWithEntity(index)) {
                                    // [1] counts ticks without sight of the player. At 1000 the
                                    // enemy gives up and heads home through state 6.
                                    entities[index][1]++;
                                    if (entities[index][1] >= 1000) {
                                        setState(index, 6);
                                        int toHomeX = entities[index][21] - entities[index][2];
                                        int toHomeY = entities[index][22] - entities[index][3];
                                        // The home point [21], [22] is copied into [26], [27] as
                                        // the return destination for setupReturnPath.
                                        entities[index][26] = (short) (toHomeX + entities[index][2]);
                                        entities[index][27] = (short) (toHomeY + entities[index][3]);
                                        setupReturnPath(index);
                                        entities[index][1] = 0;
                                    }
                                }
                                break stateSwitch;
                            }
                            startAttack(index);
                            break stateSwitch;
                        }
                    case 5:
                        // State 5 is the attack. Melee kind 0 plays it out here; kinds 1 and 7
                        // shoot; kind 8 aims.
                        switch (entities[index][0]) {
                            case 0:
                                {
                                    currentFrame[index] = ((BaseCanvas) game).getEntityState(75 + index);
                                    if (currentFrame[index] != lastFrame[index]) {
                                        lastFrame[index] = currentFrame[index];
                                    }
                                    // pose receives the current hit box relative to the enemy: x,
                                    // y, w, h. Zero width or height means this frame deals no
                                    // damage.
                                    short[] pose = new short[5];
                                    ((BaseCanvas) game).readEntityBox(pose, 75 + index, 0);
                                    pose[0] += entities[index][2];
                                    pose[1] += entities[index][3];
                                    if (game.facing2 == 1) {
                                        // The player's hurt box is 35 x 30 at (px - 16, py - 50).
                                        // Damage is skipped while game.state is 3 or 4 or
                                        // facingRight is set. Both facing2 branches apply the same
                                        // test.
                                        if (pose[2] > 0 && pose[3] > 0 && BaseCanvas.rectOverlap(pose[0], pose[1], pose[2], pose[3], (game.playerX >> 8) - 16,
                                                (game.playerY >> 8) - 50, 35, 30) && game.state != 3 && game.state != 4 && !game.facingRight) {
                                            game.damagePlayer(15, index);
                                        }
                                    } else if (pose[2] > 0 && pose[3] > 0 && BaseCanvas.rectOverlap(pose[0], pose[1], pose[2], pose[3],
                                            (game.playerX >> 8) - 16, (game.playerY >> 8) - 50, 35, 30) && game.state != 3 && game.state != 4
                                            && !game.facingRight) {
                                        game.damagePlayer(15, index);
                                    }
                                    // When the swing ends, probe up to 24 px along the facing, in
                                    // steps of half tileBits. An obstacle makes the enemy turn
                                    // away; otherwise it walks on. tileBits must be at least 2, or
                                    // step never advances.
                                    if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                                        if (entities[index][16] == 0) {
                                            boolean shouldTurn = false;
                                            for (int step = 0; step <= 24; step += game.tileBits >> 1) {
                                                if (isBlocked(entities[index][2] + bodyProbeX1[index], entities[index][3] + step) || isBlocked(entities[index][2] + bodyProbeX2[index], entities[index][3] + step)
                                                        || hitsSolid(entities[index][2] + bodyProbeX1[index], entities[index][3] + step, entities[index][2] + bodyProbeX2[index], entities[index][3] + step)) {
                                                    shouldTurn = true;
                                                    break;
                                                }
                                            }
                                            if (shouldTurn) {
                                                avoidObstacle(index);
                                            } else {
                                                startWalking(index);
                                            }
                                        } else if (entities[index][16] == 1) {
                                            boolean shouldTurn = false;
                                            for (int step = 0; step <= 24; step += game.tileBits >> 1) {
                                                if (isBlocked(entities[index][2] - step, entities[index][3] + bodyProbeY1[index]) || isBlocked(entities[index][2] - step, entities[index][3] + bodyProbeY2[index])
                                                        || hitsSolid(entities[index][2] - step, entities[index][3] + bodyProbeY1[index], entities[index][2] - step, entities[index][3] + bodyProbeY2[index])) {
                                                    shouldTurn = true;
                                                    break;
                                                }
                                            }
                                            if (shouldTurn) {
                                                avoidObstacle(index);
                                            } else {
                                                startWalking(index);
                                            }
                                        } else if (entities[index][16] == 2) {
                                            boolean shouldTurn = false;
                                            for (int step = 0; step <= 24; step += game.tileBits >> 1) {
                                                if (isBlocked(entities[index][2] + bodyProbeX1[index], entities[index][3] - step) || isBlocked(entities[index][2] + bodyProbeX2[index], entities[index][3] - step)
                                                        || hitsSolid(entities[index][2] + bodyProbeX1[index], entities[index][3] - step, entities[index][2] + bodyProbeX2[index], entities[index][3] - step)) {
                                                    shouldTurn = true;
                                                    break;
                                                }
                                            }
                                            if (shouldTurn) {
                                                avoidObstacle(index);
                                            } else {
                                                startWalking(index);
                                            }
                                        } else if (entities[index][16] == 3) {
                                            boolean shouldTurn = false;
                                            for (int step = 0; step <= 24; step += game.tileBits >> 1) {
                                                if (isBlocked(entities[index][2] + step, entities[index][3] + bodyProbeY1[index]) || isBlocked(entities[index][2] + step, entities[index][3] + bodyProbeY2[index])
                                                        || hitsSolid(entities[index][2] + step, entities[index][3] + bodyProbeY1[index], entities[index][2] + step, entities[index][3] + bodyProbeY2[index])) {
                                                    shouldTurn = true;
                                                    break;
                                                }
                                            }
                                            if (shouldTurn) {
                                                avoidObstacle(index);
                                            } else {
                                                startWalking(index);
                                            }
                                        }
                                    }
                                    break stateSwitch;
                                }
                            case 1:
                            case 7:
                                // [1] is cleared before and after the aim fields are set.
                                // startShooting's own use of [1] cannot leave a stale count.
                                startShooting(index);
                                entities[index][1] = 0;
                                entities[index][24] = (short) ((game.playerX >> 8) - entities[index][2] + entities[index][2]);
                                entities[index][25] = (short) ((game.playerY >> 8) - entities[index][3] + entities[index][3]);
                                entities[index][1] = 0;
                                break stateSwitch;
                            case 8:
                                setState(index, 28);
                                entities[index][24] = (short) ((game.playerX >> 8) - entities[index][2] + entities[index][2]);
                                entities[index][25] = (short) ((game.playerY >> 8) - entities[index][3] + entities[index][3]);
                                entities[index][1] = 0;
                                break stateSwitch;
                            default:
                                break stateSwitch;
                        }
                    case 6:
                        // State 6 is the walk home. On hitting a wall it stores the points in
                        // [28]..[31] and switches to detour state 9. Kind 0 backs off 4 * (d >>
                        // 1), other kinds 3 * (d >> 1).
                        if (isBlocked(entities[index][2] + frontProbeX1[index], entities[index][3] + frontProbeY1[index]) || isBlocked(entities[index][2] + frontProbeX2[index], entities[index][3] + frontProbeY2[index])
                                || hitsSolid(entities[index][2] + frontProbeX1[index], entities[index][3] + frontProbeY1[index], entities[index][2] + frontProbeX2[index], entities[index][3] + frontProbeY2[index])) {
                            entities[index][28] = (short) (entities[index][2] + frontProbeX1[index]);
                            entities[index][29] = (short) (entities[index][3] + frontProbeY1[index]);
                            entities[index][30] = (short) (entities[index][2] + frontProbeX2[index]);
                            entities[index][31] = (short) (entities[index][3] + frontProbeY2[index]);
                            if (entities[index][0] == 0) {
                                entities[index][2] -= 4 * (((BaseCanvas) game).getDeltaX(0) >> 1);
                                entities[index][3] -= 4 * (((BaseCanvas) game).getDeltaY(0) >> 1);
                            } else {
                                entities[index][2] -= 3 * (((BaseCanvas) game).getDeltaX(0) >> 1);
                                entities[index][3] -= 3 * (((BaseCanvas) game).getDeltaY(0) >> 1);
                            }
                            setState(index, 9);
                            // A direct route home is used when one exists; otherwise the enemy
                            // just faces its home point.
                            if (canPathHome(index)) {
                                setupReturnPath(index);
                            } else {
                                turnToward(index, entities[index][21], entities[index][22], entities[index][2], entities[index][3], (byte) 0);
                            }
                        }
                        // Seeing the player again while walking home resumes the chase.
                        if (canShoot(index) && !collidesWithEntity(index) || !canShoot(index) && distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 60L
                                && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, game.centerY, 4, 1)
                                && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, (game.playerY >> 8) - 10, 4, 1) && !collidesWithEntity(index)) {
                            int toPlayerX = (game.playerX >> 8) - entities[index][2];
                            int toPlayerY = (game.playerY >> 8) - entities[index][3];
                            entities[index][24] = (short) (toPlayerX + entities[index][2]);
                            entities[index][25] = (short) (toPlayerY + entities[index][3]);
                            ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), 16 + entities[index][16] + frameOffset());
                            setState(index, 4);
                            entities[index][1] = 0;
                        }
                        break stateSwitch;
                    case 7:
                        {
                            int toPlayerX = (game.playerX >> 8) - entities[index][2];
                            int toPlayerY = (game.playerY >> 8) - entities[index][3];
                            entities[index][24] = (short) (toPlayerX + entities[index][2]);
                            entities[index][25] = (short) (toPlayerY + entities[index][3]);
                            // The inner check repeats the outer one. Both must hold before [1] is
                            // cleared.
                            if (canShoot(index) && !collidesWithEntity(index)) {
                                if (canShoot(index) && !collidesWithEntity(index)) {
                                    entities[index][1] = 0;
                                    // Kind 8 never melees from here. It always resumes the chase.
                                    if (entities[index][0] != 8) {
                                        // Kind 0 uses attackRange. Ranged kinds attack only within
                                        // 35 px.
                                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= attackRange(index) && entities[index][0] == 0
                                                || distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 35L && entities[index][0] > 0) {
                                            startAttack(index);
                                            break stateSwitch;
                                        }
                                        if (entities[index][0] > 0 && hasClearShot(index)) {
                                            startShooting(index);
                                        } else {
                                            ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), 16 + entities[index][16] + frameOffset());
                                            setState(index, 4);
                                        }
                                    } else {
                                        int offsetX = (game.playerX >> 8) - entities[index][2];
                                        int offsetY = (game.playerY >> 8) - entities[index][3];
                                        entities[index][24] = (short) (offsetX + entities[index][2]);
                                        entities[index][25] = (short) (offsetY + entities[index][3]);
                                        ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), 16 + entities[index][16] + frameOffset());
                                        setState(index, 4);
                                    }
                                }
                            } else if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 60L
                                    && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, game.centerY + 5, 4, 1)
                                    && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, (game.playerY >> 8) - 10, 4, 1) && !collidesWithEntity(index)) {
                                int offsetX = (game.playerX >> 8) - entities[index][2];
                                int offsetY = (game.playerY >> 8) - entities[index][3];
                                entities[index][24] = (short) (offsetX + entities[index][2]);
                                entities[index][25] = (short) (offsetY + entities[index][3]);
                                ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), 16 + entities[index][16] + frameOffset());
                                setState(index, 4);
                                entities[index][1] = 0;
                            } else if (entities[index][1] >= 1000) {
                                setState(index, 6);
                                int offsetX = entities[index][21] - entities[index][2];
                                int offsetY = entities[index][22] - entities[index][3];
                                entities[index][26] = (short) (offsetX + entities[index][2]);
                                entities[index][27] = (short) (offsetY + entities[index][3]);
                                setupReturnPath(index);
                                entities[index][1]++;
                            }
                            // Keep following the wall while either the space ahead or the stored
                            // wall points [12]..[15] are free. Only when both are free is the
                            // memory cleared and the chase resumed.
                            if (!isBlocked(entities[index][2] + frontProbeX1[index], entities[index][3] + frontProbeY1[index]) && !isBlocked(entities[index][2] + frontProbeX2[index], entities[index][3] + frontProbeY2[index])
                                    && !hitsSolid(entities[index][2] + frontProbeX1[index], entities[index][3] + frontProbeY1[index], entities[index][2] + frontProbeX2[index], entities[index][3] + frontProbeY2[index])
                                    || !isBlocked(entities[index][12], entities[index][13]) && !isBlocked(entities[index][14], entities[index][15])
                                    && !hitsSolid(entities[index][12], entities[index][13], entities[index][14], entities[index][15])) {
                                if (!isBlocked(entities[index][2] + frontProbeX1[index], entities[index][3] + frontProbeY1[index]) && !isBlocked(entities[index][2] + frontProbeX2[index], entities[index][3] + frontProbeY2[index])
                                        && !hitsSolid(entities[index][2] + frontProbeX1[index], entities[index][3] + frontProbeY1[index], entities[index][2] + frontProbeX2[index], entities[index][3] + frontProbeY2[index])) {
                                    if (!isBlocked(entities[index][12], entities[index][13]) && !isBlocked(entities[index][14], entities[index][15])
                                            && !hitsSolid(entities[index][12], entities[index][13], entities[index][14], entities[index][15])) {
                                        entities[index][12] = 0;
                                        entities[index][13] = 0;
                                        entities[index][14] = 0;
                                        entities[index][15] = 0;
                                        int offsetX = (game.playerX >> 8) - entities[index][2];
                                        int offsetY = (game.playerY >> 8) - entities[index][3];
                                        entities[index][24] = (short) (offsetX + entities[index][2]);
                                        entities[index][25] = (short) (offsetY + entities[index][3]);
                                        turnToward(index, game.playerX >> 8, game.playerY >> 8, entities[index][2], entities[index][3], (byte) 1);
                                        setState(index, 4);
                                        break stateSwitch;
                                    }
                                } else {
                                    entities[index][12] = (short) (entities[index][2] + frontProbeX1[index]);
                                    entities[index][13] = (short) (entities[index][3] + frontProbeY1[index]);
                                    entities[index][14] = (short) (entities[index][2] + frontProbeX2[index]);
                                    entities[index][15] = (short) (entities[index][3] + frontProbeY2[index]);
                                    entities[index][2] -= 3 * (((BaseCanvas) game).getDeltaX(0) >> 1);
                                    entities[index][3] -= 3 * (((BaseCanvas) game).getDeltaY(0) >> 1);
                                    setState(index, 7);
                                    turnToward(index, game.playerX >> 8, game.playerY >> 8, entities[index][2], entities[index][3], (byte) 0);
                                }
                                if (game.facing2 == 1) {
                                    entities[index][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8, entities[index][2], entities[index][3], 1);
                                } else {
                                    entities[index][6] = (short) GameScreen.angleBetween(game.playerX >> 8, game.playerY >> 8, entities[index][2], entities[index][3], 1);
                                }
                                // Within attack range of a living player: start the attack with
                                // the facing and sprite frame (28 to 31 + offset) chosen from the
                                // angle band. The band order differs from state 2, but the mapping
                                // is the same.
                                if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= attackRange(index) && game.health > 0) {
                                    int attackFrame = -1;
                                    setState(index, 5);
                                    if (entities[index][0] == 0) {
                                        lastFrame[index] = -1;
                                    }
                                    if (entities[index][6] <= 135 && entities[index][6] > 45) {
                                        entities[index][16] = 0;
                                        attackFrame = 28 + frameOffset();
                                    } else if (entities[index][6] <= 225 && entities[index][6] > 135) {
                                        entities[index][16] = 3;
                                        attackFrame = 31 + frameOffset();
                                    } else if (entities[index][6] <= 315 && entities[index][6] > 225) {
                                        entities[index][16] = 2;
                                        attackFrame = 30 + frameOffset();
                                    } else if (entities[index][6] <= 45 && entities[index][6] >= 0 || entities[index][6] > 315 && entities[index][6] <= 360) {
                                        entities[index][16] = 1;
                                        attackFrame = 29 + frameOffset();
                                    }
                                    ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), attackFrame);
                                    break stateSwitch;
                                }
                                // Kind 0 with open lines to the player, no enemy in the way and
                                // canLunge true starts the lunge (state 10). lastFrame = -1 makes
                                // the first lunge frame count as a change.
                                if (entities[index][0] == 0 && (game.facing2 == 1 && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, game.centerY, 4, 1)
                                        && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, (game.playerY >> 8) - 10, 4, 1) && !collidesWithEntity(index) || game.facing2 != 1
                                        && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, game.centerY, 4, 1)
                                        && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, (game.playerY >> 8) - 10, 4, 1) && !collidesWithEntity(index)) && game.health > 0
                                        && canLunge(index)) {
                                    lastFrame[index] = -1;
                                    setState(index, 10);
                                }
                                break stateSwitch;
                            }
                            // Both the front and the stored points are blocked, so the detour is
                            // abandoned: clear the memory, back off, and head home.
                            int toHomeX = entities[index][21] - entities[index][2];
                            int toHomeY = entities[index][22] - entities[index][3];
                            entities[index][12] = 0;
                            entities[index][13] = 0;
                            entities[index][14] = 0;
                            entities[index][15] = 0;
                            entities[index][26] = (short) (toHomeX + entities[index][2]);
                            entities[index][27] = (short) (toHomeY + entities[index][3]);
                            entities[index][1] = 0;
                            entities[index][2] -= 3 * (((BaseCanvas) game).getDeltaX(0) >> 1);
                            entities[index][3] -= 3 * (((BaseCanvas) game).getDeltaY(0) >> 1);
                            setupReturnPath(index);
                            setState(index, 6);
                            break stateSwitch;
                        }
                    case 8:
                        // State 8: fires the slot-128 effect on frame 0, then when the animation
                        // ends chooses the next state.
                        currentFrame[index] = ((BaseCanvas) game).getEntityState(75 + index);
                        if (currentFrame[index] != lastFrame[index]) {
                            if (currentFrame[index] == 0) {
                                ((BaseCanvas) game).setEntitySprite(128 + index, 9217, 22);
                                game.spawnEffect(37, entities[index][2] << 8, entities[index][3] << 8, 128 + index, index, 22);
                            }
                            lastFrame[index] = currentFrame[index];
                        }
                        if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                            if (entities[index][11] == 7) {
                                if (scriptedMode == 0) {
                                    entities[index][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8, entities[index][2], entities[index][3], 1);
                                    if (entities[index][6] <= 135 && entities[index][6] > 45) {
                                        entities[index][16] = 0;
                                    } else if (entities[index][6] > 135 && entities[index][6] <= 225) {
                                        entities[index][16] = 3;
                                    } else if (entities[index][6] > 225 && entities[index][6] <= 315) {
                                        entities[index][16] = 2;
                                    } else if (entities[index][6] > 315 && entities[index][6] <= 360 || entities[index][6] > 0 && entities[index][6] <= 45) {
                                        entities[index][16] = 1;
                                    }
                                    setState(index, 28);
                                    entities[index][24] = (short) ((game.playerX >> 8) - entities[index][2] + entities[index][2]);
                                    entities[index][25] = (short) ((game.playerY >> 8) - entities[index][3] + entities[index][3]);
                                    entities[index][1] = 0;
                                } else if (entities[index][12] == -11 && Math.abs(entities[index][10]) < walkDistance) {
                                    entities[index][4] = 36;
                                    entities[index][16] = 0;
                                    ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), 16 + frameOffset() + entities[index][16]);
                                } else if (entities[index][12] == -11 && Math.abs(entities[index][10]) >= walkDistance) {
                                    entities[index][12] = -12;
                                    entities[index][16] = 3;
                                    entities[index][4] = 36;
                                    ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), 16 + frameOffset() + entities[index][16]);
                                    entities[index][10] = 0;
                                } else if (entities[index][12] == -12) {
                                    entities[index][4] = 36;
                                    entities[index][16] = 3;
                                    ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), 16 + frameOffset() + entities[index][16]);
                                }
                            } else {
                                long dist = 0;
                                if (game.facing2 == 1) {
                                    dist = distance(entities[index][2], entities[index][3], (game.playerX >> 8) - 16, game.playerY >> 8);
                                } else {
                                    dist = distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8);
                                }
                                // Kind 0 checks the line to the player, other kinds the line to
                                // the centre.
                                if ((entities[index][0] != 0 && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, (game.playerY >> 8) - 10, 4, 1)
                                        || entities[index][0] == 0 && !game.isLineBlocked(entities[index][2], entities[index][3], game.playerX >> 8, (game.playerY >> 8) - 10, 4, 1))
                                        && !collidesWithEntity(index) && dist <= attackRange(index) && game.health > 0) {
                                    startAttack(index);
                                } else if (entities[index][0] == 8) {
                                    entities[index][10] = 0;
                                    returnToPatrol(index);
                                } else {
                                    setState(index, 4);
                                    int toPlayerX = (game.playerX >> 8) - entities[index][2];
                                    int toPlayerY = (game.playerY >> 8) - entities[index][3];
                                    entities[index][24] = (short) (toPlayerX + entities[index][2]);
                                    entities[index][25] = (short) (toPlayerY + entities[index][3]);
                                    turnToward(index, game.playerX >> 8, game.playerY >> 8, entities[index][2], entities[index][3], (byte) 1);
                                }
                            }
                        }
                        break stateSwitch;
                    case 9:
                        {
                            int toHomeX = entities[index][21] - entities[index][2];
                            int toHomeY = entities[index][22] - entities[index][3];
                            entities[index][26] = (short) (toHomeX + entities[index][2]);
                            entities[index][27] = (short) (toHomeY + entities[index][3]);
                            if (canShoot(index) && !collidesWithEntity(index) || !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, game.centerY, 4, 1)
                                    && !game.isLineBlocked(entities[index][2], entities[index][3], game.centerX, (game.playerY >> 8) - 10, 4, 1) && !canShoot(index) && !collidesWithEntity(index)
                                    && distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 60L) {
                                int toPlayerX = (game.playerX >> 8) - entities[index][2];
                                int toPlayerY = (game.playerY >> 8) - entities[index][3];
                                entities[index][24] = (short) (toPlayerX + entities[index][2]);
                                entities[index][25] = (short) (toPlayerY + entities[index][3]);
                                ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), 16 + entities[index][16] + frameOffset());
                                setState(index, 4);
                                entities[index][1] = 0;
                                break stateSwitch;
                            }
                            // Detour done when both the space ahead and the stored points
                            // [28]..[31] are free. The enemy then faces home and resumes state 6.
                            if (!isBlocked(entities[index][2] + frontProbeX1[index], entities[index][3] + frontProbeY1[index]) && !isBlocked(entities[index][2] + frontProbeX2[index], entities[index][3] + frontProbeY2[index])
                                    && !hitsSolid(entities[index][2] + frontProbeX1[index], entities[index][3] + frontProbeY1[index], entities[index][2] + frontProbeX2[index], entities[index][3] + frontProbeY2[index])) {
                                if (!isBlocked(entities[index][28], entities[index][29]) && !isBlocked(entities[index][30], entities[index][31])
                                        && !hitsSolid(entities[index][28], entities[index][29], entities[index][30], entities[index][31])) {
                                    entities[index][28] = 0;
                                    entities[index][29] = 0;
                                    entities[index][30] = 0;
                                    entities[index][31] = 0;
                                    turnToward(index, entities[index][21], entities[index][22], entities[index][2], entities[index][3], (byte) 0);
                                    setState(index, 6);
                                }
                                break stateSwitch;
                            }
                            // Still blocked: refresh the wall points with the current position and
                            // back off again, as on entry from state 6.
                            entities[index][28] = (short) (entities[index][2] + frontProbeX1[index]);
                            entities[index][29] = (short) (entities[index][3] + frontProbeY1[index]);
                            entities[index][30] = (short) (entities[index][2] + frontProbeX2[index]);
                            entities[index][31] = (short) (entities[index][3] + frontProbeY2[index]);
                            if (entities[index][0] == 0) {
                                entities[index][2] -= 4 * (((BaseCanvas) game).getDeltaX(0) >> 1);
                                entities[index][3] -= 4 * (((BaseCanvas) game).getDeltaY(0) >> 1);
                            } else {
                                entities[index][2] -= 3 * (((BaseCanvas) game).getDeltaX(0) >> 1);
                                entities[index][3] -= 3 * (((BaseCanvas) game).getDeltaY(0) >> 1);
                            }
                            if (canPathHome(index)) {
                                setupReturnPath(index);
                            } else {
                                turnToward(index, entities[index][21], entities[index][22], entities[index][2], entities[index][3], (byte) 0);
                            }
                            setState(index, 9);
                            break stateSwitch;
                        }
                    case 10:
                        {
                            short[] pose = new short[5];
                            ((BaseCanvas) game).readEntityBox(pose, 75 + index, 0);
                            pose[0] += entities[index][2];
                            pose[1] += entities[index][3];
                            if (game.facing2 == 1) {
                                if (pose[2] > 0 && pose[3] > 0
                                        && BaseCanvas.rectOverlap(pose[0], pose[1], pose[2], pose[3], (game.playerX >> 8) - 16, (game.playerY >> 8) - 50, 35, 30)
                                        && game.state != 3 && !game.facingRight && game.state != 4) {
                                    game.damagePlayer(15, index);
                                }
                            } else if (pose[2] > 0 && pose[3] > 0
                                    && BaseCanvas.rectOverlap(pose[0], pose[1], pose[2], pose[3], (game.playerX >> 8) - 16, (game.playerY >> 8) - 50, 35, 30)
                                    && game.state != 3 && game.state != 4 && !game.facingRight) {
                                game.damagePlayer(15, index);
                            }
                            // The lunge moves the body only on animation frames 0 to 3, by the
                            // distance in [10] along angle [6]. It moves once per frame change,
                            // not once per tick.
                            currentFrame[index] = ((BaseCanvas) game).getEntityState(75 + index);
                            if (currentFrame[index] != lastFrame[index]) {
                                if (currentFrame[index] < 4) {
                                    entities[index][2] += GameScreen.sinScaled(entities[index][10], entities[index][6]);
                                    entities[index][3] += GameScreen.cosScaled(entities[index][10], entities[index][6]);
                                }
                                lastFrame[index] = currentFrame[index];
                            }
                            if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                                // After the lunge comes recovery (state 11, frames 44+). Recovery
                                // is excluded from the delta shift at the top.
                                setState(index, 11);
                                ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), 44 + entities[index][16] + frameOffset());
                            }
                            break stateSwitch;
                        }
                    case 11:
                        if (entities[index][16] == 0) {
                            // After 60 timer ticks in recovery, a coin flip picks between
                            // attacking again and probing the way ahead.
                            if (((BaseCanvas) game).getEntityTimer(75 + index) >= 60) {
                                byte roll;
                                if ((roll = game.randomRange(1, 2)) == 1) {
                                    startAttack(index);
                                } else {
                                    boolean shouldTurn = false;
                                    for (int step = 0; step <= 24; step += game.tileBits >> 1) {
                                        if (isBlocked(entities[index][2] + bodyProbeX1[index], entities[index][3] + step) || isBlocked(entities[index][2] + bodyProbeX2[index], entities[index][3] + step)
                                                || hitsSolid(entities[index][2] + bodyProbeX1[index], entities[index][3] + step, entities[index][2] + bodyProbeX2[index], entities[index][3] + step)) {
                                            shouldTurn = true;
                                            break;
                                        }
                                    }
                                    if (shouldTurn) {
                                        avoidObstacle(index);
                                    } else {
                                        startWalking(index);
                                    }
                                }
                            }
                            break stateSwitch;
                        }
                        if (entities[index][16] == 2) {
                            if (((BaseCanvas) game).getEntityTimer(75 + index) >= 60) {
                                byte roll;
                                if ((roll = game.randomRange(1, 2)) == 1) {
                                    startAttack(index);
                                } else {
                                    boolean shouldTurn = false;
                                    for (int step = 0; step <= 24; step += game.tileBits >> 1) {
                                        // For facing 2 the probe only runs for kind 0. Other kinds
                                        // never set shouldTurn here and always walk.
                                        if (entities[index][0] == 0 && (isBlocked(entities[index][2] + bodyProbeX1[index], entities[index][3] - step + bodyProbeY1[index])
                                                || isBlocked(entities[index][2] + bodyProbeX2[index], entities[index][3] - step + bodyProbeY2[index]) || hitsSolid(entities[index][2] + frontProbeX1[index],
                                                entities[index][3] - step + bodyProbeY1[index], entities[index][2] + frontProbeX2[index], entities[index][3] - step + bodyProbeY2[index]))) {
                                            shouldTurn = true;
                                            break;
                                        }
                                    }
                                    if (shouldTurn) {
                                        avoidObstacle(index);
                                    } else {
                                        startWalking(index);
                                    }
                                }
                            }
                            break stateSwitch;
                        }
                        if (entities[index][16] == 3) {
                            if (((BaseCanvas) game).getEntityTimer(75 + index) >= 60) {
                                byte roll;
                                if ((roll = game.randomRange(1, 2)) == 1) {
                                    // For facing 3 the body is nudged 17 px in x before it attacks
                                    // or walks.
                                    entities[index][2] += 17;
                                    startAttack(index);
                                } else {
                                    boolean shouldTurn = false;
                                    for (int step = 0; step <= 24; step += game.tileBits >> 1) {
                                        if (isBlocked(entities[index][2] + step + bodyProbeX1[index], entities[index][3] + bodyProbeY1[index])
                                                || isBlocked(entities[index][2] + step + bodyProbeX2[index], entities[index][3] + bodyProbeY2[index]) || hitsSolid(entities[index][2] + step + bodyProbeX1[index],
                                                entities[index][3] + bodyProbeY1[index], entities[index][2] + step + bodyProbeX2[index], entities[index][3] + bodyProbeY2[index])) {
                                            shouldTurn = true;
                                            break;
                                        }
                                    }
                                    if (shouldTurn) {
                                        avoidObstacle(index);
                                    } else {
                                        entities[index][2] += 17;
                                        startWalking(index);
                                    }
                                }
                            }
                            break stateSwitch;
                        }
                        if (entities[index][16] == 1 && ((BaseCanvas) game).getEntityTimer(75 + index) >= 60) {
                            byte roll;
                            if ((roll = game.randomRange(1, 2)) == 1) {
                                startAttack(index);
                            } else {
                                boolean shouldTurn = false;
                                for (int step = 0; step <= 24; step += game.tileBits >> 1) {
                                    if (isBlocked(entities[index][2] - step, entities[index][3] + bodyProbeY1[index]) || isBlocked(entities[index][2] - step, entities[index][3] + bodyProbeY2[index])
                                            || hitsSolid(entities[index][2] - step, entities[index][3] + bodyProbeY1[index], entities[index][2] - step, entities[index][3] + bodyProbeY2[index])) {
                                        shouldTurn = true;
                                        break;
                                    }
                                }
                                if (shouldTurn) {
                                    avoidObstacle(index);
                                } else {
                                    startWalking(index);
                                }
                            }
                        }
                        break stateSwitch;
                    case 12:
                    case 13:
                        updateStates12And13(index);
                        break stateSwitch;
                    case 14:
                    case 15:
                        updateStates14And15(index);
                        break stateSwitch;
                    case 16:
                    case 17:
                        updateStates16And17(index);
                        break stateSwitch;
                    case 18:
                    case 19:
                        updateStates18And19(index);
                        break stateSwitch;
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        updateStates20To23(index);
                        break stateSwitch;
                    case 24:
                        {
                            boolean shouldTurn = false;
                            int probeX1 = 0;
                            int probeY1 = 0;
                            int probeX2 = 0;
                            int probeY2 = 0;
                            // Facing-dependent probe segment: 37 px wide or 25 px tall at the
                            // enemy's near edge.
                            if (entities[index][16] == 0) {
                                probeX1 = 0;
                                probeY1 = 0;
                                probeX2 = 37;
                                probeY2 = 0;
                            } else if (entities[index][16] == 1) {
                                probeX1 = 0;
                                probeY1 = 0;
                                probeX2 = 0;
                                probeY2 = -25;
                            } else if (entities[index][16] == 2) {
                                probeX1 = 0;
                                probeY1 = -25;
                                probeX2 = 37;
                                probeY2 = -25;
                            } else if (entities[index][16] == 3) {
                                probeX1 = 37;
                                probeY1 = 0;
                                probeX2 = 37;
                                probeY2 = -25;
                            }
                            if (isBlocked(entities[index][2] + probeX1, entities[index][3] + probeY1) || isBlocked(entities[index][2] + probeX2, entities[index][3] + probeY2)
                                    || hitsSolid(entities[index][2] + probeX1, entities[index][3] + probeY1, entities[index][2] + probeX2, entities[index][3] + probeY2)) {
                                shouldTurn = true;
                            }
                            if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                                // Kinds 1 and 7 throw once, on animation frame 2. [1] = 1 blocks a
                                // repeat throw within the same animation.
                                if ((entities[index][0] == 1 || entities[index][0] == 7) && ((BaseCanvas) game).getEntityState(75 + index) == 2 && entities[index][1] == 0) {
                                    game.spawnProjectile(19, entities[index][2] + OffsetTable.throwOffsets[entities[index][16]][0], entities[index][3] + OffsetTable.throwOffsets[entities[index][16]][1], 2, index);
                                    entities[index][1] = 1;
                                }
                                if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                                    // A blocked facing pushes the body 8 px back before it
                                    // re-plans.
                                    if (shouldTurn) {
                                        switch (entities[index][16]) {
                                            case 0:
                                                entities[index][3] -= 8;
                                                break;
                                            case 1:
                                                entities[index][2] += 8;
                                                break;
                                            case 2:
                                                entities[index][3] += 8;
                                                break;
                                            case 3:
                                                entities[index][2] -= 8;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    entities[index][1] = 1;
                                    byte roll;
                                    // A roll of 1 or 2 turns away; 0 or 3 returns to patrol, so
                                    // each is an even chance.
                                    if ((roll = game.randomRange(0, 3)) != 0 && roll != 3) {
                                        avoidObstacle(index);
                                    } else {
                                        entities[index][10] = 0;
                                        returnToPatrol(index);
                                    }
                                }
                                break stateSwitch;
                            }
                            resetToIdle(index);
                            break stateSwitch;
                        }
                    case 26:
                        {
                            boolean shouldTurn = false;
                            currentFrame[index] = ((BaseCanvas) game).getEntityState(75 + index);
                            // lastFrame is only updated here on frame 2 for kinds 1 and 7.
                            if ((entities[index][0] == 1 || entities[index][0] == 7) && currentFrame[index] == 2 && currentFrame[index] != lastFrame[index]) {
                                lastFrame[index] = currentFrame[index];
                            }
                            int probeX1 = 0;
                            int probeY1 = 0;
                            int probeX2 = 0;
                            int probeY2 = 0;
                            if (entities[index][16] == 0) {
                                probeX1 = 0;
                                probeY1 = 0;
                                probeX2 = 37;
                                probeY2 = 0;
                            } else if (entities[index][16] == 1) {
                                probeX1 = 0;
                                probeY1 = 0;
                                probeX2 = 0;
                                probeY2 = -25;
                            } else if (entities[index][16] == 2) {
                                probeX1 = 0;
                                probeY1 = -25;
                                probeX2 = 37;
                                probeY2 = -25;
                            } else if (entities[index][16] == 3) {
                                probeX1 = 37;
                                probeY1 = 0;
                                probeX2 = 37;
                                probeY2 = -25;
                            }
                            if (isBlocked(entities[index][2] + probeX1, entities[index][3] + probeY1) || isBlocked(entities[index][2] + probeX2, entities[index][3] + probeY2)
                                    || hitsSolid(entities[index][2] + probeX1, entities[index][3] + probeY1, entities[index][2] + probeX2, entities[index][3] + probeY2)) {
                                // Blocked: push back 8 px and return to patrol at once. The
                                // end-of-animation block below can push back another 8.
                                switch (entities[index][16]) {
                                    case 0:
                                        entities[index][3] -= 8;
                                        break;
                                    case 1:
                                        entities[index][2] += 8;
                                        break;
                                    case 2:
                                        entities[index][3] += 8;
                                        break;
                                    case 3:
                                        entities[index][2] -= 8;
                                        break;
                                    default:
                                        break;
                                }
                                returnToPatrol(index);
                                entities[index][10] = 0;
                                shouldTurn = true;
                            }
                            short[] pose = new short[5];
                            ((BaseCanvas) game).readEntityBox(pose, 75 + index, 0);
                            pose[0] += entities[index][2];
                            pose[1] += entities[index][3];
                            if (game.facing2 == 1) {
                                if (pose[2] > 0 && pose[3] > 0
                                        && BaseCanvas.rectOverlap(pose[0], pose[1], pose[2], pose[3], (game.playerX >> 8) - 16, (game.playerY >> 8) - 50, 35, 30)
                                        && game.state != 3 && game.state != 4 && !game.facingRight) {
                                    // This attack deals 10 damage instead of 15, using the same
                                    // player box and state filters.
                                    game.damagePlayer(10, index);
                                }
                            } else if (pose[2] > 0 && pose[3] > 0
                                    && BaseCanvas.rectOverlap(pose[0], pose[1], pose[2], pose[3], (game.playerX >> 8) - 16, (game.playerY >> 8) - 50, 35, 30)
                                    && game.state != 3 && game.state != 4 && !game.facingRight) {
                                game.damagePlayer(10, index);
                            }
                            if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                                if (shouldTurn) {
                                    switch (entities[index][16]) {
                                        case 0:
                                            entities[index][3] -= 8;
                                            break;
                                        case 1:
                                            entities[index][2] += 8;
                                            break;
                                        case 2:
                                            entities[index][3] += 8;
                                            break;
                                        case 3:
                                            entities[index][2] -= 8;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                returnToPatrol(index);
                                entities[index][10] = 0;
                            }
                            break stateSwitch;
                        }
                    case 27:
                        {
                            // [23] == 99 skips everything else: the enemy is re-entered into state
                            // 27 with frame 36 + facing.
                            if (entities[index][23] != 99) {
                                if (game.stage == 1) {
                                    // Stage 1 with [36] negative replays state 27 each time the
                                    // animation ends. The state filters after [36] re-read [4],
                                    // which is 27 in this case.
                                    if (entities[index][36] < 0 && entities[index][4] != 8 && entities[index][4] != 0 && entities[index][4] != 32) {
                                        if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                                            setState(index, 27);
                                            int frame = 36 + entities[index][16] + frameOffset();
                                            ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), frame);
                                        }
                                        break stateSwitch;
                                    }
                                    if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                                        // This plain break leaves only the switch, so resetToIdle
                                        // runs after it.
                                        break;
                                    }
                                    break stateSwitch;
                                }
                                if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                                    if (entities[index][11] == 7) {
                                        if (scriptedMode == 0) {
                                            entities[index][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8, entities[index][2], entities[index][3], 1);
                                            if (entities[index][6] <= 135 && entities[index][6] > 45) {
                                                entities[index][16] = 0;
                                            } else if (entities[index][6] > 135 && entities[index][6] <= 225) {
                                                entities[index][16] = 3;
                                            } else if (entities[index][6] > 225 && entities[index][6] <= 315) {
                                                entities[index][16] = 2;
                                            } else if (entities[index][6] > 315 && entities[index][6] <= 360 || entities[index][6] > 0 && entities[index][6] <= 45) {
                                                entities[index][16] = 1;
                                            }
                                            setState(index, 28);
                                            entities[index][24] = (short) ((game.playerX >> 8) - entities[index][2] + entities[index][2]);
                                            entities[index][25] = (short) ((game.playerY >> 8) - entities[index][3] + entities[index][3]);
                                            entities[index][1] = 0;
                                        } else if (entities[index][12] == -11 && Math.abs(entities[index][10]) < walkDistance) {
                                            entities[index][4] = 36;
                                            entities[index][16] = 0;
                                            ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), 16 + frameOffset() + entities[index][16]);
                                        } else if (entities[index][12] == -11 && Math.abs(entities[index][10]) >= walkDistance) {
                                            entities[index][12] = -12;
                                            entities[index][16] = 3;
                                            entities[index][4] = 36;
                                            ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), 16 + frameOffset() + entities[index][16]);
                                            entities[index][10] = 0;
                                        } else if (entities[index][12] == -12) {
                                            entities[index][4] = 36;
                                            entities[index][16] = 3;
                                            ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), 16 + frameOffset() + entities[index][16]);
                                        }
                                    } else {
                                        resetToIdle(index);
                                    }
                                }
                                break stateSwitch;
                            }
                            setState(index, 27);
                            int frame = 36 + entities[index][16] + frameOffset();
                            ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), frame);
                            break stateSwitch;
                        }
                    case 28:
                        // Marker 7 shoots from the aim pose with frames 40+. Other enemies aim
                        // with frames 28+, and only within 232 px of the player's centre line.
                        if (entities[index][11] == 7) {
                            setState(index, 29);
                            entities[index][1] = 0;
                            anim = 40 + entities[index][16] + frameOffset();
                            ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), anim);
                            break stateSwitch;
                        }
                        if (distance(entities[index][2], entities[index][3], game.centerX, game.playerY >> 8) <= 232L) {
                            setState(index, 29);
                            entities[index][1] = 0;
                            anim = 28 + entities[index][16] + frameOffset();
                            ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), anim);
                        }
                        break stateSwitch;
                    case 29:
                        {
                            boolean shouldTurn = false;
                            // Fire once on the shooting frame of the animation
                            if (entities[index][1] == 0) {
                                // The shot leaves 25 px out from the muzzle offset along the aim
                                // angle. It fires when the animation reaches frame 7 (frame 3 for
                                // marker 7), and [1] allows one shot per aim.
                                entities[index][6] = (short) GameScreen.angleBetween(game.playerX >> 8, game.playerY >> 8, entities[index][2] + OffsetTable.shotOffsets[entities[index][16]][0],
                                        entities[index][3] + OffsetTable.shotOffsets[entities[index][16]][1], 1);
                                int shotX = entities[index][2] + OffsetTable.shotOffsets[entities[index][16]][0] + GameScreen.sinScaled(25, entities[index][6]);
                                int shotY = entities[index][3] + OffsetTable.shotOffsets[entities[index][16]][1] + GameScreen.cosScaled(25, entities[index][6]);
                                if (entities[index][11] != 7 && ((BaseCanvas) game).getEntityState(75 + index) == 7 || entities[index][11] == 7 && ((BaseCanvas) game).getEntityState(75 + index) == 3) {
                                    game.spawnProjectile(22, shotX, shotY, 2, index);
                                    entities[index][1] = 1;
                                }
                            }
                            int probeX1 = 0;
                            int probeY1 = 0;
                            int probeX2 = 0;
                            int probeY2 = 0;
                            if (entities[index][16] == 0) {
                                probeX1 = 0;
                                probeY1 = 0;
                                probeX2 = 35;
                                probeY2 = 0;
                            } else if (entities[index][16] == 1) {
                                probeX1 = 0;
                                probeY1 = 0;
                                probeX2 = 0;
                                probeY2 = -20;
                            } else if (entities[index][16] == 2) {
                                probeX1 = 0;
                                probeY1 = -20;
                                probeX2 = 35;
                                probeY2 = -20;
                            } else if (entities[index][16] == 3) {
                                probeX1 = 35;
                                probeY1 = 0;
                                probeX2 = 35;
                                probeY2 = -20;
                            }
                            if (isBlocked(entities[index][2] + probeX1, entities[index][3] + probeY1) || isBlocked(entities[index][2] + probeX2, entities[index][3] + probeY2)
                                    || hitsSolid(entities[index][2] + probeX1, entities[index][3] + probeY1, entities[index][2] + probeX2, entities[index][3] + probeY2)) {
                                shouldTurn = true;
                            }
                            if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                                // Marker 7 re-aims while it can shoot. Otherwise it drops back to
                                // state 2 facing 0.
                                if (entities[index][11] == 7) {
                                    if (canShoot(index)) {
                                        entities[index][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8, entities[index][2], entities[index][3], 1);
                                        if (entities[index][6] <= 135 && entities[index][6] > 45) {
                                            entities[index][16] = 0;
                                        } else if (entities[index][6] > 135 && entities[index][6] <= 225) {
                                            entities[index][16] = 3;
                                        } else if (entities[index][6] > 225 && entities[index][6] <= 315) {
                                            entities[index][16] = 2;
                                        } else if (entities[index][6] > 315 && entities[index][6] <= 360 || entities[index][6] > 0 && entities[index][6] <= 45) {
                                            entities[index][16] = 1;
                                        }
                                        setState(index, 28);
                                        entities[index][24] = (short) ((game.playerX >> 8) - entities[index][2] + entities[index][2]);
                                        entities[index][25] = (short) ((game.playerY >> 8) - entities[index][3] + entities[index][3]);
                                        entities[index][1] = 0;
                                    } else {
                                        setState(index, 2);
                                        entities[index][16] = 0;
                                        ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), 0 + entities[index][16] + frameOffset());
                                    }
                                } else {
                                    if (shouldTurn) {
                                        switch (entities[index][16]) {
                                            case 0:
                                                entities[index][3] -= 8;
                                                break;
                                            case 1:
                                                entities[index][2] += 8;
                                                break;
                                            case 2:
                                                entities[index][3] += 8;
                                                break;
                                            case 3:
                                                entities[index][2] -= 8;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    entities[index][10] = 0;
                                    returnToPatrol(index);
                                }
                            }
                            break stateSwitch;
                        }
                    case 30:
                        // State 30 drags a linked object by this tick's delta, scaled to 8.8 fixed
                        // point by << 8.
                        game.linkedObjects[entities[index][1]][2] += ((BaseCanvas) game).getDeltaX(0) << 8;
                        game.linkedObjects[entities[index][1]][3] += ((BaseCanvas) game).getDeltaY(0) << 8;
                        // [5] counts down on even values of lastFrame, which cycles 0 to 15, so
                        // about once every two ticks.
                        if (lastFrame[index] % 2 == 0 && entities[index][5] > 0) {
                            entities[index][5]--;
                        }
                        lastFrame[index]++;
                        if (lastFrame[index] > 15) {
                            lastFrame[index] = 0;
                        }
                        if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index)) {
                            if (entities[index][5] > 0) {
                                // While [5] is still positive, this plain break leaves only the
                                // switch, so resetToIdle runs.
                                break;
                            }
                            setState(index, 0);
                            int frame = 20 + entities[index][16] + frameOffset();
                            ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), frame);
                            entities[index][1] = 0;
                        }
                        break stateSwitch;
                    case 36:
                        // Scripted walk step: dy is 0 in this state, so [10] grows by 2 per tick.
                        // At 96 (48 ticks) the escort, kind 14, is set to state 32.
                        entities[index][10] += dy + 2;
                        if (entities[index][10] >= 96) {
                            setState(indexOfEntity(14), 32);
                        }
                        break stateSwitch;
                    case 37:
                        // State 37 applies only to marker 7 and only once its animation has
                        // finished. It uses the same aim or scripted-walk choice as state 8.
                        if (((BaseCanvas) game).getEntityTimer(75 + index) >= getAnimationTime(index) && entities[index][11] == 7) {
                            if (scriptedMode == 0) {
                                entities[index][6] = (short) GameScreen.angleBetween((game.playerX >> 8) - 16, game.playerY >> 8, entities[index][2], entities[index][3], 1);
                                if (entities[index][6] <= 135 && entities[index][6] > 45) {
                                    entities[index][16] = 0;
                                } else if (entities[index][6] > 135 && entities[index][6] <= 225) {
                                    entities[index][16] = 3;
                                } else if (entities[index][6] > 225 && entities[index][6] <= 315) {
                                    entities[index][16] = 2;
                                } else if (entities[index][6] > 315 && entities[index][6] <= 360 || entities[index][6] > 0 && entities[index][6] <= 45) {
                                    entities[index][16] = 1;
                                }
                                setState(index, 28);
                                entities[index][24] = (short) ((game.playerX >> 8) - entities[index][2] + entities[index][2]);
                                entities[index][25] = (short) ((game.playerY >> 8) - entities[index][3] + entities[index][3]);
                                entities[index][1] = 0;
                            } else if (entities[index][12] == -11 && Math.abs(entities[index][10]) < walkDistance) {
                                entities[index][4] = 36;
                                entities[index][16] = 0;
                                ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), 16 + frameOffset() + entities[index][16]);
                            } else if (entities[index][12] == -11 && Math.abs(entities[index][10]) >= walkDistance) {
                                entities[index][12] = -12;
                                entities[index][16] = 3;
                                entities[index][4] = 36;
                                ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), 16 + frameOffset() + entities[index][16]);
                                entities[index][10] = 0;
                            } else if (entities[index][12] == -12) {
                                entities[index][4] = 36;
                                entities[index][16] = 3;
                                ((BaseCanvas) game).setEntitySprite(75 + index, spriteId(index), 16 + frameOffset() + entities[index][16]);
                            }
                        }
                        break stateSwitch;
                    default:
                        break stateSwitch;
                }
                resetToIdle(index);
            }
            // Undo this step's shift when the enemy ends up inside a wall
            if ((entities[index][4] == 4 || entities[index][4] == 7 || entities[index][4] == 6 || entities[index][4] == 9) && (isBlocked(entities[index][2] + frontProbeX1[index], entities[index][3] + frontProbeY1[index])
                    || isBlocked(entities[index][2] + frontProbeX2[index], entities[index][3] + frontProbeY2[index])
                    || hitsSolid(entities[index][2] + frontProbeX1[index], entities[index][3] + frontProbeY1[index], entities[index][2] + frontProbeX2[index], entities[index][3] + frontProbeY2[index]))) {
                entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
            }
            if ((entities[index][4] == 20 || entities[index][4] == 21 || entities[index][4] == 22 || entities[index][4] == 23) && (isBlocked(entities[index][2] + bodyProbeX1[index], entities[index][3] + bodyProbeY1[index])
                    || isBlocked(entities[index][2] + bodyProbeX2[index], entities[index][3] + bodyProbeY2[index])
                    || hitsSolid(entities[index][2] + bodyProbeX1[index], entities[index][3] + bodyProbeY1[index], entities[index][2] + bodyProbeX2[index], entities[index][3] + bodyProbeY2[index]))) {
                entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
            }
            if (entities[index][4] >= 12 && entities[index][4] <= 19 && (isBlocked(entities[index][2] + bodyProbeX1[index], entities[index][3] + bodyProbeY1[index])
                    || isBlocked(entities[index][2] + bodyProbeX2[index], entities[index][3] + bodyProbeY2[index])
                    || hitsSolid(entities[index][2] + bodyProbeX1[index], entities[index][3] + bodyProbeY1[index], entities[index][2] + bodyProbeX2[index], entities[index][3] + bodyProbeY2[index]))) {
                entities[index][2] -= ((BaseCanvas) game).getDeltaX(0);
                entities[index][3] -= ((BaseCanvas) game).getDeltaY(0);
            }
            // State 32 is removed and is never drawn.
            if (entities[index][4] == 32) {
                return;
            }
            if (entities[index][4] == 0) {
                // Far from the player: count up, draw on even ticks only, then switch to state 32
                if (entities[index][7] == -1 && entities[index][8] == -1 && entities[index][9] == -1 && distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) >= 228L) {
                    entities[index][1]++;
                    // After 21 ticks far away the body is removed. Until then it is drawn on even
                    // counts only, giving a blink.
                    if (entities[index][1] > 20) {
                        setState(index, 32);
                        return;
                    }
                    if (entities[index][1] % 2 == 0) {
                        if (entities[index][0] == 0) {
                            // The draw layer depends on kind: 0 uses 4, 8 uses 6, and 1 to 7 use
                            // 5. Any other kind is not drawn.
                            game.drawEntity(entities[index][2], entities[index][3], 4, 75 + index, 0, 0, 1);
                            return;
                        }
                        if (entities[index][0] == 8) {
                            game.drawEntity(entities[index][2], entities[index][3], 6, 75 + index, 0, 0, 1);
                            return;
                        }
                        if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                            game.drawEntity(entities[index][2], entities[index][3], 5, 75 + index, 0, 0, 1);
                            return;
                        }
                    }
                } else {
                    if (entities[index][0] == 0) {
                        game.drawCorpse(entities[index][2], entities[index][3], 4, 75 + index, 0, 0, 1);
                        return;
                    }
                    if (entities[index][0] == 8) {
                        game.drawCorpse(entities[index][2], entities[index][3], 6, 75 + index, 0, 0, 1);
                        return;
                    }
                    if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                        game.drawCorpse(entities[index][2], entities[index][3], 5, 75 + index, 0, 0, 1);
                        return;
                    }
                }
            } else {
                if (entities[index][0] == 0) {
                    game.drawEntity(entities[index][2], entities[index][3], 4, 75 + index, 0, 0, 1);
                    return;
                }
                if (entities[index][0] == 8) {
                    game.drawEntity(entities[index][2], entities[index][3], 6, 75 + index, 0, 0, 1);
                    return;
                }
                if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                    game.drawEntity(entities[index][2], entities[index][3], 5, 75 + index, 0, 0, 1);
                }
            }
            return;
        }
    }
}
