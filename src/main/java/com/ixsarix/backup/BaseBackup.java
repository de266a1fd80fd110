/*
 * Backs up the records of one data type from a content provider to a server, and reports progress
 * and status to an optional callback. A first startBackup call runs queryNewData: it scans the
 * provider and keeps, in pendingData, each row the indexer does not report as already backed up. A
 * later call sends those rows in size-limited DatapostCommand chunks. It blocks in waitForNetwork
 * until onResponded or onFailed sets responded. Responses move confirmed records from pendingData
 * to sentData and store their hashes in the indexer. The state field is shared by the backup
 * thread, cancelBackup and the network callbacks, and the static mBackupCount tracks sends across
 * all instances.
 */
package com.ixsarix.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.commandService.MMSServerInterface;
import com.zenrivio.commands.Commands;
import com.zenrivio.network.NetworkError;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.Indexer;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.activities.BackupCallback;
import com.ixsarix.commands.DatapostCommand;
import com.ixsarix.core.CancelSignal;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringUtils2;
import com.intel.android.log.Logger;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Concrete subclasses supply getRecordXml and toServerId; dataType selects the provider URI,
 * hashed columns, indexer type and policy date used throughout.
 */
public abstract class BaseBackup implements CommandResponseListener
{	    
    Context context;
    ContentResolver resolver;
    DataTypes dataType;
    
    /**
     * Consulted in queryNewData to skip rows already backed up and updated in onResponded with the
     * hashes of rows the server inserted.
     */
    Indexer indexer;

    // Keys are data IDs from the SQLite DB
    // Values are the data to back up
    Hashtable<Integer, String> pendingData;
    /**
     * Receives every record the server confirmed as inserted; initState replaces it with an empty
     * table.
     */
    Hashtable<Integer, String> sentData;
    
    /**
     * Drives isIdle, isInProgress and getStatusText; written by the sending thread, by
     * cancelBackup and by the network callbacks.
     */
    BackupState state = BackupState.IDLE;
    
    // Statistics
    public int backedUpCount;
    /**
     * Size of pendingData after the last completed scan; a value of 0 suppresses the finished
     * notification and selects the nothing-to-backup status text.
     */
    int newCount;
    int sentCount;
    /**
     * True only after a scan that finished without cancellation; startBackup uses it to choose
     * between scanning and sending.
     */
    boolean hasStats;
    /**
     * Byte budget per datapost is chunkSizeKb * 1024; set to 0 when the config value is absent or
     * not an integer.
     */
    int chunkSizeKb;

    /**
     * Reset at the start of each scan and each send; cancelling it stops both loops and is handed
     * to sendAsync.
     */
    CancelSignal cancelToken;

    /**
     * A weak reference, so this object does not keep the callback alive; every notification is
     * skipped once it has been cleared.
     */
    WeakReference<BackupCallback> activityRef;
    
    /**
     * Holds the unsafe sim insertion time
     */
    protected long unsafeSimInsertedTime = 0;
    
    /**
     * Incremented when a send phase starts and decremented in its finally block, so
     * isBackupRunning is true while any instance is sending.
     */
    static int mBackupCount = 0;

    /**
     * Handle of the most recent sendAsync request, kept so cancelBackup can abort it.
     */
    MMSServerInterface activeRequest;
    /**
     * Handshake flag: cleared before each send, set by onResponded or onFailed, and polled by
     * waitForNetwork; volatile so the polling thread sees the callback's write.
     */
    volatile boolean responded = false;
    
    protected BaseBackup(Context c, BackupCallback activity)
    {
        activityRef = new WeakReference<BackupCallback>(null);
        context = c.getApplicationContext();
        
        indexer = Indexer.getInstance(c.getApplicationContext());
        
        // initState reads the chunk size through context, so context must be assigned before this
        // call.
        initState();

        resolver = context.getContentResolver();
        
        setActivity(activity);
    }
    
    /**
     * Returns the last backup date for the specified data type. 
     * @param type
     * @return
     */
    private String getLastBackupDateText(DataTypes type)
    {
        String sStr = "";
        long lastBackupDate;
        switch(type)
        {
        case SMS:
            lastBackupDate = PolicyManager.sharedInstance(context).getSMSLastBackupDate();
            break;
        case CALL_LOGS:
            lastBackupDate = PolicyManager.sharedInstance(context).getCallLogLastBackupDate();
            break;
        case CONTACTS:
            lastBackupDate = PolicyManager.sharedInstance(context).getContactLastBackupDate();
            break;
        default:
            lastBackupDate = 0;
        }

        // A stored date of 0 is the marker for a type that was never backed up.
        if (0 == lastBackupDate)
        {
            sStr = "";
        }
        else
        {
            sStr = DateFormat.getDateInstance(DateFormat.MEDIUM).format(lastBackupDate); 
            if (Logger.isLoggable("BaseBackup", Log.DEBUG))
                Logger.d("BaseBackup", "Date String = " + sStr);
        }
        
        return sStr;
    }
    
    /**
     * A contacts backup date alone is enough; SMS and call-log dates only count when
     * CommonPhoneUtils reports that the device has SMS and call logs.
     */
    public static boolean hasAnyBackup(Context ctx)
    {
        PolicyManager pm = PolicyManager.sharedInstance(ctx);
        boolean hasSmsLogs = CommonPhoneUtils.hasSmsAndCallLogs(ctx);
        boolean isSmsBackedup = pm.getSMSLastBackupDate() > 0;
        boolean isCallLogBackedup = pm.getCallLogLastBackupDate() > 0;
        boolean isContactBackedup = pm.getContactLastBackupDate() > 0;
        
        //We need to handle the case where no sms and call logs are present on the device.
        if (isContactBackedup
            || (hasSmsLogs && isSmsBackedup)
            || (hasSmsLogs && isCallLogBackedup))
        {
            return true;
        }
        
        return false;
    }

    /**
     * Treats the stored initial backup value as a small code. A value of 2 becomes 1 when no
     * enabled type has a backup date, and a value of 0 becomes 3 when at least one enabled type
     * has one. Any other value is left untouched. Example: the code is 0, SMS backup is enabled
     * and the SMS date is greater than 0, so the code is set to 3.
     */
    public static void adjustBackupState(Context ctx) 
    {
        PolicyManager pm = PolicyManager.sharedInstance(ctx);
        boolean isContactsBackupDisabled = !WSFeatureConfig.EBackup_Contacts.isEnabled(ctx);       
        boolean isSmsBackupEnabled = WSFeatureConfig.EBackup_Sms.isEnabled(ctx);
        boolean isCallLogEnabled = WSFeatureConfig.EBackup_CallLogs.isEnabled(ctx);
        long lastSmsBackupDate = pm.getSMSLastBackupDate();
        long lastCallLogBackupDate = pm.getCallLogLastBackupDate();
        long lastContactBackupDate = pm.getContactLastBackupDate();

        int initialBackupDate = pm.getInitialBackupDate();
        
        if (initialBackupDate == 2)
        {
            if (!((!isContactsBackupDisabled && 0 < lastContactBackupDate)
                || (isSmsBackupEnabled && 0 < lastSmsBackupDate)
                || (isCallLogEnabled && 0 < lastCallLogBackupDate))) 
            {
                pm.setInitialBackupDate(1);
            }
        }
        else if (initialBackupDate == 0)
        {
            if ((!isContactsBackupDisabled && 0 < lastContactBackupDate)
                || (isSmsBackupEnabled && 0 < lastSmsBackupDate)
                || (isCallLogEnabled && 0 < lastCallLogBackupDate)) 
            {
                pm.setInitialBackupDate(3);
            }
        }
        
    }
    
    /**
     * Marks the last backup date for the specified data type.
     * @param type
     */
    private void markBackedUp(DataTypes type)
    {
        long date = (new Date()).getTime();
        switch(type)
        {
        case SMS:
            PolicyManager.sharedInstance(context).setSMSLastBackupDate(date);
            updateStateAndNotify();
            break;
        case CALL_LOGS:
            PolicyManager.sharedInstance(context).setCallLogLastBackupDate(date);
            updateStateAndNotify();
            break;
        case CONTACTS:
            PolicyManager.sharedInstance(context).setContactLastBackupDate(date);
            updateStateAndNotify();
            break;
        default:
            break;
        }
    }
    
    // Should be overridden and return the server ID of the given record
    abstract int toServerId(int strId);
    
    // Should be overridden and return a data record to send up for the given ID.
    public abstract String getRecordXml(int strId);

    // Should be overridden and return the priority among backup objects
    public int getPriority()
    {
    	return 0;
    }
        
    /**
     * Static, so it reflects sends running on any instance.
     */
    public static boolean isBackupRunning()
    {
    	return mBackupCount > 0;
    }
    
    /**
     * Maps num out of total linearly into the range startPercent..endPercent. Example: num 3,
     * total 10, range 50..100 gives 50 / 10 * 3 + 50 = 65. With total 0 and num 0 the float math
     * yields NaN, which the int cast turns into 0.
     */
    public void updateProgress(int num, int total, int startPercent, int endPercent)
    {
        BackupCallback activity = activityRef.get();
        if (null != activity)
        {
            activity.onDataTypeProgress(dataType, (int)((float)(endPercent - startPercent) / total * num + startPercent), 100);
        }
    }
        
    protected void setActivity(BackupCallback activity)
    {
        activityRef = new WeakReference<BackupCallback>(activity);
    }

    /**
     * Starts from the stored Wi-Fi policy, but a pending notify-server request from BackupManager
     * forces any network to be allowed.
     */
    private boolean shouldUseWifiOnly()
    {
        StateManager stateManager = StateManager.getInstance(context);
        boolean wifiOnly = stateManager.getWiFiOnPolicy();
        boolean notifyServerRequest = BackupManager.isNotifyServerRequest();
        if (notifyServerRequest){
        	wifiOnly = false;
        }
        
        return wifiOnly;
    }
    /**
     * Three cases, depending on whether stats exist and what is pending. Without stats, or after a
     * finished backup, it only scans, and the caller must call again to send. With stats but
     * nothing pending, it finishes at once. Otherwise it sends everything and returns only after
     * the last response, a network error or a cancel. Synchronized, so one call per instance runs
     * at a time.
     */
    public synchronized void startBackup(boolean showNotification)
    {
        responded = false;
        
        if (Logger.isLoggable("BaseBackup", Log.DEBUG))
            Logger.d("BaseBackup", "Backing up data for " + dataType + ". " + pendingData.size() + " new were found.");
        
        if (!hasStats || state == BackupState.FINISHED)
        {
            queryNewData();
        }
        else if (pendingData.size() == 0)
        {
            state = BackupState.FINISHED;
            markBackedUp(dataType);
            notifyActivityState();
        }
        else
        {
            state = BackupState.SENDING_DATA;
            // Start sending data. This method will only return once all of the data is sent.
            notifyActivityState();
            
            // Get a copy of the current hashtable of new data
            Hashtable<Integer, String> dataToBackup = (Hashtable<Integer, String>)pendingData.clone();

            // Paired with the decrement in the finally block, which runs even when waitForNetwork
            // stops the send early.
            mBackupCount++;
            if (Logger.isLoggable("BaseBackup", Log.DEBUG))
                Logger.d("BaseBackup", "mBackupCount " + mBackupCount);
            notifyBackupChanged();
            
            try
            {                
                int numProcessed = 0;
                int totalCount = dataToBackup.size();
                backedUpCount = 0;
                cancelToken.reset();
                
                // The send phase uses 50..100 and the scan uses 0..50. The total is doubled so
                // that walking the records fills 50..75 and the waits fill the rest. Example: with
                // 10 records, record 10 maps to 50 / 20 * 10 + 50 = 75.
                updateProgress(numProcessed, totalCount * 2, 50, 100);
                
                // Create a command object and add data to it.
                DatapostCommand command = (DatapostCommand)CommandManager.getInstance(context)
                    .createCommand(Commands.DATAPOST.toString());
                
                Integer key;
                // Bytes already added to the current command; compared with the chunk budget
                // before each record is added.
                int totalCommandLength = 0;
                Enumeration<Integer> keys = dataToBackup.keys();
                String xml;
                /*
                 * If SIM card inserted is not safe one then get the unsafe sim insertion time 
                 * from policy manager so that logs will be uploaded only before this time.
                 */
                if (WSConfigManager.isRestrictedCountry(context)) {
                    /**
                     * Get the unsafe sim inserted time from policy manager
                     */
                    unsafeSimInsertedTime = PolicyManager.sharedInstance(context).getUnsafeSimInsertedTime();
                } else {
                    /**
                     * Don't set unsafe sim insertion time, any value here will skip backup of logs.
                     */
                    unsafeSimInsertedTime = 0;
                }
                if (Logger.isLoggable("BaseBackup", Log.DEBUG))
                    Logger.d("BaseBackup", "UnsafeSIMInsertedTime  for " + dataType + ". " + unsafeSimInsertedTime);
                while (keys.hasMoreElements() && !cancelToken.isCancelled())
                {
                  key = keys.nextElement();  
                  numProcessed++;
                  updateProgress(numProcessed, totalCount * 2, 50, 100);
                  xml = getRecordXml(key);
                  if (null != xml)
                  {
                      byte[] bytes = xml.getBytes();
                      // Flushes before a record would overflow the budget. Example: chunkSizeKb 64
                      // gives 65536 bytes; with 65000 bytes held, a 600-byte record triggers a
                      // send first and then starts the next chunk. A record larger than the whole
                      // budget is still added alone after the flush.
                      if (totalCommandLength + bytes.length > chunkSizeKb * 1024)
                      {
                          // Send the request up in the background.
                          responded = false;
                          int seqNumber = ConfigManager.getInstance(context).getNextFileCount();

                          boolean wifiOnly = shouldUseWifiOnly();
                          // This object is the listener, so the server's answer arrives in
                          // onResponded or onFailed, which set responded.
                          activeRequest = command.sendAsync(false, 0L, seqNumber, cancelToken, this, -1, wifiOnly);
                          
                          // Passes the record count reached so far as the starting progress value
                          // and twice it as the target. A false result means a network error or a
                          // cancel; the finally block still restores the counters.
                          if (!waitForNetwork(numProcessed, numProcessed * 2, totalCount * 2))
                              return;
                          
                          // The data is cleared only after the answer arrives, so the same command
                          // object carries the next chunk.
                          command.clearData();
                          totalCommandLength = 0;
                      }
                      
                      totalCommandLength += bytes.length;                                                    
                      
                      command.addData(bytes);
                  }
                }
                
                // The last post carries whatever the loop added after the final flush.
                if (!cancelToken.isCancelled())
                {
                    // Send one last datapost
                    responded = false;

                    int seqNumber = ConfigManager.getInstance(context).getNextFileCount();
                    boolean wifiOnly = shouldUseWifiOnly();

                    activeRequest = command.sendAsync(false, 0L, seqNumber, cancelToken, this, -1, wifiOnly);
                    
                    if (!waitForNetwork(numProcessed, numProcessed * 2, totalCount * 2))
                        return;

                    // The date is stamped only after the last response arrives without an error or
                    // a cancel.
                    state = BackupState.FINISHED;
                    markBackedUp(dataType);
                    // The notification is shown only when the caller asked for it and a callback
                    // is still attached.
                    if (null != activityRef.get() && showNotification)
                        showFinishedNotification();
                }
                else // We cancelled the backup
                {
                    // A cancel during the loop resets the initial backup code from 2 to 1 and does
                    // not stamp a date.
                    resetPendingState();
                }
            }
            finally
            {
            	// CANCELLING is settled into CANCELLED here; FINISHED and NETWORK_ERROR pass
            	// through unchanged. The count is clamped so it never goes below 0.
            	if (state == BackupState.CANCELLING){
            		state = BackupState.CANCELLED;
            	}
                notifyActivityState();
                mBackupCount--;
                if(mBackupCount < 0){
                	mBackupCount = 0;
                }
                notifyBackupChanged();
                if (Logger.isLoggable("BaseBackup", Log.DEBUG))
                    Logger.d("BaseBackup", "mBackupCount " + mBackupCount);
            }
        }
    }

    /**
     * GOT_STATS is not idle; isInProgress reports it as in progress.
     */
    public boolean isIdle()
    {
        return state == BackupState.IDLE 
            || state == BackupState.CANCELLED 
            || state == BackupState.FINISHED
            || state == BackupState.NETWORK_ERROR;
    }

    /**
     * Wait for the current Datapost command to get a response from the network. While waiting,
     * update the progress every half second.
     * 
     * @param numProcessed
     * @param totalProgress
     * @param dataCount
     * @return boolean - whether or not backup should continue. This will be false if a network error
     *   occurred or the task was cancelled.
     */
    protected boolean waitForNetwork(Integer numProcessed, int totalProgress, int dataCount) 
    {
        while (!responded)
        {            
            // Approximate that 10% of the progress bar will take place waiting for the last server response.
            if (numProcessed <= totalProgress - totalProgress * 0.1
                    && state != BackupState.CANCELLING)
            {
                updateProgress(numProcessed, dataCount, 50, 100);
                numProcessed++;
            }
            
            try 
            {
                Thread.sleep(500);
            } 
            catch (Exception e1) {}
        }
        
        //set temporary invalidate order network to false
        BackupManager.setTempDataNetwork(false);
        Logger.d("BaseBackup","Temp data network invalided");
        
        updateProgress(totalProgress, dataCount, 50, 100);
        
        boolean gotError = state == BackupState.NETWORK_ERROR;
        boolean cancelled = state == BackupState.CANCELLING;
        
        return !gotError && !cancelled;
    }
    
    /**
     * Replaces both tables with fresh instances, zeroes the counters and statistics flag, reloads
     * the chunk size, and creates a new cancel signal.
     */
    public void initState()
    {    
        state = BackupState.IDLE;
        
        pendingData = new Hashtable<Integer, String>(20);
        sentData = new Hashtable<Integer, String>(20);
        
        hasStats = false;
        backedUpCount = 0;
        sentCount = 0;
        newCount = 0;
                
        try
        {
            chunkSizeKb = Integer.parseInt(ConfigManager.getInstance(context).getConfig(ConfigManager.Configuration.FILE_CHUNK_SIZE_KB).getValue());
        }
        catch(Exception e)
        {
            chunkSizeKb = 0;
            Logger.e("BaseBackup", "", e);
        }
        
        cancelToken = new CancelSignal();
        activeRequest = null;
        
    }
    
    /**
     * onCompleted is called on every state change, not only at the end; the callback reads the
     * current state through the getters.
     */
    public void notifyActivityState()
    {
        BackupCallback activity = activityRef.get();
        if (null != activity)
        {
            activity.onCompleted(dataType);
        }
    }
    
    /**
     * Query for the new data for the data type and add it to the hashtable of new data.
     */
    public void queryNewData()
    {        
        if (Logger.isLoggable("BaseBackup", Log.DEBUG))
            Logger.d("BaseBackup", "Getting new data count for " + dataType);
        
        state = BackupState.GETTING_STATS;
        hasStats = false;
        notifyActivityState();

        Cursor cur =  resolver.query(dataType.mUri, 
        		dataType.mstrColsForHash, 
        		null, 
        		null, 
        		null);
        
        // Cleared before the scan, so rows deleted from the provider drop out of pendingData.
        pendingData.clear();
        cancelToken.reset();

        // A null cursor leaves pendingData empty and newCount unchanged, yet the state still moves
        // to GOT_STATS.
        if(null != cur)
        {
            try
            {
                updateProgress(0, cur.getCount(), 0, 50);
                if (cur.moveToFirst())
                {
                    while (!cur.isAfterLast() && !cancelToken.isCancelled())
                    {
                        updateProgress(cur.getPosition(), cur.getCount(), 0, 50);
                        String data = dataType.describeRow(this.context, cur);
                                                                       
                        int recordId = cur.getInt(0);
                        
                        // If we haven't sent this datum before, add it to the hashtable
                        boolean isSent = indexer.isDataBackedUp(recordId, dataType.mnType, data);
                        if (!isSent )
                        {
                            pendingData.put(new Integer(recordId), data);
                        }
                        cur.moveToNext();
                    }
                }
            }
            finally
            {
                cur.close();
            }
            newCount = pendingData.size();
        }
        
        // A cancel during the scan leaves hasStats false, so the next startBackup scans again
        // rather than sending.
        if (state == BackupState.CANCELLING)
        	state = BackupState.CANCELLED;
        else {
        	state = BackupState.GOT_STATS;
        	hasStats = true;
        }
        
                    
        notifyActivityState();
        
        return;
    }
    
    /**
     * Meant to be called from another thread. CANCELLING stops the scan and send loops, and it
     * makes both callbacks release waitForNetwork without changing the state. The in-flight
     * request is aborted as well.
     */
    public void cancelBackup()
    {
        if (isInProgress())
        {
            state = BackupState.CANCELLING;
            cancelToken.cancel();
            resetPendingState();
            if( activeRequest != null ){
            	activeRequest.cancel();
            }
            notifyActivityState();
        }
        else
        {
            Logger.d("BaseBackup", "tried to cancel when no progress bar should have been shown");
        }
    }
    
    /**
     * Shows a notification that a backup has been completed.
     */
    private void showFinishedNotification() 
    {
        if (newCount == 0)
            return;

        int nID = context.getResources().getInteger(R.integer.ws_ntf_backup_progress_prior);
        String text = "";
        String dataNames = dataType.getItemName(context, backedUpCount);
        
        text = StringUtils2.formatPlaceholders(context.getString(R.string.ws_backup_manual_finished_ntf),
                new String[] {Integer.toString(backedUpCount), dataNames});
        text = StringUtils2.formatPlaceholders(text,
            new String[] {PolicyManager.sharedInstance(context).getAppName()});

        NotificationTray ntRay = NotificationTray.getInstance(context);
        ntRay.notify(nID, text);
    }
    
    private void notifyBackupChanged() {
    	Context appContext = context.getApplicationContext();
    	appContext.getContentResolver().notifyChange(Uri.parse("content://" + context.getPackageName() + "/ws/backup"), null);
    }
    
    /**
     * Any successful backup sets the initial backup code to 3, then notifies the same URI as
     * notifyBackupChanged.
     */
    private void updateStateAndNotify() {
    	PolicyManager pm =  PolicyManager.sharedInstance(context);
    	if (pm.getInitialBackupDate() != 3) {
    		pm.setInitialBackupDate(3);
    	}
    	Context appContext = context.getApplicationContext();
    	appContext.getContentResolver().notifyChange(Uri.parse("content://" + context.getPackageName() + "/ws/backup"), null);
    }
    
    /**
     * Only the code 2 is changed, to 1; any other value is kept on cancellation.
     */
    private void resetPendingState() {
    	PolicyManager pm = PolicyManager.sharedInstance(context);
    	if (pm.getInitialBackupDate() == 2) {
    		pm.setInitialBackupDate(1);
    	}
    }
    
    /**
     * Returns whether or not a stats query or backup of the data type is in progress.
     * @return boolean - true if in progress
     */
    public boolean isInProgress()
    {        
        return state == BackupState.GETTING_STATS 
            || state == BackupState.GOT_STATS
            || state == BackupState.SENDING_DATA
            || state == BackupState.CANCELLING;
    }
    
    /**
     * Returns a string describing the current backup state of the data type.
     * @return
     */
    public String getStatusText()
    {
        String statusText = "";
        String dataNames = ""; 

        switch(state)
        {
        case IDLE:
            String lastDate = getLastBackupDateText(dataType);
            if(lastDate.equals(""))
            {
            	statusText = StringUtils2.formatPlaceholders(context.getString(R.string.ws_backup_no_backup),
                        new String[] { dataType.getLabel(context) });
            }
            else
            {
            statusText = StringUtils2.formatPlaceholders(context.getString(R.string.ws_backup_lastdate),
                new String[] { 
                    dataType.getLabel(context), lastDate
            });
            }
            break;
        case GETTING_STATS:
            statusText = StringUtils2.formatPlaceholders(context.getString(R.string.ws_backup_getting_stats),
                new String[] { dataType.getLabel(context) });
            break;
        case GOT_STATS:
            dataNames = dataType.getItemName(context, pendingData.size());
            statusText = StringUtils2.formatPlaceholders(context.getString(R.string.ws_backup_got_stats),
                new String[] {Integer.toString(pendingData.size()), dataNames});
            break;
        case SENDING_DATA:
            dataNames = dataType.getItemName(context, newCount);
            statusText = StringUtils2.formatPlaceholders(context.getString(R.string.ws_backup_sending_data),
                new String[] {Integer.toString(newCount), dataNames});                
            break;
        case FINISHED:
            if (newCount == 0)
            {
                statusText = StringUtils2.formatPlaceholders(context.getString(R.string.ws_backup_nothing_to_backup),
                    new String[] { dataType.getLabel(context) });
            }
            else
            {
                dataNames = dataType.getItemName(context, backedUpCount);
                statusText = StringUtils2.formatPlaceholders(context.getString(R.string.ws_backup_finished),
                    new String[] {Integer.toString(backedUpCount), dataNames});
            }
            break;
        case CANCELLED:
            if (!hasStats)
            {
                statusText = context.getString(R.string.ws_backup_cancelled_without_stats);            		
            }
            else
            {
                dataNames = dataType.getItemName(context, backedUpCount);       	
                statusText = StringUtils2.formatPlaceholders(context.getString(R.string.ws_backup_cancelled_with_stats),
                    new String[] {
                        Integer.toString(backedUpCount), 
                        Integer.toString(newCount),
                        dataNames});
            }
            break;
        case CANCELLING:
            statusText = context.getString(R.string.ws_backup_cancelling);
            break;
        case NETWORK_ERROR:
            dataNames = dataType.getItemName(context, pendingData.size());
            statusText = StringUtils2.formatPlaceholders(context.getString(R.string.ws_backup_network_error),
                    new String[] {Integer.toString(pendingData.size()), dataNames});
            break;
        }
        
        return statusText;
    }
    
    /**
     * Removes this type's hashes from the indexer, so the next scan treats every provider row as
     * new.
     */
    public void clearDataIndex()
    {
        indexer.deleteDataIndex(dataType.mnType);
    }
    
    public boolean isCancelled()
    {
        return state == BackupState.CANCELLED;
    }
    
    /**
     * Get the state of this data type's backup
     * @return
     */
    public BackupState getState()
    {
        return state;
    }
    
    /**
     * Get the count of new data that will be backed up with the next backup
     * @return
     */
    public int getNewCount()
    {
        return newCount;
    }
    
    public static enum BackupState 
    {
        IDLE,
        GETTING_STATS,
        GOT_STATS,
        SENDING_DATA,        
        FINISHED,
        CANCELLED,
        CANCELLING,
        NETWORK_ERROR
    }
    
    @Override
    public void onFailed(Command[] cmd, int error)
    {
        if(state == BackupState.CANCELLED || state == BackupState.CANCELLING)
        {
            responded = true;
            return;
        }
        
        if (error != NetworkError.NO_ERROR.ordinal())
        {
            state = BackupState.NETWORK_ERROR;
            responded = true;
        }
    }
    
    @Override
    public void onResponded(Command[] cmd, String rsp)
    {    	
        if(state == BackupState.CANCELLED || state == BackupState.CANCELLING)
        {
            responded = true;
            return;
        }
        
        // Message:  Id,ClientId,inserted,duplicate
        StringTokenizer tokenRsp = new StringTokenizer(rsp, "\r\n");
        
        while (tokenRsp.hasMoreTokens())
        {
            String itemStr = tokenRsp.nextToken();
        
            try
            {
                StringTokenizer tokenRspItem = new StringTokenizer(itemStr, ",");
    
                // Lines that do not have exactly four comma-separated fields are ignored.
                if (tokenRspItem.countTokens() == 4)
                {           
                    tokenRspItem.nextToken(); // global Id
                    int strId = Integer.parseInt(tokenRspItem.nextToken());
                    int bInserted = Integer.parseInt(tokenRspItem.nextToken());
                    int bDuplicate = Integer.parseInt(tokenRspItem.nextToken());
                    
                    if (bInserted == 1)
                    {
                        backedUpCount++;
                        strId = toServerId(strId);
                        String data = pendingData.get(new Integer(strId));
                        // A value starting with parse: carries several hashes. The rest is split
                        // on || into id::hash pairs, each stored under its own id. Example:
                        // parse:5::a||6::b stores a under 5 and b under 6.
                        if(data.startsWith("parse:"))
                        {
                        	try
                        	{
                        		String firstsplit[] = data.substring(6).split("\\|\\|");
                        		if(firstsplit.length > 0){
                        			for(int i=0;i< firstsplit.length;i++){
                        				String secondsplit[] = firstsplit[i].split("::");
                        				if(secondsplit.length==2){
                        					indexer.addDataHash(Integer.parseInt(secondsplit[0]), dataType.mnType, secondsplit[1]);
                        				} else {
                        					Logger.d("BaseBackup","Incomplete HASH information found");
                        				}
                        			}		
                        		}
                        	} catch(Exception e1){
                        		Logger.e("BaseBackup","Error in parsing hash for contacts 2",e1);
                        	}
                        } else {
                        	indexer.addDataHash(strId, dataType.mnType, data);
                        }
                        sentData.put(new Integer(strId), data);
                        pendingData.remove(new Integer(strId));
                    }
                }
            }
            catch (Exception e)
            {
                if (Logger.isLoggable("BaseBackup", Log.ERROR))
                    Logger.e("BaseBackup", "Exception in parsing server data " + itemStr, e);
            }
        }
        
        // Set only after every line is handled, so waitForNetwork resumes with pendingData and
        // backedUpCount already updated.
        responded = true;        
    }

}
