package com.zenrivio.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zenrivio.android.configuration.Configuration;
import com.zenrivio.android.siteadvisor.service.SiteAdvisorManager;
import com.zenrivio.android.util.Log;
import com.zenrivio.android.util.SupportedBrowserInfo;
import com.zenrivio.android.util.Utils;
import com.zenrivio.resources.R;

import java.util.List;

/**
 * Shows a spinner, launches a browser on a background thread after a one-second pause, then
 * dismisses the spinner and finishes through a handler.
 */
public class StartBrowsingDialog extends Activity {
    private ProgressDialog progressDialog = null;
    private Handler progressDialogMessageHandler = null;
    private class LaunchBrowserThread extends Thread {
        public void run() {
            // Give the progress dialog time to show before launching the browser
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e("LaunchBrowser thread interrupted", e);
            }
            launchBrowser();        
            // The handler was created on the UI thread, so the dismiss and finish run there rather
            // than on this thread. The message value is not checked.
            progressDialogMessageHandler.sendEmptyMessage(1);
        }
    }

    private void launchBrowser() {
        Configuration.Runtime runtime=null;
        if(Configuration.getInstance()!=null)
        	runtime= Configuration.getInstance().runtime;
        if(runtime!=null)
        {
	        // The stock browser is preferred, then the first supported browser. The name stays
	        // null if neither exists and is still passed on.
	        ComponentName supportedrowserComponentName = runtime.getSupportedAndroidStockBrowserComponent();
	        if (supportedrowserComponentName == null) 
	        {
	            List<SupportedBrowserInfo> browsersList = runtime.getSupportedBrowsers();
	            // getSupportedBrowsers() must not return null here.
	            if (!browsersList.isEmpty()) 
	            {
	                supportedrowserComponentName = browsersList.get(0).browserComponentName;
	            }
	        }        
	        try { 
	        	Utils.showBrowser(Configuration.getInstance().runtime.context, supportedrowserComponentName);
	        } catch (Exception e) {
	            Log.e("Unable to show launch browser", e);
	        }
        }
    }
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Without a manager the activity closes without showing the dialog.
        if (SiteAdvisorManager.getInstance() == null) 
        {
            finish();
        } 
        else 
        {
            showDialog(1);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The handler must exist before the thread starts, because the thread sends to it when
        // done.
        progressDialogMessageHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (progressDialog != null) 
                {
                    progressDialog.dismiss();
                    progressDialog=null;
                }
                finish();
            }
        };

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getApplicationContext().getString(R.string.start_browsing_title));

        new LaunchBrowserThread().start();

        return progressDialog;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The activity finishes on any pause, for example when the launched browser comes to the
        // front.
        finish();
    }
}
