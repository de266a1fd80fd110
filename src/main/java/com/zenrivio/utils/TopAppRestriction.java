/*
 * Provides one lazily created shared instance whose supports check always returns true, whatever
 * context it is given.
 */
package com.zenrivio.utils;

import android.content.Context;

public class TopAppRestriction
                implements Restriction
{

    private static TopAppRestriction sInstance = null;

    /**
     * Creation happens under the class lock, so concurrent first calls receive the same instance.
     */
    public static synchronized Restriction get()
    {
        if (sInstance == null)
            sInstance = new TopAppRestriction();

        return sInstance;
    }

    @Override
    public synchronized boolean supports(Context context)
    {
    	boolean ret = true;
        return ret;
    }
    
}
