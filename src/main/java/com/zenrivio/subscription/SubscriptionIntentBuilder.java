/*
 * Builds the reply intent for a subscription query. It copies the requester id from the incoming
 * intent, attaches the subscription parcelable and aims the intent at a receiver taken from the
 * initialized SubscriptionManagerImpl. buildIntent chooses the feedback form or the response form;
 * both throw a RuntimeException when no receiver is registered.
 */
package com.zenrivio.subscription;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.intel.android.log.Logger;

public class SubscriptionIntentBuilder
{
	private static final String TAG = SubscriptionManagerImpl.getTag(SubscriptionIntentBuilder.class);

	private Intent buildFeedback(Context context, Intent intent, Parcelable subscription) {
		
		// Get the requester's id.
		SubscriptionQueryIntent query = new SubscriptionQueryIntent(intent);
		// The requester id read from the incoming intent is copied unchanged into the new intent.
		SubscriptionQueryTriggerType requesterId = query.getRequestorIdExtra();
		Intent feedbackIntent = new SubscriptionQueryIntent("mcafee.intent.action.partner.subscription.validation.response.feedback")
			.putRequestorIdExtra(requesterId)
			.putExtra("mcafee.intent.extras.subscription.subscription", subscription);
		
		SubscriptionManagerImpl impl = SubscriptionManagerImpl.getInitializedInstance(context);
		SubscriptionQueryFeedbackBroadcastReceiver receiver = impl.getSubscriptionQueryFeedbackBroadcastReceiver();
		if (receiver != null)
		{
			// Sets the registered receiver instance's class as the explicit target; a null
			// receiver throws rather than returning an untargeted intent.
			feedbackIntent.setClass(context, receiver.getClass());
		}
		else
		{
			throw new RuntimeException("Invalid subscription feedback receiver initialized");
		}
		
		// The log message is only concatenated when isLoggable passes for this tag.
		if (Logger.isLoggable(TAG, 3)) {
			Logger.log(TAG, "Building feedback intent for: " + receiver.getClass().getName());
		}
		
		return feedbackIntent;
	}


	private Intent buildResponse(Context context, Intent intent, Parcelable subscription) {

		// Get the requester's id.
		SubscriptionQueryIntent query = new SubscriptionQueryIntent(intent);
		SubscriptionQueryTriggerType requesterId = query.getRequestorIdExtra();
		
		// Build the appropriate intent.
		Intent respIntent = new SubscriptionQueryIntent("mcafee.intent.action.partner.subscription.validation.response")
			.putRequestorIdExtra(requesterId)
			.putExtra("mcafee.intent.extras.subscription.subscription", subscription);
		
		SubscriptionManagerImpl impl = SubscriptionManagerImpl.getInitializedInstance(context);
		// Unlike buildFeedback, this path targets a registered class rather than the class of a
		// receiver instance.
		Class<?> cls = impl.getSubscriptionBroadcastReceiverClass();
		if (cls != null)
		{
			respIntent.setClass(context, cls);
		}
		else
		{
			throw new RuntimeException("Invalid subscription broadcast receiver initialized");
		}

		if (Logger.isLoggable(TAG, 3)) {
			Logger.log(TAG, "Building response intent for: " + cls.getName());
		}
		
		return respIntent;
	}
	
	
	public Intent buildIntent(Context context, Intent intent, Parcelable subscription, boolean futureOnly) {
		// With futureOnly true the result carries the feedback action and feedback receiver; with
		// false, the response action and broadcast receiver class.
		if (futureOnly) {
			return buildFeedback(context, intent, subscription);
		} else {
			return buildResponse(context, intent, subscription);
		}
	}
}
