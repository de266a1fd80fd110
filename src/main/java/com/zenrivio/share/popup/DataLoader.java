package com.zenrivio.share.popup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.intel.android.concurrent.AsyncExecutor;
import com.zenrivio.resources.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A data loader will load data
 * 
 */
final class DataLoader {
	
	/**
	 * Holds the application context, so the loader keeps no reference to the context passed in.
	 */
	private Context mContext;
	private int mLoadSize = 0;
	private int mAllMatchedSize = 0;
	private String mMimeType = "text/plain";
	/**
	 * Also serves as the monitor that load completion is announced on and that waitFinish() blocks
	 * on.
	 */
	private AtomicBoolean mDataReady = new AtomicBoolean(false); 
	private List<ShareData> mData = new ArrayList<ShareData>();
	
	private Runnable mLoadRunnable = new Runnable() {
		@Override 
		public void run() {
			// Reset on every run, so a repeated load() starts from an empty list and
			// isLoadFinish() reports false until the run ends.
			mData.clear();
			mDataReady.set(false);
			
			List<ShareData> matched = new ArrayList<ShareData>();
			PackageManager pm = mContext.getPackageManager();
			if (pm != null) {
				Intent intent = new Intent(Intent.ACTION_SEND).setType(mMimeType);
				List<ResolveInfo> ris = pm.queryIntentActivities(intent, 0);
				for(ResolveInfo ri : ris) {
					ShareData data = new ShareData();
					data.component = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
					data.label = ri.loadLabel(pm).toString();
					data.icon = ri.loadIcon(pm);
					matched.add(data);
				}
			}
			
			// Taken before default entries are moved out of matched, so it counts every activity
			// that accepts ACTION_SEND for the MIME type.
			mAllMatchedSize = matched.size();
			
			// retrieve those default list from package list
			String pkgArr[] = mContext.getResources().getStringArray(R.array.share_default_list);
			// Result order follows the default array, not the query order.
			for(String pkg : pkgArr) {
				Iterator<ShareData> iterator = matched.iterator();
				while (iterator.hasNext()) {
					ShareData data = iterator.next();
					// Each entry takes the first remaining activity of that package. Removing it
					// means a package listed twice takes its next activity rather than the same
					// one again.
					if (pkg.equals(data.component.getPackageName())) {
						mData.add(data);
						iterator.remove();
						break;
					}
				}
			}
		
			// if load size specified, trim the default items down to it, or
			// fill up from the matched list when no default item was found
			if (mLoadSize > 0) {
				int offset = mData.size() - mLoadSize;
				if (offset > 0) { 
					mData = mData.subList(0, mLoadSize);
				} else if (offset < 0) {
					// in case default list do not have any item matched
					if (mData.size() == 0) {
						for(ShareData data : matched) {
							mData.add(data);
							offset ++;
							if (offset < 0) {
								continue;
							} else {
								break;
							}
						}
					}
				}
			}
			
			// Set before notifyAll so the woken waiter's loop condition sees true and exits.
			mDataReady.set(true);
			
			synchronized(mDataReady) {
				mDataReady.notifyAll();
			}
		}
	};
		
	/**
	 * Constructor
	 * @param context whose application context is used to query the share items
	 * @param mimetype which used MIME type to query the share item
	 */
	DataLoader(Context context, String mimetype) {
		mContext = context.getApplicationContext();
		mMimeType = mimetype;
	}
	
	/**
	 * Get all of matched count
	 * @return an all of matched item count
	 */
	public int getAllMatchedCount() {
		return mAllMatchedSize;
	}
	
	/**
	 * Get the data from loader
	 * @return may below type
	 * 		   1. empty list which means no any match was found
	 * 		   2. a list which contains one or more matched data 
	 */
	public List<ShareData> getData() {
		return mData;
	}
	
	/**
	 * Get the MIME type
	 * @return the MIME type which was used in query the share item
	 */
	public String getMimeType() {
		return mMimeType;
	}
	
	/**
	 * Check the loading is finished or not
	 * @return true if loading is finished else false 
	 */
	public boolean isLoadFinish() {
		return mDataReady.get();
	}
	
	/**
	 * Start loading 
	 */
	public void load() {
		mDataReady.set(false);
		AsyncExecutor.getInstance().post(mLoadRunnable);
	}
	
	/**
	 * Set max item number need to retrieve
	 * @param size which less or equals zero presenting retrieve all 
	 */
	public void setLoadSize(int size) {
		mLoadSize = size;
	}
	
	/**
	 * Stop loading
	 */
	public void stop() {
		AsyncExecutor.getInstance().removeCallbacks(mLoadRunnable);
	}
	
	/**
	 * Make current thread wait until load action is completed
	 */
	public void waitFinish() {
		synchronized(mDataReady) {
			// Loops so spurious wakeups and swallowed interruptions never return before the data
			// is ready.
			while (!mDataReady.get()) {
				try {
					mDataReady.wait();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}
	
	/**
	 * A ShareData present an share data, store share package component, 
	 * icon and label resource
	 */
	public class ShareData {
		ComponentName component;
		Drawable icon;
		String label;
	}
	
}
