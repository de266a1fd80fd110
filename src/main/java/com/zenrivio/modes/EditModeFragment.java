/*
 * Lets the user edit one mode: choose which installed apps belong to it, rename it, set whether it
 * is password protected, and save. onActivityCreated finds the views, reads the title, lock flag
 * and profile name from the arguments, wires the buttons, then starts GetAsyncTask, which loads
 * every app and the mode's protected list in the background and gives list and grid adapters built
 * from the same loaded list and one filtered copy. Clicks toggle selection, the search box filters
 * whichever view is showing, and the save and select-all buttons follow the selection. Saving
 * collects selected package names from mListe into protectedList and hands them to SetAsyncTask,
 * which stores them, reports the event, shows a toast and closes the pane.
 */
package com.zenrivio.modes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.modes.managers.AccessManager;
import com.zenrivio.modes.managers.CredentialManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class EditModeFragment extends SubPaneFragment {
	private static final String TAG = "EditModeFragment";
	private ListView appListView;
	private GridView appGridView;
	private AccessManager listApps;
	private List<AppInfo> mListe;
	private ArrayList<String> protectedList;
	private CheckBox isPwdProtected;
	/**
	 * Which of the list or grid view is showing; search text is filtered through that view's
	 * adapter, and the list is shown first.
	 */
	private int currentToggleView = R.id.btn_list_view;
	private boolean currentState;
	private Button select_all_btn, save_btn;
	private ImageButton list_view_btn, grid_view_btn;
	private EditText searchView;
	private TextView titleView, renameView;
	private String selectText, deselectText;
	private boolean isSelectAll;
	/**
	 * Title captured when the rename dialog opens; renameMode compares against it to update the
	 * active mode name and the favourites key.
	 */
	private String oldProfileName;
	RenameModeDialogFragment dialog = null;
	/**
	 * Profile name from the arguments; CredentialManager calls in load, save and rename use it as
	 * the key of the mode being edited.
	 */
	private String currentModeName;

	/**
	 * Supplies the feature string and content layout that the base pane class uses.
	 */
	@Override
	protected void onInitializeAttributes(Context ctx) {
		super.onInitializeAttributes(ctx);
		this.mAttrFeature = ctx.getString(R.string.feature_modes);
		this.mAttrLayout = R.layout.activity_mode_view;
	}

	/**
	 * Save is enabled only while at least one app is selected; the same condition switches the
	 * select-all button to its clear-all text, matching selectApps, which clears when anything is
	 * selected and selects everything otherwise. isSelectAll ends true only when every app is
	 * selected.
	 */
	private void changeButtonState(AppInfoBaseAdapter adapter) {

		if (adapter.isAnyAppSelected()) {
			save_btn.setEnabled(true);
		} else {
			save_btn.setEnabled(false);
		}

		if (adapter.isAnyAppSelected()) {
			select_all_btn.setText(deselectText);
			isSelectAll = adapter.isAllAppSelected();
		} else {
			select_all_btn.setText(selectText);
			isSelectAll = false;
		}

	}

	/**
	 * Needs the views from onActivityCreated first, since the task reads titleView in the
	 * background and fills appListView, appGridView and searchView afterwards.
	 */
	private void loadAppList() {
		GetAsyncTask getAsyncTask = new GetAsyncTask(getActivity());
		getAsyncTask.execute((Void) null, null);
	}

	/**
	 * Shared by the list and the grid, so one click path serves both views.
	 */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		/**
		 * Toggles the selection of the clicked app and mirrors it into the
		 * master list.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, final View v,
				final int position, long id) {
			AppInfoBaseAdapter adapter = (AppInfoBaseAdapter) parent
					.getAdapter();
			AppInfo appInfo = (AppInfo) adapter.getItem(position);
			// getItem works on the filtered position, so this flips the entry the user actually
			// sees, even when a search is active.
			appInfo.setSelectionStatus(!appInfo.getSelectionStatus());
			AppInfoBaseAdapter.ViewHolder holder = (AppInfoBaseAdapter.ViewHolder) v.getTag();
			if (holder != null) {
				if (appInfo.getSelectionStatus()) {
					List<AppInfo> listVal = adapter.getMasterAppsList();
					List<AppInfo> listFilteredValue = adapter
							.getFilterAppsList();
					// Mirrors the new state onto every master entry with the same package name,
					// compared case-insensitively. For example, with search text "ma" Maps may sit
					// at filtered position 0 but master index 7; entry 7 is the one updated here.
					// With no view holder the item is still toggled but nothing is mirrored or
					// refreshed.
					for (int j = 0; j < listVal.size(); j++) {
						if (listFilteredValue.get(position).getpackageName()
								.equalsIgnoreCase(
										listVal.get(j).getpackageName())) {
							listVal.get(j).setSelectionStatus(true);
						}
					}
					adapter.notifyDataSetChanged();
				} else {
					List<AppInfo> listVal = adapter.getMasterAppsList();
					List<AppInfo> listFilteredValue = adapter
							.getFilterAppsList();
					for (int j = 0; j < listVal.size(); j++) {
						if (listFilteredValue.get(position).getpackageName()
								.equalsIgnoreCase(
										listVal.get(j).getpackageName())) {
							listVal.get(j).setSelectionStatus(false);
						}
					}
					adapter.notifyDataSetChanged();
				}
				changeButtonState(adapter);
			}
		}
	};

	/**
	 * Sends a profile-setup event only when reporting is available; the value field is the number
	 * of protected packages, or 0 when protectedList is null.
	 */
	private void reportEventSetupProfile(Context context,
			String currentProfileName) {
		ReportManager ReportManager = new ReportManagerDelegate(context);
		if (ReportManager.isAvailable()) {
			Report event = ReportBuilder.build("event");
			int count = protectedList != null ? protectedList.size() : 0;
			event.putField("event", "privacy_profile_setup");
			event.putField("category", "Profile");
			event.putField("action", "Profile Setup");
			event.putField("value", String.valueOf(count));
			event.putField("label", currentProfileName);
			event.putField("feature", "Privacy");
			event.putField("screen", "Privacy - Profiles");
			event.putField("interactive", "true");
			event.putField("userInitiated", "true");
			event.putField("desired", "true");
			ReportManager.report(event);
			Logger.debug("REPORT", "reportEventSetupProfile");
		}
	}

	/**
	 * getNumColumns is only called on API 11 and later; older devices get 0.
	 */
	public int gridViewColumnCount() {
		return (Build.VERSION.SDK_INT >= 11 ? appGridView.getNumColumns() : 0);
	}

	private class GetAsyncTask extends AsyncTask<Void, Void, List<AppInfo>> {
		/**
		 * The dialog's context also serves as the Context for the background calls, so it must
		 * come from the activity passed in.
		 */
		ProgressDialog Asycdialog;

		public GetAsyncTask(Activity activity) {
			Asycdialog = new ProgressDialog(activity);
			Asycdialog.setOwnerActivity(activity);
		}

		@Override
		protected List<AppInfo> doInBackground(Void... params) {
			// These fields are assigned on the background thread; saveApps later reads mListe to
			// build the list to save.
			mListe = new ArrayList<AppInfo>();
			List<ResolveInfo> mainappList = new ArrayList<ResolveInfo>();
			// The temporary mode name is set before any lists are read for this mode.
			CredentialManager.setTempModeName(
					currentModeName,
					Asycdialog.getContext().getApplicationContext());
			listApps = new AccessManager(Asycdialog.getContext());
			protectedList = new ArrayList<String>();
			mainappList = listApps.buildAllList();
			// The protected list is looked up by the title text, while the temporary mode name
			// above uses currentModeName.
			protectedList = CredentialManager.getProtectedList(Asycdialog
					.getContext().getApplicationContext(),titleView.getText().toString());
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug("HomeActivity",
						"mainappList>>>>" + mainappList
								+ " protectedList>>>>>>>>."
								+ String.valueOf(protectedList));

			}
			// Combines all apps with the protected names into the AppInfo list that both adapters
			// show.
			mListe = listApps.getBuiltListGrid(mainappList, protectedList);
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug("HomeActivity", "mListe>>>>" + String.valueOf(mListe));
			}
			return mListe;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is only shown while the fragment is attached, since getString needs the
			// fragment's resources.
			if (isAdded()) {
				Asycdialog.setMessage(getString(R.string.dlg_loading));
				Asycdialog.show();
			}
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<AppInfo> result) {
			// When the fragment has been detached, only the dialog is dismissed and no views are
			// touched.
			if (isAdded()) {
			// A separate list for the filtered view, so that filtering does not alter result
			// itself.
			ArrayList<AppInfo> filteredList = new ArrayList<AppInfo>(result);
			appListView.setAdapter(new AppInfoListAdapter(Asycdialog
					.getOwnerActivity(), result, filteredList));
			appGridView.setAdapter(new AppInfoGridAdapter(Asycdialog
					.getContext(), result, filteredList, appGridView));
			changeButtonState((AppInfoBaseAdapter) appListView.getAdapter());
			Asycdialog.dismiss();
			// The watcher is added only after both adapters exist, so filtering never meets a null
			// adapter.
			searchView.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.debug(TAG, "after text changed :" + s);
					}
					// Only the visible adapter is filtered; switchView reapplies the text to the
					// other one when it is shown.
					if (currentToggleView == R.id.btn_list_view) {
						((AppInfoBaseAdapter) appListView.getAdapter())
								.getFilter().filter(s);
					} else {
						((AppInfoBaseAdapter) appGridView.getAdapter())
								.getFilter().filter(s);
					}
					changeButtonState((AppInfoBaseAdapter) appListView
							.getAdapter());

				}
			});
		} else {
			// The dismiss is wrapped because the dialog's window may already be gone by the time
			// the task ends.
			try {
				Asycdialog.dismiss();
			} catch (Exception e) {
				Logger.debug(TAG, "onPostExecute()", e);
			}
		}}

	}

	private class SetAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Built when the task is constructed, from getActivity(), so the task has to be created
		 * while the fragment is attached.
		 */
		ProgressDialog Asycdialog = new ProgressDialog(getActivity());

		@Override
		protected void onPreExecute() {
			Asycdialog.setMessage(getString(R.string.dlg_saving));
			Asycdialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Stores the selection under both currentModeName and the current title; the checkbox
			// is passed as 1 for locked and 0 otherwise.
			CredentialManager.setProtectedListGrid(protectedList, Asycdialog
					.getContext().getApplicationContext(),currentModeName,titleView.getText().toString(),isPwdProtected.isChecked() == true?1:0);
			// When the edited mode is the active one, HomeActivity is told the profile changed and
			// the app cache is rebuilt for it.
			if (CredentialManager.getCurrModeName(
					Asycdialog.getContext().getApplicationContext()).equalsIgnoreCase(
					titleView.getText().toString()))  {
				HomeActivity.profileUpdated = true;
				CredentialManager.updateAppCache(titleView.getText().toString(),Asycdialog
						.getContext().getApplicationContext());
			}
			reportEventSetupProfile(Asycdialog
					.getContext().getApplicationContext(),titleView.getText().toString());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The toast reads as the title followed by the saved message, e.g. "Work" plus the
			// success text.
			ToastUtils
					.makeText(
							Asycdialog.getContext().getApplicationContext(),
							titleView.getText().toString()
									+ " "
									+ Asycdialog.getContext().getString(
											R.string.lbl_save_success),
							Toast.LENGTH_SHORT).show();
			try {
				Asycdialog.dismiss();
			} catch (Exception e) {
				Logger.debug(TAG, "onPostExecute()",e);
			}

			// Closes the pane only after the save has finished and the dialog is dismissed.
			finish();

		}
	}

	public void saveApps(View view) {
		// Rebuilt from scratch each save. For example, three entries with the first and third
		// selected give a two-name list. If the apps are not loaded yet, the exception is logged
		// and nothing is saved.
		protectedList = new ArrayList<String>();
		try {
			int i = 0;
			int n = mListe.size() - 1;
			for (; i <= n; i++) {
				currentState = mListe.get(i).getSelectionStatus();
				if (currentState) {
					protectedList.add(mListe.get(i).getpackageName().toString());
				}
			}

			// The grid adapter's master list is handed over before the background save starts.
			CredentialManager
					.setListGrid(((AppInfoGridAdapter) appGridView.getAdapter())
							.getMasterList());
			SetAsyncTask asyncTask = new SetAsyncTask();
			asyncTask.execute((Void) null, null);
		} catch (Exception e) {
			if (Logger.isLoggable(TAG, Log.ERROR)) {
				Logger.e("Add Packages ", "Exception :" + e.toString());
			}
		}
	}

	@SuppressLint("DefaultLocale")
	public void selectApps(View view) {
		AppInfoGridAdapter gridadapter = (AppInfoGridAdapter) appGridView
				.getAdapter();
		AppInfoListAdapter listAdapter = (AppInfoListAdapter) appListView
				.getAdapter();
		if (listAdapter.isAnyAppSelected()) {
			isSelectAll = listAdapter.isAllAppSelected();
			gridadapter.deselectAllApps();
			listAdapter.deselectAllApps();
		} else {
			isSelectAll = false;
			gridadapter.selectAllApps();
			listAdapter.selectAllApps();

		}
		changeButtonState(gridadapter);
	}

	@SuppressLint("DefaultLocale")
	public void showRenameDialog(View view) {
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			Logger.debug(TAG, "Show Rename Dialog");
		dialog = new RenameModeDialogFragment(
				new RenameModeDialogFragment.NameHolder() {
					@Override
					public void rename(final String name) {
						renameMode(name);
					}
				});
		
			
			Bundle args = new Bundle();
			oldProfileName = titleView.getText().toString();
			args.putString("key_default_name", titleView.getText().toString());
			dialog.setArguments(args);
			dialog.show(
					activity.getSupportFragmentManager(),
					getResources().getString(R.string.lbl_rename_mode));
		}}

	public void renameMode(String modeName) {
		final FragmentActivity activity = getActivity();
		if(activity != null) {
		 // The rename is keyed by currentModeName; when it fails, only the "profile exists" toast
		 // is shown and the title, active mode and favourites stay unchanged.
		 if(CredentialManager.setNewModeNameInDB(activity.getApplicationContext(),currentModeName,modeName)){
				titleView.setText(modeName);
				if (Logger.isLoggable("EditModeFragment", Log.DEBUG)) {
					Logger.debug("EditModeFragment", "oldProfileName:" + oldProfileName
							+ " activeProfileName:" + CredentialManager.getCurrModeName(activity.getApplicationContext()));
				}
				// If the active mode had the old name, it is pointed at the new one so it still
				// matches.
				if(CredentialManager.getCurrModeName(activity.getApplicationContext()).equalsIgnoreCase(oldProfileName)){
					CredentialManager.setCurrModeName(modeName, activity.getApplicationContext());
				}
				
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(activity);
				// prefFavoriteApps holds a JSON object keyed by profile name. It is rebuilt with
				// the old key (matched case-insensitively) renamed, e.g. {"Work":[…],"Kids":[…]}
				// renamed to Office becomes {"Office":[…],"Kids":[…]}. Unparseable JSON leaves the
				// preference as it was.
				String favApps = pref.getString("prefFavoriteApps", null);
				if (favApps != null && favApps.trim().length() > 0) {
					try {
						JSONObject obj = new JSONObject(favApps);
						JSONArray arr = obj.names();
						Map<String, JSONArray> map = new HashMap<String, JSONArray>();
						if (arr != null) {
							for (int i = 0; i < arr.length(); i++) {
								String profileName = arr.getString(i);
								if (oldProfileName.equalsIgnoreCase(profileName)) {
									profileName = modeName;
								}
								map.put(profileName,
										obj.getJSONArray(arr.getString(i)));
							}
							JSONObject profObj = new JSONObject(map);
							pref.edit()
									.putString("prefFavoriteApps",
											profObj.toString()).commit();
						}
					} catch (JSONException e) { 
					}
				}
				// Set on every successful rename, even when there were no favourites to update.
				HomeActivity.profileUpdated = true;
			} else{
				ToastUtils
				.makeText(
						activity.getApplicationContext(),
						getResources()
								.getString(
										R.string.txt_profile_exist),
						Toast.LENGTH_SHORT).show();
		 }
		}
	}

	/**
	 * Reapplies the current search text to the view being shown, so both views show the same
	 * filter after a switch.
	 */
	public void switchView(View view) {
		if (view.getId() == R.id.btn_list_view) {
			currentToggleView = R.id.btn_list_view;
			appGridView.setVisibility(View.GONE);
			appListView.setVisibility(View.VISIBLE);
			if (appListView.getAdapter() != null) {
				AppInfoListAdapter InlistAdapter = (AppInfoListAdapter) appListView
						.getAdapter();
				InlistAdapter.getFilter().filter(
						searchView.getText().toString());
				InlistAdapter.notifyDataSetChanged();
			}
			list_view_btn.setImageResource(R.drawable.ic_listview_active);
			grid_view_btn.setImageResource(R.drawable.ic_gridview_inactive);
		} else if (view.getId() == R.id.btn_grid_view) {
			currentToggleView = R.id.btn_grid_view;
			appListView.setVisibility(View.GONE);
			appGridView.setVisibility(View.VISIBLE);
			if (appGridView.getAdapter() != null) {
				AppInfoGridAdapter GridAdapter = (AppInfoGridAdapter) appGridView
						.getAdapter();
				GridAdapter.getFilter().filter(searchView.getText().toString());
				GridAdapter.notifyDataSetChanged();
			}
			list_view_btn.setImageResource(R.drawable.ic_listview_inactive);
			grid_view_btn.setImageResource(R.drawable.ic_gridview_active);

		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// All views must be found before loadAppList at the end, since the task and the search
		// watcher use them.
		final View contentView = getView();
		appListView = (ListView) contentView.findViewById(R.id.applist);
		appGridView = (GridView) contentView.findViewById(R.id.appGrid);
		appListView.setOnItemClickListener(mItemClickListener);
		appGridView.setOnItemClickListener(mItemClickListener);
		searchView = (EditText) contentView.findViewById(R.id.edit_text_search);
		searchView.requestFocus();
		titleView = (TextView) contentView.findViewById(R.id.pageTitle);
		renameView = (TextView) contentView.findViewById(R.id.txtView_change_mode);
		selectText = getResources().getString(R.string.label_btn_select_all);
		deselectText = getResources().getString(R.string.applock_btn_clear_all);
		list_view_btn = (ImageButton) contentView.findViewById(R.id.btn_list_view);
		grid_view_btn = (ImageButton) contentView.findViewById(R.id.btn_grid_view);
		save_btn = (Button) contentView.findViewById(R.id.btn_save);
		select_all_btn = (Button) contentView.findViewById(R.id.btn_selected_clear_all);
		isSelectAll = false;
		// Adds an underline to the rename text while keeping its existing paint flags.
		renameView.setPaintFlags(renameView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		renameView.setText(getResources().getString(R.string.label_rename_mode));
		renameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showRenameDialog(view);
			}
		});
		list_view_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchView(view);
			}
		});
		grid_view_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchView(view);
			}
		});
		select_all_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectApps(view);
			}
		});
		save_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveApps(view);
			}
		});
		isPwdProtected = (CheckBox) contentView
		.findViewById(R.id.chkbox_password_protect);
		// Without arguments the title stays empty and currentModeName stays null.
		Bundle args = getArguments();
		if (args != null) {
			titleView.setText(args.getString("EXTRA_MODE_TITLE"));
			isPwdProtected.setChecked(args.getBoolean("EXTRA_ISLOCKED"));
			currentModeName = args.getString("EXTRA_PROFILENAME");
		}
		loadAppList();
	}
	@Override
	public void onDestroy() {
		// Dismisses any rename dialog still open so its callback cannot reach this fragment after
		// it is destroyed.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		super.onDestroy();
	}

}
