/*
 * Pairs an app id with its parsed policy and the retrieval time the client stored, a string of
 * DeviceUtils.getCurrentTime(); all three can be replaced after construction.
 */
package com.zenrivio.csp.core.policy;

/*
* Class that represents the Policy object for APPID
* */
public class CspPolicyInfo {
    private String appid;
    private CspPolicySerializer policy;
    private String lastRetrievalTime;


    public CspPolicyInfo(String appid, CspPolicySerializer policy, String retrievalTime)
    {
        this.appid=appid;
        this.policy=policy;
        this.lastRetrievalTime=retrievalTime;
    }

    public String getAppid() {
        return appid;
    }

    public String getLastRetrievalTime() {
        return lastRetrievalTime;
    }

    public CspPolicySerializer getPolicy() {
        return policy;
    }

    /**
     * The client uses this to relabel a fallback policy under the requesting app id.
     */
    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setLastRetrievalTime(String lastRetrievalTime) {
        this.lastRetrievalTime = lastRetrievalTime;
    }

    public void setPolicy(CspPolicySerializer policy) {
        this.policy = policy;
    }
}
