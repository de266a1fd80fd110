/*
 * Answers telephony queries for a single-SIM device by calling TelephonyManager directly, and
 * reports itself supported only below API level 21. Each no-slot getter looks up the telephony
 * service through the application context on every call and returns 0, null or false when the
 * service is unavailable. Each slot-taking getter treats slot 0 as the only SIM and delegates to
 * its no-slot twin, returning the same empty value for any other slot. The context field is
 * protected and shared with subclasses, which fall back to these methods.
 */
package com.zenrivio.capability.telephony.provider;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;

import com.zenrivio.capability.telephony.TelephonyCapability;
import com.zenrivio.utils.PermissionUtil;

/**
 * Single-SIM telephony capability for Android versions below 21.
 */
public class LegacyTelephonyCapabilityProvider implements TelephonyCapability {

    /**
     * Application context, taken in the constructor so the provider does not hold on to the
     * context it was inflated with; every getter looks up the telephony service through it.
     */
    protected final Context mContext;

    /**
     * The attribute set is unused; context must be non-null because getApplicationContext is
     * called on it.
     */
    public LegacyTelephonyCapabilityProvider(Context context, AttributeSet attrs) {
        mContext = context.getApplicationContext();
    }

    @Override
    public String getName() {
        return "mfe:TelephonyCapability";
    }

    @Override
    public boolean isSupported() {
        // True only on API levels 20 and below; the result does not depend on whether a SIM or a
        // telephony service is present.
        return Build.VERSION.SDK_INT < 21;
    }

    @Override
    public int getCallState() {
        // The manager is looked up fresh on each call and not cached; a null service yields 0
        // rather than an exception.
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        return tm != null ? tm.getCallState() : 0;
    }

    @Override
    public int getCallState(int slot) {
        // Slot 0 is the only SIM: slot 0 returns the device call state, while slot 1 or a negative
        // slot returns 0.
        return slot == 0 ? getCallState() : 0;
    }

    @Override
    public String getDefaultSmsSubscriberId() {
        // With one SIM, the default SMS subscriber is simply that SIM's subscriber id, including
        // its permission check.
        return getSubscriberId();
    }

    @Override
    public String getDeviceId() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        return tm != null ? tm.getDeviceId() : null;
    }

    @Override
    public String getDeviceId(int slot) {
        return slot == 0 ? getDeviceId() : null;
    }

    @Override
    public String getLine1Number() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        return tm != null ? tm.getLine1Number() : null;
    }

    @Override
    public String getLine1Number(int slot) {
        return slot == 0 ? getLine1Number() : null;
    }

    @Override
    public String getNetworkCountryIso() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        return tm != null ? tm.getNetworkCountryIso() : null;
    }

    @Override
    public String getNetworkCountryIso(int slot) {
        return slot == 0 ? getNetworkCountryIso() : null;
    }

    @Override
    public String getNetworkOperator() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        return tm != null ? tm.getNetworkOperator() : null;
    }

    @Override
    public String getNetworkOperator(int slot) {
        return slot == 0 ? getNetworkOperator() : null;
    }

    @Override
    public String getNetworkOperatorName() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        return tm != null ? tm.getNetworkOperatorName() : null;
    }

    @Override
    public String getNetworkOperatorName(int slot) {
        return slot == 0 ? getNetworkOperatorName() : null;
    }

    @Override
    public int getNetworkType() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        return tm != null ? tm.getNetworkType() : 0;
    }

    @Override
    public int getNetworkType(int slot) {
        return slot == 0 ? getNetworkType() : 0;
    }

    @Override
    public int getPhoneType() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        return tm != null ? tm.getPhoneType() : 0;
    }

    @Override
    public int getPhoneType(int slot) {
        return slot == 0 ? getPhoneType() : 0;
    }

    @Override
    public String getSimCountryIso() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        return tm != null ? tm.getSimCountryIso() : null;
    }

    @Override
    public int getSimCount() {
        // Always 1, whether or not a SIM is inserted or the telephony service exists.
        return 1;
    }

    @Override
    public String getSimCountryIso(int slot) {
        return slot == 0 ? getSimCountryIso() : null;
    }

    @Override
    public String getSimOperator() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        return tm != null ? tm.getSimOperator() : null;
    }

    @Override
    public String getSimOperator(int slot) {
        return slot == 0 ? getSimOperator() : null;
    }

    @Override
    public String getSimOperatorName() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        return tm != null ? tm.getSimOperatorName() : null;
    }

    @Override
    public String getSimOperatorName(int slot) {
        return slot == 0 ? getSimOperatorName() : null;
    }

    @Override
    public String getSimSerialNumber() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        return tm != null ? tm.getSimSerialNumber() : null;
    }

    @Override
    public String getSimSerialNumber(int slot) {
        return slot == 0 ? getSimSerialNumber() : null;
    }

    @Override
    public int getSimState() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        return tm != null ? tm.getSimState() : 0;
    }

    @Override
    public int getSimState(int slot) {
        return slot == 0 ? getSimState() : 0;
    }

    @Override
    public String getSubscriberId() {
        // Only this getter checks READ_PHONE_STATE first; without the permission it returns null
        // without touching TelephonyManager.
        if (PermissionUtil.hasSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

            return tm != null ? tm.getSubscriberId() : null;
        }

        return null;
    }

    @Override
    public String getSubscriberId(int slot) {
        // Slot 0 goes through the permission-checked getter above, so slot-based callers get null
        // both without the permission and for any other slot.
        return slot == 0 ? getSubscriberId() : null;
    }

    @Override
    public boolean isNetworkRoaming() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony service reports not roaming.
        return tm != null ? tm.isNetworkRoaming() : false;
    }

    @Override
    public boolean isNetworkRoaming(int slot) {
        return slot == 0 ? isNetworkRoaming() : false;
    }

}
