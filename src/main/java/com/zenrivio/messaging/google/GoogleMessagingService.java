/*
 * Implements the framework's messaging service on top of Google Cloud Messaging, keeping all its
 * state in the msg.gcm storage. register gets an ID for the stored sender ID, saves it with the
 * current version code, and on API 15 and below also saves the first Google account; listeners are
 * then notified on a background task. getRegistrationId returns the saved ID only while Play
 * services are usable and both the version check and the account check pass, so a new version code
 * makes it return null. unregister clears the saved ID in the background once GCM unregistration
 * succeeds.
 */
package com.zenrivio.messaging.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.messaging.MessagingManager;
import com.zenrivio.messaging.MessagingManagerDelegate;
import com.zenrivio.messaging.MessagingService;
import com.zenrivio.provider.Product;

import java.io.IOException;

public class GoogleMessagingService implements MessagingService {

	private static final String TAG = "GoogleMessagingService";
	
	private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
	
	public static final String SERVICE_NAME = "GCM";

	protected final Context mContext;
	
	protected final GoogleCloudMessaging mGcm;
	
	public GoogleMessagingService(Context context, AttributeSet attributes) {

		mContext = context.getApplicationContext();
		
		mGcm = GoogleCloudMessaging.getInstance(mContext);
	}
	
	/**
	 * A missing stored version reads as 0, so it matches only when product_verCode is also 0.
	 */
	private final boolean checkRegisteredApplicationVersion(Storage settings) {
		int statusCode = settings.getInt(Constants.PROPERTY_REGISTRATION_APP_VER, 0);
		if (statusCode == Product.getInt(mContext, "product_verCode"))
		{
			return true;
		}
		return false;
	}
	
	private final boolean checkRegisteredGoogleAccount(Storage settings) {
		/**
		 * Only devices up to API 15, except release 4.0.4, bind the registration to a Google account;
		 * all others skip the account check.
		 */
		if (15 < android.os.Build.VERSION.SDK_INT
	    		|| (15 == android.os.Build.VERSION.SDK_INT && Build.VERSION.RELEASE.equals("4.0.4")))
		{
			return true;
		}
		
		String registeredAccount = settings.getString(Constants.PROPERTY_REGISTRATION_EMAIL, null);
	    
	    // If no account was saved at registration (no Google account existed then), devices that
	    // reach this line always get null from getRegistrationId. Otherwise the ID stays valid
	    // only while an account with the same name, compared ignoring case, is still present.
	    if (TextUtils.isEmpty(registeredAccount)) {
	    	return false;
	    }
	    
		AccountManager am = AccountManager.get(mContext);
		Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE_GOOGLE);		
		if (null != accounts) {
			for (Account account: accounts) {
				if (registeredAccount.equalsIgnoreCase(account.name)) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * The ID, the version code and the account are written in one transaction and committed
	 * together at the end.
	 */
	private final void saveRegistrationId(String statusCode) {			
		
		Storage.Editor editor = new StorageManager(mContext).getStorage(Constants.STORAGE_NAME).transaction();
		editor.putString(Constants.PROPERTY_REGISTRATION_ID, statusCode);
		
		// Also record current version.
		editor.putInt(Constants.PROPERTY_REGISTRATION_APP_VER, Product.getInt(mContext, "product_verCode"));
		
		// This includes 4.0.4, whose saved account the check later skips; only the first Google
		// account is kept.
		if (15 >= android.os.Build.VERSION.SDK_INT) {
			// Also record the account name.
			AccountManager am = AccountManager.get(mContext);
			Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE_GOOGLE);
			if (null != accounts && 0 < accounts.length) {
				editor.putString(Constants.PROPERTY_REGISTRATION_EMAIL, accounts[0].name);
			}
		}			

		editor.commit();
	}
	
	@Override
	public MessagingManager.RegistrationId getRegistrationId() {
		
		if (!isAvailable())
		{
			return null;
		}

		Storage settings = new StorageManager(mContext).getStorage(Constants.STORAGE_NAME);
		
		String statusCode = settings.getString(Constants.PROPERTY_REGISTRATION_ID, null);
		// Thanks to short-circuiting, the account and version are checked only when an ID is
		// stored.
		if (null == statusCode || !checkRegisteredGoogleAccount(settings) || !checkRegisteredApplicationVersion(settings))
		{
			return null;
		}
		
		return new MessagingManager.RegistrationId(SERVICE_NAME, statusCode);
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public void initialize() {

	}

	@Override
	public boolean isAvailable() {
		/**
		 *  Google Play services are unavailable when they are missing (1),
		 *  disabled (3) or invalid (9).
		 */
		GoogleApiAvailability gp = GoogleApiAvailability.getInstance();
		int statusCode = gp.isGooglePlayServicesAvailable(mContext);
		// The guard avoids building the error string when debug logging is off.
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "GP status: " + gp.getErrorString(statusCode) + " (" + statusCode + ").");
		}
		// Any status other than the three listed counts as available, so GCM itself may still fail
		// later.
		switch (statusCode)
		{
			case 1:
			case 3:
			case 9:
				return false;
			default:
				return true;
		}

	}

	/**
	 * Throws when Play services are unusable. GCM's register blocks while it contacts the server,
	 * so this must not run on the main thread.
	 */
	@Override
	public MessagingManager.RegistrationId register() throws Exception {
		
		if (!isAvailable())
		{
			throw new Exception("SERVICE_NOT_AVAILABLE");
		}
		
		Storage settings = new StorageManager(mContext).getStorage(Constants.STORAGE_NAME);			
		// The sender ID can come from the legacy migration in GoogleMessagingStorage;
		// DEFAULT_SENDER_ID is used only when none is stored.
		String senderId = settings.getString(Constants.PROPERTY_SENDER_ID, Constants.DEFAULT_SENDER_ID);		
					
		final String id = mGcm.register(senderId);
			
		// Save it before notifying the listeners.
		this.saveRegistrationId(id);			
		
		// Message the listeners in a separate task.
		AsyncExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Listeners run asynchronously, so they may be notified after register has already
				// returned.
				new MessagingManagerDelegate(mContext).onRegistered(GoogleMessagingService.SERVICE_NAME, id);				
			}
		});
		
		return new MessagingManager.RegistrationId(GoogleMessagingService.SERVICE_NAME, id);
	}

	/**
	 * Returns at once when Play services are unusable or no ID is stored. The work runs on
	 * AsyncExecutor, so the method returns before unregistration finishes.
	 */
	@Override
	public void unregister() {
		
		if (!isAvailable())
		{
			return;
		}

		final Storage settings = new StorageManager(mContext).getStorage(Constants.STORAGE_NAME);
		
		String regId = settings.getString(Constants.PROPERTY_REGISTRATION_ID, null);
		if (null == regId)
		{
			return;
		}

		// Unregister in the background.
		AsyncExecutor.execute(new Runnable() {
			@Override
			public void run() {				
				// On an IOException the stored ID is kept and no listener is told, so
				// getRegistrationId keeps returning the old ID.
				try {
					mGcm.unregister();
					
					// Also remove the saved value.
					settings.transaction().remove(Constants.PROPERTY_REGISTRATION_ID).commit();
					new MessagingManagerDelegate(mContext).onUnregistered(GoogleMessagingService.SERVICE_NAME);
				} catch (IOException e) {
					Logger.warn(TAG, "unregister()", e);
				}			
			}
		});

	}

}
