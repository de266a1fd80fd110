/*
 * Builds per-package mobile usage reports for a date range from rows that BizDao returns. prepare
 * loads the rows and groups them by use date, then by package. getUsageForAll sums the in-range
 * dates, derives "System" as Total minus all listed packages, and folds packages no longer
 * installed with INTERNET permission into "Uninstalled Apps". It then fills each ratio against
 * Total. getUsageForApp sums one package and Total directly, but resolves the two synthetic names
 * through the full report.
 */
package com.zenrivio.data.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.data.db.BeanDataUsed;
import com.zenrivio.data.db.BizDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataUsageReporter implements Serializable {
    private static final long serialVersionUID = -5304732888437163105L;
    private final static String TAG = "DataUsageReporter";

    /**
     * Maps use date to package to usage. A later row with the same date and package replaces the
     * earlier one.
     */
    private LinkedHashMap<String, Map<String, AppUsageInfo>> mCacheMap = new LinkedHashMap<String, Map<String, AppUsageInfo>>();

    private DataUsageReporter(Context context, ArrayList<BeanDataUsed> beans) {
        Map<String, AppUsageInfo> pkgMap;
        for (BeanDataUsed bean : beans) {
            String key = bean.getUseDate();
            pkgMap = mCacheMap.get(key);
            if (pkgMap == null) {
                pkgMap = new HashMap<String, AppUsageInfo>();
                mCacheMap.put(key, pkgMap);
            }
            AppUsageInfo appUsageInfo = getAppUsageInfo(bean);
            pkgMap.put(appUsageInfo.pkgName, appUsageInfo);
        }
    }

    private static void aggregate(AppUsageInfo au0, AppUsageInfo au1) {
        au0.bgUsage += au1.bgUsage;
        au0.fgUsage += au1.fgUsage;
        au0.downLinkUsage += au1.downLinkUsage;
        au0.upLinkUsage += au1.upLinkUsage;
        au0.totalUsage += au1.totalUsage;
    }

    /**
     * Ratios are fractions, and the guards leave them at 0 rather than dividing by zero. Example:
     * bg 30 of 120 gives bgPercent 0.25; with Total 480, totalPercent is 0.25.
     */
    private static void caculate(AppUsageInfo usage, AppUsageInfo total) {

        if (usage.totalUsage > 0) {
            usage.bgPercent = (float) usage.bgUsage / usage.totalUsage;
            usage.downLinkPercent = (float) usage.downLinkUsage
                    / usage.totalUsage;
            usage.fgPercent = (float) usage.fgUsage / usage.totalUsage;
            usage.upLinkPercent = (float) usage.upLinkUsage / usage.totalUsage;
        }

        if (total.totalUsage > 0) {
            usage.totalPercent = (float) usage.totalUsage / total.totalUsage;
        }
    }

    private AppUsageInfo getAppUsageInfo(BeanDataUsed bean) {

        AppUsageInfo info = new AppUsageInfo();

        info.pkgName = bean.getPkgName();
        info.bgUsage = bean.getMobiBg();
        info.fgUsage = bean.getMobiFg();
        info.downLinkUsage = bean.getMobiRx();
        info.upLinkUsage = bean.getMobiTx();
        // Total is download plus upload, not background plus foreground.
        info.totalUsage = info.downLinkUsage + info.upLinkUsage;

        return info;
    }

    /**
     * GET_UNINSTALLED_PACKAGES also returns packages uninstalled with their data kept, so these
     * still count as installed here.
     */
    private static List<AppUsageInfo> getInternetApps(Context context) {

        List<AppUsageInfo> list = new ArrayList<AppUsageInfo>();
        PackageManager pm = context.getPackageManager();

        List<PackageInfo> pkgInfos = pm.getInstalledPackages(
                PackageManager.GET_PERMISSIONS
                        | PackageManager.GET_UNINSTALLED_PACKAGES);

        for (PackageInfo pkgInfo : pkgInfos) {
            if (!DmUtils.isPermissionGranted(context,
                    Manifest.permission.INTERNET, pkgInfo.packageName)) {
                continue;
            }

            AppUsageInfo usageInfo = new AppUsageInfo();
            usageInfo.pkgName = pkgInfo.packageName;
            list.add(usageInfo);
        }

        return list;
    }

    /**
     * Runs the full report and returns the last entry with a matching name, or an all-zero entry
     * carrying that name.
     */
    private static AppUsageInfo getSpecialUsage(Context context,
            String pkgName, String startDate, String endDate) {
        List<AppUsageInfo> list = getUsageForAll(context, startDate, endDate);

        AppUsageInfo result = new AppUsageInfo();
        result.pkgName = pkgName;

        for (AppUsageInfo info : list) {
            if (pkgName.equals(info.pkgName)) {
                result = info;
            }
        }

        return result;
    }

    public static List<AppUsageInfo> getUsageForAll(Context context,
            String startDate, String endDate) {
        DataUsageReporter reporter = prepare(context, startDate, endDate);

        Map<String, AppUsageInfo> result = new HashMap<String, AppUsageInfo>();

        for (String date : reporter.mCacheMap.keySet()) {
            // Dates are compared as strings, inclusive at both ends, which orders correctly only
            // for a zero-padded year-first form like yyyy-MM-dd.
            boolean nOnOrAfterStartTime = (date.compareTo(startDate) >= 0) ? true
                    : false;
            boolean nOnOrBeforeEndTime = (date.compareTo(endDate) <= 0) ? true
                    : false;
            if (nOnOrAfterStartTime && nOnOrBeforeEndTime) {
                Map<String, AppUsageInfo> pkgMap = reporter.mCacheMap.get(date);
                for (String pkg : pkgMap.keySet()) {
                    AppUsageInfo info = pkgMap.get(pkg);
                    AppUsageInfo acc = result.get(pkg);
                    if (acc == null) {
                        acc = new AppUsageInfo();
                        acc.pkgName = info.pkgName;
                        result.put(pkg, acc);
                    }
                    aggregate(acc, info);
                }
            }
        }

        // Removes Total so it is not listed. If it is absent, all totals are zero and every
        // totalPercent stays 0.
        AppUsageInfo total = result.remove("Total");
        if (null == total) {
            total = new AppUsageInfo();
            total.pkgName = "Total";
        }

        // System starts as a copy of Total and loses each package's usage: Total 1000 with
        // packages of 600 and 300 leaves 100. If packages sum to more than Total it goes negative
        // and is not added below.
        AppUsageInfo system = total.clone();
        system.pkgName = "System";
        for (AppUsageInfo item : result.values()) {
            caculate(item, total);
            substract(system, item);
        }

        caculate(system, total);
        // All System traffic is counted as background, so bgUsage becomes upload plus download and
        // bgPercent 1.
        system.fgUsage = 0;
        system.fgPercent = 0;
        system.bgUsage = system.upLinkUsage + system.downLinkUsage;
        system.bgPercent = 1;

        Collection<AppUsageInfo> usages = result.values();

        ArrayList<AppUsageInfo> r = new ArrayList<AppUsageInfo>();
        r.addAll(usages);

        // Snapshot taken before System is added, so the loop below only considers real packages
        // while it removes them from r.
        ArrayList<AppUsageInfo> internalUsages = (ArrayList<AppUsageInfo>) r
                .clone();

        if (system.totalUsage > 0) {
            r.add(system);
        }

        List<AppUsageInfo> installedApps = getInternetApps(context);

        AppUsageInfo uninstalled = new AppUsageInfo();
        uninstalled.pkgName = "Uninstalled Apps";
        for (AppUsageInfo usage : internalUsages) {
            boolean found = false;
            for (AppUsageInfo installed : installedApps) {
                if (installed.pkgName.equals(usage.pkgName)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                // AppUsageInfo does not override equals, so remove matches this exact object.
                r.remove(usage);

                uninstalled.totalUsage += usage.totalUsage;
                uninstalled.upLinkUsage += usage.upLinkUsage;
                uninstalled.downLinkUsage += usage.downLinkUsage;
                uninstalled.fgUsage += usage.fgUsage;
                uninstalled.bgUsage += usage.bgUsage;
            }
        }

        if (uninstalled.totalUsage > 0) {
            // Only the merged entry's ratios are computed here; the moved packages already had
            // theirs.
            caculate(uninstalled, total);
            r.add(uninstalled);
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, Thread.currentThread().getName()
                    + " DataUsageReporter getUsageForAll, result.size is "
                    + r.size());

            for (AppUsageInfo au : r) {
                Logger.d(TAG, au.toString());
            }
        }

        return r;
    }

    /**
     * For a real package, sums its rows and each day's Total row in range, then computes the
     * ratios.
     */
    public static AppUsageInfo getUsageForApp(Context context, String pkgName,
            String startDate, String endDate) {
        AppUsageInfo info;
        if (!"System".equals(pkgName)
                && !"Uninstalled Apps".equals(pkgName)) {
            DataUsageReporter reporter = prepare(context, startDate, endDate);

            info = new AppUsageInfo();
            info.pkgName = pkgName;

            AppUsageInfo total = new AppUsageInfo();
            total.pkgName = "Total";

            for (String date : reporter.mCacheMap.keySet()) {
                boolean nOnOrAfterStartTime = (date.compareTo(startDate) >= 0) ? true
                        : false;
                boolean nOnOrBeforeEndTime = (date.compareTo(endDate) <= 0) ? true
                        : false;
                if (nOnOrAfterStartTime && nOnOrBeforeEndTime) {
                    Map<String, AppUsageInfo> pkgMap = reporter.mCacheMap
                            .get(date);
                    AppUsageInfo usage = pkgMap.get(pkgName);
                    AppUsageInfo totalTemp = pkgMap.get("Total");

                    if (null != usage) {
                        aggregate(info, usage);
                    }

                    if (null != totalTemp) {
                        aggregate(total, totalTemp);
                    }
                }

            }

            caculate(info, total);

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, Thread.currentThread().getName()
                        + " DataUsageReporter getUsageForApp, AppUsageInfo is "
                        + info);
            }

        } else {
            info = getSpecialUsage(context, pkgName, startDate, endDate);
        }

        return info;
    }

    /**
     * Opens a new BizDao and re-queries on every public call; nothing is cached between calls.
     */
    private static DataUsageReporter prepare(Context context, String startDate,
            String endDate) {

        BizDao dao = new BizDao(context);
        ArrayList<BeanDataUsed> beans = dao.queryDataUsedByDate(startDate,
                endDate);
        DataUsageReporter reporter = new DataUsageReporter(context, beans);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG,
                    Thread.currentThread().getName()
                            + " DataUsageReporter prepare");
        }

        return reporter;
    }

    /**
     * Field-by-field inverse of aggregate; the results may go negative.
     */
    private static void substract(AppUsageInfo au0, AppUsageInfo au1) {
        au0.bgUsage -= au1.bgUsage;
        au0.fgUsage -= au1.fgUsage;
        au0.downLinkUsage -= au1.downLinkUsage;
        au0.upLinkUsage -= au1.upLinkUsage;
        au0.totalUsage -= au1.totalUsage;
    }

}
