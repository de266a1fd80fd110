/*
 * Bridges JavaScript calls from the quick-tour web page to native code, one annotated method per
 * page event: error, load success, tour completed and last screen reached. Every method works on
 * the activity and int given to the constructor. The activity must be an MLSQuickTourActivity,
 * because three methods cast it to finish it. Completion and last-screen events mark the tour
 * completed in StateManager, and completion may also start a download screen before finishing.
 */
package com.zenrivio.registration.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.intel.android.log.Logger;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.activities.MLSQuickTourActivity;

public class MLSJavaScriptHandler {

    private static final String TAG = "MLSJavaScriptHandler"; 
    private Activity activity;
    /**
     * The value 2 switches error handling to a toast-and-close path and, on completion, forces the
     * download screen when a download is required.
     */
    private int mIntentExtraParam;
    
    public MLSJavaScriptHandler(Activity activity, int intentExtraParam) {
    	this.activity = activity;
    	mIntentExtraParam = intentExtraParam;
    }
    
    @JavascriptInterface
    public void NotifyTourError () {
        if(Logger.isLoggable(TAG, Log.ERROR)) {
        	Logger.error(TAG, "MLS, tour got error !");
        }
        
        // With 2, the tour is not marked completed; the finally block still finishes the activity
        // if building or showing the toast throws.
        if (2 == mIntentExtraParam) {
	        try {
	            ToastUtils.makeText(activity, activity.getString(R.string.mls_server_error_msg),
	                    0).show();
	        } finally {
	            ((MLSQuickTourActivity) activity).finish();
	        }
        } else {
        	StateManager.getInstance(activity).setMLSQuickTourCompleted(true);
        	((MLSQuickTourActivity) activity).finish();
        }
    }
    
    @JavascriptInterface
    public void NotifyTourSuccess () {
        if(Logger.isLoggable(TAG, Log.INFO)) {
        	Logger.info(TAG, "MLS, tour success method called !");
        }
        // Only sets a static flag on the activity class; nothing in this handler reads it back.
        MLSQuickTourActivity.pageLoaded = true;
    }
    
    @JavascriptInterface
    public void UpdateTourComplete () {
        if(Logger.isLoggable(TAG, Log.INFO)) {
        	Logger.info(TAG, "MLS, tour completed !");
        }
        StateManager.getInstance(activity).setMLSQuickTourCompleted(true);
        // subscription type 2 needs no download
        boolean isDownloadRequired = (2 == (new LicenseManagerDelegate(activity).getSubscriptionType())) ? false : true;
        // For example, subscription type 1 with a constructor value of 2 starts the download
        // screen even when no keycard email screen is due; the activity is finished in every case.
        if(isDownloadRequired &&
        		(StateManager.getInstance(activity).showMLSKeycardEmailScreen() || 
        		(2 == mIntentExtraParam )
        		)) {
    		Intent oneClickDownload = InternalIntent.get(activity, "mcafee.intent.action.ixsarix.oneclickdownload");
    		oneClickDownload.putExtra("mcafee.intent.action.ixsarix.oneclickdownload_extra_trigger", 3);
            activity.startActivity(oneClickDownload);
        }
        ((MLSQuickTourActivity) activity).finish();
    }
    
    @JavascriptInterface
    public void UpdateTourFlag () {
        if(Logger.isLoggable(TAG, Log.INFO)) {
        	Logger.info(TAG, "MLS, User reached to last screen !");
        }
        
        // Unlike UpdateTourComplete, this leaves the activity open.
        StateManager.getInstance(activity).setMLSQuickTourCompleted(true);
    }
}
