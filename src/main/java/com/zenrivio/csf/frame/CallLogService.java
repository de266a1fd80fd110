/*
 * Records blocked calls, SMS and MMS in the log database and lets others know about them. Each
 * typed add() overload first notifies a receiver invoker, then writes the entry through the
 * parent's asynchronous add(), and most of them then show a toast. The parent's generic add()
 * overloads are closed off, so entries only come in through these typed methods. open() sets up
 * the parent and then the context and invokers; close() releases the invokers before the parent
 * shuts down.
 */
package com.zenrivio.csf.frame;

import android.content.Context;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.csf.app.InboxSms;
import com.zenrivio.csf.ext.invoker.BlockedInCallLogReceiverInvoker;
import com.zenrivio.csf.ext.invoker.BlockedInSmsLogReceiverInvoker;
import com.zenrivio.csf.ext.invoker.PhoneNumberStandardizerInvoker;
import com.zenrivio.resources.R;
import com.zenrivio.utils.message.MMSMessage;

public class CallLogService extends AbsFirewallLog
{
    private static final String TAG = "CallLogService";

    protected static final String URI = "com.zenrivio.csf.calllog";

    protected static final String DB = "csf_call_log";

    protected static final String SETTING_LOG_LIMIT = "CFW_BLOCKED_LOG_LIMIT";

    private Context mContext = null;

    /**
     * Notified when a call is blocked
     */
    private BlockedInCallLogReceiverInvoker mCallReceiverInvoker;

    /**
     * Notified when a message is blocked
     */
    private BlockedInSmsLogReceiverInvoker mMessageReceiverInvoker;

    public CallLogService()
    {
        super(URI);
    }

    /**
     * Both generic overloads always throw, so callers must use the typed add methods below.
     */
    @Override
    public void add(int type, int arg2, int reason, Object... data) throws IllegalAccessException
    {
        throw new IllegalAccessException("CallLogService.add");
    }

    @Override
    public void add(long time, int type, int reason, int popid, Object ... data)
        throws IllegalAccessException
    {
        throw new IllegalAccessException("CallLogService.add");
    }

    /**
     * Logged under catalog 2 with the message's own time and a standardized number. Unlike the
     * other overloads, it shows no toast.
     */
    public void add(InboxSms message)
    {
        // Notify the receivers about the blocked message
        mMessageReceiverInvoker.onBlocked(message);

        try
        {
            String number = message.mAddress;

            // standardize the number
            number = PhoneNumberStandardizerInvoker.getNDPhoneNumber(number);

            super.add(message.mTime, 2, 0, 0, number,
                    message.mBody);
        }
        catch (Exception e)
        {
            if (Logger.isLoggable(TAG, Log.WARN))
            {
                Logger.warn(TAG, "add InboxSms", e);
            }
        }
    }

    /**
     * Logged under catalog 3 with the current time, and followed by a type 3 toast.
     */
    public void add(MMSMessage message)
    {
        // Notify the receivers about the blocked message
        mMessageReceiverInvoker.onBlocked(message);

        try
        {
            super.add(3, 0,
                    0, new Object[]
                    {
                            message.getOriginatingAddress(), message.getMessageBody()
                    });

            showToast(message.getOriginatingAddress(), 3);
        }
        catch (Exception e)
        {
            if (Logger.isLoggable(TAG, Log.WARN))
            {
                Logger.warn(TAG, "add MMS Message", e);
            }
        }
    }

    /**
     * The type doubles as the log catalog and as the toast type. The toast sits outside the try,
     * so it is shown even when logging fails.
     */
    public void add(String number, int type)
    {
        mCallReceiverInvoker.onBlocked(number);
        try
        {
            super.add(type, 0, 0, new Object[]
            {
                    number
            });
        }
        catch (Exception e)
        {
            if (Logger.isLoggable(TAG, Log.INFO))
            {
                Logger.info(TAG, "add(" + number + ")", e);
            }
        }

        showToast(number, type);
    }

    /**
     * Receivers are notified once for the whole array. Each message is then logged and toasted on
     * its own, and a failure on one does not stop the rest.
     */
    public void add(SmsMessage[] sms)
    {
        // Notify the receivers about the blocked messages
        mMessageReceiverInvoker.onBlocked(sms);

        for (SmsMessage message : sms)
        {
            try
            {
                super.add(2, 0, 0, new Object[]
                {
                        message.getOriginatingAddress(), message.getMessageBody()
                });

                showToast(message.getOriginatingAddress(), 2);
            }
            catch (Exception e)
            {
                if (Logger.isLoggable(TAG, Log.WARN))
                {
                    Logger.warn(TAG, "add(" + sms.length + ")", e);
                }
            }
        }
    }

    @Override
    public void close()
    {
        mCallReceiverInvoker.releaseInterface();

        mMessageReceiverInvoker.releaseInterface();

        super.close();
    }

    @Override
    protected String getSettingKey()
    {
        return SETTING_LOG_LIMIT;
    }

    @Override
    protected String getStorageDBName()
    {
        return DB;
    }

    /**
     * The parent's open() must run first, because it creates the storage, handler and settings
     * monitor that the add methods depend on.
     */
    @Override
    public void open(FirewallFrame frame)
    {
        super.open(frame);

        mContext = frame.getApplicationContext();
        mCallReceiverInvoker = new BlockedInCallLogReceiverInvoker(frame.getApplicationContext());
        mMessageReceiverInvoker = new BlockedInSmsLogReceiverInvoker(frame.getApplicationContext());
    }

    /**
     * Does nothing before open() has set mContext. The type selects the template: 0 incoming call,
     * 1 outgoing call, 2 SMS, 3 MMS.
     */
    public void showToast(String number, int type)
    {
        if (mContext != null)
        {
            String template = null;
            if (type == 0)
            {
                template = mContext.getString(R.string.csf_toast_incoming_call_blocked);
            }

            if (type == 1)
            {
                template = mContext.getString(R.string.csf_toast_outgoing_call_blocked);
            }

            if (type == 2)
            {
                template = mContext.getString(R.string.csf_toast_sms_blocked);
            }

            if (type == 3)
            {
                template = mContext.getString(R.string.csf_toast_mms_blocked);
            }

            // the two characters starting at '%' are replaced by the number
            int pos = template.indexOf('%', 0);
            // For a template "Blocked %s now", pos is 8, so prefix is "Blocked " and postfix is "
            // now".
            String prefix = template.substring(0, pos);
            String postfix = template.substring(pos + 2);
            String msgShow;
            // A null or empty number is replaced by the localized unknown-number text.
            if (number != null && number.length() > 0)
            {
                msgShow = prefix + number + postfix;
            }
            else
            {
                msgShow = prefix + mContext.getString(R.string.csf_toast_unknown_number) + postfix;
            }
            ToastUtils.makeText(mContext, msgShow, Toast.LENGTH_LONG).show();
        }
    }
}
