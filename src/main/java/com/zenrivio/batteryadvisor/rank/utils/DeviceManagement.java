/*
 * Reads and changes phone settings: airplane mode, screen brightness, mobile data, auto-rotate,
 * screen timeout, ringer mode, vibration, DTMF volume, Bluetooth, Wi-Fi and sync, and reports GPS
 * and NFC state. Most change and toggle methods read the current state through a matching getter
 * and then write the next state through a setter. The getters' bands and the setters' values must
 * therefore stay aligned, because a written brightness, timeout or volume has to read back as the
 * next step of the cycle. The class keeps no state of its own: everything lives in system settings
 * and services. Hidden platform calls are reached by reflection, and any failure there is logged
 * and swallowed.
 */
package com.zenrivio.batteryadvisor.rank.utils;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;

import com.intel.android.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class DeviceManagement {
	private static final String TAG = "DeviceManagement";
	/**
	 * Band indexes returned by getVolume. Bands 0 to 5 are successive sixths of the DTMF maximum,
	 * and band 6 means the volume is exactly at the maximum.
	 */
	public static final int VOLUME_0 = 0;
	public static final int VOLUME_1 = VOLUME_0 + 1;
	public static final int VOLUME_2 = VOLUME_0 + 2;
	public static final int VOLUME_3 = VOLUME_0 + 3;
	public static final int VOLUME_4 = VOLUME_0 + 4;
	public static final int VOLUME_5 = VOLUME_0 + 5;
	public static final int VOLUME_6 = VOLUME_0 + 6;
	/**
	 * State codes from getBrightStatus. The LOW, MID and HIGH values are also the inclusive upper
	 * bounds of the 0-255 brightness bands. LIGHT_AUTO marks automatic mode, and LIGHT_ERR marks a
	 * missing or out-of-range reading.
	 */
	public static final int LIGHT_AUTO = 0;
	public static final int LIGHT_LOW_PERCENT = 50;
	public static final int LIGHT_MID_PERCENT = 127;
	public static final int LIGHT_HIGH_PERCENT = 255;
	public static final int LIGHT_ERR = -1;
	/**
	 * Timeouts in milliseconds. getScreenTimeOutState rounds the stored setting up to one of these
	 * three values.
	 */
	public static final int SCREEN_OFF_TIME_OUT_15_SECOND = 15000;
	public static final int SCREEN_OFF_TIME_OUT_30_SECOND = 30000;
	public static final int SCREEN_OFF_TIME_OUT_60_SECOND = 60000;

	/**
	 * Flips airplane mode: the current value comes from the settings table, and setAirplaneEnable
	 * writes the opposite value and broadcasts it.
	 */
	public static void changeAirplaneMode(Context context) {
		if (getAirplaneModeStatus(context)) {
			setAirplaneEnable(context, false);
		} else {
			setAirplaneEnable(context, true);
		}
	}

	/**
	 * Each written value is one below a band bound, so it reads back as that band next time. For
	 * example, 126 lies in 51..127 and reads back as MID. The auto and high states still write 49,
	 * and an unreadable state also writes 49. An unlisted status writes 0.
	 */
	public static void changeBrightStatus(final Context context) {
		// Cycles auto -> low -> mid -> high -> auto
		int brightValue = LIGHT_LOW_PERCENT - 1;
		int status = getBrightStatus(context);
		switch (status) {
		case LIGHT_LOW_PERCENT:
			brightValue = LIGHT_MID_PERCENT - 1;
			break;
		case LIGHT_MID_PERCENT:
			brightValue = LIGHT_HIGH_PERCENT - 1;
			break;
		case LIGHT_HIGH_PERCENT:
			startAutoBrightness(context);
			break;
		case LIGHT_AUTO:
			stopAutoBrightness(context);
			break;
		case LIGHT_ERR:
			break;
		default:
			brightValue = 0;
			break;
		}
		// setLight changes the backlight immediately through PowerManager, and setScreenLightValue
		// stores the same value in system settings.
		setLight(context, brightValue);
		setScreenLightValue(context, brightValue);
	}

	/**
	 * Mobile data is read and written by reflection. If the read fails it reports false, so this
	 * call then tries to enable data.
	 */
	public static void changeMobileData(Context context) {
		if (getMobileDataStatus(context)) {
			setMobileDataStatus(context, false);
		} else {
			setMobileDataStatus(context, true);
		}
	}

	/**
	 * A missing rotation setting reads as 0, so the toggle enables auto-rotate in that case.
	 */
	public static void changeRotation(ContentResolver cr) {
		if (getRotationStatus(cr) == 1) {
			setRotationEnable(cr, false);
		} else {
			setRotationEnable(cr, true);
		}
	}

	/**
	 * 15 s goes to 30 s, and 30 s goes to 60 s. Every other state, which in practice is the
	 * 60-second band, resets to 15 s.
	 */
	public static void changeScreenTimeOut(Context context) {
		int value = SCREEN_OFF_TIME_OUT_15_SECOND;
		switch (getScreenTimeOutState(context)) {
		case SCREEN_OFF_TIME_OUT_15_SECOND:
			value = SCREEN_OFF_TIME_OUT_30_SECOND;
			break;
		case SCREEN_OFF_TIME_OUT_30_SECOND:
			value = SCREEN_OFF_TIME_OUT_60_SECOND;
		default:
			break;
		}
		setScreenTimeOut(context, value);
	}

	/**
	 * Cycles the ringer silent -> vibrate -> normal -> silent. Any other mode value is left
	 * unchanged.
	 */
	public static void changeSilentMode(Context context) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int status = getSilentStatus(context);
		switch (status) {
		case AudioManager.RINGER_MODE_SILENT:
			audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			break;
		default:
			break;
		}
	}

	/**
	 * In vibrate ringer mode this cancels any running vibration. Otherwise it starts a 3600 ms
	 * vibration. The ringer mode itself is not changed.
	 */
	public static void changeVibrateState(Context context) {
		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		if (getVibratorState(context)) {
			vibrator.cancel();
		} else {
			vibrator.vibrate(3600);
		}
	}

	/**
	 * Switches the ringer between vibrate and silent. Any mode other than vibrate, including
	 * normal, goes to vibrate.
	 */
	public static void changeVibratorState(Context context) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		if (getVibratorState(context)) {
			setRingerMode(context, AudioManager.RINGER_MODE_SILENT);
		} else {
			setRingerMode(context, AudioManager.RINGER_MODE_VIBRATE);
		}
	}

	/**
	 * Steps the DTMF volume up one sixth of the maximum. With a maximum of 15, the bands 0..5 map
	 * to 2, 5, 7, 10, 12 and 15. Band 6, the maximum itself, falls to the default and wraps the
	 * volume to 0.
	 */
	public static void changeVolume(Context context) {
		int level = 0;
		switch (getVolume(context)) {
		case VOLUME_0:
			level = getMaxVolum(context) / 6;
			break;
		case VOLUME_1:
			level = getMaxVolum(context) / 3;
			break;
		case VOLUME_2:
			level = getMaxVolum(context) / 2;
			break;
		case VOLUME_3:
			level = getMaxVolum(context) * 2 / 3;
			break;
		case VOLUME_4:
			level = getMaxVolum(context) * 5 / 6;
			break;
		case VOLUME_5:
			level = getMaxVolum(context);
			break;
		default:
			break;
		}
		setVolume(context, level);
	}

	public static boolean getAirplaneModeStatus(Context context) {
		ContentResolver cr = context.getContentResolver();
		return (Settings.System.getInt(cr, Settings.System.AIRPLANE_MODE_ON, 0) == 1);
	}

	/**
	 * Auto mode takes priority over the stored brightness value. A missing mode setting throws
	 * SettingNotFoundException, which is logged, and LIGHT_ERR is returned.
	 */
	public static int getBrightStatus(Context context) {
		boolean automicBrightness = false;
		int status = LIGHT_ERR;
		try {
			ContentResolver contenResolver = context.getContentResolver();
			automicBrightness = (Settings.System.getInt(contenResolver,
					Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
			if (automicBrightness) {
				status = LIGHT_AUTO;
			} else {
				// A missing brightness value comes back as LIGHT_ERR (-1), which matches no band,
				// so the status stays LIGHT_ERR.
				int nowValue = Settings.System.getInt(contenResolver,
						Settings.System.SCREEN_BRIGHTNESS, LIGHT_ERR);
				if (nowValue >= 0 && nowValue <= LIGHT_LOW_PERCENT) {
					status = LIGHT_LOW_PERCENT;
				} else if (nowValue > LIGHT_LOW_PERCENT
						&& nowValue <= LIGHT_MID_PERCENT) {
					status = LIGHT_MID_PERCENT;
				} else if (nowValue > LIGHT_MID_PERCENT
						&& nowValue <= LIGHT_HIGH_PERCENT) {
					status = LIGHT_HIGH_PERCENT;
				}
			}
		} catch (Settings.SettingNotFoundException e) {
			Logger.error(TAG, "", e);
		}

		return status;
	}

	public static int getMaxVolum(Context context) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF);
	}

	/**
	 * Calls getMobileDataEnabled on the ConnectivityManager by reflection. Any failure is logged
	 * and reported as false.
	 */
	public static boolean getMobileDataStatus(Context context) {
		ConnectivityManager cm = null;
		Class cmClass = null;
		Method method;
		boolean mobileDataEnable = false;
		cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			cmClass = cm.getClass();
			method = cmClass.getMethod("getMobileDataEnabled");
			mobileDataEnable = (Boolean) method.invoke(cm);
		} catch (Exception e) {
			Logger.error(TAG, "getMobileDataStatus", e);
		}
		return mobileDataEnable;
	}

	/**
	 * Returns the raw ACCELEROMETER_ROTATION value, where 1 means auto-rotate is on. It returns 0
	 * when the setting is missing.
	 */
	public static int getRotationStatus(ContentResolver cr) {
		int accelerometerRotation = 0;
		try {
			accelerometerRotation = Settings.System.getInt(cr,
					Settings.System.ACCELEROMETER_ROTATION);
		} catch (Settings.SettingNotFoundException e) {
			Logger.error(TAG, e.toString());
		}
		return accelerometerRotation;
	}

	/**
	 * Rounds the stored timeout up: 0..15000 gives 15 s, 15001..30000 gives 30 s, and anything
	 * larger gives 60 s. A negative value fails the first test but passes the second, so -1 gives
	 * 30 s. A missing setting leaves the 15 s default.
	 */
	public static int getScreenTimeOutState(Context context) {
		int timeout = SCREEN_OFF_TIME_OUT_15_SECOND;
		try {
			int nowtimeout = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
			if (nowtimeout <= SCREEN_OFF_TIME_OUT_15_SECOND && nowtimeout >= 0) {
				timeout = SCREEN_OFF_TIME_OUT_15_SECOND;
			} else if (nowtimeout <= SCREEN_OFF_TIME_OUT_30_SECOND) {
				timeout = SCREEN_OFF_TIME_OUT_30_SECOND;
			} else if (nowtimeout > SCREEN_OFF_TIME_OUT_30_SECOND) {
				timeout = SCREEN_OFF_TIME_OUT_60_SECOND;
			}
	     } catch (Settings.SettingNotFoundException e) {
			Logger.error(TAG, "getMobileDataStatus", e);
	    }
		return timeout;
	}

	public static int getSilentStatus(Context context) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getRingerMode();
	}

	/**
	 * Sync counts as on only when both background data and master auto-sync are enabled.
	 */
	public static boolean getSyncStatus(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity.getBackgroundDataSetting()
				&& ContentResolver.getMasterSyncAutomatically()) {
			return true;
		}
		return false;
	}

	public static boolean getVibratorState(Context context) {
		return (getSilentStatus(context) == AudioManager.RINGER_MODE_VIBRATE);
	}

	/**
	 * Maps the DTMF volume to a band by comparing it with integer fractions of the maximum. With a
	 * maximum of 15 the thresholds are 2, 5, 7, 10, 12 and 15, so a volume of 6 is band 2. A value
	 * above the maximum falls back to band 0.
	 */
	public static int getVolume(Context context) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int sysVolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
		if (sysVolumeLevel < getMaxVolum(context) / 6)
			sysVolumeLevel = VOLUME_0;
		else if (sysVolumeLevel < getMaxVolum(context) / 3)
			sysVolumeLevel = VOLUME_1;
		else if (sysVolumeLevel < getMaxVolum(context) / 2)
			sysVolumeLevel = VOLUME_2;
		else if (sysVolumeLevel < getMaxVolum(context) * 2 / 3)
			sysVolumeLevel = VOLUME_3;
		else if (sysVolumeLevel < getMaxVolum(context) * 5 / 6)
			sysVolumeLevel = VOLUME_4;
		else if (sysVolumeLevel < getMaxVolum(context))
			sysVolumeLevel = VOLUME_5;
		else if (sysVolumeLevel == getMaxVolum(context))
			sysVolumeLevel = VOLUME_6;
		else
			sysVolumeLevel = VOLUME_0;
		return sysVolumeLevel;
	}

	public static int getVolumeMax(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF);
	}

	/**
	 * The turning-on state counts as enabled and the turning-off state counts as disabled. Unknown
	 * states count as disabled.
	 */
	public static boolean isBluetoothEnable() {
		boolean enable;
		int status = BluetoothAdapter.getDefaultAdapter().getState();
		switch (status) {
		case BluetoothAdapter.STATE_OFF:
		case BluetoothAdapter.STATE_TURNING_OFF:
			enable = false;
			break;
		case BluetoothAdapter.STATE_TURNING_ON:
		case BluetoothAdapter.STATE_ON:
			enable = true;
			break;
		default:
			enable = false;
			break;
		}
		return enable;
	}

	public static boolean isGpsEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// getProviders(true) lists enabled providers; GPS counts only when it is among them.
		List<String> accessibleProviders = locationManager
				.getProviders(true);
		return (accessibleProviders != null && accessibleProviders.contains(LocationManager.GPS_PROVIDER));
	}

	/**
	 * Checks the stored list of allowed location providers for the substring "gps". A missing list
	 * gives false.
	 */
	public static boolean isGpsOpen(Context context) {
		String str = Settings.System.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (str != null && str.contains("gps")) {
			return true;
		} else {
			return false;
		}
	}

	@TargetApi(10)
	public static boolean isNFCEnable(Context context) {
		NfcManager nfcManager = (NfcManager) context
				.getSystemService(Context.NFC_SERVICE);
		// A device without NFC hardware yields a null adapter, which is reported as disabled.
		NfcAdapter mAdapter = nfcManager.getDefaultAdapter();
		return (mAdapter != null && mAdapter.isEnabled());
	}

	public static boolean isWifiEnable(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}

	/**
	 * The settings write alone does not notify anyone. The AIRPLANE_MODE broadcast carrying the
	 * "state" extra tells receivers that the mode changed.
	 */
	public static void setAirplaneEnable(Context context, boolean enable) {
		ContentResolver cr = context.getContentResolver();
		Settings.System.putInt(cr, Settings.System.AIRPLANE_MODE_ON, (enable ? 1
				: 0));
	    Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
	    intent.putExtra("state", enable);
	    context.sendBroadcast(intent);
	}

	public static void setBlueTooth(boolean enabled) {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (enabled) {
			bluetoothAdapter.enable();
		} else {
			bluetoothAdapter.disable();
		}
	}

	/**
	 * Calls PowerManager's non-public setBacklightBrightness through reflection, with
	 * setAccessible needed to reach it. Any failure is only logged, so the stored brightness
	 * setting can still change without a visible effect.
	 */
	public static void setLight(Context context, int nowValue) {
		final String methodName = "setBacklightBrightness";
		Method method = null;
		try {
			Class<?> powerManagerClass = PowerManager.class;
			method = powerManagerClass.getDeclaredMethod(methodName,
					new Class[] { int.class });
			method.setAccessible(true);
			method.invoke(context.getSystemService(Context.POWER_SERVICE), nowValue);
		} catch (Exception e) {
			Logger.error(TAG, "setLight", e);
		}
	}

	/**
	 * Reads ConnectivityManager's private mService field and calls setMobileDataEnabled on that
	 * object. Any step that throws is logged, and the state is then left unchanged.
	 */
	private static void setMobileDataStatus(Context context, boolean enabled) {
		ConnectivityManager cm = null;
		Field iConnectivityManagerField = null;
		Object iConnectivityManager = null;
		Method getMobileDataEnabledMethod = null;
		Class iConnectivityManagerClass = null;
		cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			iConnectivityManagerField = Class.forName(
					cm.getClass().getName()).getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			iConnectivityManager = iConnectivityManagerField.get(cm);
			iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());
			getMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled", boolean.class);
			getMobileDataEnabledMethod.setAccessible(true);
			getMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		} catch (Exception e) {
			Logger.error(TAG, "getMobileDataStatus", e);
		}
	}

	public static void setRingerMode(Context context, int ringerMode) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setRingerMode(ringerMode);
	}

	/**
	 * After writing the setting, notifyChange on its URI lets content observers see the new
	 * rotation value.
	 */
	public static void setRotationEnable(ContentResolver cr, boolean enable) {
		int accelerometerRotation = enable ? 1 : 0;
		Uri rotationUri = Settings.System.getUriFor("accelerometer_rotation");
		Settings.System.putInt(cr, "accelerometer_rotation",
				accelerometerRotation);
		cr.notifyChange(rotationUri, null);
	}

	public static void setScreenLightValue(Context context, int lightValue) {
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, lightValue);
	}

	public static void setScreenTimeOut(Context context, int value) {
		Settings.System.putInt(context.getContentResolver(),
						Settings.System.SCREEN_OFF_TIMEOUT, value);
	}

	public static void setSyncEnable(boolean isAuto) {
		ContentResolver.setMasterSyncAutomatically(isAuto);
	}

	public static void setVolume(Context context, int nowVolume) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_DTMF, nowVolume, 0);
	}

	public static void setWifiEnabled(Context context, boolean enabled) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(enabled);
	}

	public static void startAutoBrightness(Context context) {
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	public static void stopAutoBrightness(Context context) {
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	/**
	 * Transitional states are treated as their target state. For example, turning-on is disabled
	 * just as on is. Unknown states are ignored.
	 */
	public static void toggleBlueTooth() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		int status = bluetoothAdapter.getState();
		switch (status) {
		case BluetoothAdapter.STATE_OFF:
		case BluetoothAdapter.STATE_TURNING_OFF:
			bluetoothAdapter.enable();
			break;
		case BluetoothAdapter.STATE_TURNING_ON:
		case BluetoothAdapter.STATE_ON:
			bluetoothAdapter.disable();
			break;
		default:
			break;
		}
	}

	public static void toggleSync(Context context) {
		if (getSyncStatus(context)) {
			setSyncEnable(false);
		} else {
			setSyncEnable(true);
		}
	}

	/**
	 * Reads the Wi-Fi state directly from WifiManager and writes the opposite value through
	 * setWifiEnabled.
	 */
	public static void toggleWiFi(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			setWifiEnabled(context, false);
		} else {
			setWifiEnabled(context, true);
		}
	}
}
