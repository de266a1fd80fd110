/*
 * Base scan object for one message: subclasses fill the protected fields, and this class derives
 * data, display name, ID and identity from them. Data is the body's bytes in the platform default
 * charset, and the display name is the first usable one of subject, body and attachment name,
 * re-decoded as UTF-8 where that applies. Equality compares the hash of a string built from the
 * message id, subject, body, address, box and attachment name.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.dsf.scan.core.ScanObj;

import java.io.UnsupportedEncodingException;

public abstract class MessageBaseScanObj extends ScanObj {
    /**
     * Marker value that getDisplayNameInternal treats like an empty field.
     */
    protected static final String STR_EMPTY_VALUE = "$(VSMEMTPYSTR)";

    protected Context mContext;
    protected String mTransactionId;
    protected int mMsgID;
    protected String mStrBody;
    protected String mAttachmentName;
    protected String mStrAddress;
    protected int mMsgBox =  -1;
    protected String mStrUri;
    protected String mStrSubject;
    protected int mAttachmentID = 0;
    protected long mTimeStamp = 0;

    public MessageBaseScanObj(Context context, String uriString, String strUri) {
        super(uriString);
        if(context != null){
            mContext = context.getApplicationContext();
        }
        mStrUri = strUri;
    }

    /**
     * Tries subject, then body, then attachment name, passing over any that is empty or equal to
     * the marker; if all fail the result is "", or the marker itself when the attachment name
     * holds it.
     */
    private String getDisplayNameInternal() {

        String ret = mStrSubject;
        if(TextUtils.isEmpty(ret) || STR_EMPTY_VALUE.equals(ret)){
            ret = TextUtils.isEmpty(mStrBody)? "" : mStrBody;
        }
        if(TextUtils.isEmpty(ret) || STR_EMPTY_VALUE.equals(ret)){
            ret = TextUtils.isEmpty(mAttachmentName)? "" : mAttachmentName;
        }
        try {
            // Text that survives an ISO-8859-1 round trip and whose bytes are valid UTF-8 is reread
            // as UTF-8 bytes, so "Ã©" becomes "é". Plain ASCII text and text such as "café",
            // whose bytes are not UTF-8, are unchanged.
            String utf8 = new String(ret.getBytes("ISO-8859-1"), "UTF-8");
            if(ret.equals(new String(ret.getBytes("ISO-8859-1"), "ISO-8859-1")) && utf8.indexOf('\uFFFD') < 0){
                ret = utf8;
            }
        } catch (UnsupportedEncodingException e) {
            // keep the unconverted text
        }
        return ret;
    }

    @Override
    public boolean equals(Object object){
        boolean ret = false;
        if(this == object){
            ret = true;
        }else if(object != null && object.getClass() == getClass()){
            MessageBaseScanObj temp = (MessageBaseScanObj)object;
            ret = (temp.hashCode() == hashCode());
        }
        return ret;
    }

    public String getAddress(){
        return mStrAddress;
    }

    public String getBody(){
        return mStrBody;
    }

    @Override
    public byte[] getData() {
        return (mStrBody != null)? mStrBody.getBytes(): null;
    }

    @Override
    public String getDisplayName() {
        return getDisplayNameInternal();
    }

    public abstract int getHashCode();

    @Override
    public String getID() {
        // Four colon-separated parts; for box 3 the timestamp and attachment id are written as 0,
        // so message 12 gives "12:0:0:3", while box 2 with timestamp 500 and attachment 1 gives
        // "12:500:1:2".
        return (mMsgBox == 3)? (String.valueOf(mMsgID) + ":" + "0" + ":" + "0" + ":"+ mMsgBox)
                : (String.valueOf(mMsgID) + ":" + String.valueOf(mTimeStamp) + ":"+ mAttachmentID + ":" + mMsgBox);
    }

    public int getMsgBox(){
        return mMsgBox;
    }

    public int getMsgId(){
        return mMsgID;
    }

    @Override
    public ScanObj.DataType getObjType() {
        return ScanObj.DataType.DATA;
    }

    public String getSubject(){
        return mStrSubject;
    }

    public long getTimeStamp(){
        return mTimeStamp;
    }

    public String getTransactionId(){
        return mTransactionId;
    }

    @Override
    public String getURI() {
        // Always null; the URI string given at construction is returned by getUri instead.
        return null;
    }

    public String getUri(){
        return mStrUri;
    }

    public abstract boolean hasAttached();

    @Override
    public int hashCode() {
        // Null fields appear as "null" in the concatenation, so they still hash consistently.
        return (String.valueOf(mMsgID) + mStrSubject + mStrBody + mStrAddress + mMsgBox + mAttachmentName).hashCode();
    }
}
