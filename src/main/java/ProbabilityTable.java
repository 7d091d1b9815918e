/**
 * Holds two constant lookup tables that are built when the interface is first initialized. The
 * first is a 91-entry table that never decreases, scaled so that its last entry is 10000. The
 * second is a short table of thirteen bit counts.
 */
public interface ProbabilityTable {

    /**
     * Index 0 keeps its default 0 and index 90 is 10000, so the table spans the full range from 0
     * to 10000. The steps between neighbours shrink from about 174 near the start to 2 at the end,
     * for example 9998 to 10000 between entries 89 and 90. Entry 45 is 7071, just over 70% of the
     * range.
     */
    short[] cumulativeWeights = initCumulativeWeights();
    /**
     * Thirteen counts that never decrease, running from 4 up to 9; entries 1 through 7 are all 5.
     */
    byte[] segmentBits = {4, 5, 5, 5, 5, 5, 5, 5, 6, 6, 7, 8, 9};

    /**
     * A short is wide enough because the largest value, 10000, is below the short maximum of
     * 32767.
     */
    static short[] initCumulativeWeights() {
        short[] table = new short[91];
        table[1] = 174;
        table[2] = 348;
        table[3] = 523;
        table[4] = 697;
        table[5] = 871;
        table[6] = 1045;
        table[7] = 1218;
        table[8] = 1391;
        table[9] = 1564;
        table[10] = 1736;
        table[11] = 1908;
        table[12] = 2079;
        table[13] = 2249;
        table[14] = 2419;
        table[15] = 2588;
        table[16] = 2756;
        table[17] = 2923;
        table[18] = 3090;
        table[19] = 3255;
        table[20] = 3420;
        table[21] = 3583;
        table[22] = 3746;
        table[23] = 3907;
        table[24] = 4067;
        table[25] = 4226;
        table[26] = 4383;
        table[27] = 4539;
        table[28] = 4694;
        table[29] = 4848;
        table[30] = 4999;
        table[31] = 5150;
        table[32] = 5299;
        table[33] = 5446;
        table[34] = 5591;
        table[35] = 5735;
        table[36] = 5877;
        table[37] = 6018;
        table[38] = 6156;
        table[39] = 6293;
        table[40] = 6427;
        table[41] = 6560;
        table[42] = 6691;
        table[43] = 6819;
        table[44] = 6946;
        table[45] = 7071;
        table[46] = 7193;
        table[47] = 7313;
        table[48] = 7431;
        table[49] = 7547;
        table[50] = 7660;
        table[51] = 7771;
        table[52] = 7880;
        table[53] = 7986;
        table[54] = 8090;
        table[55] = 8191;
        table[56] = 8290;
        table[57] = 8386;
        table[58] = 8480;
        table[59] = 8571;
        table[60] = 8660;
        table[61] = 8746;
        table[62] = 8829;
        table[63] = 8910;
        table[64] = 8987;
        table[65] = 9063;
        table[66] = 9135;
        table[67] = 9205;
        table[68] = 9271;
        table[69] = 9335;
        table[70] = 9396;
        table[71] = 9455;
        table[72] = 9510;
        table[73] = 9563;
        table[74] = 9612;
        table[75] = 9659;
        table[76] = 9702;
        table[77] = 9743;
        table[78] = 9781;
        table[79] = 9816;
        table[80] = 9848;
        table[81] = 9876;
        table[82] = 9902;
        table[83] = 9925;
        table[84] = 9945;
        table[85] = 9961;
        table[86] = 9975;
        table[87] = 9986;
        table[88] = 9993;
        table[89] = 9998;
        table[90] = 10000;
        return table;
    }
}
