/*
 * Holds one path and a flag saying whether to watch it; FileMonitorUtils.parseConfig builds one
 * per JSON entry, and there are no setters.
 */
package com.zenrivio.vsm.core.util;

public class FileMonitorConfig {
    private String mPath = "";
    private boolean mNeedMonitor = false;

    public FileMonitorConfig(String path, boolean needMonitor) {
        mPath = path;
        mNeedMonitor = needMonitor;
    }

    public String getPath() {
        return mPath;
    }

    public boolean needMonitor() {
        return mNeedMonitor;
    }
}
