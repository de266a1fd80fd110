/*
 * Runs one push-messaging registration attempt and reports its outcome as a state string. start()
 * sets STATE_PROGRESSING, starts a ServerTimeoutThread, registers this object as messaging
 * observer and calls register() on a background thread. The attempt ends in onRegistered, in an
 * exception from register(), or in timeoutThreadExit; whichever of these acts calls stop() and
 * sets a final state. The state and timeoutThread are guarded by the object's monitor. The
 * StateListener is notified through a post to the UI thread, where it reads getState().
 */
package com.ixsarix.c2dm;

import android.content.Context;
import android.os.Bundle;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.messaging.MessagingManager;
import com.zenrivio.messaging.MessagingManagerDelegate;
import com.zenrivio.messaging.MessagingObserver;
import com.ixsarix.core.ServerTimeoutThread;

/** Handles registration process and gives feedbacks via StateListener. */
final class C2DMRegistrar implements
	MessagingObserver,
	ServerTimeoutThread.ServerErrorListener {

	/**
	 * State values read through getState(). The last five match error message strings: when
	 * register() throws, its message becomes the state, and the activity maps these names to
	 * specific dialogs.
	 */
	static final String
		STATE_INITIAL = "STATE_INITIAL",
		STATE_PROGRESSING = "STATE_PROGRESSING",
		STATE_SUCCESS = "STATE_SUCCESS",
		STATE_TIMEOUT = "STATE_TIMEOUT",
		STATE_NOT_NETWORK = "STATE_NOT_NETWORK",
		ACCOUNT_MISSING="ACCOUNT_MISSING",
		SERVICE_NOT_AVAILABLE="SERVICE_NOT_AVAILABLE", 
		AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED",
		TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS",
		INVALID_SENDER = "INVALID_SENDER"
		;

	public interface StateListener {
		void onStateChanged();
	}

	/**
	 * Passed with the retry count to ServerTimeoutThread, which reports back through
	 * timeoutThreadExit.
	 */
	private static final long C2DM_REG_TIMEOUT = 60000L;	// 60 sec
	private static final int C2DM_REG_TIMEOUT_RETRIES = 3;

	private ServerTimeoutThread timeoutThread;
	private StateListener listener;
	private String state = STATE_INITIAL;
	private MessagingManager messagingManager;
	
	public C2DMRegistrar(Context context) {
		messagingManager = new MessagingManagerDelegate(context);
	}
	
	private void notifyListener() {
		UiThreadUtils.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onStateChanged();
				}
			}
		});
	}

	/** Stops listening for replies and cancels time out check. Call it when
	 * finished with registration process to allow object be GC'ed. */
	public synchronized void stop() {
		// Nulling the field lets stop() be called again harmlessly and lets start() run a new
		// attempt. It also makes timeoutThreadExit ignore the cancelled thread.
		if (timeoutThread != null) {
			timeoutThread.cancelThread();
			timeoutThread = null;
		}
		messagingManager.unregisterMessagingObserver(this);
	}
	
	public void setStateListener(StateListener stateListener) {
		listener = stateListener;
	}
	
	protected void finishWithState(String newState) {
		// The state changes under the lock, but the listener is notified only after the lock is
		// released.
		synchronized (this) { stop(); state = newState; }
		notifyListener();
	}
	
	public synchronized String getState() {
		return state;
	}
		
	public synchronized void start() {
		// A non-null timeoutThread means an attempt is running, so repeat calls do nothing. The
		// observer is registered before register() is queued, so a quick reply cannot be missed.
		if (timeoutThread==null) {
			state = STATE_PROGRESSING;
			timeoutThread = new ServerTimeoutThread(C2DM_REG_TIMEOUT, C2DM_REG_TIMEOUT_RETRIES, this, null);
			timeoutThread.start();
			messagingManager.registerMessagingObserver(this);
			AsyncExecutor.execute(new Runnable() {
				public void run() {
		            try {
						messagingManager.register();
		            }
		            catch (Exception err) {
						Logger.warn("C2DMRegister", "Push-messaging register", err);
						finishWithState(err.getMessage());
		            }
				}
			});
		}
	}
	
	// MessageObserver stuff
	
	public void onRegistered(String reg, String msg) {
		synchronized (this) {
			// As soon as c2dm service receives our application registration, we just stop working.
			stop();
			state = STATE_SUCCESS;
		}
		notifyListener();
	}
	
	public void onMessage(String msg, Bundle data) {
	}
	
	public void onUnregistered(String msg) {
	}
	
	public void timeoutThreadExit(int retry) {
		boolean bStopped = false;
		synchronized (this) {
			// Only the current timeout thread may end the attempt. A callback from a thread that
			// stop() cancelled finds a null or different field and is ignored.
			if (timeoutThread!=null && timeoutThread.getId()==Thread.currentThread().getId()) {
				stop();
				// Need to check for last possible failure: timed out
				if (STATE_PROGRESSING.endsWith(state)) {
					state = STATE_TIMEOUT;
					bStopped = true;
				}
			}
		}
		if (bStopped) {
			notifyListener();
		}
	}
}
