/*
 * Reads and toggles cellular data through methods invoked by reflection. Below API 21 these are
 * ConnectivityManager's getMobileDataEnabled and setMobileDataEnabled, and from API 21 on they are
 * TelephonyManager's getDataEnabled and setDataEnabled. The state is 1 or 0, or TYPE_INVALID when
 * the reflective read fails. Data counts as in use while the mobile network is connected or
 * connecting. isSupported returns true only below API 21, and only with telephony, a ready SIM and
 * mobile NetworkInfo present; BaseNetwork checks it before reads, writes and monitoring.
 */
package com.zenrivio.batteryadvisor.newdevice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.reflect.Reflection;

import java.lang.reflect.InvocationTargetException;

public class MobileData extends BaseNetwork {

    private static final String TAG = "MobileData";

    public MobileData(Context context, String name) {
        super(context, name);
    }

    private boolean isDeviceEnabled() throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {

        boolean isEnable = false;
        // LOLLIPOP is API 21, the same threshold as the numeric checks in isSupported and
        // setEnable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            Object obj = Reflection.invokeMethod(mConnectivityManager, "getMobileDataEnabled",
                    null, null);
            // A null result throws on unboxing here, and getNetworkState turns any exception into
            // TYPE_INVALID.
            isEnable = (Boolean) obj;
        } else {

            TelephonyManager mTelephonyManager = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);

            Object obj = Reflection.invokeMethod(mTelephonyManager, "getDataEnabled", null, null);
            isEnable = (Boolean) obj;
        }
        return isEnable;

    }

    @Override
    protected String getAction() {

        // Broadcast action the BaseNetwork monitor registers for.
        return "android.intent.action.ANY_DATA_STATE";
    }

    @Override
    protected int getNetworkState() {

        int state;
        try {

            state = isDeviceEnabled() ? 1 : 0;
        } catch (Exception e) {

            // Any failure maps to TYPE_INVALID, which BaseNetwork.optimize reports as null.
            state = TYPE_INVALID;
        }
        return state;
    }

    @Override
    protected boolean isInUsing() {

        ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (null != mConnectivityManager) {
            NetworkInfo networkInfo = mConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (null != networkInfo) {
                // Connecting counts as in use too, so a plain off request is skipped while a data
                // link is coming up.
                boolean connected = networkInfo.isConnectedOrConnecting();
                return connected;
            }
        }

        return false;
    }

    @Override
    public boolean isSupported() {

        if (Build.VERSION.SDK_INT < 21) {

            PackageManager mPackageManager = mContext.getPackageManager();

            boolean isGPRSSupported = false;
            try {
                TelephonyManager mTelephonyManager = (TelephonyManager) mContext
                        .getSystemService(Context.TELEPHONY_SERVICE);

                // SIM readiness is the only value computed inside the try; any exception leaves it
                // false.
                isGPRSSupported = TelephonyManager.SIM_STATE_READY == (mTelephonyManager
                        .getSimState());
            } catch (Exception e) {
                Logger.d(TAG, "", e);
            }

            Logger.d(TAG, "----badebug----isGPRSSupported=" + isGPRSSupported);

            ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = null != mConnectivityManager ? mConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null;

            // All three must hold: the telephony feature, a ready SIM and a mobile NetworkInfo.
            return mPackageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                    && isGPRSSupported && null != networkInfo;
        } else {
            return false;
        }

    }

    @Override
    protected void setEnable(boolean enable) {
        // Exceptions from the reflective call are swallowed, so setState still returns the prior
        // state whether or not the switch took effect.
        try {
            if (Build.VERSION.SDK_INT < 21) {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                Reflection.invokeMethod(mConnectivityManager, "setMobileDataEnabled",
                        new Object[] {
                            enable
                        }, new Class[] {
                            boolean.class
                        });
            } else {
                TelephonyManager mTelephonyManager = (TelephonyManager) mContext
                        .getSystemService(Context.TELEPHONY_SERVICE);

                Reflection.invokeMethod(mTelephonyManager, "setDataEnabled", new Object[] {
                    enable
                }, new Class[] {
                    boolean.class
                });
            }
        } catch (Exception e) {
        }
    }
}
