/*
 * Draws each shown AppInfo as a grid cell with its icon, name, and a check or uncheck image taken
 * from the selection flag. It reads the column count from the attached GridView so that every cell
 * in the top row gets the first-row background.
 */
package com.zenrivio.modes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.resources.R;

import java.util.List;

public class AppInfoGridAdapter extends AppInfoBaseAdapter {
    GridView mGridView;
    Drawable gridCheckDrawable;
    Drawable gridUncheckDrawable;

    public AppInfoGridAdapter(Context context, List<AppInfo> masterList,
            List<AppInfo> filterList, GridView gridView) {
        super(context, masterList, filterList);
        mGridView = gridView;

        // Both check images are loaded once here and reused for every cell.
        gridCheckDrawable = context.getResources().getDrawable(
                R.drawable.ic_gridview_check);
        gridUncheckDrawable = context.getResources().getDrawable(
                R.drawable.ic_gridview_uncheck);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        AppInfo appinfo = mFilterAppInfoList.get(position);
        // A cell view is inflated only when no recycled view is offered; the holder stored in its
        // tag spares later lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.modeview_grid_item, parent, false);
            holder = new ViewHolder();
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.ivCheck = (ImageView) convertView
                    .findViewById(R.id.iv_app_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.ivIcon.setImageDrawable(appinfo.getImage());
        holder.tvName.setText(appinfo.getTexte1());
        // Positions below the column count form the top row. With 4 columns, positions 0 to 3 get
        // the first-row background and position 4 onward the normal one.
        if (position < gridViewColumnCount())
            convertView.setBackgroundResource(firstRowBackground);
        else
            convertView.setBackgroundResource(background);
        if (mFilterAppInfoList.get(position).getSelectionStatus()) {
            holder.ivCheck.setImageDrawable(gridCheckDrawable);
        } else {
            holder.ivCheck.setImageDrawable(gridUncheckDrawable);
        }

        return convertView;
    }

    public int gridViewColumnCount() {
        int cols = 0;
        // getNumColumns needs API level 11. Below that the count stays 0, so no cell passes the
        // top-row test in getView.
        if (Build.VERSION.SDK_INT >= 11) {
            cols = mGridView.getNumColumns();
        }
        return cols;
    }
}
