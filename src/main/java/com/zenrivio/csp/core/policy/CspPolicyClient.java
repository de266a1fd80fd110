/*
 * Fetches per-app policies from a policy server found through service discovery, with a local
 * cache in front of it. getPolicyForAPPS gets the server's primary and secondary URLs, then for
 * each app id tries them in order through getPolicyForAPP. That method reads the cache and, only
 * on a miss, calls getPolicy to POST a body built by getRequestBody and parse the reply. An app
 * with no policy of its own gets a copy of the "MDC" policy stored under its id.
 */
package com.zenrivio.csp.core.policy;

import android.content.Context;

import com.zenrivio.csp.common.ServerNames;
import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.network.CspHttpClient;
import com.zenrivio.csp.core.McCSPClientImpl;
import com.zenrivio.csp.core.servicediscovery.CspServer;
import com.zenrivio.csp.core.servicediscovery.CspServiceDiscovery;
import com.zenrivio.csp.sdk.CspHttpException;
import com.zenrivio.csp.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class CspPolicyClient {
    private static final String szpolicyURL = "Policy/GetConfig";
    private static final String TAG = "CspPolicyClient";
    /**
     * Static and fair, so getPolicy calls from every instance in the process run one request at a
     * time, and waiting threads get the lock in arrival order.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);
    private Context mContext;

    public CspPolicyClient(Context context) {
        mContext = context;
    }

    /**
     * Returns the parsed policy, or null when the app id is null or empty, the body is empty,
     * parsing fails or CspHttpException is thrown; elapsed time goes to LogApiInstru only on
     * success.
     */
    private CspPolicySerializer getPolicy(String szPolicyURL, String appID, String szAffID, String szpolicyID, String szpolicyVersion) {
        CspHttpClient httpClient = null;
        String szResultData = null;
        CspPolicySerializer cspPolicySerializer = null;
        long startTime = System.currentTimeMillis();
        if (appID == null || appID.isEmpty()) {
            Tracer.e(TAG, "AppID passed to GetPolicy is empty");
            return null;
        }
        // Taken after the app id check so a rejected call never waits; the finally block releases
        // it on every path, including the returns inside try.
        lock.lock();
        try {
            // The path is appended as is, so the server URL needs its own trailing slash: base P/
            // posts to P/Policy/GetConfig.
            String szURL = szPolicyURL + szpolicyURL;
            String policyJSONRequest = getRequestBody(appID, szAffID, szpolicyID, szpolicyVersion);
            httpClient = new CspHttpClient(mContext);
            szResultData = httpClient.doHttpPost(szURL, policyJSONRequest, "application/json", "YOUR_APP_ID");
            if (szResultData != null && (szResultData.isEmpty() == true)) {
                Tracer.e(TAG, "Failed to retrieve HTTP body for policy file request");
                return cspPolicySerializer;
            }
            cspPolicySerializer = new CspPolicySerializer();
            if (!cspPolicySerializer.loadJSON(szResultData)) {
                Tracer.e(TAG, "Failed to deserialize the received policy from server");
                return null;
            }
            long endTime = System.currentTimeMillis();
            long apiInstruTime = endTime - startTime;
            McCSPClientImpl.LogApiInstru("getPolicy_android", String.valueOf(apiInstruTime));
            return cspPolicySerializer;
        } catch (CspHttpException e) {
            Tracer.e(TAG, String.format("REST call failed, %s", e.getMessage()));
        } finally {
            lock.unlock();
        }
        return null;
    }

    /**
     * Cache first: a stored entry is returned without looking at its retrieval time. On a miss the
     * server is asked with empty affid, policy id and version, and a good reply is stored with the
     * current time before it is wrapped.
     */
    private CspPolicyInfo getPolicyForAPP(String appid, String szPolicyURL) {
        CspPolicyStore cspPolicyStore = null;
        CspPolicyInfo cspPolicyInfo = null;
        CspPolicySerializer cspPolicySerializer = null;
        String szCurrRetrievalTime = null;

        //Get policy from cache
        cspPolicyStore = new CspPolicyStore(mContext);
        cspPolicyInfo = cspPolicyStore.get(appid);

        //if not present in cache get from server and store it in cache
        if (cspPolicyInfo == null) {
            cspPolicySerializer = getPolicy(szPolicyURL, appid, "", "", "");
            if (cspPolicySerializer != null) {
                szCurrRetrievalTime = String.valueOf(DeviceUtils.getCurrentTime());
                cspPolicyStore.store(appid, cspPolicySerializer.toJSON(), szCurrRetrievalTime);
                cspPolicyInfo = new CspPolicyInfo(appid, cspPolicySerializer, szCurrRetrievalTime);
            } else
                cspPolicyInfo = null;
        }
        return cspPolicyInfo;
    }

    private String getRequestBody(String appID, String szAffID, String policyid, String szpolicyVersion) {
        CspPolicyRequest cspPolicyRequestBody = new CspPolicyRequest();
        String requestBody = null;
        //Prepare the policy request data
        cspPolicyRequestBody.setAppid(appID);
        cspPolicyRequestBody.setDeviceType(DeviceUtils.getDeviceType(mContext));
        cspPolicyRequestBody.setOsVersion(DeviceUtils.getDeviceOSVersion());
        cspPolicyRequestBody.setLocale(DeviceUtils.getDeviceLocale());
        cspPolicyRequestBody.setPolicyId(policyid);
        cspPolicyRequestBody.setPolicyVersion(szpolicyVersion);
        cspPolicyRequestBody.setAffid(szAffID);
        requestBody = cspPolicyRequestBody.toJSON();
        return requestBody;
    }
    /**
     * This api will accept appids and return the policy info for each of them
     *
     */
    public ArrayList<CspPolicyInfo> getPolicyForAPPS(ArrayList<String> appids) {
        ArrayList<CspPolicyInfo> cspPolicyInfoList = new ArrayList<>();
        CspServiceDiscovery cspServiceDiscovery = null;
        CspServer cspServer = null;
        ArrayList<String> szServerUrlList = new ArrayList<>();

        //Try to get Policy endpoint url from gateway based service discovery
        cspServiceDiscovery = new CspServiceDiscovery(mContext);
        cspServer = cspServiceDiscovery.getCSPServerInfo(ServerNames.SERVER_POLICY.toString());

        // With no discovery data this returns null, not an empty list, so callers must handle
        // both.
        if (cspServer != null) {
            // Primary is tried before secondary; either may be null, empty or the literal text
            // "null", and the loop skips those.
            szServerUrlList.add(cspServer.getPrimaryURL());
            szServerUrlList.add(cspServer.getSecondaryURL());
        } else {
            Tracer.e(TAG, "Policy server names not available as part of service discovery");
            return null;
        }
        // App ids that no usable server serves are left out, so the result can be shorter than the
        // input and positions need not match.
        for (String appid : appids) {
            for (String szServerURL : szServerUrlList) {
                if (szServerURL != null && !szServerURL.isEmpty() && szServerURL.compareToIgnoreCase("null") != 0) {
                    CspPolicyInfo policyInfo = getPolicyForAPP(appid, szServerURL);
                    // Example: app A misses the cache and the primary returns nothing, so the MDC
                    // policy is fetched or read from cache, stored under A with MDC's retrieval
                    // time, relabelled as A and added. If MDC also fails, the secondary is tried.
                    if (policyInfo == null) {
                        // Fall back to the default MDC policy and store it for this appid
                        policyInfo = getPolicyForAPP("MDC", szServerURL);
                        if (policyInfo != null) {
                            CspPolicyStore policyStore = new CspPolicyStore(mContext);
                            policyStore.store(appid, policyInfo.getPolicy().toJSON(), policyInfo.getLastRetrievalTime());
                            policyInfo.setAppid(appid);
                        } else
                            continue;
                    }
                    cspPolicyInfoList.add(policyInfo);
                    break;
                }
            }
        }
        return cspPolicyInfoList;
    }
    /**
     * This api will accept appid and return policy info
     *
     */

    public CspPolicyInfo getPolicyForAppId(String appId) {
        ArrayList<String> appIds = new ArrayList<>();
        appIds.add(appId);
        ArrayList<CspPolicyInfo> cspPolicyInfoList = getPolicyForAPPS(appIds);
        CspPolicyInfo cspPolicyInfo = null;
        // A null or empty list from getPolicyForAPPS gives null.
        if (cspPolicyInfoList != null && !cspPolicyInfoList.isEmpty()) {
            cspPolicyInfo = cspPolicyInfoList.get(0);
        }
        return cspPolicyInfo;
    }
}
