/*
 * Sends a byte payload to a URL as an HTTP POST and returns the response body as one string.
 * postData checks connectivity through NetworkMgr, configures the connection with setHttpSettings,
 * writes the payload, then collects the reply with readData. A missing network or any failure
 * gives null instead of an exception.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.commandService.NetworkMgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

final class NetworkHandler {
    private static final String TAG = "NetworkHandler";

    private static void setHttpSettings(HttpURLConnection conn, byte[] data) {
        conn.setDoInput(true);
        conn.setDoOutput(true);

        try {
            // A ProtocolException is only logged, and the connection keeps its default method.
            conn.setRequestMethod("POST");
        } catch (ProtocolException ex) {
            Logger.warn("NetworkHandler", "setHttpSettings: ", ex);
        }

        conn.setRequestProperty("Authorization", "McAfee-Mobile-Authorization");
        // The length is taken from the raw byte array, so it matches exactly what postData writes.
        conn.setRequestProperty("Content-Length", data.length + "");
    }

    public static String postData(Context context, String urlStr, byte[] data) {
        // Holds the response text. It stays null when there is no network or when any step before
        // readData returns throws.
        Object url = null;
        if (NetworkMgr.isConnected(context)) {
            OutputStream os;
            BufferedReader br;
            os = null;
            br = null;

            try {
                String message = new String(data);
                if (Logger.isLoggable("NetworkHandler", Log.DEBUG)) {
                    Logger.debug("NetworkHandler", "postData: sending message : url:" + urlStr + " :data:" +
                            message);
                }

                URL url1 = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
                setHttpSettings(conn, data);
                os = conn.getOutputStream();
                os.write(data);
                Logger.debug("NetworkHandler", "postData :start reading data");
                // getInputStream throws for HTTP error statuses, which goes to the catch and
                // leaves the result null.
                br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                url = readData(br);
            } catch (Exception ex) {
                Logger.error("NetworkHandler", "Exception", ex);
            } finally {
                // The streams are closed in their own try, so a close failure is only logged and
                // does not change the returned value.
                try {
                    Logger.debug("NetworkHandler", "closing connection");
                    if (os != null) {
                        os.close();
                    }

                    if (br != null) {
                        br.close();
                    }
                } catch (IOException closeEx) {
                    Logger.error("NetworkHandler", "Exception", closeEx);
                }

            }
        } else {
            Logger.debug("NetworkHandler", "postData no network so returning null ");
        }

        Logger.debug("NetworkHandler", "postData data :" + (String) url);
        return (String) url;
    }

    private static String readData(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        // A null reader gives an empty string, not null.
        if (reader != null) {
            Logger.debug("NetworkHandler", "readData reader not null");

            String inputStr;
            // readLine strips line terminators, so the lines of a body are joined with nothing
            // between them; for example, "a\nb" is returned as "ab".
            while ((inputStr = reader.readLine()) != null) {
                sb.append(inputStr);
                Logger.debug("NetworkHandler", "readData data received " + inputStr);
            }
        }

        return sb.toString();
    }
}
