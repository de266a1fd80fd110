/*
 * Shows a popup that starts or follows a manual update and turns its status into a message, a
 * progress bar and two buttons. On create it starts an update through the update manager unless
 * one is already running. Update callbacks and button clicks set mStatus and call updateStatus,
 * which posts mProgressUpdater onto the activity's Handler, so view changes happen on that
 * handler's thread. Two observers share the work: mObserver feeds progress only between onResume
 * and onPause, while mUpdateObserver stays registered from onCreate to onDestroy and closes the
 * popup when an update finishes while it is paused.
 */
package com.zenrivio.vsmandroid;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.resources.R;
import com.zenrivio.utils.UpdateUtils;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.McsUpdateMgr.McsUpdateObserver;
import com.zenrivio.vsm.sdk.McsUpdateMgr.McsUpdateRequest;
import com.zenrivio.vsm.sdk.McsUpdateMgr.McsUpdateTask;
import com.zenrivio.vsm.sdk.McsUpdateMgr.McsUpdateTaskFilter;
import com.zenrivio.vsm.sdk.McsUpdateMgr.Status;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsmandroid.sysbase.PopUpActivityEx;
import com.zenrivio.vsmandroid.sysbase.PowerManagerEx;
import com.ixsarix.utils.DateUtils2;

public class UpdateProgress extends PopUpActivityEx {
	private static final String TAG = "UpdateProgress";

	/**
	 * Stage fractions of the bar: Connecting shows 5%, Downloading runs from 25% to 75%, and
	 * Installing and Canceling hold at 75%.
	 */
	private static final float PERCENT_STAGE_CONNECTING = 0.05f;
	private static final float PERCENT_STAGE_DOWNLOADING = 0.25f;
	private static final float PERCENT_STAGE_INSTALLING = 0.75f;
	/**
	 * Width of the download band, 0.75 - 0.25 = 0.5.
	 */
	private static final float PERCENT_STEP_DOWNLOADING = PERCENT_STAGE_INSTALLING - PERCENT_STAGE_DOWNLOADING;

	private McsUpdateMgr mUpdateMgr = null;
	private PowerManagerEx mPowerMgr = new PowerManagerEx();

	private TextView m_viewSdbVer = null;
	private TextView m_viewLastUpdate = null;
	private TextView m_viewLastCheck = null;
	private TextView m_viewStatus = null;
	private ProgressBar m_UpdateProgressBar = null;
	private Button m_btnUpdate = null;
	private Button m_btnHide = null;

	/**
	 * Set by onPause and cleared by onResume; mUpdateObserver reads it to decide whether to close
	 * the popup.
	 */
	private boolean mIsPaused = false;

	private Handler mHandler = new Handler();
	/**
	 * Runs on mHandler and turns mStatus and mUpdated into the status text, bar position, button
	 * label and button state. The three end states show 100%, turn the main button into OK and
	 * hide the Hide button.
	 */
	private Runnable mProgressUpdater = new Runnable() {
		public void run() {
			String msg;
			float progressRatio;
			int buttonText;
			boolean buttonEnabled;

			if (mStatus == Status.Ready) {
				msg = getString(R.string.vsm_str_update_status_connecting);
				progressRatio = 0f;
				buttonText = R.string.vsm_str_menu_item_cancel;
				buttonEnabled = true;
			} else if (mStatus == Status.Connecting) {
				msg = getString(R.string.vsm_str_update_status_connecting);
				progressRatio = PERCENT_STAGE_CONNECTING;
				buttonText = R.string.vsm_str_menu_item_cancel;
				buttonEnabled = true;
			} else if (mStatus == Status.Downloading) {
				msg = getString(R.string.vsm_str_update_status_downloading);
				// Example: a download fraction of 0.4 gives 0.25 + 0.4 * 0.5 = 0.45, which is 45
				// on a bar whose max is 100.
				progressRatio = PERCENT_STAGE_DOWNLOADING
						+ UpdateUtils.getUpdateProgress(UpdateProgress.this)
						* PERCENT_STEP_DOWNLOADING;
				buttonText = R.string.vsm_str_menu_item_cancel;
				buttonEnabled = true;
			} else if (mStatus == Status.Installing) {
				msg = getString(R.string.vsm_str_update_status_installing);
				progressRatio = PERCENT_STAGE_INSTALLING;
				buttonText = R.string.vsm_str_menu_item_cancel;
				// The main button is disabled while installing, so a running install can't be
				// cancelled from here.
				buttonEnabled = false;
			} else if (mStatus == Status.Canceling) {
				msg = getString(R.string.vsm_str_update_status_canceling);
				progressRatio = PERCENT_STAGE_INSTALLING;
				buttonText = R.string.vsm_str_menu_item_cancel;
				buttonEnabled = false;
			} else if (mStatus == Status.Canceled) {
				// mUpdated comes from the finished task, so a cancel or failure after new content
				// was applied still reports the new version.
				if (!mUpdated) {
					msg = getString(R.string.vsm_str_update_result_canceled);
				} else {
					String ver = mUpdateMgr.getMcsVersion();
					msg = getString(R.string.vsm_str_update_result_canceled_new, ver);
				}
				progressRatio = 1f;
				buttonText = R.string.ok_string;
				buttonEnabled = true;
				m_btnHide.setVisibility(View.GONE);
			} else if (mStatus == Status.Failed) {
				if (!mUpdated) {
					msg = getString(R.string.vsm_str_update_result_failed);
				} else {
					String ver = mUpdateMgr.getMcsVersion();
					msg = getString(R.string.vsm_str_update_result_failed_new, ver);
				}
				progressRatio = 1f;
				buttonText = R.string.ok_string;
				buttonEnabled = true;
				m_btnHide.setVisibility(View.GONE);
			} else if (mStatus == Status.Succeeded) {
				if (!mUpdated) {
					msg = getString(R.string.vsm_str_update_result_no_new_package);
				} else {
					String ver = mUpdateMgr.getMcsVersion();
					msg = getString(R.string.vsm_str_update_result_new_package) + ver;
				}
				progressRatio = 1f;
				buttonText = R.string.ok_string;
				buttonEnabled = true;
				m_btnHide.setVisibility(View.GONE);
			} else {
				throw new RuntimeException("I forgot to implement a state here :(");
			}

			m_viewStatus.setText(msg);
			m_UpdateProgressBar.setProgress((int) (progressRatio * m_UpdateProgressBar.getMax()));
			m_btnUpdate.setText(buttonText);
			m_btnUpdate.setEnabled(buttonEnabled);
		}
	};

	/**
	 * Last status received; it starts as Ready, so the first display shows the connecting text at
	 * 0%.
	 */
	private Status mStatus = Status.Ready;
	/**
	 * Starts true; written on the handler thread by updateStatus and read by mProgressUpdater.
	 */
	private volatile boolean mUpdated = true;

	private McsUpdateObserver mObserver = new McsUpdateObserver() {
		@Override
		public void reportUpdateProfile(UpdateProfile profile) {}

		@Override
		public void onStart(McsUpdateTask task) {
			mStatus = task.getUpdateStatus();
			updateStatus(0, false);
		}

		@Override
		public void onProgress(McsUpdateTask task) {
			mStatus = task.getUpdateStatus();
			updateStatus(0, false);
		}

		@Override
		public void onFinish(McsUpdateTask task) {
			mStatus = task.getUpdateStatus();
			boolean update = task.isUpdated();
			// The final refresh is posted 200 ms later and carries the task's isUpdated result,
			// which picks the result message.
			updateStatus(200, update);
		}
	};

	private void freshUpdateDate(TextView tvDate, String keyName) {
		String sTime = VsmConfig.getInstance(getApplicationContext()).getValue(
				"UPDATE", keyName);
		// A missing value, or one equal to this fixed constant, shows the never-updated text; any
		// other value must parse as a long, or Long.valueOf throws.
		if (sTime == null || sTime.equals("1318818380000")) {
			tvDate.setText(getResources().getString(
					R.string.vsm_str_update_never_update));
		} else {
			long _lastTime = Long.valueOf(sTime);
			String lastUpdateTime = DateUtils2.formatDate(UpdateProgress.this,
					_lastTime);
			tvDate.setText(lastUpdateTime);
		}
	}

	private void freshUpdateSummary() {
		// Only the version view is null-checked; freshUpdateDate calls setText on the date views
		// directly.
		if (m_viewSdbVer != null)
			m_viewSdbVer.setText(mUpdateMgr.getMcsVersion());

		freshUpdateDate(m_viewLastUpdate, "LastUpdateDate");
		freshUpdateDate(m_viewLastCheck, "LastCheckDate");
	}

	/**
	 * Matches tasks whose request equals the given one, whatever isRunning says.
	 */
	private class OduRequestFilter implements McsUpdateTaskFilter {
		public final McsUpdateRequest targetRequest;

		public OduRequestFilter(McsUpdateRequest request) {
			this.targetRequest = request;
		}

		@Override
		public boolean matches(McsUpdateTask task, boolean isRunning) {
			return targetRequest.equals(task.getUpdateRequest());
		}
	}

	private void hide() {
		if (Build.VERSION.SDK_INT <= 10) {
			findViewById(R.id.id_update_dialog_frame).setVisibility(View.GONE);
		}
		finish();
	}

	private void initViews() {
		m_UpdateProgressBar = (ProgressBar) findViewById(R.id.id_update_progress_bar);
		m_viewSdbVer = (TextView) findViewById(R.id.id_update_sdb_ver);
		m_viewLastUpdate = (TextView) findViewById(R.id.id_update_last_update_date);
		m_viewLastCheck = (TextView) findViewById(R.id.id_update_last_check_date);
		m_viewStatus = (TextView) findViewById(R.id.id_update_status);

		m_btnHide = (Button) findViewById(R.id.id_update_hide);
		m_btnHide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});

		m_btnUpdate = (Button) findViewById(R.id.id_update_now);
		m_btnUpdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A running task means the button reads Cancel; with none it acts as OK and closes
				// the popup.
				McsUpdateTask task = mUpdateMgr.getRunningMcsUpdate();
				if (task != null) {// Cancel
					task.cancel();
					// Disabled at once, so it can't be tapped again while the cancel is pending.
					m_btnUpdate.setEnabled(false);
					mStatus = Status.Canceling;
					updateStatus(0, false);
				} else {
					hide();
				}
			}
		});

		freshUpdateSummary();
	}

	private void startUpdate() {
		// Draws the Ready state before the request is sent.
		updateStatus(0, false);
		VsmConfig config = VsmConfig.getInstance(getApplicationContext());
		UpdateUtils.UpdateRequest request = new UpdateUtils.UpdateRequest(
				"UpdateManual", 2,
				config.getSDBUpdateURL(), config.getMCSUpdateURL(), null);
		mUpdateMgr.startMcsUpdate(request, null);
	}

	/**
	 * Posts to mHandler so callbacks from any thread touch state and views only there. Each call
	 * drops a pending mProgressUpdater before scheduling a new one after msDelayed ms, so a burst
	 * of events leads to a single redraw.
	 */
	private void updateStatus(final int msDelayed, final boolean updated) {
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mUpdated = updated;
					mHandler.removeCallbacks(mProgressUpdater);
					mHandler.postDelayed(mProgressUpdater, msDelayed);
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Holds the power manager wrapper, with 300 * 1000 as its argument, until onDestroy
		// releases it.
		mPowerMgr.acquire(getApplicationContext(), 300 * 1000);
		mUpdateMgr = (McsUpdateMgr) VirusScanMgr.getInstance(getApplicationContext()).getVsmMgr("sdk:McsUpdateMgr");
		// The layout must be set before initViews looks up its views.
		setContentView(R.layout.vsm_update);
		initViews();
		// Reopening the popup during an update follows the running task instead of starting a
		// second one.
		if (mUpdateMgr.getRunningMcsUpdate() == null) {
			startUpdate();
		} else {
			updateStatus(0, false);
		}
		mUpdateMgr.registerUpdateObserver(mUpdateObserver);
	}

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy");
		// Removing the pending updater keeps it from touching views after destroy.
		mUpdateMgr.unregisterUpdateObserver(mUpdateObserver);
		mPowerMgr.release();
		mHandler.removeCallbacks(mProgressUpdater);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		Logger.d(TAG, "onPause");
		mIsPaused = true;
		// mUpdateObserver stays registered, so an update that finishes while paused still closes
		// the popup.
		mUpdateMgr.unregisterUpdateObserver(mObserver);
		mHandler.removeCallbacks(mProgressUpdater);
		super.onPause();
	}

	@Override
	public void onResume() {
		Logger.d(TAG, "onResume");
		super.onResume();
		mIsPaused = false;
		// Replaces progress events missed while paused with the stored status. With no update
		// running that status is Ready, so the result already shown is kept.
		if (mUpdateMgr.getRunningMcsUpdate() != null) {
			mStatus = UpdateUtils.getUpdateStatus(this);
		}
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "mStatus = " + mStatus);
		}
		// Passes the current mUpdated, so a result message already shown keeps its wording.
		updateStatus(0, mUpdated);
		mUpdateMgr.registerUpdateObserver(mObserver);
	}

	private McsUpdateObserver mUpdateObserver = new McsUpdateObserver() {
		@Override
		public void reportUpdateProfile(UpdateProfile profile) {
			// Don't need profile
		}

		@Override
		public void onStart(McsUpdateTask task) {}

		@Override
		public void onProgress(McsUpdateTask task) {}

		@Override
		public void onFinish(McsUpdateTask task) {
			// auto finish the live update dialog
			if (mIsPaused) {
				mHandler.post(new Runnable() {
					public void run() {
						hide();
					}
				});
			}
		}
	};

}
