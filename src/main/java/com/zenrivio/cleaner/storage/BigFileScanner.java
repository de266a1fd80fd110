/*
 * Matches existing regular files whose length is at least a minimum size, which defaults to
 * MIN_SIZE and can be changed through the constructor or setMinSize. Directories never match.
 */
package com.zenrivio.cleaner.storage;

import android.content.Context;

import java.io.File;

/**
 * 识别大文件（默认大小为10M）
 */
public final class BigFileScanner extends FileScanner {


    public BigFileScanner() {
        this(MIN_SIZE);
    }

    public BigFileScanner(long size) {
        mMinSize = size;
    }

    /**
     * 设定大文件目录过滤的size
     */
    public void setMinSize(long size) {
        mMinSize = size;
    }

    @Override
    public String getCategory() {
        return "ext.bigfile";
    }

    @Override
    public void init(Context context, Callback.ScannerCallBack callback) {
    }

    @Override
    public boolean match(File file) {
        if (file != null && file.exists() && file.isFile()) {
            // The comparison is inclusive: with the default threshold, a file of exactly
            // 10,485,760 bytes matches.
            if (file.length() >= mMinSize) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean needTraversalScan() {
        return true;
    }

    @Override
    public void end() {
    }

    @Override
    public int getPriority() {
        return 110;
    }

    private long mMinSize;

    /**
     * Non-final, so changing it affects only scanners built afterwards with the no-argument
     * constructor, which copies the value at construction.
     */
    public static long MIN_SIZE = 1024 * 1024 * 10;  //默认大文件大小: 10M
}
