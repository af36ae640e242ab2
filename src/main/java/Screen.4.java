/*
 * Sets the canvas up for a new screen id and draws that screen's first frame, with most of the
 * work going into building a stage map section. showScreen first drops image and text references,
 * and clears the whole base image array for screen 22. It then either parks the request while busy
 * or runs the setup for that id. Stage setup places the ground line and unit 0, may hand off to an
 * event screen, and otherwise reads tile bytes for one or two rows of cells. It fills the per-cell
 * arrays, draws props and spawns units. All state lives in static fields shared with the other
 * methods, and queueScreen picks the screen that follows.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screen extends Canvas implements Runnable, CodeTables, GameRenderer, GlyphTables
{
    public static byte mode;
    public static byte fadeMode;
    public static byte keyFireAlt;
    public static byte keyFire;
    public static byte keyBack;
    /**
     * loopIndex, rowIndex and stackIndex are static scratch counters reused as loop variables, so
     * the loops here depend on the methods they call leaving them unchanged.
     */
    public static int loopIndex;
    public static int rowIndex;
    public static int stackIndex;
    public static int workValue;
    /**
     * digitWidth is reused as a base index into the event tables, for example helpIndex * 5 or
     * bonusKind * 6.
     */
    public static int digitWidth;
    /**
     * textX holds the tile code just read for the current cell.
     */
    public static int textX;
    /**
     * timeSeconds and timeTensDigit are reused both as unit parameters for an event and as the
     * tile meta byte of the current cell.
     */
    public static int timeSeconds;
    public static int timeTensDigit;
    /**
     * hudX is the map row used by one-row sections, and hudY is a y value worked out per cell from
     * the tile code and row.
     */
    public static int hudX;
    public static int hudY;
    public static int workIndex;
    /**
     * screen is the id of the current screen. showScreen sets it to the request, to 800 while
     * busy, or directly to 16 to 19 when an event takes over.
     */
    public static int screen = 0;
    public static int lastScreen = 0;
    public static int stateStep = 0;
    public static int centerX;
    public static int centerY;
    public static int screenWidth;
    public static int screenHeight;
    public static int extraHeight;
    public static int blinkPhase = 0;
    public static int phase = 0;
    public static int animTick = 0;
    
    public static int[] effectTimers = new int[8];
    
    public static int stage = 0;
    public static int mapSub = 0;
    public static int baseY = 0;
    public static int stepCount = 0;
    public static int activeSlot = 0;
    
    /**
     * Per-cell tile codes, indexed column + row * 11, so two rows of 11 reach index 21 inside the
     * 23 slots.
     */
    public static int[] animFrames = new int[23];
    /**
     * Per-cell meta values above 10, with 0 for every other cell. It uses the same column + row *
     * 11 indexing as animFrames.
     */
    public static int[] itemCounts = new int[23];
    public static int columns = 0;
    public static int gridSize = 0;
    public static int gridOffset = 0;
    /**
     * anchorX[0] and anchorX[1] are the x positions unit 0 is placed beside when entering a
     * section from one side or the other.
     */
    public static int[] anchorX = new int[4];
    public static int score = 0;
    public static int[][] effectSlots = new int[5][3];
    
    public static int actionState = 0;
    public static int gameState = 0;
    public static int animTick2 = 0;
    public static int finalFlag = 0;
    public static int shake = 0;

    public static int groundY;
    public static int lowerHudY;
    public static int endingScore;
    public static int activeCount;
    public static int firstMarkRow;
    public static int altSlotIndex;
    public static int endingRank;
    /**
     * checkpoints entries are compared with units[0].tileIndex to pick the side unit 0 enters
     * from, with 11 added for the upper row.
     */
    public static int[] checkpoints = new int[3];
    public static int animFrame;
    public static int animStep;
    public static int dialogStep;
    public static int colorTheme;
    public static int helpMode;
    public static int helpIndex;
    public static int bonusKind;
    public static int animFrame3 = 0;
    public static int cleared = 0;
    public static int[] ammoCounts = new int[6];
    public static int pendingBonus = 0;
    public static int bonusTimer2 = 0;
    public static int difficulty2;
    public static int bannerValue = 0;
    
    public static Actor[] units;
    
    /**
     * Image array indexed by fixed slots such as 99, 170 and 175. Screen 22 nulls every slot
     * before System.gc.
     */
    public Image[] base;
    /**
     * drawDone is cleared on every showScreen call, so screen 1 always draws its title strips on
     * entry.
     */
    public static int drawDone;
    
    public String[] labels;
    public String[] helpText;
    public Image hudImage;
    public Image bgImageA;
    public Image bgImageB;
    public Image bgImageC;
    public Image bgImageD;
    public String[] labels2;
	
	/**
	 * Created on first use by randomBetween.
	 */
	public static Random random;
    
    /**
     * While busy is true, a requested screen is stored in pendingScreen instead of being shown.
     */
    public boolean busy;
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
        
        labels = null;
        helpText = null;
        // Only screen 22 releases the whole base image set.
        if(gm == 22)
        {
            loopIndex = 0;
            do
            {
                if(loopIndex >= base.length)
                    break;
                base[loopIndex] = null;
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
            // lastScreen is saved before screen is overwritten. The phase and animation counters
            // restart for every new screen.
            lastScreen = screen;
            screen = gm;
            phase = 0;
            animTick = 0;
            blinkPhase = 0;
            switch(gm)
            {
                // Screens 0, 24 and 99 share one logo layout and pick image index 0, 1 or 2. For
                // example, gm 24 loads "/t/lo1.png", centred by anchor 3 (HCENTER | VCENTER) on a
                // white fill.
                case 0: // '\0'
                case 24: // '\030'
                case 99: // 'c'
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
                
                case 1: // '\001'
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
					
                case 2: // '\002'
                    // labels2 is not cleared at the top of showScreen, so the menu names load once
                    // and are then kept.
                    if(labels2 == null)
                        labels2 = loadStrings("menuname");
                    
                    drawDone = 0;
                    bannerValue = 0;
                    shake = 0;
                    // Every cell code and count is cleared so no prop or item carries over from a
                    // previous map.
                    loopIndex = 0;
                    do
                    {
                        if(loopIndex >= 23)
                            break;
                        itemCounts[loopIndex] = 0;
                        animFrames[loopIndex] = 0;
                        loopIndex++;
                    } while(true);
                    stateStep = 0;
                    
                    updateMonsterUnits();
                    
                    updateProjectiles();
                    
                    drawHud2(g);

                    initUnit(1, 1, -15, groundY, 0, 1000, 1, 1, 0);
                    
                    // Worked example: with screenHeight 160 and extraHeight 0, baseY is 144, the y
                    // where unit 1 is placed after initUnit.
                    baseY = (screenHeight - 16) + extraHeight;
                    units[0].active = 0;
                    units[1].posY = baseY;
                    setUnitState(1, 1, 1);
                    break;
					
                case 3: // '\003'
                    try
                    {
                        g.setColor(0);
                        // gameState 2 marks two-row sections, which are stage 3 up to mapSub 7 and
                        // stage 2 up to mapSub 12. Every other section takes the one-row path.
                        animTick2 = 3;
                        if((stage == 3 && mapSub <= 7) || (stage == 2 && mapSub <= 12))
                        {
                            gameState = 2;
                        } else
                        {
                            gameState = 1;
                        }
                        switch(stage)
                        {
                            // For any other stage, groundY and baseY keep their previous values.
                            default:
                                break;

                            case 1: // '\001'
                            case 6: // '\006'
                            case 7: // '\007'
                                // Worked example: with screenHeight 160 and extraHeight 0, groundY
                                // is 106, or 120 when difficulty2 is 2, and baseY is then 118 or
                                // 132.
                                groundY = screenHeight - 54 + extraHeight;
                                if(difficulty2 == 2)
                                    groundY += 14;
								
                                baseY = groundY + 12;
                                break;

                            case 2: // '\002'
                                groundY = screenHeight - 54 + extraHeight;
                                if(difficulty2 == 2)
                                    groundY += 14;
									
                                // Two-row sections stand on lowerHudY, and later sections stand 6
                                // px below groundY.
                                if(mapSub <= 12)
                                    baseY = lowerHudY;
                                else
                                    baseY = groundY + 6;
                                break;

                            case 3: // '\003'
                                groundY = screenHeight - 54 + extraHeight;
                                if(difficulty2 == 2)
                                    groundY += 14;
									
                                if(mapSub <= 7)
                                    baseY = lowerHudY;
                                else
                                    baseY = groundY + 6;
                                break;

                            case 4: // '\004'
                                groundY = screenHeight - 54 + extraHeight;
                                if(difficulty2 == 2)
                                    groundY += 14;
									
                                // Stage 4 also uses lowerHudY up to mapSub 6, but gameState stays
                                // 1 there, so it still reads one tile row.
                                if(mapSub <= 6)
                                    baseY = lowerHudY;
                                else
                                    baseY = groundY + 6;
                                break;

                            case 5: // '\005'
                                // Stage 5 uses a 48 px margin, and baseY equals groundY.
                                groundY = screenHeight - 48 + extraHeight;
                                if(difficulty2 == 2)
                                    groundY += 14;
									
                                baseY = groundY;
                                break;
                        }
                        activeSlot = 0;
                        animStep = 0;
                        // paintScene draws 9 px higher. The translate is undone right away because
                        // the later tile drawing subtracts 9 itself.
                        g.translate(0, -9);
                        paintScene(g);
						
                        g.translate(0, 9);
						
                        updateMonsterUnits();

                        updateProjectiles();
						
                        // The effect state is cleared so timers from the previous section do not
                        // fire in the new one.
                        effectSlots[4][0] = 0;
                        loopIndex = 0;
                        do
                        {
                            if(loopIndex >= 8)
                                break;
                            effectTimers[loopIndex] = 0;
                            loopIndex++;
                        } while(true);
                        phase = 1;
                        // One-row maps always put unit 0 in row 0. rowOffset 11 means the upper
                        // row, which sits 60 px above baseY.
                        if(gameState == 1)
                            units[0].rowOffset = 0;
                        findMarkers();
						
                        // actionState selects how unit 0 enters. 1 and 2 pick a side from the
                        // checkpoint match, 4 enters at anchorX[1], 8 at anchorX[0], and 16 at
                        // column 6.
                        switch(actionState)
                        {
                            default:
                                break;

                            case 1: // '\001'
                                // With endingRank 1, unit 0 is dropped onto the upper row at
                                // column altSlotIndex. With gridSize 16 and altSlotIndex 3, posX
                                // is 58.
                                if(endingRank == 1)
                                {
                                    units[0].facing = randomBetween(0, 2);
                                    units[0].posX = altSlotIndex * gridSize + 10;
                                    units[0].rowOffset = 11;
                                    units[0].posY = baseY - 60;
                                    units[0].originY = units[0].posY;
                                    break;
                                } 
                                else if(units[0].tileIndex == checkpoints[2])
                                {
                                    units[0].facing = 1;
                                    units[0].posX = anchorX[0] - 1;
                                } 
                                else 
                                {
                                    units[0].facing = 0;
                                    units[0].posX = anchorX[1] + 1;
                                }
                                units[0].posY = baseY;
                                units[0].originY = units[0].posY;
                                break;

                            case 2: // '\002'
                                if(endingRank == 1)
                                {
                                    units[0].facing = randomBetween(0, 2);
                                    units[0].posX = firstMarkRow * gridSize + 10;
                                    units[0].posY = baseY;
                                    units[0].originY = units[0].posY;
                                } 
                                else if(units[0].tileIndex == checkpoints[2] + 11)
                                {
                                    units[0].facing = 1;
                                    units[0].posX = anchorX[0] - 1;
                                } 
                                else if(units[0].tileIndex == checkpoints[1] + 11)
                                {
                                    units[0].facing = randomBetween(0, 2);
                                    units[0].posX = firstMarkRow * gridSize + 8;
                                } 
                                else 
                                {
                                    units[0].facing = 0;
                                    units[0].posX = anchorX[1] + 1;
                                }
                                units[0].posY = baseY;
                                units[0].originY = units[0].posY;
                                break;

                            case 4: // '\004'
                                units[0].facing = 0;
                                units[0].posX = anchorX[1] + 1;
                                // The current row is kept: rowOffset 11 places unit 0 60 px
                                // higher.
                                if(units[0].rowOffset == 11)
                                    units[0].posY = baseY - 60;
                                else
                                    units[0].posY = baseY;
                                units[0].originY = units[0].posY;
                                break;

                            case 8: // '\b'
                                units[0].facing = 1;
                                units[0].posX = anchorX[0] - 1;
                                if(units[0].rowOffset == 11)
                                    units[0].posY = baseY - 60;
                                else
                                    units[0].posY = baseY;
                                units[0].originY = units[0].posY;
                                break;

                            case 16: // '\020'
                            {
                                units[0].facing = 1;
                                // With gridSize 16, posX is 6 * 16 + 4 = 100.
                                units[0].posX = 6 * gridSize + 4;
                                units[0].posY = baseY;
                                units[0].originY = units[0].posY;
                                break;
                            }
                        }
                    } catch(Exception exception)
                    {
                    }
                    // Unit 0 is reset and activated even if the placement above threw.
                    resetUnitState(0);
                    units[0].active = 1;
                    if(bannerValue == 0)
                    {
                        // These helpIndex values set cleared to 1, which blocks the event check
                        // that follows.
                        switch(helpIndex)
                        {
                            case 8: // '\b'
                            case 12: // '\f'
                            case 16: // '\020'
                            case 20: // '\024'
                            case 25: // '\031'
                            case 29: // '\035'
                                if(cleared == 0)
                                    cleared = 1;
                                break;
                        }
                        if(helpIndex == 3)
                            pendingBonus = 1;
                        // Each event entry spans 5 ints, and its first three must equal stage,
                        // endingScore and activeCount. For helpIndex 2 that reads indices 10, 11
                        // and 12.
                        digitWidth = helpIndex * 5;
                        if(stage == glyphOffsets[digitWidth] && endingScore == glyphOffsets[digitWidth + 1] && activeCount == glyphOffsets[digitWidth + 2] && cleared != 1)
                        {
                            // timeTensDigit defaults to 3. When helpMode is outside 1 to 7,
                            // timeSeconds keeps whatever value it last held.
                            timeTensDigit = 3;
                            switch(helpMode)
                            {
                                case 1: // '\001'
                                    timeSeconds = 1;
                                    timeTensDigit = 1;
                                    break;

                                case 2: // '\002'
                                    timeSeconds = 8;
                                    break;

                                case 3: // '\003'
                                    timeSeconds = 8;
                                    break;

                                case 4: // '\004'
                                    timeSeconds = 9;
                                    break;

                                case 5: // '\005'
                                    timeSeconds = 9;
                                    break;

                                case 6: // '\006'
                                    timeSeconds = 9;
                                    break;

                                case 7: // '\007'
                                    timeSeconds = 10;
                                    break;
                            }
                            // The event unit is placed 40 px right of centre on unit 0's row.
                            initUnit(1, 0, centerX + 40, units[0].originY, 1, 10, timeTensDigit, timeSeconds, units[0].rowOffset);
                            setUnitState(1, 0, 1);
                            units[1].posY = units[0].posY;
                            loadQueuedEvent();
                            drawDone = 0;
                            // The screen id is set directly, and the return skips all tile setup
                            // for this visit. helpMode must be at least 1 for the glyphCodes index
                            // below.
                            screen = 16;
                            resetScreenLayout();
                            phase = 0;
                            if((glyphCodes[helpMode - 1] - 1) == helpIndex)
                                queueScreen(24);
                            else
                                queueScreen(22);
                            return;
                        }
                        // Entries here span 6 ints. With bonusKind 4 the compared values are at
                        // indices 24, 25 and 26.
                        if((animFrame3 == 0 || animFrame3 == 2) && bonusKind < 5)
                        {
                            digitWidth = bonusKind * 6;
                            if(stage == glyphWidths[digitWidth] && endingScore == glyphWidths[digitWidth + 1] && activeCount == glyphWidths[digitWidth + 2])
                            {
                                if(bonusKind == 4 && animFrame3 == 2)
                                    finalFlag = 1;
                                loadPendingEvent();
                                drawDone = 0;
                                screen = 17;
                                resetScreenLayout();
                                phase = 0;
                                if(animFrame3 == 2)
                                    queueScreen(24);
                                else
                                    queueScreen(22);
                                return;
                            }
                        }
                        // pendingBonus becomes 1 when screen 18 is taken. The next qualifying
                        // entry fails this test and resets it to 0 at the line below, so the event
                        // fires every other time. Setting pendingBonus to 1 when helpIndex is 3
                        // suppresses it.
                        if(stage == 4 && endingScore == 0 && activeCount == 1 && pendingBonus == 0 && helpIndex >= 4)
                        {
                            pendingBonus = 1;
                            screen = 18;
                            drawDone = 0;
                            phase = 0;
                            return;
                        }
                        pendingBonus = 0;
                        // bonusTimer2 toggles the same way, so screen 19 is not shown on two
                        // entries in a row.
                        if(stage == 3 && endingScore == 2 && activeCount == 3 && bonusTimer2 == 0 && (bonusKind >= 3 || (bonusKind == 2 && animFrame3 == 5)))
                        {
                            bonusTimer2 = 2;
                            screen = 19;
                            phase = 0;
                            return;
                        }
                        bonusTimer2 = 0;
                    }
                    if(gameState == 2)
                    {
                        // two tile rows of 11 cells per map section
                        for(loopIndex = 0; loopIndex < columns; loopIndex++)
                        {
                            for(rowIndex = 0; rowIndex < 2; rowIndex++)
                            {
                                // Each two-row section takes 22 bytes, one 11-byte run per row.
                                // For mapSub 2, row 1 and column 4, the index is 22 + 11 + 4 = 37,
                                // which requires columns to be at most 11.
                                textX = readByte(GameRenderer.tileData[stage - 1], (mapSub - 1) * 22 + rowIndex * 11 + loopIndex);
                                switch(textX)
                                {
        
                                case 10:
                                    {
                                        // Code 10 draws the base[175] marker and records its
                                        // column as firstMarkRow for row 0 or altSlotIndex for row
                                        // 1.
                                        g.drawImage(base[175], gridOffset + loopIndex * gridSize - 32 + 20, lowerHudY - rowIndex * 60 - 42 - 9, 20);
                                    if(rowIndex == 0)
                                        firstMarkRow = loopIndex;
                                    else
                                        altSlotIndex = loopIndex;
                                    } break;
        
                                    case 40:
                                    case 41:
                                    case 42:
                                        drawFullImage(g, gridOffset + loopIndex * gridSize + 7 - 1, baseY - rowIndex * 60 - 9, base[170]);
                                        break;
        
                                    // Code 50 draws a stack of five base[99] blocks 12 px apart,
                                    // and the upper row's stack is shifted 60 px up.
                                    case 50:
                                        if(rowIndex == 0)
                                        {
                                            for(stackIndex = 0; stackIndex < 5; stackIndex++)
                                                drawOffsetImage(g, gridOffset + loopIndex * gridSize + 7, baseY - stackIndex * 12 - 9, base[99], 99);

                                        } else
                                        {
                                            for(stackIndex = 0; stackIndex < 5; stackIndex++)
                                                drawOffsetImage(g, gridOffset + loopIndex * gridSize + 7, baseY - 60 - stackIndex * 12 - 9, base[99], 99);

                                        }
                                        break;
        
                                    case 51:
                                        if(rowIndex == 0)
                                            drawOffsetImage(g, gridOffset + loopIndex * gridSize + 7, baseY + 12 - 9, base[99], 99);
                                        break;
        
                                    default:
                                        break;
                                }
                                // The cell code is stored at column + row * 11 so row 1 lands in
                                // slots 11 to 21.
                                animFrames[loopIndex + rowIndex * 11] = textX;
                                timeSeconds = readByte(GameRenderer.tileMeta[stage - 1], (mapSub - 1) * 22 + rowIndex * 11 + loopIndex);
                                // Codes 1 to 49 raise hudY 15 px. With baseY 118, a code of 20 in
                                // row 1 gives 118 - 15 - 60 = 43.
                                if(textX > 0 && textX < 50)
                                    hudY = baseY - 15 - rowIndex * 60;
                                else
                                    hudY = baseY - rowIndex * 60;
                                // Meta values above 10 become the cell's count, except 36 while
                                // bannerValue is positive.
                                if(timeSeconds > 10 && (bannerValue <= 0 || timeSeconds != 36))
                                    itemCounts[loopIndex + rowIndex * 11] = timeSeconds;
                                else
                                    itemCounts[loopIndex + rowIndex * 11] = 0;
                                // The first and last columns never spawn a unit.
                                if(loopIndex > 0 && loopIndex < columns - 1)
                                    spawnUnit(loopIndex + rowIndex * 11, rowIndex * 11);
                            }

                        }

                        loadTileFlags(endingScore, activeCount);
                    } 
                    else
                    {
                        // hudX skips past the two-row data. Stage 3's seven sections fill 7 * 22 =
                        // 154 bytes, so mapSub 8 gives hudX 15 and offset 14 * 11 = 154. Stage 2's
                        // twelve sections fill 264 bytes, so mapSub 13 gives hudX 25 and offset 24
                        // * 11 = 264.
                        if(stage == 3)
                            hudX = mapSub + 7;
                        else
                        if(stage == 2)
                            hudX = mapSub + 12;
                        else
                            hudX = mapSub;
                        for(loopIndex = 0; loopIndex < columns; loopIndex++)
                        {
                            textX = readByte(GameRenderer.tileData[stage - 1], (hudX - 1) * 11 + loopIndex);
                            switch(textX)
                            {
                                case 10:
                                    // Stage 4 draws the marker against lowerHudY, and the other
                                    // stages draw it against groundY.
                                    if(stage == 4)
                                        g.drawImage(base[175], gridOffset + loopIndex * gridSize - 32 + 20, lowerHudY - 42 - 9, 20);
                                    else
                                        g.drawImage(base[175], gridOffset + loopIndex * gridSize - 32 + 20, groundY - 42 - 9, 20);
                                    firstMarkRow = loopIndex;
                                    break;

                                case 40:
                                case 41:
                                case 42:
                                    // rareFlags[170] and extraOffsets[170] shift the base[170]
                                    // image left and up.
                                    drawFullImage(g, gridOffset + loopIndex * gridSize + 7 - 1 - rareFlags[170], baseY - extraOffsets[170] - 9, base[170]);
                                    break;

                                case 43:
                                case 44:
                                    // Codes 43 and 44 select images 173 and 174, each with its own
                                    // shift from the same two offset tables.
                                    drawFullImage(g, gridOffset + loopIndex * gridSize + 7 - rareFlags[textX + 130], baseY - extraOffsets[textX + 130] - 9, base[textX + 130]);
                                    break;

                                default:
                                    break;
                            }
                            animFrames[loopIndex] = textX;
                            timeSeconds = readByte(GameRenderer.tileMeta[stage - 1], (hudX - 1) * 11 + loopIndex);
                            if(textX > 0 && textX < 50)
                                hudY = baseY - 15;
                            else
                                hudY = baseY;
                            if(timeSeconds > 10 && (bannerValue <= 0 || timeSeconds != 36))
                                itemCounts[loopIndex] = timeSeconds;
                            else
                                itemCounts[loopIndex] = 0;
                            // rowIndex is left at 0 so any code reading it sees the single row.
                            rowIndex = 0;
                            if(loopIndex > 0 && loopIndex < columns - 1)
                            {
                                spawnUnit(loopIndex, 0);
                            }
                        }

                        loadTileFlags(endingScore, activeCount);
                    }
                    // The HUD strip is drawn top-left at screenHeight - 34.
                    g.drawImage(hudImage, 0, screenHeight - 25 - 9, 20);
                    phase = 0;
                    stepCount = 0;
                    activeSlot = 0;
                    // Setup ends by queueing screen 20 and moving stateStep to 3.
                    queueScreen(20);
                    stateStep = 3;
                    break;

                case 14: // '\016'
                {
                    // Widths 120 and 128 pick colorTheme 2 or 6. Any other width leaves colorTheme
                    // unchanged.
                    if(this.screenWidth == 120)
                        colorTheme = (byte)2;
                    else
                    if(this.screenWidth == 128)
                        colorTheme = (byte)6;
                    g.setColor(0);
                    // The screen is split into a black top half and a white bottom half.
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight / 2);
                    g.setColor(0xffffff);
                    g.fillRect(0, this.screenHeight / 2, this.screenWidth, this.screenHeight / 2);
                    g.setColor(0xffffff);
                    // Step 6 resets unit 0 and progress to new-game values, with 500 gold and a
                    // score of 300.
                    if(dialogStep == 6)
                    {
                        // start a new game
                        units[0].level = 1;
                        units[0].gold = 500;
                        units[0].experience = 0;
                        units[0].kills = 0; 
                        units[0].weaponLevel = 1;
                        helpMode = 0;
                        stage = 1;
                        score = 300;
                        helpIndex = 0;
                        bonusKind = 0;
                        animFrame3 = 0;
                        cleared = 0;
                        animFrame = 0;
                        for(loopIndex = 0; loopIndex < 6; loopIndex++)
                            ammoCounts[loopIndex] = 0;

                    }
                    // Steps 1, 3 and 4 queue screen 25, and steps 0, 2 and 5 queue screen 22. Step
                    // 6 queues nothing here.
                    switch(dialogStep)
                    {
                    case 0: // '\0'
                        queueScreen(22);
                        break;

                    case 1: // '\001'
                        queueScreen(25);
                        break;

                    case 2: // '\002'
                        queueScreen(22);
                        break;

                    case 3: // '\003'
                        queueScreen(25);
                        break;

                    case 4: // '\004'
                        queueScreen(25);
                        break;

                    case 5: // '\005'
                        queueScreen(22);
                        break;

                    case 6: // '\006'
                        break;
                    }
                    applyDialogStep(dialogStep);
                    break;
                }

                case 15: // '\017'
                    g.setColor(0xffffff);
                    for(loopIndex = 0; loopIndex < 23; loopIndex++)
                    {
                        itemCounts[loopIndex] = 0;
                        animFrames[loopIndex] = 0;
                    }

                    // helpMode advances only up to 7, and each advance refills health and clears
                    // the cleared flag.
                    if(helpMode < 7)
                    {
                        units[0].health = units[0].maxHealth; 
                        helpMode++;
                        cleared = 0;
                        // bonusKind moves on when it lags helpMode - 1 and animFrame3 has reached
                        // 5.
                        if(bonusKind < helpMode - 1 && animFrame3 == 5)
                        {
                            animFrame3 = 0;
                            bonusKind++;
                        }
                    }
                    // labels was nulled at the top of showScreen, so this always loads text. With
                    // helpMode 3 it loads "quest2".
                    if(labels == null)
                        labels = loadStrings((new StringBuffer("quest")).append(helpMode - 1).toString());
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    // A black bar 11 px high covers the bottom rows from screenHeight - 10.
                    g.fillRect(0, screenHeight - 10, screenWidth, 11);
                    drawStatusBar(g, 0, 2);
                    break;
					
                case 22: // '\026'
                    queueScreen(27);
                    animFrame = 0;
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
        
}
