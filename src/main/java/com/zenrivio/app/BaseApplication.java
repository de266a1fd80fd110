package com.zenrivio.app;

import android.app.ActivityManager;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.service.ServiceManager;
import com.intel.android.service.ServiceProvider;
import com.zenrivio.activitystack.ActivitySelectors;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.framework.DefaultFrameworkBuilder;
import com.zenrivio.plugin.PluginApplication;
import com.zenrivio.resources.R;
import com.zenrivio.subscription.ApplicationControl;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Base Application
 * 
 * <pre>
 * NOTE:
 * -To make sure BaseApplication works well, make sure AndroidManifest.xml of your project
 *  has specified the ApplicationInfo "BaseApplication".
 *  e.g.
 *  <AndroidManifest ... >
 *  ...
 *      <Application android:name="com.zenrivio.app.BaseApplication" >
 *  ...
 *      </Application>
 * ...
 *  </AndroidManifest>
 * 
 * the BaseApplication will then create framework with framework.xml file.
 * -To customize framework.xml file, add another xml resource to your project XML folder, 
 *  and override the method getFrameworkBluePrint() in your customized Application class defined in  
 *  AndroidManifest.xml
 * </pre>
 */
public class BaseApplication extends PluginApplication implements ApplicationControl {
	
	/**
	 * current process name (the package name in most cases, or the name defined in manifest)
	 */
	private final String getCurrentProcessName() {
		String name = null;
		try {
			// The process name is read through reflection on ActivityThread. If that fails, the
			// running processes list is searched by pid.
			Class<?> clazz = Class.forName("android.app.ActivityThread");
			Method method = clazz.getDeclaredMethod("currentActivityThread");
			Method method2 = clazz.getDeclaredMethod("getProcessName");
			Object thread = method.invoke(null);
			name = (String)method2.invoke(thread);
		} catch (Exception e) {
			int pid = android.os.Process.myPid();
			ActivityManager man = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procInfos = man.getRunningAppProcesses();
			if (procInfos != null) {
				for (ActivityManager.RunningAppProcessInfo info : procInfos) {
					if (info.pid == pid) {
						name = info.processName;
						break;
					}
				}
			}
		}
		// The result may be null if neither lookup finds the process.
		return name;
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install() is called after the base context is attached and before onCreate(),
		// so classes in secondary dex files can load.
		MultiDex.install(this);
	}
	
	/**
	 * Get blueprint of framework<br>
	 * You may override this method to give
	 * your own framework assets with
	 * specified resource id.<br>
	 * 
	 * @return The id ref of resource of your system blueprint
	 */
	protected int getFrameworkBluePrint() {
		return R.xml.framework;
	}
	
	/**
	 * Return Service builder object to assemble the framework services.
	 * 
	 * @return A new {@link DefaultFrameworkBuilder} for this application.
	 */
	protected ServiceProvider getFrameworkBuilder() {
		return new DefaultFrameworkBuilder(BaseApplication.this);
	}
	
	/**
     * Construct and Initialize framework.
     */
    protected void initializeFramework() {
    	final ServiceManager manager = ServiceManager.getInstance(this);
    	manager.initialize(getFrameworkBuilder(), getFrameworkBluePrint());
    }
    
    /**
     * Determine if current running process is a branch
     * of main process or just simply the main process.
     * 
     * @return true in branch process. false in main process.
     */
    protected boolean isBranchProcess() {
    	String reduce = this.getCurrentProcessName();
    	// The main process uses the name from ApplicationInfo. Any other name, including null,
    	// counts as a branch process.
    	return !TextUtils.equals(getApplicationInfo().processName, reduce);
    }
    
    /**
     * Call to create framework
     */
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Only the main process builds the framework. Branch processes skip initialization
    	// entirely.
    	if (!isBranchProcess()) {
	    	// Inflate service manager & wait until initialized
		    AsyncExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// Initialization runs on a background executor so onCreate() does not do the
					// full setup on the main thread.
					initializeFramework();
				}
			});
		    // The main thread blocks only until the services are inflated, not until they are
		    // initialized. BaseActivity covers the remaining wait with its overlay.
		    ServiceManager.getInstance(this).waitUntilInflated();
    	}
    }
    
    /**
     * Call to tell the applications that we are low on memory and want them to free
     * their caches if possible.
     */
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	
    	// Dispatch low-memory to fw
    	ServiceManager.getInstance(this).dispatchLowMemory();
    }

    /**
     * Finish every activity, then end the process (the subscription's exit dialogs call it).
     */
    @Override
    public void forceAppExit(Context context) {
        new ActivityStackDelegate(context).finishActivities(ActivitySelectors.Any);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
