/*
 * Reuses the permission window to ask for permission to write system settings. onCreate replaces
 * the title, summary and tips action. Tapping tips saves the battery-optimize view with a
 * condition that holds once writing system settings is allowed, opens the system screen for this
 * package, shows a toast and closes the window.
 */
package com.zenrivio.assistant.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;

public class SystemSettingsWindow extends StoragePermissionWindow{

    private static final String TAG = "SystemSettingsWindow";

    /**
     * This condition is saved with the view. isMatched rechecks the permission on every call and
     * returns true once the app may write system settings.
     */
    private static class CondicationToShow implements FloatingWindowManager.Condication {

        private final Context mContext;

        CondicationToShow(Context context) {
            mContext = context;
        }

        @Override
        public boolean isMatched() {
            return PermissionUtil.canWriteSystemSettings(mContext);
        }
        
    }

    public SystemSettingsWindow(Context context) {
        super(context);
    }

    private void requestModifySystemSettingPermission() {
        String pkgName = getContext().getPackageName();
        // When the permission is already held, neither the settings screen nor the toast appears.
        if(!PermissionUtil.canWriteSystemSettings(getContext())){
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: data URI points the settings screen at this app's entry.
                intent.setData(Uri.parse("package:" + pkgName));
                getContext().startActivity(intent);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot open write settings screen", e);
            }
            // The toast appears only when the settings screen started. Any launch exception is
            // passed on to the caller.
            ToastUtils.makeText(getContext(),
                    R.string.assistant_ba_system_settings_toast, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public PendingIntent getPendingIntent() {
        // There is no follow-up intent, because this window replaces the tips action instead of
        // using the grant flow.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setTitle(R.string.assistant_ba_system_settings_title);
        setSummary(R.string.assistant_ba_system_settings_summary);
        setTips(R.string.assistant_permission_turn_on, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The view is saved before the request, so a later match can bring the battery
                    // view back. Any exception, including the IllegalStateException from a failed
                    // launch, is logged and skips finish, which leaves the window open.
                    FloatingWindowManager.getInstance(getContext()).saveView(
                            DetailsWindowManagerImpl.VIEW_NAME_BO,
                            new CondicationToShow(getContext()));
                    requestModifySystemSettingPermission();
                    finish();
                } catch (Exception e) {
                    Logger.d(TAG, "error", e);
                }
            }
        });
    }    
}
