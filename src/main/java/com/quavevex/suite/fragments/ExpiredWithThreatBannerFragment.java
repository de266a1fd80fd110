/*
 * Extends the renewal banner to choose among an about-to-expire reminder, an upsell bar, an
 * expired notice, and an expired-with-threats warning. shouldShowBanner decides visibility from
 * the base decision, the subscription type, the upsell-bar state in UpsellNotificationManager, the
 * infected-threat count and a flex suppression flag. updateBanner picks the status, title,
 * summary, buy/close buttons and analytics extras, and sets bannerEnabled, which takeAction
 * checks. The fragment registers as an upsell observer in onCreate and removes itself in
 * onDestroy. Upsell activation, deactivation and closing the upsell all call onLicenseChanged to
 * re-evaluate. Subscription type 2 is treated as expired and type 1 as trial.
 */
package com.quavevex.suite.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.intel.android.log.Logger;
import com.zenrivio.activation.fragments.RenewalExpiredBannerFragment;
import com.zenrivio.provider.Product;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationManager;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationObserver;
import com.ixsarix.utils.AccountSubscription;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringUtils2;

/**
 * The banner is displayed when the license of a user becomes expired.
 * The banner would appear for the below mentioned conditions
 * 1. About to expire
 *    Or Not Renewed
 * 2. Upsell(UpTrade)
 * 3. Expired with pending threats.
 *
 */

public class ExpiredWithThreatBannerFragment
        extends RenewalExpiredBannerFragment
                        implements UpsellNotificationObserver {
    private static final String TAG =
            ExpiredWithThreatBannerFragment.class.getSimpleName();
    /**
     * The buy and close views are looked up in onCreateView and stay null before then, so the code
     * touching them checks for null.
     */
    private Button buyButton;
    private ImageView closeButton;
    /**
     * Rewritten by every updateBanner; when false, takeAction reports success without running the
     * base action.
     */
    private boolean bannerEnabled = true;

    /**
     * Buy and close are shown alternately: a visible buy button hides close, and a hidden buy
     * button shows close.
     */
    private void setBuyButtonVisible(boolean isVisible) {
        if (buyButton != null) {
            buyButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        if (closeButton != null) {
            closeButton.setVisibility(
                    isVisible ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate.");
        UpsellNotificationManager.getInstance(getActivity())
                .addNotificationObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        buyButton =(Button)v.findViewById(R.id.btnBuy);
        closeButton = (ImageView)v.findViewById(R.id.next);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UpsellNotificationManager.getInstance(getActivity())
                .removeNotificationObserver(this);
    }

    /**
     * Returns 0 when detached or when VirusScanMgr has no "sdk:ThreatMgr" manager; otherwise it
     * returns that manager's infected-object count.
     */
    private int getInfectedThreatCount() {
        FragmentActivity activity = getActivity();
        int infectedCount = 0;
        if (activity != null) {
            Object obj = VirusScanMgr.getInstance(activity)
                    .getVsmMgr("sdk:ThreatMgr");
            ThreatMgr vsmMgr = null;
            if (obj != null) {
                vsmMgr = (ThreatMgr)obj;
            }
            if (vsmMgr != null) {
                infectedCount = vsmMgr.getInfectedObjCount();
            }
        }
        return infectedCount;
    }

    /**
     * Starts from the expiry warning with the product name filled in, then replaces it with the
     * array entry indexed by the stored "msgCounter". An index out of range, e.g. 5 with 3
     * messages, is reset to 0 and saved. A missing resource keeps the default message.
     */
    private String getUpsellMessage() {
        String message = StringUtils2.formatPlaceholders(
            getActivity().getString(R.string.ws_acenter_warning_expiry_sub),
            new String[] { Product.getString(getActivity(),
                    "product_name") });
        try {
            int msgId = UpsellNotificationManager.getInstance(getActivity())
                        .getIntegerPolicy(
                                "msgCounter", 0);
            String [] arrMsg = null;
            if (ConfigManager.getInstance(getActivity()).getBooleanConfig(
                    ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT)) {
                arrMsg = getActivity().getResources().getStringArray(
                        R.array.upsell_bar_messages_full_free_unlimited);
            } else {
                arrMsg = getActivity().getResources().
                                getStringArray(R.array.upsell_bar_messages);
            }
            if (arrMsg != null && arrMsg.length > 0) {
                if (msgId >= arrMsg.length || msgId < 0) {
                    msgId = 0;
                    UpsellNotificationManager.getInstance(getActivity())
                        .setIntegerPolicy("msgCounter", 0);
                }
                message = arrMsg[msgId];
            }
        } catch (Resources.NotFoundException ex) {
            // Ignore this exception.
        }
        return message;
    }

    /**
     * The indicator is hidden only for Upsell and shown for every other status.
     */
    @Override
    protected void onStatusChanged(RiskLevel status) {
        super.onStatusChanged(status);
        mIndicator.setVisibility(status
                        == RiskLevel.Upsell ? View.GONE : mIndicator.VISIBLE);
    }

    @Override
    public void setCloseable(boolean closeable) {
        // closeable true makes close INVISIBLE and false makes it VISIBLE; disabled
        // purchase/promotion controls then override either case with GONE.
        if (closeButton != null) {
            if (closeable) {
                closeButton.setVisibility(View.INVISIBLE);
            } else {
                closeButton.setVisibility(View.VISIBLE);
            }
            if (!ConfigManager.getInstance(getActivity())
                 .getBooleanConfig(ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS)) {
                closeButton.setVisibility(View.GONE);
            }
        }
        super.setCloseable(closeable);
    }

    @Override
    protected boolean shouldShowBanner() {
        // For registered users, the base result is replaced by whether the upsell bar is showing
        // when the base says no and uptrade-in-active is enabled, or when the type is 2. A
        // detached fragment gets false. For example, an expired user with the bar hidden gets
        // false here, though the checks below may restore it.
        boolean shouldShowBanner = super.shouldShowBanner();
        if (User.getBoolean(getActivity(), "user_registered")) {
            if (!shouldShowBanner
                    && ConfigManager.getInstance(getActivity())
                            .getBooleanConfig(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION)) {
                if (getActivity() != null){
                    shouldShowBanner = UpsellNotificationManager
                            .getInstance(getActivity()).isUpsellBarShowing();
                } else {
                    shouldShowBanner = false;
                }
            } else if (2 == mLicense.getSubscriptionType()) {
                if (getActivity() != null){
                    shouldShowBanner = UpsellNotificationManager
                            .getInstance(getActivity()).isUpsellBarShowing();
                } else {
                    shouldShowBanner = false;
                }
            }
        }

        // Is there any pending threat?
        if (!shouldShowBanner) {
            // Pending threats force the banner on when nothing above showed it.
            if (getInfectedThreatCount() > 0) {
                shouldShowBanner = true;
            }
        }

        // Type 2 with MSS enum 0 forces the banner on whatever the earlier checks decided.
        if (2 == mLicense.getSubscriptionType() &&
                ConfigManager.getInstance(getActivity()).getMSSEnum() == 0) {
            // We have expired subscription....
            shouldShowBanner = true;
        }

        int accountSubscription = Product.getInt(getActivity(),
            "product_account_subscription");

        boolean suppressUpsellForFlex = ConfigManager.getInstance(getActivity()).getBooleanConfig(
            ConfigManager.Configuration.SUPRESS_UPSELL_FOR_FLEX);

        // Checked last, so a flex account subscription with upsell suppression hides the banner
        // even when threats or expiry turned it on.
        if (shouldShowBanner && suppressUpsellForFlex
                && AccountSubscription.EFlex.matches(accountSubscription)) {
            if (Logger.isLoggable(TAG, 3)) {
                Logger.debug(TAG,
                        "Setting banner display to false because account subscription is flex");
            }

            shouldShowBanner = false;
        }

        return shouldShowBanner;
    }

    @Override
    public boolean takeAction() {
        boolean bRet;
        // While disabled, the banner reports the action as handled without acting. Otherwise the
        // base action runs, and a showing upsell bar is then cleared and the banner re-evaluated.
        if (!bannerEnabled) {
            bRet = true;
        } else {
            bRet = super.takeAction();
            if (UpsellNotificationManager.getInstance(
                    getActivity()).isUpsellBarShowing()) {
                UpsellNotificationManager.getInstance(getActivity())
                        .setUpsellBarShowing(false);
                onLicenseChanged();
            }
        }
        return bRet;
    }

    /**
     * Both upsell callbacks simply re-evaluate through onLicenseChanged.
     */
    @Override
    public void onUpsellNotificationActive() {
        onLicenseChanged();
    }

    @Override
    public void onUpsellNotificationInactive() {
        onLicenseChanged();
    }

    @Override
    protected void onClose() {
        // Only the upsell status is closed here.
        if (getStatus() == RiskLevel.Upsell) {
            UpsellNotificationManager.getInstance(getActivity())
                    .setUpsellBarShowing(false);
            if (ConfigManager.getInstance(getActivity())
                    .getBooleanConfig(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION)
                 && CommonPhoneUtils.isUpsellAvailable(getActivity())) {
                onLicenseChanged();
            } else {
                super.onClose();
            }
        }
    }

    @Override
    public void updateBanner() {
        if (getActivity() != null) {
            int action = mLicense.getSubscriptionType();
            // Milliseconds left until expiry; zero or negative means already expired.
            long time = mLicense.getSubscriptionExpiryTime()
                          - System.currentTimeMillis();
            long days = 0L;
            if (0 < time) {
                // Round up to whole days.
                days = (time + 86400000L - 1) / 86400000L;
            } else {
                days = 1;
            }
            boolean isTrial = false;
            RiskLevel status;
            String title = null;
            String summary = null;
            // Takes the upsell/expired path for type 2, or when uptrade-in-active is on and the
            // upsell bar is showing; otherwise it takes the reminder path.
            if (2 == action
                || (ConfigManager.getInstance(getActivity())
                    .getBooleanConfig(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION)
                    && UpsellNotificationManager
                            .getInstance(getActivity()).isUpsellBarShowing())) {
                bannerEnabled = true;
                Bundle attr = new Bundle();
                attr.putString("ga_data_trail", "UpsellBanner");
                mAttrExtras = attr;
                // In this path the trial flag comes from the previous subscription type, which is
                // later used to word the threat title.
                isTrial = (1 == mLicense.getPreviousSubscriptionType());
                status = RiskLevel.Upsell;
                summary = getUpsellMessage();
                ConfigManager configMgr = ConfigManager
                        .getInstance(getActivity());
                // Only a type 2 license with MSS enum 0 gets the expired texts and Risk status.
                // The buy button shows and the banner stays enabled only without MSSB and with
                // purchase controls on. Plain upsell keeps a null title and leaves the buttons as
                // they were.
                if (configMgr.getMSSEnum() == 0L && 2 == action
                    ) {
                    boolean isMssb = configMgr.isMSSBOn();
                    attr.putString("ga_data_trail", "ExpiredBanner");
                    title = getString(isMssb
                            ? R.string.ws_renewal_trial_title_expired_mssb
                            : R.string.ws_renewal_trial_title_expired);
                    summary = getString(isMssb
                            ? R.string.ws_renewal_trial_summary_expired_mssb
                            : R.string.ws_renewal_trial_summary_expired);
                    boolean enablePurchase = configMgr.getBooleanConfig(
                            ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS);
                    setBuyButtonVisible(!isMssb && enablePurchase);
                    bannerEnabled = !isMssb && enablePurchase;
                    status = RiskLevel.Risk;
                }
            } else {
                // Reminder path: the title is singular when days is 1 and otherwise formatted with
                // the day count, worded for trial when the current type is 1. Buy visibility and
                // bannerEnabled follow the purchase-controls flag.
                bannerEnabled = true;
                Bundle attr = new Bundle();
                attr.putString("ga_data_trail", "AboutToExpiryBanner");
                mAttrExtras = attr;
                isTrial = (1 == action);
                status = RiskLevel.Reminding;
                title = (1 == days) ? getString(isTrial
                        ? R.string.ws_renewal_trial_title_one
                        : R.string.ws_renewal_subscription_title_one)
                                : getString(isTrial
                                        ?
                                        R.string.ws_renewal_trial_title_other
                                        :
                                     R.string.ws_renewal_subscription_title_other
                                      , days);
                summary = getString(
                        isTrial
                         ? R.string.ws_renewal_trial_summary
                         : R.string.ws_renewal_subscription_summary);
                ConfigManager configMgr = ConfigManager
                        .getInstance(getActivity());
                boolean enablePurchase = configMgr.getBooleanConfig(
                                ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS);
                setBuyButtonVisible(enablePurchase);
                bannerEnabled = enablePurchase;
            }
            int numInfected = getInfectedThreatCount();
            // Threats on a type 2 license override the previous choice: the banner is enabled, the
            // summary cleared and the status set to Risk. For example, 3 threats give the
            // detected-threats text with "3", then ". " and the buy or renew text.
            if (2 == action && numInfected > 0) {
                bannerEnabled = true;
                Context context = getActivity();
                Bundle attr = new Bundle();
                attr.putString("ga_data_trail", "Expired with Threat");
                mAttrExtras = attr;
                title = (numInfected == 1) ? (context.getString(R.string
                        .vsm_str_detected_one_threat) + ". " + context
                                .getString(isTrial
                                        ? R.string.ws_buy_to_remove_threat
                                        : R.string.ws_renew_to_remove_threat))
                          :
                context.getString(R.string.vsm_str_detected_threats,
                        Integer.toString(numInfected)) + ". " + context
                                  .getString(isTrial
                                             ? R.string.ws_buy_to_remove_threat
                                             :
                                             R.string.ws_renew_to_remove_threat);
                summary = null;
                status = RiskLevel.Risk;
            }
            setStatus(status);
            setTitle(title);
            // Only the upsell summary is parsed as HTML; other summaries are set as plain text.
            if (status == RiskLevel.Upsell) {
                CharSequence swipe = Html.fromHtml(summary);
                setSummary(swipe);
            } else {
                setSummary(summary);
            }
            // The close control is offered only for Upsell with UPTRADE_SUPPORTED, routed through
            // the overridden setCloseable above.
            setCloseable(RiskLevel.Upsell == status
                    && ConfigManager.getInstance(getActivity())
                            .getBooleanConfig(ConfigManager.Configuration.UPTRADE_SUPPORTED));
            // Records the chosen status's ordinal as "banner_type" in the analytics extras built
            // by whichever branch ran.
            if (mAttrExtras != null) {
                mAttrExtras.putInt("banner_type", status.ordinal());
            }
        }
    }
}
