/*
 * Acts as the public entry point for the app privacy feature: one instance per process that
 * switches the feature on or off from a stored enabled flag and passes queries, settings and
 * listener registration on to PrivacyConfigMgr, PrivacyReputationMgr, PrivacyScanMgr, AppPrivacyDB
 * and CloudScanManager. Construction initializes the config manager and subscribes to its changes.
 * When the feature is enabled, init starts the full, realtime and schedule scan managers and the
 * reputation manager, then turns on privacy reputation in the cloud scan manager, and deinit
 * undoes these steps. Most public calls are gated by the static mInitDone flag and return null, -1
 * or false, or do nothing, until init has run.
 */
package com.zenrivio.AppPrivacy.sdk;

import android.content.Context;

import com.zenrivio.AppPrivacy.cloudscan.FullScanExecutor;
import com.zenrivio.AppPrivacy.cloudscan.FullScanMgr;
import com.zenrivio.AppPrivacy.cloudscan.PrivacyScanMgr;
import com.zenrivio.AppPrivacy.cloudscan.RealtimeScanMgr;
import com.zenrivio.AppPrivacy.cloudscan.ScheduleScanMgr;
import com.zenrivio.AppPrivacy.config.PrivacyConfigChangedListener;
import com.zenrivio.AppPrivacy.config.PrivacyConfigMgr;
import com.zenrivio.AppPrivacy.config.PrivacyOssConfig;
import com.zenrivio.AppPrivacy.db.AppPrivacyDB;
import com.zenrivio.AppPrivacy.reputation.PrivacyReputationChangedListener;
import com.zenrivio.AppPrivacy.reputation.PrivacyReputationMgr;
import com.zenrivio.cloudscan.mc20.ActionReport;
import com.zenrivio.cloudscan.mc20.ActionReportManager;
import com.zenrivio.cloudscan.mc20.AppReputationMgr;
import com.zenrivio.cloudscan.mc20.BaseReputation;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;
import com.zenrivio.cloudscan.mc20.RiskyLib;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AppPrivacyMgr implements PrivacyConfigChangedListener {
    private static AppPrivacyMgr mInstance = null;
    /**
     * Guards creation of the instance and every change to mInitDone in init and deinit.
     */
    private static Object SYNC_OBJMGR = new Object();

    private Context mContext = null;
    /**
     * Static and shared with the instance: it is set only by a full init and cleared only by
     * deinit, and most public methods check it first.
     */
    private static boolean mInitDone = false;

    private AppPrivacyMgr(Context context) {
        mContext = context.getApplicationContext();
        // The config manager must be initialized here, because getInstance reads isEnabled from it
        // right after construction.
        PrivacyConfigMgr.getInstance(mContext).init();
        PrivacyConfigMgr.getInstance(mContext)
                        .registerConfigChangedListener(this);
    }

    /**
     * On the first call with a non-null context this creates the instance and starts it at once if
     * the stored flag is enabled. The nested lock taken in init succeeds because Java monitors are
     * reentrant.
     */
    public static AppPrivacyMgr getInstance(Context context) {
        synchronized (SYNC_OBJMGR) {
            if (mInstance == null) {
                if (null == context)
                    return null;

                mInstance = new AppPrivacyMgr(context);

                if (mInstance.isEnabled()) {
                    mInstance.init();
                }
            }

            return mInstance;
        }
    }

    /**
     * Returns the current mInitDone without starting anything while the feature is disabled, and
     * returns true at once if already started, so repeated calls do not start the sub-managers
     * twice.
     */
    private boolean init() {
        synchronized (SYNC_OBJMGR) {
            if (!mInstance.isEnabled())
                return mInitDone;
            if (true == mInitDone)
                return true;
            FullScanMgr.getInstance(mContext).init();
            RealtimeScanMgr.getInstance(mContext).init();
            ScheduleScanMgr.getInstance(mContext).init();
            // The reputation manager's init subscribes it to cloud reputation updates, so this
            // must run for reputation change listeners to receive anything.
            PrivacyReputationMgr.getInstance(mContext).init();
            CloudScanManager.getInstance(mContext).enablePrivacyReputation();
            mInitDone = true;
            return mInitDone;
        }
    }

    /**
     * Does nothing unless init has completed. Because PrivacyReputationMgr.deinit clears its
     * listener list, reputation listeners have to be registered again after the feature is enabled
     * again.
     */
    private void deinit() {
        synchronized (SYNC_OBJMGR) {
            if (false == mInitDone)
                return;
            FullScanMgr.getInstance(mContext).deinit();
            RealtimeScanMgr.getInstance(mContext).deinit();
            ScheduleScanMgr.getInstance(mContext).deinit();
            PrivacyReputationMgr.getInstance(mContext).deinit();
            CloudScanManager.getInstance(mContext).disablePrivacyReputation();
            mInitDone = false;
        }
    }

    /**
     * Passes reports straight to the cloud action report manager without the mInitDone check;
     * reportDelAction applies that check.
     */
    private void reportAction(List<ActionReport> reports) {
        ActionReportManager actionReportMgr = CloudScanManager.getInstance(mContext)
                                                              .getActionReportMgr();
        if (actionReportMgr != null)
            actionReportMgr.reportAction(reports);
    }

    /**
     * Returns quietly if not started or if the list is null or empty, and only then checks the
     * ranges: actionSource must be 1 or 2 and action 1 to 8, otherwise IllegalArgumentException.
     * Each package becomes one ActionReport, for example keepApp sends source 1 and action 1.
     */
    private void reportAction(List<String> pkgNames, int actionSource,
            int action)
    {
        if (!mInitDone || pkgNames == null || pkgNames.size() <= 0)
            return;
        if (actionSource > 2 || actionSource < 1 || action < 1 || action > 8) {
            throw new IllegalArgumentException(" invalid source or action value !");
        }
        ActionReportManager actionReportMgr = CloudScanManager.getInstance(mContext)
                                                              .getActionReportMgr();
        if (actionReportMgr == null)
            return;
        List<ActionReport> reports = new ArrayList<ActionReport>();
        for (String pkgName : pkgNames) {
            ActionReport report = new ActionReport();
            report.actionSource = actionSource;
            report.action = action;
            report.pkg = pkgName;
            reports.add(report);
        }
        actionReportMgr.reportAction(reports);
    }

    /**
     * Returns null before init, otherwise starts a full scan of the given type through
     * PrivacyScanMgr.
     */
    public FullScanExecutor fullScan(int type,
            PrivacyScanMgr.PrivacyFullScanListener listener)
    {
        if (!mInitDone)
            return null;
        return PrivacyScanMgr.fullScan(mContext, type, listener);
    }

    public FullScanExecutor getFullScanExecutor(int type) {
        if (!mInitDone)
            return null;
        return PrivacyScanMgr.getFullScanExecutor(mContext, type);
    }


    /**
     * Forwards to the reputation manager unfiltered, unlike getRiskyReputation and
     * getNotableReputation, which drop kept packages.
     */
    public List<PrivacyReputation> getPrivacyReputation(int ratingMask,
            boolean fromOss)
    {
        if (!mInitDone)
            return null;
        return PrivacyReputationMgr.getInstance(mContext)
                                   .getPrivacyReputation(ratingMask, fromOss);
    }

    public PrivacyReputation getPrivacyReputation(String pkg) {
        if (!mInitDone)
            return null;
        return PrivacyReputationMgr.getInstance(mContext)
                                   .getPrivacyReputation(pkg);
    }

    public List<PrivacyReputation> getRiskyReputation(boolean fromOss) {
        if (!mInitDone)
            return null;
        return PrivacyReputationMgr.getInstance(mContext)
                                   .getRiskyReputation(fromOss);
    }

    /**
     * Returns -1 before init so that callers can tell "not started" apart from a real count of 0.
     */
    public int getRiskyCount() {
        if (!mInitDone)
            return -1;
        return PrivacyReputationMgr.getInstance(mContext).getRiskyCount();
    }

    public void cleanReputationData() {
        if (mInitDone)
            PrivacyReputationMgr.getInstance(mContext).cleanReputationDate();
    }

    /**
     * The argument goes through unchanged and is used downstream as a rating mask; -1 means not
     * started.
     */
    public int getCount(int count) {
        if (!mInitDone)
            return -1;
        return PrivacyReputationMgr.getInstance(mContext).getCount(count);
    }


    /**
     * Counts only notable apps that are not kept, and gives -1 when not started.
     */
    public int getNotableReputationCount() {
        if (!mInitDone)
            return -1;
        return PrivacyReputationMgr.getInstance(mContext)
                                   .getNotablePrivacyCount();
    }

    public List<PrivacyReputation> getNotableReputation(boolean fromOss) {
        if (!mInitDone)
            return null;
        return PrivacyReputationMgr.getInstance(mContext)
                                   .getNotablePrivacy(fromOss);
    }

    /**
     * The config flag is written before init or deinit because init reads isEnabled and would
     * otherwise return early. If the write also fires onConfigChanged, the repeated init or deinit
     * returns early on mInitDone. Always returns true.
     */
    public boolean setEnable(boolean enable) {
        if (enable != isEnabled()) {
            PrivacyConfigMgr.getInstance(mContext).setEnable(enable);
            if (enable) {
                init();
            }
            else {
                deinit();
            }
        }
        return true;
    }

    public boolean isEnabled() {
        return PrivacyConfigMgr.getInstance(mContext).isEnabled();
    }

    /**
     * Reports false before init even if the stored config has end protection turned on.
     */
    public boolean isEndProtectionEnabled() {
        if (!mInitDone)
            return false;
        return PrivacyConfigMgr.getInstance(mContext)
                               .isEndProtectionEnabled();
    }

    /**
     * Goes through the static ActionReportManager accessor instead of the manager that
     * reportAction gets from CloudScanManager.
     */
    public void enableCloudActionReport() {
        if (mInitDone)
            ActionReportManager.getInstace(mContext).enable(true);
    }

    public void disableCloudActionReport() {
        if (mInitDone)
            ActionReportManager.getInstace(mContext).enable(false);
        return;
    }

    public void enableCloudScanEnhance() {
        if (mInitDone)
            CloudScanManager.getInstance(mContext)
                    .getConfigMgr()
                    .enableCloudScanEnhance();
        return;
    }

    public void disableCloudScanEnhance() {
        if (mInitDone)
            CloudScanManager.getInstance(mContext)
                    .getConfigMgr()
                    .disableCloudScanEnhance();
        return;
    }

    public void setAffId(String id) {
        if (mInitDone)
            CloudScanManager.getInstance(mContext)
                    .getConfigMgr()
                    .setAffID(id);
    }

    public void setActionServer(CloudScanManager.CloudServerInfo serverInfo) {
        if (mInitDone)
            CloudScanManager.getInstance(mContext)
                    .getConfigMgr()
                    .setActionServer(serverInfo);
    }

    public void setScanServer(CloudScanManager.CloudServerInfo serverInfo) {
        if (mInitDone)
            CloudScanManager.getInstance(mContext)
                    .getConfigMgr()
                    .setScanServer(serverInfo);
    }

    public int getRiskLevel() {
        if (!mInitDone)
            return -1;
        return PrivacyConfigMgr.getInstance(mContext).getRiskLevel();
    }

    /**
     * Returns false before init; otherwise the result comes from PrivacyConfigMgr, and a changed
     * level affects the masks that getRiskyCount and getRiskyReputation build.
     */
    public boolean setRiskLevel(int level) {
        if (!mInitDone)
            return false;
        return PrivacyConfigMgr.getInstance(mContext).setRiskLevel(level);
    }

    public boolean setOasEnable(boolean enable) {
        if (!mInitDone)
            return false;
        return PrivacyConfigMgr.getInstance(mContext).setOasEnable(enable);
    }

    /**
     * Gives false for a null name or before init, without touching the database.
     */
    public boolean isAppKept(String pkgName) {
        if (mInitDone && pkgName != null) {
            return AppPrivacyDB.getInstance(mContext).isKept(pkgName);
        }
        return false;
    }

    /**
     * A negative result from setKept counts as failure, and only a successful keep is reported to
     * the cloud, with source 1 and action 1.
     */
    public boolean keepApp(String pkgName) {
        if (!mInitDone || pkgName == null)
            return false;
        long result = AppPrivacyDB.getInstance(mContext)
                                  .setKept(pkgName, true);
        boolean ret = result < 0 ? false : true;
        if (ret) {
            List<String> pkgs = new ArrayList<String>();
            pkgs.add(pkgName);
            reportAction(pkgs, 1, 1);
        }
        return ret;
    }

    /**
     * Stores the whole batch in one database call and reports every package in it only if that
     * call did not return a negative result.
     */
    public boolean keepApp(List<String> pkgNames) {
        if (!mInitDone)
            return false;
        if (pkgNames == null || pkgNames.size() <= 0) {
            return false;
        }
        boolean ret = true;
        long result = AppPrivacyDB.getInstance(mContext)
                                  .setKept(pkgNames, true);
        if (result < 0) {
            ret = false;
        }
        else {
            reportAction(pkgNames, 1, 1);
        }
        return ret;
    }

    public void reportDelAction(List<ActionReport> reports) {
        if (mInitDone)
            reportAction(reports);
    }

    /**
     * Returns null before init, so a null result does not prove that no OSS config is stored.
     */
    public PrivacyOssConfig getOssConfig() {
        if (!mInitDone)
            return null;
        return PrivacyConfigMgr.getInstance(mContext).getOssConfig();
    }

    public boolean setOssConfig(PrivacyOssConfig config) {
        if (!mInitDone)
            return false;
        return PrivacyConfigMgr.getInstance(mContext).setOssConfig(config);
    }

    public boolean isUpgraded() {
        if (!mInitDone)
            return false;
        return PrivacyConfigMgr.getInstance(mContext).isUpgraded();
    }

    public void setUpgraded(boolean upgraded) {
        if (mInitDone)
            PrivacyConfigMgr.getInstance(mContext).setUpgraded(upgraded);
    }

    public boolean isOasEnabled() {
        if (!mInitDone)
            return false;
        return PrivacyConfigMgr.getInstance(mContext).isOasEnabled();
    }

    /**
     * Not gated by mInitDone: it queries the cloud reputation manager even while the feature is
     * off.
     */
    public List<RiskyLib> getRiskyLib(String pkgName) {
        return CloudScanManager.getInstance(mContext)
                .getAppReputationMgr()
                .getRiskLib(pkgName);
    }

    /**
     * Only the "apconfig_status" key matters here; it starts or stops the feature to match the
     * stored flag through the same idempotent init and deinit.
     */
    @Override
    public void onConfigChanged(String key) {
        if (key.equals("apconfig_status")) {
            if (isEnabled())
                init();
            else
                deinit();
        }

    }

    /**
     * Needs the feature enabled and end protection on, which also needs init. Returns null when
     * nothing is notable, but can return an empty set when every notable app is kept. Example:
     * notable a, b, c with b kept gives {a, c}.
     */
    public Set<String> getNotableApps() {
        if (!isEnabled() || !isEndProtectionEnabled())
            return null;
        AppReputationMgr mgr = CloudScanManager.getInstance(mContext)
                                               .getAppReputationMgr();
        if (mgr == null)
            return null;
        List<PrivacyReputation> notablePrivacies = mgr.getNotablePrivacy(false);
        if (notablePrivacies == null || 0 == notablePrivacies.size())
            return null;
        Set<String> keptApps = new HashSet<String>();
        List<String> tmpList = AppPrivacyDB.getInstance(mContext).getKeptList();
        for (PrivacyReputation rep : notablePrivacies) {
            if (rep.pkgName != null
                    && (tmpList == null || !tmpList.contains(rep.pkgName)))
                keptApps.add(rep.pkgName);
        }
        return keptApps;
    }

    /**
     * A kept package is never blocked, even if it is notable; otherwise the package is blocked
     * only when its name matches a notable entry. The name is dereferenced in the match loop, so
     * callers pass a non-null name.
     */
    public boolean needBlock(String pkgName) {
        if(!isEnabled()) return false;
        if(!isEndProtectionEnabled()) return false;
        AppReputationMgr mgr = CloudScanManager.getInstance(mContext)
                .getAppReputationMgr();
        if(null == mgr) return false;
        List<String> pkgs = AppPrivacyDB.getInstance(mContext).getKeptList();
        if(null != pkgs){
             if(pkgs.contains(pkgName)){
                 return false;
             }
        }
        List<PrivacyReputation> notablePrivacies = mgr.getNotablePrivacy(false);
        if(null != notablePrivacies){
            if(0 == notablePrivacies.size()) return false;
            Iterator<PrivacyReputation> iterator = notablePrivacies.iterator();
            while(iterator.hasNext()){
                PrivacyReputation reputation = iterator.next();
                if(pkgName.equals(reputation.pkgName)) return true;
            }
        }
        return false;
    }

    /**
     * Type 1 registers an ODS listener and type 2 an OSS listener; any other type, or a call
     * before init, returns false.
     */
    public boolean registerFullScanListener(int type,
            PrivacyScanMgr.PrivacyFullScanListener listener)
    {
        if (!mInitDone)
            return false;
        boolean ret = false;
        switch (type) {
        case 1:
            ret = PrivacyScanMgr.registerOdsListener(mContext, listener);
            break;
        case 2:
            ret = PrivacyScanMgr.registerOssListener(mContext, listener);
            break;
        default:
            ret = false;
            break;
        }
        return ret;
    }

    public boolean unregisterFullScanListener(int type,
            PrivacyScanMgr.PrivacyFullScanListener listener)
    {
        if (!mInitDone)
            return false;
        boolean ret = false;
        switch (type) {
        case 1:
            ret = PrivacyScanMgr.unregisterOdsListener(mContext, listener);
            break;
        case 2:
            ret = PrivacyScanMgr.unregisterOssListener(mContext, listener);
            break;
        default:
            ret = false;
            break;
        }
        return ret;
    }

    public boolean registerOasListener(PrivacyScanMgr.PrivacyRealtimeScanListener listener) {
        if (!mInitDone)
            return false;
        return PrivacyScanMgr.registerOasListener(mContext, listener);
    }

    public boolean unregisterOasListener(PrivacyScanMgr.PrivacyRealtimeScanListener listener) {
        if (!mInitDone)
            return false;
        return PrivacyScanMgr.unregisterOasListener(mContext, listener);
    }

    /**
     * Not gated by mInitDone, so config listeners can be registered before the feature starts or
     * while it is disabled.
     */
    public boolean registerConfigChangedListener(
            PrivacyConfigChangedListener listener)
    {
        return PrivacyConfigMgr.getInstance(mContext)
                               .registerConfigChangedListener(listener);
    }

    public boolean unregisterConfigChangedListener(
            PrivacyConfigChangedListener listener)
    {
        return PrivacyConfigMgr.getInstance(mContext)
                               .unregisterConfigChangedListener(listener);
    }

    /**
     * Gated by mInitDone. Registrations made here are lost on deinit, because the reputation
     * manager clears its list then.
     */
    public boolean registerReputationChangedListener(
            PrivacyReputationChangedListener listener)
    {
        if (!mInitDone)
            return false;
        return PrivacyReputationMgr.getInstance(mContext)
                                   .registerReputationChangedListener(listener);
    }

    public boolean unregisterReputationChangedListener(
            PrivacyReputationChangedListener listener)
    {
        if (!mInitDone)
            return false;
        return PrivacyReputationMgr.getInstance(mContext)
                                   .unregisterReputationChangedListener(listener);
    }

    public void setLocale(Locale locale) {
        if (mInitDone)
            CloudScanManager.getInstance(mContext)
                    .getConfigMgr()
                    .setLocale(locale);
    }

    public Locale getLocale() {
        if (!mInitDone)
            return null;
        return CloudScanManager.getInstance(mContext)
                               .getConfigMgr()
                               .getLocale();
    }

    /**
     * Forwards the single package to the cloud reputation manager with a fixed second argument of
     * 2, and does nothing before init.
     */
    public void checkLocale(String pkg) {
        if (mInitDone) {
            CloudScanManager.getInstance(mContext)
                    .getAppReputationMgr()
                    .checkLocale(pkg, 2);
        }
        return;
    }

    /**
     * Same as the package form, but without a package name, still passing the fixed argument 2.
     */
    public void checkLocale() {
        if (mInitDone) {
            CloudScanManager.getInstance(mContext)
                    .getAppReputationMgr()
                    .checkLocale(2);
        }
        return;
    }

    /**
     * Forwards the given reputations to the cloud reputation manager as they are, with no extra
     * argument, and only after init.
     */
    public void checkLocale(List<? extends BaseReputation> reps) {
        if (mInitDone) {
            CloudScanManager.getInstance(mContext)
                    .getAppReputationMgr()
                    .checkLocale(reps);
        }
        return;
    }
}
