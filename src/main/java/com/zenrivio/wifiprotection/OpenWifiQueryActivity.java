/*
 * Dialog shown when OpenWiFiIdentifier finds the device on an open WiFi network, asking whether to
 * stay connected or disconnect, with a checkbox to remember the choice. Each button stores a
 * QueryResult in the static query field, and handleUserAction applies it (whitelist, blacklist,
 * disconnect or nothing) and finishes the activity; an analytics event is then reported. The
 * static isQueryActive flag, set in onCreate and cleared in onDestroy, lets OpenWiFiIdentifier
 * avoid opening a second prompt. The dialog also closes itself when connectivity is lost or when
 * an ARP issue broadcast asks it to make way for the ARP dialog.
 */
package com.zenrivio.wifiprotection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.widget.CheckBox;
import com.ixsarix.activities.DialogActivity;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.utils.QuaveVexIntents;

import java.lang.ref.WeakReference;

public class OpenWifiQueryActivity extends DialogActivity {
    /**
     * The user's choice. UNKNOWN is the initial value and, like REMAIN_CONNECTED, leads to no
     * action.
     */
    public enum QueryResult {
        UNKNOWN, REMAIN_CONNECTED, DISCONNECT_CURRENT, BLACKLIST_IT, WHITELIST_IT;
    }

    private static String TAG = OpenWifiQueryActivity.class.getSimpleName();
    /**
     * Read by OpenWiFiIdentifier through queryActive(); true from onCreate until onDestroy.
     */
    private static boolean isQueryActive = false;
    /**
     * Static, so it keeps the last choice across instances; each button click overwrites it before
     * handleUserAction reads it.
     */
    private static QueryResult query = QueryResult.UNKNOWN;
    /**
     * Points at the current instance without keeping it from being collected; set in onCreate and
     * cleared in onDestroy.
     */
    public static WeakReference<OpenWifiQueryActivity> mWeakReference = null;


    /**
     * Registered for the system CONNECTIVITY_ACTION broadcast; when the action maps to
     * CONNECTIVITY_CHANGE with noConnectivity set, the dialog closes because there is no longer a
     * network to ask about.
     */
    private final BroadcastReceiver disconnectReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Intent recieved ["+intent.getAction().toString()+"]");
            }

            QuaveVexIntents eventIntent = QuaveVexIntents.fromAction(intent
                    .getAction());
            if (QuaveVexIntents.CONNECTIVITY_CHANGE == eventIntent) {
                boolean noConnectivity = intent
                        .getBooleanExtra("noConnectivity",
                                false);
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "No Connectivity is [" + noConnectivity + "]");
                }
                if (noConnectivity) {
                    finish();
                }
            }
        }
    };
    
    
    /**
     * Receives the com.net.wifi.issue.popUp local broadcast that OpenWiFiIdentifier sends before
     * opening the ARP dialog, and finishes the instance held by mWeakReference.
     */
    private final BroadcastReceiver spoofingDetectedReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Intent recieved ["+intent.getAction().toString()+"]");
            }

            if (intent == null || intent.getAction() == null
    				|| mWeakReference == null || mWeakReference.get() == null)
    			return;
            mWeakReference.get().finish();
        }
    };

    /**
     * Applies the stored choice, then finishes in every case. Whitelisting remembers the SSID.
     * Blacklisting remembers the BSSID and then, like a plain disconnect, stops the scan and drops
     * the WiFi connection. OpenWiFiIdentifier checks the same keys on the next connection.
     */
    private void handleUserAction() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "user selection is [" + query.toString() + "]");
        }

        WifiManager wifiMgr = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        switch (query) {
            case REMAIN_CONNECTED:
            case UNKNOWN:
                break;
            case DISCONNECT_CURRENT:
                OpenWiFiIdentifier.stopNetworkScan(this);
                ARPUtils.disconnectWiFi(wifiMgr);
                break;
            case WHITELIST_IT:
                PolicyManager.sharedInstance(getApplicationContext()).addWiFiInRememberList(wifiMgr.getConnectionInfo().getSSID(), false);
                break;
            case BLACKLIST_IT:
                PolicyManager.sharedInstance(getApplicationContext()).addWiFiInRememberList(wifiMgr.getConnectionInfo().getBSSID(), true);
                OpenWiFiIdentifier.stopNetworkScan(this);
                ARPUtils.disconnectWiFi(wifiMgr);
                break;
            default:
                break;
        }

        this.finish();
    }

    /**
     * Polled by OpenWiFiIdentifier before launching this dialog or the ARP dialog.
     */
    public static boolean queryActive() {
        return isQueryActive;
    }
    
    /**
     * Sends a screen-view report when the dialog opens, but only if the report manager is
     * available.
     */
    private void reportScreenOpenWifiAlert(Context context) {
        ReportManager manager = new ReportManagerDelegate(context);
        if (manager.isAvailable()) {
            Report report = ReportBuilder.build("screen");
            report.putField("screen",
                    "Wi-Fi Security - Open Wi-Fi Alert");
            report.putField("feature",
                    "Security");
            report.putField("userInitiated", "");

            manager.report(report);
            Logger.d("REPORT", "reportScreenOpenWifiAlert");
        }
    }
    
    /**
     * Left empty, so the back key does not dismiss the dialog; only a button, lost connectivity or
     * the ARP broadcast closes it.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Logger.d(TAG, "OpenWifiQueryActivity:: OnCreate");
        super.onCreate(savedInstanceState);

        // Set before the receivers are registered, so spoofingDetectedReciever can reach this
        // instance as soon as it fires.
        mWeakReference = new WeakReference<OpenWifiQueryActivity>(this);

        registerReceiver(disconnectReciever, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

        LocalBroadcastManager.getInstance(this).registerReceiver(spoofingDetectedReciever,
                new IntentFilter("com.net.wifi.issue.popUp"));

        isQueryActive = true;

        setContentView(R.layout.open_wifi_query_view);

        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        String SSID = wifiManager.getConnectionInfo().getSSID();

        // Masking each colour with 0xFFFFFF drops the alpha byte so that %06X prints exactly six
        // hex digits; for example, 0xFFFFFFFF becomes FFFFFF. The SSID is placed in bold, in its
        // own colour, between the title and the question text.
        Spanned textToDisplayModded = Html.fromHtml(String
                .format("<font color=\"#%06X\">%s</font> <font color=\"#%06X\"><b>%s</b></font> <font color=\"#%06X\">%s</font>",
                        getResources().getColor(R.color.text_white) & 0xFFFFFF, getString(R.string.wifi_open_screen_title),
                        getResources().getColor(R.color.subtext_disabled_feature) & 0xFFFFFF, SSID,
                        getResources().getColor(R.color.text_white) & 0xFFFFFF,
                        getString(R.string.wifi_open_screen_Query)));

        ((TextView) findViewById(R.id.ScreenSubTitle)).setText(textToDisplayModded);

        // Remember checkbox: when checked, the buttons blacklist or whitelist the network instead
        // of acting only on this connection.
        final CheckBox choice = (CheckBox) findViewById(R.id.ws_remember_choice);

        Button button_disconnect = (Button) findViewById(R.id.button_disconnect);
        button_disconnect.setOnClickListener(new View.OnClickListener() {

            private void reportEventDisconnectWifi(Context context) {
                ReportManager manager = new ReportManagerDelegate(context);
                if (manager.isAvailable()) {
                    Report report = ReportBuilder.build("event");
                    report.putField("event",
                            "wifi_security_disconnect");
                    report.putField("feature",
                            "Security");
                    report.putField("category",
                            "Web Security");
                    report.putField("action",
                            "Disconnect Wi-Fi");
                    report.putField("screen",
                            "Wi-Fi Security - Open Wi-Fi Alert");
                    if (choice.isChecked()) {
                        report.putField("label",
                                "Remember");
                    }
                    report.putField("interactive",
                            "true");
                    report.putField("userInitiated", "true");
                    report.putField("&cd20", "true");

                    manager.report(report);
                    Logger.d("REPORT", "reportEventDisconnectWifi");
                }
            }

            @Override
            public void onClick(View v) {
                // Checked turns the disconnect into BLACKLIST_IT; unchecked gives
                // DISCONNECT_CURRENT.
                if (choice.isChecked()) {
                    query = QueryResult.BLACKLIST_IT;
                } else {
                    query = QueryResult.DISCONNECT_CURRENT;
                }

                handleUserAction();
                // Runs after handleUserAction has called finish; finish only schedules
                // destruction, so the checkbox state can still be read for the report label.
                reportEventDisconnectWifi(getApplicationContext());
            }
        });

        Button button_connect = (Button) findViewById(R.id.button_connect);
        button_connect.setOnClickListener(new View.OnClickListener() {
            private void reportEventConnectWifi(Context context) {
                ReportManager manager = new ReportManagerDelegate(context);
                if (manager.isAvailable()) {
                    Report report = ReportBuilder.build("event");
                    report.putField("event",
                            "wifi_security_remain_connected");
                    report.putField("feature",
                            "Security");
                    report.putField("category",
                            "Web Security");
                    report.putField("action",
                            "Remain On Wi-Fi");
                    report.putField("screen",
                            "Wi-Fi Security - Open Wi-Fi Alert");
                    if (choice.isChecked()) {
                        report.putField("label",
                                "Remember");
                    }
                    report.putField("interactive",
                            "true");
                    report.putField("userInitiated", "true");
                    report.putField("&cd20", "true");

                    manager.report(report);
                    Logger.d("REPORT", "reportEventConnectWifi");
                }
            }

            @Override
            public void onClick(View v) {
                // Checked whitelists the SSID so later connections skip the prompt; unchecked
                // stays connected for this session only.
                if (choice.isChecked()) {
                    query = QueryResult.WHITELIST_IT;
                } else {
                    query = QueryResult.REMAIN_CONNECTED;
                }

                handleUserAction();
                reportEventConnectWifi(getApplicationContext());
            }
        });
        reportScreenOpenWifiAlert(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Cleared first so OpenWiFiIdentifier may show a new prompt. Both receivers are then
        // unregistered to match their registration in onCreate.
        isQueryActive = false;
        if (mWeakReference != null) {
            mWeakReference.clear();
            mWeakReference = null;
        }
        unregisterReceiver(disconnectReciever);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(spoofingDetectedReciever);
        super.onDestroy();
    }
}
