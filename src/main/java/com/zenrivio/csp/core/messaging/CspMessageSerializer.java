/*
 * Holds one command message: its text, type, source, target client id, group, ack flag and
 * validity. load fills the fields from a JSON string through CspJsonSerializer. toJSONObject
 * writes them back out under the same wire keys. CspSendMessageSerializer uses both methods: it
 * loads a caller's message, then sets the app id and group id before serializing.
 */
package com.zenrivio.csp.core.messaging;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.serializer.CspJsonSerializer;

import org.json.JSONException;
import org.json.JSONObject;

public class CspMessageSerializer {
    private final String TAG = "CspMessageSerializer";

    private static final String JSON_COMMAND = "command_string";
    private static final String JSON_COMMAND_SOURCE = "command_source";
    private static final String JSON_COMMAND_SOURCE_TYPE = "command_source_type";
    private static final String JSON_COMMAND_TYPE = "command_type";
    private static final String JSON_CSP_APP_ID = "application_id";
    private static final String JSON_ACK_REQUIRED = "ack_required";
    private static final String JSON_DEVICE_ID = "client_id";
    private static final String JSON_GROUP_ID = "group_id";
    private static final String JSON_COMMAND_VALIDITY = "command_validity";

    private String command;
    private String commandSource;
    private String commandSourceType;
    private String commandType;
    private String cspAPPId;
    private String deviceId;
    /**
     * Set only through setId; neither load nor toJSONObject reads or writes it.
     */
    private String id;
    private String groupId;
    private String ackRequired;
    private String commandValidity;


    public String getAckRequired() {
        return ackRequired;
    }

    public String getCommand() {
        return command;
    }

    public String getCommandSource() {
        return commandSource;
    }

    public String getCommandSourceType() {
        return commandSourceType;
    }

    public String getCommandType() {
        return commandType;
    }

    public String getCommandValidity() {
        return commandValidity;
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

    public String getId() {
        return id;
    }

    /**
     * Reads client_id, command_string, command_type, command_source, command_source_type,
     * ack_required and command_validity. The flag arguments are passed through to
     * CspJsonSerializer unchanged. application_id, group_id and id are not read here, so they keep
     * their previous values. Any exception during parsing or extraction is logged and makes the
     * method return false. Fields assigned before the failure stay set.
     */
    public boolean load(String message) {
        CspJsonSerializer jsonSerializer = new CspJsonSerializer();

        boolean bRet = true;
        try {
            jsonSerializer.loadJSON(message, false);

            deviceId = jsonSerializer.extractStringFromJSON(JSON_DEVICE_ID, true, false, false);
            command = jsonSerializer.extractStringFromJSON(JSON_COMMAND, true, false, false);
            commandType = jsonSerializer.extractStringFromJSON(JSON_COMMAND_TYPE, true, true, true);

            commandSource = jsonSerializer.extractStringFromJSON(JSON_COMMAND_SOURCE, false, false,
                    false);
            commandSourceType = jsonSerializer.extractStringFromJSON(JSON_COMMAND_SOURCE_TYPE,
                    false, false, false);
            ackRequired = jsonSerializer.extractStringFromJSON(JSON_ACK_REQUIRED, false, false,
                    false);

            commandValidity = jsonSerializer.extractStringFromJSON(JSON_COMMAND_VALIDITY, false,
                    false, false);

        } catch (Exception e) {
            Tracer.e(TAG, "Exception in load :" + e.getMessage());
            bRet = false;

        }
        return bRet;
    }

    public void setAckRequired(String ackRequired) {
        this.ackRequired = ackRequired;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setCommandSource(String commandSource) {
        this.commandSource = commandSource;
    }

    public void setCommandSourceType(String commandSourceType) {
        this.commandSourceType = commandSourceType;
    }

    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    public void setCommandValidity(String commandValidity) {
        this.commandValidity = commandValidity;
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

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Writes the nine wire fields, excluding id. With org.json, putting a null value removes that
     * key instead of writing JSON null, so unset fields are simply absent from the output. Returns
     * null if a JSONException occurs.
     */
    public JSONObject toJSONObject() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put(JSON_COMMAND, command);
            json.put(JSON_COMMAND_SOURCE, commandSource);
            json.put(JSON_COMMAND_SOURCE_TYPE, commandSourceType);
            json.put(JSON_COMMAND_TYPE, commandType);
            json.put(JSON_CSP_APP_ID, cspAPPId);
            json.put(JSON_ACK_REQUIRED, ackRequired);
            json.put(JSON_DEVICE_ID, deviceId);
            json.put(JSON_GROUP_ID, groupId);
            json.put(JSON_COMMAND_VALIDITY, commandValidity);
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }

}
