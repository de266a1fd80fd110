/*
 * Holds one app's scan key (package, file size, modification time, engine version) and the result
 * fields that ScannedAppDB fills in or stores.
 */
package com.zenrivio.dsf.deltaappscan;

import com.zenrivio.engine.Infection;

public class ScannedAppInfo {
    public long fileSize = 0;
    public long lastModified = 0;
    public String engineVersion = null;
    public String pkg;
    public long subItems = 0;
    public Infection[] infection = null;

    /**
     * Copies only the four key fields, so subItems and infection start at 0 and null instead of
     * the other object's values.
     */
    public ScannedAppInfo(ScannedAppInfo other) {
        this(other.pkg, other.fileSize, other.lastModified, other.engineVersion);
    }
    
    public ScannedAppInfo(String pkg, long fileSize,long lastModified,String engineVersion) {
        this.pkg = pkg;
        this.fileSize = fileSize;
        this.lastModified = lastModified;
        this.engineVersion = engineVersion;
    }
}
