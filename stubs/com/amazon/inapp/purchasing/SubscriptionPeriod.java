// Stand-in for the Amazon In-App Purchasing SDK v1 (not on Maven Central): subscription period of a receipt.
package com.amazon.inapp.purchasing;

import java.util.Date;

public final class SubscriptionPeriod {
    private final Date startDate;
    private final Date endDate;

    public SubscriptionPeriod(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() { return startDate; }

    public Date getEndDate() { return endDate; }
}
