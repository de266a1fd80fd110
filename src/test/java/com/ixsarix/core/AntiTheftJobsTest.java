package com.ixsarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;

import com.zenrivio.app.StartApp;
import com.zenrivio.command.Command;
import com.zenrivio.commandService.MMSServerInterface;
import com.zenrivio.commandService.SendCommandToServerThread;
import com.zenrivio.resources.R;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.sms.SmsSender;
import com.ixsarix.taskScheduler.SecurityQuestionUserTipSchedulerTask;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * The anti-theft jobs run from the app's start (the README's start command and steps): SMS and
 * server commands, a SIM change, a boot.
 */
@RunWith(RobolectricTestRunner.class)
public class AntiTheftJobsTest {

    private static final String FROM = "+15551234567";

    /**
     * Runs the start with the steps; what the runner prints. The app's policy store outlives an
     * earlier test in this JVM, so each start begins with a phone not activated and not locked.
     */
    private static String start(String steps) throws Exception {
        final PolicyManager policy = PolicyManager.sharedInstance(RuntimeEnvironment.getApplication());
        policy.setActivated(false);
        policy.setDeviceLocked(false, false);
        policy.setStoredLockCommand("");
        policy.setPtcmdWrongAttempt(0);
        return run(steps);
    }

    /** Runs the start with the steps, the app as earlier steps left it. */
    private static String run(String steps) throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setProperty("steps", steps);
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            new StartApp().b_splash();
        } finally {
            System.setOut(out);
            System.clearProperty("steps");
        }
        return printed.toString("UTF-8");
    }

    private static String reply(int text) {
        return "sms to " + FROM + ": " + RuntimeEnvironment.getApplication().getString(text);
    }

    @Test
    public void smsCommandsLockAndUnlockWithThePinOnlyOnceActivated() throws Exception {
        final String printed = start("sms:" + FROM + ":SECURE LOCK 123456;activated:123456;"
                + "sms:" + FROM + ":SECURE LOCK 654321;sms:" + FROM + ":SECURE LOCK 123456 Call me;"
                + "sms:" + FROM + ":SECURE UNLOCK 123456");
        final Application app = RuntimeEnvironment.getApplication();
        assertTrue(printed, printed.contains(reply(R.string.ws_not_activated_ack)
                .replace("{0}", PolicyManager.sharedInstance(app).getAppName())));
        assertTrue(printed, printed.contains(reply(R.string.ws_incorrect_pin_or_format_ack)));
        assertTrue(printed, printed.contains(reply(R.string.ws_lock_sms_plain_text_ack)));
        assertTrue(printed, printed.contains("Activity: com.ixsarix.activities.LockPhone\n"
                + "    shows: " + app.getString(R.string.ws_lock_header) + "\n    shows: Call me"));
        assertTrue(printed, printed.contains(reply(R.string.ws_unlock_ack)));
        assertFalse(PolicyManager.sharedInstance(app).isDeviceLocked());
        // the right PIN cleared the count of wrong ones
        assertTrue(0 == PolicyManager.sharedInstance(app).getPtcmdWrongAttempt());
    }

    @Test
    public void smsLocateAnswersWithTheGpsFix() throws Exception {
        final String printed = start("activated:123456;location:48.8584,2.2945;"
                + "sms:" + FROM + ":SECURE LOCATE 123456");
        assertTrue(printed, printed.contains("sms to " + FROM + ": "
                + RuntimeEnvironment.getApplication().getString(R.string.ws_location_sms_body,
                        "48.8584", "2.2945", "10.0", "", "", "", "")));
    }

    @Test
    public void theHeartbeatRunsTheServersCommandsAndAcksThem() throws Exception {
        final String printed = start("activated:123456;server:lk -m Lost phone|al;"
                + "send:com.zenrivio.vsm_android_sbm.schedule_hb;"
                + "alarm:com.zenrivio.vsm_android_sbm.start_heart_beat;wait:2");
        assertTrue(printed, printed.contains("server got: hb "));
        assertTrue(printed, printed.contains("server got: lk -y 1 -z 2"));
        assertTrue(printed, printed.contains("server got: al -y 1 -z 2"));
        assertTrue(printed, printed.contains("shows: Lost phone"));
    }

    @Test
    public void anotherSimLocksThePhone() throws Exception {
        final String printed = start("sim:310260000000001;activated:123456;sim:310260000000001;wait:3");
        assertFalse(printed, printed.contains("com.ixsarix.activities.LockPhone"));
        final String changed = run("sim:310260000000002;wait:3");
        assertTrue(changed, changed.contains("Activity: com.ixsarix.activities.LockPhone"));
        assertTrue(PolicyManager.sharedInstance(RuntimeEnvironment.getApplication()).isDeviceLocked());
    }

    @Test
    public void aStoredReplyHoldingADoubleColonIsResentWhole() {
        final Application app = RuntimeEnvironment.getApplication();
        PolicyManager.sharedInstance(app).resetStoredSMS();
        PolicyManager.sharedInstance(app).addSMSForResending(FROM, "Lost phone:: call me", 2, false);
        SmsSender.resendStoredSms(app, false);
        assertEquals("Lost phone:: call me", shadowOf(SmsManager.getDefault())
                .getLastSentMultipartTextMessageParams().getParts().get(0));
    }

    @Test
    public void theSecurityQuestionTipEndsItsOperationSoTheSchedulerStops() {
        final SchedulerService scheduler = Robolectric.buildService(SchedulerService.class).create().get();
        new SecurityQuestionUserTipSchedulerTask(scheduler, scheduler, null).execute();
        assertTrue(shadowOf(scheduler).isStoppedBySelf());
    }

    @Test
    public void aCommandTheSmsFallbackFailsToSendIsQueuedForRetry() {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        final StateManager state = StateManager.getInstance(app);
        final boolean approved = state.isSMSAprovedByUser();
        state.setSMSAprovedByUser(true);
        state.deleteAllCommand();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        final MMSServerInterface server = new MMSServerInterface(app, true);
        server.addCommand(new Command("lk") {
            @Override
            public void execute() {
            }

            @Override
            public String[] toStringOverSMS() {
                throw new IllegalStateException("no SMS form");
            }
        });
        new SendCommandToServerThread(server, app, (tag, description) -> { }).run();
        final String queued = state.getCommandQueue().toString();
        // The app's storage outlives the test: the queue and the user's SMS choice as before.
        state.deleteAllCommand();
        state.setSMSAprovedByUser(approved);
        assertEquals("[lk]", queued);
    }

    @Test
    public void bootRunsTheBootServiceForAnActivatedPhone() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        PolicyManager.sharedInstance(app).setPollingNextTime(0);
        start("sim:310260000000001;activated:123456;send:android.intent.action.BOOT_COMPLETED;wait:3");
        assertTrue(PolicyManager.sharedInstance(app).getBooleanPolicy("boot_received", false));
        // BootService set the phone up after the SIM check
        assertTrue(0 < PolicyManager.sharedInstance(app).getPollingNextTime());
    }
}
