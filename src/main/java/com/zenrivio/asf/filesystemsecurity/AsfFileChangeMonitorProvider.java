/*
 * Lets observers watch filesystem paths through the ASF filesystem security interface and forwards
 * modify, delete and close-write events to them. addWatch and removeWatch connect to ASF lazily
 * through startUp, and keep one ASF watch per distinct path in mPathIds. They also keep the
 * observers for that path in mObservers, and register this object as the event listener only while
 * at least one path is watched. When the last observer goes, or ASF reports that its service has
 * terminated, the watches are cleared and both manager references are dropped, so the next
 * addWatch reconnects from scratch.
 */
package com.zenrivio.asf.filesystemsecurity;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.asf.AccessDeniedException;
import com.intel.asf.FilesystemException;
import com.intel.asf.FilesystemSecurityEvent;
import com.intel.asf.FilesystemSecurityManager;
import com.intel.asf.InterfaceVersion;
import com.intel.asf.OnSecurityEventListener;
import com.intel.asf.SecurityEvent;
import com.intel.asf.SecurityEventResponse;
import com.intel.asf.SecurityManager;
import com.intel.asf.UnavailableInterfaceException;
import com.intel.asf.UnsupportedInterfaceException;
import com.zenrivio.asf.storage.AsfConfig;
import com.zenrivio.capability.filesystemsecurity.FileChangeMonitorCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AsfFileChangeMonitorProvider implements OnSecurityEventListener,
		FileChangeMonitorCapability {

	public static final String TAG = "AsfFileChangeMonitorProvider";

	/**
	 * Static, so the sequence number it gives to debug log lines runs across all instances; it is
	 * only incremented when debug logging is on.
	 */
	private static int mTestCounter = 0;

	private Context mContext = null;
	private SecurityManager mSecurityManager = null;
	private FilesystemSecurityManager mFilesystemManager = null;
	/**
	 * Static and shared by every instance; it is read by initFileManager, so a change only affects
	 * the next time the filesystem interface is acquired.
	 */
	private static InterfaceVersion InterfaceVersion = new InterfaceVersion(1, 0);

	/**
	 * Guards mObservers, and in removeAllWatches also mPathIds, because event callbacks read the
	 * observer map outside the object monitor.
	 */
	private Object SYNC_OBSERVERS = new Object();

	/**
	 * Keys are watched path prefixes; each list holds distinct observers, since addWatch skips one
	 * already present.
	 */
	private HashMap<String, ArrayList<FileChangeObserver>> mObservers = new HashMap<String, ArrayList<FileChangeObserver>>();
	/**
	 * ASF watch id per path, needed to remove that watch later; a path is in here only after ASF
	 * accepted addWatch for it.
	 */
	private HashMap<String, Integer> mPathIds = new HashMap<String, Integer>();

	public AsfFileChangeMonitorProvider(Context context) {
		mContext = context.getApplicationContext();
	}

	public AsfFileChangeMonitorProvider(Context context, AttributeSet attrs) {
		this(context);
	}

	private void deinitFileManager() {
		Logger.debug(TAG, "deinitFileManager.");
		try {
			if (mFilesystemManager != null) {
				mFilesystemManager.clearWatches();
				mFilesystemManager.setOnSecurityEventListener(null);
				mFilesystemManager = null;
			}
		} catch (FilesystemException e) {
			Logger.error(TAG, "deinitFileManager", e);
		}

	}

	private void deinitSecurityManager() {
		Logger.debug(TAG, "deinitSecurityManager.");
		if (mSecurityManager != null) {
			mSecurityManager = null;
		}

	}

	/**
	 * Matches by prefix: an event for "/sdcard/Download/a.txt" goes to observers of
	 * "/sdcard/Download". An observer registered under two matching keys appears twice and is
	 * notified twice. Returns null for a null or empty path.
	 */
	private ArrayList<FileChangeObserver> getMatchedObservers(String path) {
		ArrayList<FileChangeObserver> l = null;
		if (path != null && path.length() > 0) {
			l = new ArrayList<FileChangeObserver>();
			synchronized (SYNC_OBSERVERS) {
				if (mObservers.size() > 0) {
					for (String key : mObservers.keySet()) {
						if (path.startsWith(key)) {
							ArrayList<FileChangeObserver> t = mObservers
									.get(key);
							l.addAll(t);
						}
					}
				}
			}
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "getMatchedObservers size: " + l.size());
			}
		}
		return l;
	}

	private int getObserversCount() {
		synchronized (SYNC_OBSERVERS) {
			return mObservers.size();
		}
	}

	private void initFileManager() {
		Logger.debug(TAG, "initFileManager.");
		try {
			if (mSecurityManager != null) {
				mFilesystemManager = (FilesystemSecurityManager) mSecurityManager
						.getInterface(
								"com.intel.asf.FilesystemSecurityManager",
								InterfaceVersion);
			}

		} catch (AccessDeniedException e) {
			Logger.error(TAG, "AccessDeniedException", e);
		} catch (UnavailableInterfaceException e) {
			Logger.error(TAG, "UnavailableInterfaceException", e);
		} catch (UnsupportedInterfaceException e) {
			Logger.error(TAG, "UnsupportedInterfaceException", e);
		}

	}

	private void initSecurityManager() {
		Logger.debug(TAG, "initSecurityManager.");
		try {
			if (mSecurityManager == null) {
				mSecurityManager = SecurityManager.getInstance();
			}
		} catch (Exception e) {
			Logger.error(TAG, "mSecurityManager is null", e);
		}

	}

	private void notifyObservers(FilesystemSecurityEvent.Type eventType, String path) {
		ArrayList<FileChangeObserver> matchedList = getMatchedObservers(path);
		if (matchedList != null && matchedList.size() > 0) {
			switch (eventType) {
			case MODIFY:
				for (FileChangeObserver observer : matchedList) {
					observer.onFileModified(path);
				}
				break;
			case DELETE:
				for (FileChangeObserver observer : matchedList) {
					observer.onFileRemoved(path);
				}
				break;
			// A completed write is reported to observers as a file creation. Event types other
			// than these three are ignored.
			case CLOSE_WRITE:
				for (FileChangeObserver observer : matchedList) {
					observer.onFileCreated(path);
				}
				break;
			default:
				break;
			}
		}
	}

	private void registerFileEventListener() {
		Logger.debug(TAG, "registerFileEventListener.");
		if (mFilesystemManager != null) {
			mFilesystemManager.setOnSecurityEventListener(this);
		}

	}

	/**
	 * Returns true only if both references ended up null. If clearWatches throws inside
	 * deinitFileManager, the file manager reference is kept and this returns false.
	 */
	private synchronized boolean shutDown() {
		if (mFilesystemManager != null) {
			deinitFileManager();
		}
		if (mSecurityManager != null) {
			deinitSecurityManager();
		}

		return mFilesystemManager == null && mSecurityManager == null;
	}

	/**
	 * Connects on demand and reuses existing references; success means the filesystem interface
	 * was obtained, which addWatch and removeWatch need before they touch it.
	 */
	private synchronized boolean startUp() {
		if (mSecurityManager == null) {
			initSecurityManager();
		}
		if (mFilesystemManager == null) {
			initFileManager();
		}

		return mFilesystemManager != null;
	}

	private void unregisterFileEventListener() {
		Logger.debug(TAG, "unregisterFileEventListener.");
		if (mFilesystemManager != null) {
			mFilesystemManager.setOnSecurityEventListener(null);
		}
	}

	@Override
	public synchronized void addWatch(String path, FileChangeObserver observer) {
		if (path != null && observer != null) {
			if (!startUp()) {
				Logger.error(TAG, "Fail to startUp when addWatch.");
				return;
			}

			// Taken before this observer is added, so the listener is registered only when the map
			// goes from empty to non-empty.
			boolean isFirstObserver = (getObserversCount() == 0);

			try {
				// Only the first observer of a path creates an ASF watch. If ASF throws, the
				// method returns before the observer is recorded.
				if (!mPathIds.containsKey(path)) {
					int id = mFilesystemManager.addWatch(path);
					mPathIds.put(path, id);
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.debug(TAG, "watch path: " + path);
					}
				}
			} catch (FilesystemException e) {
				Logger.error(TAG, "Exception", e);
				return;
			}

			synchronized (SYNC_OBSERVERS) {
				ArrayList<FileChangeObserver> watchingList = mObservers.get(path);
				if (watchingList == null) {
					watchingList = new ArrayList<FileChangeObserver>();
					watchingList.add(observer);
					mObservers.put(path, watchingList);
				} else {
					if (!watchingList.contains(observer)) {
						watchingList.add(observer);
					}
				}
			}

			if (isFirstObserver) {
				registerFileEventListener();
			}
		}
	}

	public synchronized InterfaceVersion getInterfaceVersion() {
		return InterfaceVersion;
	}

	@Override
	public String getName() {
		return TAG;
	}

	@Override
	public List<String> getWatchedPaths() {
		synchronized (SYNC_OBSERVERS) {
			return new ArrayList<String>(mObservers.keySet());
		}
	}

	@Override
	public boolean isSupported() {
		// Short-circuits, so startUp runs, and connects to ASF, only when both config flags are
		// enabled.
		boolean flag = AsfConfig.getInstance(mContext).isAsfEnabled()
				&& AsfConfig.getInstance(mContext).isAsfOasFileScanEnabled()
				&& startUp();

		return flag;
	}

	@Override
	public SecurityEventResponse onSecurityEvent(SecurityEvent securityEvent) {
		// The cast happens before the guarded block, so any other event type fails here. On
		// service termination every observer and watch is dropped and both managers are released.
		if (((FilesystemSecurityEvent) securityEvent).getType() == FilesystemSecurityEvent.Type.SERVICE_TERMINATED) {
			removeAllWatches();
			return SecurityEventResponse.NONE;
		}

		FilesystemSecurityEvent event;
		String path;
		try {
			event = (FilesystemSecurityEvent) securityEvent;
			path = ((FilesystemSecurityEvent) securityEvent).getDirectoryEntry()
					.getPath();
		} catch (Exception e) {
			Logger.debug(TAG, "onSecurityEvent exception", e);
			return SecurityEventResponse.ALLOW;
		}

		// The provider only observes and never vetoes, so every path out of this method that is
		// not a service termination allows the operation.
		if (event.getType() == null || path == null) {
			return SecurityEventResponse.ALLOW;
		}

		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG,
					mTestCounter++ + " eventType: " + event.getType()
							+ ". path: " + path);
		}

		notifyObservers(event.getType(), path);
		
		return SecurityEventResponse.ALLOW;
	}

	@Override
	public void removeAllWatches() {
		synchronized (SYNC_OBSERVERS) {
			mObservers.clear();
			mPathIds.clear();
		}

		shutDown();
	}

	@Override
	public synchronized void removeWatch(String path, FileChangeObserver observer) {
		if (path == null || observer == null) {
			return;
		}
		if (!startUp()) {
			Logger.error(TAG, "Fail to startUp when removeWatch.");
			return;
		}
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "remove watch path: " + path);
		}

		synchronized (SYNC_OBSERVERS) {
			ArrayList<FileChangeObserver> watchingList = mObservers.get(path);
			if (watchingList != null && watchingList.contains(observer)) {
				watchingList.remove(observer);
				// The ASF watch for a path is removed only when its last observer leaves; other
				// observers of the same path keep receiving events.
				if (watchingList.size() == 0) {
					try {
						if (mPathIds.containsKey(path)) {
							int id = mPathIds.remove(path);
							mFilesystemManager.removeWatch(id);
						}
					} catch (FilesystemException e) {
						Logger.error(TAG, "removeWatch exception", e);
						return;
					}
					mObservers.remove(path);
				}
			}
		}


		// With no paths left, the listener is detached and the connection released, mirroring the
		// registration done in addWatch.
		if (getObserversCount() == 0) {
			unregisterFileEventListener();
			shutDown();
		} 
	}

	/**
	 * Replaces the static shared field, so it changes the version for every instance, and takes
	 * effect only once the filesystem interface is acquired again.
	 */
	public synchronized void setInterfaceVersion(InterfaceVersion version) {
		InterfaceVersion = version;
	}

}
