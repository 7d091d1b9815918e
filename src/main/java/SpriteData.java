/**
 * Defines four constant tables, filled once when the interface is first initialized. Three have
 * one row for each of sixteen frames, and one is a four-row table of corner pairs. The fields are
 * initialized in declaration order through their static builders, and no builder reads another
 * table, so their relative order does not affect the results. Arrays are allocated zero-filled and
 * each builder writes only nonzero entries, so any slot left unassigned holds 0.
 */
public interface SpriteData {

    int[][] frameBounds = initFrameBounds();
    byte[][] frameOffsets = initFrameOffsets();
    byte[][] frameSteps = initFrameSteps();
    byte[][] frameCorners = initFrameCorners();

    /**
     * Each of the 16 rows has 8 ints. In every row exactly one of slots 0 and 1 is nonzero, always
     * 4 or -4, and slot 3 is never set. Slot 2 ranges from 0 to 3 and fixes slots 4, 5 and 7: 0
     * gives 96, 58, 180; 1 gives 24, 58, 0; 2 gives 64, 64, 270; 3 gives 64, 96, 90. Slot 6 holds
     * a different multiple of 9, from 36 to 171, in each row. For example, frame 4 holds 81 and
     * frame 5 holds 72.
     */
    static int[][] initFrameBounds() {
        int[][] frames = new int[16][];

        int[] frame0 = new int[8];
        frame0[0] = -4;
        frame0[4] = 96;
        frame0[5] = 58;
        frame0[6] = 36;
        frame0[7] = 180;
        frames[0] = frame0;

        int[] frame1 = new int[8];
        frame1[0] = 4;
        frame1[2] = 1;
        frame1[4] = 24;
        frame1[5] = 58;
        frame1[6] = 45;
        frames[1] = frame1;

        // Frame 2 follows the rule: slot 1 is 4 and slot 2 is 2, so slots 4, 5 and 7 become 64, 64
        // and 270.
        int[] frame2 = new int[8];
        frame2[1] = 4;
        frame2[2] = 2;
        frame2[4] = 64;
        frame2[5] = 64;
        frame2[6] = 54;
        frame2[7] = 270;
        frames[2] = frame2;

        int[] frame3 = new int[8];
        frame3[1] = -4;
        frame3[2] = 3;
        frame3[4] = 64;
        frame3[5] = 96;
        frame3[6] = 63;
        frame3[7] = 90;
        frames[3] = frame3;

        int[] frame4 = new int[8];
        frame4[0] = -4;
        frame4[2] = 3;
        frame4[4] = 64;
        frame4[5] = 96;
        frame4[6] = 81;
        frame4[7] = 90;
        frames[4] = frame4;

        int[] frame5 = new int[8];
        frame5[0] = 4;
        frame5[2] = 3;
        frame5[4] = 64;
        frame5[5] = 96;
        frame5[6] = 72;
        frame5[7] = 90;
        frames[5] = frame5;

        int[] frame6 = new int[8];
        frame6[0] = -4;
        frame6[2] = 2;
        frame6[4] = 64;
        frame6[5] = 64;
        frame6[6] = 99;
        frame6[7] = 270;
        frames[6] = frame6;

        int[] frame7 = new int[8];
        frame7[0] = 4;
        frame7[2] = 2;
        frame7[4] = 64;
        frame7[5] = 64;
        frame7[6] = 90;
        frame7[7] = 270;
        frames[7] = frame7;

        int[] frame8 = new int[8];
        frame8[1] = -4;
        frame8[4] = 96;
        frame8[5] = 58;
        frame8[6] = 126;
        frame8[7] = 180;
        frames[8] = frame8;

        int[] frame9 = new int[8];
        frame9[1] = 4;
        frame9[4] = 96;
        frame9[5] = 58;
        frame9[6] = 135;
        frame9[7] = 180;
        frames[9] = frame9;

        int[] frame10 = new int[8];
        frame10[1] = -4;
        frame10[2] = 1;
        frame10[4] = 24;
        frame10[5] = 58;
        frame10[6] = 108;
        frames[10] = frame10;

        int[] frame11 = new int[8];
        frame11[1] = 4;
        frame11[2] = 1;
        frame11[4] = 24;
        frame11[5] = 58;
        frame11[6] = 117;
        frames[11] = frame11;

        int[] frame12 = new int[8];
        frame12[0] = 4;
        frame12[4] = 96;
        frame12[5] = 58;
        frame12[6] = 144;
        frame12[7] = 180;
        frames[12] = frame12;

        int[] frame13 = new int[8];
        frame13[0] = -4;
        frame13[2] = 1;
        frame13[4] = 24;
        frame13[5] = 58;
        frame13[6] = 153;
        frames[13] = frame13;

        int[] frame14 = new int[8];
        frame14[1] = 4;
        frame14[2] = 3;
        frame14[4] = 64;
        frame14[5] = 96;
        frame14[6] = 162;
        frame14[7] = 90;
        frames[14] = frame14;

        int[] frame15 = new int[8];
        frame15[1] = -4;
        frame15[2] = 2;
        frame15[4] = 64;
        frame15[5] = 64;
        frame15[6] = 171;
        frame15[7] = 270;
        frames[15] = frame15;

        return frames;
    }

    /**
     * Sixteen two-byte rows with values between -16 and 9. Rows 5 and 7 stay {0,0}, while frame 13
     * is {-16,0} and frame 12 is {9,0}.
     */
    static byte[][] initFrameOffsets() {
        byte[][] frames = new byte[16][];

        byte[] frame0 = new byte[2];
        frame0[0] = -5;
        frames[0] = frame0;

        byte[] frame1 = new byte[2];
        frame1[0] = 2;
        frames[1] = frame1;

        byte[] frame2 = new byte[2];
        frame2[0] = -3;
        frames[2] = frame2;

        // Frame 3 is one of five rows where both bytes are nonzero; the others are 10, 11, 14 and
        // 15.
        frames[3] = new byte[]{-5, -5};

        byte[] frame4 = new byte[2];
        frame4[0] = -8;
        frames[4] = frame4;

        byte[] frame5 = new byte[2];
        frames[5] = frame5;

        byte[] frame6 = new byte[2];
        frame6[0] = -8;
        frames[6] = frame6;

        byte[] frame7 = new byte[2];
        frames[7] = frame7;

        byte[] frame8 = new byte[2];
        frame8[1] = -5;
        frames[8] = frame8;

        byte[] frame9 = new byte[2];
        frame9[1] = 3;
        frames[9] = frame9;

        frames[10] = new byte[]{-10, -5};
        frames[11] = new byte[]{-10, 3};

        byte[] frame12 = new byte[2];
        frame12[0] = 9;
        frames[12] = frame12;

        byte[] frame13 = new byte[2];
        frame13[0] = -16;
        frames[13] = frame13;

        frames[14] = new byte[]{-5, 8};
        frames[15] = new byte[]{-3, -5};

        return frames;
    }

    /**
     * Sixteen eight-byte rows. Slot 7 is either 10 or 6, and slot 6 ranges from 6 to 15. Each of
     * the eight rows whose slot 7 is 10 also has slots 3 and 5 at -10 and slot 1 at 0.
     */
    static byte[][] initFrameSteps() {
        byte[][] frames = new byte[16][];

        byte[] frame0 = new byte[8];
        frame0[0] = -4;
        frame0[2] = -4;
        frame0[3] = -10;
        frame0[4] = -6;
        frame0[5] = -10;
        frame0[6] = 6;
        frame0[7] = 10;
        frames[0] = frame0;

        byte[] frame1 = new byte[8];
        frame1[0] = 6;
        frame1[2] = 6;
        frame1[3] = -10;
        frame1[4] = 4;
        frame1[5] = -10;
        frame1[6] = 6;
        frame1[7] = 10;
        frames[1] = frame1;

        byte[] frame2 = new byte[8];
        frame2[0] = -3;
        frame2[2] = 7;
        frame2[4] = -5;
        frame2[5] = -6;
        frame2[6] = 13;
        frame2[7] = 6;
        frames[2] = frame2;

        frames[3] = new byte[]{-4, -10, 7, -10, -5, -12, 13, 6};

        byte[] frame4 = new byte[8];
        frame4[0] = -7;
        frame4[2] = -7;
        frame4[3] = -10;
        frame4[4] = -8;
        frame4[5] = -10;
        frame4[6] = 7;
        frame4[7] = 10;
        frames[4] = frame4;

        byte[] frame5 = new byte[8];
        frame5[0] = 7;
        frame5[2] = 7;
        frame5[3] = -10;
        frame5[4] = 5;
        frame5[5] = -10;
        frame5[6] = 7;
        frame5[7] = 10;
        frames[5] = frame5;

        byte[] frame6 = new byte[8];
        frame6[0] = -6;
        frame6[2] = -6;
        frame6[3] = -10;
        frame6[4] = -8;
        frame6[5] = -10;
        frame6[6] = 7;
        frame6[7] = 10;
        frames[6] = frame6;

        byte[] frame7 = new byte[8];
        frame7[0] = 7;
        frame7[2] = 7;
        frame7[3] = -10;
        frame7[4] = 5;
        frame7[5] = -10;
        frame7[6] = 7;
        frame7[7] = 10;
        frames[7] = frame7;

        // Frames 8 through 11 share slot 6 at 15 and slot 7 at 6. They vary mainly in the first,
        // third and fifth bytes.
        frames[8] = new byte[]{-2, -10, 14, -10, -3, -12, 15, 6};

        byte[] frame9 = new byte[8];
        frame9[0] = -2;
        frame9[2] = 14;
        frame9[4] = -3;
        frame9[6] = 15;
        frame9[7] = 6;
        frames[9] = frame9;

        frames[10] = new byte[]{-10, -10, 8, -10, -8, -12, 15, 6};

        byte[] frame11 = new byte[8];
        frame11[0] = -10;
        frame11[2] = 8;
        frame11[4] = -8;
        frame11[6] = 15;
        frame11[7] = 6;
        frames[11] = frame11;

        byte[] frame12 = new byte[8];
        frame12[0] = 14;
        frame12[2] = 14;
        frame12[3] = -10;
        frame12[4] = 14;
        frame12[5] = -10;
        frame12[6] = 6;
        frame12[7] = 10;
        frames[12] = frame12;

        byte[] frame13 = new byte[8];
        frame13[0] = -11;
        frame13[2] = -11;
        frame13[3] = -10;
        frame13[4] = -12;
        frame13[5] = -10;
        frame13[6] = 6;
        frame13[7] = 10;
        frames[13] = frame13;

        byte[] frame14 = new byte[8];
        frame14[0] = -5;
        frame14[1] = 3;
        frame14[2] = 7;
        frame14[3] = 3;
        frame14[4] = -5;
        frame14[6] = 13;
        frame14[7] = 6;
        frames[14] = frame14;

        frames[15] = new byte[]{-5, -10, 7, -10, -5, -12, 13, 6};

        return frames;
    }

    /**
     * Four rows of 16 bytes, read as eight pairs each. In every row the second byte of each
     * written pair is negative. In rows 2 and 3 the last four pairs repeat one value, {2,-12} and
     * {1,-31}, while the fourth pair is never written and stays {0,0}.
     */
    static byte[][] initFrameCorners() {
        byte[][] data = new byte[4][];

        data[0] = new byte[]{-5, -17, -5, -17, -5, -17, -5, -17, -9, -20, -12, -18, -10, -18, -11, -18};
        data[1] = new byte[]{9, -17, 9, -17, 9, -17, -9, -17, 12, -20, 13, -18, 13, -18, 13, -18};

        byte[] block2 = new byte[16];
        block2[0] = -1;
        block2[1] = -10;
        block2[2] = -1;
        block2[3] = -10;
        block2[4] = -1;
        block2[5] = -10;
        block2[8] = 2;
        block2[9] = -12;
        block2[10] = 2;
        block2[11] = -12;
        block2[12] = 2;
        block2[13] = -12;
        block2[14] = 2;
        block2[15] = -12;
        data[2] = block2;

        byte[] block3 = new byte[16];
        block3[1] = -27;
        block3[3] = -27;
        block3[4] = 1;
        block3[5] = -27;
        block3[8] = 1;
        block3[9] = -31;
        block3[10] = 1;
        block3[11] = -31;
        block3[12] = 1;
        block3[13] = -31;
        block3[14] = 1;
        block3[15] = -31;
        data[3] = block3;

        return data;
    }
}
