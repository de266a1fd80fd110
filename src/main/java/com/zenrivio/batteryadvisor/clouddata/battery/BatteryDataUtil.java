/*
 * Builds a per-device URL and sends a GET or POST to the configured server with the API version,
 * API name and key as headers, returning the response body as text. Each call creates its own HTTP
 * client and shuts down its connection manager in finally. get returns the body only for a 2xx
 * status, and null for other statuses or on any exception. post returns the body whatever the
 * status, and null on an exception.
 */
package com.zenrivio.batteryadvisor.clouddata.battery;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.clouddata.ServerConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class BatteryDataUtil {

    private static final String TAG = "BatteryDataUtil";

    /**
     * The URL is addr followed directly by the Android ID, then '/', the package name, '/models/',
     * the URL-encoded model and '/battery'. No separator is added after addr, so addr must end
     * with '/'. For example, ID abc, package p and model "Pixel 5" append
     * abc/p/models/Pixel+5/battery.
     */
    private static String generateUrl(Context context, ServerConfig sc){
        String uriModel = null;
        try {
            // If encoding fails, uriModel stays null and StringBuilder appends the text "null" in
            // its place.
            uriModel = URLEncoder.encode(Build.MODEL, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.warn(TAG, "generateUrl: ", e);
        }
        StringBuilder url = new StringBuilder();
        String serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        url.append(sc.addr).append(serial).append('/').append(context.getPackageName())
                .append("/models/").append(uriModel).append("/battery");
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "DrainRateUrl="+url.toString());
        return url.toString();
    }

    public static String get(Context context, ServerConfig sc) {
        String url = generateUrl(context, sc);
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        //set the header with the information of API version and API name and MAC Key.
        get.addHeader("X-McAfee-REP-API", sc.apiVer);
        get.addHeader("X-McAfee-REP-APINAME", sc.apiName);
        get.addHeader("X-McAfee-MAC-KEY", sc.key);
        String response = null;
        try {
            HttpResponse httpResponse = httpClient.execute(get);
            int status = httpResponse.getStatusLine().getStatusCode();
            // Only a 2xx status reads the entity; any other status returns null, the same as a
            // failure.
            if (status >= 200 && status < 300) {
                response = EntityUtils.toString(httpResponse.getEntity());
            }
        } catch (Exception e) {
            Logger.logException(TAG, "get", e);
        } finally {
            if (httpClient != null){
                if (httpClient.getConnectionManager()!= null){
                    // Shutting down the manager in finally releases the connection whether the
                    // request succeeded or threw.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }
        return response;
    }

    public static String post(Context context, ServerConfig sc) {
        String url = generateUrl(context, sc);
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        //set the header with the information of API version and API name and MAC Key.
        post.addHeader("X-McAfee-REP-API", sc.apiVer);
        post.addHeader("X-McAfee-REP-APINAME", sc.apiName);
        post.addHeader("X-McAfee-MAC-KEY", sc.key);
        String response = null;
        try {
            // No status check is made here, so an error response's body is returned as text too.
            response = EntityUtils.toString(httpClient.execute(post).getEntity());
        } catch (Exception e) {
            Logger.logException(TAG, "post", e);
        } finally {
            if (httpClient != null){
                if (httpClient.getConnectionManager()!= null){
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }
        return response;
    }
}
