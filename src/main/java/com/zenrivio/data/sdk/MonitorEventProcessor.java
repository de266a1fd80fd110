/*
 * Tracks per-app mobile data usage by sampling cumulative byte counters per uid and saving their
 * growth to a database, filed by day. Package, boot, shutdown and connectivity broadcasts, plus
 * top-app changes, arrive as callbacks. These become TriggerEvents queued to a single TrackThread,
 * which calls process() while holding the mCache lock. mCache maps each uid to pairs of DataUsage
 * snapshots: trackDataUsage adds counter growth into the running snapshot, and save2db writes its
 * difference from the last saved one. Tracking needs enable() first and starts only on a mobile
 * connection.
 */
package com.zenrivio.data.sdk;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.util.SnapshotList;
import com.intel.android.log.Logger;
import com.zenrivio.data.db.BizDao;
import com.zenrivio.data.receiver.DataManagerCommonReceiver;
import com.zenrivio.data.stat.DataUsage;
import com.zenrivio.data.stat.DmTimerTask;
import com.zenrivio.data.stat.TopAppTrack;
import com.zenrivio.data.stat.TriggerEvent;
import com.zenrivio.monitor.TopAppMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

public class MonitorEventProcessor implements TopAppMonitor.OnTopAppChangedListener,
        DataManagerCommonReceiver.OnDataTrackEventListener {
    /**
     * Period of the repeating DmTimerTask, 10,000 ms, with the first run scheduled at once.
     */
    private static final long SCHEDULE_TRACK_INTERVAL = 10 * 1000L;
    /**
     * Time threshold for saving: 5 * 60 * 1000 = 300,000 ms since the total entry's last saved
     * snapshot.
     */
    private static final long MILLION_SECONDS_THRESHOLD_TO_SAVE = 5 * 60 * 1000L;
    /**
     * Byte threshold for saving: 2 * 1024 * 1024 = 2,097,152 bytes of mobile Rx plus Tx growth in
     * the total entry since its last save.
     */
    private static final long BYTES_THRESHOLD_TO_SAVE = 2 * 1024 * 1024L;
    private static final String TAG = "MonitorEventProcessor";
    /**
     * Set in doStartTrack and cleared in doStopTrack under SYNC_STAT; trackNow and
     * VpnDataUsageIncreased do nothing while it is false.
     */
    private boolean mStarted = false;
    private boolean mEnabled = false;
    /**
     * Set only when initialize() fills the cache without an exception, so a failed pass is
     * attempted again on the next enable().
     */
    private boolean mInitialized = false;
    private TrackThread mTrackThread = null;
    private BizDao mDao;
    private Context mContext = null;
    private Timer mIntervalTrigger = new Timer();
    private DmTimerTask mDmScheduleRemind = null;
    private TopAppTrack mTopAppTrack = new TopAppTrack();
    /**
     * Keyed by uid, holding a list because several packages can share one uid; each entry pairs
     * the last saved snapshot with the running one. The track thread and updateCacheForStart hold
     * this object's lock while touching it.
     */
    private SparseArray<List<UsagePair>> mCache = new SparseArray<List<UsagePair>>();
    /**
     * Serializes doStartTrack and doStopTrack so mStarted and the timer task change together.
     */
    private Object SYNC_STAT = new Object();
    /**
     * This application's own uid, taken in initialize(); VPN bytes reported through
     * VpnDataUsageIncreased are subtracted from its usage.
     */
    private int mMMSUid = 0;
    /**
     * uid of the current top app, used only to decide whether reported VPN bytes count as
     * foreground.
     */
    private int mCurrTopUid = 0;
    private DataUsage mMMSVpnPart = new DataUsage();
    /**
     * Guards mMMSVpnPart, which is replaced on each tracking pass.
     */
    private final Object SYNC_VPN = new Object();

    /**
     * Keeps the application context, so the singleton holds no reference to the caller's context.
     * A BizDao failure is rethrown as IllegalStateException, so no instance exists without a DAO.
     */
    private MonitorEventProcessor(final Context context) {
        mContext = context.getApplicationContext();

        try {
            mDao = new BizDao(context);

        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        initialize();
    }

    /**
     * Creates the instance on first call under the class lock; later calls ignore their context
     * and return that instance. A null context returns null even once an instance exists.
     */
    public static MonitorEventProcessor getInstance(final Context context) {
        synchronized (MonitorEventProcessor.class) {
            if (context == null) {
                return null;
            }

            if (sInstance == null) {
                sInstance = new MonitorEventProcessor(context);
            }

            return sInstance;
        }
    }
    private static MonitorEventProcessor sInstance = null;

    /**
     * Reads the newest uid recorded in mTopAppTrack by initialize() or onTopAppChanged.
     */
    public int getTopAppUid() {
        return mTopAppTrack.newUid;
    }

    public boolean isStarted() {
        return mStarted;
    }

    /**
     * Unlike disable(), this clears mTrackThread before stopTrack() runs, so the forced save that
     * doStopTrack requests through trackNow finds no thread and is not queued. Saved usage is then
     * cleared from the database, and the cache is emptied. It is not synchronized, unlike enable()
     * and disable().
     */
    public void reset() {
        unregisterListeners();
        stopTrackThread();
        stopTrack();
        clearData();
        mInitialized = false;
        mEnabled = false;
    }

    /**
     * The order matters: the cache must be filled before events arrive, and the thread must exist
     * before startTrack's asynchronous doStartTrack lets trackNow queue anything. Repeated calls
     * do nothing until disable() or reset().
     */
    public synchronized void enable() {
        if (!mEnabled) {
            mEnabled = true;

            initialize();
            registerListeners();
            startTrackThread();
            startTrack();
        }
    }

    /**
     * doStopTrack runs on this thread before stopTrackThread, because its final forced save is
     * queued through trackNow, which needs mTrackThread still set.
     */
    public synchronized void disable() {
        if (mEnabled) {
            mEnabled = false;

            unregisterListeners();
            doStopTrack();
            stopTrackThread();
        }
    }

    private void clearData() {
        mCache.clear();
        mDao.clearDataUsed();
    }

    private void registerListeners() {
        TopAppMonitor.getInstance(mContext).registerListener(this, 0);
        DataManagerCommonReceiver.registerListener(this);
    }

    private void unregisterListeners() {
        TopAppMonitor.getInstance(mContext).unregisterListener(this);
        DataManagerCommonReceiver.unregisterListener(this);
    }

    private void startTrackThread() {
        if (mTrackThread == null) {
            mTrackThread = new TrackThread();
            mTrackThread.start();
        }
    }

    /**
     * Interrupting makes the thread's wait() throw and end its loop; clearing the field makes
     * queueTriggerEvent and trackNow refuse new events.
     */
    private void stopTrackThread() {
        if (mTrackThread != null) {
            mTrackThread.interrupt();
            mTrackThread = null;
        }
    }

    /**
     * Adds one pair for each installed package that holds the INTERNET permission, plus the total
     * entry. Both snapshots of each pair start as equal clones stamped with the same wall and
     * elapsed time, so the first differences are zero. It also seeds mTopAppTrack with the current
     * top app. If package enumeration throws, it returns false and leaves mInitialized false.
     */
    private boolean initialize() {
        boolean result = true;

        if (!mInitialized) {
            ApplicationInfo appInfo = mContext.getApplicationInfo();
            mMMSUid = appInfo.uid;

            TopAppMonitor.TopAppInfo info = TopAppMonitor.getInstance(mContext).getTopAppInfo();

            String pkgName = info.packageName;

            // An empty top package name leaves mCurrTopUid and mTopAppTrack unchanged.
            if (!TextUtils.isEmpty(pkgName)) {
                mCurrTopUid = DmUtils.getApplicationUid(mContext, pkgName);

                mTopAppTrack.newUid = mCurrTopUid;
                mTopAppTrack.newPackage = pkgName;
            }

            result = true;

            try {
                final long now = System.currentTimeMillis();
                final long nowElapsed = SystemClock.elapsedRealtime();

                PackageManager pkgMgr = mContext.getPackageManager();
                List<PackageInfo> installedPkgList = pkgMgr.getInstalledPackages(
                        PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES);

                for (PackageInfo pkgInfo : installedPkgList) {
                    if (DmUtils.isPermissionGranted(mContext, Manifest.permission.INTERNET,
                            pkgInfo.packageName)) {
                        int uid = pkgInfo.applicationInfo.uid;
                        DataUsage cur = new DataUsage(uid, pkgInfo.packageName);
                        cur.setElapsedRealtime(nowElapsed);
                        cur.setTime(now);
                        DataUsage pre = cur.clone();
                        UsagePair pair = new UsagePair(cur, pre);

                        // Packages sharing a uid append to the same list; trackDataUsage later
                        // charges that uid's traffic to only one of them.
                        List<UsagePair> pairList = mCache.get(uid);

                        if (pairList == null) {
                            pairList = new ArrayList<UsagePair>(1);
                            mCache.put(uid, pairList);
                        }

                        pairList.add(pair);
                    }
                }

                // The combined total entry; process and trackDataUsage fetch it with
                // mCache.get(-1), so it must be stored under that key.
                DataUsage cur = DataUsage.newEmptyTotalDataUsage();
                cur.setElapsedRealtime(nowElapsed);
                cur.setTime(now);
                DataUsage pre = cur.clone();
                UsagePair pair = new UsagePair(cur, pre);

                List<UsagePair> pairList = new ArrayList<UsagePair>(1);
                pairList.add(pair);
                mCache.put(cur.getUid(), pairList);
            } catch (Exception e) {
                result = false;
            }

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG,
                        Thread.currentThread().getName() + " MonitorEventProcessor initialized");
            }

            mInitialized = result;
        }

        return result;
    }

    private void startScheduleTask() {
        // Cancels any earlier task before scheduling a new one, so repeated starts leave one task
        // firing; purge drops cancelled tasks from the Timer queue.
        if (mDmScheduleRemind != null) {
            mDmScheduleRemind.cancel();
            mIntervalTrigger.purge();
        }

        mDmScheduleRemind = new DmTimerTask(mContext);
        mIntervalTrigger.scheduleAtFixedRate(mDmScheduleRemind, 0, SCHEDULE_TRACK_INTERVAL);
    }

    private void stopScheduleTask() {
        if (mDmScheduleRemind != null) {
            mDmScheduleRemind.cancel();
            mIntervalTrigger.purge();
        }
    }

    /**
     * Returns false when no track thread exists, and the event is then dropped.
     */
    private boolean queueTriggerEvent(TriggerEvent event) {
        boolean result = false;

        if (mTrackThread != null) {
            result = true;
            mTrackThread.queueTriggerEvent(event);
        }

        return result;
    }

    /**
     * Runs on the track thread while it holds the mCache lock. A new package is added before
     * tracking so its usage is measured, and an uninstalled one is removed only after the save, so
     * its last usage is still written.
     */
    public void process(TriggerEvent event) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "process : " + event);
        }

        // update cache
        if (event.getNewInstallPackage() != null) {
            putIntoCache(event.getNewInstallPackage());
        }

        // update Data Manager cache
        if (event.isTrackDataUsage()) {
            long timespent = System.currentTimeMillis();

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "begin trackDataUsage");
            }

            trackDataUsage(event);

            timespent = System.currentTimeMillis() - timespent;

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "end trackDataUsage, time spend " + timespent + " ms");
            }

            // the total data usage entry is kept under uid -1
            UsagePair up = mCache.get(-1).get(0);

            // These locals keep the objects the pair holds now; save2db swaps new objects into the
            // pair, so after saving these still describe the span since the previous save.
            DataUsage cur = up._cur;
            DataUsage pre = up._pre;

            // save to db
            final String date = DateFormat.format("yyyy-MM-dd", new Date(event.getTime())).toString();
            // The day key comes from the event time, so all growth since the last save is filed
            // under the event's day. A save happens when forced, on uninstall, or when the total
            // entry reaches 5 minutes or 2 MiB of growth.
            boolean needSave = event.isForceSave() || (event.getUnInstallPackage() != null)
                    || excceedThresHold(cur, pre);

            if (needSave) {
                // All per-package updates share one transaction; if save2db throws, the error is
                // logged and endTransaction without setTransactionSuccessful rolls the writes
                // back.
                SQLiteDatabase db = mDao.getWritableDatabase();
                db.beginTransaction();

                try {
                    save2db(db, date);
                    db.setTransactionSuccessful();

                    // database changed, notify any UI of this change
                    final long finalUsage = cur.getMobiRx() + cur.getMobiTx()
                            - (pre.getMobiRx() + pre.getMobiTx());
                    // Listeners are told only after a successful save; the value is the total
                    // entry's mobile Rx+Tx growth since its previous save, e.g. 1,000 bytes before
                    // and 3,500 now gives 2,500.
                    notifyListenersUsageChange(date, finalUsage);
                } catch (Exception e) {
                    Logger.error(TAG, "process event error: " + e, e);
                } finally {
                    db.endTransaction();
                }
            }
        }

        if (event.getUnInstallPackage() != null) {
            removeFromCache(event.getUnInstallPackage());
        }
    }

    /**
     * True when the span reaches 5 minutes, otherwise when mobile bytes grew by at least 2 MiB.
     * Example: 180,000 ms elapsed and 3,000,000 bytes grown gives 180,000 - 300,000 < 0, then
     * 3,000,000 - 2,097,152 >= 0, so true.
     */
    private boolean excceedThresHold(DataUsage cur, DataUsage pre) {
        boolean result = false;

        long timeCost = cur.getElapsedRealtime() - pre.getElapsedRealtime()
                - MILLION_SECONDS_THRESHOLD_TO_SAVE;

        if (timeCost >= 0) {
            result = true;
        } else {
            long bytsCost = (cur.getMobiRx() + cur.getMobiTx()) -
                    (pre.getMobiRx() + pre.getMobiTx()) - BYTES_THRESHOLD_TO_SAVE;
            result = bytsCost >= 0L;
        }

        return result;
    }

    /**
     * Visits every uid and every pair, the total entry included.
     */
    private void save2db(SQLiteDatabase db, final String date) {
        int i, size = mCache.size();

        for (i = 0; i < size; i++) {
            List<UsagePair> pairList = mCache.valueAt(i);

            for (UsagePair up : pairList) {
                if (saveSub(db, up, date)) {
                    up._pre = up._cur;
                    up._cur = up._cur.clone();
                }
            }
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "total Rx " + TrafficStats.getTotalRxBytes() + " total Tx "
                    + TrafficStats.getTotalTxBytes());
        }
    }

    /**
     * Writes only when mobile Rx+Tx grew, storing per-field differences; e.g. pre Rx 100/Tx 50 and
     * cur Rx 400/Tx 70 give rx 300 and tx 20. The baseline moves forward whenever there was
     * growth, whatever updateDataUsed returns, and that return value becomes the result.
     */
    private boolean saveSub(SQLiteDatabase db, UsagePair up, final String date) {
        DataUsage pre = up._pre;
        DataUsage cur = up._cur;

        boolean changed = ((cur.getMobiRx() + cur.getMobiTx()) -
                (pre.getMobiRx() + pre.getMobiTx()) > 0);

        if (changed) {
            long tx = cur.getMobiTx() - pre.getMobiTx();
            long rx = cur.getMobiRx() - pre.getMobiRx();
            long fg = cur.getMobiFg() - pre.getMobiFg();
            long bg = cur.getMobiBg() - pre.getMobiBg();

            changed = mDao.updateDataUsed(db, date, cur.getPackageName(), tx, rx, fg, bg);

            up._pre = up._cur;
            up._cur = up._cur.clone();
        }

        return changed;
    }

    /**
     * Removes only the first pair whose running snapshot has this package name, and drops the uid
     * key once its list is empty. A null name matches nothing and is only logged.
     */
    private void removeFromCache(String pkgName) {
        UsagePair target = null;

        int index = -1;
        int j, size = mCache.size();

        for (j = 0; j < size; j++) {
            List<UsagePair> pairList = mCache.valueAt(j);

            for (UsagePair temp : pairList) {
                if (temp._cur.getPackageName().equals(pkgName)) {
                    target = temp;
                    index = j;
                    break;
                }
            }

            if (index != -1) {
                break;
            }
        }

        if (index != -1 && target != null) {
            int delKey = mCache.keyAt(index);
            List<UsagePair> pairList = mCache.valueAt(index);

            if (pairList != null) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "removeFromCache() is going to remove " + target.toString());
                }

                pairList.remove(target);

                if (pairList.isEmpty()) {
                    mCache.remove(delKey);
                }
            }

        } else {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, String.format("removeFromCache() not found pkgName %s", pkgName));
            }
        }
    }

    /**
     * Starts only when not yet started and a mobile network is connected. The baseline reset holds
     * mCache, the lock the track thread holds in process, so no pass runs on half-reset snapshots.
     */
    private void doStartTrack() {
        synchronized (SYNC_STAT) {
            if (!mStarted && DmUtils.isMobileNetworkConnected(mContext)) {
                synchronized (mCache) {
                    updateCacheForStart();
                }
                startScheduleTask();
                mStarted = true;
            }
        }
    }

    /**
     * updateCacheForStop runs before mStarted is cleared because it goes through trackNow, which
     * queues nothing once mStarted is false; the save itself happens later on the track thread.
     */
    private void doStopTrack() {
        synchronized (SYNC_STAT) {
            if (mStarted) {
                updateCacheForStop();
                stopScheduleTask();
                mStarted = false;
            }
        }
    }

    /**
     * Rebases every pair to the present: totals in both snapshots get the current cumulative bytes
     * and all mobile counters go to zero, so later growth counts only traffic after this start.
     * Key -1 reads device totals from TrafficStats; other keys read the per-uid files.
     */
    private void updateCacheForStart() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, Thread.currentThread().getName() + " updateCacheForStart begin...");
        }

        int i, key, size = mCache.size();
        long now;
        long elapsed;
        long rx;
        long tx;
        boolean isTotalUsage;

        for (i = 0; i < size; i++) {
            key = mCache.keyAt(i);
            List<UsagePair> pairList = mCache.get(key);

            for (UsagePair up : pairList) {
                now = System.currentTimeMillis();
                elapsed = SystemClock.elapsedRealtime();
                up._cur.setTime(now);
                up._cur.setElapsedRealtime(elapsed);
                up._pre.setTime(now);
                up._pre.setElapsedRealtime(elapsed);

                isTotalUsage = (key == -1);

                rx = isTotalUsage ? TrafficStats.getTotalRxBytes() : getUidRxBytes(key);
                tx = isTotalUsage ? TrafficStats.getTotalTxBytes() : getUidTxBytes(key);

                up._cur.setTotalRx(rx);
                up._cur.setTotalTx(tx);
                up._pre.setTotalRx(rx);
                up._pre.setTotalTx(tx);

                up._cur.setMobiRx(0);
                up._cur.setMobiTx(0);
                up._cur.setMobiFg(0);
                up._cur.setMobiBg(0);

                up._pre.setMobiRx(0);
                up._pre.setMobiTx(0);
                up._pre.setMobiFg(0);
                up._pre.setMobiBg(0);

                // Only pairs stored at the first cache index are logged.
                if (i == 0 && Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, up.toString());
                }
            }
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, Thread.currentThread().getName() + " updateCacheForStart end...");
        }
    }

    private void updateCacheForStop() {
        trackNow(true);
    }

    /**
     * A new pair has equal snapshots and joins any list already held for the same uid.
     */
    private void putIntoCache(String pkgName) {
        int uid = DmUtils.getApplicationUid(mContext, pkgName);
        List<UsagePair> pairList = mCache.get(uid);

        if (pairList == null) {
            pairList = new ArrayList<UsagePair>(1);
            mCache.put(uid, pairList);
        }

        DataUsage cur = new DataUsage(uid, pkgName);
        DataUsage pre = cur.clone();
        UsagePair pair = new UsagePair(cur, pre);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "is going to add " + pair.toString());
        }

        pairList.add(pair);
    }

    /**
     * For every uid, reads the cumulative counters and adds their growth since the last reading to
     * the running mobile Rx and Tx. That growth is filed as Fg when the uid matches the event's
     * foreground uid and as Bg otherwise. It is also added to the total entry's Fg or Bg. The
     * total entry gets its own Rx and Tx but takes Fg and Bg only from these per-uid sums.
     */
    private void trackDataUsage(TriggerEvent event) {
        // total data usage
        UsagePair totalUP = mCache.get(-1).get(0);
        DataUsage totalDu = totalUP._cur;

        List<UsagePair> pairList;
        int index;

        DataUsage temp;
        int multiPkgUidIndex;
        boolean multipleElems;
        int size = mCache.size();

        DataUsage vpnPart;

        // Takes the VPN bytes gathered since the last pass and starts a fresh accumulator under
        // SYNC_VPN, so no increment from VpnDataUsageIncreased is lost or counted twice.
        synchronized (SYNC_VPN) {
            vpnPart = mMMSVpnPart.clone();
            mMMSVpnPart = new DataUsage();
        }

        // loop the uid->pkgName cache
        for (int i = size - 1; i >= 0; i--) {
            pairList = mCache.valueAt(i);
            multiPkgUidIndex = -1;

            // cache is a list & its has multiple elements <packageName, DataUsage>
            multipleElems = (pairList.size() > 1);

            if (multipleElems) {
                // if current uid has multiple pairs
                multiPkgUidIndex = getCandidateIndex(pairList);
            }

            // loop the components that application hold
            for (index = 0; index < pairList.size(); index++) {
                // if multipleElems, we find the multiPkgUidIndex item, which share the trafficStats
                // with other packages.
                if (multipleElems && (index != multiPkgUidIndex)) {
                    // For a shared uid only the candidate's snapshot advances; the other packages
                    // keep their old totals.
                    continue;
                }

                // get cache data usage
                DataUsage cur = pairList.get(index)._cur;

                // get cur DataUsage
                int uid = cur.getUid();
                // This reading replaces cur's totals below, so the next pass measures growth from
                // here.
                temp = getDataUsage(cur.getUid(), cur.getPackageName());
                // The event's timestamps become the snapshot time, so the span checked by
                // excceedThresHold runs to this event.
                cur.setElapsedRealtime(event.getElapsedRealtime());
                cur.setTime(event.getTime());

                // cache data usage
                long rx = (temp.getTotalRx() - cur.getTotalRx());
                long tx = (temp.getTotalTx() - cur.getTotalTx());

                long totalUsage = (rx + tx);

                cur.setTotalRx(temp.getTotalRx());
                cur.setTotalTx(temp.getTotalTx());

                cur.setMobiRx(cur.getMobiRx() + rx);
                cur.setMobiTx(cur.getMobiTx() + tx);

                // For this app's own uid, the VPN bytes are subtracted only if the uid's growth
                // covers them. Example: growth Rx 500 + Tx 300 = 800 against VPN Rx 200 + Tx 100 =
                // 300 gives Rx +300 and Tx +200.
                if (uid == mMMSUid && totalUsage >= (vpnPart.getMobiRx() + vpnPart.getMobiTx())) {
                    if (vpnPart.getMobiRx() > 0) {
                        cur.setMobiRx(cur.getMobiRx() - vpnPart.getMobiRx());
                    }

                    if (vpnPart.getMobiTx() > 0) {
                        cur.setMobiTx(cur.getMobiTx() - vpnPart.getMobiTx());
                    }
                }

                if (Logger.isLoggable(TAG, Log.DEBUG) && (cur.getMobiRx()
                        + cur.getMobiTx()) > 1024) {
                    Logger.debug(TAG, cur.getPackageName() + "  Rx = " + cur.getMobiRx());
                    Logger.debug(TAG, cur.getPackageName() + "  Tx = " + cur.getMobiTx());
                    Logger.debug(TAG, cur.getPackageName() + "  RX + TX = " + (cur.getMobiRx() + cur.getMobiTx()));
                }

                // The total entry stops here, so its Fg and Bg come only from the per-uid
                // additions below.
                if (uid == -1) {
                    continue;
                }

                // The growth added here still includes any VPN bytes; for this app's uid they are
                // removed just below.
                if (uid == event.getFgUid()) {
                    cur.setMobiFg(cur.getMobiFg() + totalUsage);
                    totalDu.setMobiFg(totalDu.getMobiFg() + totalUsage);
                } else {
                    cur.setMobiBg(cur.getMobiBg() + totalUsage);
                    totalDu.setMobiBg(totalDu.getMobiBg() + totalUsage);
                }

                // VPN Fg and Bg are removed from both this uid and the total entry, again only
                // when the uid's growth covers them.
                if (uid == mMMSUid && totalUsage >= vpnPart.getMobiFg() + vpnPart.getMobiBg()) {
                    if (vpnPart.getMobiFg() > 0) {
                        cur.setMobiFg(cur.getMobiFg() - vpnPart.getMobiFg());
                        totalDu.setMobiFg(totalDu.getMobiFg() - vpnPart.getMobiFg());
                    }

                    if (vpnPart.getMobiBg() > 0) {
                        cur.setMobiBg(cur.getMobiBg() - vpnPart.getMobiBg());
                        totalDu.setMobiBg(totalDu.getMobiBg() - vpnPart.getMobiBg());
                    }
                }

                if (Logger.isLoggable(TAG, Log.DEBUG) && ((cur.getMobiFg()
                        + cur.getMobiBg()) > 1024)) {
                    Logger.debug(TAG, cur.getPackageName() + "  Fg = " + cur.getMobiFg());
                    Logger.debug(TAG, cur.getPackageName() + "  Bg = " + cur.getMobiBg());
                    Logger.debug(TAG, cur.getPackageName() + "  Bg + Fg = " + (cur.getMobiFg()
                            + cur.getMobiBg()));
                }
            }
        }
    }

    /**
     * Picks the pair whose package appears earliest among up to 16 recent tasks, excluded ones
     * included; 99 is above any task position, so the first match sets it. Example: packages [a,
     * b] with tasks [x, b, a] find b at position 1, giving index 1. With no match the result is 0.
     */
    private int getCandidateIndex(List<UsagePair> pairList) {
        int i, index = 0;
        int pairSize = pairList.size();
        int minIndex = 99;

        String pname;
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RecentTaskInfo> tasks = activityManager.getRecentTasks(
                16, ActivityManager.RECENT_WITH_EXCLUDED);

        int taskSize = tasks.size();

        for (i = 0; i < pairSize; i++) {
            DataUsage cur = pairList.get(i)._cur;
            int j;

            for (j = 0; j < taskSize; j++) {
                pname = tasks.get(j).baseIntent.getComponent().getPackageName();

                if (cur.getPackageName().equals(pname)) {
                    if (minIndex > j) {
                        minIndex = j;
                        index = i;
                    }

                    break;
                }
            }
        }

        return index;
    }

    /**
     * Sums the tcp_rcv and udp_rcv values under /proc/uid_stat/<uid>; a missing file counts as 0,
     * so a uid without stats yields 0.
     */
    private long getUidRxBytes(int uid) {
        long uidRxBytes = 0;
        String folder = "/proc/uid_stat/" + uid;

        File tcpSnd = new File(folder, "tcp_rcv");
        File udpSnd = new File(folder, "udp_rcv");

        long value = readFile(tcpSnd);
        uidRxBytes += value;

        value = readFile(udpSnd);
        uidRxBytes += value;

        return uidRxBytes;
    }

    /**
     * Sums the tcp_snd and udp_snd values the same way.
     */
    private long getUidTxBytes(int uid) {
        long uidTxBytes = 0;
        String folder = "/proc/uid_stat/" + uid;

        File tcpSnd = new File(folder, "tcp_snd");
        File udpSnd = new File(folder, "udp_snd");

        long value = readFile(tcpSnd);
        uidTxBytes += value;

        value = readFile(udpSnd);
        uidTxBytes += value;

        return uidTxBytes;
    }

    /**
     * Parses only the first line as a long; a missing file, an empty file or an IOException gives
     * 0.
     */
    private long readFile(File file) {
        BufferedReader reader = null;
        FileReader fr = null;
        long result = 0;

        if (file.exists()) {
            try {
                fr = new FileReader(file);
                reader = new BufferedReader(fr);

                String value = reader.readLine();

                if (value != null) {
                    result = Long.parseLong(value);
                }

            } catch (IOException e) {
                // Do nothing
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException e) {
                    }
                }

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, " file not found " + file);
            }
        }

        return result;
    }

    /**
     * Returns a fresh snapshot holding only cumulative totals; key -1 reads device totals from
     * TrafficStats.
     */
    private DataUsage getDataUsage(int uid, String pkgName) {
        boolean isTotalUsage = (uid == -1);
        long rx = isTotalUsage ? TrafficStats.getTotalRxBytes() : getUidRxBytes(uid);
        long tx = isTotalUsage ? TrafficStats.getTotalTxBytes() : getUidTxBytes(uid);

        DataUsage du = new DataUsage(uid, pkgName);
        du.setTotalRx(rx);
        du.setTotalTx(tx);

        return du;
    }

    /**
     * Delivery runs on AsyncExecutor rather than on the track thread, which still holds mCache
     * while process continues.
     */
    private void notifyListenersUsageChange(final String day, final long usageChange) {
        AsyncExecutor.runAsync(new Runnable() {
            @Override
            public void run() {
                for (DataUsageChangeListener l : mListeners.getSnapshot()) {
                    l.onDataUsageChanged(day, usageChange);
                }
            }
        });
    }

    /**
     * This event tracks usage only if sampling has started; the false flag means no forced save.
     */
    private void onPackageInstalled(String pkgName) {
        TriggerEvent evt = new TriggerEvent(mTopAppTrack, false);

        evt.setNewInstallPackage(pkgName);
        evt.setTrackDataUsage(isStarted());

        queueTriggerEvent(evt);
    }

    /**
     * The true flag forces a save, and process also saves on uninstall before dropping the
     * package.
     */
    private void onPackageRemoved(String pkgName) {
        TriggerEvent evt = new TriggerEvent(mTopAppTrack, true);

        evt.setUnInstallPackage(pkgName);
        evt.setTrackDataUsage(isStarted());

        queueTriggerEvent(evt);
    }

    /**
     * A single worker that handles queued events in FIFO order, each while holding the mCache
     * lock. Any exception ends the loop and the thread, including the InterruptedException from
     * wait() after stopTrackThread interrupts it.
     */
    private class TrackThread extends Thread {
        private List<TriggerEvent> eventList = new LinkedList<TriggerEvent>();
        private Object SYNC_THREAD_STATUS = new Object();

        public TrackThread() {
            super("TrackThread");
        }

        /**
         * Null events are ignored; notifyAll wakes the worker if it is waiting.
         */
        public void queueTriggerEvent(TriggerEvent event) {
            if (event != null) {
                synchronized (SYNC_THREAD_STATUS) {
                    eventList.add(event);
                    SYNC_THREAD_STATUS.notifyAll();
                }
            }
        }

        @Override
        public void run() {
            try {
                TriggerEvent trigger = null;

                while (true) {
                    trigger = null;

                    synchronized (SYNC_THREAD_STATUS) {
                        // After waking, the loop checks the queue again instead of assuming an
                        // event arrived.
                        if (eventList.size() > 0) {
                            trigger = eventList.remove(0);
                        } else {
                            SYNC_THREAD_STATUS.wait();
                        }
                    }

                    if (trigger != null) {
                        synchronized (mCache) {
                            process(trigger);
                        }
                    }
                }
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, "Track thread exception: " + e);
                }
            }
        }
    }


    /**
     * doStartTrack runs on AsyncExecutor, off the caller's thread.
     */
    private void startTrack() {
        AsyncExecutor.runAsync(startTrackRunnable);
    }

    private void stopTrack() {
        AsyncExecutor.runAsync(stopTrackRunnable);
    }

    /**
     * Queues a pass stamped from the current top-app track; returns false when not started or when
     * no thread exists.
     */
    public boolean trackNow(boolean forceSave) {
        return trackNow(new TriggerEvent(mTopAppTrack, forceSave));
    }

    /**
     * Returns whether the event was queued; nothing is queued unless started and a track thread
     * exists.
     */
    public boolean trackNow(TriggerEvent triggerEvt) {
        return mStarted && (mTrackThread != null) && queueTriggerEvent(triggerEvt);
    }

    /**
     * Collects VPN bytes reported for this app: each call adds delt to Fg when this app's uid is
     * the current top uid, otherwise to Bg, and to Tx or Rx by isTx. The calls are ignored while
     * not started, and trackDataUsage consumes and resets the totals.
     */
    public void VpnDataUsageIncreased(long delt, boolean isTx) {
        if (mStarted) {
            synchronized (SYNC_VPN) {
                if (mMMSUid == mCurrTopUid) {
                    mMMSVpnPart.setMobiFg(mMMSVpnPart.getMobiFg() + delt);
                } else {
                    mMMSVpnPart.setMobiBg(mMMSVpnPart.getMobiBg() + delt);
                }

                if (isTx) {
                    mMMSVpnPart.setMobiTx(mMMSVpnPart.getMobiTx() + delt);
                } else {
                    mMMSVpnPart.setMobiRx(mMMSVpnPart.getMobiRx() + delt);
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onReceive: action: " + action);
        }

        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            Uri data = intent.getData();
            String pkgName = (data != null ? data.getSchemeSpecificPart() : null);

            onPackageInstalled(pkgName);
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            Uri data = intent.getData();
            String pkgName = (data != null ? data.getSchemeSpecificPart() : null);

            onPackageRemoved(pkgName);
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            if (DmUtils.isMobileNetworkConnected(mContext)) {
                startTrack();
            }
        } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
            trackNow(true);
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) ) {
            if (DmUtils.isMobileNetworkConnected(mContext)) {
                startTrack();
            } else {
                stopTrack();
            }
        }
    }

    @Override
    public boolean onTopAppChanged(TopAppMonitor.TopAppInfo topAppInfo) {
        if ((topAppInfo != null) && (!TextUtils.isEmpty(topAppInfo.packageName))) {
            int uid = DmUtils.getApplicationUid(mContext, topAppInfo.packageName);

            if (uid > 0) {
                mCurrTopUid = uid;

                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, " before oldPackage:" + mTopAppTrack.oldPackage
                            + "newPackage:" + mTopAppTrack.newPackage);
                }

                synchronized (this) {
                    mTopAppTrack.oldUid = mTopAppTrack.newUid;
                    mTopAppTrack.oldPackage = mTopAppTrack.newPackage;
                    mTopAppTrack.newUid = uid;
                    mTopAppTrack.newPackage = topAppInfo.packageName;
                }

                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, " after oldPackage:" + mTopAppTrack.oldPackage
                            + "newPackage:" + mTopAppTrack.newPackage);
                }

                if ((mCache.get(mTopAppTrack.oldUid) != null) || (mCache.get(mTopAppTrack.newUid) != null)) {
                    trackNow(false);
                }
            }
        }

        return false;
    }

    public interface IDatabaseChangeListener {
        void onDatabaseChange();
    }

    /**
     * _pre is the snapshot as of the last save and _cur the running one; the stored usage is their
     * difference. The constructor takes the baseline first.
     */
    private static class UsagePair {
        DataUsage _pre;
        DataUsage _cur;

        public UsagePair(DataUsage pre, DataUsage cur) {
            _pre = pre;
            _cur = cur;
        }

        @Override
        public String toString() {
            return "[" + _pre.toString() + "," + _cur.toString() + "]\n";
        }
    }

    private Runnable startTrackRunnable = new Runnable() {
        @Override
        public void run() {
            doStartTrack();
        }
     };

     private Runnable stopTrackRunnable = new Runnable() {
         @Override
         public void run() {
             doStopTrack();
         }
     };

     /**
      * A null listener is ignored.
      */
     public void unregisterDataUsageChangeListener(DataUsageChangeListener listener) {
         if (listener != null) {
             mListeners.remove(listener);
         }
     }

     /**
      * A null listener is ignored.
      */
     public void registerDataUsageChangeListener(DataUsageChangeListener listener) {
         if (listener != null) {
             mListeners.add(listener);
         }
     }

     // the collection of listeners to be notified of data usage change
     private final SnapshotList<DataUsageChangeListener> mListeners = new SnapshotList<DataUsageChangeListener>();
}
