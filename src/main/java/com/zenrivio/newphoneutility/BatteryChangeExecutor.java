/*
 * Records a battery snapshot each time collect runs. It reads level, voltage and charging from the
 * battery intent in the Bundle, then screen and radio settings, the time zone and the OS release.
 * It then walks the running processes to record each distinct package and to sum CPU, memory and
 * per-uid traffic, and writes both through DBUtils. match allows a report once DBUtils holds at
 * least mLeastCount snapshot rows, and report returns the stored apps and snapshots as one JSON
 * object.
 */
package com.zenrivio.newphoneutility;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.newphoneutility.utils.CpuUtil;
import com.zenrivio.newphoneutility.utils.DBUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatteryChangeExecutor implements BaseExecutor {
	private static final String TAG = "BatteryChangeExecutor";
	public static final String BATTERY_INTENT_TAG = "battery_intent";
	/**
	 * Minimum number of snapshot rows before match returns true; setLeaseCount changes it.
	 */
	private int mLeastCount = 5;
	private Context mContext;

	public BatteryChangeExecutor(Context context) {
		if (context != null) {
			this.mContext = context.getApplicationContext();
		}
	}

	@Override
	public void collect(Bundle args) {
		Intent batteryInt = (Intent) args.getParcelable(BATTERY_INTENT_TAG);
		int battery_level = -1;
		int battery_voltage = -1;
		boolean battery_charging = false;
		if (batteryInt != null) {
			int level = batteryInt.getIntExtra("level", -1);
			int scale = batteryInt.getIntExtra("scale", -1);
			// Percent of full charge, e.g. level 150 on scale 200 gives 75. It stays -1 when there
			// is no intent.
			battery_level = level * 100 / scale;
			battery_voltage = batteryInt.getIntExtra("voltage", -1);
			int status = batteryInt.getIntExtra("status", -1);
			// Only status 2 counts as charging.
			battery_charging = status == 2;
		}
		int screen_light = -1;
		try {
			// Stays -1 when the setting is missing; the exception is logged only at debug level.
			screen_light = Settings.System.getInt(this.mContext.getContentResolver(), "screen_brightness");
		} catch (Settings.SettingNotFoundException e) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "", e);
			}
		}
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.getDefault());
		// Pattern "Z" formats the current offset from UTC, e.g. +0100.
		String time_zone = sdf.format(cal.getTime());
		String device_version = Build.VERSION.RELEASE;
		try {
			device_version = new String(device_version.getBytes("UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "", e);
			}
		}
		String wifi_state = getWifiState(this.mContext);
		String dataplan_state = getDataPlanState(this.mContext);

		// Stays empty if any step below throws, e.g. when getDefaultAdapter returns null.
		String Bluetooth_state = "";
		try {
			// Gives this background thread a Looper before the adapter is fetched. prepare is
			// called only when the thread has none, because a second call would throw.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			Bluetooth_state = getBluetoothState(btAdapter.getState());
		} catch (Exception e) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "", e);
			}
		}
		int screen_timeout = 0;
		try {
			screen_timeout = Settings.System.getInt(this.mContext.getContentResolver(), "screen_off_timeout");
			// Converts milliseconds to seconds, e.g. 30000 becomes 30. The value stays 0 if the
			// setting is missing.
			screen_timeout /= 1000;
		} catch (Settings.SettingNotFoundException e) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "", e);
			}
		}
		DBUtils db = null;
		try {
			db = new DBUtils(this.mContext);
		} catch (Exception e) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "", e);
			}
		}
		// Without a database nothing is stored, and every value gathered above is dropped.
		if (db != null) {
			String time_stamp = db.getCurrentTime();
			ActivityManager activityManager = (ActivityManager) this.mContext.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
			// pidArray keeps the order of procInfos, so memoryInfos[i] below belongs to
			// procInfos.get(i).
			int[] pidArray = new int[procInfos.size()];
			for (int j = 0; j < pidArray.length; j++) {
				pidArray[j] = procInfos.get(j).pid;
			}
			Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(pidArray);
			PackageManager pm = this.mContext.getPackageManager();

			long total_cpu_usage = 0L;
			long total_memory_usage = 0L;
			long total_wireless_send = 0L;
			long total_wireless_received = 0L;

			HashSet<String> packageSet = new HashSet();
			HashSet<Integer> uidSet = new HashSet<Integer>();
			List packageList = new ArrayList();
			for (int i = 0; i < procInfos.size(); i++) {
				// Only the first package in each process's list is used; empty names and "android"
				// are skipped.
				String packageName = procInfos.get(i).pkgList[0];
				if (!TextUtils.isEmpty(packageName)) {
					if (!packageName.equals("android")) {
						// Package details are recorded once per package, while CPU and memory are
						// added for every process and traffic once per uid.
						if (!packageSet.contains(packageName)) {
							packageSet.add(packageName);
							int m_version_code = 0;
							boolean m_is_system_apk = false;
							try {
								PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
								// Bit 0 of the application flags sets isa. If the lookup fails,
								// vcd and isa stay 0 but the entry is still added.
								m_is_system_apk = (packageInfo.applicationInfo.flags & 0x1) == 1;
								m_version_code = packageInfo.versionCode;
							} catch (PackageManager.NameNotFoundException e) {
								if (Logger.isLoggable(TAG, Log.DEBUG)) {
									Logger.d(TAG, "", e);
								}
							}
							JSONObject json = new JSONObject();
							try {
								json.put("pkg", packageName);
								json.put("vcd", m_version_code);
								json.put("isa", m_is_system_apk ? 1 : 0);
								packageList.add(json.toString());
							} catch (JSONException e) {
								if (Logger.isLoggable(TAG, Log.DEBUG)) {
									Logger.d(TAG, "", e);
								}
							}
						}

						int pid = procInfos.get(i).pid;
						long mCPUUsage = getAppCpuUsage(pid);
						total_cpu_usage += mCPUUsage;

						// PSS is added for every process, including several processes of one
						// package.
						total_memory_usage += memoryInfos[i].getTotalPss();

						// Traffic counts are the uid's bytes since boot, added once per uid.
						if (uidSet.add(procInfos.get(i).uid)) {
							total_wireless_send += TrafficStats.getUidTxBytes(procInfos.get(i).uid);

							total_wireless_received += TrafficStats.getUidRxBytes(procInfos.get(i).uid);
						}
					}
				}
			}
			// The app list is written first. If that write throws, the method returns and no
			// snapshot row is written.
			try {
				db.insertRunningAppTable(packageList);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.d(TAG, "", e);
				}
				return;
			}
			try {
				// packageList is passed again together with the totals, battery fields and
				// settings gathered above.
				db.insertBatterySnapShotTable(time_stamp, packageList, total_cpu_usage, total_memory_usage, total_wireless_send, total_wireless_received, battery_level, battery_voltage, screen_light, time_zone, wifi_state, dataplan_state, Bluetooth_state, screen_timeout, battery_charging ? 1 : 0, device_version);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.d(TAG, "", e);
				}
			}
		}
	}

	/**
	 * Only states 3 and 1 produce a value; every other state returns an empty string.
	 */
	private String getWifiState(Context con) {
		String ret = "";
		android.net.wifi.WifiManager wi_con = (android.net.wifi.WifiManager) con.getSystemService(Context.WIFI_SERVICE);
		switch (wi_con.getWifiState()) {
			case 3:
				ret = "on";
				break;
			case 1:
				ret = "off";
				break;
			case 2:
			default:
				ret = "";
		}
		return ret;
	}

	private String getDataPlanState(Context con) {
		ConnectivityManager conMan = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);

		// This value is kept if the network info for type 0 is null or any call throws. Otherwise
		// it becomes "on" when connected or connecting, and "off" when not.
		String dataplan_states = "no data plan";
		try {
			android.net.NetworkInfo mobile = conMan.getNetworkInfo(0);
			boolean bConnectedOrConnecting = mobile.isConnectedOrConnecting();
			dataplan_states = bConnectedOrConnecting ? "on" : "off";
		} catch (Exception e) {
		}
		return dataplan_states;
	}

	/**
	 * Any state code not listed returns an empty string.
	 */
	private String getBluetoothState(int state) {
		String ret = "";
		switch (state) {
			case 0:
				ret = "disconnecting";
				break;
			case 3:
				ret = "disconnected";
				break;
			case 2:
				ret = "connected";
				break;
			case 1:
				ret = "connecting";
				break;
			case 10:
				ret = "off";
				break;
			case 11:
				ret = "turning on";
				break;
			case 12:
				ret = "on";
				break;
			case 13:
				ret = "turning off";
		}
		return ret;
	}

	// Sums utime, stime, cutime and cstime read from /proc/<pid>/stat.
	public long getAppCpuTime(int pid) {
		long mCPUTimes = 0L;
		String uti = null;
		FileInputStream mFileStream = null;
		try {
			mFileStream = new FileInputStream("/proc/" + pid + "/stat");
			byte[] buffer = new byte['Ѐ'];
			ByteArrayOutputStream mOutputStream = new ByteArrayOutputStream();
			int read;
			while ((read = mFileStream.read(buffer)) != -1) {
				mOutputStream.write(buffer, 0, read);
			}
			uti = mOutputStream.toString();
			mOutputStream.close();
		} catch (FileNotFoundException e) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "", e);
			}
		} catch (IOException e) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "", e);
			}
		} finally {
			if (mFileStream != null) {
				try {
					mFileStream.close();
				} catch (IOException e) {
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.d(TAG, "", e);
					}
				}
			}
		}
		if (uti != null) {
			// The stat text is split on single spaces, and the values at indices 13 to 16 are
			// summed. These are accumulated clock ticks, not a rate.
			String[] mSplits = uti.split(" ");
			if ((mSplits != null) && (mSplits.length >= 17)) {
				long utime = Long.parseLong(mSplits[13]);
				long stime = Long.parseLong(mSplits[14]);
				long cutime = Long.parseLong(mSplits[15]);
				long cstime = Long.parseLong(mSplits[16]);
				mCPUTimes = utime + stime + cutime + cstime;
			}
		} else {
			// An unreadable stat file, e.g. for a process that has exited, gives 0.
			mCPUTimes = 0L;
		}
		return mCPUTimes;
	}

	// Uses the hidden Process.readProcFile; falls back to parsing the stat file when it is missing.
	private long getAppCpuUsage(int pid) {
		long cpuTime = 0L;
		try {
			long[] mUsage = new long[7];
			java.lang.reflect.Method mProcUtils = android.os.Process.class.getMethod("readProcFile", new Class[]{String.class, int[].class, String[].class, long[].class, float[].class});
			mProcUtils.invoke(null, new Object[]{"/proc/" + pid + "/stat", CpuUtil.PROCESS_STATS_FORMAT, null, mUsage, null});
			// Only the first two parsed values are summed here, while the fallback sums four
			// fields, so the two paths can give different totals.
			cpuTime = mUsage[0] + mUsage[1];
		} catch (NoSuchMethodException e) {
			// Only a missing method falls back to the file parser. Access, argument or invocation
			// failures return 0.
			cpuTime = getAppCpuTime(pid);
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "", e);
			}
		} catch (IllegalAccessException e) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "", e);
			}
		} catch (IllegalArgumentException e) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "", e);
			}
		} catch (InvocationTargetException e) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "", e);
			}
		}
		return cpuTime;
	}

	@Override
	public boolean match() {
		// Any exception leaves this false. With the default of 5, a count of 4 gives false and a
		// count of 5 gives true.
		boolean canreport = false;
		try {
			DBUtils db = new DBUtils(this.mContext);
			int count = db.getBssCount();
			if (count >= this.mLeastCount) {
				canreport = true;
			}
		} catch (Exception e) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "", e);
			}
		}
		return canreport;
	}

	@Override
	public JSONObject report() {
		// Stays null when mContext is null or DBUtils cannot be built. A JSONException keeps any
		// keys already put.
		JSONObject json = null;
		if (this.mContext != null) {
			DBUtils db = null;
			try {
				db = new DBUtils(this.mContext);
			} catch (Exception e) {
			}
			if (db != null) {
				json = new JSONObject();
				try {
					JSONArray appsArry = db.getAppsJSONArray();
					json.put("app", appsArry);
					JSONArray bssArry = db.getBatterySnapshotsJSONArray();
					json.put("bss", bssArry);
				} catch (JSONException e) {
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.d(TAG, "", e);
					}
				}
			}
		}
		return json;
	}

	/**
	 * Sets the mLeastCount threshold that match uses.
	 */
	public void setLeaseCount(int count) {
		this.mLeastCount = count;
	}
}
