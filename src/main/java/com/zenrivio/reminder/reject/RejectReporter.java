/*
 * Decides, after a call is rejected, whether to ask the user to blacklist the caller. doAction
 * first needs the global reminder switch on and RejectCallDB's remind flag set for the
 * standardized number. It then reads the newest system call log row for the raw number. If enough
 * earlier stored rejections fall inside the detection window, it launches RejectPopupWindow, and
 * it stores the row in RejectCallDB in every case. The thresholds come from "csf.rejecter"
 * preferences and the reminder switch from "csf.settings". Blacklist and toast helpers are also
 * shared with the popup.
 */
package com.zenrivio.reminder.reject;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CallLog;

import com.intel.android.log.Logger;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.csf.ext.invoker.PhoneNumberStandardizerInvoker;
import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.frame.FirewallBWList;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.resources.R;
import com.zenrivio.utils.ref.Reference;

import java.util.List;

public class RejectReporter implements RejectCallAction {
    public static final String CALL_REJECTED_TIMES_TO_REMIND = "callRejectedTimesToRemind";
    public static final String ENABLE_CALL_REJECTOR = "enableCallRejector";
    public static final String REJECT_CALL_DETECTION_DAYS = "rejectCallDetectionDays";
    public static final String SHOW_REMINDER = "CSF_REMINDER_ME";
    public static final String TAG = "RejectCallAction";
    private static final int mDefaultDetectionDays = 2;
    private static final int mDefaultRejectedTimes = 3;
    private Context mContext;

    public RejectReporter(Context context) {
        super();
        // Holds only the application context, so an instance built from the popup activity keeps
        // no reference to that activity.
        this.mContext = context.getApplicationContext();
    }

    private RejectedCallLog getCallLog(String number) {
        RejectedCallLog log = null;
        Cursor cursor = null;
        try {
            // Matches the raw number string against the call log's number column and takes only
            // the row with the highest rowid.
            cursor = this.mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{"duration", "date"}, "number = ?", new String[]{number}, " rowid DESC LIMIT 1");
            if(cursor != null && cursor.moveToFirst()) {
                log = new RejectedCallLog(number, cursor.getLong(cursor.getColumnIndex("date")), cursor.getLong(cursor.getColumnIndex("duration")));
            }
        }
        catch(Exception e) {
            Logger.debug("RejectCallAction", "read call log exception");
            // Any query failure yields null; doAction then neither shows a dialog nor stores
            // anything.
            return null;
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return log;
    }

    private boolean needShowDialog(String number, long rejectTime) {
        boolean show = false;
        long detectionDays = this.getDetectionDays(2);
        // With the default of 3 rejections, count is 2: the current rejection plus 2 stored ones
        // makes 3.
        int count = this.getRejectedTimesToRemind(3) - 1;
        // The dialog shows only if exactly count earlier rows come back, so fewer stored
        // rejections never trigger it.
        List<RejectedCallLog> callLogs = RejectCallDB.getInstance(this.mContext).getCallLog(number, count);
        // Days are converted to milliseconds as a long; the default of 2 days gives 172,800,000.
        long detectionPeriod = detectionDays * 86400000L;
        // remind when the earlier rejections all fall within the detection period
        if(callLogs.size() == count) {
            count = count - 1;
            // Compares with the last element of the returned list. Example: a stored time of t
            // minus 1 day against t gives 86,400,000, which is at most 172,800,000, so show is
            // true.
            if(rejectTime - callLogs.get(count).rejectTime <= detectionPeriod) {
                show = true;
            }

            return show;
        }

        return false;
    }

    public boolean addToBlackList(String number) {
        BWItem item = new BWItem();
        item.mNumber = number;
        item.mNote = "";
        item.mMask |= 3;
        Reference reference = null;
        try {
            reference = FirewallFrame.getInstance(this.mContext);
            if(reference == null) {
                return false;
            }

            // The reference is released in finally on every path where it was obtained, including
            // when the cast or add throws.
            FirewallBWList blackList = (FirewallBWList)((FirewallFrame)reference.get()).getService(FirewallFrame.Service.BlackList);
            blackList.add(item);
            return true;
        }
        catch(Exception e) {
            return false;
        }
        finally {
            if(reference != null) {
                reference.release();
            }
        }
    }

    @Override
    public boolean doAction(String number) {
        String standardNumber = new PhoneNumberStandardizerInvoker(this.mContext).standardizePhoneNumber(number);
        RejectCallDB rejectCallDB = RejectCallDB.getInstance(this.mContext);
        if(this.shouldShowReminder() && rejectCallDB.needRemind(standardNumber)) {
            // The call log is queried with the raw number. The standardized form replaces it
            // afterwards so RejectCallDB rows share keys with needRemind and setRemind.
            RejectedCallLog callLog = this.getCallLog(number);
            if(callLog != null) {
                callLog.number = standardNumber;
                if(this.needShowDialog(standardNumber, callLog.rejectTime)) {
                    // The popup gets the raw number; its No button standardizes it again itself.
                    this.showDialog(number);
                }

                // Stored after needShowDialog, so the current rejection is not counted among the
                // earlier ones it reads.
                rejectCallDB.addCallLog(callLog);
            }
        }

        // Always reports true, whether or not anything was shown or stored.
        return true;
    }

    public int getDetectionDays(int defaultDays) {
        return this.mContext.getSharedPreferences("csf.rejecter", 0).getInt("rejectCallDetectionDays", defaultDays);
    }

    public int getRejectedTimesToRemind(int defaultTimes) {
        return this.mContext.getSharedPreferences("csf.rejecter", 0).getInt("callRejectedTimesToRemind", defaultTimes);
    }

    public boolean isCallRejectorEnabled() {
        return this.mContext.getSharedPreferences("csf.rejecter", 0).getBoolean("enableCallRejector", true);
    }

    public void setShowReminder(boolean show) {
        SharedPreferences.Editor editor = this.mContext.getSharedPreferences("csf.settings", 0).edit();
        editor.putBoolean("CSF_REMINDER_ME", show);
        // commit() writes synchronously, so the very next shouldShowReminder call already sees the
        // new value.
        editor.commit();
    }

    public boolean shouldShowReminder() {
        // Defaults to true, so reminders stay on until the popup's link button turns them off.
        return this.mContext.getSharedPreferences("csf.settings", 0).getBoolean("CSF_REMINDER_ME", true);
    }

    public void showAddBlacklistToast(String number) {
        ToastUtils.makeText(this.mContext, String.format(this.mContext.getString(R.string.csf_toast_add_to_black_list), new Object[]{number}), 1).show();
    }

    public void showDialog(String number) {
        Intent intent = new Intent();
        intent.putExtra("nummber", number);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.setClass(this.mContext, RejectPopupWindow.class);
        this.mContext.startActivity(intent);
    }

    public void showNoReminderAlertToast() {
        ToastUtils.makeText(this.mContext, this.mContext.getString(R.string.csf_no_reminder_alert), 1).show();
    }
}
