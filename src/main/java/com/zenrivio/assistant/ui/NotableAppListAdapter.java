/*
 * Supplies list rows for the risky apps that AppPrivacyManager reports, and carries out the
 * window's per-app and bulk actions on them. The list is filled once, in the constructor, by
 * letting the manager add entries into mAppList and then setting app names from the package
 * manager; nothing here reloads it. Uninstall prompts and detail screens are started from the
 * application context, so every intent carries FLAG_ACTIVITY_NEW_TASK.
 */
package com.zenrivio.assistant.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.data.Utils;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.resources.R;
import com.zenrivio.utils.AppIconHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class NotableAppListAdapter extends BaseAdapter {

	private Context							mContext;
	private List<AppData>					mAppList = new LinkedList<AppData>();
	protected LayoutInflater				mInflater;
	
	public NotableAppListAdapter(Context context) {
	    // Keeps the application context, which is then used for the inflater, the manager lookups
	    // and every activity start.
	    mContext = context.getApplicationContext();	    
	    mInflater = LayoutInflater.from(mContext);    
	    loadNotableApps();	    
	}
	
	private void loadNotableApps() {
		// The manager adds its risky apps into the passed list, and the next call sets the display
		// name on those same entries.
		AppPrivacyManager.getInstance(mContext).getRiskyApps(mAppList);
		Utils.setAppName(mContext.getPackageManager(), mAppList);
	}
	
	class ViewHolder {
		View detailView;
		TextView name;
	}

	private void removeApp(String pkgname) {
		// Records the package as user-clicked before the system uninstall prompt opens. The entry
		// stays in mAppList whatever the user chooses.
		AppPrivacyManager.getInstance(mContext).addUserClickedApp(pkgname);
		
		// Launch uninstall activity
		final Uri uri = Uri.fromParts("package", pkgname, null);
		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
	
	private void showAppDetail(AppData app) {
		// The whole AppData entry travels to the details screen as the App_Data extra.
		Intent intent = InternalIntent.get(mContext, "mcafee.intent.action.ap.appdetails");
		intent.putExtra("App_Data", app);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		
		mContext.startActivity(intent);
	}
	
	@Override
	public int getCount() {
		return mAppList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAppList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;
		
		// A row is inflated only when none is recycled; otherwise its ViewHolder comes back from
		// the tag.
		if (view == null) {
			view = mInflater.inflate(R.layout.assistant_app_list_item, null);
			holder = new ViewHolder();
			holder.detailView = view.findViewById(R.id.detail);
			holder.name = (TextView) view.findViewById(R.id.name);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		AppData mInfo = mAppList.get(position);
		Drawable icon;
		icon =  AppIconHelper.getAppIcon(mContext, mInfo.pkgName);
		// Clearing the image when no icon is found keeps a recycled row from showing another app's
		// icon.
		if (icon != null) {
			((ImageView) holder.detailView).setImageDrawable(icon);   
		} else {
			((ImageView) holder.detailView).setImageDrawable(null);
		}
		
		holder.name.setText(mInfo.appName);
		
		Logger.debug("Notablewindow", "app name:" + mInfo.appName);
		
		return view;
	}
	
	public void keepAll() {
	    // Package names are copied on the calling thread before the background task starts, so the
	    // task never reads mAppList itself.
	    final List<String> appList = new ArrayList<String>(mAppList.size());
	    for (int i= 0; i < mAppList.size(); ++i) {
	        appList.add(mAppList.get(i).pkgName);
	    }
	    AsyncExecutor.execute(new Runnable() {
	                public void run() {
	                    AppPrivacyManager.getInstance(mContext).keepApp(appList);
	                }
	            });
	}
	
	public void removeAll() {
		// Opens one uninstall prompt per listed app, in list order. With an empty list, nothing
		// happens.
		for (int i = 0; i < mAppList.size(); i++) {
			removeApp(mAppList.get(i).pkgName);
		}
	}
	
	public void removeApp(int position) {
		removeApp(mAppList.get(position).pkgName);
	}
	
	public void showAppDetail(int position) {
		showAppDetail(mAppList.get(position));
	}
}
