package com.zenrivio.csf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zenrivio.app.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The call filter's page of the settings screen (settings.csf): the rules chosen there are stored
 * in csf.settings, and the filters follow them at once.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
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

    /** Taps a row of the list (preferences, a dialog's choices) that shows the text. */
    private static void tapRow(View root, String text) {
        View view = find(root, text);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        final AdapterView<?> list = (AdapterView<?>) view.getParent();
        final int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        CsfTestApp.idle();
    }

    @Test
    public void theChosenIncomingRuleIsStoredAndBlocksEveryCaller() {
        final Application app = CsfTestApp.start(false);
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent("mcafee.intent.action.settings.csf")).setup().get();
        CsfTestApp.idle();
        final View screen = settings.getWindow().getDecorView();
        // The message rule is not offered on this Android.
        assertTrue(null == find(screen, "Incoming messages"));
        assertFalse(CsfTestApp.ring(app, "5550199"));

        tapRow(screen, "Incoming calls");
        final Dialog choices = ShadowDialog.getLatestDialog();
        tapRow(choices.getWindow().getDecorView(), "Block all");
        assertEquals("4", app.getSharedPreferences("csf.settings", 0).getString("CSF_INCOMING_CALLS_RULES", ""));
        assertTrue(CsfTestApp.ring(app, "5550199"));
    }
}
