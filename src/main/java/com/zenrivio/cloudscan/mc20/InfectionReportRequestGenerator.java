/*
 * Turns stored infection reports into HTTP POST requests with XML bodies, at most 16 reports per
 * request. createRequest repeatedly takes the first chunk off the caller's list with
 * splitReportList. createCloudRequest builds each chunk's XML through createRequestXml and
 * attaches it to a POST made by GenerateHeader with the server info and API headers.
 * fillReportContent writes five client properties, then one app element for each record ID of each
 * report. The caller's list is emptied as a side effect.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.intel.android.log.Logger;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlSerializer;

final class InfectionReportRequestGenerator extends RequestGenerator {
    private static final String TAG = "InfectionReportRequestGenerator";

    private static final String TAG_REQUEST = "request";
    private static final String REQUEST_ATR_LOCALE = "locale";

    private static final String TAG_APP = "app";

    private static final String TAG_TYPE = "type";
    private static final String TAG_NAME = "name";
    private static final String TAG_HASH = "hash";
    private static final String TAG_SIZE = "size";
    private static final String TAG_VERSION = "ver";

    private static final String TAG_DETECT = "detection";
    private static final String DETECT_ATR_SRC = "source";
    private static final String DETECT_ATR_SCANTYPE = "scanType";
    private static final String DETECT_ATR_MALTYPE = "malwareType";
    private static final String DETECT_ATR_DAT_MALTYPE = "datMalwareType";
    private static final String DETECT_ATR_DAT_ID = "datId";
    private static final String DETECT_ATR_DAT_VER = "datVer";

    private static final String TAG_PROP = "prop";
    private static final String PROP_ATR_NAME = "name";

    private static final String PROP_VAL_UUID = "uuid";
    private static final String PROP_VAL_CLIENT_NAME = "client_name";
    private static final String PROP_VAL_CLIENT_VER = "client_ver";
    private static final String PROP_VAL_CCODE = "c_code";
    private static final String PROP_VAL_AFFID = "aff_id";

    /**
     * Header name and value pairs handed to GenerateHeader for every request.
     */
    private static final String HTTP_HEADER_MAC_API_NAME = "X-McAfee-DET-APINAME";
    private static final String HTTP_HEADER_MAC_API_NAME_VALUE = "DET";
    private static final String HTTP_HEADER_MAC_API_VERSION = "X-McAfee-DET-API";
    private static final String HTTP_HEADER_MAC_API_VERSION_VALUE = "1";

    /**
     * Upper bound on reports per request; for example, 37 reports become requests of 16, 16 and 5.
     */
    public static final int MAX_INFECTION_INSIDE_REQUEST = 16;

    /**
     * Consumes the input list: every report is removed from it, whether or not its chunk produced
     * a request. A chunk whose request comes back null is left out of the result. A null or empty
     * input gives an empty list.
     */
    static List<InfectionReportRequest> createRequest(
            Context context, List<InfectionReport> reports) {

        List<InfectionReportRequest> results
                = new ArrayList<InfectionReportRequest>();
        if (reports != null && reports.size() > 0) {
            // Terminates because each pass removes between 1 and 16 reports from the non-empty
            // list.
            while (reports.size() > 0) {
                InfectionReportRequest infectionReportRequest
                        = new InfectionReportRequest();
                infectionReportRequest.reports
                        = splitReportList(reports, MAX_INFECTION_INSIDE_REQUEST);
                infectionReportRequest.request
                        = createCloudRequest(context, infectionReportRequest.reports);
                if (infectionReportRequest.request != null) {
                    results.add(infectionReportRequest);
                }
            }
        }
        return results;
    }

    /**
     * Removes up to splitNum reports from the front of the list and returns them in their original
     * order. splitNum is clamped to the list size, so 5 remaining reports with splitNum 16 all
     * move. Returns null for a null or empty list or a splitNum of zero or less.
     */
    private static List<InfectionReport> splitReportList(
            List<InfectionReport> reports, int splitNum) {
        List<InfectionReport> revReports = null;
        if (reports != null && reports.size() > 0 && splitNum > 0) {
            if (splitNum > reports.size()) {
                splitNum = reports.size();
            }
            revReports = new ArrayList<InfectionReport>();
            while (splitNum-- > 0) {
                revReports.add(reports.remove(0));
            }
        }
        return revReports;
    }

    /**
     * Returns null when the list is empty, when XML generation failed, or when the UTF-8 entity
     * cannot be created.
     */
    private static HttpUriRequest createCloudRequest(
            Context context, List<InfectionReport> reports) {
        HttpPost httpRequest = null;
        if (reports != null && reports.size() > 0) {
            String xml = createRequestXml(context, reports);
            if (xml != null) {
                // Without a config manager, a new empty server info is used and then given the
                // built-in defaults below.
                ConfigMgr configMan = ConfigMgrFactory.getConfigMgr(context);
                CloudScanManager.CloudServerInfo info
                        = (configMan != null ? configMan.getInfectionServer()
                        : new CloudScanManager.CloudServerInfo());

                // If either the URL or the key is missing, both are replaced by built-in defaults,
                // so a configured URL without a key is overwritten too.
                if (info.url == null || info.key == null) {
                    info.url = "https://cloud-service.example/det";
                    info.key = "YOUR_API_KEY";
                }

                httpRequest = GenerateHeader(info,
                        HTTP_HEADER_MAC_API_NAME, HTTP_HEADER_MAC_API_NAME_VALUE,
                        HTTP_HEADER_MAC_API_VERSION, HTTP_HEADER_MAC_API_VERSION_VALUE);

                try {
                    // UTF-8 matches the encoding declared in the XML document.
                    StringEntity entity = new StringEntity(xml, "UTF-8");
                    entity.setContentType("text/xml");
                    httpRequest.setEntity(entity);
                } catch (UnsupportedCharsetException e) {
                    Logger.warn(TAG, "createRequest()", e);
                    httpRequest = null;
                }

                // Logs the full XML, the target URL and every header, but only when debug logging
                // is on.
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "Generate infection report request xml: " + xml);
                    Logger.debug(TAG, info.url);

                    if (httpRequest != null) {
                        for (Header header : httpRequest.getAllHeaders()) {
                            Logger.debug(TAG, header.getName() + " : " + header.getValue());
                        }
                    }
                }
            }
        }
        return httpRequest;
    }

    /**
     * Returns null on any exception, including one thrown inside fillReportContent, such as a
     * non-numeric record ID. The locale becomes an attribute of the root request element.
     */
    private static String createRequestXml(Context context, List<InfectionReport> reports) {
        String sRequestXml = null;
        if (reports != null && reports.size() > 0) {
            String localeString
                    = ((ConfigMgrImpl) ConfigMgrFactory.getConfigMgr(context)).getLocaleString();
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter sw = new StringWriter();
            try {
                serializer.setOutput(sw);
                serializer.startDocument("UTF-8", true);
                serializer.startTag("", TAG_REQUEST);
                serializer.attribute("", REQUEST_ATR_LOCALE, localeString);

                fillReportContent(context, serializer, reports);

                serializer.endTag("", TAG_REQUEST);
                serializer.endDocument();
                sRequestXml = sw.toString();
            } catch (Exception e) {
                Logger.debug(TAG, "Exception creating request XML: ", e);
            }
        }
        return sRequestXml;
    }

    /**
     * Writes the uuid, client_name, client_ver, c_code and aff_id prop elements in that fixed
     * order, then the app elements. The properties are written once per request, not per report.
     */
    private static void fillReportContent(
            Context context, XmlSerializer serializer, List<InfectionReport> reports)
            throws IOException {

        // input most important info from property here
        serializer.startTag("", TAG_PROP);
        serializer.attribute("", PROP_ATR_NAME, PROP_VAL_UUID);
        serializer.text(ClientUtils.getClientIdentifier(context));
        serializer.endTag("", TAG_PROP);

        serializer.startTag("", TAG_PROP);
        serializer.attribute("", PROP_ATR_NAME, PROP_VAL_CLIENT_NAME);
        serializer.text(ClientUtils.getMMSName(context));
        serializer.endTag("", TAG_PROP);

        serializer.startTag("", TAG_PROP);
        serializer.attribute("", PROP_ATR_NAME, PROP_VAL_CLIENT_VER);
        serializer.text(ClientUtils.getMMSVersionNumber(context));
        serializer.endTag("", TAG_PROP);

        // here we need cut off the country code's first char '+'
        serializer.startTag("", TAG_PROP);
        serializer.attribute("", PROP_ATR_NAME, PROP_VAL_CCODE);
        String countryCode = DeviceUtils.getCountryCode(context);
        // Strips one leading plus, so "+1" becomes "1". A null or empty code is passed through
        // unchanged.
        if (countryCode != null && countryCode.length() > 0 && countryCode.charAt(0) == '+') {
            countryCode = countryCode.substring(1);
        }
        serializer.text(countryCode);
        serializer.endTag("", TAG_PROP);

        serializer.startTag("", TAG_PROP);
        serializer.attribute("", PROP_ATR_NAME, PROP_VAL_AFFID);
        ConfigMgrImpl mgr = (ConfigMgrImpl) ConfigMgrFactory.getConfigMgr(context);
        serializer.text(mgr.getAffId());
        serializer.endTag("", TAG_PROP);

        for (InfectionReport report : reports) {
            String[] ids = null;
            // An empty recordIds becomes the single ID -1, which still yields one app element but
            // without a datId attribute.
            if (TextUtils.isEmpty(report.recordIds)) {
                ids = new String[]{"-1"};
            } else {
                // The pipe is escaped because split takes a regex. "12|34" gives two app elements
                // that differ only in datId. split never returns null, but "|" yields an empty
                // array, which also falls back to -1.
                ids = report.recordIds.split("\\|");
                if (ids == null || ids.length <= 0) {
                    ids = new String[]{"-1"};
                }
            }

            for (String s : ids) {
                // A value that is not an integer throws NumberFormatException, which aborts the
                // whole XML in createRequestXml.
                int recordId = Integer.valueOf(s);
                serializer.startTag("", TAG_APP);
                serializer.startTag("", TAG_TYPE);
                serializer.text(Integer.toString(report.type));
                serializer.endTag("", TAG_TYPE);
                serializer.startTag("", TAG_HASH);
                serializer.text(report.hash);
                serializer.endTag("", TAG_HASH);
                serializer.startTag("", TAG_NAME);
                serializer.text(report.name);
                serializer.endTag("", TAG_NAME);
                serializer.startTag("", TAG_SIZE);
                serializer.text(Long.toString(report.size));
                serializer.endTag("", TAG_SIZE);
                serializer.startTag("", TAG_VERSION);
                serializer.text(Integer.toString(report.versionCode));
                serializer.endTag("", TAG_VERSION);
                serializer.startTag("", TAG_DETECT);
                serializer.attribute("", DETECT_ATR_SRC, Integer.toString(report.detectSource));
                serializer.attribute("", DETECT_ATR_SCANTYPE, Integer.toString(report.scanType));

                // The malwareType attribute is always present: malwareType if set, else
                // datMalwareType, else an empty string.
                if (!TextUtils.isEmpty(report.malwareType)) {
                    serializer.attribute("", DETECT_ATR_MALTYPE, report.malwareType);
                } else {
                    if (!TextUtils.isEmpty(report.datMalwareType)) {
                        serializer.attribute("", DETECT_ATR_MALTYPE, report.datMalwareType);
                    } else {
                        Logger.error(TAG, "no malware type found in infection report");
                        serializer.attribute("", DETECT_ATR_MALTYPE, "");
                    }
                }

                // Written only when set, so with an empty malwareType both attributes carry the
                // datMalwareType value.
                if (!TextUtils.isEmpty(report.datMalwareType)) {
                    serializer.attribute("", DETECT_ATR_DAT_MALTYPE, report.datMalwareType);
                }

                // The -1 fallback ID is filtered out here; only non-negative IDs become datId.
                if (recordId >= 0) {
                    serializer.attribute("", DETECT_ATR_DAT_ID, Integer.toString(recordId));
                }

                // Omitted when empty or when it is the text "NULL" in any letter case.
                if (!TextUtils.isEmpty(report.datVer)
                        && !report.datVer.equalsIgnoreCase("NULL")) {
                    serializer.attribute("", DETECT_ATR_DAT_VER, report.datVer);
                }

                // The detection element's text is malwareName if set, else datMalwareName, else
                // empty.
                if (!TextUtils.isEmpty(report.malwareName)) {
                    serializer.text(report.malwareName);
                } else {
                    if (!TextUtils.isEmpty(report.datMalwareName)) {
                        serializer.text(report.datMalwareName);
                    } else {
                        Logger.error(TAG, "no malware name found in infection report");
                        serializer.text("");
                    }
                }

                serializer.endTag("", TAG_DETECT);
                serializer.endTag("", TAG_APP);
            }
        }
    }
}
