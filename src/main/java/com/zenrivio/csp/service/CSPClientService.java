/*
 * Exposes the client SDK as an Android Service that apps call through the ICSPClientService and
 * ICDCClientService methods. Each API method rejects null or missing arguments, initializes the
 * core through CoreUtils if it is not yet initialized, and then delegates to McCSPClientImpl,
 * mostly through its singleton bound to the static context. Several methods also record their
 * elapsed milliseconds through LogApiInstru. onCreate fills the static context and publishes the
 * static instance that NetworkChangeReceiver reaches through getInstance, and onDestroy clears it
 * again. OnDeviceIdChange and OnUpdateDataCB pass values on to the app as local broadcasts on an
 * action string the caller supplies.
 */
package com.zenrivio.csp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zenrivio.csp.common.SecurityToken;
import com.zenrivio.csp.common.logging.CloudLogger;
import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.scheduler.CspScheduledTaskManager;
import com.zenrivio.csp.common.security.CspSecurityContext;
import com.zenrivio.csp.common.security.CspSecurityTokenSerializer;
import com.zenrivio.csp.core.McCSPClientImpl;
import com.zenrivio.csp.core.cdc.McCDCObjectImpl;
import com.zenrivio.csp.sdk.CdcException;
import com.zenrivio.csp.sdk.ICDCClientService;
import com.zenrivio.csp.sdk.ICSPClientService;
import com.zenrivio.csp.utils.CoreUtils;
import com.zenrivio.csp.utils.DeviceUtils;
import com.zenrivio.csp.utils.GCMUtils;
import com.zenrivio.csp.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CSPClientService extends Service implements ICDCClientService, ICSPClientService {

    /**
     * Used in this class only by unregisterMessaging, which unregisters from GCM before it tells
     * the core.
     */
    private GCMUtils gcm;

    /**
     * Public and static, so it is shared across the whole process and can be assigned from
     * outside. InitializeCore sets it from the application context only while it is still null,
     * and every core call in this class receives it.
     */
    public static Context mContext = null;
    /**
     * Set by InitializeCore and cleared by UnInitializeCore, so getInstance returns null whenever
     * the service has not been created or has been destroyed, and callers must check for that.
     */
    private static CSPClientService instance = null;

    private static final String TOKEN_RETRIEVAL_FAIL_MESSAGE = "No Tokens Retrieved";
    private static final String NETWORK_UNAVAILABLE_MESSAGE = "Network Not Available";
    private static final String TAG = CSPClientService.class.getSimpleName();
    private static final String JSON_APP_ID_KEY = "appid";

    /**
     * Only builds the GCM helper. Core setup waits for onCreate, because the service has no
     * attached context while its constructor runs.
     */
    public CSPClientService() {
        gcm = new GCMUtils();
    }

    /**
     * The context must be set before CoreUtils.InitializeCore uses it. The instance is published
     * even when initialization returns false, so getInstance can return a service whose core
     * failed to start.
     */
    private boolean InitializeCore() {
        Tracer.d(TAG, "Initialize()");
        if (mContext == null) {
            mContext = getApplicationContext();
        }

        boolean result = CoreUtils.InitializeCore(mContext);
        instance = this;

        return result;
    }

    public static CSPClientService getInstance() {
        return instance;
    }

    /**
     * Returns false only for a null or empty action or device id. A broadcast that reaches no
     * registered receiver is only logged, and the method still returns true.
     */
    public boolean OnDeviceIdChange(String action, String deviceId) {
        boolean success = true;

        if (action == null || action.isEmpty() || deviceId == null || deviceId.isEmpty()) {
            Tracer.e(TAG, "OnDeviceIdChange fails - invalid argument");
            success = false;
        } else {
            Intent deviceIdChangeIntent = new Intent(action);
            deviceIdChangeIntent.putExtra("deviceid", deviceId);
            if (LocalBroadcastManager.getInstance(this).sendBroadcast(deviceIdChangeIntent)) {
                Tracer.d(TAG, "Sending new device id to Client");
            } else {
                Tracer.e(TAG, "Could not send new device id");
            }
        }
        return success;
    }

    /**
     * Unlike OnDeviceIdChange, this accepts empty data and rejects only null data; the value
     * travels under the extra "data".
     */
    public boolean OnUpdateDataCB(String action, String data) {
        boolean success = true;
        if (action == null || action.isEmpty() || data == null) {
            Tracer.e(TAG, "OnUpdateDataCB fails - invalid argument");
            success = false;
        } else {
            Intent updateDataCBIntent = new Intent(action);
            updateDataCBIntent.putExtra("data", data);
            if (LocalBroadcastManager.getInstance(this).sendBroadcast(updateDataCBIntent)) {
                Tracer.d(TAG, "Sending data to Client");
            } else {
                Tracer.e(TAG, "Could not send data");
            }
        }
        return success;
    }

    /**
     * Clears the instance first, so getInstance callers stop getting this service while the core
     * is torn down. mContext keeps its value and is passed to the CDC reset.
     */
    public void UnInitializeCore() {
        instance = null;
        McCSPClientImpl.UnInitializeCore();
        McCDCObjectImpl.getInstance(mContext).reset();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zenrivio.csp.sdk.ICSPClientService#getAppInfo(java.lang.String)
     */
    @Override
    public String getAppInfo(String inputQuery) {
        // Null input returns null, but a core exception leaves this default, so the caller gets ""
        // in that case.
        String appInfoResult = "";
        long logTime = System.currentTimeMillis();
        Tracer.d(TAG, "getAppInfo inputQuery: " + inputQuery);
        if (inputQuery == null) {
            return null;
        }

        // Re-initializes the core when it is not initialized, for example after onDestroy. The
        // boolean result is ignored, so the core call below runs even when initialization fails;
        // the other API methods follow the same pattern.
        if (!CoreUtils.isCoreInitialized(mContext)) {
            CoreUtils.InitializeCore(mContext);
        }

        try {
            appInfoResult = McCSPClientImpl.getInstance(mContext).GetAppInfo(inputQuery);
            // This condition is true when the result is null or empty. In that case, if the device
            // is offline, the result becomes NETWORK_UNAVAILABLE_MESSAGE; for example, "" while
            // offline becomes "Network Not Available". Online, the null or empty value is returned
            // as it is.
            if (appInfoResult != null && appInfoResult.length() == 0 || appInfoResult == null) {
                if (mContext != null && !NetworkUtils.isNetworkAvailable(mContext)) {
                    // Empty result while offline
                    appInfoResult = NETWORK_UNAVAILABLE_MESSAGE;
                }
            }
        } catch (Exception e) {
            Tracer.e(TAG, "Exception in GetAppInfo : " + e.getMessage());
        }

        // Timing is logged for normal returns and for caught exceptions, but not for the early
        // return on null input.
        logTime = System.currentTimeMillis() - logTime;
        McCSPClientImpl.LogApiInstru("getAppInfo_android", String.valueOf(logTime));
        return appInfoResult;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.csp.sdk.ICSPClientService#getData(java.lang.String,
     * java.lang.String)
     */
    @Override
    public String getData(String appId, String serviceName) {
        // Null arguments return "" rather than null; empty strings are passed through to the core.
        String result = "";
        if (appId == null || serviceName == null) {
            return result;
        }

        Tracer.d(TAG, "getData inputQuery: App Id:" + appId + ", Service Name:" + serviceName);
        if (!CoreUtils.isCoreInitialized(mContext)) {
            CoreUtils.InitializeCore(mContext);
        }

        try {
            result = McCSPClientImpl.getInstance(mContext).GetData(appId, serviceName);
        } catch (Exception e) {
            Tracer.e(TAG, "Exception in getData :" + e.getMessage());
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zenrivio.csp.sdk.ICSPClientService#getDiscoveredDevices(java.lang.
     * String, java.lang.String, java.lang.String)
     */
    @Override
    public String getDiscoveredDevices(String appId, String nwId, String deviceMac) {
        String result = "";
        // All three values must be non-empty, or the method returns "". There is no try/catch
        // here, so an exception from GetDiscoveredDevices reaches the caller.
        if (appId == null || nwId == null || deviceMac == null || appId.isEmpty() || nwId.isEmpty() || deviceMac.isEmpty()
                )
        {
            return result;
        }

        Tracer.d(TAG, "getUnprotectedDeviceList input: App Id:" + appId + ", nwId:" + nwId + ", deviceMac:" + deviceMac);

        if (!CoreUtils.isCoreInitialized(mContext)) {
            CoreUtils.InitializeCore(mContext);
        }

        // Called statically instead of through getInstance, so no context is passed.
        result = McCSPClientImpl.GetDiscoveredDevices(appId, nwId, deviceMac);
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.csp.sdk.ICSPClientService#getSecurityTokens(java.lang.
     * String, java.lang.String, java.lang.String, java.lang.String,
     * java.lang.String)
     */
    @Override
    public SecurityToken[] getSecurityTokens(String m, String b, String ak, String sk, String v) throws Exception {
        // Returns null when any argument is null and throws when the security context yields no
        // tokens, so null here always means a bad argument. getTokens calls this method with the
        // serializer's method, body, app key and shared key, and with v set to "1".
        SecurityToken[] tokens = null;
        long logTime = System.currentTimeMillis();
        if (m == null || b == null || ak == null || sk == null || v == null) {
            return tokens;
        }

        if (!CoreUtils.isCoreInitialized(mContext)) {
            CoreUtils.InitializeCore(mContext);
        }

        CspSecurityContext securityContext = new CspSecurityContext(ak, sk, v);

        // Device date, machine name and IP are read anew on each call and combined with the
        // request values.
        tokens = securityContext.getSecurityTokens(m, b, DeviceUtils.getDeviceDate(), DeviceUtils.getMachineName(), DeviceUtils.getMachineIp());
        if (null == tokens) {
            throw new Exception(TOKEN_RETRIEVAL_FAIL_MESSAGE);
        }

        // Timing is logged only when tokens were produced; the null and throw paths skip it.
        logTime = System.currentTimeMillis() - logTime;
        McCSPClientImpl.LogApiInstru("getSecurityTokens_android", String.valueOf(logTime));
        return tokens;
    }

    @Override
    public SecurityToken[] getTokens(String serializedSecurityTokens) throws Exception {
        // Null input returns null. A load failure, a missing app key or shared key, or a secure
        // hash count of -1 throws TOKEN_RETRIEVAL_FAIL_MESSAGE. Otherwise the security type and
        // version fields choose between the two token paths below.
        SecurityToken[] tokens = null;
        long logTime = System.currentTimeMillis();
        if (serializedSecurityTokens == null) {
            return tokens;
        }

        if (!CoreUtils.isCoreInitialized(mContext)) {
            CoreUtils.InitializeCore(mContext);
        }

        CspSecurityTokenSerializer tokenSerializer = new CspSecurityTokenSerializer();

        // Deserialize
        if (false == tokenSerializer.load(serializedSecurityTokens)) {
            throw new Exception(TOKEN_RETRIEVAL_FAIL_MESSAGE);
        }

        // App key, shared key and secure hash count are required
        if (tokenSerializer.getAppKey() == null || tokenSerializer.getAppKey().isEmpty() || tokenSerializer.getSharedKey() == null || tokenSerializer
                .getSharedKey().isEmpty() || tokenSerializer
                        .getSecureHashCount() == -1)
        {
            throw new Exception(TOKEN_RETRIEVAL_FAIL_MESSAGE);
        }

        // Without security type and version, fall back to version "1" security tokens
        if (tokenSerializer.getSecurityType() == null || tokenSerializer.getSecurityType().isEmpty()
                || tokenSerializer.getSecurityVersion() == null || tokenSerializer.getSecurityVersion().isEmpty()) {
            // getSecurityTokens checks its arguments again, so a null method or body makes it
            // return null, and getTokens then returns null. It also logs its own timing, so this
            // path records both getSecurityTokens_android and getTokens_android.
            tokens = getSecurityTokens(tokenSerializer.getMethod(), tokenSerializer.getBody(), tokenSerializer.getAppKey(), tokenSerializer
                            .getSharedKey(),
                    "1");
        } else {
            // The typed path adds the core's client ID, the hash count and the padding length. It
            // does not throw on a null result, so null can reach the caller here, unlike on the
            // fallback path.
            String clientId = McCSPClientImpl.getInstance(mContext).GetClientID();
            CspSecurityContext securityContext = new CspSecurityContext(tokenSerializer.getAppKey(), tokenSerializer.getSharedKey(), clientId,
                    tokenSerializer.getSecurityVersion(), tokenSerializer.getSecurityType(),
                    tokenSerializer.getSecureHashCount(),
                    tokenSerializer.getSecurePaddingLength());
            tokens = securityContext.getTokens(tokenSerializer.getMethod(), tokenSerializer.getBody(), DeviceUtils.getDeviceDate(), DeviceUtils
                            .getMachineName(),
                    DeviceUtils.getMachineIp(), true);
        }

        logTime = System.currentTimeMillis() - logTime;
        McCSPClientImpl.LogApiInstru("getTokens_android", String.valueOf(logTime));
        return tokens;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zenrivio.csp.sdk.ICSPClientService#initialize(java.lang.String
     * )
     */
    @Override
    public boolean initialize(String JsonInput) {
        // Null JSON returns false without calling the core. This method does no lazy core
        // initialization, and only CdcException is caught; other exceptions from Initialize reach
        // the caller.
        boolean result = false;
        if (JsonInput != null) {
            Tracer.d(TAG, "Json Input:" + JsonInput);
            try {
                result = McCSPClientImpl.getInstance(mContext).Initialize(JsonInput);
            } catch (CdcException csp) {
                Tracer.e(TAG, "Exception in initialize" + csp.getMessage());
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns no binder; other components in this package reach the service through
        // getInstance.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {

        super.onCreate();
        // Runs after super.onCreate, so getApplicationContext is available to InitializeCore.
        InitializeCore();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // After this runs, getInstance returns null until the service is created again.
        UnInitializeCore();
    }

    /**
     * Returns false only when no ConnectivityManager is available, and true whether or not a
     * network is connected. It is called from NetworkChangeReceiver's background thread.
     */
    public boolean onNetworkChange() {
        Tracer.d(TAG, "onNetworkChange()");

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        if (!CoreUtils.isCoreInitialized(mContext)) {
            CoreUtils.InitializeCore(mContext);
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means the device has no connectivity, and it counts as
        // disconnected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (isConnected) {
            Tracer.d(TAG, "Network Available");

            // Notify scheduledTaskManager to check and rerun any expired scheduled tasks
            CspScheduledTaskManager.getInstance().notify(mContext, new Intent(mContext, CspScheduledTaskManager.class));

            // Runs after the scheduler is notified; the result of EnrollSelf is ignored.
            McCSPClientImpl.getInstance(mContext).EnrollSelf(DeviceUtils.getCspNetwork(mContext));
        }

        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int,
     * int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart the system may deliver a null intent, which is simply logged.
        Tracer.i(TAG, "Received start id " + startId + ": " + intent);

        // Running until the service killed
        return START_STICKY;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zenrivio.csp.sdk.ICSPClientService#registerMessaging(java.lang
     * .String)
     */
    @Override
    public boolean registerMessaging(String regInfo) {
        // If Google Play Services is unavailable, the method logs the status code through
        // CloudLogger and returns false without calling the core or logging timing. If core
        // registration fails, it attempts to unregister the same app.
        boolean result = false;
        long logTime = System.currentTimeMillis();

        Tracer.d(TAG, "registerMessaging RegInfo: " + regInfo);

        if (regInfo == null) {
            return result;
        }

        if (!CoreUtils.isCoreInitialized(mContext)) {
            CoreUtils.InitializeCore(mContext);
        }

        int googlePlayServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (googlePlayServicesStatus != ConnectionResult.SUCCESS) {
            CloudLogger.getInstance(mContext).e(TAG, "registerMessaging() - Google Play Services errorCode: " + googlePlayServicesStatus);
        } else {
            // Call core to process
            result = McCSPClientImpl.getInstance(mContext).RegisterMessaging(regInfo);

            if (!result) {
                // If we failed to to register with the server, we should:
                // * Get the appId from the regInfo
                // * Tell the server to unregister
                JSONObject regInfoJson;
                try {
                    // A malformed regInfo, or one without "appid", throws JSONException. That is
                    // only logged, so no unregister happens and the method still returns false.
                    regInfoJson = new JSONObject(regInfo);
                    String appId = regInfoJson.getString(JSON_APP_ID_KEY);
                    if (appId != null) {
                        McCSPClientImpl.getInstance(mContext).UnregisterMessaging(appId);
                    }
                } catch (JSONException e) {
                    Tracer.e(TAG, "Json expection : " + e.toString());
                }
            }

            // Timing is recorded only on the path where Play Services was available.
            logTime = System.currentTimeMillis() - logTime;
            McCSPClientImpl.LogApiInstru("registerMessaging_android", String.valueOf(logTime));
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zenrivio.csp.sdk.ICSPClientService#reportEvent(java.lang.String)
     */
    @Override
    public boolean reportEvent(String eventBuffer) {
        // Null input returns false without initializing the core; an empty buffer is passed on to
        // ReportClientEvent.
        long logTime = System.currentTimeMillis();
        boolean result = false;
        Tracer.d(TAG, "reportEvent eventBuffer: " + eventBuffer);
        if (eventBuffer == null) {
            return result;
        }

        if (!CoreUtils.isCoreInitialized(mContext)) {
            CoreUtils.InitializeCore(mContext);
        }

        result = McCSPClientImpl.getInstance(mContext).ReportClientEvent(eventBuffer);

        logTime = System.currentTimeMillis() - logTime;
        McCSPClientImpl.LogApiInstru("reportEvent_android", String.valueOf(logTime));

        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.csp.sdk.ICSPClientService#resetTTLForService(java.lang.
     * String, java.lang.String)
     */
    @Override
    public boolean resetTTLForService(String appId, String serviceName) {
        // Both values must be non-empty; otherwise, or when the core throws, the method returns
        // false.
        boolean initRes = false;
        if (appId == null || serviceName == null || appId.isEmpty() || serviceName.isEmpty()) {
            return initRes;
        }

        Tracer.d(TAG, "reset ttl input values: App Id:" + appId + ", Service Name:" + serviceName);
        if (!CoreUtils.isCoreInitialized(mContext)) {
            CoreUtils.InitializeCore(mContext);
        }

        try {
            initRes = McCSPClientImpl.getInstance(mContext).ResetTTLForService(appId, serviceName);
        } catch (Exception e) {
            Tracer.e(TAG, "Exception in resetTTL :" + e.getMessage());
        }

        return initRes;
    }

    @Override
    public boolean sendMessagingEvent(String eventInfo) {
        // Unlike updateMessagingEvent, this also rejects an empty string.
        long logTime = System.currentTimeMillis();
        boolean result = false;

        Tracer.d(TAG, "seneMessagingEvent EventInfo: " + eventInfo);

        if (eventInfo == null || eventInfo.equals("")) {
            return result;
        }

        if (!CoreUtils.isCoreInitialized(mContext)) {
            CoreUtils.InitializeCore(mContext);
        }

        // Call Core to process
        result = McCSPClientImpl.getInstance(mContext).SendMessagingEvent(eventInfo);

        logTime = System.currentTimeMillis() - logTime;
        McCSPClientImpl.LogApiInstru("sendMessagingEvent_android", String.valueOf(logTime));

        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.csp.sdk.ICSPClientService#setData(java.lang.String,
     * java.lang.String, java.lang.String, java.lang.String, int,
     * java.lang.String)
     */
    @Override
    public boolean setData(String appId, String serviceName, String value, String initParams,
            int ttl, String actionType) {
        // value and initParams may be empty but not null, and ttl must be positive. For example,
        // ttl 0 returns false before the core is called; core exceptions also produce false.
        boolean initRes = false;
        if (appId == null || serviceName == null || value == null || initParams == null || actionType == null ||
                appId.isEmpty() || serviceName.isEmpty() || actionType.isEmpty() || ttl <= 0) {
            return initRes;
        }

        Tracer.d(TAG, "setData input: App Id:" + appId + ",Service Name:" + serviceName + ", Value:" + value + ", initParams:" + initParams + ",TTL:" + ttl +
                "Action Type" + actionType);

        if (!CoreUtils.isCoreInitialized(mContext)) {
            CoreUtils.InitializeCore(mContext);
        }

        try {
            initRes = McCSPClientImpl.getInstance(mContext).SetData(appId, serviceName, value, initParams, ttl, actionType);
        } catch (Exception e) {
            Tracer.e(TAG, "Exception in setData :" + e.getMessage());
        }

        return initRes;
    }

    @Override
    public boolean setEnrollmentData(String appId, String enrollmentData, boolean replaceExisting) {
        // Empty appId or enrollment data passes validation; only null is rejected. Timing is
        // recorded under the key "sendenrollmentdata_android".
        long logTime = System.currentTimeMillis();
        boolean result = false;

        Tracer.d(TAG, "SetEnrollmentData - Appid : " + appId + ", enrollmentData : " + enrollmentData + ", replaceExisting  :" + String.valueOf(
                replaceExisting));

        if (null == appId || null == enrollmentData) {
            return result;
        }

        if (!CoreUtils.isCoreInitialized(mContext)) {
            CoreUtils.InitializeCore(mContext);
        }

        result = McCSPClientImpl.getInstance(mContext).SetEnrollmentData(appId, enrollmentData, replaceExisting);

        logTime = System.currentTimeMillis() - logTime;
        McCSPClientImpl.LogApiInstru("sendenrollmentdata_android", String.valueOf(logTime));

        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.csp.sdk.ICSPClientService#startDiscovery(java.lang.String)
     */
    @Override
    public boolean startDiscovery(String appId) {
        // Does no lazy core initialization and calls the static StartDiscovery. An empty appId
        // passes the null check.
        boolean result = false;

        if (appId == null) {
            return result;
        }

        Tracer.d(TAG, "start discovery for appId:" + appId);
        result = McCSPClientImpl.StartDiscovery(appId);
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.csp.sdk.ICSPClientService#stopDiscovery(java.lang.String)
     */
    @Override
    public boolean stopDiscovery(String appId) {
        // Mirrors startDiscovery: static call, no core initialization, and only a null appId is
        // rejected.
        boolean isSuccess = false;

        if (appId == null) {
            return isSuccess;
        }

        Tracer.d(TAG, "stop discovery for appId:" + appId);
        isSuccess = McCSPClientImpl.StopDiscovery(appId);
        return isSuccess;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zenrivio.csp.sdk.ICDCClientService#subscribe(java.lang.String,
     * java.lang.String, java.lang.String)
     */
    @Override
    public boolean subscribe(String appId, String serviceName, String intentFilter) {
        // Arguments are logged before validation, so invalid calls are logged too. All three
        // values must be non-empty.
        boolean success = false;

        Tracer.d(TAG, "CDC subscribe AppId : " + appId +
                ", Service Name : " + serviceName +
                ", Intent Filter : " + intentFilter);

        if (appId == null || appId.isEmpty() ||
                serviceName == null || serviceName.isEmpty() ||
                intentFilter == null || intentFilter.isEmpty()) {
            return success;
        }

        if (!CoreUtils.isCoreInitialized(mContext)) {
            CoreUtils.InitializeCore(mContext);
        }

        success = McCSPClientImpl.getInstance(mContext).Subscribe(appId, serviceName, intentFilter);

        return success;
    }

    @Override
    public boolean unSubscribe(String appId, String serviceName) {
        boolean success = false;

        Tracer.d(TAG, "CDC unSubscribe appId : " + appId + ", svcName : " + serviceName);

        // Unlike subscribe, this accepts an empty serviceName; only null is rejected there.
        if (appId == null || appId.isEmpty() || serviceName == null) {
            return success;
        }

        if (!CoreUtils.isCoreInitialized(mContext)) {
            CoreUtils.InitializeCore(mContext);
        }

        success = McCSPClientImpl.getInstance(mContext).Unsubscribe(appId, serviceName);
        return success;
    }

    @Override
    public boolean unregisterMessaging(String appId) {
        // The GCM unregistration happens before the core call and regardless of its result. This
        // method does no lazy core initialization.
        boolean result = false;
        long logTime = System.currentTimeMillis();
        Tracer.d(TAG, "unregisterMessaging appId: " + appId);
        if (appId == null) {
            return result;
        }

        // Unregister with GCM
        gcm.unregisterGCM();

        result = McCSPClientImpl.getInstance(mContext).UnregisterMessaging(appId);

        logTime = System.currentTimeMillis() - logTime;

        McCSPClientImpl.LogApiInstru("unregisterMessaging_android", String.valueOf(logTime));

        return result;
    }

    @Override
    public boolean updateMessagingEvent(String eventInfo) {
        // Passes false as UpdateMessagingEvent's second argument, while GcmIntentService's
        // acknowledgements pass true.
        long logTime = System.currentTimeMillis();
        boolean result = false;

        Tracer.d(TAG, "updateMessagingEvent EventInfo: " + eventInfo);

        if (eventInfo == null) {
            return result;
        }

        if (!CoreUtils.isCoreInitialized(mContext)) {
            CoreUtils.InitializeCore(mContext);
        }

        // Call core to process
        result = McCSPClientImpl.getInstance(mContext).UpdateMessagingEvent(eventInfo, false);
        logTime = System.currentTimeMillis() - logTime;
        McCSPClientImpl.LogApiInstru("updateMessagingEvent_android", String.valueOf(logTime));

        return result;
    }
}
