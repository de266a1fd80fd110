/*
 * Helpers for external storage, the app's default SharedPreferences and packaged assets. The
 * preference readers and writers all go through the same default preferences file. Every write
 * opens an editor, applies its changes and commits synchronously, so a value is stored by the time
 * the call returns. Asset copying walks directories recursively and hands each file to
 * copyAssetsFile, which mirrors the asset path under the target directory.
 */
package com.zenrivio.batteryadvisor.rank.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.intel.android.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

public class ShareFile{
 
	private static final String TAG = "ShareFile";

    public static boolean sdCardIsExsit() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns free external storage in megabytes, computed as block size × available blocks / 1024
     * / 1024. For example, 4096-byte blocks × 262144 blocks gives 1024. It returns 0 when storage
     * is not mounted.
     */
    public static long SDCardAvailableSize() {
        Long availableSize = 0L;
        if (sdCardIsExsit()) {
            File path = Environment.getExternalStorageDirectory(); 
            StatFs statfs = new StatFs(path.getPath()); 
            long blockSize = statfs.getBlockSize(); 
            long availableBlocks = statfs.getAvailableBlocks(); 
            availableSize = blockSize * availableBlocks/1024/1024;     
        }
        return availableSize;
    }
	/**
	 * Writes every map entry in one commit. A null map still commits an empty edit. Each value is
	 * unboxed for putInt, so the map must not contain null values.
	 */
	public static void addIntPreferences (Context context, Map<String, Integer> mMap) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editors = prefs.edit();
		
		if(mMap != null){
			for(Iterator<Map.Entry<String, Integer>> itr = mMap.entrySet().iterator(); itr.hasNext();){    
				Map.Entry<String, Integer> entry=itr.next();    
			    editors.putInt(entry.getKey(),entry.getValue());
			 }
		}
		editors.commit();
	}
	public static void addIntPreferences (Context context, String key, int Value) { 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editors = prefs.edit();
		editors.putInt(key, Value);
		editors.commit();
	}

	/**
	 * Each reader returns a fixed default for a missing key: null for strings, -1 for ints, 0 for
	 * longs and floats, and false for booleans.
	 */
	public static String getPreferences (Context context, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
       return prefs.getString(key, null);
    }

	public static int getIntPreferences (Context context, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt(key, -1);
	}
	
	public static long getLongPreferences (Context context, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getLong(key, 0L);
	}

	public static boolean getBooleanPreferences (Context context, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(key, false);
	}
	public static void addPreferences (Context context, String key, String Value) { 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editors= prefs.edit();
		editors.putString(key, Value);
		editors.commit();
	}
	public static void addLongPreferences (Context context, String key, long Value) { 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editors= prefs.edit();
		editors.putLong(key, Value);
		editors.commit();
	}
	public static void addBooleanPreferences (Context context, String key, boolean Value) { 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editors= prefs.edit();
		editors.putBoolean(key, Value);
		editors.commit();
	}
	public static void addFloatPreferences (Context context, String key, float Value) { 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editors= prefs.edit();
		editors.putFloat(key, Value);
		editors.commit();
	 }
	public static float getFloatPreferences (Context context, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getFloat(key, 0f); 
	}
	/**
	 * Same batching as the int map variant: every entry goes into one editor, committed once, and
	 * a null map commits nothing new.
	 */
	public static void addPreferences (Context context, Map<String, String> mMap) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editors = prefs.edit();
	    if(mMap != null){
		    for(Iterator<Map.Entry<String, String>> itr = mMap.entrySet().iterator(); itr.hasNext();){    
		 	     Map.Entry<String, String> entry=itr.next();    
		         editors.putString(entry.getKey(),entry.getValue());
		     }
		}
		editors.commit();
	}
	public static void removePreferences (Context context, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editors = prefs.edit();
		editors.remove(key);
		editors.commit();
	}
	/**
	 * Removes every key in the default preferences file, including those written by other parts of
	 * the app.
	 */
	public static void cleanPreferences (Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editors = prefs.edit();
		editors.clear();
		editors.commit();
	}


    /**
     * Creates destDir/srcDir first, so that the files copied into it have a parent directory. Each
     * entry that opens as a stream is copied as a file, and any entry that fails to open is
     * recursed into as a directory. For example, fonts/a.ttf is copied to destDir/fonts/a.ttf.
     */
    public static void copyAssetsDir(Context context, String srcDir, String destDir) {
        AssetManager asset = context.getAssets(); 
        try {
            File file = new File(destDir +File.separator +srcDir);
            if(!file.exists() && !file.isDirectory()){
                file.mkdirs();
            }
            String[] fileNames = asset.list(srcDir);
            for (String fileName : fileNames) {
                InputStream stream = null;
                String assetsSrcPath = srcDir +File.separator +fileName;
                // An entry that cannot be opened as a file is treated as a directory
                try {
                    stream = asset.open(assetsSrcPath);
                    stream.close();
                    ShareFile.copyAssetsFile(context, assetsSrcPath, destDir);
                } catch (Exception e) {
                    copyAssetsDir(context, assetsSrcPath, destDir);
                }
            }
        } catch (IOException e) {
            Logger.error(TAG,"copyAssetsFile",e);           
        }
    }

    /**
     * Copies in 10 KB chunks until read returns -1. The result is true only if the whole copy and
     * both closes complete. The finally block closes the streams when an exception interrupts the
     * copy.
     */
    public static boolean copyAssetsFile(Context context, String fileName, String newPath) {
        boolean  isSucess = false;
        InputStream inputSream = null;
        FileOutputStream fos = null;
        try {
            inputSream = context.getAssets().open(fileName); 
            fos = new FileOutputStream(newPath + File.separator + fileName);  
            byte[] buffer = new byte[1024 * 10];  
            int count = 0;
            while ((count = inputSream.read(buffer)) > 0){
                fos.write(buffer, 0, count);
            }
            fos.close();  
            inputSream.close();
            isSucess = true;            
        } catch (IOException e) {
            Logger.error(TAG,"copyAssetsFile",e);           
            isSucess = false;
        }
        finally{
            if(inputSream != null){
                try {
                    inputSream.close();
                } catch (IOException e) {
                    Logger.error(TAG,"copyAssetsFile",e);           
                }
                inputSream = null;
            }
            if(fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.error(TAG,"copyAssetsFile",e);           
                }
                fos = null;
            }
        }
         
        return isSucess;      
    }

    /**
     * Sizes the buffer from available(), reads once and decodes the bytes as GB2312. It returns an
     * empty string if the asset cannot be opened or read.
     */
    public static String readAssetsFile(Context context, String fileName){ 
        String result="";
        InputStream in = null;  
        try{   
            in = context.getAssets().open(fileName);
            int length = in.available();  
            byte [] buffer = new byte[length];
            in.read(buffer);  
            in.close();  
            result = new String(buffer,"GB2312");
        } 
        catch(IOException e){  
            Logger.error(TAG, "readAssetsFile", e);
        } finally{
            if(in != null){  
                try {  
                    in.close(); 
                    in = null;
                } catch (IOException e) {
                    Logger.error(TAG, "readAssetsFile",e);  
                }  
               
            }  
        }  
        return result;  
    }
	
}
