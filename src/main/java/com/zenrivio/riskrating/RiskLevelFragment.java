/*
 * Shows a banner with the safe title that cannot be closed, and only while the risk rating manager
 * reports every source rated with an overall level of Safe; otherwise the banner is hidden. It
 * observes the manager from onStart to onStop and applies each change on the UI thread.
 */
package com.zenrivio.riskrating;

import android.app.Activity;
import android.content.Context;

import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.resources.R;

import java.util.Observable;
import java.util.Observer;

public class RiskLevelFragment extends BannerFragment implements Observer {

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrTitle = context.getText(R.string.riskbanner_safe_title);
        mAttrCloseable = false;
    }    
    
    @Override
    public void onStart() {
        super.onStart();
        RiskRatingManager manager = RiskRatingManager.getInstance(getActivity());
        manager.addObserver(this);
        // The direct call sets the initial visibility without waiting for the manager's next
        // notification.
        update(null, null);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        RiskRatingManager.getInstance(getActivity()).deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        final Activity activity = getActivity();
        // An update that arrives after detach is dropped, because there is no activity to run it
        // on.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    RiskRatingManager manager = RiskRatingManager.getInstance(activity);
                    boolean hide = !manager.isRated() || ( RiskLevel.Safe != manager.getLevel());
                    setHidden(hide);
                }

            });
        }
    }
}
