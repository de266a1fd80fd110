/*
 * Converts a command status update between JSON and a CspUpdateMessage. load reads only the
 * command id and status from incoming JSON and decides whether that status may be sent. toJSON
 * fills the key type, key value, application id and group id itself before writing all eight keys.
 * CspUpdateMessageSender calls load, sets the device id, and then calls toJSON.
 */
package com.zenrivio.csp.core.messaging;

import android.content.Context;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.serializer.CspJsonSerializer;
import com.zenrivio.csp.core.CspTokenKeyStore;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * class to marshall/unmarshall commandstatus update message  
 */
public class CspUpdateMessageSerializer {
    private static final String JSON_COMMAND_UNIQUE_ID = "command_unique_id";
    private static final String JSON_COMMAND_STATUS = "command_status";
    private static final String JSON_COMMAND_STATUS_BLOB = "command_status_blob";
    private static final String JSON_KEY_VALUE = "key_value";
    private static final String JSON_KEY_TYPE = "key_type";
    private static final String JSON_CLIENT_ID = "client_id";
    private static final String JSON_APPLICATION_ID = "application_id";
    private static final String JSON_GROUP_ID = "group_id";

    private CspUpdateMessage message = new CspUpdateMessage();

    /**
     * Static, so each new instance replaces the context that every instance's toJSON uses.
     */
    private static Context mContext;
    
    private final String TAG = "CspUpdateMessageSerializer";
    
    public CspUpdateMessageSerializer(Context context) 
    {
        mContext = context;
    }
    public CspUpdateMessage getMessage() {
        return message;
    }

    /**
     * Returns true only if parsing succeeds and the status passes the filter below; other keys in
     * data are ignored.
     */
    public boolean load(String data, boolean sendImmediate) {
        boolean bRet = false;
        
        CspJsonSerializer serializer = new CspJsonSerializer();
        
        try {
            serializer.loadJSON(data, false);
            
            message.setCommandUniqueId(serializer.extractStringFromJSON(JSON_COMMAND_UNIQUE_ID, true, false, false));
            message.setCommandStatus(serializer.extractStringFromJSON(JSON_COMMAND_STATUS, true, false, false));
            // Example: Acknowledged with sendImmediate false fails the first clause and gives
            // false. With sendImmediate true it passes, while Created gives false either way.
            String status = message.getCommandStatus();
            
            // Created and NotApplicable are never sent; Acknowledged only when sending immediately.
            if (((sendImmediate == true) 
                    || !CommandStatus.Acknowledged.toString().equals(status))
                        && !CommandStatus.Created.toString().equals(status) 
                            && !CommandStatus.NotApplicable.toString().equals(status))
                bRet = true;
                
        } catch (Exception e) {
            Tracer.e(TAG, "Exception in load :" + e.getMessage());
        }
        
        return bRet;
    }

    /**
     * serialize the message 
     * 
     */
    public String toJSON()
    {
        // Returns null if a put throws JSONException. Only that exception is caught, so a failure
        // in the keystore lookup propagates to the caller.
        String msg = null;
        
        try {
            JSONObject messageObject = new JSONObject();
            

            String keyType = "ClientId";
            // Values that callers set for key type, key value, application id and group id are
            // overwritten here.
            message.setKeyType(keyType);
            CspTokenKeyStore keystore = CspTokenKeyStore.getTokenKeyStore(mContext, "YOUR_CSP_APP_ID");
            message.setKeyValue(keystore.getAppId());
            
            // application_id therefore carries the same keystore app id as key_value.
            message.setCspAPPId(message.getKeyValue());
            
            message.setGroupId("");

            messageObject.put(JSON_COMMAND_UNIQUE_ID, message.getCommandUniqueId());
            messageObject.put(JSON_COMMAND_STATUS, message.getCommandStatus());
            // org.json's put drops null values, so an unset blob or device id leaves its key out.
            messageObject.put(JSON_COMMAND_STATUS_BLOB, message.getCommandStatusBlob());
            messageObject.put(JSON_KEY_VALUE, message.getKeyValue());
            messageObject.put(JSON_KEY_TYPE, message.getKeyType());
            messageObject.put(JSON_CLIENT_ID, message.getDeviceId());
            messageObject.put(JSON_APPLICATION_ID, message.getCspAPPId());
            messageObject.put(JSON_GROUP_ID, message.getGroupId());
            
            msg = messageObject.toString();
            
        } catch (JSONException e) {
            
        }
        
        return msg;
    }
}
