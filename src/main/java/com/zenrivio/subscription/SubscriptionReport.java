/*
 * Builds analytics reports about subscriptions and sends them through a ReportManagerDelegate.
 * There are two kinds: "event" reports when a subscription changes and "screen" reports for user
 * actions. Subclasses supply the change label in parseSubscriptionFlow and must fill
 * mSubscriptionReportTemplate. Both public methods validate the template first and catch any
 * failure, logging it, so a failed report never reaches the caller. When the delegate is
 * unavailable, only a warning is logged.
 */
package com.zenrivio.subscription;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.wsstorage.ConfigManager;

public abstract class SubscriptionReport<T extends SubscriptionBase<?, ?>> {
    String TAG = SubscriptionManagerImpl.getTag(SubscriptionReport.class);
    protected Context mContext;
    private ReportManagerDelegate mReportManagerDelegate;
    /**
     * Created empty by the constructor; until its values are set, validate throws and every report
     * is dropped.
     */
    protected SubscriptionReportTemplate mSubscriptionReportTemplate;

    public SubscriptionReport(Context context) {
        mContext = context;
        mReportManagerDelegate = new ReportManagerDelegate(context);
        mSubscriptionReportTemplate = new SubscriptionReportTemplate();
    }

    /**
     * newSubscription must be non-null or this throws IllegalArgumentException. oldSubscription is
     * not checked and is passed as-is to parseSubscriptionFlow.
     */
    private Report createSubscriptionChangeReport(T oldSubscription,
            T newSubscription) {
        if (newSubscription == null) {
            throw new IllegalArgumentException("Invalid new subscription object");
        }

        Report report = ReportBuilder.build("event");
        report.putField("event", this.mSubscriptionReportTemplate
                .getSubscriptionChangedEventValue());
        report.putField("feature", mSubscriptionReportTemplate
                .getSubscriptionChangedFeatureValue());
        report.putField("category",
                mSubscriptionReportTemplate
                        .getSubscriptionChangedEventCategoryValue());
        report.putField("action",
                mSubscriptionReportTemplate
                        .getSubscriptionChangedEventActionValue());
        // Custom fields carry the affiliate id for the AFFID_SKU_PAIR configuration and the app's
        // package name.
        report.putField("&cd8", ConfigManager.getInstance(mContext)
                .getAffId(ConfigManager.Configuration.AFFID_SKU_PAIR));
        report.putField("&cd9", mContext.getPackageName());
        report.putField("label",
                parseSubscriptionFlow(oldSubscription, newSubscription));
        // Records the state name of the new subscription; a null state throws
        // NullPointerException, which reportSubscriptionChange catches and logs.
        report.putField("&cd37", newSubscription
                .getSubscriptionState().name());
        return report;
    }

    /**
     * Both names must be non-null and non-empty; otherwise IllegalArgumentException is thrown, and
     * reportUserInteraction catches it.
     */
    private Report createUserInteractionReport(String activityName, String uiActionName) {
        if (activityName == null || activityName.isEmpty()) {
            throw new IllegalArgumentException("Invalid Screen name");
        }
        if (uiActionName == null || uiActionName.isEmpty()) {
            throw new IllegalArgumentException("Invalid Screen sction");
        }
        Report report = ReportBuilder.build("screen");
        report.putField("screen", activityName);
        report.putField("trigger", uiActionName);
        report.putField("userInitiated",
                this.mSubscriptionReportTemplate
                .getSubscriptionScreenApplicationInitiatedValue());
        return report;

    }

    /**
     * Gives the "label" field of a change report from the old and new subscription objects.
     */
    protected abstract String parseSubscriptionFlow(T oldSubscription, T newSubscription);

    /**
     * Sends a change report only when the delegate is available. Template validation, building and
     * sending share one try block, so any exception only logs an error.
     */
    public void reportSubscriptionChange(T oldSubscription, T newSubscription) {
        if (mReportManagerDelegate.isAvailable()) {
            try {
                // Checked before building, so a template that is not fully set drops the report
                // instead of sending one with empty fields.
                mSubscriptionReportTemplate.validate();
                mReportManagerDelegate.report(createSubscriptionChangeReport(
                        oldSubscription, newSubscription));
            } catch (Throwable ex) {
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.error(TAG, "Exception reporting subscription change:" +
                            ex.toString());
                }
            }
        } else {
            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "Report manager is not available");
            }
        }
    }

    /**
     * Sends a screen report when the delegate is available. It runs the same full template
     * validation as change reports, so the subscription-changed values must also be set before
     * screen reports go out.
     */
    public void reportUserInteraction(String activityName, String uiActionName) {
        if (mReportManagerDelegate.isAvailable()) {
            try {
                mSubscriptionReportTemplate.validate();
                mReportManagerDelegate.report(createUserInteractionReport(activityName, uiActionName));
            } catch (Throwable ex) {
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.error(TAG, "Exception reporting user interaction:" +
                            ex.toString());
                }
            }
        } else {
            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "Report manager is not available");
            }
        }
    }

}
