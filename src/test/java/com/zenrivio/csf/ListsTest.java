package com.zenrivio.csf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.zenrivio.app.MainActivity;
import com.zenrivio.csf.app.InboxSms;
import com.zenrivio.csf.frame.CallLogService;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

/**
 * The call filter's pane, reached from the main screen's entry, as a user goes through its lists
 * (an activated user: the lists are features of a registered subscription).
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private MainActivity mMain;

    private View screen() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        return null != dialog && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : mMain.getWindow().getDecorView();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || (view instanceof EditText && text.equals(String.valueOf(((TextView) view).getHint()))))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), text);
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }

    private boolean shows(String text) {
        return null != find(screen(), text);
    }

    /** Taps what shows the text: a button, an entry, or a row of a list. */
    private void tap(String text) {
        View view = find(screen(), text);
        assertNotNull(text, view);
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView && !view.isClickable()) {
            final AdapterView<?> list = (AdapterView<?>) view.getParent();
            final int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        CsfTestApp.idle();
    }

    /** Long-presses the row of a list that shows the text, which opens its menu. */
    private void hold(String text) {
        View view = find(screen(), text);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        CsfTestApp.idle();
    }

    private void type(String hint, String text) {
        ((EditText) find(screen(), hint)).setText(text);
    }

    private void openPane(Application app) {
        mMain = Robolectric.buildActivity(MainActivity.class, new Intent("mcafee.intent.action.main.csf"))
                .setup().get();
        CsfTestApp.idle();
        assertTrue(shows("Call filter"));
    }

    @Test
    public void numbersAreAddedImportedMovedAndDeleted() throws Exception {
        final Application app = CsfTestApp.start(true);
        CsfTestApp.contact(app, "Ann", "5550123");
        openPane(app);
        // The blocked words are messages' and not offered on this Android.
        assertNull(find(screen(), "Blocked words"));

        tap("Blocked list");
        assertTrue(shows("No numbers in the blocked list"));
        tap("Add number");
        tap("Enter a number");
        type("Phone number", "5550100");
        type("Note", "spam");
        tap("Done");
        assertTrue(shows("5550100"));
        assertTrue(shows("spam"));
        assertNotNull(CsfTestApp.list(FirewallFrame.Service.BlackList).getItem("5550100"));

        tap("Add number");
        tap("From contacts");
        tap("Ann");
        tap("Done");
        assertTrue(shows("5550123"));
        // The options menu's Delete numbers (AbsBWListFragment's item 2) picks and deletes.
        mMain.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(2));
        CsfTestApp.idle();
        tap("5550123");
        tap("Done");
        assertNull(CsfTestApp.list(FirewallFrame.Service.BlackList).getItem("5550123"));
        assertTrue(shows("5550100"));

        // A number put on the allowed list leaves the blocked list, after the user agrees.
        mMain.onBackPressed();
        CsfTestApp.idle();
        tap("Allowed list");
        tap("Add number");
        tap("Enter a number");
        type("Phone number", "5550100");
        tap("Done");
        assertTrue(shows("5550100 is in the blocked list. Move it to the allowed list?"));
        tap("Yes");
        assertNull(CsfTestApp.list(FirewallFrame.Service.BlackList).getItem("5550100"));
        assertNotNull(CsfTestApp.list(FirewallFrame.Service.WhiteList).getItem("5550100"));

        hold("5550100");
        tap("Delete");
        assertNull(CsfTestApp.list(FirewallFrame.Service.WhiteList).getItem("5550100"));
    }

    @Test
    public void theLogListsBlockedCallsAddsOneToAListAndClears() throws Exception {
        final Application app = CsfTestApp.start(true);
        CsfTestApp.block("5550100");
        assertTrue(CsfTestApp.ring(app, "5550100"));
        openPane(app);

        tap("Blocked log");
        assertTrue(shows("5550100"));
        hold("5550100");
        tap("Add to allowed list");
        assertEquals("5550100", ((EditText) mMain.findViewById(R.id.csf_number)).getText().toString());
        mMain.onBackPressed();
        CsfTestApp.idle();

        // The options menu's Clear (AbsLogFragment's item 1).
        mMain.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(1));
        CsfTestApp.idle();
        assertTrue(shows("Nothing was blocked"));
    }

    @Test
    public void leavingThePaneBeforeTheFilterHasLoadedDoesNotCrash() throws Exception {
        CsfTestApp.start(true);
        // The pane loads the filter on the shared worker, which is still busy when the user leaves.
        final CountDownLatch busy = new CountDownLatch(1);
        AsyncExecutor.post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        final ActivityController<MainActivity> pane = Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main.csf")).setup();
        pane.pause().stop().destroy();
        busy.countDown();
        CsfTestApp.idle();
    }

    @Test
    public void anEntryOfLastYearShowsItsDate() throws Exception {
        final Application app = CsfTestApp.start(true);
        final Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        final InboxSms sms = new InboxSms();
        sms.mAddress = "5550100";
        sms.mBody = "Hello";
        sms.mTime = lastYear.getTimeInMillis();
        ((CallLogService) FirewallFrame.getExistInstance().get().getService(FirewallFrame.Service.CallLog)).add(sms);
        CsfTestApp.idle();
        openPane(app);

        tap("Blocked log");
        assertTrue(shows(DateFormat.getDateFormat(app).format(lastYear.getTime()) + " "
                + DateFormat.getTimeFormat(app).format(lastYear.getTime())));
    }
}
