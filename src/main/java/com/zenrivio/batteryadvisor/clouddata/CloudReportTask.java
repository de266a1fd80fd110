/*
 * Sends this device's collected battery report to the report server. The local report is cleared
 * only when the server answers 200 with a body. execute checks connectivity, then asks
 * DataCollectionManager for the report JSON. report posts that JSON to a URL built from the server
 * address and the device's ANDROID_ID. Errors are logged, mostly at debug level only, and the
 * report is left in place for a later run.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.network.CommonHttpClient;
import com.zenrivio.newphoneutility.DataCollectionManager;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class CloudReportTask implements CloudTask {

    private static final String TAG = "CloudReportTask";
    
    private Context mContext;

    public CloudReportTask(Context context){
        mContext = context.getApplicationContext();
    }
    
    /**
     * Builds addr + ANDROID_ID + "/battery/status". Any exception gives null, and report then
     * returns without sending.
     */
    private HttpPost createHttpPost(ServerConfig server){
        HttpPost httpPost = null;
        
        try {
            String androidID = Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String url = server.addr + androidID + "/battery/status";
            if(Logger.isLoggable(TAG, Log.DEBUG)){
                Logger.log(TAG, url);
            }
            httpPost = new HttpPost(url);
            httpPost.addHeader("X-McAfee-REP-API", server.apiVer);
            httpPost.addHeader("X-McAfee-REP-APINAME", server.apiName);
            httpPost.addHeader("X-McAfee-MAC-KEY", server.key);
        } catch (Exception e) {
            if(Logger.isLoggable(TAG, Log.DEBUG)){
                Logger.log(TAG, "", e);
            }
        }
        
        return httpPost;
    }
    
    private void report(ServerConfig server, JSONObject jsonReq) {
        // A null report or server ends the call before any URL or client is built.
        if(server == null || jsonReq == null){
            if(Logger.isLoggable(TAG, Log.DEBUG)){
                Logger.log(TAG, "server = " + server + " jsonObj = " + jsonReq);
            }
            return;
        }
        
        HttpPost httpPost = createHttpPost(server);
        if(httpPost == null){
            Logger.log(TAG, "httpPost = " + null);
            return;
        }
        
        if(Logger.isLoggable(TAG, Log.DEBUG)){
            Logger.log(TAG, jsonReq.toString());
        }

        try {
            // If the body cannot be encoded, the method returns before a client is created, so
            // there is nothing to shut down.
            StringEntity se = new StringEntity(jsonReq.toString(), "UTF-8");
            se.setContentType("application/json");
            httpPost.setEntity(se);
        } catch (UnsupportedCharsetException e) {
            Logger.log(TAG, "", e);
            return;
        }
        
        CommonHttpClient client = new CommonHttpClient(mContext);
        Logger.log(TAG, "send report to server.");

        try {
            // Status codes are logged only at debug level; the non-debug log above only records
            // that a send was attempted.
            HttpResponse httpResp = client.execute(httpPost);

            if(Logger.isLoggable(TAG, Log.DEBUG)){
                if(httpResp != null && httpResp.getStatusLine() != null){
                    Logger.log(TAG, "response code = " + httpResp.getStatusLine().getStatusCode());
                }
            }
            
            if (null != httpResp) {
                StatusLine state = httpResp.getStatusLine();
                HttpEntity entity = httpResp.getEntity();

                // Any other status keeps the collected data, so the next run sends it again.
                if (null != state && null != entity && HttpStatus.SC_OK == state.getStatusCode()) {
                    // if upload succeeded, clear the report data
                    DataCollectionManager.getInstance(mContext).clearReport();
                }
            }
        } catch (ClientProtocolException e) {
            if(Logger.isLoggable(TAG, Log.DEBUG)){
                Logger.log(TAG, "", e);
            }
        } catch (Exception e) {
            if(Logger.isLoggable(TAG, Log.DEBUG)){
                Logger.log(TAG, "", e);
            }
        } finally {
            if (null != client) {
                // The connection manager is shut down after every post, including failed ones,
                // since each report uses its own client.
                ClientConnectionManager manager = client.getConnectionManager();
                if (null != manager) {
                    manager.shutdown();
                }
            }
        }
    }
    
    @Override
    public void execute(ServerConfig server) {
        
        // When offline, the report is not built at all and the skip is logged at normal level.
        if(CloudUtil.networkAvailable(mContext)) {
            // Exceptions from building the report are caught here and logged only at debug level,
            // so they never reach CloudClient's Throwable handler.
            try {
                JSONObject jsonObj = DataCollectionManager.getInstance(mContext).report();
                report(server, jsonObj);
            } catch (Exception e) {
                if(Logger.isLoggable(TAG, Log.DEBUG)){
                    Logger.log(TAG, "", e);
                }
            }
        }else {
            Logger.log(TAG, "Network isn't available, ignore this report trigger.");
        }
    }

}
