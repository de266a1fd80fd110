/*
 * Default drawer view for a notification: an icon, a title and a summary inflated from a fixed
 * layout. The icon source, a resource id or a Drawable, is fixed by the constructor used, and
 * onCreateView fills whichever of the three child views the layout provides.
 */
package com.zenrivio.notificationtray;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.resources.R;
import com.ixsarix.utils.CommonPhoneUtils;

public class NotificationDefaultContent implements NotificationContent {
    public final int mIcon;
    public final Drawable mDrawableIcon;
    public final CharSequence mTitle;
    public final CharSequence mText;
    
    public NotificationDefaultContent(final int icon, final CharSequence title, final CharSequence text) {
        mIcon = icon;
        mTitle = title;
        mText = text;
        mDrawableIcon = null;
    }

    /**
     * mIcon becomes 0 here, but it is never read because mDrawableIcon takes precedence when
     * non-null.
     */
    public NotificationDefaultContent(Drawable icon, final CharSequence title, final CharSequence text) {
        mIcon = 0;
        mTitle = title;
        mText = text;
        mDrawableIcon = icon;
    }
    
    @Override
    public View onCreateView(final LayoutInflater factory) {
        final View view = factory.inflate(R.layout.notification_default_content, null);
        
        View child = view.findViewById(R.id.icon);
        if (child != null && child instanceof ImageView) {
        	// The int constructor leaves mDrawableIcon null, so the resource id is used. A
        	// supplied drawable always wins.
        	if(null == mDrawableIcon) {
        		((ImageView) child).setImageResource(mIcon);
        	} else {
        		((ImageView) child).setImageDrawable(mDrawableIcon);
        	}
        }
        
        child = view.findViewById(R.id.title);
        if (child != null && child instanceof TextView) {
            // In right-to-left layouts the text gets a leading U+200F right-to-left mark, so a
            // title starting with Latin letters or digits still takes right-to-left direction.
            String title = mTitle.toString();
			((TextView) child).setText(CommonPhoneUtils.isRightToLeft(view.getContext()) ? "\u200F"+title : title);
        }
        
        child = view.findViewById(R.id.summary);
        if (child != null && child instanceof TextView) {
			String summary = mText.toString();
			((TextView) child).setText(CommonPhoneUtils.isRightToLeft(view.getContext()) ? "\u200F"+summary : summary);
        }
        
        return view;
    }

    /**
     * Nothing beyond the inflated view is held, so there is nothing to release.
     */
    @Override
    public void onDestroyView() {
    }
}
