/*
 * Wraps Android device administration for the app as a process-wide singleton. It reports whether
 * WSDeviceReceiver is an active admin, builds the intent that asks the user to grant admin rights,
 * removes the admin, and checks whether the lock screen is secured. The system services and the
 * admin capability are obtained only on API level 8 and above; on lower levels those fields stay
 * null and isAdminActive returns false. notifyAdminChanged signals a content URI built from the
 * package name, starts the monitoring service and triggers an asynchronous license update.
 */
package com.ixsarix.managers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;

import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;
import com.zenrivio.activitystack.ActivityLauncherService;
import com.zenrivio.capability.CapabilityManager;
import com.zenrivio.capability.da.DeviceAdminCapability;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.resources.R;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.core.WSDeviceReceiver;

@TargetApi(8)
public class DeviceManager2  {
	/**
	 * Shared instance. reset() clears it, so the next getInstance builds a fresh one.
	 */
	private static DeviceManager2 instance = null;
	private static Uri adminUri = null;	
	Context context;
	ComponentName adminComponent = null;
	DevicePolicyManager policyManager = null;
	ActivityManager activityManager = null;
	DeviceAdminCapability adminCapability = null;
	
	private DeviceManager2(Context context) {
		if(CommonPhoneUtils.getApiLevel(context)>7)
		{
		policyManager = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		adminComponent = new ComponentName(context,
				WSDeviceReceiver.class);
		ServiceManager serviceManager = ServiceManager.getInstance(context);
		CapabilityManager cm = (CapabilityManager) serviceManager
				.getService("mfe:CapabilityManager");
		adminCapability = (DeviceAdminCapability) cm
				.getCapability("mfe:DeviceAdminCapability");
		}
	}

	/**
	 * On first creation the instance keeps the application context, not the caller's context. The
	 * else branch runs only when an existing instance has a null context.
	 */
	public static DeviceManager2 getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceManager2(context.getApplicationContext());
			instance.context=context.getApplicationContext();
		}
		else if(instance.context==null)
			instance.context=context;
			
		
		return instance;
	}

	public static void reset() {
		instance = null;
	}

	/**
	 * Synchronized so two threads do not build the URI at the same time; after the first call the
	 * stored value is reused.
	 */
	private static synchronized void initAdminUri(Context context) {
		if (adminUri == null) {
			adminUri = Uri.parse("content://"
					+ context.getApplicationInfo().packageName + "/da");
		}
	}
	
	/**
	 * Does nothing when the admin is already active; otherwise it hands the activity to the
	 * device-admin capability to request activation.
	 */
	public void enableAdmin(Activity activity) {
		Logger.debug("DeviceManager", "enableWSAdmin");
		if(!isAdminActive()){
			adminCapability.enableDeviceAdmin(activity);
		}
	}
	
	/**
	 * Any exception from removeActiveAdmin is logged and not rethrown.
	 */
	public void disableAdmin()
	{
		try{
				policyManager.removeActiveAdmin(adminComponent);
		}catch(Exception ex)
		{
			Logger.error("DeviceManager","disbaleDeviecAdmin: ",ex);
		}
		
	}

	/**
	 * The explanation shown to the user is the ws_device_admin_reason string with the app's short
	 * name substituted by String.format, then parsed as HTML.
	 */
	public Intent getAddAdminIntent() {
		String title = context.getResources().getString(R.string.app_short_name);
		CharSequence admindesc = Html.fromHtml(String.format(context.getString(R.string.ws_device_admin_reason),title));
		Intent di = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		di.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
		di.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, admindesc);
		Logger.debug("DeviceManager", "Device Admin Intent");
		return di;
	}

	public boolean isAdminActive() {
		boolean bActive = false;
		if(CommonPhoneUtils.getApiLevel(context)>7)
			bActive	= policyManager.isAdminActive(adminComponent);
		return bActive;
		
	}

	/**
	 * On Jelly Bean and later, isKeyguardSecure decides. On earlier versions, Ice Cream Sandwich
	 * and later first read the secure setting lockscreen.password_type, and a value equal to
	 * PASSWORD_QUALITY_SOMETHING returns true at once. Otherwise, or if that read fails, the
	 * result is whether the active password meets the current policy.
	 */
	@SuppressLint("NewApi")
	public boolean isLockSecured() {
		boolean r = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			KeyguardManager km = (KeyguardManager) context
					.getSystemService(Context.KEYGUARD_SERVICE);
			r = km.isKeyguardSecure();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				try {
					long type = Settings.Secure.getLong(context
							.getContentResolver(),
							"lockscreen.password_type");
					if (type == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
						return true;
					}
				} catch (Exception e) {
					Logger.warn("DeviceManager",
							"getLong(lockscreen.password_type)", e);
				}
			}

			r =  policyManager
					.isActivePasswordSufficient();
		}
		
		return r;
	}

	/**
	 * Sets this admin's required minimum password length to 0. DevicePolicyManager accepts this
	 * only while the component is an active admin.
	 */
	public void clearPasswordMinLength() {
		policyManager.setPasswordMinimumLength(adminComponent, 0);
	}

	public Uri getAdminUri() {
		initAdminUri(context);
		return adminUri;
	}

	public void notifyAdminChanged() {
		initAdminUri(context);
		context.getContentResolver().notifyChange(adminUri, null);
		// The uninstall watch, which acts while the app is an administrator, follows the log.
		context.startService(QuaveVexIntents.MONITORING_SERVICE.getIntent(context));
		LicenseManagerDelegate manager = new LicenseManagerDelegate(context);
		manager.notifyLicenseChangedAsync();
	}
	
	/**
	 * FLAG_UPDATE_CURRENT lets a repeated call update an existing matching PendingIntent with the
	 * new extras.
	 */
	public PendingIntent getLauncherPendingIntent() {
		Intent intent = QuaveVexIntents.DEVICE_ADMIN_LAUNCHER.createIntent(context);
		return ActivityLauncherService.getPendingActivityIntent(context, intent, true,
        		PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
}
