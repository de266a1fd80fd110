/*
 * Reads text assets, lists the device's launcher activities sorted by display label, switches an
 * alias home-activity component on or off, and turns the launcher list into AppInfo rows for a
 * selection grid. buildAllList stores the PackageManager in pm, and getBuiltListGrid labels its
 * rows with that same pm, so buildAllList runs before getBuiltListGrid. The context given to the
 * constructor supplies the assets, the package manager and this app's own package name.
 */
package com.zenrivio.modes.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.modes.AppInfo;
import com.zenrivio.utils.AppIconHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AccessManager {
	private static final String TAG = "AccessManager";
	Context cxt;
	/**
	 * Assigned only in buildAllList and read again by getBuiltListGrid when it loads labels.
	 */
	private PackageManager pm;
	ArrayList<ActivityInfo> mainAppList;
	
	
	public AccessManager(Context cxt) {
		this.cxt = cxt;
		
	}

	
	/**
	 * Reads the whole asset as text through an InputStreamReader with the platform default
	 * charset. Any failure is logged at WARN and null is returned, so callers treat null as "not
	 * readable".
	 */
	public String ReadFromAssets(String szFilename, int nBufferSize, boolean bVerifyPath)
	 {
	  
	   String data = null;
	   StringBuilder bufferData = new StringBuilder();
	  
	   InputStreamReader fileReader = null;
	   try
	   {
	    AssetManager assetManager = cxt.getAssets();
	    fileReader = new InputStreamReader(assetManager.open((szFilename)));
	    
	    int nBufferSize1 = nBufferSize;
	    // A zero or negative buffer size falls back to 1024 chars. For example, 0 gives reads of
	    // up to 1024 chars each.
	    if (nBufferSize1 <= 0) {
	     nBufferSize1 = 1024;
	    }
	    char[] szTempData = new char[nBufferSize1];
	    int nReadSize = 0;
	    // read returns -1 at end of stream, and the loop also stops on 0; only the nReadSize chars
	    // actually filled are appended.
	    while( (nReadSize = fileReader.read(szTempData)) > 0)
	    {
	     bufferData.append(szTempData, 0, nReadSize);
	    }//While fileRead --- reading...  
	    data = bufferData.toString();
	    return data;
	   }//try block
	   catch(FileNotFoundException fnfe)
	   {
	    if( Logger.isLoggable(TAG, Log.WARN) )
	    {
	     Logger.warn(TAG, "IOFileOperations: ReadFromSDCardFile: FileNotFound: "+fnfe.toString());
	    }//if logger block
	   }//FileNotFound Exception block
	   catch(IOException ioe)
	   {
	    if( Logger.isLoggable(TAG, Log.WARN) )
	    {
	     Logger.warn(TAG, "IOFileOperations: ReadFromSDCardFile: IOException caught: "+ioe.toString());
	    }//if logger block
	   }//IOException Block
	   catch(Exception e)
	   {
	    if( Logger.isLoggable(TAG, Log.WARN) )
	    {
	     Logger.warn(TAG, "IOFileOperations: ReadFromSDCardFile: ERROR: "+e.toString());
	    }//if logger block
	   }//Exception handlers
	   finally
	   {
	    // Closes the reader on both the success and failure paths. A failing close is ignored, so
	    // it cannot replace the value already being returned.
	    if( fileReader != null )
	    {
	     try{
	      fileReader.close();
	      fileReader = null;
	     }catch(Exception e2){
	      //Do nothing
	     }//catch block
	    }//if block -- fileReader
	   }//finally
	   // Reached only after one of the catch blocks ran, so data is still null here.
	   return data;
	 }
	
	
	
	/**
	 * Orders launcher entries by their user-visible label using the default-locale Collator,
	 * falling back to the package name when a label is null.
	 */
	public static class DisplayNameComparator implements Comparator<ResolveInfo> {
		private PackageManager mPM;
		private final Collator sCollator;

		public DisplayNameComparator(PackageManager packageManager) {
			sCollator = Collator.getInstance();
			mPM = packageManager;
		}

		public final int compare(ResolveInfo a, ResolveInfo b) {
			CharSequence sa = a.activityInfo.loadLabel(mPM);
			if (sa == null)
				sa = a.activityInfo.packageName;
			CharSequence sb = b.activityInfo.loadLabel(mPM);
			if (sb == null)
				sb = b.activityInfo.packageName;

			return sCollator.compare(sa.toString(), sb.toString());
		}
	}
	
	
	/**
	 * Lists every activity that handles MAIN with the LAUNCHER category, which are the entries an
	 * app launcher shows, then sorts them by label. A package with several such activities appears
	 * several times.
	 */
	public List<ResolveInfo> buildAllList() {

		pm = cxt.getPackageManager();
		DisplayNameComparator mAlphaComparator = new DisplayNameComparator(pm);
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
		Collections.sort(apps, mAlphaComparator);

		return apps;

	}
	
	/**
	 * Disables the component <own package>.AliasForHomeActivity; DONT_KILL_APP keeps this app's
	 * process running across the change.
	 */
	public void disableINtent(){
		cxt.getPackageManager().setComponentEnabledSetting(
			    new ComponentName(cxt.getPackageName(), cxt.getPackageName() + ".AliasForHomeActivity"),
			    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	
	
	/**
	 * Re-enables the same alias component that disableINtent switches off.
	 */
	public void enableINtent(){
		cxt.getPackageManager().setComponentEnabledSetting(
			    new ComponentName(cxt.getPackageName(), cxt.getPackageName() + ".AliasForHomeActivity"),
			    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * Builds one AppInfo per launcher entry and skips this app's own package. When myArrayList is
	 * null or empty, every row is marked selected. Otherwise a row is selected only when its
	 * package equals an entry exactly. Example: with ["a.b"], package a.b gives true and c.d gives
	 * false.
	 */
	public List<AppInfo> getBuiltListGrid(List<ResolveInfo> listApps, ArrayList<String> myArrayList) {
			
		    List<AppInfo> temp = new ArrayList<AppInfo>();
			for (int i = 0; i < listApps.size(); i++) {
				boolean exist = false;
				ResolveInfo resolveInfo = listApps.get(i);
				ActivityInfo info = resolveInfo.activityInfo;
				Drawable drawable = null;
				
				// The own-package test ignores case, while the selection match below is
				// case-sensitive.
				if(info.packageName.equalsIgnoreCase(cxt.getPackageName())){
					continue;
				}

				

				int k = 0;
				if (myArrayList != null && myArrayList.size() > 0) {
					for (k = 0; k < myArrayList.size(); k++) {
						// Exact match: an entry such as "com.example.app" marks only package
						// "com.example.app" as selected.
						if (myArrayList.get(k) != null
								&& (myArrayList.get(k))
										.equals(info.packageName)) {
							exist = true;
							break;
						}
					}
					
                 // Both branches attach the icon and the label the same way; they differ only in
                 // the selected flag.
                 drawable = AppIconHelper.getAppIcon(cxt, info.packageName);
					temp.add(new AppInfo(drawable, info
							.loadLabel(pm).toString(), exist,
							info.packageName, info.name));
				} else {
					drawable = AppIconHelper.getAppIcon(cxt, info.packageName);
					temp.add(new AppInfo(drawable, info
							.loadLabel(pm).toString(), true,
							info.packageName, info.name));

				}

			}
			
			
			return temp;

		}
		
	}
