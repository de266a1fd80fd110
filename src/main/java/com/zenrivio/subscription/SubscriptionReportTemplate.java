/*
 * Holds the string values that SubscriptionReport puts into its reports; they are set through the
 * setters and read when each report is built. validate throws IllegalArgumentException naming the
 * first value that is null or empty.
 */
package com.zenrivio.subscription;

public class SubscriptionReportTemplate {
    /**
     * Used as the "action" field of subscription-change reports.
     */
    private String mSubscriptionChangedEventActionValue;

    /**
     * Used as the "category" field of subscription-change reports.
     */
    private String mSubscriptionChangedEventCategoryValue;

    /**
     * Used as the "event" field of subscription-change reports.
     */
    private String mSubscriptionChangedEventValue;

    /**
     * Used as the "feature" field of subscription-change reports.
     */
    private String mSubscriptionChangedFeatureValue;

    /**
     * Used as the "userInitiated" field of screen reports.
     */
    private String mSubscriptionScreenApplicationInitiatedValue;

    public String getSubscriptionChangedEventActionValue() {
        return mSubscriptionChangedEventActionValue;
    }

    public String getSubscriptionChangedEventCategoryValue() {
        return mSubscriptionChangedEventCategoryValue;
    }

    public String getSubscriptionChangedEventValue() {
        return mSubscriptionChangedEventValue;
    }

    public String getSubscriptionChangedFeatureValue() {
        return mSubscriptionChangedFeatureValue;
    }

    public String getSubscriptionScreenApplicationInitiatedValue() {
        return mSubscriptionScreenApplicationInitiatedValue;
    }

    public void setSubscriptionChangedEventActionValue(
            String subscriptionChangedEventActionValue) {
        this.mSubscriptionChangedEventActionValue = subscriptionChangedEventActionValue;
    }

    public void setSubscriptionChangedEventCategoryValue(
            String subscriptionChangedEventCategoryValue) {
        this.mSubscriptionChangedEventCategoryValue = subscriptionChangedEventCategoryValue;
    }

    public void setSubscriptionChangedEventValue(String subscriptionChangedEventValue) {
        this.mSubscriptionChangedEventValue = subscriptionChangedEventValue;
    }

    public void setSubscriptionChangedFeatureValue(String subscriptionChangedFeatureValue) {
        this.mSubscriptionChangedFeatureValue = subscriptionChangedFeatureValue;
    }

    public void setSubscriptionScreenApplicationInitiatedValue(
            String subscriptionScreenApplicationInitiated) {
        this.mSubscriptionScreenApplicationInitiatedValue = subscriptionScreenApplicationInitiated;
    }

    /**
     * Checks the action, feature, category and screen-initiated values in that order, and the
     * first null or empty one throws. For example, a template with only the screen value set fails
     * at the action check.
     */
    public void validate() {
        if (this.mSubscriptionChangedEventActionValue == null ||
                this.mSubscriptionChangedEventActionValue.isEmpty()) {
            throw new IllegalArgumentException("invalid mSubscriptionChangedEventActionValue");
        }
        if (this.mSubscriptionChangedFeatureValue == null ||
            this.mSubscriptionChangedFeatureValue.isEmpty()) {
            throw new IllegalArgumentException("invalid mSubscriptionChangedFeatureValue");
        }
        if (this.mSubscriptionChangedEventCategoryValue == null ||
            this.mSubscriptionChangedEventCategoryValue.isEmpty()) {
            throw new IllegalArgumentException("invalid mSubscriptionChangedEventCategoryValue");
        }
        if (this.mSubscriptionChangedEventActionValue == null ||
                this.mSubscriptionChangedEventActionValue.isEmpty()) {
            throw new IllegalArgumentException("invalid mSubscriptionChangedEventActionValue");
        }
        if (this.mSubscriptionScreenApplicationInitiatedValue == null ||
                this.mSubscriptionScreenApplicationInitiatedValue.isEmpty()) {
            throw new IllegalArgumentException(
                    "invalid mSubscriptionScreenApplicationInitiatedValue");
        }
    }
}
