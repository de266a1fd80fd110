// Stand-in for the Amazon In-App Purchasing SDK v1 (not on Maven Central): item data response.
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class ItemDataResponse {
    public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

    private final String requestId;
    private final ItemDataRequestStatus status;

    public ItemDataResponse(String requestId, ItemDataRequestStatus status) {
        this.requestId = requestId;
        this.status = status;
    }

    public String getRequestId() { return requestId; }

    public ItemDataRequestStatus getItemDataRequestStatus() { return status; }

    public Set<String> getUnavailableSkus() { return Collections.emptySet(); }

    public Map<String, Item> getItemData() { return Collections.emptyMap(); }
}
