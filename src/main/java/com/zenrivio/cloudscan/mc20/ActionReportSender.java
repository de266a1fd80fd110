/*
 * Uploads stored action reports to the action server on a background thread, with only one upload
 * running at a time. When no usable network is available, setToServer only marks the scheduled
 * report as missed, which ActionReportManager.onNetworkChanged acts on later. Otherwise it builds
 * batched requests from the pending reports in CloudReputationDB and posts them in turn. A batch
 * is deleted from the database only after an HTTP 200 response with a body, so failed batches stay
 * pending for a later run.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.network.CommonHttpClient;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class ActionReportSender {
    private static final String TAG = "ActionReportSender";
    
    /**
     * SYNC_OBJ guards isRunning, the single-upload flag shared by all callers.
     */
    private static Object SYNC_OBJ = new Object();
    private static boolean isRunning = false;
    
    /**
     * Reads all pending reports and splits them into request batches.
     */
    private static List<ActionReportRequest> generatePendingReports(Context ctx) {
        List<ActionReport> list = CloudReputationDB.getInstance(ctx).getPendingActionReport();
        return ActionReportRequestGenerator.createRequest(ctx, list);
    }
    
    /**
     * Requires Wi-Fi when the manager limits reporting to Wi-Fi, and any connection otherwise;
     * this also creates the manager singleton if it does not exist yet.
     */
    private static boolean isSendingAvailable(Context ctx) {
        boolean available = false;
        ActionReportManager rmgr = ActionReportManager.getInstace(ctx);
        
        if (rmgr.isReportOnlyByWifiEnabled()) {
            available = ClientUtils.isWiFiConnected(ctx);
        } else {
            available = ClientUtils.isNetworkConnected(ctx);
        }
        
        return available;
    }
    
    /**
     * Returns at once if an upload is already running. The flag is set here and cleared when the
     * upload thread ends, even if setToServer throws.
     */
    public static void sendRequest(final Context ctx) {
        
        synchronized (SYNC_OBJ) {
            if (isRunning){
                return;
            } else {
                isRunning = true;
            }
        }
        
        // The upload runs off the caller's thread at minimum priority.
        Thread sendThread = new Thread(){
            public void run() {
                try {
                    setToServer(ctx);
                } finally {
                    synchronized (SYNC_OBJ) {
                        isRunning = false;
                    }
                }
            }
        };
        
        sendThread.setPriority(Thread.MIN_PRIORITY);
        sendThread.start(); 
    }
    
    private static void setToServer(Context ctx) {
        if (!isSendingAvailable(ctx)) {
            ConfigMgrFactory.getConfigMgr(ctx).setScheduledActionReportMissed(true);
        } else {
            // The missed flag is cleared before sending, so it stays set only while no usable
            // network was found.
            ConfigMgrFactory.getConfigMgr(ctx).setScheduledActionReportMissed(false);
        
            List<ActionReportRequest> requests = generatePendingReports(ctx);
            if (requests.size() > 0) {
                final HttpClient client = new CommonHttpClient(ctx);
                if (client != null) {
                    HttpResponse httpResponse = null;
                    for (ActionReportRequest r : requests) {
                        long beginTime = 0;
                        long endTime = 0;
                        HttpUriRequest request = r.request;
                        StatusLine statusLine = null;
                        HttpEntity entity = null;
                        try {
                            beginTime = System.currentTimeMillis();

                            // Each batch is posted on its own; an exception is logged and the loop
                            // goes on with the next batch.
                            httpResponse = client.execute(request);

                            endTime = System.currentTimeMillis();

                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                // Elapsed time in whole seconds by integer division, so 2500 ms
                                // logs 2.
                                Logger.debug(TAG, "Getting response spend " + (endTime - beginTime) / 1000 + " s");
                            }

                            if (null != httpResponse) {
                                statusLine = httpResponse.getStatusLine();
                                entity = httpResponse.getEntity();

                                /*
                                 * Release the Connections Release the underlying
                                 * connection so that the connection can be
                                 * re-used. Even the input stream has been read
                                 * completely
                                 */

                            }
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.debug(TAG, "send out reports: "
                                        + r.reports.size());
                            }

                            // With no status line or entity, or with any status other than 200,
                            // the batch's reports stay in the database.
                            if (statusLine != null && entity != null) {
                                int statusCode = statusLine.getStatusCode();
                                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                    Logger.debug(TAG, "StatusLine code = "
                                            + statusLine.getStatusCode() + " msg = "
                                            + statusLine.getReasonPhrase());
                                }
                                if (statusCode == HttpStatus.SC_OK) {
                                    // Removes exactly the reports carried by this request.
                                    CloudReputationDB.getInstance(ctx).removeActionReport(r.reports);
                                    continue;
                                }
                            }
                        } catch (Exception e) {
                            endTime = System.currentTimeMillis();

                            if (Logger.isLoggable(TAG, Log.WARN)) {
                                Logger.warn(TAG, "Getting response spend "
                                        + (endTime - beginTime) / 1000 + " s");
                            }
                            Logger.warn(TAG, "HTTP excepition ", e);
                        } finally {
                            // Consuming the entity releases the connection so the same client can
                            // serve the next batch.
                            if (entity != null) {
                                try {
                                    entity.consumeContent();
                                } catch (IOException e) {
                                    Logger.debug(TAG,"consumeContent exception ", e);
                                }
                            }
                        }

                    } // end of for

                    // Shuts the client's connections down after the last batch.
                    if (null != client.getConnectionManager()) {
                        client.getConnectionManager().shutdown();
                    }
                } // end of if client
            }
        }
    }

}
