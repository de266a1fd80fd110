/*
 * Lists risky apps with select-all, remove and keep buttons, and keeps those buttons in step with
 * the checked rows. A load hides the button panel. onLoadEnd calls updateButtons, which shows the
 * panel again when rows exist, and registers for selection changes that call updateButtons again.
 * Remove runs on the UI thread: it unchecks each checked row and opens the system delete screen
 * for apps that are neither system apps nor MMS. Keep runs on a background executor and sends the
 * checked package names to AppPrivacyManager. Full-scan completion, matching status changes and
 * keep/remove callbacks all end in updateRiskyApps, which posts updateUI to the UI thread only
 * while the fragment is attached.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.intel.android.debug.Tracer;
import com.zenrivio.AppPrivacy.cloudscan.FullScanStatistics;
import com.zenrivio.AppPrivacy.cloudscan.PrivacyScanMgr;
import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.data.DelActionReporter;
import com.zenrivio.ap.data.ShareTrigger;
import com.zenrivio.ap.data.Utils;
import com.zenrivio.ap.managers.AppPrivacyCfgManager;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

import java.util.ArrayList;
import java.util.List;

public final class RiskyAppListFragment extends ModalAppListFragment implements View.OnClickListener,
        AppListAdapter.OnSelectChangeListener, AppPrivacyManager.APStatusListener {
    private static final int DIALOG_ID_TRUST_ALERT = 0;
    private static final String TAG = "RiskyAppListFragment";
    /**
     * True after selectAll, or when updateButtons finds every row checked. It decides whether the
     * select-all button deselects, and whether remove or keep sends an "all" report event.
     */
    private boolean mAllSelected;
    private APFullScanListener mAPFullScanListener;
    private Button mBtnKeep;
    private View mBtnPanel;
    private Button mBtnRemove;
    private Button mBtnSelectAll;
    private DelActionReporter mDelReporter;
    /**
     * Static, so its value is shared by every instance. It is set at load start and cleared at
     * load end.
     */
    private static boolean sIsLoading;

    /**
     * Only onFinish acts: a finished full scan refreshes the risky list. It is registered in
     * onResume and unregistered in onPause.
     */
    private class APFullScanListener implements PrivacyScanMgr.PrivacyFullScanListener {
        private APFullScanListener() {
        }

        public void onStart() {
        }

        public void onReputationReceived(PrivacyReputation reputation, int alreadyScannedAppCount,
                int totalCount) {
        }

        public void onFinish(int result, FullScanStatistics statistics) {
            RiskyAppListFragment.this.updateRiskyApps();
        }
    }

    public RiskyAppListFragment() {
        this.mAllSelected = false;
        this.mAPFullScanListener = new APFullScanListener();
    }

    protected AppListAdapter createAppAdapter(Activity activity) {
        return new RiskyAppListAdapter(activity);
    }

    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        this.mAttrLayout = R.layout.ap_risky_app_list_fragment;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.mBtnPanel = view.findViewById(R.id.panel_button);
        this.mBtnSelectAll = (Button) view.findViewById(R.id.btn_select_all);
        this.mBtnRemove = (Button) view.findViewById(R.id.btn_remove);
        this.mBtnKeep = (Button) view.findViewById(R.id.btn_keep);
        this.mBtnSelectAll.setOnClickListener(this);
        this.mBtnRemove.setOnClickListener(this);
        this.mBtnKeep.setOnClickListener(this);
        // The reporter must exist before onViewStateRestored runs, because that method restores
        // its state only when it is non-null.
        createDelActionReport(getActivity().getApplicationContext());
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Creates the reporter only once, so a recreated view keeps the same instance and its tracked
     * apps.
     */
    private void createDelActionReport(Context context) {
        if (this.mDelReporter == null) {
            this.mDelReporter = new DelActionReporter();
        }
    }

    protected void riskyAppItemClicked(String pkgName, boolean isRisky, int position) {
    }

    private static void setLoading(boolean isLoading) {
        sIsLoading = isLoading;
    }

    public static boolean isLoading() {
        return sIsLoading;
    }

    protected void onLoadStart() {
        Logger.d(TAG, "onLoadStart ++++++++");
        super.onLoadStart();
        setLoading(true);
        // The panel stays hidden until onLoadEnd calls updateButtons, which shows it again only if
        // the adapter has rows.
        this.mBtnPanel.setVisibility(View.GONE);
        Logger.d(TAG, "onLoadStart --------");
    }

    protected void onLoadEnd() {
        Logger.d(TAG, "onLoadEnd ++++++++");
        setLoading(false);
        super.onLoadEnd();
        updateButtons();
        // The listener is registered again after every load. onSelectChange then keeps the buttons
        // in step with user checks.
        this.mListAdapter.registerOnSelectChangeListener(this);
        Logger.d(TAG, "onLoadEnd --------");
    }

    /**
     * Can be called from any thread, including the scan listener and the background keep task. It
     * hops to the UI thread and checks getActivity again, because the fragment may detach between
     * posting and running.
     */
    private void updateRiskyApps() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (RiskyAppListFragment.this.getActivity() != null) {
                        RiskyAppListFragment.this.updateUI();
                    }
                }
            });
        }
    }

    public void onAppPrivacyKept(List<String> list) {
        Logger.d(TAG, "onAppPrivacyKept ");
        updateRiskyApps();
    }

    public void onAppPrivacyRemoved(List<String> list) {
        Logger.d(TAG, "onAppPrivacyRemoved ");
        updateRiskyApps();
        Logger.d("shareap", "onAppPrivacyRemoved");
        // The share trigger runs 1000 ms later. It is skipped if the fragment has detached by
        // then.
        UiThreadUtils.postDelayed(new Runnable() {
            public void run() {
                Logger.d("shareap", "run check trigger");
                if (RiskyAppListFragment.this.getActivity() != null) {
                    Logger.d("shareap", "before handletrigger");
                    new ShareTrigger(RiskyAppListFragment.this.getActivity()).handleShareTrigger();
                }
            }
        }, 1000L);
    }

    /**
     * Sends nothing when the activity is null or the report manager is unavailable. Unlike the
     * trust event, this event also sets desired to true.
     */
    private void reportEventUninstallAll(Activity activity) {
        if (activity != null) {
            ReportManager reportManager = new ReportManagerDelegate(activity.getApplicationContext());
            if (reportManager.isAvailable()) {
                Report report = ReportBuilder.build("event");
                report.putField("event", "privacy_data_exposure_uninstall_all");
                report.putField("feature", "Privacy");
                report.putField("category", "Data Exposure");
                report.putField("action", "Uninstall All");
                report.putField("interactive", "true");
                report.putField("userInitiated", "true");
                report.putField("desired", "true");
                report.putField("screen", "Privacy - Data Exposure - All");
                reportManager.report(report);
                Logger.d("REPORT", "reportEventUninstallAll");
            }
        }
    }

    /**
     * Same gating as the uninstall event. The screen name is the same, but the action name
     * differs.
     */
    private void reportEventTrustAll(Activity activity) {
        if (activity != null) {
            ReportManager reportManager = new ReportManagerDelegate(activity.getApplicationContext());
            if (reportManager.isAvailable()) {
                Report report = ReportBuilder.build("event");
                report.putField("event", "privacy_data_exposure_trust_all");
                report.putField("feature", "Privacy");
                report.putField("category", "Data Exposure");
                report.putField("action", "Trust All");
                report.putField("interactive", "true");
                report.putField("userInitiated", "true");
                report.putField("screen", "Privacy - Data Exposure - All");
                reportManager.report(report);
                Logger.d("REPORT", "reportEventTrustAll");
            }
        }
    }

    /**
     * The select-all button toggles on mAllSelected. Keep may first show the trust alert, and that
     * dialog's button then calls keepApp itself.
     */
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_select_all) {
            if (this.mAllSelected) {
                deselectAll();
            } else {
                selectAll();
            }
        } else if (id == R.id.btn_remove) {
            removeApp();
        } else if (id == R.id.btn_keep) {
            if (AppPrivacyCfgManager.getInstance(getActivity()).needShowTrustAlert()) {
                showDialog(DIALOG_ID_TRUST_ALERT);
            } else {
                keepApp();
            }
        }
    }

    private void keepApp() {
        // The whole keep flow runs off the UI thread, including startLoad and reading the adapter.
        AsyncExecutor.execute(new Runnable() {
            public void run() {
                long startTime = Tracer.begin("RiskyAppListFragment.keepApp()");
                RiskyAppListFragment.this.startLoad();
                ArrayList<String> pkgList = new ArrayList<String>();

                int appCount = RiskyAppListFragment.this.mListAdapter.getCount();
                FragmentActivity activity = RiskyAppListFragment.this.getActivity();
                // The "trust all" event is sent before the loop, based on the flag as it stands
                // when the task runs.
                if (RiskyAppListFragment.this.mAllSelected) {
                    RiskyAppListFragment.this.reportEventTrustAll(activity);
                }

                // Walks the rows from last to first, so package order is reversed. Example: with
                // rows 0 and 2 checked out of 3, pkgList becomes [pkg of row 2, pkg of row 0].
                for (int i = appCount - 1; i >= 0; i--) {
                    if (RiskyAppListFragment.this.mListAdapter.isItemChecked(i)) {
                        if (Logger.isLoggable("RiskyAppListFragment", Log.DEBUG)) {
                            Logger.d("RiskyAppListFragment", "keepApp : " + i);
                        }
                        pkgList.add(((AppData) RiskyAppListFragment.this.mListAdapter.getItem(i)).pkgName);
                    }
                }
                // On success the list is refreshed through updateRiskyApps. On failure endLoad
                // closes the load started above.
                if (AppPrivacyManager.getInstance(RiskyAppListFragment.this.getActivity()).keepApp(pkgList)) {
                    RiskyAppListFragment.this.updateRiskyApps();
                } else {
                    RiskyAppListFragment.this.endLoad();
                }
                Tracer.end("RiskyAppListFragment.keepApp()", startTime);
            }
        }, 1);
    }

    /**
     * Runs on the UI thread. Every checked row is unchecked whatever its type. System apps only
     * raise a warning toast, MMS packages are skipped without a message, and every other app opens
     * its own delete screen. Example: one checked system app plus one checked normal app gives one
     * toast and one delete screen.
     */
    private void removeApp() {
        boolean isChange;
        boolean needWarning;
        int appCount = this.mListAdapter.getCount();
        isChange = false;
        needWarning = false;
        FragmentActivity activity = getActivity();

        if (this.mAllSelected) {
            reportEventUninstallAll(activity);
        }
        // Reverse order matches keepApp, so delete screens launch from the bottom row upward.
        for (int i = appCount - 1; i >= 0; i--) {
            if (this.mListAdapter.isItemChecked(i)) {
                AppData data = (AppData) this.mListAdapter.getItem(i);
                if (data.isSystemApp) {
                    this.mListAdapter.setItemChecked(i, false);
                    needWarning = true;
                    isChange = true;
                } else if (Utils.isMMS(getActivity(), data.pkgName)) {
                    this.mListAdapter.setItemChecked(i, false);
                    isChange = true;
                } else {
                    this.mListAdapter.setItemChecked(i, false);
                    uninstallApp(data.pkgName);
                    isChange = true;
                }
            }
        }
        if (needWarning) {
            ToastUtils.makeText(getActivity(), R.string.ap_remove_system_app_tip,
                    Toast.LENGTH_SHORT).show();
        }
        // isChange is true whenever any row was checked. The adapter redraws, and updateButtons
        // recomputes mAllSelected and the button states.
        if (isChange) {
            this.mListAdapter.notifyDataSetChanged();
            updateButtons();
        }
    }

    /**
     * Sets the button states directly instead of through updateButtons. With nothing checked,
     * remove and keep are disabled.
     */
    private void deselectAll() {
        this.mAllSelected = false;
        this.mListAdapter.setAllItemsUnChecked();
        this.mBtnSelectAll.setText(R.string.ap_btn_select_all);
        this.mBtnRemove.setEnabled(false);
        this.mBtnKeep.setEnabled(false);
    }

    /**
     * Mirror of deselectAll. With every row checked, remove and keep are enabled.
     */
    private void selectAll() {
        this.mAllSelected = true;
        this.mListAdapter.setAllItemsChecked();
        this.mBtnSelectAll.setText(R.string.ap_btn_deselect_all);
        this.mBtnRemove.setEnabled(true);
        this.mBtnKeep.setEnabled(true);
    }

    /**
     * Hides the panel when the adapter is null or empty. mAllSelected is true only when every row
     * is checked, so the select-all button offers deselect only then.
     */
    private void updateButtons() {
        int size = 0;
        if (this.mListAdapter != null) {
            size = this.mListAdapter.getCount();
        }
        if (size > 0) {
            this.mBtnPanel.setVisibility(View.VISIBLE);
            // Remove and keep are always enabled together, whenever at least one row is checked.
            this.mBtnRemove.setEnabled(this.mListAdapter.haveItemChecked());
            this.mBtnKeep.setEnabled(this.mListAdapter.haveItemChecked());
            if (this.mListAdapter.isAllItemChecked()) {
                this.mAllSelected = true;
                this.mBtnSelectAll.setText(R.string.ap_btn_deselect_all);
                return;
            }
            this.mAllSelected = false;
            this.mBtnSelectAll.setText(R.string.ap_btn_select_all);
            return;
        }
        this.mBtnPanel.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The key 1 passed here must match the one used to unregister in onPause.
        AppPrivacyMgr.getInstance(getActivity()).registerFullScanListener(1, this.mAPFullScanListener);
        // The share trigger is checked on every resume, as well as after a removal.
        new ShareTrigger(this.getActivity()).handleShareTrigger();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppPrivacyMgr.getInstance(getActivity()).unregisterFullScanListener(1, this.mAPFullScanListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered in onAttach and unregistered in both onDetach and onDestroy.
        AppPrivacyManager.getInstance(getActivity()).regAPStatusListener(this);
    }

    @Override
    public void onAPStatusChanged(int statusBits) {
        FragmentActivity activity = getActivity();
        // Refreshes only when no scan is running and bit 0x20 is set. Example: statusBits 0x21
        // passes the mask test, while 0x01 does not.
        if (activity != null
                && !AppPrivacyManager.getInstance(activity).isScanRunning()
                && (statusBits & 0x20) != 0) {
            updateRiskyApps();
        }
    }

    public void onDetach() {
        super.onDetach();
        AppPrivacyManager.getInstance(getActivity()).unregAPStatusListener(this);
    }

    public void onSaveInstanceState(Bundle outState) {
        // The reporter's tracked deletions go into the bundle before the superclass saves its own
        // state.
        if (this.mDelReporter != null) {
            this.mDelReporter.saveToBundle(outState);
        }
        super.onSaveInstanceState(outState);
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
        // Restores into the reporter that onViewCreated created earlier.
        if (this.mDelReporter != null) {
            this.mDelReporter.restoreFromBundle(savedInstanceState);
        }
        super.onViewStateRestored(savedInstanceState);
    }

    public void onDestroy() {
        AppPrivacyManager.getInstance(getActivity()).unregAPStatusListener(this);
        super.onDestroy();
    }

    /**
     * The app is recorded in the reporter and in the manager before the delete screen opens.
     * Request code 1 routes the result back to onActivityResult.
     */
    private void uninstallApp(String pkgName) {
        if (this.mDelReporter != null) {
            this.mDelReporter.addDelApp(getActivity(), pkgName);
        }
        Logger.d("shareap", "addUserClickedApp");
        AppPrivacyManager.getInstance(getActivity()).addUserClickedApp(pkgName);
        startActivityForResult(new Intent("android.intent.action.DELETE", Uri.fromParts("package", pkgName, null)), 1);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "requestCode : " + requestCode);
            Logger.d(TAG, "resultCode : " + resultCode);
            Logger.d(TAG, "data : " + data);
        }
        // Only request code 1 reaches the reporter. resultCode is not checked, so a cancelled
        // delete screen is forwarded too.
        if (requestCode == 1 && this.mDelReporter != null) {
            this.mDelReporter.handleNewResult(getActivity().getApplicationContext());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Id 0 is DIALOG_ID_TRUST_ALERT. Any other id yields no dialog.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                return createTrustAlertDialog();
            default:
                return null;
        }
    }

    /**
     * Returns null when detached. The dialog cannot be cancelled, and its one button turns off
     * future trust alerts, starts keepApp, then dismisses.
     */
    private Dialog createTrustAlertDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.ap_alert_keep_notable_app_title);
        builder.setMessage(R.string.ap_alert_keep_notable_app);
        builder.setBtnPaneOrientation(0);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.btn_close, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AppPrivacyCfgManager.getInstance(activity).setShowTrustAlert(false);
                RiskyAppListFragment.this.keepApp();
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Called by the adapter when checks change. It recomputes the select-all label and the button
     * states.
     */
    public void onSelectChange() {
        updateButtons();
    }
}
