package com.zenrivio.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.ixsarix.activities.TutorialActivity;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.MainActivity;
import com.zenrivio.resources.R;
import com.zenrivio.sc.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The quick tour, what's new and the feature tutorials, each opened by its action through the
 * manifest: the tour pages through the features the licence shows and leaves for the main screen;
 * what's new lists the new features; the tutorials list the features and open their help pages.
 */
@RunWith(RobolectricTestRunner.class)
public class TourJobTest {

    private static <T extends Activity> T start(Application app, Intent intent, Class<T> cls) throws Exception {
        assertEquals(cls.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        final T activity = Robolectric.buildActivity(cls, intent.setClassName(app, cls.getName())).setup().get();
        Screens.run(1);
        return activity;
    }

    @Test
    public void theTourPagesThroughTheFeaturesAndEndsOnTheMainScreen() throws Exception {
        final Application app = Screens.started();
        final QuickTourActivity tour = start(app, QuaveVexIntents.SHOW_QUICKTOUR.toIntent(app), QuickTourActivity.class);
        final ViewPager pager = (ViewPager) tour.findViewById(R.id.pager);
        assertTrue(Screens.texts(tour).contains("Security protects this device."));
        tour.findViewById(R.id.RtArrowImg).performClick();
        tour.findViewById(R.id.RtArrowImg).performClick();
        assertEquals(2, pager.getCurrentItem());
        tour.findViewById(R.id.LtArrowImg).performClick();
        assertEquals(1, pager.getCurrentItem());
        Screens.tap(tour, "Done");
        assertTrue(tour.isFinishing());
        assertEquals(MainActivity.class.getName(), app.getPackageManager()
                .resolveActivity(shadowOf(app).getNextStartedActivity(), 0).activityInfo.name);
    }

    @Test
    public void whatsNewListsTheNewFeatures() throws Exception {
        final Application app = Screens.started();
        final WhatsNewActivity news = start(app, QuaveVexIntents.SHOW_WHATS_NEW.toIntent(app), WhatsNewActivity.class);
        assertTrue(Screens.texts(news).contains("Storage cleaner"));
        news.onBackPressed();
        assertFalse(news.isFinishing());
        Screens.tap(news, "Done");
        assertTrue(news.isFinishing());
    }

    @Test
    public void theTutorialsListTheFeaturesAndOpenTheirHelpPages() throws Exception {
        final Application app = Screens.started();
        // the main screen's Tutorial menu (context "")
        final TutorialActivity tutorial = start(app, InternalIntent.get(app, InternalIntent.ACTION_TUTORIAL)
                .putExtra("TUTORIAL_CONTEXT", ""), TutorialActivity.class);
        assertTrue(Screens.texts(tutorial).contains("Call filter"));
        Screens.tap(tutorial, "Virus scan");
        // its dialog loads the feature's help page, built from the help files
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "tutorial.html").toPath()),
                StandardCharsets.UTF_8).contains("Scan your apps and files for threats."));
    }
}
