/*
 * Runs the per-tick combat, movement and drawing logic of a side-view playfield, keeping all of
 * its state in static fields. Slot 0 of units is the player and slots 1 to 4 are monsters, while
 * superMonsters holds five projectile slots. configureAttack and performSpecialAttack load an
 * attack's forward reach, vertical range, reaction state and damage into the shared statics tile,
 * hitRadius, cellSize and damage. They test targets with canReachUnit or projectileHits, then push
 * back, damage and restate those targets through moveUnit and setUnitState. updateMonsters picks
 * an attack, a chase step or wandering for each monster, and the draw methods walk a cell grid
 * stored row by row with a stride of 11.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screen extends Canvas implements Runnable, CodeTables, GameRenderer, GlyphTables {
    public static byte stateByte;
    public static byte modeByte;
    public static byte optionByte;
    public static byte settingByte;
    public static byte phaseByte;
    /**
     * Shared loop counter, also used by updateMonsters and the draw methods, so no two of these
     * loops may be running on the same thread at once.
     */
    public static int index;
    /**
     * Shared loop counter for attack loops, grid rows and the free-projectile search; after a hit,
     * activeSlot copies it.
     */
    public static int col;
    public static int auxValue;
    /**
     * Scratch value reused for three things: a 0..100 random roll in updateMonsters, the free
     * projectile slot in spawnProjectile, and a column number in updateUnitZone.
     */
    public static int baseY2;
    /**
     * Forward reach of the current attack in pixels, written by configureAttack or
     * performSpecialAttack and read by canReachUnit; a negative value makes canReachUnit look
     * behind the attacker.
     */
    public static int tile;
    public static int hitRadius;
    /**
     * State passed to setUnitState for a unit that has just been hit; the attack table sets it
     * together with the reach.
     */
    public static int cellSize;
    /**
     * Health removed per hit; configureAttack can then scale it by gameMode and bonusFlag.
     */
    public static int damage;
    public static int cellX;
    public static int cellIndex;
    public static int auxCounter;
    public static int auxTimer;
    public static int targetX;
    public static int columnDelta;
    public static int tileIndex;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Y of the bottom grid row; each row above it is drawn 60 pixels higher.
     */
    public static int baseY = 0;
    public static int animTick2 = 0;
    public static int activeSlot = 0;
    /**
     * Cell codes for up to 23 cells, indexed column + row * 11; codes 40..49 mark raised cells and
     * code 11 triggers the effect in drawEffects.
     */
    public static int[] animFrames = new int[23];
    /**
     * Icon codes per cell, with the same column + row * 11 indexing as animFrames, read by
     * drawTileIcons.
     */
    public static int[] itemCounts = new int[23];
    public static int columns = 0;
    public static int gridSize = 0;
    public static int gridOffset = 0;
    /**
     * anchorX[0] is the largest x a unit may reach and anchorX[1] the smallest; moveUnit clamps to
     * both.
     */
    public static int[] anchorX = new int[4];
    public static int gameMode = 0;
    public static int rowCount = 0;
    /**
     * When 1 the player's damage is raised by a quarter; when 0 a monster hit calls adjustActorExp
     * on the player.
     */
    public static int bonusFlag = 0;
    public static int animFrame;
    public static int animStep;
    /**
     * Monster hits on the player happen only while this is zero or negative.
     */
    public static int combatTimer = 0;
    public static Actor[] units;
    public static Projectile[] superMonsters;
    public Image[] sprites;
    public Image[] iconImages;

    private void configureAttack( final int actorSlot ) {
        // The value from getActorHealth picks a row of attack parameters. Values not listed fall
        // through to default and leave tile, hitRadius, cellSize and damage as the previous call
        // set them.
        switch (Screen.getActorHealth(actorSlot)) {
        case 3:
            tile = 23; hitRadius = 10; cellSize = 31; damage = 30; break;
        case 4:
            tile = 23; hitRadius = 10; cellSize = 31; damage = 40; break;
        case 5:
            tile = 26; hitRadius = 10; cellSize = 31; damage = 50; break;
        case 7:
            // Only for this value does gameMode 1 change the damage, lifting 50 to 1000.
            tile = 25; hitRadius = 20; cellSize = 14; if (gameMode == 1) { damage = 1000; } else { damage = 50; } break;
        case 8:
            tile = 25; hitRadius = 10; cellSize = 14; damage = 60; break;
        case 10:
            tile = 20; hitRadius = 16; cellSize = 31; damage = 15; break;
        case 11:
            tile = 25; hitRadius = 16; cellSize = 31; damage = 18; break;
        case 13:
            tile = 25; hitRadius = 30; cellSize = 0x21; damage = 90; break;
        case 16:
            tile = 25; hitRadius = 10; cellSize = 14; damage = 30; break;
        case 19:
            tile = 25; hitRadius = 10; cellSize = 31; damage = 40; break;
        case 20:
            tile = 320; hitRadius = 40; cellSize = 33; damage = 1000; break;
        case 21:
            tile = 25; hitRadius = 16; cellSize = 31; damage = 15; break;
        case 22:
            tile = 24; hitRadius = 10; cellSize = 31; damage = 40; break;
        case 23:
            tile =  25; hitRadius = 10; cellSize = 33; damage = 70; break;
        case 25:
            tile = 32; hitRadius = 10; cellSize = 14; damage = 120; break;
        case 27:
            tile = 240; hitRadius = 30; cellSize = 33; damage = 250; break;
        case 28:
            tile = 10; hitRadius = 5; cellSize = 31; damage = 10; break;
        case 29:
            tile = 20; hitRadius = 10; cellSize = 31; damage = 20; break;
        case 30:
            tile = 25; hitRadius = 15; cellSize = 14; damage = 30; break;
        case 39:
            // The only negative reach, so canReachUnit tests a 25-pixel zone behind the attacker
            // instead of in front.
            tile =  -25; hitRadius = 10; cellSize = 33; damage = 55; break;
        case 40:
            tile = 25; hitRadius = 30; cellSize = 33; damage = 90; break;
        case 41:
            tile = 28; hitRadius = 10; cellSize = 33; damage = 80; break;
        case 45:
            tile = 40; hitRadius = 10; cellSize = 32; damage = 80; break;
        case 46:
            tile = 240; hitRadius = 10; cellSize = 33; damage = 300; break;
        case 47:
            tile = 25; hitRadius = 20; cellSize = 31; damage = 40; break;
        case 48:
            tile = 35; hitRadius = 15; cellSize = 14; damage = 80; break;
        case 49:
            tile =  25; hitRadius = 10; cellSize = 50; damage = 100; break;
        default:
            break;
        }
        // gameMode 2 overrides every table damage, and this runs before the player bonus, so the
        // player can reach 500 * 5 / 4 = 625.
        if(gameMode == 2) damage = 500;
        // player attack
        if ( actorSlot == 0 ) {
            // reset the player's hit flag
            units[0].hitFlag = 0;
            // Integer arithmetic truncates: a damage of 30 becomes 150 / 4 = 37, and 40 becomes
            // exactly 50.
            if(bonusFlag == 1) {
                damage = damage * 5 / 4; 
            }
            // check each actor for a hit
            for (col = 4; col > 0; col--) {
                // When the player's value is 10 or 11, only monsters whose y is at least the
                // player's y can be hit; for every other value this vertical filter is skipped.
                if (((Screen.getActorHealth(0) != 10) && (Screen.getActorHealth(0) != 11)) || (units[0].y <= units[col].y))
                    if (units[col].active != 0 && Screen.getActorHealth(col) != 15 && Screen.getActorHealth(col) != 42 && canReachUnit(0, col, tile, hitRadius*1)) {
                        // hitFlag, cleared before the loop, makes sure turns drops by at most one
                        // per swing, even when several monsters are hit, and only for player
                        // values 25, 45 and 34.
                        if ((units[0].hitFlag == 0) && ((Screen.getActorHealth(0) == 25) || (Screen.getActorHealth(0) == 45) || (Screen.getActorHealth(0) == 34))) {
                            units[0].turns--;
                            units[0].hitFlag = 1;
                        }
                        // Passing 0 as the flag means a monster that is busy keeps its current
                        // state, but it still takes the damage below.
                        setUnitState(col, cellSize, 0);
                        // Turns the target toward the attacker: facing 1 when the attacker stands
                        // left of it, otherwise facing 0.
                        if ( units[actorSlot].x  < units[col].x ) {
                            setUnitFacing(col, 1);
                        } else {
                            setUnitFacing(col, 0);
                        }
                        // A knockback of 8 pixels applies only when the target is within 13 pixels
                        // of reach, using the same vertical range as the attack.
                        if (canReachUnit(0, col, 13, hitRadius)) {
                            moveUnit(col, -8);
                        }
                        units[col].health -= damage;
                        // Health is clamped at 0 and state 14 is forced with flag 1, so a busy
                        // unit cannot block it.
                        if (units[col].health <= 0) {
                            // Only a kill made while the player's state is 20 sets chaseMode to
                            // 10; any chaseMode other than 1 is not treated as chasing by
                            // updateMonsters.
                            if(units[0].state == 20) units[col].chaseMode = 10;
                            units[col].health = 0;
                            setUnitState(col, 14, 1);
                        }
                        // Queues command 0x11 or 0x10 depending on the random roll.
                        if (randomBetween(0, 2) == 1) {
                            queueCommand(0x11);
                        } else {
                            queueCommand(0x10);
                        }
                        activeSlot = col;
                    }

            }

        } else if (combatTimer <= 0) {
            // Attackers whose value is 15, 42 or 37 never land a hit on the player.
            if (Screen.getActorHealth(actorSlot) == 15 || Screen.getActorHealth(actorSlot) == 42 || Screen.getActorHealth(actorSlot) == 37)
                return;
            if (canReachUnit(actorSlot, 0, tile, hitRadius)) {
                setUnitState(0, cellSize, 0);
                if ( units[actorSlot].x < units[0].x ) {
                    setUnitFacing(0, 1);
                } else {
                    setUnitFacing(0, 0);
                }
                if (canReachUnit(actorSlot, 0, 13, hitRadius)) {
                    moveUnit(0, -8);
                }
                if(bonusFlag == 0) {
                    // Example: a damage of 30 passes 30 * 6 / 5 = 36 to adjustActorExp; with
                    // bonusFlag 1 this call is skipped.
                    Screen.adjustActorExp(0, damage*6/5);
                }
                // The player takes three quarters of the damage, truncated: 30 removes 22 health,
                // and 50 removes 37.
                units[0].health -= damage*3/4;
                if (units[0].health <= 0) {
                    units[0].health = 0;
                    setUnitState(0, 14, 1);
                }
                if (randomBetween(0, 2) == 1) {
                    queueCommand(0x11);
                } else {
                    queueCommand(0x10);
                }
            }
        }
    }

    private boolean canReachUnit( final int body, final int bodyguard, final int slot, final int hitWidth ) {
        // Tests whether unit bodyguard lies in a zone beside unit body: slot is the horizontal
        // reach and hitWidth the vertical range, both passed to inRange. The side is chosen from
        // the sign of the reach and from getActorAttack(body).
        int reach = slot * 1;
        int verticalReach = hitWidth * 1;

        // a positive reach looks in front of the actor, a negative one behind it
        if (reach > 0) {
            switch (Screen.getActorAttack(body)) {
            case 0:
                // facing right
                if ( units[body].x <= units[bodyguard].x && inRange(units[body].x, units[bodyguard].x, reach)
                        && inRange(units[body].y, units[bodyguard].y, verticalReach) == true) { /*checks horizontal and vertical distance for collision*/
                    return true;
                }
                break;

            case 1:
                // facing left
                if ( units[body].x >= units[bodyguard].x ) {
                    if (inRange(units[body].x, units[bodyguard].x, reach)
                            && inRange(units[body].y, units[bodyguard].y, verticalReach) == true) { /*checks horizontal and vertical distance for collision*/
                        return true;
                    }
                    // This break is reached only after the target was on the left side and missed,
                    // so it never falls into the behind check below.
                    break;
                }
                // a target just behind the actor still counts
                if ((units[bodyguard].x - units[body].x == 4 || units[bodyguard].x - units[body].x == 6
                        || units[bodyguard].x - units[body].x == 8)
                        && inRange(units[body].x, units[bodyguard].x, reach)
                        && inRange(units[body].y, units[bodyguard].y, verticalReach)) {
                    return true;
                }
                break;

            default:
                break;
            }
        } else {
            // Negative reach: the zone flips to the other side of the attacker and is measured
            // with the magnitude -reach.
            switch (Screen.getActorAttack(body)) {
            case 0:
                // facing right
                if ( units[body].x >= units[bodyguard].x && inRange(units[body].x, units[bodyguard].x, -reach)
                        && inRange(units[body].y, units[bodyguard].y, verticalReach) == true) { /*checks horizontal and vertical distance for collision*/
                    return true;
                }
                break;

            case 1:
                // facing left
                if ( units[body].x <= units[bodyguard].x && inRange(units[body].x, units[bodyguard].x, -reach)
                        && inRange(units[body].y, units[bodyguard].y, verticalReach) == true) { /*checks horizontal and vertical distance for collision*/
                    return true;
                }
                break;

            default:
                break;
            }
        }

        return false;
    }

    private void performSpecialAttack( final int projid ) {

        // The projectile's kind is the state its owner had at spawn time; any other kind leaves
        // the previous attack statics in place.
        switch (superMonsters[ projid ].kind) {
        case 12:
            // collideId 0 gives the smaller reaction state and 150 damage; any other collideId
            // gives state 33 and 200 damage.
            tile = 24; hitRadius = 20; if(superMonsters[projid].collideId == 0) {cellSize = 31; damage = 150;} else {
                cellSize = 33; damage = 200;} break;
        
        case 34:
            tile = 18; hitRadius = 25; cellSize = 14; damage = 100; break;

        default:
            break;
        }
        // Monster slots 1 to 4 only, so these projectiles never hit the player; units whose value
        // is 15, 42, 31, 32, 33, 14 or 50 are skipped.
        for (col = 1; col < 5; col++ ) {
            if (units[col].active != 0 && Screen.getActorHealth(col) != 15 && Screen.getActorHealth(col) != 42 && Screen.getActorHealth(col) != 31 && Screen.getActorHealth(col) != 32 && Screen.getActorHealth(col) != 33 && Screen.getActorHealth(col) != 14 && Screen.getActorHealth(col) != 50 && projectileHits(projid, col, tile, hitRadius*1 )) {
                setUnitState(col, cellSize, 0);
                // Turns the target toward the projectile's x, the same way a melee hit does.
                if ( superMonsters[projid].x < units[col].x ) {
                    setUnitFacing(col, 1);
                } else {
                    setUnitFacing(col, 0);
                }
                if (projectileHits(projid, col, 13, hitRadius)) {
                    moveUnit(col, -8);
                }
                units[col].health -= damage;
                if (units[col].health <= 0) {
                    units[col].health = 0;
                    setUnitState(col, 14, 1);
                }
                // A projectile spawned with collideId 0 is marked inactive after hitting; any
                // other collideId stays active and can hit again on later calls.
                if(superMonsters[projid].collideId == 0) superMonsters[projid].active = 0;
                if (randomBetween(0, 2) == 1) {
                    queueCommand(0x11);
                } else {
                    queueCommand(0x10);
                }
                activeSlot = col;
            }

        }

    }

    private boolean projectileHits( final int projid, final int body, final int slot, final int hitWidth  ) {
        // Get proj direction
        switch (superMonsters[projid].direction) {
        case 0:
            // facing right
            if ( superMonsters[projid].x < units[body].x && inRange(superMonsters[projid].x, units[body].x, slot)
                    && inRange(superMonsters[projid].y, units[body].y, hitWidth)) { /*checks horizontal and vertical distance for collision*/
                return true;
            }
            break;

        case 1:
            // facing left
            if ( superMonsters[projid].x > units[body].x && inRange(superMonsters[projid].x, units[body].x, slot)
                    && inRange(superMonsters[projid].y, units[body].y, hitWidth)) { /*checks horizontal and vertical distance for collision*/
                return true;
            }
            break;

        default:
            break;
        }
        return false;
    }

    // ********************************************************
    // * MONSTER MOVEMENT **
    private void updateMonsters() {
        // Monsters are frozen while the player's state is 37 or 42.
        if (units[0].state == 37)
            return;

        if (units[0].state == 42)
            return;

        for (index = 1; index < 5; index++ ) {
            // Only active monsters take part, and those whose value is 15, 31, 32, 33, 14, 50 or
            // 42 are skipped.
            if (units[index].active != 0 && Screen.getActorHealth(index) != 15 && Screen.getActorHealth(index) != 31 && Screen.getActorHealth(index) != 32 && Screen.getActorHealth(index) != 33 && Screen.getActorHealth(index) != 14 && Screen.getActorHealth(index) != 50 && Screen.getActorHealth(index) != 42 ) {
                // A monster that has the player within 20 pixels ahead and 10 vertically attacks
                // only when randomBetween(0, 10) returns 1; otherwise it falls through to chasing
                // or wandering.
                if ( canReachUnit( index, 0, 20, 10) && randomBetween(0, 10) == 1 ) {
                    // pick an attack by the monster's speed class
                    baseY2 = randomBetween(0, 100);
                    // The roll in baseY2 chooses among the attack states available to this speed
                    // class; for example, speed 4 with a roll of 45 is not below 30 but is below
                    // 60, so it gives state 4.
                    switch ( Screen.getActorSpeed(index) ) {
                    case 1:
                        if ( baseY2 < 50 ) {
                            setUnitState(index, 3, 0);
                        } else {
                            setUnitState(index, 4, 0); 

                        }
                        break;

                    case 3:
                        if ( baseY2 < 25 ) {
                            setUnitState(index, 3, 0);
                        } else if ( baseY2 < 50 ) {
                            setUnitState(index, 3, 0);
                        } else if ( baseY2 < 75 ) {
                            setUnitState(index, 22, 0);
                        } else {
                            setUnitState(index, 5, 0);
                        }
                        break;

                    case 4:
                        if ( baseY2 < 30 ) {
                            setUnitState(index, 3, 0);
                        } else if ( baseY2 < 60 ) {
                            setUnitState(index, 4, 0);
                        } else {
                            setUnitState(index, 23, 0);
                        }
                        break;

                    case 5:
                        if ( baseY2 < 30 ) {
                            setUnitState(index, 3, 0);
                        } else if ( baseY2 < 60 ) {
                            setUnitState(index, 4, 0);
                        } else {
                            setUnitState(index, 8, 0);
                        }
                        break;

                    case 6:
                        if ( baseY2 < 30 ) {
                            setUnitState(index, 22, 0);
                        } else if ( baseY2 < 60 ) {
                            setUnitState(index, 5, 0);
                        } else {
                            setUnitState(index, 8, 0);
                        }
                        break;

                    case 7:
                        if ( baseY2 < 30 ) {
                            setUnitState(index, 22, 0);
                        } else if ( baseY2 < 60 ) {
                            setUnitState(index, 5, 0);
                        } else {
                            setUnitState(index, 23, 0);
                        }
                        break;

                    case 8:
                        if ( baseY2 < 30 ) {
                            setUnitState(index, 3, 0);
                        } else if ( baseY2 < 60 ) {
                            setUnitState(index, 4, 0);
                        } else {
                            setUnitState(index, 13, 0);
                        }
                        break;

                    case 9:
                        if ( baseY2 < 30 ) {
                            setUnitState(index, 3, 0);
                        } else if ( baseY2 < 60 ) {
                            setUnitState(index, 16, 0);
                        } else {
                            setUnitState(index, 13, 0);
                        }
                        break;

                    case 10:
                        if ( baseY2 < 25 ) {
                            setUnitState(index, 3, 0);
                        } else if ( baseY2 < 50 ) {
                            setUnitState(index, 16, 0);
                        } else if ( baseY2 < 75 ) {
                            setUnitState(index, 23, 0);
                        } else {
                            setUnitState(index, 13, 0);
                        }
                        break;

                    case 2:
                        if ( baseY2 < 50 ) {
                            setUnitState(index, 22, 0);
                        } else {
                            setUnitState(index, 5, 0);
                        }
                        break;

                    default:
                        break;
                    }

                } else if ( units[index].chaseMode == 1 ) { // chasing the player
                    // More than 13 pixels from the player, the monster faces toward it and walks
                    // in state 1. After chaseStutter passes 10 (moveUnit raises it each time a
                    // raised cell blocks the monster) it switches to state 6 instead and resets
                    // the counter.
                    if ( units[index].x < units[0].x - 13 ) {
                        setUnitFacing(index, 0);
                        if ( units[index].chaseStutter > 10) {
                            units[index].previousState = 1;
                          setUnitState(index, 6, 0); 
                          units[index].chaseStutter = 0;
                        } else {
                        setUnitState(index, 1, 0);
                        }
                    } else if (units[index].x > units[0].x + 13) {
                        setUnitFacing(index, 1);
                        if ( units[index].chaseStutter > 10) {
                            units[index].previousState = 1;
                            setUnitState(index, 6, 0); 
                            units[index].chaseStutter = 0;
                          } else {
                        setUnitState(index, 1, 0);
                          }
                    } else if ( Screen.getActorAttack(index) == 1 && units[index].x < units[0].x - 2) {
                        setUnitFacing(index, 0);
                    } else if ( Screen.getActorAttack(index) == 0 && units[index].x > units[0].x + 2 ) {
                        setUnitFacing(index, 1);
                    } else {
                      // Lined up with the player, the monster idles in state 0, and on every
                      // eighth tick it picks state 0, 1 or 2 at random.
                      if (++units[index].chaseStutter == 8) {
                          units[index].chaseStutter = 0;
                           switch (randomBetween(0, 3)) {
                           case 0:
                              setUnitState(index, 0, 0);
                              break;

                           case 1:
                              setUnitState(index, 1, 0);
                              break;

                           case 2:
                              setUnitState(index, 2, 0);
                              break;

                           default:
                              break;
                           }
                         } else {
                            setUnitState(index, 0, 0);
                         }
                    }
                } else { // monster movement logic begins
                    // Monsters with speed above 2 wander: while walkStutter is 0 each roll may
                    // turn them and set it to 3, and the next tick clears it and sets the walk
                    // state.
                    if ( Screen.getActorSpeed(index) > 2 ) { // start walk stutter
                        if ( units[index].walkStutter == 0 ) {
                            if ( randomBetween(0, 6) == 1 ) {
                                setUnitFacing(index, 1);
                                units[index].walkStutter = 3;
                            }
                            if ( randomBetween(0, 6) == 2 ) {
                                setUnitFacing(index, 0);
                                units[index].walkStutter = 3;
                            }
                        } else if (units[index].walkStutter > 0 ) {
                            units[index].walkStutter = 0;
                            setUnitState(index, 1, 0);
                        }
                    }
                    // start chasing once the player is close enough
                    if ( canReachUnit(index, 0, getCwValue(10, Screen.getActorSpeed(index) - 1), 20) ) {
                        units[index].walkStutter = 0; // end stutter
                        units[index].chaseMode = 1;
                    }

                    // look in the other direction as well
                    if ( units[index].facing == 0 ) {
                        units[index].facing = 1;
                    } else {
                        units[index].facing = 0;
                    }
                    if ( canReachUnit(index, 0, getCwValue(10, Screen.getActorSpeed(index) - 1), 10) ) {
                        units[index].walkStutter = 0; // end stutter
                        units[index].chaseMode = 1;
                    }
                    if ( units[index].facing == 0 ) {
                        units[index].facing = 1;
                    } else {
                        units[index].facing = 0;
                    }
                    // monster movement logic ends
                }
            }
        }
    }

    // //*******************************************************
    // //* PLAYER MOVEMENT */
    private void moveUnit( final int slot, final int speed ) {
        // Moves a unit along x by speed pixels in the direction from getActorAttack; a direction
        // of 1 negates the step, so speed -8 pushes a unit the other way.
        int step = speed * 1;
        if ( Screen.getActorAttack(slot) == 1 ) {
            step = -step;
        }

        // stop at the walkable bounds
        if (units[slot].x == anchorX[0] && step > 0 ) return;
        if (units[slot].x == anchorX[1] && step < 0 ) return;

        // column amount
        targetX = units[slot].x + step;

        if ( targetX > anchorX[0] ) {
            targetX = anchorX[0];
        }
        if ( targetX < anchorX[1] ) {
            targetX = anchorX[1];
        }
        // Example: with gridOffset 10 and gridSize 20, a targetX of 75 gives column 3, so the cell
        // index is zone + 3; any column above 10 maps to cell 22, the last entry of the 23-cell
        // arrays.
        columnDelta = (targetX - gridOffset) / gridSize;
        if ( columnDelta > 10 ) {
            tileIndex = 22;
        } else {
            tileIndex = units[slot].zone + columnDelta;
        }

        // raised tiles block a unit that is not high enough
        if(animFrames[tileIndex] >= 40 && animFrames[tileIndex] < 50) {
            if(units[slot].y > units[slot].floorY-15) {
                units[slot].chaseStutter++;
                return;
            } else {
                units[slot].chaseStutter = 0;
            }
        }
        units[slot].x = targetX;

    }

    private static void adjustUnitY( final int slot, final int deltaY ) {
        // adjust vertical location
        units[slot].y += deltaY * 1;
    }

    private void setUnitState( final int slot, final int state, final int flag ) {
        // Asking for the state a unit is already in does nothing, so the frame counter is not
        // restarted.
        if ( units[slot].state == state ) return;
        // A busy unit ignores requests made with flag 0; flag 1 always forces the change.
        if ( units[slot].busy == 1 && flag == 0 ) return;

        // Leaving state 6 does not overwrite previousState, so the state held before 6 is kept.
        if ( units[slot].state != 6 ) units[slot].previousState = units[slot].state; 
        // actor state
        units[slot].state = state;

        // The new state starts at frame 1, and its length is column 0 of the symbolGroups row for
        // that state.
        units[slot].frame = 1;

        // actor frame
        units[slot].frameLength = getTableValue2( state, 0 );

        // Only these states leave the unit not busy; every other state marks it busy, so flag-0
        // requests are refused until a forced change to one of these states.
        switch ( state ) {
        case 0:
        case 1:
        case 2:
        case 9:
        case 15:
        case 24:
        case 26:
        case 36:
            units[slot].busy = 0;
            break;
            default:
        units[slot].busy = 1;

        }
    }

    private static void setUnitFacing( final int slot, final int facing ) {
        units[slot].facing = facing;
    }

    // initialize actor
    private void initUnit( 
            final int slot,
            final int state,
            final int x,
            final int y,
            final int facing,
            final int health,
            final int maxWidth,
            final int maxHeight,
            final int zone ) {
        
        // active flag
        units[slot].active = state;
        // location
        units[slot].x = x;
        // Resets every per-unit field so that a reused slot keeps nothing from its last use. The
        // first argument goes into active, and the unit always begins in state 0 with that state's
        // frame length.
        units[slot].y = y;
        // facing 0 = right 1 = left
        units[slot].facing = facing;
        // max health
        units[slot].maxHealth = health;
        // cur health
        units[slot].health = health;
        // collision dimensions
        units[slot].width = maxWidth;
        units[slot].height = maxHeight;
        // slot
        units[slot].zone = zone;
        units[slot].turns = 0;
        units[slot].targetTimer = 0;
        units[slot].targetState = 0;
        // tile under the actor
        units[slot].tile = zone + (x - gridOffset) / gridSize;
        units[slot].velocityX = 0;
        units[slot].velocityY = 0;
        units[slot].velocityStep = 0;
        // actor state
        units[slot].state = 0;
        units[slot].previousState = 0;
        // actor frame
        units[slot].frame = 1;
        units[slot].frameLength = getTableValue2( 0, 0 );  
        units[slot].busy = 0;
        units[slot].damageCooldown = 0;
        units[slot].chaseMode = 0;
        units[slot].hitFlag = 0;
        units[slot].visible = 1;
        // walking stutter
        units[slot].walkStutter = 0;
        units[slot].chaseStutter = 0;
    }

    private static void updateMonsterUnits() {
        for (int slot = 1; slot < 5; slot++) {
            // Slot 0 is left out, so only the four monster slots are updated here.
            units[slot].update();
        }
    }

    private static void updateProjectiles() {
        for (int slot = 0; slot < 5; slot++) {
            // All five projectile slots are updated, active or not.
            superMonsters[slot].update();
        }
    }

    // *******************************************************
    // * DISPLAY ROUTINES & APPEARANCES */
    private void drawTileIcons( final Graphics g ) {
        // Draws each cell's item icon, anchored at its bottom centre, 7 pixels right of the cell's
        // left edge.
        int x, y, cache;
        cache = 0;

        for (col = 0; col < rowCount; col++) {
            for (index = 0; index < columns; index++) {
                // raised tiles are drawn 15 pixels higher
                if(animFrames[index + (col * 11 )] >= 40 && animFrames[index + (col * 11 )] < 50) {
                    cellIndex = baseY - 15 - col * 60;
                } else {
                    cellIndex =  baseY - col * 60;
                }
                x = gridOffset + index * gridSize + 7;
                y = cellIndex + 2;

                // icon id
                cache = itemCounts[ index + ( col * 11 ) ];

                int iconIndex = -1;
                // Each itemCounts code maps to one entry of iconImages; codes with no case keep
                // iconIndex at -1 and draw nothing.
                switch ( cache ) {
                case 38:
                    iconIndex = 0;
                    break;

                case 31:
                    iconIndex = 1;
                    break;

                case 25:
                    iconIndex = 2;
                    break;

                case 37:
                    iconIndex = 3;
                    break;

                case 42:
                    iconIndex = 4;
                    break;

                case 32:
                    iconIndex = 5;
                    break;

                case 43:
                    iconIndex = 6;
                    break;

                case 33:
                    iconIndex = 7;
                    break;

                case 40:
                    iconIndex = 8;
                    break;

                case 39:
                    iconIndex = 9;
                    break;

                case 41:
                    iconIndex = 10;
                    break;

                case 34:
                    iconIndex = 11;
                    break;

                case 35:
                    iconIndex = 12;
                    break;

                case 36:
                    iconIndex = 13;
                    break;

                case 28:
                    // Code 28 is animated: its icon is offset by the global animFrame, so
                    // iconImages must hold an entry for every value animFrame can take.
                    iconIndex = 14 + animFrame ;
                    break;

                default:
                    break;
                }

                if ( iconIndex >= 0 ) {
                    // draw tile layer
                    g.drawImage( iconImages[iconIndex], x, y - 9, Graphics.BOTTOM | Graphics.HCENTER );
                }
            }
        }
    }

    private void drawEffects( final Graphics g ) {
        // Nothing is drawn while animFrame is 0; otherwise the whole pass is shifted 9 pixels up
        // and shifted back at the end.
        if ( animFrame == 0 ) return;

        g.translate(0, -9);
        for (col = 0; col < rowCount; col++) {
            for (index = 0; index < columns; index++) {
                // sprite y
                cellIndex = baseY - col * 60;
                // Only cells with code 11 produce an effect, drawn from sprite 176 at the offsets
                // rareFlags[176] and extraOffsets[176].
                switch ( animFrames[ index + ( col * 11 ) ] ) {
                case 11:
                    if(Screen.getActorHealth(0) == 52) {
                         
                        // While the player's value is 52, animStep advances once per cell drawn,
                        // stepping through a sequence. Steps 1 to 3 load and draw an image, step 4
                        // deactivates the player, step 5 draws alternate pixel columns, and step 8
                        // sets animTick2 to 3.
                        switch (animStep++) {
                        case 1:
                        case 2:
                        case 3:
                            // Any exception from loading or drawing is swallowed, so a failed load
                            // only skips that frame's image.
                            try {
                                g.drawImage( loadImage("/t/map[12].png" ), gridOffset + index * gridSize + 7 - rareFlags[176], cellIndex - extraOffsets[176], Graphics.TOP | Graphics.LEFT);
                            } catch (Exception e) {}
                            System.gc();
                            break;
                            case 4:
                                units[0].active = 0;
                            drawFullImage(g, gridOffset + index * gridSize + 7 - rareFlags[176], cellIndex - extraOffsets[176], loadTileImage(176));
                            break;

                            case 5:
                                // draw every other pixel column
                                for ( int i = 1; i < sprites[176].getWidth(); i+=2) {
                                    // Clipping to a 1-pixel-wide strip at each odd x draws only
                                    // every second column of the sprite.
                                    g.setClip(gridOffset + index * gridSize + 7 + i - rareFlags[176], cellIndex - extraOffsets[176], 1, sprites[176].getHeight());
                                    g.drawImage( sprites[176], gridOffset + index * gridSize + 7 - rareFlags[176], cellIndex - extraOffsets[176], Graphics.TOP | Graphics.LEFT);
                                }
                                // Restores the full-screen clip so that later drawing is not cut
                                // to the last strip.
                                g.setClip(0, 0, screenWidth, screenHeight);
                            break;
                            case 8:
                                animTick2 = 3;
                            break;

                            default:
                            break;

                        }
                    } else {
                        drawFullImage(g, gridOffset + index * gridSize + 7 - rareFlags[176], cellIndex - extraOffsets[176], sprites[176]);
                        // Any other player value draws sprite 176 whole and rewinds the sequence
                        // to step 1.
                        animStep = 1;
                    }
                    break;

                default:
                    break;
                }
            }

        }

        g.translate(0, 9);
    }

    private static void spawnProjectile( final int unit, final int x, final int y, final int type, final int speed, final int spare1, final int spare2, final int collideID ) {
        // find a free projectile slot
        for (col = 0; col < 5; col++) {
            if ( superMonsters[col].active == 0 ) {
                baseY2 = col;
                break;
            }
        }
        // if no slots available break off
        if (col == 5) return;
        // set proj state
        superMonsters[baseY2].active = 1;
        superMonsters[baseY2].x = x;
        superMonsters[baseY2].y = y;
        // The projectile's kind and direction are copied from its owner's state and facing, and
        // performSpecialAttack later reads them.
        superMonsters[baseY2].kind = units[unit].state;
        superMonsters[baseY2].frame = 0;
        superMonsters[baseY2].type = type;
        superMonsters[baseY2].direction = units[unit].facing;
        superMonsters[baseY2].speed = speed;
        superMonsters[baseY2].collideId = collideID;
    }

    private void setUnitTarget( final int slot, final int timer, final int targetState, final int turn) {
        // Stores the unit's target timer, target state and turn count, then forces the target
        // state with flag 1, so a busy unit still switches.
        units[slot].targetTimer = timer;
        units[slot].targetState = targetState;
        units[slot].turns = turn;
        setUnitState(slot, targetState, 1);
    }

    private void resetUnitState( final int slot ) {
        // With turns left the unit goes back to its target state; otherwise it returns to state 0,
        // and in both cases the change is forced.
        if (units[slot].turns > 0) {
            setUnitState(slot, units[slot].targetState, 1);
            return;
        }
        setUnitState(slot, 0, 1);
    }

    private static void updateUnitZone( final int slot) {
        // Recomputes the cell under the unit: columns above 10 map to cell 22, others to zone plus
        // the column, as in moveUnit.
        baseY2 = (units[slot].x - gridOffset) / gridSize;
        if (baseY2 > 10) {
            units[slot].tile = 22;
            return;
        }
        units[slot].tile = units[slot].zone + baseY2;
    }

    /**
     * Reads one entry of CodeTables.symbolGroups; setUnitState and initUnit use column 0 as a
     * state's frame length.
     */
    private static byte getTableValue2( final int row, final int col ) { return CodeTables.symbolGroups[row][col]; }
    private static int readByte( final byte[] src, final int read ) { /*Read bytes as int*/
        // Widening a Java byte keeps its sign, so stored values from 128 to 255 come back as -128
        // to -1.
        return src[read];
    }

}
