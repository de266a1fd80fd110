/*
 * Runs one configured action when takeAction is called: it first tries to start an activity from
 * an action string, and otherwise adds a fragment class into a container. A level attribute picks
 * which fragment manager is used: the activity's, the one holding this fragment, or this
 * fragment's child manager. All settings come from XML attributes read in onInflate2. The started
 * fragment is kept as the target and watched for detach, so a non-repeatable action is skipped
 * while that target is attached. The target is saved in onSaveInstanceState and recovered in
 * onCreate or onActivityCreated, depending on its level. An optional event report carrying
 * report_-prefixed attributes follows each action.
 */
package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.fragment.FragmentExActivity;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

import java.util.HashMap;
import java.util.Map;

public class ActionFragment extends BaseFragment implements CapabilityInflatable.OnDetachObserver {
	private static final String TAG = "ActionFragment";
	/**
	 * Levels pick the fragment manager in getFragmentManager. They are read from the
	 * actionFragmentLevel attribute and saved with the target, so restoring uses the same manager.
	 */
	static protected final int LEVEL_ACTIVITY = 0;
	static protected final int LEVEL_PARALLEL = 1;
	static protected final int LEVEL_NESTED = 2;

	static final private String SAVED_TARGET_FRAGMENT = "mfe:action:targetFragment";
	static final private String SAVED_TARGET_LEVEL = "mfe:action:targetLevel";
	static final private String ATTR_REPORT_PARAM_PREFIX = "report_";

	protected String mAttrIntent = null;
	protected Bundle mAttrExtras = null;
	protected String mAttrFragmentClass = null;
	protected int mAttrFragmentContainerView = 0;
	protected String mAttrFragmentTag = null;
	protected String mAttrFragmentStack = null;
	protected boolean mAttrFragmentRepeatable = false;
	protected int mAttrFragmentLevel = LEVEL_ACTIVITY;
	protected boolean mAttrFragmentClearStack = false;

	protected boolean mAttrReportEvent = false;
	protected final Map<String, String> mAttrReportParams = new HashMap<String, String>();

	/**
	 * Fragment last started by this action while it is still attached. OnDetach clears it, and
	 * while it is set a non-repeatable action does nothing.
	 */
	private FragmentHolder mTargetFragment = null;

	private void clearStack(final FragmentManagerEx fragmentManager) {
		// Clear the back stack and return to the initial Fragment
		if (fragmentManager.getBackStackEntryCount() > 0) {
			// With a stack name set, pops back to that named entry; otherwise pops by id 0.
			// Nothing is popped when the back stack is empty.
			if (mAttrFragmentStack != null) {
				fragmentManager.popBackStackImmediate(mAttrFragmentStack, 1);
			} else {
				fragmentManager.popBackStackImmediate(0, 1);
			}
		}
	}

	/**
	 * Any level other than 0 or 1 falls through to the child manager. The LEVEL_ACTIVITY branch
	 * requires the host activity to be a FragmentExActivity.
	 */
	private FragmentManagerEx getFragmentManager(final int level) {
		FragmentManagerEx fragmentManager;
		switch (level) {
		case LEVEL_ACTIVITY:
			fragmentManager = ((FragmentExActivity) getActivity()).getFragmentManagerEx();
			break;
		case LEVEL_PARALLEL:
			fragmentManager = this.getFragmentManagerEx();
			break;
		default: // LEVEL_NESTED
			fragmentManager = this.getChildFragmentManagerEx();
			break;
		}
		return fragmentManager;
	}

	private void getTargetFragmentBack(final FragmentManagerEx fragmentManager, final Bundle savedInstanceState) {
		FragmentHolder fragment = fragmentManager.getFragment(
			savedInstanceState, SAVED_TARGET_FRAGMENT);
		if (fragment != null) {
			mTargetFragment = fragment;
			// The cast holds because startFragment only stores CapabilityInflatable instances as
			// the target, so only those are ever saved. Registering again lets OnDetach clear the
			// restored target.
			final CapabilityInflatable inflatable = (CapabilityInflatable)fragment.get();
			inflatable.setOnDetachObserver(this);
		}

	}

	private final void onInflateReportParams(final Context context, final AttributeSet attrs) {
		for (int i = 0; i < attrs.getAttributeCount(); ++i) {
			final String attrName = attrs.getAttributeName(i);
			// Example: report_screen="home" stores the field screen with value home. Attributes
			// without the prefix are ignored, and so are null values.
			if (attrName.startsWith(ATTR_REPORT_PARAM_PREFIX)) {
				final String name = attrName
						.substring(ATTR_REPORT_PARAM_PREFIX.length());
				final String value = attrs.getAttributeValue(i);
				if (value != null) {
					mAttrReportParams.put(name, value);
				}
			}
		}
	}

	@Override
	public void OnDetach(final FragmentHolder fragment) {
		if (mTargetFragment != null && fragment != null) {
			// The wrapped fragments are compared by identity because BaseFragment.onDetach wraps
			// itself in a new FragmentHolder for every notification.
			if (mTargetFragment.get() == fragment.get()) {
				mTargetFragment = null;
			}
		}
	}

	protected void checkReportEvent() {
		if (mAttrReportEvent) {
			reportEvent();
		}
	}

	protected boolean isTargetFragmentRunning() {
		return (mTargetFragment != null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Check if saved instance state restored
		if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_TARGET_FRAGMENT)) {
			final int level = savedInstanceState.getInt(SAVED_TARGET_LEVEL, LEVEL_ACTIVITY);
			// Nested targets live in the child fragment manager, so they are looked up here in
			// onActivityCreated. Other levels are restored earlier in onCreate, and each saved
			// target is restored in just one of the two callbacks.
			if (LEVEL_NESTED == level) {
				getTargetFragmentBack(getFragmentManager(level), savedInstanceState);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check if saved instance state restored
		if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_TARGET_FRAGMENT)) {
			// A missing level defaults to LEVEL_ACTIVITY.
			final int level = savedInstanceState.getInt(SAVED_TARGET_LEVEL, LEVEL_ACTIVITY);
			if (LEVEL_NESTED != level) {
				getTargetFragmentBack(getFragmentManager(level), savedInstanceState);
			}
		}
	}

	@Override
	public void onInflate2(final Context context, final AttributeSet attrs, final Bundle savedInstanceState) {
		super.onInflate2(context, attrs, savedInstanceState);

		// Read attributes
		final TypedArray a = android.content.wrapper.TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs, R.styleable.ActionFragment));
		// Only attributes present in XML are visited, so every other field keeps its default.
		final int N = a.getIndexCount();
		for(int i = 0; i < N; i++) {
			int index = a.getIndex(i);
			if (index == R.styleable.ActionFragment_actionIntent) {
				mAttrIntent = a.getString(index);
			} else if (index == R.styleable.ActionFragment_actionFragment) {
				mAttrFragmentClass = a.getString(index);
			} else if (index == R.styleable.ActionFragment_actionFragmentId) {
				mAttrFragmentContainerView = a.getResourceId(index, 0);
			} else if (index == R.styleable.ActionFragment_actionFragmentTag) {
				mAttrFragmentTag = a.getString(index);
			} else if (index == R.styleable.ActionFragment_actionFragmentStack) {
				mAttrFragmentStack = a.getString(index);
			} else if (index == R.styleable.ActionFragment_actionFragmentRepeatable) {
				mAttrFragmentRepeatable = a.getBoolean(index, mAttrFragmentRepeatable);
			} else if (index == R.styleable.ActionFragment_actionFragmentLevel) {
				mAttrFragmentLevel = a.getInt(index, mAttrFragmentLevel);
			} else if (index == R.styleable.ActionFragment_actionFragmentClearStack) {
				mAttrFragmentClearStack = a.getBoolean(index, mAttrFragmentClearStack);
			} else if (index == R.styleable.ActionFragment_actionReport) {
				mAttrReportEvent = a.getBoolean(index, mAttrReportEvent);
			}
		}
		a.recycle();

		// Report parameters are scanned only after the loop, because mAttrReportEvent is known
		// only once every attribute has been read.
		if (mAttrReportEvent) {
			onInflateReportParams(context, attrs);
		}
	}

	protected boolean onPrepareReport(final Report report) {
		for (Map.Entry<String, String> e : mAttrReportParams.entrySet()) {
			report.putField(e.getKey(), e.getValue());
		}
		// Returns false when there are no report_ attributes, which makes reportEvent skip
		// sending. actionReport set without any parameters therefore reports nothing.
		return !mAttrReportParams.isEmpty();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mTargetFragment != null) {
			// The level is saved with the fragment so that restoring looks it up in the same
			// manager that stored it.
			outState.putInt(SAVED_TARGET_LEVEL, mAttrFragmentLevel);

			final FragmentManagerEx fragmentManager = getFragmentManager(mAttrFragmentLevel);
			fragmentManager.putFragment(outState, SAVED_TARGET_FRAGMENT, mTargetFragment.get());
		}
	}

	protected void reportEvent() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// Nothing is sent when the fragment has no activity or the report manager is
			// unavailable.
			ReportManager reportManager = new ReportManagerDelegate(activity);
			if (reportManager.isAvailable()) {
				Report report = ReportBuilder.build("event");
				if (onPrepareReport(report)) {
					reportManager.report(report);
					Logger.debug(TAG, report.toString());
				}
			}
		}
	}

	protected boolean startActivity(String action) {
		return startActivity(action, mAttrExtras);
	}

	protected final boolean startActivity(String action, Bundle extras) {
		// A null action returns false at once, letting takeAction fall through to the fragment
		// path. Any exception while building or starting the intent is logged and also yields
		// false.
		if (action != null) {
			try {
				final Activity activity = getActivity();
				final Intent intent = InternalIntent.get(activity, action);
				if (extras != null) {
					intent.putExtras(extras);
				}
				activity.startActivity(intent);
				return true;
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "startActivity(" + action + ")", e);
				}
			}
		}
		return false;
	}

	protected boolean startFragment(String fragmentClass, int containerViewId, String tag) {
		return startFragment(fragmentClass, containerViewId, tag, null);
	}

	protected boolean startFragment(String fragmentClass, int containerViewId, String tag, Bundle args) {
		try {
			if (fragmentClass != null) {
				FragmentManagerEx fragmentManager = getFragmentManager(mAttrFragmentLevel);

				// The stack is cleared before the new fragment is added, so the new transaction
				// lands on the emptied stack.
				if (mAttrFragmentClearStack) {
					clearStack(fragmentManager);
				}

				final FragmentHolder fragment = startFragment(fragmentManager, fragmentClass,
						containerViewId, tag, args, mAttrFragmentStack);

				// Only CapabilityInflatable fragments become the target, because detach tracking
				// needs their observer support. Other fragments are still added but never block a
				// repeat.
				final Object instance = fragment.get();
				if (instance instanceof CapabilityInflatable) {
					mTargetFragment = fragment;
					((CapabilityInflatable)instance).setOnDetachObserver(this);
				} else {
					if (Logger.isLoggable(TAG, Log.WARN)) {
						Logger.warn(TAG, "Instantiating an non-CapabilityInflatable fragment - " + fragmentClass);
					}
				}

				// The base helper only commits, so pending transactions are run now to attach the
				// fragment before returning true.
				fragmentManager.executePendingTransactions();
				return true;
			}
		} catch (Exception e) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "startFragment(" + mAttrFragmentClass + ")", e);
			}
		}
		return false;
	}

	public boolean takeAction() {
		// Short-circuit order: a started activity ends the chain; otherwise a non-repeatable
		// action whose target is still attached counts as done; only then is a fragment started.
		// Example: with no intent and repeatable false, the first call adds the fragment, and
		// later calls return true without adding another until it detaches.
		final boolean action = startActivity(mAttrIntent)
					|| (!mAttrFragmentRepeatable && isTargetFragmentRunning())
					|| startFragment(mAttrFragmentClass, mAttrFragmentContainerView, mAttrFragmentTag);

		// The report is checked after every call, whether or not an action succeeded.
		checkReportEvent();
		return action;
	}

}
