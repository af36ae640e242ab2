/**
 * Holds constant lookup tables as interface fields, which are implicitly public, static and final
 * and are set up once when the interface is initialized. Most tables come from static builder
 * methods that allocate a fixed-size array and assign chosen slots, so any slot not named keeps
 * Java's default 0; the rest are array literals. Some tables hold indices into others:
 * primaryCodeTable rows point into the 120-entry tables, and the stage sprite lists point into
 * shortTableA and shortTableB. Each field is one array shared by every user, so writing an element
 * changes it for all of them.
 */
public interface CodeTables {

    /**
     * Field initializers run in the order written, but each builder fills only its own local array
     * and reads no other field. Moving these declarations around therefore changes no value, even
     * though the builders sit far below the fields that call them.
     */
    byte[][] primaryCodeTable = buildPrimaryCodeTable();
    /**
     * Every one of its 120 rows holds exactly three bytes. Rows are chosen by the entries of
     * primaryCodeTable rows, not by any count byte.
     */
    byte[][] secondaryCodeTable = buildSecondaryCodeTable();
    /**
     * The table has 114 slots, so indices run from 0 to 113. Any larger index throws
     * ArrayIndexOutOfBoundsException rather than returning 0.
     */
    byte[] signedOffsetTable = buildSignedOffsetTable();
    /**
     * Rows differ in length and carry no count prefix, unlike primaryCodeTable. A reader has to
     * use each row's array length to know where it ends.
     */
    byte[][] tertiaryCodeTable = buildTertiaryCodeTable();
    /**
     * Stored as ints rather than bytes because values such as 450 in slot 52 and 240 in slot 19
     * lie outside the byte range of -128..127.
     */
    int[] thresholdTable = buildThresholdTable();
    /**
     * Seven rows of two bytes each, and every value lies between 1 and 9. For example, row 1 is
     * {6, 8}.
     */
    byte[][] pairTable = new byte[][] {{9, 1}, {6, 8}, {7, 4}, {6, 2}, {8, 3}, {7, 2}, {8, 1}};
    /**
     * The 85 values form five runs of 17 that share a shape. Each run opens with a repeated value
     * (55, 77, 142, 136, 222) and ends with seven small values, such as 6, 12, 21, 29, 31, 26, 22
     * in the second, third and fifth runs.
     */
    int[] hudLayout = new int[] {55, 55, 40, 89, 117, 3, 19, 20, 28, 42, 3, 6, 13, 19, 21, 17, 14, 77, 77, 58, 127, 166, 9, 30, 24, 44,
            58, 6, 12, 21, 29, 31, 26, 22, 142, 142, 126, 208, 230, 9, 30, 24, 27, 57, 6, 12, 21, 29, 31, 26, 22, 136,
            136, 96, 157, 208, 3, 19, 28, 51, 52, 4, 6, 13, 19, 21, 26, 14, 222, 222, 197, 263, 310, 9, 30, 24, 52, 57,
            6, 12, 21, 29, 31, 26, 22};
    /**
     * Strictly ascending over nine values. The last step jumps from 240 to 1000, much wider than
     * any step before it.
     */
    int[] limitTable = new int[] {20, 30, 50, 80, 110, 150, 190, 240, 1000};
    /**
     * frameAnchorX and frameAnchorY are both 120 long and are read as a pair with the same index.
     * A slot that is 0 in both tables still returns 0 instead of throwing.
     */
    byte[] frameAnchorX = buildFrameAnchorX();
    byte[] frameAnchorY = buildFrameAnchorY();
    /**
     * Both short tables are 177 long and are read with the values listed in the stage sprite
     * arrays. The sprite arrays are partly built here (stages 2 to 4) and partly given as literals
     * further down.
     */
    short[] shortTableA = buildShortTableA();
    short[] shortTableB = buildShortTableB();
    short[] stage3Sprites = buildStage3Sprites();
    short[] stage4Sprites = buildStage4Sprites();
    short[] stage2Sprites = buildStage2Sprites();

    /**
     * Each row starts with a count byte followed by exactly that many entries, so row length is
     * count + 1. Row 18, {9, 47, 48, 47, 48, 47, 48, 47, 80, 81}, has nine entries after the 9.
     * Entries may repeat; each repeat is a separate position.
     */
    static byte[][] buildPrimaryCodeTable() {
        // All 53 rows are filled, so no row is null. Every entry after the count lies in 0..119,
        // which matches the 120 rows of secondaryCodeTable and the 120 slots of frameAnchorX and
        // frameAnchorY.
        byte[][] codes = new byte[53][];
        codes[0] = new byte[] {2, 0, 1};
        codes[1] = new byte[] {4, 2, 3, 4, 3};
        codes[2] = new byte[] {4, 5, 6, 7, 8};
        codes[3] = new byte[] {3, 9, 0, 0};
        codes[4] = new byte[] {3, 10, 11, 1};
        codes[5] = new byte[] {5, 19, 20, 21, 22, 23};
        codes[6] = new byte[] {5, 15, 15, 15, 15, 16};
        codes[7] = new byte[] {4, 17, 18, 18, 16};
        codes[8] = new byte[] {4, 12, 12, 13, 13};
        codes[9] = new byte[] {1, 24};
        codes[10] = new byte[] {4, 24, 25, 25, 24};
        codes[11] = new byte[] {4, 26, 27, 27, 26};
        codes[12] = new byte[] {7, 28, 28, 29, 29, 29, 0, 1};
        codes[13] = new byte[] {7, 30, 31, 32, 32, 32, 33, 33};
        codes[14] = new byte[] {5, 34, 35, 36, 37, 38};
        codes[15] = new byte[] {1, 38};
        codes[16] = new byte[] {6, 39, 40, 41, 42, 42, 42};
        codes[17] = new byte[] {8, 14, 15, 43, 44, 45, 46, 16, 14};
        // Row 43 opens with row 18's nine entries in reverse order (81, 80, 47, 48, ...) and then
        // adds one more 48, 47 pair, which gives its count of 11.
        codes[18] = new byte[] {9, 47, 48, 47, 48, 47, 48, 47, 80, 81};
        // Entries 49, 50 and 51 point at slots that are unset in both frameAnchorX and
        // frameAnchorY, so every anchor read for this row returns 0.
        codes[19] = new byte[] {5, 49, 50, 51, 51, 51};
        codes[20] = new byte[] {10, 52, 53, 52, 53, 52, 54, 54, 54, 54, 54};
        // Entries 55 to 57 are also unset in both anchor tables. Rows 24 to 28 (slots 61 to 72),
        // 34 to 36 (slots 82 to 86) and 38 (slot 88) share this property.
        codes[21] = new byte[] {4, 55, 56, 56, 57};
        codes[22] = new byte[] {3, 1, 58, 58};
        codes[23] = new byte[] {4, 59, 59, 60, 60};
        codes[24] = new byte[] {2, 61, 62};
        codes[25] = new byte[] {4, 63, 64, 65, 66};
        codes[26] = new byte[] {1, 67};
        codes[27] = new byte[] {4, 68, 68, 70, 69};
        codes[28] = new byte[] {5, 71, 71, 72, 72, 72};
        codes[29] = new byte[] {8, 73, 76, 74, 75, 73, 76, 74, 75};
        // Five of the ten entries point at slot 77, which has the smallest nonzero Y anchor, 6,
        // with an X anchor of 28.
        codes[30] = new byte[] {10, 91, 91, 92, 92, 92, 77, 77, 77, 77, 77};
        codes[31] = new byte[] {3, 34, 34, 34};
        codes[32] = new byte[] {4, 78, 78, 78, 78};
        codes[33] = new byte[] {7, 34, 35, 36, 37, 38, 37, 38};
        codes[34] = new byte[] {3, 82, 83, 83};
        codes[35] = new byte[] {6, 84, 85, 84, 85, 84, 85};
        codes[36] = new byte[] {1, 86};
        codes[37] = new byte[] {2, 87, 87};
        codes[38] = new byte[] {3, 88, 88, 88};
        codes[39] = new byte[] {6, 0, 89, 89, 89, 90, 0};
        codes[40] = new byte[] {9, 119, 93, 94, 95, 96, 96, 119, 119, 0};
        codes[41] = new byte[] {9, 97, 97, 98, 99, 99, 99, 99, 98, 0};
        codes[42] = new byte[] {6, 38, 38, 38, 38, 38, 38};
        codes[43] = new byte[] {11, 81, 80, 47, 48, 47, 48, 47, 48, 47, 48, 47};
        codes[44] = new byte[] {2, 79, 79};
        // Holds the same values as row 25. The two rows are separate array objects, so editing one
        // leaves the other as it is.
        codes[45] = new byte[] {4, 63, 64, 65, 66};
        codes[46] = new byte[] {5, 28, 28, 29, 29, 29};
        codes[47] = new byte[] {8, 100, 101, 102, 103, 104, 105, 106, 16};
        codes[48] = new byte[] {13, 107, 108, 109, 109, 109, 110, 111, 110, 111, 110, 111, 110, 111};
        codes[49] = new byte[] {7, 112, 112, 113, 113, 113, 114, 114};
        codes[50] = new byte[] {10, 118, 118, 118, 118, 35, 36, 37, 38, 37, 38};
        codes[51] = new byte[] {3, 81, 81, 81};
        // The five trailing zeros are counted entries, not padding, because the count byte is 8.
        // Entry 0 is a valid index whose secondary row is {4, 25, 0}.
        codes[52] = new byte[] {8, 0, 81, 81, 0, 0, 0, 0, 0};
        return codes;
    }

    /**
     * No row is left null and every row has three bytes. The first byte is either in 0..19 or in
     * 91..99, never in between. The second byte is at most 29 except in row 44, and the third byte
     * lies in 0..36 or is 39.
     */
    static byte[][] buildSecondaryCodeTable() {
        byte[][] codes = new byte[120][];
        codes[0] = new byte[] {4, 25, 0};
        codes[1] = new byte[] {4, 26, 0};
        codes[2] = new byte[] {3, 28, 0};
        codes[3] = new byte[] {3, 27, 0};
        codes[4] = new byte[] {3, 27, 0};
        codes[5] = new byte[] {2, 26, 1};
        codes[6] = new byte[] {1, 26, 1};
        codes[7] = new byte[] {3, 26, 1};
        codes[8] = new byte[] {3, 26, 1};
        codes[9] = new byte[] {1, 27, 0};
        codes[10] = new byte[] {4, 27, 0};
        // Row 11 is one of the rows whose first byte is in the 91..99 band. The others are rows
        // 13, 29, 43, 49, 77, 89 to 92, 96, 113 and 115 to 117.
        codes[11] = new byte[] {99, 27, 1};
        codes[12] = new byte[] {15, 25, 2};
        codes[13] = new byte[] {95, 23, 3};
        codes[14] = new byte[] {2, 23, 0};
        codes[15] = new byte[] {2, 27, 0};
        codes[16] = new byte[] {1, 22, 0};
        codes[17] = new byte[] {5, 25, 0};
        codes[18] = new byte[] {10, 21, 0};
        codes[19] = new byte[] {10, 25, 4};
        codes[20] = new byte[] {14, 21, 5};
        codes[21] = new byte[] {16, 24, 6};
        codes[22] = new byte[] {10, 26, 7};
        codes[23] = new byte[] {5, 27, 8};
        codes[24] = new byte[] {4, 19, 0};
        codes[25] = new byte[] {4, 20, 0};
        codes[26] = new byte[] {7, 20, 0};
        codes[27] = new byte[] {18, 19, 9};
        codes[28] = new byte[] {5, 25, 10};
        codes[29] = new byte[] {98, 24, 11};
        codes[30] = new byte[] {3, 25, 0};
        codes[31] = new byte[] {2, 25, 8};
        codes[32] = new byte[] {5, 27, 9};
        codes[33] = new byte[] {6, 28, 0};
        codes[34] = new byte[] {15, 25, 12};
        codes[35] = new byte[] {17, 21, 13};
        codes[36] = new byte[] {19, 11, 14};
        codes[37] = new byte[] {19, 11, 15};
        codes[38] = new byte[] {19, 8, 15};
        codes[39] = new byte[] {2, 27, 16};
        codes[40] = new byte[] {1, 27, 16};
        codes[41] = new byte[] {2, 27, 16};
        codes[42] = new byte[] {3, 26, 3};
        codes[43] = new byte[] {96, 6, 17};
        // 96 is the only second-byte value above 29 in the table.
        codes[44] = new byte[] {6, 96, 18};
        codes[45] = new byte[] {15, 7, 19};
        codes[46] = new byte[] {6, 15, 20};
        codes[47] = new byte[] {5, 27, 9};
        codes[48] = new byte[] {6, 27, 9};
        codes[49] = new byte[] {96, 20, 3};
        codes[50] = new byte[] {4, 25, 8};
        codes[51] = new byte[] {11, 26, 12};
        codes[52] = new byte[] {11, 26, 12};
        // The pattern {0, 0, 39} appears only in rows 53, 54 and 109 to 111. Primary row 20
        // reaches rows 53 and 54, and primary row 48 reaches rows 109 to 111.
        codes[53] = new byte[] {0, 0, 39};
        codes[54] = new byte[] {0, 0, 39};
        codes[55] = new byte[] {0, 19, 10};
        codes[56] = new byte[] {0, 18, 10};
        codes[57] = new byte[] {0, 17, 21};
        codes[58] = new byte[] {13, 26, 0};
        codes[59] = new byte[] {0, 24, 8};
        codes[60] = new byte[] {3, 26, 1};
        codes[61] = new byte[] {4, 25, 0};
        codes[62] = new byte[] {4, 26, 0};
        codes[63] = new byte[] {6, 27, 0};
        codes[64] = new byte[] {0, 27, 22};
        codes[65] = new byte[] {0, 27, 23};
        codes[66] = new byte[] {2, 26, 8};
        codes[67] = new byte[] {4, 26, 0};
        codes[68] = new byte[] {5, 26, 0};
        codes[69] = new byte[] {5, 26, 0};
        codes[70] = new byte[] {6, 26, 0};
        codes[71] = new byte[] {5, 26, 0};
        codes[72] = new byte[] {4, 26, 10};
        codes[73] = new byte[] {5, 11, 9};
        codes[74] = new byte[] {5, 11, 24};
        codes[75] = new byte[] {5, 11, 25};
        codes[76] = new byte[] {5, 11, 26};
        codes[77] = new byte[] {97, 10, 11};
        codes[78] = new byte[] {18, 24, 27};
        codes[79] = new byte[] {1, 19, 3};
        codes[80] = new byte[] {6, 25, 6};
        codes[81] = new byte[] {6, 26, 6};
        codes[82] = new byte[] {8, 27, 0};
        codes[83] = new byte[] {0, 27, 0};
        codes[84] = new byte[] {6, 26, 32};
        codes[85] = new byte[] {6, 27, 32};
        codes[86] = new byte[] {5, 28, 31};
        codes[87] = new byte[] {9, 21, 30};
        codes[88] = new byte[] {4, 27, 28};
        codes[89] = new byte[] {91, 24, 33};
        codes[90] = new byte[] {92, 27, 33};
        codes[91] = new byte[] {97, 19, 3};
        codes[92] = new byte[] {93, 5, 17};
        codes[93] = new byte[] {13, 26, 12};
        codes[94] = new byte[] {16, 22, 13};
        codes[95] = new byte[] {8, 14, 18};
        codes[96] = new byte[] {97, 25, 17};
        codes[97] = new byte[] {3, 23, 21};
        codes[98] = new byte[] {1, 23, 11};
        codes[99] = new byte[] {7, 22, 9};
        codes[100] = new byte[] {13, 24, 0};
        codes[101] = new byte[] {14, 25, 0};
        codes[102] = new byte[] {6, 24, 9};
        codes[103] = new byte[] {9, 26, 4};
        codes[104] = new byte[] {10, 25, 11};
        codes[105] = new byte[] {6, 28, 1};
        codes[106] = new byte[] {6, 29, 21};
        codes[107] = new byte[] {6, 25, 34};
        codes[108] = new byte[] {6, 19, 35};
        codes[109] = new byte[] {0, 0, 39};
        codes[110] = new byte[] {0, 0, 39};
        codes[111] = new byte[] {0, 0, 39};
        codes[112] = new byte[] {6, 27, 36};
        codes[113] = new byte[] {97, 25, 10};
        codes[114] = new byte[] {0, 25, 31};
        codes[115] = new byte[] {96, 29, 10};
        codes[116] = new byte[] {96, 29, 10};
        codes[117] = new byte[] {94, 29, 10};
        codes[118] = new byte[] {5, 21, 3};
        codes[119] = new byte[] {2, 18, 11};
        return codes;
    }

    /**
     * Index 0 and the unset slots 6, 18, 24 to 26, 33, 62, 63, 72, 73, 75, 78 to 81, 88, 89, 96,
     * 97, 99 and 103 keep the default 0. Java bytes are signed, so the negative values here are
     * read back as negative ints unless the reader masks them.
     */
    static byte[] buildSignedOffsetTable() {
        byte[] table = new byte[114];
        table[1] = -8;
        table[2] = -7;
        table[3] = -3;
        table[4] = 7;
        // 50 is the largest value in the table. It recurs at slots 5, 11, 32, 53, 77 and 95.
        table[5] = 50;
        table[7] = -3;
        table[8] = -6;
        table[9] = -3;
        table[10] = 6;
        table[11] = 50;
        table[12] = 7;
        table[13] = 6;
        table[14] = 5;
        table[15] = 3;
        table[16] = 2;
        table[17] = 1;
        table[19] = 7;
        table[20] = 9;
        table[21] = 10;
        table[22] = 16;
        table[23] = 6;
        table[27] = -5;
        // -19 is the smallest value in the table.
        table[28] = -19;
        table[29] = -8;
        table[30] = 12;
        table[31] = 13;
        table[32] = 50;
        table[34] = -10;
        table[35] = 13;
        table[36] = -10;
        table[37] = 2;
        table[38] = 10;
        table[39] = 12;
        table[40] = 10;
        table[41] = 8;
        table[42] = -6;
        table[43] = -8;
        table[44] = -5;
        table[45] = -4;
        table[46] = -3;
        table[47] = -2;
        table[48] = -1;
        table[49] = -8;
        table[50] = -4;
        table[51] = 2;
        table[52] = 4;
        table[53] = 50;
        table[54] = -1;
        table[55] = 1;
        table[56] = 10;
        table[57] = 11;
        table[58] = 12;
        table[59] = 13;
        table[60] = 10;
        table[61] = 11;
        // Slots 64 to 71 step down 10, 8, 6, 5, 4, 3, 2, 1. Slots 12 to 17 follow a similar fall
        // from 7 to 1.
        table[64] = 10;
        table[65] = 8;
        table[66] = 6;
        table[67] = 5;
        table[68] = 4;
        table[69] = 3;
        table[70] = 2;
        table[71] = 1;
        table[74] = -14;
        table[76] = 6;
        table[77] = 50;
        table[82] = 8;
        table[83] = -2;
        table[84] = -6;
        table[85] = -7;
        table[86] = -1;
        table[87] = -1;
        table[90] = -8;
        table[91] = -8;
        table[92] = -4;
        table[93] = 6;
        table[94] = 9;
        table[95] = 50;
        table[98] = -4;
        table[100] = 10;
        table[101] = 2;
        table[102] = 1;
        // Slots 104 to 113 climb from -16 to -1 and fill the table up to its last index. Slots 43
        // to 48 show the same kind of climb from -8 to -1.
        table[104] = -16;
        table[105] = -12;
        table[106] = -10;
        table[107] = -8;
        table[108] = -6;
        table[109] = -5;
        table[110] = -4;
        table[111] = -3;
        table[112] = -2;
        table[113] = -1;
        return table;
    }

    /**
     * Unlike primaryCodeTable, the first byte of a row is not a count. Row 2 starts with 44 but
     * has six values after it.
     */
    static byte[][] buildTertiaryCodeTable() {
        byte[][] codes = new byte[10][];
        // Row 0 has 16 values. They fall from 3 to 0 over slots 0 to 5, stay 0 through slot 8, and
        // rise again to 4 by slots 14 and 15.
        codes[0] = new byte[] {3, 2, 2, 1, 1, 0, 0, 0, 0, 1, 1, 2, 2, 3, 4, 4};
        // Rows 1, 2 and 5 to 8 each hold seven values, while rows 3, 4 and 9 hold four, two and
        // five.
        codes[1] = new byte[] {9, 29, 18, 9, 16, 10, 8};
        codes[2] = new byte[] {44, 40, 44, 44, 40, 44, 44};
        codes[3] = new byte[] {33, 1, 2, 67};
        codes[4] = new byte[] {33, 5};
        // Rows 5 and 6 are the only rows with negative values. Row 6 mixes them with positive
        // values such as 2 and 33.
        codes[5] = new byte[] {-74, -67, -28, 5, 51, 25, -45};
        codes[6] = new byte[] {2, -63, -58, -62, -70, -8, 33};
        codes[7] = new byte[] {0, 0, 93, 0, 49, 14, 17};
        codes[8] = new byte[] {9, 22, 22, 95, 0, 24, 80};
        codes[9] = new byte[] {0, 3, 0, 3, 0};
        return codes;
    }

    /**
     * Slots 54, 63 to 65, 69 and 86 are never set, so they hold 0. A 0 read from one of them looks
     * the same as a stored 0.
     */
    static int[] buildThresholdTable() {
        int[] table = new int[97];
        // Slots 0 to 9 rise from 35 to 200, and slots 10 to 19 rise from 30 to 240, giving two
        // ascending runs of ten values.
        table[0] = 35;
        table[1] = 40;
        table[2] = 50;
        table[3] = 60;
        table[4] = 70;
        table[5] = 80;
        table[6] = 100;
        table[7] = 130;
        table[8] = 150;
        table[9] = 200;
        table[10] = 30;
        table[11] = 40;
        table[12] = 50;
        table[13] = 60;
        table[14] = 70;
        table[15] = 88;
        table[16] = 100;
        table[17] = 160;
        table[18] = 176;
        table[19] = 240;
        // Slots 20 to 47 are mostly negative. Slots 36 to 41 repeat the triple -35, -10, 15 twice,
        // and slots 42 to 44 and 45 to 47 hold the same value three times each.
        table[20] = -60;
        table[21] = -60;
        table[22] = -24;
        table[23] = 6;
        table[24] = -60;
        table[25] = 6;
        table[26] = -59;
        table[27] = 57;
        table[28] = -60;
        table[29] = -31;
        table[30] = -31;
        table[31] = -31;
        table[32] = 9;
        table[33] = 9;
        table[34] = 55;
        table[35] = -60;
        table[36] = -35;
        table[37] = -10;
        table[38] = 15;
        table[39] = -35;
        table[40] = -10;
        table[41] = 15;
        table[42] = -36;
        table[43] = -36;
        table[44] = -36;
        table[45] = -20;
        table[46] = -20;
        table[47] = -20;
        table[48] = 70;
        table[49] = 120;
        table[50] = 30;
        table[51] = 180;
        // 450 is the largest value in the table and the reason an int array is needed.
        table[52] = 450;
        table[53] = 200;
        // Slots 55 to 60 rise steadily from 45 to 233.
        table[55] = 45;
        table[56] = 97;
        table[57] = 131;
        table[58] = 159;
        table[59] = 217;
        table[60] = 233;
        table[61] = -57;
        table[62] = -33;
        table[66] = 43;
        // Slots 67 to 78 hold only nonpositive values, with slot 69 unset at 0. Slots 75 to 78
        // alternate between -98 and -104.
        table[67] = -100;
        table[68] = -58;
        table[70] = -102;
        table[71] = -86;
        table[72] = -39;
        table[73] = -60;
        table[74] = -83;
        table[75] = -98;
        table[76] = -104;
        table[77] = -98;
        table[78] = -104;
        // From here to the end the values are small and positive, except -58 at slot 85 and the
        // unset 0 at slot 86.
        table[79] = 22;
        table[80] = 9;
        table[81] = 18;
        table[82] = 6;
        table[83] = 8;
        table[84] = 10;
        table[85] = -58;
        table[87] = 24;
        table[88] = 22;
        table[89] = 28;
        table[90] = 25;
        table[91] = 2;
        table[92] = 52;
        table[93] = 72;
        table[94] = 34;
        table[95] = 22;
        table[96] = 30;
        return table;
    }

    /**
     * Slots that are not set, such as 49-51, 55-57, 61-72, 82-86, 88, 115 and 117, stay 0. This
     * table is 120 long, like frameAnchorY, so both can be read with the same index.
     */
    static byte[] buildFrameAnchorX() {
        byte[] frameAnchorX = new byte[120];
        frameAnchorX[0] = 10;     // 0x0
        frameAnchorX[1] = 10;     // 0x1
        frameAnchorX[2] = 4;     // 0x2
        frameAnchorX[3] = 6;     // 0x3
        frameAnchorX[4] = 14;     // 0x4
        frameAnchorX[5] = 14;     // 0x5
        frameAnchorX[6] = 14;     // 0x6
        frameAnchorX[7] = 10;     // 0x7
        frameAnchorX[8] = 6;     // 0x8
        frameAnchorX[9] = 10;     // 0x9
        frameAnchorX[10] = 12;     // 0xA
        frameAnchorX[11] = 10;     // 0xB
        frameAnchorX[12] = 12;     // 0xC
        frameAnchorX[13] = 10;     // 0xD
        frameAnchorX[14] = 10;     // 0xE
        frameAnchorX[15] = 8;     // 0xF
        frameAnchorX[16] = 6;     // 0x10
        frameAnchorX[17] = 8;     // 0x11
        frameAnchorX[18] = 8;     // 0x12
        frameAnchorX[19] = 18;     // 0x13
        frameAnchorX[20] = 16;     // 0x14
        frameAnchorX[21] = 24;     // 0x15
        frameAnchorX[22] = 16;     // 0x16
        frameAnchorX[23] = 10;     // 0x17
        frameAnchorX[24] = 8;     // 0x18
        frameAnchorX[25] = 8;     // 0x19
        frameAnchorX[26] = 16;     // 0x1A
        frameAnchorX[27] = 30;     // 0x1B
        frameAnchorX[28] = 14;     // 0x1C
        frameAnchorX[29] = 12;     // 0x1D
        frameAnchorX[30] = 12;     // 0x1E
        frameAnchorX[31] = 10;     // 0x1F
        frameAnchorX[32] = 10;     // 0x20
        frameAnchorX[33] = 20;     // 0x21
        frameAnchorX[34] = 12;     // 0x22
        frameAnchorX[35] = 24;     // 0x23
        frameAnchorX[36] = 18;     // 0x24
        frameAnchorX[37] = 18;     // 0x25
        frameAnchorX[38] = 18;     // 0x26
        frameAnchorX[39] = 14;     // 0x27
        frameAnchorX[40] = 14;     // 0x28
        frameAnchorX[41] = 10;     // 0x29
        frameAnchorX[42] = 10;     // 0x2A
        frameAnchorX[43] = 8;     // 0x2B
        frameAnchorX[44] = 10;     // 0x2C
        frameAnchorX[45] = 8;     // 0x2D
        frameAnchorX[46] = 12;     // 0x2E
        frameAnchorX[47] = 6;     // 0x2F
        frameAnchorX[48] = 10;     // 0x30
        frameAnchorX[52] = 8;     // 0x34
        frameAnchorX[53] = 38;     // 0x35
        frameAnchorX[54] = 16;     // 0x36
        frameAnchorX[58] = 10;     // 0x3A
        frameAnchorX[59] = 8;     // 0x3B
        frameAnchorX[60] = 2;     // 0x3C
        frameAnchorX[73] = 16;     // 0x49
        frameAnchorX[74] = 24;     // 0x4A
        frameAnchorX[75] = 4;     // 0x4B
        frameAnchorX[76] = 4;     // 0x4C
        frameAnchorX[77] = 28;     // 0x4D
        frameAnchorX[78] = 18;     // 0x4E
        frameAnchorX[79] = 8;     // 0x4F
        frameAnchorX[80] = 14;     // 0x50
        frameAnchorX[81] = 12;     // 0x51
        frameAnchorX[87] = 16;     // 0x57
        frameAnchorX[89] = 10;     // 0x59
        frameAnchorX[90] = 20;     // 0x5A
        frameAnchorX[91] = 8;     // 0x5B
        frameAnchorX[92] = 22;     // 0x5C
        frameAnchorX[93] = 12;     // 0x5D
        frameAnchorX[94] = 12;     // 0x5E
        frameAnchorX[95] = 26;     // 0x5F
        frameAnchorX[96] = 22;     // 0x60
        frameAnchorX[97] = 20;     // 0x61
        frameAnchorX[98] = 12;     // 0x62
        frameAnchorX[99] = 10;     // 0x63
        frameAnchorX[100] = 22;    // 0x64
        frameAnchorX[101] = 20;    // 0x65
        frameAnchorX[102] = 16;    // 0x66
        frameAnchorX[103] = 18;    // 0x67
        frameAnchorX[104] = 28;    // 0x68
        frameAnchorX[105] = 16;    // 0x69
        frameAnchorX[106] = 16;    // 0x6A
        frameAnchorX[107] = 14;    // 0x6B
        frameAnchorX[108] = 14;    // 0x6C
        frameAnchorX[109] = 20;    // 0x6D
        frameAnchorX[110] = 32;    // 0x6E
        frameAnchorX[111] = 32;    // 0x6F
        frameAnchorX[112] = 24;    // 0x70
        frameAnchorX[113] = 20;    // 0x71
        frameAnchorX[114] = 14;    // 0x72
        // Slot 116 has an X anchor of 2 even though its neighbors 115 and 117 have none. None of
        // the entries in primaryCodeTable points to slots 115 to 117.
        frameAnchorX[116] = 2;    // 0x74
        frameAnchorX[118] = 14;    // 0x76
        frameAnchorX[119] = 6;    // 0x77
        return frameAnchorX;
    }

    /**
     * This table fills more slots than frameAnchorX does, including 115 and 117. The same index can
     * therefore be 0 here in fewer places than in frameAnchorX.
     */
    static byte[] buildFrameAnchorY() {
        byte[] frameAnchorY = new byte[120];
        frameAnchorY[0] = 30;     // 0x0
        frameAnchorY[1] = 32;     // 0x1
        frameAnchorY[2] = 32;     // 0x2
        frameAnchorY[3] = 30;     // 0x3
        frameAnchorY[4] = 30;     // 0x4
        frameAnchorY[5] = 30;     // 0x5
        frameAnchorY[6] = 32;     // 0x6
        frameAnchorY[7] = 28;     // 0x7
        frameAnchorY[8] = 28;     // 0x8
        frameAnchorY[9] = 34;     // 0x9
        frameAnchorY[10] = 34;     // 0xA
        frameAnchorY[11] = 30;     // 0xB
        frameAnchorY[12] = 36;     // 0xC
        frameAnchorY[13] = 30;     // 0xD
        frameAnchorY[14] = 24;     // 0xE
        frameAnchorY[15] = 32;     // 0xF
        frameAnchorY[16] = 22;     // 0x10
        frameAnchorY[17] = 26;     // 0x11
        frameAnchorY[18] = 20;     // 0x12
        frameAnchorY[19] = 26;     // 0x13
        frameAnchorY[20] = 34;     // 0x14
        frameAnchorY[21] = 38;     // 0x15
        frameAnchorY[22] = 36;     // 0x16
        frameAnchorY[23] = 28;     // 0x17
        frameAnchorY[24] = 18;     // 0x18
        frameAnchorY[25] = 20;     // 0x19
        frameAnchorY[26] = 18;     // 0x1A
        frameAnchorY[27] = 26;     // 0x1B
        frameAnchorY[28] = 28;     // 0x1C
        frameAnchorY[29] = 30;     // 0x1D
        frameAnchorY[30] = 30;     // 0x1E
        frameAnchorY[31] = 28;     // 0x1F
        frameAnchorY[32] = 54;     // 0x20
        frameAnchorY[33] = 46;     // 0x21
        frameAnchorY[34] = 30;     // 0x22
        frameAnchorY[35] = 34;     // 0x23
        frameAnchorY[36] = 20;     // 0x24
        frameAnchorY[37] = 20;     // 0x25
        frameAnchorY[38] = 8;     // 0x26
        frameAnchorY[39] = 34;     // 0x27
        frameAnchorY[40] = 30;     // 0x28
        frameAnchorY[41] = 32;     // 0x29
        frameAnchorY[42] = 30;     // 0x2A
        frameAnchorY[43] = 12;     // 0x2B
        frameAnchorY[44] = 8;     // 0x2C
        frameAnchorY[45] = 10;     // 0x2D
        frameAnchorY[46] = 8;     // 0x2E
        frameAnchorY[47] = 60;     // 0x2F
        frameAnchorY[48] = 60;     // 0x30
        frameAnchorY[52] = 30;     // 0x34
        frameAnchorY[53] = 70;     // 0x35
        frameAnchorY[54] = 50;     // 0x36
        frameAnchorY[58] = 36;     // 0x3A
        frameAnchorY[59] = 30;     // 0x3B
        frameAnchorY[60] = 54;     // 0x3C
        frameAnchorY[73] = 36;     // 0x49
        frameAnchorY[74] = 36;     // 0x4A
        frameAnchorY[75] = 36;     // 0x4B
        frameAnchorY[76] = 36;     // 0x4C
        // 6 is the smallest nonzero Y anchor. Slot 77 pairs it with a large X anchor of 28.
        frameAnchorY[77] = 6;     // 0x4D
        frameAnchorY[78] = 32;     // 0x4E
        frameAnchorY[79] = 22;     // 0x4F
        frameAnchorY[80] = 28;     // 0x50
        frameAnchorY[81] = 28;     // 0x51
        frameAnchorY[87] = 20;     // 0x57
        frameAnchorY[89] = 54;     // 0x59
        frameAnchorY[90] = 44;     // 0x5A
        frameAnchorY[91] = 22;     // 0x5B
        frameAnchorY[92] = 14;     // 0x5C
        frameAnchorY[93] = 52;     // 0x5D
        frameAnchorY[94] = 54;     // 0x5E
        frameAnchorY[95] = 56;     // 0x5F
        frameAnchorY[96] = 46;     // 0x60
        frameAnchorY[97] = 30;     // 0x61
        frameAnchorY[98] = 30;     // 0x62
        frameAnchorY[99] = 54;     // 0x63
        frameAnchorY[100] = 26;    // 0x64
        frameAnchorY[101] = 30;    // 0x65
        frameAnchorY[102] = 26;    // 0x66
        frameAnchorY[103] = 30;    // 0x67
        frameAnchorY[104] = 30;    // 0x68
        frameAnchorY[105] = 34;    // 0x69
        frameAnchorY[106] = 48;    // 0x6A
        frameAnchorY[107] = 26;    // 0x6B
        frameAnchorY[108] = 18;    // 0x6C
        frameAnchorY[109] = 54;    // 0x6D
        frameAnchorY[110] = 10;    // 0x6E
        frameAnchorY[111] = 12;    // 0x6F
        frameAnchorY[112] = 36;    // 0x70
        frameAnchorY[113] = 28;    // 0x71
        frameAnchorY[114] = 34;    // 0x72
        frameAnchorY[115] = 34;    // 0x73
        frameAnchorY[116] = 38;    // 0x74
        frameAnchorY[117] = 34;    // 0x75
        frameAnchorY[118] = 30;    // 0x76
        frameAnchorY[119] = 20;    // 0x77
        return frameAnchorY;
    }


    /**
     * This array has 177 slots, the same size as shortTableB. Every value in the sprite lists below
     * is at most 176, so each one is a valid index into either table.
     */
    static short[] buildShortTableA() {
        // Only 15 of the 177 slots are nonzero. The largest is 32 at slot 175, and slot 0 stays 0,
        // so the 0 in slot 1 of the built stage lists reads 0 here.
        short[] shortTableA = new short[177];
        shortTableA[3] = 15;
        shortTableA[99] = 7;
        shortTableA[107] = 14;
        shortTableA[144] = 14;
        shortTableA[147] = 14;
        shortTableA[149] = 14;
        shortTableA[157] = 14;
        shortTableA[160] = 14;
        shortTableA[170] = 6;
        shortTableA[171] = 6;
        shortTableA[172] = 6;
        shortTableA[173] = 7;
        shortTableA[174] = 7;
        shortTableA[175] = 32;
        shortTableA[176] = 14;
        return shortTableA;
    }

    /**
     * Only slots 65 and 169 hold negative values, -1 and -9. Slot 65 is reached through
     * stage1Sprites, and slot 169 is the last element of stage2Sprites, stage3Sprites and
     * stage4Sprites.
     */
    static short[] buildShortTableB() {
        short[] shortTableB = new short[177];
        shortTableB[2] = 24;
        shortTableB[5] = 16;
        shortTableB[6] = 15;
        shortTableB[7] = 35;
        shortTableB[10] = 29;
        shortTableB[12] = 23;
        shortTableB[15] = 44;
        shortTableB[17] = 30;
        shortTableB[18] = 22;
        shortTableB[19] = 17;
        shortTableB[20] = 38;
        shortTableB[22] = 16;
        shortTableB[23] = 11;
        shortTableB[24] = 26;
        shortTableB[28] = 37;
        shortTableB[29] = 14;
        shortTableB[31] = 23;
        shortTableB[32] = 20;
        shortTableB[34] = 23;
        shortTableB[35] = 54;
        shortTableB[39] = 27;
        shortTableB[46] = 17;
        shortTableB[50] = 31;
        shortTableB[51] = 35;
        shortTableB[52] = 25;
        shortTableB[53] = 7;
        shortTableB[54] = 14;
        shortTableB[55] = 39;
        shortTableB[57] = 35;
        shortTableB[58] = 60;
        shortTableB[59] = 21;
        shortTableB[60] = 20;
        shortTableB[62] = 46;
        shortTableB[63] = 22;
        shortTableB[64] = 48;
        shortTableB[65] = -1;
        shortTableB[67] = 21;
        shortTableB[68] = 28;
        shortTableB[69] = 21;
        shortTableB[71] = 27;
        shortTableB[73] = 51;
        shortTableB[77] = 43;
        shortTableB[79] = 37;
        shortTableB[80] = 44;
        shortTableB[81] = 39;
        shortTableB[82] = 32;
        shortTableB[83] = 22;
        shortTableB[87] = 17;
        shortTableB[88] = 15;
        shortTableB[89] = 28;
        shortTableB[90] = 11;
        shortTableB[91] = 25;
        shortTableB[93] = 14;
        shortTableB[97] = 24;
        shortTableB[98] = 25;
        shortTableB[99] = 11;
        shortTableB[100] = 32;
        shortTableB[101] = 17;
        shortTableB[102] = 24;
        shortTableB[103] = 20;
        shortTableB[104] = 13;
        shortTableB[105] = 14;
        shortTableB[108] = 13;
        shortTableB[109] = 21;
        shortTableB[110] = 37;
        shortTableB[112] = 6;
        shortTableB[113] = 19;
        shortTableB[114] = 7;
        shortTableB[119] = 22;
        shortTableB[120] = 35;
        shortTableB[121] = 30;
        shortTableB[122] = 38;
        shortTableB[124] = 10;
        shortTableB[125] = 7;
        shortTableB[126] = 7;
        shortTableB[128] = 19;
        shortTableB[130] = 36;
        shortTableB[132] = 18;
        shortTableB[135] = 36;
        shortTableB[136] = 41;
        shortTableB[138] = 50;
        shortTableB[140] = 14;
        shortTableB[141] = 23;
        shortTableB[142] = 15;
        shortTableB[143] = 30;
        shortTableB[145] = 50;
        shortTableB[150] = 30;
        shortTableB[151] = 30;
        shortTableB[152] = 22;
        shortTableB[153] = 14;
        shortTableB[154] = 28;
        shortTableB[155] = 9;
        shortTableB[156] = 11;
        shortTableB[158] = 42;
        shortTableB[162] = 22;
        shortTableB[166] = 20;
        shortTableB[167] = 25;
        // With shortTableA[169] being 0, index 169 reads (0, -9) across the two tables.
        shortTableB[169] = -9;
        shortTableB[170] = 15;
        shortTableB[171] = 15;
        shortTableB[172] = 15;
        shortTableB[173] = 15;
        shortTableB[174] = 14;
        shortTableB[175] = 42;
        shortTableB[176] = 50;
        return shortTableB;
    }

    /**
     * The order is not ascending (43, 33, 140, 121, ...), so a lookup in these literal lists
     * cannot rely on binary search.
     */
    short[] titleSprites = new short[] {43, 33, 140, 121, 141,      136, 143, 146, 49};
    /**
     * Holds 28 values. It opens with 42, 43, 33 out of order and then runs upward, as
     * stage7Sprites also does.
     */
    short[] stage1Sprites = new short[] {42, 43, 33,    34,  38, 39, 46, 47, 48, 49, 50, 53, 54, 55,          61,          63, 65,          66, 68, 70, 71, 72, 73, 74, 75,                                      126,     146,          173};

    /**
     * Builds a list of 37 slots, which index 36 fills exactly. Slot 1 is never assigned and stays
     * 0. The first value, 99, maps to 7 in shortTableA and 11 in shortTableB.
     */
    static short[] buildStage3Sprites() {
        short[] vals = new short[37];
        vals[0] = 99;
        vals[2] = 2;
        vals[3] = 3;
        vals[4] = 4;
        vals[5] = 5;
        vals[6] = 6;
        vals[7] = 7;
        vals[8] = 8;
        vals[9] = 9;
        vals[10] = 11;
        vals[11] = 12;
        vals[12] = 14;
        vals[13] = 15;
        vals[14] = 23;
        vals[15] = 29;
        vals[16] = 76;
        vals[17] = 80;
        vals[18] = 86;
        vals[19] = 87;
        vals[20] = 88;
        vals[21] = 90;
        vals[22] = 91;
        vals[23] = 94;
        vals[24] = 98;
        vals[25] = 100;
        vals[26] = 101;
        vals[27] = 102;
        vals[28] = 103;
        vals[29] = 104;
        vals[30] = 109;
        vals[31] = 111;
        vals[32] = 145;
        vals[33] = 147;
        vals[34] = 149;
        vals[35] = 175;
        // 169 goes in after 175, so the tail is not ascending.
        vals[36] = 169;
        return vals;
    }

    /**
     * Holds 18 values. It ends with 176 followed by 170, 171 and 172, so it is not sorted; slots
     * 170 to 172 read 6 in shortTableA and 15 in shortTableB.
     */
    short[] stage5Sprites = new short[] {42, 43, 136, 143, 146, 150, 151, 152, 153, 154, 155, 156, 158, 162, 176,      170, 171, 172};

    /**
     * This follows the same layout as stage3Sprites: 99 first, a 0 in slot 1, then ascending values
     * with 169 placed last out of order.
     */
    static short[] buildStage4Sprites() {
        // Builds a list of 22 slots, so the last assigned index, 21, fills it. Adding a value
        // means enlarging the allocation first, or the assignment throws.
        short[] vals = new short[22];
        vals[0] = 99;
        vals[2] = 4;
        vals[3] = 7;
        vals[4] = 15;
        vals[5] = 19;
        vals[6] = 24;
        vals[7] = 27;
        vals[8] = 31;
        vals[9] = 32;
        vals[10] = 76;
        vals[11] = 86;
        vals[12] = 87;
        vals[13] = 88;
        vals[14] = 91;
        vals[15] = 94;
        vals[16] = 104;
        vals[17] = 157;
        vals[18] = 160;
        vals[19] = 167;
        vals[20] = 175;
        vals[21] = 169;
        return vals;
    }

    /**
     * Holds 14 values. Of these, 173 and 174 map to nonzero values in both short tables, namely
     * (7, 15) and (7, 14).
     */
    short[] stage7Sprites = new short[] {42, 43, 33,    49,                              68,                      121, 136, 140, 141, 142, 143, 146,      173, 174};

    /**
     * This also follows the stage3Sprites layout, with 99 first, 0 in slot 1, and 169 last after
     * 176.
     */
    static short[] buildStage2Sprites() {
        // Builds a list of 38 slots, the longest of the built lists. Index 37 receives 169 after
        // 176 has been placed at index 36.
        short[] vals = new short[38];
        vals[0] = 99;
        vals[2] = 4;
        vals[3] = 7;
        vals[4] = 9;
        vals[5] = 11;
        vals[6] = 12;
        vals[7] = 14;
        vals[8] = 19;
        vals[9] = 27;
        vals[10] = 29;
        vals[11] = 31;
        vals[12] = 32;
        vals[13] = 76;
        vals[14] = 80;
        vals[15] = 83;
        vals[16] = 86;
        vals[17] = 88;
        vals[18] = 90;
        vals[19] = 91;
        vals[20] = 94;
        vals[21] = 97;
        vals[22] = 100;
        vals[23] = 102;
        vals[24] = 103;
        vals[25] = 104;
        vals[26] = 105;
        vals[27] = 107;
        vals[28] = 108;
        vals[29] = 109;
        vals[30] = 111;
        vals[31] = 144;
        vals[32] = 145;
        vals[33] = 166;
        vals[34] = 167;
        vals[35] = 175;
        vals[36] = 176;
        vals[37] = 169;
        return vals;
    }

    /**
     * Holds 24 values and starts with 76, with 99 second rather than first as in the built lists.
     * Many entries, such as 116 to 118, are 0 in both shortTableA and shortTableB.
     */
    short[] stage6Sprites = new short[] {76, 99, 112, 113, 114,     116, 117, 118, 119, 120, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 173, 176};
}
