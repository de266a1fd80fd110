/*
 * Shared hub that sends a hog-app summary (extend time and app count) to view observers. Attach,
 * delete and the snapshot taken in updateHogApps all lock on the observer list itself, so they
 * never change or read it at the same time.
 */
package com.zenrivio.batteryoptimizer.observer;

import android.util.Log;
import com.intel.android.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class HogAppViewServer
{
	private static String TAG = "HogAppDataServer";
	public interface HogAppViewObserver
	{
		void onHogAppsChanged(int extendTime, int count);
	}
	
	private static volatile HogAppViewServer mInstance = null;
	
	private List<HogAppViewObserver> mChild = new ArrayList<HogAppViewObserver>();
	
	private HogAppViewServer()
	{
		
	}
	
	public static HogAppViewServer getInstance()
	{
		if (null == mInstance)
		{
			// The class object serves as the lock, and the volatile field publishes the built
			// instance to threads that skip the lock.
			synchronized (HogAppViewServer.class)
			{
				if (null == mInstance)
				{
					mInstance = new HogAppViewServer();
				}
			}
		}
		
		return mInstance;
	}
	
	public void attachObserver(HogAppViewObserver observer)
	{
		synchronized (mChild)
		{
			mChild.add(observer);
		}
	}
	
	public void deleteObserver(HogAppViewObserver observer)
	{
		synchronized (mChild)
		{
			mChild.remove(observer);
		}
	}
	
	public void updateHogApps(int extendTime, int size)
	{
		if(Logger.isLoggable(TAG, Log.DEBUG)) 
		{ 
			Logger.debug("updatehogApps", "extendTime=" + extendTime + ";size = "+ size);
		}
		
		// Copy the observers so they are notified outside the lock
		List<HogAppViewObserver> list = null;
		synchronized (mChild)
		{
			// Because dispatch walks this copy, an observer may attach or delete observers from
			// inside its callback without a ConcurrentModificationException. Such changes take
			// effect from the next update.
			list = new ArrayList<HogAppViewServer.HogAppViewObserver>(mChild);
		}
		
		for (HogAppViewObserver observer : list)
		{
			observer.onHogAppsChanged(extendTime, size);
		}
	}

}
