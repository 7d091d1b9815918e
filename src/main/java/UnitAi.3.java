/**
 * Runs one decision step of a per-unit state machine held in the rows of units. Each method
 * switches on slot 4 of a row, then tests two probe points around the unit for tile and sprite
 * contacts, and outside decideFacingAction for hitsRegion contacts too. On a hit the unit steps
 * back by the getDeltaX and getDeltaY values and, within 410 of the player, aims, attacks or
 * turns. Otherwise, once timer 100 + unitIndex reaches getDelay, a random pick sets a new action
 * with its animation or tests line of fire. decideFacingAction passes 12 to 19 to setAction; the
 * other two switch on 12 to 15 and pass 20 or 21, values decideFacingAction switches on.
 */
public final class UnitAi implements  Drawable2, Updatable, Drawable, Selectable, Resettable2
{
    /**
     * Must also be a BaseCanvas at run time, since every timer, delta and animation call casts it;
     * an object that is not one throws ClassCastException. Its playerX and playerY are only read
     * here, shifted right by 8.
     */
    public GameScreen game;
    public boolean active = false;
    public byte[] animFrames;
    public byte[]animFrames2;
    public byte[] angles;
    public byte[] lengths;
    /**
     * Per-unit y offset, indexed by unitIndex, of the first point at each step of the charge
     * probes in decideChaseAction and decideStrafeAction.
     */
    public byte[] attackStartY;
    public byte[] attackEndX;
    /**
     * Per-unit y offset of the second point at each probe step; each step tests the unit's y plus
     * attackStartY and plus this value at the same x.
     */
    public byte[] attackEndY;
    /**
     * flagData and frontY give the x and y offsets, added to slots 2 and 3, of the first blocking
     * probe point tested at the start of every case.
     */
    public byte[] flagData;
    public byte[] frontY;
    /**
     * attackFlags and backY give the x and y offsets of the second blocking probe point;
     * collidesWithSprites receives both points as one pair.
     */
    public byte[] attackFlags;
    public byte[] backY;
    /**
     * One short row per unit. Slots read or written here: 0 picks the probe offset table, 2 and 3
     * are x and y, 4 is the state switched on, 10 and 16 are written before setAction(3), and 24
     * and 25 receive the player position. Every row must reach at least slot 25.
     */
    public short[][] units;

/**
 * Handles states 20 to 23. A probe hit steps the unit back by twice the delta and, inside 410 of
 * the player, either turns or resets; once the timer has run out it randomly picks one of two
 * moves for that facing or a line-of-fire check. Animations use key 100 + unitIndex, the same key
 * the timer is read with.
 */
private void decideFacingAction(int unitIndex)
{
    int selectedAction = -1;
    // States outside 20 to 23 fall to default and leave the unit untouched.
    switch (units[unitIndex][4])
    {
        // Tests the points (x + flagData, y + frontY) and (x + attackFlags, y + backY); a tile hit
        // on either, or a sprite contact over the pair, takes the back-off path.
        case 20:
        {
            if (isTileBlocked(units[unitIndex][2] + flagData[unitIndex], units[unitIndex][3] + frontY[unitIndex]) || isTileBlocked(units[unitIndex][2] + attackFlags[unitIndex], units[unitIndex][3] + backY[unitIndex]) ||
                    collidesWithSprites(units[unitIndex][2] + flagData[unitIndex], units[unitIndex][3] + frontY[unitIndex], units[unitIndex][2] + attackFlags[unitIndex], units[unitIndex][3] + backY[unitIndex]))
            {
                // blocked: step back and re-evaluate against the player
                int deltaX=(2*((BaseCanvas) game).getDeltaX(0));
                int deltaY=(2*((BaseCanvas) game).getDeltaY(0));
                // Backs off by double the delta: with getDeltaX(0) = 3 the unit's x falls by 6.
                // Both slots are shorts, so the compound subtraction narrows the int result back
                // to short.
                units[unitIndex][2] -= deltaX;
                units[unitIndex][3] -= deltaY;
                // Player coordinates are shifted right by 8 before the comparison, dropping the
                // low 8 bits: playerX 25600 becomes 100. Negative values round down, so -1 >> 8
                // stays -1.
                if(distance(units[unitIndex][2], units[unitIndex][3], game.playerX>> 8, game.playerY>> 8)<=410L)
                {
                // Turns when there is no shot or something stands in the way; only a clear shot
                // leads to resetState.
                if(!canShootAt(unitIndex)||(isBlockedByEntity(unitIndex)))
                    {
                    turnToTarget(unitIndex);
                    return; 
                }
                else
                {
                    resetState(unitIndex);
                }
                }
                // Case 20 ends here whether or not the player was within 410, so a blocked unit
                // never reaches the timer check in the same call.
                return;
            }
            // Timer key 100 + unitIndex is also the key passed to playAnimation below, so unit 3
            // uses key 103 for both.
            if(((BaseCanvas) game).getTimer(100 + unitIndex) >= getDelay(unitIndex))
            {               
                // Only 1 and 2 are tested; any other value leaves the unit unchanged this call.
                int whichFacingAction = game.randomRange(1, 2);                    

                if (whichFacingAction == 1)
                {
                    int whichFacingAction1 = game.randomRange(1, 2);
                    if (whichFacingAction1 == 1)
                    {
                        // Actions 12 and 13 are the states decideChaseAction switches on; each
                        // comes with its own base animation, 15 or 14, shifted by jitter().
                        setAction(unitIndex, 12);
                        selectedAction = 15 + jitter();
                    }
                    else if (whichFacingAction1==2)
                    {
                        setAction(unitIndex, 13);
                        selectedAction = 14 + jitter();
                    }                                        
                    ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), selectedAction);                                        
                }
                else if (whichFacingAction == 2)
                {
                    // Here the range test sits in one condition: the unit resets only when all
                    // three hold, and turns toward its target otherwise, including when the player
                    // is beyond 410.
                    long distanceToPlayer = distance(units[unitIndex][2], units[unitIndex][3], game.playerX >> 8, game.playerY >> 8);
                    if (distanceToPlayer <= 410L && canShootAt(unitIndex) && !(isBlockedByEntity(unitIndex)))
                    {
                        resetState(unitIndex);
                    }
                    else
                    {
                        turnToTarget(unitIndex);
                    }
                }
            }
        }
        break;

        case 21: // facing right
        {
            if ( isTileBlocked(units[unitIndex][2]+flagData[unitIndex], units[unitIndex][3]+frontY[unitIndex]) || isTileBlocked(units[unitIndex][2]+attackFlags[unitIndex], units[unitIndex][3]+backY[unitIndex]) ||
                    collidesWithSprites(units[unitIndex][2]+flagData[unitIndex], units[unitIndex][3]+frontY[unitIndex], units[unitIndex][2]+attackFlags[unitIndex], units[unitIndex][3]+backY[unitIndex]))
            {
                new StringBuffer("facing rght\t").append(units[unitIndex][2]).append("\t").append( units[unitIndex][3]).toString();
               
                int deltaX=(2*((BaseCanvas) game).getDeltaX(0));
                int deltaY=(2*((BaseCanvas) game).getDeltaY(0));
                // Same doubled back-off as case 20.
                units[unitIndex][2] -= deltaX;
                units[unitIndex][3] -= deltaY;
                new StringBuffer("facing right1111\t").append(units[unitIndex][2]).append("\t").append( units[unitIndex][3]).toString();
                // Unlike case 20, a unit still farther than 410 after backing off does not return
                // and goes on to the timer check below in the same call.
                if(distance(units[unitIndex][2], units[unitIndex][3], game.playerX>> 8, game.playerY>> 8)<=410L)
                {
                if(!canShootAt(unitIndex)||(isBlockedByEntity(unitIndex)))
                    {
                    turnToTarget(unitIndex);
                    return; 
                }
                else
                {
                    resetState(unitIndex);
                    return;
                }
                }
            }
            // Reached both when the probe found nothing and after a back-off that left the player
            // beyond 410.
            if(((BaseCanvas) game).getTimer(100 + unitIndex) >= getDelay(unitIndex))
            {
                 // randomRange is assigned to a byte without a cast, so it returns byte; the int
                 // locals in the other cases simply widen it.
                 byte whichStrafeAction = game.randomRange(1, 2);
                if (whichStrafeAction == 1)
                {
                     byte whichStrafeDirection = game.randomRange(1, 2);
                     new StringBuffer("whichStrafeDirection\t\t").append(whichStrafeDirection).toString();
                    if (whichStrafeDirection == 1)
                    {
                        // Actions 14 and 15 are the states decideStrafeAction switches on, paired
                        // with base animations 11 and 10.
                        setAction(unitIndex, 14);
                        selectedAction = 11 + jitter();
                    }
                    else
                    {
                        if (whichStrafeDirection == 2)
                        {
                            setAction(unitIndex, 15);
                            selectedAction = 10 + jitter();
                        }
                    }
                    new StringBuffer("whichStrafeAction\t").append(selectedAction).toString();
                    ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), selectedAction);

                }
                else
                {
                    if (whichStrafeAction == 2)
                    {
                        // Resets only inside 410 with a clear shot; every other outcome turns the
                        // unit.
                        long distanceToPlayer = distance(units[unitIndex][2], units[unitIndex][3], game.playerX >> 8, game.playerY >> 8);
                        if (distanceToPlayer <= 410L && canShootAt(unitIndex) && !(isBlockedByEntity(unitIndex)))
                        {
                            resetState(unitIndex);
                        }
                        else
                        {
                            turnToTarget(unitIndex);
                        }
                    }
                }
            }
        }
        break;

        case 22: // facing up
        {
            // Facing up uses the same two probe points and back-off as the other facings; only the
            // actions chosen on the timer differ.
            if (isTileBlocked(units[unitIndex][2]+flagData[unitIndex], units[unitIndex][3]+frontY[unitIndex]) || isTileBlocked(units[unitIndex][2]+attackFlags[unitIndex], units[unitIndex][3]+backY[unitIndex]) ||
                    collidesWithSprites(units[unitIndex][2]+flagData[unitIndex], units[unitIndex][3]+frontY[unitIndex], units[unitIndex][2]+attackFlags[unitIndex], units[unitIndex][3]+backY[unitIndex]))
            {
                 new StringBuffer("facing up\t").append(units[unitIndex][2]).append("\t").append( units[unitIndex][3]).toString();
                 
                int deltaX=(2*((BaseCanvas) game).getDeltaX(0));
                int deltaY=(2*((BaseCanvas) game).getDeltaY(0));
                units[unitIndex][2] -= deltaX;
                units[unitIndex][3] -= deltaY;
                new StringBuffer("facing up111\t").append(units[unitIndex][2]).append("\t").append( units[unitIndex][3]).toString();
                // As in case 21, being beyond 410 here falls through to the timer check.
                if(distance(units[unitIndex][2], units[unitIndex][3], game.playerX>> 8, game.playerY>> 8)<=410L)
                {
                if(!canShootAt(unitIndex)||(isBlockedByEntity(unitIndex)))
                    {
                    turnToTarget(unitIndex);
                    return; 
                }
                else
                {
                    resetState(unitIndex);
                    return;
                }
                }
            }

            if (((BaseCanvas) game).getTimer(100 + unitIndex) >= getDelay(unitIndex))
            {
                 byte  whichStrafeAction = game.randomRange(1, 2);
                if (whichStrafeAction==1)
                {
                     byte  whichStrafeDirection = game.randomRange(1, 2);
                    if (whichStrafeDirection==1)
                    {
                        // Actions 16 and 17 with base animations 8 and 9; neither
                        // decideChaseAction nor decideStrafeAction switches on 16 or 17.
                        setAction(unitIndex, 16);
                        selectedAction = 8 + jitter();
                    }
                    else
                    {
                        if (whichStrafeDirection == 2)
                        {
                            setAction(unitIndex, 17);
                            selectedAction = 9 + jitter();
                        }
                    }
                    ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), selectedAction);
                }
                else
                {
                    if (whichStrafeAction == 2)
                    {                        
                        // Same reset-or-turn choice as the other facings.
                        long distanceToPlayer = distance(units[unitIndex][2], units[unitIndex][3], game.playerX >> 8, game.playerY >> 8);
                        if (distanceToPlayer <= 410L && canShootAt(unitIndex) && !(isBlockedByEntity(unitIndex)))
                        {
                            resetState(unitIndex);
                        }
                        else
                        {
                            turnToTarget(unitIndex);
                        }
                    }
                }
            }
        }
        break;

        case 23: // facing down
        {
            // Facing down repeats the probe and back-off of the other facings.
            if ( isTileBlocked(units[unitIndex][2]+flagData[unitIndex], units[unitIndex][3]+frontY[unitIndex]) || isTileBlocked(units[unitIndex][2]+attackFlags[unitIndex], units[unitIndex][3]+backY[unitIndex]) ||
                    collidesWithSprites(units[unitIndex][2]+flagData[unitIndex], units[unitIndex][3]+frontY[unitIndex], units[unitIndex][2]+attackFlags[unitIndex], units[unitIndex][3]+backY[unitIndex]))
            {
                new StringBuffer("facing down\t").append( units[unitIndex][2]).append("\t").append( units[unitIndex][3]).toString();
               
                int deltaX=(2*((BaseCanvas) game).getDeltaX(0));
                int deltaY=(2*((BaseCanvas) game).getDeltaY(0));
                units[unitIndex][2] -= deltaX;
                units[unitIndex][3] -= deltaY;
                new StringBuffer("facing down111\t").append(units[unitIndex][2]).append("\t").append( units[unitIndex][3]).toString();
                // Inside 410 the call ends either way; beyond it, the timer check below still
                // runs.
                if(distance(units[unitIndex][2], units[unitIndex][3], game.playerX>> 8, game.playerY>> 8)<=410L)
                {
                if(!canShootAt(unitIndex)||(isBlockedByEntity(unitIndex)))
                    {
                    turnToTarget(unitIndex);
                    return; 
                }
                else
                {
                    resetState(unitIndex);
                    return;
                }
                }
            }
            if (((BaseCanvas) game).getTimer(100 + unitIndex) >= getDelay(unitIndex))
            {
                byte whichStrafeAction = game.randomRange(1, 2);
                if (whichStrafeAction==1)
                {
                    byte whichStrafeDirection = game.randomRange(1, 2);
                    if (whichStrafeDirection==1)
                    {
                        // Actions 18 and 19 with base animations 12 and 13.
                        setAction(unitIndex, 18);
                        selectedAction = 12 + jitter();
                    }
                    else
                    {
                        if (whichStrafeDirection==2)
                        {
                            setAction(unitIndex, 19);
                            selectedAction = 13 + jitter();                            
                        }
                    }
                    ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), selectedAction);
                }
                else
                {
                    if (whichStrafeAction == 2)
                    {
                        long distanceToPlayer = distance(units[unitIndex][2], units[unitIndex][3], game.playerX >> 8, game.playerY >> 8);
                        if (distanceToPlayer <= 410L && canShootAt(unitIndex) && !(isBlockedByEntity(unitIndex)))
                        {
                            resetState(unitIndex);
                        }
                        else
                        {
                            turnToTarget(unitIndex);
                        }
                    }
                }

            }
        }
        break;

        default:
            break;
    }
}

/**
 * Handles states 12 and 13. The probe also checks hitsRegion and the back-off is a single delta.
 * Within 410 of the player the unit aims at the player, attacks, runs or gets action 3; on the
 * timer it picks one of three moves or a line-of-fire check. Paths that break out of the switch
 * end at the turnToTarget call after it, while paths that return skip it.
 */
private void decideChaseAction(int unitIndex)
{
    int selectedAction = -1;
    // Set only by the probe; the back-off block below reads it.
    boolean resetChaseState = false;
    // Any state other than 12 or 13 returns at once through default.
    switch (units[unitIndex][4])
    {
        case 12:
        {

            // Five tests: the two probe points against tiles, the pair against sprites, and each
            // point against hitsRegion.
            if (isTileBlocked(units[unitIndex][2]+flagData[unitIndex], units[unitIndex][3]+frontY[unitIndex]) || isTileBlocked(units[unitIndex][2]+attackFlags[unitIndex], units[unitIndex][3]+backY[unitIndex]) ||
                    collidesWithSprites(units[unitIndex][2]+flagData[unitIndex], units[unitIndex][3]+frontY[unitIndex], units[unitIndex][2]+attackFlags[unitIndex], units[unitIndex][3]+backY[unitIndex])
                    || hitsRegion(units[unitIndex][2]+flagData[unitIndex], units[unitIndex][3]+frontY[unitIndex]) || hitsRegion(units[unitIndex][2]+attackFlags[unitIndex], units[unitIndex][3]+backY[unitIndex]))
            {
                resetChaseState = true;
            }
            if (resetChaseState)
            {
                // Backs off by one delta, half the step decideFacingAction uses: with getDeltaY(0)
                // = -2 the y slot rises by 2.
                units[unitIndex][2] -= ((BaseCanvas) game).getDeltaX(0);
                units[unitIndex][3] -= ((BaseCanvas) game).getDeltaY(0);
                long distanceToPlayer = distance(units[unitIndex][2], units[unitIndex][3], game.playerX >> 8, game.playerY >> 8);
                // Beyond 410 the back-off stands and control drops through to the touchesNearby
                // and timer checks.
                if (distanceToPlayer <= 410L)
                {
                    if (canShootAt(unitIndex) && !(isBlockedByEntity(unitIndex)))
                    {
                        // An attack needs the target in range and slot 0 equal to 0; other types
                        // with a clear shot take the aim path below.
                        if (isTargetInRange(unitIndex) && (units[unitIndex][0] == 0))
                        {
                            chooseDirectionAndAttack(unitIndex);
                            return;
                        }
                        // lock onto the player's current position
                        int offsetX = (game.playerX >> 8) - units[unitIndex][2];
                        int offsetY = (game.playerY >> 8) - units[unitIndex][3];
                        // offsetX + x equals playerX >> 8, so slot 24 holds the player's shifted x
                        // whatever the unit's x: player 30720 gives 120. The short cast wraps
                        // values beyond 32767.
                        units[unitIndex][24] = (short) (offsetX + units[unitIndex][2]);
                        units[unitIndex][25] = (short) (offsetY + units[unitIndex][3]);
                        // Action 4 plays animation 4 + slot 16 + jitter(), so slot 16 shifts which
                        // aim animation is used.
                        setAction(unitIndex, 4);
                        ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), 4 + units[unitIndex][16] + jitter());
                        return;
                    }
                    // Types 1 to 9 run here and type 0 continues to the attack test. The other
                    // cases of this file run only types 1 to 7, so there 8 and 9 go on to
                    // setAction(3).
                    if ((units[unitIndex][0] >= 1) && (units[unitIndex][0] <= 9))
                    {
                        units[unitIndex][10] =(0);
                        updateRunState(unitIndex);
                        return;
                    }
                    // Only type 0 can attack here, since types 1 to 9 have already returned.
                    if (isTargetInRange(unitIndex) && (units[unitIndex][0] == 0))
                    {
                        chooseDirectionAndAttack(unitIndex);
                        return;
                    }
                    // Slot 16 = 0 pairs with base animation 16 for action 3, matching 16 + slot
                    // 16; case 13 uses 2 and 18.
                    units[unitIndex][16]=  (0);
                    units[unitIndex][10] =(0);
                    setAction(unitIndex, 3);
                    ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), 16 + jitter());
                    return;
                }
            }
            // For types 1 to 7, a true touchesNearby() breaks out of the switch, so the unit skips
            // the timer and falls to turnToTarget.
            if ((units[unitIndex][0] >= 1) && (units[unitIndex][0] <= 7) && (touchesNearby()))
            {
                break;
            }
            // Same timer key, 100 + unitIndex, as the facing method.
            if (((BaseCanvas) game).getTimer(100 + unitIndex) >= getDelay(unitIndex))
            {
                int whichChaseAction1 = game.randomRange(1, 2);
                if (whichChaseAction1 == 1)
                {
                    // Three outcomes: two move actions and a probed charge.
                    int whichChaseAction2 = game.randomRange(1, 3);
                    if (whichChaseAction2 == 1)
                    {
                        setAction(unitIndex, 12);
                        selectedAction = 15 + jitter();
                        ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), selectedAction);
                    }
                    else
                    {
                        if (whichChaseAction2 == 2)
                        {
                            setAction(unitIndex, 13);
                            selectedAction = 14 + jitter();
                            ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), selectedAction);
                        }
                        else
                        {
                            if (whichChaseAction2 == 3)
                            {
                                // Set when a probe step hits; it redirects the pick to the
                                // line-of-fire branch below.
                                boolean tempBoolvar = false;
                                // probe the path ahead before charging
                                for (int i = 0; i <= 24; i += (game.tolerance >> 1))
                                {
                                    // && binds tighter than ||, so at most one type clause
                                    // applies: type 0 uses defaultUnitOffsets, 8 and 9
                                    // pairedUnitOffsets, 1 to 7 squadUnitOffsets, each at row 8,
                                    // column 0 as an x shift. Each step tests x + i + that shift
                                    // at y + attackStartY and y + attackEndY. Any other type never
                                    // hits, so the charge is chosen. The step is tolerance >> 1,
                                    // which must be positive for the loop to end: tolerance 8
                                    // probes i = 0, 4, …, 24, seven points.
                                    if ((units[unitIndex][0] == 0) && ((isTileBlocked(units[unitIndex][2] + i + Selectable.defaultUnitOffsets[8][0], units[unitIndex][3] + attackStartY[unitIndex])) || (isTileBlocked(units[unitIndex][2] + i +  Selectable.defaultUnitOffsets[8][0], units[unitIndex][3] + attackEndY[unitIndex])) || (collidesWithSprites(units[unitIndex][2] + i + Selectable.defaultUnitOffsets[8][0], units[unitIndex][3] + attackStartY[unitIndex], units[unitIndex][2] + i + Selectable.defaultUnitOffsets[8][0], units[unitIndex][3] + attackEndY[unitIndex]))) || ((units[unitIndex][0] == 8)||(units[unitIndex][0] == 9)) && ((isTileBlocked(units[unitIndex][2] + i + Selectable.pairedUnitOffsets[8][0], units[unitIndex][3] + attackStartY[unitIndex])) || (isTileBlocked(units[unitIndex][2] + i + Selectable.pairedUnitOffsets[8][0], units[unitIndex][3] + attackEndY[unitIndex])) || (collidesWithSprites(units[unitIndex][2] + i + Selectable.pairedUnitOffsets[8][0], units[unitIndex][3] + attackStartY[unitIndex], units[unitIndex][2] + i + Selectable.pairedUnitOffsets[8][0], units[unitIndex][3] + attackEndY[unitIndex]))) || ((units[unitIndex][0] >= 1) && (units[unitIndex][0] <= 7)) && ((isTileBlocked(units[unitIndex][2] + i + Selectable.squadUnitOffsets[8][0], units[unitIndex][3] + attackStartY[unitIndex])) || (isTileBlocked(units[unitIndex][2] + i + Selectable.squadUnitOffsets[8][0], units[unitIndex][3] + attackEndY[unitIndex])) || (collidesWithSprites(units[unitIndex][2] + i + Selectable.squadUnitOffsets[8][0], units[unitIndex][3] + attackStartY[unitIndex], units[unitIndex][2] + i + Selectable.squadUnitOffsets[8][0], units[unitIndex][3] + attackEndY[unitIndex]))))
                                    {
                                        // A hit backs the unit off by one delta and stops probing
                                        // at the first blocked step.
                                        units[unitIndex][2] -= ((BaseCanvas) game).getDeltaX(0);
                                        units[unitIndex][3] -= ((BaseCanvas) game).getDeltaY(0);
                                        tempBoolvar = true;
                                        break;
                                    }
                                }
                                if (tempBoolvar)
                                {
                                    // Rewrites the first pick to 2, so the line-of-fire block
                                    // below runs in this same call.
                                    whichChaseAction1 = 2;
                                }
                                else
                                {
                                    // A clear path selects action 20 with base animation 27; 20 is
                                    // a state decideFacingAction switches on.
                                    setAction(unitIndex, 20);
                                    selectedAction = 27 + jitter();
                                    ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), selectedAction);
                                }
                            }
                        }
                    }
                   new StringBuffer("whichStrafeaction1 ").append(selectedAction).toString();
                }
                // Reached from the first random pick or from a blocked probe; unlike
                // decideFacingAction, no distance test is made on this path.
                if (whichChaseAction1 == 2)
                {                    
                    // A clear shot resets; otherwise the unit turns, and either way the call ends.
                    if (canShootAt(unitIndex) && !(isBlockedByEntity(unitIndex)))
                    {
                        resetState(unitIndex);
                        return;
                    }
                    turnToTarget(unitIndex);
                    return;
                }
            }
            // Every path of case 12 except the touchesNearby break returns, so that break is its
            // only way to the trailing turnToTarget.
            return;
        }
        // Mirrors case 12 with three differences: the aim path does not try an attack first, the
        // run branch covers only types 1 to 7, and action 3 is set with slot 16 = 2.
        case 13:
        {
            if ( isTileBlocked(units[unitIndex][2]+flagData[unitIndex], units[unitIndex][3]+frontY[unitIndex]) || isTileBlocked(units[unitIndex][2]+attackFlags[unitIndex], units[unitIndex][3]+backY[unitIndex]) ||
                    collidesWithSprites(units[unitIndex][2]+flagData[unitIndex], units[unitIndex][3]+frontY[unitIndex], units[unitIndex][2]+attackFlags[unitIndex], units[unitIndex][3]+backY[unitIndex])
                    || hitsRegion(units[unitIndex][2]+flagData[unitIndex], units[unitIndex][3]+frontY[unitIndex]) || hitsRegion(units[unitIndex][2]+attackFlags[unitIndex], units[unitIndex][3]+backY[unitIndex]))
            {
                resetChaseState = true;
            }
            if (resetChaseState)
            {
                units[unitIndex][2] -= ((BaseCanvas) game).getDeltaX(0);
                units[unitIndex][3] -= ((BaseCanvas) game).getDeltaY(0);
                long distanceToPlayer = distance(units[unitIndex][2], units[unitIndex][3], game.playerX >> 8, game.playerY >> 8);
                if (distanceToPlayer <= 410L)
                {
                    if (canShootAt(unitIndex) && !(isBlockedByEntity(unitIndex)))
                    {
                        // lock onto the player's current position
                        int offsetX = (game.playerX >> 8) - units[unitIndex][2];
                        int offsetY = (game.playerY >> 8) - units[unitIndex][3];
                        units[unitIndex][24] = (short) (offsetX + units[unitIndex][2]);
                        units[unitIndex][25] = (short) (offsetY + units[unitIndex][3]);
                        setAction(unitIndex, 4);
                        ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), 4 + units[unitIndex][16] + jitter());
                        return;
                    }
                    // Only types 1 to 7 run here; 8 and 9 fall to the attack test, which needs
                    // type 0, and then get action 3.
                    if ((units[unitIndex][0] >= 1) && (units[unitIndex][0] <= 7))
                    {
                        units[unitIndex][10] =(0);
                        updateRunState(unitIndex);
                        return;
                    }
                    if (isTargetInRange(unitIndex) && (units[unitIndex][0] == 0))
                    {
                        chooseDirectionAndAttack(unitIndex);
                        return;
                    }
                    // Slot 16 = 2 with base animation 18 keeps 16 + slot 16 consistent, as 16 + 2
                    // = 18.
                    units[unitIndex][16] =(2);
                    units[unitIndex][10] =(0);
                    setAction(unitIndex, 3);
                    ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), 18 + jitter());
                    return;
                }
            }
            // Same early exit as case 12; this break reaches the turnToTarget after the switch.
            if ((units[unitIndex][0] >= 1) && (units[unitIndex][0] <= 7) && (touchesNearby()))
            {
                break;
            }
            if (((BaseCanvas) game).getTimer(100 + unitIndex) >= getDelay(unitIndex))
            {
                 // byte here where case 12 used int; randomRange returns byte, so both compile.
                 byte  whichChaseAction1 = game.randomRange(1, 2);
                if (whichChaseAction1 == 1)
                {
                     byte whichChaseAction2 = game.randomRange(1, 3);
                    if (whichChaseAction2 == 1)
                    {
                        setAction(unitIndex, 12);
                        selectedAction = 15 + jitter();
                        ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), selectedAction);
                    }
                    else
                    {
                        if (whichChaseAction2 == 2)
                        {
                            setAction(unitIndex, 13);
                            selectedAction = 14 + jitter();
                            ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), selectedAction);
                        }
                        else if (whichChaseAction2==3)
                        {
                            boolean tempBoolvar = false;
                            // probe the path ahead before charging
                            for (int i = 0; i <= 24; i += (game.tolerance >> 1))
                            {
                                // Same type-dependent forward probe and step rule as case 12.
                                if ((units[unitIndex][0] == 0) && ((isTileBlocked(units[unitIndex][2] + i + Selectable.defaultUnitOffsets[8][0], units[unitIndex][3] + attackStartY[unitIndex])) || (isTileBlocked(units[unitIndex][2] + i +  Selectable.defaultUnitOffsets[8][0], units[unitIndex][3] + attackEndY[unitIndex])) || (collidesWithSprites(units[unitIndex][2] + i + Selectable.defaultUnitOffsets[8][0], units[unitIndex][3] + attackStartY[unitIndex], units[unitIndex][2] + i + Selectable.defaultUnitOffsets[8][0], units[unitIndex][3] + attackEndY[unitIndex]))) || ((units[unitIndex][0] == 8)||(units[unitIndex][0] == 9)) && ((isTileBlocked(units[unitIndex][2] + i + Selectable.pairedUnitOffsets[8][0], units[unitIndex][3] + attackStartY[unitIndex])) || (isTileBlocked(units[unitIndex][2] + i + Selectable.pairedUnitOffsets[8][0], units[unitIndex][3] + attackEndY[unitIndex])) || (collidesWithSprites(units[unitIndex][2] + i + Selectable.pairedUnitOffsets[8][0], units[unitIndex][3] + attackStartY[unitIndex], units[unitIndex][2] + i + Selectable.pairedUnitOffsets[8][0], units[unitIndex][3] + attackEndY[unitIndex]))) || ((units[unitIndex][0] >= 1) && (units[unitIndex][0] <= 7)) && ((isTileBlocked(units[unitIndex][2] + i + Selectable.squadUnitOffsets[8][0], units[unitIndex][3] + attackStartY[unitIndex])) || (isTileBlocked(units[unitIndex][2] + i + Selectable.squadUnitOffsets[8][0], units[unitIndex][3] + attackEndY[unitIndex])) || (collidesWithSprites(units[unitIndex][2] + i + Selectable.squadUnitOffsets[8][0], units[unitIndex][3] + attackStartY[unitIndex], units[unitIndex][2] + i + Selectable.squadUnitOffsets[8][0], units[unitIndex][3] + attackEndY[unitIndex]))))
                                {
                                    units[unitIndex][2] -= ((BaseCanvas) game).getDeltaX(0);
                                    units[unitIndex][3] -= ((BaseCanvas) game).getDeltaY(0);
                                    tempBoolvar = true;
                                    break;
                                }
                            }
                            if (tempBoolvar)
                            {
                                // A blocked probe becomes a line-of-fire check in this same call.
                                whichChaseAction1 = 2;
                            }
                            else
                            {
                                // Same charge action 20 with base animation 27 as case 12.
                                setAction(unitIndex, 20);
                                selectedAction = 27 + jitter();
                                ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), selectedAction);
                            }
                        }
                    }
                    new StringBuffer("whichStrafeaction2 ").append(selectedAction).toString();
                }
                if (whichChaseAction1 == 2)
                {                    
                    if (canShootAt(unitIndex) && !(isBlockedByEntity(unitIndex)))
                    {
                        resetState(unitIndex);
                        return;
                    }
                    // Breaking instead of returning still ends in turnToTarget after the switch,
                    // the same outcome as the explicit call in case 12.
                    break;
                }
            }
            // Timer not yet reached, or a move or charge was chosen: the call ends without
            // turning.
            return;
        }

        default:
            // States other than 12 and 13 return without touching the unit.
            return;
    }
    // Reached only through a break: the touchesNearby exit, or case 13 without a clear shot.
    turnToTarget(unitIndex);
}

/**
 * Handles states 14 and 15, which decideFacingAction passes to setAction in case 21. It has the
 * structure of decideChaseAction, with moves 14 and 15 and a charge to action 21 whose probe runs
 * toward lower x and uses no per-type offset table.
 */
private void decideStrafeAction(int unitIndex)
{
    switch (units[unitIndex][4])
    {
        case 14:
        {
            int selectedAction = -1;
            boolean resetChaseState = false;
            // Same five-way probe as decideChaseAction.
            if (isTileBlocked(units[unitIndex][2]+flagData[unitIndex], units[unitIndex][3]+frontY[unitIndex]) || isTileBlocked(units[unitIndex][2]+attackFlags[unitIndex], units[unitIndex][3]+backY[unitIndex]) ||
                    collidesWithSprites(units[unitIndex][2]+flagData[unitIndex], units[unitIndex][3]+frontY[unitIndex], units[unitIndex][2]+attackFlags[unitIndex], units[unitIndex][3]+backY[unitIndex])
                    || hitsRegion(units[unitIndex][2]+flagData[unitIndex], units[unitIndex][3]+frontY[unitIndex]) || hitsRegion(units[unitIndex][2]+attackFlags[unitIndex], units[unitIndex][3]+backY[unitIndex]))
            {
                resetChaseState = true;
            }
            if (resetChaseState)
            {
                // Single-delta back-off, as in decideChaseAction.
                units[unitIndex][2] -= ((BaseCanvas) game).getDeltaX(0);
                units[unitIndex][3] -= ((BaseCanvas) game).getDeltaY(0);
                long distanceToPlayer = distance(units[unitIndex][2], units[unitIndex][3], game.playerX >> 8, game.playerY >> 8);
                // Beyond 410 the code goes on to the touchesNearby and timer checks.
                if (distanceToPlayer <= 410L)
                {
                    // With a clear shot the unit aims without first trying an attack, unlike state
                    // 12.
                    if (canShootAt(unitIndex) && !(isBlockedByEntity(unitIndex)))
                    {
                        // lock onto the player's current position
                        int offsetX = (game.playerX >> 8) - units[unitIndex][2];
                        int offsetY = (game.playerY >> 8) - units[unitIndex][3];
                        units[unitIndex][24] = (short) (offsetX + units[unitIndex][2]);
                        units[unitIndex][25] = (short) (offsetY + units[unitIndex][3]);
                        setAction(unitIndex, 4);
                        ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), 4 + units[unitIndex][16] + jitter());
                        return;
                    }
                    // Only types 1 to 7 run; 8 and 9 continue to the attack test, which needs type
                    // 0.
                    if ((units[unitIndex][0] >= 1) && (units[unitIndex][0] <= 7))
                    {
                        units[unitIndex][10] =(0);
                        updateRunState(unitIndex);
                        return;
                    }
                    if (isTargetInRange(unitIndex) && (units[unitIndex][0] == 0))
                    {
                        chooseDirectionAndAttack(unitIndex);
                        return;
                    }
                    // Slot 16 = 0 with base animation 16, matching 16 + slot 16.
                    units[unitIndex][16] =(0);
                    units[unitIndex][10] =(0);
                    setAction(unitIndex, 3);
                    ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), 16 + jitter());
                    return;
                }
            }
            // For types 1 to 7, touchesNearby() ends this case at the turnToTarget after the
            // switch.
            if ((units[unitIndex][0] >= 1) && (units[unitIndex][0] <= 7) && (touchesNearby()))
            {
                break;
            }
            if (((BaseCanvas) game).getTimer(100 + unitIndex) >= getDelay(unitIndex))
            {
               int  whichChaseAction1 = game.randomRange(1, 2);
                if (whichChaseAction1 == 1)
                {
                        // Pick 1 or 2 chooses a strafe action; 3 tries the charge.
                        int  whichChaseAction2 = game.randomRange(1, 3);
                    if (whichChaseAction2 == 1)
                    {
                        setAction(unitIndex, 14);
                        selectedAction = 11 + jitter();
                        ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), selectedAction);
                    }
                    else
                    {
                        if (whichChaseAction2 == 2)
                        {
                            setAction(unitIndex, 15);
                            selectedAction = 10 + jitter();
                            ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), selectedAction);
                        }
                        else
                        {
                            if (whichChaseAction2 == 3)
                            { 
                                // Set by a blocked step of the probe below.
                                boolean tempBoolvar = false;
                                // probe the path behind before charging
                                for (int i = 0; i <= 24; i += (game.tolerance >> 1))
                                {
                                    // Tests x - i at y + attackStartY and y + attackEndY with no
                                    // type-based offset; the step tolerance >> 1 must be positive,
                                    // and tolerance 12 gives i = 0, 6, 12, 18, 24.
                                    if ((isTileBlocked(units[unitIndex][2] - i, units[unitIndex][3] + attackStartY[unitIndex])) || (isTileBlocked(units[unitIndex][2] - i , units[unitIndex][3] + attackEndY[unitIndex])) || (collidesWithSprites(units[unitIndex][2] - i, units[unitIndex][3] + attackStartY[unitIndex], units[unitIndex][2] - i, units[unitIndex][3] + attackEndY[unitIndex])))
                                    {
                                        // A hit backs off one delta and ends the probe.
                                        units[unitIndex][2] -= ((BaseCanvas) game).getDeltaX(0);
                                        units[unitIndex][3] -= ((BaseCanvas) game).getDeltaY(0);
                                        tempBoolvar = true;
                                        break;
                                    }
                                }
                                if (tempBoolvar)
                                {
                                    // Turns the pick into the line-of-fire check below, in the
                                    // same call.
                                    whichChaseAction1 = 2;
                                }
                                else
                                {
                                    // A clear path selects action 21 with base animation 25;
                                    // decideFacingAction switches on 21.
                                    setAction(unitIndex, 21);
                                    selectedAction = 25 + jitter();
                                    ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), selectedAction);
                                }
                            }
                        }
                    }
                    new StringBuffer("whichStrafeaction3 ").append(selectedAction).toString();
                }
                // Reached from the first pick or a blocked probe; there is no distance test on
                // this path.
                if (whichChaseAction1 == 2)
                {
                    if (canShootAt(unitIndex) && !(isBlockedByEntity(unitIndex)))
                    {
                        resetState(unitIndex);
                        return;
                    }
                    // No clear shot: turn toward the target and end the call.
                    turnToTarget(unitIndex);
                    return;
                }
            }
            // Every path of case 14 except the touchesNearby break returns, so the trailing
            // turnToTarget is reached only through that break.
            return;
        }

        // Case 14 again, except that action 3 is set with slot 16 = 2 and animation 18, and a
        // missing clear shot breaks to the turnToTarget after the switch.
        case 15:
        {
            int selectedAction = -1;
            boolean resetChaseState = false;
            if (isTileBlocked(units[unitIndex][2]+flagData[unitIndex], units[unitIndex][3]+frontY[unitIndex]) || isTileBlocked(units[unitIndex][2]+attackFlags[unitIndex], units[unitIndex][3]+backY[unitIndex]) ||
                    collidesWithSprites(units[unitIndex][2]+flagData[unitIndex], units[unitIndex][3]+frontY[unitIndex], units[unitIndex][2]+attackFlags[unitIndex], units[unitIndex][3]+backY[unitIndex])
                    || hitsRegion(units[unitIndex][2]+flagData[unitIndex], units[unitIndex][3]+frontY[unitIndex]) || hitsRegion(units[unitIndex][2]+attackFlags[unitIndex], units[unitIndex][3]+backY[unitIndex]))
            {
                resetChaseState = true;
            }
            if (resetChaseState)
            {
                units[unitIndex][2] -= ((BaseCanvas) game).getDeltaX(0);
                units[unitIndex][3] -= ((BaseCanvas) game).getDeltaY(0);
                long distanceToPlayer = distance(units[unitIndex][2], units[unitIndex][3], game.playerX >> 8, game.playerY >> 8);
                if (distanceToPlayer <= 410L)
                {
                    if (canShootAt(unitIndex) && !(isBlockedByEntity(unitIndex)))
                    {
                        // lock onto the player's current position
                        int offsetX = (game.playerX >> 8) - units[unitIndex][2];
                        int offsetY = (game.playerY >> 8) - units[unitIndex][3];
                        units[unitIndex][24] = (short) (offsetX + units[unitIndex][2]);
                        units[unitIndex][25] = (short) (offsetY + units[unitIndex][3]);
                        setAction(unitIndex, 4);
                        ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), 4 + units[unitIndex][16] + jitter());
                        return;
                    }
                    if ((units[unitIndex][0] >= 1) && (units[unitIndex][0] <= 7))
                    {
                        units[unitIndex][10] =(0);
                        updateRunState(unitIndex);
                        return;
                    }
                    if (isTargetInRange(unitIndex) && (units[unitIndex][0] == 0))
                    {
                        chooseDirectionAndAttack(unitIndex);
                        return;
                    }
                    // 16 + 2 = 18, the base animation passed below.
                    units[unitIndex][16] =  (2);
                    units[unitIndex][10] =(0);
                    setAction(unitIndex, 3);
                    ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), 18 + jitter());
                    return;
                }
            }
            if ((units[unitIndex][0] >= 1) && (units[unitIndex][0] <= 7) && (touchesNearby()))
            {
                break;
            }
            if (((BaseCanvas) game).getTimer(100 + unitIndex) >= getDelay(unitIndex))
            {
                 int whichChaseAction1 = game.randomRange(1, 2);
                if (whichChaseAction1 == 1)
                {
                     int whichChaseAction2 = game.randomRange(1, 3);
                    if (whichChaseAction2 == 1)
                    {
                        setAction(unitIndex, 14);
                        selectedAction = 11 + jitter();
                        ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), selectedAction);
                    }
                    else
                    {
                        if (whichChaseAction2 == 2)
                        {
                            setAction(unitIndex, 15);
                            selectedAction = 10 + jitter();
                            ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), selectedAction);
                        }
                        else if (whichChaseAction2 == 3)
                        {
                            boolean tempBoolvar = false;
                            // probe the path behind before charging
                            for (int i = 0; i <= 24; i += (game.tolerance >> 1))
                            {
                                // Same backward probe and step rule as case 14.
                                if ((isTileBlocked(units[unitIndex][2] - i, units[unitIndex][3] + attackStartY[unitIndex])) || (isTileBlocked(units[unitIndex][2] -i, units[unitIndex][3] + attackEndY[unitIndex])) || (collidesWithSprites(units[unitIndex][2] -i, units[unitIndex][3] + attackStartY[unitIndex], units[unitIndex][2] - i, units[unitIndex][3] + attackEndY[unitIndex])))
                                {
                                    units[unitIndex][2] -= ((BaseCanvas) game).getDeltaX(0);
                                    units[unitIndex][3] -= ((BaseCanvas) game).getDeltaY(0);
                                    tempBoolvar = true;
                                    break;

                                }
                            }
                            if (tempBoolvar)
                            {
                                // Line-of-fire check in this same call.
                                whichChaseAction1 = 2;
                            }
                            else
                            {
                                setAction(unitIndex, 21);
                                selectedAction = 25 + jitter();
                                ((BaseCanvas) game).playAnimation(100 + unitIndex, getAnimationId(unitIndex), selectedAction);
                            }
                        }
                    }
                    new StringBuffer("whichStrafeaction4 ").append(selectedAction).toString();
                }
                if (whichChaseAction1 == 2)
                {
                    if (canShootAt(unitIndex) && !(isBlockedByEntity(unitIndex)))
                    {
                        resetState(unitIndex);
                        return;
                    }
                    // This break ends at the turnToTarget after the switch.
                    break;
                }
            }
            // No timer expiry, or a move or charge was chosen: return without turning.
            return;
        }
        // Any state other than 14 or 15 returns without touching the unit.
        default:
            return;
    }
    // Only breaks from cases 14 and 15 get here.
    turnToTarget(unitIndex);
}
}
