/*
 * Forwards each CDC call to the service returned by CspSDK.getService, timing it and reporting the
 * elapsed milliseconds through McCSPClientImpl.LogApiInstru under a per-method name ending in
 * _android. Every public method follows the same steps: start a clock, look up the service, call
 * it if the lookup succeeded, stop the clock, log, and return. The stored Context is the only
 * shared state, and no service handle is kept, so each call looks the service up again. When the
 * lookup fails, the caller gets a default result: an empty string or false.
 */
package com.zenrivio.csp.sdk;

import android.content.Context;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.core.McCSPClientImpl;

public class CdcSDK {
    String TAG = "CspWebSDK";
    /**
     * Passed to getService on every call; if it is null, each lookup throws and every method
     * returns its default.
     */
    Context context;

    public CdcSDK(Context context) {
        this.context = context;
    }

    /**
     * Returns null instead of throwing. Any exception from getService is logged and swallowed
     * here: the IllegalArgumentException for a null context, the exception thrown when called on
     * the application main thread, or the timeout after 50 polls at 100 ms.
     */
    private ICDCClientService getCDCSDK() {
        ICDCClientService cdcClientService = null;
        try {
            cdcClientService = CspSDK.getService(context, "hello");
        } catch (Exception e) {
            Tracer.e(TAG, "Exception at Init of CDC SDK :" + e.getMessage());

        }
        return cdcClientService;
    }

    /**
     * The empty string is what callers receive when no service could be obtained; otherwise the
     * service's own result is returned unchanged.
     */
    public String getData( String provider, String key){
        String data = "";
        long instrustart = System.currentTimeMillis();
        ICDCClientService cdcSDK = getCDCSDK();
        if (cdcSDK != null) {
            data =  cdcSDK.getData(provider, key);
        }
        // The elapsed time includes the service lookup, which may wait about 5 seconds (50 sleeps
        // of 100 ms) while the service starts. For example, a start at 1000 ms and an end at 1250
        // ms logs "250".
        long timeTaken = System.currentTimeMillis() - instrustart;
        McCSPClientImpl.LogApiInstru("getData_android", String.valueOf(timeTaken));
        return data;
    }

    public String getDiscoveredDevices( String networkType, String discoveredDevices, String callbackFunction){
        String devices ="" ;
        long instrustart = System.currentTimeMillis();
        ICDCClientService cdcSDK = getCDCSDK();
        if (cdcSDK != null) {
            devices = cdcSDK.getDiscoveredDevices(networkType, discoveredDevices, callbackFunction);
        }
        long timeTaken = System.currentTimeMillis() - instrustart;
        McCSPClientImpl.LogApiInstru("getDiscoveredDevices_android", String.valueOf(timeTaken));
        return devices;
    }

    /**
     * A false result means either that the service could not be obtained or that its initialize
     * returned false; the two cases look the same to the caller.
     */
    public boolean initialize( String jsCallbackFuntion){
        boolean initialize = false;
        long instrustart = System.currentTimeMillis();
        ICDCClientService cdcSDK = getCDCSDK();
        if (cdcSDK != null) {
            initialize = cdcSDK.initialize(jsCallbackFuntion);
        }
        long timeTaken = System.currentTimeMillis() - instrustart;
        McCSPClientImpl.LogApiInstru("cdcInitialize_android", String.valueOf(timeTaken));
        return initialize;
    }

    public boolean resetTTLForService( String provider, String data){
        boolean resetTTL = false;
        long instrustart = System.currentTimeMillis();
        ICDCClientService cdcSDK = getCDCSDK();
        if (cdcSDK != null) {
            resetTTL = cdcSDK.resetTTLForService(provider, data);
        }
        long timeTaken = System.currentTimeMillis() - instrustart;
        McCSPClientImpl.LogApiInstru("resetTTLForService_android", String.valueOf(timeTaken));
        return resetTTL;
    }

    /**
     * Arguments are forwarded in the order received, and timeToLive passes through without any
     * range check here.
     */
    public boolean setData( String key, String provider, String accessControl, String data, int timeToLive, String callbackFunction){
        boolean setTTL = false;
        long instrustart = System.currentTimeMillis();
        ICDCClientService cdcSDK = getCDCSDK();
        if (cdcSDK != null) {
            setTTL =  cdcSDK.setData(key,provider,accessControl,data,timeToLive,callbackFunction);
        }
        long timeTaken = System.currentTimeMillis() - instrustart;
        McCSPClientImpl.LogApiInstru("setData_android", String.valueOf(timeTaken));
        return setTTL;
    }

    /**
     * Called from the main thread, this always returns false, because getService throws there and
     * getCDCSDK turns that into null.
     */
    public boolean startDiscovery( String networkType){
        boolean discovery = false;
        long instrustart = System.currentTimeMillis();
        ICDCClientService cdcSDK = getCDCSDK();
        if (cdcSDK != null) {
            discovery =  cdcSDK.startDiscovery(networkType);
        }
        long timeTaken = System.currentTimeMillis() - instrustart;
        McCSPClientImpl.LogApiInstru("startDiscovery_android", String.valueOf(timeTaken));
        return discovery;
    }

    public boolean stopDiscovery( String networkType){
        boolean discovery = false;
        long instrustart = System.currentTimeMillis();
        ICDCClientService cdcSDK = getCDCSDK();
        if (cdcSDK != null) {
            discovery =  cdcSDK.stopDiscovery(networkType);
        }
        long timeTaken = System.currentTimeMillis() - instrustart;
        McCSPClientImpl.LogApiInstru("stopDiscovery_android", String.valueOf(timeTaken));
        return discovery;
    }

    public boolean subscribe( String networkType, String eventType, String callbackFunction){
        boolean subscribe = false;
        long instrustart = System.currentTimeMillis();
        ICDCClientService cdcSDK = getCDCSDK();
        if (cdcSDK != null) {
            subscribe =  cdcSDK.subscribe(networkType,eventType,callbackFunction);
        }
        long timeTaken = System.currentTimeMillis() - instrustart;
        McCSPClientImpl.LogApiInstru("subscribe_android", String.valueOf(timeTaken));
        return subscribe;
    }

    public boolean unSubscribe( String networkType, String eventType){
        boolean unsubscribe =false;
        long instrustart = System.currentTimeMillis();
        ICDCClientService cdcSDK = getCDCSDK();
        if (cdcSDK != null) {
            unsubscribe =  cdcSDK.unSubscribe(networkType,eventType);
        }
        long timeTaken = System.currentTimeMillis() - instrustart;
        McCSPClientImpl.LogApiInstru("unsubscribe_android", String.valueOf(timeTaken));
        return unsubscribe;
    }



}
