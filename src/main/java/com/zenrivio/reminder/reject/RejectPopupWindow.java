/*
 * A popup activity asks whether the number in the launching intent's "nummber" extra should be
 * blacklisted. It shows the number with three buttons and routes every click through onClick to
 * one handler, and each handler ends the activity. Yes adds the number to the blacklist. No turns
 * reminders off for that one number in RejectCallDB. The link button turns off the global reminder
 * setting in RejectReporter.
 */
package com.zenrivio.reminder.reject;

import android.os.Bundle;
import android.widget.PopupWindow;

import com.intel.android.log.Logger;
import com.zenrivio.app.PopupReminderActivity;
import com.zenrivio.csf.ext.invoker.PhoneNumberStandardizerInvoker;
import com.zenrivio.resources.R;

public class RejectPopupWindow extends PopupReminderActivity implements PopupReminderActivity.Builder.OnClickListener {
    /**
     * The key must be spelled exactly like the literal used in onCreate and in
     * RejectReporter.showDialog, or the number arrives as null.
     */
    public static final String NUMBER = "nummber";
    /**
     * Stays null when the intent or its extras are missing; onCreate then finishes the activity.
     */
    private String mNumber = null;

    private void handleLinkButton() {
        Logger.debug("PopupReminderActivity", "handle no reminder");
        RejectReporter reporter = new RejectReporter(this);
        reporter.setShowReminder(false);
        // The setting is global, so reminders stop for every number, not just this one.
        reporter.showNoReminderAlertToast();
        finish();
    }

    private void handleNoButton() {
        Logger.debug("PopupReminderActivity", "handle no button");
        // Standardized so the key matches the standardized number that RejectReporter.doAction
        // checks with needRemind.
        String standardNumber = new PhoneNumberStandardizerInvoker(this).standardizePhoneNumber(this.mNumber);
        RejectCallDB.getInstance(this).setRemind(standardNumber, false);
        finish();
    }

    private void handleYesButton() {
        Logger.debug("PopupReminderActivity", "handle yes button");
        // addToBlackList returns false if the firewall frame is unavailable or the add throws, and
        // then no toast is shown.
        if(new RejectReporter(this).addToBlackList(this.mNumber)) {
            new RejectReporter(this).showAddBlacklistToast(this.mNumber);
        }

        finish();
    }

    @Override
    public void onClick(PopupReminderActivity.Builder.ButtonType type) {
        switch(type) {
            case BUTTON_TYPE_POSITIVE: {
                this.handleYesButton();
                break;
            }
            case BUTTON_TYPE_NEGATIVE: {
                this.handleNoButton();
                break;
            }
            case BUTTON_TYPE_LINKE: {
                this.handleLinkButton();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // finish() does not return early here; the else branch is what keeps getExtras() off a
        // null intent.
        if(this.getIntent() == null) {
            this.finish();
        }
        else {
            bundle = this.getIntent().getExtras();
            if(bundle == null) {
                this.finish();
            }
            else {
                this.mNumber = bundle.getString("nummber");
            }
        }
    }

    @Override
    protected PopupWindow onCreatePopupWindow(Bundle bundle, PopupReminderActivity.Builder builder) {
        // Each button passes this activity as its listener, so every click comes back to onClick.
        builder.setButton(PopupReminderActivity.Builder.ButtonType.BUTTON_TYPE_POSITIVE, this.getText(R.string.csf_yes), this);
        builder.setButton(PopupReminderActivity.Builder.ButtonType.BUTTON_TYPE_NEGATIVE, this.getText(R.string.csf_no), this);
        builder.setButton(PopupReminderActivity.Builder.ButtonType.BUTTON_TYPE_LINKE, this.getText(R.string.csf_no_reminder), this);
        builder.setContent(this.mNumber);
        builder.setSummary(this.getText(R.string.csf_popup_add_number_to_blacklist));
        builder.setContentAppearance(R.style.RejectReminderTextStyle);
        return builder.create(bundle);
    }
}
