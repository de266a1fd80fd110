/*
 * Decides whether a running process may be killed: the answer starts as true and becomes false if
 * the process is this app's own or carries any package that can serve as a home screen. The
 * home-screen package list is queried from the package manager afresh on every shouldKill call,
 * and the verdict is logged at debug level.
 */
package com.zenrivio.cleaner.memory;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.intel.android.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class WhiteListProcRule extends KillProcessRule {

    private static final String TAG = "WhiteListProcRule";

    /**
     * 获取可以成为桌面应用的安装包
     */
    private List<String> getHomePkgs(Context context) {
        // A null return here, or below, means the home packages are unknown, and shouldKill then
        // skips the home-screen check instead of failing.
        PackageManager pkgMgr = context.getPackageManager();
        if (pkgMgr == null) {
            return null;
        }

        List<String> list = new ArrayList<String>();
        // An ACTION_MAIN intent with CATEGORY_HOME resolves to launcher activities;
        // MATCH_DEFAULT_ONLY keeps only those that also declare the default category.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolves = pkgMgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolves == null) {
            return null;
        }

        // Each resolved activity adds its package, so a launcher with two home activities appears
        // twice; contains() in shouldKill is unaffected by the duplicate.
        for (ResolveInfo resolve : resolves) {
            if (resolve == null || resolve.activityInfo == null) {
                continue;
            }
            list.add(resolve.activityInfo.packageName);
        }

        return list;
    }

    /**
     * Matches first by process id, then by any package hosted in the process equal to this app's
     * package name, which also covers other processes of this app.
     */
    private boolean isMyself(Context context, ActivityManager.RunningAppProcessInfo info) {
        if (android.os.Process.myPid() == info.pid) {
            return true;
        }

        String pkgName = context.getPackageName();
        if (info.pkgList != null) {
            for (String str : info.pkgList) {
                if (str.equals(pkgName)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean shouldKill(Context context, ActivityManager.RunningAppProcessInfo info) {
        boolean ret = true;

        if (isMyself(context, info)) {
            ret = false;
        }

        // The home check runs even when the process is already spared; both checks can only turn
        // the result from true to false, never back.
        List<String> homePkgs = getHomePkgs(context);
        if (info.pkgList != null && homePkgs != null) {
            for (String str : info.pkgList) {
                if (homePkgs.contains(str)) {
                    ret = false;
                    Logger.d(TAG, "home package skiped");
                    break;
                }
            }
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "pid " + info.pid + " shouldKill: " + ret);
        }

        return ret;
    }
}
