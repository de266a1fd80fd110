/*
 * A spinner adapter over a String array that shows each entry centered, both in the closed spinner
 * and in its drop-down list. Both views reuse convertView when one is given, otherwise they
 * inflate the matching platform layout. They then set text1 from the array kept in mUnit; the T
 * parameter is not used by any member.
 */
package com.zenrivio.data.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class DmArrayAdapter<T> extends ArrayAdapter<String> {

	private String[] mUnit;
	private Context mContext;
	public DmArrayAdapter(Context context, String[] objects) {
		// The closed-view layout given to super is the same one getView inflates, so both paths
		// produce the same view type.
		super(context, android.R.layout.simple_spinner_item, objects);
		this.mContext = context;
		this.mUnit = objects;
	}
	
	@Override
    public View getDropDownView(int position, View convertView,
            ViewGroup parent) { 

		if (convertView == null) {
			// Drop-down rows use the platform dropdown item layout, which gives taller rows than
			// the closed view.
			convertView = LayoutInflater.from(mContext).inflate(
					android.R.layout.simple_spinner_dropdown_item, parent,
					false);
		}
		TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
		// The text comes straight from the constructor's array, so position must lie within its
		// length.
		textView.setText(mUnit[position]);  
		textView.setGravity(Gravity.CENTER);
        return convertView; 
    } 

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					android.R.layout.simple_spinner_item, parent, false);
		}  
		TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
		textView.setText(mUnit[position]);  
		textView.setGravity(Gravity.CENTER);
        return convertView;
    }
}
