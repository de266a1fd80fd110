/*
 * Holds the app's runtime-permission logic: grant checks for this process, per-feature permission
 * needs, and analytics reports of permission prompts and outcomes. Features register their needs
 * with updatePermissionFeatureConfig into a static map keyed by feature URI.
 * getFeaturePermissions, getPermissions2Check, needDrawApps and needSystemSettings read that map,
 * and the last three skip features that FeaturesUri reports as disabled. Grant checks consult the
 * system only when isMNCAndAbove holds, and otherwise treat permissions as granted. The report
 * methods turn permissions into groups through sPermissionMap and sGroupMapping and send one
 * report per group, while notifyChange tells observers registered through addObserver.
 */
package com.zenrivio.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.license.FeaturesUri;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 *  At present it is responsible for collecting metrics on runtime permissions
 */
public abstract class PermissionUtil {

    /**
     * Settings intent action strings for the overlay and write-settings screens. Whether either
     * permission is already held is answered by canDrawOverlays and canWriteSystemSettings.
     */
    public static final String ACTION_MANAGE_OVERLAY_PERMISSION = "android.settings.action.MANAGE_OVERLAY_PERMISSION";
    public static final String ACTION_MANAGE_WRITE_SETTINGS = "android.settings.action.MANAGE_WRITE_SETTINGS";

    private static final String TAG = "PermissionUtil";

    /**
     * Maps a feature URI to its permission needs. It is written only by
     * updatePermissionFeatureConfig, where a later call for the same URI replaces the earlier
     * entry. It is read through getFeatureConfig, which gives null for a URI never registered.
     */
    private static Map<String, FeaturePermissionsConfig> sFeaturePermissionMap = new HashMap<String, FeaturePermissionsConfig>();

    public static final String TRIGGER = "Trigger";

    /**
     * Trigger values are copied into the trigger field of screen and event reports.
     * sendScreenReport handles TRIGGER_LIFECYCLE_FTUE and TRIGGER_LIFECYCLE_FORCE differently from
     * the rest, and an empty trigger makes both report methods send nothing.
     */
    public static final String TRIGGER_FIND_DEVICE = "Find Device";

    public static final String TRIGGER_WIFI_SECURITY = "Wi-Fi Security";

    public static final String TRIGGER_STORAGE_CLEANUP = "Storage Cleanup";

    public static final String TRIGGER_REGISTRATION = "Registration";

    public static final String TRIGGER_BACKUP = "Backup";

    public static final String TRIGGER_RESTORE = "Restore";

    public static final String TRIGGER_SECURITY_SCAN = "Security Scan";

    public static final String TRIGGER_LOCATE = "Locate";

    public static final String TRIGGER_WIPE = "Wipe";

    public static final String TRIGGER_LOCK_DEVICE = "Lock device";

    public static final String TRIGGER_BUDDY = "Buddy";

    public static final String TRIGGER_LIFECYCLE_FTUE = "Frictionless FTUE";

    public static final String TRIGGER_LIFECYCLE_FORCE = "Force Registration";

    public static final String TRIGGER_CAPTURECAM = "CaptureCam";

    public static final String TRIGGER_BLOCK_CALLS = "Block Calls";

    public static final String TRIGGER_OPTIMIZE = "Optimize";

    /**
     * Tutorial request ids run consecutively from 10001 to 10010, so each value differs from the
     * others.
     */
    public static final int TUTORIAL_REQUEST_ID_INITIAL_SCAN = 10001;
    public static final int TUTORIAL_REQUEST_ID_FIND_DEVICE = 10002;
    public static final int TUTORIAL_REQUEST_ID_MANAGE_DATA = 10003;
    public static final int TUTORIAL_REQUEST_ID_WIFI_PROTECTION = 10004;
    public static final int TUTORIAL_REQUEST_ID_BLOCK_CALL = 10005;
    public static final int TUTORIAL_REQUEST_ID_SECURITY_SCAN = 10006;
    public static final int TUTORIAL_REQUEST_ID_BA = 10007;
    public static final int TUTORIAL_REQUEST_ID_BA_OPTIMIZE = 10008;
    public static final int TUTORIAL_REQUEST_ID_BA_ENTRY = 10009;
    public static final int TUTORIAL_REQUEST_ID_BA_ENTRY_SETTING = 10010;

    /**
     * Maps an individual permission to its permission group for mapToGroupPermissions. A
     * permission not listed here is left out of reports entirely. Several permissions share a
     * group, e.g. READ_SMS and SEND_SMS both map to GROUP_SMS, so together they produce one
     * report.
     */
    public static Map<String, String> sPermissionMap = new HashMap<String, String>();
    static {
        sPermissionMap.put(Manifest.permission.READ_CALENDAR,
                PermissionGroup.GROUP_CALENDAR);
        sPermissionMap.put(Manifest.permission.WRITE_CALENDAR,
                PermissionGroup.GROUP_CALENDAR);
        sPermissionMap.put(Manifest.permission.CAMERA,
                PermissionGroup.GROUP_CAMERA);
        sPermissionMap.put(Manifest.permission.READ_CONTACTS,
                PermissionGroup.GROUP_CONTACTS);
        sPermissionMap.put(Manifest.permission.WRITE_CONTACTS,
                PermissionGroup.GROUP_CONTACTS);
        sPermissionMap.put(Manifest.permission.GET_ACCOUNTS,
                PermissionGroup.GROUP_CONTACTS);
        sPermissionMap.put(Manifest.permission.ACCESS_FINE_LOCATION,
                PermissionGroup.GROUP_LOCATION);
        sPermissionMap.put(Manifest.permission.ACCESS_COARSE_LOCATION,
                PermissionGroup.GROUP_LOCATION);
        sPermissionMap.put(Manifest.permission.RECORD_AUDIO,
                PermissionGroup.GROUP_MICROPHONE);
        sPermissionMap.put(Manifest.permission.READ_PHONE_STATE,
                PermissionGroup.GROUP_PHONE);
        sPermissionMap.put(Manifest.permission.CALL_PHONE,
                PermissionGroup.GROUP_PHONE);
        sPermissionMap.put(Manifest.permission.READ_CALL_LOG,
                PermissionGroup.GROUP_PHONE);
        sPermissionMap.put(Manifest.permission.WRITE_CALL_LOG,
                PermissionGroup.GROUP_PHONE);
        sPermissionMap.put(Manifest.permission.USE_SIP,
                PermissionGroup.GROUP_PHONE);
        sPermissionMap.put(Manifest.permission.PROCESS_OUTGOING_CALLS,
                PermissionGroup.GROUP_PHONE);
        // This entry and the cell-broadcast one below are given as literal strings rather than
        // Manifest constants.
        sPermissionMap.put("com.android.voicemail.permission.ADD_VOICEMAIL",
                PermissionGroup.GROUP_PHONE);
        sPermissionMap.put(Manifest.permission.BODY_SENSORS,
                PermissionGroup.GROUP_SENSORS);
        sPermissionMap.put(Manifest.permission.SEND_SMS,
                PermissionGroup.GROUP_SMS);
        sPermissionMap.put(Manifest.permission.RECEIVE_SMS,
                PermissionGroup.GROUP_SMS);
        sPermissionMap.put(Manifest.permission.READ_SMS,
                PermissionGroup.GROUP_SMS);
        sPermissionMap.put(Manifest.permission.RECEIVE_WAP_PUSH,
                PermissionGroup.GROUP_SMS);
        sPermissionMap.put(Manifest.permission.RECEIVE_MMS,
                PermissionGroup.GROUP_SMS);
        sPermissionMap.put("android.permission.READ_CELL_BROADCASTS",
                PermissionGroup.GROUP_SMS);
        sPermissionMap.put(Manifest.permission.READ_EXTERNAL_STORAGE,
                PermissionGroup.GROUP_STORAGE);
        sPermissionMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                PermissionGroup.GROUP_STORAGE);
    }

    /**
     * Maps a group name to the readable label written into a report's label field. A group missing
     * here gives a null label.
     */
    public static Map<String, String> sGroupMapping = new HashMap<String, String>();
    static {
        sGroupMapping.put(PermissionGroup.GROUP_STORAGE, "Storage");
        sGroupMapping.put(PermissionGroup.GROUP_SMS, "SMS");
        sGroupMapping.put(PermissionGroup.GROUP_PHONE, "Phone");
        sGroupMapping.put(PermissionGroup.GROUP_LOCATION, "Location");
        sGroupMapping.put(PermissionGroup.GROUP_CONTACTS, "Contacts");
        sGroupMapping.put(PermissionGroup.GROUP_CAMERA, "Camera");
        sGroupMapping.put(PermissionGroup.GROUP_CALENDAR, "Calendar");
        sGroupMapping.put(PermissionGroup.GROUP_MICROPHONE, "Microphone");
        sGroupMapping.put(PermissionGroup.GROUP_SENSORS, "Sensors");
    }

    /**
     * Single shared observable behind addObserver, deleteObserver and notifyChange.
     */
    private static ObserverableImpl mObservable = new ObserverableImpl();

    public static void addObserver(Observer observer) {
        mObservable.addObserver(observer);
    }

    /**
     * Below API 23 the result stays true. From 23 on, Settings.canDrawOverlays is called through
     * reflection. Any failure is logged and counted as not allowed, including a missing method, a
     * null result that fails to unbox, or a non-Boolean result that fails the cast.
     */
    @SuppressLint("NewApi")
    public static boolean canDrawOverlays(Context context) {
        boolean canDrawOverlays = true;
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                Method canDrawOverlaysMethod;
                canDrawOverlaysMethod = Settings.class.getMethod("canDrawOverlays", Context.class);
                Object result = canDrawOverlaysMethod.invoke(null, context);
                canDrawOverlays = (Boolean)result;
            } catch (Exception e) {
                Logger.warn(TAG, "error", e);
                canDrawOverlays = false;
            }
        }
        return canDrawOverlays;
    }

    /**
     * Follows the same pattern as canDrawOverlays for Settings.System.canWrite. The class is
     * loaded by name, API levels below 23 report true, and any exception reports false.
     */
    public static boolean canWriteSystemSettings(Context context) {
        boolean canWriteSystemSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                Class<?> settingsClass = Class.forName("android.provider.Settings$System");
                Method canWriteMethod = settingsClass.getMethod("canWrite", Context.class);
                Object result = canWriteMethod.invoke(null, context);
                canWriteSystemSettings = (Boolean)result;
            } catch (Exception e) {
                Logger.warn(TAG, "error", e);
                canWriteSystemSettings = false;
            }
        }
        return canWriteSystemSettings;
    }

    /**
     * Checks against this process's own pid and uid through Context.checkPermission. It returns a
     * PackageManager grant constant rather than a boolean, so callers compare it with
     * PERMISSION_GRANTED.
     */
    @SuppressLint("NewApi")
    private static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void deleteObserver(Observer observer) {
        mObservable.deleteObserver(observer);
    }

    public static FeaturePermissionsConfig getFeatureConfig(String featureUri) {
        return sFeaturePermissionMap.get(featureUri);
    }

    /**
     * Unions the ungranted permissions of each registered feature. URIs with no config are
     * skipped, and no enabled check is made here. The HashSet drops permissions shared by two
     * features and keeps no order. Example: features needing {CAMERA, READ_CONTACTS} and {CAMERA},
     * with only READ_CONTACTS granted, give [CAMERA].
     */
    public static String[] getFeaturePermissions(Context context, String[] featureUris) {
        Set<String> permissions = new HashSet<String>();
        for (String featureId : featureUris) {
            FeaturePermissionsConfig fc = getFeatureConfig(featureId);
            if (fc != null) {
                permissions.addAll(Arrays.asList(fc.getUngranted(context)));
            }
        }
        return permissions.toArray(new String[0]);
    }

    /**
     * Narrows the URIs to those FeaturesUri reports as enabled, then hands them to
     * getFeaturePermissions. The result is the set of ungranted permissions for enabled features
     * only.
     */
    public static String[] getPermissions2Check(Context context, String[] uris) {
        ArrayList<String> encabledFetures = new ArrayList<String>();
        for (String uri : uris) {
            FeaturesUri fu = new FeaturesUri(context, uri);
            if (fu.isEnable()) {
                encabledFetures.add(uri);
            }
        }
        return getFeaturePermissions(context, encabledFetures.toArray(new String[0]));
    }

    /**
     * Picks out grant results for a subset of permissions, matching by name rather than by
     * position. It returns null unless all three arrays are non-null, the subset is no longer than
     * permissions, and permissions and grantResults have equal length. A requested name that is
     * never found stays false, and for duplicate names the first match wins. Example: requested
     * [B], permissions [A, B], grants [true, false] gives [false].
     */
    public static boolean[] getSubGrantResults(String[] requestedPermissions, String[] permissions, boolean[] grantResults) {
        boolean[] subGrantResults = null;
        if(requestedPermissions!=null && permissions!=null && grantResults!=null && requestedPermissions.length <= permissions.length && permissions.length == grantResults.length) {
            subGrantResults = new boolean[requestedPermissions.length];
            for(int pos1 = 0;pos1<requestedPermissions.length;pos1++) {
                for(int pos2 = 0;pos2<permissions.length;pos2++) {
                    if(TextUtils.equals(requestedPermissions[pos1],permissions[pos2])) {
                        subGrantResults[pos1] = grantResults[pos2];
                        break;
                    }
                }
            }
        }
        return subGrantResults;
    }

    /**
     * Keeps the permissions this process lacks and skips null entries. A null array gives an empty
     * array. Below the runtime-permission level hasSelfPermission answers true, so the result is
     * empty there.
     */
    public static String[] getUngrantedPermissions(Context context, String[] permissions) {
        ArrayList<String> perm = new ArrayList<String>();
        if (permissions != null) {
            for (String p : permissions) {
                if (p != null && !hasSelfPermission(context, p)) {
                    perm.add(p);
                }
            }
        }
        return perm.toArray(new String[0]);
    }

    /**
     * Returns false at the first permission from the checker that is not granted. A null or empty
     * list, or a device below the runtime-permission level, counts as granted.
     */
    public static boolean hasSelfPermission(Context context, PermissionsChecker permissionContainer) {
        boolean hasPermission = true;
        if (isMNCAndAbove()) {
            String[] permissions = permissionContainer.getPermissions();
            if (permissions != null && permissions.length != 0) {
                for (String permission : permissions) {
                    if (checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
        }
        return hasPermission;
    }

    /**
     * Below the runtime-permission level every permission is reported as granted without asking
     * the system.
     */
    @SuppressLint("NewApi")
    public static boolean hasSelfPermission(Context context, String permission) {
        if (isMNCAndAbove()) {
            return checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * The runtime permission the app needs to run: reading the phone's state (the onboarding
     * screens ask for it).
     */
    public static boolean hasRuntimePermissions(Context context) {
        return hasSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Works like the PermissionsChecker overload, but null entries are ignored and a null array
     * counts as granted.
     */
    public static boolean hasSelfPermission(Context context, String[] permissions) {
        boolean hasPermission = true;
        if (isMNCAndAbove() && permissions != null) {
            for (String permission : permissions) {
                if (permission != null && checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return hasPermission;
    }

    /**
     * Returns false at the first false entry. An empty array gives true, and a null array throws
     * when iterated.
     */
    public static boolean isAllTrue(boolean[] grantResults) {
        boolean allTrue = false;
        for(boolean result : grantResults) {
            if(!result) {
                return allTrue;
            }
        }
        allTrue = true;
        return allTrue;
    }

    /**
     * Below API M the answer is true. Otherwise PowerManager.isIgnoringBatteryOptimizations is
     * invoked reflectively, and a non-Boolean result or any exception counts as not ignored.
     */
    public static boolean isBatteryOptimizaIgnored(Context context) {
        boolean isIgnored = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            final String packageName = context.getPackageName();
            try {
                Method m = PowerManager.class.getMethod("isIgnoringBatteryOptimizations", String.class);
                Object result = m.invoke(powerManager, packageName);
                if(result instanceof Boolean) {
                    isIgnored = (Boolean) result;
                } else {
                    isIgnored = false;
                }
            } catch (Exception e) {
                Logger.debug(TAG, "update visibility...", e);
                isIgnored = false;
            }
        }
        return isIgnored;
    }
    /**
     * Determine whether the current version os Android is MNC and higher
     *
     * @return true if current version is greater than LOLLIPOP_MR1
     */
    public static boolean isMNCAndAbove() {
        // The codename check lets a preview build whose SDK_INT still equals LOLLIPOP_MR1 count as
        // M; any later SDK level passes on the number alone.
        return "MNC".equals(Build.VERSION.CODENAME) || android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Maps permissions given by getRequestedPermissions method to
     * groups to be considered for analytics.
     *
     * @param permissions
     * @param grantResults (may be null to just use the permissions)
     * @return
     */
    public static Map<String, Boolean> mapToGroupPermissions(String[] permissions, boolean[] grantResults) {
        // Later permissions in the same group overwrite earlier ones, so a group takes the value
        // of its last member in array order. Example: [READ_SMS, SEND_SMS] with [true, false]
        // yields SMS=false. grantResults is indexed by position in permissions, so it must be at
        // least as long. Without results, each group maps to false.
        Map<String, Boolean> groupPermissions = new HashMap<String, Boolean>();

        for (int i = 0; i < permissions.length; i++) {
            String indivPerm = permissions[i];
            String groupPerm = sPermissionMap.get(indivPerm);
            // The isLoggable guard keeps the string concatenation out of the loop when debug
            // logging is off.
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "permission indivPerm: " + indivPerm + ", groupPerm: " + groupPerm);
            }
            if (groupPerm != null) {
                if (grantResults != null) {
                    groupPermissions.put(groupPerm, grantResults[i]);
                } else {
                    groupPermissions.put(groupPerm, false);
                }
            }
        }
        return groupPermissions;
    }

    /**
     * Test whether any enabled feature still needs permission to draw over apps
     *
     * @param featureUris features ids
     *
     * @return true if least one feature requires draw apps permissions
     */
    public static boolean needDrawApps(Context context, String[] featureUris) {
        // Stops at the first feature that is registered, enabled and still lacks overlay
        // permission. Unregistered URIs are skipped before any FeaturesUri is built. A null array
        // throws.
        boolean result = false;
        for (String featureId : featureUris) {
            FeaturePermissionsConfig fc = getFeatureConfig(featureId);
            if (fc != null) {
                FeaturesUri featuresUri = new FeaturesUri(context, featureId);
                if(featuresUri.isEnable()) {
                    if (fc.needDrawApps(context)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }


    /**
     * Test whether any enabled feature still needs permission to change system settings
     *
     * @param featureUris features ids
     *
     * @return true if least one feature requires system settings permissions
     */
    public static boolean needSystemSettings(Context context, String[] featureUris) {
        // Follows the same order as needDrawApps: registered, then enabled, then a live
        // write-settings check, stopping at the first feature that still needs the permission.
        boolean result = false;
        for (String featureId : featureUris) {
            FeaturePermissionsConfig fc = getFeatureConfig(featureId);
            if (fc != null) {
                FeaturesUri featuresUri= new FeaturesUri(context, featureId);
                if(featuresUri.isEnable()) {
                    if (fc.needSettings(context)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Posted to AsyncExecutor rather than run inline. setChanged must come first, because
     * Observable.notifyObservers does nothing unless the changed flag is set, and notifying clears
     * the flag again.
     */
    public static void notifyChange() {
        AsyncExecutor.post(new Runnable() {
             public void run() {
                mObservable.setChanged();
	            mObservable.notifyObservers();
             }
        });
    }

    /**
     * Issuing event report for permissions
     *
     * @param context
     * @param trigger
     * @param permissions
     * @param grantResults (may be null if we just have requested for permission)
     */
    public static void sendEventReport(Context context, String trigger, String[] permissions, boolean[] grantResults) {
        // Nothing is sent below the runtime-permission level, for a null permission array, for an
        // empty trigger, or when the report manager is unavailable.
        if (isMNCAndAbove() && permissions != null && !TextUtils.isEmpty(trigger)) {
            ReportManager reportMgr = new ReportManagerDelegate(context.getApplicationContext());
            if (!reportMgr.isAvailable()) {
                return;
            }
            // One event is sent per permission group, so asking for READ_SMS and SEND_SMS together
            // gives a single SMS event. Permissions outside sPermissionMap produce none.
            Map<String, Boolean> groupPermissions = mapToGroupPermissions(permissions, grantResults);
            for (String groupPerm : groupPermissions.keySet()) {
                Report reportBuilder = ReportBuilder.build("event");
                String reportEvent = null;
                String reportAction = null;
                String reportLabel = sGroupMapping.get(groupPerm);
                String userInitiated = "";
                // With results, the group's value chooses granted or denied and is also sent as
                // the desired field, with userInitiated set to true. Without results the event is
                // a request, userInitiated stays empty and no desired field is written.
                if (grantResults != null) {
                    boolean desired = false;
                    if (groupPermissions.get(groupPerm)) {
                        reportEvent = "permission_granted";
                        reportAction = "Permission - Granted";
                        desired = true;
                    } else {
                        reportEvent = "permission_denied";
                        reportAction = "Permission - Denied";
                        desired = false;
                    }
                    userInitiated = "true";
                    reportBuilder.putField("desired", String.valueOf(desired));
                } else {
                    reportEvent = "permission_requested";
                    reportAction = "Permission - Requested";
                }
                reportBuilder.putField("event", reportEvent);
                reportBuilder.putField("feature", "General");
                reportBuilder.putField("trigger", trigger);
                reportBuilder.putField("category", "Application");
                reportBuilder.putField("action", reportAction);
                reportBuilder.putField("label", reportLabel);
                reportBuilder.putField("interactive", String.valueOf(true));
                reportBuilder.putField("userInitiated", userInitiated);
                reportMgr.report(reportBuilder);

                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "permission trigger: " + trigger + ", event: " + reportEvent + ", label: " + reportLabel);
                }
            }
        }
    }

    /**
     * Issuing screen report for permissions
     *
     * @param context
     * @param trigger
     */
    public static void sendScreenReport(Context context, String trigger) {
        // Sends one screen report per call. The two lifecycle triggers use the generic tutorial
        // screen with an empty userInitiated, and every other trigger uses the feature screen with
        // userInitiated set to true.
        if (isMNCAndAbove() && !TextUtils.isEmpty(trigger)) {
            ReportManager reportMgr = new ReportManagerDelegate(context.getApplicationContext());

            if (!reportMgr.isAvailable()) {
                return;
            }
            Report reportBuilder = ReportBuilder.build("screen");
            String reportScreen = "Permission - Tutorial - Feature";
            String userInitiated = "true";
            if (TRIGGER_LIFECYCLE_FTUE.equals(trigger) || TRIGGER_LIFECYCLE_FORCE.equals(trigger)) {
                reportScreen = "Permission - Tutorial - Generic";
                userInitiated = "";
            }
            reportBuilder.putField("screen", reportScreen);
            reportBuilder.putField("feature", "General");
            reportBuilder.putField("trigger", trigger);
            reportBuilder.putField("userInitiated", userInitiated);
            reportMgr.report(reportBuilder);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "permission trigger: " + trigger + ", screen: " + reportScreen);
            }
        }
    }

    /**
     * Registers or replaces a feature's permission needs. The debug log passes a new Exception
     * only so the caller's stack trace is recorded; nothing is thrown.
     */
    public static void updatePermissionFeatureConfig(
            String fetureUri,
            boolean needSystemSettings,
            boolean needDrawApps,
            String[] permissions) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "featureUri = " + fetureUri, new Exception());
            Logger.debug(TAG, "drawapps = " + needDrawApps);
        }
        sFeaturePermissionMap.put(fetureUri, new FeaturePermissionsConfig(fetureUri, needSystemSettings, needDrawApps, permissions));
    }

    /**
     * Verify if grantResult is granted
     *
     * @param grantResults
     * @return true if all permission granted otherwise to false
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // Applies the isAllTrue rule to int codes: any value other than PERMISSION_GRANTED gives
        // false, and an empty array gives true.
        boolean verify = false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return verify;
            }
        }
        verify = true;
        return verify;
    }

    /**
     * Holds one feature's fixed needs. The need methods combine a stored flag with a live check,
     * so a feature flagged for overlays stops reporting the need once overlay drawing is allowed.
     */
    public static class FeaturePermissionsConfig {

        private String featureUri;

        private String[] permissions;

        private boolean systemSettings;

        private boolean drawApps;

        /**
         * The varargs array is stored as given. A null array makes getUngranted return an empty
         * array, because getUngrantedPermissions treats null as empty.
         */
        public FeaturePermissionsConfig(String featureUri, boolean needSystemSettings, boolean needDrawApps, String... permission) {
            this.featureUri = featureUri;
            this.permissions = permission;
            this.systemSettings = needSystemSettings;
            this.drawApps = needDrawApps;
        }

        public String getFeatureUri() {
            return featureUri;
        }

        /**
         * Recomputed on each call, so it reflects grants made since the config was registered.
         */
        public String[] getUngranted(Context context) {
            return getUngrantedPermissions(context, permissions);
        }

        public boolean needDrawApps(Context context) {
            return (drawApps && !canDrawOverlays(context));
        }

        public boolean needSettings(Context context) {
            return (systemSettings && !canWriteSystemSettings(context));
        }
    }

    /**
     * java.util.Observable.setChanged is protected. This override declares it in this package so
     * notifyChange can call it.
     */
    private static class ObserverableImpl extends Observable {
        @Override
        protected void setChanged() {
            super.setChanged();
        }
    }

    /**
     * Platform permission-group names. They appear as values in sPermissionMap and as keys in
     * sGroupMapping.
     */
    public static class PermissionGroup {
        public static final String GROUP_CALENDAR = "android.permission-group.CALENDAR";
        public static final String GROUP_CAMERA = "android.permission-group.CAMERA";
        public static final String GROUP_CONTACTS = "android.permission-group.CONTACTS";
        public static final String GROUP_LOCATION = "android.permission-group.LOCATION";
        public static final String GROUP_MICROPHONE = "android.permission-group.MICROPHONE";
        public static final String GROUP_PHONE = "android.permission-group.PHONE";
        public static final String GROUP_SENSORS = "android.permission-group.SENSORS";
        public static final String GROUP_SMS = "android.permission-group.SMS";
        public static final String GROUP_STORAGE = "android.permission-group.STORAGE";
    }
}
