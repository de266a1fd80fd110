/*
 * Floating window that shows the risky-app list through NotableAppListAdapter and offers
 * uninstall-all, trust-all and a details button. It registers as an AppPrivacyManager status
 * listener in onCreate and unregisters in onDestroy. While registered, it either refreshes its
 * list or closes itself whenever the risky-app list changes. Row taps on the remove icon start
 * uninstalling that app; taps elsewhere on the row open its details.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.floatingwindow.DetailsWindow;
import com.zenrivio.resources.R;

import java.util.List;

public class NotableAppWindow extends DetailsWindow implements AppPrivacyManager.APStatusListener  {

	public NotableAppWindow(Context context) {
		this(context, null);
	}
	
	public NotableAppWindow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public NotableAppWindow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	@Override
    protected void initListAdapter() {
	    Context context = getContext();
	    if (context != null) {
	        mHListAdapter = new NotableAppListAdapter(context);
	    }
	}
	
	@Override
	public void onAPStatusChanged(int code) {		
		// react only to risky app list updates
		if ((code & 0x20) != 0) {
		    
		    // While risky apps remain, the list is updated in place. Once the count reaches 0, the
		    // window closes.
		    if (AppPrivacyManager.getInstance(getContext()).getRiskyAppCount() > 0) {
		        updateList();
		    } else {
		        finish();
		    }
			
		}
	}

	/**
	 * Kept and removed callbacks are ignored; only status codes drive this window.
	 */
	@Override
	public void onAppPrivacyKept(List<String> keepApps) {		
	}

	@Override
	public void onAppPrivacyRemoved(List<String> removedApps) {				
	}

	/* (non-Javadoc)
	 * @see com.zenrivio.floatingwindow.DetailsWindow#onButtonClick(int)
	 */
	@Override
	public void onButtonClick(int which) {
		// Nothing happens without a context or an adapter. Each handled button acts and then
		// closes the window, and any other index is ignored.
		Context context = getContext();
        if (context != null) {
	        NotableAppListAdapter adapter = (NotableAppListAdapter)mHListAdapter;
	        if (adapter != null) {
	            switch (which) {
	                case 0:
	                	adapter.removeAll();
	                	finish();
						break;
	                case 1:
	            		adapter.keepAll();
	            		finish();
	                    break;
	                case 2:
	                	// A single risky app opens its own details directly (count 1 shows
	                	// position 0). Any other count, 0 included, opens the untrusted-app screen
	                	// instead.
	                	final int COUNT = adapter.getCount(); 
	                	if (COUNT == 1) {
	                		adapter.showAppDetail(0);
	                	} else {
		                    Intent intent = InternalIntent.get(context, "mcafee.intent.action.aa.untrustedapp");
			                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		                    context.startActivity(intent);
	                	}              	
	                    finish();
	                    break;
	                default:
	                    break;
	            }
	        }
        }
	}	

	/* (non-Javadoc)
	 * @see com.zenrivio.floatingwindow.DetailsWindow#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		setButtonText(0, R.string.assistant_uninstall_all);
		setButtonText(1, R.string.assistant_trust_all);
		
		// Registration must be paired with the unregister in onDestroy, or the manager would keep
		// calling this window after it closes.
		AppPrivacyManager.getInstance(getContext()).regAPStatusListener(this);
	}
	
	/* (non-Javadoc)
	 * @see com.zenrivio.floatingwindow.DetailsWindow#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		AppPrivacyManager.getInstance(getContext()).unregAPStatusListener(this);
	}

	@Override
	public void onListChildClick(AdapterView<?> parent, View child, int position, long id, MotionEvent event) {	   
    	// A touch inside the row's remove icon starts the uninstall prompt for that app; any other
    	// touch opens its details screen.
    	ImageView img = (ImageView) child.findViewById(R.id.remove);	
		NotableAppListAdapter adapter = (NotableAppListAdapter)mHListAdapter;
		if (isContainInView(event, img)) {      		
    		adapter.removeApp(position);
    	} else {
    		adapter.showAppDetail(position);
    	}
	}	
}
