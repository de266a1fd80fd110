package com.zenrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.intel.android.service.ServiceManager;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/**
 * The permission checklist: a row for each access its extras ask for, ticked once granted; the
 * row of a missing access opens its settings screen; back from there with everything granted it
 * answers OK and closes. With nothing to ask for it closes at once without an answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionGuideCheckboxTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(mApp).waitInitialization();
    }

    @Test
    public void theChecklistOpensTheMissingAccessAndAnswersOkOnceGranted() {
        ShadowSettings.setCanDrawOverlays(false);
        final Intent guide = InternalIntent.get(mApp, InternalIntent.ACTION_PERMISSION_GUIDE + "_check_box")
                .putExtra("draw_over_other_apps", true).putExtra("title", "Let the app draw over others");
        assertEquals(PermissionGuideCheckboxActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(guide, 0).activityInfo.name);

        final ActivityController<PermissionGuideCheckboxActivity> controller =
                Robolectric.buildActivity(PermissionGuideCheckboxActivity.class, guide).setup();
        final Activity screen = controller.get();
        assertFalse(screen.isFinishing());
        assertEquals("Let the app draw over others",
                ((TextView) screen.findViewById(R.id.permission_title)).getText().toString());
        final ViewGroup rows = (ViewGroup) screen.findViewById(R.id.permissions);
        assertEquals(1, rows.getChildCount());
        assertEquals(mApp.getString(R.string.permission_draw_over_apps),
                ((TextView) rows.getChildAt(0).findViewById(R.id.lable)).getText().toString());
        assertFalse(((CheckBox) rows.getChildAt(0).findViewById(R.id.cb_permission_guide)).isChecked());
        assertFalse(screen.findViewById(R.id.permission_centerBtn).isEnabled());

        rows.getChildAt(0).performClick();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().stop().restart().start();
        assertTrue(((CheckBox) rows.getChildAt(0).findViewById(R.id.cb_permission_guide)).isChecked());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Android starts no activity that finished in onCreate: create alone, as it runs.
        final Activity empty = Robolectric.buildActivity(PermissionGuideCheckboxActivity.class,
                InternalIntent.get(mApp, InternalIntent.ACTION_PERMISSION_GUIDE + "_check_box")).create().get();
        assertTrue(empty.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
    }

    @Test
    public void aRuntimePermissionOnceGrantedAnswersOk() {
        final Intent guide = InternalIntent.get(mApp, InternalIntent.ACTION_PERMISSION_GUIDE + "_check_box")
                .putExtra("permissions", new String[] {android.Manifest.permission.CAMERA});
        final ActivityController<PermissionGuideCheckboxActivity> controller =
                Robolectric.buildActivity(PermissionGuideCheckboxActivity.class, guide).setup();
        final Activity screen = controller.get();
        assertFalse(screen.isFinishing());
        assertFalse(screen.findViewById(R.id.permission_centerBtn).isEnabled());

        shadowOf(mApp).grantPermissions(android.Manifest.permission.CAMERA);
        controller.pause().stop().restart().start();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void aClosedChecklistDoesNotComeBackWhenTheMonitorPolicyChanges() {
        ShadowSettings.setCanDrawOverlays(false);
        final ActivityController<PermissionGuideCheckboxActivity> controller = Robolectric.buildActivity(
                PermissionGuideCheckboxActivity.class, InternalIntent.get(mApp, InternalIntent.ACTION_PERMISSION_GUIDE
                        + "_check_box").putExtra("draw_over_other_apps", true)).setup();
        controller.get().findViewById(R.id.permission_cancelBtn).performClick();
        controller.pause().stop().destroy();

        // the user turns the app's accessibility service on later
        TopAppMonitor.getInstance(mApp).onAccessibilityServiceStatusChanged(true);
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }
}
