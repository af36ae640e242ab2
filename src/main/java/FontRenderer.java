/*
 * Draws text in a fixed-pitch bitmap font cut from one sheet image, which the constructor loads
 * into a static field, so an instance must be created before any drawing. Each character is mapped
 * to a packed sheet cell, turned into pixel offsets, and drawn by clipping to one cell while
 * painting the whole sheet shifted into place.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {
    public static byte glyphWidth = 5;
    public static byte baseline = 6;
    public static byte glyphHeight = 10;
    public static Image fontImage;

    public FontRenderer(Screen caller) {
        try {
            // A failed load is swallowed and leaves fontImage unset.
            fontImage = Image.createImage("/f/small.png");
        } catch (Exception e) {
        }
    }

    public static void drawString(Graphics g, int x, int y, String s, int anchor) {
        if (s == null) {
            return;
        }
        int n = s.length();
        int startX = x;
        int pitch = FontRenderer.glyphWidth + 1;
        if (anchor == 8) {
            startX = x - n * pitch;
        } else if (anchor == 1) {
            // Centres on the whole screen and ignores x; with 10 characters (60 px) and a width of
            // 128, startX is 34.
            startX = Screen.screenWidth - n * pitch >> 1;
        }
        int topY = y + 1;
        int i = 0;
        while (i < n) {
            int idx = glyphIndex(s.charAt(i));
            int srcX = (idx & 255) * glyphWidth;
            // Undoes the packing from glyphIndex: 'A' gives 1025, so srcX is 5 and srcY is 10.
            int srcY = (idx >> glyphHeight) * glyphHeight;
            i += 1;
            drawGlyph(g, startX + (i - 1) * pitch, topY, fontImage, srcX, srcY, glyphWidth, glyphHeight);
        }
    }

    // Maps a character to its cell in the font sheet: sheet row in the bits above glyphHeight, column below.
    private static int glyphIndex(char c) {

        int idx;
        idx = 0;
        int row = 0;
        int pageBase;
        pageBase = 0;

        if (c >= 32 && c <= 63) {
            row = 0;
            idx = c - 32;
        } else if (c >= 64 && c <= 95) {
            row = 1;
            idx = c - 64;
        } else if (c >= 96 && c <= 127) {
            row = 2;
            idx = c - 96;
        } else if (c >= 160 && c <= 191) {
            row = 3;
            idx = c - 160;
        } else if (c >= 192 && c <= 223) {
            row = 4;
            idx = c - 192;
        } else if (c >= 224 && c <= 255) {
            row = 5;
            idx = c - 224;
        } else if (c >= 8352 && c <= 8383) {
            row = 6;
            idx = c - 8352;
        }

        pageBase = (row << glyphHeight);
        return pageBase + idx;
    }

    private static void drawGlyph(Graphics g, int dstX, int dstY, Image sheet, int srcX, int srcY, int w, int h) {
        g.setClip(dstX, dstY, w, h);
        g.drawImage(sheet, dstX - srcX, dstY - srcY, 20);
        // Resets the clip to the full screen, so any clip the caller set is lost.
        g.setClip(0,0, Screen.screenWidth, Screen.screenHeight);
    }
}
