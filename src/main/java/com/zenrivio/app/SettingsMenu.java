/*
 * Context menu item that sends a header-menu event labelled Settings and opens the internal intent
 * named by mAttrContext. takeAction returns true only when the launch goes through without an
 * exception.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.ContextMenuFragment;
import com.zenrivio.report.Report;

public class SettingsMenu extends ContextMenuFragment {
    private static final String TAG = "SettingsMenu";

    @Override
    protected boolean onPrepareReport(Report report) {
        report.putField("event", "application_header_context_menu");
        report.putField("feature", "General");
        report.putField("category", "Application");
        report.putField("action", "Header - Context Menu");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("label", "Settings");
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
                // REORDER_TO_FRONT brings an existing instance of the target activity forward
                // instead of stacking a new one.
                activity.startActivity(InternalIntent.get(activity, mAttrContext)
                        .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                taken = true;
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "onMenuItemSelected", e);
                }
            }
        }

        return taken;
    }
}
