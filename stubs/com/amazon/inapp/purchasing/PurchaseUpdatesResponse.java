// Stand-in for the Amazon In-App Purchasing SDK v1 (not on Maven Central): purchase updates response.
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Set;

public final class PurchaseUpdatesResponse {
    public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

    private final String requestId;
    private final String userId;
    private final PurchaseUpdatesRequestStatus status;
    private final Offset offset;

    public PurchaseUpdatesResponse(String requestId, String userId, PurchaseUpdatesRequestStatus status, Offset offset) {
        this.requestId = requestId;
        this.userId = userId;
        this.status = status;
        this.offset = offset;
    }

    public String getRequestId() { return requestId; }

    public String getUserId() { return userId; }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return status; }

    public Set<Receipt> getReceipts() { return Collections.emptySet(); }

    public Set<String> getRevokedSkus() { return Collections.emptySet(); }

    public Offset getOffset() { return offset; }

    public boolean isMore() { return false; }
}
