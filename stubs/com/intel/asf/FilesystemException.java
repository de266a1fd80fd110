// Stand-in for the Intel ASF device security SDK (present only on special system images): FilesystemException.
package com.intel.asf;

public class FilesystemException extends AsfException {

    public FilesystemException(String message) {
        super(message);
    }
}
