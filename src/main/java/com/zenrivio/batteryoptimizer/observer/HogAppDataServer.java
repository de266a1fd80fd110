/*
 * Keeps one shared hub that passes (package name, extend time) pairs to every attached observer in
 * the order they were attached. setStopPackage records one pending package and time. Later calls
 * to updateExtendTime(Context) notify observers only after that package is no longer running, then
 * clear the record so it fires once. The two-argument updateExtendTime notifies right away with
 * whatever it is given.
 */
package com.zenrivio.batteryoptimizer.observer;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.batteryadvisor.rank.utils.ApplicationManagement;

import java.util.ArrayList;
import java.util.List;

public class HogAppDataServer
{
	public interface HogAppDataObserver
	{
		void updateAppExtendTime(String packageName, int extendTime);
	}
	
	/**
	 * volatile makes sure another thread that sees a non-null value sees a fully built instance
	 * under the double-checked lock below.
	 */
	private static volatile HogAppDataServer mInstance = null;
	private static Object obj = new Object();
	private List<HogAppDataObserver> mChild = new ArrayList<HogAppDataObserver>();
	private String mPackageName;
	private int mStopAppExtendTime;

	private HogAppDataServer()
	{
		
	}
	
	public static HogAppDataServer getInstance()
	{
		if (null == mInstance)
		{
			synchronized (obj)
			{
				// Checked again under the lock so that two threads that both passed the first
				// check create only one instance.
				if (null == mInstance)
				{
					mInstance = new HogAppDataServer();
				}
			}
		}
		
		return mInstance;
	}
	
	public void attachObserver(HogAppDataObserver observer)
	{
		mChild.add(observer);
	}
	
	public void deleteObserver(HogAppDataObserver observer)
	{
		mChild.remove(observer);
	}
	
	public void notifyObserverExtendTime(String packageName, int extendTime)
	{
		for(HogAppDataObserver observer : mChild)
		{
			observer.updateAppExtendTime(packageName, extendTime);
		}
	}
	
	public void setStopPackage(String packageName, int stopExtendTime)
	{
		mPackageName = packageName;
		mStopAppExtendTime = stopExtendTime;
	}
	
	public void updateExtendTime(Context context)
	{
		// Fires only for a recorded package with a positive time that has stopped. For example,
		// setStopPackage("p", 30) while p runs does nothing here; once p stops, observers get
		// ("p", 30) and the record resets. A time of 0 or less never notifies.
		if(!TextUtils.isEmpty(mPackageName) 
			&& mStopAppExtendTime > 0 
			&& !ApplicationManagement.isRunning(context, mPackageName))
		{			
			notifyObserverExtendTime(mPackageName, mStopAppExtendTime);
			mPackageName = null;
			mStopAppExtendTime = -1;
		}
	}
	
	public void updateExtendTime(String packageName, int extendTime)
	{
		notifyObserverExtendTime(packageName, extendTime);
	}
}
