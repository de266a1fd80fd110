/*
 * Treats two system settings, vibrate-when-ringing and haptic feedback, as one on/off device. The
 * state is 1 if either setting is positive and 0 only when both are off, and setState writes both
 * together. Setting keys are resolved by reflection from the names of Settings.System constants,
 * so on a platform lacking a constant, reads and writes fail with NoSuchFieldException. A single
 * ContentObserver is registered on both settings' URIs when observers are added and removed when
 * none remain; it notifies only when the combined state changes. Support requires the
 * write-settings permission, a vibrator and both settings being readable.
 */
package com.zenrivio.batteryadvisor.newdevice;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;

import com.intel.android.log.Logger;

import java.io.IOException;
import java.lang.reflect.Method;

public class Vibrator extends BaseDevice {
	private static final String TAG = "Vibrator";
	
	private static final String VIBRATE_WHEN_RINGING_FIELD = "VIBRATE_WHEN_RINGING";
	private static final String HAPTIC_FEEDBACK_ENABLED_FIELD = "HAPTIC_FEEDBACK_ENABLED";
	
	private static final int VIBRATE_WHEN_RINGING_FIELD_OFF = 0;
	private static final int VIBRATE_WHEN_RINGING_FIELD_ON = 1;
	
	private static final int HAPTIC_FEEDBACK_ENABLED_FIELD_OFF = 0;
	private static final int HAPTIC_FEEDBACK_ENABLED_FIELD_ON= 1;
	
	private ContentObserver mContentObserver;
	private Context mContext;
	public Vibrator(Context context, String name) {
		super(name);
		mContext = context.getApplicationContext();
	}

	private int getIntSettings(String field) throws SettingNotFoundException,
			IllegalAccessException, NoSuchFieldException {
		ContentResolver contentResolver = mContext.getContentResolver();
		String fieldName = getStringFieldValue(field);
		return Settings.System
				.getInt(contentResolver, fieldName);
	}
	
	/**
	 * Reads the static String constant with the given field name, for example
	 * VIBRATE_WHEN_RINGING, and returns its value, which is the key used in the settings table.
	 */
	private String getStringFieldValue(String fieldName) throws IllegalAccessException, NoSuchFieldException{
		return (String) Settings.System.class
				.getDeclaredField(fieldName).get(Settings.System.class);
	}
	
	private boolean hasSettingsPermission(){
		return mContext.checkPermission("android.permission.WRITE_SETTINGS", Process.myPid(), Process.myUid()) == PERMISSION_GRANTED;
	}
	
	/**
	 * Any failure, whether the constant is missing or the setting is absent, counts as not
	 * present.
	 */
	private boolean isInSystemSettings(String field) {
		boolean isSystemSetting = false;
		
		try{
			getIntSettings(field);
			isSystemSetting = true;
		}catch(Exception e){
			if(Logger.isLoggable(TAG, Log.DEBUG)){
				Logger.d(TAG, "the filed "+field+"is not exit!");
			}
			isSystemSetting = false;
		}
		
		return isSystemSetting;
	}

	/**
	 * Before Honeycomb, hasVibrator is unavailable, so a non-null service is assumed to have a
	 * vibrator.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean isVibratorExit() {
		boolean isExit = true;
		android.os.Vibrator vibrator = (android.os.Vibrator) mContext
				.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator == null) {
			Logger.d(TAG, "vibrator service not exist");
			isExit = false;
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				isExit = vibrator.hasVibrator();
			} else {
				Logger.d(TAG, "hasVibrator method not exist");
				isExit = true;
			}
		}

		return isExit;
	}
	
	private boolean setIntSettings(String field, int state) throws IllegalAccessException, NoSuchFieldException {
		ContentResolver contentResolver = mContext.getContentResolver();
		String fieldName = getStringFieldValue(field);
		return Settings.System
				.putInt(contentResolver, fieldName, state);
	}
	
	/**
	 * The initial combined state is captured so later changes can be compared against it. If it
	 * cannot be read, no observer is created.
	 */
	private void startMonitor() {
		if (mContentObserver == null) {
			ContentResolver contentResolver = mContext.getContentResolver();
			int state = 0;
			try {
				state = (Integer)getState();
			} catch (Exception e) {
				Logger.d(TAG, "Vibrator is not supported!");
				return;
			}
			
			boolean registered = false;
			// Built with no Handler, so onChange does its work directly instead of posting to a
			// thread.
			mContentObserver = new VibratorContentObserver(null, state);
			try {
				contentResolver.registerContentObserver(Settings.System.getUriFor(getStringFieldValue(VIBRATE_WHEN_RINGING_FIELD)),
						true, mContentObserver);
				registered = true;
			} catch (Exception e) {
				Logger.d(TAG, "VIBRATE_WHEN_RINGING_FIELD is not supported!");
			}
			
			// The same observer instance is registered on the second URI. One successful
			// registration is enough to keep it; if both fail, the field is reset so a later call
			// can retry.
			try {
				contentResolver.registerContentObserver(Settings.System.getUriFor(getStringFieldValue(HAPTIC_FEEDBACK_ENABLED_FIELD)),
						true, mContentObserver);
				registered = true;
			} catch (Exception e) {
				Logger.d(TAG, "HAPTIC_FEEDBACK_ENABLED_FIELD is not supported!");
			}

			if (!registered) {
				mContentObserver = null;
			}
		}
	}

	private void stopMonitor() {
		if (mContentObserver != null) {
			ContentResolver contentResolver = mContext.getContentResolver();
			// The field is cleared only after an unregister attempt, so a null resolver leaves the
			// observer in place.
			if (contentResolver != null) {
				try {
					contentResolver.unregisterContentObserver(mContentObserver);
				} catch (Exception e) {
				}
				mContentObserver = null;
			}
		}
	}

	@Override
	public void addObserver(DeviceObserver observer) {
		synchronized (this) {
			super.addObserver(observer);
			if (mObservers.size() > 0) {
				startMonitor();
			}
		}
	}

	/**
	 * Settings.System.canWrite is found by reflection, so when it is absent or fails, the
	 * exception is logged and false is returned.
	 */
	boolean canWriteSettings() {
		boolean canWrite = false;
		try {
			Method canWriteMethod = Settings.System.class.getMethod(
					"canWrite", Context.class);
			canWrite = ((Boolean) canWriteMethod.invoke(null, mContext))
					.booleanValue();
		} catch (Exception e) {
			Logger.d("canWriteSettings", "exception:",e);
		}

		return canWrite;
	}

	@Override
	public Object getState() throws SettingNotFoundException, IllegalAccessException, NoSuchFieldException {
		int ringState = getIntSettings(VIBRATE_WHEN_RINGING_FIELD);
		int hapticState = getIntSettings(HAPTIC_FEEDBACK_ENABLED_FIELD);
		if(Logger.isLoggable(TAG, Log.DEBUG)){
			Logger.d(TAG, "the ring is "+ringState);
			Logger.d(TAG, "the haptic is "+hapticState);
		}
		// For example, ring 0 with haptic 1 gives 1, and ring 0 with haptic 0 gives 0.
		return (ringState <= 0 && hapticState <= 0) ? 0 : 1;
	}

	@Override
	public boolean isOptimizable(Object param) throws SettingNotFoundException, IOException, IllegalAccessException, NoSuchFieldException {
		validate(param);
		// Only the low 16 bits count. The result is true only for a request to turn off while
		// either setting is on, for example param 0 with ring at 1.
		int state = (Integer)param & 0xFFFF;
		int prevState = (Integer)getState();
		return state == 0 && prevState != state;
	}

	@Override
	public boolean isSupported() {
		boolean supported;
		// Unlike the screen timeout device, this checks only the granted permission, not
		// Settings.System.canWrite.
		if (!hasSettingsPermission()) {
			return false;
		}
		boolean vibratorExit = isVibratorExit();
		if(Logger.isLoggable(TAG, Log.DEBUG)){
			Logger.d(TAG, "the vibrator exit = "+vibratorExit);
		}
		if (!vibratorExit) {
			return false;
		}

		boolean vibrateOnRing;
		// Supported only if both settings can be read.
		if (!isInSystemSettings(VIBRATE_WHEN_RINGING_FIELD)||
				!isInSystemSettings(HAPTIC_FEEDBACK_ENABLED_FIELD)) {
			vibrateOnRing = false;
		} else{
			vibrateOnRing = true;
		}
		
		supported = vibrateOnRing;
		return supported;
	}

	@Override
	public void removeObserver(DeviceObserver observer) {
		synchronized (this) {
			super.removeObserver(observer);
			if (mObservers.size() <= 0) {
				stopMonitor();
			}
		}
	}

	@Override
	public Object setState(Object state) throws SettingNotFoundException, IOException, IllegalAccessException, NoSuchFieldException {
		validate(state);
		Object previous = getState();
		int s = (Integer) state & 0xFFFF;
		
		// Both settings become 1 only when the masked value is exactly 1; 0, 2 or any other value
		// turns both off. The previous combined state is returned.
		setIntSettings(VIBRATE_WHEN_RINGING_FIELD, s == VIBRATE_WHEN_RINGING_FIELD_ON?1:0);
		setIntSettings(HAPTIC_FEEDBACK_ENABLED_FIELD, s == HAPTIC_FEEDBACK_ENABLED_FIELD_ON?1:0);
		
		return previous;
	}

	protected void validate(Object state) throws IOException {
		if (!isSupported()) {
			throw new IOException("The device is not supported!");
		}
		if (!(state instanceof Integer)) {
			throw new IllegalArgumentException("Please use Integer to set state!");
		}
	}

	private class VibratorContentObserver extends ContentObserver {
		private int mState;

		public VibratorContentObserver(Handler handler, int state) {
			super(handler);
			mState = state;
		}

		/**
		 * Runs getState on the thread delivering the change. A read failure is logged and leaves
		 * mState unchanged.
		 */
		@Override
		public void onChange(boolean selfChange) {
			try {
				int prev = mState;
				int state = (Integer) getState();
				if (prev != state) {
					notifyObservers();
				}
				mState = state;
			} catch (Exception e) {
				if(Logger.isLoggable(TAG, Log.DEBUG)){
					Logger.d(TAG, "onChange but vibrator is not supported", e);
				}
			}
		}
	}
}
