/*
 * Holds one or more SDKQueryResponse results as a single Serializable object, built either from a
 * non-empty list or from one response, and converts to and from byte arrays through
 * SDKSerialization. Callers read entries back by index with getResponse and getResponseCount, and
 * failures are reported as SDKException faults.
 */
package com.zenrivio.android.salive;

import com.zenrivio.android.salive.SDKException.SDKFault;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SDKMultiQueryResponse implements  Serializable{
    
    private static final long serialVersionUID = 39093192318672803L;
    
    protected List<SDKQueryResponse> responses;
    
    /**
     * The caller's list is stored by reference, not copied, so later changes to it show here; a
     * null or empty list is rejected with INVALID_PARAMETER.
     */
    SDKMultiQueryResponse(List<SDKQueryResponse> queryResponses) throws SDKException {
        if(queryResponses == null || queryResponses.size() == 0)
            throw new SDKException(SDKFault.INVALID_PARAMETER);
        responses = queryResponses;
    }
    
    SDKMultiQueryResponse(SDKQueryResponse queryResponses){
        responses = new ArrayList<SDKQueryResponse>();
        responses.add(queryResponses);
    }
    
    static final synchronized SDKMultiQueryResponse deserialize(byte[] byteArray) throws SDKException {
        try {
            // Any failure is reported as UNEXPECTED_EXCEPTION without its cause, including the
            // SDKException from SDKSerialization and a ClassCastException when the bytes hold
            // another type.
            return (SDKMultiQueryResponse) SDKSerialization.deserialize(byteArray);
        } catch (Exception e) {
            throw new SDKException(SDKFault.UNEXPECTED_EXCEPTION);
        }
    }

    static final synchronized byte[] serialize(SDKMultiQueryResponse myThis) throws SDKException {
        return SDKSerialization.serialize(myThis);
    }
    
    public SDKQueryResponse getResponse(int index) throws SDKException {
        // Only the upper bound is checked here, so for a list of 2, index 2 gives
        // INDEX_OUT_OF_RANGE, while a negative index makes get throw and the catch below turns
        // that into UNEXPECTED_EXCEPTION.
        if(index>=responses.size()) {
            throw new SDKException(SDKFault.INDEX_OUT_OF_RANGE);
        } else {
            try {
                return responses.get(index);
            } catch (Exception e) {
                throw new SDKException(SDKFault.UNEXPECTED_EXCEPTION, e);
            }
        }
    } 
    
    public int getResponseCount() throws SDKException {
        try {
            return responses.size();
        } catch (Exception e) {
            throw new SDKException(SDKFault.UNEXPECTED_EXCEPTION, e);
        }
    }
    
}
