/*
 * Publishes a memory-usage status under MEMORY_STATUS_URI in StatusManager. It is Reminding when
 * the feature is started and ProcessKiller's used-memory percentage reaches the MCSettings low
 * threshold, and Safe otherwise. doStart registers for ProcessKiller memory updates, and each
 * update recomputes the status and notifies observers through onChange. Attaching the first status
 * observer sets the started flag, subscribes to screen on/off events and schedules a one-minute
 * poll; removing the last observer, or clearing them all, undoes these steps. Observer changes and
 * screen events synchronize on the inherited observer list.
 */
package com.zenrivio.assistant.monitor;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.floatingwindow.FeatureStatusMonitor;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.floatingwindow.StatusManager.Status;
import com.zenrivio.floatingwindow.StatusMonitor;
import com.zenrivio.mc.data.MCSettings;
import com.zenrivio.monitor.ScreenStateMonitor;
import com.zenrivio.resources.R;
import com.zenrivio.schedule.IntervalTrigger;
import com.zenrivio.schedule.ScheduleManagerDelegate;

public class MemoryStatusMonitor extends
		FeatureStatusMonitor implements ProcessKiller.MemUpdateListener, ScreenStateMonitor.OnScreenStateChangedObserver {
    public static final String MEMORY_STATUS_URI = "memory_usage";
    public static final String SCHEDULE_TASK_URI = "mfe.schedule.assistant.memorypolling";
    private static final String TAG = "MemoryStatusMonitor";
    /**
     * Period of the scheduled memory poll: 60000 ms, one minute.
     */
    private static final long POLLING_INTERVAL = 60000L;
    private Context mContext = null;
	/**
	 * True while at least one status observer is attached, and it decides whether a screen-on
	 * event restarts polling; it is separate from the inherited isStarted().
	 */
	private boolean started = false;

	public MemoryStatusMonitor(Context context, int priority) {
		super(context, priority);
		mContext = context;
		// Seeds StatusManager at construction, so a status exists before doStart runs.
		updateStatus();
	}

	@Override
	public String getFeatureUri(Context context) {
		return context.getString(R.string.feature_mc);
	}

	@Override
	protected void onChange() {
		// The status is written before super.onChange, so notified observers read the new value.
		updateStatus();
		super.onChange();
	}

	@Override
	public void doStart() {
		Logger.debug(TAG, "start");

		updateStatus();
		ProcessKiller.getInstance(mContext).regMemUpdateListener(this);
	}

	@Override
	public void doStop() {
		Logger.debug(TAG, "stop");
		ProcessKiller.getInstance(mContext).unregMemUpdateListener(this);
		// Clearing observers also stops polling and leaves screen events before the status is
		// recomputed.
		clearAllObserver();
		updateStatus();
	}

	@Override
	public Status getStatus() {
		Logger.debug(TAG, "getStatus");

		// Example: 85% used with a threshold of 80 stays Reminding, and 70% becomes Safe; a value
		// equal to the threshold stays Reminding.
		Status status = Status.Reminding;

		if (isStarted()) {
            int memPercent = ProcessKiller.getInstance(mContext)
                    .getUsedMemPercent();
            Logger.debug(TAG, String.valueOf(memPercent));
            int threshold = MCSettings.getMemoryLowThreshold(mContext);
            if (memPercent < threshold) {
            	status = Status.Safe;
            }			
		} else {
			// When the feature is not started, memory never reports Reminding.
			status = Status.Safe;
		}
		return status;
	}

	@Override
	public void onUsedMemoryUpdate() {
		onChange();
	}
	
    @Override
    public void addObserver(StatusMonitor.StatusObserver observer) {
        if (observer != null) {
            Logger.debug(TAG, "addObserver");
            synchronized (mStatusObserverList) {
                // Captured before adding, so only the change from zero observers to one starts
                // polling.
                final boolean needStart = mStatusObserverList.size() == 0;
                super.addObserver(observer);
                if (mStatusObserverList.size() > 0 && needStart) {
                	started = true;
                    // Polling starts only when the screen monitor's addObserver returns true;
                    // started is set either way.
                    if (ScreenStateMonitor.getInstance(mContext).addObserver(
                            this)) {
                    	startPolling();
                    }
                }            	
            }
        }
    }

    @Override
    public void removeObserver(StatusMonitor.StatusObserver observer) {
        if (observer != null) {
            Logger.debug(TAG, "removeObserver");
            synchronized (mStatusObserverList) {
                // Captured before removing, so only the change from some observers to none stops
                // polling and leaves screen events.
                final boolean needStop = mStatusObserverList.size() > 0;
                super.removeObserver(observer);
                if (mStatusObserverList.size() == 0 && needStop) {
                    started = false;
                    stopPolling();
                    ScreenStateMonitor.getInstance(mContext).removeObserver(this);
                }
            }            
        }
    }	
    
    @Override
    protected void clearAllObserver() {
        Logger.debug(TAG, "clearAllObserver");
        synchronized (mStatusObserverList) {
            // This local shadows the field and records whether any observer existed before
            // clearing.
            boolean started = mStatusObserverList.size() > 0;
            super.clearAllObserver();
            if (started) {
                this.started = false;
                stopPolling();
                ScreenStateMonitor.getInstance(mContext).removeObserver(this);
            }            
        }
    }	
    
    private void updateStatus() {
        Status status = getStatus();
        Status oldStatus = StatusManager.getInstance(mContext).getStatus(MEMORY_STATUS_URI);
        // StatusManager is written only on a real change, so repeated identical results leave it
        // untouched.
        if (status != null && oldStatus != status) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Memory monitor updateStatus from " + oldStatus + " to "
                        + status);
            }
            StatusManager.getInstance(mContext).setStatus(MEMORY_STATUS_URI, status);
        }
    }
    

    private void startPolling() {
        Logger.debug(TAG, "startPolling");
        // Requests a fresh usage reading right away, before the first scheduled tick.
        ProcessKiller.getInstance(mContext).refreshUsedMemPercent();

        IntervalTrigger trigger = new IntervalTrigger(POLLING_INTERVAL);
        ScheduleManagerDelegate manager = new ScheduleManagerDelegate(mContext);
        // The task is keyed by the fixed SCHEDULE_TASK_URI, which lets stopPolling delete the same
        // task.
        manager.set(SCHEDULE_TASK_URI, trigger, new MemoryPollingScheduleReminder());
    }

    private void stopPolling() {
        Logger.debug(TAG, "stopPolling");

        ScheduleManagerDelegate manager = new ScheduleManagerDelegate(mContext);
        manager.delete(SCHEDULE_TASK_URI);
    }	

	
	@Override
    public void onScreenStateChanged(boolean isOn) {
        synchronized (mStatusObserverList) {
            // Screen off stops polling and screen on restarts it, but only while observers are
            // attached.
            if (!isOn) {
                if (started) {
                    stopPolling();
                }
            } else {
                if (started) {
                    startPolling();                		
                }               
            }
        }
    }
	
}
