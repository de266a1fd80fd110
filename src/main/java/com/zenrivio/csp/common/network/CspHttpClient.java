package com.zenrivio.csp.common.network;

import android.content.Context;

import com.zenrivio.csp.common.SecurityToken;
import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.security.CspSecurityContext;
import com.zenrivio.csp.core.CspTokenKeyStore;
import com.zenrivio.csp.core.enrollment.CspDeviceIdSerializer;
import com.zenrivio.csp.core.enrollment.CspEnrollmentClient;
import com.zenrivio.csp.sdk.CspHttpException;
import com.zenrivio.csp.utils.DeviceUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * this is the main network client HTTP client class used in the CSP framework.
 * this supports the HTTP methods
 * POST
 * GET
 *
 * this also provides
 * security tokens
 *
 */
public class CspHttpClient {
    private final static String HTTP_POST = "POST";
    private final static String HTTP_GET = "GET";
    private final static String TAG = "CspHttpClient";
    /**
     * Headers persist across calls on the same instance, and every request resends all headers
     * added so far. A token or header with an existing key replaces the old value.
     */
    private HashMap<String, String> headers = new HashMap<>();
    private final static String HTTP_CONTENT_TYPE = "Content-Type";
    public final static String HTTP_CONTENT_TYPE_APPLICATION_JSON = "application/json";
    /**
     * This holds only the result of the last call, so calls on one instance share it.
     */
    private CspHttpResponse response;
    private Context mContext;
    private boolean addSecurityTokens = true;

    /**
     * creates a HTTP client with context
     * @param context
     */
    public CspHttpClient(Context context)
    {
        this.mContext = context;
    }

    /**
     * adds security tokens based on the TK id provided
     * @param httpmethod
     * @param body
     * @param strTokenId
     */
    private void addSecurityTokens(String httpmethod ,String body, String strTokenId) {
        //put security tokens
        try {
            // Any failure here, such as a missing token key store, is logged and swallowed. The
            // request then goes out without security tokens.
            CspTokenKeyStore tk = CspTokenKeyStore.getTokenKeyStore(mContext, strTokenId);
            CspDeviceIdSerializer mCspDeviceSerializer = new CspEnrollmentClient(mContext).getFromCache();
            // This stays empty when no enrollment is cached, and the tokens are then built with an
            // empty device id.
            String strDeviceId="";
            if(mCspDeviceSerializer != null)
            {
                strDeviceId = mCspDeviceSerializer.getDeviceId();
            }

            CspSecurityContext csc =  new CspSecurityContext(tk.getAppKey(),tk.getSharedKey(),strDeviceId,tk.getSecurityVersion(),tk.getSecurityType(),tk.getSecureHashIterationCount(), tk.getSecurePaddingLength());
            SecurityToken[] securityTokens = csc.getTokens(httpmethod, body, DeviceUtils.getDeviceDate(),DeviceUtils.getMachineName(),DeviceUtils.getMachineIp(),false);

            for (SecurityToken securityToken : securityTokens) {

                String key = securityToken.getKey();
                String value = securityToken.getValue();

                headers.put(key, value);
            }
        }
        catch (Exception e)
        {
            Tracer.e(TAG,"Exception in addSecurityTokens() : "+e.getMessage());
        }

    }

    /**
     * we can add additional http headers to the CSPHttpclient
     * @param key
     * @param value
     * @return true if success otherwise false
     */
    public boolean addHTTPHeader(String key,String value)
    {
        boolean ret = true;
        // A null key or value is rejected and leaves the headers unchanged. A repeated key
        // replaces the earlier value.
        if(key == null || value== null)
        {
            ret = false;
        }
        else
        {
            headers.put(key, value);
        }

        return ret;
    }

    /**
     * to do a HTTP GET
     * @param url
     * @param tkID
     * @return data returned from the webservice as string.
     * @throws CspHttpException thrown for an invalid response.
     */
    public String doHttpGet(String url,String tkID) throws CspHttpException {
        if(addSecurityTokens)
        {
            addSecurityTokens(HTTP_GET,"", tkID);
        }

        doHttpCall(url,HTTP_GET,"");
        String strResp = response.getResponse();

        // Any status other than 200 throws. This includes other 2xx codes and 0, which means no
        // status was recorded.
        if ((response.getResponseCode() != 200)) {
            throw new CspHttpException(strResp,strResp,response.getResponseCode());
        }
        return strResp;
    }

    /**
     *  HTTP Post call with parameters
     * @param url
     * @param strData
     * @param strContentType
     * @param tkId
     * @return String in Response
     * @throws CspHttpException
     */
    public String doHttpPost(String url,String strData,String strContentType,String tkId) throws CspHttpException {
        if(addSecurityTokens)
        {
            addSecurityTokens(HTTP_POST,strData, tkId);
        }

        // Only whether strContentType is null matters. The header sent is always application/json.
        if(strContentType != null)
        {
            headers.put(HTTP_CONTENT_TYPE,HTTP_CONTENT_TYPE_APPLICATION_JSON);
        }
        doHttpCall(url, HTTP_POST, strData);
        String strResp = response.getResponse();
        if ((response.getResponseCode() != 200)) {
            throw new CspHttpException(strResp,strResp,response.getResponseCode());
        }

        return strResp;
    }


    /**
     * will do the HTTP Operations
     * @param url
     * @param method
     * @param data
     */
    private void doHttpCall(String url, String method, String data) {
        InputStream inputStream = null;
        DataOutputStream outputStream = null;
        BufferedReader br = null;

        Tracer.i(TAG, "URL is :" + url);
        Tracer.i(TAG, "body is :" + data);

        // A fresh response object is created per call, so a failed call leaves the body "" and the
        // code 0.
        this.response = new CspHttpResponse();
        int iResponseCode;

        try {
            //Create a url connection
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();

            // Output must be enabled before getOutputStream is called to write the POST body.
            if (method.compareTo("POST") == 0) {
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
            }

            //Set headers
            urlConnection.setRequestMethod(method);
            for (String key : headers.keySet()) {
                Tracer.i(TAG, "Header is :" + key);
                urlConnection.setRequestProperty(key, headers.get(key));
            }

            if (method.compareTo("POST") == 0) {
                outputStream = new DataOutputStream(urlConnection.getOutputStream());
                outputStream.write(data.getBytes("UTF-8"));
                outputStream.flush();
            }

            // Reading the status sends the request. The body is read only after this.
            iResponseCode = urlConnection.getResponseCode();

            //HTTP Response code
            try {
                // HttpURLConnection throws here for error statuses, so the error stream's body is
                // read instead. If that stream is null, building the reader throws, and the outer
                // catch leaves the code at 0.
                inputStream = urlConnection.getInputStream();
                br = new BufferedReader(new InputStreamReader((inputStream)));
            } catch (Exception ie) {
                br = new BufferedReader(new InputStreamReader((urlConnection.getErrorStream())));
                Tracer.d(TAG,"Exception in  doHttpCall() :"+ie.getMessage());
            }

            //Now read the buffer stream
            StringBuilder str = new StringBuilder();
            String line = null;
            // Lines are joined without separators. The reader decodes with the platform default
            // charset, while the request body is sent as UTF-8.
            while ((line = br.readLine()) != null) {
                str.append(line);
            }

            String response = str.toString();

            //Strip <BR> tags from the response
            response = response.replaceAll("\\<BR>", "");

            this.response.setResponse(response);
            String respCode = String.valueOf(iResponseCode);
            Tracer.i(TAG, "Response code  is :" + respCode);
            Tracer.i(TAG, "Response  is :" + this.response.getResponse());
            //Set the response code
            this.response.setResponseCode(iResponseCode);

        } catch (Exception e) {
            Tracer.d(TAG,"Exception in  doHttpCall() :"+e.getMessage());
        } finally {
            // Close errors are ignored so they cannot replace the result already stored.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ioe) {
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ioe) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ioe) {
                }
            }
        }
    }

    public void setAddSecurityTokens(boolean addSecurityTokens) {
        this.addSecurityTokens = addSecurityTokens;
    }
}
