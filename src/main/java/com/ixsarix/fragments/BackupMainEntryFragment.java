/*
 * Backup entry tile for the feature list. onInitializeAttributes sets the tile's feature name,
 * icons, title and menu fragment class, and fills the static app context and StateManager that
 * onResume and getPermissions use later, so it must run first. onResume stops the progress-popup
 * service and, under the WiFi-on policy, creates a shared WiFi guard. It then watches the backup
 * content URI and redraws the tile. Each content change re-runs refreshView on the UI thread until
 * onPause removes the observer, and onDestroy closes the guard.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.network.WifiConnectivityGuard;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.utils.DateUtils2;
import com.ixsarix.utils.QuaveVexIntents;

public class BackupMainEntryFragment extends FeatureFragment {
	private static final String TAG = "BackupMainEntryFragment";
	/**
	 * These static fields are shared by every instance, so only one WiFi guard exists at a time.
	 */
	private static Context mAppContext;
	private static StateManager mStateManager;
	private static WifiConnectivityGuard wifi_guard;
	private final Handler uiHandler = AsyncExecutor.getHandler();

	/**
	 * Change callbacks arrive on uiHandler; they are dropped while the fragment is detached and
	 * otherwise re-posted to the activity's UI thread.
	 */
	private final ContentObserver backupObserver = new ContentObserver(uiHandler) {
		@Override
		public void onChange(boolean selfChange) {
			final Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(refreshRunnable);
			}
		}
	};

	private final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshView();
		}
	};
	
	/**
	 * Returns the most recent backup date of SMS, call logs and contacts.
	 */
	private static final long getLastBackupTime(Context context) {

		// The result is the latest of the three dates; for example, SMS 100, call log 300 and
		// contacts 200 give 300. All three at 0 give 0.
		long max = PolicyManager.sharedInstance(context).getSMSLastBackupDate();
		max = Math.max(
				PolicyManager.sharedInstance(context).getCallLogLastBackupDate(), max);
		max = Math.max(
				PolicyManager.sharedInstance(context).getContactLastBackupDate(), max);
		return max;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		final Activity activity = getActivity();
		// The same intent stops the popup service here and is also passed to startActivity below.
		Intent i = QuaveVexIntents.PROGRESS_DIALOG_POPUP.getIntent(mAppContext);
		mAppContext.stopService(i);

		if (mStateManager.getWiFiOnPolicy()) {
			// The connection check runs only when the guard is first created; later resumes skip
			// it while the static guard exists.
			if (wifi_guard == null) {
				wifi_guard = new WifiConnectivityGuard(mAppContext);
				if (!wifi_guard.isConnected()) {
					Logger.debug(TAG, "Attempt to turn WiFi On");
					startActivity(i);
				}
			}
		}
		// Passing true below also reports changes under descendant paths of this URI.
		Uri uri = Uri.parse("content://" + getActivity().getPackageName() + "/ws/backup");
		activity.getContentResolver().registerContentObserver(uri, true, backupObserver);
		refreshView();
	}

	@Override
    public void onPause() {
        super.onPause();
        final Activity activity = getActivity();
		// Pairs with the registration in onResume, so changes are not observed while paused.
		activity.getContentResolver().unregisterContentObserver(backupObserver);
    }

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		// Application Configuration
		mAttrFeature = context.getString(R.string.feature_backup); 
		// UI Configuration
		mAttrIcon = R.drawable.ws_backup;
		mAttrDisabledIcon = R.drawable.ws_backup_disabled;
		mAttrTitle = context.getText(R.string.ws_backup_fragment_title);
		// Menu Fragment Launch class
		mAttrFragmentClass = "com.ixsarix.fragments.BackupMenuFragment";
		// Stored statically for onResume and getPermissions, which need these values before they
		// can run.
		mAppContext = context.getApplicationContext();
		mStateManager = StateManager.getInstance(mAppContext);
		mConfigFeaturePermission = true;
	}

	@Override
	public void onDestroy() {
    	super.onDestroy();

    	// Cleared so that the next onResume under the WiFi policy builds a new guard.
    	if (wifi_guard != null) {
    		Logger.debug(TAG, "Restore WiFi State to before");
    		wifi_guard.close();
    		wifi_guard = null;
    	}
	}
	
	@Override
	public String getTrigger() {
		return "Backup";
	}
	
	/**
	 * Permissions required by the backup feature.
	 */
	@Override
	public String[] getPermissions() {
		return BackupManager.getRequiredPermissions(mAppContext);
	}
	
	/**
	 * The background is set based on the time of last backup.
	 */
	private void refreshView(){
		Activity activity = getActivity();
		if(activity == null){
			return;
		}
		// When this returns 2, the in-progress title and summary are shown; any other value gets
		// the default title and no summary.
		if(PolicyManager.sharedInstance(activity).getInitialBackupDate() == 
				2){
			setTitle(activity.getString(R.string.ws_initial_backup_in_progress));
			setSummary(activity.getString(R.string.ws_initial_backup_to_see_more));
		}
		else{
			setTitle(activity.getString(R.string.ws_backup_fragment_title));
			setSummary(null);
		}
	
		if(!isEnabled()){
			// The colour is masked to its low 24 bits for the six-digit hex; for example,
			// 0xFF808080 becomes "808080".
			final int color = activity.getResources().getColor(R.color.subtext_disabled_feature);
			final String summary = activity.getString(R.string.feature_expired_subtext);
			setSummary(Html.fromHtml(String.format("<font color=\"#%06X\">%s</font>", 0xFFFFFF & color, summary)));
		}
		long lastbackup = getLastBackupTime(activity);
		// A last backup of 0 (none) or older than one day selects the reminder background; a
		// backup at most one day old selects the normal one.
		setBackgroundResource( (0L != lastbackup && DateUtils2.daysSince(lastbackup) <= 1) ? R.drawable.bg_entry : R.drawable.bg_entry_reminder);
	}

}
