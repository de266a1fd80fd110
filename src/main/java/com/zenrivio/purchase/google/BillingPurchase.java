/*
 * Holds the fields of one billing purchase as public mutable values, with no validation.
 * isAutoRenewType separates subscriptions from one-time items by the type string. BillingControl
 * relies on that check to decide whether a purchase is consumed after synchronization, and
 * toString gives a readable form for logs.
 */
package com.zenrivio.purchase.google;

import android.text.TextUtils;

final class BillingPurchase {
    public String orderId;
    public String packageName;
    public String productId;
    public boolean autoRenewing;
    public long purchaseTime;
    public int purchaseState;
    public String developerPayload;
    public String purchaseToken;
    public String type;

    /**
     * TextUtils.equals treats null safely: a purchase with no type is reported as not
     * auto-renewing and is treated as a one-time item.
     */
    public boolean isAutoRenewType() {
        return TextUtils.equals(type, "subs");
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(256);

        return builder.append("BillingPurchase { orderId = ").append(orderId)
               .append(", packageName = ").append(packageName)
               .append(", productId = ").append(productId)
               .append(", autoRenewing = ").append(autoRenewing)
               .append(", purchaseTime = ").append(purchaseTime)
               .append(", purchaseState = ").append(purchaseState)
               .append(", developerPayload = ").append(developerPayload)
               .append(", purchaseToken = ").append(purchaseToken)
               .append(", type = ").append(type)
               .append(" }").toString();
    }
}
