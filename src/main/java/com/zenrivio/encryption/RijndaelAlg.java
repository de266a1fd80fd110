/*
 * Runs the Rijndael block cipher on a state of 4 byte rows and up to 8 byte columns, for 128-,
 * 192- and 256-bit blocks and keys. rijndaelKeySched expands a key into round keys
 * W[round][row][column], which the caller passes as rk to the encrypt and decrypt methods, so both
 * calls must use the same keyBits and blockBits. Each cipher method maps the bit sizes to a used
 * column count BC and a round count taken from the larger of the key and block sizes. It then
 * changes the state array in place by chaining the private round steps, which read the S-box,
 * shift and log tables in Constants. The Round variants stop at, or resume from, an intermediate
 * round, and every public cipher method returns 0 on success or a negative code for an unsupported
 * size.
 */
package com.zenrivio.encryption;

import com.intel.android.log.Logger;

class RijndaelAlg {
    /**
     * Eight columns matches the width of every state, temp and key array allocated in this class.
     */
    private static final int MAXBC = 8;
    private static final int MAXKC = 8;
    private static final int MAXROUNDS = 14;
    private static final String TAG = "RijndaelAlg";

    /**
     * XORs only the first BC columns; columns past BC are left as they are. XOR is its own
     * inverse, so the same step serves encryption and decryption.
     */
    private static void AddRoundKey(byte[][] a, byte[][] rk, byte BC) throws Exception {
        Util.CheckArray(a, 4, 8);
        Util.CheckArray(rk, 4, 8);
        int i = 0;
        while (i < 4) {
            int j = 0;
            while (j < BC) {
                a[i][j] = (byte) (a[i][j] ^ rk[i][j]);
                j++;
            }
            i++;
        }
    }

    /**
     * Inverse of MixColumns, with each output byte built from its column using the coefficients
     * 14, 11, 13 and 9, rotated by row.
     */
    private static void InvMixColumns(byte[][] a, byte BC) throws Exception {
        Util.CheckArray(a, 4, 8);
        // Results go to a scratch array because every output byte reads all four bytes of its
        // column; writing into a directly would feed already changed bytes into the later rows.
        byte[][] b = new byte[][]{new byte[8], new byte[8], new byte[8], new byte[8]};
        int j = 0;
        while (j < BC) {
            int i = 0;
            while (i < 4) {
                b[i][j] = (byte) (((mul((byte) 14, a[i][j]) ^ mul((byte) 11, a[(i + 1) % 4][j])) ^ mul((byte) 13, a[(i + 2) % 4][j])) ^ mul((byte) 9, a[(i + 3) % 4][j]));
                i++;
            }
            j++;
        }
        int i2 = 0;
        while (i2 < 4) {
            j = 0;
            while (j < BC) {
                a[i2][j] = b[i2][j];
                j++;
            }
            i2++;
        }
    }

    /**
     * Each output byte is 2 times its own row, XOR 3 times the next row, XOR the two rows after
     * that, all in the same column; row indices wrap mod 4.
     */
    private static void MixColumns(byte[][] a, byte BC) throws Exception {
        Util.CheckArray(a, 4, 8);
        byte[][] b = new byte[][]{new byte[8], new byte[8], new byte[8], new byte[8]};
        int j = 0;
        while (j < BC) {
            int i = 0;
            while (i < 4) {
                b[i][j] = (byte) (((mul((byte) 2, a[i][j]) ^ mul((byte) 3, a[(i + 1) % 4][j])) ^ a[(i + 2) % 4][j]) ^ a[(i + 3) % 4][j]);
                i++;
            }
            j++;
        }
        int i2 = 0;
        while (i2 < 4) {
            j = 0;
            while (j < BC) {
                a[i2][j] = b[i2][j];
                j++;
            }
            i2++;
        }
    }

    /**
     * Row 0 is never shifted, since i starts at 1. Row i is rotated by an offset looked up by
     * column count and direction, where bEncrypt is 0 for encryption and 1 for decryption.
     */
    private static void ShiftRows(byte[][] a, byte bEncrypt, byte BC) throws Exception {
        Util.CheckArray(a, 4, 8);
        byte[] temp = new byte[8];
        int i = 1;
        while (i < 4) {
            int j = 0;
            while (j < BC) {
                // BC - 4 >> 1 maps BC 4, 6, 8 to table rows 0, 1, 2. With an offset s, temp[j] =
                // a[i][(s + j) % BC]; for s = 1 and BC = 4 the row becomes old columns 1, 2, 3, 0.
                // The temp row keeps the rotation from reading bytes it has already overwritten.
                temp[j] = a[i][(Constants.shifts[BC - 4 >> 1][i][bEncrypt] + j) % BC];
                j++;
            }
            j = 0;
            while (j < BC) {
                a[i][j] = temp[j];
                j++;
            }
            i++;
        }
    }

    /**
     * Replaces each used state byte with its entry in the 256-entry box; a byte that fails is
     * logged before the exception is rethrown.
     */
    private static void Substitution(byte[][] a, byte[] box, byte BC) throws Exception {
        Util.CheckArray(a, 4, 8);
        if (box.length != 256) {
            throw new Exception("Incorrect size - box");
        }
        byte t = 0;
        int i = 0;
        while (i < 4) {
            int j = 0;
            while (j < BC) {
                try {
                    t = a[i][j];
                    // Java bytes are signed, so negative values are lifted into 0..255; for
                    // example (byte) -114 becomes index 142.
                    a[i][j] = box[t < (byte) 0 ? t + 256 : t];
                    j++;
                } catch (Exception ex) {
                    if (Logger.isLoggable(TAG, 5)) {
                        Logger.warn(TAG, "" + t);
                    }
                    throw ex;
                }
            }
            i++;
        }
    }

    // Multiplication in GF(2^8) using the log / antilog tables
    private static byte mul(byte a, byte b) {
        // Operands are widened and made unsigned the same way as in Substitution before the tables
        // are indexed.
        int ua = a;
        int ub = b;
        int temp = 0;
        if (ua < 0) {
            ua += 256;
        }
        if (ub < 0) {
            ub += 256;
        }
        // A zero operand returns 0 directly; otherwise the product is the antilog of the summed
        // logs taken mod 255.
        if (ua <= 0 || ub <= 0) {
            return (byte) 0;
        }
        try {
            temp = (Constants.Logtable[ua] + Constants.Logtable[ub]) % 255;
            return (byte) Constants.Alogtable[temp];
        } catch (Exception ex) {
            if (Logger.isLoggable(TAG, 5)) {
                Logger.warn(TAG, "" + temp);
            }
            throw ex;
        }
    }

    /**
     * Logs every byte of every row as an unsigned value, one per debug line, covering the full row
     * length rather than just BC columns; nothing is built when that log level is off.
     */
    public static void printDoubleByteArray(byte[][] array) {
        if (Logger.isLoggable(TAG, 3)) {
            for (byte[] array2 : array) {
                for (int j = 0; j < array2.length; j++) {
                    int d = array2[j];
                    StringBuilder stringBuilder = new StringBuilder().append("");
                    if (d < 0) {
                        d += 256;
                    }
                    Logger.debug(TAG, stringBuilder.append(d).toString());
                }
            }
        }
    }

    /**
     * Undoes rijndaelEncrypt in place. A keyBits below blockBits is raised to it, so a 128-bit key
     * with a 256-bit block runs 14 rounds, matching the key schedule.
     */
    public static int rijndaelDecrypt(byte[][] a, int keyBits, int blockBits, byte[][][] rk) throws Exception {
        byte BC;
        Util.CheckArray(a, 4, 8);
        Util.CheckArray(rk, 15, 4, 8);
        switch (blockBits) {
            case 128:
                BC = (byte) 4;
                break;
            case 192:
                BC = (byte) 6;
                break;
            case 256:
                BC = (byte) 8;
                break;
            default:
                return -2;
        }
        byte ROUNDS;
        if (keyBits < blockBits) {
            keyBits = blockBits;
        }
        switch (keyBits) {
            case 128:
                ROUNDS = (byte) 10;
                break;
            case 192:
                ROUNDS = (byte) 12;
                break;
            case 256:
                ROUNDS = (byte) 14;
                break;
            default:
                return -3;
        }
        // Undoes the final round, which had no MixColumns. The inverse S-box is applied before the
        // inverse shift, which gives the same result because a byte-wise substitution and a row
        // rotation commute.
        AddRoundKey(a, rk[ROUNDS], BC);
        Substitution(a, Constants.Si, BC);
        ShiftRows(a, (byte) 1, BC);
        // Walks the middle rounds backward from ROUNDS - 1 to 1, each one reversing Sub, Shift,
        // Mix and AddRoundKey in the opposite order.
        for (byte r = (byte) (ROUNDS - 1); r > (byte) 0; r = (byte) (r - 1)) {
            AddRoundKey(a, rk[r], BC);
            InvMixColumns(a, BC);
            Substitution(a, Constants.Si, BC);
            ShiftRows(a, (byte) 1, BC);
        }
        AddRoundKey(a, rk[0], BC);
        return 0;
    }

    /**
     * Undoes the final round and then the middle rounds down to rounds + 1, leaving the state as
     * it stood after that many encryption rounds. For 0 < rounds < ROUNDS this matches what
     * rijndaelEncryptRound produces for the same count, and rounds == 0 gives a full decryption.
     */
    public static int rijndaelDecryptRound(byte[][] a, int keyBits, int blockBits, byte[][][] rk, int rounds) throws Exception {
        byte BC;
        Util.CheckArray(a, 4, 8);
        Util.CheckArray(rk, 15, 4, 8);
        switch (blockBits) {
            case 128:
                BC = (byte) 4;
                break;
            case 192:
                BC = (byte) 6;
                break;
            case 256:
                BC = (byte) 8;
                break;
            default:
                return -2;
        }
        byte ROUNDS;
        if (keyBits < blockBits) {
            keyBits = blockBits;
        }
        switch (keyBits) {
            case 128:
                ROUNDS = (byte) 10;
                break;
            case 192:
                ROUNDS = (byte) 12;
                break;
            case 256:
                ROUNDS = (byte) 14;
                break;
            default:
                return -3;
        }
        if (rounds > ROUNDS) {
            rounds = ROUNDS;
        }
        byte r = ROUNDS;
        AddRoundKey(a, rk[ROUNDS], BC);
        Substitution(a, Constants.Si, BC);
        ShiftRows(a, (byte) 1, BC);
        for (r = (byte) (r - 1); r > rounds; r = (byte) (r - 1)) {
            AddRoundKey(a, rk[r], BC);
            InvMixColumns(a, BC);
            Substitution(a, Constants.Si, BC);
            ShiftRows(a, (byte) 1, BC);
        }
        // rk[0] was the whitening key added before round 1, so it is removed only when the caller
        // asks to go all the way back to plaintext.
        if (rounds == 0) {
            AddRoundKey(a, rk[0], BC);
        }
        return 0;
    }

    /**
     * A byte round counter is enough because ROUNDS is at most 14. For 128-bit key and block the
     * flow is rk[0], nine full rounds using rk[1] to rk[9], then the final round with rk[10].
     */
    public static int rijndaelEncrypt(byte[][] a, int keyBits, int blockBits, byte[][][] rk) throws Exception {
        byte BC;
        Util.CheckArray(a, 4, 8);
        Util.CheckArray(rk, 15, 4, 8);
        switch (blockBits) {
            case 128:
                BC = (byte) 4;
                break;
            case 192:
                BC = (byte) 6;
                break;
            case 256:
                BC = (byte) 8;
                break;
            default:
                return -2;
        }
        byte ROUNDS;
        if (keyBits < blockBits) {
            keyBits = blockBits;
        }
        switch (keyBits) {
            case 128:
                ROUNDS = (byte) 10;
                break;
            case 192:
                ROUNDS = (byte) 12;
                break;
            case 256:
                ROUNDS = (byte) 14;
                break;
            default:
                return -3;
        }
        // Initial key addition before any round, which is why rk has ROUNDS + 1 entries.
        AddRoundKey(a, rk[0], BC);
        byte r = (byte) 1;
        while (true) {
            if (r >= ROUNDS) {
                break;
            }
            Substitution(a, Constants.S, BC);
            ShiftRows(a, (byte) 0, BC);
            MixColumns(a, BC);
            AddRoundKey(a, rk[r], BC);
            r = (byte) (r + 1);
        }
        Substitution(a, Constants.S, BC);
        ShiftRows(a, (byte) 0, BC);
        AddRoundKey(a, rk[ROUNDS], BC);
        return 0;
    }

    /**
     * Runs the initial key addition plus full rounds 1 to rounds, capped at ROUNDS - 1. The round
     * without MixColumns is added only when rounds equals ROUNDS, so rounds == ROUNDS gives the
     * same output as rijndaelEncrypt and rounds == 0 only adds rk[0].
     */
    public static int rijndaelEncryptRound(byte[][] a, int keyBits, int blockBits, byte[][][] rk, int rounds) throws Exception {
        byte BC;
        Util.CheckArray(a, 4, 8);
        Util.CheckArray(rk, 15, 4, 8);
        switch (blockBits) {
            case 128:
                BC = (byte) 4;
                break;
            case 192:
                BC = (byte) 6;
                break;
            case 256:
                BC = (byte) 8;
                break;
            default:
                return -2;
        }
        byte ROUNDS;
        if (keyBits < blockBits) {
            keyBits = blockBits;
        }
        switch (keyBits) {
            case 128:
                ROUNDS = (byte) 10;
                break;
            case 192:
                ROUNDS = (byte) 12;
                break;
            case 256:
                ROUNDS = (byte) 14;
                break;
            default:
                return -3;
        }
        if (rounds > ROUNDS) {
            rounds = ROUNDS;
        }
        byte r = (byte) 1;
        AddRoundKey(a, rk[0], BC);
        while (r <= rounds && r < ROUNDS) {
            Substitution(a, Constants.S, BC);
            ShiftRows(a, (byte) 0, BC);
            MixColumns(a, BC);
            AddRoundKey(a, rk[r], BC);
            r = (byte) (r + 1);
        }
        if (rounds == ROUNDS) {
            Substitution(a, Constants.S, BC);
            ShiftRows(a, (byte) 0, BC);
            AddRoundKey(a, rk[ROUNDS], BC);
        }
        return 0;
    }

    /**
     * Unlike the cipher methods, an unsupported keyBits is rejected here with -1 rather than being
     * raised to the block size. The round count still comes from the larger of the key and block
     * sizes.
     */
    public static int rijndaelKeySched(byte[][] k, int keyBits, int blockBits, byte[][][] W) throws Exception {
        byte BC;
        int ROUNDS;
        byte[][] tk = new byte[][]{new byte[8], new byte[8], new byte[8], new byte[8]};
        Util.CheckArray(k, 4, 8);
        Util.CheckArray(W, 15, 4, 8);
        byte KC;
        switch (keyBits) {
            case 128:
                KC = (byte) 4;
                break;
            case 192:
                KC = (byte) 6;
                break;
            case 256:
                KC = (byte) 8;
                break;
            default:
                return -1;
        }
        switch (blockBits) {
            case 128:
                BC = (byte) 4;
                break;
            case 192:
                BC = (byte) 6;
                break;
            case 256:
                BC = (byte) 8;
                break;
            default:
                return -2;
        }
        if (keyBits > blockBits) {
            blockBits = keyBits;
        }
        switch (blockBits) {
            case 128:
                ROUNDS = 10;
                break;
            case 192:
                ROUNDS = 12;
                break;
            case 256:
                ROUNDS = 14;
                break;
            default:
                return -3;
        }
        // Copies the KC key columns into the working key tk, which is updated in place one
        // KC-column step at a time.
        int j = 0;
        while (j < KC) {
            int i = 0;
            while (i < 4) {
                tk[i][j] = k[i][j];
                i++;
            }
            j++;
        }
        // t counts the round key columns written so far
        int t = 0;
        int rconpointer = 0;
        j = 0;
        // Column t of the schedule goes to W[t / BC][row][t % BC]. With BC = 4 and KC = 6, the key
        // fills W[0] columns 0 to 3 and W[1] columns 0 and 1.
        while (j < KC && t < (ROUNDS + 1) * BC) {
            int i = 0;
            while (i < 4) {
                W[t / BC][i][t % BC] = tk[i][j];
                i++;
            }
            j++;
            t++;
        }
        // Each pass produces KC new columns, and the last pass is cut short at (ROUNDS + 1) * BC.
        // With KC = 6 and BC = 4 there are 13 * 4 = 52 columns, so 46 are generated in 8 passes,
        // which use rcon[0] to rcon[7].
        while (t < (ROUNDS + 1) * BC) {
            // rotate the last key column, substitute it and fold it into the first column
            int i2 = 0;
            while (i2 < 4) {
                // Row i2 takes the byte from row i2 + 1 of the last column, which rotates that
                // column up by one. Column KC - 1 is still unchanged at this point, because only
                // column 0 is written in this loop.
                int tt = tk[(i2 + 1) % 4][KC - 1];
                tk[i2][0] = (byte) (tk[i2][0] ^ Constants.S[tt < 0 ? tt + 256 : tt]);
                i2++;
            }
            // The round constant goes into row 0 only, and rconpointer advances once per pass.
            tk[0][0] = (byte) (tk[0][0] ^ Constants.rcon[rconpointer]);
            rconpointer++;
            // Each later column is XORed with the freshly updated column before it, so the order
            // of the j loop matters.
            if (KC != 8) {
                for (j = 1; j < KC; j++) {
                    i2 = 0;
                    while (i2 < 4) {
                        tk[i2][j] = (byte) (tk[i2][j] ^ tk[i2][j - 1]);
                        i2++;
                    }
                }
            } else {
                for (j = 1; j < KC / 2; j++) {
                    i2 = 0;
                    while (i2 < 4) {
                        tk[i2][j] = (byte) (tk[i2][j] ^ tk[i2][j - 1]);
                        i2++;
                    }
                }
                // 256-bit keys put column 3 through the S-box again when folding it into column 4,
                // without rotation or round constant; & 0xFF makes the index unsigned, as tt + 256
                // does above.
                i2 = 0;
                while (i2 < 4) {
                    tk[i2][KC / 2] = (byte) (tk[i2][KC / 2] ^ Constants.S[tk[i2][(KC / 2) - 1] & 0xFF]);
                    i2++;
                }
                for (j = (KC / 2) + 1; j < KC; j++) {
                    i2 = 0;
                    while (i2 < 4) {
                        tk[i2][j] = (byte) (tk[i2][j] ^ tk[i2][j - 1]);
                        i2++;
                    }
                }
            }
            j = 0;
            while (j < KC && t < (ROUNDS + 1) * BC) {
                i2 = 0;
                while (i2 < 4) {
                    W[t / BC][i2][t % BC] = tk[i2][j];
                    i2++;
                }
                t++;
                j++;
            }
        }
        return 0;
    }
}
