/*
 * Blocking screen that shows one non-cancelable message dialog and, when OK is pressed, closes
 * every activity and kills the process. The dialog is built once in onStart and shown in each
 * onResume; before the kill, exitApp sets an UNKNOWN result on OOBE when it was triggered.
 */
package com.ixsarix.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.activitystack.ActivitySelectors;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.oobe.BackgroundRegistrationError;
import com.zenrivio.oobe.OOBEService;
import com.zenrivio.vsm_android_sbm.R;
import com.intel.android.log.Logger;

public class SubUserActivity extends BaseActivity implements
		ActionBarPluginExclusion, NotificationsMenuPluginExclusion {

	private static final String					TAG		= "SubUserActivity";
	/**
	 * Created in onStart, so it exists before onResume calls show().
	 */
	private Dialog dialog = null;

	public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getString(R.string.app_short_name);
        String dialog_msg = getString(R.string.mue_dialog_message);
        builder.setTitle(title);
        builder.setMessage(dialog_msg);
        // Not cancelable, so back or outside taps cannot close it; OK is the only way out.
        builder.setCancelable(false);
        builder.setNeutralButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        exitApp();
        }
      });
		if (Logger.isLoggable(TAG, Log.DEBUG))
			Logger.debug(TAG, "Showing SubUserAccount title: " + title + " and dialog: " +  dialog_msg);
		return builder.create();
    }
	
	public void exitApp() {
		ActivityStackDelegate activityStackDelegate;
		activityStackDelegate = new ActivityStackDelegate(this);
		activityStackDelegate.finishActivities(ActivitySelectors.Any);
		// Only when OOBE was triggered is its result code set to UNKNOWN, before the process is
		// killed.
		if (OOBEService.isOOBETriggerred())
			OOBEService.setResultCodeAndWait(BackgroundRegistrationError.ResultCode.UNKNOWN);
		Process.killProcess(Process.myPid());
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}
	
	@Override
    public void onResume() {
        super.onResume();
        dialog.show();
        
    }
	
	@Override
	public void onStart() {
		super.onStart();
		// Built once; later onStart calls reuse the same dialog.
		if (dialog == null)
			dialog = createDialog();
	}

}
