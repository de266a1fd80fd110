/*
 * Holds a timestamp in milliseconds and a description, returned as one entry of the lists from
 * getSecurityLogs.
 */
package com.zenrivio.securityscancontrol;

public class SecurityScanLog 
{
	private long mTimeMillis; 
	private String mDescription;
	
	public SecurityScanLog(long time, String description)
	{
		mTimeMillis = time;
		mDescription = description;
	}
	
	public String getDescription()
	{
		return mDescription;
	}
	
    public long getTimeMillis()
    {
    	return mTimeMillis;
    }
}
