package com.zenrivio.securityscancontrol;

import android.content.Context;

import com.zenrivio.utils.UpdateUtils;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

public class SSControl_Update 
{
	private Context mContext = null;

	private McsUpdateMgr mUpdateMgr = null;
	
	/**
	 * Constructor 
	 */
	public SSControl_Update(Context context, boolean setup)
	{
        // With a null context both fields stay null, and every other method will then fail when
        // called.
        if(context != null)
        {
		mContext = context.getApplicationContext();
		mUpdateMgr = (McsUpdateMgr) VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:McsUpdateMgr");
        }
	}
	
	/***
	 * Get last signature update check time
	 * @return last signature update check time
	 */
	public long getLastSignatureCheckTime()
	{
        VsmConfig vsmConfig = VsmConfig.getInstance(mContext);
        // Returns 0 when no update check has been recorded.
        return vsmConfig.getLongValue("UPDATE", "LastCheckDate", 0L);
	}
	
	/***
	 * Get last signature update success time
	 * @return last signature update success time
	 */
	public long getLastUpdateTime()
	{
        VsmConfig vsmConfig = VsmConfig.getInstance(mContext);
        // Returns 0 when no successful update has been recorded.
        return vsmConfig.getLongValue("UPDATE", "LastUpdateDate", 0L);
	}

	/***
	 * Get current signature version
	 * @return current signature version
	 */
	public String getSignatureVersion()
	{
	    return mUpdateMgr.getMcsVersion();
	}

	/**
	 * Run signature update
	 */
	public void runUpdate() 
	{
	    VsmConfig vsmConfig = VsmConfig.getInstance(mContext);
        UpdateUtils.UpdateRequest req = new UpdateUtils.UpdateRequest("UpdateRemote", 2, vsmConfig.getSDBUpdateURL(), vsmConfig.getMCSUpdateURL(), null);
        // Starts the update; this call does not wait for it to finish.
        mUpdateMgr.startMcsUpdate(req, null);
	}

	/**
	 * Cancel signature update in progress
	 */
	public void stopUpdate()
	{
	    mUpdateMgr.cancelMcsUpdate(null, true);
	}
}
