package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zenrivio.ap.ApTestApp;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.MainActivity;
import com.zenrivio.utils.VsmInitScan;
import com.zenrivio.vsm.VsmTry;

import org.robolectric.Robolectric;

/**
 * The virus scan screens' tests: the app licensed past its initial scan (VsmTry), the main screen
 * with the virus scan pane its entry opens, and the screens the app starts, opened as Android
 * opens them.
 */
final class VsmUiTry {
    private VsmUiTry() {
    }

    /** The licensed app once the main screen's initial scan is over. */
    static Application start() throws Exception {
        final Application app = VsmTry.licensed();
        VsmTry.signatures(app, "Test.Malw,Trojan,4d414c57\nTest.Pup,PUP,50555021\n");
        Robolectric.buildActivity(MainActivity.class, InternalIntent.get(app, InternalIntent.ACTION_MAIN)).setup();
        VsmTry.until(() -> 3 == VsmInitScan.getInstance(app).getVsmInitScanStatus());
        return app;
    }

    /** The main screen with the virus scan pane its entry ("vsm") opened. */
    static MainActivity pane(Application app) {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                InternalIntent.get(app, InternalIntent.ACTION_MAIN + ".vsm")).setup().get();
        ApTestApp.idle();
        return main;
    }

    /** The next screen the app started (of the class named), opened as Android opens it. */
    static <T extends Activity> T opened(Application app, Class<T> screen) throws Exception {
        final Intent[] started = new Intent[1];
        VsmTry.until(() -> null != (started[0] = VsmTry.nextStartedActivity(VsmTry.running(app)))
                && screen.getName().equals(started[0].getComponent().getClassName()));
        final T activity = Robolectric.buildActivity(screen, started[0]).setup().get();
        ApTestApp.idle();
        return activity;
    }
}
