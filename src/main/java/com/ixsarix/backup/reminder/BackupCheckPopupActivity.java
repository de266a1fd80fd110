/*
 * Shows the backup reminder popup for the counts that BackupCheckHandler.showReminder passes as
 * extras, and routes its three buttons back through BackupCheckHandler. onCreate reads "sms_count"
 * and "contact_count" and finishes early when the intent or its extras are missing, or when both
 * counts are zero. onCreatePopupWindow builds its message from the fields onCreate sets, and
 * registers this activity as the listener for every button. The positive button starts a backup
 * and the negative button only closes the popup. The link button turns the reminder off and shows
 * an alert, and all three close the activity.
 */
package com.ixsarix.backup.reminder;

import android.os.Bundle;
import android.widget.PopupWindow;

import com.intel.android.log.Logger;
import com.zenrivio.app.PopupReminderActivity;
import com.zenrivio.app.PopupReminderActivity.Builder.ButtonType;
import com.zenrivio.resources.R;

public class BackupCheckPopupActivity extends PopupReminderActivity implements
		com.zenrivio.app.PopupReminderActivity.Builder.OnCheckListener,
		com.zenrivio.app.PopupReminderActivity.Builder.OnClickListener {
	private int smsCount;
	private int contactCount;
	/**
	 * Set to true once a positive, negative or link click has been handled, and reset to false in
	 * onCreate.
	 */
	private boolean buttonHandled = false;

	private void handleYesButton() {
		Logger.debug("BackupCheckPopupWindow", "handle yes button");
		// The handler uses the application context, so the backup it starts keeps running after
		// finish() closes this activity.
		BackupCheckHandler handler = new BackupCheckHandler(this);
		handler.startBackup();
		this.finish();
	}

	private void handleNoButton() {
		Logger.debug("BackupCheckPopupWindow", "handle no button");
		this.finish();
	}

	private void handleLinkButton() {
		Logger.debug("BackupCheckPopupWindow", "handle link button");
		BackupCheckHandler handler = new BackupCheckHandler(this);
		// Stores false under "on_backup_reminder". BackupRemindDecider reads that key in
		// refreshReminderState and cancels the schedule when it is false.
		handler.setReminderOn(false);
		handler.showAlert();
		this.finish();
	}

	@Override
	public void onCheck(ButtonType buttonType, boolean isChecked) {
		BackupCheckHandler reminderHandler = new BackupCheckHandler(this);
		reminderHandler.setAutoBackupReminderUi(isChecked);
	}

	@Override
	public void onClick(ButtonType buttonType) {
		// Button types other than these three fall to default, which does nothing and leaves
		// buttonHandled unchanged.
		switch (buttonType) {
		case BUTTON_TYPE_POSITIVE:
			handleYesButton();
			buttonHandled = true;
			break;

		case BUTTON_TYPE_NEGATIVE:
			handleNoButton();
			buttonHandled = true;
			break;

		case BUTTON_TYPE_LINKE:
			handleLinkButton();
			buttonHandled = true;
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug("BackupCheckPopupWindow", "onCreate");

		if (this.getIntent() == null) {
			this.finish();
			return;
		}

		Bundle extras = this.getIntent().getExtras();
		if (extras == null) {
			this.finish();
			return;
		}

		// A missing key reads as 0, the same as a sender that reported no new items.
		smsCount = extras.getInt("sms_count", 0);
		contactCount = extras.getInt("contact_count", 0);

		// With nothing new to back up, the activity closes before any popup is built. For example,
		// sms 0 with contacts 3 continues, while 0 and 0 finishes.
		if (smsCount == 0 && contactCount == 0) {
			this.finish();
			return;
		}

		buttonHandled = false;
	}

	@Override
	protected PopupWindow onCreatePopupWindow(Bundle savedInstanceState,
			com.zenrivio.app.PopupReminderActivity.Builder builder) {
		// Stays empty when neither count is positive, for example when the extras hold negative
		// values, which get past the zero check in onCreate.
		String content = "";
		
		// The contact count is always the first format argument and the SMS count the second.
		// Exactly one contact selects the singular string, for example contacts 1 and sms 4
		// selects ws_backup_check_contact_one_SMS with (1, 4). SMS has no singular variant.
		if (smsCount > 0 && contactCount > 0) {
			if(contactCount == 1) {
				content = this.getResources().getString(R.string.ws_backup_check_contact_one_SMS, contactCount, smsCount);
			} else {
				content = this.getResources().getString(R.string.ws_backup_check_contact_SMS, contactCount, smsCount);
			}
			
		} else if (smsCount > 0) {
			content = this.getResources().getString(R.string.ws_backup_check_SMS, smsCount);

		} else if (contactCount > 0) {
			if(contactCount == 1) {
				content = this.getResources().getString(R.string.ws_backup_check_contact_one, contactCount);
			} else {
				content = this.getResources().getString(R.string.ws_backup_check_contact, contactCount);
			}
		}

		// Button handlers
		builder.setButton(ButtonType.BUTTON_TYPE_POSITIVE, this
				.getText(R.string.ws_backup_check_yes), this);

		builder.setButton(ButtonType.BUTTON_TYPE_NEGATIVE, this
				.getText(R.string.ws_backup_check_no), this);

		// The third button uses BUTTON_TYPE_LINKE, which onClick maps to handleLinkButton.
		builder.setButton(ButtonType.BUTTON_TYPE_LINKE, this
				.getText(R.string.ws_backup_check_no_reminder), this);

		builder.setContent(content);
		builder.setSummary(getText(R.string.ws_backup_check_hint));
		builder.setContentAppearance(R.style.BackupReminderTextStyle);

		// Builds the popup from everything set on the builder above; the saved state is passed
		// straight through.
		return builder.create(savedInstanceState);
	}	
}
