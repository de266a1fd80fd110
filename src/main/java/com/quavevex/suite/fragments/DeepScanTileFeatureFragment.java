/*
 * Provides the security-category tile that starts a deep scan from the navigation drawer and keeps
 * its icon in step with the license state. onAttach saves the application context and registers
 * the fragment as a license listener, and onPause unregisters it, each time through a new
 * LicenseRegistrar. A license change re-resolves the icon on the UI thread, picking the pro
 * artwork when the feature is premium but not enabled. A click closes an open drawer and stores an
 * activation bundle as the tile's extras. Only when the feature is enabled does it go on to start
 * a background scan (unless one is running), send a local scan-trigger broadcast and report
 * analytics.
 */
package com.quavevex.suite.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;

import com.zenrivio.analytics.AnalyticsHelper;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.debug.Tracer;
import com.zenrivio.app.drawer.NavigationDrawerHost;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseRegistrar;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;
import com.quavevex.suite.scan.BackgroundScanner;

public class DeepScanTileFeatureFragment extends TileFeatureFragment implements LicenseListener {
    /**
     * Set in onAttach and read by onPause, the icon refresh and the scan-trigger broadcast, so all
     * of them depend on onAttach having run first.
     */
    private Context appContext;
    private static String TAG = DeepScanTileFeatureFragment.class.getSimpleName();

    //register LicenseRegistrar and set the defaults
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context.getApplicationContext();
        LicenseRegistrar registrar = new LicenseRegistrar(appContext);
        registrar.registerListener(this);
    }

    @Override
    public boolean requiresPremium() {
        return false;
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
    }

    @Override
    public String getDisabledIntent(Context context) {
        return context.getString(R.string.feature_vsm_mainpage);
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.deep_scan_string);
    }

    @Override
    public int getIconRes(Context context) {
	return (isPremiumFeature() && !isFeatureEnable()) ? R.drawable.ic_deep_scan_pro : R.drawable.ic_deepscan;
    }

    @Override
    public FeatureCategory getCategory() {
        return FeatureCategory.FEATURE_CATEGORY_SECURITY;
    }

    @Override
    public String getFeatureKey(Context context) {
        return "mcafee.intent.action.main.av";
    }

    /*
     * Unregisters the license listener when the tile is hidden.
     * */
    @Override
    public void onPause() {
        super.onPause();
        LicenseRegistrar registrar = new LicenseRegistrar(appContext);
        registrar.unregisterListener(this);
    }

    @Override
    public int getBackgroundRes(Context context) {
        // Returns 0, meaning no background, whenever the feature is enabled or not premium; the
        // pro badge appears only in the locked premium case.
        if(!isFeatureEnable() && isPremiumFeature()){
            return R.drawable.ic_pro;
        } else {
            return 0;
        }
    }

    @Override
    public void onLicenseChanged() {
        super.onLicenseChanged();
        // The view is changed only inside this runnable, which is handed to the UI thread because
        // Android views must be changed there.
        Runnable uiUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    View view = getView();
                    // getView() returns null before the view is created or after it is destroyed,
                    // so the refresh is skipped in those states.
                    if(view != null) {
                        ImageView imageView = (ImageView) view.findViewById(R.id.img_logo);
                        if (imageView != null) {
                            int imageRes = getIconRes(appContext);
                            imageView.setBackgroundResource(imageRes);
                        }
                    }
                } catch (Exception e){
                    Tracer.d("DeepScanTileFeatureFragment"," Exception : "+ e.getMessage());
                }
            }
        };
        UiThreadUtils.runOnUiThread(uiUpdateRunnable);
    }

    @Override
    public void onClick(View v) {
        if (getActivity() instanceof NavigationDrawerHost) {
            NavigationDrawerHost navHandler = (NavigationDrawerHost) getActivity();
            if (navHandler != null && navHandler.isDrawerOpen()) {
                navHandler.closeDrawer();
            }
        }
        // The bundle is stored in mAttrExtras on every click, even when the feature is disabled;
        // its action_after_purchase entry names start_deep_scan as the follow-up step.
        Bundle bundle = buildActivationBundle("DEEP_SCAN", "mcafee.intent.action.main");
        bundle.putString("action_after_purchase", "start_deep_scan");
        mAttrExtras = bundle;
        if(isFeatureEnable()) {
            startScanTrigger();
            new AnalyticsHelper().trackMenuClick(getActivity(), "Deep Scan");
            trackPaymentFlow("Hamburger Menu");
        }
    }

    /**
     * Starts the scanner first and then notifies in-process receivers through
     * LocalBroadcastManager that a scan was triggered.
     */
    private void startScanTrigger() {
        startBackgroundScan();
        LocalBroadcastManager.getInstance(appContext)
                .sendBroadcast(new Intent("com.quavevex.suite.fragments.SCAN_TRIGGER"));
    }

    private void startBackgroundScan() {
        // Checks the shared StateManager flag, so a second tap does not start another scan while
        // one is already in progress.
        if (!StateManager.getInstance(getActivity().getApplicationContext()).isScanInProgress()) {
            new BackgroundScanner(getActivity().getApplicationContext()).startScan();
        }
    }

    /**
     * Builds the scan-initiated event only if the report manager says it is available; screen
     * records where the tap came from, here the hamburger menu.
     */
    private void trackPaymentFlow(String screen) {
        ReportManager reporter = new ReportManagerDelegate(getContext());
        if (reporter.isAvailable()) {
            Report report = ReportBuilder.build("event");
            report.putField("event", "security_scan_now");
            report.putField("feature", "Security");
            report.putField("category", "Security Scan");
            report.putField("action", "Scan Initiated");
            report.putField("label", "Scan Now");
            report.putField("screen", screen);
            report.putField("trigger", "In-App Deep Scan");
            report.putField("interactive", String.valueOf(true));
            report.putField("userInitiated", String.valueOf(true));
            report.putField("desired", "true");
            reporter.report(report);
        }
    }
}
