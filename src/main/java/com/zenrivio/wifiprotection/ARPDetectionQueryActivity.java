/*
 * Shows a blocking prompt about two clashing access-point MACs and turns the user's answer into
 * stored Wi-Fi decisions. The MACs arrive under connect_AP and clashed_AP, the same keys
 * ARPTableMonitor puts in its collision broadcast. onCreate reads them from the launch intent or
 * the saved state, builds the message, may mirror it to a paired wearable, and wires two buttons;
 * a local wearable broadcast can supply the answer instead. Each path sets query and calls
 * handleUserAction, which applies the choice through StateManager, may disconnect, and always
 * finishes. A static flag and a weak reference expose the live instance, and a connectivity
 * receiver closes the prompt when the network drops.
 */
package com.zenrivio.wifiprotection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.intel.android.debug.Tracer;
import com.intel.android.concurrent.UiThreadUtils;
import com.zenrivio.provider.Product;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareUtils;
import com.zenrivio.widget.CheckBox;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.zenrivio.app.BaseActivity;
import com.ixsarix.utils.QuaveVexIntents;
import com.lorberia.sync.WearSyncManager;

import java.lang.ref.WeakReference;

public class ARPDetectionQueryActivity extends BaseActivity
{
    /* **********************************************************************************
     * class attributes.
     * *********************************************************************************/
    private static String TAG = ARPDetectionQueryActivity.class.getSimpleName();
    /**
     * Set in onCreate and cleared in onDestroy, and read through queryActive(); being static, it
     * is shared by every instance.
     */
    private static boolean isQueryActive = false;
    /**
     * Holds the wearable preference read in onCreate; it is true when the preference was never
     * written.
     */
    private boolean settings = false;
    public static final String MAIN_SETTINGS = "pref_wear_settings";

    /*
    * WeakReference to the running activity
    */
    public static WeakReference<ARPDetectionQueryActivity> mWeakReference;

    /*
     * Class Enums
     */
    public static enum QueryResult
    {
        /**
         * Initial value of query; handleUserAction does nothing for it except finish the activity.
         */
        UNKNOWN,
        REMAIN_CONNECTED,
        DISCONNECT_CURRENT,
        BLACKLIST_IT,
        WHITELIST_IT,
    }

    /**
     * Set by a button handler or the wear receiver immediately before handleUserAction reads it.
     */
    private QueryResult query = QueryResult.UNKNOWN;
    /**
     * Both MACs are empty strings until onCreate fills them; they are null if the launch extras
     * lack the key, since Bundle.getString returns null then.
     */
    private String mConnectedAp = "";
    private String mClashedAp = "";

    /**
     * Reads a boolean from the default shared preferences, with true as the default, so the
     * wearable prompt is on until the preference is turned off.
     */
    private boolean getSettingsValue(String id) {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(id, true);
    }
    /* **********************************************************************************
     * Broadcast receiver for connectivity change action
     * When there is no n/w connectivity, we would cancel this dialog
     * *********************************************************************************/
    private final BroadcastReceiver disconnectReciever = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(Tracer.isLoggable(TAG, Log.DEBUG))
            {
                Tracer.debug(TAG, "Intent recieved [" +
                        intent.getAction().toString() + "]");
            }
            // Maps the raw action to a known intent constant; only the connectivity-change action
            // is acted on.
            QuaveVexIntents intentToCheck = QuaveVexIntents.fromAction(intent.getAction());
            if (QuaveVexIntents.CONNECTIVITY_CHANGE == intentToCheck)
            {
                // EXTRA_NO_CONNECTIVITY defaults to false, so a broadcast without the extra never
                // closes the prompt.
                final boolean noConnectivity = intent.
                        getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false);
                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.debug(TAG, "No Connectivity is [" +
                            noConnectivity + "]");
                }
                if(noConnectivity) {
                    // Reaches the activity through the static weak reference rather than the
                    // enclosing instance; once onDestroy has cleared it, a late broadcast does
                    // nothing.
                    if(mWeakReference != null && mWeakReference.get() != null) {
                        ARPDetectionQueryActivity cls = mWeakReference.get();
                        cls.finish();
                    }
                }
            }
        }
    };
    /** *********************************************************************************
     * Broadcast receiver for the action chosen on the wearable
     ** *********************************************************************************/
    private final BroadcastReceiver wearActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.debug(TAG, "Intent recieved [" +
                        intent.getAction().toString() + "]");
            }
            // -1 is the default when the extra is absent, so such intents are ignored; 2, 1 and 4
            // map to BLACKLIST_IT, REMAIN_CONNECTED and WHITELIST_IT.
            int userResponse = intent.getIntExtra("wear_command_type", -1);
            if (userResponse > -1) {
                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.debug(TAG, "wearActionReceiver::Action = " + userResponse);
                }
                if(userResponse == 2) {
                    query = QueryResult.BLACKLIST_IT;
                }
                else if(userResponse == 1) {
                    query = QueryResult.REMAIN_CONNECTED;
                }
                else if (userResponse == 4) {
                    query = QueryResult.WHITELIST_IT;
                }
                // Any other non-negative value leaves query as it was, normally UNKNOWN, so
                // handleUserAction only closes the prompt.
                handleUserAction();
            }
        }
    };
    /* **********************************************************************************
     * Activity CallBacks
     * *********************************************************************************/
    @Override
    public void onBackPressed()
    {
    }

    /**
     * Saves both MACs so that a recreated activity restores them in onCreate instead of rereading
     * the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("connect_AP", mConnectedAp);
        outState.putString("clashed_AP", mClashedAp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Tracer.debug(TAG, "ARPDetectionQueryActivity:: OnCreate");
        super.onCreate(savedInstanceState);

        // Publishes this instance for code that reaches it statically, such as disconnectReciever;
        // onDestroy clears it.
        mWeakReference = new WeakReference<ARPDetectionQueryActivity>(this);
        isQueryActive = true;

        setContentView(R.layout.open_wifi_query_view);

        // Register for connectivity changes so that the dialog
        // is closed when the connection is lost

        registerReceiver(disconnectReciever,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // register wear action receiver
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(wearActionReceiver,
                new IntentFilter("com.mms.wear.arp_receiver"));

        // A fresh start takes the MACs from the intent extras; a restart takes them from the saved
        // bundle, with empty strings as the default.
        final Intent constructorIntent = getIntent();
        // The access points are read only when not restored
        // from a saved state
        if ( savedInstanceState == null && constructorIntent != null )
        {
            mConnectedAp = constructorIntent.getExtras()
                        .getString("connect_AP");
            mClashedAp = constructorIntent.getExtras()
                    .getString("clashed_AP");

        }
        else if ( savedInstanceState != null )
        {
            mConnectedAp = savedInstanceState.getString("connect_AP", "");
            mClashedAp = savedInstanceState.getString("clashed_AP", "");
        }
        String scanBssid;
        WifiManager wifimgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        scanBssid = wifimgr.getConnectionInfo().getBSSID();
        String msg = mConnectedAp;
        // If the current BSSID equals either MAC, the message shows the network's SSID instead of
        // the raw MAC; otherwise msg stays mConnectedAp.
        if( !TextUtils.isEmpty(scanBssid) &&
                (scanBssid.equalsIgnoreCase(mConnectedAp) || scanBssid.equalsIgnoreCase(mClashedAp))) {
            msg = wifimgr.getConnectionInfo().getSSID();
        }
        // The wearable notification needs both the stored config flag and the preference, which
        // defaults to true.
        boolean notification = ConfigManager.getInstance(this).
                getBooleanConfig(ConfigManager.Configuration.WATCH_MANAGER_NOTIFICATION);
        settings = getSettingsValue(MAIN_SETTINGS);
        if (settings && notification) {
            sendWearNotification(msg);
        }
        // Records in StateManager that a Wi-Fi issue was detected, before any user choice is made.
        StateManager.getInstance(this).UpdateWiFiIssueDetected();
        // Each color is masked with 0xFFFFFF to drop the alpha byte, so %06X prints exactly six
        // hex digits; opaque white 0xFFFFFFFF becomes FFFFFF. The MAC or SSID appears bold in the
        // subtext color after the first message string.
        Spanned title = Html.fromHtml(
                String.format("<font color=\"#%06X\">%s</font> <font color=\"#%06X\"><b>%s</b></font>" +
                        "<font color=\"#%06X\"><br>%s</font> <font color=\"#%06X\">%s</font>",
                        getResources().getColor(R.color.text_white) & 0xFFFFFF, getString(R.string.wifi_ARP_issue_detected_first) ,
                        getResources().getColor(R.color.subtext_disabled_feature) & 0xFFFFFF, msg,
                        getResources().getColor(R.color.text_white) & 0xFFFFFF, getString(R.string.wifi_ARP_issue_detected_second),
                        getResources().getColor(R.color.text_white) & 0xFFFFFF, getString(R.string.wifi_open_screen_Query)));

        TextView text = (TextView)findViewById(R.id.ScreenSubTitle);

        text.setText(title);
        // Remember starts checked, so without touching it Disconnect blacklists and Remain
        // whitelists.
        final CheckBox choice = (CheckBox)findViewById(R.id.ws_remember_choice);
        choice.setChecked(true);

        Button button = (Button)findViewById(R.id.button_disconnect);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Checked means BLACKLIST_IT (store both MACs, then disconnect); unchecked means
                // DISCONNECT_CURRENT (disconnect only).
                if(choice.isChecked()) {
                    query = QueryResult.BLACKLIST_IT;
                }
                else {
                    query = QueryResult.DISCONNECT_CURRENT;
                }
                // handleUserAction calls finish, but the report below still runs, because finish
                // only schedules teardown and does not stop this method.
                handleUserAction();
                reportEventDisconnectWifi(getApplicationContext());
            }

            // Sends an analytics event only when the report manager is available; the Remember
            // label is added only when the box is checked.
            private void reportEventDisconnectWifi(Context context) {
                final ReportManager reportManager = new ReportManagerDelegate(context);
                if (reportManager.isAvailable()) {
                    final Report event = ReportBuilder.build("event");
                    event.putField("event", "wifi_security_disconnect");
                    event.putField("feature", "Security");
                    event.putField("category", "Web Security");
                    event.putField("action", "Disconnect Wi-Fi");
                    event.putField("screen", "Wi-Fi Security - Spoof Alert");
                    if(choice.isChecked()){
                        event.putField("label", "Remember");
                    }
                    event.putField("interactive", "true");
                    event.putField("userInitiated", "true");
                    event.putField("&cd20", "true");
                    reportManager.report(event);
                    Tracer.debug("REPORT","reportEventDisconnectWifi");
                }
            }
        });

        button = (Button)findViewById(R.id.button_connect);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Checked means WHITELIST_IT (both MACs go to the ARP ignore list); unchecked
                // means REMAIN_CONNECTED (ARP is ignored for this session only).
                if(choice.isChecked()) {
                    query = QueryResult.WHITELIST_IT;
                }
                else {
                    query = QueryResult.REMAIN_CONNECTED;
                }
                handleUserAction();
                reportEventConnectWifi(getApplicationContext());
            }

            // Same event shape as the disconnect report; only the event name and action differ.
            private void reportEventConnectWifi(Context context) {
                final ReportManager reportManager = new ReportManagerDelegate(context);
                if (reportManager.isAvailable()) {
                    final Report event = ReportBuilder.build("event");
                    event.putField("event", "wifi_security_remain_connected");
                    event.putField("feature", "Security");
                    event.putField("category", "Web Security");
                    event.putField("action", "Remain On Wi-Fi");
                    event.putField("screen", "Wi-Fi Security - Spoof Alert");
                    if(choice.isChecked()){
                        event.putField("label", "Remember");
                    }
                    event.putField("interactive", "true");
                    event.putField("userInitiated", "true");
                    event.putField("&cd20", "true");
                    reportManager.report(event);
                    Tracer.debug("REPORT","reportEventConnectWifi");
                }
            }
        });
        // Logs a screen view each time onCreate runs, including recreation from saved state.
        reportScreenSpoofAlert(getApplicationContext());
    }

    @Override
    protected void onDestroy()
    {
        // Flags and references are cleared first, then both receivers are unregistered, then the
        // wearable message is sent, all before the superclass teardown.
        isQueryActive = false;

        if(mWeakReference != null)
        {
            mWeakReference.clear();
            mWeakReference = null;
        }
        unregisterReceiver(disconnectReciever);
        // unregister wear-receiver
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(wearActionReceiver);
        // Sends action 6 on the data path sendWearNotification uses, even when no notification was
        // sent in onCreate.
        sendWearDismissNotification();
        super.onDestroy();
    }

   /* **********************************************************************************
    * Class Public Methods
    * *********************************************************************************/
    public static boolean queryActive()
    {
        // True only between onCreate and onDestroy; with two instances, the first onDestroy
        // already makes it false.
        return( isQueryActive );
    }

    /* Share popup ---------------------------------------------------------------------------- */
    public static void showPopup(Context context) {
        // Opens the share dialog with the Wi-Fi spoofing strings, inserting the product name into
        // the tip and body, with a fixed tag as the last argument.
        ShareUtils.showPopup(context,
                context.getString(R.string.wifi_share_title),
                context.getString(R.string.wifi_share_summary),
                context.getString(R.string.share_tip, Product.getString(context, "product_name")),
                context.getString(R.string.share_content),
                context.getString(R.string.wifi_share_sl),
                context.getString(R.string.wifi_share_body, Product.getString(context, "product_name")),
                "Out-App-Share-WIFI-Spoofing");
    }

   /* **********************************************************************************
    * Private Methods
    * *********************************************************************************/
    private void handleUserAction()
    {
        if(Tracer.isLoggable(TAG, Log.DEBUG))
        {
            Tracer.debug(TAG, "user selection is [" +
                    query.toString() + "]");
        }
        WifiManager wifimgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // WHITELIST_IT and REMAIN_CONNECTED keep the connection; BLACKLIST_IT has no break and
        // falls into DISCONNECT_CURRENT, so both of those disconnect.
        switch( query )
        {
            case WHITELIST_IT:
                // ARPTableMonitor checks this list for both the new and the cached MAC, so a later
                // gateway collision involving either one is not broadcast.
                StateManager.getInstance(getApplicationContext()).addARPIssueIgnoreList(mClashedAp);
                StateManager.getInstance(getApplicationContext()).addARPIssueIgnoreList(mConnectedAp);
                break;

            case REMAIN_CONNECTED:
                // While this session flag is set, ARPTableMonitor broadcasts no gateway
                // collisions.
                StateManager.getInstance(getApplicationContext()).IgnoreARPInCurrentSession(true);
                break;

            case BLACKLIST_IT:
                // Adds both MACs to the remember list with the flag true; execution then continues
                // into the disconnect case.
                StateManager.getInstance(getApplicationContext()).
                        addWiFiInRememberList(mClashedAp, true);
                StateManager.getInstance(getApplicationContext()).
                        addWiFiInRememberList(mConnectedAp, true);
                // fall through to disconnect
            case DISCONNECT_CURRENT:
                // The network scan is stopped before the disconnect.
                OpenWiFiIdentifier.stopNetworkScan(this);
                ARPUtils.disconnectWiFi(wifimgr);
                // Adds 1 to the stored trigger count and returns the new total, which decides
                // whether the share popup appears.
                long counter = ShareUtils.increaseTriggerCount(this,
                        "wifi_share",
                        1L);
                if (ShareUtils.shouldTriggerShare(counter)) {
                    showPopup(getApplicationContext());
                    reportEventShareSpoofingDetected(getApplicationContext());
                    // When the popup is shown, a second finish is queued for 2000 ms later; the
                    // finish after the switch still runs straight away.
                    UiThreadUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000L);
                }
                break;

            case UNKNOWN:
            default:
                break;
        }

        // Every path ends here, so any choice, including UNKNOWN, closes the prompt.
        finish();
    }
    /**
     * Records that the share popup was shown after a disconnect; every field is a fixed string.
     */
    private void reportEventShareSpoofingDetected(Context context) {
        final ReportManager reportManager = new ReportManagerDelegate(context);
        if (reportManager.isAvailable()) {
            final Report event = ReportBuilder.build("event");
            event.putField("event", "promotion_share_initiate");
            event.putField("feature", "Promotion");
            event.putField("screen", "Wi-Fi Security - Spoof Alert");
            event.putField("trigger", "Wi-Fi Spoofing Detected");
            event.putField("category", "Share");
            event.putField("action", "Initiate Share");
            event.putField("label", "Out-of-App");
            reportManager.report(event);
            Tracer.debug("REPORT","reportEventWifiDisconnect");
        }
    }
    private void reportScreenSpoofAlert(Context context){
        final ReportManager reportManager = new ReportManagerDelegate(context);
        if (reportManager.isAvailable()) {
            final Report event = ReportBuilder.build("screen");
            event.putField("screen", "Wi-Fi Security - Spoof Alert");
            event.putField("feature", "Security");
            // userInitiated is sent as an empty string here, while the button events send "true".
            event.putField("userInitiated", "");
            reportManager.report(event);
            Tracer.debug("REPORT", "reportScreenSpoofAlert");
        }
    }
    /** *********************************************************************************
     * Send notification to the Android Wear
     ** *********************************************************************************/
    private void sendWearNotification(String SSID) {
        WearSyncManager wearableSync = WearSyncManager.getInstance();
        // Sends action 3 with the MAC or SSID as content on the "/notification/" path through
        // WearSyncManager.
        final PutDataMapRequest notification = PutDataMapRequest.create("/notification/");
        notification.getDataMap().putInt("action", 3);
        notification.getDataMap().putString("content", SSID);
        wearableSync.sendDataMap(this, notification);
    }
    /**
     * Carries only the action value and no content field.
     */
    private void sendWearDismissNotification() {
        WearSyncManager wearableSync = WearSyncManager.getInstance();
        final PutDataMapRequest notification = PutDataMapRequest.create("/notification/");
        notification.getDataMap().putInt("action", 6);
        wearableSync.sendDataMap(this, notification);
    }
}
