/*
 * Holds one application's data: package name, system flag, hash, version, an id, and CPU, memory
 * and sent/received network counts. Constructors or setters fill the values and getters read them
 * back. No method checks or changes a value, except getTotalNetworkBytes, which adds the two
 * network counts.
 */
package com.zenrivio.newphoneutility.utils;

/**
 * AppInfo class holds the information of  an application
 * 
 */

public class AppInfo
{
    private long cpuUsage;
    private String hash;
    /**
     * No constructor sets id, so it stays 0 until setId is called.
     */
    private int id;
    private boolean isSystemApp;
    private long memoryUsage;
    private long networkRx;
    private long networkTx;
    private String packageName;
    private int version;
    
    public AppInfo()
    {
    }
    
    /**
     * Leaves packageName and hash null, version and id 0, and isSystemApp false.
     */
    public AppInfo(final long cpuUsage, final long memoryUsage,final long networkTx,final long networkRx) {
    	this.cpuUsage = cpuUsage;
    	this.memoryUsage = memoryUsage;
    	this.networkTx=networkTx;
    	this.networkRx=networkRx;
    }
	/**
	 * Like the usage-only constructor but also records the package name; hash stays null and
	 * version 0.
	 */
	public AppInfo(String packageName, long cpuUsage, long memoryUsage,long networkTx,final long networkRx) {
		this.packageName = packageName;
		this.cpuUsage = cpuUsage;
		this.memoryUsage = memoryUsage;
		this.networkTx=networkTx;
		this.networkRx=networkRx;
	}

    /**
     * Sets every field except id.
     */
    public AppInfo(String packageName, boolean isSystemApp, String hash,
			int version, long cpuUsage, long memoryUsage, long networkTx, long networkRx) {
		this.packageName = packageName;
		this.isSystemApp = isSystemApp;
		this.hash = hash;
		this.version=version;
		this.cpuUsage=cpuUsage;
		this.memoryUsage=memoryUsage;
		this.networkTx=networkTx;
		this.networkRx=networkRx;
	}
    
	public long getCpuUsage() {
        return cpuUsage;		
    }
	
	public String getHash()
    {
    	return hash;
    }
	
	public int getId()
    {
        return id;
    }
	
	public long getMemoryUsage() 
	{
		return memoryUsage;
	}
	
	public long getNetworkRx() {
		return networkRx;
	}
	
	public long getNetworkTx() {
		return networkTx;
	}
    
	public String getPackageName()
    {
        return packageName;
    }
	
	/**
	 * Sums sent and received counts, e.g. 1500 tx + 500 rx gives 2000; long addition wraps
	 * silently if the sum passes Long.MAX_VALUE.
	 */
	public long getTotalNetworkBytes() {
		return (this.networkTx + this.networkRx);
	}
	
	public int getVersion()
    {
    	return version;
    }
	
	public boolean isSystemApp()
    {
    	return isSystemApp;
    }
	
	public void setCpuUsage(long cpuUsage)
	{
		this.cpuUsage = cpuUsage;
	}
	
	public void setHash(String hash)
    {
    	this.hash = hash;
    }
	
	public void setId(int id)
    {
        this.id = id;
    }
	
	public void setMemoryUsage(long memoryUsage) 
	{
		this.memoryUsage = memoryUsage;
	}
	
	public void setNetworkRx(long networkRx) 
	{
		this.networkRx = networkRx;
	}
	
	public void setNetworkTx(long networkTx) 
	{
		this.networkTx = networkTx;
	}
	
    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }
    
    public void setSystemApp(boolean isSystemApp)
    {
    	this.isSystemApp = isSystemApp;
    }
    
    public void setVersion(int version)
    {
    	this.version = version;
    }
}
