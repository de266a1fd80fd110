package com.zenrivio.pinmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ixsarix.standin.CommandServer;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.app.MainActivity;
import com.zenrivio.commandService.ServerCommandService;
import com.zenrivio.resources.R;
import com.zenrivio.sc.Screens;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Creating and changing the PIN: a PIN-protected pane with no PIN stored opens the create-PIN
 * screen, whose PIN goes to the command server (UU) and is stored when the server answers; a
 * short or mismatched PIN is refused. The change-PIN screen refuses a wrong old PIN and sends the
 * new one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PinJobTest {

    private CommandServer mServer;
    private Application mApp;

    /** The phone activated with the command server stand-in, which holds its key. */
    private Application activated() throws Exception {
        final Application app = Screens.started();
        mApp = app;
        final ConfigManager config = ConfigManager.getInstance(app);
        mServer = CommandServer.start(8080, new File(app.getCacheDir(), "command-server"),
                config.getStringConfig(ConfigManager.Configuration.BUILD_TAG), "01", "3C4F8A21D09B6E57A1F2C3D4E5F60718");
        config.setConfig(ConfigManager.Configuration.ENC_KEY, "3C4F8A21D09B6E57A1F2C3D4E5F60718");
        config.setConfig(ConfigManager.Configuration.ENC_KEY_ID, "01");
        StateManager.getInstance(app).setActivated(true);
        StateManager.getInstance(app).setServerActivated(true);
        return app;
    }

    @After
    public void stopServer() {
        CommandServer.stop();
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** Waits (bounded) until the server received a command with the text and the PIN is stored. */
    private void awaitPinStored(String command, String pin) throws Exception {
        await(() -> received().contains(command) && PINUtils.PIN_CHECK.CORRECT_PIN == PINUtils.verifyPIN(pin));
        assertTrue(received(), received().contains(command));
        assertEquals(PINUtils.PIN_CHECK.CORRECT_PIN, PINUtils.verifyPIN(pin));
    }

    /** Runs the service that sends the queued commands until done holds (bounded). */
    private void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            // Android starts the service that sends the queued commands
            for (Intent start; null != (start = shadowOf(mApp).getNextStartedService()); ) {
                if (ServerCommandService.class.getName().equals(
                        mApp.getPackageManager().resolveService(start, 0).serviceInfo.name)) {
                    Robolectric.buildService(ServerCommandService.class, start).create().startCommand(0, i + 1);
                }
            }
            Screens.run(0.2);
        }
    }

    private String received() throws Exception {
        final File file = mServer.getReceivedFile();
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void aProtectedPaneWithoutPinCreatesOneWhichTheOldPinChanges() throws Exception {
        final Application app = activated();
        Screens.accessibilityOn(app);
        final MainActivity main = Screens.open(app, "mcafee.intent.action.main.privacy");
        Screens.tap(main, "App Lock");
        final Intent create = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CreatePinActivity.class.getName(),
                app.getPackageManager().resolveActivity(create, 0).activityInfo.name);
        final CreatePinActivity pin = Robolectric.buildActivity(CreatePinActivity.class,
                new Intent(create).setClassName(app, CreatePinActivity.class.getName())).setup().get();
        final View ok = pin.findViewById(R.id.button_submit);
        type(pin, R.id.enter_password_edit_text, "1234");
        type(pin, R.id.confirm_password_edit_text, "1234");
        assertFalse(ok.isEnabled());
        type(pin, R.id.enter_password_edit_text, "654321");
        type(pin, R.id.confirm_password_edit_text, "654320");
        ok.performClick();
        assertEquals(View.VISIBLE, pin.findViewById(R.id.pins_mismatch_error).getVisibility());
        assertFalse(pin.isFinishing());
        type(pin, R.id.confirm_password_edit_text, "654321");
        ok.performClick();
        assertTrue(pin.isFinishing());
        assertEquals(3, shadowOf(pin).getResultCode());
        awaitPinStored("-p 654321", "654321");

        // the change-PIN screen (settings, the lock screen's temporary PIN)
        final Intent intent = QuaveVexIntents.CHANGE_PIN.toIntent(app);
        assertEquals(ChangePinActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        final ChangePinActivity change = Robolectric.buildActivity(ChangePinActivity.class,
                intent.setClassName(app, ChangePinActivity.class.getName())).setup().get();
        type(change, R.id.ChangePINEditTextOldPIN, "111111");
        type(change, R.id.ChangePINEditTextNewPIN1, "222222");
        type(change, R.id.ChangePINEditTextNewPIN2, "222222");
        change.findViewById(R.id.ChangePINButtonSubmit).performClick();
        Screens.run(1);
        assertFalse(change.isFinishing());
        assertTrue(Screens.texts(change).contains("The PIN you entered is incorrect."));
        type(change, R.id.ChangePINEditTextOldPIN, "654321");
        change.findViewById(R.id.ChangePINButtonSubmit).performClick();
        Screens.run(1);
        assertTrue(change.isFinishing());
        awaitPinStored("-p 222222", "222222");

        // a change the server does not take keeps the old PIN and says so
        CommandServer.stop();
        final ChangePinActivity again = Robolectric.buildActivity(ChangePinActivity.class, new Intent(intent)).setup().get();
        type(again, R.id.ChangePINEditTextOldPIN, "222222");
        type(again, R.id.ChangePINEditTextNewPIN1, "333333");
        type(again, R.id.ChangePINEditTextNewPIN2, "333333");
        final int toasts = ShadowToast.shownToastCount();
        again.findViewById(R.id.ChangePINButtonSubmit).performClick();
        await(() -> toasts < ShadowToast.shownToastCount());
        assertEquals("The server did not answer. Try again.", ((android.widget.TextView) ShadowToast.getLatestToast()
                .getView().findViewById(R.id.toast_text)).getText().toString());
        assertEquals(PINUtils.PIN_CHECK.CORRECT_PIN, PINUtils.verifyPIN("222222"));
    }

    @Test
    public void aRelaunchedPinScreenIsClosedByTheNextLaunch() throws Exception {
        final Application app = Screens.started();
        final Intent ask = QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.toIntent(app).setClassName(app, MainMenuPinActivity.class.getName());
        final Intent change = QuaveVexIntents.CHANGE_PIN.toIntent(app).setClassName(app, ChangePinActivity.class.getName());
        final ActivityController<MainMenuPinActivity> oldAsk = Robolectric.buildActivity(MainMenuPinActivity.class, ask).setup();
        final ActivityController<ChangePinActivity> oldChange = Robolectric.buildActivity(ChangePinActivity.class, change).setup();
        // a launch closes the screens shown and opens new ones, then the old ones are destroyed
        MainMenuPinActivity.finishExistingActivity();
        final ActivityController<MainMenuPinActivity> newAsk = Robolectric.buildActivity(MainMenuPinActivity.class, new Intent(ask)).setup();
        final ActivityController<ChangePinActivity> newChange = Robolectric.buildActivity(ChangePinActivity.class, new Intent(change)).setup();
        oldAsk.pause().stop().destroy();
        oldChange.pause().stop().destroy();
        assertTrue(MainMenuPinActivity.isActivityPresent());
        MainMenuPinActivity.finishExistingActivity();
        assertTrue(newAsk.get().isFinishing());
        assertTrue(newChange.get().isFinishing());
    }
}
