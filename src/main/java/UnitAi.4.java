/**
 * Runs one decision step for an AI unit in one of four strafing states (16 to 19, held in column 4
 * of its row). At each step the unit keeps strafing, backs out of an obstacle, shoots at the
 * player or turns toward them. updateAttackStateA handles states 16 and 17, including a threshold
 * path for units whose column 11 is 7. updateAttackStateB handles 18 and 19. Both probe for
 * collisions at offsets from the unit's position, undo the last movement step when blocked, and
 * pass control to turnToTarget or resetState. Each unit's animation and the timer checked against
 * getDelay share channel 100 plus its index.
 */
public final class UnitAi implements Drawable2, Updatable, Drawable, Selectable, Resettable2 {

	public GameScreen game;

	public boolean active;

	/**
	 * Per-unit rows of shorts. The code here reads column 0 as the kind (0, 1 to 7, 8 or 9),
	 * columns 2 and 3 as the position in whole units, and column 4 as the current action. Column
	 * 16 is the facing (0 to 3), columns 24 and 25 are the aim point, and column 17 is a row index
	 * into sharedFrames.
	 */
	public short[][] units;

	public byte[] lengths;

	/**
	 * Static table shared by every instance. Only column 0 of the row picked by a unit's column 17
	 * is read, as an x threshold for units whose column 11 is 7.
	 */
	public static short[][] sharedFrames;

	/**
	 * X offset of the second collision probe point, which pairs with backY. flagData and frontY
	 * give the first point, and both points are added to the unit's current position on each
	 * check.
	 */
	public byte[] attackFlags;

	public byte[] frontY;

	public byte[] backY;

	public byte[] angles;

	public byte[] ids;

	public byte[] flagData;

	public byte[] alphaData;

	public byte[] animFrames;

	public byte[] animFrames2;

	/**
	 * With attackEndX, the x offsets of the two ends of the line tested at each row of the climb
	 * scan in strafe option 3.
	 */
	public byte[] attackStartX;

	public byte[] attackEndX;

	/**
	 * Runs one decision for a unit in state 16 or 17; any other state returns at once. A case
	 * reaches the turnToTarget call after the switch only through break. That happens when a kind
	 * 1 to 7 unit touches something nearby, or in state 17 when a roll of 2 finds no clear shot.
	 */
	private void updateAttackStateA(int index) {
		switch(this.units[index][4]) {
		case 16: {
			boolean climbBlocked = false;
			boolean blocked = false;
			int strafeAction = -1;
			int reserved = 0;
			// Units whose column 11 is 7 skip collision probing entirely and go straight to the
			// threshold logic below.
			if (this.units[index][11] != 7) {
				// The unit counts as blocked when either probe point is on a solid tile or inside
				// a region, or when the sprite test over the two points reports contact. The five
				// tests short-circuit, so the later ones are skipped once one hits.
				if (this.isTileBlocked(this.units[index][2] + this.flagData[index], this.units[index][3] + this.frontY[index]) || this.isTileBlocked(this.units[index][2] + this.attackFlags[index], this.units[index][3] + this.backY[index]) || this.collidesWithSprites(this.units[index][2] + this.flagData[index], this.units[index][3] + this.frontY[index], this.units[index][2] + this.attackFlags[index], this.units[index][3] + this.backY[index]) || this.hitsRegion(this.units[index][2] + this.flagData[index], this.units[index][3] + this.frontY[index]) || this.hitsRegion(this.units[index][2] + this.attackFlags[index], this.units[index][3] + this.backY[index])) {
					blocked = true;
				}

				if (blocked) {
					// step back out of the obstacle
					this.units[index][2] -= ((BaseCanvas)this.game).getStepX(0);
					this.units[index][3] -= ((BaseCanvas)this.game).getStepY(0);
					// Player coordinates use fixed point with 8 fractional bits, so shifting by 8
					// gives whole units that match the unit's position; for example playerX 25600
					// becomes 100. A blocked unit picks a new action here only within distance
					// 410. Farther away it keeps its backed-out position and falls through to the
					// timer logic.
					if (distance(this.units[index][2], this.units[index][3], this.game.playerX >> 8, this.game.playerY >> 8) <= 410L) {
						if (this.canShootAt(index) && !this.isBlockedByEntity(index)) {
							// The aim point is stored as offset plus position, which equals the
							// player's shifted position, so columns 24 and 25 end up holding
							// absolute coordinates.
							int dx = (this.game.playerX >> 8) - this.units[index][2];
							int dy = (this.game.playerY >> 8) - this.units[index][3];
							this.units[index][24] = (short)(dx + this.units[index][2]);
							this.units[index][25] = (short)(dy + this.units[index][3]);
							this.setAction(index, 4);
							((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), 4 + this.units[index][16] + jitter());
							return;
						}

						// Kinds 1 to 7 go to the run state instead of attacking. Column 10 is
						// cleared first.
						if (this.units[index][0] >= 1 && this.units[index][0] <= 7) {
							this.units[index][10] = 0;
							this.updateRunState(index);
							return;
						}

						// Only kind 0 may switch to chooseDirectionAndAttack here.
						if (this.isTargetInRange(index) && this.units[index][0] == 0) {
							this.chooseDirectionAndAttack(index);
							return;
						}

						// Fallback for case 16 is to face 3 and play id 19. That id is 16 plus the
						// facing, the same scheme turnToTarget and resetState use.
						this.units[index][16] = 3;
						this.units[index][10] = 0;
						this.setAction(index, 3);
						((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), 19 + jitter());
						return;
					}
				}

				// A kind 1 to 7 unit touching something nearby stops strafing and turns toward the
				// player through the call after the switch.
				if (this.units[index][0] >= 1 && this.units[index][0] <= 7 && this.touchesNearby()) {
					break;
				}
			}

			// Threshold path: once x reaches the row's column 0 value before the timer runs out,
			// the unit switches to action 28 aimed at the player. It does not return, so the timer
			// check below still runs in the same call.
			if (this.units[index][11] == 7 && this.units[index][2] >= sharedFrames[this.units[index][17]][0] && ((BaseCanvas)this.game).getTimer(100 + index) < this.getDelay(index)) {
				// Facing is recomputed from the angle only when there is no clear shot or the unit
				// is not facing 0. A unit facing 0 with a clear shot keeps its facing.
				if (!this.canShootAt(index) || this.isBlockedByEntity(index) || this.units[index][16] != 0) {
					// angleBetween gets the player's x shifted 16 to the left. Angles over 45 up
					// to 135 give facing 0, over 135 up to 225 give 3, over 225 up to 315 give 2,
					// and over 315 up to 360 or over 0 up to 45 give 1; for example 200 gives
					// facing 3. An angle of exactly 0 matches no branch and leaves the facing
					// unchanged.
					this.units[index][6] = (short)GameScreen.angleBetween((this.game.playerX >> 8) - 16, this.game.playerY >> 8, this.units[index][2], this.units[index][3], 1);
					if (this.units[index][6] <= 135 && this.units[index][6] > 45) {
						this.units[index][16] = 0;
					} else if (this.units[index][6] > 135 && this.units[index][6] <= 225) {
						this.units[index][16] = 3;
					} else if (this.units[index][6] > 225 && this.units[index][6] <= 315) {
						this.units[index][16] = 2;
					} else if (this.units[index][6] > 315 && this.units[index][6] <= 360 || this.units[index][6] > 0 && this.units[index][6] <= 45) {
						this.units[index][16] = 1;
					}
				}

				this.setAction(index, 28);
				this.units[index][24] = (short)((this.game.playerX >> 8) - this.units[index][2] + this.units[index][2]);
				this.units[index][25] = (short)((this.game.playerY >> 8) - this.units[index][3] + this.units[index][3]);
				// Column 1 is zeroed whenever action 28 is taken here, as resetState also does.
				this.units[index][1] = 0;
			}

			// The unit's channel timer has reached its delay, so a new decision is due.
			if (((BaseCanvas)this.game).getTimer(100 + index) >= this.getDelay(index)) {
				// A unit whose column 11 is 7 re-aims and takes action 28 on timeout, skipping the
				// random strafe choice.
				if (this.units[index][11] == 7) {
					this.units[index][6] = (short)GameScreen.angleBetween((this.game.playerX >> 8) - 16, this.game.playerY >> 8, this.units[index][2], this.units[index][3], 1);
					if (this.units[index][6] <= 135 && this.units[index][6] > 45) {
						this.units[index][16] = 0;
					} else if (this.units[index][6] > 135 && this.units[index][6] <= 225) {
						this.units[index][16] = 3;
					} else if (this.units[index][6] > 225 && this.units[index][6] <= 315) {
						this.units[index][16] = 2;
					} else if (this.units[index][6] > 315 && this.units[index][6] <= 360 || this.units[index][6] > 0 && this.units[index][6] <= 45) {
						this.units[index][16] = 1;
					}

					this.setAction(index, 28);
					this.units[index][24] = (short)((this.game.playerX >> 8) - this.units[index][2] + this.units[index][2]);
					this.units[index][25] = (short)((this.game.playerY >> 8) - this.units[index][3] + this.units[index][3]);
					this.units[index][1] = 0;
					return;
				}

				// pick a random strafe move
				byte roll;
				// Roll 1 picks a strafe move. Roll 2, or a climb that turns out to be blocked,
				// ends strafing.
				if ((roll = this.game.randomRange(1, 2)) == 1) {
					byte strafeRoll;
					// Option 1 re-enters state 16 with id 8, and option 2 moves to state 17 with
					// id 9.
					if ((strafeRoll = this.game.randomRange(1, 3)) == 1) {
						this.setAction(index, 16);
						strafeAction = 8 + jitter();
						((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), strafeAction);
					} else if (strafeRoll == 2) {
						this.setAction(index, 17);
						strafeAction = 9 + jitter();
						((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), strafeAction);
					} else if (strafeRoll == 3) {
						// Option 3 tests a line at y offsets from 0 to 24, stepping by half the
						// tolerance. If tolerance were 8, that is offsets 0, 4, 8 and so on up to
						// 24, seven rows. The first blocked row undoes the last step and ends the
						// scan.
						for(int offset = 0; offset <= 24; offset += this.game.tolerance >> 1) {
							if (this.isTileBlocked(this.units[index][2] + this.attackStartX[index], this.units[index][3] + offset) || this.isTileBlocked(this.units[index][2] + this.attackEndX[index], this.units[index][3] + offset) || this.collidesWithSprites(this.units[index][2] + this.attackStartX[index], this.units[index][3] + offset, this.units[index][2] + this.attackEndX[index], this.units[index][3] + offset)) {
								this.units[index][2] -= ((BaseCanvas)this.game).getStepX(0);
								this.units[index][3] -= ((BaseCanvas)this.game).getStepY(0);
								climbBlocked = true;
								break;
							}
						}

						// A blocked climb falls back to roll 2 so the code below still picks an
						// action. Otherwise state 22 starts with id 24.
						if (climbBlocked) {
							roll = 2;
						} else {
							this.setAction(index, 22);
							strafeAction = 24 + jitter();
							((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), strafeAction);
						}
					}

					(new StringBuffer("whichStrafeaction5 ")).append(strafeAction).toString();
				}

				// A clear, unobstructed shot goes through resetState. Otherwise the unit turns
				// toward the player.
				if (roll == 2) {
					if (this.canShootAt(index) && !this.isBlockedByEntity(index)) {
						this.resetState(index);
						return;
					}

					this.turnToTarget(index);
					return;
				}
			}

			return;
		}
		// Mirrors case 16, but the blocked fallback faces 1 with id 17, and the column 11 = 7 path
		// sends the unit back to state 16 with id 44.
		case 17: {
			int strafeAction = -1;
			int reserved = 0;
			boolean climbBlocked = false;
			boolean blocked = false;
			if (this.units[index][11] != 7) {
				if (this.isTileBlocked(this.units[index][2] + this.flagData[index], this.units[index][3] + this.frontY[index]) || this.isTileBlocked(this.units[index][2] + this.attackFlags[index], this.units[index][3] + this.backY[index]) || this.collidesWithSprites(this.units[index][2] + this.flagData[index], this.units[index][3] + this.frontY[index], this.units[index][2] + this.attackFlags[index], this.units[index][3] + this.backY[index]) || this.hitsRegion(this.units[index][2] + this.flagData[index], this.units[index][3] + this.frontY[index]) || this.hitsRegion(this.units[index][2] + this.attackFlags[index], this.units[index][3] + this.backY[index])) {
					blocked = true;
				}

				if (blocked) {
					// step back out of the obstacle
					this.units[index][2] -= ((BaseCanvas)this.game).getStepX(0);
					this.units[index][3] -= ((BaseCanvas)this.game).getStepY(0);
					if (distance(this.units[index][2], this.units[index][3], this.game.playerX >> 8, this.game.playerY >> 8) <= 410L) {
						if (this.canShootAt(index) && !this.isBlockedByEntity(index)) {
							int dx = (this.game.playerX >> 8) - this.units[index][2];
							int dy = (this.game.playerY >> 8) - this.units[index][3];
							this.units[index][24] = (short)(dx + this.units[index][2]);
							this.units[index][25] = (short)(dy + this.units[index][3]);
							this.setAction(index, 4);
							((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), 4 + this.units[index][16] + jitter());
							return;
						}

						if (this.units[index][0] >= 1 && this.units[index][0] <= 7) {
							this.units[index][10] = 0;
							this.updateRunState(index);
							return;
						}

						if (this.isTargetInRange(index) && this.units[index][0] == 0) {
							this.chooseDirectionAndAttack(index);
							return;
						}

						this.units[index][16] = 1;
						this.units[index][10] = 0;
						this.setAction(index, 3);
						((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), 17 + jitter());
						return;
					}
				}

				if (this.units[index][0] >= 1 && this.units[index][0] <= 7 && this.touchesNearby()) {
					break;
				}
			}

			// A column 11 = 7 unit returns to state 16 when it touches something nearby. It also
			// returns when its x is 160 or more below the row's column 0 value before the timer
			// expires; with a threshold of 500 this fires at x 340 or less. Both checks can hold
			// in one call, which calls playAnimation twice.
			if (this.units[index][11] == 7) {
				if (this.touchesNearby()) {
					this.setAction(index, 16);
					((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), 44 + jitter());
				}

				if (this.units[index][2] <= sharedFrames[this.units[index][17]][0] - 160 && ((BaseCanvas)this.game).getTimer(100 + index) < this.getDelay(index)) {
					this.setAction(index, 16);
					((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), 44 + jitter());
				}
			}

			// On timeout a column 11 = 7 unit goes back to state 16 instead of rolling.
			if (((BaseCanvas)this.game).getTimer(100 + index) >= this.getDelay(index)) {
				if (this.units[index][11] == 7) {
					this.setAction(index, 16);
					((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), 44 + jitter());
					return;
				}

				// pick a random strafe move
				byte roll;
				if ((roll = this.game.randomRange(1, 2)) == 1) {
					byte strafeRoll;
					if ((strafeRoll = this.game.randomRange(1, 3)) == 1) {
						this.setAction(index, 16);
						strafeAction = 8 + jitter();
						((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), strafeAction);
					} else if (strafeRoll == 2) {
						this.setAction(index, 17);
						strafeAction = 9 + jitter();
						((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), strafeAction);
					} else if (strafeRoll == 3) {
						for(int offset = 0; offset <= 24; offset += this.game.tolerance >> 1) {
							if (this.isTileBlocked(this.units[index][2] + this.attackStartX[index], this.units[index][3] + offset) || this.isTileBlocked(this.units[index][2] + this.attackEndX[index], this.units[index][3] + offset) || this.collidesWithSprites(this.units[index][2] + this.attackStartX[index], this.units[index][3] + offset, this.units[index][2] + this.attackEndX[index], this.units[index][3] + offset)) {
								this.units[index][2] -= ((BaseCanvas)this.game).getStepX(0);
								this.units[index][3] -= ((BaseCanvas)this.game).getStepY(0);
								climbBlocked = true;
								break;
							}
						}

						if (climbBlocked) {
							roll = 2;
						} else {
							this.setAction(index, 22);
							strafeAction = 24 + jitter();
							((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), strafeAction);
						}
					}

					(new StringBuffer("whichStrafeaction6 ")).append(strafeAction).toString();
				}

				// When the shot check fails, this case leaves through break to reach turnToTarget
				// after the switch.
				if (roll == 2) {
					if (this.canShootAt(index) && !this.isBlockedByEntity(index)) {
						this.resetState(index);
						return;
					}

					break;
				}
			}

			return;
		}
		default:
			return;
		}

		// Reached only through break from either case.
		this.turnToTarget(index);
	}

	/**
	 * Follows the same decision flow as updateAttackStateA for states 18 and 19, but has no column
	 * 11 = 7 path, so collision probing always runs. Its climb option scans toward smaller y and
	 * starts from a per-kind frame offset table.
	 */
	private void updateAttackStateB(int index) {
		switch(this.units[index][4]) {
		case 18: {
			boolean climbBlocked = false;
			boolean blocked = false;
			int strafeAction = -1;
			int reserved = 0;
			if (this.isTileBlocked(this.units[index][2] + this.flagData[index], this.units[index][3] + this.frontY[index]) || this.isTileBlocked(this.units[index][2] + this.attackFlags[index], this.units[index][3] + this.backY[index]) || this.collidesWithSprites(this.units[index][2] + this.flagData[index], this.units[index][3] + this.frontY[index], this.units[index][2] + this.attackFlags[index], this.units[index][3] + this.backY[index]) || this.hitsRegion(this.units[index][2] + this.flagData[index], this.units[index][3] + this.frontY[index]) || this.hitsRegion(this.units[index][2] + this.attackFlags[index], this.units[index][3] + this.backY[index])) {
				blocked = true;
			}

			if (blocked) {
				// step back out of the obstacle
				this.units[index][2] -= ((BaseCanvas)this.game).getStepX(0);
				this.units[index][3] -= ((BaseCanvas)this.game).getStepY(0);
				if (distance(this.units[index][2], this.units[index][3], this.game.playerX >> 8, this.game.playerY >> 8) <= 410L) {
					if (this.canShootAt(index) && !this.isBlockedByEntity(index)) {
						// Unlike case 19, with a clear shot a kind 0 unit that is in range prefers
						// chooseDirectionAndAttack over plain aiming.
						if (this.isTargetInRange(index) && this.units[index][0] == 0) {
							this.chooseDirectionAndAttack(index);
							return;
						}

						int dx = (this.game.playerX >> 8) - this.units[index][2];
						int dy = (this.game.playerY >> 8) - this.units[index][3];
						this.units[index][24] = (short)(dx + this.units[index][2]);
						this.units[index][25] = (short)(dy + this.units[index][3]);
						this.setAction(index, 4);
						((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), 4 + this.units[index][16] + jitter());
						return;
					}

					if (this.units[index][0] >= 1 && this.units[index][0] <= 7) {
						this.units[index][10] = 0;
						this.updateRunState(index);
						return;
					}

					if (this.isTargetInRange(index) && this.units[index][0] == 0) {
						this.chooseDirectionAndAttack(index);
						return;
					}

					this.units[index][16] = 3;
					this.units[index][10] = 0;
					this.setAction(index, 3);
					((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), 19 + jitter());
					return;
				}
			}

			if (this.units[index][0] >= 1 && this.units[index][0] <= 7 && this.touchesNearby()) {
				// A kind 1 to 7 unit touching something nearby leaves through break to
				// turnToTarget.
				break;
			}

			if (((BaseCanvas)this.game).getTimer(100 + index) >= this.getDelay(index)) {
				// pick a random strafe move
				byte roll;
				if ((roll = this.game.randomRange(1, 2)) == 1) {
					byte strafeRoll;
					if ((strafeRoll = this.game.randomRange(1, 3)) == 1) {
						// Strafe options here use states 18 and 19 with ids 12 and 13. The climb
						// uses state 23 with id 26.
						this.setAction(index, 18);
						strafeAction = 12 + jitter();
						((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), strafeAction);
					} else if (strafeRoll == 2) {
						this.setAction(index, 19);
						strafeAction = 13 + jitter();
						((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), strafeAction);
					} else if (strafeRoll == 3) {
						// Rows go toward smaller y (y minus offset), starting from the y given by
						// row 11 of the kind's table. Kind 0 uses kind0FrameOffsets, 8 and 9 use
						// kind8FrameOffsets, and 1 to 7 use kind1To7FrameOffsets. Any other kind
						// matches no branch, so the scan never finds a block.
						for(int offset = 0; offset <= 24; offset += this.game.tolerance >> 1) {
							if ((this.units[index][0] == 0 && (this.isTileBlocked(this.units[index][2] + this.attackStartX[index], this.units[index][3] - offset + Selectable.kind0FrameOffsets[11][1]) || this.isTileBlocked(this.units[index][2] + this.attackEndX[index], this.units[index][3] - offset + Selectable.kind0FrameOffsets[11][1]) || this.collidesWithSprites(this.units[index][2] + this.attackStartX[index], this.units[index][3] - offset + Selectable.kind0FrameOffsets[11][1], this.units[index][2] + this.attackEndX[index], this.units[index][3] - offset + Selectable.kind0FrameOffsets[11][1])) || (this.units[index][0] == 8 || this.units[index][0] == 9) && (this.isTileBlocked(this.units[index][2] + this.attackStartX[index], this.units[index][3] - offset + Selectable.kind8FrameOffsets[11][1]) || this.isTileBlocked(this.units[index][2] + this.attackEndX[index], this.units[index][3] - offset + Selectable.kind8FrameOffsets[11][1]) || this.collidesWithSprites(this.units[index][2] + this.attackStartX[index], this.units[index][3] - offset + Selectable.kind8FrameOffsets[11][1], this.units[index][2] + this.attackEndX[index], this.units[index][3] - offset + Selectable.kind8FrameOffsets[11][1])) || this.units[index][0] >= 1 && this.units[index][0] <= 7 && (this.isTileBlocked(this.units[index][2] + this.attackStartX[index], this.units[index][3] - offset + Selectable.kind1To7FrameOffsets[11][1]) || this.isTileBlocked(this.units[index][2] + this.attackEndX[index], this.units[index][3] - offset + Selectable.kind1To7FrameOffsets[11][1]) || this.collidesWithSprites(this.units[index][2] + this.attackStartX[index], this.units[index][3] - offset + Selectable.kind1To7FrameOffsets[11][1], this.units[index][2] + this.attackEndX[index], this.units[index][3] - offset + Selectable.kind1To7FrameOffsets[11][1])))) {
								// blocked can still be true here when the unit was blocked but
								// farther than 410 from the player. Its step was already undone
								// above, so it is not undone a second time.
								if (!blocked) {
									this.units[index][2] -= ((BaseCanvas)this.game).getStepX(0);
									this.units[index][3] -= ((BaseCanvas)this.game).getStepY(0);
								}
								climbBlocked = true;
								break;
							}
						}

						if (climbBlocked) {
							roll = 2;
						} else {
							this.setAction(index, 23);
							strafeAction = 26 + jitter();
							((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), strafeAction);
						}
					}

					(new StringBuffer("whichStrafeaction7 ")).append(strafeAction).toString();
				}

				if (roll == 2) {
					if (this.canShootAt(index) && !this.isBlockedByEntity(index)) {
						this.resetState(index);
						return;
					}

					this.turnToTarget(index);
					return;
				}
			}

			return;
		}
		// Mirrors case 18, but the blocked fallback faces 1 with id 17 and there is no in-range
		// preference before aiming. When no shot is clear it breaks to turnToTarget.
		case 19: {
			int strafeAction = -1;
			int reserved = 0;
			boolean climbBlocked = false;
			boolean blocked = false;
			if (this.isTileBlocked(this.units[index][2] + this.flagData[index], this.units[index][3] + this.frontY[index]) || this.isTileBlocked(this.units[index][2] + this.attackFlags[index], this.units[index][3] + this.backY[index]) || this.collidesWithSprites(this.units[index][2] + this.flagData[index], this.units[index][3] + this.frontY[index], this.units[index][2] + this.attackFlags[index], this.units[index][3] + this.backY[index]) || this.hitsRegion(this.units[index][2] + this.flagData[index], this.units[index][3] + this.frontY[index]) || this.hitsRegion(this.units[index][2] + this.attackFlags[index], this.units[index][3] + this.backY[index])) {
				blocked = true;
			}

			if (blocked) {
				// step back out of the obstacle
				this.units[index][2] -= ((BaseCanvas)this.game).getStepX(0);
				this.units[index][3] -= ((BaseCanvas)this.game).getStepY(0);
				if (distance(this.units[index][2], this.units[index][3], this.game.playerX >> 8, this.game.playerY >> 8) <= 410L) {
					if (this.canShootAt(index) && !this.isBlockedByEntity(index)) {
						int dx = (this.game.playerX >> 8) - this.units[index][2];
						int dy = (this.game.playerY >> 8) - this.units[index][3];
						this.units[index][24] = (short)(dx + this.units[index][2]);
						this.units[index][25] = (short)(dy + this.units[index][3]);
						this.setAction(index, 4);
						((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), 4 + this.units[index][16] + jitter());
						return;
					}

					if (this.units[index][0] >= 1 && this.units[index][0] <= 7) {
						this.units[index][10] = 0;
						this.updateRunState(index);
						return;
					}

					if (this.isTargetInRange(index) && this.units[index][0] == 0) {
						this.chooseDirectionAndAttack(index);
						return;
					}

					this.units[index][16] = 1;
					this.units[index][10] = 0;
					this.setAction(index, 3);
					((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), 17 + jitter());
					return;
				}
			}

			if (this.units[index][0] >= 1 && this.units[index][0] <= 7 && this.touchesNearby()) {
				break;
			}

			if (((BaseCanvas)this.game).getTimer(100 + index) >= this.getDelay(index)) {
				// pick a random strafe move
				byte roll;
				if ((roll = this.game.randomRange(1, 2)) == 1) {
					byte strafeRoll;
					if ((strafeRoll = this.game.randomRange(1, 3)) == 1) {
						this.setAction(index, 18);
						strafeAction = 12 + jitter();
						((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), strafeAction);
					} else if (strafeRoll == 2) {
						this.setAction(index, 19);
						strafeAction = 13 + jitter();
						((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), strafeAction);
					} else if (strafeRoll == 3) {
						for(int offset = 0; offset <= 24; offset += this.game.tolerance >> 1) {
							if ((this.units[index][0] == 0 && (this.isTileBlocked(this.units[index][2] + this.attackStartX[index], this.units[index][3] - offset + Selectable.kind0FrameOffsets[11][1]) || this.isTileBlocked(this.units[index][2] + this.attackEndX[index], this.units[index][3] - offset + Selectable.kind0FrameOffsets[11][1]) || this.collidesWithSprites(this.units[index][2] + this.attackStartX[index], this.units[index][3] - offset + Selectable.kind0FrameOffsets[11][1], this.units[index][2] + this.attackEndX[index], this.units[index][3] - offset + Selectable.kind0FrameOffsets[11][1])) || (this.units[index][0] == 8 || this.units[index][0] == 9) && (this.isTileBlocked(this.units[index][2] + this.attackStartX[index], this.units[index][3] - offset + Selectable.kind8FrameOffsets[11][1]) || this.isTileBlocked(this.units[index][2] + this.attackEndX[index], this.units[index][3] - offset + Selectable.kind8FrameOffsets[11][1]) || this.collidesWithSprites(this.units[index][2] + this.attackStartX[index], this.units[index][3] - offset + Selectable.kind8FrameOffsets[11][1], this.units[index][2] + this.attackEndX[index], this.units[index][3] - offset + Selectable.kind8FrameOffsets[11][1])) || this.units[index][0] >= 1 && this.units[index][0] <= 7 && (this.isTileBlocked(this.units[index][2] + this.attackStartX[index], this.units[index][3] - offset + Selectable.kind1To7FrameOffsets[11][1]) || this.isTileBlocked(this.units[index][2] + this.attackEndX[index], this.units[index][3] - offset + Selectable.kind1To7FrameOffsets[11][1]) || this.collidesWithSprites(this.units[index][2] + this.attackStartX[index], this.units[index][3] - offset + Selectable.kind1To7FrameOffsets[11][1], this.units[index][2] + this.attackEndX[index], this.units[index][3] - offset + Selectable.kind1To7FrameOffsets[11][1])))) {
								if (!blocked) {
									this.units[index][2] -= ((BaseCanvas)this.game).getStepX(0);
									this.units[index][3] -= ((BaseCanvas)this.game).getStepY(0);
								}
								climbBlocked = true;
								break;
							}
						}

						if (climbBlocked) {
							roll = 2;
						} else {
							this.setAction(index, 23);
							strafeAction = 26 + jitter();
							((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), strafeAction);
						}
					}

					(new StringBuffer("whichStrafeaction8 ")).append(strafeAction).toString();
				}

				if (roll == 2) {
					if (this.canShootAt(index) && !this.isBlockedByEntity(index)) {
						this.resetState(index);
						return;
					}

					break;
				}
			}

			return;
		}
		default:
			return;
		}

		this.turnToTarget(index);
	}

	/**
	 * Aims at the player and turns the facing a quarter turn toward them. A facing of 1 or 3
	 * becomes 0 or 2 by comparing y, and 0 or 2 becomes 3 or 1 by comparing x. The id is 16 plus
	 * the new facing; for example, facing 2 with the player at smaller x gives facing 3 and id 19.
	 * A facing outside 0 to 3 only sets action 4 and the aim point.
	 */
	private void turnToTarget(int index) {
		int dx = (this.game.playerX >> 8) - this.units[index][2];
		int dy = (this.game.playerY >> 8) - this.units[index][3];
		this.units[index][24] = (short)(dx + this.units[index][2]);
		this.units[index][25] = (short)(dy + this.units[index][3]);
		this.setAction(index, 4);
		if (this.units[index][16] != 3 && this.units[index][16] != 1) {
			if (this.units[index][16] == 0 || this.units[index][16] == 2) {
				if (this.game.playerX >> 8 < this.units[index][2]) {
					this.units[index][16] = 3;
					((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), 19 + jitter());
					return;
				}

				if (this.game.playerX >> 8 >= this.units[index][2]) {
					this.units[index][16] = 1;
					((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), 17 + jitter());
					return;
				}
			}
		} else {
			if (this.game.playerY >> 8 < this.units[index][3]) {
				this.units[index][16] = 0;
				((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), 16 + jitter());
				return;
			}

			if (this.game.playerY >> 8 >= this.units[index][3]) {
				this.units[index][16] = 2;
				((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), 18 + jitter());
				return;
			}
		}

	}

	/**
	 * Ends strafing by choosing a follow-up from the unit's kind. A kind 1 to 7 unit in range
	 * under isTargetInRange2 calls attackAtDistance, and kind 8 or 9 takes action 28; both then
	 * aim at the player. Kind 0, and any kind above 0 that is out of range, takes action 4 with id
	 * 16 plus the facing. A negative kind only has column 1 zeroed, and a kind above 9 in range
	 * only gets the aim point.
	 */
	private void resetState(int index) {
		this.units[index][1] = 0;
		if (this.units[index][0] > 0) {
			if (this.isTargetInRange2(index)) {
				if (this.units[index][0] >= 1 && this.units[index][0] <= 7) {
					this.attackAtDistance(index);
				} else if (this.units[index][0] == 8 || this.units[index][0] == 9) {
					this.setAction(index, 28);
				}

				this.units[index][24] = (short)((this.game.playerX >> 8) - this.units[index][2] + this.units[index][2]);
				this.units[index][25] = (short)((this.game.playerY >> 8) - this.units[index][3] + this.units[index][3]);
				// Column 1 is zeroed again after the attack call as well as at entry.
				this.units[index][1] = 0;
			} else {
				((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), 16 + this.units[index][16] + jitter());
				this.setAction(index, 4);
			}
		}

		// Kind 0 is handled here because the kind > 0 branch above never applies to it.
		if (this.units[index][0] == 0) {
			((BaseCanvas)this.game).playAnimation(100 + index, this.getAnimationId(index), 16 + this.units[index][16] + jitter());
			this.setAction(index, 4);
		}

	}

}
