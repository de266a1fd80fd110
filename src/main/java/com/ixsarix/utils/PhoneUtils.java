package com.ixsarix.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;
import com.zenrivio.activation.ActivationManager;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.provider.Product;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.Indexer;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.BackupStateReset;
import com.ixsarix.core.BatteryLevelReceiver;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.managers.CluStateChecker;
import com.ixsarix.managers.CluStateListener;
import com.ixsarix.managers.DeviceManager2;
import com.ixsarix.restore.RestoreManager;

import java.lang.reflect.Method;

public class PhoneUtils {

	private static android.os.storage.IMountService mountService = null;

	public static BatteryLevelReceiver getBatteryReceiver() {
		return BatteryReceiverHolder.receiver;
	}

    @TargetApi(19)
	public static void allowSmsWrite(Context context) {
		if (DeviceIdUtils.getSdkVersion(context) >= 19) {
			try {
				Class<?> opsMgrClass = Class.forName("android.app.AppOpsManager");
            	Object opsMgr = context.getSystemService(Context.APP_OPS_SERVICE);
            	PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            	
            	int om_opWriteSMS = opsMgrClass.getField("OP_WRITE_SMS").getInt(null);
            	int om_mode_allowed = opsMgrClass.getField("MODE_ALLOWED").getInt(null);

            	Method setMode = opsMgrClass.getDeclaredMethod("setMode", int.class, int.class, String.class, int.class);

            	setMode.invoke(opsMgr, om_opWriteSMS, packageInfo.applicationInfo.uid, context.getPackageName(), om_mode_allowed);

            } catch (NoSuchMethodError e) {
            	Logger.debug("PhoneUtils", "Exception reflecting on setMode method. " + e.getMessage());

            } catch (Exception e) {
            	Logger.debug("PhoneUtils", "Exception attempting to get SMS write permisson : " + e.getMessage());
            }
		}
	}

	public static void launchUptradeUrl(Context context, String url) {
		if (TextUtils.isEmpty(url)) {
			if (Logger.isLoggable("PhoneUtils", Log.ERROR)) {
				Logger.error("PhoneUtils",
						"error in parsing provided url; url is=" + url);
			}
			return;
		}
		
		if (Logger.isLoggable("PhoneUtils", Log.DEBUG)) {
			Logger.debug("PhoneUtils", "launching uptrade url=" + url);
		}
		
		ConfigManager cfgMgr = ConfigManager.getInstance(context);
		if (cfgMgr
				.getBooleanConfig(ConfigManager.Configuration.ADD_PRODUCT_KEY_PARAM_TO_UPTRADE_URL)) {
			launchUptradeUrlAfterRegCheck(context, url);
		} else {
			openInBrowser(context, url);
		}
	}
	
	public static void launchUptradeUrlDefault(Context context) {
		String url = CommonPhoneUtils.getUptradeUrl(context);
		if (url == null) {
			return;
		}
		launchUptradeUrl(context, url);
	}

	public static void showDataConnectivityPopup(BaseFragment baseFragment,
			int requestCode) {
		NetworkInfo.State connectedState = CommonPhoneUtils
				.getDataConnectionState(baseFragment.getActivity().getApplicationContext());

		if (NetworkInfo.State.CONNECTED.equals(connectedState)) {
			baseFragment
					.startActivityForResult(
							QuaveVexIntents.NO_WIFI_POPUP
									.getIntent(baseFragment.getActivity()
											.getApplicationContext())
									.putExtra("HAS_DATA_CONNECTIVITY",
											true), requestCode);
			Logger.debug("PhoneUtils", "found data connectivity. give choice for user");
		} else {
			baseFragment
					.startActivityForResult(
							QuaveVexIntents.NO_WIFI_POPUP
									.getIntent(baseFragment.getActivity()
											.getApplicationContext())
									.putExtra("HAS_DATA_CONNECTIVITY",
											false), requestCode);
			Logger.debug("PhoneUtils", "returning without performing backup");
		}
	}
	
	public static void mountStorage(String path) {
		try {
			android.os.storage.IMountService mountvc = getMountService();

			Method method = mountvc.getClass().getMethod("mountVolume",
					String.class);
			if (method != null) {
				method.invoke(mountvc, path);
			} else {
				mountvc.mountVolume(path);
			}
		} catch (Exception ex) {
			Logger.error("PhoneUtils", "exception ", ex);
		}
	}
	
	public static void formatStorage(String path) {
		try {
			android.os.storage.IMountService mountvc = getMountService();
			if (mountvc != null) {
				Method[] aMethods = mountvc.getClass().getMethods();
				int nLength = aMethods.length;
				Class<?>[] paramClass = null;
				for (int nIndex = 0; nIndex < nLength; nIndex++) {
					Method oneMethod = aMethods[nIndex];
					String methodName = oneMethod.getName();
					if (methodName.equals("unmountVolume")) {
						paramClass = oneMethod.getParameterTypes();
						if (paramClass != null) {
							for (int nParam = 0; nParam < paramClass.length; nParam++) {
								Logger.debug("PhoneUtils", "param #" + nParam + " "
										+ paramClass[nParam]);
							}
						}
						break;
					}
				}

				Method method = mountvc.getClass().getMethod("unmountVolume",
						paramClass);
				if (method != null) {
					Object[] args;
					if (paramClass.length > 2) {
						args = new Object[3];
						args[0] = path;
						args[1] = true;
						args[2] = false;
					} else {
						args = new Object[2];
						args[0] = path;
						args[1] = true;
					}
					method.invoke(mountvc, args);
				}
				// Give the volume time to unmount before formatting.
				Thread.sleep(3 * 1000);
				method = mountvc.getClass().getMethod("formatVolume",
						String.class);
				if (method != null)
					method.invoke(mountvc, path);
				else
					mountvc.formatVolume(path);
			}
		} catch (Exception ex) {
			Logger.error("PhoneUtils", "Exception ", ex);
		}
	}

	private static android.os.storage.IMountService getMountService() {
		if (mountService == null) {
			try {
				Class<?> serviceManager = Class
						.forName("android.os.ServiceManager");
				Method methods[] = serviceManager.getDeclaredMethods();

				for (int i = 0; i < methods.length; i++) {
					Method method = methods[i];
					String methodName = method.getName();
					if (methodName.equals("getService")) {
						Object service = method.invoke(null, "mount");
						if (service != null) {
							mountService = android.os.storage.IMountService.Stub
									.asInterface((IBinder) service);
							break;
						}
					}
				}
			} catch (Exception ex) {
				Logger.error("PhoneUtils", "Exception ex", ex);
			}
		}
		return mountService;
	}

	public static void registerBatteryReceiver(Context context) {
		context.registerReceiver(
				getBatteryReceiver(),
				new IntentFilter(Intent.ACTION_BATTERY_LOW));
	}

	public static void unregisterBatteryReceiver(Context context) {
		try {
			context.unregisterReceiver(getBatteryReceiver());
		} catch (Exception e) {
			Logger.warn("PhoneUtils", "Exception", e);
		}
	}
	
	private static class BatteryReceiverHolder {
		private static final BatteryLevelReceiver receiver = new BatteryLevelReceiver();
	}

	private static void launchUptradeUrlAfterRegCheck(final Context context,
			final String url) {
		final String encKey = Product.getString(context,
				"product_encrypted_key");
		if (TextUtils.isEmpty(encKey)) { // if still not found, get it.
			new CluStateChecker(context, new CluStateListener() {

				@Override
				public void onCluStateChanged(int cluState) {
					if (Logger.isLoggable("PhoneUtils", Log.DEBUG)) {
						Logger.debug("PhoneUtils", "New clu state" + cluState);
					}
					if (context != null && context instanceof Activity) {
						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									switch (cluState) {
									case 4:
										addUptradeParams(context, url);
										break;
									default:
										break;
									}
								} catch (Exception e) {
									Logger.error("PhoneUtils", "exception", e);
								}
							}
						});
					}
				}
			}, null).start();
		} else {
			addUptradeParams(context, url);
		}
	}

	private static void addUptradeParams(Context context, String url) {
		ConfigManager cfgMgr = ConfigManager.getInstance(context);
		if (cfgMgr
				.getBooleanConfig(ConfigManager.Configuration.ADD_LOGINPARAM_TO_UPTRADE_URL)) {
			String loginParam = RegPolicyManager.getInstance(context)
					.getPhoneEmail();
			if (!StringUtils2.isValidEmail(loginParam)) {
				loginParam = ContactEmailUtils.getSetupEmailAddress(context);
			}
			loginParam = Uri.encode(loginParam);
			if (Logger.isLoggable("PhoneUtils", Log.DEBUG)) {
				Logger.debug("PhoneUtils",
						"Before altering login param in uptrade URL is - " + url);
			}
			int idxOfLoginParams = url.toLowerCase().indexOf("login=");
			if (idxOfLoginParams >= 0) {
				url = url.substring(0, idxOfLoginParams + 6) + loginParam
						+ url.substring(idxOfLoginParams + 6);
			}
		}
		if (cfgMgr
				.getBooleanConfig(ConfigManager.Configuration.ADD_PRODUCT_KEY_PARAM_TO_UPTRADE_URL)) { // add
																							// encrypted
																							// required
																							// key
																							// for
																							// epk
																							// param
			String encKey = Product.getString(context,
					"product_encrypted_key");
			if (Logger.isLoggable("PhoneUtils", Log.DEBUG)) {
				Logger.debug("PhoneUtils", "Before altering epk param in uptrade URL is - "
					+ url);
			}
			int idxOfEpkParams = url.toLowerCase().indexOf("epk=");
			if (idxOfEpkParams >= 0) {
				url = url.substring(0, "epk=".length() + idxOfEpkParams)
						+ encKey
						+ url.substring("epk=".length() + idxOfEpkParams);
			}
		}
		openInBrowser(context, url);
	}

	private static void openInBrowser(Context context, String url) {		
		if(!TextUtils.isEmpty(url) && !url.contains("http://") && !url.contains("https://")) {
			url = "http://" + url;
		}
		
		Uri uri = Uri.parse(url);
		if (Logger.isLoggable("PhoneUtils", Log.DEBUG)) {
			Logger.debug("PhoneUtils", "Browser Launching URL = " + uri);
		}
		Intent intent = new Intent("android.intent.action.VIEW", uri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			if (Logger.isLoggable("PhoneUtils", Log.ERROR)) {
				Logger.warn("PhoneUtils", "launchURLOnBrowser: ", e);
			}
		}
	}
	
	public static void clearAppData(Context context) {
		CommonPhoneUtils.prepareAppDataClear(context);
		context.deleteDatabase("QuaveVex");
		context.getSharedPreferences("QuaveVexAppConfig", Context.MODE_PRIVATE).edit().clear().commit();
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		context.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().clear().commit();
		Indexer.setInstanceToNull();
		PolicyManager.reload(context);
		ConfigManager.resetInstance(context);
		WSConfigManager.reload(context);
    	if(DeviceIdUtils.getSdkVersion(context) >= 8)
    		DeviceManager2.reset();
    	ActivationManager.setInstanceToNull();
		BackupManager.reset();
		BackupStateReset.reset();
		RestoreManager.reset();
		CommonPhoneUtils.finishAppDataClear(context);
	}
	
	public static boolean isExtendedActivationPassed(Context appContext) {
		boolean result = true;

		if (TextUtils.isEmpty(StateManager.getInstance(appContext)
				.getUserPIN())) {
			Logger.debug("PhoneUtils", "empty or null UserPIN");
			result = false;
		} else if (!StateManager.getInstance(appContext).isActivated()) {
			result = false;
		} else {

			String quaveVexBaseKey = null;
			String quaveVexEncKey = null;
			try {
				quaveVexBaseKey = ConfigManager.getInstance(appContext)
						.getConfig(ConfigManager.Configuration.ENC_BASE_KEY).getValue();
			} catch (UseConfigSpecificMethod ucsme) {
				Logger.warn("PhoneUtils", "Exception in nreading baseKey: " + ucsme.getMessage());
			}

			try {
				quaveVexEncKey = ConfigManager.getInstance(appContext)
						.getConfig(ConfigManager.Configuration.ENC_KEY).getValue();
			} catch (UseConfigSpecificMethod ucsme) {
				Logger.warn("PhoneUtils", "Exception in nreading encKeyFromServer: " + ucsme.getMessage());
			}

			Logger.debug("PhoneUtils",
					"isExtendedActivationTestPass. Base key: "
							+ (TextUtils.isEmpty(quaveVexBaseKey) ? "empty" : "set")
							+ "Server Key"
							+ (TextUtils.isEmpty(quaveVexEncKey) ? "empty" : "set"));
			if (TextUtils.isEmpty(quaveVexBaseKey)
					|| (TextUtils.isEmpty(quaveVexEncKey) || quaveVexBaseKey
							.equals(quaveVexEncKey))) {
				// Keys missing or identical: reset the application.
				Logger.debug("PhoneUtils", "I am here means problem, resetting the application");
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						ServiceManager.getInstance(appContext).resetAll();
					}
				});
				th.start();
				result = false;
			}
		}
		return result;
	}
}
