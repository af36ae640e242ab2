/*
 * Screen draws parts of the scene and decides what appears in grid columns: finds marker tiles in
 * level rows, rolls item codes per slot, and spawns units with a level and value. Its methods
 * share static fields as scratch, so call order matters. drawHud2 sets baseY2 and drawDecor reads
 * it, but spawnUnit later overwrites baseY2 with a random roll. spawnUnit also reads index and col
 * as the caller's current column and row.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screen extends Canvas implements Runnable, CanvasConstants, GameApi, GameConstants {

  public static byte keyLeft, keyRight, fadeMode;

  // ----- Core engine state -----
  private static final int MAX_ITEMS = 23; // item table length

  public static int menuRow = 0;
  public static int stage = 0;
  public static int lastScreen = 0;
  public static int animFrame2 = 0;
  public static int baseY = 0;
  /**
   * Item code per slot; 0 means empty, and spawnUnit only rolls a new item into a slot that is
   * still 0.
   */
  public static int[] itemCounts = new int[MAX_ITEMS];
  public static int columns = 0;
  public static int gridSize = 0;
  public static int gridOffset = 0;
  public static int gameState = 0;
  public static int firstMarkRow;
  public static int altSlotIndex;
  public static int helpMode;
  public static int bonusKind;
  public static int animFrame3 = 0;
  public static int cleared = 0;

  
  public Image[] sprites;
  /**
   * Entry 0 supplies the reference level and x position used when spawning others.
   */
  public static Actor[] units;
  public static int bonusIndex;
  /**
   * tile, col, index, baseY2, hitRadius, damage and cellSize are reused by several methods for
   * unrelated temporary values, so no value survives a call to another method here.
   */
  public static int tile;
  public static int baseY2;
  public static int centerX;
  public static int lane;
  public static int hitRadius;
  public static int col;
  public static int screenHeight;
  public static int column;
  public static int damage;
  public static int cameraX;
  public static int extraHeight;
  public static int cellSize;
  public static int index;
  public static int screenWidth;
  public static int layoutOffsetX;
  public static int bannerValue = 0;

  private void drawDecor(Graphics g) {
    // Both results are overwritten later, for example by spawnUnit; with screenHeight 208 and
    // extraHeight 0, damage is 20 / 2 = 10.
    cellSize = screenWidth / 13;
    damage = ((screenHeight + extraHeight) / 10) / 2;

    if (randomBetween(0, 4) < 3) {
      // x is a random multiple of 25 and y lies 20 plus a multiple of 25 below baseY2 +
      // extraHeight, so baseY2 must already hold drawHud2's value.
      drawOffsetImage(
          g,
          randomBetween(0, screenWidth / 50) * 25,
          baseY2 + extraHeight + 20 + (randomBetween(0, 3) * 25),
          this.sprites[43],
          43);
    }
  }

 // Looks up the columns holding marker tile 10 in the current level's row(s).
 private void findMarkers() {
    // Both stay 0 when no marker is found; a later match in the loop overwrites an earlier one.
    altSlotIndex = 0;
    firstMarkRow = 0;

    if (gameState == 2) {
      for (index = 0; index < columns; index++) {
        for (col = 0; col < 2; col++) {
          // Each animFrame2 step (1-based) is a 22-byte record of two 11-byte rows; animFrame2 3,
          // col 1, index 4 reads offset 44 + 11 + 4 = 59.
          tile = readByte(GameApi.levelData[stage - 1], (animFrame2 - 1) * 22 + col * 11 + index);
          switch (tile) {
            case 10:
              if (col == 0) firstMarkRow = index;
              else altSlotIndex = index;
              break;
          }
        }
      }
      return;
    }

    // Stages 2 and 3 start further into their data; stage 2 with animFrame2 1 reads row 13, at
    // byte offset 132.
    if (stage == 3) column = animFrame2 + 7;
    else if (stage == 2) column = animFrame2 + 12;
    else column = animFrame2;

    for (index = 0; index < columns; index++) {
      tile = readByte(GameApi.levelData[stage - 1], (column - 1) * 11 + index);
      switch (tile) {
        case 10:
          firstMarkRow = index;
          break;
      }
    }
  }

  private void drawHud2(Graphics g) {
    // With screenHeight 208 and extraHeight 0 this is 172, the ground line that the rows below are
    // placed against.
    baseY2 = screenHeight - 36 + extraHeight;

    fillScreen(g, 192, 224, 255);

    drawSpriteRow(g, 0, 0, 8, 146);
    drawOffsetImage(g, 40, 30, this.sprites[43], 43);

    drawSpriteRow(g, 0, baseY2 + 18, 24, 33);
    drawSpriteRow(g, 0, baseY2, 24, 33);

    // One extra 12-pixel tile covers the partial tile at the right edge; a width of 176 draws 15
    // tiles.
    for (index = 0; index < (screenWidth / 12) + 1; index++) {
      drawOffsetImage(g, 22 + ((index) * 12) - layoutOffsetX, baseY2, this.sprites[140], 140);
    }

    // The same 72-pixel pattern is repeated four times, shifted left by layoutOffsetX.
    for (index = 0; index < 4; index++) {
      drawOffsetImage(g, 22 + (72 * index) - layoutOffsetX, baseY2 - 15, this.sprites[121], 121);
      drawOffsetImage(g, 34 + (72 * index) - layoutOffsetX, baseY2 - 15, this.sprites[121], 121);
      drawOffsetImage(g, 47 + (72 * index) - layoutOffsetX, baseY2 - 15, this.sprites[141], 141);
      drawOffsetImage(g, 70 + (72 * index) - layoutOffsetX, baseY2 - 15, this.sprites[141], 141);
    }

    drawOffsetImage(g, centerX + 50, baseY2 - 3, this.sprites[143], 143);

    g.setClip(0, 0, screenWidth, screenHeight);

    g.setColor(0);
    // Draws a black 10-pixel strip along the bottom edge after the clip is reset to the full
    // screen.
    g.fillRect(0, screenHeight - 10, screenWidth, 10);
  }

  private void spawnUnit(int slot, int variant) {
    // No rolls happen on screens 17, 18 and 19, or on screen 16 unless cleared is 1.
    if (lastScreen == 18) {
      return;
    }
    if (lastScreen == 19) {
      return;
    }
    if (lastScreen == 17) {
      return;
    }
    if ((lastScreen == 16) && (cleared != 1)) {
      return;
    }
    if (itemCounts[slot] == 0) {
      // hitRadius is used as a roll here: below 5 gives item 42 only when bannerValue is positive;
      // 5 to 8 picks a weighted item; anything else leaves the slot empty.
      hitRadius = randomBetween(0, 200);

      if (hitRadius < 9) {
        if (hitRadius < 5) {
          if (bannerValue > 0) {
            itemCounts[slot] = 42;
          }
        } else {
          baseY2 = randomBetween(0, 100);

          // Cumulative percent bands; a roll of 40 falls in the 38–54 band and gives item 43.
          if (baseY2 < 15) {
            tile = 25;
          } else if (baseY2 < 38) {
            tile = 33;
          } else if (baseY2 < 55) {
            tile = 43;
          } else if (baseY2 < 68) {
            tile = 32;
          } else if (baseY2 < 86) {
            tile = 31;
          } else if (baseY2 < 94) {
            tile = 37;
          } else if (baseY2 < 98) {
            tile = 34;
          } else {
            tile = 35;
          }

          itemCounts[slot] = tile;
        }
      } else {
        itemCounts[slot] = 0;
      }

      // Fixed placements in slot 5 replace whatever the random roll chose.
      if ((slot == 5) && (animFrame3 == 1) && (bonusKind == 0) && (stage == 3) && (animFrame2 == 9)) {
        itemCounts[slot] = 39;
      }
      if ((slot == 5) && (animFrame3 == 1) && (bonusKind == 1) && (stage == 2) && (animFrame2 == 15)) {
        itemCounts[slot] = 38;
      }
      if ((slot == 5) && (animFrame3 == 1) && (bonusKind == 2) && (stage == 1) && (animFrame2 == 7)) {
        itemCounts[slot] = 40;
      }
      if ((slot == 5) && (animFrame3 == 1) && (bonusKind == 3) && (stage == 2) && (animFrame2 == 27)) {
        itemCounts[slot] = 41;
      }
      if ((slot == 5) && (animFrame3 == 1) && (bonusKind == 4) && (stage == 7) && (animFrame2 == 4)) {
        itemCounts[slot] = 42;
      }
    }

    // menuRow is the next units slot and grows with every spawn; at 5 no more units are made.
    if (menuRow == 5) {
      return;
    }

    // The first and last columns never get a unit.
    if ((index == 0) || (index == columns - 1)) {
      return;
    }

    // damage here is the percent chance to skip the spawn; a matching helpMode lowers it by 5 for
    // that stage.
    switch (stage) {
      case 1:
        damage = 75;
        if (helpMode == 4) {
          damage = damage - 5;
        }
        break;

      case 2:
        damage = 85;
        if ((helpMode == 2) || (helpMode == 6)) {
          damage = damage - 5;
        }
        break;

      case 3:
        damage = 90;
        if (helpMode == 1) {
          damage = damage - 5;
        }
        break;

      case 4:
        damage = 80;
        break;

      case 5:
        damage = 65;
        if (helpMode == 7) {
          damage = damage - 5;
        }
        break;

      case 6:
        damage = 70;
        if (helpMode == 5) {
          damage = damage - 5;
        }
        break;

      case 7:
        damage = 80;
        if (helpMode == 3) {
          damage = damage - 5;
        }
        break;

      default:
        break;
    }

    // Column 6 after clearing always spawns.
    if ((cleared == 1) && (index == 6)) {
      damage = 0;
    }

    // With stage 1 and damage 75, a roll of 80 continues and a roll of 40 returns.
    if (randomBetween(0, 100) < damage) {
      return;
    }

    baseY2 = randomBetween(0, 100);

    // Level spread relative to units[0]: below 65 same level, below 90 one higher, otherwise two
    // higher.
    if (baseY2 < 65) {
      hitRadius = units[0].level;
    } else if (baseY2 < 90) {
      hitRadius = units[0].level + 1;
    } else {
      hitRadius = units[0].level + 2;
    }

    if ((units[0].level > 1) && (baseY2 > 55) && (baseY2 < 70)) {
      hitRadius = randomBetween(0, units[0].level) + 1;
    }

    // Levels above 9 are pulled back to 7 plus a random 0-to-3 offset.
    if (hitRadius > 9) {
      hitRadius = randomBetween(0, 3) + 7;
    }

    if ((cleared == 1) && (index == 6)) {
      switch (helpMode) {
        case 2:
          hitRadius = 8;
          break;
        case 3:
          hitRadius = 8;
          break;
        case 4:
          hitRadius = 9;
          break;
        case 5:
          hitRadius = 9;
          break;
        case 6:
          hitRadius = 9;
          break;
        case 7:
          hitRadius = 10;
          break;
      }
    }

    // Tier from level: 1–4 give 1, 5–7 give 2, 8 and up give 3.
    if (hitRadius < 5) {
      cameraX = 1;
    } else if (hitRadius < 8) {
      cameraX = 2;
    } else {
      cameraX = 3;
    }

    units[menuRow].offsetY = baseY - col * 60;

    // 0 when units[0] stands right of this column's centre, 1 otherwise.
    if (units[0].x > (gridOffset + index * gridSize) + 7) {
      cellSize = 0;
    } else {
      cellSize = 1;
    }

    if ((cleared == 1) && (index == 6)) {
      // The cleared column-6 unit is worth three times the normal value.
      bonusIndex = getCwValue(0, hitRadius - 1) * 10 * 3;
    } else {
      bonusIndex = getCwValue(0, hitRadius - 1) * 10;
    }

    initUnit(menuRow++, 1, (gridOffset + index * gridSize) + 7, lane, cellSize, bonusIndex, cameraX, hitRadius, variant);
  }
}
