/*
 * Holds the process-wide SiteAdvisor state as a lock-guarded singleton. Initialize builds it only
 * when both the component and user SiteAdvisor flags are on, then init runs initialize if the EULA
 * is accepted. initialize starts the service, sets up the SDK and manager, schedules a daily
 * broadcast alarm and binds the service through SaServiceConnection, running a caller task once a
 * binder arrives. tearDown undoes this: it unbinds, stops the service, clears the task lists,
 * tears down manager and SDK and nulls the singleton. Daily tasks run through onDaily; locale
 * observers are exposed read-only.
 */
package com.zenrivio.android.siteadvisor.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zenrivio.android.configuration.Configuration;
import com.zenrivio.android.salive.SDKClient;
import com.zenrivio.android.salive.SDKException;
import com.zenrivio.android.salive.UpdateManager;
import com.zenrivio.android.util.Log;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.utils.ProductScheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class SiteAdvisorApplicationContext {

    /**
     * Intent Action for alarm receiver to execute daily tasks
     */
    public static final String ACTION_DAILY = "com.zenrivio.android.intent.action.SAM_DAILY";

    /**
     * Interval to execute daily tasks
     */
    public static final long INTERVAL_DAILY = 24 * 60 * 60 * 1000;
	
	/**
	 * Context that was passed during initialization
	 */
	private final Context applicationContext;
	
	/**
	 * Bound to the main looper, so reconnect attempts posted from onServiceDisconnected run on the
	 * main thread.
	 */
	private Handler mHandler;
	
	/**
	 * Tasks to execute on daily basis
	 */
	private final ArrayList<Runnable> mDailyTasks;
	
	/**
	 * Observers to notify when the device locate changes
	 */
	private final ArrayList<Runnable> mLocaleObservers;

	/**
	 * Its being non-null is what isInitialized tests; tearDown nulls it only when it was still
	 * bound.
	 */
	private SaServiceConnection mSaServiceConnection;
	
	/**
	 * Receiver Executors
	 */
	public ExecutorService mSaReceiverThreadPool = null;
	
	// Singleton instance management
	
	private static SiteAdvisorApplicationContext saAppContext = null;
	
	/**
	 * Must be reentrant: Initialize holds it while calling isInitialized and, through init,
	 * initialize, each of which locks it again.
	 */
	private static final ReentrantLock saAppContextLock = new ReentrantLock();
	
	private SiteAdvisorApplicationContext(Context context) {
		applicationContext = context;
		mHandler = new Handler(Looper.getMainLooper());
		mDailyTasks = new ArrayList<Runnable>();
		mLocaleObservers = new ArrayList<Runnable>();
		mSaServiceConnection = new SaServiceConnection();
		// One worker thread, so work submitted here runs one task at a time in submission order.
		mSaReceiverThreadPool = Executors.newFixedThreadPool(1);
	}
	
	public static void Initialize(Context context)  {
		
		try {
			saAppContextLock.lock();
			
			// Once an instance with a connection exists, later calls do nothing.
			if (!SiteAdvisorApplicationContext.isInitialized()) {
				
				if (Configuration.getInstance() == null) {
					Configuration.initialize(context);
				}
				
				// If either flag is off no instance is made, and getInstance keeps returning null.
				if ( Configuration.getInstance().runtime.getIsSAComponentEnabled() &&
						Configuration.getInstance().runtime.getIsUserSAEnabled() ) {
					
					if (saAppContext == null)
						saAppContext = new SiteAdvisorApplicationContext(context);
					
					// Even when created, the service and SDK are only started if the EULA is
					// already accepted.
					saAppContext.init();
				}
			}
		}
		finally {
			saAppContextLock.unlock();
		}

	}
	
	public static SiteAdvisorApplicationContext getInstance(){
		
		SiteAdvisorApplicationContext instance = null;
		
		try {
		saAppContextLock.lock();
		// May be null before a successful Initialize or after tearDown, so callers must check.
		instance = saAppContext;
		}finally{
			saAppContextLock.unlock();
		}
		
		return instance;
	}
	
	private void init() {
		
		if (Configuration.getInstance().runtime.getIsEULAAccepted()) {
			this.initialize(null);
		}
	}
	
	public static boolean isInitialized() {
		
		try {
			saAppContextLock.lock();
			// True means the object exists with a connection object, not that the service is bound
			// or connected.
			if ( (saAppContext != null) && (saAppContext.mSaServiceConnection != null) ) {
				return true;
			}
			
			return false;
		}
		finally{
			saAppContextLock.unlock();
		}
	}
	
	/**
	 * Dispose the SiteAdvisor application context data.
	 */
	public static synchronized void tearDown(){
		
		try {
			
			saAppContextLock.lock();
			
			if (SiteAdvisorApplicationContext.isInitialized() ) {
				
				// Clearing the handler here affects only later reconnect attempts; any Runnable
				// already posted still runs but finds mBound false.
				saAppContext.mHandler = null;
				
				// The connection is unbound and cleared whenever a bind was requested.
				if (saAppContext.mSaServiceConnection != null) {
					
					if (saAppContext.mSaServiceConnection.mBound) {
						// mBound is cleared before unbinding so onServiceDisconnected and any
						// reconnect already posted see it and skip reconnecting.
						saAppContext.mSaServiceConnection.mBound = false;
						saAppContext.applicationContext.unbindService(saAppContext.mSaServiceConnection);
						saAppContext.mSaServiceConnection = null;
					}
				}
				
				// Stop the SiteAdvisor service
				if(saAppContext.applicationContext != null)
				{
					Intent startSaService = new Intent(saAppContext.applicationContext, SiteAdvisorService.class);
					saAppContext.applicationContext.stopService(startSaService);
				}
				
				saAppContext.mDailyTasks.clear();
				saAppContext.mLocaleObservers.clear();
				
				SiteAdvisorManager.tearDown();
				SDKClient.tearDown();
			}
		}
		finally {
			// Runs in finally, so the singleton is dropped even when nothing was initialized or a
			// teardown step threw.
			saAppContext = null;
			saAppContextLock.unlock();
		}

    }
	
	/**
	 * Add a task to be executed on daily basis.
	 *
	 * @param task The task to add
	 */
	public void addDailyTask(Runnable task) {
		this.mDailyTasks.add(task);
	}
	
	/**
	 * Add observer to notify when the device locale changes
	 *
	 * @param observer The observer to add
	 */
	public void addLocaleObserver(Runnable observer) {
		this.mLocaleObservers.add(observer);
	}
	
	/**
	 * @return Application context
	 */
	public Context getApplicationContext() {
		return this.applicationContext;
	}
	
	/**
	 * @return Locale observers
	 */
	protected Collection<Runnable> getLocaleObservers() {
		return Collections.unmodifiableCollection(mLocaleObservers);
	}
	
	/**
	 * Check for upsell application installed condition
	 *
	 * @return true if upsell application is installed
	 */
	public static boolean upsellApplicationInstalled(Context context) {
	      // Matching is case-insensitive and stops at the first installed package exposing a
	      // listed authority.
	      String[] upsellAuthorities = new String[]{
	                "com.zenrivio.android.siteadvisor.service.provider"};
	      
	        PackageManager packageManager = context.getPackageManager();
	        List<PackageInfo> packages;
	        if (null != packageManager) {
	            // GET_PROVIDERS is what fills packageInfo.providers; packages with no providers
	            // leave it null and are skipped below.
	            packages = packageManager.getInstalledPackages(
	                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
	        } 
	        else {
	            return false;
	        }
	        for (PackageInfo packageInfo : packages) {
	            ProviderInfo[] packageProviders = packageInfo.providers;
	            if (packageProviders == null) {
	                continue;
	            }
	            for (ProviderInfo packageInfoProvider : packageProviders) {
	                String authority = packageInfoProvider.authority;
	                for (String item : upsellAuthorities) {
	                    if (item.equalsIgnoreCase(authority)) {
	                        return true;
	                    }
	                }
	            }
	        }
	        return false;
	}
	
	/*
	 * Initialize SDK.
	 * */
	public void initialize(final Runnable successfullyConnectedTask) {
		try {
			saAppContextLock.lock();
			// Start the SiteAdvisor service for the memory checker
			Intent startSaService = new Intent(this.applicationContext, SiteAdvisorService.class);
			startSaService.setAction("com.zenrivio.android.siteadvisor.990E781B_F8E8_4c00_B2C7_18C27EBEB11C");
			startSaService.setData(ProductScheme.getSchemeUri(this.getApplicationContext()));
			startSaService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.applicationContext.startService(startSaService);
			
			Configuration config = Configuration.getInstance();
			try {
				// An SDK failure is only logged; manager setup, alarm and binding still go ahead.
				SDKClient.initialize(config.runtime.context, config.oem.saliveSDKConfigFilePath);
			}
			catch (SDKException e) {
				Log.d("SDKClient.initialize failed.", e);
			}
			
			SiteAdvisorManager.initialize();
			 
			Intent startForgroundSaService = new Intent(this.applicationContext, SiteAdvisorService.class);
			startForgroundSaService.setAction("com.zenrivio.android.siteadvisor.E103DE07_3B80_4490_9D33_D1E830D0E456");
			startForgroundSaService.setData(ProductScheme.getSchemeUri(this.getApplicationContext()));
			this.applicationContext.startService(startForgroundSaService);
			UpdateManager.getInstance().initializeShippedAssets();
			// Start the recurring daily service
	        Intent i = new Intent(this.applicationContext, SiteAdvisorReceiver.class);
	        i.setAction(ACTION_DAILY);
			i.setData(ProductScheme.getSchemeUri(this.getApplicationContext()));
	        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated initialize calls reuse one
	        // PendingIntent instead of adding new ones.
	        PendingIntent pending = PendingIntent.getBroadcast(this.applicationContext, 
	                0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        // First run is one day from now, then every 86,400,000 ms; RTC does not wake a
	        // sleeping device, so runs may be delayed until it wakes.
	        AlarmUtils.setRepeating(
	                (AlarmManager)this.applicationContext.getSystemService(Context.ALARM_SERVICE), 
	                AlarmManager.RTC,
	                System.currentTimeMillis() + INTERVAL_DAILY, 
	                INTERVAL_DAILY, 
	                pending);
	        
			// If already connected the task runs right away on the caller's thread with the lock
			// held; otherwise it is stored and run from onServiceConnected.
			if (this.mSaServiceConnection.isConnected()) {
				if ( successfullyConnectedTask != null ) {
					successfullyConnectedTask.run();
				}
			}
			else {
				this.mSaServiceConnection.connect(successfullyConnectedTask);
			}

			return;
		}// try
		finally{
			saAppContextLock.unlock();
		}
	}
	
	/**
	 * Execute daily tasks
	 */
	public void onDaily() {
		// Runs on the caller's thread in the order tasks were added; an exception from one task
		// stops the rest.
		for (Runnable runnable : this.mDailyTasks) {
			runnable.run();
		}
	}
	
	/**
	 * Connection to the SiteAdvisor service.
	 */
	private class SaServiceConnection implements ServiceConnection {

		/**
		 * IBinder object to communicate back
		 */
		private IBinder mBinder = null;
		
		/**
		 * Task to execute when connected to the SiteAdvisor service
		 */
		private Runnable mConnectedListener = null;
		
		/**
		 * True while a bind requested by connect has not been unbound
		 */
		private boolean mBound = false;
		
		/**
		 * <p>Connects to the SiteAdvisor service.</p>
		 * Connection results will be passed back to the onServiceConnected method of this
		 * component.
		 *
		 * @param connectedListener Connection progress event handler
		 */
		public void connect(Runnable connectedListener) {
			// A later connect replaces a listener that has not yet run.
			this.mConnectedListener = connectedListener;
		    Intent startSaService = new Intent(applicationContext, SiteAdvisorService.class);
			applicationContext.bindService(startSaService, this, Context.BIND_AUTO_CREATE);
			// Set whatever bindService returned, so tearDown will always try to unbind after a
			// connect.
			mBound = true;
			return;
		} // connect

		public boolean isConnected() {
			return (mBinder != null);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Storing the binder is what makes isConnected true.
			mBinder = service;
			if (mConnectedListener != null) {
				mConnectedListener.run();
				// Cleared after its first run so automatic reconnects do not repeat the task.
				mConnectedListener = null;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so isConnected reports false until the service binds again.
			mBinder = null;
			// Try to reconnect automatically, unless tearDown unbound the connection.
			if (!mBound) {
				return;
			}
			// Posted rather than run inline, and mBound is checked again when it runs because
			// tearDown may have unbound in between.
			mHandler.post(new Runnable(){

				@Override
				public void run() {
					if (mBound) {
						// Reconnects with no listener, so only the original connect task ever
						// runs.
						connect(null);
					}
				} //run
			});
		}
	}
}
