/*
 * Finds the first offset of a byte pattern in a byte array by Boyer-Moore search. Construction
 * builds a good-suffix table, via per-position suffix lengths, and a 256-entry bad-byte table;
 * search compares right to left and shifts by the larger table value.
 */
package com.zenrivio.utils.algorithm;

/*
 * Boyer-Moore byte pattern search using the bad character and good suffix rules.
 */
public class BM {
    private byte[] mPattern = null;
    private int[] mBadChars = null;
    private int[] mGoodSuffixes = null;

    public static final int CHAR_SIZE = 256;

    public BM(byte[] pattern) {
        this.mPattern = pattern;
        processGoodSuffixes();
        processBadChars();
    }

    /**
     * Uses the given tables unchecked; they must be the ones built for this same pattern.
     */
    public BM(byte[] pattern, int[] goodSuffixes, int[] badChars) {
        this.mGoodSuffixes = goodSuffixes;
        this.mBadChars = badChars;

        this.mPattern = pattern;
    }

    private int MAX (int a, int b) {
        return (a > b)? a: b;
    }

    /**
     * Sets suffixes[i] to the longest run ending at i that is also a pattern suffix; "abab" gives
     * [0, 2, 0, 4]. An empty pattern throws at index -1.
     */
    private void createSuffixes(int[] suffixes) {
      int tmp, m1, pattern_length;
      int i;

      pattern_length = mPattern.length;
      suffixes[pattern_length - 1] = pattern_length;

      m1 = pattern_length - 1;
      tmp = m1;

      for (i = pattern_length - 2; i >= 0; i--) {
        if ((i > tmp) && (suffixes[i + pattern_length - 1 - m1] < (i - tmp))) {
            suffixes[i] = suffixes[i + pattern_length - 1 - m1];
          } else {
            if (i < tmp) tmp = i;
            m1 = i;
            while (tmp >= 0 && mPattern[tmp] == mPattern[tmp + pattern_length - 1 - m1]) tmp--; 
            suffixes[i] = m1 - tmp;
          }
      }
    }

    private void processBadChars() {
        int i = 0;
        int pattern_length = mPattern.length;

        mBadChars = new int[CHAR_SIZE];

        for (i = 0; i < CHAR_SIZE; i++) {
            mBadChars[i] = pattern_length;
        }

        // The last byte is skipped so no shift is zero; later bytes overwrite earlier ones, so
        // "abab" gives 'a' 1 and 'b' 2.
        for (i = 0; i < pattern_length - 1; i++) {
            mBadChars[mPattern[i] & 0xff] = pattern_length - i - 1;
        }
    }

    private void processGoodSuffixes() {
        int pattern_length = mPattern.length;
        int last_prefix_index = pattern_length - 1;

        int[] suffixes = new int[pattern_length];

        mGoodSuffixes = new int[pattern_length];

        createSuffixes(suffixes);

        int i, j;

        for (i = 0; i < pattern_length; i++) {
            mGoodSuffixes[i] = pattern_length;
        }

        j = 0;

        for (i = last_prefix_index; i >= 0; i--) {
            if (suffixes[i] == i + 1) {
                for (; j < last_prefix_index - i; j++) {
                    if (mGoodSuffixes[j] == pattern_length) {
                        mGoodSuffixes[j] = last_prefix_index - i;
                    }
                }
            }
        }

        // Inner suffix reoccurrences override the prefix-based shifts above; "abab" ends as [2, 2,
        // 4, 1].
        for (i = 0; i <= pattern_length - 2; i++) {
             mGoodSuffixes[last_prefix_index - suffixes[i]] = last_prefix_index - i;
        }
    }

    public int[] getBadChars() {
        return mBadChars;
    }

    public int[] getGoodSuffixes() {
        return mGoodSuffixes;
    }

    public int search(byte[] text) {
        int s = 0, j, bc;
        int tlen = text.length;
        int plen = mPattern.length;

        while (s <= (tlen - plen)) {
            j = plen - 1;

            while (j >= 0 && mPattern[j] == text[j + s]) j--;

            if (j < 0) {
                return s;
            } else {
                bc = text[j + s] & 0xff;
                // The byte is masked to 0..255 to index the table; adding j corrects the bad-byte
                // shift for where the mismatch happened.
                s += MAX(mGoodSuffixes[j], j + (mBadChars[bc] - plen + 1));
             }
        }

        return -1;
    }
}
