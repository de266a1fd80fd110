/*
 * Builds the HTTP POST requests that upload action reports. createRequest cuts the list into
 * batches of at most MAX_ACTION_INSIDE_REQUEST. For each batch, createRequestXml writes an XML
 * body with client properties and one app element per reported action, and createOneRequest adds
 * the server address and API headers. A batch whose XML or entity cannot be built yields no
 * request and is left out of the result.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.intel.android.log.Logger;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.xmlpull.v1.XmlSerializer;

class ActionReportRequestGenerator extends RequestGenerator {
    private static final String TAG = "ActionReportRequestGenerator";

    private static final String TAG_REQUEST = "request";

    private static final String TAG_PROP = "prop";

    private static final String PROP_VAL_UUID = "uuid";
    private static final String PROP_VAL_CLIENT_NAME = "client_name";
    private static final String PROP_VAL_CLIENT_VER = "client_ver";

    private static final String TAG_APP = "app";

    private static final String TAG_HASH = "hash";
    private static final String TAG_SIZE = "size";
    private static final String TAG_VERSION = "ver";
    private static final String TAG_ACTION = "action";

    private static final String PROP_ATR_NAME = "name";
    private static final String TAG_NAME = "name";

    private static final String KEY_SOURCE = "source";
    private static final String KEY_SOURCE_PRIVACY  = "privacy";
    private static final String KEY_SOURCE_TRUST    = "trust";

    private static final String ACTION_KEEP = "keep";
    private static final String ACTION_REMOVE = "uninstall";

    // HTTP headers
    private static final String HTTP_HEADER_MAC_API_NAME = "X-McAfee-AC-APINAME";
    private static final String HTTP_HEADER_MAC_API_NAME_VALUE = "ACT";

    private static final String HTTP_HEADER_MAC_API_VERSION = "X-McAfee-AC-API";
    private static final String HTTP_HEADER_MAC_API_VERSION_VALUE = "1";

    // maximum report size per request
    private static final int MAX_ACTION_INSIDE_REQUEST = 32;

    /**
     * Empties the caller's list, because each pass removes the next batch from its front; for
     * example 70 reports give batches of 32, 32 and 6.
     */
    static List<ActionReportRequest> createRequest(
            Context ctx, List<ActionReport> reports) {
        List<ActionReportRequest> rets = new ArrayList<ActionReportRequest>();

        while (reports.size() > 0) {
            ActionReportRequest r= new ActionReportRequest();

            r.reports = splitReportList(reports, MAX_ACTION_INSIDE_REQUEST);
            r.request = createOneRequest(ctx, r.reports);

            // A failed batch is dropped here, and its reports are already gone from the input
            // list.
            if (r.request != null) {
                rets.add(r);
            }
        }
        return rets;
    }

    /**
     * Returns null when the XML cannot be built or the UTF-8 entity fails.
     */
    private static HttpUriRequest createOneRequest(Context ctx,
            List<ActionReport> reports) {
        HttpUriRequest request = null;

        String xml = createRequestXml(ctx, reports);
        if (xml != null) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Generate action report request: " + xml);
            }

            // Add headers
            ConfigMgr cm = ConfigMgrFactory.getConfigMgr(ctx);

            // Uses the configured action server; the built-in address and key below apply when
            // there is no configuration manager or its URL or key is null.
            CloudScanManager.CloudServerInfo serverInfo = null;
            if (null != cm) {
                serverInfo = cm.getActionServer();
            } else {
                serverInfo = new CloudScanManager.CloudServerInfo();
            }

            if(null == serverInfo.url || null == serverInfo.key){
            	serverInfo.url = "https://appcloud.example/ac";
            	serverInfo.key = "YOUR_APP_ID";
            }
            
            request = GenerateHeader(
                        serverInfo,
                        HTTP_HEADER_MAC_API_NAME,
                        HTTP_HEADER_MAC_API_NAME_VALUE,
                        HTTP_HEADER_MAC_API_VERSION,
                        HTTP_HEADER_MAC_API_VERSION_VALUE
                        );

            // The entity is set through a cast to HttpPost, so GenerateHeader must return a POST
            // request here.
            try {
                // build entity
                StringEntity entity = new StringEntity(xml, HTTP.UTF_8);
                entity.setContentType("text/xml");
                ((HttpPost) request).setEntity(entity);
            } catch (UnsupportedCharsetException e) {
                Logger.info(TAG, "createRequest()", e);

                request = null;
            }
        }

        return request;
    }

    private static String createRequestXml(Context ctx, List<ActionReport> reports) {
        String xml = null;

        // Writes a request element around the content from fillReportContent; any serializer
        // exception is logged and yields null.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startDocument(HTTP.UTF_8, true);

            String ns = "";
            serializer.startTag(ns, TAG_REQUEST);

            fillReportContent(ctx, serializer, reports);

            serializer.endTag(ns, TAG_REQUEST);
            serializer.endDocument();

            xml = writer.toString();
        } catch (Exception e) {
            Logger.debug(TAG, "Exception creating request XML: ", e);
        }

        return xml;
    }

    private static void fillReportContent(Context ctx, XmlSerializer serializer, List<ActionReport> reports) throws IOException {
        String ns = "";
        String actionString = "";
        String source = "";

        Iterator<ActionReport> it = reports.iterator();
        ActionReport report = null;

        // Req Property
        serializer.startTag(ns, TAG_PROP);
        serializer.attribute(ns, PROP_ATR_NAME, PROP_VAL_UUID);
        serializer.text(ClientUtils.getClientIdentifier(ctx));
        serializer.endTag(ns, TAG_PROP);

        serializer.startTag(ns, TAG_PROP);
        serializer.attribute(ns, PROP_ATR_NAME, PROP_VAL_CLIENT_NAME);
        serializer.text(ClientUtils.getMMSName(ctx));
        serializer.endTag(ns, TAG_PROP);

        serializer.startTag(ns, TAG_PROP);
        serializer.attribute(ns, PROP_ATR_NAME, PROP_VAL_CLIENT_VER);
        serializer.text(ClientUtils.getMMSVersionNumber(ctx));
        serializer.endTag(ns, TAG_PROP);


        while (it.hasNext()) {
            report = it.next();
            int action = report.action;

            // A report with no action bits set produces no app element.
            if (action == 0) {
                continue;
            }

            serializer.startTag(ns, TAG_APP);

            serializer.startTag(ns, TAG_HASH);
            serializer.text(report.appHash);
            serializer.endTag(ns, TAG_HASH);

            serializer.startTag(ns, TAG_SIZE);
            // Size and version code are written as decimal text.
            serializer.text("" + report.size);
            serializer.endTag(ns, TAG_SIZE);

            serializer.startTag(ns, TAG_NAME);
            serializer.text(report.pkg);
            serializer.endTag(ns, TAG_NAME);

            serializer.startTag(ns, TAG_VERSION);
            serializer.text("" + report.versionCode);
            serializer.endTag(ns, TAG_VERSION);

            // Tests values 1, 2, 4 and 8 in turn, and each set bit adds one action element. 1 and
            // 2 mean keep and uninstall from the privacy source, and 4 and 8 mean the same from
            // the trust source. For example, action 5 (1 | 4) writes keep with source privacy,
            // then keep with source trust; higher bits are ignored.
            for (int bitMask = (1 << 0); bitMask < (1 << 4); bitMask <<= 1) {
            	actionString = "";
            	source = "";
                if ((action & bitMask) == bitMask) {
                    switch (bitMask) {
                    case 1 << 0:
                    	actionString = ACTION_KEEP;
                    	source = KEY_SOURCE_PRIVACY;
                        break;
                    case 1 << 1:
                    	actionString = ACTION_REMOVE;
                    	source = KEY_SOURCE_PRIVACY;
                        break;
                    case 1 << 2:
                    	actionString = ACTION_KEEP;
                    	source = KEY_SOURCE_TRUST;
                        break;
                    case 1 << 3:
                    	actionString = ACTION_REMOVE;
                    	source = KEY_SOURCE_TRUST;
                        break;
                    }
                    
                    serializer.startTag(ns, TAG_ACTION);
                    serializer.attribute(ns, KEY_SOURCE, source);
                    serializer.text("" + actionString);
                    serializer.endTag(ns, TAG_ACTION);
                }
            }

            serializer.endTag(ns, TAG_APP);
        }
    }

    /**
     * Moves the first min(size, limit) reports, in order, from the given list into a new list;
     * with 40 reports and limit 32, 32 move and 8 stay.
     */
    private static List<ActionReport> splitReportList(
            List<ActionReport> reports, int limit) {

        int length = reports.size() <= limit ? reports.size() : limit;

        List<ActionReport> list = new ArrayList<ActionReport>();

        while (length-- > 0) {
            // do shallow copy due to it doesn't matter under current impl
            list.add(reports.remove(0));
        }

        return list;
    }
}
