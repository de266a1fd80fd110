/*
 * Drives the memory-cleaner home screen. It shows the used-memory percentage in a
 * VerticalProgressView, lists killable apps in a horizontal list, and lets the user close single
 * apps or run a full clean, all through the shared ProcessKiller instance. The fragment registers
 * for clean-up and memory-update callbacks in onResume and drops them in onPause, and both
 * callbacks lead to updateMemoryStatus, which repaints on the UI thread according to
 * ProcessKiller's current state. When the state is Idle on resume, updateLoadingUI rebuilds the
 * app list off the UI thread and uses two atomic flags to fold overlapping requests into one
 * follow-up load. Item clicks and the clean button also send analytics events through
 * sendEventReport.
 */
package com.zenrivio.mc.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.cleaner.memory.ProcessKiller.AppMemInfo;
import com.zenrivio.cleaner.memory.ProcessKiller.CleanMemState;
import com.zenrivio.cleaner.memory.ProcessKiller.CleanUpListener;
import com.zenrivio.cleaner.memory.ProcessKiller.MemUpdateListener;
import com.zenrivio.cleaner.memory.ProcessKiller.StateParam;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.mc.data.MCSettings;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.AppIconHelper;
import com.zenrivio.widget.Button;
import com.zenrivio.widget.HorizontalListView;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is the home screen of Memory Cleaner
 * You can see memory usage and a list on menory hog apps.
 * A "clean memory" button is available to run one key clean.
 */
public class MCMainFragment extends SubPaneFragment implements 
		CleanUpListener, MemUpdateListener,
HorizontalListView.OnItemClickListener  {

	private final String TAG = "MCMainFragment";
	private RunningAppListAdapter mHListAdapter;
	private VerticalProgressView mMemStatus;
	private View mListLoadingView;
	private View mListEmptyView;
	private HorizontalListView mHListView;
	private Button mCleanBtn;
	private TextView mMemPercentTip;
	private TextView mCleanFinishSummary;
	/**
	 * True while a list load is queued, running or waiting to show its results. It is set by
	 * updateLoadingUI, and it is cleared either by endLoad on the worker when a reload is pending
	 * or on the UI thread once results are shown.
	 */
	private AtomicBoolean mIsUpdating = new AtomicBoolean(false);
	/**
	 * Records a load request that arrived while another load was running, so endLoad starts a
	 * fresh load instead of showing stale results.
	 */
	private AtomicBoolean mNeedUpdate = new AtomicBoolean(false);
	/**
	 * Milliseconds the CleanFinishPre screen is held before finishCleanMemory is called.
	 */
	private final int DURATION_HOLD_CLEANING = 800;
	private final int DURATION_PROGRESS_ANIM = 1200;
	/**
	 * Click types passed to sendEventReport, which pick the event that gets built.
	 */
	private final int CLOSE_MEMORY_HOGS = 1;
    private final int CLEAN_MEMORY = 2;
	
	/**
	 * Sets the feature name and layout for the base SubPaneFragment and creates an empty adapter,
	 * so mHListAdapter exists before the first load replaces it.
	 */
	@Override
	protected void onInitializeAttributes(Context context)
	{
		super.onInitializeAttributes(context);
		mAttrFeature = context.getString(R.string.feature_mc);
		mAttrLayout = R.layout.mc_main;
		mHListAdapter = new RunningAppListAdapter(context);
	}
	
	/**
	 * The state argument is passed on, but updateMemoryStatus rereads the state from ProcessKiller
	 * and uses param only for the freed size.
	 */
	@Override
	public void onStateChange(final CleanMemState state, final StateParam param)
	{
		updateMemoryStatus(state, param);
	}
	
	/**
	 * disable the "clean" button after it's clicked.
	 * The button is enabled again after clean is done.
	 * The purpose is to deny users from double click.
	 */
	private void updateMemoryStatus(final CleanMemState state, final StateParam param)
	{
		// Views are touched, so this runs on the UI thread. The state argument is not read here;
		// ProcessKiller's state at run time decides the branch, so a late post shows the latest
		// state.
		UiThreadUtils.post(new Runnable() {
			@Override
			public void run() 
			{
				Context ctx = getActivity();
				// The fragment may have detached between the post and the run, and without an
				// activity nothing is drawn.
				if (ctx == null)
				{
					return;
				}
				
				int memPercent = 0;
				memPercent = ProcessKiller.getInstance(ctx).getUsedMemPercent();
				CleanMemState curState = ProcessKiller.getInstance(ctx).getState();
				
				// Idle shows the plain percentage, clears the tip icon and the summary, and shows
				// the empty panel only when the adapter holds no apps.
				if (CleanMemState.Idle == curState)
				{
					mCleanBtn.setEnabled(true); 
					
					mMemStatus.setProgress(memPercent);
					mMemPercentTip.setText(getString(R.string.mc_memory_used, memPercent));
					
					CommonPhoneUtils.setTextViewDrawables(mMemPercentTip, 0, 0, 0, 0);
					
					mCleanFinishSummary.setVisibility(View.INVISIBLE);
					
					if (mHListAdapter.getCount() <= 0) {
						mListEmptyView.setVisibility(View.VISIBLE);
					} else {
						mListEmptyView.setVisibility(View.INVISIBLE);
					}
				}
				else if (CleanMemState.CleanFinished == curState) {
					mCleanBtn.setEnabled(true);
					// Animates from the bar's last drawn value to the new percentage instead of
					// jumping.
					mMemStatus.animateToProgress(memPercent, DURATION_PROGRESS_ANIM);
					// Masking with 0x00FFFFFF drops the alpha byte so %06X prints exactly six hex
					// digits for the font tag. For example, an opaque 0xFF4CAF50 becomes 4CAF50.
					int color = ctx.getResources().getColor(com.zenrivio.resources.R.color.text_safe) & 0x00FFFFFF;
					String str = String.format("<font color=\"#%06X\">%s</font>", 
							color,
							getString(R.string.mc_memory_clean_finished));
					mMemPercentTip.setText(Html.fromHtml(str));
					CommonPhoneUtils.setTextViewDrawables(mMemPercentTip, R.drawable.ic_safe, 0, 0, 0);
					mCleanFinishSummary.setVisibility(View.VISIBLE);
				}
				else if (CleanMemState.CleanFinishPre == curState) 
				{
					mCleanBtn.setEnabled(false); 
					
					int color = ctx.getResources().getColor(com.zenrivio.resources.R.color.text_safe);
					
					// The freed-size message is shown only when param is present and freedSize is
					// above 1. Otherwise, for example with the null param from updateUI, the tip
					// keeps its previous text.
					if ((null != param) && (param.freedSize > 1)) 
					{
						color = color & 0x00FFFFFF;
						
						String str = String.format("<font color=\"#%06X\">%s</font>", 
								color,
								getString(R.string.mc_memory_clean_result, param.freedSize));
						mMemPercentTip.setText(Html.fromHtml(str));
						CommonPhoneUtils.setTextViewDrawables(mMemPercentTip, R.drawable.ic_safe, 0, 0, 0);
					}
					
					// The cleaned apps are gone, so the list is emptied and the adapter notified
					// so the list view redraws without them.
					mHListAdapter.clearList();
					mHListAdapter.notifyDataSetChanged();
					mListEmptyView.setVisibility(View.VISIBLE);			
					mCleanFinishSummary.setVisibility(View.VISIBLE);

					// Schedules the move out of CleanFinishPre. The button stays disabled until a
					// later state re-enables it.
					finishMemClean();
				} // End of CleanFinishPre
				else if (CleanMemState.Cleaning == curState)
				{
					mCleanBtn.setEnabled(false); 
					mMemPercentTip.setText(getString(R.string.mc_memory_clean_inprogress));
					CommonPhoneUtils.setTextViewDrawables(mMemPercentTip, 0, 0, 0, 0);
				}
			}}
		);
	}
	
	/**
	 * Call finishCleanMemory after a period of time.
	 * So that we will show "cleaning" state longer for better user experience.
	 */
	private void finishMemClean() {
		// Posts to AsyncExecutor's handler, not the UI thread. The activity check at run time
		// covers a fragment that detached during the 800 ms wait.
		AsyncExecutor.getHandler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Activity act = getActivity();
				if (act != null) {
					ProcessKiller.getInstance(act).finishCleanMemory();
				}
			}
		}, DURATION_HOLD_CLEANING);
	}
	
	@Override
	public void onUsedMemoryUpdate() 
	{
		// Runs on every memory change and passes a null param, so the CleanFinishPre branch shows
		// no freed-size text.
		updateUI();
	}
	
	private void updateUI()
	{
		Activity act = getActivity();
		
		if (act == null) 
		{
			return;
		}
		
		ProcessKiller processKiller = ProcessKiller.getInstance(act.getApplicationContext());
		
		CleanMemState curState = processKiller.getState();
		updateMemoryStatus(curState, null);
	}
	
	
	@Override
	public void onPause()
	{
		// Both listeners are removed before the base pause, matching the registration in onResume,
		// so callbacks stop while the fragment is paused.
		ProcessKiller.getInstance(getActivity()).unregCleanUpListener(this);
		ProcessKiller.getInstance(getActivity()).unregMemUpdateListener(this);
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		// Idle reloads the whole list. Any other state means a clean is under way or finishing, so
		// only the status is redrawn and the current list is kept.
		CleanMemState curState = ProcessKiller.getInstance(getActivity()).getState();
		if (CleanMemState.Idle == curState)
		{
			updateLoadingUI();
		}
		else {
			updateUI();
		}

		// Listeners are added after the first refresh, so callbacks from here on repaint the
		// screen.
		ProcessKiller.getInstance(getActivity()).regCleanUpListener(this);
		ProcessKiller.getInstance(getActivity()).regMemUpdateListener(this);
		super.onResume();
	}
	
	/**
	 * Backs the horizontal list with the apps ProcessKiller reports as killable. It stays empty
	 * until init fills it, and initListAdapter runs init on a worker thread.
	 */
	class RunningAppListAdapter extends BaseAdapter 
	{

		private Context mContext;
		private LayoutInflater mInflater;
		private List<AppMemInfo> mListedApps;
		/**
		 * Upper bound passed to getKillableApps.
		 */
		private final int MAX_APPS = 1000;
		
		public RunningAppListAdapter(Context context) 
		{
			// Holds the application context rather than the activity's, and uses it for inflation
			// and icon lookup.
			mContext = context.getApplicationContext();
			mInflater = LayoutInflater.from(mContext);
			mListedApps = new ArrayList<AppMemInfo>();
		}

		public void clearList() 
		{
			mListedApps.clear();
		}
		
		@Override
		public int getCount() 
		{
			return mListedApps.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return mListedApps.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			// The position doubles as the id, so ids shift when rows are removed.
			return position;
		}

		@Override
		@SuppressLint({ "InflateParams", "NewApi" })
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Rows are recycled: a row is inflated and its child views cached in a ViewHolder tag
			// only when convertView is null, and otherwise the cached holder is reused.
			View v = convertView;
			ViewHolder viewHolder = null;
			if (v == null)
			{
				v = mInflater.inflate(R.layout.running_app_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.detailView = v.findViewById(R.id.detail);
				viewHolder.name = (TextView) v.findViewById(R.id.name);
				v.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) v.getTag();
			}
			
			Drawable d = null;

			// Below API 22 the package is the first package of the first process info, and from 22
			// on AppMemInfo.pkgname is used, the same split as in onItemClick.
			if (Build.VERSION.SDK_INT < 22){
				// icon
				d = AppIconHelper.getAppIcon(mContext, mListedApps.get(position).infos.get(0).pkgList[0]);
			}else{
				// icon
				d = AppIconHelper.getAppIcon(mContext, mListedApps.get(position).pkgname);
			}
			// Falls back to the generic APK icon when no icon is found.
			if (d != null)
			{
				((ImageView)viewHolder.detailView).setImageDrawable(d);
			}
			else
			{
				((ImageView)viewHolder.detailView).setImageResource(R.drawable.icon_apk);
			}
			
			String mem = mListedApps.get(position).name;
			viewHolder.name.setText(mem);

			return v;
		}

		class ViewHolder
		{
			View detailView;
			TextView name;
		}

		/**
		 * Replaces the list with a fresh query of up to MAX_APPS killable apps. It runs on a
		 * worker before the adapter is handed to the UI thread.
		 */
		public void init()
		{
			mListedApps = ProcessKiller.getInstance(mContext).getKillableApps(MAX_APPS);
		}

		/**
		 * Callers notify the adapter afterwards, as onItemClick does.
		 */
		public void removeItem(int position) 
		{
			mListedApps.remove(position);
		}
	}

	/**
	 * Update UI after refreshing the list of running APPs.
	 * Use a atomic variable and a Executor to help to ensure
	 * Only a single thread will do this task.
	 */
	private void updateLoadingUI()
	{
		// While a load is running, this only flags that another is needed, and endLoad picks that
		// up. Otherwise it marks a load as running and submits one.
		if (mIsUpdating.get()) 
		{
			mNeedUpdate.set(true);
		}
		else {
			mIsUpdating.set(true);
			AsyncExecutor.submit(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Clearing the flag first means endLoad sees only requests that came in during
					// this load.
					mNeedUpdate.set(false);
					// startLoad posts the loading screen, initListAdapter builds the list here and
					// posts the adapter swap, and endLoad posts the results after that swap has
					// been posted.
					startLoad();
					initListAdapter();
					endLoad();
				}
			}, 1);
		}
	}
	
	/**
	 * Runs on the worker once the list is built. If a request is pending, these results are
	 * dropped, the running flag is cleared and a new load starts at once.
	 */
	private void endLoad() 
	{
		if (mNeedUpdate.get()) 
		{
			mIsUpdating.set(false);
			updateLoadingUI();
		}
		else {
			UiThreadUtils.post(new Runnable() {
				
				@Override
				public void run() 
				{
					// The flag is cleared only now, when results reach the screen, so requests
					// made earlier are queued rather than started in parallel.
					mIsUpdating.set(false);
					mHListView.setAdapter(mHListAdapter);
					mCleanBtn.setEnabled(true);
					
					// With no apps the empty panel shows, and the list stays disabled as startLoad
					// left it.
					if (mHListAdapter.getCount() <= 0) {
						mListEmptyView.setVisibility(View.VISIBLE);
					}
					else {
						mHListView.setEnabled(true);
					}
					mListLoadingView.setVisibility(View.INVISIBLE);
					
					Activity act = MCMainFragment.this.getActivity();
					if (act != null) {
						// Trigger the update
						ProcessKiller.getInstance(act).refreshUsedMemPercent();
						int memPercent = ProcessKiller.getInstance(act).getUsedMemPercent();

						mMemStatus.setProgress(memPercent);
						mMemPercentTip.setText(getString(R.string.mc_memory_used, memPercent));
					}
					// A request made after endLoad checked the flag starts another load here.
					if (mNeedUpdate.get()) {
						updateLoadingUI();
					}
				}
			});
		}
	}
	
	/**
	 * Puts the screen into its loading state. It detaches the adapter and disables the list and
	 * button, so the old rows vanish and no tap reaches them while the loading panel shows.
	 */
	private void startLoad() 
	{
		UiThreadUtils.post(new Runnable() {
			
			@Override
			public void run()
			{
				Activity act = MCMainFragment.this.getActivity();
				if (act == null) {
					return;
				}
				
				mCleanFinishSummary.setVisibility(View.INVISIBLE);
				
				int memPercent = ProcessKiller.getInstance(act).getUsedMemPercent();
				
				mMemStatus.animateToProgress(memPercent, DURATION_PROGRESS_ANIM);
				mMemPercentTip.setText(getString(R.string.mc_memory_used, memPercent));
				CommonPhoneUtils.setTextViewDrawables(mMemPercentTip, 0, 0, 0, 0);
				
				
				mCleanBtn.setEnabled(false);
				mHListView.setAdapter(null);
				mHListView.setEnabled(false);
				mListEmptyView.setVisibility(View.INVISIBLE);
				mListLoadingView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void initListAdapter() 
	{
		Activity act = getActivity();
		if (act != null) {
			// Built with the activity, but the adapter keeps only its application context. init
			// runs here on the worker, and only the filled adapter is handed to the UI thread.
			final RunningAppListAdapter adapter = new RunningAppListAdapter(act);
			adapter.init();
			UiThreadUtils.post(new Runnable() {
				@Override
				public void run() {
					mHListAdapter = adapter;
				}
			});
		}
	}

	/**
	 * Kills the tapped app, by package name from API 22 or by process list below that, and reports
	 * it. The row is then removed whatever the kill did, and removing the last row shows the
	 * finish summary.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id, MotionEvent event)
	{
		try
		{
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				ProcessKiller.getInstance(getActivity()).killProcess(((AppMemInfo) mHListAdapter.getItem(position)).pkgname);
				sendEventReport(CLOSE_MEMORY_HOGS,((AppMemInfo) mHListAdapter.getItem(position)).pkgname);
			}else{
				ProcessKiller.getInstance(getActivity()).killProcess(((AppMemInfo) mHListAdapter.getItem(position)).infos);
				sendEventReport(CLOSE_MEMORY_HOGS,((AppMemInfo) mHListAdapter.getItem(position)).infos.get(0).pkgList[0]);
			}
		}
		catch(Exception ex)
		{}
		
		mHListAdapter.removeItem(position);
		mHListAdapter.notifyDataSetChanged();
		
		if (mHListAdapter.isEmpty()) 
		{
			mCleanFinishSummary.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		mMemStatus = (VerticalProgressView)view.findViewById(R.id.mem_status);
		mListLoadingView = view.findViewById(R.id.loading_panel);
		mListEmptyView = view.findViewById(R.id.empty_panel);
		mHListView = (HorizontalListView)view.findViewById(R.id.HorizontalList);
		mCleanBtn = (Button)view.findViewById(R.id.mem_clean);
		mMemPercentTip = (TextView)view.findViewById(R.id.mem_percent_tip);
		mCleanFinishSummary = (TextView)view.findViewById(R.id.mem_clean_finish_summary);
		// A click is ignored while ProcessKiller is Cleaning. Otherwise the clean time is saved,
		// the button disabled and cleanMemory run on the executor.
		mCleanBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(final View btn) 
			{
				CleanMemState curState = ProcessKiller.getInstance(getActivity()).getState();
				if (CleanMemState.Cleaning != curState)
				{
					MCSettings.setLastMCTime(btn.getContext(), System.currentTimeMillis());
					btn.setEnabled(false); 
					AsyncExecutor.execute(new Runnable() 
					{
						@Override
						public void run() 
						{
							try {
								ProcessKiller.getInstance(getActivity()).cleanMemory();	
							}
							finally {
								// Re-enabled whether cleanMemory returns or throws, on the UI
								// thread that owns the button, unless the finish hold is under way.
								UiThreadUtils.post(new Runnable() {
									@Override
									public void run() {
										if (CleanMemState.CleanFinishPre != ProcessKiller.getInstance(btn.getContext()).getState())
											btn.setEnabled(true);
									}
								});
							}
						}					
					});
					// Sent on the UI thread right after the clean is handed off, so the reported
					// percentage may be read while the clean is still running.
					sendEventReport(CLEAN_MEMORY,null);
				} // End of if
			}
		});
		mHListView.setItemClickListener(this);
		super.onViewCreated(view, savedInstanceState);
		
		if (getActivity() != null) {
	        ReportBuilder.reportScreen(getActivity().getApplicationContext(), 
	                "Performance - Memory - Main Screen", "Performance", 
	                null, true, null);
		}
	}
	
	/**
	 * Builds an analytics event for a single app close or a full clean. It returns without sending
	 * when there is no activity or the report manager is unavailable.
	 */
	private void sendEventReport(int clickType, String pkgName) {
	    if (getActivity() == null) {
	        return;
	    }
	    
	    Context context = getActivity().getApplicationContext();
	    ReportManager reportMgr = new ReportManagerDelegate(context);
	    if (!reportMgr.isAvailable()) {
	        return;
	    }
	    
	    int memPercent = ProcessKiller.getInstance(context).getUsedMemPercent();
        // Percentages are rounded down to tens by integer division, so 67 becomes 60, both here
        // and in the &cd18 field.
        if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, "memory percent: " +
                (memPercent/10) * 10);
        
        // An app close with a null package sends nothing. Label and version stay empty if the
        // package lookup throws.
        if (clickType == CLOSE_MEMORY_HOGS && pkgName != null) {
            String appName = "";
            String appVer = "";
            
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                try {
                    ApplicationInfo appInfo = pm.getApplicationInfo(
                            pkgName, 0);
                    appName = (String) pm.getApplicationLabel(appInfo);
                    appVer = pm.getPackageInfo(pkgName, 0).versionName;
                } catch (Exception e) {
                    Logger.warn(TAG, "sendEventReport", e);
                }
            }
            
            if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, "app name: " + appName 
                    + ", app version: " + appVer + ", pkg name: " + pkgName);
            
            Report report = ReportBuilder.build("event");
            report.putField("event", "performance_memory_close_app");
            report.putField("category", "Memory");
            report.putField("action", "Close Memory Hogs");
            report.putField("feature", "Performance");
            report.putField("screen", "Performance - Memory - Main Screen");
            report.putField("interactive", String.valueOf(true));
            report.putField("desired", String.valueOf(true));
            report.putField("userInitiated", String.valueOf(true));
            
            report.putField("&cd13", appName);
            report.putField("&cd14", appVer);
            report.putField("&cd15", pkgName);
            report.putField("&cd18", String.valueOf(memPercent/10 * 10));
            
            reportMgr.report(report);
            
        } else if (clickType == CLEAN_MEMORY) {
            Report report = ReportBuilder.build("event");
            report.putField("event", "performance_memory_clean");
            report.putField("category", "Memory");
            report.putField("action", "Clean Memory");
            report.putField("feature", "Performance");
            report.putField("screen", "Performance - Memory - Main Screen");
            report.putField("interactive", String.valueOf(true));
            report.putField("desired", String.valueOf(true));
            report.putField("userInitiated", String.valueOf(true));
            report.putField("&cd18", String.valueOf(memPercent/10 * 10));
            
            reportMgr.report(report);
        }
        
	}
}
