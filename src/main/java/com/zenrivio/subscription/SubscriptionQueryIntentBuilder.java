/*
 * Builds the intents of the subscription validation flow. Requests for the trigger receiver are
 * addressed to the class of whatever receiver the initialized manager holds, with an optional
 * forced flag or license key. Scheduler requests carry only the action and requestor type. Service
 * requests are rebuilt from a trigger intent and addressed to SubscriptionQueryIntentService. The
 * requestor type always travels in a Bundle via putRequestorIdExtra.
 */
package com.zenrivio.subscription;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.intel.android.debug.Tracer;

public class SubscriptionQueryIntentBuilder
{
    private static final String TAG = SubscriptionManagerImpl.getTag(SubscriptionQueryIntentBuilder.class);

    /**
     * Used only by buildSubscriptionValidationRequestForService, which sets the target class
     * afterwards.
     */
    private Intent buildRequest(final SubscriptionQueryTriggerType requestorType)
    {
        return new SubscriptionQueryIntent(SubscriptionQueryIntent.ACTION_VALIDATE_SUBSCRIPTION)
                .putRequestorIdExtra(requestorType);
    }

    private Intent buildRequest(final SubscriptionQueryTriggerType requestorType, final String productCode)
    {
        return new SubscriptionQueryIntent(SubscriptionQueryIntent.ACTION_VALIDATE_SUBSCRIPTION)
                .putRequestorIdExtra(requestorType).putExtra(SubscriptionQueryIntent.EXTRA_LICENSE_KEY, productCode);
    }

    /**
     * This is the plain request plus the forced flag, so it has the same receiver target and
     * throws the same exception when no receiver exists.
     */
    public Intent buildSubscriptionValidationForcedRequest(final Context context,
            final SubscriptionQueryTriggerType requestorType)
    {
        Intent triggerIntent = buildSubscriptionValidationRequest(context, requestorType);
        triggerIntent.putExtra(SubscriptionQueryIntent.EXTRA_FORCED_REQUEST, true);

        return triggerIntent;
    }

    /**
     * Using br.getClass() makes the intent explicit to whichever receiver subclass the manager
     * holds. A RuntimeException is thrown when the manager has none.
     */
    public Intent buildSubscriptionValidationRequest(final Context context,
            final SubscriptionQueryTriggerType requestorType)
    {
        Intent triggerRequest = new SubscriptionQueryIntent(
                SubscriptionQueryIntent.ACTION_REQUEST_SUBSCRIPTION_VALIDATION).putRequestorIdExtra(requestorType);

        SubscriptionManagerImpl subscriptionManager = SubscriptionManagerImpl.getInitializedInstance(context);
        SubscriptionQueryTriggerEventBroadcastReceiver br = subscriptionManager.getSubscriptionTriggerBroadcastReceiver();

        if (br == null)
        {
            throw new RuntimeException("Invalid subscritpion trigger receiver initialized");
        }

        triggerRequest.setClass(context, br.getClass());

        if (Tracer.isLoggable(TAG, Log.DEBUG))
        {
            Tracer.d(TAG, "Building intent for: " + br.getClass().getName());
        }

        return triggerRequest;
    }

    /**
     * Same as the two-argument form, with the license key added. The key is added even when
     * productCode is null or empty, unlike the service path below.
     */
    public Intent buildSubscriptionValidationRequest(final Context context,
            final SubscriptionQueryTriggerType requestorType, final String productCode)
    {
        Intent triggerRequest = new SubscriptionQueryIntent(
                SubscriptionQueryIntent.ACTION_REQUEST_SUBSCRIPTION_VALIDATION).putRequestorIdExtra(requestorType)
                        .putExtra(SubscriptionQueryIntent.EXTRA_LICENSE_KEY, productCode);

        SubscriptionManagerImpl subscriptionManager = SubscriptionManagerImpl.getInitializedInstance(context);
        SubscriptionQueryTriggerEventBroadcastReceiver br = subscriptionManager.getSubscriptionTriggerBroadcastReceiver();

        if (br == null)
        {
            throw new RuntimeException("Invalid subscritpion trigger receiver initialized");
        }

        triggerRequest.setClass(context, br.getClass());

        if (Tracer.isLoggable(TAG, Log.DEBUG))
        {
            Tracer.d(TAG, "Building intent for: " + br.getClass().getName());

        }

        return triggerRequest;
    }

    /**
     * Unlike the trigger and service requests, no target class is set here.
     */
    public Intent buildSubscriptionValidationRequestForScheduler(final SubscriptionQueryTriggerType requestorType)
    {
        return new SubscriptionQueryIntent(SubscriptionQueryIntent.ACTION_SCHEDULE_REQUEST_SUBSCRIPTION_VALIDATION)
                .putRequestorIdExtra(requestorType);
    }

    /**
     * The requestor comes back as UNKOWN when the extra is missing, and as null when the Bundle
     * holds no parcelable; null ends in IllegalArgumentException. A null or empty license key
     * drops the key. For example, a trigger carrying "" yields an ACTION_VALIDATE_SUBSCRIPTION
     * intent with only the requestor extra.
     */
    public Intent buildSubscriptionValidationRequestForService(final Context context, final Intent triggerIntent)
    {
        Intent intent = null;

        // The Intent copy constructor copies the trigger's extras, so the wrapper can read the
        // requestor Bundle.
        SubscriptionQueryIntent queryIntent = new SubscriptionQueryIntent(triggerIntent);
        SubscriptionQueryTriggerType requestorType = queryIntent.getRequestorIdExtra();

        if (requestorType != null)
        {
            final String productCode = triggerIntent.getStringExtra(SubscriptionQueryIntent.EXTRA_LICENSE_KEY);

            if (productCode == null || productCode.isEmpty())
            {
                intent = buildRequest(requestorType);
            }
            else
            {
                intent = buildRequest(requestorType, productCode);
            }
        }

        if (intent == null)
        {
            throw new IllegalArgumentException("invalid intent arguments");
        }

        intent.setClass(context, SubscriptionQueryIntentService.class);

        return intent;
    }
}
