/*
 * Reads telephony identifiers and reports whether the device is online. listenServiceState
 * registers a shared listener that writes the volatile serviceState field, and isConnected reads
 * that field only for mobile networks; until the listener fires, the field keeps STATE_IN_SERVICE.
 * Failures are caught and either logged or turned into null or false.
 */
package jp.co.garleren.rightsmanagement.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

/**
* デバイス情報
*/
public class DeviceInfo {

	/** サービスステート */
	private static volatile int serviceState = ServiceState.STATE_IN_SERVICE;

	/**
	 * デバイスIDを取得する.
	 *
	 * @param context 親アプリケーションのコンテキスト
	 * @return デバイスID
	 */
	public static String getDeviceId2(Context context) {
		String deviceId = null;
		try {
			TelephonyManager manager =
					(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// Stays null if the service lookup or this call throws.
			deviceId = manager.getDeviceId();
		}
		catch(Exception e) {
			LogUtil.logError("GetDeviceId Error");
		}

		return deviceId;
	}

	/**
	 * シリアル番号を取得する.
	 * @param context 親アプリケーションのコンテキスト
	 * @return シリアル番号
	 */
	public static String getSimSerialNumber2(Context context) {
		String simSerialNo = null;
		try {
			TelephonyManager manager =
					(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			simSerialNo = manager.getSimSerialNumber();
		}
		catch(Exception e) {
			LogUtil.logError("GetSimSerialNumber Error");
		}
		return simSerialNo;
	}

	/**
	 * サービスステートを検知する.
	 * @param context 親アプリケーションのコンテキスト
	 * @param activity 未使用
	 */
	public static void listenServiceState(Context context, boolean activity) {
		// A null context does nothing; each call registers the same static listener.
		if(context != null) {
			try {
				TelephonyManager manager =
						(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				manager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
			} catch (Exception e) {
				LogUtil.logError("Setup Error");
			}
		}
	}

	/**
	 * オンライン・オフライン判定を行う.
	 * @param context 親アプリケーションのコンテキスト
	 * @return オンライン・オフライン
	 */
	public static boolean isConnected(Context context) {
		boolean result = false;
		try {
			ConnectivityManager connMgr =
					(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connMgr.getActiveNetworkInfo();
			if (info != null) {
				// モバイル回線の場合はサービスステートも確認する
				if(info.getType() == ConnectivityManager.TYPE_MOBILE) {
					LogUtil.logDebug("AndroidUtility#isConnected");
					if(info.isConnected()) {
						if(serviceState == ServiceState.STATE_IN_SERVICE) {
							result = true;
						}
					}
				}
				else {
					result = info.isConnected();
				}
			}
		} catch(Exception e) {
			// Any exception, a null context included, gives offline.
			result = false;
		}
		return result;
	}

	/**
	 * PhoneStateListener.
	 */
	private static PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onServiceStateChanged(ServiceState sState) {
			// Names indexed by the state value, from STATE_IN_SERVICE at 0 to STATE_POWER_OFF at
			// 3.
			String serviceStates[] = {"STATE_IN_SERVICE", "STATE_OUT_OF_SERVICE",
					"STATE_EMERGENCY_ONLY", "STATE_POWER_OFF"};
			// Runs on the listener's thread; the field is volatile, so isConnected sees the new
			// value.
			serviceState = sState.getState();
			LogUtil.logDebug("PhoneStateListener#onServiceStateChanged ["
			+ serviceStates[serviceState] + "]");
		}
	};
	
}
