/*
 * Lists running processes as package-name and pid pairs, either on the caller's thread or by
 * queuing requests for one background worker. On API 22 and above, and always on the worker, the
 * list comes from parsing the output of the ps command; below API 22 the synchronous path asks
 * ActivityManager instead. notifyAsync adds a request to a shared queue and wakes the worker. The
 * worker scans once, gives that result to every request queued so far, then waits again. The
 * singleton starts this thread on creation, and its loop never ends.
 */
package com.zenrivio.runningappinfo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

public class RunningProcessReader {
    
	private static final String TAG = "RunningProcessReader";
	
	public static enum ProcessType {
		GET_ALL,
		IGNORE_FLAG_SYSTEM,
		IGNORE_FLAG_UPDATED_SYSTEM_APP;
	}
	
	private static Pattern pidPattern = Pattern.compile("(\\d+).+?\\s+[DNRSTZ]\\s+(.+)$");
	
	ProcessType mProcessType;
	/**
	 * This flag is true while a scan and its callbacks run, and is read and written under
	 * syncObject; notifyAsync skips notify during that time.
	 */
	boolean isThreadRunning;
	
	/**
	 * Pending requests. Adds, the copy and the clear use the Vector's own lock; the emptiness
	 * check before waiting is done under syncObject.
	 */
	Vector<RunningProcessRequest> callbackVector = new Vector<RunningProcessRequest>();
	
	private static RunningProcessReader mInstance = null;
	
	Context mContext;
	
	Object syncObject = new Object();

	Thread processListThread = new Thread("RunningProcessList"){
		public void run() {
			while (true){
				synchronized (syncObject) {
					try {
						// The check and the wait share syncObject, and notifyAsync adds its
						// request before taking that lock. A request is therefore either seen here
						// or arrives while the thread waits, so no wakeup is lost.
						while (callbackVector.isEmpty()) {
							syncObject.wait();
						}
					} catch (InterruptedException e) {
						// After an interrupt the thread logs and goes on to scan, even with an
						// empty queue, then returns to waiting.
						Logger.error(TAG, "exception ex");
					}
				}
				
				synchronized (syncObject) {
					isThreadRunning = true;
				}
				
				// The scan runs before the queue is copied, so requests added during the scan also
				// receive this result.
				Vector<RuningProcessInfo> mVector = getRunningProcessInfo();
				
				Vector<RunningProcessRequest> requests;
				synchronized (callbackVector) {
					// Copying and clearing under the queue's lock lets the callbacks run without
					// holding it; later requests wait for the next round. Every callback in a
					// round gets the same Vector instance.
					requests = new Vector<RunningProcessRequest>(callbackVector);
					callbackVector.clear();
				}
			    Iterator<RunningProcessRequest> iterator = requests.iterator();
				while(iterator.hasNext()) {
					RunningProcessRequest request = iterator.next();
					request.callback.onOperationFinished(mVector);
				}		
				
				synchronized (syncObject) {
					isThreadRunning = false;
				}
			}
		}
	};

	String re1 = ".*?";
	String re2 = "\\d+";
	String re3 = ".*?";
	String re4 = "\\d+";
	String re5 = ".*?";
	String re6 = "(\\d+)";
	String re7 = ".*?";
	String re8 = "((?:[a-z][a-z\\.\\d\\-]+)\\.(?:[a-z][a-z\\.\\d\\-]+))(?![\\w\\.])";
	Pattern p = Pattern.compile(re1 + re2 + re3 + re4 + re5 + re6 + re7 + re8, 34);

	/**
	 * Synchronized so only one instance, and so only one worker thread, is ever created.
	 */
	public synchronized static RunningProcessReader getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new RunningProcessReader(context);
		}
		return mInstance;
	}

	private RunningProcessReader(Context context) {
		// Only the application context is kept, because the singleton outlives its callers.
		mContext = context.getApplicationContext();
		processListThread.start();
	}

	private ArrayList<String> getRunningAppList(ProcessType processType) {
 
		// Use PackageManager to get the list of packages
		final PackageManager packageManager = mContext.getApplicationContext()
				.getPackageManager();
		// Installed packages
		List<ApplicationInfo> applicationInfos = packageManager
				.getInstalledApplications(0);

		ArrayList<String> lstAppInfo = new ArrayList<String>();
		for (ApplicationInfo appInfo : applicationInfos) {

			// Check only for the user apps based on type
			if ((processType == ProcessType.IGNORE_FLAG_SYSTEM
					&& ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? true
							: false))
					|| (processType == ProcessType.IGNORE_FLAG_UPDATED_SYSTEM_APP && ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 ? true
							: false))) {
				continue;
			}

			try {

				PackageInfo packageInfo;
				packageInfo = packageManager.getPackageInfo(
						appInfo.packageName, 0);
				lstAppInfo.add(appInfo.packageName);

				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, " uid " + appInfo.uid + " pkg "
							+ appInfo.packageName);

				}
			} catch (NameNotFoundException e) {
				Logger.warn("ERROR", "we could not get the user's apps", e);
			}
		}
		return lstAppInfo;
	}

	private Vector<RuningProcessInfo> getRunningProcessInfo() {
		Vector<RuningProcessInfo> lstRunningProcess = new Vector<RuningProcessInfo>();
        
		String psOutput = runPSCommand();
        if (!TextUtils.isEmpty(psOutput)){
            // Must match the separator that runPSCommand appends after each output line.
            final String token = "#09#99#";
            String[] lines = psOutput.split(token);
            Logger.debug(TAG, "size: " + lines.length);
            int i = 0;
            String pkgNeedToIgnore = mContext.getPackageName();           
            for (String sz : lines) {
            	Logger.debug(TAG, "index: " + i++);
                // Columns are split on runs of spaces; index 1 is the pid and index 8 the name.
                // Example: "u0_a45 1234 180 1000 2000 ffffffff 00000000 S org.demo.app:svc" gives
                // pid 1234 and name org.demo.app:svc.
                String[] r_values = sz.split("[ ]{1,}");
                if (r_values.length >= 9) {
                	// Only names containing a dot are kept, and this test comes before
                	// Integer.valueOf, so a row whose ninth column has no dot is never parsed for
                	// a pid.
                	if (r_values[8].contains(".")) {
                		// Only an exact match with this app's package is skipped; its processes
                		// with a ":" suffix are kept.
                		if (r_values[8].equals(pkgNeedToIgnore)) {
                			continue;
                		}
                		String strProcessName = r_values[8];
                		int colon = r_values[8].indexOf(":");
                		if (colon != -1) {
                			strProcessName = r_values[8].substring(0, colon);
                		}
                		RuningProcessInfo info = new RuningProcessInfo();
                		int pid = Integer.valueOf(r_values[1]);
                		
                		// The stored name keeps any ":" suffix, while the stripped name is only
                		// logged: in the example the list gets org.demo.app:svc and the log shows
                		// org.demo.app.
                		info.setPkgName(r_values[8]);
                		info.setPid(pid);
                		lstRunningProcess.add(info);
                		           			                	
                		if (Logger.isLoggable(TAG, Log.DEBUG)) {
                			Logger.debug(TAG, "Package Name = " + strProcessName                       			
                					+ ", pid="
                					+ pid);
                				}                      
                	}
                }
            }
        }
        
    	return lstRunningProcess;   	
	}
	
	private final Map<Integer, String> pidNames = new HashMap<Integer, String>();
	
	/**
	 * Synchronized on the reader, so the worker and a caller of getRunningProcessInfoList never
	 * run ps at the same time. The token follows every line, and its trailing copy yields no extra
	 * element when split. On an IOException the method returns an empty string, which the parser
	 * turns into an empty list.
	 */
	private synchronized String runPSCommand() {
        String res = "";
        final StringBuffer buf = new StringBuffer();
        try {
            Process localProcess = Runtime.getRuntime().exec("ps");
            BufferedReader local = new BufferedReader(new InputStreamReader( localProcess.getInputStream()));                 
            pidNames.clear();                                                                       
            
            String line;
            while ((line = local.readLine()) != null ) {
               Logger.debug(TAG, "Line " + line);
	             buf.append(line);                
               final String token = "#09#99#";  
               buf.append(token);
            }
            res = buf.toString();
            local.close();
            localProcess.destroy();
         } catch (IOException e) {
         }
         return res;
     }	
	
	public Vector<RuningProcessInfo> getRunningProcessInfoList() {
		Vector<RuningProcessInfo> vector = null;
		// Blocks the caller. Below API 22 it reads ActivityManager instead of running ps.
		if (Build.VERSION.SDK_INT >= 22) {
			vector = getRunningProcessInfo();
		} else {			
            vector = new Vector<RuningProcessInfo>();
			final ActivityManager am = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			if (am != null) {
				final List<ActivityManager.RunningAppProcessInfo> procList = am
						.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo process : procList) {
					RuningProcessInfo info = new RuningProcessInfo();
					info.setPid(process.pid);
					// Only the first package of each process is recorded.
					info.setPkgName(process.pkgList[0]);
					vector.add(info);

				}
			}
		}
		return vector;
	}
	
	public void notifyAsync(RunningProcessRequest request) {
		// Added before taking syncObject, so a worker that is waiting finds the request once
		// notified, and a running worker sees it before it next waits.
		callbackVector.add(request);
		Logger.debug(TAG, "notifyAsync");
     	synchronized (syncObject) {
			if (isThreadRunning == false) {
				syncObject.notify();
				Logger.debug(TAG, "syncObject.notify();");
			}
		}		
	}
}
