/*
 * Base class for scanners that classify files as removable data. Subclasses define the category,
 * the match rule, whether a directory walk is needed, cleanup and priority. The base keeps the
 * result list together with a running count and total size, and every update or read of them locks
 * mResult, so count and size stay consistent with the list. scan checks that the file exists, asks
 * match, and on a hit records the path and size.
 */
package com.zenrivio.cleaner.storage;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

/**
 * 垃圾数据扫描器接口
 */
public abstract class FileScanner {
    /**
     * scanner 分类信息
     * @return String 分类名
     */
    public abstract String getCategory();

    /**
     * 初始化扫描器
     */
    public abstract void init(Context ctx, Callback.ScannerCallBack callback);

    /**
     *  用于判断文件是否属于该类扫描文件类
     *  @return boolean 如果是当前扫描器的识别的垃圾文件返回true,否则返回false
     */
    public abstract boolean match(File file);

    /**
     * 用于判断是否需要遍历扫描目录树中的内容
     * 
     * @return boolean 有些扫描器判断规则比较简单，比如apk、big file等。  而有些需要专门目录的判断，比如cache目录、ext/app_cache目录。
     * 对于前者需要进行文件遍历判断。  而后者则不需要进行遍历扫描。  比如Cache目录下的所有文件不需要去进行match判断都可以添加进结果中。
     */
    public abstract boolean needTraversalScan();

    /**
     * 扫描结束，进行扫收尾工作，清理用过的数据，关闭用过的句柄等。
     */
    public abstract void end();

    /**
     * 返回scanner的优先级
     */
    public abstract int getPriority();

    /**
     * 返回当前路径的匹配结果，若匹配为true，则加入扫描结果
     * @param file  当前判断文件名
     * @return boolean 是否匹配
     */
    public boolean scan(File file) {
        if (file == null || !file.exists()) {
            return false;
        }

        if (match(file)) {
            addToResult(file);
            return true;
        }

        return false;
    }

    public long getTotalCount() {
        // The counters have no lock of their own; they share the result list's lock so they are
        // read consistently with it.
        synchronized (mResult) {
            return mTotalCount;
        }
    }

    public long getTotalSize() {
        synchronized (mResult) {
            return mTotalSize;
        }
    }

    public ArrayList<Report.FileInfo> getResult() {
        synchronized (mResult) {
            // Callers get a copy of the list, so they can iterate it while scanning continues; the
            // FileInfo objects themselves are shared.
            return new ArrayList<Report.FileInfo>(mResult);
        }
    }

    private void addInfoToResult(Report.FileInfo info) {
        synchronized (mResult) {
            mResult.add(info);
            // Count and size change under the same lock as the list, so a reader never sees a list
            // entry that is not yet counted.
            mTotalCount++;
            mTotalSize += info.size;
        }
    }

    protected void addToResult(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        // Only regular files and directories are recorded; anything else that exists is silently
        // ignored.
        if (file.isFile() || file.isDirectory()) {
            Report.FileInfo fi = new Report.FileInfo();
            fi.path = file.getAbsolutePath();
            // For a directory this is whatever StorageUtils.getSize reports for it, recorded once
            // when added.
            fi.size = StorageUtils.getSize(file);
            addInfoToResult(fi);
        }
    }

    protected FileScanner() {
        mResult = new ArrayList<Report.FileInfo>();
    }

    private long mTotalCount, mTotalSize;

    protected ArrayList<Report.FileInfo> mResult;          //扫描结果  数组
}
