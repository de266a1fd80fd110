/*
 * Extends the single-SIM provider with per-slot answers for multi-SIM devices, reaching
 * level-specific TelephonyManager and SubscriptionManager methods through reflection. Most slot
 * getters first convert the slot to a subscription id with getSubId, then call the
 * TelephonyManager method with an int parameter above API 21 or a long parameter at or below it,
 * matching the id type getSubId finds on each level. Any exception on that path, from a missing
 * class or method to a bad cast, falls back to the parent's single-SIM answer for the slot.
 * No-slot getters are inherited unchanged, and support is fixed at construction for API 19 and
 * above.
 */
package com.zenrivio.capability.telephony.provider;

import static com.zenrivio.utils.ReflectUtils.invokeDeclaredMethod;
import static com.zenrivio.utils.ReflectUtils.invokeMethod;

import android.content.Context;
import android.os.Build;
import android.telephony.SmsManager;
import android.util.AttributeSet;

import java.lang.reflect.InvocationTargetException;

public class TelephonyCapabilityProvider extends LegacyTelephonyCapabilityProvider {

    /**
     * Computed once in the constructor; on API 19 and 20 both this rule and the parent's rule
     * report supported.
     */
    private final boolean mIsSupported;

    public TelephonyCapabilityProvider(Context context, AttributeSet attrs) {
        super(context, attrs);

        mIsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Reads the first element of the array that SubscriptionManager.getSubId returns for the slot,
     * calling it statically by class name. Above API 21 the array is int[]; on 21 and below it is
     * long[] and the value is narrowed to int, which callers then pass to long signatures. An
     * empty array or any reflection failure throws out to the caller's catch.
     */
    private static final int getSubId(int slot) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            return ((int[]) invokeMethod("android.telephony.SubscriptionManager",
                    "getSubId", new Class[]{int.class}, new Object[]{slot}))[0];
        }

        return (int) ((long[]) invokeMethod("android.telephony.SubscriptionManager",
                "getSubId", new Class[]{int.class}, new Object[]{slot}))[0];
    }

    @Override
    public boolean isSupported() {
        return mIsSupported;
    }

    @Override
    public String getDefaultSmsSubscriberId() {
        try {
            // Null parameter types with no arguments select the no-arg declared method on
            // SmsManager; the boxed result is unboxed to int, so a null result throws and triggers
            // the fallback.
            int subId = (int) invokeDeclaredMethod(SmsManager.class, "getDefaultSmsSubscriptionId", null, new Object[0]);
            Object tm = mContext.getSystemService(Context.TELEPHONY_SERVICE);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                return (String) invokeMethod(tm, "getSubscriberId", new Class[]{int.class}, subId);
            }

            return (String) invokeMethod(tm, "getSubscriberId", new Class[]{long.class}, subId);
        } catch (Exception e) {
            // Falls back to the single-SIM subscriber id, which is null unless READ_PHONE_STATE is
            // granted.
            return getSubscriberId();
        }
    }

    @Override
    public int getCallState(int slot) {
        try {
            // If getSubId throws, no TelephonyManager call is made and the parent answers, which
            // gives a real value only for slot 0.
            int subId = getSubId(slot);
            Object tm = mContext.getSystemService(Context.TELEPHONY_SERVICE);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                return (int) invokeMethod(tm, "getCallState", new Class[]{int.class}, subId);
            }

            return (int) invokeMethod(tm, "getCallState", new Class[]{long.class}, subId);
        } catch (Exception e) {
            return super.getCallState(slot);
        }
    }

    @Override
    public String getDeviceId(int slot) {
        try {
            Object tm = mContext.getSystemService(Context.TELEPHONY_SERVICE);

            // Passes the slot index directly, with no subscription id lookup and no level check.
            return (String) invokeMethod(tm, "getDeviceId", new Class[]{int.class}, slot);
        } catch (Exception e) {
            return super.getDeviceId(slot);
        }
    }

    @Override
    public String getLine1Number(int slot) {
        try {
            String method;
            // The method name switches at API 21 inclusive, but the parameter type switches only
            // above 21: level 21 calls getLine1NumberForSubscriber(long), 22 and up call it with
            // int, and 20 or below call getLine1Number(long).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                method = "getLine1NumberForSubscriber";
            } else {
                method = "getLine1Number";
            }

            int subId = getSubId(slot);
            Object tm = mContext.getSystemService(Context.TELEPHONY_SERVICE);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                return (String) invokeMethod(tm, method, new Class[]{int.class}, subId);
            }

            return (String) invokeMethod(tm, method, new Class[]{long.class}, subId);
        } catch (Exception e) {
            return super.getLine1Number(slot);
        }
    }

    @Override
    public String getNetworkCountryIso(int slot) {
        try {
            int subId = getSubId(slot);
            Object tm = mContext.getSystemService(Context.TELEPHONY_SERVICE);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                // Both the name and the parameter type change with the level:
                // getNetworkCountryIsoForSubscription(int) above 21, getNetworkCountryIso(long)
                // otherwise.
                return (String) invokeMethod(tm, "getNetworkCountryIsoForSubscription", new Class[]{int.class}, subId);
            }

            return (String) invokeMethod(tm, "getNetworkCountryIso", new Class[]{long.class}, subId);
        } catch (Exception e) {
            return super.getNetworkCountryIso(slot);
        }
    }

    @Override
    public String getNetworkOperator(int slot) {
        try {
            // getSubId runs even on levels where only the slot is used below, so a failing id
            // lookup still sends this method to the fallback.
            int subId = getSubId(slot);
            Object tm = mContext.getSystemService(Context.TELEPHONY_SERVICE);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                // getNetworkOperatorForPhone is given the slot index, not the subscription id
                // from getSubId.
                return (String) invokeMethod(tm, "getNetworkOperatorForPhone", new Class[]{int.class}, slot);
            }

            return (String) invokeMethod(tm, "getNetworkOperator", new Class[]{long.class}, subId);
        } catch (Exception e) {
            return super.getNetworkOperator(slot);
        }
    }

    @Override
    public String getNetworkOperatorName(int slot) {
        try {
            int subId = getSubId(slot);
            Object tm = mContext.getSystemService(Context.TELEPHONY_SERVICE);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                return (String) invokeMethod(tm, "getNetworkOperatorName", new Class[]{int.class}, subId);
            }

            return (String) invokeMethod(tm, "getNetworkOperatorName", new Class[]{long.class}, subId);
        } catch (Exception e) {
            return super.getNetworkOperatorName(slot);
        }
    }

    @Override
    public int getNetworkType(int slot) {
        try {
            int subId = getSubId(slot);
            Object tm = mContext.getSystemService(Context.TELEPHONY_SERVICE);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                return (int) invokeMethod(tm, "getNetworkType", new Class[]{int.class}, subId);
            }

            return (int) invokeMethod(tm, "getNetworkType", new Class[]{long.class}, subId);
        } catch (Exception e) {
            return super.getNetworkType(slot);
        }
    }

    @Override
    public int getPhoneType(int slot) {
        // Ignores the slot and returns the device-wide phone type for every slot, whereas the
        // parent returns 0 for any slot other than 0.
        return getPhoneType();
    }

    @Override
    public String getSimCountryIso(int slot) {
        try {
            int subId = getSubId(slot);
            Object tm = mContext.getSystemService(Context.TELEPHONY_SERVICE);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                return (String) invokeMethod(tm, "getSimCountryIso", new Class[]{int.class}, subId);
            }

            return (String) invokeMethod(tm, "getSimCountryIso", new Class[]{long.class}, subId);
        } catch (Exception e) {
            return super.getSimCountryIso(slot);
        }
    }

    @Override
    public int getSimCount() {
        try {
            Object tm = mContext.getSystemService(Context.TELEPHONY_SERVICE);

            // Null parameter types select the no-arg getSimCount; if the call or the int unboxing
            // fails, the answer falls back to the parent's fixed 1.
            return (int) invokeMethod(tm, "getSimCount", null);
        } catch (Exception e) {
            return super.getSimCount();
        }
    }

    @Override
    public String getSimOperator(int slot) {
        try {
            int subId = getSubId(slot);
            Object tm = mContext.getSystemService(Context.TELEPHONY_SERVICE);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                return (String) invokeMethod(tm, "getSimOperator", new Class[]{int.class}, subId);
            }

            return (String) invokeMethod(tm, "getSimOperator", new Class[]{long.class}, subId);
        } catch (Exception e) {
            return super.getSimOperator(slot);
        }
    }

    @Override
    public String getSimOperatorName(int slot) {
        try {
            int subId = getSubId(slot);
            Object tm = mContext.getSystemService(Context.TELEPHONY_SERVICE);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                // Above 21 the per-subscription name is getSimOperatorNameForSubscription, while
                // level 21 and below use the getSimOperatorName(long) overload.
                return (String) invokeMethod(tm, "getSimOperatorNameForSubscription", new Class[]{int.class}, subId);
            }

            return (String) invokeMethod(tm, "getSimOperatorName", new Class[]{long.class}, subId);
        } catch (Exception e) {
            return super.getSimOperatorName(slot);
        }
    }

    @Override
    public String getSimSerialNumber(int slot) {
        try {
            int subId = getSubId(slot);
            Object tm = mContext.getSystemService(Context.TELEPHONY_SERVICE);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                return (String) invokeMethod(tm, "getSimSerialNumber", new Class[]{int.class}, subId);
            }

            return (String) invokeMethod(tm, "getSimSerialNumber", new Class[]{long.class}, subId);
        } catch (Exception e) {
            return super.getSimSerialNumber(slot);
        }
    }

    @Override
    public int getSimState(int slot) {
        try {
            Object tm = mContext.getSystemService(Context.TELEPHONY_SERVICE);

            // Like getDeviceId, the SIM state is queried by slot index directly, with an int
            // parameter on every level.
            return (int) invokeMethod(tm, "getSimState", new Class[]{int.class}, slot);
        } catch (Exception e) {
            return super.getSimState(slot);
        }
    }

    @Override
    public String getSubscriberId(int slot) {
        try {
            int subId = getSubId(slot);
            Object tm = mContext.getSystemService(Context.TELEPHONY_SERVICE);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                return (String) invokeMethod(tm, "getSubscriberId", new Class[]{int.class}, subId);
            }

            return (String) invokeMethod(tm, "getSubscriberId", new Class[]{long.class}, subId);
        } catch (Exception e) {
            return super.getSubscriberId(slot);
        }
    }

    @Override
    public boolean isNetworkRoaming(int slot) {
        try {
            // Roaming uses the usual id conversion; the boxed Boolean result is unboxed, so a null
            // result also falls back.
            int subId = getSubId(slot);
            Object tm = mContext.getSystemService(Context.TELEPHONY_SERVICE);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                return (boolean) invokeMethod(tm, "isNetworkRoaming", new Class[]{int.class}, subId);
            }

            return (boolean) invokeMethod(tm, "isNetworkRoaming", new Class[]{long.class}, subId);
        } catch (Exception e) {
            // The fallback gives the device roaming state for slot 0 and false for any other slot.
            return super.isNetworkRoaming(slot);
        }
    }

}
