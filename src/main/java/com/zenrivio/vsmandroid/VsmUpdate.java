/*
 * Shows the state of signature updates in a fragment: the installed version, the last update and
 * check dates, and, while an update runs, a status line, a progress bar and a cancel button.
 * Update-manager observer callbacks record the task's status and result, then schedule
 * mProgressUpdater on mHandler, which decides whether progress stays visible and redraws through
 * refreshFragment. The forceShowUpdate flag in the "APP" config section makes progress show for
 * any task. takeAction sets it while an update runs, and onFinish or onResume with no running task
 * clears it. The observer is registered in onResume and unregistered in onDestroy.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.R;
import com.zenrivio.utils.UpdateUtils;
import com.zenrivio.utils.UpdateUtils.UpdateRequest;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.McsUpdateMgr.McsUpdateObserver;
import com.zenrivio.vsm.sdk.McsUpdateMgr.McsUpdateRequest;
import com.zenrivio.vsm.sdk.McsUpdateMgr.McsUpdateTask;
import com.zenrivio.vsm.sdk.McsUpdateMgr.McsUpdateTaskFilter;
import com.zenrivio.vsm.sdk.McsUpdateMgr.Status;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.ixsarix.utils.DateUtils2;

public class VsmUpdate extends FeatureFragment
{
    private static final String TAG = "VsmUpdate";

    /**
     * Progress fractions per stage. Downloading starts at 0.25 and adds up to 0.5 more, so
     * downloads fill 0.25 to 0.75 and installing resumes at 0.75.
     */
    private static final float PERCENT_STAGE_CONNECTING = 0.05f;

    private static final float PERCENT_STAGE_DOWNLOADING = 0.25f;

    private static final float PERCENT_STAGE_INSTALLING = 0.75f;

    private static final float PERCENT_STEP_DOWNLOADING = 0.5f;

    /**
     * Status text last built by retrieveProgressInfo. It stays null until the first call, so
     * refreshFragment skips setting the status view until then.
     */
    private String mStatusMsg = null;

    private TextView mTitle = null;
    private TextView mSummary = null;
    private TextView mUpgStatus = null;
    private ProgressBar mProgressBar = null;
    private ImageButton mCancelBtn = null;
    private TextView m_viewSdbVer = null;
    private TextView m_viewLastUpdate = null;
    private TextView m_viewLastCheck = null;
    private LinearLayout mProgressLayout = null;
    /**
     * Overall progress from 0.0 to 1.0, later scaled to the progress bar's maximum.
     */
    private float mProgress = 0.0f;

    /**
     * True while the progress views should be shown. mProgressUpdater, takeAction, onResume and
     * onPause recompute it.
     */
    private boolean mDisplayProgress = false;

    /**
     * In-memory copy of the persisted forceShowUpdate flag. When it is true, needShowProgress
     * accepts every task, not just initial updates.
     */
    private boolean mForceShowUpdate = false;

    /**
     * Time in milliseconds when a shown task last finished. mProgressUpdater uses it to keep the
     * final result on screen briefly.
     */
    private long    mLastUpdateTime = 0;

    private McsUpdateMgr mUpdateMgr = null;

    /**
     * Guards against registering mObserver twice when onResume runs again before onDestroy.
     */
    private boolean mObserverRegistered = false;

    /**
     * All UI refreshes are posted here so they run on this handler's thread, not on the thread
     * that delivers observer callbacks.
     */
    private Handler mHandler = new Handler();

    /**
     * Last known update status, which drives both the title and the progress stage.
     */
    private McsUpdateMgr.Status mStatus = McsUpdateMgr.Status.Ready;

    /**
     * Whether the task reported a new package, which picks between the plain and the "new version"
     * result messages.
     */
    private boolean mUpdated = false;

    /**
     * Scheduled by updateStatus. A running update keeps progress visible. Otherwise a finish less
     * than 1000 ms ago keeps it visible and reschedules itself. For example, after onFinish posts
     * with a 200 ms delay, the first run sees 200 < 1000 and reposts after 2000 ms. The second
     * run, about 2200 ms after finishing, hides the progress, so the result shows for about 2.2
     * seconds.
     */
    private final Runnable mProgressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            Activity myActivity = VsmUpdate.this.getActivity();
            // A detached fragment has no activity, so the whole refresh is skipped.
            if (myActivity != null) {
                if(null != mUpdateMgr )
                    mDisplayProgress = (mUpdateMgr.getRunningMcsUpdate() != null);

                if (!mDisplayProgress) {
                    Logger.d(TAG, "no more updates for progress");
					
                    if ((System.currentTimeMillis() - mLastUpdateTime) < 1000) {
                        Logger.d(TAG, "show for another 5 seconds");
						
                        mDisplayProgress = true;
                        mHandler.postDelayed(mProgressUpdater, 2000);
                    }
					
                    // Once no update is running, the version and dates are reloaded so they
                    // reflect what the finished task stored.
                    freshUpdateSummary();
                }

                refreshFragment();
            }
        }
    };

    private McsUpdateObserver mObserver = new McsUpdateObserver()
    {
        @Override
        public void reportUpdateProfile(UpdateProfile profile)
        {
        }

        // Only tasks that pass needShowProgress update mStatus and mUpdated. Others leave the
        // visible progress untouched.
        @Override
        public void onStart(McsUpdateTask task)
        {
            if (needShowProgress(task)) {
                mStatus = task.getUpdateStatus();
                mUpdated = task.isUpdated();
                updateStatus(0);
            }
        }

        @Override
        public void onProgress(McsUpdateTask task)
        {
            if (needShowProgress(task)) {
                mUpdated = task.isUpdated();
                mStatus = task.getUpdateStatus();
                updateStatus(0);
            }
        }

        // A shown task records its finish time and refreshes after 200 ms. Any other task only
        // updates mUpdated and refreshes the version and dates. In both cases the force flag is
        // cleared and persisted, so the next background update will not show progress.
        @Override
        public void onFinish(McsUpdateTask task)
        {
            if (needShowProgress(task)) {
                mStatus = task.getUpdateStatus();
                mUpdated = task.isUpdated();
                mLastUpdateTime = System.currentTimeMillis();
                updateStatus(200);
            } else {
                mUpdated = task.isUpdated();
                // Posted rather than called directly so the text views are updated on mHandler's
                // thread.
                Runnable rFreshSummary = new Runnable(){
                    @Override
                    public void run()
                    {
                        freshUpdateSummary();
                    }
                };
                mHandler.post(rFreshSummary);
            }
            mForceShowUpdate = false;
            VsmConfig instance = VsmConfig.getInstance(getActivity());
            instance.setValue("APP",
                    "forceShowUpdate",
                    String.valueOf(mForceShowUpdate));
        }
    };

    /**
     * Sets the layout and disabled icon in the inherited attribute fields after the base class
     * initializes its own attributes.
     */
    @Override
    protected void onInitializeAttributes(final Context context)
    {
        super.onInitializeAttributes(context);
        mAttrLayout = R.layout.update_progress_fragment;
        mAttrDisabledIcon = R.drawable.vsm_mss_update_disabled;
    }

    /**
     * Looks up all views the fragment updates and hides the progress area at first.
     * refreshFragment later shows it only when mDisplayProgress is true.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mTitle = (TextView) view.findViewById(R.id.title);
        mSummary = (TextView) view.findViewById(R.id.summary);
        mUpgStatus = (TextView) view.findViewById(R.id.status);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mCancelBtn = (ImageButton) view.findViewById(R.id.cancel_button);
        mProgressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
        m_viewSdbVer = (TextView) view.findViewById(R.id.id_update_sdb_ver);
        m_viewLastUpdate = (TextView) view.findViewById(R.id.id_update_last_update_date);
        m_viewLastCheck = (TextView) view.findViewById(R.id.id_update_last_check_date);
        mSummary.setVisibility(View.GONE);
        mUpgStatus.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mCancelBtn.setVisibility(View.GONE);
        mProgressLayout.setVisibility(View.GONE);
        return view;
    }

    /**
     * Gets the update manager from the scan manager under the key "sdk:McsUpdateMgr". The summary
     * is filled only if the manager exists, because freshUpdateSummary reads the version from it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Logger.d(TAG, "onActivityCreated");
		
        super.onActivityCreated(savedInstanceState);
        // get update engine
        Context context = getActivity().getApplicationContext();
        VirusScanMgr mgr = VirusScanMgr.getInstance(context);
        mUpdateMgr = (McsUpdateMgr) mgr.getVsmMgr("sdk:McsUpdateMgr");

        if (null != mUpdateMgr)
        {
            freshUpdateSummary();
        }
    }

    /**
     * Reads a millisecond timestamp from the "UPDATE" config section under key and formats it into
     * tv. The stored value must be a decimal long, since Long.valueOf throws NumberFormatException
     * otherwise.
     */
    private void freshUpdateDate(TextView tv, String key)
    {
        Activity myactivity = getActivity();
        if (myactivity != null)
        {
            Context context = myactivity.getApplicationContext();
            VsmConfig instance = VsmConfig.getInstance(context);
            String value = instance.getValue("UPDATE", key);
            // A missing value, or exactly the fixed value compared here, is shown as "never
            // updated" instead of a date.
            if(null == value || value.equals("1318818380000"))
            {
                tv.setText(myactivity.getResources().getString(R.string.vsm_str_update_never_update));
            }
            else
            {
                long nLastCheck = Long.valueOf(value).longValue();
                String time = DateUtils2.formatDate(myactivity, nLastCheck);
                tv.setText(time);
            }
        }
    }
    
    /**
     * Reads the version from mUpdateMgr without a null check, so callers must only reach it after
     * the manager has been obtained. The view checks cover calls made before onCreateView.
     */
    private void freshUpdateSummary()
    {
    	if (null != m_viewSdbVer)
    	    m_viewSdbVer.setText(mUpdateMgr.getMcsVersion());
		
        if (null != m_viewLastUpdate)
            freshUpdateDate(m_viewLastUpdate, "LastUpdateDate");
        
        if (null != m_viewLastCheck)
            freshUpdateDate(m_viewLastCheck, "LastCheckDate");
    }
    
    /**
     * Shows progress when the force flag is set or when the request's trigger is "UpdateInitial".
     * A request that is not an UpdateRequest counts as "unknown", and a null request relies on the
     * force flag alone. Manual updates started by startUpdate use "UpdateManual", so they become
     * visible through the force flag that takeAction sets.
     */
    private boolean needShowProgress(McsUpdateTask task)
    {
    	boolean bShowProgress = mForceShowUpdate;
        McsUpdateRequest updateRequest = task.getUpdateRequest();
        if (null != updateRequest)
        {
            String reason = "unknown";
            if (updateRequest instanceof UpdateRequest)
            {
                UpdateRequest ur = (UpdateRequest) updateRequest;
                reason = ur.updateTrigger;
            }
            if ("UpdateInitial".equals(reason))
                bShowProgress = true;
        }
        return bShowProgress;
    }

    /**
     * Redraws from mStatus and mDisplayProgress. Terminal or idle states give the "update now"
     * title and all others give "updating". The cancel button is visible only while connecting or
     * downloading.
     */
    private void refreshFragment()
    {
        if (Status.Ready == mStatus || Status.Canceled == mStatus
                || Status.Failed == mStatus || Status.Succeeded == mStatus)
        {
            mTitle.setText(R.string.vsm_str_menu_item_update_now);
        }
        else
        {
            mTitle.setText(R.string.vsm_str_updating);
        }

        if (mDisplayProgress)
        {
            retrieveProgressInfo(mStatus);
            if (null != mStatusMsg)
            {
                mUpgStatus.setText(mStatusMsg);
                mUpgStatus.setVisibility(View.VISIBLE);
            }

            // Scales the fraction to the bar. For example, 0.5 with a maximum of 100 sets progress
            // 50.
            mProgressBar.setProgress((int) (mProgress * mProgressBar.getMax()));
            mProgressBar.setVisibility(View.VISIBLE);

            if (Status.Connecting == mStatus || Status.Downloading == mStatus)
            {
                mCancelBtn.setVisibility(View.VISIBLE);
                // A new listener is attached on each refresh. It rechecks mStatus at click time
                // because the status may have moved past downloading between drawing and clicking.
                mCancelBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (Status.Connecting == mStatus || Status.Downloading == mStatus)
                        {
                            if (null != mUpdateMgr)
                            {
                                // keep the manager's default match result for every task
                                McsUpdateTaskFilter filter = new McsUpdateTaskFilter()
                                {
                                    @Override
                                    public boolean matches(McsUpdateTask task, boolean defaultValue)
                                    {
                                        return defaultValue;
                                    }
                                };
                                // The filter returns the manager's default match for each task.
                                // The status is then re-read from UpdateUtils instead of waiting
                                // for an observer callback.
                                mUpdateMgr.cancelMcsUpdate(filter, true);
                                mStatus = UpdateUtils.getUpdateStatus(getActivity());
                                updateStatus(0);
                            }
                        }
                        else
                        {
                            if (Logger.isLoggable(TAG, Log.DEBUG))
                                Logger.d(TAG, "ignore cancel action mStatus: " + String.valueOf(mStatus));
                        }
                    }
                });
            }
            else
            {
                // INVISIBLE rather than GONE keeps the button's space in the layout while the
                // result or a later stage is shown.
                mCancelBtn.setVisibility(View.INVISIBLE);
            }
            mProgressLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            mUpgStatus.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mCancelBtn.setVisibility(View.GONE);
            mProgressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a status to mStatusMsg and mProgress. For example, Downloading with a reported download
     * progress of 0.5 gives 0.25 + 0.5 * 0.5 = 0.5. Canceling reuses the installing fraction 0.75,
     * and every terminal state fills the bar to 1.0. A status not listed here leaves both fields
     * unchanged.
     */
    private void retrieveProgressInfo(Status status)
    {
        if(Logger.isLoggable(TAG, Log.DEBUG))
        {
            Logger.d(TAG, "retrieveProgressInfo status is " + status);
            Logger.d(TAG, "retrieveProgressInfo mUpdated is " + mUpdated);
        }

        String version = "";
        if (status == McsUpdateMgr.Status.Ready)
        {
            mStatusMsg = getString(R.string.vsm_str_update_status_connecting);
            mProgress = 0.0f;
        }
        else if (status == McsUpdateMgr.Status.Connecting)
        {
            mStatusMsg = getString(R.string.vsm_str_update_status_connecting);
            mProgress = PERCENT_STAGE_CONNECTING;
        }
        else if (status == McsUpdateMgr.Status.Downloading)
        {
            mStatusMsg = getString(R.string.vsm_str_update_status_downloading);
            mProgress = PERCENT_STAGE_DOWNLOADING + UpdateUtils.getUpdateProgress(getActivity()) * PERCENT_STEP_DOWNLOADING;
        }
        else if (status == McsUpdateMgr.Status.Installing)
        {
            mStatusMsg = getString(R.string.vsm_str_update_status_installing);
            mProgress = PERCENT_STAGE_INSTALLING;
        }
        else if (status == McsUpdateMgr.Status.Canceling)
        {
            mStatusMsg = getString(R.string.vsm_str_update_status_canceling);
            mProgress = PERCENT_STAGE_INSTALLING;
        }
        else if (status == McsUpdateMgr.Status.Canceled)
        {
            // The manager's version is shown only when the task reports it installed a new package
            // before being canceled.
            if (!mUpdated)
            {
                mStatusMsg = getString(R.string.vsm_str_update_result_canceled);
            }
            else
            {
                version = mUpdateMgr.getMcsVersion();
                mStatusMsg = getString(R.string.vsm_str_update_result_canceled_new, version);
            }
            mProgress = 1.0f;
        }
        else if (status == McsUpdateMgr.Status.Failed)
        {
            if (!mUpdated)
            {
                mStatusMsg = getString(R.string.vsm_str_update_result_failed);
            }
            else
            {
                version = mUpdateMgr.getMcsVersion();
                mStatusMsg = getString(R.string.vsm_str_update_result_failed_new, version);
            }
            mProgress = 1.0f;
        }
        else if (status == McsUpdateMgr.Status.Succeeded)
        {
            version = mUpdateMgr.getMcsVersion();
            if (!mUpdated)
            {
                mStatusMsg = getString(R.string.vsm_str_update_result_no_new_package);
            }
            else
            {
                mStatusMsg = getString(R.string.vsm_str_update_result_new_package) + version;
            }
            mProgress = 1.0f;
        }
    }

    /**
     * Handles the user's update action. It starts an update if none is running, or otherwise just
     * schedules a refresh. The force flag is set only if the manager then reports a running task,
     * so a start that failed at once leaves the flag and visibility unchanged. checkReportEvent
     * runs even without an activity, and the method always returns true.
     */
    @Override
    public boolean takeAction()
    {
        Activity myactivity = getActivity();
        if (myactivity != null)
        {
            Context context = myactivity.getApplicationContext();
            VirusScanMgr vsMgr = VirusScanMgr.getInstance(context);
            // The manager is looked up again so the action works even if onActivityCreated found
            // none.
            mUpdateMgr = (McsUpdateMgr) vsMgr.getVsmMgr("sdk:McsUpdateMgr");

            if ( null != mUpdateMgr )
            {
                if(null == mUpdateMgr.getRunningMcsUpdate())
                {
                    startUpdate();
                }
                else
                {
                    /*
                     * no need to take any action.
                     * refreshfragment will showup the progressinfo
                     */
                    updateStatus(0);
                }
                mStatus = UpdateUtils.getUpdateStatus(myactivity);
                if(null != mUpdateMgr.getRunningMcsUpdate())
                {
                    mDisplayProgress = true;
                    mForceShowUpdate = true;
                    VsmConfig instance = VsmConfig.getInstance(getActivity());
                    instance.setValue("APP",
                            "forceShowUpdate",
                            String.valueOf(mForceShowUpdate));
                }
                refreshFragment();
            }
        }
        checkReportEvent();
        return true;
    }

    /**
     * Removing pending runs first keeps at most one refresh queued. Rapid progress callbacks
     * therefore collapse into one redraw, and a shorter delay replaces a longer pending one.
     */
    private void updateStatus(int delayMillis)
    {
        mHandler.removeCallbacks(mProgressUpdater);
        mHandler.postDelayed(mProgressUpdater, delayMillis);
    }

    /**
     * Restores the force flag saved before the fragment was paused. With no running task the flag
     * is cleared and saved, so a flag left by a task that ended while paused does not linger. The
     * status is re-read only when progress will be shown.
     */
    @Override
    public void onResume()
    {
        Logger.d(TAG, "onResume");

        super.onResume();
        Context context = getActivity();
        VsmConfig instance = VsmConfig.getInstance(context);
        mForceShowUpdate = instance.getBoolValue("APP",
                "forceShowUpdate", false);

        if (null != mUpdateMgr)
        {
            McsUpdateTask task = mUpdateMgr.getRunningMcsUpdate();
            if (null != task)
            {
                if (needShowProgress(task))
                    mDisplayProgress = true;
            }
            else
            {
                mForceShowUpdate = false;
                mDisplayProgress = false;
                VsmConfig.getInstance(getActivity()).setValue("APP",
                        "forceShowUpdate",
                        String.valueOf(mForceShowUpdate));
            }

            if (mDisplayProgress)
            {
                mStatus = UpdateUtils.getUpdateStatus(getActivity());
            }
        }
        refreshFragment();
        if (!mObserverRegistered && null != mUpdateMgr)
        {
            mUpdateMgr.registerUpdateObserver(mObserver);
            mObserverRegistered = true;
        }
    }

    /**
     * Cancels the queued refresh and hides progress so nothing redraws while paused. onResume
     * recomputes visibility from the running task.
     */
    @Override
    public void onPause()
    {
        Logger.d(TAG, "onPause");
		
        mHandler.removeCallbacks(mProgressUpdater);
        mDisplayProgress = false;
        refreshFragment();
        super.onPause();
    }

    /**
     * Unregisters with the same observer instance that onResume registered and resets the guard.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mUpdateMgr != null)
        {
            mUpdateMgr.unregisterUpdateObserver(mObserver);
            mObserverRegistered = false;
        }
    }

    /**
     * Schedules a refresh, then starts an update with trigger "UpdateManual" and the signature and
     * scan URLs from the config. The task's progress is shown only through the force flag that
     * takeAction sets afterwards.
     */
    private void startUpdate()
    {
        updateStatus(0);
        Context context = getActivity().getApplicationContext();
        VsmConfig instance = VsmConfig.getInstance(context);
        String sdbUpdateUrl = instance.getSDBUpdateURL();
        String scanUpdateUrl = instance.getMCSUpdateURL();
        int updateSources = 2;
        UpdateRequest updateRequest = new UpdateRequest("UpdateManual",updateSources,
                sdbUpdateUrl, scanUpdateUrl, null);
        mUpdateMgr.startMcsUpdate(updateRequest,null);
    }
}
