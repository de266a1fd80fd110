package com.zenrivio.batteryadvisor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.rank.BatterySipper;
import com.zenrivio.batteryadvisor.rank.utils.ApplicationManagement;
import com.zenrivio.batteryadvisor.utils.UIUtils;
import com.zenrivio.resources.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class HorizontalHogListAdapter.
 */
public class HorizontalHogListAdapter extends BaseAdapter{

    /** The extend time map. */
    private Map<String, Double> mExtendTimeMap;
    
    /** The has click close. */
    private boolean hasClickClose;
    
    /** The context. */
    private Context mContext;
    
    /** batteryUsage list */
    private List<BatterySipper> list;
    
    /**
     * Instantiates a new horizontal hog list adapter.
     *
     * @param context the context
     */
    public HorizontalHogListAdapter(Context context) {
        // Keeps the application context, so the adapter holds no reference to an Activity.
        mContext = context.getApplicationContext();   
        // Starts empty. Nothing in this class writes to it; callers reach it only through
        // getExtendTime.
        mExtendTimeMap=new HashMap<String, Double>(); 
    }

    /**
     * Gets the click close states.
     *
     * @return the click close states
     */
    public boolean getClickCloseStates() {
        return hasClickClose;
    }

    /**
     * Gets the count.
     *
     * @return int that is the size of batterySipper list
     */
    @Override
    public int getCount() {
        // With no list set, the adapter reports zero rows.
        return (list == null ? 0 : list.size());
    }
    
    /**
     * Gets the extend time.
     *
     * @return the extend time
     */
    public Map<String, Double> getExtendTime(){
        return mExtendTimeMap;
    }
    
    /**
     * get batterySipper from list
     *
     * @return the item
     */
    @Override
    public BatterySipper getItem(int position) {
        // Position must be inside the list. Returns null only when no list has been set.
        return (list == null ? null : list.get(position));
    }

    /**
     * get item id of list.
     *
     * @return int that position is that param passed.
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across setData calls.
        return position;
    }

    /**
     * Gets the view for the given position, reusing convertView through its Holder tag.
     *
     * @return the view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.fragment_horizontallist_item, parent, false);
            holder.dividView = convertView.findViewById(R.id.view_divid);
            holder.appIcon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
            holder.appStatus = (ImageView)convertView.findViewById(R.id.iv_app_status);
            holder.extendTime = (TextView)convertView.findViewById(R.id.iv_extend_time_main);
            convertView.setTag(holder);
        } else
            holder = (Holder) convertView.getTag();
        
        // Only the first row hides its divider, so dividers appear between items only. Both
        // branches are needed because recycled views keep their old visibility.
        if(0 == position)
        	holder.dividView.setVisibility(View.GONE);
        else
        	holder.dividView.setVisibility(View.VISIBLE);
        BatterySipper sipper=getItem(position);

        holder.appIcon.setImageDrawable(ApplicationManagement.getIconByPackagename(mContext, sipper.getPackageName()));
        // Zero or negative extend time hides the label. It is reset to visible otherwise, because
        // the view may be recycled from a hidden row.
        if(sipper.getExtendTime()<=0){
            holder.extendTime.setVisibility(android.view.View.GONE);
        }
        else{
            holder.extendTime.setVisibility(android.view.View.VISIBLE);
            String extendHintString = String.format(
                    mContext.getResources().getString(R.string.apllication_extend_time_horizontal),
                    UIUtils.min2String(sipper.getExtendTime()));
            holder.extendTime.setText(extendHintString);
        }

        return convertView;
    }

    /**
     * Sets the click close states.
     *
     * @param hasClickClose the new click close states
     */
    public void setClickCloseStates(boolean hasClickClose) {
        this.hasClickClose = hasClickClose;
    }

    /**
     * Sets the data.
     *
     * @param list the new data
     */
    public void setData(List<BatterySipper> list) {
        // The caller's list is stored by reference. Later edits to it are not seen until observers
        // are notified again.
        this.list = list;    
        notifyDataSetInvalidated();
    }

    /**
     *Inner class Holder
     */
    class Holder{

        /** The divid view. */
        View dividView;
        
        /** The app icon. */
        ImageView appIcon;
        
        /** The app status. */
        ImageView appStatus;
        
        /** The extend time label. */
        TextView extendTime;
    }
    
}
