/*
 * Builds a BillingPurchaseRequest with the given product id and auto-renew flag.
 */
package com.zenrivio.purchase;

import com.zenrivio.purchase.google.BillingPurchaseRequest;

class PurchaseRequestFactory {
	public static PurchaseRequest createRequest(String productId, boolean isAutoRenew){
		return new BillingPurchaseRequest(productId, isAutoRenew);
	}
}
