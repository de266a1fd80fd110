package com.zenrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.intel.android.service.ServiceManager;
import com.intel.android.storage.StorageManager;
import com.zenrivio.registration.storage.PermissionConfig;
import com.zenrivio.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * The permission guides: the guide lists the runtime permissions of its extras not yet granted
 * and answers OK (continue) or CANCELED (cancel, or nothing to ask); the registration guide asks
 * for the registration's permissions and starts the intent of its extra (answering OK) after a
 * grant, or a denial of permissions the configuration makes optional; a required one is asked
 * for again.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionGuideTest {
    private static final String EXTRA_PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String EXTRA_PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(mApp).waitInitialization();
    }

    @Test
    public void theGuideListsTheUngrantedPermissionsAndAnswersOkOrCanceled() {
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        final Intent guide = InternalIntent.get(mApp, InternalIntent.ACTION_PERMISSION_GUIDE)
                .putExtra(InternalIntent.PERMISSION_GUIDE_EXTRA_PERMISSIONS,
                        new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA})
                .putExtra(InternalIntent.PERMISSION_GUIDE_EXTRA_TITLE, "Let the app see your contacts");
        assertEquals(PermissionGuideActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(guide, 0).activityInfo.name);

        Activity screen = Robolectric.buildActivity(PermissionGuideActivity.class, guide).setup().get();
        assertEquals("Let the app see your contacts",
                ((TextView) screen.findViewById(R.id.permission_title)).getText().toString());
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.permissions)).getChildCount());
        screen.findViewById(R.id.permission_centerBtn).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        screen = Robolectric.buildActivity(PermissionGuideActivity.class, guide).setup().get();
        screen.findViewById(R.id.permission_cancelBtn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen = Robolectric.buildActivity(PermissionGuideActivity.class, guide).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void theRegistrationGuideStartsItsIntentAfterAGrantOrADeniedOptionalPermission() {
        final Intent next = InternalIntent.get(mApp, InternalIntent.ACTION_MAIN);
        final Intent guide = InternalIntent.get(mApp, InternalIntent.ACTION_REG_PERMISSION_GUIDE)
                .putExtra(InternalIntent.PERMISSION_GUIDE_EXTRA_INTENT, next);
        assertEquals(RegPermissionGuideActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(guide, 0).activityInfo.name);

        // By default the registration's permissions (phone, contacts) are optional: the
        // registration goes on when they are denied.
        Activity screen = Robolectric.buildActivity(RegPermissionGuideActivity.class, guide).setup().get();
        screen.findViewById(R.id.permission_centerBtn).performClick();
        answer(screen, PackageManager.PERMISSION_DENIED);
        assertTrue(started(next));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // A permission the configuration requires is asked for again until it is granted.
        new StorageManager(mApp).getStorage("reg.cfg").transaction()
                .putLong("reg_required_permissions", PermissionConfig.E_ReadContact.getValue()).commit();
        screen = Robolectric.buildActivity(RegPermissionGuideActivity.class, guide).setup().get();
        screen.findViewById(R.id.permission_centerBtn).performClick();
        answer(screen, PackageManager.PERMISSION_DENIED);
        assertEquals(mApp.getString(R.string.ws_activation_permission_retry_title),
                ((TextView) screen.findViewById(R.id.permission_title)).getText().toString());
        assertFalse(started(next));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        screen.findViewById(R.id.permission_centerBtn).performClick();
        shadowOf(mApp).grantPermissions(PermissionConfig.getPermissions2Check(mApp));
        answer(screen, PackageManager.PERMISSION_GRANTED);
                assertTrue(started(next));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /** Whether the intent is among the activities started since the last look. */
    private boolean started(Intent intent) {
        boolean found = false;
        for (Intent next; null != (next = shadowOf(mApp).getNextStartedActivity()); ) {
            found |= intent.filterEquals(next);
        }
        return found;
    }

    /** The system's permission dialog answers the screen's request, as Android hands it back. */
    private static void answer(Activity screen, int result) {
        final ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        final String[] names = request.intent.getStringArrayExtra(EXTRA_PERMISSIONS_NAMES);
        final int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_PERMISSIONS_NAMES, names).putExtra(EXTRA_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
