/*
 * Holds one instrumentation record: a creation time, a server URL and an ordered list of string
 * key/value pairs. It converts the record to and from a byte array. getSerializedData writes the
 * time, the URL, the pair count and then each key and value in turn with Java object
 * serialization, and loadSerializedData must read them back in exactly that order. The id is not
 * part of the bytes and is set separately from the database rowid.
 */
package com.zenrivio.instrumentation;

import android.util.Pair;

import com.intel.android.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class InstrumentationInfo implements Serializable {

    private static final long serialVersionUID = -8094819915437337385L;

    /**
     * Keys may repeat and pairs keep insertion order; getAllFields returns this list itself, not a
     * copy.
     */
    ArrayList<Pair<String, String>> mFields;

    long mId;

    String mServerUrl;

    long mTimeCreate;

    public InstrumentationInfo() {
        mFields = new ArrayList<Pair<String, String>>();
        mServerUrl = null;

        mTimeCreate = System.currentTimeMillis();

    }

    public Collection<Pair<String, String>> getAllFields() {
        return mFields;
    }

    /**
     * Returns null if any write throws, because the exception is caught while bytesData is still
     * null.
     */
    public byte[] getSerializedData() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte bytesData[] = null;
        try {
            ObjectOutputStream os = new ObjectOutputStream(bos);
            os.writeObject(mTimeCreate);
            os.writeObject(mServerUrl);

            int tempInt = mFields.size();
            os.writeObject(tempInt);
            for (int i = 0; i < tempInt; i++) {
                Pair<String, String> curItem = mFields.get(i);
                os.writeObject(curItem.first);
                os.writeObject(curItem.second);
            }
            os.flush();
            os.close();
            bytesData = bos.toByteArray();
        } catch (Exception e) {
        }
        return bytesData;

    }

    public long getid() {
        return mId;
    }

    public boolean isExpired(int days) {
        // Zero days means the record never expires.
        if (days == 0)
            return false;
        else {
            // The 24L keeps the product in long math. In int math any value above 24 days would
            // overflow: 25 days is 2,160,000,000 ms. For 2 days the threshold is 172,800,000 ms.
            if ((System.currentTimeMillis() - mTimeCreate) > (days * 24L * 60 * 60 * 1000l)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Pairs are appended without clearing mFields, so loading into a record that already has
     * fields keeps both sets. On an error, the error is logged and any fields already read stay.
     */
    public void loadSerializedData(byte[] data) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            ObjectInputStream os = new ObjectInputStream(bis);
            mTimeCreate = (Long) os.readObject();
            mServerUrl = (String) os.readObject();
            int tempInt = (Integer) os.readObject();
            int i = 0;
            while (i < tempInt) {
                String tempString1 = (String) os.readObject();
                String tempString2 = (String) os.readObject();
                // Pairs whose key is "fips_code" are dropped, though they still count toward
                // tempInt.
                if (!tempString1.equals("fips_code"))
                    mFields.add(new Pair<String, String>(tempString1, tempString2));
                i++;
            }
            os.close();
        } catch (Exception e) {
            Logger.error("MMM", "Read Error", e);
        }
    }

    public void setStringField(String key, String value) {
        mFields.add(new Pair<String, String>(key, value));
    }

    public void setid(long id) {
        mId = id;

    }
}
