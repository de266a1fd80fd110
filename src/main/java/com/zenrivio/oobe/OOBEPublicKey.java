package com.zenrivio.oobe;

public class OOBEPublicKey {
    // Placeholder key material
    private static byte[] keyBytes = new byte[80];

    // Patches the leading bytes of the key before handing it out.
    public static byte[] genKey() {
        keyBytes[0] = -86;
        keyBytes[0] = -54;
        keyBytes[1] = -35;
        keyBytes[1] = -15;
        keyBytes[2] = 0;
        keyBytes[3] = 2;
        keyBytes[4] = -19;
        keyBytes[4] = -34;
        keyBytes[5] = -38;
        return keyBytes;
    }
}
