/*
 * Wraps DBAdapter in one shared instance for storing and querying data hashes keyed by id and data
 * type, and SIM hashes keyed by ICC id. Each database method holds DBAdapter.syncObject while it
 * opens the adapter, runs one operation and closes it. Callers sharing that lock therefore never
 * interleave their open and close cycles.
 */
package com.zenrivio.wsstorage;

import android.content.Context;

public class Indexer 
{
    private static Indexer mInstance = null;
    
    DBAdapter db;
	Context mContext = null;
    
    private Indexer() {
  	    
    }
    
    /**
     * The first call builds the adapter from the given context. Later calls only refill mContext
     * when it is null and never replace db.
     */
    public static synchronized Indexer getInstance(Context context) {
       if (mInstance == null)  {
    	   mInstance = new Indexer();
    	   mInstance.mContext = context.getApplicationContext();
    	   mInstance.db = new DBAdapter(context);
       } else {
    	   if(mInstance.mContext ==null) {
    		   mInstance.mContext = context.getApplicationContext();
    	   }
       }
    		   
       return mInstance;
    }
    
    /**
     * The next getInstance call after this creates a new instance with a new adapter.
     */
    public static void setInstanceToNull() {
    	mInstance = null;
    }
    
    public void addDataHash(int aMSId, int dataType, String dataHash) {
    	synchronized(DBAdapter.syncObject)	{
    		db.open();
    		db.addDataHash(aMSId, dataType, dataHash);
    		db.close();
    	}
    }
    
    public void deleteDataIndex(int dataType) {
    	synchronized(DBAdapter.syncObject)	{
    		db.open();
    		db.deleteDataIndex(dataType);
    		db.close();
    	}
    }


    /**
     * The result is captured inside the lock, so the adapter is already closed when the value
     * returns.
     */
    public boolean isDataBackedUp(int aMsId, int dataType, String dataHash) {
		boolean dataBackedUp;
		synchronized(DBAdapter.syncObject)	{
			db.open();
			dataBackedUp = db.isDataBackedUp(aMsId, dataType, dataHash);
    		db.close();
    	}
		return dataBackedUp;
    }
    
    
    public boolean isSimDataBackedUp(int iccId, String dataHash) {
		boolean dataBackedUp;
		synchronized(DBAdapter.syncObject)	{
			db.open();
			dataBackedUp = db.isSimDataBackedUp(iccId, dataHash);
    		db.close();
    	}
		return dataBackedUp;
		
    }
    
    public boolean updateDataHash(int aMsId, int dataType, String dataHash) {
    	boolean result;
		synchronized(DBAdapter.syncObject)	{
    		db.open();
    		result = db.updateDataHash(aMsId, dataType, dataHash);
    		db.close();
    		}
    	
    	return result;
    }
}
