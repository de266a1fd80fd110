package com.zenrivio.asf.devicecontrol;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.util.SparseArray;

import com.intel.android.log.Logger;
import com.intel.asf.AsfException;
import com.intel.asf.InterfaceVersion;
import com.intel.asf.InterprocessSecurityEvent;
import com.intel.asf.InterprocessSecurityManager;
import com.intel.asf.InterprocessWatch;
import com.intel.asf.OnSecurityEventListener;
import com.intel.asf.SecurityEvent;
import com.intel.asf.SecurityEventResponse;
import com.intel.asf.SecurityManager;
import com.intel.asf.TimeoutSecurityEvent;

import java.util.LinkedList;
import java.util.List;

/**
 * Intent filter implementation for Android Secure Foundation. Singleton
 * class which listens for device related Intents.
 */
public class ASFDeviceControlIntentFilter implements OnSecurityEventListener {

    /** Used to identify the logger. */
    private static final String TAG="ASFDeviceControlIntentFilter";

    /** The Bluetooth package name */
    private static final String BLUETOOTH_PACKAGE_NAME = "com.android.bluetooth";
	
    /** Action used for Bluetooth sharing */
    private static final String SHARE_ACTION = "android.intent.action.SEND";
    
    private static final InterfaceVersion EXPECTED_INTERPROCESS_INTERFACE_VERSION
            = new InterfaceVersion(1,0);
    
    private static final int INVALID_DEVICE_ID = -1;
    
    /** Singleton instance */
    private static ASFDeviceControlIntentFilter sInstance = null;
    
    /** The Security Manager instance */
    private SecurityManager mSecurityManager = null;
    
    /** The Interprocess Manager instance */
	private InterprocessSecurityManager mInterprocessManager = null;
	
	private Context mContext = null;
	
	private ASFDeviceControlProvider mProvider = null;
	
	private boolean mIsAvailable = false;
	
	private SparseArray<List<String>> mIntentActions = null;
	
	/**
	 * Constructor.
	 * @param context a context instance
	 */
	private ASFDeviceControlIntentFilter(Context context) {
		// Filled lazily by getActions on first use. An empty map means it has not been built yet.
		mIntentActions = new SparseArray<List<String>>();
		// The singleton keeps the application context, so it does not hold on to the caller's
		// context.
		mContext = context.getApplicationContext();
		// Availability is decided once, here, and never rechecked. enable and disable do nothing
		// when it is false.
		mIsAvailable = checkAvailable();
		if(Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "Device Control Intent Filter is available: " + mIsAvailable);
		}
	}
	
	/**
	 * Checks if the intent is accessing the Bluetooth service
	 * @param destPackage The destination package
	 * @param action The action 
	 * @return True if the intent is accessing the Bluetooth service, false otherwise
	 */
	private boolean accessBluetooth(String destPackage, String action) {
		if(destPackage == null || action == null) {
			return false;
		}
		// Both must match: a SEND intent addressed to the Bluetooth package. Other Bluetooth
		// actions go through the action-to-device mapping.
		return destPackage.equals(BLUETOOTH_PACKAGE_NAME) && 
				action.equals(SHARE_ACTION);
	}
        
	/**
	 * @return true if the device control intent filter is available
	 */
	private boolean checkAvailable() {
		boolean isAvailable = false;
		PackageManager packageManager = mContext.getPackageManager();
        if (packageManager == null) {
        	isAvailable = false;
        }
        else {
            // The interprocess interface is used only if this package holds the ASF interprocess
            // permission. Without it the filter stays unavailable and no ASF call is made.
            if (packageManager.
                      checkPermission("com.intel.asf.permission.INTERPROCESS_INTERFACE",
                                      mContext.getPackageName())
                    == PackageManager.PERMISSION_GRANTED) {
                try {
                    mSecurityManager = SecurityManager.getInstance();
                }
                catch (Exception e) {
                	Logger.error(TAG, "initSecurityManager exception", e);
                	return isAvailable;
                }

                try {
                    mInterprocessManager = 
                            (InterprocessSecurityManager) mSecurityManager.
                                    getInterface("com.intel.asf.InterprocessSecurityManager",
                                                 EXPECTED_INTERPROCESS_INTERFACE_VERSION);
                }
                catch (AsfException e) {
                	Logger.error(TAG, "cannot connect to the ASF Interprocess interface", e);
                	return isAvailable;
                }

                // The result is true only with the permission, a security manager and a non-null
                // interface of the expected version. Any failure leaves it false.
                if (mInterprocessManager == null) {
                	Logger.error(TAG, "cannot acquire expected version of Interprocess interface");
                }
                else {
                	isAvailable = true;
                }
            }
        }
        return isAvailable;
	}

	/**
	 * Gets the actions for a specified device id.
	 * @param deviceId The id of the device
	 * @return The actions associated with the specified device 
	 */
	private List<String> getActions(int deviceId) {
		// The mapping is filled once, from the provider's device list at the first call. A later
		// enable with another provider reuses it. With no controllable devices the map stays empty
		// and the list is read again on each call.
		if(mIntentActions.size() == 0) {
			initIntentActions();
		}
		return mIntentActions.get(deviceId);
	}
	
	/**
	 * The singleton getInstance method
	 * @param context The context
	 * @return Singleton instance of the Device Control Intent Filter
	 */
	public static synchronized ASFDeviceControlIntentFilter
			getInstance(Context context) {
		if(context == null) {
			return null;
		}
		// Once the instance exists, the context passed to later calls is ignored. A null context
		// returns null without creating one.
		if (sInstance == null) {
			sInstance = new ASFDeviceControlIntentFilter(context);
		}
		return sInstance;
	}
	
	/**
	 * Initialize member variables
	 * @param provider The provider 
	 */
	private void init(ASFDeviceControlProvider provider) {
		mProvider = provider;
	}
	
	/**
	 * Initialize mapping for device ids to Intent Actions
	 */
	private void initIntentActions() {
		// elt is a device id
		for(int elt : mProvider.getControllableDevices()) {
			List<String> actions = new LinkedList<String>();
			// Every controllable device gets a list, empty for ids with no known actions. So
			// getActions returns a list for each id the provider reports, and getDeviceId skips
			// the empty ones.
			switch(elt) {
				case 1:
					actions.add(MediaStore.ACTION_IMAGE_CAPTURE);
					actions.add(MediaStore.ACTION_VIDEO_CAPTURE);
					actions.add(Intent.ACTION_CAMERA_BUTTON);
					// This constant exists only from the SDK level checked, so older releases get
					// the shorter list.
					if (Build.VERSION.SDK_INT >= 17)
					{
						actions.add(MediaStore.ACTION_IMAGE_CAPTURE_SECURE);
					}
					break;
				case 2:
					actions.add(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
					actions.add(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					actions.add(RecognizerIntent.ACTION_WEB_SEARCH);
					if (Build.VERSION.SDK_INT >= 16)
					{
						actions.add(RecognizerIntent.ACTION_VOICE_SEARCH_HANDS_FREE);
					}
					break;
				// Id 5 is also the id onSecurityEvent passes for SEND intents to the Bluetooth
				// package.
				case 5:
					actions.add(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					actions.add(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
					break;
				default:
					// do nothing -- no actions for the device id
					break;
			}
			mIntentActions.put(elt, actions);
		}
	}
	
    /**
     * Log the recieved Intent
     * @param intentSecEvent The interprocess security event 
     */
    private void logRecievedIntent(InterprocessSecurityEvent intentSecEvent) {
    	if(Logger.isLoggable(TAG, Log.DEBUG)) {
    		StringBuilder builder = new StringBuilder();
    	    // An activity start has one destination. A broadcast may have several, joined with
    	    // spaces.
    	    if (intentSecEvent.getType() == 
    	    		InterprocessSecurityEvent.Type.START_ACTIVITY) {
    	        builder.append(intentSecEvent.getDestPackageName());
    	    }
    	    else if (intentSecEvent.getType() == 
    	    		InterprocessSecurityEvent.Type.BROADCAST_INTENT) {
    	        for(String destinationPackageName : intentSecEvent.getDestPackageNames()) {
    	        	builder.append(destinationPackageName + " ");
    	        }
    	    }
    		StringBuilder logStream = new StringBuilder();
    		logStream.append("Event Details:")
    		.append("\nSource: ").append(intentSecEvent.getSrcPackageName())
    		.append("\nDestination: ").append(builder.toString())
    		.append("\nAction: ").append(intentSecEvent.getIntent().getAction())
    		.append("\nCategory: ").append(intentSecEvent.getIntent().getCategories())
    		.append("\nUri: ").append(intentSecEvent.getIntent().getData());
    		
    	    Logger.debug(TAG, logStream.toString());
    	}
    }
    
    /**
     * Setup the watches for the intent actions
     */
    private void setupWatchesForAll() {
	    if(Logger.isLoggable(TAG, Log.DEBUG)) {
	    	Logger.debug(TAG, "setup watches for all");
	    }

	    if(mInterprocessManager != null) {
	    	// Existing watches are cleared first, so a repeated enable does not register the same
	    	// watches twice.
	    	mInterprocessManager.clearWatches();
	    }
    	
    	// Any failure is swallowed inside this block. enable's catch never sees it, and the
    	// listener is still set on whatever watches were added.
    	try {
    		// deId is a device id
            for (int deId : mProvider.getControllableDevices()) {
                List<String> actions = getActions(deId);
                if (actions == null) {
                    continue;
                }

                // setup watches for intent action strings
                for (String action : actions) {
                	// Each watch matches on the action alone, whatever the source or destination
                	// package.
                	InterprocessWatch watch = new InterprocessWatch(null, null, action, null, null);
                	mInterprocessManager.addWatch(watch);
                }
            }
            
            // set up a watch for Bluetooth activity
            InterprocessWatch watch = new InterprocessWatch(null, BLUETOOTH_PACKAGE_NAME, null, null, null);
        	mInterprocessManager.addWatch(watch);
            
    	}
    	catch(Throwable t) {
    		// failures while adding watches are ignored
    	}
    }
	
	/**
	 * Disables the device control intent filter
	 */
	public void disable() {
		if(isAvailable()) {
		    if(mInterprocessManager == null) {
		    	Logger.error(TAG, "cannot disable intent filter, Interprocess interface is null");
		    }
		    else {
		    	// clear all the watches
		    	mInterprocessManager.setOnSecurityEventListener(null);
		    	mInterprocessManager.clearWatches();
		    	Logger.info(TAG, "disabled");
		    }
		}
	}
	
	/**
	 * Enables the device control intent filter.
	 * @param provider The provider
	 */
	public void enable(ASFDeviceControlProvider provider) {
		if(isAvailable()) {
            // The provider must be set before the watches, because building them reads its device
            // list.
            init(provider); // initialize the asf provider
            // set up watches for the specific intent actions
            try {
                setupWatchesForAll();
            }
            catch (Exception e) {
                Logger.error(TAG, "failed to setup watches", e);
                return;
            }
            // The listener is attached only after the watches, and not at all if setting them up
            // throws.
            mInterprocessManager.setOnSecurityEventListener(this);
            Logger.info(TAG, "enabled");
		}
	}
	
	/**
	 * Gets the device id that is associated with an intent action
	 * @param intentAction The intent action string
	 * @return The device id associated with the intent action or -1 if not found
	 */
	public int getDeviceId(String intentAction) {
		// deId is a device id		
		for(int deId : mProvider.getControllableDevices()) {
			List<String> actions = getActions(deId);
			// The first device in the provider's order whose list holds the action wins. A null or
			// unknown action yields INVALID_DEVICE_ID.
			if(actions != null && !actions.isEmpty() &&
					actions.contains(intentAction)) {
				return deId;
			}
		}
		return INVALID_DEVICE_ID;
	}
	
	/**
	 * @return true if the device control intent filter is available 
	 */
	public boolean isAvailable() {
		return mIsAvailable;
	}
    
	@Override
	public SecurityEventResponse onSecurityEvent(SecurityEvent event) {
		Logger.info(TAG, "event received");
		//  first ensure you have received an InterprocessSecurityEvent.  
		//  If not, the event is a timeout event fired by the ASF
		if ( event instanceof TimeoutSecurityEvent ) {
		    // Timeout events carry no intent and are always allowed.
		    return SecurityEventResponse.ALLOW;
		}
		
		// this is an Interprocess security event fired by the ASF, cast it to 
		// the appropriate event type.
		InterprocessSecurityEvent intentSecEvent = 
		        (InterprocessSecurityEvent) event;
		
	    if(Logger.isLoggable(TAG, Log.DEBUG)) {
	    	Logger.debug(TAG, "Security event: " + intentSecEvent.getType());
	    }
		
	   	// handle the exceptional event of ASF service termination
		if(intentSecEvent.getType() == 
				InterprocessSecurityEvent.Type.SERVICE_TERMINATED) {
		    // Termination of the ASF service is answered with NONE, not ALLOW or DENY.
		    return SecurityEventResponse.NONE;
		}
		
	    logRecievedIntent(intentSecEvent);
	      
	    // get the information about the application sending Intent, application
	    // that the intent is sent to, and the particular Intent Action.
	    String srcPackageName = intentSecEvent.getSrcPackageName();
	    String action = intentSecEvent.getIntent().getAction();
	    String destPackageName = intentSecEvent.getDestPackageName();

	    // Intents with no source package are always allowed.
	    if(srcPackageName != null) {
	    	if(accessBluetooth(destPackageName, action)) {
            	// Bluetooth sharing is judged under device id 5, the same id mapped to the
            	// Bluetooth request actions.
            	if (mProvider.shouldBlock(srcPackageName, 5)) {
            		return SecurityEventResponse.DENY;
            	}
	    	}
	    	else {
	    		// map the intent action to a deviceId
	    		int deviceId = getDeviceId(action);
	    		// query the ASF provider to determine whether to 
	    		// prohibit usage of the controllable device.
	    		if(deviceId != INVALID_DEVICE_ID && 
	    				mProvider.shouldBlock(srcPackageName, deviceId)) {
	    		    return SecurityEventResponse.DENY;
	    		}

	    	}
	    }

	    // allow the device access.
	    return SecurityEventResponse.ALLOW;
	}
}
