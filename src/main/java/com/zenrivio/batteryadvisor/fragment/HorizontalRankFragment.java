/*
 * Shows installed apps ranked by battery use in a horizontal list, and reacts when the user taps
 * one. onViewCreated stores the application context, registers a battery-level receiver, builds
 * the adapter and sets the tap listener. Each onResume removes the floating window, stops
 * FloatWinService and starts getBatteryStats on a background thread. That thread ranks the apps,
 * publishes totals to HogAppViewServer and passes the list to mHandler. The handler, on the UI
 * thread, filters the list and hands it to the adapter. A tap sends an event report, opens the
 * app's system details page, and may start the floating window service or show a delayed toast,
 * depending on resource flags.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.batteryadvisor.adapter.HorizontalHogListAdapter;
import com.zenrivio.batteryadvisor.rank.BatteryInfo;
import com.zenrivio.batteryadvisor.rank.BatterySipper;
import com.zenrivio.batteryadvisor.rank.HogApplication;
import com.zenrivio.batteryadvisor.rank.HogApplicationImp;
import com.zenrivio.batteryadvisor.rank.utils.ApplicationManagement;
import com.zenrivio.batteryadvisor.rank.utils.ShareFile;
import com.zenrivio.batteryadvisor.service.FloatWinService;
import com.zenrivio.batteryadvisor.utils.UIUtils;
import com.zenrivio.batteryadvisor.view.FloatWinManager;
import com.zenrivio.batteryadvisor.view.HorizontalListView;
import com.zenrivio.batteryoptimizer.observer.HogAppDataServer;
import com.zenrivio.batteryoptimizer.observer.HogAppViewServer;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HorizontalRankFragment extends Fragment {
	protected static final String TAG = "HorizontalRankFragment";
	/**
	 * Preference key for a flag recording that the first-run delay in getBatteryStats has already
	 * happened.
	 */
	private static final String FIRST_LANUCH_HOG_APPS = "fist_lanuch_hog_apps";
	private static final int HANDLE_UPDATE_LIST = 1;
	private final int PROGRESS_DIALOG_ID = 1;
	/**
	 * The filtered list last given to the adapter; tap positions index into it, and it stays null
	 * until the first HANDLE_UPDATE_LIST message is handled.
	 */
	private List<BatterySipper> mList;
	/**
	 * Registered in onViewCreated for ACTION_BATTERY_CHANGED, a sticky broadcast, so it fires once
	 * at registration and then on each change; if the extra is missing it stores 0 under
	 * "battery_level".
	 */
	private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int n = intent.getIntExtra("level", 0);
			ShareFile.addIntPreferences(mContext.getApplicationContext(), "battery_level", n);
		}
	};
	private Context mContext;
	private HorizontalHogListAdapter mHorizontalHogListAdapter;
	private ProgressDialog progressDialog;
	private BatteryInfo info;
	private HorizontalListView horizontalListView;
	private HogApplication hogApplication;

	@SuppressLint("DefaultLocale")
	private String format(double n) {
		// Formats with two decimals and a literal percent sign in the default locale, e.g. 3.14159
		// becomes "3.14%".
		return String.format("%1$.2f%%", new Object[] { Double.valueOf(n) });
	}

	private void getBatteryStats() {
		new Thread() {
			@Override
			public void run() {
				// Only the first launch waits 2000 ms before ranking. The flag is written after
				// the sleep, so an interrupted sleep leaves it unset and the delay is retried on
				// the next resume.
				if (!ShareFile.getBooleanPreferences(mContext, FIRST_LANUCH_HOG_APPS)) {
					try {
						Thread.sleep(2000L);
						ShareFile.addBooleanPreferences(mContext, FIRST_LANUCH_HOG_APPS, true);
					} catch (InterruptedException e) {
						Logger.debug(TAG, "", e);
					}
				}
				// Copied into an ArrayList so the handler can remove entries through the iterator,
				// whatever list type rankList returns.
				final List<BatterySipper> ranked = new ArrayList<BatterySipper>(hogApplication.rankList(mContext));
				// An empty ranking reports zeros here, and the call after the loop then reports
				// the same zeros again.
				if (ranked.isEmpty()) {
					HogAppViewServer.getInstance().updateHogApps(0, 0);
				}
				// Sums extend times over the unfiltered ranking, e.g. 30 and 45 give 75 with a
				// count of 2, even if the handler later hides one of those apps.
				int totalTime = 0;
				for (BatterySipper batterySipper : ranked) {
					totalTime += batterySipper.getExtendTime();
				}
				HogAppViewServer.getInstance().updateHogApps(totalTime, ranked.size());
				// The Handler was created with no explicit Looper, so handleMessage runs on the
				// thread that constructed the fragment.
				mHandler.obtainMessage(HANDLE_UPDATE_LIST, ranked).sendToTarget();
			}
		}.start();
	}

	/**
	 * Sends a report only when the delegate says reporting is available; if the package lookup
	 * throws, name and version stay empty strings and the report is still sent.
	 */
	private void sendEventReport(String pkgName) {
		ReportManager rmd = new ReportManagerDelegate(mContext);
		if (rmd.isAvailable()) {
			PackageManager pm = null;
			String appName = "";
			String appVersion = "";

			if ((pm = mContext.getPackageManager()) != null) {
				try {
					appName = pm.getApplicationInfo(pkgName, 0).loadLabel(pm).toString();
					appVersion = pm.getPackageInfo(pkgName, 0).versionName;
				} catch (Exception e) {
					Logger.warn(TAG, "sendEventReport", e);
				}
			}
			if (Logger.isLoggable(TAG, 3)) {
				Logger.debug(TAG, "app name: " + appName + ", app version: " + appVersion + ", pkg name: " + pkgName);
			}

			Report report = ReportBuilder.build("event");
			report.putField("event", "performance_battery_hog_stop");
			report.putField("category", "Battery");
			report.putField("action", "Stop Battery Hog");
			report.putField("feature", "Performance");
			report.putField("screen", "Performance - Battery - Main Screen");
			report.putField("interactive", String.valueOf(true));
			report.putField("&cd13", appName);
			report.putField("&cd14", appVersion);
			report.putField("&cd15", pkgName);

			rmd.report(report);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_horizontal_rank, container, false);
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_UPDATE_LIST:
				// The message can arrive after the activity has gone, so the ranking is dropped
				// rather than bound to views.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				final List<String> list = ApplicationManagement.installedApp(mContext);
				// Removing through the iterator is what allows deletion while walking the list.
				List<BatterySipper> ranked = (List<BatterySipper>) msg.obj;
				Iterator iterator = ranked.iterator();
				while (iterator.hasNext()) {
					BatterySipper data = (BatterySipper) iterator.next();
					String pkgname = data.getPackageName();
					// keep only installed, non-system apps that are not white-listed
					if (ApplicationManagement.isSystemApp(mContext, data.getPid(), pkgname) || !list.contains(pkgname)
							|| ApplicationManagement.isWhiteList(pkgname)) {
						iterator.remove();
					}
				}

				// mList takes the filtered list so tap positions line up with what the adapter
				// shows.
				mList = ranked;
				mHorizontalHogListAdapter.setData(mList);
				horizontalListView.setAdapter(mHorizontalHogListAdapter);
				mHorizontalHogListAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Builds a progress dialog only for PROGRESS_DIALOG_ID, keeping it in progressDialog; any
	 * other id yields null.
	 */
	protected Dialog createDialog(int id) {
		switch (id) {
		case PROGRESS_DIALOG_ID:
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setMessage("Please wait...");
			return progressDialog;
		}
		return null;
	}

	@Override
	public void onDestroy() {
		// Balances the registerReceiver call in onViewCreated, which used the same application
		// context.
		mContext.unregisterReceiver(mBatteryReceiver);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	};

	@Override
	public void onResume() {
		super.onResume();
		// Every resume re-ranks the apps and clears any floating window or service started by an
		// earlier tap.
		FloatWinManager.removeFloatWindow(mContext.getApplicationContext());
		getBatteryStats();
		getActivity().getApplicationContext()
				.stopService(new Intent(getActivity().getApplicationContext(), FloatWinService.class));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The application context is used for the receiver, adapter, resources and services, so
		// none of them hold the activity.
		mContext = getActivity().getApplicationContext();
		hogApplication = new HogApplicationImp();
		mContext.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		horizontalListView = (HorizontalListView) view.findViewById(R.id.hlv_ranklist);
		mHorizontalHogListAdapter = new HorizontalHogListAdapter(mContext);
		horizontalListView.setAdapter(mHorizontalHogListAdapter);

		info = new BatteryInfo(mContext);
		info.setMinPercentOfTotal(0.01);

		horizontalListView.setItemClickListener(new HorizontalListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id, MotionEvent info) {
				// position indexes the filtered mList that the handler gave the adapter.
				BatterySipper bs = mList.get(position);
				sendEventReport(bs.getPackageName());
				String mCpu = format(bs.getCpuPercent());
				String mBattery = format(bs.getBatteryPercent());
				// The two-decimal percent strings are inserted into localized templates and passed
				// to FloatWinService as extras.
				String cpu = String.format(mContext.getResources().getString(R.string.rank_cpu_percent), mCpu);
				String battery = String.format(mContext.getResources().getString(R.string.rank_battery_percent),
						mBattery);
				double rating = bs.getRating();

				// open the app's system "Detail" page, then optionally show the float window
				ApplicationManagement.showInstalledAppDetails(mContext, bs.getPackageName());

				// The two resource flags are checked separately, so a tap can start the floating
				// window, show the toast, both, or neither.
				if (mContext.getResources().getBoolean(R.bool.show_floating_view_for_stop_hog_app)) {
					Intent intent = new Intent(mContext, FloatWinService.class);
					intent.putExtra("packagename", bs.getPackageName());
					intent.putExtra("cpu", cpu);
					intent.putExtra("Battery", battery);
					intent.putExtra("rating", rating);
					intent.putExtra("appname",
							ApplicationManagement.getAppNameByPackagename(mContext, bs.getPackageName()));
					int extendTime = bs.getExtendTime();
					intent.putExtra("extend_time", extendTime);
					intent.putExtra("origin", "home");
					mContext.startService(intent);
				}

				if (mContext.getResources().getBoolean(R.bool.show_toast_for_stop_hog_app)) {
					int et = bs.getExtendTime();
					// Records the stopped package and its extend time before the toast is
					// scheduled.
					HogAppDataServer.getInstance().setStopPackage(bs.getPackageName(), et);
					showToast(et);
				}
				if (getActivity() != null) {
				}
			}
		});
	}

	@SuppressLint("ShowToast")
	protected void showToast(int extendTime) {
		String str;
		// An extend time of 0 selects the no-estimate text; otherwise UIUtils.min2String converts
		// the minutes into the text inserted into the message.
		if (extendTime == 0) {
			str = mContext.getResources().getString(R.string.popup_float_window_text_no_estimate);
		} else {
			String minString = UIUtils.min2String(extendTime);
			str = mContext.getResources().getString(R.string.popup_float_window_text1, minString);
		}
		final Toast toast = ToastUtils.makeText(mContext, Html.fromHtml(str), Toast.LENGTH_LONG);

		// The toast is built now but shown 1000 ms later, posted through UiThreadUtils.
		UiThreadUtils.postDelayed(new Runnable() {
			@Override
			public void run() {
				toast.show();

			}
		}, 1000);
	}
}
