/*
 * Gathers app-wide static helpers around the shared VsmConfig store and the platform. A process id
 * saved in the "pref" SharedPreferences file lets isKilledBefore tell whether the process has been
 * restarted since updatePidPref last ran, and forbiddenApp both clears that id and writes the
 * AppForbid flag. The stored AppVerCode is compared with the installed package's version code to
 * detect upgrades and downgrades, and saveVerCode records the current code afterward. The other
 * helpers build package-scoped action strings and content URIs, notify observers of those URIs,
 * parse timestamps, post handler messages, sleep, open URLs and check the quarantine settings.
 */
package com.zenrivio.vsm.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.vsm.sdk.QuarantineMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.storage.VSMConfigSettings;

import java.util.Calendar;
import java.util.Random;

/**
 * Global Utils for: 1. Intent action string name build 2. Get application
 * version code/name 3. Check whether application is upgraded or downgraded
 */
public class VsmGlobal {
	private static final String TAG = "VSMGlobal";

	private static final String PREF_FILE_GLOBAL = "pref";
	/**
	 * Suffix appended to the context's class simple name to form the pid key, so contexts of
	 * different classes keep separate entries in the same file.
	 */
	private static final String PREF_PREV_PID = ".prev.pid";

	/**
	 * VSM home dir
	 */
	private static String sVSMHome = null;

	/**
	 * Each notification id below is an offset from this base, giving the values 201 through 210.
	 */
	public static final int ID_STATUS_BAR_NOTIFICATION_BASE = 200;

	public static final int ID_STATUS_BAR_NOTIFICATION_NORMAL = ID_STATUS_BAR_NOTIFICATION_BASE + 1;
	public static final int ID_STATUS_BAR_NOTIFICATION_EXPIRED = ID_STATUS_BAR_NOTIFICATION_BASE + 2;

	/**
	 * notification id's for package scan
	 */
	public static final int ID_STATUS_BAR_NOTIFICATION_PKGSCAN_SCANNING = ID_STATUS_BAR_NOTIFICATION_BASE + 3;
	public static final int ID_STATUS_BAR_NOTIFICATION_PKGSCAN_RESULT = ID_STATUS_BAR_NOTIFICATION_BASE + 4;
	public static final int ID_STATUS_BAR_NOTIFICATION_VIRUS_DETECTED = ID_STATUS_BAR_NOTIFICATION_BASE + 5;
	public static final int ID_STATUS_BAR_NOTIFICATION_ON_INSERTION_SCAN = ID_STATUS_BAR_NOTIFICATION_BASE + 6;
	
	public static final int ID_STATUS_BAR_NOTIFICATION_SCHEDULED_SCAN = ID_STATUS_BAR_NOTIFICATION_BASE + 7;
	public static final int ID_STATUS_BAR_NOTIFICATION_SCHEDULED_UPDATE = ID_STATUS_BAR_NOTIFICATION_BASE + 8;
	public static final int ID_STATUS_BAR_NOTIFICATION_MENUAL_SCAN = ID_STATUS_BAR_NOTIFICATION_BASE + 9;
	public static final int ID_STATUS_BAR_NOTIFICATION_MENUAL_UPDATE = ID_STATUS_BAR_NOTIFICATION_BASE + 10;

	/**
	 * Guards every read and write of the pid preferences so that a check cannot interleave with a
	 * clear or an update.
	 */
	private static final Object SYNC_OBJ_FOR_PID = new Object();

	/**
	 * Clears the whole "pref" file, not only the pid key, and commit writes it before returning; a
	 * null context does nothing.
	 */
	public static void clearPidPref(Context context) {
		synchronized (SYNC_OBJ_FOR_PID) {
			if (context != null) {
				SharedPreferences.Editor editor = context.getSharedPreferences(
						PREF_FILE_GLOBAL, Context.MODE_PRIVATE).edit();

				editor.clear();
				editor.commit();
			}
		}
	}
	
	/**
	 * A stored pid of 0 means none was saved, so the answer is false; otherwise it is true only
	 * when the saved pid differs from this process's, e.g. saved 1234 and current 5678 gives true.
	 * The class lock is held as well as the pid lock.
	 */
	public static synchronized boolean isKilledBefore(Context context) {
		boolean res = false;

		synchronized (SYNC_OBJ_FOR_PID) {
			if (context != null) {
				int fromPref = context.getSharedPreferences(PREF_FILE_GLOBAL,
						Context.MODE_PRIVATE).getInt(getPrevPidPrefItem(context), 0);
				int currentPid = Process.myPid();
	
				if ((fromPref != 0) && (currentPid != fromPref)) {
					res = true;
				}
			}
		}

		return res;
	}
	
    /**
     * Records this process id under the key for the context's class; until this runs,
     * isKilledBefore cannot return true.
     */
    public static void updatePidPref(Context context) {
		synchronized (SYNC_OBJ_FOR_PID) {
			if (context != null) {
				SharedPreferences.Editor editor = context.getSharedPreferences(
						PREF_FILE_GLOBAL, Context.MODE_PRIVATE).edit();
	
				editor.putInt(getPrevPidPrefItem(context), Process.myPid());
				editor.commit();
			}
		}
    }

	private static String getPrevPidPrefItem(Context context) {
		return context.getClass().getSimpleName() + PREF_PREV_PID;
	}
	
	public static void closeAppAsync(Context context) {
		if (context != null) {
			forbiddenApp(context, true);
		}
	}

	/**
	 * Clears the pid entry first, so isKilledBefore returns false until updatePidPref runs again,
	 * then stores the flag as the string "true" or "false".
	 */
	public static void forbiddenApp(Context context, boolean bFlag) {
		clearPidPref(context);
		VsmConfig.getInstance(context).setValue("APP",
				"AppForbid", Boolean.toString(bFlag));
	}

	/**
	 * Reads back the flag that forbiddenApp writes; it is false when never set.
	 */
	public static boolean isAppForbidden(Context context) {
		return VsmConfig.getInstance(context).getBoolValue(
				"APP", "AppForbid", false);
	}

	/**
	 * Construct a action string as: [packageName].[act]
	 */
	public static String genBroadcastAction(final Context ctx, final String act) {
		// With a null context the action comes back unprefixed, e.g. "SCAN" rather than
		// "<package>.SCAN".
		return ctx != null ? ctx.getPackageName() + "." + act : act;
	}

	/**
	 * Generate a random integer.
	 */
	public static int genRadomInt(int min, int max) {
		// The result lies in [min, max), and max must exceed min because Random.nextInt throws
		// IllegalArgumentException for a zero or negative bound; for min 10 and max 20 the offset
		// is 0 to 9, giving 10 to 19.
		final int diff = max - min;
		int value = min + (new Random(System.currentTimeMillis())).nextInt(diff);

		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "gen random inteter = " + value + " between [" + min
					+ ", " + max + ")");
		}

		return value;
	}

	/**
	 * Get the version code of current application.
	 * 
	 * @return positive integer represents the version code, zero means get
	 *         application version code error
	 */
	public static int getAppVerCode(Context ctx) {
		// Zero doubles as the error result when the context, package manager or package info is
		// missing or the lookup throws.
		int res = 0;

		if (ctx != null) {
			PackageManager pm = ctx.getPackageManager();

			if (pm != null) {
				try {
					PackageInfo pkgInfo = pm.getPackageInfo(
							ctx.getPackageName(), 0);

					if (pkgInfo != null) {
						res = pkgInfo.versionCode;
					}
				} catch (Exception e) {
				}
			}
		}

		return res;
	}

	/**
	 * Get the version name of current application.
	 * 
	 * @return version name
	 */
	public static String getAppVerName(Context ctx) {
		// Returns null in the same failure cases that make getAppVerCode return zero.
		String res = null;

		if (ctx != null) {
			PackageManager pm = ctx.getPackageManager();

			if (pm != null) {
				try {
					PackageInfo pkgInfo = pm.getPackageInfo(
							ctx.getPackageName(), 0);

					if (pkgInfo != null) {
						res = pkgInfo.versionName;
					}
				} catch (Exception e) {
				}
			}
		}

		return res;
	}

	/**
	 * Get current thread priority
	 */
	public static int getThreadPriority() {
		return 2;
	}

	/**
	 * Get VSM home
	 */
	public static String getVSMHome(Context ctx) {
		// The path is built once from the first caller's data directory plus a trailing slash, so
		// callers can append file names directly; later calls ignore their context, and the first
		// call needs a non-null one.
		synchronized (VsmGlobal.class) {
			if (sVSMHome == null) {
				sVSMHome = ctx.getApplicationInfo().dataDir + "/";
			}
			return sVSMHome;
		}
	}

	/**
	 * Get version code from APK;
	 * 
	 * @return version code
	 */
	private static int getVerCodeFromApk(Context ctx) {
		// Same lookup as getAppVerCode but a failure is logged; the zero then returned is what
		// saveVerCode refuses to store.
		int versionCode = 0;

		if (ctx != null) {
			PackageManager pm = ctx.getPackageManager();

			if (pm != null) {
				try {
					PackageInfo pkgInfo = pm.getPackageInfo(
							ctx.getPackageName(), 0);

					if (pkgInfo != null) {
						versionCode = pkgInfo.versionCode;
					}
				} catch (Exception e) {
					Logger.warn(TAG, "Get package info failed, Exception: ", e);
				}
			}
		}

		return versionCode;
	}

    public static Uri getVsmScanStatusdUri(Context ctx) {
        return Uri.parse("content://" + ctx.getPackageName() + "/vsm/ScanStatus");
    }

    public static Uri getVsmSettingStatusdUri(Context ctx) {
        return Uri.parse("content://" + ctx.getPackageName() + "/vsm/SettingStatus");
    }

    public static Uri getVsmUpdateStatusdUri(Context ctx) {
        return Uri.parse("content://" + ctx.getPackageName() + "/vsm/UpdateStatus");
    }

    public static boolean hasTelephony(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Telephony counts as present if the telephony manager reports any phone type or the
        // package manager lists the telephony feature.
        boolean exist = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        boolean hasFeature = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        return exist || hasFeature;
    }

	/**
	 * Check if downgraded
	 */
	public static boolean isAppDowngraded(Context ctx) {
		boolean res = false;
		int verCodeFromApk = getVerCodeFromApk(ctx);

		final VsmConfig config = VsmConfig.getInstance(ctx);
		int verCodeSavedInCfg = 0;
		String verCodeInCfg = config.getValue("APP",
				"AppVerCode");

		// With no stored version code the app is never treated as downgraded; otherwise a stored
		// 30 against an installed 25 gives true, and a non-numeric stored value makes parseInt
		// throw NumberFormatException.
		if (verCodeInCfg != null) {
			verCodeSavedInCfg = Integer.parseInt(verCodeInCfg);
			res = verCodeSavedInCfg > verCodeFromApk;

			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "VerCode(cfg) = " + verCodeSavedInCfg
						+ " VerCode(apk) = " + verCodeFromApk);
			}			
		}

		return res;
	}

	/**
	 * is First Run
	 */
	public static boolean isAppRunFirstTime(Context ctx) {
		boolean res = false;

		final VsmConfig config = VsmConfig.getInstance(ctx);
		// First run means the AppRun key has never been written; this method does not write it.
		res = config.getValue("APP", "AppRun") == null;

		return res;
	}

	/**
	 * Check if upgraded
	 */
	public static boolean isAppUpgraded(Context ctx) {
		// Starts as true so that a missing stored version code, as on a fresh install, counts as
		// an upgrade.
		boolean res = true;
		int verCodeFromApk = getVerCodeFromApk(ctx);
		int verCodeSavedInCfg = 0;
		VsmConfig vsmConfig = VsmConfig.getInstance(ctx);
		final String mVerCodeInCfg = vsmConfig.getValue("APP",
				"AppVerCode");

		if (mVerCodeInCfg != null) {
			verCodeSavedInCfg = Integer.parseInt(mVerCodeInCfg);
			// Only a strictly larger installed code is an upgrade: stored 25 and installed 30
			// gives true, equal codes give false.
			res = verCodeSavedInCfg >= verCodeFromApk ? false : true;
		}

		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "VerCode(cfg) = " + verCodeSavedInCfg
					+ " VerCode(apk) = " + verCodeFromApk);
		}

		return res;
	}

	/**
	 * Save version code from APK
	 */
	public static void saveVerCode(Context ctx) {
		saveVerCode(ctx, getVerCodeFromApk(ctx));
	}

	/**
	 * Save version code
	 */
	private static void saveVerCode(Context ctx, int verCode) {
		// A zero code means the package lookup failed, so it is skipped rather than overwriting
		// the stored value.
		if (verCode != 0) {
			final VsmConfig config = VsmConfig.getInstance(ctx);

			config.setValue("APP", "AppVerCode",
					Integer.toString(verCode));
		}
	}

    public static void notifyVsmScanStatusChange(Context ctx) {
        // A null observer argument means no registered observer of the URI is skipped.
        ctx.getContentResolver().notifyChange(getVsmScanStatusdUri(ctx), null);
    }

    public static void notifyVsmSettingStatusChange(Context ctx) {
        ctx.getContentResolver().notifyChange(getVsmSettingStatusdUri(ctx), null);
    }

    public static void notifyVsmUpdateStatusChange(Context ctx) {
        ctx.getContentResolver().notifyChange(getVsmUpdateStatusdUri(ctx), null);
    }

	/**
	 * Parse a date of the form yyyy-MM-dd'T'HH:mm:ss, e.g. 2008-11-20T00:20:00
	 */
	public static Calendar parseDate(String date) {
		// Each field stays -1 until parsed, and the loop uses -1 to tell which part comes next.
		int year = -1;
		int month = -1;
		int day = -1;

		int hour = -1;
		int minute = -1;
		int second = -1;

		boolean error = false;
		Calendar sched = null;

		if (date == null || date.length() == 0) {
			return sched;
		}

		int cnt = 0;
		int offset = 0;
		byte[] bytes = date.getBytes();

		// Each '-' closes the year and then the month, 'T' closes the day, each ':' closes the
		// hour and then the minute, digits are skipped, and the seconds are the text after the
		// last ':'; "2008-11-20T00:20:00" gives 2008, 10 (months are zero-based), 20, 0, 20, 0.
		for (offset = 0; offset < bytes.length; offset++) {
			if (bytes[offset] == '-') {
				if (year != -1) {
					if (month == -1) {
						// A field with no digits, as in "2008--20", makes parseInt throw
						// NumberFormatException, which is not caught here.
						month = Integer.parseInt(date
								.substring(cnt, offset)) - 1;
						cnt = offset + 1;
					} else {
						error = true;
					}
				} else {
					year = Integer.parseInt(date.substring(cnt, offset));
					cnt = offset + 1;
				}
			} else if (bytes[offset] == 'T') {
				if (year != -1 && month != -1 && day == -1) {
					day = Integer.parseInt(date.substring(cnt, offset));
				}
				if (year != -1 && month != -1 && day != -1) {
					cnt = offset + 1;
				} else {
					error = true;
				}
			} else if (bytes[offset] == ':') {
				if (hour == -1) {
					hour = Integer.parseInt(date.substring(cnt, offset));
					cnt = offset + 1;
				} else {
					if (minute != -1) {
						error = true;
					} else {
						minute = Integer.parseInt(date.substring(cnt, offset));
						cnt = offset + 1;
					}
				}
			} else if (bytes[offset] >= '0' && bytes[offset] <= '9') {
				continue;
			} else {
				// Any other character, such as a space or a zone suffix, stops parsing and the
				// result is null.
				error = true;
			}

			if (error) {
				break;
			}
		}

		if (error == false) {
			if (hour != -1 && minute != -1 && second == -1) {
				second = Integer.parseInt(date.substring(cnt));
			}
			// A date without a full time part, such as "2008-11-20", fails here and yields null.
			if (hour == -1 || minute == -1 || second == -1) {
				error = true;
			}
		}

		if (error == false) {
			sched = Calendar.getInstance();
			// Fields not set here, such as milliseconds, keep their values from the current time.
			sched.set(year, month, day, hour, minute, second);
		}

		return sched;
	}

	/**
	 * Send message helper function.
	 */
	public static void sendMessage(final Handler handler, final int what,
			final int arg1, final int arg2, final Object obj) {
		// A null handler makes this a no-op; the message comes from the handler's pool and is
		// queued to that same handler.
		if (handler != null) {
			Message msg = handler.obtainMessage(what, arg1, arg2, obj);
			msg.sendToTarget();
		}
	}

	/**
	 * sleep for while.
	 */
	public static void sleep(int ms) {
		// The deadline is taken on the uptime clock; when an interrupt cuts a sleep short the loop
		// sleeps the remainder, e.g. 500 ms interrupted after 200 ms sleeps about 300 more, and
		// the interruption is not reported to the caller.
		long now = SystemClock.uptimeMillis();
		long end = now + ms;

		while (end > now) {
			try {
				Thread.sleep(end - now);
				break;
			} catch (Exception e) {
				// ignore
			}

			now = SystemClock.uptimeMillis();
		}

		return;
	}

	/**
	 * Launch user default browser
	 */
	public static void tryLaunchBrowser(Context ctx, String url) {
		// Only http, https and about: URLs are opened; anything else, and a null url, is logged
		// and dropped.
		if (ctx != null) {
			if (url == null) {
				Logger.debug(TAG, "Don't launch browser since url is null");
			} else if (!url.startsWith("http://")
					&& !url.startsWith("https://") && !url.startsWith("about:")) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "Don't launch browser since url \"" + url
							+ "\" is not recognized ");
				}
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// NEW_TASK lets the activity start from a context that is not an activity, such as
				// a service or the application.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
			}
		}
	}

	/**
	 * is Quarantine On
	 * 
	 * @return true is quarantine is ON
	 */
	public static boolean isQuarantineOn(Context ctx) {

		// Quarantine is on only when the SETTINGS/Quarantine value, true by default, is set and
		// quarantine is also available.
		boolean enabled = VsmConfig.getInstance(ctx).getBoolValue(
				"SETTINGS", "Quarantine", true)
				&& isQuarantineAvailable(ctx);
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "isQuarantineOn: " + enabled);
		}
		return enabled;
	}

	public static boolean isQuarantineAvailable(Context ctx) {
		// Available means the SDK quarantine manager is registered, reports itself available, and
		// the quarantine_enable setting, true by default, is not turned off.
		QuarantineMgr mgr = (QuarantineMgr) VirusScanMgr.getInstance(ctx)
				.getVsmMgr("sdk:QuarantineMgr");
		return mgr != null
				&& mgr.isAvailable()
				&& VSMConfigSettings.getBoolean(ctx.getApplicationContext(),
						"quarantine_enable", true);
	}
}
