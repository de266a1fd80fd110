/*
 * Extends the flat app adapter into a two-level list: mGroups fixes the order and names of the
 * groups, and mGroupApps maps each name to its apps, so every child lookup goes from group
 * position to Group to name to list. getChildView reuses the parent's row layout and
 * setupAppRating but hides the checkbox, and getPosition maps a group and child pair to a flat
 * index. Group headers show only outside the rating and A-Z sort modes. The ID, filter and
 * check-state methods here return fixed values or do nothing.
 */
package com.zenrivio.ap.fragments;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.data.DataFilter;
import com.zenrivio.ap.data.Utils;
import com.zenrivio.resources.R;
import com.zenrivio.utils.CompatibilityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public abstract class ExpandableAppListAdapter extends AppListAdapter implements ExpandableListAdapter {
	class ChildViewHolder {
		View mRatingBar;
		CheckBox mCheckBox;
		ImageView mAppIcon;
		TextView mAppName, mRatingText, mExtraInfoText;
	}
	public final static String AP_DEFAULT_GROUP_APPS = "APDefaultAppGroup";

	/**
	 * Keyed by Group.name; getChildrenCount reports zero for a name with no entry here.
	 */
	protected HashMap<String,ArrayList<AppData>> mGroupApps = new HashMap<String,ArrayList<AppData>>();
	/**
	 * Order in this list is the display order of groups and the basis for getPosition.
	 */
	protected ArrayList<Group> mGroups = new ArrayList<Group>();

	public final static String TAG = "ExpandableAppListAdapter";
	
	public ExpandableAppListAdapter(Context context) {
		super(context);
	}
	
	public class Group{
		public String name = null;
		/**
		 * A group built with the no-argument constructor starts expanded.
		 */
		public boolean expand = true;
		public Group(){
		}
		public Group(String s, boolean expand){
			name = s;
			this.expand = expand;
		}
	}

	@Override
	public AppData getChild(int groupPosition, int childPosition) {
		String groupName = mGroups.get(groupPosition).name;
		ArrayList<AppData> group = mGroupApps.get(groupName);
		return group.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child, group and combined ID in this class is 0.
		return 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		String groupName = mGroups.get(groupPosition).name;
		ArrayList<AppData> group = mGroupApps.get(groupName);
		int count = (group == null) ? 0 : group.size();
		
		if (Logger.isLoggable(TAG, Log.DEBUG)){
			Logger.debug(TAG, "group:"+groupName+"  childrenCount: "+count);
		}
		
		return count;
	}

	/**
	 * Adds the child counts of all earlier groups, then the child index: with groups of 3 and 2
	 * children, (1, 1) gives 3 + 1 = 4. Group 0 skips the loop and returns childPosition
	 * unchanged.
	 */
	public int getPosition(int groupPosition, int childPosition){
		int pos = 0;
		if(groupPosition != 0){
			for(int i=0; i < groupPosition; i++){
				pos += getChildrenCount(i);
				
				if (Logger.isLoggable(TAG, Log.DEBUG)){
					Logger.debug(TAG, "group: "+i+" pos : "+pos);
				}
				
			}
			pos += childPosition;
			
			if (Logger.isLoggable(TAG, Log.DEBUG)){
				Logger.debug(TAG, "groupPos: "+groupPosition+" childPos: "+childPosition+" final pos: "+pos);
			}
		}else{
			pos = childPosition;
		}
		return pos;
	}
	
	/**
	 * A group's first child gets a tab-style top, or the single shape if it is alone; the
	 * last-entry shape goes only to the last child of the last group. A one-child final group gets
	 * tab_bg_entry_single because the first-child check runs first.
	 */
	private void setupBackground(View convertView, int groupPosition, int childPosition){
		int childCount = getChildrenCount(groupPosition);
		int resId = R.drawable.bg_entry_mid;
		
		if(childPosition == 0){
			if(childCount == 1){
				resId = R.drawable.tab_bg_entry_single;
			}else{
				resId = R.drawable.tab_bg_entry_first;
			}

		}else if((childPosition == childCount - 1) && groupPosition == (getGroupCount() - 1)){
			resId = R.drawable.bg_entry_last;
		}

		CompatibilityUtils.setBackgroundResource(convertView, resId);
	}
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			//create view first time
			convertView = mInflater.inflate(R.layout.ap_app_list_item, null);
			holder = new ViewHolder();
			holder.mRatingBar = convertView.findViewById(R.id.app_rating_bar);
			holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			// Hidden once at inflation; nothing in the bind steps below touches the checkbox, so
			// recycled rows keep it hidden.
			holder.mCheckBox.setVisibility(View.GONE);	
			holder.mAppIcon = (ImageView) convertView.findViewById(R.id.icon);
			holder.mAppName = (TextView) convertView.findViewById(R.id.name);
			holder.mRatingText = (TextView) convertView.findViewById(R.id.app_rating_text);
			holder.mExtraInfoText = (TextView) convertView.findViewById(R.id.app_info_extra);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AppData appData = getChild(groupPosition, childPosition);
		Utils.setAppIcon(mContext, holder.mAppIcon, appData.pkgName);
		holder.mAppName.setText(appData.appName);
		setupAppRating(holder, appData);
		setupBackground(convertView, groupPosition, childPosition);


		return convertView;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return 0;
	}

	@Override
	public Group getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		if (Logger.isLoggable(TAG, Log.DEBUG)){
			Logger.debug(TAG, "getGroupCount: "+mGroups.size());
		}
		return mGroups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ap_app_list_group, null);
		}

		ImageView iconView = (ImageView) convertView.findViewById(R.id.expand_icon);
		// Expanded groups show the close icon and collapsed ones the open icon.
		if (isExpanded) {
			iconView.setImageResource(R.drawable.expander_close);
		} else {
			iconView.setImageResource(R.drawable.expander_open);
		}

		TextView nameView = (TextView) convertView.findViewById(R.id.name);
		nameView.setText(getGroup(groupPosition).name);
		
		//divider image
		ImageView divider = (ImageView) convertView.findViewById(R.id.divider);
		
		//title holder
		View titleHolder = convertView.findViewById(R.id.group_holder);

		int visibility = View.VISIBLE;;
		// In rating and A-Z modes the whole header is GONE, so children read as one continuous
		// list; in category and access modes it shows.
		if(mSortType == APP_SORT_TYPE_RATING || mSortType == APP_SORT_TYPE_A_Z)
			visibility = View.GONE;

		iconView.setVisibility(visibility);
		nameView.setVisibility(visibility);
		divider.setVisibility(visibility);
		titleHolder.setVisibility(visibility);
		return convertView;
	}

	/**
	 * Does nothing, so init leaves mGroups and mGroupApps as they are.
	 */
	@Override
	protected void initList() {
	}

	@Override
	public void filterData(String strFilter) {
		
	}

	@Override
	public boolean hasPendingFilterRequest() {
		return false;
	}

	@Override
	public void saveCheckedArray(Set<String> checkedArr) {

	}

	@Override
	public void restoreCheckedArray(Set<String> arr) {

	}

	@Override
	public void filterFinish() {
		
	}

	@Override
	public void regFilterListener(DataFilter.FilterTaskListener listener) {
		
	}

	@Override
	public void unregFilterListener(DataFilter.FilterTaskListener listener) {
		
	}
}
