/*
 * Writes reports into one in-memory XML document. An instrumentation element carries device
 * attributes, an empty system-info element holds platform and carrier data, and an apps element
 * holds one app-info element per report. The XmlSerializer writes into the StringWriter, and calls
 * must run as start(), then addReport() for each report, then end(), which closes apps and
 * instrumentation and returns the text. Attributes must follow their start tag before any child
 * element opens, so each start helper writes all its attributes before the next tag begins.
 */
package com.zenrivio.report.cdw;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Xml;

import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.provider.Device;
import com.zenrivio.provider.Product;
import com.zenrivio.provider.User;
import com.zenrivio.report.Report;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

final class InstrumentationReportMaker {
	// report attribute name
	private static final String ATTRIBUTE_APPID = "appid";
	private static final String ATTRIBUTE_AFFILIATE = "affid";
	private static final String ATTRIBUTE_PACKAGEID = "packageid";
	private static final String ATTRIBUTE_APPVERSION = "version";
	private static final String ATTRIBUTE_APP_INSTALLER = "product_installer";
    private static final String ATTRIBUTE_UTM_CAMPAIGN = "marketing_campaign";
    private static final String ATTRIBUTE_UTM_SOURCE = "marketing_source";
    private static final String ATTRIBUTE_UTM_MEDIUM = "marketing_medium";
    private static final String ATTRIBUTE_BRANDING = "product_offering";
	
    private static final String ATTRIBUTE_MID = "mid";
    private static final String ATTRIBUTE_PLATFORM = "os";
    private static final String ATTRIBUTE_PLATFORMVERSION = "os-version";
    private static final String ATTRIBUTE_MCCMNC = "mcc_mnc";
    private static final String ATTRIBUTE_OSTELCO = "os_telco";
    private static final String ATTRIBUTE_ISCDMA = "is_cdma";
    
    private static final String ATTRIBUTE_USERID = "uid";
    private static final String ATTRIBUTE_DEVICEID = "hardware_id";
    private static final String ATTRIBUTE_LICENSETYPE = "mobile_subscription_type";
    private static final String ATTRIBUTE_INSTRUSOURCE = "instru_source";
    private static final String ATTRIBUTE_COUNTRY_CODE = "country";
    private static final String ATTRIBUTE_REGISTRATION_DATE = "registration_date";
    private static final String ATTRIBUTE_DEVICEMODEL = "ModelIdentifier";
    private static final String VALUE_INSTRUSOURCE = "mobile";
    
    // report tag name
    private static final String TAG_APPLICATION_INFO = "app-info";
    private static final String TAG_APPS = "apps";
    private static final String TAG_INSTRUMENTATION = "instrumentation";
    private static final String TAG_SYSTEM_INFO = "system-info";
    
    // value
    private static final String VALUE_PLATFORM = "23";
    
    private final Context mContext;
    private final XmlSerializer mXml;
    private final StringWriter mWriter;
    
    public InstrumentationReportMaker(final Context context) {
        mContext = context.getApplicationContext();
        mXml = Xml.newSerializer();
        mWriter = new StringWriter();
    }
    
    private void endAppInfoTag() throws IOException {
        mXml.endTag(null, TAG_APPLICATION_INFO);
    }
	
    private void endAppsTag() throws IOException {
        mXml.endTag(null, TAG_APPS);
    }
    
    private void endInstrumentationTag() throws IOException {
        mXml.endTag(null, TAG_INSTRUMENTATION);
    }
    
    private void endSystemTag() throws IOException {
        mXml.endTag(null, TAG_SYSTEM_INFO);
    }
    
    /**
     * Writes one app-info element for report. Product, installer, user, license and registration
     * attributes go straight to the element only when the report lacks a field of that name, so
     * the closing loop over the report's own fields cannot repeat them. Branding and marketing
     * values are instead stored into the report with putField, which changes the caller's Report,
     * and reach the output through that loop.
     */
    private void startAppInfoTag(final Report report) throws IOException {
        mXml.startTag(null, TAG_APPLICATION_INFO);
        // application self information
        if (report.getField(ATTRIBUTE_APPID) == null) {
            final String alias = Product.getString(mContext, "product_alias");
            mXml.attribute(null, ATTRIBUTE_APPID, alias);
        }
        if (report.getField(ATTRIBUTE_AFFILIATE) == null) {
            final String affid = Product.getString(mContext, "product_affid");
            mXml.attribute(null, ATTRIBUTE_AFFILIATE, affid);
        }
        if (report.getField(ATTRIBUTE_PACKAGEID) == null) {
            final String sku = Product.getString(mContext, "product_sku");
            // Keeps the text after the first hyphen: ABC-123 gives 123. A sku with no hyphen gives
            // indexOf -1, so substring(0) returns the whole sku.
            final String packageid = sku.substring(sku.indexOf('-') + 1);
            mXml.attribute(null, ATTRIBUTE_PACKAGEID, packageid);
        }
        if (report.getField(ATTRIBUTE_APPVERSION) == null) {
            final String version = Product.getString(mContext, "product_verName");
            mXml.attribute(null, ATTRIBUTE_APPVERSION, version);
        }
        if (report.getField(ATTRIBUTE_APP_INSTALLER) == null) {
            final PackageManager pkgMan = mContext.getPackageManager();
            String installerPkg = pkgMan.getInstallerPackageName(mContext.getPackageName());
            // getInstallerPackageName returns null when no installer is recorded; an empty string
            // is written instead.
            if (null == installerPkg) {
                installerPkg = "";
            }
            mXml.attribute(null, ATTRIBUTE_APP_INSTALLER, installerPkg);
        }
        if (report.getField(ATTRIBUTE_BRANDING) == null) {
            String brandId = new DynamicBrandingManagerDelegate(mContext).getBrandingId();
            // An empty or null branding id leaves the field absent, so no product_offering
            // attribute is written.
            if (!TextUtils.isEmpty(brandId)) {
                report.putField(ATTRIBUTE_BRANDING, brandId);
            }
        }
        
        // marketing campaign info
        final Storage storage = new StorageManager(mContext).getStorage("branding.referrer");
        // Each marketing field missing from the report is put into it, using an empty string when
        // the referrer storage has no value, so the closing loop emits it.
        if (report.getField(ATTRIBUTE_UTM_CAMPAIGN) == null) {
            final String utm_campaign = storage.getString("campaign_name", "");
            report.putField(ATTRIBUTE_UTM_CAMPAIGN, utm_campaign);
        }
        if (report.getField(ATTRIBUTE_UTM_SOURCE) == null) {
            final String utm_source = storage.getString("utm_source", "");
            report.putField(ATTRIBUTE_UTM_SOURCE, utm_source);
        }
        if (report.getField(ATTRIBUTE_UTM_MEDIUM) == null) {
            final String utm_medium = storage.getString("utm_medium", "");
            report.putField(ATTRIBUTE_UTM_MEDIUM, utm_medium);
        }
        
        // user information
        if (report.getField(ATTRIBUTE_USERID) == null) {
            String userId = User.getString(mContext, "user_id");
            if (TextUtils.isEmpty(userId)) {
                // An empty or missing user id is written as the placeholder 000000 rather than
                // omitted.
                userId = "000000";
            }
            mXml.attribute(null, ATTRIBUTE_USERID, userId);
        }
        if (report.getField(ATTRIBUTE_LICENSETYPE) == null) {
            final int type = new LicenseManagerDelegate(mContext).getSubscriptionType();
            mXml.attribute(null, ATTRIBUTE_LICENSETYPE, Integer.toString(type));
        }
        if (report.getField(ATTRIBUTE_REGISTRATION_DATE) == null) {
            final long date = User.getLong(mContext, "user_reg_time");
            // A registration time of zero or below counts as unset and the attribute is omitted. A
            // positive epoch-millisecond value is formatted in UTC, e.g. 3600000 gives 1970/01/01
            // 01:00:00 AM.
            if (date > 0) {
                mXml.attribute(null, ATTRIBUTE_REGISTRATION_DATE, Formatter.formatDatetime(date));
            }
        }
        // Writes every field the report now holds, including those put above. Each value passes
        // through Formatter.formatDatetime, so a caller-supplied registration_date of 0 is written
        // as 1970/01/01 00:00:00 AM, while non-date keys or non-numeric values pass unchanged.
        for (Map.Entry<String, String> field : report.getAllFields()) {
            mXml.attribute(null, field.getKey(), Formatter.formatDatetime(field.getKey(), field.getValue()));
        }
    }
    
    private void startAppsTag() throws IOException {
        mXml.startTag(null, TAG_APPS);
    }
    
    private void startInstrumentationTag() throws IOException {
        mXml.startTag(null, TAG_INSTRUMENTATION);
        // device information
        String deviceid = Device.getString(mContext, "device_id");
        // mid here is the bare UUID string, without the braces the query-string maker adds.
        mXml.attribute(null, ATTRIBUTE_MID, Formatter.formatMid(deviceid));
        mXml.attribute(null, ATTRIBUTE_DEVICEID, deviceid);
        mXml.attribute(null, ATTRIBUTE_DEVICEMODEL, Build.MODEL);
        // instru source
        mXml.attribute(null, ATTRIBUTE_INSTRUSOURCE, VALUE_INSTRUSOURCE);
        // country code
        String countryName = User.getString(mContext, "user_country");
        // Written only when a user country is stored, as iso: plus the upper-cased code, e.g. us
        // becomes iso:US.
        if (!TextUtils.isEmpty(countryName)) {
            mXml.attribute(null, ATTRIBUTE_COUNTRY_CODE, "iso:" + countryName.toUpperCase(Locale.US));
        }
    }
    
    /**
     * mcc_mnc and os_telco each fall back from the SIM operator value to the network operator
     * value and are omitted when both are empty.
     */
    private void startSystemTag() throws IOException {
        mXml.startTag(null, TAG_SYSTEM_INFO);
        mXml.attribute(null, ATTRIBUTE_PLATFORM, VALUE_PLATFORM);
        mXml.attribute(null, ATTRIBUTE_PLATFORMVERSION, Build.VERSION.RELEASE);
        
        String mcc_mnc = Device.getString(mContext, "sim_op_id");
        if (TextUtils.isEmpty(mcc_mnc)) {
            mcc_mnc = Device.getString(mContext, "net_op_id");
        }
        if (!TextUtils.isEmpty(mcc_mnc)) {
            mXml.attribute(null, ATTRIBUTE_MCCMNC, mcc_mnc);
        }
        String os_telco = Device.getString(mContext, "sim_op_name");
        if (TextUtils.isEmpty(os_telco)) {
            os_telco = Device.getString(mContext, "net_op_name");
        }
        if (!TextUtils.isEmpty(os_telco)) {
            mXml.attribute(null, ATTRIBUTE_OSTELCO, os_telco);
        }
        int phoneType = Device.getInt(mContext, "phone_type");
        // is_cdma is 1 only when the stored phone type equals 2, otherwise 0.
        mXml.attribute(null, ATTRIBUTE_ISCDMA, (2 == phoneType) ? "1" : "0");
    }
    
    /**
     * Must run between start() and end(), while apps is the open element; each call adds one
     * sibling app-info element.
     */
    public void addReport(final Report report) throws IOException {
        startAppInfoTag(report);
        endAppInfoTag();
    }
    
    /**
     * Closes tags in reverse order of opening, apps before instrumentation; flush pushes buffered
     * output into mWriter before its contents are read.
     */
    public String end() throws IOException {
    	endAppsTag();
        endInstrumentationTag();
        mXml.endDocument();
        mXml.flush();
        return mWriter.toString();
    }
    
    /**
     * setOutput must precede startDocument. system-info is closed at once so that apps, left open
     * here, becomes its sibling and the parent of the app-info elements addReport writes.
     */
    public void start() throws IOException {
        mXml.setOutput(mWriter);
        mXml.startDocument("UTF-8", null);
        startInstrumentationTag();
        startSystemTag();
        endSystemTag();
        startAppsTag();
    }
}
