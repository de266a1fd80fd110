/*
 * Adapts a list of WhatsNewFeature objects to list rows of icon, title and subtitle, reusing a
 * recycled row view when one is passed in. Every row reports itself as disabled, so the list shows
 * the features as read-only content.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.activation.WhatsNewFeature;
import com.zenrivio.resources.R;

import java.util.List;

public class WhatsNewAdapter extends BaseAdapter {
	/**
	 * May be null; getCount then reports 0 rows.
	 */
	private List<WhatsNewFeature> features;
	private Context context;

	public WhatsNewAdapter(Context context, Activity activity,
	        List<WhatsNewFeature> features) {
		this.context = context;
		this.features = features;
	}

	/**
	 * Together with isEnabled returning false, this tells the list that no row is selectable or
	 * clickable.
	 */
	@Override
	public boolean areAllItemsEnabled() {
	    return false;
	}

	@Override
	public int getCount() {
	    return features != null ? features.size() : 0;
	}

	@Override
	public Object getItem(int position) {
	    return features != null ? features.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
	    // The position doubles as the id, so an id only identifies a feature while the list stays
	    // unchanged.
	    return position;
	}
	

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
	public View getView(int position, View view, ViewGroup container) {
		View layout_feature;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
		        (Context.LAYOUT_INFLATER_SERVICE);
		// A recycled view is reused as it is; a new one is inflated with attachToRoot false
		// because the list attaches the row itself.
		if (view == null) {
			layout_feature = inflater.inflate(R.layout.whats_new_feature,
			        container, false);
		}else {
			layout_feature = view;
		}
		ImageView iv_feature_icon = (ImageView)layout_feature.findViewById
		        (R.id.feature_icon);
		TextView tv_feature_title = (TextView)layout_feature.findViewById
		        (R.id.textview_feature_title);
        TextView tv_feature_sub = (TextView)layout_feature.findViewById
                (R.id.textview_feature_sub);
		
        // An icon of 0 means no drawable resource, so setImageResource is skipped and the view's
        // image is cleared instead.
        if(features.get(position).getFeatureIcon() != 0)
		iv_feature_icon.setImageResource(features.get(position).getFeatureIcon());
        else
		iv_feature_icon.setImageDrawable(null);
		
		// Title and subtitle are rebound on every call, so a recycled row never keeps the previous
		// feature's text.
		tv_feature_title.setText(features.get(position).getFeatureTitle());
		tv_feature_sub.setText(features.get(position).getFeatureSub());
		
		return layout_feature;
	}

}
