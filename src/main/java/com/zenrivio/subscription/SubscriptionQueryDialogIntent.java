/*
 * Holds the action and extra-key strings for the intent that shows a subscription query result
 * handler dialog.
 */
package com.zenrivio.subscription;

public class SubscriptionQueryDialogIntent {
    public static final String ACTION_SHOW_SUBSCRIPTION_QUERY_RESULT_HANDLER_DIALOG = "mcafee.intent.action.partner.subscription.query.result.handler.dialog";

    public static final String EXTRA_SUBSCRIPTION_QUERY_RESULT_HANDLER_ID = "mcafee.intent.extras.subscription.query.result.handler.id";
}
