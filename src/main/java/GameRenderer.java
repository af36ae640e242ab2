/**
 * Level data of stages 1-7, one array per stage ([stage - 1]), read through readByte. A map is
 * W x H cells, W and H = CodeTables.pairTable[stage - 1], cell (col, row) at col + row * W.
 * sectionMaps ends with a row of 0 cells more, off the map for moveToAdjacentSection's moves past the last
 * row or column.
 */
public interface GameRenderer {

    /**
     * Section number of each map cell, 0 none. A two-floor section (stage 2: 1-12, stage 3: 1-7)
     * fills two cells of one column, upper floor above.
     */
    byte[][] sectionMaps = {
        {1, 2, 3, 4, 5, 6, 7, 8, 9,
            0, 0, 0, 0, 0, 0, 0, 0, 0},
        {13, 14, 15, 17, 19, 25,
            7, 8, 9, 10, 11, 12,
            7, 8, 9, 10, 11, 12,
            0, 0, 18, 16, 27, 0,
            0, 26, 21, 28, 0, 0,
            1, 2, 3, 4, 5, 6,
            1, 2, 3, 4, 5, 6,
            20, 22, 23, 24, 29, 0,
            0, 0, 0, 0, 0, 0},
        {15, 13, 18, 16, 0, 0, 0,
            1, 2, 3, 4, 5, 6, 7,
            1, 2, 3, 4, 5, 6, 7,
            11, 8, 9, 10, 12, 14, 17,
            0, 0, 0, 0, 0, 0, 0},
        {1, 2, 3, 4, 5, 6,
            9, 7, 0, 0, 8, 0,
            0, 0, 0, 0, 0, 0},
        {1, 2, 3, 4, 5, 6, 7, 0,
            9, 10, 11, 12, 13, 8, 0, 0,
            0, 0, 0, 0, 0, 14, 15, 16,
            0, 0, 0, 0, 0, 0, 0, 0},
        {1, 2, 3, 4, 5, 6, 7,
            0, 0, 0, 0, 10, 9, 8,
            0, 0, 0, 0, 0, 0, 0},
        {1, 2, 3, 4, 5, 6, 7, 8,
            0, 0, 0, 0, 0, 0, 0, 0}};

    /**
     * Open sides of each map cell: 8 left, 4 right (where moveToAdjacentSection's turns apply, the move
     * they give), 2 up (door on an upper floor), 1 down (door on a lower or the only floor).
     */
    byte[][] tileFlagTables = {
        {4, 12, 12, 12, 12, 12, 12, 12, 8},
        {4, 12, 12, 12, 12, 8,
            6, 14, 14, 14, 14, 10,
            4, 12, 13, 13, 13, 8,
            0, 0, 5, 13, 8, 0,
            0, 4, 12, 9, 0, 0,
            4, 14, 14, 14, 12, 8,
            5, 13, 13, 13, 13, 8,
            4, 12, 12, 12, 8, 0},
        {4, 12, 12, 8, 0, 0, 0,
            6, 14, 14, 14, 12, 12, 8,
            5, 13, 13, 13, 13, 13, 9,
            4, 12, 12, 12, 12, 12, 8},
        {5, 13, 12, 12, 13, 8,
            4, 8, 0, 0, 8, 0},
        {5, 13, 13, 13, 13, 13, 8, 0,
            4, 12, 12, 12, 12, 9, 0, 0,
            0, 0, 0, 0, 0, 4, 12, 8},
        {4, 12, 12, 12, 13, 13, 9,
            0, 0, 0, 0, 4, 12, 8},
        {4, 12, 12, 12, 12, 12, 12, 8}};

    /**
     * Map panel offsets of sections 1..N: [2 * (stage - 1)] x, [2 * (stage - 1) + 1] y, from the
     * section's (top) map cell: x = col * 10 (8 on stage 1), y = row * 4, 9 or 11, so every 10x11
     * slot stays within x 0..81, y 0..40 of the panel origin.
     */
    byte[][] slotPositions = {
        {0, 8, 16, 24, 32, 40, 48, 56, 64},
        {0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 10, 20, 30, 40, 50, 0, 10, 20, 30, 40, 50, 0, 10, 20, 30, 30, 20, 40, 0, 20, 10, 20, 30,
            50, 10, 40, 30, 40},
        {20, 20, 20, 20, 20, 20, 4, 4, 4, 4, 4, 4, 0, 0, 0, 12, 0, 12, 0, 28, 16, 28, 28, 28, 0, 16,
            12, 16, 28},
        {0, 10, 20, 30, 40, 50, 60, 10, 20, 30, 0, 40, 10, 50, 0, 30, 60, 20},
        {9, 9, 9, 9, 9, 9, 9, 27, 27, 27, 27, 27, 0, 27, 0, 0, 27, 0},
        {0, 10, 20, 30, 40, 50, 10, 40, 0},
        {0, 0, 0, 0, 0, 0, 11, 11, 11},
        {0, 10, 20, 30, 40, 50, 60, 50, 0, 10, 20, 30, 40, 50, 60, 70},
        {0, 0, 0, 0, 0, 0, 0, 11, 11, 11, 11, 11, 11, 22, 22, 22},
        {0, 10, 20, 30, 40, 50, 60, 60, 50, 40},
        {0, 0, 0, 0, 0, 0, 0, 11, 11, 11},
        {0, 10, 20, 30, 40, 50, 60, 70},
        {0, 0, 0, 0, 0, 0, 0, 0}};

    /**
     * Cell codes, 11 per floor: two-floor sections first (22 bytes, lower floor then upper), then
     * the others. Built from the map: ladder 50 below / 51 above in column 2, door 10 in column 4
     * (down) or 6 (up) where tileFlagTables opens 1 or 2, teleporter 11 in column 6 of stage 2
     * sections 1 and 7, stage 5 sections 7-9 and stage 6 section 7.
     */
    byte[][] tileData = buildTiles(false);

    /** Items at the same cells: only the switch 28 (column 3) beside each teleporter. */
    byte[][] tileMeta = buildTiles(true);

    /** tileData, or with items true tileMeta, of all seven stages. */
    static byte[][] buildTiles(boolean items) {
        byte[][] all = new byte[7][];
        for (int s = 0; s < 7; s++) {
            byte[] map = sectionMaps[s];
            int w = CodeTables.pairTable[s][0];
            int two = s == 1 ? 12 : s == 2 ? 7 : 0;
            byte[] d = all[s] = new byte[(CodeTables.tertiaryCodeTable[1][s] + two) * 11];
            for (int i = 0; i < map.length; i++) {
                int k = map[i];
                if (k == 0)
                    continue;
                boolean up = k <= two && i + w < map.length && map[i + w] == k;
                int o = k <= two ? (k - 1) * 22 + (up ? 11 : 0) : (k + two - 1) * 11;
                boolean tele = !up && (s == 1 && (k == 1 || k == 7) || s == 4 && k >= 7 && k <= 9
                        || s == 5 && k == 7);
                if (items) {
                    if (tele)
                        d[o + 3] = 28;
                    continue;
                }
                if (k <= two)
                    d[o + 2] = (byte) (up ? 51 : 50);
                if ((tileFlagTables[s][i] & (up ? 2 : 1)) != 0)
                    d[o + (up ? 6 : 4)] = 10;
                if (tele)
                    d[o + 6] = 11;
            }
        }
        return all;
    }
}
