/*
 * Migrates the on-device "csp.db" database when needed, points the core client at the configured
 * environment, and then initializes that client, storing the result in a static flag. For a
 * migration, the database is moved to a "csptemp.db" path and handed to the core's upgrade call.
 * On success the temp file is deleted; on failure it is renamed back to "csp.db". The SDK version
 * code stored in shared preferences is derived from a dotted four-part version name.
 */
package com.zenrivio.csp.utils;

import android.content.Context;

import com.zenrivio.csp.common.Constants;
import com.zenrivio.csp.common.database.DBUtils;
import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.core.McCSPClientImpl;

import java.io.File;

public class CoreUtils
{  
   /**
    * Written only by InitializeCore and read by isCoreInitialized.
    */
   public static boolean initialized = false;
   
   private static final String TAG = "CoreUtils";
   public static boolean InitializeCore(Context context)
   {
      boolean bInitialized = false;
      
      //check if any old pkg is installed
      performDbUpdgradeIfNeeded(context);
      
      // The migration has already finished by this point, and the environment is set before the
      // core is initialized.
      setEnvironment(context);
      
      bInitialized = McCSPClientImpl.getInstance(context).InitializeCore();
      
      initialized = bInitialized;
      
      return bInitialized;
   }
   
   private static boolean UpdateCore(Context context, String oldDbPath, String newDbPath)
   {
      // Returns true only when the upgrade succeeded and the temp file was then deleted; that is
      // the condition for recording the new SDK version.
      boolean isDBDeleted = false;
      boolean isDBUpdated = McCSPClientImpl.getInstance(context).UpgradeDB(newDbPath);
      if(isDBUpdated)
      {
          Tracer.d(TAG, "DB Upgraded successfully");
          isDBDeleted = FileUtils.deleteFile(newDbPath);
      }
      else
      {
          Tracer.d(TAG, "DB Upgradation fails, so renaming back");
          // This puts the file at "csp.db" in the databases directory, including when it came from
          // the files directory.
          FileUtils.renameFile(newDbPath, oldDbPath);
      }
      return isDBDeleted;
   }
   
   private static String getTempDBPath(Context context){
	    final String cspTmpDB = "csptemp.db";	    
	  
	    String[] tables = {"CREATE TABLE tb_servicediscovery(appid TEXT, routing_params TEXT, sdjson TEXT, ttl TEXT);"};
	    
	    DBUtils.createTempDB(context, cspTmpDB, tables);
	    
	    File cspTmpDBFile = context.getDatabasePath(cspTmpDB);
	    String cspTmpDBSrcPath = cspTmpDBFile.getAbsolutePath();
	    
	    // Only the path is kept. The freshly created file is deleted so the legacy database can be
	    // renamed onto that location.
	    cspTmpDBFile.delete();
	    
	    return cspTmpDBSrcPath;
	}
   
   public static int getVersionCode(Context context)
   {
       int versionCode = -1;
       try
       {
           String versionName = getVersionName();
           String version[] = versionName.split("\\.");
           versionCode = Integer.valueOf(version[0]) * 1000
                         + Integer.valueOf(version[1]) * 100
                         + Integer.valueOf(version[2]) * 10
                         + Integer.valueOf(version[3]);
       }
       catch (Exception e)
       {
           Tracer.e("Constants", "Exception while forming version code for version name "
                                  + Constants.SDK_VERSION_NAME + ":" + e.getMessage());
       }
       return versionCode;
   }
   
   public static String getVersionName()
   {
       // Unreplaced version placeholder falls back to a fixed version
       if (Constants.SDK_VERSION_NAME.compareTo("[MAJORVERSION].[MINORVERSION].[BUILDNUMBER].0") == 0)
       {
           Constants.SDK_VERSION_NAME = "1.6.0.0";
       }
       
       return Constants.SDK_VERSION_NAME;
   }
   
   public static boolean isCoreInitialized(Context context)
   {
      final String cspDB = "csp.db";
      File cspDBFile = context.getDatabasePath(cspDB);
      
      boolean isCoreInitialize = initialized;
      
      // Reports true only when InitializeCore succeeded, shared preferences report no new version,
      // and "csp.db" exists in the databases directory.
      if (isCoreInitialize && (false == SharedPrefUtils.isNewVersion(context)))
      { 
         return (FileUtils.isFileExist(context, cspDBFile));
      }
      
      return false;
   }

   private static void performDbUpdgradeIfNeeded(Context context)
   {
      File fileOldPath = context.getFileStreamPath("csp.db");
      File filePath = context.getDatabasePath("csp.db");

      String oldDbPathString = null;
      String newDbPath = null;
      
      //DB exists in the databases directory
      if(FileUtils.isFileExist(context, filePath))
      {
         // Checking whether version is upgraded or not
         if(true == SharedPrefUtils.isNewVersion(context))
         {
            oldDbPathString = filePath.getAbsolutePath();
            // The current database is moved aside to "csptemp.db" in the same directory so the
            // core can upgrade it.
            newDbPath = oldDbPathString.replace("csp.db", "csptemp.db");
            FileUtils.renameFile(oldDbPathString, newDbPath);
         }
      }   
      else if(FileUtils.isFileExist(context, fileOldPath))
      {
         // A legacy database in the files directory is moved to the temp path in the databases
         // directory.
         newDbPath = getTempDBPath(context);
         oldDbPathString = newDbPath.replace("csptemp.db", "csp.db");

         FileUtils.renameFile(fileOldPath.getAbsolutePath(), newDbPath);         
      } 
      
      // Both paths are set only when one of the two branches above chose a migration.
      if ((null != oldDbPathString) && (null != newDbPath))
      {
         Tracer.d(TAG, "New Version Detected");
         // Updating core
         if(UpdateCore(context, oldDbPathString, newDbPath))
         {
            // Setting new version
            SharedPrefUtils.setSDKVersion(context, getVersionCode(context));
         }
      }
      else // No upgrade needed, so just setting new sdk version
      {
         // Without a migration the version is recorded at once, while after a migration it is
         // recorded only if UpdateCore returns true.
         SharedPrefUtils.setSDKVersion(context, getVersionCode(context));
      }
   }
   
   private static boolean setEnvironment(Context context)
   {
       String environment = EnvUtils.getEnvironment(context);
       return McCSPClientImpl.getInstance(context).SetEnvironment(environment);
   }
}
