/*
 * Menu entry whose only behaviour here is filling the report fields for the header context menu's
 * Activity Report item, using the same fields as AboutMenu apart from the label.
 */
package com.zenrivio.app;

import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.report.Report;

/**
 * Menu Extension
 * Responds to Report
 */
public class ActivityReportMenu extends MenuFragment {

    @Override
    protected boolean onPrepareReport(final Report report) {
        report.putField("event", "application_header_context_menu");
        report.putField("feature", "General");
        report.putField("category", "Application");
        report.putField("action", "Header - Context Menu");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        // The label is the only field that tells this entry's report apart from the About entry's.
        report.putField("label", "Activity Report");
        return true;
    }
}
