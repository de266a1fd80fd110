/*
 * Runs the device-scan screen. It shows a shield card with scan progress and results, and a
 * summary list of found threats and risky apps that the user can remove, trust or uninstall.
 * Findings live in the static scanItems list. registerListeners fills it from the threat manager
 * and the app-privacy manager when the view is created, and scan and privacy callbacks add or drop
 * entries by posting to the UI thread. Most view updates branch on the shared ScanState fields:
 * screenState is 8 after showMainScreen and 7 after showSummaryScreen, and scanState is 6 after
 * finishDeepScan or finishQuickScan. A deep scan starts in startDeepScan through ScanUIHandler and
 * ends through onScanFinished and onScanCompleted. Bulk summary actions run one item at a time
 * through ThreatActionQueue.
 */
package com.quavevex.suite.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.actionbar.ActionBarHelper;
import com.zenrivio.activity.MainActivity;
import com.zenrivio.analytics.CardAnalytics;
import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.fragments.TutorialDialogFactory;
import com.zenrivio.ap.managers.AppPrivacyCfgManager;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.assistant.monitor.CheckUpManager;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.handler.ThreatHandler;
import com.zenrivio.license.LicenseInfo;
import com.zenrivio.monitor.AppMonitor;
import com.zenrivio.provider.Product;
import com.zenrivio.utils.IssuesOperations;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.utils.ScanItem;
import com.zenrivio.utils.ScanState;
import com.zenrivio.utils.ScanTypeUtils;
import com.zenrivio.utils.ScanUtil;
import com.zenrivio.utils.WaveAnimationBuilder;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.core.util.ThreatUtils;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.TrustedThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.sdk.impl.TrustedThreatMgrImpl;
import com.zenrivio.resources.R;
import com.zenrivio.vsmandroid.HandleReadOnlyThreatUtils;
import com.zenrivio.vsmandroid.MessageFunctionalityManager;
import com.zenrivio.vsmandroid.ThreatActionListener;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.FeatureUtils;
import com.quavevex.suite.analytics.ScanAnalytics;
import com.quavevex.suite.devicescan.stratergies.ScanStratergies;
import com.quavevex.suite.scan.InitialScanHelper;
import com.quavevex.suite.scan.ScanUiUtils;
import com.quavevex.suite.scan.ThreatInfo;
import com.quavevex.suite.scan.UIHandlers.ScanUIHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The APStatusListener side receives risky-app changes in onAPStatusChanged, onAppPrivacyRemoved
 * and onAppPrivacyKept. The OnIssueActionListener side receives row button taps from the summary
 * list in onIssueAction. Lifecycle order matters: onCreate opens screenPrefs, onCreateView finds
 * the card views and loads findings, and onActivityCreated builds the list, adapter and scan
 * handler.
 */
public class MainScanFragment extends ScanFragment implements AppPrivacyManager.APStatusListener,
        IssuesAdapter.OnIssueActionListener {

    private static final String TAG2 = MainScanFragment.class.getSimpleName();
    /**
     * Static, so every instance and every ScanUiUtils call works on one shared list. It holds
     * ThreatInfo entries for threats and AppData entries for risky apps. onInitializeAttributes
     * swaps in a new empty list, and refreshSummaryList hands it to the adapter inside a
     * synchronized block on the list.
     */
    public static ArrayList<ScanItem> scanItems = new ArrayList<>();
    private View rootView;
    private RelativeLayout mainScanBg;
    private View bgAnimationView;
    private FrameLayout scanFrame;
    private ImageView scanCancelButton;
    private IssuesAdapter summaryAdapter;
    private TextView removeAllButton;
    private TextView shieldStatusText;
    private TextView scanTitleText;
    private TextView scanStatusText;
    /**
     * Row whose button triggered the latest onIssueAction. After a successful single delete,
     * removeThreat hides that row's action buttons. It is null when ThreatActionQueue forwards an
     * app row, because that call passes no holder.
     */
    private IssuesAdapter.IssueViewHolder currentItemHolder = null;
    private Context appContext;
    private TextView startAgainButton;
    private TextView lastScanDate;
    private TextView threatCountText;
    private RelativeLayout shieldContainer;
    /**
     * Stop flags. They are set by the stop dialogs 103 and 102 and by restoreScanState, and
     * cleared when a scan of that kind starts or resumes. While deepScanStopped is set,
     * setScanText keeps the in-progress text off and finishDeepScan skips the full-scan time.
     * While quickScanStopped is set, startDeviceScan and showShieldStatus do nothing.
     */
    private boolean deepScanStopped = false;
    private boolean quickScanStopped = false;
    /**
     * Pixel heights of the moving wave view and of one wave image. Both start at 0, are measured
     * once by computeAnimationHeights and stored in screenPrefs, and are then read back lazily by
     * their getters.
     */
    private int animatedViewHeight = 0;
    private int waveImgHeight = 0;
    private FrameLayout scanContainer;
    private FrameLayout featuresContainer;
    private RecyclerView summaryTaskList;
    private SharedPreferences screenPrefs;
    private Animation pulseAnimation;
    private Fragment navigationFragment;
    private ImageView shieldLogo;
    private ImageView shieldPulseImage;
    private boolean quickScanPending = false;
    private LinearLayout scanLayout;
    private ThreatMgr threatManager;
    private List<String> threatPackages = null;
    /**
     * Targets of the latest row action. whitelistPackage, keepThreat, ignoreThreat and dialogs 0
     * and 1 read them later, so onIssueAction must have set them before those run.
     */
    private String selectedPackage;
    private ArrayList<AppData> appDataList;
    private Threat selectedThreat;
    /**
     * Set by removeThreatFromScan. refreshSummaryList resets it once the adapter is empty.
     */
    private boolean summaryRefreshNeeded = false;
    /**
     * scanDialog holds the latest "scan running" dialog, and dismissDialogs closes it.
     * stopScanDialog holds the latest continue/stop dialog, and the scan-end and summary paths
     * dismiss it.
     */
    private Dialog scanDialog;
    private Dialog stopScanDialog;
    private TutorialDialogFactory guideDialogFactory;
    /**
     * Gate flags read by canApplyThreatChange. While updating is set, an incoming threat change is
     * not applied and pendingUpdate is set. While the queue is busy, pendingRemoval is set
     * instead.
     */
    private AtomicBoolean updating = new AtomicBoolean(false);
    private AtomicBoolean pendingUpdate = new AtomicBoolean(false);
    private AtomicBoolean pendingRemoval = new AtomicBoolean(false);
    /**
     * Runs bulk actions from the remove-all button one at a time. onDestroy clears its callback
     * and then drops the reference.
     */
    private ThreatActionQueue threatQueue = new ThreatActionQueue();
    /**
     * Shared row pool given to summaryTaskList, so row views can be reused when refreshSummaryList
     * sets the adapter again.
     */
    RecyclerView.RecycledViewPool summaryPool = new RecyclerView.RecycledViewPool();
    private ScanUIHandler scanUiHandler;
    private ScanAnalytics analyticsTracker;
    /**
     * Marks the adapter as handling a remove-all, then queues a Delete over every adapter item,
     * app rows included. The analytics event is sent only when more than one row is listed, so a
     * single-row removal is not reported.
     */
    private View.OnClickListener removeAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_remove_all_threats) {
                summaryAdapter.removeAllRequested = true;

                if (summaryAdapter.getItemCount() > 1) {
                    getAnalytics().trackRemoveAll(summaryAdapter.getItemCount(), getContext());
                }
                queueThreatAction(ActionType.Delete.getTypeString());
            }
        }
    };

    /**
     * Reports the tap as a summary-card event on screen 7 or a main-card event on screen 8, and
     * nothing for other states. It then follows the same path as the start-again button.
     */
    private View.OnClickListener scanCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CardAnalytics analytics = new CardAnalytics();
            if (ScanState.screenState == 7) {
                analytics.trackSummaryCardClick(getActivity().getApplication(), " Deep scan card");
            } else if (ScanState.screenState == 8) {
                analytics.trackMainCardClick(getActivity().getApplication(), " Deep scan card");
            }
            onScanButtonClicked();
        }
    };
    private View.OnClickListener summaryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            getAnalytics().trackEvent(getActivity().getApplicationContext(), "Security Scan - Scan Summary");
            onScanButtonClicked();
        }
    };
    /**
     * Picks the stop dialog by the handler's current strategy name: "DeviceScanManual" opens
     * dialog 103 (stop deep scan) and "DeviceScanQuick" opens dialog 102. Any other mode opens
     * nothing.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (getScanMode().equalsIgnoreCase("DeviceScanManual")) {
                showDialog(103);
            } else if (getScanMode().equalsIgnoreCase("DeviceScanQuick")) {
                showDialog(102);
            }
        }
    };
    private final View.OnClickListener homeClickListener = new View.OnClickListener() {
        @Override
        @SuppressLint("InlinedApi")
        public void onClick(View v) {
            ActionBarHelper.onHomeClicked(getScanContext());
        }
    };
    /**
     * Builds a cancellable dialog titled with the app name, where Yes runs listener and No only
     * dismisses. onCreateDialog uses it for dialog 0 to confirm keeping the selected threat.
     */
    private Dialog buildYesNoDialog(final String text, final DialogInterface.OnClickListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.vsm_str_yes, 0, listener);
        builder.setNegativeButton(R.string.vsm_str_no, 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final Dialog dlg = builder.create();
        dlg.setCancelable(true);
        return dlg;
    }

    /**
     * cancelListener goes on the positive "continue scan" button and okListener on the negative
     * "stop scan" button. Callers pass a dismiss-only listener first and the stop logic second.
     * The result is also stored in stopScanDialog so onScanCompleted, showSummaryScreen and
     * showScanningSummary can close it.
     */
    private Dialog buildContinueStopDialog(final String title, final String text,
            final DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener okListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.continue_scan, 0, cancelListener);
        builder.setNegativeButton(R.string.stop_scan, 1, okListener);
        stopScanDialog = builder.create();
        stopScanDialog.setCancelable(true);
        return stopScanDialog;
    }

    /**
     * Redraws the cards on the UI thread after the item list changed. With items left, scanState 6
     * alone decides between the finished look and the in-progress look. With no items after a
     * finished scan, the pulse restarts on the main screen. Otherwise the default mode is reset
     * from newFound and the last-scan date may be shown. On the summary screen (7) the list is
     * rebuilt and scanning visuals are hidden in every case.
     */
    private void refreshScanState(final boolean newFound) {
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (scanItems.size() > 0) {
                    if (ScanState.scanState == 6) {
                        updateShieldViews(true);
                        updateScanViews(true, newFound);
                    } else {
                        updateShieldViews(false);
                        updateScanViews(false, newFound);
                    }
                } else {
                    scanItems.clear();
                    if (newFound) {
                        ScanUiUtils.setNewThreatsFound(newFound);
                    }
                    if (ScanState.scanState == 6) {
                        updateShieldViews(true);
                        updateScanViews(true, newFound);
                        if (ScanState.screenState == 8) {
                            startShieldPulse();
                        }
                    } else {
                        ScanUiUtils.setDefaultMode(newFound);
                        updateShieldViews(false);
                        updateScanViews(false, newFound);
                        if (ScanUiUtils.isDefaultMode()) {
                            startAgainButton.setVisibility(View.GONE);
                        }
                        updateLastScan();
                    }

                    // Sent only on the path where the last item has gone, so the reported count is
                    // always "0".
                    getAnalytics().trackSummary(getActivity().getApplicationContext(), "removing threats", getThreatLevelName(), "" + scanItems.size());
                }
                if (ScanState.screenState == 7) {
                    refreshSummaryList();
                    showScanningSummary();
                }
            }
        });
    }

    /**
     * Only the first package name in pkgNames is used, and only the first AppData with that name
     * (ignoring case) is removed. An empty pkgNames removes nothing. Removing through the iterator
     * avoids a ConcurrentModificationException while walking the list. The cards are redrawn only
     * when newFound is true.
     */
    private void removePackageFromScan(final boolean newFound, final List<String> pkgNames) {
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (scanItems.size() > 0) {
                    final Iterator<ScanItem> itr = scanItems.iterator();
                    while (itr.hasNext()) {
                        ScanItem scanItem = itr.next();
                        if (scanItem instanceof AppData) {
                            if (pkgNames.size() > 0 && ((AppData) scanItem).pkgName.equalsIgnoreCase(pkgNames.get(0))) {
                                itr.remove();
                                break;
                            }
                        }
                    }
                }
                if (newFound) {
                    refreshScanState(true);
                }
            }
        });
    }

    private void updateScanViews(boolean animate, boolean newFound) {
        ScanUiUtils.updateScanTexts(getScanContext(), scanItems, scanTitleText, scanStatusText, lastScanDate, animate, newFound);
    }

    /**
     * Measures only when neither height is known in memory or in screenPrefs, so the drawable is
     * measured once and later instances reuse the stored values. Example: a 1920 px screen and a
     * 500 px wave image. The loop stops at 2000 and one more wave gives 2500, so the moving view
     * stays at least one wave taller than the screen.
     */
    private void computeAnimationHeights() {
        if (getAnimatedViewHeight() == 0 && getWaveImgHeight() == 0) {

            Point dimen = getScreenSize();

            int screenHeight = dimen.y;

            Drawable drawable = ContextCompat.getDrawable(appContext, R.drawable.scan_animation_move);

            waveImgHeight = drawable.getIntrinsicHeight();
            screenPrefs.edit().putInt("waveImgHeight", waveImgHeight).apply();
            // Stack wave images until the screen height is covered, then add one more
            while (animatedViewHeight < screenHeight) {
                animatedViewHeight += waveImgHeight;
            }
            animatedViewHeight += waveImgHeight;
            screenPrefs.edit().putInt("animatedViewHeight", animatedViewHeight).apply();
        }
    }

    /**
     * Reads screenPrefs only while the field is 0 or negative. The field itself is the default, so
     * a missing key leaves the value unchanged.
     */
    private int getWaveImgHeight() {
        if (waveImgHeight <= 0) {
            waveImgHeight = screenPrefs.getInt("waveImgHeight", waveImgHeight);
        }
        return waveImgHeight;

    }

    private int getAnimatedViewHeight() {
        if (animatedViewHeight <= 0) {
            animatedViewHeight = screenPrefs.getInt("animatedViewHeight", animatedViewHeight);
        }
        return animatedViewHeight;
    }

    /**
     * Width and height in pixels from the fragment's DisplayMetrics. computeAnimationHeights uses
     * only y.
     */
    private Point getScreenSize() {
        int width, height;
        width = getResources().getDisplayMetrics().widthPixels;
        height = getResources().getDisplayMetrics().heightPixels;
        return new Point(width, height);
    }

    /**
     * Sets only the repeating background drawable on the wave view. The movement itself comes from
     * the Animation built in startBgAnimation.
     */
    private void loadBgMoveAnimation2() {
        Logger.debug(TAG2, "loadBgMoveAnimation()");
        bgAnimationView.setBackgroundResource(R.drawable.repeating_bg);
    }

    /**
     * Resource id 0 removes the background. Hiding the frame ends the scanning look.
     * stopAnimations, onPause and both stop dialogs share this step.
     */
    private void resetBackground() {
        bgAnimationView.setBackgroundResource(0);
        scanFrame.setVisibility(View.GONE);
    }

    /**
     * Views are found through getActivity().findViewById, so the list and both containers must already be in
     * that hierarchy. Item animations are off, and rows are recycled through summaryPool with a
     * view cache of 5. The scan container is hidden when canStartScan() is true.
     */
    private void initSummaryList() {
        summaryTaskList = (RecyclerView) getActivity().findViewById(R.id.post_summary_task_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        summaryTaskList.setLayoutManager(layoutManager);
        summaryTaskList.setItemAnimator(null);
        summaryAdapter = new IssuesAdapter(getActivity(), removeAllButton);
        summaryAdapter.setOnIssueActionListener(this);
        summaryTaskList.setAdapter(summaryAdapter);
        summaryTaskList.setVerticalScrollBarEnabled(false);
        summaryTaskList.setFocusable(false);
        summaryTaskList.scrollToPosition(0);
        summaryTaskList.setNestedScrollingEnabled(true);
        summaryTaskList.setRecycledViewPool(summaryPool);
        summaryTaskList.setItemViewCacheSize(5);
        scanContainer = (FrameLayout) getActivity().findViewById(R.id.scan_container);
        featuresContainer = (FrameLayout) getActivity().findViewById(R.id.features_container);
        navigationFragment = getFragmentManager().findFragmentById(R.id.navigation_menu);
        if (canStartScan()) {
            scanContainer.setVisibility(View.GONE);
        }
        ScanUiUtils.updateLayout(getScanContext(), scanItems, scanContainer, shieldContainer, scanLayout);

        // The handler gets the application context and a WeakReference to this fragment, so its
        // reference does not keep the fragment reachable. onDestroy calls unregisterListeners on
        // it, and getScanMode depends on it existing.
        scanUiHandler = new ScanUIHandler(getActivity().getApplicationContext());
        scanUiHandler.attach(appContext, new WeakReference<MainScanFragment>(this));
    }

    /**
     * threatManager must be fetched before loadThreats, which does nothing while it is null. The
     * AP status listener and monitorListener registered here are removed again in onDestroy.
     */
    private void registerListeners() {
        threatManager = (ThreatMgr) VirusScanMgr.getInstance(appContext).getVsmMgr("sdk:ThreatMgr");
        AppPrivacyManager.getInstance(getActivity()).regAPStatusListener(this);
        AppMonitor.getInstance(getActivity()).addListener(monitorListener, 1);
        loadThreats();
        loadInstalledApps();
    }

    /**
     * The finished look is used only while a scan is running and scanState is 6 or 9. In every
     * other case the cards are drawn in their non-finished form. The summary list is rebuilt
     * everywhere except on the main screen (8).
     */
    private void refreshAllCards() {
        boolean newFound = ((ScanState.scanState == 6) || (ScanState.scanState == 9)) && ScanUtil.isScanning(appContext);
        updateShieldViews(newFound);
        updateScanViews(newFound, false);
        ScanUiUtils.updateShieldStatus(getScanContext(), shieldStatusText, scanItems);
        if (ScanState.screenState != 8) {
            refreshSummaryList();
        }
    }

    /**
     * For every infected object, adds a ThreatInfo for each of its threats whose id (ignoring
     * case) is not yet listed, so repeated loads do not duplicate rows. A null object list or a
     * null threat list is skipped. The cards are redrawn whenever a threat manager exists, even if
     * nothing was added.
     */
    private void loadThreats() {
        if (threatManager != null) {
            threatPackages = threatManager.getAllInfectedObjList();
            if (threatPackages != null) {
                for (String pakg : threatPackages) {
                    List<Threat> threatList = threatManager.getThreatInObject(pakg);
                    if (threatList != null) {
                        for (Threat threat : threatList) {
                            boolean found = false;
                            for (ScanItem item : scanItems) {
                                if (item instanceof ThreatInfo) {
                                    if (((ThreatInfo) item).threat.getId().equalsIgnoreCase(threat.getId())) {
                                        found = true;
                                        break;
                                    }
                                }
                            }
                            if (!found) {
                                ThreatInfo info = createThreatInfo(threat);
                                scanItems.add(info);
                            }
                        }
                    }
                }
            }
            refreshAllCards();
        }
    }

    /**
     * Fetches only when the manager reports more risky apps than the cache holds. Example: a count
     * of 3 with 1 cached, so getRiskyApps is given appDataList to fill, names are resolved, and
     * each package not already in scanItems is appended. With a count of 0, or a cache already
     * that large, nothing changes and no redraw happens.
     */
    private void loadInstalledApps() {
        int max = AppPrivacyManager.getInstance(appContext).getRiskyAppCount();
        if (max > 0 && appDataList.size() < max) {
            AppPrivacyManager.getInstance(getActivity()).getRiskyApps(appDataList);
            loadAppInfo();
            for (AppData data : appDataList) {
                boolean found = false;
                for (ScanItem item : scanItems) {
                    if (item instanceof AppData) {
                        if (((AppData) item).pkgName.equalsIgnoreCase(data.pkgName)) {
                            found = true;
                        }
                    }
                }
                if (!found) {
                    scanItems.add(data);
                }
            }
            refreshAllCards();
        }
    }

    /**
     * Resolves display names for the cached apps through the package manager. It is skipped while
     * the cache has not been created.
     */
    private void loadAppInfo() {
        if (appDataList != null) {
            com.zenrivio.ap.data.Utils.setAppName(getScanContext().getPackageManager(), appDataList);
        }
    }

    /**
     * Used when the adapter has no rows. On the summary screen (7) the features container is
     * hidden. Elsewhere it is shown unless the feature card state is "0". The list itself is
     * hidden in every branch. A null context only logs, and any exception is logged at debug level
     * and swallowed.
     */
    private void showSummaryCards() {
        try {
            if (getScanContext() == null) {
                if (Logger.isLoggable(TAG2, Log.DEBUG)) {
                    Logger.debug(TAG2, "getAppContext() is null");
                }
            } else {

                if (ScanState.screenState == 7) {
                    featuresContainer.setVisibility(View.GONE);
                } else if (!FeatureUtils.getFeatureCardState(appContext).equalsIgnoreCase("0") && featuresContainer != null) {
                    featuresContainer.setVisibility(View.VISIBLE);
                }
                summaryTaskList.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            if (Logger.isLoggable(TAG2, Log.DEBUG)) {
                Logger.debug(TAG2, "Exception while show all card " + e.getMessage());
            }
        }
    }

    /**
     * Counterpart of showSummaryCards, used when the adapter has rows: the list replaces the
     * feature cards.
     */
    private void showSummaryList() {
        featuresContainer.setVisibility(View.GONE);
        summaryTaskList.setVisibility(View.VISIBLE);
    }

    /**
     * Reached from onScanButtonClicked when findings exist. screenState is set to 7 before
     * showSummaryScreen posts its work, so code running in between already sees the summary
     * screen. The threat-count animation is cancelled and cleared.
     */
    private void openSummaryScreen() {

        cancelScanAnimation();
        ScanState.screenState = 7;
        showSummaryScreen();
        getActivity().overridePendingTransition(R.layout.slideinleft, R.layout.slideoutleft);
        if (threatCountText.getAnimation() != null) {
            threatCountText.getAnimation().cancel();
            threatCountText.clearAnimation();
        }
    }

    /**
     * Each call creates a new single-thread executor whose task only posts back to the UI thread.
     * There the wave starts unless the summary screen (7) is showing, using the heights from the
     * lazy getters. setProgressShield runs before setDefaultMode(false), so it still checks the
     * previous mode.
     */
    private void startBgAnimation() {
        ExecutorService scanExecutor = Executors.newSingleThreadExecutor();

        scanExecutor.submit(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ScanState.screenState != 7) {
                            shieldPulseImage.setVisibility(View.GONE);
                            scanFrame.setVisibility(View.VISIBLE);
                            Animation anim = new WaveAnimationBuilder().build(getAnimatedViewHeight(), getWaveImgHeight(), bgAnimationView);
                            bgAnimationView.startAnimation(anim);
                            setProgressShield();
                            ScanUiUtils.setDefaultMode(false);
                            loadBgMoveAnimation2();
                        }
                    }
                });
            }
        });
    }

    /**
     * Posted, so it runs after the direct view changes made later in the same call. The logo
     * branch hides the scan frame only if the logo had an animation, but resetBackground hides it
     * at the end in every case.
     */
    private void stopAnimations() {
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (Logger.isLoggable(TAG2, Log.DEBUG)) {
                    Logger.debug(TAG2, "Stop Backgroud Animation");
                }
                if (bgAnimationView != null) {
                    bgAnimationView.clearAnimation();
                }
                if (bgAnimationView != null && bgAnimationView.getAnimation() != null) {
                    bgAnimationView.getAnimation().cancel();
                }
                if (shieldLogo != null && null != shieldLogo.getAnimation()) {
                    shieldLogo.getAnimation().cancel();
                    shieldLogo.clearAnimation();
                    scanFrame.setVisibility(View.GONE);
                }
                resetBackground();
            }
        });
    }

    /**
     * Shows the percentage text in white, except after the quick scan was stopped.
     */
    private void showShieldStatus() {
        if (!quickScanStopped) {
            shieldStatusText.setVisibility(View.VISIBLE);
            shieldStatusText.setTextColor(ContextCompat.getColor(getScanContext(), R.color.white));
        }
    }

    /**
     * Shows the stored date only when a last scan exists (non-zero), no scan is running and
     * ScanUiUtils is in default mode. The status line is then hidden so the date takes its place.
     */
    private void updateLastScan() {
        if (StateManager.getInstance(getActivity()).getLastScanDate() != 0 && !ScanUtil.isScanning(appContext) && ScanUiUtils.isDefaultMode()) {
            ScanUiUtils.showLastScanDate(lastScanDate);
            scanStatusText.setVisibility(View.GONE);
        }
    }

    /**
     * Depth first: each child is unbound before its group is emptied. Each background drawable
     * loses its callback, so it no longer refers to its view. A null view does nothing. onDestroy
     * applies it to mainScanBg.
     */
    public static void unbindViews(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindViews(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    /**
     * Acts only while a scan runs. In default mode the given title and text are shown. Otherwise
     * the generic in-progress text is used, unless the deep scan was stopped.
     */
    private void setScanText(String title, String text) {
        if (ScanUtil.isScanning(appContext)) {
            if (ScanUiUtils.isDefaultMode()) {
                scanTitleText.setText(title);
                scanStatusText.setText(text);
                scanStatusText.setVisibility(View.VISIBLE);
            } else {
                if (!deepScanStopped) {
                    scanStatusText.setText(getScanContext().getString(R.string.scan_in_progress));
                }
            }
        }
    }

    /**
     * isScanDone selects the finished appearance in ScanUiUtils.updateShieldCard. Callers pass
     * true when scanState is 6.
     */
    private void updateShieldViews(boolean isScanDone) {
        ScanUiUtils.updateShieldCard(getScanContext(), scanItems, mainScanBg, shieldLogo, isScanDone, startAgainButton, threatCountText, shieldStatusText, shieldPulseImage, removeAllButton);
    }

    /**
     * Used by onResume when a check-up, automatic or widget scan is in charge. With findings, the
     * card shows the finished state and scanState becomes 6. Without findings, the idle pulse
     * starts. Both stop flags are then set so setScanText and startDeviceScan stop updating, and
     * all scanning visuals are removed.
     */
    private void restoreScanState() {
        if (scanItems.size() > 0) {
            cancelScanAnimation();
            scanStatusText.setVisibility(View.GONE);
            ScanState.scanState = 6;
        } else {
            startShieldPulse();
        }
        quickScanStopped = true;
        deepScanStopped = true;
        stopAnimations();
        scanFrame.setVisibility(View.GONE);
        scanCancelButton.setVisibility(View.GONE);
        updateShieldViews(true);
        updateScanViews(true, false);
    }

    /**
     * The progress shield icon is used only in default mode. setIdleShield, below, swaps it back
     * unconditionally.
     */
    private void setProgressShield() {
        if (ScanUiUtils.isDefaultMode()) {
            shieldLogo.setImageResource(R.drawable.ic_scan_progress__shield);
        }
    }

    private void setIdleShield() {
        shieldLogo.setImageResource(R.drawable.ic_scan_idle_shield);
    }

    /**
     * Reached from onResume while a scan runs under the main screen. It re-attaches the scan
     * listener so progress reaches this fragment again, clears the stop flag for the running mode
     * and shows the cancel button. If ScanUiUtils is not in default mode, or no scan is running
     * after all, the animations stop and the button is hidden again.
     */
    private void resumeOrStartScan() {
        scanUiHandler.attachScanListener();
        cancelScanAnimation();
        if (getScanMode().equalsIgnoreCase("DeviceScanQuick")) {
            scanCancelButton.setVisibility(View.VISIBLE);
            quickScanStopped = false;
        } else if (getScanMode().equalsIgnoreCase("DeviceScanManual")) {
            deepScanStopped = false;
        }
        scanCancelButton.setVisibility(View.VISIBLE);
        if (ScanUiUtils.isDefaultMode() && ScanUtil.isScanning(appContext)) {
            startBgAnimation();
            setProgressShield();
        } else {
            stopAnimations();
            scanCancelButton.setVisibility(View.GONE);
        }
        shieldStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
    }

    /**
     * Posted. It always refreshes the last-scan date and, in default mode, hides both buttons. A
     * finished scan with an idle scanner stops the animations and leaves the pulse image at 0.75
     * scale with findings or 1 without. scanState 1 or 9 draws the idle card and restarts the
     * pulse. A running scan that was not stopped draws the in-progress card.
     */
    private void updateSummaryUi() {
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                ScanUiUtils.showLastScanDate(lastScanDate);
                if (ScanUiUtils.isDefaultMode()) {
                    startAgainButton.setVisibility(View.GONE);
                    removeAllButton.setVisibility(View.GONE);
                }
                if (ScanState.scanState == 6 && !ScanUtil.isScanning(appContext)) {
                    stopAnimations();
                    if (scanItems != null && scanItems.size() > 0) {
                        if (!ScanUtil.isScanning(appContext)) {
                            shieldPulseImage.setScaleX((float) 0.75);
                            shieldPulseImage.setScaleY((float) 0.75);
                        }
                    } else {
                        shieldPulseImage.setScaleX(1);
                        shieldPulseImage.setScaleY(1);
                    }
                    updateShieldViews(true);
                    updateScanViews(true, false);
                } else if ((ScanState.scanState == 1) || (ScanState.scanState == 9)) {
                    updateShieldViews(false);
                    updateScanViews(false, false);
                    startShieldPulse();
                    ScanUiUtils.updateShieldStatus(getScanContext(), shieldStatusText, scanItems);
                } else if (ScanUtil.isScanning(appContext) && !ScanState.scanStopped) {
                    updateShieldViews(false);
                    updateScanViews(false, false);
                }
            }
        });
    }

    /**
     * Closes this fragment's running-scan dialog, then sends DISMISS_DIALOG through
     * LocalBroadcastManager so receivers registered for that action in this app can close theirs.
     */
    private void dismissDialogs() {
        if (scanDialog != null && scanDialog.isShowing()) {
            scanDialog.dismiss();
        }

        Intent intent = new Intent("com.quavevex.suite.fragments.DISMISS_DIALOG");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Posted. It closes any stop dialog, sets screen 7, redraws, and replaces the action bar view
     * with a title and a back arrow while hiding the navigation menu. The arrow and the back key
     * (setupBackKey) both return through showMainScreen. navigationFragment comes from
     * initSummaryList, so this must run after onActivityCreated.
     */
    private void showSummaryScreen() {
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (stopScanDialog != null)
                    stopScanDialog.dismiss();
                scanContainer.getParent().requestChildFocus(scanContainer, scanContainer);
                dismissDialogs();
                if (Logger.isLoggable(TAG2, Log.DEBUG)) {
                    Logger.debug(TAG2, ">>  screen state : " + "summary screen");
                }
                ScanState.screenState = 7;
                ScanUiUtils.updateLayout(getScanContext(), scanItems, scanContainer, shieldContainer, scanLayout);
                updateSummaryUi();
                refreshSummaryList();
                showScanningSummary();
                ActionBar actionBar = getActivity().getActionBar();
                if (actionBar != null) {
                    navigationFragment.setMenuVisibility(false);
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setCustomView(R.layout.on_boarding_permission_title);
                    actionBar.setDisplayShowCustomEnabled(true);

                    TextView appTitle = (TextView) (actionBar.getCustomView()).findViewById(R.id.toolbar_title);
                    appTitle.setText(R.string.post_task_summary_title);
                    ImageView back = (ImageView) (actionBar.getCustomView()).findViewById(R.id.img_actionbar_back);
                    back.setVisibility(View.VISIBLE);
                    back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMainScreen();
                        }
                    });
                }
                getAnalytics().trackSummary(getActivity().getApplicationContext(), "From Home screen", getThreatLevelName(), "" + scanItems.size());
            }
        });
    }

    /**
     * The adapter is set again and handed scanItems inside a block synchronized on that list. A
     * non-empty adapter then shows the list, and an empty one falls back to the feature cards.
     */
    private void refreshSummaryList() {
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                synchronized (scanItems) {
                    summaryTaskList.setAdapter(summaryAdapter);
                    summaryAdapter.setItems(scanItems);
                }
                if (summaryAdapter.getItemCount() > 0) {
                    showSummaryList();
                } else {
                    showSummaryCards();
                    if (summaryRefreshNeeded) {
                        summaryRefreshNeeded = false;
                    }
                }
            }
        });
    }

    /**
     * Returns true only when no update is marked and the action queue is idle. Otherwise the
     * change is not applied and a pending flag records it; when both conditions hold, the updating
     * check wins and sets pendingUpdate.
     */
    private boolean canApplyThreatChange() {
        boolean allowChange = false;
        if (updating.get()) {
            pendingUpdate.set(true);
        } else if (threatQueue.isBusy()) {
            pendingRemoval.set(true);
        } else {
            allowChange = true;
        }
        return allowChange;
    }

    /**
     * Does nothing until startShieldPulse has created pulseAnimation. After cancelling, an idle
     * scanner leaves the shield image at 0.75 scale, while a running scan hides it.
     */
    private void cancelScanAnimation() {
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (pulseAnimation != null) {
                    pulseAnimation.cancel();
                    if (null != shieldPulseImage.getAnimation()) {
                        shieldPulseImage.getAnimation().cancel();
                        shieldPulseImage.clearAnimation();
                        if (!ScanUtil.isScanning(appContext)) {
                            shieldPulseImage.setScaleX((float) 0.75);
                            shieldPulseImage.setScaleY((float) 0.75);
                        } else {
                            shieldPulseImage.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads the flag from the hosting activity's intent. It is false when the extra is absent.
     */
    private boolean isShowIgnoreFile() {
        Intent intent = getActivity().getIntent();
        return intent.getBooleanExtra("is_show_ignore_file", false);
    }

    /**
     * Removes the selected threat's object id from the trusted store. showReadOnlyGuide pairs it
     * with the restore guide.
     */
    private void ignoreThreat() {
        if (selectedThreat != null) {
            TrustedThreatMgr trust = TrustedThreatMgrImpl.getInstance(getActivity());
            if (trust != null) {
                trust.delete(selectedThreat.getObjectId());
            }
        }
    }

    /**
     * Adds the selected threat to the trusted store by object id and name. The Keep action and the
     * trusted-file guide both call it.
     */
    private void keepThreat() {
        if (selectedThreat != null) {
            TrustedThreatMgr trust = TrustedThreatMgrImpl.getInstance(getActivity());
            if (trust != null) {
                trust.add(new TrustedThreatMgr.TrustedObject(selectedThreat.getObjectId(), selectedThreat.getName()));
            }
        }
    }

    /**
     * Replaces mAttrExtras, which onInitializeAttributes filled, with a bundle holding only the
     * feature key, and then starts the premium-feature action.
     */
    private void showPremiumFeature() {
        Bundle b = new Bundle();
        b.putString("premium_feature_key", "QUICK_SCAN");
        mAttrExtras = b;
        startActivity("mcafee.intent.action.PremiumFeatureAction");
    }

    /**
     * Blocks only when isPremiumFeature() is true and the license state is 2. Every other state
     * lets the action go ahead. A new LicenseInfo is read on each call.
     */
    private boolean isPremiumBlocked() {
        LicenseInfo license = new LicenseInfo(appContext);
        int licenseStatus = license.getState();
        boolean isPremiumBlocked = false;
        if (isPremiumFeature()) {
            if (licenseStatus == 2) {
                if (Logger.isLoggable(TAG2, Log.DEBUG)) {
                    Logger.debug(TAG2, "in isFeature premium loop");
                }
                isPremiumBlocked = true;
            }
        }
        return isPremiumBlocked;
    }

    /**
     * Hands a one-element list holding selectedPackage to keepApp. It is reached from the Trust
     * action directly or from dialog 1.
     */
    private void whitelistPackage() {
        ArrayList<String> packages = new ArrayList<String>();
        packages.add(selectedPackage);
        AppPrivacyManager.getInstance(getActivity()).keepApp(packages);
    }

    /**
     * Strategy name from ScanUIHandler, compared by callers against "DeviceScanQuick" and
     * "DeviceScanManual". scanUiHandler is created in initSummaryList, so this needs
     * onActivityCreated to have run.
     */
    private String getScanMode() {
        return scanUiHandler.getCurrentStrategyName();
    }

    /**
     * Switches the card to the scanning look: the wave starts, the pulse is hidden and cancelled,
     * and the progress text and cancel button appear.
     */
    private void showScanningCard() {
        startBgAnimation();
        shieldPulseImage.setVisibility(View.GONE);
        shieldStatusText.setVisibility(View.VISIBLE);
        scanFrame.setVisibility(View.VISIBLE);
        cancelScanAnimation();
        scanCancelButton.setVisibility(View.VISIBLE);
    }

    /**
     * Removes every scanning visual for the summary screen and closes an open stop dialog.
     */
    private void showScanningSummary() {
        if (Logger.isLoggable(TAG2, Log.DEBUG)) {
            Logger.debug(TAG2, "scanningSummaryScreen()");
        }
        shieldPulseImage.setVisibility(View.GONE);
        shieldStatusText.setVisibility(View.GONE);
        threatCountText.setVisibility(View.GONE);
        scanFrame.setVisibility(View.GONE);
        stopAnimations();
        cancelScanAnimation();
        scanCancelButton.setVisibility(View.GONE);
        if (stopScanDialog != null && stopScanDialog.isShowing()) {
            stopScanDialog.dismiss();
        }
    }

    /**
     * Run at the end of startDeepScan's posted work to draw findings left from earlier. With no
     * items nothing happens, and the list is rebuilt only on the summary screen.
     */
    private void restoreThreatState() {
        if (scanItems.size() > 0) {
            if (ScanState.scanState == 6) {
                updateShieldViews(true);
                updateScanViews(true, false);
            } else {
                updateScanViews(false, false);
                updateShieldViews(false);
            }
            if (ScanState.screenState == 7) {
                refreshSummaryList();
            }
        }
    }

    /**
     * The root view is made focusable and given focus so its key listener receives the back key.
     * Only the key-up of back on the summary screen (7) is consumed and returns to the main
     * screen. Every other key returns false and keeps its normal handling. onResume sets this up
     * again each time.
     */
    private void setupBackKey() {
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (ScanState.screenState == 7) {
                        showMainScreen();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * screenState becomes 8 first, so later checks see the main screen. The state resets and the
     * action bar rebuild happen only when the activity has an action bar. With no findings and no
     * scan running, scanState becomes 9 and flowState 11 if the first scan is done and the last
     * scan was not stopped, or 1 otherwise.
     */
    private void showMainScreen() {
        ScanState.screenState = 8;
        if (ScanUtil.isScanning(appContext)) {
            setProgressShield();
            showScanningCard();
            scanTitleText.setVisibility(View.VISIBLE);
            scanStatusText.setVisibility(View.VISIBLE);
        } else {
            shieldPulseImage.setVisibility(View.VISIBLE);
        }
        scanContainer.getParent().requestChildFocus(scanContainer, scanContainer);
        if (Logger.isLoggable(TAG2, Log.DEBUG)) {
            Logger.debug(TAG2, ">>  screen state : " + "main screen");
        }

        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            ScanUiUtils.setNewThreatsFound(false);
            if (scanItems.size() == 0 && !ScanUtil.isScanning(appContext)) {
                if (StateManager.getInstance(getScanContext()).isFirstScanDone() && !ScanState.scanStopped) {
                    ScanState.scanState = 9;
                    ScanState.flowState = 11;
                } else {
                    ScanState.scanState = 1;
                }
            }
            ScanUiUtils.updateLayout(getScanContext(), scanItems, scanContainer, shieldContainer, scanLayout);
            updateSummaryUi();
            showSummaryCards();
            navigationFragment.setMenuVisibility(true);
            getActivity().overridePendingTransition(R.layout.slidein_right, R.layout.slideout_right);
            actionBar.setCustomView(R.layout.actionbar);
            View actionBarView = actionBar.getCustomView();
            if (actionBarView != null) {
                boolean actBarImage = ConfigManager.getInstance(getActivity()).getBooleanConfig(ConfigManager.Configuration.USE_TOOLBAR_IMAGE);
                ImageView logo = (ImageView) actionBarView.findViewById(R.id.img_actionbar_home);
                LinearLayout partnerContainer = (LinearLayout) actionBarView.findViewById(R.id.partner_container);
                logo.setOnClickListener(homeClickListener);
                partnerContainer.setOnClickListener(homeClickListener);
                // USE_TOOLBAR_IMAGE selects the brand image alone and hides the partner area.
                // Otherwise the product name and app icon show with the partner area visible. The
                // logo and the partner area both go home through homeClickListener.
                if (actBarImage) {
                    logo.setImageResource(R.drawable.logo_brand_name);
                    partnerContainer.setVisibility(View.GONE);
                } else {
                    TextView subheadTv = (TextView) actionBarView.findViewById(R.id.actionbar_title);
                    if (subheadTv != null) {
                        String sub = Product.getString(getActivity(), "product_name");
                        subheadTv.setText(sub);
                    }
                    logo.setImageResource(R.drawable.action_bar_app_icon);
                    partnerContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * InitialScanHelper is told about the start only while the first scan is not recorded as done.
     */
    private void trackScanStart() {
        boolean firstScan = StateManager.getInstance(getScanContext()).isFirstScanDone();
        if (!firstScan) {
            new InitialScanHelper(appContext).onScanStarted();
        }
    }

    /**
     * Prefers the stored application context, and asks getActivity() when it is not assigned yet.
     */
    private Context getScanContext() {
        return appContext != null ? appContext : getActivity().getApplicationContext();
    }

    /**
     * Maps the colour ScanUiUtils picks for the findings to an analytics label: "red", "orange",
     * or "Green" for any other colour.
     */
    private String getThreatLevelName() {
        int level = ScanUiUtils.getThreatColor(scanItems);
        return level == R.color.red ? "red" : level == R.color.orange ? "orange" : "Green";
    }

    /**
     * Created on first use and reused. logScanStatistics builds its own instance instead.
     */
    private ScanAnalytics getAnalytics() {
        if (analyticsTracker == null) {
            analyticsTracker = new ScanAnalytics();
        }
        return analyticsTracker;
    }

    /**
     * Runs on AsyncExecutor. It removes the first cached AppData whose package matches
     * pkgNames.get(0) (ignoring case). The smaller cache lets a later loadInstalledApps or
     * onAPStatusChanged pass its count check and fetch again.
     */
    private void removeAppFromCache(final List<String> pkgNames) {
        AsyncExecutor.submit(new Runnable() {

            @Override
            public void run() {
                for (int i = 0; i < appDataList.size(); i++) {
                    AppData data = appDataList.get(i);
                    if (data.pkgName.equalsIgnoreCase(pkgNames.get(0))) {
                        appDataList.remove(data);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Finds the row with Threat.equals in the adapter's items, not by id, and removes that same
     * ThreatInfo from scanItems. When nothing matches, no row is removed. The summary list is
     * rebuilt on screen 7 either way.
     */
    private void removeThreatFromList(Threat threat) {
        boolean found = false;
        Iterator<ScanItem> itr = summaryAdapter.getItems().iterator();
        ScanItem item = null;
        while (itr.hasNext()) {
            item = itr.next();
            if (item instanceof ThreatInfo) {
                if (((ThreatInfo) item).threat.equals(threat)) {
                    found = true;
                    break;
                }
            }
        }
        if (found) {
            if (scanItems.contains(item)) {
                scanItems.remove(item);
            }
        }
        if (ScanState.screenState == 7) {
            refreshSummaryList();
        }
    }

    /**
     * Premium-gated first. The start is posted and skipped entirely while the queue is busy, so a
     * second tap during a run does nothing. The run uses the adapter's current items.
     */
    private void queueThreatAction(final String action) {

        if (isPremiumBlocked()) {
            showPremiumFeature();
        } else {
            UiThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    if (!threatQueue.isBusy()) {
                        List<ScanItem> list = summaryAdapter.getItems();
                        threatQueue.startActions(list, action);
                    }
                }
            });
        }
    }

    /**
     * Maps the threat's content type string: MMS becomes ATTACHMENT, and any type not listed stays
     * UNKNOWN.
     */
    private ThreatInfo.ThreatType getThreatType(Threat threat) {
        ThreatInfo.ThreatType threatType = ThreatInfo.ThreatType.UNKNOWN;
        if (ContentType.FILE.getTypeString().equals(threat.getContentType())) {
            threatType = ThreatInfo.ThreatType.FILE;
        } else if (ContentType.SMS.getTypeString().equals(threat.getContentType())) {
            threatType = ThreatInfo.ThreatType.SMS;
        } else if (ContentType.MMS.getTypeString().equals(threat.getContentType())) {
            threatType = ThreatInfo.ThreatType.ATTACHMENT;
        } else if (ContentType.APP.getTypeString().equals(threat.getContentType())) {
            threatType = ThreatInfo.ThreatType.APP;
        }
        return threatType;
    }

    /**
     * Shared end step for both scan types, posted to the UI thread. Statistics are logged only for
     * scans the user did not stop. The in-progress flag is cleared before onScanCompleted runs.
     */
    private void onScanFinished(final String scanMode) {
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {

                if (Logger.isLoggable(TAG2, Log.DEBUG)) {
                    Logger.debug(TAG2, "scanFinish() : " + scanMode);
                }

                if (!ScanState.scanStopped) {
                    logScanStatistics(scanMode);
                }
                StateManager.getInstance(appContext).setScanInProgress(false);
                scanCancelButton.setVisibility(View.GONE);
                onScanCompleted(scanMode);
            }
        });
    }

    /**
     * App threats start at 3 when ThreatUtils.isPup is true, else 4, and non-app threats are
     * always 4. A reputation metadata value of 3 or 4 replaces the app default, and other numbers
     * are ignored. Example: a PUP app starts at 3, metadata "4" lifts it to 4, and
     * createThreatInfo then marks it high risk.
     */
    private int getThreatRating(Threat threat) {
        int rating;

        if (ContentType.APP.getTypeString().equals(threat.getContentType())) {
            rating = ThreatUtils.isPup(threat) ? 3 : 4;

            // A reputation rating of 3 or 4 in the metadata takes precedence
            String mcRepRating = threat.getMeta("ThreatMeta.MCRepRating");
            if (mcRepRating != null) {
                int i = Integer.parseInt(mcRepRating);

                if (i == 4) {
                    rating = i;
                } else if (i == 3) {
                    rating = i;
                }
            }
        } else {
            rating = 4;
        }
        return rating;

    }

    /**
     * mainScanVisible is true between onResume and onPause. While it holds and the host is
     * MainActivity, a finished scan opens the summary screen. Otherwise state is only adjusted,
     * and the texts update for scanState 6 off the main screen. Animations are stopped both before
     * and after the dialogs close.
     */
    private void onScanCompleted(String scanMode) {
        ScanUiUtils.setScanType(scanMode);
        stopAnimations();
        cancelScanAnimation();
        if (stopScanDialog != null) {
            stopScanDialog.dismiss();
        }
        scanFrame.setVisibility(View.GONE);
        if (ScanUtil.mainScanVisible) {
            if (getActivity() instanceof MainActivity) {
                shieldPulseImage.setVisibility(View.GONE);
                ScanUiUtils.resetThreatCount(threatCountText);
                if (Logger.isLoggable(TAG2, Log.DEBUG)) {
                    Logger.debug(TAG2, "ScanUtil.isMainScanVisible :" + ScanUtil.mainScanVisible + " scanCompleted() : " + scanMode + " Calling changeTopActionBar() ");
                }
                showSummaryScreen();

                getActivity().overridePendingTransition(R.layout.slideinleft, R.layout.slideoutleft);
            }
        } else {

            // flowState 10 is set by onCreateView when it resets scanState 9. While it is 10, an
            // empty result does not set 9 and 11 again.
            if (scanItems.size() == 0 && ScanState.flowState != 10) {
                ScanState.scanState = 9;
                ScanState.flowState = 11;
            }
            if (ScanState.scanState == 6 && (ScanState.screenState != 8)) {
                updateScanViews(true, false);
            }
        }
        shieldStatusText.setVisibility(View.GONE);
        dismissDialogs();
        stopAnimations();
    }

    /**
     * Only file threats get a guide. With the is_show_ignore_file intent flag, the restore guide
     * is shown and the threat leaves the trusted store. Otherwise the trusted guide is shown and
     * the threat is added to it.
     */
    private void showReadOnlyGuide(Threat threat) {
        if (threat != null && threat.getContentType().equals(ContentType.FILE.getTypeString())) {
            if (isShowIgnoreFile()) {
                HandleReadOnlyThreatUtils.showGuideDialog(getActivity(), threat, HandleReadOnlyThreatUtils.GuideDialogContentSet.FILE_RESTORE_FROM_TRUSTED_ITEMS);
                ignoreThreat();
            } else {
                HandleReadOnlyThreatUtils.showGuideDialog(getActivity(), threat, HandleReadOnlyThreatUtils.GuideDialogContentSet.FILE_TRUSTED);
                keepThreat();
            }
        }
    }

    /**
     * Duration is the time in milliseconds since the stored scan start. Example: a start at
     * 1,000,000 and a finish at 1,045,000 is sent as "45000". Only the quick and manual modes are
     * reported, and nothing is sent once the fragment is detached.
     */
    private void logScanStatistics(String scanMode) {
        if (getActivity() != null) {
            ScanAnalytics analyticsTracker = new ScanAnalytics();
            long scanDuration = System.currentTimeMillis() - StateManager.getInstance(getScanContext()).getScanStartTime();

            if (scanMode.equalsIgnoreCase("DeviceScanQuick")) {
                analyticsTracker.trackScanComplete(getActivity().getApplicationContext(), scanDuration + "", getThreatLevelName(), "In-App Quick scan");
            } else if (scanMode.equalsIgnoreCase("DeviceScanManual")) {
                analyticsTracker.trackScanComplete(getActivity().getApplicationContext(), scanDuration + "", getThreatLevelName(), "In-App Deep Scan");
            }
        }
    }

    /**
     * Takes one of three routes. Threats needing user action go to ThreatHandler's flow. SMS and
     * MMS threats on API 19 or later only get a manual-removal guide. Everything else is deleted
     * through the threat manager. The result is posted to the UI thread: success hides the current
     * row's action buttons, and failure shows a toast naming the threat.
     */
    private void removeThreat(Threat threat) {
        if (threat != null) {
            if (ThreatHandler.needsUserAction(getActivity(), threat)) {
                ThreatHandler.startUserAction(getActivity(), threat.getId());
            } else {

                // Evaluated before the threat manager lookup. It is true only for SMS or MMS
                // content on API 19 or later.
                boolean isSMSMMS = (Build.VERSION.SDK_INT >= 19) && (ContentType.SMS.getTypeString().equals(threat.getContentType()) || ContentType.MMS.getTypeString().equals(threat.getContentType()));

                ThreatMgr threatMgr = (ThreatMgr) VirusScanMgr.getInstance(getActivity().getApplicationContext()).getVsmMgr("sdk:ThreatMgr");

                final String threatName = threat.getName();
                final String action = ActionType.Delete.getTypeString();

                if (getActivity() != null && isSMSMMS) {
                    HandleReadOnlyThreatUtils.showGuideDialog(getActivity(), threat, HandleReadOnlyThreatUtils.GuideDialogContentSet.MSG_MANUAL_REMOVE);
                } else {
                    threatMgr.processThreat(action, threat, getActivity(), new ThreatActionListener(getActivity().getApplicationContext(), threat) {
                                @Override
                                public void onActionDone(final String action, final boolean result) {
                                    super.onActionDone(action, result);
                                    UiThreadUtils.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (result) {
                                                if (currentItemHolder != null) {
                                                    currentItemHolder.removeAction.setVisibility(View.GONE);
                                                    currentItemHolder.keepAction.setVisibility(View.GONE);
                                                    currentItemHolder.ignoreAction.setVisibility(View.GONE);
                                                    currentItemHolder.actionDivider.setVisibility(View.GONE);
                                                }
                                            } else {
                                                ToastUtils.makeText(getActivity(), getActivity().getResources().getString(R.string.vsm_str_fail_to_remove_threat, threatName), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Redraws the card on each return to the screen and decides between showing a result, resuming
     * a running scan, or starting a premium-requested scan.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupBackKey();
        if (threatManager != null) {
            AsyncExecutor.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    threatManager.getAllInfectedObjList();
                }
            });
        }
        // Set true here and back to false in onPause(). onScanCompleted switches to the summary screen
        // only while this is true.
        ScanUtil.mainScanVisible = true;

        // The extra is removed after it is read, so a later resume with the same activity intent
        // does not force the main screen again.
        Intent i = getActivity().getIntent();
        String value = i.getStringExtra("main_screen_action");

        if (i.hasExtra("main_screen_action")) {
            i.removeExtra("main_screen_action");
        }
        if (!TextUtils.isEmpty(value) && value.equalsIgnoreCase("home_screen")) {
            showMainScreen();
        }

        String scanFrom = ScanTypeUtils.getCurrentScanType(appContext);
        // True when no check-up is running and the current scan type is neither "DeviceScanAuto"
        // nor "DeviceScanWidget".
        boolean idleAndManual = CheckUpManager.getInstance(appContext).getState() == CheckUpManager.CheckUpState.Idle &&
                !scanFrom.equalsIgnoreCase("DeviceScanAuto") && !scanFrom.equalsIgnoreCase("DeviceScanWidget");
        if (idleAndManual) {
            boolean fromPremiumFeature = !TextUtils.isEmpty(getActivity().getIntent().getStringExtra("premium_feature_key"));

            // Arriving with a premium feature key in the intent starts a deep scan immediately,
            // marked as user-requested.
            if (fromPremiumFeature) {
                StateManager.getInstance(getActivity()).setUserScanRequested(true);
                startDeepScan();
            } else {
                // Passes when no scan is running, or when one runs while the summary screen (7)
                // shows. Only a scan running under the main screen goes to resumeOrStartScan.
                if (!(ScanUtil.isScanning(appContext) && ScanState.screenState != 7)) {
                    if (ScanUiUtils.isDefaultMode()) {
                        UiThreadUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                if (scanItems.size() > 0) {
                                    cancelScanAnimation();
                                    ScanState.scanState = 6;
                                    ScanUiUtils.showThreatCount(scanItems, threatCountText);
                                    ScanUiUtils.updateShieldStatus(getScanContext(), shieldStatusText, scanItems);
                                    updateShieldViews(true);
                                } else {
                                    // scanState 9 is kept here, so the green background below is
                                    // applied for it.
                                    if (ScanState.scanState != 9) {
                                        ScanState.scanState = 1;
                                    }
                                    startShieldPulse();
                                    stopAnimations();
                                }

                                setIdleShield();
                                ScanUiUtils.updateShieldStatus(getScanContext(), shieldStatusText, scanItems);
                                updateLastScan();
                                updateScanViews(true, false);
                                if (ScanState.scanState == 9) {
                                    mainScanBg.setBackgroundResource(R.drawable.green_bg_color);
                                }
                            }
                        });
                    } else {
                        updateShieldViews(true);
                        refreshSummaryList();
                    }
                    loadBgMoveAnimation2();
                } else {
                    resumeOrStartScan();
                }
            }
        } else {
            // When a check-up, automatic or widget scan is in charge, scanState is reset to 1 and,
            // in default mode, the card is shown in its stopped form.
            ScanState.scanState = 1;
            if (ScanUiUtils.isDefaultMode()) {
                restoreScanState();
            }
        }

    }

    /**
     * Views are looked up in the root view returned by the superclass. A scanState of 9 becomes 1
     * with flowState 10, and a screenState of 7 becomes 8, so a recreated view starts on the main
     * card. Findings are loaded before the wave heights are measured.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        appContext = getActivity().getApplicationContext();

        scanTitleText = (TextView) rootView.findViewById(R.id.main_scan_title);
        scanTitleText.setText(R.string.start_scan_title);
        scanStatusText = (TextView) rootView.findViewById(R.id.main_scan_status);
        shieldStatusText = (TextView) rootView.findViewById(R.id.main_scan_shield_status);
        shieldLogo = (ImageView) rootView.findViewById(R.id.img_logo);
        scanCancelButton = (ImageView) rootView.findViewById(R.id.scan_cancel);
        mainScanBg = (RelativeLayout) rootView.findViewById(R.id.img_main_scan_bg);
        bgAnimationView = rootView.findViewById(R.id.img_animation_movement);
        scanFrame = (FrameLayout) rootView.findViewById(R.id.bg_scan_frame);
        startAgainButton = (TextView) rootView.findViewById(R.id.btn_scan_start_again);
        removeAllButton = (TextView) rootView.findViewById(R.id.btn_remove_all_threats);
        removeAllButton.setOnClickListener(removeAllClickListener);
        lastScanDate = (TextView) rootView.findViewById(R.id.tv_last_scan_date);
        ScanUiUtils.initStatusViews(scanStatusText, lastScanDate);
        threatCountText = (TextView) rootView.findViewById(R.id.tv_threat_count);
        shieldPulseImage = (ImageView) rootView.findViewById(R.id.img_shield_pulse_animation);
        shieldContainer = (RelativeLayout) rootView.findViewById(R.id.shield_container);
        scanLayout = (LinearLayout) rootView.findViewById(R.id.scan_layout);
        startAgainButton.setOnClickListener(summaryClickListener);
        mainScanBg.setOnClickListener(scanCardClickListener);
        scanCancelButton.setOnClickListener(cancelClickListener);
        // Cleared on every view creation. startDeepScan sets it again, and onScanFinished clears
        // it.
        StateManager.getInstance(appContext).setScanInProgress(false);

        if (ScanState.scanState == 9) {
            ScanState.scanState = 1;
            ScanState.flowState = 10;
        }

        if (ScanState.screenState == 7) {
            ScanState.screenState = 8;
        }
        registerListeners();
        loadBgMoveAnimation2();
        computeAnimationHeights();
        return rootView;
    }

    /**
     * Drops every listener and click handler so AppPrivacyManager, AppMonitor and the views no
     * longer refer to this fragment. monitorListener is nulled only after removal from AppMonitor,
     * and the queue's callback is cleared before the queue itself.
     */
    @Override
    public void onDestroy() {
        unbindViews(mainScanBg);
        AppPrivacyManager.getInstance(getActivity()).unregAPStatusListener(this);
        AppMonitor.getInstance(getActivity()).removeListener(monitorListener);
        dismissDialogs();
        scanUiHandler.unregisterListeners();
        rootView.setOnKeyListener(null);
        summaryAdapter.setOnIssueActionListener((IssuesAdapter.OnIssueActionListener) null);
        summaryTaskList.setAdapter(null);
        removeAllButton.setOnClickListener(null);
        startAgainButton.setOnClickListener(null);
        mainScanBg.setOnClickListener(null);
        scanCancelButton.setOnClickListener(null);
        cancelClickListener = null;
        scanCardClickListener = null;
        monitorListener = null;
        summaryClickListener = null;
        removeAllClickListener = null;
        threatQueue.clearCallback();
        threatQueue = null;
        super.onDestroy();
    }

    /**
     * Handles only request 10006, the code showPermissionGuide uses. Other codes, such as the
     * uninstall request 3 from onIssueAction, are ignored here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10006:
                onPermissionResult(resultCode);
                break;

            default:
                break;
        }
    }

    /**
     * Empty body. The grant results for scanning come back through the
     * BaseActivity.PermissionResult callback in onPermissionResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. screenPrefs must exist before onCreateView calls
     * computeAnimationHeights.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenPrefs = getActivity().getSharedPreferences("screen_dimension_storage", 0);
        appContext = getActivity().getApplicationContext();
    }

    /**
     * Posted to the UI thread. The threat is added only when canApplyThreatChange allows it;
     * otherwise this change is not applied and only a pending flag records it.
     */
    public void onThreatAdded(final Threat threat) {
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (Logger.isLoggable(TAG2, Log.DEBUG)) {
                    Logger.debug(TAG2, "threat added");
                }
                if (canApplyThreatChange()) {
                    addThreat(threat);
                }
            }
        });
    }

    /**
     * Removes the old threat, matched with equals, and adds the new one, deduplicated by id. Both
     * steps run only when no update or bulk action is running.
     */
    public void onThreatChanged(final Threat oldThreat, final Threat newThreat) {
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (Logger.isLoggable(TAG2, Log.DEBUG)) {
                    Logger.debug(TAG2, "threat changed");
                }
                if (canApplyThreatChange()) {
                    removeThreatFromList(oldThreat);
                    addThreat(newThreat);
                }
            }
        });
    }

    /**
     * Both branches are premium-gated. For an app, the item also becomes the queue's current item:
     * Trust shows dialog 1 first if that alert is enabled, or keeps the package at once, and
     * UnInstall records the click and starts the system delete screen with request code 3. For a
     * threat, Keep shows dialog 0 and calls keepThreat immediately, Remove runs removeThreat, and
     * Ignore shows the read-only guide.
     */
    @Override
    public void onIssueAction(ScanItem item, IssuesAdapter.IssueViewHolder holder, IssuesOperations operation) {
        if (item instanceof AppData) {
            if (isPremiumBlocked()) {
                showPremiumFeature();
            } else {
                currentItemHolder = holder;

                AppData selected = (AppData) item;
                threatQueue.currentItem = selected;
                selectedPackage = selected.pkgName;
                switch (operation) {
                    case Trust:
                        if (AppPrivacyCfgManager.getInstance(getActivity()).needShowTrustAlert()) {
                            showDialog(1);
                        } else {
                            whitelistPackage();
                        }
                        break;
                    case UnInstall:
                        AppPrivacyManager.getInstance(getActivity()).addUserClickedApp(selected.pkgName);
                        // Uri.fromParts builds "package:<name>", the form ACTION_DELETE takes to
                        // uninstall that app.
                        Uri uri = Uri.fromParts("package", selected.pkgName, null);
                        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
                        startActivityForResult(intent, 3);
                        break;
                    default:
                        break;
                }
            }
        } else if (item instanceof Threat) {
            if (isPremiumBlocked()) {
                showPremiumFeature();
            } else {
                selectedThreat = (Threat) item;
                currentItemHolder = holder;
                switch (operation) {
                    case Keep:
                        showDialog(0);
                        keepThreat();
                        break;
                    case Remove:
                        removeThreat(selectedThreat);
                        break;
                    case Ignore:
                        showReadOnlyGuide(selectedThreat);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Logs the title and then posts setScanText with both strings, so the stop flags and mode are
     * checked when the post runs.
     */
    public void updateScanStatus(final String title, final String text) {
        if (Logger.isLoggable(TAG2, Log.DEBUG)) {
            Logger.debug(TAG2, ">>  scan title : " + title);
        }
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                setScanText(title, text);
            }
        });
    }

    /**
     * Runs on the caller's thread and edits scanItems directly. Only the first name in the list is
     * matched. The first matching app row is removed, the same package is dropped from the cache
     * on AsyncExecutor, and the cards are redrawn with newFound true. With no match, nothing is
     * redrawn.
     */
    @Override
    public void onAppPrivacyRemoved(List<String> list) {

        boolean removed = false;
        for (int i = 0; i < scanItems.size(); i++) {
            ScanItem scanItem = scanItems.get(i);
            if (scanItem instanceof AppData) {
                if (list.size() > 0 && ((AppData) scanItem).pkgName.equalsIgnoreCase(list.get(0))) {
                    scanItems.remove(scanItem);
                    removeAppFromCache(list);
                    removed = true;
                    break;
                }
            }
        }
        if (removed) {
            refreshScanState(true);
        }
    }

    /**
     * Posted. scanState is forced to 6. The full-scan time is stored only when the deep scan was
     * not stopped, while the last scan time is stored in every case. onScanFinished then posts the
     * shared end step.
     */
    public void finishDeepScan() {
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (Logger.isLoggable(TAG2, Log.DEBUG)) {
                        Logger.debug(TAG2, "vsmFullScanFinish()  " + ScanState.scanState);
                    }
                    if (ScanState.scanState != 6) {
                        ScanState.scanState = 6;
                    }
                    if (!deepScanStopped) {
                        StateManager.getInstance(appContext).setLastFullScanTime(System.currentTimeMillis());
                    }

                    long currentTime = System.currentTimeMillis();
                    StateManager.getInstance(appContext).setLastScanTime(currentTime);
                    onScanFinished("DeviceScanManual");
                }
            }
        });
    }

    /**
     * Builds the guide request from the MessageScan and FilesScan settings. Both give the combined
     * texts and three permissions, files only gives two storage permissions, and messages only
     * gives READ_SMS. With neither setting, the permission array is empty and no title or
     * description is set. The guide returns to onActivityResult under 10006, and the method
     * returns true on every path.
     */
    public boolean showPermissionGuide() {
        boolean scanMessage = VsmConfig.getInstance(appContext).getBoolValue("SETTINGS", "MessageScan", false);
        boolean scanFile = VsmConfig.getInstance(appContext).getBoolValue("SETTINGS", "FilesScan", false);

        List<String> permissions = new ArrayList<String>();
        Bundle extras = new Bundle();

        if (scanMessage && scanFile) {
            extras.putString("title", getString(R.string.permission_tutorial_title_scan_sms_file));
            extras.putString("description", getString(R.string.permission_tutorial_description_scan_sms_file));
            permissions.add("android.permission.READ_SMS");
            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
            permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        } else if (scanFile) {
            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
            permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
            extras.putString("title", getString(R.string.permission_tutorial_title_scan_file));
            extras.putString("description", getString(R.string.permission_tutorial_description_scan_file));
        } else if (scanMessage) {
            permissions.add("android.permission.READ_SMS");
            if (permissions.get(0).equals("android.permission.READ_SMS")) {
                extras.putString("title", getString(R.string.permission_tutorial_title_scan_sms));
                extras.putString("description", getString(R.string.permission_tutorial_description_scan_sms));
            }
        }

        extras.putStringArray("permissions", permissions.toArray(new String[0]));
        extras.putString("Trigger", "Security Scan");

        Intent i = InternalIntent.get(getActivity(), "mcafee.intent.action.permission_guide");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtras(extras);
        startActivityForResult(i, 10006);

        return true;
    }

    /**
     * A single OK button that only dismisses. The dialog is stored in scanDialog so dismissDialogs
     * can close it.
     */
    @Override
    public Dialog createRunningDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        builder.setMessage(getActivity().getString(R.string.quick_scan_running_desc));
        builder.setPositiveButton(R.string.ok_string, 0, okListener);
        scanDialog = builder.create();
        scanDialog.setCancelable(true);
        return scanDialog;
    }

    /**
     * Requires that no scan is running and the check-up is idle; otherwise the running dialog is
     * shown. Existing findings open the summary instead of scanning. On API 23 or later, the
     * permission guide opens when any needed permission is ungranted. Example: FilesScan on with
     * storage granted and no message scan, so nothing is ungranted and the deep scan starts.
     */
    void onScanButtonClicked() {
        if (!ScanUtil.isScanning(appContext) && CheckUpManager.getInstance(getActivity()).getState() == CheckUpManager.CheckUpState.Idle) {
            if (scanItems.size() > 0) {
                openSummaryScreen();
            } else {
                if (Build.VERSION.SDK_INT >= 23) {
                    String[] permissionsToAsk = getPermissions();
                    if (permissionsToAsk != null && PermissionUtil.getUngrantedPermissions(getActivity(), permissionsToAsk).length > 0) {
                        showPermissionGuide();
                    } else {
                        startDeepScan();
                    }
                } else {
                    startDeepScan();
                }
            }
        } else {
            scanDialog = createRunningDialog();
            scanDialog.show();
        }
    }

    /**
     * Skipped once the quick scan is stopped. With apps or content to scan, the card switches to
     * the app-scanning title on the UI thread. With nothing to scan, the quick scan finishes at
     * once.
     */
    public void startDeviceScan() {
        if (Logger.isLoggable(TAG2, Log.DEBUG)) {
            Logger.debug(TAG2, "startDeviceScan start DeviceScan");
        }

        if (!quickScanStopped) {
            boolean isApplicationInstalled = hasAppsToScan(getScanContext());

            if (isApplicationInstalled || hasContentToScan(getScanContext())) {
                UiThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ScanUiUtils.isDefaultMode()) {
                            scanTitleText.setText(appContext.getString(R.string.check_scanning_apps));
                        }
                        scanStatusText.setText("");

                        cancelScanAnimation();
                        setProgressShield();
                        // Hidden first, then showShieldStatus shows it again in white unless the
                        // quick scan was stopped.
                        shieldStatusText.setVisibility(View.GONE);
                        showShieldStatus();
                    }
                });
            } else {
                handleVsmQuickScanFinish();
            }
        }
    }

    /**
     * Posted. Unlike finishDeepScan, it always marks the quick scan stopped and stores only the
     * last scan time, never a full-scan time.
     */
    public void finishQuickScan() {
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    quickScanStopped = true;
                    ScanState.scanState = 6;
                    long currentTime = System.currentTimeMillis();
                    StateManager.getInstance(getContext()).setLastScanTime(currentTime);
                    onScanFinished("DeviceScanQuick");
                }
            }
        });
    }

    /**
     * The check-up's state changed (a check-up scan started or ended): the card is redrawn.
     */
    public void refreshStatus() {
        updateSummaryUi();
    }

    public void dismissScanDialog() {
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                dismissDialogs();
            }
        });
    }

    /**
     * The view work runs on a new single-thread executor rather than through a post to the UI
     * thread. The pulse starts only on the main screen (8), at full scale. The Animation is kept
     * in pulseAnimation so cancelScanAnimation can stop it.
     */
    public void startShieldPulse() {
        ExecutorService scanExecutor = Executors.newSingleThreadExecutor();
        scanExecutor.submit(new Runnable() {
            @Override
            public void run() {

                if (ScanState.screenState == 8) {
                    shieldPulseImage.setScaleX(1);
                    shieldPulseImage.setScaleY(1);
                    pulseAnimation = AnimationUtils.loadAnimation(getScanContext(), R.anim.shield_pulse_animation);
                    shieldPulseImage.startAnimation(pulseAnimation);
                }
            }
        });
    }

    /**
     * The flags are set before the handler starts the DEEP_SCAN strategy: user-requested,
     * first-scan tracking, and cleared stop flags so progress texts show. The view changes that
     * follow are posted: the summary screen closes if open, the scan is marked in progress, and
     * the card starts at 1% on a blue background.
     */
    public void startDeepScan() {

        getAnalytics().trackScreen(getActivity().getApplicationContext(), "Application - Main Screen Screen");
        StateManager.getInstance(getActivity()).setUserScanRequested(true);
        trackScanStart();
        lastScanDate.setVisibility(View.GONE);
        deepScanStopped = false;
        ScanState.scanStopped = false;
        ScanUiUtils.setScanType("DeviceScanManual");
        startBgAnimation();
        ScanUiUtils.updateLayout(getScanContext(), scanItems, scanContainer, shieldContainer, scanLayout);
        scanUiHandler.start(ScanStratergies.DEEP_SCAN);

        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (ScanState.screenState == 7) {
                    showMainScreen();
                }
                cancelScanAnimation();
                StateManager.getInstance(appContext).setScanInProgress(true);
                scanContainer.getParent().requestChildFocus(scanContainer, scanContainer);
                shieldPulseImage.setScaleX(1);
                shieldPulseImage.setScaleY(1);
                shieldPulseImage.setVisibility(View.INVISIBLE);
                startAgainButton.setVisibility(View.GONE);
                scanStatusText.setVisibility(View.VISIBLE);
                scanCancelButton.setVisibility(View.VISIBLE);
                // Matches the lowest value updateScanProgress shows, since it turns 0 into 1%.
                shieldStatusText.setText("1%");
                mainScanBg.setBackgroundResource(R.drawable.blue_bg_color);
                shieldStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                restoreThreatState();
            }
        });
    }

    /**
     * Logs the event and then takes the quick-scan finish path.
     */
    public void handleVsmQuickScanFinish() {
        if (Logger.isLoggable(TAG2, Log.DEBUG)) {
            Logger.debug(TAG2, "vsmQuickScanFinish");
        }
        finishQuickScan();
    }

    /**
     * Swaps in new lists for the static scanItems and the app cache, so each fragment starts empty
     * until registerListeners reloads them. The default extras name the quick-scan premium feature
     * and the actions to run after purchase and activation. showPremiumFeature later replaces this
     * bundle.
     */
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrLayout = R.layout.main_scan_layout;
        Bundle b = new Bundle();
        b.putString("action_after_purchase", "start_initial_scan");
        b.putString("premium_feature_key", "QUICK_SCAN");
        b.putString("action_after_activation", "mcafee.intent.action.main");
        scanItems = new ArrayList<>();
        appDataList = new ArrayList<>();
        mAttrExtras = b;
    }

    /**
     * Adds a ThreatInfo only when no row has the same id (ignoring case), and redraws with
     * newFound false in both cases. It does not post itself, so it must run on the UI thread;
     * onThreatAdded and onThreatChanged post before calling it.
     */
    public void addThreat(Threat threat) {
        boolean found = false;
        for (int i = 0; i < scanItems.size(); i++) {
            ScanItem item = scanItems.get(i);
            if (item instanceof ThreatInfo) {
                if (((ThreatInfo) item).threat.getId().equalsIgnoreCase(threat.getId())) {
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            ThreatInfo info = createThreatInfo(threat);
            scanItems.add(info);
        }
        refreshScanState(false);
    }

    /**
     * Removes the kept package's row and redraws the cards with newFound true.
     */
    @Override
    public void onAppPrivacyKept(List<String> packages) {
        removePackageFromScan(true, packages);
    }

    /**
     * Posted. It removes the first ThreatInfo with a matching id and marks summaryRefreshNeeded
     * when the list was non-empty. The cards redraw with newFound true even when nothing matched.
     */
    public void removeThreatFromScan(final Threat threat) {
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (scanItems.size() > 0) {
                    summaryRefreshNeeded = true;
                    final Iterator<ScanItem> itr = scanItems.iterator();
                    while (itr.hasNext()) {
                        ScanItem scanItem = itr.next();
                        if (scanItem instanceof ThreatInfo) {
                            if (((ThreatInfo) scanItem).threat.getId().equalsIgnoreCase(threat.getId())) {
                                itr.remove();
                                break;
                            }
                        }
                    }
                }
                refreshScanState(true);
            }
        });
    }

    /**
     * Shows the title only while scanning in default mode. In every other case the status line
     * shows the generic in-progress text and the title is left unchanged.
     */
    public void setScanTitle(final String title) {
        if (Logger.isLoggable(TAG2, Log.DEBUG)) {
            Logger.debug(TAG2, ">>  scan title : " + title);
        }
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (ScanUtil.isScanning(appContext) && ScanUiUtils.isDefaultMode()) {
                    scanTitleText.setText(title);
                } else {
                    scanStatusText.setText(getScanContext().getString(R.string.scan_in_progress));
                }
            }
        });
    }

    /**
     * Starts removable, not ignored and not high risk. Read-only threats become ignored and not
     * removable, so ThreatActionQueue skips them. A rating of 4 from getThreatRating marks the
     * threat high risk.
     */
    public ThreatInfo createThreatInfo(Threat threat) {
        ThreatInfo info = new ThreatInfo();
        info.threat = threat;
        info.removable = true;
        info.ignored = false;
        info.highRisk = false;
        if (ThreatUtils.isReadOnly(getScanContext(), info.threat)) {
            info.ignored = true;
            info.removable = false;
        }
        if (4 == getThreatRating(info.threat)) {
            info.highRisk = true;
        }
        info.threatType = getThreatType(info.threat);
        return info;
    }

    /**
     * Posted. It refetches only when the manager's risky count exceeds the cache, as
     * loadInstalledApps does, and each new app row also cancels the pulse. After a finished scan
     * (6 or 9), the start-again button appears with the finished cards. Otherwise the in-progress
     * look is drawn. The list is rebuilt on screen 7.
     */
    @Override
    public void onAPStatusChanged(final int size) {
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                int max = AppPrivacyManager.getInstance(appContext).getRiskyAppCount();
                if (max > 0 && appDataList.size() < max) {
                    AppPrivacyManager.getInstance(getScanContext()).getRiskyApps(appDataList);
                    loadAppInfo();
                    for (AppData data : appDataList) {
                        boolean found = false;
                        for (int i = 0; i < scanItems.size(); i++) {
                            ScanItem item = scanItems.get(i);
                            if (item instanceof AppData) {
                                if (((AppData) item).pkgName.equalsIgnoreCase(data.pkgName)) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            scanItems.add(data);
                            cancelScanAnimation();
                        }
                    }
                    if (ScanState.scanState != 6 && ScanState.scanState != 9) {
                        updateShieldViews(false);
                        updateScanViews(false, true);
                    } else {
                        startAgainButton.setVisibility(View.VISIBLE);
                        updateShieldViews(true);
                        updateScanViews(true, true);
                    }
                    if (ScanState.screenState == 7) {
                        refreshSummaryList();
                    }
                }
            }
        });
    }

    /**
     * Counterpart of setScanTitle. Outside a default-mode scan, it hides the title and shows the
     * generic in-progress text.
     */
    public void setScanStatus(final String text) {
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (ScanUtil.isScanning(appContext) && ScanUiUtils.isDefaultMode()) {
                    scanStatusText.setText(text);
                } else {
                    scanTitleText.setVisibility(View.GONE);
                    scanStatusText.setText(getScanContext().getString(R.string.scan_in_progress));
                }
            }
        });
    }

    /**
     * Dialog ids: 0 confirms keeping selectedThreat and trusts it through the threat manager, 1 is
     * the app trust alert, and 103 and 102 ask whether to stop the deep or the quick scan. Any
     * other id, or 0 with no threat selected, returns null. The tutorial factory is created on the
     * first request.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (guideDialogFactory == null) {
            guideDialogFactory = TutorialDialogFactory.create(getActivity());
        }
        if (id == 0) {
            if (selectedThreat != null) {
                return buildYesNoDialog(getString(R.string.vsm_str_trust_application_warning, selectedThreat.getName()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ThreatMgr threatMgr = (ThreatMgr) VirusScanMgr.getInstance(getActivity().getApplicationContext()).getVsmMgr("sdk:ThreatMgr");
                        if (selectedThreat != null) {
                            final String threatName = selectedThreat.getName();
                            threatMgr.processThreat(ActionType.Trust.getTypeString(), selectedThreat, getActivity(), new ThreatActionListener(getActivity().getApplicationContext(), selectedThreat) {
                                @Override
                                public void onActionDone(String action, final boolean result) {
                                    super.onActionDone(action, result);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!result) {
                                                ToastUtils.makeText(getActivity(), getActivity().getResources().getString(R.string.vsm_str_keep_infected_fail, threatName), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        } else if (id == 1) {
            return guideDialogFactory.createTustAlertDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppPrivacyCfgManager.getInstance(getActivity()).setShowTrustAlert(false);
                    whitelistPackage();
                    dialog.dismiss();
                }
            });
        } else if (103 == id) {
            return buildContinueStopDialog(getString(R.string.stop_deep_scan_title), getString(R.string.stop_deep_scan_desc), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stopping cancels the strategy and the manual app-privacy scan, then runs the
                    // normal deep finish with deepScanStopped set. No full-scan time is stored,
                    // and onScanFinished skips the statistics because scanStopped is true.
                    deepScanStopped = true;
                    ScanState.scanStopped = true;
                    resetBackground();
                    scanUiHandler.resetScanStrategy();
                    AppPrivacyManager.getInstance(getActivity()).cancelManualScan();
                    finishDeepScan();
                    scanCancelButton.setVisibility(View.GONE);
                }
            });
        } else if (102 == id) {
            return buildContinueStopDialog(getString(R.string.stop_quick_scan_title), getString(R.string.stop_deep_scan_desc), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The same as the deep stop, except the shield status is hidden here and the
                    // cancel button is left for onScanFinished to hide.
                    quickScanStopped = true;
                    ScanState.scanStopped = true;
                    resetBackground();
                    shieldStatusText.setVisibility(View.GONE);
                    scanUiHandler.resetScanStrategy();
                    AppPrivacyManager.getInstance(getActivity()).cancelManualScan();
                    finishQuickScan();
                }
            });
        }
        return null;
    }

    /**
     * initSummaryList looks its views up through the activity, so it runs here, once the
     * fragment's view is part of the activity's hierarchy.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initSummaryList();
    }

    /**
     * READ_SMS is needed only when message scanning is supported, the device has messaging
     * functionality and MessageScan is on; if SMS is restricted, the device must also support SMS.
     * FilesScan adds both storage permissions. When nothing applies, the result is an empty array,
     * not null.
     */
    @Override
    public String[] getPermissions() {
        List<String> permissions = new LinkedList<>();
        VsmConfig config = VsmConfig.getInstance(appContext);
        boolean smsScanSupported = Customization.getInstance(null).isFeatureEnabled(
                Customization.CustomizedFeature.FEATURE_SUPPORT_MESSAGE_SCAN);
        boolean scanMessage = config.getBoolValue("SETTINGS", "MessageScan", false);
        boolean scanFile = config.getBoolValue("SETTINGS", "FilesScan", false);
        // Read sms check
        if (smsScanSupported && MessageFunctionalityManager.getInstance(appContext).hasMessageFunctionality() && scanMessage) {
            if (StateManager.getInstance(appContext).isSmsRestricted()) {
                if (CommonPhoneUtils.isSmsSupported(appContext)) {
                    permissions.add("android.permission.READ_SMS");
                }
            } else {
                permissions.add("android.permission.READ_SMS");
            }
        }
        if (scanFile) {
            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
            permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }

        return permissions.toArray(new String[0]);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop(), where this receiver is unregistered.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quavevex.suite.fragments.SCAN_TRIGGER");
        LocalBroadcastManager.getInstance(getScanContext()).registerReceiver(scanTriggerReceiver, intentFilter);
    }

    /**
     * Logs and posts. Progress is shown only while scanning in default mode, and otherwise the
     * text is hidden. The shield icon and the size and colour of the text are set on every update.
     */
    public void updateScanProgress(final int progress) {
        if (Logger.isLoggable(TAG2, Log.DEBUG)) {
            Logger.debug(TAG2, ">>  scan progress : " + progress);
        }
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                int currentProgress = progress;

                setProgressShield();
                // Example: a first callback of 0 is shown as "1%", so the label never reads 0%.
                if (currentProgress == 0) {
                    currentProgress = 1;
                }
                if (ScanUtil.isScanning(appContext) && ScanUiUtils.isDefaultMode()) {
                    shieldStatusText.setText(currentProgress + "%");
                    shieldStatusText.setVisibility(View.VISIBLE);
                } else {
                    shieldStatusText.setVisibility(View.GONE);
                }
                // getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX
                // and not converted again.
                shieldStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, shieldStatusText.getContext().getResources().getDimension(R.dimen.scanning_progress_text_size));
                shieldStatusText.setTextColor(ContextCompat.getColor(appContext, R.color.white));
            }
        });
    }

    /**
     * Acts only when the guide returned RESULT_OK and the activity is still attached. The
     * ungranted set is reported before the request. startDeepScan runs when the request completes,
     * whatever was granted. The host activity must be a BaseActivity.
     */
    public void onPermissionResult(int resultCode) {
        final Activity activity = getActivity();
        if (activity != null && resultCode == Activity.RESULT_OK) {
            PermissionUtil.sendEventReport(activity, "Security Scan", PermissionUtil.getUngrantedPermissions(activity, getPermissions()), null);
            ((BaseActivity) activity).requestPermissions(getPermissions(), new BaseActivity.PermissionResult() {
                @Override
                public void onRequestPermissionsResult(String[] permissions, boolean[] grantResults, String[] allPermissions, boolean[] allGrantResults) {
                    PermissionUtil.sendEventReport(activity.getApplicationContext(), "Security Scan", allPermissions, allGrantResults);
                    startDeepScan();
                }
            });
        }
    }

    /**
     * Unregisters the scan trigger receiver that onStart registered, using the same context.
     */
    @Override
    public void onStop() {
        if (scanTriggerReceiver != null) {
            LocalBroadcastManager.getInstance(getScanContext()).unregisterReceiver(scanTriggerReceiver);
        }
        super.onStop();
    }

    /**
     * Clearing mainScanVisible keeps a scan that finishes in the background from opening the
     * summary screen. The wave background is also removed.
     */
    @Override
    public void onPause() {
        super.onPause();
        ScanUtil.mainScanVisible = false;
        resetBackground();
    }

    /**
     * Prompts the initial scan only while prompts are enabled and the first scan is not done, and
     * only for events about another package that is not com.google.android.packageinstaller.
     * Returns false in every case.
     */
    public AppMonitor.Listener monitorListener = new AppMonitor.Listener() {

        @Override
        public boolean onEvent(AppMonitor.Event event) {
            if (!StateManager.getInstance(getScanContext()).isScanPromptDisabled()
                    && !StateManager.getInstance(getScanContext()).isFirstScanDone() && event != null
                    && event.packageName != null && !event.packageName.equals(getScanContext().getPackageName())
                    && !event.packageName.equalsIgnoreCase("com.google.android.packageinstaller")) {
                new InitialScanHelper(getScanContext()).onNewAppInstalled();
            }
            return false;
        }
    };
    /**
     * Registered in onStart() and unregistered in onStop(). It uses the same gate as onScanButtonClicked but
     * without the summary redirect, so existing items do not prevent a new deep scan.
     */
    private BroadcastReceiver scanTriggerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger.isLoggable(TAG2, Log.DEBUG)) {
                Logger.debug(TAG2, "Local Receiver receive :" + intent.getAction());
            }
            // Unlike onScanButtonClicked, on API 23 or later it opens showPermissionGuide without
            // checking which permissions are missing.
            if (intent.getAction().equalsIgnoreCase("com.quavevex.suite.fragments.SCAN_TRIGGER")) {
                if (!ScanUtil.isScanning(appContext)
                        && CheckUpManager.getInstance(getActivity()).getState() == CheckUpManager.CheckUpState.Idle) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (!showPermissionGuide()) {
                            startDeepScan();
                        }
                    } else {
                        startDeepScan();
                    }
                } else {
                    scanDialog = createRunningDialog();
                    scanDialog.show();
                }
            }
        }
    };

    /**
     * Applies one action (delete, trust or quarantine) to a list of scan items, one item at a time.
     */
    private final class ThreatActionQueue {
        /**
         * currentItem is the item being processed; onIssueAction also sets it for single app
         * actions. pendingItems holds the items still to do, and the two counters tally successes
         * and failures for the closing toast.
         */
        private ScanItem currentItem;
        private String actionType;
        private AtomicBoolean busy = new AtomicBoolean(false);
        private ArrayList<ScanItem> pendingItems = new ArrayList<>();
        private AtomicInteger removedCount = new AtomicInteger(0);
        private AtomicInteger failedCount = new AtomicInteger(0);
        /**
         * Result handler for each processThreat call. The follow-up waits 200 ms on the UI thread,
         * drops the item from pendingItems and counts the result. When that was the last item, a
         * toast summarises the run. Successful items leave the adapter, and processNextAction then
         * either continues or ends the run.
         */
        private ThreatActionListener callback = new ThreatActionListener() {
            @Override
            public void onActionDone(final String action, final boolean success) {
                super.onActionDone(action, success);
                UiThreadUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        // If getActivity() returns null when the delayed run fires, the result is not
                        // counted, processNextAction is not called, and busy stays set.
                        if (activity != null) {
                            pendingItems.remove(currentItem);
                            if (success) {
                                removedCount.incrementAndGet();
                            } else {
                                failedCount.incrementAndGet();
                            }

                            if (pendingItems.isEmpty()) {
                                String stat = null;
                                int removed = removedCount.get();
                                int failed = failedCount.get();
                                // Delete reports only successes. Example: 3 deleted gives the
                                // remove statistic with the plural for 3, and 0 deleted gives the
                                // "none" text.
                                if (ActionType.Delete.getTypeString().equals(action)) {
                                    if (removed <= 0) {
                                        stat = String
                                                .format(activity
                                                                .getString(R.string.threat_remove_statistic),
                                                        getResources()
                                                                .getString(
                                                                        R.string.threat_item_none));

                                    } else {
                                        stat = String
                                                .format(activity
                                                                .getString(R.string.threat_remove_statistic),
                                                        getResources()
                                                                .getQuantityString(
                                                                        R.plurals.threat_item,
                                                                        removed,
                                                                        removed));
                                    }
                                } else if (ActionType.Trust.getTypeString().equals(action)) {
                                    // Trust, and below it Quarantine, picks one of three texts:
                                    // all done with the success count when nothing failed, "none"
                                    // with the failure count when nothing succeeded, or both
                                    // counts. Example: 2 trusted and 1 failed gives
                                    // threat_trust_statistic with the plurals for 2 and 1.
                                    if (failed <= 0) {
                                        stat = String
                                                .format(activity
                                                                .getString(R.string.threat_trust_statistic_alldone),
                                                        getResources()
                                                                .getQuantityString(
                                                                        R.plurals.threat_item,
                                                                        removed,
                                                                        removed));
                                    } else if (removed <= 0) {
                                        stat = String
                                                .format(activity
                                                                .getString(R.string.threat_trust_statistic),
                                                        getResources()
                                                                .getString(
                                                                        R.string.threat_item_none),
                                                        getResources()
                                                                .getQuantityString(
                                                                        R.plurals.threat_item,
                                                                        failed,
                                                                        failed));

                                    } else {
                                        stat = String
                                                .format(activity
                                                                .getString(R.string.threat_trust_statistic),
                                                        getResources()
                                                                .getQuantityString(
                                                                        R.plurals.threat_item,
                                                                        removed,
                                                                        removed),
                                                        getResources()
                                                                .getQuantityString(
                                                                        R.plurals.threat_item,
                                                                        failed,
                                                                        failed));
                                    }
                                } else if (ActionType.Quarantine.getTypeString().equals(action)) {
                                    if (failed <= 0) {
                                        stat = String
                                                .format(activity
                                                                .getString(R.string.threat_quar_statistic_alldone),
                                                        getResources()
                                                                .getQuantityString(
                                                                        R.plurals.threat_item,
                                                                        removed,
                                                                        removed));
                                    } else if (removed <= 0) {
                                        stat = String
                                                .format(activity
                                                                .getString(R.string.threat_quar_statistic),
                                                        getResources()
                                                                .getString(
                                                                        R.string.threat_item_none),
                                                        getResources()
                                                                .getQuantityString(
                                                                        R.plurals.threat_item,
                                                                        failed,
                                                                        failed));

                                    } else {
                                        stat = String
                                                .format(activity
                                                                .getString(R.string.threat_quar_statistic),
                                                        getResources()
                                                                .getQuantityString(
                                                                        R.plurals.threat_item,
                                                                        removed,
                                                                        removed),
                                                        getResources()
                                                                .getQuantityString(
                                                                        R.plurals.threat_item,
                                                                        failed,
                                                                        failed));
                                    }
                                }
                                if (stat != null) {
                                    // Duration 1 is Toast.LENGTH_LONG.
                                    ToastUtils.makeText(activity, stat, 1).show();
                                }

                            }
                            // Only successful items leave the adapter, so failed rows stay visible
                            // after the run.
                            if (success) {
                                summaryAdapter.removeItem(currentItem);
                            }

                            processNextAction();
                        }
                    }
                }, 200);
            }
        };

        /**
         * Each step is posted, so a chain of skipped items does not nest calls on the stack. With
         * nothing left, the list is rebuilt, busy is cleared and pendingRemoval is reset.
         * Otherwise the head item is bound to the callback and processed. Skipped items are not
         * counted in the toast.
         */
        private void processNextAction() {

            UiThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    if (pendingItems.isEmpty()) {
                        refreshSummaryList();
                        busy.set(false);
                        if (pendingRemoval.getAndSet(false)) {
                        }
                    } else {
                        currentItem = pendingItems.get(0);
                        if (currentItem instanceof ThreatInfo) {
                            currentItem = pendingItems.get(0);
                            callback.bind(getActivity(), ((ThreatInfo) currentItem).threat);

                            // SMS threats and ignored (read-only) threats are dropped from the run
                            // without any action, and the next item is taken.
                            if (((ThreatInfo) currentItem).threatType == ThreatInfo.ThreatType.SMS) {
                                threatQueue.pendingItems.remove(threatQueue.currentItem);
                                threatQueue.processNextAction();

                            } else if ((currentItem != null) && (((ThreatInfo) currentItem).ignored)) {
                                threatQueue.pendingItems.remove(threatQueue.currentItem);
                                threatQueue.processNextAction();
                            } else {
                                if (threatManager != null) {
                                    threatManager.processThreat(actionType, ((ThreatInfo) currentItem).threat, getActivity(), callback);
                                }
                            }
                        } else if (currentItem instanceof AppData) {
                            // App rows go to onIssueAction as an uninstall with no row holder,
                            // which opens the system uninstall screen rather than calling
                            // processThreat.
                            currentItem = pendingItems.get(0);
                            onIssueAction(currentItem, null, IssuesOperations.UnInstall);
                        }
                    }
                }
            });
        }

        private void clearCallback() {
            this.callback = null;
        }

        /**
         * Accepts a run only when the queue is idle, the list is non-empty and the action is
         * Delete, Trust or Quarantine; anything else is ignored. busy is set before any work, the
         * counters reset, and the items are copied into pendingItems so later changes to the
         * adapter's list do not alter the run.
         */
        public void startActions(List<ScanItem> scanItems, String action) {
            if (!isBusy()) {
                if (scanItems != null && !scanItems.isEmpty()) {
                    if (ActionType.Delete.getTypeString().equals(action)
                            || ActionType.Trust.getTypeString().equals(action)
                            || ActionType.Quarantine.getTypeString().equals(action)) {
                        busy.set(true);
                        currentItem = null;

                        actionType = action;
                        removedCount.set(0);
                        failedCount.set(0);
                        pendingItems.clear();
                        pendingItems.addAll(scanItems);
                        if (Logger.isLoggable(TAG2, Log.DEBUG)) {
                            Logger.debug(TAG2, "before preHandleThreat : " + pendingItems.size());
                        }

                        if (Logger.isLoggable(TAG2, Log.DEBUG)) {
                            Logger.debug(TAG2, "after preHandleThreat : " + pendingItems.size());
                        }

                        processNextAction();
                    }
                }
            }
        }

        /**
         * Read by queueThreatAction, startActions and canApplyThreatChange. It stays true from
         * startActions until processNextAction finds pendingItems empty.
         */
        public boolean isBusy() {
            return busy.get();
        }
    }

}
