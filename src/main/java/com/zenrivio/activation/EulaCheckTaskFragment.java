/*
 * Gates entry to the app as a task fragment. A secondary device user is sent to SubUserActivity,
 * and an admin user who has not accepted the EULA is sent to WelcomeActivity. Anyone else finishes
 * the task at once. Both launches forward the host activity's extras and wait for a result.
 * onActivityResult lets the task finish only when the EULA screen returns RESULT_OK. Every other
 * outcome, including any result from the sub-user screen, closes all tracked activities and ends
 * the process.
 */
package com.zenrivio.activation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;

import com.zenrivio.activitystack.ActivitySelectors;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.ixsarix.activities.SubUserActivity;

public class EulaCheckTaskFragment extends TaskFragment {
    private static final String TAG = "EulaCheckTaskFragment";
    /**
     * These request codes tell the two launches apart in onActivityResult.
     */
    public static final int REQUEST_CODE_EULA = 100001;
    public static final int REQUEST_CODE_SUBUSER = 200002;

    @Override
    public void execute() {
        final Activity activity = getActivity();
        // With no attached activity there is nothing to launch from, so the task just finishes.
        if (activity != null) {
            if (!isAdminUser()) {
                final Intent intent = new Intent(activity.getApplicationContext(),
                        SubUserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                final Bundle extras = activity.getIntent().getExtras();
                if (extras != null) {
                    intent.putExtras(extras);
                }
                startActivityForResult(intent, REQUEST_CODE_SUBUSER);
            } else {
                final RegPolicyManager policyManager = RegPolicyManager.getInstance(activity);
                // A null policy manager is treated like an accepted EULA, and the task finishes.
                if (policyManager != null && !policyManager.hasEULABeenAccepted()) {
                    final Intent intent = new Intent(activity.getApplicationContext(),
                            WelcomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    final Bundle extras = activity.getIntent().getExtras();
                    if (extras != null) {
                        intent.putExtras(extras);
                    }
                    startActivityForResult(intent, REQUEST_CODE_EULA);
                } else {
                    finish();
                }
            }
        } else {
            finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isAdminUser() {

        // Starts as true, so devices below API 17 count as admin, since multiple users arrived in
        // that release.
        boolean isAdmin = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // User manager is available.
            final UserHandle user = android.os.Process.myUserHandle();
            final UserManager um = (UserManager) getContext().getSystemService(Context.USER_SERVICE);
            if (um != null) {
                final long serialNumber = um.getSerialNumberForUser(user);
                // Only user serial number 0 counts as admin. A missing UserManager makes the user
                // count as not admin.
                isAdmin = (serialNumber == 0);
            } else {
                isAdmin = false;
            }
        }
        return isAdmin;

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // This is the only combination that finishes the task normally.
        if (requestCode == REQUEST_CODE_EULA && resultCode == Activity.RESULT_OK) {
            finish();
        } else {
            // need to immediate kill self
            final Activity activity = getActivity();
            if (activity != null) {
                final ActivityStackDelegate delegate = new ActivityStackDelegate(
                        activity.getApplicationContext());
                // Every tracked activity is closed before the process is killed, so none stays on
                // screen.
                delegate.finishActivities(ActivitySelectors.Any);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
