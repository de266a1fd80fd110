/*
 * Enables or disables the DialerProtection activity in the package manager according to the
 * license. initialize registers this object as a license observer on a new LicenseManagerDelegate,
 * then calls onLicenseChanged once, so the activity state is set at start-up and again on each
 * later license change. onLicenseChanged asks MSSComponentConfig whether dialer protection is
 * enabled and passes the answer to setDialerCapability. hasTelephony is a separate static check
 * that needs no instance.
 */
package com.zenrivio.dialerprotection;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.debug.Tracer;
import com.zenrivio.component.Component;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.wsstorage.MSSComponentConfig;

/**
 * Component for dialer protection. It enables or disables the dialer
 * protection activity according to the license.
 */
public class DPComponent implements Component, LicenseObserver {

    private static final String TAG = "DPComponent";

    private final Context mContext;

    /**
     * Constructor
     * 
     * @param context
     *            Context object
     * @param attrs
     *            AttributeSet used to construct Component object
     */
    public DPComponent(final Context context, final AttributeSet attrs) {

        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "DPComponent");
        }

        // Keeps the application context rather than the caller's, so this component does not hold
        // on to the context that built it.
        mContext = context.getApplicationContext();

        return;
    }

    public void clearUserData() {
        return;
    }

    /**
     * Determine if the device has a telephony stack.
     * 
     * @param context
     *            A Context object.
     * @return TRUE if has telephony stack else FALSE.
     */
    public static boolean hasTelephony(final Context context) {

        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Either a phone type other than PHONE_TYPE_NONE or the declared telephony feature is
        // enough; the result is false only when both are missing.
        final boolean hasTelephonyService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        final boolean hasTelephonyFeature = context.getPackageManager().hasSystemFeature("android.hardware.telephony");
        return hasTelephonyService || hasTelephonyFeature;
    }

    /**
     * Initialize the component.
     */

    public void initialize() {

        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "initialize");
        }

        LicenseManagerDelegate lm = new LicenseManagerDelegate(mContext);
        lm.registerLicenseObserver(this);

        // Called right after registering so that the activity state matches the current license
        // without waiting for a change event.
        onLicenseChanged();

        return;
    }

    public void onLicenseChanged() {

        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "onLicenseChanged");
        }

        if (MSSComponentConfig.EDialerProtection.isEnabled(mContext)) {
            setDialerCapability(true);
        } else {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "License is invalid.");
            }

            setDialerCapability(false);
        }
    }

    private void setDialerCapability(final boolean add) {

        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "setDialerCapability: " + add);
        }

        final PackageManager pm = mContext.getPackageManager();
        // Whatever the variable name says, this names the DialerProtection activity of this app.
        final ComponentName antitheftActivity = new ComponentName(mContext, DialerProtection.class);
        if (true == add) {
            // DONT_KILL_APP keeps the app process running while the component state changes.
            pm.setComponentEnabledSetting(antitheftActivity,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } else {
            pm.setComponentEnabledSetting(antitheftActivity,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }

        // The state is read back only for the debug log and is not used otherwise.
        int state = pm.getComponentEnabledSetting(antitheftActivity);
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "dialerCapability: " + state);
        }

        return;
    }
}
