// Stand-in for the Intel ASF device security SDK (present only on special system images): a file event on a watched path.
package com.intel.asf;

import java.io.File;

public class FilesystemSecurityEvent extends SecurityEvent {

    public enum Type {
        MODIFY, DELETE, CLOSE_WRITE, SERVICE_TERMINATED
    }

    private final Type mType;
    private final File mDirectoryEntry;

    public FilesystemSecurityEvent(Type type, File directoryEntry) {
        mType = type;
        mDirectoryEntry = directoryEntry;
    }

    public Type getType() {
        return mType;
    }

    public File getDirectoryEntry() {
        return mDirectoryEntry;
    }
}
