/*
 * Shows a clickable entry row with an icon, a title, a summary, an optional right icon and a
 * prompt line, and runs a chain of permission steps on click before takeAction() is called. A
 * click first asks the click observers, then queues up to three steps in a fixed order: runtime
 * permissions, drawing over apps and writing system settings. Only the head of the queue is
 * active: it starts its screen or dialog, and the fragment's onActivityResult and onResume forward
 * to it. A step that succeeds calls finishPermissionAction, which pops it and starts the next step
 * or takeAction(). A step that fails calls clearActions, which empties the queue and ends the
 * chain.
 */
package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.wrapper.TypedArrayWrapper;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.intel.android.util.SnapshotList;
import com.intel.android.concurrent.UiThreadUtils;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.CompatibilityUtils;
import com.zenrivio.utils.PermissionUtil;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

/**
 * A fragment with layout inflated from {@link R.layout#entry_fragment}.
 * <p/>
 * It shows an icon, a title and a summary. When clicked, missing runtime permissions,
 * the draw over apps permission and the write system settings permission are requested
 * one after another before <code>takeAction()</code> is called.
 */
public class EntryFragment extends ActionFragment implements
		View.OnClickListener, View.OnKeyListener,
		CapabilitySelectable,
		CapabilityActivable,
		CapabilityClickable,
		CapabilityLevelBackground {

	/**
	 * Log tag.
	 */
	private static final String TAG = "EntryFragment";

	/**
	 * Attribute background of layout {@linkplain R.attr#entryBackground}.
	 */
	protected int mAttrBackground = 0;

	/**
	 * Attribute icon resource of layout {@linkplain R.attr#entryIcon}
	 */
	protected int mAttrIcon = 0;

	/**
	 * Attribute title of layout {@linkplain R.attr#entryTitle}.
	 */
	protected CharSequence mAttrTitle = null;

	/**
	 * Attribute summary of layout {@linkplain R.attr#entrySummary}.
	 */
	protected CharSequence mAttrSummary = null;

	/**
	 * A flag to decide whether show draw over apps guidance.
	 */
	protected boolean mNeedDrawOverApps;

	/**
	 * A flag to decide whether show write system settings guidance.
	 */
	protected boolean mNeedWriteSystemSettings;

	/**
	 * Whether the permission config of the feature should be updated.
	 */
	protected boolean mConfigFeaturePermission;

	/**
	 * The view of entry whose selected state is updated in <code>refreshEntryViewState</code>.
	 */
	private View mEntryView = null;

	/**
	 * The icon view inside entry.
	 */
	private ImageView mIconView = null;

	/**
	 * The title view inside entry.
	 */
	private TextView mTitleView = null;

	/**
	 * The summary view inside entry.
	 */
	private TextView mSummaryView = null;

	/**
	 * There is a right icon in follows of summary view.
	 */
	private ImageView mRightIcon = null;

	/**
	 * A flag of selected state.
	 */
	private boolean mSelected = false;

	/**
	 * A flag of activated state.
	 */
	private boolean mActivated = false;

	/**
	 * A view contains a prompt text which says action needs permissions.
	 */
	private TextView mPromotionView = null;

	/**
	 * Weakly held click observers which are asked before the default click
	 * handling.
	 */
	private final SnapshotList<WeakReference> mClickObserver = new SnapshotList<>(1);

	/**
	 * Pending permission steps for the current click, with the step in progress at the head. It is
	 * null until the first click, rebuilt on every click, and emptied by clearActions when a step
	 * fails or is denied.
	 */
	private Queue<PermissionAction> mActionQueue;

	/**
	 * Applies {@link #getEntryViewSelectedState()} to the entry view.
	 */
	private final void refreshEntryViewState() {
		if (mEntryView != null) {
			mEntryView.setSelected(getEntryViewSelectedState());
		}
	}

	/**
	 * Pushes the attributes read in onInflate2 into the views. onCreateView calls it after the
	 * view lookups, so the setters see the views. A background of 0 keeps the layout's own
	 * background, an icon of 0 is ignored by setIcon, and a null title or summary hides that view.
	 */
	protected void bindView(final View view) {
		if (mAttrBackground != 0) {
			setBackgroundResource(mAttrBackground);
		}
		setIcon(mAttrIcon);
		setTitle(mAttrTitle);
		setSummary(mAttrSummary);

		refreshEntryViewState();
	}

	@Override
	public void click() {
		// A programmatic click respects the disabled state set through setClickable, just as a
		// touch would.
		if ((mEntryView != null) && (mEntryView.isEnabled()))
			onClick(mEntryView);
	}

	/**
	 * Empties the queue but keeps it non-null, so a later onResume or onActivityResult finds no
	 * head step and does nothing.
	 */
	private void clearActions() {
		if (mActionQueue != null) {
			mActionQueue.clear();
		}
	}

	/**
	 * Return the state of layout {@linkplain R.id#entry} that will be changed by
	 * <code>refreshEntryViewState</code>.
	 *
	 * @return the selected state of layout {@linkplain R.id#entry}.
	 * @see #refreshEntryViewState()
	 */
	protected boolean getEntryViewSelectedState() {
		// The entry shows as selected only when both flags are true; selected but not activated
		// gives false.
		return mSelected & mActivated;
	}

	/**
	 * Clearing the field turns every later setRightIcon call into a no-op, so the icon stays gone
	 * even when the feature becomes enabled again.
	 */
	public void hideRightIconForever() {
		if (mRightIcon != null) {
			mRightIcon.setVisibility(View.GONE);
		}
		mRightIcon = null;
	}

	@Override
	public boolean isActivated() {
		return mActivated;
	}

	@Override
	public boolean isClickable() {
		return isFeatureVisible() && (mEntryView != null)
				&& (mEntryView.isEnabled());
	}

	@Override
	public boolean isSelected() {
		return mSelected;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the current head step is told about the result. The steps just log it; whether the
		// permission was granted is checked on the following onResume.
		super.onActivityResult(requestCode, resultCode, data);
		if (mActionQueue != null) {
			PermissionAction action = mActionQueue.peek();
			if (action != null) {
				action.onActivityResult(requestCode, resultCode);
			}
		}
	}

	@Override
	public void onClick(final View view) {
		// Iterating a snapshot tolerates observers being added during the loop. Cleared weak
		// references are skipped, and the first observer that returns true consumes the click, so
		// no permission flow starts.
		for (final WeakReference weak : mClickObserver.getSnapshot()) {
			final OnClickObserver observer = (OnClickObserver) weak.get();
			if ((observer != null) && observer.onClick(new FragmentHolder(this))) {
				return;
			}
		}

		// A fresh queue each time drops any steps left over from an earlier click.
		this.mActionQueue = new LinkedList<>();
		// The order of the checks fixes the order of the steps. For example, with runtime
		// permissions granted but drawing over apps missing, the queue holds only a
		// DrawOverAppsAction.
		if (shouldOpenPermissions(view.getContext())) {
			this.mActionQueue.offer(new RuntimePermissionAction());
		}

		if (shouldOpenDrawOverlays(view.getContext())) {
			this.mActionQueue.offer(new DrawOverAppsAction());
		}

		if (shouldOpenSystemSettings(view.getContext())) {
			this.mActionQueue.offer(new SystemSettingsAction());
		}

		// An empty queue means nothing is missing, so the action runs at once.
		if (mActionQueue.size() > 0) {
			onRequestPermission();
		} else {
			takeAction();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View parent = super.onCreateView(inflater, container,
				savedInstanceState);
		// If the layout has no child with the entry id, the root view is used as the entry.
		mEntryView = parent.findViewById(R.id.entry);
		if (mEntryView == null)
			mEntryView = parent;
		// Any of these may be absent from the layout; every setter checks for null.
		mIconView = (ImageView) mEntryView.findViewById(R.id.icon);
		mTitleView = (TextView) mEntryView.findViewById(R.id.title);
		mSummaryView = (TextView) mEntryView.findViewById(R.id.summary);
		mRightIcon = (ImageView) mEntryView.findViewById(R.id.next);
		mPromotionView = (TextView) mEntryView.findViewById(R.id.prompt);

		bindView(mEntryView);

		// The listeners are attached after bindView, so the views are filled before the entry can
		// react to clicks or keys.
		mEntryView.setOnClickListener(this);
		mEntryView.setOnKeyListener(this);
		return parent;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drops the pending steps, so later result callbacks have no head step to forward to.
		clearActions();
	}

	@Override
	public void onInflate2(final Context context, final AttributeSet attrs,
			final Bundle savedInstanceState) {
		super.onInflate2(context, attrs, savedInstanceState);
		// Only the attributes present in the XML are visited; absent ones keep their defaults. The
		// array is recycled once the loop ends.
		final TypedArray array = TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs,
				R.styleable.EntryFragment));
		final int N = array.getIndexCount();
		for (int i = 0; i < N; ++i) {
			final int index = array.getIndex(i);
			if (index == R.styleable.EntryFragment_entryBackground) {
				mAttrBackground = array.getResourceId(index, 0);
			} else if (index == R.styleable.EntryFragment_entryIcon) {
				mAttrIcon = array.getResourceId(index, 0);
			} else if (index == R.styleable.EntryFragment_entryTitle) {
				mAttrTitle = array.getString(index);
			} else if (index == R.styleable.EntryFragment_entrySummary) {
				mAttrSummary = array.getString(index);
			}
		}
		array.recycle();
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		// Selects the layout the entry views are looked up in. Subclasses that call super, as
		// FeatureFragment does, keep it.
		mAttrLayout = R.layout.entry_fragment;

	}

	@Override
	public boolean onKey(final View view, final int keyCode,
			final KeyEvent event) {
		// Only the release of the centre key counts, so one press triggers one click and not one
		// each for down and up. Other keys return false so their default handling goes on.
		if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
				&& (KeyEvent.ACTION_UP == event.getAction())) {
			onClick(view);
			return true;
		}
		return false;
	}

	/**
	 * Overridable hook between building a non-empty queue and starting its head step.
	 */
	protected void onRequestPermission() {
		requestPermission();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The prompt is refreshed on every resume, because permissions may have changed while the
		// user was in another screen.
		refreshPromotionView();
		// Coming back from a settings screen lands here, and the head step checks whether its
		// permission is now granted. An exception from the step removes only that step; the next
		// one is not started.
		if (mActionQueue != null) {
			PermissionAction action = mActionQueue.peek();
			if (action != null) {
				try {
					action.onResume();
				} catch (Exception e) {
					this.mActionQueue.poll();
				}
			}
		}
	}

	/**
	 * The prompt is visible while any of the three checks still reports a missing permission, and
	 * hidden once none does.
	 */
	protected void refreshPromotionView() {
		if (mPromotionView != null) {
			final FragmentActivity activity = getActivity();
			if (activity != null) {
				if (shouldOpenPermissions(activity) || shouldOpenSystemSettings(activity) || shouldOpenDrawOverlays(activity)) {
					mPromotionView.setVisibility(View.VISIBLE);
					mPromotionView.setText(R.string.missing_permission);
				} else {
					mPromotionView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Starts the head step; with no queue or an empty queue it falls back to takeAction().
	 */
	protected void requestPermission() {
		if (mActionQueue != null) {
			PermissionAction action = mActionQueue.peek();
			if (action != null) {
				action.takeAction();
			} else {
				takeAction();
			}
		} else {
			takeAction();
		}
	}

	@Override
	public void setActivated(final boolean activated) {
		// Only a real change refreshes the entry view.
		if (mActivated != activated) {
			mActivated = activated;

			refreshEntryViewState();
		}
	}

	@Override
	public void setBackgroundLevel(final int level) {
		if (mEntryView != null) {
			// The level goes to the entry's current background drawable; nothing happens before
			// the view exists or when it has no background.
			final Drawable background = mEntryView.getBackground();
			if (background != null) {
				background.setLevel(level);
			}
		}
	}

	/**
	 * Reads the old drawable's level before the background is replaced, then applies it to the new
	 * one. For example, an old background at level 2 leaves the new background at level 2 as well.
	 */
	public void setBackgroundResource(final int resId) {
		if (mEntryView != null) {
			final Drawable background = mEntryView.getBackground();

			// Setup background here, can control background level directly.
			CompatibilityUtils
					.setBackgroundResource(mEntryView, resId);

			if (background != null) {
				setBackgroundLevel(background.getLevel());
			}
		}
	}

	@Override
	public void setClickable(final boolean clickable) {
		if (mEntryView != null) {
			mEntryView.setEnabled(clickable);
		}
	}

	public void setIcon(final int icon) {
		// An icon of 0 leaves the current image in place.
		if ((mIconView != null) && (icon != 0)) {
			mIconView.setImageResource(icon);
		}
	}

	@Override
	public void setOnClickObserver(final OnClickObserver observer) {
		// Held weakly, so registering does not keep the observer alive; once it is collected,
		// onClick skips it.
		mClickObserver.add(new WeakReference(observer));
	}

	public void setRightIcon(final boolean visible) {
		if (mRightIcon != null) {
			if (visible) {
				mRightIcon.setVisibility(View.VISIBLE);
			} else {
				mRightIcon.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void setSelected(final boolean selected) {
		if (mSelected != selected) {
			mSelected = selected;

			refreshEntryViewState();
		}
	}

	/**
	 * A non-null summary is set and shown; null hides the view.
	 */
	public void setSummary(final CharSequence summary) {
		if (mSummaryView != null) {
			if (summary != null) {
				mSummaryView.setText(summary);
				mSummaryView.setVisibility(View.VISIBLE);
			} else {
				mSummaryView.setVisibility(View.GONE);
			}
		}
	}

	public void setTitle(final CharSequence title) {
		if (mTitleView != null) {
			if (title != null) {
				mTitleView.setVisibility(View.VISIBLE);
				mTitleView.setText(title);
			} else {
				mTitleView.setVisibility(View.GONE);
			}
		}
	}

	public boolean shouldOpenDrawOverlays(final Context context) {
		// The draw-over-apps step is needed only when the flag is set and the system reports that
		// drawing overlays is not allowed.
		return mNeedDrawOverApps && !PermissionUtil.canDrawOverlays(context);
	}

	public boolean shouldOpenPermissions(final Context context) {
		// Unlike the other two checks, this one is not gated by a flag; it depends only on
		// getPermissions().
		return !PermissionUtil.hasSelfPermission(context, getPermissions());
	}

	public boolean shouldOpenSystemSettings(final Context context){
		return mNeedWriteSystemSettings && !PermissionUtil.canWriteSystemSettings(context);
	}

	/**
	 * Runs on the UI thread through UiThreadUtils. It polls up to and including the given step, so
	 * any steps before it are discarded too, then starts the new head or takeAction(). Example:
	 * with [Runtime, Overlay], finishing Runtime starts Overlay; finishing Overlay empties the
	 * queue and calls takeAction(). If the step is no longer queued, the loop empties the queue
	 * and takeAction() still runs.
	 */
	private void finishPermissionAction(final PermissionAction action) {
		UiThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mActionQueue != null) {
					while (mActionQueue.size() > 0) {
						PermissionAction p = mActionQueue.poll();
						if (p == action) {
							break;
						}
					}

					PermissionAction a = mActionQueue.peek();
					if (a != null) {
						a.takeAction();
					} else {
						takeAction();
					}
				}
			}
		});
	}

	/**
	 * Completion is detected in onResume after returning from the overlay settings screen, not
	 * from the activity result.
	 */
	private class DrawOverAppsAction implements PermissionAction {

		private static final int REQUEST_CODE = 11;

		@Override
		public void onActivityResult(int requestCode, int resultCode) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "on activity result request = " + requestCode +
						", this is " + this);
			}

		}

		@Override
		public void onResume() {
			final FragmentActivity activity = getActivity();
			if (activity != null) {
				// If drawing is now allowed, the chain moves on. If it is still missing, the whole
				// chain is dropped and takeAction() is not called.
				if (!shouldOpenDrawOverlays(activity)) {
					finishPermissionAction(this);
				} else {
					clearActions();
				}
			}
		}

		@Override
		public void takeAction() {
			// Without an activity there is no settings screen to open, so the chain is dropped.
			Activity activity = getActivity();
			if (activity == null) {
				clearActions();
			} else {
				try {
					final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
					// The package URI opens this app's own entry in the overlay settings.
					intent.setData(Uri.parse("package:" + activity.getPackageName()));
					// The tip is shown only after the screen starts. If starting fails, the chain
					// is dropped and the error is logged.
					startActivityForResult(intent, REQUEST_CODE);
					ToastUtils.makeText(activity.getApplicationContext(), activity.getString(R.string.draw_over_apps_tip), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					clearActions();
					Logger.error(TAG, "error", e);
				}
			}
		}
	}

	private class RuntimePermissionAction implements PermissionAction {

		@Override
		public void onActivityResult(int requestCode, int resultCode) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "on activity result request = " + requestCode +
						", this is " + this);
			}
		}

		/**
		 * Left empty: the runtime request reports through the callback below, so resume events are
		 * not needed here.
		 */
		@Override
		public void onResume() {

		}

		@Override
		public void takeAction() {
			try {
				final Activity activity = getActivity();
				if (activity == null) {
					clearActions();
				} else {
					// Reports the ungranted permissions before the request and the results after
					// it. The cast requires the host to be a BaseActivity; a failure lands in the
					// catch below, which drops the chain.
					PermissionUtil.sendEventReport(activity, getTrigger(), PermissionUtil.getUngrantedPermissions(activity, getPermissions()), null);
					((BaseActivity) activity).requestPermissions(getPermissions(), new BaseActivity.PermissionResult() {
						@Override
						public void onRequestPermissionsResult(String[] permissions, boolean[] grantResults, String[] noGrantedPermissions, boolean[] noGrantedResults) {
							PermissionUtil.sendEventReport(activity.getApplicationContext(), getTrigger(), noGrantedPermissions, noGrantedResults);
							// Every permission granted moves to the next step. Any denial drops
							// the chain and shows a toast instead of calling takeAction().
							if (PermissionUtil.isAllTrue(grantResults)) {
								finishPermissionAction(RuntimePermissionAction.this);
							} else {
								clearActions();

								Logger.debug(TAG, "show no permission toast.");

								ToastUtils.makeText(getActivity(),
										R.string.ws_no_permissions_tips,
										Toast.LENGTH_LONG).show();

							}
						}
					});
				}
			} catch (Exception e) {
				clearActions();
				Logger.error(TAG, "error", e);
			}

		}
	}

	private class SystemSettingsAction implements PermissionAction {

		private static final int REQUEST_CODE = 10;

		@Override
		public void onActivityResult(int requestCode, int resultCode) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "on activity result request = " + requestCode +
						", this is " + this);
			}
		}

		@Override
		public void onResume() {
			final FragmentActivity activity = getActivity();
			if (activity != null) {
				// As with drawing over apps, granted moves on, and still missing drops the chain.
				if (!shouldOpenSystemSettings(activity)) {
					finishPermissionAction(this);
				} else {
					clearActions();
				}
			}
		}

		@Override
		public void takeAction() {
			Activity activity = getActivity();
			if (activity == null) {
				clearActions();
			} else {
				try {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens this app's own entry in the write-settings screen; a
					// start failure drops the chain and is logged.
					intent.setData(Uri.parse("package:" + activity.getPackageName()));
					startActivityForResult(intent, REQUEST_CODE);
					ToastUtils.makeText(activity, R.string.system_settings_toast, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					clearActions();
					Logger.error(TAG, "error", e);
				}
			}
		}

	}

	/**
	 * A step starts in takeAction and receives the return through onResume or onActivityResult. It
	 * ends by calling finishPermissionAction on success or clearActions on failure.
	 */
	private interface PermissionAction {

		void onActivityResult(int requestCode, int resultCode);

		void onResume();

		void takeAction();
	}
}
