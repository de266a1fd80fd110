/*
 * Builds the page-indicator buttons for a quick-tour pager and keeps two arrow images in step with
 * the current page. The constructor sizes an icon array to the page count. Each getView call marks
 * the current page's slot as selected and inflates a button showing the slot for the requested
 * position. It then toggles the arrows and resets every other slot to normal, so only the current
 * page stays selected for the next call.
 */
package com.zenrivio.quicktour.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.zenrivio.quicktour.extensions.TabsAdapter;
import com.zenrivio.quicktour.extensions.ViewPagerTabButton;
import com.zenrivio.resources.R;

public class IconTabsAdapter implements TabsAdapter {
    
    private static final String TAG = "IconTabsAdapter";
    
    /**
     * One drawable resource per page, filled with the large unselected radio image until getView
     * rewrites the slots.
     */
    private int[] mIcons;
    private Activity mContext;
    /**
     * Static, so each newly constructed adapter replaces the arrows that every instance toggles.
     */
    public static ImageView lArrow;
    public static ImageView rArrow;
    
    public IconTabsAdapter(Activity context, int maxPages, ImageView img1, ImageView img2) {
        mContext = context;
        lArrow = img1;
        rArrow = img2;
        mIcons = new int[maxPages];
        for(int i = 0; i < maxPages; i++) {
            mIcons[i] = R.drawable.quicktour_unselected_large_radio;
        }
    }
    
    @Override
    public View getView(int position, int actualPages) {
        
        LayoutInflater inflater = mContext.getLayoutInflater(); 
        ViewPagerTabButton button = (ViewPagerTabButton)
                inflater.inflate(R.layout.quicktour_radio_button_holder, null);
        // actualPages must lie in 0..mIcons.length-1 here, or the array writes below throw.
        if (position < mIcons.length)
        {   
            // Selected
            mIcons[actualPages] = R.drawable.quick_tour_circle_indicator_selected;
            // Previous indicator
            if (actualPages - 1 >=0 && actualPages - 1 <= mIcons.length) {
                mIcons[actualPages - 1] = R.drawable.quick_tour_circle_indicator_normal;
                if (actualPages != 0) {
                    mIcons[0] = R.drawable.quick_tour_circle_indicator_normal;
                }
            }
            // The icon is read before the reset loop at the end, so this call still sees the
            // selected slot it just set.
            button.setCompoundDrawablesWithIntrinsicBounds(null,
                    mContext.getResources().getDrawable(mIcons[position]), null, null);    
            int space = mContext.getResources().getDimensionPixelSize(R.dimen.qt_radio_button_spacing);
            int topPadding = mContext.getResources().getDimensionPixelSize(R.dimen.qt_radio_button_pading_top);
            button.setPadding(0, topPadding, space, 0);
        }
        
        // With 4 pages, page 0 hides the left arrow, page 3 hides the right, and pages 1 and 2
        // show both.
        if (actualPages == 0) {
            lArrow.setVisibility(View.INVISIBLE);
            rArrow.setVisibility(View.VISIBLE);
        } else if (actualPages == (mIcons.length - 1)) {
            lArrow.setVisibility(View.VISIBLE);
            rArrow.setVisibility(View.INVISIBLE);
        } else {
            lArrow.setVisibility(View.VISIBLE);
            rArrow.setVisibility(View.VISIBLE);
        }
        
        for(int i = 0; i < mIcons.length; i++) {
            if (i != actualPages) {
                mIcons[i] = R.drawable.quick_tour_circle_indicator_normal;
            }
        }
        return button;
    }
}
