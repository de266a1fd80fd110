/*
 * Hosts the review-apps sub pane: it sets a title and summary, opens a tutorial dialog, and adds a
 * rescan option to the options menu. The rescan item is hidden and ignored while the captured tabs
 * fragment is loading its current tab. That tabs fragment is captured when it is inflated. List
 * changes rebuild the menu so its visibility is recomputed. Choosing rescan sends an analytics
 * event and opens the scan screen.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.CompatibilityUtils;

public class ReviewAppsFragment extends SubPaneFragment implements
        View.OnClickListener, ListChangeObservable.OnListChangeObserver {
    protected static final int MENU_ID_MAX_USAGE = Menu.FIRST + 0;
    protected static final int MENU_ID_RESCAN = Menu.FIRST + 0;
    protected static final int MENU_ORDER_RESCAN = 1000;

    private AppFragmentTabs mTabs;

    private void reportEventDataExposureScan(Context ctx) {
        ReportManager manager = new ReportManagerDelegate(ctx);
        if (!manager.isAvailable()) {
            return;
        }

        Report report = ReportBuilder.build("event");
        report.putField("event", "privacy_data_exposure_scan");
        report.putField("category", "Data Exposure");
        report.putField("action", "Scan Apps");
        report.putField("feature", "Privacy");
        report.putField("screen", "Privacy - Data Exposure - All");
        manager.report(report);
        Logger.debug("REPORT", "reportEventDataExposureScan");
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title:
            // Tapping the title opens the tutorial dialog.
            showDialog(2);
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The id is ignored, so showDialog(1) from onResume and showDialog(2) from a title tap
        // both produce tutorial dialog 2.
        TutorialDialogFactory factory = TutorialDialogFactory.create(getActivity());
        return factory.createTutorialDialog(2);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Group 0 with order 1000 places the rescan item after lower-ordered items. It is added
        // before the base class contributes its own items.
        MenuItem item = menu
                .add(0, MENU_ID_RESCAN, MENU_ORDER_RESCAN, R.string.ap_menu_scan);
        item.setIcon(R.drawable.ap_ic_menu_rescan);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void onFragmentInfalted(final FragmentHolder holder) {
        super.onFragmentInfalted(holder);
        // Only the first inflated holder with the tabs_fragment id and a live fragment is kept;
        // later inflations leave mTabs as it is.
        if (mTabs == null && holder.get() != null
                && holder.getId() == R.id.tabs_fragment) {
            mTabs = (AppFragmentTabs) holder.get();
        }
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrFeature = context.getString(R.string.feature_aa);
        mAttrLayout = R.layout.ap_review_apps;
    }

    /**
     * The count is ignored. Invalidating the menu makes onPrepareOptionsMenu run again, and the
     * call is skipped while the fragment is not attached.
     */
    public void onListChange(int notableCount) {
        if (isAdded()) {
            CompatibilityUtils.invalidateOptionsMenu(getActivity());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Activity activity = getActivity();

        // Falls back to the base class when the tabs are missing, the current tab is loading, or
        // there is no activity, so rescan cannot start mid-load.
        if (mTabs == null || mTabs.isCurTabLoading() || activity == null) {
            handled = super.onOptionsItemSelected(item);
        } else {
            switch (item.getItemId()) {
            case MENU_ID_RESCAN:
                reportEventDataExposureScan(activity.getApplicationContext());
                startActivity(InternalIntent.get(activity,
                        "mcafee.intent.action.aa.scan"));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Before the tabs are captured, loading counts as false and the rescan item stays visible.
        boolean isLoading = false;
        if (mTabs != null) {
            isLoading = mTabs.isCurTabLoading();
        }

        int count = menu.size();
        for (int i = 0; i < count; i++) {
            MenuItem item = menu.getItem(i);
            switch (item.getItemId()) {
            case MENU_ID_RESCAN:
                item.setVisible(!isLoading);
                break;
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppPrivacyManager.getInstance(getActivity()).isShowTutorial()) {
            showDialog(1);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The title gets two trailing spaces. The base onViewCreated runs only after the title and
        // summary are set.
        setHasOptionsMenu(true);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setOnClickListener(this);
        String title = getString(R.string.ap_app_list_review_title) + "  ";
        titleView.setText(title);
        TextView summaryView = (TextView) view.findViewById(R.id.summary);
        summaryView.setText(R.string.ap_app_list_review_summary);
        super.onViewCreated(view, savedInstanceState);
    }
}
