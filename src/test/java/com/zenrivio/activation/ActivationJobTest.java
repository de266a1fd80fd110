package com.zenrivio.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.sc.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The activation wizard from its action: on a phone with a SIM, ActivationActivity starts at the
 * web registration (state 2) behind the permission guide; the registration page signs the
 * device's registration, which the tree's signing material cannot do, so it tells the user there
 * is no connection and the phone stays unregistered.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationJobTest {

    @Test
    public void theWizardGoesToTheWebRegistrationWhichCannotRegisterThePhone() throws Exception {
        final Application app = Screens.started();
        final TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSubscriberId("310260000000001");
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);

        final Intent activate = QuaveVexIntents.ACTIVATE_PHONE.toIntent(app);
        assertEquals(ActivationActivity.class.getName(),
                app.getPackageManager().resolveActivity(activate, 0).activityInfo.name);
        final ActivationActivity wizard = Robolectric.buildActivity(ActivationActivity.class,
                activate.setClassName(app, ActivationActivity.class.getName())).setup().get();
        Screens.run(1);
        final Intent guide = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals("mcafee.intent.action.reg_permission_guide", guide.getAction());
        final Intent web = guide.getParcelableExtra("intent");
        assertEquals(ActivationWebPage.class.getName(),
                app.getPackageManager().resolveActivity(web, 0).activityInfo.name);

        final ActivationWebPage page = Robolectric.buildActivity(ActivationWebPage.class,
                new Intent(web).setClassName(app, ActivationWebPage.class.getName())).setup().get();
        for (int i = 0; i < 100 && !page.isFinishing(); i++) {
            Screens.run(0.2);
        }
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        final android.view.View toast = ShadowToast.getLatestToast().getView();
        assertEquals("No Internet connection. Connect and try again.",
                ((android.widget.TextView) toast.findViewById(com.zenrivio.resources.R.id.toast_text)).getText().toString());
        assertFalse(RegPolicyManager.getInstance(app).isActivated());
    }
}
