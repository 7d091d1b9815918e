import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements ProbabilityTable, Updatable, SpriteData, OffsetTable, ThresholdTable, Updatable2
{

	/**
	 * Per-frame input and state-machine step for the player, dispatched on state. Key presses are
	 * handled first (slot cycling, heal, ammo type), then the state switch moves, attacks or
	 * animates, and finally the player's screen bounds are recomputed for scrolling.
	 */
	private void updateState4() {
		if (!initialized) {
			beginUpdate();
		}
		int canAct = 1;
		// Input that changes slots is refused while an attack, carry or throw animation is running
		// (states 2, 5, 6, 13, 14), while input is locked, or while the cooldown is positive.
		if (inputLocked || state == 2 || state == 5 || state == 13 || state == 14 || state == 6 || cooldown > 0) {
			canAct = 0;
		}
		if (canAct != 0 && isKeyPressed(9)) {
			// cycle through weapon slots 0..2
			clearTarget();
			prevSlotState = currentAnim;
			prevSelected = activeSkill;
			fleeCount = 0;
			// Only the first press of a held key cycles; after more than five repeats with two or
			// more slots owned, mode 62 opens instead. The counter is reset so this does not fire
			// every frame.
			if (idleCount++ == 0) {
				// Coming from a skill slot (above 2), return to the last weapon slot used, or else
				// to the first owned weapon among 0..2.
				if (currentAnim > 2) {
					if (lastSlot == -1) {
						for (byte i = 0; i < 3; i++) {
							if (flags[i]) {
								currentAnim = i;
								activeSkill = i;
								lastSlot = i;
								break;
							}
						}
					} else {
						currentAnim = lastSlot;
						activeSkill = lastSlot;
						// This self-assignment has no effect; currentAnim and activeSkill already
						// take lastSlot.
						lastSlot = lastSlot;
					}
				} else {
					cycleSlots((byte) 0, (byte) 2);
				}
				updateSprite();
			} else if (idleCount > 5) {
				byte owned = 0;
				for (byte i2 = 0; i2 < 3; i2++) {
					if (flags[i2]) {
						owned++;
					}
				}
				if (owned > 1) {
					mode = 62;
					idleTimer = 300;
					idleCount = 0;
				}
			}
			// Leaving a skill slot (above 3) for a different slot cancels every target that slot
			// had set.
			if (prevSlotState > 3 && prevSlotState != currentAnim) {
				killTargetAll();
			}
			clearTarget();
		} else if (canAct != 0 && isKeyPressed(10)) {
			// cycle through skill slots 3..7
			if (nextState == 105) {
				nextState = -1;
			}
			prevSlotState = currentAnim;
			prevSelected = activeSkill;
			idleCount = 0;
			// When charged, the skill key always forces slot 3, whatever slots are owned.
			if (charged) {
				currentAnim = 3;
				activeSkill = 3;
				nextAnim = 3;
				updateSprite();
			} else if (fleeCount++ == 0) {
				if (currentAnim > -1 && currentAnim < 3) {
					if (nextAnim == -1) {
						for (byte i = 3; i <= 7; i++) {
							if (flags[i]) {
								currentAnim = i;
								activeSkill = i;
								nextAnim = i;
								if (i > 3) {
									// Skill slots above 3 map to activeSkill in groups of three;
									// for example slot 4 maps to 4, slot 5 to 7, and slot 6 to 10.
									// Each group holds the three ammo types of that slot.
									activeSkill = (byte) (4 + (i - 4) * 3);
								}
								break;
							}
						}
					} else {
						currentAnim = nextAnim;
						activeSkill = nextAnim;
						if (nextAnim > 3) {
							activeSkill = (byte) (4 + (nextAnim - 4) * 3);
						}
					}
				} else {
					cycleSlots((byte) 3, (byte) 7);
				}
				updateSprite();
			} else if (fleeCount > 5) {
				byte owned = 0;
				for (byte i3 = 3; i3 <= 7; i3++) {
					if (flags[i3]) {
						owned++;
					}
				}
				if (owned > 1) {
					mode = 63;
					idleTimer = 300;
					fleeCount = 0;
				}
			}
			if (prevSlotState > 3 && prevSlotState != currentAnim) {
				killTargetAll();
			} else if (prevSlotState == currentAnim) {
				currentAnim = prevSlotState;
				activeSkill = prevSelected;
			}
			if (activeSkill > 3) {
				// refill the loaded ammo from the skill's stock
				int lom = Updatable2.limits[activeSkill - 4][0] + 0 - ammo;
				// When the stock exceeds the clip size the clip is set to full, but the stock is
				// still reduced by lom below.
				if (skillLevels[activeSkill] > Updatable2.limits[activeSkill - 4][0] + 0) {
					ammo = (byte) (Updatable2.limits[activeSkill - 4][0] + 0);
				} else {
					if (lom > skillLevels[activeSkill]) {
						lom = skillLevels[activeSkill];
					}
					ammo = (byte) (lom + ammo);
				}
				skillLevels[activeSkill] -= lom;
				// Stock plus loaded ammo is kept within the cap limits[k][1].
				if (skillLevels[activeSkill] + ammo > Updatable2.limits[activeSkill - 4][1]) {
					skillLevels[activeSkill] = (short) (Updatable2.limits[activeSkill - 4][1] - ammo);
				}
			}
			clearTarget();
		} else if (isKeyPressed(12) && attackCount > 0 && health < maxHealth) {
			if (nextState == 94) {
				nextState = -1;
			}
			attackCount--;
			addHealth(70);
			blocked = false;
			if (isUnlocked(6)) {
				addEnergy(10);
			}
			if (isUnlocked(9)) {
				addHealth(14);
			}
			idleCount = 0;
			fleeCount = 0;
			selectEntry();
		} else {
			// Key 13 rotates between the three ammo types of the current skill group, but only if
			// at least one type has stock.
			if (isKeyPressed(13) && currentAnim > 3) {
				int idx2c = 0;
				// The group for slot s spans skillLevels[4+(s-4)*3] up to but not including that
				// index plus 3.
				int max = 4 + (currentAnim - 4) * 3 + 3;
				for (int i2 = 4 + (currentAnim - 4) * 3; i2 < max; i2++) {
					if (skillLevels[i2] > 0) {
						idx2c = 1;
					}
				}
				if (idx2c != 0) {
					byte before = chargeStep;
					chargeStep++;
					if (chargeStep > 2) {
						chargeStep = 0;
					}
					byte fv = 0;
					// The comparison is true only when the offset is zero, meaning the rotation is
					// back on the current type; the loaded ammo then counts as stock.
					if (activeSkill == activeSkill + (chargeStep - before)) {
						fv = ammo;
					}
					// Types with no stock are skipped, and chargeStep wraps 2 to 0. The loop ends
					// because the check above found stock in at least one type of the group.
					while (skillLevels[activeSkill + (chargeStep - before)] + fv <= 0) {
						chargeStep++;
						if (chargeStep > 2) {
							chargeStep = 0;
						}
						if (activeSkill == activeSkill + (chargeStep - before)) {
							fv = ammo;
						}
					}
					if (before != chargeStep) {
						// Loaded ammo goes back to the old type's stock, capped, before the clip
						// is reloaded from the new type.
						skillLevels[activeSkill] += ammo;
						if (skillLevels[activeSkill] > Updatable2.limits[activeSkill - 4][1]) {
							skillLevels[activeSkill] = Updatable2.limits[activeSkill - 4][1];
						}
						activeSkill += chargeStep - before;
						if (skillLevels[activeSkill] > Updatable2.limits[activeSkill - 4][0] + 0) {
							ammo = (byte) (Updatable2.limits[activeSkill - 4][0] + 0);
						} else {
							ammo = (byte) skillLevels[activeSkill];
						}
						skillLevels[activeSkill] -= ammo;
					}
				}
				selectEntry();
			}
			idleCount = 0;
			fleeCount = 0;
		}
		if (!initialized) {
			selectEntry();
		}
		boolean pres;
		// When keyCodes[8] is 8 or 21, the other of those two keys also counts as the fire key.
		if (!(pres = isKeyHeld(keyCodes[8])) && keyCodes[8] == 8) {
			pres = isKeyHeld((byte) 21);
		}
		if (!pres && keyCodes[8] == 21) {
			pres = isKeyHeld((byte) 8);
		}
		boolean mybinkey = isKeyPressed(15);
		boolean mybinkey2 = isKeyPressed(14);
		if (dodging) {
			mybinkey = false;
		}
		switch (state) {
		case 0:
		case 13: {
			forcedTarget = -1;
			checkHitboxes();
			flushSprites();
			byte dir = computeDirection();
			if (mybinkey2) {
				// In state 13 the player is holding an entry; pressing the interact key tries to
				// use it. Kind 51 grants a one-time event flag, and kind 46 gives a reward.
				if (state == 13 && entries[currentTargetId][3] == 0) {
					if (entries[currentTargetId][4] == 51) {
						if (!eventFlags[entries[currentTargetId][6]]) {
							currentMp++;
							// eventFlags has 17 entries, so entries[..][6] of kind-51 items must
							// lie in 0..16.
							eventFlags[entries[currentTargetId][6]] = true;
							boostCap((byte) entries[currentTargetId][6]);
							entries[currentTargetId][2] = 1;
							state = 0;
							clearTarget();
							updateSprite();
							holdingItem = false;
						}
						holdTimer = 0;
					} else if (entries[currentTargetId][4] == 46) {
						actionsCount++;
						entries[currentTargetId][8] = 0;
						entries[currentTargetId][2] = 1;
						coinCount = currentTargetId;
						addExtra(entries[coinCount][7]);
						state = 0;
						updateSprite();
						entries[currentTargetId][2] = 1;
						clearTarget();
						resetInput();
						showReward();
						holdingItem = false;
						holdTimer = 0;
					} else if (tryUseItem(entries[currentTargetId][4], currentTargetId)) {
						holdingItem = false;
						state = 0;
						updateSprite();
						entries[currentTargetId][2] = 1;
						clearTarget();
						resetInput();
						holdTimer = 0;
					} else {
						// The item could not be used, so a popup shows it; the item stays held.
						startPopup(entries[currentTargetId][4]);
					}
				} else if (canAct != 0) {
					short kind = -1;
					if (canInteract) {
						kind = interactType;
					}
					// kind stays -1 unless canInteract is set, so the default branch handles enemy
					// looting and reloading.
					switch (kind) {
					case 29:
						slot = -1;
						if (!itemFlags[2]) {
							mode = 112;
							itemFlags[2] = true;
							levelOffset = 2;
							break;
						}
						mode = 74;
						break;
					case 33:
						if (entries[currentIndex][6] == -1) {
							mode = 73;
							slot = -1;
							break;
						}
						if (entries[currentIndex][6] > -1) {
							// Column 6 holds an item offset; -50 marks the container as used, and
							// -111 in column 9 marks a static entry as done.
							tryUseItem((short) (byte) (21 + entries[currentIndex][6]), (short) 0);
							entries[currentIndex][6] = -50;
							if (currentIndex <= staticEntryLimit) {
								entries[currentIndex][9] = -111;
							}
						}
						break;
					case 34:
						// Gold is only collected while below 500; the prior value is kept in
						// goldAmount, presumably so the change can be shown.
						if (entries[currentIndex][6] != -50 && gold < 500) {
							goldAmount = gold;
							addGold(entries[currentIndex][9]);
							entries[currentIndex][9] = 0;
							entries[currentIndex][6] = -50;
						}
						break;
					case 36:
					case 37:
					case 38: {
						// The first press only arms the unlock; the second press tries all three
						// required items. The lock opens (column 6 set to -50) only once all three
						// have been used, which can take several presses.
						if (unlockStep == 0) {
							unlockStep = 1;
							break;
						}
						if (entries[currentIndex][6] != -50) {
							int firstUsed = 0;
							int secondUsed = 0;
							int thirdUsed = 0;
							if (tryUseItem(entries[currentIndex][6], currentIndex)) {
								firstUsed = 1;
								entries[currentIndex][6] = -1;
							}
							if (tryUseItem(entries[currentIndex][7], currentIndex)) {
								secondUsed = 1;
								entries[currentIndex][7] = -1;
							}
							if (tryUseItem(entries[currentIndex][8], currentIndex)) {
								thirdUsed = 1;
								entries[currentIndex][8] = -1;
							}
							if (firstUsed != 0 && secondUsed != 0 && thirdUsed != 0) {
								entries[currentIndex][6] = -50;
								unlockStep = 0;
								highlightIndex = -1;
							}
						}
						break;
					}
					case 52:
						if (currentIndex <= staticEntryLimit && entries[currentIndex][9] != -111) {
							entries[currentIndex][9] = -111;
							action = 0;
							active = true;
							callTarget = 229;
							removeHistory(228);
							pushHistory(229);
							highlightIndex = -1;
							command = 2;
						}
						break;
					case 55:
						if (currentIndex <= staticEntryLimit) {
							if (entries[currentIndex][9] != -111 && entries[currentIndex][9] != -112) {
								entries[currentIndex][9] = -111;
								setTarget(4, 0);
								highlightIndex = -1;
								action = 9;
								command = 10;
								active = true;
								break;
							}
							// The second stage requires the linked enemy slot's column 4 to be 0
							// or 32, and requires hasKey. Column 9 then moves from -111 to -112 so
							// this branch runs only once.
							if (entries[currentIndex][9] == -111
									&& (enemyAi.slots[enemyAi.slotOf(entries[currentIndex][8])][4] == 0
											|| enemyAi.slots[enemyAi.slotOf(entries[currentIndex][8])][4] == 32)
									&& hasKey) {
								entries[currentIndex][9] = -112;
								callTarget = 237;
								removeHistory(236);
								highlightIndex = -1;
								active = true;
								setTarget(4, 13);
								command = 9;
								action = 0;
							}
						}
						break;
					default: {
						if (kind != -1 && currentIndex != -1) {
							if (entries[currentIndex][3] == 0) {
								if (entries[currentIndex][4] == 46) {
									if (entries[currentIndex][8] == -1) {
										actionsCount++;
										entries[currentIndex][8] = 0;
										entries[currentIndex][2] = 1;
										coinCount = currentIndex;
										addExtra(entries[coinCount][7]);
										clearTarget();
										showReward();
										selectEntry();
									}
									break;
								}
								if (entries[currentIndex][4] == 51) {
									if (!eventFlags[entries[currentIndex][6]]) {
										currentMp++;
										eventFlags[entries[currentIndex][6]] = true;
										boostCap((byte) entries[currentIndex][6]);
										entries[currentIndex][2] = 1;
										clearTarget();
									}
									break;
								}
								if (tryUseItem(entries[currentIndex][4], currentIndex)) {
									entries[currentIndex][2] = 1;
									clearTarget();
									break;
								}
								startPopup(entries[currentIndex][4]);
							}
							break;
						}
						if (enemyIndex != -1) {
							// loot the enemy's three drop slots
							if (enemyAi.slots[enemyIndex][10] == -1 && enemyAi.slots[enemyIndex][7] != -1111) {
								lootStep = 0;
								enemyAi.slots[enemyIndex][10] = -2;
							} else if (enemyAi.slots[enemyIndex][10] == -2) {
								enemyAi.slots[enemyIndex][10] = -1;
								if (enemyAi.slots[enemyIndex][7] - 1 == 17) {
									if (gold < 500) {
										goldAmount = gold;
										addGold(enemyAi.slots[enemyIndex][34]);
										enemyAi.slots[enemyIndex][7] = -1;
									} else {
										startPopup(17);
									}
								} else if (tryUseItem((short) (byte) (enemyAi.slots[enemyIndex][7] - 1), (short) -1)) {
									enemyAi.slots[enemyIndex][7] = -1;
								} else if (enemyAi.slots[enemyIndex][7] > 0) {
									startPopup(enemyAi.slots[enemyIndex][7] - 1);
								}
								if (enemyAi.slots[enemyIndex][8] - 1 == 17) {
									if (gold < 500) {
										goldAmount = gold;
										addGold(enemyAi.slots[enemyIndex][34]);
										enemyAi.slots[enemyIndex][8] = -1;
									} else {
										startPopup(17);
									}
								} else if (tryUseItem((short) (byte) (enemyAi.slots[enemyIndex][8] - 1), (short) -1)) {
									enemyAi.slots[enemyIndex][8] = -1;
								} else if (enemyAi.slots[enemyIndex][8] > 0) {
									startPopup(enemyAi.slots[enemyIndex][8] - 1);
								}
								if (enemyAi.slots[enemyIndex][9] - 1 == 17) {
									if (gold < 500) {
										goldAmount = gold;
										addGold(enemyAi.slots[enemyIndex][34]);
										enemyAi.slots[enemyIndex][9] = -1;
									} else {
										startPopup(17);
									}
								} else if (tryUseItem((short) (byte) (enemyAi.slots[enemyIndex][9] - 1), (short) -1)) {
									enemyAi.slots[enemyIndex][9] = -1;
								} else if (enemyAi.slots[enemyIndex][9] > 0) {
									startPopup(enemyAi.slots[enemyIndex][9] - 1);
								}
								if (enemyAi.slots[enemyIndex][7] == -1 && enemyAi.slots[enemyIndex][9] == -1
										&& enemyAi.slots[enemyIndex][8] == -1) {
									enemyAi.slots[enemyIndex][10] = -3;
								}
							}
							// An enemy of kind 7 gives the key once. It also wakes the two slots
							// at counterA and counterB; those static indices must already point at
							// valid slots.
							if (enemyAi.slots[enemyIndex][0] == 7 && !hasKey) {
								setTarget(4, 4);
								callTarget = 235;
								removeHistory(229);
								active = false;
								hasKey = true;
								command = 7;
								if (lastTarget != -1) {
									entries[lastTarget][2] = 0;
								}
								enemyAi.slots[counterA][33] = 0;
								enemyAi.slots[counterA][4] = 3;
								enemyAi.slots[counterB][33] = 0;
								enemyAi.slots[counterB][4] = 6;
								counter = 1;
							}
							break;
						}
						// Key pressed while not interacting: start a reload when the skill has
						// stock and the clip is not full, or a recharge for weapon slots when
						// energy is below max and charges remain. Both run through cooldown 20.
						if (currentAnim > 3 && skillLevels[activeSkill] > 0
								&& ammo < Updatable2.limits[activeSkill - 4][0] + 0) {
							idleCount = 0;
							fleeCount = 0;
							if (idleCount2 == 0 && currentAnim > 3 && skillLevels[activeSkill] > 0
									&& ammo < Updatable2.limits[activeSkill - 4][0] + 0) {
								cooldown = 20;
								idleCount2 = 1;
								animTick = 0;
							}
							break;
						}
						if (currentAnim >= 0 && currentAnim < 3 && energy < maxEnergy && charges > 0) {
							if (nextState == 105) {
								nextState = -1;
							}
							cooldown = 20;
							idleCount2 = 1;
							animTick = 1;
						}
						break;
					}
					}
				}
				selectEntry();
			} else if (mybinkey && state == 13 && entries[currentTargetId][3] == 0) {
				// put the held item down
				holdingItem = false;
				holdTimer = 0;
				entries[currentTargetId][2] = 0;
				// Positions are fixed-point with 8 fractional bits; >>8 gives pixels in the entry
				// table.
				entries[currentTargetId][0] = (short) (playerX >> 8);
				entries[currentTargetId][1] = (short) (playerY >> 8);
				state = 0;
				highlightIndex = -1;
				updateSprite();
				clearTarget();
				resetInput();
			} else if (pres) {
				if (currentAnim != 5) {
					selectEntry();
				}
				// Firing is allowed for slot 3 always; for slots 0 and 1 with energy; for slot 2
				// with energy while carrying; when holding an item (throw); or for skill slots
				// with loaded ammo.
				if (currentAnim == 3 || currentAnim > -1 && currentAnim < 2 && energy > 0
						|| energy > 0 && currentAnim == 2 && carrying || state == 13
						|| currentAnim > 3 && activeSkill != -1 && ammo > 0) {
					int side = SpriteData.frameBounds[facing][2];
					int eX2 = playerX >> 8;
					int eY2;
					int baseY = eY2 = playerY >> 8;
					int px = 0;
					switch (side) {
					case 0:
						// A side-facing shot offsets the probe sideways and uses the current
						// slot's corner height; px 2 is passed on to isBlocked.
						eY2 = baseY += SpriteData.frameCorners[side][currentAnim * 2 + 1];
						eX2 -= 10;
						px = 2;
						break;
					case 1:
						eY2 = baseY += SpriteData.frameCorners[side][currentAnim * 2 + 1];
						eX2 += 15;
						px = 2;
						break;
					case 2:
						eY2 += 10;
						break;
					case 3:
						eY2 -= 20;
						break;
					default:
						break;
					}
					blockedIndex = -1;
					if (!isBlocked(eX2, eY2, playerX >> 8, baseY, 4, px)) {
						hasTarget = false;
						moveSteps = 0;
						if (state == 13) {
							holdingItem = false;
							holdTimer = 0;
							state = 6;
						} else {
							state = 2;
						}
						actionPending = true;
						// dir is cleared so the movement block below does not also run this frame.
						dir = -1;
						updateSprite();
					}
				}
			}
			if (dir != -1) {
				int px = playerX;
				int py = playerY;
				// moveByStep is applied only to probe the tiles of the turned pose; the position
				// is restored just below, and the real turn is made only if those tiles can be
				// walked on.
				if (dir != facing) {
					moveByStep(dir);
				}
				int nx = getTileId((playerX >> 8) + SpriteData.frameSteps[dir][0],
						(playerY >> 8) + SpriteData.frameSteps[dir][1]);
				int ny = getTileId((playerX >> 8) + SpriteData.frameSteps[dir][2],
						(playerY >> 8) + SpriteData.frameSteps[dir][3]);
				// restore the position after probing the turned frame
				playerX = px;
				playerY = py;
				if (!dodging && dir != facing) {
					// Facings above 3 are diagonal or slope poses and are refused by blocked
					// tiles; any facing is refused by tiles costlier than maxWalkCost.
					if (dir > 3 && (nx == blockedValue || ny == blockedValue) || nx > maxWalkCost || ny > maxWalkCost) {
						if (state != 13) {
							state = 0;
						}
						dir = facing;
					} else {
						moveByStep(dir);
					}
				} else if (!dodging && dir == facing) {
					int ggo = playerX + (SpriteData.frameBounds[facing][0] << 8);
					int ggo2 = playerY + (SpriteData.frameBounds[facing][1] << 8);
					if (state == 13) {
						state = 14;
					} else {
						state = 1;
					}
					int aheadA = getTileId((ggo >> 8) + SpriteData.frameSteps[facing][0],
							(ggo2 >> 8) + SpriteData.frameSteps[facing][1]);
					int aheadB = getTileId((ggo >> 8) + SpriteData.frameSteps[facing][2],
							(ggo2 >> 8) + SpriteData.frameSteps[facing][3]);
					int u7a = -1;
					if (facing > 3 && facing < 12) {
						if (SpriteData.frameBounds[facing][2] != 0 && SpriteData.frameBounds[facing][2] != 1) {
							if (SpriteData.frameBounds[facing][2] == 2 || SpriteData.frameBounds[facing][2] == 3) {
								u7a = getTileId((playerX >> 8) + SpriteData.frameSteps[facing][0],
										(playerY >> 8) + (SpriteData.frameSteps[facing][1] + SpriteData.frameSteps[facing][3]) / 2);
							}
						} else {
							u7a = getTileId((playerX >> 8) + (SpriteData.frameSteps[facing][0] + SpriteData.frameSteps[facing][2]) / 2,
									(playerY >> 8) + SpriteData.frameSteps[facing][1]);
						}
					}
					// For diagonal facings 4..11 an extra midpoint tile (u7a) is tested, so the
					// hero cannot slip between two walkable corners. u7a stays -1 for other
					// facings, which always passes.
					if ((facing <= 3 && dir <= 3 || aheadA != blockedValue && aheadB != blockedValue)
							&& aheadA <= maxWalkCost && aheadB <= maxWalkCost && u7a <= maxWalkCost && !checkHitboxes()) {
						if (aheadA != blockedValue && aheadB != blockedValue) {
							if (touchedIndex != -1 && entries[touchedIndex][2] != 1) {
								short[] gy = new short[5];
								getHitbox(gy, getSpriteBase((int) entries[touchedIndex][10]), entries[touchedIndex][5], 0);
								boolean canAttack = true;
								if (entries[touchedIndex][3] == 11 && entries[touchedIndex][2] == 6) {
									canAttack = false;
								}
								int aph23 = 10;
								if (facing > 7 && facing < 12) {
									aph23 = 15;
								}
								if (canAttack && rectsOverlap(gy[0] + entries[touchedIndex][0], gy[1] + entries[touchedIndex][1],
										gy[2], gy[3], (ggo >> 8) + SpriteData.frameOffsets[facing][0],
										(ggo2 >> 8) - 8 + SpriteData.frameOffsets[facing][1], aph23, 8)) {
									// Touching an entry of type 11 in sub-state 0 triggers its
									// action; type 11 in sub-state 6 cannot be touched.
									if (entries[touchedIndex][3] == 11 && entries[touchedIndex][2] == 0) {
										chooseAction(touchedIndex);
									}
									if (holdingItem) {
										state = 13;
									} else {
										state = 0;
									}
								}
							}
						} else {
							moveHero();
						}
					} else if (holdingItem) {
						state = 13;
					} else {
						state = 0;
					}
				}
				if (dodging && facing != dir) {
					if (facing <= 3 && dir <= 3) {
						// While dodging, each turn flips the side and picks a speed pair for
						// difficulty 0 or 1. Other difficulties keep the current speed.
						dodgeSide = dodgeSide == 1 ? (byte) 0 : (byte) 1;
						if (difficulty2 == 0) {
							moveSpeed = dodgeSide == 0 ? (short) 153 : (short) 333;
						} else if (difficulty2 == 1) {
							moveSpeed = dodgeSide == 0 ? (short) 20 : (short) 200;
						}
						int sideA = getTileId((playerX >> 8) + SpriteData.frameSteps[dir][0],
								(playerY >> 8) + SpriteData.frameSteps[dir][1]);
						int sideB = getTileId((playerX >> 8) + SpriteData.frameSteps[dir][2],
								(playerY >> 8) + SpriteData.frameSteps[dir][3]);
						if (state != 0 && state != 1) {
							state = 14;
						} else {
							state = 1;
						}
						facing = dir;
						clampHeight(sideA, sideB);
					} else {
						if (state != 13) {
							state = 0;
						}
						dir = facing;
					}
				} else if (dodging && facing == dir) {
					if (facing > 3) {
						if (state != 13) {
							state = 0;
						}
						dir = (byte) SpriteData.frameBounds[facing][2];
					} else if (state != 0 && state != 1) {
						state = 14;
					} else {
						state = 1;
					}
				}
				facing = dir;
				// The sprite frame index is the base direction plus 4 per slot, with slot -1
				// mapping to row 0.
				animFrame2 = (byte) (SpriteData.frameBounds[facing][2] + (currentAnim + 1) * 4);
				animFrame = SpriteData.frameBounds[facing][3];
				applyPose();
				if (!isAdjacent) {
					clearTarget();
				}
				moveSteps = 0;
				if (holdingItem) {
					positionWeapon();
				}
				updateSprite();
			}
			if (holdingItem) {
				positionWeapon();
			}
			if (hasTarget2 && targetIndex != -1 && stage == 1 && animIndex == 2 && flags[0] && energy <= 0 && charges == 0
					&& (entries[targetIndex][6] == -1 || entries[targetIndex][6] == -50)) {
				highlightIndex = -1;
				entries[targetIndex][6] = 1;
				if (entries[targetIndex][9]++ == 0) {
					setTarget(4, 5);
					break;
				}
				if (!paused) {
					setTarget(4, 6);
				}
			}
			break;
		}
		case 1:
		case 14: {
			forcedTarget = -1;
			byte dir;
			// No direction means stop walking, back to idle or to holding. A dodge ends once the
			// side tile and both foot tiles are clear of blockedValue.
			if ((dir = computeDirection()) == -1) {
				clearTarget();
				if (holdingItem) {
					state = 13;
				} else {
					state = 0;
				}
				int sideTile;
				if (facing == 1) {
					sideTile = getTileId((playerX >> 8) - 13, (playerY >> 8) - 4);
				} else {
					sideTile = getTileId((playerX >> 8) + 13, (playerY >> 8) - 4);
				}
				int nx = getTileId((playerX >> 8) + SpriteData.frameSteps[facing][0],
						(playerY >> 8) + SpriteData.frameSteps[facing][1]);
				int ny = getTileId((playerX >> 8) + SpriteData.frameSteps[facing][2],
						(playerY >> 8) + SpriteData.frameSteps[facing][3]);
				if (dodging && sideTile != blockedValue && nx != blockedValue && ny != blockedValue) {
					dodging = false;
				}
				updateSprite();
			}
			if (state != 0 && state != 13 && dir == facing) {
				flushSprites();
				// The first walking frame only turns; movement begins from the second step on.
				if (moveSteps++ > 0 && !dodging) {
					jumping = true;
					playerX += SpriteData.frameBounds[facing][0] << 8;
					playerY += SpriteData.frameBounds[facing][1] << 8;
				}
				int nx = getTileId((playerX >> 8) + SpriteData.frameSteps[facing][0],
						(playerY >> 8) + SpriteData.frameSteps[facing][1]);
				int ny = getTileId((playerX >> 8) + SpriteData.frameSteps[facing][2],
						(playerY >> 8) + SpriteData.frameSteps[facing][3]);
				int bb = -1;
				if (facing > 3 && facing < 12) {
					if (SpriteData.frameBounds[facing][2] != 0 && SpriteData.frameBounds[facing][2] != 1) {
						if (SpriteData.frameBounds[facing][2] == 2 || SpriteData.frameBounds[facing][2] == 3) {
							bb = getTileId((playerX >> 8) + SpriteData.frameSteps[facing][0],
									(playerY >> 8) + (SpriteData.frameSteps[facing][1] + SpriteData.frameSteps[facing][3]) / 2);
						}
					} else {
						bb = getTileId((playerX >> 8) + (SpriteData.frameSteps[facing][0] + SpriteData.frameSteps[facing][2]) / 2,
								(playerY >> 8) + SpriteData.frameSteps[facing][1]);
					}
				}
				// A diagonal step into a blocked tile is undone, and the hero stops.
				if (moveSteps > 1 && facing > 3 && (nx == blockedValue || ny == blockedValue)) {
					playerX -= SpriteData.frameBounds[facing][0] << 8;
					playerY -= SpriteData.frameBounds[facing][1] << 8;
					jumping = false;
					if (holdingItem) {
						state = 13;
					} else {
						state = 0;
					}
					updateSprite();
				}
				if (moveSteps > 1 && facing < 4 && (ny == blockedValue || nx == blockedValue || dodging)) {
					moveHero();
				}
				if (dodging) {
					int u7a;
					if (facing == 1) {
						u7a = getTileId((playerX >> 8) - 13, (playerY >> 8) - 4);
					} else {
						u7a = getTileId((playerX >> 8) + 13, (playerY >> 8) - 4);
					}
					if (u7a != blockedValue && nx != blockedValue && ny != blockedValue) {
						dodging = false;
					}
				}
				if (blockedUp && getTileId(playerX >> 8, (playerY >> 8) - 4) != blockedValue) {
					blockedUp = false;
				}
				// Only the first test depends on !dodging, because && binds tighter than ||; the
				// ny and bb checks apply even during a dodge.
				if (!dodging && nx > maxWalkCost || ny > maxWalkCost || bb > maxWalkCost) {
					endSpecialMove(true);
				} else if (checkHitboxes()) {
					endSpecialMove(false);
				}
			} else if (dir != -1) {
				clearTarget();
				if (!dodging) {
					moveByStep(dir);
				}
				if (dodging && facing != dir) {
					if (dir > 3) {
						if (!holdingItem) {
							state = 0;
						}
						dir = facing;
					} else {
						dodgeSide = dodgeSide == 1 ? (byte) 0 : (byte) 1;
						if (difficulty2 == 0) {
							moveSpeed = dodgeSide == 0 ? (short) 153 : (short) 333;
						} else if (difficulty2 == 1) {
							moveSpeed = dodgeSide == 0 ? (short) 20 : (short) 200;
						}
						clampHeight(getTileId((playerX >> 8) + SpriteData.frameSteps[dir][0], (playerY >> 8) + SpriteData.frameSteps[dir][1]),
								getTileId((playerX >> 8) + SpriteData.frameSteps[dir][2], (playerY >> 8) + SpriteData.frameSteps[dir][3]));
					}
				}
				facing = dir;
				if (holdingItem) {
					positionWeapon();
				}
				animFrame2 = (byte) (SpriteData.frameBounds[facing][2] + (currentAnim + 1) * 4);
				animFrame = SpriteData.frameBounds[facing][3];
				applyPose();
				updateSprite();
			}
			if (holdingItem) {
				positionWeapon();
			}
			int eX3 = playerX >> 8;
			int eY3 = playerY >> 8;
			// The loop runs up to and including zoneCount*2 in steps of 2, so frames2 (24 rows)
			// allows at most zoneCount 11.
			for (byte i3 = 0; i3 <= zoneCount * 2; i3 += 2) {
				if (isInsideRect(eX3, eY3, frames2[i3][0], frames2[i3][1], frames2[i3][2], frames2[i3][3])) {
					animIndex = i3;
					updateState5();
					break;
				}
			}
			if (enemyAi.timer > 0) {
				enemyAi.tickTimer();
			}
			if (stage == 2 && flags[2] && !enemyAi.alerted && enemyAi.checkAlert()) {
				enemyAi.alerted = true;
				mode = 118;
			}
			switch (stage) {
			case 1:
				for (int j = 0; j < menuDepth; j++) {
					int boxW;
					int boxH;
					if (rows[j][4] == 0) {
						boxW = rows[j][3];
						boxH = 10;
					} else {
						boxW = 10;
						boxH = rows[j][3];
					}
					if (rectsOverlap(rows[j][0], rows[j][1], boxW, boxH, eX3, eY3 - 32, 20, 32) && rows[j][5] == 1) {
						// Entering a trigger row of action 0 for the first time starts call 225
						// and disarms the row (column 5 set to 0).
						if (rows[j][2] == 0 && action == -1) {
							action = rows[j][2];
							rows[j][5] = 0;
							callTarget = 225;
							pushHistory(225);
							active = true;
						}
						action = rows[j][2];
					}
				}
				break;
			case 2:
				for (int j = 0; j < menuDepth; j++) {
					int boxW;
					int boxH;
					if (rows[j][4] == 0) {
						boxW = rows[j][3];
						boxH = 10;
					} else {
						boxW = 10;
						boxH = rows[j][3];
					}
					if (rectsOverlap(rows[j][0], rows[j][1], boxW, boxH, eX3, eY3 - 32, 20, 32)) {
						if (rows[j][2] == 7) {
							if (command != 3 && command != 5 && command != 7) {
								if (command == 4 || command == 6) {
									active = false;
								}
							} else {
								active = true;
								action = rows[j][2];
							}
						}
						if (rows[j][5] == 1 && rows[j][2] == 0 && command == 0) {
							rows[j][5] = 0;
							callTarget = 228;
							pushHistory(228);
							command++;
						}
					}
				}
				break;
			default:
				break;
			}
			// The action steps advance when the hero reaches each actionTable rect. Column 4
			// selects a horizontal (w by 25) or vertical (25 by h) box, and column 2 sets the
			// command.
			if (actionCount2 != 0 && action != -1) {
				switch (stage) {
				case 1:
					if (action != 4) {
						if (actionTable[action][4] == 0) {
							if (isInsideRect(eX3, eY3, actionTable[action][0], actionTable[action][1], actionTable[action][3], 25)) {
								if (action == 5) {
									active = false;
								}
								if (action == 1 && command != 4) {
									active = true;
									callTarget = 226;
									pushHistory(226);
								}
								if (actionTable[action][2] != 0) {
									if (command == 0) {
										command = actionTable[action][2];
										callTarget = 438;
										removeHistory(225);
										active = false;
										action = -1;
									} else if (command == 1) {
										command = actionTable[action][2];
									}
								}
								if (action == 0) {
									action = 7;
									active = true;
									break;
								}
								if (actionCount2 > action && action != 5) {
									action++;
								}
							}
							break;
						}
						if (isInsideRect(eX3, eY3, actionTable[action][0], actionTable[action][1], 25, actionTable[action][3])) {
							if (actionTable[action][2] != 0) {
								if (command == 0) {
									command = actionTable[action][2];
									callTarget = 438;
									removeHistory(225);
									active = false;
									action = -1;
								} else if (command == 1) {
									command = actionTable[action][2];
								} else {
									command = actionTable[action][2];
									callTarget = 438;
								}
							}
							if (action == 0) {
								action = 7;
								active = true;
								break;
							}
							if (action == 3 && command == 2) {
								action = 5;
								break;
							}
							if (actionCount2 > action) {
								if (action == 6) {
									action = 2;
									break;
								}
								action++;
							}
						}
					}
					break;
				case 2:
					if (actionTable[action][4] == 0) {
						if (isInsideRect(eX3, eY3, actionTable[action][0], actionTable[action][1], actionTable[action][3], 25)) {
							if (actionTable[action][2] != 0) {
								command = actionTable[action][2];
							}
							if (action == 7) {
								if (command == 3) {
									action = 2;
									active = true;
									break;
								}
								if (command == 5) {
									action = 3;
									active = true;
									break;
								}
								if (command == 7) {
									action = 4;
									active = true;
									break;
								}
								if (command != 15 && command != 16 && command != 17 || flags[1]) {
									break;
								}
								action = 15;
								active = true;
								break;
							}
							if (action == 5 && command == 9) {
								action = 0;
								active = true;
								action = -1;
								break;
							}
							if (action == 9) {
								action = -1;
								active = false;
								break;
							}
							if (action != 12 && action != 17 && actionCount2 > action) {
								action++;
							}
						}
						break;
					}
					if (isInsideRect(eX3, eY3, actionTable[action][0], actionTable[action][1], 25, actionTable[action][3])) {
						if (action == 2) {
							boolean wFlag = false;
							// history is scanned until -1 or 10 entries; call 230 is pushed only
							// if neither 230 nor 233 is already there.
							for (byte j = 0; j < 10 && history[j] != -1; j++) {
								if (history[j] == 230 || history[j] == 233) {
									wFlag = true;
									break;
								}
							}
							if (!wFlag && enemyAi.pendingCount == 0) {
								callTarget = 230;
								pushHistory(230);
							}
							if (actionTable[action][2] != 0) {
								command = actionTable[action][2];
							}
							action = -1;
							if (flags[2]) {
								if (enemyAi.pendingCount > 0) {
									active = true;
									action = 3;
									break;
								}
								active = false;
								action = -1;
								break;
							}
							action = 10;
							active = true;
							break;
						}
						if (action != 7) {
							if (action != 0 && action != 4 || command != 9) {
								if (action == 5 && command == 10) {
									action = 9;
									active = true;
									break;
								}
								if (action == 3) {
									active = false;
								}
								if (actionTable[action][2] != 0) {
									command = actionTable[action][2];
								}
								if (actionCount2 > action) {
									action++;
								}
								break;
							}
							action = 8;
							active = true;
						}
					}
					break;
				default:
					break;
				}
			}
			enemyAi.update();
			break;
		}
		case 2: {
			// A melee hit fires on the third frame of the attack and costs 25 energy.
			if (moveSteps++ == 2 && currentAnim == 0) {
				if (!hasTarget) {
					if (carrying) {
						performAction(1, playerX >> 8, playerY >> 8, 1, -1);
					} else {
						performAction(1, playerX >> 8, playerY >> 8, 0, -1);
					}
				} else if (entries[blockedIndex][4] == 75 && entries[blockedIndex][6] == 1 && entries[blockedIndex][2] == 0) {
					targetIndex = -1;
					showPortrait(getSpriteHeight(entries[blockedIndex][10]), getSpriteBase((int) entries[blockedIndex][10]),
							entries[blockedIndex][8]);
					startTime = 0L;
					entries[blockedIndex][2] = 5;
				}
				state = 9;
				hasTarget2 = false;
				consumeEnergy(25);
			}
			// animation frame on which a shot leaves
			int shotFrame = 3;
			if (currentAnim == 4 || currentAnim == 5) {
				shotFrame = 1;
			}
			// Slot 5 keeps firing while the key is held and ammo remains.
			if (pres && ammo > 0 && currentAnim == 5) {
				actionPending = true;
			}
			if (flushSprites() && (currentAnim != 5 || actionPending)) {
				if (actionPending && getFrameIndex(0) == shotFrame && currentAnim != 3 && currentAnim != 2 && currentAnim != 0) {
					actionPending = false;
					int shotType = activeSkill + 1;
					if (currentAnim == 1 || currentAnim == 0) {
						consumeEnergy(25);
					}
					if (activeSkill > 3) {
						ammo--;
						if (ammo == 0) {
							actionPending = false;
							selectEntry();
						}
					}
					if (!hasTarget) {
						if (carrying) {
							performAction(shotType, playerX >> 8, playerY >> 8, 1, -1);
						} else {
							performAction(shotType, playerX >> 8, playerY >> 8, 0, -1);
						}
					}
				}
			} else {
				if (currentAnim == 2 && carrying) {
					disableInput();
					clearTarget();
					selectEntry();
					state = 5;
					// A pending drop turns the carried queued object into a new static entry at
					// entryCount, with kind 21. entryCount must be below the table size.
					if (pendingDrop) {
						entries[entryCount][0] = (short) (itemTable[currentTargetId][2] >> 8);
						entries[entryCount][1] = (short) (itemTable[currentTargetId][3] >> 8);
						entries[entryCount][4] = 21;
						entries[entryCount][5] = 21;
						entries[entryCount][3] = 1;
						entries[entryCount][10] = 2;
						removeFromQueue(currentTargetId);
						releaseSlot(currentTargetId);
						currentTargetId = entryCount;
						pendingDrop = false;
					}
					entries[currentTargetId][2] = 3;
					pushEnemy();
				} else if (currentAnim != 3) {
					actionPending = false;
					state = 0;
					if (idleCount2 == 0 && currentAnim > 3 && skillLevels[activeSkill] > 0 && ammo <= 0) {
						cooldown = 20;
						idleCount2 = 1;
						animTick = 0;
					}
					selectEntry();
				} else if (currentAnim == 3) {
					state = 0;
					selectEntry();
				}
				updateSprite();
			}
			short[] box = new short[5];
			getFrameHitbox(box, 0, 0);
			// The slot 3 hitbox hits at most one companion per frame; against an entry of type 18
			// it instead marks that entry as done.
			if (actionPending && currentAnim == 3 && box[4] == 1) {
				box[0] += (short) (playerX >> 8);
				box[1] += (short) (playerY >> 8);
				if (currentIndex == -1 || entries[currentIndex][3] != 18) {
					for (byte j = 0; j < entityCount2; j++) {
						byte e = companionSlots[j];
						if ((enemyAi.slots[e][0] >= 10 || enemyAi.slots[e][4] != 0)
								&& rectsOverlap(box[0], box[1], box[2], box[3], enemyAi.slots[e][2] + 0, enemyAi.slots[e][3] - 23, 17, 23)) {
							damageTarget(e, 4);
							break;
						}
					}
				} else {
					if (nextState == 90 || nextState == 89) {
						nextState = -1;
					}
					entries[currentIndex][2] = 1;
					startTime = 0L;
				}
				actionPending = false;
			}
			break;
		}
		case 3:
			if (!flushSprites()) {
				state = 0;
				updateSprite();
			}
			break;
		case 4:
			if (!flushSprites()) {
				hideMenu();
				mode = 70;
			}
			break;
		case 5:
			// While the pickup lift counts down the item drifts; at zero it becomes held, and
			// countdown is reset to 30 for the next pickup.
			if (--countdown <= 0) {
				positionWeapon();
				holdTimer = 100;
				consumeEnergy(10);
				state = 13;
				holdingItem = true;
				if (entries[currentTargetId][5] == 21) {
					blinkTimer = 200;
				}
				entries[currentTargetId][2] = 4;
				countdown = 30;
				enableInput();
				updateSprite();
				break;
			}
			entries[currentTargetId][0] += driftX;
			entries[currentTargetId][1] += driftY;
			break;
		case 6:
			blinkTimer = 0;
			consumeEnergy(10);
			state = 8;
			selectEntry();
			if (carrying) {
				performAction(3, playerX >> 8, playerY >> 8, 1, currentTargetId);
			} else {
				performAction(3, playerX >> 8, playerY >> 8, 0, currentTargetId);
			}
			updateSprite();
			entries[currentTargetId][2] = 1;
			clearTarget();
			break;
		case 8:
			if (!flushSprites()) {
				state = 0;
				holdingItem = false;
				updateSprite();
			}
			break;
		case 9:
			if (!flushSprites()) {
				state = 0;
				updateSprite();
			}
			break;
		case 11:
			// State 11 waits for up to or the key, or about 31 frames, before moving on.
			if (!isUpPressed() && animTimer2++ <= 30) {
				break;
			}
			state = 12;
			updateSprite();
			setTarget(4, 4);
			break;
		case 12:
			if (!flushSprites()) {
				state = 0;
				updateSprite();
			}
			break;
		default:
			break;
		}
		computeBounds(frames[0], 0, playerX >> 8, playerY >> 8, animFrame, bounds);
		centerX = bounds[0] + bounds[2] / 2;
		centerY = bounds[1] + bounds[3] / 2;
		// The scroll speeds are updated while the hero is moving, or when the 20x20 box around the
		// player's centre leaves the view.
		if (moveSteps > 2 || !isInView(centerX - 10, centerY - 10, 20, 20)) {
			updateSpeeds();
		}
	}
}
