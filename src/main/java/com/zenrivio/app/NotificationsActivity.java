/*
 * Shows the notification center inside a sliding drawer that opens on entry and finishes the
 * activity when it closes. On a fresh start the drawer animates open after the first layout pass;
 * when the activity is recreated it opens at once. Back and the notifications menu item both close
 * the drawer, and closing it ends the screen through onDrawerClosed.
 */
package com.zenrivio.app;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.activitystack.ActivitySelectors;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.widget.SlidingDrawer;

public class NotificationsActivity extends BaseActivity implements SlidingDrawer.OnDrawerCloseListener {

	public static final String SETTINGS_LAUNCH_ACTION = "mcafee.intent.action.settings";
	
	public static final String HELP_CONTEXT = "";
	public static final String TUTORIAL_CONTEXT = "";
	private SlidingDrawer mDrawer;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications_screen);

        View view = findViewById(R.id.slider);
		// Without a SlidingDrawer in the layout, mDrawer stays null and back falls through to the
		// default handling.
		if (view != null	&& view instanceof SlidingDrawer) {
			mDrawer = (SlidingDrawer) view;
			mDrawer.setOnDrawerCloseListener(this);
			if (savedInstanceState != null) {
				mDrawer.open();
			} else {
				// Waiting for the first pre-draw pass lets the drawer be measured before it
				// animates; the listener removes itself so this runs once.
				mDrawer.getViewTreeObserver().addOnPreDrawListener (
					new ViewTreeObserver.OnPreDrawListener() {
			            @Override
			            public boolean onPreDraw() {
			            	mDrawer.getViewTreeObserver().removeOnPreDrawListener(this);
	        				UiThreadUtils.post(new Runnable() {
	        					@Override
	        					public void run() {
	        						mDrawer.animateOpen();
	        					}
	        				});
	        				// Returning true lets the current frame draw.
	        				return true;
			            }
					});
			}
		}
		
		// Other instances of this screen are finished only on a fresh start.
		if (savedInstanceState == null) {
        	new ActivityStackDelegate(this).finishActivities(
        			new ActivitySelectors.OtherInstances(this));
		}
		
        reportScreenNotificationCenter(getApplicationContext());
    }
    
    @Override
	public boolean onCustomBackPressed() {
		// If the base class does not consume back, an open drawer is closed with animation and the
		// press is consumed; otherwise false leaves the press to the system.
		if (!super.onCustomBackPressed()) {
			if (mDrawer != null && mDrawer.isOpened()) {
				mDrawer.animateClose();
			} else {
				return false;
			}
		}
		return true;
	}
    
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (R.id.menu_notifications == item.getItemId()) {
			// Routed through onBackPressed, so it closes an open drawer just like the back key.
			onBackPressed();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
    }
	
	@Override
	public void onDrawerClosed() {
		// Every drawer close, whether from back or from the menu item, ends the activity.
		finish();
	}

	private void reportScreenNotificationCenter(Context context) {
		ReportBuilder.reportScreen(context, 
				"Application - Notification Center",
                "General",
                null, Boolean.TRUE, null);
        Logger.debug("REPORT", "reportScreenNotificationCenter");
	}
}
