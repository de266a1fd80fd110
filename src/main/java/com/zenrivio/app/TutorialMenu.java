/*
 * Context menu item that opens the tutorial screen with mAttrContext passed as the
 * TUTORIAL_CONTEXT extra, and sends a header-menu event labelled Tutorial. The item is only added
 * to the options menu when the configuration says the tutorial option should be shown.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.ContextMenuFragment;
import com.zenrivio.report.Report;
import com.zenrivio.wsstorage.ConfigManager;

public class TutorialMenu extends ContextMenuFragment {
    private static final String TAG = "TutorialMenu";

    public static final String TUTORIAL_CONTEXT = "TUTORIAL_CONTEXT";

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When the check fails, super is skipped, so the item never appears in the menu.
        if (ConfigManager.getInstance(getActivity()).shouldShowTutorialOption()) {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    protected boolean onPrepareReport(Report report) {
        report.putField("event", "application_header_context_menu");
        report.putField("feature", "General");
        report.putField("category", "Application");
        report.putField("action", "Header - Context Menu");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("label", "Tutorial");
        return true;
    }

    @Override
    public boolean takeAction() {
        boolean taken = false;
        checkReportEvent();

        // Without mAttrContext nothing is launched and false is returned.
        if (mAttrContext != null) {
            try {
                Activity activity = getActivity();
                // The extra tells the tutorial which context it was opened from; REORDER_TO_FRONT
                // brings an existing tutorial instance forward.
                activity.startActivity(
                        InternalIntent.get(activity, "mcafee.intent.action.tutorial")
                        .putExtra(TUTORIAL_CONTEXT, mAttrContext)
                        .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                taken = true;
            } catch (Exception e) {
                // Launch failures are logged at debug level only, and the item reports that it was
                // not taken.
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "onMenuItemSelected", e);
                }
            }
        }

        return taken;
    }
}
