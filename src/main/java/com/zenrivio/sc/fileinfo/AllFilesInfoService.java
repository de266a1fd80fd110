/*
 * Tracks the categorised results of a manual storage scan and keeps them current while files are
 * cleaned, publishing every change to observers. onStart launches a scan and schedules a
 * ScanUpdater that polls the scan task every 500 ms. Each time a scanner finishes, the updater
 * turns its results into a size-sorted Category and swaps it into the shared mCategories list.
 * startClean hands a clean map to the manager and gives the returned holder to a single
 * CleanUpdater that polls every 200 ms. That updater prunes or resizes cleaned entries and adjusts
 * per-category cleaning counts. mCategories is guarded by its own monitor, and the updater
 * references are guarded by mCleanUpdateLock.
 */
package com.zenrivio.sc.fileinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.cleaner.storage.FileScanner;
import com.zenrivio.cleaner.storage.Report;
import com.zenrivio.sc.SCManager;
import com.zenrivio.sc.StorageCleanManager;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AllFilesInfoService extends FilesInfoService implements IAllFilesInfoService {
    private final static String TAG = "AllFilesInfoService";
    private final static String TAG_CLEAN = "AllFilesInfoService_Clean";
    private final static String TAG_MERGE = "AllFilesInfoService_Merge";
    /**
     * Delay in milliseconds between ScanUpdater polls; each run reschedules itself with this delay
     * until the scan task reaches stage 5.
     */
    public final static int UPDATE_SCAN_INTERVAL = 500;
    /**
     * Delay in milliseconds between CleanUpdater passes; passes keep being scheduled until doRun
     * reports that the updater has ended.
     */
    public final static int UPDATE_CLEAN_INTERVAL = 200;

    protected final SCAllFIlesPoliciy mSCAllFIlesPoliciy = new SCAllFIlesPoliciy();

    /**
     * The one active CleanUpdater, or null when none is running. It is read and replaced under
     * mCleanUpdateLock, so startClean and doRun agree on whether a new updater must be scheduled.
     */
    private volatile CleanUpdater mCleanUpdater = null;
    private Object mCleanUpdateLock = new Object();
    /**
     * Category snapshots shown to callers. Every access synchronizes on this list, and
     * updateCategory replaces entries by scan category name rather than editing them in place.
     */
    private List<Category> mCategories = new ArrayList<Category>();
    /**
     * Set by onStart and cleared by ScanUpdater.terminate. getScanStatistic copies it into a local
     * first, so the null check and the call use the same reference.
     */
    private volatile ScanUpdater mScanUpdater = null;

    public AllFilesInfoService(Context context, String id) {
        super(context, id);
        mPriority = 1;
    }

    /**
     * Runs on a worker thread from onNewStart and calls checkFileExit on each non-null category.
     * It holds the list lock, so scan or clean updates cannot swap categories in the middle of the
     * pass.
     */
    private void checkDataExit() {
        synchronized (mCategories) {
            if (mCategories != null && mCategories.size() > 0) {
                for (Category category : mCategories) {
                    if (category != null) {
                        category.checkFileExit();
                    }
                }
            }
        }
    }

    private void clearCleanUpdater() {
        synchronized (mCleanUpdateLock) {
            mCleanUpdater = null;
        }
    }


    /**
     * Counterpart of incrementCleaningCount, called once a clean holder has finished. Each
     * category whose scan name is in the set gets decrementCleaningCount, and the matched names
     * are returned. Names with no stored category are ignored.
     */
    private List<String> decrementCleaningCount(Set<String> cleanCategotyNames) {
        List<String> allCleanCategoryNames = new ArrayList<String>();
        synchronized (mCategories) {
            for (Category category : mCategories) {
                if (cleanCategotyNames.contains(category.mCategoryInfo.mScanCatagory)) {
                    category.decrementCleaningCount();
                    allCleanCategoryNames.add(category.mCategoryInfo.mScanCatagory);
                }
            }
            return allCleanCategoryNames;
        }

    }

    /**
     * Applies a finished clean result to the stored categories. Every file under every key is
     * matched by path against the children of all categories, not just the category named by the
     * key. For example, a 4096-byte child reported back with size 0 is removed, and one reported
     * with size 1024 shrinks to 1024. The returned list names every stored category whenever the
     * map has at least one key; an empty or null map yields an empty list.
     */
    private List<String> deleteData(Map<String, List<Report.FileInfo>> cleanResult) {
        if (cleanResult == null) {
            return new ArrayList<String>();
        }
        Set<String> iterator = cleanResult.keySet();
        List<String> allCleanCategoryNames = new ArrayList<String>();
        synchronized (mCategories) {
            for (String string : iterator) {
                List<Report.FileInfo> cleanList = cleanResult.get(string);
                for (Category category : mCategories) {
                    CategoryInfo categoryInfo = category.mCategoryInfo;
                    if (!allCleanCategoryNames.contains(categoryInfo.mScanCatagory)) {
                        allCleanCategoryNames.add(categoryInfo.mScanCatagory);
                    }

                    Iterator<Report.FileInfo> categoryIterator = category.mChildren.iterator();
                    while (categoryIterator.hasNext()) {
                        Report.FileInfo childFileInfo = categoryIterator.next();
                        if (Logger.isLoggable(TAG_CLEAN, Log.DEBUG)) {
                        }
                        // The first path match ends the inner search, so later entries in
                        // cleanList with the same path are not consulted.
                        for (Report.FileInfo cleanFile : cleanList) {
                            if (cleanFile.path.equals(childFileInfo.path)) {
                                if (cleanFile.size <= 0) {
                                    // Removing through the iterator keeps the traversal of
                                    // mChildren valid while entries are dropped.
                                    categoryIterator.remove();
                                } else {
                                    childFileInfo.size = cleanFile.size;
                                }
                                break;
                            }

                        }
                    }
                }
            }

            // Totals are recomputed only after all keys were applied, so each category's sum
            // reflects every removal and resize from this result.
            for (String categoryName : allCleanCategoryNames) {
                if (Logger.isLoggable(TAG_CLEAN, Log.DEBUG)) {
                    Logger.debug(TAG_CLEAN, "clean, the category is " + categoryName);
                }
                updateTotalSize(categoryName);

            }
        }
        return allCleanCategoryNames;
    }

    /**
     * Linear search using Category.sameCategory. Java monitors are reentrant, so the nested
     * synchronized blocks when this is called from updateTotalSize or getCategory do not deadlock.
     */
    private Category findCategory(String categoryName) {
        synchronized (mCategories) {
            for (Category category : mCategories) {

                if (category.sameCategory(categoryName)) {
                    return category;
                }
            }
            return null;
        }
    }


    /**
     * Registers a clean request against its categories by calling incrementCleaningCount on each
     * matching one. For example, two overlapping requests on one category cause two increments,
     * which the two decrementCleaningCount calls undo as the holders finish.
     */
    private List<String> incrementCleaningCount(Set<String> cleanCategotyNames) {
        List<String> allCleanCategoryNames = new ArrayList<String>();
        synchronized (mCategories) {
            for (Category category : mCategories) {
                if (cleanCategotyNames.contains(category.mCategoryInfo.mScanCatagory)) {
                    allCleanCategoryNames.add(category.mCategoryInfo.mScanCatagory);
                    category.incrementCleaningCount();
                }
            }
            return allCleanCategoryNames;
        }
    }

    /**
     * Replaces the stored category that has the same scan name, or appends the new one when none
     * matches. The old entry's cleaning count is copied over, so results arriving while a clean is
     * pending keep that count. Only the first match is removed, and the new category is added at
     * the end, so list order follows update order.
     */
    private void updateCategory(Category category) {
        synchronized (mCategories) {
            Iterator<Category> iterator = mCategories.iterator();
            while (iterator.hasNext()) {
                Category existCategory = iterator.next();
                if (existCategory != null && existCategory.mCategoryInfo != null && existCategory.mCategoryInfo.mScanCatagory != null) {
                    if (category != null && category.mCategoryInfo != null && category.mCategoryInfo.mScanCatagory != null) {

                        if (TextUtils.equals(existCategory.mCategoryInfo.mScanCatagory,
                                category.mCategoryInfo.mScanCatagory)) {
                            //存在相同的category
                            category.setCleaningCount(existCategory.mCategoryInfo.mCleaningCount.get());
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
            mCategories.add(category);
        }


    }


    /**
     * Recomputes and stores mTotalSize from the category's children; an unknown name leaves
     * everything unchanged.
     */
    private void updateTotalSize(String categoryName) {
        synchronized (mCategories) {
            Category category = findCategory(categoryName);
            if (category != null && category.mCategoryInfo != null && category.mCategoryInfo.mScanCatagory != null) {
                category.mCategoryInfo.mTotalSize = category.getTotalsize();
            }
        }
    }

    /**
     * Adds one ApkFileInfo per child with a non-empty path to mApkFileInfoMap, keyed by that path.
     * Paths not ending in .apk still get an entry, but with a null icon and name. The scan updater
     * calls this before the category enters mCategories, so no list lock is taken here.
     */
    public void fillRelatedInfo(Category category) {
        for (Report.FileInfo fileInfo : category.mChildren) {
            if (!TextUtils.isEmpty(fileInfo.path)) {
                ApkFileInfo relatedInfo = new ApkFileInfo();
                relatedInfo.mIcon = loadApkIcon(fileInfo.path);
                relatedInfo.mAppName = loadApkName(fileInfo.path);
                if (Logger.isLoggable(TAG_MERGE, Log.DEBUG)) {
                    Logger.debug(TAG_MERGE, "path is " + fileInfo.path);
                    Logger.debug(TAG_MERGE, "icon is " + relatedInfo.mIcon);
                }
                category.mApkFileInfoMap.put(fileInfo.path, relatedInfo);
            }
        }
    }

    /**
     * Builds a new Category from the stored one with its copy constructor while holding the list
     * lock; returns null when no category matches.
     */
    @Override
    public Category getCategory(String categoryName) {
        synchronized (mCategories) {
            Category tempcategory = findCategory(categoryName);
            Category category = null;
            if (tempcategory != null) {
                category = new Category(tempcategory);
            }
            return category;
        }


    }

    @Override
    public String getFileName(String path) {
        if (!(path == null && TextUtils.isEmpty(path))) {
            File child = new File(path);
            return child.getName();
        }
        return "";
    }

    /**
     * Statistic of the running scan; null before onStart and after the scan updater has
     * terminated.
     */
    @Override
    public Report.Statistic getScanStatistic() {
        Report.Statistic statistic = null;
        ScanUpdater tempUpdater = mScanUpdater;
        if (tempUpdater != null) {
            statistic = tempUpdater.getStatistic();
        }

        return statistic;
    }

    /**
     * Sums the children at call time instead of reading the cached mTotalSize; returns 0 for an
     * unknown category.
     */
    public long getTotalSize(String categoryName) {
        synchronized (mCategories) {
            Category category = findCategory(categoryName);
            long totalSize = 0;
            if (category != null) {
                totalSize = category.getTotalsize();
            }
            return totalSize;
        }
    }

    /**
     * Parses the archive with PackageManager.getPackageArchiveInfo and loads its icon. Returns
     * null for empty paths, names not ending in .apk, archives without applicationInfo, or any
     * Throwable, which is logged.
     */
    @Override
    public android.graphics.drawable.Drawable loadApkIcon(String apkFilePath) {
        android.graphics.drawable.Drawable icon = null;
        if (!TextUtils.isEmpty(apkFilePath)
                && apkFilePath.endsWith(".apk")) {
            try {
                android.content.pm.PackageManager packageManager = mContext.getPackageManager();
                if (packageManager != null) {
                    PackageInfo pinfo = packageManager.getPackageArchiveInfo(apkFilePath, 0);
                    if (pinfo != null
                            && pinfo.applicationInfo != null) {
                        icon = pinfo.applicationInfo.loadIcon(packageManager);
                    }
                }
            } catch (Throwable e) {
                Logger.debug(TAG_MERGE, "exception happened!", e);
            }
        }
        return icon;
    }

    /**
     * Same lookup as loadApkIcon but loads the label and converts it to a String. A Throwable is
     * caught without logging and leaves the result null.
     */
    @Override
    public String loadApkName(String apkFilePath) {
        String apkName = null;
        CharSequence apkNameObject = null;
        if (!TextUtils.isEmpty(apkFilePath)
                && apkFilePath.endsWith(".apk")) {
            try {
                android.content.pm.PackageManager packageManager = mContext.getPackageManager();
                if (packageManager != null) {
                    PackageInfo pinfo = packageManager.getPackageArchiveInfo(apkFilePath, 0);
                    if (pinfo != null
                            && pinfo.applicationInfo != null) {
                        apkNameObject = pinfo.applicationInfo.loadLabel(packageManager);
                    }
                }
            } catch (Throwable e) {

            }
        }
        if (apkNameObject != null) {
            apkName = apkNameObject.toString();
        }
        return apkName;
    }


    /**
     * After the base class handles the start, stored categories are re-checked against the file
     * system off the caller's thread.
     */
    @Override
    protected void onNewStart() {
        super.onNewStart();
        executeOnWorkerThread(new Runnable() {

            @Override
            public void run() {
                checkDataExit();
            }
        });

    }

    /**
     * The ScanUpdater constructor already publishes every scanner's category as scanning, so
     * observers see loading rows before the first poll. Assigning mScanUpdater before scheduling
     * lets getScanStatistic answer right after onStart returns.
     */
    @Override
    protected void onStart() {
        StorageCleanManager.ScanTaskHolder scanTaskHolder = SCManager.getInstance(mContext)
                .getManualMCManager().startScan();
        mScanUpdater = new ScanUpdater(scanTaskHolder);
        executeOnWorkerThread(mScanUpdater);
    }

    /**
     * Polls one scan task. mAllCategoriesMap holds the latest Category per scan name, starting
     * with placeholders flagged as scanning. mAllFiles maps each file path to the categories that
     * reported it.
     */
    private class ScanUpdater implements Runnable {
        final HashMap<String, List<String>> mAllFiles = new HashMap<String, List<String>>();
        final HashMap<String, Category> mAllCategoriesMap = new HashMap<String, Category>();
        private volatile boolean mTerminate;
        private final StorageCleanManager.ScanTaskHolder mScanTaskHolder;

        private ScanUpdater(StorageCleanManager.ScanTaskHolder scanTaskHolder) {
            mScanTaskHolder = scanTaskHolder;
            init();
        }

        private Report.Statistic getStatistic() {
            return mScanTaskHolder.getStatistic();
        }

        /**
         * Creates a scanning placeholder for each scanner and stores it both in the shared list
         * and in the local map. Observers are then notified once with all the names.
         */
        private void init() {
            //仅做了UI上的准备
            List<String> loadingCategorys = new ArrayList<String>();
            for (FileScanner scanner : mScanTaskHolder.mScanners) {
                final Category category = new Category(scanner.getCategory());
                category.mCategoryInfo.mIsScanning = true;
                updateCategory(category);
                loadingCategorys.add(scanner.getCategory());
                mAllCategoriesMap.put(scanner.getCategory(), category);
            }
            if (loadingCategorys.size() > 0) {
                final EventCategory categoryEvent = new EventCategory();
                categoryEvent.mCategories = loadingCategorys;
                setChanged();
                notifyObservers(categoryEvent);
            }
        }

        /**
         * On each poll, any scanner the manager no longer reports as scanning is checked. If its
         * map entry is still a scanning placeholder, a fresh Category is built from
         * scanner.getResult. Changed categories are then sorted, totalled and copied into the
         * shared list, and their names are sent in one event. A statistics event with every
         * scanner's current total size follows on every poll, even when no category changed.
         */
        private void updateData(final StorageCleanManager.ScanTaskHolder scanTaskHolder, boolean terminate) {
            if (scanTaskHolder != null && scanTaskHolder.mScanners != null) {
                List<String> categorys = new ArrayList<String>();
                for (FileScanner scanner : scanTaskHolder.mScanners) {
                    final String category = scanner.getCategory();
                    boolean isScanning = SCManager.getInstance(mContext)
                            .getManualMCManager().isScanning(category);
                    if (!isScanning) {
                        Category c = mAllCategoriesMap.get(category);
                        // Only an entry whose isScanning is true is replaced, and the
                        // replacement's CategoryInfo gets mIsScanning false. This is meant to take
                        // each scanner's results once.
                        if (c != null && c.isScanning()) {
                            c = new Category();
                            mAllCategoriesMap.put(category, c);
                            c.mChildren = scanner.getResult();
                            c.mCategoryInfo = new CategoryInfo(category);
                            c.mCategoryInfo.mIsScanning = isScanning;
                            categorys.add(category);
                            for (Report.FileInfo info : c.mChildren) {
                                // A path reported by two scanners ends up with both category names
                                // in its list.
                                List<String> allCataLogNames = mAllFiles.get(info.path);
                                if (allCataLogNames == null) {
                                    allCataLogNames = new ArrayList<String>();
                                    mAllFiles.put(info.path, allCataLogNames);
                                }
                                allCataLogNames.add(c.mCategoryInfo.mScanCatagory);
                            }

                            if (Logger.isLoggable(TAG_MERGE, Log.DEBUG)) {
                                Logger.debug(TAG_MERGE, "the category name is " + category);
                            }
                            // Icons and labels are loaded only for the ext.apk category, once per
                            // child, on this worker thread.
                            if (TextUtils.equals(category, "ext.apk")) {
                                fillRelatedInfo(c);
                            }
                            // Largest files first; equal sizes fall back to locale collation of
                            // the path.
                            Collections.sort(c.mChildren, new SizeComparator());

                        }
                    }
                }

                if (categorys.size() > 0
                        && mAllCategoriesMap.size() > 0) {
                    if (Logger.isLoggable("SC_SCAN_PERF", Log.DEBUG)) {
                        Logger.debug("SC_SCAN_PERF", "Merging:" + (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()));
                    }
                    if (Logger.isLoggable("SC_SCAN_PERF", Log.DEBUG)) {
                        Logger.debug("SC_SCAN_PERF", "Merging finish:" + (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()));
                    }

                    if (Logger.isLoggable(TAG_MERGE, Log.DEBUG)) {
                        Logger.debug(TAG_MERGE, "update category of " + categorys.size());
                    }
                }

                for (String category : categorys) {
                    if (Logger.isLoggable(TAG_MERGE, Log.DEBUG)) {
                        Logger.debug(TAG_MERGE, "update category of " + category);
                    }
                    // The cached total is set on the map entry, and then a copy goes into the
                    // shared list, so the map entry and the listed category are separate objects.
                    Category c = mAllCategoriesMap.get(category);
                    c.mCategoryInfo.mTotalSize = c.getTotalsize();

                    c = new Category(c);
                    updateCategory(c);
                }
                if (categorys.size() > 0) {
                    EventCategory categoryEvent = new EventCategory();
                    categoryEvent.mCategories = categorys;
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, "notify categories" + categoryEvent.mCategories.size());
                    }
                    setChanged();
                    notifyObservers(categoryEvent);
                }

                // Sizes come from every scanner on each poll, including those still scanning.
                HashMap<String, Long> sizeInfo = new HashMap<String, Long>();
                if (scanTaskHolder != null && scanTaskHolder.mScanners != null) {
                    for (FileScanner scanner : scanTaskHolder.mScanners) {
                        sizeInfo.put(scanner.getCategory(), scanner.getTotalSize());
                    }
                }
                EventScanStastic event = new EventScanStastic(getStatistic());
                event.mSizeInfo = sizeInfo;
                setChanged();
                notifyObservers(event);

            }
        }

        /**
         * While the scan task exists and its stage is not 5, the run reschedules itself before
         * updating. Otherwise it terminates but still runs one final updateData, so the last
         * results are published. A run that starts with mTerminate already set does nothing.
         */
        @Override
        public void run() {
            StorageCleanManager.ScanTaskHolder scanTaskHolders = mScanTaskHolder;
            if (!mTerminate) {
                if (scanTaskHolders.mScanTask != null &&
                        scanTaskHolders.mScanTask.getStage() != 5) {
                    executeOnWorkerThread(this, UPDATE_SCAN_INTERVAL);
                } else {
                    terminate();
                }
                if (scanTaskHolders != null) {
                    updateData(scanTaskHolders, mTerminate);
                }
            }
        }

        /**
         * Once the reference is cleared, getScanStatistic returns null; this updater is not
         * scheduled again because run only reschedules before terminating.
         */
        public void terminate() {
            mTerminate = true;
            // clear scan updater
            mScanUpdater = null;
        }

    }

    /**
     * Stops the scan and asks the current clean updater, read under the lock, to stop its holders.
     * The updater keeps polling until those holders report no task.
     */
    @Override
    protected void onStop() {
        SCManager.getInstance(mContext).getManualMCManager().stopScan();
        CleanUpdater tempUpdater;
        synchronized (mCleanUpdateLock) {
            tempUpdater = mCleanUpdater;
        }
        if (tempUpdater != null) {
            tempUpdater.stopClean();
        }

    }

    /**
     * Registers the holder with the single CleanUpdater, creating and scheduling one only when
     * none exists. The check, the registration and the scheduling all happen under
     * mCleanUpdateLock, and doRun clears the updater only under that lock. So a pass cannot drop
     * the updater between the check and the addition of the new holder.
     */
    @Override
    public StorageCleanManager.CleanTaskHolder startClean(Map<String, List<Report.FileInfo>> cleanMap) {
        StorageCleanManager.CleanTaskHolder cleanTaskHolder = SCManager.getInstance(mContext.getApplicationContext())
                .getManualMCManager().startClean(cleanMap, null);

        boolean newThread = false;
        synchronized (mCleanUpdateLock) {
            if (mCleanUpdater == null) {
                mCleanUpdater = new CleanUpdater();
                newThread = true;
            }
            mCleanUpdater.addCleanTaskHolder(cleanTaskHolder);
            if (newThread) {
                executeOnWorkerThread(mCleanUpdater);
            }
        }

        return cleanTaskHolder;
    }

    /**
     * Puts FileInfo objects before any other object, larger sizes first. Ties are ordered by path
     * with the default locale's Collator, and null entries or paths compare as empty strings.
     */
    private static class SizeComparator implements Comparator<Object> {

        private int compareName(Object data1, Object data2) {
            Report.FileInfo f1 = (Report.FileInfo) data1;
            Report.FileInfo f2 = (Report.FileInfo) data2;

            String left = "";
            if (f1 != null && f1.path != null) {
                left = f1.path;
            }
            String right = "";
            if (f2 != null && f2.path != null) {
                right = f2.path;
            }

            Locale currentLocal = Locale.getDefault();
            return Collator.getInstance(currentLocal).compare(left, right);

        }

        private int compareSize(Object data1, Object data2) {
            int result = 0;
            if (isValid(data1) && isValid(data2)) {
                // larger files come first
                long size = ((Report.FileInfo) data2).size - ((Report.FileInfo) data1).size;
                // The long difference is reduced to its sign rather than cast to int, so a gap
                // such as 5,000,000,000 bytes cannot wrap into the wrong sign.
                result = (size > 0 ? 1 : (size < 0 ? -1 : 0));
            } else if (isValid(data1) && !isValid(data2)) {
                // if data1 is a file, but data2 is not ,data1 is before data2
                result = -1;
            } else if (!isValid(data1) && isValid(data2)) {
                // if data1 is not a file, but data2 is ,data1 is after data2
                result = 1;
            }

            return result;
        }

        private boolean isValid(Object data) {
            return (data instanceof Report.FileInfo);
        }

        @Override
        public int compare(Object data1, Object data2) {
            int result = compareSize(data1, data2);
            if (result == 0) {
                result = compareName(data1, data2);
            }
            return result;
        }
    }

    /**
     * Polls every clean holder registered since it was created and stays alive for one extra pass
     * after all tasks finish. A pass that finds no running task sets terminate. The next pass that
     * finds terminate set and no holders clears mCleanUpdater and stops rescheduling.
     */
    private class CleanUpdater implements Runnable {

        /**
         * Guarded by mCleanUpdateLock; doRun and stopClean work on copies, so holders can be added
         * while a pass is running.
         */
        private List<StorageCleanManager.CleanTaskHolder> mCleanTaskHolders = new ArrayList<StorageCleanManager.CleanTaskHolder>();
        private volatile boolean terminate = false;


        /**
         * The cleaning count is raised before the holder becomes visible to doRun, so the
         * decrement in removeCleanTaskHolders cannot happen first.
         */
        private void addCleanTaskHolder(StorageCleanManager.CleanTaskHolder cleanTaskHolder) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG_CLEAN, "addCleanTaskHolder" + cleanTaskHolder);
            }
            //add a request for clean
            incrementCleaningCount(cleanTaskHolder.getFilesHouldBeCleaned().keySet());

            synchronized (mCleanUpdateLock) {
                mCleanTaskHolders.add(cleanTaskHolder);
            }

            //set the clean category state as cleaning category
            EventCleanTask event = new EventCleanTask(1, cleanTaskHolder);
            setChanged();
            notifyObservers(event);

        }

        /**
         * Processes finished clean tasks.
         *
         * @return true when the updater has terminated and should not be rescheduled
         */
        private boolean doRun() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG_CLEAN, "run CleanUpdater start  " + this);
            }
            Collection<StorageCleanManager.CleanTaskHolder> holders;
            // The snapshot and the termination check happen together under the lock. A holder
            // added by startClean is therefore either in this snapshot or added to a fresh
            // updater.
            synchronized (mCleanUpdateLock) {
                holders = new ArrayList<StorageCleanManager.CleanTaskHolder>(mCleanTaskHolders);
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG_CLEAN, "the clean taskholder size is " + holders.size());
                }
                if (isTerminate() && holders.size() == 0) {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG_CLEAN, "run CleanUpdater terminate  " + this);
                    }
                    clearCleanUpdater();
                    return true;
                }
                // Any pass that finds holders cancels a pending terminate, so work added after the
                // last task finished keeps this updater running.
                terminate = false;
            }

            List<String> allCleanCategories = new ArrayList<String>();
            List<StorageCleanManager.CleanTaskHolder> cleanFinishTaskHolders = new ArrayList<StorageCleanManager.CleanTaskHolder>();
            boolean isContinue = false;

            // A holder whose getCleanTask is null counts as finished. Its result is applied
            // through deleteData, and the returned names are merged without duplicates.
            for (StorageCleanManager.CleanTaskHolder cleanTaskHolder : holders) {
                if (cleanTaskHolder.getCleanTask() != null) {
                    isContinue = true;
                } else {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG_CLEAN, "clean finished!");
                    }
                    //delete data if delete complete
                    List<String> cleanCategory = deleteData(cleanTaskHolder.getCleanResult());
                    for (String string : cleanCategory) {
                        if (!allCleanCategories.contains(string)) {
                            allCleanCategories.add(string);
                        }
                    }

                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG_CLEAN, "clean finished! " + cleanTaskHolder);
                    }
                    cleanFinishTaskHolders.add(cleanTaskHolder);
                }
            }
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG_CLEAN, "notify categories of " + allCleanCategories.size());
            }
            // With no task still running, the next pass ends the updater unless a new holder
            // arrives first.
            synchronized (mCleanUpdateLock) {
                if (!isContinue) {
                    terminate();
                }
            }
            // Finished holders are removed only after their results were applied. This also lowers
            // cleaning counts and sends one event per holder before the category event below.
            removeCleanTaskHolders(cleanFinishTaskHolders);
            if (allCleanCategories.size() > 0) {
                EventCategory eventCategory = new EventCategory();
                eventCategory.mCategories = allCleanCategories;
                setChanged();
                notifyObservers(eventCategory);
            }
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG_CLEAN, "run CleanUpdater end");
            }
            return false;
        }

        private boolean isTerminate() {
            synchronized (mCleanUpdateLock) {
                return terminate;
            }
        }

        /**
         * Holders are removed under the lock, but the counts are lowered and observers notified
         * outside it. This keeps observer callbacks from running while startClean is blocked on
         * mCleanUpdateLock.
         */
        private void removeCleanTaskHolders(List<StorageCleanManager.CleanTaskHolder> cleanFinishTaskHolders) {
            synchronized (mCleanUpdateLock) {
                for (StorageCleanManager.CleanTaskHolder cleanTaskHolder2 : cleanFinishTaskHolders) {
                    Logger.debug(TAG_CLEAN, "removeCleanTaskHolder" + cleanTaskHolder2);
                    mCleanTaskHolders.remove(cleanTaskHolder2);
                }
            }
            for (StorageCleanManager.CleanTaskHolder cleanTaskHolder2 : cleanFinishTaskHolders) {
                decrementCleaningCount(cleanTaskHolder2.getFilesHouldBeCleaned().keySet());
            }

            for (StorageCleanManager.CleanTaskHolder cleanTaskHolder2 : cleanFinishTaskHolders) {
                EventCleanTask event = new EventCleanTask(2, cleanTaskHolder2);
                setChanged();
                notifyObservers(event);
            }
        }

        /**
         * stopClean is called on each holder in a snapshot taken under the lock. The holders are
         * not removed here; later doRun passes collect them once their task is gone.
         */
        private void stopClean() {

            List<StorageCleanManager.CleanTaskHolder> holders;
            synchronized (mCleanUpdateLock) {
                holders = new ArrayList<StorageCleanManager.CleanTaskHolder>(mCleanTaskHolders);
            }

            for (StorageCleanManager.CleanTaskHolder cleanTaskHolder : holders) {
                cleanTaskHolder.stopClean();
            }
        }

        private void terminate() {
            synchronized (mCleanUpdateLock) {
                terminate = true;
            }
        }

        /**
         * Reschedules after each pass until doRun returns true, which happens only after
         * clearCleanUpdater.
         */
        @Override
        public void run() {

            if (!doRun()) {
                executeOnWorkerThread(this, UPDATE_CLEAN_INTERVAL);
            }
        }
    }


}
