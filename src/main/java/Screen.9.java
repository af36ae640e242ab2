/*
 * Draws the game's menus, help panels and number readouts on a MIDP canvas, keeps progress and
 * options in record stores, and maps device key codes to menu actions. Nearly all state is static
 * and shared: key handlers move cursorIndex, cursorAux and stateStep, and the string tables
 * (labels, labels2, helpText) are loaded from per-language resource files on first use and set to
 * null whenever they must be reread. Progress travels through stateBytes as 16-bit slots and
 * options through settingsBytes. loadAppProperties must run before any key handler, since it fills
 * the key code fields they compare against.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Screen extends Canvas implements Runnable, CodeTables, GameRenderer, GlyphTables {
    /**
     * Key code handled as cursor-up, together with keypad 2 (code 50); filled from the vendor
     * table in loadAppProperties.
     */
    public static byte mode;
    /**
     * Key code handled as cursor-left, together with keypad 4 (code 52).
     */
    public static byte keyLeft;
    /**
     * Key code handled as cursor-right, together with keypad 6 (code 54).
     */
    public static byte keyRight;
    /**
     * Key code handled as cursor-down, together with keypad 8 (code 56).
     */
    public static byte fadeMode;
    public static byte keyFireAlt;
    public static byte keyFire;
    public static byte keyBack;
    public static int index;
    public static int col;
    public static int cellIndex;
    public static int bonusIndex;
    public static int cameraX;
    public static int cameraY;
    /**
     * Set by drawNumber to the pixel width of the digits it drew and read by drawLabelPanel, which
     * puts its arrow at x + 25 only while this is 0, so a number drawn earlier changes where a
     * later panel's arrow lands.
     */
    public static int baseY2;
    /**
     * tile, hitRadius, cellSize and damage are scratch values that every drawTime call overwrites.
     */
    public static int tile;
    public static int hitRadius;
    public static int cellSize;
    public static int damage;
    public static int column;
    public static int lane;
    public static int activeSlot2;
    public static int maxCharsPerLine;
    /**
     * Screen state chosen by the menu handlers; the values set in this class are 3, 7, 8, 9 and
     * 10.
     */
    public static int stateStep = 0;
    public static int centerX;
    public static int centerY;
    public static int screenWidth;
    public static int screenHeight;
    public static int optionFlag = 0;
    /**
     * Cycles through 1 to 3 in the options menu.
     */
    public static int difficulty = 3;
    public static int extraDelay;
    public static int cycleFlag = 0;
    /**
     * Main menu row, 0 to 3; cursorAux is the options row (0 to 2) or the item slot (0 to 9),
     * depending on the screen.
     */
    public static int cursorIndex = 0;
    public static int cursorAux = 0;
    /**
     * Save buffer of 32 two-byte slots; progress uses slots 3 to 30 (bytes 6 to 61), so byte 62 is
     * never touched by slot writes.
     */
    public static byte[] stateBytes = new byte[64];
    /**
     * Holds optionFlag, difficulty and hueIndex, in that order.
     */
    public static byte[] settingsBytes = new byte[3];
    public static int stage = 0;
    public static int animFrame2 = 0;
    public static int score = 0;
    public static int actionState = 0;
    public static int bestCoins = 0;
    public static int finalFlag = 0;
    public static int endingScore;
    public static int activeCount;
    public static int endingRank;
    public static int animFrame;
    public static int dialogStep;
    public static int helpMode;
    public static int helpIndex;
    public static int bonusKind;
    public static int animFrame3 = 0;
    public static int cleared = 0;
    public static int[] ammoCounts = new int[6];
    public static CommandQueue commandQueue;
    public static Actor[] units;
    public static Zol midlet;
    /**
     * -1 means nothing is pending; flushPendingCommand and clearPending put it back to -1.
     */
    public int pendingCommand;
    public boolean pendingFlag;
    public Image[] sprites;
    public Image smallFontImage;
    public Image logoImage;
    public static boolean canOpenUrl;
    public String appUrl;
    public static boolean flagBool;
    public static boolean cheatMode;
    public static String statusText;
    /**
     * True only when the Force-Language attribute is NONE; language cycling in the options menu
     * works only while it is set.
     */
    public static boolean blinking;
    public static boolean soundEnabled;
    public static int drawX;
    public static int drawY;
    public static int menuLines;
    public String[] labels;
    public String[] helpText;
    public Graphics backGraphics;
    public Image arrowImage;
    public Image bgImageA;
    public Image bgImageB;
    public String[] labels2;
    public boolean busy;
    public static int hueIndex;
    /**
     * Indexed by hueIndex and used in both the folder and the file suffix of every string
     * resource.
     */
    public static String[] languageCodes = {"EN", "DE", "FR", "ES", "IT", "PT"};

    /**
     * Draws a white rounded speech panel holding one wrapped string, with a small arrow cut from
     * arrowImage. When helpIndex is 1 the panel hangs below y + 42 with the arrow above it;
     * otherwise it grows upward and ends at y + 10 with the arrow underneath. Each text line takes
     * 9 pixels of height.
     */
    private void drawLabelPanel(Graphics g, int x, int y, int maxChars, int labelIndex, int kind) {
        String key = null;
        if (kind == 0) {
            key = new StringBuffer().append("mqs").append(helpIndex).toString();
        } else if (kind == 1) {
            // For example, bonusKind 1 and animFrame3 3 give 1 * 2 + 3 / 2 = 3, so the key is
            // "sqs3".
            key = new StringBuffer().append("sqs").append(bonusKind * 2 + animFrame3 / 2).toString();
        } else if (kind == 2) {
            key = "etcs";
        }
        // The key is used only when nothing is cached; a cached labels array is reused whatever
        // kind is passed, so callers set labels to null to switch tables.
        if (labels == null) {
            labels = loadStrings(key);
        }
        String line;
        line = labels[labelIndex];
        int length = line.length();
        // cameraY receives the wrapped line count; a 3-line text gives a panel 3 * 9 + 8 = 35
        // pixels tall.
        cameraY = measureWrappedLines(line, maxChars, 2);
        // Labels 13 to 17 move 70 pixels down on screens narrower than 160 or exactly 212 wide,
        // but only while units[0].x is 11.
        if (labelIndex >= 13 && labelIndex <= 17 && (screenWidth < 160 || screenWidth == 212)
                && units[0].x == 11) {
            y += 70;
        }
        if (helpIndex == 1) {
            g.setColor(0xffffff);
            g.fillRoundRect(x - 8, y + 42, 94, cameraY * 9 + 8, 6, 6);
            g.setColor(0x0);
            g.drawRoundRect(x - 8, y + 42, 93, cameraY * 9 + 7, 6, 6);
            drawY = y + 38;
            if (baseY2 == 0) {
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
            // maxCharsPerLine and activeSlot2 are zeroed before and after the text draw, so each
            // panel starts and ends with both at 0.
            maxCharsPerLine = 0;
            activeSlot2 = 0;
            drawWrappedText(g, x - 5, y + 42 + 2, line, maxChars, 4, 2, 1);
        } else {
            g.setColor(0xffffff);
            g.fillRoundRect(x - 8, y - cameraY * 9 + 2, 94, cameraY * 9 + 8, 6, 6);
            g.setColor(0x0);
            g.drawRoundRect(x - 8, y - cameraY * 9 + 2, 93, cameraY * 9 + 7, 6, 6);
            drawY = y + 9;
            if (baseY2 == 0) {
                drawX = x + 25;
                g.setClip(drawX, drawY, 8, 5);
                g.drawImage(arrowImage, drawX, drawY - 73, 20);
            } else {
                drawX = x + 45;
                g.setClip(drawX, drawY, 8, 5);
                g.drawImage(arrowImage, drawX - 7, drawY - 73, 20);
            }
            maxCharsPerLine = 0;
            activeSlot2 = 0;
            drawWrappedText(g, x - 5, y - cameraY * 9 + 3, line, maxChars, 4, 2, 1);
        }
        // Restores the full-screen clip that the arrow drawing narrowed.
        g.setClip(0, 0, screenWidth, screenHeight);
        maxCharsPerLine = 0;
        activeSlot2 = 0;
    }

    /**
     * Hands the stored command and flag to commandQueue once, then marks nothing pending so a
     * second call does nothing.
     */
    private void flushPendingCommand() {
        if (pendingCommand == -1) {
            return;
        }
        commandQueue.execute(pendingCommand, pendingFlag);
        pendingCommand = -1;
    }

    private void queueCommand(int command) {
        // Only command 4, negative values and values of 19 and above get past this filter; every
        // other value returns without touching the queue.
        if (command == 0 || command == 1 || command == 2 || command == 3 || command == 5
                || command == 6 || command == 7 || command == 8 || command == 9
                || command == 10 || command == 11 || command == 12 || command == 13
                || command == 14 || command == 15 || command == 16 || command == 17
                || command == 18) {
            return;
        }
        // The queue is cleared for every accepted command, even when the conditions below leave
        // nothing pending.
        commandQueue.clear();
        // A command is kept only while soundEnabled is set and optionFlag is 1; otherwise
        // pendingCommand keeps its previous value.
        if (soundEnabled && optionFlag == 1) {
            pendingCommand = command;
            // Commands 20 to 25 carry a true flag to execute; all others carry false.
            if (command >= 20 && command <= 25) {
                pendingFlag = true;
            } else {
                pendingFlag = false;
            }
        }
    }

    private void clearPending() {
        commandQueue.clear();
        pendingCommand = -1;
        pendingFlag = false;
    }

    /**
     * Writes progress into fixed slots (3 for units[0].x through 30 for ammoCounts[5]) and stores
     * the whole 64-byte buffer; restoreState reads the same slot numbers, so both lists must
     * change together.
     */
    private void saveState() {
        saveNumGame(3, units[0].x);
        saveNumGame(4, stage);
        saveNumGame(5, animFrame2);
        saveNumGame(6, units[0].y);
        saveNumGame(7, units[0].timer);
        saveNumGame(8, units[0].mana);
        saveNumGame(9, units[0].exp);
        saveNumGame(10, units[0].gauge);
        saveNumGame(11, units[0].level);
        saveNumGame(12, ammoCounts[0]);
        saveNumGame(13, ammoCounts[1]);
        saveNumGame(14, ammoCounts[2]);
        saveNumGame(15, score);
        saveNumGame(16, bestCoins);
        saveNumGame(17, finalFlag);
        saveNumGame(18, helpMode);
        saveNumGame(19, endingScore);
        saveNumGame(20, activeCount);
        saveNumGame(21, helpIndex);
        saveNumGame(22, animFrame);
        saveNumGame(23, actionState);
        saveNumGame(24, dialogStep);
        saveNumGame(25, animFrame3);
        saveNumGame(26, bonusKind);
        saveNumGame(27, cleared);
        saveNumGame(28, ammoCounts[3]);
        saveNumGame(29, ammoCounts[4]);
        saveNumGame(30, ammoCounts[5]);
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
        settingsBytes[0] = (byte) optionFlag;
        settingsBytes[1] = (byte) difficulty;
        settingsBytes[2] = (byte) hueIndex;
        writeRecord(settingsBytes, "zolaconf");
    }

    /**
     * If the store is missing, readRecord returns a zeroed 3-byte buffer and all three options
     * become 0. Bytes keep their sign, so a saved hueIndex of -1 reads back as -1.
     */
    private void loadSettings() {
        settingsBytes = readRecord("zolaconf", 3);
        optionFlag = settingsBytes[0];
        difficulty = settingsBytes[1];
        hueIndex = settingsBytes[2];
    }

    /**
     * Loads saved progress into units[0] and the static fields, or, on first launch, seeds
     * defaults and writes both stores. units[0] must exist before this runs.
     */
    private void restoreState() {
        if (recordExists("zola")) {
            stateBytes = readRecord("zola", 64);
            units[0].x = getNumGame(3);
            stage = getNumGame(4);
            animFrame2 = getNumGame(5);
            units[0].y = getNumGame(6);
            units[0].timer = getNumGame(7);
            units[0].mana = getNumGame(8);
            // Slot 9 is written by saveState but not read here; exp always restarts at 0.
            units[0].exp = 0;
            units[0].gauge = getNumGame(10);
            units[0].level = getNumGame(11);
            ammoCounts[0] = getNumGame(12);
            ammoCounts[1] = getNumGame(13);
            ammoCounts[2] = getNumGame(14);
            score = getNumGame(15);
            bestCoins = getNumGame(16);
            finalFlag = getNumGame(17);
            helpMode = getNumGame(18);
            endingScore = getNumGame(19);
            activeCount = getNumGame(20);
            helpIndex = getNumGame(21);
            animFrame = getNumGame(22);
            actionState = getNumGame(23);
            dialogStep = getNumGame(24);
            animFrame3 = getNumGame(25);
            bonusKind = getNumGame(26);
            cleared = getNumGame(27);
            ammoCounts[3] = getNumGame(28);
            ammoCounts[4] = getNumGame(29);
            ammoCounts[5] = getNumGame(30);
        } else {
            // First-launch branch: bonusA, bonusB and bonusC are reset here but have no save
            // slots, so the load branch leaves them as they are.
            stateBytes[62] = (byte) 0x7b;
            optionFlag = 1;
            difficulty = 3;
            cycleFlag = 1;
            stage = 0;
            animFrame2 = 0;
            units[0].y = 1;
            units[0].timer = 800;
            units[0].mana = 0;
            units[0].exp = 0;
            units[0].gauge = 0;
            units[0].level = 1;
            units[0].bonusB = 0;
            units[0].bonusA = 0;
            units[0].bonusC = 0;
            score = 0;
            bestCoins = 0;
            finalFlag = 0;
            helpMode = 0;
            endingScore = 0;
            activeCount = 0;
            helpIndex = 0;
            actionState = 4;
            dialogStep = 0;
            bonusKind = 0;
            animFrame3 = 0;
            cleared = 0;
            // hueIndex -1 means no language is chosen yet; the options handlers turn it into 0
            // going right ((-1 + 1) % 6) or 4 going left ((-1 + 5) % 6).
            hueIndex = -1;
            // Writing both stores now means the next launch finds "zola" and takes the load
            // branch.
            saveState();
            saveSettings();
        }
        // Reset on both paths; it is never saved.
        endingRank = 0;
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
     * at least 100, so width drops back to 3 and the icon starts at x - 33.
     */
    private void drawScoreLabel(Graphics g, int x, int y, int value) {
        int div = 10;
        int digits = 0;
        int width = 1;
        while (width < 6) {
            if (value / div != 0) {
                if (width >= 2) {
                    drawSmallDigit(g, x - 5 - width * 5 - 4, y, value / div % 10);
                } else {
                    drawSmallDigit(g, x - 5 - width * 5, y, value / div % 10);
                }
                div *= 10;
                ++width;
            } else if (value < 100) {
                drawSmallDigit(g, x - 15 - 4, y, 0);
                if (value < 10) {
                    drawSmallDigit(g, x - 10, y, 0);
                }
                width = 2;
                break;
            } else {
                --width;
                break;
            }
        }
        drawSmallDigit(g, x - 5, y, value % 10);
        // The icon's left edge is x - (5 + width * 5 + 9) - 4, which puts it just left of the
        // leading digit.
        g.setClip(x - (5 + width * 5 + 9) - 4, y - 1, 8, 8);
        g.drawImage(arrowImage, x - (5 + width * 5 + 9) - 21 - 4, y - 1 - 73, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        // A black 3x7 strip at x - 13 with one orange pixel near its bottom forms the separator
        // between the tens digit and the higher digits.
        g.setColor(0x0);
        g.fillRect(x - 13, y, 3, 7);
        g.setColor(0xffa711);
        g.fillRect(x - 12, y + 5, 1, 1);
    }

    /**
     * Draws value left-aligned from x in 5-pixel steps and returns, also storing in baseY2, the
     * width used (5 per digit). A positive width argument appends two zeros that are not counted
     * in the result: 12 draws as 1200 and returns 10.
     */
    private int drawNumber(Graphics g, int x, int y, int value, int width) {
        if (value > 9999) {
            drawSmallDigit(g, x, y, value / 10000);
            drawSmallDigit(g, x + 5, y, value % 10000 / 1000);
            drawSmallDigit(g, x + 10, y, value % 1000 / 100);
            drawSmallDigit(g, x + 15, y, value % 100 / 10);
            drawSmallDigit(g, x + 20, y, value % 10);
            baseY2 = 25;
        } else if (value > 999) {
            drawSmallDigit(g, x, y, value / 1000);
            drawSmallDigit(g, x + 5, y, value % 1000 / 100);
            drawSmallDigit(g, x + 10, y, value % 100 / 10);
            drawSmallDigit(g, x + 15, y, value % 10);
            baseY2 = 20;
        } else if (value > 99) {
            drawSmallDigit(g, x, y, value / 100);
            drawSmallDigit(g, x + 5, y, value % 100 / 10);
            drawSmallDigit(g, x + 10, y, value % 10);
            baseY2 = 15;
        } else if (value > 9) {
            drawSmallDigit(g, x, y, value / 10);
            drawSmallDigit(g, x + 5, y, value % 10);
            baseY2 = 10;
        } else {
            drawSmallDigit(g, x, y, value);
            baseY2 = 5;
        }
        if (width > 0 && value > 0) {
            drawSmallDigit(g, x + baseY2, y, 0);
            drawSmallDigit(g, x + baseY2 + 5, y, 0);
        }
        return baseY2;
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
     * the row's value. Sound toggles, difficulty steps through 1 to 3, and the language steps
     * through six codes.
     */
    private void handleMenuKey(int keyCode) {
        if (keyCode == mode || keyCode == 50) {
            // Post-decrement wraps row 0 to 2; the down branch wraps 2 to 0 the same way.
            if (cursorAux-- == 0) {
                cursorAux = 2;
            }
            resetBattleState();
        } else if (keyCode == fadeMode || keyCode == 56) {
            if (cursorAux++ == 2) {
                cursorAux = 0;
            }
            resetBattleState();
        } else if (keyCode != keyLeft && keyCode != 52) {
            if (keyCode == keyRight || keyCode == 54) {
                switch (cursorAux) {
                case 0:
                    if (optionFlag == 0) {
                        optionFlag = 1;
                        queueCommand(6);
                    } else {
                        optionFlag = 0;
                    }
                    break;
                case 1:
                    queueCommand(6);
                    // Going right, 3 wraps to 1; going left, the other branch wraps 1 to 3.
                    if (difficulty++ == 3) {
                        difficulty = 1;
                    }
                    break;
                case 2:
                    if (blinking) {
                        hueIndex = (hueIndex + 1) % 6;
                        // The cached string tables are dropped so every later draw reloads them in
                        // the new language.
                        labels = null;
                        helpText = null;
                        labels2 = null;
                    }
                    break;
                }
            }
        } else {
            switch (cursorAux) {
            case 0:
                if (optionFlag == 0) {
                    optionFlag = 1;
                    queueCommand(6);
                } else {
                    optionFlag = 0;
                }
                break;
            case 1:
                queueCommand(6);
                if (difficulty-- == 1) {
                    difficulty = 3;
                }
                break;
            case 2:
                if (blinking) {
                    hueIndex = (hueIndex + 5) % 6;
                    labels = null;
                    helpText = null;
                    labels2 = null;
                }
                break;
            }
        }
        // Reloaded here because a language change sets labels2 to null.
        if (labels2 == null) {
            labels2 = loadStrings("menuName");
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
            text = labels2[12];
        } else if (type == 1) {
            text = labels2[16];
        } else if (type == 2) {
            text = labels2[11];
        } else if (type == 3) {
            text = labels2[51];
        } else if (type == 4) {
            text = labels2[29];
        } else if (type == 5) {
            text = labels2[30];
        } else if (type == 6) {
            text = labels2[49];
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
     * Reads a string table from a language-specific resource; for hueIndex 0 and name "menuName"
     * the path is /tx/EN/menuName_EN.efm.
     */
    private String[] loadStrings(String name) {
        String uri = new StringBuffer().append("/tx/").append(languageCodes[hueIndex]).append("/")
                .append(name).append("_".concat(languageCodes[hueIndex])).append(".efm")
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
        boolean isNew = recordExists(name);
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (!isNew) {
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
     * Moves through 10 item slots; adding 9 modulo 10 steps back one, so slot 0 goes to 9. labels
     * is dropped so the new slot's text is loaded.
     */
    private void moveItemCursor(int keyCode) {
        if (keyCode == keyLeft || keyCode == 52) {
            labels = null;
            cursorAux = (cursorAux + 9) % 10;
            resetBattleState();
        } else if (keyCode == keyRight || keyCode == 54) {
            labels = null;
            cursorAux = (cursorAux + 1) % 10;
            resetBattleState();
        }
    }

    /**
     * Main menu: up and down wrap cursorIndex through 0 to 3, and fire (either fire key or keypad
     * 5) moves to the screen for the chosen row.
     */
    private void handleMainKey(int keyCode) {
        if (keyCode == mode || keyCode == 50) {
            if (cursorIndex-- == 0) {
                cursorIndex = 3;
            }
            resetBattleState();
        } else if (keyCode == fadeMode || keyCode == 56) {
            if (cursorIndex++ == 3) {
                cursorIndex = 0;
            }
            resetBattleState();
        } else if (keyCode == keyFire || keyCode == keyFireAlt || keyCode == 53) {
            labels = null;
            cursorAux = 0;
            queueCommand(6);
            // Rows map to stateStep 3, 8, 9 and 10; row 2 starts cursorAux at 0 and row 3 at 1.
            switch (cursorIndex) {
            case 0:
                cursorIndex = 0;
                queueCommand(20);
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
     * returns to stateStep 7 and drops labels so that screen reloads its text.
     */
    private void handleConfirmKey(int keyCode) {
        if (keyCode == keyFire || keyCode == keyFireAlt) {
            queueCommand(6);
            cursorIndex = 0;
            busy = true;
            showScreen(backGraphics, 2);
        } else if (keyCode == keyBack || keyCode == -11) {
            queueCommand(6);
            stateStep = 7;
            labels = null;
        }
    }

    /**
     * Draws a grey line across the screen at y with sprite 169 twice, at centerX - 60 and centerX
     * + 15, raised by height.
     */
    private void drawDivider(Graphics graphics, int y, int height) {
        graphics.setColor(0xababab);
        graphics.drawLine(0, y, screenWidth, y);
        graphics.drawImage(sprites[169], centerX - 60, y - height, 20);
        graphics.drawImage(sprites[169], centerX + 15, y - height, 20);
    }

    /**
     * Reads MIDlet attributes into the option and key fields. Every attribute compared here must
     * be declared, since each result is dereferenced directly.
     */
    private void loadAppProperties() {
        statusText = ((MIDlet) midlet).getAppProperty("Force-Language");
        if (statusText.equals("NONE")) {
            blinking = true;
        }
        if (((MIDlet) midlet).getAppProperty("Default-Cheat").equals("ON")) {
            cheatMode = true;
        }
        if (((MIDlet) midlet).getAppProperty("Default-Sound").equals("ON")) {
            soundEnabled = true;
        }
        // Default-Speed "1" gives extraDelay 30, "0" gives 0, and any other value gives -30.
        if (((MIDlet) midlet).getAppProperty("Default-Speed").equals("1")) {
            extraDelay = 30;
        } else if (((MIDlet) midlet).getAppProperty("Default-Speed").equals("0")) {
            extraDelay = 0;
        } else {
            extraDelay = -30;
        }
        if (((MIDlet) midlet).getAppProperty("More_Game").equals("ON")) {
            canOpenUrl = true;
        } else {
            canOpenUrl = false;
        }
        appUrl = ((MIDlet) midlet).getAppProperty("Download-URL");
        if (((MIDlet) midlet).getAppProperty("Logo-Support").equals("SFC")) {
            flagBool = false;
        } else {
            flagBool = true;
        }
        // Each vendor profile is a row of seven entries, so known vendors start at 7, 14, 21, 28
        // or 35 and any other value uses row 0.
        int profileOffset = 0;
        if (((MIDlet) midlet).getAppProperty("Default-Vendor-Key").equals("MOTO1")) {
            profileOffset = 7;
        } else if (((MIDlet) midlet).getAppProperty("Default-Vendor-Key").equals("MOTO2")) {
            profileOffset = 14;
        } else if (((MIDlet) midlet).getAppProperty("Default-Vendor-Key").equals("SIEMENS")) {
            profileOffset = 21;
        } else if (((MIDlet) midlet).getAppProperty("Default-Vendor-Key").equals("SAGEM")) {
            profileOffset = 28;
        } else if (((MIDlet) midlet).getAppProperty("Default-Vendor-Key").equals("LGT")) {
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
        mode = (byte) vendors[profileOffset + 3];
        fadeMode = (byte) vendors[profileOffset + 4];
        keyLeft = (byte) vendors[profileOffset + 5];
        keyRight = (byte) vendors[profileOffset + 6];
    }

    /**
     * Draws the two soft-key labels and a box, then the first gamestr3 string centered vertically
     * on the screen.
     */
    private void drawTitleScreen(Graphics g) {
        drawMenuLabel(g, 0, 4);
        drawMenuLabel(g, 2, 5);
        drawBox(g, 60, 20, 0);
        if (labels == null) {
            labels = loadStrings("gamestr3");
        }
        menuLines = measureWrappedLines(labels[0], 100, 2);
        // The text block is raised by half its height plus 3: 3 lines give 27 >> 1 = 13, so it
        // starts at centerY - 16.
        drawWrappedText(g, centerX - 50, centerY - (menuLines * 9 >> 1) - 3, labels[0], 100, 4, 2,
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
}
