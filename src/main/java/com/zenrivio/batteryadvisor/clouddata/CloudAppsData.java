/*
 * Plain mutable holder for one app's result from the cloud lookup: package name, version code,
 * rating, extend time, mean delta, the standard deviation of that delta, and a time value.
 * CloudLookupTask receives a list of these from JsonFormat.jsonToObj and passes it to
 * DataFromCloudTable. No value is checked or normalised in this class.
 */
package com.zenrivio.batteryadvisor.clouddata;

public class CloudAppsData {
    private String packagename;
    private int version;
    private double rating;
    private double extendtime;
    private double meanDelta;
    private double deltaStdDev;
    private long time;

    public double getDeltaStdDev() {
        return deltaStdDev;
    }

    public double getExtendtime() {
        return extendtime;
    }

    public double getMeanDelta() {
        return meanDelta;
    }

    public String getPackagename() {
        return packagename;
    }

    public double getRating() {
        return rating;
    }

    public long getTime() {
        return time;
    }

    public int getVersion() {
        return version;
    }

    public void setDeltaStdDev(double deltaStdDev) {
        this.deltaStdDev = deltaStdDev;
    }

    public void setExtendtime(double extendtime) {
        this.extendtime = extendtime;
    }

    public void setMeanDelta(double meanDelta) {
        this.meanDelta = meanDelta;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
