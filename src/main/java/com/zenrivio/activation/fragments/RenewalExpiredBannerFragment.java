/*
 * Banner that warns about an expiring or expired subscription and points to renewal.
 * onLicenseChanged shows it only when ODT is allowed by config, the user has not closed it in this
 * fragment, and shouldShowBanner agrees. shouldShowBanner compares the days remaining with two
 * configured thresholds and a persisted closed flag. updateBanner fills status, title, summary and
 * closeability, and sends an expiry screen report. Closing sets both a session flag, kept in saved
 * instance state, and the persisted flag; shouldShowBanner clears the persisted flag once the
 * subscription is outside the reminder window. The fragment observes the license between onStart
 * and onStop.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.provider.User;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.ixsarix.utils.CommonPhoneUtils;

public class RenewalExpiredBannerFragment extends BannerFragment implements
        LicenseObserver {

    private static final String SAVED_CLOSED_BY_USER = "mfe:savedClosedByUser";
    protected LicenseManager mLicense;
    /**
     * mClosedByUser lives for this fragment and its saved state. mHasBeenClosedByUser mirrors the
     * persisted config flag, so a dismissal also outlives the fragment.
     */
    private boolean mClosedByUser = false;
    private boolean mHasBeenClosedByUser;
    private ConfigManager mConfigManger;
    /**
     * Both thresholds are read from config in onCreate and compared with days remaining, rounded
     * up.
     */
    private int mDaysToShowBeforeExpired; // days before expired to show
    private int mDaysToReappreBeforeExpired; // days before expired to reappear

    private final Runnable mUpdateContentRunnable = new Runnable() {
        @Override
        public void run() {
            updateBanner();
        }
    };

    /**
     * The in-memory flag is updated first. If persisting throws UseConfigSpecificMethod, the
     * exception is ignored and only the in-memory value changes.
     */
    private void setBannerClosedFlag(boolean closeStatus) {
        mHasBeenClosedByUser = closeStatus;
        try {
            mConfigManger.setConfig(
                    Configuration.ODT_RENEWAL_BANNER_CLOSED,
                    String.valueOf(mHasBeenClosedByUser));
        } catch (UseConfigSpecificMethod e) {
        }
    }
    
    private void reportExpiryScreen(RiskLevel state) {
    	// Only Risk, sent as "Red", and Reminding, sent as "Orange", produce a report; other
    	// levels send nothing.
    	if(state == RiskLevel.Risk || state == RiskLevel.Reminding) {
            ReportManager reportManager = new ReportManagerDelegate( getContext());
            if (reportManager.isAvailable()) {
    	        Report report = ReportBuilder.build("screen");
    	        report.putField("feature", "General");
            	report.putField("screen", "Payment - Expiry Alert - Banner");
                report.putField("userInitiated", "");
                if(state == RiskLevel.Risk) {
                	report.putField("trigger", "Red");
                }else if(state == RiskLevel.Reminding){
                	report.putField("trigger", "Orange");
                }

                reportManager.report(report);
            }
    	}
    }
    
    

    @Override
    public void onActivityCreated(Bundle inState) {
        super.onActivityCreated(inState);

        // Restores the session close flag so a recreated fragment stays dismissed.
        if (null != inState) {
            mClosedByUser = inState.getBoolean(SAVED_CLOSED_BY_USER);
        }
    }

    @Override
    protected void onClose() {
        super.onClose();
        // The session flag keeps onLicenseChanged hiding the banner. The persisted flag only
        // blocks it until the reappear threshold in shouldShowBanner.
        mClosedByUser = true;
        setBannerClosedFlag(true);
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        // getActivity() must be non-null here; the application context is used for the long-lived
        // license and config objects.
        Context context = getActivity().getApplicationContext();
        mLicense = new LicenseManagerDelegate(context);

        mConfigManger = ConfigManager.getInstance(context);
        mDaysToShowBeforeExpired = mConfigManger
                .getIntegerConfig(Configuration.ODT_RENEWAL_BANNER_CHECK_DAY);
        mDaysToReappreBeforeExpired = mConfigManger
                .getIntegerConfig(Configuration.ODT_RENEWAL_BANNER_REAPPER_DAY);
        mHasBeenClosedByUser = mConfigManger
                .getBooleanConfig(Configuration.ODT_RENEWAL_BANNER_CLOSED);
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        mAttrLayout = R.layout.renewal_banner;
        mAttrIntent = CommonPhoneUtils.getRenewalIntent(context.getApplicationContext())
                .getAction();

        Bundle bundle = new Bundle();
        bundle.putString("ga_data_trail", "Renewal Expired banner");
        mAttrExtras = bundle;
    }

    @Override
    public void onLicenseChanged() {
        Activity activity = getActivity();
        if (null != activity) {
            // Hidden unless all three hold. When visibility changes, setHidden is called. When it
            // stays visible, the content is refreshed on the UI thread so the day count and status
            // stay current.
            boolean hidden = !(ConfigManager.getInstance(activity.getApplicationContext()).getBooleanConfig(Configuration.ODT_ALLOWED)
                    && !mClosedByUser && shouldShowBanner()); 
            if (hidden != isHidden()) {
                setHidden(hidden);
            } else {
                if (!hidden) {
                    activity.runOnUiThread(mUpdateContentRunnable);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(SAVED_CLOSED_BY_USER, mClosedByUser);
    }

    @Override
    public void onStart() {
        super.onStart();

        mLicense.registerLicenseObserver(this);
        // Evaluated right after registering, so the banner is correct without waiting for the
        // first license callback.
        onLicenseChanged();
    }

    @Override
    public void onStop() {
        mLicense.unregisterLicenseObserver(this);
        super.onStop();
    }

    @Override
    protected void onVisibilityChanged(int visibility) {
        super.onVisibilityChanged(visibility);

        // On becoming visible, shouldShowBanner is checked again; if it no longer applies, the
        // view is set GONE instead of being filled.
        if (View.VISIBLE == visibility) {
            if (shouldShowBanner()) {
                updateBanner();
            } else {
                setVisibility(View.GONE);
            }
        }
    }

    /**
     * May also write the persisted closed flag as a side effect. Only registered users can see the
     * banner.
     */
    protected boolean shouldShowBanner() {
        boolean shouldShow = false;

        Context context = getActivity();

        if (User.getBoolean(context, "user_registered")) {
            int subType = mLicense.getSubscriptionType();
            long expTime = mLicense.getSubscriptionExpiryTime();
            expTime -= System.currentTimeMillis();
            long days = 0;
            // Ceiling of whole days. For example, 36 hours left is 129,600,000 ms; adding
            // 86,399,999 and dividing by 86,400,000 gives 2. Past expiry leaves days at 0.
            if (0 < expTime) {
                // remaining days, rounded up
                days = (expTime + 86400000L - 1)
                        / 86400000L;
            }

            if (3 == subType
                    || 1 == subType) {
                // True when days is within the larger of the two thresholds. Example: show at 7,
                // reappear at 2. At 5 days it shows unless closed; at 2 days it shows even if
                // closed; at 10 days it stays hidden and a stored close is cleared.
                if (days <= (mDaysToReappreBeforeExpired)
                        || days <= (mDaysToShowBeforeExpired)) {
                    // Within the reminder period: show unless the user closed
                    // the banner, and show it again once the reappear period starts
                    if (mHasBeenClosedByUser
                            && (days <= (mDaysToReappreBeforeExpired))) {
                        shouldShow = true;
                    } else if ( !mHasBeenClosedByUser ) {
                        shouldShow = true;
                    }
                } else {
                    if (mHasBeenClosedByUser) {
                        // reset mHasBeenClosedByUser only once
                        setBannerClosedFlag(false);
                    }
                }
            } else if (2 == subType) {
                // expired
                shouldShow = true;
            } else if (mHasBeenClosedByUser) {
                // Any other type also clears a stored close, so a later countdown starts fresh.
                setBannerClosedFlag(false);
            }
        }

        return shouldShow;
    }

    /**
     * Runs only while attached and when purchase and promotion controls are enabled, or when no
     * ConfigManager is returned.
     */
    public void updateBanner() {
        if (null != getActivity()) {
            ConfigManager cfgMgr = ConfigManager.getInstance(getActivity());
            if ((null == cfgMgr)
                    || cfgMgr
                            .getBooleanConfig(Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS)) {
                int subType = mLicense.getSubscriptionType();
                long expTime = mLicense.getSubscriptionExpiryTime();
                expTime -= System.currentTimeMillis();
                // Defaults to 1, so past expiry with a non-expired type uses the one-day title.
                // Example: 36 hours left gives 2, and the "other" title is formatted with 2.
                long daysRemaining = 1;
                if (0 < expTime) {
                    daysRemaining = (expTime + 86400000L - 1)
                            / 86400000L;
                }
                String title = null;
                String summary = null;
                boolean closeable = true;
                RiskLevel level = RiskLevel.Reminding;
                // Expired: Risk level, not closeable, and trial texts if the previous subscription
                // type was 1.
                if (2 == subType) {
                    boolean trial = (1 == mLicense
                            .getPreviousSubscriptionType());
                    level = RiskLevel.Risk;

                    int titleId = trial ? R.string.ws_renewal_trial_title_expired
                            : R.string.ws_renewal_subscription_title_expired;
                    title = getString(titleId);
                    int contentId = trial ? R.string.ws_renewal_trial_summary_expired
                            : R.string.ws_renewal_subscription_summary_expired;
                    summary = getString(contentId);
                    closeable = false;
                } else {
                    // Type 1 selects the trial texts, matching the previous-type check above.
                    boolean trial = (1 == subType);
                    if (1 == daysRemaining) {
                        int titleId = trial ? R.string.ws_renewal_trial_title_one
                                : R.string.ws_renewal_subscription_title_one;
                        title = getString(titleId);
                    } else {
                        int titleId = trial ? R.string.ws_renewal_trial_title_other
                                : R.string.ws_renewal_subscription_title_other;
                        title = getString(titleId, daysRemaining);
                    }
                    int contentId = trial ? R.string.ws_renewal_trial_summary
                            : R.string.ws_renewal_subscription_summary;
                    summary = getString(contentId);
                }
                // Reported on every refresh, not once per display.
                this.reportExpiryScreen(level);
                setStatus(level);
                setTitle(title);
                setSummary(summary);
                setCloseable(closeable);
            }
        }
    }
}
