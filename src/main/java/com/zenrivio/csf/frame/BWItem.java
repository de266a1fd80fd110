/*
 * A serializable black/white list entry: one or two numbers, a bit mask of the traffic it covers,
 * a match type and a note. Identity comes from its database id alone.
 */
package com.zenrivio.csf.frame;

import java.io.Serializable;

public class BWItem implements Serializable
{
    private static final long serialVersionUID = -428092398358977295L;

    /**
     * The masks are bit flags that can be combined: for example 1 | 4 = 5 covers incoming calls
     * and incoming SMS. MASK_ALL sets all eight low bits.
     */
    public static final int MASK_INCOMING_CALL = 1;

    public static final int MASK_OUTGOING_CALL = 2;

    public static final int MASK_INCOMING_SMS = 4;

    public static final int MASK_ALL = 255;

    public static final int TYPE_POSTFIX = 1;

    public static final int TYPE_PREFIX = 2;

    public static final int TYPE_POSTFIX_RANGE = 3;

    public String mNumber;

    public String mNumber2;
    
    public int mMask;
    
    public int mType;
    
    public String mNote;

    /**
     * Transient, so a deserialized item has mId 0.
     */
    public transient long mId;

    @Override
    public boolean equals(Object o)
    {
        // Only mId is compared, so two items with different numbers but the same id are equal;
        // hashCode keeps this consistent by truncating the same id.
        return (null != o) && o instanceof BWItem && ((BWItem) o).mId == mId;
    }

    @Override
    public int hashCode()
    {
        return (int) mId;
    }
}
