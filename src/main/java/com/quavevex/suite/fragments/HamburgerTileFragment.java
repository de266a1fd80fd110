/*
 * Builds the drawer header from two tiles, notifications and activity report, and keeps the
 * notifications tile's badge in step with the notification tray's count. onCreate saves the
 * activity's base context, subscribes to the tray as an Observer and creates the license notifier.
 * onCreateView inflates the layout, wires both clicks and binds the tiles; onResume registers for
 * license changes, and onDestroy removes both subscriptions. A tray update posts a badge refresh
 * to the UI thread, and a license change rebinds both tiles there. Clicking a tile starts its
 * activity in this package by intent action and then closes the drawer if it is open.
 */
package com.quavevex.suite.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.analytics.AnalyticsHelper;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.debug.Tracer;
import com.zenrivio.app.drawer.NavigationDrawerHost;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseNotifier;
import com.zenrivio.license.LicenseRegistrar;
import com.zenrivio.navigation.NavigationMenuFragment;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.zenrivio.widget.ImageView;
import com.zenrivio.wsstorage.StateManager;

import java.util.Observable;
import java.util.Observer;

public class HamburgerTileFragment extends BaseFragment implements View.OnClickListener,
        LicenseListener, Observer {

    /**
     * The base context saved in onCreate; getNotificationCount and startIntentAction read it, so
     * they rely on onCreate having run.
     */
    Context context = null;
    View notificationsTile = null;
    View activityReportTile = null;
    View rootView = null;
    private LicenseNotifier notifier;
    /**
     * The badge image on the notifications tile, set by bindTiles; refreshTileTip skips it while
     * it is still null.
     */
    ImageView tileTipIcon = null;

    /**
     * Needs notificationsTile and activityReportTile from onCreateView. The activity report tile's
     * badge is always hidden, so only the notifications tile shows a count.
     */
    private void bindTiles() {
        Tracer.d("HamburgerTileFragment", "User Account Type : Paid user" + isFeatureEnable());

        // Notifications tile.
        ImageView tileIcon = (ImageView) notificationsTile.findViewById(R.id.tile_icon);
        TextView tileTitle = (TextView) notificationsTile.findViewById(R.id.tile_title);
        tileTipIcon = (ImageView) notificationsTile.findViewById(R.id.tile_tip_icon);
        tileIcon.setImageResource(R.drawable.ic_notification);
        tileTitle.setText(R.string.notifications);
        tileTipIcon.setImageResource(getHamburgerIconRes());

        // Activity Report tile.
        tileIcon = (ImageView) activityReportTile.findViewById(R.id.tile_icon);
        tileTitle = (TextView) activityReportTile.findViewById(R.id.tile_title);
        ImageView reportTipIcon = (ImageView) activityReportTile.findViewById(R.id.tile_tip_icon);
        reportTipIcon.setVisibility(View.GONE);
        tileIcon.setImageResource(R.drawable.ic_menu_security_report);
        tileTitle.setText(R.string.menu_security_report);
    }

    private int getNotificationCount() {
        NotificationTray notificationManager = NotificationTray.getInstance(context);
        int messageCount = notificationManager.getNotificationCount();
        return messageCount;
    }

    /**
     * Maps the tray count to a numbered badge: a count of 0 leaves the id at 0, counts 1 to 9 each
     * get their own drawable, and any other value, for example 12, gets the "more" badge.
     */
    private int getHamburgerIconRes() {
        int iconRes = 0;
        int count = getNotificationCount();

        switch (count) {
            case 0:
                break;

            case 1:
                iconRes = R.drawable.ic_hamburger_one;
                break;

            case 2:
                iconRes = R.drawable.ic_hamburger_two;
                break;

            case 3:
                iconRes = R.drawable.ic_hamburger_three;
                break;

            case 4:
                iconRes = R.drawable.ic_hamburger_four;
                break;

            case 5:
                iconRes = R.drawable.ic_hamburger_five;
                break;

            case 6:
                iconRes = R.drawable.ic_hamburger_six;
                break;

            case 7:
                iconRes = R.drawable.ic_hamburger_seven;
                break;

            case 8:
                iconRes = R.drawable.ic_hamburger_eight;
                break;

            case 9:
                iconRes = R.drawable.ic_hamburger_nine;
                break;

            default:
                iconRes = R.drawable.ic_hamburger_more;
                break;
        }

        return iconRes;
    }

    @Override
    public void onResume() {
        super.onResume();

        // notifier is created in onCreate, which runs before onResume; the listener added here is
        // removed in onDestroy.
        notifier.registerListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.hamburger_tile_content, container, false);
        notificationsTile = rootView.findViewById(R.id.my_notifications);
        activityReportTile = rootView.findViewById(R.id.nav_activity_report);
        activityReportTile.setOnClickListener(this);
        notificationsTile.setOnClickListener(this);

        StateManager.getInstance(getActivity().getApplicationContext());

        bindTiles();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        notifier.unregisterListener(this);
        // Removes the observer added in onCreate, so the tray stops calling update on this
        // fragment after it is destroyed.
        NotificationTray.getInstance(getActivity()).deleteObserver(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity().getBaseContext();
        NotificationTray.getInstance(getActivity()).addObserver(this);
        notifier = new LicenseRegistrar(getActivity());
    }

    /**
     * Starts the activity for the action, limited to this app's package. Starting from a
     * non-Activity context requires FLAG_ACTIVITY_NEW_TASK. Returns false for a null action or
     * when starting throws, for example when no activity matches; in that case the stack trace is
     * printed.
     */
    protected final boolean startIntentAction(String action) {
        if (action != null) {
            try {
                Intent intent = new Intent(action);
                intent.setPackage(getContext().getPackageName());
                // setFlags replaces every existing flag, so it has to come before addFlags or
                // NEW_TASK would be lost.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        getActivity().getApplicationContext();
        return super.onCreateDialog(id);
    }


    /**
     * Re-reads the tray count into the badge; it dereferences rootView, so it is only valid after
     * onCreateView.
     */
    public void refreshTileTip() {
        if (tileTipIcon != null)
            tileTipIcon.setImageResource(getHamburgerIconRes());

        rootView.invalidate();
    }

    @Override
    public void onLicenseChanged() {
        if (Tracer.isLoggable("HamburgerTileFragment", Log.DEBUG)) {
            Tracer.d("HamburgerTileFragment", "OnLicense Changed");
        }
        // bindTiles changes views, so it is run on the UI thread.
        UiThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bindTiles();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Each tile records an analytics click and starts its own action; every click then falls
        // through to the drawer-closing step.
        if (view.getId() == R.id.my_notifications) {
            new AnalyticsHelper().trackMenuClick(getActivity(), "Notifications");
            startIntentAction("mcafee.intent.action.notifications");
        } else if (view.getId() == R.id.nav_activity_report) {
            new AnalyticsHelper().trackMenuClick(getActivity(), "Activity Report");
            startIntentAction("mcafee.intent.action.actr");
        }
        if (getActivity() instanceof NavigationDrawerHost) {

            NavigationDrawerHost navHandler = (NavigationDrawerHost) getActivity();
            if (navHandler != null && navHandler.isDrawerOpen()) {
                navHandler.closeDrawer();
            }
        }
    }

    /**
     * Called by the {@link NotificationTray} when its pending messages change.
     */
    @Override
    public void update(Observable observable, Object data) {
        // The badge refresh is posted to the UI thread because it changes views; when the count
        // has dropped to zero, a new NavigationMenuFragment is also asked to update its count.
        UiThreadUtils.postOnUiThread(refreshTipRunnable);
        NotificationTray notificationManager = NotificationTray.getInstance(context);
        if ((notificationManager.getNotificationCount() == 0)) {
            NavigationMenuFragment selector = new NavigationMenuFragment();
            selector.updateNotificationCount();
        }
    }

    private Runnable refreshTipRunnable = new Runnable() {
        @Override
        public void run() {
            refreshTileTip();
        }
    };
}
