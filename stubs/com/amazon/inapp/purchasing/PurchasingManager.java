// Stand-in for the Amazon In-App Purchasing SDK v1 (not on Maven Central): entry point; every request is answered FAILED (no store, unpaid).
package com.amazon.inapp.purchasing;

import java.util.UUID;

public final class PurchasingManager {
    private static BasePurchasingObserver sObserver;

    private PurchasingManager() {
    }

    public static void registerObserver(BasePurchasingObserver observer) {
        sObserver = observer;
        if (observer != null) {
            observer.onSdkAvailable(false);
        }
    }

    public static String initiateGetUserIdRequest() {
        String id = UUID.randomUUID().toString();
        if (sObserver != null) {
            sObserver.onGetUserIdResponse(new GetUserIdResponse(id, GetUserIdResponse.GetUserIdRequestStatus.FAILED, null));
        }
        return id;
    }

    public static String initiatePurchaseRequest(String sku) {
        String id = UUID.randomUUID().toString();
        if (sObserver != null) {
            sObserver.onPurchaseResponse(new PurchaseResponse(id, null, null, PurchaseResponse.PurchaseRequestStatus.FAILED));
        }
        return id;
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        String id = UUID.randomUUID().toString();
        if (sObserver != null) {
            sObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, null,
                    PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED, offset));
        }
        return id;
    }
}
