/*
 * A full-screen MIDP canvas that holds the game's shared state in static fields and runs its own
 * thread as the Runnable. The constructor switches to full screen, loads assets, allocates the
 * image tables and loads two images. It then loads the menu names and fills five actor and five
 * bullet slots. Next it creates a ScreenTask and the command queue, and calls setupScreen.
 * setupScreen sizes the layout from the canvas width and a fixed 160-pixel height, zeroes
 * progress, stat and ammo arrays, and builds the off-screen back buffer. The thread starts only
 * after that, with the buffer already drawn once.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screen extends Canvas implements Runnable, CodeTables, GameRenderer, GlyphTables {
   public static byte gameMode;
   public static byte subMode;
   public static byte menuCursor;
   public static byte pauseState;
   public static byte inputFlags;
   public static byte levelIndex;
   public static byte languageIndex;
   /**
    * index and innerIndex are shared static loop counters, and every loop here sets them to zero
    * first; any method called inside such a loop that also uses them would change the loop's
    * progress.
    */
   public static int index;
   public static int innerIndex;
   public static int workX;
   public static int workY;
   public static int workW;
   public static int workH;
   public static int tickCount;
   public static int frameCount;
   public static int score;
   public static int hiScore;
   public static int level;
   public static int lives;
   public static int timer;
   public static int bonusTimer;
   public static int actionCode;
   public static int lastKeyCode;
   public static int keyRepeat;
   public static int lineEnd;
   public static int maxCharsPerLine;
   public static int blinkPhase = 0;
   public static int menuRow = 0;
   public static int animTick = 0;
   public static int centerX;
   public static int centerY;
   public static int screenWidth;
   public static int screenHeight;
   public static int layoutOffsetX;
   public static int extraHeight;
   public static int stateStep = 0;
   public static int lastScreen = 0;
   public static int currentScreen = 0;
   public static int transitionStep = 0;
   /**
    * Starts at 3; setupScreen does not reset it.
    */
   public static int difficulty = 3;
   public static int selectedOption;
   public static int cycleFlag = 0;
   public static int scrollOffset = 0;
   public static int scrollTarget = 0;
   /**
    * Sixty-four entries, all zeroed by setupScreen in a loop bounded by the array's length, so
    * resizing needs no change there.
    */
   public static byte[] progressFlags = new byte[64];
   public static byte[] settings = new byte[3];
   public static int selectionIndex;
   public static int selectionCount;
   public static int[] slotValues = new int[8];
   public static int stage = 0;
   public static int animFrame2 = 0;
   public static int baseY = 0;
   public static int animTick2 = 0;
   public static int activeSlot = 0;
   public static int[] animFrames = new int[23];
   public static int[] itemCounts = new int[23];
   public static int columns = 0;
   public static int gridOffset = 0;
   public static int gridRow = 0;
   public static int[] itemCounts2 = new int[4];
   public static int selectedItem = 0;
   public static int itemScroll = 0;
   public static int[] itemFlags = new int[4];
   /**
    * Five rows of three, matching the five-slot units pool; setupScreen's clearing loop hard-codes
    * 5 and 3, so changing these sizes means changing that loop too.
    */
   public static int[][] unitStats = new int[5][3];
   public static int actionState = 0;
   public static int coinsEarned = 0;
   public static int bestCoins = 0;
   public static int rowCount = 0;
   public static int finalFlag = 0;
   public static int shake = 0;
   public static int shakeTimer = 0;
   public static int comboCount = 0;
   public static int lowerHudY;
   public static int lowerY;
   public static int firstMarkRow;
   public static int altSlotIndex;
   public static int tileBits;
   public static int hudX;
   public static int hudY;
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
   public static int bonusKind = 0;
   public static int animFrame3 = 0;
   public static int cleared = 0;
   public static int menuKind;
   public static int menuMode;
   /**
    * Six counters; the clearing loop in setupScreen hard-codes 6.
    */
   public static int[] ammoCounts = new int[6];
   public static int pendingBonus = 0;
   public static int bonusTimer2 = 0;
   public static int helpMode;
   public static int bonusCount = 0;
   public static int repeatPresses = 0;
   public static int repeatTimer = 0;
   public static CommandQueue commandQueue;
   /**
    * Filled by the constructor with a new object in every slot, so no entry of units or bullets is
    * null after construction.
    */
   public static Actor[] units;
   public static Bullet[] bullets;
   private static Thread gameThread;
   /**
    * Static and assigned in the constructor, so the midlet passed to the most recently built
    * Screen is the one all static code sees.
    */
   public static Zol midlet;
   public int screen;
   public boolean paused;
   public Image[] chrImages;
   public Image[] chipImages;
   public Image[] effectImages;
   public Image[] headImages;
   public Image[] itemImages;
   public Image logoImage2;
   public Image logoImage;
   public Image[] projectileImages;
   public static boolean canOpenUrl;
   public String appUrl;
   public static boolean keysEnabled = true;
   public static boolean flagBool;
   public static boolean cheatMode;
   public static String statusText;
   public static boolean demoMode;
   public static boolean loadFirst = true;
   public static boolean soundEnabled;
   public static boolean gameOverFlag;
   public static int drawDone;
   public static int blinkPhase2;
   public static int drawY;
   public static int menuLines;
   public static int menuTop;
   public String[] labels;
   public String[] helpText;
   public Graphics backGraphics;
   public Image backBuffer;
   public Image bgImageA;
   public Image bgImageB;
   public Image bgImageC;
   public Image bgImageD;
   public Image hudImage;
   public Image arrowImage;
   public String[] labels2;
   public int comboCode = 0;
   public boolean running = true;
   public static Random random;
   public boolean pendingFlag;
   public int pendingCommand;
   public int extraDelay;
   public short[] tileMap;
   public static int difficulty2;
   /**
    * Six two-letter codes, valid positions 0 to 5.
    */
   public static String[] languageCodes = new String[] {
      "EN", "DE", "FR", "ES", "IT", "PT"
   };

   public Screen(Zol gameMidlet) {
      // Set before setupScreen reads getWidth, so the layout and the back buffer use the
      // full-screen width.
      this.setFullScreenMode(true);
      midlet = gameMidlet;
      this.loadAssets();
      // Allocated after loadAssets returns; each assignment replaces the field's previous array,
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

      this.labels2 = this.loadStrings("menuname");
      // Five actors and five bullets are created up front, and the five-row unitStats table lines
      // up with these slots.
      units = new Actor[5];
      index = 0;

      while(index < 5) {
         units[index] = new Actor();
         index++;
      }

      bullets = new Bullet[5];
      index = 0;

      while(index < 5) {
         bullets[index] = new Bullet();
         index++;
      }

      // The new ScreenTask receives this canvas; this class keeps no reference to it.
      new ScreenTask(this);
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

      while(index < progressFlags.length) {
         progressFlags[index] = 0;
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
         ammoCounts[index] = 0;
         index++;
      }

      this.resetCounters();
      this.resetPlayers();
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
}
