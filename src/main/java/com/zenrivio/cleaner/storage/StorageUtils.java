/*
 * Static file-system helpers for the cleaner: per-package paths under Android/data on each storage
 * root, recursive size measurement and deletion, storage device discovery with a write probe, and
 * free and total space in megabytes. Paths are joined with '/' as plain strings. Null or
 * non-existent files are treated as invalid throughout, which gives 0 for sizes and false for
 * deletions.
 */
package com.zenrivio.cleaner.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.intel.android.log.Logger;
import com.zenrivio.utils.VoldHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class StorageUtils {

    private final static String TAG = "StorageUtils";

    private static final String DIR_FILES = "files";
    private final static String DIR_DATA = "data";
    private final static String DIR_CACHE = "cache";
    private final static String DIR_ANDROID = "Android";
    private final static String DIR_THUMBNAIL = ".thumbnails";

    /**
     * Appends each segment after a '/'; with no segments the base object itself is returned. For
     * base /mnt/ext and segments Android, data, pkg and cache, the result is
     * /mnt/ext/Android/data/pkg/cache.
     */
    private static File buildPath(final File base, final String... segments) {
        final StringBuilder sb = new StringBuilder();
        sb.append(base.getAbsolutePath());
        for (final String segment : segments) {
            sb.append('/').append(segment);
        }
        if (sb.length() == base.getAbsolutePath().length()) {
            return base;
        } else {
            return new File(sb.toString());
        }
    }

    private static File[] buildPaths(final File[] bases, final String... segments) {
        // Result array is index-aligned with bases.
        final File[] result = new File[bases.length];
        for (int i = 0; i < bases.length; i++) {
            result[i] = buildPath(bases[i], segments);
        }
        return result;
    }

    /**
     * Delete contents of directory and directory
     */
    public static boolean deleteDir(final File dir) {
        // Unlike deleteDirContents, this also removes the directory itself; a plain file is left
        // alone and false is returned.
        if (isInvalidFile(dir)) {
            return false;
        }
        if (dir.isDirectory()) {
            return deleteFiles(dir);
        }
        return false;
    }

    /**
     * Delete contents of directory
     */
    public static boolean deleteDirContents(final File dir) {
        // Returns true only if every direct child was deleted. An empty directory, or one whose
        // list returns null, counts as success; a non-directory counts as failure.
        boolean result = true;
        if (isInvalidFile(dir)) {
            result = false;
        } else {
            if (dir.isDirectory()) {
                final String[] children = dir.list();
                if (null != children) {
                    for (final String child : children) {
                        result &= deleteFiles(new File(dir, child));
                    }
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Depth-first delete: children go first because File.delete cannot remove a non-empty
     * directory. Only the final delete decides the result, so a child that survives shows up as a
     * failed delete of its parent.
     */
    private static boolean deleteFiles(final File file) {
        boolean result = true;
        if (isInvalidFile(file)) {
            result = false;
        } else {
            if (file.isDirectory()) {
                final String[] children = file.list();
                if (null != children) {
                    for (final String child : children) {
                        deleteFiles(new File(file, child));
                    }
                }
            }
            result = file.delete();
        }
        return result;
    }

    /**
     * Collects each storageDir/Android/data/<app>/cache that exists, is a directory and is
     * writable, across all storage roots. Returns null only for a null array and otherwise a
     * possibly empty list.
     */
    public static List<File> getExtAppCacheDir(final File[] storageDirs) {
        if (storageDirs == null) {
            return null;
        } else {
            final StringBuilder sb = new StringBuilder();
            final List<File> cacheDirs = new ArrayList<File>();
            for (final File storageDir : storageDirs) {
                // The builder is reused, so it is cleared before each path.
                sb.setLength(0);
                sb.append(storageDir.getAbsolutePath()).append('/').append(DIR_ANDROID).append('/')
                        .append(DIR_DATA);
                final File dataDir = new File(sb.toString());
                if (dataDir.exists()) {
                    final File[] subDirs = dataDir.listFiles();
                    if (subDirs != null && subDirs.length > 0) {
                        for (final File subDir : subDirs) {
                            if (subDir != null && subDir.isDirectory()) {
                                sb.setLength(0);
                                sb.append(subDir.getAbsolutePath()).append('/').append(DIR_CACHE);
                                final File cacheDir = new File(sb.toString());
                                if (cacheDir.exists() && cacheDir.canWrite() && cacheDir.isDirectory()) {
                                    cacheDirs.add(cacheDir);
                                }
                            }
                        }
                    }
                }
            }
            return cacheDirs;
        }
    }

    /**
     * Unlike the list version, these paths are built without checking that they exist.
     */
    public static File[] getExtAppCacheDir(final File[] storageDirs, final String packageName) {
        if (storageDirs == null) {
            return null;
        } else {
            return buildPaths(storageDirs, DIR_ANDROID, DIR_DATA, packageName, DIR_CACHE);
        }
    }

    public static File[] getExtAppDataDir(final File[] storageDirs, final String packageName) {
        if (storageDirs == null) {
            return null;
        } else {
            return buildPaths(storageDirs, DIR_ANDROID, DIR_DATA, packageName);
        }
    }

    public static File[] getExtAppFileDir(final File[] storageDirs, final String packageName) {
        if (storageDirs == null) {
            return null;
        } else {
            return buildPaths(storageDirs, DIR_ANDROID, DIR_DATA, packageName, DIR_FILES);
        }
    }

    /**
     * Converts each removable device path to a File without checking it; getWritableExtDevices is
     * the filtered form.
     */
    public static File[] getExtDevices(final Context context) {
        final String[] paths = VoldHelper.getRemovableDevices(context);
        if (paths == null) {
            return null;
        } else {
            final File[] files = new File[paths.length];
            for (int i = 0; i < paths.length; i++) {
                files[i] = new File(paths[i]);
            }
            return files;
        }
    }

    public static File getExtDownloadDir() {
        final File dir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return dir;
    }

    public static File getExtThumbnailDir() {
        return buildPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                DIR_THUMBNAIL);
    }

    /**
     * Returns free and total space in whole megabytes by integer division; for example, 1,572,864
     * free bytes give 1. Returns null when StatFs throws an Exception.
     */
    @SuppressLint("NewApi")
    public static long[] getFileSystemStat(final String path) {
        long[] storage = null;
        try {
            final StatFs statfs = new StatFs(path);
            storage = new long[] {
                    statfs.getFreeBytes() / (1024 * 1024), statfs.getTotalBytes() / (1024 * 1024)
            };
        } catch (final Exception e) {
        }
        return storage;
    }

    /**
     * Returns 0 for null or missing paths; directories are summed recursively and files give their
     * length.
     */
    public static long getSize(final File dir) {
        if (isInvalidFile(dir)) {
            return 0L;
        }
        long size = 0L;
        if (dir.isDirectory()) {
            size = measureDir(dir);
        } else if (dir.isFile()) {
            size = dir.length();
        }
        return size;
    }

    /**
     * Keeps only paths that are directories accepting a probe file, in the order VoldHelper
     * returns them. Returns null only when that call returns null and otherwise a possibly empty
     * array.
     */
    public static File[] getWritableExtDevices(final Context context) {
        final String[] paths = VoldHelper.getRemovableDevices(context);
        if (paths == null) {
            return null;
        } else {
            final List<File> dirs = new ArrayList<File>();
            for (int i = 0; i < paths.length; i++) {
                final File dir = new File(paths[i]);
                if (isDirectoryWritable(dir)) {
                    dirs.add(dir);
                }
            }
            final int size = dirs.size();
            final File[] files = new File[size];
            for (int i = 0; i < size; ++i) {
                files[i] = dirs.get(i);
            }
            return files;
        }
    }

    /**
     * Probes by creating a randomly named file, choosing a second name once if the first already
     * exists. The directory counts as writable whenever createNewFile throws nothing, and the
     * probe is deleted in finally either way.
     */
    private static final boolean isDirectoryWritable(final File directory) {
        if (directory == null || !directory.isDirectory()) {
            return false;
        }
        File test_file = null;
        boolean isWritable = false;
        try {
            String filename = String.valueOf(UUID.randomUUID());
            test_file = new File(directory, filename);
            if (test_file.exists()) {
                filename = String.valueOf(UUID.randomUUID());
                test_file = new File(directory, filename);
            }
            test_file.createNewFile();
            isWritable = true;
        } catch (final Exception e) {
            Logger.debug(TAG, "Got exception while checking directory writability.", e);
        } finally {
            if (null != test_file && test_file.exists()) {
                test_file.delete();
            }
        }
        return isWritable;
    }

    private static boolean isInvalidFile(final File file) {
        if (null == file) {
            return true;
        }
        if (!file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Recursive sum of file lengths; entries that are neither file nor directory add nothing.
     */
    private static long measureDir(final File dir) {
        long size = 0L;
        if (isInvalidFile(dir)) {
            size = 0L;
        } else {
            if (dir.isDirectory()) {
                final String[] children = dir.list();
                if (null != children) {
                    for (int i = 0; i < children.length; i++) {
                        size += measureDir(new File(dir, children[i]));
                    }
                }
            } else if (dir.isFile()) {
                size += dir.length();
            }
        }

        return size;
    }
}
