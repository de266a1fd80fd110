/*
 * Maps an SBM subscription to a product state from its state and flow. A valid subscription
 * activates the product. An invalid one deactivates it unless its flow is INVALID2 or INVALID3.
 * Every other case needs no action, so only ACTIVATED, INACTIVE or NOACTION are ever produced.
 */
package com.zenrivio.subscription.product.sbm;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.subscription.product.ProductManager.ProductState;
import com.zenrivio.subscription.product.ProductStateAdapter;
import com.zenrivio.subscription.sbm.SbmSubscription;

public final class SbmProductStateAdapter implements
    ProductStateAdapter<SbmSubscription> {

  public SbmProductStateAdapter(final Context context, AttributeSet attrs) {
  }

  @Override
  public ProductState adapt(final SbmSubscription sbmSubscription) {
    // A null subscription is rejected up front, before its state is read.
    if (sbmSubscription == null) {
      throw new IllegalArgumentException("Subscription cannot be null");
    }

    ProductState mapping = null;
    switch (sbmSubscription.getSubscriptionState()) {
    case VALID:
      mapping = ProductState.ACTIVATED;
      break;

    case INVALID:
      // For example, EXPIRED (flow INVALID1) maps to INACTIVE, while NOLICENSE (INVALID2) and
      // NOSIMCARD (INVALID3) map to NOACTION.
      if (sbmSubscription.getSubscriptionFlow().equals(SbmSubscription.Flow.INVALID2) || sbmSubscription.getSubscriptionFlow().equals(SbmSubscription.Flow.INVALID3)) {
        mapping = ProductState.NOACTION;
      } else {
        mapping = ProductState.INACTIVE;
      }
      break;

    default:
      mapping = ProductState.NOACTION;
    }

    return mapping;
  }
}
