/*
 * Shows the list of risky apps with a reminder line above it, and closes itself once the list
 * reports no notable apps. It tracks whether a scan is running through full scan listeners of
 * types 1 and 2 plus a realtime scan listener. All three are registered in onResume and
 * unregistered in onPause. Each listener callback re-reads the running flag and, only when it
 * changed, redraws the reminder on the UI thread. The list fragment reports its notable count
 * through onListChange, and the activity stops observing it in onDestroy.
 */
package com.zenrivio.ap.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.AppPrivacy.cloudscan.FullScanStatistics;
import com.zenrivio.AppPrivacy.cloudscan.PrivacyScanMgr;
import com.zenrivio.AppPrivacy.cloudscan.RealtimeScanMgr;
import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

public class RiskyAppActivity extends BaseActivity implements View.OnClickListener,
        ListChangeObservable.OnListChangeObserver {

    public static final String START_ACTION = "mcafee.intent.action.aa.untrustedapp";
    public static final String HELP_CONTEXT = "AA";
    public static final String TUTORIAL_CONTEXT = "AA";

    private TextView mReminder;
    /**
     * Last known scan-running state; it is compared against the manager so the reminder is redrawn
     * only on a transition.
     */
    private boolean mScanRunning = false;
    ListChangeObservable mListFrag;
    private int mNotableCount = 0;

    private APFullScanListener mAPFullScanListener = new APFullScanListener();
    private APOasListener mAPOasListener = new APOasListener();

    /**
     * May be called from scan listener callbacks, so the redraw goes through refreshUI, which
     * posts updateReminder to the UI thread.
     */
    private void onScanStatusChanged() {
        final boolean scanRunning = AppPrivacyManager
                .getInstance(RiskyAppActivity.this).isScanRunning();
        if (scanRunning == mScanRunning) {
            return;
        }

        mScanRunning = scanRunning;

        refreshUI();
    }

    private void refreshUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateReminder();
            }
        });
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title:
            showDialog(2);
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ap_risky_app);
        mReminder = (TextView) findViewById(R.id.reminder);

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setOnClickListener(this);
        String title = getString(R.string.ap_risky_list_review_title) + "  ";
        titleView.setText(title);
        TextView summaryView = (TextView) findViewById(R.id.summary);
        summaryView.setText(R.string.ap_entry_review_app_summary);

        // The premium label is shown only when freemium feature 1 is on, the subscription type is
        // neither 3 nor 4, and the feature is marked premium. In every other case it is hidden.
        View v = findViewById(R.id.premium_label);
        if (v != null) {
            ConfigManager cm = ConfigManager.getInstance(this);
            if(cm.showFreemiumFeature(1))
            {
                LicenseManager lm = new LicenseManagerDelegate(this);
                if (lm.getSubscriptionType() != 3
                        && lm.getSubscriptionType() != 4
                        && lm.isFeaturePremium(getString(R.string.feature_aa))) {
                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.GONE);
                }
            }else
            {
                v.setVisibility(View.GONE);
            }
        }

        FragmentHolder holder = getFragmentManagerEx().findFragmentById(
                R.id.untrusted_list_fragment);
        // Only a fragment that implements ListChangeObservable is kept and observed. The reference
        // is stored so onDestroy can detach the observer.
        if (holder != null && holder.get() instanceof ListChangeObservable) {
            ListChangeObservable lco = mListFrag = (ListChangeObservable) holder
                    .get();
            lco.setOnListChangeObserver(this);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The id is ignored, so both showDialog(1) and showDialog(2) produce tutorial dialog 2.
        TutorialDialogFactory factory = TutorialDialogFactory.create(this);
        Dialog dialog = null;

        dialog = factory
                .createTutorialDialog(2);

        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mListFrag != null) {
            mListFrag.setOnListChangeObserver(null);
        }
    }

    /**
     * A positive count redraws only when it differs: 3 then 3 does nothing, and 3 then 2 updates
     * the reminder. A count of 0 or less finishes the activity.
     */
    public void onListChange(int notableCount) {
        if (notableCount > 0) {
            if (mNotableCount != notableCount) {
                mNotableCount = notableCount;
                updateReminder();
            }
        } else {
            mNotableCount = notableCount;
            finish();
        }
    }

    /**
     * While the list is loading, every menu selection is consumed without being passed on.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (RiskyAppListFragment.isLoading()) {
            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppPrivacyMgr.getInstance(RiskyAppActivity.this)
                .unregisterFullScanListener(1,
                        mAPFullScanListener);
        AppPrivacyMgr.getInstance(RiskyAppActivity.this)
                .unregisterFullScanListener(2,
                        mAPFullScanListener);
        RealtimeScanMgr.getInstance(RiskyAppActivity.this).
            unregisterRealtimeScanListener(mAPOasListener);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // All items are enabled or disabled together, based on whether the list is loading.
        boolean isEnable = !RiskyAppListFragment.isLoading();
        int count = menu.size();
        for (int i = 0; i < count; i++) {
            MenuItem item = menu.getItem(i);
            item.setEnabled(isEnable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppPrivacyManager.getInstance(RiskyAppActivity.this)
                .isShowTutorial()) {
            showDialog(1);
        }
        AppPrivacyMgr.getInstance(RiskyAppActivity.this)
                .registerFullScanListener(1,
                        mAPFullScanListener);
        AppPrivacyMgr.getInstance(RiskyAppActivity.this)
                .registerFullScanListener(2,
                        mAPFullScanListener);
        RealtimeScanMgr.getInstance(RiskyAppActivity.this).
            registerRealtimeScanListener(mAPOasListener);
        // Syncs mScanRunning with any scan that started or ended while the activity was paused.
        onScanStatusChanged();

    }

    /**
     * A running scan takes priority over the notable count. When there is no scan and the count is
     * zero or less, the reminder is left as it was.
     */
    protected void updateReminder() {
        mReminder = (TextView) findViewById(R.id.reminder);
        if (mScanRunning) {
            mReminder.setText(R.string.ap_scan_in_progress);
            mReminder.setVisibility(View.VISIBLE);
            mReminder.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mReminder.setTextColor(getResources().getColor(
                    R.color.text_normal));
        } else if (mNotableCount > 0) {
            // The plural form is chosen by mNotableCount, and the same value fills the message.
            String msg = getResources().getQuantityString(
                    R.plurals.ap_untrusted_list_reminder, mNotableCount,
                    mNotableCount);
            mReminder.setText(msg);
            mReminder.setVisibility(View.VISIBLE);
            int reminderIcon = R.drawable.ic_reminder;
            mReminder.setCompoundDrawablesWithIntrinsicBounds(reminderIcon, 0,
                    0, 0);
            mReminder.setTextColor(getResources().getColor(
                    R.color.text_reminder));
        }
    }

    /**
     * Both full scan types share this listener. Start and finish just re-check the running flag;
     * reputation updates are ignored.
     */
    private class APFullScanListener implements PrivacyScanMgr.PrivacyFullScanListener {

        public void onFinish(int status, FullScanStatistics stats) {
            onScanStatusChanged();
        }

        public void onReputationReceived(PrivacyReputation data, int state, int flags) {
        }

        public void onStart() {
            onScanStatusChanged();
        }
    }

    /**
     * Realtime scan start and finish feed the same running-flag check as full scans.
     */
    private class APOasListener implements PrivacyScanMgr.PrivacyRealtimeScanListener {

        public void onFinish(int status) {
            onScanStatusChanged();
        }

        public void onReputationReceived(PrivacyReputation arg0) {

        }

        public void onStart() {
            onScanStatusChanged();
        }

    }
}
