/**
 * Builds fixed byte tables once, when the interface is first initialized, and exposes them as
 * shared constants. Three tables hold twelve rows of four bytes each. Their zero positions match
 * row by row, but their magnitudes differ. Four smaller tables hold four two-byte rows each. Every
 * field is implicitly public, static and final, and the fields are filled in declaration order by
 * the static builders placed beside them.
 */
public interface OffsetTable {

    /**
     * Rows 0, 2 and 10 are {0,0,24,0}. Rows 1 and 3 are {0,-11,10,-11}, while row 11 is
     * {0,-11,24,-11}. Rows 4, 6 and 8 are {24,0,24,-11}, and rows 5, 7 and 9 are {0,0,0,-11}. This
     * is the only one of the three tables whose rows 1 and 3 differ from row 11.
     */
    byte[][] leftOffsets = initLeftOffsets();

    /**
     * Arrays start zero-filled, so each row writes only its nonzero slots and every other slot
     * reads 0.
     */
    static byte[][] initLeftOffsets() {
        byte[][] data = new byte[12][];

        byte[] block00 = new byte[4];
        block00[2] = 24;
        data[0] = block00;

        data[1] = new byte[]{0, -11, 10, -11};

        byte[] block02 = new byte[4];
        block02[2] = 24;
        data[2] = block02;

        data[3] = new byte[]{0, -11, 10, -11};

        byte[] block04 = new byte[4];
        block04[0] = 24;
        block04[2] = 24;
        block04[3] = -11;
        data[4] = block04;

        byte[] block05 = new byte[4];
        block05[3] = -11;
        data[5] = block05;

        byte[] block06 = new byte[4];
        block06[0] = 24;
        block06[2] = 24;
        block06[3] = -11;
        data[6] = block06;

        byte[] block07 = new byte[4];
        block07[3] = -11;
        data[7] = block07;

        byte[] block08 = new byte[4];
        block08[0] = 24;
        block08[2] = 24;
        block08[3] = -11;
        data[8] = block08;

        byte[] block09 = new byte[4];
        block09[3] = -11;
        data[9] = block09;

        byte[] block10 = new byte[4];
        block10[2] = 24;
        data[10] = block10;

        byte[] block11 = new byte[4];
        block11[1] = -11;
        block11[2] = 24;
        block11[3] = -11;
        data[11] = block11;

        return data;
    }

    /**
     * Follows the same row layout as leftOffsets, using 35 and -25. For example, rows 4, 6 and 8
     * are {35,0,35,-25}, and rows 1, 3 and 11 all equal {0,-25,35,-25}.
     */
    byte[][] rightOffsets = initRightOffsets();

    static byte[][] initRightOffsets() {
        byte[][] data = new byte[12][];

        byte[] block00 = new byte[4];
        block00[2] = 35;
        data[0] = block00;

        data[1] = new byte[]{0, -25, 35, -25};

        byte[] block02 = new byte[4];
        block02[2] = 35;
        data[2] = block02;

        data[3] = new byte[]{0, -25, 35, -25};

        byte[] block04 = new byte[4];
        block04[0] = 35;
        block04[2] = 35;
        block04[3] = -25;
        data[4] = block04;

        byte[] block05 = new byte[4];
        block05[3] = -25;
        data[5] = block05;

        byte[] block06 = new byte[4];
        block06[0] = 35;
        block06[2] = 35;
        block06[3] = -25;
        data[6] = block06;

        byte[] block07 = new byte[4];
        block07[3] = -25;
        data[7] = block07;

        byte[] block08 = new byte[4];
        block08[0] = 35;
        block08[2] = 35;
        block08[3] = -25;
        data[8] = block08;

        byte[] block09 = new byte[4];
        block09[3] = -25;
        data[9] = block09;

        byte[] block10 = new byte[4];
        block10[2] = 35;
        data[10] = block10;

        byte[] block11 = new byte[4];
        block11[1] = -25;
        block11[2] = 35;
        block11[3] = -25;
        data[11] = block11;

        return data;
    }

    /**
     * Follows the same row layout with 17 and -10. Rows 0, 2 and 10 are {0,0,17,0}, rows 5, 7 and
     * 9 are {0,0,0,-10}, and rows 1, 3 and 11 are {0,-10,17,-10}.
     */
    byte[][] topOffsets = initTopOffsets();

    static byte[][] initTopOffsets() {
        byte[][] data = new byte[12][];

        byte[] block00 = new byte[4];
        block00[2] = 17;
        data[0] = block00;

        data[1] = new byte[]{0, -10, 17, -10};

        byte[] block02 = new byte[4];
        block02[2] = 17;
        data[2] = block02;

        data[3] = new byte[]{0, -10, 17, -10};

        byte[] block04 = new byte[4];
        block04[0] = 17;
        block04[2] = 17;
        block04[3] = -10;
        data[4] = block04;

        byte[] block05 = new byte[4];
        block05[3] = -10;
        data[5] = block05;

        byte[] block06 = new byte[4];
        block06[0] = 17;
        block06[2] = 17;
        block06[3] = -10;
        data[6] = block06;

        byte[] block07 = new byte[4];
        block07[3] = -10;
        data[7] = block07;

        byte[] block08 = new byte[4];
        block08[0] = 17;
        block08[2] = 17;
        block08[3] = -10;
        data[8] = block08;

        byte[] block09 = new byte[4];
        block09[3] = -10;
        data[9] = block09;

        byte[] block10 = new byte[4];
        block10[2] = 17;
        data[10] = block10;

        byte[] block11 = new byte[4];
        block11[1] = -10;
        block11[2] = 17;
        block11[3] = -10;
        data[11] = block11;

        return data;
    }

    /**
     * Each corner table has four rows of two bytes. The first byte ranges from 1 to 14, and the
     * second is always negative, from -8 to -27. Table C repeats {7,-15} in every row except row
     * 2, which is {9,-15}.
     */
    byte[][] cornerOffsetA = {{13, -27}, {4, -26}, {1, -27}, {3, -27}};
    byte[][] cornerOffsetB = {{11, -23}, {13, -17}, {4, -8}, {3, -18}};
    byte[][] cornerOffsetC = {{7, -15}, {7, -15}, {9, -15}, {7, -15}};
    byte[][] cornerOffsetD = {{14, -15}, {10, -12}, {1, -12}, {1, -13}};

    /**
     * Declared after every table, so initialize() runs last in textual initialization order, and
     * this field always holds true.
     */
    boolean initialized = initialize();

    static boolean initialize() {
        byte[][] points = {{-1, -11, 24, -11}, {24, -11, 24, -3}, {-1, 3, 26, 3}, {-1, -11, -1, -3}};

        byte[][] edges = new byte[4][];

        byte[] edge0 = new byte[4];
        edge0[1] = -5;
        edge0[2] = 10;
        edge0[3] = -5;
        edges[0] = edge0;

        edges[1] = new byte[]{10, -7, 10, -2};

        byte[] edge2 = new byte[4];
        edge2[1] = -5;
        edge2[2] = 12;
        edge2[3] = -5;
        edges[2] = edge2;

        byte[] edge3 = new byte[4];
        edge3[1] = -5;
        edge3[3] = -1;
        edges[3] = edge3;

        int[] palette = new int[8];
        palette[0] = 16777215;
        palette[2] = 16711680;
        palette[3] = 65280;
        palette[4] = 255;
        palette[5] = 3355443;
        palette[6] = 3368550;
        palette[7] = 52326;
        return true;
    }
}
