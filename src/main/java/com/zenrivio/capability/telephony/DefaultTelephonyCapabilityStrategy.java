/*
 * Answers telephony queries for a collection of capability providers by delegating to the first
 * provider that is a TelephonyCapability and reports itself supported. Later providers are never
 * consulted, even when the first one returns null or an empty value. Most queries come in pairs:
 * the form without a slot forwards to the slot form with the sentinel slot, and the slot form then
 * calls either the provider's no-argument getter or its slot-taking getter. When the collection is
 * null, empty or holds no usable provider, each method returns a fixed fallback: null for strings,
 * 0 for call state and SIM count, false for booleans, and TelephonyManager's unknown or none
 * constants for network type, phone type and SIM state. The class keeps no state, so one instance
 * can serve any number of calls.
 */
package com.zenrivio.capability.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;

import com.zenrivio.capability.Capability;

import java.util.Collection;

public class DefaultTelephonyCapabilityStrategy implements
        TelephonyCapabilityStrategy {
    /**
     * Public so callers can log under it; the subclass declares its own TAG, which hides this one
     * inside that class.
     */
    public static final String TAG = "DefaultTelephonyCapabilityStragety";

    /**
     * Sentinel meaning no slot was given. Every slot overload compares its argument against it to
     * choose the provider's slotless getter, so a caller that passes -1 explicitly gets the same
     * result as the one-argument form.
     */
    private static final int DEFAULT_SLOT = -1;

    /**
     * The subclass builds a throwaway instance through this constructor to read SIM serial numbers
     * with the plain delegation logic.
     */
    public DefaultTelephonyCapabilityStrategy() {

    }

    /**
     * Neither argument is stored, so instances built this way behave exactly like those from the
     * no-argument constructor.
     */
    public DefaultTelephonyCapabilityStrategy(Context ctx, AttributeSet attrs) {
    }

    /**
     * Both conditions must hold. The instanceof test is what lets every query cast the provider
     * without a ClassCastException, and a null element fails that test and is skipped rather than
     * dereferenced. The provider's own isSupported must also report true.
     */
    private boolean isProviderUsable(Capability provider) {
        return (provider instanceof TelephonyCapability)
                && provider.isSupported();
    }

    /**
     * Slotless form: passing DEFAULT_SLOT makes the slot overload call the provider's no-argument
     * getCallState.
     */
    @Override
    public int getCallState(Collection<Capability> providers) {
        return getCallState(providers, DEFAULT_SLOT);
    }

    @Override
    public int getCallState(Collection<Capability> providers, int slot) {
        // The null check prevents iterating a null reference. The size check only short-circuits,
        // because an empty collection would fall through the loop to the same fallback anyway.
        if (null != providers && 0 != providers.size()) {
            // Returns from inside the loop at the first usable provider, so the iteration order of
            // the collection decides which provider answers. Whatever that provider returns,
            // including null, is passed back without trying the next one.
            for (Capability provider : providers) {
                if (!isProviderUsable(provider)) {
                    continue;
                }
                // Example: slot -1 calls getCallState(), while slot 0 or 1 calls
                // getCallState(slot). No range check is done here, so any slot other than -1 goes
                // to the provider unchanged.
                return DEFAULT_SLOT == slot ? ((TelephonyCapability) provider)
                        .getCallState() : ((TelephonyCapability) provider)
                        .getCallState(slot);
            }
        }

        // 0 is returned when there is no usable provider, and callers cannot tell this apart from
        // a provider that itself reported 0.
        return 0;
    }

    @Override
    public String getDefaultSmsSubscriberId(Collection<Capability> providers) {
        // There is no slot overload here, so the first usable provider alone decides which
        // subscription counts as the SMS default.
        if (null != providers && 0 != providers.size()) {
            for (Capability provider : providers) {
                if (isProviderUsable(provider)) {
                    return ((TelephonyCapability) provider).getDefaultSmsSubscriberId();
                }
            }
        }

        // Null for a null or empty collection, or when no element qualifies; the subclass
        // overrides this method and returns an empty string instead.
        return null;
    }

    @Override
    public String getDeviceId(Collection<Capability> providers) {
        return getDeviceId(providers, DEFAULT_SLOT);
    }

    @Override
    public String getDeviceId(Collection<Capability> providers, int slot) {
        // Same first-usable-provider delegation as getCallState, with null as the fallback.
        if (null != providers && 0 != providers.size()) {
            for (Capability provider : providers) {
                if (!isProviderUsable(provider)) {
                    continue;
                }
                return DEFAULT_SLOT == slot ? ((TelephonyCapability) provider)
                        .getDeviceId() : ((TelephonyCapability) provider)
                        .getDeviceId(slot);
            }
        }

        return null;
    }

    @Override
    public String getLine1Number(Collection<Capability> providers) {
        return getLine1Number(providers, DEFAULT_SLOT);
    }

    @Override
    public String getLine1Number(Collection<Capability> providers, int slot) {
        if (null != providers && 0 != providers.size()) {
            for (Capability provider : providers) {
                if (!isProviderUsable(provider)) {
                    continue;
                }
                return DEFAULT_SLOT == slot ? ((TelephonyCapability) provider)
                        .getLine1Number() : ((TelephonyCapability) provider)
                        .getLine1Number(slot);
            }
        }

        return null;
    }

    @Override
    public String getNetworkCountryIso(Collection<Capability> providers) {
        return getNetworkCountryIso(providers, DEFAULT_SLOT);
    }

    @Override
    public String getNetworkCountryIso(Collection<Capability> providers,
            int slot) {
        if (null != providers && 0 != providers.size()) {
            for (Capability provider : providers) {
                if (!isProviderUsable(provider)) {
                    continue;
                }
                // Same delegation pattern; -1 selects the provider's no-argument getter.
                return DEFAULT_SLOT == slot ? ((TelephonyCapability) provider)
                        .getNetworkCountryIso() : ((TelephonyCapability) provider)
                        .getNetworkCountryIso(slot);
            }
        }

        return null;
    }

    @Override
    public String getNetworkOperator(Collection<Capability> providers) {
        return getNetworkOperator(providers, DEFAULT_SLOT);
    }

    @Override
    public String getNetworkOperator(Collection<Capability> providers, int slot) {
        if (null != providers && 0 != providers.size()) {
            for (Capability provider : providers) {
                if (!isProviderUsable(provider)) {
                    continue;
                }
                return DEFAULT_SLOT == slot ? ((TelephonyCapability) provider)
                        .getNetworkOperator() : ((TelephonyCapability) provider)
                        .getNetworkOperator(slot);
            }
        }

        return null;
    }

    @Override
    public String getNetworkOperatorName(Collection<Capability> providers) {
        return getNetworkOperatorName(providers, DEFAULT_SLOT);
    }

    @Override
    public String getNetworkOperatorName(Collection<Capability> providers, int slot) {
        if (null != providers && 0 != providers.size()) {
            for (Capability provider : providers) {
                if (!isProviderUsable(provider)) {
                    continue;
                }
                return DEFAULT_SLOT == slot ? ((TelephonyCapability) provider)
                        .getNetworkOperatorName() : ((TelephonyCapability) provider)
                        .getNetworkOperatorName(slot);
            }
        }

        return null;
    }

    @Override
    public int getNetworkType(Collection<Capability> providers) {
        return getNetworkType(providers, DEFAULT_SLOT);
    }

    @Override
    public int getNetworkType(Collection<Capability> providers, int slot) {
        if (null != providers && 0 != providers.size()) {
            for (Capability provider : providers) {
                if (!isProviderUsable(provider)) {
                    continue;
                }
                return DEFAULT_SLOT == slot ? ((TelephonyCapability) provider)
                        .getNetworkType() : ((TelephonyCapability) provider)
                        .getNetworkType(slot);
            }
        }

        // The fallback is the platform's unknown constant, so callers can compare the result with
        // TelephonyManager network types directly.
        return TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }

    @Override
    public int getPhoneType(Collection<Capability> providers) {
        return getPhoneType(providers, DEFAULT_SLOT);
    }

    @Override
    public int getPhoneType(Collection<Capability> providers, int slot) {
        if (null != providers && 0 != providers.size()) {
            for (Capability provider : providers) {
                if (!isProviderUsable(provider)) {
                    continue;
                }
                return DEFAULT_SLOT == slot ? ((TelephonyCapability) provider)
                        .getPhoneType() : ((TelephonyCapability) provider)
                        .getPhoneType(slot);
            }
        }

        // Falls back to TelephonyManager.PHONE_TYPE_NONE. The subclass compares the phone type
        // returned here against a CDMA value, which this fallback never matches.
        return TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public int getSimCount(Collection<Capability> providers) {
        // SIM count has no slot form; the first usable provider's count is returned unchanged.
        if (null != providers && 0 != providers.size()) {
            for (Capability provider : providers) {
                if (!isProviderUsable(provider)) {
                    continue;
                }

                return ((TelephonyCapability) provider).getSimCount();
            }
        }

        // 0 when no usable provider exists, the same value a device without SIM slots might
        // report.
        return 0;
    }

    @Override
    public String getSimCountryIso(Collection<Capability> providers) {
        return getSimCountryIso(providers, DEFAULT_SLOT);
    }

    @Override
    public String getSimCountryIso(Collection<Capability> providers, int slot) {
        if (null != providers && 0 != providers.size()) {
            for (Capability provider : providers) {
                if (!isProviderUsable(provider)) {
                    continue;
                }
                return DEFAULT_SLOT == slot ? ((TelephonyCapability) provider)
                        .getSimCountryIso() : ((TelephonyCapability) provider)
                        .getSimCountryIso(slot);
            }
        }

        return null;
    }

    @Override
    public String getSimOperator(Collection<Capability> providers) {
        return getSimOperator(providers, DEFAULT_SLOT);
    }

    @Override
    public String getSimOperator(Collection<Capability> providers, int slot) {
        if (null != providers && 0 != providers.size()) {
            for (Capability provider : providers) {
                if (!isProviderUsable(provider)) {
                    continue;
                }
                return DEFAULT_SLOT == slot ? ((TelephonyCapability) provider)
                        .getSimOperator() : ((TelephonyCapability) provider)
                        .getSimOperator(slot);
            }
        }

        return null;
    }

    @Override
    public String getSimOperatorName(Collection<Capability> providers) {
        return getSimOperatorName(providers, DEFAULT_SLOT);
    }

    @Override
    public String getSimOperatorName(Collection<Capability> providers, int slot) {
        if (null != providers && 0 != providers.size()) {
            for (Capability provider : providers) {
                if (!isProviderUsable(provider)) {
                    continue;
                }
                return DEFAULT_SLOT == slot ? ((TelephonyCapability) provider)
                        .getSimOperatorName() : ((TelephonyCapability) provider)
                        .getSimOperatorName(slot);
            }
        }

        return null;
    }

    @Override
    public String getSimSerialNumber(Collection<Capability> providers) {
        return getSimSerialNumber(providers, DEFAULT_SLOT);
    }

    @Override
    public String getSimSerialNumber(Collection<Capability> providers, int slot) {
        // The subclass calls this method on a fresh instance of this class to get the serial that
        // extends short IMSIs.
        if (null != providers && 0 != providers.size()) {
            for (Capability provider : providers) {
                if (!isProviderUsable(provider)) {
                    continue;
                }
                return DEFAULT_SLOT == slot ? ((TelephonyCapability) provider)
                        .getSimSerialNumber() : ((TelephonyCapability) provider)
                        .getSimSerialNumber(slot);
            }
        }

        return null;
    }

    @Override
    public int getSimState(Collection<Capability> providers) {
        return getSimState(providers, DEFAULT_SLOT);
    }

    @Override
    public int getSimState(Collection<Capability> providers, int slot) {
        if (null != providers && 0 != providers.size()) {
            for (Capability provider : providers) {
                if (!isProviderUsable(provider)) {
                    continue;
                }
                return DEFAULT_SLOT == slot ? ((TelephonyCapability) provider)
                        .getSimState() : ((TelephonyCapability) provider)
                        .getSimState(slot);
            }
        }

        // TelephonyManager.SIM_STATE_UNKNOWN is used when no provider answers, so an absent-state
        // check in the subclass does not fire for a missing provider.
        return TelephonyManager.SIM_STATE_UNKNOWN;
    }

    @Override
    public String getSubscriberId(Collection<Capability> providers) {
        return getSubscriberId(providers, DEFAULT_SLOT);
    }

    @Override
    public String getSubscriberId(Collection<Capability> providers, int slot) {
        // The subclass overrides this overload, and the slotless getSubscriberId above then
        // reaches that override through virtual dispatch.
        if (null != providers && 0 != providers.size()) {
            for (Capability provider : providers) {
                if (!isProviderUsable(provider)) {
                    continue;
                }
                return DEFAULT_SLOT == slot ? ((TelephonyCapability) provider)
                        .getSubscriberId() : ((TelephonyCapability) provider)
                        .getSubscriberId(slot);
            }
        }

        return null;
    }

    @Override
    public boolean isNetworkRoaming(Collection<Capability> providers) {
        return isNetworkRoaming(providers, DEFAULT_SLOT);
    }

    @Override
    public boolean isNetworkRoaming(Collection<Capability> providers, int slot) {
        if (null != providers && 0 != providers.size()) {
            for (Capability provider : providers) {
                if (!isProviderUsable(provider)) {
                    continue;
                }
                return DEFAULT_SLOT == slot ? ((TelephonyCapability) provider)
                        .isNetworkRoaming() : ((TelephonyCapability) provider)
                        .isNetworkRoaming(slot);
            }
        }

        return false;
    }

    @Override
    public boolean isSupported(Collection<Capability> providers) {
        // One usable provider is enough: the loop returns true at the first element that passes
        // isProviderUsable.
        if (null != providers && 0 != providers.size()) {
            for (Capability provider : providers) {
                if (!isProviderUsable(provider)) {
                    continue;
                }
                // we treat it supported when one of provider has
                // support telephony
                return true;
            }
        }

        // False for null, empty, or a collection without a usable provider, which are exactly the
        // cases in which every other query here returns its fallback.
        return false;
    }
}
