/*
 * Shows or hides a drawer fragment based on a config flag, user registration, CDC initialization
 * and the license subscription type, and makes room for it in the main pane. updateDrawerState is
 * the shared check: it runs in onResume, and it is posted to the UI thread through refreshRunnable
 * when a license change or a CDC-initialize notification arrives. The license observer is
 * registered in onResume and removed in onPause. The CDC observer is added in onCreateView only
 * when the observable has no observers yet, and it is removed in onDestroy. A pre-draw listener
 * waits until the handle arrow has a measured height, then offsets the main pane and brings the
 * bottom banner to the front.
 */
package com.alvavo.cdc.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.intel.android.log.Logger;
import com.alvavo.cdc.CDCEventReporter;
import com.alvavo.csp.CDCInitializeObserver;
import com.alvavo.policy.CSPPolicyManager;
import com.alvavo.csp.reportevent.CSPReportEventTask;
import com.zenrivio.app.MainActivity;
import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.provider.User;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Observable;
import java.util.Observer;

public class CDCSliderFragment extends EntryFragment implements
		View.OnClickListener, LicenseObserver, Observer {

	// set to true if the fragment was shown once
	private boolean shownFirstTime = false;
	/**
	 * One shared runnable serves both callback paths, so license and CDC notifications refresh the
	 * drawer the same way.
	 */
	private final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			updateDrawerState();
			Logger.d("CDCSliderFragment", "updating from lic change");
		}
	};
	/**
	 * Written by both findBottomBanner and applyBannerOffset, so it holds the group used by the
	 * latest lookup.
	 */
	private ViewGroup contentContainer = null;

	// Searches the container and its ancestors for the bottom banner view
	private View findBottomBanner(ViewGroup container) {

		// If the banner is found directly in the container, that container is recorded. If it is
		// found in the parent, the banner's own parent is recorded. Otherwise the search recurses
		// one level up and stops with null once a parent is not a ViewGroup. An exception is
		// logged, and whatever banner was found so far is returned.
		View banner = null;
		try {
			banner = container.findViewById(R.id.bottomBanner);

			if (banner != null) {
				contentContainer = container;
			} else {
				if (container.getParent() instanceof ViewGroup) {
					container = (ViewGroup) container.getParent();

					if (container != null) {
						banner = container.findViewById(R.id.bottomBanner);
						if (banner == null) {
							banner = findBottomBanner(container);
						} else {
							contentContainer = (ViewGroup) banner.getParent();
						}
					}

				}
			}
		} catch (Exception e) {
			Logger.d("CDCSliderFragment", "error in getBottomBanner: "
					+ e.toString());
		}

		return banner;
	}

	/**
	 * The drawer counts as active only when the drawer config flag, the user_registered flag and
	 * the CDC-initialized policy are all true and the subscription type is 1, 3 or 4. For example,
	 * type 2 gives isReg false, so a visible fragment gets hidden. Nothing happens while the
	 * fragment has no activity.
	 */
	private final void updateDrawerState() {

		final FragmentActivity activity = getActivity();

		if (activity != null) {

			boolean isReg = false;

			Logger.d("CDCSliderFragment",
					"Is cdc enabled: "
							+ ConfigManager
									.getInstance(activity)
									.getBooleanConfig(
											ConfigManager.Configuration.IS_CDC_DRAWER_ENABLED));
			Logger.d("CDCSliderFragment",
					"Is user reg: "
							+ User.getBoolean(activity, "user_registered"));
			Logger.d(
					"CDCSliderFragment",
					"Is cdc init: "
							+ CSPPolicyManager.getPolicyManager(activity)
									.isCdcInitialized());

			if (ConfigManager
					.getInstance(activity)
					.getBooleanConfig(
							ConfigManager.Configuration.IS_CDC_DRAWER_ENABLED)
					&& User.getBoolean(activity, "user_registered")
					&& CSPPolicyManager.getPolicyManager(activity)
							.isCdcInitialized()) {
				LicenseManagerDelegate delegate = new LicenseManagerDelegate(
						activity);
				int licType;

				licType = delegate.getSubscriptionType();

				switch (licType) {
				case 1:
				case 3:
				case 4:
					isReg = true;
					break;

				default:
					isReg = false;
					break;
				}
			}
			Logger.d("CDCSliderFragment", "is lic active: " + isReg);

			// shownFirstTime belongs to this fragment instance, so the show event is reported at
			// most once per instance.
			if (isReg && !shownFirstTime) {
				// showing the drawer for the first time
				Logger.d("CDCSliderFragment", "in show first time");
				shownFirstTime = true;
				showDeviceDrawer();
			}

			// setHidden is called only on a mismatch: active and hidden means show, and inactive
			// and visible means hide.
			if (isReg == isHidden()) {
				setHidden(!isReg);

			}
		}

	}

	/**
	 * Climbs from the fragment view to its grandparent and searches from there for the banner. The
	 * main pane must sit in a RelativeLayout, or the cast throws and the caller's catch logs it.
	 */
	private void applyBannerOffset(final int top, final View view) {
		Logger.d("CDCSliderFragment", "Set top: " + top);

		if (view != null) {
			Logger.d("CDCSliderFragment", "view not null");
			ViewGroup cont = (ViewGroup) view.getParent();

			if (cont != null) {
				Logger.d("CDCSliderFragment", "cont not null");
				contentContainer = (ViewGroup) cont.getParent();
				if (contentContainer != null) {
					Logger.d("CDCSliderFragment", "main not null");

					View contentView = findBottomBanner(contentContainer);

					if (contentView != null) {
						Logger.d("CDCSliderFragment", "banner not null");
						View mainPane = contentContainer
								.findViewById(R.id.mainPaneScroll);

						if (mainPane != null) {
							Logger.d("CDCSliderFragment", "main pane not null");

							if (mainPane instanceof ScrollView) {
								Logger.d("CDCSliderFragment",
										"instance of scroll view");
								ScrollView scrollView = (ScrollView) contentContainer
										.findViewById(R.id.mainPaneScroll);

								RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) scrollView
										.getLayoutParams();
								// The margin is the arrow height plus 10, negated. For example,
								// top 40 gives a bottomMargin of -50, a negative margin of that
								// size below the pane.
								layout.bottomMargin = -top - 10;

								scrollView.setLayoutParams(layout);
							} else if (mainPane instanceof LinearLayout) {
								Logger.d("CDCSliderFragment",
										"instance of LL");
								LinearLayout scrollView = (LinearLayout) contentContainer
										.findViewById(R.id.mainPaneScroll);

								RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) scrollView
										.getLayoutParams();
								layout.bottomMargin = -top - 10;

								scrollView.setLayoutParams(layout);
							}

							// Brings the banner to the front so it draws over the pane that now
							// reaches under it, then lays it out and redraws it.
							contentContainer.bringChildToFront(contentView);
							Logger.d("CDCSliderFragment",
									"brought to front");

							contentView.requestLayout();
							Logger.d("CDCSliderFragment",
									"req lay");

							contentView.invalidate();
							Logger.d("CDCSliderFragment",
									"inval");
						}
					}
				}

			}
		}

	}


	private void showDeviceDrawer() {
		
		// The check uses exact class equality, so a subclass of MainActivity does not report the
		// event. The only caller reaches this after checking that the activity is not null.
		if(getActivity().getClass().equals(MainActivity.class)) {		
			CDCEventReporter.reportEvent(getActivity(),
					CSPReportEventTask.EventType.genappevent,
					"showdevicedrawer", "", "", "", "");
		}

	}

	/**
	 * When the report manager is not available, the console-open event is not sent.
	 */
	private void reportConsoleOpen() {
		ReportManager reportManager = new ReportManagerDelegate(getActivity());

		if (reportManager.isAvailable()) {
			Report report = ReportBuilder.build("event");
			report.putField("event", "cross_device_console_open");
			report.putField("category", "Cross Device Console");
			report.putField("action", "Open Console");
			report.putField("feature", "Cross Device Console");
			report.putField("screen", "Cross Device Console - Main Screen");
			report.putField("interactive", "true");
			report.putField("userInitiated", "true");

			reportManager.report(report);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		Logger.d("CDCSliderFragment", "onCreateView: ");

		final ImageView drawerHandleArrow = (ImageView) view
				.findViewById(R.id.drawer_handle_arrow);

		// The measured height stays 0 until layout has run, so the listener stays attached through
		// each pre-draw until the height is positive, then removes itself. Returning true lets
		// every draw go ahead.
		drawerHandleArrow.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						try {
							int arrowHeight = drawerHandleArrow
									.getMeasuredHeight();

							if (arrowHeight > 0) {
								Logger.d("CDCSliderFragment", "arrow height: "
										+ arrowHeight);
								// This inner catch ensures that a failure while applying the
								// offset still lets the listener be removed below.
								try {
									applyBannerOffset(arrowHeight, view);
								} catch (Exception e) {
									Logger.d("CDCSliderFragment",
											"err: " + e.toString());
								}

								drawerHandleArrow.getViewTreeObserver()
										.removeOnPreDrawListener(this);
							}
						} catch (Exception e) {
							Logger.d(
									"CDCSliderFragment",
									"err in predraw: : "
											+ e.toString());
						}
						return true;
					}

				});

		// Only the first fragment instance registers. If another observer is already attached,
		// this instance gets no CDC notifications.
		if (CDCInitializeObserver.getInstance(getActivity()).countObservers() == 0) {
			CDCInitializeObserver.getInstance(getActivity()).addObserver(this);
			Logger.d("CDCSliderFragment", "Added observer.");
		}

		if (StateManager.getInstance(getActivity()).isTablet())
			drawerHandleArrow.setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CDCInitializeObserver.getInstance(getActivity()).deleteObserver(this);
		Logger.d("CDCSliderFragment", "Deleted observer.");
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		// Sets the layout and the intent string that the base EntryFragment attributes use.
		mAttrLayout = R.layout.cdc_fragment;
		mAttrIntent = QuaveVexIntents.SHOW_CDC_DRAWER.toString();
	}

	/**
	 * The subscription type read here is only logged. The actual decision is redone in
	 * updateDrawerState on the UI thread, and it is skipped when the fragment is detached.
	 */
	@Override
	public void onLicenseChanged() {

		LicenseManagerDelegate delegate = new LicenseManagerDelegate(
				getActivity());

		int licType;

		licType = delegate.getSubscriptionType();
		Logger.d("CDCSliderFragment", "onLicenseChanged: " + licType);

		final FragmentActivity activity = getActivity();

		if (activity != null) {

			activity.runOnUiThread(refreshRunnable);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Paired with the registration in onResume, so license callbacks arrive only while the
		// fragment is resumed.
		new LicenseManagerDelegate(getActivity()).unregisterLicenseObserver(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.d("CDCSliderFragment", "onresume");
		new LicenseManagerDelegate(getActivity()).registerLicenseObserver(this);
		// Runs after registering, so the state is fresh even if the license changed while the
		// fragment was paused.
		updateDrawerState();

	}

	@Override
	public boolean takeAction() {
		// The console-open report is sent before the base action runs.
		reportConsoleOpen();
		return super.takeAction();
	}

	@Override
	public void update(Observable observable, Object data) {
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			Logger.d("CDCSliderFragment", "Observer got notified.");
			activity.runOnUiThread(refreshRunnable);

		}

	}

}
