/*
 * Turns raw key presses into changes of game state for a MIDP Canvas. The only method, keyPressed,
 * picks a handler by the screen id in index, then by the sub-state in stateStep, and for dialogs
 * and shops by menuRow. It edits the shared static fields that hold cursors, timers, item counts
 * and player actors, and calls showScreen to move between screens. During play it also keeps a
 * rolling history of number-key digits in comboCode, which lets some directional and attack
 * presses pick special moves. The numeric key codes 48 to 57 are the standard Canvas KEY_NUM0 to
 * KEY_NUM9 values. Each configurable key field is accepted alongside its keypad digit.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The Canvas also implements Runnable and three table interfaces. thresholdValues, used as item
 * prices in the shop, is not declared here and comes from those interfaces.
 */
public final class Screen
   extends Canvas
   implements Runnable, CodeTables, GameRenderer, GlyphTables
{
   /**
    * Key code treated as "up" in every menu and in play, always checked together with 50
    * (KEY_NUM2). Being a byte, it only holds codes from -128 to 127.
    */
   public static byte mode;

   /**
    * Key code treated as "left", checked together with 52 (KEY_NUM4). It also steps the shop grid
    * and the stage selector backwards.
    */
   public static byte keyLeft;

   /**
    * Key code treated as "right", checked together with 54 (KEY_NUM6).
    */
   public static byte keyRight;

   /**
    * Key code treated as "down", checked together with 56 (KEY_NUM8), despite the name.
    */
   public static byte fadeMode;

   /**
    * Second select key. During play only this key and 53 reach the attack branch. keyFire instead
    * opens the pause menu.
    */
   public static byte keyFireAlt;

   /**
    * Main select key in menus. During play it records a 53 digit in comboCode and then opens the
    * pause menu (stateStep 7).
    */
   public static byte keyFire;

   /**
    * Back key. Most screens also accept key code -11 for the same action.
    */
   public static byte keyBack;

   public static int loopCounter;

   public static int tile;

   public static int hitRadius;

   public static int column;

   public static int cellIndex;

   public static int bonusIndex;

   public static int baseY2;

   public static int cameraX;

   public static int cameraY;

   public static int bonusFlag;

   public static int animFrame3;

   /**
    * Screen id that keyPressed switches on. Values handled are 1 to 9, 11 to 19, 22, 23, 77, 88
    * and 100. Other values ignore all keys.
    */
   public static int index = 0;

   /**
    * Screen that the help (5) and options (6) screens return to when back is pressed.
    */
   public static int lastScreen = 0;

   /**
    * Sub-state inside screens 2, 3 and 22. On the title it is 0 to 2. In play, 3 means active
    * play, 4 the item grid, 5 a banner, 6 an info page, 7 the pause menu, 8 options, 9 help, 10 a
    * confirm prompt, 11 the retry prompt and 20 the in-game menu.
    */
   public static int stateStep = 0;

   public static int centerX;

   /**
    * Step counter for dialog, shop and prompt screens. Its meaning depends on index, for example 4
    * and 5 are the browsing and confirm steps of the shop on screen 18.
    */
   public static int menuRow = 0;

   /**
    * Selected cell, 0 to 5, of the six-item grids. It is wrapped by one step horizontally and by
    * three steps vertically.
    */
   public static int animTick = 0;

   /**
    * Highlighted entry of whichever list menu is open. Up and down wrap it at each menu's own
    * size.
    */
   public static int cursorIndex = 0;

   public static int cursorAux = 0;

   /**
    * Combo bookkeeping used only during play. Slots 0 and 1 arm a second-press window for right
    * and left, and slots 3 and 2 record that a second press came. Slot 5 walks the punch chain 0
    * to 3 and slot 7 walks the kick chain 0 to 2. Slots 4 and 6 are set to 6 and 7 after each
    * punch or kick.
    */
   public static int[] effectTimers = new int[8];

   public static int stage = 0;

   public static int subStage = 0;

   public static int baseY = 0;

   public static int surfaceFlag = 0;

   /**
    * Indexed by units[0].tileIndex. A value of 50 under the player lets the up key pick state 18
    * instead of state 6.
    */
   public static int[] tileKinds = new int[23];

   /**
    * Width used to snap the player's x to a grid cell. It must be non-zero whenever that snap
    * runs, or the integer division throws.
    */
   public static int gridSize = 0;

   /**
    * When 1, the four directions skip combat logic and only set actionState and call updatePlayer.
    * The cheat key 9 toggles it between 0 and 1.
    */
   public static int gameMode = 0;

   public static int money = 0;

   /**
    * Direction code passed to updatePlayer in gameMode 1: up 2, down 1, left 8, right 4. The stage
    * selector on screen 22 also presets it.
    */
   public static int actionState = 0;

   public static int score = 0;

   /**
    * Chooses where the second title entry leads: screen 11 while 0, screen 12 once set. The cheat
    * sequence sets it to 1 and saves.
    */
   public static int unlockFlag = 0;

   /**
    * While 1, the attack key picks a random move instead of walking the punch chain. The retry
    * prompt clears it when returning to the title.
    */
   public static int gameOverFlag = 0;

   public static int endingScore;

   public static int activeCount;

   public static int endingRank;

   public static int dialogStep;

   public static int helpMode;

   public static int helpIndex;

   public static int chapterStage;

   public static int chapter = 0;

   public static int attackMode;

   public static int boostTimer = 0;

   /**
    * Banner shown in stateStep 5. 99 asks to save, 98 confirms the save, and 1 and 3 grant rewards
    * when closed.
    */
   public static int bannerValue = 0;

   public static int infoPage;

   public static int shopMode;

   /**
    * Held count of each of the six items, indexed by the same cell number as animTick. Buying and
    * the bonus reward cap each count at 9.
    */
   public static int[] ammoCounts = new int[6];

   public static int bonusTimer2 = 0;

   /**
    * Set to 300 when a game starts from screen 12. While non-zero, the in-game menu shrinks to its
    * first two entries.
    */
   public static int graceTimer = 0;

   public static int bonusCount = 0;

   /**
    * Counts qualifying left presses toward the cheat sequence. Wrapping the title cursor in either
    * direction resets it.
    */
   public static int repeatPresses = 0;

   /**
    * Actor slots: 0 is the player and slot 1 is the one driven in dialogs. The cheat zeroes slots
    * 1 to 4, so at least five slots must exist during play.
    */
   public static Actor[] units;

   public static Zol midlet;

   /**
    * Adds a seventh title entry and the back action on screen 100, both calling platformRequest
    * with appUrl.
    */
   public static boolean canOpenUrl;

   public String appUrl;

   public static boolean keysEnabled = true;

   public static boolean cheatMode;

   public static boolean cutsceneFlag;

   public static int choice;

   public String[] labels;

   public Graphics backGraphics;

   // Last key digits pressed in game, one per byte; some sequences trigger special moves
   public int comboCode = 0;

   /**
    * Only keyPressed's screen 100 branch clears this, and only after platformRequest returns
    * without an exception.
    */
   public boolean running = true;

   /**
    * Set to true just before several showScreen calls that start a new scene or return to the
    * title.
    */
   public boolean busy;

   /**
    * Cycled 0 to 5 on screen 88 in step with choice.
    */
   public static int paletteIndex;

   /**
    * Handles a single key press. The first gates can reject it, then the key is routed by index
    * and stateStep. Every branch returns after at most one state change, except the in-play attack
    * keys, which may first record a combo digit.
    */
   public final void keyPressed(int keyCode)
   {
      // Cleared by screens 16 and 17 after a select press. While false, every key is dropped here.
      if(!keysEnabled)
      {
         return;
      }

      // While getActorHealth(0) returns any of these five values, all keys on every screen are
      // ignored.
      if(getActorHealth(0) == 31 || getActorHealth(0) == 32 || getActorHealth(0) == 33 || getActorHealth(0) == 14 || getActorHealth(0) == 50)
      {
         return;
      }

      switch (index)
      {
         case 1:
            // Screen 1 reacts to nothing but key 53 (KEY_NUM5), which clears the scene and opens
            // the title screen 2.
            if (keyCode == 53)
            {
               clearScene();
               busy = true;
               showScreen(backGraphics, 2);
            }
            break;

         case 2:
            // stateStep 0 is the top title menu. 1 and 2 are two-entry sub-menus handled further
            // down.
            if (stateStep == 0)
            {
               // The && chain short-circuits, so repeatPresses only grows on left presses in cheat
               // mode with the cursor on entry 0. The tenth such press resets the count,
               // reinitialises data, sets unlockFlag and saves.
               if (cheatMode && (keyCode == keyLeft || keyCode == 52) && cursorIndex == 0 && ++repeatPresses == 10)
               {
                  repeatPresses = 0;
                  initGameData();
                  loopCounter = 0;
                  while (loopCounter < 31)
                  {
                     loopCounter++;
                  }
                  unlockFlag = 1;
                  saveGame();
               }

               // Without URL support the menu has six entries (0 to 5). With it, a seventh is
               // inserted at 5 and the exit entry moves to 6.
               if (!canOpenUrl)
               {
                  if (keyCode == mode || keyCode == 50)
                  {
                     // Post-decrement wraps the cursor. From 0 the test is true, so the cursor
                     // goes to -1 and is then set to 5. From 3 it simply becomes 2.
                     if (cursorIndex-- == 0)
                     {
                        cursorIndex = 5;
                        repeatPresses = 0;
                     }
                     playSound(4);
                  }
                  else if (keyCode == fadeMode || keyCode == 56)
                  {
                     // Post-increment wraps forward. At 5 the test passes and the cursor returns
                     // to 0, and any other value just advances by one.
                     if (cursorIndex++ == 5)
                     {
                        cursorIndex = 0;
                        repeatPresses = 0;
                     }
                     playSound(4);
                  }
                  else if (keyCode == keyFire || keyCode == keyFireAlt || keyCode == 53)
                  {
                     cursorAux = 0;
                     playSound(6);
                     // Entry 0 opens the first sub-menu, entry 1 loads settings and opens options
                     // (6), then entries 2, 3 and 4 open screens 5, 9 and 23. Entry 5 opens the
                     // exit prompt (8).
                     switch (cursorIndex)
                     {
                        case 0:
                           cursorIndex = 0;
                           stateStep = 1;
                           break;
                        case 1:
                           loadSettings();
                           showScreen(backGraphics, 6);
                           break;
                        case 2:
                           showScreen(backGraphics, 5);
                           break;
                        case 3:
                           showScreen(backGraphics, 9);
                           break;
                        case 4:
                           choice = 0;
                           showScreen(backGraphics, 23);
                           break;
                        case 5:
                           showScreen(backGraphics, 8);
                           break;
                        default:
                           break;
                     }
                  }
               }
               else
               {
                  if (keyCode == mode || keyCode == 50)
                  {
                     // Same wrap as the shorter menu but over seven entries, so from 0 the cursor
                     // moves to 6.
                     if (cursorIndex-- == 0)
                     {
                        cursorIndex = 6;
                        repeatPresses = 0;
                     }
                     playSound(4);
                  }
                  else if (keyCode == fadeMode || keyCode == 56)
                  {
                     if (cursorIndex++ == 6)
                     {
                        cursorIndex = 0;
                        repeatPresses = 0;
                     }
                     playSound(4);
                  }
                  else if (keyCode == keyFire || keyCode == keyFireAlt || keyCode == 53)
                  {
                     cursorAux = 0;
                     playSound(6);
                     switch (cursorIndex)
                     {
                        case 0:
                           cursorIndex = 0;
                           stateStep = 1;
                           break;
                        case 1:
                           loadSettings();
                           showScreen(backGraphics, 6);
                           break;
                        case 2:
                           showScreen(backGraphics, 5);
                           break;
                        case 3:
                           showScreen(backGraphics, 9);
                           break;
                        case 4:
                           choice = 0;
                           showScreen(backGraphics, 23);
                           break;
                        case 5:
                           if (canOpenUrl)
                           {
                              try
                              {
                                 // A ConnectionNotFoundException is swallowed here, so a failed
                                 // request leaves the menu unchanged.
                                 midlet.platformRequest(appUrl);
                              }
                              catch (ConnectionNotFoundException ex)
                              {
                              }
                           }
                           break;
                        case 6:
                           showScreen(backGraphics, 8);
                           break;
                        default:
                           break;
                     }
                  }
               }
            }
            else if (keyCode == mode || keyCode == 50 || keyCode == fadeMode || keyCode == 56)
            {
               if (cursorIndex == 0)
               {
                  cursorIndex = 1;
               }
               else
               {
                  cursorIndex = 0;
               }
               playSound(4);
            }
            else if (keyCode == keyFire || keyCode == keyFireAlt || keyCode == 53)
            {
               playSound(6);
               // In sub-menu 1, entry 0 either starts the intro dialog (helpMode 0) or opens
               // sub-menu 2. Entry 1 goes to screen 11 or 12 depending on unlockFlag.
               if (stateStep == 1)
               {
                  if (cursorIndex == 0)
                  {
                     if (helpMode == 0)
                     {
                        // Intro start: slot 1's phase is reset and dialogStep is set to 6, which
                        // is the step the dialog screen 14 treats as the start of its scripted
                        // part.
                        playSound(22);
                        units[1].phase = 0;
                        dialogStep = 6;
                        showScreen(backGraphics, 14);
                     }
                     else
                     {
                        // The cursor is assigned twice, and the final value leaves sub-menu 2
                        // opening on its entry 1.
                        cursorIndex = 0;
                        stateStep = 2;
                        cursorIndex = 1;
                     }
                  }
                  else if (unlockFlag == 0)
                  {
                     showScreen(backGraphics, 11);
                  }
                  else
                  {
                     showScreen(backGraphics, 12);
                  }
               }
               else if (cursorIndex == 1)
               {
                  initUnit(0, 1, 0, 0, 0, 1000, 0, 0, 0);
                  initGameData();
                  loadSettings();
                  busy = true;
                  showScreen(backGraphics, 3);
               }
               else
               {
                  showScreen(backGraphics, 7);
               }
            }
            else if (keyCode == keyBack || keyCode == -11)
            {
               // Back steps one sub-menu out: 2 returns to 1 and 1 returns to the top menu 0.
               cursorIndex = 0;
               stateStep--;
               playSound(3);
            }
            break;

         case 3:
            // stateStep 3 is live play. Every key first pushes a digit into comboCode, and the
            // branches below then read that history to pick a move.
            if (stateStep == 3)
            {
               int digit = 0;
               if (keyCode == 53 || keyCode == keyFire || keyCode == keyFireAlt)
               {
                  // Fire keys add a 53 digit. If the last three recorded digits already match this
                  // sequence, the history is cleared instead and the fire press is not recorded.
                  if ((comboCode & 0xffffff) != 3487029)
                  {
                     digit = 53;
                  }
                  else
                  {
                     comboCode = 0;
                  }
               }
               else if (keyCode == 55 || keyCode == 57)
               {
                  digit = 55;
               }
               else if (keyCode == 50 || keyCode == mode)
               {
                  digit = 50;
               }
               else if (keyCode == 52 || keyCode == keyLeft)
               {
                  // A horizontal key counts toward a combo only when it matches getFacing(0): 52
                  // when facing is 1, 54 when facing is 0. Otherwise the history is wiped.
                  if (getFacing(0) == 1)
                  {
                     digit = 52;
                  }
                  else
                  {
                     comboCode = 0;
                  }
               }
               else if (keyCode == 54 || keyCode == keyRight)
               {
                  if (getFacing(0) == 0)
                  {
                     digit = 54;
                  }
                  else
                  {
                     comboCode = 0;
                  }
               }
               // Shift precedence makes this (comboCode << 8) with its low byte cleared, then OR
               // digit. Each press shifts older digits up one byte, four digits fit in the int,
               // and the fifth oldest falls off. A zero digit from an unrecognised key breaks any
               // pending sequence.
               comboCode = comboCode << 8 & ~0xff | digit;

               // Keys 49 and 51 (KEY_NUM1 and KEY_NUM3) run the same state logic and differ only
               // in the facing they set: 1 for 49, 0 for 51.
               if (keyCode == 49)
               {
                  // When getActorHealth(0) is 6, only frames 3 and 4 advance to state 17 with flag
                  // 1. Otherwise, from values 0, 9, 24 or 26 the player passes through state 1
                  // before state 6.
                  if (getActorHealth(0) == 6)
                  {
                     if (getActorFrame(0) == 3 || getActorFrame(0) == 4)
                     {
                        setUnitState(0, 17, 1);
                     }
                  }
                  else
                  {
                     if (getActorHealth(0) == 0 || getActorHealth(0) == 9 || getActorHealth(0) == 24 || getActorHealth(0) == 26)
                     {
                        setUnitState(0, 1, 0);
                     }
                     setUnitState(0, 6, 0);
                  }
                  setUnitFacing(0, 1);
                  return;
               }

               if (keyCode == 51)
               {
                  if (getActorHealth(0) == 6)
                  {
                     if (getActorFrame(0) == 3 || getActorFrame(0) == 4)
                     {
                        setUnitState(0, 17, 1);
                     }
                  }
                  else
                  {
                     if (getActorHealth(0) == 0 || getActorHealth(0) == 9 || getActorHealth(0) == 24 || getActorHealth(0) == 26)
                     {
                        setUnitState(0, 1, 0);
                     }
                     setUnitState(0, 6, 0);
                  }
                  setUnitFacing(0, 0);
                  return;
               }

               if (keyCode == mode || keyCode == 50)
               {
                  // In gameMode 1 the directions skip combos entirely and only hand a direction
                  // code to updatePlayer.
                  if (gameMode == 1)
                  {
                     actionState = 2;
                     updatePlayer();
                     return;
                  }

                  // Read the nested tests from the inside out. State 41 is chosen when the last
                  // three digits, the current one included, match this sequence or the punch chain
                  // is at 2 or 3. State 40 is chosen for the second sequence or when the kick
                  // chain is at 2. Only then does the tile check run.
                  if ((comboCode & 0xffffff) != 3487026 && effectTimers[5] != 2 && effectTimers[5] != 3)
                  {
                     if ((comboCode & 0xffffff) != 3618610 && effectTimers[7] != 2)
                     {
                        // && binds tighter than ||: either surface 0 on a tile of kind 50, or
                        // surface 11 on such a tile while surfaceFlag is 1.
                        if (units[0].surface == 0 && tileKinds[units[0].tileIndex] == 50 || units[0].surface == 11 && tileKinds[units[0].tileIndex] == 50 && surfaceFlag == 1)
                        {
                           setUnitState(0, 18, 0);
                           // Integer division snaps x to its cell plus 8. With gridSize 16 and
                           // posX 37, 37/16 is 2, times 16 is 32, so the result is 40.
                           units[0].posX = units[0].posX / gridSize * gridSize + 8;
                           return;
                        }
                        // Values 15 and 9 reset the player to state 0. Every other value enters
                        // state 6.
                        if (getActorHealth(0) != 15 && getActorHealth(0) != 9)
                        {
                           setUnitState(0, 6, 0);
                           return;
                        }
                        setUnitState(0, 0, 0);
                        return;
                     }
                     setUnitState(0, 40, 0);
                     return;
                  }
                  setUnitState(0, 41, 0);
               }
               else if (keyCode == fadeMode || keyCode == 56)
               {
                  if (gameMode == 1)
                  {
                     actionState = 1;
                     updatePlayer();
                     return;
                  }
                  // Outside gameMode 1, down has no combo logic here and is handled entirely by
                  // onDownKey.
                  onDownKey();
               }
               else if (keyCode == keyLeft || keyCode == 52)
               {
                  if (gameMode == 1)
                  {
                     actionState = 8;
                     updatePlayer();
                     return;
                  }

                  // This compares all four bytes of the history, the just-pushed 52 included.
                  // State 49 follows on that match, or when the punch chain is at 3 while facing
                  // 1.
                  if (comboCode != 892679476 && (effectTimers[5] != 3 || getFacing(0) != 1))
                  {
                     // With the kick chain at 2 or more, pressing away from the current facing (0)
                     // gives state 39 instead of moving.
                     if (effectTimers[7] >= 2 && getFacing(0) == 0)
                     {
                        setUnitState(0, 39, 0);
                        return;
                     }
                     // The first left press arms slot 1 with 5. A press while that slot is still
                     // non-zero sets slot 2, and that choice of state 2 over state 1 marks a
                     // repeated press.
                     if (effectTimers[1] == 0)
                     {
                        effectTimers[1] = 5;
                     }
                     else
                     {
                        effectTimers[2] = 1;
                     }
                     // Facing 1 already: state 2 if the repeat flag is set, else state 1. Turning
                     // from facing 0: state 1, and the right-side window and flag (slots 0 and 3)
                     // are cleared so they cannot carry over.
                     if (units[0].facing == 1)
                     {
                        if (effectTimers[2] == 1)
                        {
                           setUnitState(0, 2, 0);
                        }
                        else
                        {
                           setUnitState(0, 1, 0);
                        }
                     }
                     else
                     {
                        setUnitState(0, 1, 0);
                        effectTimers[3] = 0;
                        effectTimers[0] = 0;
                     }
                     // A non-zero turnLock keeps the current facing while the state still changes.
                     if (units[0].turnLock == 0)
                     {
                        setUnitFacing(0, 1);
                     }
                     return;
                  }
                  setUnitState(0, 49, 0);
               }
               else if (keyCode == keyRight || keyCode == 54)
               {
                  if (gameMode == 1)
                  {
                     actionState = 4;
                     updatePlayer();
                     return;
                  }

                  // Mirror of the left branch for 54 with facing 0. It uses slots 0 and 3 for the
                  // window and flag and clears slots 1 and 2 on a turn.
                  if (comboCode != 892679478 && (effectTimers[5] != 3 || getFacing(0) != 0))
                  {
                     if (effectTimers[7] >= 2 && getFacing(0) == 1)
                     {
                        setUnitState(0, 39, 0);
                        return;
                     }
                     if (effectTimers[0] == 0)
                     {
                        effectTimers[0] = 5;
                     }
                     else
                     {
                        effectTimers[3] = 1;
                     }
                     if (units[0].facing == 0)
                     {
                        if (effectTimers[3] == 1)
                        {
                           setUnitState(0, 2, 0);
                        }
                        else
                        {
                           setUnitState(0, 1, 0);
                        }
                     }
                     else
                     {
                        setUnitState(0, 1, 0);
                        effectTimers[2] = 0;
                        effectTimers[1] = 0;
                     }
                     if (units[0].turnLock == 0)
                     {
                        setUnitFacing(0, 0);
                     }
                     return;
                  }
                  setUnitState(0, 49, 0);
               }
               else if (keyCode == keyFireAlt || keyCode == 53)
               {
                  // The attack depends on the value returned by getActorHealth(0). Values not
                  // listed ignore the press.
                  switch (getActorHealth(0))
                  {
                     case 0:
                     case 1:
                        // A pending queued state takes priority over any new attack while
                        // queuedTicks is positive.
                        if (units[0].queuedTicks > 0)
                        {
                           setUnitState(0, units[0].queuedState, 0);
                           break;
                        }
                        if (gameOverFlag == 1)
                        {
                           // Each value 0 to 10 maps to a fixed move, with 49 and 40 appearing
                           // twice. Any other return sets nothing.
                           switch (randomBetween(0, 11))
                           {
                              case 0:
                                 setUnitState(0, 8, 0);
                                 break;
                              case 1:
                                 setUnitState(0, 49, 0);
                                 break;
                              case 2:
                                 setUnitState(0, 49, 0);
                                 break;
                              case 3:
                                 setUnitState(0, 13, 0);
                                 break;
                              case 4:
                                 setUnitState(0, 5, 0);
                                 break;
                              case 5:
                                 setUnitState(0, 23, 0);
                                 break;
                              case 6:
                                 setUnitState(0, 29, 0);
                                 break;
                              case 7:
                                 setUnitState(0, 40, 0);
                                 break;
                              case 8:
                                 setUnitState(0, 41, 0);
                                 break;
                              case 9:
                                 setUnitState(0, 47, 0);
                                 break;
                              case 10:
                                 setUnitState(0, 40, 0);
                                 break;
                              default:
                                 break;
                           }
                           break;
                        }

                        // Punch chain: slot 5 values 0 and 1 give state 3, 2 gives state 4 and 3
                        // gives state 8. It then advances and wraps at 4, so four presses give 3,
                        // 3, 4, 8 and then restart.
                        if (effectTimers[5] == 0)
                        {
                           setUnitState(0, 3, 0);
                        }
                        else if (effectTimers[5] == 1)
                        {
                           setUnitState(0, 3, 0);
                        }
                        else if (effectTimers[5] == 2)
                        {
                           setUnitState(0, 4, 0);
                        }
                        else
                        {
                           setUnitState(0, 8, 0);
                        }

                        if (++effectTimers[5] == 4)
                        {
                           effectTimers[5] = 0;
                        }
                        effectTimers[4] = 6;
                        break;
                     case 2:
                        if (units[0].queuedTicks > 0)
                        {
                           setUnitState(0, units[0].queuedState, 0);
                           break;
                        }
                        setUnitState(0, 16, 0);
                        break;
                     case 6:
                        // Only frames 2 to 4 (strictly between 1 and 5) of value 6 accept this
                        // follow-up, and it is entered with flag 1.
                        if (getActorFrame(0) > 1 && getActorFrame(0) < 5)
                        {
                           playSound(1);
                           setUnitState(0, 7, 1);
                        }
                        break;
                     case 9:
                        setUnitState(0, 10, 0);
                        break;
                     case 15:
                        units[0].timer = 0;
                        setUnitState(0, 29, 0);
                        break;
                     case 24:
                     case 26:
                        setUnitState(0, units[0].queuedState, 0);
                        break;
                     default:
                        break;
                  }
               }
               else if (keyCode == 55 || keyCode == 57)
               {
                  // In cheat mode keys 7 and 9 zero the health of slots 1 to 4. Key 9 also fills
                  // the player's stats and toggles gameMode, and the normal kick logic still runs
                  // afterwards.
                  if (cheatMode)
                  {
                     for (int slot = 1; slot < 5; slot++)
                     {
                        units[slot].health = 0;
                     }

                     if (keyCode == 57)
                     {
                        units[0].health = 1000;
                        units[0].power = 1000;
                        units[0].charge = 990;
                        units[0].stamina = 100;
                        gameMode ^= 1;
                     }
                  }

                  switch (getActorHealth(0))
                  {
                     case 0:
                     case 1:
                        if (units[0].queuedTicks > 0)
                        {
                           setUnitState(0, units[0].queuedState, 0);
                           break;
                        }
                        // Kick chain: slot 7 value 0 gives state 22, 1 gives state 5 and 2 gives
                        // state 23 with a sound, then it wraps at 3. A full four-digit sequence
                        // match or a punch chain at 3 instead gives state 13 and resets the punch
                        // chain.
                        if (comboCode != 892679479 && effectTimers[5] != 3)
                        {
                           if (effectTimers[7] == 0)
                           {
                              setUnitState(0, 22, 0);
                           }
                           else if (effectTimers[7] == 1)
                           {
                              setUnitState(0, 5, 0);
                           }
                           else
                           {
                              playSound(11);
                              setUnitState(0, 23, 0);
                           }

                           if (++effectTimers[7] == 3)
                           {
                              effectTimers[7] = 0;
                           }
                           effectTimers[6] = 7;
                           break;
                        }
                        playSound(8);
                        setUnitState(0, 13, 0);
                        effectTimers[5] = 0;
                        break;
                     case 2:
                        setUnitState(0, 30, 0);
                        break;
                     case 6:
                        if (getActorFrame(0) > 1 && getActorFrame(0) < 5)
                        {
                           setUnitState(0, 47, 1);
                        }
                        break;
                     case 9:
                        setUnitState(0, 11, 0);
                        break;
                     case 24:
                     case 26:
                        setUnitState(0, units[0].queuedState, 0);
                        break;
                     default:
                        break;
                  }
               }
               else if (keyCode == 48)
               {
                  // Key 48 (KEY_NUM0) spends power tiers. Exactly 1000 gives state 20, above 500
                  // gives 48, above 130 gives 12, and 130 or less does nothing. For example, power
                  // 600 gives state 48.
                  if (units[0].power == 1000)
                  {
                     setUnitState(0, 20, 0);
                  }
                  else if (units[0].power > 500)
                  {
                     setUnitState(0, 48, 0);
                  }
                  else if (units[0].power > 130)
                  {
                     setUnitState(0, 12, 0);
                  }
               }
               else if (keyCode == keyFire)
               {
                  // keyFire only reaches here because the attack branch above tests keyFireAlt and
                  // 53, not keyFire. It opens the pause menu.
                  playSound(19);
                  cursorIndex = 0;
                  cursorAux = 0;
                  stateStep = 7;
                  labels = null;
               }
               else if (keyCode == keyBack)
               {
                  playSound(19);
                  cursorIndex = 0;
                  cursorAux = 0;
                  // Back during play opens the in-game menu (stateStep 20) with the cursor reset.
                  stateStep = 20;
                  labels = null;
               }
            }
            else if (stateStep == 4)
            {
               // shopMode 0 is the read-only view, where only back is handled. shopMode 1 lets the
               // player use items from the grid.
               if (shopMode == 0)
               {
                  if (keyCode == keyBack || keyCode == -11)
                  {
                     stateStep = 20;
                  }
               }
               else if (menuRow == 0)
               {
                  // The six cells form two rows of three. Up from cell 1 gives 1 - 3 = -2, plus 6
                  // gives cell 4. Down from 4 gives 7, minus 6 gives cell 1.
                  if (keyCode == keyLeft || keyCode == 52)
                  {
                     if (animTick-- == 0)
                     {
                        animTick = 5;
                     }
                     onCursorMoved();
                  }
                  else if (keyCode == keyRight || keyCode == 54)
                  {
                     if (animTick++ == 5)
                     {
                        animTick = 0;
                     }
                     onCursorMoved();
                  }
                  else if (keyCode == mode || keyCode == 50)
                  {
                     animTick -= 3;
                     if (animTick < 0)
                     {
                        animTick += 6;
                     }
                     onCursorMoved();
                  }
                  else if (keyCode == fadeMode || keyCode == 56)
                  {
                     animTick += 3;
                     if (animTick > 5)
                     {
                        animTick -= 6;
                     }
                     onCursorMoved();
                  }
                  else if (keyCode == keyFire || keyCode == keyFireAlt || keyCode == 53)
                  {
                     // An item is used only if at least one is held. menuRow is reset either way,
                     // so an empty cell is also a valid press.
                     if (ammoCounts[animTick] > 0)
                     {
                        playSound(6);
                        ammoCounts[animTick]--;
                        switch (animTick)
                        {
                           case 0:
                              playSound(9);
                              addHealth(0, 100);
                              break;
                           case 1:
                              playSound(9);
                              addHealth(0, 180);
                              break;
                           case 2:
                              playSound(9);
                              addPower(0, 130);
                              break;
                           case 3:
                              playSound(9);
                              addHealth(0, 280);
                              break;
                           case 4:
                              playSound(9);
                              // The fifth item restores health to maxHealth and sets power to its
                              // ceiling of 1000.
                              units[0].health = units[0].maxHealth;
                              units[0].power = 1000;
                              break;
                           case 5:
                              playSound(7);
                              boostTimer = 300;
                              break;
                           default:
                              break;
                        }
                     }
                     menuRow = 0;
                  }
                  else if (keyCode == keyBack || keyCode == -11)
                  {
                     menuRow = 0;
                     animTick = 0;
                     stateStep = 20;
                  }
               }
            }
            else if (stateStep == 5)
            {
               // Banner 99 is a save prompt: select saves both game and settings and shows 98.
               // Back returns to play without saving.
               if (bannerValue == 99)
               {
                  if (keyCode == keyFire || keyCode == keyFireAlt)
                  {
                     saveGame();
                     saveSettings();
                     bannerValue = 98;
                  }
                  else if (keyCode == keyBack)
                  {
                     stateStep = 3;
                  }
               }
               else if (bannerValue == 98)
               {
                  if (keyCode == keyFire || keyCode == keyFireAlt)
                  {
                     stateStep = 3;
                  }
               }
               else if (keyCode == keyFire || keyCode == keyFireAlt)
               {
                  labels = null;
                  stateStep = 3;
                  // Closing reward banners pays out: banner 1 adds 300 money, banner 3 adds two of
                  // item 3 capped at 9 (8 held becomes 9). Other banner values just close.
                  switch (bannerValue)
                  {
                     case 1:
                        playSound(10);
                        addMoney(300);
                        break;
                     case 3:
                        playSound(10);
                        ammoCounts[3] += 2;
                        if (ammoCounts[3] > 9)
                        {
                           ammoCounts[3] = 9;
                        }
                        break;
                     default:
                        break;
                  }
               }
            }
            else if (stateStep == 6)
            {
               if (keyCode == keyBack || keyCode == -11)
               {
                  labels = null;
                  // The info page's labels are dropped before System.gc so the collector can
                  // reclaim them.
                  System.gc();
                  stateStep = 20;
               }
            }
            else if (stateStep == 7)
            {
               // handlePauseMenuKey sees every key, including back, before this check returns to
               // play.
               handlePauseMenuKey(keyCode);
               if (keyCode == keyBack)
               {
                  playSound(20);
                  stateStep = 3;
                  labels = null;
               }
            }
            else if (stateStep == 20)
            {
               if (keyCode == mode || keyCode == 50)
               {
                  // The menu size depends on state. While graceTimer is non-zero it has 2 entries.
                  // Otherwise it has 4 entries in chapters 0 to 2 with chapterStage below 5, and 3
                  // entries in other cases.
                  if (graceTimer == 0)
                  {
                     if (chapter >= 0 && chapter < 3 && chapterStage < 5)
                     {
                        if (cursorIndex-- == 0)
                        {
                           cursorIndex = 3;
                        }
                     }
                     else if (cursorIndex-- == 0)
                     {
                        cursorIndex = 2;
                     }
                  }
                  else if (cursorIndex-- == 0)
                  {
                     cursorIndex = 1;
                  }
                  onCursorMoved();
               }
               else if (keyCode == fadeMode || keyCode == 56)
               {
                  if (graceTimer == 0)
                  {
                     if (chapter >= 0 && chapter < 3 && chapterStage < 5)
                     {
                        if (cursorIndex++ == 3)
                        {
                           cursorIndex = 0;
                        }
                     }
                     else if (cursorIndex++ == 2)
                     {
                        cursorIndex = 0;
                     }
                  }
                  else if (cursorIndex++ == 1)
                  {
                     cursorIndex = 0;
                  }
                  onCursorMoved();
               }
               else if (keyCode == keyFire || keyCode == keyFireAlt || keyCode == 53)
               {
                  labels = null;
                  cursorAux = 0;
                  playSound(6);
                  switch (cursorIndex)
                  {
                     // Entry 0 opens the item grid in use mode (shopMode 1 - 0 = 1) and entry 1
                     // opens it in view mode (shopMode 0). Entries 2 and 3 open info pages 0 and
                     // 1.
                     case 0:
                     case 1:
                        animTick = 0;
                        shopMode = 1 - cursorIndex;
                        stateStep = 4;
                        break;
                     case 2:
                     case 3:
                        labels = null;
                        infoPage = cursorIndex - 2;
                        stateStep = 6;
                        break;
                     default:
                        break;
                  }
               }
               else if (keyCode == keyBack || keyCode == -11)
               {
                  playSound(20);
                  stateStep = 3;
                  labels = null;
               }
            }
            else if (stateStep == 8)
            {
               if (keyCode == keyBack || keyCode == -11)
               {
                  playSound(3);
                  // Leaving in-game options saves settings and returns to the pause menu, not to
                  // play.
                  saveSettings();
                  stateStep = 7;
                  labels = null;
               }
               else
               {
                  handleOptionsKey(keyCode);
               }
            }
            else if (stateStep == 9)
            {
               if (keyCode == keyBack || keyCode == -11)
               {
                  labels = null;
                  stateStep = 7;
                  playSound(3);
               }
               else
               {
                  handleHelpKey(keyCode);
               }
            }
            else if (stateStep == 10)
            {
               handleConfirmKey(keyCode);
            }
            else if (stateStep == 11)
            {
               // The retry prompt: cursor 0 or 1 toggles between restarting and declining.
               // Declining moves to cursor 2, where select returns to the title and back brings
               // the choice up again.
               if (cursorIndex < 2)
               {
                  if (keyCode == mode || keyCode == 50 || keyCode == fadeMode || keyCode == 56)
                  {
                     if (cursorIndex == 0)
                     {
                        cursorIndex = 1;
                     }
                     else
                     {
                        cursorIndex = 0;
                     }
                  }
                  else if (keyCode == keyFire || keyCode == keyFireAlt || keyCode == 53)
                  {
                     playSound(6);
                     if (cursorIndex == 0)
                     {
                        // Restarting repeats the new-game setup from the title's sub-menu 2.
                        initUnit(0, 1, 0, 0, 0, 1000, 0, 0, 0);
                        initGameData();
                        loadSettings();
                        busy = true;
                        showScreen(backGraphics, 3);
                     }
                     else
                     {
                        cursorIndex = 2;
                     }
                  }
               }
               else if (keyCode == keyFire || keyCode == keyFireAlt)
               {
                  cursorIndex = 0;
                  gameOverFlag = 0;
                  busy = true;
                  showScreen(backGraphics, 2);
               }
               else if (keyCode == keyBack || keyCode == -11)
               {
                  cursorIndex = 1;
               }
            }
            break;

         case 4:
            // Screen 4 only responds to back, and only while stage is below 10.
            if (keyCode == keyBack && stage < 10)
            {
               showScreen(backGraphics, 20);
            }
            break;

         case 5:
            handleHelpKey(keyCode);
            if (keyCode == keyBack || keyCode == -11)
            {
               // Help and options return to whatever screen lastScreen names rather than a fixed
               // one.
               showScreen(backGraphics, lastScreen);
               playSound(3);
            }
            break;

         case 6:
            if (keyCode == keyBack || keyCode == -11)
            {
               playSound(3);
               saveSettings();
               showScreen(backGraphics, lastScreen);
            }
            else
            {
               handleOptionsKey(keyCode);
            }
            break;

         case 7:
            if (keyCode == keyBack || keyCode == -11)
            {
               // Back from screen 7 restores the title with sub-menu 2 open. Select starts the
               // same intro dialog as the title.
               playSound(6);
               showScreen(backGraphics, 2);
               stateStep = 2;
            }
            else if (keyCode == keyFire || keyCode == keyFireAlt)
            {
               playSound(22);
               units[1].phase = 0;
               dialogStep = 6;
               showScreen(backGraphics, 14);
            }
            break;

         case 8:
            if (keyCode == keyBack || keyCode == -11)
            {
               playSound(6);
               showScreen(backGraphics, 2);
               stateStep = 0;
            }
            else if (keyCode == keyFire)
            {
               // Select on the exit prompt calls destroyApp(true) on the midlet.
               midlet.destroyApp(true);
            }
            break;

         case 9:
         case 23:
            if (keyCode == keyBack || keyCode == -11)
            {
               showScreen(backGraphics, 2);
               stateStep = 0;
               playSound(3);
            }
            break;

         case 11:
            if (keyCode == keyBack || keyCode == -11)
            {
               playSound(3);
               showScreen(backGraphics, 2);
               stateStep = 1;
            }
            break;

         case 12:
            if (keyCode == keyFire || keyCode == keyFireAlt)
            {
               // Starts a game at stage 1 with a fresh player, 1000 health and 500 power, no
               // items, zero score and a 300 grace timer, then opens screen 22.
               initUnit(0, 1, 0, 0, 0, 1000, 0, 1, 0);
               units[0].health = 1000;
               units[0].power = 500;
               units[0].charge = 0;
               score = 0;

               for (int slot = 0; slot < 6; slot++)
               {
                  ammoCounts[slot] = 0;
               }

               graceTimer = 300;
               bonusCount = 0;
               endingScore = 0;
               activeCount = 0;
               stage = 1;
               stateStep = 3;
               showScreen(backGraphics, 22);
            }
            // This test is separate from the select test above, so a key equal to both keyFire and
            // keyBack would run both branches.
            if (keyCode == keyBack || keyCode == -11)
            {
               playSound(3);
               showScreen(backGraphics, 2);
               stateStep = 1;
            }
            break;

         case 13:
            if (keyCode == keyFire || keyCode == keyFireAlt)
            {
               playSound(3);
               cursorIndex = 0;
               busy = true;
               showScreen(backGraphics, 2);
               stateStep = 0;
            }
            break;

         case 14:
            if (keyCode == keyFire || keyCode == keyFireAlt)
            {
               // Select on the dialog screen adds 10 to menuRow.
               menuRow += 10;
            }
            else if (keyCode == keyBack)
            {
               menuRow = 0;
               animTick = 0;
               // Below 6, each back press clears the scene, loads a stage while dialogStep is
               // below 5, advances the step and plays it. Reaching 6 jumps to 11 and reshows the
               // dialog, and step 11 then goes to the title.
               if (dialogStep < 6)
               {
                  clearScene();
                  if (dialogStep < 5)
                  {
                     loadStage();
                  }

                  dialogStep++;
                  if (dialogStep == 6)
                  {
                     dialogStep = 11;
                     showScreen(backGraphics, 14);
                  }
                  else
                  {
                     busy = true;
                     showScreen(backGraphics, 3);
                  }
               }
               else if (dialogStep == 11)
               {
                  clearScene();
                  busy = true;
                  cursorIndex = 0;
                  showScreen(backGraphics, 2);
               }
               else
               {
                  labels = null;
                  cutsceneFlag = true;
                  // From 6 to 10 back advances the scripted part. Step 9 places the player near
                  // the centre and sets the floor, and step 11 resets to 0 and opens screen 15.
                  dialogStep++;
                  if (dialogStep == 9)
                  {
                     initUnit(0, 1, centerX - 60, baseY2 + 50, 0, 1000, 1, 1, 0);
                     baseY = baseY2 + 60;
                     units[0].floorY = baseY;
                     setUnitState(0, 0, 0);
                  }

                  if (dialogStep == 11)
                  {
                     clearScene();
                     dialogStep = 0;
                     showScreen(backGraphics, 15);
                  }
               }
            }
            break;

         case 15:
            if (keyCode == keyFire || keyCode == keyFireAlt)
            {
               // helpMode 4 or 6 loads a stage and starts play. Other values return to the dialog
               // screen 14.
               if (helpMode == 4 || helpMode == 6)
               {
                  loadStage();
                  busy = true;
                  showScreen(backGraphics, 3);
               }
               else
               {
                  showScreen(backGraphics, 14);
               }
            }
            break;

         case 16:
            if (keyCode == keyFire || keyCode == keyFireAlt)
            {
               // Each select advances menuRow. Particular counts for helpIndex 19, 20, 25 and 29
               // change slot 1's AI or state, and input is then disabled.
               ++menuRow;
               switch (helpIndex)
               {
                  case 19:
                     if (menuRow == 4)
                     {
                        attackMode = 11;
                        units[1].aiMode = 3;
                        units[1].aiParam = 9;
                     }
                     break;
                  case 20:
                     if (menuRow == 6)
                     {
                        setUnitState(1, 14, 0);
                        // Sets slot 1's timer to -30000 right after state 14 is entered.
                        units[1].timer = -30000;
                     }
                     break;
                  case 25:
                  case 29:
                     if (menuRow == 2)
                     {
                        setUnitState(1, 14, 0);
                        units[1].timer = -30000;
                     }
                     break;
                  default:
                     break;
               }
               keysEnabled = false;
            }
            break;

         case 17:
            if (keyCode == keyFire || keyCode == keyFireAlt)
            {
               ++menuRow;
               keysEnabled = false;
            }
            break;

         case 18:
            // Shop steps: 0 is the welcome (select browses, back plays), 1 is a farewell, 2 means
            // not enough money and 3 means the item is full. 4 browses the grid and 5 confirms a
            // purchase.
            switch (menuRow)
            {
               case 0:
                  if (keyCode == keyFire || keyCode == keyFireAlt)
                  {
                     menuRow = 4;
                     animTick = 0;
                  }
                  else if (keyCode == keyBack || keyCode == -11)
                  {
                     showScreen(backGraphics, 3);
                  }
                  break;
               case 1:
                  if (keyCode == keyFire || keyCode == keyFireAlt)
                  {
                     showScreen(backGraphics, 3);
                  }
                  break;
               case 2:
               case 3:
                  if (keyCode == keyFire || keyCode == keyFireAlt)
                  {
                     menuRow = 4;
                  }
                  break;
               case 4:
                  if (keyCode == keyLeft || keyCode == 52)
                  {
                     if (animTick-- == 0)
                     {
                        animTick = 5;
                     }
                     playSound(4);
                  }
                  else if (keyCode == keyRight || keyCode == 54)
                  {
                     if (animTick++ == 5)
                     {
                        animTick = 0;
                     }
                     playSound(4);
                  }
                  else if (keyCode == mode || keyCode == 50)
                  {
                     animTick -= 3;
                     if (animTick < 0)
                     {
                        animTick += 6;
                     }
                     playSound(4);
                  }
                  else if (keyCode == fadeMode || keyCode == 56)
                  {
                     animTick += 3;
                     if (animTick > 5)
                     {
                        animTick -= 6;
                     }
                     playSound(4);
                  }
                  else if (keyCode == keyFire || keyCode == keyFireAlt || keyCode == 53)
                  {
                     playSound(6);
                     // The price of cell animTick is thresholdValues at 48 + animTick. Money below
                     // it leads to step 2, a full stack of 9 leads to step 3, and otherwise to
                     // confirm step 5.
                     if (money >= thresholdValues[48 + animTick])
                     {
                        if (ammoCounts[animTick] >= 9)
                        {
                           menuRow = 3;
                        }
                        else
                        {
                           menuRow = 5;
                        }
                     }
                     else
                     {
                        menuRow = 2;
                     }
                  }
                  else if (keyCode == keyBack || keyCode == -11)
                  {
                     playSound(3);
                     menuRow = 1;
                  }
                  break;
               case 5:
                  if (keyCode == keyFire || keyCode == keyFireAlt)
                  {
                     // The purchase adds one item and subtracts the same table price checked in
                     // step 4.
                     ammoCounts[animTick]++;
                     money -= thresholdValues[48 + animTick];
                     playSound(10);
                     menuRow = 4;
                  }
                  else if (keyCode == keyBack || keyCode == -11)
                  {
                     menuRow = 4;
                  }
                  break;
               default:
                  break;
            }
            break;

         case 19:
            if (keyCode == keyFire || keyCode == keyFireAlt)
            {
               // When bonusTimer2 is 1 the first select returns to play. Otherwise select advances
               // menuRow while it is below 3.
               if (bonusTimer2 == 1)
               {
                  if (++menuRow == 1)
                  {
                     showScreen(backGraphics, 3);
                  }
               }
               else if (menuRow < 3 && ++menuRow == 4)
               {
                  animTick = 0;
               }
            }
            break;

         case 22:
            if (stateStep == 7)
            {
               handlePauseMenuKey(keyCode);
               if (keyCode == keyBack)
               {
                  playSound(3);
                  stateStep = 3;
                  labels = null;
               }
            }
            else if (stateStep == 8)
            {
               if (keyCode == keyBack || keyCode == -11)
               {
                  playSound(3);
                  saveSettings();
                  stateStep = 7;
                  labels = null;
               }
               else
               {
                  handleOptionsKey(keyCode);
               }
            }
            else if (stateStep == 9)
            {
               handleHelpKey(keyCode);
               if (keyCode == keyBack || keyCode == -11)
               {
                  stateStep = 7;
                  labels = null;
                  playSound(3);
               }
            }
            else if (stateStep == 10)
            {
               handleConfirmKey(keyCode);
            }
            else if (keyCode == keyLeft || keyCode == 52)
            {
               // Left and right cycle stage through 1 to 7. Stepping left from 1 reaches 0, which
               // wraps to 7, and stepping right from 7 wraps to 1.
               if (--stage == 0)
               {
                  stage = 7;
               }
            }
            else if (keyCode == keyRight || keyCode == 54)
            {
               if (++stage == 8)
               {
                  stage = 1;
               }
            }
            else if (keyCode == 53)
            {
               // Key 53 starts play at the chosen stage. Stages 3 and 2 preset extra counters
               // first, and stage 3 also starts at subStage 4 with actionState 2.
               subStage = 1;
               actionState = 4;
               if (stage == 3)
               {
                  endingScore = 3;
                  activeCount = 2;
                  subStage = 4;
                  actionState = 2;
                  endingRank = 1;
               }
               else if (stage == 2)
               {
                  endingScore = 0;
                  activeCount = 6;
               }
               busy = true;
               showScreen(backGraphics, 3);
            }
            else if (keyCode == keyFire)
            {
               playSound(19);
               cursorIndex = 0;
               stateStep = 7;
            }
            break;

         case 77:
            if (menuRow == 1)
            {
               // A yes/no prompt active at menuRow 1. Select sets choice 1, back sets choice 0,
               // and both move to menuRow 2.
               if (keyCode == keyFire || keyCode == keyFireAlt)
               {
                  choice = 1;
                  menuRow = 2;
                  playSound(6);
               }
               else if (keyCode == keyBack || keyCode == -11)
               {
                  choice = 0;
                  menuRow = 2;
               }
            }
            break;

         case 88:
            if (menuRow == 1)
            {
               if (keyCode == mode)
               {
                  // Adding 5 and taking the remainder mod 6 steps back without going negative. For
                  // example, 0 becomes 5 and 3 becomes 2.
                  paletteIndex = (paletteIndex + 5) % 6;
                  choice = (choice + 5) % 6;
               }
               else if (keyCode == fadeMode)
               {
                  paletteIndex = (paletteIndex + 1) % 6;
                  choice = (choice + 1) % 6;
               }
               else if (keyCode == keyFire || keyCode == keyFireAlt)
               {
                  menuRow = 2;
               }
            }
            break;

         case 100:
            if (keyCode == keyFire)
            {
               showScreen(backGraphics, 2);
            }
            else if (keyCode == keyBack && canOpenUrl)
            {
               // If platformRequest throws, the handler returns and running stays true. Only a
               // request that returns normally clears running.
               try
               {
                  midlet.platformRequest(appUrl);
               }
               catch (ConnectionNotFoundException ex)
               {
                  return;
               }

               running = false;
            }
            break;

         default:
            break;
      }
   }
}
