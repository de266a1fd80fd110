/*
 * Operations that CdcSDK forwards one to one with unchanged arguments. When no implementation can
 * be obtained, CdcSDK returns "" in place of each String result and false in place of each boolean
 * result.
 */
package com.zenrivio.csp.sdk;

public interface ICDCClientService {
    String getData(String provider, String key);

    String getDiscoveredDevices(String networkType, String discoveredDevices, String callbackFunction);

    boolean initialize(String jsCallbackFunction);

    boolean resetTTLForService(String provider, String data);

    boolean setData(String key, String provider, String accessControl, String data, int timeToLive, String callbackFunction);

    boolean startDiscovery(String networkType);

    boolean stopDiscovery(String networkType);

    boolean subscribe(String networkType, String eventType, String callbackFunction);

    boolean unSubscribe(String networkType, String eventType);
}
