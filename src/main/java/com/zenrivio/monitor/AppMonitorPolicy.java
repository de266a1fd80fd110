package com.zenrivio.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that picks how the foreground app is detected: running tasks, running processes or
 * accessibility events. The choice depends on SDK level, the top-app permission and whether this
 * app's accessibility service is enabled.
 */
public final class AppMonitorPolicy {

    private static volatile AppMonitorPolicy sInstance;
    private Context mContext;

    private static final String TAG = "AppMonitorPolicy";

    public enum MonitorPolicy {
        POLICY_GET_RUNNING_TASKS,
        POLICY_ACCESSIBILITY_SERVICE,
        POLICY_GET_RUNNING_PROCESSES,
        POLICY_UNAVAILABLE
    }

    public MonitorPolicy currentPolicy;
    public List<MonitorPolicy> availablePolicies;

    private Condition mCondition;

    private boolean mIsProcessAvailable;

    /**
     * needAccessibilityPolicy compares against these SDK levels. getRunningTasks is treated as
     * usable only below 21.
     */
    public static final int ANDROID_L_CODE = 21;
    public static final int ANDROID_CODE_ACCESSIBILITY = 22;

    public static final String ANDROID_L_EXCEPTION = "5.1";


    public static class Condition {

        public boolean isFullPermissionGranted;
        public boolean isAccessibilityEnabled;

        public Condition() {
            isFullPermissionGranted = false;
            isAccessibilityEnabled = false;
        }

        public void setAccessibilityEnabled(boolean state) {
            isAccessibilityEnabled = state;
        }

        public void setFullPermissionGranted(boolean state) {
            isFullPermissionGranted = state;
        }

    }

    private AppMonitorPolicy(Context context) {
        availablePolicies = new ArrayList<AppMonitorPolicy.MonitorPolicy>(2);
        currentPolicy = MonitorPolicy.POLICY_GET_RUNNING_TASKS;
        mCondition = new Condition();
        mIsProcessAvailable = false;

        mContext = context.getApplicationContext();

        final ActivityManager am = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);

        if (am != null) {

            final List<ActivityManager.RunningAppProcessInfo> procInfoList = am
                    .getRunningAppProcesses();

            for (final ActivityManager.RunningAppProcessInfo procInfo : procInfoList) {

                final String name = procInfo.processName;

                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "processName = " + name);
                }

                // Seeing any of these system processes shows that the process list covers more
                // than this app. needAccessibilityPolicy relies on this for SDK 21 and 22. The
                // first match is enough.
                if (TextUtils.equals(name, "android.process.media")
                        || TextUtils.equals(name, "system")
                        || TextUtils.equals(name, "com.android.phone")
                        || TextUtils.equals(name, "com.android.systemui")) {
                    mIsProcessAvailable = true;
                    break;
                }
            }

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "is Process available = " + mIsProcessAvailable);
            }
        }
    }

    public static boolean isRunningTaskAvailable() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(
                    TAG,
                    "version code = " + Build.VERSION.SDK_INT + ", version name = "
                            + Build.VERSION.RELEASE);
        }
        return Build.VERSION.SDK_INT < ANDROID_L_CODE;
    }

    /**
     * Returns null only when no instance exists yet and context is null. Once an instance exists,
     * later contexts are ignored.
     */
    public static AppMonitorPolicy getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AppMonitorPolicy.class) {
                if (sInstance == null) {
                    if (context == null) {
                        return null;
                    }
                    sInstance = new AppMonitorPolicy(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Rebuilds the list from fresh conditions on every call. The returned list is this shared
     * field, so the next call clears it. The list never comes back empty: when nothing works it
     * holds only POLICY_UNAVAILABLE.
     */
    public List<MonitorPolicy> getAvailablePolicies() {
        availablePolicies.clear();
        acquireCurrentCondition();

        if (mCondition.isFullPermissionGranted) {
            if (TopAppUtils.isSystemApp(mContext)) {
                availablePolicies.add(MonitorPolicy.POLICY_GET_RUNNING_TASKS);
                availablePolicies.add(MonitorPolicy.POLICY_GET_RUNNING_PROCESSES);
                availablePolicies.add(MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE);
            } else {
                availablePolicies.add(MonitorPolicy.POLICY_GET_RUNNING_TASKS);
                availablePolicies.add(MonitorPolicy.POLICY_GET_RUNNING_PROCESSES);
            }
        } else {
            if (mCondition.isAccessibilityEnabled) {
                if (!needAccessibilityPolicy()) {
                    availablePolicies.add(MonitorPolicy.POLICY_GET_RUNNING_PROCESSES);
                }
                availablePolicies.add(MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE);
            } else {
                if (!needAccessibilityPolicy()) {
                    availablePolicies.add(MonitorPolicy.POLICY_GET_RUNNING_PROCESSES);
                } else {
                    availablePolicies.add(MonitorPolicy.POLICY_UNAVAILABLE);
                }
            }
        }

        return availablePolicies;
    }

    private void acquireCurrentCondition() {

        final boolean permission = TopAppUtils.isTopAppPermissionGranted(mContext);
        final boolean accessibility = MMSAccessibilityManager.getInstance(mContext)
                .isAccessibilityEnabled();

        mCondition.setFullPermissionGranted(permission);
        mCondition.setAccessibilityEnabled(accessibility);
    }

    /**
     * Priority order: full permission gives running tasks. Otherwise running processes when
     * accessibility isn't needed, then the accessibility service if it is enabled, else
     * unavailable.
     */
    private MonitorPolicy checkMonitorPolicy() {
        acquireCurrentCondition();

        MonitorPolicy ret = MonitorPolicy.POLICY_GET_RUNNING_TASKS;

        if (!mCondition.isFullPermissionGranted) {
            if (!needAccessibilityPolicy()) {
                ret = MonitorPolicy.POLICY_GET_RUNNING_PROCESSES;
            } else {
                if (mCondition.isAccessibilityEnabled) {
                    ret = MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE;
                } else {
                    ret = MonitorPolicy.POLICY_UNAVAILABLE;
                }
            }
        } else {
            /** POLICY_GET_RUNNING_TASKS is selected as default. **/
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Current policy: " + ret);
        }

        return ret;
    }

    /**
     * SDK 20 or lower gives false. SDK 21 or 22 gives false only when system processes were
     * visible at construction. SDK 23 and up always gives true.
     */
    public boolean needAccessibilityPolicy() {

        boolean ret = true;

        if (Build.VERSION.SDK_INT <= ANDROID_CODE_ACCESSIBILITY) {
            if (Build.VERSION.SDK_INT == ANDROID_L_CODE
                    || Build.VERSION.SDK_INT == ANDROID_CODE_ACCESSIBILITY) {
                if (mIsProcessAvailable) {
                    ret = false;
                }
            } else {
                ret = false;
            }
        } else {
            ret = true;
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(
                    TAG,
                    "version code = " + Build.VERSION.SDK_INT + ", version name = "
                            + Build.VERSION.RELEASE
                            + ", need accessibility = " + ret);
        }

        return ret;
    }

    /**
     * Re-evaluated on every call. The currentPolicy field is never updated here.
     */
    public MonitorPolicy getCurrentPolicy() {
        return checkMonitorPolicy();
    }

}
