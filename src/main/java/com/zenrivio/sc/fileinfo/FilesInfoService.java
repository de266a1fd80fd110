/*
 * Base for named services that run their work on one background thread created on demand and
 * report changes to Observers. start() takes effect once: it registers with the manager and calls
 * onStart; later calls go to onNewStart. stop() takes effect once: it unregisters, calls onStop
 * and sets mStopped, after which the worker drops queued work. Subclasses supply the three hooks.
 */
package com.zenrivio.sc.fileinfo;

import android.content.Context;
import android.util.Log;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.sc.SCManager;

import java.util.Observable;
import java.util.concurrent.ConcurrentLinkedDeque;

public class FilesInfoService extends Observable {

	private boolean mStarted = false;
	private boolean mStopped = false;
	
	/** locks **/
	private Object mLock = new Object();
	
	private final String mName;
	
	protected final Context mContext;
	
	protected int mPriority = 1;
	
	private static final String TAG = "FilesInfoService";
	
	/**
	 * push adds at the head and poll takes from the head, so tasks waiting while the worker is
	 * busy run newest first.
	 */
	private ConcurrentLinkedDeque<Runnable> mQueue = new ConcurrentLinkedDeque<Runnable>();
	
	
	/*////////////////////////////////////////////////////////////////////////////
	 * worker thread relative
	 *////////////////////////////////////////////////////////////////////////////
	private Object mWorkerLock = new Object();

	/**
	 * Non-null while a worker loop is alive; set back to null under mWorkerLock when the queue is
	 * empty.
	 */
	private Thread mWorker = null;

	public FilesInfoService(final Context context, String name) {
		mName = name;
		mContext = context;
	}

	/**
	 * The task is pushed before the lock is taken. The worker both polls and clears mWorker under
	 * that lock, so a task pushed as the worker exits is either polled by it or finds mWorker null
	 * and starts a new thread.
	 */
	public void executeOnWorkerThread(Runnable runnable) {
		mQueue.push(runnable);
		synchronized (mWorkerLock) {
			if (mWorker == null) {
				mWorker = new Thread(new Runnable() {
					@Override
					public void run() {
						while (true) {
							Runnable run;
							synchronized (mWorkerLock) {
								run = mQueue.poll();
								// Once stopped, each worker clears the queue and exits, so later
								// tasks start a thread that drops them at once.
								if (run == null || mStopped) {
									mQueue.clear();
									mWorker = null;
									break;
								}
							}
							
							long timeStart = 0;
							boolean timeEnable = Logger.isLoggable(TAG, Log.DEBUG);
							if (timeEnable) {
								timeStart = System.currentTimeMillis();
							}
							
							
							run.run();
						
							if(timeEnable){
								long timeEnd = System.currentTimeMillis();
								long time = timeEnd - timeStart;
								long timeNow = System.currentTimeMillis();
								// timeCost spans from the end of the previous logged task, or from
								// construction, up to now, this task's run included.
								long timeCost = timeNow - timeRun;
								timeRun  = timeNow;
								Logger.d("FilesInfoService_Test_Time", "The time from last run is " + timeCost + 
										", and cost time of " + time);
							}
							
						}
					}

				});
				mWorker.setPriority(mPriority);
				mWorker.start();
			}
		}
	}

	/**
	 * Waits delay milliseconds on the main-thread handler, then queues the task as usual.
	 */
	public void executeOnWorkerThread(final Runnable runnable, long delay) {
		UiThreadUtils.getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				executeOnWorkerThread(runnable);
			}

		}, delay);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "finalized! this is " + this);
		}
	}
	
	public String getName() {
		return mName;
	}
	protected void onNewStart() {
		
	}
	
	protected void onStart() {
		
	}
	
	protected void onStop() {
		
	}

	/**
	 * Serialized on mLock. mStarted is never reset, so a start() after stop() calls onNewStart.
	 */
	public final void start() {
		synchronized (mLock) {
			if (!mStarted) {
				mStarted = true;
				SCManager sf = SCManager.getInstance(mContext);
				sf.getManualMCManager().getSizeServiceManager().addService(this);

				onStart();
			} else {
				onNewStart();
			}
		}
	}

	public final void stop() {
		synchronized (mLock) {
			if (!mStopped) {
				mStopped = true;
				SCManager sf = SCManager.getInstance(mContext);
				sf.getManualMCManager().getSizeServiceManager().removeService(this);

				onStop();
			}
		}
	}
	/**
	 * Used only by the debug timing in the worker loop.
	 */
	private long timeRun = System.currentTimeMillis();
}
