/*
 * A detail window that asks the user to grant external-storage write permission. The constructor
 * inflates the layout chosen by onInitializeAttributes. onCreate binds the title, summary, icon,
 * tips, close and link views and wires them. The tips button launches the internal
 * grant-permission activity, passing getPendingIntent as the follow-up. Subclasses can override
 * onInitializeAttributes and getPendingIntent, and after onCreate they can reuse the window
 * through setTitle, setSummary and setTips.
 */
package com.zenrivio.assistant.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.app.InternalIntent;
import com.zenrivio.floatingwindow.AbstractBaseAssistantView;
import com.zenrivio.resources.R;

public class StoragePermissionWindow extends AbstractBaseAssistantView {

    private int mLayout;
    private TextView mTitle = null;
    private TextView mSummary = null;
    private ImageView mIcon = null;
    private TextView mTips = null;
    private TextView mLink = null;
    private ImageView mClose = null;
    public StoragePermissionWindow(Context context) {
        this(context, null);
    }

    public StoragePermissionWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StoragePermissionWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This call must come before inflate, because it sets mLayout; an override changes which
        // layout is inflated.
        onInitializeAttributes();
        LayoutInflater.from(context).inflate(mLayout, this);
    }
    /**
     * Opens the storage cleanup screen once the grant flow completes. With request code 0 and
     * the same flags, an equal intent returns the same PendingIntent.
     */
    public PendingIntent getPendingIntent() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.setAction("com.zenrivio.assistant.ui.SCMainActivity");
        // Restricting the intent to this app's package means only an activity in the same app
        // resolves it.
        intent.setPackage(getContext().getPackageName());
        // FLAG_IMMUTABLE keeps whoever receives the PendingIntent from filling in or changing the
        // wrapped intent.
        return PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        mTitle = (TextView) this.findViewById(R.id.assistant_share_title);
        // Keeps the current typeface family and adds bold.
        mTitle.setTypeface(mTitle.getTypeface(), Typeface.BOLD);
        mSummary = (TextView) this.findViewById(R.id.assistant_share_summary);
        mIcon = (ImageView) this.findViewById(R.id.icon);
        mIcon.setImageResource(R.drawable.ic_widget_settings);
        mTips = (TextView) this.findViewById(R.id.assistant_share_tips);
        mClose = (ImageView) this.findViewById(R.id.assistant_share_close);
        mLink = (TextView) this.findViewById(R.id.assistant_share_disable);

        mTips.setText(R.string.assistant_permission_turn_on);
        mLink.setText(R.string.assistant_permission_not_now);
        mTitle.setText(R.string.assistant_sc_storage_permission_title);
        mSummary.setText(R.string.assistant_sc_storage_permission_summary);

        // The not-now link is removed from the layout. The close button keeps its space but is
        // invisible, so it takes no taps, which leaves the tips button as the only active control
        // by default.
        mLink.setVisibility(GONE);
        mClose.setVisibility(INVISIBLE);

        mClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTips.setOnClickListener(new OnClickListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onClick(View v) {
                // Only WRITE_EXTERNAL_STORAGE is requested, passed as a one-element array. The
                // pending intent travels with it so the cleanup screen can follow the grant.
                Intent intent = InternalIntent.get(getContext(), "mcafee.intent.action.grant_permission");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                intent.putExtra("permissions_to_be_granted", permissions);
                intent.putExtra("grant_permission_pending_intent" , getPendingIntent());
                startActivityAndFinish(getContext(), intent);
            }
        });

        mLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void onInitializeAttributes() {
        mLayout = R.layout.assistant_share_detail_window;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLicenseChanged() {
        //Do nothing
    }
    /**
     * Replaces both the text and the listener of the tips button. Call it only after onCreate,
     * because mTips is assigned there.
     */
    public void setTips(int tips, OnClickListener onClick) {
        mTips.setText(tips);
        mTips.setOnClickListener(onClick);
    }

    /**
     * Call this only after onCreate, because mTitle is null until then. The same applies to
     * setSummary.
     */
    public void setTitle(int resid) {
        mTitle.setText(resid);
    }

    public void setSummary(int resid) {
        mSummary.setText(resid);
    }
}
