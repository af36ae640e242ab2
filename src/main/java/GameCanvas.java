/*
 * Moves the player across a grid-based stage map, draws the in-game HUD (bars, counters, a
 * portrait and rising text popups), and draws menu pages inside a shared framed box. Nearly all
 * state lives in public static fields that the methods share. updatePlayer reads stage, coin and
 * actionState, writes col, index and coin, and then redraws through showScreen with PSM. The HUD
 * reads actors[0] and actors[MWIN] to size its bars. The menu drawers fill Option from loadStrings
 * only while it is null, so Option keeps the first strings loaded until it is set back to null.
 * Clipped sprite draws are followed by a full-screen clip reset.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CodeTables, GameRenderer, GlyphTables
{

    // Moves the player one step across the stage map and switches to the matching screen.
    private void updatePlayer()
    {
        // sec is cleared on every move and set back to 1 only by the branches below that match a
        // listed coin value.
        sec = 0;
        // With raw 3, stages 6, 5 and 2 jump to fixed col, index, coin and actionState values and
        // show screen 3 without taking a step. Other stages fall through to a normal step.
        if(raw == 3)
        {
            if(stage == 6)
            {
                col = 6;
                index = 1;
                coin = 8;
                actionState = 8;
                showScreen(PSM, 3);
                return;
            }
            if(stage == 5)
            {
                // The coin tests form an else-if chain, so a coin written by one branch (7 becomes
                // 9) is not tested again in the same call. A coin other than 7, 9 or 8 changes
                // nothing but still shows screen 3.
                if(coin == 7)
                {
                    col = 0;
                    index = 1;
                    coin = 9;
                    actionState = 16;
                } else
                if(coin == 9)
                {
                    col = 6;
                    index = 0;
                    coin = 7;
                    actionState = 16;
                } else
                if(coin == 8)
                {
                    col = 5;
                    index = 2;
                    coin = 14;
                    actionState = 4;
                }
                showScreen(PSM, 3);
                return;
            }
            if(stage == 2)
            {
                if(coin == 1)
                {
                    col = 0;
                    index = 2;
                    coin = 7;
                    actionState = 16;
                } else
                if(coin == 7)
                {
                    col = 0;
                    index = 6;
                    coin = 1;
                    actionState = 16;
                }
                showScreen(PSM, 3);
                return;
            }
        }
        // On stages 2 to 4, the current coin chooses a new actionState before the step is taken.
        // For example, on stage 2 with actionState 8 and coin 21, actionState becomes 2, so this
        // call decrements index instead of col.
        if(stage == 2)
        {
            if(actionState == 8)
            {
                switch(coin)
                {
                case 17: // '\021'
                case 19: // '\023'
                case 25: // '\031'
                    actionState = 1;
                    sec = 1;
                    break;

                case 21: // '\025'
                case 23: // '\027'
                    actionState = 2;
                    sec = 1;
                    break;
                }
            } else
            if(actionState == 4)
            {
                switch(coin)
                {
                case 16: // '\020'
                case 22: // '\026'
                case 24: // '\030'
                    actionState = 2;
                    sec = 1;
                    break;

                case 26: // '\032'
                    actionState = 1;
                    sec = 1;
                    break;
                }
            } else
            if(actionState == 1)
            {
                // Coin 28 sets sec but keeps the same actionState.
                if(coin == 28)
                    sec = 1;
            }
        } else
        if(stage == 3)
        {
            if(actionState == 8)
            {
                switch(coin)
                {
                case 8: // '\b'
                case 9: // '\t'
                case 10: // '\n'
                    actionState = 2;
                    sec = 1;
                    break;

                case 13: // '\r'
                case 16: // '\020'
                    actionState = 1;
                    sec = 1;
                    break;
                }
            } else
            if(actionState == 4)
            {
                switch(coin)
                {
                case 12: // '\f'
                    actionState = 2;
                    sec = 1;
                    break;

                case 15: // '\017'
                case 18: // '\022'
                    actionState = 1;
                    sec = 1;
                    break;
                }
            }
        } else
        if(stage == 4 && actionState == 8)
            switch(coin)
            {
            case 7: // '\007'
            case 8: // '\b'
                actionState = 2;
                sec = 1;
                break;
            }
        // actionState works as a direction code: 1 and 2 move index up or down by one, and 4 and 8
        // move col up or down by one. Any other value leaves the position as it is.
        switch(actionState)
        {
        case 1: // '\001'
            index++;
            break;

        case 2: // '\002'
            index--;
            break;

        case 4: // '\004'
            col++;
            break;

        case 8: // '\b'
            col--;
            break;
        }
        // Row-major offset, where index counts rows of width smallPairs[stage - 1][0]. With width
        // 8, index 2 and col 3, the offset is 19.
        int g = index * smallPairs[stage - 1][0] + col;
        // A negative offset resets the position and shows screen 22 before tileAt is reached.
        if(g < 0)
        {
            step = 0;
            col = 0;
            index = 0;
            showScreen(PSM, 22);
            return;
        }
        // Only the lower bound of g is checked. A tile value of 0 is handled as off the path just
        // below.
        coin = tileAt(columnMap[stage - 1], g);
        if(screen != 10 && col < 0)
        {
            step = 0;
            col = 0;
            index = 0;
            showScreen(PSM, 22);
            return;
        }
        // && binds tighter than ||, so the right-edge test is skipped on screen 10, but coin 0
        // resets the position on every screen.
        if(screen != 10 && col == smallPairs[stage - 1][0] || coin == 0)
        {
            step = 0;
            col = 0;
            index = 0;
            showScreen(PSM, 22);
            return;
        }
        // When no reset applies, the current screen is redrawn at the new position.
        showScreen(PSM, screen);
    }

    private void drawHud(Graphics g)
    {
        // The bottom labels sit 7 pixels apart. The bottom-right corner reuses lang[20].
        drawTextLine(g, 27, SCR_HEIGHT - 27 - 7, lang[20], 4, 2);
        drawTextLine(g, 27, SCR_HEIGHT - 20 - 7, lang[19], 4, 2);
        drawTextLine(g, 27, SCR_HEIGHT - 13 - 7, lang[28], 4, 2);
        drawTextLine(g, SCR_WIDTH - 33, SCR_HEIGHT - 13 - 7, lang[20], 4, 2);
        // While count is positive, an icon and counterValue replace the score.
        if(count > 0)
        {
            Xx = SCR_WIDTH - 30 - 1;
            Yy = 2;
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so Xx and Yy give the image's top-left
            // corner.
            g.drawImage(lanlanz[4], Xx, Yy, 20);
            drawNumber(g, SCR_WIDTH - 12, 6, counterValue, 0);
        } else
        {
            drawScoreValue(g, SCR_WIDTH - 3, 2, score);
        }
        // BAR_LEN is one shared static that each bar overwrites in turn, so each value is drawn
        // before the next assignment.
        BAR_LEN = scaledBar(0, hpBarLength);
        if(BAR_LEN > 0)
        {
            drawBar(g, SPreset, AnimatingBtrY + HpbarY - 9, BAR_LEN, 3, 255, 192, 0);
            drawBar(g, SPreset, AnimatingBtrY + HpbarY + 1 - 9, BAR_LEN, 1, 255, 255, 128);
            drawBar(g, SPreset, AnimatingBtrY + HpbarY + 3 - 9, BAR_LEN, 1, 255, 160, 0);
        }
        // Energy is divided by 10 first. Energy 999 gives 99, so with a length of 50 the bar is 50
        // * 99 / 100 = 49. Energy below 10 hides the bar.
        BAR_LEN = energyBarLength * (actors[0].energy / 10) / 100;
        if(BAR_LEN > 0)
        {
            drawBar(g, SPreset, AnimatingBtrY + EnabarY - 9, BAR_LEN, 3, 0, 128, 255);
            drawBar(g, SPreset, AnimatingBtrY + EnabarY + 1 - 9, BAR_LEN, 1, 128, 192, 255);
        }
        // Clamping here, inside drawing, changes the actor itself. It also caps the bar at
        // specialBarLength, because 1000 / 10 = 100 percent.
        if(actors[0].special > 1000)
            actors[0].special = 1000;
        BAR_LEN = specialBarLength * (actors[0].special / 10) / 100;
        if(BAR_LEN > 0)
            if(shanti == 1)
            {
                drawBar(g, SPreset, AnimatingBtrY + ShibarY - 9, BAR_LEN, 3, 96, 174, 174);
                drawBar(g, SPreset, AnimatingBtrY + ShibarY + 1 - 9, BAR_LEN, 1, 96, 174, 174);
            } else
            {
                drawBar(g, SPreset, AnimatingBtrY + ShibarY - 9, BAR_LEN, 3, 255, 64, 0);
                drawBar(g, SPreset, AnimatingBtrY + ShibarY + 1 - 9, BAR_LEN, 1, 255, 160, 128);
            }
        // Experience is scaled against sizeLimits for the current level, which must be at least 1
        // for the lookup. For example, aniy 40, experience 500 and limit 100 give 40 * 50 / 100 =
        // 20.
        BAR_LEN = aniy * (actors[0].experience / 10) / sizeLimits[actors[0].level - 1];
        // Below level 9 the bar shows progress. At exactly level 9 it is drawn at the full aniy
        // length. Above level 9 it is not drawn.
        if(actors[0].level < 9 && BAR_LEN > 0)
        {
            drawBar(g, SPreset2, AnimatingBtrY + ExplodeY - 9, BAR_LEN, 1, 128, 255, 0);
            drawBar(g, SPreset2, AnimatingBtrY + ExplodeY + 1 - 9, BAR_LEN, 1, 0, 160, 0);
        } else
        if(actors[0].level == 9)
        {
            drawBar(g, SPreset2, AnimatingBtrY + ExplodeY - 9, aniy, 1, 128, 255, 0);
            drawBar(g, SPreset2, AnimatingBtrY + ExplodeY + 1 - 9, aniy, 1, 0, 160, 0);
        }
        // MWIN selects an actor slot, with 0 meaning none. Its portrait and bar show only while
        // that actor's active value is positive.
        if(MWIN > 0 && actors[MWIN].active > 0)
        {
            Xx = SCR_WIDTH - 17;
            Yy = SCR_HEIGHT - 30;
            // The 12x12 clip limits the draw to one cell of the image. hdslanz is indexed by (kind
            // - 1) * 4, so kinds start at 1 and each kind owns four entries.
            g.setClip(Xx, Yy, 12, 12);
            if(actors[MWIN].level == 10)
                g.drawImage(atklanz[0], Xx, Yy, 20);
            else
                g.drawImage(hdslanz[(actors[MWIN].kind - 1) * 4], Xx, Yy, 20);
            // The clip is restored before the enemy bar and the later text so that they are not
            // cut to the portrait cell.
            g.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
            BAR_LEN = scaledBar(MWIN, HPpreset);
            Xx = SPpreset + SCR_WIDTH - 120;
            if(BAR_LEN > 0)
            {
                drawBar(g, Xx, AnimatingBtrY + enemyBarY - 9, BAR_LEN, 3, 255, 0, 255);
                drawBar(g, Xx, AnimatingBtrY + enemyBarY + 1 - 9, BAR_LEN, 1, 255, 160, 255);
            }
        }
        drawLevelBar(g, FmeaterX, AnimatingBtrY + FmeaterY - 9, actors[0].level);
        // i is the static field, not a local, so any other user of i sees it left at 5. The loop
        // visits all five WinMtrx rows.
        i = 0;
        do
        {
            if(i >= 5)
                break;
            // Each row holds the remaining frames in [0], x in [1] and y in [2]. The text is drawn
            // at y - (3 - [0]), so it moves one pixel up each frame as [0] counts down.
            if(WinMtrx[i][0] > 0)
            {
                int dx = 0;
                // Only rows 3 and 4 draw text, but every active row still counts down below.
                switch(i)
                {
                case 3: // '\003'
                    dx = WinMtrx[i][1];
                    // x is clamped to at least 2 and to SCR_WIDTH minus the popup width margin (35
                    // here, 54 for row 4) so that the text stays on screen.
                    if(dx < 2)
                        dx = 2;
                    else
                    if(dx > SCR_WIDTH - 35)
                        dx = SCR_WIDTH - 35;
                    drawTextLine(g, dx, WinMtrx[i][2] - (3 - WinMtrx[i][0]), lang[17], 4, 1);
                    drawTextLine(g, dx, WinMtrx[i][2] - (3 - WinMtrx[i][0]) + 10, lang[18], 4, 1);
                    break;

                case 4: // '\004'
                    dx = WinMtrx[i][1];
                    if(dx < 2)
                        dx = 2;
                    else
                    if(dx > SCR_WIDTH - 54)
                        dx = SCR_WIDTH - 54;
                    drawTextLine(g, dx, WinMtrx[i][2] - (3 - WinMtrx[i][0]), lang[26], 4, 1);
                    break;
                }
                g.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
                // The row stops drawing once its counter reaches 0.
                WinMtrx[i][0]--;
            }
            i++;
        } while(true);
    }

    // Scales a bar of full length px by the unit's current and maximum value; never 0 while the value is positive.
    private static int scaledBar(int unit, int px)
    {
        // Both values are divided by 10 before scaling. For example, px 40, hp 255 and maxHp 1000
        // give 40 * 25 / 100 = 10. hp 5 gives 0, which is then raised to 1.
        int w = px * (actors[unit].hp / 10) / (actors[unit].maxHp / 10);
        if(actors[unit].hp > 0 && w == 0)
            w = 1;
        return w;
    }

    /**
     * Chooses the player's next state from the item codes at its tile. With raw 1, item 10 gives
     * state 51, and item 11 with itemUnlock 1 gives 52. Item 51 gives 43. A positive resource
     * other than 27 gives 44. Anything else gives 9.
     */
    private void selectItemAction()
    {
        if(iResArray[actors[0].tileIndex] != 0 || inventory[actors[0].tileIndex] != 0)
        {
            if(raw == 1)
            {
                if(inventory[actors[0].tileIndex] == 10)
                {
                    setUnitState(0, 51, 0);
                    // Snaps the position to column 8 of its current row, shifted by ARRAYSIZE.
                    // With BW 16, position 37 and ARRAYSIZE 100, the row is 2 and the result is
                    // 100 + 32 + 8 = 140.
                    actors[0].position = ARRAYSIZE + (actors[0].position / BW) * BW + 8;
                    advanceState(5);
                    return;
                }
                if(inventory[actors[0].tileIndex] == 11 && itemUnlock == 1)
                {
                    setUnitState(0, 52, 0);
                    actors[0].position = ARRAYSIZE + (actors[0].position / BW) * BW + 8;
                    advanceState(5);
                    return;
                }
            }
            // && binds tighter than ||, so action 11 with item 51 is enough on its own, while
            // action 0 also needs raw 1. Unlike the two cases above, this branch does not call
            // advanceState.
            if(actors[0].action == 11 && inventory[actors[0].tileIndex] == 51 || actors[0].action == 0 && inventory[actors[0].tileIndex] == 51 && raw == 1)
            {
                setUnitState(0, 43, 0);
                actors[0].position = ARRAYSIZE + (actors[0].position / BW) * BW + 8;
                return;
            }
            if(iResArray[actors[0].tileIndex] > 0 && iResArray[actors[0].tileIndex] != 27)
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
     * w and h are half-sizes around SCRX and SCRY, and yOff shifts the box vertically. The clip is
     * reset first so that an earlier clipped sprite draw cannot cut the box. The box gets a fill,
     * then a dark outer border and a lighter border one pixel inside it.
     */
    private static void drawBox(Graphics g, int w, int h, int yOff)
    {
        g.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
        g.setColor(255, 219, 85);
        g.fillRect(SCRX - w, SCRY - h + yOff, w * 2, h * 2);
        g.setColor(181, 107, 0);
        g.drawRect(SCRX - w, SCRY - h + yOff, w * 2 - 1, h * 2 - 1);
        g.setColor(255, 170, 0);
        g.drawRect(SCRX - w + 1, SCRY - h + 1 + yOff, w * 2 - 3, h * 2 - 3);
    }

    /**
     * Two layouts show the same three rows: Option[1] with Option[4 + optionSetting], Option[3]
     * with Icon, and Option[13] with LangStr[lang3]. Screen 6 uses the full-screen box. Any other
     * screen uses a compact 90x80 box.
     */
    private void drawOptionMenu(Graphics g)
    {
        if(Option == null)
            Option = loadStrings("option");
        if(screen == 6)
        {
            drawBox(g, SCR_WIDTH / 2, (SCR_HEIGHT - 9) / 2, -4);
            drawTextLine(g, SCRX, SCRY - 65, Option[0], 1, 1);
            // The half-width estimate assumes 8 pixels per character. Six characters give a
            // half-width of 24 and a 48-pixel highlight.
            int textHalfWidth = Option[1].length() << 2;
            if(cursor4 == 0)
            {
                g.setColor(255, 170, 0);
                g.fillRect(SCRX - textHalfWidth, SCRY - 41, textHalfWidth << 1, 11);
            }
            drawTextLine(g, SCRX, SCRY - 42, Option[1], 1, 2);
            // optionSetting selects a string from index 4 onward, so 4 + optionSetting must stay
            // within Option.
            drawTextLine(g, SCRX, SCRY - 27, Option[4 + optionSetting], 1, 2);
            if(cursor4 == 1)
            {
                textHalfWidth = Option[3].length() << 2;
                g.fillRect(SCRX - textHalfWidth, SCRY - 11, textHalfWidth << 1, 11);
            }
            drawTextLine(g, SCRX, SCRY - 12, Option[3], 1, 2);
            drawTextLine(g, SCRX, SCRY + 3, (new StringBuffer()).append(Icon).toString(), 1, 2);
            if(cursor4 == 2)
            {
                textHalfWidth = Option[13].length() << 2;
                g.fillRect(SCRX - textHalfWidth, SCRY + 19, textHalfWidth << 1, 11);
            }
            drawTextLine(g, SCRX, SCRY + 18, Option[13], 1, 2);
            drawTextLine(g, SCRX, SCRY + 33, LangStr[lang3], 1, 2);
            // The side arrows always show on rows 0 and 1. On row 2 they show only while
            // cursorBlink is true. Rows are 30 pixels apart in this layout.
            if(cursor4 < 2 || cursorBlink)
            {
                Xx = SCRX - 28;
                Yy = SCRY - 25 + cursor4 * 30;
                g.setClip(Xx, Yy, 5, 8);
                // A 5x8 clip, together with the sheet offset of (126, 73), places that cell of
                // AnimBtrImgs at Xx, Yy. The right arrow uses the cell at (131, 73).
                g.drawImage(AnimBtrImgs, Xx - 126, Yy - 73, 20);
                Xx = SCRX + 22;
                g.setClip(Xx, Yy, 5, 8);
                g.drawImage(AnimBtrImgs, Xx - 131, Yy - 73, 20);
            }
        } else
        {
            drawBox(g, 45, 40, -9);
            drawTextLine(g, SCRX, SCRY - 47, Option[0], 1, 1);
            int textHalfWidth = Option[1].length() << 2;
            if(cursor4 == 0)
            {
                g.setColor(255, 170, 0);
                g.fillRect(SCRX - textHalfWidth, (SCRY - 46) + 14, textHalfWidth << 1, 9);
            }
            drawTextLine(g, SCRX, (SCRY - 46) + 12, Option[1], 1, 2);
            drawTextLine(g, SCRX, (SCRY - 46) + 22, Option[4 + optionSetting], 1, 2);
            if(cursor4 == 1)
            {
                textHalfWidth = Option[3].length() << 2;
                g.fillRect(SCRX - textHalfWidth, (SCRY - 46) + 35, textHalfWidth << 1, 9);
            }
            drawTextLine(g, SCRX, (SCRY - 46) + 33, Option[3], 1, 2);
            drawTextLine(g, SCRX, (SCRY - 46) + 43, (new StringBuffer()).append(Icon).toString(), 1, 2);
            if(cursor4 == 2)
            {
                textHalfWidth = Option[13].length() << 2;
                g.fillRect(SCRX - textHalfWidth, (SCRY - 46) + 56, textHalfWidth << 1, 9);
            }
            drawTextLine(g, SCRX, (SCRY - 46) + 54, Option[13], 1, 2);
            drawTextLine(g, SCRX, (SCRY - 46) + 64, LangStr[lang3], 1, 2);
            if(cursor4 < 2 || cursorBlink)
            {
                Xx = SCRX - 28;
                // The compact layout spaces the cursor rows 21 pixels apart.
                Yy = SCRY - 22 + cursor4 * 21;
                g.setClip(Xx, Yy, 5, 8);
                g.drawImage(AnimBtrImgs, Xx - 126, Yy - 73, 20);
                Xx = SCRX + 22;
                g.setClip(Xx, Yy, 5, 8);
                g.drawImage(AnimBtrImgs, Xx - 131, Yy - 73, 20);
            }
        }
        drawFooter(g, 2, 1);
    }

    /**
     * Loads the strings named "help" plus the page number (for example "help3") only while Option
     * is null. The title's wrapped line count sets y = (lines - 1) * 12 + 3, so a two-line title
     * pushes the body down to 15. Pages up to 5 draw one body string. Later pages draw every
     * remaining string and add 11 pixels for each extra wrapped line.
     */
    private void drawHelpPage(Graphics g, int upper_temp)
    {
        if(Option == null)
            Option = loadStrings((new StringBuffer()).append("help").append(upper_temp).toString());
        drawBox(g, SCR_WIDTH / 2, (SCR_HEIGHT - 9) / 2, -4);
        int y = (drawWrappedText(g, SCRX, SCRY - 65 - 10, Option[0], 120, 1, 1, 1) - 1) * 12 + 3;
        g.setColor(0xffffff);
        if(upper_temp <= 5)
            drawWrappedText(g, SCRX - 60, (SCRY - 60) + y, Option[1], 120, 4, 2, 1);
        else
            for(int i = 1; i < Option.length; i++)
                y += (drawWrappedText(g, SCRX - 60, ((SCRY - 45) + (i - 1) * 10 + y) - 10, Option[i], 120, 4, 2, 3) - 1) * 11;

    }

    private void drawMoreGame(Graphics g)
    {
        if(Option == null)
            Option = loadStrings("moregame");
        // Only the frame and footer are drawn; the loaded strings stay in Option.
        drawBox(g, SCR_WIDTH / 2, (SCR_HEIGHT - 9) / 2, -4);
        drawFooter(g, 2, 1);
    }

    // Draws the blinking left/right arrows and the "page/total" counter.
    private void drawPageIndicator(Graphics g, int ticks, int amount)
    {
        Xx = (SCRX - 58) + Cbtn_X;
        Yy = SCRY + 50 + 10;
        g.setClip(Xx, Yy, 5, 8);
        g.drawImage(AnimBtrImgs, Xx - 126, Yy - 73, 20);
        // Cbtn_X is flipped once per arrow, twice per call, so it ends each call unchanged. The
        // left arrow is offset by Cbtn_X and the right arrow by its opposite.
        if(Cbtn_X == 0)
            Cbtn_X = 1;
        else
            Cbtn_X = 0;
        Xx = (SCRX + 52) + Cbtn_X;
        Yy = SCRY + 50 + 10;
        g.setClip(Xx, Yy, 5, 8);
        g.drawImage(AnimBtrImgs, Xx - 131, Yy - 73, 20);
        if(Cbtn_X == 0)
            Cbtn_X = 1;
        else
            Cbtn_X = 0;
        // ticks and amount are zero-based and shown plus one, so 2 and 9 display as "3/10".
        // Single-digit page numbers get a leading space.
        String tkt = (new StringBuffer()).append(ticks + 1).append("/").append(amount + 1).toString();
        if(ticks < 9)
            tkt = (new StringBuffer()).append(" ").append(tkt).toString();
        drawTextLine(g, SCRX - 14, Yy - 2, tkt, 4, 2);
    }

    /**
     * Lays out the page with a running yOffset from the centre. Option must already hold the
     * page's strings, because this method never loads them. The title, the body text (9 pixels per
     * line) and the lang[34] heading come first. Then menuKind 0 draws a list with a ">>" marker,
     * and any other menuKind draws the list followed by a reward line.
     */
    private void drawInfoPanel(Graphics g)
    {
        drawBox(g, SCR_WIDTH / 2, (SCR_HEIGHT - 9) / 2, -4);
        int yOffset = 0;
        int lines = drawWrappedText(g, SCRX, SCRY - 76, Option[0], 120, 1, 1, 1);
        // With a one-line title, yOffset becomes 12 - 76 + 2 = -62.
        yOffset += lines * 12 - 76;
        yOffset += 2;
        lines = drawWrappedText(g, SCRX - 58, SCRY + yOffset, Option[1], 116, 4, 2, 1);
        yOffset += lines * 9;
        yOffset += 3;
        yOffset += 2;
        lines = drawWrappedText(g, SCRX, SCRY + yOffset, lang[34], 120, 1, 1, 1);
        yOffset += (lines - 1) * 12;
        yOffset += 2;
        if(menuKind == 0)
        {
            String text = null;
            boolean highlighted = false;
            // Entries start at Option[2] and are 10 pixels apart, with 9 more pixels for each
            // extra wrapped line that pushes later entries down.
            for(int i = 2; i < Option.length; i++)
            {
                // infoCategory maps infoSelection to the marked entry. Category 1 uses it
                // directly, and categories 4, 5 and 6 subtract 12, 16 and 20, so selection 15 in
                // category 4 marks Option[3]. Category 2 marks entries 2 and 3 for selections 7
                // and 9 only. Categories 3 and 7 mark every entry. Any other category leaves
                // highlighted false.
                if(infoCategory == 1)
                {
                    if(infoSelection == i)
                        highlighted = true;
                    else
                        highlighted = false;
                } else
                if(infoCategory == 2)
                {
                    if(infoSelection == 7 && i == 2 || infoSelection == 9 && i == 3)
                        highlighted = true;
                    else
                        highlighted = false;
                } else
                if(infoCategory == 3)
                    highlighted = true;
                else
                if(infoCategory == 4)
                {
                    if(infoSelection == i + 12)
                        highlighted = true;
                    else
                        highlighted = false;
                } else
                if(infoCategory == 5)
                {
                    if(infoSelection == i + 16)
                        highlighted = true;
                    else
                        highlighted = false;
                } else
                if(infoCategory == 6)
                {
                    if(infoSelection == i + 20)
                        highlighted = true;
                    else
                        highlighted = false;
                } else
                if(infoCategory == 7)
                    highlighted = true;
                if(highlighted == true)
                    text = ">>".concat(Option[i]);
                else
                    text = Option[i];
                lines = drawWrappedText(g, SCRX - 55, SCRY + yOffset + (i - 2) * 10 + 10, text, 110, 4, 2, 1);
                yOffset += (lines - 1) * 9;
            }

        } else
        {
            yOffset += 10;
            for(int i = 2; i < Option.length; i++)
            {
                lines = drawWrappedText(g, SCRX - 58, SCRY + yOffset + (i - 2) * 10, Option[i], 116, 4, 2, 1);
                yOffset += (lines - 1) * 9;
            }

            yOffset += 15;
            drawTextLine(g, SCRX - 40, SCRY + yOffset + 10, lang[24], 4, 1);
            // When rewardState is 2, an icon follows lang[24]. Its x is taken from the label's
            // width at 6 pixels per character, and each rewardIcon then shifts its image by its
            // own offset.
            if(rewardState == 2)
            {
                Xx = (SCRX - 40 + lang[24].length() * 6) + 1 + 5;
                Yy = SCRY + yOffset + 23;
                if(rewardIcon == 0)
                {
                    Xx -= 4;
                    Yy -= 10;
                    g.drawImage(lanlanz[9], Xx, Yy, 20);
                } else
                if(rewardIcon == 1)
                {
                    Xx -= 3;
                    Yy -= 14;
                    g.drawImage(lanlanz[0], Xx, Yy, 20);
                } else
                if(rewardIcon == 2)
                {
                    Xx -= 6;
                    Yy -= 12;
                    g.drawImage(lanlanz[8], Xx, Yy, 20);
                } else
                if(rewardIcon == 3)
                {
                    Xx -= 6;
                    Yy -= 10;
                    g.drawImage(lanlanz[10], Xx, Yy, 20);
                } else
                if(rewardIcon == 4)
                {
                    Xx -= 5;
                    Yy -= 13;
                    g.drawImage(lanlanz[4], Xx, Yy, 20);
                }
            }
        }
    }

    public static byte stateFlag;
    public static byte modeFlag;
    public static byte phaseFlag;
    /**
     * Shared loop counter. drawHud leaves it at 5.
     */
    public static int i;
    public static int auxValue;
    public static int auxIndex;
    public static int auxCounter;
    /**
     * Scratch width that drawHud overwrites for every bar.
     */
    public static int BAR_LEN;
    public static int auxOffset;
    public static int auxLimit;
    /**
     * Screen id passed to showScreen. updatePlayer skips its column-bound checks on 10 and uses 22
     * as the reset screen.
     */
    public static int screen = 0;
    public static int SCRX, SCRY, SCR_WIDTH, SCR_HEIGHT;

    /**
     * Toggled between 0 and 1 by drawPageIndicator to offset the arrows.
     */
    public static int Cbtn_X = 0;
    public static int step = 0;
    public static int optionSetting = 0;
    public static int Icon = 3;
    /**
     * Selected options row, from 0 to 2.
     */
    public static int cursor4 = 0;
    public static int stage = 0;
    /**
     * Tile value at the player's grid cell, read from columnMap. It drives the direction changes
     * in updatePlayer.
     */
    public static int coin = 0;
    /**
     * Mode value: 3 triggers the fixed jumps in updatePlayer, and 1 enables item use in
     * selectItemAction.
     */
    public static int raw = 0;
    public static int MWIN = 0;

    /**
     * Both arrays are indexed by actors[0].tileIndex, which must stay below 23.
     */
    public static int[] inventory = new int[23];
    public static int[] iResArray = new int[23];

    public static int BW = 0;
    public static int ARRAYSIZE = 0;
    public static int score = 0;

    /**
     * Five popup rows of [frames left, x, y].
     */
    public static int[][] WinMtrx = new int[5][3];
    /**
     * Direction code from the set 1, 2, 4 and 8 (see updatePlayer).
     */
    public static int actionState = 0;
    public static int shanti = 0;
    /**
     * Grid column and, below it, grid row of the player within the stage map.
     */
    public static int col;
    public static int index;
    public static int sec;
    public static int itemUnlock;

    public static int hpBarLength;
    public static int energyBarLength;
    public static int specialBarLength;
    public static int SPpreset;
    public static int enemyBarY;
    public static int aniy;
    public static int HPpreset;
    public static int SPreset, SPreset2;
    public static int HpbarY;
    public static int EnabarY;
    public static int ShibarY;
    public static int ExplodeY;
    public static int FmeaterX;
    public static int FmeaterY;
    public static int AnimatingBtrY;

    public static int infoCategory, infoSelection;
    public static int rewardIcon;
    public static int rewardState = 0;
    public static int menuKind;
    public static int count = 0;
    public static int counterValue = 0;

    public static Actor actors[];
    public Image atklanz[];
    public Image lanlanz[];
    public Image hdslanz[];
    public static boolean cursorBlink;
    public static int Xx, Yy;
    /**
     * Strings for the current menu page. It is loaded only when null and shared by all page
     * drawers.
     */
    public String Option[];
    public Graphics PSM;
    public Image AnimBtrImgs;
    public String lang[];

    /**
     * Index into LangStr, from 0 to 5.
     */
    public static int lang3;

    public static String LangStr[] = {
        "EN", "DE", "FR", "ES", "IT", "PT"
    };
}
