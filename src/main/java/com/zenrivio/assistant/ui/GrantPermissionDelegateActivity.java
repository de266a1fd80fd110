/*
 * Requests the permissions named in the launching intent and reports the ungranted ones both
 * before the request and after the result. When every permission is granted it fires the
 * PendingIntent supplied in the intent; otherwise it shows an error toast. Either way the activity
 * finishes once the result is handled.
 */
package com.zenrivio.assistant.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;

public class GrantPermissionDelegateActivity extends BaseActivity {
    private static final String TAG = "GrantPermissionDelegateActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onCreate this is" + this);
            Logger.debug(TAG, "onCreate savedInstanceState is" + savedInstanceState);
        }

        // Skipped when recreated from saved state, so a configuration change does not issue a
        // second request.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // The PendingIntent is fired only after every requested permission is granted, and may
            // be absent.
            final PendingIntent grantPermissionIntent = intent.getParcelableExtra("grant_permission_pending_intent");
            String[] permissionsToBeGranted = intent.getStringArrayExtra("permissions_to_be_granted");

            // report before requestPermissions() is called.
            String[] ungrantedPermissions = PermissionUtil.getUngrantedPermissions(this, permissionsToBeGranted);
            // The report is always labelled "Storage Cleanup", whoever launched this activity.
            PermissionUtil.sendEventReport(this, "Storage Cleanup", ungrantedPermissions, null);

            // need grant permissions
            requestPermissions(permissionsToBeGranted,
                    new PermissionResult() {
                        @Override
                        public void onRequestPermissionsResult(String[] permissions, boolean[] grantedStatus,
                                                               String[] ungrantedPermissions, boolean[] ungrantedGrantedStatus) {
                            // report after onRequestPermissionsResult() is called.
                            PermissionUtil.sendEventReport(GrantPermissionDelegateActivity.this,
                                    "Storage Cleanup",
                                    ungrantedPermissions,
                                    ungrantedGrantedStatus);

                            // The loop breaks at the first denied entry, so the toast is shown at
                            // most once.
                            if (!PermissionUtil.isAllTrue(grantedStatus)) {
                                int len = grantedStatus.length;
                                for (int i = 0; i < len; i++) {
                                    if (!grantedStatus[i]) {
                                        ToastUtils.makeText(getApplicationContext(), R.string.assistant_permission_toast_error, Toast.LENGTH_LONG).show();
                                        break;
                                    }
                                }
                            } else {
                                try {
                                    if (grantPermissionIntent != null) {
                                        // A canceled PendingIntent is ignored; the activity still
                                        // finishes.
                                        grantPermissionIntent.send();
                                    }
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }

                            // finish() is posted rather than called directly, so it runs after
                            // this result callback has returned.
                            UiThreadUtils.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    }
            );
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onDestroy this is" + this);
        }
    }
}
