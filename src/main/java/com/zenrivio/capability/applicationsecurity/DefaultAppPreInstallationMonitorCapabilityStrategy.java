/*
 * Default rule for the composite monitor: only children that are monitor capabilities and report
 * support count. isSupported is true once one such child exists. Registration and unregistration
 * go to each such child, and other children are skipped.
 */
package com.zenrivio.capability.applicationsecurity;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.capability.Capability;

import java.util.Collection;

public class DefaultAppPreInstallationMonitorCapabilityStrategy implements AppPreInstallationMonitorCapabilityStrategy
{
    public static final String TAG = "DefaultAppPreInstallationMonitorCapabilityStrategy";

    public DefaultAppPreInstallationMonitorCapabilityStrategy()
    {
		
	}
    
    public DefaultAppPreInstallationMonitorCapabilityStrategy(Context context, AttributeSet attrs) { }
    
	@Override
	public boolean isSupported(Collection<Capability> capabilities)
	{
		// A null or empty collection gives false here and in both registration methods, so a
		// composite with no children reports no support.
		if (capabilities == null || capabilities.size() == 0)
		{
			return false;
		}		
		
		for (Capability item : capabilities)
		{
			if (item instanceof AppPreInstallationMonitorCapability)
			{
				if (item.isSupported())
				{
					return true;
				}
			}
		}    
		
		return false;
	}

	@Override
    public boolean registerObserver(Collection<Capability> capabilities, AppPreInstallationMonitorCapability.AppPreInstallationObserver observer, int flags) 
    {
		if (capabilities == null || capabilities.size() == 0)
		{
			return false;
		}		
		
		for (Capability item : capabilities)
		{
			// Unsupported children never receive the observer. For example, with children A
			// (supported) and B (not), only A is registered and the call returns true.
			if (item instanceof AppPreInstallationMonitorCapability && item.isSupported())
			{
				((AppPreInstallationMonitorCapability)item).registerObserver(observer, flags);
			}
		}
		
        // True for any non-empty collection, even if no child passed the filter and nothing was
        // registered.
        return true;
    }

	@Override
    public boolean unregisterObserver(Collection<Capability> capabilities, AppPreInstallationMonitorCapability.AppPreInstallationObserver observer) 
    {
		if (capabilities == null || capabilities.size() == 0)
		{
			return false;
		}		
		
		for (Capability item : capabilities)
		{
			// Uses the same filter as registration, so the children unregistered match the
			// registered ones as long as each child's isSupported gives the same answer both
			// times.
			if (item instanceof AppPreInstallationMonitorCapability && item.isSupported())
			{
				((AppPreInstallationMonitorCapability)item).unregisterObserver(observer);
			}
		}
		
        return true;
    }
}
