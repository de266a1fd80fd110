/*
 * Shows the privacy details screen for one installed package: its name, icon and version, a rating
 * caption, up to four description rows, any risky libraries, and a set of OK, Keep and Remove
 * buttons. onViewCreated takes the AppData from the arguments. onResume then either closes the
 * screen, if the package is gone, or calls updateUI. updateUI draws the cached data, then looks up
 * risky libraries and the reputation on a low-priority thread and posts the results back to the UI
 * thread. Reputation change and removal pushes from AppPrivacyMgr go through the same
 * ReputationRefresher or close the screen. Every redraw goes through updateReputation, which
 * stores the AppUIhelper output in mCurrentUIParams for the dialogs and for saved state.
 */
package com.zenrivio.ap.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.AppPrivacy.reputation.PrivacyReputationChangedListener;
import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.data.AppUIhelper;
import com.zenrivio.ap.data.DelActionReporter;
import com.zenrivio.ap.data.ShareTrigger;
import com.zenrivio.ap.data.Utils;
import com.zenrivio.ap.managers.AppPrivacyCfgManager;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;
import com.zenrivio.cloudscan.mc20.ReputationDesc;
import com.zenrivio.cloudscan.mc20.RiskyLib;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the click listener for its own buttons and caption texts, and as the reputation listener
 * registered in onAttach. Both kinds of callback compare against mPkg before acting.
 */
public class AppDetailsFragment extends SubPaneFragment implements View.OnClickListener,
        PrivacyReputationChangedListener {

    /**
     * Argument key for the Serializable AppData that the caller must supply. onViewCreated reads
     * it on first creation and takes mPkg from its pkgName, so the argument has to be present and
     * non-null.
     */
    public static final String AP_APP_DATA = "App_Data";
    /**
     * Saved-state keys: written in onSaveInstanceState and read back in onActivityCreated. Package
     * name and AppData are written together, and only when mPkg is set.
     */
    private static final String SAVED_PKG_NAME = "mfe:ap:details:pkgname";
    private static final String SAVED_APP_DATA = "mfe:ap:details:appdata";
    private static final String SAVED_OUTPARAMS_NAME = "mfe:ap:details:outparams";
    private static final String TAG = "AppDetailsFragment";
    /**
     * Menu.FIRST is 1, so the order is 1000 and MENU_ID_DETAIL works out to 1000 - 999 = 1. The
     * single options item therefore has id 1 and sorts after items with lower orders.
     */
    protected static final int MENU_ORDER_DETAIL = Menu.FIRST + 999;
    protected static final int MENU_ID_DETAIL = MENU_ORDER_DETAIL - 999;
    /**
     * Limits how many parsed description rows showDescription adds. The parser returns every
     * entry, sorted by rating.
     */
    private static final int MAX_DESCRIPTION_COUNT = 4;
    /**
     * Created once by createDelActionReport. It is told about each removal in removeApp, gets the
     * uninstall result in onActivityResult, and keeps its state across recreation through
     * saveToBundle and restoreFromBundle.
     */
    private DelActionReporter mDelReporter;
    /**
     * Set true by updateUI before the background lookup and set false when the risky-library
     * result is posted back. While true, setupAppRating shows the caption's progress bar.
     */
    private boolean mIsLoading = false;
    private Button mBtnKeep = null;
    private Button mBtnRemove = null;
    private Button mBtnOk = null;

    /**
     * Package being shown. It comes from the arguments or saved state, and is never null after a
     * restore. Every background result and listener callback is checked against it before the UI
     * changes.
     */
    private String mPkg = null;
    /**
     * Current reputation snapshot that drives every section. ReputationRefresher replaces it with
     * a newly built object instead of editing fields in place.
     */
    private AppData mAppData = null;

    /**
     * Libraries that showAdLibs renders. Null or empty hides the section. It is set both by the
     * risky-library post in updateUI and by ReputationRefresher from reputation.riskyLib.
     */
    private List<RiskyLib> mRiskyLib = null;
    /**
     * Records that the package disappeared while the fragment was not resumed. onResume reads it
     * to pop the screen, so the close waits until the fragment is in the foreground.
     */
    private boolean mAppRemoved = false;
    /**
     * Last display parameters computed by AppUIhelper. onPrepareDialog reads its reputationType
     * and appType, so it must be non-null before dialog 3 is prepared. It is also saved as a
     * Parcelable.
     */
    private AppUIhelper.OutParams mCurrentUIParams;
    /**
     * One parser instance reused for every redraw. It reads getActivity() for colors, so it has to
     * run while the fragment is attached to get a text color.
     */
    private DescrpitonListParser mDescriptionListParser = new DescrpitonListParser();
    /**
     * Static lookup from an upper-cased description group to its bullet icon. A group that is
     * missing here, or a null group, leaves the item's icon id at -1, and the row is drawn without
     * an icon.
     */
    private static Map<String, Integer> mMapOfDescriptionsGroupToIcons = new HashMap<String, Integer>();
    static {
        mMapOfDescriptionsGroupToIcons.put("ACCOUNTS", R.drawable.ap_group_account);
        mMapOfDescriptionsGroupToIcons.put("BOOKMARKS", R.drawable.ap_group_bookmarks);
        mMapOfDescriptionsGroupToIcons.put("CALENDAR", R.drawable.ap_group_calendar);
        mMapOfDescriptionsGroupToIcons.put("CONTACTS", R.drawable.ap_group_contacts);
        mMapOfDescriptionsGroupToIcons.put("DEVICE", R.drawable.ap_group_device);
        mMapOfDescriptionsGroupToIcons.put("APPS", R.drawable.ap_group_apps);
        mMapOfDescriptionsGroupToIcons.put("LOCATION", R.drawable.ap_group_location);
        mMapOfDescriptionsGroupToIcons.put("MESSAGING", R.drawable.ap_group_messaging);
        mMapOfDescriptionsGroupToIcons.put("STORAGE", R.drawable.ap_group_storage);
        mMapOfDescriptionsGroupToIcons.put("AUDIO", R.drawable.ap_group_audio);
    }
    /**
     * The three panes are found in onViewCreated. showLoadingData and HideloadingData swap between
     * the loading pane and the other two, so onViewCreated must run before either is called.
     */
    protected View mLoadingPane;
    protected View mContentPane;
    protected View mButtonPane;

    /**
     * Makes the reporter only if none exists, so view re-creation keeps the same instance.
     * onViewCreated calls it before onViewStateRestored restores the reporter's state into it.
     */
    private void createDelActionReport(Context context) {
        if (null == mDelReporter) {
            mDelReporter = new DelActionReporter();
        }
    }

    /**
     * Shows only the spinner pane. HideloadingData reverses this exact set of visibilities.
     */
    protected void showLoadingData() {
        mContentPane.setVisibility(View.GONE);
        mButtonPane.setVisibility(View.GONE);
        mLoadingPane.setVisibility(View.VISIBLE);
    }

    /**
     * The fade-out is started on the loading pane just before it is set GONE. The content and
     * button panes become visible at once rather than after the animation.
     */
    protected void HideloadingData() {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        mLoadingPane.startAnimation(anim);
        mLoadingPane.setVisibility(View.GONE);
        mContentPane.setVisibility(View.VISIBLE);
        mButtonPane.setVisibility(View.VISIBLE);
    }

    /**
     * Redraws everything for the current package. updateReputation runs first and rebuilds the
     * caption, description, library and button sections from mAppData. Then the header gets its
     * label, icon and version from the package manager. A null view does nothing, and the header
     * is only filled when the layout has an app_name view. Example: versionName "2.1" shows as the
     * ap_details_version string, a space, then "2.1". A missing package or a null versionName
     * hides the version line.
     */
    protected void updateAppInfo(View v) {
        if (v != null) {
            updateReputation(v, mAppData);
            Context context = getActivity();
            PackageManager pm = context.getPackageManager();
            TextView appNameTxt = (TextView) v.findViewById(R.id.app_name);
            if (null != appNameTxt) {
                appNameTxt.setText(Utils.getAppName(pm, mPkg).toString());
                ((ImageView) v.findViewById(R.id.app_icon)).setImageDrawable(Utils
                        .getAppIcon(context, pm, mPkg));
                TextView appVersionTxt = (TextView) v.findViewById(R.id.app_version);
                String versionName = null;
                // A NameNotFoundException leaves versionName null, so the version line is hidden
                // below instead of the redraw failing.
                try {
                    PackageInfo pi = pm.getPackageInfo(mPkg, 0);
                    versionName = pi.versionName;
                } catch (NameNotFoundException e) {
                    Logger.debug(TAG, "onViewCreated()", e);
                }
                if (versionName != null) {
                    appVersionTxt.setVisibility(View.VISIBLE);
                    String version = context.getString(R.string.ap_details_version);
                    appVersionTxt.setText(version + " " + versionName);
                } else {
                    appVersionTxt.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Sends one screen-view report each time the view is created, with the fixed screen name that
     * the two click events also use.
     */
    private void reportScreenPrivacyDetailsReport(Context context) {
        ReportBuilder.reportScreen(context, "Privacy - Data Exposure - Details", "Privacy",
                null, Boolean.TRUE, null);
        Logger.debug("REPORT", "reportScreenPrivacyDetailsReport");
    }

    /**
     * Builds and sends the "Trust Application" event when the Keep button is pressed. It does so
     * only if the report manager says it is available. The package lookup gives the label and
     * version; if the package is no longer installed, the exception is logged and no event is
     * sent.
     */
    private void reportEventTrust(Activity activity, AppData appData) {
        if (activity != null && appData != null && appData != null) {
            ReportManager reporter = new ReportManagerDelegate(activity.getApplicationContext());
            if (reporter.isAvailable()) {
                try {
                    PackageManager pm = activity.getPackageManager();
                    PackageInfo info = pm.getPackageInfo(appData.pkgName, 0);
                    String versionName = info.versionName;
                    ApplicationInfo appInfo = info.applicationInfo;
                    String appName = appInfo.loadLabel(pm).toString();

                    Report event = ReportBuilder.build("event");
                    event.putField("event", "privacy_data_exposure_trust");
                    event.putField("feature", "Privacy");
                    event.putField("category", "Data Exposure");
                    event.putField("action", "Trust Application");
                    event.putField("screen", "Privacy - Data Exposure - Details");
                    String labelStr = null;
                    // Turns the numeric rating into a label: 0 Not Rated, 1 Good, 2 Low, 3 Medium,
                    // 4 High. For example, rating 3 sends "Medium". Any other value leaves the
                    // label field out of the event.
                    if (appData.appRating == 1) {
                        labelStr = "Good";
                    } else if (appData.appRating == 4) {
                        labelStr = "High";
                    } else if (appData.appRating == 3) {
                        labelStr = "Medium";
                    } else if (appData.appRating == 2) {
                        labelStr = "Low";
                    } else if (appData.appRating == 0) {
                        labelStr = "Not Rated";
                    }

                    if (labelStr != null) {
                        event.putField("label", labelStr);
                    }
                    event.putField("interactive", "true");
                    event.putField("userInitiated", "true");

                    // The notable flag is sent as "Yes" or "No". The three fields after it carry
                    // the app label, its version name and the package name, in that order.
                    if (appData.isNotable) {
                        event.putField("&cd11", "Yes");
                    } else {
                        event.putField("&cd11", "No");
                    }
                    event.putField("&cd13", appName);
                    event.putField("&cd14", versionName);
                    event.putField("&cd15", appData.pkgName);
                    reporter.report(event);
                    Logger.debug("REPORT", "reportEventTrust");
                } catch (NameNotFoundException ignore) {
                    Logger.debug(TAG, "reportEventTrust()", ignore);
                }
            }
        }
    }

    /**
     * Same construction as reportEventTrust, with the uninstall event and action names and an
     * added desired=true field. It is sent from onClick before the system uninstall screen opens,
     * so it is recorded whether or not the user confirms there.
     */
    private void reportEventUninstall(Activity activity, AppData appData) {
        if (activity != null && appData != null && appData != null) {
            ReportManager reporter = new ReportManagerDelegate(activity.getApplicationContext());
            if (reporter.isAvailable()) {
                try {
                    PackageManager pm = activity.getPackageManager();
                    PackageInfo info = pm.getPackageInfo(appData.pkgName, 0);
                    String versionName = info.versionName;
                    ApplicationInfo appInfo = info.applicationInfo;
                    String appName = appInfo.loadLabel(pm).toString();

                    Report event = ReportBuilder.build("event");
                    event.putField("event", "privacy_data_exposure_uninstall");
                    event.putField("feature", "Privacy");
                    event.putField("category", "Data Exposure");
                    event.putField("action", "Uninstall Application");
                    event.putField("screen", "Privacy - Data Exposure - Details");
                    String labelStr = null;
                    // Uses the same rating-to-label table as the trust event, so both events label
                    // a given app the same way.
                    if (appData.appRating == 1) {
                        labelStr = "Good";
                    } else if (appData.appRating == 4) {
                        labelStr = "High";
                    } else if (appData.appRating == 3) {
                        labelStr = "Medium";
                    } else if (appData.appRating == 2) {
                        labelStr = "Low";
                    } else if (appData.appRating == 0) {
                        labelStr = "Not Rated";
                    }

                    if (labelStr != null) {
                        event.putField("label", labelStr);
                    }
                    event.putField("interactive", "true");
                    event.putField("userInitiated", "true");
                    event.putField("desired", "true");

                    if (appData.isNotable) {
                        event.putField("&cd11", "Yes");
                    } else {
                        event.putField("&cd11", "No");
                    }
                    event.putField("&cd13", appName);
                    event.putField("&cd14", versionName);
                    event.putField("&cd15", appData.pkgName);
                    reporter.report(event);
                    Logger.debug("REPORT", "reportEventUninstall");
                } catch (NameNotFoundException ignore) {
                    Logger.debug(TAG, "reportEventUninstall()", ignore);
                }
            }
        }
    }

    /**
     * Runs on every resume while the package is still installed. The order matters. The loading
     * flag is set first so the caption redraw right after shows its progress bar. The content is
     * revealed with the cached mAppData. Then the worker thread fetches fresh data without
     * blocking the UI thread.
     */
    protected void updateUI() {
        final Activity activity = getActivity();
        mIsLoading = true;
        HideloadingData();
        updateAppInfo(getView());
        // Update the appdata in background thread
        Thread task = new Thread(new Runnable() {

            @Override
            public void run() {
                // The activity is captured on the UI thread before the thread starts. The lookups
                // and posts only happen if it was non-null then.
                if (activity != null) {
                    final List<RiskyLib> lib = AppPrivacyMgr.getInstance(activity).getRiskyLib(
                            mPkg);
                    // Schedule a task to update UI
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the flag here, before updateAppInfo, hides the progress bar
                            // in the redraw that adds the risky libraries.
                            mIsLoading = false;
                            mRiskyLib = lib;
                            updateAppInfo(getView());
                        }
                    });

                    // Both results are posted with runOnUiThread from the same thread, so the
                    // risky-library redraw runs before this refresher. The refresher may then
                    // replace mRiskyLib with reputation.riskyLib.
                    ReputationRefresher refresher = new ReputationRefresher();
                    refresher.isTrusted = AppPrivacyManager.getInstance(activity).isAppTrusted(
                            mPkg);
                    refresher.reputation = AppPrivacyMgr.getInstance(activity)
                            .getPrivacyReputation(mPkg);
                    activity.runOnUiThread(refresher);
                }
                // Runs on the worker thread after both UI posts have been queued, so the screen
                // does not wait for it.
                AppPrivacyMgr.getInstance(activity).checkLocale(mPkg);
            }
        }, "AppDetails-UpdateUI");
        // Minimum priority keeps the package and reputation lookups from competing with the UI
        // thread while the screen is drawn.
        task.setPriority(Thread.MIN_PRIORITY);
        task.start();
    }

    /**
     * Shared close action used by ReputationRefresher and onPrivacyReputationRemoved when the
     * package is gone and the fragment is resumed. When not resumed, they set mAppRemoved instead.
     */
    private final Runnable mHandleReputationRemoved = new Runnable() {

        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Turns one PrivacyReputation plus a trust flag into a new AppData and redraws. Callers fill
     * both public fields before posting it, and it must run on the UI thread because it touches
     * views and fragment state.
     */
    private class ReputationRefresher implements Runnable {
        public boolean isTrusted;
        public PrivacyReputation reputation;

        @Override
        public void run() {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // A null reputation never replaces the data. If the package is gone, the screen closes
            // now (resumed) or later in onResume (not resumed). If it is still installed, the
            // current display is kept.
            if (reputation == null) {
                if (!isAppExisted(mPkg)) {
                    if (isResumed()) {
                        mHandleReputationRemoved.run();
                    } else {
                        mAppRemoved = true;
                    }
                }
                return;
            }
            // Drops a result that belongs to another package, which can happen when mPkg changed
            // while the lookup was running.
            if (!TextUtils.equals(reputation.pkgName, mPkg)) {
                return;
            }

            if (mPkg != null) {
                AppData data = new AppData();
                data.pkgName = reputation.pkgName;
                data.appName = null;
                data.appCategoryRating = reputation.categoryRating;
                data.appRating = reputation.rating;
                data.notableDesc = reputation.summary;
                // A reputation is notable only when notable equals 1. A system app (type 1) or a
                // whitelisted app (whiteListed 1) is forced to non-notable further down, whatever
                // the reputation says.
                data.isNotable = reputation.notable == 1;
                data.isTrusted = data.isNotable ? isTrusted : false;
                data.hasCategory = reputation.isCategoryAvailable();
                data.isSystemApp = reputation.type == 1;
                data.isWhiteListApp = reputation.whiteListed == 1;
                data.descList = reputation.descList;
                if (data.isSystemApp || data.isWhiteListApp) {
                    data.isNotable = false;
                }
                // Without a category, the localized "unknown" string is shown instead of the
                // reputation's category value.
                data.appCategory = reputation.category;
                if (!data.hasCategory) {
                    data.appCategory = activity.getString(R.string.ap_category_unknown);
                }
                // This is the last assignment to isTrusted, so the stored value is the looked-up
                // trust flag as-is.
                data.isTrusted = isTrusted;
                AppDetailsFragment.this.mAppData = data;
                mRiskyLib = reputation.riskyLib;
                updateAppInfo(getView());
            }
        }
    }

    /**
     * Copies the AppData flags into AppUIhelper input and gets back the display parameters. These
     * are kept in mCurrentUIParams for dialogs and saved state. It then renders the caption,
     * description, risky libraries and buttons in that order. A null view or null data leaves
     * everything unchanged.
     */
    private void updateReputation(View view, AppData appData) {
        if (view != null && appData != null) {
            Context context = getActivity();
            PackageManager pm = context.getPackageManager();
            AppUIhelper.InParams data = new AppUIhelper.InParams();
            data.bHaveCategory = appData.hasCategory;
            data.bIsSystem = appData.isSystemApp;
            data.bIsWhiteListed = appData.isWhiteListApp;
            data.bNotable = appData.isNotable;
            data.bTrusted = appData.isTrusted;
            data.category = appData.appCategory;
            data.rating = appData.appRating;
            data.notbaleDescrption = appData.notableDesc;
            mCurrentUIParams = AppUIhelper.getUIDataParams(context, data);
            setupAppRating(context, view, mCurrentUIParams);
            showDescription(context, view, mCurrentUIParams);
            showAdLibs(context, view, mRiskyLib);
            showButtons(context, view, mCurrentUIParams, pm);
        }
    }

    /**
     * Rebuilds the caption for the current parameters. It does nothing unless mAppData, the
     * context and the view are all present.
     */
    @TargetApi(17)
    private void setupAppRating(Context context, View view, AppUIhelper.OutParams params) {
        if (mAppData != null && context != null && view != null) {
            ViewGroup appCaptionGroup = (ViewGroup) view.findViewById(R.id.app_caption_container);
            // The container is emptied and re-inflated on each redraw, so repeated refreshes
            // replace the caption instead of stacking copies. The layout choice follows
            // bInNotableList.
            appCaptionGroup.removeAllViews();
            if (!params.bInNotableList) {
                LayoutInflater.from(context).inflate(R.layout.ap_app_detatils_capttion_not_notable,
                        appCaptionGroup, true);

            } else {

                LayoutInflater layoutInflater = LayoutInflater.from(context);
                layoutInflater
                        .inflate(R.layout.ap_app_detatils_capttion_notable, appCaptionGroup, true);
            }
            // INVISIBLE rather than GONE keeps the bar's space, so the caption does not shift when
            // loading ends.
            if (mIsLoading) {
                appCaptionGroup.findViewById(R.id.app_progress_bar).setVisibility(
                        View.VISIBLE);
            } else {
                appCaptionGroup.findViewById(R.id.app_progress_bar).setVisibility(
                        View.INVISIBLE);
            }
            // For a rated app, the risk row shows the reputation text in params.colorCode and
            // opens dialog 3 when tapped. For an unrated app, the not-rated row appears only if
            // there is reputation text to put in it.
            if (!params.bNotRated) {
                appCaptionGroup.findViewById(R.id.app_risk).setVisibility(View.VISIBLE);
                appCaptionGroup.findViewById(R.id.app_risk_not_rated).setVisibility(
                        View.GONE);
                View riskdesc = appCaptionGroup.findViewById(R.id.app_risk_level_desc);
                if (null != riskdesc && riskdesc instanceof TextView) {
                    TextView TextRiskDesc = (TextView) riskdesc;
                    TextRiskDesc.setVisibility(View.VISIBLE);
                    TextRiskDesc.setTextColor(params.colorCode);
                    TextRiskDesc.setText(params.reputation);
                    TextRiskDesc.setOnClickListener(this);
                }
            } else {
                appCaptionGroup.findViewById(R.id.app_risk).setVisibility(View.GONE);
                if (TextUtils.isEmpty(params.reputation)) {
                    appCaptionGroup.findViewById(R.id.app_risk_not_rated).setVisibility(
                            View.GONE);
                } else {
                    appCaptionGroup.findViewById(R.id.app_risk_not_rated).setVisibility(
                            View.VISIBLE);
                    View riskdesc = appCaptionGroup.findViewById(R.id.app_risk_not_rated_level_desc);
                    if (null != riskdesc && riskdesc instanceof TextView) {
                        TextView TextRiskDesc = (TextView) riskdesc;
                        TextRiskDesc.setVisibility(View.VISIBLE);
                        TextRiskDesc.setText(params.reputation);
                        TextRiskDesc.setOnClickListener(this);
                    }
                }
            }

            // The caption and notch backgrounds get the same drawable level: the Reminding ordinal
            // for notable apps and the other RiskLevel ordinal otherwise. This keeps the two
            // colored the same.
            RelativeLayout caption = (RelativeLayout) view.findViewById(R.id.app_caption);
            if (caption != null && caption.getBackground() != null) {
                caption.getBackground().setLevel(
                        params.bInNotableList ? RiskLevel.Reminding.ordinal() : RiskLevel.Safe
                                .ordinal());
            }

            View notchview = view.findViewById(R.id.notch);
            if (null != notchview && notchview.getBackground() != null) {
                notchview.getBackground().setLevel(
                        params.bInNotableList ? RiskLevel.Reminding.ordinal() : RiskLevel.Safe
                                .ordinal());
            }
            // The extra info line is hidden when appTypeDesc is empty. When the reputation text is
            // empty, this line becomes the tap target for dialog 3 and gets a trailing help icon;
            // otherwise its compound drawables are cleared.
            if (TextUtils.isEmpty(params.appTypeDesc)) {
                appCaptionGroup.findViewById(R.id.app_additional_info_conatiner)
                        .setVisibility(View.GONE);
            } else {
                TextView appInfo = (TextView) appCaptionGroup.findViewById(
                        R.id.app_additional_info);
                appInfo.setText(params.appTypeDesc);
                Drawable helpIcon = context.getResources().getDrawable(
                        R.drawable.ic_preference_category_help);
                if (TextUtils.isEmpty(params.reputation)) {
                    appInfo.setOnClickListener(this);
                    CommonPhoneUtils.setCompoundDrawablesRelative(appInfo, null, null, helpIcon, null);
                } else {
                    CommonPhoneUtils.setCompoundDrawablesRelative(appInfo, null, null, null, null);
                }
            }
            // The category row is driven by mAppData directly, not by the AppUIhelper output, and
            // is shown only when hasCategory is set.
            TextView categoryDesc = (TextView) view.findViewById(
                    R.id.app_category_risk_level_desc);
            LinearLayout categoryLayout = (LinearLayout) view.findViewById(R.id.app_category_risk);
            if (mAppData.hasCategory) {
                categoryLayout.setVisibility(View.VISIBLE);
                categoryDesc.setText(mAppData.appCategory);
            } else {
                categoryLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A link span whose click opens the system details page for this package instead of the span's
     * URL. setDefaultViewforDesc uses it to replace every URLSpan in the default text.
     */
    private class MyURLSpan extends URLSpan {
        MyURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            showAppDetails();
        }
    }

    /**
     * On API level 9 and above, this opens the settings details screen through its action with a
     * package: URI. Below that, it targets the settings component directly and passes the package
     * under two extra keys. It reads mAppData.pkgName, so mAppData must be set.
     */
    @SuppressLint("NewApi")
    private void showAppDetails() {
        if (Build.VERSION.SDK_INT >= 9) {
            Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            details.setData(Uri.fromParts("package", mAppData.pkgName, null));
            startActivity(details);
        } else {
            Intent details = new Intent();
            details.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            details.putExtra("pkg", mAppData.pkgName);
            details.putExtra("com.android.settings.ApplicationPkgName", mAppData.pkgName);
            startActivity(details);
        }
    }

    /**
     * Parses mAppData.descList, which the parser sorts in place by rating, clears the old rows and
     * adds up to MAX_DESCRIPTION_COUNT new ones. With no entries, an unrated app gets one default
     * explanatory row and any other app has the whole section hidden.
     */
    private void showDescription(Context activity, View view, AppUIhelper.OutParams params) {
        List<AppDescrpitionItem> descList = mDescriptionListParser
                .parseRepuForDesciptionList(mAppData.descList);
        LinearLayout descGroup = (LinearLayout) view.findViewById(
                R.id.reputation_descrpiton_layout);
        LinearLayout descDetails = (LinearLayout) descGroup
                .findViewById(R.id.reputation_desc_details);
        if (null != descDetails) {
            if (descDetails.getChildCount() > 0) {
                descDetails.removeAllViews();
            }
            if (null != descList && descList.size() > 0) {
                int count = 0;
                for (AppDescrpitionItem AppDescrpitionItem : descList) {
                    setItemViewForDesc(AppDescrpitionItem, descDetails);
                    // The counter only counts rows actually added, since every parsed item is
                    // non-null.
                    count++;
                    // The count check runs after the item is added, so at most four items show.
                    // With seven entries, items one to four are added and the loop stops
                    // once count reaches 4.
                    if (count >= MAX_DESCRIPTION_COUNT) {
                        break;
                    }
                }
                descGroup.setVisibility(View.VISIBLE);
            } else {
                if (params.bNotRated) {
                    descGroup.setVisibility(View.VISIBLE);
                    setDefaultViewforDesc(descDetails, params);
                } else {
                    descGroup.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Inflates with the parent passed for layout params but not attached (false), then adds the
     * row at the end. When an icon id is set, the level goes on the start drawable: through the
     * relative getter on API 17 and above, and the plain left drawable before that. The parser
     * always sets the level to 0.
     */
    @TargetApi(17)
    void setItemViewForDesc(AppDescrpitionItem AppDescrpitionItem, ViewGroup details) {
        View descItemView = getLayoutInflater(null).inflate(R.layout.ap_app_details_desc_item,
                details, false);
        TextView description1 = (TextView) descItemView.findViewById(R.id.reputation_desc_item);
        description1.setText(AppDescrpitionItem.mDescrp);
        Resources r = getResources();
        if (AppDescrpitionItem.mIconId != -1) {
            Drawable bullet = r.getDrawable(AppDescrpitionItem.mIconId);
            CommonPhoneUtils.setCompoundDrawablesRelative(description1, bullet, null, null, null);
            if (Build.VERSION.SDK_INT >= 17) {
                description1.getCompoundDrawablesRelative()[0]
                        .setLevel(AppDescrpitionItem.mColorLevel);
            } else {
                description1.getCompoundDrawables()[0].setLevel(AppDescrpitionItem.mColorLevel);
            }
        }
        description1.setTextColor(AppDescrpitionItem.mColorCode);
        details.addView(descItemView);
    }

    /**
     * Adds the single fallback row used when an unrated app has no description entries. The text
     * resource depends on whether there is reputation text. Its links are rewired to MyURLSpan, so
     * tapping one opens this package's system settings page.
     */
    void setDefaultViewforDesc(ViewGroup details, AppUIhelper.OutParams params) {
        if (details == null) {
            return;
        }
        View descItemView = getLayoutInflater(null).inflate(
                R.layout.ap_app_details_desc_default, details, false);
        TextView description = (TextView) descItemView.findViewById(R.id.reputation_desc_default);
        if (TextUtils.isEmpty(params.reputation)) {
            description.setText(R.string.ap_details_desc_default_need_not_rate);
        } else {
            description.setText(R.string.ap_details_desc_default);
        }
        description.setMovementMethod(LinkMovementMethod.getInstance());
        // route link clicks to the app details screen
        CharSequence text = description.getText();
        // Only styled text holds spans. The URLSpans and their ranges are read from the original
        // text, the copy is stripped of all spans, and one MyURLSpan is put back per link over the
        // same range. Any non-link styling is dropped by the clear.
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) description.getText();
            URLSpan[] old = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.clearSpans(); // clear old spans
            for (URLSpan url : old) {
                MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
                style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            description.setText(style);
        }
        details.addView(descItemView);
    }

    /**
     * Reads buttonType as bit flags: 1 is OK, 2 is Keep, 4 is Remove together with the note image.
     * result counts the visible buttons, and the padding12 spacer shows only when more than one is
     * visible. Example: buttonType 6 shows Keep and Remove, result 2, spacer visible. buttonType 1
     * shows OK alone, spacer hidden.
     */
    private void showButtons(Context context, View view, AppUIhelper.OutParams params,
            PackageManager pm) {
        int buttonType = params.buttonType;
        int result = 0;
        mBtnOk = (Button) view.findViewById(R.id.btn_ok);
        mBtnKeep = (Button) view.findViewById(R.id.btn_keep);
        mBtnRemove = (Button) view.findViewById(R.id.btn_remove);
        if ((buttonType & 1) == 1) {
            mBtnOk.setVisibility(View.VISIBLE);
            mBtnOk.setOnClickListener(this);
            result++;
        } else {
            mBtnOk.setVisibility(View.GONE);
        }

        if ((buttonType & 2) == 2) {
            mBtnKeep.setVisibility(View.VISIBLE);
            mBtnKeep.setOnClickListener(this);
            result++;

        } else {
            mBtnKeep.setVisibility(View.GONE);
        }

        LinearLayout noteImageLayout = (LinearLayout) view.findViewById(R.id.note_image_layout);
        if ((buttonType & 4) == 4) {
            mBtnRemove.setVisibility(View.VISIBLE);
            mBtnRemove.setOnClickListener(this);

            noteImageLayout.setVisibility(View.VISIBLE);
            result++;
        } else {
            noteImageLayout.setVisibility(View.GONE);
            mBtnRemove.setVisibility(View.GONE);
        }
        if (result > 1) {
            view.findViewById(R.id.padding12).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.padding12).setVisibility(View.GONE);
        }

    }

    /**
     * A null or empty list, or a null view, hides the section and returns. Otherwise the rows are
     * rebuilt from scratch, and the title opens dialog 4 when tapped.
     */
    private void showAdLibs(Context context, View view, List<RiskyLib> ads) {
        if (ads == null || view == null || ads.size() <= 0) {
            if (view != null) {
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.reputation_ad_layout);
                if (null != layout) {
                    layout.setVisibility(View.GONE);
                }
            }
            return;
        }
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.reputation_ad_layout);
        layout.setVisibility(View.VISIBLE);
        LinearLayout group = (LinearLayout) view.findViewById(R.id.reputation_ad_layout_content);
        group.removeAllViews();
        TextView adTitle = (TextView) view.findViewById(R.id.adlib_title);
        adTitle.setText(context.getString(R.string.ap_details_adlib_title));
        adTitle.setVisibility(View.VISIBLE);
        adTitle.setOnClickListener(this);
        String bullet = context.getString(R.string.ap_details_desc_point);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Each library row shows its name and the first four entries of its descList, with unused
        // slots set GONE. For example, three entries fill desc1 to desc3 and hide desc4. Entries
        // past the fourth are not shown. With a null descList, the four lines keep their
        // layout-defined state.
        for (RiskyLib ad : ads) {
            View adView = layoutInflater.inflate(R.layout.ap_app_details_adlib, null);
            TextView adName = (TextView) adView.findViewById(R.id.adlib_name);
            adName.setText(bullet + "  " + ad.name);

            if (null != ad.descList) {
                Iterator iterator = ad.descList.iterator();
                TextView desc1 = (TextView) adView.findViewById(R.id.adlib_desc1);
                if (iterator.hasNext()) {
                    desc1.setText(bullet + "  " + (String) iterator.next());
                    desc1.setVisibility(View.VISIBLE);
                } else {
                    desc1.setVisibility(View.GONE);
                }
                TextView desc2 = (TextView) adView.findViewById(R.id.adlib_desc2);
                if (iterator.hasNext()) {
                    desc2.setText(bullet + "  " + (String) iterator.next());
                    desc2.setVisibility(View.VISIBLE);
                } else {
                    desc2.setVisibility(View.GONE);
                }
                TextView desc3 = (TextView) adView.findViewById(R.id.adlib_desc3);
                if (iterator.hasNext()) {
                    desc3.setText(bullet + "  " + (String) iterator.next());
                    desc3.setVisibility(View.VISIBLE);
                } else {
                    desc3.setVisibility(View.GONE);
                }
                TextView desc4 = (TextView) adView.findViewById(R.id.adlib_desc4);
                if (iterator.hasNext()) {
                    desc4.setText(bullet + "  " + (String) iterator.next());
                    desc4.setVisibility(View.VISIBLE);
                } else {
                    desc4.setVisibility(View.GONE);
                }

            }

            group.addView(adView);
        }
    }

    /**
     * Both overloads turn reputation entries into display items in the same way: the list is
     * sorted in place by rating, highest first, then each non-null entry is converted and null
     * entries are skipped. Example: ratings 2, 5, 3 come out as 5, 3, 2.
     */
    private class DescrpitonListParser implements IDescriptionListParser {

        @Override
        public List<AppDescrpitionItem> parseRepuForDesciptionList(final List<ReputationDesc> descList) {
            List<AppDescrpitionItem> descList2 = new ArrayList<AppDescrpitionItem>();
            // A null list gives an empty result, which showDescription treats like no entries: a
            // default row for unrated apps, a hidden section otherwise.
            if (null == descList) {
                return descList2; // return empty list
            }
            if (descList.size() > 0) {
                Collections.sort(descList, new Comparator<ReputationDesc>() {
                    @Override
                    public int compare(ReputationDesc lhs, ReputationDesc rhs) {
                        // Subtracting lhs from rhs gives descending order. An empty or
                        // single-entry list is skipped by the size check above and needs no sort
                        // anyway.
                        return rhs.rating - lhs.rating;
                    }
                });
            }

            for (ReputationDesc descModel : descList) {
                AppDescrpitionItem descritpitionItem = new AppDescrpitionItem();
                if (descModel != null) {
                    descritpitionItem.mDescrp = descModel.desc;
                    descritpitionItem.mIconId = -1; // default drawable
                    // Group names match regardless of case because they are upper-cased with
                    // Locale.US before the lookup. For example, "location" becomes "LOCATION" and
                    // gets the location icon. A fixed locale keeps the result from depending on
                    // the device language.
                    if (descModel.group != null) {
                        Integer group = mMapOfDescriptionsGroupToIcons.get(descModel.group
                                .toUpperCase(Locale.US));
                        if (group != null) {
                            descritpitionItem.mIconId = group;
                        }
                    }
                    descritpitionItem.mColorLevel = 0;
                    int colorId = R.color.text_black;
                    Activity activity = getActivity();
                    // The text color is resolved only while attached. Otherwise mColorCode stays
                    // 0, which is fully transparent when used as an ARGB color.
                    if (activity != null) {
                        descritpitionItem.mColorCode = activity.getResources().getColor(colorId);
                    }
                    descList2.add(descritpitionItem);
                }
            }

            return descList2;
        }

        @Override
        public List<AppDescrpitionItem> parseRepuForDesciptionList(PrivacyReputation repu) {
            List<AppDescrpitionItem> descList2 = new ArrayList<AppDescrpitionItem>();
            if (repu == null || repu.descList == null) {
                return descList2; // return empty list
            }
            Collections.sort(repu.descList, new Comparator<ReputationDesc>() {
                @Override
                public int compare(ReputationDesc lhs, ReputationDesc rhs) {
                    return rhs.rating - lhs.rating;
                }
            });
            for (ReputationDesc descModel : repu.descList) {
                AppDescrpitionItem descritpitionItem = new AppDescrpitionItem();
                if (descModel != null) {
                    descritpitionItem.mDescrp = descModel.desc;
                    descritpitionItem.mIconId = -1; // default drawable
                    if (descModel.group != null) {
                        Integer group = mMapOfDescriptionsGroupToIcons.get(descModel.group
                                .toUpperCase(Locale.US));
                        if (group != null) {
                            descritpitionItem.mIconId = group;
                        }
                    }
                    descritpitionItem.mColorLevel = 0;
                    int colorId = R.color.text_black;
                    Activity activity = getActivity();
                    if (activity != null) {
                        descritpitionItem.mColorCode = activity.getResources().getColor(colorId);
                    }
                    descList2.add(descritpitionItem);
                }
            }

            return descList2;
        }
    }

    /**
     * Lets the fragment parse either a bare description list or a full reputation. showDescription
     * uses the list form with mAppData.descList.
     */
    private interface IDescriptionListParser {
        List<AppDescrpitionItem> parseRepuForDesciptionList(List<ReputationDesc> repu);

        List<AppDescrpitionItem> parseRepuForDesciptionList(PrivacyReputation repu);
    }

    /**
     * Plain holder for one description row. mIconId of -1 means no bullet icon, and the color
     * fields are the text color and drawable level applied in setItemViewForDesc.
     */
    private static class AppDescrpitionItem {
        int mColorCode;
        int mColorLevel;
        String mDescrp;
        int mIconId;
    }

    /**
     * The dialog factory is made on the first request. Id 1 is the trust confirmation: its button
     * turns further trust alerts off, keeps the app, dismisses and closes the screen. Ids 3 and 4
     * come from the factory's tutorial dialogs. Any other id, or a detached fragment, returns
     * null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        super.onCreateDialog(id);
        Dialog result = null;
        final Activity activity = getActivity();
        if (activity != null) {
            if (mDialogFactory == null) {
                mDialogFactory = TutorialDialogFactory.create(getActivity());
            }
            if (id == 1) {
                result = mDialogFactory.createTustAlertDialog(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPrivacyCfgManager.getInstance(activity).setShowTrustAlert(false);
                        keepApp();
                        dialog.dismiss();
                        finish();
                    }
                });
            } else if (3 == id || 4 == id) {
                result = mDialogFactory.createTutorialDialog(id);
            }
        }

        return result;
    }

    /**
     * Created lazily in onCreateDialog. onPrepareDialog uses it without a null check, so it relies
     * on onCreateDialog having run first for that dialog.
     */
    private TutorialDialogFactory mDialogFactory;

    /**
     * Both remove buttons send the uninstall event and start the system uninstall. Keep sends the
     * trust event when pressed, then either asks for confirmation with dialog 1 or keeps the app
     * and closes at once. OK only closes. The rating and additional info texts open dialog 3, and
     * the library title opens dialog 4.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_remove || id == R.id.btn_remove_gray) {
            reportEventUninstall(getActivity(), mAppData);
            removeApp();
        } else if (id == R.id.btn_keep) {
            reportEventTrust(getActivity(), mAppData);
            if (AppPrivacyCfgManager.getInstance(getActivity()).needShowTrustAlert()) {
                showDialog(1);
            } else {
                keepApp();
                finish();
            }
        } else if (id == R.id.btn_ok) {
            finish();
        } else if (id == R.id.app_risk_level_desc || id == R.id.app_risk_not_rated_level_desc || id == R.id.app_additional_info) {
            showDialog(3);
        } else if (id == R.id.adlib_title) {
            showDialog(4);
        }
    }

    /**
     * Returns false only when the package manager throws NameNotFoundException for mPkg; any
     * successful lookup counts as installed. It calls getActivity(), so it must run while
     * attached.
     */
    private boolean isAppExisted(String pkg) {
        boolean isExisted = true;
        PackageManager pm = getActivity().getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(mPkg, 0);
        } catch (NameNotFoundException e) {
            Logger.debug(TAG, "isAppExist false", e);
            isExisted = false;
        }
        return isExisted;
    }

    /**
     * Tells DelActionReporter and AppPrivacyManager about the removal before launching the system
     * delete screen. Request code 3 is what onActivityResult checks to pass the outcome back to
     * the reporter.
     */
    private void removeApp() {
        if (null != mDelReporter) {
            mDelReporter.addDelApp(getActivity(), mPkg);
        }
        Logger.debug("shareap", "addUserClickedApp");
        AppPrivacyManager.getInstance(getActivity()).addUserClickedApp(mPkg);
        Uri packageURI = Uri.fromParts("package", mPkg, null);

        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        startActivityForResult(uninstallIntent, 3);

    }

    /**
     * The keep call takes a list, so the single package is wrapped in one before the call.
     */
    private void keepApp() {
        ArrayList<String> list = new ArrayList<String>();
        list.add(mPkg);
        AppPrivacyManager.getInstance(getActivity()).keepApp(list);
    }

    /**
     * Leaves the screen by popping the back stack. Without a fragment manager it does nothing.
     */
    private void closeScreen() {
        FragmentManagerEx fm = getFragmentManagerEx();
        if (fm != null) {
            fm.popBackStack();
        }
    }

    // Fragment lifecycle events

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Finds the three panes used by the loading helpers and makes sure the delete reporter
        // exists. It reads arguments only on first creation; after recreation, mPkg and mAppData
        // come from onActivityCreated instead.
        setHasOptionsMenu(true);
        super.onViewCreated(view, savedInstanceState);
        mContentPane = view.findViewById(R.id.desc);
        mLoadingPane = view.findViewById(R.id.loading_container);
        mButtonPane = view.findViewById(R.id.button_panel);
        createDelActionReport(getActivity().getApplicationContext());
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            mAppData = (AppData) bundle.getSerializable(AppDetailsFragment.AP_APP_DATA);
            mPkg = mAppData.pkgName;
        }
        Context context = (getActivity() == null ? null : getActivity().getApplicationContext());
        if (context != null) {
            reportScreenPrivacyDetailsReport(context);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 3 is the uninstall launched by removeApp. The reporter is told of the return
        // whatever the result code is.
        if (requestCode == 3 && mDelReporter != null) {
            mDelReporter.handleNewResult(getActivity());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Restores the package, AppData and UI parameters saved in onSaveInstanceState. A missing
        // package name becomes an empty string, so mPkg is not null after a restore.
        if (savedInstanceState != null) {
            mPkg = savedInstanceState.getString(SAVED_PKG_NAME);
            mAppData = (AppData) savedInstanceState.getSerializable(SAVED_APP_DATA);
            if (mPkg == null) {
                mPkg = "";
            }
            mCurrentUIParams = savedInstanceState.getParcelable(SAVED_OUTPARAMS_NAME);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // The reporter already exists here because onViewCreated created it before the view state
        // is restored.
        if (mDelReporter != null) {
            mDelReporter.restoreFromBundle(savedInstanceState);
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Starts receiving reputation pushes for as long as the fragment is attached. onDetach
        // removes the same listener.
        AppPrivacyMgr.getInstance(activity).registerReputationChangedListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppPrivacyMgr.getInstance(getActivity()).unregisterReputationChangedListener(this);
    }

    @Override
    public void onResume() {
        // There are three cases. A removal seen while paused closes the screen and clears the
        // flag. A package that is gone now closes the screen and sets the flag. Otherwise the data
        // is reloaded, so every return to the screen, including after a cancelled uninstall,
        // refreshes it.
        super.onResume();
        Logger.debug(TAG, "onResume");
        if (mAppRemoved) {
            closeScreen();
            mAppRemoved = false;
        } else if (!isAppExisted(mPkg)) {
            Logger.debug(TAG, "package removed, close the fragment");
            closeScreen();
            mAppRemoved = true;
        } else {
            updateUI();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The AppData and package are saved only together, so onActivityCreated never gets one
        // without the other. The reporter state and UI parameters are saved whenever they exist.
        if (mPkg != null) {
            outState.putSerializable(SAVED_APP_DATA, mAppData);
            outState.putString(SAVED_PKG_NAME, mPkg);
        }
        if (mDelReporter != null) {
            mDelReporter.saveToBundle(outState);
        }
        if (mCurrentUIParams != null) {
            outState.putParcelable(SAVED_OUTPARAMS_NAME, mCurrentUIParams);
        }
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        // Sets the layout and feature name for the base class and resets the removal flag for a
        // new instance.
        super.onInitializeAttributes(context);
        mAttrLayout = R.layout.ap_app_detatils;
        mAttrFeature = context.getString(R.string.feature_aa);
        mAppRemoved = false;
    }

    /**
     * For each entry whose pkgName equals mPkg, this looks up the trust flag on the calling thread
     * and posts a ReputationRefresher. The posted runnable checks again that mPkg is unchanged and
     * the fragment is visible, so a hidden or reused fragment ignores stale results. Each matching
     * entry posts its own refresh, and the last one posted sets the final state.
     */
    @Override
    public void onPrivacyReputationChanged(List<PrivacyReputation> repu) {
        Logger.debug(TAG, "onPrivacyReputationChanged");
        final String pkg = mPkg;
        if (pkg != null && repu != null && repu.size() > 0) {
            for (final PrivacyReputation reputation : repu) {

                if (pkg.compareTo(reputation.pkgName) == 0) {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        final ReputationRefresher uiRefresher = new ReputationRefresher();
                        uiRefresher.isTrusted = AppPrivacyManager.getInstance(activity)
                                .isAppTrusted(pkg);
                        uiRefresher.reputation = reputation;
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "onPrivacyReputationChanged:" + reputation.toString());
                        }
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (TextUtils.equals(pkg, mPkg) && isVisible()) {
                                    uiRefresher.run();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * When mPkg is in the removed list, this closes the screen at once if resumed, or marks it for
     * onResume otherwise. In both cases it then runs the share trigger check, as long as the
     * fragment is attached.
     */
    @Override
    public void onPrivacyReputationRemoved(List<String> pkgs) {
        final String pkg = mPkg;
        if (pkg != null && pkgs != null && pkgs.size() > 0) {
            for (final String item : pkgs) {
                if (pkg.compareTo(item) == 0) {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread because mPkg may have changed
                                // between the callback and this runnable.
                                if (TextUtils.equals(pkg, mPkg)) {
                                    if (isResumed()) {
                                        mHandleReputationRemoved.run();
                                    } else {
                                        mAppRemoved = true; // handled in onResume()
                                    }
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        Logger.debug("shareap", "before check trigger");
                                        ShareTrigger st = new ShareTrigger(
                                                activity.getApplicationContext());
                                        st.handleShareTrigger();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Adds one item with id 1 and order 1000 that opens the system details screen for the package.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(0, MENU_ID_DETAIL, MENU_ORDER_DETAIL,
                R.string.ap_details_menu_details);
        item.setIcon(R.drawable.ap_ic_menu_details);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only the details item is handled here; every other item goes to the base class, and that
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == MENU_ID_DETAIL) {
            showAppDetails();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Passes a mask to the factory for every dialog, but only dialog 3 gets a non-zero one. Its
     * base comes from reputationType (4 gives 72, 3 gives 65, 1 gives 2, 5 gives 68, anything else
     * 192). appType then adds 0x20 for 3 or 0x10 for 1.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        int mask = 0;
        if (id == 3) {
            // visibility flags for the sections of the reputation dialog
            if (mCurrentUIParams.reputationType == 4) {
                mask = 72;
            } else if (mCurrentUIParams.reputationType == 3) {
                mask = 65;
            } else if (mCurrentUIParams.reputationType == 1) {
                mask = 2;
            } else if (mCurrentUIParams.reputationType == 5) {
                mask = 68;
            } else {
                mask = 192;
            }

            // Example: reputationType 3 with appType 1 gives 65 | 0x10 = 81. reputationType 4 with
            // appType 3 gives 72 | 0x20 = 104. Other appType values add nothing.
            if (mCurrentUIParams.appType == 3) {
                mask |= 0x20;
            } else if (mCurrentUIParams.appType == 1) {
                mask |= 0x10;
            }
        }
        mDialogFactory.prepareDialog(id, dialog, mask);
    }
}
