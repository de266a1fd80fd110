/*
 * Looks up the "mfe:CapabilityManager" service once, when it is constructed, and forwards
 * capability lookups to it. If the service lookup yielded null, every lookup returns null instead
 * of failing.
 */
package com.zenrivio.capability;

import android.content.Context;

import com.intel.android.service.ServiceManager;

public class CapabilityManagerDelegate implements CapabilityManager 
{
	public static final String TAG = "CapabilityManagerDelegate";

	private CapabilityManager mCapMgr = null;

	public CapabilityManagerDelegate(Context context) 
	{
		mCapMgr = (CapabilityManager) ServiceManager.getInstance(context).getService("mfe:CapabilityManager");
	}

	@Override
	public Capability getCapability(String name) 
	{
		return ((mCapMgr != null) ? mCapMgr.getCapability(name) : null);
	}
}
