/**
 * Runs per-enemy logic for a table of enemies indexed by i, each described by a row of the shared
 * attributes array: type in column 0, pixel position in columns 2 and 3, angle in column 6,
 * heading 0–3 in column 16 and waypoint targets in columns 24 and 25. updateBehavior is the
 * per-update decision step. For a type 0 enemy it can call tryEngage, which aims the enemy by
 * angle, picks an animation and stores a step count, and then enter state 10. For types 1 and up
 * it calls chooseAttackDirection or retreat depending on distance. Unless column 11 is 1, an enemy
 * that reaches its waypoint then turns toward the player. loadFrames copies heading-dependent
 * values from the Animated tables into per-enemy byte arrays, getAnimationId returns a number
 * keyed by type, column 4 and heading, and isTileBlocked tests a pixel against the tile map.
 */
public class Enemy implements UnitTable, Collidable, LevelData, Animated, Resettable
{
	/**
	 * Fills the eight per-enemy byte arrays for enemy i from the table chosen by its type, using
	 * two consecutive rows per heading; the heading must be 0–3, and types outside 0–9 leave the
	 * arrays unchanged.
	 */
	public void loadFrames(int i)
	{
		short direction = attributes[i][16];
		// Maps the heading to the first row of its pair: heading 3 uses rows 0–1, heading 1 rows
		// 2–3, heading 0 rows 4–5 and heading 2 rows 6–7.
		int j = -1;
		if(direction == 0)
			j = 4;
		else
		if(direction == 1)
			j = 2;
		else
		if(direction == 2)
			j = 6;
		else
		if(direction == 3)
			j = 0;
		if(attributes[i][0] == 0)
		{
			attackBoxX12[i] = Animated.BOXES_TYPE0[j][0];
			attackBoxY1[i] = Animated.BOXES_TYPE0[j][1];
			attackBoxX22[i] = Animated.BOXES_TYPE0[j][2];
			animBase[i] = Animated.BOXES_TYPE0[j][3];
			// The second row of the pair supplies the last four values, and the same split holds
			// in every type branch.
			aimOffsets[i] = Animated.BOXES_TYPE0[j + 1][0];
			alphaData[i] = Animated.BOXES_TYPE0[j + 1][1];
			armTileC[i] = Animated.BOXES_TYPE0[j + 1][2];
			armTileD[i] = Animated.BOXES_TYPE0[j + 1][3];
		} else
		if(attributes[i][0] == 8 || attributes[i][0] == 9)
		{
			attackBoxX12[i] = Animated.BOXES_TYPE8[j][0];
			attackBoxY1[i] = Animated.BOXES_TYPE8[j][1];
			attackBoxX22[i] = Animated.BOXES_TYPE8[j][2];
			animBase[i] = Animated.BOXES_TYPE8[j][3];
			aimOffsets[i] = Animated.BOXES_TYPE8[j + 1][0];
			alphaData[i] = Animated.BOXES_TYPE8[j + 1][1];
			armTileC[i] = Animated.BOXES_TYPE8[j + 1][2];
			armTileD[i] = Animated.BOXES_TYPE8[j + 1][3];
		} else
		if(attributes[i][0] >= 1 && attributes[i][0] <= 7)
		{
			attackBoxX12[i] = Animated.BOXES_TYPE1[j][0];
			attackBoxY1[i] = Animated.BOXES_TYPE1[j][1];
			attackBoxX22[i] = Animated.BOXES_TYPE1[j][2];
			animBase[i] = Animated.BOXES_TYPE1[j][3];
			aimOffsets[i] = Animated.BOXES_TYPE1[j + 1][0];
			alphaData[i] = Animated.BOXES_TYPE1[j + 1][1];
			armTileC[i] = Animated.BOXES_TYPE1[j + 1][2];
			armTileD[i] = Animated.BOXES_TYPE1[j + 1][3];
		}
	}

	/**
	 * Returns a number chosen by type (column 0), column 4 value and heading (column 16), and 0
	 * for any unlisted combination, including types outside 0–9, headings outside 0–3 and unlisted
	 * column 4 values.
	 */
	public int getAnimationId(int i)
	{
		int j = 0;
		switch(attributes[i][0])
		{
		case 0: // '\0'
		case 1: // '\001'
		case 2: // '\002'
		case 3: // '\003'
		case 4: // '\004'
		case 5: // '\005'
		case 6: // '\006'
		case 7: // '\007'
		case 8: // '\b'
		case 9: // '\t'
			if(attributes[i][4] == 37)
			{
				switch(attributes[i][16])
				{
				case 0: // '\0'
					j = 800;
					break;

				case 1: // '\001'
					j = 800;
					break;

				case 2: // '\002'
					j = 800;
					break;

				case 3: // '\003'
					j = 800;
					break;
				}
				break;
			}
			// Headings 0 and 2 give 700 only to type 0, while headings 1 and 3 give 700 to types
			// 0–7; types 8 and 9 get 1300 on every heading.
			if(attributes[i][4] == 5)
			{
				switch(attributes[i][16])
				{
				case 0: // '\0'
					if(attributes[i][0] == 0)
						j = 700;
					else
						j = 1300;
					break;

				case 1: // '\001'
					if(attributes[i][0] >= 0 && attributes[i][0] <= 7)
						j = 700;
					else
						j = 1300;
					break;

				case 2: // '\002'
					if(attributes[i][0] == 0)
						j = 700;
					else
						j = 1300;
					break;

				case 3: // '\003'
					if(attributes[i][0] >= 0 && attributes[i][0] <= 7)
						j = 700;
					else
						j = 1300;
					break;
				}
				break;
			}
			if(attributes[i][4] == 26)
			{
				switch(attributes[i][16])
				{
				case 0: // '\0'
					j = 700;
					break;

				case 1: // '\001'
					j = 700;
					break;

				case 2: // '\002'
					j = 700;
					break;

				case 3: // '\003'
					j = 800;
					break;
				}
				break;
			}
			// Types 1–7 get 450, or 400 on heading 2; types 0, 8 and 9 leave this branch with 0.
			if(attributes[i][4] == 24)
			{
				if(attributes[i][0] == 1 || attributes[i][0] == 3 || attributes[i][0] == 5)
				{
					switch(attributes[i][16])
					{
					case 0: // '\0'
						j = 450;
						break;

					case 1: // '\001'
						j = 450;
						break;

					case 2: // '\002'
						j = 400;
						break;

					case 3: // '\003'
						j = 450;
						break;
					}
					break;
				}
				if(attributes[i][0] == 2 || attributes[i][0] == 4 || attributes[i][0] == 6 || attributes[i][0] == 7)
				{
					switch(attributes[i][16])
					{
					case 0: // '\0'
					{
						if(attributes[i][0] == 2)
							j = 450;
						else
						if(attributes[i][0] == 4)
							j = 450;
						else
						if(attributes[i][0] == 6)
							j = 450;
						else
						if(attributes[i][0] == 7)
							j = 450;
						break;
					}

					case 1: // '\001'
					{
						if(attributes[i][0] == 2)
							j = 450;
						else
						if(attributes[i][0] == 4)
							j = 450;
						else
						if(attributes[i][0] == 6)
							j = 450;
						else
						if(attributes[i][0] == 7)
							j = 450;
						break;
					}

					case 2: // '\002'
					{
						if(attributes[i][0] == 2)
							j = 400;
						else
						if(attributes[i][0] == 4)
							j = 400;
						else
						if(attributes[i][0] == 6)
							j = 400;
						else
						if(attributes[i][0] == 7)
							j = 400;
						break;
					}

					case 3: // '\003'
					{
						if(attributes[i][0] == 2)
							j = 450;
						else
						if(attributes[i][0] == 4)
							j = 450;
						else
						if(attributes[i][0] == 6)
							j = 450;
						else
						if(attributes[i][0] == 7)
							j = 450;
						break;
					}
					}
					break;
				}
				break;
			}
			if(attributes[i][4] == 30 || attributes[i][4] == 27)
			{
				switch(attributes[i][16])
				{
				case 0: // '\0'
					j = 90;
					break;

				case 1: // '\001'
					j = 90;
					break;

				case 2: // '\002'
					j = 90;
					break;

				case 3: // '\003'
					j = 90;
					break;
				}
				break;
			}
			// Only type 0 gets 500 here; every other type returns 0.
			if(attributes[i][4] == 10)
			{
				switch(attributes[i][16])
				{
				case 0: // '\0'
					if(attributes[i][0] == 0)
						j = 500;
					break;

				case 1: // '\001'
					if(attributes[i][0] == 0)
						j = 500;
					break;

				case 2: // '\002'
					if(attributes[i][0] == 0)
						j = 500;
					break;

				case 3: // '\003'
					if(attributes[i][0] == 0)
						j = 500;
					break;
				}
				break;
			}
			// Type 0 gets 280 on every heading, types 1–7 get 381 on headings 0 and 2 and 300 on
			// headings 1 and 3, and types 8 and 9 get 500.
			if(attributes[i][4] == 8)
			{
				switch(attributes[i][16])
				{
				case 0: // '\0'
					if(attributes[i][0] == 0)
						j = 280;
					else
					if(attributes[i][0] >= 1 && attributes[i][0] <= 7)
						j = 381;
					else
						j = 500;
					break;

				case 1: // '\001'
					if(attributes[i][0] == 0)
						j = 280;
					else
					if(attributes[i][0] >= 1 && attributes[i][0] <= 7)
						j = 300;
					else
						j = 500;
					break;

				case 2: // '\002'
					if(attributes[i][0] == 0)
						j = 280;
					else
					if(attributes[i][0] >= 1 && attributes[i][0] <= 7)
						j = 381;
					else
						j = 500;
					break;

				case 3: // '\003'
					if(attributes[i][0] == 0)
						j = 280;
					else
					if(attributes[i][0] >= 1 && attributes[i][0] <= 7)
						j = 300;
					else
						j = 500;
					break;
				}
				break;
			}
			if(attributes[i][4] == 29)
			{
				// When column 11 is 7, heading 0 still gives 1300 but the other headings give
				// 1400.
				if(attributes[i][11] == 7)
				{
					switch(attributes[i][16])
					{
					case 0: // '\0'
						j = 1300;
						break;

					case 1: // '\001'
						j = 1400;
						break;

					case 2: // '\002'
						j = 1400;
						break;

					case 3: // '\003'
						j = 1400;
						break;
					}
					break;
				}
				switch(attributes[i][16])
				{
				case 0: // '\0'
					j = 1300;
					break;

				case 1: // '\001'
					j = 1300;
					break;

				case 2: // '\002'
					j = 1300;
					break;

				case 3: // '\003'
					j = 1300;
					break;
				}
				break;
			}
			// Only a column 4 value of 0 reaches the heading table below; for example, heading 2
			// returns 400.
			if(attributes[i][4] != 0)
				break;
			switch(attributes[i][16])
			{
			case 0: // '\0'
				j = 240;
				break;

			case 1: // '\001'
				j = 300;
				break;

			case 2: // '\002'
				j = 400;
				break;

			case 3: // '\003'
				j = 600;
				break;
			}
			break;
		}
		return j;
	}

	/**
	 * tryEngage comes last in the && chain, so it runs, and changes heading, angle and animation,
	 * only after the path and hit checks have passed; on success the method returns before the
	 * distance checks and the waypoint turn.
	 */
	public void updateBehavior(int i)
	{
		// Type 0 enemies with a clear path to the player start a jump attack
		if(!active && attributes[i][0] == 0 && (game.playerFacing == 1 && !game.isPathBlocked(attributes[i][2], attributes[i][3], game.playerCenterX, game.playerCenterY, 4, 1)
				&& !game.isPathBlocked(attributes[i][2], attributes[i][3], game.playerCenterX, (game.playerY >> 8) - 10, 4, 1) && !checkAttackHit(i) || game.playerFacing != 1
				&& !game.isPathBlocked(attributes[i][2], attributes[i][3], game.playerCenterX, game.playerCenterY, 4, 1) && !game.isPathBlocked(attributes[i][2], attributes[i][3], game.playerCenterX, (game.playerY >> 8) - 10, 4, 1)
				&& !checkAttackHit(i)) && tryEngage(i))
		{
			game.debugLog(new StringBuffer("going into splicer jump attack\t<<")
					.append(game.isPathBlocked(attributes[i][2], attributes[i][3], game.playerX >> 8, game.playerY >> 8, 4, 1)).toString());
			if(!active)
			{
				// Clears the last frame to -1 and switches to state 10; the !active test always
				// holds here because the outer condition already required it.
				lastFrame[i] = -1;
				setState(i, 10);
			}
			return;
		}
		if(attributes[i][0] >= 1)
		{
			// Player coordinates are shifted right by 8 to match the pixel units of columns 2 and
			// 3, and the 35 and 524 limits are compared in those units; the close-range call also
			// needs positive player health.
			if(distance(attributes[i][2], attributes[i][3], game.playerX >> 8, game.playerY >> 8) <= 35L && game.playerHealth > 0)
				chooseAttackDirection(i);
			if(distance(attributes[i][2], attributes[i][3], game.playerX >> 8, game.playerY >> 8) <= 524L && canAdvance(i) && !checkAttackHit(i) && isInRange(i))
				retreat(i);
		}
		// Heading 0 ends when y drops to column 25, heading 2 when y rises to it, heading 3 when x
		// drops to column 24 and heading 1 when x rises to it. On arrival the target is set to -1
		// so the turn fires once, and the enemy switches axis toward the player with animation 16
		// + new heading. For example, at x = 100 with the player at x = 60, heading 0 becomes 3
		// with animation 19. If the enemy is level with the player on the new axis, the heading
		// stays and no animation is set.
		if(attributes[i][11] != 1)
			if(attributes[i][16] == 0)
			{
				if(attributes[i][3] <= attributes[i][25] && attributes[i][25] != -1)
				{
					attributes[i][25] = -1;
					if(attributes[i][2] > game.playerX >> 8)
					{
						attributes[i][16] = 3;
						((GameView)game).setAnimation(100 + i, getSpriteOffset(i), 19 + getOffsetBase(i));
					} else
					if(attributes[i][2] < game.playerX >> 8)
					{
						attributes[i][16] = 1;
						((GameView)game).setAnimation(100 + i, getSpriteOffset(i), 17 + getOffsetBase(i));
					}
				}
			} else
			if(attributes[i][16] == 2)
			{
				if(attributes[i][3] >= attributes[i][25] && attributes[i][25] != -1)
				{
					attributes[i][25] = -1;
					if(attributes[i][2] > game.playerX >> 8)
					{
						attributes[i][16] = 3;
						((GameView)game).setAnimation(100 + i, getSpriteOffset(i), 19 + getOffsetBase(i));
					} else
					if(attributes[i][2] < game.playerX >> 8)
					{
						attributes[i][16] = 1;
						((GameView)game).setAnimation(100 + i, getSpriteOffset(i), 17 + getOffsetBase(i));
					}
				}
			} else
			if(attributes[i][16] == 3)
			{
				// Horizontal headings check column 24 and turn onto the vertical axis, choosing
				// heading 2 if the player is below and heading 0 if above.
				if(attributes[i][2] <= attributes[i][24] && attributes[i][24] != -1)
				{
					attributes[i][24] = -1;
					if(attributes[i][3] < game.playerY >> 8)
					{
						attributes[i][16] = 2;
						((GameView)game).setAnimation(100 + i, getSpriteOffset(i), 18 + getOffsetBase(i));
					} else
					if(attributes[i][3] > game.playerY >> 8)
					{
						attributes[i][16] = 0;
						((GameView)game).setAnimation(100 + i, getSpriteOffset(i), 16 + getOffsetBase(i));
					}
				}
			} else
			if(attributes[i][16] == 1 && attributes[i][2] >= attributes[i][24] && attributes[i][24] != -1)
			{
				attributes[i][24] = -1;
				if(attributes[i][3] < game.playerY >> 8)
				{
					attributes[i][16] = 2;
					((GameView)game).setAnimation(100 + i, getSpriteOffset(i), 18 + getOffsetBase(i));
				} else
				if(attributes[i][3] > game.playerY >> 8)
				{
					attributes[i][16] = 0;
					((GameView)game).setAnimation(100 + i, getSpriteOffset(i), 16 + getOffsetBase(i));
				}
			}
	}

	/**
	 * When not active, measures the distance to the player, or to 16 px left of the player when
	 * facing is 1, and stores in column 6 the angle from game.angleTo. When active, k stays 0 and
	 * the stored angle is reused. Succeeds only when k lies between getAnimIndex(i) and 90.
	 */
	public boolean tryEngage(int i)
	{
		boolean flag = false;
		int j = -1;
		int k = 0;
		if(!active)
			if(game.playerFacing == 1)
				k = (int)distance(attributes[i][2], attributes[i][3], (game.playerX >> 8) - 16, game.playerY >> 8);
			else
				k = (int)distance(attributes[i][2], attributes[i][3], game.playerX >> 8, game.playerY >> 8);
		if(k <= 90 && k >= getAnimIndex(i))
		{
			if(!active)
			{
				if(game.playerFacing == 1)
					attributes[i][6] = (short)game.angleTo((game.playerX >> 8) - 16, game.playerY >> 8, attributes[i][2], attributes[i][3], 1);
				else
					attributes[i][6] = (short)game.angleTo(game.playerX >> 8, game.playerY >> 8, attributes[i][2], attributes[i][3], 1);
			}
			// Angles in (45,135] give heading 0, (135,225] heading 3, (225,315] heading 2, and
			// [0,45] or (315,360] heading 1; the animation is 40 + heading, and the angle must be
			// 0–360 for a branch to match.
			if(attributes[i][6] <= 135 && attributes[i][6] > 45)
			{
				attributes[i][16] = 0;
				j = 40 + getOffsetBase(i);
				// Heading 0 subtracts 4 in the two outer 30-degree bands and 8 in (75,105];
				// heading 3 adds 5, heading 2 adds 5 only when not active, and heading 1 subtracts
				// 18.
				if(attributes[i][6] <= 75 && attributes[i][6] > 45 || attributes[i][6] <= 135 && attributes[i][6] > 105)
					k -= 4;
				else
				if(attributes[i][6] <= 105 && attributes[i][6] > 75)
					k -= 8;
			} else
			if(attributes[i][6] <= 225 && attributes[i][6] > 135)
			{
				attributes[i][16] = 3;
				j = 43 + getOffsetBase(i);
				k += 5;
			} else
			if(attributes[i][6] <= 315 && attributes[i][6] > 225)
			{
				attributes[i][16] = 2;
				j = 42 + getOffsetBase(i);
				if(!active)
					if(attributes[i][6] <= 255 && attributes[i][6] > 225 || attributes[i][6] <= 315 && attributes[i][6] > 300)
						k += 5;
					else
					if(attributes[i][6] <= 300 && attributes[i][6] > 255)
						k += 5;
			} else
			if(attributes[i][6] <= 45 && attributes[i][6] >= 0 || attributes[i][6] > 315 && attributes[i][6] <= 360)
			{
				attributes[i][16] = 1;
				j = 41 + getOffsetBase(i);
				k -= 18;
			}
			// Stores the adjusted distance divided by the frame step of 5, then plays the
			// animation in sprite slot 100 + i. For example, distance 60 at angle 90 gives
			// (60−8)/5 = 10, and at angle 180 gives (60+5)/5 = 13.
			attributes[i][10] = (short)(k / getFrameStep(j));
			((GameView)game).setAnimation(100 + i, getSpriteOffset(i), j);
			flag = true;
		}
		return flag;
	}

	/**
	 * Always 0, so every animation id built in this class equals its base value.
	 */
	public int getOffsetBase(int i)
	{
		return 0;
	}

	/**
	 * Returns 5 for the engage animations 40–43 and 0 for any other id; tryEngage divides by this
	 * value, so only those four ids may reach it.
	 */
	public int getFrameStep(int i)
	{
		int j = 0;
		switch(i)
		{
		case 40: // '('
		case 41: // ')'
		case 42: // '*'
		case 43: // '+'
			j = 5;
			break;
		}
		return j;
	}

	//-------------------------------------------------------------------------
	// isTileBlocked
	//
	// Returns true if the given world-pixel position falls inside a solid tile;
	// positions outside the tilemap count as free.
	// Tile size is signalled by game.tileSize: 8 means 8-px tiles, anything else
	// means standard 16-px tiles.
	//-------------------------------------------------------------------------
	public boolean isTileBlocked(int x, int y)
	{
		// A shift of 3 converts pixels to 8-px tiles and 4 to 16-px tiles. The arithmetic shift
		// keeps negative pixels negative (−5 >> 4 = −1), so they fail the bounds test and count as
		// free.
		int tileSize = game.tileSize == 8 ? 3 : 4;
		if(x >> tileSize < game.mapWidth && y >> tileSize < game.mapHeight
				&& x >> tileSize > -1 && y >> tileSize > -1)
		{
			// The two masks together keep the low 12 bits of the stored tile value; for example, x
			// = 40, y = 20 with 16-px tiles reads tile (2, 1).
			int i = game.tileMap.getTile(x >> tileSize, y >> tileSize) & 0x1fff & 0xfff;
			// Indices up to walkableTileMax are free unless they equal one of the two listed solid
			// tiles, and every higher index is solid.
			if(i <= game.walkableTileMax && i != game.specialSolidTile && i != game.extraSolidTile)
				return false;
			return true;
		}
		return false;
	}

	/**
	 * Shared engine that supplies player position, facing and health, plus path, angle and tile
	 * queries; it is cast to GameView for setAnimation.
	 */
	public GameEngine game;
	/**
	 * When true, tryEngage skips measuring and aiming and reuses column 6, and the engage branch
	 * of updateBehavior cannot start.
	 */
	public boolean active;
	public byte mode = 0;
	/**
	 * This array and the seven after it, up to armTileD, are indexed by enemy and written only by
	 * loadFrames.
	 */
	public byte attackBoxX12[];
	public byte attackBoxX22[];
	public byte aimOffsets[];
	public byte armTileC[];
	public byte attackBoxY1[];
	public byte animBase[];
	public byte alphaData[];
	public byte armTileD[];
	public byte armTileA[];
	public byte armTileB[];
	/**
	 * Per-enemy frame marker, set to −1 when the enemy enters state 10.
	 */
	public int[] lastFrame;
	/**
	 * One row per enemy, indexed [enemy][column]; columns 24 and 25 hold −1 when no waypoint is
	 * pending.
	 */
	public short attributes[][];
}
