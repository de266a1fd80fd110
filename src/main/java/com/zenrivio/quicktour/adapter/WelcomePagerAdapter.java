/*
 * Supplies the pages of a welcome tour to a ViewPager, one page per layout resource id in the data
 * list. instantiateItem inflates the layout, picks a background image from the root view's id and
 * decodes it as a 16-bit bitmap. It puts the app name into the security page's text and a license
 * message from RegPolicyManager onto the first or last position, then adds the view to the pager.
 * destroyItem removes that same view, isViewFromObject matches pages by identity, and no state is
 * saved or restored.
 */
package com.zenrivio.quicktour.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringUtils2;

import java.util.ArrayList;

public class WelcomePagerAdapter extends PagerAdapter  {
	
	private static final String TAG = "WelcomePagerAdapter";
	/**
	 * Page count reported to the pager; it is not checked against mData, so it must not exceed
	 * mData.size() or mData.get throws in instantiateItem.
	 */
	private int mLength = 0;
	private int mBackgroundColor = android.graphics.Color.WHITE;
	private int mTextColor = android.graphics.Color.BLACK;
	private ArrayList<Integer> mData = new ArrayList<Integer>();
	protected transient Activity mContext;
	public WelcomePagerAdapter(final Activity context, int length, int bgColor,
			int textColor, ArrayList<Integer> data) {
		mContext = context;
		mLength = length;
		mBackgroundColor = bgColor;
		mTextColor = textColor;
		mData = data;
	}

	@Override
	public int getCount() {
		return mLength;
	}

	@Override
	public void startUpdate(View container) {
		
	}

	@Override
	public Object instantiateItem(View container, int position) {
		LinearLayout view = new LinearLayout(mContext);	
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view =(LinearLayout) inflater.inflate(mData.get(position), null);
		
		// Stays 0 when the root id matches none of the branches below, and is still passed to
		// scaleImageDown.
		int photoID = 0;
		if(view.getId() == R.id.qt_linearlayoutId_we) {
			photoID = R.drawable.quick_tour_welcome;
		} else if(view.getId() == R.id.qt_linearlayoutId_more_device) {
			photoID = R.drawable.quick_tour_more_device;
		} else if(view.getId() == R.id.qt_linearlayoutId_se) {
			photoID = R.drawable.quick_tour_security;
		} else if(view.getId() == R.id.qt_linearlayoutId_pr) {
			photoID = R.drawable.quick_tour_privacy;
		} else if(view.getId() == R.id.qt_linearlayoutId_pf) {
			photoID = R.drawable.quick_tour_performance;
		} else if(view.getId() == R.id.qt_linearlayoutId_sa) {
			photoID = R.drawable.quick_tour_safebrowsing;
		} else if(view.getId() == R.id.qt_linearlayoutId_md) {
			photoID = R.drawable.quick_tour_missingdevice;
		}
		//Decode the background as an RGB_565 bitmap.
		scaleImageDown(view, photoID);
		
		if (view.getId() == R.id.qt_linearlayoutId_se) {
			final TextView secSubContentView = (TextView) view.findViewById(R.id.subText);	      
	        String securityText = mContext.getResources().getString(R.string.qt_security_content_text);
			        String[] arguments = { mContext.getResources().getString(R.string.app_name)};
			        securityText = StringUtils2.formatPlaceholders(securityText, arguments);
	        if (secSubContentView != null) {
	        	secSubContentView.setText(securityText);
	        }
		}
		// The license text goes on position 0 in left-to-right layouts and on the last mData
		// position in right-to-left ones.
		boolean boolRtl = CommonPhoneUtils.isRtlLayout(mContext);
        if((boolRtl && position == (mData.size()-1))
        		||(!boolRtl && position == 0)) {
        	String totalLicenses = RegPolicyManager.getInstance(mContext).getTotalLicenses();
        	String generalText;
        	// parseInt throws NumberFormatException for a non-numeric count. "1" picks the
        	// one-license text, while "3" or an empty count falls to the general text, which still
        	// receives that count as its second placeholder.
        	if(!TextUtils.isEmpty(totalLicenses) && Integer.parseInt(totalLicenses) < 2 ) {
        		generalText = mContext.getResources().getString(R.string.qt_general_content_text_one_license);
        		String[] generalArguments = { RegPolicyManager.getInstance(mContext).getAppName(), totalLicenses };
        		generalText = StringUtils2.formatPlaceholders(generalText, generalArguments);
        	} else {
        		generalText = mContext.getResources().getString(R.string.qt_general_content_text);
    	        String[] generalArguments = { RegPolicyManager.getInstance(mContext).getAppName(), totalLicenses};
    	        generalText = StringUtils2.formatPlaceholders(generalText, generalArguments);
        	}
        	final TextView licenceSubContentView = (TextView) view.findViewById(R.id.subText);	
	        if (licenceSubContentView != null) {
	        	licenceSubContentView.setText(generalText);
	        }	
        }
		((ViewPager) container).addView(view, 0);
		
		return view;
	}
	
	public void scaleImageDown(LinearLayout v, int drawableID) {
	    // RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888, and dithering softens its
	    // colour banding. inScaled false skips density scaling, so the bitmap keeps the image
	    // file's own pixel size.
	    BitmapFactory.Options bfOptions = new BitmapFactory.Options();
	    bfOptions.inDither = true;
	    bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	    bfOptions.inScaled = false;
	    Bitmap sourceBitmap = BitmapFactory.decodeResource(mContext.getResources(), drawableID, bfOptions);
	    v.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), sourceBitmap));
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public void finishUpdate(View container) {
		
	}

	@Override
	public boolean isViewFromObject(View container, Object object) {
		// Works because instantiateItem returns the page view itself as its key.
		return container == ((View) object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader arg1) {
		
	}

	@Override
	public Parcelable saveState() {
		// Returning null gives the pager no adapter state, which matches the empty restoreState.
		return null;
	}
}
