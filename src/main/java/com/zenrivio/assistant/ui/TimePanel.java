/*
 * Displays the battery state as a panel: a battery icon, status and tip texts, and an
 * hours-and-minutes countdown made of five animated digits. While attached to a window it
 * registers with BOSensorsManager and BatteryRemainTime, and it unregisters on detach. Each
 * callback records the charging state when it carries one and then posts a Refresher, which
 * rereads current values and redraws every view. The views are looked up in onFinishInflate, so a
 * refresh relies on inflation having finished first.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.intel.android.concurrent.UiThreadUtils;
import com.zenrivio.batteryadvisor.storage.BaConfigSettings;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.remaintimelib.BatteryRemainTime;
import com.zenrivio.remaintimelib.listener.BatteryLowListener;
import com.zenrivio.remaintimelib.listener.RemainingTimeListener;
import com.zenrivio.resources.R;
import com.zenrivio.widget.AnimNumber;

import java.util.Observable;
import java.util.Observer;

public final class TimePanel extends LinearLayout implements BatteryLowListener, RemainingTimeListener, Observer {

    // Battery status
    private static final int BATTERY_STATUS_CHARGING = 2;
    private static final int BATTERY_STATUS_DISCHARGING = 3;
    private static final int BATTERY_STATUS_FULL_CHARGE = 5;
    /**
     * Charging state last reported by the listener callbacks; it starts as discharging, so a
     * refresh before any callback shows the remaining-time countdown.
     */
    private int mBatteryStatus = BATTERY_STATUS_DISCHARGING;

    // Time number.
    private AnimNumber mHour3;
    private AnimNumber mHour2;
    private AnimNumber mHour1;
    private AnimNumber mMin2;
    private AnimNumber mMin1;

    private TextView mStatus;
    private TextView mTip;
    private ImageView mBattery;
    private View mTimeView;

    public TimePanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Posts a refresh of the panel's views.
     */
    private void refreshTime() {
        // Each call queues its own Refresher and nothing merges repeated requests, so a burst of
        // callbacks redraws once per callback.
        UiThreadUtils.post(new Refresher());
    }

    /**
     * Rebuilds the whole panel from mBatteryStatus plus fresh readings from BatteryRemainTime, so
     * the remaining time and percent passed to the callbacks are not used here.
     */
    private class Refresher implements Runnable {

        @Override
        public void run() {
            Context context = getContext();
            // Skips the redraw entirely when no context is available.
            if (context != null) {
                mBattery.setVisibility(View.VISIBLE);

                BatteryRemainTime mBatteryRemainTime = BatteryRemainTime.getInstance(context);

                // Full charge shows only the icon and status text; the tip and the digit row are
                // hidden but keep their layout space because they are INVISIBLE, not GONE.
                if (mBatteryStatus == BATTERY_STATUS_FULL_CHARGE) {
                    mBattery.setImageResource(R.drawable.battery_full);
                    mStatus.setText(R.string.assistant_ba_full_charge);
                    mTip.setText("");
                    mTip.setVisibility(View.INVISIBLE);
                    mStatus.setVisibility(View.VISIBLE);
                    mTimeView.setVisibility(View.INVISIBLE);
                } else if (mBatteryStatus == BATTERY_STATUS_CHARGING) {
                    long remainingTime = mBatteryRemainTime.getChargingRemainingTime();
                    // An estimate of 0 shows the charging icon and status with an empty tip; a
                    // negative estimate matches neither branch and leaves the views as the
                    // previous refresh set them.
                    if (remainingTime == 0) {
                        mBattery.setImageResource(R.drawable.battery_charging);
                        mStatus.setText(R.string.assistant_ba_charging);
                        mTip.setText("");
                        mTip.setVisibility(View.VISIBLE);
                        mStatus.setVisibility(View.VISIBLE);
                        mTimeView.setVisibility(View.INVISIBLE);
                    } else if (remainingTime > 0) {
                        TimeFormatter formatter = new TimeFormatter(remainingTime);
                        String chargingTime = formatter.getDetailedTimeWithoutZero(context);
                        mBattery.setImageResource(R.drawable.battery_charging);
                        mStatus.setText(R.string.assistant_ba_charging);
                        // The formatted duration is inserted into the charging tip string
                        // resource.
                        mTip.setText(context.getString(R.string.assistant_ba_tip_charging, chargingTime));
                        mTip.setVisibility(View.VISIBLE);
                        mStatus.setVisibility(View.VISIBLE);
                        mTimeView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Determine battery status and check if any optimizations available for user.
                    boolean haveOptForUser = BOSensorsManager.getInstance(context).hasOptimizables();
                    long time = BatteryRemainTime.getInstance(context).getBatteryRemainingTime();
                    long threshold = BaConfigSettings.getBatteryLowThreshold(context);
                    boolean batteryIsLow = mBatteryRemainTime.isBatteryLow();
                    int batteryLevel;
                    // Low means either the remaining time is below the configured threshold or
                    // BatteryRemainTime flags the battery as low; the two low icons differ only by
                    // whether optimizations are available, and the tip text is the same in every
                    // discharging case.
                    if (time < threshold || batteryIsLow) {
                        if (haveOptForUser) {
                            mTip.setVisibility(View.VISIBLE);
                            mTip.setText(context.getString(R.string.assistant_ba_tip_estimate));
                            mBattery.setImageResource(R.drawable.battery_low);
                        } else {
                            mTip.setVisibility(View.VISIBLE);
                            mTip.setText(R.string.assistant_ba_tip_estimate);
                            mBattery.setImageResource(R.drawable.battery_low_charge);
                        }
                    } else {
                        // Outside the low case the icon shows full only at a level of 100 or more.
                        batteryLevel = mBatteryRemainTime.getBatteryLevel();
                        mTip.setVisibility(View.VISIBLE);
                        mTip.setText(context.getString(R.string.assistant_ba_tip_estimate));
                        mBattery.setImageResource(batteryLevel >= 100 ? R.drawable.battery_full : R.drawable.battery_not_full);
                    }

                    TimeFormatter formatter = new TimeFormatter(time);
                    // Days are folded into hours, e.g. 2 days 5 hours gives 53 hours.
                    long hour = formatter.getTimeDays() * 24 + formatter.getTimeHours();
                    long min = formatter.getTimeMinutes();

                    // Hours are shown as three digits, capped at 999.
                    int h1;
                    int h2;
                    int h3;
                    // With 53 hours and 7 minutes the digits become h1=0, h2=5, h3=3, m1=0, m2=7;
                    // 1000 hours or more is shown as 999.
                    if (hour >= 1000) {
                        h1 = 9;
                        h2 = 9;
                        h3 = 9;
                    } else {
                        h1 = (int) hour / 100;
                        h2 = (int) (hour % 100) / 10;
                        h3 = (int) (hour % 10);
                    }
                    int m1 = (int) (min) / 10;
                    int m2 = (int) (min) % 10;

                    // A zero leading hour digit is removed from layout, so 53 hours reads as two
                    // digits; h2 stays visible even when it is zero.
                    mHour1.setVisibility(h1 > 0 ? View.VISIBLE : View.GONE);
                    mHour1.setValue(h1);
                    mHour2.setValue(h2);
                    mHour3.setValue(h3);
                    mMin1.setValue(m1);
                    mMin2.setValue(m2);

                    // In the discharging case the status text is removed and the digit row takes
                    // its place.
                    mStatus.setVisibility(View.GONE);
                    mTimeView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Registers with both sources before the first refresh so later changes trigger redraws;
        // onDetachedFromWindow removes the same three registrations.
        BOSensorsManager.getInstance(getContext()).addObserver(this);

        // Listen to remaining time change.
        BatteryRemainTime.getInstance(getContext()).addRemainTimeListener(this);
        // Listen to battery low state change.
        BatteryRemainTime.getInstance(getContext()).addBatteryLowListener(this);
        // Draws once immediately, using the discharging default until a charging callback arrives.
        refreshTime();
        super.onAttachedToWindow();
    }

    @Override
    public void onBatteryLowChanged(final boolean isLow) {
        // A change in the low flag only triggers a redraw; the Refresher reads isBatteryLow
        // itself.
        refreshTime();
    }

    @Override
    public void onCharging(final long remainingTime, final int percent) {
        // Only the state is stored; the refresh asks BatteryRemainTime for the charging time
        // rather than using these arguments.
        mBatteryStatus = BATTERY_STATUS_CHARGING;
        refreshTime();
    }

    @Override
    public void onChargingCompleted() {
        // Switches to the full-charge view on the next refresh.
        mBatteryStatus = BATTERY_STATUS_FULL_CHARGE;
        refreshTime();
    }

    @Override
    protected void onDetachedFromWindow() {
        BOSensorsManager.getInstance(getContext()).deleteObserver(this);
        BatteryRemainTime.getInstance(getContext()).removeRemainTimeListener(this);
        BatteryRemainTime.getInstance(getContext()).removeBatteryLowListener(this);

        super.onDetachedFromWindow();
    }

    @Override
    public void onDischarging(final long remainingTime, final int percent) {
        // Returning to discharging brings back the countdown on the next refresh.
        mBatteryStatus = BATTERY_STATUS_DISCHARGING;
        refreshTime();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In a layout editor preview the child lookups and digit setup are skipped.
        if (!isInEditMode()) {
            mBattery = (ImageView) findViewById(R.id.ba_battery);
            mTimeView = findViewById(R.id.ba_time);
            mStatus = (TextView) findViewById(R.id.ba_status);
            mTip = (TextView) findViewById(R.id.ba_tip);
            mHour1 = (AnimNumber) findViewById(R.id.hour1);
            mHour2 = (AnimNumber) findViewById(R.id.hour2);
            mHour3 = (AnimNumber) findViewById(R.id.hour3);
            mMin1 = (AnimNumber) findViewById(R.id.min1);
            mMin2 = (AnimNumber) findViewById(R.id.min2);

            // All five digits get the same animation duration so they move together.
            mHour1.setDuration(1600);
            mHour2.setDuration(1600);
            mHour3.setDuration(1600);
            mMin1.setDuration(1600);
            mMin2.setDuration(1600);

            // Every digit starts at zero until the first refresh sets real values.
            mHour1.setValue(0);
            mHour2.setValue(0);
            mHour3.setValue(0);
            mMin1.setValue(0);
            mMin2.setValue(0);
        }
    }

    @Override
    public void update(final Observable observable, final Object data) {
        // BOSensorsManager notifications redraw the panel, and the discharging branch then rereads
        // hasOptimizables to pick the low icon.
        refreshTime();
    }
}
