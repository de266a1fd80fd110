package com.zenrivio.csf.frame;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.LooperHandler;
import com.intel.android.log.Logger;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.utils.ref.Referencable;
import com.zenrivio.utils.ref.Reference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Frame work of call and sms/mms firewall feature,
 * <p> 
 * Provide reference counted singleton object, a group of {@link FirewallService} 
 * internal objects and internal thread looper for all {@link FirewallService} 
 * inherited classes which are created outside of this singleton object.
 * It also manages the life cycle of {@link FirewallService} objects, 
 * when upper-layer components or FirewallService calls API {@link #acquireService(Service)} 
 * and {@link #deleteService(Service)}.
 * 
 * @see FirewallService
 * 
 */
public final class FirewallFrame implements Referencable {
	/**
	 * Setting name for storing limitation of blocked list log, which takes an integer type value.
	 */
	public static final String SETTING_BLOCKED_LOG_LIMIT = "CFW_BLOCKED_LOG_LIMIT";
	
	/**
	 *  Setting name for storing current incoming call rule, which takes an integer type value.
	 */
	public static final String SETTING_INCOMING_CALL_FILTER_RULES = "CSF_INCOMING_CALLS_RULES";

	/**
	 *  Setting name for storing current roaming call rule, which takes an integer type value.
	 */
	public static final String SETTING_ROAMING_CALL_FILTER_RULES = "CSF_ROAMING_CALLS_RULES";

	/**
	 *  Setting name for storing current outgoing rule, which takes an integer type value.
	 */
	public static final String SETTING_OUTGOING_CALL_FILTER_RULES = "CSF_OUTGOING_CALLS_RULES";

	/**
	 * Setting name for storing whether permit anonymous incall-call, which takes a boolean value.
	 */
	public static final String SETTING_INCOMING_CALL_FILTER_BLOCK_ANONYMOUS = "CFW_INCOMING_CALL_ANONYMOUS";
	
	/**
	 *  Setting name for storing current incoming sms rule, which takes an integer type value.
	 */
	public static final String SETTING_INCOMING_SMS_FILTER_RULES = "CSF_SMS_MMS_RULES";
	
	/**
	 * Setting name for permitting SMS or phone number from contacts which takes a boolean value.
	 * <p>
	 * This setting var is shared by the incoming SMS/MMS filters and the incoming call filter.
	 */
	public static final String SETTING_WHITELIST_INCLUDE_CONTACTS = "CSF_WHITELIST_INCLUDE_CONTACTS";
	
	/**
	 * Logging defines
	 */
	private static final String TAG = "FirewallFrame";
	
	/**
	 * {@link FirewallService} objects may be private data members of the FirewallFrame 
	 * singleton object,  who has the life cycle same as {@link android.app.Service} 
	 * or {@link android.content.ContentProvider} component, or under the control of 
	 * other components external to this API.
	 * <p>
	 * Service configuration information, including URI by which the service can be kept unique 
	 * to other instances and the service Class by which the service can be instantiated dynamically.
	 * <p>
	 * Providers of the service may declare their UIs from other Android components 
	 * with these URIs, but all service instances are created and managed by the singleton object 
	 * of this class, and service users only need to obtains an reference to get access to 
	 * the service instance, and release the instance by the approach designated by the service
	 * provider.  
	 */
	public enum Service {
		/**
		 * Entries with a permission array are only created by open() while the app holds every
		 * listed permission, and are deleted otherwise. Each URI must stay unique.
		 */
		InCallFilter	("com.zenrivio.csf.incallfilter", InCallFilterService.class, new String[] {"android.permission.READ_PHONE_STATE"}),
		OutCallFilter	("com.zenrivio.csf.outcallfilter", OutCallFilterService.class, new String[] {"android.permission.READ_PHONE_STATE"}),
		InSmsFilter		("com.zenrivio.csf.insmsfilter", InSmsFilterService.class, new String[] {"android.permission.RECEIVE_SMS"}),
		InMMSFilter		("com.zenrivio.csf.inmmsfilter", InMMSFilterService.class, new String[] {"android.permission.WRITE_SMS", "android.permission.READ_SMS"}),
		WhiteList		("com.zenrivio.csf.whitelist", WhiteListService.class),
		BlackList		("com.zenrivio.csf.blacklist", BlackListService.class),
		ContactsList	("com.zenrivio.csf.contacts", ContactsListService.class),
		KeywordList		("com.zenrivio.csf.keywordlist", KeywordListService.class),
		CallLog			("com.zenrivio.csf.calllog", CallLogService.class)
		;
		
		private final String mUri;
		private final Class<? extends FirewallService> mClass;
		
		/**
		 * Null for entries built with the two-argument constructor; open() treats null as needing
		 * no permission.
		 */
		private String[] mPermissions;
		
		Service(String uri, Class<? extends FirewallService> cls) {
			mUri = uri;
			mClass = cls;
		}
		
		Service(String uri, Class<? extends FirewallService> cls, String[] perm) {
			mUri = uri;
			mClass = cls;
			this.mPermissions = perm;
		}
		
		private String[] getPermissions() {
			return mPermissions;
		}
		
		/**
		 * Needs an accessible no-argument constructor, which is why each service class declares
		 * one.
		 */
		private FirewallService newInstance() throws IllegalAccessException, InstantiationException {
			return mClass.newInstance();
		}
		
		public String getUri() {
			return mUri;
		}
	};
	

	/**
	 * Android context of this product
	 */
	private final Context mContext;
	
	/**
	 * Reference count for the singleton object.
	 */
	private int mReference = 0;
	
	/**
	 * Reference to the singleton object
	 */
	private static FirewallFrame sInstance = null;
	
	/**
	 * At most one instance per Service. Not synchronized; filled by callers and cleared by the
	 * worker thread when its looper exits.
	 */
	private final HashMap<Service, FirewallService> mServices = new HashMap<Service, FirewallService>();
	
	/**
	 * Handler of internal worker-thread of this singleton object.
	 * <p>
	 * User-defined actions are passed to this internal thread when they should be 
	 * executed in synchronous way.
	 * <p>
	 * This is the private thread of this singleton object, and is shared 
	 * by this singleton object and all {@link FirewallService} objects attached to it.
	 * 
	 * @see SyncAction
	 */
	private HandlerThread mWorkerThread = null;
	/**
	 * Both fields are null after close(), so SyncAction.action() must only run between open() and
	 * close().
	 */
	private Handler mWorkerHandler = null;
	
	/**
	 * Actions to be done in the looper of private thread of singleton object itself.
	 * 
	 * This class is used for all {@link FirewallService} instances created in this singleton object.  
	 */
	private abstract class SyncAction implements Runnable {
		
		/**
		 * Guarded by this. Set after takeAction() returns or throws, so a waiting caller always
		 * wakes.
		 */
		private boolean mDone = false;
		private Exception mException = null;
		public SyncAction() {
			
		}
		
		/**
		 * This action should be done in the looper of private thread of singleton object itself
		 */
		protected abstract void takeAction();
		
		/**
		 * {@inheritDoc}
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// The exception is stored rather than thrown so the worker looper keeps running and
			// the waiting caller can rethrow it.
			try {
				
				takeAction();
				
			} catch (Exception e) {
				Logger.e(TAG, "takeAction", e);
				mException = e;
			}
			// Set and notify under the same lock the caller waits on in action().
			synchronized(this) {
				mDone = true;
				notifyAll();
			}
		}
		
		/**
		 * Runs the action on the worker thread and waits for it to complete,
		 * or runs it directly when already on the worker thread.
		 */
		public void action() throws Exception {
			// Running inline on the worker thread avoids a deadlock: posting and then waiting
			// would block the very looper that has to run the action. This happens when a
			// service's open() calls acquireService() for another service.
			if (Process.myTid() == mWorkerThread.getThreadId()) {
				try {
					
					takeAction();
					
				} catch (Exception e) {
					Logger.e(TAG, "takeAction", e);
					mException = e;
				}
				synchronized(this) {
					mDone = true;
				}
				if (mException != null) {
					throw mException;
				}
			} else {
				// Posting while holding the lock means run() cannot set mDone and notify before
				// this thread is waiting. The loop also covers spurious wakeups.
				synchronized(this) {
					if (! mWorkerHandler.post(this)) {
						throw new RuntimeException("FirewallFrame failed to post message");
					}
					while (! mDone) {
						wait();
					}
				}
				// Rethrows, in the caller's thread, the exception raised by takeAction().
				if (mException != null) {
					throw mException;
				}
			}
		}
	}
	
	/**
	 * Creating service instance by corresponding URI defined in {@link Service} enum,
	 * using {@link Class#newInstance()}.
	 * 
	 * @param which Service which distinguishes a service instance from others, 
	 * and binds it with corresponding {@link Class}.
	 * 
	 * @see Service
	 */
	private FirewallService createService(final Service which) {
		// The service is stored only after its open() succeeded; on any failure null is returned
		// and nothing is stored. Its open() may itself create and store other services, such as
		// CallLog, first.
		FirewallService result = null;
		try {
			result = which.newInstance();
			
			final FirewallService service = result;
			
			new SyncAction() {
				@Override
				protected void takeAction() {
					service.open(FirewallFrame.this);
				}
					
			}.action();
			
			mServices.put(which, result);
	        
		} catch (Exception e) {
			Logger.e(TAG, "create service failed!", new Exception(e));
			result = null;
		}
		return result;
	}
	
	/**
	 * Closes on the worker thread. The entry is removed even when close() throws or no instance
	 * exists.
	 */
	private void deleteService(final Service which) {
		FirewallService service = mServices.get(which);
		if (service != null) {
			try {
				
				final FirewallService svr = service;
				
				new SyncAction() {
					@Override
					protected void takeAction() {
						svr.close();
					}
						
				}.action();
				
			} catch (Exception e) {
				Logger.e(TAG, "close service failed!", new Exception(e));
			}
		}
		mServices.remove(which);
	}
	
	/**
	 * Get the existing instance of this singleton.
	 * 
	 * @return An FirewallFrame singleton object wrapped in a {@link Reference} object,
	 *         otherwise null.
	 *         
	 * @see  {@link Reference}, {@link #getInstance(Context)}
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Reference<FirewallFrame> getExistInstance() {
		// Unlike getInstance(), this never reopens the frame or rechecks permissions.
		synchronized (FirewallFrame.class) {
			if (sInstance == null) {
				return null;
			}
			return (Reference)(new Reference<FirewallFrame>(sInstance));
		}
	}
	
	/**
	 * Get the singleton of this class, creating it if needed.
	 * 
	 * @return An FirewallFrame singleton object wrapped in a {@link Reference} object,
	 *         otherwise null.
	 *         
	 * @see  {@link Reference}, {@link #getExistInstance()}
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Reference<FirewallFrame> getInstance(Context context) {
        // Later calls reopen the existing instance, so services whose permissions were granted
        // since are created and those revoked are deleted. Any failure is logged and null
        // returned.
        synchronized (FirewallFrame.class) {
            try {
                if (sInstance == null) {
                	sInstance = new FirewallFrame(context);
                } else {
                	sInstance.open();
                }
                
                return (Reference)(new Reference<FirewallFrame>(sInstance));
            } catch (Exception e) {
            	if (Logger.isLoggable(TAG, Log.ERROR)) {
            		Logger.e(TAG, "getInstance", e);
            	}
            }
            return null;
        }
	}
	
	/**
	 * Create an instance of this singleton object.
	 */
	private FirewallFrame(Context context) {
		// Keeps the application context, so the singleton never holds on to an Activity.
		mContext = context.getApplicationContext();
        // If open() fails partway, the worker thread is stopped before the exception propagates.
        try {
            open();
        } catch (Exception e) {
            close();
            throw e;
        }
	}
	
	protected Context getApplicationContext() {
		return mContext;
	}
	
	/**
	 * Get a service object by its {@link Service} entry.
	 * 
	 * @param which Service defined in {@link Service}
	 * 
	 * @return The service instance, or null if it could not be acquired.
	 *         
	 * @see Service
	 */
	public Object getService(Service which) {
		// Swallows failures and returns null; callers cast the result to the concrete service
		// class.
		try {
			return (Object)acquireService(which);
		} catch (Exception e) {
			if (Logger.isLoggable(TAG, Log.ERROR)) {
				Logger.e(TAG, "getService(" + which + ")", e);
			}
			return null;
		}
	}
	
	/**
	 * Get a service object by its {@link Service} entry, creating it if it does not exist yet.
	 * 
	 * @param which Service defined in {@link Service}
	 * 
	 * @return The service instance, or null if creating it failed.
	 *         
	 * @see Service
	 */
	protected FirewallService acquireService(final Service which) {
		// Lazily creates the service. A failed creation returns null and is retried on the next
		// call. The lookup and creation run on the worker thread, so concurrent callers are
		// serialized.
		final FirewallService[] result = new FirewallService[1];
		try {
			new SyncAction() {
				@Override
				protected void takeAction() {
					FirewallService service = mServices.get(which);
					if (service == null) {
						result[0] = createService(which);
					} else {
						result[0] = service;
					}
				}
			}.action();
		} catch (Exception e) {
			Logger.e(TAG, "acquire service failed!", e);
			return null;
		}
		return result[0];
	}
	
	/**
	 * Stop the worker thread; services are closed when its looper finishes.
	 */
	private void close() {
		// quit() makes the looper return; the overridden run() then closes every service on the
		// worker thread and clears the map. The fields are nulled so open() can start a fresh
		// thread.
		if (mWorkerThread != null) {
			
			mWorkerThread.quit();
			mWorkerThread = null;
			mWorkerHandler = null;
			
		}
	}
	
	/**
	 * Start the worker thread if needed
	 * and reload all services in the permitted scope.
	 */
	private void open() {
        if (mWorkerThread == null) {
        	
        	mWorkerThread = new HandlerThread("FirewallFrame") {
				@Override
				public void run() {
					// Blocks until the looper quits, so the cleanup below runs only at shutdown
					// and on this thread.
					super.run();
					
					FirewallService svr = null;
					Iterator<Map.Entry<Service, FirewallService>> it = mServices.entrySet().iterator();
	    			while(it.hasNext()) {
	    				Map.Entry<Service, FirewallService> entry = it.next();
	    				svr = entry.getValue();
	    				svr.close();
	    			}
	    			mServices.clear();
				}
        		
        	};
        	mWorkerThread.start();
        	
        	// getLooper() blocks until the thread has prepared its looper, so the handler is ready
        	// before any post.
        	mWorkerHandler = new LooperHandler(mWorkerThread.getLooper());
        }
        
        String[] permissions = null;
        // Runs on every open(), so permissions are rechecked each time.
        for (Service svc: Service.values()) {
        	permissions = svc.getPermissions();
        	if (permissions == null || PermissionUtil.hasSelfPermission(mContext, permissions)) {
        		acquireService(svc);
        	} else {
        		deleteService(svc);
        	}
        }
	}
	
	/**
	 * {@inheritDoc}
	 * @see com.zenrivio.utils.ref.Referencable#addRef()
	 */
	@Override
	public void addRef() {
		// Guarded by the class lock, the same lock that protects sInstance.
		synchronized (FirewallFrame.class) {
			++mReference;
		}
	}
	
	/**
	 * Destructor of singleton object FirewallFrame.
	 */
    @Override
    public void finalize() throws Throwable {
        // finalize() runs on the finalizer thread, so close() is handed to an executor instead.
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
        super.finalize();
    }
	
	/**
	 * {@inheritDoc}
	 * @see com.zenrivio.utils.ref.Referencable#release()
	 */
	@Override
	public void release() {
		
		// At zero the worker is shut down asynchronously and the singleton cleared, so the next
		// getInstance() builds a new frame.
		synchronized (FirewallFrame.class) {
			--mReference;
			if (mReference == 0) {
        		AsyncExecutor.execute(new Runnable() {
					@Override
					public void run() {
						close();
					}
        			
        		});
	        	if (this == sInstance) {
					sInstance = null;
				}
			}
		}
	}
	
}
