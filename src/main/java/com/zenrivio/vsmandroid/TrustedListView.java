/*
 * A fragment pane listing the packages that TrustedThreatMgr holds as trusted, each row with a
 * delete button. onCreate fetches the manager and registers for change callbacks. onCreateView
 * builds the views and adapter. onResume and onTrustedAppChange reload the list. Deleting a system
 * app only drops it from the trusted list in the background. Any other app goes through a
 * pending-uninstall state and a confirmation dialog. Confirming runs a ThreatMgr delete off the UI
 * thread and posts the result back to processRemoveResult. The pending state is saved with the
 * instance state, so the dialog reappears after recreation.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ActivityResultBroker;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.resources.R;
import com.zenrivio.utils.LogUtils;
import com.zenrivio.vsm.common.ThreatParser;
import com.zenrivio.vsm.core.util.PackageUtils;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.TrustedThreatMgr;
import com.zenrivio.vsm.sdk.TrustedThreatMgr.OnTrustedChangeObserver;
import com.zenrivio.vsm.sdk.TrustedThreatMgr.TrustedObject;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.List;

public class TrustedListView extends SubPaneFragment implements
		OnTrustedChangeObserver {

	private static final String TAG = "TrustedListView";
	/**
	 * Bundle keys under which onSaveInstanceState stores the pending uninstall and
	 * onActivityCreated reads it back.
	 */
	private static final String TRUSTED_VIEW_STAT_UNINST_POS = "com.zenrivio.vsmandroid.TrustedListView.StatUninstPos";
	private static final String TRUSTED_VIEW_STAT_UNINST_PKG = "com.zenrivio.vsmandroid.TrustedListView.StatUninstPkg";
	private static final String TRUSTED_VIEW_STAT_UNINST_APP = "com.zenrivio.vsmandroid.TrustedListView.StatUninstApp";

	/**
	 * Application context set in onInitializeAttributes; used for manager lookups, package info
	 * and logging, including inside background runnables.
	 */
	private Context mContext = null;
	/**
	 * Snapshot from getAllTrusted, replaced by each initItems call; the adapter reads it directly
	 * for count and rows.
	 */
	private List<TrustedObject> mItems = null;
	private View mView = null;
	/**
	 * Pending uninstall: position -1 and a null or empty name mean none. tryRemovePUP sets these,
	 * and processRemoveResult or a declined dialog clears them.
	 */
	private int mUninstallPosition = -1;
	private String mUninstallPkgName = "";
	private String mUninstallAppName = "";
	private TrustedThreatMgr mTrustedMgr = null;
	private ListView mListView = null;
	private TextView mTextView = null;
	private TextView premiumLabel = null;
	private AlertDialog mUninstDlg = null;
	private TrustedAdapter mAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here makes later trusted-list changes arrive through onTrustedAppChange;
		// onDestroy unregisters.
		VirusScanMgr vsmgr = VirusScanMgr.getInstance(mContext);
		mTrustedMgr = (TrustedThreatMgr) vsmgr
				.getVsmMgr("sdk:TrustedThreatMgr");
		if (mTrustedMgr != null) {
			mTrustedMgr.registerTrustedChangeObserver(this);
		}
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);

		// Sets the layout the base pane inflates, which is where pageTitle, pageSummary and the
		// list are found.
		mAttrLayout = R.layout.trusted_list_view;
		mContext = context.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		TextView state = (TextView) view.findViewById(R.id.pageTitle);
		state.setText(R.string.vsm_str_trusted_app_title);
		mView = view;
		mTextView = (TextView) view.findViewById(R.id.pageSummary);
		premiumLabel = (TextView) view.findViewById(R.id.premium_label);
		// initItems writes to mView, mTextView and premiumLabel, so it must run after those
		// lookups.
		initItems();

		mListView = (ListView) view.findViewById(android.R.id.list);
		mListView.setAnimationCacheEnabled(false);
		mListView.setAlwaysDrawnWithCacheEnabled(false);
		mListView.setDrawingCacheEnabled(false);
		mListView.setScrollingCacheEnabled(false);

		mAdapter = new TrustedAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A non-empty app name means a confirmation was pending when the state was saved. The
		// dialog is not part of the saved state, so it is asked again.
		if (savedInstanceState != null) {
			mUninstallAppName = savedInstanceState
					.getString(TRUSTED_VIEW_STAT_UNINST_APP);
			mUninstallPkgName = savedInstanceState
					.getString(TRUSTED_VIEW_STAT_UNINST_PKG);
			mUninstallPosition = savedInstanceState
					.getInt(TRUSTED_VIEW_STAT_UNINST_POS);
			if (null != mUninstallAppName && 0 != mUninstallAppName.length()) {
				tryRemovePUP(mUninstallAppName, mUninstallPkgName,
						mUninstallPosition);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on resume picks up trusted-list changes made while the pane was not visible.
		initItems();
	}

	/**
	 * An empty list switches the page to the empty-view text; otherwise the summary text is shown.
	 * The premium label is touched only when the freemium flag is on. It is hidden for
	 * subscription types 3 and 4, and otherwise shown only if the vsm feature is premium.
	 */
	private void initItems() {
		if (mTrustedMgr != null) {
			mItems = mTrustedMgr.getAllTrusted();
		}

		if (mItems.size() == 0) {
			setEmptyViewText(getString(R.string.vsm_str_trusted_app_list_empty));
			TextView empty = (TextView) mView.findViewById(android.R.id.empty);
			getListView().setEmptyView(empty);
		} else {
			mTextView.setText(R.string.vsm_str_trusted_app_summary);
		}

		// Check for Premium Status
		boolean showFreemiumFeature = ConfigManager.getInstance(mContext)
				.showFreemiumFeature(1);

		if (premiumLabel != null && showFreemiumFeature) {
			LicenseManager licenseManager = new LicenseManagerDelegate(mContext);
			int subscriptionType = licenseManager.getSubscriptionType();
			if (subscriptionType == 3
					|| subscriptionType == 4) {
				premiumLabel.setVisibility(View.GONE);
			} else {
				if (licenseManager.isFeaturePremium(getString(R.string.feature_vsm))) {
					premiumLabel.setVisibility(View.VISIBLE);
				} else {
					premiumLabel.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		mTrustedMgr.unregisterTrustedChangeObserver(this);
		super.onDestroy();
	}

	/**
	 * Does nothing if the empty view is missing or is not a TextView.
	 */
	protected void setEmptyViewText(CharSequence txt) {
		View view = mView.findViewById(android.R.id.empty);
		if (view != null && view instanceof TextView)
			((TextView) view).setText(txt);
	}

	/**
	 * Returns null before onCreateView has stored the root view.
	 */
	protected ListView getListView() {
		View root = mView;
		if (root != null) {
			return (ListView) root.findViewById(android.R.id.list);
		}
		return null;
	}

	/**
	 * Row positions index straight into mItems; getItem and getItemId both return the position
	 * itself.
	 */
	private class TrustedAdapter extends BaseAdapter {
		public TrustedAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			ImageView mAppIcon;
			TextView mAppName;
			TextView mpkgName;
			ImageButton mDeleteButton;
		}

		@Override
		public int getItemViewType(int position) {
			return super.getItemViewType(position);
		}

		/**
		 * Rows are recycled via a ViewHolder tag. The delete button's tag and click listener are
		 * reset on every bind, so a reused row acts on its current item.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.vsm_trusted_app_list_item, null);

				holder = new ViewHolder();
				holder.mAppIcon = (ImageView) convertView
						.findViewById(R.id.trusted_app_list_app_icon);
				holder.mAppName = (TextView) convertView
						.findViewById(R.id.trusted_app_list_item_appname);
				holder.mpkgName = (TextView) convertView
						.findViewById(R.id.trusted_app_list_item_pkgname);
				holder.mDeleteButton = (ImageButton) convertView
						.findViewById(R.id.trusted_app_list_delete_icon);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String pkgName = mItems.get(position).pkg;
			holder.mpkgName.setText(pkgName);
			holder.mAppName.setText(PackageUtils.getAppName(mContext, pkgName));
			holder.mAppIcon.setImageDrawable(ThreatParser.getPkgIcon(mContext,
					pkgName));
			holder.mDeleteButton.setFocusable(true);
			holder.mDeleteButton.setClickable(true);
			holder.mDeleteButton.setTag(Integer.valueOf(position));

			holder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					// Both name arguments receive the package name. System apps are only dropped
					// from the trusted list; other apps go to the uninstall confirmation.
					String appName = mItems.get(pos).pkg;
					if (isSystemApp(mContext, appName)) {
						tryDeletePUP(appName, appName, pos);
					} else {
						tryRemovePUP(appName, appName, pos);
					}
				}
			});

			// The background depends on the row's place. With 3 items, row 0 is first, row 1 is
			// mid and row 2 is last; a lone item uses the single style.
			int count = getCount();
			if (count == 1) {
				convertView.setBackgroundResource(R.drawable.bg_entry_single);
			} else if (position == 0) {
				convertView.setBackgroundResource(R.drawable.bg_entry_first);
			} else if (position == (count - 1)) {
				convertView.setBackgroundResource(R.drawable.bg_entry_last);
			} else {
				convertView.setBackgroundResource(R.drawable.bg_entry_mid);
			}
			return convertView;
		}

		private LayoutInflater mInflater;
	}

	/**
	 * True only when FLAG_SYSTEM is set; an empty name or any lookup exception, such as a package
	 * not installed, yields false.
	 */
	private static boolean isSystemApp(Context context, String pkgName) {
		boolean ret = false;
		if (!TextUtils.isEmpty(pkgName)) {
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
				if (null != ai
						&& (0 != (ai.flags & ApplicationInfo.FLAG_SYSTEM))) {
					ret = true;
				}
			} catch (Exception e) {
			}
		}
		return ret;
	}

	@Override
	public void onTrustedAppChange() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					initItems();
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	private void processRemoveResult(boolean result) {
		// Acts only when an uninstall is pending and succeeded. The pending state is cleared
		// afterwards in either case, so a repeated result is not applied twice.
		if ((null != mUninstallPkgName) && (-1 != mUninstallPosition)
				&& (result == true)) {
			// The empty or summary text is updated only when the trusted entry was deleted; the
			// adapter is notified either way.
			if (mTrustedMgr.delete(mUninstallPkgName)) {
				if (mItems.size() == 0) {
					setEmptyViewText(getString(R.string.vsm_str_trusted_app_list_empty));
					TextView empty = (TextView) mView
							.findViewById(android.R.id.empty);
					getListView().setEmptyView(empty);
				} else {
					mTextView.setText(R.string.vsm_str_trusted_app_summary);
				}
			}
			mAdapter.notifyDataSetChanged();
		}
		mUninstallPosition = -1;
		mUninstallPkgName = null;
		mUninstallAppName = null;
	}

	/**
	 * Cancelling and both buttons share this listener; only the positive button starts the
	 * uninstall.
	 */
	private class QueryRemovePUPDialogListener implements
			DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
		private void procAction(final boolean doit) {
			if (doit) {
				// The uninstall runs on AsyncExecutor, reading mUninstallPkgName when the runnable
				// runs rather than when it was submitted.
				AsyncExecutor.submit(new Runnable() {
					public void run() {
						Logger.debug(TAG, "procAction submit runnable.");
						ThreatMgr mgr = (ThreatMgr) VirusScanMgr.getInstance(
								mContext).getVsmMgr("sdk:ThreatMgr");
						if (null == mgr) {
							Logger.debug(TAG, "get THREAT_MGR return null.");
							return;
						}

						String appName = PackageUtils.getAppName(mContext,
								mUninstallPkgName);
						// Asks ThreatMgr to apply the Delete action to the application object for
						// the pending package. Success or failure is logged only if an app name
						// was resolved.
						final boolean result = mgr.processExternalObj(
								ActionType.Delete.getTypeString(),
								Threat.buildObjUri("application",
										mUninstallPkgName), TrustedListView.this);
						if (appName != null) {
							if (Logger.isLoggable("TrustedListView", Log.DEBUG)) {
								Logger.debug("TrustedListView", "getAppName: "
										+ appName + " deleted: " + result);
							}
							if (result) {
								LogUtils.logPackageDeleteSucc(mContext, appName);
							} else {
								LogUtils.logPackageDeleteFail(mContext, appName);
							}
						}
						// The result returns to the UI thread; if the fragment is detached by
						// then, processRemoveResult does not run and the pending state stays set.
						Activity activity = getActivity();
						if (null != activity) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									processRemoveResult(result);
								}
							});
						}
					}
				});

			} else {
				// Declining clears the pending state; the empty app name also keeps
				// onActivityCreated from reopening the dialog.
				mUninstallPosition = -1;
				mUninstallPkgName = null;
				mUninstallAppName = "";
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			procAction(false);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			procAction(DialogInterface.BUTTON_POSITIVE == which);
		}
	}

	/**
	 * The dialog message embeds the given name; the created dialog is kept in mUninstDlg.
	 */
	private void queryRemovePUP(String pkgName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		QueryRemovePUPDialogListener clickListener = new QueryRemovePUPDialogListener();

		builder.setTitle(R.string.vsm_str_uninstall_pup);
		builder.setMessage(getActivity()
				.getResources()
				.getString(R.string.vsm_str_query_uninstall_pup, pkgName));
		builder.setPositiveButton(R.string.vsm_str_yes, 0, clickListener);
		builder.setNegativeButton(R.string.vsm_str_no, 1, clickListener);
		builder.setOnCancelListener(clickListener);

		mUninstDlg = builder.create();
		mUninstDlg.show();
	}

	/**
	 * Removes the package from the trusted list on a background thread, with no confirmation and
	 * no uninstall.
	 */
	private void tryDeletePUP(final String appName, final String pkgName,
			final int position) {
		AsyncExecutor.submit(new Runnable() {
			public void run() {
				VirusScanMgr vsmgr = VirusScanMgr.getInstance(mContext);
				TrustedThreatMgr mgr = (TrustedThreatMgr) vsmgr
						.getVsmMgr("sdk:TrustedThreatMgr");
				mgr.delete(pkgName);
			}
		});
	}

	private void tryRemovePUP(String appName, String pkgName, int position) {
		// The pending state is stored before the dialog opens, so procAction knows the package and
		// a recreation can restore it.
		mUninstallPkgName = pkgName;
		mUninstallAppName = appName;
		mUninstallPosition = position;

		queryRemovePUP(mUninstallAppName);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to the shared ActivityResultBroker after the base handling.
		ActivityResultBroker.getInstance().onActivityResult(requestCode,
				resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Values may be null here after processRemoveResult or a decline; putString accepts null.
		outState.putString(TRUSTED_VIEW_STAT_UNINST_APP, mUninstallAppName);
		outState.putString(TRUSTED_VIEW_STAT_UNINST_PKG, mUninstallPkgName);
		outState.putInt(TRUSTED_VIEW_STAT_UNINST_POS, mUninstallPosition);
	}
}
