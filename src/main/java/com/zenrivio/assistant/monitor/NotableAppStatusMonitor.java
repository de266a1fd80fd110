/*
 * Publishes whether risky apps exist under NOTABLE_APP_URI. It is Reminding when the feature is
 * started and AppPrivacyManager reports a positive risky-app count, and Safe otherwise. doStart
 * subscribes to AppPrivacyManager status and privacy-list callbacks, and each callback recomputes
 * the status. doStop drops all observers, unsubscribes and forces Safe.
 */
package com.zenrivio.assistant.monitor;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.assistant.AssistantManager;
import com.zenrivio.floatingwindow.FeatureStatusMonitor;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.floatingwindow.StatusManager.Status;
import com.zenrivio.resources.R;

import java.util.List;

public class NotableAppStatusMonitor extends FeatureStatusMonitor
		implements AppPrivacyManager.APStatusListener {
    public static final String NOTABLE_APP_URI = "notable_app";
    private static final String TAG = "NotableAppStatusMonitor";
    private Context mContext = null;

	public NotableAppStatusMonitor(Context context, int priority) {
        super(context, priority);
        mContext = context.getApplicationContext();
        updateStatus();
	}

	@Override
	public void doStart() {
		updateStatus();
		AppPrivacyManager.getInstance(mContext).regAPStatusListener(this);
	}

	@Override
	public void doStop() {
		super.clearAllObserver();
		AppPrivacyManager.getInstance(mContext).unregAPStatusListener(this);
		// Writes Safe directly instead of going through updateStatus, so no observer notification
		// is sent here.
		StatusManager.getInstance(mContext).setStatus(NOTABLE_APP_URI, Status.Safe);
	}

	@Override
	public String getFeatureUri(Context context) {
        return context.getString(R.string.feature_aa);
	}

	@Override
	public Status getStatus() {
		if (!isStarted()){
			return Status.Safe;
		}
		// Any count above zero, such as one, gives Reminding.
		if (AppPrivacyManager.getInstance(mContext).getRiskyAppCount() > 0) {
			return Status.Reminding;
		} else {
			return Status.Safe;
		}
	}

	@Override
	public void onAPStatusChanged(int flag) {
		// Bit 2 takes precedence: when bits 2 and 4 are both set, only onChange runs, and
		// updateStatus then notifies observers a second time.
		if ((flag & 2) != 0) {
			super.onChange();
		} else if ((flag & 4) != 0) {
		    AssistantManager.getInstance(mContext).updateVisibility();
		}
		updateStatus();
	}

	@Override
	public void onAppPrivacyKept(List<String> pkgs) {
		updateStatus();
	}

	@Override
	public void onAppPrivacyRemoved(List<String> pkgs) {
		updateStatus();
	}
    
    
    private void updateStatus() {
        Status status = getStatus();
        Status oldStatus = StatusManager.getInstance(mContext).getStatus(NOTABLE_APP_URI);
        if (status != null && oldStatus != status) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "notable monitor updateStatus from " + oldStatus + " to "
                        + status);
            }
            StatusManager.getInstance(mContext).setStatus(NOTABLE_APP_URI, status);
        }
        // Observers are notified on every call, even when the stored status did not change.
        super.onChange();
    }
    
}
