package com.zenrivio.subscription.messages;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.fragment.DialogFragmentEx;
import com.zenrivio.subscription.SubscriptionManagerImpl;

/**
 * Custom dialog fragment class that handles the display of dialogs relating to subscription state changes.
 */
public class SubscriptionQueryResultHandlerDialogFragment extends DialogFragmentEx {

    private static final String TAG = SubscriptionManagerImpl
            .getTag(SubscriptionQueryResultHandlerDialogFragment.class);

    /**
     * Stays null if no initialized SubscriptionManagerImpl exists at attach time, and
     * onCreateDialog then returns null.
     */
    private MessageManager<?>                   mMessageManager       = null;
    private AlertDialog                         mDialog               = null;
    private DialogInterface.OnCancelListener    mCancelListener       = null;
    private DialogInterface.OnDismissListener   mDismissListener      = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        SubscriptionManagerImpl subscriptionManager = SubscriptionManagerImpl.getInitializedInstance(activity);
        if(subscriptionManager != null){
            mMessageManager = subscriptionManager.getMessageManager();
        }
    }

    /**
     * Clearing mDialog after the callback keeps onPause from cancelling a dialog that has already
     * gone.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
        mDialog = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built fresh from the message manager on every call, so its content
        // reflects the manager's state at that moment.
        if (mMessageManager != null) {
            mDialog = mMessageManager.buildDialog();
            if(mDialog == null)  {
                if (Logger.isLoggable(TAG, 5)) Logger.warn(TAG, "Unable to build dialog");
            }
        }

        return mDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }

        mDialog = null;
    }

    /**
     * mDialog is non-null only after onCreateDialog and until onCancel or onDismiss clears it.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Cancel any dialog still showing.
        if(mDialog != null) {
            mDialog.cancel();
        }
    }

    /**
     * Method used to set the dialog cancel listener for listening cancel operations
     *
     * @param listener - cancel listener for the dialog.
     * @return - A SubscriptionQueryResultHandlerDialogFragment object so that other parameters can be set.
     */
    public SubscriptionQueryResultHandlerDialogFragment setCancelListener(DialogInterface.OnCancelListener listener) {

        // Null is rejected, so once set a listener can be replaced but never cleared.
        if (listener == null) {
            throw new IllegalArgumentException(TAG + "Null dialog cancel listener");
        }
        mCancelListener = listener;
        return this;
    }

    /**
     * Method used to set dialog dismissal events
     *
     * @param listener - dialog dismissal listener for the dialog.
     * @return - A SubscriptionQueryResultHandlerDialogFragment object so that other parameters can be set.
     */
    public SubscriptionQueryResultHandlerDialogFragment setDismissListener(DialogInterface.OnDismissListener listener) {

        // Same rule as setCancelListener: null is rejected, so a set listener cannot be cleared.
        if (listener == null) {
            throw new IllegalArgumentException(TAG + "Null dialog dismiss listener");
        }
        mDismissListener = listener;
        return this;
    }
}
