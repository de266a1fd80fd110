/*
 * Uninstalls an infected app without user interaction by calling PackageManager.deletePackage
 * through reflection and blocking until the system reports the outcome. doAction creates a
 * PackageDeleteObserver for the target package and passes it to deletePackage. It then waits on
 * the observer's monitor until one of its callbacks marks it finished, and the recorded success
 * flag becomes the action's result. preAction admits the action only when DELETE_PACKAGES is
 * granted to this process.
 */
package com.zenrivio.dsf.threat.actions;

import android.Manifest;
import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.os.Process;

import com.intel.android.log.Logger;
import com.zenrivio.dsf.scan.core.Threat;

import java.lang.reflect.Method;

/**
 * Automatically delete infected application.
 */
public class SysDeleteAppAction extends DeleteAppAction {
    private static final String DESC = "Sys Delete Application";

    /**
     * Constructor of SysDeleteAppAction.
     * @param context
     */
    public SysDeleteAppAction(Context context) {
        super(context);
    }

    @Override
    protected boolean doAction(Threat threat) {
        String pkgName = threat.getInfectedObjID();

        boolean retval = false;
        try {
            // The method is looked up on the runtime class of the package manager with the
            // parameters (String, IPackageDeleteObserver, int); if the lookup or invoke throws,
            // the exception is logged and false is returned without waiting.
            Method method = getContext().getPackageManager().getClass()
                    .getMethod("deletePackage", new Class[] { String.class,
                            IPackageDeleteObserver.class, int.class });
            PackageDeleteObserver observer = new PackageDeleteObserver(pkgName);
            method.invoke(getContext().getPackageManager(), new Object[] {
                    pkgName, observer, Integer.valueOf(0) });
            // Blocks the calling thread until the observer has been notified.
            retval = observer.waitFinshed();
        } catch (Exception e) {
            Logger.d("SysDeleteAppAction", "exception: " + e.getMessage());
        }

        return retval;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    protected boolean preAction(Threat threat) {
        // Checked against this process's own pid and uid; without the permission the action is
        // refused regardless of content type.
        if (PackageManager.PERMISSION_GRANTED == getContext()
                .checkPermission(Manifest.permission.DELETE_PACKAGES,
                        Process.myPid(), Process.myUid()))
            return super.getSupportedContentTypes().contains(threat.getInfectedObjType());

        return false;
    }

    /**
     * Carries the delete result from the callback thread to the thread waiting in doAction; the
     * handoff uses mFinished and this object's monitor.
     */
    private final class PackageDeleteObserver extends
            IPackageDeleteObserver.Stub {
        private boolean mSucceeded = false;
        private boolean mFinished = false;

        private final String mPkgName;

        public PackageDeleteObserver(String pkgName) {
            mPkgName = pkgName;
        }

        private void notifyFinished() {
            synchronized (this) {
                mFinished = true;
                this.notifyAll();
            }
        }

        @Override
        public void packageDeleted(String packageName, int returnCode) {
            // Callbacks for other packages are ignored, so they neither set the result nor wake
            // the waiter.
            if (packageName.equals(mPkgName)) {
                int DELETE_SUCCEEDED = 1;
                try {
                    // The success code is read reflectively from the package manager's class; if
                    // that lookup fails, the default of 1 is compared instead.
                    DELETE_SUCCEEDED = getContext().getPackageManager()
                            .getClass().getField("DELETE_SUCCEEDED")
                            .getInt(null);
                } catch (Exception e) {
                }

                // Must be set before notifyFinished, because the waiter reads it right after
                // waking under the same monitor.
                mSucceeded = DELETE_SUCCEEDED == returnCode;
                notifyFinished();
            }
        }

        public void packageDeleted(boolean succeeded) {
            mSucceeded = succeeded;
            notifyFinished();
        }

        public boolean waitFinshed() {
            synchronized (this) {
                // Loops so that a wakeup before mFinished is set goes back to waiting; interrupts
                // are swallowed and waiting resumes.
                while (!mFinished) {
                    try {
                        this.wait();
                    } catch (Exception e) {
                    }
                }
                return mSucceeded;
            }
        }
    }
}
