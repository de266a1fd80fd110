/*
 * Reminds the user to set a screen lock when the device has no secure lock but does have a
 * front-facing camera. The constructor picks which URI to watch by platform level, and the
 * ContentObserver on that URI calls the inherited onChanged on each change, so updateVisibility is
 * evaluated again. updateVisibility first defers to the UserRegisteredNotificationMonitor check.
 * It then reads the lock state, either from a system setting on old platforms or from
 * DeviceManager2 on newer ones. showNotification posts only when hasFrontCamera finds a front
 * camera, and a tap opens the password or security settings through a helper-service pending
 * intent.
 */
package com.ixsarix.notification;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationHelperService;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.ixsarix.managers.DeviceManager2;
import com.ixsarix.utils.CommonPhoneUtils;

public class ScreenLockMonitor extends UserRegisteredNotificationMonitor {

    /**
     * This is set once in the constructor, and registerObserver watches it together with every URI
     * beneath it.
     */
    private final Uri lockSettingUri;
    /**
     * Callbacks are delivered on the AsyncExecutor handler rather than on the registering thread.
     * The same instance is removed in unregisterObserver.
     */
    private final ContentObserver contentObserver = new ContentObserver(AsyncExecutor.getHandler()) {
        @Override
        public void onChange(boolean selfChange) {
            onChanged(false, false);
        }
    };

    private ScreenLockMonitor(Context context) {
        super(context, R.integer.ws_ntf_lock_id);
        // Older platforms expose the lock pattern setting directly; newer ones go through the device manager
        if (CommonPhoneUtils.getSdkVersion(mContext) < 8) {
            lockSettingUri = Settings.System.getUriFor("lock_pattern_autolock");

        } else {
            lockSettingUri = DeviceManager2.getInstance(mContext).getAdminUri();
        }
    }

    public static void launch(Context context) {
        new ScreenLockMonitor(context).start();
    }

    @SuppressLint("NewApi")
    private boolean hasFrontCamera() {
        boolean hasFrontCam = false;
        // There are three paths. API 21 and up query camera2 for a lens facing front, API 9 to 20
        // use the legacy Camera info, and anything older skips the search and reports no front
        // camera.
        if (Build.VERSION.SDK_INT >= 21) {
            CameraManager cm = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            try {
                for (String cameraId : cm.getCameraIdList()) {
                    CameraCharacteristics cc = cm.getCameraCharacteristics(cameraId);
                    Integer cameraDirection = cc.get(CameraCharacteristics.LENS_FACING);
                    if (cameraDirection == CameraMetadata.LENS_FACING_FRONT) {
                        hasFrontCam = true;
                        break;
                    }
                }
                // This returns straight away once the search finishes, so the log line below is
                // reached on this path only when camera access throws.
                return hasFrontCam;
            } catch (CameraAccessException e) {
                // reported below as having no front facing camera
            }
        } else if (Build.VERSION.SDK_INT >= 9) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // The loop stops at the first front-facing camera. With zero cameras it does not run,
            // and the result stays false.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo == null) {
                    Logger.d("ScreenLockSettingMonitor", "No camera information available.");
                    return false;
                }
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    Logger.d("ScreenLockSettingMonitor", "Have front facing camera.");
                    hasFrontCam = true;
                    break;
                }
            }
        }

        if (!hasFrontCam) {
            Logger.d("ScreenLockSettingMonitor", "Does not have front facing camera.");
        }
        return hasFrontCam;
    }

    @Override
    protected boolean cancelNotification() {
        NotificationTray.getInstance(mContext).cancel(
                mContext.getResources().getInteger(R.integer.ws_ntf_lock_id));
        return true;
    }

    @Override
    protected String getFeatureUri() {
        return "ws.lock";
    }

    @Override
    protected void registerObserver() {
        super.registerObserver();
        mContext.getContentResolver().registerContentObserver(
                lockSettingUri, true, contentObserver);
    }

    @Override
    protected boolean showNotification(boolean isOnlyUpdate) {
        // Without a front camera nothing is posted and false is returned, even when
        // updateVisibility said the reminder is needed.
        if (hasFrontCamera()) {
            Notification notification = new Notification();

            notification.mId = mContext.getResources().getInteger(R.integer.ws_ntf_lock_id);
            notification.mPriority = mContext.getResources().getInteger(R.integer.ws_ntf_lock_prior);
            // Worked example: isOnlyUpdate true gives 4 | 1 = 5, and false gives 1.
            notification.mFlags = (isOnlyUpdate ? 4 : 0) | 1;
            notification.mTickerText = mContext.getText(R.string.ws_acenter_warning_inactivity_lock_main);
            notification.mContent = new NotificationDefaultContent(R.drawable.ws_lock,
                    mContext.getText(R.string.ws_acenter_warning_inactivity_lock_main),
                    mContext.getText(R.string.ws_acenter_warning_inactivity_lock_sub));

            // Platform level 8 and later open the system screen for choosing a new password. Older
            // levels fall back to the general security settings, and only they also get the toast
            // set below.
            String action = (Build.VERSION.SDK_INT >= 8) ?
                    DevicePolicyManager.ACTION_SET_NEW_PASSWORD : Settings.ACTION_SECURITY_SETTINGS;
            notification.mContentIntent = PendingIntent.getActivity(mContext, 0, new Intent(action),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationHelperService.PendingIntentBuilder builder =
                    new NotificationHelperService.PendingIntentBuilder(mContext,
                            3, notification.mId)
                            .setRedirectIntent(notification.mContentIntent);
            if (Build.VERSION.SDK_INT < 8) {
                builder.setToast(mContext.getString(R.string.ws_acenter_toast_no_lock));
            }
            // The wrapper replaces the direct settings intent, which remains only as its redirect
            // target.
            notification.mContentIntent = builder.getPendingIntent();

            NotificationTray.getInstance(mContext).notify(notification, mUpdateListener);
            return true;
        }
        return false;
    }

    @Override
    protected void unregisterObserver() {
        super.unregisterObserver();
        mContext.getContentResolver().unregisterContentObserver(contentObserver);
    }

    @Override
    protected boolean updateVisibility() {
        if (!super.updateVisibility()) {
            return false;
        }

        boolean toShow = false;
        // On old platforms a missing LOCK_PATTERN_ENABLED value defaults to 0 and so counts as no
        // lock. Any exception is logged and leaves the result false.
        if (CommonPhoneUtils.getSdkVersion(mContext) < 8) {
            try {
                toShow = (Settings.System.getInt(mContext.getContentResolver(),
                        Settings.System.LOCK_PATTERN_ENABLED, 0) == 0);
            } catch (Exception e) {
                Logger.e("ScreenLockSettingMonitor", "Excepting in trying to get LOCK_PATTERN_ENABLED", e);
            }
        } else {
            try {
                DeviceManager2 dm = DeviceManager2.getInstance(mContext);
                // When the app is not an active device admin, the lock state is never read and the
                // reminder stays hidden. Otherwise it shows only while the lock is not secured.
                if (dm.isAdminActive()) {
                    toShow = !dm.isLockSecured();
                }
            } catch (Exception e) {
                Logger.e("ScreenLockSettingMonitor", "Exception with device manager catched", e);
            }
        }
        return toShow;
    }
}
