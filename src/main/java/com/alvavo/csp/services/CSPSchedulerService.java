/*
 * Handles each request passed to handleRequest by starting an app-info fetch through CSPUtility,
 * logging before it does. Binding is not offered, since onBind returns null.
 */
package com.alvavo.csp.services;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.intel.android.log.Logger;
import com.alvavo.csp.CSPUtility;
import com.zenrivio.commandService.BaseWSService;

public class CSPSchedulerService extends BaseWSService {

    private static final String TAG = "SchedulerService";

    public CSPSchedulerService() {
        super();
    }

    private static void initiateGetAppInfoTask(Context context) {
        Logger.log(TAG, "Starting getAppInfo");
        CSPUtility.invokeGetAppInfo(context);
    }

    @Override
    protected void handleRequest(Intent pRequest) {
        Context ctx = this.getApplicationContext();
        // When no application context is available, the request is dropped and no fetch is
        // started.
        if (ctx == null) {
            return;
        }

        initiateGetAppInfoTask(ctx);
    }

    @Override
    public IBinder onBind(Intent pIntent) {
        return null;
    }
}
