/*
 * Collects reports into a local history database and, once a day, posts them to remote endpoints.
 * onReport turns each incoming report into an InstrumentationInfo row on a background thread. A
 * daily schedule runs CDWDispatchReminder, which calls onSchedule; that posts every stored history
 * row, then one combined report built from the registered providers, retrying through a
 * RetryableTask. Enabled state, TTL, URLs and dispatch timing come from the "report.cdw" storage.
 * Changes to that storage update the cached fields and reschedule the dispatch.
 */
package com.zenrivio.report.cdw;

import android.content.Context;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.util.SnapshotList;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.instrumentation.HistoryReportDB;
import com.zenrivio.instrumentation.InstrumentationInfo;
import com.zenrivio.network.CommonURLConnection;
import com.zenrivio.report.AdaptableReportChannel;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.schedule.ScheduleTrigger;
import com.zenrivio.utils.BackoffRetryStrategy;
import com.zenrivio.utils.LocalRandom;
import com.zenrivio.utils.NetworkingRetryStrategy;
import com.zenrivio.utils.RetryableTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.List;
import java.util.Map.Entry;

final class CDWReportManager extends AdaptableReportChannel implements Storage.Listener {
	private final static String TAG = "CDWReportManager";

	/**
	 * Volatile, so the double-checked locking in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile CDWReportManager sInstance;
	
	private static final String DISPATCH_TASK_URI = "mfe.report.cdw.dispatch";

	private final SnapshotList<InstrumentationReportProvider> mReportProviders = new SnapshotList<InstrumentationReportProvider>(1);
	
	private volatile boolean mEnabled = Constants.DEFAULT_ENABLED;
	
	private volatile int mHistoryReportTTL = Constants.DEFAULT_REPORT_TTL;
	
	private RetryableTask mDispatchTask = null;
	
	/**
	 * Field initializers run after the super constructor, so mContext is already set when the
	 * database is created.
	 */
	private final HistoryReportDB mHistoryDB = new HistoryReportDB(mContext);

	private CDWReportManager(Context context) {
		super(context, null);
	}

	/**
	 * Only the first caller's context is kept; contexts passed by later calls are ignored.
	 */
	public static final CDWReportManager getInstance(Context context) {
		if(null == sInstance) {
			synchronized(CDWReportManager.class) {
				if(null == sInstance) {
					sInstance = new CDWReportManager(context);
				}
			}
		}

		return sInstance;
	}
	
	private final String makeReport(InstrumentationInfo history) {
		HistoryReportMaker maker = new HistoryReportMaker(mContext);
		
		maker.start();
		maker.addReport(history);
		
		return maker.end();
	}
	
	/**
	 * Providers that return null are skipped, so with no providers or only null reports the maker
	 * is just started and ended.
	 */
	private final String makeReport(Collection<InstrumentationReportProvider> providers) throws IOException{
		InstrumentationReportMaker maker = new InstrumentationReportMaker(mContext);

		maker.start();
		for(InstrumentationReportProvider provider : providers) {
			Report report = provider.getInstrumentationReport();
			if(null != report) {
				maker.addReport(report);
			}
		}
		
		return maker.end();
	}

	/**
	 * The body is sent as UTF-8 and the raw status code is returned for the caller to judge. The
	 * connection is disconnected in the finally block, even when the write or the read fails.
	 */
	private final int postReport(String url, String report) throws IOException {
		if(Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.info(TAG, "postReport(), url = " + url + "\r\n\treport = " + report);
		}
		
		HttpURLConnection conn = CommonURLConnection.open(mContext, url);

		try {
			conn.setDoOutput(true);
			
			OutputStream out = conn.getOutputStream();
			out.write(report.getBytes("UTF-8"));
			out.close();
			
			int responseCode = conn.getResponseCode();
			
			if(Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.info(TAG, "postReport(), response = " + responseCode);
			}
			
			return responseCode;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Sends the heartbeat through the general report pipeline and only when it is available, so it
	 * does not go straight into this channel's history.
	 */
	private void reportEventHeartBeat() {

		ReportManager manager = new ReportManagerDelegate(mContext);

		if (manager != null && manager.isAvailable()) {
			Report report = ReportBuilder.build("event");
			report.putField("event", "heartbeat_app_on_device");
			report.putField("category", "HeartBeat");
			report.putField("action", "App Still On Device");
			manager.report(report);
			Logger.info("REPORT", "reportEventHeartBeat");
		}
	}

	@Override
	public void addItem(Object item) {
		// Providers are kept here for the daily combined report, and every other item goes to the
		// base channel.
		if(item instanceof InstrumentationReportProvider) {
			mReportProviders.add((InstrumentationReportProvider)item);
			return;
		}
		
		super.addItem(item);
	}
	
	final ScheduleTrigger getDispatchScheduleTrigger() {
		StorageManager manager = new StorageManager(mContext);
		Storage storage = manager.getStorage(Constants.STORAGE_NAME);
		
		// Timing values are stored in seconds and scaled to milliseconds. With the defaults, 3600
		// and 21600 become 3,600,000 and 21,600,000, and the run time is drawn at random between
		// them. If from is not below to, from is used as a fixed time.
		int period = storage.getInt(Constants.PROPERTY_DISPATCH_PERIOD, Constants.DEFAULT_DISPATCH_PERIOD);
		long timeFrom = storage.getInt(Constants.PROPERTY_DISPATCH_TIMING_FROM, Constants.DEFAULT_DISPATCH_TIMING_FROM);
		timeFrom *= 1000;
		
		long timeTo = storage.getInt(Constants.PROPERTY_DISPATCH_TIMING_TO, Constants.DEFAULT_DISPATCH_TIMING_TO);
		timeTo *= 1000;
		
		long timing;
		
		if(timeFrom >= timeTo) {
			timing = timeFrom;
		} else {
			LocalRandom rand = LocalRandom.current();
			timing = rand.nextLong(timeFrom, timeTo);
		}
		
		return new DailyTrigger(period, timing);
	}

	@Override
	public void initialize() {
		StorageManager manager = new StorageManager(mContext);
		Storage storage = manager.getStorage(Constants.STORAGE_NAME);
		// The listener is registered before the values are read, so a change made after this point
		// still reaches onStorageChanged.
		storage.registerOnStorageChangeListener(this);
		
		mEnabled = storage.getBoolean(Constants.PROPERTY_ENABLED, Constants.DEFAULT_ENABLED);
		mHistoryReportTTL = storage.getInt(Constants.PROPERTY_REPORT_TTL, Constants.DEFAULT_REPORT_TTL);
		
		super.initialize();
	}

	@Override
	public boolean isAvailable() {
		return mEnabled && super.isAvailable();
	}

	@Override
	protected void onAvailabilitychanged() {
		// A non-forced call keeps an existing schedule, creates one if none exists, or removes it
		// when the channel is now unavailable.
		setDispatchSchedule(false);
	}

	@Override
	protected void onReport(final Report report) {
		AsyncExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if(Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.info(TAG, "onReport(" + report + ")");
				}

				// Each field value goes through Formatter.formatDatetime, keyed by its field name,
				// before it is stored. Any exception is only logged, so that report is dropped
				// rather than saved.
				try {
					InstrumentationInfo info = new InstrumentationInfo();
					Collection<Entry<String, String>> entries = report.getAllFields();
					
					for(Entry<String, String> entry : entries) {
						info.setStringField(entry.getKey(), Formatter.formatDatetime(entry.getKey(), entry.getValue()));
					}
					
					mHistoryDB.add(info);
				} catch(Exception e) {
					if(Logger.isLoggable(TAG, Log.WARN)) {
						Logger.warning(TAG, "onReport(" + report + ")", e);
					}
				}
			}
		});
	}

	final void onSchedule(final ScheduleCallback callback) {
		Logger.info(TAG, "onSchedule()");
		
		NetworkingRetryStrategy strategy = new NetworkingRetryStrategy.Builder()
			.setMaxRtries(2)
			.setDelayAfterConnected(30 * 1000)
			.setRandomJitter(1000)
			.setBackoffStrategy(new BackoffRetryStrategy.Builder()
				.setMaxRtries(2)
				.setInitialInterval(2 * 60 * 1000)
				.setRandomJitter(1000)
				.build())
			.build(mContext);
		
		RetryableTask task = new RetryableTask(AsyncExecutor.getExecutor(), strategy) {
			@Override
			protected boolean onExecute() {
				// When the channel is disabled, nothing is sent and the task returns true.
				if(!isAvailable()) {
					return true;
				}
				
				sendHistoryReports();
				
				// Only the combined report's result decides the task's outcome. History rows that
				// fail to post stay in the database for the next run.
				return sendInstrumentationReport();
			}
			
			@Override
			protected void onFinished(boolean retval) {
				// The schedule callback is told that the run finished whatever the outcome.
				callback.onFinish();
			}
		};
		
		// Cancelling any earlier task before starting the new one means only one dispatch task is
		// held at a time.
		synchronized(this) {
			if(null != mDispatchTask) {
				mDispatchTask.cancel();
			}
			
			mDispatchTask = task;
			mDispatchTask.execute();
		}
		
		// The heartbeat is reported as soon as the task starts, without waiting for it to finish.
		reportEventHeartBeat();
	}

	@Override
	public void onStorageChanged(Storage storage, String key) {
		Boolean setDispatchSchedule = null;
		
		if(Constants.PROPERTY_ENABLED.equals(key)) {
			mEnabled = storage.getBoolean(Constants.PROPERTY_ENABLED, Constants.DEFAULT_ENABLED);
			// Enabling only adds a schedule if none exists, and disabling removes it. Timing
			// changes force a new trigger, because the stored schedule still has the old times.
			setDispatchSchedule = false;
		} else if(Constants.PROPERTY_DISPATCH_PERIOD.equals(key) 
			|| Constants.PROPERTY_DISPATCH_TIMING_FROM.equals(key)
			|| Constants.PROPERTY_DISPATCH_TIMING_TO.equals(key)) {
			setDispatchSchedule = true;
		} else if(Constants.PROPERTY_REPORT_TTL.equals(key)) {
			mHistoryReportTTL = storage.getInt(Constants.PROPERTY_REPORT_TTL, Constants.DEFAULT_REPORT_TTL);
		}
		
		if(null != setDispatchSchedule) {
			setDispatchSchedule(setDispatchSchedule);
		}
	}

	final void sendHistoryReports() {
		StorageManager manager = new StorageManager(mContext);
		Storage storage = manager.getStorage(Constants.STORAGE_NAME);
		String url = storage.getString(Constants.PROPERTY_VIL_URL, Constants.DEFAULT_VIL_URL);
		
		try {
			List<InstrumentationInfo> list = mHistoryDB.getAll();
			for(InstrumentationInfo history : list) {
				// Because of the short-circuit, expired rows are deleted without being posted.
				// Rows that get a status other than 200 are kept. An exception stops the loop, and
				// the remaining rows wait for the next run.
				if(history.isExpired(mHistoryReportTTL) //too old item will be truncated if exceed the maximum TTL  
					|| 200 == postReport(url, makeReport(history))) {
					mHistoryDB.delete(history);
				}
			}
		} catch(Exception e) {
			Logger.warning(TAG, "sendHistoryReports()", e);
		}
	}
	
	final boolean sendInstrumentationReport() {
		StorageManager manager = new StorageManager(mContext);
		Storage storage = manager.getStorage(Constants.STORAGE_NAME);
		String url = storage.getString(Constants.PROPERTY_INSTRUMENTATION_URL, Constants.DEFAULT_INSTRUMENTATION_URL);
		
		try {
			// Any status other than 200, or any exception, makes the method return false.
			return 200 == postReport(url, makeReport(mReportProviders.getAll()));
		} catch(Exception e) {
			Logger.warning(TAG, "sendInstrumentationReport()", e);
		}
		
		return false;
	}
	
	/**
	 * Runs on a background executor. force replaces an existing schedule with a freshly computed
	 * trigger, and otherwise a schedule is only created when none is stored.
	 */
	final void setDispatchSchedule(final boolean force) {
		AsyncExecutor.execute(new Runnable() {
			@Override
			public void run() {
				ScheduleManager scheduleManager = new ScheduleManagerDelegate(mContext);
				
				if(isAvailable()) {
					ScheduleManager.Schedule reminder = scheduleManager.get(DISPATCH_TASK_URI);
					
					if(force || null == reminder) {
						scheduleManager.set(DISPATCH_TASK_URI, getDispatchScheduleTrigger(), new CDWDispatchReminder());
					}
				} else {
					scheduleManager.delete(DISPATCH_TASK_URI);
				}
			}
		});
	}

	/**
	 * Fetches the manager from the context it is given, so a fired schedule reaches the manager
	 * even if nothing else has created it yet.
	 */
	private static final class CDWDispatchReminder implements ScheduleReminder {
		private static final long serialVersionUID = 8697232134861016410L;

		@Override
		public void fire(Context context, int flags, ScheduleCallback callback) {
			CDWReportManager.getInstance(context).onSchedule(callback);
		}
		
	}
}
