package com.quavevex.suite.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.intel.android.service.ServiceManager;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The onboarding permissions: a row for accessibility, usage access and the phone; Proceed only
 * with the phone permission; Back without it explains why the app needs it; the screen closes
 * once everything is granted.
 */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingPermissionsJobTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(mApp).waitInitialization();
    }

    @Test
    public void theRowsShowWhatIsMissingAndTheScreenClosesOnceAllIsGranted() {
        final ActivityController<OnBoardingPermissionsActivity> controller =
                Robolectric.buildActivity(OnBoardingPermissionsActivity.class).setup();
        final OnBoardingPermissionsActivity screen = controller.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.accessibility_container).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.app_usage_container).getVisibility());
        assertFalse(((CheckBox) screen.findViewById(R.id.chkAccessibility)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.chkphone)).isChecked());
        final Button proceed = (Button) screen.findViewById(R.id.btn_proceed_action);
        assertFalse(proceed.isEnabled());
        assertEquals(mApp.getString(R.string.button_proceed_anyway), proceed.getText().toString());

        screen.onBackPressed();
        final AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(denied.isShowing());
        assertEquals(mApp.getString(R.string.phone_permission_denied_dialog_text),
                shadowOf(denied).getMessage().toString());
        assertFalse(screen.isFinishing());
        denied.dismiss();

        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putInt(mApp.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                mApp.getPackageName() + "/" + MMSAccessibilityService.class.getName());
        controller.pause().resume();
        assertTrue(((CheckBox) screen.findViewById(R.id.chkphone)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.chkAccessibility)).isChecked());
        assertTrue(proceed.isEnabled());
        assertTrue(screen.isFinishing());
    }
}
