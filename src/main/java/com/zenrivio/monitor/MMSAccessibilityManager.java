package com.zenrivio.monitor;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils.SimpleStringSplitter;
import android.view.accessibility.AccessibilityEvent;

import com.intel.android.log.Logger;
import com.intel.android.util.SnapshotList;
import com.zenrivio.monitor.MMSAccessibilityService.AccessibilityServiceListener;

/**
 * Process-wide singleton that relays MMSAccessibilityService events to its own listeners. It also
 * checks or requests enabling this app's accessibility service.
 */
public final class MMSAccessibilityManager {
    private final static String TAG = MMSAccessibilityManager.class.getName();
    private final static int ANDROID_ICE_CREAM_SANDWICH = 14;

    private static volatile MMSAccessibilityManager sInstance = null;

    private final SnapshotList<AccessibilityServiceListener> mListeners = new SnapshotList<AccessibilityServiceListener>();
    private Context mContext;
    private SimpleStringSplitter mSplitter;
    private String mOwnService;

    private AccessibilityServiceListener mAccessibilityServiceListener;

    private MMSAccessibilityManager(Context context) {
        mContext = context.getApplicationContext();
        mSplitter = new SimpleStringSplitter(':');
        final StringBuilder sb = new StringBuilder();
        // The "package/class" form used in ENABLED_ACCESSIBILITY_SERVICES. isAccessibilityEnabled
        // matches entries against it.
        sb.append(mContext.getPackageName()).append("/")
                .append(MMSAccessibilityService.class.getName());
        mOwnService = sb.toString();

        mAccessibilityServiceListener = new AccessibilityServiceListener() {

            @Override
            public void onAccessibilityEventReceived(final AccessibilityEvent event) {
                notifyEventReceived(event);
            }

            @Override
            public void onAccessibilityServiceStatusChanged(final boolean enabled) {
                if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
                    Logger.d(TAG,
                            "onAccessibilityServiceStatusChanged: " + enabled);
                }
                notifyServiceStatusChanged(enabled);
            }

        };

        // Registered once per process. After stop() the singleton stays but never re-registers, so
        // its listeners get no further events.
        MMSAccessibilityService.registerListener(mAccessibilityServiceListener);
    }

    public static MMSAccessibilityManager getInstance(Context context) {

        // A null context gives null even when an instance already exists.
        if (context == null) {
            return null;
        }

        if (sInstance == null) {
            synchronized (MMSAccessibilityManager.class) {
                if (sInstance == null) {
                    sInstance = new MMSAccessibilityManager(context);
                }
            }
        }

        return sInstance;
    }

    private void notifyEventReceived(final AccessibilityEvent event) {

        if (mListeners.size() > 0) {
            for (final AccessibilityServiceListener listener : mListeners.getAll()) {
                listener.onAccessibilityEventReceived(event);
            }
        }
    }

    private void notifyServiceStatusChanged(final boolean enabled) {

        if (mListeners.size() > 0) {
            for (AccessibilityServiceListener listener : mListeners
                    .getAll()) {
                listener.onAccessibilityServiceStatusChanged(enabled);
            }
        }
    }

    /**
     * Returns false only when the secure settings were written successfully. It returns true when
     * the settings screen was opened instead, or when a system app already has the service
     * enabled. A non-null listener is registered in every case.
     */
    public boolean enableAccessibility(boolean programmatic, AccessibilityServiceListener listener) {

        if(listener != null){
            registerListener(listener);
        }
        // Only a system app tries to write Settings.Secure directly. Other apps always send the
        // user to the accessibility settings screen.
        if (!TopAppUtils.isSystemApp(mContext)) {
            /* Redirect to accessibility settings */
            final Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            // NEW_TASK is required because mContext is the application context, not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            mContext.startActivity(intent);
        } else if (!this.isAccessibilityEnabled()) {
            /* Write to secure settings in order to make accessibilty auto enabled */
            boolean ret = true;
            if (programmatic) {
                try {
                    Settings.Secure.putInt(mContext.getContentResolver(),
                            Settings.Secure.ACCESSIBILITY_ENABLED, 1);
                    final String enabledServices = Settings.Secure.getString(
                            mContext.getContentResolver(),
                            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                    // Adds this app's service to the list, keeping the other enabled services.
                    Settings.Secure.putString(mContext.getContentResolver(),
                            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                            (enabledServices == null || enabledServices.isEmpty()) ? mOwnService
                                    : enabledServices + ":" + mOwnService);
                    Settings.Secure.putInt(mContext.getContentResolver(),
                            Settings.Secure.ACCESSIBILITY_ENABLED, 1);
                    ret = false;
                    if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
                        Logger.d(
                                TAG,
                                "Enabled Accessibility Services: "
                                        + Settings.Secure.getString(
                                                mContext.getContentResolver(),
                                                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
                    }
                } catch (final Throwable t) {
                    // Any failure, including a missing permission, falls back to the settings
                    // screen and reports true.
                    ret = true;
                    if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
                        Logger.d(TAG, "Failed to enable accessibility programmatically", t);
                    }
                    /* Redirect to accessibility settings */
                    final Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    mContext.startActivity(intent);
                }
                return ret;
            }

            /* Redirect to accessibility settings */
            final Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            mContext.startActivity(intent);
            return ret;
        }
        return true;
    }

    public boolean isAccessibilityEnabled() {
        boolean ret = false;
        final int accessibilityEnabled = Settings.Secure.getInt(mContext.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        final String enabledServicesSetting = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
            Logger.d(
                    TAG,
                    "Accessibility state = " + accessibilityEnabled + ", Enabled Services = "
                            + enabledServicesSetting);
        }
        // Both the global switch must be 1 and the colon-separated list must contain this
        // component. The entry is compared ignoring case. A null list means nothing is enabled.
        if (accessibilityEnabled == 1 && enabledServicesSetting != null) {
            final SimpleStringSplitter splitter = mSplitter;
            splitter.setString(enabledServicesSetting);
            while (splitter.hasNext()) {
                final String componentNameString = splitter.next();
                if (componentNameString.equalsIgnoreCase(mOwnService)) {
                    ret = true;
                    if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
                        Logger.d(TAG, mOwnService + " is Enabled");
                    }
                    break;
                }
            }
        }

        return ret;
    }

    public boolean isSupported() {
        return Build.VERSION.SDK_INT >= ANDROID_ICE_CREAM_SANDWICH;
    }

    public void registerListener(final AccessibilityServiceListener listener) {

        // Duplicates are ignored, so each listener is notified once per event.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void stop() {
        MMSAccessibilityService.unregisterListener(mAccessibilityServiceListener);
        mAccessibilityServiceListener = null;
    }

    public void unregisterListener(final AccessibilityServiceListener listener) {

        mListeners.remove(listener);
    }
}
