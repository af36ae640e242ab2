/**
 * Holds fixed story and side-quest tables as interface constants, built once by static helper
 * methods when the interface is initialised. Rows of 0/1 flags in the speaker tables are tied to
 * the event tables by offsets: an event entry stores how many flags come before its row. Row
 * lengths in one table therefore fix numbers in the other, and both tables must change together.
 */
public interface GlyphTables extends CodeTables {

    static byte[][] storySpeakers = buildStorySpeakers();

    static byte[][] buildStorySpeakers() {
        byte[][] t = new byte[30][];
        // Every row holds only 0 and 1 ahead of a closing 33, and rows range from 4 to 14 entries.
        t[0]  = new byte[]{1, 0, 1, 1, 0, 0, 1, 1, 1, 0, 0, 1, 0, 33};
        t[1]  = new byte[]{1, 0, 1, 0, 1, 33};
        t[2]  = new byte[]{0, 1, 0, 1, 0, 1, 1, 0, 33};
        t[3]  = new byte[]{0, 0, 1, 0, 1, 0, 1, 0, 33};
        t[4]  = new byte[]{0, 1, 0, 1, 1, 0, 1, 0, 33};
        t[5]  = new byte[]{0, 1, 1, 0, 1, 1, 33};
        t[6]  = new byte[]{1, 0, 1, 1, 0, 1, 0, 33};
        t[7]  = new byte[]{1, 0, 1, 0, 1, 33};
        t[8]  = new byte[]{1, 0, 1, 1, 0, 1, 0, 33};
        t[9]  = new byte[]{0, 1, 1, 0, 1, 1, 0, 33};
        t[10] = new byte[]{0, 0, 0, 0, 33};
        t[11] = new byte[]{1, 0, 0, 1, 0, 33};
        t[12] = new byte[]{1, 0, 1, 0, 0, 33};
        t[13] = new byte[]{1, 0, 1, 0, 0, 1, 0, 33};
        t[14] = new byte[]{0, 1, 0, 1, 0, 33};
        t[15] = new byte[]{1, 0, 1, 0, 1, 33};
        t[16] = new byte[]{1, 0, 0, 1, 33};
        t[17] = new byte[]{1, 0, 1, 1, 1, 0, 1, 0, 33};
        t[18] = new byte[]{0, 0, 0, 1, 1, 0, 33};
        t[19] = new byte[]{0, 0, 1, 1, 1, 0, 1, 33};
        t[20] = new byte[]{1, 0, 1, 1, 1, 0, 1, 0, 0, 33};
        t[21] = new byte[]{0, 1, 0, 1, 1, 1, 0, 1, 1, 33};
        t[22] = new byte[]{1, 0, 1, 0, 1, 0, 1, 1, 33};
        t[23] = new byte[]{1, 0, 1, 0, 1, 1, 0, 1, 1, 33};
        t[24] = new byte[]{1, 0, 1, 1, 0, 33};
        t[25] = new byte[]{1, 1, 0, 33};
        t[26] = new byte[]{0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 33};
        t[27] = new byte[]{0, 0, 0, 0, 33};
        t[28] = new byte[]{0, 1, 1, 0, 1, 1, 0, 1, 0, 33};
        t[29] = new byte[]{1, 0, 1, 0, 33};
        return t;
    }

    /**
     * Thirty records, one per row of storySpeakers, so record k starts at index 5*k.
     */
    static short[] storyEvents = buildStoryEvents();

    // Records of five entries each.
    static short[] buildStoryEvents() {
        // The fourth entry of record k equals the number of flags in storySpeakers rows 0 to k-1.
        // Row 0 has 13 flags, so record 1 holds 13, and row 1 adds 5 to give 18. The fifth entry
        // is -1 in two records.
        return new short[]{
            3, 0, 0, 0, 0,
            3, 3, 1, 13, 7,
            3, 6, 3, 18, 1,
            4, 0, 1, 26, 2,
            3, 6, 3, 34, 1,
            3, 0, 0, 42, 0,
            3, 0, 0, 48, 0,
            2, 4, 3, 55, 8,
            2, 4, 3, 60, 8,
            3, 0, 3, 67, 3,
            7, 0, 0, 74, -1,
            7, 7, 0, 78, 9,
            7, 7, 0, 83, 9,
            3, 0, 0, 88, 0,
            3, 2, 3, 95, 4,
            1, 8, 0, 100, 10,
            1, 8, 0, 105, 5,
            1, 8, 0, 109, 5,
            6, 3, 0, 117, 5,
            6, 4, 1, 123, 5,
            6, 4, 1, 130, 11,
            3, 5, 3, 139, 4,
            4, 4, 1, 148, 6,
            2, 2, 7, 156, 1,
            2, 5, 0, 165, 12,
            2, 5, 0, 170, 12,
            2, 3, 0, 173, 3,
            1, 8, 0, 183, -1,
            5, 7, 2, 187, 13,
            5, 7, 2, 196, 13
        };
    }

    /**
     * Ten rows in the same shape as storySpeakers: 0/1 flags ending in 33.
     */
    static byte[][] sideQuestSpeakers = buildSideQuestSpeakers();

    /**
     * Each row's flag count, its length minus the closing 33, feeds the offsets in
     * sideQuestEvents.
     */
    static byte[][] buildSideQuestSpeakers() {
        byte[][] t = new byte[10][];
        t[0] = new byte[]{1, 0, 1, 1, 0, 1, 0, 1, 0, 33};
        t[1] = new byte[]{1, 0, 1, 1, 0, 0, 33};
        t[2] = new byte[]{1, 1, 1, 1, 0, 1, 1, 33};
        t[3] = new byte[]{1, 1, 0, 1, 1, 0, 1, 0, 33};
        t[4] = new byte[]{1, 1, 1, 1, 0, 1, 1, 0, 1, 33};
        t[5] = new byte[]{1, 0, 1, 0, 1, 1, 33};
        t[6] = new byte[]{1, 1, 1, 1, 1, 0, 33};
        t[7] = new byte[]{1, 1, 1, 0, 1, 0, 1, 33};
        t[8] = new byte[]{1, 1, 0, 1, 1, 0, 1, 0, 1, 33};
        t[9] = new byte[]{1, 0, 1, 0, 1, 33};
        return t;
    }

    static byte[] sideQuestEvents = buildSideQuestEvents();
    static byte[] buildSideQuestEvents() {
        // Thirty entries in blocks of six, and any index not assigned below stays 0.
        byte[] w = new byte[30];
        // Entries 6k+3 and 6k+4 hold the flag counts that come before sideQuestSpeakers rows 2k
        // and 2k+1. For example, w[3] is 0 by default and w[4] is 9, the flag count of row 0.
        w[0]=3; w[2]=3; w[4]=9; w[5]=3; w[6]=3; w[7]=6; w[8]=3;
        w[9]=15; w[10]=22; w[11]=1; w[12]=3; w[13]=2; w[14]=3;
        w[15]=30; w[16]=39; w[17]=4; w[18]=3; w[19]=2; w[21]=45;
        w[22]=51; w[23]=8; w[24]=4; w[25]=4; w[26]=1; w[27]=58;
        w[28]=67; w[29]=6;
        return w;
    }

    /**
     * The values rise, and the last one, 30, equals the number of storyEvents records.
     */
    static byte[] chapterEventEnds = new byte[]{6, 10, 13, 17, 21, 27, 30};
}
