/*
 * Receives the app's state broadcasts and dispatches on the action: activation state, wipe
 * progress, or a media upload that exceeded storage. Each handler reads integer extras and then
 * shows a toast or updates other components. Actions other than these three are ignored.
 */
package com.ixsarix.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.WipeCommand;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.MessageUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class StateReceiver extends BroadcastReceiver {
	
	private void showStorageFullToast(Context context){
		MessageUtils.showLongToast(context, context.getString(R.string.ws_storage_full), Toast.LENGTH_LONG);
	}


	/**
	 * State 1 schedules location reminders only when the LOCATION_NOTIFICATION config is
	 * non-blank. State 2 records that the factory reset acknowledgment was sent. A missing extra
	 * gives -1 and only logs.
	 */
	private void handleActivationState(Context context,Intent intent) {
		int currentState = intent.getIntExtra("state", -1);
		String sLocationNoti = "";
		switch(currentState) {
			case 1: // activation done
				sLocationNoti = ConfigManager.getInstance(context).getStringConfig(ConfigManager.Configuration.LOCATION_NOTIFICATION);
				if (Logger.isLoggable("StateReceiver", Log.DEBUG))
					Logger.debug("StateReceiver", "activation done location reminder :" + sLocationNoti);
				if (sLocationNoti != null && !sLocationNoti.trim().equals(""))
				{
					LocReminderMgr.init(context,sLocationNoti);
					LocReminderMgr.scheduleNotifications(context);
				}
				break;
				
			case 2: // factory reset ack sent
				Logger.debug("StateReceiver", "factrory reeset ack sent");
				WipeCommand.setFactoryResetAckSent(true);
				break;
				
			default:
				Logger.debug("StateReceiver", "someone else using it");
		}
	}
		
 
    /**
     * Only broadcasts with direction 0 show a toast. A missing direction extra gives -1 and is
     * ignored, as are states outside 0 to 4.
     */
    protected void handleWipeState(Context context, Intent intent) {
    	int direction = intent.getIntExtra("direction", -1);
    	if (direction == 0) {
        	int state = intent.getIntExtra("state", -1);
        	switch(state) {
	    		case 0: // WIPE_BACKUP_BEFORE_WIPE_COMPLETED 
	    			MessageUtils.showToast(context, Constants.ToastID.BACKUP_BEFORE_WIPE_COMPLETED);
	    			break;
	    		case 1: // WIPE_WIPE_COMPLETED
	    			MessageUtils.showToast(context, Constants.ToastID.WIPE_COMPLETED);
	    			break;
	    		case 2: // WIPE_NO_DATA_TO_BACKUP
	    			MessageUtils.showToast(context, Constants.ToastID.NO_DATA_TO_BACKUP);
	    			break;
	    		case 3: // WIPE_BACKUP_NOT_COMPLETED
	    			MessageUtils.showToast(context, Constants.ToastID.BACKUP_UNSUCCESSFUL);
	    			break;
	    		case 4: // WIPE_CANCELLED
	    			MessageUtils.showToast(context, Constants.ToastID.WIPE_CANCELLED);
	    			break;
	    	}
    	}    	    	
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// The action is compared with the string form of each intent constant.
		if (action.equals(QuaveVexIntents.STATE_RECEIVER.toString())) {
			handleActivationState(context, intent);
		} else if (action.equals(QuaveVexIntents.WIPE_STATE.toString())) {
			handleWipeState(context, intent);
		} else if (action.equals(QuaveVexIntents.MEDIA_UPLOAD_EXCEED.toString())) { 
			showStorageFullToast(context);
		}		
	}
}
