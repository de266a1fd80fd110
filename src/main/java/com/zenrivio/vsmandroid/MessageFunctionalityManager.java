/*
 * Process-wide singleton that decides whether the device handles SMS or MMS and stores a positive
 * answer as has_message_functionality in VSMConfigSettings. init sets the flag at once when
 * telephony is present or the SMS or MMS provider returns any row. Otherwise, or when the flag is
 * already stored, it registers a content observer on the mms-sms provider. Each change runs the
 * SMS and MMS queries again on a background executor. Once either finds a message, it stores the
 * flag and unregisters the observer. Query failures are logged and count as no messages.
 */
package com.zenrivio.vsmandroid;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.LooperHandler;
import com.intel.android.log.Logger;
import com.zenrivio.vsm.storage.VSMConfigSettings;

public class MessageFunctionalityManager {
	
	private static final String TAG = "MessageFunctionalityManager";
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile MessageFunctionalityManager sInstance;
    private Context mContext;
    private MessageObserver mObserver = null;
    
    private MessageFunctionalityManager(Context context) {
    	// Keeps the application context, because the singleton outlives any activity passed in.
    	mContext = context.getApplicationContext();
    }
    
    /**
     * Only the first caller's context is used; later arguments are ignored.
     */
    public static MessageFunctionalityManager getInstance(Context context) {
    	if (sInstance == null) {
            synchronized (MessageFunctionalityManager.class) {
                if (sInstance == null) {
                	sInstance = new MessageFunctionalityManager(context);
                }
            }
        }
    	return sInstance;
    }
    
    private boolean hasSMSMessage() {
    	boolean hasSMS = false;
    	Cursor cursor = null;
    	try {
            ContentResolver contentResolver = mContext.getContentResolver();
            Uri mSmsQueryUri = Uri.parse("content://sms/");
            cursor = contentResolver.query(mSmsQueryUri, null, null, null, null);
            // moveToFirst is true only when the query returned at least one row.
            if (cursor != null && cursor.moveToFirst()) {
				Logger.d(TAG, "has SMS Message");
            	hasSMS = true;
            }
        } catch (Exception ex) {
			Logger.d(TAG, "error happened when detecting the SMS message");
        } finally {
        	if (cursor != null) {
                cursor.close();
            }
        }
    	
        return hasSMS;
    }
    
    private boolean hasMMSMessage() {
    	boolean hasMMS = false;
    	Cursor cursor = null;
    	try {
            ContentResolver contentResolver = mContext.getContentResolver();
            Uri mmsQueryUri = Uri.parse("content://mms/");
            cursor = contentResolver.query(mmsQueryUri, null, null, null, null);
        
            if (cursor != null && cursor.moveToFirst()) {
    			Logger.d(TAG, "has MMS Message");
            	hasMMS = true;
            }
        } catch (Exception ex) {
			Logger.d(TAG, "error happened when detecting the MMS message");
        } finally {
        	if (cursor != null) {
                cursor.close();
            }
        }
    	
        return hasMMS;
        
    }
    
    private class MessageObserver extends ContentObserver {
    	public MessageObserver(Handler handler) {
            super(handler);
        }
    	@Override
        public void onChange(boolean selfChange) {
    		if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "message inbox change notification received!");
			}
            AsyncExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// The SMS query runs first; the MMS query runs only when it finds nothing.
					if (hasSMSMessage() || hasMMSMessage()) {
						VSMConfigSettings.setString(mContext, "has_message_functionality", "true");
						unRegObserver();
					}
				}
            });
            
        }
    }
    
    /**
     * synchronized with the null check means repeated init calls register at most one observer.
     */
    private synchronized void regObserver() {
    	if (mObserver == null) {
    		Handler handler = new LooperHandler(Looper.getMainLooper());
        	mObserver = new MessageObserver(handler);
        	mContext.getContentResolver().registerContentObserver(Uri.parse("content://mms-sms/"), true, mObserver);
    	}
    }
    
    /**
     * Runs on the executor thread after a positive check; the null check makes a second call do
     * nothing.
     */
    private synchronized void unRegObserver() {
    	if (mObserver != null) {
    		mContext.getContentResolver().unregisterContentObserver(mObserver);
    		mObserver = null;
    	}
    }
    
    public boolean hasMessageFunctionality() {
    	return VSMConfigSettings.getBoolean(mContext, "has_message_functionality", false);
    }
    
    public void init() {
    	boolean hasMessageFunction = hasMessageFunctionality();
    	boolean hasTelePhony = false;
    	try {
    		PackageManager pm = mContext.getPackageManager();
        	hasTelePhony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    	} catch (Exception e) {
		}
    	if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "hasTelephony is " + hasTelePhony);	
			Logger.d(TAG, "hasMessageFunctionality is " + hasMessageFunction);	
		}
    	// Short-circuit evaluation runs the SMS and MMS queries only when the flag is unset and
    	// telephony is absent.
    	if (!hasMessageFunction && (hasTelePhony || hasSMSMessage() || hasMMSMessage())) {
    		Logger.d(TAG, "initialize as has message functionality");
    		VSMConfigSettings.setString(mContext, "has_message_functionality", "true");
    	} else {
    		regObserver();
    	}
    }
}
