/*
 * Mutable holder for one battery sample, filled through setters and read back through getters;
 * DBhelper stores level, scale, plugged, status and record time and rebuilds those five in
 * getLastRecord, while mode, average current and the validity flag stay in memory only.
 */
package com.zenrivio.remaintimelib.db;

public class BatteryRecord {
    private String mMode = null;
    /**
     * The int fields start at -1 and record time at 0, so an unset value is told apart from a real
     * reading, as in a record from getLastRecord whose validity stays -1.
     */
    private int mLevel = -1;
    private int mScale = -1;
    private int mPlugged = -1;
    private int mStatus = -1;
    private long mRecordTime = 0;
    private long mAvgCurrent = 0;
    private int mIsValid = -1;

    public long getAvgCurrent() {
        return this.mAvgCurrent;
    }

    public int getIsValid() {
        return this.mIsValid;
    }

    public int getLevel() {
        return this.mLevel;
    }

    public String getMode() {
        return this.mMode;
    }

    public int getPlugged() {
        return this.mPlugged;
    }

    public long getRecordTime() {
        return this.mRecordTime;
    }

    public int getScale() {
        return this.mScale;
    }

    public int getStatus() {
        return this.mStatus;
    }

    public void setAvgCurrent(long avgCurrent) {
        this.mAvgCurrent = avgCurrent;
    }

    public void setIsValid(int isValid) {
        this.mIsValid = isValid;
    }

    public void setLevel(int level) {
        this.mLevel = level;
    }

    public void setMode(String mode) {
        this.mMode = mode;
    }

    public void setPlugged(int plugged) {
        this.mPlugged = plugged;
    }

    public void setRecordTime(long recordTime) {
        this.mRecordTime = recordTime;
    }

    public void setScale(int scale) {
        this.mScale = scale;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }
}
