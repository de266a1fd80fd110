package com.zenrivio.endprotection;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.intel.android.log.Logger;
import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.resources.R;
import com.zenrivio.widget.Button;
import com.zenrivio.widget.TextView;

/**
 * Alert screen shown for a blocked app. It needs INTENT_EXTRA_PKG in its intent, and subclasses
 * supply the action behind each button and the settings link.
 */
public abstract class AbsAppBlocked extends BaseActivity implements View.OnClickListener,
		ActionBarPluginExclusion,NotificationsMenuPluginExclusion {
	/**
	 * Name of Intent extra which is the name of blocked app.
	 */
	protected static final String INTENT_EXTRA_PKG = "com.zenrivio.endprotection.AbsAppBlocked.pkg";
	/**
	 * Logger tag for this class.
	 */
	private static final String TAG = "AbsAppBlocked";
	/**
	 * Name of blocked app.
	 */
	protected String mBlockedApp;

	private void initView() {
		// Initialize the settings link and the buttons
		final TextView tvItem = (TextView)findViewById(R.id.settings_link);
		// Without LinkMovementMethod the ClickableSpan below never receives taps.
		tvItem.setMovementMethod(LinkMovementMethod.getInstance());
		// The cast requires the layout text to be spannable. The span covers the whole text, so a
		// tap anywhere on it opens settings.
		Spannable sp = (Spannable)tvItem.getText();
		sp.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				onShowSettings();
			}
		}, 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((Button)findViewById(R.id.btn_remove)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_details)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_skip)).setOnClickListener(this);
	}
	
	/**
	 * Called when the details button is clicked.
	 */
	protected abstract void onShowDetails();

	/**
	 * Called when the settings link is clicked.
	 */
	protected abstract void onShowSettings();
	
	/** Called when this alert should re-check blocking status. */
	protected abstract void recheck();

	/**
	 * Called after the removal of the blocked app has been requested.
	 */
	protected abstract void onRemoveApp();
	
	/**
	 * Called when the skip button is clicked.
	 */
	protected abstract void onSkip();

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_details) {
			onShowDetails();
		} else if (id == R.id.btn_remove) {
			removeApp(mBlockedApp);
		} else if (id == R.id.btn_skip) {
			onSkip();
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		mBlockedApp = intent.getStringExtra(INTENT_EXTRA_PKG);
		// A missing or empty package name leaves nothing to act on, so the alert closes before any
		// layout is set.
		if (mBlockedApp == null || mBlockedApp.length() == 0) {
			finish();
			return;
		}
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "Blocked app = " + mBlockedApp, null);
		}
		setContentView(R.layout.end_protection);
		initView();
	}
	
	@Override
	public boolean onCustomBackPressed() {
		// Back goes to the home screen rather than returning to the blocked app. Returning true
		// marks the press as handled.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startActivity(startMain);
		return true;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			mBlockedApp = intent.getStringExtra(INTENT_EXTRA_PKG);
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen by other means, such as Home, triggers a recheck. Closing through the
		// buttons finishes first and skips it.
		if (!isFinishing()) {
			recheck();
		}
	}
	
	/**
	 * Removes an application with given package name. And finish this activity.
	 * @param pkgName the name of package to be removed.
	 */
	protected void removeApp(String pkgName) {
		Uri packageURI = Uri.fromParts("package", pkgName, null);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		// The activity finishes at once, so no result for request code 1 is handled here.
		// onRemoveApp runs once uninstall is requested, not when it completes.
		startActivityForResult(uninstallIntent, 1);
		onRemoveApp();
		finish();
	}
}
