/*
 * Shows and removes the threat notification and forwards ticker messages to the notification tray.
 * showNotify checks that the vsm feature is licensed, reads the infected object count and posts a
 * notification that opens the infection alert screen. When the feature is off it calls hideNotify,
 * which cancels by the same resource id.
 */
package com.zenrivio.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.app.InternalIntent;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

public class NotifyUtils {

	/**
	 * Show the threat notification when infected objects exist
	 *
	 * @param c Context
	 * @param permanence whether the notification is ongoing
	 */
	public static void showNotify(Context c, boolean permanence) {
		if (!new LicenseManagerDelegate(c).isFeatureEnabled("vsm")) {
			hideNotify(c);
		} else {
			ThreatMgr tm = (ThreatMgr) VirusScanMgr.getInstance(c).getVsmMgr("sdk:ThreatMgr");
			// A missing threat manager counts as zero infections, so nothing is posted, and an
			// existing notification is left as it is.
			int infectedCt = (tm != null) ? tm.getInfectedObjCount() : 0;
			if (infectedCt > 0) {
				// One infection uses fixed texts; a larger count, say 3, is formatted into the
				// plural texts.
				CharSequence t = (infectedCt == 1) ? c.getText(R.string.vsm_str_detected_one_threat) : c.getString(R.string.vsm_str_detected_threats, infectedCt);
				CharSequence r = (infectedCt == 1) ? c.getText(R.string.vsm_str_1_threat_found) : c.getString(R.string.vsm_str_threats_found, infectedCt);

				Notification n = new Notification();
				n.mId = c.getResources().getInteger(R.integer.vsm_ntf_id_virus_detected);
				n.mPriority = c.getResources().getInteger(R.integer.vsm_ntf_priority_virus_detected);
				n.mFlags = 1;
				// An ongoing notification adds bit value 4 to the base flag 1.
				if (permanence) {
					n.mFlags |= 4;
				}
				n.mTickerText = r;
				n.mContent = new NotificationDefaultContent(R.drawable.ic_risk_mark, t, c.getText(R.string.vsm_str_notify_threat_summary));
				Intent intent = InternalIntent.get(c, "mcafee.intent.action.InfectionAlert");
				// FLAG_UPDATE_CURRENT makes a repeated call reuse the existing pending intent,
				// replacing its extras with this intent's.
				n.mContentIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				NotificationTray.getInstance(c).notify(n);
			}
		}
	}
	
	/**
	 * Show ticker text
	 * 
	 * @param c Context
	 * @param tickerType ticker id
	 * @param msg ticker text
	 */
	public static void showTicker(Context c, int tickerType, String msg) {
		NotificationTray.getInstance(c).notify(tickerType, msg);
    }
	
	/**
	 * Hide the threat notification
	 */
	public static void hideNotify(Context c) {
		// With a null context or tray there is nothing to cancel.
		if (c != null) {
	        NotificationTray ntfTray = NotificationTray.getInstance(c);
	        if (ntfTray != null) {
	            ntfTray.cancel(c.getResources().getInteger(R.integer.vsm_ntf_id_virus_detected));
	        }
		}
    }
}
