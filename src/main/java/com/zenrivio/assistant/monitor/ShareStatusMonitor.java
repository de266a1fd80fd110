/*
 * Reports a sharing status under SHARE_URI: Safe when ShareSessionUtils finds a trigger, Idle
 * otherwise. There is no start or stop work, so the stored status changes only when the
 * constructor or a caller runs the public updateStatus.
 */
package com.zenrivio.assistant.monitor;

import android.content.Context;

import com.zenrivio.assistant.utils.ShareSessionUtils;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.floatingwindow.StatusManager.Status;
import com.zenrivio.floatingwindow.StatusMonitor;

public class ShareStatusMonitor extends StatusMonitor {

	private static final String TAG = "ShareStatusMonitor";
    public static final String SHARE_URI = "share";
	private Context mContext;

	public ShareStatusMonitor(Context context, int priority) {
		super(context, priority);
        mContext = context.getApplicationContext();
        updateStatus();
	}

	/**
	 * Nothing is registered here; the status is pulled on demand through updateStatus.
	 */
	@Override
	public void start() {

	}

	@Override
	public void stop() {

	}

	@Override
	public Status getStatus() {
		return (ShareSessionUtils.hasTrigger(mContext) ? Status.Safe : Status.Idle);
	}

    public void updateStatus() {
        Status status = getStatus();
        if (status != null && status != StatusManager.getInstance(mContext).getStatus(SHARE_URI)) {
            StatusManager.getInstance(mContext).setStatus(SHARE_URI, status);
        }
    }
}
