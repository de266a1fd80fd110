/*
 * Draws a battery icon whose fill bar, percentage label and lightning symbol follow the device's
 * charge. On construction it inflates its layout and reads the current level once. setLevel sizes
 * the fill against the background bar's width, and setBatteryStatus switches between a charging
 * animation and a static state. The charging animation stretches the fill to full width, and the
 * fill keeps that width after charging stops until setLevel runs again.
 */
package com.zenrivio.batteryadvisor.view;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.resources.R;

public class BatteryView extends FrameLayout{
    public static final int STATUS_CHARGING = 1;
    public static final int STATUS_DISCHARGING = 2;
    /**
     * Upper bound for accepted levels and the divisor for the fill width.
     */
    private static int MAX_LEVEL = 100;
    private int mLevelWidth;
    private View mLevelView;
    private View mLevelViewBg;
    private View mLightningView;
    private TextView mPercentage;
    private AlphaAnimation mLightingAnimation;
    private TranslateAnimation mLevelAnimation;
    private Context mContext;

    public BatteryView(Context context) {
        super(context);
        initView(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Built once and reused: the lightning fades from opaque to transparent over one second and
     * back again, repeating forever after a half-second delay.
     */
    private void initAnimation() {
        if (mLightingAnimation == null) {
            mLightingAnimation = new AlphaAnimation(1.0f, 0);
            mLightingAnimation.setDuration(1000);
            mLightingAnimation.setStartOffset(500);
            mLightingAnimation.setRepeatCount(Animation.INFINITE);
            mLightingAnimation.setRepeatMode(Animation.REVERSE);
        }
    }

    private void initView(Context context) {
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.battery_view, this);
        mLevelView = findViewById(R.id.battery_level);
        mLevelViewBg = findViewById(R.id.battery_level_bg);
        mPercentage = (TextView)findViewById(R.id.percentage);
        mLightningView = findViewById(R.id.lightning);
        // Registering a null receiver returns the last sticky battery broadcast without
        // subscribing to later ones, so this reads the level only once.
        Intent batteryIntent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(
                BatteryManager.EXTRA_LEVEL, 0);
        setLevel(level);
    }

    private void startChargingAnimation() {
        initAnimation();
        if (mLightningView != null) {
            mLightningView.setVisibility(View.VISIBLE);
            mLightningView.startAnimation(mLightingAnimation);
        }

        if (mLevelView != null) {
            // Sizes the fill to the whole background, then slides it in from one full width to the
            // left every three seconds. The cast requires the fill's parent to be a LinearLayout.
            int w = mLevelViewBg.getWidth();
            int h = mLevelViewBg.getHeight();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mLevelView
                    .getLayoutParams();
            params.width = w;
            params.height = h;
            mLevelView.setLayoutParams(params);
            mLevelAnimation = new TranslateAnimation(-w, 0, 0, 0);
            mLevelAnimation.setDuration(3000);
            mLevelAnimation.setRepeatCount(Animation.INFINITE);
            mLevelAnimation.setRepeatMode(Animation.RESTART);
            mLevelView.startAnimation(mLevelAnimation);
        }
    }

    /**
     * Status values other than the two constants are ignored.
     */
    public void setBatteryStatus(int status) {
        if (status == STATUS_CHARGING) {
            startChargingAnimation();
        } else if (status == STATUS_DISCHARGING) {
            stopChargingAnimation();
            if (mLightningView != null) {
                mLightningView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setLevel(int level) {
        // A level outside 0 to 100 leaves the view unchanged.
        if(level < 0 || level > MAX_LEVEL) {
            return;
        }
        mPercentage.setText(String.format("%d%%", level));
        if(level == 100){
            mPercentage.setTextColor(mContext.getResources().
                    getColor(R.color.white));
        }else{
            mPercentage.setTextColor(mContext.getResources().
                    getColor(R.color.black_text));
        }
        // Levels below 5 are drawn as 5 so that a nearly empty battery still shows a sliver. Level
        // 2 on a 200 px background gives 5 × 200 / 100 = 10 px, and level 50 on 300 px gives 150
        // px.
        int newLevel;
        if (level < 5) {
            newLevel = 5;
        }else{
            newLevel = level;
        }
        // The background width is 0 until the view has been laid out, so calling this before
        // layout gives a zero-width fill.
        mLevelWidth = (newLevel * mLevelViewBg.getWidth()) / MAX_LEVEL;
        int h = mLevelViewBg.getHeight();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mLevelView
                .getLayoutParams();
        params.width = mLevelWidth;
        params.height = h;
        mLevelView.setLayoutParams(params);
    }

    /**
     * Only clears the animations. Hiding the lightning is left to setBatteryStatus, and restoring
     * the fill width is left to setLevel.
     */
    public void stopChargingAnimation() {
        if (mLightningView != null) {
            mLightningView.clearAnimation();
        }

        if (mLevelView != null) {
            mLevelView.clearAnimation();
        }
    }
}
