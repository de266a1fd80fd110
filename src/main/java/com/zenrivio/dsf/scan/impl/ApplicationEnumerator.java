/*
 * Enumerates installed applications as scan objects, one per package name, for scanners of app
 * content. The package list comes from one of three sources: a single name, a list the caller
 * supplies, or the package manager. When it comes from the package manager, it can be limited to
 * non-system apps, and apps that a subclass's bypassApp rejects are left out. The first hasNext,
 * next or reset call builds the list, and it is then kept. Each next wraps the following name in
 * an AppScanObj tagged with the current urgency and a progress fraction, and reset rewinds that
 * same list.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.intel.android.debug.Tracer;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ScanObj;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class ApplicationEnumerator implements ContentEnumerator {
	protected final Context mContext;
	private int mTotal, mUrgency;
	private List<String> mApps = null;
	private Iterator<String> mItor = null;
	private final String mSinglePackageName;
	private boolean mCustomizeApps = false;
	private List<String> mCustomizeList = null;
	private int mEnumerated = 0;
	private float mWeight = 1.0f;
	private final boolean mDownloadedOnly;

	public ApplicationEnumerator(Context context, String packageName) {
		mContext = context.getApplicationContext();
		mSinglePackageName = packageName;
		mDownloadedOnly = false;
		Tracer.register(this, "ApplicationEnumerator");
	}

	public ApplicationEnumerator(Context context, List<String> applist) {
		mContext = context.getApplicationContext();
		mSinglePackageName = null;
		mDownloadedOnly = false;
		// mCustomizeApps makes getApps copy this list instead of querying the package manager. The
		// copy is taken at first use, so edits to the caller's list after that point are not seen.
		mCustomizeApps = true;
		mCustomizeList = applist;
	}

	public ApplicationEnumerator(Context context, boolean downloadedOnly) {
		mContext = context.getApplicationContext();
		mDownloadedOnly = downloadedOnly;
		mSinglePackageName = null;
		Tracer.register(this, "ApplicationEnumerator");
	}

	private List<String> getApps() {
	    List<String> lst = new LinkedList<String>();
		if (mSinglePackageName != null) {
			lst.add(mSinglePackageName);
		} else {
		    if (mCustomizeApps) {
		        lst.addAll(mCustomizeList);
		    } else {
		        PackageManager pm;
		        List<ApplicationInfo> appList = null;
		        pm = getContext().getPackageManager();
		        if (pm != null) {
		            // Any failure from the query leaves appList null, which yields an empty
		            // package list rather than an exception.
		            try {
		                appList = pm.getInstalledApplications(0);
		            } catch (Exception e) {
		            }
		        }
		        
		        if (appList != null) {
		            for (final ApplicationInfo ai : appList) {
		                // Downloaded-only mode drops both preinstalled system apps and system apps
		                // that have been updated.
		                if (mDownloadedOnly && ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ||
		                    (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)) {
		                    continue;
		                }
		
		                if (!bypassApp(ai)) {
		                    lst.add(ai.packageName);
		                }
		            }
		        }
		    }
		}

		return lst;
	}

	private void initAppList() {
		mApps = getApps();
		mItor = mApps.iterator();
		mTotal = mApps.size();
	}

	/**
	 * Subclass hook: returning true leaves the app out of the enumerated list. The default keeps
	 * every app.
	 */
	protected boolean bypassApp(ApplicationInfo app) {
		return false;
	}

	@Override
	public void close() {
	}

	protected final Context getContext() {
		return mContext;
	}

	@Override
	public String getEnumeratorName() {
		return this.getClass().getName();
	}

	@Override
	public String getSupportedContentType() {
		return ContentType.APP.getTypeString();
	}

	@Override
	public float getWeight() {
		return mWeight;
	}

	@Override
	public boolean hasNext() {
		if (mApps == null) {
			initAppList();
		}

		return mItor.hasNext();
	}

	@Override
	public ScanObj next() {
		if (mApps == null) {
			initAppList();
		}

		// The loop runs at most once. It either returns the next object or breaks when the
		// iterator is exhausted, so next returns null at the end instead of throwing.
		while (true) {
		    String pkg;

		    try {
		        pkg = mItor.next();
		    } catch (NoSuchElementException e) {
		        break;
		    }
		    
    		AppScanObj obj = new AppScanObj(getContext(), pkg);
    		mEnumerated++;
    		// Progress is the share of the list handed out so far, capped at 1.0 for the last
    		// item. With 4 apps, the calls yield 0.25, 0.5, 0.75 and 1.0.
    		obj.attachToken("DeviceContentEnumerator.Progress", (mEnumerated < mTotal) ?
    		        (float) mEnumerated / mTotal : 1.0f);
    		obj.setUrgency(mUrgency);
    		return obj;
		}

	    return null;
	}

	@Override
	public void open() {
	}

	@Override
	public void reset() {
		if (mApps == null) {
			initAppList();
		}

		// Only the iterator and the counter start over. The package list built on first use is
		// reused, so apps installed since then are not included.
		mItor = mApps.iterator();
		mEnumerated = 0;
	}

	public final void setUrgency(int urg) {
		mUrgency = urg;
	}

	public void setWeight(float weight) {
		mWeight = weight;
	}
}
