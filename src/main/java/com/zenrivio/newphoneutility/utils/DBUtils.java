/*
 * Stores battery monitoring records in a local SQLite database through a BatteryDataBase helper
 * and reads them back as JSON. Snapshot and engagement records are serialized as JSON strings into
 * one text column each, while RunningAppTable keeps one app string per row. Snapshots refer to
 * apps by their position in the distinct list read from that table, so apps should be added with
 * insertRunningAppTable before a snapshot that lists them. Each database method locks
 * BatteryDataBase.class, opens the database and closes it in finally, so these calls run one at a
 * time across threads and DBUtils instances. Device info and a formatted local time are built
 * separately for callers assembling a report.
 */
package com.zenrivio.newphoneutility.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.newphoneutility.db.BatteryDataBase;
import com.ixsarix.utils.CommonPhoneUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBUtils {
	private final static String TAG = "DBUtils";
	
	/**
	 * One helper per instance; every method asks it for a database, uses it under the class-wide
	 * lock and closes it before returning, so no connection is kept between calls.
	 */
	private SQLiteOpenHelper mDBHelper;
	public DBUtils(Context context){
		mDBHelper = new BatteryDataBase(context);
	}
	/**
	 * Callers using these accessors directly get a database outside the BatteryDataBase.class lock
	 * that the methods below take, and the methods below close whatever they obtain.
	 */
	public SQLiteDatabase getReadableDatabase(){
		return mDBHelper.getReadableDatabase();
	}
	
	public SQLiteDatabase getWritableDatabase(){
		return mDBHelper.getWritableDatabase();
	}
	
	/**
	 * insert Engagement Hint info
	 * @param tsp timestamp 
	 * @param id hint id
	 */
	public boolean insertEngagementHintTable(String tsp,String id,long cpu,long mem,long ntx,long nrx) {
		
		SQLiteDatabase db = null;
		ContentValues values = new ContentValues();
		// The record is built as JSON first, so a JSONException returns false before the database
		// is touched.
		JSONObject jsonObj = new JSONObject();
		
		try {
			jsonObj.put("typ","engagement_hint");
			jsonObj.put("tsp", tsp);
			jsonObj.put("id", id);
			jsonObj.put("cpu", cpu);
			jsonObj.put("mem", mem);
			jsonObj.put("ntx", ntx);
			jsonObj.put("nrx", nrx);
		} catch (JSONException e1) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "", e1);
			}
			return false;
		}
		
        // The lock is on the helper class, not on this instance, so writers in separate DBUtils
        // objects do not overlap.
        synchronized(BatteryDataBase.class) {
			try{
				db = DBUtils.this.getWritableDatabase();
				values.put("engagement", jsonObj.toString());
				
				// The row id returned by insert is not checked, so true only means no exception
				// was thrown.
				db.insert("EngagementHintTable", null, values);
				
			}catch(Exception e){
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "", e);
				}
				return false;
			} finally  {
				// Closing runs on both the success and the failure path; a failure to close is
				// logged and does not change the returned result.
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.debug(TAG, "", e);
					}
				}
			}
			return true; 
        }
	}
	
	/**
	 * insert battery snapshot info
	 * @param tsp datetime
	 * @param runningApps running apps, stored as indexes into the running app table
	 */
	public boolean insertBatterySnapShotTable(String tsp, List<String> runningApps,long cpu,long mem,long ntx,long nrx,
			int blv,int vlt,int bgt,String tz,String wif,String dat,
			String bth,int sto,int chg,String osv) {
		SQLiteDatabase db = null;
		ContentValues values = new ContentValues();
		JSONObject jsonObj = new JSONObject();
		List<Integer> rng = new ArrayList<Integer>();
		
		//Get current distinct RuningApps in the database
		List<String> distinctApps = getAllAppsContentList();
		
        // Each running app is mapped to its position in distinctApps: with distinctApps [a, b, c]
        // and runningApps [c, a, x], rng becomes [2, 0], and x, not yet in RunningAppTable, is
        // dropped. Empty names never match, and a name listed twice adds its index twice.
        for(String runningApp: runningApps) {
      	   for (int i = 0; i < distinctApps.size(); i++) {
	                 String content = distinctApps.get(i);
	                 if(!TextUtils.isEmpty(runningApp) && runningApp.equals(content)) {
		              rng.add(i);
	                 }
           }
        }
        
		try {
			
			jsonObj.put("tsp", tsp);
			// Sorting stores [2, 0] as [0, 2], so the order of runningApps is not kept.
			Collections.sort(rng);
			jsonObj.put("rng", rng);
			jsonObj.put("cpu", cpu);
			jsonObj.put("mem", mem);
			jsonObj.put("ntx", ntx);
			jsonObj.put("nrx", nrx);
			jsonObj.put("blv", blv);
			jsonObj.put("vlt", vlt);
			jsonObj.put("bgt", bgt);
			jsonObj.put("tz", tz);
			// The wif argument is stored under the key wifi, unlike the other fields whose keys
			// match the parameter names.
			jsonObj.put("wifi", wif);
			jsonObj.put("dat", dat);
			jsonObj.put("bth", bth);
			jsonObj.put("sto", sto);
			jsonObj.put("chg", chg);
			jsonObj.put("osv", osv);
			
		} catch (JSONException e1) {

			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "", e1);
			}
			return false;
		}

		synchronized(BatteryDataBase.class) {
			try{
				db = DBUtils.this.getWritableDatabase();
				values.put("snapshot", jsonObj.toString());
				db.insert("BatterySnapShotTable", null, values);
			} catch(Exception e){
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "", e);
				}
				return false;
			} finally {
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.debug(TAG, "", e);
					}
				}
			}
			return true; 
		}
	}
	
	/**
	 * insert running apps not yet stored
	 * @param runningapps
	 */
	public void insertRunningAppTable(List<String> runningapps) {
		
		// A null list returns at once without opening the database.
		if (runningapps == null) {
			return;
		}
		SQLiteDatabase db =	null;
		
		//get current app list
	    List<String> currentApps = getAllAppsContentList();
	    
	    //filter by current app list and get new Apps
	    List<String> newApps = new ArrayList<String>();
	    // currentApps is already deduplicated, so only names absent from RunningAppTable are kept;
	    // a name repeated within runningapps is kept each time and inserted as several rows, which
	    // getAllAppsContentList later folds into one.
	    if(currentApps != null) {
	    	for(String app: runningapps) {
	    		if(!currentApps.contains(app)){
	    			newApps.add(app);
	    		}
	    	}
	    } else {
	    	newApps = runningapps;
	    }
	    
	    // With nothing new, no writable database is opened.
	    if (newApps.size() <= 0) {
			return;
		}
	    
	    synchronized(BatteryDataBase.class) {
		       
			try {
			    db = DBUtils.this.getWritableDatabase();
				// All new apps are inserted on one open connection without a transaction; an
				// exception stops the loop, rows already inserted stay, and the error is only
				// logged since the method returns nothing.
				for (String runningapp : newApps) {
					
					ContentValues values = new ContentValues();
					values.put("runningapp", runningapp.toString());
					db.insert("RunningAppTable", null, values);
				}
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "", e);
				}
			} finally  {
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.debug(TAG, "", e);
					}
				}
			}
		}
	}
	
	public int getBssCount() {
		
		Cursor cursor = null;
		SQLiteDatabase db =	null;
		// Rows are counted by stepping through every cursor row; an empty table or a failed query
		// leaves sum at 0 because the exception is only logged.
		int   sum     = 0;
		synchronized(BatteryDataBase.class) {
		      try {
			        db =	DBUtils.this.getReadableDatabase();
		            cursor = db.rawQuery("select * from BatterySnapShotTable", null);
			    
				    if(cursor.moveToFirst()) {
					  do {
						sum += 1;
					  }while(cursor.moveToNext());
				    }
		        } catch (Exception e) {
			        if (Logger.isLoggable(TAG, Log.DEBUG)) {
				        Logger.debug(TAG, "", e);
				    }
		        } finally  {
			      try {
				        if (db != null) {
					      db.close();
				        }
			      } catch (Exception e) {
				        if (Logger.isLoggable(TAG, Log.DEBUG)) {
					      Logger.debug(TAG, "", e);
				       }
			      }
			      try {
				       if (cursor != null) {
					     cursor.close();
				       }
			     } catch (Exception e) {
				      if (Logger.isLoggable(TAG, Log.DEBUG)) {
					    Logger.debug(TAG, "", e);
				     }
			     }
	       }
	    }
		return sum;
	}
	
	public JSONArray getAppsJSONArray() {
		
		JSONArray  jsonArray      =  new JSONArray();
	    List<String> thirdaplist  =	 getAllAppsContentList();
	    // Each stored app string is parsed as a JSON object; strings that are not valid JSON are
	    // logged and left out, so the array can be shorter than the app list, or empty.
	    if (thirdaplist != null && thirdaplist.size() > 0){
			for(String appInfo : thirdaplist){
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(appInfo);
				} catch (JSONException e) {
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.debug(TAG, "", e);
					}
				}
				
				if (jsonObject != null) {
					jsonArray.put(jsonObject);
				}
			}
	   }
	   return jsonArray;
	}
	
	public JSONArray getEventsJSONArray() {
		
		Cursor cursor = null;
		SQLiteDatabase db =	null;
		JSONArray      jsonArray = new JSONArray();
		synchronized(BatteryDataBase.class) {
		     try {
		     db =	DBUtils.this.getReadableDatabase();
		     cursor = db.rawQuery("select * from EngagementHintTable", null);
		    
			if(cursor.moveToFirst()) {
				do {
					
					String hint = cursor.getString(cursor.getColumnIndex("engagement"));
					JSONObject jsonObject = null;
					
					try {
						// Empty or unparseable engagement text leaves jsonObject null and that row
						// is skipped instead of failing the whole read.
						if (!TextUtils.isEmpty(hint)) {
							jsonObject = new JSONObject(hint);
						}
					} catch (JSONException e) {
						if (Logger.isLoggable(TAG, Log.DEBUG)) {
							Logger.debug(TAG, "", e);
						}
					}
					
					if (jsonObject != null) {
						jsonArray.put(jsonObject);
					}
					
				}while(cursor.moveToNext());
			}
		} catch (Exception e) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "", e);
			}
			// A failure here discards the rows already collected and returns null, so callers see
			// null for a failed read and an empty array for an empty table.
			jsonArray = null;
		} finally  {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "", e);
				}
			}
	
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "", e);
				}
			}
		}
	}
	return jsonArray;
  }

	public JSONArray  getBatterySnapshotsJSONArray() {
		
		// Works like getEventsJSONArray but reads the snapshot column of BatterySnapShotTable:
		// rows with empty or invalid JSON are skipped, and a query failure returns null.
		Cursor cursor = null;
		SQLiteDatabase db =	null;
		JSONArray      jsonArray = new JSONArray();
		synchronized(BatteryDataBase.class) {
		     try {
			db =	DBUtils.this.getReadableDatabase();
			cursor = db.rawQuery("select * from BatterySnapShotTable", null);
			if(cursor.moveToFirst()) {
				do {
					
					String hint = cursor.getString(cursor.getColumnIndex("snapshot"));
					JSONObject jsonObject = null;
					
					try {
						if (!TextUtils.isEmpty(hint)) {
							jsonObject = new JSONObject(hint);
						}
					} catch (JSONException e) {
						if (Logger.isLoggable(TAG, Log.DEBUG)) {
							Logger.debug(TAG, "", e);
						}
					}
					
					if (jsonObject != null) {
						jsonArray.put(jsonObject);
					}
					
				}while(cursor.moveToNext());
			}
		} catch (Exception e) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "", e);
			}
			jsonArray = null;
		} finally  {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "", e);
				}
			}
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "", e);
				}
			}
		}
	} 
	return jsonArray;
   }
	
	public List<String> getAllAppsContentList() {
		
		// Returns the distinct non-empty runningapp values in cursor order; these positions are
		// what the rng indexes of a snapshot refer to. On failure the names read so far are
		// returned, never null.
		List<String> thirdappList = new ArrayList<String>();
		SQLiteDatabase db =	null;
		synchronized(BatteryDataBase.class) {
		    Cursor cursor = null;
		try {
			db =	DBUtils.this.getReadableDatabase();
			cursor = db.rawQuery("select * from RunningAppTable", null);
			if(cursor!= null && cursor.moveToFirst()) {
				do{
					String runningApp = cursor.getString(cursor.getColumnIndex("runningapp"));
					if(!TextUtils.isEmpty(runningApp)) {
						
						//To get the distinc applications
						if (!thirdappList.contains(runningApp)) {
							thirdappList.add(runningApp);
						}
					}
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "", e);
			}
		} finally  {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "", e);
				}
			}
	
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "", e);
				}
			}
		}
	    return thirdappList;
	  }
	}
     
	public JSONObject getDeviceInfoJSON(Context context) {
    	   JSONObject   obj = new JSONObject();
    	   String countryISO;
    	   TelephonyManager tel=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	   // The country code comes from the SIM card.
    	   countryISO = tel.getSimCountryIso();
    	   // Any JSONException makes the whole result null rather than a partly filled object.
    	   try {
    			obj.put("os", "Android");
				obj.put("ccd", countryISO);
				obj.put("dmk", Build.MANUFACTURER);
				obj.put("dmo", Build.MODEL);
				obj.put("cname", context.getPackageName());
				// cver is the installed versionName, or "?" when the package cannot be looked up.
				obj.put("cver", getClientVersionNumber(context));
				obj.put("affid", CommonPhoneUtils.getAffId(context));
				// bcp is whatever getBatteryCapacity reads, 0.0 when the value cannot be obtained.
				obj.put("bcp", getBatteryCapacity(context));
			} catch (JSONException e) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "", e);
				}
				return null;
			}
    	   
		return obj;
           
     }
     
     private String getClientVersionNumber(Context context) {
    		// "?" stays when the package manager does not know this package; the error is logged
    		// only when debug logging is enabled for the tag.
    		String productVersion = "?"; 
    		try {
    			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    			productVersion = pInfo.versionName;
    		} catch (PackageManager.NameNotFoundException e) {
                 if (Logger.isLoggable(TAG, Log.DEBUG)) {
                	 Logger.error(TAG, "Package name not found", e);
            	    }
    		}
    		return productVersion;
    	}
    
     public void clearDatabase() {
    	 SQLiteDatabase db =	null;
    	 synchronized(BatteryDataBase.class) {
		      try {
				   db = getWritableDatabase();
				   // A null where clause deletes every row but keeps the tables; the three deletes
				   // share no transaction, so an exception midway leaves the later tables
				   // untouched.
				   db.delete("BatterySnapShotTable", null, null);
				   db.delete("RunningAppTable", null, null);
				   db.delete("EngagementHintTable", null, null);
		       } catch (Exception e) {
			       if (Logger.isLoggable(TAG, Log.DEBUG)) {
				   Logger.debug(TAG, "", e);
			      }
		      } finally {
			   try {
				    if (db != null) {
					db.close();
				    }
			    } catch (Exception e) {
			        if (Logger.isLoggable(TAG, Log.DEBUG)) {
				     Logger.debug(TAG, "", e);
			       }
		       }
		   }
	   }
    }
    
    public String getCurrentTime() {
    	Calendar        calendar = Calendar.getInstance();
    	int             second = calendar.get(Calendar.SECOND);
        int             minute = calendar.get(Calendar.MINUTE);
        int             hour   = calendar.get(Calendar.HOUR_OF_DAY);
        int             day    = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, hence the + 1.
        int             month  = calendar.get(Calendar.MONTH) + 1;
        int             year   = calendar.get(Calendar.YEAR);
        // No field is zero-padded: month 3, day 5 and 09:07:03 produce -3-5T9:7:3, and the string
        // carries no time zone.
        return ( ((year) + "-" + (month) + "-" + (day) + "T" + (hour) + ":" + minute + ":" + second ));
   }
    
    // Reads the battery capacity through the hidden PowerProfile class; 0.0 when unavailable
    private Double getBatteryCapacity(Context context)
   {
	   	Double pp = 0.0;

		try {
		      // The class is loaded by name and built with its Context constructor through
		      // reflection; a missing class, constructor or method, or a result that is not a
		      // Double, lands in the catch blocks.
		      Class<?> powerProfileClass = Class.forName("com.android.internal.os.PowerProfile");
			  Constructor<?> powerConstructor = powerProfileClass.getConstructor(Context.class);
			  Object object = powerConstructor.newInstance(context);
			  
			  Method method = powerProfileClass.getMethod("getBatteryCapacity");
			  pp = (Double) method.invoke(object);  

		   } catch (IllegalArgumentException e) {
			   pp = 0.0;
		   } catch (Exception e) {
			   pp = 0.0;
		   }
		return pp;
	    }

   }
