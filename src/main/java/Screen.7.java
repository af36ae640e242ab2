/*
 * Draws and advances every unit and bullet for one frame, on a Canvas that keeps its game state in
 * static fields. renderSprites walks units 4 down to 0, so lower indices are drawn over higher
 * ones. For each living unit it moves the unit by its current state and frame, keeps it on its
 * floor, and draws its body frame and overlay. It then fires state-specific effects and attacks,
 * and handles the end of the animation. Bullets move and are culled after that, then the shared
 * timers tick down and the power gauge and level of unit 0 are updated.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screen extends Canvas implements Runnable, CodeTables, GameRenderer, GlyphTables {
  public static byte mode;
  public static byte fadeMode;
  public static byte fadeBg;
  public static byte charge;
  public static byte flag;
  /**
   * Shared loop counter: renderSprites walks units and then bullets with it, and the helpers are
   * called with it as their unit index.
   */
  public static int index;
  public static int col;
  public static int counter;
  public static int cameraX;
  /**
   * Holds the item code chosen by a random drop before it is stored in itemCounts.
   */
  public static int digitaAbajoCambiarRamosrnd;
  public static int cameraY;
  /**
   * Scratch value, used both as the frame id looked up for a unit and as the random roll for an
   * item drop.
   */
  public static int baseY2;
  /**
   * Signed x offset of the overlay, taken from the first packed field of the frame entry in RGB.
   */
  public static int tile;
  /**
   * Signed y offset of the overlay, taken from the second packed field; the overlay is drawn at y
   * minus this value.
   */
  public static int hitRadius;
  /**
   * Overlay cell index from the third packed field, which selects an image in attackImages or a
   * cell in projectileImages.
   */
  public static int cellSize;
  public static int targetX;
  public static int targetY;
  public static int timer;
  public static int screenMode = 0;
  public static int stateStep = 0;
  public static int screenWidth;
  public static int screenHeight;
  public static int cycleFlag = 0;
  public static int cursorIndex = 0;
  /**
   * Frame number of the unit being processed, read once per unit from getActorDefense.
   */
  public static int actionCode;
  /**
   * +1 or -1, which mirrors every horizontal offset for the unit being drawn.
   */
  public static int columnSpacing;
  /**
   * Entries 4 and 6 each pair with the next entry: when 4 or 6 counts down to zero, entry 5 or 7
   * is cleared.
   */
  public static int[] effectTimers = new int[8];
  public static int baseY = 0; //ground level of all those beings
  public static int animTick2 = 0;
  /**
   * Per-slot values; a value in 40..49 holds a unit in that slot 15 pixels above its ground, and
   * only a 0 allows a random drop into the slot.
   */
  public static int[] animFrames = new int[23];
  /**
   * Per-slot item code; pickups switch on it, and it is reset to 0 after every pickup except code
   * 28.
   */
  public static int[] itemCounts = new int[23];
  public static int score = 0;
  public static int[] exitFlags = new int[4];
  /**
   * Five effect records, each holding a kind value, an x and a y; record 4 is set on level up and
   * record 3 when power fills.
   */
  public static int[][] effectSlots = new int[5][3];
  public static int actionState = 0;
  public static int coinsEarned = 0;
  public static int bestCoins = 0;
  public static int shake = 0;
  public static int bonusFlag = 0;
  public static int activeCount;
  public static int animFrame;
  public static int bonusCount = 0;
  public static int bonusTimer = 0;
  public static int attackMode = 0;
  public static int bannerValue = 0;
  public static int bonusPickups = 0;
  /**
   * Indexed 0..4 in renderSprites, so it must hold at least five units; unit 0 gets the extra
   * bonus, level and power handling.
   */
  public static Actor[] units;
  /**
   * Indexed 0..4 in the bullet loop, so it must hold at least five entries.
   */
  public static Projectile[] bullets;
  public Image[] enemyImages;
  public Image[] frameImages;
  public Image[] attackImages;
  public Image[] projectileImages;
  /**
   * Toggles between 0 and 1 on each frame the bonus arrow is drawn, so the arrow's source cell
   * alternates 13 pixels apart.
   */
  public static int blinkPhase2;
  public static int drawX;
  public static int drawY;
  public Graphics backGraphics;  //back buffer
  /**
   * One sheet that is clipped to draw several small pieces: the bonus arrow, the beam segments of
   * state 20, and the markers of states 14 and 42.
   */
  public Image imgBonusArrow;

  /**
   * Called once per frame with the back buffer; everything is drawn 9 pixels higher, and the
   * translation is undone at the end.
   */
  private void renderSprites(Graphics g) {
    g.translate(0, -9);

    // Counting down draws unit 0 last, so it lands on top of the others.
    for (index = 4; index >= 0; index--) {

      if (units[index].alive != 0) {

        actionCode = getActorDefense(index);
        // Zero from getActorAttack means facing right (+1); any other value means facing left
        // (-1). The same value is passed as the flip argument to the draw helpers.
        columnSpacing = getActorAttack(index) == 0 ? 1 : -1;   //horizontal direction

        // The code from getActorHealth picks the movement rule for this frame; several rules read
        // per-frame steps from deltaSteps at a fixed base plus the frame number.
        switch (getActorHealth(index)) {
          case 1:
            // Units other than 0 get a random step size that grows with getActorSpeed, at a base
            // of 2, 3 or a flat 4; unit 0 always steps 4.
            if (index > 0) {
              if (getActorSpeed(index) < 5) {
                moveUnit(index, 2 + randomBetween(0, 2));
              } else if (getActorSpeed(index) < 8) {
                moveUnit(index, 3 + randomBetween(0, 2));
              } else {
                moveUnit(index, 4);
              }
            } else moveUnit(index, 4);
            break;
          case 2:
            if (index > 0) {
              moveUnit(index, 6);
            } else {
              moveUnit(index, 8);
            }
            break;
          case 6:
            if (units[index].kubikPhase == 2) {
              moveUnit(index, 7);
            } else if (units[index].kubikPhase == 1) {
              moveUnit(index, 5);
            }
            // Vertical movement of this state follows deltaSteps, indexed by frame number from 0.
            adjustUnitY(index, deltaSteps[actionCode]);
            break;
          case 7:
            if (actionCode == 4) {
              adjustUnitY(index, 50);
            } else if (units[index].kubikPhase == 2) {
              moveUnit(index, 7);
            } else moveUnit(index, 3);
            break;
          case 8:
            if (actionCode == 2 && index == 0) {
              playSound(1);
            }
            break;
          case 13:
            if (actionCode > 2) {
              moveUnit(index, 2);
              // Only frames above 2 move, so the table index starts at 4 + 3 = 7.
              adjustUnitY(index, deltaSteps[4 + actionCode]);
            }
            break;
          case 14:
            if (actionCode == 5) {
              adjustUnitY(index, 50);
            }
            moveUnit(index, -2);
            break;
          case 16:
            moveUnit(index, deltaSteps[11 + actionCode]);
            adjustUnitY(index, 50);
            break;
          case 17:
            if (actionCode == 2) {
              playSound(14);
            }
            moveUnit(index, deltaSteps[17 + actionCode]);
            adjustUnitY(index, deltaSteps[25 + actionCode]);
            break;
          case 30:
            moveUnit(index, deltaSteps[61 + actionCode]);
            adjustUnitY(index, deltaSteps[71 + actionCode]);
            break;
          case 31:
            moveUnit(index, -1);
            break;
          case 32: //movement from right to left
            moveUnit(index, -2);
            break;
          case 33:
            moveUnit(index, deltaSteps[41 + actionCode]);
            adjustUnitY(index, deltaSteps[48 + actionCode]);
            break;
          case 40:
            if (actionCode > 1) {
              moveUnit(index, deltaSteps[80 + actionCode]);
              adjustUnitY(index, deltaSteps[88 + actionCode]);
            }
            break;
          case 43:
            // On frame 2 the unit snaps 45 above baseY, unless it is on floor 0 while animTick2 is
            // 1; later frames sink it by 5 per frame.
            if (actionCode == 2 && (units[index].floor != 0 || animTick2 != 1)) {
              units[index].y = baseY - 60 + 15;
            } else if (actionCode > 2) {
              adjustUnitY(index, 5);
            }
            break;
          case 47:
            if (actionCode == 7) {
              adjustUnitY(index, 50);
            } else if (actionCode == 2 || actionCode == 4 || actionCode == 6) {
              if (screenMode == 3) {
                playSound(18);
              }
              if (units[index].kubikPhase == 2) {
                moveUnit(index, 8);
              } else moveUnit(index, 5);
            } else {
              if (units[index].kubikPhase == 2) {
                moveUnit(index, 8);
              } else moveUnit(index, 5);
            }
            break;
          case 48:
            if (actionCode >= 6) {
              moveUnit(index, 12);
            }
            if (actionCode == 6) {
              adjustUnitY(index, -12);
            }
            break;
          case 49:
            // The table is read only for frames 1..5, at indices 98..102.
            if (actionCode >= 1 && actionCode <= 5) {
              moveUnit(index, deltaSteps[97 + actionCode]);
            }
            break;
          case 50:
            moveUnit(index, deltaSteps[103 + actionCode]);
            break;
          case 18:
            if (actionCode < 8) {
              adjustUnitY(index, -5);
            }
            if (actionCode == 8) {
              // Frames 8 and 9 place the unit 50 and then 60 above baseY, which matches the upper
              // floor ground that case 18 later sets.
              units[index].y = baseY - 60 + 10;
            }

            if (actionCode == 9) {
              units[index].y = baseY - 60;
            }
        }

        switch (getActorHealth(index)) {
          case 48:
            if (actionCode >= 6) {
              // On frames 6 and up the frame-11 overlay is drawn at the unit; on frames 3..5 two
              // copies of the frame-10 image are drawn 24 pixels either side of it.
              drawRepeatedImage(g, units[index].x, units[index].y, frameImages[11], getActorAttack(index), 57, 33, 38, 16);
            } else if (actionCode >= 3) {
              drawFullImage(g, units[index].x - 24, units[index].y + 5 - 52, frameImages[10]);
              drawRepeatedImage(g, units[index].x + 24, units[index].y + 5 - 52, frameImages[10], 1, 24, 53, 0, 0);
            }
        }

        updateUnitZone(index);

        // Unit 0 standing on its ground in a slot holding item 27 triggers state 38, an
        // adjustActorHealth of -15, and clears the item, so it fires only once.
        if (index == 0 && units[0].y == units[0].groundY && itemCounts[units[index].slot] == 27) {
          setUnitState(index, 38, 1);
          adjustActorHealth(index, -15);
          itemCounts[units[index].slot] = 0;
        }

        //Keep the unit on the ground
        if (animFrames[units[index].slot] >= 40 && animFrames[units[index].slot] < 50) {
          if (units[index].y > units[index].groundY - 15) {
            units[index].y = units[index].groundY - 15;
          }

        } else if (units[index].y > units[index].groundY) {
          // Sprite type 43 may fall below its ground, since state 43 moves it down to floor 0.
          if (units[index].spriteType != 43) {
            units[index].y = units[index].groundY;
          }
        } else if (getActorHealth(index) == 1 || getActorHealth(index) == 2
            || getActorHealth(index) == 0 || getActorHealth(index) == 24 || getActorHealth(index) == 26) {
          units[index].y = units[index].groundY;
        }

        // The sprite type and frame number give the frame id, which indexes RGB, the body images
        // and codeLengths and codeWidths together.
        baseY2 = getTableValue2(units[index].spriteType, actionCode);

        //values above 90 stand for negative offsets
        tile = unpackField(RGB[baseY2], 0);
        // Example: a packed value of 95 becomes -5, and 12 stays 12.
        if (tile > 90) {
          tile = tile - 100;
        }

        hitRadius = unpackField(RGB[baseY2], 1);
        if (hitRadius > 90) {
          hitRadius = hitRadius - 100;
        }

        cellSize = unpackField(RGB[baseY2], 2);

        // The bonus arrow is shown only for unit 0 while bonusTimer runs, outside screenModes 16
        // and 17, and not on frame ids 53, 54 and 109 to 111.
        if (screenMode != 16 && screenMode != 17 && bonusTimer > 0 && index == 0 && baseY2 != 53 && baseY2 != 54
            &&
            baseY2 != 109 && baseY2 != 110
            && baseY2 != 111) {
          if (blinkPhase2 == 0) {
            blinkPhase2 = 1;
          } else blinkPhase2 = 0;

          // Example: x 100, tile 4 facing right gives 100 - 4 + 6 - 6 = 96; facing left gives 100
          // + 4 - 6 - 6 = 92.
          int arrowX = units[index].x - tile * columnSpacing + 6 * columnSpacing - 6;
          int arrowY = units[index].y - hitRadius - 16;

          g.setClip(arrowX, arrowY, 13, 14);  //arrow
          // Draw anchor 20 is TOP|LEFT; shifting the sheet by the source offset under a 13 by 14
          // clip shows one cell, and blinkPhase2 moves it 13 pixels along.
          g.drawImage(imgBonusArrow, arrowX - 139 - blinkPhase2 * 13, arrowY - 67, 20);
          g.setClip(0, 0, screenWidth, screenHeight);
        }

        drawRepeatedImage(g, units[index].x, units[index].y, enemyImages[baseY2], getActorAttack(index), enemyImages[baseY2].getWidth(), enemyImages[baseY2].getHeight(), codeLengths[baseY2], codeWidths[baseY2]);

        // Overlays are placed at the unit minus the signed tile and hitRadius offsets; the offset
        // in x is mirrored by columnSpacing.
        if (index > 0) {
          drawX = units[index].x - tile * columnSpacing;
          drawY = units[index].y - hitRadius;

          if (units[index].level == 10) {
            drawRepeatedImage(g, drawX, drawY, attackImages[cellSize], getActorAttack(index), 12, 12, 0, 0);
          } else {
            // projectileImages holds four images per unit kind, each with seven 11-pixel cells;
            // for example, cellSize 9 with kind 2 picks image 1 + 4 = 5 at source x 22.
            drawRepeatedImageCentered(g, drawX, drawY,
                projectileImages[cellSize / 7 + (units[index].kind - 1) * 4], getActorAttack(index), 12, 12, (cellSize % 7) * 11, 0);
          }
          g.setClip(0, 0, screenWidth, screenHeight);

        } else if (bonusFlag == 1 && cellSize != 28) {
          if (cellSize == 29) {
            drawY = drawX = 9;
          } else {
            drawY = drawX = 12;
          }

          drawRepeatedImage(g, units[index].x - tile * columnSpacing, units[index].y - hitRadius, attackImages[cellSize], getActorAttack(index), drawX, drawY, 0, 0);
        } else {
          if (cellSize == 28) {
            drawX = 18;
            drawY = 14;
          } else {
            drawY = drawX = 12;
          }
          drawRepeatedImage(g, units[index].x - tile * columnSpacing, units[index].y - hitRadius, attackImages[cellSize], getActorAttack(index), drawX, drawY, 0, 0);
        }

        // This switch draws extra effects for some states and also applies some hits, since a few
        // frames change the countdown of unit 0 or spawn projectiles.
        switch (getActorHealth(index)) {
          case 11:
            drawEffect(g, 2, 2, 3, 11, 0);
            break;
          case 12:
            if (actionCode == 3) {
              // On frame 3 unit 0 loses 130 countdown, and a projectile is spawned 2 pixels ahead;
              // its last argument is 1 only when randomBetween returns 1.
              units[0].countdown -= 130;
              playSound(13);

              if (randomBetween(0, 3) == 1) {
                spawnProjectile(index, units[index].x + columnSpacing * 2, units[index].y - 5, 1, 8, 200, 1, 1);
              } else {
                spawnProjectile(index, units[index].x + columnSpacing * 2, units[index].y - 5, 1, 8, 200, 1, 0);
              }
            }
            break;
          case 13:
            drawEffect(g, 3, 4, 3, 33, 3);
            break;
          case 14:
          case 31:
          case 32:
          case 33:
          case 50:
            if (actionCode == 1 || actionCode == 1) {
              drawX = units[index].x - 6;
              drawY = units[index].y - 20 - 6;

              g.setClip(drawX, drawY, 24, 24);
              g.drawImage(imgBonusArrow, drawX - 139, drawY - 12, 20);
              g.setClip(0, 0, screenWidth, screenHeight);
            }
            break;
          case 20:
            // Frames 6..9 draw a beam of 40 segments, 6 pixels apart, starting 28 pixels ahead (x
            // + 28 to x + 262 facing right); only frame 6 sets the countdown of unit 0 to 250 and
            // calls configureAttack.
            if (actionCode >= 6 && actionCode <= 9) {
              if (actionCode == 6) {
                units[0].countdown = 250;
                configureAttack(index);
              }

              for (col = 0; col < 40; col++) {
                drawRepeatedImageCentered(g, units[index].x + 28 * columnSpacing + col * 6 * columnSpacing,
                    units[index].y - 10 - 5, imgBonusArrow, getActorAttack(index), 6, 10, 164, 25);
              }
              drawRepeatedImageCentered(g, units[index].x + 11 * columnSpacing, units[index].y - 10 - 8, imgBonusArrow, getActorAttack(index), 19, 16, 139, 43);
            }
            break;
          case 23:
            drawEffect(g, 3, 3, 12, 27, 1);
            break;
          case 34:
            if (actionCode == 2) {
              spawnProjectile(index, units[index].x - 6 * columnSpacing, units[index].y - 13, 4, 10, 200, 1, 1);
            }
            // Clearing tickStep on every frame of state 34 keeps that counter at zero for the
            // whole state.
            units[index].tickStep = 0;
            break;
          case 39:
            drawEffect(g, 2, 3, -12, 28, 2);
            break;
          case 40:
            drawEffect(g, 3, 3, 10, 30, 6);
            drawEffect(g, 4, 4, -10, 35, 5);
            break;
          case 41:
            drawEffect(g, 4, 5, 3, 29, 7);
            break;
          case 42: {
            // Draws a 10 by 3 piece behind the unit, then a 3 by 3 piece whose position follows
            // the frame.
            drawX = units[index].x - 13 * columnSpacing - 10 + 4;
            drawY = units[index].y - 12;

            g.setClip(drawX, drawY, 10, 3);
            g.drawImage(imgBonusArrow, drawX - 139, drawY - 37, 20);

            //x offsets for frames 1-6, then y offsets
            byte movement[] = {8, 16, 8, -2, 8, 16, -4, 0, 4, 0, -4, 0};
            // Frames 1..6 index the first six entries for x and the next six for y, halved; for
            // example, frame 2 adds 8 to x and 0 to y, and frame 4 adds -1 and 0.
            drawX = drawX + movement[actionCode - 1] / 2;
            drawY = drawY + movement[actionCode + 6 - 1] / 2;

            g.setClip(drawX, drawY, 3, 3);
            g.drawImage(imgBonusArrow, drawX - 15, drawY - 73, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
            break;
          }
          case 46:
            if (actionCode == 1) {
              playSound(11);
            }
            if (actionCode == 3) {
              configureAttack(index);
            }
            break;
          case 47:
            drawEffect(g, 2, 5, 2, 12, 4);
            break;
          case 48:
            if (actionCode == 4) {
              // Frame 4 takes 500 from the countdown of unit 0.
              units[0].countdown -= 500;
            }
            break;
        }

        //attack frames
        switch (getActorHealth(index)) {
          case 3:
            if (actionCode == 1) {
              configureAttack(index);
            }
            break;
          case 4:
          case 5:
          case 7:
          case 10:
          case 11:
          case 21:
          case 22:
          case 25:
          case 27:
          case 39:
          case 45:
            if (actionCode == 2) {
              configureAttack(index);
            }
            break;
          case 8:
          case 13:
          case 23:
          case 28:
          case 41:
            if (actionCode == 3) {
              configureAttack(index);
            }
            break;
          case 16:
            if (actionCode == 2 || actionCode == 3) {
              configureAttack(index);
            }
            break;
          case 29:
            if (actionCode == 1 || actionCode == 3 || actionCode == 5 || actionCode == 7) {
              configureAttack(index);
            }
            break;
          case 30:
          case 49:
            if (actionCode == 3 || actionCode == 4 || actionCode == 5) {
              configureAttack(index);
            }
            break;
          case 40:
            if (actionCode == 3 || actionCode == 4) {
              configureAttack(index);
            }
            break;
          case 47:
            if (actionCode >= 2 && actionCode <= 5) {
              configureAttack(index);
            }
            break;
          case 48:
            if (actionCode >= 3 && actionCode < 14) {
              configureAttack(index);
            }
            break;
        }

        //end of the animation
        if (units[index].stepCount == units[index].tick++) {
          switch (getActorHealth(index)) {
            case 0:
            case 9:
            case 24:
            case 26:
            case 36:
            case 37:
              units[index].tick = 1;
              break;
            case 1:
            case 2:
              // States 1 and 2 loop while cycleFlag is 1; otherwise the unit goes back to its
              // resting state through resetUnitState.
              if (cycleFlag == 1) {
                units[index].tick = 1;
              } else {
                resetUnitState(index);
              }
              break;
            case 10:
            case 11:
            case 21:
              setUnitState(index, 9, 1);
              break;
            case 14:
            case 33:
            case 50:
              // States 14, 33 and 50 go to state 15 while cooldown remains, and otherwise to state
              // 42.
              if (units[index].cooldown > 0) {
                setUnitState(index, 15, 1);
              } else {
                setUnitState(index, 42, 1);
              }
              break;
            case 15:
              units[index].tick = 1;
              // State 15 repeats eight times before it falls back to state 0 with argument 0.
              units[index].disruptCount++;

              if (units[index].disruptCount == 8) {
                units[index].disruptCount = 0;
                setUnitState(index, 0, 0);
              }
              break;
            case 18:
              // State 18 moves the unit to the upper floor (floor 11, ground 60 above baseY) and
              // decreases activeCount; state 43 does the reverse, so the two must stay paired.
              units[index].floor = 11;
              units[index].groundY = baseY - 60;

              updateUnitZone(index);
              activeCount--;
              resetUnitState(index);
              break;
            case 42:
              // timer2 counts the times the unit may pass through state 42; while it is above zero
              // the unit goes on to state 46 with its cooldown refilled.
              if (units[index].timer2 > 0) {
                units[index].timer2--;
              }

              if (units[index].timer2 == 0) {

                if (index == 0) {
                  // When unit 0 runs out while bannerValue is set, the session ends: a new best
                  // coin total is saved, screen 13 is shown, and the method returns, skipping the
                  // remaining units, the bullets and the timers.
                  if (bannerValue > 0) {
                    bannerValue = 0;
                    shake = 0;
                    if (coinsEarned > bestCoins) {
                      saveProgress();
                      for (index = 0; index < 31; index++) ;
                      bestCoins = coinsEarned;
                      saveScores();
                    }

                    showScreen(backGraphics, 13);

                    return;
                  } else {
                    setUnitState(0, 37, 1);
                    cursorIndex = 0;
                    stateStep = 11;
                  }

                } else {
                  // Other units die here, and while bannerValue is set they add their level to
                  // coinsEarned.
                  units[index].alive = 0;
                  resetUnitState(index);

                  if (bannerValue > 0) {
                    coinsEarned = coinsEarned + units[index].level;
                  }

                }

              } else {
                setUnitState(index, 46, 1);
                units[index].cooldown = units[index].cooldownMax;
                units[index].countdown = 500;
                // A unit that survives state 42 also clears the power and combo of unit 0 and ends
                // bonusFlag.
                units[0].power = 0;
                units[0].combo = 0;
                bonusFlag = 0;
              }

              if (index > 0) {
                // Every unit other than 0 that ends state 42 rewards unit 0: for example, level 3
                // gives 3 * 10 + 30 = 60 mana and 3 * 3 + 5 = 14 gauge.
                adjustActorMana(0, units[index].level * 10 + 30);
                if (units[0].level < 9) adjustActorGauge(0, units[index].level * 3 + 5);

                //random item drop
                if (units[index].category == 10 && itemCounts[units[index].slot] == 0
                    && animFrames[units[index].slot] == 0 && randomBetween(0, 10) < 6) {
                  baseY2 = randomBetween(0, 100);

                  // The roll is split into bands by thresholds; for example, a roll of 40 gives
                  // item 33, and a roll of 97 gives item 35.
                  if (baseY2 < 30) digitaAbajoCambiarRamosrnd = 31;
                  else if (baseY2 < 50) digitaAbajoCambiarRamosrnd = 33;
                  else if (baseY2 < 65) digitaAbajoCambiarRamosrnd = 43;
                  else if (baseY2 < 75) digitaAbajoCambiarRamosrnd = 32;
                  else if (baseY2 < 95) digitaAbajoCambiarRamosrnd = 34;
                  else digitaAbajoCambiarRamosrnd = 35;

                  // In screenMode 10 only rolls below 75 store an item, which excludes items 34
                  // and 35; elsewhere slot 22 never receives a drop.
                  if (screenMode == 10) {
                    if (baseY2 < 75) itemCounts[units[index].slot] = digitaAbajoCambiarRamosrnd;
                  } else if (units[index].slot < 22) {
                    itemCounts[units[index].slot] = digitaAbajoCambiarRamosrnd;
                  }
                }
              }
              break;
            case 43:
              units[index].floor = 0;
              units[index].groundY = baseY;
              updateUnitZone(index);
              activeCount++;
              resetUnitState(index);
              break;
            case 44: //item pickup
              // The item code stored in the slot of the unit decides the pickup; most branches
              // play a sound, apply the item and return the unit to rest.
              switch (itemCounts[units[index].slot]) {
                case 21:
                  playSound(10);
                  setUnitTarget(index, 25, 24, 4);
                  break;
                case 22:
                  playSound(10);
                  setUnitTarget(index, 45, 24, 5);
                  break;
                case 23:
                  playSound(10);
                  setUnitTarget(index, 34, 24, 1);
                  break;
                case 24:
                  playSound(10);
                  setUnitTarget(index, 27, 26, 3);
                  break;
                case 25:
                  playSound(7);
                  resetUnitState(index);
                  bonusTimer = 300;
                  break;
                case 26:
                  resetUnitState(index);
                  break;
                case 27:
                  break;
                case 28:
                  if (animFrame == 0) {
                    animFrame = 1;
                  } else {
                    animFrame = 0;
                  }

                  resetUnitState(index);
                  break;
                case 31:
                  playSound(9);
                  adjustActorMana(index, 130);
                  resetUnitState(index);
                  break;
                case 32:
                  playSound(9);
                  adjustActorHealth(index, 280);
                  resetUnitState(index);
                  break;
                case 33:
                  playSound(9);
                  adjustActorHealth(index, 100);
                  resetUnitState(index);
                  break;
                case 34:
                  playSound(10);
                  addScore(10);
                  effectSlots[0][0] = 4;
                  effectSlots[0][1] = units[index].slot;
                  effectSlots[0][2] = units[index].groundY - 10;
                  // Slots 11 and above fold back by 11, so slot 15 gives 4; the effect record then
                  // holds that folded value and a y 10 above ground.
                  if (effectSlots[0][1] > 10) {
                    effectSlots[0][1] = effectSlots[0][1] - 11;
                  }
                  resetUnitState(index);
                  break;
                case 35:
                  playSound(10);
                  addScore(50);
                  effectSlots[1][0] = 4;
                  effectSlots[1][1] = units[index].slot;
                  effectSlots[1][2] = units[index].groundY - 10;
                  if (effectSlots[1][1] > 10) {
                    effectSlots[1][1] = effectSlots[1][1] - 11;
                  }
                  resetUnitState(index);
                  break;
                case 36:
                  playSound(10);
                  resetUnitState(index);
                  effectSlots[2][0] = 4;
                  effectSlots[2][1] = units[index].slot;
                  effectSlots[2][2] = units[index].groundY - 10;
                  if (effectSlots[2][1] > 10) {
                    effectSlots[2][1] = effectSlots[2][1] - 11;
                  }
                  break;
                case 37:
                  units[index].cooldown = units[index].cooldownMax;
                  units[index].countdown = 1000;
                  playSound(9);
                  resetUnitState(index);
                  break;
                case 38:
                  playSound(15);
                  // Items 38 to 41 each pick an attackMode, move stateStep to 5 and count one more
                  // bonus.
                  attackMode = 2;
                  stateStep = 5;
                  bonusCount = bonusCount + 1;
                  resetUnitState(index);
                  break;
                case 39:
                  playSound(15);
                  attackMode = 0;
                  stateStep = 5;
                  bonusCount = bonusCount + 1;
                  resetUnitState(index);
                  break;
                case 40:
                  playSound(15);
                  attackMode = 4;
                  stateStep = 5;
                  bonusCount = bonusCount + 1;
                  resetUnitState(index);
                  break;
                case 41:
                  playSound(15);
                  attackMode = 6;
                  stateStep = 5;
                  bonusCount = bonusCount + 1;
                  resetUnitState(index);
                  break;
                case 42:
                  playSound(15);
                  {
                    // While bannerValue is set, item 42 gives 20 coins and counts a pickup;
                    // otherwise it acts like items 38 to 41 with attackMode 8.
                    if (bannerValue > 0) {
                      coinsEarned += 20;
                      playSound(10);
                      resetUnitState(index);
                      bonusPickups++;
                    } else {
                      attackMode = 8;
                      stateStep = 5;
                      bonusCount = bonusCount + 1;
                      resetUnitState(index);
                    }
                  }
                  break;
                case 43:
                  playSound(9);
                  adjustActorHealth(index, 180);
                  resetUnitState(index);
                  break;
                default:
                  resetUnitState(index);
                  break;
              }
              // Item 28 is kept in its slot after pickup, so it can toggle animFrame again; every
              // other code is cleared.
              if (itemCounts[units[index].slot] != 28) {
                itemCounts[units[index].slot] = 0;
              }

              break;
            case 51:
              resetUnitState(index);
              // Unit 0 on floor 11 with exitFlags[2] set gives actionState 2, and on floor 0 with
              // exitFlags[3] set gives actionState 1.
              if (units[0].floor == 11 && exitFlags[2] != 0)
                actionState = 2;
              if (units[0].floor == 0 && exitFlags[3] != 0) actionState = 1;
              animTick2 = 2;
              break;
            case 52:
              resetUnitState(index);
              break;
            default:
              resetUnitState(index);
          }
        }
      }
    }

    //Animation of bullets
    for (index = 0; index < 5; index++) {
      if (bullets[index].alive != 0) {
        // A bullet with frameIndex 1 moves left by its speed and any other moves right; frameIndex
        // is also passed as its flip when it is drawn.
        if (bullets[index].frameIndex == 1) {
          bullets[index].posX -= bullets[index].speed;
        } else {
          bullets[index].posX += bullets[index].speed;
        }

        // A bullet is removed once posX passes either screen edge.
        if (bullets[index].posX > screenWidth || bullets[index].posX < 0) {
          bullets[index].alive = 0;
        } else {
          if (bullets[index].kind != 34 && bullets[index].kind == 12) {
            drawRepeatedImage(g, bullets[index].posX, bullets[index].posY, frameImages[8 + bullets[index].variant], bullets[index].frameIndex, 24, 16, 0, 15);
          }
          // frameCount wraps to 0 when it reaches frameTotal, so it cycles through
          // 0..frameTotal-1.
          bullets[index].frameCount++;
          if (bullets[index].frameCount == bullets[index].frameTotal) {
            bullets[index].frameCount = 0;
          }

          performSpecialAttack(index);

        }
      }
    }

    //Decrement timers
    if (effectTimers[1] > 0) {
      effectTimers[1]--;
    }
    if (effectTimers[0] > 0) {
      effectTimers[0]--;
    }
    if (effectTimers[4] > 0) {
      effectTimers[4]--;
    }
    if (effectTimers[6] > 0) {
      effectTimers[6]--;
    }

    if (effectTimers[4] == 0) {
      effectTimers[5] = 0;
    }
    if (effectTimers[6] == 0) {
      effectTimers[7] = 0;
    }

    // Power is capped at 1000; reaching the cap starts the bonus and places effect record 3 over
    // unit 0.
    if (units[0].power >= 1000) {
      units[0].power = 1000;
      effectSlots[3][0] = 5;
      effectSlots[3][1] = units[0].x - 11;
      effectSlots[3][2] = units[0].groundY - 45;

      bonusFlag = 1;
    }
    //level up
    if (units[0].level < 9) {
      // combo is counted in tenths against CSP5_Traffic at index level - 1, so the level must be
      // at least 1 here. Level stops at 9 because the check needs a level below 9.
      if (units[0].combo / 10 >= CSP5_Traffic[units[0].level - 1]) {

        effectSlots[4][0] = 8;
        effectSlots[4][1] = units[0].x - 15;
        effectSlots[4][2] = units[0].groundY - 45;
        units[0].combo = 0;
        units[0].level++;
        units[0].cooldown = units[0].cooldownMax;
        units[0].countdown = 1000;
        score = score + 100;
        playSound(7);
      }
    }

    if (bonusFlag == 1) {
      if (screenMode != 16 && screenMode != 17 && screenMode != 18 && screenMode != 19) {

        // While the bonus runs outside screenModes 16..19, power drains by 3 per frame; from 1000
        // it reaches -2 on frame 334, and the bonus then stops.
        units[0].power -= 3;

        if (units[0].power <= 0) {
          bonusFlag = 0;
          units[0].power = 0;
        }
      }
    }
    if (bonusTimer > 0) {
      bonusTimer--;
    }

    g.translate(0, 9);

  }

}
