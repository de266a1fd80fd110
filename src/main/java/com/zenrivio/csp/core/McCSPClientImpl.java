package com.zenrivio.csp.core;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.common.BuildConfig;
import com.zenrivio.csp.common.NetworkType;
import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.database.DBUtils;
import com.zenrivio.csp.common.environment.CspEnvironmentStore;
import com.zenrivio.csp.common.instrumentation.CspAPIInstrumentationStore;
import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.scheduler.CspScheduledTaskManager;
import com.zenrivio.csp.core.cdc.McCDCObjectImpl;
import com.zenrivio.csp.core.enrollment.CspDeviceIdCallBackStore;
import com.zenrivio.csp.core.enrollment.CspDeviceIdSerializer;
import com.zenrivio.csp.core.enrollment.CspEnrollmentClient;
import com.zenrivio.csp.core.enrollment.CspEnrollmentDataSerializer;
import com.zenrivio.csp.core.enrollment.CspEnrollmentDataStore;
import com.zenrivio.csp.core.enrollment.CspEnrollmentDataUploadTask;
import com.zenrivio.csp.core.enrollment.CspNetwork;
import com.zenrivio.csp.core.enrollment.CspNetworkStore;
import com.zenrivio.csp.core.messaging.CspChannelKeyStore;
import com.zenrivio.csp.core.messaging.CspCommandMessageSender;
import com.zenrivio.csp.core.messaging.CspGetChannelKeys;
import com.zenrivio.csp.core.messaging.CspRegistrationRequest;
import com.zenrivio.csp.core.messaging.CspRegistrationStore;
import com.zenrivio.csp.core.messaging.CspUpdateChannelInfo;
import com.zenrivio.csp.core.messaging.CspUpdateMessageSender;
import com.zenrivio.csp.core.reportevent.CspReportEventClient;
import com.zenrivio.csp.core.servicediscovery.CspAppIdStore;
import com.zenrivio.csp.core.servicediscovery.CspAppInfoSerializer;
import com.zenrivio.csp.core.servicediscovery.CspServiceDiscovery;
import com.zenrivio.csp.core.servicediscovery.CspServiceDiscoverySerializer;
import com.zenrivio.csp.sdk.CdcException;
import com.zenrivio.csp.sdk.CspGeneralException;
import com.zenrivio.csp.service.CSPClientService;
import com.zenrivio.csp.utils.GCMUtils;
import com.zenrivio.csp.utils.StringUtils;

import java.util.ArrayList;

/**
 * Entry point for the core: static callbacks plus instance operations, mostly delegating to stores
 * and clients. Every method reads the static mContext, which only the private constructor sets, so
 * getInstance must have been called before any static method runs.
 */
public class McCSPClientImpl {

    private static final String TAG = "McCSPClientImpl";
    private static McCSPClientImpl instance = null;
    private static Context mContext;

    private McCSPClientImpl(Context context) {
        mContext = context;
    }

    /**
     * This routine gets the discovered devices for particular command.
     *
     * @param szCSPAppId     Appid of the application for context information
     * @param szCommand      Command filter to be applied on the discovered enrollment.
     * @param szRequestTerms Filter on enrollment data contained in the enrolled devices.
     * @return always null
     */
    public static String GetDiscoveredDevices(String szCSPAppId, String szCommand, String szRequestTerms) {
        return null;

    }

    /**
     * This routine gets the Network Id for particular Network informatiojn.
     *
     * @param eNetworkType  Type of Network [NETWORK_TYPE]
     * @param szGWIP        Gateway IP of N/W
     * @param szGWMAC       Gateway MAC of N/W
     * @param szRouterMAC   Router MAC of N/W
     * @param szSSID        SSID of N/W
     * @return network id
     */
    public static String GetNetworkId(NetworkType eNetworkType, String szGWIP,
                                      String szGWMAC, String szRouterMAC, String szSSID) {
        // The id is derived from the given network attributes alone and needs no enrollment or
        // stored state.
        CspNetwork network = new CspNetwork();

        network.setGatewayMac(szGWMAC);
        network.setGetewayIP(szGWIP);
        network.setRouterMac(szRouterMAC);
        network.setSsid(szSSID);
        network.setType(eNetworkType);

        return network.getNetworkID();
    }

    /**
     * This routine tells whether logging is enabled.
     *
     * @return always false
     */
    public static boolean IsLogEnabled() {
        return false;
    }

    /**
     * This routine logs API call information if instrumentation flag is enabled.
     *
     * @param szCSPAppID    CSP App ID
     * @param szLogAPIInstr API instrumentation json data
     * @return None
     */
    public static void LogApiInstru(String szCSPAppID, String szLogAPIInstr) {
        // Instrumentation data is stored only in builds with INSTRU_FLAG set. Otherwise the call
        // does nothing.
        if (BuildConfig.INSTRU_FLAG == true) {
            CspAPIInstrumentationStore apiInstrStore = new CspAPIInstrumentationStore(mContext);
            apiInstrStore.store(szCSPAppID, szLogAPIInstr);
        }
    }

    /**
     * This routine notifies list of channel keys.
     *
     * @param szChannelKeys channel keys in the json format
     * @return None
     */
    public static void OnChannels(String szChannelKeys) {
        GCMUtils obj = new GCMUtils();
        Tracer.d(TAG, "OnChannels channel key");

        // GCM registration uses the static context, so getInstance must already have been called.
        obj.RegisterGCM(szChannelKeys, mContext);
    }

    /**
     * This routine is called when the device Id changed.
     *
     * @param szCallbackIntentFilter Intent filter registered by registered client already during initiliazation
     * @param szDeviceID             New device Id assigned to this device
     * @return None
     */
    public static void OnDeviceIdChange(String szCallbackIntentFilter, String szDeviceID) {
        Tracer.d(TAG, "OnDeviceIdChange intent filter: " + szCallbackIntentFilter + ", new device id : " + szDeviceID);
        CSPClientService service = CSPClientService.getInstance();
        // If the client service is not running, the change notification is dropped.
        if (service != null)
            service.OnDeviceIdChange(szCallbackIntentFilter, szDeviceID);
    }

    /**
     * This routine forwards updated data to the client service.
     *
     * @param szClientCtx Client context
     * @param szData      Updated data
     * @return None
     */
    public static void OnUpdateDataCB(String szClientCtx, String szData) {
        CSPClientService service = CSPClientService.getInstance();
        // If the client service is not running, the update is dropped.
        if (service != null)
            service.OnUpdateDataCB(szClientCtx, szData);
    }

    /**
     * This routine Sets the logging Enabled or not.
     *
     * @param logFlag logFlag
     * @return None
     */
    public static void SetLogEnabled(boolean logFlag) {
    }

    /**
     * This routine starts the discovery; not supported.
     *
     * @param szCSPAppID CSPAppId
     * @return always false
     */
    public static boolean StartDiscovery(String szCSPAppID) {
        return false;

    }

    /**
     * This routine stops the discovery; not supported.
     *
     * @param szCSPAppID CSPAppId
     * @return always false
     */
    public static boolean StopDiscovery(String szCSPAppID) {
        return false;
    }

    /**
     * This routine uninitialize the core.
     *
     * @return void
     */
    public static void UnInitializeCore() {

        // The core service is stopped before the database connection is reset.
        CspCoreService.getInstance(mContext).stop();

        CspDatabase databaseObject = new CspDatabase();
        databaseObject.resetDBConnection(mContext);

    }

    /**
     * This routine gets the singleton instance.
     *
     * @param context
     * @return instance
     */
    public static McCSPClientImpl getInstance(Context context) {
        // Only the first call's context is kept. Later calls return the same instance and ignore
        // their argument.
        if (instance == null) {
            instance = new McCSPClientImpl(context);
        }

        return instance;
    }

    /**
     * This routine enrolls the device to the MSP service.
     *
     * @param network - network information
     * @return true if enrolled for the network, false otherwise
     */

    public boolean EnrollSelf(CspNetwork network) {
        boolean bEnrollstatus = false;

        // Networks of UNKNOWN type are rejected, and the method returns false.
        if (network.getType().getValue() == NetworkType.UNKNOWN.getValue()) {
            Tracer.i(TAG, "invalid network type passed ");
        } else {
            CspNetworkStore networkStore = new CspNetworkStore(mContext);
            // Enrollment is keyed by network id. A network already in the store returns true
            // without contacting enrollment.
            if (networkStore.get().containsKey(network.getNetworkID())) {
                Tracer.i(TAG, String.format("Already enrolled for this network %s", network.getNetworkID()));
                bEnrollstatus = true;
            } else {
                CspEnrollmentClient enrollmentClient = new CspEnrollmentClient(mContext);
                // The network is stored only after a non-empty device id is obtained, so a failed
                // attempt leaves it unstored and a later call tries again.
                CspDeviceIdSerializer devID = enrollmentClient.getDeviceId(true);
                if ((devID != null) && (devID.getDeviceId() != null) && (!devID.getDeviceId().isEmpty())) {
                    Tracer.i(TAG, "enroll is successfull.Updating network store");
                    networkStore.store(network);
                    bEnrollstatus = true;
                } else {
                    Tracer.i(TAG, "failed enrolling device");
                }
            }

        }

        return bEnrollstatus;
    }

    /**
     * This routine registers the application and gets its service discovery information.
     *
     * @param szApplicationInfo Application information in JSON format
     * @return Service discovery response in JSON String format
     */
    public String GetAppInfo(String szApplicationInfo) throws CspGeneralException {

        CspAppInfoSerializer application = new CspAppInfoSerializer();

        if (!application.load(szApplicationInfo)) {
            throw new CspGeneralException("AppInfo Seriliazer failed",
                    "AppInfo Seriliazer failed for JSON :" + szApplicationInfo);
        } else {
            // The device-id callback filter is kept only when non-empty, so an app without one is
            // never notified of device id changes.
            if (application.getCallBackIntentFilter().length() > 0) {
                CspDeviceIdCallBackStore deviceIdCallbackStore = new CspDeviceIdCallBackStore(
                        mContext);
                deviceIdCallbackStore.store(application.getAppId(),
                        application.getCallBackIntentFilter());
            }
            CspAppIdStore appIdStore = new CspAppIdStore(mContext);
            String szAppInstalled = appIdStore.get(application.getAppId());
            // The app counts as a fresh install whenever its stored value is anything other than
            // "1". The flag is passed to getDeviceForAppId below.
            boolean bFreshInstall = (szAppInstalled.compareTo("1") != 0);
            if (bFreshInstall) {
                boolean bAppIdStored = appIdStore.store(application.getAppId(), "1");
                // A failed store is only logged. The next call will again see a fresh install.
                if (!bAppIdStored) {
                    Tracer.e(TAG, "CMcAppIdStore::Store failed during installation of " + application.getAppId());
                }
            }
            CspEnrollmentClient enrollment = new CspEnrollmentClient(mContext);
            String cspDeviceId;
            cspDeviceId = enrollment.getDeviceForAppId(application.getAppId(), bFreshInstall);
            // Service discovery is attempted only once a non-empty device id exists for the app.
            if (cspDeviceId == null || cspDeviceId.isEmpty()) {
                throw new CspGeneralException("Device Id is null or empty",
                        "Device Id is null or empty");
            }
        }

        // Now application information is valid and we have device id required for the application.
        // Time to call into Service Discovery module.
        CspServiceDiscovery discovery = new CspServiceDiscovery(mContext);
        CspServiceDiscoverySerializer result = discovery.getServerInfo(application);

        // A null discovery result becomes an exception, so the caller never receives a null string
        // here.
        if (null == result) {
            throw new CspGeneralException("ServiceDiscovery for PP failed",
                                                      "ServiceDiscovery for PP failed");
        }
        // Every backslash in the discovery JSON is removed, escapes included; for example "a\/b"
        // is returned as "a/b".
        return result.toJSON().replaceAll("\\\\", "");
    }

    /**
     * This routine returns the client id.
     *
     * @return cached device id, or empty string if none is cached
     */
    public String GetClientID() {

        CspEnrollmentClient enrollClient = new CspEnrollmentClient(mContext);

        CspDeviceIdSerializer result = enrollClient.getFromCache();

        // Stays empty when nothing is cached. Otherwise it takes whatever device id the cache
        // holds.
        String ret = "";
        if (result != null)
            ret = result.getDeviceId();

        return ret;
    }

    /**
     * This routine returns the data.
     *
     * @param szServiceName service name
     * @param szObjectName  object name
     * @return data
     */

    public String GetData(String szServiceName, String szObjectName) throws CdcException {

        String szData = null;

        // Data operations go through the McCDCObjectImpl instance obtained with the same static
        // context.
        McCDCObjectImpl mCdcInstance = McCDCObjectImpl.getInstance(mContext);
        szData = mCdcInstance.getData(szServiceName, szObjectName);

        return szData;
    }


    /**
     * This routine returns the Intent filter.
     *
     * @return intent filter of the first registered app, or null if none is registered
     */
    public String GetIntent() {
        CspRegistrationStore regStore = new CspRegistrationStore(mContext);
        ArrayList<String> appIDList = regStore.get();

        String szIntent = null;

        if (appIDList.isEmpty()) {
            Tracer.e(TAG, "GetIntent(): 0 apps registered");
        } else {
            // Only the intent of the first registered app id is returned, even when several apps
            // are registered.
            szIntent = regStore.getIntent(appIDList.get(0));

        }

        return szIntent;
    }

    /**
     * This routine does the initialization.
     *
     * @param sService service to be initialized
     * @return initialization status
     */
    public boolean Initialize(String sService) throws CdcException {

        boolean bStatus = false;

        McCDCObjectImpl mCdcInstance = McCDCObjectImpl.getInstance(mContext);

        bStatus = mCdcInstance.initiliaze(sService);

        return bStatus;
    }


    /**
     * Initialize the core.
     *
     * @return true on success or false on failure
     */
    public boolean InitializeCore() {

        boolean bstatus = false;
        // Before getInstance has been called the context is null, and false is returned.
        if (mContext != null) {
            // The token key store must be available before the core service is started. If it
            // cannot be obtained, the service is never started.
            CspTokenKeyStore tokenKeyStore = CspTokenKeyStore.getTokenKeyStore(mContext, "CSP_APP_ID_PLACEHOLDER");
            if (tokenKeyStore == null) {
                Tracer.e(TAG, "Failed to instantiate static data for CSP App Id");
            } else {
                bstatus = CspCoreService.getInstance(mContext).start();
            }
        }

        return bstatus;
    }

    /**
     * register for messaging
     *
     * @param szRegInfo Registration info for the channel.
     * @return true on success or false on failure
     */
    public boolean RegisterMessaging(String szRegInfo) {
        boolean bRegStatus = false;

        // Empty registration info returns false without loading or storing anything.
        if (szRegInfo.isEmpty()) {
            Tracer.d(TAG, "regInfo empty");
        } else {
            CspRegistrationRequest regRequest = new CspRegistrationRequest();
            if (!regRequest.load(szRegInfo)) {
                Tracer.e(TAG, "CspegistrationRequest:loadJSON() Failed.");
            } else {
                CspRegistrationStore regStore = new CspRegistrationStore(mContext);
                // The registration is stored before channel keys are requested. It stays stored
                // even if the key request fails or the channel name is not recognised.
                if (!regStore.store(regRequest)) {
                    Tracer.e(TAG, "CspRegistrationStore:store() Failed.");
                } else {
                    String szChannelName = regRequest.getChannelName();
                    // Only the "GCM" channel, after trimming whitespace, leads to a key request.
                    // Any other name returns false.
                    if (szChannelName.trim().equals("GCM")) {
                        CspGetChannelKeys task = new CspGetChannelKeys(mContext);
                        if (!task.requestKey(regRequest.getAppId())) {
                            Tracer.e(TAG, "Failed to get channel keys for app_id: " + regRequest.getAppId());
                        } else {
                            bRegStatus = true;
                        }
                    } else {
                        Tracer.d(TAG, "registerMessaging(): unknown channelName= " + szChannelName.trim());
                    }
                }
            }
        }

        return bRegStatus;
    }

    /**
     * This routine logs the client events.
     *
     * @param szEvent Event in JSON format for logging
     * @return true on success or false on failure
     */
    public boolean ReportClientEvent(String szEvent) {
        CspReportEventClient reportEventClient = new CspReportEventClient(mContext);
        return reportEventClient.send(szEvent);
    }

    /**
     * This routine resets the TTL for a service.
     *
     * @param szServiceName service name
     * @param szObjectName  object name
     * @return true on success or false on failure
     */
    public boolean ResetTTLForService(String szServiceName, String szObjectName) throws CdcException {
        McCDCObjectImpl mCdcInstance = McCDCObjectImpl.getInstance(mContext);
        boolean bStatus = mCdcInstance.resetTTLForService(szServiceName, szObjectName);

        return bStatus;
    }

    /**
     * This routine sends messaging event.
     *
     * @param szEvent Event for messaging
     * @return true on success or false on failure
     */
    public boolean SendMessagingEvent(String szEvent) {

        CspCommandMessageSender sender = new CspCommandMessageSender(mContext);
        return sender.send(szEvent);
    }

    /**
     * This routine sets the data.
     *
     * @return true on success or false on failure
     */
    public boolean SetData(String szServiceName, String szObjectName, String szData, String szCategory,
                           int iTTL, String szClientCtx) throws CdcException {
        McCDCObjectImpl mCdcInstance = McCDCObjectImpl.getInstance(mContext);
        boolean bStatus = mCdcInstance.setData(szServiceName, szObjectName, szData, szCategory, iTTL, szClientCtx);

        return bStatus;
    }

    /**
     * This routine sets the enrollment data.
     *
     * @param szCSPAppID       CSPAppID used during initialization
     * @param szEnrollmentData Enrollment Data to be uploaded to MSP
     * @param useDefaultPolicy If true, the cached enrollment data is replaced instead of merged.
     * @return Boolean
     */
    public boolean SetEnrollmentData(String szCSPAppID, String szEnrollmentData, boolean useDefaultPolicy) {
        boolean returnValue = false;

        // App ids must be 1 to 64 characters, or false is returned without touching the cache.
        if (szCSPAppID.isEmpty() || szCSPAppID.length() > 64) {
            return returnValue;
        } else {

            CspEnrollmentDataSerializer newCspEnrollmentDataObj = new CspEnrollmentDataSerializer();
            if (!newCspEnrollmentDataObj.load(szEnrollmentData)) {
                Tracer.e(TAG, "Failed to load enrollment data passed to SetEnrollmentData");
            } else {

                CspEnrollmentDataStore cspEnrollmentDataStore = new CspEnrollmentDataStore(mContext);

                String szEnrollmentDataCached = cspEnrollmentDataStore.get(szCSPAppID);
                // Replace path: taken when the caller requests the default policy or nothing
                // usable is cached. The old entry is deleted before storing, so exactly one entry
                // remains for the app.
                if (useDefaultPolicy || szEnrollmentDataCached == null || szEnrollmentDataCached.isEmpty()) {
                    cspEnrollmentDataStore.delete(szCSPAppID); // to ensure it is empty

                    Tracer.i(TAG, String.format("New enrollmentData is being stored in cache for APPId = '%s'", szCSPAppID));

                    cspEnrollmentDataStore.store(szCSPAppID, newCspEnrollmentDataObj.toJSON());

                    // The upload task is reset to 0 and the scheduler is woken only when no data
                    // was cached before. Replacing existing data under the default policy does not
                    // trigger this.
                    if (szEnrollmentDataCached == null || szEnrollmentDataCached.isEmpty()) {
                        CspEnrollmentDataUploadTask.setEnrollmentDataUploadTask(0l);

                        Intent intent = new Intent(mContext, CspScheduledTaskManager.class);
                        CspScheduledTaskManager.getInstance().notify(mContext, intent);
                    }

                    returnValue = true;

                } else {

                    // Merge path: the new members and additional members are combined with the
                    // cached ones. If the cached JSON cannot be loaded, the cache is left
                    // untouched and false is returned.
                    CspEnrollmentDataSerializer cachedCspEnrollmentDataObj = new CspEnrollmentDataSerializer();
                    if (!cachedCspEnrollmentDataObj.load(szEnrollmentDataCached)) {
                        Tracer.e(TAG, "Failed to load enrollment data cached in DB");
                    } else {
                        cachedCspEnrollmentDataObj.setMembers(StringUtils.mergeAndCopyMaps(newCspEnrollmentDataObj.getMembers(),
                                cachedCspEnrollmentDataObj.getMembers()));
                        cachedCspEnrollmentDataObj.getCspAdditionalEnrollmentInfo().setAdditionalMembers(
                                StringUtils.mergeAndCopyMaps(newCspEnrollmentDataObj.getCspAdditionalEnrollmentInfo().getAdditionalMembers(),
                                        cachedCspEnrollmentDataObj.getCspAdditionalEnrollmentInfo().getAdditionalMembers()));

                        // The old entry is deleted before the merged one is stored. The result is
                        // true only if that store succeeds.
                        cspEnrollmentDataStore.delete(szCSPAppID);


                        Tracer.i(TAG, String.format("Existing enrollmentData for APPId = '%s' is updated in cache", szCSPAppID));

                        if (cspEnrollmentDataStore.store(szCSPAppID, cachedCspEnrollmentDataObj.toJSON())) {
                            returnValue = true;
                        }
                    }

                }
            }
        }
        return returnValue;
    }

    /**
     * This routine sets the environment.
     *
     * @param szEnvironment Environment information
     * @return true on success or false on failure
     */

    public boolean SetEnvironment(String szEnvironment) {
        CspEnvironmentStore envStore = new CspEnvironmentStore(mContext);
        return envStore.setEnvironment(szEnvironment);
    }

    /**
     * This method subscribes to the events and command.
     *
     * @param szServices  Service name to be subscribed
     * @param szEventC    Event callback name
     * @param szClientCtx Client context
     * @return Boolean
     */
    public boolean Subscribe(String szServices, String szEventC, String szClientCtx) {
        McCDCObjectImpl mCdcInstance = McCDCObjectImpl.getInstance(mContext);
        boolean bStatus = mCdcInstance.subscribe(szServices, szEventC, szClientCtx);

        return bStatus;
    }

    /**
     * This method unregisters from messaging.
     *
     * @param szCSPAppId CSPAppID
     * @return success or fail
     */
    public boolean UnregisterMessaging(String szCSPAppId) {
        boolean bSuccess = false;

        // Here app ids are limited to 50 characters, not the 64 accepted by SetEnrollmentData.
        if (!szCSPAppId.isEmpty() && szCSPAppId.length() <= 50) {
            CspChannelKeyStore channelKeyStore = new CspChannelKeyStore(mContext);
            // A failed channel key deletion is only logged. The result depends solely on removing
            // the registration below.
            if (channelKeyStore.delete(szCSPAppId)) {
                Tracer.d(TAG, "CspChannelKeyStore::delete() succeeded, appid= " + szCSPAppId);
            } else {
                Tracer.d(TAG, "CMspChannelKeyStore::delete() failed, appid= " + szCSPAppId);
            }
            CspRegistrationStore regStore = new CspRegistrationStore(mContext);

            if (regStore.delete(szCSPAppId)) {
                Tracer.d(TAG, "unregistering app" + szCSPAppId + " from messaging.");
                bSuccess = true;
            }
        } else {
            Tracer.d(TAG, "app id is invalid");
            bSuccess = false;
        }
        return bSuccess;
    }

    /**
     * This method unsubscribes the service.
     *
     * @param szServices  Service to be unsubscribed
     * @param szClientCtx Client context
     * @return Boolean
     */
    public boolean Unsubscribe(String szServices, String szClientCtx) {
        McCDCObjectImpl mCdcInstance = McCDCObjectImpl.getInstance(mContext);
        boolean bStatus = mCdcInstance.unsubscribe(szServices, szClientCtx);

        return bStatus;

    }


    /**
     * This Method Updates Channel information.
     *
     * @param szChannelInfo - Channel message
     * @return true in case of success, false in case of failure
     */
    public boolean UpdateChannelInfo(String szChannelInfo) {
        CspUpdateChannelInfo updateChannelInfo = new CspUpdateChannelInfo(mContext);
        // The channel name is always "GCM" here, whatever the content of szChannelInfo.
        boolean bStatus = updateChannelInfo.updateChannelInfo("GCM", szChannelInfo);

        return bStatus;
    }

    /**
     * This method updates message.
     *
     * @param szEvent  Event that will be updated
     * @param bPending boolean value for pending messae
     * @return boolean value
     */
    public boolean UpdateMessagingEvent(String szEvent, boolean bPending) {
        boolean bSuccess = false;

        // Empty events are rejected without creating a sender, and false is returned.
        if (szEvent.isEmpty()) {
            Tracer.e(TAG, "szEvent: empty.");
        } else {
            CspUpdateMessageSender sender = new CspUpdateMessageSender(mContext);
            bSuccess = sender.send(szEvent, bPending);
        }
        return bSuccess;
    }


    /**
     * This routine Upgrade the database.
     *
     * @param szMCSPDBLoc Database location.
     * @return result of the database merge
     */
    public boolean UpgradeDB(String szMCSPDBLoc) {
        // The merge uses the static context together with the given database location.
        return DBUtils.mergeDB(mContext, szMCSPDBLoc);
    }

    /**
     * This routine gets DB queries.
     *
     * @return always null
     */
    public static String GetDBQueries() {
        return null;

    }


}
