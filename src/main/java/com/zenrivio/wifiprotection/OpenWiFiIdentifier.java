/*
 * Background service that reacts to connectivity changes by deciding whether to watch the current
 * WiFi network. handleRequest registers two local receivers once. Then, on each
 * CONNECTIVITY_CHANGE, it either stops monitoring, disconnects from a blacklisted access point, or
 * starts the periodic MonitorNetwork scan and, for an open network, launches
 * OpenWifiQueryActivity. Monitoring start and stop share the static mScanRunning flag under a lock
 * on TAG, so a repeated start or stop is a no-op and TrafficCounter sees one session per
 * start/stop pair. The receivers let settings toggle protection, and let ARP issue reports open
 * ARPDetectionQueryActivity after closing any open WiFi prompt.
 */
package com.zenrivio.wifiprotection;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.commandService.BaseWSService;
import com.zenrivio.commandService.NetworkMgr;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.BitSet;
import java.util.List;

public class OpenWiFiIdentifier extends BaseWSService {

    /**
     * Milliseconds per second, used to convert the configured scan duration.
     */
    private static final long ONE_SECONDS = 1000L;
    /**
     * Static, so every instance and the static helpers see the same running state; it is only read
     * and written inside synchronized (TAG).
     */
    private static boolean mScanRunning = false;

    /**
     * Static, so the two local receivers are registered once per process on the first request with
     * an action, not on every request.
     */
    private static boolean mRegisterBroadcast = true;

    /**
     * Number of ARP issues already handled; an incoming report opens a dialog only when its
     * counter extra is larger than this.
     */
    private static int mArpIssueCounter = 0;
    /**
     * Name of the class for logging purposes
     */
    private static final String TAG = "OpenWiFiIdentifier";

    /**
     * Reads the configured scan duration in seconds and clamps it to 1..60 before converting to
     * milliseconds: 0 or -5 gives 1000, 30 gives 30000, 90 gives 60000.
     */
    private
    long getScanInterval() {
        long duration =  ConfigManager.getInstance(getApplicationContext()).getARPScanDuration();
        if(duration <= 60) {
            if(duration <= 0)
                duration = 1;
        }else {
            duration = 60;
        }
        return  duration * ONE_SECONDS;
    }
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Returns true when the connected network matches a saved configuration that allows none of
     * the WPA-EAP, WPA-PSK, IEEE 802.1X or WPA2-PSK key management schemes. Returns false when the
     * WifiManager, connection info, SSID or configured list is unavailable, or when no saved
     * configuration matches.
     */
    private boolean isConnectedToOpenWiFi() {
        // Get Current WiFi Manager Object

        WifiManager wifiMgr = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr == null)
            return false;
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        if (wifiInfo == null)
            return false;
        String connectedWiFiSSID = wifiInfo.getSSID();
        // Get the networks configured on the device
        List<WifiConfiguration> netConfs = wifiMgr.getConfiguredNetworks();

        // Now check for "open WiFi networks

        if (netConfs == null || connectedWiFiSSID == null)
            return false;
        for (WifiConfiguration netConf : netConfs) {

            if (netConf == null)
                continue;

            // The connected SSID is usually reported in double quotes, so it is compared
            // case-insensitively against the saved SSID both wrapped in quotes and as stored.
            if (!connectedWiFiSSID.equalsIgnoreCase("\"" + netConf.SSID + "\"")
                    && !connectedWiFiSSID.equalsIgnoreCase("" + netConf.SSID))
                continue;
            BitSet bs = netConf.allowedKeyManagement;

            // Indices follow WifiConfiguration.KeyMgmt: 1 WPA_PSK, 2 WPA_EAP, 3 IEEE8021X, 4
            // WPA2_PSK.
            boolean isWPA_EAP = bs.get(2);
            boolean isWPA_PSK = bs.get(1);
            boolean isIEEE8021X = bs.get(3);
            boolean isWPA2_PSK = bs.get(4);

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "isWPA_EAP = " + isWPA_EAP);
                Logger.d(TAG, "isWPA_PSK = " + isWPA_PSK);
                Logger.d(TAG, "isIEEE8021X = " + isIEEE8021X);
                Logger.d(TAG, "isWPA2_PSK = " + isWPA2_PSK);

            }

            // No key management scheme set: the network is open
            if (!isWPA_EAP && !isWPA_PSK && !isIEEE8021X && !isWPA2_PSK) {
                return true;
            }

        }
        // Reached when nothing matched or when every matching entry uses some key management
        // scheme.
        return false;
    }

    /**
     * Handles the user toggling protection: an Action_Value extra of true re-runs the connectivity
     * path, and false stops monitoring. Intents without extras are ignored.
     */
    private final BroadcastReceiver mWiFiProtectionDisable = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Got intent - " + intent.getAction());
            }

            if (isValidIntent(intent,
                    "WIFI_PROTECTION_USER_SETTINGS") == false)
                return;
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                boolean oper = bundle.getBoolean("Action_Value");
                settingsAction(oper);
            }

        }
    };

    /**
     * Handles ARP issue reports. While an ARP dialog is already shown, the report is only counted.
     * Otherwise any open WiFi prompt is told to close via the com.net.wifi.issue.popUp local
     * broadcast, and a new ARP dialog is launched with the two access point names.
     */
    private final BroadcastReceiver mArpIssueDetected = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "IssueDetected Got intent - " + intent.getAction());
            }

            if (isValidIntent(intent,
                    "WIFI_PROTECTION_ARP_ISSUE_DETECTED") == false)
                return;
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                if (ARPDetectionQueryActivity.queryActive()) {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, "Query already active" + intent.getAction());
                    }
                    mArpIssueCounter++;
                } else {

                    if(OpenWifiQueryActivity.queryActive()) {
                        Intent filter_actions = new Intent(
                                "com.net.wifi.issue.popUp");
                        LocalBroadcastManager.getInstance(
                                getApplicationContext()).sendBroadcast(filter_actions);
                    }

                    String connect_AP = bundle.getString("connect_AP");
                    String clashed_AP = bundle.getString("clashed_AP");

                    // Only reports newer than those already handled open a dialog. For example,
                    // counter 1 with mArpIssueCounter 0 launches the dialog and raises the count
                    // to 1, so a repeat report with counter 1 is dropped.
                    if(bundle.getInt("counter") > mArpIssueCounter) {
                        Intent tmp = new Intent(OpenWiFiIdentifier.this, ARPDetectionQueryActivity.class);
                        tmp.putExtra("connect_AP", connect_AP);
                        tmp.putExtra("clashed_AP", clashed_AP);
                        // Needed because the activity is started from a service context, which has
                        // no task of its own.
                        tmp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(tmp);
                        mArpIssueCounter++;
                    }
                }
            }

        }
    };

    /**
     * True only for a non-null intent whose action equals the expected one exactly.
     */
    private boolean isValidIntent(final Intent intent,
                                  final String intentAction) {
        return intent != null && intent.getAction() != null
                && intent.getAction().equals(intentAction);

    }

    /**
     * Enabling sends this service a synthetic CONNECTIVITY_CHANGE whose noConnectivity reflects
     * the current network state, so handleRequest makes the same decision as for a real
     * connectivity change. Disabling only stops the scan; the service itself keeps running.
     */
    private synchronized void settingsAction(final boolean oper) {

        if (oper) {
            Context context = getApplicationContext();
            boolean connected = NetworkMgr.isConnected(context);
            Intent intent = QuaveVexIntents.CONNECTIVITY_CHANGE
                   .toIntent(context).setClass(context, OpenWiFiIdentifier.class)
                    .putExtra("noConnectivity", !connected);
            context.startService(intent);
        } else {
            stopMonitorNetwork();
        }
    }

    /**
     * Starts the TrafficCounter session and schedules MonitorNetwork through AlarmManager. It
     * returns early if a scan is already running, so repeated connectivity events neither
     * reschedule the alarm nor restart the counter.
     */
    private void startMonitorNetwork() {
        synchronized (TAG) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Starting Monitoring ARPTABLE");
            }

            if (mScanRunning == true)
                return;
            else
                mScanRunning = true;

            long interval = getScanInterval();

            TrafficCounter.getInstance().protectionStarts();

            Intent TrafficScan = new Intent(getApplicationContext(),
                    MonitorNetwork.class);
            // Uses request code 0 with FLAG_UPDATE_CURRENT; stopNetworkScan builds the same Intent
            // and request code, so its PendingIntent matches this one when cancelling.
            PendingIntent sender = PendingIntent.getService(
                    getApplicationContext(), 0, TrafficScan,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) getApplicationContext()
                    .getSystemService(Context.ALARM_SERVICE);

            // From API 19, MonitorNetwork is marked started and a single exact alarm fires after
            // one interval. Older releases use a repeating alarm that fires immediately and then
            // every interval.
            if (Build.VERSION.SDK_INT >= 19) {
                MonitorNetwork.startIt();
                AlarmUtils.setExact(am, AlarmManager.RTC,
                        System.currentTimeMillis() + interval, sender);
            } else {
                AlarmUtils.setRepeating(am, AlarmManager.RTC,
                        System.currentTimeMillis(), interval,
                        sender);
            }


            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Started Monitoring ARPTABLE");
            }

        }

    }

    /**
     * On API 19 and above this calls MonitorNetwork.stopIt; below that, it cancels the repeating
     * alarm by rebuilding the matching PendingIntent. It changes neither mScanRunning nor
     * TrafficCounter; only stopMonitorNetwork resets those.
     */
    public static
    void stopNetworkScan(Context context) {

        if (Build.VERSION.SDK_INT >= 19) {
            MonitorNetwork.stopIt();
        } else {
            Context ctx = context.getApplicationContext();

            PendingIntent sender;

            Intent stopScanIntent = new Intent(ctx,
                    MonitorNetwork.class);

            sender = PendingIntent.getService(ctx, 0,
                    stopScanIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) (ctx)
                    .getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
        }

    }

    /**
     * Counterpart of startMonitorNetwork and does nothing unless a scan is running. It stops the
     * scan, closes the TrafficCounter session, clears the MonitorNetwork cache and resets the
     * session's ignore-ARP flag.
     */
    public void stopMonitorNetwork() {
        synchronized (TAG) {
            Context ctx = getApplicationContext();

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Stoping ARPTABLE Monitor");
            }


            if(mScanRunning == false)
                return;
            else
                mScanRunning = false;

            stopNetworkScan(ctx);

            TrafficCounter.getInstance().protectionStops();
            MonitorNetwork.ClearCache();
            StateManager.getInstance(ctx).IgnoreARPInCurrentSession(false);

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Stopped Monitoring ARPTABLE");
            }
        }

    }

    /**
     * Entry point for each start request. Null intents or actions are ignored before the receivers
     * get registered.
     */
    @Override
    protected void handleRequest(Intent intent) {
        if(intent == null || intent.getAction() == null) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG,
                        "Got NULL intent or intentAction ignoring");
            }
            return;
        }
        else {
            if(mRegisterBroadcast == true) {

                mRegisterBroadcast = false;

                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                        mWiFiProtectionDisable,
                        new IntentFilter("WIFI_PROTECTION_USER_SETTINGS"));

                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                        mArpIssueDetected,
                        new IntentFilter("WIFI_PROTECTION_ARP_ISSUE_DETECTED"));

            }
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Got intent - " + intent.getAction());
            }

            if (QuaveVexIntents.CONNECTIVITY_CHANGE == QuaveVexIntents
                    .fromAction(intent.getAction())) {

                // Each connectivity change resets the session's ignore-ARP flag before the new
                // state is evaluated.
                StateManager.getInstance(getApplicationContext()).IgnoreARPInCurrentSession(false);

                boolean noConnectivity = intent.getBooleanExtra(
                        "noConnectivity", false);

                if (noConnectivity) {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, "Wifi Disconnected");
                    }
                    // Stops the scan, then stops this service, since nothing is monitored without
                    // a connection.
                    stopMonitorNetwork();
                    stopSelf();

                } else {
                    WifiManager wifiMgr = (WifiManager) getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);

                    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                    String bssId = wifiInfo.getBSSID();

                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, "Connected to WiFi");
                    }

                    // The blacklist is keyed by BSSID and the whitelist by SSID, matching how
                    // OpenWifiQueryActivity stores each choice. A blacklisted access point is
                    // disconnected without a prompt; a whitelisted one is monitored without a
                    // prompt.
                    if(PolicyManager.sharedInstance(getApplicationContext()).isBlackListedAP(bssId)) {
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.d(TAG, bssId + " is black listed AP");
                        }
                        stopMonitorNetwork();
                        ARPUtils.disconnectWiFi(wifiMgr);
                    }else if(PolicyManager.sharedInstance(getApplicationContext()).isWhiteListedAP(wifiMgr.getConnectionInfo().getSSID())) {
                        startMonitorNetwork();
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.d(TAG, wifiMgr.getConnectionInfo().getSSID() + " is white listed AP");
                        }
                    }else {
                        startMonitorNetwork();
                        // Monitoring starts regardless of the prompt. The open network prompt is
                        // shown only when neither that prompt nor the ARP dialog is on screen and
                        // the device is not locked.
                        if(isConnectedToOpenWiFi() && !OpenWifiQueryActivity.queryActive() && !ARPDetectionQueryActivity.queryActive()
                                && !PolicyManager.sharedInstance(getApplicationContext()).isDeviceLocked()) {
                            Intent dialog_intent = new Intent();
                            dialog_intent.setClass(this, OpenWifiQueryActivity.class);
                            dialog_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(dialog_intent);
                        }
                    }
                }
            }
        }
    }

}
