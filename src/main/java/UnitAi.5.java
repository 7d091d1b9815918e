/**
 * Drives per-unit enemy behaviour and player-contact tests over a table of short rows, one row per
 * unit, addressed by unit index. Each row keeps the type in column 0, position in columns 2 and 3,
 * state in column 4, angle from the player in column 6, a selection mark in column 10, a step
 * facing in column 16 and a group in column 17. Player coordinates read from the shared game
 * object are fixed point and are shifted right by 8 before they are compared with unit positions.
 * updateRunState picks a side step by probing tiles, sprites and the player box, then starts a
 * move animation or falls back to attacking or turning. updateSelection and the hit tests compare
 * rectangles against the player's hit box, taken from Drawable.HIT_BOXES for the current facing2.
 * The arrays here and the game object must be filled before any method reads them.
 */
public final class UnitAi
  implements Drawable2, Updatable, Drawable, Selectable, Resettable2 {
  /**
   * Shared game state: player position, facing, health, unit order and frame data are read from
   * here, and updateSelection writes itemTarget back into it.
   */
  public GameScreen game;

  /**
   * While true, isTargetInRange reports false for every unit.
   */
  public boolean active;

  /**
   * Animation id last chosen for a type 8 or 9 close attack in updateRunState: 28 plus the unit's
   * column 16 facing plus jitter. It stays -1 until such an attack happens.
   */
  public int cursor = -1;

  /**
   * Rows read by checkShotHits: x in column 1, y in column 2, orientation in column 3 (2 means the
   * row is skipped) and length in column 4.
   */
  public short[][] entries;

  /**
   * Indexed by unit number; the same index gives the animation slot 100 + index in every
   * playAnimation and getFrameBounds call below.
   */
  public short[][] units;

  public byte[] animFrames;

  public byte[] angles;

  public byte[] lengths;

  public byte[] ids;

  public byte[] attackReach;

  public byte[] alphaData;

  /**
   * Per-unit edge offsets added to a unit's position by the probes in updateRunState: the X pair
   * bounds vertical steps and the Y pair bounds horizontal steps.
   */
  public byte[] attackStartX;

  public byte[] attackStartY;

  public byte[] attackEndX;

  public byte[] attackEndY;

  // Delay depends on the unit's state (column 4) and its type (column 0).
  private int getDelay(int index) {
    // Stays 0 for any state outside 12 to 23, so callers get no delay in other states.
    int delay = 0;
    // Example: state 20 gives 480 for type 0, 525 for types 1 to 7 and 800 for the rest, while
    // states 21 to 23 fall from 480 through 450 to 420 instead.
    if (this.units[index][4] == 12) {
      if (this.units[index][0] == 0) {
        delay = 300;
      } else if (this.units[index][0] >= 1 && this.units[index][0] <= 7) {
        delay = 375;
      } else {
        delay = 500;
      } 
    } else if (this.units[index][4] == 13) {
      if (this.units[index][0] == 0) {
        delay = 300;
      } else if (this.units[index][0] >= 1 && this.units[index][0] <= 7) {
        delay = 375;
      } else {
        delay = 500;
      } 
    } else if (this.units[index][4] == 14) {
      if (this.units[index][0] == 0) {
        delay = 300;
      } else if (this.units[index][0] >= 1 && this.units[index][0] <= 7) {
        delay = 375;
      } else {
        delay = 500;
      } 
    } else if (this.units[index][4] == 15) {
      if (this.units[index][0] == 0) {
        delay = 300;
      } else if (this.units[index][0] >= 1 && this.units[index][0] <= 7) {
        delay = 375;
      } else {
        delay = 500;
      } 
    } else if (this.units[index][4] == 16) {
      if (this.units[index][0] == 0) {
        delay = 600;
      } else if (this.units[index][0] >= 1 && this.units[index][0] <= 7) {
        delay = 375;
      } else if (this.units[index][11] == 7) {
        delay = 500;
      } else {
        delay = 500;
      } 
    } else if (this.units[index][4] == 17) {
      if (this.units[index][0] == 0) {
        delay = 600;
      } else if (this.units[index][0] >= 1 && this.units[index][0] <= 7) {
        delay = 375;
      } else if (this.units[index][11] == 7) {
        delay = 500;
      } else {
        delay = 500;
      } 
    } else if (this.units[index][4] == 19) {
      if (this.units[index][0] == 0) {
        delay = 360;
      } else if (this.units[index][0] >= 1 && this.units[index][0] <= 7) {
        delay = 375;
      } else {
        delay = 500;
      } 
    } else if (this.units[index][4] == 18) {
      if (this.units[index][0] == 0) {
        delay = 360;
      } else if (this.units[index][0] >= 1 && this.units[index][0] <= 7) {
        delay = 375;
      } else {
        delay = 500;
      } 
    } else if (this.units[index][4] == 20) {
      if (this.units[index][0] == 0) {
        delay = 480;
      } else if (this.units[index][0] >= 1 && this.units[index][0] <= 7) {
        delay = 525;
      } else {
        delay = 800;
      } 
    } else if (this.units[index][4] == 21) {
      if (this.units[index][0] == 0) {
        delay = 480;
      } else if (this.units[index][0] >= 1 && this.units[index][0] <= 7) {
        delay = 450;
      } else {
        delay = 420;
      } 
    } else if (this.units[index][4] == 22) {
      if (this.units[index][0] == 0) {
        delay = 480;
      } else if (this.units[index][0] >= 1 && this.units[index][0] <= 7) {
        delay = 450;
      } else {
        delay = 420;
      } 
    } else if (this.units[index][4] == 23) {
      if (this.units[index][0] == 0) {
        delay = 480;
      } else if (this.units[index][0] >= 1 && this.units[index][0] <= 7) {
        delay = 450;
      } else {
        delay = 420;
      } 
    } 
    return delay;
  }

  /**
   * Euclidean distance, computed by handing the sum of squares to GameScreen.isqrt; for (0,0) to
   * (3,4) the sum passed is 9 + 16 = 25. The deltas are widened to long before squaring, so large
   * gaps between coordinates do not overflow int.
   */
  public static long distance(int x1, int y1, int x2, int y2) {
    long dx = Math.abs((x2 - x1));
    long dy = Math.abs((y2 - y1));
    return GameScreen.isqrt(dx * dx + dy * dy);
  }

  /**
   * True only when every test holds: the AI is not active, the castShot probe toward the target
   * returns false, isBlockedByEntity is false, the distance is at most getAttackFrame(index) and
   * the player's health is above 0.
   */
  private boolean isTargetInRange(int index) {
    boolean inRange = false;
    long dist = 0L;
    // With facing2 equal to 1 the player's reference point moves 16 pixels left, the same shift
    // that touchesNearby applies to its box.
    if (this.game.facing2 == 1) {
      dist = distance(this.units[index][2], this.units[index][3], (this.game.playerX >> 8) - 16, this.game.playerY >> 8);
    } else {
      dist = distance(this.units[index][2], this.units[index][3], this.game.playerX >> 8, this.game.playerY >> 8);
    } 
    // Type 0 aims the castShot probe at the player's x, and every other type aims at game.targetX;
    // both aim 10 pixels above the player's y.
    if (!this.active && ((this.units[index][0] != 0 && !this.game.castShot(this.units[index][2], this.units[index][3], this.game.targetX, (this.game.playerY >> 8) - 10, 4, 1)) || (this.units[index][0] == 0 && !this.game.castShot(this.units[index][2], this.units[index][3], this.game.playerX >> 8, (this.game.playerY >> 8) - 10, 4, 1))) && !isBlockedByEntity(index) && dist <= 
      getAttackFrame(index) && this.game.health > 0)
      inRange = true; 
    return inRange;
  }

  // Picks a random side-step direction relative to the player and probes for obstacles before moving.
  private void updateRunState(int index) {
    // Runs first because every probe below reads this unit's attackStartX/Y and attackEndX/Y
    // offsets.
    setBoundsOffsets(index);
    // Column 6 receives the angle from the player to the unit, and that angle selects one of the
    // four sectors below.
    this.units[index][6] = (short)GameScreen.angleBetween(this.game.playerX >> 8, this.game.playerY >> 8, this.units[index][2], this.units[index][3], 1);
    // The value picks the first candidate direction. A blocked candidate advances direction to the
    // next one, so 1 tries all three candidates, 2 tries two and 3 tries only the last.
    byte direction = this.game.randomRange(1, 3);
    (new StringBuffer("whichRunState\t")).append(direction).append("  ").append(this.units[index][2]).append(" ").append(this.units[index][3]).append("  ").append(this.attackStartX[index]).append("  ").append(this.attackStartY[index]).append("  ").append(this.attackEndX[index]).append("  ").append(this.attackEndY[index]).toString();
    // The angle is split into four sectors. Like the other three, this one also refuses steps
    // that enter the player's 35x20 box (hitsBase).
    if (this.units[index][6] >= 135 && this.units[index][6] < 225) {
      // For angles 135 to 224 the candidates are up, right, then down; if all three are blocked
      // the unit faces left.
      boolean blocked = false;
      if (direction == 1) {
        // Probes from 0 to 24 pixels in increments of game.tolerance, which must be positive or
        // the loop never ends. With tolerance 8 it tests the steps 0, 8, 16 and 24.
        for (int step = 0; step <= 24; step += this.game.tolerance) {
          // One failed step rejects the whole direction: a blocked tile at either edge, a sprite
          // collision across the edge span, or an overlap with the player box.
          if (isTileBlocked(this.units[index][2] + this.attackStartX[index], this.units[index][3] - step) || isTileBlocked(this.units[index][2] + this.attackEndX[index], this.units[index][3] - step) || collidesWithSprites(this.units[index][2] + this.attackStartX[index], this.units[index][3] - step, this.units[index][2] + this.attackEndX[index], this.units[index][3] - step) || hitsBase(this.units[index][2], this.units[index][3] - step)) {
            (new StringBuffer("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa ")).append(step).toString();
            blocked = true;
            break;
          } 
        } 
        if (blocked) {
          direction = 2;
          blocked = false;
        } else {
          // Column 16 codes the step: 0 up (y minus), 1 right (x plus), 2 down (y plus), 3 left (x
          // minus). The move animation is 16 plus that code, so a step right plays 17.
          this.units[index][16] = 0;
          setAction(index, 3);
          ((BaseCanvas)this.game).playAnimation(100 + index, getAnimationId(index), 16 + jitter());
        } 
      } 
      if (direction == 2) {
        for (int step = 0; step <= 24; step += this.game.tolerance) {
          if (isTileBlocked(this.units[index][2] + step, this.units[index][3] + this.attackStartY[index]) || isTileBlocked(this.units[index][2] + step, this.units[index][3] + this.attackEndY[index]) || collidesWithSprites(this.units[index][2] + step, this.units[index][3] + this.attackStartY[index], this.units[index][2] + step, this.units[index][3] + this.attackEndY[index]) || hitsBase(this.units[index][2] + step, this.units[index][3])) {
            (new StringBuffer("dddddddddddddddddddddddddd ")).append(step).toString();
            blocked = true;
            break;
          } 
        } 
        if (blocked) {
          direction = 3;
          blocked = false;
        } else {
          this.units[index][16] = 1;
          setAction(index, 3);
          ((BaseCanvas)this.game).playAnimation(100 + index, getAnimationId(index), 17 + jitter());
        } 
      } 
      if (direction == 3) {
        for (int step = 0; step <= 24; step += this.game.tolerance) {
          if (isTileBlocked(this.units[index][2] + this.attackStartX[index], this.units[index][3] + step) || isTileBlocked(this.units[index][2] + this.attackEndX[index], this.units[index][3] + step) || collidesWithSprites(this.units[index][2] + this.attackStartX[index], this.units[index][3] + step, this.units[index][2] + this.attackEndX[index], this.units[index][3] + step) || hitsBase(this.units[index][2], this.units[index][3] + step)) {
            (new StringBuffer("xxxxxxxxxxxxxxxxxxxxxxxxxxx ")).append(step).toString();
            blocked = true;
            break;
          } 
        } 
        // All three candidates failed, so the unit faces the fourth, unprobed direction, here left
        // (3). It attacks when canShootAt, isBlockedByEntity and isTargetInRange2 allow it, and
        // otherwise turns to the target.
        if (blocked) {
          this.units[index][16] = 3;
          if (canShootAt(index) && !isBlockedByEntity(index) && isTargetInRange2(index)) {
            // Types 8 and 9 take action 29 and animation 28 plus the facing, kept in cursor; every
            // other type goes through attackAtDistance.
            if (this.units[index][0] == 8 || this.units[index][0] == 9) {
              setAction(index, 29);
              this.cursor = 28 + this.units[index][16] + jitter();
              ((BaseCanvas)this.game).playAnimation(100 + index, getAnimationId(index), this.cursor);
            } else {
              attackAtDistance(index);
            } 
          } else {
            turnToTarget(index);
          } 
          // Column 1 is cleared only on this fallback path; the move paths leave it as it was.
          this.units[index][1] = 0;
          return;
        } 
        this.units[index][16] = 2;
        setAction(index, 3);
        ((BaseCanvas)this.game).playAnimation(100 + index, getAnimationId(index), 18 + jitter());
      } 
    } else if (this.units[index][6] >= 225 && this.units[index][6] < 315) {
      // For angles 225 to 314 the candidates are right, left, then up, and the fallback facing is
      // down (2).
      boolean blocked = false;
      if (direction == 1) {
        for (int step = 0; step <= 24; step += this.game.tolerance) {
          if (isTileBlocked(this.units[index][2] + step, this.units[index][3] + this.attackStartY[index]) || isTileBlocked(this.units[index][2] + step, this.units[index][3] + this.attackEndY[index]) || collidesWithSprites(this.units[index][2] + step, this.units[index][3] + this.attackStartY[index], this.units[index][2] + step, this.units[index][3] + this.attackEndY[index]) || hitsBase(this.units[index][2] + step, this.units[index][3])) {
            (new StringBuffer("1111111111111111111  ")).append(this.units[index][2]).append(" ").append(this.units[index][3]).append(" ").append(step).toString();
            blocked = true;
            break;
          } 
        } 
        if (blocked) {
          (new StringBuffer("2222222222222222  ")).append(this.units[index][2]).append(" ").append(this.units[index][3]).toString();
          direction = 2;
          blocked = false;
        } else {
          (new StringBuffer("333333333333333  ")).append(this.units[index][2]).append(" ").append(this.units[index][3]).toString();
          this.units[index][16] = 1;
          setAction(index, 3);
          ((BaseCanvas)this.game).playAnimation(100 + index, getAnimationId(index), 17 + jitter());
        } 
      } 
      if (direction == 2) {
        for (int step = 0; step <= 24; step += this.game.tolerance) {
          if (isTileBlocked(this.units[index][2] - step, this.units[index][3] + this.attackStartY[index]) || isTileBlocked(this.units[index][2] - step, this.units[index][3] + this.attackEndY[index]) || collidesWithSprites(this.units[index][2] - step, this.units[index][3] + this.attackStartY[index], this.units[index][2] - step, this.units[index][3] + this.attackEndY[index]) || hitsBase(this.units[index][2] - step, this.units[index][3])) {
            (new StringBuffer("444444444444444  ")).append(this.units[index][2]).append(" ").append(this.units[index][3]).append("  ").append(step).toString();
            blocked = true;
            break;
          } 
        } 
        if (blocked) {
          (new StringBuffer("5555555555555  ")).append(this.units[index][2]).append(" ").append(this.units[index][3]).toString();
          direction = 3;
          blocked = false;
        } else {
          (new StringBuffer("6666666666666666666  ")).append(this.units[index][2]).append(" ").append(this.units[index][3]).toString();
          this.units[index][16] = 3;
          setAction(index, 3);
          ((BaseCanvas)this.game).playAnimation(100 + index, getAnimationId(index), 19 + jitter());
        } 
      } 
      if (direction == 3) {
        for (int step = 0; step <= 24; step += this.game.tolerance) {
          if (isTileBlocked(this.units[index][2] + this.attackStartX[index], this.units[index][3] - step) || isTileBlocked(this.units[index][2] + this.attackEndX[index], this.units[index][3] - step) || collidesWithSprites(this.units[index][2] + this.attackStartX[index], this.units[index][3] - step, this.units[index][2] + this.attackEndX[index], this.units[index][3] - step) || hitsBase(this.units[index][2], this.units[index][3] - step)) {
            (new StringBuffer("777777777777777777  ")).append(this.units[index][2]).append(" ").append(this.units[index][3]).append("  ").append(step).toString();
            blocked = true;
            break;
          } 
        } 
        if (blocked) {
          (new StringBuffer("88888888888888  ")).append(this.units[index][2]).append(" ").append(this.units[index][3]).toString();
          // The fallback here faces down, the one direction this sector never probes.
          this.units[index][16] = 2;
          if (canShootAt(index) && !isBlockedByEntity(index) && isTargetInRange2(index)) {
            if (this.units[index][0] == 8 || this.units[index][0] == 9) {
              setAction(index, 29);
              this.cursor = 28 + this.units[index][16] + jitter();
              ((BaseCanvas)this.game).playAnimation(100 + index, getAnimationId(index), this.cursor);
            } else {
              attackAtDistance(index);
            } 
          } else {
            turnToTarget(index);
          } 
          this.units[index][1] = 0;
          return;
        } 
        (new StringBuffer("999999999999999999  ")).append(this.units[index][2]).append(" ").append(this.units[index][3]).toString();
        this.units[index][16] = 0;
        setAction(index, 3);
        ((BaseCanvas)this.game).playAnimation(100 + index, getAnimationId(index), 16 + jitter());
      } 
    } else if (this.units[index][6] >= 45 && this.units[index][6] < 135) {
      // For angles 45 to 134 the candidates are left, right, then down, and the fallback facing is
      // up (0).
      boolean blocked = false;
      if (direction == 1) {
        for (int step = 0; step <= 24; step += this.game.tolerance) {
          if (isTileBlocked(this.units[index][2] - step, this.units[index][3] + this.attackStartY[index]) || isTileBlocked(this.units[index][2] - step, this.units[index][3] + this.attackEndY[index]) || collidesWithSprites(this.units[index][2] - step, this.units[index][3] + this.attackStartY[index], this.units[index][2] - step, this.units[index][3] + this.attackEndY[index]) || hitsBase(this.units[index][2] - step, this.units[index][3])) {
            (new StringBuffer("yyyyyyyyyyyyyyyyyyyyyyyyyyyyy ")).append(step).toString();
            blocked = true;
            break;
          } 
        } 
        if (blocked) {
          direction = 2;
          blocked = false;
        } else {
          this.units[index][16] = 3;
          setAction(index, 3);
          ((BaseCanvas)this.game).playAnimation(100 + index, getAnimationId(index), 19 + jitter());
        } 
      } 
      if (direction == 2) {
        for (int step = 0; step <= 24; step += this.game.tolerance) {
          if (isTileBlocked(this.units[index][2] + step, this.units[index][3] + this.attackStartY[index]) || isTileBlocked(this.units[index][2] + step, this.units[index][3] + this.attackEndY[index]) || collidesWithSprites(this.units[index][2] + step, this.units[index][3] + this.attackStartY[index], this.units[index][2] + step, this.units[index][3] + this.attackEndY[index]) || hitsBase(this.units[index][2] + step, this.units[index][3])) {
            (new StringBuffer("mmmmmmmmmmmmmmmmmmmmmmmmmm ")).append(step).toString();
            blocked = true;
            break;
          } 
        } 
        if (blocked) {
          direction = 3;
          blocked = false;
        } else {
          this.units[index][16] = 1;
          setAction(index, 3);
          ((BaseCanvas)this.game).playAnimation(100 + index, getAnimationId(index), 17 + jitter());
        } 
      } 
      if (direction == 3) {
        for (int step = 0; step <= 24; step += this.game.tolerance) {
          if (isTileBlocked(this.units[index][2] + this.attackStartX[index], this.units[index][3] + step) || isTileBlocked(this.units[index][2] + this.attackEndX[index], this.units[index][3] + step) || collidesWithSprites(this.units[index][2] + this.attackStartX[index], this.units[index][3] + step, this.units[index][2] + this.attackEndX[index], this.units[index][3] + step) || hitsBase(this.units[index][2], this.units[index][3] + step)) {
            (new StringBuffer("FFFFFFFFFFFFFFFFFFFFFFFFFFFF ")).append(step).toString();
            blocked = true;
            break;
          } 
        } 
        if (blocked) {
          this.units[index][16] = 0;
          if (canShootAt(index) && !isBlockedByEntity(index) && isTargetInRange2(index)) {
            if (this.units[index][0] == 8 || this.units[index][0] == 9) {
              setAction(index, 29);
              this.cursor = 28 + this.units[index][16] + jitter();
              ((BaseCanvas)this.game).playAnimation(100 + index, getAnimationId(index), this.cursor);
            } else {
              attackAtDistance(index);
            } 
          } else {
            turnToTarget(index);
          } 
          this.units[index][1] = 0;
          return;
        } 
        this.units[index][16] = 2;
        setAction(index, 3);
        ((BaseCanvas)this.game).playAnimation(100 + index, getAnimationId(index), 18 + jitter());
      } 
    } else if ((this.units[index][6] >= 0 && this.units[index][6] < 45) || (this.units[index][6] >= 315 && this.units[index][6] <= 360)) {
      // Angles 0 to 44 and 315 to 360 try left, up, then down and fall back to facing right (1).
      // An angle outside 0 to 360 matches no sector, so the unit does nothing more this call.
      boolean blocked = false;
      if (direction == 1) {
        for (int step = 0; step <= 24; step += this.game.tolerance) {
          if (isTileBlocked(this.units[index][2] - step, this.units[index][3] + this.attackStartY[index]) || isTileBlocked(this.units[index][2] - step, this.units[index][3] + this.attackEndY[index]) || collidesWithSprites(this.units[index][2] - step, this.units[index][3] + this.attackStartY[index], this.units[index][2] - step, this.units[index][3] + this.attackEndY[index]) || hitsBase(this.units[index][2] - step, this.units[index][3])) {
            (new StringBuffer("ppppppppppppppppppppppppppppp ")).append(step).toString();
            blocked = true;
            break;
          } 
        } 
        if (blocked) {
          direction = 2;
          blocked = false;
        } else {
          this.units[index][16] = 3;
          setAction(index, 3);
          ((BaseCanvas)this.game).playAnimation(100 + index, getAnimationId(index), 19 + jitter());
        } 
      } 
      if (direction == 2) {
        for (int step = 0; step <= 24; step += this.game.tolerance) {
          if (isTileBlocked(this.units[index][2] + this.attackStartX[index], this.units[index][3] - step) || isTileBlocked(this.units[index][2] + this.attackEndX[index], this.units[index][3] - step) || collidesWithSprites(this.units[index][2] + this.attackStartX[index], this.units[index][3] - step, this.units[index][2] + this.attackEndX[index], this.units[index][3] - step) || hitsBase(this.units[index][2], this.units[index][3] - step)) {
            (new StringBuffer("RRRRRRRRRRRRRRRRRRRRRRRRRRRRRR ")).append(step).toString();
            blocked = true;
            break;
          } 
        } 
        if (blocked) {
          direction = 3;
          blocked = false;
        } else {
          this.units[index][16] = 0;
          setAction(index, 3);
          ((BaseCanvas)this.game).playAnimation(100 + index, getAnimationId(index), 16 + jitter());
        } 
      } 
      if (direction == 3) {
        for (int step = 0; step <= 24; step += this.game.tolerance) {
          if (isTileBlocked(this.units[index][2] + this.attackStartX[index], this.units[index][3] + step) || isTileBlocked(this.units[index][2] + this.attackEndX[index], this.units[index][3] + step) || collidesWithSprites(this.units[index][2] + this.attackStartX[index], this.units[index][3] + step, this.units[index][2] + this.attackEndX[index], this.units[index][3] + step) || hitsBase(this.units[index][2], this.units[index][3] + step)) {
            (new StringBuffer("YYYYYYYYYYYYYYYYYYYYYYYYYYYYYY ")).append(step).toString();
            blocked = true;
            break;
          } 
        } 
        if (blocked) {
          this.units[index][16] = 1;
          if (canShootAt(index) && !isBlockedByEntity(index) && isTargetInRange2(index)) {
            if (this.units[index][0] == 8 || this.units[index][0] == 9) {
              setAction(index, 29);
              this.cursor = 28 + this.units[index][16] + jitter();
              ((BaseCanvas)this.game).playAnimation(100 + index, getAnimationId(index), this.cursor);
            } else {
              attackAtDistance(index);
            } 
          } else {
            turnToTarget(index);
          } 
          this.units[index][1] = 0;
          return;
        } 
        this.units[index][16] = 2;
        setAction(index, 3);
        ((BaseCanvas)this.game).playAnimation(100 + index, getAnimationId(index), 18 + jitter());
      } 
    } 
  }

  /**
   * Recomputes game.itemTarget from the active units in unitOrder and marks each eligible unit in
   * column 10: -1 for a newly selected overlap and 0 for no overlap. A mark of -3 is never
   * overwritten.
   */
  public final void updateSelection() {
    // Kept so that a unit that was already the target is not marked -1 again while it stays
    // overlapped.
    short previous = this.game.itemTarget;
    this.game.itemTarget = -1;
    for (byte i = 0; i < this.game.activeCount; i++) {
      byte unit = this.game.unitOrder[i];
      // Eligible means a type up to 20 in state 0, or type 10 or 11 in state 16.
      if ((this.units[unit][0] <= 20 && this.units[unit][4] == 0) || ((this.units[unit][0] == 10 || this.units[unit][0] == 11) && this.units[unit][4] == 16)) {
        // Once a target exists, later units are cleared and skipped. The exception is mode2 3,
        // where a unit listed in doorStates is still tested and may take over.
        if (this.game.itemTarget != -1 && this.units[unit][10] != -3) {
          this.units[unit][10] = 0;
          if (this.game.mode2 != 3 || 
            unit != this.game.doorStates[0] && unit != this.game.doorStates[1] && unit != this.game.doorStates[2])
            continue; 
        } 
        int[] bounds = new int[4];
        ((BaseCanvas)this.game).getFrameBounds(this.game.frames[Drawable2.UNIT_SPRITE_SETS[this.units[unit][0]]], 100 + unit, this.units[unit][2], this.units[unit][3], 0, bounds);
        // Overlap is tested between the unit's frame bounds and the player's hit box, whose offset
        // and size come from columns 4 to 7 of HIT_BOXES for facing2.
        if (GameScreen.rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], (this.game.adjustedX() >> 8) + Drawable.HIT_BOXES[this.game.facing2][4], (this.game.playerY >> 8) + Drawable.HIT_BOXES[this.game.facing2][5], Drawable.HIT_BOXES[this.game.facing2][6], Drawable.HIT_BOXES[this.game.facing2][7])) {
          if (previous != unit && this.units[unit][10] != -3)
            this.units[unit][10] = -1; 
          // A unit is set as target when there is none yet. In mode2 3 a door unit may replace a
          // non-door target, but a door target is never replaced.
          if (this.game.itemTarget == -1 || this.game.mode2 != 3 || (this.game.itemTarget != this.game.doorStates[0] && this.game.itemTarget != this.game.doorStates[1] && this.game.itemTarget != this.game.doorStates[2]))
            this.game.itemTarget = unit; 
          continue;
        } 
        if (this.units[unit][10] != -3)
          this.units[unit][10] = 0; 
      } 
    } 
    // Example: unit 4 stays the target from the last call with mark 0; the loop left its mark
    // alone because it equals previous, so it gets -1 here.
    if (this.game.itemTarget != -1 && this.units[this.game.itemTarget][10] == 0)
      this.units[this.game.itemTarget][10] = -1; 
  }

  /**
   * Checks a 5x5 probe square at (x, y) against a box spanning the 20 pixels above playerY. The
   * box starts at playerX without the facing shift that touchesNearby uses.
   */
  private boolean hitsBase(int x, int y) {
    boolean hit = false;
    int[] bounds = new int[4];
    ((BaseCanvas)this.game).getFrameBounds(this.game.frames[0], 0, this.game.playerX >> 8, this.game.playerY >> 8, this.game.angle, bounds);
    if (BaseCanvas.intersects(x, y, 5, 5, this.game.playerX >> 8, (this.game.playerY >> 8) - 20, 35, 20))
      hit = true; 
    return hit;
  }

  /**
   * Uses the same 5x5 probe as hitsBase, tested against the player's current frame bounds for
   * game.angle. An empty frame, with zero width or height, never hits.
   */
  private boolean hitsRegion(int x, int y) {
    boolean hit = false;
    int[] bounds = new int[4];
    ((BaseCanvas)this.game).getFrameBounds(this.game.frames[0], 0, this.game.playerX >> 8, this.game.playerY >> 8, this.game.angle, bounds);
    if (bounds[2] > 0 && bounds[3] > 0 && BaseCanvas.intersects(x, y, 5, 5, bounds[0], bounds[1], bounds[2], bounds[3]))
      hit = true; 
    return hit;
  }

  /**
   * Returns true as soon as any unit of type 9 or below among the first candidateCount entries of
   * bufferA has non-empty frame bounds overlapping the 35x20 box above the player. That box starts
   * 16 pixels further left when facing2 is 1.
   */
  private boolean touchesNearby() {
    boolean touching = false;
    for (byte i = 0; i < this.game.candidateCount; i++) {
      byte unit = this.game.bufferA[i];
      int[] bounds = new int[4];
      if (this.units[unit][0] <= 9) {
        ((BaseCanvas)this.game).getFrameBounds(this.game.frames[Drawable2.UNIT_SPRITE_SETS[this.units[unit][0]]], 100 + unit, this.units[unit][2], this.units[unit][3], 0, bounds);
        if (bounds[2] > 0 && bounds[3] > 0 && ((this.game.facing2 == 1 && 
          
          BaseCanvas.intersects(bounds[0], bounds[1], bounds[2], bounds[3], (this.game.playerX >> 8) - 16, (this.game.playerY >> 8) - 20, 35, 20)) || (this.game.facing2 != 1 && 
          
          BaseCanvas.intersects(bounds[0], bounds[1], bounds[2], bounds[3], this.game.playerX >> 8, (this.game.playerY >> 8) - 20, 35, 20))))
          return true; 
      } 
    } 
    return touching;
  }

  /**
   * Returns the first unit index below objectCount whose type is 9 or less, or exactly 12, and
   * whose column 17 equals group. With no match it returns 0, which a caller cannot tell apart
   * from a match at index 0.
   */
  public final int findIndexByGroup(int group) {
    int found = 0;
    for (int i = 0; i < this.game.objectCount; i++) {
      if ((this.units[i][0] <= 9 || this.units[i][0] == 12) && this.units[i][17] == group) {
        found = i;
        break;
      } 
    } 
    return found;
  }

  /**
   * Tests a 96x96 square whose top-left corner is game.originX/originY against the player's hit
   * box for the current facing2, built as in updateSelection.
   */
  public final boolean isCursorOver() {
    boolean over = false;
    if (BaseCanvas.intersects(this.game.originX, this.game.originY, 96, 96, (this.game.adjustedX() >> 8) + Drawable.HIT_BOXES[this.game.facing2][4], (this.game.playerY >> 8) + Drawable.HIT_BOXES[this.game.facing2][5], Drawable.HIT_BOXES[this.game.facing2][6], Drawable.HIT_BOXES[this.game.facing2][7]))
      over = true; 
    return over;
  }

  /**
   * Returns true, and calls enqueueUnit with the matching row index, for the first entry whose
   * strip overlaps the player's hit box. Entries after that first hit are not checked.
   */
  public final boolean checkShotHits() {
    boolean hit = false;
    for (int i = 0; i < this.entries.length; i++) {
      if (this.entries[i][3] != 2) {
        short x = this.entries[i][1];
        short y = this.entries[i][2];
        int width = 0;
        int height = 0;
        // Column 3 tells whether the entry lies horizontally (1) or vertically; column 4 is its length in tiles.
        if (this.entries[i][3] == 1) {
          // Example: a horizontal entry of length 3 gives a strip 3 << 4 = 48 wide and 10 tall. A
          // length of 0 gives a zero width, which the test below skips.
          width = this.entries[i][4] << 4;
          height = 10;
        } else {
          width = 10;
          height = this.entries[i][4] << 4;
        } 
        if (width > 0 && height > 0 && BaseCanvas.intersects(x, y, width, height, (this.game.adjustedX() >> 8) + Drawable.HIT_BOXES[this.game.facing2][4], (this.game.playerY >> 8) + Drawable.HIT_BOXES[this.game.facing2][5], Drawable.HIT_BOXES[this.game.facing2][6], Drawable.HIT_BOXES[this.game.facing2][7])) {
          hit = true;
          enqueueUnit(i);
          break;
        } 
      } 
    } 
    return hit;
  }
}
