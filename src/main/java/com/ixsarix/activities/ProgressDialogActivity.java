/*
 * Shows an indeterminate progress dialog while a Wi-Fi connection attempt runs on a background
 * thread. onCreate starts an AsyncTask. Its onPreExecute creates the WifiConnectivityGuard and the
 * dialog, doInBackground calls connect, and onPostExecute closes the guard, dismisses the dialog,
 * returns RESULT_CANCELED and finishes. The progressDialog field is shared between the activity
 * and the task. Cancelling the dialog cancels the guard, and onDestroy cancels the task and guard
 * and dismisses the dialog.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.network.WifiConnectivityGuard;
import com.zenrivio.resources.R;

public class ProgressDialogActivity extends BaseActivity implements ActionBarPluginExclusion, NotificationsMenuPluginExclusion{

	/**
	 * Held so onDestroy can dismiss it. It stays null until the task's onPreExecute runs.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Kept so onDestroy can cancel the task and reach its guard.
	 */
	private WifiConnectTask connectTask;
	/**
	 * Application context, used for the guard and for string lookup; the dialog itself is built on
	 * the activity.
	 */
	private Context context;

	private class WifiConnectTask extends AsyncTask<String, Void, Void> {

		protected Context context;
		protected ProgressDialogActivity activity;
		protected WifiConnectivityGuard connectivityGuard;


		public WifiConnectTask(ProgressDialogActivity _activity,Context _context){
			activity = _activity;
			context = _context;
		}

		@Override
		protected Void doInBackground(String... params) {
			// Blocks the background thread in connect, called with 60000L, until it returns.
			connectivityGuard.connect(60000L);
			return null;
		}

		/**
		 * Closes the guard and dismisses the dialog before finishing, and returns RESULT_CANCELED
		 * with the launching intent whatever connect did.
		 */
		protected void finishTask(Void result){
			connectivityGuard.close();
			progressDialog.dismiss();
			Intent data =  activity.getIntent();
			activity.setResult(Activity.RESULT_CANCELED, data);
			super.onPostExecute(result);
			activity.finish();
		}


		@Override
		protected void onCancelled() {
			connectivityGuard.close();
			progressDialog.dismiss();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			finishTask(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			connectivityGuard = new WifiConnectivityGuard(context);
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(context.getResources().getString(com.zenrivio.resources.R.string.ws_search_wifi_text));
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			// The back button cancels the dialog, but a touch outside it does not.
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Only the guard is cancelled; the task itself keeps its normal completion
					// path, which finishes the activity.
					connectivityGuard.cancel();
				}
			});
			progressDialog.show();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		connectTask = new WifiConnectTask(ProgressDialogActivity.this, context);
		// The string argument is never read by doInBackground.
		connectTask.execute("");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(connectTask != null){
			// cancel(false) does not interrupt a running connect, so the guard is cancelled
			// directly as well; the guard is null if onPreExecute never ran.
			connectTask.cancel(false);
			if(connectTask.connectivityGuard != null){
				connectTask.connectivityGuard.cancel();
			}
		}
		if(progressDialog != null){
			progressDialog.dismiss();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
}
