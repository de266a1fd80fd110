/*
 * Queues and runs device scans through a single shared manager, with at most mMaxRunningTasks
 * scans running at a time. Requests enter a FIFO queue, runNextTaskIfIdle moves the head into the
 * running list, and fireTask builds and starts a DeviceScan from the request's scanners, content
 * enumerators and policies. Each DeviceScanTaskHolder observes its own DeviceScan and relays each
 * callback first to the task's own observers, then to manager-wide observers through numeric event
 * codes in notifyObservers. Both task lists are guarded by SYNC_TASKHOLDER, while a holder's scan
 * reference and abort flag are guarded by the holder's own monitor. When a scan finishes, its
 * holder leaves the running list and the next queued task is started.
 */
package com.zenrivio.vsm.sdk.impl;

import android.content.Context;

import com.intel.android.util.SnapshotList;
import com.intel.android.log.Logger;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.DeviceScan;
import com.zenrivio.dsf.scan.core.DeviceScan.ScanObserver;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.impl.DetectedObj;
import com.zenrivio.vsm.core.scan.VsmScanRequest;
import com.zenrivio.vsm.core.util.ReportUtils;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.VsmMgrBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DeviceScanMgrImpl extends VsmMgrBase implements DeviceScanMgr {

	private Context mContext = null;
	/**
	 * Upper bound on the size of mRunningTasks, checked by runNextTaskIfIdle and startDeviceScan;
	 * it starts at 1, and setConcurrentLimit ignores values of zero or below.
	 */
	private	int		mMaxRunningTasks;
	/**
	 * Holders taken from the queue; a holder leaves this list only through onTaskFinished, so an
	 * aborted scan stays here until its finished() callback arrives.
	 */
	private	final List<DeviceScanTaskHolder>	mRunningTasks;
	public	static	final String	TAG = "DeviceScanMgrImpl";
	/**
	 * Class-wide lock for the lazy creation of mInstance in getInstance.
	 */
	private static Object SYNC_MGR = new Object();
	private static DeviceScanMgrImpl mInstance = null;
	/**
	 * Tasks not yet started, taken in insertion order from index 0 by runNextTaskIfIdle.
	 */
	private	final List<DeviceScanTaskHolder>	mScanTaskQueue;
	/**
	 * Manager-wide observers, notified after each task's own observers.
	 */
	private SnapshotList<DeviceScanMgrObserver> mScanObservers;
	private Object SYNC_TASKHOLDER = new Object();

	private void fireTask(DeviceScanTaskHolder holder) {
		DeviceScan deviceScan = new DeviceScan(this.mContext);
		List<String> contentTypes = new LinkedList<String>();
		for (ObjectScanner scanner : holder.scanRequest.scannerList)
			deviceScan.registerScanner(scanner);
		for (ContentEnumerator enumerator : holder.scanRequest.contentList) {
			deviceScan.registerContentEnumerator(enumerator);
			contentTypes.add(enumerator.getSupportedContentType());
		}
		for (ScanPolicy policy : holder.scanRequest.policyList)
			deviceScan.registerScanPolicy(policy);
		// The abort check and the attach share the holder lock with abortDeviceScan. A cancel
		// therefore either sets mAbortRequested before the attach, which is seen here, or finds
		// mDeviceScan set and aborts the live scan.
		boolean aborted;
		synchronized (holder) {
			aborted = holder.mAbortRequested;
			if (!aborted)
				holder.attachDeviceScan(deviceScan);
		}
		// No finished() callback will come for a scan that never started, so this path itself
		// frees the running slot, reports finish code 4 with an empty list, and promotes the next
		// queued task.
		if (aborted) {
			onTaskFinished(holder);
			holder.onCanceledBeforeStart();
			runNextTaskIfIdle();
			return;
		}
		// The scan starts outside every lock; the slot is freed later by the holder's finished().
		deviceScan.scan(contentTypes);
	}

	/**
	 * Returns null only while no instance exists and context is null; once the instance is
	 * created, later context arguments are ignored.
	 */
	public static DeviceScanMgrImpl getInstance(Context context) {
		synchronized (SYNC_MGR) {
			if (mInstance == null)
			{
				if (context == null) {
					return null;
				}
				mInstance = new DeviceScanMgrImpl(context);
				Logger.info("DeviceScanMgrImpl", "New DeviceScanMgrImpl instance");
			}
			return mInstance;
		}
	}

	/**
	 * Does nothing while the manager is disabled. Codes: 1 start, 2 fail, 3 threat (data cast to
	 * InfectedObj), 4 and 6 finish, 5 clean with cleanResult, 7 report; any other code is ignored.
	 */
	private void notifyObservers(DeviceScanTaskHolder holder, int event, Object data, int cleanResult) {
		if (!isMgrEnabled())
			return;
		Collection<DeviceScanMgrObserver> observers = mScanObservers.getSnapshot();
		switch (event) {
		case 1:
			for (DeviceScanMgrObserver observer : observers)
				observer.onStart(holder);
			break;
		case 2:
			for (DeviceScanMgrObserver observer : observers)
				observer.onFail(holder);
			break;
		case 3:
			for (DeviceScanMgrObserver observer : observers)
				observer.onThreatDetected(holder, (InfectedObj)data);
			break;
		case 4:
		// The event is passed through so observers can tell 4 from 6. finished() sends 6 only for
		// DoneState.FINISHED, and a cancel before start also sends 4.
		case 6:
			for (DeviceScanMgrObserver observer : observers) {
				if ((data instanceof List))
					observer.onFinish(holder, event, (List)data);
			}
			break;
		case 5:
			for (DeviceScanMgrObserver observer : observers)
				observer.onClean(holder, (ScanObj)data, cleanResult);
			break;
		case 7:
			for (DeviceScanMgrObserver observer : observers) {
				if ((data instanceof ScanObj))
					observer.onReport(holder, (ScanObj)data);
			}
			break;
		default:
			break;
		}
	}

	private void onTaskFinished(DeviceScanTaskHolder holder) {
		synchronized (SYNC_TASKHOLDER) {
			mRunningTasks.remove(holder);
		}
	}

	/**
	 * Promotes at most one task per call. The holder is chosen under the lock, but fireTask runs
	 * outside it. Example: with limit 1, one running task and two queued, nothing happens; when
	 * the running task finishes, its finished() calls this again and the queue head starts.
	 */
	private void runNextTaskIfIdle() {
		DeviceScanTaskHolder holder=null;
		synchronized (SYNC_TASKHOLDER) {
			if ((mRunningTasks.size() < mMaxRunningTasks) &&
					(!mScanTaskQueue.isEmpty())) {
				holder = mScanTaskQueue.remove(0);
				mRunningTasks.add(holder);
			}
		}

		if (holder != null) {
			fireTask(holder);
		}
	}

	@Override
	public void cancelDeviceScan(DeviceScanTaskFilter filter, boolean abortRunning) {
		Logger.debug(TAG,"cancelDeviceScan.");
		if (!isMgrEnabled()) {
			return;
		}
		synchronized (SYNC_TASKHOLDER) {
			if (filter != null) {
				Iterator<DeviceScanTaskHolder> iterator = mScanTaskQueue.iterator();
				while (iterator.hasNext()) {
					DeviceScanTaskHolder holder = iterator.next();
					if (filter.matches(holder, false)) {
						iterator.remove();
						holder.onCanceledBeforeStart();
					}
				}
			} else {
				for (DeviceScanTaskHolder holder : mScanTaskQueue) {
					holder.onCanceledBeforeStart();
				}
				mScanTaskQueue.clear();
			}

			if (abortRunning) {
				Iterator<DeviceScanTaskHolder> iterator = mRunningTasks.iterator();
				while (iterator.hasNext()) {
					DeviceScanTaskHolder holder = iterator.next();
					if (filter != null) {
						if (!filter.matches(holder, true)) {
							continue;
						}
					}
					// Aborted tasks stay in mRunningTasks until their finished() removes them.
					holder.abortDeviceScan();
				}
			}
		}
	}

	/**
	 * A holder not found in the queue is treated as running. abortDeviceScan() marks the task so it
	 * does not start if no scan is attached yet.
	 */
	void cancelDeviceScan(DeviceScanTaskHolder holder) {

		Logger.debug(TAG,"cancelDeviceScan.");
		if ((!isMgrEnabled())) {
			return;
		}
		if (holder == null) {
			return;
		}

		synchronized (SYNC_TASKHOLDER) {
			Iterator<DeviceScanTaskHolder> iterator = mScanTaskQueue.iterator();
			// A holder that has already finished has a null mDeviceScan after detachDeviceScan, so
			// the abort below only sets mAbortRequested and has no further effect.
			while (true) {
				if (!iterator.hasNext()) {
					// Not queued any more, so it is already running
					holder.abortDeviceScan();
					return;
				}
				if (holder != iterator.next())
					continue;
				iterator.remove();
				holder.onCanceledBeforeStart();
				return;
			}
		}
	}

	@Override
	public Collection<DeviceScanTask> getRunningScan(DeviceScanTaskFilter filter) {
		List<DeviceScanTask> result = null;
		if (!isMgrEnabled()) {
			result = Collections.emptyList();
			return result;
		}
		synchronized (SYNC_TASKHOLDER) {
			if (filter == null) {
				result = new ArrayList<DeviceScanTask>(mRunningTasks);
			} else {
				LinkedList<DeviceScanTask> matching = new LinkedList<DeviceScanTask>();
				for (DeviceScanTask task : mRunningTasks) {
					if (!filter.matches(task, true)) {
						continue;
					}
					matching.add(task);
				}
				result = matching;
			}
		}
		return result;
	}

	  @Override
	  public boolean isIdle()
	  {
		    synchronized (SYNC_TASKHOLDER) {
		      return this.mRunningTasks.isEmpty();
		    }
	  }

	@Override
	protected void onMgrDisabled() {
		synchronized (SYNC_TASKHOLDER) {
			for (DeviceScanTaskHolder holder : mScanTaskQueue) {
				holder.onCanceledBeforeStart();
			}
			mScanTaskQueue.clear();
			for (DeviceScanTaskHolder holder : mRunningTasks) {
				holder.abortDeviceScan();
			}
		}
	}

	@Override
	public DeviceScanTask queueDeviceScan(DeviceScanRequest request, DeviceScanMgrObserver observer) {
		DeviceScanTaskHolder result=null;
		if (!isMgrEnabled()) {
			return result;
		}
		DeviceScanTaskHolder holder =
				new DeviceScanTaskHolder(request, observer);
		synchronized (SYNC_TASKHOLDER) {
			mScanTaskQueue.add(holder);
		}
		runNextTaskIfIdle();
		result = holder;

		return result;
	}

	@Override
	public void registerDeviceScanMgrObserver(DeviceScanMgrObserver observer) {
		Logger.debug(TAG, "registerDeviceScanMgrObserver.");
		if (observer != null)
			this.mScanObservers.add(observer);
	}

	@Override
	public void setConcurrentLimit(int limit) {
		if (limit > 0)
			this.mMaxRunningTasks = limit;
	}

	@Override
	public DeviceScanTask startDeviceScan(DeviceScanRequest request, DeviceScanMgrObserver observer) {
		DeviceScanTaskHolder holder=null;
		if (!isMgrEnabled()) {

			return holder;
		}
		synchronized (SYNC_TASKHOLDER) {
			// When the limit is reached, join an existing task instead of starting a new one
			if (mRunningTasks.size() + mScanTaskQueue.size() >= mMaxRunningTasks) {
				// Since the limit is at least 1, reaching this point means at least one list is
				// non-empty, so get(0) has an element.
				if (!mRunningTasks.isEmpty()) {
					holder = mRunningTasks.get(0);
				} else {
					holder = mScanTaskQueue.get(0);
				}
				holder.attachObserver(observer);

			}else {
				holder= new DeviceScanTaskHolder(request, observer);

				mScanTaskQueue.add(holder);
			}
		}
		runNextTaskIfIdle();
		return holder;
	}

	@Override
	public void unregisterDeviceScanMgrObserver(DeviceScanMgrObserver observer) {
		Logger.debug(TAG,"unregisterDeviceScanMgrObserver.");
		if (observer == null) {
			return;
		}
		// Removing the observer from every holder too stops the per-task callbacks it received
		// through start or queue calls.
		this.mScanObservers.remove(observer);
		synchronized (SYNC_TASKHOLDER) {
			for (DeviceScanTaskHolder holder : this.mRunningTasks) {
				holder.detachObserver(observer);
			}
			for (DeviceScanTaskHolder holder : mScanTaskQueue) {
				holder.detachObserver(observer);
			}
		}

	}

	/**
	 * Serves as both the DeviceScan callback target and the handle returned to callers.
	 */
	private final class DeviceScanTaskHolder implements ScanObserver, DeviceScanTask {
		/**
		 * Written once by detachDeviceScan so the last progress stays readable after the scan is
		 * released; volatile because getProgressReport reads it without the lock.
		 */
		private volatile ProgressReport mFinalReport;
		DeviceScanMgr.DeviceScanRequest scanRequest = null;
		private final SnapshotList<DeviceScanMgr.DeviceScanMgrObserver> mObservers = new SnapshotList<DeviceScanMgr.DeviceScanMgrObserver>(1);
		private DeviceScan mDeviceScan = null;
		/**
		 * Set when an abort arrives before any scan is attached; read by fireTask under this
		 * holder's lock.
		 */
		private boolean mAbortRequested = false;
		public DeviceScanTaskHolder(DeviceScanMgr.DeviceScanRequest scanRequest, DeviceScanMgr.DeviceScanMgrObserver observer) {
			this.scanRequest = scanRequest;
			if (observer != null)
				this.mObservers.add(observer);

		}
		void abortDeviceScan() {
			DeviceScan deviceScan;
			synchronized(this) {
				if (this.mDeviceScan == null) {
					this.mAbortRequested = true;
					return;
				}
				deviceScan = this.mDeviceScan;
			}
			// abortScan is called outside the holder lock.
			deviceScan.abortScan();
		}
		void attachDeviceScan(DeviceScan deviceScan) {
			synchronized(this) {
				this.mDeviceScan = deviceScan;
				this.mDeviceScan.addObserver(this);
			}
		}
		void attachObserver(DeviceScanMgr.DeviceScanMgrObserver observer) {
			if (observer != null)	this.mObservers.add(observer);
		}
		@Override
		public void cancel() {
			DeviceScanMgrImpl.this.cancelDeviceScan(this);
		}
		@Override
		public void clean(ScanObj scanObj, int result) {
			for (DeviceScanMgr.DeviceScanMgrObserver observer : this.mObservers.getSnapshot()) {
				observer.onClean(this, scanObj, result);
			}
			DeviceScanMgrImpl.this.notifyObservers(this, 5, scanObj, result);
		}
		void detachDeviceScan() {
			DeviceScan deviceScan;
			synchronized(this) {
				// A second call returns here, so mFinalReport keeps the report taken on the first
				// call.
				if (this.mDeviceScan == null) return;
				deviceScan = this.mDeviceScan;
				this.mDeviceScan = null;
			}
			this.mFinalReport = deviceScan.getProgressReport();
			deviceScan.removeObserver(this);
		}
		void detachObserver(DeviceScanMgr.DeviceScanMgrObserver observer) {
			if (observer != null)	this.mObservers.remove(observer);
		}
		@Override
		public void detected(InfectedObj infectedObj) {
			// Trusted apps are not reported as threats
			if ((!infectedObj.getContentType().equals(ContentType.APP.getTypeString())) ||
					(!TrustedThreatMgrImpl.getInstance(DeviceScanMgrImpl.this.mContext).isTrusted(infectedObj.getScanObj().getID()))) {
				for (DeviceScanMgr.DeviceScanMgrObserver observer : this.mObservers.getSnapshot()) {
					observer.onThreatDetected(this, infectedObj);
				}
				DeviceScanMgrImpl.this.notifyObservers(this, 3, infectedObj, 0);
			}
		}
		@Override
		public void finished(DeviceScan.DoneState doneState, List<InfectedObj> infectedList) {
			List<InfectedObj> infectedCopy = new LinkedList<InfectedObj>(infectedList);
			if (infectedCopy != null || infectedCopy.size() > 0) {
				for (InfectedObj infectedObj : infectedCopy) {
					// Entries that are not apps, or whose ID is not trusted, are skipped; each
					// detected app whose ID is trusted has that ID deleted from the trusted store.
					if ((!infectedObj.getContentType().equals(ContentType.APP.getTypeString())) ||
							(!TrustedThreatMgrImpl.getInstance(DeviceScanMgrImpl.this.mContext).isTrusted(infectedObj.getScanObj().getID()))) continue;
					TrustedThreatMgrImpl.getInstance(DeviceScanMgrImpl.this.mContext).delete(infectedObj.getScanObj().getID());
				}
			}
			detachDeviceScan();
			DeviceScanMgrImpl.this.onTaskFinished(this);
				int i=4;
				if (doneState == DeviceScan.DoneState.FINISHED) {
					i = 6;
				}

					// Per-task observers get the list passed in, while manager-wide observers get
					// the copy.
					for (DeviceScanMgr.DeviceScanMgrObserver observer : this.mObservers.getSnapshot()) {
						observer.onFinish(this, i, infectedList);
					}
					DeviceScanMgrImpl.this.notifyObservers(this, i, infectedCopy, 0);
					DeviceScanMgrImpl.this.runNextTaskIfIdle();

		}
		@Override
		public DeviceScanMgr.DeviceScanRequest getRequest() {
			return this.scanRequest;
		}
		/**
		 * Only notifies observers with finish code 4 and an empty list; callers are responsible
		 * for removing the holder from whichever list it is in.
		 */
		void onCanceledBeforeStart() {
			List<InfectedObj> emptyList = Collections.emptyList();
			for (DeviceScanMgr.DeviceScanMgrObserver observer : this.mObservers.getSnapshot()) {
				observer.onFinish(this, 4, emptyList);
			}
			DeviceScanMgrImpl.this.notifyObservers(this, 4, emptyList, 0);
		}
		@Override
		public void report(ObjectScanner scanner, ScanObj scanObj) {
			VsmScanRequest vsmScanRequest;
			// The trigger code defaults to 1; scan types other than the three named below keep 1.
			// Requests that are not a VsmScanRequest produce no report.
			int i=1;
			if ((this.scanRequest instanceof VsmScanRequest)) {
				vsmScanRequest = (VsmScanRequest)this.scanRequest;
				// Map the scan type to the trigger code used in the detection report
				if ("DeviceScanInitial".equals(vsmScanRequest.scanType))
				i=8;
				else if("DeviceScanManual".equals(vsmScanRequest.scanType))
				i=1;
				else if("DeviceScanSchedule".equals(vsmScanRequest.scanType))
				i=4;

				DetectedObj detectedObj = (DetectedObj) scanObj.getToken("McsObjectScanner.Detected.Obj");
				if (detectedObj!=null) {
						ReportUtils.reportDetectionBeforeResolve(mContext,
								scanner, detectedObj, i);
				}

				// Code 7 goes only to manager-wide observers, never to this task's own observers.
				if ((Integer) scanObj.getToken("CloudAppScanner.FailType")!=null) {
					DeviceScanMgrImpl.this.notifyObservers(this, 7, scanObj, 0);
				}
			}


		}
		@Override
		public void started() {
			for (DeviceScanMgr.DeviceScanMgrObserver observer : this.mObservers.getSnapshot()) {
				observer.onStart(this);
			}
			// Per-task observers get onStart first, then manager-wide ones through code 1.
			DeviceScanMgrImpl.this.notifyObservers(this, 1, null, 0);
		}
		@Override
		public ProgressReport getProgressReport() {
			ProgressReport report;
			if (this.mFinalReport != null) {
				report = this.mFinalReport;
				return report;
			}
			DeviceScan deviceScan;
			synchronized (this) {
				if (this.mDeviceScan == null)
					return null;
				deviceScan = this.mDeviceScan;
			}
			report = deviceScan.getProgressReport();
			return report;
		}
	}
	private DeviceScanMgrImpl(Context context) {
		mRunningTasks = new LinkedList<DeviceScanTaskHolder>();
		mScanTaskQueue = new LinkedList<DeviceScanTaskHolder>();
		mMaxRunningTasks = 1;
		mScanObservers = new SnapshotList<DeviceScanMgrObserver>();
		mContext = null;
		// Only the application context is kept, so a null context throws here; getInstance checks
		// for null before calling this.
		mContext = context.getApplicationContext();
	}

}
