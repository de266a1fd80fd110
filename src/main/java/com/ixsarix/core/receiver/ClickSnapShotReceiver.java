/*
 * Opens DummyActivity for a camera snapshot when the mugshot feature is enabled, forwarding the
 * sender's "CommandInitiatorPrefs" value (0 if absent) along with CAMERA_FACE set to 1.
 */
package com.ixsarix.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.intel.android.log.Logger;
import com.ixsarix.activities.DummyActivity;
import com.ixsarix.dataStorage.WSFeatureConfig;

public class ClickSnapShotReceiver extends BroadcastReceiver
{
    private String logTag = ClickSnapShotReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.debug(logTag,"Click Snapshot Received");
        if (WSFeatureConfig.EMugshot.isEnabled(context)){
            Intent dialogIntent = new Intent(context.getApplicationContext(), DummyActivity.class);
            dialogIntent.putExtra("CAMERA_FACE", 1);
            dialogIntent.putExtra("CommandInitiatorPrefs", intent.getIntExtra("CommandInitiatorPrefs", 0));
            // NEW_TASK is needed because the activity is started from the application context
            // inside a receiver, not from an activity.
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(dialogIntent);
        }
    }
}
