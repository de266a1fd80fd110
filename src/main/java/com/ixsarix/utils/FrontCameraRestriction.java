/*
 * Answers once per process whether the front camera may be used: false when the phone is
 * restricted, otherwise the hardware check's result. One lazily created singleton holds the
 * answer.
 */
package com.ixsarix.utils;

import android.content.Context;

import com.zenrivio.utils.Restriction;
import com.zenrivio.utils.Snapshot;

public class FrontCameraRestriction implements Restriction{

	private static FrontCameraRestriction instance = null;
	/**
	 * Null until the first supports call, then holds that answer, which every later call returns
	 * without checking again.
	 */
	private Boolean cachedSupport = null;

	/**
	 * Singleton Implementation
	 */
	protected FrontCameraRestriction() {
		super();
	}

	public static synchronized Restriction getInstance() {
		if (null == instance) {
			instance = new FrontCameraRestriction();
		}
		return instance;
	}

	/* This method checks front camera restriction.
	 */
	@Override
	public synchronized boolean supports(Context context) 
    {         
	    if(cachedSupport == null)
	    {
	        boolean restriction =  CommonPhoneUtils.isRestricted(context);
    		boolean supportFrontCamera = false;
    		if (!restriction) {
    			supportFrontCamera = Snapshot.getInstance().checkFrontCameraHardware(context);
    		}
    		cachedSupport = supportFrontCamera;
	    }
		return cachedSupport;
	}
}
