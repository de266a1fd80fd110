/*
 * Pushes settings from the phone to a paired watch through the Wearable Data API and checks which
 * watch nodes are connected. Callers build a PutDataMapRequest, and sendDataMap stamps it. It then
 * either sends over the shared sendClient or builds and connects a new client whose onConnected
 * callback sends the data. sendData disconnects that client after each put, so a later send
 * usually reconnects. checkConnectedNodes uses a separate nodeClient and writes its results into
 * StateManager.
 */
package com.lorberia.sync;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;

import java.util.List;

public final class WearSyncManager {
    /**
     * Eagerly created singleton; the two client fields below are shared by every caller.
     */
    private static WearSyncManager instance = new WearSyncManager();
    private final String tag = WearSyncManager.class.getSimpleName();
    /**
     * Client for data sends, replaced on every reconnect; nodeClient is the one used for node
     * checks.
     */
    private GoogleApiClient sendClient = null;
    private GoogleApiClient nodeClient = null;

    private WearSyncManager() {
    }

    public static WearSyncManager getInstance() {
        return instance;
    }

    private void sendData(PutDataMapRequest dataMap) {
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.debug(tag, "prepareDataAndSend");
        }
        // The pending result of putDataItem is not awaited; the client is disconnected right after
        // queueing, which makes the next sendDataMap reconnect.
        if (dataMap != null) {
            PutDataRequest putRequest = dataMap.asPutDataRequest();
            Wearable.DataApi.putDataItem(sendClient, putRequest);
            sendClient.disconnect();
            Logger.debug(tag, "sending Data");
        }

    }

    private void connectAndSend(final Context context, final PutDataMapRequest dataMap) {
        // The one-element array lets the anonymous callbacks reach the client built in this same
        // expression.
        final GoogleApiClient[] client = new GoogleApiClient[1];
        sendClient = client[0] = new GoogleApiClient.Builder(context.getApplicationContext()).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnectionSuspended(int status) {
                if (Logger.isLoggable(tag, Log.DEBUG)) {
                    Logger.debug(tag, "onConnectionSuspended: " + status);

                }
            }

            @Override
            public void onConnected(Bundle bundle) {
                if (Logger.isLoggable(tag, Log.DEBUG)) {
                    Logger.debug(tag, "onConnected: " + bundle);

                }
                // Reassigns the field to this client, since a later connectAndSend may have
                // replaced sendClient before this callback ran.
                sendClient = client[0];
                sendData(dataMap);
            }
        }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            // Failure is only logged; the data map is dropped and not retried.
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if (Logger.isLoggable(tag, Log.DEBUG)) {
                    Logger.debug(tag, "onConnectionFailed: " + result);

                }
            }
        }).addApi(Wearable.API).build();
        sendClient.connect();

    }

    /**
     * Reads the stored watch flags and sends them with the full settings payload.
     */
    public void sendNotificationState(Context context) {
        StateManager stateManager = StateManager.getInstance(context);
        boolean isNotify = stateManager.isNotifyWatchEnabled();
        boolean isVibrate = stateManager.isVibrateWatchEnabled();
        sendNotificationSettings(context, isNotify, isVibrate);

    }
    public void sendDataMap(Context context, PutDataMapRequest dataMap) {
        if ((context != null) && (dataMap != null)) {
            // A fresh timestamp makes each item differ, so resending identical settings still
            // changes the data item.
            dataMap.getDataMap().putLong("timestamp", System.currentTimeMillis());
            // No client, or a disconnected one, goes through connectAndSend; a live client sends
            // directly.
            if ((sendClient == null) || (!sendClient.isConnected())) {
                connectAndSend(context, dataMap);
            } else if (sendClient.isConnected()) {
                sendData(dataMap);
            }
        }
    }

    public void sendNotificationSettings(Context context, boolean on, boolean vibrate) {
        ConfigManager configManager = ConfigManager.getInstance(context);
        // Settings payload under the /notification/ path with action 8: the two caller flags plus
        // the login URL, registration, feature and license flags, and the alarm status, all read
        // at send time.
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/notification/");
        putDataMapRequest.getDataMap().putInt("action", 8);
        putDataMapRequest.getDataMap().putBoolean("notification_on_watch", on);
        putDataMapRequest.getDataMap().putBoolean("vibrate", vibrate);
        putDataMapRequest.getDataMap().putString("web_app_url", configManager.getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL));
        putDataMapRequest.getDataMap().putBoolean("registration", User.getBoolean(context, "user_registered"));
        putDataMapRequest.getDataMap().putBoolean("wave_secure_enabled", MSSComponentConfig.EWS.isEnabled(context));
        LicenseManagerDelegate licenseManager = new LicenseManagerDelegate(context);
        boolean checkValue = licenseManager.isFeatureEnabled(context.getString(R.string.feature_lock));
        putDataMapRequest.getDataMap().putBoolean("lock_enabled", checkValue);
        StateManager stateManager = StateManager.getInstance(context);
        putDataMapRequest.getDataMap().putBoolean("alarm_status", stateManager.getAlarmPolicy());
        putDataMapRequest.getDataMap().putBoolean("is_ws_premium", MSSComponentConfig.EWS.isPremium(context));
        sendDataMap(context, putDataMapRequest);
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.debug(tag, "Sending data");
            Logger.debug(tag, "Ixsarix Premium = " + MSSComponentConfig.EWS.isPremium(context));
        }

    }


    /**
     * Tells the watch, with its notification settings' action, whether the disconnect alerts and
     * the silent install are on.
     */
    public void notifyDisconnect(Context context, boolean disconnect, boolean silentInstall) {
        // Same path and action as sendNotificationSettings, but carries only the disconnect and
        // silent install flags.
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/notification/");
        putDataMapRequest.getDataMap().putInt("action", 8);
        putDataMapRequest.getDataMap().putBoolean("disconnect_enabled", disconnect);
        putDataMapRequest.getDataMap().putBoolean("silent_install", silentInstall);
        sendDataMap(context, putDataMapRequest);
    }

    /**
     * Drops the connections to the watch.
     */
    public void disconnect(Context context) {
        // Either client may still be null if no send or node check has run yet.
        if (sendClient != null) {
            sendClient.disconnect();
        }
        if (nodeClient != null) {
            nodeClient.disconnect();
        }
    }

    /**
     * Connects a new nodeClient and, once connected, lists nodes on AsyncExecutor, because await
     * blocks. A failed connection clears the connected-once flag, which lets the initialization
     * fragment try again on its next run.
     */
    public void checkConnectedNodes(final Context context) {
        StateManager stateManager = StateManager.getInstance(context);
        final GoogleApiClient[] client = new GoogleApiClient[1];
        nodeClient = client[0] = new GoogleApiClient.Builder(context.getApplicationContext()).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnectionSuspended(int status) {
            }

            @Override
            public void onConnected(Bundle bundle) {
                AsyncExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Ignores the cloud node: a list holding only it, or nothing at all,
                        // leaves the state untouched. Otherwise the first nearby non-cloud node
                        // marks the watch connected and stores its id; e.g. [cloud, watch(nearby)]
                        // picks watch. No nearby node also leaves the state untouched, and nothing
                        // here sets it to disconnected.
                        NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes(client[0]).await();
                        List<Node> node = null;
                        boolean isConnected = false;
                        Node remoteNode = null;
                        if (null != result) {
                            node = result.getNodes();
                            // only the cloud node or nothing at all means no wearable is attached
                            if (((node.size() == 1) && (node.get(0).getId().equalsIgnoreCase("cloud")))
                                    || (node.size() == 0)) {

                            } else {
                                for (int i = 0; i < node.size(); i++) {

                                    if ((node.get(i).isNearby())
                                            && (!node.get(i).getId().equalsIgnoreCase("cloud"))) {
                                        remoteNode = node.get(i);
                                        isConnected = true;
                                        break;
                                    }
                                }
                                if (isConnected) {
                                    stateManager.setWearConnectedOnce(true);
                                    stateManager.setWearConnected(true);
                                    if (remoteNode != null) {
                                        stateManager.setConnectedWearableId(remoteNode.getId());
                                    }
                                }
                            }

                        }
                        // The node client is disconnected after the lookup, whatever its outcome.
                        client[0].disconnect();
                    }
                });


            }
        }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                stateManager.setWearConnectedOnce(false);
            }
        }).addApi(Wearable.API).build();
        nodeClient.connect();

    }

}
