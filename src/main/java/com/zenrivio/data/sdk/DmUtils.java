package com.zenrivio.data.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentExActivity;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.fragment.toolkit.CapabilityInflatable;
import com.zenrivio.resources.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Data Monitor Utility
 * All utils methods required by Data Monitor feature should be put here. 
 */
public class DmUtils {
	public final static String TAG = "DmUtils";
	
	//constants for data format
	public final static long KB = 1024;
	public final static long MB = KB*1024;
	public final static long GB = MB*1024;
	
	/**
	 * Change time format like the following: mm-dd-yyyy --> yyyy-mm-dd
	 * 
	 * @param date
	 * @return
	 */
	public static String dateFormatChange(String date) {
		// mm-dd-yyyy -> yyyy-mm-dd
		String monthValue = date.substring(0, 2);
		// Reads fixed offsets: 0-1 month, 3-4 day, 6-9 year. Separators are never checked, so
		// "11/08/2013" also gives "2013-11-08". Input shorter than 10 characters throws
		// StringIndexOutOfBoundsException.
		String dayValue = date.substring(3, 5);
		String yearValue = date.substring(6, 10);
		return yearValue + "-" + monthValue + "-" + dayValue;
	}
	
	/**
	 * @param value  data usage in Byte
	 * @return formatted data size
	 */
	public static String formatData(Context context, double value) {
		// Negative usage is shown as zero bytes.
		if(value < 0) {
			value = 0;
		}
		
		StringBuilder builder = new StringBuilder();
		// US symbols keep '.' as the decimal point whatever the device locale is. "0.##" shows at
		// most two decimals and drops trailing zeros, so 1.50 prints as "1.5".
		DecimalFormat dFormat = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
		// Comparisons are strict, so exactly 1024 bytes prints as "1024" with the byte unit, not
		// "1" KB. 1536 prints as "1.5" KB.
		if(value > GB) {
			builder.append(dFormat.format((value / GB) ))
				.append(context.getString(R.string.dm_unit_GB));
		} else if(value > MB) {
			builder.append(dFormat.format((value / MB) ))
				.append(context.getString(R.string.dm_unit_MB));
		} else if(value > KB) {
			builder.append(dFormat.format((value / KB) ))
				.append(context.getString(R.string.dm_unit_KB));
		} else {
			builder.append(dFormat.format(value))
				.append(context.getString(R.string.dm_unit_B));
		}

		return builder.append("").toString();
	}

	/**
	 * @param value  data usage in Byte
	 * @param alertTh  data alarm threshold
	 * @return formatted String: data size / percentage of alertTh
	 */
	public static String formatData(Context context, double value, float alertTh) {
		if (value < 0) {
			value = 0;
		}
		if (alertTh < 0) {
			alertTh = 0;
		}
		
		StringBuilder value_string = new StringBuilder();
		DecimalFormat dFormat = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
		if(value > GB) {
			value_string.append(dFormat.format((value / GB) ))
				.append(context.getString(R.string.dm_unit_GB));
		} else if(value > MB) {
			value_string.append(dFormat.format((value / MB) ))
				.append(context.getString(R.string.dm_unit_MB));
		} else if(value > KB) {
			value_string.append(dFormat.format((value / KB) ))
				.append(context.getString(R.string.dm_unit_KB));
		} else {
			value_string.append(dFormat.format(value))
				.append(context.getString(R.string.dm_unit_B));
		}

		// alertTh is a fraction of the threshold, and adding 0.5 before the int cast rounds half
		// up. For example, 0.855 gives 85.5 + 0.5 = 86, shown as "86%".
		double percent = (100 * alertTh) + 0.5;
		String percen_string = ((int) percent) + "";

		StringBuilder builder = new StringBuilder();
		builder.append(value_string).append(" / ").append(percen_string).append("%");
		return builder.toString();
	}
	
	public static String formatDataInt(Context context, double value) {
		if(value < 0) {
			value = 0;
		}
		
		StringBuilder builder = new StringBuilder();
		if(value > GB) {
			// The int cast truncates, so 1.9 GB shows as "1" GB.
			builder.append(String.valueOf((int)(value / GB) ))
				.append(context.getString(R.string.dm_unit_GB));
		} else if(value > MB) {
			builder.append(String.valueOf((int)(value / MB) ))
				.append(context.getString(R.string.dm_unit_MB));
		} else if(value > KB) {
			builder.append(String.valueOf((int)(value / KB) ))
				.append(context.getString(R.string.dm_unit_KB));
		} else {
			builder.append(String.valueOf((int)value))
				.append(context.getString(R.string.dm_unit_B));
		}

		return builder.append("").toString();
	}
	
	
	/**
	 * Get uid via packageName
	 * @param context
	 * @param packageName the name of a package
	 * @return the uid of an application's package 
	 */
	public static int getApplicationUid(Context context, String packageName) {
		// 0 is returned when context is null, packageName is empty, or the lookup throws. Every
		// failure is swallowed.
		int appUid = 0;
		if (context != null) {
			PackageManager pm = context.getPackageManager();
			if (pm != null && !TextUtils.isEmpty(packageName)) {
				try {
					ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
					appUid = appInfo.uid;
				} catch (Exception e) {
				}
			}
		}
		return appUid;
	}

	
	/**
	 * @return the date of bill cycle in String format: mm/dd/yyyy
	 */
	public static String getBillDate(int billCycle) {
		Calendar currentCalendar = Calendar.getInstance();
		int currentDay_int = currentCalendar.get(Calendar.DAY_OF_MONTH);

		Calendar calendar = Calendar.getInstance();
		// Before the bill day in this month, the current cycle started in the previous month.
		if (currentDay_int < billCycle) {
			calendar.add(Calendar.MONTH, -1);
		}
		// Clamp to the month's length, so bill day 31 in February gives the 28th or 29th. Today
		// March 10 with billCycle 15 gives 02/15.
		int day = Math.min(billCycle, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.DAY_OF_MONTH, day);
		// The fixed MM/dd/yyyy output can be read back by dateFormatChange and
		// getDayCountOfPeriod.
		return DateFormat.format("MM/dd/yyyy", calendar.getTimeInMillis()).toString();
	}

	/**
	 * Get current bill cycle
	 * @param billCycle
	 * @param context
	 * @return string
	 */
	public static String getBillDate(int billCycle, Context context) {
		Calendar currentCalendar = Calendar.getInstance();
		int currentDay_int = currentCalendar.get(Calendar.DAY_OF_MONTH);

		Calendar calendar = Calendar.getInstance();
		if (currentDay_int < billCycle) {
			calendar.add(Calendar.MONTH, -1);
		}
		int day = Math.min(billCycle, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.DAY_OF_MONTH, day);
		// Device-locale format is for display only. Its layout varies, so it cannot be fed to
		// getDayCountOfPeriod.
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		return dateFormat.format(calendar.getTimeInMillis());
	}
	
	/**
	 * @return current date in String format: mm/dd/yyyy
	 */
	public static String getCurrentDay() {
		return DateFormat.format("MM/dd/yyyy", System.currentTimeMillis()).toString();
	}
	
	/**
	 * @param context
	 * @return current date in the device's date format
	 */
	public static String getCurrentDay(Context context) {
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		Calendar calendar = Calendar.getInstance();
		return dateFormat.format(calendar.getTime());
	}

	/**
	 * Generate date list
	 * @param day1  yyyy-mm-dd format
	 * @param day2  yyyy-mm-dd format
	 * @return the date list from day1 to day2, including day1 and day2 
	 */
	public static String[] getDateArray(String day1, String day2) {
		ArrayList<String> dateList = new ArrayList<String>();
		// day1 is always included, even when it is after day2, so the result is never empty.
		// Malformed dates make Date.valueOf throw IllegalArgumentException.
		dateList.add(day1);
		long day1_long = Date.valueOf(day1).getTime();
		long day2_long = Date.valueOf(day2).getTime();
		Calendar enumCal = Calendar.getInstance();
		enumCal.setTimeInMillis(day1_long);
		enumCal.add(Calendar.DAY_OF_MONTH, 1);
		long enumDay_long = enumCal.getTimeInMillis();

		while (enumDay_long <= day2_long) {
			String enumDayString = DateFormat.format("yyyy-MM-dd", new Date(enumDay_long)).toString();
			dateList.add(enumDayString);
			enumCal.add(Calendar.DAY_OF_MONTH, 1);
			enumDay_long = enumCal.getTimeInMillis();
		}

		return dateList.toArray(new String[0]);
	}

	/**
	 * Calculate the current period (e.g. Nov.8 - Dec.1)
	 * @param startDay mm/dd/yyyy
	 * @param endDay mm/dd/yyyy
	 * @return the count of days from start day to end day, plus the endDay itself
	 */
	public static int getDayCountOfPeriod(String startDay, String endDay) {
		String startDay_yyyy_MM_dd = dateFormatChange(startDay);
		long startDayTime = Date.valueOf(startDay_yyyy_MM_dd).getTime();
		String endDay_yyyy_MM_dd = dateFormatChange(endDay);
		long endDayTime = Date.valueOf(endDay_yyyy_MM_dd).getTime();
		// Inclusive count, rounded to whole days: 11/08/2013 to 11/10/2013 gives 2 + 1 = 3.
		long dayCount = Math.round((endDayTime - startDayTime) / (double) (24 * 60 * 60 * 1000)) + 1;

		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "start day = " + startDay + ", end day = " + endDay
					+ ", startDayTime = " + startDayTime + ", endDayTime = " + endDayTime
					+ ", period(days) = " + dayCount);
		}
		return (int) dayCount;
	}


	/**
	 * Invoke a method with the given parameterFor example:
	 * ConnectivitManager connectivityManager = (ConnectivityManager)
	 * context.getSystemService("connectivity"); boolean ret =
	 * (Boolean)invokeMethod(connectivityManager, "getBackgroundDataSetting",
	 * null, null);
	 *  ITelephony iTelephony = (ITelephony) invokeMethod(telephonyManager,
	 * "getITelephony", null, null); the purpose of this method is to retrieve
	 * content from hidden interfaces of android.net.ConnectivityManager and
	 * com.android.internal.telephony.ITelephony.
	 * To call the hidden methods, use this method in this way.
	 */
	private static Object invokeMethod(Object target, String methodName, Object[] args, Class<?>[] paramTypes)
					throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

		// getMethod finds only public methods, including inherited ones, with exactly these
		// parameter types.
		Method method = target.getClass().getMethod(methodName, paramTypes);
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			// When debug logging is on, args[0] is read, so args must then hold at least one
			// element.
			Logger.debug(TAG, "invoke method: " + method.getName() + "(" + args[0].toString() + ")");
		}
		// Exceptions thrown by the invoked method arrive wrapped in InvocationTargetException.
		return method.invoke(target, args);
	}



	/**
	 * Check network status.
	 */
	public static boolean isMobileNetworkConnected(Context context) {
		boolean mobileConnected = false;

		if (null != context) {
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (null != mobileNetworkInfo && mobileNetworkInfo.isConnected()) {
				mobileConnected = true;
			}
			Logger.debug(TAG, "Mobile status: " + mobileConnected);

			// Wi-Fi state is only logged and never changes the result.
			NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			boolean wifiConnected = (null != wifiInfo) && wifiInfo.isConnected();
			Logger.debug(TAG, "Wifi status: " + wifiConnected);
		}
		return mobileConnected;
	}


	/**
	 * Check the given permission on this device. It is an encapsulation of
	 * context.getPackageManager().checkPermission(permission, packageName)
	 * @param permission Permission string to check
	 * @param packageName package that requests the permission
	 * @return true if package has the permission; false if not.
	 */
	public static boolean isPermissionGranted(Context context, String permission, String packageName) {
		boolean status = false;
		// A null context or missing PackageManager yields false.
		if (context != null) {
			PackageManager pkgManager = context.getPackageManager();
			if (pkgManager != null) {
				status = PackageManager.PERMISSION_GRANTED == pkgManager.checkPermission(permission, packageName);
			}
		}
		return status;
	}

	
	private static boolean isSystemApp(Context context) {
		boolean isSystemPackage = false;
		ApplicationInfo appInfo = context.getApplicationInfo();
		
		// This checks the calling app's own flags, not any other package.
		if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
			Logger.debug(TAG, "system application");
			isSystemPackage = true;
		} else {
			Logger.debug(TAG, "non-system application");
		}
		return isSystemPackage;
	}


	/**
	 * Switch the data connection status on or off
	 * @param on - switch setting
	 * @param context
	 */
	public static void setDataSwitch(Context context, boolean on) {
		try {
			// Below Lollipop the switch goes through ConnectivityManager by reflection.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				Object[] args = { on };
				// Boolean.TYPE is the primitive boolean, which the method signature must match.
				Class<?>[] parameterTypes = { Boolean.TYPE };
				invokeMethod(cm, "setMobileDataEnabled", args, parameterTypes);
			} else {
				// From Lollipop on, only a system app calls TelephonyManager. Any other app just
				// shows a dialog pointing the user to settings.
				if (isSystemApp(context)) {
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					Object[] args = { on };
					Class<?>[] parameterTypes = { boolean.class }; // parameter type of setDataEnabled
					invokeMethod(tm, "setDataEnabled", args,  parameterTypes);
				} else {
					showAlert(context);
				}
			}
		} catch (Exception e) {
			// All failures are logged and swallowed, so the caller never learns whether the switch
			// changed.
			Logger.warn(TAG,"setDataSwitch", e);
		}
	}
	
	@SuppressLint("InflateParams")
	private static void showAlert(final Context context) {	
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.data_switch_alert, null);
		AlertDialog.Builder mTipBuilder = new AlertDialog.Builder(context)
							.setView(view)
							.setPositiveButton(R.string.ok_string, 1,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent();
											// Before Lollipop the dialog opens the data roaming
											// settings, and later the data usage screen is opened
											// by explicit component.
											if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
												intent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
											} else {
												ComponentName cn = new ComponentName("com.android.settings", 
														"com.android.settings.Settings$DataUsageSummaryActivity");
												intent.setComponent(cn);
											}
											// An already running instance of the settings screen
											// is brought forward instead of starting a new one.
											intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
											context.startActivity(intent);
										}
									});

		mTipBuilder.create().show();
		
	}
	
    
    /**
     * Start the corresponding fragment
     * @param context
     * @param fragmentName
     * @param id
     * @param tag
     * @param backStack
     * @param args
     * @return boolean true false
     */
    public static boolean startFragment(Context context, String fragmentName, int id, String tag, String backStack, Bundle args) {
    	if (Logger.isLoggable(TAG, Log.DEBUG)) {
    		Logger.debug(TAG, "startFragment : " + fragmentName + " :" + id + " :" + tag);
    	}
		try {
			// A null fragmentName returns false without touching the fragment manager.
			if (fragmentName != null) {
				@SuppressWarnings("deprecation")
				FragmentEx frag = (FragmentEx) FragmentEx.instantiate(context, fragmentName);
				// The context is cast to Activity here and to FragmentExActivity below, so it must
				// be one.
				if (frag instanceof CapabilityInflatable) {
					((CapabilityInflatable)frag).onInflate2((Activity)context, null, null);
				} else if (Logger.isLoggable(TAG, Log.WARN)) {
					Logger.warn(TAG, "Instantiating an non-CapabilityInflatable fragment - " + fragmentName);
				}

				if (args != null) {
					frag.setArguments(args);
				}
				FragmentExActivity fExAct = (FragmentExActivity) context;
				FragmentManagerEx fm = fExAct.getFragmentManagerEx();
				FragmentHolder thisFragment;
				// A non-null tag takes precedence over id when finding the current fragment to
				// hide.
				if (tag != null) {
					thisFragment = fm.findFragmentByTag(tag);
				} else {
					thisFragment = fm.findFragmentById(id);
				}
		        FragmentTransactionEx ft = fm.beginTransaction();
		        if (thisFragment != null) {
					// The current fragment is hidden rather than removed, so popping the back
					// stack can show it again.
					ft.hide(thisFragment.get()); 
				}
		        ft.add(id, frag, tag);
		        if (backStack != null) {
					ft.addToBackStack(backStack);
				}
		        ft.commit();
				// Running pending transactions attaches the fragment before true is returned.
				fm.executePendingTransactions();
				return true;
			}
		} catch (Exception e) {
			// Any failure, including a wrong context type, ends up returning false.
			if (Logger.isLoggable(TAG, Log.DEBUG))
				Logger.debug(TAG, "startFragment(" + fragmentName + ")", e);
		}
		return false;
	}
}
