/*
 * Controls on-demand debug logging: loadLoggingConfig copies a JSON config into StateManager, and
 * startLogging/stopLogging bracket file logging. Stopping an active logger drives a chain of
 * calls: zipLogFiles, createZipArchive, sendLogFilesToServer, then onUploadFinished, which runs
 * deleteLogFiles. The archive name is generated once and stored in StateManager, so the zip,
 * upload and delete steps all address the same file under the app's files directory. Any zip
 * failure jumps straight to deletion, so log files are never left behind on error.
 */
package com.ixsarix.utils.logging;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.intel.android.debug.FileLogger;
import com.intel.android.log.Logger;
import com.zenrivio.utils.FileUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.ContentUploader;
import com.ixsarix.utils.LogUploadListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DebugLogManager implements LogUploadListener{
    /**
     * Volatile lets double-checked locking in getInstance publish the instance safely across
     * threads.
     */
    private static volatile DebugLogManager instance;    
    private Context context;

    private DebugLogManager(Context context){
        // The application context is kept so the static singleton does not hold a short-lived
        // context.
        this.context = context.getApplicationContext();
    }

    public static DebugLogManager getInstance(Context context){
        if(instance==null){
            synchronized(DebugLogManager.class){
                if(instance==null){
                    instance = new DebugLogManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Missing holder, missing config section or any parse exception all fall back to disabling
     * logging; only a complete config is copied.
     */
    public void loadLoggingConfig()
    {
        String loggingConfig = ConfigManager.getInstance(context).getDebugLogsJSON();

        Gson gson = new Gson();
        LoggingConfigHolder holder = null;

        try
        {
            holder = gson.fromJson(loggingConfig, LoggingConfigHolder.class);
            if(holder != null)
            {
                LoggingConfig config = holder.getLoggingConfig();
                if(config != null)
                {
                    if (Logger.isLoggable("DebugMonitoringManager", Log.DEBUG))
                    {
                        Logger.debug("DebugMonitoringManager", "DL, logging feature enabled = " + config.isLoggingEnabled() + ", no. of clicks = " +
                            config.getNumberOfClicks() +", clicks time span = " + config.getClicksTimeSpan() +
                            ", logging duration = " + config.getLoggingDuration());
                    }
                    // Four values from the config are copied into StateManager, where other
                    // components read them.
                    StateManager stateManager = StateManager.getInstance(context);                    
                    stateManager.setDebugLoggingEnabled(config.isLoggingEnabled());
                    stateManager.setNumberOfClicks(config.getNumberOfClicks());
                    stateManager.setClicksTimeSpan(config.getClicksTimeSpan());
                    stateManager.setLoggingDuration(config.getLoggingDuration());
                }
                else
                {
                    disableDebugLogging();
                }
            }
            else
            {
                disableDebugLogging();
            }
        }
        catch(Exception e)
        {
            Logger.error("DebugMonitoringManager", "DL, could not parse json for debug logging config", e);
            disableDebugLogging();
        }
    }

    public void startLogging()
    {
        FileLogger.start(context);
        Logger.debug("DebugMonitoringManager", "DL, start logging to files...");
    }    

    public void stopLogging()
    {
        Logger.debug("DebugMonitoringManager", "DL, stop logging...");
        // Zipping, and so the upload, happens only if file logging is running; calling stop
        // otherwise just logs.
        if(FileLogger.isStarted()){
            FileLogger.stop();
            zipLogFiles();
        }
    }

    public void zipLogFiles(){
        Logger.debug("DebugMonitoringManager", "DL, zipping the log files...");
        createZipArchive();
    }

    public void sendLogFilesToServer(){
        // The name comes from StateManager, as stored by createZipFileName during the preceding
        // zip step.
        String zipFileName = StateManager.getInstance(context).getZipFileName();
        File filesDir = context.getFilesDir();
        File file = new File(filesDir, zipFileName);
        if (Logger.isLoggable("DebugMonitoringManager", Log.DEBUG))
        {
             Logger.debug("DebugMonitoringManager", "DL, send log files to server, fileName = " + zipFileName 
                                                                               + ", size = " + file.length());
        }
                
        ContentUploader uploader = new ContentUploader(context);
        uploader.addListener(this);
        uploader.upload(file, zipFileName, 2);
    }

    @Override
    public void onUploadFinished(int resultCode, String response){
        deleteLogFiles();
    }

    public void deleteLogFiles(){
        String zipFileName = StateManager.getInstance(context).getZipFileName();
        File file = new File(context.getFilesDir().getAbsolutePath(), zipFileName);
        if(!file.delete())
        {
            if (Logger.isLoggable("DebugMonitoringManager", Log.DEBUG))
            {
                Logger.debug("DebugMonitoringManager", "DL, Failed to delete file: " + file);
            }            
        }
        else
        {
            if (Logger.isLoggable("DebugMonitoringManager", Log.DEBUG))
            {
                Logger.debug("DebugMonitoringManager", "DL, delete log file " + file);
            }
        }
        
        File logsDir = new File(FileLogger.getLogDir(context));
        // A directory can only be deleted once empty, so its contents are removed first.
        FileUtils.emptyDir(logsDir);
        logsDir.delete();
    }

    /**
     * The name is generated and persisted before the file is created, the config file is added if
     * present, then every file in the log directory. Any exception removes the zip and logs
     * instead of uploading.
     */
    public void createZipArchive()
    {
        try{
            String zipFileName = createZipFileName();
            if (Logger.isLoggable("DebugMonitoringManager", Log.DEBUG))
            {
                Logger.debug("DebugMonitoringManager", "DL, creating zip file: " + zipFileName);
            }
            String filesDirPath =   context.getFilesDir().getAbsolutePath();
            FileOutputStream fos = new FileOutputStream(new File(filesDirPath,
                                                                 zipFileName));
            ZipOutputStream zipfile = new ZipOutputStream(new BufferedOutputStream(fos));

            File configFile = new File(filesDirPath + File.separator +
                                        "branding",
                                        "config_info.txt");
            if(configFile.exists())
            {
                if (Logger.isLoggable("DebugMonitoringManager", Log.DEBUG))
                {   
                    Logger.debug("DebugMonitoringManager", "DL, found file: " + configFile.getAbsolutePath());
                }            
                copyToZip(zipfile, configFile);
            }

            File[] files = new File(FileLogger.getLogDir(context)).listFiles();
            if(files != null){
                for(File file : files)
                {
                    if (Logger.isLoggable("DebugMonitoringManager", Log.DEBUG))
                    {
                        Logger.debug("DebugMonitoringManager", "DL, found file: " + file.getAbsolutePath());
                    }            
                    copyToZip(zipfile, file);
                }
            }

            // Closing writes the zip's central directory, so it must finish before the file is
            // uploaded.
            zipfile.close();        

            sendLogFilesToServer();
        }  catch(Exception e)
        {
            Logger.debug("DebugMonitoringManager", "DL, got error in zipping the log file, remove log files", e);
            deleteLogFiles();
        }
    }

    /**
     * A failure on one file is logged and swallowed, so the remaining files are still added;
     * putNextEntry closes the previous entry, so no explicit closeEntry is needed.
     */
    private void copyToZip(ZipOutputStream zipOut, File file)
    {
        BufferedInputStream input = null;
        try {
            input = new BufferedInputStream(new FileInputStream(file), 2048);

            // Entries use only the base name; a duplicate name makes putNextEntry throw, and that
            // file is skipped by the catch below.
            ZipEntry entry = new ZipEntry(file.getName());
            zipOut.putNextEntry(entry);

            byte data[] = new byte[2048];
            int count;
            // The last read can return fewer than 2048 bytes, so only count bytes are written; -1
            // marks end of file.
            while ((count = input.read(data, 0, 2048)) != -1) {
                zipOut.write(data, 0, count);
            }

        } catch (Exception e) {
            if (Logger.isLoggable("DebugMonitoringManager", Log.WARN))
            {
                Logger.warn("DebugMonitoringManager", "zipFile(" + file.getAbsolutePath() + ")", e);
            }
        }  
        finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }
    } 

    private String createZipFileName(){
        // The current time in milliseconds gives each archive a distinct name; storing it lets the
        // upload and delete steps open the same file.
        String fileName = System.currentTimeMillis() + ".zip";

        StateManager.getInstance(context).setZipFileName(fileName);

        return fileName;
    }

    private void disableDebugLogging()
    {
        Logger.debug("DebugMonitoringManager", "DL, logging feature is disabled...");
        // Only the enabled flag is reset; the click and duration settings keep their earlier
        // values.
        StateManager.getInstance(context).setDebugLoggingEnabled(false);
    }
}
