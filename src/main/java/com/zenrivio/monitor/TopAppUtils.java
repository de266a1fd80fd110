/*
 * Works out which activity is in front and whether the app may read it. isTopAppPermissionGranted
 * checks the task-reading permissions once and caches the answer in two static flags.
 * getTopActivityName and getBaseActivityName branch on the policy recorded in a TopAppInfo. For
 * the running-tasks policy they read the stored task. For the process or accessibility policies
 * they query ActivityManager only when the package is this app or a home-screen package, and
 * otherwise return the caller's default. isHomePackage relies on getHomePackages, and the two self
 * lookups scan up to two running tasks.
 */
package com.zenrivio.monitor;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.monitor.TopAppMonitor.TopAppInfo;

import java.util.ArrayList;
import java.util.List;

public final class TopAppUtils {

    private static final String TAG = "TopAppUtils";

    public static final String OLD_TASKS_PERMISSION = "android.permission.GET_TASKS";
    public static final String NEW_TASKS_PERMISSION = "android.permission.REAL_GET_TASKS";

    /**
     * API level compared with Build.VERSION.SDK_INT to decide whether REAL_GET_TASKS must be
     * granted as well as GET_TASKS.
     */
    public static final int ANDROID_L_CODE = 21;

    /**
     * sChecked and sIsGranted are the cache for isTopAppPermissionGranted. Both are read and
     * written only inside that synchronized method, so within this class the check runs once and
     * later calls return the stored answer.
     */
    private static boolean sChecked = false;
    private static boolean sIsGranted = false;

    /**
     * Checks if the app has permission to read the top Activity.
     * The result is cached after the first check.
     * @return true if the app has permission to read the top Activity
     */
    public static synchronized boolean isTopAppPermissionGranted(Context context) {

        if (!sChecked) {
            List<String> permissions = new ArrayList<String>(2);
            permissions.add(OLD_TASKS_PERMISSION);
            if (Build.VERSION.SDK_INT >= ANDROID_L_CODE) {
                permissions.add(NEW_TASKS_PERMISSION);
            }

            PackageManager pm = context.getPackageManager();
            // With no PackageManager the loop is skipped and sIsGranted keeps its default false,
            // yet that answer is still cached below.
            if (pm != null) {

                // Every listed permission must be granted. Each grant sets the flag true, but the
                // first denial sets it false and stops the loop. On API 21 or later, for example,
                // GET_TASKS granted and REAL_GET_TASKS denied yields false.
                for (String permission : permissions) {
                    if (pm.checkPermission(permission, context.getPackageName())
                            == PackageManager.PERMISSION_GRANTED) {
                        sIsGranted = true;

                    } else {
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.warn(TAG, "This permission is not granted: " + permission);
                        }
                        sIsGranted = false;
                        break;
                    }
                }
            }
            // Set even when the check could not run, so a missing PackageManager is not retried on
            // later calls.
            sChecked = true;
        }

        return sIsGranted;
    }

    /**
     * Gets the top activity name
     * @param context - Application Context
     * @param topAppInfo - TopAppInfo
     * @param topActivityName - value returned when no name can be determined
     * @return String - Class/Activity Name
     */
    public static String getTopActivityName(Context context,
            TopAppInfo topAppInfo, String topActivityName) {
        // A null info or null policy skips all branches, returning the passed default unchanged
        // and logging nothing.
        if (topAppInfo != null && topAppInfo.policy != null) {
            switch (topAppInfo.policy) {
                case POLICY_GET_RUNNING_PROCESSES:
                case POLICY_ACCESSIBILITY_SERVICE:
                    // For these policies only a package name is known, so a class name is looked
                    // up only for this app's own package or a home-screen package; any other
                    // package returns the default.
                    if (topAppInfo.packageName.equals(context.getPackageName())) {
                        topActivityName = getSelfTopActivity(context,
                                topActivityName);
                    } else if (isHomePackage(context, topAppInfo.packageName)) {
                        ActivityManager am = (ActivityManager) context
                                .getSystemService(Context.ACTIVITY_SERVICE);
                        if (am != null) {
                            // Asks for at most one running task and takes its top activity. An
                            // empty list or missing component lands in the catch, which leaves the
                            // default in place.
                            try {
                                topActivityName = am.getRunningTasks(1).get(0).topActivity
                                        .getClassName();
                            } catch (Exception e) {
                                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                    Logger.debug(TAG, "Top activity name can not be getted: ", e);
                                }
                            }
                        } else {
                            // When no ActivityManager is available the default is replaced with
                            // null rather than kept.
                            topActivityName = null;
                        }
                    }
                    break;
                case POLICY_GET_RUNNING_TASKS:
                    // The running-tasks policy already carries the task, so its top activity is
                    // read directly with no further system query.
                    topActivityName = topAppInfo.task.topActivity.getClassName();
                    break;
            }
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Top activity name: " + topActivityName);
            }
        }
        return topActivityName;
    }

    public static String getBaseActivityName(Context context,
                                             TopAppInfo topAppInfo, String baseActivityName) {
        if (topAppInfo != null && topAppInfo.policy != null) {
            switch (topAppInfo.policy) {
                case POLICY_GET_RUNNING_PROCESSES:
                case POLICY_ACCESSIBILITY_SERVICE:
                    // Mirrors getTopActivityName, but reads the base activity of the task (the
                    // activity that started it) instead of its top one.
                    if (topAppInfo.packageName.equals(context.getPackageName())) {
                        baseActivityName = getSelfBaseActivity(context,
                                baseActivityName);
                    } else if (isHomePackage(context, topAppInfo.packageName)) {
                        ActivityManager am = (ActivityManager) context
                                .getSystemService(Context.ACTIVITY_SERVICE);
                        if (am != null) {
                            // An empty task list throws here. The exception is caught, so
                            // baseActivityName keeps its default.
                            try {
                                baseActivityName = am.getRunningTasks(1).get(0).baseActivity
                                        .getClassName();
                            } catch (Exception e) {
                                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                    Logger.debug(TAG, "Base activity name can not be getted: ", e);
                                }
                            }

                        } else {
                            baseActivityName = null;
                        }
                    }
                    break;
                case POLICY_GET_RUNNING_TASKS:
                    baseActivityName = topAppInfo.task.baseActivity.getClassName();
                    break;
            }
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Base activity name: " + baseActivityName);
            }
        }
        return baseActivityName;
    }



    private static boolean isHomePackage(Context context, String packageName) {

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, packageName + " is Home Package ?");
        }

        // The home list is queried anew on every call. The result is false for a null name or when
        // no PackageManager exists.
        List<String> homePackageList = getHomePackages(context);

        if (packageName != null && homePackageList != null) {
            return homePackageList.contains(packageName);
        }

        return false;
    }

    /**
     * Collects the package of each activity that resolves a MAIN intent with the HOME category.
     * Returns null only when there is no PackageManager, and an empty list when nothing resolves.
     * A package with two home activities is added twice, which does not change the contains test
     * in isHomePackage.
     */
    private static List<String> getHomePackages(Context context) {

        List<String> names = null;

        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            names = new ArrayList<String>();

            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);

            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(
                    homeIntent, PackageManager.MATCH_DEFAULT_ONLY);

            if (resolveInfoList != null) {
                for (ResolveInfo ri : resolveInfoList) {
                    if (ri != null && ri.activityInfo != null) {
                        names.add(ri.activityInfo.packageName);
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "Home package: " + ri.activityInfo.packageName);
                        }
                    }
                }
            }
        }

        return names;
    }

    /**
     * Returns the top activity of the first of at most two running tasks whose base activity
     * belongs to this app. If task 0 is rooted in a launcher and task 1 in this app, task 1's top
     * class is returned; if neither matches, the default is returned.
     */
    private static String getSelfTopActivity(Context context,
            String defaultTopActivityName) {
        String topActivityName = defaultTopActivityName;
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<RunningTaskInfo> runningTaskList = am.getRunningTasks(2);
            if ((runningTaskList != null) && (runningTaskList.size() > 0)) {
                for (int i=0; i< runningTaskList.size(); i++) {
                    RunningTaskInfo runningTaskInfo = runningTaskList.get(i);
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(
                                TAG,
                                i + " running pkg: "
                                        + runningTaskInfo.baseActivity.getPackageName()
                                        + ", running top: "
                                        + runningTaskInfo.topActivity.getClassName());
                    }
                    if (context.getPackageName().equals(
                            runningTaskInfo.baseActivity.getPackageName())) {
                        topActivityName = runningTaskInfo.topActivity
                                .getClassName();
                        break;
                    }
                }
            }
        }
        return topActivityName;
    }

    /**
     * Same scan as getSelfTopActivity, but it returns the matching task's base activity class
     * name.
     */
    private static String getSelfBaseActivity(Context context,
            String defaultBaseActivityName) {
        String baseActivityName = defaultBaseActivityName;
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<RunningTaskInfo> runningTaskList = am.getRunningTasks(2);
            if ((runningTaskList != null) && (runningTaskList.size() > 0)) {
                for (int i=0; i< runningTaskList.size(); i++) {
                    RunningTaskInfo runningTaskInfo = runningTaskList.get(i);
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(
                                TAG,
                                i + " running pkg: "
                                        + runningTaskInfo.baseActivity.getPackageName()
                                        + ", running base: "
                                        + runningTaskInfo.baseActivity.getClassName());
                    }
                    if (context.getPackageName().equals(
                            runningTaskInfo.baseActivity.getPackageName())) {
                        baseActivityName = runningTaskInfo.baseActivity
                                .getClassName();
                        break;
                    }
                }
            }
        }
        return baseActivityName;
    }

    /**
     * True when FLAG_SYSTEM is set in this app's ApplicationInfo flags, meaning it is installed in
     * the system image. The outcome is logged without the isLoggable check that the other methods
     * use.
     */
    public static boolean isSystemApp(Context context) {
        boolean isSystemApp = false;
        if (((context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) == 0)) {
            isSystemApp = false;
            Logger.debug(TAG, "non-system application");
        } else {
            isSystemApp = true;
            Logger.debug(TAG, "system application");
        }

        return isSystemApp;
    }


}
