package com.ixsarix.backup;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.intel.android.log.Logger;
import com.ixsarix.activities.BackupCallback;
import com.ixsarix.utils.CommonPhoneUtils;

public final class CallsBackup extends BaseBackup 
{ 	    
	/**
	 * dataType can only be set after super returns. Nothing in the base constructor reads it.
	 */
	public CallsBackup(Context context, BackupCallback activity)
	{
		super(context, activity);
		dataType = DataTypes.CALL_LOGS;
	}
	
	private String buildCallXml(int strId, String time, String number, String name, int duration, int folder)
	{		
		StringBuilder sb = new StringBuilder(100);
		sb.append("<Call>\n");
		sb.append("<Id>").append(strId).append("</Id>\n");
		sb.append("<Time>").append(time).append("</Time>\n");
		sb.append("<Number>").append(number).append("</Number>\n");
		sb.append("<Name>").append(name).append("</Name>\n");
		sb.append("<Duration>").append(duration).append("</Duration>\n");
		sb.append("<Folder>").append(folder).append("</Folder>\n");
		sb.append("</Call>\n");
		
		return sb.toString();
	}

    @Override
    public String getRecordXml(int strId)
    {
    	String xml = null;
    	long date = 0;
        // The projection follows the Columns order, so each mnColIndex matches the position of its
        // column in the cursor.
        Cursor cursor = resolver.query(
        		dataType.mUri, 
        		Columns.getColumnNames(), 
        		Columns._id.toString() + "=" +  strId, 
        		null,
        		null);
    	
        if(null != cursor)
        {
            try
            {
                if(cursor.moveToFirst())
                {                		
                    String time = (String)DateFormat.format("MM/dd/yyyy kk:mm:ss", cursor.getLong(Columns.date.mnColIndex));
                    date = cursor.getLong(Columns.date.mnColIndex);
                    String strNumber = cursor.getString(Columns.address.mnColIndex);
                    int nType = mapCallType(cursor.getInt(Columns.type.mnColIndex));
                    // An empty number skips the contact lookup and sends an empty name.
                    String strPerson = TextUtils.isEmpty(strNumber) ? "" : getPersonName2(strNumber);                       
                    xml = buildCallXml(strId, time, strNumber, strPerson, cursor.getInt(Columns.duration.mnColIndex), nType);  
                }
            }
            finally
            {
                cursor.close();
            }
        }
        
        // A call dated after the unsafe SIM insertion returns null, and the base loop skips it. A
        // 0 on either side turns this filter off.
        if (date != 0
                && unsafeSimInsertedTime != 0
                && date > unsafeSimInsertedTime ){
            Logger.d("CallsBackup", "call log is created after unsafe sim is inserted");
            xml = null;
        }
        
        return xml;
    }
    
    // Returns the contact name for the number, or the number itself when no name is found
    private String getPersonName2(String strNumber)
    {
        Cursor cursor = null;
        String strContactName = strNumber;
        
        try
        {
        	// SDK levels below 5 use the legacy contact lookup.
        	if(CommonPhoneUtils.getSdkVersion(context) < 5){
        		cursor = LegacyContactNameQuery.query(resolver, strNumber);
        	}else{
        		cursor = ContactNameQuery.query(resolver, strNumber);
        	}
            
            // A null cursor gives an empty name. A row without a name keeps the number.
            if (cursor == null) 
                return "";
            if (cursor.moveToFirst() && !cursor.isNull(0)) 
            {
                strContactName = cursor.getString(0);
            }
        }
        catch (Exception eNmaDelegate)
        {
            if (Logger.isLoggable("CallsBackup", Log.ERROR))
            {
                String msg = "getPersonName(" + strNumber + ")";
                Logger.e("CallsBackup", msg, eNmaDelegate);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return strContactName;
    }
    
    public static enum Columns
    {
        _id (0, "_id"),
        date(1, "date"),
        address(2, "number"),
        duration(3, "duration"),
        type(4, "type"),
        ;
        
        int mnColIndex;
        String strColumn;

        Columns(int position, String column)
        {
            this.mnColIndex = position;
            this.strColumn = column;
        }
        
        /**
         * Names come out in declaration order, which must match each mnColIndex.
         */
        static String[] getColumnNames()
        {
            String[] colNames = new String[values().length];
            int i = 0;
            for(Columns col : Columns.values())
            {
                colNames[i] = col.toString();
                i++;
            }

            return colNames;
        }

        @Override
        public String toString()
        {
            return strColumn;
        }
    }
    
    @Override
    int toServerId(int strId)
    {
        // Reply ids are the local call log row ids unchanged.
        return strId;
    }
    
    
	/**
	 * Roles 2 and 3 pass through unchanged; every other value maps to 1.
	 */
	private int mapCallType(int role)
	{
		int dir = 1;
		
		switch (role)
		{
		case 2:
			dir = 2;
			break;
			
		case 3:
			dir = 3;
			break;
			
		default:
			break;
		}
		
		return dir;
	}    

}
