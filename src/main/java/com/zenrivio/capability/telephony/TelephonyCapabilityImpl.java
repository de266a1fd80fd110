/*
 * Aggregates telephony capability providers and a selection strategy, and answers every telephony
 * query by handing the strategy the full list of collected providers. An inflater fills the object
 * through addItem: items that implement TelephonyCapability are appended to the list, a
 * TelephonyCapabilityStrategy item replaces the current strategy, and anything else is only
 * logged. Each getter, with or without a slot argument, forwards to the strategy method of the
 * same name, so the strategy alone decides which provider answers.
 */
package com.zenrivio.capability.telephony;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.inflater.Inflater;
import com.zenrivio.capability.Capability;

import java.util.LinkedList;
import java.util.List;

public class TelephonyCapabilityImpl implements Inflater.ItemContainer<Object>, TelephonyCapability {

    public static final String TAG = "TelephonyCapabilityImpl";

    /**
     * Providers in the order addItem received them; the same list is handed to the strategy on
     * every call, so any order-sensitive choice the strategy makes follows inflation order.
     */
    private final List<Capability> mCapabilities = new LinkedList<>();

    /**
     * Starts as the default strategy, so queries work even if no strategy item is inflated; a
     * later strategy item overwrites it, and the last one added wins.
     */
    private TelephonyCapabilityStrategy mStrategy = new DefaultTelephonyCapabilityStrategy();

    /**
     * Both constructors ignore their arguments; all state comes from the field initializers and
     * later addItem calls.
     */
    public TelephonyCapabilityImpl(Context context, AttributeSet attrs) {
    }

    public TelephonyCapabilityImpl(Context context) {
    }

    @Override
    public String getName() {
        // Returns the same name string as the providers it collects.
        return "mfe:TelephonyCapability";
    }

    @Override
    public boolean isSupported() {
        // Support is whatever the strategy decides for the current list; before any provider is
        // added the list is empty and the strategy is still called with it.
        return mStrategy != null ? mStrategy.isSupported(mCapabilities) : false;
    }

    @Override
    public void addItem(Object item) {
        // The TelephonyCapability test comes first, so an item implementing both interfaces is
        // kept as a provider and never becomes the strategy.
        if (item instanceof TelephonyCapability) {
            mCapabilities.add((Capability) item);

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "addItem() " + item.getClass().getName());
            }
        } else if (item instanceof TelephonyCapabilityStrategy) {
            // Swapping the strategy keeps the providers already collected; the new strategy
            // applies to every query made after this point.
            mStrategy = (TelephonyCapabilityStrategy) item;

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "addItem() " + item.getClass().getName());
            }
        } else if (Logger.isLoggable(TAG, Log.WARN)) {
            Logger.warn(TAG, "addItem() doens't support " + item.getClass().getName());
        }
    }

    /**
     * No post-inflation work: providers and strategy are used exactly as addItem left them.
     */
    @Override
    public void onFinishInflate() {
    }

    @Override
    public int getCallState() {
        // Every getter follows this shape: forward the provider list, plus the slot where given,
        // to the strategy, and return 0, null or false when no strategy is set.
        return mStrategy != null ? mStrategy.getCallState(mCapabilities) : 0;
    }

    @Override
    public int getCallState(int slot) {
        // The slot is passed through unchanged; any range handling is left to the strategy and the
        // providers.
        return mStrategy != null ? mStrategy.getCallState(mCapabilities, slot) : 0;
    }

    @Override
    public String getDefaultSmsSubscriberId() {
        return mStrategy != null ? mStrategy.getDefaultSmsSubscriberId(mCapabilities) : null;
    }

    @Override
    public String getDeviceId() {
        return mStrategy != null ? mStrategy.getDeviceId(mCapabilities) : null;
    }

    @Override
    public String getDeviceId(int slot) {
        return mStrategy != null ? mStrategy.getDeviceId(mCapabilities, slot) : null;
    }

    @Override
    public String getLine1Number() {
        return mStrategy != null ? mStrategy.getLine1Number(mCapabilities) : null;
    }

    @Override
    public String getLine1Number(int slot) {
        return mStrategy != null ? mStrategy.getLine1Number(mCapabilities, slot) : null;
    }

    @Override
    public String getNetworkCountryIso() {
        return mStrategy != null ? mStrategy.getNetworkCountryIso(mCapabilities) : null;
    }

    @Override
    public String getNetworkCountryIso(int slot) {
        return mStrategy != null ? mStrategy.getNetworkCountryIso(mCapabilities, slot) : null;
    }

    @Override
    public String getNetworkOperator() {
        return mStrategy != null ? mStrategy.getNetworkOperator(mCapabilities) : null;
    }

    @Override
    public String getNetworkOperator(int slot) {
        return mStrategy != null ? mStrategy.getNetworkOperator(mCapabilities, slot) : null;
    }

    @Override
    public String getNetworkOperatorName() {
        return mStrategy != null ? mStrategy.getNetworkOperatorName(mCapabilities) : null;
    }

    @Override
    public String getNetworkOperatorName(int slot) {
        return mStrategy != null ? mStrategy.getNetworkOperatorName(mCapabilities, slot) : null;
    }

    @Override
    public int getNetworkType() {
        return mStrategy != null ? mStrategy.getNetworkType(mCapabilities) : 0;
    }

    @Override
    public int getNetworkType(int slot) {
        return mStrategy != null ? mStrategy.getNetworkType(mCapabilities, slot) : 0;
    }

    @Override
    public int getPhoneType() {
        return mStrategy != null ? mStrategy.getPhoneType(mCapabilities) : 0;
    }

    @Override
    public int getPhoneType(int slot) {
        return mStrategy != null ? mStrategy.getPhoneType(mCapabilities, slot) : 0;
    }

    @Override
    public String getSimCountryIso() {
        return mStrategy != null ? mStrategy.getSimCountryIso(mCapabilities) : null;
    }

    @Override
    public int getSimCount() {
        // With no strategy the SIM count falls back to 0, unlike the single-SIM provider's fixed
        // answer of 1.
        return mStrategy != null ? mStrategy.getSimCount(mCapabilities) : 0;
    }

    @Override
    public String getSimCountryIso(int slot) {
        return mStrategy != null ? mStrategy.getSimCountryIso(mCapabilities, slot) : null;
    }

    @Override
    public String getSimOperator() {
        return mStrategy != null ? mStrategy.getSimOperator(mCapabilities) : null;
    }

    @Override
    public String getSimOperator(int slot) {
        return mStrategy != null ? mStrategy.getSimOperator(mCapabilities, slot) : null;
    }

    @Override
    public String getSimOperatorName() {
        return mStrategy != null ? mStrategy.getSimOperatorName(mCapabilities) : null;
    }

    @Override
    public String getSimOperatorName(int slot) {
        return mStrategy != null ? mStrategy.getSimOperatorName(mCapabilities, slot) : null;
    }

    @Override
    public String getSimSerialNumber() {
        return mStrategy != null ? mStrategy.getSimSerialNumber(mCapabilities) : null;
    }

    @Override
    public String getSimSerialNumber(int slot) {
        return mStrategy != null ? mStrategy.getSimSerialNumber(mCapabilities, slot) : null;
    }

    @Override
    public int getSimState() {
        return mStrategy != null ? mStrategy.getSimState(mCapabilities) : 0;
    }

    @Override
    public int getSimState(int slot) {
        return mStrategy != null ? mStrategy.getSimState(mCapabilities, slot) : 0;
    }

    @Override
    public String getSubscriberId() {
        return mStrategy != null ? mStrategy.getSubscriberId(mCapabilities) : null;
    }

    @Override
    public String getSubscriberId(int slot) {
        return mStrategy != null ? mStrategy.getSubscriberId(mCapabilities, slot) : null;
    }

    @Override
    public boolean isNetworkRoaming() {
        return mStrategy != null ? mStrategy.isNetworkRoaming(mCapabilities) : false;
    }

    @Override
    public boolean isNetworkRoaming(int slot) {
        // Roaming defaults to false when no strategy is set, the same fallback isSupported uses.
        return mStrategy != null ? mStrategy.isNetworkRoaming(mCapabilities, slot) : false;
    }

}
