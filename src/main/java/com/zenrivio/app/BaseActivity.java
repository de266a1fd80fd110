package com.zenrivio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.intel.android.debug.Tracer;
import com.intel.android.service.ServiceManager;
import com.zenrivio.activitydecor.ActivityDecor;
import com.zenrivio.activitydecor.ActivityDecorHelper;
import com.zenrivio.plugin.PluginActivity;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The base Activity of the framework.
 * 
 * <pre>
 * NOTE:
 * 1. Activity Layout
 *   The content view is built from layers which are accessed (add, set, remove ...)
 *   by using the layer as index.
 *   setContentView() and addContentView() operate on layer 0 (content),
 *   layer 6 shows the progress overlay while the framework is initializing.
 * 
 * 2. Plugins
 *   With FEATURE_PLUGIN the activity lifecycle and menu callbacks are
 *   forwarded to an {@link ActivityPlugin}.
 * </pre>
 */
public class BaseActivity extends PluginActivity implements ActivityDecor, ActivityCompatibility {
	
	/**
	 * FEATURE FLAGS
	 * 
	 * <pre>
	 * NOTE: 
	 * If feature flags are not given, FEATURE_DEFAULT is used.
	 * Customized flags are passed with the SUPER Activity constructor.
	 * Available features:
	 * FEATURE_PLUGIN
	 * FEATURE_DYNAMIC_RESOURCE
	 * FEATURE_FIXED_ORIENTATION 
	 * FEATURE_FIXED_PORTRAIT
	 * FEATURE_FIXED_LANDSCAPE
	 * </pre> 
	 */
	public static final int FEATURE_PLUGIN = 1;
	/**
	 * Each fixed orientation flag also sets the FEATURE_FIXED_ORIENTATION bit. That gives
	 * FEATURE_FIXED_PORTRAIT 4 | 8 = 12 and FEATURE_FIXED_LANDSCAPE 4 | 16 = 20, and either one
	 * alone enables the orientation step in onCreate().
	 */
	public static final int FEATURE_DYNAMIC_RESOURCE = 1 << 1;
	public static final int FEATURE_FIXED_ORIENTATION = 1 << 2;
	public static final int FEATURE_FIXED_PORTRAIT = FEATURE_FIXED_ORIENTATION | (1 << 3);
	public static final int FEATURE_FIXED_LANDSCAPE = FEATURE_FIXED_ORIENTATION | (1 << 4);
	// All flags except the fixed portrait and fixed landscape bits
	public static final int FEATURE_DEFAULT = 2147483623;
	
	/**
	 * Mask of integer for features.
	 */
	private final int mFeatures;
	
	/**
	 * CONSTRUCTOR
	 */	
	public BaseActivity() {
		// FEATURE_DEFAULT is 0x7FFFFFE7. It keeps bit 4 set, so onSetOrietation() still runs and
		// takes the orientation from the screenOrientation resource.
		this(FEATURE_DEFAULT);
	}
	
	public BaseActivity(int features) {
		// Only the FEATURE_DYNAMIC_RESOURCE bit reaches the super constructor, because it has to
		// be known before the activity exists.
		super(0 != (features & FEATURE_DYNAMIC_RESOURCE));
		mFeatures = features;
		
		// Track
		Tracer.track(this, TAG);
	}
	
	/**
	 * FLAG for differentiate a configuration change or activity destroying.
	 */
	private boolean mIsChangingConfigurations = false;
	@Override
	public boolean isChangingConfigurations() {
		// From API 11 the platform answers. Before that the answer is the flag set in
		// onRetainCustomNonConfigurationInstance().
		return Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT ?
				super.isChangingConfigurations() : mIsChangingConfigurations;
	}
	
	
	/**
	 * Object implementing Activity Decor support
	 */
	private ActivityDecorHelper mDecor = null;

	/**
	 * Object keeping Framework initialization observer if any.
	 */
	private ServiceManager.InitializedListener mFrameworkObserver = null;
	
	/**
	 * Plugin for customizing the activity.
	 */
	private ActivityPlugin mPlugin = null;
	
	
	
	/**
	 * Apply theme resource to activity.
	 * 
	 * @param theme The Theme object being modified.
	 * @param resid The style resource describing the theme.
	 * @param first Whether this is the first time the theme resource is being applied.
	 */
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		
		// Call plugin
		if (null != mPlugin) {
			mPlugin.onApplyThemeResource(this, theme, resid, first);
		}
	}

	/**
	 * Try apply custom handler of back key on hardware keys pressed.
	 * 
	 * @see Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		if (!onCustomBackPressed()) {
			super.onBackPressed();
		}
	}
	
	/**
	 * Apply configuration changes to the package context.
	 * 
	 * @see Activity#onConfigurationChanged(Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Call plugin
		if (null != mPlugin) {
			mPlugin.onConfigurationChanged(this, newConfig);
		}
	}
	
	/**
	 * Sets the orientation and creates the plugin according to the feature flags.
	 * 
	 * @see BaseActivity#onCreate(Bundle)
	 */
	@SuppressWarnings("static-access")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Set orientation according to features flags 
		if (FEATURE_FIXED_ORIENTATION == (mFeatures & FEATURE_FIXED_ORIENTATION)) {
			// This runs before super.onCreate() so the requested orientation is in place before
			// any content is built.
			onSetOrietation();
		}
		
		// Create plugin
		if (FEATURE_PLUGIN == (mFeatures & FEATURE_PLUGIN)) {
			// mPlugin stays null unless FEATURE_PLUGIN is set, and every forwarding method below
			// checks for that null.
			mPlugin = onCreatePlugin();
		}
		
		if (null != mPlugin) {
			// The plugin gets onPreCreate() before the inherited onCreate(), so it can act before
			// any content exists.
			mPlugin.onPreCreate(this, savedInstanceState);
		}
		
		// Call inherited
		super.onCreate(savedInstanceState);
		
		if (null != mPlugin) {
			mPlugin.onCreate(this, savedInstanceState);
		}
		
		// Check framework initialization state here
		final ServiceManager serviceManager = ServiceManager.getInstance(this);
		if (!serviceManager.isInitialized()) {
			// While the framework is still initializing, a progress overlay covers the screen on
			// layer 6 until the framework reports it is ready.
			onFrameworkInitializing();
		}
	}
	
	/**
	 * Prepare the Screen's standard options menu to be displayed.
	 * 
	 * @see Activity#onCreateOptionsMenu(Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		if (null != mPlugin) {
			// The results are OR-ed, so the plugin is called even when super returns false, and
			// the menu shows if either side wants it.
			result |= mPlugin.onCreateOptionsMenu(this, menu);
		}
		return result;
	}
	
	/**
	 * Create plugin for customization.
	 * 
	 * @return An object of {@link ActivityPlugin} customizing the activity.
	 */
	protected ActivityPlugin onCreatePlugin() {
		final ActivityPluginManagerDelegate pluginManager = new ActivityPluginManagerDelegate(this);
		return pluginManager.createPlugin(this);
	}
	
	/**
	 * Optional custom override of {@link Activity#onBackPressed()}.<br>
	 * By default the plugin, if any, decides.
	 * 
	 * @return Handled or not.
	 *           <li> Handled   : Processed back key, stop deliver event. </li>
	 *           <li> Unhandled : Not processed back key, deliver event. </li>
	 */
	protected boolean onCustomBackPressed() {
		// Without a plugin the key is never handled here and falls through to the default back
		// action.
		return null != mPlugin && mPlugin.onCustomBackPressed();
	}
	
	/**
	 * Releases the framework observer and notifies the plugin.
	 * 
	 * @see Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Release framework initializing listener if any
		if (null != mFrameworkObserver) {
	        // The listener is removed on destroy so a late initialization callback cannot touch a
	        // destroyed activity.
	        ServiceManager.getInstance(this).removeListener(mFrameworkObserver);
	        mFrameworkObserver = null;
	    }
		
		// Call plugin
		if (null != mPlugin) {
			mPlugin.onDestroy(this);
		}
	}
	
	/**
	 * Perform when framework initializing, default will display a progress overlay
	 * until the framework is initialized.<br>
	 */
	protected void onFrameworkInitializing() {
		setLayerView(6, R.layout.progress_overlay);
		
		mFrameworkObserver = new ServiceManager.InitializedListener() {
           @Override
           public void onInitialized() {
               // onInitialized() may arrive off the UI thread, so the view change is posted to it.
               runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       removeLayerAllViews(6);
                   }
               });
           }
       };
       // The listener is stored in mFrameworkObserver so onDestroy() can remove it.
       ServiceManager.getInstance(this).addListener(mFrameworkObserver);
	}
	
	/**
     * Call to tell the applications that we are low on memory and want them to free
     * their caches if possible.
     * 
     * @see Activity#onLowMemory()
     */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		// Call plugin
		if (null != mPlugin) {
			mPlugin.onLowMemory(this);
		}
	}
	
	/**
	 * Called when a menu item is selected.
	 * 
	 * @see Activity#onMenuItemSelected(int, MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(int cfeatureId, MenuItem item) {
		// The plugin is asked only when super did not handle the item.
		return super.onMenuItemSelected(cfeatureId, item) ||
				(null != mPlugin && mPlugin.onMenuItemSelected(this, cfeatureId, item));
	}
	
	/**
     * This is called when a new intent is delivered.
     * 
     * @see Activity#onNewIntent(Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	// Call plugin
		if (null != mPlugin) {
			mPlugin.onNewIntent(this, intent);
		}
    }
    
    /**
     * This hook is called whenever the options menu is being closed (either by the user
     * canceling the menu with the back/menu button, or when an item is selected).
     * 
     * @see Activity#onOptionsMenuClosed(Menu)
     */
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		
		// Call plugin
		if (null != mPlugin) {
			mPlugin.onOptionsMenuClosed(this, menu);
		}
	}
	
	/**
	 * Called as part of the activity lifecycle when an activity is about to go into the background
	 * as the result of user choice.
	 * 
	 * @see Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// Call plugin
		if (null != mPlugin) {
			mPlugin.onPause(this);
		}
	}
	
	/**
	 * Perform plugin action after onCreate process.
	 * 
	 * @see Activity#onPostCreate(Bundle)
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Call plugin
		if (null != mPlugin) {
			mPlugin.onPostCreate(this, savedInstanceState);
		}
	}
	
	/**
	 * Perform plugin action after onResume process.
	 * 
	 * @see Activity#onPostResume()
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		// Call plugin
		if (null != mPlugin) {
			mPlugin.onPostResume(this);
		}
	}
	
	/**
	 * Prepare the Screen's standard options menu to be displayed.
	 * 
	 * @see Activity#onPrepareOptionsMenu(Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		if (null != mPlugin) {
			result |= mPlugin.onPrepareOptionsMenu(this, menu);
		}
		return result;
	}
	
	/**
     * This hook is called to prepare an open menu, similar to onPrepareOptionsMenu().
     * 
     * @see Activity#onPreparePanel(int, View, Menu)
     */
	@Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
		if (super.onPreparePanel(featureId, view, menu)) {
			// This check applies only to the options panel. Other panels are shown whenever super
			// allows.
			if (Window.FEATURE_OPTIONS_PANEL == featureId && null != menu){ 
				// Do not show the menu if no item is visible
				for (int i = menu.size() - 1; 0 <= i; --i) {
					if (menu.getItem(i).isVisible()) {
						return true;
					}
				}
				// The options panel is hidden when the menu is empty or has no visible item.
				return false;
				
			} else {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Interface for passing permission results.
	 * <pre>
	 * Callback method  'onRequestPermissionsResult' will be call with parameter containing
	 * results of the permission you requested.
	 * They are deliver in a order of required permissions and result.
	 * </pre> */
	public interface PermissionResult {
		
		/**
		 * Callback interface of requesting permissions
		 * 
		 * @param permissions permissions requested.
		 * @param granted If requested permission was granted.
		 * @param permissionsResult permissions get result(Version > M).
		 * @param resultDetail Details of the permission get result(Version > M).
		 */
		public void onRequestPermissionsResult (String[] permissions, boolean[] granted
				, String[] permissionsResult, boolean[] resultDetail);
	}
	
	/** Orientation values of the screenOrientation resource. */
	private static final int ORIENTATION_PORTRAIT = 1;
	private static final int ORIENTATION_LANDSCAPE = 2;

	private static final long REBUILD_MENU_DELAY = 10L;
	private static final String TAG = "BaseActivity";

	/**
	 * Holding the request code of current requests
	 */
	private int mReqCode;
	/**
	 * Map linking request code and permission result
	 */
	private SparseArray<PermissionResultWrapper> mResultListener = new SparseArray<PermissionResultWrapper>();
	
	/**
	 * 
	 *	Class representing permission result, contains permission requested and the onRequestPermissionResult function
	 */
	private class PermissionResultWrapper implements PermissionResult{
		
		/**
		 * 
		 * @param permissions permission requested
		 * @param listener on request permission result listener.
		 */
		private PermissionResultWrapper(String[] permissions, PermissionResult listener) {
			if (null == listener)
				throw new IllegalArgumentException();
			_permissions = permissions;
			_innerCallback = listener;
		}
		String[] _permissions;
		PermissionResult _innerCallback;
		
		/**
		 * Getter function for permission request
		 * @return permissions requested
		 */
		public String[] getPermissions() {
			return _permissions;
		}

		/**
		 * Action performed when the permission request returned
		 */
		public void onRequestPermissionsResult (String[] permissions, boolean[] granted, String[] permissionsResult, boolean[] resultDetail) {
			_innerCallback.onRequestPermissionsResult(permissions, granted, permissionsResult, resultDetail);
		}
	}
	
	
	/**
	 * Reports the current grant state of the permissions to the listener without asking the user.
	 * @param permissions permission requested.
	 * @param listener permission request result listener.
	 */
	private void callPermissionsResultDirect(String[] permissions, PermissionResult listener) {
		boolean[] result = new boolean[permissions.length];
		
		PackageManager pm = this.getPackageManager();
		String packageName = this.getPackageName();
		
		for (int i = 0, size = permissions.length; i < size; i ++) {
			result[i] = (pm.checkPermission(permissions[i], packageName) == PackageManager.PERMISSION_GRANTED);
		}
		
		// The direct path always passes empty arrays as the system-level result details.
		listener.onRequestPermissionsResult(permissions, result, new String[0], new boolean[0]);
	}
	
	/**
	 * Requests the permissions not granted yet and reports the result to the listener.
	 */
	public final void requestPermissions(String[] permissions, PermissionResult listener)
	{
		if (!PermissionUtil.isMNCAndAbove()) {
			// Before M, permissions are granted at install time, so the current state is reported
			// at once without a dialog.
			callPermissionsResultDirect(permissions, listener);
			return;
		}
			
		// Request codes cycle 1..999 and then 0. A request still pending 1000 calls later has its
		// listener replaced by put().
		mReqCode  = (mReqCode + 1) % 1000;
		
		mResultListener.put(mReqCode, new PermissionResultWrapper(permissions, listener));
		
		ArrayList<String> requests = new ArrayList<String>();
		for (String permission : permissions) {
			if (!PermissionUtil.hasSelfPermission(this, permission)) {
				requests.add(permission);
			}
		}
		
		// Only permissions not yet held are asked for. If none are missing, the listener is called
		// immediately with the current state.
		if (!requests.isEmpty()) {
			String[] toRequests = requests.toArray(new String[] {});
			try {
				// The method is looked up by reflection. On failure only a debug log is written
				// and the listener receives no callback.
				Method func = Activity.class.getMethod("requestPermissions", String[].class, int.class);
				func.invoke(this, toRequests, mReqCode);
			} catch (Exception e) {
				Logger.debug(TAG, "requestPermissions", e);
			}
		} else {
			callPermissionsResultDirect(permissions, listener);
		}
	}
	
	/**
	 * Callback function of Activity.requestPermissions
	 * @param requestCode request code of the permission request result.
	 * @param permissions 
	 * @param grantResults 
	 */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	
    Logger.debug(TAG, "onRequestPermissionsResult");
    for (String per : permissions)
        Logger.debug(TAG, per);
    for (int result : grantResults)
    	Logger.debug(TAG, "result " + result);
    	
    	boolean[] grant = new boolean[grantResults.length];
    	for (int i = 0; i < grant.length; i++) {
    		grant[i] = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
    	}
    	
    	// The entry is removed before the callback, so each request code is delivered at most
    	// once. Unknown codes are ignored.
    	PermissionResultWrapper listener = mResultListener.get(requestCode);
		mResultListener.remove(requestCode);
		if (listener != null) {
			String[] permissionList = listener.getPermissions();
			boolean[] allGrantResults = new boolean[permissionList.length];
			for (int i = 0; i < allGrantResults.length; i ++) {
				// All originally requested permissions are re-checked, including those already
				// granted and not sent to the system. The system arrays for the asked subset go in
				// the last two arguments.
				allGrantResults[i] = PermissionUtil.hasSelfPermission(this, permissionList[i]);
			}
			
			listener.onRequestPermissionsResult(permissionList, allGrantResults, permissions, grant);
		}
    }
	
	/**
	 * Rebuild Option menu if its an old version device.<br>
	 * <pre>
	 * Note:<br>
	 * This method try to construct an MenuBuilder with ApplicationContext.<br>
	 * There are fairly possible that onPrepareOptionsMenu() acquires Context to process.
	 * This may cause the NPE because we use ApplicationContext to get MenuBuilder object.
	 * </pre>
	 */
	private void rebuildOptionMenu() {
		// This rebuild applies only before API 11 and only while the activity is not finishing.
		if (isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Do rebuild only on Pre-honeycomb
			return;
		}
		Logger.debug(TAG, "rebuildOptionMenu()");
		
		try {
			// A throwaway menu is built through the internal MenuBuilder class via reflection. It
			// exists only to run the create and prepare callbacks, and is cleared afterwards.
			Class<?> cls = Class.forName("com.android.internal.view.menu.MenuBuilder");
			Constructor<?> constructor = cls.getDeclaredConstructor(new Class[]{Context.class});
			Menu rebuilt = (Menu) constructor.newInstance(getApplicationContext());
			
			// Rebuild menu of feature 0
			onCreatePanelMenu(0, rebuilt);
			onPreparePanel(0, null, rebuilt);
			
			rebuilt.clear();
			
		} catch(Exception ex) {
			// Level 3 is the debug level, so a failed rebuild is only logged, and the invalidate
			// below still runs.
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "rebuildOptionMenu(" + this.getClass().getName() + ")", ex);
			}
		}
		
		
		// Invalidate menu
		super.supportInvalidateOptionsMenu();
	}
	
	
	private Runnable mRebuildMenuAction;

	/**
	 * A single lazily created Runnable is reused, so removeCallbacks() can cancel a pending
	 * rebuild.
	 */
	private synchronized void ensureRebuildMenuAction() {
		if (null == mRebuildMenuAction) {
			mRebuildMenuAction = new Runnable() {
				@Override
				public void run() {
					rebuildOptionMenu();
				}
			};
		}
	}
	
	/**
	 * Override to implement more behaviors after {@link Activity#onRestoreInstanceState(Bundle)}}.
	 * 
	 * @param savedInstanceState The object which previous time stored from {@link #onSaveInstanceState(Bundle)}.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Call plugin
		if (null != mPlugin) {
			mPlugin.onRestoreInstanceState(this, savedInstanceState);
		}
	}
	
	/**
     * Called when the activity will start interacting with the user.
     * 
     * @see Activity#onResume()
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	// The activity's own title is applied again on every resume, so the plugin shows it.
    	setTitle(getTitle());
    	
    	// Call plugin
		if (null != mPlugin) {
			mPlugin.onResume(this);
		}
    }
	
    /**
	 * Called by the system, as part of destroying an activity due to a configuration change,
	 * when it is known that a new instance will immediately be created for the new configuration.
	 * 
	 * @see {@link Activity#onRetainCustomNonConfigurationInstance()}
	 */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	
    	// Set changes configuration flag
    	mIsChangingConfigurations = true;
    	
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
	/**
	 * Called to retrieve per-instance state from an activity before being killed
	 * so that the state can be restored in 
	 * {@link Activity#onCreate(Bundle)} or {@link Activity#onRestoreInstanceState(Bundle)}
	 * 
	 * @see Activity#onSaveInstanceState(Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Call plugin
		if (null != mPlugin) {
			mPlugin.onSaveInstanceState(this, outState);
		}
	}

	/**
	 * Configure activity's orientation.
	 */
	@SuppressWarnings("static-access")
	protected void onSetOrietation() {
		// The full mask 12 is tested first, so portrait wins when both fixed flags are set.
		if (FEATURE_FIXED_PORTRAIT == (mFeatures & FEATURE_FIXED_PORTRAIT)) {
			// Fixed portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
		} else if (FEATURE_FIXED_LANDSCAPE == (mFeatures & FEATURE_FIXED_LANDSCAPE)) {
			// Fixed landscape
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
		} else {
			// Auto orientation of resource value
			switch (getResources().getInteger(R.integer.screenOrientation)) {
			// Resource values other than 1 or 2 leave the requested orientation unchanged.
			case ORIENTATION_PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
				
			case ORIENTATION_LANDSCAPE:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			}
		}
	}

	/**
	 * The support library's action bar: none, as this is no AppCompat activity (it has the
	 * platform's action bar, getActionBar).
	 */
	public android.support.v7.app.ActionBar getSupportActionBar() {
		return null;
	}

	/**
	 * Called when the Activity becomes visible to the user.
	 * 
	 * @see Activity#onStart()
	 */
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Call plugin
		if (null != mPlugin) {
			mPlugin.onStart(this);
		}
    }
    
	/**
	 * Called when the Activity is no longer visible to the user.
	 * 
	 * @see Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Call plugin
		if (null != mPlugin) {
			mPlugin.onStop(this);
		}
	}
	
	/**
	 * Called when activity's title is changed.
	 * @see Activity#onTitleChanged(CharSequence, int)
	 */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
    	super.onTitleChanged(title, color);
    	
    	// Call plugin
		if (null != mPlugin) {
			mPlugin.onTitleChanged(this, title, color);
		}
    }
    
    /**
     * Called when the user interacts with the activity.
     * 
     * @see Activity#onUserInteraction()
     */
    @Override
    public void onUserInteraction() {
    	super.onUserInteraction();
    	
    	// Call plugin
		if (null != mPlugin) {
			mPlugin.onUserInteraction(this);
		}
    }
    
    /**
     * Called as part of the activity lifecycle when the activity is about to go into
     * the background as the result of user choice.
     * 
     * @see Activity#onUserLeaveHint()
     */
    @Override
    protected void onUserLeaveHint() {
    	super.onUserLeaveHint();
    	
    	// Call plugin
		if (null != mPlugin) {
			mPlugin.onUserLeaveHint(this);
		}
    }
	
	/**
	 * Set content view of base layer.
	 * 
	 * @param layoutResID Layout ID to be inflated. 
	 */
	@Override
	public void setContentView(int layoutResID) {
		// Content goes to layer 0 of the decor instead of the window. Super is not called, so
		// onContentChanged() is called here.
		setLayerView(0, layoutResID);
		onContentChanged();
	}
	
	@Override
	public void setContentView(View view) {
		setLayerView(0, view);
		onContentChanged();
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		setLayerView(0, view, params);
		onContentChanged();
	}

	/**
	 * Add activity content view to base layer.
	 * 
	 * @param view The view to be add to the layer.
	 * @param params Layout parameters for set layer
	 */
	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		addLayerView(0, view, params);
		onContentChanged();
	}
	
	@Override
	public View inflateLayerView(int layer, int resource) {
		// Each layer method installs the decor on first use, so the layers work no matter which
		// call comes first.
		if (null == mDecor) {
			installDecor();
		}
		return mDecor.inflateLayerView(layer, resource);
	}
	
	@Override
	public void addLayerView(int layer, View view, ViewGroup.LayoutParams params) {
		if (null == mDecor) {
			installDecor();
		}
		mDecor.addLayerView(layer, view, params);
	}
	
	@Override
	public View setLayerView(int layer, int layoutID) {
		if (null == mDecor) {
			installDecor();
		}
		return mDecor.setLayerView(layer, layoutID);
	}

	@Override
	public void setLayerView(int layer, View view) {
		if (null == mDecor) {
			installDecor();
		}
		mDecor.setLayerView(layer, view);
	}
	
	@Override
	public void setLayerView(int layer, View view, ViewGroup.LayoutParams params) {
		if (null == mDecor) {
			installDecor();
		}
		mDecor.setLayerView(layer, view, params);
	}
	
	@Override
	public void removeLayerView(int layer, View view) {
		if (null == mDecor) {
			installDecor();
		}
		mDecor.removeLayerView(layer, view);
	}
	
	@Override
	public void removeLayerAllViews(int layer) {
		if (null == mDecor) {
			installDecor();
		}
		mDecor.removeLayerAllViews(layer);
	}

	/**
	 * Use framework default Activity Decor layout.
	 */
	private void installDecor() {	
		// Setup activity decor.
		super.setContentView(R.layout.activity_decor);
		// A floating window replaces the standard decor layout with the floating one.
		if (getWindow().isFloating()) {
			super.setContentView(R.layout.activity_decor_floating);
		}
		// The helper is created only after the layout is set.
		mDecor = new ActivityDecorHelper(this);
	}

	/**
	 * Invalidates the option menu.
	 * <p>
	 * Before Honeycomb(11) the menu is additionally rebuilt shortly after,
	 * on the UI thread.
	 */
	@Override
	public void supportInvalidateOptionsMenu() {
		super.supportInvalidateOptionsMenu();

		if (isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Do rebuild only on Pre-honeycomb
			return;
		}
		
		ensureRebuildMenuAction();
		// Removing before posting coalesces repeated invalidations within 10 ms into one rebuild.
		UiThreadUtils.removeCallbacks(mRebuildMenuAction);
		UiThreadUtils.postDelayed(mRebuildMenuAction, REBUILD_MENU_DELAY);
	}
	
	/**
	 * Invalidates the option menu without rebuilding it on older devices.
	 */
	public void invalidOptionMenu() {
		// This invalidates without scheduling the pre-API 11 rebuild.
		super.supportInvalidateOptionsMenu();
	}

}
