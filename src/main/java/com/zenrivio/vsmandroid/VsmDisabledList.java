/*
 * Provides a feature entry for the list of trusted threats, visible only while the feature is
 * available and TrustedThreatManager reports at least one trusted threat. onResume fetches the
 * manager from SdkManager, registers this fragment as its observer and refreshes; onPause
 * unregisters it. Change callbacks are posted to the UI thread through refreshRunnable, which
 * calls refreshState.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.TrustedThreatManager;

public class VsmDisabledList extends FeatureFragment implements TrustedThreatManager.TrustedThreatObserver
{
    /**
     * Null until onResume; it stays null when the "sdk:TrustedThreatMgr" service is missing, and
     * hasItems then reports false.
     */
    private TrustedThreatManager trustedThreatManager = null;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshState();
        }
    };

    private void refreshState() {
        Activity act = getActivity();

        // The fragment may already be detached when a posted refresh runs, so a null activity ends
        // the refresh.
        if (act == null) {
            return;
        }

        // isNeedRefresh is true when item presence and visibility disagree, for example trusted
        // threats exist while the fragment is not visible.
        boolean isNeedRefresh = (hasItems() != isVisible());
        if (isNeedRefresh) {
        }
    }

    private boolean hasItems() 
    {
        // A null manager, a null list or an empty list all count as no items; getTrustedThreats()
        // may be called twice during this check.
        if (trustedThreatManager == null ||
            trustedThreatManager.getTrustedThreats() == null || trustedThreatManager.getTrustedThreats().isEmpty()) 
        {
            return false;
        }
        else 
        {
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // register events
        trustedThreatManager = (TrustedThreatManager) SdkManager.getInstance(getActivity().getApplicationContext()).getService("sdk:TrustedThreatMgr");
        // The service can be absent, so registration is skipped when it is null. The observer
        // registered here is removed in onPause().
        if (trustedThreatManager != null) {
            trustedThreatManager.registerObserver(this);
        }

        refreshState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected boolean isFeatureVisible() 
    {
        // Both conditions are needed: an available feature with zero trusted threats stays hidden.
        return super.isFeatureAvailable() && hasItems();
    }

    @Override
    protected void setDefaultsFromContext(Context context) {
        super.setDefaultsFromContext(context);
        featureTitle = context.getString(R.string.vsm_str_disabled_list_title);
        featureDescription = context.getString(R.string.vsm_str_disabled_list_desc);
        featureIconRes = R.drawable.vsm_pup;
    }

    @Override
    public void onTrustedThreatsChanged() {
        // A change that arrives after the fragment has been detached is dropped, because there is
        // no activity to post to.
        Activity act = getActivity();
        if(act != null)
        {
            act.runOnUiThread(refreshRunnable);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregister events
        if (trustedThreatManager != null) {
            trustedThreatManager.unregisterObserver(this);
        }
    }
}
