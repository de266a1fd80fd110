/*
 * Mutable record of one package's mobile usage over a period. Usage fields are byte counts; the
 * percent fields hold fractions such as 0.25, filled in by DataUsageReporter. clone is shallow,
 * which copies every field here because all are primitives or Strings.
 */
package com.zenrivio.data.sdk;

import java.io.Serializable;

public class AppUsageInfo implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public String pkgName;

    public long upLinkUsage;
    public long downLinkUsage;
    public long bgUsage;
    public long fgUsage;
    public long totalUsage;

    public float upLinkPercent;
    public float downLinkPercent;
    public float bgPercent;
    public float fgPercent;
    public float totalPercent;

    @Override
    public AppUsageInfo clone() {
        AppUsageInfo obj = null;
        try {
            // Cannot throw because the class implements Cloneable, so obj is null only in that
            // unreachable case.
            obj = (AppUsageInfo) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return obj;
    }

    @Override
    public String toString() {
        return "AppUsageInfo [pkgName=" + pkgName + ", upLinkUsage="
                + upLinkUsage + ", downLinkUsage=" + downLinkUsage
                + ", bgUsage=" + bgUsage + ", fgUsage=" + fgUsage
                + ", totalUsage=" + totalUsage + ", upLinkPercent="
                + upLinkPercent + ", downLinkPercent=" + downLinkPercent
                + ", bgPercent=" + bgPercent + ", fgPercent=" + fgPercent
                + ", totalPercent=" + totalPercent + "]";
    }

}
