/*
 * Accumulates report fields as URL query parameters and returns them as one encoded query string.
 * Callers run start() first, which appends machine_id as the braced UUID from Formatter.formatMid,
 * the raw hardware_id and a fips_code. They then call addReport() for each report and finally
 * end(). Parameters appear in the order appended, and nothing resets the builder between uses.
 */
package com.zenrivio.report.cdw;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.zenrivio.instrumentation.InstrumentationInfo;
import com.zenrivio.provider.Device;

import java.util.Locale;

final class HistoryReportMaker {
    private static final String ATTRIBUTE_MID = "machine_id";
    private static final String ATTRIBUTE_DEVICEID = "hardware_id";
    private static final String ATTRIBUTE_FIPS = "fips_code";
    
    private final Context mContext;
    private final Uri.Builder mBuilder;
    
    public HistoryReportMaker(final Context context) {
        mContext = context.getApplicationContext();
        mBuilder = new Uri.Builder();
    }
    
    public void addReport(final InstrumentationInfo report) {
        for (final Pair<String, String> field : report.getAllFields()) {
            mBuilder.appendQueryParameter(field.first, field.second);
        }
    }
    
    public String end() {
        return mBuilder.build().getEncodedQuery();
    }
    
    public void start() {
        final String deviceId = Device.getString(mContext, "device_id");
        mBuilder.appendQueryParameter(ATTRIBUTE_MID, "{" + Formatter.formatMid(deviceId) + '}');
        mBuilder.appendQueryParameter(ATTRIBUTE_DEVICEID, deviceId);
        
        // The country falls back from the SIM operator value to the network operator value to the
        // default locale's country; if all are empty, formatFipsCode yields an empty fips_code.
        String country = Device.getString(mContext, "sim_op_conuntry");
        if (TextUtils.isEmpty(country)) {
            country = Device.getString(mContext, "net_op_conuntry");
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        mBuilder.appendQueryParameter(ATTRIBUTE_FIPS, Formatter.formatFipsCode(country));
    }
}
