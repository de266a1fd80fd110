/*
 * Banner shown after a successful renewal, whose visibility follows the shared
 * RenewalSucceedState; the fragment observes that state between onStart and onStop. When the
 * banner becomes visible, it records a System.nanoTime timestamp and posts an auto-close that
 * clears the shared state after the configured number of seconds. The timestamp is saved with
 * instance state, so a recreated fragment posts only the time that remains. When enabled, a rate
 * icon opens the app's store page and closes the banner.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.provider.Product;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.Observable;
import java.util.Observer;

public class RenewalSucceedBannerFragment extends BannerFragment implements
        Observer {

    /**
     * Shared state; clearing it hides the banner through update() rather than from this fragment
     * alone.
     */
    private final RenewalSucceedState mStateInstance = RenewalSucceedState.getInstance();
    /**
     * Bound to the main looper, so the auto-close runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int delay = 10 * 1000;
    private static final String SAVED_TIMESTAMP = "mfe:renewal:timestamp";
    /**
     * Zero means no auto-close is pending; any other value is the System.nanoTime of the show.
     */
    private long mShowingTimestamp;
    private long mBannerKeepShowingTime;

    private final Runnable mAutocloseRunnable = new Runnable() {
        @Override
        public void run() {
            mStateInstance.setVisibility(false);
        }
    };

    private final Runnable mUpdateContentRunnable = new Runnable() {
        @Override
        public void run() {
            processBannerShow();
        }
    };

    public static boolean isAmazonDevice() {
        return CommonPhoneUtils.isAmazonDevice();

    }

    /**
     * The alternate store scheme is used when either CommonPhoneUtils device or build check
     * passes; otherwise the standard market details URI. The package name is appended by the
     * caller.
     */
    public String getAppStoreMarketUrl() {
        return isAmazonDevice() || CommonPhoneUtils.isAmazonStoreBuild(getActivity())
                ? "amzn://apps/android?p=" : "market://details?id=";
    }

    @Override
    public void onActivityCreated(Bundle inState) {
        super.onActivityCreated(inState);

        if (null != inState) {
            mShowingTimestamp = inState.getLong(SAVED_TIMESTAMP);
            // mBannerKeepShowingTime is already set because onCreate runs first. Example: 30000 ms
            // configured and 12 s elapsed gives 12,000,000,000 ns / 1,000,000 = 12000, leaving
            // 18000 ms; an overdue banner is posted with 0.
            if (0 != mShowingTimestamp) {
                // nanoseconds to milliseconds
                long showingTime = mBannerKeepShowingTime - (System.nanoTime() - mShowingTimestamp)
                        / 1000000L;
                if (showingTime < 0)
                    showingTime = 0;

                mHandler.postDelayed(mAutocloseRunnable, showingTime);
            }
        }
    }

    @Override
    protected void onClose() {
        // Closing only clears the shared visibility; hiding follows from the observer callback.
        mStateInstance.setVisibility(false);
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        Context context = getActivity();

        ConfigManager cfgMgr = ConfigManager.getInstance(context);
        // Config seconds converted to milliseconds.
        mBannerKeepShowingTime = cfgMgr
                .getIntegerConfig(Configuration.ODT_RENEWAL_AUTO_CLOSE_TIME)
                * 1000;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedState) {
        View banner = super.onCreateView(inflater, parent, savedState);
        
        setTitle(getString(R.string.ws_renewal_succeed_title));
        setSummary(getString(R.string.ws_renewal_succeed_summary,
                Product.getString(getActivity(), "product_name")));

        // With rating enabled, the icon opens the store page and then closes the banner even if no
        // activity is attached. Otherwise both the rate icon and the summary are hidden.
        if (CommonPhoneUtils.isRateUsEnabled(getActivity())) {
            View icon = banner.findViewById(R.id.rate);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Activity activity = getActivity();
                    if (null != activity) {
                        final Intent intent = new Intent(
                                Intent.ACTION_VIEW)
                                .setData(Uri.parse(getAppStoreMarketUrl()
                                        + activity.getPackageName()))
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }

                    onClose();
                }
            });
        } else {
            View icon = banner.findViewById(R.id.rate);
            icon.setVisibility(View.GONE);
            View txt = banner.findViewById(R.id.summary);
            txt.setVisibility(View.GONE);
        }

        return banner;
    }

    @Override
    public void onDestroyView() {
        final Activity activity = getActivity();
        final BannerFragment banner = this;

        // The shared state is cleared only when the activity is finishing while the banner is
        // shown, so a recreated fragment still shows it. The pending auto-close of this instance
        // is cancelled in every case.
        if (activity.isFinishing() && (View.VISIBLE == banner.getView().getVisibility())) {
            // Reset visibility when the activity is finishing.
            mStateInstance.setVisibility(false);
        }
        processBannerHide();
        super.onDestroyView();
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        mAttrLayout = R.layout.renewal_succeed_banner;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving 0 tells onActivityCreated that no timer was running.
        outState.putLong(SAVED_TIMESTAMP, mShowingTimestamp);
    }

    @Override
    public void onStart() {
        super.onStart();

        mStateInstance.addObserver(this);
        // Synchronises with the current state right after subscribing.
        update(null, null);
    }

    @Override
    public void onStop() {
        super.onStop();

        mStateInstance.deleteObserver(this);
    }

    @Override
    protected void onVisibilityChanged(int visibility) {
        super.onVisibilityChanged(visibility);
        // Each transition to visible sends an order-complete report; the timer is started only if
        // none is pending. Hiding cancels it.
        if (View.VISIBLE == visibility) {
            processBannerShow();
            this.reportOrderCompleteScreen();
        } else {
            processBannerHide();
        }
    }

    @Override
    public void update(Observable obvservable, Object data) {
        Activity activity = getActivity();
        if (null != activity) {
            boolean visible = mStateInstance.getVisibility();
            // visible == isHidden() means the banner disagrees with the shared state, so setHidden
            // corrects it. Otherwise an already visible banner re-runs processBannerShow on the UI
            // thread, which does nothing while a timer is pending.
            if (visible == isHidden()) {
                setHidden(!visible);
            } else {
                if (visible) {
                    activity.runOnUiThread(mUpdateContentRunnable);
                }
            }
        }
    }

    private void processBannerHide() {
        // Cancels the pending auto-close and resets the timestamp, so the next show starts a full
        // period.
        mHandler.removeCallbacks(mAutocloseRunnable);
        mShowingTimestamp = 0;
    }

    private void processBannerShow() {
        // Only the first show starts the timer, so repeated calls do not extend or duplicate it.
        if (0 == mShowingTimestamp) {
            // not initialized.
            mShowingTimestamp = System.nanoTime();
            mHandler.postDelayed(mAutocloseRunnable, mBannerKeepShowingTime);
        }
    }
    
    private void reportOrderCompleteScreen() {
        ReportManager reportManager = new ReportManagerDelegate( getContext());
        if (reportManager.isAvailable()) {
	        Report report = ReportBuilder.build("screen");
	        report.putField("feature", "General");
	        report.putField("screen", "Payment - Order Complete - Banner");
	        report.putField("userInitiated", "");
	        report.putField("desired", "true");
            reportManager.report(report);
        }
    }
}
