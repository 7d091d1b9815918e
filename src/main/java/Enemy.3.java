/**
 * Drives per-frame movement decisions for enemies stored as parallel arrays: each method takes an
 * index that selects one row of attributes and the matching entries of the box-offset arrays.
 * Column 4 of that row picks the branch. updateFacingState handles values 20 to 23 and
 * updateStrafeState handles 12 and 13; each branch either pushes the unit back after a collision
 * or, once its animation tick reaches getSpeed, draws random numbers to pick a new state and
 * animation. The state values given to setState cross between the two methods: case 12 can lead to
 * 20, and case 20 can lead to 12 or 13. Every distance test compares the unit's position with
 * game.playerX and game.playerY shifted right by 8, against a limit of 524.
 */
public class Enemy implements UnitTable, Collidable, LevelData, Animated, Resettable
{
    /**
     * Both methods cast this to GameView for frame deltas and animation calls, so it must hold a
     * GameView instance or those casts throw ClassCastException.
     */
    public GameEngine game;
    public boolean active;
    /**
     * One row per enemy, indexed by the number passed as whatControllerAreYou. Column 0 picks the
     * type range (0, 1 to 7, 8 to 9) and, with it, the offset table. Columns 2 and 3 are the
     * position compared with the player. Column 4 is the state switched on. Column 10 is cleared
     * before moveUnit or state 3. Column 16 is set before state 3 and added to the state 4
     * animation. Columns 24 and 25 receive a target point. Because the rows are short, each
     * compound subtraction on them narrows back to short implicitly.
     */
    public short[][] attributes;
    /**
     * Offsets of two opposite body corners per enemy. Adding them to columns 2 and 3 gives the two
     * points tested with isTileBlocked and the box passed to collidesWithAnySprite and, in the
     * strafe states, collidesWithHero.
     */
    public byte bodyBoxX1[], bodyBoxY1[], bodyBoxX2[], bodyBoxY2[];
    /**
     * The forward probes in updateStrafeState read only the Y entries here, testing a vertical
     * segment from attackBoxY1 to attackBoxY2 at each probed x.
     */
    public byte attackBoxX1[], attackBoxY1[], attackBoxY2[];
    public byte[] animBase;

    /**
     * Runs one decision step for a unit in state 20 to 23; any other state matches no case and
     * nothing happens. Each case first tests the body box and, on a hit, undoes twice the frame
     * delta. Without a hit, and in cases 21 to 23 also after a hit with the player beyond 524, it
     * waits until the tick in animation slot 100 plus the index reaches getSpeed. It then chooses
     * between a sideways strafe and the retreat-or-face decision.
     */
    public void updateFacingState(int whatControllerAreYou)
    {
        // Each case declares its own action locals with a different suffix, because all cases
        // share one switch block and repeated names would clash.
        switch (attributes[whatControllerAreYou][4])
        {
            case 20:
                // Receives the strafe animation index. If the second draw matched neither branch,
                // the initial -1 is what reaches setAnimation.
                int whichStrafeAction = -1;
                int whichStrafeaction = -1;
                // Tests the two body corners against tiles, then the whole box against other
                // sprites. The || short-circuits, so later tests are skipped once one reports a
                // hit.
                if (isTileBlocked(attributes[whatControllerAreYou][2] + bodyBoxX1[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY1[whatControllerAreYou]) ||
                        isTileBlocked(attributes[whatControllerAreYou][2] + bodyBoxX2[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY2[whatControllerAreYou]) ||
                        collidesWithAnySprite(attributes[whatControllerAreYou][2] + bodyBoxX1[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY1[whatControllerAreYou], attributes[whatControllerAreYou][2] + bodyBoxX2[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY2[whatControllerAreYou]))
                {

                    // Undoes twice the frame delta read from GameView slot 0. For example, a delta
                    // of (3, -1) turns a position of (120, 80) into (114, 82).
                    attributes[whatControllerAreYou][2] -= (2 * ((GameView) game).getDeltaX(0));
                    attributes[whatControllerAreYou][3] -= (2 * ((GameView) game).getDeltaY(0));
                    // playerX is shifted right by 8, dividing it by 256 and rounding down for
                    // positive values, so 30720 becomes 120. Only with the player within 524 of
                    // the unit does a collision lead on to the retreat-or-face choice.
                    if (distance(attributes[whatControllerAreYou][2], attributes[whatControllerAreYou][3], (game.playerX >> 8), (game.playerY >> 8)) <= 524)
                    {
                        // retreat runs only when canAdvance is true and checkAttackHit is false;
                        // any other combination turns the unit with faceTarget instead.
                        if (canAdvance(whatControllerAreYou) == true && !checkAttackHit(whatControllerAreYou))
                        {

                            retreat(whatControllerAreYou);
                        }
                        else
                        {
                            faceTarget(whatControllerAreYou);
                        }
                    }
                    // Logged on every collision, near or far. In this case a collision always ends
                    // the step, whereas cases 21 to 23 continue to the timed choice when the
                    // player is beyond 524.
                    game.log("got a collision in left moving back");
                }
                else
                {
                    // The timed choice waits until the tick of animation slot 100 plus the index
                    // reaches this unit's getSpeed value. The same slot number is used when
                    // setAnimation starts the next animation.
                    if (((GameView) game).getAnimationTick(100 + whatControllerAreYou) >= getSpeed(whatControllerAreYou))
                    {
                        // First draw: 1 leads to a strafe, 2 leads to the retreat-or-face
                        // decision.
                        byte temp = game.random(1, 2);
                        if (temp == 1)
                        {
                            byte whichStrafeDirection = game.random(1, 2);
                            // From state 20, draw 1 goes to state 12 with animation 15 and draw 2
                            // to state 13 with animation 14, each plus getOffsetBase. A base of
                            // 30, for example, gives 45 or 44.
                            if (whichStrafeDirection == 1)
                            {
                                setState(whatControllerAreYou, 12);
                                whichStrafeAction = 15 + getOffsetBase(whatControllerAreYou);
                            }
                            else
                            {
                                if (whichStrafeDirection == 2)
                                {
                                    setState(whatControllerAreYou, 13);
                                    whichStrafeAction = 14 + getOffsetBase(whatControllerAreYou);
                                }
                            }
                            // do avoidence which strafe left or right
                            ((GameView) game).setAnimation(100 + whatControllerAreYou, getSpriteOffset(whatControllerAreYou), whichStrafeAction);
                        }
                        else
                        {
                            // Only a first draw of 2 reaches this test.
                            if (temp == 2)
                            {

                                // The same rule as after a collision, with the distance test
                                // folded into one condition, so a player beyond 524 always leads
                                // to faceTarget here.
                                if ((distance(attributes[whatControllerAreYou][2], attributes[whatControllerAreYou][3], (game.playerX >> 8), (game.playerY >> 8)) <= 524) && canAdvance(whatControllerAreYou) == true && !checkAttackHit(whatControllerAreYou))
                                {
                                    retreat(whatControllerAreYou);
                                }
                                else
                                {
                                    faceTarget(whatControllerAreYou);
                                }
                            }
                        }
                    }
                }
                break;
            // State 21 follows the case 20 flow, except for where the collision branch ends; its
            // strafes lead to states 14 and 15.
            case 21:
                int whichStrafeAction1 = -1;
                int whichStrafeaction1 = -1;
                if (isTileBlocked(attributes[whatControllerAreYou][2] + bodyBoxX1[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY1[whatControllerAreYou]) ||
                        isTileBlocked(attributes[whatControllerAreYou][2] + bodyBoxX2[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY2[whatControllerAreYou]) ||
                        collidesWithAnySprite(attributes[whatControllerAreYou][2] + bodyBoxX1[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY1[whatControllerAreYou], attributes[whatControllerAreYou][2] + bodyBoxX2[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY2[whatControllerAreYou]))
                {

                    game.log(
                            "facing rght" + "\t" + attributes[whatControllerAreYou][2] + "\t" + attributes[whatControllerAreYou][3]);
                    // Undoes twice the frame delta. The position is logged before and after, so
                    // the correction can be traced.
                    attributes[whatControllerAreYou][2] -= (2 * ((GameView) game).getDeltaX(0));
                    attributes[whatControllerAreYou][3] -= (2 * ((GameView) game).getDeltaY(0));
                    game.log(
                            "facing right1111" + "\t" + attributes[whatControllerAreYou][2] + "\t" + attributes[whatControllerAreYou][3]);
                    // Near player: choose retreat or face, then stop. Far player: nothing happens
                    // in this block, and control falls out of the if to the timed choice below.
                    if (distance(attributes[whatControllerAreYou][2], attributes[whatControllerAreYou][3], (game.playerX >> 8), (game.playerY >> 8)) <= 524)
                    {
                        if (canAdvance(whatControllerAreYou) == true && !checkAttackHit(whatControllerAreYou))
                        {
                            game.log("attack state");
                            // Despite the log text, this branch calls retreat, under the same
                            // canAdvance and checkAttackHit rule as case 20.
                            retreat(whatControllerAreYou);
                        }
                        else
                        {
                            game.log("follow_state");
                            faceTarget(whatControllerAreYou);
                        }
                        // This break runs only when the player is within 524. A far collision
                        // continues to the timed choice even though the unit was just pushed back.
                        break;
                    }
                }
                // Reached both when no collision was found and after a collision with a far
                // player. Each path does the timed draw only once its tick reaches getSpeed.
                if (((GameView) game).getAnimationTick(100 + whatControllerAreYou) >= getSpeed(whatControllerAreYou))
                {
                    byte temp = game.random(1, 2);
                    if (temp == 1)
                    {
                        byte whichStrafeDirection = game.random(1, 2);
                        game.log("whichStrafeDirection\t\t" + whichStrafeDirection);
                        // Draw 1 maps to state 14 with animation 11, draw 2 to state 15 with
                        // animation 10, both plus getOffsetBase.
                        if (whichStrafeDirection == 1)
                        {
                            setState(whatControllerAreYou, 14);
                            whichStrafeAction1 = 11 + getOffsetBase(whatControllerAreYou);
                        }
                        else
                        {
                            if (whichStrafeDirection == 2)
                            {
                                setState(whatControllerAreYou, 15);
                                whichStrafeAction1 = 10 + getOffsetBase(whatControllerAreYou);
                            }
                        }
                        // do avoidence which strafe left or right
                        game.log("whichStrafeAction\t" + whichStrafeAction1);
                        ((GameView) game).setAnimation(100 + whatControllerAreYou, getSpriteOffset(whatControllerAreYou), whichStrafeAction1);
                    }
                    else
                    {
                        if (temp == 2)
                        {
                            // Retreat needs all three conditions: player within 524, canAdvance
                            // true and checkAttackHit false. Anything else calls faceTarget.
                            if ((distance(attributes[whatControllerAreYou][2], attributes[whatControllerAreYou][3], (game.playerX >> 8), (game.playerY >> 8)) <= 524) && canAdvance(whatControllerAreYou) == true && !checkAttackHit(whatControllerAreYou))
                            {
                                retreat(whatControllerAreYou);
                            }
                            else
                            {
                                faceTarget(whatControllerAreYou);
                            }
                        }
                    }
                }
                break;
            // State 22 follows the case 21 flow; its strafes lead to states 16 and 17.
            case 22:
                int whichStrafeAction2 = -1;
                int whichStrafeaction2 = -1;
                if (isTileBlocked(attributes[whatControllerAreYou][2] + bodyBoxX1[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY1[whatControllerAreYou]) ||
                        isTileBlocked(attributes[whatControllerAreYou][2] + bodyBoxX2[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY2[whatControllerAreYou]) ||
                        collidesWithAnySprite(attributes[whatControllerAreYou][2] + bodyBoxX1[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY1[whatControllerAreYou], attributes[whatControllerAreYou][2] + bodyBoxX2[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY2[whatControllerAreYou]))
                {

                    game.log(
                            "facing up" + "\t" + attributes[whatControllerAreYou][2] + "\t" + attributes[whatControllerAreYou][3]);
                    attributes[whatControllerAreYou][2] -= (2 * ((GameView) game).getDeltaX(0));
                    attributes[whatControllerAreYou][3] -= (2 * ((GameView) game).getDeltaY(0));
                    game.log(
                            "facing up111" + "\t" + attributes[whatControllerAreYou][2] + "\t" + attributes[whatControllerAreYou][3]);
                    // As in case 21, only a near player ends the step here; a far collision falls
                    // through to the timed choice.
                    if (distance(attributes[whatControllerAreYou][2], attributes[whatControllerAreYou][3], (game.playerX >> 8), (game.playerY >> 8)) <= 524)
                    {
                        if (canAdvance(whatControllerAreYou) == true && !checkAttackHit(whatControllerAreYou))
                        {
                            retreat(whatControllerAreYou);
                        }
                        else
                        {
                            faceTarget(whatControllerAreYou);
                        }
                        // Logged only for a near player, since this line sits inside the distance
                        // test.
                        game.log("got a collision in up moving back");
                        break;
                    }
                }
                if (((GameView) game).getAnimationTick(100 + whatControllerAreYou) >= getSpeed(whatControllerAreYou))
                {
                    byte temp = game.random(1, 2);
                    if (temp == 1)
                    {
                        byte whichStrafeDirection = game.random(1, 2);
                        // Draw 1 gives state 16 with animation 8, draw 2 gives state 17 with
                        // animation 9, both plus getOffsetBase.
                        if (whichStrafeDirection == 1)
                        {
                            setState(whatControllerAreYou, 16);
                            whichStrafeAction2 = 8 + getOffsetBase(whatControllerAreYou);
                        }
                        else
                        {
                            if (whichStrafeDirection == 2)
                            {
                                setState(whatControllerAreYou, 17);
                                whichStrafeAction2 = 9 + getOffsetBase(whatControllerAreYou);
                            }
                        }
                        // do avoidence which strafe left or right
                        ((GameView) game).setAnimation(100 + whatControllerAreYou, getSpriteOffset(whatControllerAreYou), whichStrafeAction2);
                    }
                    else
                    {
                        if (temp == 2)
                        {
                            // Same three-part test as the other cases: distance within 524,
                            // canAdvance true and checkAttackHit false.
                            if ((distance(attributes[whatControllerAreYou][2], attributes[whatControllerAreYou][3], (game.playerX >> 8), (game.playerY >> 8)) <= 524) && canAdvance(whatControllerAreYou) == true && !checkAttackHit(whatControllerAreYou))
                            {
                                retreat(whatControllerAreYou);
                            }
                            else
                            {
                                faceTarget(whatControllerAreYou);
                            }
                        }
                    }
                }
                break;
            // State 23 follows the case 21 flow; its strafes lead to states 18 and 19.
            case 23:
                int whichStrafeAction3 = -1;
                int whichStrafeaction3 = -1;
                if (isTileBlocked(attributes[whatControllerAreYou][2] + bodyBoxX1[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY1[whatControllerAreYou]) ||
                        isTileBlocked(attributes[whatControllerAreYou][2] + bodyBoxX2[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY2[whatControllerAreYou]) ||
                        collidesWithAnySprite(attributes[whatControllerAreYou][2] + bodyBoxX1[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY1[whatControllerAreYou], attributes[whatControllerAreYou][2] + bodyBoxX2[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY2[whatControllerAreYou]))
                {

                    game.log(
                            "facing down" + "\t" + attributes[whatControllerAreYou][2] + "\t" + attributes[whatControllerAreYou][3]);
                    attributes[whatControllerAreYou][2] -= (2 * ((GameView) game).getDeltaX(0));
                    attributes[whatControllerAreYou][3] -= (2 * ((GameView) game).getDeltaY(0));
                    game.log(
                            "facing down111" + "\t" + attributes[whatControllerAreYou][2] + "\t" + attributes[whatControllerAreYou][3]);
                    // A collision with the player beyond 524 skips this block and continues to the
                    // timed choice below.
                    if (distance(attributes[whatControllerAreYou][2], attributes[whatControllerAreYou][3], (game.playerX >> 8), (game.playerY >> 8)) <= 524)
                    {
                        if (canAdvance(whatControllerAreYou) == true && !checkAttackHit(whatControllerAreYou))
                        {
                            retreat(whatControllerAreYou);
                        }
                        else
                        {
                            faceTarget(whatControllerAreYou);
                        }
                        game.log("got a collision in down moving back");
                        break;
                    }
                }
                if (((GameView) game).getAnimationTick(100 + whatControllerAreYou) >= getSpeed(whatControllerAreYou))
                {
                    byte temp = game.random(1, 2);
                    if (temp == 1)
                    {
                        byte whichStrafeDirection = game.random(1, 2);
                        // Draw 1 gives state 18 with animation 12, draw 2 gives state 19 with
                        // animation 13, both plus getOffsetBase.
                        if (whichStrafeDirection == 1)
                        {
                            setState(whatControllerAreYou, 18);
                            whichStrafeAction3 = 12 + getOffsetBase(whatControllerAreYou);
                        }
                        else
                        {
                            if (whichStrafeDirection == 2)
                            {
                                setState(whatControllerAreYou, 19);
                                whichStrafeAction3 = 13 + getOffsetBase(whatControllerAreYou);
                            }
                        }
                        // do avoidence which strafe left or right
                        ((GameView) game).setAnimation(100 + whatControllerAreYou, getSpriteOffset(whatControllerAreYou), whichStrafeAction3);
                    }
                    else
                    {
                        if (temp == 2)
                        {

                            // Same three-part retreat test. The first condition to fail stops the
                            // rest, so canAdvance and checkAttackHit are called only for a near
                            // player.
                            if ((distance(attributes[whatControllerAreYou][2], attributes[whatControllerAreYou][3], (game.playerX >> 8), (game.playerY >> 8)) <= 524) && canAdvance(whatControllerAreYou) == true && !checkAttackHit(whatControllerAreYou))
                            {
                                retreat(whatControllerAreYou);
                            }
                            else
                            {
                                faceTarget(whatControllerAreYou);
                            }
                        }
                    }
                }
                break;

        }
    }

    /**
     * Runs one step for a unit in state 12 or 13; other states do nothing. A body collision with
     * tiles, sprites or the hero undoes one frame delta. With the player within 524, it then picks
     * an attack, a chase toward the player, a move or state 3, and ends the step. Otherwise a unit
     * of type 1 to 7 that is attacking the player only faces it. Any other unit waits for its tick
     * to reach getSpeed, then draws among two strafes, a forward probe toward state 20, and the
     * retreat-or-face choice.
     */
    public void updateStrafeState(int whatControllerAreYou)
    {
        switch (attributes[whatControllerAreYou][4])
        {
            case 12:
                // These two are in scope for case 13 as well, since the cases share one switch
                // block.
                int ls_fireflag = -1;
                int ls_data = -1;
                // jj records a hit from the forward probe; xxx records the body collision test
                // below.
                int jj = 0;
                int xxx = 0;
                game.log("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
                // if collision in direction moving ... move back
                if (isTileBlocked(attributes[whatControllerAreYou][2] + bodyBoxX1[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY1[whatControllerAreYou]) ||
                        isTileBlocked(attributes[whatControllerAreYou][2] + bodyBoxX2[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY2[whatControllerAreYou]) ||
                        collidesWithAnySprite(attributes[whatControllerAreYou][2] + bodyBoxX1[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY1[whatControllerAreYou], attributes[whatControllerAreYou][2] + bodyBoxX2[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY2[whatControllerAreYou])
                        || collidesWithHero(attributes[whatControllerAreYou][2] + bodyBoxX1[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY1[whatControllerAreYou], whatControllerAreYou) ||
                        collidesWithHero(attributes[whatControllerAreYou][2] + bodyBoxX2[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY2[whatControllerAreYou], whatControllerAreYou))
                {
                    // Unlike updateFacingState, this test also checks both body corners with
                    // collidesWithHero, so touching the hero counts as a block.
                    xxx = 1;
                    game.log(
                            "dfksdklfjsdlfjlsdfjsdfijsdlfjsd");
                }
                if (xxx != 0)
                {
                    // Undoes a single frame delta, half of what updateFacingState applies. A delta
                    // of (3, -1) moves (120, 80) to (117, 81).
                    attributes[whatControllerAreYou][2] -= (((GameView) game).getDeltaX(0));
                    attributes[whatControllerAreYou][3] -= (((GameView) game).getDeltaY(0));
                    if (distance(attributes[whatControllerAreYou][2], attributes[whatControllerAreYou][3], (game.playerX >> 8), (game.playerY >> 8)) <= 524)
                    {
                        if (canAdvance(whatControllerAreYou) == true && !checkAttackHit(whatControllerAreYou))
                        {
                            game.log("i m here gor jack in vision33");
                            // Only a type 0 unit with the player in range picks an attack
                            // direction; every other unit that may retreat is sent toward the
                            // player in state 4 instead.
                            if (isPlayerInRange(whatControllerAreYou) && attributes[whatControllerAreYou][0] == 0)
                            // check if you can attck the player from current state
                            {
                                game.log("sddddddddddddddddddd");
                                chooseAttackDirection(whatControllerAreYou);
                            }
                            else
                            {
                                // dx plus the current x, stored below, is simply the player's
                                // shifted x. With the player at 200 and the unit at 150, dx is 50
                                // and 200 is stored; the short cast keeps the low 16 bits.
                                int dx = (game.playerX >> 8) - attributes[whatControllerAreYou][2];
                                int dy = (game.playerY >> 8) - attributes[whatControllerAreYou][3];
                                attributes[whatControllerAreYou][24] = (short) (dx + attributes[whatControllerAreYou][2]);
                                attributes[whatControllerAreYou][25] = (short) (dy + attributes[whatControllerAreYou][3]);

                                // State 4 plays animation 4 plus column 16 plus getOffsetBase, so
                                // column 16 shifts the pick within that group.
                                setState(whatControllerAreYou, 4);
                                ((GameView) game).setAnimation(100 + whatControllerAreYou, getSpriteOffset(whatControllerAreYou), 4 + attributes[whatControllerAreYou][16] + getOffsetBase(whatControllerAreYou));
                            }
                        }
                        else
                        {
                            // When retreat is not allowed, types 1 to 9 clear column 10 and call
                            // moveUnit. Only values outside 1 to 9 reach the attack check below,
                            // and of those only type 0 can pass it.
                            if (attributes[whatControllerAreYou][0] >= 1 && attributes[whatControllerAreYou][0] <= 9)
                            {
                                attributes[whatControllerAreYou][10] = 0;
                                moveUnit(whatControllerAreYou);
                            }
                            else
                            {
                                // A type 0 unit with the player in range attacks; any other unit
                                // reaching this point goes to state 3.
                                if (isPlayerInRange(whatControllerAreYou) && attributes[whatControllerAreYou][0] == 0)
                                {
                                    game.log(
                                            "sddddddddddddddddddd");
                                    chooseAttackDirection(whatControllerAreYou);
                                }
                                else
                                {
                                    game.log("hfhfdhfkshfkhsfshjfhsfhjskfs");
                                    // Fallback: clear columns 16 and 10 and enter state 3 with
                                    // animation 16 plus the base. Case 13 uses 2 and 18 here
                                    // instead.
                                    attributes[whatControllerAreYou][16] = 0;
                                    attributes[whatControllerAreYou][10] = 0;
                                    setState(whatControllerAreYou, 3);

                                    ((GameView) game).setAnimation(100 + whatControllerAreYou, getSpriteOffset(whatControllerAreYou), 16 + getOffsetBase(whatControllerAreYou));
                                }
                            }
                        }
                        // Ends the step only for a near player. After a far collision the unit has
                        // already been pushed back and still goes through the checks below.
                        break;
                    }
                }
                // An engaged unit of type 1 to 7, as isAttackingPlayer reports it, only turns
                // toward the target and skips the random choice.
                if ((attributes[whatControllerAreYou][0] >= 1 && attributes[whatControllerAreYou][0] <= 7) && isAttackingPlayer(whatControllerAreYou))
                {
                    faceTarget(whatControllerAreYou);
                    game.log("here i hve a collision with jack 33333");
                }
                else
                {
                    if (((GameView) game).getAnimationTick(100 + whatControllerAreYou) >= getSpeed(whatControllerAreYou))
                    {
                        // temp is reused: a blocked probe below overwrites 1 with 2, so the
                        // retreat-or-face block after this if still runs in the same step.
                        byte temp = game.random(1, 2);
                        if (temp == 1)
                        {
                            // Three-way draw: 1 and 2 strafe to states 12 and 13 with animations
                            // 15 and 14, and 3 probes ahead before trying state 20.
                            byte whichStrafeDirection = game.random(1, 3);
                            if (whichStrafeDirection == 1)
                            {
                                setState(whatControllerAreYou, 12);
                                ls_data = 15 + getOffsetBase(whatControllerAreYou);
                                // do avoidence which strafe left or right
                                ((GameView) game).setAnimation(100 + whatControllerAreYou, getSpriteOffset(whatControllerAreYou), ls_data);
                            }
                            else
                            {
                                if (whichStrafeDirection == 2)
                                {
                                    setState(whatControllerAreYou, 13);
                                    ls_data = 14 + getOffsetBase(whatControllerAreYou);
                                    // do avoidence which strafe left or right
                                    ((GameView) game).setAnimation(100 + whatControllerAreYou, getSpriteOffset(whatControllerAreYou), ls_data);
                                }
                                else if (whichStrafeDirection == 3)
                                {
                                    // probe the path ahead; on a hit step back and fall back to state 2
                                    for (int index = 0; index <= 24; index = index + (game.tileSize >> 1))
                                    {
                                        // The step is half of game.tileSize: 16 gives probes at 0,
                                        // 8, 16 and 24 past the position plus row 8 of the offset
                                        // table. tileSize must be at least 2, since a step of 0
                                        // never ends the loop. Column 0 picks the table: type 0,
                                        // types 8 and 9, or types 1 to 7. Any other type matches
                                        // none, so no probe hits and the unit goes to state 20.
                                        if (attributes[whatControllerAreYou][0] == 0 &&
                                                (isTileBlocked(attributes[whatControllerAreYou][2] + index + Animated.offsetsForType0[8][0], attributes[whatControllerAreYou][3] + attackBoxY1[whatControllerAreYou])
                                                        || isTileBlocked(attributes[whatControllerAreYou][2] + index + Animated.offsetsForType0[8][0], attributes[whatControllerAreYou][3] + attackBoxY2[whatControllerAreYou]) ||
                                                        collidesWithAnySprite(attributes[whatControllerAreYou][2] + index + Animated.offsetsForType0[8][0], attributes[whatControllerAreYou][3] + attackBoxY1[whatControllerAreYou], attributes[whatControllerAreYou][2] + index + Animated.offsetsForType0[8][0], attributes[whatControllerAreYou][3] + attackBoxY2[whatControllerAreYou]))
                                                ||
                                                (attributes[whatControllerAreYou][0] == 8 || attributes[whatControllerAreYou][0] == 9) &&
                                                        (isTileBlocked(attributes[whatControllerAreYou][2] + index + Animated.offsetsForTypes8To9[8][0], attributes[whatControllerAreYou][3] + attackBoxY1[whatControllerAreYou])
                                                                || isTileBlocked(attributes[whatControllerAreYou][2] + index + Animated.offsetsForTypes8To9[8][0], attributes[whatControllerAreYou][3] + attackBoxY2[whatControllerAreYou]) ||
                                                                collidesWithAnySprite(attributes[whatControllerAreYou][2] + index + Animated.offsetsForTypes8To9[8][0], attributes[whatControllerAreYou][3] + attackBoxY1[whatControllerAreYou], attributes[whatControllerAreYou][2] + index + Animated.offsetsForTypes8To9[8][0], attributes[whatControllerAreYou][3] + attackBoxY2[whatControllerAreYou]))
                                                || (attributes[whatControllerAreYou][0] >= 1 && attributes[whatControllerAreYou][0] <= 7) &&
                                                (isTileBlocked(attributes[whatControllerAreYou][2] + index + Animated.offsetsForTypes1To7[8][0], attributes[whatControllerAreYou][3] + attackBoxY1[whatControllerAreYou])
                                                        || isTileBlocked(attributes[whatControllerAreYou][2] + index + Animated.offsetsForTypes1To7[8][0], attributes[whatControllerAreYou][3] + attackBoxY2[whatControllerAreYou]) ||
                                                        collidesWithAnySprite(attributes[whatControllerAreYou][2] + index + Animated.offsetsForTypes1To7[8][0], attributes[whatControllerAreYou][3] + attackBoxY1[whatControllerAreYou], attributes[whatControllerAreYou][2] + index + Animated.offsetsForTypes1To7[8][0], attributes[whatControllerAreYou][3] + attackBoxY2[whatControllerAreYou])))
                                        {
                                            // At the first blocked probe point the unit backs off
                                            // one frame delta and the loop stops, so at most one
                                            // pushback happens per draw.
                                            attributes[whatControllerAreYou][2] -= (((GameView) game).getDeltaX(0));
                                            attributes[whatControllerAreYou][3] -= (((GameView) game).getDeltaY(0));
                                            jj = 1;
                                            break;
                                        }
                                    }
                                    // A blocked path turns the draw into the retreat-or-face
                                    // choice. A clear path moves the unit to state 20, which
                                    // updateFacingState handles, with animation 27 plus the base.
                                    if (jj != 0)
                                    {
                                        temp = 2;
                                    }
                                    else
                                    {
                                        setState(whatControllerAreYou, 20);
                                        ls_data = 27 + getOffsetBase(whatControllerAreYou);

                                        // do avoidence which strafe left or right
                                        ((GameView) game).setAnimation(100 + whatControllerAreYou, getSpriteOffset(whatControllerAreYou), ls_data);
                                    }
                                }
                            }
                            // ls_data stays -1 here when the probe was blocked, since no animation
                            // was chosen.
                            game.log("whichStrafeaction1 " + ls_data);
                        }
                        // Runs for a first draw of 2 and for a blocked probe. No distance test is
                        // made here, unlike the same choice in updateFacingState.
                        if (temp == 2)
                        {
                            game.log("i m in state 2 facing left111");
                            if (canAdvance(whatControllerAreYou) == true && !checkAttackHit(whatControllerAreYou))
                            {
                                retreat(whatControllerAreYou);
                            }
                            else
                            {
                                faceTarget(whatControllerAreYou);
                            }
                        }
                    }
                }
                break;
            // State 13 follows the case 12 flow, with the differences noted below.
            case 13:
                game.log("dfhghdioghdghidhgidgidhghdfghdhgki");
                // Assigned again here because jumping straight to this label skips the
                // initializers written in case 12, which would leave both variables unassigned.
                ls_data = -1;
                ls_fireflag = -1;
                // kk and yyy play the roles that jj and xxx have in case 12.
                int kk = 0;
                int yyy = 0;
                // if collision in direction moving ... move back
                if (isTileBlocked(attributes[whatControllerAreYou][2] + bodyBoxX1[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY1[whatControllerAreYou]) ||
                        isTileBlocked(attributes[whatControllerAreYou][2] + bodyBoxX2[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY2[whatControllerAreYou]) ||
                        collidesWithAnySprite(attributes[whatControllerAreYou][2] + bodyBoxX1[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY1[whatControllerAreYou], attributes[whatControllerAreYou][2] + bodyBoxX2[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY2[whatControllerAreYou])
                        || collidesWithHero(attributes[whatControllerAreYou][2] + bodyBoxX1[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY1[whatControllerAreYou], whatControllerAreYou) ||
                        collidesWithHero(attributes[whatControllerAreYou][2] + bodyBoxX2[whatControllerAreYou], attributes[whatControllerAreYou][3] + bodyBoxY2[whatControllerAreYou], whatControllerAreYou))
                {
                    yyy = 1;
                }
                if (yyy != 0)
                {
                    // Same single-delta pushback as case 12.
                    attributes[whatControllerAreYou][2] -= (((GameView) game).getDeltaX(0));
                    attributes[whatControllerAreYou][3] -= (((GameView) game).getDeltaY(0));
                    if (distance(attributes[whatControllerAreYou][2], attributes[whatControllerAreYou][3], (game.playerX >> 8), (game.playerY >> 8)) <= 524)
                    {
                        // Unlike case 12, a permitted retreat here skips the isPlayerInRange check
                        // and always aims at the player, storing its position in columns 24 and 25
                        // and entering state 4.
                        if (canAdvance(whatControllerAreYou) == true && !checkAttackHit(whatControllerAreYou))
                        {
                            game.log("i m here gor jack in vision33pppppppppp");
                            int dx = (game.playerX >> 8) - attributes[whatControllerAreYou][2];
                            int dy = (game.playerY >> 8) - attributes[whatControllerAreYou][3];
                            attributes[whatControllerAreYou][24] = (short) (dx + attributes[whatControllerAreYou][2]);
                            attributes[whatControllerAreYou][25] = (short) (dy + attributes[whatControllerAreYou][3]);

                            setState(whatControllerAreYou, 4);
                            ((GameView) game).setAnimation(100 + whatControllerAreYou, getSpriteOffset(whatControllerAreYou), 4 + attributes[whatControllerAreYou][16] + getOffsetBase(whatControllerAreYou));
                        }
                        else
                        {
                            // Only types 1 to 7 call moveUnit here, while case 12 includes 8 and
                            // 9. Types 8 and 9 therefore reach the type 0 attack check, fail it,
                            // and end in state 3.
                            if (attributes[whatControllerAreYou][0] >= 1 && attributes[whatControllerAreYou][0] <= 7)
                            {
                                attributes[whatControllerAreYou][10] = 0;
                                moveUnit(whatControllerAreYou);
                            }
                            else
                            {
                                if (isPlayerInRange(whatControllerAreYou) && attributes[whatControllerAreYou][0] == 0)
                                {
                                    game.log(
                                            "sddddddddddddddddddd");
                                    chooseAttackDirection(whatControllerAreYou);
                                }
                                else
                                {
                                    // This state 3 fallback sets column 16 to 2 and plays
                                    // animation 18 plus the base, so state 4's animation pick
                                    // later shifts by 2.
                                    attributes[whatControllerAreYou][16] = 2;
                                    attributes[whatControllerAreYou][10] = 0;
                                    setState(whatControllerAreYou, 3);
                                    ((GameView) game).setAnimation(100 + whatControllerAreYou, getSpriteOffset(whatControllerAreYou), 18 + getOffsetBase(whatControllerAreYou));
                                }
                            }
                        }
                        // As in case 12, only a near player ends the step here.
                        break;
                    }
                }
                // check for a collision with the player
                if ((attributes[whatControllerAreYou][0] >= 1 && attributes[whatControllerAreYou][0] <= 7) && isAttackingPlayer(whatControllerAreYou))
                {
                    // Same early exit as case 12: an engaged unit of type 1 to 7 only turns to
                    // face the target.
                    faceTarget(whatControllerAreYou);
                    game.log("here i hve a collision with jack 33333");
                }
                else
                {
                    if (((GameView) game).getAnimationTick(100 + whatControllerAreYou) >= getSpeed(whatControllerAreYou))
                    {
                        // temp is again reused, so a blocked probe can redirect this step into the
                        // retreat-or-face block below.
                        byte temp = game.random(1, 2);
                        if (temp == 1)
                        {
                            // Same three-way draw as case 12: both cases strafe to states 12 and
                            // 13, and draw 3 probes toward state 20.
                            byte whichStrafeDirection = game.random(1, 3);
                            if (whichStrafeDirection == 1)
                            {

                                setState(whatControllerAreYou, 12);
                                // ls_fireflag carries the chosen animation index here, as ls_data
                                // does in case 12.
                                ls_fireflag = 15 + getOffsetBase(whatControllerAreYou);
                                // do avoidence which strafe left or right
                                ((GameView) game).setAnimation(100 + whatControllerAreYou, getSpriteOffset(whatControllerAreYou), ls_fireflag);

                            }
                            else
                            {
                                if (whichStrafeDirection == 2)
                                {

                                    setState(whatControllerAreYou, 13);
                                    ls_fireflag = 14 + getOffsetBase(whatControllerAreYou);
                                    // do avoidence which strafe left or right
                                    ((GameView) game).setAnimation(100 + whatControllerAreYou, getSpriteOffset(whatControllerAreYou), ls_fireflag);

                                }
                                else
                                {
                                    if (whichStrafeDirection == 3)
                                    {
                                        // probe the path ahead; on a hit step back and fall back to state 2
                                        for (int index = 0; index <= 24; index = index + (game.tileSize >> 1))
                                        {
                                            // The same probe as in case 12: the step is half of
                                            // tileSize, the offset table is picked by type, and a
                                            // type outside 0 to 9 never hits.
                                            if (attributes[whatControllerAreYou][0] == 0 &&
                                                    (isTileBlocked(attributes[whatControllerAreYou][2] + index + Animated.offsetsForType0[8][0], attributes[whatControllerAreYou][3] + attackBoxY1[whatControllerAreYou])
                                                            || isTileBlocked(attributes[whatControllerAreYou][2] + index + Animated.offsetsForType0[8][0], attributes[whatControllerAreYou][3] + attackBoxY2[whatControllerAreYou]) ||
                                                            collidesWithAnySprite(attributes[whatControllerAreYou][2] + index + Animated.offsetsForType0[8][0], attributes[whatControllerAreYou][3] + attackBoxY1[whatControllerAreYou], attributes[whatControllerAreYou][2] + index + Animated.offsetsForType0[8][0], attributes[whatControllerAreYou][3] + attackBoxY2[whatControllerAreYou]))
                                                    ||
                                                    (attributes[whatControllerAreYou][0] == 8 || attributes[whatControllerAreYou][0] == 9) &&
                                                            (isTileBlocked(attributes[whatControllerAreYou][2] + index + Animated.offsetsForTypes8To9[8][0], attributes[whatControllerAreYou][3] + attackBoxY1[whatControllerAreYou])
                                                                    || isTileBlocked(attributes[whatControllerAreYou][2] + index + Animated.offsetsForTypes8To9[8][0], attributes[whatControllerAreYou][3] + attackBoxY2[whatControllerAreYou]) ||
                                                                    collidesWithAnySprite(attributes[whatControllerAreYou][2] + index + Animated.offsetsForTypes8To9[8][0], attributes[whatControllerAreYou][3] + attackBoxY1[whatControllerAreYou], attributes[whatControllerAreYou][2] + index + Animated.offsetsForTypes8To9[8][0], attributes[whatControllerAreYou][3] + attackBoxY2[whatControllerAreYou]))
                                                    || (attributes[whatControllerAreYou][0] >= 1 && attributes[whatControllerAreYou][0] <= 7) &&
                                                    (isTileBlocked(attributes[whatControllerAreYou][2] + index + Animated.offsetsForTypes1To7[8][0], attributes[whatControllerAreYou][3] + attackBoxY1[whatControllerAreYou])
                                                            || isTileBlocked(attributes[whatControllerAreYou][2] + index + Animated.offsetsForTypes1To7[8][0], attributes[whatControllerAreYou][3] + attackBoxY2[whatControllerAreYou]) ||
                                                            collidesWithAnySprite(attributes[whatControllerAreYou][2] + index + Animated.offsetsForTypes1To7[8][0], attributes[whatControllerAreYou][3] + attackBoxY1[whatControllerAreYou], attributes[whatControllerAreYou][2] + index + Animated.offsetsForTypes1To7[8][0], attributes[whatControllerAreYou][3] + attackBoxY2[whatControllerAreYou])))
                                            {
                                                // On a hit the unit backs off one frame delta and
                                                // the loop stops at that probe point.
                                                attributes[whatControllerAreYou][2] -= (((GameView) game).getDeltaX(0));
                                                attributes[whatControllerAreYou][3] -= (((GameView) game).getDeltaY(0));
                                                kk = 1;
                                                break;
                                            }
                                        }
                                        // A blocked path falls back to the retreat-or-face choice;
                                        // a clear path enters state 20 with animation 27 plus the
                                        // base.
                                        if (kk != 0)
                                        {
                                            temp = 2;
                                        }
                                        else
                                        {
                                            setState(whatControllerAreYou, 20);
                                            ls_fireflag = 27 + getOffsetBase(whatControllerAreYou);
                                            // do avoidence which strafe left or right
                                            ((GameView) game).setAnimation(100 + whatControllerAreYou, getSpriteOffset(whatControllerAreYou), ls_fireflag);
                                        }
                                    }
                                }
                            }
                            game.log("whichStrafeaction2 " + ls_fireflag);
                        }
                        // Reached for a first draw of 2 or after a blocked probe, and applies the
                        // canAdvance and checkAttackHit rule without a distance test.
                        if (temp == 2)
                        {
                            game.log("i m in state 2 facing left222");
                            if (canAdvance(whatControllerAreYou) == true && !checkAttackHit(whatControllerAreYou))
                            {
                                retreat(whatControllerAreYou);
                            }
                            else
                            {
                                faceTarget(whatControllerAreYou);
                            }
                        }
                    }
                }
                break;
        }
    }
}
