/*
 * Encrypts data in place, 8 bytes at a time. The key and each block are read as 32-bit words in
 * the platform's native byte order. Each block's two words go through teaEnc's rounds, and the
 * results are written back over the block. Trailing bytes beyond the last full block are left
 * untouched.
 */
package com.zenrivio.vsm.core.util;

import java.nio.ByteOrder;

class TeaCryptUtils {
    private static final int TEA_DELTA = 537266469;
    private static final int TEA_COUNT = 18;

    // Only the lowest byte is masked; the higher bytes are sign-extended as the cipher expects.
    private static long convertByteArray2Long(byte[] input, int idx) {
        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            return (long) (0x000000FF & input[idx])
                    | input[idx + 1] << 8
                    | input[idx + 2] << 16
                    | input[idx + 3] << 24;
        } else {
            return (long) (input[idx] << 24)
                    | input[idx + 1] << 16
                    | input[idx + 2] << 8
                    | input[idx + 3];
        }
    }

    private static byte[] convertLong2ByteArray(long uinNet) {
        byte[] bytes = new byte[4];

        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            bytes[0] = (byte) (uinNet & 0xFF);
            bytes[1] = (byte) ((uinNet >> 8) & 0xFF);
            bytes[2] = (byte) ((uinNet >> 16) & 0xFF);
            bytes[3] = (byte) ((uinNet >> 24) & 0xFF);
        } else {
            bytes[0] = (byte) ((uinNet >> 24) & 0xFF);
            bytes[1] = (byte) ((uinNet >> 16) & 0xFF);
            bytes[2] = (byte) ((uinNet >> 8) & 0xFF);
            bytes[3] = (byte) (uinNet & 0xFF);
        }
        return bytes;
    }

    private static void teaEnc(long[] input, long[] output, long[] key) {
        long y = input[0];
        long z = input[1];
        long sum = 0;
        final long delta = TEA_DELTA;
        int n = TEA_COUNT;

        // Only the first four key words are used, so a key shorter than 16 bytes makes k too
        // short, and this line throws ArrayIndexOutOfBoundsException.
        long a = key[0], b = key[1], c = key[2], d = key[3];

        while (n-- > 0) {
            sum += delta;
            // Arithmetic runs in 64-bit longs with no masking to 32 bits, so bits above 31 carry
            // into later rounds. convertLong2ByteArray keeps only the low 32 bits of each final
            // word.
            y += (z << 4) + (a ^ z) + ((z << 5) ^ sum) + b;
            z += (y << 4) + (c ^ y) + ((y << 5) ^ sum) + d;
        }

        output[0] = y;
        output[1] = z;
    }

    public static byte[] encodeTeaData(byte[] data, byte[] key) {
        if (data == null || key == null) {
            return null;
        }

        long v[] = new long[2];
        long w[] = new long[2];
        // Key bytes beyond a multiple of 4 are ignored.
        int keys_length = key.length / 4;
        long k[] = new long[keys_length];
        for (int i = 0; i < keys_length; i++) {
            k[i] = convertByteArray2Long(key, i * 4);
        }

        // For 20 bytes of data, block_count is 2: bytes 0 to 15 are encrypted and bytes 16 to 19
        // stay unchanged.
        int block_count = data.length / 8;
        for (int i = 0; i < block_count; i++) {
            int idx = i * 8;
            v[0] = convertByteArray2Long(data, idx);
            v[1] = convertByteArray2Long(data, idx + 4);
            teaEnc(v, w, k);
            System.arraycopy(convertLong2ByteArray(w[0]), 0, data, idx, 4);
            System.arraycopy(convertLong2ByteArray(w[1]), 0, data, idx + 4, 4);
        }

        // Returns the same array that was passed in, now overwritten, so the caller's plaintext is
        // gone.
        return data;
    }
}
