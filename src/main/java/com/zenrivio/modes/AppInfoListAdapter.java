package com.zenrivio.modes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.resources.R;

import java.util.List;

/**
 * List form of the app picker, with one checkbox row per app in the filter list.
 */
public class AppInfoListAdapter extends AppInfoBaseAdapter implements Filterable {

    private LayoutInflater inflater;

    public AppInfoListAdapter(Context context, List<AppInfo> masterList,
            List<AppInfo> filterList) {
        super(context, masterList, filterList);
        inflater = LayoutInflater.from(context);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary
        // calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no
        // need
        // to reinflate it. We only inflate a new View when the convertView
        // supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.appinfo_list_item, parent,
                    false);

            // Creates a ViewHolder and store references to the children
            // views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
            holder.tvName = (TextView) convertView.findViewById(R.id.appname);
            holder.chkBox = (CheckBox) convertView
                    .findViewById(R.id.chkbox_appselect);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the child views.
            holder = (ViewHolder) convertView.getTag();
        }
        // Only row 0 gets the first-row background. It is reset on every bind because recycled
        // rows keep the background they last had.
        if (position == 0)
            convertView.setBackgroundResource(firstRowBackground);
        else
            convertView.setBackgroundResource(background);
        // Bind the data efficiently with the holder.
        holder.ivIcon.setImageDrawable(mFilterAppInfoList.get(position)
                .getImage());
        holder.tvName.setText(mFilterAppInfoList.get(position).getAppName());
        // Mirrors the model on every bind, because a recycled row carries the checkbox state of
        // the row it showed before.
        holder.chkBox.setChecked(mFilterAppInfoList.get(position)
                .getSelectionStatus());

        return convertView;
    }

}
