/*
 * Start-up task that decides whether to open the What's New screen and then finishes. The decision
 * uses a config switch, a fresh-install flag, and a comparison between the version name stored by
 * StateManager and the current product version. The stored version is updated before the page is
 * shown. When the page is launched, the task finishes only after its result returns through
 * onActivityResult.
 */
package com.zenrivio.activation.fragments;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.provider.Product;
import com.zenrivio.utils.AppVersionNumber;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.QuaveVexIntents;

public class WhatsNewTaskFragment extends TaskFragment {

    private static final String TAG = "WhatsNewFragment";
    /**
     * Request code linking the launched page to the check in onActivityResult.
     */
    private static final int RETURN_CODE = 1051;

    private void showWhatsNewPage() {
        Intent intent = QuaveVexIntents.SHOW_WHATS_NEW.getIntent(getActivity());
        startActivityForResult(intent, RETURN_CODE);
    }

    @Override
    public void execute() {
        boolean showWhatsNew = ConfigManager.getInstance(getActivity()).shouldShowWhatsNewScreen();

        if (Logger.isLoggable(TAG, Log.WARN)) {
            Logger.log(TAG, "WhatsNew, feature enabled = " + showWhatsNew);
        }

        if(showWhatsNew) {
            boolean isFreshInstall =  StateManager.getInstance(getActivity()).isFreshInstalltion();

            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.log(TAG, "WhatsNew, fresh install = " + isFreshInstall);
            }

            // Skipping the page on a fresh install means only later runs can show it.
            if (!isFreshInstall) {
                String oldVersion = StateManager.getInstance(getActivity()).getVersionName();
                String currVersion = Product.getString(getActivity(), "product_verName");
                AppVersionNumber oldVer = null;
                AppVersionNumber currVer = null;
                boolean isNullVersion = TextUtils.isEmpty(oldVersion);

                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.log(TAG, "WhatsNew, old version = " + oldVersion);
                    Logger.log(TAG, "WhatsNew, cur version = " + currVersion);
                }

                // The version objects are built only when a stored name exists. The null case is
                // caught first by short-circuit in the condition below.
                if (!isNullVersion) {
                    oldVer = new AppVersionNumber(oldVersion);
                    currVer = new AppVersionNumber(currVersion);
                }

                // The page opens when no version was stored, or when the stored version compares
                // greater than the current one. Otherwise the task finishes without showing
                // anything.
                if (isNullVersion || oldVer.compareTo(currVer) > 0) {
                    StateManager.getInstance(getActivity()).setVersionName(currVersion);

                    showWhatsNewPage();
                } else {
                    finish();
                }
            } else {
                // A fresh install clears its flag and records the current version, so the next run
                // compares against it.
                StateManager.getInstance(getActivity()).setFreshInstalltion(false);
                StateManager.getInstance(getActivity()).setVersionName(Product.getString(getActivity(), "product_verName"));

                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this task's own request code ends it, and results for other codes are ignored.
        if (requestCode == RETURN_CODE) {
            finish();
        }
    }

}
