/*
 * Shows the backup entry on the main menu: a title, an HTML summary of how old the last backup is
 * and whether auto backup is on, and a risk level. refreshFragment rebuilds all of this from
 * PolicyManager dates, ConfigManager and the registration flag. It runs again on the UI thread
 * whenever the backup content URI changes, the auto-backup preference changes or the
 * "user_registered" storage key changes. These listeners are registered in onStart and removed in
 * onStop, and onActivityCreated must first set backupUri. A click opens the feature or sends
 * unregistered users to activation, then sends a menu event report when reporting is available.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.provider.User;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.backup.BaseBackup;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.taskScheduler.InitialBackupTask;
import com.ixsarix.utils.DateUtils2;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

import java.text.DateFormat;

/**
 * Implements OnSharedPreferenceChangeListener so that onStart can register the fragment itself
 * with the default preferences.
 */
public class ManageDataMainEntryFragment extends StatusFeatureFragment
implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final String TAG = "ManageDataMainEntryFragment";
	/**
	 * Bundle key under which dialogDisplayed is saved in onSaveInstanceState and read back in
	 * onViewStateRestored.
	 */
	private final String dialogDisplayKey = "mfe:MD:ManageDataMainEntryFragment:isAnyDialogDisplay";
	/**
	 * Cleared by both buttons of the initial-backup dialog and carried across recreation through
	 * the saved-state bundle.
	 */
	private boolean dialogDisplayed = false;
	/**
	 * Stays null until onActivityCreated builds it; onStart registers backupObserver on this URI,
	 * so it relies on onActivityCreated having run first.
	 */
	private Uri backupUri = null;
	/**
	 * Read once in onActivityCreated and used only for the prefix of the summary when the last
	 * backup is one or more days old.
	 */
	private String lastBackupLabel;
	/**
	 * Passed to backupObserver, so its onChange calls arrive through this handler.
	 */
	private final Handler handler = UiThreadUtils.getHandler();

	/**
	 * Does nothing without an activity. If the feature is enabled it builds the backup summary; if
	 * not and the user is unregistered it shows an activation prompt; otherwise it calls
	 * super.onEnabledChanged(false).
	 */
	protected void refreshFragment()
	{
		Resources res;
		Activity act = getActivity();
		if( null != act ) {
			res = act.getResources();
			final CharSequence strTitle = Html.fromHtml(act
				.getString(R.string.ws_menu_manage_data_with_wipe));
			setTitle(strTitle);
			if (this.isFeatureEnable()) {
				double lastBackupTime = 0.0;
				int daysInbetween = -1;
				int resId = 0;
				int colorId = 0;
				String summaryDescr = "";				
				RiskLevel backupRiskLevel = RiskLevel.Safe;
				RiskLevel autoBackupStatus = RiskLevel.Safe;					
				
				// When the backup menu item is disabled in config, the summary is cleared and the
				// status is left as it was.
				if(WSFeatureConfig.EMainMenu_BackupData.isEnabled(act)){
					long lastSMSDate = PolicyManager.sharedInstance(act).getSMSLastBackupDate();
						long lastCallLogDate = PolicyManager.sharedInstance(act).getCallLogLastBackupDate();
						long lastContactDate = PolicyManager.sharedInstance(act).getContactLastBackupDate();
						String backupDate = "";				
						// Uses the newest of the three per-type dates, with ties going to SMS,
						// then call log, then contacts. For SMS 100, call log 200 and contacts
						// 150, the SMS test fails and the call-log branch is used. If no date is
						// above zero, no branch matches and daysInbetween stays -1.
						if((lastSMSDate > 0) && (lastSMSDate >= lastCallLogDate) &&  (lastSMSDate >= lastContactDate)) {
							backupDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(lastSMSDate);
							daysInbetween = DateUtils2.daysSince(lastSMSDate);
							lastBackupTime = DateUtils2.hoursSince(lastSMSDate);
							if (Logger.isLoggable(TAG, Log.DEBUG)) {
								Logger.debug(TAG, "SMS - Last back up Date = " + backupDate);
							}
						}
						else if((lastCallLogDate > 0) && (lastCallLogDate >= lastSMSDate) && (lastCallLogDate >= lastContactDate)) {
							backupDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(lastCallLogDate);
							daysInbetween = DateUtils2.daysSince(lastCallLogDate);
							lastBackupTime = DateUtils2.hoursSince(lastCallLogDate);
							if (Logger.isLoggable(TAG, Log.DEBUG)) {
								Logger.debug(TAG, "CALL_LOGS - Last back up Date = " + backupDate);
							}
						} 
						else if((lastContactDate > 0) && (lastContactDate >= lastSMSDate) && (lastContactDate >= lastCallLogDate)) {
							backupDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(lastContactDate);
							daysInbetween = DateUtils2.daysSince(lastContactDate);
							lastBackupTime = DateUtils2.hoursSince(lastContactDate);
							if (Logger.isLoggable(TAG, Log.DEBUG)) {
								Logger.debug(TAG, "CONTACTS - Last back up Date = " + backupDate);
							}
						} 						

					// State 0 or 1 shows "never", 2 shows "in progress" and any other value leaves
					// the summary empty when no backup date exists. States 0 and 2 also force
					// Reminding further down.
					int state = PolicyManager.sharedInstance(act).getInitialBackupDate();
					if (daysInbetween < 0) {
						if (state == 0 || state == 1) {
							// resId holds a resolved colour value here, not a resource id. Masking
							// with 0xffffff drops the alpha byte so that %06X prints six hex
							// digits.
							resId = res.getColor(R.color.text_reminder);
							summaryDescr = String.format(
									"<font color=\"#%06X\">%s</font>",
									Integer.valueOf(0xffffff & resId),
									getString(R.string.ws_last_backup_never));
							backupRiskLevel = RiskLevel.Reminding;
							Logger.debug(TAG, "refreshFragment  Backup never initialized");
						} else if (state == 2) {
							summaryDescr = String.format("<font>%s</font>", getString(R.string.ws_initial_backup_in_progress));
							Logger.debug(TAG, "refreshFragment  inital Backup in progress");
							backupRiskLevel = RiskLevel.Info;
						}
					}
					else if (daysInbetween == 0) {
						backupRiskLevel = RiskLevel.Safe;
						if (lastBackupTime > 0) {
							if (lastBackupTime < 1.0) {
								resId = R.string.ws_last_backup_lessthan_an_hour_ago_main;
								if (Logger.isLoggable(TAG, Log.DEBUG)) {
									Logger.debug(TAG, "Last back up was before = " + lastBackupTime + "hours");
								}							
								summaryDescr = String.format(
										"<font>%s</font><font color=\"#%06X\">%s</font>", getString(R.string.ws_last_backup),
										getResources().getColor(R.color.text_safe) & 0xffffff, getString(resId));							
							} else {
								if (Logger.isLoggable(TAG, Log.DEBUG)) {
									Logger.debug(TAG, "Last back up was before = " + lastBackupTime + "hours");
								}
								resId = R.string.ws_last_backup_hours_ago_main;
								summaryDescr = String.format(
										"<font>%s</font><font color=\"#%06X\">%s</font>", getString(R.string.ws_last_backup),
										getResources().getColor(R.color.text_safe) & 0xffffff,
										StringUtils2.formatPlaceholders(getString(resId),
												new String[] { DateUtils2.formatHours(lastBackupTime), backupDate }));
							}
						} else {
							String backupTimeText = getResources().getString(R.string.report_state_uptodate);
							summaryDescr = String.format("<font>%s</font><font color=\"#%06X\">%s</font>",getString(R.string.ws_last_backup),
									getResources().getColor(R.color.text_safe) & 0xffffff, backupTimeText);
						}
					}
					else
					{
						// One day or more. The default is the plural text with the day count in
						// reminder colour. For "1" the text switches to the singular form with
						// Safe colour and status. From 183 days the six-month text replaces it,
						// still in reminder colour. Example: 200 days gives the six-month text
						// with Reminding, and 5 days gives the plural text with "5" and Reminding.
						resId = R.string.ws_last_backup_days_other_main;
						colorId = R.color.text_reminder;
						backupRiskLevel = RiskLevel.Reminding;
						String days = Integer.toString(daysInbetween);
						String daysText = StringUtils2.formatPlaceholders(
								getString(resId), new String[] { days });
						if(days.equals("1")) {
							backupRiskLevel = RiskLevel.Safe;
							resId = R.string.ws_last_backup_days_1_main;
							colorId = R.color.text_safe;
							daysText = getString(resId);					
						}
						if ((daysInbetween >= 183)) {
							backupRiskLevel = RiskLevel.Reminding;
							resId = R.string.ws_last_backup_over_six_months_main;
							daysText = getString(resId);
						}
						summaryDescr = String.format("<font>%s</font><font color=\"#%06X\">%s</font>",
													this.lastBackupLabel, getResources().getColor(colorId) & 0xffffff,
													daysText);
					}

					// Display initial backup in progress while a backup is running.
					if (BaseBackup.isBackupRunning()) {
						summaryDescr = String.format("<font>%s</font>", getString(R.string.ws_initial_backup_in_progress));
						Logger.debug(TAG, "refreshFragment  Backup in progress");
					}
					// adding auto backup status only for non-unlimited devices
					if (!ConfigManager.getInstance(getActivity().getApplicationContext()).getBooleanConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT)) {						
						int resAutoId = R.string.state_on;						
						int colorAutoId = R.color.text_safe;
						if(!PolicyManager.sharedInstance(act).isAutoBackupEnabled()) {
							resAutoId = R.string.state_off;
							colorAutoId = R.color.text_reminder;
							autoBackupStatus = RiskLevel.Reminding;					
						}
						
						String autoBackupStatusText = String.format("<font>%s</font><font color=\"#%06X\">%s</font>",
								getString(R.string.ws_last_auto_backup),
								res.getColor(colorAutoId) & 0xffffff,
								act.getString(resAutoId));
						// While selected, a blank non-breaking-space line takes the place of the
						// auto-backup line.
						if (this.isSelected())
							summaryDescr = summaryDescr + "<br><font>&nbsp;</font>";
						else
							summaryDescr = summaryDescr + "<br>" + autoBackupStatusText;
					}
					
					setSummary(Html.fromHtml(summaryDescr));				
					// Initial-backup state 0 or 2 forces Reminding whatever the dates say.
					// Otherwise Reminding is shown if either the backup age or auto backup is
					// Reminding, and Safe if neither is.
					if ((state == 0 ||  state == 2)) {
						setStatus(RiskLevel.Reminding);
					}
					else {
						if(autoBackupStatus.equals(RiskLevel.Reminding) || backupRiskLevel.equals(RiskLevel.Reminding))	{
							setStatus(RiskLevel.Reminding);				
						}
						else {
							setStatus(RiskLevel.Safe);
														
						}
					}	
				}
				else
				{
					setSummary(null);
				}
			} else if (!User.getBoolean(act, "user_registered")) {
				setSummary(Html.fromHtml(String.format("<font color=\"#%06X\">%s</font>",
								Integer
								.valueOf(0xffffff & act.getResources().getColor(R.color.text_reminder))
								, act.getString(R.string.activate_now))));
				setStatus(RiskLevel.Reminding);
			} else
				super.onEnabledChanged(false);
		}
	}
	
	/**
	 * Reacts only to the "user_registered" key and posts the refresh with runOnUiThread, so views
	 * are updated on the UI thread.
	 */
	private final Storage.Listener storageListener = new Storage.Listener() {
		public void onStorageChanged(Storage storage, String key) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "the key is " + key);
			}
			if (TextUtils.equals(key, "user_registered")) {
				final Activity activity = getActivity();
				if (null != activity) {
					activity.runOnUiThread(refreshRunnable);
				}
			}
		}
	};
	
	/**
	 * Registered in onStart with notifyForDescendants true, so changes under backupUri or any path
	 * below it trigger a refresh.
	 */
	private final ContentObserver backupObserver = new ContentObserver(
			handler) {
		public void onChange(boolean selfChange) {
			Activity activity = getActivity();
			if (null != activity)
				activity.runOnUiThread(refreshRunnable);
		}
	};
	
	/**
	 * One runnable used by all three listeners to call refreshFragment.
	 */
	private final Runnable refreshRunnable = new Runnable() {
		public void run() {
			refreshFragment();
		}
	};

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated(savedInstanceState);
		Activity activity= getActivity();
		// Must be set before onStart, which registers the content observer on this URI.
		backupUri = Uri.parse("content://" + activity.getPackageName() + "/ws/backup");
		lastBackupLabel = getString(R.string.ws_last_backup);
		if (isFeatureEnable())
			prepareBackup();
	}
	
	/**
	 * Needs an application context and an available report manager, otherwise nothing is sent. The
	 * current status maps to Green, Red or Orange in the "&cd11" field; any other status leaves
	 * that field unset.
	 */
	private void reportMenuClick() {
		Context	context = null;
		final Activity activity = getActivity();
		if (null != activity) {
			context = activity.getApplicationContext();
		}
		if (null != context) {
			ReportManager	reportManager = new ReportManagerDelegate(context);
			if(reportManager.isAvailable()) {
				Report report = ReportBuilder.build("event");
				report.putField("event", "application_menu_backup");
				report.putField("category", "Application");
				report.putField("action", "Menu - Backup");
				report.putField("feature", "General");
				report.putField("screen", "Application - Main Screen");
				
				report.putField("interactive", "true");
				report.putField("userInitiated", "true");
				
				RiskLevel status= getStatus();
				if (status == RiskLevel.Safe) {
					report.putField("&cd11", "Green");
				} else if (status == RiskLevel.Risk) {
					report.putField("&cd11", "Red");
				} else if (status == RiskLevel.Reminding) {
					report.putField("&cd11", "Orange");
				}
				reportManager.report(report);
			}
		}
	}
	
	@Override
    public void	onClick( View v )
    {
		// Registered users get the base click handling. Others get extras with trigger id 2 and
		// the action to run after activation, stored in mAttrExtras before the activation intent
		// starts.
		if(User.getBoolean(getActivity(), "user_registered")){
	        super.onClick(v);
		}else {
	    		Bundle activityBundle = new Bundle();
	    		activityBundle.putInt("trigger_id", 2);
	    		activityBundle.putString("action_after_activation", "mcafee.intent.action.main.backup");
	    		mAttrExtras = activityBundle;
		    startActivity(QuaveVexIntents.ACTIVATE_PHONE.toString());
		 }
	// Runs after both branches, so registered and unregistered clicks are reported alike.
	reportMenuClick() ;
    }

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		// Fills the inherited attributes with the feature name, icon, title and the class name of
		// the fragment for this entry.
		mAttrFeature = context.getString(R.string.feature_md_mainpage);
		mAttrIcon = R.drawable.ic_backup_watermark;
		mAttrTitle = context.getText(R.string.ws_backup_restore_wipe_title);
		mAttrFragmentClass = "com.ixsarix.fragments.ManageDataMenuFragment";
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		// Saves dialogDisplayed so that onViewStateRestored can restore it after recreation.
		super.onSaveInstanceState(outstate);		
		if (null != outstate)
		{
			outstate.putBoolean(dialogDisplayKey, dialogDisplayed);
		}
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (null != savedInstanceState)
		{
			dialogDisplayed = savedInstanceState.getBoolean(dialogDisplayKey);
		}
	}
	
	/**
	 * The summary differs while selected (blank line instead of auto-backup status), so selection
	 * changes force a rebuild.
	 */
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		refreshFragment();
	}
	 
	@Override
	protected void onEnabledChanged(boolean enabled) {
		// prepareBackup runs only on enable; the summary is refreshed in both cases.
		super.onEnabledChanged(enabled);		
		if (enabled) {
			prepareBackup();
		}
		refreshFragment();     
	}
	
	private void startInitialBackup() {
		Logger.debug(TAG, "Initial backup started");
		InitialBackupTask.startInitialBackup(getActivity());
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		Activity activity = getActivity();
		if (null != activity) {
			switch (id) {
				// Initial backup dialog
				case 1:
					Logger.debug(TAG, "Initial backup dialog show");
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setBtnPaneOrientation(LinearLayout.HORIZONTAL);
					builder.setTitle(R.string.ws_initial_backup_title);
					LayoutInflater inflater = LayoutInflater.from(activity);
					View view = inflater.inflate(R.layout.ws_initial_backup_dialog, null);
					builder.setView(view);
					// To avoid dialog dismiss if user press back key or touches outside the dialog box.
					builder.setCancelable(false); 
					builder.setPositiveButton(R.string.ws_initial_backup_btn_backup_now,
												0,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														// "Backup now" starts InitialBackupTask for the
														// current activity.
														removeDialog(1);
														dialogDisplayed = false;
														startInitialBackup();
													}
												});
					builder.setNegativeButton(R.string.btn_close,
												1,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														removeDialog(1);
														dialogDisplayed = false;
														// "Close" stores initial-backup state 1, which
														// refreshFragment shows as "never" with Reminding
														// backup risk.
														PolicyManager.sharedInstance(getActivity()).setInitialBackupDate(1);
														refreshFragment();
													}
												});
					dlg = builder.create();
					break;
				default:
					dlg = super.onCreateDialog(id);
					break;
			}
		}
		return dlg;
	}
	
	private void prepareBackup() {
	}

	/**
	 * Only the auto-backup preference key triggers a refresh, posted to the UI thread.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		final Activity activity = getActivity();
		if ((null != activity) && ("pref_auto_backup_enabled_key".equals(key))) {
			activity.runOnUiThread(refreshRunnable);
		}
	}

	@Override
	public void onStart()
	{
		// Registers the content observer and the preference listener, refreshes once, then
		// registers the storage listener if the "provider.user" storage exists. onStop must undo
		// each registration.
		super.onStart();
		ContentResolver cr = getActivity().getApplicationContext().getContentResolver();
		cr.registerContentObserver(backupUri, true, backupObserver);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefs.registerOnSharedPreferenceChangeListener(this);
		refreshFragment();
		Storage storage = new StorageManager(getActivity()).getStorage("provider.user");
		if (storage != null)
			storage.registerOnStorageChangeListener(storageListener);
	}
	
	@Override
	public void onStop()
	{
		// Mirrors onStart so that no observer or listener outlives the visible period; a null
		// storage is skipped as in onStart.
		super.onStop();
		ContentResolver cr = getActivity().getApplicationContext().getContentResolver();
		cr.unregisterContentObserver(backupObserver);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		Storage storage = new StorageManager(getActivity()).getStorage("provider.user");
		if (storage != null)
			storage.unregisterOnStorageChangeListener(storageListener);
	}
}
