/*
 * Converts objects to and from byte arrays using standard Java object serialization, wrapping
 * every failure in an SDKException that keeps its cause. Both methods are static and synchronized,
 * so calls lock on this class and run one at a time.
 */
package com.zenrivio.android.salive;

import com.zenrivio.android.salive.SDKException.SDKFault;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

/**
 * Serialization utilities.
 */
class SDKSerialization {
    public static final synchronized Object deserialize(byte[] objectData) throws SDKException {
        // A null array yields null rather than a fault, so callers that cast the result receive
        // null.
        if (objectData == null) {
            return null;
        } else {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(objectData);
                ObjectInputStream ois = new ObjectInputStream(bis);
                Object o = ois.readObject();
                ois.close();
                return o;
            } catch (StreamCorruptedException e) {
                throw new SDKException(SDKFault.DESERIALIZE_SDKQUERYRESPONSE, e);
            } catch (IOException e) {
                throw new SDKException(SDKFault.DESERIALIZE_SDKQUERYRESPONSE, e);
            } catch (ClassNotFoundException e) {
                throw new SDKException(SDKFault.DESERIALIZE_SDKQUERYRESPONSE, e);
            } catch (Exception e) {
                throw new SDKException(SDKFault.DESERIALIZE_SDKQUERYRESPONSE, e);
            }
        }
    }

    public static final synchronized byte[] serialize(Object myThis) throws SDKException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            // An object that is not Serializable fails here with an IOException and becomes a
            // SERIALIZE_SDKQUERYRESPONSE fault.
            oos.writeObject(myThis);
            // Closing flushes the stream's buffered data into bos; reading the bytes before this
            // could return an incomplete stream.
            oos.close();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new SDKException(SDKFault.SERIALIZE_SDKQUERYRESPONSE, e);
        } catch (Exception e) {
            throw new SDKException(SDKFault.SERIALIZE_SDKQUERYRESPONSE, e);
        }
    }
}
