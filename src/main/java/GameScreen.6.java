// Game play
public final class GameScreen extends BaseCanvas implements ProbabilityTable, Updatable, SpriteData, OffsetTable, ThresholdTable, Updatable2 {

    /**
     * Reinitialize attribute values.
     */
    private void resetState() {
        this.hurt = false;
        this.stunned = false;
        this.charged = false;
        this.time = 0;
        this.elapsed = 0;
        this.startTime = 0L;
        this.pendingAction = -1;
        this.actionPhase = 0;
        this.attackTimer = 0;
        this.noFire = false;
        this.idleCount2 = 0;
        this.hitCount = 0;
        this.direction = -1;
        clearTarget();
        this.animFrame3 = 0;
        this.facingRight = false;
        this.climbState = 0;
        this.cooldown = 0;
        this.lastTile = -1;
        this.doorState = 0;
        this.gridW = -1;
        this.gridH = -1;
        this.wasHit = false;
        this.lastTargetSlot = -1;
    }

    private void resetTargetState() {
        targetX = 0;
        targetY = 0;
        carrying = false;
        isAdjacent = false;
        lastTarget2 = 0;
        scanIdx = 0;
        currentTargetId = -1;
    }

    private void clearTarget() {
        this.carrying = false;
        this.isAdjacent = false;
        this.scanIdx = 0;
    }

    /**
     * Cycle through viable targets.
     * @see #isValidEnemyTarget(int)
     * @see #isValidItemTarget(int)
     * @see #isValidTileTarget(int)
     */
    private void updateTarget() {
        if (this.health <= 0) {
            return;
        }
        boolean tab = false;
        // Targeting runs when nothing is held in states 0, 6 or 13. It also runs while holding a
        // target if the cycle key 11 is held, the target is a tile (isAdjacent) or an item
        // (hasTarget2).
        if ((!this.carrying && (this.state == 0 || this.state == 6 || this.state == 13)) || (this.carrying && isKeyHeld(11)) || (this.carrying && this.isAdjacent) || (this.carrying && this.hasTarget2)) {
            tab = true;
        }
        if (tab && this.state != 5 && this.currentAnim != -1 && (this.entityCount >= 1 || this.enemyCount >= 1)) {
            computeViewBounds();
            // An item target stays locked while it remains valid, and only its position is
            // refreshed. Once it stops being valid, the search falls through to enemies or tiles.
            if (this.hasTarget2) {
                if (isValidItemTarget(this.currentTargetId)) {
                    this.targetX = this.itemTable[this.currentTargetId][2] >> 8;
                    this.targetY = this.itemTable[this.currentTargetId][3] >> 8;
                    return;
                }
                clearTarget();
                this.hasTarget2 = false;
            } else if (this.currentAnim == 2 && this.state != 6 && this.state != 13 && this.state != 14) {
                // Items in the queue take priority over enemies when animation 2 is active. The
                // first valid one wins and ends the update.
                if (this.queueCount > 0) {
                    clearTarget();
                }
                this.hasTarget2 = false;
                boolean found = false;
                for (byte i = 0; i < this.queueCount; i++) {
                    byte id = this.queue[i];
                    if (isValidItemTarget(id)) {
                        this.hasTarget2 = true;
                        this.currentTargetId = id;
                        this.targetX = this.itemTable[id][2] >> 8;
                        this.targetY = this.itemTable[id][3] >> 8;
                        this.carrying = true;
                        return;
                    }
                }
            }
            if (this.currentAnim == 2 && this.state != 5 && this.state != 6 && this.state != 13 && this.state != 14) {
                if (!this.carrying) {
                    for (byte i2 = 0; i2 < this.enemyCount; i2++) {
                        if (isValidEnemyTarget(this.enemyIds[i2])) {
                            this.scanIdx = i2;
                            break;
                        }
                        // Each enemy skipped on the way to the first viable one is set to -1 in
                        // enemyIds. This makes the cycling loop below pass over it quickly.
                        this.enemyIds[i2] = -1; // block unviable enemies from later searches
                    }
                }
                // The test uses > and not >=, so scanIdx may equal enemyCount and then read one
                // slot past the live enemies.
                if (this.scanIdx > this.enemyCount) {
                    this.scanIdx = 0;
                }
                // Key 11 advances to the next viable enemy, wrapping to 0. The while loop only
                // ends when some enemy validates, so if none are valid it never returns.
                if (this.carrying && isKeyHeld(11)) {
                    onTargetCycle();
                    if (++this.scanIdx >= this.enemyCount) {
                        this.scanIdx = 0;
                    }
                    while (!isValidEnemyTarget(this.enemyIds[this.scanIdx])) {
                        this.enemyIds[this.scanIdx] = -1;
                        if (++this.scanIdx >= this.enemyCount) {
                            this.scanIdx = 0;
                        }
                    }
                }
                // Enemy targets use the raw entries position. Tile targets, by contrast, are aimed
                // at the sprite's centre.
                this.lastTarget2 = this.enemyIds[this.scanIdx];
                if (this.enemyCount > 0 && this.lastTarget2 > -1) {
                    this.currentTargetId = this.lastTarget2;
                    this.targetX = this.entries[this.lastTarget2][0];
                    this.targetY = this.entries[this.lastTarget2][1];
                    this.carrying = true;
                    return;
                }
            } else if (this.currentAnim != 3) {
                // If the tracked tile slot no longer holds the same entity id, the array was
                // rebuilt, so the lock is dropped.
                if (this.forcedTarget == -1 && this.carrying && this.scanIdx < this.entityCount && this.entityIds[this.scanIdx] != this.lastTarget2) {
                    this.carrying = false;
                    this.isAdjacent = false;
                }
                if (this.forcedTarget == -1 && this.carrying && this.isAdjacent && (this.level.entities[this.lastTarget2][4] == 0 || this.level.entities[this.lastTarget2][4] == 0 || this.level.entities[this.lastTarget2][4] == 32 || !isValidTileTarget(this.lastTarget2))) {
                    clearTarget();
                }
                if (this.forcedTarget == -1 && !this.carrying) { // select first viable entity in array
                    for (byte i3 = 0; i3 < this.entityCount; i3++) {
                        if (isValidTileTarget(this.entityIds[i3])) {
                            this.scanIdx = i3;
                            break;
                        }
                        this.entityIds[i3] = -1; // block unviable entities from later searches
                    }
                }
                if (this.scanIdx > this.entityCount) {
                    this.scanIdx = 0;
                }
                if (this.forcedTarget == -1 && this.carrying && this.isAdjacent && isKeyHeld(11)) {
                    onTargetCycle();
                    if (++this.scanIdx >= this.entityCount) {
                        this.scanIdx = 0;
                    }
                    while (!isValidTileTarget(this.entityIds[this.scanIdx])) {
                        this.entityIds[this.scanIdx] = -1;
                        if (++this.scanIdx >= this.entityCount) {
                            this.scanIdx = 0;
                        }
                    }
                }
                this.lastTarget2 = this.entityIds[this.scanIdx];
                // A forcedTarget overrides any tile chosen by the scan, but it still needs
                // entityCount > 0 for the target to be set.
                if (this.forcedTarget != -1) {
                    this.lastTarget2 = (short) this.forcedTarget;
                }
                if (this.entityCount > 0 && this.lastTarget2 > -1) {
                    int[] dim = new int[4]; // {x, y, width, height}
                    getFrameBounds(this.sprites[ProbabilityTable.segmentBits[this.level.entities[this.lastTarget2][0]]], 75 + this.lastTarget2, this.level.entities[this.lastTarget2][2], this.level.entities[this.lastTarget2][3], 0, dim);
                    this.targetX = this.level.entities[this.lastTarget2][2] + (dim[2] >> 1);
                    this.targetY = this.level.entities[this.lastTarget2][3] - ((dim[3] >> 1) + 5);
                    this.carrying = true;
                    this.isAdjacent = true;
                }
            }
        }
    }

    /**
     * Check if an enemy is a viable target.
     * @param id    entity id
     * @return true  if target is available
     */
    private boolean isValidEnemyTarget(int id) {
        // The attack point is the player's feet shifted by the per-animation corner offset. This
        // offset is applied only when the facing's direction is 0 or 1; for 2 and 3 the plain
        // player y is used. The same rule is repeated in the other target checks.
        int tempFrame = SpriteData.frameBounds[this.facing2][2];
        int attackY = this.playerY >> 8;
        if (tempFrame == 1 || tempFrame == 0) {
            attackY += SpriteData.frameCorners[tempFrame][(this.currentAnim * 2) + 1];
        }
        // An enemy is rejected when its id is -1, its field 2 is 1, its field 4 is 26, or the
        // 20x20 box above its position is outside the view cone. The id check must stay first,
        // because entries[-1] would throw.
        if (id == -1 || this.entries[id][2] == 1 || this.entries[id][4] == 26 || !isAreaClear(this.entries[id][0], this.entries[id][1] - 20, 20, 20)) {
            return false;
        }
        // Both a blocked line from the enemy to the attack point and a findHit along it make the
        // enemy unviable. findHit is given 8.8 fixed-point values.
        if (castRay(this.entries[id][0], this.entries[id][1], this.playerX >> 8, attackY, 4, 0) || findHit(this.playerX, attackY << 8, this.entries[id][0] << 8, this.entries[id][1] << 8, -1, -1, -1, -1)) {
            return false;
        }
        return true;
    }

    /**
     * Check if an item is a viable target.
     * @param id    entity id
     * @return  true if target is available
     */
    private boolean isValidItemTarget(int id) {
        int tempFrame = SpriteData.frameBounds[this.facing2][2];
        int attackY = this.playerY >> 8;
        if (tempFrame == 1 || tempFrame == 0) {
            attackY += SpriteData.frameCorners[tempFrame][(this.currentAnim * 2) + 1];
        }
        // Item coordinates in itemTable are stored in 8.8 fixed point, so they are shifted down
        // for the view and ray tests but passed to findHit unshifted.
        if (id == -1 || !isAreaClear(this.itemTable[id][2] >> 8, this.itemTable[id][3] >> 8, 10, 10)) {
            return false;
        }
        if (castRay(this.itemTable[id][2] >> 8, this.itemTable[id][3] >> 8, this.playerX >> 8, attackY, 4, 0) || findHit(this.playerX, attackY << 8, this.itemTable[id][2], this.itemTable[id][3], -1, -1, -1, -1)) {
            return false;
        }
        return true;
    }

    /**
     * Check if object is a viable target.
     * @param id    entity id
     * @return  true if object is available
     */
    private boolean isValidTileTarget(int id) {
        boolean available = false;
        // On stage 2, entities whose field 17 is 14 are never targetable. This check reads
        // level.entities[id] before id is tested against -1, so callers must not pass -1 here.
        if (this.stage == 2 && this.level.entities[id][17] == 14) {
            return false;
        }
        int tempFrame = SpriteData.frameBounds[this.facing2][2];
        int attackY = this.playerY >> 8;
        if (tempFrame == 1 || tempFrame == 0) {
            attackY += SpriteData.frameCorners[tempFrame][(this.currentAnim * 2) + 1];
        }
        // The cheaper field checks come before isTileVisible and the ray cast, which build sprite
        // bounds and walk lines. Field 0 must be below 12 because it indexes segmentBits.
        if (id != -1 && this.level.entities[id][4] != 0 && this.level.entities[id][4] != 0 && this.level.entities[id][4] != 32 && this.level.entities[id][0] < 12 && isTileVisible(id)
                && !castRay(this.level.entities[id][2], this.level.entities[id][3], this.playerX >> 8, attackY, 4, 0) && this.level.entities[id][0] != 12 && !findHit(this.playerX, attackY << 8, this.level.entities[id][2] << 8, this.level.entities[id][3] << 8, -1, -14, -1, -1)) {
            available = true;
        }
        return available;
    }

    /**
     * Check if object sprite is currently inside the player view bounds.
     * @see #computeViewBounds()
     * @param id    entity id
     * @return true  if object is in view
     */
    private boolean isTileVisible(int id) {
        int[] dim = new int[4];
        // The reference point is the sprite's horizontal centre and 5 pixels above its vertical
        // middle. updateTarget aims at this same point, so visibility and aim agree.
        getFrameBounds(this.sprites[ProbabilityTable.segmentBits[this.level.entities[id][0]]], 75 + id, this.level.entities[id][2], this.level.entities[id][3], 0, dim);
        int x = this.level.entities[id][2] + (dim[2] >> 1);
        int y = this.level.entities[id][3] - ((dim[3] >> 1) + 5);
        boolean insideR = isInsideRect(x, y, this.viewX, this.viewY, this.viewW, this.viewH);
        if (!insideR) {
            return false;
        }
        int tempFrame = SpriteData.frameBounds[this.facing2][2];
        int attackY = this.playerY >> 8;
        if (tempFrame == 1 || tempFrame == 0) {
            attackY += SpriteData.frameCorners[tempFrame][(this.currentAnim * 2) + 1];
        }
        // Angle a is measured to the sprite centre and b to the entity's base y. If either falls
        // inside an allowed sector, the tile counts as visible.
        int a = angleBetween(x, y, this.playerX >> 8, attackY, 1);
        int b = angleBetween(x, this.level.entities[id][3], this.playerX >> 8, attackY, 1);
        if ((a <= this.rangeMinA || a >= this.rangeMaxA) && !((a > this.rangeMinB && a < this.rangeMaxB) || ((b > this.rangeMinA && b < this.rangeMaxA) || (b > this.rangeMinB && b < this.rangeMaxB)))) {
            return false;
        }
        return true;
    }

    /**
     * Check if an area is inside the player view bounds and angle range.
     * @return true if the area is in view
     */
    private boolean isAreaClear(int x, int y, int w, int h) {
        // The whole w by h box must lie strictly inside the view rectangle, not just its corner.
        boolean insideR = x > this.viewX && x + w < this.viewX + this.viewW && y > this.viewY && y + h < this.viewY + this.viewH;
        if (!insideR) {
            return false;
        }
        int tempFrame = SpriteData.frameBounds[this.facing2][2];
        int attackY = this.playerY >> 8;
        if (tempFrame == 1 || tempFrame == 0) {
            attackY += SpriteData.frameCorners[tempFrame][(this.currentAnim * 2) + 1];
        }
        int a = angleBetween(x, y, this.playerX >> 8, attackY, 1);
        // Two sectors, A and B, are allowed so that the facing whose cone wraps past 0/360 degrees
        // can be described. Case 1 of computeViewBounds uses -1..46 together with 315..360 for
        // this.
        if ((a <= this.rangeMinA || a >= this.rangeMaxA) && (a <= this.rangeMinB || a >= this.rangeMaxB)) {
            return false;
        }
        return true;
    }

    /**
     * Line of sight from (x0,y0) to (x1,y1); stores the first hit in hitX/hitY.
     * @return true if the line is blocked according to mode
     */
    public final boolean castRay(int x0, int y0, int x1, int y1, int step, int mode) {
        int deltaX;
        int deltaY;
        // Positions are carried in 8.8 fixed point, so the ray can step in fractions of a pixel;
        // shifting back by 8 gives whole pixels. Example: x0 = 10 becomes 2560.
        int x0Copy = x0 << 8;
        int y0Copy = y0 << 8;
        int x1e8 = x1 << 8;
        int y1e8 = y1 << 8;
        int deltaYe8 = y1e8 - y0Copy;
        int deltaXe8 = x1e8 - x0Copy;
        // The longer axis steps by exactly `step` pixels and the shorter one by the matching
        // fraction. This keeps the loop from skipping cells on steep or shallow lines.
        if (Math.abs(deltaXe8) > Math.abs(deltaYe8)) {
            if (deltaXe8 < 0) {
                deltaX = -(step << 8);
            } else {
                deltaX = step << 8;
            }
            // With dx = 400, dy = 100 and step 4, deltaX = 1024 and deltaY = 100 * 1024 / 400 =
            // 256, so y advances one pixel for every four in x.
            deltaY = deltaYe8 == 0 ? 0 : (deltaYe8 * deltaX) / deltaXe8;
        } else {
            if (deltaYe8 < 0) {
                deltaY = -(step << 8);
            } else {
                deltaY = step << 8;
            }
            deltaX = deltaXe8 == 0 ? 0 : (deltaXe8 * deltaY) / deltaYe8;
        }
        /* Check for collisions along the line */
        while (!isInsideRect(x0Copy >> 8, y0Copy >> 8, (x1e8 >> 8) - 3, (y1e8 >> 8) - 3, 6, 6)
                && ((x0Copy != x1e8 && Math.abs(deltaXe8) > Math.abs(deltaYe8)) || (y0Copy != y1e8 && Math.abs(deltaXe8) <= Math.abs(deltaYe8)))) {
            x0Copy += deltaX;
            y0Copy += deltaY;
            // Mode 0 stops on this class's isBlocked, mode 1 on the level's isBlocked, and mode 2
            // on the first walkable point. Mode 3 stops on a tile equal to blockedValue or exitB.
            // Any other mode walks the whole line and returns false.
            if (mode == 0) {
                if (isBlocked(x0Copy >> 8, y0Copy >> 8)) {
                    // hitX and hitY are written only when the method returns true. After a false
                    // result they still hold an older hit.
                    this.hitX = x0Copy >> 8;
                    this.hitY = y0Copy >> 8;
                    return true;
                }
                continue;
            }
            if (mode == 1) {
                if (this.level.isBlocked(x0Copy >> 8, y0Copy >> 8)) {
                    this.hitX = x0Copy >> 8;
                    this.hitY = y0Copy >> 8;
                    return true;
                }
                continue;
            }
            if (mode == 2) {
                if (isWalkable(x0Copy >> 8, y0Copy >> 8)) {
                    this.hitX = x0Copy >> 8;
                    this.hitY = y0Copy >> 8;
                    return true;
                }
                continue;
            }
            int tile;
            if (mode == 3 && ((tile = getTileId(x0Copy >> 8, y0Copy >> 8)) == blockedValue || tile == exitB)) {
                this.hitX = x0Copy >> 8;
                this.hitY = y0Copy >> 8;
                return true;
            }
        }
        return false;
    }

    /**
     * Point-position vs. rect check
     * @return true if the point lies strictly inside the rect
     */
    private static boolean isInsideRect(int x, int y, int rx, int ry, int rw, int rh) {
        // The bounds are exclusive, so a point on any edge counts as outside.
        if (x > rx && x < rx + rw && y > ry && y < ry + rh) {
            return true;
        }
        return false;
    }

    /**
     * Determine the visible screen area and valid angle range.
     * @see #isTileVisible(int)
     * @see #isAreaClear(int, int, int, int)
     */
    private void computeViewBounds() {
        // All view and range fields are cleared first, so a facing value outside 0..3 leaves an
        // empty view. With an empty view, no target passes isAreaClear or isTileVisible. rangeMinB
        // and rangeMaxB are not cleared and keep their previous values.
        this.viewX = 0;
        this.viewY = 0;
        this.viewW = 0;
        this.viewH = 0;
        this.rangeMinA = 0;
        this.rangeMaxA = 0;
        int x = this.playerX >> 8;
        int y = this.playerY >> 8;
        switch (SpriteData.frameBounds[this.facing2][2]) {
            case 0:
                this.viewX = this.cameraX;
                this.viewY = this.cameraY;
                // The view is the part of the screen in front of the attack point. A screen of 127
                // by 115 pixels from the camera is assumed in every case.
                this.viewW = (x + SpriteData.frameCorners[SpriteData.frameBounds[this.facing2][2]][this.currentAnim * 2]) - this.cameraX;
                this.viewH = 115;
                this.rangeMinA = 164;
                this.rangeMaxA = 196;
                this.rangeMinB = 164;
                this.rangeMaxB = 196;
                // Difficulty 0 or animation 2 widens each cone from about ±16 to about ±46 degrees
                // around the facing direction. Example for case 0: 164..196 becomes 134..226
                // around 180.
                if (this.difficulty3 == 0 || this.currentAnim == 2) {
                    this.rangeMinA = 134;
                    this.rangeMaxA = 226;
                    this.rangeMinB = 134;
                    this.rangeMaxB = 226;
                    return;
                }
                return;
            case 1:
                this.viewX = x + SpriteData.frameCorners[SpriteData.frameBounds[this.facing2][2]][this.currentAnim * 2];
                this.viewY = this.cameraY;
                this.viewW = 127 - (this.viewX - this.cameraX);
                this.viewH = 115;
                this.rangeMinA = -1;
                this.rangeMaxA = 16;
                this.rangeMinB = 344;
                this.rangeMaxB = 360;
                if (this.difficulty3 == 0 || this.currentAnim == 2) {
                    this.rangeMinA = -1;
                    this.rangeMaxA = 46;
                    this.rangeMinB = 315;
                    this.rangeMaxB = 360;
                    return;
                }
                return;
            case 2:
                this.viewX = this.cameraX;
                this.viewY = y + SpriteData.frameCorners[SpriteData.frameBounds[this.facing2][2]][(this.currentAnim * 2) + 1];
                this.viewW = 127;
                this.viewH = 115 - (this.viewY - this.cameraY);
                this.rangeMinA = 254;
                this.rangeMaxA = 286;
                this.rangeMinB = 254;
                this.rangeMaxB = 286;
                if (this.difficulty3 == 0 || this.currentAnim == 2) {
                    this.rangeMinA = 224;
                    this.rangeMaxA = 316;
                    this.rangeMinB = 224;
                    this.rangeMaxB = 316;
                    return;
                }
                return;
            case 3:
                this.viewX = this.cameraX;
                this.viewY = this.cameraY;
                this.viewW = 127;
                this.viewH = (y + SpriteData.frameCorners[SpriteData.frameBounds[this.facing2][2]][(this.currentAnim * 2) + 1]) - this.cameraY;
                this.rangeMinA = 74;
                this.rangeMaxA = 105;
                this.rangeMinB = 74;
                this.rangeMaxB = 105;
                if (this.difficulty3 == 0 || this.currentAnim == 2) {
                    this.rangeMinA = 44;
                    this.rangeMaxA = 136;
                    this.rangeMinB = 44;
                    this.rangeMaxB = 136;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Move the current target one step toward the player's attack point, or onto it when close.
     */
    private void pushEnemy() {
        // Each call performs one step. countdown tells the caller how many more steps remain until
        // the target arrives.
        this.countdown = 0;
        this.pushX = 0;
        this.pushY = 0;
        short eX = this.entries[this.currentTargetId][0];
        short eY = this.entries[this.currentTargetId][1];
        long dxl = Math.abs((((this.playerX >> 8) + SpriteData.frameCorners[SpriteData.frameBounds[this.facing2][2]][this.currentAnim * 2]) - eX));
        long dyl = Math.abs(eY - ((this.playerY >> 8) + SpriteData.frameCorners[SpriteData.frameBounds[this.facing2][2]][(this.currentAnim * 2) + 1]));
        int distance = (int) isqrt((dxl * dxl) + (dyl * dyl));
        // The distance is divided into 60-pixel steps, minus one. Example: 150 px gives 150/60 - 1
        // = 1, so one step; anything under 120 px gives 0 or less and snaps the target onto the
        // attack point at once.
        int distance2 = (distance / 60) - 1;
        if (distance2 <= 0) {
            this.countdown = (byte) 0;
            this.entries[this.currentTargetId][0] = (short) ((this.playerX >> 8) + SpriteData.frameCorners[SpriteData.frameBounds[this.facing2][2]][this.currentAnim * 2]);
            this.entries[this.currentTargetId][1] = (short) ((this.playerY >> 8) + SpriteData.frameCorners[SpriteData.frameBounds[this.facing2][2]][(this.currentAnim * 2) + 1]);
            return;
        }
        int angle = angleBetween((this.playerX >> 8) + SpriteData.frameCorners[SpriteData.frameBounds[this.facing2][2]][this.currentAnim * 2], (this.playerY >> 8) + SpriteData.frameCorners[SpriteData.frameBounds[this.facing2][2]][(this.currentAnim * 2) + 1], this.entries[this.currentTargetId][0], this.entries[this.currentTargetId][1], 1);
        this.countdown = (byte) distance2;
        // 15360 is 60 << 8, so each push moves the target 60 pixels along the angle toward the
        // attack point. This matches the 60-pixel step count above.
        this.pushX = (short) (sinScaled(15360, angle) >> 8);
        this.pushY = (short) (cosScaled(15360, angle) >> 8);
        short[] entry = this.entries[this.currentTargetId];
        entry[0] = (short) (entry[0] + this.pushX);
        short[] entry2 = this.entries[this.currentTargetId];
        entry2[1] = (short) (entry2[1] + this.pushY);
    }

    /**
     * Add action to slot list.
     * @param actionType    action index
     * @param offX          x-offset
     * @param offY          y-offset
     * @param mode          0 = player facing, 1 = current target, 2 = from origin
     * @param targetIdx     target id
     */
    public final void performAction(int actionType, int offX, int offY, int mode, int targetIdx) {
        int tmpTargetIdx = targetIdx;
        int t = 0;
        int u = 0;
        int v = 0;
        int w = 0;
        short duration = 0;
        int frame = SpriteData.frameBounds[this.facing2][2];
        byte offsetX = 0;
        byte offsetY = 0;
        int fromX = 0;
        int fromY = 0;
        int target = this.lastTarget2;
        int direction = -1;
        // For action 3, the duration is taken from the current target's field 5, so
        // currentTargetId must be valid when this action is used.
        if (actionType == 3) {
            duration = this.entries[this.currentTargetId][5];
        }
        if (mode == 1) {
            // Mode 1 aborts when there is no last target. Actions 1 to 13 against a forced target
            // apply damage directly, without spawning a slot.
            if (target == -1) {
                return;
            }
            if (actionType >= 1 && actionType <= 13) {
                if (this.forcedTarget != -1) {
                    damageTarget(this.forcedTarget, actionType);
                    return;
                }
                direction = frame;
                fromX = this.playerX >> 8;
                fromY = this.playerY >> 8;
                v = this.targetX;
                w = this.targetY;
                offX += SpriteData.frameCorners[frame][this.currentAnim * 2];
                offY += SpriteData.frameCorners[frame][(this.currentAnim * 2) + 1];
                offsetX = SpriteData.frameCorners[frame][this.currentAnim * 2];
                offsetY = SpriteData.frameCorners[frame][(this.currentAnim * 2) + 1];
            }
        } else if (mode == 2) {
            v = this.originX;
            w = this.originY;
        }
        // For actions 1 and 2, the facing direction is passed as the target value instead of the
        // target id.
        if (actionType == 1 || actionType == 2) {
            target = frame;
        }
        int speedMagnitude = 25;
        if (actionType == 1) {
            speedMagnitude = 24;
        } else if (actionType == 22) {
            speedMagnitude = 2;
            actionType = 22;
        }
        int speed = 0;
        int angle;
        if (mode == 0) {
            angle = SpriteData.frameBounds[this.facing2][7];
            direction = frame;
            fromX = this.playerX >> 8;
            fromY = this.playerY >> 8;
            offX += SpriteData.frameCorners[frame][this.currentAnim * 2];
            offY += SpriteData.frameCorners[frame][(this.currentAnim * 2) + 1];
            offsetX = SpriteData.frameCorners[frame][this.currentAnim * 2];
            offsetY = SpriteData.frameCorners[frame][(this.currentAnim * 2) + 1];
        } else {
            // Angles are normalised into 0..359 with a single wrap. Inputs further out than one
            // turn are not fully normalised.
            angle = angleBetween(v, w, offX, offY, 1);
            if (angle < 0) {
                angle += 360;
            }
            if (angle > 359) {
                angle -= 360;
            }
            // For action 19 in mode 2, a diagonal angle (not within 15 degrees of an axis) is
            // snapped to one of the four axes. The snap follows the target entity's field 16.
            if (mode == 2 && actionType == 19 && ((angle < 75 && angle > 15) || ((angle > 105 && angle < 165) || ((angle > 195 && angle < 255) || (angle > 285 && angle < 345))))) {
                if (this.level.entities[targetIdx][16] == 0) {
                    angle = 90;
                } else if (this.level.entities[targetIdx][16] == 1) {
                    angle = 0;
                } else if (this.level.entities[targetIdx][16] == 2) {
                    angle = 270;
                } else if (this.level.entities[targetIdx][16] == 3) {
                    angle = 180;
                }
            }
        }
        // Positions and speeds go in as 8.8 fixed point. Example: speed 25 becomes 6400 before the
        // sin and cos scaling.
        fillSlot(actionType, angle, offX << 8, offY << 8, (short) (sinScaled(speedMagnitude << 8, angle)), (short) (cosScaled(speedMagnitude << 8, angle)), tmpTargetIdx, offsetX, offsetY, mode, target, duration, direction, fromX, fromY);
    }

    private void initPlayer() {
        this.blinkOn = false;
        this.invincible = false;
        this.frozen2 = false;
        this.attempts = 2;
        this.selectedItem = -1;
        this.currentTargetId = -1;
        clearTarget();
        this.delayTimer = -1;
        this.attackTimer = 0;
        this.autoDialog = true;
        Globals.set(null);
        this.blinkTimer = 0;
        this.idleCount2 = 0;
        this.levelMode = this.stage;
        this.activeUnit = -1;
        this.gameOver = false;
        this.transitioning = false;
        this.spawnFlag = 0;
        comboBonus = 0;
        comboTimer = 0;
        cycleCounter = 0;
        this.pendingScene = -1;
        this.dirty2 = false;
        this.level.changed = false;
        this.lastHit = -1;
        this.lastHitType = 0;
        this.bonusLevel = 0;
        comboCount = 0;
        markerColumn = -1;
        shardValue = -1;
        this.paused = false;
        this.suspended = false;
        this.frozen = false;
        this.tileStates = null;
        // A value of -1 marks an unset entry in tileStates, storyFlags, the markers column 0 and
        // eventQueue. Later code tests for -1; for example, storyFlags[0] == -1 triggers the
        // intro.
        this.tileStates = new byte[this.numTiles];
        for (int i = 0; i < this.numTiles; i++) {
            this.tileStates[i] = -1;
        }
        this.storyFlags = null;
        this.storyFlags = new byte[20];
        for (int j = 0; j < 20; j++) {
            this.storyFlags[j] = -1;
        }
        this.markers = null;
        this.markers = new int[10][3];
        for (int j2 = 0; j2 < 10; j2++) {
            this.markers[j2][0] = -1;
        }
        this.eventCount = 0;
        // Unlocks and the charge step survive a restart only after the game has been finished.
        if (!this.finished) {
            this.chargeStep = (byte) 0;
            for (byte k = 0; k < this.unlocked.length; k++) {
                this.unlocked[k] = false;
            }
        }
        resetOutput();
        resetPlayer();
        this.facingRight = false;
        this.climbState = 0;
        this.homeX = (short) SpriteData.frameBounds[this.facing2][4];
        this.homeY = (short) SpriteData.frameBounds[this.facing2][5];
        this.curSpeedX = this.homeX;
        this.curSpeedY = this.homeY;
        this.cooldown = -1;
        this.animFrame3 = (byte) 0;
        this.animTick = (byte) 0;
        this.animIndex = (byte) 0;
        this.active = true;
        if (this.stage == 1) {
            this.canSave = true;
            this.cameraMode = (byte) 0;
            this.autoDialog = true;
            // On stage 1, automatic dialog stays on only when a save is being resumed.
            if (!this.pending) {
                this.autoDialog = false;
            }
            this.frameIndex = (byte) 0;
            this.limitX = this.frameInfo[this.frameIndex][0];
            this.limitY = this.frameInfo[this.frameIndex][1];
            this.direction = (byte) this.frameInfo[this.frameIndex][2];
        }
        this.idleTimer = 0;
        this.idleCount = 0;
        this.fleeCount = (byte) 0;
        this.jumpTimer = (byte) 0;
        this.entityCount = (byte) 0;
        this.enemyCount = (byte) 0;
        this.paused = false;
        resetSlots();
        enableInput();
        resetEffects();
        this.eventQueue = null;
        this.eventQueue = new int[10];
        for (int i2 = 0; i2 < 10; i2++) {
            this.eventQueue[i2] = -1;
        }
        // Resuming loads the save slot first. The cursor slot, portal frame and start position all
        // read entries filled in by that load.
        if (this.pending) {
            transferState((byte) 0, this.saveSlot);
            this.animIndex = this.checkpoint;
            if (this.cursorSlot == -1) {
                if (this.stage == 2) {
                    this.cursorSlot = (short) 5;
                } else {
                    this.cursorSlot = (short) 0;
                }
            }
            this.frameIndex = (byte) this.entries[this.cursorSlot][6];
            // A frame index beyond maxPortals has no limits in frameInfo, so direction is set to
            // -1 instead.
            if (this.frameIndex < this.maxPortals) {
                this.limitX = this.frameInfo[this.frameIndex][0];
                this.limitY = this.frameInfo[this.frameIndex][1];
                this.direction = (byte) this.frameInfo[this.frameIndex][2];
            } else {
                this.direction = (byte) -1;
            }
            setupStart();
            updateState2();
            if (this.stage == 1) {
                if (this.storyFlags[0] == -1) { // intro
                    this.paused = false;
                    disableInput();
                    setTarget(4, 0);
                    setTarget(4, 1);
                } else if (this.paused && (this.dialogArg == 0 || this.dialogArg == 1)) {
                    disableInput();
                }
            }
        } else {
            this.dirY = (byte) -1;
            this.lastDir = (byte) -1;
            if (this.stage == 1) {
                disableInput();
            }
        }
        initUnits();
        this.unitsDirty = false;
        updateSpeeds();
        this.pending = false;
        // A pending password code is applied after all state is reset, so it overrides the
        // defaults. It is cleared so that it is used only once.
        if (!this.password.equals("")) {
            parseCode(this.password);
            this.password = "";
        }
        // The game data is saved before the phase changes, so a fresh start is persisted at once.
        saveGameData((byte) 1);
        setPhase(3);
    }

    private void setupStart() {
        if (this.cursorSlot != -1) {
            this.playerX = this.entries[this.cursorSlot][0] << 8;
            // The player starts 15 pixels below the cursor slot's stored position. The position is
            // kept in 8.8 fixed point.
            this.playerY = (this.entries[this.cursorSlot][1] + 15) << 8;
        }
        // A dead or empty health value is restored to 10 so that a resumed game does not begin
        // already dead.
        if (this.health <= 0) {
            this.health = (short) 10;
        }
        if (this.flags[3]) {
            this.nextAnim = (byte) 3;
            this.currentAnim = (byte) 3;
            this.activeSkill = (byte) 3;
        }
        updateSprite();
    }
}
