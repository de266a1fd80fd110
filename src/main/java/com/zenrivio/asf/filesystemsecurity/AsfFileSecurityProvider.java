/*
 * Wraps the ASF filesystem security interface so callers can watch paths for changes and delete or
 * rename files through it. The interface is fetched on demand from a process-wide security manager
 * by startUp and released by shutDown once no path is watched. A map from path to observers drives
 * event delivery: onSecurityEvent looks up the observers for the event's path and calls the
 * matching callback. The methods that change that map or the interface are synchronized on the
 * instance, so startUp, an operation and the follow-up shutDown run without interleaving with
 * event handling.
 */
package com.zenrivio.asf.filesystemsecurity;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.log.Logger;
import com.intel.asf.AccessDeniedException;
import com.intel.asf.FilesystemException;
import com.intel.asf.FilesystemSecurityEvent;
import com.intel.asf.FilesystemSecurityManager;
import com.intel.asf.InterfaceVersion;
import com.intel.asf.OnSecurityEventListener;
import com.intel.asf.SecurityEvent;
import com.intel.asf.SecurityEventResponse;
import com.intel.asf.UnavailableInterfaceException;
import com.intel.asf.UnsupportedInterfaceException;
import com.zenrivio.capability.filesystemsecurity.FileChangeMonitorCapability;
import com.zenrivio.capability.filesystemsecurity.FileOpCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AsfFileSecurityProvider implements OnSecurityEventListener, FileChangeMonitorCapability, FileOpCapability {
    public static final String TAG = "AsfFileSecurityCapabilityProvider";
    private static final InterfaceVersion DEFAULT_FILESYSTEM_INTERFACE_VERSION = new InterfaceVersion(1, 0);
    /**
     * Fetched once when the class loads and shared by every instance; startUp reports failure when
     * it is null.
     */
    private static com.intel.asf.SecurityManager sSecurityManager = com.intel.asf.SecurityManager.getInstance();
    /**
     * Read only by startUp when it fetches the interface, so a new version set later applies only
     * after the interface has been released and fetched again.
     */
    private InterfaceVersion mInterfaceVersion = DEFAULT_FILESYSTEM_INTERFACE_VERSION;
    private FilesystemSecurityManager mFilesystemManager;
    /**
     * Maps each watched path to its observers; it is set back to null whenever it becomes empty,
     * so null and empty both mean nothing is watched.
     */
    private HashMap<String, ArrayList<FileChangeObserver>> mWatchedPaths;

    public AsfFileSecurityProvider(Context ctx) {
    }

    public AsfFileSecurityProvider(Context ctx, AttributeSet attrs) {
    }

    /**
     * Clears every ASF watch, detaches the listener and drops the interface. If clearWatches
     * throws it returns false and keeps the interface and listener, so the next startUp reuses
     * them. With no interface held it simply returns true.
     */
    private synchronized boolean shutDown() {
        if (mFilesystemManager != null) {
            try {
                // clear watches from ASF
                mFilesystemManager.clearWatches();
            } catch (FilesystemException e) {
                Logger.e(TAG, "FilesystemException", e);
                return false;
            }
            mFilesystemManager.setOnSecurityEventListener(null);
            mFilesystemManager = null;
        }
        return true;
    }

    /**
     * Returns true at once when the interface is already held. The event listener is attached only
     * when paths are already watched, so a plain delete or rename does not start event delivery.
     */
    private synchronized boolean startUp() {
        if (sSecurityManager == null) {
            return false;
        }
        if (mFilesystemManager != null) {
            return true;
        }
        // The three failures are only logged; the field stays null and the method then returns
        // false.
        try {
            // Get Filesystem security interface
            mFilesystemManager = (FilesystemSecurityManager) sSecurityManager
                    .getInterface("com.intel.asf.FilesystemSecurityManager", mInterfaceVersion);
        } catch (UnsupportedInterfaceException e) {
            Logger.e(TAG, "UnsupportedInterfaceException", e);
        } catch (AccessDeniedException e) {
            Logger.e(TAG, "AccessDeniedException", e);
        } catch (UnavailableInterfaceException e) {
            Logger.e(TAG, "UnavailableInterfaceException", e);
        }
        if (mFilesystemManager != null) {
            if (mWatchedPaths != null && !mWatchedPaths.isEmpty()) {
                mFilesystemManager.setOnSecurityEventListener(this);
            }
            return true;
        }
        return false;
    }

    @Override
    public synchronized void addWatch(String id, FileChangeObserver listener) {
        ArrayList<FileChangeObserver> listeners = null;
        if (!startUp()) {
            return;
        }
        try {
            mFilesystemManager.addWatch(id);
        } catch (FilesystemException e) {
            Logger.e(TAG, "Exception", e);
            return;
        }

        if (mWatchedPaths == null) {
            mWatchedPaths = new HashMap<>();
            listeners = new ArrayList<>();
        } else {
            if (mWatchedPaths.containsKey(id)) {
                listeners = mWatchedPaths.get(id);
                // Duplicates are detected with the observer's equals, so one observer is notified
                // once per event for a path.
                if (listeners.contains(listener)) {
                    return;
                }
            } else {
                listeners = new ArrayList<>();
            }
        }
        listeners.add(listener);
        mWatchedPaths.put(id, listeners);

        // This runs after the map is filled, so this object is registered as the listener now
        // that a path is watched.
        mFilesystemManager.setOnSecurityEventListener(this);
    }

    @Override
    public synchronized boolean createFile(String id) {

        startUp();
        if (mWatchedPaths == null || mWatchedPaths.isEmpty()) {
            mWatchedPaths = null;
            shutDown();
        }

        return true;
    }

    public InterfaceVersion getInterfaceVersion() {
        return mInterfaceVersion;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public List<String> getWatchedPaths() {
        if (mWatchedPaths == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(mWatchedPaths.keySet());
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public synchronized SecurityEventResponse onSecurityEvent(SecurityEvent securityEvent) {
        FilesystemSecurityEvent filesystemSecurityEvent = (FilesystemSecurityEvent) securityEvent;
        ArrayList<FileChangeObserver> listeners = null;
        String path = null;
        if ((mWatchedPaths != null) && (filesystemSecurityEvent.getDirectoryEntry() != null)
                && (path = filesystemSecurityEvent.getDirectoryEntry().getPath()) != null) {
            listeners = mWatchedPaths.get(path);
        }
        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        switch (filesystemSecurityEvent.getType()) {
            case MODIFY:
                for (FileChangeObserver observer : listeners) {
                    observer.onFileModified(path);
                }
                break;
            case DELETE:
                for (FileChangeObserver observer : listeners) {
                    observer.onFileRemoved(path);
                }
                break;
            // A finished write is reported to observers as a file creation.
            case CLOSE_WRITE:
                for (FileChangeObserver observer : listeners) {
                    observer.onFileCreated(path);
                }
                break;
            // The service ended, so all watches are forgotten and the interface is released; a
            // later addWatch or file operation fetches it again.
            case SERVICE_TERMINATED:
                if (mWatchedPaths != null) {
                    mWatchedPaths.clear();
                    mWatchedPaths = null;
                }
                shutDown();
                break;
            default:
                break;
        }
        return SecurityEventResponse.ALLOW;
    }

    @Override
    public synchronized void removeAllWatches() {
        if (mWatchedPaths != null) {
            mWatchedPaths.clear();
            mWatchedPaths = null;
            shutDown();
        }
    }

    @Override
    public synchronized boolean removeFile(String id) {

        if (!startUp()) {
            return false;
        }
        try {
            mFilesystemManager.deleteFile(id);
        } catch (FilesystemException e) {
            Logger.d(TAG, "removeFile: ", e);
            return false;
        } catch (UnsupportedInterfaceException e) {
            Logger.d(TAG, "removeFile: ", e);
            return false;
        }

        if (mWatchedPaths == null || mWatchedPaths.isEmpty()) {
            mWatchedPaths = null;
            shutDown();
        }

        return true;
    }

    @Override
    public synchronized void removeWatch(String id, FileChangeObserver listener) {
        if (mWatchedPaths != null) {
            ArrayList<FileChangeObserver> listeners = mWatchedPaths.get(id);
            if (listeners != null) {
                if (listeners.size() > 0) {
                    listeners.remove(listener);
                }
                if (listeners.isEmpty()) {
                    mWatchedPaths.remove(id);
                } else {
                    mWatchedPaths.put(id, listeners);
                }

                if (mWatchedPaths.isEmpty()) {
                    mWatchedPaths = null;
                    shutDown();
                }
            }
        }
    }

    @Override
    public synchronized boolean rename(String id, String newName) {

        if (!startUp()) {
            return false;
        }
        try {
            mFilesystemManager.renameFile(id, newName);
        } catch (FilesystemException e) {
            Logger.d(TAG, "rename: ", e);
            return false;
        } catch (UnsupportedInterfaceException e) {
            Logger.d(TAG, "rename: ", e);
            return false;
        }

        if (mWatchedPaths == null || mWatchedPaths.isEmpty()) {
            mWatchedPaths = null;
            shutDown();
        }

        return true;
    }

    public void setInterfaceVersion(InterfaceVersion paramInterfaceVersion) {
        this.mInterfaceVersion = paramInterfaceVersion;
    }
}
