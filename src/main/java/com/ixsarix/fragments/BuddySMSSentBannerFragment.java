/*
 * Shows a closable banner when the BuddySMSSentTracker singleton reports buddies who were sent an
 * SMS, titled in singular or plural form by count. The fragment observes the tracker between
 * onStart and onStop, keeps the latest count in buddyCount across state saves, and resets both the
 * count and the tracker when the banner is closed or dismissed as the activity finishes.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.resources.R;

import java.util.Observable;
import java.util.Observer;

public class BuddySMSSentBannerFragment extends BannerFragment implements
        Observer {

    private final BuddySMSSentTracker sentTracker = BuddySMSSentTracker
            .getInstance();
    private int buddyCount = 0;

    private final Runnable updateTitleTask = new Runnable() {

        @Override
        public void run() {
            updateTitle();
        }

    };

    /**
     * A count of exactly 1 picks the singular text; 0 or 2 and more pick the plural.
     */
    private void updateTitle() {
        final int resId = (1 == buddyCount ? R.string.ws_buddy_sent_sms_msg_singular
                : R.string.ws_buddy_sent_sms_msg_plural);

        setTitle(getString(resId));
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            buddyCount = savedInstanceState
                    .getInt("mfe:buddy:buddy_count");
        }
    }

    @Override
    protected void onClose() {
        buddyCount = 0;
        sentTracker.reset();
    }

    @Override
    public void onDestroyView() {
        // Resets only when the activity is finishing with the banner visible, so a configuration
        // change keeps the count.
        if (getActivity().isFinishing() == true
                && getView().getVisibility() == View.VISIBLE) {
            buddyCount = 0;
            sentTracker.reset();
        }

        super.onDestroyView();
    }

    @Override
    protected void onInitializeAttributes(final Context context) {
        super.onInitializeAttributes(context);
        mAttrCloseable = true;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("mfe:buddy:buddy_count", buddyCount);
    }

    @Override
    public void onStart() {
        super.onStart();

        sentTracker.addObserver(this);

        // Calling update directly syncs with counts the tracker gathered before this observer was
        // added.
        update(null, null);
    }

    @Override
    public void onStop() {
        super.onStop();

        sentTracker.deleteObserver(this);
    }

    @Override
    protected void onVisibilityChanged(final int visibility) {
        super.onVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            updateTitle();
        }
    }

    @Override
    public void update(final Observable observable, final Object data) {

        final Activity activity = getActivity();
        if (activity != null) {
            final int count = sentTracker.getBuddyCount();

            // A zero from the tracker is ignored while the banner is visible. For example, a
            // visible banner showing 3 keeps 3 when the tracker reports 0.
            if (count != 0 || getView().getVisibility() != View.VISIBLE) {
                buddyCount = count;
            }
            final boolean flag = (buddyCount != 0);

            // Equality means the banner's visibility must flip; otherwise a visible banner just
            // gets its title refreshed.
            if (flag == isHidden()) {
                setHidden(!flag);
            } else if (flag) {
                // Do update only if visible
                activity.runOnUiThread(updateTitleTask);
            }
        }
    }

}
