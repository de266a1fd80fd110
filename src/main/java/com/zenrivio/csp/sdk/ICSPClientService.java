package com.zenrivio.csp.sdk;

import com.zenrivio.csp.common.SecurityToken;

/**
 *
 * ICSPClientService defines the interface for interacting with CSP Service
 *  
 */
public interface ICSPClientService {

    /**
     * retrieve session tokens
     * 
     * @param channelName
     *            specifies the tokens to retrieve
     */
    public SecurityToken[] getTokens(String channelName) throws Exception;

    /**
     * retrieve session tokens
     * 
     * @param tenantId
     *            specifies the name client application
     * @param userId
     *            specifies the application user
     * @param serviceCode
     *            micro-service id
     * @param resourceId
     *            name of resource access
     * @param channelId
     *            specifies the communication channel type
     */
    public SecurityToken[] getSecurityTokens(String tenantId, String userId, String serviceCode, String resourceId,
            String channelId) throws Exception;

    /**
     * set enrollment attribute
     * 
     * @param attribute
     *            specifies the attribute name
     * @param data
     *            specifies the attribute value
     * @param isSecured
     *            specifies the security requirement indication
     * @return true/false
     */
    public boolean setEnrollmentData(String attribute, String data, boolean isSecured);

    /**
     * register a messaging handler of the client
     * 
     * @param listenerName
     *            specifies the name of event listener
     * @return true/false
     */
    public boolean registerMessaging(String listenerName);

    /**
     * unregister a messaging handler of the client
     * 
     * @param eventName
     *            specifies the event name
     * @return true/false
     */
    public boolean unregisterMessaging(String eventName);

    /**
     * send a message
     * 
     * @param messageName
     *            specifies message name
     * @return true/false
     */
    public boolean sendMessagingEvent(String messageName);

    /**
     * update a message
     * 
     * @param messageName
     *            specifies the message name
     * @return true/false
     */
    public boolean updateMessagingEvent(String messageName);

    /**
     * get application info
     * 
     * @param list
     *            specifies the requested info
     * @return application info
     */
    public String getAppInfo(String list);

    /**
     * report a telemetry event
     * 
     * @param eventName
     *            specifies the event name
     * @return true/false
     */
    public boolean reportEvent(String eventName);
}
