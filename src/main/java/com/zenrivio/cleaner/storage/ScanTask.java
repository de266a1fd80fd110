/*
 * Runs one storage scan, optionally followed by deletion, over a priority-ordered list of
 * FileScanner instances and reports progress to registered observers. execute resets the shared
 * statistic and initialises every scanner. Scanners that need no walk of the file tree are ended
 * right away; the rest are fed each file and directory that traversalScan finds under each
 * writable external device. In MODE_SCAN_CLEAN the collected results are then deleted by
 * cleanResults. mScanners, mObservers and mScanStatistic are each guarded by locking on
 * themselves, while mCancel and mStage are atomics, so cancel and getStage can be called from
 * another thread while execute runs.
 */
package com.zenrivio.cleaner.storage;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ScanTask implements Task {
    /**
     * Callbacks are invoked synchronously from the notify methods below; onProgress receives a
     * fresh copy of the statistic on each call.
     */
    public interface Observer {
        public void onProgress(Report.Statistic stat);

        public void onScanStart();

        public void onSubScanFinish(String category);

        public void onScanFinish();
    }

    /**
     * Orders scanners by ascending getPriority, so lower numbers come first in mScanners and are
     * tried first by scanFile; that order decides which scanner wins in exclusive mode.
     */
    class ScannerComparator implements Comparator<FileScanner> {

        @Override
        public int compare(FileScanner lhs, FileScanner rhs) {
            int priorityLeft = lhs.getPriority();
            int priorityRight = rhs.getPriority();
            if (priorityLeft < priorityRight) {
                return -1;
            } else if (priorityLeft == priorityRight) {
                return 0;
            } else {
                return 1;
            }
        }

    }

    /**
     * MODE_SCAN only collects results; MODE_SCAN_CLEAN also deletes them after the scan.
     * Builder.setMode accepts no other values.
     */
    public static final int MODE_SCAN = 1;
    public static final int MODE_SCAN_CLEAN = 2;

    /**
     * Values held in mStage; execute moves through them in increasing order, and every early exit
     * jumps straight to STAGE_FINISH.
     */
    public static final int STAGE_IDLE = 1;
    public static final int STAGE_PREPARE = 2;
    public static final int STAGE_SCAN = 3;
    public static final int STAGE_CLEAN = 4;
    public static final int STAGE_FINISH = 5;

    /**
     * Deepest tree level whose subdirectories traversalScan enters unconditionally; deeper
     * directories are entered only when their name contains app or download.
     */
    private static final int SCAN_DEEP = 1;
    public static final String TAG = "ScanTask";

    private Context mContext;
    /**
     * When true, a path is offered to scanners only until the first one accepts it, and a
     * directory accepted as a whole is not descended into.
     */
    private boolean mExclusive;
    private ArrayList<Observer> mObservers = new ArrayList<Observer>();

    private int mMode;
    private ArrayList<FileScanner> mScanners = new ArrayList<FileScanner>();

    private Report.Statistic mScanStatistic = new Report.Statistic();
    /**
     * Polled between the steps of execute, traversal and cleaning; nothing here clears it, so a
     * cancelled task stays cancelled on later execute calls.
     */
    private AtomicBoolean mCancel = new AtomicBoolean(false);
    /**
     * Passed to each scanner's init so scanners can report progress while preparing.
     */
    private Callback mCallback = new Callback();
    private AtomicInteger mStage = new AtomicInteger(STAGE_IDLE);

    private ScanTask(final Builder builder) {
        if (null != builder.mObserver) {
            mObservers.add(builder.mObserver);
        }
        this.mMode = builder.mMode;
        this.mExclusive = builder.mExclusive;
        this.mContext = builder.mContext;
    }

    /**
     * Deletes every path collected by each scanner, in scanner priority order, checking cancel
     * before each scanner and each entry. Directories are emptied rather than removed. cleanSize
     * grows by the bytes actually freed: an entry recorded at 500 bytes that still measures 100
     * after deletion adds 400.
     */
    private void cleanResults() {
        if (mCancel.get()) {
            return;
        }
        for (final FileScanner scanner : mScanners) {
            if (mCancel.get()) {
                return;
            }
            final ArrayList<Report.FileInfo> list = scanner.getResult();
            for (final Report.FileInfo info : list) {
                if (mCancel.get()) {
                    return;
                }
                final File file = new File(info.path);
                if (file.isDirectory()) {
                    StorageUtils.deleteDirContents(file);
                } else {
                    file.delete();
                }
                synchronized (mScanStatistic) {
                    // Measured after deletion, so this is what remains on disk, which is 0 when
                    // the path is gone.
                    final long size = StorageUtils.getSize(file);
                    mScanStatistic.cleanCount++;
                    mScanStatistic.cleanSize += info.size - size;
                    mScanStatistic.currentFileInfo.path = info.path;
                    mScanStatistic.currentFileInfo.size = size;
                    mScanStatistic.currentCleanCategory = scanner.getCategory();

                }
                notifyProgress();
            }
        }
    }

    private void notifyFinish() {
        final ArrayList<Observer> list;
        synchronized (mObservers) {
            // Copying the list under the lock lets observers register or unregister from inside a
            // callback without disturbing the loop.
            list = new ArrayList<Observer>(mObservers);
        }
        for (final Observer obr : list) {
            obr.onScanFinish();
        }
    }

    private void notifyProgress() {
        final ArrayList<Observer> list;
        synchronized (mObservers) {
            list = new ArrayList<Observer>(mObservers);
        }
        for (final Observer obr : list) {
            // Each observer gets its own copy, so it may keep or change it without affecting the
            // live statistic.
            obr.onProgress(new Report.Statistic(mScanStatistic));
        }
    }

    private void notifyStart() {
        final ArrayList<Observer> list;
        synchronized (mObservers) {
            list = new ArrayList<Observer>(mObservers);
        }
        for (final Observer obr : list) {
            obr.onScanStart();
        }
    }

    private void notifySubFinish(final String category) {
        final ArrayList<Observer> list;
        synchronized (mObservers) {
            list = new ArrayList<Observer>(mObservers);
        }
        for (final Observer obr : list) {
            obr.onSubScanFinish(category);
        }
    }

    /**
     * @return true if any scanner matched the file
     */
    private boolean scanFile(final File file) {
        // In exclusive mode the loop stops at the first scanner whose scan returns true, so
        // lower-priority scanners never see that path.
        final boolean ret;
        long totalCount = 0;
        long totalSize = 0;
        synchronized (mScanners) {
            boolean isExist = false;
            for (final FileScanner scanner : mScanners) {
                if (scanner.scan(file)) {
                    isExist = true;
                    if (mExclusive) {
                        break;
                    }
                }
            }
            ret = isExist;
        }
        // Totals are re-summed across all scanners only after a match; an unmatched path leaves
        // the previous totals in place.
        if (ret) {
            synchronized (mScanners) {
                for (final FileScanner scanner : mScanners) {
                    totalCount += scanner.getTotalCount();
                    totalSize += scanner.getTotalSize();
                }
            }
        }
        synchronized (mScanStatistic) {
            if (ret) {
                mScanStatistic.totalCount = totalCount;
                mScanStatistic.totalSize = totalSize;
            }
            // During scanning the clean fields are zeroed and the current path is reported with
            // size 0, marking this as a scan update rather than a clean update.
            mScanStatistic.cleanCount = 0;
            mScanStatistic.cleanSize = 0;
            mScanStatistic.currentFileInfo.path = file.getAbsolutePath();
            mScanStatistic.currentFileInfo.size = 0;
            mScanStatistic.currentCleanCategory = null;
        }
        notifyProgress();
        return ret;
    }

    /**
     * Walks the tree below file and passes each existing file and directory to scanFile. Level 0
     * is a storage root. With SCAN_DEEP at 1, directories at levels 0 and 1 are entered
     * unconditionally, while a directory at level 2 or deeper is entered only if its lower-cased
     * name contains app or download: /root/a/b is skipped but /root/a/Downloads is walked. Returns
     * false for a missing path, for cancel at entry, or when exclusive mode claims a directory
     * whole; returns true for a directory walked, even if cancelled part way.
     */
    private boolean traversalScan(final File file, final int level) {
        if (mCancel.get()) {
            Logger.debug(TAG, "canceled, return");
            return false;
        }
        if (null == file || !file.exists()) {
            return false;
        }
        if (file.isFile()) {
            return scanFile(file);
        }
        if (file.isDirectory()) {
            if (scanFile(file)) {
                if (mExclusive) {
                    // The whole directory was claimed by a scanner, so its children are not
                    // offered to any scanner.
                    return false;
                }
            }

            final String[] children = file.list();
            if (null != children) {
                for (final String child : children) {
                    if (mCancel.get()) {
                        Logger.debug(TAG, "canceled, return");
                        return true;
                    }
                    final File childFile = new File(file, child);
                    if (childFile.exists()) {
                        if (childFile.isFile()) {
                            // Child files are scanned directly here instead of through recursion;
                            // the match result is not used.
                            scanFile(childFile);
                        } else if (childFile.isDirectory()) {
                            if (level + 1 > SCAN_DEEP) {
                                String lowerChildName = childFile.getName().toLowerCase(Locale.US);
                                if (lowerChildName.contains("app") || lowerChildName.contains("download")) {
                                    traversalScan(childFile, level + 1);
                                }
                                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                    Logger.debug(TAG, lowerChildName + " level = " + (level + 1));
                                }
                            } else {
                                traversalScan(childFile, level + 1);
                                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                    Logger.debug(TAG, childFile.getAbsolutePath() + " level = " + (level + 1));
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Keeps at most one scanner per category. The first existing scanner whose category equals the
     * new one ignoring case is replaced, then the list is re-sorted by priority. Every scanner
     * already in the list must return a non-null category. Returns false only for a null argument.
     */
    public boolean addScanner(final FileScanner scanner) {
        boolean ret = false;
        if (null != scanner) {
            synchronized (mScanners) {
                for (final Iterator<FileScanner> iterator = mScanners.iterator(); iterator.hasNext();) {
                    final FileScanner sruScanner = iterator.next();
                    if (sruScanner.getCategory().equalsIgnoreCase(scanner.getCategory())) {
                        iterator.remove();
                        break;
                    }
                }
                mScanners.add(scanner);
                Collections.sort(mScanners, new ScannerComparator());
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public void cancel() {
        // Only raises the flag; execute notices it at its next check and still sends onScanFinish.
        mCancel.set(true);
        Logger.debug(TAG, "cancel() : " + mCancel.get());
    }

    /**
     * Runs the whole task synchronously on the caller's thread in this order: reset, onScanStart,
     * scanner init under STAGE_PREPARE, a storage walk under STAGE_SCAN if any scanner asked for
     * one, end of the traversal scanners, optional cleaning under STAGE_CLEAN, then STAGE_FINISH
     * and onScanFinish. An exception during init is logged and the scan still runs; an exception
     * during scan or clean is logged and the task finishes.
     */
    @Override
    public void execute() {
        // Reset statistic data
        synchronized (mScanStatistic) {
            mScanStatistic.reset();
        }
        mStage.set(STAGE_IDLE);

        notifyStart();

        if (mCancel.get()) {
            mStage.set(STAGE_FINISH);
            notifyFinish();
            return;
        }

        mStage.set(STAGE_PREPARE);
        boolean needTraversal = false;

        try {
            synchronized (mScanners) {
                for (final FileScanner fileScanner : mScanners) {
                    // init runs before needTraversalScan is queried, so a scanner may decide
                    // during init. A scanner that needs no walk is ended and reported finished
                    // immediately. An exception here stops initialisation of the remaining
                    // scanners.
                    fileScanner.init(mContext, mCallback);
                    final boolean needTraversalScan = fileScanner.needTraversalScan();
                    if (!needTraversalScan) {
                        fileScanner.end();
                        notifySubFinish(fileScanner.getCategory());
                    }
                    needTraversal |= needTraversalScan;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "execute init exception");
        }

        if (mCancel.get()) {
            mStage.set(STAGE_FINISH);
            notifyFinish();
            return;
        }

        try {
            if (needTraversal) {
                mStage.set(STAGE_SCAN);
                final File[] storageDirs = StorageUtils.getWritableExtDevices(mContext);
                // With no device list the task finishes here, before the loop that ends the
                // traversal scanners.
                if (null == storageDirs) {
                    mStage.set(STAGE_FINISH);
                    notifyFinish();
                    return;
                }
                for (final File storageDir : storageDirs) {
                    if (mCancel.get()) {
                        break;
                    }
                    traversalScan(storageDir, 0);
                }
            }
            synchronized (mScanners) {
                for (final FileScanner scanner : mScanners) {
                    // Only traversal scanners are ended here; the others were ended during
                    // prepare.
                    if (scanner.needTraversalScan()) {
                        scanner.end();
                        notifySubFinish(scanner.getCategory());
                    }
                }
            }
            if (MODE_SCAN_CLEAN == mMode) {
                if (!mCancel.get()) {
                    mStage.set(STAGE_CLEAN);
                    cleanResults();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "execute scan or clean exception");
        }
        mStage.set(STAGE_FINISH);
        notifyFinish();
    }

    public ArrayList<FileScanner> getScanners() {
        synchronized (mScanners) {
            // Returns a snapshot; changing it does not change the task's scanners.
            return new ArrayList<FileScanner>(mScanners);
        }
    }

    public int getStage() {
        return mStage.get();
    }

    public Report.Statistic getStatistic() {
        synchronized (mScanStatistic) {
            return new Report.Statistic(mScanStatistic);
        }
    }

    /**
     * Returns false for null or for an observer that is already registered.
     */
    public boolean regObserver(final Observer observer) {
        if (null == observer) {
            return false;
        }

        synchronized (mObservers) {
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for any non-null argument, whether or not it was in the list.
     */
    public boolean removeScanner(final FileScanner scanner) {
        if (scanner != null) {
            synchronized (mScanners) {
                mScanners.remove(scanner);
                return true;
            }
        }
        return false;
    }

    public boolean unregObserver(final Observer observer) {
        if (null == observer) {
            return false;
        }

        synchronized (mObservers) {
            mObservers.remove(observer);
        }
        return true;
    }

    /**
     * The constructor keeps the application context, so context must be non-null. Mode defaults to
     * MODE_SCAN and exclusive to false, and at most one observer can be set here.
     */
    public static class Builder {
        private boolean mExclusive = false;
        private Context mContext;
        private Observer mObserver = null;
        private int mMode;

        public Builder(final Context context) {
            mContext = context.getApplicationContext();
            mMode = MODE_SCAN;
        }

        public ScanTask build() {
            return new ScanTask(this);
        }

        public Builder setExclusive(final boolean exclusive) {
            mExclusive = exclusive;
            return this;
        }

        public Builder setMode(final int mode) {
            // Unknown modes are ignored and the previous mode is kept.
            if (MODE_SCAN == mode || MODE_SCAN_CLEAN == mode) {
                mMode = mode;
            }
            return this;
        }

        public Builder setObserver(final Observer obr) {
            mObserver = obr;
            return this;
        }
    }

    /**
     * Lets scanners report an item found during init. Totals are re-summed over all scanners, and
     * the item's full size, measured recursively for directories, is shown as the current item.
     */
    class Callback implements com.zenrivio.cleaner.storage.Callback.ScannerCallBack {

        @Override
        public void onInitProgress(File file) {
            long totalCount = 0;
            long totalSize = 0;

            synchronized (mScanners) {
                for (FileScanner fileScanner : mScanners) {
                    totalCount += fileScanner.getTotalCount();
                    totalSize += fileScanner.getTotalSize();
                }
            }

            synchronized (mScanStatistic) {
                mScanStatistic.cleanCount = 0;
                mScanStatistic.cleanSize = 0;
                mScanStatistic.currentCleanCategory = null;
                mScanStatistic.currentFileInfo.path = file.getAbsolutePath();
                mScanStatistic.currentFileInfo.size = StorageUtils.getSize(file);
                mScanStatistic.totalCount = totalCount;
                mScanStatistic.totalSize = totalSize;
            }
            notifyProgress();
        }
    }
}
