/*
 * Purchase request for in-app billing whose submit hands itself to the shared BillingControl. Its
 * product type is "subs" for auto-renewing products and "inapp" otherwise, matching the two types
 * queried during cleanup.
 */
package com.zenrivio.purchase.google;

import android.content.Context;

import com.zenrivio.purchase.PurchaseRequest;

public class BillingPurchaseRequest extends PurchaseRequest {

    public BillingPurchaseRequest(final String productId, final String requestId,
            final boolean isAutoRenew) {
        super(productId, requestId, isAutoRenew);
    }

    public BillingPurchaseRequest(final String productId, final boolean isAutoRenew) {
        super(productId, isAutoRenew);
    }

    public String getProductType() {
        return isAutoRenew() ? "subs": "inapp";
    }


    @Override
    public void submit(final Context context) {
        BillingControl.getInstance(context).execute(this);
    }

}
