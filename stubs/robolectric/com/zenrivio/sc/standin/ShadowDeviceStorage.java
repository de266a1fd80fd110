// Stand-in for the device's storage (a Robolectric shadow of StatFs, test sources only): a device
// has one volume of 8 GiB that holds the app's data and the external storage; Robolectric's StatFs
// reports no storage at all.
package com.zenrivio.sc.standin;

import android.os.Environment;
import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * StatFs of the device's one volume: its size is {@link #CAPACITY}, and what the files in the
 * app's data and external storage directories take of it is in use; the rest is free.
 */
@Implements(StatFs.class)
public class ShadowDeviceStorage extends ShadowStatFs {
    /** The size of the device's storage. */
    public static final long CAPACITY = 8L << 30;
    private static final int BLOCK = 4096;

    @Implementation
    protected void __constructor__(String path) {
    }

    @Implementation
    protected void restat(String path) {
    }

    @Implementation
    protected int getBlockSize() {
        return BLOCK;
    }

    @Implementation
    protected long getBlockSizeLong() {
        return BLOCK;
    }

    @Implementation
    protected int getBlockCount() {
        return (int) getBlockCountLong();
    }

    @Implementation
    protected long getBlockCountLong() {
        return CAPACITY / BLOCK;
    }

    @Implementation
    protected int getFreeBlocks() {
        return (int) getFreeBlocksLong();
    }

    @Implementation
    protected long getFreeBlocksLong() {
        return Math.max(0, CAPACITY - used()) / BLOCK;
    }

    @Implementation
    protected int getAvailableBlocks() {
        return (int) getAvailableBlocksLong();
    }

    @Implementation
    protected long getAvailableBlocksLong() {
        return getFreeBlocksLong();
    }

    @Implementation
    protected long getTotalBytes() {
        return getBlockCountLong() * BLOCK;
    }

    @Implementation
    protected long getFreeBytes() {
        return getFreeBlocksLong() * BLOCK;
    }

    @Implementation
    protected long getAvailableBytes() {
        return getFreeBytes();
    }

    /** The bytes the files on the volume take, in whole blocks. */
    private static long used() {
        return size(volume());
    }

    /** The directory the device's files are in: the external storage and the app's data. */
    private static File volume() {
        final File storage = Environment.getExternalStorageDirectory().getAbsoluteFile();
        return null == storage.getParentFile() ? storage : storage.getParentFile();
    }

    private static long size(File file) {
        if (file.isFile()) {
            return (file.length() + BLOCK - 1) / BLOCK * BLOCK;
        }
        long size = 0;
        final File[] children = file.listFiles();
        for (int i = 0; null != children && i < children.length; i++) {
            size += size(children[i]);
        }
        return size;
    }
}
