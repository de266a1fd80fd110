/*
 * Keeps a floating window in step with one app for as long as that app runs. onStartCommand copies
 * the app's details from the intent extras into fields and starts a single timer. Each tick runs
 * on the timer thread and posts window and service changes to the main thread through the handler.
 * The window is removed when a home launcher is on top and created again when absent. Once
 * ApplicationManagement.isRunning reports the package as not running, the service shows a toast,
 * records the extend time and stops.
 */
package com.zenrivio.batteryadvisor.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;

import com.zenrivio.batteryadvisor.rank.utils.ApplicationManagement;
import com.zenrivio.batteryadvisor.toast.ToastUtils;
import com.zenrivio.batteryadvisor.utils.UIUtils;
import com.zenrivio.batteryadvisor.view.FloatWinManager;
import com.zenrivio.batteryoptimizer.observer.HogAppDataServer;
import com.zenrivio.resources.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FloatWinService extends Service {
	public static final String BATTERY = "Battery";
	public static final String EXTENDTIME = "extend_time";
	public static final String CPU_TIME = "cpu";
	public static final String PACKAGENAME = "packagename";
	public static final String RATING = "rating";
	public static final String APPNAME = "appname";
	public static final String ORIGIN = "origin";

	public static final String ORIGN_HOME = "home";
	public static final String ORIGN_DETAIL = "detail";

	/**
	 * Created with the service on the main thread, so it is bound to that looper; the timer task
	 * runs on the Timer's own thread and posts UI work here.
	 */
	private Handler handler = new Handler();
	private Timer mTimer;

	private String packagename;
	private String mCpuTime;
	private int extendTime;
	private String battery;
	private double rating;
	private String appname;
	private String orign;

	/**
	 * Starts true and is cleared after the first toast, so one service instance shows the toast
	 * and records the extend time at most once, even if later ticks post again before the stop
	 * takes effect.
	 */
	private boolean mIsShowedToast = true;

	/**
	 * Collects the package name of every activity that answers the home intent, that is, each
	 * installed launcher.
	 */
	private List<String> getHomes() {
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = this.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);
		}
		return names;
	}

	private boolean isHome() {
		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Only the topmost task is requested, and the package of its top activity is checked
		// against the launcher list.
		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
		return getHomes().contains(rti.get(0).topActivity.getPackageName());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Clears FloatWinManager's removed flag so a new service instance can create the window;
		// the show step skips creation while isRemoved() is true.
		FloatWinManager.setRemovedStatus(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTimer != null) {
			// Cancelling stops further ticks once the service is gone, and nulling the field lets
			// a later start schedule a fresh timer.
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// With a null intent no fields are read and the timer is not started.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}

		// The package name, CPU time, battery, app name and origin extras must all be present,
		// because toString() is called on each result; extend time and rating fall back to 0.
		packagename = intent.getCharSequenceExtra(PACKAGENAME).toString();
		extendTime = intent.getIntExtra(EXTENDTIME, 0);
		mCpuTime = intent.getCharSequenceExtra(CPU_TIME).toString();
		battery = intent.getCharSequenceExtra(BATTERY).toString();
		rating = intent.getDoubleExtra(RATING, 0.0D);
		appname = intent.getCharSequenceExtra(APPNAME).toString();
		orign = intent.getCharSequenceExtra(ORIGIN).toString();

		// A repeated start only refreshes the fields. The one timer keeps reading them, first
		// after 2000 ms and then every 500 ms.
		if (mTimer == null) {
			mTimer = new Timer();
			mTimer.schedule(new RefreshTimer(), 2000L, 500L);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	class RefreshTimer extends TimerTask {
		@Override
		public void run() {
			if (isHome()) {// 當前為桌面狀態
				if (FloatWinManager.isWinShowing()) {
					// do remove floatwin from mainthread
					handler.post(new Runnable() {
						@Override
						public void run() {
							FloatWinManager.removeFloatWindow(getApplicationContext());
							FloatWinService.this.stopSelf();
						}
					});
				}
			}
			if (!ApplicationManagement.isRunning(getApplicationContext(), packagename)) {// FG不是hogapp時停止service
				handler.post(new Runnable() {
					@Override
					public void run() {

						if (mIsShowedToast) {
							String mToastTxt;
							// Example: an extendTime of 30 picks the first string, filled with the
							// app name and UIUtils.min2String(30); 0 or less picks the second
							// string, which takes only the app name.
							if (extendTime > 0) {
								mToastTxt = String.format(getResources().getString(R.string.popup_toast_extend_time), appname, UIUtils.min2String(extendTime));

							} else {
								mToastTxt = String.format(getResources().getString(R.string.popup_toast_extend_time1), appname);
							}

							ToastUtils.makeText(getApplicationContext(), mToastTxt, 0).show();

							HogAppDataServer.getInstance().updateExtendTime(packagename, extendTime);

							mIsShowedToast = false;
						}

						stopService(new Intent(getApplicationContext(), FloatWinService.class));
					}
				});
				// Ends this tick, so a stopping service does not also post a window creation.
				return;
			}
			if (!FloatWinManager.isWinShowing()) {
				// do show floatwin from mainthread
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checked on the main thread when the posted runnable runs, not when it
						// was queued.
						if (!FloatWinManager.isRemoved()) {
							FloatWinManager.createFloatWindow(getApplicationContext(), packagename, extendTime, mCpuTime, battery, rating, appname);
						}
					}
				});
			}
		}
	}
}
