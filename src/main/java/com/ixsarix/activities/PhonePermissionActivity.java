/*
 * Asks for phone-state permission and shuts the app down if the user refuses. onCreate builds a
 * denial dialog that cannot be cancelled, then launches a guide screen for a result. If the guide
 * returns RESULT_OK, the system permission request follows, and its answer arrives in
 * onRequestPermissionsResult. A grant marks the check complete and finishes. A refusal, or leaving
 * the guide any other way, shows the dialog. Its OK button expires the product and calls
 * forceAppExit2, which finishes activities, stops services, removes the icon and posts a kill of
 * the process to the UI thread. The dialog builder must exist before either result arrives.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.defaults.Reflection;
import com.intel.android.defaults.Name;
import com.alvavo.csp.services.CSPSchedulerService;
import com.zenrivio.activitystack.ActivitySelectors;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.android.siteadvisor.service.SiteAdvisorService;
import com.zenrivio.csp.service.CSPClientService;
import com.zenrivio.csp.service.GcmIntentService;
import com.zenrivio.subscription.SubscriptionQueryIntentService;
import com.zenrivio.sustention.SustentionService;
import com.zenrivio.vsm.ext.SBMGlobal;
import com.zenrivio.vsm_android_sbm.R;

import java.lang.reflect.Method;

public class PhonePermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String LOG_TAG = "PhonePermissionActivity";

    /**
     * Id for Permission guide activity.
     */
    private static final int INTENT_ID_PERMISSION_REQUEST = 123;

    /**
     * Holds only READ_PHONE_STATE; the same array goes to the guide screen and to the system
     * request.
     */
    private static String[] requiredPermissions = {
            android.Manifest.permission.READ_PHONE_STATE };

    /**
     *  Permission denied dialog builder object
     */
    private static AlertDialog.Builder permissionDeniedDialog;

    /**
     * Forcefully terminate the application.
     * 
     * @param context
     *            Application context.
     */
    public void forceAppExit2(Context context) {
        if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
            Logger.debug(LOG_TAG, "forceAppExit() called.");
        }

        // Finishes the activities matched by the Any selector before the services are stopped.
        ActivityStackDelegate activityDelegate = new ActivityStackDelegate(context);
        activityDelegate.finishActivities(ActivitySelectors.Any);

        // Each service is stopped by an explicit intent naming its class on the application
        // context.
        context.stopService(new Intent(context.getApplicationContext(), CSPClientService.class));
        context.stopService(new Intent(context.getApplicationContext(), CSPSchedulerService.class));
        context.stopService(new Intent(context.getApplicationContext(), GcmIntentService.class));
        context.stopService(new Intent(context.getApplicationContext(), SustentionService.class));
        context.stopService(new Intent(context.getApplicationContext(), SiteAdvisorService.class));

        context.stopService(new Intent(context.getApplicationContext(),
                SubscriptionQueryIntentService.class));

        SBMGlobal.cancelMemoryResidentIcon(getApplicationContext());

        // Passing null makes killAppProcess kill the process rather than rethrow; the kill is
        // posted, so when called on the UI thread it runs after this method has returned and
        // logged completion.
        killAppProcess(null);

        if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
            Logger.debug(LOG_TAG, "forceAppExit() completed.");
        }
    }

    public void showPermissionGuide() {
        Bundle bundle = new Bundle();

        // The title, description and permission list travel as extras of the guide intent under
        // these keys.
        bundle.putString("title", getString(R.string.phone_permission_confirm_dialog_title));
        if (requiredPermissions.length > 1) {
            bundle.putString("description",
                    getString(R.string.phone_permission_confirm_dialog_text));
        } else {
            bundle.putString("description",
                    getString(R.string.phone_permission_confirm_dialog_text));
        }

        bundle.putStringArray("permissions", requiredPermissions);

        // Launched by action name, so the guide is whichever activity handles this action;
        // CLEAR_TOP reuses an existing instance in the task and closes the activities above it.
        Intent intent = new Intent("mcafee.intent.action.permission_guide");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        // The guide's result comes back to onActivityResult under request code 123.
        startActivityForResult(intent, INTENT_ID_PERMISSION_REQUEST);
    }

    /**
     * Kill the current process, or rethrow the given exception if one is passed.
     */
    private void killAppProcess(final Exception sourceException) {
        // Posted, so the body runs on the UI thread after the work already queued there, whichever
        // thread calls this.
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (sourceException != null) {
                    // Wrapping and throwing from the posted runnable makes the exception surface
                    // on the UI thread rather than in the caller.
                    throw new RuntimeException(sourceException);
                } else {
                    try {
                        // Finds android.os.Process by name, gets this process id from myPid() and
                        // passes it to killProcess; both are static methods, hence the null
                        // receiver.
                        Class<?> clazz = Reflection.findClass(new Name("android.os.Process"));
                        Method amyPidMethod = Reflection.findMethod(clazz, new Name("myPid"), new Class[] {});
                        Method akillProcessMethod = Reflection.findMethod(clazz, new Name("killProcess"),
                                new Class[] { int.class });

                        akillProcessMethod.invoke(null, (Integer) amyPidMethod.invoke(null));
                    } catch (Exception e) {

                        // Any reflection failure is only logged, and the process keeps running.
                        Logger.error("ApplicationControl", "Unexpected error!", e);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes are ignored.
        if (requestCode == INTENT_ID_PERMISSION_REQUEST) {

            if (resultCode == RESULT_OK) {
                try {
                    if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Logger.debug(LOG_TAG, "Requesting PHONE permission from system");
                    }
                    // Request code 1 is the one onRequestPermissionsResult handles.
                    ActivityCompat.requestPermissions(this, requiredPermissions, 1);
                } catch (Exception e) {
                    if (Logger.isLoggable(LOG_TAG, Log.ERROR)) {
                        Logger.debug(LOG_TAG, "request permission failed", e);
                    }
                }

            } else {
                // Any result other than RESULT_OK, including backing out of the guide, leads to
                // the denial dialog.
                if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Logger.debug(LOG_TAG, "PHONE permission request ignored by user");
                }

                // permission denied case
                permissionDeniedDialog.show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
            Logger.debug(LOG_TAG, "onCreate()");
        }

        // Rebuilt on every onCreate into a static field, so it refers to the most recently created
        // instance of this activity.
        permissionDeniedDialog = new AlertDialog.Builder(this);

        permissionDeniedDialog.setTitle(getString(R.string.app_short_name));
        permissionDeniedDialog.setMessage(getString(R.string.phone_permission_denied_dialog_text));
        // Not cancelable, so the OK button is the only way out of the dialog.
        permissionDeniedDialog.setCancelable(false);
        permissionDeniedDialog.setNeutralButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The product is expired before the app is shut down.
                        SBMGlobal.expireProduct(PhonePermissionActivity.this);
                        forceAppExit2(PhonePermissionActivity.this);
                    }
                });

        // savedInstanceState is not checked, so the guide is launched again whenever the activity
        // is recreated.
        showPermissionGuide();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, as when the request is interrupted, is handled as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Logger.debug(LOG_TAG, "PHONE permission request granted by user");
                    }

                    // On a grant the notification is hidden, the phone check is marked done and
                    // the activity finishes without setting a result.
                    SBMGlobal.hidePermissionNotification(this);

                    // set the permission state as checked for Phone
                    SBMGlobal.setPhonePermissionCheckComplete();

                    finish();

                } else {
                    if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Logger.debug(LOG_TAG, "PHONE permission request denied by user");
                    }

                    permissionDeniedDialog.show();
                }
                return;
            }
        }
    }
}
