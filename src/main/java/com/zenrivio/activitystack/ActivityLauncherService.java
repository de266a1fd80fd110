/*
 * Started service that turns a PendingIntent into an activity launch routed through the registered
 * ActivityStack. getPendingActivityIntent builds the service intent with the real target packed as
 * an extra and a force flag. onStartCommand unpacks it, hands it to an ActivityStackDelegate with
 * force as the fromService argument, and stops itself.
 */
package com.zenrivio.activitystack;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.intel.android.log.Logger;

public class ActivityLauncherService extends Service {
    /**
     * Extra keys are private, so only getPendingActivityIntent can build intents this service
     * understands.
     */
    private static final String EXTRA_PACKED_INTENT = "als:pack_intent";
    private static final String EXTRA_FORCE_ACTIVITY = "als:force_activity";

    private static final String TAG = "ActivityLauncherService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onStartCommand(" + intent + ", " + flags
                    + ", " + startId + ")");
        }

        try {
            Intent launch = intent.getParcelableExtra(EXTRA_PACKED_INTENT);
            if (null != launch) {
                // A new delegate per command resolves the current stack implementation each time.
                ActivityStack activityStack = new ActivityStackDelegate(this);
                boolean force = intent.getBooleanExtra(EXTRA_FORCE_ACTIVITY, false);
                activityStack.startActivity(launch, force);
            }
        } catch (Exception e) {
            Logger.debug(TAG, "onStartCommand()", e);
        }

        // stopSelf(startId) stops only if no newer start request arrived, and START_NOT_STICKY
        // keeps the system from restarting it with a null intent.
        this.stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * flags are passed unchanged to PendingIntent.getService with request code 0, so intents equal
     * under Intent.filterEquals share one PendingIntent.
     */
    public static final PendingIntent getPendingActivityIntent(Context context, Intent intent, boolean force, int flags) {
        // cloneFilter copies action, data, type, categories and component but no extras.
        Intent service = intent.cloneFilter();
        ComponentName cname = service.getComponent();
        if (null != cname) {
            // setClass below overwrites the component, so copying the flattened target into the
            // action keeps service intents for different targets distinct under filterEquals.
            // Without a component, the cloned action stays.
            service.setAction(cname.flattenToString());
        }
        service.setClass(context, ActivityLauncherService.class);
        service.putExtra(EXTRA_PACKED_INTENT, intent);
        service.putExtra(EXTRA_FORCE_ACTIVITY, force);
        return PendingIntent.getService(context, 0, service, flags);
    }
}
