/*
 * Converts a string-to-integer map to and from Java object serialization bytes. I/O and
 * class-lookup failures are reported by returning null rather than by throwing.
 */
package com.zenrivio.batteryadvisor.utils;

import com.intel.android.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class SerializableInterface
{

    private static final String TAG = "SerializableInterface";

    /**
     * Returns null when the stream header or object cannot be read or its class is missing. The
     * cast is unchecked: only the HashMap type is verified at runtime, so key and value types are
     * not checked, and a non-HashMap object raises an uncaught ClassCastException.
     */
    public static HashMap<String, Integer> deserialize( byte[] data )
    {
        HashMap<String, Integer> result = null;
        ByteArrayInputStream bain = null;
        ObjectInputStream oin = null;

        try
        {
            bain = new ByteArrayInputStream( data );
            oin = new ObjectInputStream( bain );

            try
            {
                result = (HashMap<String, Integer>) oin.readObject();
            } catch (ClassNotFoundException e)
            {
                Logger.warn(TAG, "", e);
            }
            bain.close();
        } catch (IOException e1)
        {
            result = null;
        } finally
        {
            // oin wraps bain, so closing it in finally also covers the case where an exception
            // skipped the explicit close.
            if (oin != null)
            {
                try
                {
                    oin.close();
                } catch (IOException e)
                {
                    Logger.warn(TAG, "", e);
                }
            }
        }

        return result;
    }

    /**
     * Returns null on any IOException while writing. That includes NotSerializableException,
     * raised when the map implementation or an entry is not serializable.
     */
    public static byte[] serialize( Map<String, Integer> map )
    {
        byte[] data = null;
        ObjectOutputStream oout = null;

        try
        {
            ByteArrayOutputStream baout = new ByteArrayOutputStream();
            oout = new ObjectOutputStream( baout );
            oout.writeObject( map );
            baout.close();
            data = baout.toByteArray();
        } catch (IOException e)
        {
            data = null;
        } finally
        {
            if (oout != null)
            {
                try
                {
                    oout.close();
                } catch (IOException e)
                {
                    Logger.warn(TAG, "", e);
                }
            }
        }

        return data;
    }

}
