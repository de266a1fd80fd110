/*
 * Shows the licence-agreement screen. onCreate builds EULA and privacy-policy links from the
 * configured server login URL plus a culture query parameter, renders them as clickable HTML and
 * reports the screen view. Tapping next stores EULA acceptance, returns RESULT_OK, reports success
 * to the OOBE service if it was triggered, sends the EULA and referral reports on a background
 * executor and finishes. Back instead finishes every stacked activity, reports a not-accepted
 * result to a triggered OOBE service and kills the process.
 */
package com.zenrivio.activation;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.activitystack.ActivitySelectors;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.dynamicbranding.GPReferrerHandler;
import com.zenrivio.oobe.BackgroundRegistrationError;
import com.zenrivio.oobe.OOBEService;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.Locale;

public class WelcomeActivity extends BaseActivity
implements ActionBarPluginExclusion, NotificationsMenuPluginExclusion {

	private static final String TAG = "WelcomeActivity";
	/**
	 * Appended to the server login URL along with the culture parameter: a base B with culture
	 * en-US gives B/eula.aspx?culture=en-US.
	 */
	private static final String EULA_URL_PATH = "/eula.aspx";
	private static final String PRIV_POLICY_URL_PATH = "/privacy-policy.aspx";
	private static final String URL_PARAM = "?culture=";


	private Button mNextBtn;

	/**
	 * Builds a language tag from the default locale. With a country set the result is
	 * language-country, e.g. en and US give en-US; with an empty country it is the language alone,
	 * e.g. en.
	 */
	private String getCulture() {
		String culture = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		if (country != null && country.length() > 0) {
			culture = culture + "-" + country;
		}
		return culture;
	}

	@Override
	public void onBackPressed() {
		// Clears every activity in the stack before the process is killed.
		ActivityStackDelegate delegate = new ActivityStackDelegate(getApplicationContext());
		delegate.finishActivities(ActivitySelectors.Any);
		if (OOBEService.isOOBETriggerred()) {
			// The OOBE service is told the EULA was not accepted before the process ends.
			OOBEService.setResultCodeAndWait(BackgroundRegistrationError.ResultCode.ERROR_MMS_EULA_NOT_ACCEPTED);
		}
		// Ends the whole process, so nothing after this runs and the activity is not finished the
		// normal way.
		Process.killProcess(Process.myPid());

	}

	/**
	 * Sends an interactive lifecycle event for EULA acceptance, but only when the reporting
	 * service reports itself available; otherwise nothing is sent.
	 */
	private static void reportEventEULA(Context context) {
		ReportManager reportManagerDelegate = new ReportManagerDelegate(context);
		if (reportManagerDelegate.isAvailable()) {
			final Report ret = ReportBuilder.build("event");
			ret.putField("event", "lifecycle_eulaAccepted");
			ret.putField("category","Lifecycle");
			ret.putField("action", "Eula Accepted");
			ret.putField("interactive", String.valueOf(true));
			ret.putField("feature","General");
			reportManagerDelegate.report(ret);
		}
	}

private void reportScreenWelcome(Context context) {
    ReportBuilder.reportScreen(context, "Application - Welcome Screen",
            "General", null, true, null);
    Logger.debug("REPORT", "reportScreenWelcome");
}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before super.onCreate and setContentView: API 11 and
		// up uses the action bar, older versions a custom title.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		}
		else {
			this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		super.onCreate(savedInstanceState);
		String productServerBaseUrl;
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setCustomView(R.layout.welcome_actionbar);
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			}
			setContentView(R.layout.welcome_screen);
		}
		else
		{
			setContentView(R.layout.welcome_screen);
			// On older versions the custom title layout is applied after setContentView, once the
			// title feature has been requested.
			this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.welcome_actionbar);
		}
		productServerBaseUrl = ConfigManager.getInstance(this).getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL);
		String urlParam = URL_PARAM + getCulture();
		String eulaUrl = productServerBaseUrl + EULA_URL_PATH + urlParam;
		String privPolicyUrl = productServerBaseUrl + PRIV_POLICY_URL_PATH + urlParam;

		String eula = getString(R.string.eula_text);
		// The EULA text is a format string whose first two arguments take the EULA URL and then
		// the privacy-policy URL.
		eula = String.format(eula, eulaUrl,privPolicyUrl);

		TextView textView = (TextView) findViewById(R.id.eula_text);
		textView.setText(Html.fromHtml(eula));
		// LinkMovementMethod makes the links in the HTML text tappable.
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		mNextBtn = (Button) findViewById(R.id.btn_next);
		mNextBtn.setOnClickListener(mNextBtnListener);

		// Only display the data charges message if its a phone device
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			findViewById(R.id.data_charge_warn).setVisibility(View.GONE);
		}
		reportScreenWelcome(getApplicationContext());
	}

	private View.OnClickListener mNextBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Acceptance is stored before the result is set and the activity finishes, so the
			// caller sees it once this screen returns.
			RegPolicyManager.getInstance(WelcomeActivity.this).setEULAAcceptance(true);
			WelcomeActivity.this.setResult(RESULT_OK);
			if (OOBEService.isOOBETriggerred()) {
				OOBEService.setResultCode(BackgroundRegistrationError.ResultCode.SUCCESS);
			}

			// The application context is captured so the background reports don't hold on to the
			// activity after it finishes.
			final Context context = v.getContext().getApplicationContext();

			// Reporting runs off the main thread and may still be running after finish() below.
			AsyncExecutor.runAsync(new Runnable() {
				@Override
				public void run() {
					reportEventEULA(context);
					GPReferrerHandler.reportReferalEvents(context);
				}
			});

			WelcomeActivity.this.finish();
		}
	};

	/**
	 * Sets the next button's enabled state to match the checked state of the button this listener
	 * is attached to.
	 */
	private CompoundButton.OnCheckedChangeListener mAcceptListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Button btnNext = (Button) WelcomeActivity.this.findViewById(R.id.btn_next);
			btnNext.setEnabled(isChecked);
		}
	};
}
