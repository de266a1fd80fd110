/*
 * Uploads one file to the server. backupData blocks its caller while it checks the file, then
 * sends an XML metadata record through a DATAPOST command, then the file contents one chunk per
 * send. After each send it polls in waitForServerResponse until onResponded or onFailed sets
 * responseReceived. The state field is written by backupData, by those callbacks and by
 * cancelBackup, and the getters read it. Progress and completion go to a weakly held
 * BackupCallback. A static counter tracks how many uploads are running.
 */
package com.ixsarix.backup;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.commandService.MMSServerInterface;
import com.zenrivio.commands.Commands;
import com.zenrivio.network.NetworkError;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.Indexer;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.activities.BackupCallback;
import com.ixsarix.commands.DatapostCommand;
import com.ixsarix.core.CancelSignal;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.StringTokenizer;

/**
 * Uploads a single file to the server in chunks through the command manager.
 */
public class FileBackup implements CommandResponseListener 
{
    /**
     * SENDING_DATA and CANCELLING count as in progress. CANCELLING becomes CANCELLED when
     * backupData exits, and hasError groups the six failure states.
     */
    enum BackupState {
        IDLE,
        SENDING_DATA,
        FINISHED,
        CANCELLED,
        CANCELLING,
        SERVER_ERROR,
        SERVER_ERROR_STORAGE_FULL,
        NETWORK_ERROR,
        FILE_NOT_FOUND,
        CANNOT_READ_FILE,
        FILE_SIZE_TO_BIG
    }

    FileInfo fileInfo;
    Context ctx;
    Indexer indexer;
    DataTypes dataType;
    /**
     * Starts out empty, so updateProgress and updateUI do nothing until setProgressDisplayer
     * stores a callback. Being weak, it does not keep the callback alive.
     */
    WeakReference<BackupCallback> displayerRef = new WeakReference<BackupCallback>(null);
    
    int nServerWaitCount = 0;
    BackupState state = BackupState.IDLE;
    /**
     * Read once in the constructor. It stays 0 if the config value is missing or not a number, and
     * backupData multiplies it by 1024 to get the chunk size in bytes.
     */
    int chunkSizeKb = 0;
    /**
     * Passed with every send and reset at the start of each backupData run.
     */
    CancelSignal cancelSignal = new CancelSignal();
    /**
     * Volatile because the response callbacks set it while waitForServerResponse polls it.
     */
    private volatile boolean responseReceived = false;
    /**
     * Shared by all instances. It counts backupData runs that passed the file checks and have not
     * yet exited, and isAnyBackupActive reads it.
     */
    private static int activeBackupCount = 0;
    /**
     * Holds the handle from the latest send, so cancelBackup can cancel the request in flight.
     */
    MMSServerInterface serverInterface = null;
    
    public FileBackup(Context ctx, FileInfo finfo, BackupCallback progressdisplayer) {
        // Keeps the application context rather than the caller's, so a long upload does not hold
        // on to the caller's context.
        this.ctx = ctx.getApplicationContext();
        indexer = Indexer.getInstance(ctx.getApplicationContext());
        dataType = finfo.dataType;
        fileInfo = finfo;
        
        setProgressDisplayer(progressdisplayer);
        try {
            // Any failure here is logged and swallowed, leaving chunkSizeKb at 0.
            chunkSizeKb = Integer.parseInt(ConfigManager.getInstance(this.ctx).getConfig(
                    ConfigManager.Configuration.FILE_CHUNK_SIZE_KB).getValue());
        } 
        catch (Exception e) {
            Logger.error("FileBackup", "", e);
        }
    }
    
    /**
     * Builds one File XML record. Name and path are escaped, time and size are written as given,
     * and CRC and Action are left empty. For example, the name "a&b.jpg" is written as
     * "a&amp;b.jpg".
     */
    private String buildMetaData(
            int nFileCount, String fileName, String fileNamePath, String modifyTime, long size) {
        StringBuilder sb = new StringBuilder(100);
        sb.append("<File>\n");
        sb.append("<Id>").append(nFileCount).append("</Id>\n");
        sb.append("<Name>").append(escapeXml(fileName)).append("</Name>\n");
        sb.append("<Path>").append(escapeXml(fileNamePath)).append("</Path>\n");
        sb.append("<Time>").append(modifyTime).append("</Time>\n");
        sb.append("<Size>").append(size).append("</Size>\n");
        sb.append("<CRC>").append("").append("</CRC>\n");
        sb.append("<Action>").append("").append("</Action>\n");
        sb.append("</File>\n");
        return sb.toString();
    }

    /**
     * Replaces & first, so the ampersands that the later &lt; and &gt; replacements add are not
     * escaped a second time. Quotes are left as they are, and null comes back as null.
     */
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static boolean isAnyBackupActive() {
        return activeBackupCount > 0;
    }
    
    /**
     * Runs the whole upload on the calling thread and returns only when it is done; the outcome is
     * left in state. Every exit goes through the outer finally, which reports completion to the
     * callback.
     */
    public void backupData() {
        final String LOG_TAG = "FileBackup";
        
        // Each send (the metadata, then each chunk) is given 10 progress units.
        final int TOTAL_FILE_UPLOAD_PROGRESS_INCREMENTS = 10;
        
        state = BackupState.SENDING_DATA;

        Logger.debug(LOG_TAG, "Resuming Cancel obj");
        // Clears any earlier cancellation, so a cancel from a previous run does not stop this one.
        cancelSignal.reset();

        Logger.debug(LOG_TAG, "Updating UI");
        this.updateUI();
        
        // The same number goes into the metadata Id and into every send of this file.
        int fileCount = ConfigManager.getInstance(ctx).getNextFileCount();
        int fileChunkSize = chunkSizeKb * 1024;
        boolean counted = false;
        
        try {
            // Ceiling division. A 2500-byte file with 1024-byte chunks gives (2500 + 1023) / 1024
            // = 3 chunks.
            long fileChunkCount = (fileInfo.size + fileChunkSize - 1) / fileChunkSize;
            int nServerWaitIncrement = TOTAL_FILE_UPLOAD_PROGRESS_INCREMENTS;
            int nServerWaitStart = 0;
            // One extra step covers the metadata send. With 3 chunks the maximum is 10 * 4 = 40.
            int nServerWaitMaximum = (int) (TOTAL_FILE_UPLOAD_PROGRESS_INCREMENTS
                    * (fileChunkCount + 1));
            
            File file = new File(fileInfo.path);
            // These early returns happen before counted is set, so the finally block does not
            // decrement the counter.
            if(!file.exists()){
                state = BackupState.FILE_NOT_FOUND;
                return;
            } else if(!file.canRead()) {
                state = BackupState.CANNOT_READ_FILE;
                return;
            }
            int peopleFilePrefsSize = ConfigManager.getInstance(ctx).getIntegerConfig(ConfigManager.Configuration.FILE_SIZE_LIMIT_TO_BACKUP_IN_GIGABYTES);
            // The limit is in gigabytes, and 0 or less turns the check off. The 1024L factors keep
            // the product in long: a limit of 2 gives 2147483648 bytes, which would overflow an
            // int.
            if(peopleFilePrefsSize > 0 && file.length() > (peopleFilePrefsSize * 1024L * 1024L * 1024L)) {
                state = BackupState.FILE_SIZE_TO_BIG;
                return;
            }
            
            Logger.debug(LOG_TAG, "Starting backup");
            DatapostCommand postData = (DatapostCommand) CommandManager.getInstance(ctx)
                    .createCommand(Commands.DATAPOST.toString());
            String metaData		= buildMetaData(fileCount, fileInfo.name, fileInfo.path, fileInfo.modifiedTime, fileInfo.size);

            if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                Logger.debug(LOG_TAG, "postData= " + postData + "  metaData= " + metaData);
            }
            
            postData.setData( metaData.getBytes() );

            // Cleared before each send, so the wait loop waits for the reply to this send rather
            // than an earlier one.
            responseReceived = false;
            
            // Send the meta-data
            Logger.debug(LOG_TAG, "Sending meta data");
            // Counted only once the checks above have passed. It is decremented exactly once on
            // every later exit.
            ++activeBackupCount;
            counted = true;

            final boolean bServerThrottlingEnabled = StateManager.getInstance(ctx).getWiFiOnPolicy();
            // The metadata goes out with false as the first flag, offset 0 and -1 in the slot
            // where chunk sends pass the total size.
            serverInterface = postData.send(
            		false, 0, fileCount, this.cancelSignal, this, -1, bServerThrottlingEnabled);
            if (!waitForServerResponse(nServerWaitStart, TOTAL_FILE_UPLOAD_PROGRESS_INCREMENTS,
                    nServerWaitMaximum)) {
                Logger.error(LOG_TAG, "waitForServerResponse  false, now return");
                // counted is cleared right after this decrement, so the finally block does not
                // decrement a second time.
                --activeBackupCount;
                if (activeBackupCount < 0) {
                    activeBackupCount = 0;
                }
                counted = false;
                // No need to proceed sending actual file here.
                return;
            }

            // reset the MMS commands
            Logger.debug(LOG_TAG, "postData.reset");
            // Clears the metadata from the command before the first chunk is loaded into it.
            postData.reset();

            FileInputStream fisFileData = null;
            try {
                Logger.debug(LOG_TAG, "Sending the actual file");
                fisFileData = new FileInputStream(file);
                long totalBytes = fileInfo.size;
                long bytesRead = 0;
                int actualBytesRead = 0 ;
                // One chunk's worth of buffer; a read may fill less of it.
                byte[] buffer = new byte[fileChunkSize];
                long fileBytes = 0;
                int nServerWaitProgressStep = nServerWaitStart;
                // Send content chunk by chunk
                while (bytesRead < totalBytes && !cancelSignal.isCancelled()) {
                    actualBytesRead = fisFileData.read(buffer);
                    if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Logger.debug(LOG_TAG, "send new bytes , size: " + actualBytesRead);
                    }
                    
                    // A -1 before the declared size is reached means the file shrank. Going past
                    // the declared size means it grew. Either way the upload stops with
                    // CANNOT_READ_FILE.
                    if (actualBytesRead < 0 || actualBytesRead + bytesRead > totalBytes) {
                        Logger.error(LOG_TAG, "File is corrupt");
                        state = BackupState.CANNOT_READ_FILE;
                        // Cannot proceed if we cannot read the file or if the read results in a file size that is more than expected total (i.e., file size got bigger after we created the metadata)
                        return;
                    }
                    
                    // Starts from 0, so chunk k covers progress 10k to 10(k+1). With 3 chunks the
                    // last one covers 30 to 40, which is the maximum.
                    nServerWaitProgressStep++;
                    postData.setDataChunk(buffer, 0, actualBytesRead);
                    responseReceived = false;
                    serverInterface = postData.send(
                    		true, fileBytes, fileCount, this.cancelSignal, this, totalBytes, bServerThrottlingEnabled);
                    
                    // counted is still true on this return, so the finally block decrements the
                    // counter.
                    if (!waitForServerResponse(nServerWaitProgressStep * nServerWaitIncrement,
                            (nServerWaitProgressStep + 1) * nServerWaitIncrement, nServerWaitMaximum)) {
                        Logger.error(LOG_TAG, "waitForServerResponse  false, now return");
                        return;
                    }

                    postData.reset();
                    Logger.debug(LOG_TAG, "send new bytes ok, continue ");
                    // Both totals move only after the server accepts the chunk. fileBytes is the
                    // offset sent with the next chunk.
                    fileBytes += actualBytesRead;
                    bytesRead += actualBytesRead;
                } // while loop

                // The item's hash goes into the index only when every chunk was accepted without a
                // cancellation.
                if (cancelSignal.isCancelled()) {
                    Logger.warn(LOG_TAG, "backup is canceled , return ");
                } else {
                    Logger.debug(LOG_TAG, "backup is finished ");
                    indexer.addDataHash(fileInfo.itemKey, fileInfo.dataType.mnType, fileInfo.itemHash);
                    state = BackupState.FINISHED;
                }
            } catch (FileNotFoundException fe) {
                Logger.error(LOG_TAG, "", fe);
                state = BackupState.FILE_NOT_FOUND;
            } catch (IOException ioe) {
                Logger.error(LOG_TAG, "", ioe);
                state = BackupState.CANNOT_READ_FILE;
            } 
            finally {
                if(fisFileData != null) {
                    try {
                        fisFileData.close();
                    } catch (IOException ioe) {
                        Logger.error(LOG_TAG, "", ioe);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any other exception, including ones from config lookup, command creation or sending,
            // is reported as NETWORK_ERROR.
            Logger.error(LOG_TAG, "", e);
            state = BackupState.NETWORK_ERROR;
        } 
        finally {
            // Ends a cancellation that cancelBackup started during this run.
            if (state == BackupState.CANCELLING) {
                state = BackupState.CANCELLED;
            }
            if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
            	Logger.debug(LOG_TAG, "backupData()  finally Set state to " + state);
            }
            this.updateUI();
            // Reports progress of 0 out of 1 as the final update.
            this.updateProgress(0, 1);
            if (counted) {
                --activeBackupCount;
            }
            // Keeps the shared counter from going below zero.
            if (activeBackupCount < 0) {
                activeBackupCount = 0;
            }
        }
    }

    /**
     * Forwards progress for this file's display type, but only while the callback is still
     * reachable.
     */
    public void updateProgress(int nProgress, int nMax) {
        BackupCallback displayer = displayerRef.get();

        Logger.debug("FileBackup", "updateProgress()");
        if (displayer != null) {
            if (Logger.isLoggable("FileBackup", Log.DEBUG)) {
                Logger.debug("FileBackup", "updateProgress() displayer = " + displayer);
            }
            displayer.onDataTypeProgress(fileInfo.displayType, nProgress, nMax);
        }
    }

    protected void setProgressDisplayer(BackupCallback progdisplayer) {
        Logger.debug("FileBackup", "setProgressDisplayer ");
        displayerRef = new WeakReference<BackupCallback>(progdisplayer);
    }

    /**
     * Polls every 500 ms and has no time limit of its own. Sleep interruptions are ignored. Each
     * poll moves progress up by one, but only while progress is at most 90% of nEndProgress and no
     * cancellation is pending. For example, start 10 and end 20 shows 10 through 18, then 20 once
     * the reply arrives. It returns false if a callback set an error state or a cancellation is
     * pending.
     */
    protected boolean waitForServerResponse(Integer nStartProgress, int nEndProgress, int nPMax) {
        int nProgress = nStartProgress;
        Logger.debug("FileBackup", "waitForServerResponse ");

        while (!responseReceived) {
            if (nProgress <= (nEndProgress - 0.1 * nEndProgress) && state != BackupState.CANCELLING) {
                updateProgress(nProgress, nPMax);
                nProgress++;
            }
            try {
                Thread.sleep(500);
            } 
            catch (Exception e) {
            }
        }
        Logger.debug("FileBackup", "waitForServerResponse updateProgress()");
        updateProgress(nEndProgress, nPMax);
        boolean bError = state == BackupState.NETWORK_ERROR || state == BackupState.SERVER_ERROR ||
                state == BackupState.SERVER_ERROR_STORAGE_FULL; 
        boolean bActive = state == BackupState.CANCELLING;
        return !bError && !bActive;
    }

    /**
     * Called at the start, on cancel and at the end of backupData. The callback reads the outcome
     * through the getters.
     */
    public void updateUI() {
        BackupCallback progressDisplayer = displayerRef.get();
        Logger.debug("FileBackup", "updateUI()");

        if (progressDisplayer != null) {
            if (Logger.isLoggable("FileBackup", Log.DEBUG)) {
                Logger.debug("FileBackup", "updateUI() displayer = " + progressDisplayer);
            }
            progressDisplayer.onCompleted(fileInfo.displayType);
        }
    }

    /**
     * Maps state to a string resource. CANCELLED fills in the file's display name, while
     * SENDING_DATA and FINISHED fill in the lowercased type label. SERVER_ERROR and NETWORK_ERROR
     * show the same text.
     */
    @SuppressWarnings("boxing")
    public String getStatusText() {
        String strStatus = "";
        
        switch (state) {
            case IDLE:
                strStatus = ctx.getString(R.string.ws_uploadmedia_idle);
                break;
                
            case CANCELLED:
                strStatus = ctx.getString(R.string.ws_uploadmedia_cancelled);
                strStatus = StringUtils2.formatPlaceholders(strStatus, new String[] { fileInfo.getDisplayName(ctx) });
                break;
            
            case CANCELLING:
                strStatus = ctx.getString(R.string.ws_uploadmedia_cancelling);
                break;
            
            case SENDING_DATA:
                strStatus = ctx.getString(R.string.ws_uploadmedia_sending_data);
                strStatus = StringUtils2.formatPlaceholders(strStatus, new String[] { dataType.getLabel(ctx)
                        .toLowerCase() });
                break;
                
            case FINISHED:
                strStatus = ctx.getString(R.string.ws_uploadmedia_finished);
                strStatus = StringUtils2.formatPlaceholders(strStatus, new String[] { dataType.getLabel(ctx)
                        .toLowerCase() });
                break;
            case SERVER_ERROR:
                strStatus = ctx.getString(R.string.ws_uploadmedia_network_error);
                break;
            case SERVER_ERROR_STORAGE_FULL:
                strStatus = ctx.getString(R.string.ws_storage_full);
                break;
            case NETWORK_ERROR:
                strStatus = ctx.getString(R.string.ws_uploadmedia_network_error);
                break;
            case FILE_NOT_FOUND:
                strStatus = ctx.getString(R.string.ws_uploadmedia_file_not_found);
                break;
            case CANNOT_READ_FILE:
                strStatus = ctx.getString(R.string.ws_uploadmedia_cannot_read_file);
                break;
            case FILE_SIZE_TO_BIG:
                strStatus = ctx.getString(R.string.ws_uploadmedia_cannot_backup_file_to_big);
                break;                
        }

        return strStatus;
    }

    public boolean isBackupInProgress() {
        return (state == BackupState.SENDING_DATA || state == BackupState.CANCELLING);
    }

    public void cancelBackup() {
        // Only a running upload moves to CANCELLING; finished or failed states are kept as they
        // are.
        if (state == BackupState.SENDING_DATA) {
            state = BackupState.CANCELLING;
        }
        updateUI();
        // The signal stops the chunk loop before its next chunk, and cancelling serverInterface
        // stops the send in flight.
        cancelSignal.cancel();
        if(serverInterface != null) {
        	serverInterface.cancel();
        }
    }

    public boolean isFileAvailable() {
        // Only FILE_NOT_FOUND makes this false, whether backupData or markFileNotFound set it.
        return state != BackupState.FILE_NOT_FOUND;
    }

    public void markFileNotFound() {
        state = BackupState.FILE_NOT_FOUND;
    }

    public boolean isFinished() {
        return (state == BackupState.FINISHED);
    }

    public boolean isCancelled() {
        return (state == BackupState.CANCELLED);
    }

    public boolean isSendingData() {
        return (state == BackupState.SENDING_DATA);
    }

    public boolean hasError() {
        // CANCELLED and CANCELLING are not counted as errors.
        return (state == BackupState.NETWORK_ERROR || state == BackupState.SERVER_ERROR ||
                state == BackupState.CANNOT_READ_FILE || state == BackupState.FILE_NOT_FOUND ||
                state == BackupState.FILE_SIZE_TO_BIG || state == BackupState.SERVER_ERROR_STORAGE_FULL);
    }

    public boolean isCancelling() {
        return (state == BackupState.CANCELLING);
    }

    @Override
    public void onFailed(final Command[] cmds, final int responseCode)
    {
        // During a cancellation any failure just releases the wait. Otherwise only a code other
        // than NO_ERROR sets NETWORK_ERROR and releases it; a NO_ERROR failure leaves the waiter
        // polling.
        if(state == BackupState.CANCELLED || state == BackupState.CANCELLING)
        {
            responseReceived = true;
        }
        else if(responseCode != NetworkError.NO_ERROR.ordinal())
        {
            state = BackupState.NETWORK_ERROR;
            responseReceived = true;
        }
    }

    @Override
    public void onResponded(final Command[] cmds, final String serverReply) 
    {
        final String LOG_TAG = "FileBackup";
        
        if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
        	Logger.debug(LOG_TAG, "Server responded. State is " + state + " server reply: " + serverReply);
        }
           
        // Once cancelling, the reply is not parsed; the wait is just released.
        if (state == BackupState.CANCELLED || state == BackupState.CANCELLING) {
            responseReceived = true;
            return;
        }

        // The delimiter set splits on CR or LF and skips empty lines.
        final StringTokenizer lineTokenizer = new StringTokenizer(serverReply, "\r\n");
       
        while (lineTokenizer.hasMoreTokens()) {
            final String line = lineTokenizer.nextToken();
        
            try {
                final StringTokenizer delimTokenizer = new StringTokenizer(line, ",");
                final int nTokensInLine = delimTokenizer.countTokens();
                // Only lines with exactly four comma-separated fields are checked: two ids, a
                // record count and a response code.
                if (nTokensInLine != 4) {
                    continue;
                }
                
                final String targetDispServGUID = delimTokenizer.nextToken();
                final int targetServGUID = Integer.parseInt(delimTokenizer.nextToken());
                final int recordCount = Integer.parseInt(delimTokenizer.nextToken());
                final int recordResponseCode = Integer.parseInt(delimTokenizer.nextToken());
           
                // "x,12,1,0" is accepted, "x,12,0,2" gives SERVER_ERROR, and "x,12,0,4" gives
                // SERVER_ERROR_STORAGE_FULL and sends a broadcast. A later failing line can
                // overwrite the state set by an earlier one.
                if (recordCount != 1) {
                    state = BackupState.SERVER_ERROR;
                    if(recordResponseCode == 4)	{
                        // 4 means exceeding server quota limit
                        state = BackupState.SERVER_ERROR_STORAGE_FULL;
                        ctx.sendBroadcast(QuaveVexIntents.MEDIA_UPLOAD_EXCEED.getIntent(ctx));
                    }
                }
            } catch (final Exception e) {
                // A malformed number only skips its line; the other lines are still checked.
                if (Logger.isLoggable(LOG_TAG, Log.ERROR)) {
                    Logger.error(LOG_TAG, "Exception in parsing server data " + line, e);
                }
            }
        }
        // Set only after every line is parsed, so the waiting thread sees the final state.
        responseReceived = true;
    }

}
