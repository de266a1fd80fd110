/*
 * Holds one update entity's progress and outcome: its status, sizes, retry count, error code,
 * time, and old and new version strings. It is the argument to
 * UpdateProfileCB.reportUpdateProfile, and each field is set in the constructor and only read
 * afterward.
 */
package com.zenrivio.engine;

public class UpdateProfile {
    private int		entityType;
    private int		updateStatus;
	private int		totalSize;
	private int		startSize;
	private int		downloadedSize;
	private int		retryCount;
	private int		errorCode;
	private int		time;
    private String	oldVer;
   private String	newVer;

    /**
     * The eight int parameters share one type, so transposed arguments still compile. No ranges
     * are checked, so a downloadedSize larger than totalSize is kept as given.
     */
    public UpdateProfile(int entityType, int updateStatus, int totalSize, int startSize, int downloadedSize, int retryCount, int errorCode, int time, String oldVer, String newVer)
    {
        this.entityType = entityType;
        this.updateStatus = updateStatus;
		this.totalSize = totalSize;
		this.startSize = startSize;
		this.downloadedSize = downloadedSize;
		this.retryCount = retryCount;
		this.errorCode = errorCode;
		this.time = time;
        this.oldVer = oldVer;
       this.newVer   = newVer;
    }

	public int getDownloadedSize()
	{
		return downloadedSize;
	}

    public int	getEntityType ()
    {
		return entityType;
    }

	public int getErrorCode()
	{
		return errorCode;
	}

    public String getNewVer()
    {
       return newVer;
    }

    public String getOldVer()
    {
        return oldVer;
    }

	public int getRetryCount()
	{
		return retryCount;
	}

	public int getStartSize()
	{
		return startSize;
	}

	public int getTime()
	{
		return time;
	}

	public int getTotalSize()
	{
		return totalSize;
	}

    public int	getUpdateStatus()
    {
		return updateStatus;
    }
}
