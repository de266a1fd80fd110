/*
 * Starts a remotely requested engine update through McsUpdateMgr and records its progress in the
 * activity log. execute builds the request from the configured MCS and SDB URLs and registers this
 * object as the observer. The manager then calls onStart and onFinish, which write log entries.
 * The progress and profile callbacks do nothing.
 */
package com.zenrivio.vsm.mss.commands;

import android.content.Context;

import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.mcs.engine.McsEngineUpdate;
import com.zenrivio.resources.R;
import com.zenrivio.utils.LogUtils;
import com.zenrivio.utils.UpdateUtils;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

/**
 * This class observes the MCS update manager and handles remote update task.
 */
public class RemoteUpdateTask implements McsUpdateMgr.McsUpdateObserver
{
    private final Context
            mContext;

    /**
     * Constructor for RemoteUpdateTask class.
     */
    public RemoteUpdateTask(Context context)
    {
        // Keeps only the application context, so the observer holds no activity context.
        mContext = context.getApplicationContext();
    }

    /**
     * Executes remote update task.
     * 
     * @return true if the update is started successfully.
     */
    public boolean execute()
    {
        McsUpdateMgr mgr = (McsUpdateMgr) VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:McsUpdateMgr");
        final VsmConfig vsmConfig = VsmConfig.getInstance(mContext);
        // Both URLs are read from VsmConfig on each call, so a changed configuration takes effect
        // on the next request.
        final String mcsUpdateUrl = vsmConfig.getMCSUpdateURL();
        final String sdbUpdateUrl = vsmConfig.getSDBUpdateURL();
        String traceTag = "UpdateRemote";
        // Arguments go in the order the constructor takes them: the trace tag, mode 2, the SDB
        // URL, the MCS URL and a null last argument.
        UpdateUtils.UpdateRequest request = new UpdateUtils.UpdateRequest(traceTag, 2, sdbUpdateUrl,
                mcsUpdateUrl, null);
        // False when the manager is not registered or returns no task; true only when a task was
        // started.
        McsUpdateMgr.McsUpdateTask task = mgr == null ? null : mgr.startMcsUpdate(request, this);
        return task != null;
    }

    /**
     * Gets application context.
     * 
     * @return application context.
     */
    public Context getApplicationContext()
    {
        return mContext;
    }

    /**
     * McsUpdateObserver methods
     */
    @Override
    public void onFinish(McsUpdateMgr.McsUpdateTask task)
    {
        // On success, a non-null engine version or an updated task logs the new-package message
        // with that version; otherwise the no-new-package message is logged.
        if (task.getUpdateStatus() == McsUpdateMgr.Status.Succeeded) {
            McsEngineUpdate update = McsEngineUpdate.getInstance();
            String updatedVersion = update.getVersion();
            if(updatedVersion != null || task.isUpdated())
                LogUtils.write(getApplicationContext(), R.string.vsm_str_log_record_manual_update_completed_new_pacakge,
                        updatedVersion);
            else {
                LogUtils.write(getApplicationContext(),
                        R.string.vsm_str_log_record_manual_update_completed_no_new_pacakge);
            }
        } else {
            // On failure, an updated task logs the failure message with the current engine
            // version; otherwise a plain failure message is logged.
            if (task.isUpdated()) {
                McsEngineUpdate update = McsEngineUpdate.getInstance();
                String updatedVersion = update.getVersion();
                LogUtils.write(getApplicationContext(), R.string.vsm_str_log_record_manual_update_failed_new,
                        updatedVersion);
            } else {
                LogUtils.write(getApplicationContext(), R.string.vsm_str_log_record_manual_update_failed);
            }
        }
    }

    @Override
    public void onProgress(McsUpdateMgr.McsUpdateTask task)
    {
        // do nothing
    }

    @Override
    public void onStart(McsUpdateMgr.McsUpdateTask task)
    {
        // Logged when the manager reports that the task has begun.
        LogUtils.write(getApplicationContext(), R.string.vsm_str_log_record_manual_update_started);
    }

    @Override
    public void reportUpdateProfile(UpdateProfile profile)
    {
    }
}
