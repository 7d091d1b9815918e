// Part 8 of 8 of UnitAi: the collision test against entities, turning and path movement of
// units, and the helpers that choose animations and set their action.
// Used here, declared in other parts:
//   public final boolean isTileBlocked(int, int)
//   public static int jitter()
//   private void setBoundsOffsets(int)
//   private void tryAttackFromDirection(int)
public final class UnitAi implements Drawable2, Updatable, Drawable, Selectable, Resettable2 {

	public GameScreen game;
	public boolean active;
	
	public byte attackReach[];
	public byte attackStartX[];
	public byte attackStartY[];
	public byte attackEndX[];
	public byte attackEndY[];
	public byte flagData[];
	public byte edgeData[];
	public byte cornerData[];
	public byte groupCount[];
	
	public static short sharedFrames [][] = null;
	public short units[][] = null;
	
	// true when the rectangle between (x, y) and (x2, y2) overlaps the frame bounds of an active entity
	// of kind 11 or above (kind 11 in state 6 excluded); x2 == y2 == -1 tests a 5x5 box at (x, y)
	public final boolean collidesWithSprites(int x, int y, int x2, int y2) {
		boolean res = false; int entId = -1;
		int w,h,sx,sy,spr, boxX, boxY, boxX2, boxY2;
		short bounds[] = new short[10];
		
		for (short i = 0; i < game.activeCount2; i += 1) { entId = game.activeIds[i];
			if (game.entities[entId][3] >= 11) {
				if (!(game.entities[entId][3] == 11 && game.entities[entId][2] == 6)) {
					w = Math.abs(x - x2);
					h = Math.abs(y - y2);
		
					sx = x < x2 ? x : x2;
					sy = y < y2 ? y : y2;
					
					// A zero width or height becomes 2, so a purely horizontal or vertical segment
					// still has an area that can intersect.
					if (w == 0) w = 2;
					if (h == 0) h = 2;
					
					// This must come after the size fix above, because the (-1, -1) form replaces
					// both the corner and the size with a 5x5 box at (x, y).
					if (x2 == -1 && y2 == -1) {
						sx = x;
						sy = y;
						
						w = 5;
						h = 5;
					} 
					
					spr = game.entities[entId][5];
					((BaseCanvas)game).getFrameBounds(bounds, game.getEntityAnimationId(game.entities[entId][10]), (short)spr, 0);
					
					boxX = (short)(game.entities[entId][0]);
					boxY = (short)(game.entities[entId][1]);
					boxX2 = (short)(bounds[2]);
					boxY2 = (short)(bounds[3]);
					
					// A frame with no width or height never collides. Frame bounds are relative to
					// the entity position, which is why bounds[0] and bounds[1] are added to it.
					res = boxX2 > 0 && boxY2 > 0 ? BaseCanvas.intersects(boxX + bounds[0], boxY + bounds[1], boxX2, boxY2, sx, sy, w, h) : false;
					
					if (res) return true;
				}
			}
		}
			
		return false;
	}
	
	// sets the action and animation that belong to the unit's facing (units[unit][16])
	private void chooseFrame(int unit) {
		int req = -1;
		
		// The animation request is 24 + facing (24, 25, 26, 27 for facings 0 to 3), while the
		// actions 22, 21, 23 and 20 do not follow facing order.
		if (units[unit][16] == 3) {
			setAction(unit, 20);
			req = 27+jitter();
		} else if (units[unit][16] == 1) {
			setAction(unit, 21);
			req = 25+jitter();
		} else if (units[unit][16] == 0) {
			setAction(unit, 22);
			req = 24+jitter();
		} else if (units[unit][16] == 2) {
			setAction(unit, 23);
			req = 26+jitter();
		}
		
		((BaseCanvas)game).setAnimation(100+unit, getAnimationId(unit),req);
	}
	
	// true once the unit's offset (units[unit][10]) has reached n in its facing direction
	private boolean reachedLimit(int unit, int n) {
		boolean result = false;
		
		if (units[unit][16] == 3) {
			// Facings 3 and 0 count the offset downward, and 1 and 2 count it upward. Any other
			// facing returns false.
			if (units[unit][10] <= -n) result = true;
		} else if (units[unit][16] == 1) {
			if (units[unit][10] >= n) result = true;
		} else if (units[unit][16] == 0) {
			if (units[unit][10] <= -n) result = true;
		} else if (units[unit][16] == 2) {
			if (units[unit][10] >= n) result = true;
		}
		
		return result;
	}
	
	// turns the unit a quarter toward the target position; face picks the animation set (0 or 1)
	private void turnTowards(int unit, int unitX, int unitY, int targetX, int targetY, byte face) {
		if ((units[unit][16] == 3 || units[unit][16] == 1)) {
			// On a tie the unit turns to facing 2 here, or to facing 1 below. A face other than 0
			// or 1 changes the facing but sets no animation.
			if (unitY < targetY) {
				units[unit][16] = 0;
				
				if (face == 0) ((BaseCanvas)game).setAnimation(100+unit, getAnimationId(unit), 4+jitter());
				else if (face == 1) ((BaseCanvas)game).setAnimation(100+unit, getAnimationId(unit), 16+jitter());				
			} else if (unitY >= targetY) {
				units[unit][16] = 2;
				
				if (face == 0) ((BaseCanvas)game).setAnimation(100+unit, getAnimationId(unit), 6+jitter());
				else if (face == 1) ((BaseCanvas)game).setAnimation(100+unit, getAnimationId(unit), 18+jitter());	
			}
		} else if (units[unit][16] == 0 || units[unit][16] == 2) {
			if (unitX < targetX) {
				units[unit][16] = 3;
				
				if (face == 0) ((BaseCanvas)game).setAnimation(100+unit, getAnimationId(unit), 7+jitter());
				else if (face == 1) ((BaseCanvas)game).setAnimation(100+unit, getAnimationId(unit), 19+jitter());	
			} else if (unitX >= targetX) {
				units[unit][16] = 1;
				
				if (face == 0) ((BaseCanvas)game).setAnimation(100+unit, getAnimationId(unit), 5+jitter());
				else if (face == 1) ((BaseCanvas)game).setAnimation(100+unit, getAnimationId(unit), 17+jitter());	
			}
		}
	}
	
	// Tries the facings 0, 1, 2 and 3 in turn and takes the first whose path over the next 8 steps
	// is free of blocked tiles and entities; if all four are blocked, tryAttackFromDirection is called
	private void tryMoveAround(int unit) {
		boolean hit = false;
		int n = 1;
		
		units[unit][16] = 0;
		// This is called after the facing is set and before the checks below read attackStartX/Y
		// and attackEndX/Y.
		setBoundsOffsets(unit);

		int i; 
		
		// The offsets 0 to 8 are checked in steps of game.tolerance. A step of 2, for example,
		// tests 0, 2, 4, 6 and 8.
		for (i = 0; i <= 8; i += game.tolerance) {
			// Facing 0 checks y decreasing, 1 x increasing, 2 y increasing and 3 x decreasing,
			// which matches the direction tests in updateMovement.
			if (
				isTileBlocked(units[unit][2]+attackStartX[unit], units[unit][3]+attackStartY[unit]- i) ||
				isTileBlocked(units[unit][2]+attackEndX[unit], units[unit][3]+attackEndY[unit] - i) ||
				collidesWithSprites(units[unit][2]+attackStartX[unit], units[unit][3]+attackStartY[unit]- i ,units[unit][2]+attackEndX[unit], units[unit][3]+attackEndY[unit] - i)
			){ hit = true; break; }				
		}
		
		if (hit) {
			n = 2;
			hit = false;						
		} else {
			units[unit][16] = 0;
			setAction(unit, 6);
			((BaseCanvas)game).setAnimation(100+unit, getAnimationId(unit), 4+jitter());
		}
		
		if (n == 2) {
			units[unit][16] = 1;
			setBoundsOffsets(unit);

			for (i = 0; i <= 8 ; i += game.tolerance) {
				if (
				isTileBlocked(units[unit][2]+attackStartX[unit]+ i, units[unit][3]+attackStartY[unit]) ||
				isTileBlocked(units[unit][2]+attackEndX[unit]+ i, units[unit][3]+attackEndY[unit]) ||
				collidesWithSprites(units[unit][2]+attackStartX[unit]+ i ,units[unit][3]+attackStartY[unit] ,units[unit][2]+attackEndX[unit]+ i, units[unit][3]+attackEndY[unit])
				) { hit = true; break; }
			}
			
			if (hit) {
				n = 3;
				hit = false;						
			} else {
				units[unit][16] = 1;
				setAction(unit, 6);
				((BaseCanvas)game).setAnimation(100+unit, getAnimationId(unit), 5+jitter());
			}
		}
		
		if (n == 3) {	
			units[unit][16] = 2;
			setBoundsOffsets(unit);
			
			for (i = 0; i <= 8; i += game.tolerance) {
				if (
				isTileBlocked(units[unit][2]+attackStartX[unit], units[unit][3]+attackStartY[unit]+ i) ||
				isTileBlocked(units[unit][2]+attackEndX[unit], units[unit][3]+attackEndY[unit]+ i) ||
				collidesWithSprites(units[unit][2]+attackStartX[unit], units[unit][3]+attackStartY[unit]+ i ,units[unit][2]+attackEndX[unit], units[unit][3]+attackEndY[unit]+ i)
				) { hit = true; break; }				
			}
			
			if (hit) {
				n = 4;
				hit = false;						
			} else {
				units[unit][16] = 2;
				setAction(unit, 6);
				((BaseCanvas)game).setAnimation(100+unit, getAnimationId(unit), 6+jitter());
			}
		}
		
		if (n == 4) {	
			units[unit][16] = 3;
			setBoundsOffsets(unit);
	
			for (i = 0; i <= 8; i += game.tolerance) {
				if (
				isTileBlocked(units[unit][2]+attackStartX[unit]- i, units[unit][3]+attackStartY[unit]) ||
				isTileBlocked(units[unit][2]+attackEndX[unit]- i, units[unit][3]+attackEndY[unit])||
				collidesWithSprites(units[unit][2]+attackStartX[unit]- i ,units[unit][3]+attackStartY[unit],units[unit][2]+attackEndX[unit]- i, units[unit][3]+attackEndY[unit])
				) { hit = true; break; }				
			}
			
			if (hit) {
				tryAttackFromDirection(unit);						
			} else {
				units[unit][16] = 3;
				setAction(unit, 6);
				((BaseCanvas)game).setAnimation(100+unit, getAnimationId(unit), 7+jitter());
			}
		}	
	}
	
	// takes the next (x, y, facing) triple of the unit's path table (sharedFrames[units[unit][17]]);
	// at the end the path restarts, or, in mode 1 for units with units[unit][11] == 2, finishes
	private void advanceAnimation(int unit) {
		
		if (units[unit][0] <= 9) {
			// The path table holds (x, y, facing) triples. Entries 18, 19 and 20 index the current
			// point's x, y and facing, and all three move together by 3.
			units[unit][2] = sharedFrames[units[unit][17]][(units[unit][18])];
			units[unit][3] = sharedFrames[units[unit][17]][(units[unit][19])];
		
		} else {
			if (units[unit][11] == 4) {
				// This takes the x of point units[unit][32], counting from 1. For example, a value
				// of 2 reads index 3, the x of the second triple.
				units[unit][2] = sharedFrames[units[unit][17]][(0)+(3*(units[unit][32]-1))];
			} else if (units[unit][18] == 32) {
				units[unit][2] = sharedFrames[units[unit][17]][(units[unit][18])];
				units[unit][3] = sharedFrames[units[unit][17]][(units[unit][19])];
			}
		 }
				
		if (units[unit][0] == 10 || units[unit][0] == 11) units[unit][38] = 0;
		
		// The facing is read from the point being left, before the indices move on.
		units[unit][16] = sharedFrames[units[unit][17]][(units[unit][20])];
		units[unit][18] += 3;
		units[unit][19] += 3;
		units[unit][20] += 3;
		
		// The end is detected on the facing index. For example, a 9-entry table holds 3 points,
		// and after the third one index 20 becomes 11.
		if (units[unit][20] >= sharedFrames[units[unit][17]].length) {
			
			// This returns before the indices are reset, so the path does not restart.
			if (game.mode2 == 1 && units[unit][11] == 2) {
				switch(units[unit][0]) {
				case 10: game.jumpTo(unit,12 + units[unit][16]); units[unit][4] = 4; units[unit][33] = 1; break;
				case 12: 
			
					// A value of -1 means there is no previous selection to update.
					if (game.prevSelection != -1) game.entities[game.prevSelection][2] = 1;
					
					game.jumpTo(unit,16 + units[unit][16]); 
					units[unit][4] = 0; 
					units[unit][33] = 1; 
					game.enableRender();
	
					game.bossAlarm = false;
					game.currentAction = game.keyCardId;
					game.activeSlot = game.keyCardId;
					game.refreshSprite();
					 
				break;	
				}

				
				return;
			}
			
			// The indices wrap back to the x, y and facing of the first point.
			units[unit][18] = 0;
			units[unit][19] = 1;
			units[unit][20] = 2;	
		}
			
		if (units[unit][0] <= 9 || (units[unit][0] == 10 || units[unit][0] == 11 || units[unit][0] == 12)) {
			
			switch(units[unit][0]) {
			case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
				((BaseCanvas)game).setAnimation(100+unit, getAnimationId(unit), 4+ units[unit][16] + jitter());
			break;
										
			case 10:
				game.jumpTo(unit, 0+units[unit][16]);
			break;
			
			case 11:
				game.jumpTo(unit, 4+units[unit][16]);
	
			break;
			
			case 12:
				// Kind 12 in action 3 uses jump group 0 + facing, and otherwise group 4 + facing.
				if (units[unit][4] == 3) {
					game.jumpTo(unit, 0+units[unit][16]);
				} else {
					game.jumpTo(unit, 4+units[unit][16]);
				}
			break;
			}
			
		}
	}
	
	// moves on to the next path point once the unit has reached the current one in its facing direction
	public final void updateMovement(int unit) {
		// The tests use >= and <= so that a unit which overshoots the point still advances. A
		// facing outside 0 to 3 never advances.
		switch (units[unit][16]) {
		case 0:
			if ((units[unit][3]) <= sharedFrames[units[unit][17]][(units[unit][19])]) {
				advanceAnimation(unit);
			}
			
		break;
		case 1:
			
			if ((units[unit][2]) >= sharedFrames[units[unit][17]][(units[unit][18])]) {
				advanceAnimation(unit);
			}
			
		break;
		case 2:
						
			if ((units[unit][3]) >= sharedFrames[units[unit][17]][(units[unit][19])]) {
				advanceAnimation(unit);
			}
			
		break;
		case 3:
			
			if ((units[unit][2]) <= sharedFrames[units[unit][17]][(units[unit][18])]) {
				advanceAnimation(unit);
			}
			
		break;
		}
	}
	
	// returns the engine animation block used by unit [unit]
	public final int getAnimationId(int unit) {
		int req = -1;
		
		switch(units[unit][0]) {
		// The block id sits in the high byte, with the value shifted left by 8; for example 48 <<
		// 8 = 12288. Kinds 21 to 26 also set the low bit. Kinds outside 0 to 27 return -1.
		case 0: req = (20 << 8); break;
		
		case 1: case 2: case 3: case 4: case 5: case 6: case 7:
			req = (48 << 8); break;
		
		case 8: case 9:
			req = (24 << 8); break;
		
		case 10:
			req = (52<<8); break;
		
		case 11:
			req = (76<<8); break;
		
		case 12:
			req = (60<<8); break;
		
		case 13: case 14: case 15: case 16: case 17: case 18: case 19: case 20: 
			req = (64<<8); break;
		
		case 21: case 22: case 23: case 24: case 25: case 26 :
			req = (40<<8)|1; break;
		
		case 27:
			req = (40<<8); break;		
		}	
		
		return req;
	}
	
	// keeps the previous action in game.attackModes before setting the new one
	public final void setAction(int unit, int action) {
		// Only one previous action is kept, so two calls in a row lose the first one.
		game.attackModes[unit] = units[unit][4];
		units[unit][4] = (short)action;
	}
	
}
