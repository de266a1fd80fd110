/*
 * Composite pre-installation monitor capability. The inflater hands it child monitor capabilities
 * and, optionally, a strategy through addItem. Support checks, observer registration and
 * unregistration are all passed to the current strategy together with the list of children. Unless
 * the inflater supplies a different strategy, the default strategy is used, so results depend on
 * which children report support.
 */
package com.zenrivio.capability.applicationsecurity;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.inflater.Inflater;
import com.zenrivio.capability.Capability;

import java.util.LinkedList;
import java.util.List;

public class AppPreInstallationMonitorCapabilityImpl implements Inflater.ItemContainer<Object>, AppPreInstallationMonitorCapability
{
	public static final String TAG = "AppPreInstallationMonitorCapabilityImpl";
	
	/**
	 * Children kept in the order they were added. The list is final, so a new strategy still sees
	 * every child added earlier.
	 */
	private final List<Capability> mCapabilities = new LinkedList<Capability>();
    
    private AppPreInstallationMonitorCapabilityStrategy mStrategy = new DefaultAppPreInstallationMonitorCapabilityStrategy();
    
    public AppPreInstallationMonitorCapabilityImpl(Context context) { }
    
    public AppPreInstallationMonitorCapabilityImpl(Context context, AttributeSet attrs) { }
    
    @Override
	public void addItem(Object obj) 
    {
        // The capability check comes first, so an object that is both a capability and a strategy
        // is kept as a child, not used as the strategy.
        if (obj instanceof AppPreInstallationMonitorCapability)
        {
            mCapabilities.add((Capability) obj);
            
            if (Logger.isLoggable(TAG, Log.DEBUG))
            {
                Logger.debug(TAG, "addItem() " + obj.getClass().getName());
            }
        }
        else if (obj instanceof AppPreInstallationMonitorCapabilityStrategy)
        {
        	// A later strategy replaces the default or an earlier one. Children added before or
        	// after it are all passed to it.
        	mStrategy = (AppPreInstallationMonitorCapabilityStrategy) obj;
        	
            if (Logger.isLoggable(TAG, Log.DEBUG))
            {
                Logger.debug(TAG, "addItem() " + obj.getClass().getName());
            }
        }        
        else
        {
            if (Logger.isLoggable(TAG, Log.WARN))
            {
                Logger.warn(TAG, "addItem() doens't support " + obj.getClass().getName());
            }           
        }
	}

    @Override
	public boolean isSupported() 
    {        
        // With the default strategy this is true only if at least one child reports support. With
        // no children it is false.
        return mStrategy.isSupported(mCapabilities);
	}
   
    @Override
	public String getName() 
    {
        return "mfe:AppPreInstallationMonitorCapability";
	}

    @Override
	public void onFinishInflate() 
    {
        
	}

    @Override
	public void registerObserver(AppPreInstallationMonitorCapability.AppPreInstallationObserver observer, int flags) 
    {    	
		if (mStrategy != null)
		{
			// The flags go unchanged to the strategy, which with the default strategy passes them
			// to each supported child.
			mStrategy.registerObserver(mCapabilities, observer, flags);
		}
	}

    @Override
	public void unregisterObserver(AppPreInstallationMonitorCapability.AppPreInstallationObserver observer) 
    {
		if (mStrategy != null)
		{
			mStrategy.unregisterObserver(mCapabilities, observer);
		}
	}
}
