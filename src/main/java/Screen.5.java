/*
 * Renders one frame of a staged scene onto a Graphics context. Two static counters drive it: stage
 * picks the scene and animFrame2 picks the frame within that scene. Each paint first derives the
 * vertical anchor baseY2 from the screen height, extraHeight and difficulty2. Most stages then
 * clear to white, lay a shared backdrop, and add frame-specific pieces through drawSpriteRow,
 * drawOffsetImage, drawLabelWithIcon, drawTextLine and drawDecor. Most x positions are a constant
 * minus layoutOffsetX, and some are scaled from checkpoints by gridSize, so those fields must be
 * set before painting. All layout state, including the loop counter index, lives in static fields
 * shared by every instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas; this part draws the scene for each stage and animation frame.
public final class Screen extends Canvas implements Runnable, CodeTables, GameRenderer, GlyphTables {
    public static byte fadeMode;
    public static byte keyFireAlt;
    /**
     * Static loop counter reused by every for loop in paintScene. After a paint it holds the final
     * bound of the last loop that ran, for example 4 after a four-pass loop, and any other reader
     * of this field sees that value.
     */
    public static int index;
    public static int col;
    /**
     * Recomputed at the start of every paintScene call, so a value written between paints lasts
     * only until the next paint. Stage 6 shifts it again after the common computation.
     */
    public static int baseY2;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Subtracted from most x positions given to drawOffsetImage, so raising it moves those pieces
     * left. In stages 2, 4 and 6 it is also passed as the x itself for a drawSpriteRow call ending
     * in 76. Stage 5 and stage 7 use absolute x values and ignore it.
     */
    public static int layoutOffsetX;
    /**
     * Adds one for one to baseY2 in every stage. In stage 6 it is counted three times in total.
     */
    public static int extraHeight;
    /**
     * Selects the top-level branch of paintScene. Only values 1 through 7 draw anything, so at the
     * initial 0 the Graphics is left untouched, not even cleared.
     */
    public static int stage = 0;
    /**
     * Frame number within the current stage. A value with no matching case draws only that stage's
     * backdrop. It also decides between the two-band and single-band layouts in stages 2 to 4, and
     * the tiling phase in stage 5.
     */
    public static int animFrame2 = 0;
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
    public static int lowerHudY;
    /**
     * Baseline of the other band in the split layouts of stages 2 and 3, drawn the same way as the
     * lowerHudY band.
     */
    public static int lowerY;
    /**
     * Three column numbers, read at indexes 0 to 2 and multiplied by gridSize to get pixel x
     * values. With checkpoints[0] = 3 and gridSize = 20, a label placed at checkpoints[0] *
     * gridSize - 7 lands at x = 53.
     */
    public static int[] checkpoints = new int[3];
    /**
     * Only the value 2 matters here: it moves baseY2 down by 14 pixels. Any other value leaves
     * baseY2 unchanged.
     */
    public static int difficulty2;
    /**
     * Indexed directly with numbers up to 170 in paintScene, so it needs at least 171 entries. A
     * short array or a null entry throws, and the catch then ends the frame at that call.
     */
    public Image[] sprites;
    /**
     * Holds an image only while stage 2 frame 28 draws. That branch sets it back to null right
     * after use.
     */
    public Image bgImageD;
    /**
     * Entries 61 and 65 are read here as text for drawTextLine.
     */
    public String[] labels2;

    // Draws the scene for the current stage and animation frame.
    private void paintScene(Graphics graphics) {
        // The whole body, including the baseY2 update, sits inside the try. An exception from any
        // helper skips every later draw in this frame. Whatever was drawn before it stays on
        // screen, and baseY2 keeps its new value.
        try {
            // Example: screenHeight 320 and extraHeight 0 give 320 + 0 - 202 = 118. Each extra
            // pixel of extraHeight moves every baseY2-relative piece down by one pixel.
            baseY2 = screenHeight + extraHeight - 202;
            // Continuing the example, difficulty2 == 2 turns 118 into 132. This is the only place
            // difficulty2 is read.
            if (difficulty2 == 2) {
                baseY2 += 14;
            }

            // Stages other than 1 to 7 match no case, so nothing is drawn and the previous screen
            // content remains.
            switch (stage) {
                case 1:
                    // Stage 1 backdrop: a white clear, the row ending in 146 at the top, two rows
                    // at groundY - 4 and groundY, then drawDecor. These are drawn before the frame
                    // switch so that frame pieces paint over them.
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawSpriteRow(graphics, 0, 0, 8, 146);
                    drawSpriteRow(graphics, 0, groundY - 4, 24, 33);
                    drawSpriteRow(graphics, 0, groundY, 24, 39);
                    drawDecor(graphics);

                    // Frames 1, 2, 3, 4, 6, 7 and 9 add pieces. Frames 5, 8 and any other value
                    // show only the backdrop. The order of the cases has no effect because every
                    // case ends in break.
                    switch (animFrame2) {
                        case 1:
                            // Each stage 1 frame draws the row ending in 38 at baseY2 + 109,
                            // shifting only its x: 143 here, then 0, 70, 120, -20, 147 and 128 in
                            // the other frames.
                            drawSpriteRow(graphics, 143, baseY2 + 109, 240, 38);
                            break;
                        case 2:
                            drawSpriteRow(graphics, 0, baseY2 + 109, 240, 38);
                            drawSpriteRow(graphics, 30, groundY, 240, 50);
                            break;
                        case 3:
                            drawSpriteRow(graphics, 70, baseY2 + 109, 240, 38);
                            break;
                        case 4:
                            drawSpriteRow(graphics, 120, baseY2 + 109, 240, 38);
                            drawSpriteRow(graphics, 25, groundY, 240, 63);
                            // This image comes from loadSprite(64) on every paint of this frame,
                            // while the surrounding calls take theirs from the sprites array. Its
                            // x is 95 minus layoutOffsetX.
                            drawOffsetImage(graphics, 95 - layoutOffsetX, groundY, loadSprite(64), 64);
                            break;
                        case 6:
                            drawSpriteRow(graphics, -20, baseY2 + 109, 240, 38);
                            // baseY2 + 92 + 3 is baseY2 + 95, kept as two terms. With baseY2 = 118
                            // the piece sits at y = 213.
                            drawSpriteRow(graphics, 68, baseY2 + 92 + 3, 240, 47);
                            drawSpriteRow(graphics, 98, baseY2 + 119, 240, 48);
                            break;
                        case 9:
                            drawSpriteRow(graphics, 147, baseY2 + 109, 240, 38);
                            drawSpriteRow(graphics, 120, baseY2 + 66, 240, 61);
                            drawSpriteRow(graphics, 120, baseY2 + 53, 240, 75);
                            drawSpriteRow(graphics, 0, baseY2 + 84, 12, 74);
                            // Each of sprites[70] and sprites[71] is drawn twice: first by
                            // drawOffsetImage, then by drawSpriteFrame with argument 1 at an x one
                            // pixel greater, at the same y.
                            drawOffsetImage(graphics, 82 - layoutOffsetX, baseY2 + 74, sprites[70], 70);
                            drawSpriteFrame(graphics, 83 - layoutOffsetX, baseY2 + 74, sprites[70], 1, 70);
                            drawOffsetImage(graphics, 83 - layoutOffsetX, groundY, sprites[71], 71);
                            drawSpriteFrame(graphics, 84 - layoutOffsetX, groundY, sprites[71], 1, 71);
                            drawSpriteRow(graphics, 60, baseY2 + 106, 320, 72);
                            drawSpriteRow(graphics, 24, groundY, 120, 73);
                            break;
                        case 7:
                            drawSpriteRow(graphics, 128, baseY2 + 109, 240, 38);
                            // Frame 7 is listed after frame 9. It still matches only when
                            // animFrame2 is 7.
                            drawOffsetImage(graphics, 47 - layoutOffsetX, groundY, loadSprite(59), 59);
                            break;
                    }
                    break;

                case 2:
                    // Stage 2 has a split layout and a single-band layout. Frames 1 to 12 draw two
                    // bands, one at lowerHudY and one at lowerY, each made of the row ending in 86
                    // one pixel below its baseline and the row ending in 19 on it. From frame 13
                    // on, one band is drawn at groundY - 3, and the label argument changes from 10
                    // at baseY2 + 48 to 11 at baseY2 + 53.
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // The boundary is inclusive. Frame 12 still gets the two-band backdrop, frame
                    // 13 the single band, so the frame cases from 13 onward place their pieces on
                    // groundY and baseY2 instead of the two band baselines.
                    if (animFrame2 <= 12) {
                        drawLabel(graphics, baseY2 + 48, 10);
                        drawSpriteRow(graphics, 0, lowerHudY + 1, 24, 86);
                        drawSpriteRow(graphics, 0, lowerHudY, 15, 19);
                        drawSpriteRow(graphics, 0, lowerY + 1, 24, 86);
                        drawSpriteRow(graphics, 0, lowerY, 15, 19);
                    } else {
                        drawLabel(graphics, baseY2 + 53, 11);
                        drawSpriteRow(graphics, 0, groundY - 3, 24, 167);
                        drawSpriteRow(graphics, 0, groundY - 3, 15, 4);
                    }

                    // Cases 1 to 12 place pieces relative to lowerY and lowerHudY. Cases 13 to 29
                    // use groundY and baseY2, matching the backdrop chosen above.
                    switch (animFrame2) {
                        case 1:
                            drawSpriteRow(graphics, 145, lowerY - 38, 240, 111);
                            // drawLabelWithIcon takes x, y and a number. Here x is the constant 0,
                            // while later frames compute x from checkpoints.
                            drawLabelWithIcon(graphics, 0, lowerHudY - 54, 5);
                            drawSpriteRow(graphics, 145, lowerHudY, 240, 91);
                            break;
                        case 2:
                            // Example: with checkpoints[0] = 3 and gridSize = 20, the label is at
                            // x = 53, y = lowerY - 53. The sprites[144] image below it is at x =
                            // 94, y = lowerHudY - 42. Neither subtracts layoutOffsetX.
                            drawLabelWithIcon(graphics, checkpoints[0] * gridSize - 7, lowerY - 53, 58);
                            drawOffsetImage(graphics, checkpoints[0] * gridSize + 34, lowerHudY - 42, sprites[144], 144);
                            // The four sprites[27] copies sit 23 pixels apart. 76 + index * 23 + 5
                            // gives x = 81, 104, 127 and 150 before layoutOffsetX is subtracted.
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX + 5, lowerY - 50, sprites[27], 27);
                            }
                            break;
                        case 3:
                            // This row starts further left than the 76-based one: x = 5, 28, 51
                            // and 74 minus layoutOffsetX. Frames alternate between the two rows.
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX, lowerY - 50, sprites[27], 27);
                            }
                            drawOffsetImage(graphics, 118 - layoutOffsetX, lowerY - 20, loadSprite(81), 81);
                            drawSpriteRow(graphics, 90, lowerHudY, 240, 88);
                            break;
                        case 4:
                            drawOffsetImage(graphics, 75 - layoutOffsetX, lowerY, loadSprite(62), 62);
                            drawSpriteRow(graphics, 110, lowerY - 28, 240, 111);
                            drawSpriteRow(graphics, 20, lowerHudY, 130, 7);
                            break;
                        case 5:
                            drawLabelWithIcon(graphics, checkpoints[0] * gridSize - 7, lowerY - 53, 59);
                            // Unlike frame 2, which uses checkpoints[0] + 34, frame 5 places
                            // sprites[144] from the third checkpoint with a -33 offset. The label
                            // still uses checkpoints[0].
                            drawOffsetImage(graphics, checkpoints[2] * gridSize - 33, lowerHudY - 42, sprites[144], 144);
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX + 5, lowerY - 50, sprites[27], 27);
                            }
                            break;
                        case 6:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX, lowerY - 50, sprites[27], 27);
                            }
                            drawOffsetImage(graphics, 75 - layoutOffsetX, lowerHudY, loadSprite(62), 62);
                            drawSpriteRow(graphics, 10, lowerHudY, 240, 100);
                            drawSpriteRow(graphics, 23, lowerHudY, 240, 90);
                            drawSpriteRow(graphics, 120, lowerHudY, 240, 91);
                            break;
                        case 7:
                            drawSpriteRow(graphics, 100, lowerY, 25, 7);
                            drawSpriteRow(graphics, 30, lowerHudY, 240, 91);
                            break;
                        case 8:
                            // Frame 8 draws the same right-hand row of four on both bands, 50
                            // pixels above each baseline. It then draws a label on each band at
                            // the first checkpoint, with numbers 62 and 60.
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX + 5, lowerY - 50, sprites[27], 27);
                            }
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX + 5, lowerHudY - 50, sprites[27], 27);
                            }
                            drawLabelWithIcon(graphics, checkpoints[0] * gridSize - 7, lowerY - 53, 62);
                            drawLabelWithIcon(graphics, checkpoints[0] * gridSize - 7, lowerHudY - 53, 60);
                            break;
                        case 9:
                            // The extra -25 moves the left row further left: x = -20, 3, 26 and 49
                            // minus layoutOffsetX. The first copy starts off-screen even when
                            // layoutOffsetX is 0.
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX - 25, lowerY - 50, sprites[27], 27);
                            }
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX - 25, lowerHudY - 50, sprites[27], 27);
                            }
                            drawLabelWithIcon(graphics, checkpoints[2] * gridSize - 7, lowerY - 53, 62);
                            drawLabelWithIcon(graphics, checkpoints[2] * gridSize - 7, lowerHudY - 53, 60);
                            drawSpriteRow(graphics, 25, lowerHudY, 240, 88);
                            break;
                        case 10:
                            drawOffsetImage(graphics, 75 - layoutOffsetX, lowerHudY, loadSprite(62), 62);
                            drawSpriteRow(graphics, 20, lowerHudY, 240, 91);
                            break;
                        case 11:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX + 5, lowerHudY - 50, sprites[27], 27);
                            }
                            drawOffsetImage(graphics, checkpoints[1] * gridSize - 33, lowerY - 42, sprites[107], 107);
                            // The image and the text are placed separately. The image is at
                            // checkpoints[0] * gridSize - 7, y = lowerHudY - 53. The text starts
                            // at +7 - 9, 2 pixels right of the image x and 1 pixel above it: with
                            // a checkpoint x of 60 the image is at 53 and the text at 58.
                            drawOffsetImage(graphics, checkpoints[0] * gridSize - 7, lowerHudY - 53, sprites[76], 76);
                            drawTextLine(graphics, checkpoints[0] * gridSize + 7 - 9, lowerHudY - 53 + 3 - 4, labels2[61], 4, 2);
                            drawSpriteRow(graphics, 140, lowerY, 320, 88);
                            break;
                        case 12:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX - 25, lowerHudY - 50, sprites[27], 27);
                            }
                            drawLabelWithIcon(graphics, checkpoints[2] * gridSize - 7, lowerHudY - 53, 61);
                            break;
                        case 13:
                            // baseY2 + 63 + 10 is baseY2 + 73. Frames 13 to 16 place the pieces
                            // ending in 27 on that line, with their other pieces on groundY.
                            drawSpriteRow(graphics, 68, baseY2 + 63 + 10, 50, 27);
                            drawSpriteRow(graphics, 58, groundY, 30, 32);
                            drawSpriteRow(graphics, 65, groundY, 30, 31);
                            drawOffsetImage(graphics, 5 - layoutOffsetX, groundY, loadSprite(79), 79);
                            drawSpriteRow(graphics, 30, baseY2 + 65, 320, 11);
                            break;
                        case 14:
                            drawSpriteRow(graphics, 11, baseY2 + 63 + 10, 240, 27);
                            drawSpriteRow(graphics, 110, baseY2 + 63 + 10, 50, 27);
                            // The pieces ending in 32 and 31 always come in pairs 7 pixels apart:
                            // 0/7, 30/37 and 118/125 here, and 58/65 in frame 13.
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
                            // layoutOffsetX, all at baseY2 + 73.
                            for (index = 0; index < 3; index++) {
                                drawOffsetImage(graphics, 12 + index * 50 - layoutOffsetX, baseY2 + 63 + 10, sprites[27], 27);
                            }
                            drawSpriteRow(graphics, 0, groundY, 30, 32);
                            drawSpriteRow(graphics, 7, groundY, 30, 31);
                            break;
                        case 16:
                            drawSpriteRow(graphics, 5, baseY2 + 63 + 10, 176, 27);
                            drawSpriteRow(graphics, 55, baseY2 + 63 + 10, 176, 27);
                            for (index = 0; index < 4; index++) {
                                // The loop builds the same 32/31 pairs as frame 14, at 0/7, 30/37,
                                // 60/67 and 90/97, each shifted by layoutOffsetX.
                                drawOffsetImage(graphics, index * 30 - layoutOffsetX, groundY, sprites[32], 32);
                                drawOffsetImage(graphics, 7 + index * 30 - layoutOffsetX, groundY, sprites[31], 31);
                            }
                            break;
                        case 17:
                            for (index = 0; index < 4; index++) {
                                // groundY - 12 - 60 is groundY - 72, with copies at x = 76, 99,
                                // 122 and 145 minus layoutOffsetX. Frames 17 to 26 alternate. Odd
                                // frames use this right-hand row plus a 102/103 pair at 61/75.
                                // Even frames use the 5-based row plus pairs at 0/14 and 39/53.
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX, groundY - 12 - 60, sprites[27], 27);
                            }
                            drawSpriteRow(graphics, 61, groundY, 39, 102);
                            drawSpriteRow(graphics, 75, groundY, 39, 103);
                            // baseY2 + 73 and groundY are independent, so this piece moves with
                            // extraHeight through baseY2, while the pieces at groundY move with
                            // groundY.
                            drawOffsetImage(graphics, 11 - layoutOffsetX, baseY2 + 73, loadSprite(106), 106);
                            drawSpriteRow(graphics, 13, groundY - 38, 240, 111);
                            drawSpriteRow(graphics, 25, groundY, 320, 88);
                            break;
                        case 18:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX, groundY - 12 - 60, sprites[27], 27);
                            }
                            drawSpriteRow(graphics, 0, groundY, 240, 102);
                            drawSpriteRow(graphics, 14, groundY, 240, 103);
                            drawSpriteRow(graphics, 39, groundY, 240, 102);
                            drawSpriteRow(graphics, 53, groundY, 240, 103);
                            // Frames 18, 20 and 26 add the loadSprite(77) image at x = 146 minus
                            // layoutOffsetX. Frames 22 and 24 draw the same left-hand set without
                            // it.
                            drawOffsetImage(graphics, 146 - layoutOffsetX, groundY, loadSprite(77), 77);
                            break;
                        case 19:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX, groundY - 12 - 60, sprites[27], 27);
                            }
                            // The row ending in 11 at baseY2 + 65 moves between the odd frames: x
                            // = 50 in frame 19, 30 in 21, 50 in 23 and 25. Frame 26 draws it at
                            // 120.
                            drawSpriteRow(graphics, 50, baseY2 + 65, 240, 11);
                            drawSpriteRow(graphics, 61, groundY, 39, 102);
                            drawSpriteRow(graphics, 75, groundY, 39, 103);
                            drawSpriteRow(graphics, 11, groundY, 320, 88);
                            break;
                        case 20:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX, groundY - 12 - 60, sprites[27], 27);
                            }
                            drawSpriteRow(graphics, 0, groundY, 240, 102);
                            drawSpriteRow(graphics, 14, groundY, 240, 103);
                            drawSpriteRow(graphics, 39, groundY, 240, 102);
                            drawSpriteRow(graphics, 53, groundY, 240, 103);
                            drawOffsetImage(graphics, 146 - layoutOffsetX, groundY, loadSprite(77), 77);
                            break;
                        case 21:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX, groundY - 12 - 60, sprites[27], 27);
                            }
                            drawSpriteRow(graphics, 30, baseY2 + 65, 240, 11);
                            drawSpriteRow(graphics, 61, groundY, 39, 102);
                            drawSpriteRow(graphics, 75, groundY, 39, 103);
                            break;
                        case 22:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX, groundY - 12 - 60, sprites[27], 27);
                            }
                            drawSpriteRow(graphics, 0, groundY, 240, 102);
                            drawSpriteRow(graphics, 14, groundY, 240, 103);
                            drawSpriteRow(graphics, 39, groundY, 240, 102);
                            drawSpriteRow(graphics, 53, groundY, 240, 103);
                            break;
                        case 23:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX, groundY - 12 - 60, sprites[27], 27);
                            }
                            drawSpriteRow(graphics, 61, groundY, 39, 102);
                            drawSpriteRow(graphics, 75, groundY, 39, 103);
                            drawSpriteRow(graphics, 50, baseY2 + 65, 240, 11);
                            break;
                        case 24:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX, groundY - 12 - 60, sprites[27], 27);
                            }
                            drawSpriteRow(graphics, 0, groundY, 240, 102);
                            drawSpriteRow(graphics, 14, groundY, 240, 103);
                            drawSpriteRow(graphics, 39, groundY, 240, 102);
                            drawSpriteRow(graphics, 53, groundY, 240, 103);
                            break;
                        case 25:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX, groundY - 12 - 60, sprites[27], 27);
                            }
                            drawSpriteRow(graphics, 61, groundY, 39, 102);
                            drawSpriteRow(graphics, 75, groundY, 39, 103);
                            drawSpriteRow(graphics, 50, baseY2 + 65, 240, 11);
                            break;
                        case 26:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX, groundY - 12 - 60, sprites[27], 27);
                            }
                            drawSpriteRow(graphics, 0, groundY, 240, 102);
                            drawSpriteRow(graphics, 14, groundY, 240, 103);
                            drawSpriteRow(graphics, 39, groundY, 240, 102);
                            drawSpriteRow(graphics, 53, groundY, 240, 103);
                            drawSpriteRow(graphics, 120, baseY2 + 65, 240, 11);
                            drawOffsetImage(graphics, 146 - layoutOffsetX, groundY, loadSprite(77), 77);
                            break;
                        case 27:
                            drawSpriteRow(graphics, 20, groundY, 240, 100);
                            // Frame 27 stacks two layers 21 pixels apart: rows ending in 103 at
                            // groundY, and rows ending in 103 and 102 at groundY - 21.
                            drawSpriteRow(graphics, 40, groundY, 136, 103);
                            drawSpriteRow(graphics, 60, groundY, 136, 103);
                            drawSpriteRow(graphics, 80, groundY, 136, 103);
                            drawSpriteRow(graphics, 40, groundY - 21, 320, 103);
                            drawSpriteRow(graphics, 60, groundY - 21, 136, 102);
                            drawSpriteRow(graphics, 115, groundY - 21, 320, 102);
                            drawSpriteRow(graphics, 132, groundY - 21, 320, 102);
                            drawOffsetImage(graphics, 110 - layoutOffsetX, groundY, loadSprite(18), 18);
                            drawSpriteRow(graphics, 160, groundY, 240, 90);
                            drawSpriteRow(graphics, 165, groundY - 38, 240, 111);
                            break;
                        case 28:
                            drawOffsetImage(graphics, checkpoints[1] * gridSize - 7, groundY - 53, sprites[76], 76);
                            // Same placement rule as frame 11, but from the second checkpoint and
                            // with +4 - 9. The text starts 5 pixels right of the image x and 1
                            // pixel above it, reading labels2[65] instead of labels2[61].
                            drawTextLine(graphics, checkpoints[1] * gridSize + 4 - 9, groundY - 53 + 3 - 4, labels2[65], 4, 2);
                            drawSpriteRow(graphics, 10, groundY, 240, 100);
                            drawSpriteRow(graphics, 20, groundY, 240, 100);
                            drawSpriteRow(graphics, 33, groundY, 240, 90);
                            // The image from loadSprite(18) is kept in bgImageD so the three draws
                            // share one call. They stack 19 pixels apart at groundY, groundY - 19
                            // and groundY - 38. The field is cleared after the loop, so outside
                            // this frame it is null unless a draw in the loop throws first.
                            bgImageD = loadSprite(18);
                            for (index = 0; index < 3; index++) {
                                drawOffsetImage(graphics, 126 - layoutOffsetX, groundY - 19 * index, bgImageD, 18);
                            }
                            bgImageD = null;
                            break;
                        case 29:
                            drawSpriteRow(graphics, 75, baseY2 + 65, 240, 11);
                            drawSpriteRow(graphics, 6, groundY, 320, 102);
                            drawSpriteRow(graphics, 28, groundY, 320, 102);
                            // Frame 29 repeats the two-layer build of frame 27, with the upper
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
                    // Stage 3 mirrors stage 2 with a different boundary. Frames 1 to 7 draw the
                    // two bands, using the row ending in 87 where stage 2 uses 19. From frame 8 on
                    // it draws a single band, using 98 where stage 2 uses 167.
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (animFrame2 <= 7) {
                        drawLabel(graphics, baseY2 + 48, 10);
                        drawSpriteRow(graphics, 0, lowerHudY + 1, 24, 86);
                        drawSpriteRow(graphics, 0, lowerHudY, 15, 87);
                        drawSpriteRow(graphics, 0, lowerY + 1, 24, 86);
                        drawSpriteRow(graphics, 0, lowerY, 15, 87);
                    } else {
                        drawLabel(graphics, baseY2 + 53, 11);
                        drawSpriteRow(graphics, 0, groundY - 3, 24, 98);
                        drawSpriteRow(graphics, 0, groundY - 3, 15, 4);
                    }

                    // Frames 1 to 7 place pieces on lowerY and lowerHudY, and frames 8 to 18 on
                    // groundY and baseY2, matching the boundary above. Frames 13, 15 and 18 draw
                    // the same pieces as stage 2 frames 17, 18 and 20.
                    switch (animFrame2) {
                        case 1:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX + 5, lowerY - 50, sprites[27], 27);
                            }
                            drawLabelWithIcon(graphics, checkpoints[0] * gridSize - 7, lowerY - 53, 56);
                            drawOffsetImage(graphics, checkpoints[1] * gridSize - 33, lowerHudY - 42, sprites[3], 3);
                            break;
                        case 2:
                            for (index = 0; index < 3; index++) {
                                // Two rows of three copies: x = 0, 23, 46 and x = 107, 130, 153,
                                // all minus layoutOffsetX. The row ending in 94 is then drawn at x
                                // = 84, 60 pixels above lowerY.
                                drawOffsetImage(graphics, 0 + index * 23 - layoutOffsetX, lowerY - 50, sprites[27], 27);
                                drawOffsetImage(graphics, 107 + index * 23 - layoutOffsetX, lowerY - 50, sprites[27], 27);
                            }
                            drawSpriteRow(graphics, 84, lowerY - 60, 240, 94);
                            drawSpriteRow(graphics, 140, lowerY, 240, 88);
                            drawOffsetImage(graphics, 75 - layoutOffsetX, lowerHudY, loadSprite(62), 62);
                            drawSpriteRow(graphics, 10, lowerHudY, 240, 100);
                            drawSpriteRow(graphics, 23, lowerHudY, 240, 90);
                            drawSpriteRow(graphics, 120, lowerHudY, 240, 91);
                            break;
                        case 3:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX - 25, lowerY - 50, sprites[27], 27);
                            }
                            drawLabelWithIcon(graphics, checkpoints[2] * gridSize - 7, lowerY - 53, 56);
                            // The second checkpoint drives sprites[147] here. Frame 1 uses
                            // sprites[3] at the same spot, and frames 5 and 7 use sprites[149]
                            // from the first and third checkpoints.
                            drawOffsetImage(graphics, checkpoints[1] * gridSize - 33, lowerHudY - 42, sprites[147], 147);
                            drawSpriteRow(graphics, 40, lowerHudY, 240, 88);
                            break;
                        case 4:
                            drawSpriteRow(graphics, 142, lowerY, 240, 91);
                            drawLabelWithIcon(graphics, checkpoints[1] * gridSize - 7, lowerHudY - 53, 5);
                            break;
                        case 5:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX + 5, lowerY - 50, sprites[27], 27);
                            }
                            drawLabelWithIcon(graphics, checkpoints[0] * gridSize - 7, lowerY - 53, 57);
                            drawOffsetImage(graphics, checkpoints[0] * gridSize + 34, lowerHudY - 42, sprites[149], 149);
                            break;
                        case 6:
                            for (index = 0; index < 3; index++) {
                                drawOffsetImage(graphics, index * 23 - layoutOffsetX, lowerY - 50, sprites[27], 27);
                                drawOffsetImage(graphics, 107 + index * 23 - layoutOffsetX, lowerY - 50, sprites[27], 27);
                            }
                            drawSpriteRow(graphics, 30, lowerHudY, 176, 7);
                            break;
                        case 7:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX - 25, lowerY - 50, sprites[27], 27);
                            }
                            drawLabelWithIcon(graphics, checkpoints[2] * gridSize - 7, lowerY - 53, 57);
                            drawOffsetImage(graphics, checkpoints[2] * gridSize - 33, lowerHudY - 42, sprites[149], 149);
                            drawSpriteRow(graphics, 30, lowerHudY, 240, 91);
                            drawSpriteRow(graphics, 80, lowerHudY, 240, 88);
                            break;
                        case 8:
                            drawOffsetImage(graphics, 10 - layoutOffsetX, groundY, loadSprite(110), 110);
                            drawOffsetImage(graphics, 90 - layoutOffsetX, groundY, loadSprite(10), 10);
                            drawSpriteRow(graphics, 60, baseY2 + 65, 320, 11);
                            break;
                        case 9:
                            drawOffsetImage(graphics, 10 - layoutOffsetX, baseY2 + 63 + 10, sprites[27], 27);
                            // baseY2 + 63 without the extra 10 puts this image 10 pixels above the
                            // sprites[27] copy drawn just before it, whose y is baseY2 + 73.
                            drawOffsetImage(graphics, 119 - layoutOffsetX, baseY2 + 63, loadSprite(21), 21);
                            drawSpriteRow(graphics, 3, groundY, 176, 15);
                            drawSpriteRow(graphics, 110, groundY, 176, 15);
                            break;
                        case 10:
                            // baseY2 + 70 + 10 is baseY2 + 80, seven pixels lower than the baseY2
                            // + 73 used in frame 9.
                            drawOffsetImage(graphics, 26 - layoutOffsetX, baseY2 + 70 + 10, sprites[27], 27);
                            drawSpriteRow(graphics, 2, groundY, 140, 2);
                            drawSpriteRow(graphics, 59, groundY, 140, 2);
                            drawSpriteRow(graphics, 45, groundY, 140, 5);
                            drawSpriteRow(graphics, 128, groundY, 140, 7);
                            break;
                        case 11:
                            drawSpriteRow(graphics, 2, groundY, 140, 2);
                            drawSpriteRow(graphics, 45, groundY, 140, 5);
                            drawSpriteRow(graphics, 105, groundY, 240, 88);
                            drawOffsetImage(graphics, 118 - layoutOffsetX, groundY, loadSprite(79), 79);
                            drawSpriteRow(graphics, 55, baseY2 + 65, 240, 11);
                            break;
                        case 12:
                            drawOffsetImage(graphics, 26 - layoutOffsetX, baseY2 + 70 + 10, sprites[27], 27);
                            drawSpriteRow(graphics, 2, groundY, 176, 2);
                            drawSpriteRow(graphics, 59, groundY, 176, 2);
                            drawSpriteRow(graphics, 45, groundY, 140, 5);
                            drawSpriteRow(graphics, 135, groundY, 140, 101);
                            break;
                        case 13:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX, groundY - 12 - 60, sprites[27], 27);
                            }
                            drawOffsetImage(graphics, 11 - layoutOffsetX, baseY2 + 73, loadSprite(106), 106);
                            drawSpriteRow(graphics, 13, groundY - 38, 240, 111);
                            drawSpriteRow(graphics, 61, groundY, 39, 102);
                            drawSpriteRow(graphics, 75, groundY, 39, 103);
                            drawSpriteRow(graphics, 25, groundY, 320, 88);
                            break;
                        case 14:
                            for (index = 0; index < 3; index++) {
                                drawOffsetImage(graphics, index * 23 - layoutOffsetX, groundY - 12 - 60, sprites[27], 27);
                                drawOffsetImage(graphics, 107 + index * 23 - layoutOffsetX, groundY - 12 - 60, sprites[27], 27);
                            }
                            // baseY2 + 58 is used only in frames 14 and 17 of this stage. Frame 17
                            // adds the row ending in 111 at groundY - 42 over the same layout.
                            drawSpriteRow(graphics, 78, baseY2 + 58, 176, 11);
                            drawSpriteRow(graphics, 0, groundY, 39, 102);
                            drawSpriteRow(graphics, 14, groundY, 39, 103);
                            break;
                        case 15:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX, groundY - 12 - 60, sprites[27], 27);
                            }
                            drawSpriteRow(graphics, 0, groundY, 240, 102);
                            drawSpriteRow(graphics, 14, groundY, 240, 103);
                            drawSpriteRow(graphics, 39, groundY, 240, 102);
                            drawSpriteRow(graphics, 53, groundY, 240, 103);
                            drawOffsetImage(graphics, 146 - layoutOffsetX, groundY, loadSprite(77), 77);
                            break;
                        case 16:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 76 + index * 23 - layoutOffsetX, groundY - 12 - 60, sprites[27], 27);
                            }
                            drawSpriteRow(graphics, 100, groundY, 39, 102);
                            drawSpriteRow(graphics, 114, groundY, 39, 103);
                            // groundY - 35 raises this image above the ground line. The same
                            // sprite number is drawn at lowerY - 20 in stage 2 frame 3.
                            drawOffsetImage(graphics, 11 - layoutOffsetX, groundY - 35, loadSprite(81), 81);
                            drawSpriteRow(graphics, 46, groundY, 320, 88);
                            break;
                        case 17:
                            for (index = 0; index < 3; index++) {
                                drawOffsetImage(graphics, index * 23 - layoutOffsetX, groundY - 12 - 60, sprites[27], 27);
                                drawOffsetImage(graphics, 107 + index * 23 - layoutOffsetX, groundY - 12 - 60, sprites[27], 27);
                            }
                            drawSpriteRow(graphics, 78, baseY2 + 58, 176, 11);
                            drawSpriteRow(graphics, 87, groundY - 42, 240, 111);
                            drawSpriteRow(graphics, 0, groundY, 39, 102);
                            drawSpriteRow(graphics, 14, groundY, 39, 103);
                            break;
                        case 18:
                            for (index = 0; index < 4; index++) {
                                drawOffsetImage(graphics, 5 + index * 23 - layoutOffsetX, groundY - 12 - 60, sprites[27], 27);
                            }
                            drawSpriteRow(graphics, 0, groundY, 240, 102);
                            drawSpriteRow(graphics, 14, groundY, 240, 103);
                            drawSpriteRow(graphics, 39, groundY, 240, 102);
                            drawSpriteRow(graphics, 53, groundY, 240, 103);
                            drawOffsetImage(graphics, 146 - layoutOffsetX, groundY, loadSprite(77), 77);
                            break;
                    }
                    break;

                case 4:
                    // Stage 4 always draws label 11 at baseY2 + 53, whatever the frame. Frames 1
                    // to 3 use the row ending in 19 on lowerHudY, frames 4 to 6 the one ending in
                    // 87, and both add the row ending in 86 one pixel lower. From frame 7 on it
                    // draws the single band at groundY - 3. Only the lowerHudY band is drawn,
                    // never lowerY.
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawLabel(graphics, baseY2 + 53, 11);
                    if (animFrame2 <= 6) {
                        if (animFrame2 <= 3) {
                            drawSpriteRow(graphics, 0, lowerHudY, 15, 19);
                        } else {
                            drawSpriteRow(graphics, 0, lowerHudY, 15, 87);
                        }
                        drawSpriteRow(graphics, 0, lowerHudY + 1, 24, 86);
                    } else {
                        drawSpriteRow(graphics, 0, groundY - 3, 24, 167);
                        drawSpriteRow(graphics, 0, groundY - 3, 15, 4);
                    }

                    switch (animFrame2) {
                        case 1:
                            drawOffsetImage(graphics, checkpoints[1] * gridSize - 33, lowerHudY - 42, sprites[160], 160);
                            // layoutOffsetX itself is the x of this row, and its y is lowerHudY -
                            // 56. The text that follows uses a fixed x of 2 and y = lowerHudY -
                            // 57, so its position does not depend on layoutOffsetX.
                            drawSpriteRow(graphics, layoutOffsetX, lowerHudY - 54 - 2, 320, 76);
                            drawTextLine(graphics, 2, lowerHudY - 54 + 3 - 6, labels2[65], 4, 2);
                            break;
                        case 2:
                            // baseY2 + 120 is the lowest baseY2-relative y in this stage. With
                            // baseY2 = 118 that is 238.
                            drawOffsetImage(graphics, 65 - layoutOffsetX, baseY2 + 120, loadSprite(81), 81);
                            break;
                        case 4:
                            drawOffsetImage(graphics, checkpoints[1] * gridSize - 33, lowerHudY - 42, sprites[157], 157);
                            drawSpriteRow(graphics, 125, lowerHudY, 240, 88);
                            break;
                        case 5:
                            drawSpriteRow(graphics, 10, lowerHudY, 45, 7);
                            break;
                        case 6:
                            drawOffsetImage(graphics, 75 - layoutOffsetX, lowerHudY, loadSprite(62), 62);
                            drawSpriteRow(graphics, 110, lowerHudY, 240, 91);
                            break;
                        case 7:
                            drawSpriteRow(graphics, 90, baseY2 + 72, 50, 27);
                            drawSpriteRow(graphics, 3, groundY, 121, 32);
                            drawSpriteRow(graphics, 32, groundY, 121, 32);
                            drawSpriteRow(graphics, 61, groundY, 121, 32);
                            // Six sprites[31] copies 15 pixels apart at x = 4, 19, 34, 49, 64 and
                            // 79, then three more 30 pixels apart at x = 130, 160 and 190, all
                            // minus layoutOffsetX.
                            for (index = 0; index < 6; index++) {
                                drawOffsetImage(graphics, 4 + index * 15 - layoutOffsetX, groundY, sprites[31], 31);
                            }
                            for (index = 0; index < 3; index++) {
                                drawOffsetImage(graphics, 130 + index * 30 - layoutOffsetX, groundY, sprites[31], 31);
                            }
                            break;
                        case 8:
                            drawOffsetImage(graphics, 10 - layoutOffsetX, baseY2 + 63 + 10, sprites[27], 27);
                            drawSpriteRow(graphics, 3, groundY, 176, 15);
                            drawSpriteRow(graphics, 110, groundY, 176, 15);
                            break;
                        case 9:
                            // The x starts at -25 before layoutOffsetX is subtracted, so part of
                            // this copy is always off the left edge.
                            drawOffsetImage(graphics, -25 - layoutOffsetX, baseY2 + 63, sprites[27], 27);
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
                        // The CodeTables.rareFlags and CodeTables.extraOffsets entries at index
                        // 170 are subtracted from x and y, so every tile moves by the same amount.
                        // The tile row sits 16 pixels below groundY before that shift.
                        drawFullImage(graphics, 16 * index - CodeTables.rareFlags[170], groundY + 16 - CodeTables.extraOffsets[170], sprites[170]);
                    }
                    drawDecor(graphics);

                    // The three sprites[152] copies cycle with the frame number. Frames 1, 4, 7...
                    // use x = 0, 92, 191. Frames 2, 5, 8... use -45, 54, 146. Frames 3, 6, 9...,
                    // and 0, use 0, 99, 191. None subtracts layoutOffsetX.
                    if (animFrame2 % 3 == 1) {
                        drawOffsetImage(graphics, 0, groundY, sprites[152], 152);
                        drawOffsetImage(graphics, 92, groundY, sprites[152], 152);
                        drawOffsetImage(graphics, 191, groundY, sprites[152], 152);
                    } else if (animFrame2 % 3 == 2) {
                        drawOffsetImage(graphics, -45, groundY, sprites[152], 152);
                        drawOffsetImage(graphics, 54, groundY, sprites[152], 152);
                        drawOffsetImage(graphics, 146, groundY, sprites[152], 152);
                    } else {
                        drawOffsetImage(graphics, 0, groundY, sprites[152], 152);
                        drawOffsetImage(graphics, 99, groundY, sprites[152], 152);
                        drawOffsetImage(graphics, 191, groundY, sprites[152], 152);
                    }

                    // Frames 1 and 10, and frames above 16, add nothing beyond the cycling copies.
                    // Every position in this switch is an absolute x relative to groundY.
                    switch (animFrame2) {
                        case 2:
                            drawSpriteRow(graphics, 45, groundY, 95, 156);
                            break;
                        case 3:
                            drawOffsetImage(graphics, 90, groundY + 2, sprites[155], 155);
                            break;
                        case 4:
                            drawOffsetImage(graphics, 20, groundY, sprites[156], 156);
                            break;
                        case 5:
                            drawOffsetImage(graphics, 75, groundY - 10, sprites[143], 143);
                            break;
                        case 6:
                            drawOffsetImage(graphics, 110, groundY - 8, sprites[153], 153);
                            break;
                        case 7:
                            drawOffsetImage(graphics, 50, groundY, sprites[152], 152);
                            break;
                        case 8:
                            drawOffsetImage(graphics, 10, groundY + 7, sprites[158], 158);
                            drawOffsetImage(graphics, 95, groundY - 10, sprites[143], 143);
                            break;
                        case 9:
                            drawOffsetImage(graphics, 60, groundY + 2, sprites[155], 155);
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
                            drawOffsetImage(graphics, 5, groundY - 10, sprites[143], 143);
                            drawOffsetImage(graphics, 115, groundY - 10, sprites[143], 143);
                            drawSpriteRow(graphics, 110, groundY - 10, 30, 143);
                            break;
                    }
                    break;

                case 6:
                    // Stage 6 adds extraHeight twice more on top of the shared formula, so its
                    // baseY2 pieces move three pixels for each pixel of extraHeight. Example:
                    // screenHeight 320 and extraHeight 10 give 128, then 148.
                    baseY2 += extraHeight * 2;
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawSpriteRow(graphics, 0, baseY2, 6, 134);
                    drawSpriteRow(graphics, 0, baseY2 + 22, 72, 131);
                    drawSpriteRow(graphics, 0, baseY2 + 6, 24, 132);
                    drawSpriteRow(graphics, 8, baseY2 + 10, 24, 133);
                    drawSpriteRow(graphics, 0, baseY2 + 49, 24, 117);
                    drawSpriteRow(graphics, 0, baseY2 + 73, 24, 118);
                    drawSpriteRow(graphics, 0, baseY2 + 90, 24, 123);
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

                    switch (animFrame2) {
                        case 1:
                            drawSpriteRow(graphics, 52, groundY, 240, 114);
                            drawSpriteRow(graphics, 96, groundY, 240, 114);
                            drawSpriteRow(graphics, 0, baseY2 + 59, 94, 127);
                            // Frames 1 and 10 both draw the row ending in 76 at x = layoutOffsetX,
                            // 68 pixels above groundY, with labels2[65] at x = 2, y = groundY -
                            // 69. They differ only in the third argument of the row, 320 versus
                            // 240.
                            drawSpriteRow(graphics, layoutOffsetX, groundY - 68, 320, 76);
                            drawTextLine(graphics, 2, groundY - 68 + 3 - 4, labels2[65], 4, 2);
                            break;
                        case 2:
                            drawSpriteRow(graphics, 24, groundY, 176, 128);
                            drawSpriteRow(graphics, 72, groundY, 240, 128);
                            break;
                        case 3:
                            drawSpriteRow(graphics, 72, baseY2 + 82, 240, 129);
                            drawSpriteRow(graphics, 64, baseY2 + 59, 94, 127);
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
                            // Frames 8 to 10 build a small stack from the row ending in 132. Two
                            // copies sit 24 pixels apart on groundY, and in frames 9 and 10 a
                            // third sits 23 pixels higher, centred between them: 25 and 49 give
                            // 37, 10 and 34 give 22. Frame 7 matches no case.
                            drawSpriteRow(graphics, 10, groundY, 80, 132);
                            drawSpriteRow(graphics, 34, groundY, 80, 132);
                            drawSpriteRow(graphics, 0, baseY2 + 59, 64, 127);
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
                            drawSpriteRow(graphics, 0, baseY2 + 59, 64, 127);
                            drawSpriteRow(graphics, layoutOffsetX, groundY - 68, 240, 76);
                            drawTextLine(graphics, 2, groundY - 68 + 3 - 4, labels2[65], 4, 2);
                            break;
                    }
                    break;

                case 7:
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // Stage 7 backdrop: a white clear, the top row, the rows ending in 33 and 140
                    // on groundY, with drawDecor between them. A second layer 15 pixels above
                    // groundY follows and depends on the frame.
                    drawSpriteRow(graphics, 0, 0, 8, 146);
                    drawSpriteRow(graphics, 0, groundY, 24, 33);
                    drawDecor(graphics);
                    drawSpriteRow(graphics, 0, groundY, 12, 140);

                    // Frames 1, 7 and 8 draw a single row ending in 121. Frames 3 and 5 put the
                    // rows ending in 141 at x = 0 and 47 and those ending in 121 between them.
                    // Every other frame, including 2, 4, 6 and anything above 8, uses the mirrored
                    // order with 121 first.
                    if (animFrame2 == 1 || animFrame2 == 7 || animFrame2 == 8) {
                        drawSpriteRow(graphics, 0, groundY - 15, 12, 121);
                    } else if (animFrame2 == 3 || animFrame2 == 5) {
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

                    // Only frames 2 and 5 add the sprites[143] pieces. Their x values are
                    // absolute, so unlike most stages they do not move with layoutOffsetX.
                    switch (animFrame2) {
                        case 2:
                            drawOffsetImage(graphics, 25, groundY, sprites[143], 143);
                            break;
                        case 5:
                            drawSpriteRow(graphics, 48, groundY, 176, 143);
                            drawOffsetImage(graphics, 135, groundY, sprites[143], 143);
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            // Drawing errors are ignored; the frame is simply left incomplete.
        }
    }
}
