/*
 * Refines the default strategy's subscriber ID lookups with IMSI post-processing and a
 * reflection-based way to find the slot of the default SMS subscription. getDefaultSmsSubscriberId
 * resolves a slot and calls getSubscriberId. That method takes the first usable provider's IMSI,
 * adjusts it for an absent SIM and then for a short length. The short-length step reads and writes
 * a flag through the StateManager obtained for the stored Context, so the outcome depends on IMSIs
 * seen by earlier calls. All other queries are inherited unchanged.
 */
package com.zenrivio.capability.telephony;

import android.content.Context;
import android.os.Build;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.capability.Capability;
import com.zenrivio.utils.ReflectUtils;
import com.zenrivio.wsstorage.StateManager;

import java.util.Collection;

public class MmsTelephonyCapabilityStrategy extends DefaultTelephonyCapabilityStrategy {
    /**
     * Used only to obtain the StateManager instance when a non-empty IMSI is adjusted for length.
     */
    private Context mContext = null;
    public static final String TAG = "MmsTelephonyCapabilityStrategy";
    /**
     * Same -1 sentinel as in the parent; it is redeclared here because the parent's constant is
     * private.
     */
    private static final int DEFAULT_SLOT = -1;

    public MmsTelephonyCapabilityStrategy(Context context) {
        mContext = context;
    }

    public MmsTelephonyCapabilityStrategy(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        mContext = ctx;
    }

    /**
     * Duplicates the parent's check, which is private and therefore not visible to this class.
     */
    private boolean isProviderUsable(Capability provider) {
        return (provider instanceof TelephonyCapability) && provider.isSupported();
    }
    /**
     * Returns the subscriber ID (IMSI) of the SIM used for SMS by default.
     * Before API 22 the subscriber ID of the default slot is returned.
     * @return String for failure ,return "".
     */
    @Override
    public String getDefaultSmsSubscriberId(Collection<Capability> providers) {
        // Starts as an empty string, so a null or empty collection and any reflection failure all
        // yield "" rather than null.
        String smsimsi = "";
        if (null != providers && 0 != providers.size()) {
            // On API 21 and below the slotless lookup is used, which passes -1 and leaves the
            // choice of SIM to the provider.
            if (Build.VERSION.SDK_INT <= 21) {
                smsimsi = getSubscriberId(providers);
            } else {
                try {
                    // Reads the default SMS subscription ID by reflection, then maps it to a slot
                    // through SubscriptionManager.getSlotId. A missing method, or a null result
                    // that fails to unbox into int, ends in the catch below and leaves the result
                    // empty.
                    int smssubid = (int) ReflectUtils.invokeDeclaredMethod(SmsManager.class, "getDefaultSmsSubscriptionId",
                            null, new Object[0]);
                    int slot = (int) ReflectUtils.invokeMethod("android.telephony.SubscriptionManager", "getSlotId",
                            new Class[] {
                                    int.class
                            }, new Object[] {
                                    smssubid
                            });
                    smsimsi = getSubscriberId(providers, slot);
                } catch (Exception e) {

                }
            }
        }
        return smsimsi;
    }

    @Override
    public String getSubscriberId(Collection<Capability> providers, int slot) {
        // Unlike the parent, this returns "" rather than null when a non-empty collection has no
        // usable provider; null comes back only for a null or empty collection.
        if (null != providers && 0 != providers.size()) {
            String s = "";
            for (Capability provider : providers) {
                if (!isProviderUsable(provider)) {
                    continue;
                }
                s = (DEFAULT_SLOT == slot ? ((TelephonyCapability) provider).getSubscriberId()
                        : ((TelephonyCapability) provider).getSubscriberId(slot));
                break;
            }
            // Adjustments run only for a non-empty IMSI. Each lookup below goes again through the
            // first usable provider for the same slot.
            if (!TextUtils.isEmpty(s)) {
                int phoneType = getPhoneType(providers, slot);
                int simState = getSimState(providers, slot);
                final String line1Num = getLine1Number(providers, slot);
                s = adjustIMSIInAbsentState(phoneType, simState, line1Num, s, providers, slot);
                // The "0" marker from the absent-SIM case returns directly. Otherwise its length
                // of 1 would reach the short-IMSI step and record a normal IMSI.
                if ("0".equals(s)) {
                    return s;
                }
                s = adjustShortIMSI(mContext, s, providers, slot);
            }
            // A provider that returned null skips the adjustments, and its null is turned into ""
            // here.
            return s == null ? "" : s;
        }
        return null;
    }

    /**
     * Any SIM state other than absent returns s untouched; providers and slot are not read.
     */
    private static String adjustIMSIInAbsentState(int phoneType, int simState, final String line1Num, String s,
            Collection<Capability> providers, int slot) {

        // SIM state absent: on CDMA phones the IMSI is kept (or built from the
        // CDMA home operator numeric and line 1 number), otherwise "0" is used.
        if (simState == 1) {
            if (phoneType == 2 && s != null) {
                s = s.trim();
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "line1Num - " + line1Num);
                }
                // An IMSI that is blank after trimming is rebuilt as the home operator property
                // value followed by line1Num. With a property value P and a line number N the
                // result is P followed by N; a null line number leaves just P.
                if (s.length() == 0) {
                    s = getIMSIForCDMA();
                    if (s != null && line1Num != null) {
                        s = s + line1Num;
                    }
                }
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "Special case Sim state is absent but IMSI is available IMSI - " + s);
                }
            } else {
                s = "0"; // This should be returned here to make sure later
                         // checks do not prefix additional data.
            }
        }
        return s;
    }

    /**
     * Lengths 6 to 12 count as short. Every other length, including 1 to 5, counts as normal and
     * sets the persistent flag. Example: with no normal IMSI recorded, a 10-character IMSI plus 7
     * serial characters gives 17 characters, which are cut to 15.
     */
    private static String adjustShortIMSI(Context context, String s, Collection<Capability> providers, int slot) {
        if (s != null) {
            // The instance for this Context holds the normal-IMSI flag, which outlives a single
            // call.
            StateManager stateManager = StateManager.getInstance(context);

            // An IMSI longer than 5 but shorter than 13 characters is treated
            // as a temporary IMSI and extended with part of the SIM serial
            // number, up to 15 characters.
            if (s.length() > 5 && s.length() < 13) {
                // Once a normal IMSI has been seen, a short IMSI is
                // returned as empty.
                if (!stateManager.isNormalIMSIUsed()) {
                    String simSerialNum = getSIMSerialNumberPart(providers, slot);
                    if (simSerialNum != null) {
                        s += simSerialNum;
                        // In case IMSI length > 15, we return a
                        // substring
                        if (s.length() > 15) {
                            s = s.substring(0, 15);
                        }
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.d(TAG, "Short IMSI found. IMSI with SIM Serial Number - " + s);
                        }
                    } else {
                        Logger.d(TAG, "Serial number cannot be obtained. Return IMSI as empty");
                        s = "";
                    }
                } else {
                    Logger.d(TAG, "Short IMSI found but WS has seen a " + "normal IMSI earlier!. Return IMSI as empty");
                    s = "";
                }
            } else {
                // Remember that a normal IMSI has been seen
                stateManager.setNormalIMSIUsed();
            }
        }
        return s;
    }

    // Reads the system property ro.cdma.home.operator.numeric through
    // reflection on android.os.SystemProperties
    private static String getIMSIForCDMA() {
        // This empty default is returned when the class or method cannot be reflected or the call
        // throws.
        String IMSI = "";
        try {
            Class<?> systemPropsClass = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method mMethodGet = systemPropsClass.getMethod("get", new Class[] {
                    String.class
            });
            // The reflected get is static, so Method.invoke ignores the receiver argument that is
            // passed here.
            IMSI = (String) mMethodGet.invoke(systemPropsClass, "ro.cdma.home.operator.numeric");

        } catch (final NoSuchMethodError ne) {
            Logger.d(TAG, "Exception reflecting on setMode method. " + ne.getMessage());
        } catch (final Exception e) {
            Logger.d(TAG, "Exception attempting to get ro.cdma.home.operator.numeric : " + e.getMessage());
        }
        return IMSI;
    }

    private static String getSIMSerial(Collection<Capability> providers, int slot) {
        // A fresh parent instance gives the plain first-usable-provider delegation. An empty
        // serial is then turned into null, so callers only need to test for null.
        String simSerialNum = new DefaultTelephonyCapabilityStrategy().getSimSerialNumber(providers, slot);
        if (simSerialNum != null && simSerialNum.length() == 0) {
            simSerialNum = null;
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "SIM Serial - " + simSerialNum);
        }
        return simSerialNum;
    }

    private static String getSIMSerialNumberPart(Collection<Capability> providers, int slot) {
        String simSerialNum = getSIMSerial(providers, slot);
        String simSerialNumPart = null;
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Serial number found - " + simSerialNum);
        }
        // The serial must have at least 19 characters. The part runs from index 12 up to, but not
        // including, the last character. Example: 20 characters give indices 12 to 18, which is 7
        // characters, and 19 characters give 6. Shorter serials yield null, which makes the caller
        // return an empty IMSI.
        if (simSerialNum != null && simSerialNum.length() >= 19) {
            simSerialNumPart = simSerialNum.substring(12, simSerialNum.length() - 1);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "SIM Serial number part - " + simSerialNumPart);
            }
        }
        return simSerialNumPart;
    }

}
