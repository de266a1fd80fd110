/*
 * Builds a navigation drawer that opens from the end edge, and keeps a notification-count badge on
 * an options-menu icon in step with NotificationTray. onCreate builds the drawer from a feature
 * resource. onStart reads the count and registers this fragment as tray observer and license
 * listener, and onDestroy undoes both registrations. Each count change invalidates the options
 * menu. onPrepareOptionsMenu then finds the level-list layer inside the icon, and
 * updateNotificationLevel sets its level and alpha, animating the badge bounds when it can.
 * License changes reload the drawer features on the UI thread.
 */
package com.zenrivio.navigation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.zenrivio.analytics.AnalyticsHelper;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.drawer.BackPressHandler;
import com.zenrivio.app.drawer.Drawer;
import com.zenrivio.app.drawer.DrawerBuilder;
import com.zenrivio.config.ConfigReader;
import com.zenrivio.features.FeatureManagerBuilder;
import com.zenrivio.features.FragmentsProvider;
import com.zenrivio.features.decor.DecorationConfig;
import com.zenrivio.features.decor.TileSpacingDecoration;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseRegistrar;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Observable;
import java.util.Observer;

public class NavigationMenuFragment extends MenuFragment implements
		BackPressHandler, LicenseListener, Observer {

	private static boolean sInitialized = false;
	private final String logTag = "NavigationMenuFragment";
	DrawerBuilder drawerBuilder;
	public  Drawer drawer;
	private FragmentsProvider features;
	/**
	 * The last count read from the tray. It is also used as the badge drawable's level, and 0
	 * hides the badge through alpha.
	 */
	private int notificationCount = 0;

	/**
	 * Horizontal bounds of the badge, captured from its first measured layout. A width of 0 means
	 * not yet known and turns off the animation.
	 */
	private int levelIconWidth = 0;
	private int levelLeft = 0;
	private int levelRight = 0;
	Drawable notificationIcon = null;
	/**
	 * Applies the current count when the animation ends. Because the count is a field read at that
	 * moment, the newest value wins even if it changed during the animation.
	 */
	private void attachLevelListener(Animator decodeValueAnimator,
			final LevelListDrawable levelListNotation) {
		decodeValueAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator animation) {
				Logger.debug(logTag, "setNotificationLevelAfterAnimator canceled");
			}

			@Override
			public void onAnimationEnd(Animator animation) {

				Logger.debug(logTag, "set Level Notification at onAimationEnd: "
						+ notificationCount);
				levelListNotation.setLevel(notificationCount);
				levelListNotation
						.setAlpha(notificationCount == 0 ? 0 : 255);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {

				Logger.debug(logTag, "setNotificationLevelAfterAnimator start");
			}
		});
	}

	/**
	 * Each frame keeps the right edge and top fixed and makes the height equal to the width, so
	 * the badge stays square. For example, bounds 10 to 30 at animated value 20 give a 10 by 10
	 * box spanning 20 to 30.
	 */
	private void attachBoundsListener(ValueAnimator bounceValueAnimator,
			final LevelListDrawable levelListNotation, final int right) {
		bounceValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int left = (Integer) animation.getAnimatedValue();
				levelListNotation.setBounds(left, 0, right, right - left);
				levelListNotation.invalidateSelf();
			}
		});
	}
    private AnimatorSet mAnimatorSet;
	private void updateNotificationLevel(final LevelListDrawable levelListNotation) {
		// mAnimatorSet is null before initDrawer runs and after onDestroy cancels a running
		// animation.
		if (levelListNotation == null || mAnimatorSet == null) {
			Logger.debug(logTag, "levelDrawable == null || mAnimatorSet == null");
			return;
		}

		if (levelIconWidth == 0) {
			Logger.debug(logTag, "LevelIconWidth == 0 so skip the animation");
			levelListNotation.setLevel(notificationCount);
			levelListNotation.setAlpha(notificationCount == 0 ? 0 : 255);
			levelListNotation.invalidateSelf();
			return;
		}

		// While an animation is in flight, the level is set directly rather than starting another
		// animation that would overlap it.
		if (mAnimatorSet.isRunning()) {
			Logger.debug(logTag, "Animation is running, set Notification level: "
					+ notificationCount);
			levelListNotation.setLevel(notificationCount);
			levelListNotation.setAlpha(notificationCount == 0 ? 0 : 255);
			levelListNotation.invalidateSelf();
			return;
		}

		// Copied into finals so the listeners keep the bounds captured now.
		final int right = levelRight;
		final int left = levelLeft;

		ValueAnimator bounceValueAnimator = ValueAnimator
				.ofInt(left, right);
		ValueAnimator decodeValueAnimator = ValueAnimator
				.ofInt(right, left);

		bounceValueAnimator.setDuration(200L);
		bounceValueAnimator
				.setInterpolator(new AccelerateDecelerateInterpolator());
		decodeValueAnimator.setDuration(200L);
		decodeValueAnimator
				.setInterpolator(new AccelerateDecelerateInterpolator());
		attachBoundsListener(bounceValueAnimator, levelListNotation, right);
		// Only the shrinking animator gets the level listener, so the new count swaps in when the
		// badge has collapsed to zero width and then grows back.
		attachLevelListener(bounceValueAnimator, levelListNotation);

		attachBoundsListener(decodeValueAnimator, levelListNotation, right);

		// A fresh set replaces the field each time because the running check above reads this
		// field.
		mAnimatorSet = new AnimatorSet();
		mAnimatorSet.play(bounceValueAnimator).before(decodeValueAnimator);
		mAnimatorSet.start();
	}

	private void initDrawer() {
		features = buildFeatures(getActivity());
		drawerBuilder = new DrawerBuilder();
		drawer = drawerBuilder.with(getActivity())
				.setGravity(Gravity.END)
				.setMenu(R.menu.activity_main_drawer)
				.setFeatures(features.getFragments())
				.setOnItemSelectedListener(new DrawerBuilder.OnItemSelectedListener() {
					@Override
					public boolean onItemSelected(MenuItem item) {
						// Registered, activated users go to the uninstall screen; everyone else
						// goes to the uninstall feedback screen.
						if (item.getItemId() == R.id.nav_uninstall) {
							new AnalyticsHelper().trackMenuClick(getActivity(),
									"Un install");
							if (ConfigReader.getBoolean(
									getContext(),
									"user_registered")
									&& StateManager
											.getInstance(
													getContext())
											.isActivated())
								startActivity(QuaveVexIntents.UNINTALL_ACTIVITY
										.getIntent(getContext()));
								
							else
								startActivity(QuaveVexIntents.FEEDBACK_ON_UNINSTALL
										.getIntent(getContext()));
						} else if (item.getItemId() == R.id.nav_settings) {
							new AnalyticsHelper().trackMenuClick(getActivity(),
									"Settings");
							startActivity(InternalIntent.get(
											getContext(),
											"mcafee.intent.action.settings"));
						} else if (item.getItemId() == R.id.nav_signout) {
							new AnalyticsHelper().trackMenuClick(getActivity(),
									"signout");
							startActivity(InternalIntent.get(
											getContext(),
											"mcafee.intent.action.sign_out"));
						} else if (item.getItemId() == R.id.nav_help_contact) {
							new AnalyticsHelper().trackMenuClick(getActivity(),
									"Help");
							startActivity(QuaveVexIntents.HELP_CONTACT
									.getIntent(getContext()));
						}
						// Every selection closes the drawer and is consumed, including ids with no
						// branch above.
						drawer.close();
						return true;
					}
				}).build();
		// A set that is never started makes the null check in updateNotificationLevel pass and
		// isRunning report false before the first animation.
		mAnimatorSet = new AnimatorSet();
	}

	/**
	 * If the drawable has no bounds yet, the width stays 0 and the capture is retried on the next
	 * menu preparation.
	 */
	private void captureLevelBounds(LevelListDrawable levelSymbolDrawable) {
		levelLeft = levelSymbolDrawable.getBounds().left;
		levelRight = levelSymbolDrawable.getBounds().right;
		levelIconWidth = levelRight - levelLeft;
	}

	private FragmentsProvider buildFeatures(Context context) {
		DecorationConfig features = new DecorationConfig();
		features.add(new TileSpacingDecoration(context, 1.0F));
		return new FeatureManagerBuilder(context)
				.setDecoration(features)
				.setResource(R.xml.navigation_drawer_features).build();
	}

	@Override
	public void onDestroy() {
		if (mAnimatorSet != null && mAnimatorSet.isRunning()) {
			mAnimatorSet.cancel();
			mAnimatorSet = null;
		}

		new LicenseRegistrar(getActivity())
				.unregister(NavigationMenuFragment.this);
		NotificationTray.getInstance(getActivity())
				.deleteObserver(this);

		if (drawerBuilder != null) {
			drawerBuilder.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initDrawer();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem notifications = menu.findItem(mAttrItemId);

		// Nothing changes unless the item icon is a LayerDrawable whose level_notification layer
		// is a LevelListDrawable.
		if (notifications != null) {
			final Drawable icon = notifications.getIcon();

			if (icon instanceof LayerDrawable) {
				notificationIcon = ((LayerDrawable) icon)
						.findDrawableByLayerId(R.id.level_notification);

				if (notificationIcon instanceof LevelListDrawable) {
					if (levelIconWidth == 0) {
						captureLevelBounds((LevelListDrawable) notificationIcon);
					}

					if (Logger.isLoggable(logTag, Log.DEBUG)) {
						Logger.debug(logTag, "set levelIcon: " + notificationCount);
					}

					updateNotificationLevel((LevelListDrawable) notificationIcon);
				}
			}
		}
	}



	/**
	 * Invalidates the menu only when the count changed. The rebuild calls onPrepareOptionsMenu,
	 * which redraws the badge from notificationCount.
	 */
	public void updateNotificationCount() {
		final FragmentActivity activity = getActivity();

		if (activity != null) {
			int count = NotificationTray.getInstance(activity)
					.getNotificationCount();

			if (Logger.isLoggable(logTag, Log.DEBUG)) {
				Logger.debug(logTag, "update Notification number: " + count);
			}

			if (count != notificationCount) {
				notificationCount = count;
				// The count field is written on the calling thread; only the menu invalidation is
				// moved to the UI thread.
				UiThreadUtils.runOnUiThread(new Runnable() {
					public void run() {
						activity.supportInvalidateOptionsMenu();
					}
				});
			}
		}
	}

	@Override
	public boolean takeAction() {
		super.takeAction();
		// Closes the drawer after the superclass action and always reports the action as handled.
		drawer.close();
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		updateNotificationCount();
		// This observer and the license listener are removed again in onDestroy().
		NotificationTray.getInstance(getActivity()).addObserver(this);

		new LicenseRegistrar(getActivity())
				.register(NavigationMenuFragment.this);
	}

	@Override
	public void onLicenseChanged() {
		// Posted so the drawer is updated on the UI thread, re-reading the feature fragments for
		// the changed license.
		UiThreadUtils.post(new Runnable() {
			@Override
			public void run() {
				getActivity();
				drawer.setFeatures(features.getFragments());
			}
		});
	}

	@Override
	public void syncState() {
		 drawer.syncState();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onBackPressed() {
		// The drawer's answer decides whether the back press is consumed here.
		return drawer.onBackPressed();
	}

	@Override
	public void update(Observable observable, Object object) {
		updateNotificationCount();
	}
}
