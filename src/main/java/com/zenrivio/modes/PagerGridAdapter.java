/*
 * Feeds one page of a paged app grid: pageNumber picks the page and itemCount sets its size, so
 * page position p maps to list index p + itemCount * pageNumber. getCount, getItem and getView
 * share that mapping. Cells past the end of the list are hidden rather than dropped. ViewHolder
 * caches the icon and name views in each cell's tag for reuse.
 */
package com.zenrivio.modes;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.debug.Tracer;
import com.zenrivio.resources.R;

import java.util.List;

/**
 * The <code>PagerGridAdapter</code> class - Common Gridview adapter for one
 * page of the <code>Grid</code> window.
 * 
 * 
 */
public class PagerGridAdapter extends BaseAdapter {

	protected Context mContext;
	protected List<AppInfo> masterAppInfoList;
	private static final String TAG = "PagerGridAdapter";
	/**
	 * Zero-based page this adapter shows; for example, with itemCount 16, page 2 starts at list
	 * index 32.
	 */
	public int pageNumber;
	private int itemCount = 16;

	public PagerGridAdapter(Context context, List<AppInfo> sourceList,
			int itemCount) {
		mContext = context;
		masterAppInfoList = sourceList;
		this.itemCount = itemCount;

	}

	/**
	 * With 20 items and 16 per page, page 1 passes the size check (20 > 16) and reports 16 cells,
	 * and getView hides positions 4 to 15 there. The modulo branch runs only when no item falls on
	 * the page; for example, 32 items on page 2 gives 0. A null list also gives 0.
	 */
	public int getCount() {
		int count = 0;
		if (masterAppInfoList != null
				&& masterAppInfoList.size() > itemCount * pageNumber) {
			count = itemCount;
		} else {
			count = (masterAppInfoList == null) ? 0 : masterAppInfoList.size()
					% itemCount;
		}
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "getCount:" + count);
		}
		return count;
	}

	/**
	 * Function Name: getItemCount Returns : int description : returns the
	 * number of items in item List
	 */
	public int getItemCount() {
		return itemCount;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getItem(int position) {
		// Returns null for positions past the end of the list.
		int actualPosition = position + (itemCount * pageNumber);
		return (masterAppInfoList.size() > actualPosition) ? masterAppInfoList
				.get(actualPosition) : null;
	}

	/**
	 * {@inheritDoc}
	 */
	public long getItemId(int position) {
		return 0;
	}

	public void setItemCount(int count) {
		itemCount = count;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		int actualPosition = position + (itemCount * pageNumber);
		if (convertView == null) {

			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.home_grid_item, null);

			// hold the references of the added grid item view in tag of the
			// view
			holder = new ViewHolder();
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Cells past the end are set GONE, which covers a short last page.
		if (masterAppInfoList.size() > actualPosition) {
			AppInfo appInfo = masterAppInfoList.get(actualPosition);

			holder.ivIcon.setImageDrawable(appInfo.getImage());
			holder.tvName.setText(appInfo.getAppName());
			convertView.setVisibility(View.VISIBLE);
		} else {
			convertView.setVisibility(View.GONE);
		}

		return convertView;

	}

	/** Class holds the UI components useful for the Gridview */

	static class ViewHolder {
		ImageView ivIcon;
		TextView tvName;
		boolean isSelected = false;
	}
}
