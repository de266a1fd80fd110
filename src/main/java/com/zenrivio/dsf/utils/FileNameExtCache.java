package com.zenrivio.dsf.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * The memory cache for file names. In order to save memory space, only the
 * file extensions are kept, so it can only tell whether the extension of a
 * file name is in the cache or not.
 */
public class FileNameExtCache implements FileCache {

    /**
     * Holds only extensions without the dot, so "a.txt" and "b.txt" share one entry, and adding
     * any name makes every name with that extension match.
     */
    private final Set<String> mMap = new HashSet<>();

    /**
     * Returns the text after the last dot, or null when there is no dot; "x.tar.gz" gives "gz".
     */
    private String getExt(String path) {
        // check last DOT
        int last = path.lastIndexOf('.');
        if (-1 == last)
            return null;

        // take everything after the last DOT
        int len = path.length();
        if (len < last + 1)
            return null;
        return path.substring(last + 1, len);
    }

    /**
     * @param path
     *            a file name whose extension is added to the cache
     * @see com.zenrivio.dsf.utils.FileCache#add(String)
     */
    @Override
    public void add(String path) {
        String ext = getExt(path);
        if (null != ext)
            mMap.add(ext);
    }

    /**
     * @see com.zenrivio.dsf.utils.FileCache#clear()
     */
    @Override
    public void clear() {
        mMap.clear();
    }

    /**
     * @see com.zenrivio.dsf.utils.FileCache#contains(String)
     */
    @Override
    public boolean contains(String path) {
        String ext = getExt(path);
        return (null != ext) && mMap.contains(ext);
    }

    /**
     * Extensions carry no directory information, so ancestor lookups never match.
     */
    @Override
    public boolean containsAncestors(String path) {
        return false;
    }

    /**
     * @see com.zenrivio.dsf.utils.FileCache#toArray(Object[])
     */
    @Override
    public <T> T[] toArray(T[] array) {
        return mMap.toArray(array);
    }
}
