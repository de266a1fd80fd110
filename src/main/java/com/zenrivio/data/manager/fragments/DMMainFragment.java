/*
 * Shows mobile data usage per app, either for today or for the span from the billing start day to
 * today, with a running total and, when a data limit is configured, a ring of used data against
 * that limit. onViewCreated wires the views, reads the start day and limit settings, and registers
 * for data-usage and dm.cfg storage changes. Spinner selection, usage changes and storage changes
 * all end in refreshFragment. AsyncRefreshTask queries usage off the UI thread, then swaps in the
 * sorted list, rebinds the list and updates the diagram. getPeriod sets the shared date range the
 * task reads, and mOption records the chosen period for reports and the detail screen.
 */
package com.zenrivio.data.manager.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.data.manager.MobileDataMgr;
import com.zenrivio.data.manager.fragments.PackageInformation.AppComparator;
import com.zenrivio.data.manager.fragments.PackageInformation.NetAppInfo;
import com.zenrivio.data.sdk.AppUsageInfo;
import com.zenrivio.data.sdk.DataUsageChangeListener;
import com.zenrivio.data.sdk.DmUtils;
import com.zenrivio.data.storage.DMConfigSettings;
import com.zenrivio.data.view.BaseCircle;
import com.zenrivio.data.view.DmSettingsAlertDetails;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.CompatibilityUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DMMainFragment extends SubPaneFragment implements Storage.Listener
{
	private static final String TAG = "DMMainFragment";
	
	private Context mContext = null;
	
	//net apps
	private List<NetAppInfo> mNetworkApps = new LinkedList<NetAppInfo>();
	
	/**
	 * Two spinner labels: index 0 is today, and index 1 is the billing period or, with no limit
	 * set, this month. PlanArrayAdapter keeps this same array, so rewriting index 1 changes what
	 * the spinner shows after notifyDataSetChanged.
	 */
	private final String[] mPlans = new String[2];
	private int mOption = 0; //0--Today ; 1-- This month or Billing period
	/**
	 * Range of the current query in display form; getPeriod sets both, and AsyncRefreshTask
	 * converts them with DmUtils.dateFormatChange before querying MobileDataMgr.
	 */
	private String mStartDate = "";
	private String mEndDate = "";
	/**
	 * Day of the month the billing period starts, read from the start_day setting with a default
	 * of 1; getPeriod turns it into the start date for option 1.
	 */
	private int mBillDay = 1;
	
	// View
	private ListView mAppListView;
	private View mLoadingPanel;
	
	private BaseCircle mCircle;
	private TextView mUsedView;
	private TextView mQuotaView;
	private TextView mPlanPeriod;
	private TextView mUsedDataView;
	private Spinner mSpinner;
	private View mDiagramView;
	private Button mSetLimitButton;
	
	private ArrayAdapter<String> mPlanOptionAdapter;
	
	/**
	 * Back-stack name used when the detail fragment is pushed from a list click.
	 */
	private String STACKNAME_DM_APP_DETAILS = "dm_app_detail";
	
	/**
	 * Settings storage named dm.cfg; while registered, each change to it runs onStorageChanged,
	 * and onDestroy unregisters and clears it.
	 */
	private Storage mDMStorage = null;
	
	/**
	 * Sum of mDailyTotalList, computed in updateDiagram; it is shown as the used amount and
	 * reported against the limit.
	 */
	private long mTotalUsedData = 0;
	/**
	 * Per-day totals for the current range, written by AsyncRefreshTask in the background and
	 * passed to updateDiagram in onPostExecute.
	 */
	private long[] mDailyTotalList;

	/**
	 * Cached result of DMConfigSettings.isDataLimitSet, reread in onViewCreated, updateDiagram and
	 * onStorageChanged; getPeriod and PlanArrayAdapter read it.
	 */
	private boolean mHasSetDataLimit = false;

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrFeature = context.getString(R.string.feature_dm);
		mAttrLayout = R.layout.dm_main;
		mContext = context.getApplicationContext();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mDMStorage = new StorageManager(mContext).getStorage("dm.cfg");
		
		mDMStorage.registerOnStorageChangeListener(this);
		
		// The first range covers the billing period up to today; getPeriod replaces it once a
		// spinner entry is selected.
		mBillDay = DMConfigSettings.getInt(mContext, "start_day", 1);
		mStartDate = DmUtils.getBillDate(mBillDay);
		mEndDate = DmUtils.getCurrentDay();
		
		//Apps list view
		if (view == null) {
			Logger.warn(TAG, "DM view is null");
		}
		mAppListView = (ListView) view.findViewById(R.id.monitor_app_list);
		mLoadingPanel = view.findViewById(R.id.loading_container);
		
		// Button and total diagram view
		mUsedDataView = (TextView) view.findViewById(R.id.used_content);
		if (mUsedDataView != null)
			mUsedDataView.setText(getResources().getString(R.string.dm_main_no_data));
		
		mSetLimitButton = (Button) view.findViewById(R.id.set_limit);
		if (mSetLimitButton != null)
		{
			mSetLimitButton.setVisibility(Button.VISIBLE);
			// Tapping the button opens the DmSettingsAlertDetails settings against the hosting
			// activity.
			mSetLimitButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					DmSettingsAlertDetails alertDetails = new DmSettingsAlertDetails(mContext);
					alertDetails.showDMSettings(getActivity());
				}
			});
		}
		
		mDiagramView = view.findViewById(R.id.total_diagram);
		
		mHasSetDataLimit = DMConfigSettings.isDataLimitSet(mContext);
		// With a limit, the ring diagram is shown and the button switches to the my-limit text;
		// without one, the diagram is hidden.
		if (mDiagramView != null)
		{
			if(mHasSetDataLimit)
			{
				mDiagramView.setVisibility(View.VISIBLE);
				
				if (mSetLimitButton != null)
					mSetLimitButton.setText(R.string.dm_btn_my_limit);
			}
			else
				mDiagramView.setVisibility(View.GONE);	
		}

		mCircle = (BaseCircle) view.findViewById(R.id.dm_circle_inner);
		mUsedView = (TextView) view.findViewById(R.id.id_used_data);
		mQuotaView = (TextView) view.findViewById(R.id.id_quota_data);
	
		// Spinner
		mPlans[0] = mContext.getResources().getString(R.string.dm_spinner_plan_today);
		mPlans[1] = mContext.getResources().getString(R.string.dm_spinner_plan_other_period);
		// With no limit, option 1 reads as this month instead of the billing period.
		if(!mHasSetDataLimit)
			mPlans[1] = mContext.getResources().getString(R.string.dm_spinner_plan_this_month);
		mPlanPeriod = (TextView) view.findViewById(R.id.plan_period);
		
		mSpinner = (Spinner) view.findViewById(R.id.plan_spinner);
		if (mSpinner != null)
		{
		     //create an adapter to show list
			mPlanOptionAdapter = new PlanArrayAdapter<String>(mContext, mPlans);
			mPlanOptionAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinner.setAdapter(mPlanOptionAdapter);
		
			Logger.debug(TAG, "setOnItemSelectedListener");
			// Each selection recomputes the dates through getPeriod, shows them, and then
			// refreshes with the loading panel shown.
			mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					Logger.debug(TAG, "onItemSelected");
					mPlanPeriod.setText(getPeriod(position));
					
					refreshFragment(true);
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
				
			});
		}
		
		// Usage changes refresh without the loading panel; onDestroy unregisters this listener.
		MobileDataMgr.getInstance(mContext).registerDataUsageChangeListener(mDatasetObserver);
		
		Logger.debug(TAG, "onViewCreated");
	}

	private DataUsageChangeListener mDatasetObserver = new DataUsageChangeListener() {

		// The total and remaining values passed in are ignored; any change triggers a full
		// requery.
		public void onDataUsageChanged(String total, long remain) {
			refreshFragment(false);
		}
		
	};
	
	/**
	 * Opens DMDetailFragment for the tapped row, passing the period option and that app's usage
	 * info. It acts only when the activity has a subPane container, and it reads mNetworkApps
	 * directly because the adapter's getItem returns null.
	 */
	private AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			Activity activity = getActivity();
			if (activity != null)
			{
				if(activity.findViewById(R.id.subPane) != null)
				{
					NetAppInfo item = mNetworkApps.get(position);

					Bundle args = new Bundle();
					args.putInt("period option", mOption);
					if(item != null)
						args.putSerializable("app detailed usage", item.appUsageInfo);

					DmUtils.startFragment(
							activity,
							DMDetailFragment.class.getName(),
							R.id.subPane,
							null, STACKNAME_DM_APP_DETAILS,
							args);
				}
			}
		}
	};
	
	/**
	 * Applies a spinner position and returns the text for mPlanPeriod. Position 0 sets start and
	 * end to today and returns that date; any other position sets start to the bill date for
	 * mBillDay and end to today, returning "start - end". A view-window report is sent only when
	 * the option flips, so a call with the current option just recomputes the dates.
	 */
	private String getPeriod(int position){
		
    	if(position > mPlans.length || position < 0)
    		return "";
    	
    	Logger.debug(TAG, "getPeriod");
    	
    	StringBuilder period = new StringBuilder();
    	if(position == 0){
    		// For example, with mOption 1 and position 0, the label is Billing Period to Today or
    		// Month to Today, and then mOption becomes 0.
    		if(mOption == 1)
    			sendReport(1, 
    					mHasSetDataLimit ? "Billing Period to Today" : "Month to Today");
    		mOption = 0;
    		mStartDate = DmUtils.getCurrentDay();
    		mEndDate = DmUtils.getCurrentDay();
    		
    		period.append(mEndDate);
    	}else{
    		if(mOption == 0)
    			sendReport(1, 
    					mHasSetDataLimit ? "Today to Billing Period" : "Today to Month");
    		mOption = 1;
    		mStartDate = DmUtils.getBillDate(mBillDay);
    		mEndDate = DmUtils.getCurrentDay();
    		
    		period.append(mStartDate).append(" - ").append(mEndDate);
    	}
    	return period.toString();
    }

	private void refreshFragment(boolean loading)
	{
		// Each call starts a new task; with loading true, the list stays hidden behind the loading
		// panel until that task finishes.
		new AsyncRefreshTask(loading).execute(new Void[]{null, null, null});
	}
	
	/**
	 * Runs the usage queries off the UI thread and applies the results in onPostExecute;
	 * onPreExecute runs first, on the UI thread.
	 */
	private class AsyncRefreshTask extends AsyncTask<Void, Void, Void>{

		/**
		 * _showLoading decides whether onPreExecute shows the loading panel; _netApps carries the
		 * built list to onPostExecute.
		 */
		boolean _showLoading = false;
		List<NetAppInfo> _netApps = null;
		
		AsyncRefreshTask(boolean loading){
			_showLoading = loading;
		}
		@Override
		protected Void doInBackground(Void... params) {
			Logger.debug(TAG, "doInBackground");
			
			int size = 0;
			List<NetAppInfo> netApps = new LinkedList<NetAppInfo>();
			List<AppUsageInfo> list;
			
			//get day info
			String startDay = DmUtils.dateFormatChange(mStartDate);
			String endDay = DmUtils.dateFormatChange(mEndDate);
			// The same converted range drives both queries, so the list and the totals cover the
			// same days.
			list = MobileDataMgr.getInstance(mContext).getUsageForAll(startDay, endDay);
			
			size = list.size();
			for (int i = 0; i < size; i++) {
				// Apps with zero usage in the range are left out, so the list holds only apps that
				// used data.
				if (list.get(i).totalUsage > 0) {
					NetAppInfo item = new NetAppInfo(mContext, list.get(i));
					netApps.add(item);
				}
			}
			
			// The list is swapped whole rather than edited in place, on the UI thread.
			_netApps = netApps;
			
			mDailyTotalList = MobileDataMgr.getInstance(mContext).getAppsTotalUsage(startDay, endDay);
			
			// Sorting runs here in the background, so onPostExecute only has to swap the list in.
			Collections.sort(netApps, new AppComparator());
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) {
			Logger.debug(TAG, "onPostExecute");

			// A task that finishes after the fragment has detached changes nothing.
			if(getActivity() == null)
				return;
			
			showLoading(false);
			
			mNetworkApps = _netApps;
			
			// Clearing the adapter before setting it again makes the list rebuild every row from
			// the new mNetworkApps.
			mAppListView.setAdapter(null);
			mAppListView.setAdapter(mAppListAdapter);
			mAppListView.setOnItemClickListener(mItemListener);
			mAppListAdapter.notifyDataSetChanged();
			
			// The diagram and its report update only when the totals query returned an array.
			if(mDailyTotalList != null)
				updateDiagram(mDailyTotalList);

		}
		
		@Override
        protected void onPreExecute() {
			Logger.debug(TAG, "onPreExecute");

			showLoading(_showLoading);
        }
	}
	
	// type 2: data screen report with (used, limit); type 1: view window change event with a label
	private void sendReport(int type, Object... objs) 
	{
		// Nothing is reported when the fragment is detached or the report manager is unavailable;
		// a type other than 1 or 2 sends nothing.
		if (getActivity() != null) {
			Context appContext = getActivity().getApplicationContext();
			ReportManager rm = new ReportManagerDelegate(appContext);
			if (rm.isAvailable()) {
				if (type == 2)
				{
					Report ssReport = ReportBuilder.build("screen");
					ssReport.putField("screen", "Performance - Data - Main Screen");
					ssReport.putField("feature", "Performance");
					ssReport.putField("userInitiated", String.valueOf(true));
					
					// Type 2 expects two Long arguments, used bytes and then the limit; callers
					// pass 0 when no limit is set, and that skips the percentage field.
					long diagram  = (Long)objs[0];
					long limit =  (Long)objs[1];
					
					if (limit > 0)
					{
						// The percentage is truncated down to a multiple of ten and capped at 100.
						// For example, 457 used of 1000 gives 45.7, then 45, then 40; 1500 of 1000
						// gives 150, capped at 100.
						int quaota = (int)((diagram  * 1.0f/limit) * 100);
						quaota = quaota /10 * 10;
						
						if (quaota > 100)
							quaota = 100;
						
						if(Logger.isLoggable(TAG, Log.DEBUG))
							Logger.debug(TAG, "data percent: " + quaota);
						ssReport.putField("&cd20", String.valueOf(quaota));
					}
					
					// The app count comes from mNetworkApps, which onPostExecute has already
					// replaced before updateDiagram gets here.
					ssReport.putField("&cd12", String.valueOf(mNetworkApps.size()));
					rm.report(ssReport);
					
					ssReport = ReportBuilder.build("event");
					ssReport.putField("event", "peformance_menu_data");
					ssReport.putField("category", "Performance");
					ssReport.putField("action", "Menu - Data");
					ssReport.putField("feature", "Performance");
					ssReport.putField("screen", "Performance - Main Screen");
					ssReport.putField("interactive", String.valueOf(true));
					ssReport.putField("userInitiated", String.valueOf(true));
					rm.report(ssReport);
					
				}else if(type == 1)
				{
					String label = (String) objs[0];
					
					Report ssReport = ReportBuilder.build("event");
					ssReport.putField("event", "performance_data_view_window_changed");
					ssReport.putField("category", "Data");
					ssReport.putField("action", "View Window Changed");
					ssReport.putField("feature", "Performance");
					ssReport.putField("screen", "Performance - Data - Main Screen");
					ssReport.putField("interactive", String.valueOf(true));
					ssReport.putField("userInitiated", String.valueOf(true));
					ssReport.putField("label", label);
					
					rm.report(ssReport);
					
					if(Logger.isLoggable(TAG, Log.DEBUG))
						Logger.debug(TAG, "event: " + label);
				}
			}
		}
	}

	/**
	 * Row adapter over mNetworkApps; showListItem binds each row, and getItem returns null, so
	 * callers index mNetworkApps themselves.
	 */
	private final BaseAdapter mAppListAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			synchronized (mNetworkApps) {
				return mNetworkApps.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (convertView == null) {
				view = View.inflate(mContext, R.layout.dm_app_list_item, null);
			}

			synchronized (mNetworkApps) {
				// With an empty list, the inflated row is returned without binding.
				if (mNetworkApps.size() != 0) {
					NetAppInfo item = mNetworkApps.get(position);

					showListItem(view, item);
				}
				
				return view;
			}
		}
	};
	
	private void showListItem(View parent, NetAppInfo item) {
		showAppIcon(parent, item);
		showAppLabel(parent, item);
		showData(parent, item);
		
		setupBackground(parent);
	}
	
	private void setupBackground(View parent) {
		CompatibilityUtils.setBackgroundResource(parent, R.drawable.bg_entry_mid);
	}
	
	private void showAppIcon(View parent, NetAppInfo item) {
		ImageView image = (ImageView) parent.findViewById(R.id.icon);
		// If setting the drawable throws, the image is cleared instead of failing the row.
		try
		{
			image.setImageDrawable(item.icon);
		}
		catch (Exception e)
		{
			image.setImageBitmap(null);
		}
	}
	
	private void showAppLabel(View parent, NetAppInfo item) {
		TextView text = (TextView) parent.findViewById(R.id.name);
		text.setText(item.label);
	}
	
	/**
	 * Shows the app's byte count together with its share of the total, both taken from the item's
	 * AppUsageInfo.
	 */
	private void showData(View parent, NetAppInfo item) {
		TextView text = (TextView) parent.findViewById(R.id.app_data_state);
		double totalBytes = item.appUsageInfo.totalUsage;
		float totalPercent = item.appUsageInfo.totalPercent;
		text.setText(DmUtils.formatData(mContext, totalBytes, totalPercent));
		
	}
	
	/**
	 * The list and the loading panel are toggled together, so only one of them is visible.
	 */
	private void showLoading(boolean loading) {
		mAppListView.setVisibility(loading ? View.GONE : View.VISIBLE);
		mLoadingPanel.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sums the per-day totals and writes the used text. When a limit is set, it fills the ring
	 * with used data against the monthly_bandwidth setting. It always ends with a type 2 report,
	 * which sends 0 as the limit when none is set.
	 */
	private void updateDiagram(long[] dailyTotalList)
	{
		if(dailyTotalList != null)
		{
			mTotalUsedData = 0;
			for(int i = 0; i < dailyTotalList.length; i ++)
			{
				mTotalUsedData += dailyTotalList[i];
			}
			
			if(mTotalUsedData != 0)
				mUsedDataView.setText(DmUtils.formatData(mContext, mTotalUsedData));
			else
			{
				// A zero total shows the no-data text, which needs getResources and so an attached
				// fragment.
				if(getActivity() != null)
					mUsedDataView.setText(getResources().getString(R.string.dm_main_no_data));
			}
			
			mHasSetDataLimit = DMConfigSettings.isDataLimitSet(mContext);
            if(mHasSetDataLimit){
                mDiagramView.setVisibility(View.VISIBLE);
                mSetLimitButton.setText(R.string.dm_btn_my_limit);
                
				// monthly_bandwidth defaults to -1, so the percentage text is written only for a
				// positive limit; otherwise the plain total written above stays.
				long monthly_bandwidth = DMConfigSettings.getLong(mContext,
						"monthly_bandwidth",
						-1L);
				if (monthly_bandwidth > 0) {
					// The third argument is the used fraction; for example, 500 MB of 2000 MB
					// gives 0.25. Slashes in the formatted result are then replaced by hyphens.
					String dataUsed = DmUtils.formatData(
							mContext,
							mTotalUsedData,
							mTotalUsedData * 1.0f / (float) monthly_bandwidth);
					dataUsed = dataUsed.replace("/", "-");
					mUsedDataView.setText(dataUsed);
				}
                
                //RingView
                mUsedView.setText(DmUtils.formatData(mContext, mTotalUsedData));
                mQuotaView.setText(DmUtils.formatDataInt(mContext, monthly_bandwidth));
                
                // The ring's maximum is the limit and its progress is the total used.
                mCircle.setRingMaxValue(monthly_bandwidth);
                mCircle.setRingProgress(mTotalUsedData);
                mCircle.setRingAnimation(1, true);
                
                sendReport(2, mTotalUsedData, monthly_bandwidth);
            }
            else
            {
            	mDiagramView.setVisibility(View.GONE);
            	
            	sendReport(2, mTotalUsedData, 0L);
            }
		}
	}

	@Override
	public void onDestroy()
	{
		// Both listeners registered in onViewCreated are removed, so later changes no longer
		// refresh this fragment.
		MobileDataMgr.getInstance(mContext).unregisterDataUsageChangeListener(mDatasetObserver);
		
		if (mDMStorage != null) 
		{
			mDMStorage.unregisterOnStorageChangeListener(this);
			mDMStorage = null;
		}
		
		super.onDestroy();
	}
	
	@Override
    public void onStorageChanged(Storage storage, String key) {
        
        // Notifications without a storage or with an empty key are ignored.
        if (storage == null || TextUtils.isEmpty(key))
        {
            return;
        }
        
        Logger.debug(TAG, "onStorageChanged");
        
        // Option 1's label is rebuilt from the current limit setting on every change, since the
        // limit may have been added or removed.
        mPlans[1] = mContext.getResources().getString(R.string.dm_spinner_plan_other_period);
		mHasSetDataLimit = DMConfigSettings.isDataLimitSet(mContext);
		if(!mHasSetDataLimit)
			mPlans[1] = mContext.getResources().getString(R.string.dm_spinner_plan_this_month);
		
        // Only a start_day change moves the billing start; getPeriod is called with the current
        // mOption, so the dates are recomputed without a view-window report.
        if ("start_day".equalsIgnoreCase(key))
        {
        	mBillDay = DMConfigSettings.getInt(mContext, "start_day", 1);
	        mPlanPeriod.setText(getPeriod(mOption));
        }
        
        // The adapter draws from the shared mPlans array, so notifying it shows the new labels;
        // the refresh then requeries without the loading panel.
        if(mPlanOptionAdapter != null)
        	mPlanOptionAdapter.notifyDataSetChanged();
        refreshFragment(false);
    }
	
	/**
	 * Spinner adapter that draws both the closed row and the drop-down rows as small grey text
	 * taken from the plan array it was given.
	 */
	public class PlanArrayAdapter<T> extends ArrayAdapter<String>
    {
    	private Context mContext = null;
    	private String[] mPlanArray = null;
    	
    	public PlanArrayAdapter(Context context, String[] planArray) 
    	{
			super(context, android.R.layout.simple_spinner_item, planArray);	
			mContext = context;
			mPlanArray = planArray;
		}
    	
    	@Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) 
    	{
            View view = convertView;
            if (convertView == null)
                view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        	
            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            
            // With no limit set, entry 1 of the array is rewritten to this month before drawing;
            // the check reads the fragment's mHasSetDataLimit.
            if(!mHasSetDataLimit && position==1)
            	mPlanArray[position] = mContext.getResources().getString(R.string.dm_spinner_plan_this_month);
            
            tv.setText(mPlanArray[position]);
            tv.setTextSize(13);
            tv.setTextColor(getResources().getColor(R.color.dm_color_text_grey));
            return view;
        }
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) 
    	{
    	    View view = convertView;
    	    if (convertView == null)
                view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_spinner_item, parent, false);
            
            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            
            if(!mHasSetDataLimit && position==1)
            	mPlanArray[position] = mContext.getResources().getString(R.string.dm_spinner_plan_this_month);
            
            tv.setText(mPlanArray[position]);
            tv.setTextSize(13);
            tv.setTextColor(getResources().getColor(R.color.dm_color_text_grey));
            return view;
        }
    }
}
