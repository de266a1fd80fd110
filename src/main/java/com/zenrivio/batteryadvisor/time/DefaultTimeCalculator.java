/*
 * Estimates the remaining battery time in milliseconds from a power profile, the battery level and
 * a map of currents for the radios that are on. System broadcasts, a local app-killed broadcast
 * and settings observers each turn an event into a Message for InHandler. InHandler updates the
 * shared fields on its thread, reruns calculate() and passes the result to every listener in
 * calculationListeners. The current map is seeded in the constructor, and start() must run before
 * stop() so that the receivers and observers exist when they are unregistered. calculate(Action)
 * and estimate() reuse the same fields to answer what-if questions without writing to them.
 */
package com.zenrivio.batteryadvisor.time;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.intel.android.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class DefaultTimeCalculator extends TimeCalculator {
    private static final String LOGTAG = "DefaultTimeCalculator";
    public static final String ACTION_APP_KILLED = "mfe_intent_action_app_killed";

    /**
     * Bound to the looper of the thread that builds the calculator. Each message changes one piece
     * of state and then falls through to a fresh calculate() for the listeners, except an
     * unchanged battery level, which returns early.
     */
    private class InHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Logger.d(LOGTAG, "Got new message:" + msg.what + ", arg1:" + msg.arg1);
            switch (msg.what) {
            // arg1 is a WifiManager state; the receiver forwards only ENABLED or DISABLED, so no
            // other state arrives here.
            case MSG_ID_WIFI:
                // Handle wifi on/off event.
                int wifiState = msg.arg1;
                if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    mActivePowersMap.put("wifi.on",
                            Double.valueOf(mPowerProfile.getAveragePower(
                                    "wifi.on")));
                } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    mActivePowersMap.remove("wifi.on");
                }
                break;
            case MSG_ID_BLUETOOTH:
                // Handle bluetooth on/off event.
                int btState = msg.arg1;
                if (btState == BluetoothAdapter.STATE_ON) {
                    mActivePowersMap.put("bluetooth.on",
                            Double.valueOf(mPowerProfile.getAveragePower(
                                    "bluetooth.on")));
                } else if (btState == BluetoothAdapter.STATE_OFF) {
                    mActivePowersMap.remove("bluetooth.on");
                }
                break;
            // arg1 is a NetworkInfo.State ordinal, which is why each comparison goes through
            // ordinal(). For example, CONNECTING followed by CONNECTED leaves only radio.active in
            // the map.
            case MSG_ID_DATA:
                // Handle data on/off event.
                int dataState = msg.arg1;
                if (dataState == NetworkInfo.State.CONNECTED.ordinal()) {
                    mActivePowersMap.put("radio.active", mPowerProfile.
                            getAveragePower("radio.active"));
                    mActivePowersMap.remove("radio.scanning");
                } else if (dataState == NetworkInfo.State.DISCONNECTED.ordinal()) {
                    mActivePowersMap.remove("radio.active");
                    mActivePowersMap.remove("radio.scanning");
                } else if (dataState == NetworkInfo.State.CONNECTING.ordinal()) {
                    // radio.scanning is removed on CONNECTED, DISCONNECTED or DISCONNECTING.
                    mActivePowersMap.put("radio.scanning",
                            mPowerProfile.getAveragePower("radio.scanning"));
                } else if (dataState == NetworkInfo.State.DISCONNECTING.ordinal()) {
                    mActivePowersMap.remove("radio.scanning");
                }
                break;
            // No state changes for vibration, but the message still reaches the recalculation
            // below.
            case MSG_ID_VIBRATE:
                break;
            case MSG_ID_BRIGHTNESS:
                // The raw brightness setting; calculate() divides it by 255 to scale the
                // full-screen current.
                mScreenBrightness = msg.arg1;
                break;
            case MSG_ID_TIMEOUT:
                // Screen-off timeout in milliseconds, added both to the screen energy and to the
                // final time.
                mScreenTimeout = msg.arg1;
                break;
            case MSG_ID_BATTERY_LEVEL_CHANGED:
                int level = msg.arg1;
                // A repeated level returns before recalculating, so listeners hear only real level
                // changes. mLastBatteryLevel starts at 0 while mBatteryLevel comes from the
                // constructor, so the first nonzero level always passes.
                if (level == mLastBatteryLevel) {
                    return;
                }

                mLastBatteryLevel = level;
                mBatteryLevel = msg.arg1;
                break;
            case MSG_ID_APP_KILLED:
                // Becomes the offset that calculate() subtracts from its result; both the local
                // app-killed broadcast and adjust() arrive here.
                lastSaveTime = msg.arg1;
                break;
            }
            
            long timeLeft = calculate();
            for (TimeCalculationListener listener : calculationListeners) {
                listener.onTimeCalculationFinished(timeLeft);
            }
        }
 
    };

    /**
     * Message codes shared by the senders below and InHandler; each sender puts into arg1 the
     * value its case reads.
     */
    private static final int MSG_ID_WIFI = 0;
    private static final int MSG_ID_BLUETOOTH = 1;
    private static final int MSG_ID_DATA = 2;
    private static final int MSG_ID_VIBRATE = 3;
    private static final int MSG_ID_BRIGHTNESS = 4;
    private static final int MSG_ID_TIMEOUT = 5;
    private static final int MSG_ID_VOLUME = 6;
    private static final int MSG_ID_BATTERY_LEVEL_CHANGED = 7;

    private static final int MSG_ID_APP_KILLED = 8;

    private Context mContext;
    private int mBatteryLevel;
    private int mScreenBrightness;
    private int mScreenTimeout;
    /**
     * Millisecond limits compared with calculate()'s value before lastSaveTime is subtracted:
     * below 2 minutes a mode change is broadcast, and below 1 minute the target is critical.
     */
    private int normal2SavingModeThreshold;
    private int saving2CriticalModeThreshold;

    /**
     * Subtracted from every calculate() result; written only on the handler thread.
     */
    private int lastSaveTime;

    private int mLastBatteryLevel;
    private MockPowerProfile mPowerProfile;
    private Handler inHandler;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Keys are power profile item names and values are average currents. Summing the values gives
     * the draw used by calculate() and estimate(), and estimate() treats a key's presence as
     * meaning that component is on.
     */
    private HashMap<String, Double> mActivePowersMap;

    /**
     * cpu.active is always added; bluetooth, wifi and mobile data are added only if they are on
     * now. mPowerProfile and mActivePowersMap must already exist.
     */
    private void initMap(Context context) {
        mActivePowersMap.put("cpu.active",
                Double.valueOf(mPowerProfile.getAveragePower("cpu.active")));

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null && btAdapter.isEnabled()) {
            mActivePowersMap.put("bluetooth.on", Double.
                    valueOf(mPowerProfile.getAveragePower("bluetooth.on")));
        }

        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            mActivePowersMap.put("wifi.on", Double.
                    valueOf(mPowerProfile.getAveragePower("wifi.on")));
        }

        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the mobile network counts toward radio.active; wifi has its own wifi.on entry.
        NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (info != null && info.isConnected()) {
            mActivePowersMap.put("radio.active", Double.
                    valueOf(mPowerProfile.getAveragePower("radio.active")));
        }
    }

    /**
     * Reads the initial settings, builds the profile and current map, and takes the battery level.
     * Nothing is registered until start().
     */
    public DefaultTimeCalculator(Context context) {
        mContext = context;
        ContentResolver resolver = mContext.getContentResolver();
        // A missing setting leaves its field at its default 0. If brightness is read and timeout
        // then fails, the brightness value is kept.
        try {
            mScreenBrightness = Settings.System.getInt(resolver,
                    Settings.System.SCREEN_BRIGHTNESS);
            mScreenTimeout = Settings.System.getInt(resolver,
                    Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            Logger.d(LOGTAG, "", e);
        }
        normal2SavingModeThreshold = 2 * 60 * 1000;
        saving2CriticalModeThreshold = 60 * 1000;

        mPowerProfile = new MockPowerProfile(mContext);
        mActivePowersMap = new HashMap<String, Double>();

        // Must follow the profile and map creation above, since initMap reads the one and fills
        // the other.
        initMap(mContext);

        // Assigned only here, after the field initializers that built the ContentObservers have
        // already run.
        inHandler = new InHandler();
        localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        // Registering a null receiver just returns the current sticky battery intent; the level
        // defaults to 0 if the extra is absent.
        Intent batteryIntent = mContext.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        mBatteryLevel = batteryIntent.getIntExtra("level", 0);
    }

    @Override
    public void start() {
        registerAll();
    }

    @Override
    public void stop() {
        unregisterAll();
    }

    @Override
    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    /**
     * Translates system broadcasts into handler messages and keeps no state of its own.
     */
    private final BroadcastReceiver globalBroadcastReceivers = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d(LOGTAG, "Received message:" + action);
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                Message msg = Message.obtain(inHandler, MSG_ID_WIFI);
                int state = intent.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

                // ENABLING, DISABLING and UNKNOWN are dropped, so the map only changes on settled
                // states.
                if (state == WifiManager.WIFI_STATE_ENABLED ||
                        state == WifiManager.WIFI_STATE_DISABLED) {
                    msg.arg1 = state;
                    msg.sendToTarget();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                Message msg = Message.obtain(inHandler, MSG_ID_BLUETOOTH);
                int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Turning-on and turning-off states are dropped for the same reason.
                if (state == BluetoothAdapter.STATE_OFF
                        || state == BluetoothAdapter.STATE_ON) {
                    msg.arg1 = state;
                    msg.sendToTarget();
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                Message msg = Message.obtain(inHandler, MSG_ID_DATA);
                // Any connectivity change, including a wifi one, rereads the mobile state. Sending
                // an unchanged state is harmless because the map puts or removes the same keys
                // again.
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // Devices without mobile data have no mobile network info.
                if (info != null) {
                    NetworkInfo.State state = info.getState();
                    msg.arg1 = state.ordinal();
                    msg.sendToTarget();
                }
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                Message msg = Message.obtain(inHandler, MSG_ID_BATTERY_LEVEL_CHANGED);
                // Not filtered here; InHandler drops repeated levels.
                msg.arg1 = intent.getIntExtra("level", 0);
                msg.sendToTarget();
            }
        }
        
    };

    /**
     * Registering for the sticky ACTION_BATTERY_CHANGED delivers the current level at once, so the
     * handler recalculates right after start().
     */
    private void registerAll() {
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction(ACTION_APP_KILLED);
        localBroadcastManager.registerReceiver(localBroadcastReceiver, localFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(globalBroadcastReceivers, filter);

        ContentResolver resolver = mContext.getContentResolver();
        
        // The true argument also reports changes to descendant URIs.
        resolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), true,
                mBrightnessObserver);
        // A brightness mode change is handled by rereading the brightness value itself.
        resolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), true,
                mBrightnessModeObserver);
        resolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT), true,
                mScreenTimeoutObserver);
    }

    /**
     * Receives only broadcasts sent through this app's LocalBroadcastManager.
     */
    private BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d(LOGTAG, "Receviced local broadcast: action=" + action);
            if (ACTION_APP_KILLED.equals(action)) {
                Message msg = Message.obtain(inHandler, MSG_ID_APP_KILLED);
                // A missing "save" extra yields 0, which clears the offset.
                msg.arg1 = intent.getIntExtra("save", 0);
                msg.sendToTarget();
            }
        }
        
    };

    /**
     * Field initializers run before the constructor body, so inHandler is still null when these
     * observers are built, and onChange is not posted through a handler. The send methods still
     * route the new value to inHandler, so the field update runs on its thread.
     */
    private ContentObserver mBrightnessObserver = new ContentObserver(inHandler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Logger.d(LOGTAG, uri.toString());
            
            sendScreenBrightnessChangedMessage();
        }
    };

    private ContentObserver mBrightnessModeObserver = new ContentObserver(inHandler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Logger.d(LOGTAG, uri.toString());
            
            sendScreenBrightnessChangedMessage();
        }
    };

    /**
     * Reads the setting at call time rather than from the URI. If the read fails, no message is
     * sent and mScreenBrightness keeps its old value.
     */
    private void sendScreenBrightnessChangedMessage() {
        Message msg = Message.obtain(inHandler, MSG_ID_BRIGHTNESS);
        ContentResolver resolver = mContext.getContentResolver();
        try {
            msg.arg1 = Settings.System.getInt(resolver,
                        Settings.System.SCREEN_BRIGHTNESS);
            msg.sendToTarget();
        } catch (Settings.SettingNotFoundException e) {
            Logger.d(LOGTAG, "Failed to get screen brightness.");
        }
    }

    /**
     * Overrides the one-argument onChange and rereads the timeout through
     * sendScreenTimeoutMessage.
     */
    private ContentObserver mScreenTimeoutObserver = new ContentObserver(inHandler) {
        @Override
        public void onChange(boolean selfChange) {
            sendScreenTimeoutMessage();
        }
    };

    private void sendScreenTimeoutMessage() {
        Message msg = Message.obtain(inHandler, MSG_ID_TIMEOUT);
        ContentResolver resolver = mContext.getContentResolver();
        try {
            msg.arg1 = Settings.System.getInt(resolver,
                        Settings.System.SCREEN_OFF_TIMEOUT);
            msg.sendToTarget();
        } catch (Settings.SettingNotFoundException e) {
            Logger.d(LOGTAG, "Failed to get screen timeout.");
        }
    }

    /**
     * Sends an empty MSG_ID_VIBRATE, whose only effect is a recalculation.
     */
    private ContentObserver mVibrateWhenRingObserver = new ContentObserver(
            inHandler) {
        @Override
        public void onChange(boolean selfChange) {
            Message msg = Message.obtain(inHandler, MSG_ID_VIBRATE);
            msg.sendToTarget();
        }
    };

    private ContentObserver mVibrateOnTouchObserver = new ContentObserver(
            inHandler) {
        @Override
        public void onChange(boolean selfChange) {
            Message msg = Message.obtain(inHandler, MSG_ID_VIBRATE);
            msg.sendToTarget();
        }
    };

    /**
     * Only logs telephony events and changes no field used by the calculation.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Logger.d(LOGTAG, "Phone is idle");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Logger.d(LOGTAG, "Phone is ringing");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Logger.d(LOGTAG, "Phone is off hook");
                break;
            }
        }
        
        @Override
        public void onCellLocationChanged(CellLocation location) {
            Logger.d(LOGTAG, "Cell locaton changed. new locaton:" + location);
        }

        @Override
        public void onDataConnectionStateChanged(int state) {
            switch (state) {
            case TelephonyManager.DATA_CONNECTED:
                Logger.d(LOGTAG, "Connected to network.");
                break;
            case TelephonyManager.DATA_CONNECTING:
                Logger.d(LOGTAG, "Connecting to network.");
                break;
            case TelephonyManager.DATA_DISCONNECTED:
                Logger.d(LOGTAG, "Network is disconnected.");
                break;
            case TelephonyManager.DATA_SUSPENDED:
                Logger.d(LOGTAG, "Network is suspended.");
                break;
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            Logger.d(LOGTAG, "Signal strength changed.");
        }
    };

    private void startListenPhoneState(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(
                Context.TELEPHONY_SERVICE);
        tm.listen(phoneStateListener,
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_CALL_STATE
                | PhoneStateListener.LISTEN_CELL_LOCATION
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    private void stopListenPhoneState(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(
                Context.TELEPHONY_SERVICE);
        // LISTEN_NONE detaches the listener from every event.
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so this must follow registerAll().
     */
    private void unregisterAll() {
        localBroadcastManager.unregisterReceiver(localBroadcastReceiver);

        mContext.unregisterReceiver(globalBroadcastReceivers);
        mContext.getContentResolver().unregisterContentObserver(
                mBrightnessObserver);
        mContext.getContentResolver().unregisterContentObserver(
                mBrightnessModeObserver);
        mContext.getContentResolver().unregisterContentObserver(
                mScreenTimeoutObserver);
        mContext.getContentResolver().unregisterContentObserver(
                mVibrateWhenRingObserver);
        mContext.getContentResolver().unregisterContentObserver(
                mVibrateOnTouchObserver);
    }

    /**
     * Goes through the handler so that lastSaveTime is written on its thread and listeners get the
     * new result. The int cast keeps only the low 32 bits, so offsets beyond the int range wrap.
     */
    @Override
    public void adjust(long diffMills) {
        Message msg = Message.obtain(inHandler, MSG_ID_APP_KILLED);
        msg.arg1 = (int) diffMills;
        msg.sendToTarget();
    }

    /**
     * Worked example: capacity 2000 at 50% gives 1000. With screen.full 200 and brightness 255, f
     * is 200, and a 60000 ms timeout gives a screen energy of 200 × 7260000 / 3600000 ≈ 403.3. A
     * total current of 100 gives t ≈ 5.967 h, so val = 21,480,000 + 60,000 = 21,540,000 ms.
     */
    @Override
    public long calculate() {
        double capacity = mPowerProfile.getBatteryCapacity();
        double availableEnergy = capacity * mBatteryLevel / 100;
        // Fixed two-hour screen-on allowance in milliseconds, added to the timeout when computing
        // the screen energy.
        final long screenTimeout = 2 * 3600 * 1000;

        final Double screenFullPower = Double.valueOf(mPowerProfile.getAveragePower("screen.full"));
        double availableCurrent = 0;
        StringBuffer sb = new StringBuffer();
        sb.append("Active items:");
        for (final Map.Entry<String, Double> item : mActivePowersMap.entrySet()) {
            availableCurrent += item.getValue();
            sb.append("<" + item.getKey() + ", " + item.getValue() + "mA>, ");
        }

        sb.append("<brightness, " + mScreenBrightness + ">, ");
        double f = screenFullPower * mScreenBrightness / 255;
        double screenEnergy = f * (screenTimeout + mScreenTimeout) / 3600000;
        long val = 0;
        // A total below 0.001 skips the division; val stays 0 and becomes the 3-minute fallback
        // below.
        if (availableCurrent < 0.001) {
            Logger.i(LOGTAG, "active currents is zero");
        } else {
            double t = (availableEnergy - screenEnergy) / availableCurrent;
            val = (long) ((t * 3600000) + mScreenTimeout);
            Logger.i(LOGTAG, sb.append("<screenTimeout, " + mScreenTimeout + ">").toString());
        }
        if (val <= 0) {
            // The 180000 ms fallback is not below normal2SavingModeThreshold (120000), so it never
            // triggers a mode broadcast.
            val = 3 * 60 * 1000;
        }
        // For example, val 90000 broadcasts "saving" and val 45000 broadcasts "critical"; either
        // way the time is sent without the lastSaveTime offset.
        if (val < normal2SavingModeThreshold) {
            Intent intent = new Intent("mfe.action.CHANGE_MODE");
            String targetMode = val < saving2CriticalModeThreshold ?
                    "critical" : "saving";
            intent.putExtra("target-mode", targetMode);
            intent.putExtra("time", val);
            localBroadcastManager.sendBroadcast(intent);
        }

        // Can be negative when lastSaveTime exceeds val.
        return val - lastSaveTime;
    }

    /**
     * Ignores mActivePowersMap and lastSaveTime. Passive current is the CPU plus the screen at the
     * current brightness, and the action adds its own components.
     */
    @Override
    public long calculate(Action action) {
        double capacity = mPowerProfile.getBatteryCapacity();
        double availableEnergy = capacity * mBatteryLevel / 100;

        double passivePower = mPowerProfile.getAveragePower("cpu.active");
        passivePower += mPowerProfile.getAveragePower("screen.full") *
                mScreenBrightness / 255;

        double activePower;
        switch (action) {
        case CALL2G:
            activePower = mPowerProfile.getAveragePower("radio.active") +
                mPowerProfile.getAveragePower("dsp.audio");
            break;
        case CALL3G:
            activePower = mPowerProfile.getAveragePower("radio.active") +
                mPowerProfile.getAveragePower("dsp.audio") +
                mPowerProfile.getAveragePower("dsp.video");
            break;
        case GAME2D:
            activePower = mPowerProfile.getAveragePower("dsp.audio") +
                    mPowerProfile.getAveragePower("dsp.video");
            break;
        case GAME3D:
            activePower = mPowerProfile.getAveragePower("dsp.audio") +
                    mPowerProfile.getAveragePower("dsp.video") + 10;
            break;
        case MUSIC:
            activePower = mPowerProfile.getAveragePower("dsp.audio");
            break;
        case SURFING:
            activePower = mPowerProfile.getAveragePower("wifi.active") +
                    mPowerProfile.getAveragePower("radio.active");
            break;
        case VIDEO:
            activePower = mPowerProfile.getAveragePower("dsp.audio") +
                    mPowerProfile.getAveragePower("dsp.video");
            break;
        case GPS:
            activePower = mPowerProfile.getAveragePower("gps.on");
            break;
        default:
            // Any other action is costed on passive current alone.
            activePower = 0;
        }

        double totalPower = passivePower + activePower;
        // For example, 1000 mAh available with passive 300 and MUSIC dsp.audio 50 gives 1000 / 350
        // h ≈ 10,285,714 ms.
        return (long)(availableEnergy / totalPower * 3600000);
    }

    /**
     * Projects the remaining time under proposed settings and returns how far it is from the
     * current calculate() result.
     */
    @Override
    public long estimate(Map<String, Object> settingValues) {
        // A null or empty map short-circuits to 0 without calling calculate().
        if (settingValues == null || settingValues.size() == 0) {
            return 0;
        }

        double availableCurrent = 0;
        for (Double v : mActivePowersMap.values()) {
            availableCurrent += v.doubleValue();
        }

        int timeout = mScreenTimeout;
        int brightness = mScreenBrightness;
        for (Map.Entry<String, Object> value : settingValues.entrySet()) {
            String key = value.getKey();
            // Each value must be an Integer, or the cast throws ClassCastException. For toggles, 0
            // means off and 1 means on, and the current changes only when the proposal differs
            // from the map; "data"=1 while radio.active is present changes nothing.
            Integer val = (Integer) value.getValue();
            if ("bt".equals(key)) {
                if (mActivePowersMap.containsKey("bluetooth.on") &&
                        val.intValue() == 0) {
                    availableCurrent -= mPowerProfile.
                            getAveragePower("bluetooth.on");
                } else if (!mActivePowersMap.containsKey("bluetooth.on") &&
                        val.intValue() == 1) {
                    availableCurrent += mPowerProfile.
                            getAveragePower("bluetooth.on");
                }
            } else if ("brightness".equals(key)) {
                brightness = val;
            } else if ("data".equals(key)) {
                if (mActivePowersMap.containsKey("radio.active") &&
                        val.intValue() == 0) {
                    availableCurrent -= mPowerProfile.
                            getAveragePower("radio.active");
                } else if (!mActivePowersMap.containsKey("radio.active") &&
                        val.intValue() == 1) {
                    availableCurrent += mPowerProfile.
                            getAveragePower("radio.active");
                }
            } else if ("wifi".equals(key)) {
                if (mActivePowersMap.containsKey("wifi.on") &&
                        val.intValue() == 0) {
                    availableCurrent -= mPowerProfile.
                            getAveragePower("wifi.on");
                } else if (!mActivePowersMap.containsKey("wifi.on") &&
                        val.intValue() == 1) {
                    availableCurrent += mPowerProfile.
                            getAveragePower("wifi.on");
                }
            } else if ("timeout".equals(key)) {
                // Proposed timeout in milliseconds, used in place of mScreenTimeout.
                timeout = val;
            } else if ("vibrate".equals(key)) {
                
            }
        }

        double capacity = mPowerProfile.getBatteryCapacity();
        double availableEnergy = capacity * mBatteryLevel / 100;
        final long screenTimeout = 2 * 3600 * 1000;

        final Double screenFullPower = Double.valueOf(mPowerProfile.getAveragePower("screen.full"));
        double f = screenFullPower * brightness / 255;
        double screenEnergy = f * (screenTimeout + timeout) / 3600000;
        long val = 0;
        // Same formula as calculate(), using the proposed current, brightness and timeout. The
        // 3-minute fallback and lastSaveTime are not applied here.
        double t = (availableEnergy - screenEnergy) / availableCurrent;
        val = (long) ((t * 3600000) + timeout);

        // calculate() runs again here, so an estimate can also send a mode-change broadcast. For
        // example, 21,540,000 projected against 20,000,000 now returns 1,540,000.
        return Math.abs(val - calculate());
    }
}
