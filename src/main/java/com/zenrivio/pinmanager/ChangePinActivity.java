/*
 * Runs the screen where a user changes their PIN by typing the old PIN, a new PIN and a
 * confirmation. Three text watchers keep the submit button enabled only while all three fields
 * pass the PIN format check. On submit the old PIN is verified, then the new pair is checked for
 * match and format, then the network state. An accepted PIN is sent as a command on a background
 * thread and the screen finishes at once. Every close path goes through the overridden finish,
 * which broadcasts mResult under the launching intent's action. A static weak reference lets other
 * code finish the instance that was most recently resumed.
 */
package com.zenrivio.pinmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.commandService.MMSServerInterface;
import com.zenrivio.resources.R;
import com.zenrivio.utils.ILimitPinEventListener;
import com.zenrivio.utils.LimitPINAttemptsUtils;
import com.zenrivio.utils.PINDisplayUtils;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.utils.PINUtils.PIN_CHANGE_REASON;
import com.zenrivio.utils.PINUtils.PIN_CHECK;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.core.CancelSignal;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;

import java.lang.ref.WeakReference;

/**
 * Implements OnClickListener for the submit button and ILimitPinEventListener so the PIN-attempt
 * limiter can call modifyUI and showErrorMessage.
 */
public class ChangePinActivity extends BaseActivity implements OnClickListener, ILimitPinEventListener {
	private static final String BUNDLE_DISPLAY_MSG = "BUNDLE_DISPLAY_MSG";
	private static final String TAG = "ChangePinActivity";
	/**
	 * Set in onResume and cleared in onDestroy only when it still points to the instance being
	 * destroyed, so an older instance's teardown never clears a newer one. Being weak, it does not
	 * keep a finished activity alive.
	 */
	private static WeakReference<Activity> sActivityRef = new WeakReference<Activity>(null);
    CancelSignal mCancelObj = new CancelSignal();
    View mSubmitView;
	/**
	 * Original field backgrounds, captured in onCreate before any highlighting, so onClick can
	 * undo the red border that highlightErrorField sets.
	 */
	private Drawable editTextNewPIN1Drawable;
	private Drawable editTextNewPIN2Drawable;
	private Drawable editTextOldPinDrawable;
	private LimitPINAttemptsUtils limitPinAttempts;
	/**
	 * Name of the Constants.DialogID being shown, kept so onSaveInstanceState and
	 * onRestoreInstanceState can show it again after recreation.
	 */
	private String mDisplayMsg = null;
	private Dialog mShowMsgDialog = null;
	/**
	 * Field last highlighted by displayMessage; onClick resets it first. Ids that hit the default
	 * branch leave the previous value in place.
	 */
	private EditText mIncorrectView = null;
	private EditText mOldPinEdit = null;
	private EditText mNewPinEdit = null;
	private EditText mConfirmPinEdit = null;
    /**
     * Read by the response listener, which stores it only after a non-empty server reply.
     */
    private String mNewPin= "";
    /**
     * Result code that finish passes both to setResult and as the "rc_result" broadcast extra. It
     * starts at 4, is set to 4 again on cancel or back, and is set to 3 just before finish on an
     * accepted submit.
     */
    private int mResult = 4;
    /**
     * Parsed from an intent extra in onCreate; only CHANGE_FROM_LOCK changes behaviour, by
     * allowing an offline change.
     */
    private PIN_CHANGE_REASON mChangePinReason = PIN_CHANGE_REASON.CHANGE_UNKOWN;
    /**
     * -1 means convertPIN_CHECKToStringID gave no string for the check result.
     */
    private int mErrorMessageId = -1;
	/**
	 * The id is recorded before anything is shown, so a state save during display keeps it.
	 * PINDisplayUtils decides the form: no inline text means a modal dialog, otherwise the
	 * in-screen banner plus a highlighted field.
	 */
	private void displayMessage(Context context, Constants.DialogID dialogID) {
		this.mDisplayMsg = dialogID.toString();
		String errMsg = PINDisplayUtils.getErrorMessage(context, dialogID);

		if (errMsg == ""){
			// No inline error text for this message, show it as a dialog
			PINDisplayUtils.displayMessage(context, dialogID, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dismissing the dialog by a button clears the record, so a later recreation
					// does not show it again.
					mDisplayMsg = null;
				}});
		}
		else {
			// Picks the field to blame, e.g. CHANGE_PIN_MISMATCH highlights the confirm field and
			// PIN_INCORRECT the old PIN field.
			switch(dialogID) {
			case PIN_INCORRECT:
				mIncorrectView = mOldPinEdit; break;
			case PIN_CHANGE_MISMATCH:
			case CHANGE_PIN_MISMATCH:
				mIncorrectView = mConfirmPinEdit; break;
			case CHANGE_PIN_FORMAT_ERROR:
				mIncorrectView = mNewPinEdit; break;
			default:
				break;
			}

			// Display in Error Message Text
			highlightErrorField(this, mIncorrectView, null);
			View v = findViewById(R.id.msgBanner);

			TextView errorText = (TextView)v.findViewById(R.id.pm_errorText);
			errorText.setText(errMsg);
			v.setVisibility(View.VISIBLE);

			if (mIncorrectView != null) {
				mIncorrectView.requestFocus();
			}

			hideSoftInputWindow();
		}
	}

	/**
	 * Enables or disables the old PIN edit box; disabling also clears it.
	 */
	private void enablePinEditBox(boolean enable) {
		// Same view as mOldPinEdit, looked up by id. Reached through modifyUI when the attempt
		// limiter locks or unlocks entry.
		EditText oldPinEft = (EditText) findViewById(R.id.ChangePINEditTextOldPIN);
		oldPinEft.setFocusable(enable);
		oldPinEft.setFocusableInTouchMode(enable);
		oldPinEft.setClickable(enable);

		// Disabling also empties the field so no partial PIN stays in a locked box; enabling again
		// does not restore the text.
		if (!enable) {
			oldPinEft.setText("");
			oldPinEft.setEnabled(false);
		}
		else {
			oldPinEft.setEnabled(true);
		}
	}

	/**
	 * Static so callers without a reference can close the last resumed instance; it does nothing
	 * when there is none or it is already finishing. The call runs the overridden finish, so the
	 * current mResult is broadcast.
	 */
	public static void finishExistingActivity() {
		if (sActivityRef.get() != null && !sActivityRef.get().isFinishing()) {
			Logger.debug(TAG, "finishExistingActivity: Existing activity exists and is going to be finished");
			sActivityRef.get().finish();
		}
	}

	private void hideSoftInputWindow() {
        // clean up the soft input window
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each field is hidden in its own try block so an exception for one field does not skip
        // the others.
        if (imm.isActive()) {
            try {
                imm.hideSoftInputFromWindow(mOldPinEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {}
            try {
                imm.hideSoftInputFromWindow(mNewPinEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {}
            try {
            	imm.hideSoftInputFromWindow(mConfirmPinEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {}
        }
	}

	/**
	 * Static and null-tolerant per argument so each part can be styled alone. It swaps the field
	 * background for a red border and adds an exclamation icon.
	 */
	public static void highlightErrorField(Activity activity, EditText field, TextView errorText) {
		if (field != null) {
			field.setGravity(Gravity.CENTER);
			field.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.border_red));
			CommonPhoneUtils.setDrawablesWithIntrinsicBounds(field, 0, 0, R.drawable.error_exclamation, 0);
			field.setTextColor(Color.BLACK);
		}

		if (errorText != null) {
			errorText.setTextColor(Color.RED);
			errorText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Removes the icon and restores white text but not the background; onClick restores that
	 * separately through setBackgroundForEditText.
	 */
	public static void resetFieldToNormal(EditText field, TextView errorText) {
		if (field != null) {
			field.setCompoundDrawables(null, null, null, null);
			field.setTextColor(Color.WHITE);
		}

		if (errorText != null) {
			errorText.setTextColor(Color.WHITE);
			errorText.setVisibility(View.GONE);
		}
	}

	/**
	 * All three watchers apply one rule: submit is enabled only when every field passes
	 * verifyPINFormat. The edited field is checked first, and focus moves to the first other field
	 * that fails. Example: typing a valid new PIN while the confirm field is empty disables submit
	 * and focuses the confirm field. Must run after onCreate has bound the three fields.
	 */
	protected void SetEditListener(){
		this.mOldPinEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable editable) {
				// If the edited field itself fails, submit is disabled and focus stays where the
				// user is typing.
				if(PINUtils.verifyPINFormat(mOldPinEdit.getText().toString()) != PINUtils.PIN_CHECK.FORMAT_OK)
					mSubmitView.setEnabled(false);

				else if(PINUtils.verifyPINFormat(mNewPinEdit.getText().toString()) != PINUtils.PIN_CHECK.FORMAT_OK){
					mSubmitView.setEnabled(false);
					mNewPinEdit.requestFocus();

				}else if(PINUtils.verifyPINFormat(mConfirmPinEdit.getText().toString()) != PINUtils.PIN_CHECK.FORMAT_OK){
					mSubmitView.setEnabled(false);
					mConfirmPinEdit.requestFocus();

				}
				else
				{
					// All three pass, so focus moves to the button that is now enabled.
					mSubmitView.setEnabled(true);
					mSubmitView.requestFocus();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		// Checks in the order new, confirm, old.
		this.mNewPinEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable editable) {
				if(PINUtils.verifyPINFormat(mNewPinEdit.getText().toString()) != PINUtils.PIN_CHECK.FORMAT_OK)
					mSubmitView.setEnabled(false);


				else if(PINUtils.verifyPINFormat(mConfirmPinEdit.getText().toString()) != PINUtils.PIN_CHECK.FORMAT_OK){
					mSubmitView.setEnabled(false);
					mConfirmPinEdit.requestFocus();
				}else if(PINUtils.verifyPINFormat(mOldPinEdit.getText().toString()) != PINUtils.PIN_CHECK.FORMAT_OK){
					mSubmitView.setEnabled(false);
					mOldPinEdit.requestFocus();
				}else {
					mSubmitView.setEnabled(true);
					mSubmitView.requestFocus();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		// Checks in the order confirm, new, old.
		this.mConfirmPinEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable editable) {
				if(PINUtils.verifyPINFormat(mConfirmPinEdit.getText().toString()) != PINUtils.PIN_CHECK.FORMAT_OK)
					mSubmitView.setEnabled(false);

				else if(PINUtils.verifyPINFormat(mNewPinEdit.getText().toString()) != PINUtils.PIN_CHECK.FORMAT_OK){
					mSubmitView.setEnabled(false);
					mNewPinEdit.requestFocus();
				}else if(PINUtils.verifyPINFormat(mOldPinEdit.getText().toString()) != PINUtils.PIN_CHECK.FORMAT_OK){
					mSubmitView.setEnabled(false);
					mOldPinEdit.requestFocus();
				}
				else
				{
					mSubmitView.setEnabled(true);
					mSubmitView.requestFocus();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

	}

	@Override
	public void capturePhoto(String path) {
		// Nothing required here
	}

	/**
	 * Cancel, back, submit and finishExistingActivity all end here. The broadcast reuses the
	 * launching intent's action so listeners for that action get the outcome, and super.finish
	 * runs only after the result is set.
	 */
	@Override
	public void finish() {
		Logger.debug(TAG, "Custom finish being called, sending broadcast about pin change");

		Intent intent = new Intent(getIntent().getAction());
		Logger.debug(TAG, "intent sending = " + intent.getAction());

		intent.putExtra("rc_result", mResult);

		this.sendBroadcast(intent);
		this.setResult(mResult);

		super.finish();
	}

	@Override
	public void modifyUI(boolean enableUI) {
		// The attempt limiter drives this to lock or unlock the old PIN box.
		enablePinEditBox(enableUI);
	}

	/**
	 * Called when the submit button is pressed.
	 */
	@Override
	public void onClick(View v) {
		EditText etFloating;
		String password2;

		// Clears earlier highlights before validating again; resetting mIncorrectView also covers
		// the confirm field when it was the one marked.
		resetFieldToNormal(mIncorrectView, null);
		resetFieldToNormal(mOldPinEdit, null);
		resetFieldToNormal(mNewPinEdit, null);
		// Puts back the backgrounds captured in onCreate, replacing any red border.
		setBackgroundForEditText(mOldPinEdit, editTextOldPinDrawable);
		setBackgroundForEditText(mNewPinEdit, editTextNewPIN1Drawable);
		setBackgroundForEditText(mConfirmPinEdit, editTextNewPIN2Drawable);

		// Check the PIN
		EditText oldPinEft = (EditText) findViewById(R.id.ChangePINEditTextOldPIN);
		if (Logger.isLoggable(TAG, Log.DEBUG))
			Logger.debug(TAG, "On Click, Old Pin entered");

		// Either CORRECT_PIN or TEMP_PIN_CORRECT lets the change go ahead.
		PIN_CHECK checkpin = PINUtils.verifyPIN(oldPinEft.getText().toString());
		if (checkpin == PINUtils.PIN_CHECK.CORRECT_PIN
				|| checkpin == PINUtils.PIN_CHECK.TEMP_PIN_CORRECT) {
			// The attempt counter is reset as soon as the old PIN passes, so a later mismatch or
			// format error is not counted as a failed attempt.
			if(limitPinAttempts != null)
				limitPinAttempts.resetUserAttempt();

			etFloating = (EditText) findViewById(R.id.ChangePINEditTextNewPIN1);
			password2 = ((EditText) findViewById(R.id.ChangePINEditTextNewPIN2)).getText().toString();
			final String password1 = etFloating.getText().toString();
			// Mismatch is checked before format, so "1234" against "1235" reports a mismatch
			// whatever the format.
			if (password1.compareTo(password2) != 0) {
				// Passwords mismatch
				displayMessage(this, Constants.DialogID.CHANGE_PIN_MISMATCH);
			}
			else if (PINUtils.verifyPINFormat(password1) != PINUtils.PIN_CHECK.FORMAT_OK) {
				displayMessage(this, Constants.DialogID.CHANGE_PIN_FORMAT_ERROR);
			} else {
				final State networkState = CommonPhoneUtils.getNetworkState(this);
				// Only DISCONNECTED counts as offline; every other state takes the online path.
				final boolean notConnected = State.DISCONNECTED.equals(networkState);
				if(notConnected) {
					// Offline and not from the lock screen: an error is shown and the screen stays
					// open with mResult unchanged.
					if(mChangePinReason != PIN_CHANGE_REASON.CHANGE_FROM_LOCK) {
						// Do not allow change of PIN if the device is not connected
						// to the internet and PIN is not being changed from the lock screen
						displayMessage(this, Constants.DialogID.ERROR_NO_INTERNET);
						return;
					}
					else {
						// Device is not connected to the internet but PIN is being changed from
						// lock screen: store the new PIN locally
						final StateManager sm = StateManager.getInstance(getApplicationContext());
						// Offline from the lock screen: the new PIN is stored locally at once and
						// the temp PIN cleared; the command below is still sent.
						sm.clearTempPIN();
						sm.setUserPIN(password1);
					}

				}
				mNewPin= password1;
				final String password = password1;
				// The command is sent off the UI thread and nothing waits for it: finish follows at
				// once, and online the toast tells the server's answer when it arrives.
				AsyncExecutor.execute(new Runnable(){
					@Override
					public void run() {
						new MMSServerInterface(ChangePinActivity.this, true, mCancelObj);

						Command uuCommand = com.zenrivio.command.CommandManager.getInstance(ChangePinActivity.this).createCommand(
								"UU");
						// Field "p" carries the new PIN.
						uuCommand.putField("p", password);

						com.zenrivio.command.CommandManager cmdmgr = com.zenrivio.command.CommandManager.getInstance(ChangePinActivity.this);
						cmdmgr.sendCommand(uuCommand, new CommandResponseListener() {
							@Override
							public void onFailed(Command[] sources, int errorCode) {
								// Failure is treated as an empty reply, so it shows the timeout
								// message and stores nothing.
								onResponded(sources, null);
							}
							@Override
							public void onResponded(Command[] sources, String data) {
								// Only a non-empty reply stores the PIN and clears the temp PIN.
								if (!TextUtils.isEmpty(data)) {
									if (Logger.isLoggable(TAG, Log.DEBUG))
										Logger.debug(TAG, "server reply" + data);
									StateManager.getInstance(ChangePinActivity.this).clearTempPIN();
									StateManager.getInstance(ChangePinActivity.this).setUserPIN(mNewPin);
								}
								final int message = TextUtils.isEmpty(data) ? R.string.ws_activation_error_timeout : R.string.ws_change_pin_success;
								// notConnected was captured at submit time; offline, the
								// lock-screen toast was already shown before finish.
								if (!notConnected) {
									// The listener may run off the UI thread, so the toast is
									// posted to it.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ToastUtils.makeText(getApplicationContext(), getString(message), Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						});
					}
				});
				// Set before finish so the broadcast carries it, whatever the server later
				// answers.
				mResult = 3;
				if(mChangePinReason == PIN_CHANGE_REASON.CHANGE_FROM_LOCK && notConnected) {
					ToastUtils.makeText(getApplicationContext(), getString(R.string.ws_pin_changed_sync_later), Toast.LENGTH_LONG).show();
				}
				finish();
			}

		}else{
			// A wrong old PIN goes to the limiter. When limitNumberOfFailAttempt returns false,
			// the banner shows the check result's message. Example: id -1 with getUserAttempt 0
			// hides the banner, while id -1 with 2 attempts shows it with its earlier text
			// unchanged.
			if(limitPinAttempts != null) {
				if(!limitPinAttempts.limitNumberOfFailAttempt(checkpin, oldPinEft.getText().toString()))
				{
					mErrorMessageId  = PINUtils.convertPIN_CHECKToStringID(checkpin);
					View v1 = findViewById(R.id.msgBanner);
					TextView tv = (TextView)v1.findViewById(R.id.pm_errorText);

					int visibility = View.VISIBLE;

					if((-1 == mErrorMessageId) && (0 >= limitPinAttempts.getUserAttempt()))
					{
						visibility = View.GONE;
					}

					v1.setVisibility(visibility);

					if(-1 != mErrorMessageId)
					{
						tv.setText(mErrorMessageId);
					}

				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(StateManager.getInstance(getApplicationContext()).getAppName());
		setContentView(R.layout.change_pin_view);

		mSubmitView = findViewById(R.id.ChangePINButtonSubmit);
		mSubmitView.setOnClickListener(this);

		View myView = findViewById(R.id.ScrollView01);
		myView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Logger.info(TAG, "onTouch: in scrollview.");
				hideSoftInputWindow();
				return false;
			}
		});

		myView.setFocusable(true);
		myView.setClickable(true);
		myView.setLongClickable(true);

		// Stays disabled until the watchers find all three fields valid.
		mSubmitView.setEnabled(false);


		(findViewById(R.id.ChangePINButtonCancel)).setOnClickListener(
			new OnClickListener() {
				@Override
				public void onClick(View view) {
				    // Cancel always reports 4.
				    mResult = 4;
					ChangePinActivity.this.finish();
				}
			}
		);

		this.mOldPinEdit = (EditText)findViewById(R.id.ChangePINEditTextOldPIN);
		this.mNewPinEdit = (EditText)findViewById(R.id.ChangePINEditTextNewPIN1);
		this.mConfirmPinEdit = (EditText)findViewById(R.id.ChangePINEditTextNewPIN2);

		this.editTextOldPinDrawable = this.mOldPinEdit.getBackground();
		this.editTextNewPIN1Drawable = this.mNewPinEdit.getBackground();
		this.editTextNewPIN2Drawable = this.mConfirmPinEdit.getBackground();

		// Launched for a temp PIN: the old PIN is prefilled from the extra and hidden with its
		// label, and the attempt counter is reset.
		String tempPinAction = "com.ixsarix.change_pin_from_temp_pin";
		if(getIntent().getAction().compareTo(tempPinAction) == 0){
			this.mOldPinEdit.setText(getIntent().
					getStringExtra("com.ixsarix.temp_pin"));

			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "old PIN set from temp PIN");
			}

			this.mOldPinEdit.setVisibility(View.GONE);
			findViewById(R.id.ChangePINLabelOldPIN).setVisibility(View.GONE);
			LimitPINAttemptsUtils utils = LimitPINAttemptsUtils.getLimitPINAttemptsUtilsInstance(this);
			utils.resetUserAttempt();
			this.mNewPinEdit.requestFocus();
		}

		String changeReason = getIntent().getStringExtra(
				"com.ixsarix.change_pin_reason");
		// The extra must name a PIN_CHANGE_REASON constant exactly; valueOf throws
		// IllegalArgumentException for any other text.
		if (!TextUtils.isEmpty(changeReason)) {
			mChangePinReason = PIN_CHANGE_REASON.valueOf(changeReason);
		}

		// Watchers are attached only after the fields are bound above.
		SetEditListener();

		// Limit the PIN attempts
		limitPinAttempts = LimitPINAttemptsUtils.getLimitPINAttemptsUtilsInstance(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		limitPinAttempts.unregisterILimitPinEventListener(this);

		if (this.mShowMsgDialog != null) {
			mShowMsgDialog.dismiss();
		}

		if (sActivityRef.get() == this) {
			sActivityRef = new WeakReference<Activity>(null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports 4, finishes and consumes the key; other keys go to the superclass.
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		    mResult = 4;
			this.finish();
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.debug(TAG, "on New Intent");

		String tempPinAction = "com.ixsarix.change_pin_from_temp_pin";
		// Unlike onCreate, the old PIN field stays visible but disabled, and the attempt counter
		// is not reset.
		if(intent.getAction().compareTo(tempPinAction) == 0){
			this.mOldPinEdit.setText(intent.
					getStringExtra("com.ixsarix.temp_pin"));

			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "old PIN set from temp PIN");
			}
			this.mOldPinEdit.setEnabled(false);
			this.mNewPinEdit.requestFocus();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		EditText t = (EditText) findViewById(R.id.ChangePINEditTextOldPIN);
		EditText pin1 = (EditText) findViewById(R.id.ChangePINEditTextNewPIN1);
		EditText pin2 = (EditText) findViewById(R.id.ChangePINEditTextNewPIN2);
		// setText fires the watchers, so the submit button's state is worked out again from the
		// restored text.
		t.setText(savedInstanceState.getString("saveOldPIN"));
		pin1.setText(savedInstanceState.getString("saveNewPIN1"));
		pin2.setText(savedInstanceState.getString("saveNewPIN2"));

		// A saved message is shown again through displayMessage, with the same dialog-or-banner
		// choice.
		this.mDisplayMsg = savedInstanceState.getString(BUNDLE_DISPLAY_MSG);

		if (this.mDisplayMsg != null) {
			Constants.DialogID id = Constants.DialogID.valueOf(this.mDisplayMsg);

			if (id != null) {
				displayMessage(this, id);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(limitPinAttempts != null)
		{
			limitPinAttempts.registerILimitPinEventListener(this);
			// The listener is registered before init runs.
			limitPinAttempts.init();
		}

		Logger.debug(TAG, "onResume: Setting weak reference");
		// Each resume makes this instance the target of finishExistingActivity.
		sActivityRef = new WeakReference<Activity>(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		EditText t = (EditText) findViewById(R.id.ChangePINEditTextOldPIN);
		EditText pin1 = (EditText) findViewById(R.id.ChangePINEditTextNewPIN1);
		EditText pin2 = (EditText) findViewById(R.id.ChangePINEditTextNewPIN2);

		// All three fields and any shown message id are saved for onRestoreInstanceState.
		outState.putString("saveOldPIN", t.getText().toString());
		outState.putString("saveNewPIN1", pin1.getText().toString());
		outState.putString("saveNewPIN2", pin2.getText().toString());

		if (this.mDisplayMsg != null) {
			outState.putString(BUNDLE_DISPLAY_MSG, this.mDisplayMsg);
		}

	}

	 @SuppressLint("NewApi")
	 public void setBackgroundForEditText(final EditText editText, final Drawable editTextOldPinDrawable)
	    {
	    	// setBackground is used from SDK 16 on, setBackgroundDrawable below it; the method
	    	// serves all three fields despite its parameter name.
	    	if (CommonPhoneUtils.getSdkVersion(getApplicationContext()) >= 16)
	    	{
	    		editText.setBackground(editTextOldPinDrawable);
	    	}
	    	else
	    	{
	    		editText.setBackgroundDrawable(editTextOldPinDrawable);
	    	}
	    }

	@Override
	public void showErrorMessage(final CharSequence errMessage) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (errMessage != null) {
					View v1 = findViewById(R.id.msgBanner);
					TextView tv = (TextView)v1.findViewById(R.id.pm_errorText);
					v1.setVisibility(View.VISIBLE);
					tv.setText(errMessage);
				}else {
					View v1 = findViewById(R.id.msgBanner);
					v1.setVisibility(View.GONE);
				}
			}
		});
	}
}
