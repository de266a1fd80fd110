/*
 * Holds the battery and CPU figures for one app or drain type, and sorts by value from largest to
 * smallest. The package-private counters are filled in by code in the same package, and the public
 * figures are set through the setters.
 */
package com.zenrivio.batteryadvisor.rank;

public class BatterySipper implements Comparable<BatterySipper> {
    private int pid;
    private String packageName;
    private double value;
    private int isApp;
    private BatteryInfo.DrainType drainType;
    /**
     * The constructor that takes drain values copies element 0 of this array into value.
     */
    private double[] values;
    private double cpuPercent;
    private double cpuUsage;
    private double batteryPercent;
    private double rating;
    private int extendTime;

    /**
     * Package-private, so classes in the rank package set these fields directly.
     */
    long cpuTime;
    long cpuFgTime;
    long wakeLockTime;
    long tcpBytesReceived;
    long tcpBytesSent;
    long wifiRunningTime;
    long gpsTime;
    long usageTime;
    double noCoveragePercent;

    public BatterySipper() {
        
    }
    
    public BatterySipper(BatteryInfo.DrainType drainType, int type, double[] values) {
        this.values = values;
        this.drainType = drainType;
        // A null array leaves value at 0. An empty array throws ArrayIndexOutOfBoundsException.
        if(values != null) {
            value = values[0];
        }
    }

    public BatterySipper(String packageName) {
        this.drainType = BatteryInfo.DrainType.APP;
        this.packageName = packageName;
    }

    @Override
    public int compareTo(BatterySipper another) {
        // Reversed order: with this value 5 and another 3, 3 - 5 < 0 gives -1, so this sorts first
        // and larger values come earlier. If either value is NaN, both tests fail and the result
        // is 0.
        return another.getValue() - getValue() > 0 ? 1 : another.getValue() - getValue() < 0 ? -1 : 0;
    }

    public double getBatteryPercent() {
        return batteryPercent;
    }

    public double getCpuPercent() {
        return cpuPercent;
    }

    public double getCpuUsage() {
        return cpuUsage;
    }

    public int getExtendTime() {
        return extendTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPid() {
        return pid;
    }

    public double getRating() {
        return rating;
    }

    public double getValue() {
        return value;
    }

    public double[] getValues() {
        return values;
    }

    /**
     * Returns the int given to setApp, or 0 if setApp was never called.
     */
    public int isApp() {
        return isApp;
    }

    public void setApp(int isApp) {
        this.isApp = isApp;
    }

    public void setBatteryPercent(double batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    public void setCpuPercent(double cpuPercent) {
        this.cpuPercent = cpuPercent;
    }

    public void setCpuUsage(double cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public void setExtendTime(int extendTime) {
        this.extendTime = extendTime;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
