/*
 * Ties SA start-up and shutdown to licensing and to the user's setting. initialize makes sure the
 * shared Configuration exists and registers for accessibility status and license changes. It also
 * stores the current accessibility state and runs the license check once. Each license change
 * calls startUpIfEnabled, which records EULA acceptance and marks the component enabled or
 * disabled per the license feature. It starts SiteAdvisorApplicationContext when the user has SA
 * enabled, and tears it down on the other paths that have a config. The static config lookup,
 * start-up and teardown methods share the class lock, so they never overlap with each other.
 */
package com.zenrivio.android.mmssuite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;

import com.intel.android.log.Logger;
import com.zenrivio.android.configuration.Configuration;
import com.zenrivio.android.siteadvisor.service.SiteAdvisorApplicationContext;
import com.zenrivio.component.Component;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.monitor.MMSAccessibilityManager;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;

public class SAComponent implements
        Component,
        LicenseObserver,
        MMSAccessibilityService.AccessibilityServiceListener {
    private static final String TAG = "SAComponenet";
    public SAComponent(Context context, AttributeSet attrs) {
        // Only the application context is kept, so the component holds no activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public void initialize() {
        Configuration.Runtime config;
        // Lazily creates the shared Configuration; if it or its runtime section is still missing,
        // nothing is registered and only an error is logged.
        if (Configuration.getInstance() == null) {
            Configuration.initialize(mContext);
        }

        Configuration configuration = Configuration.getInstance();
        if (configuration != null && (config = configuration.runtime) != null) {
            MMSAccessibilityManager.getInstance(mContext)
                    .registerListener(this);
            // Seeds the stored accessibility flag with the current state; later updates arrive
            // through onAccessibilityServiceStatusChanged.
            SAStorageAgent.getSettings(mContext).transaction().putBoolean(
                    "accesibility_enabled",
                    MMSAccessibilityManager.getInstance(mContext).isAccessibilityEnabled())
                    .commit();
            new LicenseManagerDelegate(mContext).registerLicenseObserver(this);
            // Applies the current license at once instead of waiting for the first change
            // notification.
            onLicenseChanged();
        } else {
            Logger.error(TAG, "Invalid SA configuration, unable to initialize SA config object");
        }
    }

    /**
     * Initializes the shared Configuration if needed and returns its runtime section; a null
     * result, logged as an error, means either the Configuration or its runtime is absent.
     */
    static synchronized Configuration.Runtime getSARuntimeConfig(Context context) {
        Configuration.Runtime configuration = null;
        if (Configuration.getInstance() == null) {
            Configuration.initialize(context);
        }

        if (Configuration.getInstance() != null) {
            configuration = Configuration.getInstance().runtime;
            if (configuration == null) {
                Logger.error(TAG, "Invalid SA configuration, unable to initialize SA config object");
            }
        } else {
            Logger.error(TAG, "Invalid SA configuration, unable to initialize SA config object");
        }
        return configuration;
    }


    @Override
    public void clearUserData() {
        //Does not clear user data
    }

    @Override
    public void onLicenseChanged() {
        startUpIfEnabled(mContext);
    }

    static synchronized boolean startUpIfEnabled(Context context) {
        // With a config present, any path that skips the start attempt keeps this true and ends in
        // tearDown. These paths are an unlicensed feature, or a licensed feature that the user
        // disabled.
        boolean startWasTriedAndFailed = true;
        final Configuration.Runtime config = getSARuntimeConfig(context);

        if (config == null) {
            Logger.debug(TAG, "Unable to get SA runtime config during licensing change notification, " +
                    "licensing change not applied.");
        } else {
            // EULA acceptance is recorded whenever it is not yet set, before the license is
            // checked.
            if (!config.getIsEULAAccepted()) {
                config.setEulaAcceptance(true);
            }

            LicenseManagerDelegate licenseManagerDelegate =
                    new LicenseManagerDelegate(context);
            boolean enabledByLicense = licenseManagerDelegate
                    .isFeatureEnabled(context.getString(R.string.feature_sa));
            if (enabledByLicense) {
                Logger.debug(TAG, "MMS Licensing indicates SA be enabled as a component.");
                // The component flag follows the license on every call, whatever the user setting.
                config.setSAComponentEnabled();
                final boolean enabledByUser = config.getIsUserSAEnabled();

                if (enabledByUser) {
                    try {
                        Logger.debug(TAG, "User indicates SA be enabled, starting SA after MMS license" +
                                " check");
                        SiteAdvisorApplicationContext.Initialize(context);
                        startWasTriedAndFailed = false;
                    } catch (Throwable ex) {
                        Logger.error(TAG, "Error while starting SA", ex);
                        startWasTriedAndFailed = false;
                    }
                } else {
                    Logger.debug(TAG, "User indicates SA be disabled, SA is licensed by MMS, but " +
                            "disabled by user.");
                }
            } else {
                Logger.debug(TAG, "MMS Lincensing indicates SA be disabled as a component.");
                config.setSAComponentDisabled();
            }

            if (startWasTriedAndFailed) {
                Logger.error(TAG, "Calling teardown for SA.");
                tearDown();
            }
        }

        // Reports whether SiteAdvisorApplicationContext is initialized now, not whether this call
        // started it. For example, with a null config, an earlier successful start still yields
        // true.
        return SiteAdvisorApplicationContext.isInitialized();
    }

    static synchronized void tearDown() {
        // Tears down only an initialized context; shutdown errors are logged and swallowed so
        // callers continue.
        if (SiteAdvisorApplicationContext.isInitialized()) {
            try {
                SiteAdvisorApplicationContext.tearDown();
            } catch (Throwable ex) {
                Logger.error(TAG, "Error while shutting down SA", ex);
            }
        }
    }

    public static String[] getRuntimePermissionForWIFI() {
        return new String[] {};
    }

    public static boolean needRuntimePermissionForWIFI(Context context) {
        String[] permissions = getRuntimePermissionForWIFI();

        // True when PermissionUtil.hasSelfPermission reports false for the list from
        // getRuntimePermissionForWIFI.
        return !PermissionUtil.hasSelfPermission(context, permissions);
    }

    @Override
    public void onAccessibilityEventReceived(AccessibilityEvent accessibilityEvent) {
    }

    @Override
    public void onAccessibilityServiceStatusChanged(boolean b) {
        // Mirrors each status change into the same "accesibility_enabled" key that initialize
        // seeds.
        SAStorageAgent.getSettings(mContext).transaction().putBoolean(
                "accesibility_enabled",b)
                .commit();
    }

    /**
     * Application context captured in the constructor and used for every storage, accessibility
     * manager and license call.
     */
    private final Context mContext;
}
