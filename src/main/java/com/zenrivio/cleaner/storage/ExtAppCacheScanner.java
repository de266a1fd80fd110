/*
 * Finds application cache directories on writable external storage devices and reports each as one
 * whole entry. init collects those directories, adds each directory straight to the result and
 * signals progress per directory. match accepts only a path equal, ignoring case, to one of the
 * collected directories. Because this is a non-traversal scanner, scan only answers whether a path
 * matches and adds nothing itself.
 */
package com.zenrivio.cleaner.storage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 识别外部存储中应用程序的缓存目录
 */
public final class ExtAppCacheScanner extends NoTraversalScanner {

    @Override
    public String getCategory() {
        return "ext.appcache";
    }

    @Override
    public void init(Context ctx, Callback.ScannerCallBack callback) {
        // Clearing first keeps repeated init calls from accumulating old paths, though results
        // already added are not removed here.
        mAppCacheDirs.clear();
        // The package manager is only checked for null before the directory lookup below.
        PackageManager pkgMgr = ctx.getApplicationContext().getPackageManager();
        if (pkgMgr == null) {
            return;
        }

        // get all Ext AppCache dirs and add them to the result.
        try {
            File[] devRoots = StorageUtils.getWritableExtDevices(ctx.getApplicationContext());
            if (devRoots == null || devRoots.length <= 0) {
                return;
            }

            List<File> dirs = StorageUtils.getExtAppCacheDir(devRoots);
            if (dirs != null && dirs.size() > 0) {
                for (File dir : dirs) {
                    mAppCacheDirs.add(dir.getAbsolutePath());
                    // Whole directories enter the result at init, so their size comes from
                    // StorageUtils.getSize on the directory rather than from matching files one by
                    // one.
                    addToResult(dir);
                    if (callback != null) {
                        callback.onInitProgress(dir);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean match(File file) {
        if (file == null || !file.exists() || !file.isDirectory()) {
            return false;
        }

        String path = file.getAbsolutePath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        for (String dir : mAppCacheDirs) {
            // Example: "/mnt/sdcard/Android/data/x/cache" matches a stored
            // "/mnt/SDCARD/Android/data/x/cache"; a subdirectory of it does not.
            if (path.equalsIgnoreCase(dir)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void end() {
    }

    @Override
    public int getPriority() {
        return 10;
    }

    private ArrayList<String> mAppCacheDirs = new ArrayList<String>();  //扩展存储上应用缓存目录列表
    public static final String TAG = "ExtAppCacheScanner";
}
