/*
 * Shows or hides a premium label based on configuration, subscription type and isFeaturePremium,
 * and refreshes it whenever the license changes while the fragment is started. It registers as a
 * license observer in onStart, refreshes once immediately, and unregisters in onStop. Each refresh
 * is run on the UI thread through one shared Runnable. In onResume it checks the permissions from
 * getPermissions and leaves the screen after a short delay if hasSelfPermission reports them
 * missing. The feature-based permission helpers turn any exception into an empty or false answer.
 */
package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.view.View;

import com.intel.android.log.Logger;
import com.intel.android.concurrent.UiThreadUtils;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.wsstorage.ConfigManager;

public class SubPaneFragment extends PaneFragment implements LicenseObserver {
    private static final String TAG = "SubPaneFragment";
    /**
     * A single reusable Runnable, so each license callback schedules the same refresh work.
     */
    private final Runnable mHandlePremiumChanged = new Runnable() {
		
		@Override
		public void run() {
			onPremiumChanged();
			
		}
	};
    
    /**
     * Leaves the screen by simulating a back press; it does nothing when the fragment is not
     * added, since there may be no activity then.
     */
    protected void finish() {
        if (isAdded()) {
            getActivity().onBackPressed();
        }
    }
    
    /**
     * No features by default; the three permission helpers pass this list to PermissionUtil.
     */
    protected String[] getFeatures() {
        return new String[0];
    }
    
    /**
     * Any exception is logged and turned into an empty array, so a failing check means no
     * permissions to ask for.
     */
    protected String[] getPermissions2Check() {
        String[] permissions;
        try {
            permissions = PermissionUtil.getPermissions2Check(getActivity(),
                getFeatures()/* App could override this method */);
        } catch (Exception e) {
            permissions = new String[0];
            Logger.d(TAG, "exception happened!", e);
        }
        return permissions;
    }
    
    protected boolean needDrawOverApps() {
        boolean ret;
        try {
            ret = PermissionUtil.needDrawApps(getActivity(),
                getFeatures()/* App could override this method */);
        } catch (Exception e) {
            ret = false;
            Logger.d(TAG, "exception happened!", e);
        }
        return ret;
    }
    
    protected boolean needWriteSystemSettings() {
        boolean ret;
        try {
            ret = PermissionUtil.needSystemSettings(getActivity(),
                getFeatures()/* App could override this method */);
        } catch (Exception e) {
            ret = false;
            Logger.d(TAG, "exception happened!", e);
        }
        return ret;
    }
    
    @Override
    public void onLicenseChanged() {
        updatePremium();
    }
    
    protected void onPremiumChanged() {
        // The label lives in the fragment's view, so the refresh is dropped until the fragment is
        // added and has a view.
        if (!isAdded()) {
            return;
        }
        View v = getView();
        if (v == null)
        	return;
        View premiumLabel = v.findViewById(R.id.premium_label);
        if (premiumLabel != null) {        	
			ConfigManager cfg = ConfigManager.getInstance(getActivity());
			// The label is hidden when configuration turns off the freemium feature or when the
			// subscription type is 3 or 4; only otherwise does isFeaturePremium decide.
			if (!cfg.showFreemiumFeature(1)) {
				premiumLabel.setVisibility(View.GONE);
				return;
			}
        	LicenseManager licMgr = new LicenseManagerDelegate(getActivity());
			if (licMgr.getSubscriptionType() == 3
					|| licMgr.getSubscriptionType() == 4) {
				premiumLabel.setVisibility(View.GONE);
				return;
			}
            
            boolean isPremium = isFeaturePremium();
            boolean visible = (isPremium);
            premiumLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        String[] permissions = this.getPermissions();
        // A null or empty permission list skips the check entirely.
        if ((permissions != null) && (permissions.length != 0)) {
            if (!PermissionUtil.hasSelfPermission(getActivity(), permissions)) {
                // Finish after a short delay when required permissions are missing.
                UiThreadUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // finish checks isAdded again, so if the fragment is removed during the 30
                        // ms delay nothing happens.
                        finish();
                    }
                }, 30L);
            }
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        new LicenseManagerDelegate(getActivity()).registerLicenseObserver(this);
        // Refreshes once at start so the label matches the license without waiting for a change
        // callback.
        onLicenseChanged();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        // Pairs with the registration in onStart, so changes are only reported between onStart and
        // onStop.
        new LicenseManagerDelegate(getActivity()).unregisterLicenseObserver(this);
    }
    
    protected void updatePremium() {
        Activity activity = getActivity();
        if (null != activity) {
            // runOnUiThread runs the refresh immediately on the UI thread and posts it from any
            // other thread; nothing runs while detached.
            activity.runOnUiThread(mHandlePremiumChanged);
        }
    }
}
