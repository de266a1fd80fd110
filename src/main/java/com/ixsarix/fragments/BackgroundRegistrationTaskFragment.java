/*
 * Runs a background registration step only when StateManager reports that background registration
 * is on; otherwise the task ends at once. When it runs, it registers a receiver for the
 * login-result broadcast, shows an indeterminate progress dialog and starts a timeout thread.
 * Whichever comes first ends the task: the broadcast, which also cancels the thread, or the
 * thread's exit callback with id 1. Both paths meet in finishBackgroundRegistration, which posts
 * cleanup to mHandler. mHandler is created only in startBackgroundRegistration, so the finish path
 * has to come after that call.
 */
package com.ixsarix.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.core.ServerTimeoutThread;

/**
 * Task fragment which will be executed for Background registration
 * 
 */
public class BackgroundRegistrationTaskFragment extends TaskFragment implements
        ServerTimeoutThread.TimeoutListener, ServerTimeoutThread.ServerErrorListener {

    /**
     * Kept as the application context so the receiver is registered and unregistered on the same
     * context.
     */
    private Context mContext;
    /**
     * Dismissed and set to null in the cleanup runnable, so a second cleanup pass skips it.
     */
    private ProgressDialog mProgressDialog;
    private IntentFilter mIntentFilterix;
    /**
     * Set to null once the receiver cancels it, so the thread is not cancelled twice.
     */
    private ServerTimeoutThread mTimeTimeoutThread;
    private RegResultReceiver mReceiver;
    /**
     * Created in startBackgroundRegistration on the calling thread's looper; cleanup is posted
     * here so it runs on that thread even when the timeout thread triggers it.
     */
    private Handler mHandler;
    private static final String logTag = BackgroundRegistrationTaskFragment.class
            .getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
    }

    /**
     * Tick callbacks are ignored; only timeoutThreadExit can end the task.
     */
    @Override
    public void nextTick(int remainingTicks) {

    }

    @Override
    public void execute() {
        boolean lIsBackgroundReg = StateManager.getInstance(getActivity())
                .isBackgroundReg();
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "checBackgrondReg: lIsBackgroundReg:"
                    + lIsBackgroundReg);
        }
        /*
         * We will execute the task only if background registration is set to
         * true
         */
        if (true == lIsBackgroundReg) {
            startBackgroundRegistration();
        }
        else {
            // With the flag off, no receiver, dialog or thread is created, so there is nothing to
            // clean up.
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void startBackgroundRegistration() {
        Logger.debug(logTag, " checBackgrondReg called");
        // A no-argument Handler binds to the current thread's Looper, so this call must run on a
        // thread that has one.
        mHandler = new Handler();

        /*
         * We have to register with receiver to receive the status of
         * background registration
         */
        mReceiver = new RegResultReceiver();
        mIntentFilterix = new IntentFilter();
        mIntentFilterix
                .addAction("com.vodafone.setupwizard.LOGINRESULT");
        mIntentFilterix.addCategory(Intent.CATEGORY_DEFAULT);

        // Registered on the application context, and unregistered on that same context in the
        // cleanup runnable.
        mContext.registerReceiver(mReceiver, mIntentFilterix);

        mProgressDialog = ProgressDialog
                .show(getActivity(),
                        getString(R.string.ws_activation_prog_registration_title),
                        getString(R.string.ws_bg_registration_progress), true);

        ConfigManager lConfigManager = ConfigManager.getInstance(mContext);

        // The timeout is the configured loop-back seconds doubled and turned into milliseconds;
        // for example, 30 s gives 30*2*1000 = 60000 ms. The 1 is the same value timeoutThreadExit
        // compares against.
        mTimeTimeoutThread = new ServerTimeoutThread(lConfigManager
                .getIntegerConfig(ConfigManager.Configuration.LOOP_BACK_TIMEOUT_SECS) * 2 * 1000,
                1, this, null);
        mTimeTimeoutThread.start();

    }

    @Override
    public void timeoutThreadExit(int timeoutId) {
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, " timeoutThreadExit called:" + timeoutId);
        }
        // Any other id is ignored and leaves the dialog and receiver in place.
        if (1 == timeoutId) {
            finishBackgroundRegistration();
        }

    }

    /**
     * May be called from the timeout thread or from the receiver; the null checks inside the
     * runnable make a second call harmless.
     */
    private void finishBackgroundRegistration() {
        Logger.debug(logTag, " startNormalReg called:");
        if (null != mHandler) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (null != mProgressDialog) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered, so the null guard keeps it to one call.
                    if (null != mReceiver) {
                        Logger.debug(logTag, " unregister bg reg Receiver ");

                        mContext.unregisterReceiver(mReceiver);
                        mReceiver = null;
                    }

                    finish();
                }
            });
        }
        else {
            // If startBackgroundRegistration never ran, finish() is not reached on this path.
            Logger.debug(logTag, " handler null, some problem");
        }
    }

    class RegResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug("RegResultReceiver", " action :" + intent.getAction());
            }
            // The action is checked again even though the filter already limits delivery to it.
            if ("com.vodafone.setupwizard.LOGINRESULT".equals(intent
                    .getAction())) {
                Logger.debug("RegResultReceiver", " background reg finish");
                // Cancelling first stops the timeout from starting a second cleanup after this
                // one.
                if (null != mTimeTimeoutThread) {
                    mTimeTimeoutThread.cancelThread();
                    mTimeTimeoutThread = null;

                }
                finishBackgroundRegistration();
            }
        }
    }
}
