/*
 * Queues scan events and delivers them to remote listeners on one low-priority background thread,
 * which starts together with the single shared instance. Report methods queue an event only while
 * at least one listener is registered, skip an event equal to one already queued, and then wake
 * the thread. The thread waits for a non-empty queue, takes the whole queue and broadcasts each
 * event to every listener according to its type. mEvents guards the queue, mCallbacks guards the
 * listeners and their count, and mRequestSignal carries the wakeup.
 */
package com.zenrivio.securityscancontrol;

import android.content.Context;
import android.os.RemoteCallbackList;

import com.intel.android.log.Logger;
import com.zenrivio.mdm.connmgr.IMdmEventListener;
import com.zenrivio.mdm.connmgr.InfectedItem;
import com.zenrivio.mdm.connmgr.Threat;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EventReportManager {
	private static final String TAG = "EventReportManager";
	private static EventReportManager sInstance = null;
	
	private final Context mContext;	
	private RemoteCallbackList<IMdmEventListener> mCallbacks = new RemoteCallbackList<IMdmEventListener>();
	/**
	 * Successful registrations minus successful unregistrations; addEvent reads it to drop events
	 * while nobody is listening.
	 */
	private int mCallbackCount = 0;
	private List<CriticalEvent> mEvents = new LinkedList<CriticalEvent>();
	private Object mRequestSignal = new Object();
	private Thread mReportThread;

	private class ReportThread extends Thread {
		@Override
		public void run() {
			while(true) {
				waitForRequest();
				
				reportEvent();
			}
		}
	}	
	
	private EventReportManager(Context context) {
		mContext = context.getApplicationContext();
	}

	private void addEvent(CriticalEvent event) {
		synchronized(mCallbacks) {
			if(mCallbackCount <=0) return;
		}
		
		boolean hasAdd = false;
		synchronized(mEvents) {
			// ignore the same event
			if(!mEvents.contains(event)) {
				mEvents.add(event);
				hasAdd = true;
			}
		}
		if(hasAdd) {
			wakeupForRequest();
		}
	}

	/**
	 * Moves all queued events into a new list under the lock, so the broadcast runs without
	 * holding mEvents and producers are not blocked.
	 */
	private List<CriticalEvent> dumpEvent() {
		List<CriticalEvent> events = new LinkedList<CriticalEvent>();
		synchronized(mEvents) {
			Iterator<CriticalEvent> iter = mEvents.iterator();
			while(iter.hasNext()) {
				events.add(iter.next());
				iter.remove();
			}
		}
		return events;
	}

	public static synchronized EventReportManager getInstance(Context context){
		if(sInstance == null) {
			sInstance = new EventReportManager(context);
			sInstance.start();
		}
		return sInstance;
	}

	private boolean needReport() {
		synchronized(mEvents) {
			return !mEvents.isEmpty();
		}
	}
	
	/**
	 * Holding mCallbacks for the whole broadcast makes register, unregister and addEvent's count
	 * check wait until delivery ends.
	 */
	private void reportEvent() {
		List<CriticalEvent> events = dumpEvent();
		Iterator<CriticalEvent> iter = events.iterator();
		synchronized(mCallbacks) {
			try {
				int n = mCallbacks.beginBroadcast();
				// The queue has already been drained at this point, so if no listener is live,
				// those events are dropped.
				if(n<=0) return;
				
				while(iter.hasNext()) {
					CriticalEvent event = iter.next();
					if(event instanceof ThreatFound) {
						ThreatFound findEvent = (ThreatFound)event;
						Threat threat = new Threat(findEvent.object, findEvent.malware, findEvent.reputation);
						for(int i=0; i<n; i++) {
							try {
								// An exception from one listener is logged, and delivery goes on
								// to the next listener.
								mCallbacks.getBroadcastItem(i).onThreatFound(threat);
							} catch (Exception e) {
								Logger.error(TAG, "", e);
							}
						}
					} else if(event instanceof ThreatRemove) {
						ThreatRemove removeEvent = (ThreatRemove)event;
						InfectedItem item = new InfectedItem(removeEvent.object);
						for(int i=0; i<n; i++) {
							try {
								mCallbacks.getBroadcastItem(i).onThreatRemove(item);
							} catch (Exception e) {
								Logger.error(TAG, "", e);
							}
						}
					} else if(event instanceof ActionEvent) {
						ActionEvent actionEvent = (ActionEvent)event;
						for(int i=0; i<n; i++) {
							try {
								mCallbacks.getBroadcastItem(i).onEvent(actionEvent.eventCode, actionEvent.eventDesc);
							} catch (Exception e) {
								Logger.error(TAG, "", e);
							}
						}
					}
					iter.remove();
				}
			} finally {
				// Every beginBroadcast must be matched by finishBroadcast, including after the
				// early return.
				mCallbacks.finishBroadcast();
			}
		}
	}

	private void start() {
		mReportThread = new ReportThread();
		mReportThread.setPriority(Thread.MIN_PRIORITY);
		mReportThread.start();
	}

	private void waitForRequest() {
		synchronized(mRequestSignal) {
			// The queue is rechecked after every wake. Because wakeupForRequest notifies under the
			// same lock, an event added between the check and wait() cannot lose its signal. An
			// interrupt is logged and waiting resumes.
			while(!needReport()) {
				try {
					mRequestSignal.wait();
				} catch (InterruptedException e) {
					Logger.error(TAG, "", e);
				}
			}
		}
	}

	private void wakeupForRequest() {
		synchronized(mRequestSignal) {
			mRequestSignal.notify();
		}
	}

	public boolean registerListener(IMdmEventListener listener) {
		synchronized(mCallbacks) {
			boolean ret = mCallbacks.register(listener);
			if(ret) {
				mCallbackCount++;
			}
			return ret;
		}
	}

	public void reportActionEvent(int code, String desc){
		addEvent(new ActionEvent(code, desc));
	}
	
	public void reportThreatFound(com.zenrivio.dsf.scan.core.Threat threat) {
		addEvent(new ThreatFound(mContext, threat));
	}

	public void reportThreatRemove(com.zenrivio.dsf.scan.core.Threat threat) {
		addEvent(new ThreatRemove(mContext, threat));
	}

	public boolean unregisterListener(IMdmEventListener listener) {
		synchronized(mCallbacks) {
			boolean ret = mCallbacks.unregister(listener);
			if(ret) {
				mCallbackCount--;
			}
			return ret;
		}
	}
}
