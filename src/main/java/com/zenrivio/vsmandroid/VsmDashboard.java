/*
 * Shows a dashboard card with a summary of the unresolved infected objects that the SDK threat
 * manager reports, and hides the card when there are none or the feature is disabled.
 * onActivityCreated looks up the threat manager. onResume refreshes the card, registers this
 * fragment as a threat observer and queries the infected list on a background executor, and
 * onPause unregisters it. Threat additions, threat removals and license changes all post
 * mRefreshRunnable to the UI thread, which recomputes visibility and the summary text. Tapping the
 * card or pressing D-pad center opens the infection alert screen, or the payment activity when the
 * license does not enable "vsm".
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.List;

/**
 * Class controlling the Dashboard element for VSM.
 */
public class VsmDashboard extends FeatureFragment implements View.OnClickListener, ThreatMgr.ThreatObserver
{
    private View mView = null;
    private TextView mSummary = null;

    private Activity mActivity = null;
    private ThreatMgr mSdkThreatMgr = null;

    /**
     * One shared runnable is posted through runOnUiThread, so update() touches views only on the
     * UI thread, whichever thread calls added, removed or onLicenseChanged.
     */
    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run()
        {
            update();
        }
    };

    /**
     * Returns 0 until onActivityCreated has set the manager, so the card reads as having no
     * threats before then.
     */
    private int getAlertNumber()
    {
        return (mSdkThreatMgr != null) ? mSdkThreatMgr.getInfectedObjCount() : 0;
    }

    /**
     * Chooses among three strings: a count of 0 gives the no-threats text, exactly 1 gives the
     * singular text, and any larger count gives the plural text filled with the number, e.g. 3
     * becomes "3".
     */
    private String getDashboardSummary()
    {
        String ret = "";

        // Needs a non-null activity; this is reached only through update(), which checks
        // getActivity() first.
        Context ctx = getActivity().getApplicationContext();
        if (isAlerted())
        {
            if (getAlertNumber() == 1)
            {
                ret = ctx.getString(R.string.vsm_str_detected_one_threat);
            }
            else
            {
                ret = ctx.getString(R.string.vsm_str_detected_threats, Integer.toString(getAlertNumber()));
            }
        }
        else
        {
            ret = ctx.getString(R.string.vsm_str_no_threats_found);
        }

        return ret;
    }

    /**
     * Check if there is any alerted threats not resolved.
     * @return True if there are still alert threats unresolved.
     */
    private boolean isAlerted()
    {
        return (mSdkThreatMgr != null) ? mSdkThreatMgr.getInfectedObjCount() > 0 : false;
    }

    private void refreshFragment()
    {
        // mSummary stays null until onCreateView has found the summary view, so refreshes before
        // then change nothing.
        if (mSummary != null)
        {
            mSummary.setText(getDashboardSummary());
        }
    }

    /**
     * Whether the dash board should be visible.
     * @return True if the dash board should be visible.
     */
    private boolean shouldDashboardVisible()
    {
        return isAlerted() && isFeatureEnable();
    }

    private void update()
    {
        if (getActivity() != null)
        {
            boolean showDash = shouldDashboardVisible();
            // Calls setHidden only when the current state disagrees with the wanted one, e.g.
            // showDash true while hidden is true gives setHidden(false).
            if (showDash == isHidden())
            {
                setHidden(!showDash);
            }

            // The text is refreshed even while the card is hidden, so it is already current when
            // the card is shown again.
            refreshFragment();
        }
    }


    @Override
    protected void onInitializeAttributes(final Context context)
    {
        super.onInitializeAttributes(context);

        // These assignments come after super, so the fields end up with the VSM name, the feature
        // string and the dashboard layout.
        mAttrName = "vsm";
        mAttrFeature = context.getString(R.string.feature_vsm_mainpage);
        mAttrLayout = R.layout.dashboard_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = super.onCreateView(inflater, container, savedInstanceState);
        if (mView != null)
        {
            mSummary = (TextView)mView.findViewById(R.id.threat_summary);
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Defaults to the infection alert screen and is swapped for the payment
                    // activity when the license manager reports "vsm" as not enabled.
                    Intent intent = InternalIntent.get(getActivity(), InfectionAlert.class);
                    if (!(new LicenseManagerDelegate(VsmDashboard.this.getActivity()).isFeatureEnabled("vsm")))
                    {
                        intent = QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.getIntent(VsmDashboard.this.getActivity().getApplicationContext());
                    }

                    VsmDashboard.this.getActivity().startActivity(intent);
                }
            });
        }

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        // Looks the manager up by the key "sdk:ThreatMgr", and the cast requires that key to
        // return a ThreatMgr.
        mSdkThreatMgr = (ThreatMgr)VirusScanMgr.getInstance(mActivity.getApplicationContext()).getVsmMgr("sdk:ThreatMgr");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mActivity != null) mActivity.runOnUiThread(mRefreshRunnable);
        // Registration here is paired with unregistration in onPause, so no threat callbacks
        // arrive while the fragment is paused.
        if (mSdkThreatMgr != null) mSdkThreatMgr.registerThreatChangeObserver(this);
        if (mSdkThreatMgr != null)
        {
            // The query runs on the AsyncExecutor rather than the UI thread, and its returned list
            // is not kept here.
            AsyncExecutor.getExecutor().execute(new Runnable() {
                @Override
                public void run()
                {
                    mSdkThreatMgr.getAllInfectedObjList();
                }
            });
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mSdkThreatMgr != null) mSdkThreatMgr.unregisterThreatChangeObserver(this);
    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        boolean handled = false;
        // Only the key-up of D-pad center is handled and returns true; every other key returns
        // false and is left to other handlers.
        if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode && KeyEvent.ACTION_UP == event.getAction())
        {
            // Resolves the alert screen by intent action string instead of by class, then applies
            // the same license check as the click listener.
            Intent intent = InternalIntent.get(this.getActivity(), "mcafee.intent.action.InfectionAlert");
            if (!(new LicenseManagerDelegate(this.getActivity()).isFeatureEnabled("vsm")))
            {
                intent = QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.getIntent(getActivity().getApplicationContext());
            }

            getActivity().startActivity(intent);
            handled = true;
        }

        return handled;
    }

    @Override
    public void added(Threat arg0)
    {
        // A threat being added or removed can change the infected count, so visibility and the
        // summary are recomputed.
        if (mActivity != null) mActivity.runOnUiThread(mRefreshRunnable);
    }

    @Override
    public void changed(Threat arg0, Threat arg1)
    {
    }

    @Override
    public void removed(Threat arg0)
    {
        if (mActivity != null) mActivity.runOnUiThread(mRefreshRunnable);
    }

    @Override
    public List<String> getCaredContentTypes()
    {
        return null;
    }

    @Override
    public void onLicenseChanged()
    {
        // A license change goes through the same refresh, so update() runs its visibility check
        // again.
        if (mActivity != null) mActivity.runOnUiThread(mRefreshRunnable);
    }
}
