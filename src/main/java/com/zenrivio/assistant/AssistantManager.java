/*
 * A singleton that decides whether the assistant's status monitoring is enabled and whether its
 * floating window is shown, and applies each change once. The first getInstance call builds it and
 * subscribes it to three sources: assistant.cfg storage changes, the status manager's observable,
 * and the default shared preferences. Each source leads to updateEnableState, updateVisibility or
 * both. These combine the feature flags, the user switch, the removed flag, the current status,
 * initial scan progress and the device-lost flag. setEnable and setVisibility compare against a
 * cached flag under their own lock, so start, stop, enable and disable run only on a real
 * transition.
 */
package com.zenrivio.assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.intel.android.storage.StorageItem;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.assistant.monitor.CheckUpManager;
import com.zenrivio.assistant.storage.AssistantSettings;
import com.zenrivio.assistant.ui.FloatingWindowManager;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.floatingwindow.StatusMonitorManager;
import com.zenrivio.license.FeaturesUri;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.VsmInitScan;
import com.zenrivio.wsstorage.StateManager;

import java.util.Observable;
import java.util.Observer;

public class AssistantManager implements SharedPreferences.OnSharedPreferenceChangeListener, Storage.Listener, Observer {
    /**
     * volatile is needed by the double-checked locking in getInstance, so that other threads see a
     * fully constructed instance.
     */
    private static volatile AssistantManager sInstance = null;
    private Context mContext;
    /**
     * Both flags start false, so a first update with true runs enable or startUI, while a first
     * update with false does nothing.
     */
    private boolean mEnabled = false;
    /**
     * Enable and visibility have separate locks, so a change to one never waits on the other.
     */
    private Object OBJ_ENABLE_SYN = new Object();
    private boolean mVisible = false;
    private Object OBJ_VISIBLE_SYN = new Object();
    private static final String TAG = "AssistantManager";
    public static final String KEY_ENABLE_FLOATING_WIN = "assistant_pref_enable_float_window_key";

    private static final String WIDGET_FEATURE_URI = "vsm|aa|sc|mc|bo";

    /**
     * Runs only through getInstance, so each listener is registered once per process.
     */
    private AssistantManager(Context context) {
        this.mContext = context.getApplicationContext();

        StorageManager storageFactory = new StorageManager(mContext);
        StorageItem assistantStorage = storageFactory.getStorage("assistant.cfg");
        if (assistantStorage instanceof Storage) {
            Storage storage = (Storage) assistantStorage;
            storage.registerOnStorageChangeListener(this);
        }
        StatusManager.getInstance(context).addObserver(this);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.mContext);
        settings.registerOnSharedPreferenceChangeListener(this);
    }

    private void setEnable(boolean enabled) {
        synchronized (OBJ_ENABLE_SYN) {
            // The flag is set only after enable or disable returns; if either throws, mEnabled
            // keeps its old value and the next update tries again.
            if (mEnabled != enabled) {
                if (enabled)
                    enable();
                else
                    disable();

                mEnabled = enabled;
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "enabled = " + enabled);
                }
            }
        }
    }

    private void enable() {
        enableStatusMonitor();
    }

    /**
     * disableStatusMonitor runs before StatusMonitorManager.free because it reaches the manager
     * through getInstance.
     */
    private void disable() {
        disableStatusMonitor();
        StatusMonitorManager.free();
        ProcessKiller.free();
        CheckUpManager.free();
    }

    private void enableStatusMonitor() {
        // The same monitor id is removed in disableStatusMonitor, so the two values must stay
        // equal.
        StatusMonitorManager.getInstance(mContext).addMonitor(127);
        StatusMonitorManager.getInstance(mContext).enable();
    }

    private void disableStatusMonitor() {
        // Disables the monitor before removing it, the reverse of the enable order.
        StatusMonitorManager.getInstance(mContext).disable();
        StatusMonitorManager.getInstance(mContext).removeMonitor(127);
    }

    private void setVisibility(boolean visible) {
        synchronized (OBJ_VISIBLE_SYN) {
            if (mVisible != visible) {
                if (visible)
                    startUI();
                else
                    stopUI();
                mVisible = visible;
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "isVisible = " + visible);
                }
            }
        }
    }

    private void startUI() {
        FloatingWindowManager.getInstance(mContext).start();
    }

    private void stopUI() {
        FloatingWindowManager.getInstance(mContext).stop();
    }

    public static AssistantManager getInstance(Context context) {
        // Double-checked locking: the unlocked read skips the lock once the instance exists, and
        // the second check stops two racing threads from each building one. Only the first
        // caller's context is ever used.
        if (sInstance == null) {
            synchronized (AssistantManager.class) {
                if (sInstance == null) {
                    sInstance = new AssistantManager(context);
                }
            }
        }
        return sInstance;
    }

    public boolean isEnabled() {
        synchronized (OBJ_ENABLE_SYN) {
            return mEnabled;
        }
    }

    /**
     * True only when the widget feature URI reports enabled and enable_assistant is set;
     * enable_assistant defaults to true when absent.
     */
    public boolean isFeatureEnabled() {
        FeaturesUri featuresUriWidget = new FeaturesUri(mContext, WIDGET_FEATURE_URI);
        boolean assistantEnabled = AssistantSettings.getBoolean(mContext, "enable_assistant", true);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            StringBuilder sb = new StringBuilder();
            sb.append("\n").append(" featuresUriWidget.isEnable() = ").append(featuresUriWidget.isEnable());
            sb.append("\n").append(" assistantEnabled = ").append(assistantEnabled);
            Logger.debug(TAG, sb.toString());
        }
        return featuresUriWidget.isEnable() && assistantEnabled;
    }

    public boolean isFeaturePremium() {
        FeaturesUri featuresUriWidget = new FeaturesUri(mContext, WIDGET_FEATURE_URI);
        return featuresUriWidget.isPremium();
    }

    /**
     * Uses the same combination as isFeatureEnabled, but with the feature's visible flag in place
     * of its enable flag.
     */
    public boolean isFeatureVisible() {
        FeaturesUri featuresUriWidget = new FeaturesUri(mContext, WIDGET_FEATURE_URI);
        boolean assistantEnabled = AssistantSettings.getBoolean(mContext, "enable_assistant", true);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            StringBuilder sb = new StringBuilder();
            sb.append("\n").append(" featuresUriWidget = ").append(featuresUriWidget.isVisible());
            sb.append("\n").append(" assistantEnabled = ").append(assistantEnabled);
            Logger.debug(TAG, sb.toString());
        }
        return featuresUriWidget.isVisible() && assistantEnabled;
    }

    // after VSM and AP initial scan, float window should show
    public boolean isInitScanFinished() {
        boolean isAAInitScanFinished = false;
        boolean isVSMInitScanFinished = false;

        FeaturesUri aaFeatureUri = new FeaturesUri(mContext, mContext.getString(R.string.feature_aa));
        FeaturesUri vsmFeatureUri = new FeaturesUri(mContext, mContext.getString(R.string.feature_vsm));
        int vsmScanState = VsmInitScan.getInstance(mContext).getVsmInitScanStatus();
        int aaScanState = AppPrivacyManager.getInstance(mContext).getInitScanState();

        // A scan counts as finished when its feature is disabled or its state equals the given
        // value (2 for AA, 3 for VSM). For example, AA enabled with state 1 gives false and blocks
        // visibility, while AA disabled gives true whatever its state.
        isAAInitScanFinished = !(aaFeatureUri.isEnable() && 2 != aaScanState);
        isVSMInitScanFinished = !(vsmFeatureUri.isEnable() && 3 != vsmScanState);

        return isAAInitScanFinished && isVSMInitScanFinished;
    }

    /************************* float window features start ************************ */
    public static void setUserSettingsEnabled(Context context, boolean enabled) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, and when the value changes it fires this class's own
        // preference listener, which recomputes enable and visibility.
        settings.edit().putBoolean(KEY_ENABLE_FLOATING_WIN, enabled).commit();
    }

    private boolean isTurnedOnbyUser() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to true, so the switch counts as on until false has been written.
        boolean settingsEnabled = settings.getBoolean(KEY_ENABLE_FLOATING_WIN, true);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "settingsEnabled = " + settingsEnabled);
        }
        return settingsEnabled;
    }

    private boolean isStatusNeedShow() {
        StatusManager.Status status = StatusManager.getInstance(mContext).getStatus();
        // Info and Unknown hide the window; any other status lets it show.
        boolean shouldShow = (StatusManager.Status.Info != status && StatusManager.Status.Unknown != status);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "status = " + status);
            Logger.debug(TAG, "shouldShow = " + shouldShow);
        }
        return shouldShow;
    }

    private boolean isRemovedByUser() {
        boolean removed = AssistantSettings.getBoolean(mContext, "float_window_removed", false);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "removed = " + removed);
        }
        return removed;
    }

    /************************* float window features end ************************ */
    public void updateEnableState() {
        // The enable state ignores removal, status, scan and device-lost checks, which affect only
        // visibility, so monitoring can stay on while the window is hidden.
        boolean shouldEnable = isFeatureEnabled() && isTurnedOnbyUser();
        setEnable(shouldEnable);
    }

    public void updateVisibility() {
        // All six conditions must hold, and && stops at the first false one, so later checks such
        // as the scan lookups are skipped once an earlier check fails.
        boolean shouldBeVisiable =
                isFeatureEnabled()
                        && isTurnedOnbyUser()
                        && !isRemovedByUser()
                        && isStatusNeedShow()
                        && isInitScanFinished()
                        && !StateManager.getInstance(mContext).shouldHideAsDeviceLost();

        setVisibility(shouldBeVisiable);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Every preference change posts a task to the executor, but only KEY_ENABLE_FLOATING_WIN
        // leads to any work.
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (KEY_ENABLE_FLOATING_WIN.equals(key)) {
                    // A removed key reads as false here. Turning the switch on clears the removed
                    // flag so the window can show again; turning it off sends a widget-disabled
                    // report when reporting is available.
                    boolean floatWindowTurnedOnByUser = sharedPreferences.getBoolean(key, false);
                    if (floatWindowTurnedOnByUser) {
                        AssistantSettings.setBoolean(mContext, "float_window_removed", false);
                    } else {
                        ReportManager reportManager = new ReportManagerDelegate(mContext);
                        if (reportManager.isAvailable()) {
                            Report report = ReportBuilder.build("event");
                            report.putField("event", "settings_widget_disabled");
                            report.putField("category", "Settings");
                            report.putField("action", "Widget Disabled");
                            report.putField("feature", "General");
                            report.putField("screen", "Settings - Widget");
                            report.putField("interactive", String.valueOf(true));
                            report.putField("desired", String.valueOf(false));
                            report.putField("userInitiated", String.valueOf(true));
                            reportManager.report(report);
                        }
                    }
                    // Enable is recomputed before visibility, the same order as
                    // AssistantComponent.updateComponent.
                    updateEnableState();
                    updateVisibility();

                }
            }
        });
    }

    @Override
    public void onStorageChanged(Storage storage, final String changeKey) {
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // enable_assistant feeds both isFeatureEnabled and the visibility checks, so both
                // states are recomputed.
                if ("enable_assistant".equals(changeKey)) {
                    updateEnableState();
                    updateVisibility();
                } else if ("float_window_removed".equals(changeKey)) {
                    // Mirrors the removed flag into the user switch: a removed value of true
                    // writes false. If that changes the stored value, onSharedPreferenceChanged
                    // fires and sends the widget-disabled report.
                    setUserSettingsEnabled(mContext, !isRemovedByUser());
                    updateVisibility();
                }
            }
        });
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        updateVisibility();
    }
}
