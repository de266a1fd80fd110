/*
 * Deletes a prepared set of files grouped by category and reports progress to registered
 * observers. init copies the caller's map; execute first sums the count and size of every entry
 * into the shared statistic, then deletes entry by entry, updating the statistic under its lock
 * and notifying observers after each file. A cancel request is honoured before totalling, after
 * totalling, and after each deleted file. Observers always get onStart and onFinish around a run,
 * even a cancelled one.
 */
package com.zenrivio.cleaner.storage;

import com.intel.android.log.Logger;
import com.zenrivio.cleaner.storage.Report.FileInfo;
import com.zenrivio.cleaner.storage.Report.Statistic;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CleanTask implements Task {
    /**
     * 数据删除状态监听器接口
     *
     */
    public interface Observer {
        /**
         * 开始删除通知
         */
        public void onStart();

        /**
         * 删除进度通知
         */
        public void onCleanProgress(Statistic statistic);

        /**
         * 删除完成通知
         */
        public void onFinish();
    }

    @Override
    public void execute() {
        // The cleaning flag is set before any notification, so observers see isCleanning() as true
        // during onStart.
        mIsCleaning.set(true);
        notifyStart();
        if (mCancel.get()) {
            mIsCleaning.set(false);
            notifyFinish();
            return;
        }

        long totalSize = 0;
        long totalCount = 0;
        // Example: categories holding files of 3 and 5 bytes and one of 10 bytes give totalCount 3
        // and totalSize 18.
        for (ArrayList<FileInfo> list : mFileMap.values()) {
            totalCount += list.size();
            for (FileInfo fi : list) {
                totalSize += fi.size;
            }
        }

        // Totals are written under the same lock that getStatistic and cleanFiles use, so readers
        // never see a half-written pair.
        synchronized (mCleanStatistic) {
            mCleanStatistic.totalCount = totalCount;
            mCleanStatistic.totalSize = totalSize;
        }

        if (mCancel.get()) {
            mIsCleaning.set(false);
            notifyFinish();
            return;
        }
        /**
         * 开始删除各类垃圾文件
         */
        try {
            // An exception stops deletion mid-way but is only logged, so the map is still cleared
            // and onFinish still sent.
            cleanFiles();
        } catch (Exception e) {
            Logger.e(TAG, "execute exception");
        }

        // After a completed run the task holds no files; a second execute without a new init
        // totals zero and deletes nothing.
        mFileMap.clear();
        mIsCleaning.set(false);
        notifyFinish();
    }

    @Override
    public void cancel() {
        mCancel.set(true);
    }



    public CleanTask() {
    }

    /**
     * Lists are copied so later changes by the caller do not alter what is deleted; a null map
     * leaves the previous contents in place.
     */
    public void init(Map<String, List<FileInfo>> map) {
        if (map != null) {
            mFileMap.clear();
            for (String key : map.keySet()) {
                mFileMap.put(key, new ArrayList<Report.FileInfo>(map.get(key)));
            }
        }
    }

    /**
     * 当前是否处于清除数据状态
     */
    public boolean isCleanning() {
        return mIsCleaning.get();
    }

    /**
     * 获取当前清除数据统计信息
     */
    public Statistic getStatistic() {
        synchronized (mCleanStatistic) {
            // Returns a copy taken under the lock, so callers can read all fields together without
            // racing the cleaning thread.
            return new Statistic(mCleanStatistic);
        }
    }

    /**
     * 注册监听器
     * @param observer 监听器
     * @return 是否注册成功
     */
    public boolean regObserver(Observer observer) {
        if (observer != null) {
            synchronized (mObservers) {
                // A duplicate registration is rejected and reported as false, so each observer is
                // notified once per event.
                if (!mObservers.contains(observer)) {
                    mObservers.add(observer);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 注销监听器
     * @param observer 监听器
     * @return 是否注销成功
     */
    public boolean unregObserver(Observer observer) {
        if (observer != null) {
            synchronized (mObservers) {
                // Reports true whenever the argument is non-null, whether or not it was
                // registered.
                mObservers.remove(observer);
                return true;
            }
        }

        return false;
    }

    private void notifyStart() {
        ArrayList<Observer> observerList;
        synchronized (mObservers) {
            // Callbacks run on a copy taken under the lock, so observers may register or
            // unregister from inside a callback without disturbing this loop.
            observerList = new ArrayList<Observer>(mObservers);
        }
        for (Observer ob : observerList) {
            ob.onStart();
        }
    }

    private void notifyFinish() {
        ArrayList<Observer> obArrays;
        synchronized (mObservers) {
            obArrays = new ArrayList<Observer>(mObservers);
        }
        for (Observer ob : obArrays) {
            ob.onFinish();
        }
    }

    private void notifyProgress() {
        ArrayList<Observer> obArrays;
        synchronized (mObservers) {
            obArrays = new ArrayList<Observer>(mObservers);
        }
        for (Observer ob : obArrays) {
            // Each observer gets its own copy of the statistic; this runs from cleanFiles while
            // the statistic lock is held.
            ob.onCleanProgress(new Statistic(mCleanStatistic));
        }
    }

    private void cleanFiles() {
        Set<String> keys = mFileMap.keySet();
        for (String key : keys) {
            ArrayList<FileInfo> fileAry = mFileMap.get(key);
            if (fileAry == null) {
                continue;
            }

            for (FileInfo fi : fileAry) {
                File file = new File(fi.path);
                if (file.isDirectory()) {
                    // For a directory only its contents are removed, as far as the helper name and
                    // call show; plain files are deleted directly, and a failed delete is not
                    // checked.
                    StorageUtils.deleteDirContents(file);
                } else {
                    file.delete();
                }

                synchronized (mCleanStatistic) {
                    mCleanStatistic.cleanCount++;
                    // cleanSize adds the size recorded at scan time, while currentFileInfo.size is
                    // measured after the deletion attempt.
                    mCleanStatistic.cleanSize += fi.size;
                    mCleanStatistic.currentFileInfo.path = fi.path;
                    mCleanStatistic.currentFileInfo.size = StorageUtils.getSize(file);
                    mCleanStatistic.currentCleanCategory = key;
                    notifyProgress();
                }

                // Cancellation is checked after the current file is fully processed; the outer
                // check then skips the remaining categories.
                if (mCancel.get()) {
                    break;
                }
            }

            if (mCancel.get()) {
                break;
            }
        }
    }

    private AtomicBoolean mIsCleaning = new AtomicBoolean(false);
    private AtomicBoolean mCancel = new AtomicBoolean(false);
    private Statistic mCleanStatistic = new Statistic();     //清除数据统计信息
    private ArrayList<Observer> mObservers = new ArrayList<Observer>();     //数据删除进度监听器
    private HashMap<String, ArrayList<FileInfo>> mFileMap = new HashMap<String, ArrayList<FileInfo>>();
    public static final String TAG = "CleanTask";
}
