/*
 * Draws the in-game panels, pickup markers, an animated NPC sequence and wrapped text on a Canvas,
 * and runs the frame loop that drives them. run() repeatedly calls updateScene, repaints the whole
 * screen and then sleeps for a delay that depends on difficulty. Nearly all state is held in
 * public static fields shared by the drawing and logic methods, including the loop counters
 * loopIndex and scanIndex, which many methods reuse. A method that overwrites one of these
 * counters must therefore never be called from inside a loop that is still using it. Most artwork
 * comes from sheet images, and each piece is drawn by clipping to a small rectangle and offsetting
 * the whole sheet so that only the wanted region shows.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screen extends Canvas implements Runnable, CodeTables, GameRenderer, GlyphTables {
    public static byte mode;
    public static byte subMode;
    public static byte stateFlag;
    /**
     * Shared loop counter used by drawPanel, loadTileFlags, checkCleared, drawSpriteRow,
     * drawWrappedText and others. drawActorFrame also reads it as the unit index.
     */
    public static int loopIndex;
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
    public static int maxCharsPerLine;
    public static int lineEnd;
    public static int centerX;
    public static int centerY;
    public static int screenWidth;
    public static int screenHeight;
    public static int layoutOffsetX;
    public static int extraHeight;
    public static int blinkPhase = 0, menuRow = 0, animTick = 0, difficulty = 3;
    public static int extraDelay;
    public static int activeSlot2;
    public static int columnSpacing;
    public static int stage = 0, animFrame2 = 0, animTick2 = 0, columns = 0, gridSize = 0, gridOffset = 0;
    /**
     * Index 0 is the right edge (screenWidth - 8) and index 1 the left edge (8), both set by
     * setupLayout; pickups and NPC turn points are measured from them.
     */
    public static int[] anchorX = new int[4];
    public static int score = 0;
    /**
     * Four 0/1 flags filled by loadTileFlags from the low bits of a tile byte, then read by
     * drawPickups to decide which markers appear.
     */
    public static int[] itemCounts2 = new int[4];
    public static int actionState = 0;
    public static int gameState = 0;
    public static int groundY;
    public static int lowerHudY;
    public static int lowerY;
    public static int endingScore, activeCount, firstMarkRow, altSlotIndex, tileBits;
    /**
     * Set by setupLayout to 3, 6, 9 on normal screens, or to 2, 4, 6 on narrow or tall 240-wide
     * screens.
     */
    public static int[] checkpoints = new int[3];
    public static int animFrame;
    public static int animStep;
    public static int bodyX;
    public static int bodyY;
    public static int headX;
    public static int headY;
    public static int armX;
    public static int armY;
    public static int legX;
    public static int barLeft;
    public static int barRight;
    public static int hpRowY;
    public static int energyRowY;
    public static int shieldRowY;
    public static int effectX;
    public static int effectY;
    public static int effectW;
    public static int barBaseY;
    public static int eventIndex;
    public static int helpIndex;
    public static int animFrame3 = 0, cleared = 0, bonusKind, npcBase = 0;
    public static int menuMode;
    public static int[] ammoCounts = new int[6];
    public static int difficulty2;
    public static int bannerValue = 0;
    /**
     * Unit 0 is the one tested against lowerY, and units 1 to 4 are checked for activity, so the
     * array needs at least five entries.
     */
    public static Actor[] units;
    public Image[] sprites;
    public static int blinkPhase2;
    public static int x;
    public static int y;
    public static int extraLines;
    public String[] labels;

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

            drawSoftKeys(graphics, 2, 1);
        } else {
            // Other modes show a picture window, an orange box holding two wrapped labels, a
            // blinking cursor and six ammo counts.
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
            extraLines = drawWrappedText(graphics, centerX, centerY + 1, labels[36 + animTick],
                    80, 1, 2, 1) - 1;
            drawWrappedText(graphics, centerX, (centerY + 1 + 10) + extraLines * 9, labels[43 + animTick],
                    80, 1, 2, 1);
            graphics.translate(2, 0);
            // Incremented every frame, so the cursor colour alternates between white and cyan on
            // each frame.
            blinkPhase2++;

            if (blinkPhase2 % 2 == 0)
                graphics.setColor(0xFF, 0xFF, 0xFF);
            else
                graphics.setColor(0, 0xFF, 0xFF);

            // The cursor uses the same position entries (36+ for x, 42+ for y) as the six counts
            // drawn below. animTick therefore picks which count is outlined.
            graphics.drawRect(
                    (centerX + CodeTables.thresholdValues[36 + animTick])
                            - 3,
                    centerY
                            + CodeTables.thresholdValues[42 + animTick],
                    18,
                    15);

            for (loopIndex = 0; loopIndex < 6; loopIndex++)
                drawAmmoCount(
                        graphics,
                        (centerX + CodeTables.thresholdValues[36 + loopIndex]) - 2
                                - 3,
                        centerY
                                + CodeTables.thresholdValues[42 + loopIndex]
                                + 1, ammoCounts[loopIndex]);

            drawSoftKeys(graphics, 0, 0);
            drawSoftKeys(graphics, 2, 1);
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
            drawTextLine(graphics, centerX - 39, centerY - 40, labels[27], 4, 1);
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
            // animFrame2 is a 1-based slot number, so slot animFrame2 - 1 gets an 8x9 filled
            // marker, inset by 1 pixel inside its 10x11 cell.
            tempX = readByte(GameRenderer.slotPositions[stageIndex * 2],
                    animFrame2 - 1);
            tempY = readByte(GameRenderer.slotPositions[stageIndex * 2 + 1],
                    animFrame2 - 1);
            drawColorRect(graphics, centerX - 43 + tempX + 1, centerY - 38 + tempY + 1, 8,
                    9, 96, 174, 174);
        }
    }

    /**
     * Derives grid size, margins, HUD rows and body-part offsets from the screen size; it must run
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

        // Example: with screenHeight 208 and extraHeight 0, groundY is 154, lowerHudY is 167 and
        // lowerY is 107.
        groundY = screenHeight - 54 + extraHeight;
        lowerHudY = screenHeight - 41 + extraHeight;
        lowerY = (screenHeight - 41 - 60) + extraHeight;
        gridOffset = 0;
        anchorX[1] = 8;
        anchorX[0] = screenWidth - 8;
        anchorX[3] = screenHeight + 15;

        // difficulty2 is forced to 0, so tableOffset is 0 and the first 17-entry record of
        // offsetTable is used. Entries 4 and 5 of that record are not read.
        difficulty2 = 0;
        tableOffset = difficulty2 * 17;
        bodyX = CodeTables.offsetTable[tableOffset + 0];
        bodyY = CodeTables.offsetTable[tableOffset + 1];
        headX = CodeTables.offsetTable[tableOffset + 2];
        headY = CodeTables.offsetTable[tableOffset + 3];
        armX = CodeTables.offsetTable[tableOffset + 6];
        armY = CodeTables.offsetTable[tableOffset + 7];
        legX = CodeTables.offsetTable[tableOffset + 8];
        barLeft = CodeTables.offsetTable[tableOffset + 9];
        barRight = CodeTables.offsetTable[tableOffset + 10];
        hpRowY = CodeTables.offsetTable[tableOffset + 11];
        energyRowY = CodeTables.offsetTable[tableOffset + 12];
        shieldRowY = CodeTables.offsetTable[tableOffset + 13];
        effectX = CodeTables.offsetTable[tableOffset + 14];
        effectY = CodeTables.offsetTable[tableOffset + 15];
        effectW = CodeTables.offsetTable[tableOffset + 16];

        // A 212-wide screen takes the lower bar position, like screens narrower than 160; for
        // example, a height of 208 gives barBaseY 183 instead of 172.
        if (screenWidth >= 160 && screenWidth != 212)
            barBaseY = screenHeight - 36;
        else
            barBaseY = screenHeight - 25;
    }

    public Image bgImageD;
    public Image arrowImage;

    /**
     * Draws exit markers for the open sides of the current tile, and in some stage and frame cases
     * for the tile rows above and below as well.
     */
    private void drawPickups(Graphics graphics) {
        // Loaded on first use only; if loading fails the field stays null and loading is tried
        // again on the next call.
        if (bgImageD == null)
            try {
                bgImageD = Image.createImage("/t/t06.png");
            } catch (Exception _ex) {
            }

        if (gameState == 1) {
            // Passing mode 1 for the left-edge marker draws the same sheet piece mirrored, using
            // the column-by-column copy in drawRepeatedImageCentered.
            if (itemCounts2[0] != 0)
                drawRepeatedImageCentered(graphics, anchorX[0] - 12, centerY - 5, bgImageD, 0, 16, 10, 0, 0);
            if (itemCounts2[1] != 0)
                drawRepeatedImageCentered(graphics, anchorX[1] + 12, centerY - 5, bgImageD, 1, 16, 10, 0, 0);
            if (itemCounts2[2] != 0 || itemCounts2[3] != 0)
                drawRepeatedImageCentered(graphics, 4 + firstMarkRow * gridSize, groundY - 55, bgImageD, 0, 10, 16, 16, 0);
            if (animFrame == 1 && animStep != 0)
                drawRepeatedImageCentered(graphics, 4 + 6 * gridSize, groundY - 55, bgImageD, 0, 10, 16, 16, 0);
        } else if ((stage == 3 && animFrame2 == 4) || (stage == 2 && (animFrame2 == 1 || animFrame2 == 7))) {
            // Unit 0 below lowerY means the lower half shows the current row (activeCount) and the
            // upper half the row before it. Otherwise the upper half shows the current row and the
            // lower half the next one.
            if (units[0].baseY > lowerY) {
                // Each loadTileFlags call overwrites itemCounts2, so the markers must be drawn
                // between the calls. The checks after the last call read the lower row's flags.
                loadTileFlags(endingScore, activeCount - 1);
                if (itemCounts2[0] != 0) drawRepeatedImageCentered(graphics, anchorX[0] - 12, lowerY - 30, bgImageD, 0, 16, 10, 0, 0);
                if (itemCounts2[1] != 0) drawRepeatedImageCentered(graphics, anchorX[1] + 12, lowerY - 30, bgImageD, 1, 16, 10, 0, 0);
                loadTileFlags(endingScore, activeCount);
                if (itemCounts2[0] != 0) drawRepeatedImageCentered(graphics, anchorX[0] - 12, lowerHudY - 30, bgImageD, 0, 16, 10, 0, 0);
                if (itemCounts2[1] != 0) drawRepeatedImageCentered(graphics, anchorX[1] + 12, lowerHudY - 30, bgImageD, 1, 16, 10, 0, 0);
                if (animStep != 0)
                    drawRepeatedImageCentered(graphics, 4 + 6 * gridSize, lowerHudY - 55, bgImageD, 0, 10, 16, 16, 0);
            } else {
                loadTileFlags(endingScore, activeCount);
                if (itemCounts2[0] != 0) drawRepeatedImageCentered(graphics, anchorX[0] - 12, lowerY - 30, bgImageD, 0, 16, 10, 0, 0);
                if (itemCounts2[1] != 0) drawRepeatedImageCentered(graphics, anchorX[1] + 12, lowerY - 30, bgImageD, 1, 16, 10, 0, 0);
                loadTileFlags(endingScore, activeCount + 1);
                if (itemCounts2[0] != 0) drawRepeatedImageCentered(graphics, anchorX[0] - 12, lowerHudY - 30, bgImageD, 0, 16, 10, 0, 0);
                if (itemCounts2[1] != 0) drawRepeatedImageCentered(graphics, anchorX[1] + 12, lowerHudY - 30, bgImageD, 1, 16, 10, 0, 0);
                if (animStep != 0)
                    drawRepeatedImageCentered(graphics, 4 + 6 * gridSize, lowerHudY - 55, bgImageD, 0, 10, 16, 16, 0);
            }
            if (itemCounts2[3] != 0)
                drawRepeatedImageCentered(graphics, 14 + firstMarkRow * gridSize, lowerHudY - 55, bgImageD, 1, 10, 16, 16, 0);
        } else if (units[0].baseY > lowerY) {
            if (itemCounts2[0] != 0) drawRepeatedImageCentered(graphics, anchorX[0] - 12, lowerHudY - 30, bgImageD, 0, 16, 10, 0, 0);
            if (itemCounts2[1] != 0) drawRepeatedImageCentered(graphics, anchorX[1] + 12, lowerHudY - 30, bgImageD, 1, 16, 10, 0, 0);
            if (itemCounts2[3] != 0)
                drawRepeatedImageCentered(graphics, 11 + firstMarkRow * gridSize, lowerHudY - 55, bgImageD, 1, 10, 16, 16, 0);
        } else {
            if (itemCounts2[0] != 0) drawRepeatedImageCentered(graphics, anchorX[0] - 12, lowerY - 30, bgImageD, 0, 16, 10, 0, 0);
            if (itemCounts2[1] != 0) drawRepeatedImageCentered(graphics, anchorX[1] + 12, lowerY - 30, bgImageD, 1, 16, 10, 0, 0);
            if (itemCounts2[2] != 0)
                drawRepeatedImageCentered(graphics, 11 + altSlotIndex * gridSize, lowerY - 55, bgImageD, 1, 10, 16, 16, 0);
        }
    }

    /**
     * Reads the tile byte at column base of the given row. Rows are smallPairs[stage-1][0] bytes
     * wide, so with a width of 10, base 3 and row 2 read byte 23. The four flags are cleared
     * first, so bits that are not set leave 0.
     */
    private void loadTileFlags(int base, int row) {
        for (loopIndex = 0; loopIndex < 4; loopIndex++)
            itemCounts2[loopIndex] = 0;

        tileBits = readByte(GameRenderer.tileFlagTables[stage - 1],
                base + row * CodeTables.smallPairs[stage - 1][0]);
        tableOffset = tileBits & 15;

        // the low four bits mark the open directions of the tile
        if ((tableOffset & 8) != 0)
            itemCounts2[1] = 1;

        if ((tableOffset & 4) != 0)
            itemCounts2[0] = 1;

        if ((tableOffset & 2) != 0)
            itemCounts2[2] = 1;

        if ((tableOffset & 1) != 0)
            itemCounts2[3] = 1;
    }

    /**
     * Loads event number eventIndex from 5-int records in glyphCodes: stage, column, row, an
     * unread field, then bonusKind. The slot number is then looked up in that stage's animation
     * table at the same column and row.
     */
    private void loadQueuedEvent() {
        tableOffset = eventIndex * 5;
        stage = GlyphTables.glyphCodes[tableOffset];
        endingScore = GlyphTables.glyphCodes[tableOffset + 1];
        activeCount = GlyphTables.glyphCodes[tableOffset + 2];
        bonusKind = GlyphTables.glyphCodes[tableOffset + 4];
        animFrame2 = readByte(GameRenderer.animTables[stage - 1],
                endingScore + activeCount * CodeTables.smallPairs[stage - 1][0]);
        // Both event loaders end by setting actionState to 4.
        actionState = 4;
    }

    /**
     * Same as loadQueuedEvent, but with 6-int records from glyphWidths, where fields 3 and 4 are
     * not read.
     */
    private void loadPendingEvent() {
        tableOffset = helpIndex * 6;
        stage = GlyphTables.glyphWidths[tableOffset];
        endingScore = GlyphTables.glyphWidths[tableOffset + 1];
        activeCount = GlyphTables.glyphWidths[tableOffset + 2];
        bonusKind = GlyphTables.glyphWidths[tableOffset + 5];

        // Integer division makes this true when animFrame3 is 2 or 3, and in that case bonusKind 8
        // is replaced by 0.
        if (bonusKind == 8 && animFrame3 / 2 == 1)
            bonusKind = 0;

        animFrame2 = readByte(GameRenderer.animTables[stage - 1],
                endingScore + activeCount * CodeTables.smallPairs[stage - 1][0]);
        actionState = 4;
    }

    /**
     * Sets animTick2 to 1 once the current area counts as cleared. Because of the early return, it
     * is evaluated again only while animTick2 is 0 or below.
     */
    private static void checkCleared() {
        if (animTick2 > 0)
            return;

        // The gameState test guards only the stage 3 case; the stage 2 case applies in any
        // gameState. In these split cases only the half of the screen that holds unit 0 has to be
        // empty of other active units.
        if ((gameState == 2 && stage == 3 && animFrame2 != 4) || (stage == 2 && animFrame2 != 1 && animFrame2 != 7)) {
            animTick2 = 1;
            if (units[0].y > lowerY) {
                // not cleared while another active unit is below lowerY as well
                for (loopIndex = 1; loopIndex < 5; loopIndex++)
                    if (units[loopIndex].active > 0 && units[loopIndex].y > lowerY) {
                        animTick2 = 0;
                        break;
                    }
            } else if (units[0].y <= lowerY) {
                // not cleared while another active unit is above lowerY as well
                for (loopIndex = 1; loopIndex < 5; loopIndex++)
                    if (units[loopIndex].active > 0 && units[loopIndex].y <= lowerY) {
                        animTick2 = 0;
                        break;
                    }
            }
        } else if (units[1].active + units[2].active + units[3].active + units[4].active == 0)
            animTick2 = 1;

        // Moves cleared from 1 to 2 on the frame the clear is detected; any other value of cleared
        // is left unchanged.
        if (animTick2 == 1 && cleared == 1)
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
                    setActorAction(1, 0, 0);
                    menuRow = 1;
                    blinkPhase = 0;
                    // npcBase picks which image set phases 1 to 23 use; blinkPhase adds 0 or 1 to
                    // it to choose the frame.
                    npcBase = randomBetween(0, 2) * 14;
                }
            } else if (menuRow < 25) {
                if (menuRow == 24) {
                    units[1].active = 1;
                    setActorAction(1, 2, 0);
                } else {
                    // While an image stands in for the unit, active is 0, so the unit is excluded
                    // from checkCleared and from anything else that tests active.
                    units[1].active = 0;
                    graphics.drawImage(loadImage("/jola/npc[" + (npcBase + blinkPhase) + "].png"),
                            units[1].x, units[1].y - 9, Graphics.BOTTOM
                                    | Graphics.HCENTER);
                    System.gc();
                }
                animTick++;
                // animTick is shared, so the frame flips every fourth call of this method, counted
                // from whatever value animTick already holds.
                if (animTick % 4 == 0) {
                    if (blinkPhase == 0)
                        blinkPhase = 1;
                    else
                        blinkPhase = 0;
                }
                menuRow++;
            } else if (menuRow == 25) {
                // getActorAttack returns the unit's direction field. While it is 0 the unit turns
                // and walks once past anchorX[0] - 2, and after that it waits to cross back past
                // centerX.
                if (getActorAttack(1) == 0) {
                    if (units[1].x > anchorX[0] - 2) {
                        setUnitFacing(1, 1);
                        setActorAction(1, 1, 0);
                    }
                } else if (units[1].x < centerX) {
                    setActorAction(1, 0, 0);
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
                        setActorAction(1, 2, 0);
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
                        setActorAction(1, 1, 0);
                        // Back near the left edge the unit is turned, set walking and the whole
                        // sequence restarts from phase 0.
                        menuRow = 0;
                    }
                }
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Draws nothing when bannerValue is 0 or negative.
     */
    private void drawBanner(Graphics graphics) {
        if (bannerValue <= 0)
            return;

        drawNumber(graphics, centerX - 18, 2, bannerValue);
    }

    public boolean running = true;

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
                // With the default difficulty of 3 the delay is 50 + extraDelay milliseconds; each
                // step lower adds 30, so difficulty 1 gives 110 + extraDelay.
                Thread.sleep(50 + extraDelay + (3 - difficulty) * 30);
            } catch (InterruptedException _ex) {
            }
        }
    }

    private static int getTableValue(int table, int position) {
        return CodeTables.modeTable[table][position];
    }

    private static int getActorHealth(int unit) {
        return units[unit].health;
    }

    /**
     * Returns the direction field, which callers pass as the mirror mode for drawing.
     */
    private static int getActorAttack(int unit) {
        return units[unit].direction;
    }

    private static int getActorDefense(int unit) {
        return units[unit].defense;
    }

    private static int getActorSpeed(int unit) {
        return units[unit].speed;
    }

    /**
     * Repeats one sprite across the row, enough copies to reach the right edge. Example:
     * screenWidth 176, x 0, no offset and step 16 give 176/16 + 1 = 12 copies. Each copy is
     * shifted left by layoutOffsetX and the sprite's own offsets.
     */
    private void drawSpriteRow(Graphics graphics, int x, int y, int step, int spriteIndex) {
        for (loopIndex = 0; loopIndex < ((screenWidth - x) + layoutOffsetX) / step + 1; loopIndex++)
            drawFullImage(graphics, (x + step * loopIndex) - layoutOffsetX - CodeTables.rareFlags[spriteIndex], y - CodeTables.extraOffsets[spriteIndex], sprites[spriteIndex]);
    }

    public Image frameImages[];

    /**
     * Uses the shared loopIndex as the unit index, so the caller must set it to the unit first. It
     * draws only when activeSlot2 equals stateA or stateB, mirrored according to the unit's
     * direction.
     */
    private void drawActorFrame(Graphics graphics, int stateA, int stateB, int slotOffset, int lift, int imageIndex) {
        if (activeSlot2 == stateA || activeSlot2 == stateB)
            drawRepeatedImage(graphics, units[loopIndex].x + slotOffset * columnSpacing,
                    units[loopIndex].y - lift, frameImages[imageIndex], getActorAttack(loopIndex),
                    frameImages[imageIndex].getWidth(), frameImages[imageIndex].getHeight(), 0, 0);
    }

    /**
     * Clamps hp to the range 0 to maxHp. Example: hp 90, maxHp 100, amount 25 gives 100.
     */
    private static void adjustActorHealth(int unit, int amount) {
        units[unit].hp += amount;

        if (units[unit].hp > units[unit].maxHp)
            units[unit].hp = units[unit].maxHp;

        if (units[unit].hp < 0)
            units[unit].hp = 0;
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
     * Clamps exp to the range 0 to 1000.
     */
    private static void adjustActorExp(int unit, int amount) {
        units[unit].exp += amount;

        if (units[unit].exp > 1000)
            units[unit].exp = 1000;

        if (units[unit].exp < 0)
            units[unit].exp = 0;
    }

    /**
     * Only the lower bound of 0 is enforced; the gauge has no upper limit here.
     */
    private static void adjustActorGauge(int unit, int amount) {
        units[unit].gauge += amount;

        if (units[unit].gauge < 0)
            units[unit].gauge = 0;
    }

    private static void addScore(int amount) {
        score += amount;
    }

    private void resetBattleState() {
        queueCommand(4);
    }

    private static int getCwValue(int i1, int i2) {
        return CodeTables.thresholdValues[i1 + i2];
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
     * count pixels wide that ends at x + offsetX. Afterwards the clip is always reset to the full
     * screen.
     */
    private static void drawRepeatedImage(Graphics graphics, int x, int y, Image image, int mode, int count, int clipHeight, int offsetX, int offsetY) {
        if (mode != 0) {
            int startX = (x - count) + offsetX;
            int startY = y - offsetY;

            // mirrored: copy one pixel column at a time in reverse order
            for (int i = 0; i < count; i++) {
                graphics.setClip(startX + i, startY, 1,
                        clipHeight);
                // For column i the image lands at startX - count + 2i + 1, so the visible source
                // column is count - 1 - i; column 0 shows the image's rightmost pixel.
                graphics.drawImage(image, ((startX - count) + i * 2) + 1,
                        startY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            graphics.drawImage(image, x - offsetX, y - offsetY,
                    Graphics.TOP | Graphics.LEFT);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Mode 0 clips to a count by clipHeight window at x and shows the image shifted by the
     * offsets. Mode 1 draws the same window mirrored and ending at x, with one pixel less offset
     * when count is even. For example, count 16 puts the first column at x - 17.
     */
    private static void drawRepeatedImageCentered(Graphics graphics, int x, int y, Image image, int mode, int count, int clipHeight, int offsetX, int offsetY) {
        int startX = x - mode * count;
        if (mode != 0) {
            if (count % 2 == 0)
                startX--;

            // mirrored: copy one pixel column at a time in reverse order
            for (int i = 0; i < count; i++) {
                graphics.setClip(startX + i, y, 1, clipHeight);
                // The visible source column for column i is count - 1 - i + offsetX, so offsetX
                // picks which part of the sheet is mirrored.
                graphics.drawImage(image, ((startX - count) + i * 2) + 1 - offsetX,
                        y - offsetY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            graphics.setClip(startX, y, count, clipHeight);
            graphics.drawImage(image, startX - offsetX, y - offsetY,
                    Graphics.TOP | Graphics.LEFT);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawOffsetImage(Graphics graphics, int x, int y, Image image, int spriteIndex) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(image, x - CodeTables.rareFlags[spriteIndex],
                y - CodeTables.extraOffsets[spriteIndex], Graphics.TOP
                        | Graphics.LEFT);
    }

    private void drawSpriteFrame(Graphics graphics, int x, int y, Image image, int mode, int spriteIndex) {
        drawRepeatedImageCentered(graphics, x - CodeTables.rareFlags[spriteIndex],
                y - CodeTables.extraOffsets[spriteIndex], image, mode,
                image.getWidth(), image.getHeight(), 0, 0);
    }

    /**
     * Label 5 is redirected to label 65 and indented 3 pixels less; the text sits 2 pixels right
     * of the indent and 1 pixel above y.
     */
    private void drawLabelWithIcon(Graphics graphics, int x, int y, int labelIndex) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(sprites[76], x, y, Graphics.TOP | Graphics.LEFT);
        int indent = 7;

        if (labelIndex == 5) {
            labelIndex = 65;
            indent -= 3;
        }

        drawTextLine(graphics, (x + indent) - 2, (y + 2) - 3, labels[labelIndex],
                4, 2);
    }

    /**
     * The extra argument is not used. The clip is reset to the full screen after drawing so
     * callers start from a known clip.
     */
    private static void drawTextLine(Graphics graphics, int x, int y, String text, int color, int extra) {
        FontRenderer.drawString(graphics, x, y, text, color);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Wraps text to a budget of width / (glyphWidth + 1) characters per line; for example, width
     * 80 and glyph width 4 give 16. Lines are drawn baseline + 2 + lineGap pixels apart, and the
     * return value is the number of lines drawn. It overwrites the shared tempX, lineStart,
     * lineEnd, loopIndex and scanIndex, so it must not be called inside a loop that uses them.
     */
    private static int drawWrappedText(Graphics graphics, int x, int y, String text, int width, int color, int extra, int lineGap) {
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
            // or reaching the end over budget, ends the line at the last remembered break;
            // reaching the end within budget takes the rest of the text.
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
                    text.substring(lineStart, lineEnd), color, extra);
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
        int lastFlag = 0;
        int lines = 0;
        while (start <= length) {
            if (text.charAt(start) == ' ') {
                start++;
                if (start >= length)
                    break;
            }
            lineEnd = start + 1;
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

}
