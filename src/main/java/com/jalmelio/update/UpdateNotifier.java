/*
 * Static helpers that show update and expiry prompts through SbmExpiryAlert intents, the
 * notification tray and the memory-resident icon. showUpdateNotification posts a tray notification
 * whose tap opens dialog 4 with the catalog URL; showUpdateAlert removes that notification and
 * opens the same dialog directly.
 */
package com.jalmelio.update;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.vsm.ext.SBMGlobal;
import com.zenrivio.wsstorage.StateManager;
import com.jalmelio.auth.SbmExpiryAlert;

public class UpdateNotifier {
	
	public static void showUpdateNotification(Context context){
	    // Building the catalog downloads and loads it, so this call blocks on network I/O.
	    UpdateCatalog catalog = new UpdateCatalog(context);
	    Intent updateIntent = SbmExpiryAlert.buildIntent(context, 4, catalog.getUpdateUrl());
	    // NEW_TASK lets the activity start from a non-activity context.
	    updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    PendingIntent pendingUpdateIntent = PendingIntent.getActivity(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        postUpdateNotification(context, pendingUpdateIntent, com.zenrivio.resources.R.drawable.vsm_mss_update ,context.getString(com.zenrivio.vsm_android_sbm.R.string.vsm_str_update_notification));
	}

	public static void showExpiryAlert(Context context, int dialogResId){
	    if (context == null) return;
	    
	    if ((StateManager.getInstance(context).hasEULABeenAccepted())
        && (NotificationTray.getInstance(context).getNotifications().length == 0)){
		    SBMGlobal.showMemoryResidentIcon(context);
		}
	    context.startActivity(SbmExpiryAlert.buildIntent(context, dialogResId, null));
	}

	private static void postUpdateNotification(Context context, 
            PendingIntent contentIntent, 
	        int iconId, 
	        String tickerMsg){

	    Notification notification = new Notification();
	    // mId comes from the same integer resource that showUpdateAlert passes to
	    // cancelNotification, which is how that call removes this notification.
	    notification.mId = context.getResources().getInteger(com.zenrivio.vsm_android_sbm.R.integer.ws_ntf_sbminappupfare_iconid);
	    notification.mPriority = context.getResources().getInteger(com.zenrivio.vsm_android_sbm.R.integer.sbm_ntf_new_inapp_upgrade);   
	    notification.mFlags = 2;
	    notification.mTickerText = tickerMsg;
	    notification.mContent = new NotificationDefaultContent(iconId, 
	                                    context.getText(com.zenrivio.vsm_android_sbm.R.string.vsm_str_update_notification),
	                                    context.getText(com.zenrivio.vsm_android_sbm.R.string.vsm_str_update_item_alert));				
	    notification.mContentIntent = contentIntent;
	    NotificationTray.getInstance(context).notify(notification);
	}
	
	public static void showUpdateAlert(Context context, String updateUrl){	    
	    if (context == null) return;
	    
	    cancelNotification(context, com.zenrivio.vsm_android_sbm.R.integer.ws_ntf_sbminappupfare_iconid);
	    if ((StateManager.getInstance(context).hasEULABeenAccepted())
        && (NotificationTray.getInstance(context).getNotifications().length == 0)){
            SBMGlobal.showMemoryResidentIcon(context);
        }
	    context.startActivity(SbmExpiryAlert.buildIntent(context, 4, updateUrl));
	}
		
    /**
     * notifyId is an integer resource id, resolved to the notification id through getInteger, not
     * the notification id itself.
     */
    public static void cancelNotification(Context context, int notifyId) {
        if (context != null) {
            NotificationTray trayInstance = NotificationTray.getInstance(context);
            if (trayInstance != null) {
                trayInstance.cancel(context.getResources().getInteger(notifyId));
            }
        }
    }
}
