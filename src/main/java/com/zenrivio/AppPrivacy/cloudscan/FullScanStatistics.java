/*
 * Holds the outcome of a full scan: total, failed, safe and risky counts fixed at construction,
 * plus a list of scanned app reputations that can still grow.
 */
package com.zenrivio.AppPrivacy.cloudscan;

import com.zenrivio.cloudscan.mc20.PrivacyReputation;

import java.util.List;

public class FullScanStatistics {
    private int mTotal = 0;
    private int mSafe = 0;
    private int mRisky = 0;
    private int mFailed = 0;
    private List<PrivacyReputation> mRepuList = null;

    public FullScanStatistics(int total, int failed, int safe, int risky, List<PrivacyReputation> list) {
        this.mTotal = total;
        this.mFailed = failed;
        this.mSafe = safe;
        this.mRisky = risky;
        this.mRepuList = list;
    }

    /**
     * Appends to the list reference given to the constructor, so the caller's list changes too;
     * the counts stay as constructed, and a null list makes this throw NullPointerException.
     */
    public void addScannedApp(PrivacyReputation app) {
        this.mRepuList.add(app);
    }

    public int getFailedCount() {
        return this.mFailed;
    }

    public int getRiskyCount() {
        return this.mRisky;
    }

    public int getSafeCount() {
        return this.mSafe;
    }

    public List<PrivacyReputation> getScannedList() {
        return this.mRepuList;
    }

    public int getTotalCount() {
        return this.mTotal;
    }
}
