/*
 * Shows the apps allowed in the current mode as a paged grid, plus five pinned shortcut buttons,
 * and sends the user to the device home screen when top-app monitoring is unavailable. onResume
 * decides whether to reload. HomeAsyncTask then builds the filtered app list and loads stored
 * favorites off the UI thread. Its onPostExecute calls loadApps, which sizes pages from the pager
 * and the cell size measured in setupHomeGrid, and then fills the buttons in order through
 * setUpButton. Long-pressing a grid item drags its launch intent onto a button, and the drop
 * records a per-mode favorite in the static favoriteApps map and saves it to preferences.
 */
package com.zenrivio.modes;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.applock.AppLockFacade;
import com.zenrivio.modes.dragdrop.DragController;
import com.zenrivio.modes.dragdrop.DragLayer;
import com.zenrivio.modes.dragdrop.DroppableImageButton;
import com.zenrivio.modes.managers.AccessManager;
import com.zenrivio.modes.managers.CredentialManager;
import com.zenrivio.monitor.AppMonitorPolicy.MonitorPolicy;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.monitor.TopAppMonitor.OnMonitorPolicyChangedListener;
import com.zenrivio.resources.R;
import com.zenrivio.utils.AppIconHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the pager's page listener, so onPageSelected keeps the pagination indicator in step with
 * the visible page.
 */
@SuppressLint("NewApi")
public class HomeActivity extends BaseActivity implements
		OnPageChangeListener , ActionBarPluginExclusion , NotificationsMenuPluginExclusion{
	/**
	 * Page indicator whose count is set in loadApps and whose current page follows the pager.
	 */
	private PaginationView pView;
	private HomeGridPagerAdapter mPagerAdapter;
	private ViewPager mPager;
	private DragController controller;
	protected static final String TAG = "HomeActivity";
	/**
	 * Number of shortcut buttons filled so far; loadApps resets it before the five setUpButton
	 * calls, and a button is shown only while it stays below list.size().
	 */
	private int btnIndex =0;
	/**
	 * Cursor into list for the next app a non-favorite button may take; it advances past every app
	 * it examines, so later buttons never reuse earlier ones.
	 */
	private int appIndex=0;
	/**
	 * Allowed apps for the current mode, assigned in doInBackground and read on the UI thread by
	 * loadApps and setUpButton.
	 */
	private List<AppInfo> list;
	private int pageNumber = 0;
	private TextView txt_changeMode;
	private TextView txt_modeName;
	/**
	 * Mode name mapped to a JSONArray indexed by button slot; static so all instances share it,
	 * and concurrent because doInBackground writes it off the UI thread.
	 */
	private static Map<String, JSONArray> favoriteApps = new ConcurrentHashMap<String, JSONArray>();
	/**
	 * Position in this list is the slot index used inside each mode's JSON array, e.g.
	 * imageButton3 is slot 2.
	 */
	public static List<Integer> buttonIDs = Arrays.asList(R.id.imageButton1,
			R.id.imageButton2, R.id.imageButton3, R.id.imageButton4,
			R.id.imageButton5);
	/**
	 * Mode name captured in onPause; onResume reloads the grid when the mode differs from it.
	 */
	private String currentMode;
	/**
	 * Page size used when the pager has no measured size yet and the computed cell count is 0.
	 */
	private static final int DEFAULT_HOME_GRID_ITEM_COUNT = 16;
	/**
	 * Cell size and spacing are set once in setupHomeGrid and used by loadApps and
	 * instantiateItem.
	 */
	private int gridCellWidth;
	private int gridCellHeight;
	private int horizontalSpacing;
	private int verticalSpacing;
	/**
	 * Pulse applied to the drop buttons while a drag is in progress.
	 */
	private Animation animation;
	/**
	 * Static reload request: when true, onResume reloads the grid and clears it.
	 */
	public static boolean profileUpdated = false;

	public HomeActivity() {
		super(2147483619);
	}

	/**
	 * AsyncTask class for preparing list of apps and loading home screen
	 */
	private class HomeAsyncTask extends AsyncTask<Void, Void, List<AppInfo>>
	implements OnPageChangeListener  {
		
		/**
		 * Builds all apps through AccessManager, narrows them with the mode's protected list,
		 * drops entries whose selection status is false, then merges the stored favorites into
		 * favoriteApps.
		 */
		@Override
		protected List<AppInfo> doInBackground(Void... arg0) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "Param 0:" + arg0[0]);
			}
			AccessManager access = new AccessManager(HomeActivity.this);
			String modename = CredentialManager.getCurrModeName(getApplicationContext());
			List<ResolveInfo> allAppList = access.buildAllList();
			ArrayList<String> protectedList = CredentialManager.getProtectedList(
					getApplicationContext(),modename);
			protectedList = CredentialManager.getProtectedList(getApplicationContext(),
					modename);
			list = access.getBuiltListGrid(allAppList, protectedList);
			// Removing shifts later items left, so i steps back to revisit the slot, e.g. [A(off),
			// B(off), C] removes A at 0, then B at 0, and keeps C.
			for (int i = 0; i < list.size(); i++)
		    {
		        if (!list.get(i).getSelectionStatus())
		        {
		            list.remove(i);
		            // Decrement i by 1 to account for shortened list
		            i--;  
		        }
		    }
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(HomeActivity.this);
			// Stored value is one JSON object keyed by mode name, each holding a slot array, as
			// written by saveFavoriteApps.
			String favString = sp.getString("prefFavoriteApps", null);
			Logger.d(TAG, "DO IN BG: FAVORITE APPS:" + favString);

			// Null or blank text skips loading; entries are merged without clearing the map, so
			// modes missing from the text keep their in-memory arrays.
			if (favString != null && favString.trim().length() > 0) {
				try {
					JSONObject favObject = new JSONObject(favString);
					JSONArray jArray = favObject.names();
					if (jArray != null) {

						for (int i = 0; i < jArray.length(); i++) {
							favoriteApps.put(jArray.getString(i),
									favObject.getJSONArray(jArray.getString(i)));
						}
					}
				} catch (JSONException e) {
					// On malformed JSON, modes parsed before the failure remain in the map.
					Logger.d(TAG, "HomeAsyncTask.doInBackground()", e);
				}
			}
			return list;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "onPageScrollStateChanged:" + state);
			}

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "onPageScroll:" + position
						+ ":" + positionOffset + ":" + positionOffsetPixels);
			}
		}

		/**
		 * Same handling as the activity's onPageSelected.
		 */
		@Override
		public void onPageSelected(int position) {
			pageNumber = position;
			pView.setCurrentPage(position);
		}

		/**
		 * Runs on the UI thread; loadApps reads the field this task already assigned, which is the
		 * same list passed in.
		 */
		@Override
		protected void onPostExecute(List<AppInfo> list) {
			
			loadApps(list);
			
		}
	}
	/**
	 * A new task is created per load because an AsyncTask instance can run only once.
	 */
	private void loadAppsInGrid() {
		new HomeAsyncTask().execute(null,null);
	}
	/**
	 * Serializes every mode's slot array under prefFavoriteApps; commit writes synchronously
	 * before returning.
	 */
	public static void saveFavoriteApps(Context context) {
		JSONObject json = new JSONObject(favoriteApps);
		PreferenceManager.getDefaultSharedPreferences(context).edit().
		putString("prefFavoriteApps", json.toString()).commit();
	}
	/**
	 * OnDragListener for ImageButton pinned apps
	 * 
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class HomeDragListener implements View.OnDragListener {

		/**
		 * Returns true for every event, which keeps the button receiving the later events of the
		 * same drag.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public boolean onDrag(View v, DragEvent event) {
			Logger.d(TAG, "onDrag");
			switch (event.getAction()) {

			case DragEvent.ACTION_DRAG_STARTED:
				// STARTED reaches every button with this listener, so all of them pulse together.
				v.startAnimation(animation);
				break;
			case DragEvent.ACTION_DROP:
				// handle the dragged view being dropped over a drop view
				ClipData data = event.getClipData();
				// This is the launch intent that itemLongClickListener packed with
				// ClipData.newIntent.
				Intent i = data.getItemAt(0).getIntent();
				PackageManager pm = getPackageManager();
				List<ResolveInfo> appList = null;

				appList = pm.queryIntentActivities(i, 0);

				String packageName = appList.get(0).activityInfo.packageName;

				Drawable dr = AppIconHelper.getAppIcon(getApplicationContext(),
						packageName);
				ImageButton imgBtn = (ImageButton) v;
				imgBtn.setImageDrawable(dr);
				// Final copy so the click listener below can capture it.
				final Intent intent = i;
				imgBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							startActivity(intent);
						} catch (Exception e) {
						}

					}
				});
				// A favorite record holds package, class and display label; setUpButton matches on
				// the first two.
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("PACKAGE_NAME", intent.getComponent()
							.getPackageName());
					jsonObject.put("CLASS_NAME", intent.getComponent()
							.getClassName());
					jsonObject.put("DISPLAY_NAME",
							appList.get(0).loadLabel(getPackageManager()));

					String mName = CredentialManager
							.getCurrModeName(getApplicationContext());
					JSONArray jsonArray = favoriteApps.get(mName);
					if (jsonArray == null) {
						jsonArray = new JSONArray();
						favoriteApps.put(mName, jsonArray);
					}
					// Writes at the button's slot, replacing any earlier favorite; JSONArray pads
					// with nulls, e.g. a first drop on imageButton4 gives [null, null, null,
					// record].
					jsonArray.put(buttonIDs.indexOf(v.getId()), jsonObject);
				} catch (JSONException e) {
					Logger.d(TAG, "HomeDragListener.onDraw()", e);
				}
				// Saved after every drop, so the pin survives a restart.
				saveFavoriteApps(getApplicationContext());
				Logger.d(TAG, "ACTION DROP");
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				// ENDED is delivered to each listening button, stopping every pulse.
				v.clearAnimation();
				break;
			}
			return true;
		}
	}
	/**
	 * To set up user pinned application on the home screen
	 */
	@SuppressLint("NewApi")
	private void setUpButton(int resourceId) {
		// Fills one button: first the favorite pinned to its slot if that app is still allowed,
		// otherwise the next unpinned app from appIndex onward; the button is hidden if neither
		// exists.
		boolean appMatch = false;

		ImageButton button = (ImageButton) findViewById(resourceId);

		// At most list.size() buttons appear, e.g. with 3 allowed apps the fourth and fifth are
		// hidden.
		if (btnIndex < list.size()) {

			button.setVisibility(View.VISIBLE);
			// API 11+ uses framework drag events; older devices register with the DragController
			// that onCreate creates only for them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				button.setOnDragListener(new HomeDragListener());
			}
			else{
				((DroppableImageButton)button).setFavoriteApps(favoriteApps);;
				controller.addDropTarget((DroppableImageButton) button);
			}
			Intent intent = new Intent();

			JSONArray jsonArray = favoriteApps.get(CredentialManager
					.getCurrModeName(this));

			if (jsonArray != null) {

				JSONObject jsonObject;
				try {
					// get throws JSONException for an index past the end or a null slot, which is
					// caught so the button falls back; padded slots reloaded from preferences come
					// back as JSONObject.NULL, which the instanceof test rejects.
					Object object = jsonArray.get(buttonIDs.indexOf(resourceId));
					if (object != null && object instanceof JSONObject) {

						jsonObject = (JSONObject) object;
						String packageName = jsonObject
								.getString("PACKAGE_NAME");
						String className = jsonObject
								.getString("CLASS_NAME");
						for (int i = 0; i < list.size(); i++) {
							AppInfo appInfo = list.get(i);
							// A favorite is used only if its package is still in the allowed list;
							// the package is compared without case and the class comes from the
							// stored record.
							if (appInfo.getpackageName().equalsIgnoreCase(
									packageName)) {
								appMatch = true;
								intent.setComponent(new ComponentName(
										packageName, className));
								@SuppressWarnings("deprecation")
								List<ResolveInfo> appList = getPackageManager()
										.queryIntentActivities(intent, 0);
								// The icon changes only if the component resolves, but the click
								// intent is set either way.
								if (appList != null && appList.size() > 0) {

									button.setImageDrawable(AppIconHelper
											.getAppIcon(
													getApplicationContext(),
													appList.get(0).activityInfo.packageName));
								}
								break;
							}
						}
					}
				} catch (JSONException e1) {
				}
			}

			// Fallback skips apps pinned in any slot of this mode, so a favorite is not shown
			// twice.
			if (!appMatch) {
				for (int i = appIndex; i < list.size(); i++) {

					AppInfo appInfo = list.get(i);
					boolean isFavorite = false;
					// Null slots make getJSONObject throw; each such slot is logged and skipped.
					for (int j = 0; jsonArray != null && j < jsonArray.length(); j++) {
						JSONObject jsonObject;
						try {
							jsonObject = jsonArray.getJSONObject(j);
							if (appInfo.getpackageName().equals(
									jsonObject.getString("PACKAGE_NAME"))
									&& appInfo.getAppClassName().equals(
											jsonObject
													.getString("CLASS_NAME"))) {
								isFavorite = true;
								break;
							}
						} catch (JSONException e) {
							Logger.d(TAG, "setUpButton()", e);
						}

					}
					if (!isFavorite) {
						intent.setComponent(new ComponentName(appInfo
								.getpackageName(), appInfo.getAppClassName()));
						button.setImageDrawable(appInfo.getImage());
						appMatch = true;
						// Moves past the chosen app so the next button starts after it; pinned
						// apps are passed over by the increment below.
						appIndex++;
						break;
					}
					appIndex++;
				}
			}

			if (!appMatch) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						startActivity(intent);
					} catch (Exception e) {
					}
				}
			});
			// Counted only once the button has an app.
			btnIndex++;
		} 
		else 
		{
			button.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Measures the cell size first, creates a DragController only below API 11, prepares the pulse
	 * and registers the policy listener. The grid is loaded later in onResume, because currentMode
	 * starts null and never equals the mode name.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		setupHomeGrid();
		txt_changeMode =  (TextView) findViewById(R.id.tv_home_change_mode);
		txt_changeMode.setPaintFlags(txt_changeMode.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		txt_changeMode.setText(getResources().getString(R.string.label_change_mode));
		
		txt_modeName = (TextView) findViewById(R.id.tv_home_heading);
		pView = (PaginationView) findViewById(R.id.paginationView1);
		// DRAG CONTROLLER
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			DragLayer dragLayer = (DragLayer) findViewById(R.id.draglayer);
			controller = new DragController(this);
			dragLayer.setDragController(controller);
		}
		// PAGER SETUP
		mPager = (ViewPager) findViewById(R.id.pager);
		
		if (Logger.isLoggable(TAG, Log.DEBUG))
			Logger.d(TAG,"mPager.getWidth()" + mPager.getWidth() + ":"+ mPager.getMeasuredWidth());
		

	    
		// Shows the system wallpaper behind the home content.
		Drawable wallpaper = WallpaperManager.getInstance(this).getDrawable();
		ImageView imgView = (ImageView)findViewById(R.id.wallpaper);
		imgView.setImageDrawable(wallpaper);
		animation = new ScaleAnimation(
				1.0f, 1.05f, // Start and end values for the X axis scaling
                1.0f, 1.05f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
		animation.setDuration(5000);
		// Twenty cycles over 5000 ms give one pulse every 250 ms.
		animation.setInterpolator(new CycleInterpolator(20));
		
		// Paired with the unregister in onDestroy.
		TopAppMonitor.getInstance(this)
		.registerPolicyListener(mPolicyListener);
	}

	@Override
	public void onDestroy() {
		TopAppMonitor.getInstance(this)
				.unregisterPolicyListener(mPolicyListener);
		super.onDestroy();
	}

	/**
	 * Launches the tapped app in a new task; a failed start is ignored and the screen stays as it
	 * is.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long arg3) {
			AppInfo appinfo = (AppInfo) adapter.getAdapter()
					.getItem(position);
			if (appinfo != null) {
				Intent launchIntent = new Intent(Intent.ACTION_MAIN);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				launchIntent.setComponent(new ComponentName(appinfo
						.getpackageName(), appinfo.getAppClassName()));
				launchIntent
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				try {
					startActivity(launchIntent);
				} catch (Exception e) {

				}

			}

		}
	};

	@SuppressLint("NewApi")
	private OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {

		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View view,
				int position, long arg3) {
			AppInfo appinfo = (AppInfo) adapter.getAdapter()
					.getItem(position);
			if (appinfo != null) {
				Intent launchIntent = new Intent(Intent.ACTION_MAIN);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				launchIntent.setComponent(new ComponentName(appinfo
						.getpackageName(), appinfo.getAppClassName()));
				launchIntent
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				// API 11 is HONEYCOMB, the same split used for the drop listeners in setUpButton.
				if (Build.VERSION.SDK_INT >= 11) {
					ClipData data = ClipData.newIntent("App Intent",
							launchIntent);
					DragShadowBuilder shadowBuilder = new DragShadowBuilder(view);

					view.startDrag(data, shadowBuilder, null, 0);
				} else {
					// controller exists only below HONEYCOMB, which is exactly this branch.
					if(controller!=null)
					{
						controller.startDrag(view, launchIntent);
					}
				}
			}
			return true;
		}
	};

	/**
	 * Pager Adapter for GridView
	 * 
	 */
	private class HomeGridPagerAdapter extends PagerAdapter {
		/**
		 * Full app list plus count, the number of apps per page computed in loadApps.
		 */
		List<AppInfo> list;
		int count;
		public HomeGridPagerAdapter(List<AppInfo> list, int count) {
			this.list = list;
			this.count = count;

		}

		@Override
		public void destroyItem(ViewGroup view, int position, Object object) {
			((ViewPager) view).removeView((View) object);
		}

		/**
		 * Ceiling division, e.g. 35 apps at 16 per page give 2 + 1 = 3 pages; count is never 0
		 * because loadApps substitutes the default.
		 */
		@Override
		public int getCount() {
			int cnt = list.size() / count;
			if (list.size() % count != 0) {
				cnt = cnt + 1;
			}
			return cnt;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			GridView gv = (GridView) getLayoutInflater().inflate(
					R.layout.pager_fragment, container, false);
			gv.setColumnWidth(gridCellWidth + horizontalSpacing);
			PagerGridAdapter mAdapter = new PagerGridAdapter(HomeActivity.this,
					list, count);
			mAdapter.pageNumber = position;
			gv.setAdapter(mAdapter);
			// destroyItem removes this same view, which isViewFromObject identifies as the page
			// object.
			container.addView(gv, 0);
			gv.setOnItemClickListener(itemClickListener);
			gv.setOnItemLongClickListener(itemLongClickListener);
			return gv;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == ((View) arg1);
		}

	}

	/**
	 * To load apps
	 */
	public void loadApps(List<AppInfo> list) {

		// An empty list only raises a toast; the pager and buttons are still rebuilt, so the page
		// count becomes 0 and all buttons are hidden.
		if (this.list.size() < 1) {
			ToastUtils.makeText(getApplicationContext(),
					"No Apps are allowed in this mode!!", Toast.LENGTH_SHORT)
					.show();
		}
		// Integer division, e.g. a 1080x1500 pager with 200 px cells, 16 px horizontal and 24 px
		// vertical spacing gives 5 columns by 6 rows, 30 per page.
		int cntHorizontal = mPager.getWidth() / (gridCellWidth + horizontalSpacing);
		int cntVertical = mPager.getHeight() / (gridCellHeight + verticalSpacing);
		if (Logger.isLoggable(TAG, Log.DEBUG))
		{
			Logger.d(TAG, "pager getwidth: "+mPager.getWidth()
					+"getHeight:"+mPager.getHeight());
			Logger.d(TAG, "gridcell height "+ gridCellHeight+" vertical spacing:"+verticalSpacing);
			Logger.d(TAG, "gridCell width "+gridCellWidth);
		}
		int appCount = cntHorizontal*cntVertical;
		if(appCount == 0)
		{
			appCount = DEFAULT_HOME_GRID_ITEM_COUNT;
		}
		// Same ceiling rule as getCount, so the indicator and pager agree on the page count.
		if (this.list.size() % appCount == 0) {
			pView.setPageCount(this.list.size() / appCount);

		} else {
			pView.setPageCount((this.list.size() / appCount) + 1);
		}
		pView.setCurrentPage(0);
		mPagerAdapter = new HomeGridPagerAdapter(this.list,appCount);
		mPager.setAdapter(mPagerAdapter);
		mPagerAdapter.notifyDataSetChanged();
		mPager.setOnPageChangeListener(this);
		// Keeps every page alive, so each grid page is built once per load.
		mPager.setOffscreenPageLimit(pView.getPageCount());
		mPager.setCurrentItem(0);
		// setup user pinned shortcuts
		btnIndex = 0;
		appIndex = 0;
		// Order matters: slots fill in buttonIDs order, each taking apps from the shared appIndex.
		setUpButton(R.id.imageButton1);
		setUpButton(R.id.imageButton2);
		setUpButton(R.id.imageButton3);
		setUpButton(R.id.imageButton4);
		setUpButton(R.id.imageButton5);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "onPageScrollStateChanged:" + state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "onPageScroll:" + position
					+ ":" + positionOffset + ":" + positionOffsetPixels);
		}
	}

	/**
	 * Called when a pager page is selected.
	 * 
	 */
	@Override
	public void onPageSelected(int position) {
		// Keeps the indicator on the page the pager shows.
		pageNumber = position;
		pView.setCurrentPage(position);
	}

	/**
	 * Shows the dialog to change mode.
	 */
	public void changeMode(View view) {
		// Opens the mode-change dialog with the support fragment manager.
		FragmentManager fManager = getSupportFragmentManager();
		ChangeModeDialogFragment mdFragment = new ChangeModeDialogFragment();
		mdFragment.show(fManager, "Change Mode");

	}

	private TopAppMonitor.OnMonitorPolicyChangedListener mPolicyListener 
	= new OnMonitorPolicyChangedListener() {

		@Override
		public void onMonitorPolicyChanged(MonitorPolicy policy) {
			// Only POLICY_UNAVAILABLE leads to any action; every other policy is ignored.
			final boolean supported = !(MonitorPolicy.POLICY_UNAVAILABLE
					.equals(policy));
			// Moves the work to the UI thread before changing the mode and starting an activity.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!supported) {
						// Monitoring unavailable: clear the mode and go to the home screen
						CredentialManager.setCurrModeName(
								"",
								getApplicationContext());
						new AccessManager(getApplicationContext())
								.disableINtent();

						Intent hIntent = new Intent(Intent.ACTION_MAIN);
						hIntent.addCategory(Intent.CATEGORY_HOME);
						hIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						hIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(hIntent);
					}
				}
			});
		}
	};

	/**
	 * Called when the activity is paused or overlapped by another activity
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Recorded so onResume can tell whether the mode changed while the activity was away.
		currentMode = CredentialManager
				.getCurrModeName(getApplicationContext());
		AppLockFacade.getInstance(this).recheck();
	}

	/**
	 * Called when the activity is resumed or calls once the activity is started
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Same exit path as the policy listener when monitoring is not supported.
		if (!TopAppMonitor.getInstance(this).isSupported()) {
			CredentialManager.setCurrModeName(
					"",
					getApplicationContext());
			new AccessManager(getApplicationContext())
					.disableINtent();

			Intent hIntent = new Intent(Intent.ACTION_MAIN);
			hIntent.addCategory(Intent.CATEGORY_HOME);
			hIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			hIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(hIntent);
		} else {
			String mode = CredentialManager.getCurrModeName(
					getApplicationContext());

			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG,
						"on resume home activity:"
								+ mode + " profileupdated:" + profileUpdated);
			}
			// finish() does not return early, so the label update and reload check below still
			// run.
			if (mode != null && mode.trim().length() == 0) {
				finish();
			}
			txt_modeName.setText(mode);

			// Reloads on a pending profile update or a mode change, e.g. pausing in "Work" and
			// resuming in "Kids" reloads.
			if (profileUpdated || !mode.equalsIgnoreCase(currentMode)) {
				loadAppsInGrid();
				profileUpdated = false;
			}
		}

	}
	
	/**
	 * Back presses are consumed and do nothing, so the activity stays on screen.
	 */
	@Override
	public void onBackPressed()
	{
		
	}
	/**
	 * Houses all view measurement mechanisms for GridView Cell.
	 * 
	 * @return The width of the grid cell view.
	 */
	public int setupHomeGrid() {
		// Inflates one grid item inside a throwaway FrameLayout and measures it, so the cell size
		// is known before the pager is laid out.
		FrameLayout measure = new FrameLayout(this);
		AbsListView.LayoutParams lParams = new AbsListView.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// inflate a pagergridview item and add it to the FL and measure it.
		LayoutInflater inflater = LayoutInflater.from(this);
		View pagerView = inflater.inflate(R.layout.home_grid_item, null);
		measure.addView(pagerView, lParams);
		pagerView.forceLayout();
		pagerView.measure(1000, 1000);

		// Cells are made square from the larger side, e.g. a 180x210 item gives 210x210.
		gridCellWidth = Math.max(pagerView.getMeasuredWidth(),
				pagerView.getMeasuredHeight());
		gridCellHeight = gridCellWidth;
		// clean up and get ready for GC
		measure.removeAllViews();
		verticalSpacing = getResources().getDimensionPixelSize(
				R.dimen.home_grid_vertical_spacing);
		horizontalSpacing = getResources().getDimensionPixelSize(
				R.dimen.home_grid_horizontal_spacing);		

		return gridCellWidth;
	}

	/**
	 * Updates the heading and reloads at once, without waiting for onResume to notice the change.
	 */
	public void updateNewMode(String newModeName) {
		txt_modeName.setText(newModeName);
		loadAppsInGrid();
	}
}
