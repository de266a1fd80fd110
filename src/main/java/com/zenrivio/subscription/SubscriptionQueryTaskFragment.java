/*
 * Runs the initial subscription query as a task fragment and supplies a dialog that ends the
 * application. execute starts a SubscriptionQueryBroadcastAsyncTask for application-broadcast
 * triggers, passing it the hosting activity and this fragment, and finish logs completion before
 * the base class handles it. The terminate dialog cannot be cancelled by the back key or by
 * touching outside it, and its OK button exits the application.
 */
package com.zenrivio.subscription;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.resources.R;

public class SubscriptionQueryTaskFragment extends TaskFragment {
    public static volatile ProgressDialog sProgressDlg = null;
    public static final long PROGRESS_BAR_DELAY_SECONDS = 2;
    public static final int TERMINATE_MMS_DIALOG_ID = 1;
    private static final String TAG = SubscriptionManagerImpl.getTag(SubscriptionQueryTaskFragment.class);

    public SubscriptionQueryTaskFragment() {
        super();
    }

    @Override
    public void execute() {
        if (Logger.isLoggable(TAG, 3)) {
            Logger.debug(TAG, "Started initial subscription query");
        }
        SubscriptionQueryBroadcastAsyncTask subscriptionQueryBroadcastAsyncTask = new SubscriptionQueryBroadcastAsyncTask(
                getActivity(), 480, this, SubscriptionQueryTriggerType.APPLICATION_BROADCAST, true);
        subscriptionQueryBroadcastAsyncTask.execute();
    }

    @Override
    public void finish() {
        if (Logger.isLoggable(TAG, 3)) {
            Logger.debug(TAG, "Completed initial subscription query");
        }
        super.finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Activity activity = getActivity();
        if (activity != null) {
            if (TERMINATE_MMS_DIALOG_ID == id) {
                final String terminateMessage = getString(R.string.mms_application_terminate_title);

                Dialog dialog = new AlertDialog.Builder(activity).setTitle(getString(R.string.app_short_name))
                        .setMessage(terminateMessage)
                        .setPositiveButton(R.string.ok_string, 1, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface arg0, final int arg1) {
                                // The exit runs on a new thread, not in the click callback. The
                                // application context must be an ApplicationControl, or the cast
                                // fails.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        Context context = activity.getApplicationContext();
                                        ApplicationControl app = (ApplicationControl) context;
                                        app.forceAppExit(context);
                                    }
                                }.start();
                            }
                        }).create();

                // Back and outside touches cannot cancel the dialog; key presses also go to
                // ApplicationControl's listener, bound to this activity.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener(new ApplicationControl.OnKeyListener().setContext(activity));

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }
}
