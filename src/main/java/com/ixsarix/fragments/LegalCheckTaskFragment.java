/*
 * Checks export compliance in the background and, when a required check fails, shows a blocking
 * dialog that ends the activity. execute hands checkExportCompliance to the async executor. That
 * method posts DIALOG_EXPORT_CONTROL to the UI thread only when a check is needed and the device
 * is not compliant, and it finishes the task in every case. The dialog's OK button opens an error
 * web page, and any dismissal finishes the activity.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.intel.android.concurrent.AsyncExecutor;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.provider.Product;
import com.zenrivio.resources.R;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringUtils2;

public class LegalCheckTaskFragment extends TaskFragment {

	@Override
	public void execute() {
		
		AsyncExecutor.execute(new Runnable() {
			
			@Override
			public void run() {

				checkExportCompliance();
			}

		});
		
	}

	/**
	 * Runs on the executor thread, so the dialog request is posted with runOnUiThread. finish is
	 * then called right away, without waiting for the dialog, and even when no activity is
	 * attached.
	 */
	private void checkExportCompliance() {
		
		final Activity act = getActivity();
		if(act != null) {
			if(CommonPhoneUtils.isExportControlCheckNeeded(act)) {
				if(CommonPhoneUtils.isExportCompliant(act)) {
					//nothing to do
				}
				else {
					act.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showDialog(DIALOG_EXPORT_CONTROL);
						}
					});
				}
			}
			else {
				//nothing to do
			}
		}
		finish();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog ret = null;
		
		final Activity act = getActivity();
		if(act != null && DIALOG_EXPORT_CONTROL == id) {    
    		
        	AlertDialog.Builder builder = new AlertDialog.Builder(act);
        	
        	String appName = Product.getString(getActivity(), "product_name");
        	String msg = act.getResources().getString(R.string.ws_error_export_compliant_block);
    		// The product name both fills the message's placeholder and serves as the dialog
    		// title.
    		msg = StringUtils2.formatPlaceholders(msg, new String[] {appName});
        	
        	builder		
        		.setTitle(appName)
        		.setMessage(msg)
        		.setCancelable(true)
        		.setNeutralButton(R.string.ok_string, 1, 
        				new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// OK opens the error page in a viewing app and then dismisses the
								// dialog, which triggers onDismiss below.
								Intent i = new Intent(Intent.ACTION_VIEW, 
				                	     Uri.parse("http://www.appvendor.example/mobile/error.aspx?reason=exportcontrol"));
								startActivity(i);	
								arg0.dismiss();
							}
				 });
        	final AlertDialog ad = builder.create();
        	ad.setOnKeyListener(MENU_KEY_LISTENER);
        	// Every dismissal, including a cancel since the dialog is cancelable, finishes the
        	// hosting activity.
        	ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					act.finish();
				}
			});
        	ret = ad;
		}
    	else {
    		// Other ids, or a detached fragment, produce no dialog.
    		ret = null;
    	}
    	return ret;
    }

	/**
	 * Returns true only for the search key, so that key is consumed and every other key gets
	 * default handling.
	 */
	private static final DialogInterface.OnKeyListener MENU_KEY_LISTENER = new DialogInterface.OnKeyListener() {
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// consume the search key so it does not dismiss the dialog
			boolean notMenuKey = false;
			if(KeyEvent.KEYCODE_SEARCH == keyCode) 
			{
				notMenuKey = true;
			}
			return  notMenuKey;
		}
	};
	static final int DIALOG_EXPORT_CONTROL = 1;

    
}
