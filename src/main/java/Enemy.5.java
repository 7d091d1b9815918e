/**
 * An enemy unit. The state of every unit is kept in the attributes table,
 * one row per unit entry.
 */
public class Enemy  implements UnitTable, Collidable,
LevelData, Animated, Resettable{  

	/**
	 * The reference to the game engine 
	 */
	public GameEngine game;
	
	/**
	 * While set, isPlayerInRange never reports the player as in range.
	 */
	public boolean active;

	public byte mode = 0;

	public byte[] animBase;

	/**
	 * Offsets of the boxes probed for collisions: attackBoxX1/X2 above the
	 * unit before a jump, the bodyBox values around the unit after it moves.
	 */
	public byte[] attackBoxX1,  attackBoxX2,
	bodyBoxX1, bodyBoxY1,
	bodyBoxX2, bodyBoxY2;


	/**
	 * Indexed as [entry][column]. The code here reads columns 2 and 3 as the unit's x and y, in
	 * the same units as playerX >> 8, and column 4 as its state. Column 0 picks branches as 0, 1
	 * to 7, or 8 and 9. Column 16 is a facing value from 0 to 3 that shifts animation numbers, and
	 * columns 24 and 25 hold a target point.
	 */
	public short attributes[][];

	/**
	 * Runs the behaviour of a unit whose state (column 4) is 18 or 19.
	 * @param entry is the unit index
	 */

	public void updateBehavior2(int entry) {
		// Holds the randomRange(1, 2) result, and a blocked jump forces it to 2 so that the
		// advance-or-face branch runs in the same call.
		byte decide;
		byte strafeChoice;
		// Set when the body box is blocked. The jump test later reads it to learn whether the move
		// deltas were already subtracted.
		boolean retval = false;
		// Set when any tested jump height is blocked.
		boolean actionFlag2 = false;
		// Stays -1 in the log when no strafe or jump animation was chosen, for example when a
		// blocked jump became decide = 2.
		int whichStrafeaction = -1;


		// Only states 18 and 19 do anything; every other state falls to default and returns with
		// nothing changed.
		switch (attributes[entry][4]) {

		case 18:

			// Both corners of the body box and the segment between them are tested against the
			// level, and both corners against other units. The unit's own index is passed so that
			// it does not collide with itself.
			if (isPointBlocked(attributes[entry][2] + bodyBoxX1[entry],
					attributes[entry][3] + bodyBoxY1[entry])
					|| isPointBlocked(attributes[entry][2] + bodyBoxX2[entry],
							attributes[entry][3] + bodyBoxY2[entry])
					|| isSegmentBlocked(attributes[entry][2] + bodyBoxX1[entry],
							attributes[entry][3] + bodyBoxY1[entry],
							attributes[entry][2] + bodyBoxX2[entry],
							attributes[entry][3] + bodyBoxY2[entry])
					|| hitsOtherUnit(attributes[entry][2] + bodyBoxX1[entry],
							attributes[entry][3] + bodyBoxY1[entry], entry)
					|| hitsOtherUnit(attributes[entry][2] + bodyBoxX2[entry],
							attributes[entry][3] + bodyBoxY2[entry], entry)) {
				retval = true;
			}

			if (retval) {
				// Subtracts the deltas reported by getMoveDeltaX(0) and getMoveDeltaY(0), stepping
				// the unit back off the blocked spot before the distance check uses its position.
				attributes[entry][2] -= ((GameView) (game)).getMoveDeltaX(0);
				attributes[entry][3] -= ((GameView) (game)).getMoveDeltaY(0);

				// Within 524 of the player, a blocked unit picks a new action and leaves the
				// switch. Farther away there is no break, so it falls through to the timed
				// decision below with retval still true.
				if (distance(attributes[entry][2],
						attributes[entry][3],
						(game.playerX >> 8), (game.playerY >> 8)) <= 524L) {
					// Needs canAdvance to hold and no attack hit. Otherwise the else branch moves
					// a unit in category 1 to 7, or turns the unit to face left.
					if (((canAdvance(entry)
							&& (checkAttackHit(entry)) == false))) {

						game.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
						// A category 0 unit that sees the player in range attacks. Any other unit
						// heads for the player in state 4.
						if (((isPlayerInRange(entry) && (attributes[entry][0] == 0)))) {
							game.log("sddddddddddddddddddd");
							chooseAttackDirection(entry);
						} else {
							// XDistance plus the unit's x is just playerX >> 8, so columns 24 and
							// 25 end up as the player's position cast to short. For example,
							// playerX 76800 gives 300, and with the unit at 120, XDistance is 180
							// and 300 is stored.
							int XDistance = (game.playerX >> 8)
							- (attributes[entry][2]);
							int YDistance = (game.playerY >> 8)
							- (attributes[entry][3]);
							attributes[entry][24] = (short) (XDistance + (attributes[entry][2]));
							attributes[entry][25] = (short) (YDistance + (attributes[entry][3]));
							// The animation number is 4 + facing + offset base, so it follows the
							// current column 16 value.
							setState(entry, 4);
							((GameView) game).setAnimation((100 + entry),
									getSpriteOffset(entry), (4
											+ (attributes[entry][16]) + (getOffsetBase(entry))));
						}
					} else {
						// Column 10 is cleared before moveUnit runs for units in category 1 to 7.
						if (((((attributes[entry][0] >= 1)) && (((attributes[entry][0]) <= (7)))))) {
							attributes[entry][10] = 0;
							moveUnit(entry);
						} else {
							if (((isPlayerInRange(entry) && (attributes[entry][0] == 0)))) {
								game.log("sddddddddddddddddddd");
								chooseAttackDirection(entry);
							} else {
								// Facing 3 pairs with animation 19 + base, the same pairing
								// faceTarget uses, where the animation is 16 + facing: 16 + 3 =
								// 19.
								attributes[entry][16] = 3;
								attributes[entry][10] = 0;
								setState(entry, 3);
								((GameView) game).setAnimation((100 + entry),
										getSpriteOffset(entry),
										(19 + (getOffsetBase(entry))));
							}
						}
					}
					// Leaves the switch so the random choice below is skipped for this call.
					break;
				} 
			}

			// A unit in category 1 to 7 that is attacking the player turns to face it on every
			// call instead of choosing a random action.
			if ((((((((attributes[entry][0]) >= (1)) && ((attributes[entry][0]) <= (7)))))) && (isAttackingPlayer(entry) == true))) {
				faceTarget(entry);
				game.log("here i hve a collision with jack 33333");
			} else if ((((((GameView) game).getAnimTime(100 + entry)) >= (getSpeed(entry))))) {
				// Result 1 strafes or jumps, and result 2 advances or faces the player. The strafe
				// branches handle 1 to 3, and any other result sets no state.
				decide = game.randomRange(1, 2);
				if (((decide == 1))) {
					strafeChoice = game.randomRange(1, 3);
					if (((strafeChoice == 1))) {
						setState(entry, 18);
						// Strafe one uses state 18 with animation 12 + base, and strafe two uses
						// state 19 with animation 13 + base.
						whichStrafeaction = (12 + (getOffsetBase(entry)));
						((GameView) game).setAnimation((100 + entry),
								getSpriteOffset(entry),
								whichStrafeaction);
					} else if (((strafeChoice == 2))) {
						setState(entry, 19);
						whichStrafeaction = (13 + (getOffsetBase(entry)));
						((GameView) game).setAnimation((100 + entry),
								getSpriteOffset(entry),
								whichStrafeaction);
					} else if (((strafeChoice == 3))) {
						// Tests heights from 0 up to 24 in steps of tileSize >> 1. With tileSize
						// 16 the step is 8, giving the heights 0, 8, 16 and 24. The loop requires
						// tileSize of at least 2 so that the step is positive.
						for (int jumptry = 0;
						jumptry <= (24); jumptry += (game.tileSize >> 1)) {
							// At each height the top edge of the attack box is tested. Its y
							// offset is row 11, column 1 of the frame box table picked by
							// category: idle for 0, special for 8 or 9, attack for 1 to 7.
							// Categories outside 0 to 9 never count as blocked, so for them the
							// jump always goes ahead.
							if ((attributes[entry][0] == 0
									&& (isPointBlocked(attributes[entry][2] + attackBoxX1[entry],
											(attributes[entry][3] - jumptry) + Animated.idleFrameBoxes[11][1])
										|| isPointBlocked(attributes[entry][2] + attackBoxX2[entry],
											(attributes[entry][3] - jumptry) + Animated.idleFrameBoxes[11][1])
										|| isSegmentBlocked(attributes[entry][2] + attackBoxX1[entry],
											(attributes[entry][3] - jumptry) + Animated.idleFrameBoxes[11][1],
											(attributes[entry][2] + attackBoxX2[entry]),
											(attributes[entry][3] - jumptry) + Animated.idleFrameBoxes[11][1])))
							 || ((attributes[entry][0] == 8 || attributes[entry][0] == 9)
									&& (isPointBlocked(attributes[entry][2] + attackBoxX1[entry],
											(attributes[entry][3] - jumptry) + Animated.specialFrameBoxes[11][1])
										|| isPointBlocked(attributes[entry][2] + attackBoxX2[entry],
											(attributes[entry][3] - jumptry) + Animated.specialFrameBoxes[11][1])
										|| isSegmentBlocked(attributes[entry][2] + attackBoxX1[entry],
											(attributes[entry][3] - jumptry) + Animated.specialFrameBoxes[11][1],
											(attributes[entry][2] + attackBoxX2[entry]),
											(attributes[entry][3] - jumptry) + Animated.specialFrameBoxes[11][1])))
							 || (attributes[entry][0] >= 1 && attributes[entry][0] <= 7
									&& (isPointBlocked(attributes[entry][2] + attackBoxX1[entry],
											(attributes[entry][3] - jumptry) + Animated.attackFrameBoxes[11][1])
										|| isPointBlocked(attributes[entry][2] + attackBoxX2[entry],
											(attributes[entry][3] - jumptry) + Animated.attackFrameBoxes[11][1])
										|| isSegmentBlocked(attributes[entry][2] + attackBoxX1[entry],
											(attributes[entry][3] - jumptry) + Animated.attackFrameBoxes[11][1],
											(attributes[entry][2] + attackBoxX2[entry]),
											(attributes[entry][3] - jumptry) + Animated.attackFrameBoxes[11][1])))) {
								// The first blocked height undoes the move, unless it was undone
								// above, and turns the jump into a decide = 2 action below, in
								// this same call.
								if (!retval) {
									// retval can only be true here when the unit was blocked but
									// farther than 524 from the player, and then the deltas were
									// already subtracted once.
									attributes[entry][2] -= ((GameView) (game)).getMoveDeltaX(0);
									attributes[entry][3] -= ((GameView) (game)).getMoveDeltaY(0);
								}
								actionFlag2 = true;
								break;
							}
						}
						// If no height was blocked, the jump starts as state 23 with animation 26
						// + base.
						if (((actionFlag2 == true))) {
							decide = 2;
						} else {
							setState(entry, 23);
							whichStrafeaction = (26 + (getOffsetBase(entry)));
							((GameView) game).setAnimation((100 + entry),
									getSpriteOffset(entry),
									whichStrafeaction);
						}
					}
					game.log(new StringBuffer().append("whichStrafeaction7 ").
							append(whichStrafeaction).
							toString());
				}
				// Reached either from the random draw or from a blocked jump. When canAdvance
				// holds and there is no attack hit, retreat runs; otherwise faceTarget does.
				if (((decide == 2))) {
					if (((canAdvance(entry)
							&& ((checkAttackHit(entry)) == false)))) {
						retreat(entry);
					} else {
						faceTarget(entry);
					}
				}
			}
			break;

		// Mirrors state 18, with two differences. When advancing is possible, it goes straight to
		// state 4 without the isPlayerInRange check. And its fallback facing is 1 with animation
		// 17 + base instead of 3 with 19.
		case 19:

			if (isPointBlocked(attributes[entry][2] + bodyBoxX1[entry],
					attributes[entry][3] + bodyBoxY1[entry])
					|| isPointBlocked(attributes[entry][2] + bodyBoxX2[entry],
							attributes[entry][3] + bodyBoxY2[entry])
					|| isSegmentBlocked(attributes[entry][2] + bodyBoxX1[entry],
							attributes[entry][3] + bodyBoxY1[entry],
							attributes[entry][2] + bodyBoxX2[entry],
							attributes[entry][3] + bodyBoxY2[entry])
					|| hitsOtherUnit(attributes[entry][2] + bodyBoxX1[entry],
							attributes[entry][3] + bodyBoxY1[entry], entry)
					|| hitsOtherUnit(attributes[entry][2] + bodyBoxX2[entry],
							attributes[entry][3] + bodyBoxY2[entry], entry)) {
				retval = true;
			}

			if (retval) {
				attributes[entry][2] -= ((GameView) (game)).getMoveDeltaX(0);
				attributes[entry][3] -= ((GameView) (game)).getMoveDeltaY(0);

				// The same 524 distance limit as state 18 decides whether the blocked unit acts
				// and breaks, or falls through.
				if (distance(attributes[entry][2],
						attributes[entry][3],
						(game.playerX >> 8), (game.playerY >> 8)) <= 524L) {
					// Unlike state 18, a unit here that can advance always heads for the player,
					// with no attack even when the player is in range.
					if (((canAdvance(entry)
							&& (checkAttackHit(entry)) == false))) {
						game.log("##############################3");
						int XDistance = (game.playerX >> 8)
						- (attributes[entry][2]);
						int YDistance = (game.playerY >> 8)
						- (attributes[entry][3]);
						attributes[entry][24] = (short) (XDistance + (attributes[entry][2]));
						attributes[entry][25] = (short) (YDistance + (attributes[entry][3]));
						setState(entry, 4);
						((GameView) game).setAnimation((100 + entry),
								getSpriteOffset(entry), (4
										+ (attributes[entry][16]) + (getOffsetBase(entry))));
					} else {
						if (((((attributes[entry][0] >= 1)) && ((attributes[entry][0]) <= 7)))) {
							attributes[entry][10] = 0;
							moveUnit(entry);
						} else {
							if (((isPlayerInRange(entry)))
									&& (attributes[entry][0] == 0)) {
								game.log("sddddddddddddddddddd");
								chooseAttackDirection(entry);
							}  else {
								// Facing 1 pairs with animation 17 + base, since 16 + 1 = 17.
								attributes[entry][16] = 1;
								attributes[entry][10] = 0;
								setState(entry, 3);
								((GameView) game).setAnimation(100 + entry,
										getSpriteOffset(entry),
										17 + (getOffsetBase(entry)));
							}
						}
					}
					break;
				} 
			}

			// The timed decision below matches state 18 exactly, so a change to one should
			// normally be made to both.
			if ((((((attributes[entry][0] >= 1)) && ((attributes[entry][0]) <= 7)))
					&& (isAttackingPlayer(entry) == true))) {
				faceTarget(entry);
				game.log("here i hve a collision with jack 33333");
			} else if (((((GameView) (game)).getAnimTime((100 + entry))) >= (getSpeed(entry)))) {
				decide = game.randomRange(1, 2);
				if (((decide == 1))) {
					strafeChoice = game.randomRange(1, 3);
					if (((strafeChoice == 1))) {
						setState(entry, 18);
						whichStrafeaction = (12 + (getOffsetBase(entry)));
						((GameView) game).setAnimation((100 + entry),
								getSpriteOffset(entry),
								whichStrafeaction);
					} else if (((strafeChoice == 2))) {
						setState(entry, 19);
						whichStrafeaction = (13 + (getOffsetBase(entry)));
						((GameView) game).setAnimation((100 + entry),
								getSpriteOffset(entry),
								whichStrafeaction);
					} else if (((strafeChoice == 3))) {
						for (int jumptry = 0;
						jumptry <= (24); jumptry += (game.tileSize >> 1)) {
							if ((attributes[entry][0] == 0
									&& (isPointBlocked(attributes[entry][2] + attackBoxX1[entry],
											(attributes[entry][3] - jumptry) + Animated.idleFrameBoxes[11][1])
										|| isPointBlocked(attributes[entry][2] + attackBoxX2[entry],
											(attributes[entry][3] - jumptry) + Animated.idleFrameBoxes[11][1])
										|| isSegmentBlocked(attributes[entry][2] + attackBoxX1[entry],
											(attributes[entry][3] - jumptry) + Animated.idleFrameBoxes[11][1],
											(attributes[entry][2] + attackBoxX2[entry]),
											(attributes[entry][3] - jumptry) + Animated.idleFrameBoxes[11][1])))
							 || ((attributes[entry][0] == 8 || attributes[entry][0] == 9)
									&& (isPointBlocked(attributes[entry][2] + attackBoxX1[entry],
											(attributes[entry][3] - jumptry) + Animated.specialFrameBoxes[11][1])
										|| isPointBlocked(attributes[entry][2] + attackBoxX2[entry],
											(attributes[entry][3] - jumptry) + Animated.specialFrameBoxes[11][1])
										|| isSegmentBlocked(attributes[entry][2] + attackBoxX1[entry],
											(attributes[entry][3] - jumptry) + Animated.specialFrameBoxes[11][1],
											(attributes[entry][2] + attackBoxX2[entry]),
											(attributes[entry][3] - jumptry) + Animated.specialFrameBoxes[11][1])))
							 || (attributes[entry][0] >= 1 && attributes[entry][0] <= 7
									&& (isPointBlocked(attributes[entry][2] + attackBoxX1[entry],
											(attributes[entry][3] - jumptry) + Animated.attackFrameBoxes[11][1])
										|| isPointBlocked(attributes[entry][2] + attackBoxX2[entry],
											(attributes[entry][3] - jumptry) + Animated.attackFrameBoxes[11][1])
										|| isSegmentBlocked(attributes[entry][2] + attackBoxX1[entry],
											(attributes[entry][3] - jumptry) + Animated.attackFrameBoxes[11][1],
											(attributes[entry][2] + attackBoxX2[entry]),
											(attributes[entry][3] - jumptry) + Animated.attackFrameBoxes[11][1])))) {
								// As in state 18, this keeps the deltas from being subtracted
								// twice when the body check already stepped the unit back.
								if (!retval) {
									attributes[entry][2] -= ((GameView) (game)).getMoveDeltaX(0);
									attributes[entry][3] -= ((GameView) (game)).getMoveDeltaY(0);
								}
								actionFlag2 = true;
								break;
							}
						}
						if (((actionFlag2 == true))) {
							decide = 2;
						} else {
							setState(entry, 23);
							whichStrafeaction = (26 + (getOffsetBase(entry)));
							((GameView) game).setAnimation((100 + entry),
									getSpriteOffset(entry),
									whichStrafeaction);
						}
					}
					game.log(new StringBuffer().append("whichStrafeaction8 ").
							append(whichStrafeaction).
							toString());
				}
				// A blocked jump lands here with decide forced to 2.
				if (((decide == 2))) {
					if (((canAdvance(entry)
							&& ((checkAttackHit(entry)) == false)))) {
						retreat(entry);
					} else {
						faceTarget(entry);
					}
				}
			}
			break;

		default:
			break;
		}
	}


	/**
	 * Sets the unit's target to the player's position, puts it in state 4 and
	 * turns it towards the player.
	 * @param entry the unit index
	 */
	public void faceTarget(int entry){
		// Together with the next three lines this stores the player's position as the unit's
		// target. Adding the unit's own coordinate back cancels the difference.
		int XDistance = (game.playerX >> 8) - (attributes[entry][2]);
		int YDistance = (game.playerY >> 8) - (attributes[entry][3]);
		attributes[entry][24] = (short) (XDistance + (attributes[entry][2]));
		attributes[entry][25] = (short) (YDistance + (attributes[entry][3]));
		setState(entry, 4);
		// Horizontal facings 1 and 3 switch to a vertical facing, and vertical facings 0 and 2
		// switch to a horizontal one. Any other facing value leaves the animation unchanged and
		// sets only the target and state. Example: facing 1, player y 80 and unit y 100 give
		// facing 0 and animation 16 + base.
		if (((attributes[entry][16] == 3) || (attributes[entry][16] == 1))) {
			if (((game.playerY >> 8) < (attributes[entry][3]))) {
				attributes[entry][16] = 0;
				((GameView) game).setAnimation((100 + entry),
						getSpriteOffset(entry),
						(16 + (getOffsetBase(entry))));
			} else {
				// Always true once the first test fails, so a unit facing 1 or 3 always gets
				// facing 2 here.
				if (((game.playerY >> 8) >= (attributes[entry][3]))) {
					attributes[entry][16] = 2;
					((GameView) game).setAnimation((100 + entry),
							getSpriteOffset(entry),
							(18 + (getOffsetBase(entry))));
				}
			}
		} else {
			if (((((attributes[entry][16] == 0))
					|| ((attributes[entry][16] == 2))))) {
				// A player left of the unit gives facing 3 with animation 19 + base; otherwise the
				// facing becomes 1 with animation 17 + base.
				if (((game.playerX >> 8) < (attributes[entry][2]))) {
					attributes[entry][16] = 3;
					((GameView) game).setAnimation((100 + entry),
							getSpriteOffset(entry),
							(19 + (getOffsetBase(entry))));
				} else {
					if (((game.playerX >> 8) >= (attributes[entry][2]))) {
						attributes[entry][16] = 1;
						((GameView) game).setAnimation((100 + entry),
								getSpriteOffset(entry),
								(17 + (getOffsetBase(entry))));
					}
				}
			}
		}
	}


	/**
	 * Starts an attack when the player is in range, otherwise sets the
	 * unit back to state 4.
	 * @param entry the unit index
	 */
	public void retreat(int entry) {

		// Column 1 is cleared on every call, whatever the category.
		attributes[entry][1] = 0;
		// Only positive categories attack. Category 0 is handled after this block, and negative
		// categories change nothing beyond column 1.
		if (((attributes[entry][0]) > (0))) {
			// In range, category 1 to 7 starts an attack and 8 or 9 enters state 28. Higher
			// categories change no state but still get the player as target.
			if (((isInRange(entry)))) {
				if (((
						(((attributes[entry][0] >= 1)) && ((attributes[entry][0]) <= 7))))) {
					startAttack(entry);
				} else if (((
						((attributes[entry][0] == 8)) || (((attributes[entry][0] == 9)))))) {
					setState(entry, 28);
				}
				// Like faceTarget, the unit's coordinate cancels out, leaving the player's
				// position as the target.
				attributes[entry][24] = (short) ((game.playerX >> 8)
						- (attributes[entry][2]) + (attributes[entry][2]));
				attributes[entry][25] = (short) ((game.playerY >> 8)
						- (attributes[entry][3]) + (attributes[entry][3]));
				attributes[entry][1] = 0;
			} else {
				((GameView) game).setAnimation((100 + entry), getSpriteOffset(entry),
						(16 + (attributes[entry][16]) + (getOffsetBase(entry))));
				setState(entry, 4);
			}
		}

		// A category 0 unit never attacks from here. It always idles in state 4 with animation 16
		// + facing + base.
		if (((attributes[entry][0] == 0))) {
			((GameView) game).setAnimation((100 + entry), getSpriteOffset(entry),
					(16 + (attributes[entry][16]) + (getOffsetBase(entry))));
			setState(entry, 4);
		}
	}



	/**
	 * Returns the animation time a unit waits in its current state before
	 * choosing a new action; 0 for states without a limit.
	 * @param entry the unit index
	 */
	public int getSpeed(int entry) {
		// States 12 to 23 each set a limit by category, and any other state returns 0, which the
		// timed check in updateBehavior2 is always already past. Category 0 gets 300 in states 12
		// to 15, 600 in 16 and 17, 360 in 18 and 19, and 480 in 20 to 23.
		int speed = 0;
		if (((attributes[entry][4] == 12))) {
			if (((((attributes[entry][0] == 0))))) {
				speed = 300;
			} else if ((((((((attributes[entry][0]) >= (1)) && ((attributes[entry][0]) <= (7)))))))) {
				// Category 1 to 7 gets 375 in states 12 to 19, 525 in 20, and 450 in 21 to 23.
				speed = 375;
			} else {
				// Any other category gets 500 in states 12 to 19, 800 in 20, and 420 in 21 to 23.
				speed = 500;
			}
		} else if (((attributes[entry][4] == 13))) {
			if (((((attributes[entry][0] == 0))))) {
				speed = 300;
			} else if ((((((((attributes[entry][0]) >= (1)) && ((attributes[entry][0]) <= (7)))))))) {
				speed = 375;
			} else {
				speed = 500;
			}
		} else if (((attributes[entry][4] == 14))) {
			if (((((attributes[entry][0] == 0))))) {
				speed = 300;
			} else if ((((((((attributes[entry][0]) >= (1)) && ((attributes[entry][0]) <= (7)))))))) {
				speed = 375;
			} else {
				speed = 500;
			}
		} else if (((attributes[entry][4] == 15))) {
			if (((((attributes[entry][0] == 0))))) {
				speed = 300;
			} else if ((((((((attributes[entry][0]) >= (1)) && ((attributes[entry][0]) <= (7)))))))) {
				speed = 375;
			} else {
				speed = 500;
			}
		} else if (((attributes[entry][4] == 16))) {
			if (((((attributes[entry][0] == 0))))) {
				speed = 600;
			} else if ((((((((attributes[entry][0]) >= (1)) && ((attributes[entry][0]) <= (7)))))))) {
				speed = 375;
			} else if (((attributes[entry][11] == 7))) {
				speed = 500;
			} else {
				speed = 500;
			}
		} else if (((attributes[entry][4] == 17))) {
			if (((((attributes[entry][0] == 0))))) {
				speed = 600;
			} else if ((((((((attributes[entry][0]) >= (1)) && ((attributes[entry][0]) <= (7)))))))) {
				speed = 375;
			} else if (((attributes[entry][11] == 7))) {
				speed = 500;
			} else {
				speed = 500;
			}
		} else if (((attributes[entry][4] == 19))) {
			if (((((attributes[entry][0] == 0))))) {
				speed = 360;
			} else if ((((((((attributes[entry][0]) >= (1)) && ((attributes[entry][0]) <= (7)))))))) {
				speed = 375;
			} else {
				speed = 500;
			}
		} else if (((attributes[entry][4] == 18))) {
			if (((((attributes[entry][0] == 0))))) {
				speed = 360;
			} else if ((((((((attributes[entry][0]) >= (1)) && ((attributes[entry][0]) <= (7)))))))) {
				speed = 375;
			} else {
				speed = 500;
			}
		} else if (((attributes[entry][4] == 20))) {
			if (((((attributes[entry][0] == 0))))) {
				speed = 480;
			} else if ((((((((attributes[entry][0]) >= (1)) && ((attributes[entry][0]) <= (7)))))))) {
				speed = 525;
			} else {
				speed = 800;
			}
		} else if (((attributes[entry][4] == 21))) {
			if (((((attributes[entry][0] == 0))))) {
				speed = 480;
			} else if ((((((((attributes[entry][0]) >= (1)) && ((attributes[entry][0]) <= (7)))))))) {
				speed = 450;
			} else {
				speed = 420;
			}
		} else if (((attributes[entry][4] == 22))) {
			if (((((attributes[entry][0] == 0))))) {
				speed = 480;
			} else if ((((((((attributes[entry][0]) >= (1)) && ((attributes[entry][0]) <= (7)))))))) {
				speed = 450;
			} else {
				speed = 420;
			}
		} else if (((attributes[entry][4] == 23))) {
			if (((((attributes[entry][0] == 0))))) {
				speed = 480;
			} else if ((((((((attributes[entry][0]) >= (1)) && ((attributes[entry][0]) <= (7)))))))) {
				speed = 450;
			} else {
				speed = 420;
			}
		}

		return speed;
	}


	/**
	 * Calculates the distance based on Pythgaros rule
	 * @param x1 the x starting location
	 * @param y1 the y starting location
	 * @param x2 the x ending location
	 * @param y2 the y ending location
	 * @return the distance from the starting location to the ending location. 
	 */
	public long distance(int x1, int y1, int x2, int y2) {
		// The absolute differences are widened to long before squaring, so the squares and their
		// sum are computed in long. For points (0, 0) and (3, 4), the sum 25 is passed to
		// GameEngine.sqrt.
		long dx = Math.abs(x2 - x1);
		long dy = Math.abs(y2 - y1);

		return (GameEngine.sqrt(((dx * dx) + (dy * dy))));
	}

	/**
	 * Checks the distance between the player and enemy and returns true if the
	 * enemy is within the range value, has a clear line to the player and the
	 * player is still alive.
	 * @param entry the unit index
	 * @return true if the enemy is within atack range of the player; false otherwise
	 */
	public boolean isPlayerInRange(int entry) {
		// Stays false unless every test below passes.
		boolean atcheck = false;
		long distance = 0;
		// When playerDirection is 1, the distance is measured to a point 16 to the left of the
		// player instead of the player's own x.
		if (((game.playerDirection == (int) 1))) {
			distance = (distance(attributes[entry][2],
					attributes[entry][3], ((game.playerX >> 8) - 16),
					((game.playerY >> 8))));
		} else {
			distance = (distance(attributes[entry][2],
					attributes[entry][3], ((game.playerX >> 8)),
					((game.playerY >> 8))));
		}

		// Passes only while active is false, the line of sight is clear and there is no attack
		// hit. Nonzero categories aim the sight line at playerPixelX and category 0 at playerX >>
		// 8. Both aim 10 above the player's y and pass 4 and 1 to isLineOfSightBlocked.
		if (((
				((((!active)
						&& (((((((int) attributes[entry][0] != (int) 0))
								&& ((game.isLineOfSightBlocked(attributes[entry][2], attributes[entry][3],
										game.playerPixelX, (((game.playerY >> 8)) - 10), 4, 1)) == false)))
										|| ((((attributes[entry][0] == 0)) && ((game.isLineOfSightBlocked(attributes[entry][2], attributes[entry][3],
												(game.playerX >> 8), (((game.playerY >> 8)) - 10), 4, 1)) == false)))))))
												&& (((checkAttackHit(entry)) == false)))))) {
			// The range limit comes from getAnimIndex for this unit, compared against the
			// direction-adjusted distance.
			if (((distance <= (getAnimIndex(entry))))) {
				// A player with zero or negative health is never reported as in range.
				if (((game.playerHealth > 0))) {
					atcheck = true;
				}
			}
		}

		return atcheck;
	}




}
