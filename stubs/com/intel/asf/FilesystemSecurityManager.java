// Stand-in for the Intel ASF device security SDK (present only on special system images): the ASF filesystem interface.
package com.intel.asf;

public interface FilesystemSecurityManager {

    void setOnSecurityEventListener(OnSecurityEventListener listener);

    int addWatch(String path) throws FilesystemException;

    void removeWatch(int id) throws FilesystemException;

    void clearWatches() throws FilesystemException;

    void deleteFile(String path) throws FilesystemException, UnsupportedInterfaceException;

    void renameFile(String path, String newName) throws FilesystemException, UnsupportedInterfaceException;
}
