package com.zenrivio.systemprovider.pkginstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zenrivio.capability.applicationsecurity.AppPreInstallationMonitorCapability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * As the package verifier, the provider asks its observers about a package waiting to be
 * installed and passes their verdict to the package manager; an unregistered observer is no
 * longer asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SystemApplicationSecurityProviderTest {

    private static class Refuser implements AppPreInstallationMonitorCapability.AppPreInstallationObserver {
        volatile CountDownLatch ended = new CountDownLatch(1);
        volatile String path;

        @Override
        public boolean onAppPreInstall(String path, ApplicationInfo appInfo) {
            this.path = path;
            return false;
        }

        @Override
        public void onAppPreInstallEnd(String path, ApplicationInfo appInfo) {
            ended.countDown();
        }
    }

    private static Intent verification(int id) {
        Intent intent = new Intent(Intent.ACTION_PACKAGE_NEEDS_VERIFICATION,
                Uri.parse("file:///data/local/tmp/incoming.apk"));
        intent.putExtra(PackageManager.EXTRA_VERIFICATION_ID, id);
        return intent;
    }

    @Test
    public void observerVerdictReachesThePackageManager() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo self = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        self.requestedPermissions = new String[] {"android.permission.PACKAGE_VERIFICATION_AGENT"};
        self.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};

        SystemApplicationSecurityProvider provider = new SystemApplicationSecurityProvider(context);
        assertTrue(provider.isSupported());
        Refuser refuser = new Refuser();
        provider.registerObserver(refuser, 0);

        new AppPreinstallReceiver().handleBroadcast(context, verification(42));
        assertTrue(refuser.ended.await(10, TimeUnit.SECONDS));
        assertEquals("/data/local/tmp/incoming.apk", refuser.path);
        assertEquals(PackageManager.VERIFICATION_REJECT,
                shadowOf(context.getPackageManager()).getVerificationResult(42));

        provider.unregisterObserver(refuser);
        refuser.ended = new CountDownLatch(1);
        new AppPreinstallReceiver().handleBroadcast(context, verification(43));
        assertTrue(!refuser.ended.await(1, TimeUnit.SECONDS));
        AppPreinstallReceiver.unregisterListener(provider);
    }
}
