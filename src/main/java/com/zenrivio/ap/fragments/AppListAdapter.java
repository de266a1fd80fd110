/*
 * Backs an Android list of AppData rows: a subclass fills mAppList through initList (reached via
 * init), appComparator sorts the list by mSortType, and getView binds each row's icon, name,
 * checkbox, rating views and position-dependent background. Check state lives in each AppData,
 * with mCheckedCount kept alongside as a running tally so haveItemChecked and isAllItemChecked
 * need no scan. The single and bulk setters, restoreCheckedArray and the row checkbox listener all
 * update that tally. saveCheckedArray and restoreCheckedArray carry selections across list
 * rebuilds as package-name sets, and row checkbox changes reach an optional
 * OnSelectChangeListener.
 */
package com.zenrivio.ap.fragments;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.data.AppUIhelper;
import com.zenrivio.ap.data.DataFilter;
import com.zenrivio.ap.data.Utils;
import com.zenrivio.resources.R;
import com.zenrivio.utils.CompatibilityUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Subclasses supply initList and may override the empty notify and recycle hooks; filtering is
 * declared through DataFilter.filterSupporter.
 */
public abstract class AppListAdapter extends BaseAdapter implements DataFilter.filterSupporter  {
	/**
	 * Values for mSortType; appComparator.compare returns 0 for any other value, which leaves the
	 * list in its current order because Collections.sort is stable.
	 */
	public static final int APP_SORT_TYPE_A_Z = 1;
	public static final int APP_SORT_TYPE_RATING = 2;
	public static final int APP_SORT_TYPE_CATEGORY = 3;
	public static final int APP_SORT_TYPE_ACCESS = 4;

	/**
	 * Cached on the row through setTag, so a recycled row skips the findViewById lookups.
	 */
	class ViewHolder {
		View mRatingBar;
		CheckBox mCheckBox;
		ImageView mAppIcon;
		TextView mAppName, mRatingText, mExtraInfoText;
	}


	/**
	 * Reads the adapter's mSortType at each comparison, so the instance created per sort follows
	 * the current mode.
	 */
	public class appComparator implements Comparator<AppData>{
		private boolean isAppTrusted(AppData app){
			return (app.isTrusted | app.isWhiteListApp);
		}
		private int compareByNameAscend(AppData d1, AppData d2){
			int order;

			// Empty or null names sort before non-empty ones: d1 empty and d2 not gives -1, the
			// reverse gives 1, and both empty gives 0.
			if(TextUtils.isEmpty(d1.appName) || TextUtils.isEmpty(d2.appName)){
				order = TextUtils.isEmpty(d1.appName) ? (TextUtils.isEmpty(d2.appName) ? 0 : -1) : 1;
			}else{
				Locale locale = Locale.getDefault();
				// A Collator compares by the default locale's rules rather than by raw char codes.
				Collator collator = Collator.getInstance(locale);
				order = collator.compare(d1.appName, d2.appName);
			}

			return order;
		}
		private int compareByRatingInternal(AppData d1, AppData d2){
			int order;

			// Higher rating sorts first: d1 at 5 and d2 at 3 gives -1; equal ratings fall back to
			// name order.
			if(d1.appRating < d2.appRating){
				order = 1;
			}else if(d1.appRating == d2.appRating){
				order = compareByNameAscend(d1, d2);
			}else{
				order = -1;
			}

			return order;
		}
		private int compareByRating(AppData d1, AppData d2){
			int order;
			boolean bTrustApp1 = isAppTrusted(d1);
			boolean bTrustApp2 = isAppTrusted(d2);

			// Apps that are trusted or whitelisted go after all others; among the rest, notable
			// apps come first, and within each tier order is descending rating, then name.
			if(bTrustApp1 != bTrustApp2){
				order = bTrustApp1 ? 1 : -1;
			}else{
				if(bTrustApp1 && bTrustApp2){
					order = compareByRatingInternal(d1, d2);
				}else{
					if(d1.isNotable == d2.isNotable){
						order = compareByRatingInternal(d1, d2);
					}else{
						order = d1.isNotable ? -1 : 1;
					}
				}
			}

			return order;
		}

		private int compareByCategory(AppData d1, AppData d2){
			int order;

			// Apps with a category precede those without; otherwise categories compare by
			// collator, equal categories fall back to the rating rule, and nonzero collator
			// results are clamped to -1 or 1.
			if(d1.hasCategory != d2.hasCategory){
				order = d1.hasCategory ? -1 : 1;
			}else{
				Locale locale = Locale.getDefault();
				Collator collator = Collator.getInstance(locale);

				order = collator.compare(d1.appCategory, d2.appCategory);

				if(order == 0){
					//same category
					order = compareByRating(d1, d2);

				}else if(order <= 0){
					order = -1;
				}else{
					order = 1;
				}
			}
			return order;
		}
		private int compareByRisk(AppData d1, AppData d2){
			return compareByNameAscend(d1, d2);
		}
		@Override
		public int compare(AppData d1, AppData d2) {
			int order = 0;

			if(mSortType == APP_SORT_TYPE_A_Z){
				order = compareByNameAscend(d1, d2);
			}else if(mSortType == APP_SORT_TYPE_RATING){
				order = compareByRating(d1, d2);
			}else if(mSortType == APP_SORT_TYPE_CATEGORY){
				order = compareByCategory(d1, d2);
			}else if(mSortType == APP_SORT_TYPE_ACCESS){
				order = compareByRisk(d1, d2);
			}
			return order;
		}

	}

	interface OnSelectChangeListener{
		void onSelectChange();
	}
	protected LayoutInflater  mInflater;
	protected ArrayList<AppData> mAppList = null;

	protected OnSelectChangeListener mSelectListener;

	protected Context mContext = null;
	/**
	 * Running count of checked entries; nothing recomputes it from the list, so every change to an
	 * entry's checked flag must adjust it in step.
	 */
	protected int mCheckedCount = 0;
	/**
	 * Changing this reorders nothing until sortAppList or resortAppList runs.
	 */
	protected int mSortType = APP_SORT_TYPE_A_Z;


	public AppListAdapter(Context context){
		mContext = context;	
		mInflater  = LayoutInflater.from(mContext);

	}

	public void registerOnSelectChangeListener(OnSelectChangeListener l){
		mSelectListener = l;
	}

	public void unregisterOnSelectChangeListener(){
		mSelectListener = null;
	}

	protected void notifySelectChanged(){
		if(mSelectListener != null){
			mSelectListener.onSelectChange();
		}
	}

	public int getCount() {
		return (mAppList != null) ? mAppList.size() : 0;
	}

	public Object getItem(int position) {
		return mAppList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public List<AppData> getList(){
		return mAppList;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			//create view first time
			convertView = mInflater.inflate(R.layout.ap_app_list_item, null);
			holder = new ViewHolder();
			holder.mRatingBar = convertView.findViewById(R.id.app_rating_bar);
			holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			holder.mAppIcon = (ImageView) convertView.findViewById(R.id.icon);
			holder.mAppName = (TextView) convertView.findViewById(R.id.name);
			holder.mRatingText = (TextView) convertView.findViewById(R.id.app_rating_text);
			holder.mExtraInfoText = (TextView) convertView.findViewById(R.id.app_info_extra);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Binding runs for new and recycled rows alike, so every field is set again here;
		// setupCheckBox and setupAppRating restore defaults before applying this row's state.
		AppData appData = mAppList.get(position);

		Utils.setAppIcon(mContext, holder.mAppIcon, appData.pkgName);
		holder.mAppName.setText(appData.appName);

		setupCheckBox(holder.mCheckBox, position);
		setupAppRating(holder, appData);

		setupBackground(convertView, position);


		return convertView;
	}


	public boolean haveItemChecked(){
		return (mCheckedCount > 0);
	}

	public boolean isAllItemChecked(){
		return (mCheckedCount == mAppList.size());
	}

	public boolean isItemChecked(int pos){
		return (mAppList.get(pos).isChecked());
	}


	public void setItemChecked(int pos, boolean isChecked){

		// The count moves only when the flag actually flips, so repeating the same call leaves
		// mCheckedCount unchanged.
		if(isChecked){
			if(!isItemChecked(pos)){
				mCheckedCount++;
			}
		}else{
			if(isItemChecked(pos)){
				mCheckedCount--;
			}
		}

		mAppList.get(pos).setChecked(isChecked);
	}

	public void setAllItemsChecked(){
		int count = mAppList.size();

		for(int i=0; i < count; i++){
			mAppList.get(i).setChecked(true);
		}
		mCheckedCount = count;
		notifyDataSetChanged();
	}

	public void setAllItemsUnChecked(){
		int count = mAppList.size();

		for(int i=0; i < count; i++){
			mAppList.get(i).setChecked(false);
		}
		mCheckedCount = 0;
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds check state from saved package names. The loop stops once as many matches as the
	 * set holds have been found, and entries after that point are unchecked. With an
	 * empty set, every entry is unchecked.
	 */
	public void restoreCheckedArray(Set<String> arr){
		int checkedCount = 0;

		if(mAppList != null){
			int size = arr.size();
			for(int i=0; i < mAppList.size(); i++){
				if(arr.contains(mAppList.get(i).pkgName)){
					mAppList.get(i).setChecked(true);
					checkedCount++;
					
					if(checkedCount == size){
						for(int j=i+1; j < mAppList.size(); j++){
							mAppList.get(j).setChecked(false);
						}
						break;
					}
				}else{
					mAppList.get(i).setChecked(false);
				}
			}

			mCheckedCount = checkedCount;
		}
	}

	/**
	 * Only adds to the caller's set; names already in it stay.
	 */
	public void saveCheckedArray(Set<String> checkedArr){
		if(mAppList != null){
			for(int i=0; i < mAppList.size(); i++){
				if(mAppList.get(i).isChecked()){
					checkedArr.add(mAppList.get(i).pkgName);
				}
			}	
		}
	}


	/**
	 * Synchronized on the adapter, so two init calls cannot run initList at the same time.
	 */
	public synchronized void init(){
		initList();
	}

	protected void sortAppList(){
		if(mAppList != null){
			Collections.sort(mAppList, new appComparator());
		}
	}

	protected void resortAppList(){
		if(mAppList != null){
			Collections.sort(mAppList, new appComparator());
		}
	}

	protected void setupBackground(View convertView, int position){
		int countItem = mAppList.size();
		int resId = R.drawable.bg_entry_mid;

		// Three rows get first, mid and last shapes; a single row gets the single shape.
		if(position == 0){
			if(countItem == 1){
				resId = R.drawable.bg_entry_single;
			}else{
				resId = R.drawable.bg_entry_first;
			}

		}else if(position == countItem - 1){

			resId = R.drawable.bg_entry_last;
		}

		CompatibilityUtils.setBackgroundResource(convertView, resId);

	}
	protected void setupCheckBox(CheckBox check, int position){
		//checkbox status change handler
		check.setVisibility(View.VISIBLE);
		// Removing the old listener first keeps setChecked on a recycled box from firing it and
		// shifting mCheckedCount for the previous row.
		check.setOnCheckedChangeListener (null);
		check.setChecked(mAppList.get(position).isChecked());
		// The position travels in the tag, so the listener acts on the row the box is bound to
		// when it fires.
		check.setTag((Integer)position);
		check.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				int resumePosition = (Integer)buttonView.getTag(); 
				mAppList.get(resumePosition).setChecked(isChecked);
				
				if(isChecked){
					mCheckedCount++;
				}else{
					mCheckedCount--;
				}

				notifySelectChanged();
			}
		});
	}

	protected void setupAppRating(ViewHolder holder, AppData appData){
		//set the default values at the first
		holder.mRatingBar.setVisibility(View.VISIBLE);
		holder.mRatingText.setVisibility(View.VISIBLE);
		holder.mExtraInfoText.setVisibility(View.VISIBLE);
		
		AppUIhelper.InParams param = new AppUIhelper.InParams();
		param.bHaveCategory = appData.hasCategory;
		param.bIsSystem = appData.isSystemApp;
		param.bIsWhiteListed = appData.isWhiteListApp;
		param.bNotable = appData.isNotable;
		param.bTrusted = appData.isTrusted;
		param.category = appData.appCategory;
		param.rating = appData.appRating;
		param.notbaleDescrption = appData.notableDesc;

		//set rating bar
		if(!AppUIhelper.isInNotableList(param)){
			// INVISIBLE rather than GONE keeps the bar's space in the row layout.
			holder.mRatingBar.setVisibility(View.INVISIBLE);
		}

		// set rating text
		String str = AppUIhelper.getReputationTypeDesc(mContext, param);
		if(TextUtils.isEmpty(str)){
			holder.mRatingText.setVisibility(View.GONE);
		}else{
			holder.mRatingText.setText(str);
		}

		// set extra info text
		str = AppUIhelper.getAppTypeDesc(mContext, param);
		if(TextUtils.isEmpty(str)){
			holder.mExtraInfoText.setVisibility(View.GONE);
		}else{
			holder.mExtraInfoText.setText(str);
		}
		
		// set the color
		int color = AppUIhelper.getColorCode(mContext, param);
		// The rating text and the bar share one color from AppUIhelper, while the extra info text
		// always uses text_black.
		holder.mRatingText.setTextColor(color);
		holder.mExtraInfoText.setTextColor(mContext.getResources().getColor(R.color.text_black));	
		holder.mRatingBar.setBackgroundColor(color);
	}

	protected abstract void initList();
	protected void notifyListDataChanged(){		
	}
	protected void notifyListEmpty(){		
	}

	protected void initAppName(){
		Utils.setAppName(mContext.getPackageManager(), mAppList);
	}

	protected void recycle(){
		
	}
}
