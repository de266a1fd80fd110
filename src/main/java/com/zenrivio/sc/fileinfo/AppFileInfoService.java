/*
 * Keeps an in-memory list of installed apps that are neither system apps nor on the prefix white
 * list, each with its label, icon and usage info, and keeps it current on a background worker.
 * Each operation (first load, reload, added apps, removed apps, existence check) is wrapped in a
 * Runnable, queued with executeOnWorkerThread, and reports back through the shared mDataCallBack.
 * That callback changes mListData under the list's own monitor and notifies Observers, with no
 * argument for a plain change or with an Event after a check. mStatus leaves Idle only through the
 * init load queued by onStart, and while it is Idle the update, remove and check callbacks do
 * nothing.
 */
package com.zenrivio.sc.fileinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.cleaner.app.AppManager;
import com.zenrivio.cleaner.app.AppUsageChangeObserver;
import com.zenrivio.cleaner.app.AppUsageInfo;
import com.zenrivio.sc.SCManager;

import java.util.ArrayList;
import java.util.List;

public class AppFileInfoService extends FilesInfoService implements AppUsageChangeObserver {
	private static final String TAG = "AppFileInfoService";
	/**
	 * Put in Event.mID when an existence check ends; Event.mData then holds a list of package
	 * names.
	 */
	public static int EVENT_ID_CHECK_DATA_FINISH = 1;
	/**
	 * Implemented only by mDataCallBack; the runnables call it on the worker thread.
	 */
	interface DataCallback {
		void onUpdateData(List<AppData> list);
		void onLoadStart(boolean init);
		void onLoadEnd(boolean init);
		void onRemoveData(List<String> pkgs);
		void onCheckData();
		void onCheckData(List<String> pkgs);
	}
	
	public enum Status {
		Idle,
		Initializing,
		Initilized
	}
	
	public static class AppData {
		public Drawable mAppIcon;
		public String mName;
		public AppUsageInfo mAppUsageInfo;
		
		/**
		 * The loader keeps an entry only when all four parts are present, so a failed label or
		 * icon lookup drops the app.
		 */
		public boolean isValidData() {
			return !TextUtils.isEmpty(mName) 
					&& (mAppIcon != null)
					&& (mAppUsageInfo != null)
					&& (mAppUsageInfo.pkgStats != null);
		}
	}
	
	/**
	 * Passed to notifyObservers so check results can be told apart from plain change notices,
	 * which pass no argument.
	 */
	public static class Event {
		public int mID;
		public Object mData;
	}
	
	/**
	 * Builds AppData for a package list; a null list means all downloaded apps are listed when
	 * run() executes. mInit decides whether the callbacks move mStatus.
	 */
	private class DataLoader implements Runnable {
		private boolean mInit = true;
		private Context mContext;
		private volatile DataCallback mCallback;
		private List<String> mPkgList;
		
		List<AppData> mResult;
		
		DataLoader(Context context, boolean init) {
			mContext = context;
			mPkgList = null;
			
			mInit = init;
		}
		
		DataLoader(Context context, List<String> pkgList, boolean init) {
			mContext = context;
			mPkgList = pkgList;
			
			mInit = init;
		}
		
		private void setCallback(DataCallback callback) {
			synchronized (this) {
				mCallback = callback;
			}
		}
		
		private DataCallback getCallBack() {
			synchronized (this) {
				return mCallback;
			}
		}

		@Override
		public void run() {
			// The callback is read once so onLoadStart, onUpdateData and onLoadEnd all go to the
			// same listener.
			DataCallback applistener = getCallBack();
			if (applistener != null) {
				applistener.onLoadStart(mInit);
			}
			
			try {
				PackageManager mPm = mContext.getPackageManager();
				mResult = new ArrayList<AppData>();
				
				AppManager am = SCManager.getInstance(mContext).getAppManager();
				if (mPkgList == null) {
					mPkgList = getDownloadedApps();
				}
				List<AppUsageInfo> appInfos = am.getInstalledAppUsage(mPkgList);
				if (Logger.isLoggable(AppFileInfoService.TAG, Log.DEBUG)) {
					if(appInfos != null) {
						Logger.d(AppFileInfoService.TAG, "the ap infos is " + appInfos.size());
					} else {
						Logger.d(AppFileInfoService.TAG, "the ap infos is "+null);
					}
				}
				
				if (appInfos != null) {
					for (AppUsageInfo info : appInfos) {
						if (Logger.isLoggable(AppFileInfoService.TAG, Log.DEBUG)) {
							Logger.d(AppFileInfoService.TAG, "the ap usage info is "+info);
						}
						
						if (info != null) {
							AppData data = new AppData();
							
							data.mAppUsageInfo = info;
							
							// A failed label or icon lookup is only logged; the missing field then
							// fails isValidData below.
							if (info.pkgInfo != null) {
								try {
									if (info.pkgInfo.applicationInfo != null) {
										CharSequence charName = info.pkgInfo.applicationInfo.loadLabel(mPm);
										
										if (charName != null) {
											data.mName = charName.toString();
										}
									}
									data.mAppIcon = mPm.getApplicationIcon(info.pkgInfo.applicationInfo);
								} catch (Exception exp) {
									if (Logger.isLoggable(AppFileInfoService.TAG, Log.DEBUG)) {
										Logger.d(AppFileInfoService.TAG, "exception happended when get app info!" + info.pkgInfo.packageName, exp);
									}
								}
							}
							
							if (data.isValidData()) {
								// Checks again that the package is installed, since it can be
								// removed between listing and this point.
								if (isAppExisted(mContext, info.pkg)) {
									mResult.add(data);
								}
							}
						}
					}
				}
			} catch(Exception exp) {
				if (Logger.isLoggable(AppFileInfoService.TAG, Log.DEBUG)) {
					Logger.d(AppFileInfoService.TAG, "exception happended!", exp);
				}
			} finally {
				// Runs even after an exception, so an init load still ends in Initilized and
				// observers hear of the end; whatever was gathered so far is still merged.
				if (applistener != null) {
					applistener.onUpdateData(mResult);
					applistener.onLoadEnd(mInit);
				}
			}
		}
	}
	
	/**
	 * Hands a package list to onRemoveData on the worker thread, so removals are queued with the
	 * other data work.
	 */
	private class DataRemove implements Runnable {
		private List<String> mPkgList;
		private volatile DataCallback mCallback;
		
		DataRemove(List<String> pkgList) {
			mPkgList = pkgList;
		}
		
		private void setCallback(DataCallback callback) {
			synchronized (this) {
				mCallback = callback;
			}
		}

		@Override
		public void run() {
			DataCallback applistener;
			synchronized (this) {
				applistener = mCallback;
			}
			if (applistener != null) {
				applistener.onRemoveData(mPkgList);
			}
		}
		
	}
	
	/**
	 * Static so it holds no outer reference; with a null list it asks for a check of every stored
	 * entry.
	 */
	private static class DataCheck implements Runnable {
		private volatile DataCallback mCallback;
		/** if is not null, then check the pkgs in the pkg list **/
		private List<String> mPkgs;  
		
		/**
		 * 
		 * @param pkgs if it is not null, then check the pkg;<br>
		 *  else check all the data.
		 */
		private DataCheck(List<String> pkgs) {
			mPkgs = pkgs;
		}

		private void setCallback(DataCallback callback) {
			synchronized (this) {
				mCallback = callback;
			}
		}
		
		@Override
		public void run() {
			DataCallback applistener;
			synchronized (this) {
				applistener = mCallback;
			}
			if (applistener != null) {
				if (mPkgs == null) {
					applistener.onCheckData();
				} else {
					applistener.onCheckData(mPkgs);
				}
			}
		}
		
	}

	/**
	 * Returns the names of installed apps that are neither FLAG_SYSTEM nor white-listed. A failure
	 * on one entry skips only that entry.
	 */
	private List<String> getDownloadedApps() {
		List<String> result;
		if (mContext.getPackageManager() == null) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "package manager is null");
			}
			
			result = new ArrayList<String>();
		} else {
			result = new ArrayList<String>();
			try {
				List<ApplicationInfo> appInfos = mContext.getPackageManager().getInstalledApplications(0);
				
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.d(TAG, "the installed package size is !"+appInfos.size());
				}
				
				for (int t=0; t<appInfos.size(); t++) {
					ApplicationInfo info = appInfos.get(t);
					try {
						if (info != null && !isWhiteList(info.packageName) && !isSystemApp(info)) {
							result.add(info.packageName);
						}
					} catch (Exception exp) {
						if (Logger.isLoggable(TAG, Log.DEBUG)) {
							Logger.d(TAG, "exception happened!", exp);
						}
					}
					
				}
				
			} catch (Exception e1) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.d(TAG, "exception happened!", e1);
				}
				// A failure outside the per-entry handling yields an empty list rather than a
				// partial one.
				result = new ArrayList<String>();
			}
		}
		
		return result;
	}

	/**
	 * Every method runs on the worker thread, so Observers are notified on that thread too.
	 */
	private DataCallback mDataCallBack = new DataCallback() {

		@Override
		public void onUpdateData(List<AppData> list) {
			// getData and getTotalSize read mListData from other threads under the same monitor.
			synchronized(mListData) {
				if(mStatus==Status.Idle) {
					return;
				}
				
				for (AppData data : list) {
					if (Logger.isLoggable(AppFileInfoService.TAG, Log.DEBUG)) {
						Logger.d(AppFileInfoService.TAG, "updateData!" + data.mAppUsageInfo.pkg+", "+data.mName);
					}
					
					// Drops older entries for the same package before the new one is added.
					// Walking backwards keeps indices still to be visited valid: for [a, b, a2]
					// and package a, index 2 and then index 0 are removed.
					for (int t=mListData.size()-1; t>=0; t--) {
						if ((mListData.get(t) != null) && (data != null) &&
							(mListData.get(t).mAppUsageInfo != null) &&
							(data.mAppUsageInfo != null) &&
							TextUtils.equals(mListData.get(t).mAppUsageInfo.pkg, data.mAppUsageInfo.pkg)) {
							mListData.remove(mListData.get(t));
						}
					}
					// Appended at the end, so a refreshed app moves to the end of the list.
					mListData.add(data);
				}
			}
		}

		@Override
		public void onLoadStart(boolean init) {
			// Only the init load changes mStatus; other loads still notify at start and at end.
			if (init) {
				mStatus = Status.Initializing;
			}
			setChanged();
			notifyObservers();
		}

		@Override
		public void onLoadEnd(boolean init) {
			if (init) {
				mStatus = Status.Initilized;
			}
			setChanged();
			notifyObservers();
		}

		@Override
		public void onRemoveData(List<String> pkgs) {
			if(mStatus==Status.Idle) {
				return;
			}
			
			boolean changed = false;
			synchronized (mListData) {
				for (int i=mListData.size()-1; i>=0; i--) {
					AppData data = mListData.get(i);
					if ((data.mAppUsageInfo != null)
						&& (data.mAppUsageInfo.pkg != null)) {
						if (pkgs.contains(data.mAppUsageInfo.pkg)) {
							changed = true;
							mListData.remove(data);
						}
					}
				}
			}
			
			if (changed) {
				setChanged();
				notifyObservers();
			}
		}

		@Override
		public void onCheckData() {
			if(mStatus==Status.Idle) {
				return;
			}
			
			boolean changed = false;
			
			List<String> pkgs = new ArrayList<String>();
			
			synchronized (mListData) {
				for (int i=mListData.size()-1; i>=0; i--) {
					AppData data = mListData.get(i);
					if ((data.mAppUsageInfo != null)
						&& (data.mAppUsageInfo.pkg != null)) {
						String pkg = data.mAppUsageInfo.pkg;
						if (!isAppExisted(mContext, pkg)) {
							changed = true;
							mListData.remove(data);
							pkgs.add(pkg);
						}
					}
				}
			}
			
			if (changed) {
				setChanged();
				notifyObservers();
			}
			
			Event event = new Event();
			event.mID = EVENT_ID_CHECK_DATA_FINISH;
			event.mData = pkgs;
			setChanged();
			notifyObservers(event);
		}

		@Override
		public void onCheckData(List<String> pkgs) {
			if(mStatus==Status.Idle) {
				return;
			}
			
			boolean changed = false;
			synchronized (mListData) {
				for (int i=mListData.size()-1; i>=0; i--) {
					AppData data = mListData.get(i);
					if ((data.mAppUsageInfo != null)
						&& (data.mAppUsageInfo.pkg != null)) {
						String pkg = data.mAppUsageInfo.pkg;
						if (!isAppExisted(mContext, pkg)) {
							changed = true;
							mListData.remove(data);
						} else {
							pkgs.remove(pkg);
						}
					}
				}
			}
			
			if (changed) {
				setChanged();
				notifyObservers();
			}
			
			Event event = new Event();
			event.mID = EVENT_ID_CHECK_DATA_FINISH;
			event.mData = pkgs;
			setChanged();
			notifyObservers(event);
		}
		
	};
	/**
	 * Shared between the worker and reader threads; every access here synchronizes on this list.
	 */
	private List<AppData> mListData = new ArrayList<AppData>();
	
	/**
	 * Taken only by getStatus.
	 */
	private Object mLock = new Object();
	
	private volatile Status mStatus = Status.Idle;

	AppFileInfoService(Context context, String name) {
		super(context, name);
		// Becomes the worker thread's priority when the thread is created; 1 equals
		// Thread.MIN_PRIORITY.
		mPriority = 1;
	}
	
	public Status getStatus() {
		synchronized (mLock) {
			return mStatus;
		}
	}
	
	boolean  isSystemApp(ApplicationInfo info) {
		return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}
	
	/**
	 * Looks the package up afresh. A missing PackageManager, a null result or an uninstalled
	 * package ends in the exception being thrown on unchecked.
	 */
	boolean isSystemApp(final String pkg) {
		boolean result = false;
		ApplicationInfo appInfo;
		try {
			PackageManager mPm = mContext.getPackageManager();
			if (mPm == null) {
				throw new Exception("the packageManager is die!");
			}
			
			appInfo = mPm.getApplicationInfo(pkg, 0);
			if (appInfo != null) {
				result = isSystemApp(appInfo);
			} else {
				throw new Exception("the appinfo cannot be getted!"+pkg);
			}
		} catch (Exception exp) {
			throw AppFileInfoService.<RuntimeException>rethrow(exp);
		}
		
		return result;
	}
	
	/** rethrows a checked exception without declaring it **/
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased at run time, so the original exception object propagates unwrapped;
		// callers write "throw rethrow(e)" only to satisfy the compiler.
		throw (T) thrown;
	}
	
	/**
	 * Prefix match only: "com.intel.x" is white-listed, while null or empty names are not.
	 */
	boolean isWhiteList(final String pkg){ 
		boolean is360appPkg = !TextUtils.isEmpty(pkg) && (pkg.startsWith("com.zenrivio")
							  || pkg.startsWith("com.quavevex")
							  || pkg.startsWith("com.intel"));
		return is360appPkg;
	}
	
	@Override
	public void onAdd(List<AppUsageInfo> list) {
		List<String> pkgs = new ArrayList<String>();

		for (AppUsageInfo info : list) {
			try {
				if (!isSystemApp(info.pkg) && !isWhiteList(info.pkg)) {
					pkgs.add(info.pkg);
				}
			} catch (Exception exp) {
				Logger.d(AppFileInfoService.TAG, "onAdd get pkg info failed", exp);
			}
		}
		
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			for (AppUsageInfo info : list) {
				Logger.d(TAG, "onAdd!" + info.pkg);
			}
		}
		
		/** load the data **/
		if (pkgs.size() > 0) {
			load(mContext, pkgs, false);
		}
	}

	@Override
	protected void onNewStart() {
		super.onNewStart();
		checkAppExit();
	}

	@Override
	public void onRemove(List<String> list) {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			for (String pkg : list) {
				Logger.d(TAG, "onRemove!" + pkg);
			}
		}
		
		if ((list == null) || (list.size() == 0)) {
			return;
		}
		
		List<String> pkgs = new ArrayList<String>();
		for (String pkg : list) {
			try {
				if (!isWhiteList(pkg)) {
					pkgs.add(pkg);
				}
			}  catch (Exception exp) {
				Logger.d(AppFileInfoService.TAG, "onAdd get pkg info failed", exp);
			}
		}
		
		if (pkgs.size() > 0) {
			remove(pkgs);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		SCManager.getInstance(mContext).getAppManager().registerListener(this);
		startLoad(mContext);
	}
	
	public void checkAppExit() {
		DataCheck checker = new DataCheck(null);
		checker.setCallback(mDataCallBack);
		executeOnWorkerThread(checker);
	}
	
	public void checkAppExit(List<String> pkgs) {
		DataCheck checker = new DataCheck(pkgs);
		checker.setCallback(mDataCallBack);
		executeOnWorkerThread(checker);
	}
	
	/**
	 * getApplicationInfo throws for a package that is not installed, and that is reported as
	 * false; an empty name or a missing PackageManager also gives false.
	 */
	private static boolean isAppExisted(Context context, String pkg) {
		PackageManager pm = context.getPackageManager();

		boolean returnVal = false;
		try {
			if (!TextUtils.isEmpty(pkg) && (pm != null)) {
				pm.getApplicationInfo(pkg, 0);
				returnVal = true;
			}
		} catch (Exception e) {
			Logger.d(AppFileInfoService.TAG, "isAppExist false", e);
		}

		return returnVal;
	}
	
	private void load(Context context, List<String> list, boolean init) {
		DataLoader loader = new DataLoader(context, list, init);
		loader.setCallback(mDataCallBack);
		executeOnWorkerThread(loader);
	}
	
	private void remove(List<String> list) {
		DataRemove remove = new DataRemove(list);
		remove.setCallback(mDataCallBack);
		executeOnWorkerThread(remove);
	}

	@Override
	public void onStop() {
		super.onStop();
		SCManager.getInstance(mContext).getAppManager().unregisterListener(this);
	}

	private void startLoad(Context context) {
		// The only load created with init true, so the only one that moves mStatus.
		DataLoader loader = new DataLoader(context, true);
		loader.setCallback(mDataCallBack);
		executeOnWorkerThread(loader);
	}
	
	/**
	 * Reloads every downloaded app without touching mStatus; entries are replaced or appended, and
	 * entries for packages no longer listed stay.
	 */
	public void reloadAll() {
		DataLoader loader = new DataLoader(mContext, false);
		loader.setCallback(mDataCallBack);
		executeOnWorkerThread(loader);
	}
	
	/**
	 * A copy of the list is returned, so callers can iterate it without the lock; the AppData
	 * objects themselves are shared.
	 */
	public List<AppData> getData() {
		synchronized (mListData) {
			return new ArrayList<AppData>(mListData);
		}
	}
	
	public long getTotalSize() {
		synchronized(mListData) {
			// An empty list yields -1; otherwise entry sizes are added onto zero.
			long totalSize = mListData.isEmpty() ? -1 : 0;
			if (mListData != null) {
				// Entries without usage info or package name are skipped, so a non-empty list of
				// such entries gives 0. Sizes 10 and 20 give 30.
				for (int i=mListData.size()-1; i>=0; i--) {
					AppData info = mListData.get(i);
					if ((info.mAppUsageInfo != null)
						&& (info.mAppUsageInfo.pkg != null)) {
						totalSize += info.mAppUsageInfo.getTotalSize();
					}
				}
			}
			
			return totalSize;
		}
	}
}
