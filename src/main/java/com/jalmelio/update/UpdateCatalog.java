/*
 * Fetches a properties catalog over HTTP into app storage and answers whether it lists a newer
 * version and which URL to use. The constructor downloads and then loads, so every instance does
 * network and file I/O on the calling thread. The download writes to a temporary file and renames
 * it, so on failure the previously saved catalog, if any, is what gets loaded. Getters fall back
 * to "" for URL and "0" for VERSION, and checkForUpdate compares VERSION with the installed
 * versionCode.
 */
package com.jalmelio.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.intel.android.log.Logger;
import com.zenrivio.wsstorage.ConfigManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

public class UpdateCatalog {
	private final String updateUrl = "http://qa-updates.example/SBM/sbmupdate.properties";
	private final String catalogUrl = "http://catalog.example/sbm/vsm/catalog.properties";
		
	private Properties catalogProperties = null;	
	private boolean downloadFailed=false;
	
	public UpdateCatalog(Context context){
		downloadCatalog(context);
		loadCatalog(context);
	}
	
	/*
	 * download catalog to local storage (context.getFilesDir())
	 */
    private void downloadCatalog(Context context) {
        String fileName = "";
        InputStream input = null;
        OutputStream output = null;
        
        try {
            fileName = "sbmupdate.properties";
            // The configured catalog URL wins; catalogUrl is used when it is null or empty.
            String fileUrl = ConfigManager.getInstance(context).getCatalogURL();
            if(TextUtils.isEmpty(fileUrl)){
            	fileUrl = catalogUrl;
            }
            Logger.debug("SbmUpdateCatalog", "FILE_NAME File name is " + fileName);
            
            Logger.debug("SbmUpdateCatalog", "FILE_URL LINK File URL is " + fileUrl);
            URL url = new URL(fileUrl);
            URLConnection connection = url.openConnection();
            connection.connect();

            input = new BufferedInputStream(url.openStream());
            output = new FileOutputStream(context.getFilesDir() + "/" + fileName + ".tmp");

            byte data[] = new byte[1024];
            int count;
            // Copies in 1024-byte chunks and checks the thread's interrupt flag after each one, so
            // an interrupted SbmUpdateCheckThread aborts the download; the exception is caught
            // below and counts as a failure.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
				if (Thread.currentThread().isInterrupted()){
					Logger.debug("SbmUpdateCatalog", " thread is intterupted while downloading file..");
					throw new InterruptedException();
				}
            }
            output.close();
            // Replacing the saved file only after a complete copy keeps a partial download from
            // being loaded.
            if (!new File(context.getFilesDir(), fileName + ".tmp").renameTo(new File(context.getFilesDir(), fileName))) {
                throw new IOException("could not replace " + fileName);
            }
        } catch (Exception e) {
            Logger.debug("SbmUpdateCatalog", "ERROR ON DOWNLOADING FILES ERROR IS" + e);
	        // Any failure, including a bad URL, an I/O error, an interruption or a failed rename,
	        // only sets this flag; the constructor still goes on to loadCatalog.
	        downloadFailed=true;
        } finally {
            try { // closing all the opened streams
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (IOException e) {
                Logger.debug("SbmUpdateCatalog", "Exception: download - " + e);
            }
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                Logger.debug("SbmUpdateCatalog", "Exception: download - " + e);
            }
        }
    }
	
	/*
	 * loads catalog properties from localstorage (context.getFilesDir().)
	 */
	private void loadCatalog(Context context){    		      
        FileInputStream fis = null;
        try {
            // The Properties object exists even when the file is missing or unreadable, so the
            // getters then see no keys and use their defaults.
            catalogProperties = new Properties();
            fis = new FileInputStream(context.getFilesDir() + "/sbmupdate.properties");
            catalogProperties.load(fis);
		} catch (IOException e) {
			Logger.debug("SbmUpdateCatalog", "Exception: isUpdateAvailable - " + e);
		}finally{
			try{
                if (fis != null)
                    fis.close();
			}catch (IOException ex){
				Logger.debug("SbmUpdateCatalog", "Exception: isUpdateAvailable - " + ex);
			}            
		}		
	}
	
	private boolean isNewerVersionAvailable(Context context){
		String strRemoteVersionCode = getRemoteVersion();
		boolean shouldCheckUpdate = false;
		int remoteVersion = 0;
		try{        	
            // A non-numeric VERSION such as "1.2" throws NumberFormatException and yields false;
            // VERSION 52 against an installed versionCode of 50 gives true.
            remoteVersion = Integer.valueOf(strRemoteVersionCode);
            // check if the version received from server is newer than the running one
            if (remoteVersion > getCurrentVersionCode(context)) {
            	shouldCheckUpdate = true;
            }
        } catch (Exception e) {
        	shouldCheckUpdate = false;
        }
		return shouldCheckUpdate;
	}
	
	/*
	 * returns currently running version of the product
	 */
	private int getCurrentVersionCode(Context context){
		int versionCode = 0;
        ApplicationInfo ai = context.getApplicationInfo();
        try {
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(ai.packageName, 0);
            // versionCode is the integer code from the manifest, not versionName.
            versionCode = pi.versionCode;            
        } catch (PackageManager.NameNotFoundException e) {
        	Logger.debug("SbmUpdateCatalog", "Exception: getCurrentVersionCode" + " - " + e);
        	versionCode = 37; // Any dummy value
        }

        return versionCode;
	}
	
	public boolean hasDownloadFailed(){
	    return downloadFailed;
	}
	/**
	 * Returns true only when the loaded catalog's VERSION parses to a number larger than the
	 * installed versionCode; a missing catalog gives "0" and so false.
	 */
	public boolean checkForUpdate(Context context){
		boolean shouldCheckUpdate = false;

        // check for the version
		shouldCheckUpdate = isNewerVersionAvailable(context);
		
		if(!shouldCheckUpdate){
			shouldCheckUpdate = isNewerVersionAvailable(context);
		}		
        return shouldCheckUpdate;
	}
	
	/*
	 * returns the update url from the catalog, or an empty string
	 */
	public String getUpdateUrl(){
		// Never returns null, so callers can pass the result on directly.
		String strURL = null;
        if (catalogProperties != null) {
            strURL = catalogProperties.getProperty("URL");
        }
        Logger.debug("SbmUpdateCatalog", "GetURL: URL = " + strURL);
        if (strURL == null) {
        	strURL = "";
        }
		return strURL;
	}
	
	/*
	 * returns the catalog's VERSION, or "0" when it is missing
	 */
	public String getRemoteVersion(){
		String strRemoteVersionCode = null;
        if (catalogProperties != null) {
            strRemoteVersionCode = catalogProperties.getProperty("VERSION");
        }
        Logger.debug("SbmUpdateCatalog", "GetVersionCode: VERSION = " + strRemoteVersionCode);
        if (strRemoteVersionCode == null) {
            strRemoteVersionCode = "0";
        }
		return strRemoteVersionCode;
	}
}
