/*
 * Plain holder for one command status update. CspUpdateMessageSender and
 * CspUpdateMessageSerializer fill it, and the serializer's toJSON writes it out.
 */
package com.zenrivio.csp.core.messaging;

public class CspUpdateMessage {

    private String commandUniqueId;
    private String commandStatus;
    /**
     * Written as command_status_blob. Neither sender path sets it, so it stays null and is dropped
     * from the JSON.
     */
    private String commandStatusBlob;
    private String keyValue;
    private String keyType;
    /**
     * Serialized under the client_id key.
     */
    private String deviceId;
    /**
     * toJSON sets this to the same value as keyValue, the keystore app id.
     */
    private String cspAPPId;    
    private String groupId;
    /**
     * toJSON does not write this id.
     */
    private String id;

    public String getId() {
        return id;
    }

    public String getCommandStatus() {
        return commandStatus;
    }

    public String getCommandStatusBlob() {
        return commandStatusBlob;
    }

    public String getCommandUniqueId() {
        return commandUniqueId;
    }

    public String getCspAPPId() {
        return cspAPPId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getKeyType() {
        return keyType;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCommandStatus(String commandStatus) {
        this.commandStatus = commandStatus;
    }

    public void setCommandStatusBlob(String commandStatusBlob) {
        this.commandStatusBlob = commandStatusBlob;
    }

    public void setCommandUniqueId(String commandUniqueId) {
        this.commandUniqueId = commandUniqueId;
    }

    public void setCspAPPId(String cspAPPId) {
        this.cspAPPId = cspAPPId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public void setKeyValue(String keyValue) {
        this.keyValue = keyValue;
    }
}
