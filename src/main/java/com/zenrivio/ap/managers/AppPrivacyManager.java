/*
 * Keeps one shared link between the privacy scanning layer in AppPrivacyMgr and the app's screens.
 * It registers itself and two inner listeners for scan, configuration and reputation events, turns
 * reputation records into AppData lists, and caches a risky-app count whose changes show or cancel
 * notifications. Scan callbacks write the initial-scan state and last-scan time through
 * AppPrivacyCfgManager. They then pass events on to registered APScanListener and APStatusListener
 * objects, each time from a copy of the listener list. getInstance builds and registers the
 * instance once; setInstanceToNull undoes every registration and drops the context, after which
 * most public methods return their defaults. A set of packages the user clicked is kept so that a
 * clicked package losing its reputation entry raises a share trigger counter once.
 */
package com.zenrivio.ap.managers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.AppPrivacy.cloudscan.FullScanExecutor;
import com.zenrivio.AppPrivacy.cloudscan.FullScanStatistics;
import com.zenrivio.AppPrivacy.cloudscan.PrivacyScanMgr;
import com.zenrivio.AppPrivacy.cloudscan.RealtimeScanMgr;
import com.zenrivio.AppPrivacy.config.PrivacyConfigChangedListener;
import com.zenrivio.AppPrivacy.reputation.PrivacyReputationChangedListener;
import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.data.Utils;
import com.zenrivio.cloudscan.mc20.ActionReport;
import com.zenrivio.cloudscan.mc20.BaseReputation;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.notificationtray.NotificationHelperService;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class AppPrivacyManager implements PrivacyScanMgr.PrivacyFullScanListener, PrivacyConfigChangedListener,
        PrivacyReputationChangedListener {
    /**
     * Initial-scan states stored through AppPrivacyCfgManager; saveInitScanState writes only these
     * four values and ignores any other.
     */
    public static final int INITIAL_SCAN_NEVER = 0;
    public static final int INITIAL_SCAN_STARTED = 1;
    public static final int INITIAL_SCAN_FINISHED = 2;
    public static final int INITIAL_SCAN_CANCELLED = 3;

    public static final long LAST_SCAN_DEFAULT = 0;

    private static final String TAG = "AppPrivacyManager";
    /**
     * Marks a count that has not been computed yet. getRiskyAppCount sees it and queries the
     * database first. Because it is negative it never equals a real count, so the first
     * setRiskyAppCountInternal call always acts: going from -100 to 3 sends a notification, while
     * going from -100 to 0 cancels nothing, since lastCount is not positive.
     */
    private static final int INVALID_RISKY_APP_COUNT = -100;

    private static AppPrivacyManager mInstance = null;
    private Context mContext = null;
    /**
     * Held only in memory, so it goes back to 1 whenever the singleton is rebuilt.
     */
    private int mAppSortType = 1;
    private int mLastRiskyAppCount = INVALID_RISKY_APP_COUNT;

    /**
     * Created once in init; cancelManualScan cancels it before it stops the scan executor.
     */
    private APScanUtil.ScanStageMonitor mODSStageMonitor;

    /**
     * Packages the user opened from the lists. The set is guarded by its own monitor, not the
     * instance lock, and onPrivacyReputationRemoved uses up its entries.
     */
    private HashSet<String> mNotableApps = new HashSet<String>();

    /**
     * Created with the instance, so init and deinit register and unregister the same listener
     * objects.
     */
    private APOasScanListener mAPOasScanListener = new APOasScanListener();
    private APOssListener mAPOssListener = new APOssListener();

    /**
     * Each list is guarded by synchronizing on itself. Every notifier copies the list under that
     * lock and calls the listeners outside it. A callback can therefore register or unregister
     * listeners without a ConcurrentModificationException or holding the list lock.
     */
    private ArrayList<APStatusListener> mStatusListenerList = new ArrayList<APStatusListener>();
    private ArrayList<APScanListener> mScanListenerList = new ArrayList<APScanListener>();

    private AppPrivacyManager(Context ctx) {
        // Storing the application context keeps the static singleton from holding a caller such as
        // an Activity in memory.
        mContext = ctx.getApplicationContext();
    }

    /**
     * When the count falls to zero or below, all notifications are cancelled, but only if the
     * previous count was positive. A positive count that differs from the previous one re-sends
     * the summary notification. For example, 2 to 0 cancels, 0 to 3 sends with 3, and 3 to 3 does
     * nothing.
     */
    private void checkRiskyNotification(int lastCount, int newCount) {
        if (newCount <= 0) {
            if (lastCount > 0) {
                NotificationMgr.getInstance(mContext).cancelAll();
            }
        } else {
            if (newCount != lastCount) {
                NotificationMgr.getInstance(mContext).sendAllAppScanNotification(newCount, true);
            }
        }
    }

    /**
     * Undoes the same five registrations made in init, empties both listener lists and the clicked
     * set, and clears mContext. Methods that check mContext then return defaults instead of
     * calling the scanning layer.
     */
    private synchronized void deinit() {
        AppPrivacyMgr.getInstance(mContext).unregisterOasListener(mAPOasScanListener);
        AppPrivacyMgr.getInstance(mContext).unregisterFullScanListener(1, this);
        AppPrivacyMgr.getInstance(mContext).unregisterConfigChangedListener(this);
        AppPrivacyMgr.getInstance(mContext).unregisterReputationChangedListener(this);
        AppPrivacyMgr.getInstance(mContext).unregisterFullScanListener(2, mAPOssListener);

        synchronized (mStatusListenerList) {
            mStatusListenerList.clear();
        }

        synchronized (mScanListenerList) {
            mScanListenerList.clear();
        }
        mContext = null;

        clearUserClickedApp();
    }

    /**
     * Builds and initializes the singleton under the class lock, so init runs once per instance.
     * The context argument matters only on the first call or after setInstanceToNull.
     */
    public synchronized static AppPrivacyManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AppPrivacyManager(context);
            mInstance.init();
        }

        return (mInstance);
    }

    /**
     * Counts notable reputations after dropping type-1 entries and packages that are no longer
     * installed; for example, 5 notable with one type-1 and one uninstalled gives 3. Entries are
     * removed through Iterator.remove on the returned list itself. A missing context or a null
     * list gives 0.
     */
    private int getNotableAppCount() {
        int result = 0;

        if (null != mContext) {
            List<PrivacyReputation> reputationList = AppPrivacyMgr.getInstance(mContext)
                    .getNotableReputation(false);
            PackageManager pm = mContext.getPackageManager();

            if (reputationList != null) {
                Iterator<PrivacyReputation> itr = reputationList.iterator();
                while (itr.hasNext()) {
                    PrivacyReputation repu = itr.next();
                    if (repu.type == 1) {
                        itr.remove();
                    } else {
                        if (!Utils.isAppExist(pm, repu.pkgName)) {
                            itr.remove();
                        }
                    }
                }

                result = reputationList.size();
            }
        }

        return result;
    }

    /**
     * Registers the realtime listener, this object for full scans of kind 1, the config and
     * reputation listeners, and APOssListener for kind 2. makesureInitialized calls this again;
     * the null check keeps the same stage monitor across repeated calls.
     */
    private void init() {
        AppPrivacyMgr.getInstance(mContext).registerOasListener(mAPOasScanListener);
        AppPrivacyMgr.getInstance(mContext).registerFullScanListener(1, this);
        AppPrivacyMgr.getInstance(mContext).registerConfigChangedListener(this);
        AppPrivacyMgr.getInstance(mContext).registerReputationChangedListener(this);
        AppPrivacyMgr.getInstance(mContext).registerFullScanListener(2, mAPOssListener);

        if (null == mODSStageMonitor) {
            mODSStageMonitor = new APScanUtil.ScanStageMonitor(mContext, 1);
        }
    }

    /**
     * Static license check that does not need the singleton. It builds a new delegate on each call
     * and returns false for a null context.
     */
    public static boolean isAPEnable(Context ctx) {
        if (null == ctx) {
            return false;
        }

        LicenseManagerDelegate licenseManager = new LicenseManagerDelegate(ctx);
        String key = ctx.getString(R.string.feature_aa);
        return licenseManager.isFeatureEnabled(key);
    }

    /**
     * Listeners get the same package list that was passed to keepApp.
     */
    private void notifyAppPrivacyKept(List<String> keptPkgs) {
        ArrayList<APStatusListener> listeners;
        synchronized (mStatusListenerList) {
            listeners = new ArrayList<APStatusListener>(mStatusListenerList);
        }

        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            listeners.get(i).onAppPrivacyKept(keptPkgs);
        }
    }

    private void notifyAppPrivacyRemoved(List<String> removedPkgs) {
        ArrayList<APStatusListener> listeners;
        synchronized (mStatusListenerList) {
            listeners = new ArrayList<APStatusListener>(mStatusListenerList);
        }

        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            listeners.get(i).onAppPrivacyRemoved(removedPkgs);
        }
    }

    /**
     * The count is recomputed before listeners run, so a listener that calls getRiskyAppCount
     * inside onAPStatusChanged sees the new value. Masks such as 18 and 34 have bit 2 set and take
     * this path as well.
     */
    private void notifyStatusChange(int statusMask) {
        // bit 2: risky app count changed
        if ((statusMask & 2) != 0) {
            updateRiskyAppCountInternal();
        }

        ArrayList<APStatusListener> listeners;
        synchronized (mStatusListenerList) {
            listeners = new ArrayList<APStatusListener>(mStatusListenerList);
        }

        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            listeners.get(i).onAPStatusChanged(statusMask);
        }
    }

    /**
     * Only a non-empty list reaches AppPrivacyMgr; a null or empty one returns false and notifies
     * nobody. On success the status broadcast, which recounts risky apps, runs before the kept
     * callback.
     */
    private boolean saveAppKeptToDB(List<String> pkgs) {
        boolean result = false;


        if (pkgs != null && pkgs.size() > 0) {
            result = AppPrivacyMgr.getInstance(mContext).keepApp(pkgs);
        }

        if (result) {
            notifyStatusChange(2);
            notifyAppPrivacyKept(pkgs);
        }

        return result;
    }

    /**
     * A valid state is stored and then bit 4 is broadcast to status listeners; any other value
     * changes nothing and sends nothing.
     */
    private void saveInitScanState(int state) {
        switch (state) {
            case INITIAL_SCAN_NEVER:
            case INITIAL_SCAN_STARTED:
            case INITIAL_SCAN_FINISHED:
            case INITIAL_SCAN_CANCELLED:
                AppPrivacyCfgManager.getInstance(mContext).saveInitScanState(state);
                notifyStatusChange(4);
                break;
            default:
                break;
        }
    }

    /**
     * Tears down both this manager and the config manager singleton. The next getInstance builds a
     * fresh instance and registers everything again.
     */
    public static synchronized void setInstanceToNull() {
        if (mInstance != null) {
            mInstance.deinit();
            mInstance = null;
        }

        AppPrivacyCfgManager.setInstanceToNull();
    }

    /**
     * Uses the same instance lock as getRiskyAppCount, so comparing, notifying and storing the
     * count happen as one step. Equal counts return early, so repeated recounts with an unchanged
     * result send no notifications.
     */
    private synchronized void setRiskyAppCountInternal(int count) {
        if (mLastRiskyAppCount != count) {
            checkRiskyNotification(mLastRiskyAppCount, count);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG,
                        "setRiskyAppCountInternal last: " + mLastRiskyAppCount + " new: " + count);
            }
            mLastRiskyAppCount = count;
        }
    }

    /**
     * Shows the toast by sending a PendingIntent built by the notification helper service. A
     * cancelled intent is logged and the toast is dropped.
     */
    private void showToast(String text) {
        if (mContext != null) {
            NotificationHelperService.PendingIntentBuilder builder = new NotificationHelperService.PendingIntentBuilder(
                    mContext, 0);
            builder.setToast(text);
            PendingIntent pendingIntent = builder.getPendingIntent();

            if (null != pendingIntent) {
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Logger.error(TAG, "", e);
                }
            }
        }
    }

    /**
     * If the status has the 0x20 bit, the state becomes CANCELLED unless it is already CANCELLED
     * or FINISHED. Otherwise it becomes FINISHED. FINISHED therefore never changes here: a STARTED
     * scan interrupted becomes CANCELLED, and a later clean finish turns it into FINISHED.
     */
    private void updateInitialScanState(int status) {

        int curState = getInitScanState();
        // 0x20: the scan was interrupted
        if ((status & 0x20) != 0) {
            // Skipping a state that is already current avoids a repeated write and a repeated bit
            // 4 broadcast.
            if ((curState != INITIAL_SCAN_CANCELLED && (curState != INITIAL_SCAN_FINISHED))) {
                saveInitScanState(INITIAL_SCAN_CANCELLED);
            }
        } else {
            if (curState != INITIAL_SCAN_FINISHED) {
                saveInitScanState(INITIAL_SCAN_FINISHED);
            }
        }

    }

    private void updateRiskyAppCountInternal() {
        int newCount = getNotableAppCount();

        setRiskyAppCountInternal(newCount);
    }

    /**
     * Records a package so that its later removal from reputation data counts once toward the
     * share trigger.
     */
    public void addUserClickedApp(String pkg) {
        Logger.debug("shareap", "addUserClickedApp:" + pkg);
        synchronized (mNotableApps) {
            if (!mNotableApps.contains(pkg)) {
                mNotableApps.add(pkg);
            }
        }
    }

    /**
     * The stage monitor is cancelled before the executor. Without a context it returns false. With
     * no running executor it returns true, treating nothing to cancel as success; otherwise it
     * returns the executor's cancelScan result.
     */
    public boolean cancelManualScan() {
        mODSStageMonitor.cancel();
        if (mContext == null) {
            return false;
        }
        FullScanExecutor handler = AppPrivacyMgr.getInstance(mContext).getFullScanExecutor(1);
        if (handler != null) {
            return handler.cancelScan();
        }

        return true;
    }

    public void checkLocale() {
        if (mContext != null) {
            AppPrivacyMgr.getInstance(mContext).checkLocale();
        }
    }

    public void checkLocale(List<? extends BaseReputation> list) {
        if (mContext != null) {
            AppPrivacyMgr.getInstance(mContext).checkLocale(list);
        }
    }

    /**
     * Removes reputation data in the scanning layer and resets stored configuration. Uses the
     * instance lock, the same lock as the count methods.
     */
    public synchronized void clearData() {
        if (mContext != null) {
            Logger.debug(TAG, "clearData()");
            AppPrivacyMgr.getInstance(mContext).cleanReputationData();
            AppPrivacyCfgManager.getInstance(mContext).resetData();
        }

    }

    public void clearUserClickedApp() {
        Logger.debug("shareap", "clearUserClickedApp");
        synchronized (mNotableApps) {
            mNotableApps.clear();
        }
    }

    public void disableSettingsReminder() {
        if (mContext != null) {
            AppPrivacyCfgManager.getInstance(mContext).setShowSettingsReminder(false);
        }
    }

    /**
     * Replaces the caller's list with one AppData per reputation returned for query 31. It returns
     * false only for a missing context or a null list. A null reputation list leaves the caller's
     * list empty but still returns true.
     */
    public boolean getAllApps(List<AppData> list) {
        boolean result = true;

        if (mContext == null || null == list) {
            result = false;
        } else {
            List<PrivacyReputation> reputationList = AppPrivacyMgr.getInstance(mContext)
                    .getPrivacyReputation(31, false);

            checkLocale(reputationList);

            list.clear();

            if (null != reputationList) {
                // One scratch object is filled for each record and copied before it is added, so
                // every list element is a separate object. Each field, including appName, is set
                // on every pass so no value carries over from the previous record.
                AppData appData = new AppData();
                for (PrivacyReputation reputation : reputationList) {
                    appData.pkgName = reputation.pkgName;
                    appData.appName = null;
                    appData.appCategoryRating = reputation.categoryRating;
                    appData.appRating = reputation.rating;
                    appData.notableDesc = reputation.summary;
                    appData.isNotable = (reputation.notable == 1);
                    // Trust is looked up from the raw notable flag, before the system or whitelist
                    // rule below clears isNotable.
                    appData.isTrusted = appData.isNotable ? isAppTrusted(reputation.pkgName)
                            : false;
                    appData.hasCategory = reputation.isCategoryAvailable();
                    appData.isSystemApp = (reputation.type == 1);
                    appData.isWhiteListApp = (reputation.whiteListed == 1);
                    appData.descList = reputation.descList;

                    // System and whitelisted apps are never shown as notable, whatever the
                    // reputation says.
                    if (appData.isSystemApp || appData.isWhiteListApp) {
                        appData.isNotable = false;
                    }
                    appData.appCategory = reputation.category;
                    // Records without a category get the localized "unknown" label instead of
                    // their category field.
                    if (!appData.hasCategory) {
                        appData.appCategory = mContext
                                .getString(R.string.ap_category_unknown);
                    }
                    appData.setChecked(false);

                    AppData tmpData = new AppData(appData);
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG,
                                "getAllApps(): " + appData.pkgName + " -- " + appData.appCategory
                                        + " -- " + appData.appRating);
                    }

                    list.add(tmpData);
                }

            }

        }

        return result;
    }

    public int getAppSortType() {
        return mAppSortType;
    }

    /**
     * Returns INITIAL_SCAN_NEVER when no state has been stored.
     */
    public int getInitScanState() {
        return AppPrivacyCfgManager.getInstance(mContext).getInitScanState(INITIAL_SCAN_NEVER);
    }

    public long getLastScanTime() {
        return AppPrivacyCfgManager.getInstance(mContext).getLastScanTime(LAST_SCAN_DEFAULT);
    }

    public FullScanExecutor getManualScanExecutor() {
        FullScanExecutor result = null;

        if (null != mContext) {
            result = AppPrivacyMgr.getInstance(mContext).getFullScanExecutor(1);
        }

        return result;
    }

    public APScanUtil.ScanStageMonitor getODSStageMonitor() {
        return mODSStageMonitor;
    }

    /**
     * Fills the cache on the first call. After that it returns the cached value, which
     * notifyStatusChange with bit 2 and updateRealRiskyAppCount keep current. Returns 0 without a
     * context. getRiskyAppCountFromDb queries on every call instead.
     */
    public synchronized int getRiskyAppCount() {
        int result = 0;

        if (null == mContext) {
            result = 0;
        } else {
            if (mLastRiskyAppCount == INVALID_RISKY_APP_COUNT) {
                updateRiskyAppCountInternal();
            }

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "getRiskyAppCount() : " + mLastRiskyAppCount);
            }

            result = mLastRiskyAppCount;
        }

        return result;
    }

    public int getRiskyAppCountFromDb() {
        return getNotableAppCount();
    }

    /**
     * Fills the list with notable, installed apps that are not type 1, using the same filter as
     * getNotableAppCount. Several fields are fixed: category rating 0, and trusted, system and
     * whitelisted all false. Returns false only for a missing context or a null list.
     */
    public boolean getRiskyApps(List<AppData> list) {
        boolean result = true;

        if (mContext == null || null == list) {
            result = false;
        } else {
            List<PrivacyReputation> reputationList = AppPrivacyMgr.getInstance(mContext)
                    .getNotableReputation(false);

            checkLocale(reputationList);

            list.clear();
            if (null != reputationList) {
                AppData appData = new AppData();

                Iterator<PrivacyReputation> itr = reputationList.iterator();
                while (itr.hasNext()) {
                    PrivacyReputation reputation = itr.next();
                    // Entries with type 1 and packages no longer installed are left out, matching
                    // getNotableAppCount, so this list's size agrees with the risky count.
                    if (reputation.type == 1
                            || !Utils.isAppExist(mContext.getPackageManager(), reputation.pkgName)) {
                        itr.remove();
                        continue;
                    }

                    appData.pkgName = reputation.pkgName;
                    appData.appName = null;
                    appData.appCategory = reputation.category;
                    appData.appCategoryRating = 0;
                    appData.appRating = reputation.rating;
                    appData.notableDesc = reputation.summary;
                    appData.isNotable = (reputation.notable == 1);
                    appData.isTrusted = false;
                    appData.hasCategory = reputation.isCategoryAvailable();
                    appData.isSystemApp = false;
                    appData.isWhiteListApp = false;
                    appData.descList = reputation.descList;

                    appData.setChecked(false);

                    AppData tmpData = new AppData(appData);
                    Logger.debug(TAG, "getRiskyApps(): " + appData.pkgName + " -- " + appData.appRating);

                    list.add(tmpData);
                }
            }
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "getRiskyApps(): total count: " + list.size());
            }
            // Forces a recount after the list is built, so the cached count and any notification
            // match what the caller is about to show.
            notifyStatusChange(2);
        }

        return result;
    }

    public boolean isAppTrusted(String pkgName) {
        boolean result = false;
        if ((null != mContext) && !TextUtils.isEmpty(pkgName)) {
            result = AppPrivacyMgr.getInstance(mContext).isAppKept(pkgName);
        }
        return result;
    }

    public boolean isAutoScanOn() {
        boolean result = false;
        if (mContext != null) {
            result = AppPrivacyMgr.getInstance(mContext).isOasEnabled();
        }

        return result;
    }

    public boolean isInitialScanEnable() {
        boolean result = true;

        if (mContext != null) {
            result = AppPrivacyCfgManager.getInstance(mContext).isInitialScanEnable();
        }

        return result;
    }

    /**
     * True exactly when a kind-1 full-scan executor currently exists.
     */
    public boolean isManualScanRunning() {
        boolean result = false;

        if ((null != mContext)) {
            result = (AppPrivacyMgr.getInstance(mContext).getFullScanExecutor(1) != null);
        }

        return result;
    }

    /**
     * Also counts a scan as running when the realtime scan manager reports one, not just when a
     * kind-1 executor exists.
     */
    public boolean isScanRunning() {
        boolean result = false;

        if (null != mContext) {
            FullScanExecutor handler = AppPrivacyMgr.getInstance(mContext).getFullScanExecutor(1);
            boolean running = RealtimeScanMgr.getInstance(mContext).isScanRunning();
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug("Test.....", "handler:" + handler);
                Logger.debug("Test.....", "running:" + running);
            }

            result = running || (handler != null);
        }

        return result;
    }

    public boolean isShowTutorial() {
        boolean result = false;

        if (mContext != null) {
            result = AppPrivacyCfgManager.getInstance(mContext).needShowTutorial();
        }

        return result;
    }

    /**
     * Each package is removed from the clicked set first, so keeping an app does not later raise
     * the share counter when its reputation entry goes away. A null or empty list returns false.
     */
    public boolean keepApp(List<String> pkgs) {
        if ((pkgs != null) && !pkgs.isEmpty()) {
            for (String pkg : pkgs) {
                removeUserClickedApp(pkg);
            }
        }

        return saveAppKeptToDB(pkgs);
    }

    /**
     * Runs registration again; the existing stage monitor is kept.
     */
    public void makesureInitialized() {
        init();
    }

    @Override
    public void onConfigChanged(String pkg) {
        // Only the realtime-scan status key raises bit 1; changes to other keys are ignored.
        if ("apconfig_oas_status".equals(pkg)) {
            notifyStatusChange(1);
        }
    }

    /**
     * Handles the end of scans that report to this object, including those started by
     * startInitialScan and startManualScan. The steps run in order: a toast for status 64, the
     * initial-state update, scan listeners, the stored scan time, then mask 18, whose bit 2
     * recounts risky apps. Nothing runs without a context.
     */
    @Override
    public void onFinish(int status, FullScanStatistics stat) {
        ArrayList<APScanListener> listeners;
        Logger.info(TAG, "onFinish() +++");
        if (mContext != null) {
            if (status == 64) {
                showToast(mContext.getString(R.string.ap_scan_tip_failed_other));
            }

            updateInitialScanState(status);

            synchronized (mScanListenerList) {
                listeners = new ArrayList<APScanListener>(mScanListenerList);
            }

            int size = listeners.size();

            for (int i = 0; i < size; i++) {
                listeners.get(i).onScanFinish();
            }

            AppPrivacyCfgManager.getInstance(mContext).saveLastScanTime(System.currentTimeMillis());
            notifyStatusChange(18);
            Logger.info(TAG, "onFinish() ---");
        }
    }

    @Override
    public void onPrivacyReputationChanged(List<PrivacyReputation> reputations) {
        // Mask 34 includes bit 2, so every reputation change recounts risky apps before listeners
        // run.
        notifyStatusChange(34);
    }

    /**
     * Each removed package that the user had clicked raises the share trigger by one and is
     * dropped from the set, so a click counts at most once. The status broadcast and removal
     * callback run even for a null or empty list, and removal listeners get the list as passed in.
     */
    @Override
    public void onPrivacyReputationRemoved(List<String> removedPackages) {
        if (null != removedPackages && removedPackages.size() > 0) {
            synchronized (mNotableApps) {
                for (String pkg : removedPackages) {
                    if (mNotableApps.contains(pkg)) {
                        Logger.debug("shareap", "increase count");
                        ShareUtils.increaseTriggerCount(mContext, "ap_share", 1L);
                        mNotableApps.remove(pkg);
                    }
                }
            }
        }

        notifyStatusChange(2);
        notifyAppPrivacyRemoved(removedPackages);
    }

    @Override
    public void onReputationReceived(PrivacyReputation repu, int total, int current) {
        Logger.info(TAG, "onReputationReceived() +++ ");
        if (null != mContext && null != repu) {
            if (Logger.isLoggable(TAG, Log.INFO)) {
                Logger.info(TAG, "onReputationReceived() repu :" + repu + " " + current + "/" + total);
            }
            PackageManager pm = mContext.getPackageManager();

            String appName = Utils.getAppName(pm, repu.pkgName).toString();

            ArrayList<APScanListener> listeners;
            synchronized (mScanListenerList) {
                listeners = new ArrayList<APScanListener>(mScanListenerList);
            }

            int size = listeners.size();

            for (int i = 0; i < size; i++) {
                listeners.get(i).onScanProgress(current, total, appName);
            }
            Logger.info(TAG, "onReputationReceived() ---");
        }
    }

    @Override
    public void onStart() {
        if (Logger.isLoggable(TAG, Log.INFO)) {
            Logger.info(TAG, "onStart() +++");
        }
        if (null != mContext) {
            ArrayList<APScanListener> listeners;

            int state = getInitScanState();
            if (state != INITIAL_SCAN_FINISHED) {
                saveInitScanState(INITIAL_SCAN_STARTED);
            }

            synchronized (mScanListenerList) {
                listeners = new ArrayList<APScanListener>(mScanListenerList);
            }

            int size = listeners.size();

            for (int i = 0; i < size; i++) {
                listeners.get(i).onScanStart();
            }

            Logger.info(TAG, "onStart() ---");
        }
    }

    /**
     * Null and already-registered listeners are ignored; membership uses equals.
     */
    public void regAPScanListener(APScanListener l) {
        if (Logger.isLoggable(TAG, Log.INFO)) {
            Logger.info(TAG, "regAPScanListener +++ total:" + mScanListenerList.size());
        }

        synchronized (mScanListenerList) {
            if (null != l && !mScanListenerList.contains(l)) {
                mScanListenerList.add(l);
            }
        }

        if (Logger.isLoggable(TAG, Log.INFO)) {
            Logger.info(TAG, "regAPScanListener --- total:" + mScanListenerList.size());
        }
    }

    public void regAPStatusListener(APStatusListener l) {
        if (Logger.isLoggable(TAG, Log.INFO)) {
            Logger.info(TAG, "regAPStatusListener +++ total:" + mStatusListenerList.size());
        }

        synchronized (mStatusListenerList) {
            if (null != l && !mStatusListenerList.contains(l)) {
                mStatusListenerList.add(l);
            }
        }

        if (Logger.isLoggable(TAG, Log.INFO)) {
            Logger.info(TAG, "regAPStatusListener --- total:" + mStatusListenerList.size());
        }
    }

    /**
     * Removing a package that was never added does nothing.
     */
    public void removeUserClickedApp(String pkg) {
        Logger.debug("shareap", "removeUserClickedApp:" + pkg);
        synchronized (mNotableApps) {
            if (mNotableApps.contains(pkg)) {
                mNotableApps.remove(pkg);
            }
        }
    }

    /**
     * Only a non-empty report list is passed on.
     */
    public void reportAppDeleted(ArrayList<ActionReport> reports) {
        if (mContext != null && null != reports && reports.size() > 0) {
            AppPrivacyMgr.getInstance(mContext).reportDelAction(reports);
        }
    }

    public void saveAppSortType(int type) {
        if (mAppSortType != type) {
            mAppSortType = type;
        }
    }

    public void setAutoScan(boolean enable) {
        if (mContext != null) {
            AppPrivacyMgr.getInstance(mContext).setOasEnable(enable);
        }
    }

    public void setInitialScanEnable(boolean enable) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "set enable inital scan: " + enable);
        }

        if (mContext != null) {
            AppPrivacyCfgManager.getInstance(mContext).setInitialScanEnable(enable);
        }

    }

    public void setShowTutorial(boolean isShow) {
        if (mContext != null) {
            AppPrivacyCfgManager.getInstance(mContext).setShowTutorial(isShow);
        }
    }

    public boolean showSettingsReminder() {
        boolean result = false;

        if (mContext != null) {
            result = AppPrivacyCfgManager.getInstance(mContext).needShowSettingReminder();
        }

        return result;
    }

    /**
     * Starts a full scan of kind 8 with this object as its listener. Returns whether the scanning
     * layer gave back a handle; without a context it returns false.
     */
    public boolean startInitialScan() {
        Logger.info(TAG, "startInitialScan()");
        boolean result = false;

        if (mContext != null) {
            result = AppPrivacyMgr.getInstance(mContext).fullScan(8, this) != null;
        }

        return result;
    }

    /**
     * Same as startInitialScan but with kind 1, which the manual-scan query and cancel methods
     * look up.
     */
    public boolean startManualScan() {
        Logger.info(TAG, "startManualScan()");
        boolean result = false;

        if (mContext != null) {
            result = AppPrivacyMgr.getInstance(mContext).fullScan(1, this) != null;
        }

        return result;
    }

    /**
     * Removing a listener that is not registered does nothing; null is ignored.
     */
    public void unregAPScanListener(APScanListener l) {
        if (Logger.isLoggable(TAG, Log.INFO)) {
            Logger.info(TAG, "unregAPScanListener +++ total:" + mScanListenerList.size());
        }

        synchronized (mScanListenerList) {
            if (null != l) {
                mScanListenerList.remove(l);
            }
        }

        if (Logger.isLoggable(TAG, Log.INFO)) {
            Logger.info(TAG, "unregAPScanListener --- total:" + mScanListenerList.size());
        }
    }

    public void unregAPStatusListener(APStatusListener l) {
        if (Logger.isLoggable(TAG, Log.INFO)) {
            Logger.info(TAG, "unregAPStatusListener +++ total:" + mStatusListenerList.size());
        }

        synchronized (mStatusListenerList) {
            if (null != l) {
                mStatusListenerList.remove(l);
            }
        }
        if (Logger.isLoggable(TAG, Log.INFO)) {
            Logger.info(TAG, "unregAPStatusListener --- total:" + mStatusListenerList.size());
        }
    }

    /**
     * Takes the count from the caller instead of querying the database. needNotify is worked out
     * before the setter overwrites the field. Only when the count changed, bit 2 alone is sent to
     * status listeners on a task posted to AsyncExecutor, not on the caller's thread.
     */
    public void updateRealRiskyAppCount(int count) {
        boolean needNotify = (mLastRiskyAppCount != count);
        setRiskyAppCountInternal(count);

        if (needNotify) {
            AsyncExecutor.post(new Runnable() {
                @Override
                public void run() {
                    ArrayList<APStatusListener> listeners;
                    synchronized (mStatusListenerList) {
                        listeners = new ArrayList<APStatusListener>(mStatusListenerList);
                    }

                    int size = listeners.size();
                    for (int i = 0; i < size; i++) {
                        listeners.get(i).onAPStatusChanged(2);
                    }
                }
            });
        }
    }

    /**
     * Start and finish events are ignored. Each received reputation triggers a recount. A notable,
     * non-whitelisted one also gets a notification for that single app.
     */
    private class APOasScanListener implements PrivacyScanMgr.PrivacyRealtimeScanListener {

        @Override
        public void onFinish(int status) {

        }

        @Override
        public void onReputationReceived(PrivacyReputation reputation) {
            notifyStatusChange(2);

            if ((reputation != null) && (reputation.whiteListed == 0) && (reputation.notable == 1)) {
                NotificationMgr.getInstance(mContext).sendRealtimeScanNotification(
                        reputation.pkgName, true);
            }

        }

        @Override
        public void onStart() {

        }
    }

    /**
     * Handles full scans of kind 2: it updates the initial-scan state and last-scan time and
     * broadcasts 18 like onFinish does, but shows no toast and calls no scan listeners.
     */
    private class APOssListener implements PrivacyScanMgr.PrivacyFullScanListener {

        @Override
        public void onFinish(int status, FullScanStatistics stat) {
            Logger.debug(TAG, "OSS finished.");
            updateInitialScanState(status);
            AppPrivacyCfgManager.getInstance(mContext).saveLastScanTime(System.currentTimeMillis());
            notifyStatusChange(18);

        }

        @Override
        public void onReputationReceived(PrivacyReputation repu, int total, int current) {
        }

        @Override
        public void onStart() {

        }

    }

    /**
     * Receives start, progress and finish events for scans that report to this manager.
     * onScanProgress gets the current count, the total and the app's display name.
     */
    public interface APScanListener {
        void onScanFinish();

        void onScanProgress(int progress, int total, String appName);

        void onScanStart();
    }

    /**
     * statusMask bits seen in this class are 1 for a realtime-scan config change, 2 for a possible
     * risky-count change and 4 for an initial-scan state change. Combined masks 18 and 34 also
     * arrive.
     */
    public interface APStatusListener {

        void onAPStatusChanged(int statusMask);

        void onAppPrivacyKept(List<String> keptPkgs);

        void onAppPrivacyRemoved(List<String> removedPkgs);

    }
}
