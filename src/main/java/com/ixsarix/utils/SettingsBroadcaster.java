package com.ixsarix.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

public class SettingsBroadcaster {

	public static void broadcastSettingsChanged(Context context) {
		final boolean eBroadcast = ConfigManager.getInstance(context).getBooleanConfig(
				ConfigManager.Configuration.UPA_ENABLED);

		if (eBroadcast) {
			int isUninstallProtOn = CommonPhoneUtils.getUninstallProtectionState(context);
			if (isUninstallProtOn != 0) {
				return;
			}

			StateManager spm = StateManager.getInstance(context);
			String pin = spm.getUserPIN();
			Intent intent = QuaveVexIntents.fromString(
					QuaveVexIntents.CHANGED_SETTINGS_VER_1.toString()).getIntent(
					context);
			intent.setData(Uri.parse("pin:" + pin));
			context.sendBroadcast(intent);

			String spin = spm.getMasterPIN();
			intent = QuaveVexIntents.fromString(
					QuaveVexIntents.CHANGED_SETTINGS_VER_1.toString()).getIntent(
					context);
			intent.setData(Uri.parse("spin:" + spin));
			context.sendBroadcast(intent);

			String blackList = spm.getBuddyNumersAsString(false, false);
			intent = QuaveVexIntents.fromString(
					QuaveVexIntents.CHANGED_SETTINGS_VER_1.toString()).getIntent(
					context);
			intent.setData(Uri.parse("bl:list"));
			intent.putExtra("BL", blackList);
			context.sendBroadcast(intent);
		}
	}
	
	public static boolean isUninstallListenerIntent(String intentString) {
        int exists = intentString.indexOf("com.quavevex.uninstall_listener");
        return (exists != -1);
    }
}
