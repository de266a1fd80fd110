package com.zenrivio.subscription;

import android.content.Intent;
import android.os.Bundle;

/**
 * Intent used by the subscription query flow, with helpers for the requestor extra.
 */
public class SubscriptionQueryIntent extends Intent
{

    /**
     * Key of the bundle extra holding the validation requestor type.
     */
    public static final String EXTRA_VALIDATION_TRIGGER_TYPE = "mcafee.intent.extras.subscription.requestor";

    /**
     * License key passed along with a validation request.
     */
    public static final String EXTRA_LICENSE_KEY = "mcafee.intent.extras.subscription.license.key";

    public static final String EXTRA_PROXY_CLASS = "mcafee.intent.extras.subscription.proxyclass";

    /**
     * Marks a validation request as forced.
     */
    public static final String EXTRA_FORCED_REQUEST = "mcafee.intent.extras.subscription.force.check";

    /**
     * The feedback receiver requires this extra, together with the requestor extra.
     */
    public static final String EXTRA_SUBSCRIPTION = "mcafee.intent.extras.subscription.subscription";

    /**
     * Used to trigger a subscription validation request
     */
    public static final String ACTION_VALIDATE_SUBSCRIPTION = "mcafee.intent.action.partner.subscription.validation";

    /**
     * Used to request a subscription validation through the trigger receiver.
     */
    public static final String ACTION_REQUEST_SUBSCRIPTION_VALIDATION = "mcafee.intent.action.partner.subscription.request.validation";

    public static final String ACTION_SUBSCRIPTION_RESPONSE = "mcafee.intent.action.partner.subscription.validation.response";

    /**
     * Used for validation requests raised by the scheduler.
     */
    public static final String ACTION_SCHEDULE_REQUEST_SUBSCRIPTION_VALIDATION = "mcafee.intent.action.partner.subscription.validation.alarm.schedule";

    /**
     * Used for broadcasting feedback of a subscription validation.
     */
    public static final String ACTION_SUBSCRIPTION_FEEDBACK = "mcafee.intent.action.partner.subscription.validation.response.feedback";



    public SubscriptionQueryIntent(final String action)
    {
        super(action);

    }

    public SubscriptionQueryIntent()
    {
        super();

    }

    /**
     * Copies the action and extras of o, so the requestor helpers can read any incoming intent.
     */
    public SubscriptionQueryIntent(Intent o)
    {
        super(o);

    }

    /**
     * Gets the current subscription requestor, or UNKOWN when none is set.
     */
    public SubscriptionQueryTriggerType getRequestorIdExtra()
    {
        // The requestor is stored nested: a Bundle under EXTRA_VALIDATION_TRIGGER_TYPE holds the
        // parcelable under the same key. This returns UNKOWN when the extra or the bundle is
        // missing, and null when the bundle lacks the value.
        SubscriptionQueryTriggerType requestorId = SubscriptionQueryTriggerType.UNKOWN;

        if (hasExtra(EXTRA_VALIDATION_TRIGGER_TYPE))
        {
            Bundle msgData = getBundleExtra(EXTRA_VALIDATION_TRIGGER_TYPE);
            if (msgData != null)
            {
                requestorId = msgData.getParcelable(EXTRA_VALIDATION_TRIGGER_TYPE);
            }
        }

        return requestorId;
    }

    /**
     * Writes the nested form that getRequestorIdExtra reads, replacing any earlier requestor. It
     * returns this for chaining.
     */
    public Intent putRequestorIdExtra(final SubscriptionQueryTriggerType requestorId)
    {
        Bundle msgData = new Bundle();
        msgData.putParcelable(EXTRA_VALIDATION_TRIGGER_TYPE, requestorId);
        putExtra(EXTRA_VALIDATION_TRIGGER_TYPE, msgData);

        return this;
    }

}
