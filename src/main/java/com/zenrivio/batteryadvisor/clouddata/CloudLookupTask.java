/*
 * Sends the list of user-installed apps to the lookup server and passes the per-app results it
 * returns to DataFromCloudTable. execute first builds the JSON payload from PackageManager. It
 * makes no network call when there are no non-system apps or no connection. Otherwise it posts to
 * a URL made from the server address and the URL-encoded device model. The parsed list is stored
 * only when it is non-empty. Failures at any step end the run quietly, and the stored data stays
 * as it was.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.rank.utils.ApplicationManagement;
import com.zenrivio.network.CommonHttpClient;

import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CloudLookupTask implements CloudTask {

    private static final String TAG = "CloudLookupTask";
    
    private Context mContext;

    public CloudLookupTask(Context context){
        mContext = context.getApplicationContext();
    }
    
    /**
     * Builds addr + encoded model + "/apps". For example, a model of "Pixel 7" encodes to
     * "Pixel+7", giving addr + "Pixel+7/apps". The method returns null if encoding fails, and
     * lookup then skips the request.
     */
    private HttpPost createHttpPost(ServerConfig server){
        HttpPost httpPost = null;
        String model = Build.MODEL;
        try {
            model = URLEncoder.encode(model, "UTF-8");
            String url = server.addr + model + "/apps";
            if(Logger.isLoggable(TAG, Log.DEBUG)){
                Logger.log(TAG, url);
            }
            httpPost = new HttpPost(url);
            // The API version, API name and key from ServerConfig go in request headers, not in
            // the URL.
            httpPost.addHeader("X-McAfee-REP-API", server.apiVer);
            httpPost.addHeader("X-McAfee-REP-APINAME", server.apiName);
            httpPost.addHeader("X-McAfee-MAC-KEY", server.key);
        } catch (UnsupportedEncodingException e) {
            Logger.log(TAG, "", e);
        }
        
        return httpPost;
    }
    
    /**
     * Never returns null. If an exception occurs partway through, the apps collected so far are
     * returned, which may be an empty list.
     */
    private List<PayLoadObj> getInstallApps() {

        List<PayLoadObj> apps = new LinkedList<PayLoadObj>();
        PackageManager pm = null;
        List<PackageInfo> packs = null;

        try {
            pm = mContext.getPackageManager();
            if (pm != null) {
                packs = pm.getInstalledPackages(0);
                if (packs != null) {
                    for (PackageInfo pi : packs) {
                        PayLoadObj appInfo = new PayLoadObj();
                        if(Logger.isLoggable(TAG, Log.DEBUG)){
                            Logger.log("getInstallApps", "info.packageName:"
                                    +pi.packageName+";info.versionCode:"+pi.versionCode);
                        }
                        // System apps, as decided by ApplicationManagement from the uid and
                        // package name, are left out of the payload.
                        if(ApplicationManagement.isSystemApp(mContext, pi.applicationInfo.uid, pi.packageName)){
                            continue;
                        }
                        appInfo.setPackagename(pi.packageName);
                        appInfo.setVersion(pi.versionCode);
                        apps.add(appInfo);
                        if(Logger.isLoggable(TAG, Log.DEBUG)){
                            Logger.log(TAG, "info.packageName:"
                                    +pi.packageName+";info.versionCode:"+pi.versionCode);
                        }
                    }
                }
            }

        } catch (Exception ex) {
        }
        return apps;
    }
    
    /**
     * Returns the response body only for a 200 status with an entity; every other outcome returns
     * null.
     */
    private String lookup(ServerConfig server, JSONObject jsonReq) {
        
        HttpPost httpPost = createHttpPost(server);
        String jsonResp = null;
        
        if(httpPost != null){
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.log(TAG, jsonReq.toString());
            }

            try {
                StringEntity se = new StringEntity(jsonReq.toString(), "UTF-8");
                se.setContentType("application/json");
                httpPost.setEntity(se);
            } catch (UnsupportedCharsetException e) {
                // Stops before any client is created when the body cannot be encoded.
                return null;
            }
            
            CommonHttpClient client = null;

            try {
                client = new CommonHttpClient(mContext);
                HttpResponse httpResp = client.execute(httpPost);

                if (null != httpResp) {
                    StatusLine state = httpResp.getStatusLine();
                    HttpEntity entity = httpResp.getEntity();

                    // Non-200 responses or responses without an entity leave jsonResp null, so
                    // execute stores nothing.
                    if (null != state && null != entity && HttpStatus.SC_OK == state.getStatusCode()) {
                        jsonResp = EntityUtils.toString(httpResp.getEntity());
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.log(TAG, jsonResp);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.log(TAG, "HTTP execute error", e);
            } finally {
                if (null != client) {
                    ClientConnectionManager manager = client.getConnectionManager();
                    if (null != manager) {
                        manager.shutdown();
                    }
                }
            }
        }

        return jsonResp;
    }

    private JSONObject prepareJsonRequest(Context context) {

        List<PayLoadObj> installApps = getInstallApps();
        JSONObject json = null;
        // An empty app list gives null, which execute treats as nothing to send.
        if (installApps != null && !installApps.isEmpty()) {
            json = JsonFormat.getPayLoadJSONObj(context, installApps);
        }

        return json;
    }

    private void storeToDB(List<CloudAppsData> cloudAppsDataList){

        // Only called with a non-empty list, so an empty or failed response never reaches the
        // table.
        new DataFromCloudTable(mContext).clearAndSet(cloudAppsDataList);
    }

    @Override
    public void execute(ServerConfig config) {

        if (Logger.isLoggable("BatteryDrain", 0)) {
            Logger.log("BatteryDrain", "CloudLookupTask execute run!");
        }
        // The payload is built before the network check, so the package scan runs even when
        // offline.
        JSONObject json = prepareJsonRequest(mContext);
        // network available ?
        if(json != null && CloudUtil.networkAvailable(mContext)) {
            String jsonResp = lookup(config, json);
            if (jsonResp != null) {
                List<CloudAppsData> cloudAppsDataList = JsonFormat.jsonToObj(mContext, jsonResp);
                if (cloudAppsDataList != null && cloudAppsDataList.size() > 0) {
                    storeToDB(cloudAppsDataList);
                }
            }
        }
    }
}
