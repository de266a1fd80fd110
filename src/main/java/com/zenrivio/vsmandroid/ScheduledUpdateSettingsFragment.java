/*
 * Shows the scheduled-update settings screen and keeps it in step with VsmConfig. A helper built
 * in onCreate handles preference edits, and it asks the user to confirm through dialog 0 before
 * the switch is turned off. While the fragment is resumed it is registered as a config observer,
 * and a change on any of five Osu channels refreshes the helper's preferences on the UI thread.
 * Choosing to turn updates off also sends an analytics event when reporting is available.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;

import com.zenrivio.app.AlertDialog;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.config.VsmConfig;

public class ScheduledUpdateSettingsFragment extends SettingsBaseFragment
		implements Preference.OnPreferenceChangeListener,
		VsmConfig.ConfigChangeObserver {

	/**
	 * Set in onCreate; onResume and onPause use it to register and unregister this fragment as an
	 * observer, so it must exist before the first resume.
	 */
	private VsmConfig mConfigMgr = null;
	private SettingsHelper mScheduledUpdateSettingsHelper;
	/**
	 * Posts the refresh through runOnUiThread so it runs on the UI thread whichever thread calls
	 * this; returns quietly when the fragment has no activity.
	 */
	private void reloadSettings() {
		Activity activity = this.getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The null check covers calls before onCreate; the cast holds because onCreate
				// builds the helper with ScheduleUpdateSettingsFragmentHelper's own factory.
				if (mScheduledUpdateSettingsHelper != null)
					((ScheduleUpdateSettingsFragmentHelper)mScheduledUpdateSettingsHelper).refreshPreference();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mScheduledUpdateSettingsHelper = ScheduleUpdateSettingsFragmentHelper.createInstance(this,this);

		mConfigMgr = VsmConfig.getInstance(getActivity());
		setSubTitle();
	}


	/**
	 * Builds the only dialog this fragment shows, whatever id is passed; querySwitchOff requests
	 * it as id 0. It cannot be cancelled or closed by touching outside, so the user must press a
	 * button: the positive button passes true to the helper and the negative button passes false.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
		dlgBuilder.setTitle(R.string.vsm_query_osu_off_dialog_msg);
		dlgBuilder.setCancelable(false);
		dlgBuilder.setBtnPaneOrientation(0);
		dlgBuilder.setPositiveButton(R.string.btn_let_on, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((ScheduleUpdateSettingsFragmentHelper)mScheduledUpdateSettingsHelper).
						onQueryDialogResult(true);
				// Removing rather than dismissing makes the next showDialog(0) build a fresh
				// dialog.
				removeDialog(0);
			}
		});
		dlgBuilder.setNegativeButton(R.string.btn_turn_off, 1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((ScheduleUpdateSettingsFragmentHelper)mScheduledUpdateSettingsHelper).
						onQueryDialogResult(false);
						removeDialog(0);

	           			// The fragment may be detached by the time the button is pressed; the
	           			// report is then skipped.
	           			if (getActivity() != null) {
		        			ReportManager reportMgr = new ReportManagerDelegate(getActivity().getApplicationContext());
		        			// The event is built and sent only when the manager reports that it is
		        			// available.
		        			if (reportMgr.isAvailable()) {
		        				Report rptGAnalytics = ReportBuilder.build("event");
		        				rptGAnalytics.putField("event", "settings_security_auto_update_enabled");
		    	                rptGAnalytics.putField("category", "Settings");
		    	                rptGAnalytics.putField("action", "Auto Update Disabled");
		    		        	rptGAnalytics.putField("feature", "General");
		    		        	rptGAnalytics.putField("screen", "Settings - Security Scan");
		    	                rptGAnalytics.putField("interactive", String.valueOf(true));
		    	                rptGAnalytics.putField("desired", String.valueOf(false));
		    	                reportMgr.report(rptGAnalytics);
		        			}
	           			}
					}
				});

		Dialog dialog = dlgBuilder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * Empty hook called at the end of onCreate.
	 */
	protected void setSubTitle() {
	}

	@Override
	public boolean onPreferenceChange(Preference preference,Object newValue)
	{
		return mScheduledUpdateSettingsHelper.processPreferenceChange(preference,newValue);
	}

	/**
	 * The user's answer reaches the helper through onQueryDialogResult from the dialog's buttons.
	 */
	public void querySwitchOff() {
		showDialog(0);
	}

	/**
	 * The name argument is ignored; only the channel decides whether a reload happens.
	 */
	public void onConfigChanged(String channel, String name) {
		if (channel.equals("OsuSwitch") || channel.equals("OsuType") ||
				channel.equals("OsuInterval") || channel.equals("OsuTriggerDate") ||
					channel.equals("OsuTriggerTime")) {
			reloadSettings();
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		// Reloads before registering, because no change notifications arrive while the fragment is
		// paused.
		reloadSettings();
		mConfigMgr.registerConfigChangeObserver(this);
	}

	@Override
	public void onPause() {

		// Unregisters before super.onPause so that no refresh is posted while the screen is
		// paused.
		mConfigMgr.unregisterConfigChangeObserver(this);
		super.onPause();
	}

	/**
	 * Replaces the base version, which finishes the activity, so onLowMemory leaves this screen
	 * open.
	 */
	@Override
	public void onAppWillClose() {
	}

}
