/*
 * Converts an event upload payload between JSON and a header object plus an ordered list of event
 * objects. loadJSON pulls the "header" and "event_list" members out with CspJsonSerializer, hands
 * each part to its own serializer, and keeps the results in the fields. toJSON rebuilds the same
 * two members from whatever the fields hold, whether they came from loadJSON or from the setters.
 */
package com.zenrivio.csp.core.reportevent;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.serializer.CspJsonSerializer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CspEventsUploadSerializer {

    private CspEventHeaderSerializer header = null;
    private ArrayList<CspEventInfoSerializer> events = null;
    

    private static final String JSON_HEADER = "header";
    private static final String JSON_EVENT_LIST = "event_list";
    private static final String TAG = "CspEventsUploadSerializer";

    public ArrayList<CspEventInfoSerializer> getEvents() {
        return events;
    }

    public CspEventHeaderSerializer getHeader() {
        return header;
    }        
    
    /**
     * Returns false on any parse failure, but fields assigned before the failure stay set: the
     * header may be loaded, and events may hold the entries read so far.
     */
    public boolean loadJSON(String jsonString) {
        boolean bRet = true;
        int nIndex = 0;        
        CspJsonSerializer json = new CspJsonSerializer();
        try {
            json.loadJSON(jsonString, false);
            String szJsonString = json.extractStringFromJSON(JSON_HEADER, true, false, false);
            
            header = new CspEventHeaderSerializer();
            header.loadJSON(szJsonString);

            szJsonString = json.extractStringFromJSON(JSON_EVENT_LIST, true, false, false);
            try {
                // The list is replaced before parsing, so events from an earlier call are
                // discarded even if this parse fails.
                events = new ArrayList<CspEventInfoSerializer>();
                JSONArray jsonArray = new JSONArray(szJsonString);
                while (nIndex < jsonArray.length()) {
                    JSONObject jsonObject = jsonArray.getJSONObject(nIndex);
                    CspEventInfoSerializer eventDetail = new CspEventInfoSerializer();
                    // Parsing stops at the first element that does not load; with three elements
                    // where the second fails, events holds only the first and the result is false.
                    if (!eventDetail.loadJSON(jsonObject.toString())) {
                        bRet = false;
                        break;
                    }
                    events.add(eventDetail);
                    nIndex++;
                }
            } catch (JSONException ex) {                
                // A malformed event_list returns false here without logging, unlike failures
                // caught by the outer handler.
                return false;
            }
        } catch (Exception ex) {
            Tracer.e(TAG, "Exception in load :" + ex.getMessage());
            bRet = false;
        }        
        return bRet;
    }

    public void setEvents(ArrayList<CspEventInfoSerializer> events) {
        this.events = events;
    }

    public void setHeader(CspEventHeaderSerializer eventheader) {
        this.header = eventheader;
    }    

    public JSONObject toJSON()    {
        JSONObject jsonObject = null;
        
        try {
            jsonObject = new JSONObject();            
            
            // A null field leaves its key out of the output rather than writing JSON null.
            if (header != null) {
                jsonObject.put(JSON_HEADER, header.toJSON());
            }

            if (events != null) {
                JSONArray jsonArray = new JSONArray();                
                for (CspEventInfoSerializer event : events) {
                    jsonArray.put(event.toJSON());                    
                }
                jsonObject.put(JSON_EVENT_LIST, jsonArray);
            }                        
        } catch (JSONException ex) {                        
            // Any put failure discards the partly built object, and null is returned.
            jsonObject = null;
        }
        return jsonObject;
    }
}
