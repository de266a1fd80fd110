package com.zenrivio.dialerprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import com.zenrivio.csf.CsfTestApp;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Dialer protection is a feature of Android before 4.2 (MSSComponentConfig.EDialerProtection):
 * here its component turns the tel: handler off, and the handler, if reached, passes links on.
 */
@RunWith(RobolectricTestRunner.class)
public class DialerProtectionTest {

    @Test
    public void onThisAndroidTelLinksGoToTheDialerWithoutAWarning() {
        final Application app = CsfTestApp.fresh();
        final ComponentName handler = new ComponentName(app, DialerProtection.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(handler));
        final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:*#06#"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
        assertNull(app.getPackageManager().resolveActivity(link, 0));

        // Reached anyway, the unlicensed handler forwards the link to the dialer and closes.
        final DialerProtection activity = Robolectric.buildActivity(DialerProtection.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tel:*#06#"))).create().get();
        assertTrue(activity.isFinishing());
        final Intent forwarded = shadowOf(app).getNextStartedActivity();
        assertEquals("tel:*#06#", forwarded.getDataString());
        assertEquals("com.android.phone", forwarded.getPackage());
    }

    @Test
    public void theWarningShowsTheCodeAsTheLinkWroteIt() {
        final LockedDialer warning = Robolectric.buildActivity(LockedDialer.class, new Intent()
                .putExtra(LockedDialer.PARAM_USSD_DATA, "tel:*%2306%23")).setup().get();
        assertTrue(((TextView) warning.findViewById(R.id.vsm_details)).getText().toString()
                .contains("phone code *#06#."));
        warning.findViewById(R.id.id_lock_ok).performClick();
        assertTrue(warning.isFinishing());
    }
}
