/*
 * Turns a scan threat that points at a stored sms or mms into display text: its subject, its
 * address and, for mms, an attachment name. Each public static method takes the one shared
 * instance and clears the fields it will fill. It then opens a cursor on the message through
 * createCursor and runs the type-specific helpers. Those helpers read the cursor or query further
 * provider tables and write into the fields before the cursor is closed. createCursor must run
 * before initAttachmentName because it sets mAttachmentID, and mMsgId must be set before
 * initMmsAddr builds its query. isThreatInAttach only parses the object id and queries nothing.
 */
package com.zenrivio.vsm.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.resources.R;

/**
 * A class to get Info. from a Threat, including sms/mms's address,
 * sms/mms's subject, and mms's attachment name.<BR>
 * <BR>The main method {@link #getInfo(Context, Threat)} is used.<BR>
 */
public class MessageThreatUtils {
    /**
     * Shared instance built by getInstance on the first call; every public method reassigns it and
     * writes its results into its fields.
     */
    private static MessageThreatUtils mInstance;
    /**
     * Application context from the first caller; it stays null if that caller passed null, and
     * then the query in createCursor throws inside its try, so the cursor is null.
     */
    private Context mContext;

    /**
     * Result fields, reset by each public method before use and returned from the shared instance
     * afterwards.
     */
    private String mStrAddress;
    private String mStrSubject;
    private String mStrAttachmentName;

    /**
     * Third colon-separated part of the object id, used as the mms part row id; createCursor
     * resets it to 0 on every call.
     */
    private int mAttachmentID = 0;

    /**
     * _id of the matched message row, used by initMmsAddr to build the addr sub-table uri.
     */
    private int mMsgId;

    private MessageThreatUtils(Context context) {
        if (null != context) {
            mContext = context.getApplicationContext();
            strEmpty = mContext.getResources().getString(R.string.vsm_str_empty_value);
        }
    }

    /**
     * Although declared below the constructor, this initializer runs before the constructor body,
     * so the resource string set there is kept.
     */
    private String strEmpty = null;

    /**
     * Queries the sms/mms provider for the message the threat's object id points to
     * and returns the cursor moved to its first row, or null on failure.<BR>
    */
    private Cursor createCursor(Threat threat) {
        Cursor cursor = null;
        try {
            ContentResolver cr = mContext.getContentResolver();
            Uri uri = null;
            String selection= null;
            // The object id is split on colons, e.g. "12:900:5:3" gives message id 12, date 900,
            // attachment 5 and a fourth part of 3, which selects "_id=12 and type=3" for sms.
            String[] ids = TextUtils.split(threat.getInfectedObjID(), ":");
            String[] selectionArgs = null;

            mAttachmentID = 0;
            if(ids.length >= 3){
                // A non-numeric third part throws here; the catch below leaves the cursor null and
                // mAttachmentID at 0.
                mAttachmentID = Integer.valueOf(ids[2]);
                if(Logger.isLoggable(TAG, Log.DEBUG))
                    Logger.d(TAG, "ids = : " + ids[0] + ":" + ids[1] + ":" + ids[2]);
            }

            if (ids.length >= 2) {
                if (ContentType.SMS.getTypeString().equals(threat.getInfectedObjType())) {
                    uri = Uri.parse("content://sms/");
                    if (ids.length >= 4 && ids[3].equals(String.valueOf(3))) {
                        selection = "_id=? and type=3";
                        selectionArgs = new String[] { ids[0] };
                    } else {
                        // Without a fourth part of 3, both the id and the date must match, e.g.
                        // "12:900" queries _id=12 and date=900.
                        selection = "_id=? and date=?";
                        selectionArgs = new String[] { ids[0], ids[1] };
                    }
                } else if (ContentType.MMS.getTypeString().equals(threat.getInfectedObjType())) {
                    uri = Uri.parse("content://mms/");
                    if (ids.length >= 4 && ids[3].equals(String.valueOf(3))) {
                        selection = "_id=? and msg_box=3";
                        selectionArgs = new String[] { ids[0] };
                    } else {
                        selection = "_id=? and date=?";
                        selectionArgs = new String[] { ids[0], ids[1] };
                    }
                }
            } else {
                // An id without a colon is the bare row id, so the split array itself supplies the
                // single argument.
                if (ContentType.SMS.getTypeString().equals(threat.getInfectedObjType())) {
                    uri = Uri.parse("content://sms/");
                    selection = "_id=?";
                    selectionArgs = ids;
                } else if (ContentType.MMS.getTypeString().equals(threat.getInfectedObjType())) {
                    uri = Uri.parse("content://mms/");
                    selection = "_id=?";
                    selectionArgs = ids;
                }
            }
            cursor = cr.query(uri, null, selection, selectionArgs, null);
            // The result of moveToFirst is ignored; on no match the callers' column reads throw
            // and their catch leaves the fields null.
            cursor.moveToFirst();
        } catch (Exception e) {
            Logger.d(TAG, "", e);
        }
        return cursor;
    }

    /**
     * Returns an array containing info. of the given Threat, in the order of<BR>
     * 1) Subject&emsp; 2) Address&emsp; 3) AttachmentName<BR><BR>
     * A null value means no such info. is available. A missing subject or address
     * is reported as the empty-value string. The attachment name is only looked up for mms.
     */
    public static String[] getInfo(Context context, Threat threat) {
        mInstance = getInstance(context);
        Cursor cursor = null;

        // Clearing the shared fields first keeps a previous call's values from being returned.
        mInstance.mStrSubject = null;
        mInstance.mStrAddress = null;
        mInstance.mStrAttachmentName = null;
        // With a null context nothing is queried and all three entries come back null.
        if (null != context) {
            try {
                cursor = mInstance.createCursor(threat);

                if (threat.getInfectedObjType().equals(ContentType.SMS.getTypeString())) {
                    // mMsgId is read from the cursor before the helpers because initMmsAddr builds
                    // its uri from it.
                    mInstance.mMsgId = mInstance.getSmsMsgId(cursor);
                    mInstance.initSmsSubject(cursor);
                    mInstance.initSmsAddr(cursor);
                } else if (threat.getInfectedObjType().equals(ContentType.MMS.getTypeString())) {
                    mInstance.mMsgId = mInstance.getMmsMsgId(cursor);
                    mInstance.initMmsSubject(cursor);
                    mInstance.initMmsAddr(cursor);
                    // Uses the mAttachmentID set by createCursor above; with no third id part it
                    // queries part 0.
                    mInstance.initAttachmentName();
                }
            } catch (Exception e) {
                Logger.d(TAG, "", e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return new String[] { mInstance.mStrSubject, mInstance.mStrAddress, mInstance.mStrAttachmentName };
    }

    public static boolean isThreatInAttach(Context context, Threat threat) {
        boolean ret = false;
        if(context == null)  return false;
        if(threat != null && (threat.getInfectedObjType().equals(ContentType.SMS.getTypeString())
                || threat.getInfectedObjType().equals(ContentType.MMS.getTypeString()))){

            String[] ids = TextUtils.split(threat.getInfectedObjID(), ":");
            try {
                // True only when the third id part parses to a positive number, e.g. "12:900:5"
                // gives true while "12:900:0" or "12:900" give false; a non-numeric part is logged
                // and gives false.
                if(ids != null && ids.length >= 3 && Integer.valueOf(ids[2]) > 0){
                    ret = true;
                }
            } catch (Exception e) {
                Logger.d(TAG, "", e);
            }

        }
        return ret;
    }

    /**
     * Returns AttachmentName or null.<BR>
     * Called by getInfo(context,threat) and getAttachmentName(context,threat).<BR>
     */
    private String initAttachmentName(){
        mStrAttachmentName = null;
        if (null == mContext) {
            return mStrAttachmentName;
        }
        Cursor cur = null;
        try {
            // Reads the part row by its id and takes its content-location column "cl" as the name;
            // a null cursor throws and is swallowed, so the name stays null.
            cur = mContext.getContentResolver().query(Uri.parse("content://mms/part/"+mAttachmentID), null , null, null, null);
            if (cur.moveToNext())
                mStrAttachmentName = cur.getString(cur.getColumnIndex("cl"));
        } catch (Exception e) {
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return mStrAttachmentName;
    }

    /**
     * Returns the attachment name of the given Threat, or null when
     * there's no such info. available.
     */

    public static String getAttachmentName(Context context, Threat infectedObj) {
        mInstance = getInstance(context);
        Cursor cursor = null;

        mInstance.mStrAttachmentName = null;
        if (null == context) {
            return mInstance.mStrAttachmentName;
        }

        try {
            cursor = mInstance.createCursor(infectedObj);
            // Only mms threats get a name; for any other type the null set above is returned.
            if (infectedObj.getInfectedObjType().equals(ContentType.MMS.getTypeString())) {
                mInstance.mMsgId = mInstance.getMmsMsgId(cursor);
                mInstance.initAttachmentName();
            }
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.d(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return mInstance.mStrAttachmentName;
    }

    /**
     * Returns the address of the given Threat's message, or null when
     * there's no such info. available.
    */
    public static String getAddress(Context context, Threat infectedObj) {
        mInstance = getInstance(context);
        Cursor cursor = null;

        mInstance.mStrAddress = null;
        if (null == context) {
            return mInstance.mStrAddress;
        }

        try {
            cursor = mInstance.createCursor(infectedObj);
            // The two type checks are separate ifs, but a type can equal only one of the strings,
            // so at most one branch runs.
            if (infectedObj.getInfectedObjType().equals(ContentType.SMS.getTypeString())) {
                mInstance.mMsgId = mInstance.getSmsMsgId(cursor);
                mInstance.initSmsAddr(cursor);
            }
            if (infectedObj.getInfectedObjType().equals(ContentType.MMS.getTypeString())) {
                mInstance.mMsgId = mInstance.getMmsMsgId(cursor);
                mInstance.initMmsAddr(cursor);
            }
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.d(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return mInstance.mStrAddress;
    }

    private static final String TAG = "MessageThreatUtils";
    /**
     * Returns the subject of the given Threat's message, or null when
     * there's no such info. available.
     */
    public static String getSubject (Context context, Threat infectedObj) {
        mInstance = getInstance(context);
        Cursor cursor = null;

        mInstance.mStrSubject = null;
        if (null == context) {
            return mInstance.mStrSubject;
        }

        try {
            cursor = mInstance.createCursor(infectedObj);

            // An sms subject falls back to the body and then to strEmpty inside initSmsSubject, so
            // a found sms row never gives null here.
            if (infectedObj.getInfectedObjType().equals(ContentType.SMS.getTypeString())) {
                mInstance.mMsgId = mInstance.getSmsMsgId(cursor);
                mInstance.initSmsSubject(cursor);
            }
            if (infectedObj.getInfectedObjType().equals(ContentType.MMS.getTypeString())) {
                mInstance.mMsgId = mInstance.getMmsMsgId(cursor);
                mInstance.initMmsSubject(cursor);
            }
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.d(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return mInstance.mStrSubject;
    }

    private int getMmsMsgId(Cursor cursor) {
        // Throws when the cursor is null or not on a row, which sends the caller into its catch
        // with the fields still null.
        return cursor.getInt(cursor.getColumnIndex("_id"));
    }

    private String initMmsAddr(Cursor cursor) {
        if (null == mContext || null == cursor) {
            return null;
        }
        this.mStrAddress = null;

        Uri uri = Uri.parse("content://mms/" + mMsgId + "/addr");
        // This query is outside the try below, so an exception from it reaches the caller's catch
        // and mStrAddress stays null there.
        Cursor cur = mContext.getContentResolver().query(uri,
                new String[] { "address" }, null, null, null);
        try {
            // Stops at the first non-null address; if that is the "insert-address-token"
            // placeholder it becomes null and later rows are not tried.
            while (null != cur && cur.moveToNext()) {
                mStrAddress = cur.getString(cur.getColumnIndex("address"));
                if (null != mStrAddress) {
                    if (mStrAddress.equals("insert-address-token")) {
                        mStrAddress = null;
                    }
                    break;
                }
            }
        } catch (Exception e) {
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        // Missing or placeholder addresses end up as the empty-value string rather than null.
        if (mStrAddress == null) {
            mStrAddress = strEmpty;
        }

        return mStrAddress;
    }

    private String initMmsSubject(Cursor cursor) {
        this.mStrSubject = null;

        try {
            // A missing "sub" column gives index -1, getString throws, and the empty check below
            // supplies strEmpty.
            this.mStrSubject = cursor.getString(cursor.getColumnIndex("sub"));
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(this.mStrSubject)) {
            mStrSubject = strEmpty;
        }
        return mStrSubject;
    }

    private String getMessageCanonicalAddr(String recipientId) {
        String result = null;

        Uri uri = Uri.parse("content://mms-sms/canonical-address/" + recipientId);
        Cursor cur = null;
        try {
            if (mContext != null)
                cur = mContext.getContentResolver().query(uri, null, null, null, null);
            // The break makes this read only the first row.
            while (cur != null && cur.moveToNext()) {
                result = cur.getString(cur.getColumnIndex("address"));
                break;
            }
        } catch (Exception e) {
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        // Falls back to strEmpty when no row or no address was found.
        return result == null ? strEmpty : result;
    }

    private String getRecipientId(String threadId) {
        String result = null;
        Uri uri = Uri.parse("content://mms-sms/conversations/" + threadId
                + "/recipients");
        Cursor cur = null;
        try {
            if (mContext != null)
                cur = mContext.getContentResolver().query(uri, null, null, null, null);
            while (cur != null && cur.moveToNext()) {
                // Only the first row is used, and the first of its space-separated IDs is passed
                // to getMessageCanonicalAddr.
                result = cur.getString(cur.getColumnIndex("recipient_ids"));
                break;
            }
        } catch (Exception e) {
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        // Null when the conversation has no recipients row or the query failed.
        return result;
    }

    private int getSmsMsgId(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("_id"));
    }

    private String initSmsAddr(Cursor cursor) {
        // A non-empty address on the sms row itself is used directly; otherwise it is resolved
        // through the conversation's recipients.
        this.mStrAddress = cursor.getString(cursor.getColumnIndex("address"));
        if (!TextUtils.isEmpty(mStrAddress)) {
            return mStrAddress;
        }

        String recipientId = getRecipientId(cursor.getString(cursor.getColumnIndex("thread_id")));
        if (recipientId != null) {
            // Trimming before the whitespace split avoids an empty first element, e.g. " 4 7"
            // becomes "4 7" and yields recipient id "4".
            this.mStrAddress = getMessageCanonicalAddr(recipientId.trim().split("\\s+")[0]);
        } else {
            mStrAddress = strEmpty;
        }

        return mStrAddress;
    }

    private String initSmsSubject(Cursor cursor) {
        this.mStrSubject = null;
        try {
            // Subject first, then the message body, then strEmpty, so the result is never null or
            // empty when the cursor sits on a row.
            this.mStrSubject = cursor.getString(cursor.getColumnIndex("subject"));
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(mStrSubject)) {
            try {
                this.mStrSubject = cursor.getString(cursor.getColumnIndex("body"));
            } catch (Exception e) {
            }
        }

        if (TextUtils.isEmpty(mStrSubject)) {
            mStrSubject = strEmpty;
        }

        return mStrSubject;
    }

    /**
     * Returns the MessageThreatUtils instance (a singleton).
     */
    private static synchronized MessageThreatUtils getInstance(Context context) {
        // The context is used only when the instance is first created; later contexts are ignored.
        if (null == mInstance) {
            mInstance = new MessageThreatUtils(context);
        }
        return mInstance;
    }
}
