/*
 * Shortens a URL by sending it, UTF-8 URL-encoded, to a shortening service whose request template
 * comes from stored settings. getShortUrl encodes the input with convertParamString, fills the
 * template, opens the request through CommonURLConnection and reads the reply only on HTTP 200.
 * Any other status or any exception leaves the result null, and the connection is disconnected
 * whenever it was opened.
 */
package com.zenrivio.share.popup;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.network.CommonURLConnection;
import com.zenrivio.share.manager.ShareStorage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Locale;

public class ShareUrlShortener {
	
	private static final String TAG = "ShareUrlShortener";
	
	/**
	 * Returns null when the encoder throws, and the caller then formats that null into the
	 * template.
	 */
	private static String convertParamString(String param)  {
		String result = null;
		try {
			result = URLEncoder.encode(param, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.warn(TAG, "convertParamString: ", e);
		}
		return result;
	}
	
	public static String getShortUrl(Context context, String inputUrl) {
	    String requestContent = null;
        String shortUrl = null;
	    HttpURLConnection connection = null;
	    
        try {
        	String encodedUrl = convertParamString(inputUrl);
        	// The template needs one %s where the encoded URL goes; for example, input "a b" is
        	// inserted as "a+b".
        	String format = ShareStorage.getString(context, "share_short_link", "http://link.example/api/shorten?input_url=%s&format=text");
        	requestContent = String.format(Locale.US, format, encodedUrl);
		
        	if (Logger.isLoggable(TAG, Log.DEBUG)) {
        		Logger.debug(TAG, "inputUrl="+inputUrl);
        		Logger.debug(TAG, "requestContent="+requestContent);
        	}
        	connection = CommonURLConnection.open(context, requestContent);
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(connection.getInputStream());
                // Only the first line of the body is kept, and an empty body makes readLine return
                // null.
                shortUrl = new BufferedReader(new InputStreamReader(in)).readLine();
            } else {
            	if (Logger.isLoggable(TAG, Log.DEBUG)) {
            		Logger.debug(TAG, "Server returned HTTP " + connection.getResponseCode()
            				+ " " + connection.getResponseMessage());
            	}
            }
        } catch (Exception e) {
        	// Failures are only logged, so callers must handle a null result.
        	Logger.debug(TAG, "", e);
        } finally {
        	if (null != connection) {
        		connection.disconnect();
        	}
        }
    	if (Logger.isLoggable(TAG, Log.DEBUG)) {
    		Logger.debug(TAG, "shortUrl="+shortUrl);
    	}
        return shortUrl;
	}
}
