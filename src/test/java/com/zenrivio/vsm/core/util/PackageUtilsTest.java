package com.zenrivio.vsm.core.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PackageUtilsTest {

    @Test
    public void appNameComesFromTheManifestLabel() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Security", PackageUtils.getAppName(context, context.getPackageName()));
        assertEquals("not.installed", PackageUtils.getAppName(context, "not.installed"));
    }
}
