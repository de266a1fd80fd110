/*
 * Holds shared static defaults: version 1, an empty Name and three zero-length byte arrays.
 */
package com.intel.android.defaults;

final class Defaults {
    public static int version = 1;
    public static Name emptyBuffer = new Name(new char[0]);
    public static byte[] blankBytes = new byte[0];
    public static byte[] emptyBytes = new byte[0];
    public static byte[] dummyBytes = new byte[0];
}
