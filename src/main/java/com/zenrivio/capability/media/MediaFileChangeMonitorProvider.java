/*
 * Watches the device's external media files table for newly added entries and reports their paths
 * to registered observers. The first addWatch call turns on a content observer on that table.
 * Removing the last watch unregisters it along with the SD card listener. Each content change
 * schedules a delayed scan, and a scan proceeds only if no newer change arrived after it was
 * scheduled. The scan queries rows whose id exceeds the last seen maximum and calls onFileModified
 * on every observer whose watched path is a prefix of the file path. Mount broadcasts suppress
 * scanning for ten seconds, and the stored maximum id advances even when a scan is skipped.
 */
package com.zenrivio.capability.media;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.LooperHandler;
import com.intel.android.log.Logger;
import com.zenrivio.capability.filesystemsecurity.FileChangeMonitorCapability;
import com.zenrivio.vsm.sdk.receiver.SdcardBroadcastReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaFileChangeMonitorProvider implements FileChangeMonitorCapability,
        SdcardBroadcastReceiver.OnSdCardChangedListener {

    public static final String TAG = "MediaFileChangeMonitorProvider";

    private Context mContext = null;

    /**
     * Guards mObservers. The enable runnable takes this lock before SYNC_MEDIA_CONTENT_OBSERVER,
     * and removeWatch and removeAllWatches reach disableMediaMonitor in that same order.
     */
    private Object SYNC_OBSERVERS = new Object();
    private Object SYNC_MEDIA_CONTENT_OBSERVER = new Object();
    private Object SYNC_MEDIA_CONTENT_MAX_ID = new Object();
    private Object SYNC_NEWEVENT = new Object();
    /**
     * Number of content changes since the last scan that went ahead, guarded by SYNC_NEWEVENT;
     * scheduled scans compare their own index against it.
     */
    private int mNewEventCount = 0;

    private MediaContentObserver mMediaObserver = null;

    /**
     * Highest _id seen in the files table; scanNewFiles reports only rows above it and then moves
     * it to the current maximum.
     */
    private int mMediaFilesMaxID = 0;
    /**
     * Data strings of volumes mounted within the last ten seconds; while it is non-empty, every
     * scan is skipped.
     */
    private Set<String> mMediaScanningSet = new HashSet<String>();
    /**
     * While true, scans also wait until 120000 ms (two minutes) have elapsed since boot; it starts
     * true, is set again on each mount and cleared ten seconds after one.
     */
    private AtomicBoolean mCheckElapsedTime = new AtomicBoolean(true);
    private Object SYNC_MEDIA_SCANNING = new Object();

    private static final String STR_MEDIA_FILES_COLUMN_DATA = "_data";
    private static final String STR_MEDIA_FILES_COLUMN_ID = "_id";
    private static final String STR_MEDIA_FILES_COLUMN_MIME_TYPE = "mime_type";

    /**
     * Assigned in enableMediaMonitor and left null below API 11.
     */
    private Uri mMediaFilesUri = null;

    /* mapping of directories to be watched to a particular FileChangeObserver */
    private HashMap<String, ArrayList<FileChangeObserver>> mObservers = new HashMap<String, ArrayList<FileChangeObserver>>();

    /**
     * Keeps only the application context, so the provider does not hold on to a shorter-lived
     * context passed by the caller.
     */
    public MediaFileChangeMonitorProvider(Context context) {
        mContext = context.getApplicationContext();
    }

    public MediaFileChangeMonitorProvider(Context context, AttributeSet paramAttributeSet) { // NOSONAR
        mContext = context.getApplicationContext();
    }
    
    /**
     * Leaves the content resolver untouched when no observer is registered, so calling it on an
     * already disabled monitor only unregisters the SD card listener and logs.
     */
    private void disableMediaMonitor() {
        synchronized (SYNC_MEDIA_CONTENT_OBSERVER) {
            if (null != mMediaObserver) {
                mContext.getContentResolver().unregisterContentObserver(mMediaObserver);
                mMediaObserver = null;
            }
        }
        SdcardBroadcastReceiver.unregisterListener(this);
        Logger.debug(TAG, "Media OAS disabled");
    }
    
    private void enableMediaMonitor() {
        // The MediaStore.Files content URI exists only from API 11, so on older systems the
        // monitor is never enabled.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            mMediaFilesUri = MediaStore.Files.getContentUri("external"); 
            new LooperHandler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    synchronized (SYNC_OBSERVERS) {
                        synchronized (SYNC_MEDIA_CONTENT_OBSERVER) {
                            // Rechecked on the main looper because watches may have been removed
                            // between the post and this run, and an existing observer means
                            // registration already happened.
                            if (mObservers.isEmpty() || null != mMediaObserver) {
                                return;
                            }
                            mMediaObserver = new MediaContentObserver(null);
                            // The baseline is taken before registering, so files already in the
                            // table are never reported as new.
                            mMediaFilesMaxID = getMaxId(mMediaFilesUri, STR_MEDIA_FILES_COLUMN_ID);
                            mContext.getContentResolver().registerContentObserver(MediaStore.Files.getContentUri("external"),
                                    true, mMediaObserver);
                        }
                    }
                    Logger.debug(TAG, "Media OAS enabled");
                }
            });
            SdcardBroadcastReceiver.registerListener(this);
        }
    }
    
    /**
     * Resolves the path canonically, falls back to the absolute path, and returns the input
     * unchanged if both fail.
     */
    private String getCanonicalPath(String path) {
        try {
            File file = new File(path);
            path = file.getCanonicalPath();
        } catch (Exception ignored) {
            try {
                File file = new File(path);
                path = file.getAbsolutePath();
            } catch (Exception ignored1) {} // NOSONAR
        }
        return path;
    }
    
    /**
     * Matches by plain string prefix, so key "/storage/emulated/0" matches
     * "/storage/emulated/0/Download/a.apk". An observer registered under two matching keys appears
     * twice. Returns null for an empty path or an empty map, otherwise a possibly empty list.
     */
    private ArrayList<FileChangeObserver> getMatchedObservers(String filePath) {
        ArrayList<FileChangeObserver> matchedObservers = null;
        
        if (!TextUtils.isEmpty(filePath)) {
            synchronized (SYNC_OBSERVERS) {
                int size = mObservers.size();
                
                if (size > 0) {
                    matchedObservers = new ArrayList<FileChangeObserver>(size);
                    Set<String> keySet = mObservers.keySet();
                    
                    for (String key : keySet) {
                        if (filePath.startsWith(key)) {
                            matchedObservers.addAll(mObservers.get(key));
                        }
                    }
                    
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, "getMatchedObservers size: " + matchedObservers.size());
                    }
                }
            }
        }
        
        return matchedObservers;
    }
    
    /**
     * Queries a single aggregate column, max(idName). Returns 0 when the cursor is null, has no
     * row or fails to read, and closes any non-null cursor.
     */
    private int getMaxId(Uri uri, String idName) {
        int result = 0;
        
        Cursor idCursor = mContext.getContentResolver().query(uri,
                new String[] { "max(" + idName + ")" }, null, null, null);
        
        if (idCursor != null) {
            try {
                if (idCursor.moveToFirst()) {
                    int columnId = idCursor.getColumnIndex("max(" + idName + ")");
                    result = idCursor.getInt(columnId);
                }
            } catch (Exception e) {
                Logger.debug(TAG, "getMaxId()", e);
            } finally {
                idCursor.close();
            }
        }
        
        return result;
    }

    private String getMediaFilePath(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(STR_MEDIA_FILES_COLUMN_DATA));
    }
    
    /**
     * Only on API 17 and above, rewrites a path under LEGACY_PATH onto the external storage
     * directory. For example "/storage/emulated/legacy/DCIM/a.jpg" becomes the storage directory
     * plus "/DCIM/a.jpg". Returns null for empty input, older systems or any other prefix.
     */
    private String getPathOnExternalStorage(String filePath) {
        String targetPath = null;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                !TextUtils.isEmpty(filePath)) {
            File externalStorageDir = Environment.getExternalStorageDirectory();
            
            if (null != externalStorageDir && filePath.startsWith(LEGACY_PATH)) {
                Logger.debug(TAG, "filePath.startsWith(LEGACY_PATH)");
                int index = filePath.indexOf(LEGACY_PATH) + LEGACY_PATH.length();
                //The first character should be '/'
                targetPath = externalStorageDir.toString() + filePath.substring(index);
            }
        }
        
        return targetPath;
    }
    
    /**
     * Observers are called on the caller's thread, which for scans is the AsyncExecutor handler
     * that ran scanNewFiles.
     */
    private void notifyObservers(String pathToFile) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "notifyObservers changed file is  " + pathToFile);
        }
        ArrayList<FileChangeObserver> observers = this.getMatchedObservers(pathToFile);
        
        if (observers != null && observers.size() > 0) {
            for (FileChangeObserver obs : observers) {
                obs.onFileModified(pathToFile);
            }
        } else {
            Logger.debug(TAG, "No registered file observers");
        }
    }
    
    /**
     * Debounces bursts of changes. Three changes within a second post scans with indices 1, 2 and
     * 3. Scans 1 and 2 find the count at 3 and return, and only scan 3 queries.
     */
    private void scanNewFiles(int callIndex) {
        Cursor resultCursor = null;
        
        synchronized (SYNC_NEWEVENT) {
            if (callIndex < mNewEventCount) {
                return ;
            }
            
            // Reset so the next burst of changes counts from 1 again.
            mNewEventCount = 0;
        }
        
        synchronized (SYNC_MEDIA_CONTENT_MAX_ID) {
            int newMaxId = getMaxId(mMediaFilesUri, STR_MEDIA_FILES_COLUMN_ID);
            
            boolean isMediaScanning = false;
            synchronized (SYNC_MEDIA_SCANNING) {
                if (!mMediaScanningSet.isEmpty()) {
                    isMediaScanning = true;
                }
            }
            
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "old max ID is " + mMediaFilesMaxID + ", new max ID is " + newMaxId
                        + ", is media scanning ? " + isMediaScanning + ", elapsed time since boot ? " + SystemClock.elapsedRealtime());
            }
            // A query runs only if the table grew, no recent mount is pending, and the boot gate
            // is off or two minutes have passed. For example, an old maximum of 500 and a new one
            // of 503 select ids 501 to 503.
            if (newMaxId > mMediaFilesMaxID && !isMediaScanning &&
                    (!mCheckElapsedTime.get() || SystemClock.elapsedRealtime() >= 120000L)) {
                // Selects only rows newer than the old maximum that either end in .apk or carry a
                // MIME type.
                resultCursor = mContext.getContentResolver().query(mMediaFilesUri,
                        new String[] { STR_MEDIA_FILES_COLUMN_DATA }, STR_MEDIA_FILES_COLUMN_ID
                                + ">? and (" + STR_MEDIA_FILES_COLUMN_DATA + " like '%.apk' or "
                                + STR_MEDIA_FILES_COLUMN_MIME_TYPE + " is not null)",
                        new String[] { String.valueOf(mMediaFilesMaxID) }, null);
            } else {
                Logger.debug(TAG, "Ignore new event!");
            }
            
            // Advanced whether or not the query ran, so rows added while scanning was suppressed
            // are never reported later.
            mMediaFilesMaxID = newMaxId;
        }
        
        // The cursor is walked outside SYNC_MEDIA_CONTENT_MAX_ID, so observer callbacks run
        // without that lock held.
        if (resultCursor != null) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Number of changed files : " + resultCursor.getCount());
            }
            
            try {
                while (resultCursor.moveToNext()) {
                    notifyObservers(getMediaFilePath(resultCursor));
                }
            } catch (Exception e) {
                Logger.debug(TAG, "", e);
            } finally {
                resultCursor.close();
            }
        }
    }

    @Override
    public void addWatch(String filePath, FileChangeObserver observer) {
        // A null observer is ignored without touching the map.
        if (null == observer) {
            return ;
        }

        String targetPath = "/";
        String tmpPath = getPathOnExternalStorage(targetPath);

        if (null != tmpPath) {
            targetPath = tmpPath;
        }

        if (!isSupported()) {
            Logger.error(TAG, "Fail to startUp when addWatch.");
            return;
        } 
        synchronized (SYNC_OBSERVERS) {
            ArrayList<FileChangeObserver> list = mObservers.get(targetPath);
            // True only when no watch existed before this call, so the monitor is enabled once for
            // the first watch. An observer already in the list for this key is not added again.
            boolean enable = mObservers.size() == 0;
            if (Logger.isLoggable(TAG, Log.ERROR)) {
                Logger.error(TAG, "Watch path : " + targetPath);
            }
            if (null == list) {
                list = new ArrayList<FileChangeObserver>(1);
                list.add(observer);
                mObservers.put(targetPath, list);
            } else {
                if (!list.contains(observer)) {
                    list.add(observer);
                }
            }
            
            if (enable) {
                enableMediaMonitor();
            }
        }
    }

    @Override
    public void removeWatch(String filePath, FileChangeObserver observer) {
        if (observer == null || TextUtils.isEmpty(filePath)) {
            return;
        }
        
        // The path is normalised the same way stored keys are derived, canonical form then legacy
        // rewrite, so the lookup below can find the key.
        String targetPath = getCanonicalPath(filePath);
        
        String tmpPath = getPathOnExternalStorage(targetPath);
        
        if (null != tmpPath) {
            targetPath = tmpPath;
        }
        
        if (!isSupported()) {
            Logger.error(TAG, "Fail to startUp when removeWatch.");
            return;
        }
        
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "remove watch path: " + targetPath);
        }
        
        synchronized (SYNC_OBSERVERS) {
            ArrayList<FileChangeObserver> list = mObservers.get(targetPath);
            if (list != null && list.contains(observer)) {
                list.remove(observer);
                if (list.size() == 0) {
                    mObservers.remove(targetPath);
                }
            }
            
            // Runs whenever the map is empty, even if nothing was removed, so the monitor is also
            // torn down in that case.
            if (mObservers.size() == 0) {
                disableMediaMonitor();
            }
        }
    }

    @Override
    public void removeAllWatches() {
        synchronized (SYNC_OBSERVERS) {
            mObservers.clear();
            // Clears every watch and disables the monitor while holding SYNC_OBSERVERS, in the
            // same lock order as removeWatch.
            disableMediaMonitor();
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public boolean isSupported() {
        // API 11 matches the minimum enableMediaMonitor needs for the Files content URI.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    @Override
    public List<String> getWatchedPaths() {
        synchronized (SYNC_OBSERVERS) {
            // Returns a copy of the keys taken under the lock, so callers can iterate it while
            // watches change.
            return new ArrayList<String>(mObservers.keySet());
        }
    }

    /**
     * Receives change notifications for the whole external files table, including descendants,
     * because it was registered with notifyForDescendants set to true.
     */
    private class MediaContentObserver extends ContentObserver {
        public MediaContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "MediaContentObserver.onChange(" + selfChange + ")");
            }
            
            synchronized (SYNC_NEWEVENT) {
                ++mNewEventCount;
                // Captures this change's index for the delayed scan; a scan sees a larger count
                // only if another change arrived within its one-second delay.
                final int lastedIndex = mNewEventCount;
            
                AsyncExecutor.getHandler().postDelayed(new Runnable() {
                    public void run() {
                        scanNewFiles(lastedIndex);
                    }
                }, 1000L);
            }
        }
    }

    /**
     * Prefix that getPathOnExternalStorage rewrites onto the external storage directory.
     */
    private static final String LEGACY_PATH = "/storage/emulated/legacy";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "action : " + intent.getAction());
            Logger.debug(TAG, "data is " + intent.getDataString());
        }
        
        final String data = intent.getDataString();
        // A mount marks its volume as scanning and re-arms the two-minute boot gate, which
        // suppresses scans until the delayed runnable below clears both.
        if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()) && !TextUtils.isEmpty(data)) {
            synchronized (SYNC_MEDIA_SCANNING) {
                mMediaScanningSet.add(data);
                mCheckElapsedTime.set(true);
            }
            
            // Ten seconds after the mount, the volume is dropped from the scanning set and the
            // boot gate is turned off, so later scans are no longer held back by either.
            new LooperHandler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    synchronized (SYNC_MEDIA_SCANNING) {
                        mMediaScanningSet.remove(data);
                        mCheckElapsedTime.set(false);
                    }
                }
            }, 10000L);
        } else if ((Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction()) 
                || Intent.ACTION_MEDIA_REMOVED.equals(intent.getAction())
                || Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())
                || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(intent.getAction()))
                && !TextUtils.isEmpty(data)) {
            // Unmount, removal, eject or bad removal drops the volume at once, so a pending mount
            // entry for it no longer blocks scans.
            synchronized (SYNC_MEDIA_SCANNING) {
                mMediaScanningSet.remove(data);
            }
        }
    }
    
}
