/*
 * Decides whether to send the user to an accessibility guide screen and, when the host activity
 * was started with the main action, launches that guide. onCreate stores the application context
 * and the launching intent's action, then registers a content observer with the initial-scan
 * singleton; onDestroy unregisters it. Each observer notification runs on the AsyncExecutor
 * handler and calls scheduleGuideIfNeeded. That method recounts four feature conditions into
 * missingCount and, if any hold, posts launchGuideActivity 500 ms later. launchGuideActivity reads
 * missingCount to choose singular or plural wording.
 */
package com.quavevex.suite.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.assistant.AssistantManager;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.license.FeaturesUri;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.resources.R;
import com.zenrivio.utils.VsmInitScan;
import com.ixsarix.utils.StringUtils2;

public class AccessibilityGuideFragment extends BaseFragment {
	/**
	 * Application context set in onCreate; every check and the launch use it, so none of them may
	 * run before onCreate.
	 */
	private Context context = null;
	/**
	 * Action of the host activity's intent, left null if reading it threw.
	 */
	private String action = null;
	
	/**
	 * Count from the last scheduleGuideIfNeeded run, read by launchGuideActivity after the 500 ms
	 * delay; a recount in between changes the wording used.
	 */
	private int missingCount = 0;

	
	/**
	 * True only when the feature with key "mm|la|ws.lock" is enabled and the app-monitor policy is
	 * POLICY_UNAVAILABLE.
	 */
	private boolean isAppMonitorGuideNeeded() {
		AppMonitorPolicy.MonitorPolicy policy = AppMonitorPolicy
				.getInstance(context).getCurrentPolicy();
		return new FeaturesUri(context, "mm|la|ws.lock")
				.isEnable()
				&& policy == AppMonitorPolicy.MonitorPolicy.POLICY_UNAVAILABLE;
	}
	
	/**
	 * Same policy test as isAppMonitorGuideNeeded, but gated on the assistant feature instead of a
	 * feature key.
	 */
	private boolean isAssistantGuideNeeded() {
		AppMonitorPolicy.MonitorPolicy policy = AppMonitorPolicy.getInstance(
				context).getCurrentPolicy();
		return AssistantManager.getInstance(context).isFeatureEnabled()
				&& policy == AppMonitorPolicy.MonitorPolicy.POLICY_UNAVAILABLE;
	}

	/**
	 * Unlike the other checks, this one ignores the monitor policy: it is true on API 23+ whenever
	 * the "sa" feature is enabled.
	 */
	private boolean isSaGuideNeeded() {
		return (new FeaturesUri(context, "sa")
				.isEnable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
	}

	private boolean isVsmGuideNeeded() {
		AppMonitorPolicy.MonitorPolicy policy = AppMonitorPolicy.getInstance(
				context).getCurrentPolicy();
		// The ternary queries the "vsm" feature only when the policy is unavailable, and otherwise
		// yields false.
		return policy == AppMonitorPolicy.MonitorPolicy.POLICY_UNAVAILABLE ? (new FeaturesUri(
				context, "vsm").isEnable()) : false;
	}
	
	private void scheduleGuideIfNeeded() {
		// A null or empty action, or any action not ending with the main action string, stops
		// here, so only a main launch can show the guide.
		if (TextUtils.isEmpty(action)) {
			return;
		} else if (!action.endsWith("mcafee.intent.action.main")) {
			return;
		}

		// Reset before recounting because the observer can fire more than once; e.g. assistant and
		// vsm true gives 2 and a plural title.
		missingCount = 0;
		if (isAppMonitorGuideNeeded()) {
			missingCount++;
		}
		if (isAssistantGuideNeeded()) {
			missingCount++;
		}
		if (isSaGuideNeeded()) {
			missingCount++;
		}
		if (isVsmGuideNeeded()) {
			missingCount++;
		}
		
		// No missing condition means no guide is posted.
		if (missingCount <= 0) {
			return;
		}

		// The Handler binds to the calling thread's looper, here the observer's handler thread.
		// Any exception from building or starting the intent is logged as a warning instead of
		// escaping the posted Runnable.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				try {
					launchGuideActivity();
				} catch (Exception e) {
					Logger.warn(
							AccessibilityGuideFragment.class
							.getSimpleName(), "error", e);
				}
			}
		}, 500);
	}
	
	private void launchGuideActivity() {
		Intent accessibilityGuide =
			InternalIntent.get(context, "mcafee.intent.action.accessibility_guide");
		accessibilityGuide.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// API 23+ gets the general icon and texts; older versions get the widget icon and the
		// "_511" strings. In both, missingCount 1 picks the "_one" title and 2 or more the plural
		// title.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			accessibilityGuide.putExtra(
					"icon", R.drawable.accessibility_icon_general);
			if (missingCount > 1) {
				accessibilityGuide.putExtra(
						"title", getString(R.string.title_enable_accessibility));
			} else {
				accessibilityGuide.putExtra(
						"title", getString(R.string.title_enable_accessibility_one));
			}
			accessibilityGuide.putExtra(
					"desc", getString(R.string.desc_enable_accessibility));
		} else {
			accessibilityGuide.putExtra(
					"icon", R.drawable.accessibility_icon_widget);
			if (missingCount > 1) {
				accessibilityGuide.putExtra(
						"title", getString(R.string.title_enable_accessibility_511));
			} else {
				accessibilityGuide.putExtra(
						"title", getString(R.string.title_enable_accessibility_511_one));
			}
			accessibilityGuide.putExtra(
					"desc", getString(R.string.desc_enable_accessibility_511));
		}
		
		// The guide receives an intent with the main action as its "base-activity" extra.
		Intent baseIntent = new Intent("mcafee.intent.action.main");
		accessibilityGuide.putExtra("base-activity", baseIntent);
		
		String productName = context.getString(R.string.app_short_name);
		accessibilityGuide.putExtra("product-name", productName);
		
		accessibilityGuide.putExtra("initiate-generic-screen", "Main Screen");
		
		// The steps text has its placeholders filled with the product short name, the same value
		// sent as "product-name".
		String steps = StringUtils2.formatPlaceholders(
				getString(R.string.steps_enable_accessibility),
				new String[] { productName });
		accessibilityGuide.putExtra("steps", steps);
		startActivity(accessibilityGuide);
	}
	
	/**
	 * Passing AsyncExecutor's handler makes onChange run on that handler's thread. Failures there
	 * are logged as errors.
	 */
	private ContentObserver initScanObserver = new
		ContentObserver(AsyncExecutor.getHandler()) {
			
			@Override
			public void onChange(boolean selfChange) {
				Logger.debug(AccessibilityGuideFragment.class.getSimpleName(),
						"Receive onChange.");
				try {
					scheduleGuideIfNeeded();
				} catch (Exception e) {
					Logger.error(AccessibilityGuideFragment.class.getSimpleName(),
							"launch accessibility failed", e);
				}
			}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();

		// getActivity() is used without a null check, so this relies on the fragment being
		// attached at onCreate.
		context = activity.getApplicationContext();
		Intent intent = null;
		// If reading the intent throws, including on a null intent, action stays null and
		// scheduleGuideIfNeeded returns early.
		try {
			intent = activity.getIntent();
			action = intent.getAction();
		} catch (Exception e) {
			Logger.warn(AccessibilityGuideFragment.class.getSimpleName(),
					"get action exception:", e);
		}
		
		// Paired with the unregister call in onDestroy; both use the same observer instance.
		VsmInitScan.getInstance(context)
			.registerInitScanCheckObserver(initScanObserver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		VsmInitScan.getInstance(context)
			.unregisterInitScanCheckObserver(initScanObserver);
	}
	
	
	/**
	 * Nothing is done on resume; the guide is scheduled only through the observer.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
	}

}
