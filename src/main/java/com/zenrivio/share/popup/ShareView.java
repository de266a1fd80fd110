/*
 * Shows a popup panel of apps that accept plain-text shares, loaded in the background by a
 * DataLoader that starts in the constructor. Callers set the texts, the campaign and the positive,
 * negative and disable runnables before the view is attached, because onAttachedToWindow reads
 * them once to fill the title area and to show or hide buttons. Tapping an app starts ACTION_SEND
 * on a worker thread, appends a share link when ShareManager provides a builder, then runs the
 * positive action and sends a report. The close button, the later button, the back key, the home
 * key and the auto-dismiss timer all cancel the timer where needed, run the negative action (the
 * disable button runs the disable action instead) and ask the callback to remove the popup.
 * mIsAttachedToWindow is the state shared between the UI thread and the task that waits for
 * loading.
 */
package com.zenrivio.share.popup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.provider.Product;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareLinkBuilder;
import com.zenrivio.share.manager.ShareManager;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * <p>
 * This class implements a view that displays all available share applications on current device.<br>
 * </p>
 * <p>
 * User can choose which application to start to share your content.<br>
 * A share link is appended to the shared content when a link builder is available. <br>
 * </p>
 * 
 */
class ShareView extends LinearLayout {
	/**
	 * The maximum share items that display to user.
	 */
	static public final int MAX_SHARE_ITEM = 6;

	final private static String TAG = "ShareView";

	/**
	 * Holds the application context taken in the constructor; it is used for package lookups,
	 * ShareManager and reports.
	 */
	private Context mContext = null;

	//the view ids of the share items, indexed by the number of items to show (row 0 holds all ids)
	private int[][] mShareArray = new int[][] { 
			{R.id.shareitem1, R.id.shareitem2, R.id.shareitem3, R.id.shareitem4, R.id.shareitem5, R.id.shareitem6},
			{R.id.shareitem1, 0, 0, 0, 0, 0 },
			{R.id.shareitem1, R.id.shareitem2, 0, 0, 0, 0 },
			{R.id.shareitem1, R.id.shareitem2, R.id.shareitem3, 0, 0, 0 },
			{R.id.shareitem1, R.id.shareitem2, R.id.shareitem3, R.id.shareitem4, 0, 0 },
			{R.id.shareitem1, R.id.shareitem2, R.id.shareitem3, R.id.shareitem4, R.id.shareitem5, 0 },
			{R.id.shareitem1, R.id.shareitem2, R.id.shareitem3, R.id.shareitem4, R.id.shareitem5, R.id.shareitem6}, };
	/**
	 * removeSelf goes through this callback; while it is null, the dismiss paths still run their
	 * actions but nothing removes the popup.
	 */
	private SharePopup.ShareCallback mShareCallback = null;
	private DataLoader mDataLoader = null;
	private TextView mShareLater = null;
	private TextView mShareDisable = null;
	private View mLoading = null;
	private View mSharePanel = null;
	private ImageView mClose = null;
	private View mTitlePane = null;

	/**
	 * mShareContent goes to non-email apps, while mShareBody and mShareSubject go to apps listed
	 * in share_default_email_list.
	 */
	private String mShareContent = null;
	private String mShareCompaign = null;
	private String mShareSubject = null;
	private String mShareBody = null;
	private String mTitle = null;
	private String mSummary = null;
	private String mTip = null;
	/**
	 * Delay in milliseconds before auto-dismiss, posted when the items are shown; any negative
	 * value turns it off, and the default of zero posts it with no delay.
	 */
	private long mDismissDuration = 0;
	/**
	 * A null negative action hides the later button, and a null disable action hides the disable
	 * button, both in onAttachedToWindow.
	 */
	private Runnable mPositiveAction = null;
	private Runnable mNegativeAction = null;
	private Runnable mDisableAction = null;

	/**
	 * Timeout path: it runs the negative action like a user cancel but sends no cancel report.
	 */
	private Runnable mAutoDismissRunnable = new Runnable() {
		@Override
		public void run() {
			doNegativeAction();
			removeSelf();
		}
	};

	/**
	 * Listens for ACTION_CLOSE_SYSTEM_DIALOGS and acts only when the reason extra equals
	 * "homekey", ignoring case; other reasons, or no reason, leave the popup open.
	 */
	private BroadcastReceiver mHomeReceiver = new BroadcastReceiver() {
		final String REASON_KEY = "reason";
		final String REASON_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
				String reason = intent.getStringExtra(REASON_KEY);
				if (reason != null) {
					if (REASON_HOME_KEY.equalsIgnoreCase(reason)) {
						//remove callback
						removeCallbacks(mAutoDismissRunnable);
						
						doNegativeAction();
						removeSelf();
					}
				}
			}
		}
	};
	
	/**
	 * Read inside the runnable that showLoad posts, so a popup detached while loading does not
	 * touch its views.
	 */
	private AtomicBoolean mIsAttachedToWindow = new AtomicBoolean(false);

	/**
	 * Loading starts here and runs while the caller configures the view, so the list may already
	 * be finished at attach and skip the spinner.
	 */
	public ShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context.getApplicationContext();
		// The original context goes to the loader, and at most MAX_SHARE_ITEM entries are
		// requested.
		mDataLoader = new DataLoader(context, "text/plain");
		mDataLoader.setLoadSize(MAX_SHARE_ITEM);
		//background load
		mDataLoader.load();
	}

	/**
	 * The three do*Action helpers run their runnable only when one was set, so every dismiss path
	 * can call them without checks.
	 */
	private void doDisableAction() {
		if (mDisableAction != null) {
			mDisableAction.run();
		}
	}

	private void doNegativeAction() {
		if (mNegativeAction != null) {
			mNegativeAction.run();
		}
	}

	private void doPositiveAction() {
		if (mPositiveAction != null) {
			mPositiveAction.run();
		}
	}

	/**
	 * Builds a Resources object for the target package with an English locale and reads its label
	 * resource, giving a label that does not depend on the device language. Any exception, such as
	 * an unknown package or a missing label string, makes it return the package name.
	 */
	private String getEnglishLabelName(final String packageName) {
		String appName = null;

		try {
			PackageManager pm = mContext.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

			if (ai != null) {
				Configuration c = new Configuration();
				c.locale = Locale.ENGLISH;
				Resources res = pm.getResourcesForApplication(packageName);
				// updateConfiguration changes the target package's Resources object in place, and
				// it reuses this app's display metrics.
				res.updateConfiguration(c, mContext.getApplicationContext().getResources().getDisplayMetrics());
				appName = res.getString(ai.labelRes);
			}
		} catch (Exception localException) {
			appName = packageName;
		}

		return appName;
	}
	
	/**
	 * Returns the label in the device's own language through loadLabel; on any exception the
	 * package name is returned instead.
	 */
	private String getLabelName(final String packageName) {
		String appName = null;

		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo aInfo = pm.getPackageInfo(packageName, 0);

			if (aInfo != null) {
				appName = new String(aInfo.applicationInfo.loadLabel(pm).toString());
			}
		} catch (Exception localException) {
			appName = packageName;
		}

		return appName;
	}

	/**
	 * Checks for an exact match of packageName against the configured list; a null list or an
	 * empty package name gives false.
	 */
	private boolean isEmailApp(final Context context, final String[] className, final String packageName) {
		boolean ret = false;

		if (className == null || TextUtils.isEmpty(packageName)) {
			return ret;
		}

		for (String name : className) {
			if (name.equals(packageName)) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	private void removeSelf() {
		if (mShareCallback != null) {
			mShareCallback.remove();
		}
	}

	/**
	 * A fresh ReportManagerDelegate is built on each call; nothing is sent if reporting is
	 * unavailable or the package name is empty. The label field uses the localized app name, not
	 * the English one.
	 */
	private void reportEventShare(final String packageName) {
		//report
		final ReportManager reportmanager = new ReportManagerDelegate(mContext);
		if (!reportmanager.isAvailable() || TextUtils.isEmpty(packageName)) {
			return;
		}
		
		Report gaReport = ReportBuilder.build("event");
		gaReport.putField("event", "promotion_share_application");
		gaReport.putField("feature", "Promotion");
		gaReport.putField("screen", "Promotion - Share");
		gaReport.putField("category", "Share");
		gaReport.putField("action", "Application Shared");
		gaReport.putField("label", getLabelName(packageName));
		gaReport.putField("interactive", Boolean.toString(true));
		gaReport.putField("userInitiated", Boolean.toString(true));
		gaReport.putField("desired", Boolean.toString(true));
		gaReport.putField("&cd13", Product.getString(mContext, "product_name"));

		reportmanager.report(gaReport);
		
		Logger.debug("REPORT", "reportEventShare: " + packageName);
	}

	private void reportEventShareCancel() {
		final ReportManager reportmanager = new ReportManagerDelegate(mContext);
		if (!reportmanager.isAvailable()) {
			return;
		}

		Report gaReport = ReportBuilder.build("event");
		String trigger = "";
		String lable = "";

		// Maps known campaign names to a trigger and a label; any other campaign, or a null one,
		// sends both fields as empty strings.
		if ("In-App-Share-Notable-App-Removed".equals(mShareCompaign)) {
			trigger = "Notable App Removed";
			lable = "In-App";
		} else if ("In-App-Share-Optimized".equals(mShareCompaign)) {
			trigger = "Performance Optimized";
			lable = "In-App";
		} else if ("In-App-Share-Threat-Removed".equals(mShareCompaign)) {
			trigger = "Threat Removed";
			lable = "In-App";
		} else if ("Out-App-Share-WIFI-Spoofing".equals(mShareCompaign)) {
			trigger = "Wi-Fi Spoofing Detected";
			lable = "Out-of-App";
		} else if ("In-App-Share-Menu".equals(mShareCompaign)) {
			trigger = "Context - Menu";
			lable = "In-App";
		} else if (mShareCompaign != null && mShareCompaign.startsWith("In-Widget-Share")) {
			// Example: "In-Widget-Share-Low-Storage" is cut after 16 characters to "Low-Storage",
			// which becomes "Low Storage"; "In-Widget-Share-" with nothing after it gives an empty
			// trigger.
			int idx = "In-Widget-Share-".length();
			trigger = mShareCompaign.length() > idx ? mShareCompaign.substring(idx).replace("-", " ") : "";
			lable = "Out-Of-App";
		}

		gaReport.putField("event", "promotion_share_deferred");
		gaReport.putField("feature", "Promotion");
		gaReport.putField("screen", "Promotion - Share");
		gaReport.putField("category", "Share");
		gaReport.putField("action", "Deferred");
		gaReport.putField("trigger", trigger);
		gaReport.putField("label", lable);
		gaReport.putField("interactive", Boolean.toString(true));
		gaReport.putField("userInitiated", Boolean.toString(true));
		gaReport.putField("desired", Boolean.toString(false));
		
		reportmanager.report(gaReport);
		
		Logger.debug("REPORT", "reportEventShareCancel");
	}

	/**
	 * Shows the spinner and waits for the loader on an executor thread so the UI thread never
	 * blocks; the result is posted back to the UI thread.
	 */
	private void showLoad() {
		mLoading.setVisibility(View.VISIBLE);
		mSharePanel.setVisibility(View.INVISIBLE);

		AsyncExecutor.execute(new Runnable() {

			@Override
			public void run() {
				mDataLoader.waitFinish();

				UiThreadUtils.post(new Runnable() {

					@Override
					public void run() {
						if(mIsAttachedToWindow.get()) {
							showShareView();
						}
					}
				});
			}
		});
	}

	/**
	 * Fills the item slots from the loaded list. mShareArray[size] picks which slots to use, so
	 * with 4 items the row {1,2,3,4,0,0} fills shareitem1 to shareitem4 with tags 0 to 3. The
	 * second row shows only for more than 3 items.
	 */
	private void showShareView() {
		mLoading.setVisibility(View.INVISIBLE);
		mSharePanel.setVisibility(View.VISIBLE);

		List<DataLoader.ShareData> list = mDataLoader.getData();
		final int size = list.size();
		
		View tmpView = findViewById(R.id.row_2);
		if (size <= 3) {
			tmpView.setVisibility(View.GONE);
		} else {
			tmpView.setVisibility(View.VISIBLE);
		}

		// Row 0 holds all six ids, so this hides every slot and clears its listener before the
		// current list is applied, and nothing is left over from an earlier showing.
		final int[] va = mShareArray[0];
		// reset all items before showing the loaded ones
		for (int id : va) {
			if (id > 0) {
				final View child = mSharePanel.findViewById(id);
				child.setOnClickListener(null);
				child.setVisibility(View.INVISIBLE);
			}
		}
		
		// An empty list skips this block and leaves every slot hidden.
		if (size > 0) {
			final int[] v = mShareArray[size];

			int i = 0;
			for (int id : v) {
				if (id > 0) {
					final View sub = mSharePanel.findViewById(id);
					
					ImageView iconview = (ImageView) sub.findViewById(R.id.icon);
					TextView textview = (TextView) sub.findViewById(R.id.name);

					DataLoader.ShareData shareData = list.get(i);
					iconview.setImageDrawable(shareData.icon);
					textview.setText(shareData.label);
					// The tag stores the list position; i grows only for non-zero ids, so tags
					// stay in step with list indexes.
					sub.setTag(Integer.valueOf(i));
					sub.setVisibility(View.VISIBLE);
					sub.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							final Context context = getContext();
							if (context == null) {
								return;
							}
							
							//remove callback
							removeCallbacks(mAutoDismissRunnable);
							final int index = (Integer) (v.getTag());
							// The tag is checked again against the loader's current list before
							// use; when it is out of range the click does nothing and the popup
							// stays.
							if (index >= 0 && index < mDataLoader.getData().size()) {
								startShareApp(context, index);
							} else {
								return;
							}
							
							removeSelf();
						}
					});

					i++;
				}
			}
		}
		
		//check if auto dismiss
		if (mDismissDuration >= 0) {
			postDelayed(mAutoDismissRunnable, mDismissDuration);
		}
	}

	/**
	 * Runs on a new thread and reads the share fields at click time, so setters called after
	 * attach still affect the shared text.
	 */
	private void startShareApp(final Context context, final int index) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_SEND);

				// mimeType
				intent.setType(mDataLoader.getMimeType());
				// start from background
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// bind app info
				intent.setComponent(mDataLoader.getData().get(index).component);

				// Email apps get the body and the subject, while other apps get the content with
				// no subject.
				final String packageName = mDataLoader.getData().get(index).component.getPackageName();
				final boolean isEmail = isEmailApp(context, context.getResources().getStringArray(R.array.share_default_email_list), packageName);
				final String content = isEmail ? mShareBody : mShareContent;
				final String subject = isEmail ? mShareSubject : null;

				// true - Email // false - Instant messaging/Others
				ShareLinkBuilder builder = ShareManager.getInstance(mContext).getShareLinkBuilder();
				if (builder != null) {
					// Adds the campaign under "cgn" and the channel under "mdm" to the link
					// builder before the link is made.
					StringBuilder sb = new StringBuilder(content);
					
					if (!TextUtils.isEmpty(mShareCompaign)) {
						builder.addParam("cgn", mShareCompaign);
					}

					// add share channel
					String channel = getEnglishLabelName(packageName);							
					if (!TextUtils.isEmpty(channel)) {
						if (!TextUtils.isEmpty(channel)) {
							// English labels become channel values with spaces swapped for
							// underscores, for example "Mail App" becomes "Mail_App".
							channel = channel.trim().replaceAll(" ", "_");
						}

						if (!TextUtils.isEmpty(channel)) {
							builder.addParam("mdm", channel);
						}
					}

					// Email text gets a space and getShareLink(); for other apps
					// getShareLinkString() is appended with no separator.
					if (isEmail) {
						sb.append(" ").append(builder.getShareLink());
					} else {
						sb.append(builder.getShareLinkString());
					}
					
					// put extra
					intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
					
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.debug(TAG, "Share content: " + sb.toString());
					}
				} else {
					// put extra
					intent.putExtra(Intent.EXTRA_TEXT, content);
				}

				// A subject is attached only when it is non-empty, so non-email shares never carry
				// one.
				if (!TextUtils.isEmpty(subject)) {
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				}

				// start the share activity
				context.startActivity(intent);
				
				// Runs on the worker thread right after startActivity, and then the share is
				// reported.
				doPositiveAction();
				
				//report
				reportEventShare(packageName);
			}
		}).start();
	}

	/**
	 * Handle the back key
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The key event still goes to super after the popup handles it.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			//remove callback
			removeCallbacks(mAutoDismissRunnable);
			
			doNegativeAction();
			reportEventShareCancel();
			removeSelf();
		}
		
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onAttachedToWindow() {
		// The flag is set first, so a loader result posted during the rest of this method can
		// update the views.
		mIsAttachedToWindow.set(true);
		
		if (!isInEditMode()) {
			final Context context = getContext();
			/*
			 * detect press home button
			 */
			IntentFilter homeFilter = new IntentFilter();
			homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			// Registered on each attach and unregistered in onDetachedFromWindow; the same context
			// must be used for both.
			context.registerReceiver(mHomeReceiver, homeFilter);

			TextView title = (TextView) findViewById(R.id.share_title);
			title.setText(mTitle);
			
			TextView summary = (TextView) findViewById(R.id.share_summary);
			summary.setText(mSummary);

			//Hide title if summary and title both are none.
			if (TextUtils.isEmpty(mSummary) && TextUtils.isEmpty(mTitle)) {
				mTitlePane.setVisibility(View.GONE);
			} else {
				mTitlePane.setVisibility(View.VISIBLE);
			}
			
			if (mDisableAction == null) {
				mShareDisable.setVisibility(View.GONE);
			} else {
				mShareDisable.setVisibility(View.VISIBLE);
			}

			if (mNegativeAction == null) {
				mShareLater.setVisibility(View.GONE);
			} else {
				mShareLater.setVisibility(View.VISIBLE);
			}
			
			TextView tip = (TextView) findViewById(R.id.tip_summary);
			tip.setText(mTip);
			
			mClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//remove callback
					removeCallbacks(mAutoDismissRunnable);
					
					doNegativeAction();
					reportEventShareCancel();
					removeSelf();
				}
			});

			mShareLater.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//remove callback
					removeCallbacks(mAutoDismissRunnable);
					
					doNegativeAction();
					reportEventShareCancel();
					removeSelf();
				}
			});
			
			mShareDisable.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//remove callback
					removeCallbacks(mAutoDismissRunnable);
					
					doDisableAction();
					reportEventShareCancel();	
					removeSelf();
				}
			});

			// A finished loader fills the panel at once; otherwise showLoad shows the spinner and
			// fills it later.
			if (mDataLoader.isLoadFinish()) {
				showShareView();
			} else {
				showLoad();
			}
		}
		
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cleared before unregistering, so a pending loader post ignores this view.
		mIsAttachedToWindow.set(false);
		
		if (!isInEditMode()) {
			final Context context = getContext();
			
			context.unregisterReceiver(mHomeReceiver);
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// In edit mode the child views stay null; onAttachedToWindow also skips its setup in edit
		// mode, so they are never used there.
		if (!isInEditMode()) {
			mSharePanel = findViewById(R.id.share_panel);
			mLoading = findViewById(R.id.loading_panel);
			mShareLater = (TextView) findViewById(R.id.share_later);
			mShareDisable = (TextView) findViewById(R.id.share_disable);
			mClose = (ImageView) findViewById(R.id.share_close);
			mTitlePane = findViewById(R.id.title_pane);
		}
	}

	/**
	 * Texts, actions and the dismiss delay must be set before attach to affect the title area, the
	 * buttons and the timer.
	 */
	public void setBody(String body) {
		mShareBody = body;
	}

	public void setCallback(SharePopup.ShareCallback callback) {
		mShareCallback = callback;
	}

	public void setDisableAction(Runnable action) {
		mDisableAction = action;
	}
	
	public void setDismissDuration(long timeout) {
		mDismissDuration = timeout;
	}

	public void setNegativeAction(Runnable action) {
		mNegativeAction = action;
	}

	public void setPositiveAction(Runnable action) {
		mPositiveAction = action;
	}

	/**
	 * Set the share compaign when user shares to
	 * 
	 * @param shareCompaign String for the compaign
	 */
	public void setShareCompaign(String shareCompaign) {
		mShareCompaign = shareCompaign;
	}

	/**
	 * Set the share content when user shares to
	 * 
	 * @param shareContent String for content
	 */
	public void setShareContent(String shareContent) {
		mShareContent = shareContent;
	}

	public void setSubject(String subject) {
		mShareSubject = subject;
	}

	public void setSummary(String summary) {
		mSummary = summary;
	}
	
	public void setTip(String tip) {
		mTip = tip;
	}

	/**
	 * Set the title to be shown to user
	 * 
	 * @param title String for title
	 */
	public void setTitle(String title) {
		mTitle = title;
	}
}
