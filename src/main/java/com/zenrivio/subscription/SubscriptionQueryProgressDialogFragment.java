/*
 * Indeterminate, non-cancelable progress dialog titled with the app name, shown while a
 * subscription is being checked. While it is shown, the dialog instance is published in the static
 * SubscriptionQueryTaskFragment.af, and onDismiss clears it. The host FragmentActivity is kept in
 * a static field, so hideProgressDialog can find this fragment by its tag without holding a
 * reference to it.
 */
package com.zenrivio.subscription;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.intel.android.log.Logger;
import com.zenrivio.wsstorage.StateManager;

public class SubscriptionQueryProgressDialogFragment extends DialogFragment {

    private static final String TAG = SubscriptionManagerImpl.getLogTag(SubscriptionQueryProgressDialogFragment.class);
    /**
     * Static, so hideProgressDialog can reach it; holds the attached host of type FragmentActivity until detach.
     */
    private static android.support.v4.app.FragmentActivity hostActivity = null;
    private DialogInterface.OnDismissListener onDismissListener = null;

    /**
     * Does nothing until a host of type FragmentActivity has attached, or when no fragment was added under this
     * tag.
     */
    public static void hideProgressDialog() {
        if (Logger.isLoggable(TAG, 3)) {
            Logger.debug(TAG, "Hide progress dialog called for: " + hostActivity);
        }

        SubscriptionQueryProgressDialogFragment queryProgressDialogFragment;

        if (hostActivity != null) {
            queryProgressDialogFragment = (SubscriptionQueryProgressDialogFragment) hostActivity.getFragmentManager().findFragmentByTag("SUBSCRIPTION_QUERY_PROGRESS_DIALOG");

            if (queryProgressDialogFragment != null) {
                DismissHelper.dismissSafely(queryProgressDialogFragment);
            }
        }

    }

    /**
     * Only a FragmentActivity host is recorded; any other host leaves the previous value in place.
     */
    @Override
    public void onAttach(Activity activity) {

        if (Logger.isLoggable(TAG, 3)) {
            Logger.debug(TAG, "Attaching to activity: " + activity.toString());
        }

        super.onAttach(activity);

        if (activity instanceof android.support.v4.app.FragmentActivity) {
            hostActivity = (android.support.v4.app.FragmentActivity) activity;
        }
    }

    /**
     * Title, message and dialog are all built from hostActivity, so this relies on onAttach, which
     * runs earlier in the fragment lifecycle, having stored a FragmentActivity.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (Logger.isLoggable(TAG, 3)) {
            Logger.debug(TAG, "Creating dialog");
        }

        String title = StateManager.getInstance(hostActivity).getAppName();
        String message = hostActivity.getString(com.zenrivio.resources.R.string.sub_query_checking_subscription);

        SubscriptionQueryTaskFragment.af = new ProgressDialog(hostActivity);

        SubscriptionQueryTaskFragment.af.setTitle(title);
        SubscriptionQueryTaskFragment.af.setMessage(message);

        SubscriptionQueryTaskFragment.af.setIndeterminate(true);
        // With cancelable and touch-outside cancel both off, the default back and outside-touch
        // handling leave the dialog open; key events go to the listener set below.
        SubscriptionQueryTaskFragment.af.setCancelable(false);
        SubscriptionQueryTaskFragment.af.setCanceledOnTouchOutside(false);

        SubscriptionQueryTaskFragment.af.setOnKeyListener((new DismissKeyListenerFactory.Builder().build(hostActivity)));

        return SubscriptionQueryTaskFragment.af;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        if (Logger.isLoggable(TAG, 3)) {
            Logger.debug(TAG, "Dismissing");
        }

        super.onDismiss(dialog);

        // Clears the shared reference so other code does not keep using a dismissed dialog.
        SubscriptionQueryTaskFragment.af = null;
    }

    @Override
    public void onPause() {
        if (Logger.isLoggable(TAG, 3)) {
            Logger.debug(TAG, "Pausing");
        }

        super.onPause();
    }

    @Override
    public void onDetach() {
        // Clears the field only if it still points to this fragment's own activity, so detaching
        // from an older host does not wipe a newer host's reference.
        if (hostActivity == getActivity()) {
            hostActivity = null;
        }
        super.onDetach();
    }

    /**
     * From API 12, dismissAllowingStateLoss lets the dialog be hidden after the host has saved its
     * state without throwing; on older versions, any throwable from dismiss is logged and
     * swallowed.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private static class DismissHelper {

        static void dismissSafely(SubscriptionQueryProgressDialogFragment dialog) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                dialog.dismissAllowingStateLoss();
            } else {
                try {
                    dialog.dismiss();
                } catch (Throwable e) {

                    if (Logger.isLoggable(TAG, 6)) {
                        Logger.error(TAG, "Exception occured while dismissing dialog. Exception: " + e.toString());
                    }
                }
            }
        }
    }
}
