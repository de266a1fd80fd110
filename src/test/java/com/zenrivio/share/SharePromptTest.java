package com.zenrivio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.intel.android.service.ServiceManager;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.share.manager.ShareUtils;
import com.zenrivio.standin.shortener.ShortenerServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;

/**
 * The share prompt: a trigger reaches its threshold on the count that passes it; the prompt, a
 * window over the screen, lists the phone's share apps of the default list, in its order; sharing to
 * one sends the message with the link shortened by the shortener (the stand-in on this machine,
 * as the share settings name it).
 */
@RunWith(RobolectricTestRunner.class)
public class SharePromptTest {
    private ShortenerServer mShortener;

    @After
    public void tearDown() {
        if (null != mShortener) {
            mShortener.stop();
        }
    }

    @Test
    public void theTriggerOpensThePromptWhichSharesTheShortenedLink() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        mShortener = ShortenerServer.start(ShortenerServer.PORT, new File("stubs/data/short_links.txt"));
        final ComponentName messages = shareApp(app, "com.android.mms", "Messages");
        shareApp(app, "org.example.notes", "Notes");
        shareApp(app, "com.whatsapp", "WhatsApp");

        ShareManager.getInstance(app).setThreshold("test_share", 2);
        assertFalse(ShareUtils.shouldTriggerShare(ShareUtils.increaseTriggerCount(app, "test_share", 1)));
        assertTrue(ShareUtils.shouldTriggerShare(ShareUtils.increaseTriggerCount(app, "test_share", 1)));

        ShareUtils.showPopup(app, "Tell your friends", null, null, "Try this app:", null, null, "test");
        final ShadowWindowManagerImpl windows =
                Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        final View prompt = windows.getViews().get(windows.getViews().size() - 1);
        View first = prompt.findViewById(R.id.shareitem1);
        for (int i = 0; i < 50 && View.VISIBLE != first.getVisibility(); i++) {
            idle();
        }
        assertEquals("Tell your friends", ((TextView) prompt.findViewById(R.id.share_title)).getText().toString());
        // The default list's apps, in its order; others only when none of it is on the phone.
        final View second = prompt.findViewById(R.id.shareitem2);
        assertEquals("WhatsApp", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("Messages", ((TextView) second.findViewById(R.id.name)).getText().toString());
        assertEquals(View.INVISIBLE, prompt.findViewById(R.id.shareitem3).getVisibility());

        second.performClick();
        Intent shared = null;
        for (int i = 0; i < 100 && null == shared; i++) {
            idle();
            shared = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(messages, shared.getComponent());
        final String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Try this app:"));
        assertTrue(text, text.contains("http://127.0.0.1:" + ShortenerServer.PORT + "/"));
        assertFalse(text, text.contains("share-product.example"));
    }

    /** A phone app that takes shared text. */
    private static ComponentName shareApp(Application app, String pkg, String label) {
        final ComponentName component = new ComponentName(pkg, pkg + ".Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
