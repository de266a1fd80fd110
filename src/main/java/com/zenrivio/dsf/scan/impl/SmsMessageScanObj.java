/*
 * Builds an SMS scan object from the cursor row it is positioned on, copying the id, subject,
 * body, address, date and box columns into base-class fields. The subject falls back to the body.
 * An empty address is resolved through the thread's recipients and then the canonical-address
 * table, and lookups that find nothing yield a placeholder marker. The hash combines id, body,
 * address and box.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.intel.android.log.Logger;
import com.zenrivio.dsf.common.ContentType;

/**
 * SMS message scan object.
 *
 */
public class SmsMessageScanObj extends MessageBaseScanObj {

    final static private String TAG = "SmsMessageScanObj";

    public SmsMessageScanObj(Context context, Cursor cursor) {
        super(context, ContentType.SMS.getTypeString(), "content://sms/");
        // With a null cursor or context the fields keep whatever the base constructor set; the
        // cursor is only read at its current row, never moved or closed here.
        if (cursor != null && context!= null) {
            //retrieve and set message base info
            this.mMsgID = initMsgId(cursor);
            // Subject runs before body: when the subject is empty it loads mStrBody, and the
            // following initBody call finds it set and returns it unchanged.
            this.mStrSubject = initSubject(cursor);
            this.mStrBody = initBody (cursor);
            this.mStrAddress = initAddr(cursor);
            this.mTimeStamp = initTimeStamp(cursor);
            this.mMsgBox = initMsgBox(cursor);
            
            this.mAttachmentName = "";
            
        }
        
    }
    
    private int initMsgId (Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("_id"));
    }
    
    private long initTimeStamp (Cursor cursor) {
        return cursor.getLong (
                cursor.getColumnIndex ("date"));
    }
    
    private int initMsgBox (Cursor cursor) {
        return cursor.getInt (
                cursor.getColumnIndex ("type"));
    }
    
    private String initAddr (Cursor cursor) {
        String strAddr = cursor.getString(
                cursor.getColumnIndex("address"));
        
        // Fallback chain from thread_id to the conversation's recipient_ids, then from the first
        // id to its canonical address; e.g. recipient_ids "12 34" is trimmed and split on
        // whitespace, giving "12".
        if (TextUtils.isEmpty(strAddr)) {
            String strRecipientId = getRecipientId (cursor.getString (
                    cursor.getColumnIndex("thread_id")));
            if (!TextUtils.isEmpty(strRecipientId)) {
                strAddr = getMessageCanonicalAddr(strRecipientId.trim().split("\\s+")[0]);
            } else {
                strAddr = "$(VSMEMTPYSTR)";
            }
        }
        
        return strAddr;
    }

    private String getMessageCanonicalAddr(String recipientId) {
        String strCanonicalAddr = null;
        final String SMSES_CONTACT = "content://mms-sms/canonical-address/";
        Uri uri = Uri.parse(SMSES_CONTACT + recipientId);
        Cursor cur = null;
        try {
            if (mContext != null) {
                cur = mContext.getContentResolver().query(uri, null,
                        null, null, null);
            }
            // Only the first row is read; a non-null cursor is closed in finally, and query errors
            // are logged and fall through to the placeholder.
            if (cur != null && cur.moveToNext()) {
                strCanonicalAddr = cur.getString(cur.getColumnIndex("address"));
            }
        } catch (Exception e) {
            Logger.debug(TAG, "getMessageAddr", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return strCanonicalAddr != null ?strCanonicalAddr : "$(VSMEMTPYSTR)";
    }
    
    private String getRecipientId(final String threadId) {
        String recipientId = null;
        // An empty thread id skips the query and returns null, which initAddr maps to the
        // placeholder.
        if (!TextUtils.isEmpty(threadId)) {
            Uri uri = Uri.parse("content://mms-sms/conversations/"
                    + threadId + "/recipients");
            Cursor cur = null;
            try {
                if (mContext != null) {
                    cur = mContext.getContentResolver().query(uri, null, null,
                            null, null);
                }
                if ((cur != null) && cur.moveToNext()) {
                    recipientId = cur.getString(cur.getColumnIndex("recipient_ids"));
                }
            } catch (Exception e) {
                Logger.debug(TAG, "getRecipientId", e);
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }

        }
        return recipientId;
    }

    private String initBody (Cursor cursor) {
        // A body already loaded by initSubject is reused instead of read again.
        if (mStrBody == null) {
            mStrBody = cursor.getString 
                    (cursor.getColumnIndex ("body"));
        }
        
        return mStrBody;
        
    }
    
    private String initSubject(Cursor cursor) {
        String strSubject = cursor.getString
                (cursor.getColumnIndex ("subject"));
        if (TextUtils.isEmpty(strSubject)) {
            if (mStrBody == null) {
                //no subject, fall back to the body
                mStrBody = initBody(cursor);
            }
            strSubject = mStrBody;
        }
        // When both subject and body are empty, the placeholder is returned instead of null or an
        // empty string.
        return TextUtils.isEmpty(strSubject)?"$(VSMEMTPYSTR)":strSubject;
    }
    
    @Override
    public boolean hasAttached () {
        return false;
    }
    
    @Override
    public int hashCode () {
        // Subject and timestamp are left out, so rows differing only there hash alike; e.g. id 7,
        // body "hi", address "555", box 1 hash the string "7hi5551". A null body adds the text
        // "null".
        return (String.valueOf(mMsgID) + mStrBody + mStrAddress + mMsgBox).hashCode();
    }
    
    @Override
    public int getHashCode () {
        return this.hashCode();
    }
}
