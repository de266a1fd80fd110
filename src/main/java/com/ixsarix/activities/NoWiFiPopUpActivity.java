/*
 * A pop-up screen for when Wi-Fi is missing. onCreate reads an intent extra for data connectivity
 * and the system airplane-mode setting, then uses them to hide or show the use-data button and to
 * pick the message text, where a pipe-delimited part becomes an underlined link. onClick uses the
 * airplaneMode flag that onCreate set. Close finishes with RESULT_OK. The message link opens
 * wireless settings or backup settings. Use-data allows temporary mobile-data backup through
 * BackupManager and finishes with RESULT_CANCELED.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.resources.R;
import com.ixsarix.backup.BackupManager;

public class NoWiFiPopUpActivity extends BaseActivity implements View.OnClickListener, ActionBarPluginExclusion, NotificationsMenuPluginExclusion{
	public Button useDataButton;
	/**
	 * Set in onCreate from the system airplane-mode setting and read by onClick to choose where
	 * the message link leads; every click clears it again.
	 */
	private boolean airplaneMode = false;
	/**
	 * Intent extra read in onCreate; a missing extra counts as no data connectivity.
	 */
	private String dataConnectivityExtraKey = "HAS_DATA_CONNECTIVITY";
	public boolean hasDataConnectivity = false;

	/**
	 * Colors and underlines the characters from start up to end (exclusive), shows the text, and
	 * makes the whole TextView, not just the span, deliver clicks to onClick.
	 */
	private void applyLinkSpan(Spannable linkText, TextView textView, int start, int end) {
		// set the color of the link text
		linkText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link_text_dark)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		linkText.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(linkText);
		textView.setOnClickListener(this);
	}
	/**
	 * Treats the text between the first two pipe characters as the link: for "Go to |Settings|."
	 * start is 7 and end is 15, the shown text becomes "Go to Settings" and the span covers
	 * positions 6 to 14; anything after the closing pipe is dropped.
	 */
	private void setLinkText(TextView textView, String linkTextString) {
		int start = linkTextString.indexOf("|")+1;
		int end = linkTextString.indexOf("|", start);
		// With no pipe at all, indexOf gives -1, so start is 0 and end is -1, and the text is
		// shown as is, with no link and no click listener.
		if (start == 0 && end == -1) {
			textView.setText(linkTextString);
		} else {
			String prefixText = "";
			String linkText = "";
			// A failing substring leaves the part it was building empty.
			try {
				prefixText = linkTextString.substring(0, start-1);
				linkText = linkTextString.substring(start, end);
			} catch (IndexOutOfBoundsException excp) {
			}
			String finalString = prefixText + linkText;
			Spannable linkTextSpan = new SpannableString(finalString);
			applyLinkSpan(linkTextSpan, textView, start-1, end-1);
		}
	}
	
	@Override
	public void onClick(View v) {
		Logger.debug("NoWiFiPopUpActivity", "On click of settings");
		// Set before the view is checked, so the close button and the message link both return
		// RESULT_OK.
		setResult( Activity.RESULT_OK );
		if(v.getId() == com.zenrivio.resources.R.id.ButtonClose){
			finish();
		}
		else if(v.getId() == com.zenrivio.resources.R.id.noWifiText){
			setResult( Activity.RESULT_OK );
			if(airplaneMode){
				airplaneMode = false;
				if(Logger.isLoggable("NoWiFiPopUpActivity", Log.DEBUG))
					Logger.debug("NoWiFiPopUpActivity", "On click - isAirplaneMode is"+airplaneMode);
				// In airplane mode the link opens the system wireless settings screen.
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				finish();
			}
			else{
				// Otherwise the link opens the backup settings screen through an internal intent
				// action.
				startActivity(InternalIntent.get(getApplicationContext(), "mcafee.intent.action.settings.backup"));
				finish();
			}
		}
		else if(v.getId() == com.zenrivio.resources.R.id.ButtonUseData){
			Logger.debug("NoWiFiPopUpActivity", "On click - use data and continue");
			// Grants temporary permission to back up over mobile data, then reports
			// RESULT_CANCELED, the only path that replaces the RESULT_OK set above.
			BackupManager.setTempDataNetworkAllowed(true);
			Logger.debug("NoWiFiPopUpActivity", "Temp data network valided");
			setResult( Activity.RESULT_CANCELED );
			finish();
		}
		airplaneMode = false;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The no-title feature has to be requested before any content is set, so it comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(com.zenrivio.resources.R.layout.no_wifi_popup);
		// Default result, so leaving with the back button also reports RESULT_OK.
		setResult( Activity.RESULT_OK );
		hasDataConnectivity = getIntent().getBooleanExtra(dataConnectivityExtraKey, false);
		useDataButton = (Button) findViewById(com.zenrivio.resources.R.id.ButtonUseData);
		
		// A nonzero AIRPLANE_MODE_ON value in system settings means airplane mode is on.
		if(Settings.System.getInt(getApplicationContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0){
			airplaneMode = true;
		}
		// The use-data button appears only when the caller reported data connectivity and airplane
		// mode is off.
		if(!hasDataConnectivity || airplaneMode){
			useDataButton.setVisibility(View.GONE);
		}
		else if(useDataButton != null) {
			useDataButton.setVisibility(View.VISIBLE);
		}
		
		useDataButton.setOnClickListener(this);
		((Button) findViewById(com.zenrivio.resources.R.id.ButtonClose)).setOnClickListener(this);
		TextView noWifiTextView = (TextView) findViewById(R.id.noWifiText);
		// The message is rewritten only if the layout gives the view non-empty text; airplane mode
		// takes precedence over the connectivity checks.
		if(noWifiTextView != null && !TextUtils.isEmpty(noWifiTextView.getText())){
			String linkTextString = (String)noWifiTextView.getText();
			if(airplaneMode){
				setLinkText(noWifiTextView, getResources().getString(R.string.is_in_airplane_mode));
			} else if(!hasDataConnectivity){
				// Without data connectivity the message is plain text with no link, and no click
				// listener is set on the view.
				linkTextString = getResources().getString(R.string.network_not_available_mode);
				SpannableString spanwifiTextView = new SpannableString(noWifiTextView.getText());
				noWifiTextView.setText(new SpannableString(linkTextString));
			} else if (hasDataConnectivity ) {
				setLinkText(noWifiTextView, getResources().getString(R.string.wifi_not_available));
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}


}
