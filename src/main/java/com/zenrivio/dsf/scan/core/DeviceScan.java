/*
 * Runs one scan over the device's content. The caller registers enumerators, scanners and per-type
 * policies, then calls scan, which starts a controller thread. That thread walks each selected
 * enumerator, hands every object to the matching scanners through a policy, and counts outstanding
 * work in atomic counters. Scanners report back through one shared callback object, which lowers
 * those counters, merges results into the infected-object map and tells observers. mScanState,
 * guarded by mScanStateSyncObj, coordinates pause, resume, abort and the final wait. A per-run
 * sequence number, attached to every item, lets callbacks from an earlier run be ignored.
 */
package com.zenrivio.dsf.scan.core;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.intel.android.util.SnapshotList;
import com.intel.android.log.Logger;
import com.zenrivio.dsf.common.ContentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class is an entry class for running device scan. If you want to initiate a scan,
 * You need to create a DeviceScan and add/set ContentEnumerator, ScanPolicy and ObjectScanner into it.
 */
public class DeviceScan {
	private static final String TAG = "DeviceScan";
	/**
	 * Process-wide counter shared by all instances; scan() increments it to give each run a
	 * distinct sequence number.
	 */
	private static final AtomicInteger sSeqNum = new AtomicInteger(0);

	/**
	 * This enum indicates the state of device scan
	 */
	public static enum DoneState {
		/**
		 * Scan has not been launched
		 */
		UNDONE,
		/**
		 * Device scan finished normally 
		 */
		FINISHED,
		/**
		 * Device scan timed out.
		 */
		TIMEDOUT,
		/**
		 * Device scan was aborted. Call DeviceScan.abortScan to abort a device scan.
		 * @see #abortScan()
		 */
		ABORTED
	}
	
	/**
	 * STOPPED means idle; PAUSED blocks the controller thread in checkPauseOrAbort; PARKING means
	 * enumeration is done and the thread is waiting for outstanding scans; ABORTING makes every
	 * wait loop give up.
	 */
	private static enum ScanState {
		STOPPED, SCANNING, PAUSED, PARKING, ABORTING
	}
	
	private final Context mContext;
	
	private final List<ContentEnumerator> mEnumerators = new LinkedList<ContentEnumerator>();
	private final List<ObjectScanner> mScanners = new LinkedList<ObjectScanner>();
	/**
	 * Keyed by each policy's supported content type; getScanPolicy falls back to
	 * mDefaultScanPolicy when a type has no entry.
	 */
	private final Map<String, ScanPolicy> mScanPolicies = new HashMap<String, ScanPolicy>();
	private ScanPolicy mDefaultScanPolicy = new DefaultScanPolicy();
	
	/**
	 * Observers notified by the notify* helpers; register and unregister may be called at any
	 * time, including mid-scan.
	 */
	private final SnapshotList<ScanObserver> mObservers = new SnapshotList<ScanObserver>();
	
	private ScanState mScanState = ScanState.STOPPED;
	private DoneState mDoneState = DoneState.UNDONE;
	
	/**
	 * One callback instance is shared by every registered scanner, so all results funnel through
	 * the same ownership and counting logic.
	 */
	private final ObjectScanner.ScanCB mScanCB = new ScanCB();
	/**
	 * Critical scans still running on batch-mode scanners; waitForCriticalScans needs this and the
	 * single counter both at zero to report FINISHED.
	 */
	private final AtomicInteger mPendingBatchScanCount = new AtomicInteger(0);
	/**
	 * Critical scans still running on non-batch scanners; besides completion, this counter drives
	 * flow control between the two bounds below.
	 */
	private final AtomicInteger mPendingSingleScanCount = new AtomicInteger(0);
	/**
	 * Non-critical scans still running; these are waited for only up to mReferenceWaitDuration and
	 * never decide the done state.
	 */
	private final AtomicInteger mPendingReferenceScanCount = new AtomicInteger(0);
	/**
	 * Flow-control thresholds: once more than the upper bound (64) single scans are outstanding,
	 * the scan thread blocks, and callbacks wake it only when the count falls below the lower
	 * bound (20), leaving room for a fresh burst.
	 */
	private int mPendingScanLowerBound = 20;
	private int mPendingScanUpperBound = 64;
	/**
	 * Largest timeout, in seconds, among non-critical scanners seen in this run;
	 * waitForReferenceScans multiplies it by 1000, and abortScan zeroes it so that wait is
	 * skipped.
	 */
	private int mReferenceWaitDuration = 0;
	
	/**
	 * Resolved infection per item; accessed only while synchronized on the map itself, because the
	 * callback threads, report() and the final notification all read or write it.
	 */
	private final Map<ScanObj, InfectedObj> mInfectedObjs = new HashMap<ScanObj, InfectedObj>();
	/**
	 * Sequence number of the current run; callbacks compare it against the SeqNum token on each
	 * item.
	 */
	private Integer mSeqNum = 0;
	/**
	 * Null until the first scan; each ScanThread constructor replaces it, so a report always
	 * describes the latest run.
	 */
	private Statistics mStatistics = null;
	
	private final Object mScanStateSyncObj = new Object();
	
	/**
	 * Milliseconds spent inside observer callbacks, summed per run and logged when the scan ends.
	 */
	private long mTimeSpentInCleanNotification = 0;
	private long mTimeSpentInThreatNotification = 0;
	
	private PowerManager.WakeLock mWakeLock = null;
	
    /**
     * Token keys attached to each ScanObj: SeqNum holds the run number, PendingScans an
     * AtomicInteger of critical scans still open for that item, and ByEnumerator the enumerator
     * that produced it, so its progress can be credited.
     */
    private static final String SCAN_TOKEN_SeqNum = TAG + ".SeqNum";
    private static final String SCAN_TOKEN_PendingScans = TAG + ".PendingScans";
    private static final String SCAN_TOKEN_ByEnumerator = TAG + ".ByEnumerator";

    
	/**
	 * Progress bookkeeping for one run; counters are atomic because scanner callbacks update them
	 * from other threads while report() reads them.
	 */
	private class Statistics {
		static final String TAG = "DeviceScan.Statistics";

		private final long mStartTime;
		private long mEndTime = 0;
		/**
		 * Latest progress fraction (0 to 1) per enumerator; informativePercentage combines these
		 * by enumerator weight.
		 */
		private final Map<ContentEnumerator, Float> mPercentPerEnumerator;
		private final AtomicLong mScansToRun = new AtomicLong(0);
		private final AtomicLong mScansExecuted = new AtomicLong(0);
		private final AtomicLong mScansFailed = new AtomicLong(0);
		private final AtomicLong mItemsScanned = new AtomicLong(0);
		private final AtomicLong mSubItemsScanned = new AtomicLong(0);
		private final AtomicLong mItemsInfected = new AtomicLong(0);
		private final AtomicLong mThreatsFound = new AtomicLong(0);
		
		private final Map<String, AtomicLong> mPerTypeItemsScanned = new HashMap<String, AtomicLong>();
		private final Map<String, AtomicLong> mPerTypeSubItemsScanned = new HashMap<String, AtomicLong>();
		private final Map<String, AtomicLong> mPerTypeItemsInfected = new HashMap<String, AtomicLong>();
		private final Map<String, AtomicLong> mPerTypeThreatsFound = new HashMap<String, AtomicLong>();
		
		/**
		 * Text fields shown in the progress report; they hold whatever the most recent scan or
		 * scanning call set.
		 */
		private String mContentTypeScanning = "";
		private String mItemScanning = "";
		private String mSubItemScanning = "";
		private String mPackageName = "";  
		
		/**
		 * Per-type counters are keyed by each enumerator's content type, so enumerators that share
		 * a type share one set of counters; start time uses elapsedRealtime, which keeps counting
		 * through device sleep.
		 */
		public Statistics(List<ContentEnumerator> enumerators) {
			mPercentPerEnumerator = new HashMap<ContentEnumerator, Float>(enumerators.size());
			
			for (ContentEnumerator e : enumerators) {
				mPercentPerEnumerator.put(e, 0.f);
				
				mPerTypeItemsScanned.put(e.getSupportedContentType(), new AtomicLong(0));
				mPerTypeSubItemsScanned.put(e.getSupportedContentType(), new AtomicLong(0));
				mPerTypeItemsInfected.put(e.getSupportedContentType(), new AtomicLong(0));
				mPerTypeThreatsFound.put(e.getSupportedContentType(), new AtomicLong(0));
			}
			
			mStartTime = SystemClock.elapsedRealtime();
		}
		
		/**
		 * Only items of the APP content type update the package name; items of other types leave
		 * the previous value in the report.
		 */
		private void savePkgName(ScanObj item) {
			if( ContentType.APP.getTypeString().equals(item.getContentType()) )
			{
				this.mPackageName = item.getID();
			}
		}
		
		/**
		 * Uses the recorded end time once end() has run, otherwise the current clock; e.g. start
		 * 2000 and now 5000 gives 3000 ms. When the end reading is below the start, the else
		 * branch returns endTime + (Long.MAX_VALUE - mStartTime).
		 */
		public long elapsedTime() {
			long endTime = (mEndTime == 0)? SystemClock.elapsedRealtime(): mEndTime;
			if (endTime >= mStartTime) {
				return (endTime - mStartTime);
			} else {		// endTime overflow
				return endTime + (Long.MAX_VALUE - mStartTime);
			}
		}
		
		public void end() {
			mEndTime = SystemClock.elapsedRealtime();
		}
		
		/**
		 * An enumerator with nothing to scan is marked complete so its weight counts fully toward
		 * the overall percentage.
		 */
		public void enumeratorEmpty(ContentEnumerator e) {
			mPercentPerEnumerator.put(e, 1.f);
		}
		
		/**
		 * Weighted mean of per-enumerator progress: weights 3 and 1 with progress 0.5 and 1.0 give
		 * (1.5 + 1.0) / 4 = 0.625; once end() has run it reports 1.
		 */
		public float informativePercentage() {
			if (mEndTime != 0) {
				return 1.f;
			}
			
			float sum = 0;
			float weight = 0;
			
			for (ContentEnumerator e : mPercentPerEnumerator.keySet()) {
				float pWeight = e.getWeight();
				weight += pWeight;
				sum += mPercentPerEnumerator.get(e) * pWeight;
			}
			
			return sum / weight;
		}
		
		/**
		 * Called only when an item's last critical non-batch scan completes; adds to total and
		 * per-type item counts, then moves the producing enumerator's progress forward.
		 */
		public void itemFinished(ScanObj item) {
			mItemsScanned.incrementAndGet();
			
			AtomicLong acc = mPerTypeItemsScanned.get(item.getContentType());
			if (acc != null) {
				acc.incrementAndGet();
			} else {
				Logger.warn(TAG, "Logical error, itemFinished but was not belonged");
			}
			
			// Progress fraction that may be attached to the item under this key; when absent,
			// progress does not move for this item.
			Float percentage = (Float)item.getToken("DeviceContentEnumerator.Progress");
			ContentEnumerator e = (ContentEnumerator) item.getToken(SCAN_TOKEN_ByEnumerator);
			// Token removed so a second completion for the same item cannot credit the enumerator
			// again.
			item.detachToken(SCAN_TOKEN_ByEnumerator);
			
			if (percentage != null && e != null) {
				Float f = mPercentPerEnumerator.get(e);
				// Progress only rises; a late item that carries a lower fraction does not pull the
				// figure back.
				if (f != null && percentage > f) {
					mPercentPerEnumerator.put(e, percentage);
				}
			}
		}
		
		/**
		 * Generate a progressReport based on current state.
		 * @return the report, or null if it could not be built
		 */
		public ProgressReport report() {
			// Infection totals are rebuilt from scratch on each call from a snapshot of
			// mInfectedObjs, because the policy may replace or drop an item's result between
			// reports; any exception yields null.
			ProgressReport report = null;
			try {
				mItemsInfected.set(0);
				mThreatsFound.set(0);
				
				for (AtomicLong n : mPerTypeItemsInfected.values()) {
					n.set(0);
				}
				
				for (AtomicLong n : mPerTypeThreatsFound.values()) {
					n.set(0);
				}
				
				List<InfectedObj> threats;
				// The copy is taken under the map's lock and counted outside it, so callback
				// threads are blocked only for the copy.
				synchronized (mInfectedObjs) {
					threats = new ArrayList<InfectedObj>(mInfectedObjs.values());
				}
				for (InfectedObj infect : threats) {
					mItemsInfected.incrementAndGet();
					mThreatsFound.addAndGet(infect.getThreats().length);
					
					String contentType = infect.getContentType();
					AtomicLong acc = mPerTypeItemsInfected.get(contentType);
					if (acc != null) {
						acc.incrementAndGet();
					}
					
					acc = mPerTypeThreatsFound.get(contentType);
					if (acc != null) {
						acc.addAndGet(infect.getThreats().length);
					}
				}
				
				// The completion flag is true only while parked with no critical scans
				// outstanding, i.e. just before FINISHED is decided.
				report = new ProgressReport(mContentTypeScanning, 
						mItemScanning, mSubItemScanning, mPackageName,
						informativePercentage(), 
						elapsedTime(),
						(mScanState == ScanState.PARKING) &&
							(mPendingSingleScanCount.get() == 0) &&
							(mPendingBatchScanCount.get() == 0),
						mScansToRun.get(), mScansExecuted.get(), 
						mScansFailed.get(),
						mItemsScanned.get(), mSubItemsScanned.get(),
						mItemsInfected.get(), mThreatsFound.get(),
						mPerTypeItemsScanned, mPerTypeSubItemsScanned,
						mPerTypeItemsInfected, mPerTypeThreatsFound); 
				 
			} catch ( Exception e ) { }
			return report;
		}
		
		/**
		 * count is the number of critical plus reference scans the policy dispatched for this
		 * item; the sub-item text is cleared because a new item has started.
		 */
		public void scan(ScanObj item, int count) {
			mContentTypeScanning = item.getContentType();
			mItemScanning = item.getDisplayName();
			mSubItemScanning = null;
			
			savePkgName(item);

			mScansToRun.addAndGet(count);			
		}
		
		/**
		 * Specifically set the progress message. 
		 * @param item
		 * @param subItem
		 */
		public void scan(String item, String subItem) {
			// Lets waitForReferenceScans replace the item text, e.g. with an empty string or a row
			// of dots while it waits.
			mItemScanning = item;
			mSubItemScanning = subItem;
		}
		
		public void scanFailed(ScanObj item, String reason) {
			mScansFailed.incrementAndGet();
		}
		
		public void scanFinished(InfectedObj result) {
			mScansExecuted.incrementAndGet();
		}
		
		/**
		 * Called as a scanner reports sub-items inside an item; subItemsCount is added to both the
		 * total and the per-type sub-item counters.
		 */
		public void scanning(ScanObj item, String subItem, long subItemsCount) {
			mContentTypeScanning = item.getContentType();
			mItemScanning = item.getDisplayName();
			mSubItemScanning = subItem;
			savePkgName(item);
			
			mSubItemsScanned.addAndGet(subItemsCount);
			AtomicLong acc = mPerTypeSubItemsScanned.get(item.getContentType());
			if (acc != null) {
				acc.addAndGet(subItemsCount);
			}
		}
	}
	
	/**
	 * Receives results from scanners on their own threads; each method drops callbacks after the
	 * scan has stopped or for items whose SeqNum token does not match the current run.
	 */
	private class ScanCB implements ObjectScanner.ScanCB {
		private static final String TAG = "DeviceScan:ScanCB"; 
		
		@Override
		public void error(ObjectScanner scanner, ScanObj item,
				String description) {
			if (Logger.isLoggable(TAG, Log.ERROR)) 
				Logger.error(TAG, "[" + scanner.getScannerName() + "] " +
						((item != null)? item.getDisplayName(): "Unknown Object") +
						" : error " + description);
			
			// After STOPPED, late callbacks are ignored; mStatistics may already belong to a newer
			// run.
			if (mScanState == ScanState.STOPPED) {
				return;
			}
			
			// check belonginess
			if (item != null) {
				// A missing or different sequence number means the item was not enumerated by this
				// run, so counting it would corrupt this run's counters.
				Integer n = (Integer)item.getToken(SCAN_TOKEN_SeqNum);
				if (n == null || n.intValue() != mSeqNum.intValue()) {
					if (Logger.isLoggable(TAG, Log.INFO))
						Logger.info(TAG, "Scanner (" + scanner.getScannerName() +
								") finished for object (" + item.getDisplayName() + ") that I do not own.");
					
					return;
				}
			}
			
			// notify error
			mStatistics.scanFailed(item, description);
		}
		/**
		 * Synchronized on the callback object, so completions from different scanners are
		 * processed one at a time.
		 */
		@Override
		public synchronized void finished(ObjectScanner scanner,
				ScanObj item, InfectedObj result, boolean scanError) {
			if (item == null) {
				throw new IllegalArgumentException();
			}
			
			if (mScanState == ScanState.STOPPED) {
				return;
			}
			
			// check belonginess
			Integer n = (Integer)item.getToken(SCAN_TOKEN_SeqNum);
			if (n == null || n.intValue() != mSeqNum.intValue()) {
				if (Logger.isLoggable(TAG, Log.INFO))
					Logger.info(TAG, "Scanner (" + scanner.getScannerName() +
							") finished for object (" + item.getDisplayName() + ") that I do not own.");
				
				return;
			}
			
			synchronized (mInfectedObjs) {
				synchronized (mScanStateSyncObj) {
					// Wakes waitForCriticalScans so it re-checks the counters now instead of after
					// its one-second timeout.
					if (mScanState == ScanState.PARKING) {
						mScanStateSyncObj.notifyAll();
					}
				}
				
				mStatistics.scanFinished(result);
				
				// The counter lowered mirrors the one raised when the scan was dispatched; a
				// single-mode drop below the lower bound wakes a scan thread blocked in
				// waitPendingScans.
				if (scanner.isCritical()) {
                    if (scanner.isBatchMode()) {
                        mPendingBatchScanCount.decrementAndGet();
                    } else {
                        if (mPendingSingleScanCount.decrementAndGet() < mPendingScanLowerBound) {
                            notifyPendingScans();
                        }
                    }
                } else {
                    mPendingReferenceScanCount.decrementAndGet();
                }

				boolean isItemFinished;
                // Only critical scanners count down the item's own pending count; an item is
                // complete when it reaches zero, and an item without the token is treated as
                // complete.
                synchronized (item) {
                    AtomicInteger count = (AtomicInteger)item.getToken(SCAN_TOKEN_PendingScans);
                    if (count != null) {
                        if (scanner.isCritical()) {
                            count.decrementAndGet();
                        }
                        isItemFinished = count.get() == 0;
                    } else {
                        isItemFinished = true;
                    }
                }
                
                // Items are credited to statistics only when a non-batch critical scanner closes
                // the last open critical scan for them.
                if (isItemFinished && scanner.isCritical() && !scanner.isBatchMode()) {
                    mStatistics.itemFinished(item);
                }
				
				// Results are merged and observers told only when the scanError argument is true;
				// otherwise only counters and progress change.
				if (scanError) {
					if (result == null || result.getThreats() == null) {
						// With no threats in the result, the item's sanity weight is set to this
						// scanner's weight.
						item.setSanityWeight(scanner.getWeight());
					}
					
					ScanPolicy policy = getScanPolicy(item.getContentType());
					// The item's earlier result is removed and combined with the new one by its
					// type's policy; a non-null outcome is stored and reported as a threat, and
					// null is reported as clean with the scanner's weight. The map lock is held
					// throughout, so report() never sees a half-merged state.
					InfectedObj realResult = policy.resolveInfection(mInfectedObjs.remove(item), result);
					if (realResult != null) {
						mInfectedObjs.put(item, realResult);
						if (Logger.isLoggable(TAG, Log.WARN))
							Logger.warn(TAG, "[" + scanner.getScannerName() + "] " + item.getDisplayName() + " : threat detected");

						notifyThreat(realResult);
					} else {
						if (result != null && Logger.isLoggable(TAG, Log.WARN))
							Logger.warn(TAG, "[" + scanner.getScannerName() + "] " + item.getDisplayName() + " : threat detected, but ignored by scan policy");
						
						notifyClean(item, scanner.getWeight());
					}
				}
			}
		}
		/**
		 * Passed straight to observers, without the state or ownership checks the other callbacks
		 * apply.
		 */
		@Override
		public void report(ObjectScanner scanner, ScanObj item) {
		    notifyReport(scanner, item);
		}
		@Override
		public void scanning(ObjectScanner scanner, ScanObj item,
				String subItem, long subItemCount) {
			// Progress updates follow the same stopped and ownership checks as completions before
			// they touch the statistics.
			if (mScanState == ScanState.STOPPED) {
				return;
			}
			
			// check belonginess
			Integer n = (Integer)item.getToken(SCAN_TOKEN_SeqNum);
			if (n == null || n.intValue() != mSeqNum.intValue()) {
				if (Logger.isLoggable(TAG, Log.INFO))
					Logger.info(TAG, "Scanner (" + scanner.getScannerName() +
							") finished for object (" + item.getDisplayName() + ") that I do not own.");
				
				return;
			}
			
			mStatistics.scanning(item, subItem, subItemCount);
		}
	}
	
	/**
	 * Controller thread for one run; its constructor runs on the caller's thread inside scan(),
	 * selecting enumerators and building mStatistics before the thread starts.
	 */
	private class ScanThread extends Thread {
		private static final String TAG = "DeviceScan:ScanThread";
		
		private final List<ContentEnumerator> mEnumeratorsToRun = new LinkedList<ContentEnumerator>();
		
		
		public ScanThread(List<String> contentTypes) {
			super("DeviceScan Ctrl");

			// Enumerators run grouped by requested type in the order given, and within a type in
			// registration order.
			for (String s : contentTypes) {
				// Enumerators without specific content type to enumerate will be used to enumerate every content type
				// We use PassiveContentEnumerator to solve this scenario
				if (s != null) {
					for (ContentEnumerator e : mEnumerators) {
						String n = e.getSupportedContentType();
						if (n == null) {
							// An enumerator with no type is split by PassiveContentEnumerator
							// across the requested types, so it takes part under each of them.
							mEnumeratorsToRun.addAll(PassiveContentEnumerator.splitEnumerator(e, contentTypes));
							
							if (Logger.isLoggable(TAG, Log.WARN)) {
								Logger.warn(TAG, "Enumerator [" + e.getEnumeratorName() + "] does not specify " + 
										"a type. Performance penalty applied!");
							}
						} else {
							if (n.equals(s)) 
								mEnumeratorsToRun.add(e);
						}
					}
				}
			}
			
			// Statistics cover only the selected enumerators, so overall progress is weighted
			// across them alone.
			mStatistics = new Statistics(mEnumeratorsToRun);
			
		}
		
		/**
		 * Blocks while paused; the state is re-checked under the monitor, so a resume that lands
		 * between the loop test and the wait is not lost. resumeScan and abortScan both notify.
		 * Interrupts are swallowed, and the return is true only when aborting.
		 */
		private boolean checkPauseOrAbort() {
			while (mScanState == ScanState.PAUSED) {
				synchronized (mScanStateSyncObj) {
					try {
						if (mScanState == ScanState.PAUSED)
							mScanStateSyncObj.wait();
					} catch (InterruptedException e) {}
				}
			} 
			
			return (mScanState == ScanState.ABORTING);
		}
		
		/**
		 * Scans one enumerator's items in up to two passes: first through batch-mode scanners,
		 * then through the rest. An empty enumerator or a type with no scanners is marked complete
		 * and skipped.
		 */
		private void scanContents(ContentEnumerator enumerator) {
			String contentType = enumerator.getSupportedContentType();
			
			enumerator.reset();
			
			if (!enumerator.hasNext()) {
				mStatistics.enumeratorEmpty(enumerator);
				
				return;
			}
			
			List<ObjectScanner> scanners = getScanners(contentType);
			if (scanners.size() == 0) {
				if (Logger.isLoggable(TAG, Log.WARN)) {
					Logger.warn(TAG, "No scanner registered for " + contentType);
				}
				
				mStatistics.enumeratorEmpty(enumerator);
				
				return;
			}
			
			for (ObjectScanner s : scanners) {
				// Each scanner is opened before any item is dispatched; the early returns above
				// happen before this, so nothing opened is left unclosed on those paths.
				s.open();
			}
			
			// Ascending priority, so scanners with lower priority values come first in the list
			// handed to the policy.
			Collections.sort(scanners, new Comparator<ObjectScanner>() {
		        @Override
		        public int compare(ObjectScanner s0, ObjectScanner s1) {
		            return s0.getPriority() - s1.getPriority();
		        }
		    });
			
			List<ObjectScanner> batchScanners = new LinkedList<ObjectScanner>();
			
			// Batch-mode scanners move to their own list; mReferenceWaitDuration keeps the largest
			// timeout of any non-critical scanner across all enumerators of this run.
			for( Iterator<ObjectScanner> i = scanners.iterator(); i.hasNext(); )
            {
			    ObjectScanner s = i.next();
                int timeout = s.getTimeOutVal();
                
                if (s.isBatchMode()) {
                    i.remove();
                    batchScanners.add(s);
                }
                if (!s.isCritical() && timeout > mReferenceWaitDuration)
                    mReferenceWaitDuration = timeout;
            }
			
			// execute batch mode scanners
			ContentEnumerator returnValue = enumerator; 
			if (!batchScanners.isEmpty()) {
			    // Caching lets the same items be walked twice: once for the batch scanners, then
			    // again after reset() for the others.
			    returnValue = new CachedContentEnumerator(enumerator); 

			    while (returnValue.hasNext() && !checkPauseOrAbort()) {
			        ScanObj item = returnValue.next();

			        AtomicInteger count;
			        
			        synchronized (item) {                    
			            // Tokens are set under the item's lock because scanner callbacks read the
			            // PendingScans token under the same lock.
			            item.attachToken(SCAN_TOKEN_SeqNum, mSeqNum);
			            item.attachToken(SCAN_TOKEN_PendingScans, new AtomicInteger(0));
			            item.attachToken(SCAN_TOKEN_ByEnumerator, enumerator);
			            count = (AtomicInteger)item.getToken(SCAN_TOKEN_PendingScans);
			        }

			        ScanPolicy policy = getScanPolicy(contentType);
			        // The policy decides which scanners actually run on the item and returns how
			        // many critical and reference scans it dispatched.
			        ScanPolicy.ScanCount scanCount = policy.scan(batchScanners, item);

			        count.addAndGet(scanCount.critical);
			        mPendingBatchScanCount.addAndGet(scanCount.critical);
			        mPendingReferenceScanCount.addAndGet(scanCount.reference);
			        mStatistics.scan(item, scanCount.critical + scanCount.reference);
			    }
			    // Flushing after the batch pass makes the batch scanners process whatever they
			    // have queued.
			    for (ObjectScanner s : batchScanners) {
			        s.flush();
			    }
		         
		         // Rewinds the cache for the single-mode pass; without batch scanners, returnValue
		         // is the original enumerator, reset at the start.
		         returnValue.reset();
			}
		 
			while (returnValue.hasNext() && !checkPauseOrAbort()) {
				ScanObj item = returnValue.next();
				
				AtomicInteger count;
				
				synchronized (item) {                    
                    item.attachToken(SCAN_TOKEN_SeqNum, mSeqNum);
				    item.attachToken(SCAN_TOKEN_PendingScans, new AtomicInteger(0));
				    item.attachToken(SCAN_TOKEN_ByEnumerator, enumerator);
				    count = (AtomicInteger)item.getToken(SCAN_TOKEN_PendingScans);
				}
				
				ScanPolicy policy = getScanPolicy(contentType);
				ScanPolicy.ScanCount scanCount = policy.scan(scanners, item);
				
				count.addAndGet(scanCount.critical);
				mPendingReferenceScanCount.addAndGet(scanCount.reference);

				mStatistics.scan(item, scanCount.critical + scanCount.reference);
				
                // Back-pressure: when this addition takes the outstanding single scans past the
                // upper bound (e.g. 65 with the default 64), queued work is flushed and the thread
                // waits until callbacks bring the count below the lower bound.
                if (mPendingSingleScanCount.addAndGet(scanCount.critical) > mPendingScanUpperBound) {
                    for (ObjectScanner s : scanners) {
                        s.flush();
                    }
                    waitPendingScans();
                }
			}

			// Remaining scanners are flushed so queued work is submitted, then closed.
			for (ObjectScanner s : scanners) {
				s.flush();
				s.close();
			}
		}

		/**
		 * Enters PARKING unless aborting, and presets ABORTED; the state becomes FINISHED only if
		 * both critical counters reach zero while parked. Reference scans are not considered here.
		 * The loop wakes on each finished callback or every second, and an abort ends it with
		 * ABORTED.
		 */
		private void waitForCriticalScans() {
			synchronized (mScanStateSyncObj) {
				if (mScanState != ScanState.ABORTING)
					mScanState = ScanState.PARKING;
			}
			
			mDoneState = DoneState.ABORTED;
			
			while (true) {
				synchronized (mScanStateSyncObj) {
					if (mScanState != ScanState.PARKING) 
						break;
					
					try {
						mScanStateSyncObj.wait(1000);
						if (mPendingSingleScanCount.get() == 0 &&
						        mPendingBatchScanCount.get() == 0)
						{
							mDoneState = DoneState.FINISHED;
							
							Logger.info(TAG, "Scan finished successfully");
							
							break;
						}
					} catch (InterruptedException e) { }
				}
			}
		}
		
		/**
		 * Waits for reference scans while still parked, in 200 ms steps up to
		 * mReferenceWaitDuration seconds; scans still open after that are aborted on every
		 * registered scanner.
		 */
		private void waitForReferenceScans() {
			mStatistics.scan("", null);
			
			if (mPendingReferenceScanCount.get() > 0) {
				// Seconds to milliseconds: a 5 s scanner timeout allows up to 25 waits of 200 ms;
				// after an abort the duration is 0 and the loop never runs.
				int timeout = mReferenceWaitDuration * 1000;
				int elapsed = 0;
				
				// wait for reference scanners to finish until timeout
				while (elapsed < timeout && mPendingReferenceScanCount.get() > 0) {
					if (mScanState == ScanState.PARKING) {
						synchronized (this) {
							try {
								// Nothing notifies this thread object's monitor, so the timed wait
								// serves as a 200 ms sleep.
								wait(200);
								elapsed += 200;

								// The number of ".." pairs shown cycles with time: at 600 ms d is
								// 6 (12 dots), and at 2000 ms it wraps to 0.
								int d = (elapsed / 100) % 20;
								String dot = "";
								for (int i = 0; i < d; i++)
									dot += "..";

								mStatistics.scan(dot, null);
							} catch (InterruptedException e) { }
						}	
					} else if (mScanState == ScanState.ABORTING) {
						mDoneState = DoneState.ABORTED;
						break;
					} else { 
						break;
					}
				}

				// abort scanners whose reference scans are still pending
				if (mPendingReferenceScanCount.get() > 0) {
					for (ObjectScanner s : mScanners) {
						s.abort();
					}
				}

				if (mPendingReferenceScanCount.get() <= 0) {
					Logger.info(TAG, "Reference scans finished");
				} else {
					if (Logger.isLoggable(TAG, Log.WARN))
						Logger.warn(TAG, "Reference scans did not finish, " + 
								mPendingReferenceScanCount.get() + " undone");
				}
			} else {
				Logger.info(TAG, "No need to wait for reference scans");
			}
		}
		
		
		/**
		 * Only logs when the thread object is collected.
		 */
		@Override
		public void finalize() {
			Logger.warn(TAG, "garbage collected");
		}
		
		/**
		 * Fixed order: take the wake lock, notify start, scan each enumerator, wait for critical
		 * then reference scans, mark STOPPED, close statistics, notify finish with a copy of the
		 * infections, release the wake lock.
		 */
		@Override
		public void run() {
			Logger.info(TAG, "Thread started");
			
			acquireWakeLock();
			
			notifyStarted();	// Notify observer that scan is starting

			// scan every enumerator
			for (ContentEnumerator e : mEnumeratorsToRun) {
				e.open();
				scanContents(e);
				e.close();
				
				// Checked between enumerators too, so a pause blocks here and an abort skips the
				// remaining enumerators while still running the waits below.
				if (checkPauseOrAbort()) {
					break;
				}
			}
			
			// Step 1. WAIT FOR CRITICAL SCANS
			// Scanners run in batch mode are treated as normal critical scanners in this step.
			waitForCriticalScans();
			
			// Step 2. WAIT FOR REFERENCES
			waitForReferenceScans();
			
			// Step 3. FINALIZE THINGS
			mScanState = ScanState.STOPPED;
			
			mStatistics.end();
			
			long elapsedSec = mStatistics.elapsedTime() / 1000;
			if (Logger.isLoggable(TAG, Log.INFO)) {
				Logger.info(TAG, "Device Scan finished in " + (elapsedSec / 60) + "m" + (elapsedSec % 60) + "s");
				Logger.info(TAG, "Time used in clean notifications : " + String.format("%.2f", mTimeSpentInCleanNotification / 1e3f));
				Logger.info(TAG, "Time used in threat notifications: " + String.format("%.2f", mTimeSpentInThreatNotification / 1e3f));
			}
			
			synchronized (mInfectedObjs) {
				// The list is copied under the map lock; observers receive that copy.
				notifyFinished(mDoneState, new LinkedList<InfectedObj>(mInfectedObjs.values()));
			}
			
			releaseWakeLock();
			
			Logger.info(TAG, "Thread terminated");
		}
	}
	
	/**
	 * A partial wake lock keeps the CPU running with the screen off for the run; it is created
	 * only when a context exists and none is held, and its tag carries the run's sequence number.
	 * Any failure leaves the field null, and the scan runs without it.
	 */
	private void acquireWakeLock()
	{
		try {
			if ( mContext != null && mWakeLock == null) {
			   PowerManager pManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			   mWakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + mSeqNum);
			   if (mWakeLock != null) {
				   mWakeLock.acquire();
				   Logger.info(TAG, "wakelock acquired");
			   }
			}
		} catch (Exception e) {
			mWakeLock = null;
		}
	}
	
	/**
	 * Releases only a lock that is still held; the field is cleared in every case, so the next run
	 * creates a new lock.
	 */
	private void releaseWakeLock()
	{
		try {
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
				Logger.info(TAG, "wakelock released");
			} else {
				Logger.info(TAG, "wakelock failed to release");
			}
		} catch (Exception e) {
		}
		mWakeLock = null;
	}
	
	private ScanPolicy getScanPolicy(String contentType) {
		ScanPolicy policy = mScanPolicies.get(contentType);
		return (policy != null)? policy: mDefaultScanPolicy;
	}
	 
	/**
	 * Returns a new list, so the sorting and removal done in scanContents leave mScanners
	 * unchanged; scanners with a null type list never match.
	 */
	private List<ObjectScanner> getScanners(String contentType) {
		List<ObjectScanner> result = new LinkedList<ObjectScanner>();
		for (ObjectScanner s : mScanners) {
			List<String> contentTypes = s.getSupportedContentTypes();
			if (contentTypes != null && contentTypes.contains(contentType)) {
				result.add(s);
			}
		}
		return result;
	}
	
	/**
	 * scores is the scanner weight passed from the finished callback; time spent in observers is
	 * added to the clean total.
	 */
	private void notifyClean(ScanObj item, int scores) {
		long ts = System.currentTimeMillis();
		
		for (ScanObserver o : mObservers.getObservers()) {
			o.clean(item, scores);
		}
		
		mTimeSpentInCleanNotification += System.currentTimeMillis() - ts;
	}
	
	private void notifyFinished(DoneState state, List<InfectedObj> results) {		
		for (ScanObserver o : mObservers.getObservers()) {
			o.finished(state, results);
		}
	}
	
	private void notifyReport(ObjectScanner scanner, ScanObj item) {
	    for( ScanObserver o: mObservers.getObservers())
	    {
	        o.report(scanner, item);
	    }
	}
	
	private void notifyStarted() {
		for (ScanObserver o: mObservers.getObservers()) {
			o.started();
		}
	}
	
	private void notifyThreat(InfectedObj result) {
		long ts = System.currentTimeMillis();
		
		for (ScanObserver o : mObservers.getObservers()) {
			o.detected(result);
		}
		
		mTimeSpentInThreatNotification += System.currentTimeMillis() - ts;
	}
	
	/**
	 * notifyAll requires holding the counter's monitor, which is also the one waitPendingScans
	 * waits on.
	 */
	private void notifyPendingScans() {
		synchronized (mPendingSingleScanCount) {
			mPendingSingleScanCount.notifyAll();
		}
	}
	
	/**
	 * Loops while over the upper bound and still SCANNING, so a pause or abort also lets the scan
	 * thread return; the count is re-checked under the monitor, so a wake-up sent before the wait
	 * starts is not missed.
	 */
	private void waitPendingScans() {
		while (mPendingSingleScanCount.get() > mPendingScanUpperBound && 
				mScanState == ScanState.SCANNING) {
			long ts = System.currentTimeMillis();
			
			synchronized (mPendingSingleScanCount) {
				try {
					if (mPendingSingleScanCount.get() > mPendingScanUpperBound) {
						mPendingSingleScanCount.wait();
					}
				} catch (InterruptedException e) {
				}
			}
			
			long elapsed = System.currentTimeMillis() - ts;
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "Waited " + elapsed + " ms for pending scans");
			}
		}
	}
	///////////////////////////////////////////////////////////////////////////
	// PUBLIC INTERFACES 
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Construct a device scanner
	 */
	public DeviceScan(Context context) {
	  // Holds the application context, whose lifetime is that of the process, rather than the
	  // caller's context; a null argument throws a NullPointerException here.
	  mContext = context.getApplicationContext();
	}
	
	/**
	 * Abort this DeviceScan.
	 */
	public synchronized void abortScan() {
		// Acts only on an active run: tells every registered scanner to abort, zeroes the
		// reference wait, enters ABORTING, and wakes both monitors so no wait loop stays blocked.
		synchronized(mScanStateSyncObj) {
			if (mScanState == ScanState.SCANNING ||

					mScanState == ScanState.PAUSED ||
					mScanState == ScanState.PARKING) {
				Logger.warn(TAG, "abort device scan");
				
				for (ObjectScanner s : mScanners) {
					s.abort();
				}
				
				mReferenceWaitDuration = 0;
				mScanState = ScanState.ABORTING;
				notifyPendingScans();	// In case scan thread is waiting for the opening of a window for new scans
				mScanStateSyncObj.notifyAll();
			}
		}
	}
	
	public void addObserver(ScanObserver observer) {
		mObservers.register(observer);
	}
	
	/**
	 * Returns true if DeviceScan has been configured to provide Scan capabilities to the object.
	 * @param object
	 * @return
	 */
	public boolean canScan(ScanObj object) {
		// A null object is reported as not scannable.
		if (object == null) {
			return false;
		} else {
			return this.canScan(object.getContentType());
		}		
	}
	
	/**
	 * Query whether DeviceScan has been configured to provide Scan capabilities to the content type.
	 * @param contentType
	 * @return
	 */
	synchronized public boolean canScan(String contentType) {
		// Needs both an enumerator whose type equals contentType exactly (untyped enumerators do
		// not count) and a scanner that lists that type.
		boolean findEnum = false;
		for (ContentEnumerator e : mEnumerators) {
			if (contentType != null && contentType.equals(e.getSupportedContentType())) {
				findEnum = true;
				break;
			}
		}
		
		if (!findEnum) {
			return false;
		}
		
		for (ObjectScanner s : mScanners) {
			List<String> lst = s.getSupportedContentTypes();
			if (lst != null && lst.contains(contentType)) {
				return true;
			}
		}
		
		return false;		
	}
	
	/**
	 * @see Object#finalize()
	 */
	@Override
	public void finalize() {
		Logger.warn(TAG, "garbage collected");
	}
	
	/**
	 * Get the progress report of current DeviceScan
	 * @return ProgressReport
	 * @see ProgressReport
	 */
	public ProgressReport getProgressReport() {
		// Null before the first scan; report() itself may also return null.
		return (mStatistics == null)? null: mStatistics.report();
	}
	
	/**
	 * Returns true if a device scan is running
	 * @return
	 */
	public boolean isScanning() {
		// PAUSED, PARKING and ABORTING all count as scanning; only STOPPED is idle.
		return (mScanState != ScanState.STOPPED);
	}
	
	/**
	 * Pause a device scan. During a device scan, activities of content enumerators and object scanners will be paused.
	 */
	public synchronized void pauseScan() {
		synchronized (mScanStateSyncObj) {
			// Only a scan in SCANNING state can pause; the controller thread stops at its next
			// checkPauseOrAbort, between items, while work already handed to scanners continues.
			if (mScanState == ScanState.SCANNING) {
				Logger.info(TAG, "pause device scan");
				mScanState = ScanState.PAUSED;
			}
		}
	}
	
	
	/**
	 * Register a ContentEnumerator instance to scan. A ContentEnumerator is used to enumerate ScanObj that needs
	 * scanner to scan.  
	 * @param enumerator
	 * @see ContentEnumerator
	 */
	synchronized public void registerContentEnumerator(ContentEnumerator enumerator) {
		if (enumerator == null) {
			return;
		}
	
		// Like every configuration change here, this is refused with a warning unless the scan
		// state is STOPPED.
		if (mScanState != ScanState.STOPPED) {
			Logger.warn(TAG, "Cannot add content enumerator while scanning");
		} else {
			mEnumerators.add(enumerator);
		}
	}
	
	/**
	 * Register a ScanPolicy instance to control the behavior of scanning
	 * @param policy
	 * @see ScanPolicy
	 */
	synchronized public void registerScanPolicy(ScanPolicy policy) {
		if (policy == null) {
			return;
		}
	
		if (mScanState != ScanState.STOPPED) {
			Logger.warn(TAG, "Cannot add scan policy while scanning");
		} else {
			// A policy for a type that is already registered replaces the earlier one.
			mScanPolicies.put(policy.getSupportedContentType(), policy);
		}
	}

	/**
	 * Register a ObjectScanner instance to the device scan. During scan, ObjectScanner(s) will be called to do
	 * the scanning work. An ObjectScanner specifies which content types it supports.  
	 * @param scanner
	 * @see ObjectScanner
	 */
	synchronized public void registerScanner(ObjectScanner scanner) {
		if (scanner == null) {
			return;
		}
	
		if (mScanState != ScanState.STOPPED) {
			Logger.warn(TAG, "Cannot add scanner while scanning");
		} else {
			mScanners.add(scanner);
			// Wiring the shared callback here is what routes this scanner's results into this
			// scan.
			scanner.setScanCB(mScanCB);
		}
	}
	
	/**
	 * Remove all ContentEnumerator(s), ObjectScanner(s) and ScanPolicy(s)
	 * @see ContentEnumerator
	 * @see ObjectScanner
	 * @see ScanPolicy 
	 */
	synchronized public void removeAllComponents() {
		removeAllContentEnumerators();
		removeAllScanners();
		removeAllScanPolicies();
	}
	/**
	 * Remove all ContentEnumerator(s) from device scan
	 * @see ContentEnumerator
	 */
	synchronized public void removeAllContentEnumerators() {
		if (mScanState != ScanState.STOPPED) {
			Logger.warn(TAG, "Cannot remove content enumerator while scanning");
		} else {
			mEnumerators.clear();
		}
	}
	/**
	 * Remove all ScanPolicy(s) from device scan
	 * @see ScanPolicy
	 */
	synchronized public void removeAllScanPolicies() {
		if (mScanState != ScanState.STOPPED) {
			Logger.warn(TAG, "Cannot remove scan policy while scanning");
		} else {
			mScanPolicies.clear();
		}
	}
	/**
	 * Remove all ObjectScanner(s) from device scan
	 * @see ObjectScanner
	 */
	synchronized public void removeAllScanners() {
		if (mScanState != ScanState.STOPPED) {
			Logger.warn(TAG, "Cannot remove scanner while scanning");
		} else {
			// Each scanner's callback is detached as it is removed, so results it reports later no
			// longer reach this instance.
			for (Iterator<ObjectScanner> i = mScanners.iterator(); i.hasNext(); ) {
				ObjectScanner e = i.next();
				e.setScanCB(null);
				i.remove();
			}
		}
	}
	
	/**
	 * Remove ContentEnumerator(s) that supports specific content type.
	 * @param contentType
	 * @return Returns the number of ContentEnumerator(s) removed
	 */
	synchronized public int removeContentEnumerator(String contentType) {
		int n = 0;
		if (mScanState != ScanState.STOPPED) {
			Logger.warn(TAG, "Cannot remove content enumerator while scanning");
		} else {
			for (Iterator<ContentEnumerator> i = mEnumerators.iterator(); i.hasNext(); ) {
				ContentEnumerator e = i.next();
				// A null contentType removes nothing and returns 0.
				if (contentType != null && contentType.equals(e.getSupportedContentType())) {
					i.remove();
					n++;
				}
			}
		}
		return n;
	}
	/**
	 * Remove specific ContentEnumerator from device scan.
	 * @param enumerator
	 * @return Returns true if successfully removed
	 */
	synchronized public boolean removeContentEnumerator(ContentEnumerator enumerator) {
		if (mScanState != ScanState.STOPPED) {
			Logger.warn(TAG, "Cannot remove content enumerator while scanning");
		} else {
			return mEnumerators.remove(enumerator);
		}
		return false;
	}
	
	public void removeObserver(ScanObserver observer) {
		mObservers.unregister(observer);
	}
	
	/**
	 * Remove ScanPolicy that specify a specific content type from device scan.
	 * @param contentType
	 * @return Returns the removed ScanPolicy instance
	 * @see ScanPolicy
	 */
	synchronized public ScanPolicy removeScanPolicy(String contentType) {
		if (mScanState != ScanState.STOPPED) {
			Logger.warn(TAG, "Cannot remove scan policy while scanning");
		} else {
			return mScanPolicies.remove(contentType);
		}
		return null;
	}
	/**
	 * Remove ObjectScanner(s) of specific class from device scan.
	 * @param scannerCls
	 */
	synchronized public void removeScanner(Class<?> scannerCls) {
		if (mScanState != ScanState.STOPPED) {
			Logger.warn(TAG, "Cannot remove scanner while scanning");
		} else {
			for (Iterator<ObjectScanner> i = mScanners.iterator(); i.hasNext(); ) {
				ObjectScanner s = i.next();
				// Exact class match: instances of subclasses are kept.
				if (s.getClass() == scannerCls) {
					i.remove();
					s.setScanCB(null);
				}
			}
		}
	}
	
	/**
	 * Remove ObjectScanner from device scan.
	 * @param scanner
	 * @return Returns true if successfully removed
	 * @see ObjectScanner
	 */
	synchronized public boolean removeScanner(ObjectScanner scanner) {
		if (mScanState != ScanState.STOPPED) {
			Logger.warn(TAG, "Cannot remove scanner while scanning");
		} else {
			if (mScanners.remove(scanner)) {
				scanner.setScanCB(null);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Resume device scan.
	 */
	synchronized public void resumeScan() {
		synchronized (mScanStateSyncObj) {
			if (mScanState == ScanState.PAUSED) {
				Logger.info(TAG, "resume device scan");
				// Wakes the controller thread blocked in checkPauseOrAbort.
				mScanState = ScanState.SCANNING;
				mScanStateSyncObj.notifyAll();
			}
		}
	}
	
	/**
	 * Run device scan on specific content types.
	 * @param contentTypes
	 * @return Returns true if scan is initiated. Returns false otherwise. 
	 */
	synchronized public boolean scan(List<String> contentTypes) {
		// Starts only from STOPPED and returns false otherwise. A fresh sequence number makes
		// callbacks from any earlier run fail the ownership check, and counters are reset before
		// the thread is built. The state is SCANNING before start(), so the new thread never
		// observes STOPPED.
		synchronized (mScanStateSyncObj) {
			if (mScanState == ScanState.STOPPED) {
				mSeqNum = sSeqNum.incrementAndGet();

				if (Logger.isLoggable(TAG, Log.INFO)) {
					Logger.info(TAG, "Scanning with " + mEnumerators.size() + " enumerators, " + 
							mScanners.size() + " scanners, " + 
							mScanPolicies.size() + " scan policies");
				}
				
				// Results of the previous run are discarded here, so they remain available until
				// the next scan begins.
				mInfectedObjs.clear();
				mPendingSingleScanCount.set(0);
				mPendingBatchScanCount.set(0);
				mPendingReferenceScanCount.set(0);
				mReferenceWaitDuration = 0;
				mDoneState = DoneState.UNDONE;

				mTimeSpentInCleanNotification = 0;
				mTimeSpentInThreatNotification = 0;

				ScanThread thread = new ScanThread(contentTypes);
				mScanState = ScanState.SCANNING;
				thread.start();
				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Run device scan on all content types in current configuration.
	 * @return Returns true if scan is initiated. Returns false otherwise.
	 */
	synchronized public boolean scanAll() {
		// Collects each distinct non-null type in registration order; untyped enumerators add no
		// type of their own here.
		List<String> contentTypes = new LinkedList<String>();
		
		synchronized (mEnumerators) {
			for (ContentEnumerator e : mEnumerators) {
				String n = e.getSupportedContentType();
				if (n != null && !contentTypes.contains(n)) {
					contentTypes.add(n);
				}
			}
		}
		
		return scan(contentTypes);
	}
	
	/**
	 * Set the default ScanPolicy. This ScanPolicy will be used by all content types that does not specify a
	 * ScanPolicy alone.
	 * @param policy
	 * @see ScanPolicy
	 */
	synchronized public void setDefaultScanPolicy(ScanPolicy policy) {
		if (policy == null) {
			return;
		}
	
		if (mScanState != ScanState.STOPPED) {
			Logger.warn(TAG, "Cannot set default scan policy while scanning");
		} else {
			mDefaultScanPolicy = policy;
		}
	}
	
	/**
	 * Plain writes with no locking or checks; a running scan picks up the new values on its next
	 * comparison.
	 */
	public void setPendingScanBounds(int lower, int upper) {
		mPendingScanLowerBound = lower;
		mPendingScanUpperBound = upper;
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////
	//
	//
	//  DeviceScan.ScanObserver
	//
	//
	/////////////////////////////////////////////////////////////////////////////////
	public static interface ScanObserver {
		/**
		 * clean and detected are called from scanner callback threads, started and finished from
		 * the scan thread, and report from ScanCB.report; clean's scores is the weight of the
		 * scanner that completed.
		 */
		void clean(ScanObj item, int scores);
		void detected(InfectedObj result);
		void finished(DoneState state, List<InfectedObj> results);
		void report(ObjectScanner scanner, ScanObj item);
		void started();
	}
}
