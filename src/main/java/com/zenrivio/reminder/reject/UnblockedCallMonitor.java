/*
 * Watches incoming calls that the firewall let through and passes them to RejectCallEnforcer once
 * their call log rows appear. onCallIncoming records each number in a small list, newest first. A
 * ContentObserver, registered by start, compares the highest call log _id with the last one it
 * saw. For each new row that is not outgoing, it calls onCallEnded, which forwards the number only
 * if the number was in the list. mStateSyncer guards the started flag and observer registration,
 * and the list is locked on itself. A number is tracked only after start succeeded, with the
 * in-call filter feature enabled, and when the number is non-empty.
 */
package com.zenrivio.reminder.reject;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.utils.feature.FeatureManager;

import java.util.ArrayList;
import java.util.Iterator;

public final class UnblockedCallMonitor {
    private static final String TAG = "UnblockedCallMonitor";
    private final int MAX_CALL_COUNT;
    private Context mContext;
    private RejectCallObserver mCallLogObserver;
    private boolean mIsStarted;
    private RejectCallEnforcer mRejectEnforcer;
    private Object mStateSyncer;
    private ArrayList<String> mUnblockedIncomingCalls;

    public UnblockedCallMonitor(Context context) {
        super();
        this.MAX_CALL_COUNT = 10;
        this.mIsStarted = false;
        this.mStateSyncer = new Object();
        this.mUnblockedIncomingCalls = new ArrayList<>(10);
        this.mContext = context.getApplicationContext();
        // The enforcer gets a policy built over the same application context; onCallEnded is its
        // only caller here.
        this.mRejectEnforcer = new RejectCallEnforcer(this.mContext, new RejectCallPolicy(this.mContext));
        // new Handler() binds to the constructing thread's Looper, so onChange runs there, and
        // construction on a thread without a Looper throws.
        this.mCallLogObserver = new RejectCallObserver(new Handler());
    }

    private void addCall(String number) {
        if(Logger.isLoggable("UnblockedCallMonitor", Log.DEBUG)) {
            Logger.debug("UnblockedCallMonitor", "addCall() : " + number);
        }

        synchronized(this.mUnblockedIncomingCalls) {
            // drop the oldest entries so the list holds at most 10 calls after adding
            int excess = this.mUnblockedIncomingCalls.size() - 10;
            // At size 10, excess is 0, so index 9 is removed once and the add brings the list back
            // to 10; at size 9, excess is -1 and nothing is removed.
            while(excess >= 0) {
                this.mUnblockedIncomingCalls.remove(9);
                --excess;
            }

            // Inserting at index 0 keeps the oldest call at the end, which is why removal targets
            // index 9.
            this.mUnblockedIncomingCalls.add(0, number);
        }
    }

    private boolean isCSFIncomingCallFilterEnabled() {
        return FeatureManager.getInstance().isFeatureEnabled(FirewallFrame.Service.InCallFilter.getUri());
    }

    private void onCallEnded(String number) {
        if(Logger.isLoggable("UnblockedCallMonitor", Log.DEBUG)) {
            Logger.debug("UnblockedCallMonitor", "onCallEnded() : " + number);
        }

        if(this.shouldMonitor(number)) {
            // Removing before forwarding means each recorded incoming call triggers the enforcer
            // at most once; unrecorded numbers are ignored.
            if(!this.removeCall(number)) {
                Logger.debug("UnblockedCallMonitor", "not in the unblocked list, ignore");
                return;
            }

            if(this.mRejectEnforcer != null) {
                this.mRejectEnforcer.handleIncomingCall(number);
            }
        }
    }

    private boolean removeCall(String number) {
        if(Logger.isLoggable("UnblockedCallMonitor", Log.DEBUG)) {
            Logger.debug("UnblockedCallMonitor", "removeCall() : " + number);
        }

        synchronized(this.mUnblockedIncomingCalls) {
            Iterator<String> iterator = this.mUnblockedIncomingCalls.iterator();
            while(iterator.hasNext()) {
                // Exact string match, and only the first match is removed, so a number recorded
                // twice needs two new log rows to clear both entries.
                if(iterator.next().equals(number)) {
                    iterator.remove();
                    return true;
                }
            }

            return false;
        }
    }

    private boolean shouldMonitor(String number) {
        boolean monitor = this.isStarted() && this.isCSFIncomingCallFilterEnabled() && !TextUtils.isEmpty(number) ? true : false;
        return monitor;
    }

    public boolean isStarted() {
        synchronized(this.mStateSyncer) {
            return this.mIsStarted;
        }
    }

    public void onCallIncoming(String number) {
        if(Logger.isLoggable("UnblockedCallMonitor", Log.DEBUG)) {
            Logger.debug("UnblockedCallMonitor", "onCallIncoming() : " + number);
        }

        if(this.shouldMonitor(number)) {
            this.addCall(number);
        }
    }

    public void registerContentObserver(ContentObserver observer) {
        // Passing true also delivers changes for URIs below the call log URI.
        this.mContext.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, observer);
    }

    public void start() {
        Logger.debug("UnblockedCallMonitor", "start()");
        // start does nothing while the call rejector preference is off; stop still tears down a started monitor.
        if(new RejectReporter(this.mContext).isCallRejectorEnabled()) {
            synchronized(this.mStateSyncer) {
                this.mIsStarted = true;
                this.registerContentObserver(this.mCallLogObserver);
            }
        }
    }

    public void stop() {
        Logger.debug("UnblockedCallMonitor", "stop()");
        // When the monitor is not started and the preference is off, nothing happens, and the list
        // is not cleared either.
        if(this.isStarted() || new RejectReporter(this.mContext).isCallRejectorEnabled()) {
            synchronized(this.mStateSyncer) {
                if(this.mIsStarted) {
                    this.mIsStarted = false;
                    this.unregisterContentObserver(this.mCallLogObserver);
                }
            }

            // The list is cleared even if the monitor was never started, as long as the preference
            // is on.
            synchronized(this.mUnblockedIncomingCalls) {
                this.mUnblockedIncomingCalls.clear();
            }
        }
    }

    public void unregisterContentObserver(ContentObserver observer) {
        this.mContext.getContentResolver().unregisterContentObserver(observer);
    }

    private class RejectCallObserver extends ContentObserver {
        private static final String TAG = "RejectCallObserver";
        /**
         * Taken at construction, so rows already in the call log at that time are never examined.
         */
        private int mCallLogMaxId = 0;

        public RejectCallObserver(Handler handler) {
            super(handler);
            this.mCallLogMaxId = this.getMaxCallLogId();
        }

        private void checkNewEndedCall(int lastMaxId, int newMaxId) {
            Logger.debug("RejectCallObserver", "checkNewEndedCall()");
            // Also returns early when rows were deleted and the highest id dropped.
            if(newMaxId <= lastMaxId) {
                Logger.debug("RejectCallObserver", "checkNewEndedCall() error, no new record found");
                return;
            }

            Cursor cursor = null;
            try {
                // Both bounds are inclusive; with lastMaxId 40 and newMaxId 42, rows 41 and 42 are
                // read.
                cursor = UnblockedCallMonitor.this.mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{"number", "type"}, "_id between ? and ? ", new String[]{"" + (lastMaxId + 1), "" + newMaxId}, null);
                if(cursor != null && cursor.moveToFirst()) {
                    while(!cursor.isAfterLast()) {
                        int numberIndex = cursor.getColumnIndex("number");
                        int type = cursor.getInt(cursor.getColumnIndex("type"));
                        String number = cursor.getString(numberIndex);
                        // outgoing calls are not tracked
                        if(2 != type) {
                            // Incoming, missed and any other non-outgoing types all reach
                            // onCallEnded.
                            UnblockedCallMonitor.this.onCallEnded(number);
                        }

                        cursor.moveToNext();
                    }
                }
            }
            catch(Exception e) {
                // An exception skips the remaining rows, and since onChange still advances
                // mCallLogMaxId, they are not retried.
                Logger.debug("RejectCallObserver", "checkNewEndedCall() exception");
            }
            finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }

        private int getMaxCallLogId() {
            int maxId = 0;
            Cursor cursor = null;
            try {
                // Descending order with a limit of 1 returns the highest _id; an empty log leaves
                // maxId at 0.
                cursor = UnblockedCallMonitor.this.mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{"_id"}, null, null, "_id desc limit 1");
                if(cursor != null && cursor.moveToFirst()) {
                    maxId = cursor.getInt(cursor.getColumnIndex("_id"));
                }
            }
            catch(Exception e) {
                Logger.error("RejectCallObserver", "getMaxCallLogId() exception" + e);
                // A failure resets the baseline to 0, so the next successful onChange scans the
                // log from id 1.
                maxId = 0;
            }
            finally {
                if(cursor != null) {
                    cursor.close();
                }
            }

            if(Logger.isLoggable("RejectCallObserver", Log.DEBUG)) {
                Logger.debug("RejectCallObserver", "getMaxCallLogId() : " + maxId);
            }

            return maxId;
        }

        @Override
        public void onChange(boolean selfChange) {
            Logger.debug("RejectCallObserver", "onChange()");
            int maxCallLogId = this.getMaxCallLogId();
            if(UnblockedCallMonitor.this.isCSFIncomingCallFilterEnabled()) {
                this.checkNewEndedCall(this.mCallLogMaxId, maxCallLogId);
            }

            // The baseline advances even while the filter feature is off, so calls logged during
            // that time are never scanned later.
            this.mCallLogMaxId = maxCallLogId;
            super.onChange(selfChange);
        }
    }
}
