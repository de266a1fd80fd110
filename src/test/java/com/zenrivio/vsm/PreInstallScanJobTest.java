package com.zenrivio.vsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zenrivio.ap.ApTestApp;
import com.zenrivio.vsmandroid.AppPreInstallAlert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * As the package verifier (the manifest's receiver of PACKAGE_NEEDS_VERIFICATION), the pre-install
 * scan holds an install until the engine answers: a package holding a signature is refused with
 * the pre-install alert (the app, its threat, OK); a clean one is allowed.
 */
@RunWith(RobolectricTestRunner.class)
public class PreInstallScanJobTest {

    @Test
    public void aPackageHoldingASignatureIsRefusedWithTheAlertAndACleanOneIsAllowed() throws Exception {
        final Application app = VsmTry.licensed();
        final Application running = VsmTry.running(app);
        VsmTry.signatures(app, "Test.Malw,Trojan,4d414c57\n");
        while (null != VsmTry.nextStartedActivity(running)) {
            // what earlier tests started
        }

        VsmTry.verify(app, "com.example.bad", "xxMALWxx", 71);
        assertTrue(VsmTry.until(() -> 0 != shadowOf(app.getPackageManager()).getVerificationResult(71)));
        assertEquals(PackageManager.VERIFICATION_REJECT, shadowOf(app.getPackageManager()).getVerificationResult(71));
        final Intent[] alert = new Intent[1];
        assertTrue(VsmTry.until(() -> null != (alert[0] = VsmTry.nextStartedActivity(running))));
        assertEquals(AppPreInstallAlert.class.getName(), alert[0].getComponent().getClassName());
        final AppPreInstallAlert shown = Robolectric.buildActivity(AppPreInstallAlert.class, alert[0]).setup().get();
        assertTrue(ApTestApp.texts(shown).toString(), ApTestApp.texts(shown).containsAll(
                java.util.Arrays.asList("com.example.bad", "Test.Malw", "OK")));
        ApTestApp.tap(shown, "OK");
        assertTrue(shown.isFinishing());

        VsmTry.verify(app, "com.example.good", "nothing here", 72);
        assertTrue(VsmTry.until(() -> 0 != shadowOf(app.getPackageManager()).getVerificationResult(72)));
        assertEquals(PackageManager.VERIFICATION_ALLOW, shadowOf(app.getPackageManager()).getVerificationResult(72));
        assertNull(VsmTry.nextStartedActivity(running));
    }
}
