/*
 * Runs storage scans and cleans through the shared StorageCleaner and relays their task events to
 * registered observers. Two ScanTaskManager instances are kept. One runs the manual scan in mode 1
 * with five scanners. The other runs the auto-clean scan in mode 2 with the app-cache scanner and
 * an optional thumbnail scanner. Each allows one scan at a time and drops its holder when the scan
 * finishes or is stopped. Each clean request gets its own CleanTaskHolder, which CleanTaskManager
 * lists until it finishes. Callbacks reach observers through runnables posted to the AsyncExecutor
 * handler, and the thresholds come from default shared preferences as strings.
 */
package com.zenrivio.sc;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.util.SnapshotList;
import com.zenrivio.cleaner.storage.ApkScanner;
import com.zenrivio.cleaner.storage.BigFileScanner;
import com.zenrivio.cleaner.storage.CleanTask;
import com.zenrivio.cleaner.storage.ExtAppCacheScanner;
import com.zenrivio.cleaner.storage.FileScanner;
import com.zenrivio.cleaner.storage.Report.FileInfo;
import com.zenrivio.cleaner.storage.Report.Statistic;
import com.zenrivio.cleaner.storage.ScanTask;
import com.zenrivio.cleaner.storage.SysDownloadScanner;
import com.zenrivio.cleaner.storage.ThumbnailScanner;
import com.zenrivio.sc.fileinfo.FileInfoServiceManager;
import com.zenrivio.sc.utils.SCUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StorageCleanManager {

    private static final String TAG = "StoragetCleanManager";
    public static final String KEY_STORAGE_LOW_THRESHOLD = "sc_storage_low_threshold";
    /**
     * Stored as a string because the preference is read with getString and then parsed.
     */
    public static final String DEFAULT_STORAGE_LOW_THRESHOLD = "30";
    public static final String KEY_BIG_FILE_THRESHOLD = "sc_big_file_threshold";
    /**
     * The value is in megabytes, as a string; getBigFileThreshold converts it to bytes.
     */
    public static final String DEFAULT_BIG_FILE_THRESHOLD = "10";

    /**
     * Callbacks run on the AsyncExecutor handler, not on the thread that reported the scan event.
     */
    public interface ScanObserver {
        void onProgress(ScanTask scanTask, Statistic statistic);

        void onFinish(ScanTask scanTask);

        void onStart(ScanTask scanTask);
    }

    /**
     * onFinish receives getCleanResult(), which is null when no file was recorded as cleaned.
     */
    public interface CleanObserver {

        void onProgress(CleanTask cleanTask, Statistic statistic);

        void onFinish(CleanTask cleanTask, Map<String, List<FileInfo>> files);

        void onStart(CleanTask cleanTask);

    }

    public StorageCleanManager(Context context) {
        mContext = context.getApplicationContext();
        mScanTaskManager = new ScanTaskManager(mContext);
        // The second manager has autoClean set, so its startScan builds the auto-clean scanner
        // set.
        mAutoCleanManager = new ScanTaskManager(mContext, true);
        mCleanTaskManager = new CleanTaskManager(mContext);
    }

    /**
     * get big file threshold in bytes, the preference holds it in MB
     * 
     * @param context
     * @return
     */
    public static long getBigFileThreshold(Context context) {
        // Integer.parseInt throws NumberFormatException if the stored string is not an integer.
        int threshold = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_BIG_FILE_THRESHOLD, DEFAULT_BIG_FILE_THRESHOLD));
        // The long literals make the multiplication run in long. For the default "10" this gives
        // 10 * 1024 * 1024 = 10485760 bytes, and values above 2047 MB do not overflow int.
        return threshold * 1024L * 1024L;
    }

    public static int getBigFileThresholdInMB(Context context) {
        int threshold = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_BIG_FILE_THRESHOLD, DEFAULT_BIG_FILE_THRESHOLD));
        return threshold;
    }

    public static int getStorageLowThreshold(Context context) {
        int result = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STORAGE_LOW_THRESHOLD, DEFAULT_STORAGE_LOW_THRESHOLD));
        return result;
    }

    /**
     * Manages at most one scan at a time: mScanTaskHolder is non-null only while a scan is active,
     * and access to it is guarded by this instance's lock.
     */
    private static class ScanTaskManager implements ScanTask.Observer {

        /**
         * Returns null when no scan is running.
         */
        public ScanTaskHolder getScanTask() {
            synchronized (this) {
                return mScanTaskHolder;
            }
        }

        /**
         * A second call while a scan is running returns the same holder instead of starting
         * another. A new task is built only after onScanFinish has cleared the holder.
         */
        private ScanTaskHolder startScan() {
            synchronized (this) {
                if (mAutoClean) {
                    // startAutoClean has no lock of its own and relies on the lock taken here.
                    return startAutoClean();
                }
                if (null == mScanTaskHolder) {
                    if (Logger.isLoggable("SC_SCAN_PERF", Log.DEBUG)) {
                        Logger.debug("SC_SCAN_PERF", "start:"
                                + DateFormat.format("yyyy-MM-dd kk:mm:ss",
                                        System.currentTimeMillis()));
                    }
                    // Registers this manager as the task observer, so progress, start and finish
                    // events come back to the methods below.
                    mScanTaskHolder = new ScanTaskHolder(new ScanTask.Builder(mContext)
                            .setObserver(this).setMode(1)
                            .setExclusive(true).build());

                    // Add File Scanners
                    mScanTaskHolder.mScanners.add(new ExtAppCacheScanner());
                    mScanTaskHolder.mScanners.add(new ThumbnailScanner());
                    mScanTaskHolder.mScanners.add(new ApkScanner());
                    mScanTaskHolder.mScanners.add(new SysDownloadScanner());
                    mScanTaskHolder.mScanners.add(new BigFileScanner(getBigFileThreshold(mContext)));

                    // Each scanner's category is added here and removed by onSubScanFinish, so
                    // isScanning reports only the categories that have not finished yet.
                    mScanningCategories.clear();
                    for (FileScanner scanner : mScanTaskHolder.mScanners) {
                        mScanningCategories.add(scanner.getCategory());
                        mScanTaskHolder.mScanTask.addScanner(scanner);
                    }
                    // The task is submitted only after every scanner has been attached to it.
                    SCManager.getInstance(mContext).getStorageCleaner()
                            .Scan(mScanTaskHolder.mScanTask);
                }
                return mScanTaskHolder;
            }

        }

        private ScanTaskHolder startAutoClean() {
            if (null == mScanTaskHolder) {
                if (Logger.isLoggable("SC_SCAN_PERF", Log.DEBUG)) {
                    Logger.debug("SC_SCAN_PERF",
                            "start:"
                                    + DateFormat.format("yyyy-MM-dd kk:mm:ss",
                                            System.currentTimeMillis()));
                }
                mScanTaskHolder = new ScanTaskHolder(new ScanTask.Builder(mContext)
                        .setObserver(this).setMode(2)
                        .setExclusive(true).build());

                // Add File Scanners
                mScanTaskHolder.mScanners.add(new ExtAppCacheScanner());
                // The thumbnail scanner runs in auto-clean only when its category check state is
                // set.
                if (SCUtils.getThumnailCategoryCheckState(mContext)) {
                    mScanTaskHolder.mScanners.add(new ThumbnailScanner());
                }
                for (FileScanner scanner : mScanTaskHolder.mScanners) {
                    mScanningCategories.add(scanner.getCategory());
                    mScanTaskHolder.mScanTask.addScanner(scanner);
                }
                SCManager.getInstance(mContext).getStorageCleaner()
                        .Scan(mScanTaskHolder.mScanTask);
            }
            return mScanTaskHolder;
        }

        private void stopScan() {
            synchronized (this) {
                if (null != mScanTaskHolder) {
                    // onScanFinish is called directly after cancel so that observers are told and
                    // the holder is released at once. If the task later reports its own finish,
                    // the null-holder check there returns early and nothing is sent twice.
                    mScanTaskHolder.mScanTask.cancel();
                    // Notify the observers and release the task.
                    this.onScanFinish();
                    mScanningCategories.clear();
                }
            }

        }

        private void addObserver(ScanObserver observer) {
            mScanObservers.add(observer);
        }

        private void removeObserver(ScanObserver observer) {
            mScanObservers.remove(observer);
        }

        /**
         * True only for a category whose scanner has been added to the current run and has not yet
         * reported onSubScanFinish.
         */
        public boolean isScanning(String category) {
            return mScanningCategories.contains(category);
        }

        private ScanTaskManager(Context context) {
            this(context, false);
        }

        /**
         * mAutoClean decides whether startScan builds the manual or the auto-clean scanner set.
         */
        private ScanTaskManager(Context context, boolean autoClean) {
            mContext = context.getApplicationContext();
            mAutoClean = autoClean;
        }

        @Override
        public void onProgress(final Statistic statistic) {
            synchronized (this) {
                // Keeps the latest statistic in the holder so that getScanTask().getStatistic()
                // can read progress without being an observer.
                mScanTaskHolder.setStatistic(statistic);
                // The task is captured in a final local, so the posted runnable reports this task
                // even if the holder is cleared before it runs.
                final ScanTask scanTask = mScanTaskHolder.mScanTask;
                if (null != scanTask && mScanObservers.size() > 0) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (ScanObserver observer : mScanObservers.getObservers()) {
                                observer.onProgress(scanTask, statistic);
                            }
                        }
                    });
                }
            }

        }

        @Override
        public void onScanFinish() {
            synchronized (this) {
                Logger.debug(TAG, "onScanFinish..");
                // A second finish, for example the task's own callback after stopScan, finds no
                // holder and does nothing.
                if (null == mScanTaskHolder) {
                    return;
                }
                if (Logger.isLoggable("SC_SCAN_PERF", Log.DEBUG)) {
                    Logger.debug("SC_SCAN_PERF", "finish:"
                            + DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()));
                }
                final ScanTask scanTask = mScanTaskHolder.mScanTask;
                if (null != scanTask) {
                    if (mScanObservers.size() > 0) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (ScanObserver observer : mScanObservers.getObservers()) {
                                    observer.onFinish(scanTask);
                                }
                            }
                        });
                    }
                    // Unregistering stops further callbacks from this task. Clearing the holder
                    // lets the next startScan create a new task.
                    mScanTaskHolder.mScanTask.unregObserver(this);
                }
                mScanTaskHolder = null;
            }

        }

        @Override
        public void onScanStart() {
            synchronized (this) {
                Logger.debug(TAG, "onScanStart..");
                // Captured for the posted runnable, like in onProgress.
                final ScanTask scanTask = mScanTaskHolder.mScanTask;
                if (null != scanTask && mScanObservers.size() > 0) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            for (ScanObserver observer : mScanObservers.getObservers()) {
                                observer.onStart(scanTask);
                            }
                        }
                    });
                }
            }

        }

        /**
         * Non-null only between startScan and onScanFinish.
         */
        private ScanTaskHolder mScanTaskHolder;

        private boolean mAutoClean;
        private Handler mHandler = AsyncExecutor.getHandler();
        private List<String> mScanningCategories = new ArrayList<String>();
        private Context mContext;
        /**
         * Observers are iterated through getObservers() on the handler thread.
         */
        private SnapshotList<ScanObserver> mScanObservers = new SnapshotList<ScanObserver>();

        @Override
        public void onSubScanFinish(String category) {
            synchronized (this) {
                // Only the list update needs the lock; the logging below runs outside it.
                mScanningCategories.remove(category);
            }
            if (Logger.isLoggable("SC_SCAN_PERF", Log.DEBUG)) {
                Logger.debug("SC_SCAN_PERF",
                        "finish("
                                + category
                                + "):"
                                + DateFormat.format("yyyy-MM-dd kk:mm:ss",
                                        System.currentTimeMillis()));
            }
        }
    }

    /**
     * Pairs a scan task with the scanners attached to it and the most recent progress statistic.
     */
    public static class ScanTaskHolder {

        public Statistic getStatistic() {
            return mStatistic;
        }

        public void setStatistic(Statistic statistic) {
            mStatistic = statistic;
        }

        public final ScanTask mScanTask;
        /**
         * Volatile, so a reader on another thread sees the last statistic set by onProgress. It
         * starts as an empty Statistic, so getStatistic does not return null before the first
         * progress event.
         */
        private volatile Statistic mStatistic = new Statistic();
        public List<FileScanner> mScanners = new ArrayList<FileScanner>();

        public ScanTaskHolder(ScanTask scanTask) {
            mScanTask = scanTask;
        }
    }

    public void startAutoClean() {
        // Only starts the auto-clean manager's scan. No files are removed by this call.
        mAutoCleanManager.startScan();
    }

    public void stopAutoClean() {
        mAutoCleanManager.stopScan();
    }

    public void addAutoCleanObserver(ScanObserver observer) {
        mAutoCleanManager.addObserver(observer);
    }

    public void removeAutoCleanObserver(ScanObserver observer) {
        mAutoCleanManager.removeObserver(observer);
    }

    public ScanTaskHolder getAutoCleanTask() {
        return mAutoCleanManager.getScanTask();
    }

    /**
     * Lists every clean holder that has started and not yet finished. Each holder removes itself
     * through finish when its task ends or is stopped.
     */
    private static class CleanTaskManager {
        private final Context mContext;

        private CleanTaskManager(Context context) {
            mContext = context.getApplicationContext();
        }

        public void finish(CleanTaskHolder holder) {
            synchronized (this) {
                synchronized (this) {
                    if (null != holder) {
                        // Matches by reference, not equals, so only this exact holder is removed.
                        // A null holder is ignored.
                        Iterator<CleanTaskHolder> iterator = mNoIdCleanTaks.iterator();
                        while (iterator.hasNext()) {
                            CleanTaskHolder holder2 = iterator.next();
                            if (holder2 == holder) {
                                iterator.remove();
                            }
                        }
                    }
                }
            }

        }

        /**
         * Linear search by equals on the clean id. A null id returns null, holders created without
         * an id are never matched, and when several holders share an id the earliest added is
         * returned.
         */
        public CleanTaskHolder getCleanTaskHolder(Object cleanId) {
            synchronized (this) {
                if (null != cleanId) {
                    Iterator<CleanTaskHolder> iterator = mNoIdCleanTaks.iterator();
                    while (iterator.hasNext()) {
                        CleanTaskHolder holder = iterator.next();
                        if (holder.mCleanId != null && holder.mCleanId.equals(cleanId)) {
                            return holder;
                        }
                    }
                }
                return null;
            }
        }

        public CleanTaskHolder startClean(Object cleanId, Map<String, List<FileInfo>> files,
                CleanObserver observer) {
            CleanTaskHolder holder = null;
            synchronized (this) {
                holder = new CleanTaskHolder(mContext, cleanId, files, this);
                // Only the list update is locked. Adding the observer and submitting the task
                // happen outside this lock.
                mNoIdCleanTaks.add(holder);
            }
            if (null != observer) {
                // The observer is added before the task starts, so it can receive onStart.
                holder.addObserver(observer);
            }
            holder.startClean(files);
            return holder;
        }

        public CleanTaskHolder startClean(Map<String, List<FileInfo>> files, CleanObserver observer) {
            // Without an id, the holder can be reached only through the returned reference.
            return startClean(null, files, observer);
        }

        private List<CleanTaskHolder> mNoIdCleanTaks = new ArrayList<CleanTaskHolder>();
    }

    public CleanTaskHolder startClean(Map<String, List<FileInfo>> files, CleanObserver observer) {
        return mCleanTaskManager.startClean(files, observer);
    }

    public CleanTaskHolder getCleanTaskHolder(int cleanId) {
        // The int is boxed to an Integer, so only ids that are Integers with the same value match;
        // for example, a Long 5 does not equal an Integer 5.
        return mCleanTaskManager.getCleanTaskHolder(cleanId);
    }

    public CleanTaskHolder startClean(Object cleanId, Map<String, List<FileInfo>> files,
            CleanObserver observer) {
        return mCleanTaskManager.startClean(cleanId, files, observer);
    }

    public static class CleanTaskHolder implements CleanTask.Observer {

        /**
         * An observer that is already registered is not added again.
         */
        public void addObserver(CleanObserver observer) {
            if (!mCleanObservers.contains(observer)) {
                mCleanObservers.add(observer);
            }
        }

        public void removeObserver(CleanObserver observer) {
            mCleanObservers.remove(observer);
        }

        private void startClean(Map<String, List<FileInfo>> files) {
            synchronized (this) {
                // Creates and submits the task only when none exists, so repeated calls while a
                // clean is running do nothing.
                if (null == mCleanTask) {
                    mCleanTask = new CleanTask();
                    mCleanTask.init(files);
                    mCleanTask.regObserver(this);
                    SCManager.getInstance(mContext).getStorageCleaner().Clean(mCleanTask);
                }
            }

        }

        public CleanTask getCleanTask() {
            synchronized (this) {
                Logger.debug(TAG, "get clean task as !" + mCleanTask);
                return mCleanTask;
            }
        }

        public void stopClean() {
            synchronized (this) {
                if (mCleanTask != null) {
                    mCleanTask.cancel();
                    // onFinish is called directly after cancel, so observers are notified and the
                    // task is cleared at once. A later onFinish from the task finds mCleanTask
                    // null, skips notifying, and its second removal from the manager finds
                    // nothing.
                    this.onFinish();
                }
            }
        }

        /**
         * Builds a new map that holds only the non-empty category lists, but the lists themselves
         * are the recorded ones, not copies. Returns null when nothing has been recorded.
         */
        public HashMap<String, List<FileInfo>> getCleanResult() {
            synchronized (mCleanFilesMap) {
                if (mCleanFilesMap.size() > 0) {
                    HashMap<String, List<FileInfo>> clonedMap = new HashMap<String, List<FileInfo>>();
                    for (String key : mCleanFilesMap.keySet()) {
                        List<FileInfo> files = mCleanFilesMap.get(key);
                        if (null != files && files.size() > 0) {
                            clonedMap.put(key, files);
                        }
                    }
                    return clonedMap;
                }
            }
            return null;
        }

        public Map<String, List<FileInfo>> getFilesHouldBeCleaned() {
            Map<String, List<FileInfo>> ret = new HashMap<String, List<FileInfo>>();
            for (String key : mFilesShouldBeCleaned.keySet()) {
                // Each list is copied, so callers cannot change the holder's own record of the
                // requested files.
                ret.put(key, new ArrayList<FileInfo>(mFilesShouldBeCleaned.get(key)));
            }
            return ret;

        }

        private CleanTaskHolder(Context context, Object cleanId,
                Map<String, List<FileInfo>> filesWillBeCleanedIn, CleanTaskManager cleanTaskManager) {
            mContext = context.getApplicationContext();
            mCleanTaskManager = cleanTaskManager;
            mCleanId = cleanId;
            Map<String, List<FileInfo>> filesWillBeCleaned = filesWillBeCleanedIn;
            // Each input list is copied at construction, so later edits to the caller's map or
            // lists do not affect mFilesShouldBeCleaned. A null list value makes the ArrayList
            // constructor throw NullPointerException.
            for (String key : filesWillBeCleaned.keySet()) {
                mFilesShouldBeCleaned.put(key, new ArrayList<FileInfo>(filesWillBeCleaned.get(key)));
            }

        }

        @Override
        public void onCleanProgress(final Statistic statistic) {
            String category = statistic.currentCleanCategory;
            final FileInfo cleanFilePath = statistic.currentFileInfo;
            // Progress without a category or a file path is only logged. It is neither recorded
            // nor forwarded.
            if (!TextUtils.isEmpty(category) && !TextUtils.isEmpty(cleanFilePath.path)) {
                Logger.debug(TAG, "on onCleanProgress! " + cleanFilePath.path);
                // mCleanFilesMap has its own lock, separate from this, so getCleanResult can read
                // it without waiting on the task lock.
                synchronized (mCleanFilesMap) {
                    List<FileInfo> files = mCleanFilesMap.get(category);
                    Logger.debug(TAG, "cleanFilePath is " + cleanFilePath);
                    // The first file of a category creates its list. For example, two progress
                    // events in one category give one list with two entries.
                    if (files == null) {
                        files = new ArrayList<FileInfo>();
                        files.add(cleanFilePath);

                        mCleanFilesMap.put(category, files);
                    } else {
                        files.add(cleanFilePath);
                    }
                }

                synchronized (this) {
                    // If onFinish has already cleared the task, this progress event is recorded
                    // but not forwarded.
                    final CleanTask cleanTask = mCleanTask;
                    if (cleanTask != null) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                for (CleanObserver observer : mCleanObservers.getObservers()) {
                                    observer.onProgress(cleanTask, statistic);
                                }
                            }
                        });
                    }
                }
            } else {
                Logger.debug(TAG, "on onCleanProgress no path!");
            }

        }

        @Override
        public void onFinish() {
            Logger.debug(TAG, "on onClean finish");
            synchronized (this) {
                final CleanTask cleanTask = mCleanTask;
                if (null != cleanTask) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            for (final CleanObserver observer : mCleanObservers.getObservers()) {
                                // getCleanResult runs when the posted runnable executes, so it
                                // reflects every progress event recorded by then.
                                observer.onFinish(cleanTask, getCleanResult());
                            }
                        }
                    });
                    // Unregistering and clearing happen under the lock, so a concurrent progress
                    // or a second finish sees no task.
                    mCleanTask.unregObserver(this);
                    Logger.debug(TAG, "set clean task as null!");
                    mCleanTask = null;
                }
            }
            // Called outside the holder's lock, so the manager's lock is never taken while this
            // lock is held.
            mCleanTaskManager.finish(this);

        }

        @Override
        public void onStart() {
            Logger.debug(TAG, "on clean start");
            synchronized (this) {
                final CleanTask cleanTask = mCleanTask;
                if (null != cleanTask) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (final CleanObserver observer : mCleanObservers.getObservers()) {
                                observer.onStart(cleanTask);
                            }
                        }
                    });
                }
            }
        }

        private Context mContext;
        private SnapshotList<CleanObserver> mCleanObservers = new SnapshotList<StorageCleanManager.CleanObserver>();
        private Handler mHandler = AsyncExecutor.getHandler();
        private CleanTask mCleanTask;
        /**
         * Records files reported as cleaned, keyed by category. Guarded by locking the map itself.
         */
        private Map<String, List<FileInfo>> mCleanFilesMap = new HashMap<String, List<FileInfo>>();
        /**
         * Records the files that were requested for cleaning. It is filled only in the
         * constructor.
         */
        private final Map<String, List<FileInfo>> mFilesShouldBeCleaned = new HashMap<String, List<FileInfo>>();
        /**
         * May be null. Only holders with a non-null id can be found through getCleanTaskHolder.
         */
        private Object mCleanId;
        private CleanTaskManager mCleanTaskManager;
    }

    public ScanTaskHolder startScan() {
        // Manual scan. Repeated calls while a scan runs return the same holder.
        return mScanTaskManager.startScan();
    }

    public void stopScan() {
        mScanTaskManager.stopScan();
    }

    public void addScanObserver(ScanObserver observer) {
        mScanTaskManager.addObserver(observer);
    }

    public void removeScanObserver(ScanObserver observer) {
        mScanTaskManager.removeObserver(observer);
    }

    public boolean isScanning(String category) {
        return mScanTaskManager.isScanning(category);
    }

    public ScanTaskHolder getScanTask() {
        // Returns null when no manual scan is running.
        return mScanTaskManager.getScanTask();
    }

    private Context mContext;
    private ScanTaskManager mScanTaskManager;
    private ScanTaskManager mAutoCleanManager;
    private CleanTaskManager mCleanTaskManager;
    /**
     * Created lazily on the first getSizeServiceManager call.
     */
    private FileInfoServiceManager mSizeServiceManager;

    /**
     * get size service manager
     * 
     * @return FileInfoServiceManager
     */
    public FileInfoServiceManager getSizeServiceManager() {
        // Locks on the class object, which is shared by every StorageCleanManager, although each
        // instance keeps its own field.
        synchronized (FileInfoServiceManager.class) {
            if (null == mSizeServiceManager) {
                mSizeServiceManager = new FileInfoServiceManager();
            }
            return mSizeServiceManager;
        }

    }
}
