/*
 * Turns the call and SMS firewall features on or off according to the license, and clears the
 * firewall's user data on request. On initialize, and only on devices with telephony, it registers
 * for permission and license changes and applies the current license at once. Every later change
 * runs the same check, which switches each FirewallFrame service feature through setEnabled and,
 * when licensed, keeps a FirewallFrame reference in mFrame. clearUserData relies on that reference
 * and does nothing until a licensed check has stored one.
 */
package com.zenrivio.csf;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.component.Component;
import com.zenrivio.csf.frame.AbsFirewallKeywordList;
import com.zenrivio.csf.frame.FirewallBWList;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.csf.frame.FirewallLog;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.reminder.reject.RejectCallDB;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.utils.feature.FeatureManager;
import com.zenrivio.utils.ref.Reference;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CSFComponent implements Component, LicenseObserver {
    private final static String TAG = "CSFComponent";

    private Reference<FirewallFrame> mFrame = null;
    private final Context mContext;
    /**
     * Forwards permission changes to onLicenseChanged so features are re-evaluated.
     */
    private PermissionOberver mPermissionOberver = new PermissionOberver();

    public CSFComponent(Context context, AttributeSet attributeSet) {
        mContext = context.getApplicationContext();
    }

    private class PermissionOberver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            onLicenseChanged();
        }
    }

    @Override
    public void initialize() {
        final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        final PackageManager packageManager = mContext.getPackageManager();

        // A device counts as a phone if it reports a phone type or the telephony system feature;
        // otherwise no observers are registered and features stay as they were.
        if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
                || (null != packageManager && packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY))) {

            PermissionUtil.addObserver(mPermissionOberver);
            LicenseManagerDelegate delegate = new LicenseManagerDelegate(mContext);
            delegate.registerLicenseObserver(this);
            // Called directly so the current license state is applied without waiting for a change
            // notification.
            onLicenseChanged();
        }
    }


    @Override
    public void onLicenseChanged() {
        final LicenseManagerDelegate delegate = new LicenseManagerDelegate(mContext);
        if (delegate.isFeatureEnabled(mContext.getString(R.string.feature_csf))) {
            mFrame = FirewallFrame.getInstance(mContext);
            setEnabled(true);
        } else {
            setEnabled(false);
        }
    }

    @TargetApi(16)
    public static String[] getPermissions(Context context) {
        // Returns null for a null context. Otherwise it returns READ_CONTACTS always, plus
        // READ_CALL_LOG and READ_SMS when the device has SMS and call logs, giving one or three
        // entries.
        if (context == null) {
            return null;
        }
        List<String> permissions = new ArrayList<String>();
        permissions.add("android.permission.READ_CONTACTS");
        if (CommonPhoneUtils.hasSmsAndCallLogs(context.getApplicationContext())) {
            permissions.add("android.permission.READ_CALL_LOG");
            permissions.add("android.permission.READ_SMS");
        }

        String[] arrayPermissions = new String[permissions.size()];
        for (int idx = 0; idx < arrayPermissions.length; ++idx) {
            arrayPermissions[idx] = permissions.get(idx);
        }

        return arrayPermissions;
    }

    @Override
    public void clearUserData() {
        // Each list is cleared in its own try, so a failure, including a missing service giving a
        // null, only skips that one list.
        if (null != mFrame) {
            try {
                FirewallBWList blackList = (FirewallBWList) mFrame.get().getService(FirewallFrame.Service.BlackList);
                blackList.clear();
            } catch (Exception e) {
                Logger.debug(TAG, "Clear BlackList", e);
            }

            try {
                FirewallBWList whiteList = (FirewallBWList) mFrame.get().getService(FirewallFrame.Service.WhiteList);
                whiteList.clear();
            } catch (Exception e) {
                Logger.debug(TAG, "Clear WhiteList", e);
            }

            try {
                AbsFirewallKeywordList keywordList = (AbsFirewallKeywordList) mFrame.get().getService(FirewallFrame.Service.KeywordList);
                keywordList.clear();
            } catch (Exception e) {
                Logger.debug(TAG, "Clear KeywordList", e);
            }

            try {
                FirewallLog fw = (FirewallLog) mFrame.get().getService(FirewallFrame.Service.CallLog);
                fw.clear();
            } catch (Exception e) {
                Logger.debug(TAG, "Clear CallLog", e);
            }

            // The reject-call database reset sits outside any try, so an exception from it reaches
            // the caller.
            RejectCallDB.getInstance(mContext).resetDB();
        }

    }

    @Override
    public void finalize() throws Throwable {
        if (null != mFrame) {
            mFrame.release();
        }
        super.finalize();
    }

    public void setEnabled(boolean enabled) {
        // SMS and MMS filtering can be enabled only below KitKat. For example, enabled true on API
        // 19 gives enableMsg false, so the two SMS/MMS filter features are switched off while
        // every other service is switched on.
        boolean enableMsg = enabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;

        final FeatureManager feature = FeatureManager.getInstance();
        // Each service's feature is keyed by its URI.
        for (FirewallFrame.Service service : FirewallFrame.Service.values()) {
            if (service == FirewallFrame.Service.InSmsFilter
                    || service == FirewallFrame.Service.InMMSFilter) {

                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "set mms feature ...enableMsg = " + enableMsg);
                }
                feature.setFeatureEnable(service.getUri(), enabled && enableMsg);
            } else {
                feature.setFeatureEnable(service.getUri(), enabled);
            }
        }
    }

}
