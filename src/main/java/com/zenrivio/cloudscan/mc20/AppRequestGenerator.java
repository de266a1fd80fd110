/*
 * Builds the XML body of an app reputation query and wraps it in an HTTP POST to the configured
 * scan server. createRequestXml writes a request element that carries the locale, then a run of
 * name-tagged prop elements that describe the client and device, then one app element per AppInfo.
 * createRequest attaches that text as a UTF-8 text/xml entity to a POST whose headers come from
 * GenerateHeader. Each step reports failure by returning null, and the list-based createRequest
 * passes a null body straight through.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.intel.android.log.Logger;

import java.io.StringWriter;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlSerializer;

public class AppRequestGenerator extends RequestGenerator {
  /**
   * These name and version header pairs go to GenerateHeader and mark the request as the APP API
   * at version 2.
   */
  private static final String HTTP_HEADER_MAC_API_VERSION = "X-McAfee-AA-API";
  private static final String HTTP_HEADER_MAC_API_VERSION_VALUE = "2";
  private static final String HTTP_HEADER_MAC_API_NAME = "X-McAfee-AA-APINAME";
  private static final String HTTP_HEADER_MAC_API_NAME_VALUE = "APP";

  private static final String TAG = "AppRequestGenerator";

  private static final String TAG_REQUEST = "request";
  private static final String TAG_PROP = "prop";
  private static final String TAG_APP = "app";
  private static final String TAG_FILE_SIZE = "size";
  private static final String TAG_PACKAGE_NAME = "name";
  private static final String TAG_VERSION_CODE = "ver";
  private static final String TAG_DEV_ID = "devId";
  private static final String TAG_TYPE = "type";

  private static final String TAG_LAST_UPDATE_TIME = "time";
  private static final String TAG_HASH = "hash";
  private static final String TAG_SOURCE = "source";

  private static final String TAG_DEX_HASH = "dexHash";

  private static final String ATR_LOCALE = "locale";
  private static final String PROP_ATR_NAME = "name";
  private static final String PROP_VAL_UUID = "uuid";
  private static final String PROP_VAL_OS = "os";
  private static final String PROP_VAL_OS_VER = "os_ver";
  private static final String PROP_VAL_CLIENT_NAME = "client_name";
  private static final String PROP_VAL_CLIENT_VER = "client_ver";
  private static final String PROP_VAL_AFF_ID = "aff_id";
  private static final String PROP_VAL_CCODE = "c_code";

  private static final String PROP_VAL_DEVICE_MAKE = "device_make";
  private static final String PROP_VAL_DEVICE_MODEL = "device_model";
  private static final String PROP_VAL_MNC = "mnc";

  /**
   * Null content yields null at once, which is how a failed createRequestXml passes through the
   * list-based overload.
   */
  static HttpUriRequest createRequest(Context context, String content) {
    if (null == content)
      return null;

    ConfigMgr cfgMgr = ConfigMgrFactory.getConfigMgr(context);
    CloudScanManager.CloudServerInfo info =
        null == cfgMgr ? new CloudScanManager.CloudServerInfo() : cfgMgr.getScanServer();
    // The built-in server is used when there is no config manager or when either url or key is
    // unset. Both are replaced together, so a configured url with no key still goes to the default
    // url.
    if (null == info.url || null == info.key) {
      info.url = CloudScanManager.DEFAULT_SCAN_SERVER_URL;
      info.key = CloudScanManager.DEFAULT_SCAN_SERVER_KEY;
    }

    // GenerateHeader, reached through RequestGenerator, gets the server info and both header pairs
    // and returns the POST that the body is attached to.
    HttpPost httpPost = GenerateHeader(info, HTTP_HEADER_MAC_API_NAME,
        HTTP_HEADER_MAC_API_NAME_VALUE, HTTP_HEADER_MAC_API_VERSION,
        HTTP_HEADER_MAC_API_VERSION_VALUE);

    try {
      StringEntity entity = new StringEntity(content, "UTF-8");
      entity.setContentType("text/xml");
      httpPost.setEntity(entity);
      // The full XML body is logged only when debug logging is on for this tag.
      if (Logger.isLoggable(TAG, Log.DEBUG)) {
        Logger.log(TAG, "Request content is: \n");
        Logger.log(TAG, content);
      }
    } catch (UnsupportedCharsetException e) {
      Logger.error(TAG, "createRequest()", e);
      // On an unsupported charset the POST is dropped, so the caller gets null rather than a
      // request with no body.
      httpPost = null;
    }

    return httpPost;
  }

  static HttpUriRequest createRequest(Context context, List<AppInfo> apps,
      String locale) {
    String content = createRequestXml(context, apps, locale);
    return createRequest(context, content);
  }

  /**
   * Any exception while writing is caught below and makes the result null, for example a config
   * manager that is not a ConfigMgrImpl or a null apps list. The order is fixed: the locale
   * attribute, then the client props, then the optional device props, then the apps.
   */
  public static String createRequestXml(Context context, List<AppInfo> apps,
      String locale) {
    XmlSerializer xmlBuilder = Xml.newSerializer();
    StringWriter writer = new StringWriter();

    String ret = null;
    try {
      xmlBuilder.setOutput(writer);

      // Writes an XML declaration with UTF-8 encoding and standalone set to true.
      xmlBuilder.startDocument("UTF-8", true);

      xmlBuilder.startTag("", TAG_REQUEST);

      xmlBuilder.attribute("", ATR_LOCALE, locale);

      /* Client identifier node */
      xmlBuilder.startTag("", TAG_PROP);
      xmlBuilder.attribute("", PROP_ATR_NAME, PROP_VAL_UUID);
      xmlBuilder.text(ClientUtils.getClientIdentifier(context));
      xmlBuilder.endTag("", TAG_PROP);


      // OS node
      xmlBuilder.startTag("", TAG_PROP);
      xmlBuilder.attribute("", PROP_ATR_NAME, PROP_VAL_OS);
      xmlBuilder.text(ClientUtils.getOSName());
      xmlBuilder.endTag("", TAG_PROP);


      // OS version node
      xmlBuilder.startTag("", TAG_PROP);
      xmlBuilder.attribute("", PROP_ATR_NAME, PROP_VAL_OS_VER);
      xmlBuilder.text(ClientUtils.getUserVisibleOSVersion());
      xmlBuilder.endTag("", TAG_PROP);

      // Client name node
      xmlBuilder.startTag("", TAG_PROP);
      xmlBuilder.attribute("", PROP_ATR_NAME, PROP_VAL_CLIENT_NAME);
      xmlBuilder.text(ClientUtils.getMMSName(context));
      xmlBuilder.endTag("", TAG_PROP);

      // Client version node
      xmlBuilder.startTag("", TAG_PROP);
      xmlBuilder.attribute("", PROP_ATR_NAME, PROP_VAL_CLIENT_VER);
      xmlBuilder.text(ClientUtils.getMMSVersionNumber(context));
      xmlBuilder.endTag("", TAG_PROP);

      // aff_id node
      ConfigMgrImpl configMgr = (ConfigMgrImpl)ConfigMgrFactory.getConfigMgr(context);
      xmlBuilder.startTag("", TAG_PROP);
      xmlBuilder.attribute("", PROP_ATR_NAME, PROP_VAL_AFF_ID);
      // The cast instance also answers the enhance and dex hash flags, and the same flags apply to
      // every app below.
      xmlBuilder.text(configMgr.getAffId());
      xmlBuilder.endTag("", TAG_PROP);


      // Country code node, without a leading '+'
      xmlBuilder.startTag("", TAG_PROP);
      xmlBuilder.attribute("", PROP_ATR_NAME, PROP_VAL_CCODE);
      String cc = DeviceUtils.getCountryCode(context);
      // Only one leading plus sign is removed: "+44" becomes "44", and an empty or plus-free code
      // is written as it is.
      if(cc!=null && cc.length()>0 && cc.charAt(0) == '+') {
          cc = cc.substring(1);
      }
      xmlBuilder.text(cc);
      xmlBuilder.endTag("", TAG_PROP);


      // Device make, model and network code are sent only when enhanced cloud scan is on, and the
      // mnc prop is also skipped when it is null or empty.
      if (configMgr.isCloudScanEnhanceEnabled()) {
        xmlBuilder.startTag("", TAG_PROP);
        xmlBuilder.attribute("", PROP_ATR_NAME, PROP_VAL_DEVICE_MAKE);
        xmlBuilder.text(DeviceUtils.getManufacture());
        xmlBuilder.endTag("", TAG_PROP);

        xmlBuilder.startTag("", TAG_PROP);
        xmlBuilder.attribute("", PROP_ATR_NAME, PROP_VAL_DEVICE_MODEL);
        xmlBuilder.text(DeviceUtils.getDeviceModel());
        xmlBuilder.endTag("", TAG_PROP);

        String mnc = DeviceUtils.getMNC(context);
        if (!TextUtils.isEmpty(mnc)) {
          xmlBuilder.startTag("", TAG_PROP);
          xmlBuilder.attribute("", PROP_ATR_NAME, PROP_VAL_MNC);
          xmlBuilder.text(mnc);
          xmlBuilder.endTag("", TAG_PROP);
        }
      }

      /* App nodes written to the request */
      for (AppInfo app : apps) {
        // Each app element holds size, name, ver, time and type in that order, followed by
        // optional hash, devId, dexHash and source children.
        xmlBuilder.startTag("", TAG_APP);
        xmlBuilder.startTag("", TAG_FILE_SIZE);
        xmlBuilder.text(app.size + "");
        xmlBuilder.endTag("", TAG_FILE_SIZE);
        xmlBuilder.startTag("", TAG_PACKAGE_NAME);
        xmlBuilder.text(app.pkgName);
        xmlBuilder.endTag("", TAG_PACKAGE_NAME);
        xmlBuilder.startTag("", TAG_VERSION_CODE);
        xmlBuilder.text(app.versionCode + "");
        xmlBuilder.endTag("", TAG_VERSION_CODE);
        xmlBuilder.startTag("", TAG_LAST_UPDATE_TIME);
        // A null reputation here keeps the app's own rputVersion as the time value.
        AppReputation reputation =
            AppReputationMgr.getInstance(context).getReputaion(app.pkgName,
                15);
        // A stored reputation in another locale forces a full refresh
        if (null != reputation
            && ((null != reputation.privacyReputation && !locale
                .equalsIgnoreCase(reputation.privacyReputation.locale)) || (null != reputation.trustReputation && !locale
                .equalsIgnoreCase(reputation.trustReputation.locale)))) {
          // The time becomes parseTime(-1L) when the privacy or the trust part is in a locale
          // other than the request's, compared ignoring case. For example, a request in en_US with
          // a stored trust part in fr_FR takes this branch. The request locale must be non-null
          // whenever a part exists, or equalsIgnoreCase throws and the whole method returns null.
          xmlBuilder.text(DateUtils.parseTime(-1L));
        } else {
          xmlBuilder.text(DateUtils.parseTime(app.rputVersion));
        }
        xmlBuilder.endTag("", TAG_LAST_UPDATE_TIME);
        xmlBuilder.startTag("", TAG_TYPE);
        xmlBuilder.text(app.type + "");
        xmlBuilder.endTag("", TAG_TYPE);

        // The hash child is written only for a non-null appHash.
        if (app.appHash != null) {
          xmlBuilder.startTag("", TAG_HASH);
          xmlBuilder.text(app.appHash);
          xmlBuilder.endTag("", TAG_HASH);
        }

        // Writes one devId child per non-null entry, and a null or empty list writes none.
        if (null != app.devIds && app.devIds.size() > 0) {
          for (String id : app.devIds) {
            if (id != null) {
              xmlBuilder.startTag("", TAG_DEV_ID);
              xmlBuilder.text(id);
              xmlBuilder.endTag("", TAG_DEV_ID);
            }
          }
        }

        // Dex hashes go out only when the config enables them, one element per entry that has both
        // a name and a hash, with the name as its name attribute.
        if (configMgr.isDexHashEnabled()) {
          if (app.dexHashes != null && app.dexHashes.size()>0) {
            for (AppInfo.DexHash dexHash : app.dexHashes) {
              if (dexHash.name != null && dexHash.hash != null) {
                xmlBuilder.startTag("", TAG_DEX_HASH);
                xmlBuilder.attribute("", PROP_ATR_NAME, dexHash.name);
                xmlBuilder.text(dexHash.hash);
                xmlBuilder.endTag("", TAG_DEX_HASH);
              }
            }
          }
        }



        String source = null;
        try {
          // getInstallerPackageName can throw, for instance for a package that is not installed.
          // Any exception just leaves source null, so the rest of the app element is still
          // written.
          source = context.getPackageManager().getInstallerPackageName(app.pkgName);
        } catch (Exception ex) {
          // No installer information; the source node is left out
          source = null;
        }
        if (source != null) {
          xmlBuilder.startTag("", TAG_SOURCE);
          xmlBuilder.text(source);
          xmlBuilder.endTag("", TAG_SOURCE);
        }
        if(Logger.isLoggable(TAG, Log.DEBUG)) {
          Logger.log(TAG, app.pkgName + " source = " + source);
        }

        xmlBuilder.endTag("", TAG_APP);

      }
      xmlBuilder.endTag("", TAG_REQUEST);

      xmlBuilder.endDocument();

      // The writer holds the finished document only after endDocument has closed the tags and
      // flushed the output.
      ret = writer.toString();
    } catch (Exception e) {
      // Any failure is logged and yields null instead of a partial document.
      Logger.log(TAG, "Exception creating request XML: ", e);

      ret = null;
    }

    return ret;
  }


}
