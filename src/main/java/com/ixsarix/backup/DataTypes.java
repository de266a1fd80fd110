package com.ixsarix.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.Organizations;
import android.provider.Contacts.People;
import android.provider.Contacts.PeopleColumns;
import android.provider.Contacts.Phones;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.resources.R;

/**
 * Each constant carries a numeric type code, a label resource, the content URI to read and the
 * projection whose values describe one row.
 */
public enum DataTypes
{
    SMS(0, R.string.ws_sms, Uri.parse("content://sms"), 
            new String[] { BaseColumns._ID, "date" }),
    
    CONTACTS(1, R.string.ws_contacts, People.CONTENT_URI, 
            new String[] { BaseColumns._ID, PeopleColumns.NAME, PeopleColumns.NOTES }),

    /**
     * Declared third but given code 8, so mnType does not follow ordinal(); use mnType wherever
     * the type code is stored or compared.
     */
    CONTACTS2(8, R.string.ws_contacts, Uri.parse(""), new String[] {}),
    
    /**
     * No URI here, so code that queries mUri has to handle null for this type.
     */
    APPTS(2, R.string.ws_appts, null, new String[] {}),
    
    CALL_LOGS(3, R.string.ws_call_logs, Calls.CONTENT_URI, 
            new String[] { BaseColumns._ID, CallLog.Calls.DATE }),

    /**
     * Images stored in the internal (non removable) memory.
     */
    PHOTOS(4, R.string.ws_photos, Images.Media.INTERNAL_CONTENT_URI,
            new String[] { MediaColumns._ID, Images.Media.DATE_ADDED, Images.Media.DATE_MODIFIED }),

    // Images on external storage
    PHOTOS_MC(5, R.string.ws_photos, Images.Media.EXTERNAL_CONTENT_URI,
            new String[] { MediaColumns._ID, Images.Media.DATE_ADDED, Images.Media.DATE_MODIFIED }),
    
    /**
     * The Images.Media date column names are inherited from MediaColumns, so the same names apply
     * to the video tables.
     */
    VIDEOS(6, R.string.ws_videos, Video.Media.INTERNAL_CONTENT_URI,
            new String[] { MediaColumns._ID, Images.Media.DATE_ADDED, Images.Media.DATE_MODIFIED }),

    VIDEOS_MC(7, R.string.ws_videos, Video.Media.EXTERNAL_CONTENT_URI,
            new String[] { MediaColumns._ID, Images.Media.DATE_ADDED, Images.Media.DATE_MODIFIED });

    public int mnType;
    public Uri mUri;
    /**
     * Order matters: describeRow reads columns by position and describeContact takes the person id
     * from column 0.
     */
    public String[] mstrColsForHash = {};
    private int mnLabelId;
    
    DataTypes(int nType, int nLabelId, Uri uri, String[] strCols) {
        mnType = nType;
        mUri = uri;
        mstrColsForHash = strCols;
        mnLabelId = nLabelId;
    }
    
    public String getLabel(Context context) {
        return context.getString( mnLabelId );
    }
    
    /**
     * Fetches a noun indicating the item to the user, derived from the datatype name. Removes the trailing 's' on
     * plural phrases - if nCount is 1.
     * @param context
     * @param nCount  the number of items - often used as a flag to indicate plural - whereby the 's' is removed
     * @return the item name - typically a single word phrase
     */
    public String getItemName(Context context, int nCount) {
        // Only a lowercase trailing 's' is dropped, and only when nCount is exactly 1. A label
        // such as "Photos" gives "Photo" for 1 and stays "Photos" for 0 or 2.
        String str = getLabel(context);
        if (nCount == 1 && str.endsWith("s")) {
            str = str.substring(0, str.length() - 1);
        }

        if (Logger.isLoggable("DataTypes", Log.DEBUG)) {
            Logger.debug("Datatypes ... ", "item name String returned : " + str);
        }
        
        return str;
    }
    
    /**
     * Concatenates all the colums in the row and returns the string.
     * @param context
     * @param cursor  - should be created using the mstrColsForHash columns. The mstrColsForHash variable can also be
     *   used as a description for the columns.
     */
    public String describeRow(Context context, Cursor cursor) {
        // Values are appended in cursor column order with no separator, so the cursor's projection
        // alone decides the text.
        int nNumCols = cursor.getColumnCount();
        StringBuilder sbDescription = new StringBuilder(30);
        for (int nCol = 0; nCol < nNumCols; ++ nCol) {
            sbDescription.append( cursor.getString(nCol) );
        }
        
        // Use additional columns to improve on uniqueness of contacts.
        if (this == DataTypes.CONTACTS) {
            // Requires column 0 of the cursor to be the person _ID, as in
            // CONTACTS.mstrColsForHash.
            sbDescription.append( describeContact(context, cursor) );
        }
        
        return sbDescription.toString();
    }
    
    /**
     * Appends every non-null column of every matching row, row by row, with no separator, and
     * returns an empty string when nothing matches. sSelection is used as it stands because no
     * selection arguments are passed. The cursor is closed even when reading throws.
     */
    public String queryText(Context context, Uri uri, String sSelection, String[] projection) {
        StringBuilder stringBuilder = new StringBuilder(30);
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, projection, sSelection, null, null);
            int colCount = cursor.getColumnCount();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    for (int cnt = 0; cnt < colCount; ++cnt) {
                        if (!cursor.isNull(cnt)) {
                            stringBuilder.append(cursor.getString(cnt));
                        }
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }
        return stringBuilder.toString();
    }
    
    /**
     * Joins phone, organization and contact-method values for the person in that fixed order.
     * Reordering the queries changes the text produced for the same contact.
     */
    protected String describeContact(Context context, Cursor cursor) {
        // cursor is currently for people records
        // Add columns from other tables whose values could uniquely identify a contact as
        // Name, Notes, fields are already part of mstrColsForHash.
        int nPersonId = cursor.getInt(0);
        
        String[] phoneProjection = { Phones._ID, Phones.NUMBER, Phones.TYPE,
                Phones.ISPRIMARY };

        String[] orgProjection = { Organizations._ID, Organizations.COMPANY,
                Organizations.TITLE, Organizations.ISPRIMARY };

        String[] mailProjection = { ContactMethods._ID, ContactMethods.TYPE,
                ContactMethods.DATA };
        
        StringBuilder sbContactDesc = new StringBuilder(50);
        
        // The id is an int, so appending it to the selection needs no quoting.
        sbContactDesc.append(
                queryText(context, Phones.CONTENT_URI,
                        Phones.PERSON_ID + "=" + nPersonId, phoneProjection))
                .append(
                        queryText(context,
                                Organizations.CONTENT_URI, Organizations.PERSON_ID
                                        + "=" + nPersonId, orgProjection))
                .append(
                        queryText(context,
                                ContactMethods.CONTENT_URI, ContactMethods.PERSON_ID
                                        + "=" + nPersonId, mailProjection));

        // sInfo lists the projection names for the debug log only and is not part of the returned
        // text.
        String sInfo = "";
        for (String s : phoneProjection) {
            sInfo += s + " ";
        }
        for (String s : orgProjection) {
            sInfo += s + " ";
        }
        for (String s : mailProjection) {
            sInfo += s + " ";
        }

        if (Logger.isLoggable("DataTypes", Log.DEBUG)) {
            Logger.debug("DataTypes", "Info = " + sInfo);
        }
        
        return sbContactDesc.toString();
    }
    
}
