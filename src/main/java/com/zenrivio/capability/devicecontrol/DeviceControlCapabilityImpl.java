/*
 * Acts as one device-control capability built from inflated items. addItem collects provider
 * capabilities and can replace the strategy. Every DeviceControlCapability call is then forwarded,
 * together with the collected provider list, to the current strategy, which decides which
 * providers serve it. The default strategy is used until a strategy item is added.
 */
package com.zenrivio.capability.devicecontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;

import com.intel.android.log.Logger;
import com.intel.android.inflater.Inflater;
import com.zenrivio.capability.Capability;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One implementation of {@link DeviceControlCapability}. Collects the added
 * capabilities and forwards every call to the current
 * {@link DeviceControlCapabilityStrategy}.
 */
public class DeviceControlCapabilityImpl implements Inflater.ItemContainer<Object>, DeviceControlCapability {
	public static final String TAG = "DeviceControlCapabilityImpl";
	/**
	 * Providers are kept in the order they were added, and that order sets their priority in both
	 * strategies. The list is not deduplicated.
	 */
	private final List<Capability> mCapabilities = new LinkedList<Capability>();
	/**
	 * This default sends calls to the first usable provider only. An added strategy item replaces
	 * it.
	 */
	private DeviceControlCapabilityStrategy mStrategy = new DefaultDeviceControlCapabilityStrategy();

	public DeviceControlCapabilityImpl(Context context) {
	}

	public DeviceControlCapabilityImpl(Context context, AttributeSet attrs) {
	}

	@Override
	public void addItem(Object item) {
		// The provider test comes first, so an item that implements both interfaces is stored as a
		// provider and does not become the strategy.
		if (item instanceof DeviceControlCapability) {
			mCapabilities.add((Capability) item);

			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "addItem() " + item.getClass().getName());
			}
		} else if (item instanceof DeviceControlCapabilityStrategy) {
			// Each strategy item replaces the previous one, so the last one added is used.
			mStrategy = (DeviceControlCapabilityStrategy) item;

			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "addItem() " + item.getClass().getName());
			}
		} else {
			if (Logger.isLoggable(TAG, Log.WARN)) {
				Logger.warn(TAG, "addItem() doens't support " + item.getClass().getName());
			}
		}
	}

	@Override
	public String getName() {
		return "mfe:DeviceControlCapability";
	}

	@Override
	public boolean getBlockAllStatus(int device) {
		if (mStrategy != null)
			return mStrategy.getBlockAllStatus(mCapabilities, device);
		else
			return false;
	}

	@Override
	public void setBlockAllStatus(int device, boolean block) {
		if (mStrategy != null)
			mStrategy.setBlockAllStatus(mCapabilities, device, block);
	}

	@Override
	public List<Integer> getControllableDevices() {
		if (mStrategy != null)
			return mStrategy.getControllableDevices(mCapabilities);
		else
			return null;
	}

	@Override
	public SparseIntArray getAccessStatusForApp(String packageName) {
		if (mStrategy != null)
			return mStrategy.getAccessStatusForApp(mCapabilities, packageName);
		else
			return null;
	}

	@Override
	public void allowDeviceAccess(int device, String packageName) {
		if (mStrategy != null)
			mStrategy.allowDeviceAccess(mCapabilities, device, packageName);
	}

	@Override
	public void denyDeviceAccess(int device, String packageName) {
		if (mStrategy != null)
			mStrategy.denyDeviceAccess(mCapabilities, device, packageName);
	}

	@Override
	public Map<String, SparseIntArray> getAccessStatusForAll() {
		if (mStrategy != null)
			return mStrategy.getAccessStatusForAll(mCapabilities);
		else
			return null;
	}

	@Override
	public void registerCapabilityObserver(DeviceControlCapabilityObserver observer) {
		if (mStrategy != null)
			mStrategy.registerCapabilityObserver(mCapabilities, observer);
	}

	@Override
	public void unregisterCapabilityObserver(DeviceControlCapabilityObserver observer) {
		if (mStrategy != null)
			mStrategy.unregisterCapabilityObserver(mCapabilities, observer);
	}

	@Override
	public void onFinishInflate() {

	}

	@Override
	public boolean isSupported() {
		// True only when the strategy finds a usable provider, so an empty provider list reports
		// unsupported.
		if (mStrategy != null)
			return mStrategy.isSupported(mCapabilities);
		else
			return false;
	}

	@Override
	public void revertAll() {
		if (mStrategy != null)
			mStrategy.revertAll(mCapabilities);
	}

	@Override
	public void cleanUp() {
		// Both strategies clean up every usable provider, while revertAll under the default
		// strategy reaches only the first.
		if (mStrategy != null)
			mStrategy.cleanUp(mCapabilities);
	}

	@Override
	public boolean isPersistentControl() {
		if (mStrategy != null)
			return mStrategy.isPersistentControl(mCapabilities);
		else
			return false;
	}
}
