/*
 * Runs broadcast intents as tasks on the shared AsyncExecutor handler. Connectivity broadcasts are
 * debounced: each one cancels the still-pending previous task and waits 3 seconds, so a burst of
 * changes leads to a single onNetworkChanged call on InfectionReportManager. Other actions are
 * posted at once, but run only logs them.
 */
package com.zenrivio.mcs.engine;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.android.debug.TracedRunnable;

final class McsBroadcastTask extends TracedRunnable
{
	private final Context context;
	private final Intent intent;
	private static final Handler handler = AsyncExecutor.getHandler();
	/**
	 * The latest delayed connectivity task that has not started yet, guarded by the class lock.
	 */
	private static Runnable pendingTask = null;
	
	public McsBroadcastTask(Context context, Intent intent) {
		super("MCS", "McsBroadcastTask");
		this.context = context.getApplicationContext();
		this.intent = intent;
	}
	
	private void handleConnectivityChange() {
		// Dropping the reference first means the next broadcast will not try to cancel a task that
		// has already started.
		clearPending(this);
		// The "noConnectivity" extra is absent on an ordinary connect, so its false default reads
		// as connected.
		Boolean connected = !intent.getBooleanExtra("noConnectivity", false);
		
		if (Logger.isLoggable("McsBroadcastTask", 3)) {
			Logger.debug("McsBroadcastTask", "Network state changed to " + connected);
		}
		
		InfectionReportManager.getInstance(context).onNetworkChanged();
	}
	
	public static void dispatch(Context context, Intent intent) {
		McsBroadcastTask task = new McsBroadcastTask(context, intent);
		
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			synchronized (McsBroadcastTask.class) {
				schedule(task);
			}
		} else {			
			handler.post(task);
		}
	}
	
	private static synchronized void schedule(Runnable task) {
		if (pendingTask != null) {
			handler.removeCallbacks(pendingTask);
		}
		
		pendingTask = task;
		// For example, broadcasts at 0 s and 1 s: the first task is removed, and only the second
		// runs, at 4 s.
		handler.postDelayed(task, 3000L);
	}
	
	private static synchronized void clearPending(Runnable task) {
		if (task == pendingTask) {
			pendingTask = null;
		}
	}

	@Override
	public void run() {
		String action = intent.getAction();
		
		if (Logger.isLoggable("McsBroadcastTask", 3)) {
			Logger.debug("McsBroadcastTask", "Get action " + action);
		}
		
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			handleConnectivityChange();
		}
	}
}
