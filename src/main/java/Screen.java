/*
 * A full-screen MIDP canvas that holds the game's shared state in static fields and runs its own
 * thread as the Runnable. The constructor switches to full screen, loads assets, allocates the
 * image tables and loads two images. It then loads the menu names and fills five actor and five
 * bullet slots. Next it creates the FontRenderer and the command queue, and calls setupScreen.
 * setupScreen sizes the layout from the canvas width and a fixed 160-pixel height, zeroes
 * progress, stat and item-count arrays, and builds the off-screen back buffer. The thread starts only
 * after that, with the buffer already drawn once.
 */
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Screen extends Canvas implements Runnable, CodeTables, GameRenderer, GlyphTables {
   public static byte subMode;
   public static byte menuCursor;
   public static byte pauseState;
   public static byte inputFlags;
   public static byte levelIndex;
   public static int innerIndex;
   public static int workX;
   public static int workY;
   public static int workW;
   public static int workH;
   public static int tickCount;
   public static int frameCount;
   public static int hiScore;
   public static int level;
   public static int lives;
   public static int timer;
   public static int lastKeyCode;
   public static int keyRepeat;
   public static int lineEnd;
   public static int maxCharsPerLine;
   public static int blinkPhase = 0;
   public static int centerX;
   public static int centerY;
   public static int screenWidth;
   public static int screenHeight;
   public static int currentScreen = 0;
   public static int transitionStep = 0;
   public static int selectedOption;
   public static int cycleFlag = 0;
   public static int scrollOffset = 0;
   public static int scrollTarget = 0;
   public static int selectionIndex;
   public static int selectionCount;
   public static int[] slotValues = new int[8];
   public static int activeSlot = 0;
   public static int columns = 0;
   public static int gridOffset = 0;
   public static int gridRow = 0;
   public static int selectedItem = 0;
   public static int itemScroll = 0;
   public static int[] itemFlags = new int[4];
   /**
    * Five rows of three, matching the five-slot units pool; setupScreen's clearing loop hard-codes
    * 5 and 3, so changing these sizes means changing that loop too.
    */
   public static int[][] unitStats = new int[5][3];
   public static int coinsEarned = 0;
   public static int bestCoins = 0;
   public static int rowCount = 0;
   public static int shake = 0;
   public static int shakeTimer = 0;
   public static int comboCount = 0;
   public static int lowerMarkerColumn;
   public static int upperMarkerColumn;
   public static int tileBits;
   public static int unitSpawnY;
   public static int panelX;
   public static int panelY;
   public static int[] bonusSlots = new int[3];
   public static int targetX;
   public static int targetY;
   public static int spawnX;
   public static int spawnY;
   public static int spawnTimer;
   public static int waveIndex;
   public static int waveCount;
   public static int enemyCount;
   public static int killCount;
   public static int hitCount;
   public static int missCount;
   public static int bonusScore;
   public static int timeBonus;
   public static int totalScore;
   public static int displayScore;
   public static int scoreStep;
   public static int messageTimer;
   public static int messageIndex;
   public static int fadeLevel;
   public static int fadeStep;
   public static int introStep;
   public static int introTimer;
   public static int endingStep;
   public static int barBaseY = 0;
   public static int dialogStep = 0;
   public static int colorTheme;
   public static int sideQuestIndex = 0;
   public static int sideQuestState = 0;
   public static int cleared = 0;
   public static int menuKind;
   public static int menuMode;
   public static int pendingBonus = 0;
   public static int greetingState = 0;
   public static int chapterNumber;
   public static int bonusCount = 0;
   public static int repeatTimer = 0;
   public static CommandQueue commandQueue;
   private static Thread gameThread;
   /**
    * Static and assigned in the constructor, so the midlet passed to the most recently built
    * Screen is the one all static code sees.
    */
   public static Zol midlet;
   public boolean paused;
   public Image[] chipImages;
   public Image[] effectImages;
   public Image[] headImages;
   public Image[] itemImages;
   public Image logoImage2;
   public Image logoImage;
   public Image[] projectileImages;
   public String appUrl;
   public static boolean keysEnabled = true;
   public static boolean showThirdLogo;
   public static boolean cheatMode;
   public static String forcedLanguage;
   public static boolean demoMode;
   public static boolean loadFirst = true;
   public static boolean soundEnabled;
   public static int drawY;
   public static int menuLines;
   public static int menuTop;
   public String[] helpText;
   public Graphics backGraphics;
   public Image backBuffer;
   public Image bgImageA;
   public Image bgImageB;
   public Image bgImageC;
   public Image hudImage;
   public boolean pendingLoop;
   public static int extraDelay;
   public short[] tileMap;

   public Screen(Zol gameMidlet) {
      // Set before setupScreen reads getWidth, so the layout and the back buffer use the
      // full-screen width.
      this.setFullScreenMode(true);
      midlet = gameMidlet;
      this.loadAppProperties();
      // Allocated after loadAppProperties returns; each assignment replaces the field's previous array,
      // and every slot starts null until filled.
      this.chrImages = new Image[177];
      this.chipImages = new Image[120];
      this.effectImages = new Image[12];
      this.headImages = new Image[40];
      this.itemImages = new Image[16];
      this.projectileImages = new Image[12];

      // Both loads share one try: if the first throws, the second is skipped and both slots stay
      // null, and the exception is discarded.
      try {
         this.chipImages[49] = Image.createImage("/jola/chr[49].png");
         this.logoImage = Image.createImage("/t/t07.png");
      } catch (Exception ignored) {
      }

      this.menuNames = this.loadStrings("menuname");
      // Five actors and five bullets are created up front, and the five-row unitStats table lines
      // up with these slots.
      units = new Actor[5];
      index = 0;

      while(index < 5) {
         units[index] = new Actor();
         index++;
      }

      bullets = new Projectile[5];
      index = 0;

      while(index < 5) {
         bullets[index] = new Projectile();
         index++;
      }

      // The FontRenderer receives this canvas and loads the font; this class keeps no
      // reference to it.
      new FontRenderer(this);
      commandQueue = new CommandQueue();
      this.setupScreen();
      // Started last, so run begins with the layout, counters and back buffer already set up.
      gameThread = new Thread(this);
      gameThread.start();
   }

   private void setupScreen() {
      screenWidth = this.getWidth();
      screenHeight = 160; // hauteur fixe du tampon d'affichage
      // With the height fixed at 160, centerY is always 80, while centerX follows the device: a
      // width of 176 gives 88.
      centerX = screenWidth / 2;
      centerY = screenHeight / 2;
      // Called after the size and centre are set, so it can read them.
      setupLayout();
      index = 0;

      while(index < stateBytes.length) {
         stateBytes[index] = 0;
         index++;
      }

      index = 0;

      // Clears all five rows of three stats, using the two static counters as outer and inner
      // indexes.
      while(index < 5) {
         innerIndex = 0;

         while(innerIndex < 3) {
            unitStats[index][innerIndex] = 0;
            innerIndex++;
         }

         index++;
      }

      index = 0;

      while(index < 6) {
         itemCounts[index] = 0;
         index++;
      }

      this.restoreState();
      this.loadSettings();
      menuKind = 0;
      menuMode = 0;
      // Set to 1 here, although its field starts at 0.
      cycleFlag = 1;
      // The buffer is screenWidth by 160, and filling it with colour 0 (black) clears it before
      // showScreen first draws into it.
      this.backBuffer = Image.createImage(screenWidth, screenHeight);
      this.backGraphics = this.backBuffer.getGraphics();
      this.backGraphics.setColor(0);
      this.backGraphics.fillRect(0, 0, screenWidth, screenHeight);
      // Forcer showScreen pour remplir le buffer une première fois
      this.showScreen(this.backGraphics, 0);
   }

   /*
    * Turns raw key presses into changes of game state for a MIDP Canvas. The only method, keyPressed,
    * picks a handler by the screen id in screen, then by the sub-state in stateStep, and for dialogs
    * and shops by menuRow. It edits the shared static fields that hold cursors, timers, item counts
    * and player actors, and calls showScreen to move between screens. During play it also keeps a
    * rolling history of number-key digits in comboCode, which lets some directional and attack
    * presses pick special moves. The numeric key codes 48 to 57 are the standard Canvas KEY_NUM0 to
    * KEY_NUM9 values. Each configurable key field is accepted alongside its keypad digit.
    */
   /**
    * The Canvas also implements Runnable and three table interfaces. thresholdTable, used as item
    * prices in the shop, is not declared here and comes from those interfaces.
    */

   /**
    * Key code treated as "up" in every menu and in play, always checked together with 50
    * (KEY_NUM2). Being a byte, it only holds codes from -128 to 127.
    */
   public static byte keyUp;

   /**
    * Key code treated as "left", checked together with 52 (KEY_NUM4). It also steps the shop grid
    * and the stage selector backwards.
    */
   public static byte keyLeft;

   /**
    * Key code treated as "down", checked together with 56 (KEY_NUM8).
    */
   public static byte keyDown;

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

   public static int column;

   public static int cellTopY;

   public static int spawnHealth;

   public static int spawnKind;

   public static int bubbleLineCount;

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

   /**
    * Step counter for dialog, shop and prompt screens. Its meaning depends on screen, for example 4
    * and 5 are the browsing and confirm steps of the shop on screen 18.
    */
   public static int menuRow = 0;

   /**
    * Selected cell, 0 to 5, of the six-item grids. It is wrapped by one step horizontally and by
    * three steps vertically.
    */
   public static int itemCursor = 0;

   /**
    * Combo bookkeeping used only during play. Slots 0 and 1 arm a second-press window for right
    * and left, and slots 3 and 2 record that a second press came. Slot 5 walks the punch chain 0
    * to 3 and slot 7 walks the kick chain 0 to 2. Slots 4 and 6 are set to 6 and 7 after each
    * punch or kick.
    */
   public static int[] comboState = new int[8];

   public static int surfaceFlag = 0;

   /**
    * When 1, the four directions skip combat logic and only set actionState and call moveToAdjacentSection.
    * The cheat key 9 toggles it between 0 and 1.
    */
   public static int freeMoveMode = 0;

   public static int gold = 0;

   /**
    * Direction code passed to moveToAdjacentSection in freeMoveMode 1: up 2, down 1, left 8, right 4. The stage
    * selector on screen 22 also presets it.
    */
   public static int actionState = 0;

   /**
    * Chooses where the second title entry leads: screen 11 while 0, screen 12 once set. The cheat
    * sequence sets it to 1 and saves.
    */
   public static int finalFlag = 0;

   /**
    * While 1, the attack key picks a random move instead of walking the punch chain. The retry
    * prompt clears it when returning to the title.
    */
   public static int randomAttackMode = 0;

   public static int mapRow;

   public static int enterAtMarker;

   public static int mainQuestStep;

   public static int eventAttackMode;

   public static int bonusTimer = 0;

   /**
    * Banner shown in stateStep 5. 99 asks to save, 98 confirms the save, and 1 and 3 grant rewards
    * when closed.
    */
   public static int bannerCode = 0;

   /**
    * Held count of each of the six items, indexed by the same cell number as itemCursor. Buying and
    * the bonus reward cap each count at 9.
    */
   public static int[] itemCounts = new int[6];

   /**
    * Seconds left in a coin session: set to 300 when a game starts from screen 12 and counted down
    * in play. While non-zero, the in-game menu shrinks to its first two entries.
    */
   public static int coinTimeLeft = 0;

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

   /**
    * Adds a seventh title entry and the back action on screen 100, both calling platformRequest
    * with appUrl.
    */
   public static boolean canOpenUrl;

   public static boolean cutsceneFlag;

   public static int choice;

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
    * Handles a single key press. The first gates can reject it, then the key is routed by screen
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

      // While getUnitState(0) returns any of these five values, all keys on every screen are
      // ignored.
      if(getUnitState(0) == 31 || getUnitState(0) == 32 || getUnitState(0) == 33 || getUnitState(0) == 14 || getUnitState(0) == 50)
      {
         return;
      }

      switch (screen)
      {
         case 1:
            // Screen 1 reacts to nothing but key 53 (KEY_NUM5), which clears the scene and opens
            // the title screen 2.
            if (keyCode == KEY_NUM5)
            {
               clearPending();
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
               // reinitialises data, sets finalFlag and saves.
               if (cheatMode && (keyCode == keyLeft || keyCode == KEY_NUM4) && cursorIndex == 0 && ++repeatPresses == 10)
               {
                  repeatPresses = 0;
                  restoreState();
                  loopCounter = 0;
                  while (loopCounter < 31)
                  {
                     loopCounter++;
                  }
                  finalFlag = 1;
                  saveState();
               }

               // Without URL support the menu has six entries (0 to 5). With it, a seventh is
               // inserted at 5 and the exit entry moves to 6.
               if (!canOpenUrl)
               {
                  if (keyCode == keyUp || keyCode == KEY_NUM2)
                  {
                     // Post-decrement wraps the cursor. From 0 the test is true, so the cursor
                     // goes to -1 and is then set to 5. From 3 it simply becomes 2.
                     if (cursorIndex-- == 0)
                     {
                        cursorIndex = 5;
                        repeatPresses = 0;
                     }
                     queueSound(4);
                  }
                  else if (keyCode == keyDown || keyCode == KEY_NUM8)
                  {
                     // Post-increment wraps forward. At 5 the test passes and the cursor returns
                     // to 0, and any other value just advances by one.
                     if (cursorIndex++ == 5)
                     {
                        cursorIndex = 0;
                        repeatPresses = 0;
                     }
                     queueSound(4);
                  }
                  else if (keyCode == keyFire || keyCode == keyFireAlt || keyCode == KEY_NUM5)
                  {
                     cursorAux = 0;
                     queueSound(6);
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
                  if (keyCode == keyUp || keyCode == KEY_NUM2)
                  {
                     // Same wrap as the shorter menu but over seven entries, so from 0 the cursor
                     // moves to 6.
                     if (cursorIndex-- == 0)
                     {
                        cursorIndex = 6;
                        repeatPresses = 0;
                     }
                     queueSound(4);
                  }
                  else if (keyCode == keyDown || keyCode == KEY_NUM8)
                  {
                     if (cursorIndex++ == 6)
                     {
                        cursorIndex = 0;
                        repeatPresses = 0;
                     }
                     queueSound(4);
                  }
                  else if (keyCode == keyFire || keyCode == keyFireAlt || keyCode == KEY_NUM5)
                  {
                     cursorAux = 0;
                     queueSound(6);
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
            else if (keyCode == keyUp || keyCode == KEY_NUM2 || keyCode == keyDown || keyCode == KEY_NUM8)
            {
               if (cursorIndex == 0)
               {
                  cursorIndex = 1;
               }
               else
               {
                  cursorIndex = 0;
               }
               queueSound(4);
            }
            else if (keyCode == keyFire || keyCode == keyFireAlt || keyCode == KEY_NUM5)
            {
               queueSound(6);
               // In sub-menu 1, entry 0 either starts the intro dialog (chapterNumber 0) or opens
               // sub-menu 2. Entry 1 goes to screen 11 or 12 depending on finalFlag.
               if (stateStep == 1)
               {
                  if (cursorIndex == 0)
                  {
                     if (chapterNumber == 0)
                     {
                        // Intro start: slot 1 is made inactive and dialogStep is set to 6, which
                        // is the step the dialog screen 14 treats as the start of its scripted
                        // part.
                        queueSound(22);
                        units[1].active = 0;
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
                  else if (finalFlag == 0)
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
                  restoreState();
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
               queueSound(3);
            }
            break;

         case 3:
            // stateStep 3 is live play. Every key first pushes a digit into comboCode, and the
            // branches below then read that history to pick a move.
            if (stateStep == 3)
            {
               int digit = 0;
               if (keyCode == KEY_NUM5 || keyCode == keyFire || keyCode == keyFireAlt)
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
               else if (keyCode == KEY_NUM7 || keyCode == KEY_NUM9)
               {
                  digit = 55;
               }
               else if (keyCode == KEY_NUM2 || keyCode == keyUp)
               {
                  digit = 50;
               }
               else if (keyCode == KEY_NUM4 || keyCode == keyLeft)
               {
                  // A horizontal key counts toward a combo only when it matches getUnitFacing(0): 52
                  // when facing is 1, 54 when facing is 0. Otherwise the history is wiped.
                  if (getUnitFacing(0) == 1)
                  {
                     digit = 52;
                  }
                  else
                  {
                     comboCode = 0;
                  }
               }
               else if (keyCode == KEY_NUM6 || keyCode == keyRight)
               {
                  if (getUnitFacing(0) == 0)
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
               if (keyCode == KEY_NUM1)
               {
                  // When getUnitState(0) is 6, only frames 3 and 4 advance to state 17 with flag
                  // 1. Otherwise, from values 0, 9, 24 or 26 the player passes through state 1
                  // before state 6.
                  if (getUnitState(0) == 6)
                  {
                     if (getUnitFrame(0) == 3 || getUnitFrame(0) == 4)
                     {
                        setUnitState(0, 17, 1);
                     }
                  }
                  else
                  {
                     if (getUnitState(0) == 0 || getUnitState(0) == 9 || getUnitState(0) == 24 || getUnitState(0) == 26)
                     {
                        setUnitState(0, 1, 0);
                     }
                     setUnitState(0, 6, 0);
                  }
                  setUnitFacing(0, 1);
                  return;
               }

               if (keyCode == KEY_NUM3)
               {
                  if (getUnitState(0) == 6)
                  {
                     if (getUnitFrame(0) == 3 || getUnitFrame(0) == 4)
                     {
                        setUnitState(0, 17, 1);
                     }
                  }
                  else
                  {
                     if (getUnitState(0) == 0 || getUnitState(0) == 9 || getUnitState(0) == 24 || getUnitState(0) == 26)
                     {
                        setUnitState(0, 1, 0);
                     }
                     setUnitState(0, 6, 0);
                  }
                  setUnitFacing(0, 0);
                  return;
               }

               if (keyCode == keyUp || keyCode == KEY_NUM2)
               {
                  // In freeMoveMode 1 the directions skip combos entirely and only hand a direction
                  // code to moveToAdjacentSection.
                  if (freeMoveMode == 1)
                  {
                     actionState = 2;
                     moveToAdjacentSection();
                     return;
                  }

                  // Read the nested tests from the inside out. State 41 is chosen when the last
                  // three digits, the current one included, match this sequence or the punch chain
                  // is at 2 or 3. State 40 is chosen for the second sequence or when the kick
                  // chain is at 2. Only then does the tile check run.
                  if ((comboCode & 0xffffff) != 3487026 && comboState[5] != 2 && comboState[5] != 3)
                  {
                     if ((comboCode & 0xffffff) != 3618610 && comboState[7] != 2)
                     {
                        // && binds tighter than ||: either surface 0 on a tile of kind 50, or
                        // surface 11 on such a tile while surfaceFlag is 1.
                        if (units[0].rowOffset == 0 && cellCodes[units[0].tileIndex] == 50 || units[0].rowOffset == 11 && cellCodes[units[0].tileIndex] == 50 && surfaceFlag == 1)
                        {
                           setUnitState(0, 18, 0);
                           // Integer division snaps x to its cell plus 8. With gridSize 16 and
                           // x 37, 37/16 is 2, times 16 is 32, so the result is 40.
                           units[0].x = units[0].x / gridSize * gridSize + 8;
                           return;
                        }
                        // Values 15 and 9 reset the player to state 0. Every other value enters
                        // state 6.
                        if (getUnitState(0) != 15 && getUnitState(0) != 9)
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
               else if (keyCode == keyDown || keyCode == KEY_NUM8)
               {
                  if (freeMoveMode == 1)
                  {
                     actionState = 1;
                     moveToAdjacentSection();
                     return;
                  }
                  // Outside freeMoveMode 1, down has no combo logic here and is handled entirely by
                  // selectItemAction.
                  selectItemAction();
               }
               else if (keyCode == keyLeft || keyCode == KEY_NUM4)
               {
                  if (freeMoveMode == 1)
                  {
                     actionState = 8;
                     moveToAdjacentSection();
                     return;
                  }

                  // This compares all four bytes of the history, the just-pushed 52 included.
                  // State 49 follows on that match, or when the punch chain is at 3 while facing
                  // 1.
                  if (comboCode != 892679476 && (comboState[5] != 3 || getUnitFacing(0) != 1))
                  {
                     // With the kick chain at 2 or more, pressing away from the current facing (0)
                     // gives state 39 instead of moving.
                     if (comboState[7] >= 2 && getUnitFacing(0) == 0)
                     {
                        setUnitState(0, 39, 0);
                        return;
                     }
                     // The first left press arms slot 1 with 5. A press while that slot is still
                     // non-zero sets slot 2, and that choice of state 2 over state 1 marks a
                     // repeated press.
                     if (comboState[1] == 0)
                     {
                        comboState[1] = 5;
                     }
                     else
                     {
                        comboState[2] = 1;
                     }
                     // Facing 1 already: state 2 if the repeat flag is set, else state 1. Turning
                     // from facing 0: state 1, and the right-side window and flag (slots 0 and 3)
                     // are cleared so they cannot carry over.
                     if (units[0].facing == 1)
                     {
                        if (comboState[2] == 1)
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
                        comboState[3] = 0;
                        comboState[0] = 0;
                     }
                     // A non-zero turnLock keeps the current facing while the state still changes.
                     if (units[0].busy == 0)
                     {
                        setUnitFacing(0, 1);
                     }
                     return;
                  }
                  setUnitState(0, 49, 0);
               }
               else if (keyCode == keyRight || keyCode == KEY_NUM6)
               {
                  if (freeMoveMode == 1)
                  {
                     actionState = 4;
                     moveToAdjacentSection();
                     return;
                  }

                  // Mirror of the left branch for 54 with facing 0. It uses slots 0 and 3 for the
                  // window and flag and clears slots 1 and 2 on a turn.
                  if (comboCode != 892679478 && (comboState[5] != 3 || getUnitFacing(0) != 0))
                  {
                     if (comboState[7] >= 2 && getUnitFacing(0) == 1)
                     {
                        setUnitState(0, 39, 0);
                        return;
                     }
                     if (comboState[0] == 0)
                     {
                        comboState[0] = 5;
                     }
                     else
                     {
                        comboState[3] = 1;
                     }
                     if (units[0].facing == 0)
                     {
                        if (comboState[3] == 1)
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
                        comboState[2] = 0;
                        comboState[1] = 0;
                     }
                     if (units[0].busy == 0)
                     {
                        setUnitFacing(0, 0);
                     }
                     return;
                  }
                  setUnitState(0, 49, 0);
               }
               else if (keyCode == keyFireAlt || keyCode == KEY_NUM5)
               {
                  // The attack depends on the value returned by getUnitState(0). Values not
                  // listed ignore the press.
                  switch (getUnitState(0))
                  {
                     case 0:
                     case 1:
                        // A pending queued state takes priority over any new attack while
                        // queuedTicks is positive.
                        if (units[0].weaponUses > 0)
                        {
                           setUnitState(0, units[0].weaponAttackState, 0);
                           break;
                        }
                        if (randomAttackMode == 1)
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
                        if (comboState[5] == 0)
                        {
                           setUnitState(0, 3, 0);
                        }
                        else if (comboState[5] == 1)
                        {
                           setUnitState(0, 3, 0);
                        }
                        else if (comboState[5] == 2)
                        {
                           setUnitState(0, 4, 0);
                        }
                        else
                        {
                           setUnitState(0, 8, 0);
                        }

                        if (++comboState[5] == 4)
                        {
                           comboState[5] = 0;
                        }
                        comboState[4] = 6;
                        break;
                     case 2:
                        if (units[0].weaponUses > 0)
                        {
                           setUnitState(0, units[0].weaponAttackState, 0);
                           break;
                        }
                        setUnitState(0, 16, 0);
                        break;
                     case 6:
                        // Only frames 2 to 4 (strictly between 1 and 5) of value 6 accept this
                        // follow-up, and it is entered with flag 1.
                        if (getUnitFrame(0) > 1 && getUnitFrame(0) < 5)
                        {
                           queueSound(1);
                           setUnitState(0, 7, 1);
                        }
                        break;
                     case 9:
                        setUnitState(0, 10, 0);
                        break;
                     case 15:
                        units[0].disruptCount = 0;
                        setUnitState(0, 29, 0);
                        break;
                     case 24:
                     case 26:
                        setUnitState(0, units[0].weaponAttackState, 0);
                        break;
                     default:
                        break;
                  }
               }
               else if (keyCode == KEY_NUM7 || keyCode == KEY_NUM9)
               {
                  // In cheat mode keys 7 and 9 zero the health of slots 1 to 4. Key 9 also fills
                  // the player's stats and toggles freeMoveMode, and the normal kick logic still runs
                  // afterwards.
                  if (cheatMode)
                  {
                     for (int slot = 1; slot < 5; slot++)
                     {
                        units[slot].health = 0;
                     }

                     if (keyCode == KEY_NUM9)
                     {
                        units[0].health = 1000;
                        units[0].mana = 1000;
                        units[0].special = 990;
                        units[0].lives = 100;
                        freeMoveMode ^= 1;
                     }
                  }

                  switch (getUnitState(0))
                  {
                     case 0:
                     case 1:
                        if (units[0].weaponUses > 0)
                        {
                           setUnitState(0, units[0].weaponAttackState, 0);
                           break;
                        }
                        // Kick chain: slot 7 value 0 gives state 22, 1 gives state 5 and 2 gives
                        // state 23 with a sound, then it wraps at 3. A full four-digit sequence
                        // match or a punch chain at 3 instead gives state 13 and resets the punch
                        // chain.
                        if (comboCode != 892679479 && comboState[5] != 3)
                        {
                           if (comboState[7] == 0)
                           {
                              setUnitState(0, 22, 0);
                           }
                           else if (comboState[7] == 1)
                           {
                              setUnitState(0, 5, 0);
                           }
                           else
                           {
                              queueSound(11);
                              setUnitState(0, 23, 0);
                           }

                           if (++comboState[7] == 3)
                           {
                              comboState[7] = 0;
                           }
                           comboState[6] = 7;
                           break;
                        }
                        queueSound(8);
                        setUnitState(0, 13, 0);
                        comboState[5] = 0;
                        break;
                     case 2:
                        setUnitState(0, 30, 0);
                        break;
                     case 6:
                        if (getUnitFrame(0) > 1 && getUnitFrame(0) < 5)
                        {
                           setUnitState(0, 47, 1);
                        }
                        break;
                     case 9:
                        setUnitState(0, 11, 0);
                        break;
                     case 24:
                     case 26:
                        setUnitState(0, units[0].weaponAttackState, 0);
                        break;
                     default:
                        break;
                  }
               }
               else if (keyCode == KEY_NUM0)
               {
                  // Key 48 (KEY_NUM0) spends power tiers. Exactly 1000 gives state 20, above 500
                  // gives 48, above 130 gives 12, and 130 or less does nothing. For example, power
                  // 600 gives state 48.
                  if (units[0].mana == 1000)
                  {
                     setUnitState(0, 20, 0);
                  }
                  else if (units[0].mana > 500)
                  {
                     setUnitState(0, 48, 0);
                  }
                  else if (units[0].mana > 130)
                  {
                     setUnitState(0, 12, 0);
                  }
               }
               else if (keyCode == keyFire)
               {
                  // keyFire only reaches here because the attack branch above tests keyFireAlt and
                  // 53, not keyFire. It opens the pause menu.
                  queueSound(19);
                  cursorIndex = 0;
                  cursorAux = 0;
                  stateStep = 7;
                  screenStrings = null;
               }
               else if (keyCode == keyBack)
               {
                  queueSound(19);
                  cursorIndex = 0;
                  cursorAux = 0;
                  // Back during play opens the in-game menu (stateStep 20) with the cursor reset.
                  stateStep = 20;
                  screenStrings = null;
               }
            }
            else if (stateStep == 4)
            {
               // menuMode 0 is the read-only view, where only back is handled. shopMode 1 lets the
               // player use items from the grid.
               if (menuMode == 0)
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
                  if (keyCode == keyLeft || keyCode == KEY_NUM4)
                  {
                     if (itemCursor-- == 0)
                     {
                        itemCursor = 5;
                     }
                     playCursorSound();
                  }
                  else if (keyCode == keyRight || keyCode == KEY_NUM6)
                  {
                     if (itemCursor++ == 5)
                     {
                        itemCursor = 0;
                     }
                     playCursorSound();
                  }
                  else if (keyCode == keyUp || keyCode == KEY_NUM2)
                  {
                     itemCursor -= 3;
                     if (itemCursor < 0)
                     {
                        itemCursor += 6;
                     }
                     playCursorSound();
                  }
                  else if (keyCode == keyDown || keyCode == KEY_NUM8)
                  {
                     itemCursor += 3;
                     if (itemCursor > 5)
                     {
                        itemCursor -= 6;
                     }
                     playCursorSound();
                  }
                  else if (keyCode == keyFire || keyCode == keyFireAlt || keyCode == KEY_NUM5)
                  {
                     // An item is used only if at least one is held. menuRow is reset either way,
                     // so an empty cell is also a valid press.
                     if (itemCounts[itemCursor] > 0)
                     {
                        queueSound(6);
                        itemCounts[itemCursor]--;
                        switch (itemCursor)
                        {
                           case 0:
                              queueSound(9);
                              adjustActorHealth(0, 100);
                              break;
                           case 1:
                              queueSound(9);
                              adjustActorHealth(0, 180);
                              break;
                           case 2:
                              queueSound(9);
                              adjustActorMana(0, 130);
                              break;
                           case 3:
                              queueSound(9);
                              adjustActorHealth(0, 280);
                              break;
                           case 4:
                              queueSound(9);
                              // The fifth item restores health to maxHealth and sets power to its
                              // ceiling of 1000.
                              units[0].health = units[0].maxHealth;
                              units[0].mana = 1000;
                              break;
                           case 5:
                              queueSound(7);
                              bonusTimer = 300;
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
                     itemCursor = 0;
                     stateStep = 20;
                  }
               }
            }
            else if (stateStep == 5)
            {
               // Banner 99 is a save prompt: select saves both game and settings and shows 98.
               // Back returns to play without saving.
               if (bannerCode == 99)
               {
                  if (keyCode == keyFire || keyCode == keyFireAlt)
                  {
                     saveState();
                     saveSettings();
                     bannerCode = 98;
                  }
                  else if (keyCode == keyBack)
                  {
                     stateStep = 3;
                  }
               }
               else if (bannerCode == 98)
               {
                  if (keyCode == keyFire || keyCode == keyFireAlt)
                  {
                     stateStep = 3;
                  }
               }
               else if (keyCode == keyFire || keyCode == keyFireAlt)
               {
                  screenStrings = null;
                  stateStep = 3;
                  // Closing reward banners pays out: banner 1 adds 300 gold, banner 3 adds two of
                  // item 3 capped at 9 (8 held becomes 9). Other banner values just close.
                  switch (bannerCode)
                  {
                     case 1:
                        queueSound(10);
                        addGold(300);
                        break;
                     case 3:
                        queueSound(10);
                        itemCounts[3] += 2;
                        if (itemCounts[3] > 9)
                        {
                           itemCounts[3] = 9;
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
                  screenStrings = null;
                  // The info page's screenStrings are dropped before System.gc so the collector can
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
                  queueSound(20);
                  stateStep = 3;
                  screenStrings = null;
               }
            }
            else if (stateStep == 20)
            {
               if (keyCode == keyUp || keyCode == KEY_NUM2)
               {
                  // The menu size depends on state. While coinTimeLeft is non-zero it has 2 entries.
                  // Otherwise it has 4 entries while sideQuestState is 0 to 2 and sideQuestIndex is below 5, and 3
                  // entries in other cases.
                  if (coinTimeLeft == 0)
                  {
                     if (sideQuestState >= 0 && sideQuestState < 3 && sideQuestIndex < 5)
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
                  playCursorSound();
               }
               else if (keyCode == keyDown || keyCode == KEY_NUM8)
               {
                  if (coinTimeLeft == 0)
                  {
                     if (sideQuestState >= 0 && sideQuestState < 3 && sideQuestIndex < 5)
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
                  playCursorSound();
               }
               else if (keyCode == keyFire || keyCode == keyFireAlt || keyCode == KEY_NUM5)
               {
                  screenStrings = null;
                  cursorAux = 0;
                  queueSound(6);
                  switch (cursorIndex)
                  {
                     // Entry 0 opens the item grid in use mode (menuMode 1 - 0 = 1) and entry 1
                     // opens it in view mode (menuMode 0). Entries 2 and 3 open info pages 0 and
                     // 1.
                     case 0:
                     case 1:
                        itemCursor = 0;
                        menuMode = 1 - cursorIndex;
                        stateStep = 4;
                        break;
                     case 2:
                     case 3:
                        screenStrings = null;
                        menuKind = cursorIndex - 2;
                        stateStep = 6;
                        break;
                     default:
                        break;
                  }
               }
               else if (keyCode == keyBack || keyCode == -11)
               {
                  queueSound(20);
                  stateStep = 3;
                  screenStrings = null;
               }
            }
            else if (stateStep == 8)
            {
               if (keyCode == keyBack || keyCode == -11)
               {
                  queueSound(3);
                  // Leaving in-game options saves settings and returns to the pause menu, not to
                  // play.
                  saveSettings();
                  stateStep = 7;
                  screenStrings = null;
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
                  screenStrings = null;
                  stateStep = 7;
                  queueSound(3);
               }
               else
               {
                  turnHelpPage(keyCode);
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
                  if (keyCode == keyUp || keyCode == KEY_NUM2 || keyCode == keyDown || keyCode == KEY_NUM8)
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
                  else if (keyCode == keyFire || keyCode == keyFireAlt || keyCode == KEY_NUM5)
                  {
                     queueSound(6);
                     if (cursorIndex == 0)
                     {
                        // Restarting repeats the new-game setup from the title's sub-menu 2.
                        initUnit(0, 1, 0, 0, 0, 1000, 0, 0, 0);
                        restoreState();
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
                  randomAttackMode = 0;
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
            turnHelpPage(keyCode);
            if (keyCode == keyBack || keyCode == -11)
            {
               // Help and options return to whatever screen lastScreen names rather than a fixed
               // one.
               showScreen(backGraphics, lastScreen);
               queueSound(3);
            }
            break;

         case 6:
            if (keyCode == keyBack || keyCode == -11)
            {
               queueSound(3);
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
               queueSound(6);
               showScreen(backGraphics, 2);
               stateStep = 2;
            }
            else if (keyCode == keyFire || keyCode == keyFireAlt)
            {
               queueSound(22);
               units[1].active = 0;
               dialogStep = 6;
               showScreen(backGraphics, 14);
            }
            break;

         case 8:
            if (keyCode == keyBack || keyCode == -11)
            {
               queueSound(6);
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
               queueSound(3);
            }
            break;

         case 11:
            if (keyCode == keyBack || keyCode == -11)
            {
               queueSound(3);
               showScreen(backGraphics, 2);
               stateStep = 1;
            }
            break;

         case 12:
            if (keyCode == keyFire || keyCode == keyFireAlt)
            {
               // Starts a game at stage 1 with a fresh player, 1000 health and 500 power, no
               // items, zero coinsEarned and a 300-second coin timer, then opens screen 22.
               initUnit(0, 1, 0, 0, 0, 1000, 0, 1, 0);
               units[0].health = 1000;
               units[0].mana = 500;
               units[0].special = 0;
               coinsEarned = 0;

               for (int slot = 0; slot < 6; slot++)
               {
                  itemCounts[slot] = 0;
               }

               coinTimeLeft = 300;
               bonusCount = 0;
               mapColumn = 0;
               mapRow = 0;
               stage = 1;
               stateStep = 3;
               showScreen(backGraphics, 22);
            }
            // This test is separate from the select test above, so a key equal to both keyFire and
            // keyBack would run both branches.
            if (keyCode == keyBack || keyCode == -11)
            {
               queueSound(3);
               showScreen(backGraphics, 2);
               stateStep = 1;
            }
            break;

         case 13:
            if (keyCode == keyFire || keyCode == keyFireAlt)
            {
               queueSound(3);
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
               itemCursor = 0;
               // Below 6, each back press clears the scene, loads a stage while dialogStep is
               // below 5, advances the step and plays it. Reaching 6 jumps to 11 and reshows the
               // dialog, and step 11 then goes to the title.
               if (dialogStep < 6)
               {
                  clearPending();
                  if (dialogStep < 5)
                  {
                     loadMainQuestEvent();
                  }

                  dialogStep++;
                  // Once chapter 1's first section is set, the new game is the saved game.
                  if (dialogStep == 1)
                  {
                     saveState();
                  }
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
                  clearPending();
                  busy = true;
                  cursorIndex = 0;
                  showScreen(backGraphics, 2);
               }
               else
               {
                  screenStrings = null;
                  cutsceneFlag = true;
                  // From 6 to 10 back advances the scripted part. Step 9 places the player near
                  // the centre and sets the floor, and step 11 resets to 0 and opens screen 15.
                  dialogStep++;
                  if (dialogStep == 9)
                  {
                     initUnit(0, 1, centerX - 60, scratchValue + 50, 0, 1000, 1, 1, 0);
                     baseY = scratchValue + 60;
                     units[0].groundY = baseY;
                     setUnitState(0, 0, 0);
                  }

                  if (dialogStep == 11)
                  {
                     clearPending();
                     dialogStep = 0;
                     showScreen(backGraphics, 15);
                  }
               }
            }
            break;

         case 15:
            if (keyCode == keyFire || keyCode == keyFireAlt)
            {
               // chapterNumber 4 or 6 loads a stage and starts play. Other values return to the dialog
               // screen 14.
               if (chapterNumber == 4 || chapterNumber == 6)
               {
                  loadMainQuestEvent();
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
               // Each select advances menuRow. Particular counts for mainQuestStep 19, 20, 25 and 29
               // change slot 1's AI or state, and input is then disabled.
               ++menuRow;
               switch (mainQuestStep)
               {
                  case 19:
                     if (menuRow == 4)
                     {
                        eventAttackMode = 11;
                        units[1].kind = 3;
                        units[1].level = 9;
                     }
                     break;
                  case 20:
                     if (menuRow == 6)
                     {
                        setUnitState(1, 14, 0);
                        // Sets slot 1's timer to -30000 right after state 14 is entered.
                        units[1].disruptCount = -30000;
                     }
                     break;
                  case 25:
                  case 29:
                     if (menuRow == 2)
                     {
                        setUnitState(1, 14, 0);
                        units[1].disruptCount = -30000;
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
            // not enough gold and 3 means the item is full. 4 browses the grid and 5 confirms a
            // purchase.
            switch (menuRow)
            {
               case 0:
                  if (keyCode == keyFire || keyCode == keyFireAlt)
                  {
                     menuRow = 4;
                     itemCursor = 0;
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
                  if (keyCode == keyLeft || keyCode == KEY_NUM4)
                  {
                     if (itemCursor-- == 0)
                     {
                        itemCursor = 5;
                     }
                     queueSound(4);
                  }
                  else if (keyCode == keyRight || keyCode == KEY_NUM6)
                  {
                     if (itemCursor++ == 5)
                     {
                        itemCursor = 0;
                     }
                     queueSound(4);
                  }
                  else if (keyCode == keyUp || keyCode == KEY_NUM2)
                  {
                     itemCursor -= 3;
                     if (itemCursor < 0)
                     {
                        itemCursor += 6;
                     }
                     queueSound(4);
                  }
                  else if (keyCode == keyDown || keyCode == KEY_NUM8)
                  {
                     itemCursor += 3;
                     if (itemCursor > 5)
                     {
                        itemCursor -= 6;
                     }
                     queueSound(4);
                  }
                  else if (keyCode == keyFire || keyCode == keyFireAlt || keyCode == KEY_NUM5)
                  {
                     queueSound(6);
                     // The price of cell itemCursor is thresholdTable at 48 + itemCursor. Money below
                     // it leads to step 2, a full stack of 9 leads to step 3, and otherwise to
                     // confirm step 5.
                     if (gold >= thresholdTable[48 + itemCursor])
                     {
                        if (itemCounts[itemCursor] >= 9)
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
                     queueSound(3);
                     menuRow = 1;
                  }
                  break;
               case 5:
                  if (keyCode == keyFire || keyCode == keyFireAlt)
                  {
                     // The purchase adds one item and subtracts the same table price checked in
                     // step 4.
                     itemCounts[itemCursor]++;
                     gold -= thresholdTable[48 + itemCursor];
                     queueSound(10);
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
               // When greetingState is 1 the first select returns to play. Otherwise select advances
               // menuRow while it is below 3.
               if (greetingState == 1)
               {
                  if (++menuRow == 1)
                  {
                     showScreen(backGraphics, 3);
                  }
               }
               else if (menuRow < 3 && ++menuRow == 4)
               {
                  itemCursor = 0;
               }
            }
            break;

         case 22:
            if (stateStep == 7)
            {
               handlePauseMenuKey(keyCode);
               if (keyCode == keyBack)
               {
                  queueSound(3);
                  stateStep = 3;
                  screenStrings = null;
               }
            }
            else if (stateStep == 8)
            {
               if (keyCode == keyBack || keyCode == -11)
               {
                  queueSound(3);
                  saveSettings();
                  stateStep = 7;
                  screenStrings = null;
               }
               else
               {
                  handleOptionsKey(keyCode);
               }
            }
            else if (stateStep == 9)
            {
               turnHelpPage(keyCode);
               if (keyCode == keyBack || keyCode == -11)
               {
                  stateStep = 7;
                  screenStrings = null;
                  queueSound(3);
               }
            }
            else if (stateStep == 10)
            {
               handleConfirmKey(keyCode);
            }
            else if (keyCode == keyLeft || keyCode == KEY_NUM4)
            {
               // Left and right cycle stage through 1 to 7. Stepping left from 1 reaches 0, which
               // wraps to 7, and stepping right from 7 wraps to 1.
               if (--stage == 0)
               {
                  stage = 7;
               }
            }
            else if (keyCode == keyRight || keyCode == KEY_NUM6)
            {
               if (++stage == 8)
               {
                  stage = 1;
               }
            }
            else if (keyCode == KEY_NUM5)
            {
               // Key 53 starts play at the chosen stage. Stages 3 and 2 preset extra counters
               // first, and stage 3 also starts at sectionNumber 4 with actionState 2.
               sectionNumber = 1;
               actionState = 4;
               if (stage == 3)
               {
                  mapColumn = 3;
                  mapRow = 2;
                  sectionNumber = 4;
                  actionState = 2;
                  enterAtMarker = 1;
               }
               else if (stage == 2)
               {
                  mapColumn = 0;
                  mapRow = 6;
               }
               busy = true;
               showScreen(backGraphics, 3);
            }
            else if (keyCode == keyFire)
            {
               queueSound(19);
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
                  queueSound(6);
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
               if (keyCode == keyUp)
               {
                  // Adding 5 and taking the remainder mod 6 steps back without going negative. For
                  // example, 0 becomes 5 and 3 becomes 2.
                  paletteIndex = (paletteIndex + 5) % 6;
                  choice = (choice + 5) % 6;
               }
               else if (keyCode == keyDown)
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

   /*
    * Draws the in-game panels, pickup markers, an animated NPC sequence and wrapped text on a Canvas,
    * and runs the frame loop that drives them. run() repeatedly calls updateScene, repaints the whole
    * screen and then sleeps for a delay that depends on gameSpeed. Nearly all state is held in
    * public static fields shared by the drawing and logic methods, including the loop counters
    * loopIndex and scanIndex, which many methods reuse. A method that overwrites one of these
    * counters must therefore never be called from inside a loop that is still using it. Most artwork
    * comes from sheet images, and each piece is drawn by clipping to a small rectangle and offsetting
    * the whole sheet so that only the wanted region shows.
    */

    public static byte stateFlag;
    /**
     * Second shared counter, used for grid rows in drawPanel and as the scan position in
     * drawWrappedText.
     */
    public static int scanIndex;
    /**
     * Scratch index into the lookup tables, recomputed by each method that uses it before it is
     * read.
     */
    public static int tableOffset;
    public static int tempX;
    public static int tempY;
    public static int stageIndex;
    public static int slotVariant;
    public static int lineStart;
    public static int effectState;
    /**
     * Index 0 is the right edge (screenWidth - 8) and index 1 the left edge (8), both set by
     * setupLayout; pickups and NPC turn points are measured from them.
     */
    public static int[] anchorX = new int[4];
    /**
     * Four 0/1 flags filled by loadTileFlags from the low bits of a tile byte, then read by
     * drawExitMarkers to decide which markers appear.
     */
    public static int[] exitFlags = new int[4];
    public static int sectionRowCount = 0;
    public static int teleporterSwitch;
    public static int teleportStep;
    public static int hpBarLength;
    public static int energyBarLength;
    public static int specialBarLength;
    public static int enemyBarOffsetX;
    public static int enemyBarRowY;
    public static int expBarLength;
    public static int enemyBarLength;
    public static int barLeft;
    public static int barRight;
    public static int hpRowY;
    public static int energyRowY;
    public static int shieldRowY;
    public static int expRowY;
    public static int levelDigitX;
    public static int levelDigitY;
    public static int eventKind, npcBase = 0;
    public static int x;
    public static int y;
    public static int extraLines;

    /**
     * Draws one of two panels depending on menuMode, then a shared frame around both. In mode 0 it
     * also draws a slot map for the current stage with a marker on the current slot. All sheet
     * pieces come from arrowImage.
     */
    private void drawPanel(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Mode 0 tiles a 10 by 9 grid of 9-pixel cells from the sheet region that starts at sheet
        // x 170. Cell (0, 0) lands at (centerX - 47, centerY - 42).
        if (menuMode == 0) {
            for (scanIndex = 0; scanIndex < 9; scanIndex++)
                for (loopIndex = 0; loopIndex < 10; loopIndex++) {
                    x = (centerX - 55) + 8 + loopIndex * 9;
                    y = (centerY - 60) + 18 + scanIndex * 9;
                    graphics.setClip(x, y, 9, 9);
                    graphics.drawImage(arrowImage, x - 170, y, Graphics.LEFT | Graphics.TOP);
                }

            drawMenuLabel(graphics, 2, 1);
        } else {
            // Other modes show a picture window, an orange box holding two wrapped menuNames entries, a
            // blinking cursor and six item counts.
            graphics.setClip(centerX - 43, centerY - 38, 91, 40);
            graphics.drawImage(arrowImage, (centerX - 43) - 34, (centerY - 38) - 28,
                    Graphics.LEFT | Graphics.TOP);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x4A, 0, 0);
            graphics.drawRect(centerX - 44, centerY, 86, 23);
            graphics.setColor(0xFF, 0x94, 0);
            graphics.drawRect(centerX - 43, centerY + 1, 80, 33);
            graphics.setColor(0xFF, 0xB6, 0);
            graphics.fillRect(centerX - 42, centerY + 2, 79, 32);
            // Shifts the two text blocks 2 pixels left; the translate at 102 must undo it, or
            // every later draw would be offset.
            graphics.translate(-2, 0);
            // drawWrappedText returns the number of lines it drew, so subtracting 1 gives the
            // extra lines. The second label is then pushed down 9 pixels for each of them, for
            // example 18 pixels when the first label wraps to three lines.
            extraLines = drawWrappedText(graphics, centerX, centerY + 1, menuNames[36 + itemCursor],
                    80, 1, 2, 1) - 1;
            drawWrappedText(graphics, centerX, (centerY + 1 + 10) + extraLines * 9, menuNames[43 + itemCursor],
                    80, 1, 2, 1);
            graphics.translate(2, 0);
            // Incremented every frame, so the cursor colour alternates between white and cyan on
            // each frame.
            flickerPhase++;

            if (flickerPhase % 2 == 0)
                graphics.setColor(0xFF, 0xFF, 0xFF);
            else
                graphics.setColor(0, 0xFF, 0xFF);

            // The cursor uses the same position entries (36+ for x, 42+ for y) as the six counts
            // drawn below. itemCursor therefore picks which count is outlined.
            graphics.drawRect(
                    (centerX + CodeTables.thresholdTable[36 + itemCursor])
                            - 3,
                    centerY
                            + CodeTables.thresholdTable[42 + itemCursor],
                    18,
                    15);

            for (loopIndex = 0; loopIndex < 6; loopIndex++)
                drawSmallDigit(
                        graphics,
                        (centerX + CodeTables.thresholdTable[36 + loopIndex]) - 2
                                - 3,
                        centerY
                                + CodeTables.thresholdTable[42 + loopIndex]
                                + 1, itemCounts[loopIndex]);

            drawMenuLabel(graphics, 0, 0);
            drawMenuLabel(graphics, 2, 1);
        }
        // The shared frame is built from five clipped sheet pieces: a 13x9 cap, a 110x13 top bar,
        // 12- and 17-wide side columns 73 pixels tall, and a 110x14 bottom bar.
        x = centerX - 5;
        y = centerY - 60;
        graphics.setClip(x, y, 13, 9);
        graphics.drawImage(arrowImage, x - 126, y - 64, Graphics.LEFT | Graphics.TOP);
        x = centerX - 55;
        y = centerY - 51;
        graphics.setClip(x, y, 110, 13);
        graphics.drawImage(arrowImage, x - 29, y, Graphics.LEFT | Graphics.TOP);
        x = centerX - 55;
        y = centerY - 38;
        graphics.setClip(x, y, 12, 73);
        graphics.drawImage(arrowImage, x - 17, y, Graphics.LEFT | Graphics.TOP);
        x = centerX + 38;
        y = centerY - 38;
        graphics.setClip(x, y, 17, 73);
        graphics.drawImage(arrowImage, x, y, Graphics.LEFT | Graphics.TOP);
        x = centerX - 55;
        y = centerY + 35;
        graphics.setClip(x, y, 110, 14);
        graphics.drawImage(arrowImage, x - 29, y - 13, Graphics.LEFT | Graphics.TOP);
        // Resets to the full-screen clip so the text and rectangles that follow are not limited by
        // the last piece's clip.
        graphics.setClip(0, 0, screenWidth, screenHeight);

        if (menuMode == 0) {
            drawTextLine(graphics, centerX - 39, centerY - 40, menuNames[27], 4, 1);
            x = (centerX - 38);
            y = centerY + 20;
            graphics.setClip(x, y, 11, 12);
            graphics.drawImage(arrowImage, x - 139, y, Graphics.LEFT | Graphics.TOP);

            // Stage is 1-based, so stage must be at least 1 here or the table indexes below would
            // go negative.
            stageIndex = stage - 1;
            for (loopIndex = 0; loopIndex < getTableValue(1, stageIndex); loopIndex++) {
                // On stage 3 the first 7 slots, and on stage 2 the first 12, use variant 12, which
                // moves the sheet source 10 pixels right (sheet x 160 instead of 150).
                if ((stage == 3 && loopIndex < 7) || (stage == 2 && loopIndex < 12))
                    slotVariant = 12;
                else
                    slotVariant = 11;

                // slotPositions holds an x table at 2*stageIndex and a y table at 2*stageIndex+1;
                // each byte is an offset from the map origin (centerX - 43, centerY - 38).
                x = (centerX - 43)
                        + readByte(
                                GameRenderer.slotPositions[stageIndex * 2], loopIndex);
                y = (centerY - 38)
                        + readByte(GameRenderer.slotPositions[stageIndex * 2
                                + 1], loopIndex);
                graphics.setClip(x, y, 10, 11);
                graphics.drawImage(arrowImage, x - 150 - (slotVariant - 11) * 10, y,
                        Graphics.LEFT | Graphics.TOP);
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            // sectionNumber is 1-based, so map cell sectionNumber - 1 gets an 8x9 filled
            // marker, inset by 1 pixel inside its 10x11 cell.
            tempX = readByte(GameRenderer.slotPositions[stageIndex * 2],
                    sectionNumber - 1);
            tempY = readByte(GameRenderer.slotPositions[stageIndex * 2 + 1],
                    sectionNumber - 1);
            fillRectColor(graphics, centerX - 43 + tempX + 1, centerY - 38 + tempY + 1, 8,
                    9, 96, 174, 174);
        }
    }

    /**
     * Derives grid size, margins, HUD rows and bar lengths from the screen size; it must run
     * before any drawing that reads these fields.
     */
    private static void setupLayout() {
        // Widths not listed here and not 128 leave columns and gridSize at their previous values,
        // which start at 0.
        if (screenWidth == 176 || screenWidth == 212 || screenWidth == 220
                || screenWidth == 320) {
            columns = 11;
            gridSize = 16;
        } else if (screenWidth == 128) {
            columns = 8;
            gridSize = 16;
        }

        checkpoints[0] = 3;
        checkpoints[1] = 6;
        checkpoints[2] = 9;

        // Screens narrower than 160, and 240-wide screens taller than 280, get a 28-pixel
        // horizontal offset, 10 extra pixels of height and closer checkpoints.
        if (screenWidth >= 160 && (screenWidth != 240 || screenHeight <= 280)) {
            layoutOffsetX = 0;
            extraHeight = 0;
        } else {
            layoutOffsetX = 28;
            extraHeight = 10;
            checkpoints[0] = 2;
            checkpoints[1] = 4;
            checkpoints[2] = 6;
        }

        // Example: with screenHeight 208 and extraHeight 0, groundY is 154, lowerRowY is 167 and
        // upperRowY is 107.
        groundY = screenHeight - 54 + extraHeight;
        lowerRowY = screenHeight - 41 + extraHeight;
        upperRowY = (screenHeight - 41 - 60) + extraHeight;
        gridOffset = 0;
        anchorX[1] = 8;
        anchorX[0] = screenWidth - 8;
        anchorX[3] = screenHeight + 15;

        // layoutVariant is forced to 0, so tableOffset is 0 and the first 17-entry record of
        // hudLayout is used. Entries 4 and 5 of that record are not read.
        layoutVariant = 0;
        tableOffset = layoutVariant * 17;
        hpBarLength = CodeTables.hudLayout[tableOffset + 0];
        energyBarLength = CodeTables.hudLayout[tableOffset + 1];
        specialBarLength = CodeTables.hudLayout[tableOffset + 2];
        enemyBarOffsetX = CodeTables.hudLayout[tableOffset + 3];
        enemyBarRowY = CodeTables.hudLayout[tableOffset + 6];
        expBarLength = CodeTables.hudLayout[tableOffset + 7];
        enemyBarLength = CodeTables.hudLayout[tableOffset + 8];
        barLeft = CodeTables.hudLayout[tableOffset + 9];
        barRight = CodeTables.hudLayout[tableOffset + 10];
        hpRowY = CodeTables.hudLayout[tableOffset + 11];
        energyRowY = CodeTables.hudLayout[tableOffset + 12];
        shieldRowY = CodeTables.hudLayout[tableOffset + 13];
        expRowY = CodeTables.hudLayout[tableOffset + 14];
        levelDigitX = CodeTables.hudLayout[tableOffset + 15];
        levelDigitY = CodeTables.hudLayout[tableOffset + 16];

        // A 212-wide screen takes the lower bar position, like screens narrower than 160; for
        // example, a height of 208 gives barBaseY 183 instead of 172.
        if (screenWidth >= 160 && screenWidth != 212)
            barBaseY = screenHeight - 36;
        else
            barBaseY = screenHeight - 25;
    }

    /**
     * Draws exit markers for the open sides of the current tile, and in some stage and section cases
     * for the tile rows above and below as well.
     */
    private void drawExitMarkers(Graphics graphics) {
        // Loaded on first use only; if loading fails the field stays null and loading is tried
        // again on the next call.
        if (bgImageD == null)
            try {
                bgImageD = Image.createImage("/t/t06.png");
            } catch (Exception ignored) {
            }

        if (sectionRowCount == 1) {
            // Passing mode 1 for the left-edge marker draws the same sheet piece mirrored, using
            // the column-by-column copy in drawMirrorableClip.
            if (exitFlags[0] != 0)
                drawMirrorableClip(graphics, anchorX[0] - 12, centerY - 5, bgImageD, 0, 16, 10, 0, 0);
            if (exitFlags[1] != 0)
                drawMirrorableClip(graphics, anchorX[1] + 12, centerY - 5, bgImageD, 1, 16, 10, 0, 0);
            if (exitFlags[2] != 0 || exitFlags[3] != 0)
                drawMirrorableClip(graphics, 4 + lowerMarkerColumn * gridSize, groundY - 55, bgImageD, 0, 10, 16, 16, 0);
            if (teleporterSwitch == 1 && teleportStep != 0)
                drawMirrorableClip(graphics, 4 + 6 * gridSize, groundY - 55, bgImageD, 0, 10, 16, 16, 0);
        } else if ((stage == 3 && sectionNumber == 4) || (stage == 2 && (sectionNumber == 1 || sectionNumber == 7))) {
            // Unit 0 below upperRowY means the lower half shows the current row (mapRow) and the
            // upper half the row before it. Otherwise the upper half shows the current row and the
            // lower half the next one.
            if (units[0].groundY > upperRowY) {
                // Each loadTileFlags call overwrites exitFlags, so the markers must be drawn
                // between the calls. The checks after the last call read the lower row's flags.
                loadTileFlags(mapColumn, mapRow - 1);
                if (exitFlags[0] != 0) drawMirrorableClip(graphics, anchorX[0] - 12, upperRowY - 30, bgImageD, 0, 16, 10, 0, 0);
                if (exitFlags[1] != 0) drawMirrorableClip(graphics, anchorX[1] + 12, upperRowY - 30, bgImageD, 1, 16, 10, 0, 0);
                loadTileFlags(mapColumn, mapRow);
                if (exitFlags[0] != 0) drawMirrorableClip(graphics, anchorX[0] - 12, lowerRowY - 30, bgImageD, 0, 16, 10, 0, 0);
                if (exitFlags[1] != 0) drawMirrorableClip(graphics, anchorX[1] + 12, lowerRowY - 30, bgImageD, 1, 16, 10, 0, 0);
                if (teleportStep != 0)
                    drawMirrorableClip(graphics, 4 + 6 * gridSize, lowerRowY - 55, bgImageD, 0, 10, 16, 16, 0);
            } else {
                loadTileFlags(mapColumn, mapRow);
                if (exitFlags[0] != 0) drawMirrorableClip(graphics, anchorX[0] - 12, upperRowY - 30, bgImageD, 0, 16, 10, 0, 0);
                if (exitFlags[1] != 0) drawMirrorableClip(graphics, anchorX[1] + 12, upperRowY - 30, bgImageD, 1, 16, 10, 0, 0);
                loadTileFlags(mapColumn, mapRow + 1);
                if (exitFlags[0] != 0) drawMirrorableClip(graphics, anchorX[0] - 12, lowerRowY - 30, bgImageD, 0, 16, 10, 0, 0);
                if (exitFlags[1] != 0) drawMirrorableClip(graphics, anchorX[1] + 12, lowerRowY - 30, bgImageD, 1, 16, 10, 0, 0);
                if (teleportStep != 0)
                    drawMirrorableClip(graphics, 4 + 6 * gridSize, lowerRowY - 55, bgImageD, 0, 10, 16, 16, 0);
            }
            if (exitFlags[3] != 0)
                drawMirrorableClip(graphics, 14 + lowerMarkerColumn * gridSize, lowerRowY - 55, bgImageD, 1, 10, 16, 16, 0);
        } else if (units[0].groundY > upperRowY) {
            if (exitFlags[0] != 0) drawMirrorableClip(graphics, anchorX[0] - 12, lowerRowY - 30, bgImageD, 0, 16, 10, 0, 0);
            if (exitFlags[1] != 0) drawMirrorableClip(graphics, anchorX[1] + 12, lowerRowY - 30, bgImageD, 1, 16, 10, 0, 0);
            if (exitFlags[3] != 0)
                drawMirrorableClip(graphics, 11 + lowerMarkerColumn * gridSize, lowerRowY - 55, bgImageD, 1, 10, 16, 16, 0);
        } else {
            if (exitFlags[0] != 0) drawMirrorableClip(graphics, anchorX[0] - 12, upperRowY - 30, bgImageD, 0, 16, 10, 0, 0);
            if (exitFlags[1] != 0) drawMirrorableClip(graphics, anchorX[1] + 12, upperRowY - 30, bgImageD, 1, 16, 10, 0, 0);
            if (exitFlags[2] != 0)
                drawMirrorableClip(graphics, 11 + upperMarkerColumn * gridSize, upperRowY - 55, bgImageD, 1, 10, 16, 16, 0);
        }
    }

    /**
     * Reads the tile byte at column mapCol of the given row. Rows are pairTable[stage-1][0] bytes
     * wide, so with a width of 10, mapCol 3 and row 2 read byte 23. The four flags are cleared
     * first, so bits that are not set leave 0.
     */
    private void loadTileFlags(int mapCol, int row) {
        for (loopIndex = 0; loopIndex < 4; loopIndex++)
            exitFlags[loopIndex] = 0;

        tileBits = readByte(GameRenderer.tileFlagTables[stage - 1],
                mapCol + row * CodeTables.pairTable[stage - 1][0]);
        tableOffset = tileBits & 15;

        // the low four bits mark the open directions of the tile
        if ((tableOffset & 8) != 0)
            exitFlags[1] = 1;

        if ((tableOffset & 4) != 0)
            exitFlags[0] = 1;

        if ((tableOffset & 2) != 0)
            exitFlags[2] = 1;

        if ((tableOffset & 1) != 0)
            exitFlags[3] = 1;
    }

    /**
     * Loads event number mainQuestStep from 5-int records in storyEvents: stage, column, row, an
     * unread field, then eventKind. sectionNumber is then looked up in that stage's sectionMaps
     * at the same column and row.
     */
    private void loadMainQuestEvent() {
        tableOffset = mainQuestStep * 5;
        stage = GlyphTables.storyEvents[tableOffset];
        mapColumn = GlyphTables.storyEvents[tableOffset + 1];
        mapRow = GlyphTables.storyEvents[tableOffset + 2];
        eventKind = GlyphTables.storyEvents[tableOffset + 4];
        sectionNumber = readByte(GameRenderer.sectionMaps[stage - 1],
                mapColumn + mapRow * CodeTables.pairTable[stage - 1][0]);
        // Both event loaders end by setting actionState to 4.
        actionState = 4;
    }

    /**
     * Same as loadMainQuestEvent, but with 6-int records from sideQuestEvents, where fields 3 and 4 are
     * not read.
     */
    private void loadSideQuestEvent() {
        tableOffset = sideQuestIndex * 6;
        stage = GlyphTables.sideQuestEvents[tableOffset];
        mapColumn = GlyphTables.sideQuestEvents[tableOffset + 1];
        mapRow = GlyphTables.sideQuestEvents[tableOffset + 2];
        eventKind = GlyphTables.sideQuestEvents[tableOffset + 5];

        // Integer division makes this true when sideQuestState is 2 or 3, and in that case eventKind 8
        // is replaced by 0.
        if (eventKind == 8 && sideQuestState / 2 == 1)
            eventKind = 0;

        sectionNumber = readByte(GameRenderer.sectionMaps[stage - 1],
                mapColumn + mapRow * CodeTables.pairTable[stage - 1][0]);
        actionState = 4;
    }

    /**
     * Sets sectionExitState to 1 once the current area counts as cleared. Because of the early return, it
     * is evaluated again only while sectionExitState is 0 or below.
     */
    private static void checkCleared() {
        if (sectionExitState > 0)
            return;

        // The sectionRowCount test guards only the stage 3 case; the stage 2 case applies in any
        // sectionRowCount. In these split cases only the half of the screen that holds unit 0 has to be
        // empty of other active units.
        if ((sectionRowCount == 2 && stage == 3 && sectionNumber == 4) || (stage == 2 && (sectionNumber == 1 || sectionNumber == 7))) {
            sectionExitState = 1;
            if (units[0].y > upperRowY) {
                // not cleared while another active unit is below upperRowY as well
                for (loopIndex = 1; loopIndex < 5; loopIndex++)
                    if (units[loopIndex].active > 0 && units[loopIndex].y > upperRowY) {
                        sectionExitState = 0;
                        break;
                    }
            } else if (units[0].y <= upperRowY) {
                // not cleared while another active unit is above upperRowY as well
                for (loopIndex = 1; loopIndex < 5; loopIndex++)
                    if (units[loopIndex].active > 0 && units[loopIndex].y <= upperRowY) {
                        sectionExitState = 0;
                        break;
                    }
            }
        } else if (units[1].active + units[2].active + units[3].active + units[4].active == 0)
            sectionExitState = 1;

        // Moves cleared from 1 to 2 on the frame the clear is detected; any other value of cleared
        // is left unchanged.
        if (sectionExitState == 1 && cleared == 1)
            cleared = 2;
    }

    /**
     * Steps unit 1 through a scripted sequence, using menuRow as a phase counter that advances by
     * one per call. At 0 it waits for the unit to pass centerX. From 1 to 23 a two-frame image
     * replaces the unit, and at 24 the unit is restored. At 25 it walks right and then back, from
     * 26 to 42 still images are shown, and from 43 it walks left until it nears the left edge,
     * which resets menuRow to 0.
     */
    private void drawNpcWalk(Graphics graphics) {
        try {
            if (menuRow == 0) {
                if (units[1].x > centerX) {
                    setUnitState(1, 0, 0);
                    menuRow = 1;
                    blinkPhase = 0;
                    // npcBase picks which image set phases 1 to 23 use; blinkPhase adds 0 or 1 to
                    // it to choose the frame.
                    npcBase = randomBetween(0, 2) * 14;
                }
            } else if (menuRow < 25) {
                if (menuRow == 24) {
                    units[1].active = 1;
                    setUnitState(1, 2, 0);
                } else {
                    // While an image stands in for the unit, active is 0, so the unit is excluded
                    // from checkCleared and from anything else that tests active.
                    units[1].active = 0;
                    graphics.drawImage(loadImage("/jola/npc[" + (npcBase + blinkPhase) + "].png"),
                            units[1].x, units[1].y - 9, Graphics.BOTTOM
                                    | Graphics.HCENTER);
                    System.gc();
                }
                itemCursor++;
                // itemCursor is shared with the item grid, so the frame flips every fourth call of this method, counted
                // from whatever value itemCursor already holds.
                if (itemCursor % 4 == 0) {
                    if (blinkPhase == 0)
                        blinkPhase = 1;
                    else
                        blinkPhase = 0;
                }
                menuRow++;
            } else if (menuRow == 25) {
                // getUnitFacing returns the unit's direction field. While it is 0 the unit turns
                // and walks once past anchorX[0] - 2, and after that it waits to cross back past
                // centerX.
                if (getUnitFacing(1) == 0) {
                    if (units[1].x > anchorX[0] - 2) {
                        setUnitFacing(1, 1);
                        setUnitState(1, 1, 0);
                    }
                } else if (units[1].x < centerX) {
                    setUnitState(1, 0, 0);
                    menuRow++;
                    npcBase = randomBetween(0, 2) * 6;
                }
            } else if (menuRow < 35) {
                units[1].active = 0;
                graphics.drawImage(loadImage("/jola/npc[" + (npcBase + 10) + "].png"),
                        units[1].x, units[1].y - 9, Graphics.BOTTOM
                                | Graphics.HCENTER);
                System.gc();
                menuRow++;
            } else {
                if (menuRow < 43) {
                    if (menuRow == 42) {
                        units[1].active = 1;
                        setUnitState(1, 2, 0);
                    } else {
                        if (npcBase == 0)
                            graphics.drawImage(loadImage("/jola/npc[11].png"), units[1].x, units[1].y - 9,
                                    Graphics.BOTTOM | Graphics.HCENTER);
                        else
                            graphics.drawImage(loadImage("/jola/npc[" + (npcBase + 10) + "].png"),
                                    units[1].x, units[1].y - 9, Graphics.BOTTOM
                                            | Graphics.HCENTER);
                        System.gc();
                    }
                    menuRow++;
                } else {
                    units[1].active = 1;
                    if (units[1].x < anchorX[1] + 2) {
                        setUnitFacing(1, 0);
                        setUnitState(1, 1, 0);
                        // Back near the left edge the unit is turned, set walking and the whole
                        // sequence restarts from phase 0.
                        menuRow = 0;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws nothing when coinTimeLeft is 0 or negative.
     */
    private void drawBanner(Graphics graphics) {
        if (coinTimeLeft <= 0)
            return;

        drawNumber(graphics, centerX - 18, 2, coinTimeLeft, 0);
    }

    /**
     * Loops until running becomes false; the flag is checked once per frame.
     */
    public final void run() {
        while (running) {
            Thread.yield();
            updateScene();
            repaint(0, 0, screenWidth, screenHeight);
            // serviceRepaints waits for the repaint to finish before the sleep, so update, paint
            // and sleep never overlap.
            serviceRepaints();

            try {
                // With the default gameSpeed of 3 the delay is 50 + extraDelay milliseconds; each
                // step lower adds 30, so gameSpeed 1 gives 110 + extraDelay.
                Thread.sleep(50 + extraDelay + (3 - gameSpeed) * 30);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private static int getTableValue(int table, int position) {
        return CodeTables.tertiaryCodeTable[table][position];
    }

    private static int getUnitState(int unit) {
        return units[unit].state;
    }

    /**
     * Returns the direction field, which callers pass as the mirror mode for drawing.
     */
    private static int getUnitFacing(int unit) {
        return units[unit].facing;
    }

    private static int getUnitFrame(int unit) {
        return units[unit].frame;
    }

    private static int getUnitLevel(int unit) {
        return units[unit].level;
    }

    /**
     * Repeats one sprite across the row, enough copies to reach the right edge. Example:
     * screenWidth 176, x 0, no offset and step 16 give 176/16 + 1 = 12 copies. Each copy is
     * shifted left by layoutOffsetX and the sprite's own offsets.
     */
    private void drawSpriteRow(Graphics graphics, int x, int y, int step, int spriteIndex) {
        for (loopIndex = 0; loopIndex < ((screenWidth - x) + layoutOffsetX) / step + 1; loopIndex++)
            drawFullImage(graphics, (x + step * loopIndex) - layoutOffsetX - CodeTables.shortTableA[spriteIndex], y - CodeTables.shortTableB[spriteIndex], chrImages[spriteIndex]);
    }

    /**
     * Uses the shared loopIndex as the unit index, so the caller must set it to the unit first. It
     * draws only when effectState equals stateA or stateB, mirrored according to the unit's
     * direction.
     */
    private void drawActorFrame(Graphics graphics, int stateA, int stateB, int offsetX, int lift, int imageIndex) {
        if (effectState == stateA || effectState == stateB)
            drawMirrorableImage(graphics, units[loopIndex].x + offsetX * facingSign,
                    units[loopIndex].y - lift, effectImages[imageIndex], getUnitFacing(loopIndex),
                    effectImages[imageIndex].getWidth(), effectImages[imageIndex].getHeight(), 0, 0);
    }

    /**
     * Clamps hp to the range 0 to maxHp. Example: hp 90, maxHp 100, amount 25 gives 100.
     */
    private static void adjustActorHealth(int unit, int amount) {
        units[unit].health += amount;

        if (units[unit].health > units[unit].maxHealth)
            units[unit].health = units[unit].maxHealth;

        if (units[unit].health < 0)
            units[unit].health = 0;
    }

    /**
     * Clamps mana to the range 0 to 1000.
     */
    private static void adjustActorMana(int unit, int amount) {
        units[unit].mana += amount;

        if (units[unit].mana > 1000)
            units[unit].mana = 1000;

        if (units[unit].mana < 0)
            units[unit].mana = 0;
    }

    /**
     * Clamps special, the rage meter, to the range 0 to 1000.
     */
    private static void adjustActorRage(int unit, int amount) {
        units[unit].special += amount;

        if (units[unit].special > 1000)
            units[unit].special = 1000;

        if (units[unit].special < 0)
            units[unit].special = 0;
    }

    /**
     * Only the lower bound of 0 is enforced; experience has no upper limit here.
     */
    private static void adjustActorExperience(int unit, int amount) {
        units[unit].experience += amount;

        if (units[unit].experience < 0)
            units[unit].experience = 0;
    }

    private static void addGold(int amount) {
        gold += amount;
    }

    private void playCursorSound() {
        queueSound(4);
    }

    private static int getThreshold(int sectionStart, int offset) {
        return CodeTables.thresholdTable[sectionStart + offset];
    }

    private static void fillScreen(Graphics graphics, int red, int green, int blue) {
        graphics.setColor(red, green, blue);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void drawFullImage(Graphics graphics, int x, int y, Image image) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(image, x, y, Graphics.TOP
                | Graphics.LEFT);
    }

    /**
     * Mode 0 draws at the current clip without setting one. Any other mode draws a mirrored copy
     * clipWidth pixels wide that ends at x + offsetX. Afterwards the clip is always reset to the full
     * screen.
     */
    private static void drawMirrorableImage(Graphics graphics, int x, int y, Image image, int mode, int clipWidth, int clipHeight, int offsetX, int offsetY) {
        if (mode != 0) {
            int startX = (x - clipWidth) + offsetX;
            int startY = y - offsetY;

            // mirrored: copy one pixel column at a time in reverse order
            for (int i = 0; i < clipWidth; i++) {
                graphics.setClip(startX + i, startY, 1,
                        clipHeight);
                // For column i the image lands at startX - clipWidth + 2i + 1, so the visible source
                // column is clipWidth - 1 - i; column 0 shows the image's rightmost pixel.
                graphics.drawImage(image, ((startX - clipWidth) + i * 2) + 1,
                        startY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            graphics.drawImage(image, x - offsetX, y - offsetY,
                    Graphics.TOP | Graphics.LEFT);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Mode 0 clips to a clipWidth by clipHeight window at x and shows the image shifted by the
     * offsets. Mode 1 draws the same window mirrored and ending at x, with one pixel less offset
     * when clipWidth is even. For example, clipWidth 16 puts the first column at x - 17.
     */
    private static void drawMirrorableClip(Graphics graphics, int x, int y, Image image, int mode, int clipWidth, int clipHeight, int offsetX, int offsetY) {
        int startX = x - mode * clipWidth;
        if (mode != 0) {
            if (clipWidth % 2 == 0)
                startX--;

            // mirrored: copy one pixel column at a time in reverse order
            for (int i = 0; i < clipWidth; i++) {
                graphics.setClip(startX + i, y, 1, clipHeight);
                // The visible source column for column i is clipWidth - 1 - i + offsetX, so offsetX
                // picks which part of the sheet is mirrored.
                graphics.drawImage(image, ((startX - clipWidth) + i * 2) + 1 - offsetX,
                        y - offsetY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            graphics.setClip(startX, y, clipWidth, clipHeight);
            graphics.drawImage(image, startX - offsetX, y - offsetY,
                    Graphics.TOP | Graphics.LEFT);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawOffsetImage(Graphics graphics, int x, int y, Image image, int spriteIndex) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(image, x - CodeTables.shortTableA[spriteIndex],
                y - CodeTables.shortTableB[spriteIndex], Graphics.TOP
                        | Graphics.LEFT);
    }

    private void drawSpriteFrame(Graphics graphics, int x, int y, Image image, int mode, int spriteIndex) {
        drawMirrorableClip(graphics, x - CodeTables.shortTableA[spriteIndex],
                y - CodeTables.shortTableB[spriteIndex], image, mode,
                image.getWidth(), image.getHeight(), 0, 0);
    }

    /**
     * Label 5 is redirected to label 65 and indented 3 pixels less; the text sits 2 pixels right
     * of the indent and 1 pixel above y.
     */
    private void drawLabelWithIcon(Graphics graphics, int x, int y, int labelIndex) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(chrImages[76], x, y, Graphics.TOP | Graphics.LEFT);
        int indent = 7;

        if (labelIndex == 5) {
            labelIndex = 65;
            indent -= 3;
        }

        drawTextLine(graphics, (x + indent) - 2, (y + 2) - 3, menuNames[labelIndex],
                4, 2);
    }

    /**
     * The extra argument is not used. The clip is reset to the full screen after drawing so
     * callers start from a known clip.
     */
    private static void drawTextLine(Graphics graphics, int x, int y, String text, int anchor, int extra) {
        FontRenderer.drawString(graphics, x, y, text, anchor);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Wraps text to a budget of width / (glyphWidth + 1) characters per line; for example, width
     * 80 and glyph width 4 give 16. Lines are drawn baseline + 2 + lineGap pixels apart, and the
     * return value is the number of lines drawn. It overwrites the shared tempX, lineStart,
     * lineEnd, loopIndex and scanIndex, so it must not be called inside a loop that uses them.
     */
    private static int drawWrappedText(Graphics graphics, int x, int y, String text, int width, int anchor, int extra, int lineGap) {
        tempX = text.length();
        maxCharsPerLine = 0;
        lineStart = 0;
        int lastBreak = 0;
        maxCharsPerLine = width / (FontRenderer.glyphWidth + 1);

        loopIndex = 0;
        while (lineStart <= tempX) {
            // A single space at the start of a line is skipped, so a line never begins with the
            // space it was broken at.
            if (text.charAt(lineStart) == ' ') {
                lineStart++;
                if (lineStart >= tempX)
                    break;

            }
            lineEnd = lineStart + 1;
            // Spaces within budget are remembered as break points. The first space beyond budget,
            // or reaching the end over budget, ends the line at the last remembered break, or at
            // the budget when the line has none; reaching the end within budget takes the rest.
            lastBreak = lineStart + maxCharsPerLine;
            for (scanIndex = lineEnd; scanIndex <= tempX; scanIndex++) {
                lineEnd = scanIndex;
                if (scanIndex < tempX) {
                    if (text.charAt(scanIndex) != ' ')
                        continue;

                    if (scanIndex - lineStart <= maxCharsPerLine) {
                        lastBreak = scanIndex;
                        continue;
                    }
                    lineEnd = lastBreak;
                    break;
                }
                if (scanIndex - lineStart <= maxCharsPerLine)
                    continue;

                lineEnd = lastBreak;
                break;
            }

            drawTextLine(graphics,x,y + (FontRenderer.baseline + 2 + lineGap) * loopIndex,
                    text.substring(lineStart, lineEnd), anchor, extra);
            // Trace for "ab cd ef" with a budget of 5: the end is reached at 8 > 5, so the line
            // ends at the break at 5 and "ab cd" is drawn. The space is skipped, "ef" fits, and 2
            // is returned.
            lineStart = lineEnd;
            if (lineStart < tempX) {
                loopIndex++;
                continue;
            }
            break;
        }
        return loopIndex + 1;
    }

    /**
     * Measures how many visual lines {@link #drawWrappedText} would render for
     * {@code text} given the same character-budget wrap algorithm.
     */
    private static int measureWrappedLines(String text, int width, int maxLines) {
        // Repeats the wrap scan of drawWrappedText without drawing. It still writes the shared
        // lineEnd field, so "ab cd ef" with a budget of 5 returns 2 here as well.
        int length = text.length();
        int start = 0;
        int maxChars = width / (FontRenderer.glyphWidth + 1);
        int lastSpace = 0;
        int lines = 0;
        while (start <= length) {
            if (text.charAt(start) == ' ') {
                start++;
                if (start >= length)
                    break;
            }
            lineEnd = start + 1;
            lastSpace = start + maxChars;
            for (int n = lineEnd; n <= length; n++) {
                lineEnd = n;
                if (n < length) {
                    if (text.charAt(n) != ' ')
                        continue;
                    if (n - start <= maxChars) {
                        lastSpace = n;
                        continue;
                    }
                    lineEnd = lastSpace;
                    break;
                }
                if (n - start <= maxChars)
                    continue;
                lineEnd = lastSpace;
                break;
            }
            // The count rises only when text remains after a line, so the final line is added by
            // the + 1 in the return.
            start = lineEnd;
            if (start >= length)
                break;
            lines++;
        }
        return lines + 1;
    }

   /*
    * Sets the canvas up for a new screen id and draws that screen's first frame, with most of the
    * work going into building a stage map section. showScreen first drops image and text references,
    * and clears the whole chrImages image array for screen 22. It then either parks the request while busy
    * or runs the setup for that id. Stage setup places the ground line and unit 0, may hand off to an
    * event screen, and otherwise reads tile bytes for one or two rows of cells. It fills the per-cell
    * arrays, draws props and spawns units. All state lives in static fields shared with the other
    * methods, and queueSound queues the music of the screen.
    */

    /**
     * loopIndex, rowIndex and stackIndex are static scratch counters reused as loop variables, so
     * the loops here depend on the methods they call leaving them unchanged.
     */
    public static int loopIndex;
    public static int rowIndex;
    public static int stackIndex;
    public static int workValue;
    /**
     * eventRowOffset is the start of the current event's record in the event tables, for example
     * mainQuestStep * 5 or sideQuestIndex * 6.
     */
    public static int eventRowOffset;
    /**
     * tileCode holds the tile code just read for the current cell.
     */
    public static int tileCode;
    /**
     * timeSeconds and timeTensDigit are reused both as unit parameters for an event and as the
     * tile meta byte of the current cell.
     */
    public static int timeSeconds;
    public static int timeTensDigit;
    /**
     * hudX is the map row used by one-row sections, and unitSpawnY is a y value worked out per cell from
     * the tile code and row.
     */
    public static int hudX;
    public static int workIndex;
    /**
     * screen is the id of the current screen. showScreen sets it to the request, to 800 while
     * busy, or directly to 16 to 19 when an event takes over.
     */
    public static int screen = 0;
    /**
     * Per-cell meta values above 10, with 0 for every other cell. It uses the same column + row *
     * 11 indexing as cellCodes.
     */
    public static int[] cellItems = new int[23];
    public static int stepCount = 0;
    /**
     * drawDone is cleared on every showScreen call, so screen 1 always draws its title strips on
     * entry.
     */
    public static int drawDone;
	
	/**
	 * Created on first use by randomBetween.
	 */
	public static Random random;
    public int pendingScreen;

	/**
	 * Strict open interval test. With center 10 and range 3 it is true for 8 through 12 and false
	 * for 7 and 13.
	 */
	private static boolean inRange(int center, int value, int range)
    {
        boolean inRange = false;
        if(center -range < value && value < center +range)
        {
            inRange=true;
        }
        return inRange;
    }

    /**
     * Returns a value from a up to b - 1, or a itself when a equals b, which avoids a modulo by
     * zero. randomBetween(0, 2) yields 0 or 1.
     */
    private static int randomBetween(int a, int b)
    {
        if(random==null)
        {            
            random=new Random();
        }
        return a==b?a:(Math.abs(random.nextInt()) %(b-a) +a);
    }
	
    /**
     * Synchronized on this canvas, so two calls cannot interleave their resets of the shared
     * statics. gm is the requested screen id.
     */
    private synchronized void showScreen(Graphics g, int gm)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Every screen starts as not yet drawn, so one-time drawing such as screen 1 runs again.
        drawDone = 0;
        // Background images and text arrays are dropped so System.gc below can reclaim them before
        // the new screen loads its own.
        if(bgImageA != null)
            bgImageA = null;
        if(bgImageB != null)
            bgImageB = null;
        if(bgImageC != null)
            bgImageC = null;
        if(bgImageD != null)
            bgImageD = null;
        
        screenStrings = null;
        helpText = null;
        // Only screen 22 releases the whole chrImages image set.
        if(gm == 22)
        {
            loopIndex = 0;
            do
            {
                if(loopIndex >= chrImages.length)
                    break;
                chrImages[loopIndex] = null;
                loopIndex++;
            } while(true);
        }
        System.gc();
       
        // Any exception from here on is swallowed, so a screen can be left with only part of its
        // state set.
        try
        {
        if(busy)
        {
            // remember the requested screen while busy
            pendingScreen = gm;
            // The real request waits in pendingScreen while screen holds the 800 marker.
            screen = 800;
            
        }
        else
        {
            // lastScreen is saved before screen is overwritten. The menuRow and animation counters
            // restart for every new screen.
            lastScreen = screen;
            screen = gm;
            menuRow = 0;
            itemCursor = 0;
            blinkPhase = 0;
            switch(gm)
            {
                // Screens 0, 24 and 99 share one logo layout and pick image index 0, 1 or 2. For
                // example, gm 24 loads "/t/lo1.png", centred by anchor 3 (HCENTER | VCENTER) on a
                // white fill.
                case 0:
                case 24:
                case 99:
                {
                    loopIndex = 0;
                    if(gm == 24)
                        loopIndex = 1;
                    else
                    if(gm == 99)
                        loopIndex = 2;
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(loadImage((new StringBuffer("/t/lo")).append(loopIndex).append(".png").toString()), centerX, centerY, 3);
                    break;
                }
                
                case 1:
                    if(drawDone == 0)
                    {
                        loopIndex = 0;
                        do
                        {
                            if(loopIndex >= 3)
                                break;
                            // Three title strips are drawn 50 px apart at y 0, 50 and 100, with
                            // anchor 20 (TOP | LEFT).
                            g.drawImage(loadImage((new StringBuffer("/title2/title")).append(loopIndex).append(".png").toString()), 0, loopIndex * 50, 20);
                            loopIndex++;
                        } while(true);
                        drawDone = 1;
                    }
                    break;
					
                case 2:
                    // menuNames is not cleared at the top of showScreen, so the menu names load once
                    // and are then kept.
                    if(menuNames == null)
                        menuNames = loadStrings("menuname");
                    
                    drawDone = 0;
                    coinTimeLeft = 0;
                    shake = 0;
                    // Every cell code and count is cleared so no prop or item carries over from a
                    // previous map.
                    loopIndex = 0;
                    do
                    {
                        if(loopIndex >= MAX_ITEMS)
                            break;
                        cellItems[loopIndex] = 0;
                        cellCodes[loopIndex] = 0;
                        loopIndex++;
                    } while(true);
                    stateStep = 0;
                    
                    clearMonsterSlots();
                    
                    clearProjectileSlots();
                    
                    drawTitleBackdrop(g);

                    initUnit(1, 1, -15, groundY, 0, 1000, 1, 1, 0);
                    
                    // Worked example: with screenHeight 160 and extraHeight 0, baseY is 144, the y
                    // where unit 1 is placed after initUnit.
                    baseY = (screenHeight - 16) + extraHeight;
                    units[0].active = 0;
                    units[1].groundY = baseY;
                    setUnitState(1, 1, 1);
                    break;
					
                case 3:
                    try
                    {
                        g.setColor(0);
                        // sectionRowCount 2 marks two-row sections, which are stage 3 up to sectionNumber 7 and
                        // stage 2 up to sectionNumber 12. Every other section takes the one-row path.
                        stepCount = 3;
                        if((stage == 3 && sectionNumber <= 7) || (stage == 2 && sectionNumber <= 12))
                        {
                            sectionRowCount = 2;
                        } else
                        {
                            sectionRowCount = 1;
                        }
                        switch(stage)
                        {
                            // For any other stage, groundY and baseY keep their previous values.
                            default:
                                break;

                            case 1:
                            case 6:
                            case 7:
                                // Worked example: with screenHeight 160 and extraHeight 0, groundY
                                // is 106, or 120 when layoutVariant is 2, and baseY is then 118 or
                                // 132.
                                groundY = screenHeight - 54 + extraHeight;
                                if(layoutVariant == 2)
                                    groundY += 14;
								
                                baseY = groundY + 12;
                                break;

                            case 2:
                                groundY = screenHeight - 54 + extraHeight;
                                if(layoutVariant == 2)
                                    groundY += 14;
									
                                // Two-row sections stand on lowerRowY, and later sections stand 6
                                // px below groundY.
                                if(sectionNumber <= 12)
                                    baseY = lowerRowY;
                                else
                                    baseY = groundY + 6;
                                break;

                            case 3:
                                groundY = screenHeight - 54 + extraHeight;
                                if(layoutVariant == 2)
                                    groundY += 14;
									
                                if(sectionNumber <= 7)
                                    baseY = lowerRowY;
                                else
                                    baseY = groundY + 6;
                                break;

                            case 4:
                                groundY = screenHeight - 54 + extraHeight;
                                if(layoutVariant == 2)
                                    groundY += 14;
									
                                // Stage 4 also uses lowerRowY up to sectionNumber 6, but sectionRowCount stays
                                // 1 there, so it still reads one tile row.
                                if(sectionNumber <= 6)
                                    baseY = lowerRowY;
                                else
                                    baseY = groundY + 6;
                                break;

                            case 5:
                                // Stage 5 uses a 48 px margin, and baseY equals groundY.
                                groundY = screenHeight - 48 + extraHeight;
                                if(layoutVariant == 2)
                                    groundY += 14;
									
                                baseY = groundY;
                                break;
                        }
                        activeSlot = 0;
                        teleportStep = 0;
                        // paintScene draws 9 px higher. The translate is undone right away because
                        // the later tile drawing subtracts 9 itself.
                        g.translate(0, -9);
                        paintScene(g);
						
                        g.translate(0, 9);
						
                        clearMonsterSlots();

                        clearProjectileSlots();
						
                        // The effect state is cleared so timers from the previous section do not
                        // fire in the new one.
                        effectSlots[4][0] = 0;
                        loopIndex = 0;
                        do
                        {
                            if(loopIndex >= 8)
                                break;
                            comboState[loopIndex] = 0;
                            loopIndex++;
                        } while(true);
                        menuRow = 1;
                        // One-row maps always put unit 0 in row 0. rowOffset 11 means the upper
                        // row, which sits 60 px above baseY.
                        if(sectionRowCount == 1)
                            units[0].rowOffset = 0;
                        findMarkers();
						
                        // actionState selects how unit 0 enters. 1 and 2 pick a side from the
                        // checkpoint match, 4 enters at anchorX[1], 8 at anchorX[0], and 16 at
                        // column 6.
                        switch(actionState)
                        {
                            default:
                                break;

                            case 1:
                                // With enterAtMarker 1, unit 0 is dropped onto the upper row at
                                // column upperMarkerColumn. With gridSize 16 and upperMarkerColumn 3, x
                                // is 58.
                                if(enterAtMarker == 1)
                                {
                                    units[0].facing = randomBetween(0, 2);
                                    units[0].x = upperMarkerColumn * gridSize + 10;
                                    units[0].rowOffset = 11;
                                    units[0].groundY = baseY - 60;
                                    units[0].y = units[0].groundY;
                                    break;
                                } 
                                else if(units[0].tileIndex == checkpoints[2])
                                {
                                    units[0].facing = 1;
                                    units[0].x = anchorX[0] - 1;
                                } 
                                else 
                                {
                                    units[0].facing = 0;
                                    units[0].x = anchorX[1] + 1;
                                }
                                units[0].groundY = baseY;
                                units[0].y = units[0].groundY;
                                break;

                            case 2:
                                if(enterAtMarker == 1)
                                {
                                    units[0].facing = randomBetween(0, 2);
                                    units[0].x = lowerMarkerColumn * gridSize + 10;
                                    units[0].groundY = baseY;
                                    units[0].y = units[0].groundY;
                                } 
                                else if(units[0].tileIndex == checkpoints[2] + 11)
                                {
                                    units[0].facing = 1;
                                    units[0].x = anchorX[0] - 1;
                                } 
                                else if(units[0].tileIndex == checkpoints[1] + 11)
                                {
                                    units[0].facing = randomBetween(0, 2);
                                    units[0].x = lowerMarkerColumn * gridSize + 8;
                                } 
                                else 
                                {
                                    units[0].facing = 0;
                                    units[0].x = anchorX[1] + 1;
                                }
                                units[0].groundY = baseY;
                                units[0].y = units[0].groundY;
                                break;

                            case 4:
                                units[0].facing = 0;
                                units[0].x = anchorX[1] + 1;
                                // The current row is kept: rowOffset 11 places unit 0 60 px
                                // higher.
                                if(units[0].rowOffset == 11)
                                    units[0].groundY = baseY - 60;
                                else
                                    units[0].groundY = baseY;
                                units[0].y = units[0].groundY;
                                break;

                            case 8:
                                units[0].facing = 1;
                                units[0].x = anchorX[0] - 1;
                                if(units[0].rowOffset == 11)
                                    units[0].groundY = baseY - 60;
                                else
                                    units[0].groundY = baseY;
                                units[0].y = units[0].groundY;
                                break;

                            case 16:
                            {
                                units[0].facing = 1;
                                // With gridSize 16, x is 6 * 16 + 4 = 100.
                                units[0].x = 6 * gridSize + 4;
                                units[0].groundY = baseY;
                                units[0].y = units[0].groundY;
                                break;
                            }
                        }
                    } catch(Exception exception)
                    {
                    }
                    // Unit 0 is reset and activated even if the placement above threw.
                    resetUnitState(0);
                    units[0].active = 1;
                    if(coinTimeLeft == 0)
                    {
                        // These mainQuestStep values set cleared to 1, which blocks the event check
                        // that follows.
                        switch(mainQuestStep)
                        {
                            case 8:
                            case 12:
                            case 16:
                            case 20:
                            case 25:
                            case 29:
                                if(cleared == 0)
                                    cleared = 1;
                                break;
                        }
                        if(mainQuestStep == 3)
                            pendingBonus = 1;
                        // Each event entry spans 5 ints, and its first three must equal stage,
                        // mapColumn and mapRow. For mainQuestStep 2 that reads indices 10, 11
                        // and 12.
                        eventRowOffset = mainQuestStep * 5;
                        if(stage == storyEvents[eventRowOffset] && mapColumn == storyEvents[eventRowOffset + 1] && mapRow == storyEvents[eventRowOffset + 2] && cleared != 1)
                        {
                            // timeTensDigit defaults to 3. When chapterNumber is outside 1 to 7,
                            // timeSeconds keeps whatever value it last held.
                            timeTensDigit = 3;
                            switch(chapterNumber)
                            {
                                case 1:
                                    timeSeconds = 1;
                                    timeTensDigit = 1;
                                    break;

                                case 2:
                                    timeSeconds = 8;
                                    break;

                                case 3:
                                    timeSeconds = 8;
                                    break;

                                case 4:
                                    timeSeconds = 9;
                                    break;

                                case 5:
                                    timeSeconds = 9;
                                    break;

                                case 6:
                                    timeSeconds = 9;
                                    break;

                                case 7:
                                    timeSeconds = 10;
                                    break;
                            }
                            // The event unit is placed 40 px right of centre on unit 0's row.
                            initUnit(1, 0, centerX + 40, units[0].y, 1, 10, timeTensDigit, timeSeconds, units[0].rowOffset);
                            setUnitState(1, 0, 1);
                            units[1].groundY = units[0].groundY;
                            loadMainQuestEvent();
                            drawDone = 0;
                            // The screen id is set directly, and the return skips all tile setup
                            // for this visit. chapterNumber must be at least 1 for the chapterEventEnds index
                            // below.
                            screen = 16;
                            resetScreenLayout();
                            menuRow = 0;
                            if((chapterEventEnds[chapterNumber - 1] - 1) == mainQuestStep)
                                queueSound(24);
                            else
                                queueSound(22);
                            return;
                        }
                        // Entries here span 6 ints. With sideQuestIndex 4 the compared values are at
                        // indices 24, 25 and 26.
                        if((sideQuestState == 0 || sideQuestState == 2) && sideQuestIndex < 5)
                        {
                            eventRowOffset = sideQuestIndex * 6;
                            if(stage == sideQuestEvents[eventRowOffset] && mapColumn == sideQuestEvents[eventRowOffset + 1] && mapRow == sideQuestEvents[eventRowOffset + 2])
                            {
                                if(sideQuestIndex == 4 && sideQuestState == 2)
                                    finalFlag = 1;
                                loadSideQuestEvent();
                                drawDone = 0;
                                screen = 17;
                                resetScreenLayout();
                                menuRow = 0;
                                if(sideQuestState == 2)
                                    queueSound(24);
                                else
                                    queueSound(22);
                                return;
                            }
                        }
                        // pendingBonus becomes 1 when screen 18 is taken. The next qualifying
                        // entry fails this test and resets it to 0 at the line below, so the event
                        // fires every other time. Setting pendingBonus to 1 when mainQuestStep is 3
                        // suppresses it.
                        if(stage == 4 && mapColumn == 0 && mapRow == 1 && pendingBonus == 0 && mainQuestStep >= 4)
                        {
                            pendingBonus = 1;
                            screen = 18;
                            drawDone = 0;
                            menuRow = 0;
                            return;
                        }
                        pendingBonus = 0;
                        // greetingState toggles the same way, so screen 19 is not shown on two
                        // entries in a row.
                        if(stage == 3 && mapColumn == 2 && mapRow == 3 && greetingState == 0 && (sideQuestIndex >= 3 || (sideQuestIndex == 2 && sideQuestState == 5)))
                        {
                            greetingState = 2;
                            screen = 19;
                            menuRow = 0;
                            return;
                        }
                        greetingState = 0;
                    }
                    if(sectionRowCount == 2)
                    {
                        // two tile rows of 11 cells per map section
                        for(loopIndex = 0; loopIndex < columns; loopIndex++)
                        {
                            for(rowIndex = 0; rowIndex < 2; rowIndex++)
                            {
                                // Each two-row section takes 22 bytes, one 11-byte run per row.
                                // For sectionNumber 2, row 1 and column 4, the index is 22 + 11 + 4 = 37,
                                // which requires columns to be at most 11.
                                tileCode = readByte(GameRenderer.tileData[stage - 1], (sectionNumber - 1) * 22 + rowIndex * 11 + loopIndex);
                                switch(tileCode)
                                {
        
                                case 10:
                                    {
                                        // Code 10 draws the chrImages[175] marker and records its
                                        // column as lowerMarkerColumn for row 0 or upperMarkerColumn for row
                                        // 1.
                                        g.drawImage(chrImages[175], gridOffset + loopIndex * gridSize - 32 + 20, lowerRowY - rowIndex * 60 - 42 - 9, 20);
                                    if(rowIndex == 0)
                                        lowerMarkerColumn = loopIndex;
                                    else
                                        upperMarkerColumn = loopIndex;
                                    } break;
        
                                    case 40:
                                    case 41:
                                    case 42:
                                        drawFullImage(g, gridOffset + loopIndex * gridSize + 7 - 1, baseY - rowIndex * 60 - 9, chrImages[170]);
                                        break;
        
                                    // Code 50 draws a stack of five chrImages[99] blocks 12 px apart,
                                    // and the upper row's stack is shifted 60 px up.
                                    case 50:
                                        if(rowIndex == 0)
                                        {
                                            for(stackIndex = 0; stackIndex < 5; stackIndex++)
                                                drawOffsetImage(g, gridOffset + loopIndex * gridSize + 7, baseY - stackIndex * 12 - 9, chrImages[99], 99);

                                        } else
                                        {
                                            for(stackIndex = 0; stackIndex < 5; stackIndex++)
                                                drawOffsetImage(g, gridOffset + loopIndex * gridSize + 7, baseY - 60 - stackIndex * 12 - 9, chrImages[99], 99);

                                        }
                                        break;
        
                                    case 51:
                                        if(rowIndex == 0)
                                            drawOffsetImage(g, gridOffset + loopIndex * gridSize + 7, baseY + 12 - 9, chrImages[99], 99);
                                        break;
        
                                    default:
                                        break;
                                }
                                // The cell code is stored at column + row * 11 so row 1 lands in
                                // slots 11 to 21.
                                cellCodes[loopIndex + rowIndex * 11] = tileCode;
                                timeSeconds = readByte(GameRenderer.tileMeta[stage - 1], (sectionNumber - 1) * 22 + rowIndex * 11 + loopIndex);
                                // Codes 1 to 49 raise unitSpawnY 15 px. With baseY 118, a code of 20 in
                                // row 1 gives 118 - 15 - 60 = 43.
                                if(tileCode > 0 && tileCode < 50)
                                    unitSpawnY = baseY - 15 - rowIndex * 60;
                                else
                                    unitSpawnY = baseY - rowIndex * 60;
                                // Meta values above 10 become the cell's count, except 36 while
                                // coinTimeLeft is positive.
                                if(timeSeconds > 10 && (coinTimeLeft <= 0 || timeSeconds != 36))
                                    cellItems[loopIndex + rowIndex * 11] = timeSeconds;
                                else
                                    cellItems[loopIndex + rowIndex * 11] = 0;
                                // The first and last columns never spawn a unit.
                                if(loopIndex > 0 && loopIndex < columns - 1)
                                    spawnUnit(loopIndex + rowIndex * 11, rowIndex * 11);
                            }

                        }

                        loadTileFlags(mapColumn, mapRow);
                    } 
                    else
                    {
                        // hudX skips past the two-row data. Stage 3's seven sections fill 7 * 22 =
                        // 154 bytes, so sectionNumber 8 gives hudX 15 and offset 14 * 11 = 154. Stage 2's
                        // twelve sections fill 264 bytes, so sectionNumber 13 gives hudX 25 and offset 24
                        // * 11 = 264.
                        if(stage == 3)
                            hudX = sectionNumber + 7;
                        else
                        if(stage == 2)
                            hudX = sectionNumber + 12;
                        else
                            hudX = sectionNumber;
                        for(loopIndex = 0; loopIndex < columns; loopIndex++)
                        {
                            tileCode = readByte(GameRenderer.tileData[stage - 1], (hudX - 1) * 11 + loopIndex);
                            switch(tileCode)
                            {
                                case 10:
                                    // Stage 4 draws the marker against lowerRowY, and the other
                                    // stages draw it against groundY.
                                    if(stage == 4)
                                        g.drawImage(chrImages[175], gridOffset + loopIndex * gridSize - 32 + 20, lowerRowY - 42 - 9, 20);
                                    else
                                        g.drawImage(chrImages[175], gridOffset + loopIndex * gridSize - 32 + 20, groundY - 42 - 9, 20);
                                    lowerMarkerColumn = loopIndex;
                                    break;

                                case 40:
                                case 41:
                                case 42:
                                    // shortTableA[170] and shortTableB[170] shift the chrImages[170]
                                    // image left and up.
                                    drawFullImage(g, gridOffset + loopIndex * gridSize + 7 - 1 - shortTableA[170], baseY - shortTableB[170] - 9, chrImages[170]);
                                    break;

                                case 43:
                                case 44:
                                    // Codes 43 and 44 select images 173 and 174, each with its own
                                    // shift from the same two offset tables.
                                    drawFullImage(g, gridOffset + loopIndex * gridSize + 7 - shortTableA[tileCode + 130], baseY - shortTableB[tileCode + 130] - 9, chrImages[tileCode + 130]);
                                    break;

                                default:
                                    break;
                            }
                            cellCodes[loopIndex] = tileCode;
                            timeSeconds = readByte(GameRenderer.tileMeta[stage - 1], (hudX - 1) * 11 + loopIndex);
                            if(tileCode > 0 && tileCode < 50)
                                unitSpawnY = baseY - 15;
                            else
                                unitSpawnY = baseY;
                            if(timeSeconds > 10 && (coinTimeLeft <= 0 || timeSeconds != 36))
                                cellItems[loopIndex] = timeSeconds;
                            else
                                cellItems[loopIndex] = 0;
                            // rowIndex is left at 0 so any code reading it sees the single row.
                            rowIndex = 0;
                            if(loopIndex > 0 && loopIndex < columns - 1)
                            {
                                spawnUnit(loopIndex, 0);
                            }
                        }

                        loadTileFlags(mapColumn, mapRow);
                    }
                    // The HUD strip is drawn top-left at screenHeight - 34.
                    g.drawImage(hudImage, 0, screenHeight - 25 - 9, 20);
                    menuRow = 0;
                    sectionExitState = 0;
                    activeSlot = 0;
                    // Setup ends by queueing the stage music 20 and moving stateStep to 3.
                    queueSound(20);
                    stateStep = 3;
                    break;

                case 14:
                {
                    // Widths 120 and 128 pick colorTheme 2 or 6. Any other width leaves colorTheme
                    // unchanged.
                    if(this.screenWidth == 120)
                        colorTheme = 2;
                    else
                    if(this.screenWidth == 128)
                        colorTheme = 6;
                    g.setColor(0);
                    // The screen is split into a black top half and a white bottom half.
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight / 2);
                    g.setColor(0xffffff);
                    g.fillRect(0, this.screenHeight / 2, this.screenWidth, this.screenHeight / 2);
                    g.setColor(0xffffff);
                    // Step 6 resets unit 0 and progress to new-game values, with 500 energy and 300
                    // gold.
                    if(dialogStep == 6)
                    {
                        // start a new game
                        units[0].level = 1;
                        units[0].mana = 500;
                        units[0].experience = 0;
                        units[0].special = 0; 
                        units[0].lives = 1;
                        chapterNumber = 0;
                        stage = 1;
                        gold = 300;
                        mainQuestStep = 0;
                        sideQuestIndex = 0;
                        sideQuestState = 0;
                        cleared = 0;
                        teleporterSwitch = 0;
                        for(loopIndex = 0; loopIndex < 6; loopIndex++)
                            itemCounts[loopIndex] = 0;

                    }
                    // Steps 1, 3 and 4 queue music 25, and steps 0, 2 and 5 queue music 22. Step
                    // 6 queues nothing here.
                    switch(dialogStep)
                    {
                    case 0:
                        queueSound(22);
                        break;

                    case 1:
                        queueSound(25);
                        break;

                    case 2:
                        queueSound(22);
                        break;

                    case 3:
                        queueSound(25);
                        break;

                    case 4:
                        queueSound(25);
                        break;

                    case 5:
                        queueSound(22);
                        break;

                    case 6:
                        break;
                    }
                    loadSceneImage(dialogStep);
                    break;
                }

                case 15:
                    g.setColor(0xffffff);
                    for(loopIndex = 0; loopIndex < MAX_ITEMS; loopIndex++)
                    {
                        cellItems[loopIndex] = 0;
                        cellCodes[loopIndex] = 0;
                    }

                    // chapterNumber advances only up to 7, and each advance refills health and clears
                    // the cleared flag.
                    if(chapterNumber < 7)
                    {
                        units[0].health = units[0].maxHealth; 
                        chapterNumber++;
                        cleared = 0;
                        // sideQuestIndex moves on when it lags chapterNumber - 1 and sideQuestState has reached
                        // 5.
                        if(sideQuestIndex < chapterNumber - 1 && sideQuestState == 5)
                        {
                            sideQuestState = 0;
                            sideQuestIndex++;
                        }
                    }
                    // screenStrings was nulled at the top of showScreen, so this always loads text. With
                    // chapterNumber 3 it loads "quest2".
                    if(screenStrings == null)
                        screenStrings = loadStrings((new StringBuffer("quest")).append(chapterNumber - 1).toString());
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    // A black bar 11 px high covers the bottom rows from screenHeight - 10.
                    g.fillRect(0, screenHeight - 10, screenWidth, 11);
                    drawMenuLabel(g, 0, 2);
                    break;
					
                case 22:
                    queueSound(27);
                    teleporterSwitch = 0;
                    // The two title images meet at centerY - 8. Anchor 33 (HCENTER | BOTTOM) puts
                    // t00 above that line, and anchor 17 (HCENTER | TOP) puts t01 below it.
                    g.setColor(0, 0x8c, 206);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    g.drawImage(loadImage("/t/t00.png"), centerX, centerY - 8, 33);
                    g.drawImage(loadImage("/t/t01.png"), centerX, centerY - 8, 17);
                
                    System.gc();
                    
                    break;
            }
            // The clip is reset to the full screen in case a screen's drawing changed it.
            g.setClip(0, 0, this.screenWidth, this.screenHeight);        
        }
        }
        catch(Exception e){
        }       
    }

   /*
    * Renders one frame of a staged scene onto a Graphics context. Two static counters drive it: stage
    * picks the scene and sectionNumber picks the map section within that stage. Each paint first derives the
    * vertical anchor scratchValue from the screen height, extraHeight and layoutVariant. Most stages then
    * clear to white, lay a shared backdrop, and add frame-specific pieces through drawSpriteRow,
    * drawOffsetImage, drawLabelWithIcon, drawTextLine and drawDecor. Most x positions are a constant
    * minus layoutOffsetX, and some are scaled from checkpoints by gridSize, so those fields must be
    * set before painting. All layout state, including the loop counter index, lives in static fields
    * shared by every instance.
    */

    /**
     * Static loop counter reused by every for loop in paintScene. After a paint it holds the final
     * bound of the last loop that ran, for example 4 after a four-pass loop, and any other reader
     * of this field sees that value.
     */
    public static int index;
    /**
     * Subtracted from most x positions given to drawOffsetImage, so raising it moves those pieces
     * left. In stages 2, 4 and 6 it is also passed as the x itself for a drawSpriteRow call ending
     * in 76. Stage 5 and stage 7 use absolute x values and ignore it.
     */
    public static int layoutOffsetX;
    /**
     * Adds one for one to scratchValue in every stage. In stage 6 it is counted three times in total.
     */
    public static int extraHeight;
    /**
     * Selects the top-level branch of paintScene. Only values 1 through 7 draw anything, so at the
     * initial 0 the Graphics is left untouched, not even cleared.
     */
    public static int stage = 0;
    /**
     * Number, from 1, of the map section the player is in within the current stage. A value with
     * no matching case draws only that stage's backdrop. It also decides between the two-band and single-band layouts in stages 2 to 4, and
     * the tiling phase in stage 5.
     */
    public static int sectionNumber = 0;
    /**
     * Multiplier for the checkpoints entries. At its initial 0 every checkpoint-based x collapses
     * to its constant offset, so checkpoints[0] * gridSize - 7 becomes -7 whatever the checkpoint
     * is.
     */
    public static int gridSize = 0;
    /**
     * Baseline y for the single-band frames of stages 2 to 4 and for all frames of stages 1, 5, 6
     * and 7.
     */
    public static int groundY;
    /**
     * Baseline of one of the two bands drawn in the split layouts of stages 2, 3 and 4. Stage 4
     * uses only this band.
     */
    public static int lowerRowY;
    /**
     * Baseline of the other band in the split layouts of stages 2 and 3, drawn the same way as the
     * lowerRowY band.
     */
    public static int upperRowY;
    /**
     * Three column numbers, read at indexes 0 to 2 and multiplied by gridSize to get pixel x
     * values. With checkpoints[0] = 3 and gridSize = 20, a label placed at checkpoints[0] *
     * gridSize - 7 lands at x = 53.
     */
    public static int[] checkpoints = new int[3];
    /**
     * Only the value 2 matters here: it moves scratchValue down by 14 pixels. Any other value leaves
     * scratchValue unchanged.
     */
    public static int layoutVariant;
    /**
     * Indexed directly with numbers up to 170 in paintScene, so it needs at least 171 entries. A
     * short array or a null entry throws, and the catch then ends the frame at that call.
     */
    public Image[] chrImages;
    /**
     * Holds an image only while stage 2 section 28 draws. That branch sets it back to null right
     * after use.
     */
    public Image bgImageD;
    /**
     * The menu and interface names from the "menuname" table, such as the title menu entries,
     * the stage names and the language names.
     */
    public String[] menuNames;

    // Draws the scene for the current stage and section.
    private void paintScene(Graphics graphics) {
        // The whole body, including the scratchValue update, sits inside the try. An exception from any
        // helper skips every later draw in this frame. Whatever was drawn before it stays on
        // screen, and scratchValue keeps its new value.
        try {
            // Example: screenHeight 320 and extraHeight 0 give 320 + 0 - 202 = 118. Each extra
            // pixel of extraHeight moves every scratchValue-relative piece down by one pixel.
            scratchValue = screenHeight + extraHeight - 202;
            // Continuing the example, layoutVariant == 2 turns 118 into 132. This is the only place
            // paintScene reads layoutVariant.
            if (layoutVariant == 2) {
                scratchValue += 14;
            }

            // Stages other than 1 to 7 match no case, so nothing is drawn and the previous screen
            // content remains.
            switch (stage) {
                case 1:
                    // Stage 1 backdrop: a white clear, the row ending in 146 at the top, two rows
                    // at groundY - 4 and groundY, then drawDecor. These are drawn before the section
                    // switch so that section pieces paint over them.
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawSpriteRow(graphics, 0, 0, 8, 146);
                    drawSpriteRow(graphics, 0, groundY - 4, 24, 33);
                    drawSpriteRow(graphics, 0, groundY, 24, 39);
                    drawDecor(graphics);

                    // Sections 1, 2, 3, 4, 6, 7 and 9 add pieces. Sections 5, 8 and any other value
                    // show only the backdrop. The order of the cases has no effect because every
                    // case ends in break.
                    switch (sectionNumber) {
                        case 1:
                            // Each stage 1 section draws the row ending in 38 at scratchValue + 109,
                            // shifting only its x: 143 here, then 0, 70, 120, -20, 147 and 128 in
                            // the other sections.
                            drawSpriteRow(graphics, 143, scratchValue + 109, 240, 38);
                            break;
                        case 2:
                            drawSpriteRow(graphics, 0, scratchValue + 109, 240, 38);
                            drawSpriteRow(graphics, 30, groundY, 240, 50);
                            break;
                        case 3:
                            drawSpriteRow(graphics, 70, scratchValue + 109, 240, 38);
                            break;
                        case 4:
                            drawSpriteRow(graphics, 120, scratchValue + 109, 240, 38);
                            drawSpriteRow(graphics, 25, groundY, 240, 63);
                            // This image comes from loadBackground(64) on every paint of this section,
                            // while the surrounding calls take theirs from the chrImages array. Its
                            // x is 95 minus layoutOffsetX.
                            drawOffsetImage(graphics, 95 - layoutOffsetX, groundY, loadBackground(64), 64);
                            break;
                        case 6:
                            drawSpriteRow(graphics, -20, scratchValue + 109, 240, 38);
                            // scratchValue + 92 + 3 is scratchValue + 95, kept as two terms. With scratchValue = 118
                            // the piece sits at y = 213.
                            drawSpriteRow(graphics, 68, scratchValue + 92 + 3, 240, 47);
                            drawSpriteRow(graphics, 98, scratchValue + 119, 240, 48);
                            break;
                        case 9:
                            drawSpriteRow(graphics, 147, scratchValue + 109, 240, 38);
                            drawSpriteRow(graphics, 120, scratchValue + 66, 240, 61);
                            drawSpriteRow(graphics, 120, scratchValue + 53, 240, 75);
                            drawSpriteRow(graphics, 0, scratchValue + 84, 12, 74);
                            // Each of chrImages[70] and chrImages[71] is drawn twice: first by
                            // drawOffsetImage, then by drawSpriteFrame with argument 1 at an x one
                            // pixel greater, at the same y.
                            drawOffsetImage(graphics, 82 - layoutOffsetX, scratchValue + 74, chrImages[70], 70);
                            drawSpriteFrame(graphics, 83 - layoutOffsetX, scratchValue + 74, chrImages[70], 1, 70);
                            drawOffsetImage(graphics, 83 - layoutOffsetX, groundY, chrImages[71], 71);
                            drawSpriteFrame(graphics, 84 - layoutOffsetX, groundY, chrImages[71], 1, 71);
                            drawSpriteRow(graphics, 60, scratchValue + 106, 320, 72);
                            drawSpriteRow(graphics, 24, groundY, 120, 73);
                            break;
                        case 7:
                            drawSpriteRow(graphics, 128, scratchValue + 109, 240, 38);
                            // Section 7 is listed after section 9. It still matches only when
                            // sectionNumber is 7.
                            drawOffsetImage(graphics, 47 - layoutOffsetX, groundY, loadBackground(59), 59);
                            break;
                    }
                    break;

                case 2:
                    // Stage 2 has a split layout and a single-band layout. Sections 1 to 12 draw two
                    // bands, one at lowerRowY and one at upperRowY, each made of the row ending in 86
                    // one pixel below its baseline and the row ending in 19 on it. From section 13
                    // on, one band is drawn at groundY - 3, and the label argument changes from 10
                    // at scratchValue + 48 to 11 at scratchValue + 53.
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // The boundary is inclusive. Section 12 still gets the two-band backdrop, section
                    // 13 the single band, so the section cases from 13 onward place their pieces on
                    // groundY and scratchValue instead of the two band baselines.
                    if (sectionNumber <= 12) {
                        drawDivider(graphics, scratchValue + 48, 10);
                        drawSpriteRow(graphics, 0, lowerRowY + 1, 24, 86);
                        drawSpriteRow(graphics, 0, lowerRowY, 15, 19);
                        drawSpriteRow(graphics, 0, upperRowY + 1, 24, 86);
                        drawSpriteRow(graphics, 0, upperRowY, 15, 19);
                    } else {
                        drawDivider(graphics, scratchValue + 53, 11);
                        drawSpriteRow(graphics, 0, groundY - 3, 24, 167);
                        drawSpriteRow(graphics, 0, groundY - 3, 15, 4);
                    }

                    // Cases 1 to 12 place pieces relative to upperRowY and lowerRowY. Cases 13 to 29
                    // use groundY and scratchValue, matching the backdrop chosen above.
                    switch (sectionNumber) {
                        case 1:
                            drawSpriteRow(graphics, 145, upperRowY - 38, 240, 111);
                            // drawLabelWithIcon takes x, y and a number. Here x is the constant 0,
                            // while later sections compute x from checkpoints.
                            drawLabelWithIcon(graphics, 0, lowerRowY - 54, 5);
                            drawSpriteRow(graphics, 145, lowerRowY, 240, 91);
                            break;
                        case 2:
                            // Example: with checkpoints[0] = 3 and gridSize = 20, the label is at
                            // x = 53, y = upperRowY - 53. The chrImages[144] image below it is at x =
                            // 94, y = lowerRowY - 42. Neither subtracts layoutOffsetX.
                            drawLabelWithIcon(graphics, checkpoints[0] * gridSize - 7, upperRowY - 53, 58);
                            drawOffsetImage(graphics, checkpoints[0] * gridSize + 34, lowerRowY - 42, chrImages[144], 144);
                            // The four chrImages[27] copies sit 23 pixels apart. 76 + index * 23 + 5
                            // gives x = 81, 104, 127 and 150 before layoutOffsetX is subtracted.
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX + 5, upperRowY - 50, chrImages[27], 27);
                            }
                            break;
                        case 3:
                            // This row starts further left than the 76-based one: x = 5, 28, 51
                            // and 74 minus layoutOffsetX. Sections alternate between the two rows.
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX, upperRowY - 50, chrImages[27], 27);
                            }
                            drawOffsetImage(graphics, 118 - layoutOffsetX, upperRowY - 20, loadBackground(81), 81);
                            drawSpriteRow(graphics, 90, lowerRowY, 240, 88);
                            break;
                        case 4:
                            drawOffsetImage(graphics, 75 - layoutOffsetX, upperRowY, loadBackground(62), 62);
                            drawSpriteRow(graphics, 110, upperRowY - 28, 240, 111);
                            drawSpriteRow(graphics, 20, lowerRowY, 130, 7);
                            break;
                        case 5:
                            drawLabelWithIcon(graphics, checkpoints[0] * gridSize - 7, upperRowY - 53, 59);
                            // Unlike section 2, which uses checkpoints[0] + 34, section 5 places
                            // chrImages[144] from the third checkpoint with a -33 offset. The label
                            // still uses checkpoints[0].
                            drawOffsetImage(graphics, checkpoints[2] * gridSize - 33, lowerRowY - 42, chrImages[144], 144);
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX + 5, upperRowY - 50, chrImages[27], 27);
                            }
                            break;
                        case 6:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX, upperRowY - 50, chrImages[27], 27);
                            }
                            drawOffsetImage(graphics, 75 - layoutOffsetX, lowerRowY, loadBackground(62), 62);
                            drawSpriteRow(graphics, 10, lowerRowY, 240, 100);
                            drawSpriteRow(graphics, 23, lowerRowY, 240, 90);
                            drawSpriteRow(graphics, 120, lowerRowY, 240, 91);
                            break;
                        case 7:
                            drawSpriteRow(graphics, 100, upperRowY, 25, 7);
                            drawSpriteRow(graphics, 30, lowerRowY, 240, 91);
                            break;
                        case 8:
                            // Section 8 draws the same right-hand row of four on both bands, 50
                            // pixels above each baseline. It then draws a label on each band at
                            // the first checkpoint, with numbers 62 and 60.
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX + 5, upperRowY - 50, chrImages[27], 27);
                            }
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX + 5, lowerRowY - 50, chrImages[27], 27);
                            }
                            drawLabelWithIcon(graphics, checkpoints[0] * gridSize - 7, upperRowY - 53, 62);
                            drawLabelWithIcon(graphics, checkpoints[0] * gridSize - 7, lowerRowY - 53, 60);
                            break;
                        case 9:
                            // The extra -25 moves the left row further left: x = -20, 3, 26 and 49
                            // minus layoutOffsetX. The first copy starts off-screen even when
                            // layoutOffsetX is 0.
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX - 25, upperRowY - 50, chrImages[27], 27);
                            }
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX - 25, lowerRowY - 50, chrImages[27], 27);
                            }
                            drawLabelWithIcon(graphics, checkpoints[2] * gridSize - 7, upperRowY - 53, 62);
                            drawLabelWithIcon(graphics, checkpoints[2] * gridSize - 7, lowerRowY - 53, 60);
                            drawSpriteRow(graphics, 25, lowerRowY, 240, 88);
                            break;
                        case 10:
                            drawOffsetImage(graphics, 75 - layoutOffsetX, lowerRowY, loadBackground(62), 62);
                            drawSpriteRow(graphics, 20, lowerRowY, 240, 91);
                            break;
                        case 11:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX + 5, lowerRowY - 50, chrImages[27], 27);
                            }
                            drawOffsetImage(graphics, checkpoints[1] * gridSize - 33, upperRowY - 42, chrImages[107], 107);
                            // The image and the text are placed separately. The image is at
                            // checkpoints[0] * gridSize - 7, y = lowerRowY - 53. The text starts
                            // at +7 - 9, 2 pixels right of the image x and 1 pixel above it: with
                            // a checkpoint x of 60 the image is at 53 and the text at 58.
                            drawOffsetImage(graphics, checkpoints[0] * gridSize - 7, lowerRowY - 53, chrImages[76], 76);
                            drawTextLine(graphics, checkpoints[0] * gridSize + 7 - 9, lowerRowY - 53 + 3 - 4, menuNames[61], 4, 2);
                            drawSpriteRow(graphics, 140, upperRowY, 320, 88);
                            break;
                        case 12:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX - 25, lowerRowY - 50, chrImages[27], 27);
                            }
                            drawLabelWithIcon(graphics, checkpoints[2] * gridSize - 7, lowerRowY - 53, 61);
                            break;
                        case 13:
                            // scratchValue + 63 + 10 is scratchValue + 73. Sections 13 to 16 place the pieces
                            // ending in 27 on that line, with their other pieces on groundY.
                            drawSpriteRow(graphics, 68, scratchValue + 63 + 10, 50, 27);
                            drawSpriteRow(graphics, 58, groundY, 30, 32);
                            drawSpriteRow(graphics, 65, groundY, 30, 31);
                            drawOffsetImage(graphics, 5 - layoutOffsetX, groundY, loadBackground(79), 79);
                            drawSpriteRow(graphics, 30, scratchValue + 65, 320, 11);
                            break;
                        case 14:
                            drawSpriteRow(graphics, 11, scratchValue + 63 + 10, 240, 27);
                            drawSpriteRow(graphics, 110, scratchValue + 63 + 10, 50, 27);
                            // The pieces ending in 32 and 31 always come in pairs 7 pixels apart:
                            // 0/7, 30/37 and 118/125 here, and 58/65 in section 13.
                            drawSpriteRow(graphics, 0, groundY, 240, 32);
                            drawSpriteRow(graphics, 7, groundY, 240, 31);
                            drawSpriteRow(graphics, 30, groundY, 240, 32);
                            drawSpriteRow(graphics, 37, groundY, 240, 31);
                            drawSpriteRow(graphics, 118, groundY, 30, 32);
                            drawSpriteRow(graphics, 125, groundY, 30, 31);
                            drawSpriteRow(graphics, 102, groundY, 240, 88);
                            break;
                        case 15:
                            // Three copies 50 pixels apart: x = 12, 62 and 112 minus
                            // layoutOffsetX, all at scratchValue + 73.
                            for (index = 0; index < 3; index++) {
                                drawOffsetImage(graphics, 12 + index * 50 - layoutOffsetX, scratchValue + 63 + 10, chrImages[27], 27);
                            }
                            drawSpriteRow(graphics, 0, groundY, 30, 32);
                            drawSpriteRow(graphics, 7, groundY, 30, 31);
                            break;
                        case 16:
                            drawSpriteRow(graphics, 5, scratchValue + 63 + 10, 176, 27);
                            drawSpriteRow(graphics, 55, scratchValue + 63 + 10, 176, 27);
                            for (index = 0; index < 4; index++) {
                                // The loop builds the same 32/31 pairs as section 14, at 0/7, 30/37,
                                // 60/67 and 90/97, each shifted by layoutOffsetX.
                                drawOffsetImage(graphics, index * 30 - layoutOffsetX, groundY, chrImages[32], 32);
                                drawOffsetImage(graphics, 7 + index * 30 - layoutOffsetX, groundY, chrImages[31], 31);
                            }
                            break;
                        case 17:
                            for (index = 0; index < 4; index++) {
                                // groundY - 12 - 60 is groundY - 72, with copies at x = 76, 99,
                                // 122 and 145 minus layoutOffsetX. Sections 17 to 26 alternate. Odd
                                // sections use this right-hand row plus a 102/103 pair at 61/75.
                                // Even sections use the 5-based row plus pairs at 0/14 and 39/53.
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX, groundY - 12 - 60, chrImages[27], 27);
                            }
                            drawSpriteRow(graphics, 61, groundY, 39, 102);
                            drawSpriteRow(graphics, 75, groundY, 39, 103);
                            // scratchValue + 73 and groundY are independent, so this piece moves with
                            // extraHeight through scratchValue, while the pieces at groundY move with
                            // groundY.
                            drawOffsetImage(graphics, 11 - layoutOffsetX, scratchValue + 73, loadBackground(106), 106);
                            drawSpriteRow(graphics, 13, groundY - 38, 240, 111);
                            drawSpriteRow(graphics, 25, groundY, 320, 88);
                            break;
                        case 18:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX, groundY - 12 - 60, chrImages[27], 27);
                            }
                            drawSpriteRow(graphics, 0, groundY, 240, 102);
                            drawSpriteRow(graphics, 14, groundY, 240, 103);
                            drawSpriteRow(graphics, 39, groundY, 240, 102);
                            drawSpriteRow(graphics, 53, groundY, 240, 103);
                            // Sections 18, 20 and 26 add the loadBackground(77) image at x = 146 minus
                            // layoutOffsetX. Sections 22 and 24 draw the same left-hand set without
                            // it.
                            drawOffsetImage(graphics, 146 - layoutOffsetX, groundY, loadBackground(77), 77);
                            break;
                        case 19:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX, groundY - 12 - 60, chrImages[27], 27);
                            }
                            // The row ending in 11 at scratchValue + 65 moves between the odd sections: x
                            // = 50 in section 19, 30 in 21, 50 in 23 and 25. Section 26 draws it at
                            // 120.
                            drawSpriteRow(graphics, 50, scratchValue + 65, 240, 11);
                            drawSpriteRow(graphics, 61, groundY, 39, 102);
                            drawSpriteRow(graphics, 75, groundY, 39, 103);
                            drawSpriteRow(graphics, 11, groundY, 320, 88);
                            break;
                        case 20:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX, groundY - 12 - 60, chrImages[27], 27);
                            }
                            drawSpriteRow(graphics, 0, groundY, 240, 102);
                            drawSpriteRow(graphics, 14, groundY, 240, 103);
                            drawSpriteRow(graphics, 39, groundY, 240, 102);
                            drawSpriteRow(graphics, 53, groundY, 240, 103);
                            drawOffsetImage(graphics, 146 - layoutOffsetX, groundY, loadBackground(77), 77);
                            break;
                        case 21:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX, groundY - 12 - 60, chrImages[27], 27);
                            }
                            drawSpriteRow(graphics, 30, scratchValue + 65, 240, 11);
                            drawSpriteRow(graphics, 61, groundY, 39, 102);
                            drawSpriteRow(graphics, 75, groundY, 39, 103);
                            break;
                        case 22:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX, groundY - 12 - 60, chrImages[27], 27);
                            }
                            drawSpriteRow(graphics, 0, groundY, 240, 102);
                            drawSpriteRow(graphics, 14, groundY, 240, 103);
                            drawSpriteRow(graphics, 39, groundY, 240, 102);
                            drawSpriteRow(graphics, 53, groundY, 240, 103);
                            break;
                        case 23:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX, groundY - 12 - 60, chrImages[27], 27);
                            }
                            drawSpriteRow(graphics, 61, groundY, 39, 102);
                            drawSpriteRow(graphics, 75, groundY, 39, 103);
                            drawSpriteRow(graphics, 50, scratchValue + 65, 240, 11);
                            break;
                        case 24:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX, groundY - 12 - 60, chrImages[27], 27);
                            }
                            drawSpriteRow(graphics, 0, groundY, 240, 102);
                            drawSpriteRow(graphics, 14, groundY, 240, 103);
                            drawSpriteRow(graphics, 39, groundY, 240, 102);
                            drawSpriteRow(graphics, 53, groundY, 240, 103);
                            break;
                        case 25:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX, groundY - 12 - 60, chrImages[27], 27);
                            }
                            drawSpriteRow(graphics, 61, groundY, 39, 102);
                            drawSpriteRow(graphics, 75, groundY, 39, 103);
                            drawSpriteRow(graphics, 50, scratchValue + 65, 240, 11);
                            break;
                        case 26:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX, groundY - 12 - 60, chrImages[27], 27);
                            }
                            drawSpriteRow(graphics, 0, groundY, 240, 102);
                            drawSpriteRow(graphics, 14, groundY, 240, 103);
                            drawSpriteRow(graphics, 39, groundY, 240, 102);
                            drawSpriteRow(graphics, 53, groundY, 240, 103);
                            drawSpriteRow(graphics, 120, scratchValue + 65, 240, 11);
                            drawOffsetImage(graphics, 146 - layoutOffsetX, groundY, loadBackground(77), 77);
                            break;
                        case 27:
                            drawSpriteRow(graphics, 20, groundY, 240, 100);
                            // Section 27 stacks two layers 21 pixels apart: rows ending in 103 at
                            // groundY, and rows ending in 103 and 102 at groundY - 21.
                            drawSpriteRow(graphics, 40, groundY, 136, 103);
                            drawSpriteRow(graphics, 60, groundY, 136, 103);
                            drawSpriteRow(graphics, 80, groundY, 136, 103);
                            drawSpriteRow(graphics, 40, groundY - 21, 320, 103);
                            drawSpriteRow(graphics, 60, groundY - 21, 136, 102);
                            drawSpriteRow(graphics, 115, groundY - 21, 320, 102);
                            drawSpriteRow(graphics, 132, groundY - 21, 320, 102);
                            drawOffsetImage(graphics, 110 - layoutOffsetX, groundY, loadBackground(18), 18);
                            drawSpriteRow(graphics, 160, groundY, 240, 90);
                            drawSpriteRow(graphics, 165, groundY - 38, 240, 111);
                            break;
                        case 28:
                            drawOffsetImage(graphics, checkpoints[1] * gridSize - 7, groundY - 53, chrImages[76], 76);
                            // Same placement rule as section 11, but from the second checkpoint and
                            // with +4 - 9. The text starts 5 pixels right of the image x and 1
                            // pixel above it, reading menuNames[65] instead of menuNames[61].
                            drawTextLine(graphics, checkpoints[1] * gridSize + 4 - 9, groundY - 53 + 3 - 4, menuNames[65], 4, 2);
                            drawSpriteRow(graphics, 10, groundY, 240, 100);
                            drawSpriteRow(graphics, 20, groundY, 240, 100);
                            drawSpriteRow(graphics, 33, groundY, 240, 90);
                            // The image from loadBackground(18) is kept in bgImageD so the three draws
                            // share one call. They stack 19 pixels apart at groundY, groundY - 19
                            // and groundY - 38. The field is cleared after the loop, so outside
                            // this section it is null unless a draw in the loop throws first.
                            bgImageD = loadBackground(18);
                            for (index = 0; index < 3; index++) {
                                drawOffsetImage(graphics, 126 - layoutOffsetX, groundY - 19 * index, bgImageD, 18);
                            }
                            bgImageD = null;
                            break;
                        case 29:
                            drawSpriteRow(graphics, 75, scratchValue + 65, 240, 11);
                            drawSpriteRow(graphics, 6, groundY, 320, 102);
                            drawSpriteRow(graphics, 28, groundY, 320, 102);
                            // Section 29 repeats the two-layer build of section 27, with the upper
                            // rows at groundY - 21 above rows at groundY, at different x values.
                            drawSpriteRow(graphics, 63, groundY - 21, 136, 102);
                            drawSpriteRow(graphics, 89, groundY, 136, 103);
                            drawSpriteRow(graphics, 115, groundY, 136, 103);
                            drawSpriteRow(graphics, 63, groundY, 136, 103);
                            drawSpriteRow(graphics, 89, groundY - 21, 136, 102);
                            break;
                    }
                    break;

                case 3:
                    // Stage 3 mirrors stage 2 with a different boundary. Sections 1 to 7 draw the
                    // two bands, using the row ending in 87 where stage 2 uses 19. From section 8 on
                    // it draws a single band, using 98 where stage 2 uses 167.
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (sectionNumber <= 7) {
                        drawDivider(graphics, scratchValue + 48, 10);
                        drawSpriteRow(graphics, 0, lowerRowY + 1, 24, 86);
                        drawSpriteRow(graphics, 0, lowerRowY, 15, 87);
                        drawSpriteRow(graphics, 0, upperRowY + 1, 24, 86);
                        drawSpriteRow(graphics, 0, upperRowY, 15, 87);
                    } else {
                        drawDivider(graphics, scratchValue + 53, 11);
                        drawSpriteRow(graphics, 0, groundY - 3, 24, 98);
                        drawSpriteRow(graphics, 0, groundY - 3, 15, 4);
                    }

                    // Sections 1 to 7 place pieces on upperRowY and lowerRowY, and sections 8 to 18 on
                    // groundY and scratchValue, matching the boundary above. Sections 13, 15 and 18 draw
                    // the same pieces as stage 2 sections 17, 18 and 20.
                    switch (sectionNumber) {
                        case 1:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX + 5, upperRowY - 50, chrImages[27], 27);
                            }
                            drawLabelWithIcon(graphics, checkpoints[0] * gridSize - 7, upperRowY - 53, 56);
                            drawOffsetImage(graphics, checkpoints[1] * gridSize - 33, lowerRowY - 42, chrImages[3], 3);
                            break;
                        case 2:
                            for (index = 0; index < 3; index++) {
                                // Two rows of three copies: x = 0, 23, 46 and x = 107, 130, 153,
                                // all minus layoutOffsetX. The row ending in 94 is then drawn at x
                                // = 84, 60 pixels above upperRowY.
                                drawOffsetImage(graphics, 0 + index * 23 - layoutOffsetX, upperRowY - 50, chrImages[27], 27);
                                drawOffsetImage(graphics, 107 + index * 23 - layoutOffsetX, upperRowY - 50, chrImages[27], 27);
                            }
                            drawSpriteRow(graphics, 84, upperRowY - 60, 240, 94);
                            drawSpriteRow(graphics, 140, upperRowY, 240, 88);
                            drawOffsetImage(graphics, 75 - layoutOffsetX, lowerRowY, loadBackground(62), 62);
                            drawSpriteRow(graphics, 10, lowerRowY, 240, 100);
                            drawSpriteRow(graphics, 23, lowerRowY, 240, 90);
                            drawSpriteRow(graphics, 120, lowerRowY, 240, 91);
                            break;
                        case 3:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX - 25, upperRowY - 50, chrImages[27], 27);
                            }
                            drawLabelWithIcon(graphics, checkpoints[2] * gridSize - 7, upperRowY - 53, 56);
                            // The second checkpoint drives chrImages[147] here. Section 1 uses
                            // chrImages[3] at the same spot, and sections 5 and 7 use chrImages[149]
                            // from the first and third checkpoints.
                            drawOffsetImage(graphics, checkpoints[1] * gridSize - 33, lowerRowY - 42, chrImages[147], 147);
                            drawSpriteRow(graphics, 40, lowerRowY, 240, 88);
                            break;
                        case 4:
                            drawSpriteRow(graphics, 142, upperRowY, 240, 91);
                            drawLabelWithIcon(graphics, checkpoints[1] * gridSize - 7, lowerRowY - 53, 5);
                            break;
                        case 5:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX + 5, upperRowY - 50, chrImages[27], 27);
                            }
                            drawLabelWithIcon(graphics, checkpoints[0] * gridSize - 7, upperRowY - 53, 57);
                            drawOffsetImage(graphics, checkpoints[0] * gridSize + 34, lowerRowY - 42, chrImages[149], 149);
                            break;
                        case 6:
                            for (index = 0; index < 3; index++) {
                                drawOffsetImage(graphics, index * 23 - layoutOffsetX, upperRowY - 50, chrImages[27], 27);
                                drawOffsetImage(graphics, 107 + index * 23 - layoutOffsetX, upperRowY - 50, chrImages[27], 27);
                            }
                            drawSpriteRow(graphics, 30, lowerRowY, 176, 7);
                            break;
                        case 7:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX - 25, upperRowY - 50, chrImages[27], 27);
                            }
                            drawLabelWithIcon(graphics, checkpoints[2] * gridSize - 7, upperRowY - 53, 57);
                            drawOffsetImage(graphics, checkpoints[2] * gridSize - 33, lowerRowY - 42, chrImages[149], 149);
                            drawSpriteRow(graphics, 30, lowerRowY, 240, 91);
                            drawSpriteRow(graphics, 80, lowerRowY, 240, 88);
                            break;
                        case 8:
                            drawOffsetImage(graphics, 10 - layoutOffsetX, groundY, loadBackground(110), 110);
                            drawOffsetImage(graphics, 90 - layoutOffsetX, groundY, loadBackground(10), 10);
                            drawSpriteRow(graphics, 60, scratchValue + 65, 320, 11);
                            break;
                        case 9:
                            drawOffsetImage(graphics, 10 - layoutOffsetX, scratchValue + 63 + 10, chrImages[27], 27);
                            // scratchValue + 63 without the extra 10 puts this image 10 pixels above the
                            // chrImages[27] copy drawn just before it, whose y is scratchValue + 73.
                            drawOffsetImage(graphics, 119 - layoutOffsetX, scratchValue + 63, loadBackground(21), 21);
                            drawSpriteRow(graphics, 3, groundY, 176, 15);
                            drawSpriteRow(graphics, 110, groundY, 176, 15);
                            break;
                        case 10:
                            // scratchValue + 70 + 10 is scratchValue + 80, seven pixels lower than the scratchValue
                            // + 73 used in section 9.
                            drawOffsetImage(graphics, 26 - layoutOffsetX, scratchValue + 70 + 10, chrImages[27], 27);
                            drawSpriteRow(graphics, 2, groundY, 140, 2);
                            drawSpriteRow(graphics, 59, groundY, 140, 2);
                            drawSpriteRow(graphics, 45, groundY, 140, 5);
                            drawSpriteRow(graphics, 128, groundY, 140, 7);
                            break;
                        case 11:
                            drawSpriteRow(graphics, 2, groundY, 140, 2);
                            drawSpriteRow(graphics, 45, groundY, 140, 5);
                            drawSpriteRow(graphics, 105, groundY, 240, 88);
                            drawOffsetImage(graphics, 118 - layoutOffsetX, groundY, loadBackground(79), 79);
                            drawSpriteRow(graphics, 55, scratchValue + 65, 240, 11);
                            break;
                        case 12:
                            drawOffsetImage(graphics, 26 - layoutOffsetX, scratchValue + 70 + 10, chrImages[27], 27);
                            drawSpriteRow(graphics, 2, groundY, 176, 2);
                            drawSpriteRow(graphics, 59, groundY, 176, 2);
                            drawSpriteRow(graphics, 45, groundY, 140, 5);
                            drawSpriteRow(graphics, 135, groundY, 140, 101);
                            break;
                        case 13:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX, groundY - 12 - 60, chrImages[27], 27);
                            }
                            drawOffsetImage(graphics, 11 - layoutOffsetX, scratchValue + 73, loadBackground(106), 106);
                            drawSpriteRow(graphics, 13, groundY - 38, 240, 111);
                            drawSpriteRow(graphics, 61, groundY, 39, 102);
                            drawSpriteRow(graphics, 75, groundY, 39, 103);
                            drawSpriteRow(graphics, 25, groundY, 320, 88);
                            break;
                        case 14:
                            for (index = 0; index < 3; index++) {
                                drawOffsetImage(graphics, index * 23 - layoutOffsetX, groundY - 12 - 60, chrImages[27], 27);
                                drawOffsetImage(graphics, 107 + index * 23 - layoutOffsetX, groundY - 12 - 60, chrImages[27], 27);
                            }
                            // scratchValue + 58 is used only in sections 14 and 17 of this stage. Section 17
                            // adds the row ending in 111 at groundY - 42 over the same layout.
                            drawSpriteRow(graphics, 78, scratchValue + 58, 176, 11);
                            drawSpriteRow(graphics, 0, groundY, 39, 102);
                            drawSpriteRow(graphics, 14, groundY, 39, 103);
                            break;
                        case 15:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX, groundY - 12 - 60, chrImages[27], 27);
                            }
                            drawSpriteRow(graphics, 0, groundY, 240, 102);
                            drawSpriteRow(graphics, 14, groundY, 240, 103);
                            drawSpriteRow(graphics, 39, groundY, 240, 102);
                            drawSpriteRow(graphics, 53, groundY, 240, 103);
                            drawOffsetImage(graphics, 146 - layoutOffsetX, groundY, loadBackground(77), 77);
                            break;
                        case 16:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX, groundY - 12 - 60, chrImages[27], 27);
                            }
                            drawSpriteRow(graphics, 100, groundY, 39, 102);
                            drawSpriteRow(graphics, 114, groundY, 39, 103);
                            // groundY - 35 raises this image above the ground line. The same
                            // sprite number is drawn at upperRowY - 20 in stage 2 section 3.
                            drawOffsetImage(graphics, 11 - layoutOffsetX, groundY - 35, loadBackground(81), 81);
                            drawSpriteRow(graphics, 46, groundY, 320, 88);
                            break;
                        case 17:
                            for (index = 0; index < 3; index++) {
                                drawOffsetImage(graphics, index * 23 - layoutOffsetX, groundY - 12 - 60, chrImages[27], 27);
                                drawOffsetImage(graphics, 107 + index * 23 - layoutOffsetX, groundY - 12 - 60, chrImages[27], 27);
                            }
                            drawSpriteRow(graphics, 78, scratchValue + 58, 176, 11);
                            drawSpriteRow(graphics, 87, groundY - 42, 240, 111);
                            drawSpriteRow(graphics, 0, groundY, 39, 102);
                            drawSpriteRow(graphics, 14, groundY, 39, 103);
                            break;
                        case 18:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX, groundY - 12 - 60, chrImages[27], 27);
                            }
                            drawSpriteRow(graphics, 0, groundY, 240, 102);
                            drawSpriteRow(graphics, 14, groundY, 240, 103);
                            drawSpriteRow(graphics, 39, groundY, 240, 102);
                            drawSpriteRow(graphics, 53, groundY, 240, 103);
                            drawOffsetImage(graphics, 146 - layoutOffsetX, groundY, loadBackground(77), 77);
                            break;
                    }
                    break;

                case 4:
                    // Stage 4 always draws label 11 at scratchValue + 53, whatever the section. Sections 1
                    // to 3 use the row ending in 19 on lowerRowY, sections 4 to 6 the one ending in
                    // 87, and both add the row ending in 86 one pixel lower. From section 7 on it
                    // draws the single band at groundY - 3. Only the lowerRowY band is drawn,
                    // never upperRowY.
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawDivider(graphics, scratchValue + 53, 11);
                    if (sectionNumber <= 6) {
                        if (sectionNumber <= 3) {
                            drawSpriteRow(graphics, 0, lowerRowY, 15, 19);
                        } else {
                            drawSpriteRow(graphics, 0, lowerRowY, 15, 87);
                        }
                        drawSpriteRow(graphics, 0, lowerRowY + 1, 24, 86);
                    } else {
                        drawSpriteRow(graphics, 0, groundY - 3, 24, 167);
                        drawSpriteRow(graphics, 0, groundY - 3, 15, 4);
                    }

                    switch (sectionNumber) {
                        case 1:
                            drawOffsetImage(graphics, checkpoints[1] * gridSize - 33, lowerRowY - 42, chrImages[160], 160);
                            // layoutOffsetX itself is the x of this row, and its y is lowerRowY -
                            // 56. The text that follows uses a fixed x of 2 and y = lowerRowY -
                            // 57, so its position does not depend on layoutOffsetX.
                            drawSpriteRow(graphics, layoutOffsetX, lowerRowY - 54 - 2, 320, 76);
                            drawTextLine(graphics, 2, lowerRowY - 54 + 3 - 6, menuNames[65], 4, 2);
                            break;
                        case 2:
                            // scratchValue + 120 is the lowest scratchValue-relative y in this stage. With
                            // scratchValue = 118 that is 238.
                            drawOffsetImage(graphics, 65 - layoutOffsetX, scratchValue + 120, loadBackground(81), 81);
                            break;
                        case 4:
                            drawOffsetImage(graphics, checkpoints[1] * gridSize - 33, lowerRowY - 42, chrImages[157], 157);
                            drawSpriteRow(graphics, 125, lowerRowY, 240, 88);
                            break;
                        case 5:
                            drawSpriteRow(graphics, 10, lowerRowY, 45, 7);
                            break;
                        case 6:
                            drawOffsetImage(graphics, 75 - layoutOffsetX, lowerRowY, loadBackground(62), 62);
                            drawSpriteRow(graphics, 110, lowerRowY, 240, 91);
                            break;
                        case 7:
                            drawSpriteRow(graphics, 90, scratchValue + 72, 50, 27);
                            drawSpriteRow(graphics, 3, groundY, 121, 32);
                            drawSpriteRow(graphics, 32, groundY, 121, 32);
                            drawSpriteRow(graphics, 61, groundY, 121, 32);
                            // Six chrImages[31] copies 15 pixels apart at x = 4, 19, 34, 49, 64 and
                            // 79, then three more 30 pixels apart at x = 130, 160 and 190, all
                            // minus layoutOffsetX.
                            for (index = 0; index < 6; index++) {
                                drawOffsetImage(graphics, 4 + index * 15 - layoutOffsetX, groundY, chrImages[31], 31);
                            }
                            for (index = 0; index < 3; index++) {
                                drawOffsetImage(graphics, 130 + index * 30 - layoutOffsetX, groundY, chrImages[31], 31);
                            }
                            break;
                        case 8:
                            drawOffsetImage(graphics, 10 - layoutOffsetX, scratchValue + 63 + 10, chrImages[27], 27);
                            drawSpriteRow(graphics, 3, groundY, 176, 15);
                            drawSpriteRow(graphics, 110, groundY, 176, 15);
                            break;
                        case 9:
                            // The x starts at -25 before layoutOffsetX is subtracted, so part of
                            // this copy is always off the left edge.
                            drawOffsetImage(graphics, -25 - layoutOffsetX, scratchValue + 63, chrImages[27], 27);
                            drawSpriteRow(graphics, 3, groundY, 60, 15);
                            break;
                    }
                    break;

                case 5:
                    // Stage 5 does not clear to white first. Any pixels not covered by the top
                    // row, the tiles and drawDecor keep what was drawn before.
                    drawSpriteRow(graphics, 0, 0, 8, 146);
                    // Enough 16-pixel tiles to cover the width plus one more for the remainder.
                    // Width 240 gives 240 / 16 + 1 = 16 tiles spanning 256 pixels. Width 250 also
                    // gives 16, because the division truncates.
                    for (index = 0; index < screenWidth / 16 + 1; index++) {
                        // The CodeTables.shortTableA and CodeTables.shortTableB entries at index
                        // 170 are subtracted from x and y, so every tile moves by the same amount.
                        // The tile row sits 16 pixels below groundY before that shift.
                        drawFullImage(graphics, 16 * index - CodeTables.shortTableA[170], groundY + 16 - CodeTables.shortTableB[170], chrImages[170]);
                    }
                    drawDecor(graphics);

                    // The three chrImages[152] copies cycle with the section number. Sections 1, 4, 7...
                    // use x = 0, 92, 191. Sections 2, 5, 8... use -45, 54, 146. Sections 3, 6, 9...,
                    // and 0, use 0, 99, 191. None subtracts layoutOffsetX.
                    if (sectionNumber % 3 == 1) {
                        drawOffsetImage(graphics, 0, groundY, chrImages[152], 152);
                        drawOffsetImage(graphics, 92, groundY, chrImages[152], 152);
                        drawOffsetImage(graphics, 191, groundY, chrImages[152], 152);
                    } else if (sectionNumber % 3 == 2) {
                        drawOffsetImage(graphics, -45, groundY, chrImages[152], 152);
                        drawOffsetImage(graphics, 54, groundY, chrImages[152], 152);
                        drawOffsetImage(graphics, 146, groundY, chrImages[152], 152);
                    } else {
                        drawOffsetImage(graphics, 0, groundY, chrImages[152], 152);
                        drawOffsetImage(graphics, 99, groundY, chrImages[152], 152);
                        drawOffsetImage(graphics, 191, groundY, chrImages[152], 152);
                    }

                    // Sections 1 and 10, and sections above 16, add nothing beyond the cycling copies.
                    // Every position in this switch is an absolute x relative to groundY.
                    switch (sectionNumber) {
                        case 2:
                            drawSpriteRow(graphics, 45, groundY, 95, 156);
                            break;
                        case 3:
                            drawOffsetImage(graphics, 90, groundY + 2, chrImages[155], 155);
                            break;
                        case 4:
                            drawOffsetImage(graphics, 20, groundY, chrImages[156], 156);
                            break;
                        case 5:
                            drawOffsetImage(graphics, 75, groundY - 10, chrImages[143], 143);
                            break;
                        case 6:
                            drawOffsetImage(graphics, 110, groundY - 8, chrImages[153], 153);
                            break;
                        case 7:
                            drawOffsetImage(graphics, 50, groundY, chrImages[152], 152);
                            break;
                        case 8:
                            drawOffsetImage(graphics, 10, groundY + 7, chrImages[158], 158);
                            drawOffsetImage(graphics, 95, groundY - 10, chrImages[143], 143);
                            break;
                        case 9:
                            drawOffsetImage(graphics, 60, groundY + 2, chrImages[155], 155);
                            break;
                        case 11:
                            drawSpriteRow(graphics, 110, groundY - 15, 20, 156);
                            break;
                        case 12:
                            drawSpriteRow(graphics, 10, groundY - 15, 20, 156);
                            break;
                        case 13:
                            drawSpriteRow(graphics, 10, groundY - 15, 240, 156);
                            drawSpriteRow(graphics, 25, groundY - 15, 240, 156);
                            break;
                        case 14:
                            drawSpriteRow(graphics, 75, groundY - 10, 30, 143);
                            break;
                        case 15:
                            drawSpriteRow(graphics, 30, groundY - 10, 50, 143);
                            break;
                        case 16:
                            drawOffsetImage(graphics, 5, groundY - 10, chrImages[143], 143);
                            drawOffsetImage(graphics, 115, groundY - 10, chrImages[143], 143);
                            drawSpriteRow(graphics, 110, groundY - 10, 30, 143);
                            break;
                    }
                    break;

                case 6:
                    // Stage 6 adds extraHeight twice more on top of the shared formula, so its
                    // scratchValue pieces move three pixels for each pixel of extraHeight. Example:
                    // screenHeight 320 and extraHeight 10 give 128, then 148.
                    scratchValue += extraHeight * 2;
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawSpriteRow(graphics, 0, scratchValue, 6, 134);
                    drawSpriteRow(graphics, 0, scratchValue + 22, 72, 131);
                    drawSpriteRow(graphics, 0, scratchValue + 6, 24, 132);
                    drawSpriteRow(graphics, 8, scratchValue + 10, 24, 133);
                    drawSpriteRow(graphics, 0, scratchValue + 49, 24, 117);
                    drawSpriteRow(graphics, 0, scratchValue + 73, 24, 118);
                    drawSpriteRow(graphics, 0, scratchValue + 90, 24, 123);
                    // These fills come after the rows above, so they paint over any part of those
                    // rows in this range. Example with groundY 200: white covers y 158 to 176,
                    // green covers 177 to 195, and the row ending in 116 starts at 196.
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, groundY - 4 - 38, screenWidth, 19);
                    // This overload takes separate red, green and blue components, each 0 to 255,
                    // unlike the packed 0xFFFFFF value used elsewhere.
                    graphics.setColor(187, 223, 187);
                    graphics.fillRect(0, groundY - 4 - 19, screenWidth, 19);
                    drawSpriteRow(graphics, 0, groundY - 4, 24, 116);

                    switch (sectionNumber) {
                        case 1:
                            drawSpriteRow(graphics, 52, groundY, 240, 114);
                            drawSpriteRow(graphics, 96, groundY, 240, 114);
                            drawSpriteRow(graphics, 0, scratchValue + 59, 94, 127);
                            // Sections 1 and 10 both draw the row ending in 76 at x = layoutOffsetX,
                            // 68 pixels above groundY, with menuNames[65] at x = 2, y = groundY -
                            // 69. They differ only in the third argument of the row, 320 versus
                            // 240.
                            drawSpriteRow(graphics, layoutOffsetX, groundY - 68, 320, 76);
                            drawTextLine(graphics, 2, groundY - 68 + 3 - 4, menuNames[65], 4, 2);
                            break;
                        case 2:
                            drawSpriteRow(graphics, 24, groundY, 176, 128);
                            drawSpriteRow(graphics, 72, groundY, 240, 128);
                            break;
                        case 3:
                            drawSpriteRow(graphics, 72, scratchValue + 82, 240, 129);
                            drawSpriteRow(graphics, 64, scratchValue + 59, 94, 127);
                            break;
                        case 4:
                            drawSpriteRow(graphics, 47, groundY - 5, 176, 130);
                            drawSpriteRow(graphics, 120, groundY, 240, 114);
                            break;
                        case 5:
                            drawSpriteRow(graphics, 0, groundY, 48, 113);
                            break;
                        case 6:
                            drawSpriteRow(graphics, 22, groundY, 240, 114);
                            drawSpriteRow(graphics, 76, groundY, 240, 114);
                            break;
                        case 8:
                            // Sections 8 to 10 build a small stack from the row ending in 132. Two
                            // copies sit 24 pixels apart on groundY, and in sections 9 and 10 a
                            // third sits 23 pixels higher, centred between them: 25 and 49 give
                            // 37, 10 and 34 give 22. Section 7 matches no case.
                            drawSpriteRow(graphics, 10, groundY, 80, 132);
                            drawSpriteRow(graphics, 34, groundY, 80, 132);
                            drawSpriteRow(graphics, 0, scratchValue + 59, 64, 127);
                            break;
                        case 9:
                            drawSpriteRow(graphics, 25, groundY, 80, 132);
                            drawSpriteRow(graphics, 49, groundY, 80, 132);
                            drawSpriteRow(graphics, 37, groundY - 23, 80, 132);
                            break;
                        case 10:
                            drawSpriteRow(graphics, 10, groundY, 80, 132);
                            drawSpriteRow(graphics, 34, groundY, 80, 132);
                            drawSpriteRow(graphics, 22, groundY - 23, 80, 132);
                            drawSpriteRow(graphics, 0, scratchValue + 59, 64, 127);
                            drawSpriteRow(graphics, layoutOffsetX, groundY - 68, 240, 76);
                            drawTextLine(graphics, 2, groundY - 68 + 3 - 4, menuNames[65], 4, 2);
                            break;
                    }
                    break;

                case 7:
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // Stage 7 backdrop: a white clear, the top row, the rows ending in 33 and 140
                    // on groundY, with drawDecor between them. A second layer 15 pixels above
                    // groundY follows and depends on the section.
                    drawSpriteRow(graphics, 0, 0, 8, 146);
                    drawSpriteRow(graphics, 0, groundY, 24, 33);
                    drawDecor(graphics);
                    drawSpriteRow(graphics, 0, groundY, 12, 140);

                    // Sections 1, 7 and 8 draw a single row ending in 121. Sections 3 and 5 put the
                    // rows ending in 141 at x = 0 and 47 and those ending in 121 between them.
                    // Every other section, including 2, 4, 6 and anything above 8, uses the mirrored
                    // order with 121 first.
                    if (sectionNumber == 1 || sectionNumber == 7 || sectionNumber == 8) {
                        drawSpriteRow(graphics, 0, groundY - 15, 12, 121);
                    } else if (sectionNumber == 3 || sectionNumber == 5) {
                        drawSpriteRow(graphics, 0, groundY - 15, 72, 141);
                        drawSpriteRow(graphics, 47, groundY - 15, 72, 141);
                        drawSpriteRow(graphics, 24, groundY - 15, 72, 121);
                        drawSpriteRow(graphics, 36, groundY - 15, 72, 121);
                    } else {
                        drawSpriteRow(graphics, 0, groundY - 15, 72, 121);
                        drawSpriteRow(graphics, 12, groundY - 15, 72, 121);
                        drawSpriteRow(graphics, 25, groundY - 15, 72, 141);
                        drawSpriteRow(graphics, 48, groundY - 15, 72, 141);
                    }

                    // Only sections 2 and 5 add the chrImages[143] pieces. Their x values are
                    // absolute, so unlike most stages they do not move with layoutOffsetX.
                    switch (sectionNumber) {
                        case 2:
                            drawOffsetImage(graphics, 25, groundY, chrImages[143], 143);
                            break;
                        case 5:
                            drawSpriteRow(graphics, 48, groundY, 176, 143);
                            drawOffsetImage(graphics, 135, groundY, chrImages[143], 143);
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            // Drawing errors are ignored; the frame is simply left incomplete.
        }
    }

   /*
    * Screen draws parts of the scene and decides what appears in grid columns: finds marker tiles in
    * level rows, rolls item codes per slot, and spawns units with a level and value. Its methods
    * share static fields as scratch, so call order matters. drawTitleBackdrop sets scratchValue and drawDecor reads
    * it, but spawnUnit later overwrites scratchValue with a random roll. spawnUnit also reads index and col
    * as the caller's current column and row.
    */


  private static final int MAX_ITEMS = 23; // item table length

  

  private void drawDecor(Graphics g) {
    // Both results are overwritten later, for example by spawnUnit; with screenHeight 208 and
    // extraHeight 0, damage is 20 / 2 = 10.
    cellSize = screenWidth / 13;
    damage = ((screenHeight + extraHeight) / 10) / 2;

    if (randomBetween(0, 4) < 3) {
      // x is a random multiple of 25 and y lies 20 plus a multiple of 25 below scratchValue +
      // extraHeight, so scratchValue must already hold drawTitleBackdrop's value.
      drawOffsetImage(
          g,
          randomBetween(0, screenWidth / 50) * 25,
          scratchValue + extraHeight + 20 + (randomBetween(0, 3) * 25),
          this.chrImages[43],
          43);
    }
  }

 // Looks up the columns holding marker tile 10 in the current level's row(s).
 private void findMarkers() {
    // Both stay 0 when no marker is found; a later match in the loop overwrites an earlier one.
    upperMarkerColumn = 0;
    lowerMarkerColumn = 0;

    if (sectionRowCount == 2) {
      for (index = 0; index < columns; index++) {
        for (col = 0; col < 2; col++) {
          // Each sectionNumber step (1-based) is a 22-byte record of two 11-byte rows; sectionNumber 3,
          // col 1, index 4 reads offset 44 + 11 + 4 = 59.
          tile = readByte(tileData[stage - 1], (sectionNumber - 1) * 22 + col * 11 + index);
          switch (tile) {
            case 10:
              if (col == 0) lowerMarkerColumn = index;
              else upperMarkerColumn = index;
              break;
          }
        }
      }
      return;
    }

    // Stages 2 and 3 start further into their data; stage 2 with sectionNumber 1 reads row 13, at
    // byte offset 132.
    if (stage == 3) column = sectionNumber + 7;
    else if (stage == 2) column = sectionNumber + 12;
    else column = sectionNumber;

    for (index = 0; index < columns; index++) {
      tile = readByte(tileData[stage - 1], (column - 1) * 11 + index);
      switch (tile) {
        case 10:
          lowerMarkerColumn = index;
          break;
      }
    }
  }

  private void drawTitleBackdrop(Graphics g) {
    // With screenHeight 208 and extraHeight 0 this is 172, the ground line that the rows below are
    // placed against.
    scratchValue = screenHeight - 36 + extraHeight;

    fillScreen(g, 192, 224, 255);

    drawSpriteRow(g, 0, 0, 8, 146);
    drawOffsetImage(g, 40, 30, this.chrImages[43], 43);

    drawSpriteRow(g, 0, scratchValue + 18, 24, 33);
    drawSpriteRow(g, 0, scratchValue, 24, 33);

    // One extra 12-pixel tile covers the partial tile at the right edge; a width of 176 draws 15
    // tiles.
    for (index = 0; index < (screenWidth / 12) + 1; index++) {
      drawOffsetImage(g, 22 + ((index) * 12) - layoutOffsetX, scratchValue, this.chrImages[140], 140);
    }

    // The same 72-pixel pattern is repeated four times, shifted left by layoutOffsetX.
    for (index = 0; index < 4; index++) {
      drawOffsetImage(g, 22 + (72 * index) - layoutOffsetX, scratchValue - 15, this.chrImages[121], 121);
      drawOffsetImage(g, 34 + (72 * index) - layoutOffsetX, scratchValue - 15, this.chrImages[121], 121);
      drawOffsetImage(g, 47 + (72 * index) - layoutOffsetX, scratchValue - 15, this.chrImages[141], 141);
      drawOffsetImage(g, 70 + (72 * index) - layoutOffsetX, scratchValue - 15, this.chrImages[141], 141);
    }

    drawOffsetImage(g, centerX + 50, scratchValue - 3, this.chrImages[143], 143);

    g.setClip(0, 0, screenWidth, screenHeight);

    g.setColor(0);
    // Draws a black 10-pixel strip along the bottom edge after the clip is reset to the full
    // screen.
    g.fillRect(0, screenHeight - 10, screenWidth, 10);
  }

  private void spawnUnit(int cellIndex, int rowOffset) {
    // The column and row of the cell, which the code below reads from index and col.
    index = cellIndex % 11;
    col = cellIndex / 11;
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
    if (cellItems[cellIndex] == 0) {
      // hitRadius is used as a roll here: below 5 gives item 42 only when coinTimeLeft is positive;
      // 5 to 8 picks a weighted item; anything else leaves the cell empty.
      hitRadius = randomBetween(0, 200);

      if (hitRadius < 9) {
        if (hitRadius < 5) {
          if (coinTimeLeft > 0) {
            cellItems[cellIndex] = 42;
          }
        } else {
          scratchValue = randomBetween(0, 100);

          // Cumulative percent bands; a roll of 40 falls in the 38–54 band and gives item 43.
          if (scratchValue < 15) {
            tile = 25;
          } else if (scratchValue < 38) {
            tile = 33;
          } else if (scratchValue < 55) {
            tile = 43;
          } else if (scratchValue < 68) {
            tile = 32;
          } else if (scratchValue < 86) {
            tile = 31;
          } else if (scratchValue < 94) {
            tile = 37;
          } else if (scratchValue < 98) {
            tile = 34;
          } else {
            tile = 35;
          }

          cellItems[cellIndex] = tile;
        }
      } else {
        cellItems[cellIndex] = 0;
      }

      // Fixed placements in cell 5 replace whatever the random roll chose.
      if ((cellIndex == 5) && (sideQuestState == 1) && (sideQuestIndex == 0) && (stage == 3) && (sectionNumber == 9)) {
        cellItems[cellIndex] = 39;
      }
      if ((cellIndex == 5) && (sideQuestState == 1) && (sideQuestIndex == 1) && (stage == 2) && (sectionNumber == 15)) {
        cellItems[cellIndex] = 38;
      }
      if ((cellIndex == 5) && (sideQuestState == 1) && (sideQuestIndex == 2) && (stage == 1) && (sectionNumber == 7)) {
        cellItems[cellIndex] = 40;
      }
      if ((cellIndex == 5) && (sideQuestState == 1) && (sideQuestIndex == 3) && (stage == 2) && (sectionNumber == 27)) {
        cellItems[cellIndex] = 41;
      }
      if ((cellIndex == 5) && (sideQuestState == 1) && (sideQuestIndex == 4) && (stage == 7) && (sectionNumber == 4)) {
        cellItems[cellIndex] = 42;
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

    // damage here is the percent chance to skip the spawn; a matching chapterNumber lowers it by 5 for
    // that stage.
    switch (stage) {
      case 1:
        damage = 75;
        if (chapterNumber == 4) {
          damage = damage - 5;
        }
        break;

      case 2:
        damage = 85;
        if ((chapterNumber == 2) || (chapterNumber == 6)) {
          damage = damage - 5;
        }
        break;

      case 3:
        damage = 90;
        if (chapterNumber == 1) {
          damage = damage - 5;
        }
        break;

      case 4:
        damage = 80;
        break;

      case 5:
        damage = 65;
        if (chapterNumber == 7) {
          damage = damage - 5;
        }
        break;

      case 6:
        damage = 70;
        if (chapterNumber == 5) {
          damage = damage - 5;
        }
        break;

      case 7:
        damage = 80;
        if (chapterNumber == 3) {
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

    scratchValue = randomBetween(0, 100);

    // Level spread relative to units[0]: below 65 same level, below 90 one higher, otherwise two
    // higher.
    if (scratchValue < 65) {
      hitRadius = units[0].level;
    } else if (scratchValue < 90) {
      hitRadius = units[0].level + 1;
    } else {
      hitRadius = units[0].level + 2;
    }

    if ((units[0].level > 1) && (scratchValue > 55) && (scratchValue < 70)) {
      hitRadius = randomBetween(0, units[0].level) + 1;
    }

    // Levels above 9 are pulled back to 7 plus a random 0-to-3 offset.
    if (hitRadius > 9) {
      hitRadius = randomBetween(0, 3) + 7;
    }

    if ((cleared == 1) && (index == 6)) {
      switch (chapterNumber) {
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
      spawnKind = 1;
    } else if (hitRadius < 8) {
      spawnKind = 2;
    } else {
      spawnKind = 3;
    }

    units[menuRow].groundY = baseY - col * 60;

    // 0 when units[0] stands right of this column's centre, 1 otherwise.
    if (units[0].x > (gridOffset + index * gridSize) + 7) {
      cellSize = 0;
    } else {
      cellSize = 1;
    }

    if ((cleared == 1) && (index == 6)) {
      // The cleared column-6 unit is worth three times the normal value.
      spawnHealth = getThreshold(0, hitRadius - 1) * 10 * 3;
    } else {
      spawnHealth = getThreshold(0, hitRadius - 1) * 10;
    }

    initUnit(menuRow++, 1, (gridOffset + index * gridSize) + 7, unitSpawnY, cellSize, spawnHealth, spawnKind, hitRadius, rowOffset);
  }

   /*
    * Draws and advances every unit and bullet for one frame, on a Canvas that keeps its game state in
    * static fields. renderSprites walks units 4 down to 0, so lower indices are drawn over higher
    * ones. For each living unit it moves the unit by its current state and frame, keeps it on its
    * floor, and draws its body frame and overlay. It then fires state-specific effects and attacks,
    * and handles the end of the animation. Bullets move and are culled after that, then the shared
    * timers tick down and the power gauge and level of unit 0 are updated.
    */

  public static byte fadeBg;
  public static byte charge;
  public static byte flag;
  public static int counter;
  /**
   * Holds the item code chosen by a random drop before it is stored in cellItems.
   */
  public static int droppedItemCode;
  /**
   * Signed y offset of the overlay, taken from the second packed field; the overlay is drawn at y
   * minus this value.
   */
  public static int hitRadius;
  /**
   * Frame number of the unit being processed, read once per unit from getUnitFrame.
   */
  public static int unitFrame;
  /**
   * +1 or -1, which mirrors every horizontal offset for the unit being drawn.
   */
  public static int facingSign;
  
  /**
   * Five effect records, each holding a kind value, an x and a y; record 4 is set on level up and
   * record 3 when power fills.
   */
  public static int[][] effectSlots = new int[5][3];
  public static int bonusPickups = 0;
  /**
   * Indexed 0..4 in the bullet loop, so it must hold at least five entries.
   */
  public static Projectile[] bullets;
  /**
   * Toggles between 0 and 1 on each frame the bonus arrow is drawn, so the arrow's source cell
   * alternates 13 pixels apart.
   */
  public static int flickerPhase;
  public static int drawX;  //back buffer
  /**
   * One sheet that is clipped to draw several small pieces: the bonus arrow, the beam segments of
   * state 20, and the markers of states 14 and 42.
   */
  public Image arrowImage;

  /**
   * Called once per frame by paint; everything is drawn 9 pixels higher, and the
   * translation is undone at the end.
   */
  private void renderSprites(Graphics g) {
    g.translate(0, -9);

    // Counting down draws unit 0 last, so it lands on top of the others.
    for (index = 4; index >= 0; index--) {

      if (units[index].active != 0) {

        unitFrame = getUnitFrame(index);
        // Zero from getUnitFacing means facing right (+1); any other value means facing left
        // (-1). The same value is passed as the flip argument to the draw helpers.
        facingSign = getUnitFacing(index) == 0 ? 1 : -1;   //horizontal direction

        // The code from getUnitState picks the movement rule for this frame; several rules read
        // per-frame steps from signedOffsetTable at a fixed base plus the frame number.
        switch (getUnitState(index)) {
          case 1:
            // Units other than 0 get a random step size that grows with getUnitLevel, at a base
            // of 2, 3 or a flat 4; unit 0 always steps 4.
            if (index > 0) {
              if (getUnitLevel(index) < 5) {
                moveUnit(index, 2 + randomBetween(0, 2));
              } else if (getUnitLevel(index) < 8) {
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
            if (units[index].previousState == 2) {
              moveUnit(index, 7);
            } else if (units[index].previousState == 1) {
              moveUnit(index, 5);
            }
            // Vertical movement of this state follows signedOffsetTable, indexed by frame number from 0.
            adjustUnitY(index, signedOffsetTable[unitFrame]);
            break;
          case 7:
            if (unitFrame == 4) {
              adjustUnitY(index, 50);
            } else if (units[index].previousState == 2) {
              moveUnit(index, 7);
            } else moveUnit(index, 3);
            break;
          case 8:
            if (unitFrame == 2 && index == 0) {
              queueSound(1);
            }
            break;
          case 13:
            if (unitFrame > 2) {
              moveUnit(index, 2);
              // Only frames above 2 move, so the table index starts at 4 + 3 = 7.
              adjustUnitY(index, signedOffsetTable[4 + unitFrame]);
            }
            break;
          case 14:
            if (unitFrame == 5) {
              adjustUnitY(index, 50);
            }
            moveUnit(index, -2);
            break;
          case 16:
            moveUnit(index, signedOffsetTable[11 + unitFrame]);
            adjustUnitY(index, 50);
            break;
          case 17:
            if (unitFrame == 2) {
              queueSound(14);
            }
            moveUnit(index, signedOffsetTable[17 + unitFrame]);
            adjustUnitY(index, signedOffsetTable[25 + unitFrame]);
            break;
          case 30:
            moveUnit(index, signedOffsetTable[61 + unitFrame]);
            adjustUnitY(index, signedOffsetTable[71 + unitFrame]);
            break;
          case 31:
            moveUnit(index, -1);
            break;
          case 32: //movement from right to left
            moveUnit(index, -2);
            break;
          case 33:
            moveUnit(index, signedOffsetTable[41 + unitFrame]);
            adjustUnitY(index, signedOffsetTable[48 + unitFrame]);
            break;
          case 40:
            if (unitFrame > 1) {
              moveUnit(index, signedOffsetTable[80 + unitFrame]);
              adjustUnitY(index, signedOffsetTable[88 + unitFrame]);
            }
            break;
          case 43:
            // On frame 2 the unit snaps 45 above baseY, unless it is on floor 0 while sectionExitState is
            // 1; later frames sink it by 5 per frame.
            if (unitFrame == 2 && (units[index].rowOffset != 0 || sectionExitState != 1)) {
              units[index].y = baseY - 60 + 15;
            } else if (unitFrame > 2) {
              adjustUnitY(index, 5);
            }
            break;
          case 47:
            if (unitFrame == 7) {
              adjustUnitY(index, 50);
            } else if (unitFrame == 2 || unitFrame == 4 || unitFrame == 6) {
              if (screen == 3) {
                queueSound(18);
              }
              if (units[index].previousState == 2) {
                moveUnit(index, 8);
              } else moveUnit(index, 5);
            } else {
              if (units[index].previousState == 2) {
                moveUnit(index, 8);
              } else moveUnit(index, 5);
            }
            break;
          case 48:
            if (unitFrame >= 6) {
              moveUnit(index, 12);
            }
            if (unitFrame == 6) {
              adjustUnitY(index, -12);
            }
            break;
          case 49:
            // The table is read only for frames 1..5, at indices 98..102.
            if (unitFrame >= 1 && unitFrame <= 5) {
              moveUnit(index, signedOffsetTable[97 + unitFrame]);
            }
            break;
          case 50:
            moveUnit(index, signedOffsetTable[103 + unitFrame]);
            break;
          case 18:
            if (unitFrame < 8) {
              adjustUnitY(index, -5);
            }
            if (unitFrame == 8) {
              // Frames 8 and 9 place the unit 50 and then 60 above baseY, which matches the upper
              // floor ground that case 18 later sets.
              units[index].y = baseY - 60 + 10;
            }

            if (unitFrame == 9) {
              units[index].y = baseY - 60;
            }
        }

        switch (getUnitState(index)) {
          case 48:
            if (unitFrame >= 6) {
              // On frames 6 and up the frame-11 overlay is drawn at the unit; on frames 3..5 two
              // copies of the frame-10 image are drawn 24 pixels either side of it.
              drawMirrorableImage(g, units[index].x, units[index].y, effectImages[11], getUnitFacing(index), 57, 33, 38, 16);
            } else if (unitFrame >= 3) {
              drawFullImage(g, units[index].x - 24, units[index].y + 5 - 52, effectImages[10]);
              drawMirrorableImage(g, units[index].x + 24, units[index].y + 5 - 52, effectImages[10], 1, 24, 53, 0, 0);
            }
        }

        updateUnitZone(index);

        // Unit 0 standing on its ground in a slot holding item 27 triggers state 38, an
        // adjustActorHealth of -15, and clears the item, so it fires only once.
        if (index == 0 && units[0].y == units[0].groundY && cellItems[units[index].tileIndex] == 27) {
          setUnitState(index, 38, 1);
          adjustActorHealth(index, -15);
          cellItems[units[index].tileIndex] = 0;
        }

        //Keep the unit on the ground
        if (cellCodes[units[index].tileIndex] >= 40 && cellCodes[units[index].tileIndex] < 50) {
          if (units[index].y > units[index].groundY - 15) {
            units[index].y = units[index].groundY - 15;
          }

        } else if (units[index].y > units[index].groundY) {
          // Sprite type 43 may fall below its ground, since state 43 moves it down to floor 0.
          if (units[index].state != 43) {
            units[index].y = units[index].groundY;
          }
        } else if (getUnitState(index) == 1 || getUnitState(index) == 2
            || getUnitState(index) == 0 || getUnitState(index) == 24 || getUnitState(index) == 26) {
          units[index].y = units[index].groundY;
        }

        // The sprite type and frame number give the frame id, which indexes secondaryCodeTable, the body images
        // and frameAnchorX and frameAnchorY together.
        scratchValue = getAnimationCode(units[index].state, unitFrame);

        //values above 90 stand for negative offsets
        tile = readByte(secondaryCodeTable[scratchValue], 0);
        // Example: a packed value of 95 becomes -5, and 12 stays 12.
        if (tile > 90) {
          tile = tile - 100;
        }

        hitRadius = readByte(secondaryCodeTable[scratchValue], 1);
        if (hitRadius > 90) {
          hitRadius = hitRadius - 100;
        }

        cellSize = readByte(secondaryCodeTable[scratchValue], 2);

        // The bonus arrow is shown only for unit 0 while bonusTimer runs, outside screenModes 16
        // and 17, and not on frame ids 53, 54 and 109 to 111.
        if (screen != 16 && screen != 17 && bonusTimer > 0 && index == 0 && scratchValue != 53 && scratchValue != 54
            &&
            scratchValue != 109 && scratchValue != 110
            && scratchValue != 111) {
          if (flickerPhase == 0) {
            flickerPhase = 1;
          } else flickerPhase = 0;

          // Example: x 100, tile 4 facing right gives 100 - 4 + 6 - 6 = 96; facing left gives 100
          // + 4 - 6 - 6 = 92.
          int arrowX = units[index].x - tile * facingSign + 6 * facingSign - 6;
          int arrowY = units[index].y - hitRadius - 16;

          g.setClip(arrowX, arrowY, 13, 14);  //arrow
          // Draw anchor 20 is TOP|LEFT; shifting the sheet by the source offset under a 13 by 14
          // clip shows one cell, and flickerPhase moves it 13 pixels along.
          g.drawImage(arrowImage, arrowX - 139 - flickerPhase * 13, arrowY - 67, 20);
          g.setClip(0, 0, screenWidth, screenHeight);
        }

        drawMirrorableImage(g, units[index].x, units[index].y, chipImages[scratchValue], getUnitFacing(index), chipImages[scratchValue].getWidth(), chipImages[scratchValue].getHeight(), frameAnchorX[scratchValue], frameAnchorY[scratchValue]);

        // Overlays are placed at the unit minus the signed tile and hitRadius offsets; the offset
        // in x is mirrored by facingSign.
        if (index > 0) {
          drawX = units[index].x - tile * facingSign;
          drawY = units[index].y - hitRadius;

          if (units[index].level == 10) {
            drawMirrorableImage(g, drawX, drawY, headImages[cellSize], getUnitFacing(index), 12, 12, 0, 0);
          } else {
            // projectileImages holds four images per unit kind, each with seven 11-pixel cells;
            // for example, cellSize 9 with kind 2 picks image 1 + 4 = 5 at source x 22.
            drawMirrorableClip(g, drawX, drawY,
                projectileImages[cellSize / 7 + (units[index].kind - 1) * 4], getUnitFacing(index), 12, 12, (cellSize % 7) * 11, 0);
          }
          g.setClip(0, 0, screenWidth, screenHeight);

        } else if (bonusFlag == 1 && cellSize != 28) {
          if (cellSize == 29) {
            drawY = drawX = 9;
          } else {
            drawY = drawX = 12;
          }

          drawMirrorableImage(g, units[index].x - tile * facingSign, units[index].y - hitRadius, headImages[cellSize], getUnitFacing(index), drawX, drawY, 0, 0);
        } else {
          if (cellSize == 28) {
            drawX = 18;
            drawY = 14;
          } else {
            drawY = drawX = 12;
          }
          drawMirrorableImage(g, units[index].x - tile * facingSign, units[index].y - hitRadius, headImages[cellSize], getUnitFacing(index), drawX, drawY, 0, 0);
        }

        // This switch draws extra effects for some states and also applies some hits, since a few
        // frames change the countdown of unit 0 or spawn projectiles.
        switch (getUnitState(index)) {
          case 11:
            drawActorFrame(g, 2, 2, 3, 11, 0);
            break;
          case 12:
            if (unitFrame == 3) {
              // On frame 3 unit 0 loses 130 countdown, and a projectile is spawned 2 pixels ahead;
              // its last argument is 1 only when randomBetween returns 1.
              units[0].mana -= 130;
              queueSound(13);

              if (randomBetween(0, 3) == 1) {
                spawnProjectile(index, units[index].x + facingSign * 2, units[index].y - 5, 1, 8, 200, 1, 1);
              } else {
                spawnProjectile(index, units[index].x + facingSign * 2, units[index].y - 5, 1, 8, 200, 1, 0);
              }
            }
            break;
          case 13:
            drawActorFrame(g, 3, 4, 3, 33, 3);
            break;
          case 14:
          case 31:
          case 32:
          case 33:
          case 50:
            if (unitFrame == 1 || unitFrame == 1) {
              drawX = units[index].x - 6;
              drawY = units[index].y - 20 - 6;

              g.setClip(drawX, drawY, 24, 24);
              g.drawImage(arrowImage, drawX - 139, drawY - 12, 20);
              g.setClip(0, 0, screenWidth, screenHeight);
            }
            break;
          case 20:
            // Frames 6..9 draw a beam of 40 segments, 6 pixels apart, starting 28 pixels ahead (x
            // + 28 to x + 262 facing right); only frame 6 sets the countdown of unit 0 to 250 and
            // calls configureAttack.
            if (unitFrame >= 6 && unitFrame <= 9) {
              if (unitFrame == 6) {
                units[0].mana = 250;
                configureAttack(index);
              }

              for (col = 0; col < 40; col++) {
                drawMirrorableClip(g, units[index].x + 28 * facingSign + col * 6 * facingSign,
                    units[index].y - 10 - 5, arrowImage, getUnitFacing(index), 6, 10, 164, 25);
              }
              drawMirrorableClip(g, units[index].x + 11 * facingSign, units[index].y - 10 - 8, arrowImage, getUnitFacing(index), 19, 16, 139, 43);
            }
            break;
          case 23:
            drawActorFrame(g, 3, 3, 12, 27, 1);
            break;
          case 34:
            if (unitFrame == 2) {
              spawnProjectile(index, units[index].x - 6 * facingSign, units[index].y - 13, 4, 10, 200, 1, 1);
            }
            // Clearing tickStep on every frame of state 34 keeps that counter at zero for the
            // whole state.
            units[index].weaponUses = 0;
            break;
          case 39:
            drawActorFrame(g, 2, 3, -12, 28, 2);
            break;
          case 40:
            drawActorFrame(g, 3, 3, 10, 30, 6);
            drawActorFrame(g, 4, 4, -10, 35, 5);
            break;
          case 41:
            drawActorFrame(g, 4, 5, 3, 29, 7);
            break;
          case 42: {
            // Draws a 10 by 3 piece behind the unit, then a 3 by 3 piece whose position follows
            // the frame.
            drawX = units[index].x - 13 * facingSign - 10 + 4;
            drawY = units[index].y - 12;

            g.setClip(drawX, drawY, 10, 3);
            g.drawImage(arrowImage, drawX - 139, drawY - 37, 20);

            //x offsets for frames 1-6, then y offsets
            byte movement[] = {8, 16, 8, -2, 8, 16, -4, 0, 4, 0, -4, 0};
            // Frames 1..6 index the first six entries for x and the next six for y, halved; for
            // example, frame 2 adds 8 to x and 0 to y, and frame 4 adds -1 and 0.
            drawX = drawX + movement[unitFrame - 1] / 2;
            drawY = drawY + movement[unitFrame + 6 - 1] / 2;

            g.setClip(drawX, drawY, 3, 3);
            g.drawImage(arrowImage, drawX - 15, drawY - 73, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
            break;
          }
          case 46:
            if (unitFrame == 1) {
              queueSound(11);
            }
            if (unitFrame == 3) {
              configureAttack(index);
            }
            break;
          case 47:
            drawActorFrame(g, 2, 5, 2, 12, 4);
            break;
          case 48:
            if (unitFrame == 4) {
              // Frame 4 takes 500 from the countdown of unit 0.
              units[0].mana -= 500;
            }
            break;
        }

        //attack frames
        switch (getUnitState(index)) {
          case 3:
            if (unitFrame == 1) {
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
            if (unitFrame == 2) {
              configureAttack(index);
            }
            break;
          case 8:
          case 13:
          case 23:
          case 28:
          case 41:
            if (unitFrame == 3) {
              configureAttack(index);
            }
            break;
          case 16:
            if (unitFrame == 2 || unitFrame == 3) {
              configureAttack(index);
            }
            break;
          case 29:
            if (unitFrame == 1 || unitFrame == 3 || unitFrame == 5 || unitFrame == 7) {
              configureAttack(index);
            }
            break;
          case 30:
          case 49:
            if (unitFrame == 3 || unitFrame == 4 || unitFrame == 5) {
              configureAttack(index);
            }
            break;
          case 40:
            if (unitFrame == 3 || unitFrame == 4) {
              configureAttack(index);
            }
            break;
          case 47:
            if (unitFrame >= 2 && unitFrame <= 5) {
              configureAttack(index);
            }
            break;
          case 48:
            if (unitFrame >= 3 && unitFrame < 14) {
              configureAttack(index);
            }
            break;
        }

        //end of the animation
        if (units[index].frameLength == units[index].frame++) {
          switch (getUnitState(index)) {
            case 0:
            case 9:
            case 24:
            case 26:
            case 36:
            case 37:
              units[index].frame = 1;
              break;
            case 1:
            case 2:
              // States 1 and 2 loop while cycleFlag is 1; otherwise the unit goes back to its
              // resting state through resetUnitState.
              if (cycleFlag == 1) {
                units[index].frame = 1;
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
              if (units[index].health > 0) {
                setUnitState(index, 15, 1);
              } else {
                setUnitState(index, 42, 1);
              }
              break;
            case 15:
              units[index].frame = 1;
              // State 15 repeats eight times before it falls back to state 0 with argument 0.
              units[index].disruptCount++;

              if (units[index].disruptCount == 8) {
                units[index].disruptCount = 0;
                setUnitState(index, 0, 0);
              }
              break;
            case 18:
              // State 18 moves the unit to the upper floor (floor 11, ground 60 above baseY) and
              // decreases mapRow; state 43 does the reverse, so the two must stay paired.
              units[index].rowOffset = 11;
              units[index].groundY = baseY - 60;

              updateUnitZone(index);
              mapRow--;
              resetUnitState(index);
              break;
            case 42:
              // timer2 counts the times the unit may pass through state 42; while it is above zero
              // the unit goes on to state 46 with its cooldown refilled.
              if (units[index].lives > 0) {
                units[index].lives--;
              }

              if (units[index].lives == 0) {

                if (index == 0) {
                  // When unit 0 runs out while coinTimeLeft is set, the session ends: a new best
                  // coin total is saved, screen 13 is shown, and the method undoes its translation
                  // and returns, skipping the remaining units, the bullets and the timers.
                  if (coinTimeLeft > 0) {
                    endCoinSession();
                    g.translate(0, 9);
                    return;
                  } else {
                    setUnitState(0, 37, 1);
                    cursorIndex = 0;
                    stateStep = 11;
                  }

                } else {
                  // Other units die here, and while coinTimeLeft is set they add their level to
                  // coinsEarned.
                  units[index].active = 0;
                  resetUnitState(index);

                  if (coinTimeLeft > 0) {
                    coinsEarned = coinsEarned + units[index].level;
                  }

                }

              } else {
                setUnitState(index, 46, 1);
                units[index].health = units[index].maxHealth;
                units[index].mana = 500;
                // A unit that survives state 42 also clears the rage and experience of unit 0 and ends
                // bonusFlag.
                units[0].special = 0;
                units[0].experience = 0;
                bonusFlag = 0;
              }

              if (index > 0) {
                // Every unit other than 0 that ends state 42 rewards unit 0: for example, level 3
                // gives 3 * 10 + 30 = 60 mana and 3 * 3 + 5 = 14 experience.
                adjustActorMana(0, units[index].level * 10 + 30);
                if (units[0].level < 9) adjustActorExperience(0, units[index].level * 3 + 5);

                //random item drop
                if (units[index].chaseMode == 10 && cellItems[units[index].tileIndex] == 0
                    && cellCodes[units[index].tileIndex] == 0 && randomBetween(0, 10) < 6) {
                  scratchValue = randomBetween(0, 100);

                  // The roll is split into bands by thresholds; for example, a roll of 40 gives
                  // item 33, and a roll of 97 gives item 35.
                  if (scratchValue < 30) droppedItemCode = 31;
                  else if (scratchValue < 50) droppedItemCode = 33;
                  else if (scratchValue < 65) droppedItemCode = 43;
                  else if (scratchValue < 75) droppedItemCode = 32;
                  else if (scratchValue < 95) droppedItemCode = 34;
                  else droppedItemCode = 35;

                  // In screen 10 only rolls below 75 store an item, which excludes items 34
                  // and 35; elsewhere slot 22 never receives a drop.
                  if (screen == 10) {
                    if (scratchValue < 75) cellItems[units[index].tileIndex] = droppedItemCode;
                  } else if (units[index].tileIndex < 22) {
                    cellItems[units[index].tileIndex] = droppedItemCode;
                  }
                }
              }
              break;
            case 43:
              units[index].rowOffset = 0;
              units[index].groundY = baseY;
              updateUnitZone(index);
              mapRow++;
              resetUnitState(index);
              break;
            case 44: //item pickup
              // The item code stored in the slot of the unit decides the pickup; most branches
              // play a sound, apply the item and return the unit to rest.
              switch (cellItems[units[index].tileIndex]) {
                case 21:
                  queueSound(10);
                  equipWeapon(index, 25, 24, 4);
                  break;
                case 22:
                  queueSound(10);
                  equipWeapon(index, 45, 24, 5);
                  break;
                case 23:
                  queueSound(10);
                  equipWeapon(index, 34, 24, 1);
                  break;
                case 24:
                  queueSound(10);
                  equipWeapon(index, 27, 26, 3);
                  break;
                case 25:
                  queueSound(7);
                  resetUnitState(index);
                  bonusTimer = 300;
                  break;
                case 26:
                  resetUnitState(index);
                  break;
                case 27:
                  break;
                case 28:
                  if (teleporterSwitch == 0) {
                    teleporterSwitch = 1;
                  } else {
                    teleporterSwitch = 0;
                  }

                  resetUnitState(index);
                  break;
                case 31:
                  queueSound(9);
                  adjustActorMana(index, 130);
                  resetUnitState(index);
                  break;
                case 32:
                  queueSound(9);
                  adjustActorHealth(index, 280);
                  resetUnitState(index);
                  break;
                case 33:
                  queueSound(9);
                  adjustActorHealth(index, 100);
                  resetUnitState(index);
                  break;
                case 34:
                  queueSound(10);
                  addGold(10);
                  effectSlots[0][0] = 4;
                  effectSlots[0][1] = units[index].tileIndex;
                  effectSlots[0][2] = units[index].groundY - 10;
                  // Slots 11 and above fold back by 11, so slot 15 gives 4; the effect record then
                  // holds that folded value and a y 10 above ground.
                  if (effectSlots[0][1] > 10) {
                    effectSlots[0][1] = effectSlots[0][1] - 11;
                  }
                  resetUnitState(index);
                  break;
                case 35:
                  queueSound(10);
                  addGold(50);
                  effectSlots[1][0] = 4;
                  effectSlots[1][1] = units[index].tileIndex;
                  effectSlots[1][2] = units[index].groundY - 10;
                  if (effectSlots[1][1] > 10) {
                    effectSlots[1][1] = effectSlots[1][1] - 11;
                  }
                  resetUnitState(index);
                  break;
                case 36:
                  queueSound(10);
                  resetUnitState(index);
                  effectSlots[2][0] = 4;
                  effectSlots[2][1] = units[index].tileIndex;
                  effectSlots[2][2] = units[index].groundY - 10;
                  if (effectSlots[2][1] > 10) {
                    effectSlots[2][1] = effectSlots[2][1] - 11;
                  }
                  break;
                case 37:
                  units[index].health = units[index].maxHealth;
                  units[index].mana = 1000;
                  queueSound(9);
                  resetUnitState(index);
                  break;
                case 38:
                  queueSound(15);
                  // Items 38 to 41 each pick a bannerCode, move stateStep to 5 and count one more
                  // bonus.
                  bannerCode = 2;
                  stateStep = 5;
                  bonusCount = bonusCount + 1;
                  resetUnitState(index);
                  break;
                case 39:
                  queueSound(15);
                  bannerCode = 0;
                  stateStep = 5;
                  bonusCount = bonusCount + 1;
                  resetUnitState(index);
                  break;
                case 40:
                  queueSound(15);
                  bannerCode = 4;
                  stateStep = 5;
                  bonusCount = bonusCount + 1;
                  resetUnitState(index);
                  break;
                case 41:
                  queueSound(15);
                  bannerCode = 6;
                  stateStep = 5;
                  bonusCount = bonusCount + 1;
                  resetUnitState(index);
                  break;
                case 42:
                  queueSound(15);
                  {
                    // While coinTimeLeft is set, item 42 gives 20 coins and counts a pickup;
                    // otherwise it acts like items 38 to 41 with bannerCode 8.
                    if (coinTimeLeft > 0) {
                      coinsEarned += 20;
                      queueSound(10);
                      resetUnitState(index);
                      bonusPickups++;
                    } else {
                      bannerCode = 8;
                      stateStep = 5;
                      bonusCount = bonusCount + 1;
                      resetUnitState(index);
                    }
                  }
                  break;
                case 43:
                  queueSound(9);
                  adjustActorHealth(index, 180);
                  resetUnitState(index);
                  break;
                default:
                  resetUnitState(index);
                  break;
              }
              // Item 28 is kept in its slot after pickup, so it can toggle teleporterSwitch again; every
              // other code is cleared.
              if (cellItems[units[index].tileIndex] != 28) {
                cellItems[units[index].tileIndex] = 0;
              }

              break;
            case 51:
              resetUnitState(index);
              // Unit 0 on floor 11 with exitFlags[2] set gives actionState 2, and on floor 0 with
              // exitFlags[3] set gives actionState 1.
              if (units[0].rowOffset == 11 && exitFlags[2] != 0)
                actionState = 2;
              if (units[0].rowOffset == 0 && exitFlags[3] != 0) actionState = 1;
              sectionExitState = 2;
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
      if (bullets[index].active != 0) {
        // A bullet with frameIndex 1 moves left by its speed and any other moves right; frameIndex
        // is also passed as its flip when it is drawn.
        if (bullets[index].direction == 1) {
          bullets[index].x -= bullets[index].speed;
        } else {
          bullets[index].x += bullets[index].speed;
        }

        // A bullet is removed once x passes either screen edge.
        if (bullets[index].x > screenWidth || bullets[index].x < 0) {
          bullets[index].active = 0;
        } else {
          if (bullets[index].kind != 34 && bullets[index].kind == 12) {
            drawMirrorableImage(g, bullets[index].x, bullets[index].y, effectImages[8 + bullets[index].piercing], bullets[index].direction, 24, 16, 0, 15);
          }
          // frameCount wraps to 0 when it reaches frameTotal, so it cycles through
          // 0..frameTotal-1.
          bullets[index].frame++;
          if (bullets[index].frame == bullets[index].cycleLength) {
            bullets[index].frame = 0;
          }

          performSpecialAttack(index);

        }
      }
    }

    //Decrement timers
    if (comboState[1] > 0) {
      comboState[1]--;
    }
    if (comboState[0] > 0) {
      comboState[0]--;
    }
    if (comboState[4] > 0) {
      comboState[4]--;
    }
    if (comboState[6] > 0) {
      comboState[6]--;
    }

    if (comboState[4] == 0) {
      comboState[5] = 0;
    }
    if (comboState[6] == 0) {
      comboState[7] = 0;
    }

    // Power is capped at 1000; reaching the cap starts the bonus and places effect record 3 over
    // unit 0.
    if (units[0].special >= 1000) {
      units[0].special = 1000;
      effectSlots[3][0] = 5;
      effectSlots[3][1] = units[0].x - 11;
      effectSlots[3][2] = units[0].groundY - 45;

      bonusFlag = 1;
    }
    //level up
    if (units[0].level < 9) {
      // combo is counted in tenths against limitTable at index level - 1, so the level must be
      // at least 1 here. Level stops at 9 because the check needs a level below 9.
      if (units[0].experience / 10 >= limitTable[units[0].level - 1]) {

        effectSlots[4][0] = 8;
        effectSlots[4][1] = units[0].x - 15;
        effectSlots[4][2] = units[0].groundY - 45;
        units[0].experience = 0;
        units[0].level++;
        units[0].health = units[0].maxHealth;
        units[0].mana = 1000;
        gold = gold + 100;
        queueSound(7);
      }
    }

    if (bonusFlag == 1) {
      if (screen != 16 && screen != 17 && screen != 18 && screen != 19) {

        // While the bonus runs outside screenModes 16..19, power drains by 3 per frame; from 1000
        // it reaches -2 on frame 334, and the bonus then stops.
        units[0].special -= 3;

        if (units[0].special <= 0) {
          bonusFlag = 0;
          units[0].special = 0;
        }
      }
    }
    if (bonusTimer > 0) {
      bonusTimer--;
    }

    g.translate(0, 9);

  }

   /*
    * Runs the per-tick combat, movement and drawing logic of a side-view playfield, keeping all of
    * its state in static fields. Slot 0 of units is the player and slots 1 to 4 are monsters, while
    * bullets holds five projectile slots. configureAttack and performSpecialAttack load an
    * attack's forward reach, vertical range, reaction state and damage into the shared statics tile,
    * hitRadius, cellSize and damage. They test targets with canReachUnit or projectileHits, then push
    * back, damage and restate those targets through moveUnit and setUnitState. updateMonsters picks
    * an attack, a chase step or wandering for each monster, and the draw methods walk a cell grid
    * stored row by row with a stride of 11.
    */

    public static byte stateByte;
    public static byte modeByte;
    public static byte optionByte;
    public static byte settingByte;
    public static byte phaseByte;
    /**
     * Shared loop counter for attack loops, grid rows and the free-projectile search; after a hit,
     * activeSlot copies it.
     */
    public static int col;
    public static int auxValue;
    /**
     * Forward reach of the current attack in pixels, written by configureAttack or
     * performSpecialAttack and read by canReachUnit; a negative value makes canReachUnit look
     * behind the attacker.
     */
    public static int tile;
    /**
     * State passed to setUnitState for a unit that has just been hit; the attack table sets it
     * together with the reach.
     */
    public static int cellSize;
    /**
     * Health removed per hit; configureAttack can then scale it by freeMoveMode and bonusFlag.
     */
    public static int damage;
    public static int cellX;
    public static int auxCounter;
    public static int auxTimer;
    public static int targetColumn;
    public static int tileIndex;
    /**
     * Y of the bottom grid row; each row above it is drawn 60 pixels higher.
     */
    public static int baseY = 0;
    /**
     * Cell codes for up to 23 cells, indexed column + row * 11; codes 40..49 mark raised cells and
     * code 11 triggers the effect in drawEffects.
     */
    public static int[] cellCodes = new int[23];
    /**
     * When 1 the player's damage is raised by a quarter; when 0 a monster hit calls adjustActorRage
     * on the player.
     */
    public static int bonusFlag = 0;
    /**
     * Monster hits on the player happen only while this is zero or negative.
     */
    public static int combatTimer = 0;

    private void configureAttack( final int actorSlot ) {
        // The value from getUnitState picks a row of attack parameters. Values not listed fall
        // through to default and leave tile, hitRadius, cellSize and damage as the previous call
        // set them.
        switch (Screen.getUnitState(actorSlot)) {
        case 3:
            tile = 23; hitRadius = 10; cellSize = 31; damage = 30; break;
        case 4:
            tile = 23; hitRadius = 10; cellSize = 31; damage = 40; break;
        case 5:
            tile = 26; hitRadius = 10; cellSize = 31; damage = 50; break;
        case 7:
            // Only for this value does freeMoveMode 1 change the damage, lifting 50 to 1000.
            tile = 25; hitRadius = 20; cellSize = 14; if (freeMoveMode == 1) { damage = 1000; } else { damage = 50; } break;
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
        // freeMoveMode 2 overrides every table damage, and this runs before the player bonus, so the
        // player can reach 500 * 5 / 4 = 625.
        if(freeMoveMode == 2) damage = 500;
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
                if (((Screen.getUnitState(0) != 10) && (Screen.getUnitState(0) != 11)) || (units[0].y <= units[col].y))
                    if (units[col].active != 0 && Screen.getUnitState(col) != 15 && Screen.getUnitState(col) != 42 && canReachUnit(0, col, tile, hitRadius)) {
                        // hitFlag, cleared before the loop, makes sure weaponUses drops by at most one
                        // per swing, even when several monsters are hit, and only for player
                        // values 25, 45 and 34.
                        if ((units[0].hitFlag == 0) && ((Screen.getUnitState(0) == 25) || (Screen.getUnitState(0) == 45) || (Screen.getUnitState(0) == 34))) {
                            units[0].weaponUses--;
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
                            queueSound(0x11);
                        } else {
                            queueSound(0x10);
                        }
                        activeSlot = col;
                    }

            }

        } else if (combatTimer <= 0) {
            // Attackers whose value is 15, 42 or 37 never land a hit on the player.
            if (Screen.getUnitState(actorSlot) == 15 || Screen.getUnitState(actorSlot) == 42 || Screen.getUnitState(actorSlot) == 37)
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
                    // Example: a damage of 30 passes 30 * 6 / 5 = 36 to adjustActorRage; with
                    // bonusFlag 1 this call is skipped.
                    Screen.adjustActorRage(0, damage*6/5);
                }
                // The player takes three quarters of the damage, truncated: 30 removes 22 health,
                // and 50 removes 37.
                units[0].health -= damage*3/4;
                if (units[0].health <= 0) {
                    units[0].health = 0;
                    setUnitState(0, 14, 1);
                }
                if (randomBetween(0, 2) == 1) {
                    queueSound(0x11);
                } else {
                    queueSound(0x10);
                }
            }
        }
    }

    private boolean canReachUnit( final int body, final int target, final int reach, final int verticalReach ) {
        // Tests whether unit target lies in a zone beside unit body: reach is the horizontal
        // reach and verticalReach the vertical range, both passed to inRange. The side is chosen from
        // the sign of the reach and from getUnitFacing(body).

        // a positive reach looks in front of the actor, a negative one behind it
        if (reach > 0) {
            switch (Screen.getUnitFacing(body)) {
            case 0:
                // facing right
                if ( units[body].x <= units[target].x && inRange(units[body].x, units[target].x, reach)
                        && inRange(units[body].y, units[target].y, verticalReach)) { /*checks horizontal and vertical distance for collision*/
                    return true;
                }
                break;

            case 1:
                // facing left
                if ( units[body].x >= units[target].x ) {
                    if (inRange(units[body].x, units[target].x, reach)
                            && inRange(units[body].y, units[target].y, verticalReach)) { /*checks horizontal and vertical distance for collision*/
                        return true;
                    }
                    // This break is reached only after the target was on the left side and missed,
                    // so it never falls into the behind check below.
                    break;
                }
                // a target just behind the actor still counts
                if ((units[target].x - units[body].x == 4 || units[target].x - units[body].x == 6
                        || units[target].x - units[body].x == 8)
                        && inRange(units[body].x, units[target].x, reach)
                        && inRange(units[body].y, units[target].y, verticalReach)) {
                    return true;
                }
                break;

            default:
                break;
            }
        } else {
            // Negative reach: the zone flips to the other side of the attacker and is measured
            // with the magnitude -reach.
            switch (Screen.getUnitFacing(body)) {
            case 0:
                // facing right
                if ( units[body].x >= units[target].x && inRange(units[body].x, units[target].x, -reach)
                        && inRange(units[body].y, units[target].y, verticalReach)) { /*checks horizontal and vertical distance for collision*/
                    return true;
                }
                break;

            case 1:
                // facing left
                if ( units[body].x <= units[target].x && inRange(units[body].x, units[target].x, -reach)
                        && inRange(units[body].y, units[target].y, verticalReach)) { /*checks horizontal and vertical distance for collision*/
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
        switch (bullets[ projid ].kind) {
        case 12:
            // piercing 0 gives the smaller reaction state and 150 damage; any other piercing
            // gives state 33 and 200 damage.
            tile = 24; hitRadius = 20; if(bullets[projid].piercing == 0) {cellSize = 31; damage = 150;} else {
                cellSize = 33; damage = 200;} break;
        
        case 34:
            tile = 18; hitRadius = 25; cellSize = 14; damage = 100; break;

        default:
            break;
        }
        // Monster slots 1 to 4 only, so these projectiles never hit the player; units whose value
        // is 15, 42, 31, 32, 33, 14 or 50 are skipped.
        for (col = 1; col < 5; col++ ) {
            if (units[col].active != 0 && Screen.getUnitState(col) != 15 && Screen.getUnitState(col) != 42 && Screen.getUnitState(col) != 31 && Screen.getUnitState(col) != 32 && Screen.getUnitState(col) != 33 && Screen.getUnitState(col) != 14 && Screen.getUnitState(col) != 50 && projectileHits(projid, col, tile, hitRadius*1 )) {
                setUnitState(col, cellSize, 0);
                // Turns the target toward the projectile's x, the same way a melee hit does.
                if ( bullets[projid].x < units[col].x ) {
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
                // A projectile spawned with piercing 0 is marked inactive after hitting; any
                // other piercing stays active and can hit again on later calls.
                if(bullets[projid].piercing == 0) bullets[projid].active = 0;
                if (randomBetween(0, 2) == 1) {
                    queueSound(0x11);
                } else {
                    queueSound(0x10);
                }
                activeSlot = col;
            }

        }

    }

    private boolean projectileHits( final int projid, final int target, final int reach, final int verticalReach  ) {
        // Get proj direction
        switch (bullets[projid].direction) {
        case 0:
            // facing right
            if ( bullets[projid].x < units[target].x && inRange(bullets[projid].x, units[target].x, reach)
                    && inRange(bullets[projid].y, units[target].y, verticalReach)) { /*checks horizontal and vertical distance for collision*/
                return true;
            }
            break;

        case 1:
            // facing left
            if ( bullets[projid].x > units[target].x && inRange(bullets[projid].x, units[target].x, reach)
                    && inRange(bullets[projid].y, units[target].y, verticalReach)) { /*checks horizontal and vertical distance for collision*/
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
            if (units[index].active != 0 && Screen.getUnitState(index) != 15 && Screen.getUnitState(index) != 31 && Screen.getUnitState(index) != 32 && Screen.getUnitState(index) != 33 && Screen.getUnitState(index) != 14 && Screen.getUnitState(index) != 50 && Screen.getUnitState(index) != 42 ) {
                // A monster that has the player within 20 pixels ahead and 10 vertically attacks
                // only when randomBetween(0, 10) returns 1; otherwise it falls through to chasing
                // or wandering.
                if ( canReachUnit( index, 0, 20, 10) && randomBetween(0, 10) == 1 ) {
                    // pick an attack by the monster's level
                    scratchValue = randomBetween(0, 100);
                    // The roll in scratchValue chooses among the attack states available to this
                    // level; for example, level 4 with a roll of 45 is not below 30 but is below
                    // 60, so it gives state 4.
                    switch ( Screen.getUnitLevel(index) ) {
                    case 1:
                        if ( scratchValue < 50 ) {
                            setUnitState(index, 3, 0);
                        } else {
                            setUnitState(index, 4, 0); 

                        }
                        break;

                    case 3:
                        if ( scratchValue < 25 ) {
                            setUnitState(index, 3, 0);
                        } else if ( scratchValue < 50 ) {
                            setUnitState(index, 3, 0);
                        } else if ( scratchValue < 75 ) {
                            setUnitState(index, 22, 0);
                        } else {
                            setUnitState(index, 5, 0);
                        }
                        break;

                    case 4:
                        if ( scratchValue < 30 ) {
                            setUnitState(index, 3, 0);
                        } else if ( scratchValue < 60 ) {
                            setUnitState(index, 4, 0);
                        } else {
                            setUnitState(index, 23, 0);
                        }
                        break;

                    case 5:
                        if ( scratchValue < 30 ) {
                            setUnitState(index, 3, 0);
                        } else if ( scratchValue < 60 ) {
                            setUnitState(index, 4, 0);
                        } else {
                            setUnitState(index, 8, 0);
                        }
                        break;

                    case 6:
                        if ( scratchValue < 30 ) {
                            setUnitState(index, 22, 0);
                        } else if ( scratchValue < 60 ) {
                            setUnitState(index, 5, 0);
                        } else {
                            setUnitState(index, 8, 0);
                        }
                        break;

                    case 7:
                        if ( scratchValue < 30 ) {
                            setUnitState(index, 22, 0);
                        } else if ( scratchValue < 60 ) {
                            setUnitState(index, 5, 0);
                        } else {
                            setUnitState(index, 23, 0);
                        }
                        break;

                    case 8:
                        if ( scratchValue < 30 ) {
                            setUnitState(index, 3, 0);
                        } else if ( scratchValue < 60 ) {
                            setUnitState(index, 4, 0);
                        } else {
                            setUnitState(index, 13, 0);
                        }
                        break;

                    case 9:
                        if ( scratchValue < 30 ) {
                            setUnitState(index, 3, 0);
                        } else if ( scratchValue < 60 ) {
                            setUnitState(index, 16, 0);
                        } else {
                            setUnitState(index, 13, 0);
                        }
                        break;

                    case 10:
                        if ( scratchValue < 25 ) {
                            setUnitState(index, 3, 0);
                        } else if ( scratchValue < 50 ) {
                            setUnitState(index, 16, 0);
                        } else if ( scratchValue < 75 ) {
                            setUnitState(index, 23, 0);
                        } else {
                            setUnitState(index, 13, 0);
                        }
                        break;

                    case 2:
                        if ( scratchValue < 50 ) {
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
                    } else if ( Screen.getUnitFacing(index) == 1 && units[index].x < units[0].x - 2) {
                        setUnitFacing(index, 0);
                    } else if ( Screen.getUnitFacing(index) == 0 && units[index].x > units[0].x + 2 ) {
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
                    // Monsters above level 2 wander: while walkStutter is 0 each roll may
                    // turn them and set it to 3, and the next tick clears it and sets the walk
                    // state.
                    if ( Screen.getUnitLevel(index) > 2 ) { // start walk stutter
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
                    if ( canReachUnit(index, 0, getThreshold(10, Screen.getUnitLevel(index) - 1), 20) ) {
                        units[index].walkStutter = 0; // end stutter
                        units[index].chaseMode = 1;
                    }

                    // look in the other direction as well
                    if ( units[index].facing == 0 ) {
                        units[index].facing = 1;
                    } else {
                        units[index].facing = 0;
                    }
                    if ( canReachUnit(index, 0, getThreshold(10, Screen.getUnitLevel(index) - 1), 10) ) {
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
        // Moves a unit along x by speed pixels in the direction from getUnitFacing; a direction
        // of 1 negates the step, so speed -8 pushes a unit the other way.
        int step = speed;
        if ( Screen.getUnitFacing(slot) == 1 ) {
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
        targetColumn = (targetX - gridOffset) / gridSize;
        if ( targetColumn > 10 ) {
            tileIndex = 22;
        } else {
            tileIndex = units[slot].rowOffset + targetColumn;
        }

        // raised tiles block a unit that is not high enough
        if(cellCodes[tileIndex] >= 40 && cellCodes[tileIndex] < 50) {
            if(units[slot].y > units[slot].groundY-15) {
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
        units[slot].y += deltaY;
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

        // The new state starts at frame 1, and its length is column 0 of the primaryCodeTable row for
        // that state.
        units[slot].frame = 1;

        // actor frame
        units[slot].frameLength = getAnimationCode( state, 0 );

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
            final int active,
            final int x,
            final int y,
            final int facing,
            final int health,
            final int kind,
            final int unitLevel,
            final int rowOffset ) {
        
        // active flag
        units[slot].active = active;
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
        units[slot].kind = kind;
        units[slot].level = unitLevel;
        // slot
        units[slot].rowOffset = rowOffset;
        units[slot].weaponUses = 0;
        units[slot].weaponAttackState = 0;
        units[slot].weaponIdleState = 0;
        // tile under the actor
        units[slot].tileIndex = rowOffset + (x - gridOffset) / gridSize;
        units[slot].velocityX = 0;
        units[slot].velocityY = 0;
        units[slot].velocityStep = 0;
        // actor state
        units[slot].state = 0;
        units[slot].previousState = 0;
        // actor frame
        units[slot].frame = 1;
        units[slot].frameLength = getAnimationCode( 0, 0 );  
        units[slot].busy = 0;
        units[slot].damageCooldown = 0;
        units[slot].chaseMode = 0;
        units[slot].hitFlag = 0;
        units[slot].visible = 1;
        // walking stutter
        units[slot].walkStutter = 0;
        units[slot].chaseStutter = 0;
    }

    private static void clearMonsterSlots() {
        for (int slot = 1; slot < 5; slot++) {
            // Slot 0 is left out, so only the four monster slots are updated here.
            units[slot].release();
        }
    }

    private static void clearProjectileSlots() {
        for (int slot = 0; slot < 5; slot++) {
            // All five projectile slots are updated, active or not.
            bullets[slot].release();
        }
    }

    // *******************************************************
    // * DISPLAY ROUTINES & APPEARANCES */
    private void drawTileIcons( final Graphics g ) {
        // Draws each cell's item icon, anchored at its bottom centre, 7 pixels right of the cell's
        // left edge.
        int x, y, itemCode;
        itemCode = 0;

        for (col = 0; col < sectionRowCount; col++) {
            for (index = 0; index < columns; index++) {
                // raised tiles are drawn 15 pixels higher
                if(cellCodes[index + (col * 11 )] >= 40 && cellCodes[index + (col * 11 )] < 50) {
                    cellTopY = baseY - 15 - col * 60;
                } else {
                    cellTopY =  baseY - col * 60;
                }
                x = gridOffset + index * gridSize + 7;
                y = cellTopY + 2;

                // icon id
                itemCode = cellItems[ index + ( col * 11 ) ];

                int iconIndex = -1;
                // Each cellItems code maps to one entry of itemImages; codes with no case keep
                // iconIndex at -1 and draw nothing.
                switch ( itemCode ) {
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
                    // Code 28 is animated: its icon is offset by the global teleporterSwitch, so
                    // itemImages must hold an entry for every value teleporterSwitch can take.
                    iconIndex = 14 + teleporterSwitch ;
                    break;

                default:
                    break;
                }

                if ( iconIndex >= 0 ) {
                    // draw tile layer
                    g.drawImage( itemImages[iconIndex], x, y - 9, Graphics.BOTTOM | Graphics.HCENTER );
                }
            }
        }
    }

    private void drawEffects( final Graphics g ) {
        // Nothing is drawn while teleporterSwitch is 0; otherwise the whole pass is shifted 9 pixels up
        // and shifted back at the end.
        if ( teleporterSwitch == 0 ) return;

        g.translate(0, -9);
        for (col = 0; col < sectionRowCount; col++) {
            for (index = 0; index < columns; index++) {
                // sprite y
                cellTopY = baseY - col * 60;
                // Only cells with code 11 produce an effect, drawn from sprite 176 at the offsets
                // shortTableA[176] and shortTableB[176].
                switch ( cellCodes[ index + ( col * 11 ) ] ) {
                case 11:
                    if(Screen.getUnitState(0) == 52) {
                         
                        // While the player's value is 52, teleportStep advances once per cell drawn,
                        // stepping through a sequence. Steps 1 to 3 load and draw an image, step 4
                        // deactivates the player, step 5 draws alternate pixel columns, and step 8
                        // sets sectionExitState to 3.
                        switch (teleportStep++) {
                        case 1:
                        case 2:
                        case 3:
                            // Any exception from loading or drawing is swallowed, so a failed load
                            // only skips that frame's image.
                            try {
                                g.drawImage( loadImage("/t/map[12].png" ), gridOffset + index * gridSize + 7 - shortTableA[176], cellTopY - shortTableB[176], Graphics.TOP | Graphics.LEFT);
                            } catch (Exception e) {}
                            System.gc();
                            break;
                            case 4:
                                units[0].active = 0;
                            drawFullImage(g, gridOffset + index * gridSize + 7 - shortTableA[176], cellTopY - shortTableB[176], loadBackground(176));
                            break;

                            case 5:
                                // draw every other pixel column
                                for ( int i = 1; i < chrImages[176].getWidth(); i+=2) {
                                    // Clipping to a 1-pixel-wide strip at each odd x draws only
                                    // every second column of the sprite.
                                    g.setClip(gridOffset + index * gridSize + 7 + i - shortTableA[176], cellTopY - shortTableB[176], 1, chrImages[176].getHeight());
                                    g.drawImage( chrImages[176], gridOffset + index * gridSize + 7 - shortTableA[176], cellTopY - shortTableB[176], Graphics.TOP | Graphics.LEFT);
                                }
                                // Restores the full-screen clip, given in the coordinates shifted
                                // 9 up, so that later drawing is not cut to the last strip.
                                g.setClip(0, 9, screenWidth, screenHeight);
                            break;
                            case 8:
                                sectionExitState = 3;
                            break;

                            default:
                            break;

                        }
                    } else {
                        drawFullImage(g, gridOffset + index * gridSize + 7 - shortTableA[176], cellTopY - shortTableB[176], chrImages[176]);
                        // Any other player value draws sprite 176 whole and rewinds the sequence
                        // to step 1.
                        teleportStep = 1;
                    }
                    break;

                default:
                    break;
                }
            }

        }

        g.translate(0, 9);
    }

    private static void spawnProjectile( final int unit, final int x, final int y, final int cycleLength, final int speed, final int spare1, final int spare2, final int piercing ) {
        // find a free projectile slot
        for (col = 0; col < 5; col++) {
            if ( bullets[col].active == 0 ) {
                scratchValue = col;
                break;
            }
        }
        // if no slots available break off
        if (col == 5) return;
        // set proj state
        bullets[scratchValue].active = 1;
        bullets[scratchValue].x = x;
        bullets[scratchValue].y = y;
        // The projectile's kind and direction are copied from its owner's state and facing, and
        // performSpecialAttack later reads them.
        bullets[scratchValue].kind = units[unit].state;
        bullets[scratchValue].frame = 0;
        bullets[scratchValue].cycleLength = cycleLength;
        bullets[scratchValue].direction = units[unit].facing;
        bullets[scratchValue].speed = speed;
        bullets[scratchValue].piercing = piercing;
    }

    private void equipWeapon( final int slot, final int attackState, final int idleState, final int usesLeft) {
        // Stores the unit's weapon attack state, armed idle state and uses left, then forces the idle
        // state with flag 1, so a busy unit still switches.
        units[slot].weaponAttackState = attackState;
        units[slot].weaponIdleState = idleState;
        units[slot].weaponUses = usesLeft;
        setUnitState(slot, idleState, 1);
    }

    private void resetUnitState( final int slot ) {
        // With weapon uses left the unit goes back to its armed idle state; otherwise it returns to state 0,
        // and in both cases the change is forced.
        if (units[slot].weaponUses > 0) {
            setUnitState(slot, units[slot].weaponIdleState, 1);
            return;
        }
        setUnitState(slot, 0, 1);
    }

    private static void updateUnitZone( final int slot) {
        // Recomputes the cell under the unit: columns above 10 map to cell 22, others to zone plus
        // the column, as in moveUnit.
        scratchValue = (units[slot].x - gridOffset) / gridSize;
        if (scratchValue > 10) {
            units[slot].tileIndex = 22;
            return;
        }
        units[slot].tileIndex = units[slot].rowOffset + scratchValue;
    }

    /**
     * Reads one entry of CodeTables.primaryCodeTable; setUnitState and initUnit use column 0 as a
     * state's frame length.
     */
    private static byte getAnimationCode( final int row, final int col ) { return CodeTables.primaryCodeTable[row][col]; }
    private static int readByte( final byte[] src, final int read ) { /*Read bytes as int*/
        // Widening a Java byte keeps its sign, so stored values from 128 to 255 come back as -128
        // to -1.
        return src[read];
    }

   /*
    * Draws the game's menus, help panels and number readouts on a MIDP canvas, keeps progress and
    * options in record stores, and maps device key codes to menu actions. Nearly all state is static
    * and shared: key handlers move cursorIndex, cursorAux and stateStep, and the string tables
    * (screenStrings, menuNames, helpText) are loaded from per-language resource files on first use and set to
    * null whenever they must be reread. Progress travels through stateBytes as 16-bit slots and
    * options through settingsBytes. loadAppProperties must run before any key handler, since it fills
    * the key code fields they compare against.
    */

    /**
     * Key code handled as cursor-right, together with keypad 6 (code 54).
     */
    public static byte keyRight;
    /**
     * Shared scratch value: the scene's ground anchor, a random roll, a frame id or a free bullet
     * slot, by caller. drawNumber sets it to the pixel width of the digits it drew and
     * drawLabelPanel puts its arrow at x + 25 only while it is 0, so a number drawn earlier changes
     * where a later panel's arrow lands.
     */
    public static int scratchValue;
    public static int lane;
    public static int soundSetting = 0;
    /**
     * Cycles through 1 to 3 in the options menu.
     */
    public static int gameSpeed = 3;
    /**
     * Main menu row, 0 to 3; cursorAux is the options row (0 to 2) or the item slot (0 to 9),
     * depending on the screen.
     */
    public static int cursorIndex = 0;
    /**
     * Save buffer of 32 two-byte slots; progress uses slots 3 to 30 (bytes 6 to 61), so byte 62 is
     * never touched by slot writes.
     */
    public static byte[] stateBytes = new byte[64];
    /**
     * Holds soundSetting, gameSpeed and languageIndex, in that order.
     */
    public static byte[] settingsBytes = new byte[3];
    /**
     * -1 means nothing is pending; flushPendingSound and clearPending put it back to -1.
     */
    public int pendingSoundId = -1;
    public Image smallFontImage;
    /**
     * True only when the Force-Language attribute is NONE; language cycling in the options menu
     * works only while it is set.
     */
    public static boolean languageSelectable;
    /**
     * Indexed by languageIndex and used in both the folder and the file suffix of every string
     * resource.
     */
    public static String[] languageCodes = {"EN", "DE", "FR", "ES", "IT", "PT"};

    /**
     * Draws a white rounded speech panel holding one wrapped string, with a small arrow cut from
     * arrowImage. When mainQuestStep is 1 the panel hangs below y + 42 with the arrow above it;
     * otherwise it grows upward and ends at y + 10 with the arrow underneath. Each text line takes
     * 9 pixels of height.
     */
    private void drawLabelPanel(Graphics g, int x, int y, int wrapWidth, int labelIndex, int kind) {
        String key = null;
        if (kind == 0) {
            key = new StringBuffer().append("mqs").append(mainQuestStep).toString();
        } else if (kind == 1) {
            // For example, sideQuestIndex 1 and sideQuestState 3 give 1 * 2 + 3 / 2 = 3, so the key is
            // "sqs3".
            key = new StringBuffer().append("sqs").append(sideQuestIndex * 2 + sideQuestState / 2).toString();
        } else if (kind == 2) {
            key = "etcs";
        }
        // The key is used only when nothing is cached; a cached screenStrings array is reused whatever
        // kind is passed, so callers set screenStrings to null to switch tables.
        if (screenStrings == null) {
            screenStrings = loadStrings(key);
        }
        String line = screenStrings[labelIndex];
        // bubbleLineCount receives the wrapped line count; a 3-line text gives a panel 3 * 9 + 8 = 35
        // pixels tall.
        bubbleLineCount = measureWrappedLines(line, wrapWidth, 2);
        // Labels 13 to 17 move 70 pixels down on screens narrower than 160 or exactly 212 wide,
        // but only while units[0].rowOffset is 11.
        if (labelIndex >= 13 && labelIndex <= 17 && (screenWidth < 160 || screenWidth == 212)
                && units[0].rowOffset == 11) {
            y += 70;
        }
        if (mainQuestStep == 1) {
            g.setColor(0xffffff);
            g.fillRoundRect(x - 8, y + 42, 94, bubbleLineCount * 9 + 8, 6, 6);
            g.setColor(0x0);
            g.drawRoundRect(x - 8, y + 42, 93, bubbleLineCount * 9 + 7, 6, 6);
            drawY = y + 38;
            if (scratchValue == 0) {
                drawX = x + 25;
                g.setClip(drawX, drawY, 8, 5);
                // The clip exposes only the 8x5 region at (165, 76) of arrowImage; the other
                // branch takes the region at (172, 76), and the upward-growing panel uses (0, 73)
                // or (7, 73).
                g.drawImage(arrowImage, drawX - 165, drawY - 76, 20);
            } else {
                drawX = x + 45;
                g.setClip(drawX, drawY, 8, 5);
                g.drawImage(arrowImage, drawX - 172, drawY - 76, 20);
            }
            // maxCharsPerLine and effectState are zeroed before and after the text draw, so each
            // panel starts and ends with both at 0.
            maxCharsPerLine = 0;
            effectState = 0;
            drawWrappedText(g, x - 5, y + 42 + 2, line, wrapWidth, 4, 2, 1);
        } else {
            g.setColor(0xffffff);
            g.fillRoundRect(x - 8, y - bubbleLineCount * 9 + 2, 94, bubbleLineCount * 9 + 8, 6, 6);
            g.setColor(0x0);
            g.drawRoundRect(x - 8, y - bubbleLineCount * 9 + 2, 93, bubbleLineCount * 9 + 7, 6, 6);
            drawY = y + 9;
            if (scratchValue == 0) {
                drawX = x + 25;
                g.setClip(drawX, drawY, 8, 5);
                g.drawImage(arrowImage, drawX, drawY - 73, 20);
            } else {
                drawX = x + 45;
                g.setClip(drawX, drawY, 8, 5);
                g.drawImage(arrowImage, drawX - 7, drawY - 73, 20);
            }
            maxCharsPerLine = 0;
            effectState = 0;
            drawWrappedText(g, x - 5, y - bubbleLineCount * 9 + 3, line, wrapWidth, 4, 2, 1);
        }
        // Restores the full-screen clip that the arrow drawing narrowed.
        g.setClip(0, 0, screenWidth, screenHeight);
        maxCharsPerLine = 0;
        effectState = 0;
    }

    /**
     * Hands the stored command and flag to commandQueue once, then marks nothing pending so a
     * second call does nothing.
     */
    private void flushPendingSound() {
        if (pendingSoundId == -1) {
            return;
        }
        commandQueue.play(pendingSoundId, pendingLoop);
        pendingSoundId = -1;
    }

    private void queueSound(int soundId) {
        // Only soundId 4, negative values and values of 19 and above get past this filter; every
        // other value returns without touching the queue.
        if (soundId == 0 || soundId == 1 || soundId == 2 || soundId == 3 || soundId == 5
                || soundId == 6 || soundId == 7 || soundId == 8 || soundId == 9
                || soundId == 10 || soundId == 11 || soundId == 12 || soundId == 13
                || soundId == 14 || soundId == 15 || soundId == 16 || soundId == 17
                || soundId == 18) {
            return;
        }
        // The playing sound is stopped for every accepted id, even when the conditions below leave
        // nothing pending.
        commandQueue.stop();
        // A sound id is kept only while soundEnabled is set and soundSetting is 1; otherwise
        // pendingSoundId keeps its previous value.
        if (soundEnabled && soundSetting == 1) {
            pendingSoundId = soundId;
            // Sound ids 20 to 25 loop; all others play once.
            if (soundId >= 20 && soundId <= 25) {
                pendingLoop = true;
            } else {
                pendingLoop = false;
            }
        }
    }

    private void clearPending() {
        commandQueue.stop();
        pendingSoundId = -1;
        pendingLoop = false;
    }

    /**
     * Writes progress into fixed slots (3 for units[0].rowOffset through 30 for itemCounts[5]) and stores
     * the whole 64-byte buffer; restoreState reads the same slot numbers, so both lists must
     * change together.
     */
    private void saveState() {
        saveNumGame(3, units[0].rowOffset);
        saveNumGame(4, stage);
        saveNumGame(5, sectionNumber);
        saveNumGame(6, units[0].lives);
        saveNumGame(7, units[0].health);
        saveNumGame(8, units[0].mana);
        saveNumGame(9, units[0].special);
        saveNumGame(10, units[0].experience);
        saveNumGame(11, units[0].level);
        saveNumGame(12, itemCounts[0]);
        saveNumGame(13, itemCounts[1]);
        saveNumGame(14, itemCounts[2]);
        saveNumGame(15, gold);
        saveNumGame(16, bestCoins);
        saveNumGame(17, finalFlag);
        saveNumGame(18, chapterNumber);
        saveNumGame(19, mapColumn);
        saveNumGame(20, mapRow);
        saveNumGame(21, mainQuestStep);
        saveNumGame(22, teleporterSwitch);
        saveNumGame(23, actionState);
        saveNumGame(24, dialogStep);
        saveNumGame(25, sideQuestState);
        saveNumGame(26, sideQuestIndex);
        saveNumGame(27, cleared);
        saveNumGame(28, itemCounts[3]);
        saveNumGame(29, itemCounts[4]);
        saveNumGame(30, itemCounts[5]);
        writeRecord(stateBytes, "zola");
    }

    // Stores a 16-bit little-endian value in the given slot of the save buffer
    private static void saveNumGame(int slot, int value) {
        // Only the low 16 bits are kept: 70000 is stored as 70000 - 65536 = 4464.
        stateBytes[slot * 2 + 0] = (byte) (value & 0xff);
        stateBytes[slot * 2 + 1] = (byte) ((value >> 8) & 0xff);
    }

    /**
     * Rebuilds an unsigned 16-bit value from two slot bytes, so a value saved as negative comes
     * back shifted: -1 reads back as 65535.
     */
    private static int getNumGame(int slot) {
        int b0 = stateBytes[slot * 2 + 0];
        // Java bytes are signed, so 0xFF reads as -1 and is raised to 255 before combining.
        if (b0 < 0) {
            b0 = b0 + 256;
        }
        int b1 = stateBytes[slot * 2 + 1];
        if (b1 < 0) {
            b1 = b1 + 256;
        }
        return ((b1 << 8) & 0xff00) | (b0 & 0xff);
    }

    private void saveSettings() {
        settingsBytes[0] = (byte) soundSetting;
        settingsBytes[1] = (byte) gameSpeed;
        settingsBytes[2] = (byte) languageIndex;
        writeRecord(settingsBytes, "zolaconf");
    }

    /**
     * If the store is missing, readRecord returns a zeroed 3-byte buffer and all three options
     * become 0. Bytes keep their sign, so a saved languageIndex of -1 reads back as -1.
     */
    private void loadSettings() {
        settingsBytes = readRecord("zolaconf", 3);
        soundSetting = settingsBytes[0];
        gameSpeed = settingsBytes[1];
        languageIndex = settingsBytes[2];
    }

    /**
     * Loads saved progress into units[0] and the static fields, or, on first launch, seeds
     * defaults and writes both stores. units[0] must exist before this runs.
     */
    private void restoreState() {
        if (recordExists("zola")) {
            stateBytes = readRecord("zola", 64);
            units[0].rowOffset = getNumGame(3);
            stage = getNumGame(4);
            sectionNumber = getNumGame(5);
            units[0].lives = getNumGame(6);
            units[0].health = getNumGame(7);
            units[0].mana = getNumGame(8);
            // Slot 9 is written by saveState but not read here; special always restarts at 0.
            units[0].special = 0;
            units[0].experience = getNumGame(10);
            units[0].level = getNumGame(11);
            itemCounts[0] = getNumGame(12);
            itemCounts[1] = getNumGame(13);
            itemCounts[2] = getNumGame(14);
            gold = getNumGame(15);
            bestCoins = getNumGame(16);
            finalFlag = getNumGame(17);
            chapterNumber = getNumGame(18);
            mapColumn = getNumGame(19);
            mapRow = getNumGame(20);
            mainQuestStep = getNumGame(21);
            teleporterSwitch = getNumGame(22);
            actionState = getNumGame(23);
            dialogStep = getNumGame(24);
            sideQuestState = getNumGame(25);
            sideQuestIndex = getNumGame(26);
            cleared = getNumGame(27);
            itemCounts[3] = getNumGame(28);
            itemCounts[4] = getNumGame(29);
            itemCounts[5] = getNumGame(30);
        } else {
            // First-launch branch: bonusA, bonusB and bonusC are reset here but have no save
            // slots, so the load branch leaves them as they are.
            stateBytes[62] = 0x7b;
            soundSetting = 1;
            gameSpeed = 3;
            cycleFlag = 1;
            stage = 0;
            sectionNumber = 0;
            units[0].lives = 1;
            units[0].health = 800;
            units[0].mana = 0;
            units[0].special = 0;
            units[0].experience = 0;
            units[0].level = 1;
            units[0].bonusB = 0;
            units[0].bonusA = 0;
            units[0].bonusC = 0;
            gold = 0;
            bestCoins = 0;
            finalFlag = 0;
            chapterNumber = 0;
            mapColumn = 0;
            mapRow = 0;
            mainQuestStep = 0;
            actionState = 4;
            dialogStep = 0;
            sideQuestIndex = 0;
            sideQuestState = 0;
            cleared = 0;
            // languageIndex -1 means no language is chosen yet; the options handlers turn it into 0
            // going right ((-1 + 1) % 6) or 4 going left ((-1 + 5) % 6).
            languageIndex = -1;
            // Writing both stores now means the next launch finds "zola" and takes the load
            // branch.
            saveState();
            saveSettings();
        }
        // Reset on both paths; it is never saved.
        enterAtMarker = 0;
    }

    /**
     * Drawing with w - 1 and h - 1 keeps the outline inside a w by h area, the same area
     * fillRectColor covers.
     */
    private static void drawRectFrame(Graphics g, int x, int y, int w, int h, int r, int gr, int b) {
        g.setColor(r, gr, b);
        g.drawRect(x, y, w - 1, h - 1);
    }

    private static void fillRectColor(Graphics g, int x, int y, int w, int h, int r, int gr, int b) {
        g.setColor(r, gr, b);
        g.fillRect(x, y, w, h);
    }

    /**
     * Glyphs sit 5 pixels apart in smallFontImage; shifting the image left by digit * 5 and
     * clipping to 6x7 shows one glyph, so digit 3 shifts it 15 pixels. Anchor 20 is TOP | LEFT.
     */
    private void drawSmallDigit(Graphics g, int x, int y, int digit) {
        g.setClip(x, y, 6, 7);
        g.drawImage(smallFontImage, x - digit * 5, y, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Same method as drawSmallDigit with 10-pixel glyphs from logoImage and a 10x14 clip.
     */
    private void drawLargeDigit(Graphics g, int x, int y, int digit) {
        g.setClip(x, y, 10, 14);
        g.drawImage(logoImage, x - digit * 10, y, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws value right-aligned to x with a fixed separator between the last two digits and the
     * rest, then an icon left of the leading digit. Tracing 1234: 3 goes at x - 10, 2 at x - 19 (4
     * extra pixels past the separator), 1 at x - 24; at 10000 the quotient is 0 and the value is
     * at least 100, so digitCount drops back to 3 and the icon starts at x - 33.
     */
    private void drawGoldLabel(Graphics g, int x, int y, int value) {
        int div = 10;
        int digitCount = 1;
        while (digitCount < 6) {
            if (value / div != 0) {
                if (digitCount >= 2) {
                    drawSmallDigit(g, x - 5 - digitCount * 5 - 4, y, value / div % 10);
                } else {
                    drawSmallDigit(g, x - 5 - digitCount * 5, y, value / div % 10);
                }
                div *= 10;
                ++digitCount;
            } else if (value < 100) {
                drawSmallDigit(g, x - 15 - 4, y, 0);
                if (value < 10) {
                    drawSmallDigit(g, x - 10, y, 0);
                }
                digitCount = 2;
                break;
            } else {
                --digitCount;
                break;
            }
        }
        drawSmallDigit(g, x - 5, y, value % 10);
        // The icon's left edge is x - (5 + digitCount * 5 + 9) - 4, which puts it just left of the
        // leading digit.
        g.setClip(x - (5 + digitCount * 5 + 9) - 4, y - 1, 8, 8);
        g.drawImage(arrowImage, x - (5 + digitCount * 5 + 9) - 21 - 4, y - 1 - 73, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        // A black 3x7 strip at x - 13 with one orange pixel near its bottom forms the separator
        // between the tens digit and the higher digits.
        g.setColor(0x0);
        g.fillRect(x - 13, y, 3, 7);
        g.setColor(0xffa711);
        g.fillRect(x - 12, y + 5, 1, 1);
    }

    /**
     * Draws value left-aligned from x in 5-pixel steps and returns, also storing in scratchValue, the
     * width used (5 per digit). A positive appendZeros argument appends two zeros that are not counted
     * in the result: 12 draws as 1200 and returns 10.
     */
    private int drawNumber(Graphics g, int x, int y, int value, int appendZeros) {
        if (value > 9999) {
            drawSmallDigit(g, x, y, value / 10000);
            drawSmallDigit(g, x + 5, y, value % 10000 / 1000);
            drawSmallDigit(g, x + 10, y, value % 1000 / 100);
            drawSmallDigit(g, x + 15, y, value % 100 / 10);
            drawSmallDigit(g, x + 20, y, value % 10);
            scratchValue = 25;
        } else if (value > 999) {
            drawSmallDigit(g, x, y, value / 1000);
            drawSmallDigit(g, x + 5, y, value % 1000 / 100);
            drawSmallDigit(g, x + 10, y, value % 100 / 10);
            drawSmallDigit(g, x + 15, y, value % 10);
            scratchValue = 20;
        } else if (value > 99) {
            drawSmallDigit(g, x, y, value / 100);
            drawSmallDigit(g, x + 5, y, value % 100 / 10);
            drawSmallDigit(g, x + 10, y, value % 10);
            scratchValue = 15;
        } else if (value > 9) {
            drawSmallDigit(g, x, y, value / 10);
            drawSmallDigit(g, x + 5, y, value % 10);
            scratchValue = 10;
        } else {
            drawSmallDigit(g, x, y, value);
            scratchValue = 5;
        }
        if (appendZeros > 0 && value > 0) {
            drawSmallDigit(g, x + scratchValue, y, 0);
            drawSmallDigit(g, x + scratchValue + 5, y, 0);
        }
        return scratchValue;
    }

    /**
     * Draws seconds as minutes and two second digits with a 4-pixel colon strip taken 100 pixels
     * into logoImage; 125 gives tile 2, cellSize 0 and damage 5, shown as 2:05.
     */
    private void drawTime(Graphics g, int x, int y, int value) {
        tile = value / 60;
        hitRadius = value % 60;
        cellSize = hitRadius / 10;
        damage = hitRadius % 10;
        // drawLargeDigit resets the clip after every digit, so this narrow clip only affects the
        // colon strip.
        g.setClip(x + 11, y, 4, 14);
        g.drawImage(logoImage, x + 11 - 100, y, 20);
        drawLargeDigit(g, x, y, tile);
        drawLargeDigit(g, x + 16, y, cellSize);
        drawLargeDigit(g, x + 27, y, damage);
    }

    /**
     * Both images are cleared first, so indices 8 to 10, those above 11, or a failed load leave
     * both null; only index 6 also loads bgImageB.
     */
    private void loadSceneImage(int sceneIndex) {
        try {
            bgImageA = null;
            bgImageB = null;
            if (sceneIndex < 6) {
                bgImageA = Image.createImage(new StringBuffer().append("/menu/scene[").append(sceneIndex).append("].png").toString());
            } else if (sceneIndex == 6) {
                bgImageA = Image.createImage("/menu/scene[12].png");
                bgImageB = Image.createImage("/jola/npc[0].png");
            } else if (sceneIndex == 7) {
                bgImageA = Image.createImage("/menu/scene[12].png");
            } else if (sceneIndex == 11) {
                bgImageA = Image.createImage("/menu/scene[13].png");
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Options menu keys: up and down move cursorAux through rows 0 to 2, and left or right change
     * the row's value. Sound toggles, gameSpeed steps through 1 to 3, and the language steps
     * through six codes.
     */
    private void handleOptionsKey(int keyCode) {
        if (keyCode == keyUp || keyCode == KEY_NUM2) {
            // Post-decrement wraps row 0 to 2; the down branch wraps 2 to 0 the same way.
            if (cursorAux-- == 0) {
                cursorAux = 2;
            }
            playCursorSound();
        } else if (keyCode == keyDown || keyCode == KEY_NUM8) {
            if (cursorAux++ == 2) {
                cursorAux = 0;
            }
            playCursorSound();
        } else if (keyCode != keyLeft && keyCode != KEY_NUM4) {
            if (keyCode == keyRight || keyCode == KEY_NUM6) {
                switch (cursorAux) {
                case 0:
                    if (soundSetting == 0) {
                        soundSetting = 1;
                        queueSound(6);
                    } else {
                        soundSetting = 0;
                    }
                    break;
                case 1:
                    queueSound(6);
                    // Going right, 3 wraps to 1; going left, the other branch wraps 1 to 3.
                    if (gameSpeed++ == 3) {
                        gameSpeed = 1;
                    }
                    break;
                case 2:
                    if (languageSelectable) {
                        languageIndex = (languageIndex + 1) % 6;
                        // The cached string tables are dropped so every later draw reloads them in
                        // the new language.
                        screenStrings = null;
                        helpText = null;
                        menuNames = null;
                    }
                    break;
                }
            }
        } else {
            switch (cursorAux) {
            case 0:
                if (soundSetting == 0) {
                    soundSetting = 1;
                    queueSound(6);
                } else {
                    soundSetting = 0;
                }
                break;
            case 1:
                queueSound(6);
                if (gameSpeed-- == 1) {
                    gameSpeed = 3;
                }
                break;
            case 2:
                if (languageSelectable) {
                    languageIndex = (languageIndex + 5) % 6;
                    screenStrings = null;
                    helpText = null;
                    menuNames = null;
                }
                break;
            }
        }
        // Reloaded here because a language change sets menuNames to null.
        if (menuNames == null) {
            menuNames = loadStrings("menuname");
        }
    }

    /**
     * Returns null if the image cannot be created, so callers must allow for a missing background.
     */
    private static Image loadBackground(int bgIndex) {
        try {
            return Image.createImage(new StringBuffer().append("/bg2/bg2[").append(bgIndex).append("].png").toString());
        } catch (Exception e) {
            System.gc();
            return null;
        }
    }

    /**
     * Draws one soft-key label on the bottom line: align 0 puts it at x = 3, 1 centers it on
     * centerX, and 2 right-aligns it using 6 pixels per character.
     */
    private void drawMenuLabel(Graphics g, int align, int type) {
        String text = null;
        if (type == 0) {
            text = menuNames[12];
        } else if (type == 1) {
            text = menuNames[16];
        } else if (type == 2) {
            text = menuNames[11];
        } else if (type == 3) {
            text = menuNames[51];
        } else if (type == 4) {
            text = menuNames[29];
        } else if (type == 5) {
            text = menuNames[30];
        } else if (type == 6) {
            text = menuNames[49];
        }
        int x = 3;
        int anchor = 4;
        if (align == 1) {
            x = centerX;
            anchor = 1;
        } else if (align == 2) {
            // For example, a 4-character label on a 176-pixel screen starts at 176 - 4 - 24 = 148.
            x = screenWidth - 4 - text.length() * 6;
        }
        drawTextLine(g, x, screenHeight - 12 + 1, text, anchor, 1);
    }

    /**
     * Reads a string table from a language-specific resource; for languageIndex 0 and name "menuname"
     * the path is /tx/EN/menuName_EN.efm.
     */
    private String[] loadStrings(String name) {
        String uri = new StringBuffer().append("/tx/").append(languageCodes[languageIndex]).append("/")
                .append(name).append("_".concat(languageCodes[languageIndex])).append(".efm")
                .toString();
        String[] result = null;
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(uri));
        try {
            // 16-bit little-endian string count, then count + 1 offsets, then the UTF-8 bytes
            int numStrings = (dis.readByte() & 0xff) | ((dis.readByte() << 8) & 0xff00);
            int[] offsets = new int[numStrings + 1];
            result = new String[numStrings];
            for (int i = 0; i < numStrings + 1; i++) {
                offsets[i] = (dis.readByte() & 0xff) | ((dis.readByte() << 8) & 0xff00);
            }
            for (int i = 0; i < numStrings; i++) {
                // Each offset turns into the byte length of its string: offsets 0, 5, 12 give
                // strings of 5 and 7 bytes.
                offsets[i] = offsets[i + 1] - offsets[i];
                byte[] bytes = new byte[offsets[i]];
                dis.readFully(bytes);
                result[i] = new String(bytes, "UTF-8");
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
        }
        // Errors are swallowed: a failure before the array exists returns null, and a failure
        // partway returns the array with the unread entries left null.
        return result;
    }

    /**
     * Record store names over 32 characters are rejected before opening, matching the RMS name
     * limit.
     */
    private static boolean recordExists(String name) {
        RecordStore rs = null;
        if (name.length() > 32) {
            return false;
        }
        try {
            rs = RecordStore.openRecordStore(name, false);
        } catch (RecordStoreNotFoundException e) {
            return false;
        } catch (Exception e) {
        }
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Creates the store when needed; a new store receives the data as its first record and an
     * existing one has record 1 replaced, so each store holds a single record at id 1. Errors are
     * ignored.
     */
    private synchronized void writeRecord(byte[] data, String name) {
        boolean exists = recordExists(name);
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (!exists) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Returns record 1 at whatever length it was stored; if the store is missing or the read
     * fails, it returns a zeroed buffer of maxLen bytes.
     */
    private static synchronized byte[] readRecord(String name, int maxLen) {
        RecordStore rs = null;
        byte[] result = new byte[maxLen];
        try {
            rs = RecordStore.openRecordStore(name, false);
            result = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Turns through the 10 help pages; adding 9 modulo 10 steps back one, so page 0 goes to 9. screenStrings
     * is dropped so the new page's text is loaded.
     */
    private void turnHelpPage(int keyCode) {
        if (keyCode == keyLeft || keyCode == KEY_NUM4) {
            screenStrings = null;
            cursorAux = (cursorAux + 9) % 10;
            playCursorSound();
        } else if (keyCode == keyRight || keyCode == KEY_NUM6) {
            screenStrings = null;
            cursorAux = (cursorAux + 1) % 10;
            playCursorSound();
        }
    }

    /**
     * Pause menu: up and down wrap cursorIndex through 0 to 3, and fire (either fire key or keypad
     * 5) moves to the screen for the chosen row.
     */
    private void handlePauseMenuKey(int keyCode) {
        if (keyCode == keyUp || keyCode == KEY_NUM2) {
            if (cursorIndex-- == 0) {
                cursorIndex = 3;
            }
            playCursorSound();
        } else if (keyCode == keyDown || keyCode == KEY_NUM8) {
            if (cursorIndex++ == 3) {
                cursorIndex = 0;
            }
            playCursorSound();
        } else if (keyCode == keyFire || keyCode == keyFireAlt || keyCode == KEY_NUM5) {
            screenStrings = null;
            cursorAux = 0;
            queueSound(6);
            // Rows map to stateStep 3, 8, 9 and 10; row 2 starts cursorAux at 0 and row 3 at 1.
            switch (cursorIndex) {
            case 0:
                cursorIndex = 0;
                queueSound(20);
                stateStep = 3;
                break;
            case 1:
                stateStep = 8;
                break;
            case 2:
                cursorAux = 0;
                stateStep = 9;
                break;
            case 3:
                cursorAux = 1;
                stateStep = 10;
                break;
            }
        }
    }

    /**
     * Fire (either fire key) shows screen 2 and marks the canvas busy; back (keyBack or -11)
     * returns to stateStep 7 and drops screenStrings so that screen reloads its text.
     */
    private void handleConfirmKey(int keyCode) {
        if (keyCode == keyFire || keyCode == keyFireAlt) {
            queueSound(6);
            cursorIndex = 0;
            busy = true;
            showScreen(backGraphics, 2);
        } else if (keyCode == keyBack || keyCode == -11) {
            queueSound(6);
            stateStep = 7;
            screenStrings = null;
        }
    }

    /**
     * Draws a grey line across the screen at y with sprite 169 twice, at centerX - 60 and centerX
     * + 15, raised by spriteLift.
     */
    private void drawDivider(Graphics graphics, int y, int spriteLift) {
        graphics.setColor(0xababab);
        graphics.drawLine(0, y, screenWidth, y);
        graphics.drawImage(chrImages[169], centerX - 60, y - spriteLift, 20);
        graphics.drawImage(chrImages[169], centerX + 15, y - spriteLift, 20);
    }

    /**
     * Reads MIDlet attributes into the option and key fields. Every attribute compared here must
     * be declared, since each result is dereferenced directly.
     */
    private void loadAppProperties() {
        forcedLanguage = midlet.getAppProperty("Force-Language");
        if (forcedLanguage.equals("NONE")) {
            languageSelectable = true;
        }
        if (midlet.getAppProperty("Default-Cheat").equals("ON")) {
            cheatMode = true;
        }
        if (midlet.getAppProperty("Default-Sound").equals("ON")) {
            soundEnabled = true;
        }
        // Default-Speed "1" gives extraDelay 30, "0" gives 0, and any other value gives -30.
        if (midlet.getAppProperty("Default-Speed").equals("1")) {
            extraDelay = 30;
        } else if (midlet.getAppProperty("Default-Speed").equals("0")) {
            extraDelay = 0;
        } else {
            extraDelay = -30;
        }
        if (midlet.getAppProperty("More_Game").equals("ON")) {
            canOpenUrl = true;
        } else {
            canOpenUrl = false;
        }
        appUrl = midlet.getAppProperty("Download-URL");
        if (midlet.getAppProperty("Logo-Support").equals("SFC")) {
            showThirdLogo = false;
        } else {
            showThirdLogo = true;
        }
        // Each vendor profile is a row of seven entries, so known vendors start at 7, 14, 21, 28
        // or 35 and any other value uses row 0.
        int profileOffset = 0;
        if (midlet.getAppProperty("Default-Vendor-Key").equals("MOTO1")) {
            profileOffset = 7;
        } else if (midlet.getAppProperty("Default-Vendor-Key").equals("MOTO2")) {
            profileOffset = 14;
        } else if (midlet.getAppProperty("Default-Vendor-Key").equals("SIEMENS")) {
            profileOffset = 21;
        } else if (midlet.getAppProperty("Default-Vendor-Key").equals("SAGEM")) {
            profileOffset = 28;
        } else if (midlet.getAppProperty("Default-Vendor-Key").equals("LGT")) {
            profileOffset = 35;
        }
        // Seven key codes per vendor profile, in the order assigned below
        int[] vendors = new int[]{-5, -6, -7, -1, -2, -3, -4, -20, -21, -22, -1, -6, -2, -5, 20, 21, 22, 1, 6, 2, 5,
                -26, -1, -4, -59, -60, -61, -62, -5, -6, -7, -1, -2, -3, -4, -5, -202, -203, -1, -2, -3, -4};
        // For MOTO1 (offset 7) this gives fireAlt -20, fire -21, back -22, up -1, down -6, left -2
        // and right -5.
        keyFireAlt = (byte) vendors[profileOffset + 0];
        keyFire = (byte) vendors[profileOffset + 1];
        keyBack = (byte) vendors[profileOffset + 2];
        keyUp = (byte) vendors[profileOffset + 3];
        keyDown = (byte) vendors[profileOffset + 4];
        keyLeft = (byte) vendors[profileOffset + 5];
        keyRight = (byte) vendors[profileOffset + 6];
    }

    /**
     * Draws the two soft-key labels and a box, then the first gamestr3 string centered vertically
     * on the screen.
     */
    private void drawQuitConfirm(Graphics g) {
        drawMenuLabel(g, 0, 4);
        drawMenuLabel(g, 2, 5);
        drawBox(g, 60, 20, 0);
        if (screenStrings == null) {
            screenStrings = loadStrings("gamestr3");
        }
        menuLines = measureWrappedLines(screenStrings[0], 100, 2);
        // The text block is raised by half its height plus 3: 3 lines give 27 >> 1 = 13, so it
        // starts at centerY - 16.
        drawWrappedText(g, centerX - 50, centerY - (menuLines * 9 >> 1) - 3, screenStrings[0], 100, 4, 2,
                1);
    }

    /**
     * Returns null if the image cannot be created.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

   /*
    * Moves the player across a grid-based stage map, draws the in-game HUD (bars, counters, a
    * portrait and rising text popups), and draws menu pages inside a shared framed box. Nearly all
    * state lives in public static fields that the methods share. moveToAdjacentSection reads stage, sectionNumber and
    * actionState, writes mapColumn, mapRow and sectionNumber, and then redraws through showScreen with backGraphics. The HUD
    * reads units[0] and units[activeSlot] to size its bars. The menu drawers fill screenStrings from loadStrings
    * only while it is null, so screenStrings keeps the first strings loaded until it is set back to null.
    * Clipped sprite draws are followed by a full-screen clip reset.
    */


    // Moves the player one step across the stage map and switches to the matching screen.
    private void moveToAdjacentSection()
    {
        // enterAtMarker is cleared on every move and set back to 1 only by the branches below that match a
        // listed sectionNumber value.
        enterAtMarker = 0;
        // With sectionExitState 3, stages 6, 5 and 2 jump to fixed mapColumn, mapRow, sectionNumber and actionState values and
        // show screen 3 without taking a step. Other stages fall through to a normal step.
        if(sectionExitState == 3)
        {
            if(stage == 6)
            {
                mapColumn = 6;
                mapRow = 1;
                sectionNumber = 8;
                actionState = 8;
                showScreen(backGraphics, 3);
                return;
            }
            if(stage == 5)
            {
                // The sectionNumber tests form an else-if chain, so a sectionNumber written by one branch (7 becomes
                // 9) is not tested again in the same call. A sectionNumber other than 7, 9 or 8 changes
                // nothing but still shows screen 3.
                if(sectionNumber == 7)
                {
                    mapColumn = 0;
                    mapRow = 1;
                    sectionNumber = 9;
                    actionState = 16;
                } else
                if(sectionNumber == 9)
                {
                    mapColumn = 6;
                    mapRow = 0;
                    sectionNumber = 7;
                    actionState = 16;
                } else
                if(sectionNumber == 8)
                {
                    mapColumn = 5;
                    mapRow = 2;
                    sectionNumber = 14;
                    actionState = 4;
                }
                showScreen(backGraphics, 3);
                return;
            }
            if(stage == 2)
            {
                if(sectionNumber == 1)
                {
                    mapColumn = 0;
                    mapRow = 2;
                    sectionNumber = 7;
                    actionState = 16;
                } else
                if(sectionNumber == 7)
                {
                    mapColumn = 0;
                    mapRow = 6;
                    sectionNumber = 1;
                    actionState = 16;
                }
                showScreen(backGraphics, 3);
                return;
            }
        }
        // On stages 2 to 4, the current sectionNumber chooses a new actionState before the step is taken.
        // For example, on stage 2 with actionState 8 and sectionNumber 21, actionState becomes 2, so this
        // call decrements mapRow instead of mapColumn.
        if(stage == 2)
        {
            if(actionState == 8)
            {
                switch(sectionNumber)
                {
                case 17:
                case 19:
                case 25:
                    actionState = 1;
                    enterAtMarker = 1;
                    break;

                case 21:
                case 23:
                    actionState = 2;
                    enterAtMarker = 1;
                    break;
                }
            } else
            if(actionState == 4)
            {
                switch(sectionNumber)
                {
                case 16:
                case 22:
                case 24:
                    actionState = 2;
                    enterAtMarker = 1;
                    break;

                case 26:
                    actionState = 1;
                    enterAtMarker = 1;
                    break;
                }
            } else
            if(actionState == 1)
            {
                // Coin 28 sets enterAtMarker but keeps the same actionState.
                if(sectionNumber == 28)
                    enterAtMarker = 1;
            }
        } else
        if(stage == 3)
        {
            if(actionState == 8)
            {
                switch(sectionNumber)
                {
                case 8:
                case 9:
                case 10:
                    actionState = 2;
                    enterAtMarker = 1;
                    break;

                case 13:
                case 16:
                    actionState = 1;
                    enterAtMarker = 1;
                    break;
                }
            } else
            if(actionState == 4)
            {
                switch(sectionNumber)
                {
                case 12:
                    actionState = 2;
                    enterAtMarker = 1;
                    break;

                case 15:
                case 18:
                    actionState = 1;
                    enterAtMarker = 1;
                    break;
                }
            }
        } else
        if(stage == 4 && actionState == 8)
            switch(sectionNumber)
            {
            case 7:
            case 8:
                actionState = 2;
                enterAtMarker = 1;
                break;
            }
        // actionState works as a direction code: 1 and 2 move mapRow up or down by one, and 4 and 8
        // move mapColumn up or down by one. Any other value leaves the position as it is.
        switch(actionState)
        {
        case 1:
            mapRow++;
            break;

        case 2:
            mapRow--;
            break;

        case 4:
            mapColumn++;
            break;

        case 8:
            mapColumn--;
            break;
        }
        // Row-major offset, where mapRow counts rows of width pairTable[stage - 1][0]. With width
        // 8, mapRow 2 and mapColumn 3, the offset is 19.
        int mapCellIndex = mapRow * pairTable[stage - 1][0] + mapColumn;
        // A negative offset resets the position and shows screen 22 before readByte is reached.
        if(mapCellIndex < 0)
        {
            step = 0;
            mapColumn = 0;
            mapRow = 0;
            showScreen(backGraphics, 22);
            return;
        }
        // Only the lower bound of mapCellIndex is checked. A tile value of 0 is handled as off the path just
        // below.
        sectionNumber = readByte(sectionMaps[stage - 1], mapCellIndex);
        if(screen != 10 && mapColumn < 0)
        {
            step = 0;
            mapColumn = 0;
            mapRow = 0;
            showScreen(backGraphics, 22);
            return;
        }
        // && binds tighter than ||, so the right-edge test is skipped on screen 10, but sectionNumber 0
        // resets the position on every screen.
        if(screen != 10 && mapColumn == pairTable[stage - 1][0] || sectionNumber == 0)
        {
            step = 0;
            mapColumn = 0;
            mapRow = 0;
            showScreen(backGraphics, 22);
            return;
        }
        // When no reset applies, the current screen is redrawn at the new position.
        showScreen(backGraphics, screen);
    }

    private void drawHud(Graphics g)
    {
        // The bottom labels sit 7 pixels apart. The bottom-right corner reuses menuNames[20].
        drawTextLine(g, 27, screenHeight - 27 - 7, menuNames[20], 4, 2);
        drawTextLine(g, 27, screenHeight - 20 - 7, menuNames[19], 4, 2);
        drawTextLine(g, 27, screenHeight - 13 - 7, menuNames[28], 4, 2);
        drawTextLine(g, screenWidth - 33, screenHeight - 13 - 7, menuNames[20], 4, 2);
        // While coinTimeLeft is positive, an icon and coinsEarned replace the gold.
        if(coinTimeLeft > 0)
        {
            iconX = screenWidth - 30 - 1;
            iconY = 2;
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so iconX and iconY give the image's top-left
            // corner.
            g.drawImage(itemImages[4], iconX, iconY, 20);
            drawNumber(g, screenWidth - 12, 6, coinsEarned, 0);
        } else
        {
            drawGoldLabel(g, screenWidth - 3, 2, gold);
        }
        // barFillWidth is one shared static that each bar overwrites in turn, so each value is drawn
        // before the next assignment.
        barFillWidth = scaledBar(0, hpBarLength);
        if(barFillWidth > 0)
        {
            fillRectColor(g, barLeft, barBaseY + hpRowY - 9, barFillWidth, 3, 255, 192, 0);
            fillRectColor(g, barLeft, barBaseY + hpRowY + 1 - 9, barFillWidth, 1, 255, 255, 128);
            fillRectColor(g, barLeft, barBaseY + hpRowY + 3 - 9, barFillWidth, 1, 255, 160, 0);
        }
        // Energy is divided by 10 first. Energy 999 gives 99, so with a length of 50 the bar is 50
        // * 99 / 100 = 49. Energy below 10 hides the bar.
        barFillWidth = energyBarLength * (units[0].mana / 10) / 100;
        if(barFillWidth > 0)
        {
            fillRectColor(g, barLeft, barBaseY + energyRowY - 9, barFillWidth, 3, 0, 128, 255);
            fillRectColor(g, barLeft, barBaseY + energyRowY + 1 - 9, barFillWidth, 1, 128, 192, 255);
        }
        // Clamping here, inside drawing, changes the actor itself. It also caps the bar at
        // specialBarLength, because 1000 / 10 = 100 percent.
        if(units[0].special > 1000)
            units[0].special = 1000;
        barFillWidth = specialBarLength * (units[0].special / 10) / 100;
        if(barFillWidth > 0)
            if(bonusFlag == 1)
            {
                fillRectColor(g, barLeft, barBaseY + shieldRowY - 9, barFillWidth, 3, 96, 174, 174);
                fillRectColor(g, barLeft, barBaseY + shieldRowY + 1 - 9, barFillWidth, 1, 96, 174, 174);
            } else
            {
                fillRectColor(g, barLeft, barBaseY + shieldRowY - 9, barFillWidth, 3, 255, 64, 0);
                fillRectColor(g, barLeft, barBaseY + shieldRowY + 1 - 9, barFillWidth, 1, 255, 160, 128);
            }
        // Experience is scaled against limitTable for the current level, which must be at least 1
        // for the lookup. For example, expBarLength 40, experience 500 and limit 100 give 40 * 50 / 100 =
        // 20.
        barFillWidth = expBarLength * (units[0].experience / 10) / limitTable[units[0].level - 1];
        // Below level 9 the bar shows progress. At exactly level 9 it is drawn at the full
        // expBarLength. Above level 9 it is not drawn.
        if(units[0].level < 9 && barFillWidth > 0)
        {
            fillRectColor(g, barRight, barBaseY + expRowY - 9, barFillWidth, 1, 128, 255, 0);
            fillRectColor(g, barRight, barBaseY + expRowY + 1 - 9, barFillWidth, 1, 0, 160, 0);
        } else
        if(units[0].level == 9)
        {
            fillRectColor(g, barRight, barBaseY + expRowY - 9, expBarLength, 1, 128, 255, 0);
            fillRectColor(g, barRight, barBaseY + expRowY + 1 - 9, expBarLength, 1, 0, 160, 0);
        }
        // activeSlot selects an actor slot, with 0 meaning none. Its portrait and bar show only while
        // that actor's active value is positive.
        if(activeSlot > 0 && units[activeSlot].active > 0)
        {
            iconX = screenWidth - 17;
            iconY = screenHeight - 30;
            // The 12x12 clip limits the draw to one cell of the image. projectileImages is indexed by (kind
            // - 1) * 4, so kinds start at 1 and each kind owns four entries.
            g.setClip(iconX, iconY, 12, 12);
            if(units[activeSlot].level == 10)
                g.drawImage(headImages[0], iconX, iconY, 20);
            else
                g.drawImage(projectileImages[(units[activeSlot].kind - 1) * 4], iconX, iconY, 20);
            // The clip is restored before the enemy bar and the later text so that they are not
            // cut to the portrait cell.
            g.setClip(0, 0, screenWidth, screenHeight);
            barFillWidth = scaledBar(activeSlot, enemyBarLength);
            iconX = enemyBarOffsetX + screenWidth - 120;
            if(barFillWidth > 0)
            {
                fillRectColor(g, iconX, barBaseY + enemyBarRowY - 9, barFillWidth, 3, 255, 0, 255);
                fillRectColor(g, iconX, barBaseY + enemyBarRowY + 1 - 9, barFillWidth, 1, 255, 160, 255);
            }
        }
        drawSmallDigit(g, levelDigitX, barBaseY + levelDigitY - 9, units[0].level);
        // i is the static field, not a local, so any other user of i sees it left at 5. The loop
        // visits all five effectSlots rows.
        i = 0;
        do
        {
            if(i >= 5)
                break;
            // Each row holds the remaining frames in [0], x in [1] and y in [2]. The text is drawn
            // at y - (3 - [0]), so it moves one pixel up each frame as [0] counts down.
            if(effectSlots[i][0] > 0)
            {
                int popupX = 0;
                // Only rows 3 and 4 draw text, but every active row still counts down below.
                switch(i)
                {
                case 3:
                    popupX = effectSlots[i][1];
                    // x is clamped to at least 2 and to screenWidth minus the popup width margin (35
                    // here, 54 for row 4) so that the text stays on screen.
                    if(popupX < 2)
                        popupX = 2;
                    else
                    if(popupX > screenWidth - 35)
                        popupX = screenWidth - 35;
                    drawTextLine(g, popupX, effectSlots[i][2] - (3 - effectSlots[i][0]), menuNames[17], 4, 1);
                    drawTextLine(g, popupX, effectSlots[i][2] - (3 - effectSlots[i][0]) + 10, menuNames[18], 4, 1);
                    break;

                case 4:
                    popupX = effectSlots[i][1];
                    if(popupX < 2)
                        popupX = 2;
                    else
                    if(popupX > screenWidth - 54)
                        popupX = screenWidth - 54;
                    drawTextLine(g, popupX, effectSlots[i][2] - (3 - effectSlots[i][0]), menuNames[26], 4, 1);
                    break;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                // The row stops drawing once its counter reaches 0.
                effectSlots[i][0]--;
            }
            i++;
        } while(true);
    }

    // Scales a bar of full length px by the unit's current and maximum value; never 0 while the value is positive.
    private static int scaledBar(int unit, int px)
    {
        // Both values are divided by 10 before scaling. For example, px 40, hp 255 and maxHp 1000
        // give 40 * 25 / 100 = 10. hp 5 gives 0, which is then raised to 1.
        int w = px * (units[unit].health / 10) / (units[unit].maxHealth / 10);
        if(units[unit].health > 0 && w == 0)
            w = 1;
        return w;
    }

    /**
     * Chooses the player's next state from the item codes at its tile. With sectionExitState 1, item 10 gives
     * state 51, and item 11 with teleporterSwitch 1 gives 52. Item 51 gives 43. A positive resource
     * other than 27 gives 44. Anything else gives 9.
     */
    private void selectItemAction()
    {
        if(cellItems[units[0].tileIndex] != 0 || cellCodes[units[0].tileIndex] != 0)
        {
            if(sectionExitState == 1)
            {
                if(cellCodes[units[0].tileIndex] == 10)
                {
                    setUnitState(0, 51, 0);
                    // Snaps the position to column 8 of its current row, shifted by gridOffset.
                    // With gridSize 16, position 37 and gridOffset 100, the row is 2 and the result is
                    // 100 + 32 + 8 = 140.
                    units[0].x = gridOffset + (units[0].x / gridSize) * gridSize + 8;
                    queueSound(5);
                    return;
                }
                if(cellCodes[units[0].tileIndex] == 11 && teleporterSwitch == 1)
                {
                    setUnitState(0, 52, 0);
                    units[0].x = gridOffset + (units[0].x / gridSize) * gridSize + 8;
                    queueSound(5);
                    return;
                }
            }
            // && binds tighter than ||, so action 11 with item 51 is enough on its own, while
            // action 0 also needs sectionExitState 1. Unlike the two cases above, this branch does not call
            // queueSound.
            if(units[0].rowOffset == 11 && cellCodes[units[0].tileIndex] == 51 || units[0].rowOffset == 0 && cellCodes[units[0].tileIndex] == 51 && sectionExitState == 1)
            {
                setUnitState(0, 43, 0);
                units[0].x = gridOffset + (units[0].x / gridSize) * gridSize + 8;
                return;
            }
            if(cellItems[units[0].tileIndex] > 0 && cellItems[units[0].tileIndex] != 27)
            {
                setUnitState(0, 44, 0);
                return;
            }
        }
        // This is the fallback whenever no branch above returned, including tiles where both
        // arrays hold 0.
        setUnitState(0, 9, 0);
    }

    /**
     * w and h are half-sizes around centerX and centerY, and yOff shifts the box vertically. The clip is
     * reset first so that an earlier clipped sprite draw cannot cut the box. The box gets a fill,
     * then a dark outer border and a lighter border one pixel inside it.
     */
    private static void drawBox(Graphics g, int w, int h, int yOff)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(255, 219, 85);
        g.fillRect(centerX - w, centerY - h + yOff, w * 2, h * 2);
        g.setColor(181, 107, 0);
        g.drawRect(centerX - w, centerY - h + yOff, w * 2 - 1, h * 2 - 1);
        g.setColor(255, 170, 0);
        g.drawRect(centerX - w + 1, centerY - h + 1 + yOff, w * 2 - 3, h * 2 - 3);
    }

    /**
     * Two layouts show the same three rows: screenStrings[1] with screenStrings[4 + soundSetting], screenStrings[3]
     * with gameSpeed, and screenStrings[13] with languageCodes[languageIndex]. Screen 6 uses the full-screen box. Any other
     * screen uses a compact 90x80 box.
     */
    private void drawOptionMenu(Graphics g)
    {
        if(screenStrings == null)
            screenStrings = loadStrings("option");
        if(screen == 6)
        {
            drawBox(g, screenWidth / 2, (screenHeight - 9) / 2, -4);
            drawTextLine(g, centerX, centerY - 65, screenStrings[0], 1, 1);
            // The half-width estimate assumes 8 pixels per character. Six characters give a
            // half-width of 24 and a 48-pixel highlight.
            int textHalfWidth = screenStrings[1].length() << 2;
            if(cursorAux == 0)
            {
                g.setColor(255, 170, 0);
                g.fillRect(centerX - textHalfWidth, centerY - 41, textHalfWidth << 1, 11);
            }
            drawTextLine(g, centerX, centerY - 42, screenStrings[1], 1, 2);
            // soundSetting selects a string from index 4 onward, so 4 + soundSetting must stay
            // within screenStrings.
            drawTextLine(g, centerX, centerY - 27, screenStrings[4 + soundSetting], 1, 2);
            if(cursorAux == 1)
            {
                textHalfWidth = screenStrings[3].length() << 2;
                g.fillRect(centerX - textHalfWidth, centerY - 11, textHalfWidth << 1, 11);
            }
            drawTextLine(g, centerX, centerY - 12, screenStrings[3], 1, 2);
            drawTextLine(g, centerX, centerY + 3, (new StringBuffer()).append(gameSpeed).toString(), 1, 2);
            if(cursorAux == 2)
            {
                textHalfWidth = screenStrings[13].length() << 2;
                g.fillRect(centerX - textHalfWidth, centerY + 19, textHalfWidth << 1, 11);
            }
            drawTextLine(g, centerX, centerY + 18, screenStrings[13], 1, 2);
            drawTextLine(g, centerX, centerY + 33, languageCodes[languageIndex], 1, 2);
            // The side arrows always show on rows 0 and 1. On row 2 they show only while
            // languageSelectable is true. Rows are 30 pixels apart in this layout.
            if(cursorAux < 2 || languageSelectable)
            {
                iconX = centerX - 28;
                iconY = centerY - 25 + cursorAux * 30;
                g.setClip(iconX, iconY, 5, 8);
                // A 5x8 clip, together with the sheet offset of (126, 73), places that cell of
                // arrowImage at iconX, iconY. The right arrow uses the cell at (131, 73).
                g.drawImage(arrowImage, iconX - 126, iconY - 73, 20);
                iconX = centerX + 22;
                g.setClip(iconX, iconY, 5, 8);
                g.drawImage(arrowImage, iconX - 131, iconY - 73, 20);
            }
        } else
        {
            drawBox(g, 45, 40, -9);
            drawTextLine(g, centerX, centerY - 47, screenStrings[0], 1, 1);
            int textHalfWidth = screenStrings[1].length() << 2;
            if(cursorAux == 0)
            {
                g.setColor(255, 170, 0);
                g.fillRect(centerX - textHalfWidth, (centerY - 46) + 14, textHalfWidth << 1, 9);
            }
            drawTextLine(g, centerX, (centerY - 46) + 12, screenStrings[1], 1, 2);
            drawTextLine(g, centerX, (centerY - 46) + 22, screenStrings[4 + soundSetting], 1, 2);
            if(cursorAux == 1)
            {
                textHalfWidth = screenStrings[3].length() << 2;
                g.fillRect(centerX - textHalfWidth, (centerY - 46) + 35, textHalfWidth << 1, 9);
            }
            drawTextLine(g, centerX, (centerY - 46) + 33, screenStrings[3], 1, 2);
            drawTextLine(g, centerX, (centerY - 46) + 43, (new StringBuffer()).append(gameSpeed).toString(), 1, 2);
            if(cursorAux == 2)
            {
                textHalfWidth = screenStrings[13].length() << 2;
                g.fillRect(centerX - textHalfWidth, (centerY - 46) + 56, textHalfWidth << 1, 9);
            }
            drawTextLine(g, centerX, (centerY - 46) + 54, screenStrings[13], 1, 2);
            drawTextLine(g, centerX, (centerY - 46) + 64, languageCodes[languageIndex], 1, 2);
            if(cursorAux < 2 || languageSelectable)
            {
                iconX = centerX - 28;
                // The compact layout spaces the cursor rows 21 pixels apart.
                iconY = centerY - 22 + cursorAux * 21;
                g.setClip(iconX, iconY, 5, 8);
                g.drawImage(arrowImage, iconX - 126, iconY - 73, 20);
                iconX = centerX + 22;
                g.setClip(iconX, iconY, 5, 8);
                g.drawImage(arrowImage, iconX - 131, iconY - 73, 20);
            }
        }
        drawMenuLabel(g, 2, 1);
    }

    /**
     * Loads the strings named "help" plus the page number (for example "help3") only while screenStrings
     * is null. The title's wrapped line count sets y = (lines - 1) * 12 + 3, so a two-line title
     * pushes the body down to 15. Pages up to 5 draw one body string. Later pages draw every
     * remaining string and add 11 pixels for each extra wrapped line.
     */
    private void drawHelpPage(Graphics g, int page)
    {
        if(screenStrings == null)
            screenStrings = loadStrings((new StringBuffer()).append("help").append(page).toString());
        drawBox(g, screenWidth / 2, (screenHeight - 9) / 2, -4);
        int y = (drawWrappedText(g, centerX, centerY - 65 - 10, screenStrings[0], 120, 1, 1, 1) - 1) * 12 + 3;
        g.setColor(0xffffff);
        if(page <= 5)
            drawWrappedText(g, centerX - 60, (centerY - 60) + y, screenStrings[1], 120, 4, 2, 1);
        else
            for(int i = 1; i < screenStrings.length; i++)
                y += (drawWrappedText(g, centerX - 60, ((centerY - 45) + (i - 1) * 10 + y) - 10, screenStrings[i], 120, 4, 2, 3) - 1) * 11;

    }

    private void drawMoreGame(Graphics g)
    {
        if(screenStrings == null)
            screenStrings = loadStrings("moregame");
        // Only the frame and footer are drawn; the loaded strings stay in screenStrings.
        drawBox(g, screenWidth / 2, (screenHeight - 9) / 2, -4);
        drawMenuLabel(g, 2, 1);
    }

    // Draws the blinking left/right arrows and the "page/total" counter.
    private void drawPageIndicator(Graphics g, int page, int lastPage)
    {
        iconX = (centerX - 58) + pageArrowOffset;
        iconY = centerY + 50 + 10;
        g.setClip(iconX, iconY, 5, 8);
        g.drawImage(arrowImage, iconX - 126, iconY - 73, 20);
        // pageArrowOffset is flipped once per arrow, twice per call, so it ends each call unchanged. The
        // left arrow is offset by pageArrowOffset and the right arrow by its opposite.
        if(pageArrowOffset == 0)
            pageArrowOffset = 1;
        else
            pageArrowOffset = 0;
        iconX = (centerX + 52) + pageArrowOffset;
        iconY = centerY + 50 + 10;
        g.setClip(iconX, iconY, 5, 8);
        g.drawImage(arrowImage, iconX - 131, iconY - 73, 20);
        if(pageArrowOffset == 0)
            pageArrowOffset = 1;
        else
            pageArrowOffset = 0;
        // page and lastPage are zero-based and shown plus one, so 2 and 9 display as "3/10".
        // Single-digit page numbers get a leading space.
        String pageText = (new StringBuffer()).append(page + 1).append("/").append(lastPage + 1).toString();
        if(page < 9)
            pageText = (new StringBuffer()).append(" ").append(pageText).toString();
        drawTextLine(g, centerX - 14, iconY - 2, pageText, 4, 2);
    }

    /**
     * Lays out the page with a running yOffset from the centre. Option must already hold the
     * page's strings, because this method never loads them. The title, the body text (9 pixels per
     * line) and the menuNames[34] heading come first. Then menuKind 0 draws a list with a ">>" marker,
     * and any other menuKind draws the list followed by a reward line.
     */
    private void drawInfoPanel(Graphics g)
    {
        drawBox(g, screenWidth / 2, (screenHeight - 9) / 2, -4);
        int yOffset = 0;
        int lines = drawWrappedText(g, centerX, centerY - 76, screenStrings[0], 120, 1, 1, 1);
        // With a one-line title, yOffset becomes 12 - 76 + 2 = -62.
        yOffset += lines * 12 - 76;
        yOffset += 2;
        lines = drawWrappedText(g, centerX - 58, centerY + yOffset, screenStrings[1], 116, 4, 2, 1);
        yOffset += lines * 9;
        yOffset += 3;
        yOffset += 2;
        lines = drawWrappedText(g, centerX, centerY + yOffset, menuNames[34], 120, 1, 1, 1);
        yOffset += (lines - 1) * 12;
        yOffset += 2;
        if(menuKind == 0)
        {
            String text = null;
            boolean highlighted = false;
            // Entries start at screenStrings[2] and are 10 pixels apart, with 9 more pixels for each
            // extra wrapped line that pushes later entries down.
            for(int i = 2; i < screenStrings.length; i++)
            {
                // chapterNumber maps mainQuestStep to the marked entry. Chapter 1 uses it
                // directly, and chapters 4, 5 and 6 subtract 12, 16 and 20, so step 15 in
                // chapter 4 marks screenStrings[3]. Chapter 2 marks entries 2 and 3 for steps 7
                // and 9 only. Chapters 3 and 7 mark every entry. Any other chapter leaves
                // highlighted false.
                if(chapterNumber == 1)
                {
                    if(mainQuestStep == i)
                        highlighted = true;
                    else
                        highlighted = false;
                } else
                if(chapterNumber == 2)
                {
                    if(mainQuestStep == 7 && i == 2 || mainQuestStep == 9 && i == 3)
                        highlighted = true;
                    else
                        highlighted = false;
                } else
                if(chapterNumber == 3)
                    highlighted = true;
                else
                if(chapterNumber == 4)
                {
                    if(mainQuestStep == i + 12)
                        highlighted = true;
                    else
                        highlighted = false;
                } else
                if(chapterNumber == 5)
                {
                    if(mainQuestStep == i + 16)
                        highlighted = true;
                    else
                        highlighted = false;
                } else
                if(chapterNumber == 6)
                {
                    if(mainQuestStep == i + 20)
                        highlighted = true;
                    else
                        highlighted = false;
                } else
                if(chapterNumber == 7)
                    highlighted = true;
                if(highlighted)
                    text = ">>".concat(screenStrings[i]);
                else
                    text = screenStrings[i];
                lines = drawWrappedText(g, centerX - 55, centerY + yOffset + (i - 2) * 10 + 10, text, 110, 4, 2, 1);
                yOffset += (lines - 1) * 9;
            }

        } else
        {
            yOffset += 10;
            for(int i = 2; i < screenStrings.length; i++)
            {
                lines = drawWrappedText(g, centerX - 58, centerY + yOffset + (i - 2) * 10, screenStrings[i], 116, 4, 2, 1);
                yOffset += (lines - 1) * 9;
            }

            yOffset += 15;
            drawTextLine(g, centerX - 40, centerY + yOffset + 10, menuNames[24], 4, 1);
            // When sideQuestState is 2, an icon follows menuNames[24]. Its x is taken from the label's
            // width at 6 pixels per character, and each sideQuestIndex then shifts its image by its
            // own offset.
            if(sideQuestState == 2)
            {
                iconX = (centerX - 40 + menuNames[24].length() * 6) + 1 + 5;
                iconY = centerY + yOffset + 23;
                if(sideQuestIndex == 0)
                {
                    iconX -= 4;
                    iconY -= 10;
                    g.drawImage(itemImages[9], iconX, iconY, 20);
                } else
                if(sideQuestIndex == 1)
                {
                    iconX -= 3;
                    iconY -= 14;
                    g.drawImage(itemImages[0], iconX, iconY, 20);
                } else
                if(sideQuestIndex == 2)
                {
                    iconX -= 6;
                    iconY -= 12;
                    g.drawImage(itemImages[8], iconX, iconY, 20);
                } else
                if(sideQuestIndex == 3)
                {
                    iconX -= 6;
                    iconY -= 10;
                    g.drawImage(itemImages[10], iconX, iconY, 20);
                } else
                if(sideQuestIndex == 4)
                {
                    iconX -= 5;
                    iconY -= 13;
                    g.drawImage(itemImages[4], iconX, iconY, 20);
                }
            }
        }
    }
    public static byte modeFlag;
    public static byte phaseFlag;
    /**
     * Shared loop counter. drawHud leaves it at 5.
     */
    public static int i;
    public static int auxIndex;
    /**
     * Scratch width that drawHud overwrites for every bar.
     */
    public static int barFillWidth;
    public static int auxOffset;
    public static int auxLimit;

    /**
     * Toggled between 0 and 1 by drawPageIndicator to offset the arrows.
     */
    public static int pageArrowOffset = 0;
    public static int step = 0;
    /**
     * Selected options row, from 0 to 2.
     */
    public static int cursorAux = 0;
    /**
     * How far the player is in leaving the current section: 0 while monsters remain, 1 once it is
     * cleared (which enables item use in selectItemAction), 2 after a door and 3 after the
     * teleporter, which also triggers the fixed jumps in moveToAdjacentSection.
     */
    public static int sectionExitState = 0;
    /**
     * Grid column of the player within the stage map; mapRow holds the row.
     */
    public static int mapColumn;
    public static int iconX, iconY;
    /**
     * Strings for the current menu page. It is loaded only when null and shared by all page
     * drawers.
     */
    public String screenStrings[];

    /**
     * Index into languageCodes, from 0 to 5.
     */
    public static int languageIndex;

   /**
    * Draws the back buffer that showScreen filled, then the moving parts and the texts of the
    * current screen. Units move only while they are drawn, so renderSprites runs in live play
    * and in the scenes alone, never under a menu.
    */
   public void paint(Graphics g) {
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(backBuffer, 0, 0, 20);
      switch (screen) {
      case 1:
         drawMessage(g, menuNames[52], -1, -1);
         break;
      case 2:
         drawNpcWalk(g);
         renderSprites(g);
         if (stateStep == 0) {
            drawMenuList(g, -1, canOpenUrl ? new int[] {0, 1, 2, 3, 4, 5, 6} : new int[] {0, 1, 2, 3, 4, 6}, cursorIndex);
         } else {
            drawMenuList(g, -1, stateStep == 1 ? new int[] {7, 8} : new int[] {9, 10}, cursorIndex);
         }
         break;
      case 3:
      case 22:
         if (screen == 3) {
            drawTileIcons(g);
            drawExitMarkers(g);
            drawEffects(g);
            if (stateStep == 3) {
               renderSprites(g);
            }
            drawHud(g);
            drawBanner(g);
         } else if (stateStep < 7 || stateStep > 10) {
            drawMessage(g, menuNames[73 + stage], -1, -1);
            drawTextLine(g, 0, centerY + 40, menuNames[87], 1, 1);
         }
         switch (stateStep) {
         case 4:
            drawPanel(g);
            break;
         case 5:
            if (helpText == null) {
               helpText = loadStrings("etcs");
            }
            drawMessage(g, helpText[bannerCode == 99 ? 11 : bannerCode == 98 ? 12
                  : bannerCode == 1 ? 13 : bannerCode == 3 ? 14 : 15], bannerCode == 99 ? 4 : 0, bannerCode == 99 ? 5 : -1);
            break;
         case 6:
            if (screenStrings == null) {
               if (menuKind == 0) {
                  screenStrings = loadStrings("quest".concat(String.valueOf(chapterNumber - 1)));
               } else {
                  String[] etcs = loadStrings("etcs");
                  screenStrings = new String[] {etcs[28 + 3 * sideQuestIndex], etcs[29 + 3 * sideQuestIndex], etcs[30 + 3 * sideQuestIndex]};
               }
            }
            drawInfoPanel(g);
            drawMenuLabel(g, 2, 1);
            break;
         case 7:
            drawMenuList(g, 63, new int[] {13, 1, 2, 14}, cursorIndex);
            break;
         case 8:
            drawOptionMenu(g);
            break;
         case 9:
            drawHelpPage(g, cursorAux);
            drawPageIndicator(g, cursorAux, 9);
            drawMenuLabel(g, 2, 1);
            break;
         case 10:
            drawQuitConfirm(g);
            break;
         case 11:
            if (cursorIndex < 2) {
               drawMenuList(g, 25, new int[] {31, 32}, cursorIndex);
            } else {
               drawMessage(g, menuNames[33], 4, 5);
            }
            break;
         case 20:
            drawMenuList(g, 88, coinTimeLeft != 0 ? new int[] {15, 21}
                  : sideQuestState < 3 && sideQuestIndex < 5 ? new int[] {15, 21, 22, 23} : new int[] {15, 21, 22}, cursorIndex);
            break;
         }
         break;
      case 5:
         drawHelpPage(g, cursorAux);
         drawPageIndicator(g, cursorAux, 9);
         drawMenuLabel(g, 2, 1);
         break;
      case 6:
         drawOptionMenu(g);
         break;
      case 7:
         drawMessage(g, menuNames[66], 4, 5);
         break;
      case 8:
         drawMessage(g, menuNames[55], 4, 5);
         break;
      case 9:
      case 13:
         drawMessage(g, menuNames[screen == 9 ? 3 : 72], -1, screen == 9 ? 1 : -1);
         drawTextLine(g, centerX - 40, centerY, menuNames[screen == 9 ? 68 : 64], 4, 1);
         drawNumber(g, centerX + 20, centerY + 1, screen == 9 ? gold : coinsEarned, 0);
         drawTextLine(g, centerX - 40, centerY + 10, menuNames[67], 4, 1);
         drawNumber(g, centerX + 20, centerY + 11, bestCoins, 0);
         if (screen == 13) {
            drawMenuLabel(g, 0, 0);
         }
         break;
      case 11:
      case 12:
      case 23:
         drawMessage(g, menuNames[screen == 11 ? 70 : screen == 12 ? 71 : 69], screen == 12 ? 0 : -1, 1);
         break;
      case 14:
         if (bgImageA != null) {
            g.drawImage(bgImageA, centerX, 0, Graphics.TOP | Graphics.HCENTER);
         }
         if (bgImageB != null) {
            g.drawImage(bgImageB, centerX, centerY, Graphics.BOTTOM | Graphics.HCENTER);
         }
         if (dialogStep > 5 && dialogStep < 11) {
            renderSprites(g);
         }
         if (screenStrings == null) {
            screenStrings = loadStrings("etcs");
         }
         String line = screenStrings[16 + dialogStep];
         if (menuRow > 0) {
            drawWrappedText(g, 8, centerY + 6, line.substring(0, Math.min(menuRow, line.length())), screenWidth - 16, 4, 2, 1);
         }
         drawMenuLabel(g, 0, 6);
         drawMenuLabel(g, 2, 3);
         break;
      case 15:
         menuKind = 0;
         drawInfoPanel(g);
         drawMenuLabel(g, 0, 2);
         break;
      case 16:
      case 17:
      case 18:
      case 19:
         if (screen < 18) {
            renderSprites(g);
         }
         drawHud(g);
         if (screen == 18) {
            if (menuRow >= 4) {
               menuMode = 1;
               drawPanel(g);
               drawTextLine(g, centerX - 40, centerY + 36, menuNames[50], 4, 1);
               drawNumber(g, centerX + 10, centerY + 37, thresholdTable[48 + itemCursor], 0);
               drawGoldLabel(g, screenWidth - 3, 2, gold);
            }
            drawLabelPanel(g, centerX - 40, 40, 80, menuRow, 2);
         } else if (screen == 19) {
            drawLabelPanel(g, centerX - 40, 40, 80, greetingState == 1 ? 10 : 6 + menuRow, 2);
         } else {
            byte[] speakers = screen == 16 ? storySpeakers[mainQuestStep] : sideQuestSpeakers[sideQuestIndex * 2 + sideQuestState / 2];
            if (menuRow < speakers.length - 1) {
               Actor speaker = units[speakers[menuRow] == 1 ? 1 : 0];
               drawLabelPanel(g, Math.max(8, Math.min(speaker.x - 40, screenWidth - 88)), speaker.y - 60, 80,
                     (screen == 16 ? storyEvents[mainQuestStep * 5 + 3] : sideQuestEvents[sideQuestIndex * 6 + 3 + sideQuestState / 2]) + menuRow,
                     screen - 16);
            }
         }
         break;
      case 77:
         drawMessage(g, menuNames[53], 4, 5);
         break;
      case 88:
         drawMenuList(g, 54, new int[] {81, 82, 83, 84, 85, 86}, choice);
         break;
      case 100:
         drawMoreGame(g);
         break;
      case 800:
         drawMessage(g, menuNames[35], -1, -1);
         break;
      }
   }

   /**
    * One frame of logic, run before every paint: hands on the pending sound, moves through the
    * start-up screens and the loader, and runs live play, the scene ends and the coin timer.
    */
   private void updateScene() {
      flushPendingSound();
      // As in showScreen, an exception is swallowed, so a frame can be left with only part of its
      // logic run, but the loop goes on.
      try {
      switch (screen) {
      case 0:
         if (itemCursor == 0) {
            loadImages();
         }
      case 24:
      case 99:
         if (++itemCursor > 20) {
            if (screen == 0) {
               showScreen(backGraphics, 24);
            } else if (screen == 24 && showThirdLogo) {
               showScreen(backGraphics, 99);
            } else {
               // The prompt is in the forced or the saved language; with none yet, in English.
               for (int code = 0; code < 6 && !languageSelectable; code++) {
                  if (languageCodes[code].equals(forcedLanguage)) {
                     languageIndex = code;
                  }
               }
               if (languageIndex >= 0) {
                  menuNames = loadStrings("menuname");
               }
               showScreen(backGraphics, 77);
               menuRow = 1;
            }
         }
         break;
      case 77:
         if (menuRow == 2) {
            soundSetting = choice;
            saveSettings();
            if (languageIndex < 0) {
               showScreen(backGraphics, 88);
               choice = 0;
               menuRow = 1;
            } else {
               showScreen(backGraphics, 1);
            }
         }
         break;
      case 88:
         if (menuRow == 2) {
            languageIndex = choice;
            saveSettings();
            menuNames = loadStrings("menuname");
            showScreen(backGraphics, 1);
         }
         break;
      case 800:
         // The loading frame is shown once before the sprite set of the waiting screen loads.
         if (busy && drawDone++ > 0) {
            short[] set = pendingScreen == 2 ? titleSprites : new short[][] {stage1Sprites, stage2Sprites, stage3Sprites,
                  stage4Sprites, stage5Sprites, stage6Sprites, stage7Sprites}[stage - 1];
            for (int n = 0; n < set.length; n++) {
               chrImages[set[n]] = loadBackground(set[n]);
            }
            busy = false;
            showScreen(backGraphics, pendingScreen);
         }
         break;
      case 3:
         if (stateStep == 3) {
            updateMonsters();
            int clearedBefore = cleared;
            checkCleared();
            // A boss beaten on the cell of its event starts the event at once.
            if (clearedBefore == 1 && cleared == 2 && stage == storyEvents[mainQuestStep * 5]
                  && mapColumn == storyEvents[mainQuestStep * 5 + 1] && mapRow == storyEvents[mainQuestStep * 5 + 2]) {
               showScreen(backGraphics, 3);
            }
            // A cleared section is left through an open side at its edge, a door (sectionExitState 2)
            // or the teleporter (sectionExitState 3).
            loadTileFlags(mapColumn, mapRow);
            if (sectionExitState == 1 && units[0].x >= anchorX[0] && exitFlags[0] != 0) {
               actionState = 4;
               moveToAdjacentSection();
            } else if (sectionExitState == 1 && units[0].x <= anchorX[1] && exitFlags[1] != 0) {
               actionState = 8;
               moveToAdjacentSection();
            } else if (sectionExitState >= 2) {
               moveToAdjacentSection();
            }
            // The coin-mode timer counts down about once a second.
            if (coinTimeLeft > 0 && ++tickCount % 10 == 0 && --coinTimeLeft == 0) {
               endCoinSession();
            }
         }
         // The quest item of the current side quest (banner 2 * sideQuestIndex) sends the player back.
         if (stateStep == 5 && sideQuestState == 1 && bannerCode == sideQuestIndex * 2) {
            sideQuestState = 2;
         }
         break;
      case 14:
         menuRow++;
         break;
      case 16:
         keysEnabled = true;
         if (menuRow == storySpeakers[mainQuestStep].length - 1) {
            // After a chapter's last event comes the next chapter card, or the ending after the
            // last one; otherwise play resumes with the offer to save.
            if (++mainQuestStep == chapterEventEnds[chapterNumber - 1]) {
               showScreen(backGraphics, chapterNumber == 7 ? 14 : 15);
            } else {
               showScreen(backGraphics, 3);
               bannerCode = 99;
               stateStep = 5;
            }
         }
         break;
      case 17:
         keysEnabled = true;
         if (menuRow == sideQuestSpeakers[sideQuestIndex * 2 + sideQuestState / 2].length - 1) {
            // The first talk hands out the side quest, the second one ends it with its reward.
            sideQuestState = sideQuestState == 0 ? 1 : 5;
            showScreen(backGraphics, 3);
            if (sideQuestState == 5) {
               bannerCode = sideQuestIndex % 2 * 2 + 1;
               stateStep = 5;
            }
         }
         break;
      case 19:
         if (menuRow == 3 && greetingState == 2) {
            greetingState = 1;
            menuRow = 0;
         }
         break;
      }
      } catch (Exception e) {
      }
   }

   /**
    * Runs where showScreen(3) leaves the section setup for screens 16 and 17: no cell codes or
    * items of the previous section are kept, and the HUD strip is drawn.
    */
   private void resetScreenLayout() {
      for (int cell = 0; cell < 23; cell++) {
         cellCodes[cell] = 0;
         cellItems[cell] = 0;
      }
      backGraphics.drawImage(hudImage, 0, screenHeight - 25 - 9, 20);
   }

   /**
    * Ends a coin-mode session: a new best is kept in the save, and screen 13 shows the result.
    */
   private void endCoinSession() {
      coinTimeLeft = 0;
      shake = 0;
      if (coinsEarned > bestCoins) {
         restoreState();
         for (index = 0; index < 31; index++) ;
         bestCoins = coinsEarned;
         saveState();
      }

      showScreen(backGraphics, 13);
   }

   /**
    * Fills the image tables that the draw methods read: body frames, heads, projectile and
    * effect frames, item icons and the UI sheets.
    */
   private void loadImages() {
      for (int n = 0; n < 120; n++) {
         chipImages[n] = loadImage("/jola/chr[" + n + "].png");
      }
      for (int n = 0; n < 40; n++) {
         headImages[n] = loadImage("/jola/atk[" + n + "].png");
      }
      for (int n = 0; n < 12; n++) {
         projectileImages[n] = loadImage("/jola/hds[" + n + "].png");
         effectImages[n] = loadImage("/jola/eff[" + n + "].png");
      }
      for (int n = 0; n < 16; n++) {
         itemImages[n] = loadImage("/jola/item[" + n + "].png");
      }
      arrowImage = loadImage("/t/t02.png");
      hudImage = loadImage("/t/t03.png");
      smallFontImage = loadImage("/t/t04.png");
   }

   /**
    * Draws a box with the entries of menuNames listed in it, under an optional title, with the
    * entry at cursor highlighted and the select and back soft keys.
    */
   private void drawMenuList(Graphics g, int title, int[] entries, int cursor) {
      int top = centerY - entries.length * 6 - 10;
      drawBox(g, 50, entries.length * 6 + 10, 0);
      if (title >= 0) {
         drawTextLine(g, 0, top + 3, menuNames[title], 1, 1);
      }
      for (int row = 0; row < entries.length; row++) {
         if (row == cursor) {
            g.setColor(255, 170, 0);
            g.fillRect(centerX - 45, top + 15 + row * 12, 90, 11);
         }
         drawTextLine(g, 0, top + 15 + row * 12, menuNames[entries[row]], 1, 2);
      }
      drawMenuLabel(g, 0, 0);
      drawMenuLabel(g, 2, 1);
   }

   /**
    * Draws a box with one wrapped text and the soft keys of the given drawMenuLabel types (-1
    * none) on the left and on the right.
    */
   private void drawMessage(Graphics g, String text, int left, int right) {
      drawBox(g, 60, 24, 0);
      drawWrappedText(g, centerX - 55, centerY - 20, text, 110, 4, 2, 1);
      if (left >= 0) {
         drawMenuLabel(g, 0, left);
      }
      if (right >= 0) {
         drawMenuLabel(g, 2, right);
      }
   }
}
