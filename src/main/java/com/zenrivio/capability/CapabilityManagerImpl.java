/*
 * Managed service registered under "mfe:CapabilityManager", the same name the delegate looks up.
 * The inflater feeds it Capability objects through addItem, and it stores them by their own
 * getName. getCapability is a plain map lookup by that name. Its lifecycle hooks do nothing.
 */
package com.zenrivio.capability;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.service.ManagedService;
import com.intel.android.inflater.Inflater;

import java.util.HashMap;
import java.util.Map;

public class CapabilityManagerImpl implements ManagedService, Inflater.ItemContainer<Object>, CapabilityManager
{
	public static final String TAG = "CapabilityManagerImpl";
	
	private Map<String, Capability> mCapabilities = new HashMap<String, Capability>();
	
	public CapabilityManagerImpl(Context context) {}
	
	public CapabilityManagerImpl(Context context, AttributeSet attrs) { }    
	
	@Override
	public String getName() 
	{
		return "mfe:CapabilityManager";
	}

	@Override
	public void initialize() 
	{
		
	}
	
	@Override
	public void onFinishInflate() 
	{
		
	}
    
	@Override
	public void reset() 
	{
		
	}
	
	@Override
	public void onLowMemory() 
    {
		
	}
	
	public void onConfigurationChanged() 
	{
		
	}
	
	@Override
	public void addItem(Object obj) 
	{
		if (obj instanceof Capability)
		{
			final Capability entry = (Capability) obj;
			// Keyed by the capability's own name, so a later item with the same name replaces the
			// earlier one.
			mCapabilities.put(entry.getName(), entry);		
		}
		else
		{
			// Anything that is not a Capability is dropped and only logged at warn level.
			if (Logger.isLoggable(TAG, Log.WARN))
			{
				Logger.warn(TAG, "addItem() doens't support " + obj.getClass().getName());
			}			
		}
	}

	@Override
	public Capability getCapability(String name) 
	{
		// Returns null for a name that was never added.
		return mCapabilities.get(name);
	}
}
