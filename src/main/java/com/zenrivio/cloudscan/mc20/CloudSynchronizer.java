/*
 * Sends app descriptions to a cloud reputation server and turns the answers into stored
 * reputations and observer callbacks, through a three-thread pipeline. SyncPrepareThread waits on
 * mWaitSend until the network is up and items are pending, then builds a request XML for a batch
 * of at most 16 packages and puts it on mRowXMLDataQueue. SyncThread takes each XML, sends it over
 * HTTP and wraps the status and body in a ServerResponse on mResponseQueue. HandleResponseThread
 * parses each answer and calls SyncItemMgr to succeed or fail the items of that batch. init must
 * run before queued items are sent, and the state-change entry points do nothing while the prepare
 * thread is not running.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.network.CommonHttpClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * One instance per process, obtained through getInstance; the queues, threads and SyncItemMgr are
 * shared by all callers.
 */
class CloudSynchronizer {
	private static final String DEBUG_SCAN_CONTENT_LIST = "ScanContentList";
	private static final String TAG = "CloudSynchronizer";
	private static final String TAG_DIAGNOSE_SERVER = "CloudSynchronizer_DiagnoseServer";

	/**
	 * Failure reasons sit in the low 16 bits; for HTTP and server errors the upper 16 bits also
	 * carry the HTTP status or the server's error code.
	 */
	static final int SCAN_FAIL_HTTP_EXCEPTION = 1;
	static final int SCAN_FAIL_HTTP_ERR = 2;
	static final int SCAN_FAIL_PARSE_ERR = 3;
	static final int SCAN_FAIL_SERVER_ERR = 4;
	static final int SCAN_FAIL_NETWORK_UNAVAILABLE = 5;
	static final int SCAN_FAIL_REQUEST_CREATE_ERR = 6;
	static final int SCAN_FAIL_PKG_REMOVED = 7;
	static final int SCAN_FAIL_OTHER_ERR = 8;
	static final int SCAN_SUCCESS = 0;

	/**
	 * Both queues are bounded, so put blocks the producing thread once 1024 entries are waiting.
	 */
	private static final int RESPONSE_QUEUE_SIZE = 1024;
	private static final int ROW_XML_QUEUE_SIZE = 1024;
	/**
	 * volatile is needed for the double-checked locking in getInstance to publish a fully built
	 * instance.
	 */
	private static volatile CloudSynchronizer sInstance = null;

	private Context mContext;
	/**
	 * Monitor that only SyncPrepareThread waits on; notifySend wakes it after new items arrive or
	 * the network comes back.
	 */
	private Object mWaitSend = new Object();
	private Thread mSyncPrepareThread;
	private Thread mSyncThread;
	private Thread mHandleResponseThread;
	/**
	 * Built lazily before each request and shut down after it, so each request gets its own
	 * client.
	 */
	private HttpClient mHttpClient = null;
	private SyncItemMgr mSyncItemMgr = new SyncItemMgr();
	private AppReputationMgr mRputMgr;
	/**
	 * Set by createRequestXml just before each non-empty request is built, then read on the
	 * response thread when parsing and when stamping reputations; keeps its default until the
	 * first request is built.
	 */
	private String mRequestLocale = "en_US";

	/**
	 * Filled by onNewReputation during a response and emptied at the end of notifySyncSuccess,
	 * after listeners are told of the change.
	 */
	private List<AppReputation> mNewReputations = new LinkedList<AppReputation>();

	/**
	 * Created in start and handed to the threads at construction, so they must exist before the
	 * threads do.
	 */
	LinkedBlockingQueue<String> mRowXMLDataQueue;
	LinkedBlockingQueue<ServerResponse> mResponseQueue;

	private CloudSynchronizer(Context inContext) {
		// Keeps the application context, not the caller's, since the singleton outlives any single
		// component.
		mContext = inContext.getApplicationContext();
		mRputMgr = AppReputationMgr.getInstance(inContext);
	}

	/**
	 * The client is dropped only once its connection manager is shut down; if the manager is null
	 * the client is kept and reused by initHttpClient.
	 */
	private void clearHttpClient() {
		if (mHttpClient != null) {
			if (mHttpClient.getConnectionManager() != null) {
				mHttpClient.getConnectionManager().shutdown();
				mHttpClient = null;
			}
		}
	}

	/**
	 * Double-checked locking; only the first caller's context is used, and later contexts are
	 * ignored.
	 */
	static CloudSynchronizer getInstance(Context inContext) {
		if (sInstance == null) {
			synchronized (CloudSynchronizer.class) {
				if (sInstance == null) {
					sInstance = new CloudSynchronizer(inContext);
				}
			}
		}
		return sInstance;
	}

	/**
	 * Runs on HandleResponseThread for a 200 response with a body: a null parse result fails the
	 * batch as a parse error, a nonzero server errCode fails it as a server error, and otherwise
	 * the parsed apps go to notifySyncSuccess.
	 */
	private void handleHttpOK(String logStr, String request) {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "\nHTTP OK\n========CloudScan Response: \n" + logStr);
		}

		try {
			ResponseParser parser = new ResponseParser(mContext);
			ScanResponse rep = parser.parse(logStr, this.mRequestLocale);

			if (rep == null) {
				if (Logger.isLoggable(TAG_DIAGNOSE_SERVER, Log.DEBUG)) {
					Logger.d(TAG_DIAGNOSE_SERVER, "parse error, rsp is null");
				}

				handleSyncErr(SCAN_FAIL_PARSE_ERR, request);
			} else {
				int errCode = rep.errCode;
				if (0 != errCode) {
					if (Logger.isLoggable(TAG_DIAGNOSE_SERVER, Log.DEBUG)) {
						Logger.d(TAG_DIAGNOSE_SERVER, "get error code " + errCode + " : " + rep.errMsg);
					}
					// Packs the server code above the reason, e.g. errCode 5 gives (5 << 16) | 4 =
					// 0x50004; bits of errCode above 16 are lost in the shift.
					handleSyncErr(SCAN_FAIL_SERVER_ERR | (0xffff0000 & (errCode << 16)), request);
				} else {
					if (Logger.isLoggable(TAG_DIAGNOSE_SERVER, Log.DEBUG)) {
						Logger.d(TAG_DIAGNOSE_SERVER, "rep.apps.size() = " + rep.apps.size());
					}
					mSyncItemMgr.notifySyncSuccess(rep, request);
				}
			}

		} catch (Exception e) {
			// Any exception, including one thrown from observers inside notifySyncSuccess, fails
			// the request; the batch entry is removed only at the end of a successful
			// notifySyncSuccess, so notifySyncFail still finds it and fails the items not yet
			// handled.
			Logger.d(TAG_DIAGNOSE_SERVER, "HTTP parser ", e);
			handleSyncErr(SCAN_FAIL_OTHER_ERR, request);
		}
	}

	private void handleSyncErr(int reason, String request) {
		// The request XML identifies which batch's items fail; null stands for a batch whose XML
		// could not be built.
		mSyncItemMgr.notifySyncFail(reason, request);
	}

	private void initHttpClient() {
		if (null == mHttpClient) {
			mHttpClient = new CommonHttpClient(mContext);
		}
	}

	/**
	 * Returns false when the connectivity service is missing, there is no active network, or the
	 * lookup throws.
	 */
	private boolean isNetworkAvailable() {
		try {
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo info = cm.getActiveNetworkInfo();
				if (info != null)
					return info.isAvailable();
			}
		} catch (Exception e) {
			Logger.d(TAG, "isNetworkAvailable", e);
		}
		return false;
	}

	private void notifySend() {
		synchronized (mWaitSend) {
			// notify wakes one waiter, enough because only the prepare thread waits here; since
			// that thread checks for work and waits under this same monitor, an item added before
			// notifySend cannot be missed.
			mWaitSend.notify();
		}
	}

	/**
	 * Pending apps from the database are added with no observer and no wake-up; callers decide
	 * whether to notify.
	 */
	private void readPendingListfromDB() {
		List<AppInfo> pendingList = mRputMgr.getAllPendingApps();
		if (pendingList != null) {
			mSyncItemMgr.add(pendingList, null);
		}
	}

	/**
	 * Each queue and thread is created only if its field is null, so calling this again leaves
	 * running threads alone.
	 */
	private void start() {
		if (null == mRowXMLDataQueue) {
			mRowXMLDataQueue = new LinkedBlockingQueue<String>(ROW_XML_QUEUE_SIZE);
		}

		if (null == mResponseQueue) {
			mResponseQueue = new LinkedBlockingQueue<ServerResponse>(RESPONSE_QUEUE_SIZE);
		}

		if (null == mSyncPrepareThread) {
			mSyncPrepareThread = new SyncPrepareThread("SyncPrepareThread", mRowXMLDataQueue);
			mSyncPrepareThread.start();
		}

		if (null == mSyncThread) {
			mSyncThread = new SyncThread("SyncThread", mRowXMLDataQueue, mResponseQueue);
			mSyncThread.start();
		}

		if (null == mHandleResponseThread) {
			mHandleResponseThread = new HandleResponseThread("HandleResponseThread", mResponseQueue);
			mHandleResponseThread.start();
		}
	}

	/**
	 * The app is recorded as pending in the database even when offline, so readPendingListfromDB
	 * picks it up once the network returns, while the observer is told of the failure at once.
	 */
	void addSyncItem(AppInfo appInfo, SyncItem.ScanObserver observer) {
		if (isNetworkAvailable()) {
			mSyncItemMgr.add(appInfo, observer);
			notifySend();
		} else {
			if (Logger.isLoggable(TAG_DIAGNOSE_SERVER, Log.DEBUG)) {
				Logger.d(TAG_DIAGNOSE_SERVER, "Network is turned off, no request send out! pkg is " + appInfo.pkgName);
			}

			if (null != observer) {
				observer.onSyncFailed(appInfo.pkgName, SCAN_FAIL_NETWORK_UNAVAILABLE);
			}
		}

		// Record the app as pending
		mRputMgr.setPendingApp(appInfo.pkgName);
	}

	void addSyncItem(List<AppInfo> list, SyncItem.ScanObserver observer) {
		// An empty list does nothing, so no observer is called and nothing is marked pending.
		if (!list.isEmpty()) {
			List<String> pendingList = new ArrayList<String>(list.size());
			if (isNetworkAvailable()) {
				mSyncItemMgr.add(list, observer);
				notifySend();
			} else {
				if (Logger.isLoggable(TAG_DIAGNOSE_SERVER, Log.DEBUG)) {
					Logger.d(TAG_DIAGNOSE_SERVER, "Network is turned off, no request send out! pkgs size is " + list.size());
				}

				if (null != observer) {
					for (AppInfo appInfo : list) {
						observer.onSyncFailed(appInfo.pkgName, SCAN_FAIL_NETWORK_UNAVAILABLE);
					}
				}
			}

			// Every package in the list is marked pending, whether it was queued for sending or
			// failed for lack of network.
			for (AppInfo appInfo : list) {
				pendingList.add(appInfo.pkgName);
			}

			// Record the apps as pending
			mRputMgr.setPendingApp(pendingList);
		}
	}

	/**
	 * Interrupts each live thread; every run loop re-asserts its interrupt and exits. A field is
	 * cleared only when its thread was still alive, and the queues and their contents are kept.
	 */
	synchronized void deinit() {
		if (null != mSyncPrepareThread) {
			if (mSyncPrepareThread.isAlive()) {
				mSyncPrepareThread.interrupt();
				mSyncPrepareThread = null;
			}
		}

		if (null != mSyncThread) {
			if (mSyncThread.isAlive()) {
				mSyncThread.interrupt();
				mSyncThread = null;
			}
		}

		if (null != mHandleResponseThread) {
			if (mHandleResponseThread.isAlive()) {
				mHandleResponseThread.interrupt();
				mHandleResponseThread = null;
			}
		}
	}

	/**
	 * Synchronized on the instance like deinit and the thread checks in the event handlers, so
	 * these never see a half-started pipeline.
	 */
	synchronized void init() {
		start();
	}

	/**
	 * Ignored when cloud scanning is off or the prepare thread isn't running; on network up,
	 * pending apps are reloaded from the database and the prepare thread woken if any item is
	 * pending, and on network down every tracked item fails.
	 */
	void onNetworkStateChanged() {
		CloudScanManager cloudMgr = CloudScanManager.getInstance(mContext);
		if (null == cloudMgr || !cloudMgr.isEnabled()) {
			return;
		}

		synchronized (this) {
			if (null == mSyncPrepareThread || !mSyncPrepareThread.isAlive()) {
				return;
			}
		}

		if (isNetworkAvailable()) {
			// Send pending items to server
			Logger.d(TAG, "Network up!");
			readPendingListfromDB();

			if (mSyncItemMgr.hasPending()) {
				notifySend();
			}
		} else {
			mSyncItemMgr.onNetworkDown();
		}
	}

	/**
	 * Fails and drops the package's item, if any, while the pipeline runs.
	 */
	void onPackageRemoved(String strPkg) {
		synchronized (this) {
			if (null == mSyncPrepareThread || !mSyncPrepareThread.isAlive()) {
				return;
			}
		}

		mSyncItemMgr.onPkgRemoved(strPkg);
	}

	/**
	 * Passes the new AppInfo to SyncItemMgr, which re-queues the item if its info changed.
	 */
	void onPkgReplaced(String pkgName, AppInfo appInfo) {
		synchronized (this) {
			if (null == mSyncPrepareThread || !mSyncPrepareThread.isAlive()) {
				return;
			}
		}

		mSyncItemMgr.update(pkgName, appInfo);
	}

	/**
	 * Last stage: turns each ServerResponse into a success or failure for the items of its
	 * request.
	 */
	private class HandleResponseThread extends Thread {
		private LinkedBlockingQueue<ServerResponse> responseQueue;

		public HandleResponseThread(String name, LinkedBlockingQueue<ServerResponse> queue) {
			super(name);
			responseQueue = queue;
		}

		@Override
		public void run() {
			Logger.d(TAG, "HandleResponseThread -- start.");

			while (!isInterrupted()) {
				try {
					ServerResponse rsp = responseQueue.take();
					StatusLine status = rsp.getStatusLine();
					String result = rsp.getResult();

					if (null != status) {
						// Only a 200 status with a body is parsed; any other case fails the batch
						// with the status packed above the reason, e.g. 503 gives (503 << 16) | 2
						// = 0x1F70002, and a 200 without a body gives 0xC80002.
						if ((HttpStatus.SC_OK == status.getStatusCode()) && (null != result)) {
							handleHttpOK(result, rsp.request);
						} else {
							handleSyncErr(SCAN_FAIL_HTTP_ERR | (0xffff0000 & (status.getStatusCode() << 16)), rsp.request);
						}
					} else {
						// A response with no status line fails with the bare HTTP error code.
						handleSyncErr(SCAN_FAIL_HTTP_ERR, rsp.request);
					}
				} catch (InterruptedException e) {
					Logger.e(TAG, "Take response fail." + e.getMessage());
					// Keep the interrupt so the loop can exit
					interrupt();
				}
			}

			Logger.d(TAG, "HandleResponseThread -- exit.");
		}
	}

	/**
	 * Middle stage: sends each request XML and queues the server's answer for the response thread.
	 */
	private class SyncThread extends Thread {
		private LinkedBlockingQueue<String> requestQueue;
		private LinkedBlockingQueue<ServerResponse> responseQueue;

		public SyncThread(String name, LinkedBlockingQueue<String> requestQ, LinkedBlockingQueue<ServerResponse> responseQ) {
			super(name);
			requestQueue = requestQ;
			responseQueue = responseQ;
		}

		@Override
		public void run() {
			Logger.d(TAG, "SyncThread -- start.");

			while (!isInterrupted()) {
				String xmlData = null;

				try {
					xmlData = requestQueue.take();
					if (null == xmlData) {
						continue;
					}
				} catch (InterruptedException e) {
					Logger.e(TAG, "Take request fail." + e.getMessage());
					// Keep the interrupt so the loop can exit
					interrupt();
					continue;
				}

				// If no HTTP request can be made from the XML, the batch fails at once and nothing
				// reaches the response queue.
				HttpUriRequest request = AppRequestGenerator.createRequest(mContext, xmlData);
				if (null == request) {
					Logger.e(TAG, "Create request fail.");
					handleSyncErr(SCAN_FAIL_REQUEST_CREATE_ERR, xmlData);
					continue;
				}

				try {
					// A fresh client is built here and shut down in finally, so no connection
					// outlives one request.
					initHttpClient();
					HttpResponse httpRsp = mHttpClient.execute(request);

					if (null != httpRsp) {
						StatusLine status = httpRsp.getStatusLine();

						if (Logger.isLoggable(TAG_DIAGNOSE_SERVER, Log.DEBUG)) {
							String headers = "";

							Header[] hs = httpRsp.getAllHeaders();
							if (null != hs) {
								int len = hs.length;
								for (int i = 0; i < len; i++) {
									headers += hs[i];
									headers += "\r\n";
								}
							}

							Logger.d(TAG_DIAGNOSE_SERVER, "HttpResponse.headers:\r\n" + headers);
							Logger.d(TAG_DIAGNOSE_SERVER, "HttpResponse.status:\r\n" + status);
							Logger.d(TAG_DIAGNOSE_SERVER, "HttpResponse.version:\r\n" + httpRsp.getProtocolVersion());
						}

						// Save the response.
						HttpEntity entity = httpRsp.getEntity();
						String result = null;
						ServerResponse rsp = new ServerResponse();
						rsp.setStatus(status);
						rsp.request = xmlData;

						if (null != status && null != entity) {
							if (HttpStatus.SC_OK == status.getStatusCode()) {
								result = EntityUtils.toString(entity, HTTP.UTF_8);

								if (Logger.isLoggable(TAG, Log.DEBUG)) {
									Logger.d(TAG_DIAGNOSE_SERVER, "HttpResponse.entity:\r\n" + result);
								}

								rsp.setResult(result);
							}
						}

						// Blocks while the response queue is full; an interrupt here lands in the
						// catch below and fails the batch.
						responseQueue.put(rsp);
					}

				} catch (Exception e) {
					// Network errors, body read errors and an interrupted put all fail the batch
					// with the bare HTTP error code, with no status bits.
					if (Logger.isLoggable(TAG_DIAGNOSE_SERVER, Log.DEBUG)) {
						Logger.d(TAG_DIAGNOSE_SERVER, "HttpResponse.responseError " + e.toString(), e);
					}

					handleSyncErr(SCAN_FAIL_HTTP_ERR, xmlData);
				} finally {
					clearHttpClient();
				}
			}

			Logger.d(TAG, "SyncThread -- exit.");
		}
	}

	/**
	 * First stage: turns pending items into request XML batches.
	 */
	private class SyncPrepareThread extends Thread {
		private LinkedBlockingQueue<String> requestQueue;

		public SyncPrepareThread(String name, LinkedBlockingQueue<String> queue) {
			super(name);
			requestQueue = queue;
		}

		@Override
		public void run() {
			Logger.d(TAG, "syncPrepareThread -- start.");

			// Pending apps from the database are loaded once when the thread starts, before the
			// first wait.
			readPendingListfromDB();

			while (!isInterrupted()) {
				synchronized (mWaitSend) {
					// Waits only when offline or idle; after waking, hasPending is checked again,
					// so a wake-up with no work just loops back.
					if (!isNetworkAvailable() || !(mSyncItemMgr.hasPending())) {
						try {
							mWaitSend.wait();
						} catch (InterruptedException e) {
							Logger.d(TAG, "", e);
							// Keep the interrupt so the loop can exit
							interrupt();
						}
					}
				}

				// When a batch is capped at PAYLOAD_COUNT, items are still pending here, so the
				// loop builds the next batch without waiting.
				if (!mSyncItemMgr.hasPending()) {
					continue;
				}

				// Marks the chosen items and records the batch under its XML, which later
				// identifies it in success and failure.
				String xmlData = mSyncItemMgr.createRequestXml();

				if (null != xmlData) {
					try {
						requestQueue.put(xmlData);
					} catch (InterruptedException e) {
						// The batch was recorded but never queued, so it fails here and the
						// interrupt ends the loop.
						handleSyncErr(SCAN_FAIL_REQUEST_CREATE_ERR, xmlData);
						// Keep the interrupt so the loop can exit
						interrupt();
					}
				} else {
					// A batch that could not be built is recorded under "", and null maps to that
					// key in notifySyncFail.
					handleSyncErr(SCAN_FAIL_REQUEST_CREATE_ERR, null);
				}
			}

			Logger.d(TAG, "syncPrepareThread -- exit.");
		}
	}

	/**
	 * Carries one HTTP answer from SyncThread to HandleResponseThread; result is set only for a
	 * 200 status with a body.
	 */
	private class ServerResponse {
		StatusLine status = null;
		String result = null;
		// The request this answers, whose items its failure fails.
		String request = null;

		public String getResult() {
			return result;
		}

		public StatusLine getStatusLine() {
			return status;
		}

		public void setResult(String rt) {
			result = rt;
		}

		public void setStatus(StatusLine line) {
			status = line;
		}
	}

	/**
	 * Tracks every package being synced, its observers and the unanswered batches; the
	 * synchronized methods lock this manager, and createRequestXml reaches the lock through
	 * prepareRequestItems.
	 */
	private class SyncItemMgr {
		// Number of packages sent each time.
		private static final int PAYLOAD_COUNT = 16;
		/**
		 * Keyed by package name; an item stays until its batch succeeds or fails, the network goes
		 * down, or its package is removed.
		 */
		private ConcurrentHashMap<String, SyncItem> mSyncItems = new ConcurrentHashMap<String, SyncItem>();
		/**
		 * Observers per package, deduplicated by equals and dropped once told of success or
		 * failure.
		 */
		private ConcurrentHashMap<String, List<SyncItem.ScanObserver>> mObserversMap = new ConcurrentHashMap<String, List<SyncItem.ScanObserver>>();
		// The items of each request not yet answered, by its XML ("" for one that could not be
		// built), so that a request's failure fails only its own items.
		private ConcurrentHashMap<String, List<AppInfo>> mRequests = new ConcurrentHashMap<String, List<AppInfo>>();

		/**
		 * Handle a new reputation returned by the server.
		 * 
		 * @return new AppReputation object
		 */
		private AppReputation onNewReputation(ScanResponse.AppResponse appRep) {
			AppReputation rep = new AppReputation(appRep);

			// Build a default trust reputation when the response has none
			if (null == rep.trustReputation) {
				rep.trustReputation = new TrustReputation(appRep.appInfo.pkgName);
				// When the response has no trust reputation, the rating is 1 with no malware
				// record, 3 for malware type 3 or 8, and 4 otherwise.
				if (null == rep.trustReputation.malware) {
					rep.trustReputation.rating = 1;
				} else if (rep.trustReputation.malware.type == 3
						|| rep.trustReputation.malware.type == 8) {
					rep.trustReputation.rating = 3;
				} else {
					rep.trustReputation.rating = 4;
				}
			}

			CloudScanManager cloudMgr = CloudScanManager.getInstance(mContext);
			// Update cache
			if (cloudMgr.isTrustReputationEnabled()) {
				rep.trustReputation.setLastUpdateTime();
				rep.trustReputation.setLocale(mRequestLocale);
			} else {
				rep.trustReputation.clearLastUpdateTime();
				rep.trustReputation.clearLocale();
			}

			rep.trustReputation.type = rep.appInfo.type;

			if (null == rep.privacyReputation) {
				rep.privacyReputation = new PrivacyReputation(appRep.appInfo.pkgName);
			}

			if (cloudMgr.isPrivacyReputationEnabled()) {
				rep.privacyReputation.setLastUpdateTime();
				rep.privacyReputation.setLocale(mRequestLocale);
			} else {
				rep.privacyReputation.clearLastUpdateTime();
				rep.privacyReputation.clearLocale();
			}

			rep.privacyReputation.type = rep.appInfo.type;

			// Update cloud database.
			mRputMgr.addReputation(rep, false);
			mNewReputations.add(rep);

			return rep;
		}

		/**
		 * Handle a "no change" case. It means that the app is in the db of server, but no need to update rpt. The rpt version in
		 * app info will be updated.
		 * 
		 * @return new AppReputation object
		 */
		private AppReputation onNoChangeReputation(ScanResponse.AppResponse appRep) {
			// Read from DB
			AppReputation rep = mRputMgr.getReputaion(appRep.appInfo.pkgName, 15);

			boolean trustLocaleChanged = false;
			boolean privacyLocaleChanged = false;

			CloudScanManager cloudMgr = CloudScanManager.getInstance(mContext);

			if (cloudMgr.isPrivacyReputationEnabled()) {
				// Compared ignoring case, so a stored "en_us" matches a request locale of "en_US".
				privacyLocaleChanged = !mRequestLocale.equalsIgnoreCase(rep.privacyReputation.locale);
			}

			if (cloudMgr.isTrustReputationEnabled()) {
				trustLocaleChanged = !mRequestLocale.equalsIgnoreCase(rep.trustReputation.locale);
			}

			// A change in either type rewrites the locale of both, setting it for enabled types
			// and clearing it for disabled ones.
			if (privacyLocaleChanged || trustLocaleChanged) {
				if (cloudMgr.isTrustReputationEnabled()) {
					rep.trustReputation.setLocale(mRequestLocale);
				} else {
					rep.trustReputation.clearLocale();
				}

				if (cloudMgr.isPrivacyReputationEnabled()) {
					rep.privacyReputation.setLocale(mRequestLocale);
				} else {
					rep.privacyReputation.clearLocale();
				}
			}

			// Update update time
			if (cloudMgr.isTrustReputationEnabled()) {
				rep.trustReputation.setLastUpdateTime();
			} else {
				rep.trustReputation.clearLastUpdateTime();
			}
			rep.trustReputation.type = rep.appInfo.type;

			if (cloudMgr.isPrivacyReputationEnabled()) {
				rep.privacyReputation.setLastUpdateTime();
			} else {
				rep.privacyReputation.clearLastUpdateTime();
			}

			if (null != appRep.privacyReputation) {
				// The whitelist value is copied only when positive, so zero or negative values
				// from the server leave the stored one alone.
				if (appRep.privacyReputation.whiteListed > 0) {
					rep.privacyReputation.setAppWhiteListed(appRep.privacyReputation.whiteListed);
				}
			}

			// Update AppRepuation cloud in db
			rep.privacyReputation.type = rep.appInfo.type;
			// Keep the rpt version in line with the server's
			rep.appInfo.rputVersion = appRep.appInfo.rputVersion;
			mRputMgr.addReputation(rep, false);

			return rep;
		}

		/**
		 * Handle a "unknown app" case. Resets both reputations, caches update time and locale, and updates pkg type.
		 * 
		 * @return new AppReputation object
		 */
		private AppReputation onUnknownApp(ScanResponse.AppResponse appRep) {
			// Read from DB
			AppReputation rep = mRputMgr.getReputaion(appRep.appInfo.pkgName, 15);
			CloudScanManager cloudMgr = CloudScanManager.getInstance(mContext);

			// configure rep for trust rpt
			rep.trustReputation = new TrustReputation(appRep.appInfo.pkgName);
			// Update last update time
			if (cloudMgr.isTrustReputationEnabled()) {
				rep.trustReputation.setLastUpdateTime();
				rep.trustReputation.setLocale(mRequestLocale);
			}

			// configure rep for privacy rpt
			rep.privacyReputation = new PrivacyReputation(appRep.appInfo.pkgName);

			if (cloudMgr.isPrivacyReputationEnabled()) {
				rep.privacyReputation.setLastUpdateTime();
				rep.privacyReputation.setLocale(mRequestLocale);
			}

			rep.trustReputation.type = rep.appInfo.type;
			rep.privacyReputation.type = rep.appInfo.type;

			mRputMgr.addReputation(rep, false);

			return rep;
		}

		private AppReputation processResponseApp(ScanResponse.AppResponse appRep) {
			AppReputation rep = null;

			// Results 0 and 100 share one handler, 1 has its own, and 200 and every unlisted
			// result go to onUnknownApp.
			switch (appRep.result) {
			case 0:
			case 100:
				rep = onNewReputation(appRep);
				break;

			case 1:
				rep = onNoChangeReputation(appRep);
				break;

			case 200:
				rep = onUnknownApp(appRep);
				break;

			default:
				rep = onUnknownApp(appRep);
				break;
			}

			return rep;
		}

		/**
		 * Regenerate the AppInfo of a package and store it in DB.
		 * 
		 * @param pkgName
		 *            the package name
		 */
		private AppInfo updateAppInfo(String pkgName) {
			ConfigMgrImpl configMgr = (ConfigMgrImpl) ConfigMgrFactory.getConfigMgr(mContext);
			boolean needDexHash = configMgr.isDexHashEnabled();
			AppInfoGenerator generator = AppInfoGenerator.getInstance(mContext);

			AppInfo appInfo = generator.getAppInfo(pkgName);
			if (null != appInfo) {
				// including dex hash
				try {
					generator.open();
					appInfo.appHash = generator.getPackageHash(pkgName);
					appInfo.devIds = generator.getDeveloperId(pkgName);
					if (needDexHash) {
						appInfo.dexHashes = generator.getDexHash(appInfo.pkgName);
					}

					// Add this new AppInfo hash to DB
					CloudReputationDB db = CloudReputationDB.getInstance(mContext);
					AppReputation rep = new AppReputation();
					rep.appInfo = appInfo;
					db.addReputationRecord(rep);

				} finally {
					generator.close();
				}
			}

			return appInfo;
		}

		/**
		 * An observer list is created for the package even when observer is null; an observer
		 * already in it by equals isn't added twice, and an existing item keeps its original
		 * AppInfo and state.
		 */
		synchronized void add(AppInfo appInfo, SyncItem.ScanObserver observer) {
			// Add the observer to observers list
			List<SyncItem.ScanObserver> observers = mObserversMap.get(appInfo.pkgName);
			if (null == observers) {
				observers = new LinkedList<SyncItem.ScanObserver>();
				mObserversMap.put(appInfo.pkgName, observers);
			}

			boolean exist = false;
			for (SyncItem.ScanObserver item : observers) {
				if (item.equals(observer)) {
					exist = true;
					break;
				}
			}

			if (!exist && null != observer) {
				observers.add(observer);
			}

			// Only add not in list items to sync list.
			if (null == mSyncItems.get(appInfo.pkgName)) {
				SyncItem item = new SyncItem(appInfo);
				mSyncItems.put(appInfo.pkgName, item);
				item.setState(0);
			}
		}

		/**
		 * Synchronized so the whole list is added in one step; the single-item add re-enters the
		 * same lock.
		 */
		synchronized void add(List<AppInfo> list, SyncItem.ScanObserver observer) {
			for (AppInfo appInfo : list) {
				add(appInfo, observer);
			}
		}

		/**
		 * Returns null when nothing is pending; the locale is refreshed only when a request is
		 * built, and the batch is recorded under its XML or under "" when null, so a later batch
		 * with the same key replaces the earlier entry.
		 */
		String createRequestXml() {
			List<AppInfo> infoList = prepareRequestItems();
			String result = null;

			if (0 == infoList.size()) {
				result = null;
			} else {
				ConfigMgrImpl configMgr = (ConfigMgrImpl) ConfigMgrFactory.getConfigMgr(mContext);
				mRequestLocale = configMgr.getLocaleString();

				result = AppRequestGenerator.createRequestXml(mContext, infoList, mRequestLocale);
			}
			mRequests.put(null == result ? "" : result, infoList);
			return result;
		}

		/**
		 * Stops at the first pending item found.
		 */
		synchronized boolean hasPending() {
			Set<Entry<String, SyncItem>> pendingSet = mSyncItems.entrySet();
			for (Entry<String, SyncItem> entry : pendingSet) {
				SyncItem item = entry.getValue();
				if (item.isPending()) {
					Logger.d(TAG, "has penging items");
					return true;
				}
			}

			Logger.d(TAG, "no pending items");
			return false;
		}

		/**
		 * Removes this request's batch and fails only items that are sending and whose AppInfo is
		 * in that batch; if no batch is found under the key, nothing fails. Removing entries while
		 * iterating is allowed by ConcurrentHashMap's iterator.
		 */
		synchronized void notifySyncFail(int reason, String request) {
			String pkgName = null;
			SyncItem item = null;
			Set<Entry<String, SyncItem>> pendingSet = mSyncItems.entrySet();
			List<AppInfo> sent = mRequests.remove(null == request ? "" : request);

			for (Entry<String, SyncItem> entry : pendingSet) {
				pkgName = entry.getKey();
				item = entry.getValue();
				if (item != null && null != sent) {
					// Items of requests queued behind the failed one wait for their own answer.
					if (item.isSending() && sent.contains(item.appInfo)) {
						// Notify observers
						List<SyncItem.ScanObserver> observers = mObserversMap.get(pkgName);
						if (null != observers) {
							for (SyncItem.ScanObserver observer : observers) {
								if (null != observer) {
									observer.onSyncFailed(pkgName, reason);
								}
							}
							mObserversMap.remove(pkgName);
						}
						// Remove from list
						item = mSyncItems.remove(pkgName);
						// For debug
						if (null != item) {
							if (Logger.isLoggable(DEBUG_SCAN_CONTENT_LIST, Log.DEBUG)) {
								Logger.d(DEBUG_SCAN_CONTENT_LIST, " mSyncItems.remove " + pkgName);
							}
						}
					}
				}
			}

		}

		/**
		 * For each app in the response: merge the tracked AppInfo, set state 2, store the
		 * reputation, drop the item and give observers the reputation. Apps with no tracked item
		 * are still stored.
		 */
		synchronized void notifySyncSuccess(ScanResponse rep, String request) {
			// Update the SyncItem and observers
			for (ScanResponse.AppResponse appRep : rep.apps) {
				SyncItem item = mSyncItems.get(appRep.appInfo.pkgName);
				if (null != item) {
					if (null != item.appInfo) {
						appRep.mergeAppInfo(item.appInfo);
					}

					item.setState(2);
				}

				// Process one app's reputation.
				AppReputation repuation = processResponseApp(appRep);

				// Remove from SyncItem
				item = mSyncItems.remove(appRep.appInfo.pkgName);
				// For debug
				if (null != item) {
					if (Logger.isLoggable(DEBUG_SCAN_CONTENT_LIST, Log.DEBUG)) {
						Logger.d(DEBUG_SCAN_CONTENT_LIST, " mSyncItems.remove " + appRep.appInfo.pkgName);
					}
				}

				// Notify the observers and remove it
				List<SyncItem.ScanObserver> observers = mObserversMap.get(appRep.appInfo.pkgName);
				if (null != observers) {
					for (SyncItem.ScanObserver observer : observers) {
						if (null != observer) {
							observer.onSyncSuccess(repuation);
						}
					}
					mObserversMap.remove(appRep.appInfo.pkgName);
				}
			}
			mRequests.remove(request);

			// Notify updates
			if (!mNewReputations.isEmpty()) {
				// A copy is handed over so that clearing the list afterwards does not change what
				// listeners received.
				mRputMgr.notifyChange(new ArrayList<AppReputation>(mNewReputations));
				mNewReputations.clear();
			}
		}

		/**
		 * Every tracked item fails with SCAN_FAIL_NETWORK_UNAVAILABLE whatever its state; batch
		 * entries stay, so a late answer for them finds no items to update.
		 */
		synchronized void onNetworkDown() {
			Logger.d(TAG, "Network down!");
			String pkgName = null;
			SyncItem item = null;
			Set<Entry<String, SyncItem>> pendingSet = mSyncItems.entrySet();

			for (Entry<String, SyncItem> entry : pendingSet) {
				pkgName = entry.getKey();
				item = entry.getValue();
				if (item != null) {
					// Notify observers
					List<SyncItem.ScanObserver> observers = mObserversMap.get(pkgName);
					if (null != observers) {
						for (SyncItem.ScanObserver observer : observers) {
							if (null != observer) {
								observer.onSyncFailed(pkgName, SCAN_FAIL_NETWORK_UNAVAILABLE);
							}
						}
						mObserversMap.remove(pkgName);
					}
					// Remove from list
					mSyncItems.remove(pkgName);
				}
			}
		}

		/**
		 * Fails and drops only a package that is tracked; observers of an untracked package are
		 * not called.
		 */
		synchronized void onPkgRemoved(String pkgName) {
			SyncItem item = mSyncItems.get(pkgName);
			if (null != item) {
				// Notify observers
				List<SyncItem.ScanObserver> observers = mObserversMap.get(pkgName);
				if (null != observers) {
					for (SyncItem.ScanObserver observer : observers) {
						if (null != observer) {
							observer.onSyncFailed(pkgName, SCAN_FAIL_PKG_REMOVED);
						}
					}
					mObserversMap.remove(pkgName);
				}

				// Remove from list
				mSyncItems.remove(pkgName);
			}
		}

		/**
		 * Takes up to PAYLOAD_COUNT pending items in the map's iteration order, which
		 * ConcurrentHashMap does not define, refreshing stale AppInfo and setting each chosen item
		 * to state 1.
		 */
		synchronized List<AppInfo> prepareRequestItems() {
			String pkgName = null;
			SyncItem item = null;
			List<AppInfo> list = new ArrayList<AppInfo>();

			Set<Entry<String, SyncItem>> pendingSet = mSyncItems.entrySet();
			Iterator<Entry<String, SyncItem>> iter = pendingSet.iterator();

			while (iter.hasNext()) {
				Map.Entry<String, SyncItem> entry = iter.next();
				item = entry.getValue();
				pkgName = entry.getKey();

				if (!item.isPending()) {
					continue;
				}

				// Compare version of package
				int versionCode = AppInfoGenerator.getAppVersion(mContext, pkgName);
				// Info is rebuilt when the hash is missing or the installed version differs, e.g.
				// stored 5 and installed 6; when getAppVersion returns -1 only a missing hash
				// causes a rebuild.
				if (null == item.appInfo.appHash || ((versionCode != -1) && (versionCode != item.appInfo.versionCode))) {
					item.appInfo = updateAppInfo(pkgName);
				}

				// Once an item is in state 1, it is part of this batch's request, and that request's
				// failure fails every item sent in this batch.
				item.setState(1);
				list.add(item.appInfo);

				if (Logger.isLoggable(DEBUG_SCAN_CONTENT_LIST, Log.DEBUG)) {
					Logger.d(DEBUG_SCAN_CONTENT_LIST, "Cloud scan item : " + pkgName);
				}

				// At 16 items the batch is full; the rest stay pending for the next loop of the
				// prepare thread.
				if (list.size() >= PAYLOAD_COUNT) {
					break;
				}
			}

			return list;
		}

		/**
		 * Update the app info if it's replaced.
		 * 
		 * @param pkgName
		 *            the package name
		 * @param appInfo
		 *            new AppInfo
		 */
		synchronized void update(String pkgName, AppInfo appInfo) {
			SyncItem item = mSyncItems.get(pkgName);
			if (null != item) {
				if (!appInfo.equals(item.appInfo)) {
					item.appInfo = appInfo;
					if (!item.isPending()) {
						item.setState(0);
					}
				}
			}
		}
	}
}
