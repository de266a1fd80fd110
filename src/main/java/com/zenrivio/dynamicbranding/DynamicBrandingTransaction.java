package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.network.CommonURLConnection;
import com.zenrivio.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the HTTP request-response interaction of branding content download.
 */
class DynamicBrandingTransaction {

    private static final String TAG = "DynamicBrandingTransaction";  // $NON-NLS-1$

    // HTTP request header definitions
    public static final String HEADER_COMMON_ID = "X-McAfee-MMS-Common-ID";  // $NON-NLS-1$
    public static final String HEADER_BRANDING_ID = "X-McAfee-MMS-Branding-ConfigID";  // $NON-NLS-1$
    public static final String HEADER_BRANDING_LOCALE = "X-McAfee-MMS-Branding-Locale";  // $NON-NLS-1$
    private static final String CONSTANT_COMMON_ID = "YOUR_COMMON_ID";  // $NON-NLS-1$

    // HTTP request entry definitions
    private static final String HEADER_CONTENT_TYPE = "content_type";  // $NON-NLS-1$
    private static final String CONTENT_TYPE_JSON = "application/json";  // $NON-NLS-1$
    public static final String ENTRY_BRANDING_ID = "branding_id";  // $NON-NLS-1$
    public static final String ENTRY_BRANDING_LOCALE = "locale";  // $NON-NLS-1$
    public static final String ENTRY_PRODUCT_KEY = "product_key"; // $NON-NLS-1$

    // Content-Type to indicate that the request has been handled properly and there is an
    // entity returned.
    private static final String CONTENT_TYPE_ON_SUCCESS = "application/octet-stream";  // $NON-NLS-1$
    // Content-Type to indicate that the server denied the request.
    private static final String CONTENT_TYPE_ON_FAILURE = "text/plain";  // $NON-NLS-1$

    // JSON entry of error code carried by HTTP response: 200-OK && Content-Type = text/plain.
    private static final String ENTRY_ERROR_CODE = "ErrorCode";  // $NON-NLS-1$

    // JSON entry of error message carried by HTTP response: 200-OK && Content-Type = text/plain.
    private static final String ENTRY_ERROR_MSG = "ErrorMessage";  // $NON-NLS-1$

    // this file receives the content of a successful HTTP response when it is not unzipped
    private static final String DOWNLOAD_CONTENT_FILE = "content.download";  // $NON-NLS-1$

    protected final Context mContext;
    protected final String mUrl;
    protected final String mBrandingId;
    protected final String mLocalDir;
    protected final boolean mClearLocalDir;
    protected final boolean mUnzip;
    protected final String mProductkey;

    /**
     * Constructor to build the transaction of dynamic branding.
     *
     * @param context
     *        Host application context.
     * @param url
     *        HTTP URL of branding content download server.
     * @param brandingId
     *        Ignored; the branding ID is always set to SBM.
     * @param localDir
     *        Specify the directory of which the received content copied to.
     * @param productkey
     *        Specify product key.
     * @param clearLocalDir
     *        true to empty an existing local directory before writing the content.
     * @param unzip
     *        true if content is zip file.
     */
    public DynamicBrandingTransaction(Context context, String url, String brandingId, String localDir,
            String productkey, boolean clearLocalDir, boolean unzip) {
        mContext = context.getApplicationContext();

        mUrl = url;

        mBrandingId = "SBM";
        Logger.debug(TAG, "Setting mBrandingId=SBM: mBrandingId: "+mBrandingId);
        mLocalDir = localDir;
        mClearLocalDir = clearLocalDir;
        mUnzip = unzip;
        mProductkey = productkey;
    }

    private final void prepareRequestEntry(HttpURLConnection conn) throws IOException {
        Map<String, Object> entry = new HashMap<String, Object>();
        getRequestEntry(entry);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "entry = " + entry);
        }

        // turn the entry map to JSON object
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> kv : entry.entrySet()) {
            try {
                json.put(kv.getKey(), kv.getValue());
            } catch (JSONException e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, "json.put(" + kv.getKey() + ", " + kv.getValue() + ")", e);
                }
            }
        }

        // set extended request HTTP properties
        conn.addRequestProperty(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON);

        // write JSON content as request entity
        OutputStream os = conn.getOutputStream();
        try {
            os.write(json.toString().getBytes("UTF-8"));
            os.flush();
        } finally {
            os.close();
        }
    }

    private final void prepareRequestHeader(HttpURLConnection conn) {
        Map<String, String> header = new HashMap<String, String>();
        getRequestHeader(header);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "header = " + header);
        }

        // set HTTP request header
        for (Map.Entry<String, String> kv : header.entrySet()) {
            conn.addRequestProperty(kv.getKey(), kv.getValue());
        }
    }

    /**
     * Get the JSON entry needed by dynamic branding HTTP POST request. Derived class can override
     * this to provide customized entry items.
     *
     * @param entry
     *        JSON entry data.
     */
    protected void getRequestEntry(Map<String, Object> entry) {
        // service mandatory fields
        entry.put(ENTRY_BRANDING_LOCALE, Locale.getDefault().toString());

        // service optional fields
        if (!TextUtils.isEmpty(mBrandingId)) {
            entry.put(ENTRY_BRANDING_ID, mBrandingId);
        }

        if (!TextUtils.isEmpty(mProductkey)) {
            entry.put(ENTRY_PRODUCT_KEY, mProductkey);
        }
    }

    /**
     * Get the HTTP request header needed by dynamic branding request. Derived class can override
     * this to provide customized entry items.
     *
     * @param header
     *        HTTP request header.
     */
    protected void getRequestHeader(Map<String, String> header) {
        // service mandatory fields
        header.put(HEADER_COMMON_ID, CONSTANT_COMMON_ID);
        header.put(HEADER_BRANDING_LOCALE, Locale.getDefault().toString());

        header.put(HEADER_BRANDING_ID, TextUtils.isEmpty(mBrandingId) ? "0" : mBrandingId);
    }

    /**
     * Handle HTTP failure response, where the Content-type header is "text/plain". Derived class
     * can override this to provide customized implementation of failure handling.
     *
     * @param conn
     *        HTTP response to be handled.
     * @return The error code returned by the server.
     * @throws IOException
     *         Reading the response failed.
     * @throws JSONException
     *         The response is not the expected JSON content.
     */
    protected int handleFailureResponse(HttpURLConnection conn) throws IOException, JSONException {
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        try {
            JSONObject errContent = new JSONObject(br.readLine());
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "errCode = " + errContent.getInt(ENTRY_ERROR_CODE) +
                        ", errMsg = " + errContent.optString(ENTRY_ERROR_MSG));
            }
            return errContent.getInt(ENTRY_ERROR_CODE);
        } finally {
            br.close();
        }
    }

    /**
     * Handle HTTP success response, where the Content-type header is "application/octet-stream".
     * Derived class can override this to provide customized implementation of success handling.
     *
     * @param conn
     *        HTTP response to be handled.
     * @return Non-zero error code for failure, otherwise 0 for success handling.
     * @throws IOException
     *         Exception from FileUtils.
     */
    protected int handleSuccessResponse(HttpURLConnection conn) throws IOException {
        // prepare the target directory
        File dir = new File(mLocalDir);
        if (dir.exists() && !dir.isFile()) {
            if (mClearLocalDir) {
                FileUtils.emptyDir(dir);
            }
        } else {
            dir.delete();
            dir.mkdirs();
        }

        // write the downloaded content to target directory
        if (mUnzip) {
            // unzip the content from the connection stream
            ZipInputStream zis = new ZipInputStream(conn.getInputStream());
            try {
                FileUtils.unzip(zis, mLocalDir);
            } finally {
                zis.close();
            }
        } else {
            // just dump it to a file under mLocalDir
            FileUtils.dumpFile(mLocalDir, DOWNLOAD_CONTENT_FILE, conn.getInputStream());
        }
        return 0;
    }

    /**
     * Run HTTP dynamic branding download request and data processing.
     *
     * @return 0 on success;
     *         the server's error code on a failure response;
     *         8 if the response carries no recognized content;
     *         Integer.MAX_VALUE on any exception.
     */
    public int run() {
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, toString() + " run()");

        // result when the response is not handled
        int result = 8;

        HttpURLConnection conn = null;
        try {
            conn = CommonURLConnection.open(mContext, mUrl);
            conn.setDoOutput(true);

            prepareRequestHeader(conn);

            prepareRequestEntry(conn);

            // service return success
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                String respContentType = conn.getContentType();
                if (respContentType != null) {
                    respContentType = respContentType.toLowerCase(Locale.US);

                    // server might success and return contents to be downloaded
                    if (respContentType.contains(CONTENT_TYPE_ON_SUCCESS)) {
                        result = handleSuccessResponse(conn);

                        // server return failure
                    } else if (respContentType.contains(CONTENT_TYPE_ON_FAILURE)) {
                        result = handleFailureResponse(conn);
                    }
                }
            }

        } catch (Exception e) {
            Logger.debug(TAG, "run()", e);
            result = Integer.MAX_VALUE;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("DynamicBrandingTransaction {");  // $NON-NLS-1$
        sb.append(" mUrl = ").append(mUrl);  // $NON-NLS-1$
        sb.append(", mBrandingId = ").append(mBrandingId);  // $NON-NLS-1$
        sb.append(", mLocalDir = ").append(mLocalDir);  // $NON-NLS-1$
        sb.append(", mClearLocalDir = ").append(mClearLocalDir);  // $NON-NLS-1$
        sb.append(", mUnzip = ").append(mUnzip);  // $NON-NLS-1$
        sb.append(", mProductkey = ").append(mProductkey);  // $NON-NLS-1$
        sb.append(" }");  // $NON-NLS-1$

        return sb.toString();
    }

}
