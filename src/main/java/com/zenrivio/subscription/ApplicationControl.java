/*
 * Defines how an application object forces its own exit, and supplies a dialog key listener that
 * uses it. The listener consumes Back and Search. On Back it either asks the application context,
 * which must implement ApplicationControl, to exit, or, when no context was set, kills its own
 * process through reflection on android.os.Process. setContext must be given an Activity before
 * the dialog is shown for the first path to be taken.
 */
package com.zenrivio.subscription;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.intel.android.defaults.Reflection;
import com.intel.android.defaults.Name;

import java.lang.reflect.Method;

public interface ApplicationControl {

    public void forceAppExit(Context context);

    public static final class OnKeyListener implements DialogInterface.OnKeyListener {

        Context mContext = null;

        /**
         * Posts the kill to the UI thread; a non-null argument is rethrown there, wrapped in a
         * RuntimeException, instead of killing the process.
         */
        private void exit(Exception e) {
            UiThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (e != null) throw new RuntimeException(e);
                    try {
                        // Looks up myPid and killProcess reflectively and kills the current
                        // process with its own pid; any reflection failure is only logged, which
                        // leaves the app running.
                        Class<?> processClz = Reflection.findClass(new Name("android.os.Process"));
                        Method myPid = Reflection.findMethod(processClz, new Name("myPid"),
                                new Class<?>[]{ });
                        Method killProcess = Reflection.findMethod(processClz, new Name("killProcess"),
                                new Class<?>[]{ int.class });
                        killProcess.invoke(null, (int) ((Integer) myPid.invoke(null)));
                    } catch (Exception e) {
                        Logger.warn("ApplicationControl", "Unexpected error!", e);
                    }
                }
            });
        }

        /* (non-Javadoc)
         * @see android.content.DialogInterface.OnKeyListener#onKey(android.content.DialogInterface, int, android.view.KeyEvent)
         */
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                if (mContext == null) exit(null);

                else {
                    // mContext must be an Activity here, otherwise the cast throws
                    // ClassCastException.
                    Activity activity = (Activity) mContext;
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An application class that does not implement ApplicationControl
                                // makes this cast throw ClassCastException on the UI thread.
                                Context context = mContext.getApplicationContext();

                                // the application object implements ApplicationControl
                                ApplicationControl ctrl = (ApplicationControl) context;
                                ctrl.forceAppExit(context);
                            }
                        });
                    }
                }
                return true;
            }

            else if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                // Search is consumed without any action; returning true keeps the dialog from
                // handling it further.
                return true;
            }
            return false;
        }

        /**
         * Set the context instance if the listener is set to
         * the Activity instance.
         * <p>
         * Valid context types:
         * <ol>
         * <li> Activity </li>
         * </ol>
         * @param context
         */
        public OnKeyListener setContext(Context context) {
            // Returns this so the call can be chained onto construction.
            mContext = context;

            return this;
        }
    };
}
