import java.util.Random;

public final class GameScreen extends BaseCanvas implements ProbabilityTable, Updatable, SpriteData, OffsetTable, ThresholdTable, Updatable2
{

	// Moves every live projectile and resolves its hits; positions are 8.8 fixed point
	private void updateProjectiles()
	{
		int hasEffects = 0;
		int beamDrawn = 0;
		int rayDrawn = 0;
		int extraX = 0;
		int extraY = 0;
		int extraWidth = 0;
		int extraHeight = 0;
		int[] bounds = new int[10];
		for (int slot = 0; slot < 16; slot++)
		{
			int[] shot;
			if ((shot = projectiles[slot])[0] != 0)
			{
				int kind;
				switch (kind = shot[0])
				{
				case 1:
				case 2:
				case 3:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 19:
				case 22:
				{
					byte hitTarget = -2;
					int finished = 0;
					int startX = shot[2];
					int startY = shot[3];
					int endX = startX + shot[4];
					int endY = startY + shot[5];
					hitX = endX;
					hitY = endY;
					int hitWall = 0;
					// lineBlocked works in whole pixels. When it reports a wall, hitX/hitY hold
					// the stop point, so they are shifted back to 8.8 and the segment is cut short
					// there. They are preset to the unclipped end just above.
					if (lineBlocked(startX >> 8, startY >> 8, endX >> 8, endY >> 8, 4, 2))
					{
						finished = 1;
						hitWall = 1;
						endX = hitX << 8;
						endY = hitY << 8;
					}
					int hitObj = 0;
					// hitsObject writes hitObject only when it finds something, so it is cleared
					// first. Otherwise a stale index from an earlier shot would be read below.
					this.hitObject = 0;
					if (hitsObject(startX, startY, endX, endY, kind, shot[12], shot[13], shot[14]))
					{
						hitObj = 1;
						int objIndex = this.hitObject;
						// Only the type 1 shot reacts to this particular object state. It releases
						// the held object and marks the object as state 5.
						if (kind == 1 && objects[objIndex][4] == 75 && objects[objIndex][6] == 1 && objects[objIndex][2] == 0)
						{
							heldObject = -1;
							heldTimer = 0;
							heldState = -1;
							((BaseCanvas) this).setAnimation(objectSlot(objects[objIndex][10]), objectAnimation((int) objects[objIndex][10]), objects[objIndex][8]);
							hitTimestamp = 0L;
							objects[objIndex][2] = 5;
						} else if (kind == 3 && shot[7] == 21 && objects[objIndex][3] == 18)
						{
							objects[objIndex][2] = 1;
							entities.eventState = 1;
							// Always true right after the assignment above, so the entity of type
							// 14 is switched to state 36 whenever this hit happens.
							if (entities.eventState == 1)
							{
								entities.eventState = 2;
								entities.data[entities.indexOfType(14)][16] = 2;
								entities.setState(entities.indexOfType(14), 36);
								((BaseCanvas) this).setAnimation(75 + entities.indexOfType(14), entities.animationOf(entities.indexOfType(14)), 16 + EntityManager.animationBase() + entities.data[entities.indexOfType(14)][16]);
							}
							if (episode == 2)
							{
								pendingAnimation = 234;
								activateObject(230);
								activateObject(231);
								activateObject(232);
								activateObject(233);
								finalPhase = 3;
								finalStarted = true;
								finalCountdown = 5;
							}
						}
						finished = 1;
					}
					int minX = endX >> 8;
					if (startX < endX)
						minX = startX >> 8;
					int minY = endY >> 8;
					if (startY < endY)
						minY = startY >> 8;
					// A purely horizontal or vertical shot has a zero span on one axis. A span of
					// 5 keeps the coarse rectangle test from rejecting everything.
					int spanX = Math.abs(startX - endX) >> 8;
					int spanY = Math.abs(startY - endY) >> 8;
					if (spanX == 0)
						spanX = 5;
					if (spanY == 0)
						spanY = 5;
					// Only the first entity found is hit; the loop breaks after one hit, so a shot
					// never passes through to a second entity.
					for (byte index = 0; index < activeEntityCount; index++)
					{
						byte entity;
						// The shooter, stored in shot[6], and entities whose field 4 is zero are
						// never hit.
						if ((entity = activeEntities[index]) != shot[6] && entities.data[entity][4] != 0)
						{
							int blocked = 0;
							// When the shot already touched an object, an entity lying beyond that
							// object along the shot direction (shot[12]) counts as shielded.
							switch (shot[12])
							{
							case 0:
								if (hitObj != 0 && entities.data[entity][2] < objects[this.hitObject][0])
									blocked = 1;
								break;
							case 1:
								if (hitObj != 0 && entities.data[entity][2] > objects[this.hitObject][0])
									blocked = 1;
								break;
							case 2:
								if (hitObj != 0 && entities.data[entity][3] > objects[this.hitObject][1])
									blocked = 1;
								break;
							case 3:
								if (hitObj != 0 && entities.data[entity][3] < objects[this.hitObject][1])
									blocked = 1;
								break;
							default:
								break;
							}
							if (blocked == 0)
							{
								((BaseCanvas) this).getBounds(spriteSets[ProbabilityTable.spriteSetByType[entities.data[entity][0]]], 75 + entity, entities.data[entity][2], entities.data[entity][3], 0, bounds);
								// The cheap bounding-rectangle test runs first. The four
								// edge-crossing tests run only on overlap.
								if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], minX, minY, spanX, spanY) && (segmentsIntersect(bounds[0], bounds[1], bounds[0],
										bounds[1] + bounds[3], startX >> 8, startY >> 8, endX >> 8, endY >> 8) || segmentsIntersect(bounds[0]
										+ bounds[2], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3], startX >> 8, startY >> 8,
										endX >> 8, endY >> 8) || segmentsIntersect(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1], startX >> 8,
										startY >> 8, endX >> 8, endY >> 8) || segmentsIntersect(bounds[0], bounds[1] + bounds[3], bounds[0] + bounds[2],
										bounds[1] + bounds[3], startX >> 8, startY >> 8, endX >> 8, endY >> 8)))
								{
									if (kind == 13 || kind == 22 || kind == 3 && shot[7] == 21)
									{
										spawnEffect(18, entities.data[entity][2] + 15, entities.data[entity][3] - 25, 8 + effectSlot);
										((BaseCanvas) this).setAnimation(8 + effectSlot++, 9217, 0);
									}
									hitTarget = entity;
									hitEntity(entity, kind);
									finished = 1;
									break;
								}
							}
						}
					}
					// Only shots with shot[8] == 2 can hurt the player.
					if (shot[8] == 2)
					{
						((BaseCanvas) this).getBounds(spriteSets[0], 0, playerX >> 8, playerY >> 8, 0, bounds);
						if (segmentsIntersect(bounds[0], bounds[1], bounds[0], bounds[1] + bounds[3], startX >> 8, startY >> 8, endX >> 8, endY >> 8)
								|| segmentsIntersect(bounds[0] + bounds[2], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3], startX >> 8, startY >> 8,
								endX >> 8, endY >> 8)
								|| segmentsIntersect(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1], startX >> 8, startY >> 8, endX >> 8, endY >> 8)
								|| segmentsIntersect(bounds[0], bounds[1] + bounds[3], bounds[0] + bounds[2], bounds[1] + bounds[3], startX >> 8, startY >> 8,
								endX >> 8, endY >> 8))
						{
							hitTarget = -1;
							// Damage is looked up by kind - 19, so only kinds 19 and above may
							// reach this line. For example, kind 22 reads hitDamage[3].
							damagePlayer(Updatable2.hitDamage[kind - 19]);
							finished = 1;
						}
					}
					if (hitObj == 0 && kind == 1)
					{
						int segment = 0;
						((BaseCanvas) this).advanceAnimation(25 + shot[7], frameTick);
						int length = 0;
						int baseY = shot[6] >> 8;
						int baseX = shot[1] >> 8;
						int direction;
						if ((direction = shot[9]) == 0 || direction == 1)
						{
							length = Math.abs(shot[1] - endX) >> 8;
							baseY -= shot[11];
							baseX -= shot[10];
						}
						if (direction == 2 || direction == 3)
						{
							if (direction == 2)
							{
								segment = 2;
								length = Math.abs(shot[6] - (endY - (shot[11] << 8))) >> 8;
							} else
							{
								length = Math.abs(shot[6] - endY) >> 8;
							}
						}
						int segments;
						// The beam is drawn in 12-pixel pieces, and only the last five are kept.
						// For example, length 84 gives 7 pieces, so drawing starts at piece 2.
						// Going past five pieces also ends the player's shot action.
						if ((segments = length / 12) > 5)
						{
							segment += segments - 5;
							if (playerState == 9)
							{
								playerState = 0;
								endShotAction();
							}
						}
						int extra = 0;
						if (direction == 2)
							extra = 2;
						// At most 30 pieces are drawn per frame.
						if (segments > 30)
							segments = 30;
						for (; segment < segments + extra; segment++)
						{
							// Pieces are spaced half the per-frame velocity apart, converted from
							// 8.8 to pixels.
							drawSprite(baseX + segment * (shot[4] >> 8 >> 1), baseY + segment * (shot[5] >> 8 >> 1), 13, 25 + shot[7],
									30 + direction, 0, 1);
						}
						beamDrawn = 1;
					}
					// A wall hit plays the impact effect. Explosive kinds (13, 22, and 3 with
					// sprite 21) also deal splash damage.
					if (hitWall != 0 && kind != 1)
					{
						finished = 1;
						spawnEffect(18, endX, endY, 8 + effectSlot);
						if (kind != 13 && kind != 22 && (kind != 3 || shot[7] != 21))
						{
							((BaseCanvas) this).setAnimation(8 + effectSlot++, 9217, 21);
						} else
						{
							splashDamage(hitTarget, (endX >> 8) - 25, (endY >> 8) - 25, 50, 50, kind);
							((BaseCanvas) this).setAnimation(8 + effectSlot++, 9217, 0);
						}
					} else
					{
						// The shot advances only when it did not hit a wall.
						shot[2] = endX;
						shot[3] = endY;
					}
					if (finished != 0)
					{
						// The slot is freed before the follow-up effects; shot[7] is still read
						// afterwards from the same array.
						removeProjectile(slot);
						if (hitWall == 0 && kind == 13 || kind == 22 || kind == 3 && shot[7] == 21)
						{
							spawnEffect(18, endX, endY, 8 + effectSlot);
							splashDamage(hitTarget, (endX >> 8) - 25, (endY >> 8) - 25, 50, 50, kind);
							((BaseCanvas) this).setAnimation(8 + effectSlot++, 9217, 0);
						}
						if (kind == 22)
						{
							detachProjectile((short) (byte) slot);
						} else if (kind == 1)
						{
							shotFinished = true;
							if (playerState == 9)
							{
								playerState = 0;
								endShotAction();
							}
						}
					} else if (kind == 3)
					{
						drawSprite(shot[2] >> 8, shot[3] >> 8, 2, shot[6], shot[7], 0, 0);
					} else if (kind == 2)
					{
						rayDrawn = 1;
						int direction = shot[9];
						int offsetX = 0;
						int offsetY = 0;
						if (direction == 0 || direction == 1)
						{
							offsetX = shot[10];
							offsetY = shot[11];
						}
						((BaseCanvas) this).advanceAnimation(50 + shot[7], frameTick);
						drawSprite((shot[2] >> 8) - offsetX, (shot[3] >> 8) - offsetY, 13, 50 + shot[7], 23 + direction, 0, 1);
					} else if (kind == 22)
					{
						drawSprite(shot[2] >> 8, shot[3] >> 8, 13, 9217, 65, 0, 0);
					}
					// Shots of kinds 1..13 that leave the screen with a 10-pixel margin are
					// discarded.
					if (finished == 0 && kind >= 1 && kind <= 13 && !isOnScreen(endX >> 8, endY >> 8, 10, 10))
					{
						shotFinished = true;
						removeProjectile(slot);
						if (kind == 22)
						{
							detachProjectile((short) (byte) slot);
							continue;
						}
						if (kind == 1 && playerState == 9)
						{
							playerState = 0;
							endShotAction();
						}
					}
					continue;
				}
				case 18:
					hasEffects = 1;
					// When a type 18 effect animation ends, the break falls through to
					// removeProjectile below.
					if (!((BaseCanvas) this).advanceAnimation(shot[1], frameTick))
						break;
					drawSprite(shot[2] >> 8, shot[3] >> 8, 13, shot[1], 0, 0, 1);
					continue;
				case 28:
				{
					int owner = shot[9];
					// Only owners of type 12 or lower keep their facing in shot[4]; others use 0.
					shot[4] = entities.data[owner][0] <= 12 ? (int) entities.data[owner][16] : 0;
					int removed = 0;
					if (((BaseCanvas) this).advanceAnimation(shot[1], frameTick))
					{
						drawSprite(entities.data[owner][2], entities.data[owner][3] + 1, 13, shot[1], shot[5], 0, 1);
						entities.frames[owner] = ((BaseCanvas) this).currentFrame(106 + owner);
						if (entities.frames[owner] != entities.lastFrames[owner])
						{
							// Every new animation frame drains 20 from field 5 for owner types
							// below 9. At zero the owner returns to state 0.
							if (entities.data[owner][5] > 0 && entities.data[owner][0] < 9)
								entities.data[owner][5] -= 20;
							if (entities.data[owner][5] <= 0 && entities.data[owner][4] != 0)
							{
								entities.data[owner][5] = 0;
								if (entities.data[owner][0] < 9 && entities.data[owner][4] != 0)
								{
									removed = 1;
									removeProjectile(slot);
									entities.setState(owner, 0);
									int frame = 20 + shot[4] + EntityManager.animationBase();
									((BaseCanvas) this).setAnimation(75 + owner, entities.animationOf(owner), frame);
								}
							}
							entities.lastFrames[owner] = entities.frames[owner];
						}
					} else
					{
						removed = 1;
						removeProjectile(slot);
						entities.data[owner][37] = 0;
					}
					// While the owner's field 4 is nonzero the effect stays. Otherwise it is freed
					// and the owner's link in field 37 is cleared.
					if (entities.data[owner][4] != 0 && entities.data[owner][4] != 0)
						continue;
					if (removed == 0)
						removeProjectile(slot);
					entities.data[owner][37] = 0;
					continue;
				}
				case 29:
				{
					int owner = shot[9];
					int removed = 0;
					boolean playing;
					if (playing = ((BaseCanvas) this).advanceAnimation(shot[1], frameTick))
					{
						drawSprite(shot[2] >> 8, (shot[3] >> 8) + 1, 13, shot[1], shot[5], 0, 1);
					} else
					{
						removed = 1;
						removeProjectile(slot);
					}
					// The effect is also dropped when the owner's field 37 is -1 or -2, or its
					// field 4 is 0, 8 or 32.
					if (removed == 0 && (entities.data[owner][37] == -1 || entities.data[owner][37] == -2 || entities.data[owner][4] == 0
							|| entities.data[owner][4] == 0 || entities.data[owner][4] == 8 || entities.data[owner][4] == 32))
						removeProjectile(slot);
					continue;
				}
				case 30:
				{
					int owner = shot[9];
					if (((BaseCanvas) this).advanceAnimation(shot[1], frameTick))
					{
						drawEffect(shot[2] >> 8, shot[3] >> 8, 13, shot[1], shot[5], 0, 1);
						continue;
					}
					removeProjectile(slot);
					// The owner's link is cleared so it no longer points at the freed slot.
					entities.linkedShots[owner] = -1;
					continue;
				}
				case 33:
					if (!((BaseCanvas) this).advanceAnimation(120, frameTick))
						break;
					continue;
				case 34:
					if (!((BaseCanvas) this).advanceAnimation(122, frameTick))
						break;
					continue;
				case 36:
				{
					int owner = shot[9];
					if (((BaseCanvas) this).advanceAnimation(shot[1], frameTick))
					{
						// Owners facing 2 get the mirrored drawing.
						if (entities.data[owner][16] != 2)
						{
							drawEffect(shot[2] >> 8, shot[3] >> 8, 13, shot[1], shot[5], 0, 1);
							continue;
						}
						drawEffectMirrored(shot[2] >> 8, shot[3] >> 8, 13, shot[1], shot[5], 0, 1);
						continue;
					}
					break;
				}
				case 37:
				{
					boolean playing;
					if (playing = ((BaseCanvas) this).advanceAnimation(shot[1], frameTick))
					{
						drawEffect(shot[2] >> 8, shot[3] >> 8, 13, shot[1], shot[5], 0, 1);
						continue;
					}
					removeProjectile(slot);
					continue;
				}
				default:
					continue;
				}
				removeProjectile(slot);
			}
		}
		// Effect slots restart at 0 when no effect is alive or after 50. Effect animations use
		// slots 8 + effectSlot.
		if (hasEffects == 0 || effectSlot > 50)
			effectSlot = 0;
		// The beam and ray flags stay set only while such a shot was drawn this frame.
		if (beamDrawn == 0)
			beamActive = 0;
		if (rayDrawn == 0)
			rayActive = 0;
	}

	// Damages every entity (and the player, unless the player is the source) inside the blast area
	private void splashDamage(int source, int x, int y, int width, int height, int kind)
	{
		int[] bounds = new int[4];
		int hits = 0;
		for (byte index = 0; index < activeEntityCount; index++)
		{
			byte entity = activeEntities[index];
			if (source != entity && entities.data[entity][4] != 0)
			{
				((BaseCanvas) this).getBounds(spriteSets[ProbabilityTable.spriteSetByType[entities.data[entity][0]]], 75 + entity, entities.data[entity][2], entities.data[entity][3], 0, bounds);
				if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], x, y, width, height) && !lineBlocked(x + 25, y + 25, entities.data[entity][2], entities.data[entity][3], 4, 1))
					hitEntity(entity, kind);
			}
		}
		// A source of -1 means the player fired, so the player is spared.
		if (source != -1)
		{
			((BaseCanvas) this).getBounds(spriteSets[0], 0, playerX >> 8, playerY >> 8, 0, bounds);
			if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], x, y, width, height) && !lineBlocked(x + 25, y + 25, playerX >> 8, playerY >> 8, 4, 1))
				damagePlayer(Updatable2.hitDamage[3]);
		}
	}

	// Finds the first object crossed by the segment (x1,y1)-(x2,y2); stores its index in hitObject
	private boolean hitsObject(int x1, int y1, int x2, int y2, int kind, int direction, int limitX, int limitY)
	{
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;
		int minX = x2 >> 8;
		if (x1 < x2)
			minX = x1 >> 8;
		int minY = y2 >> 8;
		if (y1 < y2)
			minY = y1 >> 8;
		int spanX = Math.abs(x1 - x2) >> 8;
		int spanY = Math.abs(y1 - y2) >> 8;
		if (spanX == 0)
			spanX = 5;
		if (spanY == 0)
			spanY = 5;
		int checked = 0;
		boolean found = false;
		for (byte index = 0; index < objectCount; index++)
		{
			int obj = objectIndices[index];
			if (objects[obj][13] != -100 && objects[obj][3] >= 11 && objects[obj][2] != 1 && (objects[obj][3] != 11 || objects[obj][2] != 6)
					&& (episode != 2 || kind != 22 || objects[obj][3] != 18))
			{
				int skip = 0;
				int offsetY = 0;
				// Objects behind the limit point for the given direction are skipped. Objects
				// marked -101 are raised 30 pixels for the edge tests, but only after the
				// rectangle test.
				switch (direction)
				{
				case 0:
					if (objects[obj][0] > limitX)
						skip = 1;
					if (objects[obj][13] == -101)
						offsetY = -30;
					break;
				case 1:
					if (objects[obj][0] < limitX)
						skip = 1;
					if (objects[obj][13] == -101)
						offsetY = -30;
					break;
				case 2:
					if (objects[obj][1] < limitY)
						skip = 1;
					break;
				case 3:
					if (objects[obj][1] > limitY)
						skip = 1;
					break;
				default:
					break;
				}
				if (skip == 0)
				{
					short[] box = new short[10];
					((BaseCanvas) this).getFrameBox(box, objectAnimation((int) objects[obj][10]), objects[obj][5], 0);
					// A box of type 4 takes its rectangle from the second half of the frame box.
					if (box[4] == 4)
					{
						box[0] = box[5];
						box[1] = box[6];
						box[2] = box[7];
						box[3] = box[8];
					}
					box[0] += objects[obj][0];
					box[1] += objects[obj][1];
					// For direction 3, an object box lower than 60 pixels above the player is
					// moved to 70 above the player.
					if (direction == 3 && box[1] > (playerY >> 8) - 60)
						box[1] = (short) ((playerY >> 8) - 70);
					if (rectsOverlap(box[0], box[1], box[2], box[3], minX, minY, spanX, spanY))
					{
						box[1] += offsetY;
						if (segmentsIntersect(box[0], box[1], box[0], box[1] + box[3], x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8) || segmentsIntersect(box[0] + box[2],
								box[1], box[0] + box[2], box[1] + box[3], x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8)
								|| segmentsIntersect(box[0], box[1], box[0] + box[2], box[1], x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8) || segmentsIntersect(box[0],
								box[1] + box[3], box[0] + box[2], box[1] + box[3], x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8))
						{
							if (!targetLocked)
								targetObject = (short) obj;
							hitObject = obj;
							return true;
						}
					}
				}
			}
		}
		return found;
	}

	// Tests whether segment (x1,y1)-(x2,y2) crosses segment (x3,y3)-(x4,y4); parallel segments never cross
	public final boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
	{
		int dyA = y2 - y1;
		int dxA = x1 - x2;
		int constA = x2 * y1 - x1 * y2;
		int sideB1 = dyA * x3 + dxA * y3 + constA;
		int sideB2 = dyA * x4 + dxA * y4 + constA;
		if (sideB1 != 0 && sideB2 != 0 && sameSign(sideB1, sideB2))
			return false;
		int dyB = y4 - y3;
		int dxB = x3 - x4;
		int constB = x4 * y3 - x3 * y4;
		int sideA1 = dyB * x1 + dxB * y1 + constB;
		int sideA2 = dyB * x2 + dxB * y2 + constB;
		if (sideA1 != 0 && sideA2 != 0 && sameSign(sideA1, sideA2))
			return false;
		int denominator;
		// A zero denominator means parallel or collinear segments, which are always reported as
		// not crossing.
		if ((denominator = dyA * dxB - dyB * dxA) == 0)
			return false;
		return true;
	}

	private boolean sameSign(int first, int second)
	{
		if (sign(first) != sign(second))
			return false;
		return true;
	}

	private static int sign(int value)
	{
		if (value < 0)
			return -1;
		if (value > 0)
			return 1;
		return 0;
	}

	// Moves the camera toward its target position, then applies it
	private void moveCamera()
	{
		if (cameraX != cameraTargetX)
		{
			if (cameraX < cameraTargetX)
			{
				cameraX += 4;
				if (cameraX > cameraTargetX)
					cameraX = cameraTargetX;
			} else if (cameraX > cameraTargetX)
			{
				cameraX -= 4;
				if (cameraX < cameraTargetX)
					cameraX = cameraTargetX;
			}
		}
		if (cameraY != cameraTargetY)
		{
			if (cameraY < cameraTargetY)
			{
				cameraY += cameraStepY;
				if (cameraY > cameraTargetY)
					cameraY = cameraTargetY;
			} else if (cameraY > cameraTargetY)
			{
				cameraY -= cameraStepY;
				if (cameraY < cameraTargetY)
					cameraY = cameraTargetY;
			}
		}
		applyCamera();
	}
}
