/*
 * A floating-assistant status bar that shows one title line in a TextSwitcher and tints the
 * switcher's background by a status level. onCreate registers the view with the status monitor,
 * status manager, check-up manager, process killer, sensor manager and battery remain-time source,
 * then runs a first refresh. onDestroy removes the same registrations. The callbacks never touch
 * the views directly: each posts the shared mStatusUpdater runnable to the UI thread, and
 * refreshStatus recomputes everything from the managers rather than from the callback arguments.
 * The battery callbacks first record a charging state, which refreshStatus reads later.
 */
package com.zenrivio.assistant.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.intel.android.concurrent.UiThreadUtils;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.assistant.monitor.CheckUpManager;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.floatingwindow.AbstractBaseAssistantView;
import com.zenrivio.floatingwindow.DetailsWindowManager;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.floatingwindow.StatusMonitor;
import com.zenrivio.floatingwindow.StatusMonitorManager;
import com.zenrivio.remaintimelib.BatteryRemainTime;
import com.zenrivio.remaintimelib.listener.RemainingTimeListener;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import java.util.Observable;
import java.util.Observer;

public class StatusBarView extends AbstractBaseAssistantView
		implements CheckUpManager.CheckUpStateListener, ProcessKiller.CleanUpListener, StatusMonitor.StatusObserver, RemainingTimeListener, Observer {

	private Context mContext = null;
	private TextSwitcher mSwitcher = null;
	private String mTitle = null;
	/**
	 * The battery callbacks store these values in mChargingStatus. refreshStatus tests only
	 * CHARGING and CHARGING_COMPLETED, so any other value, including the initial 0, takes the
	 * discharging branches.
	 */
	private static final int STATUS_CHARGING = 1;
	private static final int STATUS_DISCHARGING = 2;
	private static final int STATUS_CHARGING_COMPLETED = 3;
	private int mChargingStatus;

	public StatusBarView(Context context) {
		this(context, null);
	}

	public StatusBarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StatusBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
	}

	/**
	 * Returns the number of apps the privacy manager reports as risky. refreshStatus compares it
	 * against zero and one to choose between closing the window, the singular wording and the
	 * plural wording.
	 */
	private int getNotableAppCount() {
		int ret = 0;
		AppPrivacyManager apMgr = AppPrivacyManager.getInstance(mContext);
		ret = apMgr.getRiskyAppCount();
		return ret;
	}

	/**
	 * Returns the infected-object count from the scan SDK's threat manager, or 0 when that lookup
	 * returns null. With a count of 0, the scan view closes itself in refreshStatus.
	 */
	private int getThreatCount() {
		int ret = 0;
		VirusScanMgr mgr = VirusScanMgr.getInstance(mContext);
		ThreatMgr tmgr = (ThreatMgr) mgr.getVsmMgr("sdk:ThreatMgr");
		if (tmgr != null) {
			ret = tmgr.getInfectedObjCount();
		}
		return ret;
	}

	/**
	 * One runnable is shared by every callback, so repeated events post the same object, and each
	 * run does a full recompute.
	 */
	private Runnable mStatusUpdater = new Runnable() {

		@Override
		public void run() {
			refreshStatus();
		}
	};

	private void refreshStatus() {        
		// Before onCreate has found the switcher there is nothing to update, so runs posted that
		// early are ignored.
		if (mSwitcher == null) {
			return;
		}
		// The background starts from Safe and changes only when the current detail view matches
		// and its condition holds. For example, the scan view with 3 threats takes the "threat"
		// status, while the scan view with 0 threats stays Safe.
		StatusManager.Status status = StatusManager.Status.Safe;
		String viewName = DetailsWindowManager.getInstance(mContext).getViewName();
		int threatCnt = getThreatCount();
		int notablePrivCnt = getNotableAppCount();
		StatusMonitorManager mgr = StatusMonitorManager.getInstance(mContext);
		StatusManager.Status batStatus = mgr.getStatus(1);
		if (TextUtils.equals(viewName, DetailsWindowManagerImpl.VIEW_NAME_VSM) && threatCnt > 0) {
			status = StatusManager.getInstance(mContext).getStatus("threat");
		} else if (TextUtils.equals(viewName, DetailsWindowManagerImpl.VIEW_NAME_AP) && notablePrivCnt > 0) {
			status = StatusManager.getInstance(mContext).getStatus("notable_app");
		} else if (TextUtils.equals(viewName, DetailsWindowManagerImpl.VIEW_NAME_MEM) && batStatus.equals(StatusManager.Status.Reminding)) {
			status = StatusManager.getInstance(mContext).getStatus("memory_usage");
		} else if (TextUtils.equals(viewName, DetailsWindowManagerImpl.VIEW_NAME_BO)) {
			status = StatusManager.getInstance(mContext).getStatus("battery_optimize");
		}
		if (mSwitcher != null) {
			// The drawable level is the enum ordinal shifted by one, so the first Status constant
			// maps to level 1 rather than 0.
			mSwitcher.getBackground().setLevel(status.ordinal() + 1);
		}
		CheckUpManager.CheckUpState checkUpStatus = CheckUpManager.getInstance(mContext).getState();
		ProcessKiller.CleanMemState cleanupState;
		int percentage;

		// A finished or failed check-up takes priority over everything else. In every other state,
		// including Idle, a finished memory clean shows its freed label. Only when neither applies
		// does the per-view title below run.
		if (CheckUpManager.CheckUpState.Idle == checkUpStatus
				|| (CheckUpManager.CheckUpState.ScanFinished != checkUpStatus
                && CheckUpManager.CheckUpState.ScanFail != checkUpStatus))
		{
			cleanupState = ProcessKiller.getInstance(mContext).getState();
			if (ProcessKiller.CleanMemState.CleanFinished == cleanupState) {
				// getUsedMemPercent supplies the number for the freed label, the same value the
				// memory view uses below.
				percentage = ProcessKiller.getInstance(mContext).getUsedMemPercent();
				setTitle(mContext.getString(R.string.assistant_cleanup_label_freed, percentage));
				return;
			}
		} else {
			setTitle(mContext.getString(R.string.assistant_checkup_finished));
			return;
		}

		String title = null;
		if (TextUtils.equals(viewName, DetailsWindowManagerImpl.VIEW_NAME_VSM)) {
			if (threatCnt <= 0) {
				// With no threats left there is nothing to report, so the window closes. title
				// stays null, and setTitle then clears the text unless it was already null.
				finish();
			} else {
				// The singular and plural forms are separate resources. For example, 1 threat uses
				// the _1 string, and 4 threats passes 4 into the _n format.
				if (threatCnt == 1) {
					title = mContext.getString(R.string.assistant_threat_found_1);
				} else {
					title = mContext.getString(R.string.assistant_threat_found_n, threatCnt);
				}
			}
		} else if (TextUtils.equals(viewName, DetailsWindowManagerImpl.VIEW_NAME_AP)) {
			if (notablePrivCnt <= 0) {
				finish();
			} else {
				if (notablePrivCnt == 1) {
					title = mContext.getString(R.string.assistant_notable_apps_1);
				} else {
					title = mContext.getString(R.string.assistant_notable_apps_n, notablePrivCnt);
				}
			}
		} else if (TextUtils.equals(viewName, DetailsWindowManagerImpl.VIEW_NAME_MEM)) {
			percentage = ProcessKiller.getInstance(mContext).getUsedMemPercent();
			title = mContext.getString(R.string.assistant_cleanup_label_freed, percentage);
		} else if (TextUtils.equals(viewName, DetailsWindowManagerImpl.VIEW_NAME_BO)) {
			// In both branches, the charging and fully-charged wording is the same. The branches
			// differ only when discharging. Under Reminding, the sensor manager's hasOptimizables
			// picks between the charge prompt and the low-battery prompt; otherwise the title
			// shows the current battery level.
			if (StatusManager.getInstance(getContext()).getStatus("battery_optimize") == StatusManager.Status.Reminding) {
				if (mChargingStatus == STATUS_CHARGING) {
					title = mContext.getString(R.string.assistant_ba_icon_desc_charging);
				} else {
					if (mChargingStatus == STATUS_CHARGING_COMPLETED) {
						title = mContext.getString(R.string.battery_fully_charged_desc);
					} else {
						BOSensorsManager manager = BOSensorsManager.getInstance(mContext);
						boolean supported = manager.hasOptimizables();
						if (!supported) {
							title = mContext.getString(R.string.assistant_ba_charge_battery);
						} else {
							title = mContext.getString(R.string.assistant_ba_low_battery);
						}
					}
				}
			} else {
				if (mChargingStatus == STATUS_CHARGING) {
					title = mContext.getString(R.string.assistant_ba_icon_desc_charging);
				} else {
					if (mChargingStatus == STATUS_CHARGING_COMPLETED) {
						title = mContext.getString(R.string.battery_fully_charged_desc);
					} else {
						BatteryRemainTime remainTimeReceiver = BatteryRemainTime.getInstance(mContext);
						int batLevel = remainTimeReceiver.getBatteryLevel();

						title = mContext.getString(R.string.assistant_ba_good_battery, batLevel);
					}
				}
			}
		} else {
			// Any other view name, including null, gets the no-issue title.
			title = mContext.getString(R.string.assistant_no_issue);
		}
		setTitle(title);
	}

	/**
	 * setText is skipped when the title is unchanged, so identical refreshes do not replay the
	 * switcher's transition. TextUtils.equals compares null like any other value.
	 */
	private void setTitle(String title) {
		if (!TextUtils.equals(mTitle, title)) {
			mTitle = title;
			mSwitcher.setText(mTitle);
		}
	}

	@Override
	public void onLicenseChanged() {
		// Do nothing
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// This registers status types 1, 2, 4 and 8, and onDestroy removes the same four. A new
		// type must be added in both places.
		StatusMonitorManager mgr = StatusMonitorManager.getInstance(mContext);
		mgr.registerStatusObserver(2, this);
		mgr.registerStatusObserver(4, this);
		mgr.registerStatusObserver(1, this);
		mgr.registerStatusObserver(8, this);
		StatusManager.getInstance(mContext).addObserver(this);
		CheckUpManager.getInstance(mContext).regStateListener(this);
		ProcessKiller.getInstance(mContext).regCleanUpListener(this);

		// Tapping the shield area closes the window.
		View layout = findViewById(R.id.shield_click_area);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		mSwitcher = (TextSwitcher) findViewById(R.id.switcher);
		// The switcher calls this factory for each of its child views. Text aligns right when
		// mDirection is 0 and left otherwise, and is vertically centred in both cases.
		mSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			@SuppressLint("InflateParams")
			public View makeView()
            {
                LayoutInflater inflater;
                inflater = LayoutInflater.from(mContext);
                // The view is inflated without a parent, so the layout params are set explicitly
                // below.
                TextView tv = (TextView) inflater.inflate(R.layout.assistant_title, null);
                int gravity = Gravity.RIGHT;
                if (mDirection != 0)
                {
                    gravity = Gravity.LEFT;
                }
                tv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, gravity | Gravity.CENTER_VERTICAL));
                tv.setGravity(gravity|Gravity.CENTER_VERTICAL);
                return tv;
            }
        });

		BOSensorsManager.getInstance(mContext).addObserver(this);
		BatteryRemainTime remainTimeReceiver = BatteryRemainTime.getInstance(mContext);
		remainTimeReceiver.addRemainTimeListener(this);
		// The initial refresh must come after the switcher is assigned, because refreshStatus
		// returns early while mSwitcher is null.
		refreshStatus();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		StatusMonitorManager mgr = StatusMonitorManager.getInstance(mContext);
		mgr.unRegisterStatusObserver(4, this);
		mgr.unRegisterStatusObserver(2, this);
		mgr.unRegisterStatusObserver(1, this);
		mgr.unRegisterStatusObserver(8, this);
		StatusManager.getInstance(mContext).deleteObserver(this);
		CheckUpManager.getInstance(mContext).unregStateListener(this);
		ProcessKiller.getInstance(mContext).unregCleanUpListener(this);
		setOnClickListener(null);
		BOSensorsManager.getInstance(mContext).deleteObserver(this);
		BatteryRemainTime.getInstance(mContext).removeRemainTimeListener(this);
	}

	@Override
	public void onStatusChange(int type) {
		// The type argument is ignored, since the refresh recomputes every status.
		UiThreadUtils.postToUiThread(mStatusUpdater);
	}

	@Override
	public void onStateChange(CheckUpManager.CheckUpState state) {
		UiThreadUtils.postToUiThread(mStatusUpdater);
	}

	@Override
	public void update(Observable observable, Object data) {
		UiThreadUtils.postToUiThread(mStatusUpdater);
	}

	@Override
	public void onStateChange(ProcessKiller.CleanMemState state, ProcessKiller.StateParam param) {
		UiThreadUtils.postToUiThread(mStatusUpdater);
	}

	@Override
	public void onCharging(long remainTime, final int remainTimeAspect) {
		// mChargingStatus is written on the UI thread and the refresh is posted rather than run
		// inline, so refreshStatus reads the field on the same thread. The remaining-time
		// arguments are unused.
		UiThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mChargingStatus = STATUS_CHARGING;
				UiThreadUtils.postToUiThread(mStatusUpdater);
			}
		});
	}

	@Override
	public void onDischarging(long remainTime, final int remainTimeAspect) {
		UiThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mChargingStatus = STATUS_DISCHARGING;
				UiThreadUtils.postToUiThread(mStatusUpdater);
			}
		});
	}

	@Override
	public void onChargingCompleted() {
		UiThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mChargingStatus = STATUS_CHARGING_COMPLETED;
				UiThreadUtils.postToUiThread(mStatusUpdater);
			}
		});
	}
}
