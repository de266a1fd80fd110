package com.ixsarix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.resources.R;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.fragments.FindDeviceJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The anti-theft screens' jobs from the app's start (README steps): the lock settings the lock
 * reads, the uninstall confirmation behind the PIN, the lock screen's forgot-PIN security
 * questions, help and about.
 */
@RunWith(RobolectricTestRunner.class)
public class AntiTheftScreensJobTest {

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void settingsStoreWhatTheLockAndTheUserSee() throws Exception {
        // a phone with telephony from the start (its device id keys the stored values)
        final String printed = FindDeviceJobTest.run("sms:+15551234567:hello;activated:123456;open:ACTION_SETTINGS;tap:Find Device;"
                + "tap:" + text(R.string.ws_pref_lock_msg_title) + ";type:" + text(R.string.ws_pref_lock_msg_title)
                + "=Found? Call 555 0100;tap:OK;back;open:ACTION_SETTINGS;tap:" + text(R.string.ws_pref_general_settings)
                + ";tap:" + text(R.string.ws_pref_edit_name_title) + ";type:" + text(R.string.ws_pref_edit_name_title)
                + "=Ann;tap:OK;back;sms:+15551234567:SECURE LOCK 123456");
        final Application app = RuntimeEnvironment.getApplication();
        assertEquals("Ann", PolicyManager.sharedInstance(app).getUserName());
        assertTrue(printed, printed.contains("Activity: com.ixsarix.activities.LockPhone\n    shows: "
                + text(R.string.ws_lock_header) + "\n    shows: Found? Call 555 0100"));
    }

    @Test
    public void uninstallAsksThePinOrLocksWhileTheAppIsAnAdmin() throws Exception {
        final String printed = FindDeviceJobTest.run("activated:123456;open:com.zenrivio.vsm_android_sbm.unintall_activity;"
                + "tap:" + text(R.string.uninstall_string) + ";type:" + text(R.string.enter_pin) + "=123456;tap:OK");
        assertTrue(printed, printed.contains("Activity: com.zenrivio.pinmanager.MainMenuPinActivity"));
        assertTrue(printed, printed.contains("act=android.intent.action.DELETE dat=package: } data package:"
                + RuntimeEnvironment.getApplication().getPackageName()));
        // a device administrator can't be removed: the branding's lock on giving up the administrator locks
        final String admin = FindDeviceJobTest.run("branding:LOCK_ON_DA_DISABLE=true;activated:123456;admin:on;tap:"
                + text(R.string.uninstall_string) + ";tap:" + text(R.string.uninstall_string));
        assertTrue(admin, admin.contains("Activity: com.ixsarix.activities.UninstallActivity"));
        assertTrue(admin, admin.contains("Activity: com.ixsarix.activities.LockPhone"));
        assertFalse(admin, admin.contains("act=android.intent.action.DELETE"));
    }

    @Test
    public void forgotPinOnTheLockScreenAnswersTheSecurityQuestions() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final List<Activity> started = new ArrayList<>();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { started.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.SECURITY_QUESTION_ENABLED, "true");
        StateManager.getInstance(app).setSecurityQuestions("0#Blue#1#Paris");
        final String printed = FindDeviceJobTest.run("activated:123456;sms:+15551234567:SECURE LOCK 123456;"
                + "tap:" + text(R.string.forgot_pin) + ";tap:" + text(R.string.ws_answer_security_question_title)
                + ";tap:" + text(R.string.ws_btn_continue_free));
        // the lock screen that shows the questions
        Activity lock = null;
        for (Activity a : started) {
            final View answer = a instanceof LockPhone ? a.getWindow().getDecorView().findViewById(R.id.answer2) : null;
            lock = null != answer && answer.isShown() ? a : lock;
        }
        final View screen = lock.getWindow().getDecorView();
        final String[] questions = app.getResources().getStringArray(R.array.ws_security_questions);
        assertTrue(printed, printed.contains("shows: " + questions[0]) && printed.contains("shows: " + questions[1]));
        // the stored answers (in any case) give a temporary PIN to change
        ((TextView) screen.findViewById(R.id.answer2)).setText("BLUE");
        ((TextView) screen.findViewById(R.id.answer3)).setText("paris");
        screen.findViewById(R.id.securityQuestionSubmit).performClick();
        final Intent change = shadowOf(lock).getNextStartedActivity();
        assertEquals("com.ixsarix.change_pin_from_temp_pin", change.getAction());
        assertEquals(PINUtils.PIN_CHECK.TEMP_PIN_CORRECT, PINUtils.verifyPIN(change.getStringExtra("com.ixsarix.temp_pin")));
    }

    @Test
    public void aSecondaryUserIsTurnedAwayAtTheStart() throws Exception {
        final android.os.UserManager users = (android.os.UserManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.USER_SERVICE);
        shadowOf(users).setSerialNumberForUser(android.os.Process.myUserHandle(), 10);
        try {
            final String printed = FindDeviceJobTest.run("");
            assertTrue(printed, printed.contains("Activity: com.ixsarix.activities.SubUserActivity"));
            assertTrue(printed, printed.contains("dialog shows: " + text(R.string.mue_dialog_message)));
        } finally {
            shadowOf(users).setSerialNumberForUser(android.os.Process.myUserHandle(), 0);
        }
    }

    @Test
    public void helpAndContactOpensAboutUs() throws Exception {
        final String printed = FindDeviceJobTest.run("open:com.zenrivio.vsm_android_sbm.help_contact;tap:"
                + text(R.string.menu_about));
        assertTrue(printed, printed.contains("Activity: com.ixsarix.activities.AboutUsActivity\n    shows: "
                + text(R.string.menu_about) + "\n    shows: " + text(R.string.app_long_name) + "\n    shows: Version "));
    }
}
