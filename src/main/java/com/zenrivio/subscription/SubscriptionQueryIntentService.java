package com.zenrivio.subscription;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.intel.android.log.Logger;

/**
 * This class is the intent service that is triggered by external entities or broadcast receivers to
 * query the subscription state.
 * It retrieves the subscription from the configured proxy and sends the result back to the
 * requesting client.
 */
public class SubscriptionQueryIntentService extends IntentService
{
	private static final String TAG = SubscriptionManagerImpl.getTag(SubscriptionQueryIntentService.class);
	private SubscriptionManagerImpl mSubManagerService;
	private SubscriptionProxy<?> mSubscriptionProxy;

	/**
	 * Default constructor for the service.
	 */
	public SubscriptionQueryIntentService()
	{
		// The name is passed to IntentService, which uses it for its single worker thread; queued
		// intents are handled one at a time on that thread.
		super("SubscriptionQueryIntentService");
	}

	/**
	 * This method is for initializing class states.
	 * @param context application context used to obtain the subscription manager.
	 * @throws ConfigurationException if the client has not registered a proxy used for subscription
	 * queries or no subscription broadcast receiver class is configured.
	 */
	private void initialize(Context context) throws ConfigurationException
	{
		if(Logger.isLoggable(TAG, 3))
		{
			Logger.debug(TAG, "Begin Initialization");
		}

		mSubManagerService = SubscriptionManagerImpl.getInitializedInstance(context);
		mSubscriptionProxy = mSubManagerService.getSubscriptionProxy();

		if(mSubscriptionProxy == null)
		{
			throw new ConfigurationException(TAG, "Invalid subscritpion proxy initialized");
		}

		// The proxy is initialized before the receiver class check, so a missing receiver class
		// still leaves an initialized proxy, which onHandleIntent releases after broadcasting.
		mSubscriptionProxy.initialize();

		if(Logger.isLoggable(TAG, 3))
		{
			Logger.debug(TAG, "Proxy Initialized!");
		}

		if(mSubManagerService.getSubscriptionBroadcastReceiverClass() == null)
		{
			throw new ConfigurationException(TAG, "Invalid subscription broadcast receiver class configured");
		}

		if(Logger.isLoggable(TAG, 3))
		{
			Logger.debug(TAG, "Initialization Finished!");
		}
	}

	/**
	 * This is the trigger to release all the relevant resources.
	 */
	private void release()
	{
		if(Logger.isLoggable(TAG, 3))
		{
			Logger.debug(TAG,"release started.");
		}

		if(mSubscriptionProxy != null)
		{
			mSubscriptionProxy.release();
		}
	}

	/**
	 * Method to retrieve the subscription from the subscription proxy.
	 * @param intent intent to wrap the marshalled data to identify the request from the clients.
	 * @return container to hold the appropriate return value.
	 */
	private SubscriptionContainer<Parcelable> retrieveSubscription(Intent intent)
	{
		if(Logger.isLoggable(TAG, 3))
		{
			Logger.debug(TAG, "Begin retrieve subscription");
		}

		SubscriptionContainer container;
		if(mSubscriptionProxy != null)
		{
			// Throwable, errors included, is caught so a failing proxy still yields an
			// INTERNAL_ERROR container carrying the cause, rather than ending the request without
			// a result.
			try
			{
				container = mSubscriptionProxy.retrieveSubscription(intent);

				if(Logger.isLoggable(TAG, 3))
				{
					Logger.debug(TAG, "Subscription retreived");
				}
			}
			catch (Throwable e)
			{
				if(Logger.isLoggable(TAG, 6))
				{
					Logger.error(TAG, "Exception retrieving Subscription from proxy: " + e.toString());
				}

				//Retrieving subscription failed due to an error, probably in the proxy implementation.
				container = new SubscriptionContainer<>(SubscriptionAccessStatus.INTERNAL_ERROR, e);
			}
		}
		else
		{
			if(Logger.isLoggable(TAG, 5))
			{
				Logger.warn(TAG,"No subscription proxy configured, so broadcasting internal error!");
			}

			// A null proxy gives INTERNAL_ERROR with a message instead of an exception, so a
			// result is still returned.
			container = new SubscriptionContainer<>(SubscriptionAccessStatus.INTERNAL_ERROR, "No subscription proxy configured.");
		}
		return container;
	}

	/**
	 * Standard super class override method.
	 */
	@Override
	public void onCreate()
	{
		if(Logger.isLoggable(TAG, 3))
		{
			Logger.debug(TAG, "onCreate start" + this);
		}

		super.onCreate();

		if(Logger.isLoggable(TAG, 3))
		{
			Logger.debug(TAG, "onCreate end" + this);
		}
	}

	/**
	 * Standard super class override method.
	 */
	@Override
	public void onDestroy()
	{
		if(Logger.isLoggable(TAG, 3))
		{
			Logger.debug(TAG, "onDestroy started" + this);
		}

		super.onDestroy();

		if(Logger.isLoggable(TAG, 3))
		{
			Logger.debug(TAG, "onDestroy ended" + this);
		}
	}

	/**
	 * Standard super class override method, this method processes the intent arrived to query and
	 * check the subscription.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(Logger.isLoggable(TAG, 3))
		{
			Logger.debug(TAG, "Begin onHandleIntent" + this);
		}

		if( intent == null)
		{
			// A null intent throws before anything is broadcast or released, so no result is sent
			// for it.
			throw new IllegalStateException(TAG + "NULL intent");
		}

		SubscriptionQueryIntent queryIntent = new SubscriptionQueryIntent(intent);
		SubscriptionQueryTriggerType requestorId = queryIntent.getRequestorIdExtra();

		// The start status must differ from INTERNAL_ERROR, because the check below treats any
		// other status as a successful initialize.
		SubscriptionContainer<Parcelable> container = new SubscriptionContainer<>(SubscriptionAccessStatus.UNKWOWN_ERROR);

		if(Logger.isLoggable(TAG, 3))
		{
			Logger.debug(TAG, "Received request from: " + requestorId + " starting initialization.");
		}

		try
		{
			initialize(getApplicationContext());
		}
		catch (Throwable e)
		{
			container.setStatus(SubscriptionAccessStatus.INTERNAL_ERROR);
			container.setException(e);

			if(Logger.isLoggable(TAG, 6))
			{
				Logger.error(TAG, "Exception initializing Service: " + e.toString());
			}
		}

		// When initialize failed, the retrieve is skipped, but the error container is still
		// broadcast and release still runs.
		if(container.getStatus() != SubscriptionAccessStatus.INTERNAL_ERROR)
		{
			//There was no initialization error so retrieve subscription
			container = retrieveSubscription(intent);
		}
		//Broadcast the results.
		SubscriptionManagerImpl.sendSubscriptionIntentResult(getApplicationContext(),intent,container);

		if(Logger.isLoggable(TAG, 3))
		{
			Logger.debug(TAG, "Completed request from: " + requestorId + " .");
		}

		//Release any held resources.
		release();

		if(Logger.isLoggable(TAG, 3))
		{
			Logger.debug(TAG, "Finished onHandleIntent." + this);
		}
	}

	/**
	 * Standard super class override method.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		if(Logger.isLoggable(TAG, 3))
		{
			Logger.debug(TAG, "onStart Started" + startId + " -- " + this);
		}

		// The superclass queues the intent here, and onHandleIntent later runs it on the worker
		// thread.
		super.onStart(intent, startId);

		if(Logger.isLoggable(TAG, 3))
		{
			Logger.debug(TAG, "onStart ended" + startId + " -- " + this);
		}
	}

	/**
	 * Standard super class override method.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(Logger.isLoggable(TAG, 3))
		{
			Logger.debug(TAG, "onStartCommand started" + startId + " -- " + this);
		}

		// The superclass result is returned unchanged so its restart behaviour is kept; only
		// logging is added.
		int retValue = super.onStartCommand(intent, flags, startId);

		if(Logger.isLoggable(TAG, 3))
		{
			Logger.debug(TAG, "onStartCommand ended" + startId + " -- " + this);
		}
		return retValue;
	}

}
