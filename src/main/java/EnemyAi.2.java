/**
 * Per-entity AI driver. Each entity is a row of entities; column 4 selects the state handled
 * below, and columns 2 and 3 hold the position compared against the player. Player coordinates are
 * shifted right by 8 before every comparison so both sides are in the same units.
 */
public final class EnemyAi implements ProbabilityTable, Updatable, SpriteData, OffsetTable,
        Updatable2 {

    public GameScreen game;
    public byte[] entityParams;
    public byte[] entityCounters;
    public byte[] entityTimers;
    public byte[] entityFlags;
    public byte[] entityPhases;
    public byte[] boundsLeft;
    public byte[] boundsTop;
    public byte[] boundsRight;
    public byte[] boundsBottom;
    public byte[] hitBoxLeft;
    public byte[] hitBoxTop;
    public byte[] hitBoxRight;
    public byte[] hitBoxBottom;
    public byte mode = 0;
    public short[][] entities;

    /**
     * Attack-phase states 20–23. The shape is always: check collision, back off and re-decide near
     * the player, otherwise wait for the current action's frames to run out and roll a new action.
     * Animation channel 75 + index belongs to this entity and is both polled and restarted here.
     */
    private void updateAttackState(int index) {
        switch (entities[index][4]) {
            case 20:
                {
                    int animation = -1;
                    int pendingStep = 0;
                    // Unlike 21–23, this test is negated. The idle/roll path runs only when
                    // nothing is hit, and the collision path comes after the block. A hit here
                    // never reaches the roll on the same tick.
                    if (!checkCollision(entities[index][2] + hitBoxLeft[index], entities[index][3] + hitBoxTop[index])
                            && !checkCollision(entities[index][2] + hitBoxRight[index], entities[index][3] + hitBoxBottom[index])
                            && !hasCollidingEntity(entities[index][2] + hitBoxLeft[index], entities[index][3] + hitBoxTop[index],
                            entities[index][2] + hitBoxRight[index], entities[index][3] + hitBoxBottom[index])) {
                        // Действие закончилось — случайный выбор следующего
                        if (((BaseCanvas) game).getAnimationFrame(75 + index) >= getActionDuration(index)) {
                            byte roll;
                            // Half the time the entity switches to one of two walk steps (12 or
                            // 13). Otherwise it chooses between attacking and chasing.
                            if ((roll = game.randomRange(1, 2)) == 1) {
                                byte subRoll;
                                if ((subRoll = game.randomRange(1, 2)) == 1) {
                                    setStep(index, 12);
                                    animation = 15 + getAnimationOffset();
                                } else if (subRoll == 2) {
                                    setStep(index, 13);
                                    animation = 14 + getAnimationOffset();
                                }
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                                return;
                            }
                            if (roll == 2) {
                                // Attack only when all three conditions hold: the player is within
                                // distance 232, a shot is possible, and canTargetPlayer is false.
                                // Any other case falls back to chasing.
                                if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L
                                        && canShootPlayer(index) && !canTargetPlayer(index)) {
                                    startAttack(index);
                                    return;
                                }
                                startChase(index);
                                return;
                            }
                        }
                        break;
                    }
                    // Столкновение: отступаем назад
                    entities[index][2] -= 2 * ((BaseCanvas) game).getMoveX(0);
                    entities[index][3] -= 2 * ((BaseCanvas) game).getMoveY(0);
                    // Near the player, a collision forces a new decision right away. Far from the
                    // player, the entity just stays in this state after backing off.
                    if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                        if (canShootPlayer(index) && !canTargetPlayer(index)) {
                            startAttack(index);
                            return;
                        }
                        startChase(index);
                        return;
                    }
                    break;
                }
            case 21:
                {
                    int animation = -1;
                    int pendingStep = 0;
                    // From here on, the collision path comes first. When far from the player it
                    // does not return, so the duration check below still runs on the same tick
                    // with the corrected position.
                    if (checkCollision(entities[index][2] + hitBoxLeft[index], entities[index][3] + hitBoxTop[index])
                            || checkCollision(entities[index][2] + hitBoxRight[index], entities[index][3] + hitBoxBottom[index])
                            || hasCollidingEntity(entities[index][2] + hitBoxLeft[index], entities[index][3] + hitBoxTop[index],
                            entities[index][2] + hitBoxRight[index], entities[index][3] + hitBoxBottom[index])) {
                        // Столкновение: отступаем назад
                        entities[index][2] -= 2 * ((BaseCanvas) game).getMoveX(0);
                        entities[index][3] -= 2 * ((BaseCanvas) game).getMoveY(0);
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                            if (canShootPlayer(index) && !canTargetPlayer(index)) {
                                startAttack(index);
                                return;
                            }
                            startChase(index);
                            return;
                        }
                    }
                    if (((BaseCanvas) game).getAnimationFrame(75 + index) >= getActionDuration(index)) {
                        byte roll;
                        // Same pattern as state 20, but the walk-away options are steps 14 and 15
                        // with animations 11 and 10.
                        if ((roll = game.randomRange(1, 2)) == 1) {
                            byte subRoll;
                            if ((subRoll = game.randomRange(1, 2)) == 1) {
                                setStep(index, 14);
                                animation = 11 + getAnimationOffset();
                            } else if (subRoll == 2) {
                                setStep(index, 15);
                                animation = 10 + getAnimationOffset();
                            }
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            return;
                        }
                        if (roll == 2) {
                            if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L
                                    && canShootPlayer(index) && !canTargetPlayer(index)) {
                                startAttack(index);
                                return;
                            }
                            startChase(index);
                            return;
                        }
                    }
                    break;
                }
            case 22:
                {
                    int animation = -1;
                    int pendingStep = 0;
                    if (checkCollision(entities[index][2] + hitBoxLeft[index], entities[index][3] + hitBoxTop[index])
                            || checkCollision(entities[index][2] + hitBoxRight[index], entities[index][3] + hitBoxBottom[index])
                            || hasCollidingEntity(entities[index][2] + hitBoxLeft[index], entities[index][3] + hitBoxTop[index],
                            entities[index][2] + hitBoxRight[index], entities[index][3] + hitBoxBottom[index])) {
                        // Столкновение: отступаем назад
                        entities[index][2] -= 2 * ((BaseCanvas) game).getMoveX(0);
                        entities[index][3] -= 2 * ((BaseCanvas) game).getMoveY(0);
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                            if (canShootPlayer(index) && !canTargetPlayer(index)) {
                                startAttack(index);
                                return;
                            }
                            startChase(index);
                            return;
                        }
                    }
                    if (((BaseCanvas) game).getAnimationFrame(75 + index) >= getActionDuration(index)) {
                        byte roll;
                        // Steps 16 and 17, with animations 8 and 9.
                        if ((roll = game.randomRange(1, 2)) == 1) {
                            byte subRoll;
                            if ((subRoll = game.randomRange(1, 2)) == 1) {
                                setStep(index, 16);
                                animation = 8 + getAnimationOffset();
                            } else if (subRoll == 2) {
                                setStep(index, 17);
                                animation = 9 + getAnimationOffset();
                            }
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            return;
                        }
                        if (roll == 2) {
                            if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L
                                    && canShootPlayer(index) && !canTargetPlayer(index)) {
                                startAttack(index);
                                return;
                            }
                            startChase(index);
                            return;
                        }
                    }
                    break;
                }
            case 23:
                {
                    int animation = -1;
                    int pendingStep = 0;
                    if (checkCollision(entities[index][2] + hitBoxLeft[index], entities[index][3] + hitBoxTop[index])
                            || checkCollision(entities[index][2] + hitBoxRight[index], entities[index][3] + hitBoxBottom[index])
                            || hasCollidingEntity(entities[index][2] + hitBoxLeft[index], entities[index][3] + hitBoxTop[index],
                            entities[index][2] + hitBoxRight[index], entities[index][3] + hitBoxBottom[index])) {
                        // Столкновение: отступаем назад
                        entities[index][2] -= 2 * ((BaseCanvas) game).getMoveX(0);
                        entities[index][3] -= 2 * ((BaseCanvas) game).getMoveY(0);
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                            // Here a collision near the player attacks whenever canShootPlayer
                            // holds, without the canTargetPlayer check used in the other states.
                            if (canShootPlayer(index)) {
                                startAttack(index);
                                return;
                            }
                            startChase(index);
                            return;
                        }
                    }
                    if (((BaseCanvas) game).getAnimationFrame(75 + index) >= getActionDuration(index)) {
                        byte roll;
                        if ((roll = game.randomRange(1, 2)) == 1) {
                            byte subRoll;
                            if ((subRoll = game.randomRange(1, 2)) == 1) {
                                // Steps 18 and 19, with animations 12 and 13.
                                setStep(index, 18);
                                animation = 12 + getAnimationOffset();
                            } else if (subRoll == 2) {
                                setStep(index, 19);
                                animation = 13 + getAnimationOffset();
                            }
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            return;
                        }
                        if (roll == 2) {
                            // If this branch chases, control falls to the break and leaves the
                            // method. The effect is the same as the explicit returns in the other
                            // cases.
                            if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L
                                    && canShootPlayer(index) && !canTargetPlayer(index)) {
                                startAttack(index);
                                return;
                            }
                            startChase(index);
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Walk states 12 and 13. The collision test also counts inWallArea at both hitbox corners, so
     * the entity turns back at walls that the attack states ignore.
     */
    private void updateWalkState(int index) {
        switch (entities[index][4]) {
            case 12:
                {
                    int pendingRoll = 0;
                    int pendingStep = 0;
                    int blocked = 0;
                    int colliding = 0;
                    // The hitbox is tested at two opposite corners only, (left, top) and (right,
                    // bottom). The other two corners are not probed against tiles.
                    if (checkCollision(entities[index][2] + hitBoxLeft[index], entities[index][3] + hitBoxTop[index])
                            || checkCollision(entities[index][2] + hitBoxRight[index], entities[index][3] + hitBoxBottom[index])
                            || hasCollidingEntity(entities[index][2] + hitBoxLeft[index], entities[index][3] + hitBoxTop[index],
                            entities[index][2] + hitBoxRight[index], entities[index][3] + hitBoxBottom[index])
                            || inWallArea(entities[index][2] + hitBoxLeft[index], entities[index][3] + hitBoxTop[index])
                            || inWallArea(entities[index][2] + hitBoxRight[index], entities[index][3] + hitBoxBottom[index])) {
                        colliding = 1;
                    }
                    if (colliding != 0) {
                        // Столкновение: отступаем назад
                        entities[index][2] -= ((BaseCanvas) game).getMoveX(0);
                        entities[index][3] -= ((BaseCanvas) game).getMoveY(0);
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                            if (canShootPlayer(index) && !canTargetPlayer(index)) {
                                // In this state the special move is tried first, and only when
                                // column 0 is 0. Otherwise the aimed step 4 below is used.
                                if (canUseSpecial(index) && entities[index][0] == 0) {
                                    useSpecial(index);
                                    return;
                                }
                                // dx + x equals the player's x, so columns 24 and 25 end up
                                // holding the player position at this tick. For example, entity x
                                // = 100 and player x = 130 give dx = 30, and the stored value is
                                // 130.
                                int dx = (game.playerX >> 8) - entities[index][2];
                                int dy = (game.playerY >> 8) - entities[index][3];
                                entities[index][24] = (short) (dx + entities[index][2]);
                                entities[index][25] = (short) (dy + entities[index][3]);
                                setStep(index, 4);
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 4 + entities[index][16] + getAnimationOffset());
                                return;
                            }
                            // In state 12 this range is 1..8, while state 13 and the chase states
                            // use 1..7. So an entity with column 0 equal to 8 is handled by
                            // handleBlocked only here.
                            if (entities[index][0] >= 1 && entities[index][0] < 9) {
                                entities[index][10] = 0;
                                handleBlocked(index);
                                return;
                            }
                            if (canUseSpecial(index) && entities[index][0] == 0) {
                                useSpecial(index);
                                return;
                            }
                            // Fallback step 3 with facing 0 (animation 16). State 13 uses facing 2
                            // (animation 18).
                            entities[index][16] = 0;
                            entities[index][10] = 0;
                            setStep(index, 3);
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + getAnimationOffset());
                            return;
                        }
                    }
                    // When column 0 is 1..7 and isPathBlocked reports true, the switch is left and
                    // the entity chases immediately, skipping the action roll. In state 12 this
                    // break reaches startChase at the end of the method.
                    if (entities[index][0] >= 1 && entities[index][0] <= 7 && isPathBlocked(index)) {
                        break;
                    }
                    // Действие закончилось — случайный выбор следующего
                    if (((BaseCanvas) game).getAnimationFrame(75 + index) >= getActionDuration(index)) {
                        byte roll;
                        if ((roll = game.randomRange(1, 2)) == 1) {
                            byte subRoll;
                            // The three outcomes each have a one-in-three chance: step 12, step
                            // 13, or a jump (step 20) if the path ahead is clear.
                            if ((subRoll = game.randomRange(1, 3)) == 1) {
                                setStep(index, 12);
                                int animation = 15 + getAnimationOffset();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            } else if (subRoll == 2) {
                                setStep(index, 13);
                                int animation = 14 + getAnimationOffset();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            } else if (subRoll == 3) {
                                // Проверка препятствия перед прыжком
                                for (int offset = 0; offset <= 24; offset += game.tileBits >> 1) {
                                    // Which column-8 offset table is used depends on column 0. A
                                    // value of 0 uses leftOffsets, 8 uses rightOffsets, and 1..7
                                    // uses topOffsets. Any other value matches no branch, so the
                                    // path counts as clear.
                                    if (entities[index][0] == 0 && (checkCollision(entities[index][2] + offset + OffsetTable.leftOffsets[8][0], entities[index][3] + boundsTop[index])
                                            || checkCollision(entities[index][2] + offset + OffsetTable.leftOffsets[8][0], entities[index][3] + boundsBottom[index]) || hasCollidingEntity(entities[index][2] + offset
                                            + OffsetTable.leftOffsets[8][0], entities[index][3] + boundsTop[index], entities[index][2] + offset + OffsetTable.leftOffsets[8][0], entities[index][3] + boundsBottom[index]))
                                            || entities[index][0] == 8 && (checkCollision(entities[index][2] + offset + OffsetTable.rightOffsets[8][0], entities[index][3] + boundsTop[index])
                                            || checkCollision(entities[index][2] + offset + OffsetTable.rightOffsets[8][0], entities[index][3] + boundsBottom[index]) || hasCollidingEntity(entities[index][2] + offset
                                            + OffsetTable.rightOffsets[8][0], entities[index][3] + boundsTop[index], entities[index][2] + offset + OffsetTable.rightOffsets[8][0], entities[index][3] + boundsBottom[index]))
                                            || entities[index][0] >= 1 && entities[index][0] <= 7 && (checkCollision(entities[index][2] + offset + OffsetTable.topOffsets[8][0],
                                            entities[index][3] + boundsTop[index]) || checkCollision(entities[index][2] + offset + OffsetTable.topOffsets[8][0], entities[index][3] + boundsBottom[index])
                                            || hasCollidingEntity(entities[index][2] + offset + OffsetTable.topOffsets[8][0], entities[index][3] + boundsTop[index], entities[index][2] + offset + OffsetTable.topOffsets[8][0],
                                            entities[index][3] + boundsBottom[index]))) {
                                        // Hitting something during the probe also backs the entity
                                        // off one move, even though the jump is cancelled.
                                        entities[index][2] -= ((BaseCanvas) game).getMoveX(0);
                                        entities[index][3] -= ((BaseCanvas) game).getMoveY(0);
                                        blocked = 1;
                                        break;
                                    }
                                }
                                if (blocked != 0) {
                                    // A blocked jump is turned into the attack-or-chase outcome
                                    // handled just below, so the roll still produces an action on
                                    // this tick.
                                    roll = 2;
                                } else {
                                    setStep(index, 20);
                                    int animation = 27 + getAnimationOffset();
                                    ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                                }
                            }
                        }
                        if (roll == 2) {
                            // Unlike the attack states, there is no distance check here. A free
                            // shot is enough to attack.
                            if (canShootPlayer(index) && !canTargetPlayer(index)) {
                                startAttack(index);
                                return;
                            }
                            startChase(index);
                            return;
                        }
                    }
                    // When the action is still running or a walk/jump step was set, the method
                    // returns without chasing.
                    return;
                }
            case 13:
                {
                    int pendingRoll = 0;
                    int pendingStep = 0;
                    int blocked = 0;
                    int colliding = 0;
                    if (checkCollision(entities[index][2] + hitBoxLeft[index], entities[index][3] + hitBoxTop[index])
                            || checkCollision(entities[index][2] + hitBoxRight[index], entities[index][3] + hitBoxBottom[index])
                            || hasCollidingEntity(entities[index][2] + hitBoxLeft[index], entities[index][3] + hitBoxTop[index],
                            entities[index][2] + hitBoxRight[index], entities[index][3] + hitBoxBottom[index])
                            || inWallArea(entities[index][2] + hitBoxLeft[index], entities[index][3] + hitBoxTop[index])
                            || inWallArea(entities[index][2] + hitBoxRight[index], entities[index][3] + hitBoxBottom[index])) {
                        colliding = 1;
                    }
                    if (colliding != 0) {
                        // Столкновение: отступаем назад
                        entities[index][2] -= ((BaseCanvas) game).getMoveX(0);
                        entities[index][3] -= ((BaseCanvas) game).getMoveY(0);
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                            if (canShootPlayer(index) && !canTargetPlayer(index)) {
                                int dx = (game.playerX >> 8) - entities[index][2];
                                int dy = (game.playerY >> 8) - entities[index][3];
                                entities[index][24] = (short) (dx + entities[index][2]);
                                entities[index][25] = (short) (dy + entities[index][3]);
                                setStep(index, 4);
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 4 + entities[index][16] + getAnimationOffset());
                                return;
                            }
                            // Unlike state 12, this version has no special-move attempt before the
                            // aimed step 4.
                            if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                                entities[index][10] = 0;
                                handleBlocked(index);
                                return;
                            }
                            if (canUseSpecial(index) && entities[index][0] == 0) {
                                useSpecial(index);
                                return;
                            }
                            entities[index][16] = 2;
                            entities[index][10] = 0;
                            setStep(index, 3);
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 18 + getAnimationOffset());
                            return;
                        }
                    }
                    // In state 13 this break reaches the startChase call after the switch.
                    if (entities[index][0] >= 1 && entities[index][0] <= 7 && isPathBlocked(index)) {
                        break;
                    }
                    // Действие закончилось — случайный выбор следующего
                    if (((BaseCanvas) game).getAnimationFrame(75 + index) >= getActionDuration(index)) {
                        byte roll;
                        if ((roll = game.randomRange(1, 2)) == 1) {
                            byte subRoll;
                            if ((subRoll = game.randomRange(1, 3)) == 1) {
                                setStep(index, 12);
                                int animation = 15 + getAnimationOffset();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            } else if (subRoll == 2) {
                                setStep(index, 13);
                                int animation = 14 + getAnimationOffset();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            } else if (subRoll == 3) {
                                // Проверка препятствия перед прыжком
                                for (int offset = 0; offset <= 24; offset += game.tileBits >> 1) {
                                    if (entities[index][0] == 0 && (checkCollision(entities[index][2] + offset + OffsetTable.leftOffsets[8][0], entities[index][3] + boundsTop[index])
                                            || checkCollision(entities[index][2] + offset + OffsetTable.leftOffsets[8][0], entities[index][3] + boundsBottom[index]) || hasCollidingEntity(entities[index][2] + offset
                                            + OffsetTable.leftOffsets[8][0], entities[index][3] + boundsTop[index], entities[index][2] + offset + OffsetTable.leftOffsets[8][0], entities[index][3] + boundsBottom[index]))
                                            || entities[index][0] == 8 && (checkCollision(entities[index][2] + offset + OffsetTable.rightOffsets[8][0], entities[index][3] + boundsTop[index])
                                            || checkCollision(entities[index][2] + offset + OffsetTable.rightOffsets[8][0], entities[index][3] + boundsBottom[index]) || hasCollidingEntity(entities[index][2] + offset
                                            + OffsetTable.rightOffsets[8][0], entities[index][3] + boundsTop[index], entities[index][2] + offset + OffsetTable.rightOffsets[8][0], entities[index][3] + boundsBottom[index]))
                                            || entities[index][0] >= 1 && entities[index][0] <= 7 && (checkCollision(entities[index][2] + offset + OffsetTable.topOffsets[8][0],
                                            entities[index][3] + boundsTop[index]) || checkCollision(entities[index][2] + offset + OffsetTable.topOffsets[8][0], entities[index][3] + boundsBottom[index])
                                            || hasCollidingEntity(entities[index][2] + offset + OffsetTable.topOffsets[8][0], entities[index][3] + boundsTop[index], entities[index][2] + offset + OffsetTable.topOffsets[8][0],
                                            entities[index][3] + boundsBottom[index]))) {
                                        entities[index][2] -= ((BaseCanvas) game).getMoveX(0);
                                        entities[index][3] -= ((BaseCanvas) game).getMoveY(0);
                                        blocked = 1;
                                        break;
                                    }
                                }
                                if (blocked != 0) {
                                    roll = 2;
                                } else {
                                    setStep(index, 20);
                                    int animation = 27 + getAnimationOffset();
                                    ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                                }
                            }
                        }
                        if (roll == 2) {
                            if (canShootPlayer(index) && !canTargetPlayer(index)) {
                                startAttack(index);
                                return;
                            }
                            // This break ends at the startChase call after the switch, which
                            // matches the explicit chase in state 12.
                            break;
                        }
                    }
                    return;
                }
            default:
                // Unknown states return here so they never reach the trailing startChase.
                return;
        }
        // Reached only through a break from states 12 or 13, either because the path is blocked or
        // because the roll chose not to attack.
        startChase(index);
    }

    /**
     * Chase states 14 and 15. They follow the walk-state pattern, with a jump to the left (step
     * 21) as the third option.
     */
    private void updateChaseState(int index) {
        switch (entities[index][4]) {
            case 14:
                {
                    int blocked = 0;
                    int colliding = 0;
                    int pendingRoll = 0;
                    int pendingStep = 0;
                    if (checkCollision(entities[index][2] + hitBoxLeft[index], entities[index][3] + hitBoxTop[index])
                            || checkCollision(entities[index][2] + hitBoxRight[index], entities[index][3] + hitBoxBottom[index])
                            || hasCollidingEntity(entities[index][2] + hitBoxLeft[index], entities[index][3] + hitBoxTop[index],
                            entities[index][2] + hitBoxRight[index], entities[index][3] + hitBoxBottom[index])
                            || inWallArea(entities[index][2] + hitBoxLeft[index], entities[index][3] + hitBoxTop[index])
                            || inWallArea(entities[index][2] + hitBoxRight[index], entities[index][3] + hitBoxBottom[index])) {
                        colliding = 1;
                    }
                    if (colliding != 0) {
                        // Столкновение: отступаем назад
                        entities[index][2] -= ((BaseCanvas) game).getMoveX(0);
                        entities[index][3] -= ((BaseCanvas) game).getMoveY(0);
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                            if (canShootPlayer(index) && !canTargetPlayer(index)) {
                                int dx = (game.playerX >> 8) - entities[index][2];
                                int dy = (game.playerY >> 8) - entities[index][3];
                                entities[index][24] = (short) (dx + entities[index][2]);
                                entities[index][25] = (short) (dy + entities[index][3]);
                                setStep(index, 4);
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 4 + entities[index][16] + getAnimationOffset());
                                return;
                            }
                            if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                                entities[index][10] = 0;
                                handleBlocked(index);
                                return;
                            }
                            if (canUseSpecial(index) && entities[index][0] == 0) {
                                useSpecial(index);
                                return;
                            }
                            entities[index][16] = 0;
                            entities[index][10] = 0;
                            setStep(index, 3);
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 16 + getAnimationOffset());
                            return;
                        }
                    }
                    if (entities[index][0] >= 1 && entities[index][0] <= 7 && isPathBlocked(index)) {
                        break;
                    }
                    // Действие закончилось — случайный выбор следующего
                    if (((BaseCanvas) game).getAnimationFrame(75 + index) >= getActionDuration(index)) {
                        byte roll;
                        if ((roll = game.randomRange(1, 2)) == 1) {
                            byte subRoll;
                            if ((subRoll = game.randomRange(1, 3)) == 1) {
                                setStep(index, 14);
                                int animation = 11 + getAnimationOffset();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            } else if (subRoll == 2) {
                                setStep(index, 15);
                                int animation = 10 + getAnimationOffset();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            } else if (subRoll == 3) {
                                // Проверка препятствия перед прыжком влево
                                for (int offset = 0; offset <= 24; offset += game.tileBits >> 1) {
                                    // The jump probe steps leftward from the entity's own x, by
                                    // subtracting the offset, at every facing. It does not use the
                                    // offset tables the walk states use.
                                    if (checkCollision(entities[index][2] - offset, entities[index][3] + boundsTop[index]) || checkCollision(entities[index][2] - offset, entities[index][3] + boundsBottom[index])
                                            || hasCollidingEntity(entities[index][2] - offset, entities[index][3] + boundsTop[index], entities[index][2] - offset, entities[index][3] + boundsBottom[index])) {
                                        entities[index][2] -= ((BaseCanvas) game).getMoveX(0);
                                        entities[index][3] -= ((BaseCanvas) game).getMoveY(0);
                                        blocked = 1;
                                        break;
                                    }
                                }
                                if (blocked != 0) {
                                    roll = 2;
                                } else {
                                    // The jump is taken only if none of the probes from 0 to 24
                                    // hit anything.
                                    setStep(index, 21);
                                    int animation = 25 + getAnimationOffset();
                                    ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                                }
                            }
                        }
                        if (roll == 2) {
                            if (canShootPlayer(index) && !canTargetPlayer(index)) {
                                startAttack(index);
                                return;
                            }
                            startChase(index);
                            return;
                        }
                    }
                    return;
                }
            case 15:
                {
                    int blocked = 0;
                    int colliding = 0;
                    int pendingRoll = 0;
                    int pendingStep = 0;
                    if (checkCollision(entities[index][2] + hitBoxLeft[index], entities[index][3] + hitBoxTop[index])
                            || checkCollision(entities[index][2] + hitBoxRight[index], entities[index][3] + hitBoxBottom[index])
                            || hasCollidingEntity(entities[index][2] + hitBoxLeft[index], entities[index][3] + hitBoxTop[index],
                            entities[index][2] + hitBoxRight[index], entities[index][3] + hitBoxBottom[index])
                            || inWallArea(entities[index][2] + hitBoxLeft[index], entities[index][3] + hitBoxTop[index])
                            || inWallArea(entities[index][2] + hitBoxRight[index], entities[index][3] + hitBoxBottom[index])) {
                        colliding = 1;
                    }
                    if (colliding != 0) {
                        // Столкновение: отступаем назад
                        entities[index][2] -= ((BaseCanvas) game).getMoveX(0);
                        entities[index][3] -= ((BaseCanvas) game).getMoveY(0);
                        if (distance(entities[index][2], entities[index][3], game.playerX >> 8, game.playerY >> 8) <= 232L) {
                            if (canShootPlayer(index) && !canTargetPlayer(index)) {
                                int dx = (game.playerX >> 8) - entities[index][2];
                                int dy = (game.playerY >> 8) - entities[index][3];
                                entities[index][24] = (short) (dx + entities[index][2]);
                                entities[index][25] = (short) (dy + entities[index][3]);
                                setStep(index, 4);
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 4 + entities[index][16] + getAnimationOffset());
                                return;
                            }
                            if (entities[index][0] >= 1 && entities[index][0] <= 7) {
                                entities[index][10] = 0;
                                handleBlocked(index);
                                return;
                            }
                            if (canUseSpecial(index) && entities[index][0] == 0) {
                                useSpecial(index);
                                return;
                            }
                            // Fallback facing 2 (animation 18). State 14 uses facing 0 (animation
                            // 16).
                            entities[index][16] = 2;
                            entities[index][10] = 0;
                            setStep(index, 3);
                            ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), 18 + getAnimationOffset());
                            return;
                        }
                    }
                    if (entities[index][0] >= 1 && entities[index][0] <= 7 && isPathBlocked(index)) {
                        break;
                    }
                    // Действие закончилось — случайный выбор следующего
                    if (((BaseCanvas) game).getAnimationFrame(75 + index) >= getActionDuration(index)) {
                        byte roll;
                        if ((roll = game.randomRange(1, 2)) == 1) {
                            byte subRoll;
                            if ((subRoll = game.randomRange(1, 3)) == 1) {
                                setStep(index, 14);
                                int animation = 11 + getAnimationOffset();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            } else if (subRoll == 2) {
                                setStep(index, 15);
                                int animation = 10 + getAnimationOffset();
                                ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                            } else if (subRoll == 3) {
                                // Проверка препятствия перед прыжком влево
                                for (int offset = 0; offset <= 24; offset += game.tileBits >> 1) {
                                    if (checkCollision(entities[index][2] - offset, entities[index][3] + boundsTop[index]) || checkCollision(entities[index][2] - offset, entities[index][3] + boundsBottom[index])
                                            || hasCollidingEntity(entities[index][2] - offset, entities[index][3] + boundsTop[index], entities[index][2] - offset, entities[index][3] + boundsBottom[index])) {
                                        entities[index][2] -= ((BaseCanvas) game).getMoveX(0);
                                        entities[index][3] -= ((BaseCanvas) game).getMoveY(0);
                                        blocked = 1;
                                        break;
                                    }
                                }
                                if (blocked != 0) {
                                    roll = 2;
                                } else {
                                    setStep(index, 21);
                                    int animation = 25 + getAnimationOffset();
                                    ((BaseCanvas) game).setAnimation(75 + index, delayFor(index), animation);
                                }
                            }
                        }
                        if (roll == 2) {
                            if (canShootPlayer(index) && !canTargetPlayer(index)) {
                                startAttack(index);
                                return;
                            }
                            // Leaves the switch so the trailing startChase runs. State 14 calls
                            // startChase directly instead.
                            break;
                        }
                    }
                    return;
                }
            default:
                // Unknown states return so they never reach the trailing startChase.
                return;
        }
        // Reached only through a break from states 14 or 15, either because the path is blocked or
        // because a roll of 2 did not lead to an attack.
        startChase(index);
    }
}
