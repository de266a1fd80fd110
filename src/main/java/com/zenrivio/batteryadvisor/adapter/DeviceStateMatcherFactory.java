package com.zenrivio.batteryadvisor.adapter;

import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.newdevice.Device;

import java.util.List;

/**
 * Chooses how a device's current state is matched to an index in its stack.
 */
public class DeviceStateMatcherFactory {

	private static final String TAG = "DeviceStateMatcherFactory";

	private static class DefaultDeviceStateMatcher implements DeviceStateMatcher {

		@Override
		public int match(Device device ,List<Object> states, int direction) {
			return matchToUnOptimizable(device ,states , direction, -1);
		}

	}

	/**
	 * Used for "brightness". A stack value of 1000 marks the automatic brightness state.
	 */
	private static class ScreenTimeoutDeviceStateMatcher implements
			DeviceStateMatcher {

		@Override
		public int match(Device device ,List<Object> states, int direction) {

			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "the stack is " + device.getName() + ":");
				for (Object temp : states)
					Logger.debug(TAG, "stack item is " + temp);
			}

			int result = -1;
			try {
				Object temp = device.getState();
				int autoSwitchIndex = -1;
				// A non-Integer device state is treated as 0.
				int state = 0;
				if (temp instanceof Integer)
					state = (int) temp;
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "the device state is " + state);
				}
				// 1000 marks the automatic brightness state
				autoSwitchIndex = states.indexOf(1000);
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "auto_switch_index is " + autoSwitchIndex);
				}
				// Returns the automatic entry's index only when the device is in state 1000 and
				// the stack contains it. Otherwise it scans, skipping that entry. Any exception
				// gives -1.
				result = autoSwitchIndex;
				if (autoSwitchIndex == -1
						|| state != 1000) {
					result = matchToUnOptimizable(device ,states, direction,
							autoSwitchIndex);
				}

			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "exception happen when match device of " + device.getName(), e);
				}
				result = -1;
			}
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "device name is " + device.getName() + "and the state index is " + result);
			}
			return result;
		}

	}

	public interface DeviceStateMatcher {

		int match(Device device , List<Object> states, int direction);

	}

	/**
	 * get the un optimizable index in the optimize stack
	 *
	 * @param device
	 * @param states
	 *            the homestate stack for the device
	 * @param direction
	 *            0 is asc and 1 is des
	 * @param skipIndex
	 *            the index that should be treat as un optimizable, such as the
	 *            auto_brightness for the screen brightness
	 * @return the un optimizable index, if can't found any one, then return
	 *         states.size() - 1 for direction 0 and 0 otherwise
	 */
	public static int matchToUnOptimizable(Device device ,
			List<Object> states, int direction, int skipIndex) {

		// Direction 0 scans up from index 0. Other directions scan down from the end. It returns
		// the first index whose state the device reports as not optimizable. An isOptimizable
		// exception counts as optimizable. Example: with [a, b, c] where a is optimizable and b is
		// not, direction 0 gives 1. An empty list gives -1 for direction 0 and 0 otherwise.
		int unOptimizable = 0;

		if (direction == 0) {
			for (unOptimizable = 0; unOptimizable < states.size(); unOptimizable++) {
				if (skipIndex != unOptimizable) {
					try {
						if (!device.isOptimizable(states.get(unOptimizable))) {

							break;

						}
					} catch (Exception e) {
						;
					}

				}

			}

			if (unOptimizable == states.size())
				return states.size() - 1;

			return unOptimizable;

		} else {
			for (unOptimizable = states.size() - 1; unOptimizable >= 0; unOptimizable--) {
				if (skipIndex != unOptimizable) {
					try {
						if (!device.isOptimizable(states.get(unOptimizable))) {

							break;

						}
					} catch (Exception e) {
						;
					}

				}

			}

			if (unOptimizable >= 0)
				return unOptimizable;

			return 0;

		}

	}

	/**
	 * Exact name match. A null name gets the default matcher.
	 */
	public DeviceStateMatcher create(String name) {
		if (TextUtils.equals("brightness", name))
			return new ScreenTimeoutDeviceStateMatcher();
		return new DefaultDeviceStateMatcher();
	}

}
