package com.zenrivio.csf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.service.ServiceManager;
import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.frame.FirewallBWList;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.utils.feature.FeatureManager;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.reminder.reject.RejectCallDB;
import com.zenrivio.utils.phone.standin.PhoneProviders;
import com.zenrivio.vsm.ext.SBMGlobal;
import com.zenrivio.wsstorage.StateManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The app of the call-filter tests as the start leaves it for a user who accepted the EULA (the
 * try behind the carrier licence check, as StartApp's), on a phone with its call log, contacts and
 * SMS providers, the filter's permissions granted; and the phone's side of calls.
 */
public final class CsfTestApp {
    static final String[] PERMISSIONS = {"android.permission.READ_PHONE_STATE",
            "android.permission.READ_CONTACTS", "android.permission.READ_CALL_LOG",
            "android.permission.READ_SMS"};

    private CsfTestApp() {
    }

    /** The app of this test with a framework of its own, built from the blueprint. */
    public static Application fresh() {
        final Application app = RuntimeEnvironment.getApplication();
        final ServiceManager framework = ReflectionHelpers.getStaticField(ServiceManager.class, "instance");
        if (null != framework && app == ReflectionHelpers.getField(framework, "context")) {
            framework.waitInitialization();
            return app;
        }
        // An earlier test's app may still take its licence on the executor's threads, which would
        // open the singletons below again for that app.
        final ThreadPoolExecutor executor = ReflectionHelpers.getStaticField(AsyncExecutor.class, "sPool");
        for (int i = 0; i < 100 && executor.getActiveCount() > 0; i++) {
            idle();
        }
        // Robolectric keeps static state between tests: the framework and the singletons of an
        // earlier test's app would serve this app with that app's context. This app gets its own,
        // built from the blueprint as BaseApplication builds it.
        ReflectionHelpers.setStaticField(ServiceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LicenseManagerDelegate.class, "sCachedInstance", null);
        for (Class<?> singleton : new Class<?>[] {FirewallFrame.class, FeatureManager.class,
                RejectCallDB.class, ReflectionHelpers.loadClass(CsfTestApp.class.getClassLoader(),
                "com.zenrivio.utils.phone.telephony.IncomingCallHook"),
                ReflectionHelpers.loadClass(CsfTestApp.class.getClassLoader(),
                "com.zenrivio.utils.phone.telephony.OutgoingCallHook")}) {
            ReflectionHelpers.setStaticField(singleton, "sInstance", null);
        }
        ReflectionHelpers.callInstanceMethod(app, "initializeFramework");
        ServiceManager.getInstance(app).waitInitialization();
        return app;
    }

    static Application start(boolean activated) {
        final Application app = fresh();
        PhoneProviders.install();
        shadowOf(app).grantPermissions(PERMISSIONS);
        RegPolicyManager.getInstance(app).setEULAAcceptance(true);
        app.getSharedPreferences("sbm_license_file", 0).edit().putInt("sbm_license_value", 0).commit();
        SBMGlobal.startSubscription(app);
        StateManager.getInstance(app).setActivated(activated);
        new LicenseManagerDelegate(app).notifyLicenseChangedAsync();
        // The components take the licence on the executor's thread.
        for (int i = 0; i < 100 && !FeatureManager.getInstance().isFeatureEnabled(
                FirewallFrame.Service.InCallFilter.getUri()); i++) {
            idle();
        }
        idle();
        return app;
    }

    static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The text of the latest toast (the app's toasts show their text in their own view). */
    static String toast() {
        final android.widget.Toast toast = ShadowToast.getLatestToast();
        return null == toast ? null : ((android.widget.TextView) ((android.view.ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
    }

    static FirewallBWList list(FirewallFrame.Service which) {
        return (FirewallBWList) FirewallFrame.getExistInstance().get().getService(which);
    }

    static void block(String number) throws IllegalAccessException {
        final BWItem item = new BWItem();
        item.mNumber = number;
        item.mNote = "";
        item.mMask = BWItem.MASK_ALL;
        list(FirewallFrame.Service.BlackList).add(item);
    }

    /** An incoming call rings; if the app does not end it, it ends unanswered. True when ended. */
    static boolean ring(Application app, String number) {
        final TelephonyManager phone = (TelephonyManager) app.getSystemService(app.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        final boolean ended = TelephonyManager.CALL_STATE_IDLE == phone.getCallState();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, number);
        final ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.DATE, System.currentTimeMillis());
        call.put(CallLog.Calls.DURATION, 0);
        call.put(CallLog.Calls.TYPE, ended ? CallLog.Calls.REJECTED_TYPE : CallLog.Calls.MISSED_TYPE);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        idle();
        return ended;
    }

    static void contact(Application app, String name, String number) {
        final ContentValues contact = new ContentValues();
        contact.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        contact.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contact);
        idle();
    }
}
