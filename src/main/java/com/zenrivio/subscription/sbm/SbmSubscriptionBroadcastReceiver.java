/*
 * Binds the generic subscription broadcast receiver to the SBM subscription, message manager and
 * product manager types. The constructor accepts a context and attributes and uses neither.
 */
package com.zenrivio.subscription.sbm;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.subscription.SubscriptionBroadcastReceiver;
import com.zenrivio.subscription.messages.sbm.SbmMessageManagerImpl;
import com.zenrivio.subscription.product.sbm.SbmProductManagerImpl;

public final class SbmSubscriptionBroadcastReceiver extends
    SubscriptionBroadcastReceiver<SbmSubscription, SbmMessageManagerImpl, SbmProductManagerImpl> {
  public SbmSubscriptionBroadcastReceiver(final Context context, AttributeSet attrs) {
  }
}
