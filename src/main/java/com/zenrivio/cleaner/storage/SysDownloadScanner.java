/*
 * Scanner for the public Downloads directory. init records that directory's absolute path and adds
 * its contents to the result through addContentsToResult, passing the callback along.
 */
package com.zenrivio.cleaner.storage;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public final class SysDownloadScanner extends NoTraversalScanner {
    private String mSysDownloadDir = null;

    @Override
    public void end() {}

    @Override
    public String getCategory() {
        return "ext.sysdownload";
    }

    @Override
    public int getPriority() {
        return 30;
    }

    @Override
    public void init(Context ctx, Callback.ScannerCallBack callback) {
        final File file = StorageUtils.getExtDownloadDir();
        mSysDownloadDir = file.getAbsolutePath();
        // add directory contents to result.
        addContentsToResult(file, callback);
    }

    @Override
    public boolean match(final File file) {
        // Matches only an existing directory whose absolute path equals the recorded one, ignoring
        // case; before init the recorded path is null and nothing matches.
        if (null != file && file.exists() && file.isDirectory()) {
            final String path = file.getAbsolutePath();
            if (!TextUtils.isEmpty(path) && path.equalsIgnoreCase(mSysDownloadDir)) {
                return true;
            }
        }
        return false;
    }
}
