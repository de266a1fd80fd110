package com.zenrivio.modes;

import android.content.Context;

import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.pinmanager.PinProtectedSubPaneFragment;
import com.zenrivio.resources.R;

public class AppProfileFragment extends PinProtectedSubPaneFragment {
    public final static String STACKNAME_APPPROFILE_ENTRY_APMENU = "AppProfileFragment";

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrFeature = context.getString(R.string.feature_modes);
        mAttrLayout = R.layout.appprofile_main;
    }
    
    @Override
    public void onResume() {
        // Closes itself on resume when top-app monitoring is unsupported. In that case
        // super.onResume is still called, and the pane closes once onResume has returned.
        if (!TopAppMonitor.getInstance(getActivity()).isSupported()) {
            super.onResume();
            finishDelayed();
        } else {
            super.onResume();
        }
    }
}
