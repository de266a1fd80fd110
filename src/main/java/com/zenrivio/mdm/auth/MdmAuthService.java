/*
 * Short-lived service, started by the alarm that MdmAuthServer schedules, that refreshes the
 * vendor-key blacklist on a background thread through AsyncExecutor and stops itself once the work
 * ends.
 */
package com.zenrivio.mdm.auth;

import android.content.Intent;
import android.os.IBinder;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.plugin.PluginService;
import com.zenrivio.resources.R;

public class MdmAuthService extends PluginService {
    private static final String TAG = "MdmAuthService";

    public static final String MDM_AUTH_SERVICE_ACTION = "com.zenrivio.mdm.auth.service";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Update Vendor Key Black List
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.log(TAG, "MDM auth service start to update");
                    // It reads the same raw blacklist resource that MdmAuthServer checks vendor
                    // keys against.
                    MdmBlackList blk = MdmBlackList.getInstance(MdmAuthService.this, R.raw.vkblacklist);
                    blk.update();

                    Logger.log(TAG, "MDM auth service stop");
                    // Stops after the update completes; a failed update also stops the service.
                    MdmAuthService.this.stopSelf();
                } catch (Exception e) {
                    // Exceptions are caught so that a failed update still reaches stopSelf.
                    Logger.log(TAG, "MDM auth service update failed: " + e);
                    MdmAuthService.this.stopSelf();
                }
            }

        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; because the update
        // runs in onCreate, recreation starts another update.
        return START_STICKY;
    }
}
