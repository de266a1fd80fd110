/*
 * Encrypts data in 8-byte blocks with a key of at least four 4-byte words and renders the result
 * as hex for the device identifiers in McsEnv. Bytes are packed into 32-bit words in the
 * platform's native byte order, and each pair of words runs through 18 rounds in teaEnc. The
 * results are written back into the same array.
 */
package com.zenrivio.mcs.engine;

import java.nio.ByteOrder;

final class TeaCryptUtils
{
    private static final int TEA_COUNT = 18;

    private static final int TEA_DELTA = 537266469;

    /**
     * Reads four bytes from start as one word: on little-endian hosts the first byte is least
     * significant, e.g. 01 02 03 04 gives 0x04030201; on big-endian hosts the first byte is most
     * significant.
     */
    private static long convertByteArray2Long(byte[] data, int start)
    {
        long x;

        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
        {
            x = data[start++] & 0xFF;
            x |= (data[start++] << 8);
            x |= (data[start++] << 16);
            x |= (data[start++] << 24);
        }
        else
        {
            x = data[start++] << 24;
            x |= (data[start++] << 16);
            x |= (data[start++] << 8);
            x |= data[start++];
        }

        return x;
    }

    /**
     * Inverse of the above for the low 32 bits of x: 0x04030201 becomes 01 02 03 04 on
     * little-endian hosts and 04 03 02 01 on big-endian ones.
     */
    private static byte[] convertLong2ByteArray(long x)
    {
        byte[] data = new byte[4];

        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
        {
            data[0] = (byte)(x & 0xFF);
            data[1] = (byte)(x >> 8 & 0xFF);
            data[2] = (byte)(x >> 16 & 0xFF);
            data[3] = (byte)(x >> 24 & 0xFF);
        }
        else
        {
            data[0] = (byte)(x >> 24 & 0xFF);
            data[1] = (byte)(x >> 16 & 0xFF);
            data[2] = (byte)(x >> 8 & 0xFF);
            data[3] = (byte)(x & 0xFF);
        }

        return data;
    }

    public static String encodeTeaData(String data, byte[] keyTea)
    {
        // Uses the platform default charset; the resulting byte array is encrypted in place.
        byte[] eData = encodeTeaData(data.getBytes(), keyTea);

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < eData.length; i++)
        {
            // %02x on a Byte prints negative values in unsigned form, so every byte yields exactly
            // two lowercase digits and a 10-byte input gives 20 characters.
            sb.append(String.format("%02x", eData[i]));
        }

        return sb.toString();
    }

    public static byte[] encodeTeaData(byte[] data, byte[] keyTea)
    {
        // Null data or key yields null; otherwise the same array is returned, overwritten in
        // place.
        if ((data == null) || (keyTea == null))
        {
            return null;
        }

        long[] e = new long[2];

        long[] in = new long[2];

        // Key bytes beyond a multiple of four are ignored; teaEnc reads four words, so the key
        // needs at least 16 bytes.
        int keyCnt = keyTea.length / 4;

        long[] k = new long[keyCnt];

        for (int i = 0; i < keyCnt; i++)
        {
            k[i] = convertByteArray2Long(keyTea, i * 4);
        }

        // Only whole 8-byte blocks are encrypted, e.g. 10 bytes give one block and the last 2
        // bytes are returned unchanged.
        int dataCnt = data.length / 8;

        for (int i = 0; i < dataCnt; i++)
        {
            int ireal = i * 8;

            in[0] = convertByteArray2Long(data, ireal);
            in[1] = convertByteArray2Long(data, ireal + 4);

            teaEnc(in, e, k);

            System.arraycopy(convertLong2ByteArray(e[0]), 0, data, ireal, 4);
            System.arraycopy(convertLong2ByteArray(e[1]), 0, data, ireal + 4, 4);
        }

        return data;
    }

    private static void teaEnc(long v[], long w[], long k[])
    {
        long y = v[0];
        long z = v[1];

        long sum = 0;
        long delta = TEA_DELTA;
        long n = TEA_COUNT;
        // Basic cycle start
        long k0 = k[0];

        long k1 = k[1];

        long k2 = k[2];

        long k3 = k[3];

        // Each of the 18 rounds adds TEA_DELTA to sum, then mixes z into y and the new y into z
        // using two key words each. The arithmetic runs in 64-bit longs, and only the low 32 bits
        // survive when the caller converts the words back to bytes.
        while (n-- > 0)
        {
            sum += delta;
            y += (z << 4) + (k0 ^ z) + (z << 5 ^ sum) + k1;
            z += (y << 4) + (k2 ^ y) + (y << 5 ^ sum) + k3;
        }

        w[0] = y;
        w[1] = z;

        // Basic cycle end
    }
}
